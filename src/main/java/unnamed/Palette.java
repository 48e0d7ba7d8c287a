/*
 * Runs the menu and pre-level screens as a state machine keyed on the static state field. setState
 * prepares a screen, onKeyPressed advances it by one tick from the key masks Keys reports,
 * onPointerPressed turns taps into cursor moves or synthetic presses through App.input so most
 * actions stay in onKeyPressed, and paint draws the current screen. Screen changes go through
 * leaveState, which releases per-screen data, records lastState and sets state to -1, followed by
 * setState. All fields are static and shared between screens: cursor, scroll and selection values
 * are reused, and scratchText and wrappedLines are overwritten by nearly every paint branch.
 * Besides plain lists it covers the level grid (state 6), the upgrade tree (state 24) and the unit
 * preview (state 25).
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;

/**
 * Implements LayoutConstants, whose tables (levelGrid, frame colours, path tables, layout
 * positions) this class reads, always through the LayoutConstants prefix.
 */
public final class Palette implements LayoutConstants {
    /**
     * Screen id shared by the switch statements in onKeyPressed, onPointerPressed and paint.
     * leaveState sets it to -1, which reaches the default branch of each switch, and setState
     * stores the new id; setState(11) and setState(12) return without storing, so the value stays
     * as it was.
     */
    public static int state;
    /**
     * Screen that was active before the last leaveState. setState(0) reads it and skips restarting
     * track 23 when the main menu is entered from state 21.
     */
    private static int lastState;
    /**
     * Highlighted row of whichever list the current screen shows. leaveState resets it to 0, state
     * 1 starts it at the active language, and a tap on the row it already marks turns into a
     * synthetic 4096 press instead of moving it.
     */
    public static int cursor;
    /**
     * Index into menuIds of the first main-menu row drawn; paint shows up to six visible rows from
     * here, and onKeyPressed moves it so the cursor stays inside that window.
     */
    private static int scrollOffset = 0;
    /**
     * Appended after every string while the state 14 text is built; it is the same character that
     * every Font.wrap call here receives as its break character.
     */
    private static Label separator = new Label("|");
    /**
     * Text built from ids 576 through 646 in setState(14); leaveState drops it, so paint in state
     * 14 needs setState(14) to have run first.
     */
    private static Label textBuffer = null;
    /**
     * Number of rows in the language list used by state 1 and by the labelWidthB measurement; it
     * is assigned outside this class.
     */
    public static int itemCount;
    /**
     * Lengths of menuIds, gameMenuIds and subMenuIds, copied by initLists; the key and tap
     * handlers wrap cursors and size hit areas with them.
     */
    private static int listLength;
    private static int secondListLength;
    private static int thirdListLength;
    /**
     * Set by the state 21/26 start path before setState(25). On the first state 25 tick it chooses
     * isLeftSide from level value 19 and is cleared; while it is set, the side checks that
     * otherwise block input and hide the unit strip in state 25 are bypassed.
     */
    public static boolean needsRedraw = false;
    /**
     * In state 25, true while the side portrait has focus instead of the unit strip; the 32770 key
     * clears it and the 513 key at index 0 sets it again. The state 21/26 start path also sets it
     * before entering state 25.
     */
    public static boolean selectionLocked = false;
    /**
     * Vertical scroll of the state 14 text in pixels, moved in steps of 10 while keys are held.
     */
    private static int scrollY = 40;
    /**
     * Scroll position for state 5, moved in steps of 10 while keys are held and reset when state 4
     * or 5 starts.
     */
    private static int listScroll = 0;
    /**
     * Gate for syncTimer; while false, syncTimer leaves the random seed alone.
     */
    private static boolean timerEnabled = true;
    /**
     * Content height in pixels written by paint in state 14 (lineCount * lineHeight + 10).
     * onKeyPressed limits scrollY, and in state 5 listScroll, against the value left by the most
     * recent paint.
     */
    private static int maxScroll = 0;
    /**
     * Row and column of the highlighted cell in the 6x6 level grid of state 6; setState(6) moves
     * them onto App.lastLevel when that level appears in levelGrid.
     */
    private static int selectedRow = 1;
    private static int selectedCol = 1;
    /**
     * Horizontal slide of the focused unit icon in state 25: reset to 0 on each focus move and
     * raised by 3 per tick up to 6, so the icon moves from x 18 to x 24 over two ticks.
     */
    private static int hintOffset = 0;
    /**
     * Codes for the four direction keys refreshed on each state 0 paint: 13 to 16 normally,
     * replaced by 92 to 95 while the matching key mask is held.
     */
    private static int[] softKeyCodes = new int[4];
    /**
     * Highlighted cell of the 3x3 upgrade grid in state 24, as row and column 0..2. The cell at
     * column 1, row 0 holds no slot, and both key and tap handling step around it.
     */
    private static byte gridRow = 0;
    private static byte gridCol = 0;
    /**
     * Advanced by 3 on every state 24 tick and reset to 0 whenever the grid highlight moves.
     */
    private static int animTick = 0;
    /**
     * Set once an upgrade is bought in state 24; paint then blinks the bought slot and hides the
     * grid cursor, and taps only inject key 32 until the screen is left.
     */
    public static boolean itemPlaced = false;
    /**
     * Bit index of the highlighted upgrade, recomputed every state 24 tick from gridCol and
     * gridRow with the formula in onKeyPressed.
     */
    private static int slot = 0;
    /**
     * True while state 24 shows the detail view of the highlighted upgrade instead of the whole
     * tree; the 4144 mask opens it, and 524352 or a purchase closes it.
     */
    private static boolean inPlacement = false;
    /**
     * Ticks left before state 24 returns to the level grid after a purchase; -1 when no purchase
     * is pending. While it is not -1, all state 24 key handling is skipped.
     */
    private static int countdown = -1;
    /**
     * Which portrait state 25 focuses: true for the left one. It chooses unitMaskB from level
     * value 16 (left) or 17 (right) and decides which units enter rowIds.
     */
    public static boolean isLeftSide = true;
    /**
     * Width in 11-pixel tiles of the frames drawn behind main-menu rows; setState(0) computes it
     * and rounds it up to an even count.
     */
    private static int maxItem = 0;
    /**
     * Vertical offset added to main-menu rows; setState(0) sets it to App.menuTop and each tick
     * takes 22 off until it reaches 0, and no menu navigation runs until then.
     */
    private static int moveTimer = 0;
    /**
     * Spacing between main-menu rows in paint: starts at 96 and shrinks by 6 per tick to a floor
     * of 32, so rows gather upward after the menu opens.
     */
    private static int scrollSpeed = 0;
    /**
     * Countdown after a confirm: 8 ticks in state 0 before the chosen entry runs, 22 ticks in
     * state 25 before the level starts; -1 when idle. Odd values make the chosen item blink in
     * paint.
     */
    private static int pendingDelay = -1;
    /**
     * Twenty vertical positions and matching steps of -1 or +1 for the moving shapes behind the
     * main menu; randomizeWaves fills them and updateWaves moves them on each state 0 tick.
     */
    private static int[] waveX = new int[20];
    private static int[] waveSpeed = new int[20];
    /**
     * Index into rowIds of the unit shown largest in state 25, kept between 0 and visibleCount - 1
     * by the key handler.
     */
    private static int focusIndex = 0;
    /**
     * Phase of the pulsing tint on buyable upgrades: grows by 20 per state 24 tick and returns to
     * 1 once it passes 508, and paint folds it into an alpha no greater than 254.
     */
    private static int pulseFrame = 1;
    /**
     * Wrap result for the state 6 heading and the state 14 text; element 0 receives the line count
     * from Font.wrap.
     */
    private static short[] buffer = new short[128];
    /**
     * Line count of the state 6 heading, copied from buffer[0] just before drawing.
     */
    private static int tempWidth = 0;
    /**
     * Main-menu entries as text ids, in display order. Entry 649 is skipped by navigation, taps
     * and paint whenever soundController reports it is not available; the paint mask -3 clears bit
     * 1, which is 649's index.
     */
    private static final int[] menuIds = new int[]{647, 649, 651, 652, 653};
    /**
     * Unit ids collected by the state 25 tick for the focused side; visibleCount entries are
     * valid, and hiddenCount of them at the front come from the first three table entries on the
     * right side.
     */
    private static int[] rowIds = new int[10];
    /**
     * visibleCount is the number of valid rowIds entries; hiddenCount is how many leading entries
     * paint draws with the alternate frame base and stat table.
     */
    private static int visibleCount = 0;
    private static int hiddenCount = 0;
    /**
     * Options entries as text ids: index 0 (675) and index 1 (673) are toggles whose off text is
     * the next id, index 2 is 648, index 3 (679) is another toggle and index 4 is 681. The toggle
     * code writes subLabels[0], [1] and [3] directly, so the order must stay.
     */
    private static final int[] subMenuIds = new int[]{675, 673, 648, 679, 681};
    /**
     * Entries of the in-game list drawn by drawMenuList(g, false) in state 3, as text ids.
     */
    private static final int[] gameMenuIds = new int[]{659, 652, 651, 656, 658};
    /**
     * Pool of 196 cell objects created by initCells; cellCount bounds drawing in selectCellAt and
     * cellLimit bounds focus navigation. Both start at 0 there and are raised outside this class.
     */
    static Cell[] cells;
    static int cellCount;
    static int cellLimit;
    /**
     * Column passed to selectCellAt in state 17 and cycled by the navigation at the end of
     * onKeyPressed, which skips indices whose cell is disabled.
     */
    private static int focusCell = -1;
    /**
     * Index of the cell held back to be drawn last in the latest selectCellAt call, or -1.
     */
    private static int hoverCell = -1;
    /**
     * Cached labels for gameMenuIds and subMenuIds, filled in setState(3); the toggle cases in
     * onKeyPressed rewrite subLabels[0], [1] and [3] in place.
     */
    private static Label[] itemLabels;
    private static Label[] subLabels;
    /**
     * Widths in pixels of the widest in-game label (A), language name (B) and options label (C),
     * each plus 28 of padding; drawMenuList and the list hit tests size their boxes with them.
     */
    private static int labelWidthA;
    private static int labelWidthB;
    private static int labelWidthC;
    /**
     * Controller for state 2; its isAvailable result hides menu entry 649, and while isRunning is
     * true state 2 keeps updating and painting it.
     */
    public static Sound soundController = null;
    public static boolean isReady;
    /**
     * Shared text buffer overwritten by most paint branches and setState cases, so any text needed
     * later is fetched again with Font.getText.
     */
    private static Label scratchText;
    public static short[] wrappedLines = new short[128];
    /**
     * Text id for state 18; setState sets it to -1 on every call, and state 18 treats -1 as having
     * no message.
     */
    private static int messageId;
    /**
     * Typewriter tables for state 18: lineEnds holds a line count at index 0 and line end
     * positions after it, and lineStarts is rebuilt each tick to stop at cursorPos and is what
     * paint draws. leaveState zeroes both when state 18 ends.
     */
    static short[] lineEnds = new short[20];
    private static short[] lineStarts = new short[20];
    /**
     * Character position reached by the state 18 typewriter.
     */
    private static short cursorPos;
    /**
     * Table of list arrays; paint in state 0 uses only element 0, which is menuIds.
     */
    private static int[][] menuTables = new int[][]{menuIds, subMenuIds, subMenuIds, gameMenuIds};

    /**
     * Creates the cell pool and marks it empty; cells are filled and counted outside this class
     * before selectCellAt or focus navigation reads them.
     */
    static void initCells() {
        cells = new Cell[196];
        for (int idx = 0; idx < 196; ++idx) {
            Palette.cells[idx] = new Cell();
        }
        cellCount = 0;
        cellLimit = 0;
        GameWorld.prepare(359);
    }

    /**
     * Draws every cell whose column equals col, skipping disabled ones when enabledOnly is set. A
     * matching cell of kind 128 with a linkId other than -1 is not drawn in the loop; its index is
     * kept and it is drawn after the others so it ends on top. If several such cells match, only
     * the last one is drawn.
     */
    static void selectCellAt(Canvas c, int col, boolean enabledOnly) {
        hoverCell = -1;
        for (int idx = 0; idx < cellCount; ++idx) {
            if (enabledOnly && !cells[idx].enabled || col != cells[idx].column) continue;
            if (!(cells[idx].kind == 128 && cells[idx].linkId != -1)) {
                cells[idx].draw();
                continue;
            }
            hoverCell = idx;
        }
        if (hoverCell != -1) {
            cells[hoverCell].draw();
        }
    }

    /**
     * Copies list lengths and allocates the label arrays; it must run before setState(3), which
     * fills itemLabels and subLabels by index.
     */
    public static void initLists() {
        listLength = menuIds.length;
        itemLabels = new Label[secondListLength = gameMenuIds.length];
        subLabels = new Label[thirdListLength = subMenuIds.length];
        scratchText = new Label("");
        isReady = false;
    }

    /**
     * Enters screen newState: each case resets the fields that screen reads and, in most cases,
     * stores newState in state. Callers run leaveState first so the old screen is released and
     * lastState recorded; calling leaveState afterwards would set state back to -1.
     */
    public static void setState(int newState) {
        // Cleared on every entry, so a state 18 message has to be assigned after this call.
        messageId = -1;
        switch (newState) {
            case 0: {
                // Main-menu entry: frees sprite data, blanks the back buffer and starts the sound
                // controller before measuring labels.
                Sprites.releaseAll();
                if (Rules.backBuffer != null) {
                    Palette.clearScreen(Rules.backBuffer);
                }
                soundController.start(true);
                cursor = 0;
                scrollOffset = 0;
                int[] list = menuIds;
                // Finds the widest label in font 5 to size the row frames. maxItem = max / 11 + 1,
                // rounded up to even: a widest label of 120 pixels gives 10 + 1 = 11, then 12, and
                // one of 100 pixels gives 10. drawSlotRow centres with maxItem / 2, which divides
                // evenly only for even values.
                int max = 0;
                Font.setFont(App.fonts[5]);
                for (int idx = 0; idx < list.length; ++idx) {
                    int w;
                    if ((w = Font.stringWidth(scratchText = Font.getText(list[idx], scratchText))) > max) {
                        max = w;
                    }
                }
                if ((maxItem = max / 11 + 1) % 2 == 1) {
                    ++maxItem;
                }
                // Rows start lowered by App.menuTop and slide up 22 pixels per tick in
                // onKeyPressed, while their spacing starts at 96 and shrinks to 32, so the list
                // gathers in.
                moveTimer = App.menuTop;
                scrollSpeed = 96;
                Palette.randomizeWaves();
                itemPlaced = false;
                pendingDelay = -1;
                // Music 23 restarts only while sound is enabled, and not when the menu is entered
                // from state 21.
                if (App.soundEnabled && lastState != 21) {
                    App.audio.stop();
                    App.audio.play(23);
                }
                Palette.state = newState;
                return;
            }
            case 1: {
                // Starts on the active language, so confirming without moving keeps it.
                cursor = Font.currentLanguage();
                Palette.state = newState;
                return;
            }
            case 2: {
                Font.preload(17);
                soundController.start(false);
                cursor = 0;
                Palette.state = newState;
                return;
            }
            // Measures and caches every list label for drawMenuList and the tap handlers; widths
            // are taken in font 5 and each is padded by 28 pixels at the end.
            case 3: {
                labelWidthA = 0;
                labelWidthB = 0;
                labelWidthC = 0;
                Font.setFont(App.fonts[5]);
                for (int idx = 0; idx < itemCount; ++idx) {
                    Font.getLanguageName(idx, 0, scratchText);
                    int w;
                    if ((w = Font.stringWidth(scratchText)) > labelWidthB) {
                        labelWidthB = w;
                    }
                }
                for (int idx = 0; idx < thirdListLength; ++idx) {
                    // Toggles show their own id when the setting is on and id + 1 when off;
                    // onKeyPressed case 7 and paint case 7 use the same rule, and the width is
                    // measured on whichever text is current.
                    switch (subMenuIds[idx]) {
                        case 673: {
                            if (!App.vibrationEnabled) {
                                subLabels[idx] = Font.getText(subMenuIds[idx] + 1, subLabels[idx]);
                                break;
                            }
                            subLabels[idx] = Font.getText(subMenuIds[idx], subLabels[idx]);
                            break;
                        }
                        case 675: {
                            if (!App.soundEnabled) {
                                subLabels[idx] = Font.getText(subMenuIds[idx] + 1, subLabels[idx]);
                                break;
                            }
                            subLabels[idx] = Font.getText(subMenuIds[idx], subLabels[idx]);
                            break;
                        }
                        case 679: {
                            if (!App.extraOptionEnabled) {
                                subLabels[idx] = Font.getText(subMenuIds[idx] + 1, subLabels[idx]);
                                break;
                            }
                            subLabels[idx] = Font.getText(subMenuIds[idx], subLabels[idx]);
                            break;
                        }
                        default: {
                            subLabels[idx] = Font.getText(subMenuIds[idx], subLabels[idx]);
                            break;
                        }
                    }
                    int w;
                    if ((w = Font.stringWidth(subLabels[idx])) > labelWidthC) {
                        labelWidthC = w;
                    }
                }
                for (int idx = 0; idx < secondListLength; ++idx) {
                    Palette.itemLabels[idx] = Font.getText(gameMenuIds[idx], itemLabels[idx]);
                    int w;
                    if ((w = Font.stringWidth(itemLabels[idx])) > labelWidthA) {
                        labelWidthA = w;
                    }
                }
                labelWidthA += 28;
                labelWidthB += 28;
                labelWidthC += 28;
                cursor = 0;
                Palette.state = newState;
                return;
            }
            case 4: {
                // Resets animation 9 to palette 0 and the state 4/5 scroll position.
                Sprites.animations[9].setPalette(0);
                cursor = 0;
                Palette.state = newState;
                listScroll = 0;
                return;
            }
            case 5: {
                Sprites.animations[9].setPalette(0);
                cursor = 0;
                Palette.state = newState;
                listScroll = 0;
                return;
            }
            // Draws a solid fill and frame 0 of animation 37 into Rules.backBuffer, loads
            // animations 38 and 21 through loadPacks, then looks for App.lastLevel in levelGrid.
            case 6: {
                Sprites.animations[9].setPalette(0);
                cursor = 0;
                Palette.state = newState;
                Canvas screen;
                Animation.setGraphics(screen = Rules.backBuffer);
                Font.setGraphics(screen);
                Animation anim = Sprites.animations[37];
                screen.setClip(0, 0, App.screenWidth, App.screenHeight);
                screen.setColor(932756);
                screen.fillRect(0, 0, App.screenWidth, App.screenHeight);
                anim.drawFrame(0, 2, 0, 0);
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(screen);
                }
                Palette.loadPacks();
                // Row-major search; the first match becomes the selection and returns. If
                // App.lastLevel is not in the grid, selectedRow and selectedCol keep their
                // previous values; state was already stored above either way.
                for (int row = 0; row < 6; ++row) {
                    for (int col = 0; col < 6; ++col) {
                        if (LayoutConstants.levelGrid[row][col] == App.lastLevel) {
                            selectedRow = row;
                            selectedCol = col;
                            return;
                        }
                    }
                }
                return;
            }
            case 7: {
                cursor = 0;
                Palette.state = newState;
                return;
            }
            case 8:
            case 27: {
                Palette.state = newState;
                Palette.clearScreen(Rules.backBuffer);
                return;
            }
            // Counts entries among the first ten whose value 8 equals 1, stopping at two; only
            // zero versus non-zero matters, choosing title text 664 for none and 663 otherwise.
            case 10: {
                Palette.state = newState;
                Battle.phase = 1;
                int count = 0;
                for (int i = 0; i < 10 && count < 2; ++i) {
                    if (SpatialGrid.hasEntry(i) && SpatialGrid.entryValue(i, 8) == 1) {
                        ++count;
                    }
                }
                if (count == 0) {
                    Battle.titleTextId = 664;
                    return;
                }
                Battle.titleTextId = 663;
                return;
            }
            // States 11 and 12 store nothing, so state keeps its previous value, -1 after
            // leaveState.
            case 11: {
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                Sprites.animations[9].setPalette(0);
                Palette.state = newState;
                cursor = 0;
                return;
            }
            // Builds the state 14 text once: ids 576 through 646 in order, each followed by the
            // separator. append returns the label to keep, so the field is reassigned after every
            // call.
            case 14: {
                scrollY = 0;
                Palette.state = newState;
                textBuffer = new Label(10000, 0);
                Palette.textBuffer.clear();
                for (int id = 576; id <= 646; ++id) {
                    Palette.textBuffer = Palette.textBuffer.append(Font.getText(id, scratchText));
                    Palette.textBuffer = Palette.textBuffer.append(separator);
                }
                return;
            }
            // focusCell starts at 0 for the column navigation at the end of onKeyPressed.
            case 17: {
                scrollY = 0;
                focusCell = 0;
                Palette.state = newState;
                return;
            }
            // Does not store 18 itself: it resets animation 9 to palette 0 and enters the main
            // menu instead.
            case 18: {
                Sprites.animations[9].setPalette(0);
                Palette.setState(0);
                return;
            }
            case 19: {
                Palette.state = newState;
                return;
            }
            case 20: {
                Palette.state = newState;
                return;
            }
            // Prewraps text 656 (state 21) or 657 (state 26) to screenWidth - 5; paint wraps the
            // same text again each frame.
            case 21: {
                Palette.state = newState;
                Font.wrap(scratchText = Font.getText(656, scratchText), wrappedLines, App.screenWidth - 5, (short)'|');
                return;
            }
            // Upgrade screen entry: the highlight starts at row 0, column 0 with no purchase
            // shown.
            case 24: {
                gridRow = 0;
                gridCol = 0;
                itemPlaced = false;
                Palette.state = newState;
                Palette.clearScreen(Rules.backBuffer);
                return;
            }
            // The left portrait takes focus unless level value 19 is 1; the unit list restarts at
            // its top and no start countdown is pending.
            case 25: {
                isLeftSide = GameWorld.levelValue(GameWorld.selectedLevel, 19) != 1;
                Palette.state = newState;
                focusIndex = 0;
                pendingDelay = -1;
                return;
            }
            case 26: {
                Palette.state = newState;
                Font.wrap(scratchText = Font.getText(657, scratchText), wrappedLines, App.screenWidth - 5, (short)'|');
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Releases data of the screen being left, records it in lastState, then sets state to -1 and
     * cursor to 0; callers follow with setState.
     */
    public static void leaveState() {
        switch (state) {
            case 4: {
                GameWorld.reset();
                break;
            }
            case 5: {
                GameWorld.reset();
                break;
            }
            case 14: {
                textBuffer = null;
                break;
            }
            case 18: {
                // Zeros the state 18 typewriter tables so a later message starts with no lines.
                for (int idx = 0; idx < 20; ++idx) {
                    lineEnds[idx] = 0;
                    lineStarts[idx] = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
        lastState = state;
        state = -1;
        cursor = 0;
    }

    /**
     * Turns a tap at (x, y) into input for the current screen. Most screens first offer the tap to
     * App.handleSoftKeys; otherwise a tap on a list row highlights it, and a tap on the row
     * already highlighted injects a press and release of 4096, a bit of the 4144 mask onKeyPressed
     * acts on, so the action itself runs there.
     */
    public static void onPointerPressed(final int x, final int y) {
        switch (state) {
            case 0: {
                App.handleSoftKeys(x, y, true, true);
                // Hit box of a menu row: maxItem * 11 + 12 pixels wide and centred. Rows are 32
                // pixels apart from App.menuTop with 5 pixels of slack; for menuTop 100 a tap at y
                // 140 gives row (140 - 100 + 5) / 32 = 1, box 127..158. The inRect test rejects
                // taps just above the list, which integer division would also put in row 0.
                int width = maxItem * 11 + 22 - 10;
                int top = App.menuTop;
                int row;
                if ((row = (y - top + 5) / 32) >= 0 && row < menuIds.length && App.inRect(x, y, App.screenWidth - width >> 1,
                        top + (row << 5) - 5, App.screenWidth + width >> 1, top + (row << 5) + 21 + 5)) {
                    int index = row + scrollOffset;
                    int pos = scrollOffset;
                    int remaining = index;
                    int skipped = 0;
                    // hidden entries above the tapped row shift the target index
                    while (remaining > scrollOffset) {
                        ++pos;
                        --remaining;
                        if (!soundController.isAvailable() && menuIds[pos] == 649) {
                            ++skipped;
                        }
                    }
                    // Example: scrollOffset 0, sound controller unavailable, tap on the second
                    // row: pos steps to 1, menuIds[1] is 649 so skipped becomes 1, and target is
                    // 2, entry 651, which is the entry paint shows second.
                    int target;
                    if ((target = pos + skipped) >= menuIds.length) {
                        return;
                    }
                    if (cursor == target) {
                        App.input.press(4096);
                        App.input.release(4096);
                        return;
                    }
                    cursor = target;
                }
                return;
            }
            // Mode 6 uses the boxed layout of drawMenuList: rows lineHeight + 16 pixels tall,
            // labelWidthB wide, centred vertically as a block. Otherwise rows are two line heights
            // tall and 120 pixels wide, starting at mid-screen.
            case 1: {
                if (App.mode == 6) {
                    if (!App.handleSoftKeys(x, y, true, true)) {
                        int left = App.screenWidth - labelWidthB >> 1;
                        int top = App.screenHeight - itemCount * (Font.lineHeight() + 16) >> 1;
                        int row;
                        if ((row = (y - top) / (Font.lineHeight() + 16)) >= 0 && row < itemCount
                                && App.inRect(x, y, left, top + row * (Font.lineHeight() + 16), left + labelWidthB, top + (row + 1) * (Font.lineHeight() + 16))) {
                            if (cursor == row) {
                                App.input.press(4096);
                                App.input.release(4096);
                                return;
                            }
                            cursor = row;
                        }
                        return;
                    }
                    break;
                }
                if (!App.handleSoftKeys(x, y, true, true)) {
                    int step = Font.lineHeight() << 1;
                    int top = App.screenHeight >> 1;
                    int left = App.screenWidth - 120 >> 1;
                    int row;
                    if ((row = (y - top) / step) >= 0 && row < itemCount
                            && App.inRect(x, y, left, top + row * step, left + 120, top + (row + 1) * step)) {
                        if (cursor == row) {
                            App.input.press(4096);
                            App.input.release(4096);
                            return;
                        }
                        cursor = row;
                    }
                    return;
                }
                break;
            }
            // Rows are lineHeight + 21 pixels apart in a labelWidthA-wide column centred on screen
            // and raised by 8; a tap outside that column or band does nothing.
            case 3: {
                if (!App.handleSoftKeys(x, y, true, true)) {
                    int rows = secondListLength;
                    int step = Font.lineHeight() + 16 + 5;
                    int left = App.screenWidth - labelWidthA >> 1;
                    int top = (App.screenHeight - rows * step >> 1) - 8;
                    if (x >= left && x < left + labelWidthA) {
                        if (y >= top && y <= top + rows * step) {
                            int row;
                            if ((row = (y - top) / step) >= 0 && row < secondListLength) {
                                if (cursor == row) {
                                    App.input.press(4096);
                                    App.input.release(4096);
                                    return;
                                }
                                cursor = row;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                break;
            }
            // Grid cells are (screenWidth - 8) / 6 wide and 16 tall from (4, 90). For screenWidth
            // 176 that is 28 pixels, so a tap at (60, 120) gives column 56 / 28 = 2 and row 30 /
            // 16 = 1. Only unlocked cells respond: levels 0..5 up to App.unlockedLevelA and 6..11
            // up to App.unlockedLevelB.
            case 6: {
                if (!App.handleSoftKeys(x, y, true, true)) {
                    int col = (x - 4) / ((App.screenWidth - 8) / 6);
                    int row = (y - 90) / 16;
                    int sx = 4 + col * ((App.screenWidth - 8) / 6);
                    int sy = 90 + (row << 4);
                    byte cell;
                    if (row >= 0 && row < 6 && col >= 0 && col < 6 && App.inRect(x, y, sx, sy, sx + (App.screenWidth - 8) / 6, sy + 16)
                            && (cell = LayoutConstants.levelGrid[row][col]) != -1
                            && (cell <= App.unlockedLevelA && cell < 6 || cell <= App.unlockedLevelB && cell < 12 && cell >= 6)) {
                        if (selectedRow == row && selectedCol == col) {
                            App.input.press(4096);
                            App.input.release(4096);
                            return;
                        }
                        selectedRow = row;
                        selectedCol = col;
                    }
                    return;
                }
                break;
            }
            // Mode 6 draws thirdListLength - 2 rows and leaves out index 2, so visual rows from 2
            // on map to index row + 1. With five entries, a tap on the third row selects index 3,
            // entry 679.
            case 7: {
                if (App.mode == 6) {
                    if (!App.handleSoftKeys(x, y, true, true)) {
                        int rows = thirdListLength;
                        --rows;
                        --rows;
                        int left = App.screenWidth - labelWidthC >> 1;
                        int top = (App.screenHeight - rows * (Font.lineHeight() + 16) >> 1) - 6;
                        int row;
                        if ((row = (y - top) / (Font.lineHeight() + 16)) >= 0 && row < rows
                                && App.inRect(x, y, left, top + row * (Font.lineHeight() + 16), left + labelWidthC, top + (row + 1) * (Font.lineHeight() + 16))) {
                            if (row >= 2) {
                                ++row;
                            }
                            if (cursor == row) {
                                App.input.press(4096);
                                App.input.release(4096);
                                return;
                            }
                            cursor = row;
                        }
                        return;
                    }
                    break;
                }
                // Outside mode 6 rows start half a line above y 150 and are 2 * lineHeight - 5
                // tall, spanning from screenWidth - 140 to the screen edge. Any row past 3 becomes
                // row 4, and the rectangle test then accepts only taps inside that last band.
                if (!App.handleSoftKeys(x, y, true, true)) {
                    int top = 150 - (Font.lineHeight() >> 1);
                    int left = App.screenWidth - 20 - 120;
                    int rh = (Font.lineHeight() << 1) - 5;
                    int row = (y - top) / rh;
                    System.out.println(new StringBuffer().append("itemNo: ").append(row).toString());
                    if (row > 3) {
                        row = 4;
                        System.out.println("fixeddddd");
                    } else {
                        System.out.println("notfixed");
                    }
                    if (row >= 0 && row < thirdListLength && App.inRect(x, y, left, top + row * rh, App.screenWidth, top + (row + 1) * rh)) {
                        if (cursor == row) {
                            App.input.press(4096);
                            App.input.release(4096);
                            return;
                        }
                        cursor = row;
                    }
                    return;
                }
                break;
            }
            // Arrow zones 40 pixels wide at screen centre: y 107..147 injects mask 1 while
            // DialogPager.scrollY is under 117, and y 268..307 injects mask 2 while scrollY +
            // contentHeight exceeds 267. Any other tap, including an arrow tap whose scroll
            // condition fails, injects 4096.
            case 8:
            case 27: {
                if (!App.handleSoftKeys(x, y, true, true)) {
                    boolean handled = false;
                    if (x > (App.screenWidth >> 1) - 20 && x < (App.screenWidth >> 1) + 20) {
                        if (y > 107 && y < 147) {
                            if (DialogPager.scrollY < 117) {
                                App.input.press(1);
                                App.input.release(1);
                                handled = true;
                            }
                        } else if (y > 268 && y < 307 && DialogPager.scrollY + DialogPager.contentHeight > 267) {
                            App.input.press(2);
                            App.input.release(2);
                            handled = true;
                        }
                    }
                    if (!handled) {
                        App.input.press(4096);
                        App.input.release(4096);
                    }
                    return;
                }
                break;
            }
            // The middle third of the bottom 30 pixels sets Battle.confirmed directly, except
            // during phases 1 and 2; taps elsewhere go to the soft key labels for texts 7 and 6.
            case 10: {
                if (App.inRect(x, y, App.screenWidth / 3, App.screenHeight - 20 - 10, 2 * App.screenWidth / 3, App.screenHeight)) {
                    switch (Battle.phase) {
                        case 1:
                        case 2: {
                            return;
                        }
                        default: {
                            Battle.confirmed = true;
                            return;
                        }
                    }
                }
                App.handleSoftKeyLabels(x, y, Font.getText(7, App.softKeyBuffer), Font.getText(6, App.softKeyBuffer));
                return;
            }
            case 13:
            case 19:
            case 20:
            case 21:
            case 26: {
                App.handleSoftKeys(x, y, true, true);
                return;
            }
            // Press without release, so the isHeld scrolling in onKeyPressed keeps seeing the key;
            // the upper half injects 1 and the lower half 2. handleSoftKeys gets false as its
            // third argument here and in state 17, unlike the other screens.
            case 14: {
                if (!App.handleSoftKeys(x, y, false, true)) {
                    if (y < App.screenHeight >> 1) {
                        App.input.press(1);
                        return;
                    }
                    App.input.press(2);
                    return;
                }
                break;
            }
            // The left half injects 4 and the right half 8, bits of the 2052 and 8200 masks that
            // step focusCell.
            case 17: {
                if (!App.handleSoftKeys(x, y, false, true)) {
                    if (x < App.screenWidth >> 1) {
                        App.input.press(4);
                        App.input.release(4);
                        return;
                    }
                    App.input.press(8);
                    App.input.release(8);
                    return;
                }
                break;
            }
            // While a message is set, any tap injects 4096.
            case 18: {
                if (messageId != -1) {
                    App.input.press(4096);
                    App.input.release(4096);
                    return;
                }
                break;
            }
            // With the tree shown and nothing bought, the grid starts at x = screenWidth / 2 - 78,
            // y = 87 with 54 by 41 pixel cells. For screenWidth 176 a tap at (70, 140) gives
            // column 60 / 54 = 1 and row 53 / 41 = 1, slot 3. A first tap highlights a cell and a
            // second injects 4096; in the detail view or after a purchase every tap injects 32.
            case 24: {
                if (!App.handleSoftKeys(x, y, true, true)) {
                    if (!inPlacement && !itemPlaced) {
                        int col = (x - ((App.screenWidth >> 1) - 78)) / 54;
                        int row = (y - 87) / 41;
                        if (y - 87 >= 0) {
                            if (col >= 0 && col < 3 && row >= 0 && row < 3 && (col != 1 || row != 0)) {
                                if (row != gridRow || col != gridCol) {
                                    gridRow = (byte)row;
                                    gridCol = (byte)col;
                                    return;
                                }
                                gridRow = (byte)row;
                                gridCol = (byte)col;
                                App.input.press(4096);
                                App.input.release(4096);
                            }
                            return;
                        }
                        break;
                    }
                    App.input.press(32);
                    App.input.release(32);
                }
                break;
            }
            // Two 50-pixel portrait zones centred at screenWidth / 2 - 50 and + 50, y 79..129. A
            // tap on the unfocused portrait injects 8 or 4, bits of the 8200 and 2052 masks that
            // swap sides; a tap on the focused one locks selection and reloads unitMaskB, or
            // injects 32 when already locked. The strip at x 0..40 injects 1 for y 152..222 and 2
            // for y 222..293.
            case 25: {
                if (!App.handleSoftKeys(x, y, true, true)) {
                    if (App.inRect(x, y, (App.screenWidth >> 1) + 50 - 25, 79, (App.screenWidth >> 1) + 50 + 25, 129)) {
                        if (isLeftSide) {
                            App.input.press(8);
                            App.input.release(8);
                            return;
                        }
                        if (!selectionLocked) {
                            selectionLocked = true;
                            focusIndex = 0;
                            if (isLeftSide) {
                                GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 16) & 0xFFFF;
                                return;
                            }
                            GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 17) & 0xFFFF;
                            return;
                        }
                        App.input.press(32);
                        App.input.release(32);
                        return;
                    }
                    if (App.inRect(x, y, (App.screenWidth >> 1) - 50 - 25, 79, (App.screenWidth >> 1) - 50 + 25, 129)) {
                        if (!isLeftSide) {
                            App.input.press(4);
                            App.input.release(4);
                            return;
                        }
                        if (!selectionLocked) {
                            System.out.println("cp1");
                            selectionLocked = true;
                            focusIndex = 0;
                            if (isLeftSide) {
                                GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 16) & 0xFFFF;
                                return;
                            }
                            GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 17) & 0xFFFF;
                            return;
                        }
                        App.input.press(32);
                        App.input.release(32);
                        return;
                    }
                    if (App.inRect(x, y, 0, 152, 40, 222)) {
                        App.input.press(1);
                        App.input.release(1);
                        return;
                    }
                    if (App.inRect(x, y, 0, 222, 40, 293)) {
                        App.input.press(2);
                        App.input.release(2);
                        return;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Advances the current screen by one tick from the key masks Keys reports. In most screens
     * 4144 acts on the highlighted entry, 524352 goes back, 513 steps the cursor to a lower index
     * and 32770 to a higher one; states 14 and 17 break out of the switch into the shared column
     * navigation at the end.
     */
    public static void onKeyPressed() {
        switch (state) {
            case 0: {
                // Waves move every tick, even while the menu slides in or a choice is pending.
                Palette.updateWaves();
                // A 4144 press arms an 8-tick delay during which the highlighted row blinks; it
                // can be armed even while the menu is still sliding in.
                if (pendingDelay == -1 && Keys.wasPressed(4144)) {
                    pendingDelay = 8;
                }
                if (scrollSpeed > 32 && (scrollSpeed -= 6) < 32) {
                    scrollSpeed = 32;
                }
                // While the slide-in runs, nothing below is processed.
                if (moveTimer > 0) {
                    if ((moveTimer -= 22) < 0) {
                        moveTimer = 0;
                    }
                    return;
                }
                // Keys.clear(2) on each delay tick discards input until the chosen entry runs.
                if (pendingDelay > 0) {
                    Keys.clear(2);
                    --pendingDelay;
                    return;
                }
                if (pendingDelay == 0) {
                    pendingDelay = -1;
                    // Acts on the entry under the cursor once the delay reaches 0.
                    switch (menuIds[cursor]) {
                        case 5: {
                            Palette.leaveState();
                            Palette.setState(13);
                            break;
                        }
                        // Counts owned upgrade bits 0..7 for side 0. The upgrade screen opens for
                        // side 0 when App.unlockedLevelA is above 0 and above owned - 2, else for
                        // side 1 when App.unlockedLevelB - 6 exceeds the bits owned there, else
                        // the level grid opens. After a progress reset (unlockedLevelA 0,
                        // unlockedLevelB -1) this gives -7 > 0, false, so the grid.
                        case 647: {
                            Palette.leaveState();
                            Palette.loadPacks();
                            int ownedA = 0;
                            for (int bit = 0; bit <= 7; ++bit) {
                                if ((App.upgradesA & 1 << bit) != 0) {
                                    ++ownedA;
                                }
                            }
                            int side;
                            if (App.unlockedLevelA > ownedA - 2 && App.unlockedLevelA > 0) {
                                side = 0;
                            } else {
                                int ownedB = 0;
                                for (int bit = 0; bit <= 7; ++bit) {
                                    if ((App.upgradesB & 1 << bit) != 0) {
                                        ++ownedB;
                                    }
                                }
                                side = App.unlockedLevelB - 6 > ownedB ? 1 : -1;
                            }
                            if (side != -1) {
                                GameWorld.side = side;
                                Palette.setState(24);
                                return;
                            }
                            Palette.setState(6);
                            return;
                        }
                        case 649: {
                            Palette.leaveState();
                            Palette.setState(2);
                            return;
                        }
                        case 650: {
                            if (App.currentLevel >= 0 && App.currentLevel < 12) {
                                Palette.leaveState();
                                int resource;
                                if ((resource = GameWorld.levelValue(GameWorld.selectedLevel = App.currentLevel, 18)) != -1) {
                                    Font.preload(resource);
                                }
                                DialogPager.open(GameWorld.levelValue(GameWorld.selectedLevel, 12), true, true);
                                return;
                            }
                            break;
                        }
                        case 651: {
                            Palette.leaveState();
                            Palette.setState(7);
                            return;
                        }
                        case 652: {
                            Palette.leaveState();
                            Palette.setState(17);
                            return;
                        }
                        case 653: {
                            Palette.leaveState();
                            Palette.setState(14);
                            return;
                        }
                        case 654: {
                            return;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                // 524288 or 524352 opens the exit screen 13.
                if (!Keys.wasPressed(524288) && !Keys.wasPressed(524352)) {
                    // Step to the previous entry: a hidden 649 is stepped over, -1 wraps to the
                    // last entry, and if the cursor moved above the window the window starts at
                    // it.
                    if (Keys.wasPressed(513)) {
                        if (--cursor >= 0 && !soundController.isAvailable() && menuIds[cursor] == 649) {
                            --cursor;
                        }
                        if (cursor < 0) {
                            cursor = listLength - 1;
                        }
                        if (cursor < scrollOffset) {
                            scrollOffset = cursor;
                        }
                        // Counts visible entries from scrollOffset through the cursor. Past six,
                        // scrollOffset moves back until the cursor is the sixth visible row,
                        // matching the six-row limit in paint.
                        int shown = 0;
                        for (int idx = scrollOffset; idx < menuIds.length; ++idx) {
                            if (soundController.isAvailable() || menuIds[idx] != 649) {
                                ++shown;
                            }
                            if (idx == cursor) break;
                        }
                        // keep at most six entries visible above the cursor
                        if (shown > 6) {
                            scrollOffset = cursor;
                            int counted = 0;
                            for (int idx = cursor; idx >= 0; --idx) {
                                if (soundController.isAvailable() || menuIds[idx] != 649) {
                                    ++counted;
                                }
                                if (counted == 6) {
                                    scrollOffset = idx;
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    // Step to the next entry: wrapping to 0 also resets the window, and a hidden
                    // 649 is stepped over.
                    if (Keys.wasPressed(32770)) {
                        if (++cursor >= listLength) {
                            cursor = 0;
                            scrollOffset = 0;
                        }
                        if (!soundController.isAvailable() && menuIds[cursor] == 649) {
                            ++cursor;
                        }
                        int shown = 0;
                        for (int idx = scrollOffset; idx < menuIds.length; ++idx) {
                            if (soundController.isAvailable() || menuIds[idx] != 649) {
                                ++shown;
                            }
                            if (idx == cursor) break;
                        }
                        if (shown > 6) {
                            scrollOffset = cursor;
                            int counted = 0;
                            for (int idx = cursor; idx >= 0; --idx) {
                                if (soundController.isAvailable() || menuIds[idx] != 649) {
                                    ++counted;
                                }
                                if (counted == 6) {
                                    scrollOffset = idx;
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                Palette.leaveState();
                Palette.setState(13);
                return;
            }
            // Confirm applies the highlighted language, records it in App.language, saves it and
            // clears Battle.selection; when Battle.state is 4, DialogPager is refreshed for the
            // new language.
            case 1: {
                if (Keys.wasPressed(4144)) {
                    Font.setLanguage(cursor);
                    Battle.selection = -1;
                    App.language = cursor;
                    App.saveSettings();
                    if (Battle.state == 4) {
                        DialogPager.refresh();
                        return;
                    }
                } else {
                    if (Keys.wasPressed(524352)) {
                        Palette.leaveState();
                        if (App.mode == 6) {
                            Palette.setState(3);
                        }
                        Palette.setState(7);
                        return;
                    }
                    // Moves wrap at both ends: -1 becomes the last language, and the next step
                    // uses modulo itemCount.
                    if (Keys.wasPressed(513)) {
                        if (--cursor < 0) {
                            cursor = itemCount - 1;
                            return;
                        }
                    } else if (Keys.wasPressed(32770)) {
                        cursor = (cursor + 1) % itemCount;
                    }
                }
                return;
            }
            // The sound screen keeps updating until the controller stops running, then returns to
            // the main menu.
            case 2: {
                if (soundController.isRunning()) {
                    soundController.update();
                    return;
                }
                Palette.leaveState();
                Palette.setState(0);
                return;
            }
            // Confirm dispatches on the highlighted gameMenuIds entry; 659 opens state 10, 652
            // state 17, 651 the options, 656 state 21 and 658 state 19.
            case 3: {
                if (Keys.wasPressed(4144)) {
                    switch (gameMenuIds[cursor]) {
                        case 651: {
                            Palette.leaveState();
                            Palette.setState(7);
                            return;
                        }
                        case 652: {
                            Palette.leaveState();
                            Palette.setState(17);
                            return;
                        }
                        case 655: {
                            App.setGameState(5);
                            return;
                        }
                        case 656: {
                            Palette.leaveState();
                            Palette.setState(21);
                            return;
                        }
                        case 658: {
                            Palette.leaveState();
                            Palette.setState(19);
                            break;
                        }
                        case 659: {
                            Palette.leaveState();
                            Palette.setState(10);
                            return;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                // Going back leaves through App.setGameState(5), suspending GameWorld first while
                // sound is enabled. When App.resumeReady and App.levelActive are set, the level's
                // value-20 dialog opens if positive, else the upgrade screen when upgrades are
                // available, else the level grid, both with App.mode 4; without an active level it
                // enters state 26 with App.mode 7.
                if (Keys.wasPressed(524352)) {
                    if (App.soundEnabled) {
                        GameWorld.suspend();
                    }
                    App.setGameState(5);
                    if (App.resumeReady) {
                        if (App.levelActive) {
                            if (GameWorld.levelValue(GameWorld.selectedLevel, 20) > 0) {
                                DialogPager.open(GameWorld.levelValue(GameWorld.selectedLevel, 20), false, false);
                                return;
                            }
                            if (GameWorld.upgradesAvailable) {
                                Palette.setState(24);
                                App.mode = 4;
                                return;
                            }
                            Palette.setState(6);
                            App.mode = 4;
                            return;
                        }
                        Palette.leaveState();
                        Palette.setState(26);
                        App.mode = 7;
                        return;
                    }
                } else {
                    // Adding secondListLength before the modulo keeps the result non-negative when
                    // the cursor is 0: with 5 entries, (0 + 5 - 1) % 5 = 4.
                    if (Keys.wasPressed(513)) {
                        cursor = (cursor + secondListLength - 1) % secondListLength;
                        return;
                    }
                    if (Keys.wasPressed(32770)) {
                        cursor = (cursor + 1) % secondListLength;
                    }
                }
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                if (Keys.wasPressed(4144)) {
                    Palette.leaveState();
                    App.setGameState(8);
                    return;
                }
                if (Keys.wasPressed(524352)) {
                    Palette.leaveState();
                    App.setGameState(4);
                    Palette.setState(0);
                    return;
                }
                // Held keys scroll in 10-pixel steps: forward only while more than a screen of
                // content lies past listScroll, back only while listScroll is positive.
                if (Keys.isHeld(32770)) {
                    if (maxScroll - listScroll > App.screenHeight) {
                        listScroll += 10;
                        return;
                    }
                } else if (Keys.isHeld(513) && listScroll > 0) {
                    listScroll -= 10;
                }
                return;
            }
            // Levels 0..5 need App.unlockedLevelA and 6..11 need App.unlockedLevelB, while 12 and
            // above pass this check. On success the level becomes GameWorld.selectedLevel, unit
            // masks come from level values 15 and 16 (low 16 bits), value 18 is preloaded unless
            // -1, and the level's value-12 dialog opens.
            case 6: {
                if (Keys.wasPressed(4144)) {
                    if (LayoutConstants.levelGrid[selectedRow][selectedCol] != -1
                            && (LayoutConstants.levelGrid[selectedRow][selectedCol] <= App.unlockedLevelA || LayoutConstants.levelGrid[selectedRow][selectedCol] >= 6)
                            && (LayoutConstants.levelGrid[selectedRow][selectedCol] <= App.unlockedLevelB || LayoutConstants.levelGrid[selectedRow][selectedCol] >= 12
                            || LayoutConstants.levelGrid[selectedRow][selectedCol] < 6)) {
                        GameWorld.unitMaskA = GameWorld.levelValue(GameWorld.selectedLevel = LayoutConstants.levelGrid[selectedRow][selectedCol], 15) & 0xFFFF;
                        GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 16) & 0xFFFF;
                        int resource;
                        if ((resource = GameWorld.levelValue(GameWorld.selectedLevel, 18)) != -1) {
                            Font.preload(resource);
                        }
                        DialogPager.open(GameWorld.levelValue(GameWorld.selectedLevel, 12), false, true);
                        return;
                    }
                    return;
                }
                if (Keys.wasPressed(524352)) {
                    Palette.leaveState();
                    Palette.setState(0);
                    return;
                }
                // Row and column moves wrap around the 6x6 grid and may rest on empty cells; empty
                // and locked cells only block the confirm.
                if (Keys.wasPressed(513)) {
                    if (--selectedRow < 0) {
                        selectedRow = 5;
                        return;
                    }
                } else if (Keys.wasPressed(32770)) {
                    if (++selectedRow == 6) {
                        selectedRow = 0;
                        return;
                    }
                } else if (Keys.wasPressed(8200)) {
                    if (++selectedCol == 6) {
                        selectedCol = 0;
                        return;
                    }
                } else if (Keys.wasPressed(2052) && --selectedCol < 0) {
                    selectedCol = 5;
                }
                return;
            }
            case 7: {
                if (Keys.wasPressed(4144)) {
                    switch (subMenuIds[cursor]) {
                        case 648: {
                            Palette.leaveState();
                            Palette.setState(1);
                            return;
                        }
                        // Vibration toggle: label 1 swaps to the matching on/off text and settings
                        // are saved; turning it on also vibrates for 300 ms. The 500 ms sleep
                        // blocks this thread, and Keys.clear(3) then drops input gathered
                        // meanwhile.
                        case 673: {
                            if (App.vibrationEnabled = !App.vibrationEnabled) {
                                subLabels[1] = Font.getText(subMenuIds[1], subLabels[1]);
                            } else {
                                subLabels[1] = Font.getText(subMenuIds[1] + 1, subLabels[1]);
                            }
                            App.saveSettings();
                            if (App.vibrationEnabled) {
                                App.audio.vibrate(300);
                            }
                            try {
                                Thread.sleep(500L);
                            }
                            catch (Exception ignored) {
                            }
                            Keys.clear(3);
                            return;
                        }
                        // Sound toggle: turning it on enables audio and restarts music 25 or 24 in
                        // mode 6, chosen by App.altMusic, or 23 elsewhere; turning it off disables
                        // audio.
                        case 675: {
                            if (App.soundEnabled = !App.soundEnabled) {
                                subLabels[0] = Font.getText(subMenuIds[0], subLabels[0]);
                            } else {
                                subLabels[0] = Font.getText(subMenuIds[0] + 1, subLabels[0]);
                            }
                            if (App.soundEnabled) {
                                App.audio.setEnabled(App.soundEnabled);
                                if (App.mode == 6) {
                                    if (App.altMusic) {
                                        App.audio.stop();
                                        App.audio.play(25);
                                    } else {
                                        App.audio.stop();
                                        App.audio.play(24);
                                    }
                                } else {
                                    App.audio.stop();
                                    App.audio.play(23);
                                }
                            } else {
                                App.audio.disable();
                            }
                            Keys.clear(3);
                            return;
                        }
                        case 677: {
                            App.tutorialsEnabled = !App.tutorialsEnabled;
                            App.saveSettings();
                            Player.hintVisible = false;
                            for (int idx = 0; idx < 8; ++idx) {
                                if (TutorialManager.tutorialSlots[idx][0] == 1) {
                                    TutorialManager.tutorialSlots[idx][0] = 0;
                                    TutorialManager.tutorialSlots[idx][2] = 0;
                                    int kind = TutorialManager.tutorialSlots[idx][1];
                                    switch (kind) {
                                        case 1:
                                        case 2: {
                                            if (TutorialManager.tutorialSlots[idx][7] != -1) {
                                                Actor act = GameWorld.findActor(TutorialManager.tutorialSlots[idx][7]);
                                                GameWorld.removeActor(act);
                                            }
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                            return;
                        }
                        // Third toggle, label 3, with the same id or id + 1 text rule.
                        case 679: {
                            if (App.extraOptionEnabled = !App.extraOptionEnabled) {
                                subLabels[3] = Font.getText(subMenuIds[3], subLabels[3]);
                            } else {
                                subLabels[3] = Font.getText(subMenuIds[3] + 1, subLabels[3]);
                            }
                            App.saveSettings();
                            return;
                        }
                        // Outside mode 6 this opens state 20, whose 32 key resets saved progress;
                        // in mode 6 the entry does nothing.
                        case 681: {
                            if (App.mode != 6) {
                                Palette.leaveState();
                                Palette.setState(20);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                // Back returns to the in-game list, state 3, in mode 6 and to the main menu
                // otherwise.
                if (Keys.wasPressed(524352)) {
                    Palette.leaveState();
                    if (App.mode == 6) {
                        Palette.setState(3);
                        return;
                    }
                    Palette.setState(0);
                    return;
                }
                if (Keys.wasPressed(513)) {
                    if (--cursor < 0) {
                        cursor = thirdListLength - 1;
                    }
                    // Mode 6 hides 648 and 681. Stepping up onto either moves one further. Stepping
                    // down onto 648 moves one further, and stepping down onto 681 wraps to 0.
                    if (App.mode == 6 && (subMenuIds[cursor] == 681 || subMenuIds[cursor] == 648)) {
                        --cursor;
                        return;
                    }
                } else if (Keys.wasPressed(32770)) {
                    cursor = (cursor + 1) % thirdListLength;
                    if (App.mode == 6 && subMenuIds[cursor] == 648) {
                        ++cursor;
                    }
                    if (App.mode == 6 && subMenuIds[cursor] == 681) {
                        cursor = 0;
                    }
                }
                return;
            }
            case 8:
            case 27: {
                DialogPager.update();
                return;
            }
            case 10: {
                Battle.update();
                return;
            }
            case 11: {
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                if (Keys.wasPressed(32)) {
                    App.saveSettings();
                    SDKMIDlet.c();
                    return;
                }
                if (Keys.wasPressed(524352)) {
                    Palette.leaveState();
                    Palette.setState(0);
                    return;
                }
                return;
            }
            // Scrolls forward while the content left past scrollY exceeds the text window of
            // screenHeight - 70: with maxScroll 400 and screenHeight 208 the window is 138, so
            // scrolling stops at 270. These branches break rather than return, so the column
            // navigation after the switch also runs.
            case 14: {
                if (Keys.isHeld(32770)) {
                    if (maxScroll - scrollY > App.screenHeight - 50 - 20) {
                        scrollY += 10;
                    }
                    break;
                }
                if (Keys.isHeld(513)) {
                    if (scrollY > 0) {
                        scrollY -= 10;
                    }
                    break;
                }
                if (Keys.isHeld(524352)) {
                    Palette.leaveState();
                    if (App.mode == 6) {
                        Palette.setState(3);
                        break;
                    }
                    Palette.setState(0);
                }
                break;
            }
            case 17: {
                break;
            }
            // Typewriter tick: leaves for the main menu when there is no message or on 4144, then
            // advances cursorPos one character, skipping spaces, and rebuilds lineStarts from
            // lineEnds up to that position.
            case 18: {
                if (messageId == -1 || Keys.wasPressed(4144)) {
                    Palette.leaveState();
                    Palette.setState(0);
                    App.currentLevel = -1;
                }
                Font.getText(messageId, scratchText);
                if (cursorPos < scratchText.length()) {
                    ++cursorPos;
                    while (scratchText.charAt(cursorPos) == ' ') {
                        ++cursorPos;
                    }
                }
                // lineStarts[0] becomes the index of the last line whose end the cursor has
                // passed, each passed line copies its end, and the following entry is cursorPos.
                // Example: lineEnds {2, 10, 25} with cursorPos 14 gives lineStarts[0] = 1,
                // lineStarts[1] = 10, lineStarts[2] = 14.
                lineStarts[0] = 0;
                int line;
                for (line = 1; cursorPos > lineEnds[line] && line < lineEnds[0] + 1; ++line) {
                    lineStarts[0] = (short)line;
                    lineStarts[line] = lineEnds[line];
                }
                lineStarts[line] = cursorPos;
                return;
            }
            case 19: {
                if (Keys.wasPressed(32)) {
                    Palette.leaveState();
                    App.setGameState(4);
                    return;
                }
                if (Keys.wasPressed(524352)) {
                    Palette.leaveState();
                    Palette.setState(3);
                }
                return;
            }
            // Key 32 wipes saved progress: unlockedLevelA to 0, unlockedLevelB to -1, last and
            // current level, both upgrade masks and GameWorld.purchasedUpgrades, then saves and
            // returns to the options.
            case 20: {
                if (Keys.wasPressed(32)) {
                    App.unlockedLevelA = 0;
                    App.unlockedLevelB = -1;
                    App.lastLevel = 0;
                    App.levelProgress = 0;
                    App.currentLevel = -1;
                    App.upgradesA = 0;
                    App.upgradesB = 0;
                    GameWorld.purchasedUpgrades = 0;
                    App.saveSettings();
                    Palette.leaveState();
                    Palette.setState(7);
                    return;
                }
                if (Keys.wasPressed(524352)) {
                    Palette.leaveState();
                    Palette.setState(7);
                    return;
                }
                return;
            }
            // Key 32 starts the level: resets the world, loads animations 38 and 21, releases
            // other sprites and switches App to game state 4, opening the level's value-12 dialog
            // if it has one. It then enters state 25 with needsRedraw and selectionLocked set, so
            // the first tick picks the side from level data.
            case 21:
            case 26: {
                if (Keys.wasPressed(32)) {
                    GameWorld.reset();
                    Palette.loadPacks();
                    Sprites.releaseAll();
                    App.setGameState(4);
                    if (GameWorld.levelValue(GameWorld.selectedLevel, 12) > 0) {
                        DialogPager.open(GameWorld.levelValue(GameWorld.selectedLevel, 12), false, true);
                    }
                    needsRedraw = true;
                    selectionLocked = true;
                    Palette.setState(25);
                    DialogPager.finished = false;
                    DialogPager.start();
                    return;
                }
                // Back goes to the level grid from state 26 and to the in-game list from state 21.
                if (Keys.wasPressed(524352)) {
                    new StringBuffer().append("_state = ").append(state).toString();
                    if (state == 26) {
                        Palette.leaveState();
                        Palette.setState(6);
                        return;
                    }
                    Palette.leaveState();
                    Palette.setState(3);
                }
                return;
            }
            // Upgrade tree tick; the owned mask is App.upgradesA for side 0 and App.upgradesB for
            // side 1.
            case 24: {
                animTick += 3;
                if ((pulseFrame += 20) > 508) {
                    pulseFrame = 1;
                }
                int owned = App.upgradesA;
                if (GameWorld.side == 1) {
                    owned = App.upgradesB;
                }
                // slot = gridCol * 3 + gridRow, minus 1 past column 0 because column 1 has no row
                // 0: column 0 rows 0..2 give slots 0..2, column 1 rows 1..2 give 3..4, and column
                // 2 rows 0..2 give 5..7. Column 2, row 1 gives 6 + 1 - 1 = 6. Paint places slot
                // icons with the same numbering.
                slot = gridCol * 3 + gridRow - (gridCol > 0 ? 1 : 0);
                if (owned == -1 && countdown == -1) {
                    Palette.setState(6);
                    countdown = -1;
                }
                if (countdown == -1) {
                    // Tree view: 4144 opens the detail view and the direction masks move the
                    // highlight, stepping around the empty cell at column 1, row 0.
                    if (!inPlacement) {
                        if (Keys.wasPressed(4144)) {
                            inPlacement = true;
                            return;
                        }
                        if (!Keys.wasPressed(513) && !Keys.wasPressed(32770) && !Keys.wasPressed(2052) && !Keys.wasPressed(8200)) {
                            if (Keys.wasPressed(524352)) {
                                return;
                            }
                        } else if (Keys.wasPressed(513)) {
                            if (gridRow > 0) {
                                --gridRow;
                                animTick = 0;
                                // Moving up from column 1, row 1 into row 0 lands on column 2 when
                                // isLeftSide is set and on column 0 otherwise.
                                if (gridCol == 1 && gridRow == 0) {
                                    if (!isLeftSide) {
                                        gridCol = 0;
                                        return;
                                    }
                                    gridCol = 2;
                                    return;
                                }
                            }
                        } else if (Keys.wasPressed(32770)) {
                            if (gridRow == 0) {
                                ++gridRow;
                                animTick = 0;
                                return;
                            }
                            if (gridRow == 1) {
                                ++gridRow;
                                animTick = 0;
                                return;
                            }
                        } else if (Keys.wasPressed(2052)) {
                            // Along row 0, sideways moves jump straight between columns 0 and 2;
                            // on other rows they step by one and stop at the edges.
                            if (gridRow != 0) {
                                if (gridCol > 0) {
                                    --gridCol;
                                    animTick = 0;
                                    return;
                                }
                            } else if (gridCol == 2) {
                                gridCol = 0;
                                animTick = 0;
                                return;
                            }
                        } else if (Keys.wasPressed(8200)) {
                            if (gridRow != 0) {
                                if (gridCol < 2) {
                                    ++gridCol;
                                    animTick = 0;
                                    return;
                                }
                            } else if (gridCol == 0) {
                                gridCol = 2;
                                animTick = 0;
                                return;
                            }
                        }
                    } else if (Keys.wasPressed(32)) {
                        // an upgrade can only be bought once its predecessor on the tree is owned
                        if ((owned & 1 << slot) == 0 && (gridCol != 1 || (gridRow != 1 || (owned & 0x20) != 0 || (owned & 1) != 0)
                                && (gridRow != 2 || (owned & 1 << slot - 1) != 0))
                                && (gridCol == 1 || gridRow <= 0 || (owned & 1 << slot - 1) != 0)) {
                            // Examples of the test above: slots 0 and 5 need nothing else, slot 3
                            // (column 1, row 1) needs bit 0 or bit 5, slot 4 needs bit 3, and slot
                            // 6 needs bit 5. Paint in state 24 repeats the same test for the buy
                            // prompt, so the two must change together.
                            itemPlaced = true;
                            countdown = 28;
                            // Side 1 purchases go to App.upgradesB and into bits 8..15 of
                            // GameWorld.purchasedUpgrades, side 0 purchases into bits 0..7; the
                            // 28-tick countdown then returns to the level grid.
                            int mask = owned | 1 << slot;
                            if (GameWorld.side == 1) {
                                App.upgradesB = mask;
                                GameWorld.purchasedUpgrades |= App.upgradesB << 8;
                            } else {
                                App.upgradesA = mask;
                                GameWorld.purchasedUpgrades |= App.upgradesA;
                            }
                            App.saveSettings();
                            inPlacement = false;
                            return;
                        }
                    } else if (Keys.wasPressed(524352)) {
                        inPlacement = false;
                        return;
                    }
                } else if (--countdown == 0) {
                    Palette.leaveState();
                    Palette.setState(6);
                }
                return;
            }
            // Unit preview tick. team follows level value 0 and selects the row of
            // Battle.unitTables[0], and unitMaskB is reloaded from value 16 or 17 for the focused
            // side on every tick.
            case 25: {
                int noOpponent = GameWorld.levelValue(GameWorld.selectedLevel, 19) == -1 ? 1 : 0;
                int team = 0;
                if (GameWorld.levelValue(GameWorld.selectedLevel, 0) == 1) {
                    team = 1;
                }
                if (isLeftSide) {
                    GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 16) & 0xFFFF;
                } else {
                    GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 17) & 0xFFFF;
                }
                // When level value 19 is not -1 and needsRedraw is set, focus moves to the side
                // value 19 names and needsRedraw is cleared.
                if (noOpponent == 0) {
                    if (needsRedraw) {
                        if (GameWorld.levelValue(GameWorld.selectedLevel, 19) == 0) {
                            isLeftSide = true;
                        } else {
                            isLeftSide = false;
                        }
                        needsRedraw = false;
                    }
                    if (isLeftSide) {
                        GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 16) & 0xFFFF;
                    } else {
                        GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 17) & 0xFFFF;
                    }
                }
                // Start countdown: counts down to 1, then switches App to game state 8 and
                // restarts animation 21 or 38 according to level value 0.
                if (pendingDelay > 0) {
                    if (pendingDelay != 1) {
                        --pendingDelay;
                        return;
                    }
                    App.setGameState(8);
                    if (GameWorld.levelValue(GameWorld.selectedLevel, 0) == 0) {
                        Sprites.animations[21].restart();
                    } else {
                        Sprites.animations[38].restart();
                    }
                    countdown = -1;
                }
                // 2052 or 8200 swaps the focused side, relocks selection and reloads unitMaskB.
                // Other keys act only on the side level value 19 names, unless needsRedraw is
                // still set.
                if (!Keys.wasPressed(2052) && !Keys.wasPressed(8200)) {
                    if (Keys.wasPressed(524352)) {
                        Palette.leaveState();
                        if (GameWorld.levelValue(GameWorld.selectedLevel, 12) > 0) {
                            DialogPager.open(GameWorld.levelValue(GameWorld.selectedLevel, 12), false, true);
                        } else {
                            Palette.setState(6);
                        }
                    } else if (Keys.wasPressed(4144)) {
                        // Confirm arms the 22-tick start countdown once and loads unitMaskA from
                        // level value 15.
                        if (!needsRedraw && GameWorld.levelValue(GameWorld.selectedLevel, 19) != (isLeftSide ? 0 : 1)) {
                            return;
                        }
                        if (pendingDelay == -1) {
                            pendingDelay = 22;
                            focusIndex = 0;
                            selectionLocked = true;
                        }
                        GameWorld.unitMaskA = GameWorld.levelValue(GameWorld.selectedLevel, 15) & 0xFFFF;
                    } else if (Keys.wasPressed(32770)) {
                        // The first 32770 press unlocks the unit strip; later ones step focus
                        // forward and stop at the last unit.
                        if (!needsRedraw && GameWorld.levelValue(GameWorld.selectedLevel, 19) != (isLeftSide ? 0 : 1)) {
                            return;
                        }
                        if (selectionLocked) {
                            selectionLocked = false;
                        } else if (++focusIndex == visibleCount) {
                            --focusIndex;
                        }
                        hintOffset = 0;
                    } else if (Keys.wasPressed(513)) {
                        if (!needsRedraw && GameWorld.levelValue(GameWorld.selectedLevel, 19) != (isLeftSide ? 0 : 1)) {
                            return;
                        }
                        if (focusIndex <= 0) {
                            selectionLocked = true;
                        }
                        if (--focusIndex < 0) {
                            focusIndex = 0;
                        }
                        hintOffset = 0;
                    }
                } else {
                    isLeftSide = !isLeftSide;
                    selectionLocked = true;
                    focusIndex = 0;
                    if (isLeftSide) {
                        GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 16) & 0xFFFF;
                    } else {
                        GameWorld.unitMaskB = GameWorld.levelValue(GameWorld.selectedLevel, 17) & 0xFFFF;
                    }
                }
                if (hintOffset < 6) {
                    hintOffset += 3;
                }
                visibleCount = 0;
                hiddenCount = 0;
                // collect the units that can be shown for the chosen side
                for (int idx = 0; idx < Battle.unitTables[0][team].length; ++idx) {
                    // hiddenCount counts the first three table entries added on the right side,
                    // those whose bit is clear in unitMaskA; they land at the front of rowIds, and
                    // paint uses the count to pick their frame base and stat table.
                    if (idx < 3 && !isLeftSide && (1 << Battle.unitTables[0][team][idx] & GameWorld.unitMaskA) == 0) {
                        ++hiddenCount;
                    }
                    // Worked case by case: on the left side, entries from index 3 whose bit is
                    // clear in unitMaskB; on the right side, entries below 3 whose bit is clear in
                    // unitMaskA, and entries from 3 whose bit is clear in unitMaskB and whose id
                    // is not 0, 4, 5 or 9.
                    if (idx >= 3 && !isLeftSide || isLeftSide
                            ? (isLeftSide || (1 << Battle.unitTables[0][team][idx] & GameWorld.unitMaskB) == 0 && Battle.unitTables[0][team][idx] != 0
                            && Battle.unitTables[0][team][idx] != 5 && Battle.unitTables[0][team][idx] != 4 && Battle.unitTables[0][team][idx] != 9)
                            && (!isLeftSide || idx >= 3 && (1 << Battle.unitTables[0][team][idx] & GameWorld.unitMaskB) == 0)
                            : (1 << Battle.unitTables[0][team][idx] & GameWorld.unitMaskA) == 0) {
                        rowIds[visibleCount++] = Battle.unitTables[0][team][idx];
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
        // Column navigation shared by states 14 and 17: 2052 and 8200 step focusCell backwards and
        // forwards with wrap-around inside cellLimit, skipping disabled cells, and 524352 leaves.
        // The skipping loops need at least one enabled cell below cellLimit.
        if (Keys.wasPressed(2052)) {
            if (--focusCell < 0) {
                focusCell = cellLimit - 1;
            }
            while (!cells[focusCell].enabled) {
                if (--focusCell < 0) {
                    focusCell = cellLimit - 1;
                }
            }
        } else if (Keys.wasPressed(8200)) {
            if (++focusCell >= cellLimit) {
                focusCell = 0;
            }
            while (!cells[focusCell].enabled) {
                if (++focusCell >= cellLimit) {
                    focusCell = 0;
                }
            }
        } else if (Keys.wasPressed(524352)) {
            Palette.leaveState();
            if (App.mode == 6) {
                Palette.setState(3);
                return;
            }
            Palette.setState(0);
        }
    }

    /**
     * Draws the current screen onto g from the fields onKeyPressed maintains. Several branches
     * share a framed text box built by tiling frame 137 under a clip, edging it with frame 142 in
     * 6-pixel steps and finishing with corner frame 143.
     */
    public static void paint(Canvas g) {
        switch (state) {
            case 0: {
                // Bit n of visibleMask marks menuIds[n] as shown; -3 clears bit 1, the index of
                // 649, when the sound controller is unavailable.
                int visibleMask = -1;
                if (!soundController.isAvailable()) {
                    visibleMask = -3;
                }
                // Rows start at App.menuTop + moveTimer, so they sit lower while the slide-in
                // runs.
                int top = App.menuTop + moveTimer;
                int count = menuTables[0].length;
                int rowY = top;
                int center = App.screenWidth >> 1;
                Palette.drawBackground(true);
                if (state == 0) {
                    Palette.drawWaves(g, false);
                }
                int shown = 0;
                int idx;
                // At most six visible rows are drawn; idx ends at the first entry not drawn, which
                // decides the lower scroll hint.
                for (idx = scrollOffset; idx < count && shown < 6; ++idx) {
                    if ((visibleMask & 1 << idx) != 0) {
                        ++shown;
                        // The highlighted row uses font 6 only after the slide-in and while
                        // pendingDelay % 2 is below 1, so odd counts during the delay drop it to
                        // font 5; -1 gives -1 and keeps it lit.
                        if (idx == cursor && moveTimer == 0 && pendingDelay % 2 < 1) {
                            Font.setFont(App.fonts[6]);
                        } else if (idx != cursor - 1 && idx != cursor + 1) {
                            Font.setFont(App.fonts[5]);
                        } else {
                            Font.setFont(App.fonts[5]);
                        }
                        // Entry 647 shows text 650 once App.unlockedLevelA is positive.
                        if (menuTables[0][idx] == 647 && App.unlockedLevelA > 0) {
                            Font.getText(650, scratchText);
                        } else {
                            Font.getText(menuTables[0][idx], scratchText);
                        }
                        if (menuTables[0][idx] == 649) {
                            Font.setFont(App.fonts[7]);
                        }
                        // The highlighted row is wrapped to screen width; if it needs several
                        // lines it is drawn as lines without the row frame, otherwise as one
                        // string over the selection frame.
                        if (idx == cursor && moveTimer == 0) {
                            int wrapWidth = App.screenWidth - center << 1;
                            wrappedLines = Font.wrap(scratchText, wrappedLines, wrapWidth, (short)'|');
                        }
                        if (state == 0) {
                            if ((visibleMask & 1 << idx) != 0) {
                                if (idx == cursor && moveTimer == 0) {
                                    if (wrappedLines[0] > 1) {
                                        Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], center, rowY, 17);
                                    } else {
                                        Palette.drawSelectRow(g, center, rowY);
                                        Font.drawString(scratchText, center, rowY, 17);
                                    }
                                } else {
                                    Palette.drawSlotRow(g, center, rowY);
                                    Font.drawString(scratchText, center, rowY, 17);
                                }
                                // Rows advance by scrollSpeed, which shrinks from 96 to 32 over
                                // the first ticks.
                                rowY += scrollSpeed;
                            }
                        } else {
                            if (idx == cursor && moveTimer == 0) {
                                if (wrappedLines[0] > 1) {
                                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], center, rowY, 17);
                                } else {
                                    Palette.drawSelectRow(g, center, rowY);
                                    Font.drawString(scratchText, center, rowY, 17);
                                }
                            } else {
                                Palette.drawSlotRow(g, center, rowY);
                                Font.drawString(scratchText, center, rowY, 17);
                            }
                            rowY += 32;
                        }
                    }
                }
                // Scroll hints: frame 3 above when rows are scrolled off the top, frame 2 below
                // when the loop stopped before the last entry.
                if (scrollOffset > 0) {
                    Sprites.animations[41].drawFrame(3, App.screenWidth >> 1, top - 12, 0);
                }
                if (idx < count) {
                    Sprites.animations[41].drawFrame(2, App.screenWidth >> 1, rowY, 0);
                }
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                Battle.drawSoftKey(21, true, 0, false, 0);
                Battle.drawSoftKey(19, false, 0, false, 0);
                // The held variant replaces each direction code while its mask is held, rebuilt on
                // every paint.
                softKeyCodes[0] = 13;
                softKeyCodes[1] = 14;
                softKeyCodes[2] = 15;
                softKeyCodes[3] = 16;
                if (Keys.isHeld(513)) {
                    softKeyCodes[0] = 92;
                }
                if (Keys.isHeld(32770)) {
                    softKeyCodes[1] = 93;
                }
                if (Keys.isHeld(2052)) {
                    softKeyCodes[2] = 94;
                }
                if (Keys.isHeld(8200)) {
                    softKeyCodes[3] = 95;
                }
                // Main-menu paint resets GameWorld.side to 0 every frame; drawMenuList and other
                // screens read it to choose fonts, tints and palettes.
                GameWorld.side = 0;
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            case 1: {
                if (App.mode == 6) {
                    Palette.drawMenuList(g, true);
                    return;
                }
                // Outside mode 6 the language list draws title 648 and one row per language, two
                // line heights apart from LayoutConstants.languageListY, the highlighted one in
                // font 7.
                Palette.drawBackground(true);
                Font.setFont(App.fonts[5]);
                scratchText = Font.getText(648, scratchText);
                int titleY = LayoutConstants.languageTitleY + Font.lineHeight();
                Font.drawString(scratchText, App.screenWidth >> 1, titleY, 1);
                Font.setFont(App.fonts[0]);
                int step = Font.lineHeight() << 1;
                int rowY = LayoutConstants.languageListY;
                for (int idx = 0; idx < itemCount; ++idx) {
                    Font.getLanguageName(idx, 0, scratchText);
                    if (idx == cursor) {
                        Font.setFont(App.fonts[7]);
                        Font.drawString(scratchText, App.screenWidth >> 1, rowY, 17);
                        Font.setFont(App.fonts[0]);
                    } else {
                        Font.drawString(scratchText, App.screenWidth >> 1, rowY, 1);
                    }
                    rowY += step;
                }
                Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                Battle.drawSoftKey(17, false, 0, false, 0);
                Battle.drawSoftKey(21, true, 0, false, 0);
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            case 2: {
                if (soundController.isRunning()) {
                    soundController.paint(g);
                }
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            case 3: {
                Palette.drawMenuList(g, false);
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                Font.drawString(scratchText = Font.getText(666, scratchText), App.screenWidth >> 1, 35, 1);
                Battle.drawSoftKeyLabel(Font.getText(656, scratchText), true, 0, false, false, GameWorld.side == 0 ? 0 : 1);
                Battle.drawSoftKeyLabel(Font.getText(5, scratchText), false, 0, false, false, GameWorld.side == 0 ? 0 : 1);
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            // Level grid: the name and description of the highlighted cell come from text ids cell
            // + 155 and cell + 126 when it is unlocked, and from 886 and 887 otherwise.
            case 6: {
                Animation.setGraphics(g);
                Font.setGraphics(g);
                Animation anim = Sprites.animations[37];
                g.drawImage(Rules.backgroundImage, 0, 0, 0);
                Sprites.animations[37].drawFrame(16, 0, 0, 0);
                byte cell = LayoutConstants.levelGrid[selectedRow][selectedCol];
                Label titleText = new Label("");
                Label nameText = new Label("");
                Label descText = new Label("");
                Label l1 = Font.getText(884, titleText);
                Label l2;
                Label lDesc;
                if (cell != -1 && (cell <= App.unlockedLevelA && cell < 6 || cell <= App.unlockedLevelB && cell < 12 && cell >= 6)) {
                    GameWorld.levelValue(cell, 0);
                    l2 = Font.getText(cell + 155, nameText);
                    lDesc = Font.getText(cell + 126, descText);
                } else {
                    l2 = Font.getText(886, nameText);
                    lDesc = Font.getText(887, descText);
                }
                Sprites.animations[9].drawFrame(105, 0, 0, 0);
                Font.setFont(App.fonts[0]);
                Font.wrap(l1, buffer, 95, (short)'|');
                tempWidth = buffer[0];
                Font.drawLines(l1, buffer, 1, tempWidth, 36, 16, 3);
                Font.drawString(l2, 70, 25, 3);
                if (lDesc.length() > 0) {
                    Font.setFont(App.fonts[0]);
                    wrappedLines = Font.wrap(lDesc, wrappedLines, 140, (short)'|');
                    // Description box 140 pixels wide, centred on x and on y 250, lineHeight *
                    // lines + 4 tall. With lineHeight 12 and 3 lines that is 40, placing the box
                    // at y 230 and tiling 40 / 17 + 1 = 3 rows of fill.
                    int bx = (App.screenWidth - 140) / 2;
                    int by = 250 - (Font.lineHeight() * wrappedLines[0] + 4) / 2;
                    g.setClip(bx, by, 144, Font.lineHeight() * wrappedLines[0] + 4);
                    for (int xlen = 0; xlen < 9; ++xlen) {
                        for (int ylen = 0; ylen < (Font.lineHeight() * wrappedLines[0] + 4) / 17 + 1; ++ylen) {
                            Sprites.animations[9].drawFrame(137, bx + xlen * 17, by + ylen * 17, 0);
                        }
                    }
                    // Top and bottom edges, then left and right edges, each drawn under a clip
                    // widened by 2 pixels on that axis so only the border strip shows; the corners
                    // are drawn unclipped afterwards.
                    g.setClip(bx, by - 2, 144, Font.lineHeight() * wrappedLines[0] + 4 + 4);
                    for (int xlen = -1; xlen < 26; ++xlen) {
                        Sprites.animations[9].drawFrame(142, bx + xlen * 6, by - 2, 0);
                        Sprites.animations[9].drawFrame(142, bx + xlen * 6, by + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
                    }
                    g.setClip(bx - 2, by, 148, Font.lineHeight() * wrappedLines[0] + 4);
                    for (int ylen = -1; ylen < (Font.lineHeight() * wrappedLines[0] + 4) / 6 + 2; ++ylen) {
                        Sprites.animations[9].drawFrame(142, bx - 2, by + ylen * 6, 7);
                        Sprites.animations[9].drawFrame(142, bx + 144 + 2, by + ylen * 6, 4);
                    }
                    g.setClip(0, 0, App.screenWidth, App.screenHeight);
                    Sprites.animations[9].drawFrame(143, bx, by - 2, 1);
                    Sprites.animations[9].drawFrame(143, bx - 2, by + (Font.lineHeight() * wrappedLines[0] + 4), 6);
                    Sprites.animations[9].drawFrame(143, bx + 140 + 4, by - 2, 0);
                    Sprites.animations[9].drawFrame(143, bx + 140 + 4, by + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
                    Font.drawLines(lDesc, wrappedLines, 1, wrappedLines[0], bx + 70 + 2, by + 2, 1);
                }
                // Icons for every unlocked cell, using the same rule as the state 6 confirm. Cells
                // holding the highest unlocked level of either range animate, and level value 0
                // equal to 1 moves both frame choices down by one.
                for (int row = 0; row < 6; ++row) {
                    for (int col = 0; col < 6; ++col) {
                        byte level;
                        if ((level = LayoutConstants.levelGrid[row][col]) != -1 && (level <= App.unlockedLevelA || level >= 6)
                                && (level <= App.unlockedLevelB || level >= 12 || level < 6)) {
                            int playerType = GameWorld.levelValue(level, 0);
                            int f1 = 1;
                            if (playerType == 1) {
                                f1 = 0;
                            }
                            int f2 = 2;
                            if (playerType == 1) {
                                f2 = 1;
                            }
                            if (level != App.unlockedLevelA && level != App.unlockedLevelB) {
                                // Cell centre: x = 4 + col * gridCellWidth + gridCellWidth / 2, y
                                // = 90 + row * 16 + 8.
                                anim.drawFrame(f2, 4 + col * LayoutConstants.gridCellWidth + (LayoutConstants.gridCellWidth >> 1), 90 + (row << 4) + 8, 0);
                            } else {
                                anim.drawAnimFrame(f1, App.frameCount / 4 % 2, 4 + col * LayoutConstants.gridCellWidth + (LayoutConstants.gridCellWidth >> 1), 90 + (row << 4) + 8, 0);
                            }
                        }
                    }
                }
                // Selection marker: frame 3 when the cell holds a level passing the level A check,
                // frame 2 otherwise; frameCount / 4 % 2 switches sub-frames every 4 frames.
                g.setClip(2, 0, App.screenWidth, App.screenHeight);
                byte current;
                if ((current = LayoutConstants.levelGrid[selectedRow][selectedCol]) != -1 && (current <= App.unlockedLevelA || current >= 6)) {
                    if (current > App.unlockedLevelB && current < 12 && current >= 6) {}
                    anim.drawAnimFrame(3, App.frameCount / 4 % 2, 4 + selectedCol * LayoutConstants.gridCellWidth + (LayoutConstants.gridCellWidth >> 1), 90 + (selectedRow << 4) + 8, 0);
                } else {
                    anim.drawAnimFrame(2, App.frameCount / 4 % 2, 4 + selectedCol * LayoutConstants.gridCellWidth + (LayoutConstants.gridCellWidth >> 1), 90 + (selectedRow << 4) + 8, 0);
                }
                g.setClip(0, 0, App.screenWidth, App.screenHeight);
                Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                Battle.drawSoftKey(21, true, 0, false, 0);
                Battle.drawSoftKey(17, false, 0, false, 0);
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            case 7: {
                if (App.mode == 6) {
                    Palette.drawMenuList(g, true);
                    return;
                }
                // Options outside mode 6: entries are drawn at x = screenWidth - 20 with anchor 24
                // from y 150, two font-1 line heights apart, the highlighted one in font 1;
                // toggles show id or id + 1 from the current setting.
                int by = 150;
                int sX = App.screenWidth - 20;
                int sUL = 24;
                Font.setFont(App.fonts[1]);
                int lh = Font.lineHeight() << 1;
                Font.setFont(App.fonts[0]);
                if (App.mode != 6) {
                    Palette.drawBackground(true);
                } else {
                    Palette.fillScreen(g, Integer.MIN_VALUE);
                    int boxH = 15 + (subMenuIds.length - 2) * (Font.lineHeight() + 16);
                    if (App.language > 0) {
                        boxH += Font.lineHeight();
                    }
                    int x0 = App.screenWidth - labelWidthA >> 1;
                    by = App.screenHeight - boxH >> 1;
                    sUL = 1;
                    g.setColor(2097152);
                    g.fillRect(x0, by, labelWidthA, boxH);
                    g.setColor(10485760);
                    g.drawRect(x0, by, labelWidthA, boxH);
                    sX = App.screenWidth >> 1;
                    by += 15;
                }
                if (cursor == 0) {
                    Font.setFont(App.fonts[1]);
                } else {
                    Font.setFont(App.fonts[0]);
                }
                if (App.soundEnabled) {
                    Font.getText(subMenuIds[0], scratchText);
                } else {
                    Font.getText(subMenuIds[0] + 1, scratchText);
                }
                Font.drawString(scratchText, sX, by, sUL);
                if (App.mode == 6) {
                    by += 16 + Font.lineHeight();
                } else {
                    by += lh;
                }
                if (cursor == 1) {
                    Font.setFont(App.fonts[1]);
                } else {
                    Font.setFont(App.fonts[0]);
                }
                if (App.vibrationEnabled) {
                    Font.getText(subMenuIds[1], scratchText);
                } else {
                    Font.getText(subMenuIds[1] + 1, scratchText);
                }
                Font.drawString(scratchText, sX, by, sUL);
                if (App.mode == 6) {
                    by += 16 + Font.lineHeight();
                } else {
                    by += lh;
                }
                if (App.mode != 6) {
                    if (cursor == 2) {
                        Font.setFont(App.fonts[1]);
                    } else {
                        Font.setFont(App.fonts[0]);
                    }
                    Font.getText(subMenuIds[2], scratchText);
                    Font.drawString(scratchText, sX, by, sUL);
                    if (App.mode == 6) {
                        by += 16 + Font.lineHeight();
                    } else {
                        by += lh;
                    }
                }
                if (cursor == 3) {
                    Font.setFont(App.fonts[1]);
                } else {
                    Font.setFont(App.fonts[0]);
                }
                if (App.extraOptionEnabled) {
                    Font.getText(subMenuIds[3], scratchText);
                } else {
                    Font.getText(subMenuIds[3] + 1, scratchText);
                }
                int wrapWidth = sX;
                if (App.mode == 6) {
                    wrapWidth = App.screenWidth;
                }
                // Entry 3 may wrap; when it does, its lines start half a line higher and by is put
                // back afterwards so the next entry keeps its spacing.
                if ((wrappedLines = Font.wrap(scratchText, wrappedLines, wrapWidth, (short)'|'))[0] > 1) {
                    int wY = by - (Font.lineHeight() >> 1);
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], sX, wY, sUL);
                    by = wY + (Font.lineHeight() >> 1);
                } else {
                    Font.drawString(scratchText, sX, by, sUL);
                }
                if (App.mode == 6) {
                    by += (16 + Font.lineHeight()) * wrappedLines[0];
                } else {
                    by += lh;
                }
                if (App.mode != 6) {
                    if (cursor == 4) {
                        Font.setFont(App.fonts[1]);
                    } else {
                        Font.setFont(App.fonts[0]);
                    }
                    Font.getText(subMenuIds[4], scratchText);
                    Font.drawString(scratchText, sX, by, sUL);
                }
                Animation anim = Sprites.animations[40];
                anim.drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                if (App.mode != 6) {
                    Battle.drawSoftKey(21, true, 0, false, 0);
                } else if (cursor != 4) {
                    Battle.drawSoftKey(21, true, 0, false, 0);
                }
                Battle.drawSoftKey(17, false, 0, false, 0);
                if (App.mode != 6) {
                    scratchText = Font.getText(651, scratchText);
                    Font.setFont(App.fonts[5]);
                    Font.drawString(scratchText, LayoutConstants.optionsTitleX, LayoutConstants.optionsTitleY + Font.lineHeight(), 1);
                } else {
                    scratchText = Font.getText(651, scratchText);
                    Font.setFont(App.fonts[5]);
                    Font.drawString(scratchText, App.screenWidth >> 1, App.screenHeight >> 3, 1);
                }
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            case 8:
            case 27: {
                g.setClip(0, 0, App.screenWidth, App.screenHeight);
                Animation anim = Sprites.animations[32];
                anim.drawFrame(0, 0, 0, 0);
                DialogPager.paint(g);
                return;
            }
            case 10: {
                Battle.paint(g, false, true);
                return;
            }
            case 11: {
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                Palette.drawBackground(true);
                scratchText = Font.getText(18, scratchText);
                Font.setFont(App.fonts[5]);
                Font.drawString(scratchText, App.screenWidth >> 1, App.screenHeight >> 1, 1);
                Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                Battle.drawSoftKey(19, false, 0, false, 0);
                Battle.drawSoftKey(21, true, 0, false, 0);
                return;
            }
            case 14: {
                // Wraps the marker-replaced text every frame to LayoutConstants.pageWidth in
                // portrait and 280 otherwise, and draws it clipped between y 50 and screenHeight -
                // 38, shifted up by scrollY.
                Label pText = textBuffer;
                int pageHeight;
                if (App.screenHeight > App.screenWidth) {
                    pageHeight = LayoutConstants.pageWidth;
                } else {
                    pageHeight = 280;
                }
                g.drawImage(Rules.backgroundImage, 0, 0, 0);
                Font.setFont(App.fonts[0]);
                Label pCurrent;
                Font.wrap(pCurrent = pText.replaceMarkers(App.textMarker), buffer, pageHeight, (short)'|');
                short lineCount = buffer[0];
                g.setClip(0, 50, App.screenWidth, App.screenHeight - 50 - 38);
                Font.drawLines(pCurrent, buffer, 1, lineCount, 20, 50 - scrollY, 20);
                g.setClip(0, 0, App.screenWidth, App.screenHeight);
                // Stored for onKeyPressed, which stops scrolling once the end of the text is
                // within the visible window.
                maxScroll = lineCount * Font.lineHeight() + 10;
                scratchText = Font.getText(653, scratchText);
                Font.setFont(App.fonts[5]);
                Font.drawString(scratchText, App.screenWidth >> 1, 8, 17);
                Font.setFont(App.fonts[0]);
                // Arrow frames: 1 or 3 at the top when scrolled, 0 or 2 at the bottom while more
                // text lies below; the first of each pair is used while the matching key mask is
                // held.
                if (scrollY > 0) {
                    int frame;
                    if (Keys.isHeld(513)) {
                        frame = 1;
                    } else {
                        frame = 3;
                    }
                    Sprites.animations[41].drawFrame(frame, App.screenWidth - 30, 50, 0);
                }
                if (maxScroll - scrollY + 10 > App.screenHeight - 20 - 38) {
                    int frame;
                    if (Keys.isHeld(32770)) {
                        frame = 0;
                    } else {
                        frame = 2;
                    }
                    Sprites.animations[41].drawFrame(frame, App.screenWidth - 30, App.screenHeight - 38, 0);
                }
                Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                Battle.drawSoftKey(17, false, 0, false, 0);
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            case 17: {
                // Mode 6 tints the screen by GameWorld.side and uses palette 1 for side 1,
                // otherwise frame 0 of animation 32 is the background. The cells of column
                // focusCell follow, then side arrows at LayoutConstants.arrowY, the right one
                // mirrored.
                int type = 0;
                if (App.mode == 6) {
                    Palette.fillScreen(g, Integer.MIN_VALUE);
                    Fonts.fillAlpha(g, GameWorld.side == 0 ? -2147206540 : -2137587712, 0, 0, App.screenWidth, App.screenHeight);
                    if (GameWorld.side == 1) {
                        type = 1;
                    }
                } else {
                    Animation anim = Sprites.animations[32];
                    anim.drawFrame(0, 0, 0, 0);
                }
                Palette.selectCellAt(g, focusCell, true);
                Sprites.animations[40].setPalette(type);
                Sprites.animations[40].drawFrame(17, 0, LayoutConstants.arrowY, 0);
                Sprites.animations[40].drawFrame(17, App.screenWidth, LayoutConstants.arrowY, 1);
                Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                Battle.drawSoftKey(17, false, 0, false, type);
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            case 18: {
                Palette.drawBackground(true);
                // Draws the state 18 text through lineStarts, so only the part up to the cursorPos
                // set in onKeyPressed appears.
                Font.getText(messageId, scratchText);
                Font.drawLines(scratchText, lineStarts, 1, lineStarts[0], App.screenWidth >> 1, App.screenHeight >> 1, 3);
                Battle.drawSoftKeyLabel(Font.getText(7, scratchText), true, 0, false, false, 0);
                return;
            }
            case 19: {
                // Dims the screen and shows text 693, in font 5 for side 0 and font 7 otherwise.
                Palette.fillScreen(g, -671088640);
                scratchText = Font.getText(693, scratchText);
                if (GameWorld.side == 0) {
                    Font.setFont(App.fonts[5]);
                } else {
                    Font.setFont(App.fonts[7]);
                }
                Font.wrap(scratchText, wrappedLines, App.screenWidth - 5, (short)'|');
                Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], App.screenWidth >> 1, App.screenHeight >> 1, 3);
                Sprites.animations[40].drawSoftKeyBar(23, 0, App.screenHeight - 25, 0, 0);
                Battle.drawSoftKey(19, false, 0, false, GameWorld.side == 0 ? 0 : 1);
                Battle.drawSoftKey(21, true, 0, false, GameWorld.side == 0 ? 0 : 1);
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            case 20: {
                Palette.drawBackground(true);
                scratchText = Font.getText(682, scratchText);
                Font.setFont(App.fonts[0]);
                wrappedLines = Font.wrap(scratchText, wrappedLines, App.screenWidth, (short)'|');
                Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], App.screenWidth >> 1, App.screenHeight >> 1, 3);
                Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                Battle.drawSoftKey(19, false, 0, false, 0);
                Battle.drawSoftKey(21, true, 0, false, 0);
                return;
            }
            case 21:
            case 26: {
                Palette.fillScreen(g, -671088640);
                if (state == 26) {
                    scratchText = Font.getText(657, scratchText);
                } else {
                    scratchText = Font.getText(656, scratchText);
                }
                if (GameWorld.side == 0) {
                    Font.setFont(App.fonts[5]);
                } else {
                    Font.setFont(App.fonts[7]);
                }
                Font.wrap(scratchText, wrappedLines, App.screenWidth - 5, (short)'|');
                Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], App.screenWidth >> 1, App.screenHeight >> 1, 3);
                Sprites.animations[40].drawSoftKeyBar(23, 0, App.screenHeight - 25, 0, 0);
                Battle.drawSoftKey(19, false, 0, false, GameWorld.side == 0 ? 0 : 1);
                Battle.drawSoftKey(21, true, 0, false, GameWorld.side == 0 ? 0 : 1);
                if (App.showKeyLabels) {
                    Palette.drawKeyLabels(g);
                }
                return;
            }
            // Upgrade tree. c is the horizontal centre of App.viewWidth; side 1 switches the
            // animation set, header text (708 instead of 707), palette and owned mask to
            // App.upgradesB.
            case 24: {
                Animation.setGraphics(g);
                Font.setGraphics(g);
                Sprites.animations[32].drawFrame(0, 0, 0, 0);
                int e = 0;
                int eItems = App.upgradesA;
                scratchText = Font.getText(707, scratchText);
                int c = App.viewWidth >> 1;
                Animation anim;
                if (GameWorld.side == 0) {
                    anim = Sprites.animations[38];
                } else {
                    anim = Sprites.animations[21];
                }
                if (GameWorld.side == 1) {
                    e = 1;
                    eItems = App.upgradesB;
                    scratchText = Font.getText(708, scratchText);
                }
                Font.setFont(App.fonts[0]);
                Sprites.animations[9].setPalette(e);
                if (!inPlacement) {
                    Sprites.animations[9].drawFrame(138, 0, 4, 0);
                    // Header box width is the text width capped at 125 pixels, and the text is
                    // wrapped to that width, at x 30, y 6.
                    int wrappedW = Font.stringWidth(scratchText) > 125 ? 125 : Font.stringWidth(scratchText);
                    wrappedLines = Font.wrap(scratchText, wrappedLines, wrappedW, (short)'|');
                    g.setClip(30, 6, wrappedW + 4, Font.lineHeight() * wrappedLines[0] + 4);
                    for (int i = 0; i < (wrappedW + 4) / 17 + 1; ++i) {
                        for (int j = 0; j < (Font.lineHeight() * wrappedLines[0] + 4) / 17 + 1; ++j) {
                            Sprites.animations[9].drawFrame(137, 30 + i * 17, 6 + j * 17, 0);
                        }
                    }
                    g.setClip(30, 4, wrappedW + 4, Font.lineHeight() * wrappedLines[0] + 4 + 4);
                    for (int i = -1; i < (wrappedW + 4) / 6 + 2; ++i) {
                        Sprites.animations[9].drawFrame(142, 30 + i * 6, 4, 0);
                        Sprites.animations[9].drawFrame(142, 30 + i * 6, 6 + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
                    }
                    g.setClip(28, 6, wrappedW + 4 + 4, Font.lineHeight() * wrappedLines[0] + 4);
                    for (int i = -1; i < (Font.lineHeight() * wrappedLines[0] + 4) / 6 + 2; ++i) {
                        Sprites.animations[9].drawFrame(142, 28, 6 + i * 6, 7);
                        Sprites.animations[9].drawFrame(142, 30 + (wrappedW + 4) + 2, 6 + i * 6, 4);
                    }
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 30 + wrappedW / 2 + 2, 5, 1);
                    g.setClip(0, 0, App.screenWidth, App.screenHeight);
                    Sprites.animations[9].drawFrame(143, 30, 4, 1);
                    Sprites.animations[9].drawFrame(143, 28, 6 + (Font.lineHeight() * wrappedLines[0] + 4), 6);
                    Sprites.animations[9].drawFrame(143, wrappedW + 30 + 4, 4, 0);
                    Sprites.animations[9].drawFrame(143, wrappedW + 30 + 4, 6 + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
                    // Outline lines around the left and right halves of the tree, from y 112 down
                    // to 195 or 197, one colour per half.
                    g.setColor(16753152);
                    g.drawLine((App.viewWidth >> 1) - 54, 112, (App.viewWidth >> 1) - 54 + 54 + 1, 112);
                    g.drawLine((App.viewWidth >> 1) - 54, 114, (App.viewWidth >> 1) - 54 + 54 - 1, 114);
                    g.drawLine((App.viewWidth >> 1) - 54 - 1, 112, (App.viewWidth >> 1) - 54 - 1, 195);
                    g.drawLine((App.viewWidth >> 1) - 54 + 1, 112, (App.viewWidth >> 1) - 54 + 1, 195);
                    g.drawLine((App.viewWidth >> 1) - 1, 115, (App.viewWidth >> 1) - 1, 197);
                    g.setColor(9765119);
                    g.drawLine((App.viewWidth >> 1) + 1, 115, (App.viewWidth >> 1) + 1, 197);
                    g.drawLine(App.viewWidth >> 1, 112, (App.viewWidth >> 1) + 54 + 1, 112);
                    g.drawLine((App.viewWidth >> 1) + 1, 114, (App.viewWidth >> 1) + 54 + 1, 114);
                    g.drawLine((App.viewWidth >> 1) + 54 + 1, 112, (App.viewWidth >> 1) + 54 + 1, 195);
                    g.drawLine((App.viewWidth >> 1) + 54 - 1, 112, (App.viewWidth >> 1) + 54 - 1, 195);
                    // With bit 0 owned, dashes of frame 10 move along the left path and frame 9
                    // down two vertical paths, which run 82 or 95 pixels instead of 54 once bit 1
                    // or bit 3 is owned. frameCount % 20 moves the dashes one pixel per frame
                    // within their 20-pixel spacing.
                    if ((eItems & 1) > 0) {
                        for (int i = 0; i < 4; ++i) {
                            g.setClip(c - 54, 113, 54, 1);
                            anim.drawFrame(10, c - 54 - 20 + i * 20 + App.frameCount % 20, 113, 0);
                        }
                        for (int idx = 0; idx < 8; ++idx) {
                            if ((eItems & 2) > 0) {
                                g.setClip(c - 52 - 2, 113, 1, 82);
                            } else {
                                g.setClip(c - 52 - 2, 113, 1, 54);
                            }
                            anim.drawFrame(9, c - 52 - 2, 100 + idx * 20 + App.frameCount % 20, 0);
                            if ((eItems & 8) > 0) {
                                g.setClip(c, 113, 1, 95);
                            } else {
                                g.setClip(c, 113, 1, 54);
                            }
                            anim.drawFrame(9, c, 80 + idx * 20 + App.frameCount % 20 + 3, 0);
                        }
                        g.setClip(0, 0, App.screenWidth, App.screenHeight);
                    }
                    // Bit 5 does the same for the right path, with bit 6 lengthening its outer
                    // vertical and bit 3 the middle one.
                    if ((eItems & 0x20) > 0) {
                        for (int i = 0; i < 4; ++i) {
                            g.setClip(c, 113, 54, 1);
                            anim.drawFrame(10, c + 54 - i * 20 - App.frameCount % 20, 113, 0);
                        }
                        for (int idx = 0; idx < 8; ++idx) {
                            if ((eItems & 0x40) > 0) {
                                g.setClip(c + 52 + 2, 113, 1, 82);
                            } else {
                                g.setClip(c + 52 + 2, 113, 1, 54);
                            }
                            anim.drawFrame(9, c + 52 + 2, 100 + idx * 20 + App.frameCount % 20, 0);
                            if ((eItems & 8) > 0) {
                                g.setClip(c, 113, 1, 95);
                            } else {
                                g.setClip(c, 113, 1, 54);
                            }
                            anim.drawFrame(9, c, 100 + idx * 20 + App.frameCount % 20 + 3, 0);
                        }
                        g.setClip(0, 0, App.screenWidth, App.screenHeight);
                    }
                    // Per slot: owned icons use palette 0 and others palette 1, and the freshly
                    // bought slot swaps the two in three-frame halves of a six-frame cycle. topVal
                    // marks a slot buyable now; frontVal marks an unowned slot whose predecessor
                    // is missing, drawn with palette 2 and lock frame 8.
                    for (int idx = 0; idx < 8; ++idx) {
                        int topVal = 0;
                        int frontVal = 0;
                        // the freshly bought upgrade blinks
                        if (itemPlaced && idx == slot) {
                            if (App.frameCount % 6 != 0 && App.frameCount % 6 != 1 && App.frameCount % 6 != 2) {
                                anim.setPalette((eItems & 1 << idx) > 0 ? 1 : 0);
                            } else {
                                anim.setPalette((eItems & 1 << idx) > 0 ? 0 : 1);
                            }
                        } else {
                            anim.setPalette((eItems & 1 << idx) > 0 ? 0 : 1);
                        }
                        int sx = 0;
                        int sy = 0;
                        switch (idx) {
                            case 0:
                            case 1:
                            case 2: {
                                if ((idx == 0 || (eItems & 1 << idx - 1) > 0) && (eItems & 1 << idx) == 0) {
                                    topVal = 1;
                                }
                                if (idx > 0 && (eItems & 1 << idx - 1) == 0 && (eItems & 1 << idx) == 0) {
                                    frontVal = 1;
                                }
                                // Slot positions: column x of c - 67, c - 13 or c + 41, and y =
                                // 100 + 41 * row; the middle column starts at row 1.
                                sx = c - 65 - 2;
                                sy = 100 + idx * 41;
                                break;
                            }
                            case 3:
                            case 4: {
                                if (idx == 3 && ((eItems & 1) > 0 || (eItems & 0x20) > 0) && (eItems & 8) == 0
                                        || idx == 4 && (eItems & 8) > 0 && (eItems & 0x10) == 0) {
                                    topVal = 1;
                                }
                                if (idx == 3 && (eItems & 1) == 0 && (eItems & 0x20) == 0
                                        || idx == 4 && (eItems & 8) == 0 && (eItems & 0x10) == 0) {
                                    frontVal = 1;
                                }
                                sx = c - 13;
                                sy = 100 + 41 * (idx - 2);
                                break;
                            }
                            case 5:
                            case 6:
                            case 7: {
                                if ((idx == 5 || (eItems & 1 << idx - 1) > 0) && (eItems & 1 << idx) == 0) {
                                    topVal = 1;
                                }
                                if (idx > 5 && (eItems & 1 << idx - 1) == 0 && (eItems & 1 << idx) == 0) {
                                    frontVal = 1;
                                }
                                sx = c + 39 + 2;
                                sy = 100 + 41 * (idx - 5);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (frontVal != 0) {
                            anim.setPalette(2);
                        }
                        anim.drawFrame(idx, sx + 13, sy + 13, 0);
                        if (frontVal != 0) {
                            anim.drawFrame(8, sx + 27 + 1, sy - 2, 0);
                        }
                        // Buyable slots get a pulsing tint: alpha is pulseFrame up to 254 and 508
                        // - pulseFrame above that, so 300 gives 208. It goes in the top byte over
                        // colour 0x429AE8 and is drawn as one-pixel lines on every other row of
                        // the 23 by 22 icon area.
                        if (topVal != 0) {
                            int alpha;
                            if (pulseFrame > 254) {
                                alpha = 508 - pulseFrame;
                            } else {
                                alpha = pulseFrame;
                            }
                            int colour = alpha << 24 | 0x429AE8;
                            int py = sy + 3;
                            int px = sx + 3;
                            g.setClip(px, py, 23, 22);
                            int line;
                            for (line = 0; line < 11; ++line) {
                                Fonts.fillAlpha(g, colour, px, py + (line << 1), 23, 1);
                            }
                            Fonts.fillAlpha(g, colour, px, py + (line << 1), 23, 1);
                            g.setClip(0, 0, App.screenWidth, App.screenHeight);
                        }
                    }
                    // Grid cursor, hidden once a purchase is made; x follows gridCol and y = 100 +
                    // gridRow * 41, matching the slot positions.
                    if (!itemPlaced) {
                        int cx = 0;
                        switch (gridCol) {
                            case 0: {
                                cx = c - 65 - 3;
                                break;
                            }
                            case 1: {
                                cx = c - 13 - 1;
                                break;
                            }
                            case 2: {
                                cx = c + 39 + 1;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        int cy = 100 + gridRow * 41;
                        Sprites.animations[9].drawAnimFrame(16, App.frameCount / 2 % 2, cx + 1, cy, 0);
                    }
                    // Description box at y 260 with text id 709 + side * 16 + slot * 2, so side 1,
                    // slot 3 reads 709 + 16 + 6 = 731. Each slot owns two consecutive ids, and the
                    // detail view uses the second.
                    wrappedLines = Font.wrap(scratchText = Font.getText(709 + ((e << 4) + (slot << 1)), scratchText), wrappedLines, 125, (short)'|');
                    g.setClip(30, 260, 129, Font.lineHeight() * wrappedLines[0] + 4);
                    for (int i = 0; i < 8; ++i) {
                        for (int j = 0; j < (Font.lineHeight() * wrappedLines[0] + 4) / 17 + 1; ++j) {
                            Sprites.animations[9].drawFrame(137, 30 + i * 17, 260 + j * 17, 0);
                        }
                    }
                    g.setClip(30, 258, 129, Font.lineHeight() * wrappedLines[0] + 4 + 4);
                    for (int i = -1; i < 23; ++i) {
                        Sprites.animations[9].drawFrame(142, 30 + i * 6, 258, 0);
                        Sprites.animations[9].drawFrame(142, 30 + i * 6, 260 + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
                    }
                    g.setClip(28, 260, 133, Font.lineHeight() * wrappedLines[0] + 4);
                    for (int i = -1; i < (Font.lineHeight() * wrappedLines[0] + 4) / 6 + 2; ++i) {
                        Sprites.animations[9].drawFrame(142, 28, 260 + i * 6, 7);
                        Sprites.animations[9].drawFrame(142, 161, 260 + i * 6, 4);
                    }
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 94, 262, 1);
                    g.setClip(0, 0, App.screenWidth, App.screenHeight);
                    Sprites.animations[9].drawFrame(143, 30, 258, 1);
                    Sprites.animations[9].drawFrame(143, 28, 260 + (Font.lineHeight() * wrappedLines[0] + 4), 6);
                    Sprites.animations[9].drawFrame(143, 159, 258, 0);
                    Sprites.animations[9].drawFrame(143, 159, 260 + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
                    Sprites.animations[40].setPalette(e);
                    Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                    if (!itemPlaced) {
                        Battle.drawSoftKey(21, true, 0, false, e);
                    }
                } else {
                    // Detail view: slot icon, name id, column text 757 + gridCol and the second
                    // description id. The buy prompt 889 blinks every 14 frames, and it and the
                    // soft key appear only when the slot passes the same purchase test as
                    // onKeyPressed.
                    anim.drawFrame(slot, c, 25, 0);
                    wrappedLines = Font.wrap(scratchText = Font.getText(709 + (slot << 1) + (e << 4), scratchText), wrappedLines, 125, (short)'|');
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], c, 52, 1);
                    wrappedLines = Font.wrap(scratchText = Font.getText(757 + gridCol, scratchText), wrappedLines, 170, (short)'|');
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 5, 100, 0);
                    int textY = 0 + (wrappedLines[0] + 1) * Font.lineHeight();
                    wrappedLines = Font.wrap(scratchText = Font.getText(709 + (e << 4) + 1 + (slot << 1), scratchText), wrappedLines, 170, (short)'|');
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 5, textY + 100, 0);
                    Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                    Battle.drawSoftKey(17, false, 0, false, e);
                    if ((eItems & 1 << slot) == 0 && (gridCol != 1 || (gridRow != 1 || (eItems & 0x20) != 0 || (eItems & 1) != 0)
                            && (gridRow != 2 || (eItems & 1 << slot - 1) != 0))
                            && (gridCol == 1 || gridRow <= 0 || (eItems & 1 << slot - 1) != 0)) {
                        if (App.frameCount / 14 % 2 == 0) {
                            wrappedLines = Font.wrap(scratchText = Font.getText(889, scratchText), wrappedLines, App.screenWidth, (short)'|');
                            Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], App.screenWidth / 2, 245 + 2 * Font.lineHeight(), 1);
                        }
                        Battle.drawSoftKey(21, true, 0, false, e);
                    }
                }
                // Resets the tree animation to palette 1 after the per-slot palette changes.
                anim.setPalette(1);
                return;
            }
            // Unit preview. isVsMode follows level value 0 and swaps which of animations 38 and 21
            // serves as the main and the preview set, along with animation 9's palette; opp is
            // level value 19 or -1.
            case 25: {
                Animation.setGraphics(g);
                Font.setGraphics(g);
                Font.setFont(App.fonts[0]);
                g.drawImage(Rules.backgroundImage, 0, 0, 0);
                int opp = GameWorld.levelValue(GameWorld.selectedLevel, 19);
                int isVsMode = 0;
                if (GameWorld.levelValue(GameWorld.selectedLevel, 0) == 1) {
                    isVsMode = 1;
                }
                Animation pLeft;
                Animation pRight;
                if (isVsMode == 0) {
                    pLeft = Sprites.animations[38];
                    pRight = Sprites.animations[21];
                    Sprites.animations[9].setPalette(0);
                } else {
                    pLeft = Sprites.animations[21];
                    pRight = Sprites.animations[38];
                    Sprites.animations[9].setPalette(1);
                }
                pLeft.setPalette(0);
                pRight.setPalette(0);
                pLeft.drawFrame(77, App.screenWidth >> 1, 104, 0);
                Sprites.animations[9].drawFrame(138, 0, 4, 0);
                // Header box with text 859, built like the other framed boxes but 129 pixels wide.
                wrappedLines = Font.wrap(scratchText = Font.getText(859, scratchText), wrappedLines, 125, (short)'|');
                g.setClip(30, 6, 129, Font.lineHeight() * wrappedLines[0] + 4);
                for (int i = 0; i < 8; ++i) {
                    for (int j = 0; j < (Font.lineHeight() * wrappedLines[0] + 4) / 17 + 1; ++j) {
                        Sprites.animations[9].drawFrame(137, 30 + i * 17, 6 + j * 17, 0);
                    }
                }
                g.setClip(30, 4, 129, Font.lineHeight() * wrappedLines[0] + 4 + 4);
                for (int i = -1; i < 23; ++i) {
                    Sprites.animations[9].drawFrame(142, 30 + i * 6, 4, 0);
                    Sprites.animations[9].drawFrame(142, 30 + i * 6, 6 + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
                }
                g.setClip(28, 6, 133, Font.lineHeight() * wrappedLines[0] + 4);
                for (int i = -1; i < (Font.lineHeight() * wrappedLines[0] + 4) / 6 + 2; ++i) {
                    Sprites.animations[9].drawFrame(142, 28, 6 + i * 6, 7);
                    Sprites.animations[9].drawFrame(142, 161, 6 + i * 6, 4);
                }
                Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 94, 8, 1);
                g.setClip(0, 0, App.screenWidth, App.screenHeight);
                scratchText = Font.getText(893, scratchText);
                Animation pLeftAnim = Sprites.animations[43];
                Animation pPrv;
                int a2;
                int a3;
                if (isVsMode == 0) {
                    pPrv = pLeft;
                    a2 = 0;
                    a3 = 74;
                } else {
                    pPrv = Sprites.animations[21];
                    a2 = 2;
                    a3 = 72;
                }
                // Picks animation and frame for both portraits: the focused side is drawn from
                // animation 43 over its frame 4 or 6, the other from the team animation; a2 and a3
                // are the frames drawn on the left and right.
                if (!isLeftSide) {
                    if (isVsMode == 0) {
                        pLeftAnim = pLeft;
                        pPrv = Sprites.animations[43];
                        a2 = 72;
                        a3 = 1;
                    } else {
                        pLeftAnim = Sprites.animations[21];
                        pPrv = Sprites.animations[43];
                        a2 = 74;
                        a3 = 3;
                    }
                    if (isVsMode == 0) {
                        Sprites.animations[43].drawFrame(4, (App.screenWidth >> 1) + 50, 104, 0);
                    } else {
                        Sprites.animations[43].drawFrame(6, (App.screenWidth >> 1) + 50, 104, 0);
                    }
                } else if (isVsMode == 0) {
                    Sprites.animations[43].drawFrame(4, (App.screenWidth >> 1) - 50, 104, 0);
                } else {
                    Sprites.animations[43].drawFrame(6, (App.screenWidth >> 1) - 50, 104, 0);
                }
                if (!isLeftSide && opp != -1) {
                    pLeft.setPalette(2);
                }
                // Locked selection draws both portraits in palette 0; while unlocked the focused
                // one uses palette 1 and the other 2. During the start countdown the focused
                // portrait is skipped on even counts, which makes it blink.
                if (selectionLocked) {
                    pLeftAnim.setPalette(0);
                } else if (isLeftSide) {
                    pLeftAnim.setPalette(1);
                } else {
                    pLeftAnim.setPalette(2);
                }
                if (pendingDelay > 0 && isLeftSide && pendingDelay % 2 != 0 || !isLeftSide || pendingDelay == -1) {
                    pLeftAnim.drawFrame(a2, (App.screenWidth >> 1) - 50, 104, 0);
                }
                pLeft.setPalette(0);
                if (isLeftSide && opp != -1) {
                    pLeft.setPalette(2);
                }
                if (selectionLocked) {
                    pPrv.setPalette(0);
                } else if (isLeftSide) {
                    pPrv.setPalette(2);
                } else {
                    pPrv.setPalette(1);
                }
                if (pendingDelay > 0 && !isLeftSide && pendingDelay % 2 != 0 || isLeftSide || pendingDelay == -1) {
                    pPrv.drawFrame(a3, (App.screenWidth >> 1) + 50, 104, 0);
                }
                pLeft.setPalette(0);
                // Frame 154 marks the portrait opposite opp: the right one when opp is 0, the left
                // one otherwise.
                if (opp != -1) {
                    if (opp == 0) {
                        Sprites.animations[9].drawFrame(154, (App.screenWidth >> 1) + 50, 104, 0);
                    } else {
                        Sprites.animations[9].drawFrame(154, (App.screenWidth >> 1) - 50, 104, 0);
                    }
                }
                Font.drawString(scratchText, (App.screenWidth >> 1) - 50, 54, 3);
                if (pendingDelay > 0 && !isLeftSide && pendingDelay % 2 == 0) {
                    pLeft.setPalette(1);
                } else {
                    pLeft.setPalette(0);
                }
                Font.drawString(scratchText = Font.getText(894, scratchText), (App.screenWidth >> 1) + 50, 54, 3);
                pLeft.setPalette(0);
                Sprites.animations[9].drawFrame(143, 30, 4, 1);
                Sprites.animations[9].drawFrame(143, 28, 6 + (Font.lineHeight() * wrappedLines[0] + 4), 6);
                Sprites.animations[9].drawFrame(143, 159, 4, 0);
                Sprites.animations[9].drawFrame(143, 159, 6 + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
                int frameOffset = 0;
                int baseX = 0;
                int ownSideValue = 0;
                int myoff = 0;
                int dytick = 160;
                if (isVsMode == 0) {
                    myoff = -5;
                }
                g.setClip(0, 0, App.screenWidth, 292);
                if (isVsMode == 0) {
                    pLeft.drawFrame(76, 0, 152, 0);
                    pLeft.drawFrame(76, 0, 218, 0);
                } else {
                    Sprites.animations[21].drawFrame(76, 0, 152, 0);
                    Sprites.animations[21].drawFrame(76, 0, 218, 0);
                }
                g.setClip(0, 0, App.screenWidth, App.screenHeight);
                // Darkens the unit strip at x 0..40, y 152..293; the focused unit draws at (18,
                // 178), shifted right by hintOffset while unlocked, and the next two below it
                // under a dark veil.
                Fonts.fillAlpha(g, -16777216, 0, 152, 40, 141);
                if (focusIndex >= 0 && (needsRedraw || GameWorld.levelValue(GameWorld.selectedLevel, 19) == (isLeftSide ? 0 : 1))) {
                    int frameBase;
                    // Leading right-side units, before hiddenCount, use frame base 83 and the
                    // others base 15; isVsMode lowers them by 3 and 5 respectively.
                    if (focusIndex >= hiddenCount && !isLeftSide || isLeftSide) {
                        if (isVsMode == 1) {
                            frameOffset = -5;
                        }
                        frameBase = frameOffset + 15;
                    } else {
                        if (isVsMode == 1) {
                            frameOffset = -3;
                        }
                        frameBase = frameOffset + 83;
                    }
                    dytick += 18;
                    if (selectionLocked) {
                        pLeft.drawFrame(frameBase + rowIds[focusIndex], 18, 178, 0);
                    } else {
                        pLeft.drawFrame(frameBase + rowIds[focusIndex], 18 + hintOffset, 178, 0);
                    }
                    if (selectionLocked) {
                        Fonts.fillAlpha(g, -855638016, 0, 160, 38, 38);
                    }
                    dytick += 20;
                }
                int menuY;
                int baseY;
                int spType;
                // Text and stats of the focused unit: ordinary units use text id 33 + unit,
                // GameWorld.unitStats (34 values per unit, entry 32) and a stat text id of 780 or
                // 795 plus unitValue 30 - 1; leading right-side units use text id 105 + unit and
                // GameWorld.towerStats (22 per unit, entry 20) and set ownSideValue.
                if (focusIndex >= hiddenCount && !isLeftSide || isLeftSide) {
                    if (isVsMode == 1) {
                        frameOffset = -5;
                    }
                    menuY = 33 + rowIds[focusIndex];
                    baseX = (isVsMode == 0 ? 780 : 795) + GameWorld.unitValue(rowIds[focusIndex], 30) - 1;
                    baseY = 33 + GameWorld.unitStats[rowIds[focusIndex] * 34 + 32];
                    spType = 15 + GameWorld.unitStats[rowIds[focusIndex] * 34 + 32] + myoff;
                } else {
                    if (isVsMode == 1) {
                        frameOffset = -3;
                    }
                    menuY = 105 + rowIds[focusIndex];
                    ownSideValue = 1;
                    baseY = 33 + GameWorld.towerStats[rowIds[focusIndex] * 22 + 20];
                    spType = 15 + GameWorld.towerStats[rowIds[focusIndex] * 22 + 20] + myoff;
                }
                // An ordinary unit whose entry 32 is 21 uses preview frame 83 and text id 108 or
                // 105 instead.
                if ((focusIndex >= hiddenCount && !isLeftSide || isLeftSide) && GameWorld.unitStats[rowIds[focusIndex] * 34 + 32] == 21) {
                    spType = 83;
                    if (isVsMode == 0) {
                        baseY = 108;
                    } else {
                        baseY = 105;
                    }
                }
                if (focusIndex < visibleCount - 1 && (needsRedraw || GameWorld.levelValue(GameWorld.selectedLevel, 19) == (isLeftSide ? 0 : 1))) {
                    dytick += 18;
                    int ul;
                    if (focusIndex + 1 >= hiddenCount && !isLeftSide || isLeftSide) {
                        if (isVsMode == 1) {
                            frameOffset = -5;
                        }
                        ul = frameOffset + 15;
                    } else {
                        if (isVsMode == 1) {
                            frameOffset = -3;
                        }
                        ul = frameOffset + 83;
                    }
                    if (needsRedraw || GameWorld.levelValue(GameWorld.selectedLevel, 19) == (isLeftSide ? 0 : 1)) {
                        pLeft.drawFrame(ul + rowIds[focusIndex + 1], 18, dytick, 0);
                        Fonts.fillAlpha(g, -855638016, -1, dytick - 18, 38, 38);
                        dytick += 20;
                    }
                }
                // Text below the strip: 254 while viewing the side level value 19 does not name,
                // 255 or 256 while locked, otherwise the unit's name, stat line, text 848 and
                // description, plus its preview frame at LayoutConstants.previewX.
                if (!needsRedraw && GameWorld.levelValue(GameWorld.selectedLevel, 19) != (isLeftSide ? 0 : 1)) {
                    wrappedLines = Font.wrap(scratchText = Font.getText(254, scratchText), wrappedLines, 135, (short)'|');
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 110, 225, 3);
                } else if (selectionLocked) {
                    if (isLeftSide) {
                        scratchText = Font.getText(255, scratchText);
                    } else {
                        scratchText = Font.getText(256, scratchText);
                    }
                    wrappedLines = Font.wrap(scratchText, wrappedLines, 135, (short)'|');
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 110, 225, 3);
                } else {
                    scratchText = Font.getText(menuY, scratchText);
                    int textY = 175;
                    if (ownSideValue != 0) {
                        textY = 197;
                    }
                    Font.setFont(App.fonts[0]);
                    Font.drawString(scratchText, 50, textY, 4);
                    // Only ordinary units get the stat line built from '-', text 25, ': ' and the
                    // baseX text; its wrapped height pushes the next line down.
                    if (ownSideValue == 0) {
                        scratchText = new Label("-");
                        Label lbText1 = Font.getText(25, (Label)null);
                        scratchText = (scratchText = scratchText.join(lbText1)).joinText(": ");
                        Label lbText2 = Font.getText(baseX, lbText1);
                        wrappedLines = Font.wrap(scratchText = scratchText.join(lbText2), wrappedLines, 135, (short)'|');
                        Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 50, textY + Font.lineHeight(), 4);
                    }
                    int lineY = textY + Font.lineHeight();
                    scratchText = new Label("-");
                    if (ownSideValue == 0) {
                        lineY += Font.lineHeight() * wrappedLines[0];
                    }
                    Label lbText1 = Font.getText(848, (Label)null);
                    wrappedLines = Font.wrap(scratchText = scratchText.join(lbText1), wrappedLines, 135, (short)'|');
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 50, lineY, 4);
                    wrappedLines = Font.wrap(scratchText = Font.getText(baseY, scratchText), wrappedLines, 115, (short)'|');
                    Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 50, 251, 4);
                    pRight.drawFrame(spType, LayoutConstants.previewX, 258, 0);
                }
                if (focusIndex < visibleCount - 2 && (needsRedraw || GameWorld.levelValue(GameWorld.selectedLevel, 19) == (isLeftSide ? 0 : 1))) {
                    int ul;
                    if (focusIndex + 2 >= hiddenCount && !isLeftSide || isLeftSide) {
                        if (isVsMode == 1) {
                            frameOffset = -5;
                        }
                        ul = frameOffset + 15;
                    } else {
                        if (isVsMode == 1) {
                            frameOffset = -3;
                        }
                        ul = frameOffset + 83;
                    }
                    dytick += 18;
                    pLeft.drawFrame(ul + rowIds[focusIndex + 2], 18, dytick, 0);
                    Fonts.fillAlpha(g, -855638016, 0, dytick - 18, 38, 38);
                }
                g.setClip(0, 0, App.screenWidth, App.screenHeight);
                // Colour bands framing the strip area, rising from y 151 and ending at y 291, with
                // the colour table read in reverse; table A or B follows isVsMode.
                for (int i = 0; i < LayoutConstants.frameColorsA.length; ++i) {
                    if (isVsMode == 0) {
                        g.setColor(LayoutConstants.frameColorsA[LayoutConstants.frameColorsA.length - i - 1]);
                    } else {
                        g.setColor(LayoutConstants.frameColorsB[LayoutConstants.frameColorsA.length - i - 1]);
                    }
                    g.drawLine(0, 153 - i - 2, App.screenWidth, 153 - i - 2);
                    g.drawLine(0, 292 - LayoutConstants.frameColorsA.length + i, App.screenWidth, 292 - LayoutConstants.frameColorsA.length + i);
                }
                if (isVsMode == 0) {
                    Sprites.animations[43].drawFrame(5, 0, 292, 0);
                } else {
                    Sprites.animations[43].drawFrame(7, 0, 292, 0);
                }
                // While locked, dashes flow along the path tables for the focused side, four
                // values per segment, shifted 100 pixels right for the right side and 50 up.
                // pathRight and pathLeft run horizontally between values 0 and 2 in opposite
                // directions; pathUp and pathDown run vertically between values 1 and 3.
                if (selectionLocked) {
                    int shift = 0;
                    if (!isLeftSide) {
                        shift = 100;
                    }
                    for (int i = 0; i < LayoutConstants.pathRight.length / 4; ++i) {
                        int left = LayoutConstants.pathRight[i << 2] + shift;
                        int up = LayoutConstants.pathRight[(i << 2) + 1] - 50;
                        int right = LayoutConstants.pathRight[(i << 2) + 2] + shift;
                        g.setClip(left, up, right - left, 1);
                        for (int idx = -2; idx < (right - left) / 20 + 2; ++idx) {
                            pLeft.drawFrame(10, left + idx * 20 + App.frameCount % 20, up, 0);
                        }
                    }
                    for (int i = 0; i < LayoutConstants.pathLeft.length / 4; ++i) {
                        int left = LayoutConstants.pathLeft[i << 2] + shift;
                        int up = LayoutConstants.pathLeft[(i << 2) + 1] - 50;
                        int right = LayoutConstants.pathLeft[(i << 2) + 2] + shift;
                        g.setClip(left, up, right - left, 1);
                        for (int idx = -2; idx < (right - left) / 20 + 2; ++idx) {
                            pLeft.drawFrame(10, right - idx * 20 - App.frameCount % 20, up, 0);
                        }
                    }
                    for (int i = 0; i < LayoutConstants.pathUp.length / 4; ++i) {
                        int left = LayoutConstants.pathUp[i << 2] + shift;
                        int up = LayoutConstants.pathUp[(i << 2) + 1] - 50;
                        int under = LayoutConstants.pathUp[(i << 2) + 3] - 50;
                        g.setClip(left, under, 1, up - under);
                        for (int idx = -2; idx < (up - under) / 20 + 2; ++idx) {
                            pLeft.drawFrame(9, left, up - idx * 20 - App.frameCount % 20, 0);
                        }
                    }
                    for (int i = 0; i < LayoutConstants.pathDown.length / 4; ++i) {
                        int left = LayoutConstants.pathDown[i << 2] + shift;
                        int up = LayoutConstants.pathDown[(i << 2) + 1] - 50;
                        int under = LayoutConstants.pathDown[(i << 2) + 3] - 50;
                        g.setClip(left, under, 1, up - under);
                        for (int idx = -2; idx < (up - under) / 20 + 2; ++idx) {
                            pLeft.drawFrame(9, left, under + idx * 20 + App.frameCount % 20, 0);
                        }
                    }
                }
                g.setClip(0, 0, App.screenWidth, App.screenHeight);
                if (isVsMode == 1) {
                    Sprites.animations[40].setPalette(1);
                }
                Sprites.animations[40].drawSoftKeyBar(0, 0, App.screenHeight - 25, 0, 0);
                int e = 0;
                if (isVsMode == 1) {
                    e = 1;
                }
                // Frame 13 shows while the strip is unlocked; frame 14 and soft key 21 show only
                // while this side can act.
                if (!selectionLocked) {
                    Sprites.animations[9].drawFrame(13, 8, 162, 0);
                }
                if (needsRedraw || GameWorld.levelValue(GameWorld.selectedLevel, 19) == (isLeftSide ? 0 : 1)) {
                    Sprites.animations[9].drawFrame(14, 8, 275, 0);
                }
                Battle.drawSoftKey(17, false, 0, false, e);
                if (needsRedraw || GameWorld.levelValue(GameWorld.selectedLevel, 19) == (isLeftSide ? 0 : 1)) {
                    Battle.drawSoftKey(21, true, 0, false, e);
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Draws six 20-pixel squares down the left edge at y 40, 70, 100, 130, 170 and 200, labelled 1
     * to 5 and 7; most screens call it when App.showKeyLabels is set.
     */
    private static void drawKeyLabels(Canvas c) {
        c.setColor(0xFF00);
        Label l = new Label("1");
        Label l2 = new Label("2");
        Label l3 = new Label("3");
        Label l4 = new Label("4");
        Label l5 = new Label("5");
        Label l6 = new Label("7");
        Font.drawString(l, 10, 55, 33);
        Font.drawString(l2, 10, 85, 33);
        Font.drawString(l3, 10, 115, 33);
        Font.drawString(l4, 10, 145, 33);
        Font.drawString(l5, 10, 185, 33);
        Font.drawString(l6, 10, 215, 33);
        c.drawRect(0, 40, 20, 20);
        c.drawRect(0, 70, 20, 20);
        c.drawRect(0, 100, 20, 20);
        c.drawRect(0, 130, 20, 20);
        c.drawRect(0, 170, 20, 20);
        c.drawRect(0, 200, 20, 20);
    }

    /**
     * Reseeds the shared random source from the clock, unless timerEnabled is false.
     */
    public static void syncTimer() {
        if (!timerEnabled) {
            return;
        }
        Fonts.seed(System.currentTimeMillis());
    }

    /**
     * Frame 2 of animation 32 for App.language 1 and frame 1 otherwise.
     */
    public static void drawBackground(boolean alpha) {
        Animation background = Sprites.animations[32];
        if (App.language == 1) {
            background.drawFrame(2, 0, 0, 0);
            return;
        }
        background.drawFrame(1, 0, 0, 0);
    }

    /**
     * Draws a boxed list: state true means the language list (when Palette.state is 1) or the
     * options list, false the in-game list. The parameter shadows the field, so the field is read
     * as Palette.state.
     */
    private static void drawMenuList(Canvas g, boolean state) {
        Palette.fillScreen(g, Integer.MIN_VALUE);
        // Row font depends on the list and GameWorld.side; the highlighted row uses font 5 in the
        // in-game list and font 0 in the others.
        int off;
        if (!state) {
            if (GameWorld.side == 0) {
                off = 6;
            } else {
                off = 7;
            }
        } else if (GameWorld.side == 0) {
            off = 4;
        } else {
            off = 1;
        }
        Font.setFont(App.fonts[off]);
        int selectedFont;
        if (!state) {
            selectedFont = 5;
        } else {
            selectedFont = 0;
        }
        int lines;
        int w;
        if (state) {
            if (Palette.state == 1) {
                lines = itemCount;
                w = labelWidthB;
            } else {
                lines = thirdListLength;
                if (App.mode == 6) {
                    lines -= 2;
                }
                w = labelWidthC;
            }
        } else {
            lines = secondListLength;
            w = labelWidthA;
        }
        // The list box is w wide and (lineHeight + 16) * lines tall, centred, with 15 pixels of
        // margin above and below; for lineHeight 12 and 3 rows that is 84 plus 30.
        int sX = App.screenWidth - w >> 1;
        int sY = App.screenHeight - lines * (Font.lineHeight() + 16) >> 1;
        Fonts.fillAlpha(g, GameWorld.side == 0 ? -2147206540 : -2137587712, sX, sY - 15, w, (Font.lineHeight() + 16) * lines + 30);
        // Border: one rectangle per colour from the outermost (bt = length - 1) inward, each bt
        // pixels outside the box. The outermost is drawn twice, offset by 2 pixels and 2 pixels
        // smaller, and side 1 uses entry length - 3 of table B for the innermost line.
        int bt = LayoutConstants.frameColorsA.length - 1;
        while (bt >= 0) {
            if (GameWorld.side == 0) {
                g.setColor(LayoutConstants.frameColorsA[LayoutConstants.frameColorsA.length - bt - 1]);
            } else if (bt == 0) {
                g.setColor(LayoutConstants.frameColorsB[LayoutConstants.frameColorsA.length - 3]);
            } else {
                g.setColor(LayoutConstants.frameColorsB[LayoutConstants.frameColorsA.length - bt - 1]);
            }
            if (bt == LayoutConstants.frameColorsA.length - 1) {
                g.drawRect(sX - bt, sY - 15 - bt, w + (bt << 1) - 2, (Font.lineHeight() + 16) * lines + 2 * (bt + 15) - 2);
                g.drawRect(sX - bt + 2, sY - 15 - bt + 2, w + (bt << 1) - 2, (Font.lineHeight() + 16) * lines + 2 * (bt + 15) - 2);
            } else {
                g.drawRect(sX - bt, sY - 15 - bt, w + (bt << 1), (Font.lineHeight() + 16) * lines + 2 * (bt + 15));
            }
            --bt;
        }
        Sprites.animations[9].drawFrame(164, sX + w - 10, sY - 15 - 4, 0);
        Sprites.animations[9].drawFrame(164, sX + 10 + 1, sY + (Font.lineHeight() + 16) * lines + 15 + 4 + 1, 3);
        // the options list keeps a hidden entry at index 2
        if (state && Palette.state != 1) {
            ++lines;
        }
        bt = 0;
        while (bt < lines) {
            // In the options list, index 2 is skipped and takes no vertical space.
            if (!state || Palette.state == 1 || bt != 2) {
                // The highlighted row gets a white outline one pixel inside the box and its label
                // in the highlight font, then the row font is restored.
                if (bt == Palette.cursor) {
                    g.setColor(0xFFFFFF);
                    g.drawRect(sX + 1, sY - 8, w - 2, Font.lineHeight() + 16);
                    Font.setFont(App.fonts[selectedFont]);
                    if (state) {
                        if (Palette.state == 1) {
                            Font.getLanguageName(bt, 0, scratchText);
                            Font.drawString(scratchText, App.screenWidth >> 1, sY, 1);
                        } else {
                            Font.drawString(subLabels[bt], App.screenWidth >> 1, sY, 1);
                        }
                    } else {
                        Font.drawString(itemLabels[bt], App.screenWidth >> 1, sY, 1);
                    }
                    Font.setFont(App.fonts[off]);
                } else if (state) {
                    if (Palette.state == 1) {
                        Font.getLanguageName(bt, 0, scratchText);
                        Font.drawString(scratchText, App.screenWidth >> 1, sY, 1);
                    } else {
                        Font.drawString(subLabels[bt], App.screenWidth >> 1, sY, 1);
                    }
                } else {
                    Font.drawString(itemLabels[bt], App.screenWidth >> 1, sY, 1);
                }
                sY += Font.lineHeight() + 16;
            }
            ++bt;
        }
        // Header box at x 30 with title 648, 651 or 694 wrapped to 105 pixels, framed like the
        // other boxes.
        Sprites.animations[9].drawFrame(138, 0, 4, 0);
        if (state) {
            if (Palette.state == 1) {
                scratchText = Font.getText(648, scratchText);
            } else {
                scratchText = Font.getText(651, scratchText);
            }
        } else {
            scratchText = Font.getText(694, scratchText);
        }
        wrappedLines = Font.wrap(scratchText, wrappedLines, 105, (short)'|');
        g.setClip(30, 6, 109, Font.lineHeight() * wrappedLines[0] + 4);
        int i = 0;
        while (i < 7) {
            for (int j = 0; j < (Font.lineHeight() * wrappedLines[0] + 4) / 17 + 1; ++j) {
                Sprites.animations[9].drawFrame(137, 30 + i * 17, 6 + j * 17, 0);
            }
            ++i;
        }
        g.setClip(30, 4, 109, Font.lineHeight() * wrappedLines[0] + 4 + 4);
        for (int lw = -1; lw < 20; ++lw) {
            Sprites.animations[9].drawFrame(142, 30 + lw * 6, 4, 0);
            Sprites.animations[9].drawFrame(142, 30 + lw * 6, 6 + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
        }
        g.setClip(28, 6, 113, Font.lineHeight() * wrappedLines[0] + 4);
        for (int ll = -1; ll < (Font.lineHeight() * wrappedLines[0] + 4) / 6 + 2; ++ll) {
            Sprites.animations[9].drawFrame(142, 28, 6 + ll * 6, 7);
            Sprites.animations[9].drawFrame(142, 141, 6 + ll * 6, 4);
        }
        g.setClip(0, 0, App.screenWidth, App.screenHeight);
        Sprites.animations[9].drawFrame(143, 30, 4, 1);
        Sprites.animations[9].drawFrame(143, 28, 6 + (Font.lineHeight() * wrappedLines[0] + 4), 6);
        Sprites.animations[9].drawFrame(143, 139, 4, 0);
        Sprites.animations[9].drawFrame(143, 139, 6 + (Font.lineHeight() * wrappedLines[0] + 4) + 2, 2);
        Font.setFont(App.fonts[0]);
        Font.drawLines(scratchText, wrappedLines, 1, wrappedLines[0], 84, 8, 1);
        Sprites.animations[40].drawSoftKeyBar(23, 0, App.screenHeight - 25, 0, 0);
        if (state) {
            Battle.drawSoftKey(17, false, 0, false, GameWorld.side == 0 ? 0 : 1);
        } else {
            Battle.drawSoftKey(19, false, 0, false, GameWorld.side == 0 ? 0 : 1);
        }
        Battle.drawSoftKey(21, true, 0, false, GameWorld.side == 0 ? 0 : 1);
        if (App.showKeyLabels) {
            Palette.drawKeyLabels(g);
        }
    }

    /**
     * Tiles frame 155 of animation 9 across lw pixels at height rowY, placing the last tile at lw
     * - 17 so it ends flush; for lw 60, tiles go at 0, 17 and 34, then a final one at 43.
     */
    public static void drawTiledRow(int lw, int left, int top, int rowY) {
        Animation tiles = Sprites.animations[9];
        for (int i = 0; i + 17 < lw; i += 17) {
            tiles.drawFrame(155, i, rowY, 0);
        }
        tiles.drawFrame(155, lw - 17, rowY, 0);
    }

    /**
     * Covers the whole screen with color through Fonts.fillAlpha.
     */
    private static void fillScreen(Canvas g, int color) {
        Fonts.fillAlpha(g, color, 0, 0, App.screenWidth, App.screenHeight);
    }

    /**
     * Row frame: left cap, maxItem middle tiles 11 pixels apart, then the cap mirrored. For
     * maxItem 10 and centre 88 the left cap is at 88 - 55 - 11 = 22, tiles run from 33 to 132 and
     * the right cap is at 154, both caps 66 pixels from the centre.
     */
    private static void drawSlotRow(Canvas g, int centerX, int y) {
        Animation.setGraphics(g);
        int x = centerX - maxItem / 2 * 11 - 11;
        Animation frames;
        (frames = Sprites.animations[40]).drawFrame(1, x, y, 0);
        x += 11;
        int i = 0;
        while (i < maxItem) {
            frames.drawFrame(2, x, y, 0);
            x += 11;
            ++i;
        }
        frames.drawFrame(1, x + 11, y, 1);
    }

    /**
     * Same layout as drawSlotRow: while pendingDelay is positive and odd it draws the plain frames
     * of animation 40, otherwise the frames of animation 56, so the chosen row flashes during the
     * state 0 delay.
     */
    private static void drawSelectRow(Canvas g, int centerX, int y) {
        Animation.setGraphics(g);
        int x = centerX - maxItem / 2 * 11 - 11;
        Animation frames = Sprites.animations[40];
        int id;
        int p;
        if (pendingDelay > 0 && pendingDelay % 2 >= 1) {
            id = 1;
            p = 2;
        } else {
            frames = Sprites.animations[56];
            id = 0;
            p = 1;
        }
        frames.drawFrame(id, x, y, 0);
        x += 11;
        int i = 0;
        while (i < maxItem) {
            frames.drawFrame(p, x, y, 0);
            x += 11;
            ++i;
        }
        frames.drawFrame(id, x + 11, y, 1);
    }

    /**
     * Starts the 20 waves at Fonts.random(App.screenHeight) with a step of (Fonts.random(2) << 1)
     * - 1, which maps 0 to -1 and 1 to +1.
     */
    static void randomizeWaves() {
        int idx = 0;
        while (idx < 20) {
            Palette.waveX[idx] = Fonts.random(App.screenHeight);
            Palette.waveSpeed[idx] = (Fonts.random(2) << 1) - 1;
            ++idx;
        }
    }

    /**
     * Moves each wave by its step, reverses it when Fonts.random(40) returns 0, and at 0 or
     * App.screenHeight pins it there with a step pointing back inside.
     */
    static void updateWaves() {
        int idx = 0;
        while (idx < 20) {
            Palette.waveX[idx] = Palette.waveX[idx] + Palette.waveSpeed[idx];
            if (Fonts.random(40) == 0) {
                Palette.waveSpeed[idx] = -Palette.waveSpeed[idx];
            }
            if (Palette.waveX[idx] < 0) {
                Palette.waveX[idx] = 0;
                Palette.waveSpeed[idx] = 1;
            }
            if (Palette.waveX[idx] > App.screenHeight) {
                Palette.waveX[idx] = App.screenHeight;
                Palette.waveSpeed[idx] = -1;
            }
            ++idx;
        }
    }

    /**
     * Draws frames 20 and 21 alternately, centred horizontally, using each wave's position as y.
     */
    static void drawWaves(Canvas g, boolean state) {
        Animation waves = Sprites.animations[28];
        int idx = 0;
        while (idx < 20) {
            waves.drawFrame((idx % 2 == 0 ? 0 : 1) + 20, App.screenWidth >> 1, Palette.waveX[idx], 0);
            ++idx;
        }
    }

    /**
     * For animations 38 and 21 whose 0x800 flag is clear, sets flags 0x407, loads the animation
     * from DataInput(108) or DataInput(71), then loads its images from 109 or 72 with the pack id
     * list. An IOException is ignored and the image load still runs.
     */
    private static void loadPacks() {
        // packIDs[0] is -1 and entry j is j + 109 for animation 38 or j + 72 for animation 21. The
        // array is sized from Sprites.imageCounts[38] and reused for animation 21, so that count
        // has to be at least imageCounts[21].
        int[] packIDs = new int[Sprites.imageCounts[38]];
        packIDs[0] = -1;
        if ((Sprites.animations[38].flags & 0x800) == 0) {
            Sprites.animations[38].flags |= 0x407;
            try {
                DataInput d = new DataInput(108);
                Sprites.animations[38].load(d);
                d.close();
            }
            catch (IOException ex) {
            }
            System.gc();
            int j = 1;
            while (j < Sprites.imageCounts[38]) {
                packIDs[j] = j + 109;
                ++j;
            }
            Sprites.animations[38].images = DataInput.loadImages(109, packIDs);
        }
        if ((Sprites.animations[21].flags & 0x800) == 0) {
            Sprites.animations[21].flags |= 0x407;
            try {
                DataInput d = new DataInput(71);
                Sprites.animations[21].load(d);
                d.close();
            }
            catch (IOException ex) {
            }
            System.gc();
            int j = 1;
            while (j < Sprites.imageCounts[21]) {
                packIDs[j] = j + 72;
                ++j;
            }
            Sprites.animations[21].images = DataInput.loadImages(72, packIDs);
        }
    }

    /**
     * Binds g for Animation and Font, fills the screen black and, if animation 32 is loaded, draws
     * its frame 0 as the base layer.
     */
    private static void clearScreen(Canvas g) {
        Animation.setGraphics(g);
        Font.setGraphics(g);
        g.setClip(0, 0, App.screenWidth, App.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
        if (Sprites.animations[32] != null) {
            Sprites.animations[32].drawFrame(0, 0, 0, 0);
        }
    }

}
