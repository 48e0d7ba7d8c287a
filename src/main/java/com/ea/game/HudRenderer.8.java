package com.ea.game;

import com.ea.sdk.FontUtil;
import com.ea.sdk.Graphics;
import com.ea.sdk.MutableText;

public class HudRenderer implements GameConstants {

    /**
     * Index into selectedIndex, viewOffset, slotItems and slotCounts; only 0 and 1 have entries in
     * the two-element arrays.
     */
    public static int selectedSlot = 0;
    public static int dotAnimTick = 0;

    public static int cursorRow = 1;
    public static int cooldownTimer = 0;
    public static int mapOffsetX, mapOffsetY;
    public static int footprintWidth, footprintHeight;
    public static short eventTimer, cooldown;
    public static byte barLabelB;

    public static int[][][] slotIconFrames = {{{-1, -1}, {5, 16}, {4, 15}, {3, 14}, {2, 13}, {1, 12}},
            {{-1, -1}, {10, 21}, {9, 20}, {8, 19}, {7, 18}, {6, 17}}};
    public static byte[][] slotItems;
    public static byte[] slotCounts = new byte[2];
    public static byte[] selectedIndex = new byte[2];
    public static byte[] viewOffset = new byte[2];
    public static byte[][][] slotLayout = {{{2, 1, 0, 4, 3, 2, 1, 0}, {5, 4, 3, 9, 8, 7, 6, 5}},
            {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}}};

    public static int splitIndex = 0;
    public static int[] hpValues;
    public static int aimMode;

    static MutableText blankLabel = new MutableText("");
    static MutableText infoLine = new MutableText("");
    static MutableText detailLine = new MutableText("");
    /**
     * Text id of the label currently held in blankLabel; -1 matches no id, so the first hover
     * always fetches.
     */
    static int lastHoverIndex = -1;

    /**
     * Draws the hover panel for the selected entry of a slot. Slot 1 entries below 50 draw their
     * own panel and return early; all others use the shared panel below.
     */
    private static void drawSlotInfo(Graphics g, int slot) {
        Sprite sprite = SpriteLoader.sprites[9];
        byte selected = selectedIndex[slot];
        byte offset = viewOffset[slot];
        byte[] itemArray = slotItems[slot];
        byte itemCount = slotCounts[slot];
        int textIndex2B = 0;
        MutableText mutableText = null;

        // -1 in selectedIndex means nothing is selected.
        if (selected != -1 && itemCount > 0) {
            // The row's Y comes from its position inside the scrolled list, 39 px per row from 99;
            // e.g. selected 3, offset 1 gives 99 + 2 * 39 = 177.
            int parallelPanelY = 99 + (selected - offset) * 39;
            int offsetA = 0;
            int price = 0;
            // entries of 50 and above are stored with an offset of 50
            int bulletIndex = itemArray[selected] < 50 ? (int) itemArray[selected] : itemArray[selected] - 50;
            int index = bulletIndex;
            if (slot == 0) {
                // Entries before splitIndex read buildingData (22 bytes per entry); the rest read
                // unitData (34 bytes per entry).
                if (selected < splitIndex) {
                    textIndex2B = 31 + World.buildingData[index * 22 + 20];
                } else if (World.unitData[index * 34 + 32] == 21) {
                    // Value 21 picks its text by team: 106 for team 0, 103 otherwise.
                    if (World.team == 0) {
                        textIndex2B = 103 + 3;
                    } else {
                        textIndex2B = 103;
                    }
                } else {
                    textIndex2B = 31 + World.unitData[index * 34 + 32];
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

                // Fetch the name again only when the hovered text id changes.
                if (lastHoverIndex != offsetA + index) {
                    FontUtil.getText(offsetA + index, blankLabel);
                    lastHoverIndex = offsetA + index;
                }

                FontUtil.setFont(GameApp.resourceHandles[0]);
                infoLine = infoLine.append(GameApp.textBuffer);
                if (slot == 0) {
                    FontUtil.getText(849, detailLine);
                    mutableText = FontUtil.getText(textIndex2B, mutableText);
                    detailLine = detailLine.append(mutableText);
                } else
                    FontUtil.getText(textIndex2B, detailLine);
            } else {
                if (slot == 1) {
                    // Widest line drawn unwrapped: the play width less the 20 px right margin and
                    // 11 px padding.
                    int maxTextWidth = GameApp.playWidth - 20 - 11;
                    int textIndex3B = 53;
                    FontUtil.getText(textIndex3B + bulletIndex, blankLabel);
                    lastHoverIndex = textIndex3B + bulletIndex;
                    int showReloadWidth = FontUtil.stringWidth(blankLabel) + 40;
                    // hpValues of 14 or more adds the animated dots and switches the text to font
                    // 1.
                    if (hpValues[bulletIndex] / 14 != 0) {
                        // animated trailing dots, cycling every 75 frames
                        dotAnimTick++;
                        blankLabel = blankLabel.append("|");
                        MutableText defaultDots = FontUtil.getText(17, mutableText);
                        // When the tick reaches 75 it resets to 0, and no dots are added on that
                        // frame.
                        if (dotAnimTick < 25) {
                            defaultDots = defaultDots.append(".");
                        } else if (dotAnimTick >= 25 && dotAnimTick < 50) {
                            defaultDots = defaultDots.append("..");
                        } else if (dotAnimTick >= 50 && dotAnimTick < 75) {
                            defaultDots = defaultDots.append("...");
                        } else
                            dotAnimTick = 0;
                        blankLabel = blankLabel.append(defaultDots);
                        // Width is measured with the longest form, "...", so the panel does not
                        // resize while the dots animate.
                        MutableText dots = FontUtil.getText(17, null).append("...");
                        int dotsWidth = FontUtil.stringWidth(dots) + 40;
                        if (dotsWidth > showReloadWidth) {
                            showReloadWidth = dotsWidth;
                        }
                    }
                    if (hpValues[bulletIndex] / 14 != 0) {
                        FontUtil.setFont(GameApp.resourceHandles[1]);
                    } else
                        FontUtil.setFont(GameApp.resourceHandles[0]);
                    int barTopPixels = showReloadWidth - 22 - 23;
                    if (barTopPixels < 0)
                        barTopPixels = 0;
                    // Middle tile count, rounded up by one; e.g. a width of 100 gives 55 px, 4
                    // tiles and a panel of 45 + 56 = 101 px.
                    int barWidth = barTopPixels / 14 + 1;
                    int barPanelWidth = 45 + barWidth * 14;
                    // The panel's right edge stays 20 px inside the play width.
                    int barPanelX = GameApp.playWidth - 20 - barPanelWidth;
                    int barTextY = parallelPanelY - FontUtil.getHeight() / 2;
                    int panelStartTilePx = barPanelX + 22;

                    // Left cap at x + 22; middle tiles start 7 px later and step 14 px; the right
                    // cap is drawn 7 px back from the end of the last tile.
                    sprite.drawFrame(57, panelStartTilePx, parallelPanelY, 0);
                    panelStartTilePx += 7;
                    for (int slotIndex = 0; slotIndex < barWidth; slotIndex++) {
                        sprite.drawFrame(58, panelStartTilePx, parallelPanelY, 0);
                        panelStartTilePx += 14;
                    }
                    panelStartTilePx -= 7;
                    sprite.drawFrame(59, panelStartTilePx, parallelPanelY, 0);

                    // One line only when there are no dots and the label fits; otherwise it is
                    // wrapped.
                    if (hpValues[bulletIndex] / 14 == 0 && FontUtil.stringWidth(blankLabel) < maxTextWidth)
                        FontUtil.drawText(blankLabel, barPanelX + barPanelWidth / 2, barTextY, 1);
                    else {
                        // 124 is the code of '|', the separator appended before the dots.
                        FontUtil.wrapText(blankLabel, GameMenu.lineStarts, maxTextWidth, (short) 124);
                        FontUtil.drawWrappedText(blankLabel, GameMenu.lineStarts, 1,
                                GameMenu.lineStarts[0], barPanelX + barPanelWidth / 2, barTextY - FontUtil.getHeight() / 2, 1);
                    }

                    FontUtil.setFont(GameApp.resourceHandles[0]);
                    return;
                } else if (slot == 0) {
                    // Buildings and units read their price from different stats and take their
                    // names from different text ranges.
                    if (selected < splitIndex) {
                        offsetA = 103;
                        price = World.getBuildingStat(index, 15);
                    } else {
                        offsetA = 31;
                        price = World.getUnitStat(index, 10);
                    }
                }
                FontUtil.getText(offsetA + index, blankLabel);
                FontUtil.getText(99, infoLine);
                infoLine = infoLine.append("$");
                infoLine = MathUtil.appendNumber(infoLine, price, 0);
                lastHoverIndex = offsetA + index;
                if (slot == 0) {
                    FontUtil.getText(849, detailLine);
                    mutableText = FontUtil.getText(textIndex2B, mutableText);
                    detailLine = detailLine.append(mutableText);
                }
                // The "limit reached" text below is set after this one, so it wins when both
                // apply; both need cooldownTimer > 0.
                if (price > World.money && cooldownTimer > 0)
                    infoLine = FontUtil.getText(915, infoLine);
                if (selected < splitIndex) {
                    // The unit count includes queued units, so queued orders count toward the
                    // limit.
                    if (World.buildingCount >= World.buildingLimit && cooldownTimer > 0) {
                        infoLine = FontUtil.getText(909, infoLine);
                    }
                } else if (World.unitCount + World.queuedUnits >= World.unitLimit && cooldownTimer > 0) {
                    infoLine = FontUtil.getText(909, infoLine);
                }
                FontUtil.setFont(GameApp.resourceHandles[0]);
            }
            int infoWidth = FontUtil.stringWidth(blankLabel);
            int priceWidth = FontUtil.stringWidth(infoLine);
            int detailWidth = FontUtil.stringWidth(detailLine);
            int infoLineWidth = infoWidth;
            if (infoWidth > priceWidth) {
                infoLineWidth = infoWidth;
            } else
                infoLineWidth = priceWidth;

            // Only slot 0 has a third (detail) line that can widen the panel.
            if (slot == 0) {
                if (infoLineWidth > detailWidth) {
                    infoLineWidth = infoLineWidth;
                } else
                    infoLineWidth = detailWidth;
            }

            // Capped 42 px inside the play width; longer lines are wrapped below.
            if (infoLineWidth > GameApp.playWidth - 20 - 11 - 11) infoLineWidth = GameApp.playWidth - 20 - 11 - 11;

            // e.g. a line width of 80 gives 80 + 40 - 45 = 75, so 5 middle tiles and a panel of 45
            // + 70 = 115 px.
            int panelWidthInTiles = infoLineWidth + 40 - 22 - 23;
            if (panelWidthInTiles < 0)
                panelWidthInTiles = 0;
            int numMiddleTiles = panelWidthInTiles / 14;
            int panelWidth = 45 + numMiddleTiles * 14;
            int panelX = GameApp.playWidth - 20 - panelWidth;
            int centerText;
            // Price stays 0 for entries of 50 and above, so only a negative price centres a single
            // line.
            if (price < 0) {
                centerText = parallelPanelY - FontUtil.getHeight() / 2;
            } else
                centerText = parallelPanelY - FontUtil.getHeight();
            int leftTile = 57;
            int midTile = 58;
            int rightTile = 59;
            int maxLineWidth = GameApp.playWidth - 20 - 11;

            // wider panel frames when one or more lines need wrapping
            if (infoWidth > maxLineWidth || priceWidth > maxLineWidth || detailWidth > maxLineWidth) {
                leftTile = 97;
                midTile = 98;
                rightTile = 99;
                // Taller frames again when at least two of the lines wrap.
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
            int fontHeight = FontUtil.getHeight();
            if (slot == 0) {
                // Slot 0 has a detail line, so the block moves up half a line and the price sits
                // two lines below the name.
                centerText -= fontHeight >> 1;
                textLevel = 2;
            }
            // Two wrapped lines add one line of height; move the block up to keep it centred.
            if (infoWidth > maxLineWidth && priceWidth > maxLineWidth || infoWidth > maxLineWidth && detailWidth > maxLineWidth
                    || priceWidth > maxLineWidth && detailWidth > maxLineWidth) {
                centerText -= fontHeight;
            }

            if (infoWidth > maxLineWidth) {
                FontUtil.wrapText(blankLabel, GameMenu.lineStarts, maxLineWidth, (short) 124);
                // Slot 0 was already moved up above, so only the other slot shifts here.
                if (slot != 0)
                    centerText -= fontHeight >> 1;
                FontUtil.drawWrappedText(blankLabel, GameMenu.lineStarts, 1,
                        GameMenu.lineStarts[0], panelX + panelWidth / 2, centerText, 1);
                // A wrapped name takes an extra line, so the lines below move down one.
                centerText += fontHeight;
            } else {
                FontUtil.drawText(blankLabel, panelX + panelWidth / 2, centerText, 1);
            }

            if (World.team == 0)
                g.setColor(3562435);
            else g.setColor(10360856);

            // Underline 2 px high, 5 px wider than the name on each side, one line below the
            // name's top.
            g.fillRect(panelX + panelWidth / 2 - infoWidth / 2 - 5, centerText + fontHeight, infoWidth + 10, 2);
            // Red font 1 marks an entry that can't be afforded or is at its count limit; font 0 is
            // restored after the price line.
            if (price > World.money
                    || selected >= splitIndex && (World.unitCount + World.queuedUnits) >= World.unitLimit
                    || selected < splitIndex && World.buildingCount >= World.buildingLimit) {
                FontUtil.setFont(GameApp.resourceHandles[1]);
            }

            // Only a non-negative price draws the price and detail lines.
            if (price >= 0) {
                if (priceWidth > maxLineWidth) {
                    FontUtil.wrapText(infoLine, GameMenu.lineStarts, maxLineWidth, (short) 124);
                    // A wrapped detail line pushes the price down one line; centerText is restored
                    // after drawing so the detail line keeps its position.
                    if (detailWidth > maxLineWidth) {
                        centerText += fontHeight;
                    }
                    FontUtil.drawWrappedText(infoLine, GameMenu.lineStarts, 1, GameMenu.lineStarts[0], panelX + panelWidth / 2, centerText + textLevel * fontHeight, 1);
                    if (detailWidth > maxLineWidth) {
                        centerText -= fontHeight;
                    }
                } else {
                    if (detailWidth > maxLineWidth) {
                        centerText += fontHeight;
                    }
                    FontUtil.drawText(infoLine, panelX + panelWidth / 2, centerText + textLevel * fontHeight, 1);
                    if (detailWidth > maxLineWidth) {
                        centerText -= fontHeight;
                    }
                }
                FontUtil.setFont(GameApp.resourceHandles[0]);
                if (slot == 0) {
                    if (detailWidth > maxLineWidth) {
                        FontUtil.wrapText(detailLine, GameMenu.lineStarts, maxLineWidth, (short) 124);
                        FontUtil.drawWrappedText(detailLine,
                                GameMenu.lineStarts,
                                1,
                                GameMenu.lineStarts[0],
                                panelX + panelWidth / 2, centerText + fontHeight, 1);
                    } else {
                        FontUtil.drawText(detailLine, panelX + panelWidth / 2, centerText + fontHeight, 1);
                    }
                }
                FontUtil.setFont(GameApp.resourceHandles[0]);
            }
        }
        if (mutableText != null) {
            mutableText = null;
        }
    }

    /**
     * Panel opens below the row for the first two entries; further down it is moved up by rows *
     * 11 more px. e.g. selected 0, offset 0 gives 99 - 46 = 53.
     */
    private static void drawSlotMenu(Graphics g) {
        byte selected = selectedIndex[selectedSlot];
        byte offset = viewOffset[selectedSlot];
        int rows = 4;
        int panelY;
        if (selected < 2) {
            panelY = 99 + (selected - offset) * 39 - 22 - 5 - 19;
        } else {
            panelY = 99 + (selected - offset) * 39 - 22 - 5 - rows * 11 - 19;
        }
        drawSlotPanel(GameApp.screenWidth - 137, panelY, cursorRow, g, true);
    }

    /**
     * Header, a bottom frame, then three text rows (1 to 3). The row equal to `row` gets a white
     * box; any other value boxes none.
     */
    private static void drawSlotPanel(int x, int y, int row, Graphics g, boolean highlight) {
        Sprite sprite = SpriteLoader.sprites[9];
        int tileHeight = 4;
        int labelIndex = 912;
        // The marker frame matches the opening direction chosen in drawSlotMenu.
        if (highlight) {
            if (selectedIndex[selectedSlot] < 2) {
                sprite.drawFrame(159, x + 72, y + 22 + 3, 0);
            } else
                sprite.drawFrame(159, x + 72, y + 22 + tileHeight * 11 + 11 - 9, 0);
            labelIndex = 9;
        }
        sprite.drawFrame(155, x, y, 0);
        FontUtil.setFont(GameApp.resourceHandles[0]);
        FontUtil.drawText(FontUtil.getText(labelIndex, MathUtil.scratchText), x + 36, y + 3, 1);
        y += 22;
        sprite.drawFrame(157, x, y, 0);
        // One width from the first row label (text 72) plus half a font height, so every highlight
        // box has the same size.
        int minWidth = FontUtil.stringWidth(FontUtil.getText(39 + 15 + 5 + 13, MathUtil.scratchText)) + (FontUtil.getHeight() >> 1);
        sprite.drawFrame(156, x, y + 11 * tileHeight - (0) - 3, 0);
        for (int line = 1; line < tileHeight; line++) {
            sprite.drawFrame(158, x, y + 11, 0);
            if (line == row) {
                g.setColor(0xFFFFFF);
                FontUtil.setFont(GameApp.resourceHandles[0]);
                g.drawRect(x + 36 - (minWidth >> 1),
                        y + 6 + (FontUtil.getHeight() >> 1) - 5, minWidth, FontUtil.getHeight() - 3);
            } else {
                // Rows not highlighted use a font that depends on the team.
                if (World.team == 1) {
                    FontUtil.setFont(GameApp.resourceHandles[1]);
                } else
                    FontUtil.setFont(GameApp.resourceHandles[4]);
            }
            int labelId = 39 + 15 + 5 + 13 + line - 1;
            FontUtil.drawText(FontUtil.getText(labelId, MathUtil.scratchText), x + 36, y + 6, 1);
            y += 11;
        }
    }

    /**
     * Outlines and shades solid collision cells (value 1) whose map tile has bit 8 set, drawing an
     * 8 px edge toward any neighbour that is neither 1 nor 12.
     */
    private static void drawTileOutlines(Graphics g) {
        g.setColor(0x00ff00); // Lime
        int collisionSolid = 1;
        int collisionDeep = 12;
        // Border cells are skipped so the four neighbour reads stay inside the grid.
        for (int tr = 1; tr < TileMap.collisionHeight - 1; tr++) {
            for (int tc = 1; tc < TileMap.collisionWidth - 1; tc++) {
                int W = 8;
                int H = 8;
                // Four collision cells per map tile on each axis.
                int u = tc / 4;
                int v = tr / 4;
                // + binds tighter than <<, so this is (v * width + u) * 2 + 1: the second of two
                // values per tile.
                int td = TileMap.tileData[(v * TileMap.mapTileWidth + u << 1) + 1];
                // The top bit is masked off before comparing.
                int collisionVal = TileMap.collisionData[tr * TileMap.collisionWidth + tc] & 0x7f;
                if (collisionVal != collisionSolid) continue;
                if ((td & 8) == 0) continue;
                // Shade the cell once, even when it has several open edges.
                boolean isIsolated = true;

                int n = TileMap.collisionData[tr * TileMap.collisionWidth + (tc - 1)] & 0x7f;
                if (n != collisionSolid && n != collisionDeep) {  //west edge outline
                    g.drawLine(tc * W - Camera.scrollX + GameApp.offsetX, tr * H - Camera.scrollY + GameApp.topBarHeight, tc * W - Camera.scrollX + GameApp.offsetX, (tr + 1) * H - Camera.scrollY + GameApp.topBarHeight);
                    if (isIsolated) {
                        MathUtil.fillAlphaRect(g, 0x66000000,
                                tc * W - Camera.scrollX + GameApp.offsetX,
                                tr * H - Camera.scrollY + GameApp.topBarHeight,
                                W, H);
                        isIsolated = false;
                    }
                }

                n = TileMap.collisionData[tr * TileMap.collisionWidth + (tc + 1)] & 0x7f;
                if (n != collisionSolid && n != collisionDeep) { //east edge outline
                    g.drawLine((tc + 1) * W - Camera.scrollX + GameApp.offsetX, tr * H - Camera.scrollY + GameApp.topBarHeight, (tc + 1) * W - Camera.scrollX + GameApp.offsetX, (tr + 1) * H - Camera.scrollY + GameApp.topBarHeight);
                    if (isIsolated) {
                        MathUtil.fillAlphaRect(g, 0x66000000,
                                tc * W - Camera.scrollX + GameApp.offsetX,
                                tr * H - Camera.scrollY + GameApp.topBarHeight,
                                W, H);
                        isIsolated = false;
                    }
                }

                n = TileMap.collisionData[(tr - 1) * TileMap.collisionWidth + tc] & 0x7f;
                if (n != collisionSolid && n != collisionDeep) { //north edge outline
                    g.drawLine(tc * W - Camera.scrollX + GameApp.offsetX, tr * H - Camera.scrollY + GameApp.topBarHeight, (tc + 1) * W - Camera.scrollX + GameApp.offsetX, tr * H - Camera.scrollY + GameApp.topBarHeight);
                    if (isIsolated) {
                        MathUtil.fillAlphaRect(g, 0x66000000,
                                tc * W - Camera.scrollX + GameApp.offsetX,
                                tr * H - Camera.scrollY + GameApp.topBarHeight,
                                W, H);
                        isIsolated = false;
                    }
                }

                n = TileMap.collisionData[(tr + 1) * TileMap.collisionWidth + tc] & 0x7f;
                if (n != collisionSolid && n != collisionDeep) { //south edge outline
                    g.drawLine(tc * W - Camera.scrollX + GameApp.offsetX, (tr + 1) * H - Camera.scrollY + GameApp.topBarHeight, (tc + 1) * W - Camera.scrollX + GameApp.offsetX, (tr + 1) * H - Camera.scrollY + GameApp.topBarHeight);
                    if (isIsolated) {
                        MathUtil.fillAlphaRect(g, 0x66000000,
                                tc * W - Camera.scrollX + GameApp.offsetX,
                                tr * H - Camera.scrollY + GameApp.topBarHeight,
                                W, H);
                        isIsolated = false;
                    }
                }
            }
        }
    }

    /**
     * Shows the footprint at the player position snapped to 8 px cells: green if the area is free,
     * red if not.
     */
    private static void drawPathGrid(Graphics g) {
        int playerTileX = PlayerController.playerX;
        int playerTileY = PlayerController.playerY;
        int cellW = 8;
        // e.g. playerX 37 with mapOffsetX 4 gives cell 5, left edge 40.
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
                // Each footprint cell also fills its eight neighbours, so a 1x1 footprint covers
                // 24x24 px.
                for (int sx = nextTileX - cellW; sx <= nextTileX + cellW; sx += cellW) {
                    for (int sy = nextTileY - cellW; sy <= nextTileY + cellW; sy += cellW) {
                        g.fillRect(sx - Camera.scrollX + GameApp.offsetX, sy - Camera.scrollY + GameApp.topBarHeight, cellW, cellW);
                    }
                }
                nextTileX += cellW;
            }
            nextTileY += cellW;
        }
    }

    /**
     * The player is always drawn; the range overlay appears only for cursor 3 and when the action
     * type is not 2.
     */
    private static void drawAimIndicator(Graphics g, int cursor) {
        PlayerController.draw(g);
        if (PlayerController.getActionType() == 2)
            return;

        int camX = Camera.scrollX;
        int camY = Camera.scrollY;

        if (cursor == 3) {
            switch (aimMode) {
                case 0:
                    // drawArc takes a bounding box: the centre minus the radius, with a side of 2
                    // * radius.
                    int aoeRadius = 60;
                    g.setColor(0xff0000);
                    g.drawArc(PlayerController.playerX - camX - aoeRadius + GameApp.offsetX,
                            PlayerController.playerY - camY - aoeRadius + GameApp.topBarHeight, aoeRadius << 1, aoeRadius << 1, 0, 360);
                    break;
                case 2:
                    g.setColor(0xff0000);
                    int r1 = World.getAbilityStat(2, 4);
                    int r2 = World.getAbilityStat(2, 8);
                    // Three quarters of the stat; e.g. 80 gives 60.
                    int r1a = r1 * 3 >> 2;
                    int r2a = r2 * 3 >> 2;
                    g.drawArc(PlayerController.playerX - camX - r1a + GameApp.offsetX, PlayerController.playerY - camY - r1a + GameApp.topBarHeight, r1a << 1, r1a << 1, 0, 360);
                    break;
                case 3:
                case 7:
                    g.setColor(0xff0000);
                    int targetRange;
                    if (aimMode == 3) {
                        targetRange = World.getAbilityStat(3, 4);
                    } else {
                        targetRange = World.getAbilityStat(7, 4);
                    }
                    g.drawArc(PlayerController.playerX - camX - targetRange + GameApp.offsetX, PlayerController.playerY - camY - targetRange + GameApp.topBarHeight, targetRange << 1, targetRange << 1, 0, 360);
                    break;
                case 5:
                    g.setColor(0xff0000);
                    // Three 3 px markers: one at the player and two 20 px below, to the left and
                    // right.
                    g.fillRect(PlayerController.playerX - camX + GameApp.offsetX, PlayerController.playerY - camY + GameApp.topBarHeight, 3, 3);
                    g.fillRect(PlayerController.playerX - camX - 20 + GameApp.offsetX, PlayerController.playerY - camY + 20 + GameApp.topBarHeight, 3, 3);
                    g.fillRect(PlayerController.playerX - camX + 20 + GameApp.offsetX, PlayerController.playerY - camY + 20 + GameApp.topBarHeight, 3, 3);
                    break;
                default:
                    break;
            }
        }
    }

}
