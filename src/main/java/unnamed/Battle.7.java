/*
 * Draws the battle screen's HUD from static state: a scrolling column of entries with cost and
 * cooldown bars, a three-item panel, range markers around the player, a framed highlight message,
 * a text box and a column of action tabs. Every field is static and shared with the rest of the
 * program, so values such as entries, levels, cursorPos, costTable, activeCount and cellTimers
 * must be set before the drawing methods read them. drawScreen first calls renderOverlay on the
 * selected actor and then drawBoard, drawHeader, drawStatus and drawSelection, and only then adds
 * its own overlays, so those overlays sit on top. After each clipped draw the clip goes back to
 * the full screen so that later drawing is not cut off. isAreaClear checks a footprint held in
 * gold against map tiles, using offsetX, offsetY, tileC and rowWidth.
 */
package unnamed;

public final class Battle
        implements LayoutConstants {
    /**
     * Top of the highlight message box; several literal 286 and 287 coordinates in drawScreen sit
     * just above it and must move along with it.
     */
    private static final int TEXT_BOX_Y = 288;

    /**
     * drawScreen shows the pending-action text box only while this is not 3.
     */
    public static int battleState = 0;
    public static int currentTurn;
    public static int activeRow = 0;
    public static int turnTimer;
    /**
     * Toggled outside this file; it decides whether a blinking hint entry is drawn this frame and
     * whether an unacted tab's backing square is white or red.
     */
    public static boolean blinkOn = true;
    public static int gameSpeed = 1;
    static short bonusValue;
    private static int scrollOffset = 0;
    public static boolean boxFront;
    /**
     * One code per footprint cell, row by row, with tileC cells per row and rowWidth rows; only
     * cells holding 12 are checked against the map.
     */
    private static byte[] gold = null;
    private static int offsetX;
    private static int offsetY;
    private static int tileC;
    private static int rowWidth;
    public static short extraCount;
    /**
     * Bit i set means tab i has already acted; tabs whose bit is clear get the blinking hint
     * square and hint label.
     */
    public static short actionFlags = 0;
    private static int pendingCount = 0;
    /**
     * While this is positive, drawScreen draws the framed message that highlightUnit selects.
     */
    private static int highlightTimer;
    private static int highlightUnit;
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    /**
     * entries[list][i] is an entry id; an id of 50 or more is drawn as a disabled copy of id minus
     * 50.
     */
    public static byte[][] entries;
    /**
     * Number of valid entries in each of the two lists; slots at or past this count are left
     * blank.
     */
    private static byte[] levels = new byte[2];
    /**
     * Index of the cursor entry in each list, or -1 when there is none.
     */
    public static byte[] cursorPos = new byte[2];
    /**
     * Index of the first visible entry in each list, so it acts as the scroll start.
     */
    public static byte[] costTable = new byte[2];
    /**
     * In list 0, entries before this index are drawn from the sideSpriteOffsetable frame range,
     * and entries from it on are drawn with a cost bar.
     */
    private static int activeCount = 0;
    /**
     * The low six bits choose which action tabs drawScreen draws.
     */
    public static int activeFlags;
    /**
     * Remaining cooldown, indexed by entry id; list 1 fills its bar in proportion to how much of
     * the cooldown has passed.
     */
    public static int[] cellTimers;
    /**
     * Chooses the marker shape in drawMarker.
     */
    public static int level2;
    /**
     * Height in pixels of the black bars that drawBanner draws at the top and bottom.
     */
    public static int bannerHeight;
    public static boolean isLocked;

    /**
     * Draws up to Game.visibleRows entries of list rowLabel (0 or 1), 32 pixels apart from y 75 at
     * Game.rightEdge, starting at costTable[rowLabel]. The loop skips the cursor entry and draws
     * it last at Game.selectedEdge so it appears on top. When flag is set, two more frames of
     * sprite 9 are drawn at Game.hudBottom.
     */
    private static void drawRows(Canvas g, int rowLabel, boolean flag) {
        Sprite sprite = SpriteBank.sprites[9];
        Sprite obj;
        if (GameWorld.side == 0) {
            obj = SpriteBank.sprites[38];
            obj.setFrame(0);
        } else {
            obj = SpriteBank.sprites[21];
        }
        int currentIndex = 0;
        int currentRowIndex = cursorPos[rowLabel];
        int startRowIndex = costTable[rowLabel];
        byte rowIdsToRender[] = entries[rowLabel];
        int numberOfEntries = levels[rowLabel];
        int currentSpriteOffsetY = 75;
        // The frame base depends on side: 15 or 10 for entries drawn with a cost bar, and 83 or 80
        // for entries before activeCount.
        int sideSpriteOffsetX = GameWorld.side != 0 ? 10 : 15;
        int sideSpriteOffsetable = GameWorld.side != 0 ? 80 : 83;
        int spriteOffsetX = 0;
        int spriteIndex = 0;
        for (int i = startRowIndex; i < startRowIndex + Game.visibleRows; i++) {
            // Slots past the end of the list still advance y, so the visible rows keep fixed
            // positions.
            if (i >= numberOfEntries) {
                currentSpriteOffsetY += 32;
                continue;
            }
            // A disabled id maps back to its base frame; for example, 53 uses index 3.
            spriteIndex = rowIdsToRender[i] >= 50 ? rowIdsToRender[i] - 50 : rowIdsToRender[i];
            if (rowLabel == 0) {
                // Offset 1 applies from activeCount on and 16 before it; enabled early entries are
                // drawn from sideSpriteOffsetable without this offset, so the 16 only moves
                // disabled early entries.
                spriteOffsetX = i >= activeCount ? 1 : 16;
                if (GameWorld.side == 0) {
                    obj = SpriteBank.sprites[38];
                } else {
                    obj = SpriteBank.sprites[21];
                }
            } else if (rowLabel == 1) {
                spriteOffsetX = 0;
                if (GameWorld.side == 0) {
                    obj = SpriteBank.sprites[38];
                } else {
                    obj = SpriteBank.sprites[21];
                    // On the non-zero side, list 1 ids are shifted down by 8 before they pick a
                    // frame; for example, id 10 draws frame 2.
                    spriteIndex -= 8;
                }
            }
            if (i != currentRowIndex) {
                // A disabled entry is drawn normally, with its cost if positive, and then covered
                // by a translucent black 28x38 cell centred on the column.
                if (rowIdsToRender[i] >= 50) {
                    obj.draw(sideSpriteOffsetX + spriteOffsetX + spriteIndex - 1, Game.rightEdge, currentSpriteOffsetY, 0);
                    if (GameWorld.unitCosts[0][spriteIndex] > 0) {
                        Label showLabel = new Label("");
                        Font.drawText(showLabel.withNumber(GameWorld.unitCosts[0][spriteIndex]), Game.rightEdge - 14 - 3, currentSpriteOffsetY, 8);
                    }
                    LabelTable.fillRect(g, 0xc0000000, Game.rightEdge - 14, currentSpriteOffsetY - 19, 28, 38);
                } else {
                    byte unitIndex = 0;
                    int unitCost = -1;
                    int costDiff = 0;
                    int costRatio = 0;
                    if (rowLabel == 0 && spriteIndex < 17 && i >= activeCount) {
                        unitIndex = entries[activeRow][i];
                        unitCost = GameWorld.unitIds[0][unitIndex];
                    }
                    if (unitCost != -1 && rowLabel == 0 && i >= activeCount) {
                        // The bar width is (full cost minus current value) * 28 / full cost. For
                        // example, a full cost of 100 and a current value of 25 give 75 * 28 / 100
                        // = 21 pixels of the 28-pixel cell.
                        int cost_raw = GameWorld.getCost(unitIndex, 10);
                        costDiff = cost_raw - GameWorld.unitIds[0][unitIndex];
                        costRatio = costDiff * 28 / cost_raw;
                    }
                    if (rowLabel == 1) {
                        // The cooldown bar's full value is stat 0 times 14. With stat 5 the full
                        // value is 70, and a timer of 35 gives (70 - 35) * 28 / 70 = 14 pixels.
                        int baseCost_raw = GameWorld.getStat(entries[activeRow][i], 0) * 14;
                        int cooldownDiff = baseCost_raw - cellTimers[entries[activeRow][i]];
                        int barRatio = cooldownDiff * 28 / baseCost_raw;
                        // Frame 2 is drawn whole as the empty bar. Frame 0 is then drawn again,
                        // clipped from the cell's left edge to the filled width, so only that part
                        // shows.
                        obj.setFrame(2);
                        obj.draw(spriteOffsetX + spriteIndex, Game.rightEdge, currentSpriteOffsetY, 0);
                        if (barRatio > 0) {
                            obj.setFrame(0);
                            g.setClip(Game.rightEdge - 14, currentSpriteOffsetY - 19, barRatio, 38);
                            obj.draw(spriteOffsetX + spriteIndex, Game.rightEdge, currentSpriteOffsetY, 0);
                            // Restore the full-screen clip so the rest of the HUD is not cut to
                            // this cell.
                            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        }
                    } else if (rowLabel == 0) {
                        if (i >= activeCount) {
                            obj.setFrame(0);
                            obj.draw(sideSpriteOffsetX + spriteOffsetX + spriteIndex - 1, Game.rightEdge, currentSpriteOffsetY, 0);
                            // Frame 1 is laid over frame 0 only across the filled cost width, and
                            // then the frame goes back to 0 for the next entry.
                            if (costRatio > 0) {
                                obj.setFrame(1);
                                g.setClip(Game.rightEdge - 14, currentSpriteOffsetY - 19, costRatio, 38);
                                obj.draw(sideSpriteOffsetX + spriteOffsetX + spriteIndex - 1, Game.rightEdge, currentSpriteOffsetY, 0);
                                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                obj.setFrame(0);
                            }
                            if (GameWorld.unitCosts[0][spriteIndex] > 0)
                                Font.drawText(new Label("").withNumber(GameWorld.unitCosts[0][spriteIndex]),
                                        Game.rightEdge - 14 - 3,
                                        currentSpriteOffsetY,
                                        8);
                        } else {
                            obj.setFrame(0);
                            // With hints on and autoplay off, the first entry flashes in step with
                            // blinkOn while isBlinking is set; in every other case the entry is
                            // drawn steadily.
                            if (!GameWorld.autoPlay && GameWorld.showHints)
                                if (GameWorld.isBlinking && spriteIndex == 0) {
                                    if (blinkOn) {
                                        obj.draw(sideSpriteOffsetable + spriteIndex, Game.rightEdge, currentSpriteOffsetY, 0);
                                    }
                                } else {
                                    obj.draw(sideSpriteOffsetable + spriteIndex, Game.rightEdge, currentSpriteOffsetY, 0);
                                }
                            else
                                obj.draw(sideSpriteOffsetable + spriteIndex, Game.rightEdge, currentSpriteOffsetY, 0);
                        }
                    }
                }
            }
            // Advances for drawn and skipped rows alike, including the cursor row, so positions
            // stay aligned with the slot index.
            currentSpriteOffsetY += 32;
        }
        // the selected row is drawn last, at the selected column
        if (currentRowIndex != -1 && numberOfEntries > 0) {
            int selectedIndex = rowIdsToRender[currentRowIndex] >= 50 ? rowIdsToRender[currentRowIndex] - 50 : rowIdsToRender[currentRowIndex];
            if (rowLabel == 0) {
                spriteOffsetX = currentRowIndex >= activeCount ? 1 : 16;
                if (GameWorld.side == 0) {
                    obj = SpriteBank.sprites[38];
                } else {
                    obj = SpriteBank.sprites[21];
                }
            } else if (rowLabel == 1) {
                spriteOffsetX = 0;
                if (GameWorld.side == 0) {
                    obj = SpriteBank.sprites[38];
                } else {
                    obj = SpriteBank.sprites[21];
                    selectedIndex -= 8;
                }
            }
            // The cursor's y comes from its distance to the scroll start: cursor 5 with start 3
            // gives 75 + 2 * 32 = 139.
            int y = 75 + ((currentRowIndex - startRowIndex) * 32);
            if (rowIdsToRender[currentRowIndex] >= 50) {
                obj.draw(sideSpriteOffsetX + spriteOffsetX + selectedIndex - 1, Game.selectedEdge, y, 0);
                if (GameWorld.unitCosts[0][selectedIndex] > 0) {
                    Label showLabel = new Label("");
                    Font.drawText(showLabel.withNumber(GameWorld.unitCosts[0][selectedIndex]), Game.rightEdge - 14 - 3, y, 8);
                }
                // A selected disabled entry gets a translucent white cover instead of the black
                // one used in the loop.
                LabelTable.fillRect(g, 0xc0ffffff, Game.selectedEdge - 14, y - 19, 28, 38);
            } else {
                byte unitIndex = 0;
                int unitCost = -1;
                int costDiff = 0;
                int costRatio = 0;
                if (rowLabel == 0 && currentRowIndex >= activeCount) {
                    unitIndex = entries[activeRow][currentRowIndex];
                    unitCost = GameWorld.unitIds[0][unitIndex];
                }
                if (unitCost != -1 && rowLabel == 0 && currentRowIndex >= activeCount) {
                    int cost_raw = GameWorld.getCost(unitIndex, 10);
                    costDiff = cost_raw - GameWorld.unitIds[0][unitIndex];
                    costRatio = costDiff * 28 / cost_raw;
                }
                if (rowLabel == 1) {
                    int baseCost_raw = GameWorld.getStat(entries[activeRow][currentRowIndex], 0) * 14;
                    int cooldownDiff = baseCost_raw - cellTimers[entries[activeRow][currentRowIndex]];
                    int barRatio = cooldownDiff * 28 / baseCost_raw;
                    obj.setFrame(2);
                    obj.draw(spriteOffsetX + selectedIndex, Game.selectedEdge, y, 0);
                    if (barRatio > 0) {
                        obj.setFrame(0);
                        g.setClip(Game.selectedEdge - 14, y - 19, barRatio, 38);
                        obj.draw(spriteOffsetX + selectedIndex, Game.selectedEdge, y, 0);
                        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    }
                } else if (rowLabel == 0)
                    if (currentRowIndex >= activeCount) {
                        obj.setFrame(0);
                        obj.draw(sideSpriteOffsetX + spriteOffsetX + selectedIndex - 1, Game.selectedEdge, y, 0);
                        if (costRatio > 0) {
                            obj.setFrame(1);
                            g.setClip(Game.selectedEdge - 14, y - 19, costRatio, 38);
                            obj.draw(sideSpriteOffsetX + spriteOffsetX + selectedIndex - 1, Game.selectedEdge, y, 0);
                            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                            obj.setFrame(0);
                        }
                        if (GameWorld.unitCosts[0][selectedIndex] > 0)
                            Font.drawText(new Label("").withNumber(GameWorld.unitCosts[0][selectedIndex]),
                                    Game.rightEdge - 14 - 3,
                                    y,
                                    8);
                    } else {
                        obj.setFrame(0);
                        if (!GameWorld.autoPlay && GameWorld.showHints)
                            if (GameWorld.isBlinking && selectedIndex == 0) {
                                if (blinkOn) {
                                    obj.draw(sideSpriteOffsetable + selectedIndex, Game.selectedEdge, y, 0);
                                }
                            } else {
                                obj.draw(sideSpriteOffsetable + selectedIndex, Game.selectedEdge, y, 0);
                            }
                        else
                            obj.draw(sideSpriteOffsetable + selectedIndex, Game.selectedEdge, y, 0);
                    }
            }
        }
        // The two frames are drawn after the entries so they lie on top of the list.
        if (flag) {
            sprite.draw(13, Game.hudBottom, 59, 0);
            sprite.draw(14, Game.hudBottom, Game.footerY, 0);
        }
    }

    /**
     * Draws a panel at (dstX, dstY) with a title and the three items labelled 74 to 76, stacked 15
     * pixels apart. Item number pos (1 to 3) gets a white outline and font 0, and the others get a
     * font chosen by side. When selected is true, an extra frame is drawn and the title changes
     * from label 911 to label 11.
     */
    private static void drawPanel(int dstX, int dstY, int pos, Canvas g, boolean selected) {
        Sprite currentSpr = SpriteBank.sprites[9];
        int panelLabelIndex = 911;
        if (selected) {
            currentSpr.draw(160, dstX + 53, dstY + 17 + 3, 0);
            panelLabelIndex = 11;
        }
        currentSpr.draw(156, dstX, dstY, 0);
        Font.setFont(Game.imageCache[0]);
        Font.drawText(Font.getLabel(panelLabelIndex, LabelTable.labelTable), dstX + 31, dstY + 1, 1);
        dstY += 17;
        currentSpr.draw(158, dstX, dstY, 0);
        // Every outline uses the width of label 74 plus half a line height, so all three boxes
        // have the same width.
        int rw = Font.textWidth(Font.getLabel(74, LabelTable.labelTable)) + (Font.lineHeight() >> 1);
        // Places FocusBox around the first item, centred on the panel's middle at dstX + 31.
        FocusBox.rectX = (dstX + 31) - (rw >> 1);
        FocusBox.rectY = (dstY + (Font.lineHeight() >> 1)) - 2;
        FocusBox.rectWidth = rw;
        FocusBox.rectHeight = Font.lineHeight() - 3;
        // The body is limited to 53 pixels, so the 8-pixel tiles (eight of them, covering 64
        // pixels) stop at the panel's lower edge and do not spill past it.
        g.setClip(dstX, dstY, Game.screenWidth, 53);
        for (int y = 0; y < 60; y += 8)
            currentSpr.draw(159, dstX, (dstY + 15) + y, 0);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        currentSpr.draw(157, dstX, (dstY + 60) - 10 - 3, 0);
        for (int i = 1; i < 4; i++) {
            if (i == pos) {
                g.setColor(0xffffff);
                Font.setFont(Game.imageCache[0]);
                g.drawRect((dstX + 31) - (rw >> 1), (dstY + 3 + (Font.lineHeight() >> 1)) - 5, rw, Font.lineHeight() - 3);
            } else if (GameWorld.side == 1) {
                Font.setFont(Game.imageCache[1]);
            } else {
                Font.setFont(Game.imageCache[4]);
            }
            Font.drawText(
                    Font.getLabel(
                            74
                                    + (i - 1),
                            LabelTable.labelTable),
                    dstX + 31,
                    dstY + 3,
                    1);
            // Move down to the next item line.
            dstY += 15;
        }
    }

    /**
     * Refreshes Player and draws nothing when its state is 2 or when anim is not 3. Otherwise
     * level2 picks a red shape centred on the player's screen position, which is the world
     * position minus Camera2, plus topMargin on y.
     */
    private static void drawMarker(Canvas g, int anim) {
        Player.update();
        if (Player.getState() == 2)
            return;
        int radius = 0;
        if (anim == 3)
            switch (level2) {
                default:
                    break;

                case 0:
                    g.setColor(0xff0000);
                    // A fixed circle with a 60-pixel radius, drawn 120 pixels across.
                    g.drawOval((0 + Player.posX) - Camera2.camX - 60, (Game.topMargin + Player.posY) - Camera2.camY - 60, 120, 120);

                    return;

                case 3:
                    g.setColor(0xff0000);
                    // The radius is stat 4 of the same id, and the oval's box is twice the radius
                    // on each side.
                    radius = GameWorld.getStat(3, 4);
                    g.drawOval((0 + Player.posX) - Camera2.camX - radius, (Game.topMargin + Player.posY) - Camera2.camY - radius, radius << 1, radius << 1);

                    return;

                case 7:
                    g.setColor(0xff0000);
                    radius = GameWorld.getStat(7, 4);
                    g.drawOval((0 + Player.posX) - Camera2.camX - radius, (Game.topMargin + Player.posY) - Camera2.camY - radius, radius << 1, radius << 1);

                    return;

                case 2:
                    g.setColor(0xff0000);
                    // Three quarters of stat 4: a stat of 100 gives a radius of 75 (300 shifted
                    // right by 2).
                    radius = (GameWorld.getStat(2, 4) * 3) >> 2;
                    g.drawOval((0 + Player.posX) - Camera2.camX - radius, (Game.topMargin + Player.posY) - Camera2.camY - radius, radius << 1, radius << 1);

                    return;

                case 5:
                    g.setColor(0xff0000);
                    // Three 3x3 dots: one at the player and two 20 pixels below it, one on each
                    // side.
                    g.fillRect((0 + Player.posX) - Camera2.camX, (Game.topMargin + Player.posY) - Camera2.camY, 3, 3);

                    g.fillRect((0 + Player.posX) - Camera2.camX - 20, (Game.topMargin + Player.posY) - Camera2.camY + 20, 3, 3);

                    g.fillRect((0 + Player.posX) - Camera2.camX + 20, (Game.topMargin + Player.posY) - Camera2.camY + 20, 3, 3);

                    break;
            }
    }

    // every footprint cell of type 12 needs tile type 1 in its whole 3x3 neighbourhood
    private static boolean isAreaClear(int tx, int ty) {
        boolean ret = true;
        // Pixel positions plus the offsets are turned into tile coordinates by dividing by 8; for
        // example, tx 37 with offsetX 3 gives tile 5.
        int _xx = (tx + offsetX) / 8;
        int _yy = (ty + offsetY) / 8;
        int _C = 0;
        // _C steps through gold in row-major order, so gold must hold at least tileC * rowWidth
        // codes.
        for (int j = 0; j < rowWidth; j++) {
            for (int i = 0; i < tileC; i++) {
                if (gold[_C] == 12) {
                    // Neighbourhoods of adjacent cells overlap, so one map tile may be checked
                    // several times; the first tile that is not 1 ends the search with false.
                    for (int x = -1; x <= 1; x++) {
                        for (int y = -1; y <= 1; y++)
                            if (Map.getTile(_xx + i + x,
                                    _yy + j + y)
                                    != 1) {
                                return false;
                            }
                    }
                }
                _C++;
            }
        }
        return ret;
    }

    /**
     * Lays down the board and the status layers first, then the optional highlight message, the
     * pending-action box, and last the action tabs when cursorVisible is true.
     */
    private static void drawScreen(Canvas g, boolean cursorVisible) {
        Label label = null;
        Player.update();
        GameEntity selected = GameWorld.getActor(Player.selectedId);
        if (selected != null)
            selected.renderOverlay();
        drawBoard(g);
        drawHeader();
        drawStatus(g);
        drawSelection(g);
        if (highlightTimer > 0) {
            Font.setFont(Game.imageCache[0]);
            Label message = null;
            // Units 1 to 3 reuse the panel item labels 74 to 76; units 4 to 6 map to their own
            // labels.
            switch (highlightUnit) {
                default:
                    break;
                case 1:
                case 2:
                case 3:
                    message = Font.getLabel((74 + highlightUnit) - 1, LabelTable.labelTable);
                    break;
                case 4:
                    message = Font.getLabel(769, LabelTable.labelTable);
                    break;
                case 5:
                    message = Font.getLabel(39, LabelTable.labelTable);
                    break;
                case 6:
                    message = Font.getLabel(
                            731,
                            LabelTable.labelTable);
                    break;
            }
            int msgW = Font.textWidth(message);
            g.setClip(3, TEXT_BOX_Y, msgW + 4, 14);
            // The fill frame is tiled every 17 pixels, and (msgW + 4) / 17 + 1 tiles cover the
            // clipped width. For example, msgW 40 needs 44 / 17 + 1 = 3 tiles, which span 51
            // pixels.
            for (int mx = 0; mx < ((msgW + 4) / 17) + 1; mx++) {
                for (int my = 0; my < 1; my++)
                    SpriteBank.sprites[9].draw(
                            137,
                            3 + (mx * 17),
                            TEXT_BOX_Y + (my * 17),
                            0);
            }
            // The top and bottom edges repeat every 6 pixels. They start one step left of the box
            // so the clipped strip has no gap at its left end.
            g.setClip(3, 286, msgW + 4, 18);
            for (int mx = -1; mx < ((msgW + 4) / 6) + 2; mx++) {
                SpriteBank.sprites[9].draw(
                        142,
                        3 + (mx * 6),
                        286,
                        0);

                SpriteBank.sprites[9].draw(
                        142,
                        3 + (mx * 6),
                        TEXT_BOX_Y + 16,
                        2);
            }
            // The left and right edges are clipped to the box's height, so the five 6-pixel steps
            // do not run past it.
            g.setClip(1, TEXT_BOX_Y, msgW + 4 + 4, 14);
            for (int my = -1; my < 4; my++) {
                SpriteBank.sprites[9].draw(
                        142,
                        1,
                        TEXT_BOX_Y + (my * 6),
                        7);

                SpriteBank.sprites[9].draw(
                        142,
                        3 + (msgW + 4) + 2,
                        TEXT_BOX_Y + (my * 6),
                        4);
            }
            Font.drawText(message, 4, 287, 0);
            // The clip is restored before the corners are drawn, because the corners lie partly
            // outside the edge clips.
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            SpriteBank.sprites[9].draw(
                    143,
                    3,
                    286,
                    1);

            SpriteBank.sprites[9].draw(
                    143,
                    1,
                    TEXT_BOX_Y + 14,
                    6);

            SpriteBank.sprites[9].draw(
                    143,
                    (3 + msgW) + 4,
                    286,
                    0);

            SpriteBank.sprites[9].draw(
                    143,
                    (3 + msgW) + 4,
                    TEXT_BOX_Y + 16,
                    2);
        }
        Font.setFont(Game.imageCache[0]);
        // A box is shown when some other slot holds an actor that can be targeted, except in
        // battle state 3.
        if (hasPendingAction() && battleState != 3)
            drawTextBox(Font.getLabel(11, Game.textBuffer), true, 0, true, boxFront, 0);
        int mask = 0;
        // The first tab sits 40 pixels above the bottom of the view, and each drawn tab moves the
        // next one 42 pixels up.
        int touchTabY = (Game.topMargin + Game.viewHeight) - 20 - 20;
        int search_idx = 0;
        Sprite currSpr = SpriteBank.sprites[42];
        if (GameWorld.side == 0)
            currSpr.setFrame(0);
        else
            currSpr.setFrame(1);
        if (cursorVisible) {
            int i = 0;
            // search_idx grows by 2 for every bit, including inactive ones, so a tab's sprite part
            // depends on its bit position: bit 3 always uses part 6.
            while (i < 6) {
                mask = 0x1 << i;
                if ((activeFlags & mask) != 0) {
                    // An unacted tab with hints on gets a 24x24 backing square that alternates
                    // white and red with blinkOn.
                    if (!GameWorld.autoPlay && GameWorld.showHints && (actionFlags & mask) == 0) {
                        if (blinkOn)
                            g.setColor(0xffffff);
                        else
                            g.setColor(0xff0000);
                        g.fillRect((Game.viewWidth - 22) - 1, touchTabY - 23, 24, 24);
                    }
                    currSpr.drawPart(search_idx, Game.viewWidth - 22, touchTabY, 0, 32);
                    touchTabY -= 42;
                    if (!GameWorld.autoPlay && GameWorld.showHints && (actionFlags & mask) == 0) {
                        if (!GameWorld.autoPlay)
                            label = Font.getLabel(
                                    153
                                            - i,
                                    label);
                        else
                            label = Font.getLabel(
                                    LayoutConstants.labels[i],
                                    label);
                        // The hint is wrapped to fit left of the tab. When glyphWidths[0] is above
                        // 1, the backdrop is sized from the range between glyphWidths[1] and
                        // glyphWidths[2], and the text is drawn with drawRange. Otherwise a
                        // single-width backdrop and drawText are used.
                        Game.glyphWidths = Font.wrapText(label, Game.glyphWidths, Game.viewWidth - 22 - 2, (short) 124);
                        if (Game.glyphWidths[0] > 1) {
                            int msgW = Font.measureRange(label, Game.glyphWidths[1], Game.glyphWidths[2] - Game.glyphWidths[1]);
                            LabelTable.fillRect(g, 0xa0000000, (Game.viewWidth - 22 - 2) - msgW, touchTabY + 20 - (Font.lineHeight() >> 1), msgW + 2, 22 + Font.lineHeight());
                            Font.drawRange(label, Game.glyphWidths, 1, Game.glyphWidths[0], Game.viewWidth - 22 - 2, (touchTabY + 20) - 2, 8);
                        } else {
                            LabelTable.fillRect(g, 0xa0000000, (Game.viewWidth - 22 - Font.textWidth(label)) - 2, touchTabY + 20, Font.textWidth(label) + 2, 22);
                            Font.drawText(label, Game.viewWidth - 22, (touchTabY + 20) + 2, 10);
                        }
                    } else if (extraCount > 0) {
                        label = Font.getLabel(
                                LayoutConstants.labels[i],
                                label);
                        LabelTable.fillRect(g, 0xa0000000, (Game.viewWidth - 22 - Font.textWidth(label)) - 2, touchTabY + 20, Font.textWidth(label) + 2, 22);
                        Font.drawText(label, Game.viewWidth - 22, (touchTabY + 2) + 20, 10);
                    }
                }
                i++;
                search_idx += 2;
            }
        }
    }

    /**
     * Scans slots 0 to 6, skipping the current player and empty slots (-1), and answers true at
     * the first actor that canBeTargeted(true) accepts. Each actor found is cast to Unit, so any
     * other actor type in a slot throws ClassCastException.
     */
    private static boolean hasPendingAction() {
        for (int i = 0; i < 7; i++) {
            if (i == GameWorld.currentPlayer || GameWorld.getSlot(i) == -1)
                continue;
            int slot = GameWorld.getSlot(i);
            GameEntity bot = GameWorld.getActor(slot);
            if (bot == null)
                continue;
            if (((Unit) (bot)).canBeTargeted(true))
                return true;
        }
        return false;
    }

    static void openMenu() {
        isLocked = true;
    }

    static void closeMenu() {
        isLocked = false;
    }

    /**
     * A height of zero or less draws nothing; otherwise black bars of that height cover the top
     * and bottom of the screen.
     */
    private static void drawBanner(Canvas g) {
        if (bannerHeight <= 0)
            return;
        g.setColor(0x000000);
        g.fillRect(0, 0, Game.viewWidth, bannerHeight);
        g.fillRect(0, Game.screenHeight - bannerHeight, Game.viewWidth, bannerHeight);
    }

    /**
     * Draws text at the bottom of the screen, optionally on a frame whose middle grows in 7-pixel
     * segments. mirror anchors the frame at the left edge, growing right; otherwise it is anchored
     * at the right edge and grows left. front picks between two frame sets, and the method returns
     * at once in game state 6 unless Engine.mode is 10.
     */
    static void drawTextBox(Label text, boolean mirror, int alpha, boolean boxed, boolean front, int shifty) {
        if (Game.gameState == 6 && Engine.mode != 10)
            return;
        Font.setFont(Game.imageCache[0]);
        boolean onPlayScreen = mirror;
        if (boxed) {
            Font.setColor(0x000000);
            int textWidth = Font.textWidth(text);
            int width = 1;
            // Starting from one segment for 33 pixels, each 7 pixels beyond adds a segment. For
            // textWidth 50: 51 > 33, 51 > 40 and 51 > 47 raise the count to 4, and 51 > 54 fails,
            // so width is 4.
            for (int newWidth = 33; textWidth + 1 > newWidth; newWidth += 7)
                width++;
            Sprite w = SpriteBank.sprites[9];
            if (onPlayScreen) {
                int dv = 45;
                int dh = 47;
                int drawMiddle = 46;
                if (!front) {
                    dv = 48;
                    dh = 50;
                    drawMiddle = 49;
                }
                int leftPx = 0;
                int topPx = Game.screenHeight;
                w.drawPart(dv, leftPx, topPx, 0, 32);
                // The left cap takes 18 pixels before the first middle segment.
                leftPx += 9 + 9;
                for (int i = 0; i < width; i++) {
                    w.drawPart(drawMiddle, leftPx, topPx, 0, 32);
                    leftPx += 7;
                }
                w.drawPart(dh, leftPx, topPx, 0, 32);
                Font.drawText(text, 1, Game.screenHeight + shifty, 36);
            } else {
                int dv = 53;
                int dh = 51;
                int drawMiddle = 52;
                if (!front) {
                    dv = 56;
                    dh = 54;
                    drawMiddle = 55;
                }
                // The right cap starts 18 pixels in from the right edge. Each middle segment then
                // steps 7 pixels left, and the far cap sits 3 more pixels left.
                int leftPx = Game.screenWidth - (9 + 9);
                int topPx = Game.screenHeight;
                w.drawPart(dv, leftPx, topPx, 0, 32);
                leftPx += -5;
                for (int i = 0; i < width; i++) {
                    w.drawPart(drawMiddle, leftPx, topPx, 0, 32);
                    leftPx -= 7;
                }
                leftPx += -3;
                w.drawPart(dh, leftPx, topPx, 0, 32);
                Font.drawText(
                        text,
                        Game.screenWidth - 1,
                        Game.screenHeight + shifty,
                        40);
            }
        } else if (onPlayScreen) {
            // Without a frame, the left-anchored text is drawn one pixel higher than the framed
            // version.
            Font.drawText(text, 1, (Game.screenHeight - 1) + shifty, 36);
        } else {
            Font.drawText(
                    text,
                    Game.screenWidth - 1,
                    Game.screenHeight + shifty,
                    40);
        }
    }

    /**
     * Draws frame iconIndex + 1 of sprite 40 at the bottom of the screen, either at the left edge
     * or at the right edge. On the left, frames 24 and 25 are drawn whole with draw and all others
     * with drawPart.
     */
    static void drawIcon(int iconIndex, boolean leftSide, int offset, boolean flag, int frame) {
        Sprite rep = SpriteBank.sprites[40];
        rep.setFrame(frame);
        Font.setFont(Game.imageCache[0]);
        if (leftSide) {
            iconIndex++;
            int topPx = Game.screenHeight;
            if (iconIndex == 24 || iconIndex == 25) {
                rep.draw(iconIndex, 0, topPx, 0);
            } else {
                rep.drawPart(iconIndex, 0, topPx, 0, 32);
            }
        } else {
            iconIndex++;
            rep.drawPart(iconIndex, Game.screenWidth, Game.screenHeight, 0, 34);
        }
    }

    /**
     * Copies text into a fresh Label and draws it centred at the bottom of the screen on a frame
     * sized the same way as drawTextBox. When alertMode is on, the frame uses another set on one
     * frame in seven, which makes it flash.
     */
    private static void drawCenteredText(Label text, int p) {
        Font.setFont(Game.imageCache[0]);
        Label shadowText = new Label("");
        text = shadowText.withText(text);
        Font.setColor(0x000000);
        int textWidth = Font.textWidth(text);
        int width = 1;
        int newWidth = 33;
        while (textWidth + 1 > newWidth) {
            newWidth += 7;
            width++;
        }
        Sprite w = SpriteBank.sprites[9];
        // The frame is centred on its own stepped width newWidth, not on the text width, and
        // shifted 3 pixels right.
        int leftPx = ((Game.screenWidth - newWidth) >> 1) + 3;
        int textX = (Game.screenWidth - textWidth) >> 1;
        int topPx = Game.screenHeight;
        int shadeOffset = 0;
        int onset = 0;
        int dv;
        int dh;
        int drawMiddle;
        // frameCount % 7 == 0 is true on one frame in seven, so with alertMode the alternate
        // frames appear briefly and regularly.
        if (Game.frameCount % 7 == 0 && GameWorld.alertMode) {
            dv = 54;
            dh = 48;
            drawMiddle = 49;
        } else {
            dv = 51;
            dh = 53;
            drawMiddle = 52;
        }
        w.drawPart(dv, leftPx - 18 + 1 + 5, topPx, 0, 32);
        w.drawPart(dh, leftPx, topPx, 0, 32);
        leftPx += 18;
        for (int i = 0; i < width; i++) {
            w.drawPart(drawMiddle, leftPx, topPx, 0, 32);
            leftPx += 7;
        }
        int end;
        // The end cap follows the same one-in-seven check as the other frames, so all the pieces
        // switch together.
        if (Game.frameCount % 7 == 0 && GameWorld.alertMode) {
            end = 50;
        } else {
            end = 47;
        }
        w.drawPart(end, leftPx, topPx, 0, 32);
        Font.drawText(text, textX, Game.screenHeight, 36);
    }

}
