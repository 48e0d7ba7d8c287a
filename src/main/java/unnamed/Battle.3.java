/*
 * Renders the battle screen each frame. drawScreen picks one of nine layouts from the static mode
 * field, and mode 2 also switches on currentState. All state lives in static fields, so values set
 * by other code or by one mode steer what later frames draw: mode 7 stores the item under its
 * cursor in highScore, and mode 8 reads it to build its detail view. Text is fetched by numeric
 * key through TextRenderer into reused Label fields. Red or normal text is chosen by switching
 * TextRenderer's image between Viewport.imageCache[1] and [0], and most branches set [0] again
 * afterward. Every path ends with one shared text box drawn last.
 */
package unnamed;

/**
 * Every field is static, so all users of this Scene share one copy of the state below.
 */
public final class Battle implements Scene {

    /**
     * Selects the layout drawScreen renders. Values 0 to 8 have cases; any other value draws only
     * the closing text box.
     */
    public static int mode = 0;
    public static int level;
    /**
     * Read only while mode is 2. Sub-state 0 shows the row list with an item popup, 1 shows the
     * list with a detail panel, 2 shows the placement grid on the map, and 3 to 5 draw a marker.
     */
    public static int currentState;
    public static int tickCount;
    /**
     * Row of the mode 2 list whose entries, cursorPos, costTable and levels are read. Those are
     * two-element arrays, so only 0 and 1 are in range.
     */
    public static int activeRow = 0;
    public static boolean dirty = false;
    /**
     * Dot counter for busy text in the row 1 popup. It climbs by one per draw while a timer runs
     * and returns to 0 once it reaches 75.
     */
    private static int animTick = 0;
    /**
     * While GameState.forced is set, the -2 icon in the first column of mode 7 is drawn only on
     * frames where this is true.
     */
    public static boolean blinkOn = true;
    public static int frameStep = 1;
    static short holdCounter;
    private static short dropSpeed;
    /**
     * Gates the warning texts in the row 0 popup: texts 914 and 908 replace the price line only
     * while this is above zero.
     */
    private static int baseY = 0;
    public static boolean hideOptions;
    private static int chosenLevel = 0;
    private static int countdown1B;
    private static int countdown2A;
    private static boolean flagA = false;

    /**
     * Passed to drawIcon as the item drawn at the cursor in the placement grid.
     */
    public static int focusIndex;
    private static byte[] gold = null;

    /**
     * Added to the cursor position before dividing by 8, so the placement outline snaps to the
     * tile that holds the shifted point.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * tileC and rowWidth give the placement outline size in tiles: tileC columns across and
     * rowWidth rows down.
     */
    private static int tileC;
    private static int rowWidth;

    public static short delayA;
    private static short delayC;
    public static short actionFlags = 0;
    public static int cursorX = 0;
    private static int dirtyCount = 0;
    private static Label currentMenu;

    public static byte colCursor;
    /**
     * Item id under the cursor row. It is written while mode 7 lists its rows and read by modes 7
     * and 8 for description keys; mode 8 also derives its slot from it.
     */
    private static int highScore = 0;

    /**
     * First slot that mode 7 lists. At 0 the fixed first row is visible; larger values scroll it
     * away and show the left arrow.
     */
    public static int bannerStep = 0;

    /**
     * Selected column, 0 or 1. It is the second index into gridState and into the cost key pairs,
     * and column 1 adds 5 to the description key offset.
     */
    public static int col = 0;
    /**
     * Cursor row among the at most four rows mode 7 shows. Row 0 with bannerStep 0 is the fixed
     * first row.
     */
    private static int pageIndex = 0;
    /**
     * Slot that mode 8 inspects when the fixed first row is selected; other rows derive the slot
     * from highScore.
     */
    public static int bonusScore = 0;

    /**
     * Set while mode 7 draws. hasLeftArrow is true when rows before bannerStep exist, and hasNext
     * is true when more than four rows remain.
     */
    private static boolean hasLeftArrow = false;
    private static boolean hasNext = false;

    /**
     * Indexed as gridState[slot][col]. The values -3, -2 and -1 select icon frames 2, 1 and 0. A
     * value of zero or more is progress toward a limit, drawn by clipping the full icon.
     */
    public static int[][] gridState;

    /**
     * Per faction and per slot, a key pair for column 0 and column 1, passed to
     * GameState.calcLimit with 0 for the cash cost and 1 for the gem cost. Slot 0 holds -1 pairs
     * because the first row uses fixed costs of 1000 or 3500 cash and 3 or 5 gems.
     */
    public static int[][][] kickOffsets = {{{-1, -1}, {5, 16}, {4, 15}, {3, 14}, {2, 13}, {1, 12}},
            {{-1, -1}, {10, 21}, {9, 20}, {8, 19}, {7, 18}, {6, 17}}};

    private static int blinkTick = 0;
    /**
     * entries[row][cell] is a code. Below 50 it indexes the tables directly. At 50 or more it
     * indexes after subtracting 50 and switches the popup to the name-only layout.
     */
    public static byte[][] entries;
    /**
     * levels[row] is the item count of a row; the popup is drawn only when it is above zero.
     */
    private static byte[] levels = new byte[2];
    /**
     * channelMasks[0] holds one bit per item id. Mode 7 lists a slot row, and counts it toward the
     * next arrow, only where bit 1 << itemId is set.
     */
    public static int[] channelMasks = new int[2];
    /**
     * 每行的光标选中位置(-1=无)
     */
    public static byte[] cursorPos = new byte[2];
    /**
     * 每行的滚动偏移
     */
    public static byte[] costTable = new byte[2];

    /**
     * navTable[0][faction][slot + 2] gives the item id for mode 7 slots 1 to 5. For faction 0,
     * slot 1 reads index 3 and gets 4.
     */
    public static byte[][][] navTable = {{{2, 1, 0, 4, 3, 2, 1, 0}, {5, 4, 3, 9, 8, 7, 6, 5}},
            {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}}};

    /**
     * Cells with an index below this use statTable and calcRange in the row 0 popup and are
     * checked against supply. The rest use buildingTable and calcPrice and are checked against
     * food.
     */
    private static int activeCount = 0;
    /**
     * Indexed by the reduced entry code. When the value divided by 14 is nonzero, the row 1 popup
     * uses its busy layout with animated dots and red text.
     */
    public static int[] cellTimers;
    public static int level2;
    public static int bannerHeight;
    public static boolean isLocked;
    /**
     * Shared across frames, so lookups write into existing labels. The popup keeps labelText from
     * the previous frame when its key is unchanged.
     */
    private static Label labelText = new Label("");
    private static Label subText = new Label("");
    private static Label costText = new Label("");
    /**
     * 上一次查找到 labelText 的文本key，避免重复查找
     */
    static int lastLabelKey = -1;

    /**
     * Draws the current frame by mode, each case combining field, list, panel and slot drawing.
     * Every mode finishes with the key 9 text box, so it sits on top of every layout.
     */
    public static void drawScreen(Canvas canvas) {
        switch (mode) {
            case 0:
                SlotPanel.paintSlots(canvas);
                break;
            // Mode 1 draws the field with its flag true, then the slots, then the banner on top.
            case 1:
                drawField(canvas, true);
                SlotPanel.paintSlots(canvas);
                drawBanner(canvas);
                break;
            case 2: {
                Canvas screen = canvas;
                // Sprite sheet 9 supplies the list background and the popup box pieces for mode 2.
                Animation sprite = Assets.sprites[9];

                switch (currentState) {
                    case 0: {
                        // List background: one header sprite, then one row sprite per visible row,
                        // 32 pixels apart from y 59.
                        sprite.drawSprite(3, Viewport.screenWidth, 25, 0);

                        for (int icon = 0; icon < Viewport.visibleRows; ++icon) {
                            sprite.drawSprite(165, Viewport.screenWidth, 59 + (icon << 5), 0);
                        }

                        drawCounter(activeRow);
                        drawRows(screen, activeRow, true);

                        // 用物品名称和价格绘制弹出框
                        int row = activeRow;
                        Canvas layer = screen;
                        Animation sprite2 = Assets.sprites[9];

                        // Popup for the selected cell of the active row. A cellIndex of -1 means
                        // nothing is selected. Subtracting the scroll offset in costTable gives
                        // the on-screen row.
                        byte cellIndex = cursorPos[row];
                        byte baseCost = costTable[row];
                        byte[] costRow = entries[row];
                        byte levelCount = levels[row];

                        int icon = 0;
                        Object placeholder = null;

                        if (cellIndex != -1 && levelCount > 0) {

                            // Shift binds looser than minus, so this is 75 + (cellIndex -
                            // baseCost) * 32. Cell 3 scrolled by 1 gives y 139.
                            int rowY = 75 + (cellIndex - baseCost << 5);
                            int labelOffset = 0;
                            int valueCost = 0;

                            int costIndex;
                            // Codes of 50 and above lose 50, so 53 and 3 both index entry 3. The
                            // raw code still decides the layout below.
                            int unitIndex = costIndex = costRow[cellIndex] < 50 ? costRow[cellIndex] : costRow[cellIndex] - 50;

                            // Row 0 picks a category text key into icon. Entries below activeCount
                            // read field 20 of a 22-wide statTable record; others read field 32 of
                            // a 34-wide buildingTable record, with the value 21 replaced by a
                            // faction-specific key.
                            if (row == 0) {
                                if (cellIndex < activeCount) {
                                    icon = 33 + GameState.statTable[unitIndex * 22 + 20];
                                } else if (GameState.buildingTable[unitIndex * 34 + 32] == 21) {
                                    if (GameState.faction == 0) {
                                        icon = 108;
                                    } else {
                                        icon = 105;
                                    }
                                } else {
                                    icon = 33 + GameState.buildingTable[unitIndex * 34 + 32];
                                }
                            }

                            // Name-only layout: the name key is offset by 35 on row 0 and 55 on
                            // row 1. valueCost stays 0 on this path.
                            if (costRow[cellIndex] >= 50) {
                                int spare = 0;
                                switch (row) {
                                    case 0:
                                        labelOffset = 35;
                                        break;
                                    case 1:
                                        labelOffset = 55;
                                        break;
                                    default:
                                        break;
                                }
                                // 仅在文本key变化时重新查找标签
                                if (lastLabelKey != labelOffset + unitIndex) {
                                    TextRenderer.lookupText(labelOffset + unitIndex, labelText);
                                    lastLabelKey = labelOffset + unitIndex;
                                }
                                TextRenderer.setImage(Viewport.imageCache[0]);

                                subText = new Label("").append(Viewport.textBuffer);

                                // Row 0 shows a category line, text 848 followed by the text
                                // picked into icon. Row 1 puts the icon text itself into costText.
                                if (row == 0) {
                                    TextRenderer.lookupText(848, costText);
                                    Label text = TextRenderer.lookupText(icon, (Label) null);
                                    costText = costText.append(text);
                                } else {
                                    TextRenderer.lookupText(icon, costText);
                                }
                            } else {

                                // Row 1 entries below 50 draw their own single box and leave the
                                // switch early, skipping the shared box further down.
                                if (row == 1) {
                                    // Widest text that fits beside the HUD edge; wider text, or
                                    // any busy text, is wrapped to this width.
                                    final int maxTextW = Viewport.hudY - 30 - 11;

                                    // The key is recorded every frame here, so the cache check in
                                    // the name-only layout sees a changed key after the selection
                                    // moves.
                                    TextRenderer.lookupText(costIndex + 55, labelText);
                                    lastLabelKey = costIndex + 55;

                                    int textW = TextRenderer.measureWidth(labelText) + 42;

                                    // A busy entry gets a separator and text 19 with one to three
                                    // dots driven by animTick. Under 25 it shows one dot, 25 to 49
                                    // two, 50 to 74 three; at 75 the counter resets and no dots
                                    // show for that frame.
                                    if (cellTimers[costIndex] / 14 != 0) {
                                        animTick++;

                                        labelText = labelText.append("|");

                                        Label text = TextRenderer.lookupText(19, (Label) null);

                                        if (animTick < 25) {
                                            text = text.append(".");
                                        } else if (animTick >= 25 && animTick < 50) {
                                            text = text.append("..");
                                        } else if (animTick >= 50 && animTick < 75) {
                                            text = text.append("...");
                                        } else {
                                            animTick = 0;
                                        }

                                        labelText = labelText.append(text);

                                        // The width is floored at text 19 plus three dots plus 42,
                                        // so the box does not shrink and grow as the dot count
                                        // changes.
                                        int minW;
                                        if ((minW = TextRenderer.measureWidth(TextRenderer.lookupText(19, (Label) null).append("..."))
                                                + 42) > textW) {
                                            textW = minW;
                                        }
                                    }

                                    if (cellTimers[costIndex] / 14 != 0) {
                                        TextRenderer.setImage(Viewport.imageCache[1]);
                                    } else {
                                        TextRenderer.setImage(Viewport.imageCache[0]);
                                    }

                                    // 绘制描述框
                                    int boxW;
                                    // The box grows in 10-pixel middle pieces. For example, textW
                                    // 100 gives boxW 55, segs 6 and boxRight 105, so the box
                                    // starts at hudY - 30 - 105 + 12.
                                    if ((boxW = textW - 22 - 23) < 0) {
                                        boxW = 0;
                                    }

                                    int segs = boxW / 10 + 1;
                                    int boxRight = 45 + segs * 10;
                                    int boxX = Viewport.hudY - 30 - boxRight + 12;
                                    rowY += 20;
                                    int textY = rowY - TextRenderer.lineHeight() / 2;

                                    // The left cap is drawn first, x moves 5 to the first middle,
                                    // each middle adds 10, and backing off 5 places the right cap.
                                    int segY = boxX + 22;
                                    sprite2.drawSprite(57, segY, rowY, 0);
                                    segY += 5;

                                    for (int seg = 0; seg < segs; seg++) {

                                        sprite2.drawSprite(58, segY, rowY, 0);

                                        segY += 10;
                                    }

                                    segY -= 5;
                                    sprite2.drawSprite(59, segY, rowY, 0);

                                    // Uses one line only when idle and narrower than maxTextW.
                                    // Otherwise wrapLines fills TextLayout.lineBreaks, and
                                    // lineBreaks[0] is passed on as the line count.
                                    if (cellTimers[costIndex] / 14 == 0
                                            && TextRenderer.measureWidth(labelText) < maxTextW) { // 单行文本
                                        TextRenderer.drawText(labelText, boxX + boxRight / 2 + 3, textY, 1);
                                    } else { // 多行文本
                                        TextRenderer.wrapLines(labelText, TextLayout.lineBreaks, maxTextW, (short) 124);
                                        TextRenderer.drawWrapped(labelText, TextLayout.lineBreaks, 1, TextLayout.lineBreaks[0],
                                                boxX + boxRight / 2 + 3, textY - TextRenderer.lineHeight() / 2, 1);
                                    }

                                    TextRenderer.setImage(Viewport.imageCache[0]);
                                    // This break leaves the currentState switch, not just the if
                                    // chain, so drawing resumes at the header and board.
                                    break;

                                } else if (row == 0) {
                                    // Row 0 price: entries below activeCount use calcRange with 15
                                    // and name keys from 105; the rest use calcPrice with 10 and
                                    // keys from 33.
                                    if (cellIndex < activeCount) {
                                        labelOffset = 105;
                                        valueCost = GameState.calcRange(costIndex, 15);
                                    } else {
                                        labelOffset = 33;
                                        valueCost = GameState.calcPrice(costIndex, 10);
                                    }
                                }

                                // Builds the name in labelText and the price line from text 101, a
                                // dollar sign and the formatted valueCost. The key is recorded so
                                // the next frame's cache check sees the current name.
                                TextRenderer.lookupText(labelOffset + unitIndex, labelText);
                                TextRenderer.lookupText(101, subText);
                                subText = subText.append("$");
                                subText = Gui.formatNumber(subText, valueCost, 0);
                                lastLabelKey = labelOffset + unitIndex;

                                if (row == 0) {
                                    TextRenderer.lookupText(848, costText);
                                    Label text2 = TextRenderer.lookupText(icon, (Label) null);
                                    costText = costText.append(text2);
                                }

                                // With baseY above zero, the price line is replaced by text 914
                                // when the treasury is short, and by 908 when the supply or food
                                // cap is reached. The cap message is applied last, so it wins when
                                // both hold.
                                if (valueCost > GameState.treasury && baseY > 0) {
                                    subText = TextRenderer.lookupText(914, subText);
                                }

                                if (cellIndex < activeCount) {
                                    if (GameState.supply >= GameState.supplyCap && baseY > 0) {
                                        subText = TextRenderer.lookupText(908, subText);
                                    }
                                } else {
                                    if (GameState.foodUsed + GameState.reserve >= GameState.foodCap
                                            && baseY > 0) {
                                        subText = TextRenderer.lookupText(908, subText);
                                    }
                                }

                                TextRenderer.setImage(Viewport.imageCache[0]);
                            }

                            // 计算描述框宽度
                            int a1 = TextRenderer.measureWidth(labelText);
                            // The shared box fits the wider of the name and price, plus the
                            // category line on row 0, capped at hudY - 52.
                            int a2 = TextRenderer.measureWidth(subText);
                            int a3 = TextRenderer.measureWidth(costText);

                            int maxW = a1 > a2 ? a1 : a2;

                            if (row == 0) {
                                maxW = maxW > a3 ? maxW : a3;
                            }

                            if (maxW > Viewport.hudY - 30 - 22) {
                                maxW = Viewport.hudY - 30 - 22;
                            }

                            int spareCount = 0;
                            int boxH;

                            // The -22 and +22 cancel, so boxH is maxW - 23. For example, maxW 80
                            // gives 57, five middle pieces and a boxRight2 of 95.
                            if ((boxH = maxW + 22 - 22 - 23) < 0) {
                                boxH = 0;
                            }

                            // 绘制描述框
                            int segCount = boxH / 10;
                            int boxRight2 = 45 + segCount * 10;
                            int boxX2 = Viewport.hudY - 30 - boxRight2;
                            int topY = Viewport.hudY - 30 - 11;

                            int leftIcon, midIcon, rightIcon;

                            // Row 0 uses a different box sprite set and moves its anchor two line
                            // heights down to make room for the category line.
                            if (row != 0) {
                                leftIcon = 97;
                                midIcon = 98;
                                rightIcon = 99;
                            } else {
                                leftIcon = 100;
                                midIcon = 101;
                                rightIcon = 102;

                                rowY += TextRenderer.lineHeight() << 1;
                            }

                            int textLeft;
                            // textLeft is the name baseline: half a line above rowY when valueCost
                            // is negative, a full line otherwise. valueCost only leaves 0 on the
                            // row 0 price path.
                            if (valueCost < 0) {
                                textLeft = rowY - TextRenderer.lineHeight() / 2;
                            } else {
                                textLeft = rowY - TextRenderer.lineHeight();
                            }

                            int iconY = boxX2 + 22 + 5;
                            sprite2.drawSprite(leftIcon, iconY, rowY, 0);
                            iconY += 5;

                            for (int k = 0; k < segCount; k++) {

                                sprite2.drawSprite(midIcon, iconY, rowY, 0);

                                iconY += 10;
                            }

                            iconY -= 5;
                            sprite2.drawSprite(rightIcon, iconY, rowY, 0);

                            // 绘制物品名称
                            int lineH = TextRenderer.lineHeight();

                            // Row 0 raises the name one more line. A price that wraps to more than
                            // one line raises it half a line plus 3, and other rows raise it half
                            // a line.
                            if (row == 0) {
                                textLeft -= lineH;
                            }

                            TextRenderer.wrapLines(subText, TextLayout.lineBreaks, topY, (short) 124);

                            if (TextLayout.lineBreaks[0] > 1) {
                                textLeft -= (lineH >> 1) + 3;
                            }

                            TextRenderer.wrapLines(labelText, TextLayout.lineBreaks, topY, (short) 124);

                            if (row != 0) {
                                textLeft -= lineH >> 1;
                            }

                            TextRenderer.drawWrapped(labelText, TextLayout.lineBreaks, 1, TextLayout.lineBreaks[0],
                                    boxX2 + boxRight2 / 2 + 3, textLeft, 1);

                            // The underline colour depends on faction. The bar is centred under
                            // the name, a1 plus 10 pixels wide and 2 high, one line below
                            // textLeft.
                            if (GameState.faction == 0) {
                                layer.setColor(3562435);
                            } else {
                                layer.setColor(10360856);
                            }

                            layer.drawRect(boxX2 + boxRight2 / 2 + 3 - a1 / 2 - 5, textLeft + lineH, a1 + 10, 2);
                            final int textBottom = textLeft + lineH;

                            TextRenderer.setImage(Viewport.imageCache[0]);

                            // The category line sits directly under the underline, and the price
                            // three lines lower.
                            if (valueCost >= 0) {
                                TextRenderer.wrapLines(costText, TextLayout.lineBreaks, topY, (short) 124);
                                TextRenderer.drawWrapped(costText, TextLayout.lineBreaks, 1, TextLayout.lineBreaks[0],
                                        boxX2 + boxRight2 / 2 + 3, textBottom, 1);

                                int subY = textBottom + lineH * 3;
                                // 不满足使用要求时用红色显示价格
                                if (valueCost > GameState.treasury
                                        || (cellIndex >= activeCount && GameState.foodUsed + GameState.reserve >= GameState.foodCap)
                                        || (cellIndex < activeCount && GameState.supply >= GameState.supplyCap)) {
                                    TextRenderer.setImage(Viewport.imageCache[1]);
                                }

                                // 绘制价格
                                TextRenderer.wrapLines(subText, TextLayout.lineBreaks, topY, (short) 124);
                                TextRenderer.drawWrapped(subText, TextLayout.lineBreaks, 1, TextLayout.lineBreaks[0],
                                        boxX2 + boxRight2 / 2 + 3, subY, 1);

                                TextRenderer.setImage(Viewport.imageCache[0]);
                            }
                        }
                        break;
                    }

                    // Detail view of the selected row: the same list background, rows drawn with
                    // the flag false, and a panel left of the right edge at the cursor row's
                    // height, with frameStep passed through.
                    case 1: {
                        sprite.drawSprite(3, Viewport.screenWidth, 25, 0);

                        for (int icon = 0; icon < Viewport.visibleRows; ++icon) {
                            sprite.drawSprite(165, Viewport.screenWidth, 59 + (icon << 5), 0);
                        }

                        drawCounter(activeRow);
                        drawRows(screen, activeRow, false);

                        Canvas layer = screen;
                        int rowY = 75 + (cursorPos[activeRow] - costTable[activeRow] << 5);
                        drawDetailPanel(Viewport.viewWidth - 105, rowY - 17 - 5 - 16, frameStep, layer, true);
                        break;
                    }

                    // Placement view. It shades and outlines every visible tile of type 1 whose
                    // 4x4 block flag byte has bit 8 set and that borders a tile of neither type 1
                    // nor type 12.
                    case 2: {
                        Canvas layer = screen;

                        screen.setColor(65280);
                        int spareA = 0, spareB = 0, spareC = 0, spareD = 0;
                        // 遍历可见瓦片，为与其他类型相邻的瓦片描边并填充
                        for (int tileY = Camera.originY / 8; tileY < (Camera.originY + Viewport.screenHeight) / 8; ++tileY) {
                            for (int tileX = Camera.originX / 8; tileX < (Camera.originX + Viewport.screenWidth) / 8; ++tileX) {
                                try {
                                    // Shift binds looser than addition, so the index is ((tileY /
                                    // 4 * cellsPerRow + tileX / 4) * 2) + 1: each 4x4 block has
                                    // two bytes, and the second is tested. For example, tile (9,
                                    // 6) with 10 blocks per row reads byte 25.
                                    byte rawPyf = TileMap.cellFlags[(tileY / 4 * TileMap.cellsPerRow + tileX / 4 << 1) + 1];
                                    if ((TileMap.tileTypes[tileY * TileMap.mapWidth + tileX] & 127) == 1 && (rawPyf & 8) != 0) {
                                        // edge stays true until the first bordering side fills the
                                        // tile, so each tile is filled once however many of its
                                        // sides get a line.
                                        boolean edge = true;
                                        int tid;
                                        if ((tid = TileMap.tileTypes[tileY * TileMap.mapWidth + (tileX - 1)] & 127) != 1
                                                && tid != 12) {
                                            layer.drawLine((tileX << 3) - Camera.originX,
                                                    (tileY << 3) - Camera.originY + Viewport.topMargin,
                                                    (tileX << 3) - Camera.originX,
                                                    (tileY + 1 << 3) - Camera.originY
                                                    + Viewport.topMargin); // 左侧线
                                            layer.setColor(52224);
                                            layer.fillRect((tileX << 3) - Camera.originX,
                                                    (tileY << 3) - Camera.originY + Viewport.topMargin, 8, 8);
                                            layer.setColor(65280);
                                            edge = false;
                                        }

                                        if ((tid = TileMap.tileTypes[tileY * TileMap.mapWidth + (tileX + 1)] & 127) != 1
                                                && tid != 12) {
                                            layer.drawLine((tileX + 1 << 3) - Camera.originX,
                                                    (tileY << 3) - Camera.originY + Viewport.topMargin,
                                                    (tileX + 1 << 3) - Camera.originX,
                                                    (tileY + 1 << 3) - Camera.originY
                                                    + Viewport.topMargin); // 右侧线

                                            if (edge) {
                                                layer.setColor(52224);

                                                layer.fillRect((tileX << 3) - Camera.originX,
                                                        (tileY << 3) - Camera.originY + Viewport.topMargin, 8, 8);
                                                layer.setColor(65280);
                                                edge = false;
                                            }
                                        }

                                        if ((tid = TileMap.tileTypes[(tileY - 1) * TileMap.mapWidth + tileX] & 127) != 1
                                                && tid != 12) {
                                            layer.drawLine((tileX << 3) - Camera.originX,
                                                    (tileY << 3) - Camera.originY + Viewport.topMargin,
                                                    (tileX + 1 << 3) - Camera.originX,
                                                    (tileY << 3) - Camera.originY + Viewport.topMargin); // 顶边
                                            if (edge) {
                                                layer.setColor(52224);

                                                layer.fillRect((tileX << 3) - Camera.originX,
                                                        (tileY << 3) - Camera.originY + Viewport.topMargin, 8, 8);
                                                layer.setColor(65280);
                                                edge = false;
                                            }
                                        }

                                        if ((tid = TileMap.tileTypes[(tileY + 1) * TileMap.mapWidth + tileX] & 127) != 1
                                                && tid != 12) {
                                            layer.drawLine((tileX << 3) - Camera.originX,
                                                    (tileY + 1 << 3) - Camera.originY + Viewport.topMargin,
                                                    (tileX + 1 << 3) - Camera.originX,
                                                    (tileY + 1 << 3) - Camera.originY + Viewport.topMargin); // 底边
                                            if (edge) {
                                                layer.setColor(52224);

                                                layer.fillRect((tileX << 3) - Camera.originX,
                                                        (tileY << 3) - Camera.originY + Viewport.topMargin, 8, 8);
                                                layer.setColor(65280);
                                            }
                                        }
                                    }
                                } catch (Throwable err) {
                                    // An index outside the tile arrays, such as a neighbour past
                                    // the map edge, ends that tile's work, and the scan goes on
                                    // with the next tile.
                                    err.getMessage();
                                }
                            }
                        }

                        Canvas layer2 = screen;

                        // 计算光标所在的瓦片位置
                        final int worldX = Cursor.posX;
                        final int worldY = Cursor.posY;
                        // The outline snaps to the tile that holds the cursor plus the offset. For
                        // example, cursor x 37 with offsetX 4 gives tile 5 and pixel 40.
                        int tileX = (worldX + offsetX) / 8;
                        int tileY = (worldY + offsetY) / 8;

                        final int px = tileX << 3;
                        int py = tileY << 3;

                        int spareE = 0;
                        int color = 65280;
                        // isAreaClear decides the colour; the red outline marks a blocked
                        // footprint.
                        if (!isAreaClear(worldX, worldY)) { // 区域被占用时显示红色
                            color = 16711680;
                        }

                        layer2.setColor(color);
                        int rowIdx = 0;

                        // For each of rowWidth rows and tileC columns, a 3x3 block of 8-pixel
                        // squares is drawn around the cell. Neighbouring blocks overlap, so a
                        // footprint 2 wide and 1 tall spans 4 by 3 tiles.
                        while (rowIdx < rowWidth) {
                            int cx = px;

                            for (int colIdx = 0; colIdx < tileC; cx += 8, ++colIdx) {
                                for (int gx = cx - 8; gx <= cx + 8; gx += 8) {
                                    for (int gy = py - 8; gy <= py + 8; gy += 8) {
                                        layer2.drawRect(gx - Camera.originX, gy - Camera.originY + Viewport.topMargin, 8, 8);
                                    }
                                }
                            }

                            ++rowIdx;
                            py += 8;
                        }

                        drawIcon(screen, focusIndex, Cursor.posX - Camera.originX, Cursor.posY - Camera.originY + Viewport.topMargin);
                        break;
                    }

                    case 3:

                        // Sub-states 3 to 5 share drawMarker, which is passed the sub-state
                        // number.
                        drawMarker(screen, 3);

                        break;

                    case 4:
                        drawMarker(screen, 4);

                        break;

                    case 5:
                        drawMarker(screen, 5);
                        break;

                    default:
                        break;
                }

                // After any sub-state, mode 2 draws the header, board, status and selection on
                // top, then the text 6 box and the slot panel.
                drawHeader();
                drawBoard(screen);
                drawStatus(screen);
                drawSelection(screen);
                drawTextBox(TextRenderer.lookupText(6, Gui.defaultLabel), true, 0, true, hideOptions, 0);
                SlotPanel.paintSlots(canvas);
                break;
            }

            case 3: {
                drawField(canvas, false);

                Object placeholder = null;
                Canvas screen = canvas;
                // The info panel follows the cursor but stays at least 32 pixels from the left, 96
                // from the right, 96 from the top and 90 from the bottom. If the view is too small
                // for both, the right and bottom limits win.
                int px = 0 + Cursor.posX - Camera.originX;
                int py = Viewport.topMargin + Cursor.posY - Camera.originY;
                if (px < 32) {
                    px = 32;
                }

                if (px > Viewport.viewWidth - 96) {
                    px = Viewport.viewWidth - 96;
                }

                if (py < 96) {
                    py = 96;
                }

                if (py > Viewport.viewHeight - 90) {
                    py = Viewport.viewHeight - 90;
                }

                drawDetailPanel(px, py, GameState.selectedIndex, screen, false);
                SlotPanel.paintSlots(canvas);
                drawTextBox(TextRenderer.lookupText(6, Gui.defaultLabel), true, 0, true, true, 0);
                break;
            }

            case 4:
                // While isLocked is set, mode 4 skips the board layers and draws only the slots,
                // banner and overlay.
                if (!isLocked) {
                    drawSelection(canvas);
                    drawHeader();
                    drawBoard(canvas);
                    drawStatus(canvas);
                }
                SlotPanel.paintSlots(canvas);
                drawBanner(canvas);
                Overlay.draw(canvas);
                break;

            case 5:
                SlotPanel.paintSlots(canvas);
                drawBanner(canvas);
                // The text 14 box appears only with cheatsEnabled set, alertTimer at 0 and the Gui
                // cooldown spent.
                if (GameState.cheatsEnabled && GameState.alertTimer == 0 && Gui.cooldown <= 0) {
                    drawTextBox(TextRenderer.lookupText(14, Gui.defaultLabel), true, 0, true, true, 0);
                }
                break;

            case 6:
                renderGameView(canvas, false, false);
                SlotPanel.paintSlots(canvas);
                break;

            case 7: {

                // Two-column list of up to four rows from slot bannerStep onward. It shows the
                // fixed first row only when bannerStep is 0, and other slots only if their item
                // bit is set in channelMasks[0].
                Canvas screen = canvas;
                TextRenderer.setImage(Viewport.imageCache[0]);
                Label text = TextRenderer.lookupText(765, new Label(""));
                drawPanel(screen, text);
                drawFrame(screen, 1);
                // This clip keeps rows inside the list area, from y 40 and 225 pixels tall; each
                // clip used for a partial icon is reset to the full screen afterward.
                screen.setClip(0, 40, Viewport.screenWidth, 225);
                int headerY = 31;
                // Column headers, texts 766 to 768, sit 54 pixels apart. With bannerStep 0 they
                // move 46 pixels down, one row height.
                if (bannerStep == 0) {
                    headerY += 46;
                }

                for (int i = 0; i < 3; i++) {
                    text = TextRenderer.lookupText(i + 766, text);
                    TextRenderer.drawText(text, 40 + i * 54, headerY + 31 - 2, 1);
                }

                Object placeholder = null;
                Animation icons;
                if (GameState.faction == 0) {
                    icons = Assets.sprites[38];
                } else {
                    icons = Assets.sprites[21];
                }

                int shown = 0;

                int itemId = 0;

                // shown counts the rows drawn and places each at 75 + shown * 46; the loop stops
                // once four rows are drawn.
                for (int slot = bannerStep; slot < 6; slot++) {
                    itemId = 0;
                    icons.setFrame(1);
                    if (slot - 1 >= 0) {
                        itemId = navTable[0][GameState.faction][slot + 3 - 1];
                    }

                    // The fixed first row uses icons 13 and 14, with limits 1000 and 3500. Frame 2
                    // plus overlay sprite 8 marks -3; frames 1 and 0 mark -2 and -1.
                    if (bannerStep == 0 && slot == 0) {
                        if (GameState.upgradeLevel < 1) {
                            icons.setFrame(2);
                        }

                        if (gridState[bannerStep][0] == -3) {
                            icons.setFrame(2);
                            icons.drawSprite(13, 94, 92, 0);
                            icons.drawSprite(8, 95, 90, 0);
                        } else if (gridState[bannerStep][0] == -2) {
                            icons.setFrame(1);
                            icons.drawSprite(13, 94, 92, 0);
                        } else if (gridState[bannerStep][0] == -1) {
                            icons.setFrame(0);
                            icons.drawSprite(13, 94, 92, 0);
                        } else if (gridState[bannerStep][0] > -1) {
                            icons.setFrame(1);
                            icons.drawSprite(13, 94, 92, 0);

                            icons.setFrame(0);
                            // Progress is drawn as the frame 1 icon, then the frame 0 icon through
                            // a clip that narrows as the value grows. Width 22 - 22 * g / 1000 + 5
                            // gives 27 at 0, 16 at 500 and 5 at 1000.
                            screen.setClip(81, 79, 22 - 22 * gridState[bannerStep][0] / 1000 + 5, 27);

                            icons.drawSprite(13, 94, 92, 0);
                            screen.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                        }

                        // The second column is drawn as -3 while upgradeLevel is 0, whatever its
                        // state.
                        if (GameState.upgradeLevel == 0 || gridState[bannerStep][1] == -3) {
                            icons.setFrame(2);
                            icons.drawSprite(14, 148, 92, 0);
                            icons.drawSprite(8, 149, 90, 0);
                        } else if (gridState[bannerStep][1] == -2) {
                            icons.setFrame(1);
                            icons.drawSprite(14, 148, 92, 0);
                        } else if (gridState[bannerStep][1] == -1) {
                            icons.setFrame(0);
                            icons.drawSprite(14, 148, 92, 0);
                        } else if (gridState[bannerStep][1] > -1) {
                            icons.setFrame(1);
                            icons.drawSprite(14, 148, 92, 0);
                            icons.setFrame(0);
                            screen.setClip(135, 79, 22 - 22 * gridState[bannerStep][1] / 3500 + 5, 27);
                            icons.drawSprite(14, 148, 92, 0);
                            screen.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                        }

                        shown++;
                    } else if ((channelMasks[0] & 1 << itemId) != 0) {
                        icons.drawSprite(itemId % 5 + 15, 41, 75 + shown * 46 + 13 + 4, 0);
                        text = TextRenderer.lookupText(itemId + 33, text);
                        TextRenderer.drawText(text, 41, 75 + shown * 46 + 27 + 4 + 2, 1);
                        if (shown == pageIndex) {
                            highScore = itemId;
                        }

                        // && binds tighter than ||, so a column is drawn by its state when
                        // upgradeLevel reaches 1 and it is not -3, or when it is -1 at any level.
                        // Otherwise it gets frame 2 plus overlay sprite 8.
                        if (GameState.upgradeLevel >= 1 && gridState[slot][0] != -3 || gridState[slot][0] == -1) {
                            if (gridState[slot][0] == -2) {
                                icons.setFrame(1);

                                // In state -2 the icon always shows when GameState.locked is set
                                // or allowed is clear. Otherwise it blinks with blinkOn, but only
                                // while forced is set.
                                if (GameState.locked || !GameState.allowed) {

                                    icons.drawSprite(itemId % 5 + 41, 93, 75 + shown * 46 + 13 + 4, 0);
                                } else if (GameState.forced) {
                                    if (blinkOn) {

                                        icons.drawSprite(itemId % 5 + 41, 93, 75 + shown * 46 + 13 + 4, 0);
                                    }
                                } else {

                                    icons.drawSprite(itemId % 5 + 41, 93, 75 + shown * 46 + 13 + 4, 0);
                                }
                            } else if (gridState[slot][0] == -1) {
                                icons.setFrame(0);
                                icons.drawSprite(itemId % 5 + 41, 93, 75 + shown * 46 + 13 + 4, 0);
                            } else if (gridState[slot][0] > -1) {
                                icons.setFrame(1);
                                icons.drawSprite(itemId % 5 + 41, 93, 75 + shown * 46 + 13 + 4, 0);
                                icons.setFrame(0);

                                int limit = GameState.calcLimit(kickOffsets[GameState.faction][slot][0], 0);
                                // The limit comes from calcLimit with the column's cash key; clip
                                // width 24 - 24 * g / limit + 5 runs from 29 at 0 down to 5 at the
                                // limit.
                                screen.setClip(80, 75 + shown * 46 + 4, 24 - 24 * gridState[slot][0] / limit + 5, 27);
                                icons.drawSprite(itemId % 5 + 41, 93, 75 + shown * 46 + 13 + 4, 0);
                                screen.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                            }
                        } else {
                            icons.setFrame(2);
                            icons.drawSprite(itemId % 5 + 41, 93, 75 + shown * 46 + 13 + 4, 0);
                            icons.drawSprite(8, 94, 75 + shown * 46 + 13 + 4 + 2, 0);
                        }

                        // The second column needs upgradeLevel 2 rather than 1, and its icons
                        // start at 46.
                        if (GameState.upgradeLevel >= 2 && gridState[slot][1] != -3 || gridState[slot][1] == -1) {
                            if (gridState[slot][1] == -2) {
                                icons.setFrame(1);
                                icons.drawSprite(itemId % 5 + 46, 147, 75 + shown * 46 + 13 + 4, 0);
                            } else if (gridState[slot][1] == -1) {
                                icons.setFrame(0);
                                icons.drawSprite(itemId % 5 + 46, 147, 75 + shown * 46 + 13 + 4, 0);
                            } else if (gridState[slot][1] > -1) {
                                icons.setFrame(1);
                                icons.drawSprite(itemId % 5 + 46, 147, 75 + shown * 46 + 13 + 4, 0);
                                icons.setFrame(0);
                                int limit = GameState.calcLimit(kickOffsets[GameState.faction][slot][1], 0);
                                screen.setClip(134, 75 + shown * 46 + 4, 24 - 24 * gridState[slot][1] / limit + 5, 27);
                                icons.drawSprite(itemId % 5 + 46, 147, 75 + shown * 46 + 13 + 4, 0);
                                screen.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                            }
                        } else {
                            icons.setFrame(2);
                            icons.drawSprite(itemId % 5 + 46, 147, 75 + shown * 46 + 13 + 4, 0);
                            icons.drawSprite(8, 148, 75 + shown * 46 + 13 + 4 - 2, 0);
                        }

                        shown++;
                    }

                    if (shown == 4) {
                        break;
                    }
                }

                // The cursor frame flips every two frames. Its x centres on column col at 40 +
                // (col + 1) * 54 - 14, and its y follows pageIndex.
                Assets.sprites[9].drawSpriteFrame(16, Viewport.frameCount / 2 % 2, 40 + (col + 1) * 54 - 13 - 1,
                        75 + pageIndex * 46 + 4 - 1, 0);
                // itemId still holds the last loop value, so the selected row's id is taken from
                // highScore. The fixed first row instead uses texts 741 and 742.
                if (bannerStep != 0 || pageIndex != 0) {
                    itemId = highScore;
                }

                // The description key is 780 + itemId % 5, plus 5 for column 1 and 20 for faction
                // 1. For example, item 7 in column 1 for faction 1 gives 780 + 2 + 25 = 807.
                int textOffset = 0;
                if (col == 1) {
                    textOffset += 5;
                }

                if (GameState.faction == 1) {
                    textOffset += 20;
                }

                Label desc;
                if (bannerStep == 0 && pageIndex == 0) {
                    desc = TextRenderer.lookupText(741 + col, text);
                } else {
                    desc = TextRenderer.lookupText(780 + itemId % 5 + textOffset, text);
                }

                // 过长的说明文字滚动显示
                screen.setClip(26, 275, 129, TextRenderer.lineHeight() + 4);
                // x = 151 - blinkTick % (width + 125), so a 200-pixel text starts at 151 and
                // slides to -173 before starting over. Short text is centred at 88.
                if (TextRenderer.measureWidth(desc) > 125) {
                    TextRenderer.drawText(desc, 151 - blinkTick % (TextRenderer.measureWidth(desc) + 125), 277, 0);
                } else {
                    TextRenderer.drawText(desc, 88, 277, 1);
                }

                screen.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);

                if (bannerStep > 0) {
                    Assets.sprites[9].drawSprite(166, 165, 50, 0);
                    hasLeftArrow = true;
                } else {
                    hasLeftArrow = false;
                }

                // remaining starts at 1 for the row at bannerStep and adds each later slot whose
                // bit is set. Above four rows, the down arrow shows and hasNext is set.
                int remaining = 1;

                for (int next = bannerStep + 1; next < 6; next++) {

                    byte nextId = navTable[0][GameState.faction][next + 3 - 1];
                    if ((channelMasks[0] & 1 << nextId) != 0) {
                        remaining++;
                    }
                }

                if (remaining > 4) {
                    Assets.sprites[9].drawSprite(103, 165, 249, 0);
                    hasNext = true;
                } else {
                    hasNext = false;
                }

                drawTextBox(TextRenderer.lookupText(6, Viewport.textBuffer), true, 0, true, true, 0);
                SlotPanel.paintSlots(canvas);
                break;
            }

            case 8: {

                // Detail for the cell at pageIndex and col: its state, costs, progress icon and
                // description. affordable drops to 0 on any red text, and progress becomes 0 only
                // for a running value.
                Canvas screen = canvas;

                int affordable = 1;
                int itemId = -1;
                int spare = 0;
                int progress = -1;
                int spare2 = 0;

                Label title = new Label("");
                Object placeholder = null;

                // The slot is derived from the selected item: highScore 7 gives 5 - 2 = 3, so ids
                // map to slots 1 to 5. The fixed first row takes bonusScore instead.
                int slot = 5 - (highScore % 5);
                if (bannerStep == 0 && pageIndex == 0) {
                    slot = bonusScore;

                } else {
                    // Item rows print header 775 for column 0 or 774 for column 1, wrapped to 170
                    // pixels at y 100.
                    if (col == 0) {
                        title = TextRenderer.lookupText(775, title);
                    } else {
                        title = TextRenderer.lookupText(774, title);
                    }

                    TextLayout.wrappedLines = TextRenderer.wrapLines(title, TextLayout.wrappedLines, 170, (short) 124);
                    TextRenderer.drawWrapped(title, TextLayout.wrappedLines, 1, TextLayout.wrappedLines[0], 5, 100, 0);
                }

                if (bannerStep != 0 || pageIndex != 0) {
                    itemId = highScore;
                }

                int textOffset = 0;
                if (col == 1) {
                    textOffset += 5;
                }

                if (GameState.faction == 1) {
                    textOffset += 20;
                }

                TextRenderer.setImage(Viewport.imageCache[0]);

                int descKey = 780 + itemId % 5 + textOffset;

                Label desc;
                if (slot == 0) {
                    desc = TextRenderer.lookupText(741 + col, title);
                    if (col != 0) {}
                } else {
                    desc = TextRenderer.lookupText(descKey, title);
                }

                drawPanel(screen, desc);

                Object placeholder2 = null;
                Animation icons;
                if (GameState.faction == 0) {
                    icons = Assets.sprites[38];
                } else {
                    icons = Assets.sprites[21];
                }

                int frame;
                // The fixed first row gates column col on upgradeLevel >= col and costs 1000 or
                // 3500 cash with 3 or 5 gems. Item rows gate on col + 1 and read both costs from
                // calcLimit.
                if (bannerStep == 0 && pageIndex == 0) {
                    if (gridState[slot][col] == -3) {
                        frame = 2;
                        desc = TextRenderer.lookupText(862, desc);
                        drawFrame(screen, 1);
                        TextRenderer.setImage(Viewport.imageCache[1]);
                        affordable = 0;

                        screen.setClip(26, 275, 129, TextRenderer.lineHeight() + 4);
                        if (TextRenderer.measureWidth(desc) > 125) {
                            TextRenderer.drawText(desc, 151 - blinkTick % (TextRenderer.measureWidth(desc) + 125), 277, 0);
                        } else {
                            TextRenderer.drawText(desc, 88, 277, 1);
                        }
                    } else if (gridState[slot][col] == -2 && GameState.upgradeLevel < col) {
                        frame = 2;
                        // The lock message appends the required level as a number: col + 1 here
                        // and col + 2 for item rows, matching each upgradeLevel test.
                        desc = TextRenderer.lookupText(100, desc)
                                .append(TextRenderer.lookupText(858, (Label) null)).append(new Label("").append(col + 1));
                        drawFrame(screen, 1);
                        TextRenderer.setImage(Viewport.imageCache[1]);
                        affordable = 0;

                        screen.setClip(26, 275, 129, TextRenderer.lineHeight() + 4);
                        if (TextRenderer.measureWidth(desc) > 125) {
                            TextRenderer.drawText(desc, 151 - blinkTick % (TextRenderer.measureWidth(desc) + 125), 277, 0);
                        } else {
                            TextRenderer.drawText(desc, 88, 277, 1);
                        }
                    } else if (gridState[slot][col] == -2) {
                        frame = 1;
                        drawFrame(screen, 1);
                        int cost;
                        if (col == 0) {
                            cost = 1000;
                        } else {
                            cost = 3500;
                        }

                        // Each cost is checked separately; a short one turns its number red and
                        // clears affordable.
                        if (cost > GameState.treasury) {
                            TextRenderer.setImage(Viewport.imageCache[1]);
                            affordable = 0;
                        } else {
                            TextRenderer.setImage(Viewport.imageCache[0]);
                        }

                        Assets.sprites[9].drawSprite(96, 48, 280, 0);
                        Gui.drawNumber(cost, 68, 277);
                        int gemCost;
                        if (col == 0) {
                            gemCost = 3;
                        } else {
                            gemCost = 5;
                        }

                        if (gemCost > GameState.gems) {
                            TextRenderer.setImage(Viewport.imageCache[1]);
                            affordable = 0;
                        } else {
                            TextRenderer.setImage(Viewport.imageCache[0]);
                        }

                        Assets.sprites[9].drawSprite(104, 110, 280, 0);
                        Gui.drawNumber(gemCost, 130, 277);
                    } else if (gridState[slot][col] > -1) {
                        frame = 1;
                        progress = 0;
                        desc = TextRenderer.lookupText(861, desc);
                        drawFrame(screen, 1);
                        TextRenderer.setImage(Viewport.imageCache[0]);

                        screen.setClip(26, 275, 129, TextRenderer.lineHeight() + 4);
                        if (TextRenderer.measureWidth(desc) > 125) {
                            TextRenderer.drawText(desc, 151 - blinkTick % (TextRenderer.measureWidth(desc) + 125), 277, 0);
                        } else {
                            TextRenderer.drawText(desc, 88, 277, 1);
                        }
                    } else {
                        frame = 0;
                        desc = TextRenderer.lookupText(860, desc);
                        drawFrame(screen, 1);
                        TextRenderer.setImage(Viewport.imageCache[0]);

                        screen.setClip(26, 275, 129, TextRenderer.lineHeight() + 4);
                        if (TextRenderer.measureWidth(desc) > 125) {
                            TextRenderer.drawText(desc, 151 - blinkTick % (TextRenderer.measureWidth(desc) + 125), 277, 0);
                        } else {
                            TextRenderer.drawText(desc, 88, 277, 1);
                        }
                    }
                } else if (gridState[slot][col] == -3) {
                    frame = 2;
                    desc = TextRenderer.lookupText(862, desc);
                    drawFrame(screen, 1);
                    TextRenderer.setImage(Viewport.imageCache[1]);
                    affordable = 0;

                    screen.setClip(26, 275, 129, TextRenderer.lineHeight() + 4);
                    if (TextRenderer.measureWidth(desc) > 125) {
                        TextRenderer.drawText(desc, 151 - blinkTick % (TextRenderer.measureWidth(desc) + 125), 277, 0);
                    } else {
                        TextRenderer.drawText(desc, 88, 277, 1);
                    }
                } else if (gridState[slot][col] == -2 && GameState.upgradeLevel < col + 1) {
                    frame = 2;
                    desc = TextRenderer.lookupText(100, desc)
                            .append(TextRenderer.lookupText(858, (Label) null)).append(new Label("").append(col + 2));
                    drawFrame(screen, 1);
                    TextRenderer.setImage(Viewport.imageCache[1]);
                    affordable = 0;

                    screen.setClip(26, 275, 129, TextRenderer.lineHeight() + 4);
                    if (TextRenderer.measureWidth(desc) > 125) {
                        TextRenderer.drawText(desc, 151 - blinkTick % (TextRenderer.measureWidth(desc) + 125), 277, 0);
                    } else {
                        TextRenderer.drawText(desc, 88, 277, 1);
                    }
                } else if (gridState[slot][col] == -2) {
                    frame = 1;
                    int cost = GameState.calcLimit(kickOffsets[GameState.faction][slot][col], 0);
                    drawFrame(screen, 1);
                    if (cost > GameState.treasury) {
                        TextRenderer.setImage(Viewport.imageCache[1]);
                        affordable = 0;
                    } else {
                        TextRenderer.setImage(Viewport.imageCache[0]);
                    }

                    Assets.sprites[9].drawSprite(96, 48, 280, 0);
                    Gui.drawNumber(cost, 68, 277);
                    int gemCost;
                    if ((gemCost = GameState.calcLimit(kickOffsets[GameState.faction][slot][col], 1)) > GameState.gems) {
                        TextRenderer.setImage(Viewport.imageCache[1]);
                        affordable = 0;
                    } else {
                        TextRenderer.setImage(Viewport.imageCache[0]);
                    }

                    Assets.sprites[9].drawSprite(104, 110, 280, 0);
                    Gui.drawNumber(gemCost, 130, 277);
                } else if (gridState[slot][col] > -1) {
                    frame = 1;
                    progress = 0;
                    desc = TextRenderer.lookupText(861, desc);
                    drawFrame(screen, 1);
                    TextRenderer.setImage(Viewport.imageCache[0]);

                    screen.setClip(26, 275, 129, TextRenderer.lineHeight() + 4);
                    if (TextRenderer.measureWidth(desc) > 125) {
                        TextRenderer.drawText(desc, 151 - blinkTick % (TextRenderer.measureWidth(desc) + 125), 277, 0);
                    } else {
                        TextRenderer.drawText(desc, 88, 277, 1);
                    }
                } else {
                    frame = 0;
                    desc = TextRenderer.lookupText(860, desc);
                    drawFrame(screen, 1);
                    TextRenderer.setImage(Viewport.imageCache[0]);

                    screen.setClip(26, 275, 129, TextRenderer.lineHeight() + 4);
                    if (TextRenderer.measureWidth(desc) > 125) {
                        TextRenderer.drawText(desc, 151 - blinkTick % (TextRenderer.measureWidth(desc) + 125), 277, 0);
                    } else {
                        TextRenderer.drawText(desc, 88, 277, 1);
                    }
                }

                screen.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);

                // fillMax is the same limit used for the cost, 1000 or 3500 on slot 0 and
                // calcLimit otherwise, and it scales the progress clip.
                int fillMax;
                if (slot == 0) {
                    if (col == 0) {
                        fillMax = 1000;
                    } else {
                        fillMax = 3500;
                    }
                } else {
                    fillMax = GameState.calcLimit(kickOffsets[GameState.faction][slot][col], 0);
                }

                icons.setFrame(frame);
                // Slot 0 with pageIndex 0 shows column icon 13 or 14 at x 90. Other rows show the
                // column icon at 120 and the item icon at 75. A running value is clipped as in the
                // list, from x 77 or 107.
                if (slot == 0 && pageIndex == 0) {
                    if (progress != -1) {
                        icons.setFrame(1);
                        icons.drawSprite(13 + col, 90, 57, 0);
                        icons.setFrame(0);
                        screen.setClip(77, 44, 22 - 22 * gridState[slot][col] / fillMax + 5, 27);
                        icons.drawSprite(13 + col, 90, 57, 0);
                        screen.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                    } else {
                        icons.drawSprite(13 + col, 90, 57, 0);
                    }
                } else {
                    if (progress != -1) {
                        icons.setFrame(1);
                        icons.drawSprite(itemId % 5 + 41 + col * 5, 120, 57, 0);
                        icons.setFrame(0);
                        screen.setClip(107, 44, 22 - 22 * gridState[slot][col] / fillMax + 5, 27);
                        icons.drawSprite(itemId % 5 + 41 + col * 5, 120, 57, 0);
                        screen.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
                    } else {
                        icons.drawSprite(itemId % 5 + 41 + col * 5, 120, 57, 0);
                    }

                    icons.setFrame(0);
                    icons.drawSprite(itemId % 5 + 15, 75, 57, 0);
                }

                TextRenderer.setImage(Viewport.imageCache[0]);
                // The info text is 779 followed by 856 + col for the first row, or by 790 + itemId
                // % 5 + textOffset for item rows.
                Label prefix = TextRenderer.lookupText(779, desc);
                Label info;
                if (bannerStep == 0 && pageIndex == 0) {
                    info = prefix.append(TextRenderer.lookupText(856 + col, (Label) null));
                } else {
                    info = prefix.append(TextRenderer.lookupText(790 + itemId % 5 + textOffset, (Label) null));
                }

                TextLayout.wrappedLines = TextRenderer.wrapLines(info, TextLayout.wrappedLines, 170, (short) 124);
                TextRenderer.drawWrapped(info, TextLayout.wrappedLines, 1, TextLayout.wrappedLines[0], 5, 100, 0);
                // The prompt shows only for a -2 cell that the level allows and that both costs
                // cover. It uses imageCache[1] on every third frame and picks text 820 or 821 by
                // checking cash and gems again.
                if ((GameState.upgradeLevel > col || GameState.upgradeLevel == col && bannerStep == 0 && pageIndex == 0)
                        && gridState[slot][col] == -2 && affordable == 1) {
                    if (Viewport.frameCount % 3 == 0) {
                        TextRenderer.setImage(Viewport.imageCache[1]);
                    } else {
                        TextRenderer.setImage(Viewport.imageCache[0]);
                    }

                    int needCash;
                    int needGems;
                    if (bannerStep == 0 && pageIndex == 0) {
                        if (col == 0) {
                            needCash = 1000;
                            needGems = 3;
                        } else {
                            needCash = 3500;
                            needGems = 5;
                        }
                    } else {
                        needCash = GameState.calcLimit(kickOffsets[GameState.faction][slot][col], 0);
                        needGems = GameState.calcLimit(kickOffsets[GameState.faction][slot][col], 1);
                    }

                    if (needCash <= GameState.treasury && needGems <= GameState.gems) {
                        TextRenderer.drawText(TextRenderer.lookupText(820, Gui.defaultLabel), 90, 220, 1);
                    } else {
                        TextRenderer.drawText(TextRenderer.lookupText(821, Gui.defaultLabel), 90, 220, 1);
                    }
                }

                drawTextBox(TextRenderer.lookupText(6, Viewport.textBuffer), true, 0, true, true, 0);
                break;
            }

            default:
                break;
        }

        // Every mode reaches this line, so the key 9 box is drawn over whatever the mode drew.
        drawTextBox(TextRenderer.lookupText(9, Gui.defaultLabel), false, 0, true, true, 0);
    }
}
