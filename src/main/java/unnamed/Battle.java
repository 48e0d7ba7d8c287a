/*
 * Holds the static state of a multi-mode touch screen, resets it at two depths, and turns taps
 * into synthetic key presses on Game.input. resetSlots clears the per-side slot state. resetAll
 * calls it, then rebuilds masks, timers and grids. handleTap picks a layout from mode, and in mode
 * 2 from currentState, and works out which region a point falls in. It then presses and releases
 * the matching key bit, or changes cursor, tier or page fields directly. The two-element arrays
 * levels, cursorPos, costTable and channelMasks are all indexed by a side or row value of 0 or 1.
 */
package unnamed;

public final class Battle implements LayoutConstants {

    /**
     * Chooses the tap layout in handleTap; only values 1 to 8 are handled, and any other value
     * consumes nothing.
     */
    public static int     mode            = 0;
    public static int     level           = 0;
    /**
     * Only read in mode 2, where 0 and 1 have tap layouts and 2 to 5 consume nothing.
     */
    public static int     currentState    = 0;
    public static int     tickCount       = 0;
    /**
     * Indexes levels, cursorPos and costTable in mode 2, so it must be 0 or 1.
     */
    public static int     activeRow       = 0;
    public static boolean dirty           = false;
    private static int     cursorX2        = -1;
    private static int     bitMaskA        = -1;
    private static int     animTick        = 0;
    public static int     phase           = 0;
    public static boolean blinkOn         = true;
    /**
     * One-based row of the three-row menu in mode 2 state 1, set to 1, 2 or 3 by taps there.
     */
    public static int     frameStep       = 1;
    private static boolean active         = false;
    static short holdCounter    = 0;
    private static short dropSpeed;
    private static boolean hasMoved       = false;
    private static int cooldown        = 0;
    private static int baseY           = 0;
    private static int flagBits        = 0;
    public static boolean hideOptions     = false;
    private static int chosenLevel     = 0;
    private static int bonusCount      = 0;
    private static int comboTimer      = 0;
    private static int countdown1B     = 0;
    private static int countdown2A     = 0;
    private static int countdown2B     = 0;
    private static boolean flagA          = false;
    private static boolean flagB          = false;
    public static int focusIndex     = 0;
    private static byte[]  gold            = null;
    private static int offsetX         = 0;
    private static int offsetY         = 0;
    private static int tileC           = 0;
    private static int rowWidth        = 0;
    private static int frameIndex      = 0;
    public static int drawMode        = 0;
    public static int lastMove         = -1;
    public static short delayA;
    private static short delayB;
    private static short delayC;
    private static short delayD;
    public static short extraCount      = 0;
    public static short actionFlags     = 0;
    private static int cursorY         = 0;
    private static int cursorX         = 0;
    private static int animFrame       = 0;
    public static int cursorIndex      = 0;
    private static boolean pendingSave    = false;
    private static short inputTimeout    = 14;
    public static boolean cancelLock      = false;
    private static boolean highlightEnabled = false;
    private static int maxSlots        = 6;
    private static int minX            = 0;
    private static int minY            = 0;
    private static int maxX            = 0;
    private static int dirtyCount      = 0;
    public static int frameCount       = 0;
    private static Label currentMenu      = null;
    private static int menuCursor      = 0;
    /**
     * resetSlots only clears elements 0 and 3 of this array.
     */
    private static int[] queue            = new int[6];
    private static int activeTab;
    private static int nextTargetX     = 0;
    private static int lastSlot;
    private static int lastPage;
    public static boolean isMuted         = false;
    public static byte playerOneBid    = 0;
    public static byte colCursor       = 0;
    public static byte cellCursor      = 0;
    private static int highlightTimer  = 0;
    private static int animFrame1      = 0;
    private static int animStep;
    public static int bottomMenuId    = 663;
    private static int highScore       = 0;
    public static int bannerStep      = 0;
    public static int col               = 0;
    private static int pageIndex          = 0;
    public static int bonusScore      = 0;
    private static boolean hasLeftArrow   = false;
    private static boolean hasNext        = false;
    /**
     * Allocated as 6 by 2 by resetAll, with every cell set to -2.
     */
    public static int[][] gridState       = null;
    public static int[][][] kickOffsets      = {
            {{-1,-1},{5,16},{4,15},{3,14},{2,13},{1,12}},
            {{-1,-1},{10,21},{9,20},{8,19},{7,18},{6,17}}
    };
    private static int blinkTick       = 0;
    public static byte[][] entries         = null;
    /**
     * levels[activeRow] caps how many list rows accept taps in mode 2 state 0.
     */
    private static byte[] levels         = new byte[2];
    /**
     * Bit sets rebuilt from GameWorld masks on every reset; mode 7 counts selected bits of
     * channelMasks[0].
     */
    public static int[] channelMasks   = new int[2];
    public static byte[] cursorPos      = new byte[2];
    /**
     * Added to a tapped visible row index to get the absolute cursor target in mode 2 state 0.
     */
    public static byte[] costTable    = new byte[2];
    /**
     * In mode 7, entries 3 to 7 of navTable[0][GameWorld.side] give the bit positions counted in
     * channelMasks[0]; side must be 0 or 1.
     */
    public static byte[][][] navTable   = {
            {{2,1,0, 4,3,2,1,0},{5,4,3, 9,8,7,6,5}},
            {{0,1,2,3,4,5,6,7},{8,9,10,11,12,13,14,15}}
    };
    private static int activeCount     = 0;
        public static byte[] fillTiles    = {8, 8, 8, 8};
        /**
         * The low six bits pick which entries of choiceIdTable appear in mode 1; it stays 0 until
         * resetSlots sets it to 0xFF, which shows all six.
         */
        public static int activeFlags;
    /**
     * Sixteen entries, each set to -1 by resetAll.
     */
    public static int[] cellTimers           = null;
    public static int level2;
    public static int bannerHeight       = 0;
    public static boolean isLocked     = false;
    /**
     * Filled by handleTap each time with the enabled choice ids, packed from index 0 with no gaps.
     */
    private static int[] choiceIds     = new int[6];
    /**
     * Set by a tap on the bottom centre strip in mode 6; nothing shown here clears it.
     */
    public static boolean resetRequested   = false;
    private static int lastMode      = 0;
    private static Label labelText    = new Label("");
    private static Label subText    = new Label("");
    private static Label costText    = new Label("");
    static int lastLabelKey   = -1;

    // Resets all state, including the slot state reset by resetSlots().
    public static void resetAll() {
        // Runs first; its channelMasks values are then replaced below, where unitMask is taken at
        // 24 bits instead of 16.
        resetSlots();
        delayA = 4200; delayB = 2100; delayC = 3360; delayD = 840;
        extraCount = 0;
        gridState = new int[6][2]; entries = new byte[2][16];
        mode = 0; holdCounter = 0; dropSpeed = 6; hasMoved = false;
        hideOptions = true; frameIndex = 0;
        cellTimers = new int[16];
        for (int i = 0; i < 16; i++) cellTimers[i] = -1;
        cursorIndex = 0;
        channelMasks[0] = ~(GameWorld.unitMask & 0xFFFFFF); channelMasks[0] &= ~(GameWorld.shiftMask << 17 & 0xFFFFFF);
        channelMasks[1] =  (GameWorld.baseMask & 0xFFFFFF) & ~(GameWorld.excludeMask & 0xFFFFFF);
        // Narrows both masks by player race flag and by Palette.isLeftSide, so each of the four
        // combinations keeps its own bit range.
        if (GameWorld.checkFlag(GameWorld.playerRace, 0) == 0) {
            if (!Palette.isLeftSide) { channelMasks[1] &= 0x7FFFFF8; channelMasks[0] &= ~0x11; }
            else                    { channelMasks[1] &= 0x1F; channelMasks[0] &= ~0xE0000; }
        } else {
            if (!Palette.isLeftSide) { channelMasks[1] &= 0xF800; channelMasks[0] &= ~0x220; }
            else                    { channelMasks[1] &= 0x1F00; channelMasks[0] &= ~0x700000; }
        }
        bannerHeight = 0; isLocked = false; dirty = false;
        // Called only after channelMasks is final, so it sees the race and side narrowed masks.
        refreshPatterns();
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 2; j++) { gridState[i][j] = -2; }
        highlightTimer = 0; animFrame1 = 0;
    }
    public static void resetSlots() {
        // Clears both sides of every per-side array before the masks are rebuilt at the end.
        for (int i = 0; i < 2; i++) { channelMasks[i] = 0; cursorPos[i] = 0; costTable[i] = 0; levels[i] = 0; }
        currentMenu = null; menuCursor = 0; activeTab = -1; nextTargetX = 0;
        lastSlot = -1; lastPage = -1;
        for (int i = 0; i < 2; i++) queue[i * 3] = 0;
        channelMasks[0] = ~(GameWorld.unitMask & 0xFFFF);
        channelMasks[0] &= ~(GameWorld.shiftMask << 17 & 0xFFFFFF);
        channelMasks[1] = (GameWorld.baseMask & 0xFFFFFF) & ~(GameWorld.excludeMask & 0xFFFFFF);
        bannerHeight = 0; isLocked = false;
        drawMode = 4;
        cancelLock = false;
        // All six low bits set, so mode 1 lists every choice until this is changed.
        activeFlags = 0xFF;
    }
    // =====================================================================
    // Handles a tap at (px, py) for the current mode; returns whether the tap was consumed.
    public static boolean handleTap(int px, int py) {
        boolean consumed = false;
        switch (mode) {
            case 1:
                if (Game.handleButtonTap(px, py, Font.getCoord(11, Game.textBuffer), Font.getCoord(9, Game.textBuffer))) {
                    consumed = true;
                } else {
                    // Packs enabled choices in bit order, so index 0 always holds the lowest
                    // enabled bit, shown as the bottom entry.
                    int selectedCount = 0;
                    for (int idx = 0; idx < 6; idx++) {
                        if ((activeFlags & (1 << idx)) != 0) {
                            choiceIds[selectedCount++] = LayoutConstants.choiceIdTable[idx];
                        }
                    }
                    // Taps above the topmost stacked entry are not consumed. With a view bottom of
                    // 320 and three entries, anything above y 174 returns false.
                    if (py < Game.topMargin + Game.viewHeight - 20 - selectedCount * 42) {
                        return false;
                    }
                    // Entries are stacked upwards from the bottom of the view, 42px apart
                    int selectIdx = (Game.topMargin + Game.viewHeight - 20 - 20 - py + 10) / 42;
                    // With a view bottom of 320 and py 240, selectIdx is 50/42 = 1, so selectTop
                    // is 238 and the hit box spans y 206 to 248. Java division truncates toward
                    // zero, so a py just below the bottom entry still yields 0, and the rectangle
                    // test then rejects it.
                    int selectTop = Game.topMargin + Game.viewHeight - 20 - 20 - selectIdx * 42;
                    // The bound is 6, not selectedCount, and a stale id beyond the packed ones
                    // simply fails the case match unless it is a known id.
                    if (selectIdx >= 0 && selectIdx < 6
                            && Game.isInRect(px, py, Game.viewWidth - 22 - 5, selectTop - 22 - 10, Game.viewWidth, selectTop + 10)) {
                        switch (choiceIds[selectIdx]) {
                            case 11:
                                Game.input.press(256); Game.input.release(256); consumed = true;
                                break;
                            case 12:
                                Game.input.press(131072); Game.input.release(131072); consumed = true;
                                break;
                            case 71:
                                Game.input.press(128); Game.input.release(128); consumed = true;
                                break;
                            case 242:
                                Game.input.press(65536); Game.input.release(65536); consumed = true;
                                break;
                            case 244:
                                Game.input.press(262144); Game.input.release(262144); consumed = true;
                                break;
                            case 659:
                                Game.input.press(1024); Game.input.release(1024); consumed = true;
                                break;
                            default: break;
                        }
                    }
                    // This corner box is checked after the list and presses 1024 even when a list
                    // entry already matched.
                    if (Game.isInRect(px, py, 11, 4, 63, 46)) {
                        Game.input.press(1024); Game.input.release(1024); consumed = true;
                    }
                }
                break;
            case 2:
                // The result of this button check is overwritten to false in states 2 to 5.
                consumed = consumed | Game.handleButtonTap(px, py, Font.getCoord(6, Game.textBuffer), Font.getCoord(9, Game.textBuffer));
                switch (currentState) {
                    case 0: {
                        int endTurnX = Game.hudBottom;
                        int swapX    = Game.hudBottom;
                        int ctrlX    = Game.hudY;
                        // Only firstRowY, rowPitch, baseY2, colW and col3X shape the list; the
                        // three X values are read from Game's HUD fields.
                        int rowPitch = 32, firstRowY = 75, colW = 37, baseY2 = 16, col3X = 18;
                        if (Game.isInRect(px, py, endTurnX-7, 46, endTurnX+7, 59)) {
                            Game.input.press(1); Game.input.release(1); consumed = true;
                        } else if (Game.isInRect(px, py, swapX-7, Game.hudLowerY, swapX+7, Game.hudLowerY + 13)) {
                            Game.input.press(2); Game.input.release(2); consumed = true;
                        } else if (Game.isInRect(px, py, ctrlX-25, 15, ctrlX+25, 65)) {
                            Game.input.press(2048); Game.input.release(2048); consumed = true;
                        } else {
                            // Rows start 16px above firstRowY. For py 100, rowIdx is 41/32 = 1 and
                            // rowTop is 91, so the row spans 91 to 123.
                            int rowIdx = (py - firstRowY + baseY2) / rowPitch;
                            int rowTop = firstRowY + rowIdx * rowPitch - baseY2;
                            int colLeft = Game.screenWidth - col3X - col3X;
                            // The column sits 36px in from the right screen edge, and only rows
                            // below levels[activeRow] can be hit.
                            if (rowIdx >= 0 && rowIdx < levels[activeRow]
                                    && Game.isInRect(px, py, colLeft, rowTop, colLeft + colW, rowTop + rowPitch)) {
                                byte before = cursorPos[activeRow];
                                // Passes the difference needed to reach absolute position
                                // costTable + rowIdx, so advanceCursor gets a relative step.
                                advanceCursor(activeRow, costTable[activeRow] + rowIdx - cursorPos[activeRow]);
                                // If the cursor did not move, because that row was already current
                                // or the step was refused, the tap counts as confirm and presses
                                // 4096.
                                if (before == cursorPos[activeRow]) { Game.input.press(4096); Game.input.release(4096); }
                            }
                            // Any tap in this state that misses the three buttons is consumed,
                            // even if it hits no row.
                            consumed = true;
                        }
                        break;
                    }
                    case 1:
                        consumed = true;
                        if (!Game.handleButtonTap(px, py, Font.getCoord(6, Game.textBuffer), Font.getCoord(9, Game.textBuffer))) {
                            int menuX = Game.viewWidth - 105;
                            byte curRow = cursorPos[activeRow];
                            byte removeCount = costTable[activeRow];
                            // Places the sub-menu at 61 + 32 × (cursor row − costTable) after the
                            // +24 shift. For example, the first visible row gives a top of 61, so
                            // py 80 selects sub-row 1 and frameStep 2.
                            int menuTop = 75 + ((curRow - removeCount) << 5) - 17 - 5 - 16;
                            menuTop += 24;
                            menuX -= 9;
                            int subIdx;
                            if (py - menuTop >= 0 && (subIdx = ((py - menuTop) / 15)) >= 0 && subIdx < 3
                                    && px >= menuX && px <= menuX + 80) {
                                // Tapping the row already chosen confirms with 4096 instead of
                                // reselecting it.
                                if (frameStep != subIdx + 1) { frameStep = subIdx + 1; } else { Game.input.press(4096); Game.input.release(4096); }
                            }
                        }
                        break;
                    case 2: consumed = false; break;
                    case 3: consumed = false; break;
                    case 4: consumed = false; break;
                    case 5: consumed = false; break;
                }
                break;
            case 3:
                consumed = true;
                if (!Game.handleButtonTap(px, py, Font.getCoord(6, Game.textBuffer), Font.getCoord(9, Game.textBuffer))) {
                    // Uses the player's on-screen position, so the tier menu follows the player as
                    // the camera scrolls.
                    int sx = 0 + Player.posX - Camera.camX;
                    int sy = Game.topMargin + Player.posY - Camera.camY;
                    // Clamps keep the menu on screen: x between 32 and viewWidth − 96, y between
                    // 96 and viewHeight − 90. When the range is empty, the later upper clamp wins.
                    if (sx < 32) sx = 32;
                    if (sx > Game.viewWidth - 96) sx = Game.viewWidth - 96;
                    if (sy < 96) sy = 96;
                    if (sy > Game.viewHeight - 90) sy = Game.viewHeight - 90;
                    int menuTop = sy + 24;
                    int cx = sx - 9;
                    int rc;
                    if (py - menuTop >= 0 && (rc = ((py - menuTop) / 15)) >= 0 && rc < 3
                            && px >= cx && px <= cx + 80) {
                        // Tier is 1 to 3, and it is confirmed at once with 4096 rather than
                        // waiting for a second tap.
                        GameWorld.selectedTier = rc + 1;
                        Game.input.press(4096); Game.input.release(4096);
                    }
                }
                break;
            case 4:
                consumed = true;
                // Consumed whether or not a button was hit.
                Game.handleButtonTap(px, py, Font.getCoord(7, Game.textBuffer), Font.getCoord(9, Game.textBuffer));
                break;
            case 5:
                consumed = true;
                Game.handleButtonTap(px, py, Font.getCoord(14, Game.textBuffer), Font.getCoord(9, Game.textBuffer));
                break;
            case 6:
                consumed = true;
                // The bottom 30px of the middle third of the screen requests a reset before any
                // button or map test.
                if (Game.isInRect(px, py, Game.screenWidth/3, Game.screenHeight - 20 - 10, 2*Game.screenWidth/3, Game.screenHeight)) {
                    resetRequested = true;
                } else if (!Game.handleButtonTap(px, py, Font.getCoord(6, Game.textBuffer), Font.getCoord(9, Game.textBuffer))) {
                    // Rules.mapWidth and mapHeight must be nonzero, or the divisions throw
                    // ArithmeticException.
                    int gW = Game.screenWidth - 20, gH = Game.screenHeight - 100 - 20;
                    int mW = Rules.mapWidth, mH = Rules.mapHeight;
                    // Scale (per mille) at which the map fits into the available area
                    int grid = gW * 1000 / mW <= gH * 1000 / mH ? (gW * 1000 / mW) : (gH * 1000 / mH);
                    // On a 240×320 screen with a 64×32 map, gW is 220 and gH is 200. The scale is
                    // min(3437, 6250) = 3437, giving rX 219, rY 109, gL 10 and gT 65.
                    int rX = mW * grid / 1000, rY = mH * grid / 1000;
                    int gL = (Game.screenWidth - rX) / 2;
                    int gT = 20 + (gH - rY) / 2;
                    if (Game.isInRect(px, py, gL, gT, gL + rX, gT + rY)) {
                        // Index of the tapped cell in a 3x3 grid
                        int cell = 3 * (px - gL) / rX + 3 * (3 * (py - gT) / rY);
                        Game.input.press(256 << cell); Game.input.release(256 << cell);
                    }
                }
                break;
            case 7:
                consumed = true;
                if (!Game.handleButtonTap(px, py, Font.getCoord(6, Game.textBuffer), Font.getCoord(9, Game.textBuffer))) {
                    int cW = 54, cH = 46, startX = 67, startY = 66;
                    // Rows and columns are 46 and 54px cells from (67, 66). Truncating division
                    // maps small negative offsets to 0, so the rectangle test below is needed to
                    // reject taps left of or above the grid.
                    int r = (py - startY) / cH, c;
                    if ((c = (px - startX) / cW) >= 0 && c < 2 && r >= 0 && r < 4
                            && Game.isInRect(px, py, startX + c * cW, startY + r * cH, startX + (c + 1) * cW, startY + (r + 1) * cH)) {
                        int oldR = pageIndex, oldC = col;
                        // Tapping the cell already selected confirms with 4096 and leaves the
                        // grid.
                        if (r == oldR && c == oldC) {
                            Game.input.press(4096); Game.input.release(4096);
                            break;
                        }
                        int totalSave = 0;
                        // Counts how many of the five listed bits are set. For side 0 these are
                        // bits 4, 3, 2, 1 and 0, so a mask with bits 0 and 2 set gives 2.
                        for (int ti = 0; ti < 5; ti++) {
                            byte ch = navTable[0][GameWorld.side][ti + 3];
                            if ((channelMasks[0] & (1 << ch)) != 0) totalSave++;
                        }
                        // A row is accepted only up to the count, so a count of 2 allows rows 0 to
                        // 2; the column is not limited by it.
                        if (r <= totalSave) { pageIndex = r; col = c; bonusScore = bannerStep + (r); }
                        break;
                    }
                    // Right-edge arrows: y 54 to 94 steps back with key 1 when hasLeftArrow is
                    // set, and y 229 to 269 steps forward with key 2 when hasNext is set.
                    if (px > Game.screenWidth - 40) {
                        if (py - 4 >= 50 && py - 4 <= 90) {
                            if (hasLeftArrow) { Game.input.press(1); Game.input.release(1); }
                            break;
                        }
                        if (py >= 229 && py <= 269 && hasNext) {
                            Game.input.press(2); Game.input.release(2);
                        }
                    }
                }
                break;
            case 8:
                consumed = true;
                if (!Game.handleButtonTap(px, py, Font.getCoord(6, Game.textBuffer), Font.getCoord(9, Game.textBuffer))) {
                    // Any tap outside the buttons confirms with 4096.
                    Game.input.press(4096); Game.input.release(4096);
                }
                break;
        }
        // Modes outside 1 to 8 reach here with false.
        return consumed;
    }
    // =====================================================================
}
