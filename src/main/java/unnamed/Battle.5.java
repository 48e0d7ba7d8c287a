/*
 * Draws a scaled overview of the whole battlefield, with an information panel below it.
 * renderGameView fits the grid into the screen and draws the background and, unless the overlay
 * flag is set, a 3x3 cell grid with labels. It then draws units, projectiles, mode-13 actors,
 * spatial-grid markers, the camera rectangle, blinking cell highlights, a border, and a tiled
 * panel whose contents depend on phase. The static fields carry state from one call to the next:
 * panel scroll counters and flags, the pending highlight countdown, and the flash counters stored
 * on each entity. Rendering has side effects, because every call advances those flash timers and
 * the highlight countdown.
 */
package unnamed;

/**
 * All state is static, so every caller shares one set of counters and flags, and the renderer
 * reads them from other classes as well.
 */
public final class Battle implements LayoutConstants {
	public static int state = 0;
	private static int animTick = 0;
	/**
	 * Selects the panel layout: 1 and 2 list spatial-grid entries of kind 0 and 1, and any other
	 * value shows the fixed legend. It also decides which map markers appear.
	 */
	public static int phase;
	/**
	 * Chooses between the two colour schemes of the tutorial highlight; it is only read here.
	 */
	public static boolean blinkOn = true;
	private static int baseY = 0;
	/**
	 * Set to 28 when row 0 starts scrolling; scrolling can restart only while it is at or below 0.
	 * Shared by phases 1 and 2.
	 */
	private static int layoutChosenLevel = 0;
	/**
	 * The row-1 equivalent of layoutChosenLevel, shared by phases 1 and 2.
	 */
	private static int layoutBonusCount = 0;
	/**
	 * Row-0 scroll counter for phase 1, set to the overflow width when scrolling starts; the text
	 * offset grows as this value falls toward 0.
	 */
	private static int comboTimer;
	private static int countdown1B;
	private static int countdown2A;
	private static int countdown2B;
	/**
	 * Once true, the scroll offset applies to row 0; nothing here clears it. flagB does the same
	 * for row 1.
	 */
	private static boolean flagA = false;
	private static boolean flagB = false;
	/**
	 * Its parity sets the flash step, and values below 4 pick the highlight colour; it is never
	 * written here.
	 */
	private static int frameIndex;
	/**
	 * Suppresses the top hint. While inputTimeout is positive it enables the phase-2 highlight,
	 * and it is cleared when that countdown reaches 0.
	 */
	private static boolean pendingSave = false;
	/**
	 * Number of calls that may draw the phase-2 highlight; only decremented here, never reset.
	 */
	private static short inputTimeout = 14;
	private static boolean highlightEnabled = false;
	private static int dirtyCount = 0;
	/**
	 * Cell index 1 to 9, row-major, of the highlighted third; any other value keeps the top-left
	 * cell. This field is separate from Game.frameCount.
	 */
	public static int frameCount = 0;
	/**
	 * Text id drawn at the bottom in phase 1; when it equals 664, the overlay skips the second
	 * text box.
	 */
	public static int bottomMenuId = 663;
	public static int bannerStep = 0;
	public static int bonusScore = 0;

	/**
	 * drawOverlay true hides the grid lines, cell labels and camera rectangle, and switches the
	 * panel text boxes to Fonts.glyphs. useAltText is never read.
	 */
	public static void renderGameView(Canvas g, boolean useAltText, boolean drawOverlay) {
		Animation spr = Assets.sprites[31];
		int num = 0;
		// The area leaves a 20-pixel margin horizontally, and 100 plus 20 pixels vertically for
		// the panel and top margin.
		int aw = Game.screenWidth - 20;
		int ah = Game.screenHeight - 100 - 20;
		int mtd = Rules.gridWidth;
		int mlr = Rules.gridHeight;
		int mrd = 0;
		int mtr = 0;
		// scale factor in thousandths, chosen so the map fits the available area
		int sa;
		// The smaller ratio wins so both axes fit. For example, a 240x320 screen gives aw 220 and
		// ah 200; a 100x80 grid then gives 2200 against 2500, so sa is 2200, w is 220 and h is
		// 176. A zero grid dimension would divide by zero.
		if (aw * 1000 / mtd <= ah * 1000 / mlr) {
			sa = aw * 1000 / mtd;
		} else {
			sa = ah * 1000 / mlr;
		}
		int w = mtd * sa / 1000;
		int h = mlr * sa / 1000;
		// Centred horizontally, and vertically inside the area below the 20-pixel top margin: with
		// the numbers above, y is 20 + 12 = 32.
		int x = (Game.screenWidth - w) / 2;
		int y = 20 + (ah - h) / 2;
		g.setClip(x, y, w, h);
		g.drawImage(Rules.background, x, y, 0);
		// Each buildText call receives the previous Label and returns the next one, so labels ends
		// the chain holding the last text built, and later calls keep passing it on.
		Label labels = new Label("");
		if (!drawOverlay) {
			// Two vertical and two horizontal lines cut the map into three equal columns and rows.
			g.setColor(36066);
			g.drawLine(w / 3 + x, y, w / 3 + x, y + h);
			g.drawLine((w << 1) / 3 + x, y, (w << 1) / 3 + x, y + h);
			g.drawLine(x, y + h / 3, x + w, y + h / 3);
			g.drawLine(x, y + (h << 1) / 3, x + w, y + (h << 1) / 3);
			Font.setImage(Game.imageCache[0]);
			Label secondlabel;
			Label thirdlabel;
			Label forthlabel;
			Label fifthlabel;
			Label sixthlabel;
			Label sevenlabel;
			Label eightlabel;
			Label ninelabel;
			// Texts 695 to 703 are drawn at each cell's lower-right corner, pulled 2 pixels left,
			// in row-major order.
			secondlabel = Font.buildText(695, labels);
			Font.drawText(secondlabel, w / 3 + x - 2, y + h / 3, 40);
			thirdlabel = Font.buildText(696, secondlabel);
			Font.drawText(thirdlabel, (w << 1) / 3 + x - 2, y + h / 3, 40);
			forthlabel = Font.buildText(697, thirdlabel);
			Font.drawText(forthlabel, w + x - 2, y + h / 3, 40);
			fifthlabel = Font.buildText(698, forthlabel);
			Font.drawText(fifthlabel, w / 3 + x - 2, y + (h << 1) / 3, 40);
			sixthlabel = Font.buildText(699, fifthlabel);
			Font.drawText(sixthlabel, (w << 1) / 3 + x - 2, y + (h << 1) / 3, 40);
			sevenlabel = Font.buildText(700, sixthlabel);
			Font.drawText(sevenlabel, w + x - 2, y + (h << 1) / 3, 40);
			eightlabel = Font.buildText(701, sevenlabel);
			Font.drawText(eightlabel, w / 3 + x - 2, y + h, 40);
			ninelabel = Font.buildText(702, eightlabel);
			Font.drawText(ninelabel, (w << 1) / 3 + x - 2, y + h, 40);
			labels = Font.buildText(703, ninelabel);
			Font.drawText(labels, w + x - 2, y + h, 40);
		}
		int imgIndex = 0;
		int id0c;
		// Owner-0 outline colour depends on which side is currentPlayer.
		if (GameWorld.currentPlayer == 0) {
			id0c = 16711680;
		} else {
			id0c = 16751360;
		}
		// Slots 0 to 63 hold Units. Dead units and units with status bit 0x10 are skipped, and
		// under fog so are unrevealed units of other owners.
		for (int i = 0; i < 64; i++) {
			if (GameWorld.slotUsed[i] == 1) {
				Unit whiteCow = (Unit) GameWorld.entities[i];
				if (whiteCow.health <= 0 || (whiteCow.statusFlags & 0x10) != 0)
					continue;
				if (Game.fogEnabled && whiteCow.owner != 0 && !whiteCow.revealed)
					continue;
				// Tile coordinates are scaled by multiplying before dividing to keep precision:
				// posX 50 with tilesX 100 and w 220 lands 110 pixels right of x.
				int x0 = x + whiteCow.posX * w / Rules.tilesX;
				int y0 = y + ((Actor) whiteCow).posY * h / Rules.tilesY;
				setIndicator(spr, whiteCow.owner);
				// Idle units use one fixed frame, and moving units use a direction index added to
				// a base. Types 10 to 14 and the remaining types use different bases. Owners 0 and
				// 3 pick the set by currentPlayer, other owners by variant, and the two sets
				// always lie 21 frames apart.
				if (whiteCow.delay == 0) {
					if (whiteCow.unitType == 11 || whiteCow.unitType == 12 || whiteCow.unitType == 13
							|| whiteCow.unitType == 10 || whiteCow.unitType == 14) {
						if (whiteCow.owner == 0 || whiteCow.owner == 3) {
							if (GameWorld.currentPlayer == 0) {
								num = 4;
							} else {
								num = 25;
							}
						} else {
							if (GameWorld.variant == 0)
								num = 4;
							else
								num = 25;
						}
					} else {
						if (whiteCow.owner == 0 || whiteCow.owner == 3) {
							if (GameWorld.currentPlayer == 0) {
								num = 3;
							} else {
								num = 24;
							}
						} else {
							if (GameWorld.variant == 0)
								num = 3;
							else
								num = 24;
						}
					}
				} else {
					// Direction points from the unit's position toward the target stored in
					// params[0] and params[1].
					num = Actor.directionIndex(whiteCow.params[0] - whiteCow.posX, whiteCow.params[1] - ((Actor) whiteCow).posY);
					if (whiteCow.unitType == 11 || whiteCow.unitType == 12 || whiteCow.unitType == 13
							|| whiteCow.unitType == 10 || whiteCow.unitType == 14) {
						if (whiteCow.owner == 0 || whiteCow.owner == 3) {
							if (GameWorld.currentPlayer == 0) {
								num += 6;
							} else {
								num += 27;
							}
						} else {
							if (GameWorld.variant == 0)
								num += 6;
							else
								num += 27;
						}
					} else {
						if (whiteCow.owner == 0 || whiteCow.owner == 3) {
							if (GameWorld.currentPlayer == 0) {
								num += 14;
							} else {
								num += 35;
							}
						} else {
							if (GameWorld.variant == 0)
								num += 14;
							else
								num += 35;
						}
					}
				}
				if (whiteCow.owner == 0) {
					if (whiteCow.selected)
						g.setColor(65280);
					else
						g.setColor(id0c);
					// While flashTimer is non-negative it counts down once per call, and the phase
					// advances by 2 or 3 depending on frameIndex parity, wrapping at 12: for
					// example, 10 + 3 becomes 1.
					if (whiteCow.flashTimer >= 0) {
						whiteCow.flashTimer--;
						whiteCow.flashPhase += (2 + (frameIndex & 1));
						whiteCow.flashPhase %= 12;
						if (!whiteCow.skipRings) {
							g.setColor(id0c);
							int lpr = whiteCow.flashPhase;
							int lpx = 0;
							// two expanding square rings around the unit
							for (int cir = 0; cir < 2; cir++) {
								lpx = lpr / 2;
								for (int ci = 0; ci < 1; ci++) {
									g.drawLine(x0 - lpx / 2, y0 - lpx + ci, x0 + lpx / 2, y0 - lpx + ci);
									g.drawLine(x0 - lpx / 2, y0 + lpx + ci, x0 + lpx / 2, y0 + lpx + ci);
									g.drawLine(x0 - lpx + ci, y0 - lpx / 2, x0 - lpx + ci, y0 + lpx / 2);
									g.drawLine(x0 + lpx + ci, y0 - lpx / 2, x0 + lpx + ci, y0 + lpx / 2);
								}

								lpr += whiteCow.flashPhase;
							}

						}
						// This colour is the one left in effect when the sprite is drawn below.
						if (frameIndex < 4) {
							g.setColor(65280);
						} else {
							g.setColor(id0c);
						}
					}
					// The decrement from 0 lands on -1, so the next flash starts from phase 0 with
					// rings re-enabled; the reset repeats harmlessly while the timer stays at -1.
					if (whiteCow.flashTimer == -1) {
						whiteCow.flashPhase = 0;
						whiteCow.skipRings = false;
					}
				}
				spr.draw(num, x0, y0, 0);
			}
		}

		int num0 = 0;
		// Slots 64 to 159 hold Projectiles with the same filtering. Their flash phase advances by
		// 1 only on odd frameIndex values.
		for (int i = 64; i < 160; i++) {
			if (GameWorld.slotUsed[i] == 1) {
				Projectile wcProjectile = (Projectile) GameWorld.entities[i];
				if (wcProjectile.health <= 0 || (wcProjectile.statusFlags & 0x10) != 0)
					continue;
				if (Game.fogEnabled && wcProjectile.owner != 0 && !wcProjectile.revealed)
					continue;
				int x0 = x + wcProjectile.posX * w / Rules.tilesX;
				int y0 = y + wcProjectile.posY * h / Rules.tilesY;
				setIndicator(spr, wcProjectile.owner);
				if (wcProjectile.owner == 0) {
					g.setColor(id0c);
					if (wcProjectile.timer >= 0) {
						wcProjectile.timer--;
						wcProjectile.phase += frameIndex % 2;
						wcProjectile.phase %= 12;
						if (!wcProjectile.skipRings) {
							int lpr = wcProjectile.phase;
							int lpx = 0;
							for (int cir = 0; cir < 2; cir++) {
								lpx = lpr / 2;
								g.drawLine(x0 - lpx / 2, y0 - lpx, x0 + lpx / 2, y0 - lpx);
								g.drawLine(x0 - lpx / 2, y0 + lpx, x0 + lpx / 2, y0 + lpx);
								g.drawLine(x0 - lpx, y0 - lpx / 2, x0 - lpx, y0 + lpx / 2);
								g.drawLine(x0 + lpx, y0 - lpx / 2, x0 + lpx, y0 + lpx / 2);
								lpr += wcProjectile.phase;
							}

						}
						if (frameIndex < 4) {
							g.setColor(65280);
						} else {
							g.setColor(id0c);
						}
					}
					if (wcProjectile.timer == -1) {
						wcProjectile.phase = 0;
						wcProjectile.skipRings = false;
					}
				}
				int projSprite;
				// Kind picks the sprite, but owner 2 always overrides it.
				if (wcProjectile.kind == 0) {
					projSprite = 1;
				} else {
					projSprite = 22;
				}
				if (wcProjectile.owner == 2) {
					projSprite = 0;
				}
				spr.draw(projSprite, x0, y0, 0);
			}
		}

		// Slots 160 to 445 are drawn only in mode 13 with params[0] of 0, 2 or 3; value 2 also
		// needs a positive params[3]. params[1] 0 always draws, params[1] 1 only on a blocked
		// tile, and anything else draws frame 0 with the owner-0 indicator.
		for (int i = 160; i < 446; i++) {
			if (GameWorld.slotUsed[i] == 1) {
				Actor t7 = GameWorld.entities[i];
				if (t7.mode != 13)
					continue;
				if ((t7.params[0] != 0) && (t7.params[0] != 3) && t7.params[0] != 2)
					continue;
				if ((t7.params[0] == 2) && (t7.params[3] <= 0))
					continue;
				int holeSprite = 0;
				setIndicator(spr, (byte) 0);
				int lpx = x + t7.posX * w / Rules.tilesX;
				int lpy = y + t7.posY * h / Rules.tilesY;
				if (t7.params[1] == 0) {
					setIndicator(spr, (byte) t7.params[1]);
					if (GameWorld.currentPlayer == 0)
						holeSprite = 5;
					else
						holeSprite = 26;
				} else if (t7.params[1] == 1 && GameWorld.isBlocked(t7.posX, t7.posY)) {
					setIndicator(spr, (byte) t7.params[1]);
					if (GameWorld.variant == 0)
						holeSprite = 5;
					else
						holeSprite = 26;
				}
				spr.draw(holeSprite, lpx, lpy, 0);
			}
		}

		// Markers follow the linked entity when field 3 is set and field 6 resolves to one;
		// otherwise fields 4 and 5 give the tile position.
		for (int i = 0; i < 10; i++) {
			if (SpatialGrid.slotActive(i)) {
				Actor t7;
				int x0;
				int y0;
				if (SpatialGrid.slotField(i, 3) != 0
						&& (t7 = GameWorld.getEntity(-1, SpatialGrid.slotField(i, 6))) != null) {
					x0 = x + t7.posX * w / Rules.tilesX;
					y0 = y + t7.posY * h / Rules.tilesY;
				} else {
					x0 = x + SpatialGrid.slotField(i, 4) * w / Rules.tilesX;
					y0 = y + SpatialGrid.slotField(i, 5) * h / Rules.tilesY;
				}
				int id = SpatialGrid.slotField(i, 8);
				int owner = SpatialGrid.slotField(i, 7);
				int dy = 0;
				// Markers within 30 pixels of the map top pass 3 instead of 0 as the draw
				// argument.
				if (y0 - y < 30) {
					dy = 3;
				}
				// Kind 0 shows only in phase 1 and kind 1 only in phase 2, in both cases only for
				// owner 1.
				switch (id) {
					case 0:
						if (phase == 1) {
							if (owner == 1) {
								spr.draw(43, x0, y0, dy);
							}
						}
						break;
					case 1:
						if (phase == 2) {
							if (owner == 1) {
								spr.draw(45, x0, y0, dy);
							}
						}
						break;

				}
			}
		}

		g.setClip(x, y, w, h);
		int cx = Camera.cameraX * w / Rules.tilesX;
		int cy = Camera.cameraY * h / Rules.tilesY;
		// Width and height are differences of the two scaled edges, so both edges round the same
		// way as the entity positions.
		int cw = (Camera.cameraX + Game.viewWidth) * w / Rules.tilesX - cx;
		int ch = (Camera.cameraY + Game.viewHeight) * h / Rules.tilesY - cy;
		g.setColor(65535);
		if (!drawOverlay)
			g.drawRect(x + cx, y + cy, cw, ch);
		// Clip is reset so the highlights and border outside the map rectangle can show.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		if (highlightEnabled) {
			int w3 = 0;
			int h3 = 0;
			switch (frameCount) {
				case 1:
					w3 = 0;
					h3 = 0;
					break;
				case 2:
					w3 = w / 3;
					h3 = 0;
					break;
				case 3:
					w3 = (w << 1) / 3;
					h3 = 0;
					break;
				case 4:
					w3 = 0;
					h3 = h / 3;
					break;
				case 5:
					w3 = w / 3;
					h3 = h / 3;
					break;
				case 6:
					w3 = (w << 1) / 3;
					h3 = h / 3;
					break;
				case 7:
					w3 = 0;
					h3 = (h << 1) / 3;
					break;
				case 8:
					w3 = w / 3;
					h3 = (h << 1) / 3;
					break;
				case 9:
					w3 = (w << 1) / 3;
					h3 = (h << 1) / 3;
					break;
			}
			g.setColor(65535);
			// Game.frameCount parity makes the outline blink on alternate frames.
			if (Game.frameCount % 2 == 0)
				g.drawRect(w3 + x, h3 + y, w / 3, h / 3);
		}

		// With hints on and not paused, text 143 is centred at the top and the bottom-left cell
		// blinks.
		if (!pendingSave && !GameWorld.paused && GameWorld.showHints) {
			Font.setImage(Game.imageCache[0]);
			labels = Font.buildText(143, labels);
			Font.drawText(labels, Game.screenWidth / 2, 10, 3);
			int w3 = 0;
			int h3 = 0;
			w3 = 0;
			h3 = (h << 1) / 3;
			g.setColor(65535);
			if (Game.frameCount % 2 == 0)
				g.drawRect(w3 + x, h3 + y, w / 3, h / 3);
		}

		// Four one-pixel fills draw the border just outside the map rectangle.
		g.setColor(36066);
		g.fillRect(x - 1, y - 1, w + 2, 1);
		g.fillRect(x + w, y - 1, 1, h + 2);
		g.fillRect(x - 1, y + h, w + 2, 1);
		g.fillRect(x - 1, y - 1, 1, h + 2);

		int by = y + h;
		g.setClip(x, by, w, 65);
		// 17-pixel tiles fill the 65-pixel panel; the extra column covers any remainder. With w
		// 220 there are 13 columns, 221 pixels, with the overflow clipped.
		for (int i = 0; i < w / 17 + 1; i++) {
			for (int j = 0; j < 4; j++) {
				Assets.sprites[9].draw(137, x + i * 17, by + j * 17, 0);
			}
		}

		// The clip widens by one pixel on each side, so the outline spanning x-1 to x+w fits.
		g.setClip(x - 1, by - 1, w + 2, 67);
		g.drawRect(x - 1, by - 1, w + 1, 66);
		g.setClip(x, by, w, 65);
		Font.setImage(Game.imageCache[0]);
		switch (phase) {
			// Lists at most two active slots of kind 0 under header 660, 14 pixels apart, and
			// skips negative text ids.
			case 1: {
				int topy = by;
				Label toplabel = Font.buildText(660, labels);
				Font.drawText(toplabel, x + 8, topy, 0);
				topy += 14;
				Font.setImage(Game.imageCache[4]);
				int ii = 0;
				for (int k = 0; k < 10; k++) {
					if (ii >= 2)
						break;
					g.setClip(x, by, w, 65);
					int id;
					if (SpatialGrid.slotActive(k)) {
						if (SpatialGrid.slotField(k, 8) == 0) {
							id = SpatialGrid.slotField(k, 1);
							if (id < 0)
								continue;
							int tx = x + 8;
							int ty = topy + 11;
							if (SpatialGrid.slotField(k, 7) == 2) {
								spr.draw(53, tx, ty, 0);
							} else {
								spr.draw(50, tx, ty, 0);
							}
							tx += 8;
							// Adding 16 accounts for the icon and margin. Overflow Dx is fw - w,
							// and the offset lw is fw - w - comboTimer: with fw 260 and w 220, a
							// counter of 40 gives offset 0 and a counter of 10 gives 30.
							int fw = Font.measureText((toplabel = Font.buildText(id, toplabel))) + 16;
							// text wider than the panel starts scrolling
							if ((fw) > w) {
								// Scrolling restarts only after the counter reaches 0 and the
								// 28-step hold has run out, so a scroll never restarts midway.
								if ((ii == 0 && comboTimer == 0 && layoutChosenLevel <= 0)
										|| (ii == 1 && countdown1B == 0 && layoutBonusCount <= 0)) {
									int Dx = fw - w;
									if (ii == 0) {
										flagA = true;
									} else
										flagB = true;
									if (ii == 0) {
										comboTimer = Dx;
										layoutChosenLevel = 28;
									} else {
										countdown1B = Dx;
										layoutBonusCount = 28;
									}
								}
							}
							int lw = 0;
							if (fw > w) {
								if (ii == 0) {
									if (flagA) {
										lw = fw - w - comboTimer;
									}
								} else {
									if (flagB) {
										lw = fw - w - countdown1B;
									}
								}
							}
							// Narrowing the clip to start after the icon keeps scrolled text from
							// covering it.
							g.setClip(tx, by, w - 16, 65);
							Font.drawText(toplabel, tx - lw, topy + 2, 0);
							topy += 14;
							ii++;
						}
					}
				}
				g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

				// Overlay mode takes boxes 6 and 7 from Fonts.glyphs with the side flags swapped;
				// otherwise boxes 6 and 9 come from Game.textBuffer.
				if (drawOverlay) {
					drawTextBox(Font.buildText(6, Fonts.glyphs), false, 0, true, true, 0);
					if (bottomMenuId != 664)
						drawTextBox(Font.buildText(7, Fonts.glyphs), true, 0, true, true, 0);
				} else {
					drawTextBox(Font.buildText(6, Game.textBuffer), true, 0, true, true, 0);
					drawTextBox(Font.buildText(9, Game.textBuffer), false, 0, true, true, 0);
				}

				// While a tutorial is paused, the panel is outlined and a 22-pixel bar, sized to
				// text 663 plus one pixel, is filled centred on x 120 at y 297. Its colour follows
				// blinkOn.
				if (!GameWorld.gameOver && GameWorld.tutorialEnabled && GameWorld.paused) {
					if (blinkOn == true) {
						g.setColor(65535);
						g.drawRect(x - 1, by - 1, w + 1, 66);
						g.setColor(16777215);
					} else {
						g.setColor(16711680);
					}
					g.fillRect(120 - Font.measureText(Font.buildText(663, Fonts.glyphs)) / 2, 297,
							Font.measureText(Font.buildText(663, Fonts.glyphs)) + 1, 22);
				}

				if (!drawOverlay)
					drawCenteredText(Font.buildText(bottomMenuId, Game.textBuffer), 0);
				break;
			}
			// Mirrors phase 1 for slots of kind 1 with its own row counters, while the hold values
			// and flags are shared.
			case 2: {
				int topy = by;
				Label toplabel = Font.buildText(661, labels);
				Font.drawText(toplabel, x + 8, topy, 0);
				topy += 14;
				Font.setImage(Game.imageCache[4]);
				int ii = 0;
				for (int k = 0; k < 10; k++) {
					if (ii >= 2)
						break;
					g.setClip(x, by, w, 65);
					int id;
					if (SpatialGrid.slotActive(k)) {
						if (SpatialGrid.slotField(k, 8) == 1) {
							id = SpatialGrid.slotField(k, 1);
							if (id < 0)
								continue;
							int tx = x + 8;
							int ty = topy + 11;
							if (SpatialGrid.slotField(k, 7) == 2) {
								spr.draw(53, tx, ty, 0);
							} else {
								spr.draw(51, tx, ty, 0);
							}
							tx += 8;
							int fw = Font.measureText((toplabel = Font.buildText(id, toplabel))) + 16;
							if (fw > (w)) {
								if ((ii == 0 && countdown2A == 0 && layoutChosenLevel <= 0)
										|| (ii == 1 && countdown2B == 0 && layoutBonusCount <= 0)) {
									int Dx = fw - w;
									if (ii == 0) {
										flagA = true;
									} else
										flagB = true;
									if (ii == 0) {
										countdown2A = Dx;
										layoutChosenLevel = 28;
									} else {
										countdown2B = Dx;
										layoutBonusCount = 28;
									}
								}
							}

							int lw = 0;
							if (fw > (w)) {
								if (ii == 0) {
									if (flagA) {
										lw = fw - w - countdown2A;
									}
								} else {
									if (flagB) {
										lw = fw - w - countdown2B;
									}
								}
							}
							g.setClip(tx, by, w - 16, 65);
							Font.drawText(toplabel, tx - lw, topy + 2, 0);
							topy += 14;
							ii++;
						}
					}
				}
				g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				if (drawOverlay) {
					drawTextBox(Font.buildText(6, Fonts.glyphs), false, 0, true, true, 0);
					drawTextBox(Font.buildText(7, Fonts.glyphs), true, 0, true, true, 0);
				} else {
					drawTextBox(Font.buildText(6, Game.textBuffer), true, 0, true, true, 0);
					drawTextBox(Font.buildText(9, Game.textBuffer), false, 0, true, true, 0);
				}
				// Each qualifying call uses up one of the inputTimeout draws; at 0, pendingSave is
				// cleared and the highlight stops.
				if (inputTimeout > 0 && pendingSave == true && !GameWorld.gameOver && GameWorld.tutorialEnabled) {
					inputTimeout--;
					if (blinkOn == true) {
						g.setColor(65535);
						g.drawRect(x - 1, by - 1, w + 1, 66);
						g.setColor(16777215);
					} else {
						g.setColor(16711680);
					}
					g.fillRect(120 - Font.measureText(Font.buildText(663, Fonts.glyphs)) / 2, 297,
							Font.measureText(Font.buildText(663, Fonts.glyphs)) + 1, 22);
					if (inputTimeout == 0)
						pendingSave = false;
				}
				if (!drawOverlay)
					drawCenteredText(Font.buildText(664, Game.textBuffer), 0);
				break;
			}
			// The legend's left column pairs three icons with texts 769, 766 and 770 in 15-pixel
			// rows. The right column starts one row down at the horizontal midpoint.
			default: {
				int lby = by;
				int lbx = x + 8;
				Label toplabel = Font.buildText(779, labels);
				Font.drawText(toplabel, lbx, lby, 0);
				lby += 15;
				Font.setImage(Game.imageCache[4]);
				spr.draw(47, lbx + 7, lby + 7, 0);
				lbx += 22;

				toplabel = Font.buildText(769, toplabel);
				Font.drawText(toplabel, lbx, lby - 1, 0);
				lby += 15;
				lbx = x + 8;
				spr.draw(48, lbx + 7, lby + 7, 0);
				lbx += 22;

				toplabel = Font.buildText(766, toplabel);
				Font.drawText(toplabel, lbx, lby - 1, 0);
				lby += 15;
				lbx = x + 8;
				spr.draw(49, lbx + 7, lby + 7, 0);
				lbx += 22;

				toplabel = Font.buildText(770, toplabel);
				Font.drawText(toplabel, lbx, lby - 1, 0);
				lbx = x + (w >> 1) + 8;
				lby = by + 15;
				int imgIndex0 = 2;
				int imgIndex1 = 23;

				// When currentPlayer is 1 the two sprites swap, so texts 771 and 772 keep the same
				// sprite order relative to that player.
				if (GameWorld.currentPlayer == 1) {
					imgIndex0 = 23;
					imgIndex1 = 2;
				}
				spr.draw(imgIndex0, lbx + 7, lby + 7, 0);
				lbx += 14;
				toplabel = Font.buildText(771, toplabel);
				Font.drawText(toplabel, lbx, lby - 1, 0);
				lby += 15;
				lbx = x + (w >> 1) + 8;
				spr.draw(imgIndex1, lbx + 7, lby + 7, 0);
				lbx += 14;
				toplabel = Font.buildText(772, toplabel);
				Font.drawText(toplabel, lbx, lby - 1, 0);
				lby += 15;
				lbx = x + (w >> 1) + 8;
				spr.draw(52, lbx + 7, lby + 7, 0);
				lbx += 14;
				toplabel = Font.buildText(773, toplabel);
				Font.drawText(toplabel, lbx, lby - 1, 0);
				g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				drawTextBox(Font.buildText(6, Game.textBuffer), true, 0, true, true, 0);
				drawTextBox(Font.buildText(9, Game.textBuffer), false, 0, true, true, 0);
				drawCenteredText(Font.buildText(662, Game.textBuffer), 0);
				break;
			}
		}
	}

}
