/*
 * Static helpers for game code, several of which keep shared static state between calls. sortPairs
 * stores the arrays that quickSort and swapEntries work on and clears them afterwards, so only one
 * sort may run at a time. randomSeed carries the 48-bit generator from one call to the next.
 * drawPattern reuses pixelBuf and refills it only when the colour or width changes. The move-bar
 * fields are set by configureMoveBar, stepped once a frame by updateMoveCounter and read by
 * drawMoveBars.
 */
package com.ea.game;

import com.ea.sdk.GameCanvas;
import com.ea.sdk.GameUtils;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkString;

/**
 * Static helpers shared by the game classes: random numbers, rectangles, distance and
 * direction, stream readers, array fills, sorting, number text, translucent fills and the
 * screen transition (two bars that close over the screen and open again).
 */
public class MathUtil {

	/**
	 * Index 0 is the step (0,-1); each following index turns 45 degrees the same way, reaching
	 * (1,0) at 2, (0,1) at 4 and (-1,0) at 6.
	 */
	public static byte[] dirX = { 0, 1, 1, 1, 0, -1, -1, -1 };
	public static byte[] dirY = { -1, -1, 0, 1, 1, 1, 0, -1 };
	public static int[] pixelBuf;
	/**
	 * The colour and width pixelBuf was last filled for; drawPattern refills the buffer only when
	 * one of them changes.
	 */
	public static int cachedKey = 0;
	public static int cachedStride = 0;
	static int[] rect = new int[4];
	public static long randomSeed = 0L;
	static int[] sortKeys = null;
	static int[] sortValues = null;
	private static int miscValue;
	public static SdkString lineBufA = new SdkString(64, 1);
	public static SdkString lineBufB = new SdkString(64, 1);
	/**
	 * The numbers the cached line buffers were last built from; -1 before the first draw.
	 */
	public static int lineKeyA = -1;
	public static int lineKeyB = -1;
	public static int lineKeyC = -1;
	public static int lineKeyD = -1;
	/**
	 * Runs from 0 (no bars) up to moveBarMax; the bar height drawn is proportional to it.
	 */
	public static int moveCounter;
	public static boolean moveBarDark = false;
	public static int moveBarMax = 20;
	public static boolean moveBarUp = false;

	/**
	 * Truncates toward zero, e.g. (3, 5) gives 7.
	 */
	public static int halfProduct(int i, int j) {
		return j * i / 2;
	}

	// Integer approximation of the distance sqrt(x*x + y*y)
	public static int approxDistance(int x, int y) {
		int minor = 0;
		int major = 0;
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		if (x < y) {
			minor = x;
			major = y;
		} else {
			minor = y;
			major = x;
		}
		// The shifts sum to 246*major + 102*minor before the final shift, because >> binds looser
		// than + and -. That is about 0.96*major + 0.40*minor; for (3, 4) it gives (984 + 306) >>
		// 8 = 5.
		return (major << 8) + (major << 3) - (major << 4) - (major << 1) + (minor << 7)
				- (minor << 5) + (minor << 3) - (minor << 1) >> 8;
	}

	/**
	 * Returns a 16-sector direction toward (dX, offY - dY), or 16 when both components are within
	 * 5. Magnitudes must stay under about 724 so the squared sum shifted by 12 fits in an int.
	 */
	public static int directionIndex(int dX, int dY, int offY) {
		int toX = dX;
		int toY = -dY + offY;
		if (Math.abs(toX) <= 5 && Math.abs(toY) <= 5) {
			return 16;
		}
		// This is 64 times the length, so dirX and dirY become unit components scaled to 0..64.
		// The thresholds 4 and 32 split each quadrant at roughly 4 and 30 degrees from its axes.
		int dist = (int) Math.sqrt(((toX * toX) + (toY * toY)) << 12);
		int dirX = Math.abs(((toX) << 12) / dist);
		int dirY = Math.abs(((toY) << 12) / dist);
		// Sector 0 lies along +toY, 4 along -toX, 8 along -toY and 12 along +toX. For example
		// (-10, 10) gives dist 905 and dirX = dirY = 45, which is sector 2.
		if((toX <= 0) && (toY > 0)){
			if(dirX <= 4)
				return 0;
			else if((dirX > 4) && (dirX <= 32))
				return 1;
			else if((dirX > 32) && (dirY > 32))
				return 2;
			else if(dirY >= 4)
				return 3;
			else 
				return 4;
		}
		else if((toX < 0) && (toY <= 0)){
			if(dirX <= 4)
				return 8;
			else if((dirX > 4) && (dirX <= 32))
				return 7;
			else if((dirX > 32) && (dirY > 32))
				return 6;
			else if(dirY >= 4)
				return 5;
			else
				return 4;
		}
		else if((toX >= 0) && (toY < 0)){
			if(dirX <= 4)
				return 8;
			else if((dirX > 4) && (dirX <= 32))
				return 9;
			else if((dirX > 32) && (dirY > 32))
				return 10;
			else if(dirY >= 4)
				return 11;
			else
				return 12;
		}
		else{
			// The remaining case is toX > 0 with toY >= 0. A point on the +toX axis has dirY 0 and
			// falls through to 12.
			if(dirX <= 4)
				return 0;
			else if((dirX > 4) && (dirX <= 32))
				return 15;
			else if((dirX > 32) && (dirY > 32))
				return 14;
			else if(dirY >= 4)
				return 13;
			else 
				return 12;
		}
	}
	/**
	 * An inverted box, so the first unionRect with any box inside ±1024 yields that box.
	 */
	public static void resetRect(int[] rc) {
		rc[0] = 1024;
		rc[1] = 1024;
		rc[2] = -1024;
		rc[3] = -1024;
	}

	/**
	 * Stores corners as [minX, minY, maxX, maxY]; rectContainsPoint treats the max edges as
	 * inside.
	 */
	public static int[] setRect(int[] rect, int minX, int minY, int width, int height) {
		rect[0] = minX;
		rect[1] = minY;
		rect[2] = minX + width;
		rect[3] = minY + height;
		return rect;
	}

	public static int[] copyRect(int[] a, int[] b) {
		a[0] = b[0];
		a[1] = b[1];
		a[2] = b[2];
		a[3] = b[3];
		return a;
	}


	/**
	 * out may be a or b: each slot is read before it is written.
	 */
	public static void unionRect(int[] out, int[] a, int[] b) {
		out[0] = Math.min(a[0], b[0]);
		out[1] = Math.min(a[1], b[1]);
		out[2] = Math.max(a[2], b[2]);
		out[3] = Math.max(a[3], b[3]);
	}

	public static boolean rectContainsPoint(int[] r, int x, int y) {
		return (x >= r[0]) && (y >= r[1]) && (x <= r[2]) && (y <= r[3]);
	}

	/**
	 * Touching edges count as overlap, e.g. one box ending at x 10 and another starting at 10.
	 */
	public static boolean rectsOverlap(int[] a, int[] b) {
		int ax0 = Math.max(a[0], b[0]);
		int ay0 = Math.max(a[1], b[1]);
		int ax1 = Math.min(a[2], b[2]);
		int ay1 = Math.min(a[3], b[3]);
		if (ax0 > ax1) {
			return false;
		}
		if (ay0 > ay1) {
			return false;
		}
		return true;
	}

	/**
	 * A 48-bit linear congruential step with the multiplier and increment of java.util.Random. The
	 * result is bits 16..47 as a signed int.
	 */
	public static final int nextRandomBits() {
		randomSeed = randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
	    if (randomSeed >= 0L) 
	      return (int)(randomSeed >> 16);
	    else {
	      return (int)((randomSeed >> 16) + 131072L);
	    }
	}
	
	/**
	 * Yields 0..max-1; max must be positive, and 0 throws ArithmeticException.
	 */
	public static final int nextRandomBelow(int max) {
		return Math.abs(nextRandomBits()) % max;
	}

	/**
	 * lo is inclusive and hi exclusive; hi must exceed lo.
	 */
	public static int nextRandomRange(int lo, int hi) {
		return lo + Math.abs(nextRandomBits()) % (hi - lo);
	}

	/**
	 * Scrambles the seed the same way java.util.Random.setSeed does.
	 */
	public static void setSeed(long newSeed){
		randomSeed = (newSeed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	/**
	 * Each arraycopy doubles the filled prefix. For length 5: [0] is set, then 1 slot is copied,
	 * then 2, then the last 1.
	 */
	public static void fillArray(int[] array, int value) {
		int count = array.length;
		if (count > 0) {
			array[0] = value;
		}
		for (int i = 1; i < count; i += i) {
			System.arraycopy(array, 0, array, i, count - i < i ? count - i : i);
		}
	}

	/**
	 * Fills only the first length slots, so length must not exceed array.length.
	 */
	public static void fillIntRange(int[] array, int value, int length) {
		if (length > 0) {
			array[0] = value;
		}
		for (int i = 1; i < length; i += i) {
			System.arraycopy(array, 0, array, i, length - i < i ? length - i : i);
		}
	}

	public static void fillShortArray(short[] array, short value) {
		int count = array.length;
		if (count > 0) {
			array[0] = value;
		}
		for (int i = 1; i < count; i += i) {
			System.arraycopy(array, 0, array, i, count - i < i ? count - i : i);
		}
	}

	/**
	 * Fills result[0..count-1], allocating it when null. A count of 0 or less returns result
	 * unchanged, possibly null.
	 */
	public static byte[] readBytes(ResourceStream rs, int count, byte[] result, int offset) {
		if (count > 0) {
			if (result == null) {
				result = new byte[count];
			}
			for (int i = 0; i < count; i++) {
				result[i] = (byte) rs.read();
			}
		}
		return result;
	}

	/**
	 * Fills indices offset..count-1, so count is the end index rather than the number of values
	 * read.
	 */
	public static short[] readShorts(ResourceStream rs, int count, short[] result, int offset) {
		if (count > 0) {
			if (result == null) {
				result = new short[count];
			}
			for (int i = offset; i < count; i++) {
				result[i] = rs.readShort();
			}
		}
		return result;
	}

	public static int[] readInts(ResourceStream rs, int count, int[] result, int offset) {
		if (count > 0) {
			if (result == null) {
				result = new int[count];
			}
			for (int i = 0; i < count; i++) {
				// Four bytes, little-endian.
				result[i] = ((rs.read() & 0xFF) | ((rs.read() & 0xFF) << 8)
						| ((rs.read() & 0xFF) << 16) | ((rs.read() & 0xFF) << 24));
			}
		}
		return result;
	}

	/**
	 * Sorts keys[lo..hi] (hi inclusive) ascending, applying every swap to values too when values
	 * is not null. Clearing the statics afterwards drops the array references.
	 */
	public static void sortPairs(int[] keys, int[] values, int lo, int hi) {
		sortKeys = keys;
		sortValues = values;
		quickSort(lo, hi);
		sortKeys = null;
		sortValues = null;
	}

	/**
	 * Takes the first key as pivot and parks it at hi. For [3,1,2]: the pivot 3 goes to the end,
	 * giving [2,1,3], then it is swapped back to index 2 and the recursion covers (0,1) and (3,2).
	 */
	public static void quickSort(int lo, int hi) {
		if (hi <= lo) {
			return;
		}
		int pivotIndex = lo;

		int pivot = sortKeys[pivotIndex];
		swapEntries(pivotIndex, hi);
		int i = lo;

		for (int j = lo; j < hi; j++) {
			if (sortKeys[j] <= pivot) {
				swapEntries(i, j);
				i++;
			}
		}
		swapEntries(i, hi);

		quickSort(lo, i - 1);
		quickSort(i + 1, hi);
	}

	public static void swapEntries(int a, int b) {
		int tmp = 0;

		tmp = sortKeys[a];
		sortKeys[a] = sortKeys[b];
		sortKeys[b] = tmp;
		if (sortValues != null) {
			tmp = sortValues[a];
			sortValues[a] = sortValues[b];
			sortValues[b] = tmp;
		}
	}

	static void setMiscValue(int value) {
		miscValue = value;
	}

	public static void resetMoveBar() {
		moveCounter = 0;
		moveBarDark = false;
		moveBarMax = 20;
		moveBarUp = false;
	}

	/**
	 * Ignored while World.mode is 2. Upward bars start at 0 and close; downward ones start at
	 * requiredValue and open. requiredValue must be non-zero, because drawMoveBars divides by it.
	 */
	public static void configureMoveBar(boolean dir, int requiredValue, boolean heavy) {
		if (World.mode == 2) {
			return;
		}
		moveBarDark = heavy;
		moveBarUp = dir;
		moveBarMax = requiredValue;
		if (dir) {
			moveCounter = 0;
		} else {
			moveCounter = moveBarMax;
		}
	}

	/**
	 * Gains two per call up to moveBarMax, then one per call: 0, 2, …, 20, 21 with max 20.
	 */
	public static void incrementMoveCounter() {
		moveCounter += 1;
		if (moveCounter <= moveBarMax) {
			moveCounter += 1;
		}
	}

	/**
	 * Falls by two per call, clearing all key state each time the counter stays above 0, so input
	 * is dropped while the bars open.
	 */
	public static void decrementMoveCounter() {
		moveCounter -= 1;
		if (moveCounter > 0) {
			moveCounter -= 1;
			GameCanvas.setKeyState(0);
		}
	}

	public static void updateMoveCounter() {
		if (moveBarUp) {
			incrementMoveCounter();
		} else {
			decrementMoveCounter();
		}
	}

	public static void drawMoveBars(SdkGraphics g) {
		if (moveCounter <= 0) {
			return;
		}
		// The division happens first, e.g. a height of 320 and max 20 give 8 pixels a step, so the
		// bars meet at count 20. A max above half the height gives 0.
		int h = GameApp.screenHeight / 2 / moveBarMax * moveCounter;
		int co;
		co = 0xFFFFFFFF;
		if (moveBarDark) {
			co = 0xFF000000;
		} 
		g.setColor(co);
		// Clips away the top margin while the bars are drawn; the full-screen clip is restored
		// right after.
		g.setClip(0, 0 + GameApp.viewMarginY, GameApp.screenWidth, GameApp.screenHeight);
		g.fillRect(0, 0 + 0, GameApp.screenWidth, h);
		g.fillRect(0, 0 + GameApp.screenHeight - h, GameApp.screenWidth, h);
		g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
	}	

	public static void drawCachedTextA(int i, int x, int y, int anchor) {
		// The text is rebuilt only when the number changes, not every frame.
		if (lineKeyA != i) {
			lineKeyA = i;
			lineBufA.setLength(0);
			lineBufA = appendNumber(lineBufA, i, 0);
		}
		GameUtils.drawString(lineBufA, x, y, anchor);
	}

	public static void drawCachedTextB(int first, int second, SdkString separator, int x, int y, int anchor, int width) {
		if ((lineKeyB != first) || (lineKeyC != second) || (lineKeyD != width)) {
			lineKeyB = first;
			lineKeyC = second;
			lineKeyD = width;
			lineBufB.setLength(0);
			lineBufB = appendNumber(lineBufB, first, 0);
			lineBufB.append(separator);
			lineBufB = appendNumber(lineBufB, second, width);
		}
		GameUtils.drawString(lineBufB, x, y, anchor);
	}
		
	public static SdkString appendFormatted(SdkString pad, int value, int width) {
		// Language 3 groups thousands with '.': 12005 gives "12." and then 5 at width 3, which is
		// "12.005". Widths 3 and 2 zero-pad to that many digits.
		if ((GameApp.languageIndex == 3) && (value > 999) && (width == 0)) {
			pad = appendFormatted(pad, value / 1000, 0).append(".");
			value %= 1000;
			width = 3;
		}
		if ((width == 3) & (value < 100)) {
			pad = pad.append("0");
			width--;
		}
		if ((width == 2) && (value < 10)) {
			pad = pad.append("0");
			width--;
		}
		pad = pad.append(value);
		return pad;
	}

	public static SdkString appendNumber(SdkString pad, int value, int width) {
		if ((GameApp.languageIndex == 3) && (value > 999) && (width == 0)) {
			pad = appendNumber(pad, value / 1000, 0).append(".");
			value %= 1000;
			width = 3;
		}
		if ((width == 3) & (value < 100)) {
			pad = pad.append("0");
			width--;
		}
		if ((width == 2) && (value < 10)) {
			pad = pad.append("0");
			width--;
		}
		pad = pad.append(value);
		return pad;
	}	
	/**
	 * Reads an s16 row count, then for each row an s16 length and that many shorts. A passed table
	 * needs count rows. Rows with length 0 or less are left as they were, null in a new table.
	 */
	public static short[][] readShortTable(ResourceStream rs, short[][] table) {
		short count = rs.readShort();
	    if (count > 0) {
	      if (table == null) {
	        table = new short[count][];
	      }
	      for (int i = 0; i < count; i++) {
	        short val = rs.readShort();
	        if (val > 0) {
	          table[i] = readShorts(rs, val, table[i], 0);
	        }
	      }
	    }
	    return table;
	}

	// Fills a rectangle with an ARGB colour (alpha included) through drawRGB, a band of rows
	// from pixelBuf at a time. pixelBuf is made once at start-up; a width wider than the
	// buffer draws nothing.
	public static void drawPattern(SdkGraphics g, int color, int x, int y, int w, int h) {
		// n is how many rows pixelBuf holds at width w, e.g. 1000 ints at width 240 gives 4. For h
		// 10 this draws rows 0 and 4, then a last call covers the remaining 2 rows.
		int n = pixelBuf.length / w;
		if (n == 0) {
			return;
		}
		if (n > h) {
			n = h;
		}
		if ((cachedKey != color) || (cachedStride != w)) {
			cachedKey = color;
			cachedStride = w;
			fillArray(pixelBuf, color);
		}
		if ((x >= 0) && (y >= 0)) {
			int i;
			for (i = 0; i + n < h; i += n) {
				g.drawRGB(pixelBuf, 0, w, x, y + i, w, n, true);
			}
			g.drawRGB(pixelBuf, 0, w, x, y + i, w, h - i, true);
		} else {
			// Negative coordinates are skipped by starting at column clipLeft of the buffer and at
			// row clipTop; the stride stays w.
			int clipLeft = 0;
			int clipTop = 0;
			if (x < 0) {
				clipLeft = -x;
			}
			if (y < 0) {
				clipTop = -y;
			}
			int i;
			for (i = clipTop; i + n < h; i += n) {
				g.drawRGB(pixelBuf, clipLeft, w, x + clipLeft, y + i, w - clipLeft, n, true);
			}
			g.drawRGB(pixelBuf, clipLeft, w, x + clipLeft, y + i, w - clipLeft, h - i, true);
		}
	}

	// MessageBox.enqueue calls this before it adds an entry. No helper state depends on a new
	// message, so there is nothing to prepare.
	public static void beginMessage() {
	}

	// Screen effects drawn over the world, below the HUD. No caller adds one, so reset, update
	// and draw find nothing to do; the level code keeps calling them at their places.
	public static void resetEffects() {
	}

	public static void updateEffects() {
	}

	public static void paintEffects(SdkGraphics g) {
	}
}
