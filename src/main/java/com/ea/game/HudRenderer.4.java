package com.ea.game;

import com.ea.sdk.Graphics;
import com.ea.sdk.Input;
import com.ea.sdk.FontUtil;
import com.ea.sdk.MutableText;

public class HudRenderer implements LayoutConstants {

    // ----- Static state ---------------------------------------------------

    public static boolean enabled       = true;
    public static short   cooldown;
    public static byte    barLabelB;
    public static int     cursorIndex2  = 0;
    public static int     firstRow      = 0;
    public static int     columnIndex   = 0;
    public static int     bonusFlag     = 0;
    public static int     cursor        = 0;
    /**
     * State per upgrade slot, as [row][column] with rows 0..5 and columns 0..1. The values are
     * listed above the row loop in drawMenu.
     */
    public static int[][] requirements;
    /**
     * Indexed [side][row][column]. Row 0 holds -1 because the top row has fixed prices in
     * buyUpgrade and never reaches World.getCost.
     */
    public static int[][][] slotBitIndex  = {
        { {-1,-1}, {5,16}, {4,15}, {3,14}, {2,13}, {1,12} },
        { {-1,-1}, {10,21},{9,20}, {8,19}, {7,18}, {6,17} }
    };
    public static int       scrollOffset = 0;
    public static byte[][]  slotData;
    public static byte[]    slotCounts = new byte[2];
    /**
     * barValues[0] is a bitmask of items. Bit n set makes the row whose item is n visible and
     * selectable.
     */
    public static int[]     barValues  = new int[2];
    /**
     * Only faceTable[0][side][3..7] is read here. It gives the item for rows 1..5: 4,3,2,1,0 on
     * side 0 and 9,8,7,6,5 on side 1.
     */
    public static byte[][][] faceTable = {
        { {2,1,0,4,3,2,1,0}, {5,4,3,9,8,7,6,5} },
        { {0,1,2,3,4,5,6,7}, {8,9,10,11,12,13,14,15} }
    };
    public static int enabledMask;

    // ----- Private helpers ------------------------------------------------

    private static void applyState(Sprite sprite, byte state) {
        int v = 0;
        {
            // Palette 1 is used only for state 1 on the player's own side. Every other state,
            // including 1 on the other side, uses palette 0.
            if (state == 0x00)   { v = 0x00; }
            else if (state == 0x1) {
                if (World.currentSide != World.playerSide) { v = 0x00; }
                else                  { v = 0x1; }
            }
        }
        sprite.setPalette(v);
    }

    // ----- Key handling ---------------------------------------------------

    private static void updateInput2() {
        if (Input.isPressed(147456) && (enabledMask & 0x2) != 0) {
            // Only allowed when at least one slot of either side holds something.
            byte[] firstSlots = slotData[0];
            // State 2 opens only if one of the first slotCounts entries on either side is
            // positive. With both counts at 0 nothing happens.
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
        if (Input.isDown(1024) && (enabledMask & 0x8) != 0) {
            setState(6, true);
            if (World.highlightMode) {
                World.highlightBlink = false;
            }
            return;
        }
        // Advances the description marquee in drawMenu by 3 pixels per call. Not reached when the
        // 1024 branch above returns.
        scrollOffset += 3; // marquee advance
        // Every navigation input returns inside this block. Only the 524320 and 65536 keys fall
        // through to state 1.
        if (!Input.isPressed(524320) && !Input.isPressed(65536)) {
            if (Input.isPressed(4112)) {
                setState(8, true);
            } else if (Input.isPressed(513)) {
                // Move the selection up to the previous available row.
                if (bonusFlag > 0) {
                    // bonusFlag is the cursor's row within the view (0..2). Above the top of the
                    // view the cursor walks up, skipping rows whose item bit is clear. Row 0 is
                    // always selectable, and at cursor 0 the loop ends on the cursor test alone.
                    byte item = 0;
                    do {
                        cursor--;
                        if (cursor > 0) {
                            item = faceTable[0][World.currentSide][3 + cursor - 1];
                        }
                    } while (cursor > 0 && (barValues[0] & 1 << item) == 0);
                    bonusFlag--;
                    return;
                }
                // At the top of the view the list scrolls. The nearest selectable row above
                // becomes both firstRow and cursor, or row 0 if none is left.
                if (firstRow > 0) {
                    if (firstRow - 1 > 0) {
                        for (int row = firstRow - 1; row > 0; row--) {
                            byte item = faceTable[0][World.currentSide][3 + row - 1];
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
                if (Input.isPressed(32770)) {
                    // Move the selection down to the next available row,
                    // scrolling the list once the third visible row is passed.
                    if (bonusFlag < 2) {
                        for (int row = cursor + 1; row < 6; row++) {
                            byte item = faceTable[0][World.currentSide][3 + row - 1];
                            if ((barValues[0] & 1 << item) != 0) {
                                cursor = row;
                                bonusFlag++;
                                return;
                            }
                        }
                        return;
                    }
                    // The cursor is on the third visible row. It moves to the next selectable row,
                    // and firstRow moves to the first selectable row after the old top while
                    // bonusFlag stays at 2. If no selectable row lies below, nothing changes.
                    for (int row = cursor + 1; row < 6; row++) {
                        byte item = faceTable[0][World.currentSide][3 + row - 1];
                        if ((barValues[0] & 1 << item) != 0) {
                            cursor = row;
                            for (int top = firstRow + 1; top < row; top++) {
                                byte topItem = faceTable[0][World.currentSide][3 + top - 1];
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
                // columnIndex stays in 0..1.
                if (Input.isPressed(2052)) {
                    if (columnIndex > 0) {
                        columnIndex--;
                    }
                } else if (Input.isPressed(8200) && columnIndex < 1) {
                    columnIndex++;
                }
            }
            return;
        }
        setState(1, true);
        if (World.highlightMode) {
            World.highlightBlink = false;
        }
    }

    // ----- Menu rendering ------------------------------------------------

    private static void drawInfoPanel(Graphics gfx, MutableText text) {
        FontUtil.setFont(GameApp.resourceHandles[0]);
        SpriteLoader.sprites[9].drawFrame(137, 0, 10, 0);
        // Panel width is clamped to 80..170. Text 200 wide gives 170, and text 50 wide gives 80.
        int width = (FontUtil.getWidth(text) > 170 ? 170 : FontUtil.getWidth(text));
        width = (width < 80 ? 80 : width);
        GameMenu.lineOffsets = FontUtil.wrapText(
            text, GameMenu.lineOffsets, width, (short) 124);
        // The clip keeps the 8-pixel tiles inside the panel. The loops add one tile to cover a
        // partial remainder.
        gfx.setClip(40, 16, width + 4, (FontUtil.getLineHeight() * GameMenu.lineOffsets[0]) + 4);
        for (int i = 0; i < (width + 4) / 8 + 1; i++) {
            for (int j = 0; j < (FontUtil.getLineHeight() * GameMenu.lineOffsets[0] + 4) / 8 + 1;
                    j++) {
                SpriteLoader.sprites[9].drawFrame(136, 40 + i * 8, 16 + j * 8, 0);
            }
        }
        gfx.setClip(40, 13, width + 4, FontUtil.getLineHeight() * GameMenu.lineOffsets[0] + 4 + 6);
        // Border loops start at -1 and run one tile past the end to cover both ends.
        for (int i = -1; i < (width + 4) / 8 + 1 + 1; i++) {
            SpriteLoader.sprites[9].drawFrame(141, 40 + i * 8, 13, 0);
            SpriteLoader.sprites[9].drawFrame(
                141,
                40 + i * 8,
                16 + (FontUtil.getLineHeight() * GameMenu.lineOffsets[0] + 4) + 3,
                2);
        }
        gfx.setClip(37, 16, width + 4 + 6, FontUtil.getLineHeight() * GameMenu.lineOffsets[0] + 4);
        for (int i = -1; i < (FontUtil.getLineHeight() * GameMenu.lineOffsets[0] + 4) / 8 + 1 + 1;
                i++) {
            SpriteLoader.sprites[9].drawFrame(141, 37, 16 + i * 8, (0x1 << 0) | (0x1 << 1) | (0x1 << 2));
            SpriteLoader.sprites[9].drawFrame(141, 40 + (width + 4) + 3, 16 + i * 8, (0x1 << 2));
        }
        FontUtil.drawWrapped(text, GameMenu.lineOffsets, 1,
                   GameMenu.lineOffsets[0], 40 + width / 2 + 2,
                   18, (0x1 << 0));
        // The full clip is restored before the corner pieces, which lie outside the tiled areas.
        gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        SpriteLoader.sprites[9].drawFrame(142, 40, 13, 0x1);
        SpriteLoader.sprites[9].drawFrame(
            142,
            37,
            16 + (FontUtil.getLineHeight() * GameMenu.lineOffsets[0] + 4),
            (0x1 << 1) | (0x1 << 2));
        SpriteLoader.sprites[9].drawFrame(142, 40 + width + 4, 13, 0);
        SpriteLoader.sprites[9].drawFrame(
            142,
            40 + width + 4,
            16 + (FontUtil.getLineHeight() * GameMenu.lineOffsets[0] + 4) + 3,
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

    private static void drawPanelFrame(Graphics gfx, int lineCount) {
        FontUtil.setFont(GameApp.resourceHandles[0]);
        // Panel height is lineCount * lineHeight + 4. A lineCount of 0 would give 4 - lineHeight.
        gfx.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.getLineHeight() + 4 + (lineCount - 1) * FontUtil.getLineHeight());
        // 22 tiles of 8 pixels cover the 174-pixel width.
        for (int i = 0; i < 22; i++) {
            for (int j = 0;
                    j < (FontUtil.getLineHeight() + 4 + (lineCount - 1) * FontUtil.getLineHeight()) / 8 + 1;
                    j++) {
                SpriteLoader.sprites[9].drawFrame(136, LayoutConstants.subtitleY + i * 8, 270 + j * 8, 0);
            }
        }
        gfx.setClip(LayoutConstants.subtitleY, 267, 174, (FontUtil.getLineHeight() + 4 + 6) + (lineCount - 1) * FontUtil.getLineHeight());
        for (int i = -1; i < 23; i++) {
            SpriteLoader.sprites[9].drawFrame(141, LayoutConstants.subtitleY + i * 8, 267, 0);
            SpriteLoader.sprites[9].drawFrame(
                141,
                LayoutConstants.subtitleY + i * 8,
                270 + (FontUtil.getLineHeight() + 4 + (lineCount - 1) * FontUtil.getLineHeight()) + 3,
                (0x1 << 1));
        }
        gfx.setClip(LayoutConstants.subtitleY + (0x1 << 0) - 4, 270, 180, FontUtil.getLineHeight() + 4 + (lineCount - 1) * FontUtil.getLineHeight());
        for (int i = -1; i < (FontUtil.getLineHeight() + 4 + (lineCount - 1) * FontUtil.getLineHeight()) / 8 + 1 + 1; i++) {
            SpriteLoader.sprites[9].drawFrame(141, (LayoutConstants.subtitleY + (0x1 << 0)) - 4, 270 + i * 8, (0x1 << 0) | (0x1 << 1) | (0x1 << 2));
            SpriteLoader.sprites[9].drawFrame(141, LayoutConstants.subtitleY + 174 + 3, 270 + i * 8, (0x1 << 2));
        }
        gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        SpriteLoader.sprites[9].drawFrame(142, LayoutConstants.subtitleY, 267, 0x1);
        SpriteLoader.sprites[9].drawFrame(
            142,
            (LayoutConstants.subtitleY + (0x1 << 0)) - 4,
            270 + (FontUtil.getLineHeight() + 4 + (lineCount - 1) * FontUtil.getLineHeight()),
            (0x1 << 1) | (0x1 << 2));
        SpriteLoader.sprites[9].drawFrame(142, LayoutConstants.subtitleY + 170 + 4, 267, 0);
        SpriteLoader.sprites[9].drawFrame(
            142,
            LayoutConstants.subtitleY + 170 + 4,
            270 + (FontUtil.getLineHeight() + 4 + (lineCount - 1) * FontUtil.getLineHeight()) + 3,
            (0x1 << 1));
        gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
    }

    private static void drawMenu(Graphics gfx) {
        FontUtil.setFont(GameApp.resourceHandles[0]);
        MutableText text = FontUtil.getString(766, new MutableText(""));
        drawInfoPanel(gfx, text);
        drawPanelFrame(gfx, 1);
        gfx.setClip(0, 50, GameApp.screenWidth, 200);
        int i = 0;
        // With row 0 in view, the column headers move down by one 62-pixel row pitch.
        if (firstRow == 0) {
            i += 62;
        }
        for (int j = 0; j < 3; j++) {
            text = FontUtil.getString(767 + j, text);
            FontUtil.drawText(text, 50 + j * 145, 50 + i, (0x1 << 0));
        }
        Sprite sprite;
        if (World.currentSide == 0) {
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
                item = faceTable[0][World.currentSide][3 + l - 1];
            }
            if (firstRow == 0 && l == 0) {
                if (World.techLevel < 1) {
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
                    // Reveals the palette-0 copy over the palette-1 icon. The width is 27 -
                    // 27*value/1000 + 10, so 1000 gives 10, 500 gives 27 - 13 + 10 = 24, and 0
                    // gives 37.
                    gfx.setClip(177,
                                 72,
                                 27 - 27 * requirements[firstRow][0] / 1000
                                     + 10, 37);
                    sprite.drawFrame(13, 195, 90, 0);
                    gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                }
                if (World.techLevel == 0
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
                    // Same bar for column 1, scaled to 3500. Example: 1750 gives 27 - 13 + 10 =
                    // 24.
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
                text = FontUtil.getString(31 + item, text);
                FontUtil.drawText(text, 50 + 1, 75 + k * 62 + 35 + 2 - 3, (0x1 << 0));
                if (k == bonusFlag) {
                    cursorIndex2 = item;
                }
                // An owned slot (-1) is drawn as owned even when techLevel would lock it.
                if ((World.techLevel < 1
                        || requirements[l][0] == -3)
                        && requirements[l][0] != -1) {
                    sprite.setPalette(0x2);
                    sprite.drawFrame(item % 5 + 41, 194, 75 + k * 62 + 18 - 3, 0);
                    sprite.drawFrame(8, 195, 75 + k * 62 + 18 - 3 + 2, 0);
                } else if (requirements[l][0] == -2) {
                    sprite.setPalette(0x1);
                    // In highlight mode with blinking on, the purchasable icon shows only on
                    // frames where enabled is true.
                    if (!World.highlightSuppressed && World.highlightMode) {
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
                    int cost = World.getCost(slotBitIndex[World.currentSide][l][0], 0x0);
                    // Same reveal on a 19-pixel scale, measured against the slot's funds cost
                    // alone.
                    gfx.setClip(181,
                                 75 + k * 62 - 3, 19 - 19
                                     * requirements[l][0] / cost + 10, 37);
                    sprite.drawFrame(item % 5 + 41, 194, 75 + k * 62 + 18 - 3, 0);
                    gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                }
                if ((World.techLevel < 2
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
                    int cost = World.getCost(slotBitIndex[World.currentSide][l][0x1], 0x0);
                    gfx.setClip(326,
                                 75 + k * 62 - 3, 19 - 19
                                     * requirements[l][1] / cost + 10, 37);
                    sprite.drawFrame(item % 5 + 46, 339, 75 + k * 62 + 18 - 3, 0);
                    gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                }
                k++;
            }
            // At most three rows are shown. k is the visible row index and sets the 62-pixel row
            // pitch.
            if (k == 3) {
                break;
            }
        }
        {
            byte _spriteIdx = 16;
            // The cursor marker switches animation frame every 2 frames. Its x is 176 for column 0
            // and 321 for column 1, and its y follows bonusFlag, the cursor's row within the view.
            SpriteLoader.sprites[((int) (9 & 0xFF))].drawAnimFrame(((int) _spriteIdx), (int) ((byte) ((GameApp.frameCounter / 2) % 2)), 50 + (int) ((columnIndex + 1 & 0xFF)) * 145 - 18 - (int) (0x1) + 50 - 50, 75 + bonusFlag * 62 - 3 + (int) ((byte) (0x1)), 0);
        }
        if (firstRow != 0 || bonusFlag != 0) {
            item = cursorIndex2;
        }
        // String offset: +5 for column 1 and +20 for side 1. Example: side 1, column 1, item 8
        // gives 781 + 3 + 5 + 20 = 809. The cursor on row 0 uses 742 or 743 instead.
        k = (columnIndex == 1 ? 5 : 0);
        k += (World.currentSide == 1 ? 20 : 0);
        text = (firstRow == 0 && bonusFlag == 0)
                   ? FontUtil.getString(742 + columnIndex,
                                       text)
                   : FontUtil.getString(
                         781 + item % 5
                             + k,
                       text);
        gfx.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.getLineHeight() + 4);
        // Text wider than 170 scrolls as a marquee. It enters at the right edge of the box and
        // moves left as scrollOffset grows, then restarts after width + 170 pixels, once it has
        // left on the left side.
        if (FontUtil.getWidth(text) > 170) {
            FontUtil.drawText(text,
                        LayoutConstants.subtitleY + 170 - (scrollOffset
                                       % (FontUtil
                                              .getWidth(text)
                                              + 170)),
                        272,
                        0);
        } else {
            // Short text is drawn at the middle of the 170-pixel box with anchor flag 1.
            FontUtil.drawText(text,
                        LayoutConstants.subtitleY + 85,
                        272,
                        (0x1 << 0));
        }
        gfx.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        if (firstRow > 0) {
            SpriteLoader.sprites[9].drawFrame(2 + 164, LayoutConstants.bottomY, 70, 0);
        }
        // Starts at 1 for the row at firstRow itself. More than 3 rows from the top of the view
        // brings up the down arrow.
        int remaining = 1;
        for (int row = firstRow + 1; row < 6; row++) {
            byte rowItem = faceTable[0][World.currentSide][3 + row - 1];
            if ((barValues[0] & (0x1 << rowItem)) != 0) {
                remaining++;
            }
        }
        if (remaining > 3) {
            SpriteLoader.sprites[9].drawFrame(2 + 163, LayoutConstants.bottomY, 230, 0);
        }
        drawPrompt(
            FontUtil.getString(
                4, GameApp.textBuffer),
            true, 0, true, true,
            0);
    }

    // ----- Input ----------------------------------------------------------

    public static void buyUpgrade() {
        // Same item check as in updateInput2 before entering state 2.
        if (Input.isPressed(147456) && (enabledMask & 0x2) != 0) {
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
        // Here the 1024 key must be pressed, whereas updateInput2 reacts to it being held.
        if (Input.isPressed(1024) && (enabledMask & 0x8) != 0) {
            setState(6, true);
            return;
        }
        if (Input.isPressed(524320)) {
            setState(7, true);
            return;
        }
        if (Input.isPressed(4112)) {
            if (firstRow == 0 && bonusFlag == 0) {
                // Row 0 has fixed prices: column 0 costs 1000 funds and 3 supplies, column 1 costs
                // 3500 and 5 and also needs techLevel of at least 1. Only a -2 (purchasable) slot
                // gets past this check. Locked, owned and in-progress slots return before anything
                // is charged.
                if (World.techLevel < columnIndex
                        || requirements[firstRow + bonusFlag][columnIndex] == -3
                        || requirements[firstRow + bonusFlag][columnIndex] >= -1
                        || (columnIndex == 0 && World.funds < 1000)
                        || (columnIndex == 1 && World.funds < 3500)
                        || (columnIndex == 0 && World.supplies < 3)
                        || (columnIndex == 1
                            && World.supplies < 5)) {
                    return;
                }
                if (columnIndex == 0) {
                    World.funds -= 1000;
                    World.supplies -= 3;
                    // Stores the sum of both prices, 1000 + 3, the same form the other rows store.
                    requirements[cursor][columnIndex] = 1003;
                } else {
                    World.funds -= 3500;
                    World.supplies -= 5;
                    requirements[cursor][columnIndex] = 3505;
                }
                // Each successful purchase starts a 2100 cooldown.
                cooldown = (short) 2100;
                setState(7, true);
                return;
            }
            // Turns the item back into a row. Rows 1..5 map to items 4..0 on side 0 and 9..5 on
            // side 1, so item % 5 is 5 - row. Example: side 1, item 8 gives 5 - 3 = row 2.
            // cursorIndex2 holds the item that drawMenu last found under the cursor.
            int row = 5 - cursorIndex2 % 5;
            // Rows 1..5 need techLevel strictly above the column: 1 for column 0 and 2 for column
            // 1, one more than row 0 needs.
            if (World.techLevel <= columnIndex
                    || requirements[row][columnIndex] == -3
                    || requirements[row][columnIndex] >= -1) {
                return;
            }
            // Both prices are checked before either is deducted, so a failed purchase leaves funds
            // and supplies unchanged.
            if (World.getCost(
                    slotBitIndex[World.currentSide][row][columnIndex],
                    0) > World.funds
                    || World.getCost(
                    slotBitIndex[World.currentSide][row][columnIndex],
                    0x1) > World.supplies) {
                return;
            }
            World.funds -= World.getCost(
                slotBitIndex[World.currentSide][row][columnIndex],
                0);
            World.supplies -= World.getCost(
                slotBitIndex[World.currentSide][row][columnIndex],
                0x1);
            // The in-progress value is the funds cost plus the supplies cost.
            requirements[row][columnIndex] = World.getCost(
                slotBitIndex[World.currentSide][row][columnIndex],
                0)
                + World.getCost(
                slotBitIndex[World.currentSide][row][columnIndex],
                0x1);
            cooldown = (short) 2100;
            setState(7, true);
        }
    }
}
