package com.ea.game;

import com.ea.sdk.FontUtil;
import com.ea.sdk.Graphics;
import com.ea.sdk.Input;
import com.ea.sdk.MutableText;

/**
 * Holds the HUD's whole state in static fields. currentMode (0 to 8) picks the branch taken by
 * both updateFrame and renderFrame, so a new mode needs a case in each.
 */
public class HudRenderer implements LayoutConstants {
	public static int currentMode = 0;
	public static int pendingState;
	public static int cursorIndex;
	public static int frameCounter;
	public static int selectedSlot = 0;
	public static boolean inputLocked = false;
	public static int focusX = -1;
	public static int focusY = -1;
	public static int dotAnimTick = 0;
	public static int bottomPanelMode;
	public static boolean hudEnabled = true;
	public static int hudScale = 1;
	public static boolean inGameFlag = false;
	static short cursorX;
	static short cursorY;
	static boolean menuOpened;
	static int tickCounter = 0;
	public static int cooldownTimer = 0;
	public static int defaultFrame;
	public static boolean fastMode;
	public static int cooldownA = 0;
	public static int cooldownB = 0;
	public static int meterA1;
	public static int meterB1;
	public static int meterA2;
	public static int meterB2;
	public static boolean fadeOutFlag = false;
	public static boolean menuOpenFlag = false;
	public static boolean overlayShown = false;
	public static boolean overlayPending = false;
	public static int overlayTimer;
	public static byte[] overlayData = null;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int animFrame;
	public static int markerShape;
	public static int markerMode;
	public static int selectedEntry = -1;
	public static short eventTimer;
	public static short cooldown;
	public static short cooldown2;
	public static short alertTimer;
	public static short highlightTimer;
	public static short skipFlags = 0;
	public static int savedX = 0;
	public static int savedY = 0;
	public static int savedOffset = 0;
	public static int progressValue = 0;
	public static byte menuPage = 0;
	public static boolean menuDirty = false;
	public static short rowHeight = 14;
	public static int lastZone;
	public static int radarFrame;
	public static boolean confirmPending;
	public static boolean popupShown = false;
	public static int popupRows = 6;
	public static int regionLeft = 0;
	public static int regionTop = 0;
	public static int regionRight = 0;
	public static int regionBottom = 0;
	public static int cursorCell = 0;
	public static MutableText currentText;
	public static int rangeStart;
	public static int rangeEnd;
	public static int[] buildingCounts = new int[6];
	public static int hoverIndex;
	public static int hoverCount;
	public static int pendingTextTime;
	public static int pendingTextArg;
	public static boolean drawnFlag;
	public static boolean hintShown = false;
	public static byte selectionKind;
	public static byte selectionRow;
	public static byte selectionColumn;
	public static int dragStartX;
	public static int cursorFade;
	public static int dragOffset;
	public static int hudTextId = 664;
	public static int menuTimer = 0;
	public static int firstRow = 0;
	public static int columnIndex = 0;
	public static int bonusFlag = 0;
	public static int cursor = 0;
	public static int[][] requirements;
	public static int[][][] slotBitIndex = {{{-1, -1}, {5, 16}, {4, 15}, {3, 14}, {2, 13}, {1, 12}},
			{{-1, -1}, {10, 21}, {9, 20}, {8, 19}, {7, 18}, {6, 17}}};
	public static int scrollOffset = 0;
	public static int scrollLimit = 0;
	public static byte[][] slotData;
	public static byte[] slotCounts = new byte[2];
	public static int[] barValues = new int[2];
	public static byte[] cursorPosition = new byte[2];
	public static byte[] cursorScroll = new byte[2];
	public static byte[][][] faceTable = {{{2, 1, 0, 4, 3, 2, 1, 0}, {5, 4, 3, 9, 8, 7, 6, 5}},
			{{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}}};
	public static int splitIndex = 0;
	public static byte[] slotLimitByMode = {8, 8, 8, 8};
	public static int enabledMask;
	public static int[] hpValues;
	public static int actionTarget;
	public static int actionCount;
	public static boolean letterboxOn;
	private static int[] cachedValues = new int[6];
	public static int lastMode = 0;
	static MutableText blankLabel = new MutableText("");
	static MutableText infoLine = new MutableText("");
	static MutableText detailLine = new MutableText("");
	static int lastHoverIndex = -1;

/**
 * Order matters here. resetSlots runs first, then slotData and hpValues are allocated, and only
 * after that can rebuildSlotMasks run, because it writes into both arrays.
 */
public static void resetGame() {
		resetSlots();
		eventTimer = 4200;
		cooldown = 2100;
		cooldown2 = 3360;
		alertTimer = 840;
		highlightTimer = 0;
		requirements = new int[6][2];
		slotData = new byte[2][16];
		radarFrame = 0;
		currentMode = 0;
		cursorX = 0;
		cursorY = 6;
		menuOpened = false;
		fastMode = true;
		animFrame = 0;
		markerShape = 0;
		hpValues = new int[16];
		// -1 marks an entry with no running countdown. rebuildSlotMasks starts a countdown only
		// from -1, and updateFrame ticks only positive values.
		for (int i = 0; i < 16; i++) {
			hpValues[i] = -1;
		}
		progressValue = 0;
		barValues[0] = ~(World.unlockMaskA & 16777215);
		// unlockMaskB is shifted up by 17 because rebuildSlotMasks adds 17 to the first three bit
		// indices of list 0 before testing them.
		barValues[0] &= ~(World.unlockMaskB << 17 & 16777215);
		barValues[1] = World.unlockedBits & 16777215 & ~(World.lockedBits & 16777215);
		if (World.getFlag(World.stage, 0) == 0) {
			if (!GameMenu.useFirstList) {
				barValues[1] = barValues[1] & 134217720;
				barValues[0] = barValues[0] & -18;
			} else {
				barValues[1] = barValues[1] & 31;
				barValues[0] = barValues[0] & -917505;
			}
		} else if (!GameMenu.useFirstList) {
			barValues[1] = barValues[1] & 63488;
			barValues[0] = barValues[0] & -545;
		} else {
			barValues[1] = barValues[1] & 7936;
			barValues[0] = barValues[0] & -7340033;
		}
		actionCount = 0;
		letterboxOn = false;
		inputLocked = false;
		rebuildSlotMasks();
		// -2 means idle. updateFrame only counts values above -1, so these entries stay untouched
		// until something sets them to 0 or more.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 2; j++) {
				requirements[i][j] = -2;
			}
		}
		dragStartX = 0;
		cursorFade = 0;
	}

	public static void resetSlots() {
		for (int i = 0; i < 2; i++) {
			barValues[i] = 0;
			cursorPosition[i] = 0;
			cursorScroll[i] = 0;
			slotCounts[i] = 0;
		}
		currentText = null;
		rangeStart = 0;
		rangeEnd = 0;
		hoverIndex = -1;
		hoverCount = 0;
		pendingTextTime = -1;
		pendingTextArg = -1;
		drawnFlag = false;
		// Only indices 0 and 3 are cleared; the other four entries keep their values.
		for (int b = 0; b < 2; b++) {
			buildingCounts[b * 3 + 0] = 0;
		}
		barValues[0] = ~(World.unlockMaskA & 65535);
		barValues[0] &= ~(World.unlockMaskB << 17 & 16777215);
		barValues[1] = World.unlockedBits & 16777215 & ~(World.lockedBits & 16777215);
		actionCount = 0;
		letterboxOn = false;
		markerMode = 4;
		lastZone = 0;
		confirmPending = false;
		enabledMask = 255;
	}

	public static void updateFrame() {
		if (cooldownTimer > 0) {
			--cooldownTimer;
		}
		if (!World.inputBlocked) {
			for (int i = 0; i < 6; ++i) {
				for (int j = 0; j < 2; ++j) {
					// A value of 0 or more is counted down by 4 each frame and clamped to -1. It
					// reaches -1 exactly once, fires below, and is never processed again.
					if (requirements[i][j] > -1) {
						// A skip finishes every running entry in this same frame.
						if (World.skipRequested) {
							requirements[i][j] = -1;
						} else {
							requirements[i][j] -= 4;
							if (requirements[i][j] < -1) {
								requirements[i][j] = -1;
							}
						}
						if (requirements[i][j] == -1) {
							if (i == 0) {
								World.markDone(0);
							} else {
								// The -1 entries of slotBitIndex sit at i == 0, which takes the
								// markDone branch and is never used as a shift.
								World.bitMask |= 1 << slotBitIndex[World.level][i][j];
							}
							if (i != 0) {
								// The text argument runs from 35 down to 31 on level 0 (i = 1..5)
								// and from 40 down to 36 on level 1.
								int o = 35;
								if (World.level == 1) {
									o = 40;
								}
								queueText(867, o - i + 1, 50, false);
							}
						}
					}
				}
			}
			if (World.countdown > 0) {
				World.countdown--;
				if (World.countdown == 0) {
					World.setPhase(0);
				}
			}
			// Countdowns pause in modes 4 and above. An entry that reaches 0 queues its text once,
			// then stays at 0.
			for (int i2 = 0; i2 < 16; i2++) {
				if (hpValues[i2] > 0 && currentMode < 4) {
					hpValues[i2]--;
					if (hpValues[i2] == 0) {
						queueText(865, 53 + i2, 50, false);
					}
				}
			}
			if (progressValue > 0 && currentMode != 4) {
				progressValue--;
			}
		}
		if (lastMode != World.worldState) {
			lastMode = World.worldState;
		}
		updateTimers();
		animateLetterbox();
		advanceTextQueue();
		checkLowResources();
		switch (currentMode) {
			case 0 :
				advanceAnimation();
				setState(1, true);
				break;
			case 1 :
				advanceAnimation();
				updateInput();
				break;
			case 2 :
				advanceAnimation();
				handleInput();
				break;
			case 3 :
				advanceAnimation();
				handleCursorInput();
				break;
			case 4 :
				advanceAnimation();
				MessageBox.update();
				break;
			case 5 :
				if (World.inputBlocked) {
					World.inputBlocked = false;
				}
				// Keep this condition in step with the prompt shown for mode 5 in renderFrame.
				if (Input.isKeyDown(32) && World.hasPlayer && World.busy == 0 && MathUtil.delayTicks <= 0) {
					World.startGame();
				}
				break;
			case 6 :
				updateState(false);
				break;
			case 7 :
				updateInput2();
				break;
			case 8 :
				buyUpgrade();
				break;
			default :
				break;
		}
	}

	public static void renderFrame(Graphics g) {
		switch (currentMode) {
			// Mode 0 is drawn for at most one frame, because updateFrame moves it straight to mode
			// 1.
			case 0 :
				TutorialManager.render(g);
				break;
			case 1 :
				render(g, true);
				TutorialManager.render(g);
				drawLetterbox(g);
				break;
			case 2 :
				drawSlotMenu(g);
				TutorialManager.render(g);
				break;
			case 3 :
				render(g, false);
				drawOverlay(g);
				TutorialManager.render(g);
				drawPrompt(FontUtil.getText(4, MathUtil.textSet), true, 0, true, true, 0);
				break;
			case 4 :
				if (!letterboxOn) {
					drawMessage(g);
					drawPauseMenu(g);
					drawRadar(g);
					drawStatusBar(g);
				}
				TutorialManager.render(g);
				drawLetterbox(g);
				MessageBox.render(g);
				break;
			case 5 :
				TutorialManager.render(g);
				drawLetterbox(g);
				if (World.hasPlayer && World.busy == 0 && MathUtil.delayTicks <= 0) {
					drawPrompt(FontUtil.getText(12, MathUtil.textSet), true, 0, true, true, 0);
				}
				break;
			case 6 :
				drawHud(g, false, false);
				TutorialManager.render(g);
				break;
			case 7 :
				drawMenu(g);
				TutorialManager.render(g);
				break;
			case 8 :
				drawPanel(g);
				break;
		}
		// Drawn after the switch, so it appears in every mode.
		drawPrompt(FontUtil.getText(7, MathUtil.textSet), false, 0, true, true, 0);
	}

	public static void setState(int state, boolean reset) {
		// Returning on the same state keeps the entry side effects below from repeating.
		if (currentMode == state) {
			return;
		}
		switch (state) {
			case 1 :
				GameApp.disableTrackballSensitivity();
				disableLetterbox();
				World.focusMode = 0;
				break;
			case 2 :
				GameApp.enableTrackballSensitivity();
				savedX = Camera.cameraX;
				savedY = Camera.cameraY;
				// The held key picks the tab, and only if its bit is set in enabledMask. With
				// neither key, selectedSlot keeps its previous value.
				if (Input.isKeyDown(131072) && (enabledMask & 2) != 0) {
					selectedSlot = 0;
					setMode(0);
				} else if (Input.isKeyDown(16384) && (enabledMask & 4) != 0) {
					if (!World.hasHudFlag && World.inputBlocked) {
						skipFlags |= 4;
					}
					selectedSlot = 1;
					setMode(0);
				}
				rebuildSlotMasks();
				for (int i = 0; i < 2; i++) {
					if (reset) {
						resetCursor(i);
					}
				}
				cursorIndex = 0;
				disableLetterbox();
				break;
			case 3 :
				GameApp.enableTrackballSensitivity();
				disableLetterbox();
				// The previous side is kept in defaultFrame before a 0 side is forced to 1.
				defaultFrame = World.playerSide;
				if (World.playerSide == 0) {
					World.playerSide = 1;
				}
				break;
			case 4 :
				PlayerController.targetLocked = false;
				PlayerController.selectedIndex = -1;
				PlayerController.destX = -1;
				PlayerController.destY = -1;	
				break;
			case 5 :
				PlayerController.targetLocked = false;
				enableLetterbox();
				Input.consume(2);
				break;
			case 6 :
				GameApp.enableTrackballSensitivity();
				inGameFlag = true;
				PlayerController.targetLocked = false;
				bottomPanelMode = 1;
				int s = 0;
				int e = 0;
				// Counting stops at 2, since only zero versus non-zero picks the text id.
				for (int i2 = 0; i2 < 10 && e < 2; ++i2) {
					if (Grid.isActive(i2) && Grid.getValue(i2, 8) == 1) {
						e++;
					}
				}
				if (e == 0) {
					hudTextId = 665;
				} else {
					hudTextId = 664;
				}
				cooldownA = 28;
				cooldownB = 28;
				meterA1 = 0;
				meterB1 = 0;
				meterA2 = 0;
				meterB2 = 0;
				fadeOutFlag = false;
				menuOpenFlag = false;
				break;
			case 7 :
				GameApp.enableTrackballSensitivity();
				// currentMode still holds the old mode here. Coming back from mode 8 keeps the
				// menu cursor and row.
				if (currentMode != 8) {
					PlayerController.targetLocked = false;
					PlayerController.selectedIndex = -1;
					PlayerController.destX = -1;
					PlayerController.destY = -1;
					
					firstRow = 0;
					columnIndex = 0;
					bonusFlag = 0;
					cursor = 0;
				}
				scrollOffset = 0;
				break;
			case 8 :
			default :
				break;
		}
		// Assigned last so the cases above can read the mode being left.
		currentMode = state;
	}

	public static void setSlotBit(int which, int bit) {
		int k = 0;
		barValues[which] |= 1 << bit;
		rebuildSlotMasks();
	}

	public static void clearSlotBit(int which, int bit) {
		int k = 0;
		// A cleared bit can remove an entry and shift the ones after it, so both cursors are
		// reset.
		barValues[which] &= ~(1 << bit);
		rebuildSlotMasks();
		for (int i = 0; i < 2; i++) {
			resetCursor(i);
		}
	}

	public static int getSlotBitIndex(int which, int bit) {
		return faceTable[which][World.level][bit];
	}

	public static int getSlotLimit(int which) {
		// Index is which * 2 + level, giving 0..3 for two lists and two levels.
		return slotLimitByMode[which * 2 + World.level];
	}

	/**
	 * Rebuilds both lists from barValues. Each entry in slotData is a bit index; list 0's first
	 * three are stored with the 17 offset removed and counted in splitIndex. Entries whose
	 * readField value is 3 are left out.
	 */
	public static void rebuildSlotMasks() {
		splitIndex = 0;
		for (int i = 0; i < 2; i++) {
			byte[] dst = slotData[i];
			int mask = barValues[i];
			int count = 0;
			int bit = 0;
			int limit = getSlotLimit(i);
			int cost = 0;
			while (bit < limit) {
				int ix = getSlotBitIndex(i, bit);
				if (i == 0 && bit < 3) {
					ix += 17;
				}
				if ((mask & 1 << ix) != 0) {
					int k = 0;
					switch (i) {
						case 0 :
							if (bit < 3) {
								k = 0;
							} else {
								k = World.readField(ix, 24);
							}
							break;
					}
					if (k == 3) {
						bit++;
						continue;
					}
					boolean seen = true;
					if (World.playerLevel < k) {
						seen = false;
					}
					if (seen) {
						if (i != 0 || ix < 17) {
							dst[count++] = (byte) ix;
						} else {
							dst[count++] = (byte) (ix - 17);
							splitIndex++;
						}
					} else {
						// entries above the player's level are stored offset by 50 to mark them locked
						dst[count++] = (byte) (ix + 50);
					}
				}
				bit++;
			}
			slotCounts[i] = (byte) count;
			if (i == 1) {
				// Only list 1 drives hpValues. A visible entry with no countdown gets getStat * 14
				// (stat 5 gives 70 frames); a running countdown is kept, and absent or locked
				// entries go back to -1.
				for (int v = 0; v < 16; v++) {
					int found = -1;
					for (int j = 0; j < count; j++) {
						if (v == dst[j] || v == dst[j] + 50) {
							found = j;
						}
					}
					if (found == -1) {
						hpValues[v] = -1;
					} else if (dst[found] >= 50) {
						hpValues[v] = -1;
					} else if (hpValues[v] == -1) {
						hpValues[v] = World.getStat(v, 0)*14;
					}
				}
			}
		}
	}

	/**
	 * Starting from -1 and stepping +1 lands on entry 0 with scroll 0. On an empty list the
	 * position stays -1.
	 */
	public static void resetCursor(int which) {
		cursorPosition[which] = -1;
		cursorScroll[which] = 0;
		moveCursor(which, 1);
	}

	public static void moveCursor(int which, int delta) {
		int d = cursorPosition[which] + delta;
		// An empty list leaves position and scroll unchanged.
		if (slotCounts[which] == 0) {
			return;
		}
		// Wraps at both ends, so stepping past the last entry returns to 0.
		if (d < 0) {
			d = slotCounts[which] - 1;
		} else if (d >= slotCounts[which]) {
			d = 0;
		}
		// Keeps the cursor inside the visible window. With 4 visible rows, moving to 6 from scroll
		// 0 sets scroll 3, showing 3..6.
		if (d < cursorScroll[which]) {
			cursorScroll[which] = (byte) d;
		} else if (d >= cursorScroll[which] + GameApp.visibleRows) {
			cursorScroll[which] = (byte) (d - GameApp.visibleRows + 1);
		}
		cursorPosition[which] = (byte) d;
	}

	public static void cycleTab(int delta) {
		// Wraps between the two tabs for a delta of +1 or -1.
		int b = selectedSlot + delta;
		if (b < 0) {
			b = 1;
		}
		if (b >= 2) {
			b = 0;
		}
		selectedSlot = b;
	}

	/**
	 * cursorCell 1..9 selects a third-by-third cell of the map, row by row from the top left. The
	 * focus defaults to the cell's centre, then moves to the best unit or building inside it. Cell
	 * bounds include both edges, so something on a shared border matches either cell.
	 */
	private static void pickNearestTarget() {
		if (cursorCell < 1) {
			return;
		}
		switch (cursorCell) {
			case 1 :
				regionLeft = 0;
				regionTop = 0;
				regionRight = (TileMap.mapPixelWidth / 3);
				regionBottom = (TileMap.mapPixelHeight / 3);
				break;
			case 2 :
				regionLeft = (TileMap.mapPixelWidth / 3);
				regionTop = 0;
				regionRight = (TileMap.mapPixelWidth * 2 / 3);
				regionBottom = (TileMap.mapPixelHeight / 3);
				break;
			case 3 :
				regionLeft = (TileMap.mapPixelWidth * 2 / 3);
				regionTop = 0;
				regionRight = (TileMap.mapPixelWidth);
				regionBottom = (TileMap.mapPixelHeight / 3);
				break;
			case 4 :
				regionLeft = 0;
				regionTop = (TileMap.mapPixelHeight / 3);
				regionRight = (TileMap.mapPixelWidth / 3);
				regionBottom = (TileMap.mapPixelHeight * 2 / 3);
				break;
			case 5 :
				regionLeft = (TileMap.mapPixelWidth / 3);
				regionTop = (TileMap.mapPixelHeight / 3);
				regionRight = (TileMap.mapPixelWidth * 2 / 3);
				regionBottom = (TileMap.mapPixelHeight * 2 / 3);
				break;
			case 6 :
				regionLeft = (TileMap.mapPixelWidth * 2 / 3);
				regionTop = (TileMap.mapPixelHeight / 3);
				regionRight = (TileMap.mapPixelWidth);
				regionBottom = (TileMap.mapPixelHeight * 2 / 3);
				break;
			case 7 :
				regionLeft = 0;
				regionTop = (TileMap.mapPixelHeight * 2 / 3);
				regionRight = (TileMap.mapPixelWidth / 3);
				regionBottom = (TileMap.mapPixelHeight);
				break;
			case 8 :
				regionLeft = (TileMap.mapPixelWidth / 3);
				regionTop = (TileMap.mapPixelHeight * 2 / 3);
				regionRight = (TileMap.mapPixelWidth * 2 / 3);
				regionBottom = (TileMap.mapPixelHeight);
				break;
			case 9 :
				regionLeft = (TileMap.mapPixelWidth * 2 / 3);
				regionTop = (TileMap.mapPixelHeight * 2 / 3);
				regionRight = (TileMap.mapPixelWidth);
				regionBottom = (TileMap.mapPixelHeight);
				break;
		}
		focusX = (regionRight + regionLeft) / 2;
		focusY = (regionBottom + regionTop) / 2;
		int maxdist = 0;
		int TargetIndex = -1;
		short TargetHealth = 10000;
		int TargetUpgrade = -1;
		// lower priority value wins; among equals, lower health, then higher upgrade charge
		int targetPri = 9;
		for (int i = 0; i < 64; i++) {
			// Units 0..63 only. Units whose computeDistance is under 40 are skipped.
			if (World.entityActive[i] != 1 || World.computeDistance(((Unit) World.entities[i]).getBounds()) < 40 || ((Unit) World.entities[i]).x < regionLeft || ((Unit) World.entities[i]).x > regionRight || ((Unit) World.entities[i]).y < regionTop || ((Unit) World.entities[i]).y > regionBottom) {
				continue;
			}
			if (((Unit) World.entities[i]).team == 1) {
				if (((Unit) World.entities[i]).orderType == 3 && ((targetPri == 1 && ((TargetHealth == ((Unit) World.entities[i]).health && TargetUpgrade < ((Unit) World.entities[i]).upgradeCharge) || TargetHealth > ((Unit) World.entities[i]).health)) || targetPri > 1)) {
					targetPri = 1;
					TargetIndex = i;
					TargetHealth = ((Unit) World.entities[i]).health;
					TargetUpgrade = ((Unit) World.entities[i]).upgradeCharge;
				} else if (targetPri > 2 || (targetPri == 2 && (TargetHealth == ((Unit) World.entities[i]).health && TargetUpgrade < ((Unit) World.entities[i]).upgradeCharge) || TargetHealth > ((Unit) World.entities[i]).health)) {
					targetPri = 2;
					TargetIndex = i;
					TargetHealth = ((Unit) World.entities[i]).health;
					TargetUpgrade = ((Unit) World.entities[i]).upgradeCharge;
				}
				continue;
			} else if (((Unit) World.entities[i]).team == 0) {
				if (((Unit) World.entities[i]).orderType == 3 && ((targetPri == 6 && ((TargetHealth == ((Unit) World.entities[i]).health && TargetUpgrade < ((Unit) World.entities[i]).upgradeCharge) || TargetHealth > ((Unit) World.entities[i]).health)) || targetPri > 6)) {
					targetPri = 6;
					TargetIndex = i;
					TargetHealth = ((Unit) World.entities[i]).health;
					TargetUpgrade = ((Unit) World.entities[i]).upgradeCharge;
				} else if (targetPri > 7 || (targetPri == 7 && (TargetHealth == ((Unit) World.entities[i]).health && TargetUpgrade < ((Unit) World.entities[i]).upgradeCharge) || TargetHealth > ((Unit) World.entities[i]).health)) {
					targetPri = 7;
					TargetIndex = i;
					TargetHealth = ((Unit) World.entities[i]).health;
					TargetUpgrade = ((Unit) World.entities[i]).upgradeCharge;
				}
			}
		}
		// A team 1 unit (priority 1 or 2) wins outright, and buildings are not searched.
		if (targetPri <= 2) {
			focusX = World.entities[TargetIndex].x;
			focusY = World.entities[TargetIndex].y;
			return;
		}
		// Buildings can still override a team 0 unit (priority 6 or 7), because priorities 3, 4
		// and 8 are checked against the current best.
		for (int i = 160; i < 446; i++) {
			if (World.entityActive[i] == 1 && World.entities[i].kind == 13 && World.entities[i].x >= regionLeft && World.entities[i].x <= regionRight && World.entities[i].y >= regionTop && World.entities[i].y <= regionBottom) {
				if (((Building) World.entities[i]).params[0] == 0 || ((Building) World.entities[i]).params[0] == 3) {
					if (((Building) World.entities[i]).params[1] == 1 && targetPri > 3) {
						TargetIndex = i;
						targetPri = 3;
					} else if (((Building) World.entities[i]).params[1] == 2 && targetPri > 4) {
						TargetIndex = i;
						targetPri = 4;
					} else if (((Building) World.entities[i]).params[1] == 2 && targetPri > 5) {
						TargetIndex = i;
						targetPri = 5;
					}
					continue;
				}
				if (targetPri > 8) {
					TargetIndex = i;
					targetPri = 8;
				}
			}
		}
		// Below 9 means something was found. Otherwise the focus stays at the cell centre.
		if (targetPri < 9) {
			focusX = World.entities[TargetIndex].x;
			focusY = World.entities[TargetIndex].y;
			return;
		}
	}
}
