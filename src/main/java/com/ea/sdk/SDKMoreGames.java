/*
 * Runs a "more games" screen: product names and string ids come from a binary blob, the screen
 * enables itself from application properties, and the user pages through advertised products and
 * opens a buy or catalogue URI through a platform request. Each public method runs the built-in
 * code when SdkFlags.isDefaultImpl() is true and otherwise forwards to the SDKMoreGames16 made in
 * the constructor. In the built-in path, setFonts and setProductData must run before setMode,
 * because initialize reads productNames and layout reads fonts. processKey gathers key bits and
 * handleInput consumes them to drive states 0 (browse), 1 (confirm link) and 2 (message), which
 * paint draws. While the screen is inactive and cheats are enabled, processKey instead decodes key
 * sequences into static overrides that readProperty applies.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class SDKMoreGames {
	private  static final byte ARROW_ANIM_RANGE = SdkFlags.getSix();
	private  static final byte ARROW_SIZE = SdkFlags.getEight();
	/**
	 * Horizontal room one arrow needs at its widest excursion; layoutItems narrows the wrap width
	 * by half of it when no icon is shown.
	 */
	private  static final byte ARROW_MARGIN = (byte) (0 + ARROW_SIZE + ARROW_ANIM_RANGE);
	/**
	 * Holds the last four key indices, one per 4-bit nibble as index plus one; shifting a short
	 * left by 4 drops the oldest nibble.
	 */
	private  short cheatKeyBuffer = 0;
	/**
	 * 0 while collecting a sequence, 1 while waiting for the value digit of cheatType.
	 */
	private  int cheatPhase = 0;
	private  int cheatType = -1;
	/**
	 * Mapped key bits ORed in by processKey while active; handleInput acts on them and clears
	 * them, so a key acts once.
	 */
	private  int pendingKeys = 0;
	private  boolean showFooter = true;
	private  SdkString topBanner = null;
	private  SdkString bottomBanner = null;
	private  MIDlet midlet = null;
	private  Object[] fonts = null;
	private  boolean active = false;
	private  SdkImage selectedIcon = null;
	private  int selectedIndex = 0;
	private  int selectedProductIndex = 0;
	private  String selectedUri = null;
	/**
	 * 0 selects the buy button, 1 the catalogue button, 2 neither; set by selectItem and toggled
	 * by handleInput.
	 */
	private  int focusArea = 0;
	private  boolean hasBuyButton = true;
	private  boolean hasCatButton = true;
	private  String[] productNames = null;
	private  short[] productIconIds = null;
	private  short[] productIconAltIds = null;
	private  short[] productIconExtIds = null;
	/**
	 * One entry per advertised item: an index into productNames, or -1 for the generic "LOG"
	 * entry.
	 */
	private  int[] productSlots = null;
	private  String[] buyUris = null;
	private  String[] catUris = null;
	/**
	 * 0 disabled, 1 "static", 2 "wap", 3 "wapstatic", taken from the MG_Impl property by
	 * initialize.
	 */
	private  int implMode = 0;
	private  int state = 0;
	private  boolean showBar = false;
	private  short[] titleGlyphs = null;
	private  short[] subtitleGlyphs = null;
	private  short[] countGlyphs = null;
	private  SdkString itemGlyphs = null;
	private  SdkString itemIcon = null;
	private  SdkString catIcon = null;
	private  int barHeight = 0;
	private  int menuHeight = 0;
	/**
	 * Counts down once per state-0 paint from ARROW_ANIM_RANGE to 0 and wraps; arrows are shifted
	 * by half of it.
	 */
	private  int animStep = ARROW_ANIM_RANGE;
	private  int itemY = 0;
	private  int arrowY = 0;
	private  int textY = 0;
	private  int buyY = 0;
	private  int catY = 0;
	private  int footerHeight = 0;
	/**
	 * String ids from the tail of the product blob; setMode resolves them into images.
	 */
	private  short[] itemKeys = new short[11];
	/**
	 * Slot 0 and 4 are the texts of states 2 and 1, 1 to 3 the generic entry's texts, 5 to 8
	 * soft-key labels, 9 the bar title, 10 the buy label.
	 */
	private  SdkString[] images = new SdkString[11];
	private  int screenHeight = -1;
	private  int screenWidth = -1;
	private  int savedColor = 0;
	/**
	 * Static override values per cheat type, -1 when unset: 0 MG_Impl, 1 catalogue URIs, 2 buy
	 * URIs, 3 product count limit, 4 product rotation.
	 */
	private  static final byte[] cheatState = new byte[5];
	/**
	 * Once true, isEnabled re-runs initialize on every call so readProperty overrides take effect.
	 */
	private static boolean cheatActivated = false;
	private SDKMoreGames16 legacyImpl;

	public SDKMoreGames(int width, int height) {
		if (SdkFlags.isDefaultImpl()) {
			if (SdkFlags.isDebugMode() && (width <= 0 || height <= 0))
				GameUtils.log("SDKMoreGames::constructor was called with zero or negative screen size. Aborting...", 4);
			screenWidth = width;
			screenHeight = height;
			// Resets the static overrides shared by all instances, so a new instance starts
			// without them until a sequence is entered again.
			if (SdkFlags.isCheatEnabled()) {
				for (int i = 0; i < cheatState.length; i++)
					cheatState[i] = -1;
			}
		} else {
			legacyImpl = new SDKMoreGames16(width, height);
		}
	}

	public SdkImage createIcon(String uri) {
		// Always null here, so paint and layoutItems always take their text-only branch unless a
		// subclass returns an image.
		return null;
	}

	public void launchUri(String uri) {
		if (SdkFlags.isDefaultImpl())
			return;

		legacyImpl.launchUri(uri);
	}

	/**
	 * Assumes productSlots is filled, which holds once setMode has run with isEnabled true.
	 */
	public final void handleInput() {
		if (SdkFlags.isDefaultImpl()) {
			switch (state) {
			case 0: {
				// Masks are tested in a fixed order and only the first match acts, so two keys
				// gathered in one frame yield one action.
				if ((pendingKeys & 0x804) != 0 && productSlots.length > 0) {
					selectedIndex--;
					if (selectedIndex < 0)
						selectedIndex = productSlots.length - 1;
					selectedProductIndex = productSlots[selectedIndex];
					selectItem(selectedIndex);
				} else {
					if ((pendingKeys & 0x2008) != 0 && productSlots.length > 0) {
						selectedIndex++;
						// Wraps forwards: with three slots, (2 + 1) % 3 gives 0.
						selectedIndex %= productSlots.length;
						selectedProductIndex = productSlots[selectedIndex];
						selectItem(selectedIndex);
					} else {
						// Focus can only move when both buttons are shown; with one button the
						// focus stays where selectItem put it.
						if ((((pendingKeys & 0x201) != 0 || (pendingKeys & 0x8002) != 0)) && productSlots.length > 0 && hasBuyButton && hasCatButton) {
							if (focusArea == 1)
								focusArea = 0;
							else
								focusArea = 1;
						} else {
							// Leaves the screen; the caller sees this through isActive.
							if ((pendingKeys & 0x80040) != 0)

								active = false;
							else {
								if ((pendingKeys & 0x1030) != 0) {

									if (focusArea == 0) {
										// Buy goes straight to confirmation, with labels 7 and 8
										// placed according to the soft-key swap.
										selectedUri = buyUris[selectedIndex];
										if (SdkConstants.areSoftKeysSwapped()) {
											setTopBanner(images[8]);
											setBottomBanner(images[7]);
										} else {
											setTopBanner(images[7]);
											setBottomBanner(images[8]);
										}
										state = 1;
									} else {
										if (focusArea == 1) {
											// Static mode, or wapstatic with an empty catalogue
											// URI, shows the message state with only label 6;
											// otherwise the catalogue URI is confirmed like a buy.
											if (implMode != 1 && (implMode != 3 || (catUris[selectedIndex] != null && catUris[selectedIndex].compareTo("") != 0))) {
												if (SdkConstants.areSoftKeysSwapped()) {
													setTopBanner(images[8]);
													setBottomBanner(images[7]);
												} else {
													setTopBanner(images[7]);
													setBottomBanner(images[8]);
												}
												selectedUri = catUris[selectedIndex];
												state = 1;
											} else {
												if (SdkConstants.areSoftKeysSwapped()) {
													setTopBanner(images[6]);
													setBottomBanner(null);
												} else {
													setTopBanner(null);
													setBottomBanner(images[6]);
												}
												state = 2;
											}
										}
									}
								}
							}
						}
					}
				}

			}
			break;
			case 1: {
				if ((pendingKeys & 0x80040) != 0) {
					if (SdkConstants.areSoftKeysSwapped()) {
						setTopBanner(images[6]);
						setBottomBanner(images[5]);
					} else {
						setTopBanner(images[5]);
						setBottomBanner(images[6]);
					}
					state = 0;
				} else {
					// mapKey has already swapped bits 32 and 64 for swapped soft keys, so this bit
					// follows the confirming key on either layout.
					if ((pendingKeys & 0x20) != 0) {

						dismiss();
						openLink(selectedUri);

					}
				}

			}
			break;
			case 2: {
				if ((pendingKeys & 0x80040) != 0) {
					if (SdkConstants.areSoftKeysSwapped()) {
						setTopBanner(images[6]);
						setBottomBanner(images[5]);
					} else {
						setTopBanner(images[5]);
						setBottomBanner(images[6]);
					}
					state = 0;
				}
			}
			}
			// Cleared in every state so unhandled bits do not carry over to the next call.
			pendingKeys = 0;

			return;
		}

		legacyImpl.handleInput();
	}

	public final boolean isActive() {
		if (SdkFlags.isDefaultImpl())
			return active;

		return legacyImpl.isActive();
	}

	// Opens the catalogue (if the JAD enables it) on its first item
	public void setMode(String mode) {
		if (SdkFlags.isDefaultImpl()) {
			if (!isEnabled())
				return;
			for (int i = 0; i < images.length; i++)
				images[i] = GameUtils.getString(itemKeys[i], null);
			GameUtils.setFont(fonts[0]);
			titleGlyphs = GameUtils.wrapText(images[0], null, screenWidth - 2, (short) 0x7C);
			subtitleGlyphs = GameUtils.wrapText(images[4], null, screenWidth - 2, (short) 0x7C);
			state = 0;
			pendingKeys = 0;
			selectedIndex = 0;
			selectItem(0);
			active = true;

			return;
		}

		legacyImpl.setMode(mode);
	}

	public final void paint(SdkGraphics g) {
		if (SdkFlags.isDefaultImpl()) {
			// The caller's current color is used as the text color and restored after each colored
			// fill.
			savedColor = g.getColor();

			paintBackground(g);
			g.setColor(savedColor);
			switch (state) {
			case 0: {
				// Arrows animate only while browsing; states 1 and 2 leave animStep untouched.
				animStep--;
				if (animStep < 0)
					animStep = ARROW_ANIM_RANGE;
				if (showBar) {
					g.setColor(0xFF004D8F);
					GameUtils.setFont(fonts[4]);
					g.fillRect(0, 0, screenWidth, barHeight);
					g.setColor(savedColor);
					GameUtils.drawString(images[9], screenWidth >> 1, 1, GameUtils.HCENTER | GameUtils.TOP);
				}

				if (selectedIcon != null) {
					g.drawImage(selectedIcon, screenWidth >> 1, itemY, GameUtils.HCENTER | GameUtils.TOP);
					if (productSlots.length > 1) {
						// (screenWidth - iconWidth) / 4 is the middle of each side gap: width 176
						// and icon 64 give a gap of 56 per side, centred at 28, less half the
						// arrow size.
						drawLeftArrow(g, ((screenWidth - selectedIcon.getWidth()) >> 2) - (ARROW_SIZE >> 1), arrowY);
						drawRightArrow(g, screenWidth - ((screenWidth - selectedIcon.getWidth()) >> 2) + (ARROW_SIZE >> 1), arrowY);
					}
					GameUtils.setFont(fonts[0]);
					GameUtils.drawWrappedText(itemGlyphs, countGlyphs, 1, (int) (countGlyphs[0]), screenWidth >> 1, textY, GameUtils.HCENTER | GameUtils.TOP);
				} else {
					GameUtils.setFont(fonts[0]);
					GameUtils.drawString(itemIcon, screenWidth >> 1, itemY, GameUtils.HCENTER | GameUtils.TOP);
					GameUtils.drawWrappedText(itemGlyphs, countGlyphs, 1, (int) (countGlyphs[0]), screenWidth >> 1, textY, GameUtils.HCENTER | GameUtils.TOP);
					if (productSlots.length > 1) {
						// With no icon the arrow tips sit one pixel inside the screen edges.
						drawLeftArrow(g, 1, arrowY);
						drawRightArrow(g, screenWidth - 1, arrowY);
					}

				}

				if (hasBuyButton)
					drawButton(g, buyY, menuHeight, images[10], focusArea == 0);
				if (hasCatButton)
					drawButton(g, catY, menuHeight, catIcon, focusArea == 1);
			}
			break;
			case 1: {
				GameUtils.setFont(fonts[0]);
				GameUtils.drawWrappedText(images[4], subtitleGlyphs, 1, (int) (subtitleGlyphs[0]), screenWidth >> 1, (screenHeight - footerHeight) >> 1, GameUtils.HCENTER | GameUtils.VCENTER);
			}
			break;
			case 2: {
				GameUtils.setFont(fonts[0]);
				GameUtils.drawWrappedText(images[0], titleGlyphs, 1, (int) (titleGlyphs[0]), screenWidth >> 1, (screenHeight - footerHeight) >> 1, GameUtils.HCENTER | GameUtils.VCENTER);
			}
			break;
			}

			// The footer draws in every state, the labels at bottom-left and bottom-right.
			if (showFooter) {
				GameUtils.setFont(fonts[3]);

				if (topBanner != null)
					GameUtils.drawString(topBanner, 2, screenHeight + GameUtils.getFontOffset() - 2, GameUtils.LEFT | GameUtils.BOTTOM);
				if (bottomBanner != null)
					GameUtils.drawString(bottomBanner, screenWidth - 2, screenHeight + GameUtils.getFontOffset() - 2, GameUtils.RIGHT | GameUtils.BOTTOM);
			}

			return;
		}

		legacyImpl.paint(g);
	}

	/**
	 * Index 0 is body text, 1 an unfocused button, 2 a focused button, 3 the footer, 4 the title
	 * bar; the checks only log in debug mode and the array is stored as given.
	 */
	public final void setFonts(Object[] smallFonts) {
		if (SdkFlags.isDefaultImpl()) {
			if (SdkFlags.isDebugMode()) {
				if (smallFonts != null) {
					for (int i = 0; i < smallFonts.length; i++) {
						if (smallFonts[i] == null) {
							GameUtils.log("SDKMoreGamessetFonts:: invalid parameter. The fonts must NOT be null.", 4);
							continue;
						}
						if (((smallFonts[i] instanceof Object[]) && (SdkFlags.usesBitmapFonts() || SdkFlags.usesCustomFonts())) || ((smallFonts[i] instanceof Font) && SdkFlags.usesSystemFonts())) {
							continue;
						}
						GameUtils.log("SDKMoreGamessetFonts:: invalid parameter. One of the objects in the fonts array (index " + i + ") does not appear to be a font", 3);
					}
				} else {
					GameUtils.log("SDKMoreGamessetFonts:: invalid parameter. The font array is NULL.", 4);
				}
			}
			fonts = smallFonts;

			return;
		}

		legacyImpl.setFonts(smallFonts);
	}

	/**
	 * Returns 1 only when a cheat value step or the one-step sequence finishes; otherwise 0.
	 */
	public byte processKey(int key) {
		if (SdkFlags.isDefaultImpl()) {
			if (SdkFlags.isCheatEnabled()) {
				if (active) {
					pendingKeys |= mapKey(key);

				} else {
					// Cheat codes are entered as a sequence of key indices while the screen is inactive
					int keyBits = key;
					byte value;
					if (SdkFlags.isDefaultImpl()) {
						value = -1;
						// Key index is the lowest set bit among 128 << 0 to 128 << 9: key 256 is
						// 128 << 1, giving index 1, stored as nibble 2.
						for (int i = 0; i < 10; i++) {
							if ((keyBits & (128 << i)) != 0) {
								value = (byte) i;
								break;
							}

						}
					} else {
						value = SDKMoreGames16.getKeyIndex(keyBits);
					}

					// Any key outside those ten bits restarts sequence collection.
					if (value == -1) {
						cheatKeyBuffer = 0;
						cheatPhase = 0;
						return 0;
					}

					if (cheatPhase == 0) {
						cheatKeyBuffer <<= 4;
						cheatKeyBuffer |= value + 1;
						if (cheatKeyBuffer == (short) 0x9898) {
							cheatType = 3;
							cheatPhase = 1;
						} else {
							if (cheatKeyBuffer == (short) 0x98A3) {

								// This sequence needs no value digit and activates at once.
								cheatState[4] = 1;
								cheatActivated = true;
								cheatKeyBuffer = 0;

								if (SdkFlags.isDebugMode())
									GameUtils.log("SDKMoreGamesprocessKey::Activated cheat type=4", 1);

								return 1;
							}
							if (cheatKeyBuffer == (short) 0x9895) {
								cheatType = 0;
								cheatPhase = 1;
							} else {
								if (cheatKeyBuffer == (short) 0x9897) {
									cheatType = 1;
									cheatPhase = 1;
								} else {
									if (cheatKeyBuffer == (short) 0x9894) {
										cheatType = 2;
										cheatPhase = 1;
									}
								}
							}
						}
						return 0;
					} else if (cheatPhase == 1) {

						boolean invalid = false;

						// Type 0 accepts 0 to 3, types 1 and 2 accept 0 to 2, and type 3 accepts
						// any index 0 to 9; a rejected value still ends the phase.
						if (cheatType == 0)
							invalid = value >= 0 && value <= 3 ? false : true;
						else if (cheatType == 2 || cheatType == 1)
							invalid = value >= 0 && value <= 2 ? false : true;
						if (!invalid) {
							cheatState[cheatType] = value;
							cheatActivated = true;
							if (SdkFlags.isDebugMode())
								GameUtils.log("SDKMoreGamesprocessKey::Activated cheat type=" + cheatType + ", value=" + value, 1);
						}
						// Phase resets whether or not the value was valid, and the key is reported
						// as consumed.
						cheatPhase = 0;
						cheatKeyBuffer = 0;
						return 1;
					}
				}
			} else
				if (active) {
					pendingKeys |= mapKey(key);

				}

			return 0;
		}

		return legacyImpl.processKey(key);
	}

	/**
	 * Layout: version byte (0 expected), count byte, count length-prefixed names, three short
	 * tables of count entries each (ids, alt ids, ext ids), then 11 string ids.
	 */
	public final void setProductData(byte[] data) {
		if (SdkFlags.isDefaultImpl()) {
			int pos = 0;
			if (SdkFlags.isDebugMode() && data[pos] != 0)
				GameUtils.log("SDKMoreGamessetProductData::Binary format version for the moregames data is incorrect. expected=0, actual=" + data[pos], 4);
			pos++;
			byte productCount = (byte) (data[pos++] & 0xFF);
			productNames = new String[productCount];
			productIconIds = new short[productCount];
			productIconAltIds = new short[productCount];
			productIconExtIds = new short[productCount];
			for (int i = 0; i < productCount; i++) {
				byte len = (byte) (data[pos++] & 0xFF);
				productNames[i] = new String(data, pos, len);
				pos += len;
			}
			// The three tables lie back to back: with count 3 they start at pos, pos + 6 and pos +
			// 12.
			int offset = productCount << 1;
			int offset2 = productCount << 2;
			for (int i = 0; i < productCount; i++) {
				productIconIds[i] = GameUtils.readShort(data, pos);
				productIconAltIds[i] = GameUtils.readShort(data, pos + offset);
				productIconExtIds[i] = GameUtils.readShort(data, pos + offset2);
				pos += 2;
			}
			// The loop advanced pos past the first table only; adding count * 4 skips the other
			// two, 18 bytes in all for count 3.
			pos += offset2;
			for (int i = 0; i < images.length; i++) {
				itemKeys[i] = GameUtils.readShort(data, pos);
				pos += 2;
			}

			return;
		}

		legacyImpl.setProductData(data);
	}

	public boolean isEnabled() {
		if (SdkFlags.isDefaultImpl()) {
			// Initializes lazily once, or every time while a cheat is active, since overrides can
			// change the result.
			if (productSlots == null || (SdkFlags.isCheatEnabled() && cheatActivated))
				initialize();
			return (implMode != 0);
		}

		return legacyImpl.isEnabled();
	}

	protected void paintBackground(SdkGraphics g) {
		if (SdkFlags.isDefaultImpl()) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}

		legacyImpl.paintBackground(g);
	}

	protected void dismiss() {
		if (SdkFlags.isDefaultImpl())
			return;

		legacyImpl.dismiss();
	}

	protected void setTopBanner(SdkString image) {
		if (SdkFlags.isDefaultImpl()) {
			topBanner = image;
			return;
		}

		legacyImpl.setTopBanner(image);
	}

	protected void setBottomBanner(SdkString image) {
		if (SdkFlags.isDefaultImpl()) {
			bottomBanner = image;
			return;
		}

		legacyImpl.setBottomBanner(image);
	}

	protected void openLink(String uri) {
		if (SdkFlags.isDefaultImpl()) {
			GameUtils.platformRequest(uri);
			return;
		}

		legacyImpl.openLink(uri);
	}

	private void layoutItems() {
		if (SdkFlags.isDefaultImpl()) {
			// menuHeight is passed to drawButton as the button width: it starts at four fifths of
			// the screen width (176 gives 140) and grows to fit each label plus line height plus
			// 12.
			menuHeight = (screenWidth << 2) / 5;
			// Elements stack upward from the bottom: footer, gap, catalogue button, buy button,
			// item text, item name or icon, then the bar.
			int y = screenHeight;
			footerHeight = 0;
			if (showFooter) {
				GameUtils.setFont(fonts[3]);
				footerHeight = (GameUtils.getLineHeight() - GameUtils.getFontOffset());
				y -= footerHeight;
			}
			y -= 2;
			int boxHeight;
			int spacing;
			if (hasCatButton) {

				y -= 5;
				if (focusArea == 1)
					GameUtils.setFont(fonts[2]);
				else
					GameUtils.setFont(fonts[1]);

				y -= (GameUtils.getLineHeight() - GameUtils.getFontOffset());
				catY = y;
				boxHeight = 6 + GameUtils.stringWidth(catIcon) + (GameUtils.getLineHeight() - GameUtils.getFontOffset()) + 6;
				if (boxHeight > menuHeight)
					menuHeight = boxHeight;
			}
			if (hasBuyButton) {
				y -= 5;
				if (focusArea == 0)
					GameUtils.setFont(fonts[2]);
				else
					GameUtils.setFont(fonts[1]);
				y -= (GameUtils.getLineHeight() - GameUtils.getFontOffset());
				buyY = y;
				boxHeight = 6 + GameUtils.stringWidth(images[10]) + (GameUtils.getLineHeight() - GameUtils.getFontOffset()) + 6;
				if (boxHeight > menuHeight)
					menuHeight = boxHeight;
			}
			// With both buttons, the buy button moves 2 more pixels up to separate the two.
			if (hasCatButton && hasBuyButton) {
				y -= 2;
				buyY = y;
			}
			y -= 2;
			int space;
			if (selectedIcon != null) {
				GameUtils.setFont(fonts[0]);
				spacing = screenWidth - 2;
				countGlyphs = GameUtils.wrapText(itemGlyphs, null, spacing, (short) 0x7C);

				// Operator precedence subtracts the line count times line height less one font
				// offset.
				y -= countGlyphs[0] * GameUtils.getLineHeight() - GameUtils.getFontOffset();
				textY = y;

				space = 0 + selectedIcon.getHeight();
				y -= space;
				itemY = y;
				arrowY = itemY + (selectedIcon.getHeight() >> 1);
			} else {
				GameUtils.setFont(fonts[0]);
				spacing = screenWidth - (ARROW_MARGIN >> 1);
				countGlyphs = GameUtils.wrapText(itemGlyphs, null, spacing, (short) 0x7C);

				y -= countGlyphs[0] * GameUtils.getLineHeight();
				textY = y;
				space = 0 + GameUtils.getLineHeight();

				y -= space;
				itemY = y;
				arrowY = itemY + ((GameUtils.getLineHeight() - GameUtils.getFontOffset()) >> 1);
			}
			y--;
			GameUtils.setFont(fonts[4]);
			barHeight = 0 + (GameUtils.getLineHeight() - GameUtils.getFontOffset()) + 1 + 1;
			// The bar is shown only when enough height is left for it.
			if (y >= barHeight) {
				showBar = true;
				y -= barHeight;
			} else {
				showBar = false;
			}
			// Spread the remaining vertical space between the elements
			if (y > 0) {
				// Leftover height L is spread: item and arrows move up 70% of L, text 45%, buttons
				// 20%; L = 100 moves them 70, 45 and 20.
				int slice = (y * 3) / 10;
				int s2 = y >> 2;
				int s3 = y >> 2;
				itemY -= ((y - slice));
				arrowY -= ((y - slice));
				textY -= ((y - slice) - s2);
				buyY -= (((y - slice) - s2) - s3);
				catY -= (((y - slice) - s2) - s3);
			}
		}
	}

	private void initialize() {
		if (SdkFlags.isDefaultImpl()) {
			SDKMIDlet midlet = (SDKMIDlet) GameUtils.midlet;
			this.midlet = midlet;
			if (SdkFlags.isDebugMode() && midlet == null)
				GameUtils.log("SDKMoreGamesinitialize::called before the midlet is set. Aborting...", 4);
			// Value is compared in lower case: "WAP" and "wap" both select mode 2, and unknown
			// values disable.
			String impl = readProperty("MG_Impl");
			if (impl == null) {
				implMode = 0;
				return;
			}
			impl = impl.toLowerCase();
			if (impl.equals("static"))
				implMode = 1;
			else {

				if (impl.equals("wapstatic")) {}

				if (impl.equals("wap"))
					implMode = 2;
				else {
					if (impl.equals("wapstatic"))
						implMode = 3;
					else {
						implMode = 0;
						return;
					}
				}
			}
			String products = readProperty("MG_PRODUCTS");
			if (products == null || products.length() == 0) {
				if (SdkFlags.isDebugMode())
					GameUtils.log("SDKMoreGamesinitialize::MG_PRODUCTS property in the JAD file is not set or could not be read. More Games will be disabled.", 3);
				implMode = 0;
				return;
			}
			int curpos = -1;
			int nextpos = 0;
			int validProducts = 0;
			// First pass counts names equal to "LOG" or found in productNames; names are not
			// trimmed, so " B" does not match "B".
			do {
				nextpos = products.indexOf(',', curpos + 1);
				String name = null;
				if (nextpos == -1)
					name = products.substring(curpos + 1);
				else
					name = products.substring(curpos + 1, nextpos);
				curpos = nextpos;
				if (name.equals("LOG")) {
					validProducts++;
					continue;
				}
				boolean exists = false;
				for (int i = 0; i < productNames.length; i++) {
					if (productNames[i].equals(name)) {
						exists = true;
						break;
					}
				}
				if (exists) {
					validProducts++;
					continue;
				}
			} while (nextpos != -1);
			// Zero matches disables, but the arrays below are still made empty.
			if (validProducts == 0) {
				if (SdkFlags.isDebugMode())
					GameUtils.log("SDKMoreGamesinitialize::Found no valid advertised items in the JAD (MG_PRODUCTS property). More Games will be disabled.", 3);
				implMode = 0;
			}
			if (SdkFlags.isDebugMode())
				GameUtils.log("SDKMoreGamesinitialize::Found " + validProducts + " advertised items", 1);
			productSlots = new int[validProducts];
			buyUris = new String[validProducts];
			catUris = new String[validProducts];
			curpos = -1;
			nextpos = 0;
			// Second pass fills slots; an unknown name decrements j so the next name reuses that
			// slot. "A,LOG,X,B" with A and B known gives slots [A, -1, B].
			for (int j = 0; j < productSlots.length; j++) {
				nextpos = products.indexOf(',', curpos + 1);
				String name = null;
				if (nextpos == -1)
					name = products.substring(curpos + 1);
				else
					name = products.substring(curpos + 1, nextpos);
				curpos = nextpos;
				if (!name.equals("LOG")) {
					productSlots[j] = -2;
					buyUris[j] = null;
					catUris[j] = null;
					for (int i = 0; i < productNames.length; i++) {
						if (productNames[i].equals(name)) {
							productSlots[j] = i;
							buyUris[j] = readProperty("MG_BUYURI_" + name);
							catUris[j] = readProperty("MG_CATURI_" + name);
							if (buyUris[j] != null)
								buyUris[j] = buyUris[j].trim();
							if (catUris[j] != null)
								catUris[j] = catUris[j].trim();
							if (SdkFlags.isDebugMode())
								GameUtils.log("SDKMoreGamesinitialize::Found Game " + name + ". CATURI=" + catUris[j] + " BUYURI=" + buyUris[j], 1);
							break;
						}
					}
					if (productSlots[j] == -2) {
						if (SdkFlags.isDebugMode())
							GameUtils.log("SDKMoreGamesinitialize::Game '" + name + "' mentioned in the JAD (MG_PRODUCTS property) does not exist. Ignoring...", 3);
						j--;
					}
					continue;
				}
				productSlots[j] = -1;
				buyUris[j] = null;
				catUris[j] = readProperty("MG_CATURI_LOG");
				if (catUris[j] != null)
					catUris[j] = catUris[j].trim();

				if (SdkFlags.isDebugMode())
					GameUtils.log("SDKMoreGamesinitialize::Found Generic Category. CATURI=" + catUris[j], 1);
			}
			return;
		}

		legacyImpl.initialize();
	}

	// Reads a JAD property, applying any active cheat overrides
	private String readProperty(String property) {
		if (SdkFlags.isDefaultImpl()) {
			if (SdkFlags.isCheatEnabled()) {
				if (cheatActivated) {
					if (property.startsWith("MG_CATURI_")) {
						if (cheatState[1] == 2)
							return null;
					} else if (property.startsWith("MG_BUYURI_")) {
						if (cheatState[2] == 2)
							return null;
					}

					if (property.equals("MG_Impl")) {
						// An unset value (-1) falls through and MG_Products rules or the plain
						// property apply.
						switch (cheatState[0]) {
						case 0:
							return "off";

						case 1:
							return "static";

						case 2:
							return "wap";

						case 3:
							return "wapstatic";
						}
					}

					if (property.equals("MG_PRODUCTS")) {
						String products = midlet.getAppProperty(property);
						if (products == null)
							return null;
						// Limit 0 empties the list so initialize disables the screen.
						if (cheatState[3] == 0)
							return "";
						products = products.trim();
						// A positive limit n keeps the first n entries: "A,B,C" with 2 gives
						// "A,B".
						if (cheatState[3] != -1) {
							int comma = -1;
							for (int i = 0; i < cheatState[3]; i++) {
								comma = products.indexOf(',', comma + 1);
								if (comma == -1)
									break;
							}
							if (comma != -1)
								products = products.substring(0, comma);
						}
						// Rotation moves the first entry to the end: "A,B" becomes "B,A"; a single
						// entry is returned as is.
						if (cheatState[4] != -1) {
							int comma = products.indexOf(',', 0);
							if (comma == -1) {
								return products;
							}
							products = products.substring(comma + 1) + ',' + products.substring(0, comma);
							return products;
						}
						return products;
					}
				}

				return midlet.getAppProperty(property);
			}
			return midlet.getAppProperty(property);
		}
		return legacyImpl.readProperty(property);
	}

	private int mapKey(int keyCode) {
		if (SdkFlags.isDefaultImpl()) {
			// Only the exact codes 32 and 64 are swapped; a code carrying other bits passes
			// unchanged.
			if (SdkConstants.areSoftKeysSwapped()) {
				if (keyCode == 32)
					keyCode = 64;
				else {
					if (keyCode == 64)
						keyCode = 32;
				}
			}

			return keyCode;
		}

		return SDKMoreGames16.mapKey(keyCode);
	}

	private void selectItem(int selectedIndex) {
		if (SdkFlags.isDefaultImpl()) {
			// The text fields are read by layoutItems and paint, so they must be set before the
			// layout call below.
			selectedProductIndex = productSlots[selectedIndex];
			if (selectedProductIndex != -1) {
				selectedIcon = createIcon(productNames[selectedProductIndex]);
				itemGlyphs = GameUtils.getString(productIconExtIds[selectedProductIndex], null);
				catIcon = GameUtils.getString(productIconAltIds[selectedProductIndex], null);
				itemIcon = GameUtils.getString(productIconIds[selectedProductIndex], null);
				switch (implMode) {
				// Static mode shows only the catalogue button.
				case 1: {
					hasBuyButton = false;
					hasCatButton = true;
					focusArea = 1;
				}
				break;
				case 2: {
					// Wap mode shows each button whose URI is non-empty, focusing buy first, or
					// nothing (focus 2) when both are empty.
					hasBuyButton = !(buyUris[selectedIndex] == null || buyUris[selectedIndex].compareTo("") == 0);
					hasCatButton = !(catUris[selectedIndex] == null || catUris[selectedIndex].compareTo("") == 0);
					if (hasBuyButton)
						focusArea = 0;
					else {
						if (hasCatButton)
							focusArea = 1;
						else
							focusArea = 2;
					}
				}
				break;
				// Wapstatic always shows the catalogue button and adds buy only with a buy URI.
				case 3: {
					hasCatButton = true;
					hasBuyButton = !(buyUris[selectedIndex] == null || (buyUris[selectedIndex]).compareTo("") == 0);
					if (hasBuyButton) {
						focusArea = 0;
					} else {
						hasBuyButton = false;
						focusArea = 1;
					}
				}
				default: {
					break;
				}
			}
			} else {
				// The generic entry never has a buy button and loses its catalogue button only in
				// wap mode without a catalogue URI.
				selectedIcon = createIcon("LOG");
				itemGlyphs = images[1];
				catIcon = images[2];
				itemIcon = images[3];
				hasBuyButton = false;
				if (implMode == 2 && ((catUris[selectedIndex] == null) || (catUris[selectedIndex].compareTo("") == 0))) {
					hasCatButton = false;
					focusArea = 2;
				} else {
					hasCatButton = true;
					focusArea = 1;
				}
			}
			// Label 5 appears only when a button has focus; label 6 always shows on the other
			// side.
			if (SdkConstants.areSoftKeysSwapped()) {
				if (focusArea != 2)
					setBottomBanner(images[5]);
				else
					setBottomBanner(null);
				setTopBanner(images[6]);
			} else {
				if (focusArea != 2)
					setTopBanner(images[5]);
				else
					setTopBanner(null);
				setBottomBanner(images[6]);
			}
			// Layout is redone on each selection because text length, button labels and focused
			// font change.
			layoutItems();

			return;
		}

		legacyImpl.selectItem(selectedIndex);
	}

	private void drawLeftArrow(SdkGraphics g, int x, int y) {
		if (SdkFlags.isDefaultImpl()) {
			// Draws a left-pointing filled triangle with its tip at x: column i spans y - i to y +
			// i, then a lighter outline; the animation shifts it right.
			x += (animStep >> 1);
			g.setColor(0xFF004D8F);
			for (int i = 0; i <= ARROW_SIZE; i++)
				g.drawLine(x + i, y - i, x + i, y + i);
			g.setColor(0xFF6F9DC7);
			g.drawLine(x, y, x + ARROW_SIZE, y - ARROW_SIZE);
			g.drawLine(x, y, x + ARROW_SIZE, y + ARROW_SIZE);
			g.drawLine(x + ARROW_SIZE, y - ARROW_SIZE, x + ARROW_SIZE, y + ARROW_SIZE);
			g.setColor(savedColor);

			return;
		}

		legacyImpl.drawLeftArrow(g, x, y);
	}

	private void drawRightArrow(SdkGraphics g, int x, int y) {
		if (SdkFlags.isDefaultImpl()) {
			// Mirror of drawLeftArrow: tip at x, columns grow leftward, and the animation shifts
			// it left.
			x -= (animStep >> 1);
			g.setColor(0xFF004D8F);
			for (int i = 0; i <= ARROW_SIZE; i++)
				g.drawLine(x - i, y - i, x - i, y + i);
			g.setColor(0xFF6F9DC7);
			g.drawLine(x, y, x - ARROW_SIZE, y - ARROW_SIZE);
			g.drawLine(x, y, x - ARROW_SIZE, y + ARROW_SIZE);
			g.drawLine(x - ARROW_SIZE, y - ARROW_SIZE, x - ARROW_SIZE, y + ARROW_SIZE);
			g.setColor(savedColor);

			return;
		}

		legacyImpl.drawRightArrow(g, x, y);
	}

	private void drawButton(SdkGraphics g, int y, int width, SdkString text, boolean hasFocus) {
		if (SdkFlags.isDefaultImpl()) {
			boolean drawMarker = false;
			if (hasFocus) {
				GameUtils.setFont(fonts[2]);
				// Focused and unfocused fonts look alike, so the focus gets a marker
				if (fonts[2] == fonts[1])
					drawMarker = true;
			} else {
				GameUtils.setFont(fonts[1]);
			}
			// Box height is line height plus 5; the width argument centres the box horizontally.
			int boxHeight = 3 + (GameUtils.getLineHeight() - GameUtils.getFontOffset()) + 2;
			int x = ((screenWidth - width) >> 1);
			g.setColor(0xFF000000);
			// A full black fill under a blue fill one pixel smaller leaves a dark right and bottom
			// edge; the two light lines add a top and left highlight.
			g.fillRect(x, y, width, boxHeight);
			g.setColor(0xFF004D8F);
			g.fillRect(x, y, width - 1, boxHeight - 1);
			g.setColor(0xFF6F9DC7);
			g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
			g.drawLine(x + 1, y + 1, x + 1, y + boxHeight - 3);
			if (drawMarker) {
				g.setColor(0xFFFFFFFF);
				// The marker is a right-pointing triangle whose tip sits half a line height plus 3
				// pixels inside the left edge, vertically centred.
				x += ((GameUtils.getLineHeight() - GameUtils.getFontOffset()) >> 1) + 3;
				int cy = y + (boxHeight >> 1);
				int s2 = ((GameUtils.getLineHeight() - GameUtils.getFontOffset()) >> 1) - 1;
				for (int i = 0; i <= s2; i++)
					g.drawLine(x - i, cy - i, x - i, cy + i);
			}
			g.setColor(savedColor);
			// The label uses the font chosen above, 2 pixels below the box top.
			GameUtils.drawString(text, screenWidth >> 1, y + 2, GameUtils.TOP | GameUtils.HCENTER);

			return;
		}

		legacyImpl.drawButton(g, y, width, text, hasFocus);
	}

}
