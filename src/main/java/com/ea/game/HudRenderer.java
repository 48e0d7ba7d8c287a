/*
 * Runs the HUD as a state machine: updateFrame does each tick's work and renderFrame each frame's
 * drawing, both switching on currentMode, which setState changes after running the new state's
 * entry steps. State 2 is the build panel, whose sub-mode cursorIndex is changed by setMode, read
 * by handleInput and drawn by render(g); states 6 to 8 show the minimap, upgrade menu and purchase
 * screen. rebuildSlotMasks turns the per-side bitmasks in barValues into the slotData lists, while
 * updateFrame counts down upgrade progress in requirements and power recharge in hpValues.
 * queueText feeds a two-entry message queue that advanceTextQueue hands to drawMessage. resetGame
 * must run first, since it allocates requirements, slotData and hpValues.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.GameCanvas;
import com.ea.sdk.SdkString;

/**
 * Every member is static, so the game has a single HUD state; the public fields can also be read
 * and set from other classes.
 */
public class HudRenderer implements LayoutConstants {
	/**
	 * Top-level HUD state, 0 to 8. Apart from resetGame, which sets it to 0, only setState changes
	 * it, and setState returns at once when the value is already current, so a state's entry steps
	 * never rerun while it stays active.
	 */
	public static int currentMode = 0;
	public static int pendingState;
    /**
     * The panel mode: 0 is the list, 1 is row choice, 2 is placement, 3 and 4 are aiming, and 5 is
     * hold targeting. setMode assigns it; setState(2) resets it to 0.
     */
	public static int cursorIndex;
	public static int frameCounter;
    /**
     * Index into cursorPosition, cursorScroll, slotData and slotCounts; only 0 and 1 have entries in
     * the two-element arrays.
     */
	public static int selectedSlot = 0;
	/**
	 * When true, updateState leaves the minimap for state 1 on its next call, just as when the
	 * exit keys are held; resetGame clears it.
	 */
	public static boolean inputLocked = false;
	/**
	 * Camera target for the minimap jump, -1 until pickNearestTarget runs with a cell of 1 or
	 * more. From then on it always holds a value, at least the cell centre, so updateState's -1
	 * test only fails before the first pick.
	 */
	public static int focusX = -1;
	public static int focusY = -1;
	/**
	 * Call count behind the trailing dots in drawSlotInfo: one dot below 25, two below 50, three
	 * below 75, and at 75 it drops back to 0.
	 */
	public static int dotAnimTick = 0;
	/**
	 * Set on entry to state 6 so the first updateState call rebuilds the minimap at once instead
	 * of waiting for dragStartX to reach a multiple of 14; that call clears it again.
	 */
	public static boolean inGameFlag = false;
	/**
	 * Ticks key 32 has been held since its press, counted in updateInput; a release with a count
	 * above 0 steps to the next group unless a double press set menuOpened.
	 */
	static short cursorX;
	/**
	 * Ticks since key 32 was last released, capped at 6. A press while it is still below 6, that
	 * is a double press, centres the camera on the selected group instead of starting a new hold
	 * count.
	 */
	static short cursorY;
	/**
	 * Set by a double press so that the matching release does not also count as a short press;
	 * updateInput clears it on every release of key 32.
	 */
	static boolean menuOpened;
	/**
	 * Set to 28 when a build choice is refused for price or cap; while above 0 drawSlotInfo swaps
	 * the price line for the refusal text. updateFrame lowers it by one per tick and moving the
	 * list cursor zeroes it.
	 */
	public static int cooldownTimer = 0;
	public static int savedGroup;
	/**
	 * Passed as the flip flag of drawPrompt by both render methods, choosing between two frame
	 * sets for the prompt strip; resetGame sets it to true.
	 */
	public static boolean fastMode;
	/**
	 * Rest ticks before and after a label scroll in the minimap info bar; cooldownA serves the
	 * first label row and cooldownB the second. Each scroll starts and ends with 28 ticks of rest.
	 */
	public static int cooldownA = 0;
	public static int cooldownB = 0;
    // Auto-scroll offsets of the two marker lines in the info bar
	public static int meterA1;
	/**
	 * With meterA1 above: suffix 1 serves info bar page 1 and suffix 2 page 2, A the first label
	 * row and B the second. Each holds the pixels still to scroll, loaded with the overflow by
	 * drawHud and lowered by 3 per tick.
	 */
	public static int meterB1;
	public static int meterA2;
	public static int meterB2;
	/**
	 * True while the first label row is scrolled; drawHud then shifts it left by the overflow
	 * minus the remaining meter. menuOpenFlag plays the same part for the second row.
	 */
	public static boolean fadeOutFlag = false;
	public static boolean menuOpenFlag = false;
	public static boolean overlayShown = false;
	public static boolean overlayPending = false;
    // HUD timers
	public static int animFrame;
	public static int markerShape;
	public static int selectedEntry = -1;
	/**
	 * eventTimer repeats message 893 every 4200 ticks while bit 8 of enabledMask is set; cooldown,
	 * cooldown2 and alertTimer gate messages 906, 907 and 908 the same way in updateTimers. A
	 * purchase, a power use and a queued build restart the matching timer, so that hint waits a
	 * full interval again.
	 */
	public static short eventTimer;
	public static short cooldown;
	public static short cooldown2;
	public static short alertTimer;
	/**
	 * Set to 42 when pausing in World.mode below 3 or equal to 6, and to 0 when unpausing; while
	 * above 0, render(g, boolean) adds labels to the enabled HUD buttons.
	 */
	public static short highlightTimer;
	/**
	 * Scroll position stored on entering state 2; setMode scrolls the camera back to it whenever
	 * the panel leaves sub-mode 1.
	 */
	public static int savedX = 0;
	public static int savedY = 0;
	public static int savedOffset = 0;
	/**
	 * Counts down one per unpaused tick except in state 4; drawPauseMenu shows it divided by 14
	 * while it is above 0.
	 */
	public static int progressValue = 0;
	public static byte menuPage = 0;
	public static int lastZone;
	public static int radarFrame;
	/**
	 * While true, key 256 in updateInput cannot open the group choice of state 3, and a long hold
	 * of key 32 no longer resets its count.
	 */
	public static boolean confirmPending;
	/**
	 * Map pixel bounds of the ninth chosen in pickNearestTarget; the target tests treat all four
	 * as inclusive.
	 */
	public static int regionLeft = 0;
	public static int regionTop = 0;
	public static int regionRight = 0;
	public static int regionBottom = 0;
	/**
	 * Chosen ninth of the map, numbered 1 to 9 row by row from the top left, or -1 for none.
	 * pickNearestTarget ignores values below 1, and drawHud blinks the same cell while aiming.
	 */
	public static int cursorCell = 0;
	/**
	 * Message drawn by drawMessage while textAnimTimer is above 0; advanceTextQueue replaces it
	 * once that timer runs out.
	 */
	public static SdkString currentText;
	public static int rangeEnd;
	public static boolean drawnFlag;
	public static boolean hintShown = false;
	public static byte selectionKind;
	public static byte selectionRow;
	public static byte selectionColumn;
	// tick counter, wraps at 42
	public static int dragStartX;
	/**
	 * Set to 28 when the camera jumps to a group or the group changes; while above 0, render(g,
	 * boolean) shows that group's name through drawBottomBar. updateInput lowers it by one per
	 * tick.
	 */
	public static int cursorFade;
	public static int dragOffset;
	/**
	 * Hint string shown at the bottom of info bar page 1; setState(6) picks 665 when no active
	 * grid slot has field 8 equal to 1 and 664 otherwise.
	 */
	public static int hudTextId = 664;
	/**
	 * firstRow is the upgrade row at the top of the three visible rows, bonusFlag the highlighted
	 * visible row (0 to 2), cursor the absolute highlighted row (0 to 5) and columnIndex the
	 * column (0 or 1). Row 0, the base row, is always listed; rows 1 to 5 appear only when their
	 * bit is set in barValues[0].
	 */
	public static int firstRow = 0;
	public static int columnIndex = 0;
	public static int bonusFlag = 0;
	public static int cursor = 0;
	/**
	 * Upgrade state per row (0 to 5) and column (0 or 1), allocated and set to -2 by resetGame. A
	 * purchase stores the full cost and updateFrame subtracts 4 per unpaused tick until the value
	 * reaches -1.
	 */
	public static int[][] requirements;
    /**
     * Indexed [side][row][column]. Row 0 holds -1 because the top row has fixed prices in
     * buyUpgrade and never reaches World.getExtraStat.
     */
	public static int[][][] slotBitIndex = {{{-1, -1}, {5, 16}, {4, 15}, {3, 14}, {2, 13}, {1, 12}},
			{{-1, -1}, {10, 21}, {9, 20}, {8, 19}, {7, 18}, {6, 17}}};
	// horizontal scroll position of text that does not fit
	public static int scrollOffset = 0;
	public static int scrollLimit = 0;
	/**
	 * Per-side list of entry ids built by rebuildSlotMasks from barValues; ids stored with 50
	 * added are locked and drawn dimmed. Only the first slotCounts entries of a side are
	 * meaningful.
	 */
	public static byte[][] slotData;
	public static byte[] slotCounts = new byte[2];
	/**
	 * One bitmask per side: bit n set makes the entry whose faceTable value is n available. Side
	 * 0's first three positions read bits 17 higher than their faceTable value.
	 */
	public static int[] barValues = new int[2];
	/**
	 * Selected list index per side, or -1 when nothing is selected, which is what resetCursor
	 * leaves for an empty list.
	 */
	public static byte[] cursorPosition = new byte[2];
	/**
	 * First visible list index per side, kept by moveCursor so the cursor stays within the
	 * menuRowCount rows on screen.
	 */
	public static byte[] cursorScroll = new byte[2];
	/**
	 * Indexed [side][levelVariant][position], it gives the barValues bit for each list position.
	 * drawMenu and the upgrade input reuse side 0 positions 3 to 7 as the items of upgrade rows 1
	 * to 5.
	 */
	public static byte[][][] faceTable = {{{2, 1, 0, 4, 3, 2, 1, 0}, {5, 4, 3, 9, 8, 7, 6, 5}},
			{{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}}};
	/**
	 * Count of side-0 list entries that came from the first three positions; rebuildSlotMasks
	 * recounts it on every call. handleInput and the list drawing treat side-0 indices below it as
	 * the kind priced by World.getLevelStat and placed on the map, and the rest as the kind priced
	 * by World.getUnitStat.
	 */
	public static int splitIndex = 0;
	/**
	 * Per-side position count, indexed side * 2 + levelVariant; every value is 8, matching the
	 * eight columns of faceTable.
	 */
	public static byte[] slotLimitByMode = {8, 8, 8, 8};
	/**
	 * One bit per HUD button, in the icon order of render(g, boolean): value 1 pause, 2 and 4 the
	 * two list tabs, 8 the minimap, 16 the upgrade menu, 32 the group choice. resetSlots enables
	 * the low eight bits, and bit 2 also gates the leader panel in drawHud(g).
	 */
	public static int enabledMask;
	/**
	 * Recharge counter per side-1 entry id, 0 to 15: -1 when the entry is not listed or is locked,
	 * 0 when ready, otherwise ticks left. rebuildSlotMasks loads World.getPowerStat(id, 0) * 14
	 * when an entry first becomes available.
	 */
	public static int[] hpValues;
	/**
	 * Height in pixels of each letterbox bar, moved by 6 per tick toward 48 or 0 by
	 * animateLetterbox.
	 */
	public static int actionCount;
	/**
	 * Target of the letterbox animation; while true, state 4 also skips the HUD panels in
	 * renderFrame.
	 */
	public static boolean letterboxOn;
	private static int[] cachedValues = new int[6];
	public static int lastMode = 0;
	/**
	 * Buffers kept across frames by drawSlotInfo for the name, price line and detail line of the
	 * selected entry.
	 */
	static SdkString blankLabel = new SdkString("");
	static SdkString infoLine = new SdkString("");
	static SdkString detailLine = new SdkString("");
	/**
	 * Name string id last fetched into blankLabel, so a locked entry's name is fetched again only
	 * when the selection changes.
	 */
	static int lastHoverIndex = -1;
	// Set by World and TutorialManager.
	public static int refreshState;
	/**
	 * When set and no message is playing, drawMessage shows the fixed string 69, except while the
	 * build panel shows its list.
	 */
	public static boolean helpOpenFlag;

/**
 * Prepares the HUD for a level: clears the per-side state, starts the hint timers, allocates the
 * per-level arrays and derives barValues from World's unit, power and unlock masks. The arrays
 * must exist before rebuildSlotMasks runs at the end.
 */
public static void resetGame() {
		// resetSlots also fills barValues, but with a 16-bit unit mask; the steps below overwrite
		// both values with 24-bit masks and the level's side limits.
		resetSlots();
		// These starting values equal the repeat intervals in updateTimers (35 times 120, 60, 96
		// and 24), so each hint first appears after one full interval.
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
		// Every recharge counter starts at -1 so that rebuildSlotMasks loads a full recharge for
		// each power it finds available.
		hpValues = new int[16];
		for (int i = 0; i < 16; i++) {
			hpValues[i] = -1;
		}
		progressValue = 0;
		// A bit of barValues[0] is set where the matching low 24 bits of World.allowedUnits are
		// clear; the complement also sets bits 24 to 31. The next step clears bits 17 to 23
		// wherever World.allowedPowers, shifted up by 17, has bits set.
		barValues[0] = ~(World.allowedUnits & 16777215);
		barValues[0] &= ~(World.allowedPowers << 17 & 16777215);
		// Side 1 keeps the unlock bits not already marked in World.levelFlags, limited to 24 bits.
		barValues[1] = World.unlockFlags & 16777215 & ~(World.levelFlags & 16777215);
		// The AND masks below keep only the bits that belong to the level type and side; for
		// example 31 keeps side-1 bits 0 to 4, and -18 clears side-0 bits 0 and 4.
		if (World.getLevelInfo(World.currentLevel, 0) == 0) {
			if (!GameMenu.sideA) {
				barValues[1] = barValues[1] & 134217720;
				barValues[0] = barValues[0] & -18;
			} else {
				barValues[1] = barValues[1] & 31;
				barValues[0] = barValues[0] & -917505;
			}
		} else if (!GameMenu.sideA) {
			barValues[1] = barValues[1] & 63488;
			barValues[0] = barValues[0] & -545;
		} else {
			barValues[1] = barValues[1] & 7936;
			barValues[0] = barValues[0] & -7340033;
		}
		actionCount = 0;
		letterboxOn = false;
		inputLocked = false;
		// Builds slotData and slotCounts from the fresh masks and loads the recharge counters.
		rebuildSlotMasks();
		// Every upgrade starts purchasable (-2); none is locked at level start.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 2; j++) {
				requirements[i][j] = -2;
			}
		}
		dragStartX = 0;
		cursorFade = 0;
	}

	/**
	 * Clears cursors, counts, the message queue and the pending message, and recomputes barValues
	 * from World's masks with a 16-bit unit mask. When called from resetGame, those barValues are
	 * overwritten right after.
	 */
	public static void resetSlots() {
		for (int i = 0; i < 2; i++) {
			barValues[i] = 0;
			cursorPosition[i] = 0;
			cursorScroll[i] = 0;
			slotCounts[i] = 0;
		}
		currentText = null;
		textAnimTimer = 0;
		rangeEnd = 0;
		// -1 makes the next queueText write entry 0; a pending timer of -1 fails the above-0 test
		// in advanceTextQueue, so no replacement message waits.
		msgQueueHead = -1;
		pendingTextId = 0;
		pendingTextTimer = -1;
		pendingTextReplace = -1;
		drawnFlag = false;
		// Only the timer of each of the two queue entries is cleared; a zero timer is what marks
		// an entry empty.
		for (int b = 0; b < 2; b++) {
			msgQueue[b * 3 + 0] = 0;
		}
		barValues[0] = ~(World.allowedUnits & 65535);
		barValues[0] &= ~(World.allowedPowers << 17 & 16777215);
		barValues[1] = World.unlockFlags & 16777215 & ~(World.levelFlags & 16777215);
		actionCount = 0;
		letterboxOn = false;
		// Mode 4 makes drawRadar draw only its background until advanceAnimation sets mode 1.
		radarMode = 4;
		lastZone = 0;
		confirmPending = false;
		// Enables the eight low button bits of enabledMask.
		enabledMask = 255;
	}

	/**
	 * Per-tick HUD update: countdowns that run only while not paused, then timers, letterbox,
	 * message queue and the enabled flag, then the input handler of currentMode. A message queued
	 * by a countdown here can show in the same call when none is playing, since advanceTextQueue
	 * runs afterwards.
	 */
	public static void updateFrame() {
		if (cooldownTimer > 0) {
			--cooldownTimer;
		}
		// While World.scriptsPaused is set, upgrade progress, the delayed strike, power recharge
		// and progressValue all hold still.
		if (!World.scriptsPaused) {
			for (int i = 0; i < 6; ++i) {
				for (int j = 0; j < 2; ++j) {
					// Only upgrades in progress, 0 and above, tick; -1, -2 and -3 are left as they
					// are.
					if (requirements[i][j] > -1) {
						// World.freeBuild finishes any running upgrade at once.
						if (World.freeBuild) {
							requirements[i][j] = -1;
						} else {
							// 4 per tick, clamped at -1: a base upgrade started at 1003 reaches -1
							// after 251 ticks; one started at 3505 takes 877 ticks, the last step
							// clamped from -3.
							requirements[i][j] -= 4;
							if (requirements[i][j] < -1) {
								requirements[i][j] = -1;
							}
						}
						// This block runs once per upgrade, since on later ticks the value is -1
						// and fails the test above.
						if (requirements[i][j] == -1) {
							if (i == 0) {
								World.upgradeTier(0);
							} else {
								// Other rows set their bit in World.hintMask from slotBitIndex,
								// which maps each row and column to the bit also used as the
								// World.getExtraStat key for its prices; row 0 raises the player's
								// tier instead.
								World.hintMask |= 1 << slotBitIndex[World.levelVariant][i][j];
							}
							if (i != 0) {
								// Message 867 gets a suffix string chosen by row: 35 minus the row
								// plus 1 for levelVariant 0, so row 2 gives 34, and 40 minus the
								// row plus 1 for levelVariant 1.
								int o = 35;
								if (World.levelVariant == 1) {
									o = 40;
								}
								queueText(867, o - i + 1, 50, false);
							}
						}
					}
				}
			}
			// handleInput sets World.pendingEvent to 2, so the strike on all units comes on the
			// second unpaused tick after.
			if (World.pendingEvent > 0) {
				World.pendingEvent--;
				if (World.pendingEvent == 0) {
					World.strikeAllUnits(0);
				}
			}
			// Recharge runs only while currentMode is below 4, so states 4 to 8 freeze it. On
			// reaching 0 the ready message 865 names the power through string 53 plus its id, the
			// same name id drawSlotInfo uses.
			for (int i2 = 0; i2 < 16; i2++) {
				if (hpValues[i2] > 0 && currentMode < 4) {
					hpValues[i2]--;
					if (hpValues[i2] == 0) {
						queueText(865, 53 + i2, 50, false);
					}
				}
			}
			// progressValue holds still in state 4.
			if (progressValue > 0 && currentMode != 4) {
				progressValue--;
			}
		}
		if (lastMode != World.mode) {
			lastMode = World.mode;
		}
		// These four run every tick whatever currentMode is; checkLowResources refreshes the
		// enabled flag read by the highlight drawing.
		updateTimers();
		animateLetterbox();
		advanceTextQueue();
		checkLowResources();
		// State 0 moves straight to state 1, so it lasts one tick. States 0 to 4 call
		// advanceAnimation; states 5 to 8 do not, and updateState advances animFrame itself.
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
				// State 5 always unpauses, and key 32 held then calls World.enterMode under the
				// same three conditions renderFrame checks before showing its prompt.
				if (World.scriptsPaused) {
					World.scriptsPaused = false;
				}
				if (GameCanvas.isKeyHeld(32) && World.levelStarted && World.mode == 0 && MathUtil.moveCounter <= 0) {
					World.enterMode();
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

	/**
	 * Draws the HUD for currentMode; the right-hand prompt with string 7 is drawn last in every
	 * state, so it lies on top.
	 */
	public static void renderFrame(SdkGraphics g) {
		switch (currentMode) {
			case 0 :
				TutorialManager.render(g);
				break;
			case 1 :
				render(g, true);
				TutorialManager.render(g);
				drawLetterbox(g);
				break;
			case 2 :
				render(g);
				TutorialManager.render(g);
				break;
			case 3 :
				render(g, false);
				drawOverlay(g);
				TutorialManager.render(g);
				// Aiming adds the left prompt with string 4.
				drawPrompt(GameUtils.getString(4, GameApp.textBuffer), true, 0, true, true, 0);
				break;
			case 4 :
				// While the letterbox is on, the message box state shows only the letterbox and
				// the message box, not the HUD panels.
				if (!letterboxOn) {
					drawMessage(g);
					drawPauseMenu(g);
					drawRadar(g);
					drawHud(g);
				}
				TutorialManager.render(g);
				drawLetterbox(g);
				MessageBox.render(g);
				break;
			case 5 :
				TutorialManager.render(g);
				drawLetterbox(g);
				// The same conditions updateFrame checks before accepting key 32, so the prompt
				// only shows when the key works.
				if (World.levelStarted && World.mode == 0 && MathUtil.moveCounter <= 0) {
					drawPrompt(GameUtils.getString(12, GameApp.textBuffer), true, 0, true, true, 0);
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
		drawPrompt(GameUtils.getString(7, GameApp.textBuffer), false, 0, true, true, 0);
	}

	/**
	 * Switches to a new top-level state. Each case runs entry steps while currentMode still holds
	 * the old state, which state 7 reads to keep its cursor when coming back from state 8;
	 * currentMode is stored only at the end. Only state 2 reads the reset flag.
	 */
	public static void setState(int state, boolean reset) {
		if (currentMode == state) {
			return;
		}
		switch (state) {
			case 1 :
				GameApp.setGameTrackball();
				disableLetterbox();
				World.messageOverlay = 0;
				break;
			case 2 :
				GameApp.setMenuTrackball();
				savedX = GameController.scrollX;
				savedY = GameController.scrollY;
				// A tab key held on entry opens that tab directly, if bit 2 or 4 of enabledMask
				// allows it.
				if (GameCanvas.isKeyHeld(131072) && (enabledMask & 2) != 0) {
					selectedSlot = 0;
					setMode(0);
				} else if (GameCanvas.isKeyHeld(16384) && (enabledMask & 4) != 0) {
					// While paused with World.scriptLock clear, doneFlags bit 4 records that the
					// second tab button was used, so render(g, boolean) stops highlighting it.
					if (!World.scriptLock && World.scriptsPaused) {
						doneFlags |= 4;
					}
					selectedSlot = 1;
					setMode(0);
				}
				// Rebuilds the lists first so the cursor resets below see the current counts.
				rebuildSlotMasks();
				for (int i = 0; i < 2; i++) {
					if (reset) {
						resetCursor(i);
					}
				}
				// Set directly so the panel always opens on the list sub-mode, even when no tab
				// key was held and setMode was not called.
				cursorIndex = 0;
				disableLetterbox();
				break;
			case 3 :
				GameApp.setMenuTrackball();
				disableLetterbox();
				// The previous group is kept in savedGroup before a 0 group is forced to 1.
				savedGroup = World.selectedGroup;
				if (World.selectedGroup == 0) {
					World.selectedGroup = 1;
				}
				break;
			case 4 :
				PlayerController.targetLocked = false;
				// The message box state starts with no target, selection or destination.
				PlayerController.selectedIndex = -1;
				PlayerController.destX = -1;
				PlayerController.destY = -1;	
				break;
			case 5 :
				PlayerController.targetLocked = false;
				enableLetterbox();
				GameCanvas.setKeyState(2);
				break;
			case 6 :
				GameApp.setMenuTrackball();
				inGameFlag = true;
				PlayerController.targetLocked = false;
				// The minimap always opens on info bar page 1.
				menuDepth = 1;
				int s = 0;
				int e = 0;
				// Counts active grid slots whose field 8 is 1, stopping at 2 because only whether
				// any exist matters.
				for (int i2 = 0; i2 < 10 && e < 2; ++i2) {
					if (Grid.isSlotActive(i2) && Grid.getSlotField(i2, 8) == 1) {
						e++;
					}
				}
				if (e == 0) {
					hudTextId = 665;
				} else {
					hudTextId = 664;
				}
				// Restarts the label scroll of both rows with a 28-tick rest.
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
				GameApp.setMenuTrackball();
				// Coming back from the purchase screen keeps the menu position and the
				// controller's target; any other entry clears the target and starts at the base
				// row.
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
				// The marquee restarts on every entry.
				scrollOffset = 0;
				break;
			case 8 :
			default :
				break;
		}
		currentMode = state;
	}

	/**
	 * Makes one entry available and rebuilds the lists; the cursors keep their indices.
	 */
	public static void setSlotBit(int which, int bit) {
		int k = 0;
		barValues[which] |= 1 << bit;
		rebuildSlotMasks();
	}

	/**
	 * Removes one entry and rebuilds the lists; both cursors are reset because list indices shift
	 * once an entry is gone.
	 */
	public static void clearSlotBit(int which, int bit) {
		int k = 0;
		barValues[which] &= ~(1 << bit);
		rebuildSlotMasks();
		for (int i = 0; i < 2; i++) {
			resetCursor(i);
		}
	}

	/**
	 * Maps a list position to its barValues bit for the current levelVariant.
	 */
	public static int getSlotBitIndex(int which, int bit) {
		return faceTable[which][World.levelVariant][bit];
	}

	/**
	 * Number of positions scanned for a side in the current levelVariant.
	 */
	public static int getSlotLimit(int which) {
		return slotLimitByMode[which * 2 + World.levelVariant];
	}

	/**
	 * Rebuilds slotData and slotCounts for both sides. Each position below the side's limit is
	 * mapped through faceTable to a barValues bit; set bits become list entries, stored as the bit
	 * number when the player's tier allows and with 50 added when it does not. Side 0's first
	 * three positions read bits 17 higher and are stored without that 17. For side 1 the recharge
	 * counters in hpValues are then synced with the new list.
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
				// Example: side 0, levelVariant 0, position 0 maps to bit 2, read here as bit 19;
				// if it is set, the entry is stored as 2 and splitIndex grows by one.
				if (i == 0 && bit < 3) {
					ix += 17;
				}
				if ((mask & 1 << ix) != 0) {
					int k = 0;
					// k is the tier the entry needs: 0 for side 0's first three positions and for
					// every side-1 entry, World.getUnitStat(ix, 24) for the rest of side 0.
					switch (i) {
						case 0 :
							if (bit < 3) {
								k = 0;
							} else {
								k = World.getUnitStat(ix, 24);
							}
							break;
					}
					// A needed tier of 3 leaves the entry out of the list entirely.
					if (k == 3) {
						bit++;
						continue;
					}
					boolean seen = true;
					if (World.playerTier < k) {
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
			// For each side-1 id 0 to 15, the last list index holding it decides its counter: not
			// listed or locked gives -1, while a newly available entry gets a full recharge.
			// Counters already running or at 0 are kept, so a rebuild never restarts a recharge.
			if (i == 1) {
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
						// Example: a power stat of 30 gives 420 ticks of recharge.
						hpValues[v] = World.getPowerStat(v, 0)*14;
					}
				}
			}
		}
	}

	/**
	 * Moving from -1 by +1 lands on index 0 and scrolls to the top; with an empty list moveCursor
	 * returns early and the cursor stays -1.
	 */
	public static void resetCursor(int which) {
		cursorPosition[which] = -1;
		cursorScroll[which] = 0;
		moveCursor(which, 1);
	}

	/**
	 * Moves the cursor by delta with wraparound and adjusts cursorScroll to keep it among the
	 * menuRowCount visible rows. Example: with 5 entries, 3 rows and scroll 0, moving from 2 to 3
	 * sets scroll 1; moving up from 0 wraps to 4 with scroll 2.
	 */
	public static void moveCursor(int which, int delta) {
		int d = cursorPosition[which] + delta;
		if (slotCounts[which] == 0) {
			return;
		}
		if (d < 0) {
			d = slotCounts[which] - 1;
		} else if (d >= slotCounts[which]) {
			d = 0;
		}
		if (d < cursorScroll[which]) {
			cursorScroll[which] = (byte) d;
		} else if (d >= cursorScroll[which] + GameApp.menuRowCount) {
			cursorScroll[which] = (byte) (d - GameApp.menuRowCount + 1);
		}
		cursorPosition[which] = (byte) d;
	}

	/**
	 * Switches between the two tabs, wrapping at both ends.
	 */
	public static void cycleTab(int delta) {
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
	 * Picks a camera target inside the ninth of the map given by cursorCell. The focus starts at
	 * the cell centre, then moves to the best unit in slots 0 to 63 that is at least 40 percent
	 * revealed: team 1 beats team 0, and orderType 3 beats other orders on the same team. Without
	 * a team 1 unit, type-13 entities in slots 160 to 445 are compared too. Example: on a 480 px
	 * wide map, cell 5 spans x 160 to 320 and starts at x 240.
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
		int bestIndex = -1;
		short bestHealth = 10000;
		int bestUpgrade = -1;
		// lower priority value wins; among equals, lower health, then higher upgrade charge
		int targetPri = 9;
		for (int i = 0; i < 64; i++) {
			// Skips inactive slots, units under 40 percent revealed and units outside the cell;
			// units of teams other than 0 and 1 pass this test but match neither branch below.
			if (World.entityActive[i] != 1 || World.getRevealedPercent(((Unit) World.entities[i]).getBounds()) < 40 || ((Unit) World.entities[i]).posX < regionLeft || ((Unit) World.entities[i]).posX > regionRight || ((Unit) World.entities[i]).posY < regionTop || ((Unit) World.entities[i]).posY > regionBottom) {
				continue;
			}
			if (((Unit) World.entities[i]).team == 1) {
				// Priority 1 is a team 1 unit with orderType 3, priority 2 any other team 1 unit;
				// a unit with orderType 3 that loses the tie-break at priority 1 does not drop to
				// priority 2.
				if (((Unit) World.entities[i]).orderType == 3 && ((targetPri == 1 && ((bestHealth == ((Unit) World.entities[i]).health && bestUpgrade < ((Unit) World.entities[i]).upgradeCharge) || bestHealth > ((Unit) World.entities[i]).health)) || targetPri > 1)) {
					targetPri = 1;
					bestIndex = i;
					bestHealth = ((Unit) World.entities[i]).health;
					bestUpgrade = ((Unit) World.entities[i]).upgradeCharge;
				} else if (targetPri > 2 || (targetPri == 2 && ((bestHealth == ((Unit) World.entities[i]).health && bestUpgrade < ((Unit) World.entities[i]).upgradeCharge) || bestHealth > ((Unit) World.entities[i]).health))) {
					targetPri = 2;
					bestIndex = i;
					bestHealth = ((Unit) World.entities[i]).health;
					bestUpgrade = ((Unit) World.entities[i]).upgradeCharge;
				}
				continue;
			} else if (((Unit) World.entities[i]).team == 0) {
				// Team 0 units use priorities 6 and 7 the same way, so any team 1 unit in the cell
				// wins over them.
				if (((Unit) World.entities[i]).orderType == 3 && ((targetPri == 6 && ((bestHealth == ((Unit) World.entities[i]).health && bestUpgrade < ((Unit) World.entities[i]).upgradeCharge) || bestHealth > ((Unit) World.entities[i]).health)) || targetPri > 6)) {
					targetPri = 6;
					bestIndex = i;
					bestHealth = ((Unit) World.entities[i]).health;
					bestUpgrade = ((Unit) World.entities[i]).upgradeCharge;
				} else if (targetPri > 7 || (targetPri == 7 && ((bestHealth == ((Unit) World.entities[i]).health && bestUpgrade < ((Unit) World.entities[i]).upgradeCharge) || bestHealth > ((Unit) World.entities[i]).health))) {
					targetPri = 7;
					bestIndex = i;
					bestHealth = ((Unit) World.entities[i]).health;
					bestUpgrade = ((Unit) World.entities[i]).upgradeCharge;
				}
			}
		}
		// A team 1 unit ends the search; a team 0 pick can still be beaten by an entity below.
		if (targetPri <= 2) {
			focusX = World.entities[bestIndex].posX;
			focusY = World.entities[bestIndex].posY;
			return;
		}
		// Type-13 entities with params[0] 0 or 3 take priority 3 when params[1] is 1 and 4 when it
		// is 2, and are skipped for other params[1] values; other type-13 entities take priority
		// 8, which only beats an empty cell. The strict comparisons make the first qualifying
		// entity win.
		for (int i = 160; i < 446; i++) {
			if (World.entityActive[i] == 1 && World.entities[i].type == 13 && World.entities[i].posX >= regionLeft && World.entities[i].posX <= regionRight && World.entities[i].posY >= regionTop && World.entities[i].posY <= regionBottom) {
				if (((GameEntity) World.entities[i]).params[0] == 0 || ((GameEntity) World.entities[i]).params[0] == 3) {
					if (((GameEntity) World.entities[i]).params[1] == 1 && targetPri > 3) {
						bestIndex = i;
						targetPri = 3;
					} else if (((GameEntity) World.entities[i]).params[1] == 2 && targetPri > 4) {
						bestIndex = i;
						targetPri = 4;
					} else if (((GameEntity) World.entities[i]).params[1] == 2 && targetPri > 5) {
						bestIndex = i;
						targetPri = 5;
					}
					continue;
				}
				if (targetPri > 8) {
					bestIndex = i;
					targetPri = 8;
				}
			}
		}
		// Without any target the focus stays at the cell centre, so the camera still jumps there.
		if (targetPri < 9) {
			focusX = World.entities[bestIndex].posX;
			focusY = World.entities[bestIndex].posY;
			return;
		}
	}

	/**
	 * Info bar page of the minimap: 1 and 2 list grid markers whose field 8 is 0 or 1, and any
	 * other value shows the symbol legend.
	 */
	public static int menuDepth;
	/**
	 * bonusPending with bonusValue frames draws a highlight frame around page 2 of the info bar;
	 * drawHud lowers bonusValue once per drawn frame and ends the highlight at 0.
	 */
	public static boolean bonusPending = false;
	public static short bonusValue = 14;

	// slot selector state
	public static boolean aiming = false;
	/**
	 * Counts the calls until the camera jump started by a cell pick; aiming stays true meanwhile
	 * and blocks the rest of updateState's input.
	 */
	public static int maxSlots = 6;

	public static void updateTimers2() {
		dragStartX++;
		dragStartX %= 42;

		animFrame++;
		animFrame %= 8;

		if (cooldownA > 0) {
			cooldownA--;
		} else if (fadeOutFlag) {
			if (menuDepth == 1) {
				if ((meterA1 -= 3) <= 0) {
					cooldownA = 28;
					meterA1 = 0;
				}
			} else if (menuDepth == 2) {
				if ((meterA2 -= 3) <= 0) {
					cooldownA = 28;
					meterA2 = 0;
				}
			}
		}

		if (cooldownB > 0) {
			cooldownB--;
		} else if (menuOpenFlag) {
			if (menuDepth == 1) {
				if ((meterB1 -= 3) <= 0) {
					cooldownB = 28;
					meterB1 = 0;
				}
			} else if (menuDepth == 2) {
				if ((meterB2 -= 3) <= 0) {
					cooldownB = 28;
					meterB2 = 0;
				}
			}
		}

		if (GameCanvas.isKeyPressed(0x20)) {
			menuDepth++;
			cooldownA = 28;
			cooldownB = 28;
			meterA2 = 0;
			meterA1 = 0;
			meterB2 = 0;
			meterB1 = 0;
			fadeOutFlag = false;
			menuOpenFlag = false;

			// skip the second page when no unit of type 1 exists
			if (menuDepth == 2) {
				int _slot = 0;
				int _unitCount = 0;
				for (int _k = 0; _k < 0xA && _unitCount < 2; _k++) {
					if (Grid.isSlotActive(_k) && Grid.getSlotField(_k, 8) == 1) {
						_unitCount++;
					}
				}
				if (_unitCount == 0) {
					menuDepth++;
				}
			}

			if (menuDepth >= 3) {
				menuDepth = 1;
			}
		} else if (GameCanvas.isKeyPressed(0x80040)) {
			GameMenu.leaveScreen();
			GameMenu.setScreen(3);
		}
	}

	public static void updateState(boolean pResume) {
		dragStartX++;
		dragStartX %= 42;

		if (inGameFlag || dragStartX % 14 == 0) {
			pResume = false;
			inGameFlag = false;
			TileMap.buildMinimap(pResume);
		}

		animFrame++;
		animFrame %= 8;

		if (cooldownA > 0) {
			cooldownA--;
		} else if (fadeOutFlag) {
			if (menuDepth == 1) {
				if ((meterA1 -= 3) <= 0) {
					cooldownA = 28;
					meterA1 = 0;
				}
			} else if (menuDepth == 2) {
				if ((meterA2 -= 3) <= 0) {
					cooldownA = 28;
					meterA2 = 0;
				}
			}
		}

		if (cooldownB > 0) {
			cooldownB--;
		} else if (menuOpenFlag) {
			if (menuDepth == 1) {
				if ((meterB1 -= 3) <= 0) {
					cooldownB = 28;
					meterB1 = 0;
				}
			} else if (menuDepth == 2) {
				if ((meterB2 -= 3) <= 0) {
					cooldownB = 28;
					meterB2 = 0;
				}
			}
		}

		if (!aiming) {
			if (inputLocked || GameCanvas.isKeyHeld(0x80020)) {
				setState(1, true);

				if (World.scriptsPaused) {
					bonusPending = false;
					bonusValue = 0;
					World.flagA = false;
					World.flagB = false;
				}
			} else if (GameCanvas.isKeyPressed(0x20010)) {
				menuDepth++;
				cooldownA = 28;
				cooldownB = 28;
				meterA2 = 0;
				meterA1 = 0;
				meterB2 = 0;
				meterB1 = 0;
				fadeOutFlag = false;
				menuOpenFlag = false;

				if (!World.scriptLock && World.scriptsPaused && !World.flagA) {
					World.flagB = false;
				}
				if (!World.scriptLock && World.scriptsPaused && World.flagA) {
					bonusPending = true;
					bonusValue = 0xE;
					World.flagA = false;
				}
				if (menuDepth == 2) {
					int _pickedOne = 0;
					int _pickCount = 0;
					for (int _k = 0; _k < 0xA && _pickCount < 2; _k++) {
						if (Grid.isSlotActive(_k) && Grid.getSlotField(_k, 8) == 1) {
							_pickCount++;
						}
					}
					if (_pickCount == 0) {
						menuDepth++;
					}
				}

				if (menuDepth >= 3) {
					menuDepth = 0;
				}
			} else if (GameCanvas.isKeyPressed(0x1FF00) && !pResume) {
				if (!World.scriptLock && World.scriptsPaused) {
					bonusPending = false;
					bonusValue = 0;
					World.flagA = false;
					World.flagB = false;
				}
				cursorCell = -1;
				for (int _j = 0; _j < 0xA; _j++) {
					if (GameCanvas.isKeyPressed(0x80 << _j)) {
						cursorCell = (byte) _j;
						break;
					}
				}
				pickNearestTarget();

				if (focusX != -1 && focusY != -1) {
					aiming = true;
					maxSlots = 6;
				}
			}
		}

		if (pResume && dragStartX % 42 == 0) {
			menuDepth++;
			if (menuDepth == 2) {
				int _slot = 0;
				int _unitCount = 0;
				for (int _k = 0; _k < 0xA && _unitCount < 2; _k++) {
					if (Grid.isSlotActive(_k) && Grid.getSlotField(_k, 8) == 1) {
						_unitCount++;
					}
				}
				if (_unitCount == 0) {
					menuDepth++;
				}
			}

			if (menuDepth >= 3) {
				menuDepth = 0;
			}
		}

		// maxSlots drops by one on every call while above zero. Aiming sets it to 6, so the camera
		// centres on focusX/focusY six calls later. Subtracting half the play area puts that point
		// in the middle of the view.
		if (maxSlots <= 0 && aiming) {
			GameController.scrollTo(
				focusX - GameApp.viewWidth / 2,
				focusY - GameApp.viewHeight / 2
			);
			setState(1, true);
			aiming = false;
			cursorCell = -1;
		} else if (maxSlots > 0) {
			maxSlots--;
		}
	}

    public static boolean enabled = true;




    // Grid state tracking
    public static byte[] gridConnState = new byte[2];

    /**
     * Draws the minimap overview and the info bar beneath it.
     */
    public static void drawHud(SdkGraphics g, boolean meterA1On, boolean altPromptMode) {
        Sprite sprW = SpriteLoader.sprites[31];

        // --- Compute minimap area ---

        int viewTop = 20;
        int viewW = GameApp.screenWidth - 20;
        int viewH = GameApp.screenHeight - 100 - 20;

        int mapPixW = TileMap.collisionWidth;
        int mapPixH = TileMap.collisionHeight;

        // Fit the minimap into the available area with 1000x fixed-point scaling
        int scaleW = (viewW * 1000) / mapPixW;
        int scaleH = (viewH * 1000) / mapPixH;
        int scale = (scaleW <= scaleH) ? scaleW : scaleH;

        int scaledW = (mapPixW * scale) / 1000;
        int scaledH = (mapPixH * scale) / 1000;
        int offsetX = (GameApp.screenWidth - scaledW) / 2;
        int offsetY = viewTop + (viewH - scaledH) / 2;

        g.setClip(offsetX, offsetY, scaledW, scaledH);
        g.drawImage(TileMap.minimapImage, offsetX, offsetY, 0);

        // Full-map scale (computed, not used further)
        int sw;
        int fullScaleW = (viewW * 1000) / TileMap.mapTileWidth;
        int fullScaleH = (viewH * 1000) / TileMap.mapTileHeight;
        if (fullScaleW <= fullScaleH) {
            sw = (viewW * 1000) / TileMap.mapTileWidth;
        } else {
            sw = (viewH * 1000) / TileMap.mapTileHeight;
        }

        SdkString chName = new SdkString("");

        if (!meterA1On && !altPromptMode) {
            // Draw grid lines (vertical and horizontal thirds)
            g.setColor(36066);
            // Vertical lines
            g.drawLine(scaledW / 3 + offsetX, offsetY, scaledW / 3 + offsetX, offsetY + scaledH);
            g.drawLine(scaledW * 2 / 3 + offsetX, offsetY, scaledW * 2 / 3 + offsetX, offsetY + scaledH);
            // Horizontal lines
            g.drawLine(offsetX, offsetY + scaledH / 3, offsetX + scaledW, offsetY + scaledH / 3);
            g.drawLine(offsetX, offsetY + scaledH * 2 / 3, offsetX + scaledW, offsetY + scaledH * 2 / 3);

            // Label the nine regions
            // Row 1 (top)
            GameUtils.setFont(GameApp.fonts[0]);
            chName = GameUtils.getString(696, chName);
            GameUtils.drawString(chName, scaledW / 3 + offsetX - 2, offsetY + scaledH / 3 - 0, 40);
            chName = GameUtils.getString(697, chName);
            GameUtils.drawString(chName, scaledW * 2 / 3 + offsetX - 2, offsetY + scaledH / 3 - 0, 40);
            chName = GameUtils.getString(698, chName);
            GameUtils.drawString(chName, scaledW + offsetX - 2, offsetY + scaledH / 3 - 0, 40);
            // Row 2 (middle)
            chName = GameUtils.getString(699, chName);
            GameUtils.drawString(chName, scaledW / 3 + offsetX - 2, offsetY + scaledH * 2 / 3 - 0, 40);
            chName = GameUtils.getString(700, chName);
            GameUtils.drawString(chName, scaledW * 2 / 3 + offsetX - 2, offsetY + scaledH * 2 / 3 - 0, 40);
            chName = GameUtils.getString(701, chName);
            GameUtils.drawString(chName, scaledW + offsetX - 2, offsetY + scaledH * 2 / 3 - 0, 40);
            // Row 3 (bottom)
            chName = GameUtils.getString(702, chName);
            GameUtils.drawString(chName, scaledW / 3 + offsetX - 2, offsetY + scaledH - 0, 40);
            chName = GameUtils.getString(703, chName);
            GameUtils.drawString(chName, scaledW * 2 / 3 + offsetX - 2, offsetY + scaledH - 0, 40);
            chName = GameUtils.getString(704, chName);
            GameUtils.drawString(chName, scaledW + offsetX - 2, offsetY + scaledH - 0, 40);
        }

        // --- Draw units on minimap ---

        int colorTeam1;

        if (World.levelVariant == 0) {
            colorTeam1 = 16711680;
        } else {
            colorTeam1 = 16751360;
        }

        // -- Units (slots 0-63) --
        for (int s = 0; s < 64; s++) {
            if (World.entityActive[s] != 1) continue;
            Unit u = (Unit) World.entities[s];
            if (u.health <= 0) continue;
            if ((u._flags & 0x10) != 0) continue;

            if (GameApp.fogEnabled && !meterA1On) {
                if (u.team != 0 && !u.visible) continue;
            }

            int px = offsetX + (u.posX * scaledW) / TileMap.mapPixelWidth;
            int py = offsetY + (u.posY * scaledH) / TileMap.mapPixelHeight;

            applyState(sprW, u.team);
            int frame;

            if (u.phase == 0) {
                // Standing still
                if (u.type2 == 0xb || u.type2 == 0xc || u.type2 == 0xd || u.type2 == 10 || u.type2 == 0xe) {
                    if (u.team == 0 || u.team == 3) {
                        // Each symbol has two frames 21 apart (3/24, 4/25, 6/27, 14/35, and 1/22,
                        // 5/26, 2/23 below). Side 0 picks the lower one. Teams 0 and 3 follow
                        // World.levelVariant; all other teams follow World.levelSub.
                        frame = World.levelVariant == 0 ? 4 : 25;
                    } else {
                        frame = World.levelSub == 0 ? 4 : 25;
                    }
                } else {
                    if (u.team == 0 || u.team == 3) {
                        frame = World.levelVariant == 0 ? 3 : 24;
                    } else {
                        frame = World.levelSub == 0 ? 3 : 24;
                    }
                }
            } else {
                // Moving — frame follows the heading to the target
                int udx = ((GameEntity) u).params[0] - u.posX;
                int udy = ((GameEntity) u).params[1] - u.posY;
                int dir = GameEntity.directionFromDelta(udx, udy);

                if (u.type2 == 0xb || u.type2 == 0xc || u.type2 == 0xd || u.type2 == 10 || u.type2 == 0xe) {
                    if (u.team == 0 || u.team == 3) {
                        frame = World.levelVariant == 0 ? dir + 6 : dir + 27;
                    } else {
                        frame = World.levelSub == 0 ? dir + 6 : dir + 27;
                    }
                } else {
                    if (u.team == 0 || u.team == 3) {
                        frame = World.levelVariant == 0 ? dir + 14 : dir + 35;
                    } else {
                        frame = World.levelSub == 0 ? dir + 14 : dir + 35;
                    }
                }
            }

            // Highlight own units
            if (u.team == 0) {
                if (u.selectedFlag)
                    g.setColor(65280);
                else
                    g.setColor(colorTeam1);

                // hitTimer counts down one per draw while it is 0 or more. The ring grows by 2 or 3
                // mod 12. When it reaches -1 the phase and attacking are cleared in the same call.
                // Values below -1 leave the unit untouched.
                if (u.hitTimer >= 0) {
                    u.hitTimer--;
                    u.spareDir += 2 + (animFrame & 1);
                    u.spareDir %= 12;
                    if (!u.attacking) {
                        g.setColor(colorTeam1);
                        int ring = 0;
                        int radius = u.spareDir;
                        while (ring < 2) {
                            // Each ring is four bars of length half, centred at distance half from
                            // the unit. With spareDir 8, ring one has half 4 and ring two has
                            // half 8.
                            int half = radius / 2;
                            for (int line = 0; line < 1; line++) {
                                g.drawLine(px - half / 2, py - half + line, px + half / 2, py - half + line);
                                g.drawLine(px - half / 2, py + half + line, px + half / 2, py + half + line);
                                g.drawLine(px - half + line, py - half / 2, px - half + line, py + half / 2);
                                g.drawLine(px + half + line, py - half / 2, px + half + line, py + half / 2);
                            }
                            ring++;
                            radius += u.spareDir;
                        }
                    }
                    if (animFrame < 4) {
                        g.setColor(65280);
                    } else {
                        g.setColor(colorTeam1);
                    }
                }
                if (u.hitTimer == -1) {
                    u.spareDir = 0;
                    u.attacking = false;
                }
            }

            if (meterA1On) {
                if (u.team == 0) {
                    sprW.drawFrame(frame, px, py, 0);
                } else {
                    if (u.type2 == 0xb || u.type2 == 0xc || u.type2 == 0xd || u.type2 == 10 || u.type2 == 0xe) {
                        sprW.drawFrame(frame, px, py, 0);
                    }
                }
            } else {
                sprW.drawFrame(frame, px, py, 0);
            }
        }

        // -- Units (slots 64-159) --
        for (int s = 64; s < 160; s++) {
            if (World.entityActive[s] != 1) continue;
            Unit2 u2 = (Unit2) World.entities[s];
            if (u2.health <= 0) continue;
            if ((u2._flags & 0x10) != 0) continue;

            // A unit is skipped when fogEnabled is set and either meterA1On is on or it is a
            // non-own unit that is not active. So with both fogEnabled and meterA1On set, no unit
            // in slots 64-159 is drawn; the meterA1On branch below only runs while fogEnabled is
            // off.
            if (!(!GameApp.fogEnabled || (u2.team == 0 || u2.active) && !meterA1On))
                continue;

            int px = offsetX + (u2.posX * scaledW) / TileMap.mapPixelWidth;
            int py = offsetY + (u2.posY * scaledH) / TileMap.mapPixelHeight;
            applyState(sprW, u2.team);

            if (u2.team == 0) {
                g.setColor(colorTeam1);
                if (u2.hitFlash >= 0) {
                    u2.hitFlash--;
                    u2.idleCounter += animFrame % 2;
                    u2.idleCounter %= 12;
                    if (!u2.hurt) {
                        // Selection crosshair
                        int ring = 0;
                        int radius = u2.idleCounter;
                        while (ring < 2) {
                            int half = radius / 2;
                            g.drawLine(px - half / 2, py - half, px + half / 2, py - half);
                            g.drawLine(px - half / 2, py + half, px + half / 2, py + half);
                            g.drawLine(px - half, py - half / 2, px - half, py + half / 2);
                            g.drawLine(px + half, py - half / 2, px + half, py + half / 2);
                            ring++;
                            radius += u2.idleCounter;
                        }
                    }
                    if (animFrame < 4) {
                        g.setColor(65280);
                    } else {
                        g.setColor(colorTeam1);
                    }
                }
                if (u2.hitFlash == -1) {
                    u2.idleCounter = 0;
                    u2.hurt = false;
                }
            }
            int frameG = u2.variant == 0 ? 1 : 22;
            if (u2.team == 2) frameG = 0;
            if (meterA1On) {
                if (u2.team == 0) {
                    sprW.drawFrame(frameG, px, py, 0);
                }
            } else {
                sprW.drawFrame(frameG, px, py, 0);
            }
        }

        // -- Entities of type 13 (slots 160-445) --
        for (int s = 160; s < 446; s++) {
            if (World.entityActive[s] != 1) continue;
            GameEntity bldg = World.entities[s];
            if (bldg.type != 0xd) continue;
            if (bldg.params[0] != 0 && bldg.params[0] != 3
                    && bldg.params[0] != 2) continue;
            if (bldg.params[0] == 2 && bldg.params[3] <= 0) continue;

            int frameB = 0;
            applyState(sprW, (byte) 0);
            int px = offsetX + (bldg.posX * scaledW) / TileMap.mapPixelWidth;
            int py = offsetY + (bldg.posY * scaledH) / TileMap.mapPixelHeight;

            if (bldg.params[1] == 0) {
                applyState(sprW, (byte) bldg.params[1]);
                frameB = World.levelVariant == 0 ? 5 : 26;
            } else if (bldg.params[1] == 1 && World.isRevealed(bldg.posX, bldg.posY)) {
                applyState(sprW, (byte) bldg.params[1]);
                frameB = World.levelSub == 0 ? 5 : 26;
            }

            if (meterA1On) {
                if (bldg.params[1] == 0) {
                    sprW.drawFrame(frameB, px, py, 0);
                } else {
                    sprW.drawFrame(0, px, py, 0);
                }
            } else {
                sprW.drawFrame(frameB, px, py, 0);
            }
        }

        // -- Grid markers (blink when meterA1On is set) --
        if (dragStartX % 14 != 0 && meterA1On || !meterA1On) {
            for (int s = 0; s < 10; s++) {
                if (!Grid.isSlotActive(s)) continue;

                int gridAnchorX = Grid.getSlotField(s, 4);
                int gridAnchorY = Grid.getSlotField(s, 5);

                int px, py;
                if (Grid.getSlotField(s, 3) == 0) {
                    px = offsetX + (gridAnchorX * scaledW) / TileMap.mapPixelWidth;
                    py = offsetY + (gridAnchorY * scaledH) / TileMap.mapPixelHeight;
                } else {
                    GameEntity tu = World.findEntityByScriptId(-1, Grid.getSlotField(s, 6));
                    if (tu != null) {
                        px = offsetX + (tu.posX * scaledW) / TileMap.mapPixelWidth;
                        py = offsetY + (tu.posY * scaledH) / TileMap.mapPixelHeight;
                    } else {
                        px = offsetX + (gridAnchorX * scaledW) / TileMap.mapPixelWidth;
                        py = offsetY + (gridAnchorY * scaledH) / TileMap.mapPixelHeight;
                    }
                }

                int menuIdx = Grid.getSlotField(s, 8);
                int actionType = Grid.getSlotField(s, 7);
                int markerFlags = 0;
                if ((py - offsetY) < 0x1e) {
                    markerFlags = 3;
                }
                if (menuIdx == 0 && menuDepth == 1) {
                    if (actionType == 1 || meterA1On) {
                        sprW.drawFrame(43, px, py, markerFlags);
                    }
                } else if (menuIdx == 1 && menuDepth == 2) {
                    if (actionType == 1 || meterA1On) {
                        sprW.drawFrame(45, px, py, markerFlags);
                    }
                }
            }
        }

        // --- Camera viewport indicator ---
        g.setClip(offsetX, offsetY, scaledW, scaledH);
        int camViewX = (GameController.scrollX * scaledW) / TileMap.mapPixelWidth;
        int camViewY = (GameController.scrollY * scaledH) / TileMap.mapPixelHeight;
        // The width is taken as the difference of the two mapped edges, not as viewWidth scaled
        // alone, so the rectangle's edges round the same way as the unit positions mapped by the
        // same formula.
        int camViewW = ((GameController.scrollX + GameApp.viewWidth) * scaledW) / TileMap.mapPixelWidth - camViewX;
        int camViewH = ((GameController.scrollY + GameApp.viewHeight) * scaledH) / TileMap.mapPixelHeight - camViewY;

        g.setColor(65535);
        if (!meterA1On && !altPromptMode) {
            g.drawRect(offsetX + camViewX, offsetY + camViewY, camViewW, camViewH);
        }

        // --- Blinking frame around the region under the cursor ---
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        if (aiming) {
            int cellX = 0, cellY = 0;
            switch (cursorCell) {
                case 1: cellX = 0;                             cellY = 0;                                break;
                case 2: cellX = scaledW / 3;                   cellY = 0;                                break;
                case 3: cellX = (scaledW * 2) / 3;             cellY = 0;                                break;
                case 4: cellX = 0;                             cellY = scaledH / 3;                      break;
                case 5: cellX = scaledW / 3;                   cellY = scaledH / 3;                      break;
                case 6: cellX = (scaledW * 2) / 3;             cellY = scaledH / 3;                      break;
                case 7: cellX = 0;                             cellY = (scaledH * 2) / 3;                break;
                case 8: cellX = scaledW / 3;                   cellY = (scaledH * 2) / 3;                break;
                case 9: cellX = (scaledW * 2) / 3;             cellY = (scaledH * 2) / 3;                break;
                default: break;
            }
            g.setColor(65535);
            if ((GameApp.frameCounter % 2) == 0) {
                g.drawRect(cellX + offsetX, cellY + offsetY, scaledW / 3, scaledH / 3);
            }
        }

        // Prompt text with the lower left region blinking
        if (!bonusPending && !World.sidebarEnabled && World.powersEnabled) {
            GameUtils.setFont(GameApp.fonts[0]);
            chName = GameUtils.getString(141, chName);
            GameUtils.drawString(chName, GameApp.screenWidth / 2, 10, 3);
            int cellX = 0;
            int cellY = (scaledH * 2) / 3;
            g.setColor(65535);
            if ((GameApp.frameCounter % 2) == 0) {
                g.drawRect(cellX + offsetX, cellY + offsetY, scaledW / 3, scaledH / 3);
            }
        }

        // --- Minimap frame ---
        g.setColor(36066);
        g.fillRect(offsetX - 1, offsetY - 1, scaledW + 2, 1);
        g.fillRect(offsetX + scaledW, offsetY - 1, 1, scaledH + 2);
        g.fillRect(offsetX - 1, offsetY + scaledH, scaledW + 2, 1);
        g.fillRect(offsetX - 1, offsetY - 1, 1, scaledH + 2);

        // --- Info bar background + border ---
        int barY = offsetY + scaledH;
        g.setClip(offsetX, barY, scaledW, 65);
        for (int tilex = 0; tilex < (scaledW / 8) + 1; tilex++) {
            for (int tiley = 0; tiley < 9; tiley++) {
                SpriteLoader.sprites[9].drawFrame(136, offsetX + tilex * 8, barY + tiley * 8, 0);
            }
        }
        g.setClip(offsetX - 1, barY - 1, scaledW + 2, 67);
        g.drawRect(offsetX - 1, barY - 1, scaledW + 1, 66);

        // --- Info bar contents ---
        g.setClip(offsetX, barY, scaledW, 65);
        GameUtils.setFont(GameApp.fonts[0]);

        switch (menuDepth) {
            case 1: {
                // List 1 markers with auto-scrolling labels
                int textY = barY;
                SdkString ch = GameUtils.getString(661, chName);
                GameUtils.drawString(ch, offsetX + 8, textY, 0);
                textY += 14;
                GameUtils.setFont(GameApp.fonts[4]);

                int drawnCt = 0;
                for (int i = 0; i < 10 && drawnCt < 2; i++) {
                    g.setClip(offsetX, barY, scaledW, 65);
                    if (!Grid.isSlotActive(i)) continue;
                    if (Grid.getSlotField(i, 8) != 0) continue;
                    int strIdx = Grid.getSlotField(i, 1);
                    if (strIdx < 0) continue;

                    int iconX = offsetX + 8;
                    if (Grid.getSlotField(i, 7) == 2) {
                        sprW.drawFrame(53, iconX, textY + 11, 0);
                    } else {
                        sprW.drawFrame(50, iconX, textY + 11, 0);
                    }
                    iconX += 8;

                    // Draw label with auto-scroll for long text
                    ch = GameUtils.getString(strIdx, ch);
                    int textWidth = GameUtils.stringWidth(ch) + 16;
                    if (textWidth > scaledW && (drawnCt == 0 && meterA1 == 0 && cooldownA <= 0
                            || drawnCt == 1 && meterB1 == 0 && cooldownB <= 0)) {
                        int overflow = textWidth - scaledW;
                        if (drawnCt == 0) fadeOutFlag = true;
                        else menuOpenFlag = true;
                        if (drawnCt == 0) {
                            meterA1 = overflow;
                            cooldownA = 28;
                        } else {
                            meterB1 = overflow;
                            cooldownB = 28;
                        }
                    }

                    int scrollBase = 0;
                    if (drawnCt == 0) {
                        if (fadeOutFlag) scrollBase = textWidth - scaledW - meterA1;
                    } else if (menuOpenFlag) {
                        scrollBase = textWidth - scaledW - meterB1;
                    }

                    g.setClip(iconX, barY, scaledW - 16, 65);
                    GameUtils.drawString(ch, iconX - scrollBase, textY + 2, 0);
                    textY += 14;
                    drawnCt++;
                }

                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                if (altPromptMode) {
                    drawPrompt(GameUtils.getString(4, SharedState.buffer), false, 0, true, true, 0);
                    if (hudTextId != 665) {
                        drawPrompt(GameUtils.getString(5, SharedState.buffer), true, 0, true, true, 0);
                    }
                } else {
                    if (meterA1On) {
                        drawPrompt(GameUtils.getString(5, GameApp.textBuffer), true, 0, true, true, 0);
                    } else {
                        drawPrompt(GameUtils.getString(4, GameApp.textBuffer), true, 0, true, true, 0);
                    }
                    drawPrompt(GameUtils.getString(7, GameApp.textBuffer), false, 0, true, true, 0);
                }

                if (!World.buildEnabled && World.radarEnabled && World.sidebarEnabled) {
                    if (enabled) {
                        g.setColor(65535);
                        g.drawRect(offsetX - 1, barY - 1, scaledW + 1, 66);
                        g.setColor(16777215);
                    } else {
                        g.setColor(16711680);
                    }
                }

                if (!meterA1On && !altPromptMode) {
                    drawCenteredText(g, GameUtils.getString(hudTextId, GameApp.textBuffer), 0);
                }
                break;
            }

            case 2: {
                // List 2 markers with auto-scrolling labels
                int textY = barY;
                SdkString ch = GameUtils.getString(662, chName);
                GameUtils.drawString(ch, offsetX + 8, textY, 0);
                textY += 14;
                GameUtils.setFont(GameApp.fonts[4]);

                int drawnCt = 0;
                for (int i = 0; i < 10 && drawnCt < 2; i++) {
                    g.setClip(offsetX, barY, scaledW, 65);
                    if (!Grid.isSlotActive(i)) continue;
                    if (Grid.getSlotField(i, 8) != 1) continue;
                    int strIdx = Grid.getSlotField(i, 1);
                    if (strIdx < 0) continue;

                    int iconX = offsetX + 8;
                    if (Grid.getSlotField(i, 7) == 2) {
                        sprW.drawFrame(53, iconX, textY + 11, 0);
                    } else {
                        sprW.drawFrame(51, iconX, textY + 11, 0);
                    }
                    iconX += 8;

                    ch = GameUtils.getString(strIdx, ch);
                    int textWidth = GameUtils.stringWidth(ch) + 16;
                    if (textWidth > scaledW && (drawnCt == 0 && meterA2 == 0 && cooldownA <= 0
                            || drawnCt == 1 && meterB2 == 0 && cooldownB <= 0)) {
                        int overflow = textWidth - scaledW;
                        if (drawnCt == 0) fadeOutFlag = true;
                        else menuOpenFlag = true;
                        if (drawnCt == 0) {
                            meterA2 = overflow;
                            cooldownA = 28;
                        } else {
                            meterB2 = overflow;
                            cooldownB = 28;
                        }
                    }

                    int scrollBase = 0;
                    if (drawnCt == 0) {
                        if (fadeOutFlag) scrollBase = textWidth - scaledW - meterA2;
                    } else if (menuOpenFlag) {
                        scrollBase = textWidth - scaledW - meterB2;
                    }

                    g.setClip(iconX, barY, scaledW - 16, 65);
                    GameUtils.drawString(ch, iconX - scrollBase, textY + 2, 0);
                    textY += 14;
                    drawnCt++;
                }

                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                if (altPromptMode) {
                    drawPrompt(GameUtils.getString(4, SharedState.buffer), false, 0, true, true, 0);
                    drawPrompt(GameUtils.getString(5, SharedState.buffer), true, 0, true, true, 0);
                } else {
                    if (meterA1On) {
                        drawPrompt(GameUtils.getString(5, GameApp.textBuffer), true, 0, true, true, 0);
                    } else {
                        drawPrompt(GameUtils.getString(4, GameApp.textBuffer), true, 0, true, true, 0);
                    }
                    drawPrompt(GameUtils.getString(7, GameApp.textBuffer), false, 0, true, true, 0);
                }

                // Highlight the bar for a limited number of frames
                if (bonusValue > 0 && bonusPending && !World.buildEnabled && World.radarEnabled) {
                    bonusValue--;
                    if (enabled) {
                        g.setColor(65535);
                        g.drawRect(offsetX - 1, barY - 1, scaledW + 1, 66);
                        g.setColor(16777215);
                    } else {
                        g.setColor(16711680);
                    }
                    if (bonusValue == 0) {
                        bonusPending = false;
                    }
                }

                if (!meterA1On && !altPromptMode) {
                    drawCenteredText(g, GameUtils.getString(665, GameApp.textBuffer), 0);
                }
                break;
            }

            default: {
                // Legend of the minimap symbols
                int textY = barY;
                int textX = offsetX + 8;
                SdkString ch = GameUtils.getString(780, chName);
                GameUtils.drawString(ch, textX, textY, 0);
                textY += 15;
                GameUtils.setFont(GameApp.fonts[4]);
                sprW.drawFrame(47, textX + 7, textY + 7, 0);
                textX += 22;
                ch = GameUtils.getString(770, ch);
                GameUtils.drawString(ch, textX, textY - 1, 0);
                textY += 15;
                textX = offsetX + 8;
                sprW.drawFrame(48, textX + 7, textY + 7, 0);
                textX += 22;
                ch = GameUtils.getString(767, ch);
                GameUtils.drawString(ch, textX, textY - 1, 0);
                textY += 15;
                textX = offsetX + 8;
                sprW.drawFrame(49, textX + 7, textY + 7, 0);
                textX += 22;
                ch = GameUtils.getString(771, ch);
                GameUtils.drawString(ch, textX, textY - 1, 0);

                // Second column
                int colX = offsetX + (scaledW >> 1) + 8;
                int colY = barY + 15;
                int upperIcon = 2;
                int lowerIcon = 23;
                if (World.levelVariant == 1) {
                    upperIcon = 23;
                    lowerIcon = 2;
                }
                sprW.drawFrame(upperIcon, colX + 7, colY + 7, 0);
                colX += 14;
                ch = GameUtils.getString(772, ch);
                GameUtils.drawString(ch, colX, colY - 1, 0);
                colY += 15;
                colX = offsetX + (scaledW >> 1) + 8;
                sprW.drawFrame(lowerIcon, colX + 7, colY + 7, 0);
                colX += 14;
                ch = GameUtils.getString(773, ch);
                GameUtils.drawString(ch, colX, colY - 1, 0);
                colY += 15;
                colX = offsetX + (scaledW >> 1) + 8;
                sprW.drawFrame(52, colX + 7, colY + 7, 0);
                colX += 14;
                GameUtils.drawString(GameUtils.getString(774, ch), colX, colY - 1, 0);

                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                if (meterA1On) {
                    drawPrompt(GameUtils.getString(5, GameApp.textBuffer), true, 0, true, true, 0);
                } else {
                    drawPrompt(GameUtils.getString(4, GameApp.textBuffer), true, 0, true, true, 0);
                }
                drawPrompt(GameUtils.getString(7, GameApp.textBuffer), false, 0, true, true, 0);

                if (!meterA1On) {
                    drawCenteredText(g, GameUtils.getString(663, GameApp.textBuffer), 0);
                }
                break;
            }
        }
    }

    public static byte    barLabelB;
    public static int     cursorIndex2  = 0;

    // ----- Private helpers ------------------------------------------------

    private static void applyState(Sprite sprite, byte state) {
        int v = 0;
        {
            if (state == 0x00)   { v = 0x00; }
            else if (state == 0x1) {
                if (World.levelVariant != World.levelSub) { v = 0x00; }
                else                  { v = 0x1; }
            }
        }
        sprite.setPalette(v);
    }

    // ----- Key handling ---------------------------------------------------

    private static void updateInput2() {
        if (GameCanvas.isKeyPressed(147456) && (enabledMask & 0x2) != 0) {
            // Only allowed when at least one slot of either side holds something.
            byte[] firstSlots = slotData[0];
            byte firstCount = slotCounts[0];
            int hasItems = 0;
            for (int j = 0; j < firstCount; j++) {
                if (firstSlots[j] > 0) {
                    hasItems = 1;
                    break;
                }
            }
            if (hasItems == 0) {
                byte[] secondSlots = slotData[1];
                byte secondCount = slotCounts[1];
                for (int j = 0; j < secondCount; j++) {
                    if (secondSlots[j] > 0) {
                        hasItems = 1;
                        break;
                    }
                }
            }
            if (hasItems != 0) {
                setState(2, true);
            }
        }
        if (GameCanvas.isKeyHeld(1024) && (enabledMask & 0x8) != 0) {
            setState(6, true);
            if (World.scriptsPaused) {
                World.highlightBlink = false;
            }
            return;
        }
        scrollOffset += 3; // marquee advance
        if (!GameCanvas.isKeyPressed(524320) && !GameCanvas.isKeyPressed(65536)) {
            if (GameCanvas.isKeyPressed(4112)) {
                setState(8, true);
            } else if (GameCanvas.isKeyPressed(513)) {
                // Move the selection up to the previous available row.
                if (bonusFlag > 0) {
                    byte item = 0;
                    do {
                        cursor--;
                        if (cursor > 0) {
                            item = faceTable[0][World.levelVariant][3 + cursor - 1];
                        }
                    } while (cursor > 0 && (barValues[0] & 1 << item) == 0);
                    bonusFlag--;
                    return;
                }
                if (firstRow > 0) {
                    if (firstRow - 1 > 0) {
                        for (int row = firstRow - 1; row > 0; row--) {
                            byte item = faceTable[0][World.levelVariant][3 + row - 1];
                            if ((barValues[0] & 1 << item) != 0) {
                                firstRow = row;
                                bonusFlag = 0;
                                cursor = row;
                                return;
                            }
                            if (row == 1) {
                                firstRow = 0;
                                bonusFlag = 0;
                                cursor = 0;
                            }
                        }
                        return;
                    }
                    firstRow = 0;
                    bonusFlag = 0;
                    cursor = 0;
                }
            } else {
                if (GameCanvas.isKeyPressed(32770)) {
                    // Move the selection down to the next available row,
                    // scrolling the list once the third visible row is passed.
                    if (bonusFlag < 2) {
                        for (int row = cursor + 1; row < 6; row++) {
                            byte item = faceTable[0][World.levelVariant][3 + row - 1];
                            if ((barValues[0] & 1 << item) != 0) {
                                cursor = row;
                                bonusFlag++;
                                return;
                            }
                        }
                        return;
                    }
                    for (int row = cursor + 1; row < 6; row++) {
                        byte item = faceTable[0][World.levelVariant][3 + row - 1];
                        if ((barValues[0] & 1 << item) != 0) {
                            cursor = row;
                            for (int top = firstRow + 1; top < row; top++) {
                                byte topItem = faceTable[0][World.levelVariant][3 + top - 1];
                                if ((barValues[0] & 1 << topItem) != 0) {
                                    firstRow = top;
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }
                if (GameCanvas.isKeyPressed(2052)) {
                    if (columnIndex > 0) {
                        columnIndex--;
                    }
                } else if (GameCanvas.isKeyPressed(8200) && columnIndex < 1) {
                    columnIndex++;
                }
            }
            return;
        }
        setState(1, true);
        if (World.scriptsPaused) {
            World.highlightBlink = false;
        }
    }

    // ----- Menu rendering ------------------------------------------------

    private static void drawInfoPanel(SdkGraphics gfx, SdkString text) {
        GameUtils.setFont(GameApp.fonts[0]);
        SpriteLoader.sprites[9].drawFrame(137, 0, 10, 0);
        int width = (GameUtils.stringWidth(text) > 170 ? 170 : GameUtils.stringWidth(text));
        width = (width < 80 ? 80 : width);
        GameMenu.wrapBuffer = GameUtils.wrapText(
            text, GameMenu.wrapBuffer, width, (short) 124);
        gfx.setClip(40, 16, width + 4, (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0]) + 4);
        for (int i = 0; i < (width + 4) / 8 + 1; i++) {
            for (int j = 0; j < (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4) / 8 + 1;
                    j++) {
                SpriteLoader.sprites[9].drawFrame(136, 40 + i * 8, 16 + j * 8, 0);
            }
        }
        gfx.setClip(40, 13, width + 4, GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4 + 6);
        for (int i = -1; i < (width + 4) / 8 + 1 + 1; i++) {
            SpriteLoader.sprites[9].drawFrame(141, 40 + i * 8, 13, 0);
            SpriteLoader.sprites[9].drawFrame(
                141,
                40 + i * 8,
                16 + (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4) + 3,
                2);
        }
        gfx.setClip(37, 16, width + 4 + 6, GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4);
        for (int i = -1; i < (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4) / 8 + 1 + 1;
                i++) {
            SpriteLoader.sprites[9].drawFrame(141, 37, 16 + i * 8, (0x1 << 0) | (0x1 << 1) | (0x1 << 2));
            SpriteLoader.sprites[9].drawFrame(141, 40 + (width + 4) + 3, 16 + i * 8, (0x1 << 2));
        }
        GameUtils.drawWrappedText(text, GameMenu.wrapBuffer, 1,
                   GameMenu.wrapBuffer[0], 40 + width / 2 + 2,
                   18, (0x1 << 0));
        gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        SpriteLoader.sprites[9].drawFrame(142, 40, 13, 0x1);
        SpriteLoader.sprites[9].drawFrame(
            142,
            37,
            16 + (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4),
            (0x1 << 1) | (0x1 << 2));
        SpriteLoader.sprites[9].drawFrame(142, 40 + width + 4, 13, 0);
        SpriteLoader.sprites[9].drawFrame(
            142,
            40 + width + 4,
            16 + (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4) + 3,
            (0x1 << 1));
        gfx.setClip(0, 50, GameApp.screenWidth, 200);
        for (int i = 0; i < 4; i++) {
            SpriteLoader.sprites[9].drawFrame(143, 0, 50 + i * 65, 0);
        }
        gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        for (int i = -1; i < (GameApp.screenWidth + 4) / 8 + 1 + 1; i++) {
            SpriteLoader.sprites[9].drawFrame(141, 4 + -4 + i * 8, 47, 0x0);
            SpriteLoader.sprites[9].drawFrame(141,
                                     4 + -4 + i * 8,
                                     253, (0x1 << 1));
        }
    }

    private static void drawPanelFrame(SdkGraphics gfx, int lineCount) {
        GameUtils.setFont(GameApp.fonts[0]);
        gfx.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4 + (lineCount - 1) * GameUtils.getLineHeight());
        for (int i = 0; i < 22; i++) {
            for (int j = 0;
                    j < (GameUtils.getLineHeight() + 4 + (lineCount - 1) * GameUtils.getLineHeight()) / 8 + 1;
                    j++) {
                SpriteLoader.sprites[9].drawFrame(136, LayoutConstants.subtitleY + i * 8, 270 + j * 8, 0);
            }
        }
        gfx.setClip(LayoutConstants.subtitleY, 267, 174, (GameUtils.getLineHeight() + 4 + 6) + (lineCount - 1) * GameUtils.getLineHeight());
        for (int i = -1; i < 23; i++) {
            SpriteLoader.sprites[9].drawFrame(141, LayoutConstants.subtitleY + i * 8, 267, 0);
            SpriteLoader.sprites[9].drawFrame(
                141,
                LayoutConstants.subtitleY + i * 8,
                270 + (GameUtils.getLineHeight() + 4 + (lineCount - 1) * GameUtils.getLineHeight()) + 3,
                (0x1 << 1));
        }
        gfx.setClip(LayoutConstants.subtitleY + (0x1 << 0) - 4, 270, 180, GameUtils.getLineHeight() + 4 + (lineCount - 1) * GameUtils.getLineHeight());
        for (int i = -1; i < (GameUtils.getLineHeight() + 4 + (lineCount - 1) * GameUtils.getLineHeight()) / 8 + 1 + 1; i++) {
            SpriteLoader.sprites[9].drawFrame(141, (LayoutConstants.subtitleY + (0x1 << 0)) - 4, 270 + i * 8, (0x1 << 0) | (0x1 << 1) | (0x1 << 2));
            SpriteLoader.sprites[9].drawFrame(141, LayoutConstants.subtitleY + 174 + 3, 270 + i * 8, (0x1 << 2));
        }
        gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        SpriteLoader.sprites[9].drawFrame(142, LayoutConstants.subtitleY, 267, 0x1);
        SpriteLoader.sprites[9].drawFrame(
            142,
            (LayoutConstants.subtitleY + (0x1 << 0)) - 4,
            270 + (GameUtils.getLineHeight() + 4 + (lineCount - 1) * GameUtils.getLineHeight()),
            (0x1 << 1) | (0x1 << 2));
        SpriteLoader.sprites[9].drawFrame(142, LayoutConstants.subtitleY + 170 + 4, 267, 0);
        SpriteLoader.sprites[9].drawFrame(
            142,
            LayoutConstants.subtitleY + 170 + 4,
            270 + (GameUtils.getLineHeight() + 4 + (lineCount - 1) * GameUtils.getLineHeight()) + 3,
            (0x1 << 1));
        gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
    }

    private static void drawMenu(SdkGraphics gfx) {
        GameUtils.setFont(GameApp.fonts[0]);
        SdkString text = GameUtils.getString(766, new SdkString(""));
        drawInfoPanel(gfx, text);
        drawPanelFrame(gfx, 1);
        gfx.setClip(0, 50, GameApp.screenWidth, 200);
        int i = 0;
        if (firstRow == 0) {
            i += 62;
        }
        for (int j = 0; j < 3; j++) {
            text = GameUtils.getString(767 + j, text);
            GameUtils.drawString(text, 50 + j * 145, 50 + i, (0x1 << 0));
        }
        Sprite sprite;
        if (World.levelVariant == 0) {
            sprite = SpriteLoader.sprites[38];
        } else {
            sprite = SpriteLoader.sprites[21];
        }
        int k = 0;
        int item = 0;
        // Slot states: -3 locked, -2 purchasable, -1 owned, >= 0 in progress.
        for (int l = firstRow; l < 6; l++) {
            item = 0;
            sprite.setPalette(0x1);
            if (l - 1 >= 0) {
                item = faceTable[0][World.levelVariant][3 + l - 1];
            }
            if (firstRow == 0 && l == 0) {
                if (World.playerTier < 1) {
                    sprite.setPalette(0x2);
                }
                if (requirements[firstRow][0] == -3) {
                    sprite.setPalette(0x2);
                    sprite.drawFrame(13, 195, 90, 0);
                    sprite.drawFrame(8, 196, 88, 0);
                } else if (requirements[firstRow][0] == -2) {
                    sprite.setPalette(0x1);
                    sprite.drawFrame(13, 195, 90, 0);
                } else if (requirements[firstRow][0] == -1) {
                    sprite.setPalette(0x0);
                    sprite.drawFrame(13, 195, 90, 0);
                } else if (requirements[firstRow][0] > -1) {
                    sprite.setPalette(0x1);
                    sprite.drawFrame(13, 195, 90, 0);
                    sprite.setPalette(0x0);
                    gfx.setClip(177,
                                 72,
                                 27 - 27 * requirements[firstRow][0] / 1000
                                     + 10, 37);
                    sprite.drawFrame(13, 195, 90, 0);
                    gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                }
                if (World.playerTier == 0
                        || requirements[firstRow][1] == -3) {
                    sprite.setPalette(0x2);
                    sprite.drawFrame(14, 340, 90, 0);
                    sprite.drawFrame(8, 341, 88, 0);
                } else if (requirements[firstRow][1] == -2) {
                    sprite.setPalette(0x1);
                    sprite.drawFrame(14, 340, 90, 0);
                } else if (requirements[firstRow][1] == -1) {
                    sprite.setPalette(0x0);
                    sprite.drawFrame(14, 340, 90, 0);
                } else if (requirements[firstRow][1] > -1) {
                    sprite.setPalette(0x1);
                    sprite.drawFrame(14, 340, 90, 0);
                    sprite.setPalette(0x0);
                    gfx.setClip(322,
                                 72,
                                 27 - 27 * requirements[firstRow][1]
                                     / 3500 + 10, 37);
                    sprite.drawFrame(14, 340, 90, 0);
                    gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                }
                k++;
            } else if ((barValues[0] & (0x1 << item)) != 0) {
                sprite.drawFrame(item % 5 + 15, 50 + 1, 75 + k * 62 + 18 - 3, 0);
                text = GameUtils.getString(31 + item, text);
                GameUtils.drawString(text, 50 + 1, 75 + k * 62 + 35 + 2 - 3, (0x1 << 0));
                if (k == bonusFlag) {
                    cursorIndex2 = item;
                }
                if ((World.playerTier < 1
                        || requirements[l][0] == -3)
                        && requirements[l][0] != -1) {
                    sprite.setPalette(0x2);
                    sprite.drawFrame(item % 5 + 41, 194, 75 + k * 62 + 18 - 3, 0);
                    sprite.drawFrame(8, 195, 75 + k * 62 + 18 - 3 + 2, 0);
                } else if (requirements[l][0] == -2) {
                    sprite.setPalette(0x1);
                    if (!World.scriptLock && World.scriptsPaused) {
                        if (World.highlightBlink) {
                            if (enabled) {
                                sprite.drawFrame(item % 5 + 41, 194, 75 + k * 62 + 18 - 3, 0);
                            }
                        } else {
                            sprite.drawFrame(item % 5 + 41, 194, 75 + k * 62 + 18 - 3, 0);
                        }
                    } else {
                        sprite.drawFrame(item % 5 + 41, 194, 75 + k * 62 + 18 - 3, 0);
                    }
                } else if (requirements[l][0] == -1) {
                    sprite.setPalette(0x0);
                    sprite.drawFrame(item % 5 + 41, 194, 75 + k * 62 + 18 - 3, 0);
                } else if (requirements[l][0] > -1) {
                    sprite.setPalette(0x1);
                    sprite.drawFrame(item % 5 + 41, 194, 75 + k * 62 + 18 - 3, 0);
                    sprite.setPalette(0x0);
                    int cost = World.getExtraStat(slotBitIndex[World.levelVariant][l][0], 0x0);
                    gfx.setClip(181,
                                 75 + k * 62 - 3, 19 - 19
                                     * requirements[l][0] / cost + 10, 37);
                    sprite.drawFrame(item % 5 + 41, 194, 75 + k * 62 + 18 - 3, 0);
                    gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                }
                if ((World.playerTier < 2
                        || requirements[l][1] == -3)
                        && requirements[l][1] != -1) {
                    sprite.setPalette(0x2);
                    sprite.drawFrame(item % 5 + 46, 339, 75 + k * 62 + 18 - 3, 0);
                    sprite.drawFrame(8, 340, 75 + k * 62 + 18 - 3 - 2, 0);
                } else if (requirements[l][1] == -2) {
                    sprite.setPalette(0x1);
                    sprite.drawFrame(item % 5 + 46, 339, 75 + k * 62 + 18 - 3, 0);
                } else if (requirements[l][1] == -1) {
                    sprite.setPalette(0x0);
                    sprite.drawFrame(item % 5 + 46, 339, 75 + k * 62 + 18 - 3, 0);
                } else if (requirements[l][1] > -1) {
                    sprite.setPalette(0x1);
                    sprite.drawFrame(item % 5 + 46, 339, 75 + k * 62 + 18 - 3, 0);
                    sprite.setPalette(0x0);
                    int cost = World.getExtraStat(slotBitIndex[World.levelVariant][l][0x1], 0x0);
                    gfx.setClip(326,
                                 75 + k * 62 - 3, 19 - 19
                                     * requirements[l][1] / cost + 10, 37);
                    sprite.drawFrame(item % 5 + 46, 339, 75 + k * 62 + 18 - 3, 0);
                    gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                }
                k++;
            }
            if (k == 3) {
                break;
            }
        }
        {
            byte _spriteIdx = 16;
            SpriteLoader.sprites[((int) (9 & 0xFF))].drawCell(((int) _spriteIdx), (int) ((byte) ((GameApp.frameCounter / 2) % 2)), 50 + (int) ((columnIndex + 1 & 0xFF)) * 145 - 18 - (int) (0x1) + 50 - 50, 75 + bonusFlag * 62 - 3 + (int) ((byte) (0x1)), 0);
        }
        if (firstRow != 0 || bonusFlag != 0) {
            item = cursorIndex2;
        }
        k = (columnIndex == 1 ? 5 : 0);
        k += (World.levelVariant == 1 ? 20 : 0);
        text = (firstRow == 0 && bonusFlag == 0)
                   ? GameUtils.getString(742 + columnIndex,
                                       text)
                   : GameUtils.getString(
                         781 + item % 5
                             + k,
                       text);
        gfx.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4);
        if (GameUtils.stringWidth(text) > 170) {
            GameUtils.drawString(text,
                        LayoutConstants.subtitleY + 170 - (scrollOffset
                                       % (GameUtils
                                              .stringWidth(text)
                                              + 170)),
                        272,
                        0);
        } else {
            GameUtils.drawString(text,
                        LayoutConstants.subtitleY + 85,
                        272,
                        (0x1 << 0));
        }
        gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        if (firstRow > 0) {
            SpriteLoader.sprites[9].drawFrame(2 + 164, LayoutConstants.bottomY, 70, 0);
        }
        int remaining = 1;
        for (int row = firstRow + 1; row < 6; row++) {
            byte rowItem = faceTable[0][World.levelVariant][3 + row - 1];
            if ((barValues[0] & (0x1 << rowItem)) != 0) {
                remaining++;
            }
        }
        if (remaining > 3) {
            SpriteLoader.sprites[9].drawFrame(2 + 163, LayoutConstants.bottomY, 230, 0);
        }
        drawPrompt(
            GameUtils.getString(
                4, GameApp.textBuffer),
            true, 0, true, true,
            0);
    }

    // ----- Input ----------------------------------------------------------

    public static void buyUpgrade() {
        if (GameCanvas.isKeyPressed(147456) && (enabledMask & 0x2) != 0) {
            // Only allowed when at least one slot of either side holds something.
            byte[] firstSlots = slotData[0];
            byte firstCount = slotCounts[0];
            int hasItems = 0;
            for (int j = 0; j < firstCount; j++) {
                if (firstSlots[j] > 0) {
                    hasItems = 1;
                    break;
                }
            }
            if (hasItems == 0) {
                byte[] secondSlots = slotData[1];
                byte secondCount = slotCounts[1];
                for (int j = 0; j < secondCount; j++) {
                    if (secondSlots[j] > 0) {
                        hasItems = 1;
                        break;
                    }
                }
            }
            if (hasItems != 0) {
                setState(2, true);
            }
        }
        if (GameCanvas.isKeyPressed(1024) && (enabledMask & 0x8) != 0) {
            setState(6, true);
            return;
        }
        if (GameCanvas.isKeyPressed(524320)) {
            setState(7, true);
            return;
        }
        if (GameCanvas.isKeyPressed(4112)) {
            if (firstRow == 0 && bonusFlag == 0) {
                if (World.playerTier < columnIndex
                        || requirements[firstRow + bonusFlag][columnIndex] == -3
                        || requirements[firstRow + bonusFlag][columnIndex] >= -1
                        || (columnIndex == 0 && World.playerCredits < 1000)
                        || (columnIndex == 1 && World.playerCredits < 3500)
                        || (columnIndex == 0 && World.playerPower < 3)
                        || (columnIndex == 1
                            && World.playerPower < 5)) {
                    return;
                }
                if (columnIndex == 0) {
                    World.playerCredits -= 1000;
                    World.playerPower -= 3;
                    requirements[cursor][columnIndex] = 1003;
                } else {
                    World.playerCredits -= 3500;
                    World.playerPower -= 5;
                    requirements[cursor][columnIndex] = 3505;
                }
                cooldown = (short) 2100;
                setState(7, true);
                return;
            }
            int row = 5 - cursorIndex2 % 5;
            if (World.playerTier <= columnIndex
                    || requirements[row][columnIndex] == -3
                    || requirements[row][columnIndex] >= -1) {
                return;
            }
            if (World.getExtraStat(
                    slotBitIndex[World.levelVariant][row][columnIndex],
                    0) > World.playerCredits
                    || World.getExtraStat(
                    slotBitIndex[World.levelVariant][row][columnIndex],
                    0x1) > World.playerPower) {
                return;
            }
            World.playerCredits -= World.getExtraStat(
                slotBitIndex[World.levelVariant][row][columnIndex],
                0);
            World.playerPower -= World.getExtraStat(
                slotBitIndex[World.levelVariant][row][columnIndex],
                0x1);
            requirements[row][columnIndex] = World.getExtraStat(
                slotBitIndex[World.levelVariant][row][columnIndex],
                0)
                + World.getExtraStat(
                slotBitIndex[World.levelVariant][row][columnIndex],
                0x1);
            cooldown = (short) 2100;
            setState(7, true);
        }
    }

	public static byte[] byteFlags = new byte[2];

	// draws the build panel with its texts, costs and icons
	public static void drawPanel(SdkGraphics g) {
		int affordable = 1;
		int slot = -1;
		int textHeight = 0;
		int inProgress = -1;
		int cost = 0;
		SdkString text = new SdkString("");
		SdkString noBuffer = null;
		// cursorIndex2 % 5 is 0..4 for non-negative cursorIndex2, so tab is 1..5 here, e.g. 7 gives 3. Only
		// the base panel takes tab from cursor, which may be 0.
		int tab = 5 - cursorIndex2 % 5;
		if(firstRow == 0 && bonusFlag == 0){
			textHeight = 0;
			tab = cursor;
		} else {
			if(columnIndex == 0) {
				text = GameUtils.getString(776, text);
			} else {
				text = GameUtils.getString(775, text);
			}
			GameMenu.wrapBuffer = GameUtils.wrapText(text, GameMenu.wrapBuffer, 215, (short) 124);
			GameUtils.drawWrappedText(text, GameMenu.wrapBuffer, 1, GameMenu.wrapBuffer[0], LayoutConstants.centerX, 110, 0);
			textHeight = GameMenu.wrapBuffer[0];
			textHeight *= GameUtils.getLineHeight();
			textHeight += GameUtils.getLineHeight() >> 1;
		}
		if(firstRow != 0 || bonusFlag != 0)
			slot = cursorIndex2;
		int textOffset = 0;
		if(columnIndex == 1)
			textOffset += 5;
		if(World.levelVariant == 1)
			textOffset += 20;
		GameUtils.setFont(GameApp.fonts[0]);
		// slot stays -1 on the base panel, and Java's % keeps the sign, so slot % 5 is -1 there.
		// Example: slot 7, columnIndex 1, faction 1 gives 781 + 2 + 25 = 808.
		int titleId = 781 + (slot % 5) + textOffset;
		SdkString message;
		if(tab == 0){
			message = GameUtils.getString(742 + columnIndex, text);
			if(columnIndex == 0)
				cost = 1000;
			else
				cost = 3500;
		} else {
			World.getExtraStat(slotBitIndex[World.levelVariant][tab][columnIndex], 0);
			message = GameUtils.getString(titleId, text);
		}
		drawInfoPanel(g, message);
		Sprite sprite;
		if(World.levelVariant == 0)
			sprite = SpriteLoader.sprites[38];
		else
			sprite = SpriteLoader.sprites[21];
		int palette;
		if(firstRow == 0 && bonusFlag == 0){
			if(requirements[tab][columnIndex] == -3){
				palette = 2;
				message = GameUtils.getString(863, message);
				drawPanelFrame(g, 1);
				GameUtils.setFont(GameApp.fonts[1]);
				affordable = 0;
				g.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4);
				if(GameUtils.stringWidth(message) > 170)
					GameUtils.drawString(message, LayoutConstants.subtitleY + 170 - scrollOffset % (GameUtils.stringWidth(message) + 170), 272, 0);
				else
					GameUtils.drawString(message, LayoutConstants.subtitleY + 85, 272, 1);
			} else
				if(requirements[tab][columnIndex] == -2 && World.playerTier < columnIndex){
					palette = 2;
					SdkString prefix = GameUtils.getString(98, message);
					SdkString suffix = GameUtils.getString(859, noBuffer);
					message = prefix.append(suffix);
					SdkString levelText = new SdkString("");
					levelText = levelText.append(columnIndex + 1);
					message = message.append(levelText);
					drawPanelFrame(g, 1);
					GameUtils.setFont(GameApp.fonts[1]);
					affordable = 0;
					g.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4);
					if(GameUtils.stringWidth(message) > 170)
						GameUtils.drawString(message, LayoutConstants.subtitleY + 170 - scrollOffset % (GameUtils.stringWidth(message) + 170), 272, 0);
					else
						GameUtils.drawString(message, LayoutConstants.subtitleY + 85, 272, 1);
				} else
					if(requirements[tab][columnIndex] == -2){
						palette = 1;
						drawPanelFrame(g, 1);
						if(columnIndex == 0)
							cost = 1000;
						else
							cost = 3500;
						if(cost > World.playerCredits){
							GameUtils.setFont(GameApp.fonts[1]);
							affordable = 0;
						} else
							GameUtils.setFont(GameApp.fonts[0]);
						SpriteLoader.sprites[9].drawFrame(96, 190, 272, 0);
						MathUtil.drawCachedTextA(cost, 210, 272, 0);
						if(columnIndex == 0)
							cost = 3;
						else
							cost = 5;
						if(cost > World.playerPower){
							GameUtils.setFont(GameApp.fonts[1]);
							affordable = 0;
						} else
							GameUtils.setFont(GameApp.fonts[0]);
						SpriteLoader.sprites[9].drawFrame(103, 267, 274, 0);
						MathUtil.drawCachedTextA(cost, 287, 272, 0);
					} else
						if(requirements[tab][columnIndex] > -1){
							palette = 1;
							inProgress = 0;
							message = GameUtils.getString(862, message);
							drawPanelFrame(g, 1);
							GameUtils.setFont(GameApp.fonts[0]);
							g.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4);
							if(GameUtils.stringWidth(message) > 170)
								GameUtils.drawString(message, LayoutConstants.subtitleY + 170 - scrollOffset % (GameUtils.stringWidth(message) + 170), 272, 0);
							else
								GameUtils.drawString(message, LayoutConstants.subtitleY + 85, 272, 1);
						} else{
							palette = 0;
							message = GameUtils.getString(861, message);
							drawPanelFrame(g, 1);

							GameUtils.setFont(GameApp.fonts[0]);
							g.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4);
							if(GameUtils.stringWidth(message) > 170)
								GameUtils.drawString(message, LayoutConstants.subtitleY + 170 - scrollOffset % (GameUtils.stringWidth(message) + 170), 272, 0);
							else
								GameUtils.drawString(message, LayoutConstants.subtitleY + 85, 272, 1);
						}
		} else
			if(requirements[tab][columnIndex] == -3){
				palette = 2;
				message = GameUtils.getString(863, message);
				drawPanelFrame(g, 1);
				GameUtils.setFont(GameApp.fonts[1]);
				affordable = 0;

				g.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4);
				if(GameUtils.stringWidth(message) > 170)
					GameUtils.drawString(message, LayoutConstants.subtitleY + 170 - scrollOffset % (GameUtils.stringWidth(message) + 170), 272, 0);
				else
					GameUtils.drawString(message, LayoutConstants.subtitleY + 85, 272, 1);
			} else
				if(requirements[tab][columnIndex] == -2 && World.playerTier < columnIndex + 1){
					palette = 2;
					SdkString prefix = GameUtils.getString(98, message);
					SdkString suffix = GameUtils.getString(859, noBuffer);
					message = prefix.append(suffix);
					SdkString levelText = new SdkString("");
					levelText = levelText.append(columnIndex + 2);
					message = message.append(levelText);
					drawPanelFrame(g, 1);

					GameUtils.setFont(GameApp.fonts[1]);
					affordable = 0;
					g.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4);
					if(GameUtils.stringWidth(message) > 170)
						GameUtils.drawString(message, LayoutConstants.subtitleY + 170 - scrollOffset % (GameUtils.stringWidth(message) + 170), 272, 0);
					else
						GameUtils.drawString(message, LayoutConstants.subtitleY + 85, 272, 1);
				} else
					if(requirements[tab][columnIndex] == -2){
						palette = 1;
						int needed = World.getExtraStat(slotBitIndex[World.levelVariant][tab][columnIndex], 0);
						drawPanelFrame(g, 1);
						if(needed > World.playerCredits){
							GameUtils.setFont(GameApp.fonts[1]);
							affordable = 0;
						} else
							GameUtils.setFont(GameApp.fonts[0]);
						SpriteLoader.sprites[9].drawFrame(96, 190, 272, 0);
						MathUtil.drawCachedTextA(needed, 210, 272, 0);
						needed = World.getExtraStat(slotBitIndex[World.levelVariant][tab][columnIndex], 1);
						if(needed > World.playerPower){
							GameUtils.setFont(GameApp.fonts[1]);
							affordable = 0;
						} else
							GameUtils.setFont(GameApp.fonts[0]);
						SpriteLoader.sprites[9].drawFrame(103, 267, 274, 0);
						MathUtil.drawCachedTextA(needed, 287, 272, 0);
					} else
						if(requirements[tab][columnIndex] > -1){
							palette = 1;
							inProgress = 0;
							message = GameUtils.getString(862, message);
							drawPanelFrame(g, 1);
							GameUtils.setFont(GameApp.fonts[0]);
							g.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4);
							if(GameUtils.stringWidth(message) > 170)
								GameUtils.drawString(message, LayoutConstants.subtitleY + 170 - scrollOffset % (GameUtils.stringWidth(message) + 170), 272, 0);
							else
								GameUtils.drawString(message, LayoutConstants.subtitleY + 85, 272, 1);
						} else{
							palette = 0;
							message = GameUtils.getString(861, message);
							drawPanelFrame(g, 1);
							GameUtils.setFont(GameApp.fonts[0]);
							g.setClip(LayoutConstants.subtitleY, 270, 174, GameUtils.getLineHeight() + 4);
							if(GameUtils.stringWidth(message) > 170)
								GameUtils.drawString(message, LayoutConstants.subtitleY + 170 - scrollOffset % (GameUtils.stringWidth(message) + 170), 272, 0);
							else
								GameUtils.drawString(message, LayoutConstants.subtitleY + 85, 272, 1);
						}
		g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
		// full cost, used to scale the progress bar
		if(tab == 0)
			if(columnIndex == 0)
				cost = 1000;
			else
				cost = 3500;
		else
			cost = World.getExtraStat(slotBitIndex[World.levelVariant][tab][columnIndex], 0);
		sprite.setPalette(palette);
		if(tab == 0 && bonusFlag == 0){
			if(inProgress != -1){
				sprite.setPalette(1);
				sprite.drawFrame(13 + columnIndex, 120, 145, 0);
				sprite.setPalette(0);
				g.setClip(102, 127, 27 - 27 * requirements[tab][columnIndex] / cost + 10, 37);
				sprite.drawFrame(13 + columnIndex, 120, 145, 0);
				g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
			}
			else
				sprite.drawFrame(13 + columnIndex, 120, 145, 0);
		}
		else{
			if(inProgress != -1){
				sprite.setPalette(1);
				sprite.drawFrame(slot % 5 + 41 + columnIndex * 5, 150, 145, 0);
				sprite.setPalette(0);
				g.setClip(132, 127, 27 - 27 * requirements[tab][columnIndex] / cost + 10, 37);
				sprite.drawFrame(slot % 5 + 41 + columnIndex * 5, 150, 145, 0);
				g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
			} else
				sprite.drawFrame(slot % 5 + 41 + columnIndex * 5, 150, 145, 0);
			sprite.setPalette(0);
			sprite.drawFrame(slot % 5 + 15, 90, 145, 0);
		}
		GameUtils.setFont(GameApp.fonts[0]);
		SdkString info = GameUtils.getString(780, message);
		if(firstRow != 0 || bonusFlag != 0)
			info = info.append(GameUtils.getString(791 + (slot % 5) + textOffset, noBuffer));
		else
			info = info.append(GameUtils.getString(857 + columnIndex, noBuffer));

		GameMenu.wrapBuffer = GameUtils.wrapText(info, GameMenu.wrapBuffer, 215, (short) 124);

		GameUtils.drawWrappedText(info, GameMenu.wrapBuffer, 1, GameMenu.wrapBuffer[0], LayoutConstants.centerX, 110, 0);
		if((World.playerTier > columnIndex || World.playerTier == columnIndex && firstRow == 0 && bonusFlag == 0) && requirements[tab][columnIndex] == -2 && affordable == 1){
			// blinking hint
			if(GameApp.frameCounter % 3 == 0)
				GameUtils.setFont(GameApp.fonts[1]);
			else
				GameUtils.setFont(GameApp.fonts[0]);
			int moneyNeeded = 0;
			int materialsNeeded = 0;
			if(firstRow != 0 || bonusFlag != 0)
			{
				moneyNeeded = World.getExtraStat(slotBitIndex[World.levelVariant][tab][columnIndex], 0);
				materialsNeeded = World.getExtraStat(slotBitIndex[World.levelVariant][tab][columnIndex], 1);
			} else
			{
				if(columnIndex == 0)
				{
					moneyNeeded = 1000;
					materialsNeeded = 3;
				} else
				{
					moneyNeeded = 3500;
					materialsNeeded = 5;
				}
			}
			if(moneyNeeded <= World.playerCredits && materialsNeeded <= World.playerPower)
			{
				GameUtils.drawString(GameUtils.getString(821, GameApp.textBuffer), LayoutConstants.midX, 235, 1);
			} else
			{
				GameUtils.drawString(GameUtils.getString(822, GameApp.textBuffer), LayoutConstants.midX, 235, 1);
			}
		}
		if(info != null)
			info = null;
		noBuffer = GameUtils.getString(4, GameApp.textBuffer);
		drawPrompt(noBuffer, true, 0, true, true, 0);
	}

	/**
	 * Steps the animation one frame per call. animFrame cycles through 0..7, and channelDir counts
	 * down to 0 and never goes below it.
	 */
	private static void advanceAnimation() {
		animFrame++;
		animFrame %= 8;
		radarMode = 1;
		if (channelDir > 0)
		{
			channelDir--;
		}
	}

    static int channelDir = 0;
    public static int radarMapSize;
    public static int radarMode;
    public static int radarOffsetY;
    public static int textAnimTimer;
    // Two queued messages, three ints each: timer, text id, suffix text id
    public static int[] msgQueue = new int[6];
    public static int msgQueueHead;
    public static int pendingTextId;
    public static int pendingTextTimer;
    public static int pendingTextReplace;
    public static boolean upgradeHighlightActive = false;
    public static byte upgradePathBText;
    public static byte upgradePathAText;
    public static byte[] healBarLen = new byte[2];
    public static int[] slotValues = new int[2];

    private static void drawRadar(SdkGraphics g) {
        SpriteLoader.sprites[9].drawFrame(0, 0, radarOffsetY, 0);
        int friendlyColor = 65280;
        int enemyColor = 16711680;
        if (radarMode == 0) {
            int cx = 0;
            int cy = 0;
            g.setColor(4194304);
            switch (radarMapSize) {
                case 0:
                    cx = 44;
                    cy = 34;
                    g.drawLine(cx - 2, cy, cx, cy - 2);
                    g.drawLine(cx - 1, cy, cx, cy - 1);
                    g.drawLine(cx - 2, cy, cx, cy + 2);
                    g.drawLine(cx - 1, cy, cx, cy + 1);
                    g.drawLine(cx + 2, cy, cx, cy - 2);
                    g.drawLine(cx + 1, cy, cx, cy - 1);
                    g.drawLine(cx + 2, cy, cx, cy + 2);
                    g.drawLine(cx + 1, cy, cx, cy + 1);
                    g.drawLine(cx, cy, cx, cy);
                    break;
                case 1:
                    g.drawRect(32, 25, 21, 15);
                    break;
                case 2:
                    g.drawRect(23, 19, 42, 30);
                    break;
                case 3:
                    g.drawRect(12, 11, 63, 45);
                    break;
            }
            return;
        }
        if (radarMode == 3) {
            int cx = 0;
            int cy = 0;
            g.setColor(14671839);
            switch (radarMapSize) {
                case 0:
                    cx = 2;
                    cy = 11;
                    g.drawLine(cx, cy, cx + 84, cy);
                    g.drawLine(cx, cy - 1, cx + 84, cy - 1);
                    cx = 2;
                    cy = 53;
                    g.drawLine(cx, cy, cx + 84, cy);
                    g.drawLine(cx, cy - 1, cx + 84, cy - 1);
                    break;
                case 1:
                    cx = 2;
                    cy = 25;
                    g.drawLine(cx, cy, cx + 84, cy);
                    g.drawLine(cx, cy - 1, cx + 84, cy - 1);
                    cx = 2;
                    cy = 39;
                    g.drawLine(cx, cy, cx + 84, cy);
                    g.drawLine(cx, cy - 1, cx + 84, cy - 1);
                    break;
                case 2:
                    cx = 2;
                    cy = 34;
                    g.drawLine(cx, cy, cx + 84, cy);
                    break;
                case 3:
                    cx = 23;
                    cy = 34;
                    g.drawLine(cx, cy, cx + 42, cy);
                case 4:
                case 5:
                    cx = 44;
                    cy = 34;
                    g.drawLine(cx - 2, cy, cx, cy - 2);
                    g.drawLine(cx - 1, cy, cx, cy - 1);
                    g.drawLine(cx - 2, cy, cx, cy + 2);
                    g.drawLine(cx - 1, cy, cx, cy + 1);
                    g.drawLine(cx + 2, cy, cx, cy - 2);
                    g.drawLine(cx + 1, cy, cx, cy - 1);
                    g.drawLine(cx + 2, cy, cx, cy + 2);
                    g.drawLine(cx + 1, cy, cx, cy + 1);
                    g.drawLine(cx, cy, cx, cy);
                    break;
            }
            return;
        }
        if (radarMode == 2) {
            for (int i = 0; i < MathUtil.nextRandomBelow(20); i++) {
                int d = MathUtil.nextRandomRange(6, 64);
                for (int i2 = 0; i2 < MathUtil.nextRandomRange(1, 4); i2++) {
                    drawBarRow(g, 2, d + i2 - 2, 84);
                }
            }
            return;
        } else if (radarMode == 4) {
            return;
        }
        int xVar = 0;
        int yVar = 0;
        boolean moved = false;
        for (int i = 0; i < 64; i++) {
            if (World.entityActive[i] == 1) {
                Unit unit = (Unit) World.entities[i];
                if (unit.health > 0 && (unit._flags & 0x10) == 0) {
                    if (!GameApp.fogEnabled || unit.team == 0 || unit.visible) {
                        xVar = 2 + (unit.posX * 84) / TileMap.mapPixelWidth;
                        yVar = 4 + (unit.posY * 60) / TileMap.mapPixelHeight;
                        if (unit.team == 0) {
                            if (unit.selectedFlag) {
                                g.setColor(65280);
                            } else {
                                g.setColor(friendlyColor);
                            }
                            if (unit.hitTimer >= 0) {
                                unit.hitTimer--;
                                // spareDir grows by 2 on even ticks and 3 on odd ticks, and wraps
                                // to stay in 0..11.
                                unit.spareDir += (2 + (animFrame & 1));
                                unit.spareDir %= 12;
                                // Once the unit has been inside the camera view, attacking stays
                                // set and its ping is no longer drawn. Both are reset when hitTimer
                                // reaches -1.
                                if (unit.posX > GameController.scrollX && unit.posX < GameController.scrollX + GameApp.viewWidth && unit.posY > GameController.scrollY && unit.posY < GameController.scrollY + GameApp.viewHeight) {
                                    unit.attacking = true;
                                }
                                if (!unit.attacking && !moved && channelDir <= 0) {
                                    g.setColor(friendlyColor);
                                    for (int idx = 0, size = 2, i4 = unit.spareDir; idx < 4; idx++, i4 += unit.spareDir, size += 2) {
                                        int w = i4 / 2;
                                        // The number of stacked lines per side scales with
                                        // spareDir and ring index, so outer rings are drawn
                                        // thicker.
                                        for (int idx2 = 0; idx2 < (unit.spareDir * size) / 12; idx2++) {
                                            g.drawLine(xVar - w / 2, yVar - w + idx2, xVar + w / 2, yVar - w + idx2);
                                            g.drawLine(xVar - w / 2, yVar + w + idx2, xVar + w / 2, yVar + w + idx2);
                                            g.drawLine(xVar - w + idx2, yVar - w / 2, xVar - w + idx2, yVar + w / 2);
                                            g.drawLine(xVar + w + idx2, yVar - w / 2, xVar + w + idx2, yVar + w / 2);
                                        }
                                    }
                                    moved = true;
                                    if (unit.hitTimer == 0) {
                                        channelDir = 70;
                                    }
                                }
                                if (animFrame < 4) {
                                    g.setColor(65280);
                                } else {
                                    g.setColor(friendlyColor);
                                }
                            }
                            if (unit.hitTimer == -1) {
                                unit.spareDir = 0;
                                unit.attacking = false;
                            }
                        } else if (unit.team == 1) {
                            g.setColor(enemyColor);
                        } else {
                            g.setColor(10526880);
                        }
                        g.fillRect(xVar - 1, yVar - 1, 2, 2);
                    }
                }
            }
        }
        for (int i = 64; i < 64 + 96; i++) {
            if (World.entityActive[i] == 1) {
                Unit2 building = (Unit2) World.entities[i];
                if (building.health > 0 && (building._flags & 0x10) == 0) {
                    if (!GameApp.fogEnabled || building.team == 0 || building.active) {
                        xVar = 2 + (building.posX * 84) / TileMap.mapPixelWidth;
                        yVar = 4 + (building.posY * 60) / TileMap.mapPixelHeight;
                        if (building.team == 0) {
                            g.setColor(friendlyColor);
                            // For buildings, hitFlash only counts down while a ping is allowed
                            // this frame, unlike units, whose hitTimer always counts down.
                            if (building.hitFlash >= 0 && !moved && channelDir <= 0) {
                                building.hitFlash--;
                                building.idleCounter += animFrame % 2;
                                building.idleCounter %= 12;
                                if (building.posX > GameController.scrollX && building.posX < GameController.scrollX + GameApp.viewWidth && building.posY > GameController.scrollY && building.posY < GameController.scrollY + GameApp.viewHeight) {
                                    building.hurt = true;
                                }
                                if (!building.hurt) {
                                    for (int idx = 0, i5 = building.idleCounter; idx < 4; idx++, i5 += building.idleCounter) {
                                        int w = i5 / 2;
                                        g.drawLine(xVar - w / 2, yVar - w, xVar + w / 2, yVar - w);
                                        g.drawLine(xVar - w / 2, yVar + w, xVar + w / 2, yVar + w);
                                        g.drawLine(xVar - w, yVar - w / 2, xVar - w, yVar + w / 2);
                                        g.drawLine(xVar + w, yVar - w / 2, xVar + w, yVar + w / 2);
                                    }
                                    moved = true;
                                }
                                if (animFrame < 4) {
                                    g.setColor(65280);
                                } else {
                                    g.setColor(friendlyColor);
                                }
                            }
                            if (building.hitFlash == -1) {
                                building.idleCounter = 0;
                                building.hurt = false;
                            }
                        } else if (building.team == 1) {
                            g.setColor(enemyColor);
                        } else {
                            g.setColor(10526880);
                        }
                        g.fillRect(xVar - 1, yVar - 1, 2, 2);
                    }
                }
            }
        }
        for (int i = 160; i < 160 + 294; i++) {
            if (World.entityActive[i] == 1) {
                if (World.entities[i].type == 13 && (((GameEntity) World.entities[i]).params[0] == 0 || ((GameEntity) World.entities[i]).params[0] == 3 || ((GameEntity) World.entities[i]).params[0] == 2)) {
                    if (((GameEntity) World.entities[i]).params[0] != 2 || ((GameEntity) World.entities[i]).params[3] > 0) {
                        GameEntity h2 = World.entities[i];
                        xVar = 2 + (h2.posX * 84) / TileMap.mapPixelWidth;
                        yVar = 4 + (h2.posY * 60) / TileMap.mapPixelHeight;
                        g.setColor(10526880);
                        if (!World.isRevealed(World.entities[i].posX, World.entities[i].posY)) {
                            g.setColor(8947848);
                        } else if (((GameEntity) World.entities[i]).params[1] == 0) {
                            g.setColor(65280);
                        } else if (((GameEntity) World.entities[i]).params[1] == 1) {
                            g.setColor(16711680);
                        }
                        g.fillRect(xVar - 2, yVar - 2, 4, 4);
                    }
                }
            }
        }
        g.setColor(65280);
        g.drawRect(2 + (GameController.scrollX * 84) / TileMap.mapPixelWidth, 4 + (GameController.scrollY * 60) / TileMap.mapPixelHeight, (((0 + GameApp.viewWidth) * 84) / TileMap.mapPixelWidth) - 1, ((0 + GameApp.viewHeight) * 60) / TileMap.mapPixelHeight);
    }

    public static void drawBarRow(SdkGraphics g, int x, int y, int max) {
        int minShort = 2;
        int maxShort = 6;
        int previousShort = 0;
        int firstShort = MathUtil.nextRandomBelow(maxShort);
        int num = x;
        int c = 14671839;
        if (MathUtil.nextRandomBelow(2) != 1) {
            c = 2105376;
        }
        g.setColor(c);
        g.drawLine(num, y, num + firstShort, y);
        int inverse = c ^ 16777215;
        int upperbound = num + firstShort;
        while (upperbound < x + max) {
            previousShort = MathUtil.nextRandomRange(minShort, maxShort);
            g.setColor(inverse);
            g.drawLine(upperbound, y, upperbound + previousShort, y);
            inverse ^= 16777215;
            upperbound += previousShort;
        }
        int remaining = (upperbound - previousShort);
        g.drawLine(remaining, y, remaining + ((x + max) - remaining), y);
    }

    private static void drawPauseMenu(SdkGraphics g) {
        Sprite s = SpriteLoader.sprites[9];
        int availableWidth = GameApp.screenWidth - 84;
        int numTiles = (availableWidth / 50) + 1;
        int menuStartY = GameApp.screenWidth + 25;
        for (int i2 = 1; i2 <= numTiles; i2++) {
            s.drawFrame(1, menuStartY - (i2 * 50), -3, 0);
        }
        s.drawFrame(1, 128, -3, 0);
        s.drawFrame(96, (GameApp.screenWidth >> 1) - 17, -1, 0);
        GameUtils.setFont(GameApp.fonts[0]);
        MathUtil.drawCachedTextA(World.playerCredits, (GameApp.screenWidth >> 1) + 10 + 0, 1, 0);
        s.drawFrame(103, (GameApp.screenWidth >> 1) - 17, 17, 0);
        GameUtils.setFont(GameApp.fonts[0]);
        MathUtil.drawCachedTextA(World.playerPower, (GameApp.screenWidth >> 1) + 10 + 0, 14, 0);
        if (progressValue > 0) {
            MathUtil.drawCachedTextA(progressValue / 14, (GameApp.screenWidth >> 1) - 28, 32, 0);
        }
    }

    private static void drawHud(SdkGraphics g) {
        Sprite s = SpriteLoader.sprites[9];
        SdkString numText = new SdkString(64, 1);
        numText.append("/");
        s.drawFrame(2, GameApp.screenWidth - 2, 4, 0);
        if (World.playerUnitCount + World.queuedBuilds >= World.playerUnitCap && GameApp.frameCounter % 3 == 0) {
            GameUtils.setFont(GameApp.fonts[1]);
        }
        MathUtil.drawCachedTextB(World.playerUnitCount, World.playerUnitCap, numText, GameApp.screenWidth - 8, 4, 8, 0);
        if (World.playerUnitCount + World.queuedBuilds >= World.playerUnitCap && GameApp.frameCounter % 3 == 0) {
            GameUtils.setFont(GameApp.fonts[0]);
        }
        if (!GameMenu.sideA) {
            if (World.team2UnitCount >= World.team2UnitCap && GameApp.frameCounter % 3 == 0) {
                GameUtils.setFont(GameApp.fonts[1]);
            }
            MathUtil.drawCachedTextB(World.team2UnitCount, World.team2UnitCap, numText, GameApp.screenWidth - 8, 17, 8, 0);
            if (World.team2UnitCount >= World.team2UnitCap && GameApp.frameCounter % 3 == 0) {
                GameUtils.setFont(GameApp.fonts[0]);
            }
        }
        // Bit 2 of enabledMask gates everything below; without it only the counters are drawn.
        if ((enabledMask & 2) == 0) {
            return;
        }
        Unit unit = null;
        if (World.leaders[0] != null) {
            unit = World.leaders[0];
        } else if (World.leaders[3] != null) {
            unit = World.leaders[3];
        }
        if (unit == null) {
            return;
        }
        int battery;
        if (World.waitingBuilds > 0) {
            if (unit.channeling) {
                battery = 81;
            } else if (GameMenu.sideA) {
                battery = 80;
            } else {
                battery = 87;
            }
        } else if (unit.channeling) {
            battery = 79;
        } else if (GameMenu.sideA) {
            battery = 78;
        } else {
            battery = 86;
        }
        if (World.levelVariant == 0) {
            SpriteLoader.sprites[38].drawFrame(battery, 0, 74, 0);
        } else {
            SpriteLoader.sprites[21].drawFrame(battery, 0, 74, 0);
        }
        if (World.waitingBuilds > 0) {
            SdkString numText2 = new SdkString("");
            numText2 = numText2.append(World.waitingBuilds);
            GameUtils.drawString(numText2, 30, 78, 0);
        }
        if ((World.levelCounters[0]) > 0) {
            SpriteLoader.sprites[21].drawFrame(82, 0, 104, 0);
        }
        if (upgradeHighlightActive) {
            int topIcon = 1;
            int bottomIcon = 22;
            int topColor = -16500108;
            int bottomColor = -6881280;
            if (World.levelVariant == 1) {
                topIcon = 22;
                bottomIcon = 1;
                topColor = -6881280;
                bottomColor = -16500108;
            }
            int x = (GameApp.screenWidth >> 1) - 17;
            int y = 42;
            MathUtil.drawPattern(g, topColor, x, y - 9, 40, 18);
            int rowOffset = 18;
            Sprite iconSprite = SpriteLoader.sprites[31];
            iconSprite.drawFrame(topIcon, x, y, 0);
            MathUtil.drawCachedTextA(upgradePathBText, x + 18, y - 9, 0);
            y += rowOffset;
            MathUtil.drawPattern(g, bottomColor, x, y - 9, 40, 18);
            iconSprite.drawFrame(bottomIcon, x, y, 0);
            MathUtil.drawCachedTextA(upgradePathAText, x + 18, y - 9, 0);
        }
    }

    public static void queueText(int textIdA, int textA, int timer, boolean replaceCurrent) {
        if (replaceCurrent) {
            pendingTextId = textIdA;
            pendingTextReplace = textA;
            pendingTextTimer = timer;
        } else {
            msgQueueHead++;
            if (msgQueueHead >= 2) msgQueueHead = 0;
            msgQueue[msgQueueHead * 3 + 0] = timer;
            msgQueue[msgQueueHead * 3 + 2] = textA;
            msgQueue[msgQueueHead * 3 + 1] = textIdA;
        }
    }

    private static SdkString buildText(int textIdA, int textA) {
        SdkString mainText = GameUtils.getString(textIdA, (SdkString) null);
        if (textA >= 0) {
            SdkString mainText2 = GameUtils.getString(textA, (SdkString) null);
            mainText = mainText.append(mainText2);
        }
        return mainText;
    }

    private static void advanceTextQueue() {
        if (textAnimTimer > 0) textAnimTimer--;
        if (textAnimTimer == 0) {
            if (pendingTextTimer > 0) {
                currentText = buildText(pendingTextId, pendingTextReplace);
                textAnimTimer = pendingTextTimer;
                pendingTextTimer = 0;
            } else {
                int i = 0;
                int tempMsgQueueHead = msgQueueHead + 1;
                while (i < 2) {
                    if (tempMsgQueueHead >= 2) tempMsgQueueHead = 0;
                    if (msgQueue[(tempMsgQueueHead * 3) + 0] > 0) {
                        currentText = buildText(msgQueue[(tempMsgQueueHead * 3) + 1], msgQueue[(tempMsgQueueHead * 3) + 2]);
                        textAnimTimer = msgQueue[(tempMsgQueueHead * 3) + 0];
                        msgQueue[(tempMsgQueueHead * 3) + 0] = 0;
                        break;
                    }
                    i++;
                    tempMsgQueueHead++;
                }
            }
        }
    }

    private static void drawMessage(SdkGraphics g) {
        if (World.leaders[0] != null && currentText != null && textAnimTimer > 0) {
            int textX = 39;
            int textY = 78;
            int width = GameUtils.stringWidth(currentText) + 6;
            int height = 0;
            short[] result = GameUtils.wrapText(currentText, null, GameApp.screenWidth - textX, (short) 124);
            height = result[0] * GameUtils.getLineHeight();
            if (World.waitingBuilds > 0) textX += 14;
            SpriteLoader.sprites[9].drawFrame(165, 34, textY - 1, 4);
            if (result[0] > 1) width = (GameApp.screenWidth - 30) + 2;
            MathUtil.drawPattern(g, -1610612736, textX - 6, textY + 0 + 1, width, height);
            GameUtils.drawWrappedText(currentText, result, 1, result[0], textX, textY, 20);
        } else if (!helpOpenFlag) {
        } else if (currentMode == 2 && cursorIndex == 0) {
        } else {
            SdkString mainText = GameUtils.getString(69, new SdkString());
            int textX = 39;
            int textY = 78;
            int width = GameUtils.stringWidth(mainText) + 6;
            int height = GameUtils.getLineHeight();
            if (World.waitingBuilds > 0) textX += 14;
            SpriteLoader.sprites[9].drawFrame(165, 34, textY - 1, 4);
            MathUtil.drawPattern(g, -1610612736, textX - 6, textY + 0 + 1, width, height);
            GameUtils.drawString(mainText, textX, textY, 6);
        }
    }


    public static int cursorRow = 1;
    public static int buildType;
    // Footprint cells of the building being placed; cells holding 12 are checked against the map
    public static byte[] cacheBuffer = null;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int footprintWidth;
    public static int footprintHeight;
    public static int repeatDelay = 0;
    public static byte pendingAction = 0;
    public static int aimMode;

    /**
     * Reads this frame's key input and acts on it for the current mode.
     */
    public static void handleInput() {
        // 147456 is 131072 + 16384, the two slot keys tested below, so one isKeyPressed call detects
        // either of them.
        int pressMask = 147456;
        if (GameCanvas.isKeyPressed(65536) && (enabledMask & 0x10) != 0) {
            HudRenderer.setState(7, true);
        }
        // While a slot key is pressed, nothing else runs this frame: no cursor movement, no mode
        // action.
        if (GameCanvas.isKeyPressed(pressMask)) {
            if (GameCanvas.isKeyPressed(131072) && (enabledMask & 2) != 0) {
                if (selectedSlot != 0) {
                    selectedSlot = 0;
                    setMode(0);
                } else {
                    GameController.setState(0);
                    HudRenderer.setState(1, true);
                }
            } else if (GameCanvas.isKeyPressed(16384) && (enabledMask & 4) != 0) {
                if (selectedSlot != 1) {
                    selectedSlot = 1;
                    setMode(0);
                } else {
                    GameController.setState(0);
                    HudRenderer.setState(1, true);
                }
            }
            return;
        }
        if (cursorIndex != 5 && cursorIndex != 2 && cursorIndex != 3 && cursorIndex != 4) {
            if (GameCanvas.isKeyPressed(2052)) {
                HudRenderer.cycleTab(-1);
                setMode(0);
            } else if (GameCanvas.isKeyPressed(8200)) {
                HudRenderer.cycleTab(1);
                setMode(0);
            } else {
                // pendingAction is cleared on any frame where neither cycle key is pressed.
                pendingAction = 0;
            }
            if (GameCanvas.isKeyPressed(32) || GameCanvas.isKeyPressed(pressMask)) {
                GameController.setState(0);
                HudRenderer.setState(1, true);
                if (World.scriptsPaused) {
                    World.timerActive = false;
                }
                return;
            }
            if (GameCanvas.isKeyReleased(1024) && (enabledMask & 8) != 0) {
                HudRenderer.setState(6, true);
                return;
            }
        }
        byte[] slotBytes = slotData[selectedSlot];
        switch (cursorIndex) {
            case 0: {
                if (GameCanvas.isKeyPressed(513)) {
                    GameCanvas.setKeyState(1);
                    HudRenderer.moveCursor(selectedSlot, -1);
                    cooldownTimer = 0;
                    break;
                }
                if (GameCanvas.isKeyPressed(32770)) {
                    GameCanvas.setKeyState(1);
                    HudRenderer.moveCursor(selectedSlot, 1);
                    cooldownTimer = 0;
                    break;
                }
                if (GameCanvas.isKeyPressed(4112)) {
                    GameCanvas.setKeyState(1);
                    if (cursorPosition[selectedSlot] == -1 || slotBytes[cursorPosition[selectedSlot]] >= 50) break;
                    if (selectedSlot == 0) {
                        if (cursorPosition[selectedSlot] < splitIndex && World.playerUnitCount >= World.playerUnitCap || cursorPosition[selectedSlot] >= splitIndex && World.team2UnitCount >= World.team2UnitCap) {
                            cooldownTimer = 28;
                            break;
                        }
                        if (cursorPosition[selectedSlot] < splitIndex && World.playerUnitCount < World.playerUnitCap) {
                            byte cost = slotData[selectedSlot][cursorPosition[selectedSlot]];
                            if (World.getLevelStat(cost, 15) > World.playerCredits) {
                                cooldownTimer = 28;
                                break;
                            }
                            if (World.timerActive && slotData[selectedSlot][cursorPosition[selectedSlot]] == 0) {
                                World.timerActive = false;
                            }
                            buildType = cost;
                            HudRenderer.setMode(2);
                            break;
                        }
                        if (World.buildCounts[0][slotData[selectedSlot][cursorPosition[selectedSlot]]] <= 10 && World.team2UnitCount < World.team2UnitCap) {
                            if (World.getUnitStat(slotData[selectedSlot][cursorPosition[selectedSlot]], 10) > World.playerCredits || World.buildCounts[0][slotData[selectedSlot][cursorPosition[selectedSlot]]] >= 10) {
                                cooldownTimer = 28;
                                break;
                            }
                            for (int j = 0; j < 8; ++j) {
                                if (TutorialManager.slots[j][0] != 1 || TutorialManager.slots[j][1] != 5 || TutorialManager.slots[j][6] == slotData[selectedSlot][cursorPosition[selectedSlot]]) continue;
                                return;
                            }
                            HudRenderer.setMode(1);
                            break;
                        }
                        break;
                    }
                    if (selectedSlot != 1 || hpValues[slotBytes[cursorPosition[selectedSlot]]] != 0) break;
                    aimMode = slotData[selectedSlot][cursorPosition[selectedSlot]];
                    if (aimMode == 6) {
                        World.activateInstantBuild(0);
                        break;
                    }
                    if (aimMode == 8) {
                        World.activateMarkOfKane(0);
                        break;
                    }
                    if (aimMode == 4) {
                        World.revealMap(0);
                        HudRenderer.clearSlotBit(selectedSlot, 4);
                        break;
                    }
                    if (aimMode == 1) {
                        World.pendingEvent = 2;
                        World.startPowerCooldown(0, 1);
                        HudRenderer.setState(1, true);
                        break;
                    }
                    if (aimMode == 12) {
                        World.resetCooldowns(0);
                        break;
                    }
                    if (aimMode == 15) {
                        buildType = 6;
                        HudRenderer.setMode(2);
                        break;
                    }
                    HudRenderer.setMode(3);
                }
                break;
            }
            case 1: {
                --repeatDelay;
                if (repeatDelay == 0) {
                    int slot = World.getSlotUnit(cursorRow);
                    if (slot != -1) {
                        GameController.selectObject(slot);
                    }
                }
                int target = -1;
                for (int j = 0; j < 8; ++j) {
                    if (TutorialManager.slots[j][0] != 1 || TutorialManager.slots[j][1] != 5) continue;
                    int value = TutorialManager.slots[j][8];
                    if (TutorialManager.slots[j][6] != slotData[selectedSlot][cursorPosition[selectedSlot]] || value <= 0) continue;
                    target = value;
                }
                if (target >= 0) {
                    cursorRow = target;
                }
                if (GameCanvas.isKeyPressed(513)) {
                    if (cursorRow > 1) {
                        --cursorRow;
                    }
                    repeatDelay = 14;
                    if (target >= 0) {
                        cursorRow = target;
                    }
                    break;
                }
                if (GameCanvas.isKeyPressed(32770)) {
                    if (cursorRow < 3) {
                        ++cursorRow;
                    }
                    if (target >= 0) {
                        cursorRow = target;
                    }
                    repeatDelay = 14;
                    break;
                }
                if (GameCanvas.isKeyPressed(4112)) {
                    if (target >= 0) {
                        cursorRow = target;
                    }
                    HudRenderer.placeBuilding();
                    HudRenderer.setMode(0);
                    GameCanvas.setKeyState(1);
                }
                break;
            }
            case 2: {
                if (GameCanvas.isKeyPressed(32)) {
                    HudRenderer.setMode(0);
                    return;
                }
                if (GameCanvas.isKeyPressed(4112)) {
                    if (HudRenderer.tryBuild()) {
                        HudRenderer.setMode(0);
                    }
                    GameCanvas.setKeyState(1);
                } else if (GameCanvas.isKeyReleased(1024) && (enabledMask & 8) != 0) {
                    HudRenderer.setState(6, true);
                    return;
                }
                PlayerController.update();
                break;
            }
            case 3: {
                if (GameCanvas.isKeyPressed(32)) {
                    HudRenderer.setMode(0);
                    return;
                }
                if (GameCanvas.isKeyPressed(4112)) {
                    if (PlayerController.getActionType() == 2) break;
                    int acted = 0;
                    switch (aimMode) {
                        case 0: {
                            World.useStrikePower(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 2: {
                            World.useSupportPower(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 3: {
                            World.useReinforcePower(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 4: {
                            World.revealMap(0);
                            break;
                        }
                        case 5: {
                            World.dropMines(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 7: {
                            World.useShield(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 9: {
                            World.placeWaypoint(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 10: {
                            World.useBarragePower(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 11: {
                            World.placeSlotUnit(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 13: {
                            Unit tgt = (Unit)World.findEntityById(PlayerController.targetIndex);
                            tgt.rallyToLeader();
                            World.startPowerCooldown(0, 13);
                            break;
                        }
                        case 14: {
                            World.useBeaconPower(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        default:
                            break;
                    }
                    GameCanvas.setKeyState(2);
                    cooldown2 = 3360;
                    if (acted == 0) {
                        HudRenderer.setState(1, true);
                    }
                } else if (GameCanvas.isKeyReleased(1024) && (enabledMask & 8) != 0) {
                    HudRenderer.setState(6, true);
                    return;
                }
                PlayerController.update();
                PlayerController.findTarget();
                break;
            }
            case 5: {
                if (GameCanvas.isKeyPressed(32)) {
                    HudRenderer.setMode(0);
                    return;
                }
                if (GameCanvas.isKeyPressed(4112)) {
                    GameEntity entity = World.findEntityById(PlayerController.targetIndex);
                    if (entity != null && entity.type == 6) {
                        Unit2 target = (Unit2) entity;
                        target.startHold();
                    }
                }
                PlayerController.update();
                PlayerController.findTarget();
                break;
            }
        }
    }

    public static void setMode(int mode) {
        if (cursorIndex == mode) {
            return;
        }
        if (cursorIndex == 2) {
            GameController.setState(0);
        } else if (cursorIndex == 1) {
            GameController.scrollTo(savedX, savedY);
        }
        switch (mode) {
            case 0: {
                GameApp.setMenuTrackball();
                HudRenderer.rebuildSlotMasks();
                break;
            }
            case 1: {
                GameApp.setMenuTrackball();
                int index = 0;
                if (World.getUnitStat(slotData[selectedSlot][cursorPosition[selectedSlot]], 10) > World.playerCredits) {
                    return;
                }
                repeatDelay = 14;
                break;
            }
            case 2: {
                GameApp.setGameTrackball();
                // The placement cursor starts at the centre of the play area. For example, with a
                // viewWidth of 240 it is originX + 120.
                PlayerController.playerX = GameController.scrollX + (GameApp.viewWidth >> 1);
                PlayerController.playerY = GameController.scrollY + (GameApp.viewHeight >> 1);
                GameController.setState(2);
                int index = 0;
                if (World.levelVariant == 1) {
                    index = 0;
                }
                cacheBuffer = World.getBuildingCollision(index + buildType);
                mapOffsetX = World.getBuildingInfo(index + buildType, 0);
                mapOffsetY = World.getBuildingInfo(index + buildType, 1);
                footprintWidth = World.getBuildingInfo(index + buildType, 2);
                footprintHeight = World.getBuildingInfo(index + buildType, 3);
                break;
            }
            case 3: {
                GameApp.setGameTrackball();
                break;
            }
            case 4: {
                GameApp.setGameTrackball();
                break;
            }
        }
        HudRenderer.cursorIndex = mode;
    }

    public static void render(SdkGraphics g) {
        Sprite sprite = SpriteLoader.sprites[9];
        switch (cursorIndex) {
            case 0: {
                sprite.drawFrame(3, GameApp.screenWidth, 30, 0);
                for (int i = 0; i < GameApp.menuRowCount; ++i) {
                    sprite.drawFrame(164, GameApp.screenWidth, 79 + i * 39, 0);
                }
                HudRenderer.drawSideBanner(g, selectedSlot, true);
                HudRenderer.drawUnitList(g, selectedSlot, true);
                HudRenderer.drawSlotInfo(g, selectedSlot);
                break;
            }
            case 1: {
                sprite.drawFrame(3, GameApp.screenWidth, 30, 0);
                for (int i = 0; i < GameApp.menuRowCount; ++i) {
                    sprite.drawFrame(164, GameApp.screenWidth, 79 + i * 39, 0);
                }
                HudRenderer.drawSideBanner(g, selectedSlot, true);
                HudRenderer.drawUnitList(g, selectedSlot, false);
                HudRenderer.drawSlotMenu(g);
                break;
            }
            case 2: {
                HudRenderer.drawTileOutlines(g);
                HudRenderer.drawPathGrid(g);
                HudRenderer.drawUnitMarker(g, buildType, PlayerController.playerX - GameController.scrollX + GameApp.viewMarginX, PlayerController.playerY - GameController.scrollY + GameApp.viewMarginY);
                break;
            }
            case 3: {
                HudRenderer.drawAimIndicator(g, 3);
                break;
            }
            case 4: {
                HudRenderer.drawAimIndicator(g, 4);
                break;
            }
            case 5: {
                HudRenderer.drawAimIndicator(g, 5);
            }
        }
        HudRenderer.drawPauseMenu(g);
        HudRenderer.drawRadar(g);
        HudRenderer.drawHud(g);
        HudRenderer.drawMessage(g);
        HudRenderer.drawPrompt(GameUtils.getString(4, GameApp.textBuffer), true, 0, true, fastMode, 0);
    }

    public static void drawUnitMarker(SdkGraphics g, int type, int x, int y) {
        int unused = 0;
        if (type == 0 || type == 3 || type == 6 || type == 2 || type == 1 || type == 4 || type == 5 || type == 7) {
            int radius = World.getLevelStat(type, 10) * 3 >> 2;
            g.setColor(65280);
            int size = type == 7 ? radius - radius / 4 : radius - (radius >> 3);
            g.drawArc(x - (size + (size >> 2)), y - (size + (size >> 2)), (size >> 1) + (size << 1), (size >> 1) + (size << 1), 0, 360);
        }
    }

    private static void drawSideBanner(SdkGraphics g, int slot, boolean animate) {
        Sprite sprite = SpriteLoader.sprites[9];
        sprite.drawFrame(8, GameApp.panelTextX, 57, 0);
        sprite.drawFrame(9 + slot, GameApp.panelTextX, 57, 0);
    }

    private static void drawUnitList(SdkGraphics g, int slot, boolean showLabels) {
        Sprite sprite = SpriteLoader.sprites[9];
        Sprite sprite4 = SpriteLoader.sprites[11];
        Sprite sprite2;
        if (World.levelVariant == 0) {
            sprite2 = SpriteLoader.sprites[38];
            sprite2.setPalette(0);
        } else {
            sprite2 = SpriteLoader.sprites[21];
        }
        int unusedIndex = 0;
        byte cursorPos = cursorPosition[slot];
        byte scrollPos = cursorScroll[slot];
        byte[] slotBytes = slotData[slot];
        byte slotCount = slotCounts[slot];
        int baseX = 15;
        int rowBaseX = World.levelVariant == 0 ? baseX : baseX - 5;
        int baseY = 83;
        int rowBaseY = World.levelVariant == 0 ? baseY : baseY - 3;
        int rowY = 99;
        int offset = 0;
        // Draws menuRowCount rows starting at scrollPos. Rows past slotCount stay empty, but rowY
        // still advances 39 pixels each.
        for (int i = scrollPos; i < scrollPos + GameApp.menuRowCount; ++i) {
            if (i < slotCount) {
                int unitId = slotBytes[i] < 50 ? (int)slotBytes[i] : slotBytes[i] - 50;
                if (slot == 0) {
                    if (i < splitIndex) {
                        offset = 16;
                    } else {
                        offset = 1;
                    }
                    if (World.levelVariant == 0) {
                        sprite2 = SpriteLoader.sprites[38];
                    } else {
                        sprite2 = SpriteLoader.sprites[21];
                    }
                } else if (slot == 1) {
                    offset = 0;
                    if (World.levelVariant == 0) {
                        sprite2 = SpriteLoader.sprites[38];
                    } else {
                        sprite2 = SpriteLoader.sprites[21];
                        unitId -= 8;
                    }
                }
                if (i != cursorPos) {
                    if (slotBytes[i] >= 50) {
                        sprite2.drawFrame(rowBaseX + offset + unitId - 1, GameApp.rightIconX, rowY, 0);
                        if (World.buildCounts[0][unitId] > 0) {
                            SdkString text1 = new SdkString("");
                            SdkString text2 = text1;
                            SdkString text3 = text1.append(World.buildCounts[0][unitId]);
                            GameUtils.drawString(text3, GameApp.rightIconX - 19 - 3, rowY, 8);
                            SdkString text4 = text3;
                        }
                        MathUtil.drawPattern(g, -1073741824, GameApp.rightIconX - 19, rowY - 19, 38, 38);
                    } else {
                        byte costId = 0;
                        int barWidth = -1;
                        int barOffset = 0;
                        int barExtra = 0;
                        if (slot == 0 && unitId < 17 && i >= splitIndex) {
                            costId = slotData[selectedSlot][i];
                            barWidth = World.buildTimers[0][costId];
                        }
                        if (barWidth != -1 && slot == 0 && i >= splitIndex) {
                            int level = World.getUnitStat(costId, 10);
                            barExtra = (level - World.buildTimers[0][costId]) * 38 / level;
                        }
                        if (slot == 1) {
                            int full = World.getPowerStat(slotData[selectedSlot][i], 0) * 14;
                            int filled = (full - hpValues[slotData[selectedSlot][i]]) * 38 / full;
                            sprite2.setPalette(2);
                            sprite2.drawFrame(offset + unitId, GameApp.rightIconX, rowY, 0);
                            if (filled > 0) {
                                sprite2.setPalette(0);
                                g.setClip(GameApp.rightIconX - 19, rowY - 19, filled, 38);
                                sprite2.drawFrame(offset + unitId, GameApp.rightIconX, rowY, 0);
                                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                            }
                        } else if (slot == 0) {
                            if (i < splitIndex) {
                                sprite2.setPalette(0);
                                if (!World.scriptLock && World.scriptsPaused) {
                                    if (World.timerActive && unitId == 0) {
                                        // While paused and unlocked with the hint showing, entry
                                        // 0 is drawn only while enabled is true.
                                        if (enabled) {
                                            sprite2.drawFrame(rowBaseY + unitId, GameApp.rightIconX, rowY, 0);
                                        }
                                    } else {
                                        sprite2.drawFrame(rowBaseY + unitId, GameApp.rightIconX, rowY, 0);
                                    }
                                } else {
                                    sprite2.drawFrame(rowBaseY + unitId, GameApp.rightIconX, rowY, 0);
                                }
                            } else {
                                sprite2.setPalette(0);
                                sprite2.drawFrame(rowBaseX + offset + unitId - 1, GameApp.rightIconX, rowY, 0);
                                if (barExtra > 0) {
                                    sprite2.setPalette(1);
                                    g.setClip(GameApp.rightIconX - 19, rowY - 19, barExtra, 38);
                                    sprite2.drawFrame(rowBaseX + offset + unitId - 1, GameApp.rightIconX, rowY, 0);
                                    g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                                    sprite2.setPalette(0);
                                }
                                if (World.buildCounts[0][unitId] > 0) {
                                    SdkString text5 = new SdkString("");
                                    SdkString text6 = text5;
                                    SdkString text7 = text5.append(World.buildCounts[0][unitId]);
                                    GameUtils.drawString(text7, GameApp.rightIconX - 19 - 3, rowY, 8);
                                    SdkString text8 = text7;
                                }
                            }
                        }
                    }
                }
            }
            rowY += 39;
        }
        if (cursorPos != -1 && slotCount > 0) {
            int unitIdB = slotBytes[cursorPos] < 50 ? (int)slotBytes[cursorPos] : slotBytes[cursorPos] - 50;
            if (slot == 0) {
                if (cursorPos < splitIndex) {
                    offset = 16;
                } else {
                    offset = 1;
                }
                if (World.levelVariant == 0) {
                    sprite2 = SpriteLoader.sprites[38];
                } else {
                    sprite2 = SpriteLoader.sprites[21];
                }
            } else if (slot == 1) {
                offset = 0;
                if (World.levelVariant == 0) {
                    sprite2 = SpriteLoader.sprites[38];
                } else {
                    sprite2 = SpriteLoader.sprites[21];
                    unitIdB -= 8;
                }
            }
            int rowYB = 99 + (cursorPos - scrollPos) * 39;
            if (slotBytes[cursorPos] >= 50) {
                sprite2.drawFrame(rowBaseX + offset + unitIdB - 1, GameApp.rightColumnX, rowYB, 0);
                if (World.buildCounts[0][unitIdB] > 0) {
                    SdkString text1 = new SdkString("");
                    SdkString text2 = text1;
                    SdkString text3 = text1.append(World.buildCounts[0][unitIdB]);
                    GameUtils.drawString(text3, GameApp.rightIconX - 19 - 3, rowYB, 8);
                    SdkString text4 = text3;
                }
                MathUtil.drawPattern(g, -1056964609, GameApp.rightColumnX - 19, rowYB - 19, 38, 38);
            } else {
                byte costIdB = 0;
                int barWidthB = -1;
                int barOffsetB = 0;
                int barExtraB = 0;
                if (slot == 0 && cursorPos >= splitIndex) {
                    costIdB = slotData[selectedSlot][cursorPos];
                    barWidthB = World.buildTimers[0][costIdB];
                }
                if (barWidthB != -1 && slot == 0 && cursorPos >= splitIndex) {
                    int levelB = World.getUnitStat(costIdB, 10);
                    barExtraB = (levelB - World.buildTimers[0][costIdB]) * 38 / levelB;
                }
                if (slot == 1) {
                    int fullB = World.getPowerStat(slotData[selectedSlot][cursorPos], 0) * 14;
                    int filledB = (fullB - hpValues[slotData[selectedSlot][cursorPos]]) * 38 / fullB;
                    sprite2.setPalette(2);
                    sprite2.drawFrame(offset + unitIdB, GameApp.rightColumnX, rowYB, 0);
                    if (filledB > 0) {
                        sprite2.setPalette(0);
                        g.setClip(GameApp.rightColumnX - 19, rowYB - 19, filledB, 38);
                        sprite2.drawFrame(offset + unitIdB, GameApp.rightColumnX, rowYB, 0);
                        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                    }
                } else if (slot == 0) {
                    if (cursorPos < splitIndex) {
                        sprite2.setPalette(0);
                        if (!World.scriptLock && World.scriptsPaused) {
                            if (World.timerActive && unitIdB == 0) {
                                if (enabled) {
                                    sprite2.drawFrame(rowBaseY + unitIdB, GameApp.rightColumnX, rowYB, 0);
                                }
                            } else {
                                sprite2.drawFrame(rowBaseY + unitIdB, GameApp.rightColumnX, rowYB, 0);
                            }
                        } else {
                            sprite2.drawFrame(rowBaseY + unitIdB, GameApp.rightColumnX, rowYB, 0);
                        }
                    } else {
                        sprite2.setPalette(0);
                        sprite2.drawFrame(rowBaseX + offset + unitIdB - 1, GameApp.rightColumnX, rowYB, 0);
                        if (barExtraB > 0) {
                            sprite2.setPalette(1);
                            g.setClip(GameApp.rightColumnX - 19, rowYB - 19, barExtraB, 38);
                            sprite2.drawFrame(rowBaseX + offset + unitIdB - 1, GameApp.rightColumnX, rowYB, 0);
                            g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                            sprite2.setPalette(0);
                        }
                        if (World.buildCounts[0][unitIdB] > 0) {
                            SdkString text5 = new SdkString("");
                            SdkString text6 = text5;
                            SdkString text7 = text5.append(World.buildCounts[0][unitIdB]);
                            GameUtils.drawString(text7, GameApp.rightIconX - 19 - 3, rowYB, 8);
                            SdkString text8 = text7;
                        }
                    }
                }
            }
        }
        if (showLabels) {
            sprite.drawFrame(13, GameApp.rightColumnInnerX, 83, 0);
            sprite.drawFrame(14, GameApp.rightColumnInnerX, GameApp.menuBottomY, 0);
        }
    }




    private static void drawSlotInfo(SdkGraphics g, int slot) {
        Sprite sprite = SpriteLoader.sprites[9];
        byte selected = cursorPosition[slot];
        byte offset = cursorScroll[slot];
        byte[] itemArray = slotData[slot];
        byte itemCount = slotCounts[slot];
        int textIndex2B = 0;
        SdkString mutableText = null;

        // -1 in cursorPosition means nothing is selected.
        if (selected != -1 && itemCount > 0) {
            int parallelPanelY = 99 + (selected - offset) * 39;
            int offsetA = 0;
            int price = 0;
            // entries of 50 and above are stored with an offset of 50
            int bulletIndex = itemArray[selected] < 50 ? (int) itemArray[selected] : itemArray[selected] - 50;
            int index = bulletIndex;
            if (slot == 0) {
                if (selected < splitIndex) {
                    textIndex2B = 31 + World.levelStats[index * 22 + 20];
                } else if (World.unitStats[index * 34 + 32] == 21) {
                    if (World.levelVariant == 0) {
                        textIndex2B = 103 + 3;
                    } else {
                        textIndex2B = 103;
                    }
                } else {
                    textIndex2B = 31 + World.unitStats[index * 34 + 32];
                }
            }

            if (itemArray[selected] >= 50) {
                switch (slot) {
                    case 0:
                        offsetA = 33;
                        World.getUnitStat(bulletIndex, 16 + 8);
                        break;
                    case 1:
                        offsetA = 53;
                        break;
                }

                if (lastHoverIndex != offsetA + index) {
                    GameUtils.getString(offsetA + index, blankLabel);
                    lastHoverIndex = offsetA + index;
                }

                GameUtils.setFont(GameApp.fonts[0]);
                infoLine = new SdkString("").append(GameApp.textBuffer);
                if (slot == 0) {
                    GameUtils.getString(849, detailLine);
                    mutableText = GameUtils.getString(textIndex2B, mutableText);
                    detailLine = detailLine.append(mutableText);
                } else
                    GameUtils.getString(textIndex2B, detailLine);
            } else {
                if (slot == 1) {
                    int maxTextWidth = GameApp.viewWidth - 20 - 11;
                    int textIndex3B = 53;
                    GameUtils.getString(textIndex3B + bulletIndex, blankLabel);
                    lastHoverIndex = textIndex3B + bulletIndex;
                    int showReloadWidth = GameUtils.stringWidth(blankLabel) + 40;
                    if (hpValues[bulletIndex] / 14 != 0) {
                        // animated trailing dots, cycling every 75 frames
                        dotAnimTick++;
                        blankLabel = blankLabel.append("|");
                        SdkString defaultDots = GameUtils.getString(17, mutableText);
                        if (dotAnimTick < 25) {
                            defaultDots = defaultDots.append(".");
                        } else if (dotAnimTick >= 25 && dotAnimTick < 50) {
                            defaultDots = defaultDots.append("..");
                        } else if (dotAnimTick >= 50 && dotAnimTick < 75) {
                            defaultDots = defaultDots.append("...");
                        } else
                            dotAnimTick = 0;
                        blankLabel = blankLabel.append(defaultDots);
                        SdkString dots = GameUtils.getString(17, null).append("...");
                        int dotsWidth = GameUtils.stringWidth(dots) + 40;
                        if (dotsWidth > showReloadWidth) {
                            showReloadWidth = dotsWidth;
                        }
                    }
                    if (hpValues[bulletIndex] / 14 != 0) {
                        GameUtils.setFont(GameApp.fonts[1]);
                    } else
                        GameUtils.setFont(GameApp.fonts[0]);
                    int barTopPixels = showReloadWidth - 22 - 23;
                    if (barTopPixels < 0)
                        barTopPixels = 0;
                    int barWidth = barTopPixels / 14 + 1;
                    int barPanelWidth = 45 + barWidth * 14;
                    int barPanelX = GameApp.viewWidth - 20 - barPanelWidth;
                    int barTextY = parallelPanelY - GameUtils.getLineHeight() / 2;
                    int panelStartTilePx = barPanelX + 22;

                    sprite.drawFrame(57, panelStartTilePx, parallelPanelY, 0);
                    panelStartTilePx += 7;
                    for (int slotIndex = 0; slotIndex < barWidth; slotIndex++) {
                        sprite.drawFrame(58, panelStartTilePx, parallelPanelY, 0);
                        panelStartTilePx += 14;
                    }
                    panelStartTilePx -= 7;
                    sprite.drawFrame(59, panelStartTilePx, parallelPanelY, 0);

                    if (hpValues[bulletIndex] / 14 == 0 && GameUtils.stringWidth(blankLabel) < maxTextWidth)
                        GameUtils.drawString(blankLabel, barPanelX + barPanelWidth / 2, barTextY, 1);
                    else {
                        GameUtils.wrapText(blankLabel, GameMenu.wrapBuffer, maxTextWidth, (short) 124);
                        GameUtils.drawWrappedText(blankLabel, GameMenu.wrapBuffer, 1,
                                GameMenu.wrapBuffer[0], barPanelX + barPanelWidth / 2, barTextY - GameUtils.getLineHeight() / 2, 1);
                    }

                    GameUtils.setFont(GameApp.fonts[0]);
                    return;
                } else if (slot == 0) {
                    if (selected < splitIndex) {
                        offsetA = 103;
                        price = World.getLevelStat(index, 15);
                    } else {
                        offsetA = 31;
                        price = World.getUnitStat(index, 10);
                    }
                }
                GameUtils.getString(offsetA + index, blankLabel);
                GameUtils.getString(99, infoLine);
                infoLine = infoLine.append("$");
                infoLine = MathUtil.appendNumber(infoLine, price, 0);
                lastHoverIndex = offsetA + index;
                if (slot == 0) {
                    GameUtils.getString(849, detailLine);
                    mutableText = GameUtils.getString(textIndex2B, mutableText);
                    detailLine = detailLine.append(mutableText);
                }
                if (price > World.playerCredits && cooldownTimer > 0)
                    infoLine = GameUtils.getString(915, infoLine);
                if (selected < splitIndex) {
                    if (World.team2UnitCount >= World.team2UnitCap && cooldownTimer > 0) {
                        infoLine = GameUtils.getString(909, infoLine);
                    }
                } else if (World.playerUnitCount + World.queuedBuilds >= World.playerUnitCap && cooldownTimer > 0) {
                    infoLine = GameUtils.getString(909, infoLine);
                }
                GameUtils.setFont(GameApp.fonts[0]);
            }
            int infoWidth = GameUtils.stringWidth(blankLabel);
            int priceWidth = GameUtils.stringWidth(infoLine);
            int detailWidth = GameUtils.stringWidth(detailLine);
            int infoLineWidth = infoWidth;
            if (infoWidth > priceWidth) {
                infoLineWidth = infoWidth;
            } else
                infoLineWidth = priceWidth;

            if (slot == 0) {
                if (infoLineWidth > detailWidth) {
                    infoLineWidth = infoLineWidth;
                } else
                    infoLineWidth = detailWidth;
            }

            if (infoLineWidth > GameApp.viewWidth - 20 - 11 - 11) infoLineWidth = GameApp.viewWidth - 20 - 11 - 11;

            int panelWidthInTiles = infoLineWidth + 40 - 22 - 23;
            if (panelWidthInTiles < 0)
                panelWidthInTiles = 0;
            int numMiddleTiles = panelWidthInTiles / 14;
            int panelWidth = 45 + numMiddleTiles * 14;
            int panelX = GameApp.viewWidth - 20 - panelWidth;
            int centerText;
            if (price < 0) {
                centerText = parallelPanelY - GameUtils.getLineHeight() / 2;
            } else
                centerText = parallelPanelY - GameUtils.getLineHeight();
            int leftTile = 57;
            int midTile = 58;
            int rightTile = 59;
            int maxLineWidth = GameApp.viewWidth - 20 - 11;

            // wider panel frames when one or more lines need wrapping
            if (infoWidth > maxLineWidth || priceWidth > maxLineWidth || detailWidth > maxLineWidth) {
                leftTile = 97;
                midTile = 98;
                rightTile = 99;
                if (infoWidth > maxLineWidth && priceWidth > maxLineWidth || infoWidth > maxLineWidth && detailWidth > maxLineWidth
                        || priceWidth > maxLineWidth && detailWidth > maxLineWidth) {
                    leftTile = 100;
                    midTile = 101;
                    rightTile = 102;
                }
            }
            int updatePanel = panelX + 22;
            sprite.drawFrame(leftTile, updatePanel, parallelPanelY, 0);
            updatePanel += 7;
            for (int tile = 0; tile < numMiddleTiles; tile++) {
                sprite.drawFrame(midTile, updatePanel, parallelPanelY, 0);
                updatePanel += 14;
            }
            updatePanel -= 7;
            sprite.drawFrame(rightTile, updatePanel, parallelPanelY, 0);
            int textLevel = 1;
            int fontHeight = GameUtils.getLineHeight();
            if (slot == 0) {
                centerText -= fontHeight >> 1;
                textLevel = 2;
            }
            if (infoWidth > maxLineWidth && priceWidth > maxLineWidth || infoWidth > maxLineWidth && detailWidth > maxLineWidth
                    || priceWidth > maxLineWidth && detailWidth > maxLineWidth) {
                centerText -= fontHeight;
            }

            if (infoWidth > maxLineWidth) {
                GameUtils.wrapText(blankLabel, GameMenu.wrapBuffer, maxLineWidth, (short) 124);
                if (slot != 0)
                    centerText -= fontHeight >> 1;
                GameUtils.drawWrappedText(blankLabel, GameMenu.wrapBuffer, 1,
                        GameMenu.wrapBuffer[0], panelX + panelWidth / 2, centerText, 1);
                centerText += fontHeight;
            } else {
                GameUtils.drawString(blankLabel, panelX + panelWidth / 2, centerText, 1);
            }

            if (World.levelVariant == 0)
                g.setColor(3562435);
            else g.setColor(10360856);

            g.fillRect(panelX + panelWidth / 2 - infoWidth / 2 - 5, centerText + fontHeight, infoWidth + 10, 2);
            if (price > World.playerCredits
                    || selected >= splitIndex && (World.playerUnitCount + World.queuedBuilds) >= World.playerUnitCap
                    || selected < splitIndex && World.team2UnitCount >= World.team2UnitCap) {
                GameUtils.setFont(GameApp.fonts[1]);
            }

            if (price >= 0) {
                if (priceWidth > maxLineWidth) {
                    GameUtils.wrapText(infoLine, GameMenu.wrapBuffer, maxLineWidth, (short) 124);
                    if (detailWidth > maxLineWidth) {
                        centerText += fontHeight;
                    }
                    GameUtils.drawWrappedText(infoLine, GameMenu.wrapBuffer, 1, GameMenu.wrapBuffer[0], panelX + panelWidth / 2, centerText + textLevel * fontHeight, 1);
                    if (detailWidth > maxLineWidth) {
                        centerText -= fontHeight;
                    }
                } else {
                    if (detailWidth > maxLineWidth) {
                        centerText += fontHeight;
                    }
                    GameUtils.drawString(infoLine, panelX + panelWidth / 2, centerText + textLevel * fontHeight, 1);
                    if (detailWidth > maxLineWidth) {
                        centerText -= fontHeight;
                    }
                }
                GameUtils.setFont(GameApp.fonts[0]);
                if (slot == 0) {
                    if (detailWidth > maxLineWidth) {
                        GameUtils.wrapText(detailLine, GameMenu.wrapBuffer, maxLineWidth, (short) 124);
                        GameUtils.drawWrappedText(detailLine,
                                GameMenu.wrapBuffer,
                                1,
                                GameMenu.wrapBuffer[0],
                                panelX + panelWidth / 2, centerText + fontHeight, 1);
                    } else {
                        GameUtils.drawString(detailLine, panelX + panelWidth / 2, centerText + fontHeight, 1);
                    }
                }
                GameUtils.setFont(GameApp.fonts[0]);
            }
        }
        if (mutableText != null) {
            mutableText = null;
        }
    }

    private static void drawSlotMenu(SdkGraphics g) {
        byte selected = cursorPosition[selectedSlot];
        byte offset = cursorScroll[selectedSlot];
        int rows = 4;
        int panelY;
        if (selected < 2) {
            panelY = 99 + (selected - offset) * 39 - 22 - 5 - 19;
        } else {
            panelY = 99 + (selected - offset) * 39 - 22 - 5 - rows * 11 - 19;
        }
        drawSlotPanel(GameApp.screenWidth - 137, panelY, cursorRow, g, true);
    }

    private static void drawSlotPanel(int x, int y, int row, SdkGraphics g, boolean highlight) {
        Sprite sprite = SpriteLoader.sprites[9];
        int tileHeight = 4;
        int labelIndex = 912;
        if (highlight) {
            if (cursorPosition[selectedSlot] < 2) {
                sprite.drawFrame(159, x + 72, y + 22 + 3, 0);
            } else
                sprite.drawFrame(159, x + 72, y + 22 + tileHeight * 11 + 11 - 9, 0);
            labelIndex = 9;
        }
        sprite.drawFrame(155, x, y, 0);
        GameUtils.setFont(GameApp.fonts[0]);
        GameUtils.drawString(GameUtils.getString(labelIndex, GameApp.textBuffer), x + 36, y + 3, 1);
        y += 22;
        sprite.drawFrame(157, x, y, 0);
        int minWidth = GameUtils.stringWidth(GameUtils.getString(39 + 15 + 5 + 13, GameApp.textBuffer)) + (GameUtils.getLineHeight() >> 1);
        sprite.drawFrame(156, x, y + 11 * tileHeight - (0) - 3, 0);
        for (int line = 1; line < tileHeight; line++) {
            sprite.drawFrame(158, x, y + 11, 0);
            if (line == row) {
                g.setColor(0xFFFFFF);
                GameUtils.setFont(GameApp.fonts[0]);
                g.drawRect(x + 36 - (minWidth >> 1),
                        y + 6 + (GameUtils.getLineHeight() >> 1) - 5, minWidth, GameUtils.getLineHeight() - 3);
            } else {
                if (World.levelVariant == 1) {
                    GameUtils.setFont(GameApp.fonts[1]);
                } else
                    GameUtils.setFont(GameApp.fonts[4]);
            }
            int labelId = 39 + 15 + 5 + 13 + line - 1;
            GameUtils.drawString(GameUtils.getString(labelId, GameApp.textBuffer), x + 36, y + 6, 1);
            y += 11;
        }
    }

    private static void drawTileOutlines(SdkGraphics g) {
        g.setColor(0x00ff00); // Lime
        int collisionSolid = 1;
        int collisionDeep = 12;
        for (int tr = 1; tr < TileMap.collisionHeight - 1; tr++) {
            for (int tc = 1; tc < TileMap.collisionWidth - 1; tc++) {
                int W = 8;
                int H = 8;
                int u = tc / 4;
                int v = tr / 4;
                int td = TileMap.tileData[(v * TileMap.mapTileWidth + u << 1) + 1];
                int collisionVal = TileMap.collisionData[tr * TileMap.collisionWidth + tc] & 0x7f;
                if (collisionVal != collisionSolid) continue;
                if ((td & 8) == 0) continue;
                boolean isIsolated = true;

                int n = TileMap.collisionData[tr * TileMap.collisionWidth + (tc - 1)] & 0x7f;
                if (n != collisionSolid && n != collisionDeep) {  //west edge outline
                    g.drawLine(tc * W - GameController.scrollX + GameApp.viewMarginX, tr * H - GameController.scrollY + GameApp.viewMarginY, tc * W - GameController.scrollX + GameApp.viewMarginX, (tr + 1) * H - GameController.scrollY + GameApp.viewMarginY);
                    if (isIsolated) {
                        MathUtil.drawPattern(g, 0x66000000,
                                tc * W - GameController.scrollX + GameApp.viewMarginX,
                                tr * H - GameController.scrollY + GameApp.viewMarginY,
                                W, H);
                        isIsolated = false;
                    }
                }

                n = TileMap.collisionData[tr * TileMap.collisionWidth + (tc + 1)] & 0x7f;
                if (n != collisionSolid && n != collisionDeep) { //east edge outline
                    g.drawLine((tc + 1) * W - GameController.scrollX + GameApp.viewMarginX, tr * H - GameController.scrollY + GameApp.viewMarginY, (tc + 1) * W - GameController.scrollX + GameApp.viewMarginX, (tr + 1) * H - GameController.scrollY + GameApp.viewMarginY);
                    if (isIsolated) {
                        MathUtil.drawPattern(g, 0x66000000,
                                tc * W - GameController.scrollX + GameApp.viewMarginX,
                                tr * H - GameController.scrollY + GameApp.viewMarginY,
                                W, H);
                        isIsolated = false;
                    }
                }

                n = TileMap.collisionData[(tr - 1) * TileMap.collisionWidth + tc] & 0x7f;
                if (n != collisionSolid && n != collisionDeep) { //north edge outline
                    g.drawLine(tc * W - GameController.scrollX + GameApp.viewMarginX, tr * H - GameController.scrollY + GameApp.viewMarginY, (tc + 1) * W - GameController.scrollX + GameApp.viewMarginX, tr * H - GameController.scrollY + GameApp.viewMarginY);
                    if (isIsolated) {
                        MathUtil.drawPattern(g, 0x66000000,
                                tc * W - GameController.scrollX + GameApp.viewMarginX,
                                tr * H - GameController.scrollY + GameApp.viewMarginY,
                                W, H);
                        isIsolated = false;
                    }
                }

                n = TileMap.collisionData[(tr + 1) * TileMap.collisionWidth + tc] & 0x7f;
                if (n != collisionSolid && n != collisionDeep) { //south edge outline
                    g.drawLine(tc * W - GameController.scrollX + GameApp.viewMarginX, (tr + 1) * H - GameController.scrollY + GameApp.viewMarginY, (tc + 1) * W - GameController.scrollX + GameApp.viewMarginX, (tr + 1) * H - GameController.scrollY + GameApp.viewMarginY);
                    if (isIsolated) {
                        MathUtil.drawPattern(g, 0x66000000,
                                tc * W - GameController.scrollX + GameApp.viewMarginX,
                                tr * H - GameController.scrollY + GameApp.viewMarginY,
                                W, H);
                        isIsolated = false;
                    }
                }
            }
        }
    }

    private static void drawPathGrid(SdkGraphics g) {
        int playerTileX = PlayerController.playerX;
        int playerTileY = PlayerController.playerY;
        int cellW = 8;
        int targetTileX = (playerTileX + mapOffsetX) / cellW;
        int targetTileY = (playerTileY + mapOffsetY) / cellW;
        int targetTileLeftX = targetTileX * cellW;
        int targetTileTopY = targetTileY * cellW;
        int gridColor = 0x00ff00;
        if (!isAreaFree(playerTileX, playerTileY)) {
            gridColor = 0xff0000;
        }
        g.setColor(gridColor);
        int nextTileY = targetTileTopY;
        for (int screenIndexY = 0; screenIndexY < footprintHeight; screenIndexY++) {
            int nextTileX = targetTileLeftX;
            for (int screenIndexX = 0; screenIndexX < footprintWidth; screenIndexX++) {
                for (int sx = nextTileX - cellW; sx <= nextTileX + cellW; sx += cellW) {
                    for (int sy = nextTileY - cellW; sy <= nextTileY + cellW; sy += cellW) {
                        g.fillRect(sx - GameController.scrollX + GameApp.viewMarginX, sy - GameController.scrollY + GameApp.viewMarginY, cellW, cellW);
                    }
                }
                nextTileX += cellW;
            }
            nextTileY += cellW;
        }
    }

    private static void drawAimIndicator(SdkGraphics g, int cursor) {
        PlayerController.draw(g);
        if (PlayerController.getActionType() == 2)
            return;

        int camX = GameController.scrollX;
        int camY = GameController.scrollY;

        if (cursor == 3) {
            switch (aimMode) {
                case 0:
                    int aoeRadius = 60;
                    g.setColor(0xff0000);
                    g.drawArc(PlayerController.playerX - camX - aoeRadius + GameApp.viewMarginX,
                            PlayerController.playerY - camY - aoeRadius + GameApp.viewMarginY, aoeRadius << 1, aoeRadius << 1, 0, 360);
                    break;
                case 2:
                    g.setColor(0xff0000);
                    int r1 = World.getPowerStat(2, 4);
                    int r2 = World.getPowerStat(2, 8);
                    int r1a = r1 * 3 >> 2;
                    int r2a = r2 * 3 >> 2;
                    g.drawArc(PlayerController.playerX - camX - r1a + GameApp.viewMarginX, PlayerController.playerY - camY - r1a + GameApp.viewMarginY, r1a << 1, r1a << 1, 0, 360);
                    break;
                case 3:
                case 7:
                    g.setColor(0xff0000);
                    int targetRange;
                    if (aimMode == 3) {
                        targetRange = World.getPowerStat(3, 4);
                    } else {
                        targetRange = World.getPowerStat(7, 4);
                    }
                    g.drawArc(PlayerController.playerX - camX - targetRange + GameApp.viewMarginX, PlayerController.playerY - camY - targetRange + GameApp.viewMarginY, targetRange << 1, targetRange << 1, 0, 360);
                    break;
                case 5:
                    g.setColor(0xff0000);
                    g.fillRect(PlayerController.playerX - camX + GameApp.viewMarginX, PlayerController.playerY - camY + GameApp.viewMarginY, 3, 3);
                    g.fillRect(PlayerController.playerX - camX - 20 + GameApp.viewMarginX, PlayerController.playerY - camY + 20 + GameApp.viewMarginY, 3, 3);
                    g.fillRect(PlayerController.playerX - camX + 20 + GameApp.viewMarginX, PlayerController.playerY - camY + 20 + GameApp.viewMarginY, 3, 3);
                    break;
                default:
                    break;
            }
        }
    }


    public static short doneFlags = 0; // One bit per HUD button
    public static int dragMode;

    // =================== Building placement ===================
    private static void placeBuilding() {
        byte slot = cursorPosition[selectedSlot];
        if (selectedSlot == 0) {
            int cost = World.getUnitStat(slotData[selectedSlot][slot], 10);
            if (cost > World.playerCredits) return;
            if (World.buildCounts[0][slotData[selectedSlot][slot]] < 10) {
                if (World.playerUnitCount + World.queuedBuilds < World.playerUnitCap) {
                    World.queueBuild(slotData[selectedSlot][slot], 0, cost, cursorRow);
                    alertTimer = 35 * 24;
                    return;
                }
                queueText(909, -1, 50, false);
            }
        }
    }

    private static boolean isAreaFree(int pixelX, int pixelY) {
        // Compute tile grid position
        int tileX = (pixelX + mapOffsetX) / 8;
        int tileY = (pixelY + mapOffsetY) / 8;
        int adjPixelX = tileX * 8;
        int adjPixelY = tileY * 8;

        // Double loop over footprint dimensions
        int rowPixelY = adjPixelY;
        int byteIndex = 0;
        int expectedValue = 1;
        for (int row = 0; row < footprintHeight; row++) {
            int colPixelX = adjPixelX;
            for (int col = 0; col < footprintWidth; col++) {
                // Only cells holding 12 are checked
                if (cacheBuffer[byteIndex] == 12) {
                    // 3x3 collision check around the tile
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            int col2 = TileMap.getCollision(tileX + col + dx, tileY + row + dy);
                            if (col2 != expectedValue) {
                                return false; // area not free
                            }
                        }
                    }
                }
                colPixelX += 8;
                byteIndex++;
            }
            rowPixelY += 8;
        }
        return true;
    }

    private static boolean tryBuild() {
        if (World.team2UnitCount >= World.team2UnitCap) {
            return false;
        }

        int x = PlayerController.playerX;
        int y = PlayerController.playerY;
        if (!isAreaFree(x, y)) {
            queueText(140, -1, 50, false);
            return false;
        }

        Unit2 result;
        if (buildType == 6) {
            result = World.createProjectile(false, buildType, x, y, 0, World.levelVariant);
        } else {
            result = World.createProjectile(true, buildType, x, y, 0, World.levelVariant);
        }
        if (result != null) {
            if (result.team == 0) {
                World.playerCredits -= World.getLevelStat(buildType, 15);
                World.levelCounters[0]++;
            } else if (result.team == 1) {
                World.aiCredits -= World.getLevelStat(buildType, 15);
                World.levelCounters[1]++;
            }
            if (buildType == 6) {
                if (World.pendingUnits[0] != null) {
                    World.removeEntity(World.pendingUnits[0]);
                }
                World.pendingUnits[result.team] = result;
                World.startPowerCooldown(result.team, 15);
            }
        }
        return true;
    }

    public static void updateInput() {
        int buildKey2 = 147456;
        int buildKey = 32;
        int nextHeroKey = 1024;
        int leaderboardKey = 65536;
        int pauseKey = 128;
        int menuKey = 256;

        if (cursorFade > 0) { cursorFade--; }

        boolean buildPressed = GameCanvas.isKeyPressed(buildKey);
        if (buildPressed) {
            cursorX = 0;
            if (cursorY < 6) {
                // Center the camera on the current unit
                if (World.getSlotUnit(World.selectedGroup) != -1) {
                    GameEntity builder = (Unit) World.findEntityById(World.getSlotUnit(World.selectedGroup));
                    if (builder != null) {
                        int sx = builder.posX - (GameApp.viewWidth >> 1);
                        int sy = builder.posY - (GameApp.viewHeight >> 1);

                        // The upper limit is applied last, so on a map narrower than the view sx
                        // ends negative. Example: viewWidth 240 and posX 100 give sx = -20,
                        // clamped to 0.
                        if (sx < 0) { sx = 0; }
                        if (sx > TileMap.mapPixelWidth - GameApp.viewWidth) { sx = TileMap.mapPixelWidth - GameApp.viewWidth; }
                        if (sy < 0) { sy = 0; }
                        if (sy > TileMap.mapPixelHeight - GameApp.viewHeight) { sy = TileMap.mapPixelHeight - GameApp.viewHeight; }
                        GameController.scrollTo(sx, sy);
                        dragMode = World.selectedGroup;
                        cursorFade = 28;
                    }
                }
                menuOpened = true;
                cursorY = 6;
            } else {
                cursorY = 0;
            }
        }
        if (GameCanvas.isKeyHeld(menuKey)) {
            if (PlayerController.hasTarget && !confirmPending && (enabledMask & 32) != 0 && World.selectedGroup <= 3) {
                if (!World.scriptLock && World.scriptsPaused) {
                    doneFlags |= 32;
                }
                setState(3, true);
            }
        } else if (GameCanvas.isKeyHeld(buildKey)) {
            // Count how long the key is held
            if (!menuOpened) {
                cursorX++;
                if (cursorX > 16 && PlayerController.hasTarget && !confirmPending) {
                    cursorX = 0;
                }
            }
        } else {
            cursorY++;
            if (cursorY > 6) {
                cursorY = 6;
            }
        }
        if (GameCanvas.isKeyReleased(buildKey)) {
            if (!menuOpened && cursorX > 0) {
                // Short press - move to the next unit that can be selected
                if (hasOtherReadySlot()) {
                    GameEntity targetHero = null;
                    do {
                        World.selectedGroup++;
                        if (World.selectedGroup >= 7) {
                            World.selectedGroup = 1;
                        }
                        targetHero = World.findEntityById(World.getSlotUnit(World.selectedGroup));
                    } while (targetHero == null || (targetHero != null && !((Unit) targetHero).canBeTargeted(true)));
                    dragMode = World.selectedGroup;
                    cursorFade = 28;
                    PlayerController.updateSelection();
                    PlayerController.computeContextMode();
                }
            }
            menuOpened = false;
            cursorX = 0;
        }

        PlayerController.update();

        boolean buildKeyPressed = GameCanvas.isKeyPressed(131072);
        if ((buildKeyPressed && ((enabledMask & 2) != 0)) || (GameCanvas.isKeyPressed(16384) && ((enabledMask & 4) != 0))) {
            if (!World.scriptLock && World.scriptsPaused && GameCanvas.isKeyHeld(131072)) {
                doneFlags |= 2;
            }
            boolean hasActiveEntities = false;
            for (int j = 0; j < slotCounts[0]; j++) {
                if (slotData[0][j] > 0) {
                    hasActiveEntities = true;
                    break;
                }
            }
            if (!hasActiveEntities) {
                for (int j = 0; j < slotCounts[1]; j++) {
                    if (slotData[1][j] > 0) {
                        hasActiveEntities = true;
                        break;
                    }
                }
            }
            if (hasActiveEntities) {
                setState(2, true);
            }
        }

        boolean nextHeroPressed = GameCanvas.isKeyPressed(nextHeroKey);
        if (nextHeroPressed && ((enabledMask & 8) != 0)) {
            if (!World.scriptLock && World.scriptsPaused) {
                doneFlags |= 8;
            }
            setState(6, true);
        }

        boolean leaderboardPressed = GameCanvas.isKeyPressed(leaderboardKey);
        if (leaderboardPressed && ((enabledMask & 16) != 0)) {
            if (!World.scriptLock && World.scriptsPaused) {
                doneFlags |= 16;
            }
            setState(7, true);
        }

        boolean pausePressed = GameCanvas.isKeyPressed(pauseKey);
        if (pausePressed && ((enabledMask & 1) != 0) && currentMode != 5) {
            // Only the pause button sets World.scriptLock, and only when pressed while paused and
            // unlocked.
            if (!World.scriptLock && World.scriptsPaused) {
                doneFlags |= 1;
                World.scriptLock = true;
            }
            // Pausing stores the current time and unpausing adds the paused span to lastTick, so
            // the tick buckets skip the time spent paused.
            if (!World.scriptsPaused) {
                World.stepStart = GameApp.canvas.getTime();
            } else {
                World.lastTick += GameApp.canvas.getTime() - World.stepStart;
            }

            if (World.scriptsPaused) {
                if (World.waitingRelease) {
                    MessageBox.enqueue(145, 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                }
                World.waitingRelease = false;
            }

            // Toggle pause state
            World.scriptsPaused = !World.scriptsPaused;
            if (World.scriptsPaused) {
                if (World.mode < 3 || World.mode == 6) {
                    highlightTimer = 42;
                }
            } else {
                highlightTimer = 0;
            }
        }
    }
    private static boolean checkLowResources() {
        if (World.mapFlags < 14) {
            enabled = true;
        } else {
            enabled = false;
        }
        return enabled;
    }

    public static void render(SdkGraphics g, boolean showResources) {
        SdkString s = null;
        PlayerController.draw(g);
        GameEntity uver = World.findEntityById(PlayerController.targetIndex);
        if (uver != null) {
            uver.drawSpeechBubble(g);
        }
        drawMessage(g);
        drawPauseMenu(g);
        drawRadar(g);
        drawHud(g);

        if (cursorFade > 0) {
            drawBottomBar(g);
        }
        GameUtils.setFont(GameApp.fonts[0]);

        // Prompt for switching to another unit
        if (hasOtherReadySlot() && currentMode != 3) {
            drawPrompt(GameUtils.getString(9, GameApp.textBuffer), true, 0, true, fastMode, 0);
        }
        int hasFrame = 0;
        for (int j = 0; j < slotCounts[0]; j++) {
            if (slotData[0][j] > 0) {
                hasFrame = 1;
                break;
            }
        }

        // HUD buttons, stacked upward along the right edge
        int y = GameApp.viewMarginY + GameApp.viewHeight - 20 - 4;
        int frame = 0;
        Sprite hud = SpriteLoader.sprites[42];
        if (World.levelVariant != 0) {
            hud.setPalette(1);
        } else {
            hud.setPalette(0);
        }
        if (showResources) {
            for (int button = 0; button < 3 * 2; button++) {
                if ((enabledMask & 1 << button) != 0) {
                    if (!World.scriptLock && World.scriptsPaused && (doneFlags & 1 << button) == 0) {
                        if (enabled) {
                            g.setColor(0xFFFFFF);
                        } else {
                            g.setColor(0xFF0000);
                        }
                        g.fillRect(GameApp.viewWidth - 22 - 1, y - 23, 24, 24);
                    }

                    // Draw panel icon
                    hud.drawFrameAnchored(frame, GameApp.viewWidth - 22, y, 0, 32);
                    y -= 26;
                    if (!World.scriptLock && World.scriptsPaused && (doneFlags & 1 << button) == 0) {
                        // Draw panel label
                        if (!World.scriptLock) {
                            s = GameUtils.getString(151 - button, s);
                        } else {
                            s = GameUtils.getString(LayoutConstants.panelValues[button], s);
                        }
                        MathUtil.drawPattern(
                            g, 0xa0000000,
                            GameApp.viewWidth - 22 - GameUtils.stringWidth(s) - 2, y + 4,
                            GameUtils.stringWidth(s) + 2, 22);
                        GameUtils.drawString(s, GameApp.viewWidth - 22, y + 4 + 2, 10);
                    } else if (highlightTimer > 0) {
                        s = GameUtils.getString(LayoutConstants.panelValues[button], s);
                        MathUtil.drawPattern(
                            g, 0xa0000000,
                            GameApp.viewWidth - 22 - GameUtils.stringWidth(s) - 2, y + 4,
                            GameUtils.stringWidth(s) + 2, 22);
                        GameUtils.drawString(s, GameApp.viewWidth - 22, y + 2 + 4, 10);
                    }
                }
                frame += 2;
            }
        }
    }

    private static void drawBottomBar(SdkGraphics g) {
        GameUtils.setFont(GameApp.fonts[0]);
        SdkString body = null;
        switch (dragMode) {
            case 1:
            case 2:
            case 3:
                body = GameUtils.getString(72 + dragMode - 1, GameApp.textBuffer);
                break;
            case 4:
                body = GameUtils.getString(770, GameApp.textBuffer);
                break;
            case 5:
                body = GameUtils.getString(37, GameApp.textBuffer);
                break;
            case 6:
                body = GameUtils.getString(732, GameApp.textBuffer);
                break;
            default:
                break;
        }
        int bodyWidth = GameUtils.stringWidth(body);

        // Box background
        g.setClip(3, 323, bodyWidth + 4, 14);
        for (int i = 0; i < (bodyWidth + 4) / 8 + 1; i++) {
            for (int j = 0; j < 2; j++) {
                SpriteLoader.sprites[9].drawFrame(136, 3 + i * 8, 323 + j * 8, 0);
            }
        }

        // Upper and lower box borders
        g.setClip(3, 320, bodyWidth + 4, 20);
        for (int i = -1; i < (bodyWidth + 4) / 8 + 2; i++) {
            SpriteLoader.sprites[9].drawFrame(141, 3 + i * 8, 320, 0);
            SpriteLoader.sprites[9].drawFrame(141, 3 + i * 8, 340, 2);
        }

        // Left and right box borders
        g.setClip(0, 323, bodyWidth + 4 + 6, 14);
        for (int i = -1; i < 3; i++) {
            SpriteLoader.sprites[9].drawFrame(141, 0, 323 + i * 8, 7);
            SpriteLoader.sprites[9].drawFrame(141, 3 + (bodyWidth + 4) + 3, 323 + i * 8, 4);
        }

        GameUtils.drawString(body, 4, 322, 0);
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);

        // Corners
        SpriteLoader.sprites[9].drawFrame(142, 3, 320, 1);
        SpriteLoader.sprites[9].drawFrame(142, 0, 337, 6);
        SpriteLoader.sprites[9].drawFrame(142, 3 + bodyWidth + 4, 320, 0);
        SpriteLoader.sprites[9].drawFrame(142, 3 + bodyWidth + 4, 340, 2);
    }

    private static void drawSelectionBox(SdkGraphics g) {
        int cx = GameApp.viewMarginX + PlayerController.playerX - GameController.scrollX;
        int cy = GameApp.viewMarginY + PlayerController.playerY - GameController.scrollY;
        // Keeps the panel in x 32..viewWidth-96 and y 96..viewHeight-90. The upper limits win if
        // the area is too small.
        if (cx < 0x20) {
            cx = 0x20;
        }
        if (cx > GameApp.viewWidth - 0x60) {
            cx = GameApp.viewWidth - 0x60;
        }
        if (cy < 0x60) {
            cy = 0x60;
        }
        if (cy > GameApp.viewHeight - 90) {
            cy = GameApp.viewHeight - 90;
        }
        drawSlotPanel(cx, cy, World.selectedGroup, g, false);
    }

    private static void drawOverlay(SdkGraphics g) {
        drawSelectionBox(g);
    }

    private static void handleCursorInput() {
        if (GameCanvas.isKeyPressed(32)) {
            World.selectedGroup = savedGroup;
            setState(1, true);
            GameCanvas.setKeyState(1);
            return;
        }
        if (GameCanvas.isKeyPressed(513)) {
            if (World.selectedGroup > 1) {
                World.selectedGroup--;
            }
        } else if (GameCanvas.isKeyPressed(32770)) {
            if (World.selectedGroup < 3) {
                World.selectedGroup++;
            }
        } else if (GameCanvas.isKeyReleased(4112)) {
            for (int n = 0; n < 8; n++) {
                if (TutorialManager.slots[n][0] == 1 && TutorialManager.slots[n][1] == 13
                    && TutorialManager.slots[n][8] != World.selectedGroup) {
                    return;
                }
            }
            dragMode = World.selectedGroup;
            PlayerController.releaseHitBox();
            World.selectedGroup = savedGroup;
            setState(1, true);
            GameCanvas.setKeyState(1);
            cursorFade = 28;
        }
    }

    /**
     * Checks slots 1 to 6, except the current one.
     */
    private static boolean hasOtherReadySlot() {
        for (int i = 1; i < 7; i++) {
            if (i != World.selectedGroup && World.getSlotUnit(i) != -1) {
                GameEntity unit = World.findEntityById(World.getSlotUnit(i));
                if (unit != null && ((Unit) unit).canBeTargeted(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void enableLetterbox() {
        letterboxOn = true;
    }
    static void disableLetterbox() {
        letterboxOn = false;
    }
    static void animateLetterbox() {
        if (letterboxOn) {
            if (actionCount < 48) {
                actionCount += 6;
            }
            if (actionCount > 48) {
                actionCount = 48;
            }
        } else {
            if (actionCount > 0) {
                actionCount -= 6;
            }
            if (actionCount < 0) {
                actionCount = 0;
            }
        }
    }

    static void drawLetterbox(SdkGraphics g) {
        if (actionCount > 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameApp.viewWidth, actionCount);
            g.fillRect(0, GameApp.screenHeight - actionCount, GameApp.viewWidth, actionCount);
        }
    }

    static void drawPrompt(SdkString str, boolean left, int fontIndex, boolean drawBg, boolean flip, int hover) {
        if (GameApp.gameState == 6) {
            // In this state prompts are only drawn on screen 10
            if (GameMenu.screenState != 10) {
                return;
            }
        }
        GameUtils.setFont(GameApp.fonts[fontIndex]);
        if (left) {
            str = str.append(" (Q)");
        } else {
            str = str.append(" (P)");
        }
        if (drawBg) {
            GameUtils.setLineSpacing(0);
            int tw = GameUtils.stringWidth(str);
            int offset = 1;
            for (int textWidth = 33; tw + 1 > textWidth; textWidth += 9) {
                offset++;
            }
            int x;
            int y = GameApp.screenHeight;
            Sprite sprite = SpriteLoader.sprites[9];
            if (left) {
                int midFrame, topFrame, bottomFrame;
                topFrame = 45;
                bottomFrame = 47;
                midFrame = 46;
                if (!flip) {
                    topFrame = 48;
                    midFrame = 49;
                    bottomFrame = 50;
                }
                x = 0;
                sprite.drawFrameAnchored(topFrame, x, y, 0, 32);
                x += 18;
                while (offset > 0) {
                    sprite.drawFrameAnchored(midFrame, x, y, 0, 32);
                    offset--;
                    x += 9;
                }
                sprite.drawFrameAnchored(bottomFrame, x, y, 0, 32);
                GameUtils.drawString(str, 1, GameApp.screenHeight + hover, 36);
            } else {
                int midFrame, bottomFrame, topFrame;
                topFrame = 53;
                midFrame = 52;
                bottomFrame = 51;
                if (!flip) {
                    topFrame = 56;
                    midFrame = 55;
                    bottomFrame = 54;
                }
                x = GameApp.screenWidth - 18;
                sprite.drawFrameAnchored(topFrame, x, y, 0, 32);
                x -= 5;
                while (offset > 0) {
                    sprite.drawFrameAnchored(midFrame, x, y, 0, 32);
                    offset--;
                    x -= 9;
                }
                x -= 5 - 1;
                sprite.drawFrameAnchored(bottomFrame, x, y, 0, 32);
                GameUtils.drawString(str, GameApp.screenWidth - 1,
                    GameApp.screenHeight + hover, 40);
            }
        } else {
            if (left) {
                GameUtils.drawString(str, 1, GameApp.screenHeight - 1 + hover, 36);
            } else {
                GameUtils.drawString(str, GameApp.screenWidth - 1, GameApp.screenHeight + hover, 40);
            }
        }
    }

    static void drawIcon(int iconType, boolean drawBg, int fontIndex, boolean drawBg2, boolean flip, int hover) {
        Sprite sprite = SpriteLoader.sprites[40];
        sprite.setPalette(hover);
        GameUtils.setFont(GameApp.fonts[fontIndex]);
        if (drawBg) {
            if (!flip) {
                iconType++;
            }
            sprite.drawFrameAnchored(iconType, 0, GameApp.screenHeight, 0, 32);
        } else {
            if (!flip) {
                iconType++;
            }
            sprite.drawFrameAnchored(iconType, GameApp.screenWidth - 7, GameApp.screenHeight, 0, 34);
        }
    }

    static void drawCenteredText(SdkGraphics g, SdkString text, int fontIndex) {
        GameUtils.setFont(GameApp.fonts[fontIndex]);
        SdkString fullText = new SdkString("* ").append(text);

        GameUtils.setLineSpacing(0);
        int tw = GameUtils.stringWidth(fullText);
        int offset = 1;
        int textWidth = 33;
        while (tw + 1 > textWidth) {
            textWidth += 9;
            offset++;
        }
        Sprite sprite = SpriteLoader.sprites[9];
        int x = (GameApp.screenWidth - textWidth >> 1) + 4;
        int textX = GameApp.screenWidth - tw >> 1;
        int y = GameApp.screenHeight;
        int midFrame, topFrame, bottomFrame;
        if (GameApp.frameCounter % 7 != 0 || !World.isNight) {
            topFrame = 51;
            midFrame = 53;
            bottomFrame = 52;
        } else {
            topFrame = 54;
            midFrame = 48;
            bottomFrame = 49;
        }
        sprite.drawFrameAnchored(topFrame, x - 18 + 1, y, 0, 32);
        sprite.drawFrameAnchored(midFrame, x, y, 0, 32);
        x += 18;
        while (offset > 0) {
            sprite.drawFrameAnchored(bottomFrame, x, y, 0, 32);
            offset--;
            x += 9;
        }
        if (GameApp.frameCounter % 7 != 0 || !World.isNight) {
            topFrame = 47;
        } else {
            topFrame = 50;
        }
        sprite.drawFrameAnchored(topFrame, x, y, 0, 32);
        GameUtils.drawString(fullText, textX, GameApp.screenHeight, 36);
    }
    static void updateTimers() {
        if (eventTimer > 0) { eventTimer--; }
        if (cooldown > 0) { cooldown--; }
        if (cooldown2 > 0) { cooldown2--; }
        if (alertTimer > 0) { alertTimer--; }
        if (World.hintTimer > 0) { World.hintTimer--; }
        if (eventTimer <= 0 && (enabledMask & 8) != 0) {
            queueText(893, -1, 50, false);
            eventTimer = 35 * 120;
        }
        if (cooldown <= 0 && World.waitingBuilds > 3) {
            queueText(906, -1, 50, false);
            cooldown = 35 * 60;
        }
        boolean unitNearby = false;
        for (int j = 0; j < slotData[1].length; j++) {
            if (hpValues[slotData[1][j]] == 0) {
                unitNearby = true;
                break;
            }
        }
        if (cooldown2 <= 0 && unitNearby) {
            queueText(907, -1, 50, false);
            cooldown2 = 35 * 96;
        }
        boolean hasSpace = false;
        if (World.playerUnitCount + World.queuedBuilds < World.playerUnitCap) {
            hasSpace = true;
        } else if (!GameMenu.sideA && World.team2UnitCount < World.team2UnitCap) {
            hasSpace = true;
        }
        if (alertTimer <= 0 && hasSpace && World.playerCredits > 1500) {
            queueText(908, -1, 50, false);
            alertTimer = 35 * 24;
        }
    }
}
