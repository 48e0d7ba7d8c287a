package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;

public final class GameMenu implements Updatable {

	public static int currentState;
	public static int cursor;
	private static int firstVisible = 0;
	private static TextBuffer separatorText = new TextBuffer("|");
	private static TextBuffer textBuffer = null;
	public static int itemCount;
	private static int menuItemCount;
	private static int bottomItemCount;
	private static int sideItemCount;
	public static boolean needsRefresh = false;
	private static int tabIndex = 0;
	private static boolean pressedOnce = false;
	private static int scrollY = 40;
	private static int listOffset = 0;
	private static boolean soundOn = true;
	private static int maxScroll = 0;
	private static int selRow = 1;
	private static int selCol = 1;
	private static int[] softKeyLabels = new int[4];
	private static byte slotRow = 0;
	private static byte slotCol = 0;
	private static int animTimer = 0;
	public static boolean itemPlaced = false;
	private static int slotIndex = 0;
	private static boolean editing = false;
	private static int countdown = -1;
	public static boolean leftSide = true;
	private static int barWidth = 0;
	private static int slideTimer = 0;
	private static int scrollSpeed = 0;
	private static int blinkTimer = -1;
	private static int[] particleX = new int[20];
	private static int[] particleY = new int[20];
	private static int phase = 1;
	private static short[] widthBuffer = new short[128];
	private static int textWidth = 0;
	private static final int[] mainMenuIds = {648, 705, 650, 652, 653, 654};
	private static final int[] optionIds = {676, 674, 649, 680, 682};
	private static final int[] gameMenuIds = {656, 660, 653, 652, 657, 659};

	static Record[] records;
	static int recordCount;
	static int activeRecordCount;

	private static int selectedRecord = -1;
	private static int highlightedRecord = -1;
	private static TextBuffer[] gameLabels;
	private static TextBuffer[] optionLabels;
	private static int panelWidth;
	private static int listWidth;
	private static int optionsWidth;
	public static AudioPlayer audioPlayer = null;
	public static boolean menuReady;
	private static TextBuffer tempText;
	public static short[] glyphBuffer = new short[128];
	private static int pendingCode;
	static short[] rowStarts = new short[20];
	private static short[] rowEnds = new short[20];
	private static short charIndex;
	private static int[][] rowLayouts = {mainMenuIds, optionIds, optionIds, gameMenuIds};

	static void initRecords() {
		records = new Record[196];

		for (int i = 0; i < 196; i++) {
			records[i] = new Record();
		}

		recordCount = 0;
		activeRecordCount = 0;
		Settings.open(364);
	}

	// Triggers all records of the given kind; a pending record with value 128 is triggered last.
	static void dispatchRecord(Graphics graphics, int type, boolean force) {
		highlightedRecord = -1;

		for (int i = 0; i < recordCount; i++) {
			// With force set, only active records are considered. Without it, every record up to
			// recordCount is.
			if ((!force) || records[i].active) {
				if (type == records[i].kind) {
					// A record with value 128 and a target is held back. Only the last such record
					// is kept, and it is triggered after all the others, so its effect lands last.
					if ((records[i].value == 128) && (records[i].target != -1)) {
						highlightedRecord = i;
					} else {
						records[i].trigger();
					}
				}
			}
		}

		if (highlightedRecord != -1) records[highlightedRecord].trigger();
	}

	public static void initMenuData() {
		menuItemCount = mainMenuIds.length;
		gameLabels = new TextBuffer[bottomItemCount = gameMenuIds.length];
		optionLabels = new TextBuffer[sideItemCount = optionIds.length];
		tempText = new TextBuffer("");
		menuReady = false;
	}

	public static void setState(int targetState) {
		pendingCode = -1;

		int flags = 0;

		if (Canvas.vibrate != Canvas.vibrateSetting) {
			Canvas.vibrate = Canvas.vibrateSetting;
		}

		switch (targetState) {
			case 0: {
				audioPlayer.setActive(true);
				cursor = 0;
				firstVisible = 0;
				currentState = targetState;

				int[] items = mainMenuIds;
				int item = 0;
				int maxWidth = 0;

				TextRenderer.setStyle(Canvas.styles[0]);

				for (int i = 0; i < items.length; i++) {
					int width = TextRenderer.measure(tempText = TextRenderer.textFor(items[i], tempText));

					if (width > maxWidth) {
						maxWidth = width;
					}
				}

				// The bar is sized in 8-pixel tiles, one more than the widest label needs, and
				// rounded up to an even count so it centres evenly. For example, a 100-pixel label
				// gives 13, which becomes 14 tiles.
				barWidth = (maxWidth / 8 + 1);

				if (barWidth % 2 == 1) {
					barWidth++;
				}

				// The menu starts half a screen lower and slides up in update.
				slideTimer = Canvas.height >> 1;
				scrollSpeed = 96;

				initParticles();

				itemPlaced = false;
				blinkTimer = -1;
				if (Canvas.vibrate) {
					Canvas.sound.clear();
					Canvas.sound.halt();
					Canvas.sound.start(16);
					return;
				}

				return;
			}
			case 1:
				cursor = TextRenderer.currentIndex();
				currentState = targetState;
				return;
			case 2:
				TextRenderer.setMode(17);
				audioPlayer.setActive(false);
				cursor = 0;
				currentState = targetState;
				return;
			case 3: {
				int item = 0;
				panelWidth = 0;
				listWidth = 0;
				optionsWidth = 0;

				TextRenderer.setStyle(Canvas.styles[1]);

				for (int j = 0; j < itemCount; j++) {
					TextRenderer.loadItem(j, 0, tempText);

					int width = TextRenderer.measure(tempText);

					if (width > listWidth) {
						listWidth = width;
					}
				}

				for (int i = 0; i < sideItemCount; i++) {
					switch (optionIds[i]) {
						case 674:
							if (!Canvas.soundEnabled) {
								optionLabels[i] = TextRenderer.textFor(optionIds[i] + 1, optionLabels[i]);
								break;
							}
							optionLabels[i] = TextRenderer.textFor(optionIds[i], optionLabels[i]);
							break;
						case 676:
							if (!Canvas.vibrate) {
								optionLabels[i] = TextRenderer.textFor(optionIds[i] + 1, optionLabels[i]);
								break;
							}
							optionLabels[i] = TextRenderer.textFor(optionIds[i], optionLabels[i]);
							break;
						case 680:
							if (!Canvas.sfxOn) {
								optionLabels[i] = TextRenderer.textFor(optionIds[i] + 1, optionLabels[i]);
								break;
							}
							optionLabels[i] = TextRenderer.textFor(optionIds[i], optionLabels[i]);
							break;
						default:
							optionLabels[i] = TextRenderer.textFor(optionIds[i], optionLabels[i]);
							break;
					}

					int width = TextRenderer.measure(optionLabels[i]);

					if (width > optionsWidth) {
						optionsWidth = width;
					}
				}

				for (int t = 0; t < bottomItemCount; t++) {
					gameLabels[t] = TextRenderer.textFor(gameMenuIds[t], gameLabels[t]);

					int width = TextRenderer.measure(gameLabels[t]);

					if (width > panelWidth) {
						panelWidth = width;
					}
				}

				panelWidth += 32;
				listWidth += 32;
				optionsWidth += 32;
				cursor = 0;
				currentState = targetState;
				return;
			}
			case 4:
				ImageBank.sprites[13].setFrame(0);
				cursor = 0;
				currentState = targetState;
				listOffset = 0;
				return;
			case 5:
				ImageBank.sprites[13].setFrame(0);
				cursor = 0;
				currentState = targetState;
				listOffset = 0;
				return;
			case 6: {
				ImageBank.sprites[13].setFrame(0);
				cursor = 0;
				currentState = targetState;

				Graphics graphics;

				ImageSprite.setTarget(graphics = Surfaces.screen);

				TextRenderer.setColor(graphics);

				ImageSprite image = ImageBank.sprites[19];

				graphics.setClip(0, 0, Canvas.width, Canvas.height);

				graphics.setColor(1464494);

				graphics.fillRect(0, 0, Canvas.width, Canvas.height);

				ImageBank.sprites[13].draw(106, 0, 0, 0);

				image.draw(0, 7, 0, 0);

				if (Canvas.debugHud) {
					drawKeypadHints(graphics);
				}

				// Preselect the grid cell of the last played level.
				for (int xx = 0; xx < 6; xx++) {
					for (int yy = 0; yy < 6; yy++) {
						// grid is indexed [row][column] everywhere else, so xx is the row here.
						if (grid[xx][yy] == Canvas.lastSelected) {
							selRow = xx;
							selCol = yy;

							return;
						}
					}
				}

				return;
			}
			case 7:
				cursor = 0;
				currentState = targetState;

				return;
			case 8:
			case 27:
				currentState = targetState;
				return;
			case 9:
				tabIndex = 0;
				currentState = targetState;
				return;
			case 13:
				ImageBank.sprites[13].setFrame(0);
				currentState = targetState;
				cursor = 0;

				return;
			case 14:
				scrollY = 0;
				currentState = targetState;

				(textBuffer = new TextBuffer(10000, 0)).clear();

				// Text ids 577..647 are joined, each followed by "|", into one 10000-character
				// buffer. leaveState drops it again when leaving state 14.
				for (int i = 577; i <= 647; i++)
				{
					textBuffer = textBuffer.append(TextRenderer.textFor(i, tempText));
					textBuffer = textBuffer.append(separatorText);
				}

				return;
			case 17:
				scrollY = 0;
				selectedRecord = 0;
				currentState = targetState;

				return;
			case 18:
				ImageBank.sprites[13].setFrame(0);
				setState(0);
				return;
			case 19:
				currentState = targetState;
				return;
			case 20:
				currentState = targetState;

				return;
			case 21:
			case 26:
				currentState = targetState;

				tempText = TextRenderer.textFor(targetState == 26 ? 658 : 657, tempText);

				TextRenderer.layout(tempText, glyphBuffer, Canvas.width - 5, (short)124);
				return;
			case 24:
				slotRow = 0;
				slotCol = 0;
				currentState = targetState;
				return;
			case 25: {
				leftSide = true;
				currentState = targetState;
				blinkTimer = -1;

				int[] indices;
				(indices = new int[ImageBank.counts[21]])[0] = -1;

				// Load the character sprite sheets on first use.
				if ((ImageBank.sprites[21].flagBits & 0x800) == 0) {
					ImageBank.sprites[21].flagBits |= 0x407;

					try {
						DataFile file = new DataFile(67);

						ImageBank.sprites[21].load(file);
						file.close();
					}
					catch (IOException e) {
					}

					// The collector is requested between loading the sheet and building its
					// frames, to free memory first.
					System.gc();

					// indices is shared with the second sheet below. Its length comes from
					// counts[21], so counts[24] must not be larger.
					for (int i = 1; i < ImageBank.counts[21]; i++) {
						indices[i] = (i + 68);
					}

					ImageBank.sprites[21].frames = DataFile.build(68, indices);
				}

				if ((ImageBank.sprites[24].flagBits & 0x800) == 0) {
					ImageBank.sprites[24].flagBits |= 0x407;

					try {
						DataFile file = new DataFile(73);

						ImageBank.sprites[24].load(file);
						file.close();
					}
					catch (IOException e) {
					}

					System.gc();

					for (int i = 1; i < ImageBank.counts[24]; i++) {
						indices[i] = (i + 74);
					}

					ImageBank.sprites[24].frames = DataFile.build(74, indices);
				}

				return;
			}
			default:
				return;
		}
	}

	/**
	 * Leaving any state resets the cursor and sets currentState to -1, until setState picks the
	 * next state.
	 */
	public static void leaveState() {
		switch (currentState) {
			case 18:
				for (int i = 0; i < 20; i++) {
					rowStarts[i] = rowEnds[i] = 0;
				}

				break;
			case 14:
				textBuffer = null;

				break;
			case 9:
				tabIndex = 0;

				break;
			case 4:
				// Settings are flushed when leaving states 4 and 5.
				Settings.flush();

				break;
			case 5:
				Settings.flush();
		}

		currentState = -1;
		cursor = 0;
	}

	public static void handlePointerPressed(int x, int y) {
		switch (currentState) {
			case 0: {
				Canvas.handlePointer(x, y, true, true);

				// This is the bar width in pixels (8 per tile plus the end caps), narrowed by 10
				// so that taps just off the bar's edge don't select it.
				int width = (barWidth << 3) + 16 - 10;
				int y1 = Canvas.topY + 30;
				int slot;

				// Rows are 32 pixels apart with 5 pixels of slack above and below each 21-pixel
				// bar. For example, y = y1 + 40 gives (40 + 5)/32 = row 1.
				if ((slot = (y - y1 + 5) / 32) >= 0 && slot < 5 && Canvas.inRect(x, y, Canvas.width - width >> 1,
						y1 + (slot << 5) - 5, Canvas.width + width >> 1, y1 + (slot << 5) + 21 + 5)) {
					// Converts a drawn row to an index in mainMenuIds by counting hidden entries
					// passed on the way. These are the same skip rules as the paint mask.
					int padding = slot + firstVisible;
					int s = firstVisible;
					int pad = 0;

					// Hidden entries are skipped when mapping a row to a menu index.
					while (padding > firstVisible) {
						s++;
						padding--;

						if ((TextRenderer.hasFlag(Canvas.touchFlag)) && (mainMenuIds[s] == 705)) {
							pad++;
						}

						if ((!audioPlayer.isReady()) && (mainMenuIds[s] == 650)) {
							pad++;
						}
					}

					int target;

					// A tap below the last real entry is ignored.
					if ((target = s + pad) >= mainMenuIds.length) return;

					// A tap on the entry that is already selected acts as confirm (command 4096).
					// The first tap only moves the cursor. Other lists here follow the same
					// pattern.
					if (cursor == target) {
						Canvas.commands.press(4096);
						Canvas.commands.release(4096);
					} else {
						cursor = target;
					}
				}

				// These are the up and down arrow hit areas above and below the list. They inject
				// commands 1 and 2, the same as the keys.
				if (cursor != 0 && Canvas.inRect(x, y, (Canvas.width - 18 >> 1) - 10, y1 - 12 - 5 - 10,
						(Canvas.width + 18 >> 1) + 10, y1 - 12 + 5)) {
					Canvas.commands.press(1);
					Canvas.commands.release(1);
				}

				if (cursor != mainMenuIds.length - 1 && Canvas.inRect(x, y, (Canvas.width - 18 >> 1) - 10, y1 + 160 - 5,
						(Canvas.width + 18 >> 1) + 10, y1 + 160 + 5 + 10)) {
					Canvas.commands.press(2);
					Canvas.commands.release(2);
				}

				return;
			}
			case 1: {
				if (Canvas.gameState == 6) {
					if (!Canvas.handlePointer(x, y, true, true)) {
						int sx = Canvas.width - listWidth >> 1;
						int sy = Canvas.height - itemCount * (TextRenderer.lineHeight() + 4) >> 1;
						int fh;

						if ((fh = (y - sy) / (TextRenderer.lineHeight() + 4)) >= 0 && fh < itemCount
								&& Canvas.inRect(x, y, sx, sy + fh * (TextRenderer.lineHeight() + 4), sx + listWidth,
										sy + (fh + 1) * (TextRenderer.lineHeight() + 4))) {
							if (cursor == fh) {
								Canvas.commands.press(4096);
								Canvas.commands.release(4096);
								return;
							}
							cursor = fh;
						}
						return;
					}
					return;
				}

				if (!Canvas.handlePointer(x, y, true, true)) {
					int height = TextRenderer.lineHeight() + 7;
					int y0 = (Canvas.height >> 1) - 40;
					int x0 = Canvas.width - 120 >> 1;
					int fh;

					if ((fh = (y - y0) / height) >= 0 && fh < itemCount
							&& Canvas.inRect(x, y, x0, y0 + fh * height, x0 + 120, y0 + (fh + 1) * height)) {
						if (cursor == fh) {
							Canvas.commands.press(4096);
							Canvas.commands.release(4096);
							return;
						}
						cursor = fh;
					}
					return;
				}
				return;
			}
			case 3: {
				if (!Canvas.handlePointer(x, y, true, true)) {
					int rows = bottomItemCount;
					int height = TextRenderer.lineHeight() + 4;
					int sx = Canvas.width - panelWidth >> 1;
					int sy = Canvas.height - rows * height >> 1;

					if ((x >= sx) && (x < sx + panelWidth)) {
						if ((y >= sy) && (y <= sy + rows * height)) {
							int row;

							if ((row = (y - sy) / height) >= 0 && row < bottomItemCount) {
								if (cursor == row) {
									Canvas.commands.press(4096);
									Canvas.commands.release(4096);
									return;
								}
								cursor = row;
							}
							return;
						}
						return;
					}
					return;
				}
				return;
			}
			case 6: {
				if (!Canvas.handlePointer(x, y, true, true)) {
					// Cells are (width - 30)/6 wide, starting at x = 15, and 16 pixels tall,
					// starting at y = 120. For example, a width of 240 gives 35-pixel cells.
					int cellX = (x - 15) / ((Canvas.width - 30) / 6);
					int cellY = (y - 120) / 16;
					int boxX = 15 + cellX * ((Canvas.width - 30) / 6);
					int boxY = 120 + (cellY << 4);
					byte level;

					if ((cellY >= 0) && (cellY < 6) && (cellX >= 0) && (cellX < 6)
							&& Canvas.inRect(x, y, boxX, boxY, boxX + (Canvas.width - 30) / 6, boxY + 16)
							&& (level = grid[cellY][cellX]) != -1
							&& (level <= Canvas.unlockedLevel && level < 6 || level <= Canvas.unlockedMax && level < 12 && level >= 6)) {
						if (selRow == cellY && selCol == cellX) {
							Canvas.commands.press(4096);
							Canvas.commands.release(4096);
							return;
						}
						selRow = cellY;
						selCol = cellX;
					}
					return;
				}
				return;
			}
			case 7: {
				if (Canvas.gameState == 6) {
					if (!Canvas.handlePointer(x, y, true, true)) {
						// The in-game options list hides two entries.
						int count = sideItemCount;
						count--;
						count--;
						int sx = Canvas.width - optionsWidth >> 1;
						int sy = Canvas.height - count * (TextRenderer.lineHeight() + 4) >> 1;
						int fh;

						if ((fh = (y - sy) / (TextRenderer.lineHeight() + 4)) >= 0 && fh < count
								&& Canvas.inRect(x, y, sx, sy + fh * (TextRenderer.lineHeight() + 4), sx + optionsWidth,
										sy + (fh + 1) * (TextRenderer.lineHeight() + 4))) {
							// The in-game options list does not draw entry 2, so drawn rows from 2
							// onward map one index further into optionIds.
							if (fh >= 2) {
								fh++;
							}
							if (cursor == fh) {
								Canvas.commands.press(4096);
								Canvas.commands.release(4096);
								return;
							}
							cursor = fh;
						}
						return;
					}
					return;
				}

				if (!Canvas.handlePointer(x, y, true, true)) {
					int x0 = Canvas.width - 20 - 120;
					int height = TextRenderer.lineHeight() + 4;
					int row;

					if ((row = (y - 175) / height) >= 0 && row < sideItemCount
							&& Canvas.inRect(x, y, x0, 175 + row * height, Canvas.width, 175 + (row + 1) * height)) {
						if (cursor == row) {
							Canvas.commands.press(4096);
							Canvas.commands.release(4096);
							return;
						}
						cursor = row;
					}
					return;
				}
				return;
			}
			case 8:
			case 27: {
				if (Canvas.handlePointer(x, y, true, true))
					return;

				boolean keyTriggered = false;

				if ((x > (Canvas.width >> 1) - 20) && (x < (Canvas.width >> 1) + 20)) {
					if ((y > 162) && (y < 202)) {
						if (TextReader.panelX < 172) {
							Canvas.commands.press(1);
							Canvas.commands.release(1);

							keyTriggered = true;
						}
					} else if ((y > 232) && (y < 271) &&
					           ((TextReader.panelX + TextReader.offsetX) > 231)) {
						Canvas.commands.press(2);
						Canvas.commands.release(2);

						keyTriggered = true;
					}
				}

				if (!keyTriggered) {
					Canvas.commands.press(4096);
					Canvas.commands.release(4096);
				}

				return;
			}
			case 9:
				if (Canvas.handlePointer(x, y, false, true)) return;

				if (x < (Canvas.width >> 1)) {
					Canvas.commands.press(4);
					Canvas.commands.release(4);
				} else {
					Canvas.commands.press(8);
					Canvas.commands.release(8);
				}

				return;
			case 13:
			case 19:
			case 20:
			case 21:
			case 26:
				Canvas.handlePointer(x, y, true, true);

				return;
			case 14:
				if (Canvas.handlePointer(x, y, false, true)) return;
				if (y < (Canvas.height >> 1)) {
					Canvas.commands.press(1);
					return;
				}

				Canvas.commands.press(2);
				return;
			case 17:
				if (Canvas.handlePointer(x, y, false, true)) return;

				if (x < (Canvas.width >> 1)) {
					Canvas.commands.press(4);
					Canvas.commands.release(4);
				} else {
					Canvas.commands.press(8);
					Canvas.commands.release(8);
				}

				return;
			case 18:
				if (pendingCode != -1) {
					Canvas.commands.press(4096);
					Canvas.commands.release(4096);
				}

				return;
			case 24: {
				if (Canvas.handlePointer(x, y, true, true)) return;

				if ((editing) || (itemPlaced)) {
					break;
				}

				int col = (x - ((Canvas.width >> 1) - 78)) / 54;
				int row = (y - 87) / 41;

				if ((y - 87) >= 0) {
					if ((col >= 0) && (col < 3) && (row >= 0) && (row < 3) && ((col != 1) || (row != 0))) {
						if ((row != slotRow) || (col != slotCol)) {
							slotRow = (byte) row;
							slotCol = (byte) col;
							return;
						}

						slotRow = (byte) row;
						slotCol = (byte) col;

						Canvas.commands.press(4096);
						Canvas.commands.release(4096);
					}
					return;
				}

				return;
			}
			case 25:
				if (Canvas.handlePointer(x, y, true, true))
				{
					return;
				}

				if (Canvas.inRect(x, y, (Canvas.width >> 1) + 50 - 25, 79, (Canvas.width >> 1) + 50 + 25, 129))
				{
					if (leftSide) {
						Canvas.commands.press(8);
						Canvas.commands.release(8);
						return;
					}

					// The first tap on the current side only loads its slot value. A second tap
					// confirms.
					if (!pressedOnce) {
						pressedOnce = true;

						if (leftSide) {
							Settings.slotValue = (Settings.getValue(Settings.currentSlot, 16) & 0xFFFF);
							return;
						}

						Settings.slotValue = (Settings.getValue(Settings.currentSlot, 17) & 0xFFFF);
						return;
					}

					Canvas.commands.press(32);
					Canvas.commands.release(32);

					return;
				}

				if (Canvas.inRect(x, y, (Canvas.width >> 1) - 50 - 25, 79, (Canvas.width >> 1) - 50 + 25, 129))
				{
					if (!leftSide) {
						Canvas.commands.press(4);
						Canvas.commands.release(4);
						return;
					}

					if (!pressedOnce) {
						System.out.println("cp1");
						pressedOnce = true;

						if (leftSide) {
							Settings.slotValue = (Settings.getValue(Settings.currentSlot, 16) & 0xFFFF);
							return;
						}

						Settings.slotValue = (Settings.getValue(Settings.currentSlot, 17) & 0xFFFF);
						return;
					}

					System.out.println("cp2");

					break;
				}

				if (Canvas.inRect(x, y, 0, 132, 65, 199))
				{
					Canvas.commands.press(1);
					Canvas.commands.release(1);

					return;
				}

				if (Canvas.inRect(x, y, 0, 199, 65, 266))
				{
					Canvas.commands.press(2);
					Canvas.commands.release(2);

					return;
				}

				return;
			default:
				return;
		}

		Canvas.commands.press(32);
		Canvas.commands.release(32);
	}

	public static void update()
	{
		switch (currentState)
		{
		case 0:
			// Confirm starts an 8-tick blink. The entry opens when the timer reaches 0, and -1
			// means idle.
			if ((blinkTimer == -1) && (Input.isPressed(4144)))
			{
				blinkTimer = 8;
			}

			// The spacing shrinks by 6 per tick and is clamped at exactly 32.
			if (scrollSpeed > 32 && (scrollSpeed -= 6) < 32)
			{
				scrollSpeed = 32;
			}

			// slideTimer starts at half the screen height and drops by 22 per tick. Input is
			// ignored until it reaches 0.
			if (slideTimer > 0)
			{
				if ((slideTimer -= 22) < 0)
				{
					slideTimer = 0;
				}
				return;
			}

			if (blinkTimer > 0)
			{
				blinkTimer--;
				return;
			}

			// The selection finished blinking: open the chosen entry.
			if (blinkTimer == 0)
			{
				blinkTimer = -1;

				switch (mainMenuIds[cursor])
				{
				case 3:
					leaveState();
					setState(13);
					break;
				case 648:
					leaveState();
					setState(6);
					return;
				case 650:
					Canvas.refresh();
					leaveState();
					setState(2);
					return;
				case 651:
					if (Canvas.selectedSlot >= 0 && Canvas.selectedSlot < 12)
					{
						leaveState();

						int mode;

						if ((mode = Settings.getValue(Settings.currentSlot = Canvas.selectedSlot, 18)) != -1) {
							TextRenderer.setMode(mode);
						}

						TextReader.start(Settings.getValue(Settings.currentSlot, 12), true, true);
						return;
					}
					break;
				case 652:
					leaveState();
					setState(7);
					return;
				case 653:
					leaveState();
					setState(17);
					return;
				case 654:
					leaveState();
					setState(14);
					return;
				default:
					break;
				}
				return;
			}

			if (!Input.isPressed(524288) && !Input.isPressed(524352))
			{
				if (Input.isPressed(513))
				{
					// Moving up steps over entries that are hidden, in the same order as the mask
					// in paint. A hidden entry at index 0 would leave the cursor on -1, which the
					// wrap below then catches.
					if (--cursor >= 0 && !audioPlayer.isReady() && mainMenuIds[cursor] == 650) {
						cursor--;
					}

					if (cursor >= 0 && TextRenderer.hasFlag(Canvas.touchFlag) && mainMenuIds[cursor] == 705) {
						cursor--;
					}

					if (cursor < 0) {
						cursor = menuItemCount - 1;
					}

					// firstVisible is moved so that the cursor is never above the first drawn row.
					if (cursor < firstVisible) {
						firstVisible = cursor;
					}

					int visible = 0;

					for (int i = firstVisible; i < mainMenuIds.length; i++) {
						if ((audioPlayer.isReady() || mainMenuIds[i] != 650) && (!TextRenderer.hasFlag(Canvas.touchFlag) || mainMenuIds[i] != 705)) {
							visible++;
						}
						if (i == cursor) {
							break;
						}
					}

					// Scroll so that at most five visible entries end at the cursor.
					if (visible > 5) {
						firstVisible = cursor;

						int counted = 0;

						for (int i = cursor; i >= 0; i--) {
							if ((audioPlayer.isReady() || mainMenuIds[i] != 650) && (!TextRenderer.hasFlag(Canvas.touchFlag) || mainMenuIds[i] != 705)) {
								counted++;
							}
							if (counted == 5) {
								firstVisible = i;
								return;
							}
						}
					}
					return;
				}

				if (Input.isPressed(32770))
				{
					// On wrap the list scrolls back to the top. Hidden entries are then stepped
					// over; 705 and 650 are never the last entry, so the increments stay in range.
					if (++cursor >= menuItemCount) {
						cursor = 0;
						firstVisible = 0;
					}

					if (TextRenderer.hasFlag(Canvas.touchFlag) && mainMenuIds[cursor] == 705) {
						cursor++;
					}

					if (!audioPlayer.isReady() && mainMenuIds[cursor] == 650) {
						cursor++;
					}

					int visible = 0;

					for (int i = firstVisible; i < mainMenuIds.length; i++) {
						if ((audioPlayer.isReady() || mainMenuIds[i] != 650) && (!TextRenderer.hasFlag(Canvas.touchFlag) || mainMenuIds[i] != 705)) {
							visible++;
						}
						if (i == cursor) {
							break;
						}
					}

					if (visible > 5) {
						firstVisible = cursor;

						int counted = 0;

						for (int i = cursor; i >= 0; i--) {
							if ((audioPlayer.isReady() || mainMenuIds[i] != 650) && (!TextRenderer.hasFlag(Canvas.touchFlag) || mainMenuIds[i] != 705)) {
								counted++;
							}
							if (counted == 5) {
								firstVisible = i;
								return;
							}
						}
					}
					return;
				}
				return;
			}

			leaveState();
			setState(13);
			return;
		case 1:
			if (Input.isPressed(4144))
			{
				TextRenderer.setSelected(cursor);
				Pane.focusIndex = -1;
				Canvas.selectedItem = cursor;
				Canvas.refresh();
				return;
			}

			if (Input.isPressed(524352))
			{
				leaveState();

				if (Canvas.gameState == 6)
				{
					setState(3);
				}

				setState(7);

				return;
			}
			if (Input.isPressed(513))
			{
				if (--cursor < 0) {
					cursor = (itemCount - 1);
					return;
				}
			}
			else if (Input.isPressed(32770)) {
				// itemCount must be above zero for this modulo and for the wrap above.
				cursor = ((cursor + 1) % itemCount);
			}
			return;
		case 2:
			if (audioPlayer.hasTrack())
			{
				audioPlayer.stop();
				return;
			}

			leaveState();
			setState(0);
			return;
		case 3:
			if (Input.isPressed(4144))
			{
				switch (gameMenuIds[cursor])
				{
				case 652:
					leaveState();
					setState(7);

					return;
				case 653:
					leaveState();
					setState(17);

					return;
				case 656:
					Canvas.setScreen(5);

					return;
				case 657:
					leaveState();
					setState(21);

					return;
				case 659:
					leaveState();
					setState(19);

					break;
				case 660:
					leaveState();
					setState(9);

					return;
				default:
					break;
				}
				return;
			}
			if (Input.isPressed(524352))
			{
				// Settings are committed on back only while vibrate is on.
				if (Canvas.vibrate)
				{
					Settings.commit();
				}
				Canvas.setScreen(5);

				return;
			}
			if (Input.isPressed(513))
			{
				// bottomItemCount is added before the modulo so that moving up from 0 gives the
				// last row rather than a negative index.
				cursor = ((cursor + bottomItemCount - 1) % bottomItemCount);
				return;
			}

			if (Input.isPressed(32770)) {
				cursor = ((cursor + 1) % bottomItemCount);
			}
			return;
		case 4:
			return;
		case 5:
			if (Input.isPressed(4144))
			{
				leaveState();
				Canvas.setScreen(8);

				return;
			}

			if (Input.isPressed(524352))
			{
				leaveState();

				Canvas.setScreen(4);

				setState(0);

				if (Canvas.vibrate) {
					Canvas.sound.clear();
					Canvas.sound.halt();
					Canvas.sound.start(16);
					return;
				}
			}
			else if (Input.isHeld(32770))
			{
				// This uses the same 10-pixel held scroll, limited by the full screen height.
				if (maxScroll - listOffset > Canvas.height) {
					listOffset += 10;
					return;
				}
			}
			else if (Input.isHeld(513) && listOffset > 0)
			{
				listOffset -= 10;
			}

			return;
		case 6:
			if (Input.isPressed(4144))
			{
				// This is the same unlock rule as the pointer handler, written as two tests that
				// each leave the other range alone.
				if (grid[selRow][selCol] != -1 && (grid[selRow][selCol] <= Canvas.unlockedLevel || grid[selRow][selCol] >= 6)
						&& (grid[selRow][selCol] <= Canvas.unlockedMax || grid[selRow][selCol] >= 12 || grid[selRow][selCol] < 6))
				{
					// Only the low 16 bits of the stored time limit and slot value are kept.
					Settings.timeLimit = (Settings.getValue(Settings.currentSlot = grid[selRow][selCol], 15) & 0xFFFF);
					Settings.slotValue = (Settings.getValue(Settings.currentSlot, 16) & 0xFFFF);

					int mode;

					if ((mode = Settings.getValue(Settings.currentSlot, 18)) != -1) {
						TextRenderer.setMode(mode);
					}
					TextReader.start(Settings.getValue(Settings.currentSlot, 12), false, true);

					return;
				}
				return;
			}

			if (Input.isPressed(524352))
			{
				leaveState();
				setState(0);

				return;
			}
			if (Input.isPressed(513))
			{
				if (--selRow < 0) {
					selRow = 5;
					return;
				}
			}
			else if (Input.isPressed(32770))
			{
				if (++selRow == 6) {
					selRow = 0;
					return;
				}
			}
			else if (Input.isPressed(8200))
			{
				if (++selCol == 6) {
					selCol = 0;
					return;
				}
			}
			else if (Input.isPressed(2052) && --selCol < 0)
			{
				selCol = 5;
			}

			return;
		case 7:
			Canvas.vibrate = Canvas.vibrateSetting;

			if (Input.isPressed(4144)) {
				switch (optionIds[cursor])
				{
				case 649:
					leaveState();
					setState(1);

					return;
				case 674:
					if (Canvas.soundEnabled = !Canvas.soundEnabled)
					{
						optionLabels[1] = TextRenderer.textFor(optionIds[1], optionLabels[1]);
					}
					else
					{
						optionLabels[1] = TextRenderer.textFor(optionIds[1] + 1, optionLabels[1]);
					}

					Canvas.refresh();

					if (Canvas.soundEnabled)
					{
						Canvas.sound.play(300);
					}

					// Key 3 is ignored after a toggle so that the same press does not act again.
					Input.ignoreKey(3);

					return;
				case 676:
					// vibrateSetting and vibrate are kept equal. setState and update copy the
					// setting back on each call.
					Canvas.vibrateSetting = (Canvas.vibrate = !Canvas.vibrate);

					if (Canvas.vibrate)
					{
						optionLabels[0] = TextRenderer.textFor(optionIds[0], optionLabels[0]);
					}
					else
					{
						optionLabels[0] = TextRenderer.textFor(optionIds[0] + 1, optionLabels[0]);
					}

					// In game the music restarts without halting first. From the menus it is
					// halted and then restarted.
					if (Canvas.vibrate) {
						Canvas.sound.setEnabled(Canvas.vibrate);
						if (Canvas.gameState == 6) {
							Canvas.sound.clear();
							Canvas.sound.start(16);
						} else {
							Canvas.sound.clear();
							Canvas.sound.halt();
							Canvas.sound.start(16);
						}
					} else {
						Canvas.sound.halt();
					}

					Input.ignoreKey(3);

					return;
				case 678:
					Canvas.paused = !Canvas.paused;

					Canvas.refresh();

					Effects.active = false;

					// Clears the first field of each of the eight cells where it was 1. Kinds 1
					// and 2 also apply their linked lookup when one is set (not -1).
					for (int i = 0; i < 8; i++) {
						if (Slots.cells[i][0] == 1) {
							Slots.cells[i][0] = 0;
							Slots.cells[i][2] = 0;

							switch (Slots.cells[i][1])
							{
							case 1:
							case 2:
								if (Slots.cells[i][7] != -1) {
									Settings.apply(Settings.lookup(Slots.cells[i][7]));
								}
								break;
							default:
								break;
							}
						}
					}

					return;
				case 680:
					if (Canvas.sfxOn = !Canvas.sfxOn)
					{
						optionLabels[3] = TextRenderer.textFor(optionIds[3], optionLabels[3]);
					}
					else
					{
						optionLabels[3] = TextRenderer.textFor(optionIds[3] + 1, optionLabels[3]);
					}

					Canvas.refresh();

					return;
				case 682:
					if (Canvas.gameState != 6)
					{
						leaveState();
						setState(20);
					}

					break;
				default:
					break;
				}
				return;
			}
			if (Input.isPressed(524352))
			{
				leaveState();
				if (Canvas.gameState == 6)
				{
					setState(3);
					return;
				}

				setState(0);

				return;
			}
			if (Input.isPressed(513))
			{
				if (--cursor < 0) {
					cursor = (sideItemCount - 1);
				}

				// In game, entry 682 is not offered. Moving up onto it steps back once more, and
				// moving down onto it wraps to 0.
				if ((Canvas.gameState == 6) && (optionIds[cursor] == 682))
				{
					cursor--;

					return;
				}
			}
			else if (Input.isPressed(32770))
			{
				cursor = ((cursor + 1) % sideItemCount);

				if ((Canvas.gameState == 6) && (optionIds[cursor] == 682))
				{
					cursor = 0;
				}
			}

			return;
		case 8:
		case 27:
			TextReader.update();

			return;
		case 9:
			if (Input.isPressed(2052))
			{
				if (--tabIndex < 0) {
					tabIndex = 1;
					return;
				}
			}
			else if (Input.isPressed(8200))
			{
				if (++tabIndex > 1) {
					tabIndex = 0;
					return;
				}
			}
			else if (Input.isPressed(524352))
			{
				leaveState();
				setState(3);
			}

			return;
		case 13:
			if (Input.isPressed(32)) {
				Canvas.refresh();
				SDKMIDlet.c();
				Canvas.sound.halt();

				return;
			}

			if (Input.isPressed(524352)) {
				leaveState();
				setState(0);

				return;
			}

			break;
		case 14:
			if (Input.isHeld(32770))
			{
				// Scrolling moves in 10-pixel steps while the key is held, until the remaining
				// text fits the visible height.
				if (maxScroll - scrollY > Canvas.height - 25 - 25)
				{
					scrollY += 10;
					return;
				}
			}
			else if (Input.isHeld(513))
			{
				if (scrollY > 0)
				{
					scrollY -= 10;
					return;
				}
			}
			else if (Input.isHeld(524352))
			{
				leaveState();

				if (Canvas.gameState == 6)
				{
					setState(3);
					return;
				}

				setState(0);
			}

			return;
		case 17:
			if (Input.isPressed(2052))
			{
				if (--selectedRecord < 0) {
					selectedRecord = (activeRecordCount - 1);
				}

				// Stepping skips inactive records. At least one of the first activeRecordCount
				// records must be active, or this loop does not end.
				while (!records[selectedRecord].active)
				{
					if (--selectedRecord < 0) {
						selectedRecord = (activeRecordCount - 1);
					}
				}
			} else if (Input.isPressed(8200))
			{
				if (++selectedRecord >= activeRecordCount) {
					selectedRecord = 0;
				}

				while (!records[selectedRecord].active)
				{
					if (++selectedRecord >= activeRecordCount) {
						selectedRecord = 0;
					}
				}
			} else if (Input.isPressed(524352))
			{
				leaveState();
				if (Canvas.gameState == 6)
				{
					setState(3);
					return;
				}

				setState(0);
			}

			return;
		case 18: {
			// A pending code of -1 leaves at once. Otherwise confirm leaves and clears the
			// selected slot.
			if ((pendingCode == -1) || (Input.isPressed(4144))) {
				leaveState();

				setState(0);

				Canvas.selectedSlot = -1;
			}

			TextRenderer.textFor(pendingCode, tempText);

			// Reveal the text one word at a time.
			if (charIndex < tempText.length()) {
				charIndex++;

				while (tempText.charAt(charIndex) == ' ') {
					charIndex++;
				}
			}

			rowEnds[0] = 0;

			int i;

			// rowStarts[0] holds the row count and rowStarts[i] the start of row i. Every row that
			// starts before charIndex is copied whole, and the row being typed ends at charIndex.
			// rowEnds[0] becomes the number of rows to draw.
			for (i = 1; (charIndex > rowStarts[i]) && (i < rowStarts[0] + 1); i++) {
				rowEnds[0] = ((short) i);
				rowEnds[i] = rowStarts[i];
			}

			rowEnds[i] = charIndex;

			return;
		}
		case 19:
			if (Input.isPressed(32))
			{
				leaveState();
				Canvas.setScreen(4);

				return;
			}

			if (Input.isPressed(524352))
			{
				leaveState();

				setState(3);
			}

			return;
		case 20:
			if (Input.isPressed(32)) {
				Canvas.unlockedLevel = 0;
				Canvas.unlockedMax = -1;
				Canvas.lastSelected = 0;
				Canvas.mark = 0;
				Canvas.selectedSlot = -1;
				Canvas.flagsA = 0;
				Canvas.flagsB = 0;

				Canvas.refresh();

				leaveState();
				setState(7);

				return;
			}

			if (Input.isPressed(524352))
			{
				leaveState();
				setState(7);

				return;
			}

			break;
		case 21:
		case 26:
			if (Input.isPressed(32))
			{
				Settings.flush();

				Canvas.playing = true;
				Canvas.progress = 0;
				// The seed is drawn from 0..20 through the shared random source.
				Canvas.seed = FrameDrawer.randomRange(0, 20);

				ImageBank.sprites[0].reset();
				ImageBank.sprites[3].reset();
				ImageBank.sprites[27].reset();

				Canvas.setScreen(4);
				needsRefresh = true;
				// needsRefresh makes state 25 read the stored side again on its first update.
				setState(25);

				return;
			}

			if (Input.isPressed(524352))
			{
				if (currentState == 26)
				{
					leaveState();
					setState(6);

					return;
				}

				leaveState();
				setState(3);
			}

			return;
		case 24: {
			animTimer += 3;

			// phase steps by 20 and wraps back to 1 once it passes 508.
			if ((phase += 20) > 508) {
				phase = 1;
			}

			byte flags = Canvas.flagsA;

			if (Settings.menuStyle == 1) {
				flags = Canvas.flagsB;
			}

			// Maps the 3x3 grid cell to an upgrade index 0..7. Cell (row 0, column 1) has no
			// upgrade, so columns 1 and 2 shift down by one. Column 0 gives rows 0..2 -> 0..2.
			// Column 1 gives row 1 -> 3 and row 2 -> 4. Column 2 gives rows 0..2 -> 5..7. This
			// numbering matches the slot positions drawn in paint.
			slotIndex = slotCol * 3 + slotRow - (slotCol > 0 ? 1 : 0);

			// A flag byte of -1 means all eight upgrade bits are set, so nothing is left to choose
			// and the level starts straight away.
			if ((flags == -1) && (countdown == -1)) {
				TextReader.start(Settings.getValue(Settings.currentSlot, 12), false, true);
				countdown = -1;
			}

			if (countdown == -1) {
				if (!editing) {
					if (Input.isPressed(4144))
					{
						editing = true;

						return;
					}

					if (!Input.isPressed(513) && !Input.isPressed(32770) && !Input.isPressed(2052) && !Input.isPressed(8200)) {
						if (Input.isPressed(524352)) {
							return;
						}
					} else if (Input.isPressed(513)) {
						if (slotRow > 0) {
							slotRow--;
							animTimer = 0;

							if ((slotCol == 1) && (slotRow == 0)) {
								if (!leftSide) {
									slotCol = 0;
									return;
								}

								slotCol = 2;
								return;
							}
						}
					} else if (Input.isPressed(32770)) {
						if (slotRow == 0) {
							slotRow++;
							animTimer = 0;
							return;
						}

						if (slotRow == 1) {
							slotRow++;
							animTimer = 0;
							return;
						}
					} else if (Input.isPressed(2052)) {
						if (slotRow != 0) {
							if (slotCol > 0) {
								slotCol--;
								animTimer = 0;
								return;
							}
						} else if (slotCol == 2) {
							slotCol = 0;
							animTimer = 0;
							return;
						}
					} else if (Input.isPressed(8200)) {
						if (slotRow != 0) {
							if (slotCol < 2) {
								slotCol++;
								animTimer = 0;
								return;
							}
						} else if (slotCol == 0) {
							slotCol = 2;
							animTimer = 0;
							return;
						}
					}
				}
				else if (Input.isPressed(32))
				{
					// An upgrade can be taken only when it is new and its prerequisite is owned.
					if ((flags & 1 << slotIndex) == 0 && (slotCol != 1 || (slotRow != 1 || (flags & 0x20) != 0
							|| (flags & 1) != 0) && (slotRow != 2 || (flags & 1 << slotIndex - 1) != 0))
							&& (slotCol == 1 || slotRow <= 0 || (flags & 1 << slotIndex - 1) != 0))
					{
						itemPlaced = true;
						// The placed item blinks for 28 update ticks, then the countdown branch
						// below returns to the level grid (state 6).
						countdown = 28;

						byte newFlags = (byte) (flags | 1 << slotIndex);

						if (Settings.menuStyle == 1) {
							Canvas.flagsB = newFlags;
							// flagsB is stored in the upper byte of Settings.bits and flagsA in
							// the lower byte. Bits are only ever OR-ed in here, never cleared.
							Settings.bits |= (Canvas.flagsB & 0xFF) << 8;
						} else {
							Canvas.flagsA = newFlags;
							Settings.bits |= (Canvas.flagsA & 0xFF);
						}

						Canvas.refresh();
						editing = false;

						return;
					}
				}
				else if (Input.isPressed(524352))
				{
					editing = false;

					return;
				}
			}
			else if (--countdown == 0) {
				leaveState();

				setState(6);
			}

			return;
		}
		case 25: {
			boolean showCheckpoint = Settings.getValue(Settings.currentSlot, 19) == -1;

			if (!showCheckpoint)
			{
				if (needsRefresh)
				{
					if (Settings.getValue(Settings.currentSlot, 19) == 0)
					{
						leftSide = true;
					}
					else {
						leftSide = false;
					}

					needsRefresh = false;
				}

				// Outside checkpoint choice, the side comes from stored value 19 (0 means left)
				// once per entry, and the slot value follows that side.
				if (leftSide) Settings.slotValue = (Settings.getValue(Settings.currentSlot, 16) & 0xFFFF); else {
					Settings.slotValue = (Settings.getValue(Settings.currentSlot, 17) & 0xFFFF);
				}
			}

			// Left and right switch sides only when value 19 is -1. Each switch reloads the slot
			// value from value 16 (left) or 17 (right).
			if (((Input.isPressed(2052)) || (Input.isPressed(8200))) && (showCheckpoint)) {
				if (leftSide = !leftSide) {
					Settings.slotValue = (Settings.getValue(Settings.currentSlot, 16) & 0xFFFF);
					return;
				}

				Settings.slotValue = (Settings.getValue(Settings.currentSlot, 17) & 0xFFFF);

				return;
			}

			if (Input.isPressed(524352))
			{
				leaveState();
				setState(6);

				return;
			}

			if (Input.isPressed(4144))
			{
				Settings.timeLimit = (Settings.getValue(Settings.currentSlot, 15) & 0xFFFF);
				Canvas.setScreen(8);

				if (Settings.getValue(Settings.currentSlot, 0) == 0)
				{
					ImageBank.sprites[24].reset();
				}
				else {
					ImageBank.sprites[21].reset();
				}

				countdown = -1;
			}

			return;
		}
		default:
			return;
		}
	}

	public static void paint(Graphics g)
	{
		switch (currentState)
		{
		case 0: {
			// Bit mask of the entries that are shown.
			int bottomMask = -1;

			if (!audioPlayer.isReady()) {
				bottomMask = -5;
			}

			if (TextRenderer.hasFlag(Canvas.touchFlag))
			{
				bottomMask &= ~2;
			}

			int startY = Canvas.topY + slideTimer + 30;
			int menuLen = bottomMask;
			int y0 = startY;
			Graphics g0 = g;
			int vert = rowLayouts[0].length;
			int y = y0;
			int centerX = Canvas.width >> 1;

			drawTitleBar();

			int drawnCount = 0;

			int i;

			// At most five visible entries are drawn, starting from firstVisible.
			for (i = firstVisible; (i < vert) && (drawnCount < 5); i++)
			{
				if ((menuLen & 1 << i) != 0)
				{
					drawnCount++;

					// During the selection blink the cursor entry uses the highlight style only on
					// even blinkTimer values. At rest blinkTimer is -1, and -1 % 2 is -1, which is
					// below 1, so the entry is highlighted.
					if ((i == cursor) && (slideTimer == 0) && (blinkTimer % 2 < 1))
					{
						TextRenderer.setStyle(Canvas.styles[3]);
					}
					else if ((i != cursor - 1) && (i != cursor + 1))
					{
						TextRenderer.setStyle(Canvas.styles[1]);
					}
					else
					{
						TextRenderer.setStyle(Canvas.styles[1]);
					}

					// Entry 648 is shown with text 651 once any level has been unlocked.
					if ((rowLayouts[0][i] == 648) && (Canvas.unlockedLevel > 0))
					{
						TextRenderer.textFor(651, tempText);
					}
					else {
						TextRenderer.textFor(rowLayouts[0][i], tempText);
					}

					if (rowLayouts[0][i] == 650)
					{
						TextRenderer.setStyle(Canvas.styles[2]);
					}

					if ((i == cursor) && (slideTimer == 0))
					{
						int width = Canvas.width - centerX << 1;

						glyphBuffer = TextRenderer.layout(tempText, glyphBuffer, width, (short)124);
					}

					if (currentState == 0)
					{
						if ((menuLen & 1 << i) != 0)
						{
							if ((i == cursor) && (slideTimer == 0))
							{
								if (glyphBuffer[0] > 1)
								{
									TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], centerX, y, 17);
								}
								else
								{
									drawSlotBarHighlighted(g0, centerX, y);

									TextRenderer.drawText(tempText, centerX, y, 17);
								}
							}
							else
							{
								drawSlotBar(g0, centerX, y);

								TextRenderer.drawText(tempText, centerX, y, 17);
							}

							// Row spacing comes from scrollSpeed, which eases down from 96 to 32
							// while the menu slides in. The pointer handler assumes the final
							// 32-pixel spacing.
							y += scrollSpeed;
						}
					}
					else
					{
						if ((i == cursor) && (slideTimer == 0))
						{
							if (glyphBuffer[0] > 1)
							{
								TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], centerX, y, 17);
							}
							else
							{
								drawSlotBarHighlighted(g0, centerX, y);

								TextRenderer.drawText(tempText, centerX, y, 17);
							}
						}
						else
						{
							drawSlotBar(g0, centerX, y);

							TextRenderer.drawText(tempText, centerX, y, 17);
						}

						y += 32;
					}
				}
			}

			// The arrows mark entries hidden above firstVisible or left over below the fifth drawn
			// row.
			if (firstVisible > 0)
			{
				ImageBank.sprites[1].draw(3, Canvas.width >> 1, y0 - 12, 0);
			}

			if (i < vert)
			{
				ImageBank.sprites[1].draw(2, Canvas.width >> 1, y, 0);
			}

			if (Canvas.debugHud)
			{
				drawKeypadHints(g0);
			}

			Pane.show(21, true, 1, false, 0);
			Pane.show(19, false, 1, false, 0);

			softKeyLabels[0] = 13;
			softKeyLabels[1] = 14;
			softKeyLabels[2] = 15;
			softKeyLabels[3] = 16;

			if (Input.isHeld(513))
				softKeyLabels[0] = 92;
			if (Input.isHeld(32770))
				softKeyLabels[1] = 93;
			if (Input.isHeld(2052))
				softKeyLabels[2] = 94;
			if (Input.isHeld(8200)) {
				softKeyLabels[3] = 95;
			}

			Settings.menuStyle = 0;

			if (Canvas.debugHud)
			{
				drawKeypadHints(g);
			}

			return;
		}
		case 1: {
			if (Canvas.gameState == 6) {
				drawMenu(g, true);

				return;
			}
			if (Canvas.gameState != 6) {
				drawTitleBar();
			} else {
				FrameDrawer.drawFrame(g, 0, 0, Canvas.width, Canvas.height);

				int numItems = optionIds.length;
				int spacing = ((numItems << 1) + 1) * TextRenderer.lineHeight();
				int listY = Canvas.width - panelWidth >> 1;
				int listH = Canvas.height - spacing >> 1;

				g.setColor(2097152);
				g.fillRect(listY, listH, panelWidth, spacing);

				g.setColor(10485760);
				g.drawRect(listY, listH, panelWidth, spacing);
			}

			TextRenderer.setStyle(Canvas.styles[1]);

			int height = TextRenderer.lineHeight() + 7;
			int startY = (Canvas.height >> 1) - (height * itemCount >> 1) + 18;

			for (int i = 0; i < itemCount; i++)
			{
				TextRenderer.loadItem(i, 0, tempText);

				if (i == cursor)
				{
					TextRenderer.setStyle(Canvas.styles[0]);

					TextRenderer.drawText(tempText, Canvas.width >> 1, startY, 17);

					TextRenderer.setStyle(Canvas.styles[1]);
				}
				else {
					TextRenderer.drawText(tempText, Canvas.width >> 1, startY, 1);
				}

				startY += height;
			}

			if (Canvas.gameState != 6) {
				Pane.show(17, false, 1, false, 0);
				Pane.show(21, true, 1, false, 0);
			}
			else
			{
				Pane.showText(TextRenderer.textFor(6, Canvas.palette), true, 1, true, true, 0);
				Pane.showText(TextRenderer.textFor(4, Canvas.palette), false, 1, true, true, 0);
			}

			if (Canvas.debugHud)
			{
				drawKeypadHints(g);
			}

			return;
		}
		case 2:
			if (audioPlayer.hasTrack())
			{
				audioPlayer.draw(g);
			}

			if (Canvas.debugHud)
			{
				drawKeypadHints(g);
			}

			return;
		case 3:
			drawMenu(g, false);

			return;
		case 4:
			return;
		case 5:
			TextRenderer.drawText(tempText = TextRenderer.textFor(667, tempText), Canvas.width >> 1, 35, 1);

			Pane.showText(TextRenderer.textFor(657, tempText), true, 1, false, false, 0);

			Pane.showText(TextRenderer.textFor(3, tempText), false, 1, false, false, 0);

			if (Canvas.debugHud)
			{
				drawKeypadHints(g);
			}

			return;
		case 6: {
			Graphics g0 = g;

			ImageSprite.setTarget(g);
			TextRenderer.setColor(g0);

			ImageSprite image = ImageBank.sprites[19];

			g0.setColor(932756);
			g0.fillRect(0, 0, Canvas.width, Canvas.height);

			image.draw(0, 0, 0, 0);

			byte level = grid[selRow][selCol];

			TextBuffer titleBuffer = new TextBuffer("");
			TextBuffer nameBuffer = new TextBuffer("");
			TextBuffer descriptionBuffer = new TextBuffer("");
			TextBuffer title = TextRenderer.textFor(885, titleBuffer);
			TextBuffer name;
			TextBuffer description;

			// Locked or empty cells show the placeholder name and description (887 and 888) and a
			// frame over the cell.
			if (level != -1 && (level <= Canvas.unlockedLevel && level < 6 || level <= Canvas.unlockedMax && level < 12 && level >= 6)) {
				Settings.getValue(level, 0);
				name = TextRenderer.textFor(level + 153, nameBuffer);
				description = TextRenderer.textFor(level + 124, descriptionBuffer);
			} else {
				name = TextRenderer.textFor(887, nameBuffer);
				description = TextRenderer.textFor(888, descriptionBuffer);
				FrameDrawer.drawFrame(g0, 15 + selCol * (Canvas.width - 30) / 6 + ((Canvas.width - 30) / 6 - 16) / 2, 120 + (selRow << 4), 16, 16);
			}

			ImageBank.sprites[13].draw(105, 0, 0, 0);

			TextRenderer.setStyle(Canvas.styles[1]);
			TextRenderer.layout(title, widthBuffer, 95, (short)124);

			textWidth = widthBuffer[0];

			// The title is drawn 4 pixels tighter. Spacing is reset right after, because it is
			// shared renderer state.
			TextRenderer.setSpacing(-4);
			TextRenderer.drawLayout(title, widthBuffer, 1, textWidth, 36, 16, 3);
			TextRenderer.setSpacing(0);
			TextRenderer.drawText(name, 70, 25, 3);

			// Framed description box.
			if (description.length() > 0) {
				TextRenderer.setStyle(Canvas.styles[1]);

				glyphBuffer = TextRenderer.layout(description, glyphBuffer, 140, (short)124);

				int left = (Canvas.width - 140) / 2;
				int top = 272 - (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 2;

				g0.setClip(left, top, 144, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

				// The box background is tiled in 17-pixel squares and clipped to the text height.
				// The edges are tiled in 6-pixel pieces, with corner pieces added after the clip
				// is reset.
				for (int col = 0; col < 9; col++) {
					for (int row = 0; row < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 17 + 1; row++) {
						ImageBank.sprites[13].draw(137, left + col * 17, top + row * 17, 0);
					}
				}

				g0.setClip(left, top - 2, 144, TextRenderer.lineHeight() * glyphBuffer[0] + 4 + 4);

				for (int col = -1; col < 26; col++) {
					ImageBank.sprites[13].draw(142, left + col * 6, top - 2, 0);
					ImageBank.sprites[13].draw(142, left + col * 6, top + (TextRenderer.lineHeight() * glyphBuffer[0] + 4) + 2, 2);
				}

				g0.setClip(left - 2, top, 148, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

				for (int row = -1; row < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 6 + 2; row++) {
					ImageBank.sprites[13].draw(142, left - 2, top + row * 6, 7);
					ImageBank.sprites[13].draw(142, left + 144 + 2, top + row * 6, 4);
				}

				g0.setClip(0, 0, Canvas.width, Canvas.height);

				ImageBank.sprites[13].draw(143, left, top - 2, 1);
				ImageBank.sprites[13].draw(143, left - 2, top + (TextRenderer.lineHeight() * glyphBuffer[0] + 4), 6);
				ImageBank.sprites[13].draw(143, left + 140 + 4, top - 2, 0);
				ImageBank.sprites[13].draw(143, left + 140 + 4, top + (TextRenderer.lineHeight() * glyphBuffer[0] + 4) + 2, 2);

				TextRenderer.drawLayout(description, glyphBuffer, 1, glyphBuffer[0], left + 70 + 2, top + 2, 1);
			}

			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 6; col++) {
					byte cell;

					if ((cell = grid[row][col]) != -1 && (cell <= Canvas.unlockedLevel || cell >= 6)
							&& (cell <= Canvas.unlockedMax || cell >= 12 || cell < 6)) {
						int kind = Settings.getValue(cell, 0);
						int activeFrame = 1;

						if (kind == 1) {
							activeFrame = 0;
						}

						int idleFrame = 2;

						if (kind == 1) {
							idleFrame = 1;
						}

						// Only the newest unlocked level in each range animates. The others show
						// an idle frame.
						if (cell != Canvas.unlockedLevel && cell != Canvas.unlockedMax) {
							image.draw(idleFrame, 15 + col * (Canvas.width - 30) / 6 + ((Canvas.width - 30) / 6 >> 1),
									120 + (row << 4) + 8, 0);
						} else {
							image.drawAnimated(activeFrame, Canvas.frameTick / 4 % 2, 15 + col * (Canvas.width - 30) / 6 + ((Canvas.width - 30) / 6 >> 1),
									120 + (row << 4) + 8, 0);
						}
					}
				}
			}

			g0.setClip(0, 0, Canvas.width, Canvas.height);

			byte selected;

			if ((selected = grid[selRow][selCol]) != -1 && (selected <= Canvas.unlockedLevel || selected >= 6)) {
				// This branch is empty: the selected cell is drawn with frame 3 in either case.
				if (selected > Canvas.unlockedMax && selected < 12 && selected >= 6) {}
				image.drawAnimated(3, Canvas.frameTick / 4 % 2, 15 + selCol * (Canvas.width - 30) / 6 + ((Canvas.width - 30) / 6 >> 1),
						120 + (selRow << 4) + 8, 0);
			} else {
				image.drawAnimated(2, Canvas.frameTick / 4 % 2, 15 + selCol * (Canvas.width - 30) / 6 + ((Canvas.width - 30) / 6 >> 1),
						120 + (selRow << 4) + 8, 0);
			}

			Pane.show(21, true, 1, false, 0);
			Pane.show(17, false, 1, false, 0);

			if (Canvas.debugHud)
			{
				drawKeypadHints(g0);
			}

			return;
		}
		case 7: {
			if (Canvas.gameState == 6) {
				drawMenu(g, true);

				return;
			}

			int y = Canvas.height >> 1;
			int x = Canvas.width - 20;
			int anchor = 24;

			TextRenderer.setStyle(Canvas.styles[0]);

			int lineStep = TextRenderer.lineHeight();

			TextRenderer.setStyle(Canvas.styles[1]);

			if (Canvas.gameState != 6) {
				drawTitleBar();
			} else {
				clearScreen(g);

				int boxHeight = 15 + (optionIds.length - 2) * (TextRenderer.lineHeight() + 4);

				if (Canvas.selectedItem > 0) {
					boxHeight += TextRenderer.lineHeight();
				}

				int left = Canvas.width - panelWidth >> 1;

				y = Canvas.height - boxHeight >> 1;
				anchor = 1;

				g.setColor(2097152);
				g.fillRect(left, y, panelWidth, boxHeight);
				g.setColor(10485760);
				g.drawRect(left, y, panelWidth, boxHeight);

				x = Canvas.width >> 1;
				y += 15;
			}

			if (cursor == 0) {
				TextRenderer.setStyle(Canvas.styles[0]);
			} else {
				TextRenderer.setStyle(Canvas.styles[1]);
			}

			if (Canvas.vibrate) {
				TextRenderer.textFor(optionIds[0], tempText);
			} else {
				TextRenderer.textFor(optionIds[0] + 1, tempText);
			}

			TextRenderer.drawText(tempText, x, y, anchor);

			int y2;

			if (Canvas.gameState == 6) {
				y2 = y + (4 + TextRenderer.lineHeight());
			} else {
				y2 = y + lineStep;
			}

			if (cursor == 1) {
				TextRenderer.setStyle(Canvas.styles[0]);
			} else {
				TextRenderer.setStyle(Canvas.styles[1]);
			}

			if (Canvas.soundEnabled) {
				TextRenderer.textFor(optionIds[1], tempText);
			} else {
				TextRenderer.textFor(optionIds[1] + 1, tempText);
			}

			TextRenderer.drawText(tempText, x, y2, anchor);

			int y3;

			if (Canvas.gameState == 6) {
				y3 = y2 + (4 + TextRenderer.lineHeight());
			} else {
				y3 = y2 + lineStep;
			}

			if (cursor == 3) {
				TextRenderer.setStyle(Canvas.styles[0]);
			} else {
				TextRenderer.setStyle(Canvas.styles[1]);
			}

			if (Canvas.sfxOn) {
				TextRenderer.textFor(optionIds[3], tempText);
			} else {
				TextRenderer.textFor(optionIds[3] + 1, tempText);
			}

			int wrapWidth = x;

			if (Canvas.gameState == 6) {
				wrapWidth = Canvas.width;
			}

			if ((glyphBuffer = TextRenderer.layout(tempText, glyphBuffer, wrapWidth, (short)124))[0] > 1) {
				TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], x, y3, anchor);
			} else {
				TextRenderer.drawText(tempText, x, y3, anchor);
			}

			int y4;

			if (Canvas.gameState == 6) {
				y4 = y3 + (4 + TextRenderer.lineHeight()) * glyphBuffer[0];
			} else {
				y4 = y3 + lineStep * glyphBuffer[0];
			}

			if (Canvas.gameState != 6) {
				if (cursor == 4) {
					TextRenderer.setStyle(Canvas.styles[0]);
				} else {
					TextRenderer.setStyle(Canvas.styles[1]);
				}

				TextRenderer.textFor(optionIds[4], tempText);
				TextRenderer.drawText(tempText, x, y4, anchor);
			}

			if (Canvas.gameState != 6) {
				Pane.show(21, true, 1, false, 0);
			} else if (cursor != 4) {
				Pane.show(21, true, 1, false, 0);
			}

			Pane.show(17, false, 1, false, 0);

			if (Canvas.gameState != 6) {
				tempText = TextRenderer.textFor(652, tempText);
				TextRenderer.setStyle(Canvas.styles[0]);
				TextRenderer.drawText(tempText, Canvas.width >> 1, 135, 1);
			} else {
				tempText = TextRenderer.textFor(652, tempText);
				TextRenderer.setStyle(Canvas.styles[0]);
				TextRenderer.drawText(tempText, Canvas.width >> 1, Canvas.height >> 3, 1);
			}

			if (Canvas.debugHud)
			{
				drawKeypadHints(g);
			}

			return;
		}
		case 8:
		case 27:
			TextReader.draw(g);

			return;
		case 9: {
			Graphics g0 = g;

			FrameDrawer.drawFrame(g, 0, 0, Canvas.width, Canvas.height);

			clearScreen(g0);

			FrameDrawer.drawFrame(g0, 0, 0, Canvas.width, Canvas.height);

			int y = 20;
			short[] lines = new short[25];
			TextBuffer text = new TextBuffer("");
			int tab;

			if (tabIndex == 0) {
				Canvas.drawTextLine(661, 30, 3, Canvas.styles[0]);
				tab = 0;
			} else {
				Canvas.drawTextLine(662, 30, 3, Canvas.styles[0]);
				tab = 1;
			}

			for (int i = 0; i < 10; i++) {
				int textId;

				if (HelpEntries.isAvailable(i) && HelpEntries.getValue(i, 8) == tab && (textId = HelpEntries.getValue(i, 1)) >= 0) {
					text = TextRenderer.textFor(textId, text);

					Canvas.drawTextLine(textId, y + 40, 17, Canvas.styles[1]);

					lines = TextRenderer.layout(TextRenderer.textFor(textId, text), lines, 210, (short)124);

					y += TextRenderer.lineHeight() * lines[0] + 15;
				}
			}

			ImageBank.sprites[42].draw(17, 0, Canvas.height / 2 - 11, 0);
			ImageBank.sprites[42].draw(17, Canvas.width, Canvas.height / 2 - 11, 1);

			Pane.show(17, false, 1, false, 0);

			if (Canvas.debugHud)
			{
				drawKeypadHints(g0);
			}

			return;
		}
		case 13:
			drawTitleBar();

			tempText = TextRenderer.textFor(16, tempText);

			TextRenderer.setStyle(Canvas.styles[0]);

			TextRenderer.drawText(tempText, Canvas.width >> 1, Canvas.height >> 1, 1);

			Pane.show(17, false, 1, false, 0);
			Pane.show(21, true, 1, false, 0);

			return;
		case 14: {
			TextBuffer text0 = textBuffer;

			Graphics g0 = g;

			int rh;

			// Portrait screens wrap the credits at 165 pixels and landscape screens at 210.
			if (Canvas.height > Canvas.width) {
				rh = 165;
			} else {
				rh = 210;
			}

			TextRenderer.setStyle(Canvas.styles[1]);

			String versionNumber;

			try
			{
				versionNumber = SDKMIDlet.a("MIDlet-Version").trim();
			}
			catch (Exception e) {
				versionNumber = "";
			}

			TextBuffer credits;

			TextRenderer.layout(credits = text0.setText(versionNumber), widthBuffer, rh, (short)124);

			short lineCount = widthBuffer[0];

			g0.setClip(0, 25, Canvas.width, Canvas.height - 25 - 25);

			TextRenderer.drawLayout(credits, widthBuffer, 1, lineCount, 20, 35 - scrollY, 20);

			g0.setClip(0, 0, Canvas.width, Canvas.height);

			// maxScroll is set here during paint and read by update to limit scrolling. Scrolling
			// uses the area between the 25-pixel top and bottom margins.
			maxScroll = lineCount * TextRenderer.lineHeight();

			tempText = TextRenderer.textFor(654, tempText);

			TextRenderer.setStyle(Canvas.styles[0]);

			TextRenderer.drawText(tempText, Canvas.width >> 1, 8, 17);

			TextRenderer.setStyle(Canvas.styles[1]);

			if (scrollY > 0) {
				int frame = Input.isHeld(513) ? 1 : 3;

				ImageBank.sprites[1].draw(frame, Canvas.width - 30, 16, 0);
			}

			if (maxScroll - scrollY > Canvas.height - 20 - 18) {
				int frame = Input.isHeld(32770) ? 0 : 2;

				ImageBank.sprites[1].draw(frame, Canvas.width - 30, Canvas.height - 18 - 20, 0);
			}

			Pane.show(17, false, 1, false, 0);

			if (Canvas.debugHud)
			{
				drawKeypadHints(g0);
			}

			return;
		}
		case 17: {
			Graphics g0 = g;

			FrameDrawer.drawFrame(g, 0, 0, Canvas.width, Canvas.height);

			if (Canvas.gameState == 6) {
				clearScreen(g0);

				FrameDrawer.drawFrame(g0, 0, 0, Canvas.width, Canvas.height);
			}

			// selectedRecord is passed as the kind to dispatch, so the records whose kind equals
			// the selected page are drawn.
			dispatchRecord(g0, selectedRecord, true);

			ImageBank.sprites[42].draw(17, 0, Canvas.height / 2 - 11, 0);
			ImageBank.sprites[42].draw(17, Canvas.width, Canvas.height / 2 - 11, 1);

			Pane.show(17, false, 1, false, 0);

			return;
		}
		case 18:
			drawTitleBar();

			TextRenderer.textFor(pendingCode, tempText);

			// rowEnds serves as a partial layout, so only the text revealed so far is drawn.
			TextRenderer.drawLayout(tempText, rowEnds, 1, rowEnds[0], Canvas.width >> 1, Canvas.height >> 1, 3);

			Pane.showText(TextRenderer.textFor(5, tempText), true, 1, false, false, 0);

			return;
		case 19: {
			Graphics g0 = g;

			clearScreen(g);

			TextRenderer.layout(tempText = TextRenderer.textFor(694, tempText), glyphBuffer, Canvas.width - 5, (short)124);

			TextRenderer.setStyle(Canvas.styles[0]);

			TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], Canvas.width >> 1, Canvas.height >> 1, 3);

			ImageBank.sprites[42].drawAligned(23, 0, Canvas.height - 20, 0, 0);

			Pane.show(19, false, 1, false, 0);
			Pane.show(21, true, 1, false, 0);

			if (Canvas.debugHud)
			{
				drawKeypadHints(g0);
			}

			return;
		}
		case 20:
			drawTitleBar();

			tempText = TextRenderer.textFor(683, tempText);

			TextRenderer.setStyle(Canvas.styles[1]);

			glyphBuffer = TextRenderer.layout(tempText, glyphBuffer, Canvas.width, (short)124);

			TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], Canvas.width >> 1, Canvas.height >> 1, 3);

			Pane.show(17, false, 1, false, 0);
			Pane.show(21, true, 1, false, 0);

			return;
		case 21:
		case 26: {
			Graphics g0 = g;

			clearScreen(g);

			if (currentState == 26) {
				tempText = TextRenderer.textFor(658, tempText);
			} else {
				tempText = TextRenderer.textFor(657, tempText);
			}

			TextRenderer.layout(tempText, glyphBuffer, Canvas.width - 5, (short)124);

			TextRenderer.setStyle(Canvas.styles[0]);

			TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], Canvas.width >> 1, Canvas.height >> 1, 3);

			Pane.show(19, false, 1, false, 0);
			Pane.show(21, true, 1, false, 0);

			if (Canvas.debugHud)
			{
				drawKeypadHints(g0);
			}

			return;
		}
		case 24: {
			Graphics g0 = g;

			ImageSprite.setTarget(g);
			TextRenderer.setColor(g0);

			int character = 0;
			byte flags = Canvas.flagsA;

			tempText = TextRenderer.textFor(708, tempText);

			int x = Canvas.drawWidth >> 1;
			int drawSize = 54;
			ImageSprite sprite;

			if (Settings.getValue(Settings.currentSlot, 0) == 0) {
				sprite = ImageBank.sprites[21];
			} else {
				sprite = ImageBank.sprites[24];
			}

			if (Settings.getValue(Settings.currentSlot, 0) == 1) {
				character = 1;
				flags = Canvas.flagsB;
				tempText = TextRenderer.textFor(709, tempText);
			}

			TextRenderer.setStyle(Canvas.styles[1]);
			TextRenderer.setSpacing(-4);

			int c = 0;

			if (Settings.getValue(Settings.currentSlot, 0) == 1) {
				c = 1;
			}

			int paneStyle = 0;

			if (c == 1)
				paneStyle = 1;

			if (!editing) {
				if (c == 1) {
					ImageBank.sprites[13].setFrame(1);
				}
				else {
					ImageBank.sprites[13].setFrame(0);
				}

				ImageBank.sprites[13].draw(138, 0, 4, 0);

				// The heading box is as wide as the text, capped at 125 pixels.
				int width0 = TextRenderer.measure(tempText) > 125 ? 125 : TextRenderer.measure(tempText);

				// The upgrade heading box is laid out the same way: 17-pixel fill, 6-pixel edges,
				// corners after the clip reset.
				glyphBuffer = TextRenderer.layout(tempText, glyphBuffer, width0, (short)124);

				g0.setClip(30, 11, width0 + 4, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

				for (int row = 0; row < (width0 + 4) / 17 + 1; row++)
				{
					for (int col = 0; col < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 17 + 1; col++)
					{
						ImageBank.sprites[13].draw(137, 30 + row * 17, 11 + col * 17, 0);
					}
				}

				g0.setClip(30, 9, width0 + 4, TextRenderer.lineHeight() * glyphBuffer[0] + 4 + 4);

				for (int row = -1; row < (width0 + 4) / 6 + 2; row++) {
					ImageBank.sprites[13].draw(142, 30 + row * 6, 9, 0);
					ImageBank.sprites[13].draw(142, 30 + row * 6, 11 + (TextRenderer.lineHeight() * glyphBuffer[0] + 4) + 2, 2);
				}

				g0.setClip(28, 11, width0 + 4 + 4, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

				for (int col = -1; col < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 6 + 2; col++)
				{
					ImageBank.sprites[13].draw(142, 28, 11 + col * 6, 7);
					ImageBank.sprites[13].draw(142, 30 + (width0 + 4) + 2, 11 + col * 6, 4);
				}

				TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], 30 + width0 / 2 + 2, 10, 1);

				g0.setClip(0, 0, Canvas.width, Canvas.height);

				ImageBank.sprites[13].draw(143, 30, 9, 1);
				ImageBank.sprites[13].draw(143, 28, 11 + (TextRenderer.lineHeight() * glyphBuffer[0] + 4), 6);
				ImageBank.sprites[13].draw(143, width0 + 30 + 4, 9, 0);
				ImageBank.sprites[13].draw(143, width0 + 30 + 4, 11 + (TextRenderer.lineHeight() * glyphBuffer[0] + 4) + 2, 2);

				// Connection lines of the upgrade tree.
				g0.setColor(16753152);
				g0.drawLine((Canvas.drawWidth >> 1) - drawSize, 112,
				            (Canvas.drawWidth >> 1) - drawSize + drawSize + 1, 112);
				g0.drawLine((Canvas.drawWidth >> 1) - drawSize, 114,
				            (Canvas.drawWidth >> 1) - drawSize + drawSize - 1, 114);
				g0.drawLine((Canvas.drawWidth >> 1) - drawSize - 1, 112,
				            (Canvas.drawWidth >> 1) - drawSize - 1, 195);
				g0.drawLine((Canvas.drawWidth >> 1) - drawSize + 1, 112,
				            (Canvas.drawWidth >> 1) - drawSize + 1, 195);

				g0.drawLine((Canvas.drawWidth >> 1) - 1, 115,
				            (Canvas.drawWidth >> 1) - 1, 197);

				g0.setColor(9765119);
				g0.drawLine((Canvas.drawWidth >> 1) + 1, 115,
				            (Canvas.drawWidth >> 1) + 1, 197);

				g0.drawLine(Canvas.drawWidth >> 1, 112,
				            (Canvas.drawWidth >> 1) + drawSize + 1, 112);
				g0.drawLine((Canvas.drawWidth >> 1) + 1, 114,
				            (Canvas.drawWidth >> 1) + drawSize + 1, 114);
				g0.drawLine((Canvas.drawWidth >> 1) + drawSize + 1, 112,
				            (Canvas.drawWidth >> 1) + drawSize + 1, 195);
				g0.drawLine((Canvas.drawWidth >> 1) + drawSize - 1, 112,
				            (Canvas.drawWidth >> 1) + drawSize - 1, 195);

				if ((flags & 1) > 0) {
					for (int row = 0; row < 4; row++)
					{
						g0.setClip(x - drawSize, 113, drawSize, 1);

						sprite.draw(10, x - drawSize - 20 + row * 20 + Canvas.frameTick % 20, 113, 0);
					}

					for (int row = 0; row < 8; row++) {
						if ((flags & 2) > 0) {
							// Each animated connector is clipped to a one-pixel-wide strip. The
							// strip is longer (82 or 95) once the next upgrade down is owned, so
							// the flow only reaches owned nodes.
							g0.setClip(x - 52 - 2, 113, 1, 82);
						} else {
							g0.setClip(x - 52 - 2, 113, 1, 54);
						}

						sprite.draw(9, x - 52 - 2, 100 + row * 20 + Canvas.frameTick % 20, 0);

						if ((flags & 8) > 0) {
							g0.setClip(x, 113, 1, 95);
						} else {
							g0.setClip(x, 113, 1, 54);
						}

						sprite.draw(9, x, 80 + row * 20 + Canvas.frameTick % 20 + 3, 0);
					}

					g0.setClip(0, 0, Canvas.width, Canvas.height);
				}

				if ((flags & 0x20) > 0) {
					for (int row = 0; row < 4; row++)
					{
						g0.setClip(x, 113, drawSize, 1);

						sprite.draw(10, x + drawSize - row * 20 - Canvas.frameTick % 20, 113, 0);
					}

					for (int row = 0; row < 8; row++) {
						if ((flags & 0x40) > 0) {
							g0.setClip(x + 52 + 2, 113, 1, 82);
						} else {
							g0.setClip(x + 52 + 2, 113, 1, 54);
						}

						sprite.draw(9, x + 52 + 2, 100 + row * 20 + Canvas.frameTick % 20, 0);

						if ((flags & 8) > 0) {
							g0.setClip(x, 113, 1, 95);
						} else {
							g0.setClip(x, 113, 1, 54);
						}

						sprite.draw(9, x, 100 + row * 20 + Canvas.frameTick % 20 + 3, 0);
					}

					g0.setClip(0, 0, Canvas.width, Canvas.height);
				}

				// Upgrade icons in three columns; locked ones get an overlay.
				for (int slot = 0; slot < 8; slot++) {
					boolean locked = false;
					int slotX = 0;
					int slotY = 0;

					switch (slot)
					{
					case 0:
					case 1:
					case 2:
						// A side-column icon is locked when neither it nor the one above it is
						// owned. The top icon of each column (slot 0 and slot 5) is never locked.
						if (slot > 0 && (flags & 1 << slot - 1) == 0 && (flags & 1 << slot) == 0) {
							locked = true;
						}
						slotX = x - 65 - 2;
						slotY = 100 + slot * 41;

						break;
					case 3:
					case 4:
						// The middle-column icons unlock from the tops of the side columns (bits 0
						// and 5) or from the middle icons themselves (bits 3 and 4).
						if (slot == 3 && (flags & 1) == 0 && (flags & 0x20) == 0
								|| slot == 4 && (flags & 8) == 0 && (flags & 0x10) == 0) {
							locked = true;
						}

						slotX = x - 13;
						// Middle-column slots 3 and 4 sit in rows 1 and 2, so their y is 100 +
						// 41*(slot-2).
						slotY = 100 + 41 * (slot - 2);

						break;
					case 5:
					case 6:
					case 7:
						if (slot > 5 && (flags & 1 << slot - 1) == 0 && (flags & 1 << slot) == 0) {
							locked = true;
						}

						slotX = x + 39 + 2;
						slotY = 100 + 41 * (slot - 5);

						break;
					default:
						break;
					}

					sprite.draw(slot, slotX + 13, slotY + 13, 0);

					// The just-placed upgrade flashes its frame on three of every six ticks.
					if ((itemPlaced) && (slot == slotIndex)) {
						if ((Canvas.frameTick % 6 == 0) || (Canvas.frameTick % 6 == 1) ||
						    (Canvas.frameTick % 6 == 2))
							FrameDrawer.drawFrame(g0, slotX + 13 - 14, slotY + 13 - 14, 28, 28);
					}
					else if ((flags & 1 << slot) > 0) {
						FrameDrawer.drawFrame(g0, slotX + 13 - 14, slotY + 13 - 14, 28, 28);
					}

					if (locked) {
						sprite.draw(8, slotX + 6, slotY + 6, 0);
					}
				}

				if (!itemPlaced) {
					int x0 = 0;

					switch (slotCol) {
					case 0:
						x0 = x - 65 - 3;

						break;
					case 1:
						x0 = x - 13 - 1;

						break;
					case 2:
						x0 = x + 39 + 1;

						break;
					default:
						break;
					}

					int y0 = 100 + slotRow * 41;

					ImageBank.sprites[13].drawAnimated(16, Canvas.frameTick / 2 % 2, x0 + 1, y0, 0);
				}

				// Text ids are grouped 16 per character and 2 per upgrade: the name comes first
				// and the description at +1. For example, character 1 with slot 3 gives 710 + 16 +
				// 6 = 732.
				tempText = TextRenderer.textFor(710 + (character << 4) + (slotIndex << 1), tempText);

				TextBuffer text1 = TextRenderer.textFor(889, (TextBuffer) null);

				glyphBuffer = TextRenderer.layout(tempText = tempText.join(text1), glyphBuffer, 125, (short)124);

				g0.setClip(56, 223, 129, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

				for (int row = 0; row < 8; row++)
				{
					for (int col = 0; col < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 17 + 1; col++)
					{
						ImageBank.sprites[13].draw(137, 56 + row * 17, 223 + col * 17, 0);
					}
				}

				g0.setClip(56, 221, 129, TextRenderer.lineHeight() * glyphBuffer[0] + 4 + 4);

				for (int row = -1; row < 23; row++)
				{
					ImageBank.sprites[13].draw(142, 56 + row * 6, 221, 0);
					ImageBank.sprites[13].draw(142, 56 + row * 6, 223 + (TextRenderer.lineHeight() * glyphBuffer[0] + 4) + 2, 2);
				}

				g0.setClip(54, 223, 133, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

				for (int col = -1; col < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 6 + 2; col++)
				{
					ImageBank.sprites[13].draw(142, 54, 223 + col * 6, 7);
					ImageBank.sprites[13].draw(142, 187, 223 + col * 6, 4);
				}

				TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], 120, 222, 1);

				g0.setClip(0, 0, Canvas.width, Canvas.height);

				Pane.show(21, true, 1, false, paneStyle);
			} else {
				sprite.draw(slotIndex, x, 25, 0);

				// This is the same id formula as the collapsed view: 710 + 2*slot + 16*character.
				glyphBuffer = TextRenderer.layout(tempText = TextRenderer.textFor(710 + (slotIndex << 1) + (character << 4), tempText), glyphBuffer, 125, (short)124);
				TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], x, 52, 1);

				glyphBuffer = TextRenderer.layout(tempText = TextRenderer.textFor(758 + slotCol, tempText), glyphBuffer, 235, (short)124);

				TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], 5, 120, 0);

				int height0 = 0 + (glyphBuffer[0] + 1) * TextRenderer.lineHeight();

				glyphBuffer = TextRenderer.layout(tempText = TextRenderer.textFor(710 + (character << 4) + 1 + (slotIndex << 1), tempText), glyphBuffer, 235, (short)124);

				TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], 5, height0 + 120, 0);

				Pane.show(17, false, 1, false, paneStyle);

				// This is the same rule as the one in update that allows taking an upgrade. The
				// blinking prompt and the confirm soft key are shown only when it holds.
				if ((flags & 1 << slotIndex) == 0 && (slotCol != 1 || (slotRow != 1 || (flags & 0x20) != 0 || (flags & 1) != 0)
						&& (slotRow != 2 || (flags & 1 << slotIndex - 1) != 0))
						&& (slotCol == 1 || slotRow <= 0 || (flags & 1 << slotIndex - 1) != 0)) {
					if (Canvas.frameTick / 10 % 2 == 0) {
						glyphBuffer = TextRenderer.layout(tempText = TextRenderer.textFor(890, tempText), glyphBuffer, Canvas.width, (short)124);
						TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], Canvas.width / 2, 200, 1);
					}

					Pane.show(21, true, 1, false, paneStyle);
				}
			}

			sprite.setFrame(0);
			TextRenderer.setSpacing(0);

			return;
		}
		case 25: {
			Graphics g0 = g;

			ImageSprite.setTarget(g);
			TextRenderer.setColor(g0);

			int checkpoint = Settings.getValue(Settings.currentSlot, 19);
			int machine = 0;

			if (Settings.getValue(Settings.currentSlot, 0) == 1) {
				machine = 1;
			}

			ImageSprite sprite;

			if (machine == 0) {
				sprite = ImageBank.sprites[21];

				ImageBank.sprites[13].setFrame(0);
			} else {
				sprite = ImageBank.sprites[24];

				ImageBank.sprites[13].setFrame(1);
			}

			ImageBank.sprites[13].draw(138, 0, 4, 0);

			glyphBuffer = TextRenderer.layout(tempText = TextRenderer.textFor(860, tempText), glyphBuffer, 125, (short)124);

			g0.setClip(30, 11, 129, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

			for (int row0 = 0; row0 < 8; row0++)
			{
				for (int col0 = 0; col0 < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 17 + 1; col0++)
				{
					ImageBank.sprites[13].draw(137, 30 + row0 * 17, 11 + col0 * 17, 0);
				}
			}

			g0.setClip(30, 9, 129, TextRenderer.lineHeight() * glyphBuffer[0] + 4 + 4);

			for (int row = -1; row < 23; row++) {
				ImageBank.sprites[13].draw(142, 30 + row * 6, 9, 0);
				ImageBank.sprites[13].draw(142, 30 + row * 6, 11 + (TextRenderer.lineHeight() * glyphBuffer[0] + 4) + 2, 2);
			}

			g0.setClip(28, 11, 133, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

			for (int col = -1; col < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 6 + 2; col++)
			{
				ImageBank.sprites[13].draw(142, 28, 11 + col * 6, 7);
				ImageBank.sprites[13].draw(142, 161, 11 + col * 6, 4);
			}

			TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], 94, 13, 1);

			g0.setClip(0, 0, Canvas.width, Canvas.height);

			tempText = TextRenderer.textFor(894, tempText);

			ImageSprite locSprite = ImageBank.sprites[50];
			ImageSprite rsprite;
			int index;
			int rindex;

			if (machine == 0) {
				rsprite = sprite;
				index = 0;
				rindex = 74;
			} else {
				rsprite = ImageBank.sprites[24];
				index = 2;
				rindex = 72;
			}

			// Swap the pictures so the chosen side shows the character.
			if (!leftSide) {
				if (machine == 0) {
					locSprite = sprite;
					rsprite = ImageBank.sprites[50];
					index = 72;
					rindex = 1;
				} else {
					locSprite = ImageBank.sprites[24];
					rsprite = ImageBank.sprites[50];
					index = 74;
					rindex = 3;
				}

				// The selection glow under the chosen side is skipped on one frame in seven, which
				// makes it flicker.
				if (Canvas.frameTick % 7 != 0) {
					if (machine == 0) {
						ImageBank.sprites[50].draw(4, (Canvas.width >> 1) + 50, 104, 0);
					} else {
						ImageBank.sprites[50].draw(5, (Canvas.width >> 1) + 50, 104, 0);
					}
				}
			}
			else if (Canvas.frameTick % 7 != 0) {
				if (machine == 0) {
					ImageBank.sprites[50].draw(4, (Canvas.width >> 1) - 50, 104, 0);
				} else {
					ImageBank.sprites[50].draw(5, (Canvas.width >> 1) - 50, 104, 0);
				}
			}

			// On even blink ticks the left picture is left out, so it flashes.
			if ((blinkTimer > 0) && (leftSide) && (blinkTimer % 2 == 0)) {
				sprite.setFrame(1);
			} else {
				sprite.setFrame(0);
				locSprite.draw(index, (Canvas.width >> 1) - 50, 104, 0);
			}

			rsprite.draw(rindex, (Canvas.width >> 1) + 50, 104, 0);

			// The checkpoint marker is drawn on the side opposite the stored value: 0 puts it on
			// the right.
			if (checkpoint != -1) {
				if (checkpoint == 0) {
					ImageBank.sprites[13].draw(154, (Canvas.width >> 1) + 50, 104, 0);
				} else {
					ImageBank.sprites[13].draw(154, (Canvas.width >> 1) - 50, 104, 0);
				}
			}

			TextRenderer.drawText(tempText, (Canvas.width >> 1) - 50, 67, 3);

			TextRenderer.drawText(tempText = TextRenderer.textFor(895, tempText), (Canvas.width >> 1) + 50, 67, 3);

			if (machine == 1) {
				ImageBank.sprites[42].setFrame(1);
			}

			int mode = 0;

			if (machine == 1)
				mode = 1;

			Pane.show(17, false, 1, false, mode);
			Pane.show(21, true, 1, false, mode);

			return;
		}
		default:
			return;
		}
	}

	private static void drawKeypadHints(Graphics g)
	{
		g.setColor(65280);

		TextBuffer digit1 = new TextBuffer("1");
		TextBuffer digit2 = new TextBuffer("2");
		TextBuffer digit3 = new TextBuffer("3");
		TextBuffer digit4 = new TextBuffer("4");
		TextBuffer digit5 = new TextBuffer("5");
		TextBuffer digit7 = new TextBuffer("7");

		TextRenderer.drawText(digit1, 10, 55, 33);
		TextRenderer.drawText(digit2, 10, 85, 33);
		TextRenderer.drawText(digit3, 10, 115, 33);
		TextRenderer.drawText(digit4, 10, 145, 33);
		TextRenderer.drawText(digit5, 10, 185, 33);
		TextRenderer.drawText(digit7, 10, 215, 33);

		g.drawRect(0, 40, 20, 20);
		g.drawRect(0, 70, 20, 20);
		g.drawRect(0, 100, 20, 20);
		g.drawRect(0, 130, 20, 20);
		g.drawRect(0, 170, 20, 20);
		g.drawRect(0, 200, 20, 20);
	}

	public static void seedRandom()
	{
		if (!soundOn) {
			return;
		}

		FrameDrawer.seed(System.currentTimeMillis());
	}

	public static void drawTitleBar()
	{
		if (Canvas.selectedItem == 1)
		{
			ImageBank.sprites[51].draw(2, 0, 0, 0);
			return;
		}

		ImageBank.sprites[51].draw(1, 0, 0, 0);
	}

	private static void drawMenu(Graphics g, boolean bottom)
	{
		clearScreen(g);

		TextRenderer.setStyle(Canvas.styles[1]);

		int row = 0;
		int col = 0;

		new StringBuffer().append("Meniu Meniu Meniu GameImpl._gameState = ").append(Canvas.gameState).append(" optMenu = ")
				.append(bottom).toString();

		int sw;
		int sh;

		if (bottom) {
			if (currentState == 1) {
				sh = itemCount;
				sw = listWidth;
			} else {
				sh = sideItemCount;
				if (Canvas.gameState == 6) {
					sh = 3;
				}

				sw = optionsWidth;
			}
		} else {
			sh = bottomItemCount;
			sw = panelWidth;
		}

		row = Canvas.width - sw >> 1;
		col = Canvas.height - sh * (TextRenderer.lineHeight() + 4) >> 1;

		FrameDrawer.drawFrame(g, row, col - 15, sw, (TextRenderer.lineHeight() + 4) * sh + 30);

		// Layered border, outermost color first.
		for (int i = Updatable.colors.length - 1; i >= 0; i--)
		{
			if (Settings.menuStyle == 0) {
				// Colours are applied from the outer ring inward. The alternate style reuses
				// altColors with the innermost ring borrowing the third-from-last colour.
				g.setColor(Updatable.colors[(Updatable.colors.length - i - 1)]);
			} else {
				if (i == 0)
					g.setColor(Updatable.altColors[(Updatable.colors.length - 3)]);
				else {
					g.setColor(Updatable.altColors[(Updatable.colors.length - i - 1)]);
				}
			}

			if (i == Updatable.colors.length - 1) {
				// The outermost colour ring is drawn twice, offset by 2 pixels, which gives a
				// shadowed double edge.
				g.drawRect(row - i, col - 15 - i, sw + (i << 1) - 2, (TextRenderer.lineHeight() + 4) * sh + 2 * (i + 15) - 2);
				g.drawRect(row - i + 2, col - 15 - i + 2, sw + (i << 1) - 2, (TextRenderer.lineHeight() + 4) * sh + 2 * (i + 15) - 2);
			} else {
				g.drawRect(row - i, col - 15 - i, sw + (i << 1), (TextRenderer.lineHeight() + 4) * sh + 2 * (i + 15));
			}
		}

		if ((bottom) && (currentState != 1)) {
			// One row is added because index 2 is skipped below. This keeps the drawn row count
			// while the loop still reaches the last label index.
			sh++;
		}

		new StringBuffer().append("numMenuItems = ").append(sh).toString();

		for (int i = 0; i < sh; i++)
		{
			// The options menu skips its third entry.
			if ((bottom) && (currentState != 1) && (i == 2)) {
				continue;
			}
			if (i == cursor) {
				g.setColor(16777215);
				g.drawRect(row + 1, col, sw - 2, TextRenderer.lineHeight() + 4);

				TextRenderer.setStyle(Canvas.styles[1]);

				if (bottom) {
					if (currentState == 1) {
						TextRenderer.loadItem(i, 0, tempText);

						TextRenderer.drawText(tempText, Canvas.width >> 1, col, 1);
					} else {
						TextRenderer.drawText(optionLabels[i], Canvas.width >> 1, col, 1);
					}
				}
				else {
					TextRenderer.drawText(gameLabels[i], Canvas.width >> 1, col, 1);
				}

				if (Settings.menuStyle == 0)
					TextRenderer.setStyle(Canvas.styles[1]);
				else
					TextRenderer.setStyle(Canvas.styles[1]);
			}
			else {
				if (bottom) {
					if (currentState == 1) {
						TextRenderer.loadItem(i, 0, tempText);

						TextRenderer.drawText(tempText, Canvas.width >> 1, col, 1);
					} else {
						TextRenderer.drawText(optionLabels[i], Canvas.width >> 1, col, 1);
					}
				} else {
					TextRenderer.drawText(gameLabels[i], Canvas.width >> 1, col, 1);
				}
			}

			col += (TextRenderer.lineHeight() + 4);
		}

		ImageBank.sprites[13].draw(138, 0, 4, 0);

		if (bottom) {
			if (currentState == 1) {
				tempText = TextRenderer.textFor(649, tempText);
			}
			else {
				tempText = TextRenderer.textFor(652, tempText);
			}
		}
		else {
			tempText = TextRenderer.textFor(695, tempText);
		}

		int width = 105;
		int y0 = 11;

		// The title box of the in-game menus is fixed at 105 pixels wide.
		glyphBuffer = TextRenderer.layout(tempText, glyphBuffer, width, (short)124);

		g.setClip(30, 11, width + 4, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

		for (col = 0; col < 7; col++)
		{
			for (row = 0; row < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 17 + 1; row++)
			{
				ImageBank.sprites[13].draw(137, 30 + col * 17, y0 + row * 17, 0);
			}
		}

		g.setClip(30, 9, width + 4, TextRenderer.lineHeight() * glyphBuffer[0] + 4 + 4);

		for (col = -1; col < 20; col++)
		{
			ImageBank.sprites[13].draw(142, 30 + col * 6, 9, 0);
			ImageBank.sprites[13].draw(142, 30 + col * 6, y0 + (TextRenderer.lineHeight() * glyphBuffer[0] + 4) + 2, 2);
		}

		g.setClip(28, 11, width + 4 + 4, TextRenderer.lineHeight() * glyphBuffer[0] + 4);

		for (row = -1; row < (TextRenderer.lineHeight() * glyphBuffer[0] + 4) / 6 + 2; row++)
		{
			ImageBank.sprites[13].draw(142, 28, y0 + row * 6, 7);
			ImageBank.sprites[13].draw(142, 30 + (width + 4) + 2, y0 + row * 6, 4);
		}

		g.setClip(0, 0, Canvas.width, Canvas.height);

		ImageBank.sprites[13].draw(143, 30, 9, 1);
		ImageBank.sprites[13].draw(143, 28, y0 + (TextRenderer.lineHeight() * glyphBuffer[0] + 4), 6);
		ImageBank.sprites[13].draw(143, width + 30 + 4, 9, 0);
		ImageBank.sprites[13].draw(143, width + 30 + 4, y0 + (TextRenderer.lineHeight() * glyphBuffer[0] + 4) + 2, 2);

		TextRenderer.setStyle(Canvas.styles[1]);

		TextRenderer.drawLayout(tempText, glyphBuffer, 1, glyphBuffer[0], 84, 13, 1);

		Pane.show(19, false, 1, false, 0);
		Pane.show(21, true, 1, false, 0);

		if (Canvas.debugHud)
		{
			drawKeypadHints(g);
		}
	}

	public static void drawRepeatedTile(int width, int left, int top, int y)
	{
		ImageSprite locSprite = ImageBank.sprites[13];

		// Tiles are 17 pixels wide. The last tile is pinned to the right edge, so it may overlap
		// the one before it instead of leaving a gap.
		for (int x = 0; x + 17 < width; x += 17) {
			locSprite.draw(155, x, y, 0);
		}

		locSprite.draw(155, width - 17, y, 0);
	}

	public static void clearScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, Canvas.width, Canvas.height);
	}

	private static void drawSlotBar(Graphics g, int sx, int sy)
	{
		ImageSprite.setTarget(g);

		// Starts half the tiles plus one cap to the left of centre. For example, with barWidth 14
		// the bar starts 64 pixels left of sx.
		int x = sx - (barWidth / 2 << 3) - 8;
		ImageSprite bar;

		(bar = ImageBank.sprites[42]).draw(1, x, sy, 0);
		x += 8;

		for (int i = 0; i < barWidth; i++) {
			bar.draw(2, x, sy, 0);
			x += 8;
		}

		// The right cap is drawn mirrored (transform 1), 8 pixels past the last tile.
		bar.draw(1, x + 8, sy, 1);
	}

	private static void drawSlotBarHighlighted(Graphics g, int sx, int sy)
	{
		ImageSprite.setTarget(g);

		int x = sx - (barWidth / 2 << 3) - 8;

		ImageSprite bar = ImageBank.sprites[42];

		int frame1;
		int frame2;

		// On odd blink ticks the plain bar frames are used, so the selected bar flashes against
		// the highlighted sprite.
		if ((blinkTimer > 0) && (blinkTimer % 2 >= 1)) {
			frame1 = 1;
			frame2 = 2;
		}
		else {
			bar = ImageBank.sprites[47];
			frame1 = 0;
			frame2 = 1;
		}

		bar.draw(frame1, x, sy, 0);
		x += 8;

		for (int i = 0; i < barWidth; i++) {
			bar.draw(frame2, x, sy, 0);
			x += 8;
		}

		bar.draw(frame1, x + 8, sy, 1);
	}

	static void initParticles() {
		for (int i = 0; i < 20; i++) {
			particleX[i] = FrameDrawer.random(Canvas.height);
			// Each particle gets a direction of -1 or +1.
			particleY[i] = ((FrameDrawer.random(2) << 1) - 1);
		}
	}
}
