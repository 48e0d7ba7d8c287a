/*
 * Queues text entries in sixteen-slot parallel short arrays and shows them either as a scrollable
 * menu page or as an in-battle dialog box that opens with an animation and pages through wrapped
 * lines. open drops the script state and runs a scene script to completion, while pushEntry stores
 * each entry and, outside the menu, switches the battle into state 4 so the box takes over. update
 * reads keys each frame to step, page or close, and draw renders from the same static fields, so
 * both rely on state that loadEntry or advance set up. inMenuMode selects which layout pushEntry,
 * update and draw follow.
 */
package unnamed;

public final class DialogPager implements LayoutConstants {
	/**
	 * Slot of the entry on show; -1 together with entryCount 0 marks the idle state that update
	 * and draw test before doing any dialog work.
	 */
	private static int currentIndex = -1;

	/**
	 * In menu mode, the number of stored entries, capped at 16; outside it, the ring slot that the
	 * next entry is written to.
	 */
	private static int entryCount = 0;

	private static short[] entryArgA = new short[16];

	private static short[] entryArgB = new short[16];

	private static short[] entryIds = new short[16];

	private static short[] entryModes = new short[16];

	private static short[] entryFlags = new short[16];

	private static short[] entryExtras = new short[16];

	private static Label currentText = new Label("");

	private static Label pageText = new Label("");

	/**
	 * Paging for the dialog box: lines per page, the page shown counting from 0, and the page
	 * total, all set by advance.
	 */
	private static int linesPerPage;

	private static int pageIndex;

	private static int pageCount;

	private static int currentMode = 0;

	private static int currentFlags = 0;

	private static int currentFlagsWord = 0;

	/**
	 * Slot 0 holds the number of lines Font.wrap produced; the slots after it hold per-line data
	 * that Font.drawWrapped reads back starting at index 1.
	 */
	private static short[] lineBuffer = new short[128];

	private static boolean hasMode = false;

	private static int modeValue = 0;

	private static int lineCount;

	private static short[] entryArgC = new short[16];

	private static short[] entryArgD = new short[16];

	private static short[] entryArgE = new short[16];

	private static short[] entryWidths = new short[16];

	private static short[] entryArgF = new short[16];

	private static Label labelText = new Label("");

	private static Label subText = new Label("");

	private static Label extraText = new Label("");

	/**
	 * Portrait indices for the left and right slots of the menu page; a negative value hides that
	 * portrait.
	 */
	private static int cursorTop = -1;

	private static int cursorBottom = -1;

	/**
	 * Height in pixels of the whole wrapped menu text, lineCount times the line height.
	 */
	static int scrollOffset = 0;

	/**
	 * Top y of the menu text; 117 is the top of the text clip in draw, and scrolling moves it in
	 * 5-pixel steps between there and the point where the text bottom meets y 267.
	 */
	static int scrollPosition = 104;

	/**
	 * Updates to wait, counted only once the box is fully open, before a dialog can be dismissed
	 * and its prompt drawn; taken from the entry width, which pushEntry raises to at least 14.
	 */
	private static int frameDelay = 28;

	private static int totalHeight = 0;

	private static int anchorY;

	private static int expandWidth;

	private static int expandHeight;

	/**
	 * Growth in pixels for the next frame of the opening animation; expanding marks the switch
	 * from the horizontal to the vertical phase and expandDone its end.
	 */
	private static int expandStep;

	private static boolean expanding;

	private static boolean expandDone;

	static boolean inMenuMode = true;

	/**
	 * Which portrait is highlighted; it also picks the caption label in draw, and a negative value
	 * shows no caption panel.
	 */
	private static int selectedIndex = 0;

	private static boolean returnToMain = false;

	public static boolean pageChanged = true;

	/**
	 * True when the scene was opened without showPrevious; it blocks going back from the first
	 * entry or leaving with key 524288, and stops draw showing menu 19.
	 */
	private static boolean hasPrevious = false;

	/**
	 * Id of the last entry pushed; the same id pushed twice in a row is stored once, and resetting
	 * to Integer.MIN_VALUE lets any ordinary id through next.
	 */
	private static int lastEntryId = Integer.MIN_VALUE;

	/**
	 * Drops the script slots and cache, requests garbage collection, enters and prepares the
	 * current world scene, then resets the queue to slot 0 with the menu scrolled to the top. A
	 * scene id of 0 or more is run by stepping its script handle until step returns 0 or less; a
	 * negative id closes the page at once with view 25 and leaves menu mode. showPrevious false
	 * sets hasPrevious and moves on to view 27 and game state 4.
	 */
	static void open(int sceneId, boolean returnToMainFlag, boolean showPrevious) {
		Script.clear();
		if (Script.slots != null) {
			for (int i = 0; i < 32; i++) {
				Script.slots[i] = null;
			}
		}
		if (Script.cache != null) {
			for (int i = 0; i < 32; i++) {
				Script.cache[i] = null;
			}
			Script.cache = null;
		}
		Script.slots = null;
		Script.mapData = null;
		System.gc();
		Script.enter(GameWorld.sceneId);
		Script.prepare(GameWorld.sceneId);
		currentIndex = 0;
		entryCount = 0;
		lastEntryId = Integer.MIN_VALUE;
		cursorTop = -1;
		cursorBottom = -1;
		scrollOffset = 0;
		scrollPosition = 117;
		frameDelay = 28;
		totalHeight = 0;
		returnToMain = returnToMainFlag;
		if (sceneId >= 0) {
			int handle = Script.open(sceneId, 0, 0, 0, 0);
			int pending = 1;
			if (handle >= 0) {
				// run the script until it reports no more work
				while (pending > 0) {
					pending = Script.step(handle);
				}
				Script.clear();
			}
			if (showPrevious) {
				hasPrevious = false;
				Palette.setView(8);
			} else {
				hasPrevious = true;
				Palette.setView(27);
				Game.nextState = 4;
			}
		} else {
			Palette.closeRequested = true;
			Palette.redrawNeeded = true;
			Palette.setView(25);
			inMenuMode = false;
			DialogPager.reset();
		}
	}

	/**
	 * Stores one entry at slot entryCount. Menu entries keep argC to argF and fill a list that
	 * update walks; dialog entries keep mode, flags and extra and go into the ring. A dialog entry
	 * pushed while the battle state isn't 4 saves that state, calls advance to show the entry, and
	 * sets state 4 and world mode 1; later entries only queue behind it.
	 */
	static void pushEntry(int entryId, int argA, int argB, int argC, int argD, int argE, int argF, int width, int mode,
			int flags, int extra, boolean inMenu) {
		Fonts.tick();
		if (lastEntryId == entryId) {
			return;
		}
		lastEntryId = entryId;
		DialogPager.inMenuMode = inMenu;
		DialogPager.pageChanged = false;
		// A full menu list drops further entries instead of wrapping round.
		if (DialogPager.inMenuMode && entryCount >= 16) {
			return;
		}
		// outside the menu the entries form a ring buffer of 16 slots
		if (!DialogPager.inMenuMode && currentIndex == entryCount) {
			// Example: after open both indices are 0; without this step the entry would land in
			// slot 0, entryCount would become 1 and advance would see a gap of one and end the
			// dialog. With it the entry lands in slot 1, entryCount becomes 2 and advance moves
			// currentIndex to 1.
			entryCount = (currentIndex + 1) % 16;
		}
		entryIds[entryCount] = (short) entryId;
		entryArgA[entryCount] = (short) argA;
		entryArgB[entryCount] = (short) argB;
		if (!DialogPager.inMenuMode) {
			entryModes[entryCount] = (short) mode;
			entryFlags[entryCount] = (short) flags;
			entryExtras[entryCount] = (short) extra;
			// The width becomes frameDelay in advance, so this sets a minimum wait of 14 updates.
			if (width < 14) {
				width = 14;
			}
			entryWidths[entryCount] = (short) width;
			entryCount = (entryCount + 1) % 16;
			if (Battle.state != 4) {
				DialogPager.advance();
				Battle.savedState = Battle.state;
				Battle.savedDetail = Battle.detail;
				if (Battle.subState != 4) {
					Battle.subState = 0;
				}
				Battle.setState(4, true);
				GameWorld.worldMode = 1;
			}
		} else {
			entryArgC[entryCount] = (short) argC;
			entryArgD[entryCount] = (short) argD;
			entryArgF[entryCount] = (short) argF;
			entryArgE[entryCount] = (short) argE;
			entryWidths[entryCount] = (short) width;
			// The entry on show was just written, as for the first push after open, so its text is
			// loaded now rather than on the next key press.
			if (currentIndex == entryCount) {
				loadEntry();
			}
			entryCount++;
		}
	}

	/**
	 * Prepares the menu entry at currentIndex for draw: loads up to four labels, copies the
	 * portrait indices and the selection, wraps the main text to 154 pixels, the width of the text
	 * clip in draw, and scrolls back to the top. A negative label id keeps the label text from the
	 * previous entry.
	 */
	public static void loadEntry() {
		short entryId = entryIds[currentIndex];
		short argA = entryArgA[currentIndex];
		short argB = entryArgB[currentIndex];
		short argC = entryArgC[currentIndex];
		if (entryId >= 0) {
			currentText = Font.loadLabel(entryId, currentText);
		}
		if (argA >= 0) {
			labelText = Font.loadLabel(argA, labelText);
		}
		if (argB >= 0) {
			subText = Font.loadLabel(argB, subText);
		}
		if (argC >= 0) {
			extraText = Font.loadLabel(argC, extraText);
		}
		cursorTop = entryArgD[currentIndex];
		cursorBottom = entryArgE[currentIndex];
		selectedIndex = entryArgF[currentIndex];
		Font.setFont(Game.fonts[0]);
		// Clears only the slots the previous wrap used, then resets the count.
		for (int i = 1; i <= lineBuffer[0]; i++) {
			lineBuffer[i] = 0;
		}
		lineBuffer[0] = 0;
		Font.wrap(currentText, lineBuffer, 154, (short) 124);
		lineCount = lineBuffer[0];
		Font.setFont(Game.fonts[0]);
		totalHeight = Font.lineHeight();
		Font.setFont(Game.fonts[0]);
		// Example: 20 wrapped lines at a 10-pixel line height give 200, so the text ends at 317
		// and update allows scrolling up in 5-pixel steps until scrollPosition reaches 67.
		scrollOffset = lineCount * totalHeight;
		scrollPosition = 117;
		frameDelay = 28;
	}

	/**
	 * Returns to the idle state that update and draw test for, and lets the next push reuse any
	 * id.
	 */
	public static void reset() {
		currentIndex = -1;
		entryCount = 0;
		lastEntryId = Integer.MIN_VALUE;
	}

	/**
	 * Moves to the next entry. In menu mode it steps forward while below slot 15 and reloads. For
	 * a dialog it restarts the opening animation and restores any saved battle sub-state, then
	 * either closes the dialog when no newer entry is queued or loads the next slot's mode, flags,
	 * delay and text, wrapped to the screen width less 20 and split into pages.
	 */
	private static void advance() {
		if (inMenuMode) {
			if (currentIndex < 15) {
				currentIndex++;
				loadEntry();
			}
		} else {
			expandStep = 1;
			expandWidth = 1;
			expandHeight = 1;
			expanding = false;
			expandDone = false;
			if (Battle.savedSubState != -1) {
				Battle.subState = Battle.savedSubState;
				Battle.savedSubState = -1;
			}
			hasMode = false;
			// A distance of one means the entry just shown is the newest; e.g. currentIndex 1 and
			// entryCount 2 give (2-1+16)%16 = 1, so the saved battle state and phase come back and
			// world mode returns to 0.
			if ((entryCount - currentIndex + 16) % 16 == 1) {
				Battle.setState(Battle.savedState, false);
				Battle.setPhase(Battle.savedDetail);
				GameWorld.worldMode = 0;
				Keys.consume(1);
				lastEntryId = Integer.MIN_VALUE;
			} else {
				currentIndex = (currentIndex + 1) % 16;
				short entryId = entryIds[currentIndex];
				currentFlagsWord = entryExtras[currentIndex];
				currentMode = entryModes[currentIndex];
				currentFlags = entryFlags[currentIndex];
				frameDelay = entryWidths[currentIndex];
				// Modes 2, 4, 8 and 16 pick sprite 27 indices 0, 3, 2 and 1 for draw; other modes
				// below 32 set hasMode but keep the index from an earlier entry. Any such mode
				// puts the battle into sub-state 2, saving the old one for the next advance.
				if (currentMode > 0 && currentMode < 32) {
					hasMode = true;
					switch (currentMode) {
						case 2:
							modeValue = 0;
							break;
						case 4:
							modeValue = 3;
							break;
						case 8:
							modeValue = 2;
							break;
						case 16:
							modeValue = 1;
							break;
					}
				}
				if (hasMode) {
					Battle.savedSubState = Battle.subState;
					Battle.subState = 2;
				}
				new StringBuffer().append("str = ").append(entryId).toString();
				currentText = Font.loadLabel(entryId, currentText);
				Font.setFont(Game.fonts[0]);
				Font.setFont(-3);
				int wrapWidth = Game.screenWidth - 5 - 5 - 10;
				for (int i = 1; i <= lineBuffer[0]; i++) {
					lineBuffer[i] = 0;
				}
				lineBuffer[0] = 0;
				Font.wrap(currentText, lineBuffer, wrapWidth, (short) 124);
				short pageLen;
				// A page holds the flags value less 2 lines, or the whole text if that is shorter;
				// e.g. 7 lines with flags 5 give 3 lines per page and (7+3-1)/3 = 3 pages, shown
				// as 1/3 in pageText.
				linesPerPage = Math.min(pageLen = lineBuffer[0], currentFlags - 2);
				pageCount = (pageLen + linesPerPage - 1) / linesPerPage;
				pageIndex = 0;
				if (pageCount > 1) {
					pageText.clear();
					pageText.append(pageIndex + 1);
					pageText.append("/");
					pageText.append(pageCount);
				}
				Font.setFont(0);
				// Key 2 is consumed here unless the extra word has bit value 4 set.
				if ((currentFlagsWord & 4) == 0) {
					Keys.consume(2);
				}
			}
		}
	}

	/**
	 * Handles one frame of input. In menu mode key 4112 steps to the next entry or closes the
	 * page, 64 steps back or leaves from the first entry, 32 closes, 524288 leaves, and held
	 * repeats scroll the text. For a dialog it counts frameDelay down, then lets 4112 or 32 turn a
	 * page or advance; otherwise two keys can switch the battle into state 2 when ability bit 2 or
	 * 4 is set and the cooldown has run out.
	 */
	public static void update() {
		if (DialogPager.inMenuMode) {
			Palette.refresh();
			if (Keys.isPressed(4112)) {
				// Only the last entry falls through to closing; where closing leads depends on
				// hasPrevious and the save slot.
				if (currentIndex < entryCount - 1) {
					DialogPager.advance();
					return;
				}
				if (hasPrevious) {
					if (GameWorld.hasSaveSlot) {
						Palette.setView(24);
						Game.nextState = 4;
					} else {
						Palette.setView(6);
					}
				} else {
					Palette.closeRequested = true;
					Palette.redrawNeeded = true;
					Palette.setView(25);
				}
				DialogPager.inMenuMode = false;
				DialogPager.reset();
				return;
			} else if (Keys.isPressed(64)) {
				if (currentIndex > 0) {
					if (currentIndex > 0) {
						currentIndex--;
						DialogPager.loadEntry();
					}
					return;
				}
				if (!hasPrevious) {
					Palette.resetView();
					if (DialogPager.returnToMain) {
						Palette.setView(0);
					} else {
						Palette.setView(6);
					}
					DialogPager.reset();
				}
				return;
			} else if (Keys.isPressed(32)) {
				if (hasPrevious) {
					if (GameWorld.hasSaveSlot) {
						Palette.setView(24);
					} else {
						Palette.setView(6);
					}
				} else {
					Palette.closeRequested = true;
					Palette.redrawNeeded = true;
					Palette.setView(25);
				}
				DialogPager.inMenuMode = false;
				DialogPager.reset();
				return;
			} else if (Keys.isPressed(524288) && !hasPrevious) {
				Palette.resetView();
				Palette.setView(6);
				DialogPager.reset();
				return;
			}
			Font.setFont(Game.fonts[0]);
			// Both bounds keep the text inside the y 117 to 267 clip used in draw: scrolling up
			// stops once the text bottom reaches 267, scrolling down once its top is back at 117.
			if (scrollPosition + scrollOffset > 267 && Keys.isRepeat(32770)) {
				scrollPosition -= 5;
			}
			if (scrollPosition < 117 && Keys.isRepeat(513)) {
				scrollPosition += 5;
			}
		} else if (currentIndex != -1 || entryCount != 0) {
			// The delay runs only after draw has set expandDone, so the wait starts once the box
			// is fully open.
			if (frameDelay > 0) {
				if (expandDone) {
					frameDelay--;
				}
			} else if (Keys.isHeld(4112) || Keys.isHeld(32)) {
				DialogPager.pageChanged = true;
				int dismissedMode = -1;
				if (pageIndex < pageCount - 1) {
					pageIndex++;
				} else if (pageIndex == pageCount - 1) {
					dismissedMode = DialogPager.currentMode;
					DialogPager.advance();
				}
				Keys.consume(1);
				// The mode is captured before advance overwrites currentMode, so dismissing a mode
				// 128 entry still sets Battle.pendingFlag.
				if (dismissedMode == 128) {
					Battle.pendingFlag = true;
				}
			} else {
				// This branch swallows the second key even while the cooldown blocks it: the
				// second key is checked only when the first isn't held or its ability bit is
				// clear.
				if (Keys.isHeld(131072) && (Battle.abilityFlags & 2) != 0) {
					if (Battle.cooldown <= 0) {
						Battle.setState(2, true);
						Battle.selector = 0;
						Battle.setPhase(0);
						GameWorld.worldMode = 0;
						Keys.consume(1);
						return;
					}
				} else if (Keys.isHeld(262144) && (Battle.abilityFlags & 4) != 0 && Battle.cooldown <= 0) {
					Battle.setState(2, true);
					Battle.selector = 1;
					Battle.setPhase(0);
					GameWorld.worldMode = 0;
					Keys.consume(1);
				}
			}
		}
	}

	/**
	 * Renders the current page. Menu mode draws up to two portraits, a caption panel, the scrolled
	 * text panel with arrows and an end prompt, and the menus. A dialog draws the box around
	 * anchorY, growing it one step per call, with an optional name header, the current page of
	 * lines, and the prompt once frameDelay is 0.
	 */
	static void draw(Canvas canvas) {
		if (DialogPager.inMenuMode) {
			Object placeholder = null;
			int variant = 0;
			// Tile 0 of the scene being 1 selects the second style; sprite frames, panel colour,
			// title label and menu style all follow it.
			if (GameWorld.getTile(GameWorld.sceneId, 0) == 1) {
				variant = 1;
			}
			if (variant == 0) {
				Sprite.sprites[9].setFrame(0);
			} else {
				Sprite.sprites[9].setFrame(1);
			}
			Font.setFont(Game.fonts[0]);
			Animation anim = Sprite.sprites[27];
			// A portrait uses frame 1 when not selected, otherwise frame 0 or 2 by style;
			// measure's fourth value sets its y so that it ends at 67, and the loops lay 18-pixel
			// border pieces around it.
			if (cursorTop >= 0) {
				if (selectedIndex != cursorTop) {
					anim.setFrame(1);
				} else if (variant == 0) {
					anim.setFrame(0);
				} else {
					anim.setFrame(2);
				}
				Sprite.sprites[9].draw(152, 0, 58, 0);
				int[] dims = anim.measure(cursorTop, 0, 0, 0);
				anim.draw(cursorTop, 10, 67 - dims[3], 0);
				anim.setFrame(0);
				canvas.clipRect(10, 4, 59, 67);
				if (selectedIndex == cursorTop) {
					Palette.drawCursor(canvas, false);
				}
				for (int i = 0; i < 4; i++) {
					Sprite.sprites[9].draw(113, 6 + i * 18 + 18, 8, 5);
					Sprite.sprites[9].draw(113, 6 + i * 18, 67, 6);
				}
				canvas.clipRect(6, 8, 67, 59);
				for (int i = 0; i < 4; i++) {
					Sprite.sprites[9].draw(113, 10, 8 + i * 18 + 18, 3);
					Sprite.sprites[9].draw(113, 69, 8 + i * 18, 0);
				}
				canvas.clipRect(0, 0, Game.screenWidth, Game.screenHeight);
				Sprite.sprites[9].draw(114, 10, 8, 3);
				Sprite.sprites[9].draw(161, 58, 3, 0);
				Sprite.sprites[9].draw(114, 10, 67, 1);
				Sprite.sprites[9].draw(114, 69, 67, 0);
			}
			if (cursorBottom >= 0) {
				if (selectedIndex != cursorBottom) {
					anim.setFrame(1);
				} else if (variant == 0) {
					anim.setFrame(0);
				} else {
					anim.setFrame(2);
				}
				Sprite.sprites[9].draw(152, 166, 58, 0);
				int[] dims = anim.measure(cursorBottom, 0, 0, 0);
				anim.draw(cursorBottom, 107, 67 - dims[3], 0);
				anim.setFrame(0);
				canvas.clipRect(107, 4, 59, 67);
				if (selectedIndex == cursorBottom) {
					Palette.drawCursor(canvas, false);
				}
				for (int i = 0; i < 4; i++) {
					Sprite.sprites[9].draw(113, 103 + i * 18 + 18, 8, 5);
					Sprite.sprites[9].draw(113, 103 + i * 18, 67, 6);
				}
				canvas.clipRect(103, 8, 67, 59);
				for (int i = 0; i < 4; i++) {
					Sprite.sprites[9].draw(113, 107, 8 + i * 18 + 18, 3);
					Sprite.sprites[9].draw(113, 166, 8 + i * 18, 0);
				}
				canvas.clipRect(0, 0, Game.screenWidth, Game.screenHeight);
				Sprite.sprites[9].draw(161, 118, 3, 1);
				Sprite.sprites[9].draw(114, 166, 8, 2);
				Sprite.sprites[9].draw(114, 107, 67, 1);
				Sprite.sprites[9].draw(114, 166, 67, 0);
			}
			int color = 1610885748;
			if (variant == 1) {
				color = 1617302034;
			}
			// Selections 0 to 3 show caption labels 29, 27, 28 and 26, and any other value of 0 or
			// more shows label 0; a negative selection shows a title instead, only in scenes 0 and
			// 6.
			if (selectedIndex >= 0) {
				Fonts.fillPanel(canvas, color, 6, 74, 164, 16);
				canvas.clipRect(10, 70, 156, 24);
				for (int i = 0; i < 10; i++) {
					Sprite.sprites[9].draw(113, 2 + i * 18 + 18, 74, 5);
					Sprite.sprites[9].draw(113, 2 + i * 18, 90, 6);
				}
				canvas.clipRect(2, 74, 172, 16);
				for (int icon = 0; icon < 1; icon++) {
					Sprite.sprites[9].draw(113, 10, 74 + icon * 18 + 18, 3);
					Sprite.sprites[9].draw(113, 166, 74 + icon * 18, 0);
				}
				canvas.clipRect(0, 0, Game.screenWidth, Game.screenHeight);
				Sprite.sprites[9].draw(114, 10, 74, 3);
				Sprite.sprites[9].draw(114, 166, 74, 2);
				Sprite.sprites[9].draw(114, 10, 90, 1);
				Sprite.sprites[9].draw(114, 166, 90, 0);
				Font.setFont(Game.fonts[0]);
				int icon = 0;
				switch (selectedIndex) {
					case 0:
						icon = 29;
						break;
					case 1:
						icon = 27;
						break;
					case 2:
						icon = 28;
						break;
					case 3:
						icon = 26;
						break;
				}
				Object placeholder2 = null;
				Font.drawLabel(Font.loadLabel(icon, (Label) null), 11, 74, 6);
			} else if (GameWorld.sceneId == 0 || GameWorld.sceneId == 6) {
				Label label = new Label("");
				Label labelB;
				if (variant == 1) {
					labelB = Font.loadLabel(915, label);
				} else {
					labelB = Font.loadLabel(916, label);
				}
				Font.setFont(Game.fonts[5]);
				Font.drawLabel(labelB, Game.screenWidth >> 1, Game.screenHeight / 6, 3);
				Font.setFont(Game.fonts[0]);
			}
			canvas.clipRect(0, 0, Game.screenWidth, Game.screenHeight);
			Fonts.fillPanel(canvas, color, 6, 97, 164, 190);
			canvas.clipRect(10, 93, 156, 198);
			for (int i = 0; i < 10; i++) {
				Sprite.sprites[9].draw(113, 2 + i * 18 + 18, 97, 5);
				Sprite.sprites[9].draw(113, 2 + i * 18, 287, 6);
			}
			canvas.clipRect(2, 97, 172, 190);
			for (int i = 0; i < 11; i++) {
				Sprite.sprites[9].draw(113, 10, 97 + i * 18 + 18, 3);
				Sprite.sprites[9].draw(113, 166, 97 + i * 18, 0);
			}
			canvas.clipRect(0, 0, Game.screenWidth, Game.screenHeight);
			Sprite.sprites[9].draw(114, 10, 97, 3);
			Sprite.sprites[9].draw(114, 166, 97, 2);
			Sprite.sprites[9].draw(114, 10, 287, 1);
			Sprite.sprites[9].draw(161, 154, 292, 2);
			canvas.clipRect(6, 97, 164, 190);
			Palette.drawCursor(canvas, false);
			// The text clip runs from y 117 to 267, the bounds update uses for scrolling, and its
			// width of 154 matches the wrap width in loadEntry.
			canvas.clipRect(11, 117, 154, 150);
			Font.setFont(Game.fonts[0]);
			Font.drawWrapped(currentText, lineBuffer, 1, lineCount, 11, scrollPosition, 4);
			canvas.clipRect(11, 117, 154, 210);
			// The end prompt appears only once the text is scrolled to its end, and the arrows
			// below show which directions can still scroll.
			if (scrollPosition + scrollOffset <= 267) {
				Font.drawLabel(Font.loadLabel(17, Game.fontId), Game.screenWidth >> 1, 267, 3);
			}
			canvas.clipRect(0, 0, Game.screenWidth, Game.screenHeight);
			if (scrollPosition < 117) {
				Sprite.sprites[9].draw(166, (Game.screenWidth >> 1) - 10, 103, 0);
			}
			if (scrollPosition + scrollOffset > 267) {
				Sprite.sprites[9].draw(103, (Game.screenWidth >> 1) - 10, 268, 0);
			}
			if (variant == 1) {
				Sprite.sprites[40].setFrame(1);
			}
			Sprite.sprites[40].drawEx(0, 0, Game.screenHeight - 25, 0, 0);
			int menuStyle = 0;
			if (variant == 1) {
				menuStyle = 1;
			}
			Battle.showMenu(24, true, 0, false, menuStyle);
			if (!hasPrevious) {
				Battle.showMenu(19, false, 0, false, menuStyle);
			}
			return;
		}
		int unusedA = 0;
		int unusedB = 0;
		int[] dims = null;
		Font.setFont(Game.fonts[0]);
		Font.setFont(-3);
		if (currentIndex != -1 || entryCount != 0) {
			int count;
			// Extra word 1 keeps the box at full page height on a short last page; otherwise the
			// box shrinks to the lines left, e.g. 7 lines at 3 per page leave 1 line on the third
			// page.
			if (currentFlagsWord == 1) {
				lineCount = linesPerPage;
				count = Math.min(linesPerPage, lineBuffer[0] - pageIndex * linesPerPage);
			} else {
				count = Math.min(linesPerPage, lineBuffer[0] - pageIndex * linesPerPage);
				lineCount = Math.min(linesPerPage, lineBuffer[0] - pageIndex * linesPerPage);
			}
			int contentW = Game.screenWidth - 5 - 5;
			Animation anim = Sprite.sprites[27];
			int y0 = 51;
			int offset = 0;
			int bottom;
			// With a portrait the box starts below the portrait's measured height, and anchorY is
			// the middle of the box plus the 24 pixels above it; without one the box spans 105 to
			// 105 plus lineCount+2 lines, e.g. 3 lines at 12 pixels give bottom 165 and anchorY
			// (165+105)>>1 = 135.
			if (hasMode && modeValue >= 0) {
				anim.setFrame(0);
				dims = anim.measure(modeValue, 0, 0, 0);
				bottom = (y0 = 51 + dims[3]) + (lineCount + 2) * Font.lineHeight();
				anchorY = (bottom + (y0 - 24)) >> 1;
			} else {
				y0 += 54;
				anchorY = (bottom = 105 + (lineCount + 2) * Font.lineHeight()) + 105 >> 1;
			}
			// the box first grows sideways, then vertically around anchorY
			if (expanding) {
				if (expandHeight + expandStep + anchorY < bottom) {
					expandHeight += expandStep;
					expandStep += 2;
				} else {
					expandHeight = bottom - anchorY;
					expandDone = true;
				}
			} else if (expandWidth + expandStep < Game.screenWidth >> 1) {
				expandWidth += expandStep;
				expandStep += 4;
			} else {
				expandWidth = Game.screenWidth >> 1;
				expandStep = 1;
				expanding = true;
			}
			short argA = entryArgA[currentIndex];
			Object placeholder = null;
			if (!expandDone) {
				canvas.clipRect((Game.screenWidth >> 1) - expandWidth, anchorY - expandHeight, 2 * expandWidth,
						2 * expandHeight + 3 - 2);
			}
			// A header makes the panel start half a line plus 17 pixels above y0.
			if (hasMode && modeValue >= 0 || argA != -1) {
				Fonts.fillPanel(canvas, Integer.MIN_VALUE, 0, y0 - 12 - (Font.lineHeight() >> 1) - 5,
						Game.screenWidth, bottom - y0 + 12 + (Font.lineHeight() >> 1) + 5);
			} else {
				Fonts.fillPanel(canvas, Integer.MIN_VALUE, 0, y0, Game.screenWidth, bottom - y0);
			}
			if (argA != -1) {
				// Modes 2, 4, 8 and 16 draw only the name, 15 pixels higher; other modes draw it
				// between two bars, with a four-line bevel at 80% of the screen width coloured by
				// GameWorld.colorScheme.
				switch (currentMode) {
					case 2:
					case 4:
					case 8:
					case 16:
						Font.setFont(Game.fonts[5]);
						Font.drawLabel(Font.loadLabel((int) argA, (Label) null).withSuffix(":"), 3,
								y0 - 12 - (Font.lineHeight() >> 1) - 15, 20);
						break;
					default:
						Palette.drawBar(Game.screenWidth, 17, 0, y0 - 12 - (Font.lineHeight() >> 1) - 5);
						Font.setFont(Game.fonts[5]);
						Font.drawLabel(Font.loadLabel((int) argA, (Label) null).withSuffix(":"), 3,
								y0 - 12 - (Font.lineHeight() >> 1), 20);
						Palette.drawBar((Game.screenWidth << 3) / 10, 17, 0, y0 - 12 + Font.lineHeight() - 10);
						int textTop = y0 - 12 - (Font.lineHeight() >> 1);
						int bandY = y0 - 12 + Font.lineHeight() - 10;
						int bandX = (Game.screenWidth << 3) / 10;
						int pad1 = 0;
						int pad2 = 0;
						int pad3 = 0;
						int pad4 = 0;
						int colorA;
						int colorB;
						int colorC;
						int colorD;
						if (GameWorld.colorScheme == 0) {
							colorA = 145123;
							colorB = 431097;
							colorC = 138882;
							colorD = 133947;
						} else {
							colorA = 9114901;
							colorB = 10229784;
							colorC = 5311500;
							colorD = 2426374;
						}
						canvas.setColor(colorA);
						canvas.drawLine(bandX, bandY, bandX, textTop);
						canvas.setColor(colorB);
						canvas.drawLine(bandX + 1, bandY + 1, bandX + 1, textTop);
						canvas.setColor(colorC);
						canvas.drawLine(bandX + 2, bandY + 2, bandX + 2, textTop);
						canvas.setColor(colorD);
						canvas.drawLine(bandX + 2, bandY + 3, bandX + 3, bandY + 3);
						canvas.drawLine(bandX + 3, bandY + 3, bandX + 3, textTop + 1);
						break;
				}
				Font.setFont(Game.fonts[0]);
			} else {
				Palette.drawBar(Game.screenWidth, 17, 0, y0);
			}
			int labelY = y0 + Font.lineHeight();
			if (pageCount > 1) {
				Label slash;
				(slash = new Label(64, 1)).append("/");
				Fonts.drawPage(pageIndex + 1, pageCount, slash, contentW + 5 - 20, y0, 1);
			}
			Font.setFont(Game.fonts[0]);
			// Modes 128 and 256 centre the lines on the screen; all other modes indent them 15
			// pixels.
			if (currentMode != 128 && currentMode != 256) {
				Font.drawWrapped(currentText, lineBuffer, 1 + pageIndex * linesPerPage, count, 15, labelY, 4);
			} else {
				Font.drawWrapped(currentText, lineBuffer, 1 + pageIndex * linesPerPage, count,
						Game.screenWidth >> 1, labelY, 1);
			}
			if (!expandDone) {
				Palette.drawBar(Game.screenWidth, 17, 0, anchorY - expandHeight);
			}
			Palette.drawBar(Game.screenWidth, 17, 0, anchorY + expandHeight);
			canvas.clipRect(0, 0, Game.screenWidth, Game.screenHeight);
			// dims is set only in the portrait branch above, which has the same condition, and the
			// portrait waits for the box to finish opening.
			if (expandDone && hasMode && modeValue >= 0) {
				anim.draw(modeValue, 10, y0 - dims[3], 0);
			}
			Font.setFont(0);
			// The prompt menu appears when the delay has run out, the same moment that update
			// starts accepting dismissal.
			if (frameDelay == 0) {
				Battle.showMenu(Font.loadLabel(7, Game.fontId), true, 0, true, true, 0);
			}
		}
	}
}
