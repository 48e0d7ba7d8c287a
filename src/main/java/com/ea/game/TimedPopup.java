/*
 * A short-lived text popup entity whose settings live in params: [0] type, [1] remaining ticks,
 * [2] string id or -1 to use label, [3] anchor flags, [4] script id of a followed unit. configure
 * must run first, since tick and render only read params. Type 0 rises one pixel per tick behind a
 * tinted strip; type 1 follows a unit, draws a wrapped, bordered box above it, and registers
 * itself in the unit's target field. tick counts the duration down and removes the entity when it
 * runs out or the unit disappears.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkString;

public class TimedPopup extends GameEntity {

	/**
	 * Text shown when params[2] is -1; otherwise the string table supplies it.
	 */
	private SdkString label;


	public TimedPopup(int id) {
		super(id);
		label = null;
		clearLabel();
	}



	public void reset2() {
		clearLabel();
	}

	private void clearLabel() {
		label = null;
	}



	/**
	 * Type 1 with a targetId other than -1 but no matching unit keeps the given x and y, and the
	 * first tick removes it.
	 */
	public void configure(int type, int x, int y, int duration, int textId, SdkString text, int flags, int targetId) {
		posX = x;
		posY = y;
		kind = 6;
		params[0] = (short)type;
		params[1] = (short)duration;
		params[2] = (short)textId;
		params[3] = (short)flags;
		params[4] = (short)targetId;
		label = text;
		switch (type) {
			case 0:
				// Zero so the very first tick already moves the popup up.
				timer = 0;
				break;

				case 1:
				Unit unit = (Unit)World.findEntityByScriptId(5, params[4]);
				if (unit != null) {
					posY = unit.getBounds()[1];
					posX = unit.posX;


					// a unit carries only one popup; drop the previous one
					if (unit.target != null) {
						World.removeEntity(unit.target);
					}


					unit.target = this;
				}
				break;

		}
	}

	/**
	 * Example: duration 3 is stored as 2, then 1, and on the third tick remaining reaches 0 and
	 * the entity is removed without a last position update.
	 */
	public void tick() {
		int remaining;



		// 32760 marks a popup that never counts down
		if (params[1] == 32760) {
			remaining = params[1];
		} else {
			remaining = params[1] - 1;
		}

		if (params[0] == 1 && params[4] != -1) {
			Unit unit = (Unit)World.findEntityByScriptId(5, params[4]);
			if (unit != null) {
				if (remaining <= 0) {
					// Unlink before removal so the unit no longer points at this popup.
					unit.target = null;
				}
			} else {
				// The followed unit is gone, so force removal this tick.
				remaining = 0;
			}
		}


		if (remaining <= 0) {
			World.removeEntity(this);
		} else {
			switch (((int)params[0])) {
				case 0:
					timer -= 1;
					if (timer <= 0) {
						posY -= 1;
						// Resetting to 1 lets the next decrement reach 0 again, so the popup moves
						// every tick.
						timer = 1;
					}
					break;

					case 1:
					GameEntity anchor = World.findEntityByScriptId(5, params[4]);
					if (anchor != null) {
						posY = anchor.getBounds()[1];
						posX = anchor.posX;
					}
					break;

			}

			// Only written when the popup survives; a removed entity keeps its old count.
			params[1] = (short)remaining;
		}
	}

	/**
	 * Width drives the edge clamping: text width plus 4 for type 0, a fixed 94 for type 1, and 0
	 * for any other type.
	 */
	public void render(SdkGraphics g) {
		SdkString suffixedText = null;
		int boxWidth = 90;
		short type = this.params[0];

		SdkString scratch = new SdkString("");
				int width = 0;

		GameUtils.setFont(GameApp.fonts[0]);
		int lineHeight = GameUtils.getLineHeight();
		SdkString text;
		if (this.params[2]==-1) {
			text=label;
		} else {
			text = GameUtils.getString(this.params[2], GameApp.textBuffer);
		}

		// These two string ids get one more table string appended to them.
		if (this.params[2] == 856) {
			text = text.append(GameUtils.getString(871, scratch));
			suffixedText = text;
		} else if (this.params[2] == 868) {
			text = text.append(GameUtils.getString(872, scratch));
			suffixedText = text;
		}

		if (text == null) {
		} else {
			int screenX;
			switch (((int)type)) {
				case 0:
					width = GameUtils.stringWidth(text) + 4;
					break;

					case 1:
				width = boxWidth + 4;
				break;

			}

			// Two pixels of padding, used for the height and offset of the type 0 strip.
			lineHeight += 2;
			// World to screen: add the view margin, then subtract the scroll.
			screenX = GameApp.viewMarginX + posX;
			int screenY = GameApp.viewMarginY + posY;
			screenX -= GameController.scrollX;
			screenY -= GameController.scrollY;
			// keep the popup on screen according to its anchor flags
			if ((this.params[3] & 4) != 0) {
				if (screenX <= 0) {
					if (screenX + width / 2 >= 0) {
						screenX = 1;
					} else {
						screenX = -width - 4;
					}
				} else if (screenX + width + 2 >= GameApp.viewWidth) {
					if (screenX + width / 2 + 2 <= GameApp.viewWidth) {
						screenX = GameApp.viewWidth - width - 2;
					} else {
						screenX = GameApp.viewWidth;
					}
				}
			} else if ((this.params[3] & 1) != 0) {
				if (screenX - width / 2 < 0) {
					if (screenX >= 0) {
						screenX = width / 2;
					} else {
						screenX = -width - 4;
					}
				} else if (screenX + width / 2 > GameApp.viewWidth) {
					if (screenX <= GameApp.viewWidth + width / 2) {
						screenX = GameApp.viewWidth - width;
					} else {
						screenX = GameApp.viewWidth + width;
					}
				}
			} else if ((this.params[3] & 8) != 0) {
				if (screenX + width < 0) {
					if (screenX + width + width / 2 > 0) {
						screenX = -width;
					} else {
						screenX = -2 * width - 4;
					}
				} else if (screenX > GameApp.viewWidth) {
					if (screenX - width / 2 < GameApp.viewWidth) {
						screenX = GameApp.viewWidth;
					} else {
						screenX = GameApp.viewWidth + width + 2;
					}
				}
			}

			switch (((int)type)) {
				case 0:
					// Strip is centred on screenX; its last row is screenY.
					MathUtil.drawPattern(g, -1610612736, screenX - (width >> 1), screenY - (lineHeight - 1), width, lineHeight);
					GameUtils.drawString(text, screenX, screenY, this.params[3]);
					break;

					case 1:
					Sprite frameSprite = SpriteLoader.sprites[9];
					// Element 0 of the wrap buffer serves below as the number of wrapped lines,
					// both for the box height and for drawWrappedText.
					GameMenu.wrapBuffer = GameUtils.wrapText(text, GameMenu.wrapBuffer, boxWidth, (short)124);
					int i = 0;
					// The box sits above the anchor, raised by its height plus 11. Example: two
					// 10-pixel lines give 10*2+4+11 = 35. It is then held at y 33, or 48 when
					// letterboxing is on.
					int boxY = screenY - (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4 + 11);
					if (boxY < 33 && !HudRenderer.letterboxOn) {
						boxY = 33;
					} else if (HudRenderer.letterboxOn && boxY < 48) {
						boxY = 48;
					}

					// background tiles
					g.setClip(screenX, boxY, boxWidth + 4, GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4);

					// One extra column and row make the 8-pixel tiles cover any remainder; the
					// clip trims the overhang.
					for (i = 0; i < (boxWidth + 4) / 8 + 1; ++i) {
						for (int j = 0; j < (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4) / 8 + 1; ++j) {
							SpriteLoader.sprites[9].drawFrame(136, screenX + i * 8, boxY + j * 8, 0);
						}
					}

					// top and bottom borders
					g.setClip(screenX, boxY - 3, boxWidth + 4, GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4 + 6);

					// Starting at -1 and running one tile past the end lets the 3-pixel border
					// strips reach the corners.
					for (i = -1; i < (boxWidth + 4) / 8 + 2; ++i) {
						frameSprite.drawFrame(141, screenX + i * 8, boxY - 3, 0);
						frameSprite.drawFrame(141, screenX + i * 8, boxY + (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4) + 3, 2);
					}

					// left and right borders
					g.setClip(screenX - 3, boxY, boxWidth + 4 + 6, GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4);

					for (i = -1; i < (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4) / 8 + 2; ++i) {
						frameSprite.drawFrame(141, screenX - 3, boxY + i * 8, 7);
						frameSprite.drawFrame(141, screenX + (boxWidth + 4) + 3, boxY + i * 8, 4);
					}

					// Restore the full-screen clip before drawing the pieces that lie outside the
					// box.
					g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
					frameSprite.drawFrame(165, screenX, boxY + (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4) / 8 * 8 + 4, 0);
					// corners
					SpriteLoader.sprites[9].drawFrame(142, screenX, boxY - 3, 1);
					SpriteLoader.sprites[9].drawFrame(142, screenX - 3, boxY + (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4), 6);
					SpriteLoader.sprites[9].drawFrame(142, screenX + boxWidth + 4, boxY - 3, 0);
					SpriteLoader.sprites[9].drawFrame(142, screenX + boxWidth + 4, boxY + (GameUtils.getLineHeight() * GameMenu.wrapBuffer[0] + 4) + 3, 2);
					GameUtils.drawWrappedText(text, GameMenu.wrapBuffer, 1, GameMenu.wrapBuffer[0], screenX + boxWidth / 2 + 2, boxY + 2, 1);
					break;

			}

			if (suffixedText != null) {
			}
		}
	}
}
