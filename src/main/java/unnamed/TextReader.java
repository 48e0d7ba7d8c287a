package unnamed;

public final class TextReader implements Updatable {

	private static int cursor = -1;
	private static int writeIndex = 0;
	private static short[] textIds = new short[16];
	private static short[] labelIds = new short[16];
	private static short[] headerIds = new short[16];
	private static short[] modeFlags = new short[16];
	private static short[] widths = new short[16];
	private static short[] flags = new short[16];
	private static TextBuffer pageText = new TextBuffer("");
	private static TextBuffer pageIndicator = new TextBuffer("");
	private static int linesPerPage;
	private static int pageNumber;
	private static int pageCount;
	private static int mode = 0;
	private static int maxWidth = 0;
	private static int flagBits = 0;
	private static short[] glyphBuffer = new short[128];
	private static boolean hasMode = false;
	private static int modeAlign = 0;
	private static int lineCount;
	private static short[] xCoords = new short[16];
	private static short[] yCoords = new short[16];
	private static short[] rowIndices = new short[16];
	private static short[] lineLengths = new short[16];
	private static short[] extras = new short[16];
	private static TextBuffer titleText = new TextBuffer("");
	private static TextBuffer bodyText = new TextBuffer("");
	private static TextBuffer footerText = new TextBuffer("");
	private static int selectedLeft = -1;
	private static int selectedRight = -1;
	static int offsetX = 0;
	static int panelX = 104;
	private static int pauseTicks = 28;
	private static int lineHeight = 0;
	private static int centerY;
	private static int expandWidth;
	private static int expandHeight;
	private static int expandStep;
	private static boolean expanding;
	private static boolean expandDone;
	private static boolean inPreview = true;
	private static int selectionIndex = 0;
	private static boolean allowBack = false;
	public static boolean needsRedraw = true;
	private static boolean isFinal = false;

	static void start(int index, boolean back, boolean last) {
		// Level graphics are released and reloaded before the text screen is set up.
		ScreenBuffer.clear();
		if (ScreenBuffer.layers != null) {
			for (int slot = 0; slot < 17; slot++) {
				ScreenBuffer.layers[slot] = null;
			}
		}
		if (ScreenBuffer.overlays != null) {
			for (int slot = 0; slot < 17; slot++) {
				ScreenBuffer.overlays[slot] = null;
			}
			ScreenBuffer.overlays = null;
		}
		ScreenBuffer.layers = null;
		ScreenBuffer.buffer = null;
		System.gc();
		ScreenBuffer.load(Settings.levelId);
		ScreenBuffer.loadPalette(Settings.levelId);
		cursor = 0;
		writeIndex = 0;
		selectedLeft = -1;
		selectedRight = -1;
		offsetX = 0;
		panelX = 172;
		pauseTicks = 28;
		lineHeight = 0;
		allowBack = back;
		if (index >= 0) {
			int handle = ScreenBuffer.open(index, 0, 0, 0, 0);
			int more = 1;
			if (handle >= 0) {
				// step until the buffer reports no more work
				for (; more > 0; more = ScreenBuffer.step(handle))
					;
				ScreenBuffer.clear();
			}
			if (last) {
				isFinal = false;
				Screens.show(8);
				return;
			} else {
				isFinal = true;
				Screens.show(27);
				Canvas.screenId = 4;
				return;
			}
		} else {
			Screens.transition = true;
			Screens.show(25);
			inPreview = false;
			reset();
		}
	}

	static void enqueue(int headerId, int titleId, int bodyId, int xCoord, int yCoord, int rowIndex, int extra,
			int lineLength, int modeFlag, int width, int flag, boolean preview) {
		inPreview = preview;
		needsRedraw = false;
		// Preview entries are a flat list of at most 16; further calls return without storing
		// anything.
		if (inPreview && writeIndex >= 16) {
			return;
		}
		// message mode uses a ring buffer; a new entry is not stored when full
		if (!inPreview && cursor == writeIndex) {
			// While the pane (state 4) shows messages, cursor == writeIndex is a full ring: the
			// shown entry and the queued ones are kept and the new message is not stored. Before
			// the first message it is the start state, and writing begins one past the cursor.
			if (Pane.state == 4) {
				return;
			}
			writeIndex = (cursor + 1) % 16;
		}
		headerIds[writeIndex] = (short) headerId;
		textIds[writeIndex] = (short) titleId;
		labelIds[writeIndex] = (short) bodyId;
		if (!inPreview) {
			modeFlags[writeIndex] = (short) modeFlag;
			widths[writeIndex] = (short) width;
			flags[writeIndex] = (short) flag;
			// Message display waits at least 14 ticks; shorter pause values are raised to 14.
			if (lineLength < 14) {
				lineLength = 14;
			}
			lineLengths[writeIndex] = (short) lineLength;
			writeIndex = (writeIndex + 1) % 16;
			// Only the first message opens the message pane; while the pane is already in state 4
			// the entry just queues and is shown when advance reaches it.
			if (Pane.state != 4) {
				advance();
				// The pane state and index are saved before switching so advance can restore them
				// once the last queued message is consumed.
				Pane.savedState = Pane.state;
				Pane.savedIndex = Pane.index;
				if (Pane.mode != 4) {
					Pane.mode = 0;
				}
				Pane.setState(4, true);
				Settings.menuMode = 1;
				return;
			}
		} else {
			xCoords[writeIndex] = (short) xCoord;
			yCoords[writeIndex] = (short) yCoord;
			extras[writeIndex] = (short) extra;
			rowIndices[writeIndex] = (short) rowIndex;
			lineLengths[writeIndex] = (short) lineLength;
			// If the entry just written is the one under the cursor, its text is loaded now so it
			// shows without waiting for navigation.
			if (cursor == writeIndex) {
				loadCurrent();
			}
			writeIndex++;
		}
	}

	private static void loadCurrent() {
		short headerId = headerIds[cursor];
		short titleId = textIds[cursor];
		short bodyId = labelIds[cursor];
		short xCoord = xCoords[cursor];
		if (headerId >= 0) {
			pageText = TextRenderer.lookup(headerId, pageText);
		}
		if (titleId >= 0) {
			titleText = TextRenderer.lookup(titleId, titleText);
		}
		if (bodyId >= 0) {
			bodyText = TextRenderer.lookup(bodyId, bodyText);
		}
		if (xCoord >= 0) {
			footerText = TextRenderer.lookup(xCoord, footerText);
		}
		selectedLeft = yCoords[cursor];
		selectedRight = rowIndices[cursor];
		selectionIndex = extras[cursor];
		TextRenderer.select(Canvas.fonts[1]);
		// glyphBuffer[0] holds the wrapped line count and slots 1..count hold line data; the old
		// lines are cleared before wrapping again.
		for (int i = 1; i <= glyphBuffer[0]; i++) {
			glyphBuffer[i] = 0;
		}
		glyphBuffer[0] = 0;
		TextRenderer.wrap(pageText, glyphBuffer, 154, (short) 124);
		lineCount = glyphBuffer[0];
		TextRenderer.select(Canvas.fonts[1]);
		lineHeight = TextRenderer.lineHeight();
		TextRenderer.select(Canvas.fonts[1]);
		// offsetX is the full text height, used with panelX to know whether more text lies below
		// the visible area.
		offsetX = lineCount * lineHeight;
		panelX = 172;
		pauseTicks = 28;
	}

	private static void reset() {
		cursor = -1;
		writeIndex = 0;
	}

	private static void advance() {
		if (inPreview) {
			if (cursor < 15) {
				cursor++;
				loadCurrent();
				return;
			}
		} else {
			expandStep = 1;
			expandWidth = 1;
			expandHeight = 1;
			expanding = false;
			expandDone = false;
			if (Pane.pendingMode != -1) {
				Pane.mode = Pane.pendingMode;
				Pane.pendingMode = -1;
			}
			hasMode = false;
			// last queued message consumed: restore the previous pane
			if ((writeIndex - cursor + 16) % 16 == 1) {
				Pane.setState(Pane.savedState, false);
				Pane.setIndex(Pane.savedIndex);
				Settings.menuMode = 0;
				Input.consume(1);
				return;
			}
			// The cursor moves before any per-message field is read, so all state below belongs to
			// the newly shown entry.
			cursor = (cursor + 1) % 16;
			short headerId = headerIds[cursor];
			flagBits = flags[cursor];
			mode = modeFlags[cursor];
			maxWidth = widths[cursor];
			pauseTicks = lineLengths[cursor];
			// Only the single-bit modes 2, 4, 8 and 16 pick an alignment; other values in 1..31
			// still set hasMode and keep the previous modeAlign.
			if (mode > 0 && mode < 32) {
				hasMode = true;
				switch (mode) {
				case 2:
					modeAlign = 0;
					break;
				case 4:
					modeAlign = 3;
					break;
				case 8:
					modeAlign = 2;
					break;
				case 16:
					modeAlign = 1;
					break;
				}
			}
			if (hasMode) {
				// The current pane mode is parked in pendingMode and put back at the start of the
				// next advance.
				Pane.pendingMode = Pane.mode;
				Pane.mode = 2;
			}
			pageText = TextRenderer.lookup(headerId, pageText);
			TextRenderer.select(Canvas.fonts[1]);
			TextRenderer.select(-3);
			int wrapWidth = Canvas.width - 5 - 5 - 10;
			for (int i = 1; i <= glyphBuffer[0]; i++) {
				glyphBuffer[i] = 0;
			}
			glyphBuffer[0] = 0;
			TextRenderer.wrap(pageText, glyphBuffer, wrapWidth, (short) 124);
			short lines;
			// Lines per page are capped at maxWidth - 2; for example 7 wrapped lines with maxWidth
			// 6 give 4 per page and pageCount (7 + 3) / 4 = 2.
			linesPerPage = Math.min(lines = glyphBuffer[0], maxWidth - 2);
			// This is ceiling division; a message that wraps to zero lines or a width of 2 or less
			// makes linesPerPage zero here.
			pageCount = (lines + linesPerPage - 1) / linesPerPage;
			pageNumber = 0;
			if (pageCount > 1) {
				pageIndicator.clear();
				pageIndicator.append(pageNumber + 1);
				pageIndicator.append("/");
				pageIndicator.append(pageCount);
			}
			TextRenderer.select(0);
			// Unless flag bit 4 is set, the pending input is consumed so the key that advanced
			// does not also act on the new message.
			if ((flagBits & 4) == 0) {
				Input.consume(2);
			}
		}
	}

	public static void update() {
		if (inPreview) {
			if (Input.justPressed(4112)) {
				// Confirm moves to the next preview entry while one remains; on the last entry it
				// leaves preview mode.
				if (cursor < writeIndex - 1) {
					advance();
					return;
				}
				if (isFinal) {
					if (Settings.continueAllowed) {
						Screens.show(24);
						Canvas.screenId = 4;
					} else {
						Screens.show(6);
					}
				} else {
					Screens.transition = true;
					Screens.show(25);
				}
				inPreview = false;
				reset();
				return;
			}
			if (Input.justPressed(64)) {
				if (cursor > 0) {
					if (cursor > 0) {
						cursor--;
						loadCurrent();
					}
					return;
				}
				if (!isFinal) {
					Screens.clear();
					if (allowBack) {
						Screens.show(0);
					} else {
						Screens.show(6);
					}
					reset();
				}
				return;
			}
			if (Input.justPressed(32)) {
				if (isFinal) {
					Screens.show(24);
				} else {
					Screens.transition = true;
					Screens.show(25);
				}
				inPreview = false;
				reset();
				return;
			}
			if (Input.justPressed(524288) && !isFinal) {
				Screens.clear();
				Screens.show(6);
				reset();
				return;
			}
			TextRenderer.select(Canvas.fonts[1]);
			// Scrolling by 5 pixels is allowed only while text still extends past y 231, and back
			// down only until panelX returns to its start value of 172.
			if (panelX + offsetX > 231 && Input.isDown(32770)) {
				panelX -= 5;
			}
			if (panelX < 172 && Input.isDown(513)) {
				panelX += 5;
			}
			return;
		}
		if (cursor != -1 || writeIndex != 0) {
			// Message input is ignored until the pause runs out, and the pause counts down only
			// once the box has fully opened.
			if (pauseTicks > 0) {
				if (expandDone) {
					pauseTicks--;
				}
				return;
			}
			if (Input.isHeld(4112) || Input.isHeld(32)) {
				needsRedraw = true;
				// Confirm turns pages first and only advances to the next message from the last
				// page.
				if (pageNumber < pageCount - 1) {
					pageNumber++;
				} else {
					if (pageNumber == pageCount - 1) {
						advance();
					}
				}
				Input.consume(1);
				return;
			}
			if (Input.isHeld(131072) && (Pane.enabledMask & 2) != 0) {
				// The shortcut keys are held off while Pane.delay is positive but still return, so
				// no other key is handled that tick.
				if (Pane.delay <= 0) {
					Pane.setState(2, true);
					Pane.choice = 0;
					Pane.setIndex(0);
					Settings.menuMode = 0;
					Input.consume(1);
				}
				return;
			}
			if (Input.isHeld(262144) && (Pane.enabledMask & 4) != 0) {
				if (Pane.delay <= 0) {
					Pane.setState(2, true);
					Pane.choice = 1;
					Pane.setIndex(0);
					Settings.menuMode = 0;
					Input.consume(1);
				}
				return;
			}
		}
	}

	static void paint(Graphics g) {
		if (inPreview) {
			Object placeholder = null;
			int state = 0;
			if (Settings.getValue(Settings.levelId, 0) == 1) {
				state = 1;
			}
			if (state == 0) {
				ImageBank.sprites[13].setFrame(0);
			} else {
				ImageBank.sprites[13].setFrame(1);
			}
			TextRenderer.select(Canvas.fonts[1]);
			ImageSprite sprite = ImageBank.sprites[5];
			if (selectedLeft >= 0) {
				if (state == 0) {
					sprite.setFrame(0);
				} else {
					sprite.setFrame(1);
				}
				int[] dims = sprite.measure(selectedLeft, 0, 0, 0);
				sprite.draw(selectedLeft, 43, 117 - dims[3], 0);
				sprite.setFrame(0);
				if (selectionIndex != selectedLeft) {
					FrameDrawer.drawFrame(g, 43, 54, 59, 67);
				}
				g.setClip(43, 54, 59, 67);
				for (int i = 0; i < 4; i++) {
					ImageBank.sprites[13].draw(113, 39 + i * 18 + 18, 58, 5);
					ImageBank.sprites[13].draw(113, 39 + i * 18, 117, 6);
				}
				g.setClip(39, 58, 67, 59);
				for (int i = 0; i < 4; i++) {
					ImageBank.sprites[13].draw(113, 43, 58 + i * 18 + 18, 3);
					ImageBank.sprites[13].draw(113, 102, 58 + i * 18, 0);
				}
				g.setClip(0, 0, Canvas.width, Canvas.height);
				ImageBank.sprites[13].draw(114, 43, 58, 3);
				ImageBank.sprites[13].draw(161, 90, 55, 0);
				ImageBank.sprites[13].draw(114, 43, 117, 1);
				ImageBank.sprites[13].draw(114, 102, 117, 0);
			}
			if (selectedRight >= 0) {
				if (state == 0) {
					sprite.setFrame(0);
				} else {
					sprite.setFrame(1);
				}
				int[] dims = sprite.measure(selectedRight, 0, 0, 0);
				sprite.draw(selectedRight, 139, 117 - dims[3], 0);
				sprite.setFrame(0);
				if (selectionIndex != selectedRight) {
					FrameDrawer.drawFrame(g, 139, 54, 59, 67);
				}
				g.setClip(139, 54, 59, 67);
				for (int i = 0; i < 4; i++) {
					ImageBank.sprites[13].draw(113, 135 + i * 18 + 18, 58, 5);
					ImageBank.sprites[13].draw(113, 135 + i * 18, 117, 6);
				}
				g.setClip(135, 58, 67, 59);
				for (int i = 0; i < 4; i++) {
					ImageBank.sprites[13].draw(113, 139, 58 + i * 18 + 18, 3);
					ImageBank.sprites[13].draw(113, 198, 58 + i * 18, 0);
				}
				g.setClip(0, 0, Canvas.width, Canvas.height);
				ImageBank.sprites[13].draw(161, 150, 55, 1);
				ImageBank.sprites[13].draw(114, 198, 58, 2);
				ImageBank.sprites[13].draw(114, 139, 117, 1);
				ImageBank.sprites[13].draw(114, 198, 117, 0);
			}
			FrameDrawer.drawFrame(g, 40, 129, 160, 16);
			g.setClip(44, 125, 156, 24);
			for (int i = 0; i < 10; i++) {
				ImageBank.sprites[13].draw(113, 36 + i * 18 + 18, 129, 5);
				ImageBank.sprites[13].draw(113, 36 + i * 18, 145, 6);
			}
			g.setClip(36, 129, 172, 16);
			for (int i = 0; i < 1; i++) {
				ImageBank.sprites[13].draw(113, 44, 129 + i * 18 + 18, 3);
				ImageBank.sprites[13].draw(113, 200, 129 + i * 18, 0);
			}
			g.setClip(0, 0, Canvas.width, Canvas.height);
			ImageBank.sprites[13].draw(114, 44, 129, 3);
			ImageBank.sprites[13].draw(114, 200, 129, 2);
			ImageBank.sprites[13].draw(114, 44, 145, 1);
			ImageBank.sprites[13].draw(114, 200, 145, 0);
			TextRenderer.select(Canvas.fonts[1]);
			int iconId = 0;
			switch (selectionIndex) {
			case 0:
				iconId = 27;
				break;
			case 1:
				iconId = 25;
				break;
			case 2:
				iconId = 26;
				break;
			case 3:
				iconId = 24;
				break;
			}
			Object placeholder2 = null;
			TextRenderer.drawText(TextRenderer.lookup(iconId, (TextBuffer) null), 45, 129, 6);
			FrameDrawer.drawFrame(g, 40, 152, 160, 99);
			g.setClip(44, 148, 156, 107);
			for (int i = 0; i < 10; i++) {
				ImageBank.sprites[13].draw(113, 36 + i * 18 + 18, 152, 5);
				ImageBank.sprites[13].draw(113, 36 + i * 18, 251, 6);
			}
			g.setClip(36, 152, 172, 99);
			for (int i = 0; i < 6; i++) {
				ImageBank.sprites[13].draw(113, 44, 152 + i * 18 + 18, 3);
				ImageBank.sprites[13].draw(113, 200, 152 + i * 18, 0);
			}
			g.setClip(0, 0, Canvas.width, Canvas.height);
			ImageBank.sprites[13].draw(114, 44, 152, 3);
			ImageBank.sprites[13].draw(114, 200, 152, 2);
			ImageBank.sprites[13].draw(114, 44, 251, 1);
			ImageBank.sprites[13].draw(114, 200, 251, 0);
			g.setClip(45, 172, 154, 59);
			TextRenderer.select(Canvas.fonts[1]);
			TextRenderer.drawWrapped(pageText, glyphBuffer, 1, lineCount, 45, panelX, 4);
			g.setClip(45, 172, 154, 119);
			if (panelX + offsetX <= 231) {
				TextRenderer.drawText(TextRenderer.lookup(15, Canvas.imageSet), Canvas.width >> 1, 251, 3);
			}
			g.setClip(0, 0, Canvas.width, Canvas.height);
			if (panelX < 172) {
				ImageBank.sprites[13].draw(103, (Canvas.width >> 1) + 7, 162, 3);
			}
			if (panelX + offsetX > 231) {
				ImageBank.sprites[13].draw(103, (Canvas.width >> 1) - 6, 241, 0);
			}
			if (state == 1) {
				ImageBank.sprites[42].setFrame(1);
			}
			int animFlag = 0;
			if (state == 1) {
				animFlag = 1;
			}
			Pane.showPanel(21, true, 1, false, animFlag);
			if (!isFinal) {
				Pane.showPanel(19, false, 1, false, animFlag);
			}
			return;
		}
		TextRenderer.select(-4);
		int unusedInt = 0;
		int unusedIndex = 0;
		int[] dims = null;
		TextRenderer.select(Canvas.fonts[1]);
		// Nothing is queued or shown in message mode, so nothing is drawn.
		if (cursor == -1 && writeIndex == 0) {
			return;
		}
		int min;
		if (flagBits == 1) {
			lineCount = linesPerPage;
			min = Math.min(linesPerPage, glyphBuffer[0] - pageNumber * linesPerPage);
		} else {
			min = Math.min(linesPerPage, glyphBuffer[0] - pageNumber * linesPerPage);
			lineCount = Math.min(linesPerPage, glyphBuffer[0] - pageNumber * linesPerPage);
		}
		int panelWidth = Canvas.width - 5 - 5;
		ImageSprite sprite = ImageBank.sprites[5];
		int yPos = 53;
		int pad = 0;
		int bottom;
		if (hasMode && modeAlign >= 0) {
			sprite.setFrame(0);
			dims = sprite.measure(modeAlign, 0, 0, 0);
			yPos += dims[3];
			// centerY is the midpoint between the box bottom and a top 24 pixels above yPos; the
			// box holds the page's lines plus two extra line heights.
			centerY = (bottom = yPos + (lineCount + 2) * TextRenderer.lineHeight()) + (yPos - 24) >> 1;
		} else {
			yPos += 54;
			centerY = (bottom = 107 + (lineCount + 2) * TextRenderer.lineHeight()) + 107 >> 1;
		}
		// open the box horizontally first, then vertically
		if (expanding) {
			if (expandHeight + expandStep + centerY < bottom) {
				expandHeight += expandStep;
				expandStep += 2;
			} else {
				expandHeight = bottom - centerY;
				expandDone = true;
			}
		} else if (expandWidth + expandStep < Canvas.width >> 1) {
			expandWidth += expandStep;
			expandStep += 4;
		} else {
			expandWidth = Canvas.width >> 1;
			expandStep = 1;
			expanding = true;
		}
		short header = textIds[cursor];
		Object placeholder = null;
		// The clip follows the opening box so the underlying screen and the text appear only
		// inside its current extent.
		g.setClip((Canvas.width >> 1) - expandWidth, centerY - expandHeight, 2 * expandWidth, 2 * expandHeight + 3 - 4);
		Screens.present(g);
		g.setClip((Canvas.width >> 1) - expandWidth, centerY - expandHeight, 2 * expandWidth, 2 * expandHeight + 3 - 2);
		new StringBuffer().append("title = ").append(header).toString();
		if (header != -1) {
			switch (mode) {
			case 2:
			case 4:
			case 8:
			case 16:
				TextRenderer.select(Canvas.fonts[0]);
				TextRenderer.drawText(TextRenderer.lookup((int) header, (TextBuffer) null).suffix(":"), 20,
						yPos - 12 - (TextRenderer.lineHeight() >> 1) - 15, 20);
				break;
			default:
				if (expandDone) {
					g.setClip(0, 85, Canvas.width, 22);
					Screens.present(g);
					g.setClip(0, 0, Canvas.width, Canvas.height);
				}
				Screens.drawBar(Canvas.width, 17, 0, yPos - 12 - (TextRenderer.lineHeight() >> 1) - 5);
				TextRenderer.select(Canvas.fonts[0]);
				TextBuffer pageLabel = TextRenderer.lookup((int) header, (TextBuffer) null).suffix(":");
				new StringBuffer().append("Displaying message = ").append(pageLabel).toString();
				TextRenderer.drawText(pageLabel, 20, yPos - 12 - (TextRenderer.lineHeight() >> 1), 20);
				int unused = 0;
				break;
			}
			TextRenderer.select(Canvas.fonts[1]);
		} else {
			Screens.drawBar(Canvas.width, 17, 0, yPos);
		}
		int nextY = yPos + TextRenderer.lineHeight();
		if (pageCount > 1) {
			TextBuffer pageLabel;
			(pageLabel = new TextBuffer(64, 1)).append("/");
			FrameDrawer.drawPageIndicator(pageNumber + 1, pageCount, pageLabel, panelWidth + 5 - 20, yPos, 1);
		}
		TextRenderer.select(Canvas.fonts[1]);
		if (mode != 128 && mode != 256) {
			// Modes 128 and 256 centre the text at half the canvas width; all others draw it
			// left-aligned at x 15.
			TextRenderer.drawWrapped(pageText, glyphBuffer, 1 + pageNumber * linesPerPage, min, 15, nextY, 4);
		} else {
			TextRenderer.drawWrapped(pageText, glyphBuffer, 1 + pageNumber * linesPerPage, min, Canvas.width >> 1, nextY,
					1);
		}
		Screens.drawBar(Canvas.width, 17, 0, centerY - expandHeight);
		Screens.drawBar(Canvas.width, 17, 0, centerY + expandHeight - 2);
		g.setClip(0, 0, Canvas.width, Canvas.height);
		// dims is set only when the hasMode branch above ran, which this same condition
		// guarantees.
		if (expandDone && hasMode && modeAlign >= 0) {
			sprite.draw(modeAlign, 10, yPos - dims[3], 0);
		}
		TextRenderer.select(0);
		// The continue prompt appears only after the pause has fully elapsed.
		if (pauseTicks == 0) {
			Pane.showPanel(TextRenderer.lookup(5, Canvas.imageSet), true, 1, true, true, 0);
		}
		TextRenderer.select(0);
	}
}
