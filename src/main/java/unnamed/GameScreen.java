/*
 * Runs the front-end screens as a static state machine keyed by screenState. setState(id) does a
 * screen's one-time setup and makes it current, update() reads Input once per frame and may move
 * to another screen, and render(g) draws whichever screen is current. A move between screens is
 * done as leaveState() followed by setState(), so the old screen's resources are released before
 * the next screen's setup runs. The screens include the main menu, a language list, pause and
 * options menus, a 6x6 level board, an eight-slot grid, a two-way choice, scrolling text, and
 * confirmation prompts. All state is kept in static fields that update and render share; text
 * comes from string ids resolved through Font, and persisted settings live in Config.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;

/**
 * Every member is static, so there is one copy of each screen's state for the whole program.
 * init() has to run before setState(3), because it allocates the label arrays that setState(3)
 * fills. cursor has to be assigned before screens 0 or 2 are used. The transitions grid, colors
 * and palette that the level board and renderMenu read come from StateTables.
 */
public final class GameScreen implements StateTables {
    // ==================== Shared UI state ====================
    public static int screenState;    // current screen
    /**
     * This one index is shared by every menu. leaveState resets it to 0, and each screen wraps it
     * within its own option count.
     */
    public static int selected;       // highlighted menu option index
    /**
     * update recomputes this after each move so that no more than three visible options are drawn,
     * starting from this index.
     */
    private static int firstVisible = 0;  // first visible option when the main menu scrolls

    // ==================== Menu data ====================
    private static TextBuffer separator = new TextBuffer("|");
    /**
     * setState(14) builds this with a capacity of 10000, and leaveState sets it back to null.
     * Render case 14 therefore depends on the screen having been entered through setState.
     */
    private static TextBuffer textBuffer = null;             // credits text (screen 14)
    /**
     * Nothing in this class assigns this value. The language screen wraps selected with %
     * itemCount, so the value must be above 0 whenever that screen is open.
     */
    public static int itemCount;              // language item count (screen 1)
    /**
     * init() sets this to menuIdsA.length. Moving down past it wraps the main menu selection back
     * to 0.
     */
    private static int optionCount;                  // main menu option count
    /**
     * init() sets this while sizing labelsA. Selection on screen 3 wraps modulo this value in both
     * directions.
     */
    private static int bottomCount;         // pause menu option count (screen 3)
    /**
     * init() sets this while sizing labelsB. The options screen wraps its selection with it.
     */
    private static int topCount;           // options menu option count (screen 7)

    // ==================== Slot choice ====================
    public static boolean refreshChoice = false;    // re-read the default choice on screen 25
    private static int tab = 0;            // save list: current tab (0..1)
    /**
     * Moves in steps of 10, and render shifts the text up by this amount. setState(14) and
     * setState(17) reset it to 0.
     */
    private static int scrollY = 40;                // credits: vertical scroll
    /**
     * Moves by 10 per frame while a direction is held, and is reset by setState(4) and
     * setState(5).
     */
    private static int helpScroll = 0;          // help: vertical scroll
    /**
     * Nothing in this class writes this field. touchTime reads it before reseeding.
     */
    private static boolean active = true; // reseed the random generator in touchTime()
    /**
     * Only the credits renderer writes this, as the wrapped line count times the line height.
     * Update cases 5 and 14 both read it to decide whether scrolling down is still allowed.
     */
    private static int maxScroll = 0;               // credits: total text height

    // ==================== Level board ====================
    private static int cursorRow = 1;
    /**
     * Together with cursorRow, indexes the 6x6 StateTables.transitions grid. Both values wrap
     * between 0 and 5.
     */
    private static int cursorCol = 1;
    /**
     * Refreshed on every main menu frame. Frames 13 to 16 are the defaults, and each is replaced
     * by 92 to 95 while the matching direction mask is held.
     */
    private static int[] arrowFrames = new int[4];             // sprite ids for the four arrow keys

    // ==================== Slot grid ====================
    private static byte slotRow = 0;
    /**
     * Grid cursor column (0 to 2), paired with slotRow for the row (0 to 2). Column 1 has no row 0
     * slot, so moves that would land there go sideways instead.
     */
    private static byte slotColumn = 0;
    /**
     * Grows by 3 on each grid frame and is set back to 0 whenever the cursor moves.
     */
    private static int moveTimer = 0;
    /**
     * Set when a slot is taken. render then blinks that slot and hides the grid cursor.
     * setState(0) clears it.
     */
    public static boolean slotChosen = false;
    /**
     * Recomputed from slotRow and slotColumn at the start of each grid frame. The mapping to 0..7
     * is traced in update case 24.
     */
    private static int slotIndex = 0;
    private static boolean detailView = false;   // slot grid: showing the detail page
    private static int confirmTimer = -1;         // slot grid: frames left before leaving
    /**
     * Holds which of the two options on screen 25 is current. On the grid it also picks the column
     * the cursor jumps to when moving up out of column 1.
     */
    public static boolean leftChoice = true;

    // ==================== Main menu animation ====================
    private static int barSegments = 0;            // middle segments of the option bar
    /**
     * Starts at half the screen height and drops by 22 each frame. Only the confirm latch runs
     * until it reaches 0.
     */
    private static int offsetX = 0;         // menu slide-in progress
    /**
     * Starts at 96 and shrinks by 6 per frame down to a floor of 32, so the options close up while
     * the menu slides in.
     */
    private static int slideOffset = 0;       // spacing between main menu options
    /**
     * Holds -1 while idle. On the main menu a confirm sets it to 8, and the action runs once it
     * has counted down to 0. render tests its parity to make the highlight blink.
     */
    private static int gridMoveTimer = -1;         // blink timer after a confirm

    // ==================== Menu: floating dots background ====================
    private static int[] savedX = new int[20];
    /**
     * initRandom fills this with -1 or +1 for each of the 20 entries, alongside savedX.
     */
    private static int[] jitter = new int[20];

    /**
     * Advanced by 20 on each grid frame and reset to 1 once it passes 508. That gives 1, 21, ...,
     * 501, then 521, which resets to 1.
     */
    private static int waveOffset = 1;
    private static short[] wrapBuffer = new short[128];
    /**
     * Line count copied from wrapBuffer[0] after the level board title is wrapped.
     */
    private static int wrapLines = 0;

    /**
     * Main menu string ids in display order. The entry at index 1 (704) and the one at index 2
     * (649) can be hidden. Render's bit mask and update's skip steps both depend on those two
     * positions.
     */
    private static final int[] menuIdsA = {647, 704, 649, 651, 652, 653};
    /**
     * Options string ids. For 673, 675 and 679 the label shown is the id when the matching Config
     * flag is true and id + 1 when it is false. Entry 681 is left out when Config.gameMode is 6.
     */
    private static final int[] menuIdsB = {675, 673, 648, 679, 681};
    /**
     * Pause menu string ids. setState(3) loads them into labelsA, and update case 3 dispatches on
     * them.
     */
    private static final int[] menuIdsC = {655, 659, 652, 651, 656, 658};

    /**
     * A pool of 196 ItemSlots created by initEntries(). renderEntries only looks at the first
     * entryCount of them.
     */
    static ItemSlots[] entries;
    /**
     * Count of pool entries in use. initEntries resets it to 0, and renderEntries stops at it.
     */
    static int entryCount;
    /**
     * Upper bound for the entry cursor on screen 17. Indexes from 0 to visibleCount - 1 are
     * visited.
     */
    static int visibleCount;
    /**
     * Current entry on screen 17. It is -1 until setState(17) sets it to 0, and render case 17
     * passes it to renderEntries as the group to draw.
     */
    private static int entryIndex = -1;
    /**
     * Index of the one entry held back to be drawn after the rest of its group, or -1 when there
     * is none.
     */
    private static int deferredEntry = -1;
    /**
     * Pause labels built in setState(3). Each Font.loadString call receives the previous buffer
     * and its result is stored back into the array.
     */
    private static TextBuffer[] labelsA;
    /**
     * Options labels built in setState(3). Update case 7 reloads single entries when a toggle
     * changes.
     */
    private static TextBuffer[] labelsB;
    /**
     * Panel width for the pause menu: the widest pause label plus 32 px.
     */
    private static int widthA;
    /**
     * Panel width for the language list: the widest language name plus 32 px.
     */
    private static int widthB;
    /**
     * Panel width for the options menu: the widest options label plus 32 px.
     */
    private static int widthC;

    /**
     * Screen 0 calls this to show the cursor, update uses isAvailable to decide whether 649 is
     * shown, and screen 2 runs its animation through isRunning, advance and draw.
     */
    public static Cursor cursor = null;

    /**
     * init() sets this to false, and nothing else in this class writes it.
     */
    public static boolean ready;
    private static TextBuffer scratch;     // shared scratch string
    /**
     * Several render paths replace this reference with the array that wrapText returns, so it can
     * point to a different array from one frame to the next.
     */
    public static short[] lineWidths = new short[128]; // text: line break buffer

    /**
     * String id shown by typewriter screen 18. setState resets it to -1 on every call, and update
     * case 18 returns to the main menu while it is -1.
     */
    private static int pendingIndex;

    /**
     * Element 0 holds the break count and elements 1 through that count hold character positions,
     * as the reveal loop in update case 18 reads them.
     */
    static short[] lineBreaks = new short[20];            // typewriter text: line breaks
    private static short[] tileRemap = new short[20]; // typewriter text: breaks revealed so far
    private static short cursorPos;                    // typewriter text: characters revealed

    /**
     * Render case 0 only reads row 0, which is menuIdsA. menuIdsB fills both rows 1 and 2.
     */
    private static final int[][] menuTable = {menuIdsA, menuIdsB, menuIdsB, menuIdsC};

    /**
     * Creates all 196 ItemSlots up front, empties both counts, and calls GameState.preload with
     * 364. It must run before renderEntries or screen 17 touch entries.
     */
    static void initEntries() {
        entries = new ItemSlots[196];
        for (int i = 0; i < 196; i++) {
            entries[i] = new ItemSlots();
        }
        entryCount = 0;
        visibleCount = 0;
        GameState.preload(364);
    }

    // Draws the entries of one group; a linked entry of kind 128 is drawn last.
    static void renderEntries(Graphics g, int index, boolean onlyDirty) {
        // Reset on each call so that an index left over from a different group is not drawn here.
        deferredEntry = -1;
        for (int i = 0; i < entryCount; i++) {
            // When onlyDirty is true, only entries with their dirty flag set are drawn. Only
            // entries whose group equals index are drawn in either case.
            if ((!onlyDirty || entries[i].dirty) && index == entries[i].group) {
                // Qualifying kind-128 entries with a link are not drawn in the loop. If several
                // qualify, each one overwrites deferredEntry, and only the last one found is drawn
                // after the loop.
                if (entries[i].kind == 128 && entries[i].link != -1) {
                    deferredEntry = i;
                } else {
                    entries[i].draw();
                }
            }
        }
        // Drawing this entry after the rest of its group puts it on top of them.
        if (deferredEntry != -1) {
            entries[deferredEntry].draw();
        }
    }

    /**
     * Records the option counts from the id tables and allocates the label arrays. bottomCount and
     * topCount are assigned inside the array-size expressions, so each array's length matches its
     * table.
     */
    public static void init() {
        optionCount = menuIdsA.length;
        labelsA = new TextBuffer[bottomCount = menuIdsC.length];
        labelsB = new TextBuffer[topCount = menuIdsB.length];
        // One reusable buffer for single strings. Many calls pass it to Font.loadString and store
        // the result back into it.
        scratch = new TextBuffer("");
        ready = false;
    }

    /**
     * Does the setup for screen id and makes it current. Callers changing screens call
     * leaveState() first. Ids that have no case here (10, 11, 12, 15, 16, 22, 23) change nothing,
     * not even screenState.
     */
    public static void setState(int id) {
        // Each call clears the typewriter string id, so screen 18 returns to the main menu on its
        // first update unless something sets the id afterwards.
        pendingIndex = -1;
        // A sound setting that was not committed to soundOnSaved is reverted whenever a screen is
        // set.
        if (Config.soundOn != Config.soundOnSaved) {
            Config.soundOn = Config.soundOnSaved;
        }
        switch (id) {
            case 0: {
                cursor.setVisible(true);
                selected = 0;
                firstVisible = 0;
                screenState = id;

                // Measures the widest main menu label in label font 0. That width decides
                // barSegments below.
                int[] ids = menuIdsA;
                int maxW = 0;
                Font.setFont(Config.labelFonts[0]);
                for (int j = 0; j < ids.length; j++) {
                    int w;
                    if ((w = Font.stringWidth(scratch = Font.loadString(ids[j], scratch))) > maxW) {
                        maxW = w;
                    }
                }

                // bar length in 8 pixel segments, kept even
                if ((barSegments = maxW / 8 + 1) % 2 == 1) {
                    // For a widest label of 70 px the count is 70 / 8 + 1 = 9, which is odd, so it
                    // becomes 10. An even count lets drawBar split it into two equal halves around
                    // the centre.
                    barSegments++;
                }
                // The menu starts offset by half the screen height with spacing of 96. update()
                // moves both toward 0 and 32 over the next frames.
                offsetX = Config.screenHeight >> 1;
                slideOffset = 96;
                // Gives the background dots new start positions and directions on each visit to
                // the main menu.
                initRandom();
                // Clears the taken-slot blink and any pending confirm, so the menu starts idle and
                // with input enabled.
                slotChosen = false;
                gridMoveTimer = -1;
                // Music track 16 is restarted only when sound is on. The sound is stopped,
                // reloaded and then played.
                if (Config.soundOn) {
                    Config.sound.stop();
                    Config.sound.load();
                    Config.sound.play(16);
                    return;
                }
                return;
            }
            case 1:
                // Starts the highlight on the language that Font reports as current.
                selected = Font.currentIndex();
                screenState = id;
                return;
            case 2: {
                // Screen 2 hides the cursor. update then lets its animation run until isRunning
                // turns false, and after that opens the main menu.
                Font.setFontId(17);
                cursor.setVisible(false);
                selected = 0;
                screenState = id;
                return;
            }
            case 3: {
                // All three panel widths are measured again from zero, so labels that changed
                // since the last visit are taken into account.
                widthA = 0;
                widthB = 0;
                widthC = 0;

                // Measuring is done in label font 1, the same font renderMenu draws the rows with.
                Font.setFont(Config.labelFonts[1]);
                // Language names are read with loadStringAt(j, 0), and the widest one sets widthB.
                for (int j = 0; j < itemCount; j++) {
                    Font.loadStringAt(j, 0, scratch);
                    int w;
                    if ((w = Font.stringWidth(scratch)) > widthB) {
                        widthB = w;
                    }
                }

                for (int j = 0; j < topCount; j++) {
                    // For the three toggle entries the label text depends on the current Config
                    // flag: the id when the flag is true, id + 1 when it is false. All other
                    // entries load their id directly.
                    switch (menuIdsB[j]) {
                        case 673: {
                            labelsB[j] = (Config.toggleA) ? Font.loadString(menuIdsB[j], labelsB[j])
                                    : Font.loadString(menuIdsB[j] + 1, labelsB[j]);
                            break;
                        }
                        case 675: {
                            labelsB[j] = (Config.soundOn) ? Font.loadString(menuIdsB[j], labelsB[j])
                                    : Font.loadString(menuIdsB[j] + 1, labelsB[j]);
                            break;
                        }
                        case 679: {
                            labelsB[j] = (Config.toggleB) ? Font.loadString(menuIdsB[j], labelsB[j])
                                    : Font.loadString(menuIdsB[j] + 1, labelsB[j]);
                            break;
                        }
                        default: {
                            labelsB[j] = Font.loadString(menuIdsB[j], labelsB[j]);
                            break;
                        }
                    }
                    int w;
                    if ((w = Font.stringWidth(labelsB[j])) > widthC) {
                        widthC = w;
                    }
                }

                // Pause labels are cached here and drawn from labelsA by renderMenu. The widest
                // one sets widthA.
                for (int j = 0; j < bottomCount; j++) {
                    labelsA[j] = Font.loadString(menuIdsC[j], labelsA[j]);
                    int w;
                    if ((w = Font.stringWidth(labelsA[j])) > widthA) {
                        widthA = w;
                    }
                }

                // Adds 32 px of padding to each width. renderMenu centres a panel of exactly this
                // width, so the widest label ends up 16 px from each side.
                widthA += 32;
                widthB += 32;
                widthC += 32;

                selected = 0;
                screenState = id;
                return;
            }
            case 4:
                // Screens 4, 5, 6 and 13 reset sprite 13 to frame 0 before they draw with it.
                Sprites.sprites[13].setFrame(0);
                selected = 0;
                screenState = id;
                helpScroll = 0;
                return;
            case 5:
                Sprites.sprites[13].setFrame(0);
                selected = 0;
                screenState = id;
                helpScroll = 0;
                return;
            // The level board draws its static background straight onto GameCanvas.graphics before
            // the first render call. It then places the cursor on the cell that holds
            // Config.currentLevel.
            case 6: {
                Sprites.sprites[13].setFrame(0);
                selected = 0;
                screenState = id;
                Graphics screen;
                Sprite.begin(screen = GameCanvas.graphics);
                Font.setGraphics(screen);
                Sprite board = Sprites.sprites[19];
                screen.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
                screen.setColor(1464494);
                screen.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                Sprites.sprites[13].draw(106, 0, 0, 0);
                board.draw(0, 25, 0, 0);
                // put the cursor on the current level
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 6; col++) {
                        if (StateTables.transitions[row][col] == Config.currentLevel) {
                            cursorRow = row;
                            cursorCol = col;
                            // The search stops at the first match in row-major order. If no cell
                            // matches, the cursor keeps the position it had on the last visit.
                            return;
                        }
                    }
                }
                return;
            }
            case 7:
                selected = 0;
                screenState = id;
                return;
            case 8:
            case 27:
                screenState = id;
                return;
            case 9:
                // The tab always starts at 0 on entry, and leaveState also resets it.
                tab = 0;
                screenState = id;
                return;
            case 13:
                Sprites.sprites[13].setFrame(0);
                screenState = id;
                selected = 0;
                return;
            case 14:
                scrollY = 0;
                screenState = id;
                (textBuffer = new TextBuffer(10000, 0)).clear();
                // Joins string ids 576 through 646, putting the separator "|" after each one. The
                // (short) 124 that render passes to wrapText is the character code of '|'.
                for (int i = 576; i <= 646; i++) {
                    textBuffer = (textBuffer = textBuffer.append(Font.loadString(i, scratch))).append(separator);
                }
                return;
            case 17:
                scrollY = 0;
                // The entry cursor starts at 0 without checking that entry 0 is dirty. The first
                // left or right press searches for one that is.
                entryIndex = 0;
                screenState = id;
                return;
            case 18:
                Sprites.sprites[13].setFrame(0);
                // A request for 18 resets sprite 13's frame and opens the main menu, so this
                // branch itself never sets screenState to 18.
                setState(0);
                return;
            case 19:
                screenState = id;
                return;
            case 20:
                screenState = id;
                return;
            case 21: {
                screenState = id;
                // Wraps string 656 in advance to the screen width minus 5 px, storing the breaks
                // in lineWidths. Render case 21 wraps the same text again on each frame.
                Font.wrapText(scratch = Font.loadString(656, scratch), lineWidths, Config.screenWidth - 5, (short) 124);
                return;
            }
            case 24:
                slotRow = 0;
                slotColumn = 0;
                screenState = id;
                return;
            case 25: {
                // Screen 25 starts on the left option. When refreshChoice is set, update then
                // replaces this with the value from attribute 19.
                leftChoice = true;
                screenState = id;
                gridMoveTimer = -1;
                Sprite left = Sprites.sprites[21];
                Sprite right = Sprites.sprites[24];
                int[] arr;
                (arr = new int[Sprites.counts[21]])[0] = -1;

                // Sprite 21 is loaded only while its 0x800 flag bit is clear. An IOException
                // during loading is ignored, so the sprite keeps whatever state the partial load
                // left.
                if ((left.flags & 0x800) == 0) {
                    left.flags |= 0x407;
                    try {
                        Record in = new Record(67);
                        left.load(in);
                        in.close();
                    } catch (IOException ignored) {
                    }
                    // Asks the VM to collect garbage after the record is read and before
                    // Record.create builds the frame table.
                    System.gc();
                    // If Sprites.counts[21] is 4, the table becomes {-1, 69, 70, 71}.
                    for (int i = 1; i < Sprites.counts[21]; i++) {
                        arr[i] = i + 68;
                    }
                    left.frames = Record.create(68, arr);
                }

                if ((right.flags & 0x800) == 0) {
                    right.flags |= 0x407;
                    try {
                        Record in = new Record(73);
                        right.load(in);
                        in.close();
                    } catch (IOException ignored) {
                    }
                    System.gc();
                    // The same array is written again with ids 75 and up for sprite 24. Entry 0
                    // keeps the -1 set earlier.
                    for (int i = 1; i < Sprites.counts[24]; i++) {
                        arr[i] = i + 74;
                    }
                    right.frames = Record.create(74, arr);
                }
                return;
            }
            case 26: {
                screenState = id;
                Font.wrapText(scratch = Font.loadString(657, scratch), lineWidths, Config.screenWidth - 5, (short) 124);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Releases what the current screen set up and then marks that no screen is current. It must be
     * called before setState, because it reads screenState and setState overwrites that field.
     */
    public static void leaveState() {
        switch (screenState) {
            // Screens 4 and 5 hand their GameState resources back with release() when they are
            // left.
            case 4:
                GameState.release();
                break;
            case 5:
                GameState.release();
                break;
            case 9:
                tab = 0;
                break;
            case 14:
                textBuffer = null;
                break;
            case 18:
                for (int i = 0; i < 20; i++) {
                    // Clears both typewriter tables so the next reveal starts with no line breaks
                    // recorded.
                    tileRemap[i] = lineBreaks[i] = 0;
                }
                break;
            default:
                break;
        }
        // -1 matches no case in update or render, so nothing happens for a frame until the next
        // setState.
        screenState = -1;
        selected = 0;
    }

    // ==================== Update ====================

    public static void update() {
        // Advances the current screen by one frame. Almost every branch returns right after
        // switching screens, so no input from this frame reaches the newly opened screen.
        switch (screenState) {
            case 0:
                // The confirm press is latched even while the menu is still sliding in. The chosen
                // action runs only after the slide has finished and the 8-frame timer has run out.
                if (gridMoveTimer == -1 && Input.pressed(4144)) {
                    gridMoveTimer = 8;
                }
                // Spacing goes 96, 90, ..., 36, and the next step of 30 is clamped to 32.
                if (slideOffset > 32 && (slideOffset -= 6) < 32) {
                    slideOffset = 32;
                }
                // With a 320 px screen, offsetX starts at 160 and falls to 6 after seven frames.
                // On the eighth frame it would be -16, so it is clamped to 0. No other menu logic
                // runs until then.
                if (offsetX > 0) {
                    if ((offsetX -= 22) < 0) {
                        offsetX = 0;
                    }
                    return;
                }
                // While the timer counts down, navigation is ignored. render blinks the highlight
                // based on this value's parity.
                if (gridMoveTimer > 0) {
                    gridMoveTimer--;
                    return;
                }
                // Once the timer reaches 0 it goes back to idle and the highlighted id's action
                // runs.
                if (gridMoveTimer == 0) {
                    gridMoveTimer = -1;
                    switch (menuIdsA[selected]) {
                        case 4:
                            leaveState();
                            setState(13);
                            break;
                        case 647:
                            leaveState();
                            setState(6);
                            return;
                        case 649:
                            Config.save();
                            leaveState();
                            setState(2);
                            return;
                        case 650:
                            // Continuing needs a stored slot from 0 to 11. That slot becomes
                            // GameState.currentId, its attribute 18 chooses a font unless it is
                            // -1, and the dialog named by attribute 12 is opened.
                            if (Config.lastSlot >= 0 && Config.lastSlot < 12) {
                                leaveState();
                                int fontId;
                                if ((fontId = GameState.getAttribute(GameState.currentId = Config.lastSlot, 18)) != -1) {
                                    Font.setFontId(fontId);
                                }
                                DialogPager.open(GameState.getAttribute(GameState.currentId, 12), true, true);
                                return;
                            }
                            break;
                        case 651:
                            leaveState();
                            setState(7);
                            return;
                        case 652:
                            leaveState();
                            setState(17);
                            return;
                        case 653:
                            leaveState();
                            setState(14);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // Either back mask sends the main menu to screen 13.
                if (!Input.pressed(524288) && !Input.pressed(524352)) {
                    if (Input.pressed(513)) {
                        // skip hidden entries while moving up
                        if (--selected >= 0 && !cursor.isAvailable() && menuIdsA[selected] == 649) {
                            selected--;
                        }
                        // This check comes after the 649 check, so moving up from index 3 can pass
                        // both hidden entries in one press: 3 to 2 (649 hidden), then 1 (704
                        // hidden), then 0.
                        if (selected >= 0 && Font.isAvailable(Config.extraContentId) && menuIdsA[selected] == 704) {
                            selected--;
                        }
                        // Moving up from the top wraps to the last option.
                        if (selected < 0) {
                            selected = optionCount - 1;
                        }
                        // If the selection has moved above the window, the window now starts at
                        // the selection.
                        if (selected < firstVisible) {
                            firstVisible = selected;
                        }
                        // Counts the visible options from firstVisible up to and including the
                        // selection. A count above three means the selection is below the
                        // three-row window.
                        int shown = 0;
                        for (int i = firstVisible; i < menuIdsA.length; i++) {
                            if ((cursor.isAvailable() || menuIdsA[i] != 649)
                                    && (!Font.isAvailable(Config.extraContentId) || menuIdsA[i] != 704)) {
                                shown++;
                            }
                            if (i == selected) {
                                break;
                            }
                        }
                        // Walks backwards from the selection to find the entry that makes the
                        // selection the third visible row. Example with nothing hidden: if
                        // firstVisible is 0 and selected wraps to 5, shown becomes 6, and the
                        // third visible entry counting back from 5 is 3, so firstVisible becomes
                        // 3.
                        if (shown > 3) {
                            firstVisible = selected;
                            int count = 0;
                            for (int i = selected; i >= 0; i--) {
                                if ((cursor.isAvailable() || menuIdsA[i] != 649)
                                        && (!Font.isAvailable(Config.extraContentId) || menuIdsA[i] != 704)) {
                                    count++;
                                }
                                if (count == 3) {
                                    firstVisible = i;
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    if (Input.pressed(32770)) {
                        // Wrapping past the end also moves the window back to the top.
                        if (++selected >= optionCount) {
                            selected = 0;
                            firstVisible = 0;
                        }
                        // 704 is checked before 649, so moving down from 0 can skip both hidden
                        // entries: 1 (704 hidden), then 2 (649 hidden), then 3.
                        if (Font.isAvailable(Config.extraContentId) && menuIdsA[selected] == 704) {
                            selected++;
                        }
                        if (!cursor.isAvailable() && menuIdsA[selected] == 649) {
                            selected++;
                        }
                        int shown = 0;
                        for (int i = firstVisible; i < menuIdsA.length; i++) {
                            if ((cursor.isAvailable() || menuIdsA[i] != 649)
                                    && (!Font.isAvailable(Config.extraContentId) || menuIdsA[i] != 704)) {
                                shown++;
                            }
                            if (i == selected) {
                                break;
                            }
                        }
                        if (shown > 3) {
                            firstVisible = selected;
                            int count = 0;
                            for (int i = selected; i >= 0; i--) {
                                if ((cursor.isAvailable() || menuIdsA[i] != 649)
                                        && (!Font.isAvailable(Config.extraContentId) || menuIdsA[i] != 704)) {
                                    count++;
                                }
                                if (count == 3) {
                                    firstVisible = i;
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                leaveState();
                setState(13);
                return;

            case 1:
                // Confirm applies the highlighted language to Font, clears Menu2.selection, stores
                // the choice in Config and saves. The screen stays open afterwards.
                if (Input.pressed(4144)) {
                    Font.setSelection(selected);
                    Menu2.selection = -1;
                    Config.language = selected;
                    Config.save();
                    return;
                }
                // Back opens the options screen, which is the last state set in both branches.
                if (Input.pressed(524352)) {
                    leaveState();
                    if (Config.gameMode == 6) {
                        setState(3);
                    }
                    setState(7);
                    return;
                }
                if (Input.pressed(513)) {
                    // Moving up wraps to the last item. Moving down wraps with %, which needs
                    // itemCount to be above 0.
                    if (--selected < 0) {
                        selected = itemCount - 1;
                        return;
                    }
                } else if (Input.pressed(32770)) {
                    selected = (selected + 1) % itemCount;
                }
                return;

            case 2:
                // The cursor animation advances one step per frame. Once it stops running, the
                // main menu opens.
                if (cursor.isRunning()) {
                    cursor.advance();
                    return;
                }
                leaveState();
                setState(0);
                return;

            case 3:
                if (Input.pressed(4144)) {
                    switch (menuIdsC[selected]) {
                        case 651:
                            leaveState();
                            setState(7);
                            return;
                        case 652:
                            leaveState();
                            setState(17);
                            return;
                        // 655 hands control to Config.setScreen(5) and does not leave this
                        // screen's state first.
                        case 655:
                            Config.setScreen(5);
                            return;
                        case 656:
                            leaveState();
                            setState(21);
                            return;
                        case 658:
                            leaveState();
                            setState(19);
                            break;
                        case 659:
                            leaveState();
                            setState(9);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // Back saves GameState with persist() only when sound is on, and then hands
                // control to Config screen 5.
                if (Input.pressed(524352)) {
                    if (Config.soundOn) {
                        GameState.persist();
                    }
                    Config.setScreen(5);
                    return;
                }
                if (Input.pressed(513)) {
                    // Adding bottomCount - 1 instead of subtracting 1 keeps the remainder from
                    // going negative. From 0 with six options, (0 + 5) % 6 = 5.
                    selected = (selected + bottomCount - 1) % bottomCount;
                    return;
                }
                if (Input.pressed(32770)) {
                    selected = (selected + 1) % bottomCount;
                }
                return;

            case 4:
                return;

            case 5:
                if (Input.pressed(4144)) {
                    leaveState();
                    Config.setScreen(8);
                    return;
                }
                // Back returns to the main menu through Config screen 4. When sound is on, track
                // 16 is restarted.
                if (Input.pressed(524352)) {
                    leaveState();
                    Config.setScreen(4);
                    setState(0);
                    if (Config.soundOn) {
                        Config.sound.stop();
                        Config.sound.load();
                        Config.sound.play(16);
                        return;
                    }
                } else if (Input.isHeld(32770)) {
                    if (maxScroll - helpScroll > Config.screenHeight) {
                        helpScroll += 10;
                        return;
                    }
                } else if (Input.isHeld(513) && helpScroll > 0) {
                    helpScroll -= 10;
                }
                return;

            case 6:
                // A cell can be chosen when it holds an entry other than -1 and that entry is
                // unlocked. Entries 0 to 5 need id <= Config.unlockedFirst, entries 6 to 11 need
                // id <= Config.unlockedSecond, and entries from 12 up pass both tests. Example:
                // with unlockedSecond at 7, entry 8 fails the second test, so nothing happens.
                if (Input.pressed(4144)) {
                    if (StateTables.transitions[cursorRow][cursorCol] != -1
                            && (StateTables.transitions[cursorRow][cursorCol] <= Config.unlockedFirst
                            || StateTables.transitions[cursorRow][cursorCol] >= 6)
                            && (StateTables.transitions[cursorRow][cursorCol] <= Config.unlockedSecond
                            || StateTables.transitions[cursorRow][cursorCol] >= 12
                            || StateTables.transitions[cursorRow][cursorCol] < 6)) {
                        // The chosen entry becomes GameState.currentId. Its attributes 15 and 16
                        // are masked to their low 16 bits for the stage and variant parameters,
                        // before the dialog named by attribute 12 opens.
                        GameState.stageParam = GameState.getAttribute(
                                GameState.currentId = StateTables.transitions[cursorRow][cursorCol], 15) & 0xffff;
                        GameState.variantParam = GameState.getAttribute(GameState.currentId, 16) & 0xffff;
                        int fontId;
                        if ((fontId = GameState.getAttribute(GameState.currentId, 18)) != -1) {
                            Font.setFontId(fontId);
                        }
                        DialogPager.open(GameState.getAttribute(GameState.currentId, 12), false, true);
                        return;
                    }
                    return;
                }
                if (Input.pressed(524352)) {
                    leaveState();
                    setState(0);
                    return;
                }
                // The cursor wraps on every edge: up from row 0 goes to row 5, down from row 5
                // goes to row 0, and left and right behave the same way on the columns.
                if (Input.pressed(513)) {
                    if (--cursorRow < 0) {
                        cursorRow = 5;
                        return;
                    }
                } else if (Input.pressed(32770)) {
                    if (++cursorRow == 6) {
                        cursorRow = 0;
                        return;
                    }
                } else if (Input.pressed(8200)) {
                    if (++cursorCol == 6) {
                        cursorCol = 0;
                        return;
                    }
                } else if (Input.pressed(2052) && --cursorCol < 0) {
                    cursorCol = 5;
                }
                return;

            case 7:
                // Any sound change that was not committed is undone on every frame here. soundOn
                // therefore follows soundOnSaved unless case 675 below flips both together.
                Config.soundOn = Config.soundOnSaved;
                if (Input.pressed(4144)) {
                    switch (menuIdsB[selected]) {
                        case 648:
                            leaveState();
                            setState(1);
                            return;
                        case 673:
                            // The flag is flipped first, then label index 1 (id 673) is reloaded
                            // to match it and the setting is saved. Turning it on also sets the
                            // volume to 300.
                            if (Config.toggleA = !Config.toggleA) {
                                labelsB[1] = Font.loadString(menuIdsB[1], labelsB[1]);
                            } else {
                                labelsB[1] = Font.loadString(menuIdsB[1] + 1, labelsB[1]);
                            }
                            Config.save();
                            if (Config.toggleA) {
                                Config.sound.setVolume(300);
                            }
                            // Input.clear(3) is called after each of the two sound-related
                            // toggles.
                            Input.clear(3);
                            return;
                        case 675:
                            // soundOn and its saved copy are flipped together, so the revert at
                            // the top of this case keeps the new value.
                            Config.soundOnSaved = Config.soundOn = !Config.soundOn;
                            if (Config.soundOn) {
                                labelsB[0] = Font.loadString(menuIdsB[0], labelsB[0]);
                            } else {
                                labelsB[0] = Font.loadString(menuIdsB[0] + 1, labelsB[0]);
                            }
                            if (Config.soundOn) {
                                // Turning sound on enables it and restarts track 16, skipping the
                                // reload step when Config.gameMode is 6. Turning it off only calls
                                // load().
                                Config.sound.enable(Config.soundOn);
                                if (Config.gameMode == 6) {
                                    Config.sound.stop();
                                    Config.sound.play(16);
                                } else {
                                    Config.sound.stop();
                                    Config.sound.load();
                                    Config.sound.play(16);
                                }
                            } else {
                                Config.sound.load();
                            }
                            Input.clear(3);
                            return;
                        case 677:
                            // Flips toggleC, saves, and clears Sound.mute. Then, for each of the 8
                            // Menu.table rows whose column 0 is 1, columns 0 and 2 are cleared,
                            // and for rows of type 1 or 2 whose column 7 is not -1, the sound that
                            // GameState maps from column 7 is stopped.
                            Config.toggleC = !Config.toggleC;
                            Config.save();
                            Sound.mute = false;
                            for (int i = 0; i < 8; i++) {
                                if (Menu.table[i][0] == 1) {
                                    Menu.table[i][0] = 0;
                                    Menu.table[i][2] = 0;
                                    switch (Menu.table[i][1]) {
                                        case 1:
                                        case 2:
                                            if (Menu.table[i][7] != -1) {
                                                GameState.stopSound(GameState.soundFor(Menu.table[i][7]));
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            return;
                        case 679:
                            if (Config.toggleB = !Config.toggleB) {
                                labelsB[3] = Font.loadString(menuIdsB[3], labelsB[3]);
                            } else {
                                labelsB[3] = Font.loadString(menuIdsB[3] + 1, labelsB[3]);
                            }
                            Config.save();
                            return;
                        case 681:
                            // 681 opens the reset prompt (screen 20), but only outside game mode
                            // 6.
                            if (Config.gameMode != 6) {
                                leaveState();
                                setState(20);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Back opens the pause menu (screen 3) in game mode 6 and the main menu otherwise.
                if (Input.pressed(524352)) {
                    leaveState();
                    if (Config.gameMode == 6) {
                        setState(3);
                        return;
                    }
                    setState(0);
                    return;
                }
                if (Input.pressed(513)) {
                    // In game mode 6, entry 681 at index 4 is skipped. Up from 0 wraps to 4 and
                    // then steps to 3. Down from 3 reaches 4 and then resets to 0.
                    if (--selected < 0) {
                        selected = topCount - 1;
                    }
                    if (Config.gameMode == 6 && menuIdsB[selected] == 681) {
                        selected--;
                        return;
                    }
                } else if (Input.pressed(32770)) {
                    selected = (selected + 1) % topCount;
                    if (Config.gameMode == 6 && menuIdsB[selected] == 681) {
                        selected = 0;
                    }
                }
                return;

            case 8:
            case 27:
                // Screens 8 and 27 hand their whole frame to DialogPager.
                DialogPager.update();
                return;

            case 9:
                // Left and right both cycle tab between 0 and 1. Back opens the pause menu.
                if (Input.pressed(2052)) {
                    if (--tab < 0) {
                        tab = 1;
                        return;
                    }
                } else if (Input.pressed(8200)) {
                    if (++tab > 1) {
                        tab = 0;
                        return;
                    }
                } else if (Input.pressed(524352)) {
                    leaveState();
                    setState(3);
                }
                return;

            case 13:
                // Mask 32 saves and then calls SDKMIDlet.c(). Back returns to the main menu.
                if (Input.pressed(32)) {
                    Config.save();
                    SDKMIDlet.c();
                    return;
                }
                if (Input.pressed(524352)) {
                    leaveState();
                    setState(0);
                    return;
                }
                break;

            case 14:
                // The text scrolls down while more than the clipped band (screen height minus 50)
                // remains below scrollY. Example: with a 320 px screen and maxScroll 600,
                // scrolling continues while 600 - scrollY > 270, so it stops at scrollY 330.
                if (Input.isHeld(32770)) {
                    if (maxScroll - scrollY > Config.screenHeight - 25 - 25) {
                        scrollY += 10;
                        return;
                    }
                } else if (Input.isHeld(513)) {
                    if (scrollY > 0) {
                        scrollY -= 10;
                        return;
                    }
                } else if (Input.isHeld(524352)) {
                    leaveState();
                    if (Config.gameMode == 6) {
                        setState(3);
                        return;
                    }
                    setState(0);
                }
                return;

            case 17:
                // Left and right move entryIndex with wrapping over 0 to visibleCount - 1 and keep
                // moving past entries whose dirty flag is clear. At least one entry in that range
                // must be dirty, or the search loop does not end.
                if (Input.pressed(2052)) {
                    if (--entryIndex < 0) {
                        entryIndex = visibleCount - 1;
                    }
                    while (!entries[entryIndex].dirty) {
                        if (--entryIndex < 0) {
                            entryIndex = visibleCount - 1;
                        }
                    }
                } else if (Input.pressed(8200)) {
                    if (++entryIndex >= visibleCount) {
                        entryIndex = 0;
                    }
                    while (!entries[entryIndex].dirty) {
                        if (++entryIndex >= visibleCount) {
                            entryIndex = 0;
                        }
                    }
                } else if (Input.pressed(524352)) {
                    leaveState();
                    if (Config.gameMode == 6) {
                        setState(3);
                        return;
                    }
                    setState(0);
                }
                return;

            case 18: {
                // While no string id is set, or when confirm is pressed, the screen hands over to
                // the main menu and Config.lastSlot is cleared.
                if (pendingIndex == -1 || Input.pressed(4144)) {
                    leaveState();
                    setState(0);
                    Config.lastSlot = -1;
                }
                // reveal the text one word character at a time
                Font.loadString(pendingIndex, scratch);
                // Reveals one more character per frame and then moves past any spaces that follow
                // it. cursorPos stops growing once it reaches the text length.
                if (cursorPos < scratch.length()) {
                    cursorPos++;
                    while (scratch.charAt(cursorPos) == ' ') {
                        cursorPos++;
                    }
                }
                // tileRemap receives the break table up to the last break before cursorPos, with
                // cursorPos appended as the final entry. Example: lineBreaks {2, 10, 20} with
                // cursorPos 15 gives tileRemap[0] = 1, tileRemap[1] = 10 and tileRemap[2] = 15.
                tileRemap[0] = 0;
                int i;
                for (i = 1; cursorPos > lineBreaks[i] && i < lineBreaks[0] + 1; i++) {
                    tileRemap[0] = (short) i;
                    tileRemap[i] = lineBreaks[i];
                }
                tileRemap[i] = cursorPos;
                return;
            }

            case 19:
                // Mask 32 hands off to Config screen 4. Back returns to the pause menu.
                if (Input.pressed(32)) {
                    leaveState();
                    Config.setScreen(4);
                    return;
                }
                if (Input.pressed(524352)) {
                    leaveState();
                    setState(3);
                }
                return;

            case 20:
                // Confirm puts progress back to its start values: unlocks, current level, progress
                // value, last slot and both slot flag bytes. These are saved before the options
                // menu reopens.
                if (Input.pressed(32)) {
                    Config.unlockedFirst = 0;
                    Config.unlockedSecond = -1;
                    Config.currentLevel = 0;
                    Config.progressValue = 0;
                    Config.lastSlot = -1;
                    Config.slotFlags = 0;
                    Config.slotFlagsB = 0;
                    Config.save();
                    leaveState();
                    setState(7);
                    return;
                }
                if (Input.pressed(524352)) {
                    leaveState();
                    setState(7);
                    return;
                }
                break;

            case 21:
            case 26:
                // Confirm releases the GameState resources, marks a start as pending, clears the
                // reset flag, draws a new seed from 0 to 20 and resets sprites 0, 3 and 27. It
                // then switches to Config screen 4 and opens the choice screen with refreshChoice
                // set.
                if (Input.pressed(32)) {
                    GameState.release();
                    Config.pending = true;
                    Config.resetFlag = 0;
                    Config.seed = Drawing.random(0, 20);

                    Sprites.sprites[0].reset();
                    Sprites.sprites[3].reset();
                    Sprites.sprites[27].reset();

                    Config.setScreen(4);
                    refreshChoice = true;
                    setState(25);
                    return;
                }
                if (Input.pressed(524352)) {
                    // Back from screen 26 returns to the level board, and back from screen 21
                    // returns to the pause menu.
                    if (screenState == 26) {
                        leaveState();
                        setState(6);
                        return;
                    }
                    leaveState();
                    setState(3);
                }
                return;

            case 24: {
                moveTimer += 3;
                // The same counter is used for the wave, stepping 1, 21, ..., 501, then 521, which
                // resets it to 1.
                if ((waveOffset += 20) > 508) {
                    waveOffset = 1;
                }
                // Phase 1 works on the second flag byte. Each of the 8 bits records whether one
                // slot has been taken.
                byte flags = Config.slotFlags;
                if (GameState.phase == 1) {
                    flags = Config.slotFlagsB;
                }
                // Maps the cursor to a slot number. Column 0 rows 0 to 2 are slots 0 to 2, column
                // 1 rows 1 to 2 are slots 3 to 4 (3 + row - 1), and column 2 rows 0 to 2 are slots
                // 5 to 7 (6 + row - 1).
                slotIndex = slotColumn * 3 + slotRow - (slotColumn > 0 ? 1 : 0);
                // A byte of -1 has all eight bits set, which means every slot is taken. While no
                // countdown is running, the dialog for attribute 12 then opens.
                if (flags == -1 && confirmTimer == -1) {
                    DialogPager.open(GameState.getAttribute(GameState.currentId, 12), false, true);
                    confirmTimer = -1;
                }
                // confirmTimer is -1 while the grid is waiting for input. Any other value means a
                // slot was just taken and the countdown below is running.
                if (confirmTimer == -1) {
                    if (!detailView) {
                        // On the grid page, confirm switches to the detail page of the slot under
                        // the cursor.
                        if (Input.pressed(4144)) {
                            detailView = true;
                            return;
                        }
                        if (!Input.pressed(513) && !Input.pressed(32770) && !Input.pressed(2052) && !Input.pressed(8200)) {
                            if (Input.pressed(524352)) {
                                return;
                            }
                        } else if (Input.pressed(513)) {
                            // Moving up from row 1 to row 0 in the middle column, which has no row
                            // 0 slot, moves to column 2 when leftChoice is true and to column 0
                            // otherwise.
                            if (slotRow > 0) {
                                slotRow--;
                                moveTimer = 0;
                                if (slotColumn == 1 && slotRow == 0) {
                                    if (!leftChoice) {
                                        slotColumn = 0;
                                        return;
                                    }
                                    slotColumn = 2;
                                    return;
                                }
                            }
                        } else if (Input.pressed(32770)) {
                            // Down moves through rows 0, 1 and 2 and stops at row 2.
                            if (slotRow == 0) {
                                slotRow++;
                                moveTimer = 0;
                                return;
                            }
                            if (slotRow == 1) {
                                slotRow++;
                                moveTimer = 0;
                                return;
                            }
                        } else if (Input.pressed(2052)) {
                            // In rows 1 and 2, left moves one column. Row 0 exists only in columns
                            // 0 and 2, so there left jumps from column 2 straight to column 0.
                            if (slotRow != 0) {
                                if (slotColumn > 0) {
                                    slotColumn--;
                                    moveTimer = 0;
                                    return;
                                }
                            } else if (slotColumn == 2) {
                                slotColumn = 0;
                                moveTimer = 0;
                                return;
                            }
                        } else if (Input.pressed(8200)) {
                            // Right mirrors left: one column at a time in rows 1 and 2, and a jump
                            // from column 0 to column 2 in row 0.
                            if (slotRow != 0) {
                                if (slotColumn < 2) {
                                    slotColumn++;
                                    moveTimer = 0;
                                    return;
                                }
                            } else if (slotColumn == 0) {
                                slotColumn = 2;
                                moveTimer = 0;
                                return;
                            }
                        }
                    } else if (Input.pressed(32)) {
                        // only a free slot whose predecessor is taken can be chosen
                        if ((flags & 1 << slotIndex) == 0 && (slotColumn != 1 || (slotRow != 1 || (flags & 0x20) != 0
                                || (flags & 1) != 0) && (slotRow != 2 || (flags & 1 << slotIndex - 1) != 0))
                                && (slotColumn == 1 || slotRow <= 0 || (flags & 1 << slotIndex - 1) != 0)) {
                            // The slot's own bit must be clear. In column 1, row 1 (slot 3) needs
                            // slot 0 or slot 5 taken, and row 2 (slot 4) needs slot 3 taken. In
                            // columns 0 and 2, row 0 is always open and rows 1 and 2 need the slot
                            // above (slotIndex - 1). Example: slot 6 can be taken when bit 5 is
                            // set and bit 6 is clear. Taking a slot starts a 28-frame countdown.
                            slotChosen = true;
                            confirmTimer = 28;
                            // ORs the slot bit into the flags. Phase 1 stores the result in
                            // slotFlagsB and merges it into bits 8 to 15 of GameState.unlockMask;
                            // otherwise it goes to slotFlags and bits 0 to 7.
                            byte newFlags = (byte) (flags | 1 << slotIndex);
                            if (GameState.phase == 1) {
                                Config.slotFlagsB = newFlags;
                                GameState.unlockMask |= (Config.slotFlagsB & 0xFF) << 8;
                            } else {
                                Config.slotFlags = newFlags;
                                GameState.unlockMask |= Config.slotFlags & 0xFF;
                            }
                            Config.save();
                            detailView = false;
                            return;
                        }
                    } else if (Input.pressed(524352)) {
                        // Back only leaves the detail page and returns to the grid.
                        detailView = false;
                        return;
                    }
                } else if (--confirmTimer == 0) {
                    leaveState();
                    setState(6);
                }
                return;
            }

            case 25: {
                int noChoice;
                // noChoice is 1 when attribute 19 of the current entry is -1. Otherwise the entry
                // has a preset: on the first frame after refreshChoice, 0 selects left and any
                // other value selects right. From then on variantParam follows attribute 16 for
                // left or 17 for right on every frame.
                if ((noChoice = GameState.getAttribute(GameState.currentId, 19) == -1 ? 1 : 0) == 0) {
                    if (refreshChoice) {
                        if (GameState.getAttribute(GameState.currentId, 19) == 0) {
                            leftChoice = true;
                        } else {
                            leftChoice = false;
                        }
                        refreshChoice = false;
                    }
                    if (leftChoice) {
                        GameState.variantParam = GameState.getAttribute(GameState.currentId, 16) & 0xffff;
                    } else {
                        GameState.variantParam = GameState.getAttribute(GameState.currentId, 17) & 0xffff;
                    }
                }
                // Left and right change the choice only when noChoice is 1. In every other frame,
                // back and confirm are checked instead.
                if (!Input.pressed(2052) && !Input.pressed(8200) || noChoice == 0) {
                    if (Input.pressed(524352)) {
                        leaveState();
                        setState(6);
                        return;
                    }
                    if (Input.pressed(4144)) {
                        // Confirm fixes the stage parameter from attribute 15 and hands off to
                        // Config screen 8. confirmTimer is reset so the grid starts idle next
                        // time.
                        GameState.stageParam = GameState.getAttribute(GameState.currentId, 15) & 0xffff;
                        Config.setScreen(8);
                        // Attribute 0 equal to 0 resets sprite 24, and any other value resets
                        // sprite 21.
                        if (GameState.getAttribute(GameState.currentId, 0) == 0) {
                            Sprites.sprites[24].reset();
                        } else {
                            Sprites.sprites[21].reset();
                        }
                        confirmTimer = -1;
                    }
                    return;
                }
                // Flipping the choice also picks the matching variant attribute: 16 for left, 17
                // for right.
                if (leftChoice = !leftChoice) {
                    GameState.variantParam = GameState.getAttribute(GameState.currentId, 16) & 0xffff;
                    return;
                }
                GameState.variantParam = GameState.getAttribute(GameState.currentId, 17) & 0xffff;
                return;
            }

            default:
                return;
        }
    }

    // ==================== Rendering ====================

    public static void render(Graphics g) {
        // Draws the current screen. Some cases draw through shared Sprite and Font state rather
        // than g directly. Cases that change the Font anchor set it back to 0 before returning.
        switch (screenState) {
            case 0: {
                // Bit i set means option i is drawn. -5 clears bit 2 (649) when the cursor is
                // unavailable, and clearing bit 1 hides 704. These match the entries that update
                // skips.
                int mask = -1;
                if (!cursor.isAvailable()) {
                    mask = -5;
                }
                if (Font.isAvailable(Config.extraContentId)) {
                    mask &= ~2;
                }
                // The list starts 30 px below Config.menuTop, plus the remaining slide offset.
                int top = Config.menuTop + offsetX + 30;
                int length = menuTable[0].length;
                int y = top;
                int centerX = Config.screenWidth >> 1;
                drawHeader();
                int shown = 0;
                int i;
                // Draws at most three visible options starting at firstVisible, placing each one
                // slideOffset below the previous.
                for (i = firstVisible; i < length && shown < 3; i++) {
                    if ((mask & 1 << i) != 0) {
                        shown++;
                        // The selected option uses label font 3 once the slide has finished, while
                        // gridMoveTimer is even or -1 (in Java, -1 % 2 is -1). During a confirm it
                        // therefore changes font on every frame.
                        if (i == selected && offsetX == 0 && gridMoveTimer % 2 < 1) {
                            Font.setFont(Config.labelFonts[3]);
                        } else if (i != selected - 1 && i != selected + 1) {
                            Font.setFont(Config.labelFonts[1]);
                        } else {
                            Font.setFont(Config.labelFonts[1]);
                        }
                        // Once unlockedFirst is above 0, option 647 is shown with the text of
                        // string 650.
                        if (menuTable[0][i] == 647 && Config.unlockedFirst > 0) {
                            Font.loadString(650, scratch);
                        } else {
                            Font.loadString(menuTable[0][i], scratch);
                        }
                        if (menuTable[0][i] == 649) {
                            Font.setFont(Config.labelFonts[2]);
                        }
                        if (i == selected && offsetX == 0) {
                            // (screenWidth - centerX) << 1 is about the full screen width: 240 for
                            // a 240 px screen. Only the settled selection is wrapped.
                            int wrapWidth = Config.screenWidth - centerX << 1;
                            lineWidths = Font.wrapText(scratch, lineWidths, wrapWidth, (short) 124);
                        }
                        if (screenState == 0) {
                            if ((mask & 1 << i) != 0) {
                                if (i == selected && offsetX == 0) {
                                    // lineWidths[0] is the wrapped line count. A selection that
                                    // needs more than one line is drawn wrapped and without the
                                    // bar.
                                    if (lineWidths[0] > 1) {
                                        Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], centerX, y, 17);
                                    } else {
                                        drawBarHighlight(g, centerX, y);
                                        Font.drawString(scratch, centerX, y, 17);
                                    }
                                } else {
                                    drawBar(g, centerX, y);
                                    Font.drawString(scratch, centerX, y, 17);
                                }
                                y += slideOffset;
                            }
                        } else {
                            if (i == selected && offsetX == 0) {
                                if (lineWidths[0] > 1) {
                                    Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], centerX, y, 17);
                                } else {
                                    drawBarHighlight(g, centerX, y);
                                    Font.drawString(scratch, centerX, y, 17);
                                }
                            } else {
                                drawBar(g, centerX, y);
                                Font.drawString(scratch, centerX, y, 17);
                            }
                            y += 32;
                        }
                    }
                }
                // An up arrow is shown when options are scrolled off the top. A down arrow is
                // shown when the loop stopped before the end of the table.
                if (firstVisible > 0) {
                    Sprites.sprites[1].draw(3, Config.screenWidth >> 1, top - 12, 0);
                }
                if (i < length) {
                    Sprites.sprites[1].draw(2, Config.screenWidth >> 1, y, 0);
                }
                Menu2.drawOption(21, true, 1, false, 0);
                Menu2.drawOption(19, false, 1, false, 0);

                // Arrow frames start at their defaults each frame and switch to the pressed frames
                // only while that direction is held.
                arrowFrames[0] = 13;
                arrowFrames[1] = 14;
                arrowFrames[2] = 15;
                arrowFrames[3] = 16;
                if (Input.isHeld(513)) {
                    arrowFrames[0] = 92;
                }
                if (Input.isHeld(32770)) {
                    arrowFrames[1] = 93;
                }
                if (Input.isHeld(2052)) {
                    arrowFrames[2] = 94;
                }
                if (Input.isHeld(8200)) {
                    arrowFrames[3] = 95;
                }
                // Drawing the main menu sets GameState.phase back to 0. renderMenu uses phase to
                // choose frame colours, and the grid uses it to choose a flag byte.
                GameState.phase = 0;
                return;
            }

            case 1: {
                // In game mode 6 the language list uses the framed renderMenu layout instead.
                if (Config.gameMode == 6) {
                    renderMenu(g, true);
                    return;
                }
                if (Config.gameMode != 6) {
                    drawHeader();
                } else {
                    Drawing.panel(g, 0, 0, Config.screenWidth, Config.screenHeight);
                    int shown = menuIdsB.length;
                    int height = ((shown << 1) + 1) * Font.lineHeight();
                    int startX = Config.screenWidth - widthA >> 1;
                    int startY = Config.screenHeight - height >> 1;
                    g.setColor(2097152);
                    g.fillRect(startX, startY, widthA, height);
                    g.setColor(10485760);
                    g.drawRect(startX, startY, widthA, height);
                }

                Font.setFont(Config.labelFonts[1]);
                int h = Font.lineHeight();
                // Centres the list vertically, then draws each row 30 px lower. Example: five rows
                // of 16 px on a 320 px screen give 160 - 40 = 120, so drawing starts at y 150.
                int y = (Config.screenHeight >> 1) - (h * itemCount >> 1);

                for (int i = 0; i < itemCount; i++) {
                    Font.loadStringAt(i, 0, scratch);
                    // The selected row uses label font 0 with anchor 17. The other rows use font 1
                    // with anchor 1.
                    if (i == selected) {
                        Font.setFont(Config.labelFonts[0]);
                        Font.drawString(scratch, Config.screenWidth >> 1, y + 30, 17);
                        Font.setFont(Config.labelFonts[1]);
                    } else {
                        Font.drawString(scratch, Config.screenWidth >> 1, y + 30, 1);
                    }
                    y += h;
                }

                if (Config.gameMode != 6) {
                    Menu2.drawOption(17, false, 1, false, 0);
                    Menu2.drawOption(21, true, 1, false, 0);
                    return;
                }
                // In game mode 6 the two prompts come from strings 7 and 5 loaded into
                // Config.tabFont.
                Menu2.drawOption(Font.loadString(7, Config.tabFont), true, 1, true, true, 0);
                Menu2.drawOption(Font.loadString(5, Config.tabFont), false, 1, true, true, 0);
                return;
            }

            case 2:
                // The cursor animation is drawn only while it is running. update switches to the
                // main menu once it stops.
                if (cursor.isRunning()) {
                    cursor.draw(g);
                }
                return;

            case 3:
                renderMenu(g, false);
                return;

            case 4:
                return;

            case 5:
                // Draws string 666 near the top and two prompts whose text comes from strings 656
                // and 4.
                Font.drawString(scratch = Font.loadString(666, scratch), Config.screenWidth >> 1, 35, 1);
                Menu2.drawOption(Font.loadString(656, scratch), true, 1, false, false, 0);
                Menu2.drawOption(Font.loadString(4, scratch), false, 1, false, false, 0);
                return;

            case 6: {
                Sprite.begin(g);
                Font.setGraphics(g);
                Sprite s = Sprites.sprites[19];
                g.setColor(932756);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                s.draw(0, 0, 0, 0);
                // Cell value under the cursor. It decides the name and text shown, and whether the
                // cell gets the cover panel.
                byte t = StateTables.transitions[cursorRow][cursorCol];
                TextBuffer titleBuf = new TextBuffer("");
                TextBuffer nameBuf = new TextBuffer("");
                TextBuffer descBuf = new TextBuffer("");
                TextBuffer title = Font.loadString(884, titleBuf);
                TextBuffer t0;
                TextBuffer t1;
                // The name (t + 154) and text (t + 125) are shown only for unlocked entries below
                // 12. Any other cell shows strings 886 and 887 and is covered with a 16 px panel.
                if (t != -1 && (t <= Config.unlockedFirst && t < 6 || t <= Config.unlockedSecond && t < 12 && t >= 6)) {
                    GameState.getAttribute(t, 0);
                    t0 = Font.loadString(t + 154, nameBuf);
                    t1 = Font.loadString(t + 125, descBuf);
                } else {
                    t0 = Font.loadString(886, nameBuf);
                    t1 = Font.loadString(887, descBuf);
                    // The panel is a 16 px square centred in its cell. With a 240 px screen a cell
                    // is 140 / 6 = 23 px wide, so column 2 starts at 50 + 46 and the square at 96
                    // + 3 = 99. Rows are 16 px apart from y 60.
                    Drawing.panel(g, 50 + cursorCol * (Config.screenWidth - 100) / 6
                            + ((Config.screenWidth - 100) / 6 - 16) / 2, 60 + (cursorRow << 4), 16, 16);
                }

                Sprites.sprites[13].draw(105, 0, 0, 0);
                Font.setFont(Config.labelFonts[1]);
                // The title is wrapped at 95 px into wrapBuffer and drawn at (36, 16) with the
                // Font anchor set to -4, then the anchor is put back to 0.
                Font.wrapText(title, wrapBuffer, 95, (short) 124);
                wrapLines = wrapBuffer[0];
                Font.setAnchor(-4);
                Font.drawWrapped(title, wrapBuffer, 1, wrapLines, 36, 16, 3);
                Font.setAnchor(0);
                Font.drawString(t0, 70, 25, 3);

                // The text gets a framed box 144 px wide, centred horizontally, with its middle at
                // y 190. The box height is lines * lineHeight + 4.
                if (t1.length() > 0) {
                    Font.setFont(Config.labelFonts[1]);
                    lineWidths = Font.wrapText(t1, lineWidths, 140, (short) 124);
                    int x = (Config.screenWidth - 140) / 2;
                    int y = 190 - (Font.lineHeight() * lineWidths[0] + 4) / 2;

                    // framed text box: tiled background, borders, then corners
                    g.clipRect(x, y, 144, Font.lineHeight() * lineWidths[0] + 4);
                    // Nine 17 px tiles cover the 144 px width. Tile rows number height / 17 + 1 so
                    // that a partial last row is still filled, and the clip cuts off the overhang.
                    for (int j = 0; j < 9; j++) {
                        for (int h = 0; h < (Font.lineHeight() * lineWidths[0] + 4) / 17 + 1; h++) {
                            Sprites.sprites[13].draw(137, x + j * 17, y + h * 17, 0);
                        }
                    }
                    g.clipRect(x, y - 2, 144, Font.lineHeight() * lineWidths[0] + 4 + 4);
                    // Top and bottom edges are drawn with frame 142 every 6 px, starting one step
                    // left of x, inside a clip 2 px taller on each side.
                    for (int j = -1; j < 26; j++) {
                        Sprites.sprites[13].draw(142, x + j * 6, y - 2, 0);
                        Sprites.sprites[13].draw(142, x + j * 6, y + (Font.lineHeight() * lineWidths[0] + 4) + 2, 2);
                    }
                    g.clipRect(x - 2, y, 148, Font.lineHeight() * lineWidths[0] + 4);
                    // Left and right edges use the same frame every 6 px down the box height,
                    // clipped 2 px wider on each side.
                    for (int j = -1; j < (Font.lineHeight() * lineWidths[0] + 4) / 6 + 2; j++) {
                        Sprites.sprites[13].draw(142, x - 2, y + j * 6, 7);
                        Sprites.sprites[13].draw(142, x + 144 + 2, y + j * 6, 4);
                    }
                    // Corners are drawn with frame 143 after the clip is widened back to the whole
                    // screen, so they can extend past the edge clips.
                    g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
                    Sprites.sprites[13].draw(143, x, y - 2, 1);
                    Sprites.sprites[13].draw(143, x - 2, y + (Font.lineHeight() * lineWidths[0] + 4), 6);
                    Sprites.sprites[13].draw(143, x + 140 + 4, y - 2, 0);
                    Sprites.sprites[13].draw(143, x + 140 + 4, y + (Font.lineHeight() * lineWidths[0] + 4) + 2, 2);
                    Font.drawWrapped(t1, lineWidths, 1, lineWidths[0], x + 70 + 2, y + 2, 1);
                }

                // Marks each selectable cell. Entries whose attribute 0 is 1 use frames 0 and 1,
                // and the others use frames 1 and 2. Entries equal to unlockedFirst or
                // unlockedSecond are drawn with tick / 4 % 2, which alternates every 4 ticks.
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 6; j++) {
                        byte tt;
                        if ((tt = StateTables.transitions[i][j]) != -1 && (tt <= Config.unlockedFirst || tt >= 6)
                                && (tt <= Config.unlockedSecond || tt >= 12 || tt < 6)) {
                            int f = GameState.getAttribute(tt, 0);
                            int activeFrame = 1;
                            if (f == 1) {
                                activeFrame = 0;
                            }
                            int idleFrame = 2;
                            if (f == 1) {
                                idleFrame = 1;
                            }
                            if (tt != Config.unlockedFirst && tt != Config.unlockedSecond) {
                                // The centre x of a cell is 50 + col * (screenWidth - 100) / 6
                                // plus half a cell, and the centre y is 60 + row * 16 + 8.
                                s.draw(idleFrame, 50 + j * (Config.screenWidth - 100) / 6 + ((Config.screenWidth - 100) / 6 >> 1),
                                        60 + (i << 4) + 8, 0);
                            } else {
                                s.draw(activeFrame, Config.tick / 4 % 2,
                                        50 + j * (Config.screenWidth - 100) / 6 + ((Config.screenWidth - 100) / 6 >> 1),
                                        60 + (i << 4) + 8, 0);
                            }
                        }
                    }
                }

                g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
                byte tt;
                // The cursor uses frame 3 over a selectable cell and frame 2 over any other cell.
                // Both alternate with tick / 4 % 2.
                if ((tt = StateTables.transitions[cursorRow][cursorCol]) != -1 && (tt <= Config.unlockedFirst || tt >= 6)
                        && (tt <= Config.unlockedSecond || tt >= 12 || tt < 6)) {
                    s.draw(3, Config.tick / 4 % 2, 50 + cursorCol * (Config.screenWidth - 100) / 6
                            + ((Config.screenWidth - 100) / 6 >> 1), 60 + (cursorRow << 4) + 8, 0);
                } else {
                    s.draw(2, Config.tick / 4 % 2, 50 + cursorCol * (Config.screenWidth - 100) / 6
                            + ((Config.screenWidth - 100) / 6 >> 1), 60 + (cursorRow << 4) + 8, 0);
                }

                Menu2.drawOption(21, true, 1, false, 0);
                Menu2.drawOption(17, false, 1, false, 0);
                return;
            }

            case 7: {
                if (Config.gameMode == 6) {
                    renderMenu(g, true);
                    return;
                }

                // Outside game mode 6, labels are drawn with anchor 24 at 20 px from the right
                // edge, starting at mid-height and spaced one label-font-0 line apart.
                int y = Config.screenHeight >> 1;
                int x = Config.screenWidth - 20;
                int anchor = 24;

                Font.setFont(Config.labelFonts[0]);
                int fontHeight = Font.lineHeight();
                Font.setFont(Config.labelFonts[1]);

                if (Config.gameMode != 6) {
                    drawHeader();
                } else {
                    clearScreen(g);
                    int next = 15 + (menuIdsB.length - 2) * (Font.lineHeight() + 4);
                    if (Config.language > 0) {
                        next += Font.lineHeight();
                    }
                    int boxX = Config.screenWidth - widthA >> 1;
                    y = Config.screenHeight - next >> 1;
                    anchor = 1;
                    g.setColor(2097152);
                    g.fillRect(boxX, y, widthA, next);
                    g.setColor(10485760);
                    g.drawRect(boxX, y, widthA, next);
                    x = Config.screenWidth >> 1;
                    y += 15;
                }

                if (selected == 0) {
                    Font.setFont(Config.labelFonts[0]);
                } else {
                    Font.setFont(Config.labelFonts[1]);
                }
                // Toggle labels are reloaded from the current Config flags on every frame, so they
                // show the current state whatever labelsB holds.
                if (Config.soundOn) {
                    Font.loadString(menuIdsB[0], scratch);
                } else {
                    Font.loadString(menuIdsB[0] + 1, scratch);
                }
                Font.drawString(scratch, x, y, anchor);

                if (Config.gameMode == 6) {
                    y += 4 + Font.lineHeight();
                } else {
                    y += fontHeight;
                }

                if (selected == 1) {
                    Font.setFont(Config.labelFonts[0]);
                } else {
                    Font.setFont(Config.labelFonts[1]);
                }
                if (Config.toggleA) {
                    Font.loadString(menuIdsB[1], scratch);
                } else {
                    Font.loadString(menuIdsB[1] + 1, scratch);
                }
                Font.drawString(scratch, x, y, anchor);

                if (Config.gameMode == 6) {
                    y += 4 + Font.lineHeight();
                } else {
                    y += fontHeight;
                }

                if (Config.gameMode != 6) {
                    if (selected == 2) {
                        Font.setFont(Config.labelFonts[0]);
                    } else {
                        Font.setFont(Config.labelFonts[1]);
                    }
                    Font.loadString(menuIdsB[2], scratch);
                    Font.drawString(scratch, x, y, anchor);
                    if (Config.gameMode == 6) {
                        y += 4 + Font.lineHeight();
                    } else {
                        y += fontHeight;
                    }
                }

                if (selected == 3) {
                    Font.setFont(Config.labelFonts[0]);
                } else {
                    Font.setFont(Config.labelFonts[1]);
                }
                if (Config.toggleB) {
                    Font.loadString(menuIdsB[3], scratch);
                } else {
                    Font.loadString(menuIdsB[3] + 1, scratch);
                }

                // The fourth label wraps at x, or at the full screen width in game mode 6.
                int amount = x;
                if (Config.gameMode == 6) {
                    amount = Config.screenWidth;
                }
                // The fourth label can wrap. y then moves down by its line count times the row
                // step.
                if ((lineWidths = Font.wrapText(scratch, lineWidths, amount, (short) 124))[0] > 1) {
                    Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], x, y, anchor);
                } else {
                    Font.drawString(scratch, x, y, anchor);
                }

                if (Config.gameMode == 6) {
                    y += (4 + Font.lineHeight()) * lineWidths[0];
                } else {
                    y += fontHeight * lineWidths[0];
                }

                if (Config.gameMode != 6) {
                    if (selected == 4) {
                        Font.setFont(Config.labelFonts[0]);
                    } else {
                        Font.setFont(Config.labelFonts[1]);
                    }
                    Font.loadString(menuIdsB[4], scratch);
                    Font.drawString(scratch, x, y, anchor);
                }

                // Outside game mode 6 the confirm prompt is always drawn. In game mode 6 it is
                // hidden while index 4 is selected.
                if (Config.gameMode != 6) {
                    Menu2.drawOption(21, true, 1, false, 0);
                } else if (selected != 4) {
                    Menu2.drawOption(21, true, 1, false, 0);
                }
                Menu2.drawOption(17, false, 1, false, 0);

                if (Config.gameMode != 6) {
                    // The heading (string 651) is drawn at y 115, or at one eighth of the screen
                    // height in game mode 6.
                    scratch = Font.loadString(651, scratch);
                    Font.setFont(Config.labelFonts[0]);
                    Font.drawString(scratch, Config.screenWidth >> 1, 115, 1);
                    return;
                }
                scratch = Font.loadString(651, scratch);
                Font.setFont(Config.labelFonts[0]);
                Font.drawString(scratch, Config.screenWidth >> 1, Config.screenHeight >> 3, 1);
                return;
            }

            case 8:
            case 27:
                DialogPager.render(g);
                return;

            case 9: {
                Drawing.panel(g, 0, 0, Config.screenWidth, Config.screenHeight);
                clearScreen(g);
                Drawing.panel(g, 0, 0, Config.screenWidth, Config.screenHeight);
                int y = 20;
                short[] lines = new short[25];
                TextBuffer text = new TextBuffer("");
                int group;
                // Tab 0 shows heading 660 and slots of group 0. Tab 1 shows heading 661 and slots
                // of group 1.
                if (tab == 0) {
                    Config.drawLabel(660, 30, 3, Config.labelFonts[0]);
                    group = 0;
                } else {
                    Config.drawLabel(661, 30, 3, Config.labelFonts[0]);
                    group = 1;
                }
                // Lists each used slot among 0 to 9 whose field 8 equals the group and whose field
                // 1 (a string id) is not negative. y moves down by that text's height wrapped at
                // 290 px, plus 15.
                for (int i = 0; i < 10; i++) {
                    int textId;
                    if (Slots.isUsed(i) && Slots.getField(i, 8) == group && (textId = Slots.getField(i, 1)) >= 0) {
                        text = Font.loadString(textId, text);
                        Config.drawLabel(textId, y + 40, 17, Config.labelFonts[1]);
                        lines = Font.wrapText(Font.loadString(textId, text), lines, 290, (short) 124);
                        y += Font.lineHeight() * lines[0] + 15;
                    }
                }
                // Side arrows sit at the left and right edges, 11 px above mid-height. The same
                // frame 17 is used for both, with last argument 0 on the left and 1 on the right.
                Sprites.sprites[42].draw(17, 0, Config.screenHeight / 2 - 11, 0);
                Sprites.sprites[42].draw(17, Config.screenWidth, Config.screenHeight / 2 - 11, 1);
                Menu2.drawOption(17, false, 1, false, 0);
                return;
            }

            case 13:
                drawHeader();
                // Screen 13 shows string 17 in the middle with both prompts.
                scratch = Font.loadString(17, scratch);
                Font.setFont(Config.labelFonts[0]);
                Font.drawString(scratch, Config.screenWidth >> 1, Config.screenHeight >> 1, 1);
                Menu2.drawOption(17, false, 1, false, 0);
                Menu2.drawOption(21, true, 1, false, 0);
                return;

            case 14: {
                TextBuffer creditsText = textBuffer;
                int wrapWidth;
                // Wrap width is 165 px on a portrait screen and 210 px otherwise.
                if (Config.screenHeight > Config.screenWidth) {
                    wrapWidth = 165;
                } else {
                    wrapWidth = 210;
                }
                Font.setFont(Config.labelFonts[1]);

                String ver;
                try {
                    // Reads the MIDlet-Version application property through SDKMIDlet.a. Any
                    // exception leaves an empty string.
                    ver = SDKMIDlet.a("MIDlet-Version").trim();
                } catch (Exception e) {
                    ver = "";
                }

                TextBuffer text;
                // The version string is passed to set on the credits buffer, and whatever that
                // returns is what gets wrapped and drawn.
                Font.wrapText(text = creditsText.set(ver), wrapBuffer, wrapWidth, (short) 124);
                short lines = wrapBuffer[0];

                // Text is clipped to the band that leaves 25 px free at the top and bottom. Its
                // first line is drawn at y 35 minus the scroll.
                g.clipRect(0, 25, Config.screenWidth, Config.screenHeight - 25 - 25);
                Font.drawWrapped(text, wrapBuffer, 1, lines, 20, 35 - scrollY, 20);
                g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);

                // update case 14 compares this height with scrollY to limit scrolling down.
                maxScroll = lines * Font.lineHeight();

                scratch = Font.loadString(653, scratch);
                Font.setFont(Config.labelFonts[0]);
                Font.drawString(scratch, Config.screenWidth >> 1, 8, 17);
                Font.setFont(Config.labelFonts[1]);

                // An up arrow is shown once the text has been scrolled, using frame 1 while up is
                // held and frame 3 otherwise.
                if (scrollY > 0) {
                    int frame;
                    if (Input.isHeld(513)) {
                        frame = 1;
                    } else {
                        frame = 3;
                    }
                    Sprites.sprites[1].draw(frame, Config.screenWidth - 30, 16, 0);
                }

                // A down arrow is shown while text remains below, using frame 0 while down is held
                // and frame 2 otherwise.
                if (maxScroll - scrollY > Config.screenHeight - 20 - 18) {
                    int frame;
                    if (Input.isHeld(32770)) {
                        frame = 0;
                    } else {
                        frame = 2;
                    }
                    Sprites.sprites[1].draw(frame, Config.screenWidth - 30, Config.screenHeight - 18, 0);
                }

                Menu2.drawOption(17, false, 1, false, 0);
                return;
            }

            case 17: {
                Drawing.panel(g, 0, 0, Config.screenWidth, Config.screenHeight);
                if (Config.gameMode == 6) {
                    clearScreen(g);
                    Drawing.panel(g, 0, 0, Config.screenWidth, Config.screenHeight);
                }
                // The entry cursor doubles as the group number passed to renderEntries, which
                // draws only dirty entries of that group.
                renderEntries(g, entryIndex, true);
                Sprites.sprites[42].draw(17, 0, Config.screenHeight / 2 - 11, 0);
                Sprites.sprites[42].draw(17, Config.screenWidth, Config.screenHeight / 2 - 11, 1);
                Menu2.drawOption(17, false, 1, false, 0);
                return;
            }

            case 18: {
                drawHeader();
                Font.loadString(pendingIndex, scratch);
                // Draws the revealed part of the text, using tileRemap as the break table so that
                // drawing stops at cursorPos.
                Font.drawWrapped(scratch, tileRemap, 1, tileRemap[0], Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                Menu2.drawOption(Font.loadString(6, scratch), true, 1, false, false, 0);
                return;
            }

            case 19: {
                clearScreen(g);
                // Wraps string 693 to the screen width minus 5 px and centres it in label font 0.
                Font.wrapText(scratch = Font.loadString(693, scratch), lineWidths, Config.screenWidth - 5, (short) 124);
                Font.setFont(Config.labelFonts[0]);
                Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                Sprites.sprites[42].drawBottom(23, 0, Config.screenHeight - 20, 0, 0);
                Menu2.drawOption(19, false, 1, false, 0);
                Menu2.drawOption(21, true, 1, false, 0);
                return;
            }

            case 20:
                drawHeader();
                scratch = Font.loadString(682, scratch);
                Font.setFont(Config.labelFonts[1]);
                // Wraps string 682 to the full screen width and centres it in label font 1.
                lineWidths = Font.wrapText(scratch, lineWidths, Config.screenWidth, (short) 124);
                Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                Menu2.drawOption(17, false, 1, false, 0);
                Menu2.drawOption(21, true, 1, false, 0);
                return;

            case 21:
            case 26: {
                clearScreen(g);
                // Screen 26 shows string 657 and screen 21 shows string 656, each wrapped and
                // centred in label font 0.
                if (screenState == 26) {
                    scratch = Font.loadString(657, scratch);
                } else {
                    scratch = Font.loadString(656, scratch);
                }
                Font.wrapText(scratch, lineWidths, Config.screenWidth - 5, (short) 124);
                Font.setFont(Config.labelFonts[0]);
                Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                Menu2.drawOption(19, false, 1, false, 0);
                Menu2.drawOption(21, true, 1, false, 0);
                return;
            }

            case 24: {
                // Unless the detail page is open, the grid page draws the heading box, the
                // animated pipes, the eight slots with taken and locked marks, the cursor and a
                // footer box. The detail page draws the slot's sprite and three blocks of text.
                Sprite.begin(g);
                Font.setGraphics(g);
                int side = 0;
                byte slotFlag = Config.slotFlags;
                scratch = Font.loadString(707, scratch);
                int half = Config.displayWidth >> 1;
                Sprite s;
                // Attribute 0 equal to 0 chooses sprite 21, and any other value chooses sprite 24.
                // Only the value 1 also switches to side 1, which uses slotFlagsB and heading
                // string 708.
                if (GameState.getAttribute(GameState.currentId, 0) == 0) {
                    s = Sprites.sprites[21];
                } else {
                    s = Sprites.sprites[24];
                }
                if (GameState.getAttribute(GameState.currentId, 0) == 1) {
                    side = 1;
                    slotFlag = Config.slotFlagsB;
                    scratch = Font.loadString(708, scratch);
                }
                Font.setFont(Config.labelFonts[1]);
                Font.setAnchor(-4);
                int f = 0;
                if (GameState.getAttribute(GameState.currentId, 0) == 1) {
                    f = 1;
                }
                int F0 = 0;
                if (f == 1) {
                    F0 = 1;
                }

                if (!detailView) {
                    if (f == 1) {
                        Sprites.sprites[13].setFrame(1);
                    } else {
                        Sprites.sprites[13].setFrame(0);
                    }
                    Sprites.sprites[13].draw(138, 0, -46, 0);

                    // The heading width is the text width, capped at 125 px. The box is drawn with
                    // the same tile, edge and corner steps as the level board.
                    int w = Font.stringWidth(scratch) > 125 ? 125 : Font.stringWidth(scratch);
                    lineWidths = Font.wrapText(scratch, lineWidths, w, (short) 124);

                    g.clipRect(30, 11, w + 4, Font.lineHeight() * lineWidths[0] + 4);
                    for (int j = 0; j < (w + 4) / 17 + 1; j++) {
                        for (int h = 0; h < (Font.lineHeight() * lineWidths[0] + 4) / 17 + 1; h++) {
                            Sprites.sprites[13].draw(137, 30 + j * 17, 11 + h * 17, 0);
                        }
                    }
                    g.clipRect(30, 9, w + 4, Font.lineHeight() * lineWidths[0] + 4 + 4);
                    for (int j = -1; j < (w + 4) / 6 + 2; j++) {
                        Sprites.sprites[13].draw(142, 30 + j * 6, 9, 0);
                        Sprites.sprites[13].draw(142, 30 + j * 6, 11 + (Font.lineHeight() * lineWidths[0] + 4) + 2, 2);
                    }
                    g.clipRect(28, 11, w + 4 + 4, Font.lineHeight() * lineWidths[0] + 4);
                    for (int j = -1; j < (Font.lineHeight() * lineWidths[0] + 4) / 6 + 2; j++) {
                        Sprites.sprites[13].draw(142, 28, 11 + j * 6, 7);
                        Sprites.sprites[13].draw(142, 30 + (w + 4) + 2, 11 + j * 6, 4);
                    }
                    Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], 30 + w / 2 + 2, 10, 1);
                    g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
                    Sprites.sprites[13].draw(143, 30, 9, 1);
                    Sprites.sprites[13].draw(143, 28, 11 + (Font.lineHeight() * lineWidths[0] + 4), 6);
                    Sprites.sprites[13].draw(143, w + 30 + 4, 9, 0);
                    Sprites.sprites[13].draw(143, w + 30 + 4, 11 + (Font.lineHeight() * lineWidths[0] + 4) + 2, 2);

                    // connecting pipes between the slots
                    g.setColor(16753152);
                    // The pipe lines are laid 54 px to each side of half the display width,
                    // running from y 62 down to about y 147.
                    g.drawLine((Config.displayWidth >> 1) - 54, 62, (Config.displayWidth >> 1) - 54 + 54 + 1, 62);
                    g.drawLine((Config.displayWidth >> 1) - 54, 64, (Config.displayWidth >> 1) - 54 + 54 - 1, 64);
                    g.drawLine((Config.displayWidth >> 1) - 54 - 1, 62, (Config.displayWidth >> 1) - 54 - 1, 145);
                    g.drawLine((Config.displayWidth >> 1) - 54 + 1, 62, (Config.displayWidth >> 1) - 54 + 1, 145);
                    g.drawLine((Config.displayWidth >> 1) - 1, 65, (Config.displayWidth >> 1) - 1, 147);
                    g.setColor(9765119);
                    g.drawLine((Config.displayWidth >> 1) + 1, 65, (Config.displayWidth >> 1) + 1, 147);
                    g.drawLine(Config.displayWidth >> 1, 62, (Config.displayWidth >> 1) + 54 + 1, 62);
                    g.drawLine((Config.displayWidth >> 1) + 1, 64, (Config.displayWidth >> 1) + 54 + 1, 64);
                    g.drawLine((Config.displayWidth >> 1) + 54 + 1, 62, (Config.displayWidth >> 1) + 54 + 1, 145);
                    g.drawLine((Config.displayWidth >> 1) + 54 - 1, 62, (Config.displayWidth >> 1) + 54 - 1, 145);

                    // When slot 0 is taken, pipe pieces move along the left branch with tick % 20.
                    // The vertical clip is 82 px long when slot 1 is taken and 54 px otherwise,
                    // and the centre line reaches 95 px when slot 3 is taken.
                    if ((slotFlag & 1) > 0) {
                        for (int j = 0; j < 4; j++) {
                            g.clipRect(half - 54, 63, 54, 1);
                            s.draw(10, half - 54 - 20 + j * 20 + Config.tick % 20, 63, 0);
                        }
                        for (int j = 0; j < 8; j++) {
                            if ((slotFlag & 2) > 0) {
                                g.clipRect(half - 52 - 2, 63, 1, 82);
                            } else {
                                g.clipRect(half - 52 - 2, 63, 1, 54);
                            }
                            s.draw(9, half - 52 - 2, 50 + j * 20 + Config.tick % 20, 0);
                            if ((slotFlag & 8) > 0) {
                                g.clipRect(half, 63, 1, 95);
                            } else {
                                g.clipRect(half, 63, 1, 54);
                            }
                            s.draw(9, half, 30 + j * 20 + Config.tick % 20 + 3, 0);
                        }
                        g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
                    }

                    // The right branch works the same way, driven by slot 5 (0x20) and lengthened
                    // when slot 6 (0x40) is taken.
                    if ((slotFlag & 0x20) > 0) {
                        for (int j = 0; j < 4; j++) {
                            g.clipRect(half, 63, 54, 1);
                            s.draw(10, half + 54 - j * 20 - Config.tick % 20, 63, 0);
                        }
                        for (int j = 0; j < 8; j++) {
                            if ((slotFlag & 0x40) > 0) {
                                g.clipRect(half + 52 + 2, 63, 1, 82);
                            } else {
                                g.clipRect(half + 52 + 2, 63, 1, 54);
                            }
                            s.draw(9, half + 52 + 2, 50 + j * 20 + Config.tick % 20, 0);
                            if ((slotFlag & 8) > 0) {
                                g.clipRect(half, 63, 1, 95);
                            } else {
                                g.clipRect(half, 63, 1, 54);
                            }
                            s.draw(9, half, 50 + j * 20 + Config.tick % 20 + 3, 0);
                        }
                        g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
                    }

                    // Slots 0 to 2 sit in the left column at x = half - 67, slots 3 and 4 at half
                    // - 13 in rows 1 and 2, and slots 5 to 7 at half + 41. Rows are 41 px apart
                    // from y 50, and each sprite is drawn 13 px in from that corner.
                    for (int i = 0; i < 8; i++) {
                        int l = 0;
                        int xx = 0;
                        int yy = 0;
                        switch (i) {
                            case 0:
                            case 1:
                            case 2:
                                // A side slot below the top row gets the lock frame 8 when neither
                                // it nor the slot above it is taken. Slot 3 is locked while slots
                                // 0 and 5 are both free, and slot 4 while slots 3 and 4 are both
                                // free.
                                if (i > 0 && (slotFlag & 1 << i - 1) == 0 && (slotFlag & 1 << i) == 0) {
                                    l = 1;
                                }
                                xx = half - 65 - 2;
                                yy = 50 + i * 41;
                                break;
                            case 3:
                            case 4:
                                if (i == 3 && (slotFlag & 1) == 0 && (slotFlag & 0x20) == 0
                                        || i == 4 && (slotFlag & 8) == 0 && (slotFlag & 0x10) == 0) {
                                    l = 1;
                                }
                                xx = half - 13;
                                yy = 50 + 41 * (i - 2);
                                break;
                            case 5:
                            case 6:
                            case 7:
                                if (i > 5 && (slotFlag & 1 << i - 1) == 0 && (slotFlag & 1 << i) == 0) {
                                    l = 1;
                                }
                                xx = half + 39 + 2;
                                yy = 50 + 41 * (i - 5);
                                break;
                            default:
                                break;
                        }
                        s.draw(i, xx + 13, yy + 13, 0);
                        // The slot just taken blinks, with its 28 px panel drawn on 3 of every 6
                        // ticks. Other taken slots get a steady panel.
                        if (slotChosen && i == slotIndex) {
                            if (Config.tick % 6 == 0 || Config.tick % 6 == 1 || Config.tick % 6 == 2) {
                                Drawing.panel(g, xx + 13 - 14, yy + 13 - 14, 28, 28);
                            }
                        } else if ((slotFlag & 1 << i) > 0) {
                            Drawing.panel(g, xx + 13 - 14, yy + 13 - 14, 28, 28);
                        }
                        if (l != 0) {
                            s.draw(8, xx + 6, yy + 6, 0);
                        }
                    }

                    // The cursor frame is placed by column (half - 68, half - 14 or half + 40) and
                    // at row y 50 + 41 * row. It alternates with tick / 2 % 2.
                    if (!slotChosen) {
                        int xx = 0;
                        switch (slotColumn) {
                            case 0:
                                xx = half - 65 - 3;
                                break;
                            case 1:
                                xx = half - 13 - 1;
                                break;
                            case 2:
                                xx = half + 39 + 1;
                                break;
                            default:
                                break;
                        }
                        int yy = 50 + slotRow * 41;
                        Sprites.sprites[13].draw(16, Config.tick / 2 % 2, xx + 1, yy, 0);
                    }

                    // Each slot has two consecutive strings, 16 per side: 709 + 16 * side + 2 *
                    // slot is the first one and the next id the second. Example: side 1, slot 3
                    // gives 731 and 732. The footer joins string 888 onto the first with set2
                    // before wrapping.
                    scratch = Font.loadString(709 + (side << 4) + (slotIndex << 1), scratch);
                    TextBuffer suffix = Font.loadString(888, (TextBuffer) null);
                    lineWidths = Font.wrapText(scratch = scratch.set2(suffix), lineWidths, 125, (short) 124);

                    g.clipRect(56, 181, 129, Font.lineHeight() * lineWidths[0] + 4);
                    for (int j = 0; j < 8; j++) {
                        for (int h = 0; h < (Font.lineHeight() * lineWidths[0] + 4) / 17 + 1; h++) {
                            Sprites.sprites[13].draw(137, 56 + j * 17, 181 + h * 17, 0);
                        }
                    }
                    g.clipRect(56, 179, 129, Font.lineHeight() * lineWidths[0] + 4 + 4);
                    for (int j = -1; j < 23; j++) {
                        Sprites.sprites[13].draw(142, 56 + j * 6, 179, 0);
                        Sprites.sprites[13].draw(142, 56 + j * 6, 181 + (Font.lineHeight() * lineWidths[0] + 4) + 2, 2);
                    }
                    g.clipRect(54, 181, 133, Font.lineHeight() * lineWidths[0] + 4);
                    for (int j = -1; j < (Font.lineHeight() * lineWidths[0] + 4) / 6 + 2; j++) {
                        Sprites.sprites[13].draw(142, 54, 181 + j * 6, 7);
                        Sprites.sprites[13].draw(142, 187, 181 + j * 6, 4);
                    }
                    Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], 120, 180, 1);
                    g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
                    Menu2.drawOption(21, true, 1, false, F0);
                } else {
                    // The detail page draws the slot's own frame at the top, then the first text,
                    // the column text (757 + slotColumn), and the second text below it.
                    s.draw(slotIndex, half, 25, 0);
                    lineWidths = Font.wrapText(scratch = Font.loadString(709 + (slotIndex << 1) + (side << 4), scratch),
                            lineWidths, 125, (short) 124);
                    Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], half, 52, 1);
                    lineWidths = Font.wrapText(scratch = Font.loadString(757 + slotColumn, scratch), lineWidths, 235, (short) 124);
                    Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], 5, 70, 0);
                    int footerY = 0 + (lineWidths[0] + 1) * Font.lineHeight();
                    lineWidths = Font.wrapText(scratch = Font.loadString(709 + (side << 4) + 1 + (slotIndex << 1), scratch),
                            lineWidths, 235, (short) 124);
                    Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], 5, footerY + 70, 0);
                    Menu2.drawOption(17, false, 1, false, F0);
                    // Uses the same rule as update case 24 to decide whether the slot can be
                    // taken. If it can, prompt 889 blinks, alternating every 10 ticks, and the
                    // confirm option is drawn.
                    if ((slotFlag & 1 << slotIndex) == 0 && (slotColumn != 1 || (slotRow != 1 || (slotFlag & 0x20) != 0
                            || (slotFlag & 1) != 0) && (slotRow != 2 || (slotFlag & 1 << slotIndex - 1) != 0))
                            && (slotColumn == 1 || slotRow <= 0 || (slotFlag & 1 << slotIndex - 1) != 0)) {
                        if (Config.tick / 10 % 2 == 0) {
                            lineWidths = Font.wrapText(scratch = Font.loadString(889, scratch), lineWidths,
                                    Config.screenWidth, (short) 124);
                            Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], Config.screenWidth / 2, 180, 1);
                        }
                        Menu2.drawOption(21, true, 1, false, F0);
                    }
                }

                // Puts the grid sprite back to frame 0 and the Font anchor back to 0 for the next
                // user.
                s.setFrame(0);
                Font.setAnchor(0);
                return;
            }

            case 25: {
                Sprite.begin(g);
                Font.setGraphics(g);
                // The preset choice for the entry, or -1 when there is none. It only decides where
                // the marker is drawn.
                int choice = GameState.getAttribute(GameState.currentId, 19);
                int f = 0;
                if (GameState.getAttribute(GameState.currentId, 0) == 1) {
                    f = 1;
                }
                Sprite s;
                if (f == 0) {
                    s = Sprites.sprites[21];
                    Sprites.sprites[13].setFrame(0);
                } else {
                    s = Sprites.sprites[24];
                    Sprites.sprites[13].setFrame(1);
                }

                // Draws the heading box with string 859 using the same tile, edge and corner steps
                // as the other framed boxes.
                Sprites.sprites[13].draw(138, 0, 4, 0);
                lineWidths = Font.wrapText(scratch = Font.loadString(859, scratch), lineWidths, 125, (short) 124);

                g.clipRect(30, 11, 129, Font.lineHeight() * lineWidths[0] + 4);
                for (int j = 0; j < 8; j++) {
                    for (int h = 0; h < (Font.lineHeight() * lineWidths[0] + 4) / 17 + 1; h++) {
                        Sprites.sprites[13].draw(137, 30 + j * 17, 11 + h * 17, 0);
                    }
                }
                g.clipRect(30, 9, 129, Font.lineHeight() * lineWidths[0] + 4 + 4);
                for (int j = -1; j < 23; j++) {
                    Sprites.sprites[13].draw(142, 30 + j * 6, 9, 0);
                    Sprites.sprites[13].draw(142, 30 + j * 6, 11 + (Font.lineHeight() * lineWidths[0] + 4) + 2, 2);
                }
                g.clipRect(28, 11, 133, Font.lineHeight() * lineWidths[0] + 4);
                for (int j = -1; j < (Font.lineHeight() * lineWidths[0] + 4) / 6 + 2; j++) {
                    Sprites.sprites[13].draw(142, 28, 11 + j * 6, 7);
                    Sprites.sprites[13].draw(142, 161, 11 + j * 6, 4);
                }
                Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], 94, 13, 1);
                g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);

                scratch = Font.loadString(893, scratch);

                // k is drawn on the left (screen centre - 50) with frame TT, and s2 on the right
                // (centre + 50) with frame FF. When the right option is current, the sprite and
                // frame pairs are swapped.
                Sprite k = Sprites.sprites[50];
                Sprite s2;
                int TT;
                int FF;
                if (f == 0) {
                    s2 = s;
                    TT = 0;
                    FF = 74;
                } else {
                    s2 = Sprites.sprites[24];
                    TT = 2;
                    FF = 72;
                }

                if (!leftChoice) {
                    if (f == 0) {
                        k = s;
                        s2 = Sprites.sprites[50];
                        TT = 72;
                        FF = 1;
                    } else {
                        k = Sprites.sprites[24];
                        s2 = Sprites.sprites[50];
                        TT = 74;
                        FF = 3;
                    }
                    // The current option's marker is drawn on 6 of every 7 ticks, using frame 4 or
                    // 5 of sprite 50 depending on the side.
                    if (Config.tick % 7 != 0) {
                        if (f == 0) {
                            Sprites.sprites[50].draw(4, (Config.screenWidth >> 1) + 50, 104, 0);
                        } else {
                            Sprites.sprites[50].draw(5, (Config.screenWidth >> 1) + 50, 104, 0);
                        }
                    }
                } else if (Config.tick % 7 != 0) {
                    if (f == 0) {
                        Sprites.sprites[50].draw(4, (Config.screenWidth >> 1) - 50, 104, 0);
                    } else {
                        Sprites.sprites[50].draw(5, (Config.screenWidth >> 1) - 50, 104, 0);
                    }
                }

                // While gridMoveTimer is positive and even with the left option current, the left
                // sprite is not drawn and s is switched to frame 1.
                if (gridMoveTimer > 0 && leftChoice && gridMoveTimer % 2 == 0) {
                    s.setFrame(1);
                } else {
                    s.setFrame(0);
                    k.draw(TT, (Config.screenWidth >> 1) - 50, 104, 0);
                }
                s2.draw(FF, (Config.screenWidth >> 1) + 50, 104, 0);

                // With a preset choice, marker 154 is drawn over the right option when the choice
                // is 0 and over the left option otherwise.
                if (choice != -1) {
                    if (choice == 0) {
                        Sprites.sprites[13].draw(154, (Config.screenWidth >> 1) + 50, 104, 0);
                    } else {
                        Sprites.sprites[13].draw(154, (Config.screenWidth >> 1) - 50, 104, 0);
                    }
                }

                Font.drawString(scratch, (Config.screenWidth >> 1) - 50, 67, 3);
                Font.drawString(scratch = Font.loadString(894, scratch), (Config.screenWidth >> 1) + 50, 67, 3);

                // Side 1 also switches sprite 42 to frame 1. F0 passes the side on to
                // Menu2.drawOption.
                if (f == 1) {
                    Sprites.sprites[42].setFrame(1);
                }
                int F0 = 0;
                if (f == 1) {
                    F0 = 1;
                }
                Menu2.drawOption(17, false, 1, false, F0);
                Menu2.drawOption(21, true, 1, false, F0);
                return;
            }

            default:
                return;
        }
    }

    /**
     * Reseeds Drawing's random generator from the system clock, but only while active is true.
     */
    public static void touchTime() {
        if (!active) {
            return;
        }
        Drawing.setSeed(System.currentTimeMillis());
    }

    // ==================== Rendering helpers ====================

    public static void drawHeader() {
        // Language 1 draws frame 2 of sprite 51 as the header. Every other language draws frame 1.
        if (Config.language == 1) {
            Sprites.sprites[51].draw(2, 0, 0, 0);
            return;
        }
        Sprites.sprites[51].draw(1, 0, 0, 0);
    }

    /**
     * Draws a framed, centred list. flag true selects the options labels, or the language names on
     * screen 1; false selects the pause labels. The panel is len rows of lineHeight + 4 plus 30
     * px, the selected row gets a white outline, and a heading box with string 648, 651 or 694
     * follows.
     */
    private static void renderMenu(Graphics g, boolean flag) {
        clearScreen(g);
        Font.setFont(Config.labelFonts[1]);

        new StringBuffer().append("Meniu Meniu Meniu GameImpl._gameState = ").append(Config.gameMode)
                .append(" optMenu = ").append(flag).toString();

        int len;
        int w;
        if (flag) {
            if (screenState == 1) {
                len = itemCount;
                w = widthB;
            } else {
                len = topCount;
                // In game mode 6 the options panel is sized for one fewer row. len is restored
                // below so the loop visits row 4 (681), but that row is skipped while drawing.
                if (Config.gameMode == 6) {
                    len--;
                }
                w = widthC;
            }
        } else {
            len = bottomCount;
            w = widthA;
        }

        int x = Config.screenWidth - w >> 1;
        // Centres the panel vertically. Example: five rows of 16 + 4 px on a 320 px screen give y
        // = (320 - 100) >> 1 = 110, so the panel runs from y 95 to 225.
        int y = Config.screenHeight - len * (Font.lineHeight() + 4) >> 1;

        Drawing.panel(g, x, y - 15, w, (Font.lineHeight() + 4) * len + 30);

        // layered frame colours around the panel
        for (int i = StateTables.colors.length - 1; i >= 0; i--) {
            // Each ring's colour comes from colors when phase is 0 and from palette otherwise.
            // Rings are drawn from the outermost in, and the outermost one is drawn twice, 2 px
            // apart.
            if (GameState.phase == 0) {
                g.setColor(StateTables.colors[StateTables.colors.length - i - 1]);
            } else if (i == 0) {
                g.setColor(StateTables.palette[StateTables.colors.length - 3]);
            } else {
                g.setColor(StateTables.palette[StateTables.colors.length - i - 1]);
            }

            if (i == StateTables.colors.length - 1) {
                g.drawRect(x - i, y - 15 - i, w + (i << 1) - 2, (Font.lineHeight() + 4) * len + 2 * (i + 15) - 2);
                g.drawRect(x - i + 2, y - 15 - i + 2, w + (i << 1) - 2, (Font.lineHeight() + 4) * len + 2 * (i + 15) - 2);
            } else {
                g.drawRect(x - i, y - 15 - i, w + (i << 1), (Font.lineHeight() + 4) * len + 2 * (i + 15));
            }
        }

        if (flag && screenState != 1) {
            len++;
        }

        new StringBuffer().append("numMenuItems = ").append(len).toString();
        for (int i = 0; i < len; i++) {
            // Skips only row 4 of the options list in game mode 6. y does not advance for a
            // skipped row, so no gap is left.
            if (!flag || Config.gameMode != 6 || i != 4 || screenState == 1) {
                if (i == selected) {
                    g.setColor(16777215);
                    g.drawRect(x + 1, y, w - 2, Font.lineHeight() + 4);
                    Font.setFont(Config.labelFonts[1]);
                    if (flag) {
                        if (screenState == 1) {
                            Font.loadStringAt(i, 0, scratch);
                            Font.drawString(scratch, Config.screenWidth >> 1, y, 1);
                        } else {
                            Font.drawString(labelsB[i], Config.screenWidth >> 1, y, 1);
                        }
                    } else {
                        Font.drawString(labelsA[i], Config.screenWidth >> 1, y, 1);
                    }
                    if (GameState.phase == 0) {
                        Font.setFont(Config.labelFonts[1]);
                    } else {
                        Font.setFont(Config.labelFonts[1]);
                    }
                } else if (flag) {
                    if (screenState == 1) {
                        Font.loadStringAt(i, 0, scratch);
                        Font.drawString(scratch, Config.screenWidth >> 1, y, 1);
                    } else {
                        Font.drawString(labelsB[i], Config.screenWidth >> 1, y, 1);
                    }
                } else {
                    Font.drawString(labelsA[i], Config.screenWidth >> 1, y, 1);
                }
                y += Font.lineHeight() + 4;
            }
        }

        // The heading box is 109 px wide and built from tiles, edges and corners in the same order
        // as the other framed boxes.
        Sprites.sprites[13].draw(138, 0, 4, 0);

        if (flag) {
            if (screenState == 1) {
                scratch = Font.loadString(648, scratch);
            } else {
                scratch = Font.loadString(651, scratch);
            }
        } else {
            scratch = Font.loadString(694, scratch);
        }

        lineWidths = Font.wrapText(scratch, lineWidths, 105, (short) 124);

        g.clipRect(30, 11, 109, Font.lineHeight() * lineWidths[0] + 4);
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < (Font.lineHeight() * lineWidths[0] + 4) / 17 + 1; j++) {
                Sprites.sprites[13].draw(137, 30 + i * 17, 11 + j * 17, 0);
            }
        }
        g.clipRect(30, 9, 109, Font.lineHeight() * lineWidths[0] + 4 + 4);
        for (int i = -1; i < 20; i++) {
            Sprites.sprites[13].draw(142, 30 + i * 6, 9, 0);
            Sprites.sprites[13].draw(142, 30 + i * 6, 11 + (Font.lineHeight() * lineWidths[0] + 4) + 2, 2);
        }
        g.clipRect(28, 11, 113, Font.lineHeight() * lineWidths[0] + 4);
        for (int i = -1; i < (Font.lineHeight() * lineWidths[0] + 4) / 6 + 2; i++) {
            Sprites.sprites[13].draw(142, 28, 11 + i * 6, 7);
            Sprites.sprites[13].draw(142, 141, 11 + i * 6, 4);
        }
        g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);

        Sprites.sprites[13].draw(143, 30, 9, 1);
        Sprites.sprites[13].draw(143, 28, 11 + (Font.lineHeight() * lineWidths[0] + 4), 6);
        Sprites.sprites[13].draw(143, 139, 9, 0);
        Sprites.sprites[13].draw(143, 139, 11 + (Font.lineHeight() * lineWidths[0] + 4) + 2, 2);

        Font.setFont(Config.labelFonts[1]);
        Font.drawWrapped(scratch, lineWidths, 1, lineWidths[0], 84, 13, 1);

        Menu2.drawOption(19, false, 1, false, 0);
        Menu2.drawOption(21, true, 1, false, 0);
    }

    /**
     * Tiles frame 155 of sprite 13 across row y in 17 px steps starting at 0, then places one more
     * tile so that it ends exactly at width. Example: a width of 40 draws tiles at 0 and 17, then
     * at 23.
     */
    public static void drawStrip(int width, int x, int tag, int y) {
        Sprite s = Sprites.sprites[13];
        for (int i = 0; i + 17 < width; i += 17) {
            s.draw(155, i, y, 0);
        }
        s.draw(155, width - 17, y, 0);
    }

    public static void clearScreen(Graphics g) {
        // Fills the whole screen with black.
        g.setColor(0x0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
    }

    /**
     * Draws a capped bar centred on x: the left cap is frame 1, followed by barSegments middle
     * pieces of 8 px each, then the right cap drawn with last argument 1.
     */
    private static void drawBar(Graphics g, int x, int y) {
        Sprite.begin(g);

        // Moves x left by half the segments plus one cap. Example: x 120 with 10 segments puts the
        // left cap at 120 - 40 - 8 = 72.
        x = x - ((barSegments / 2) << 3) - 8;

        Sprite s = Sprites.sprites[42];

        s.draw(1, x, y, 0);
        x += 8;

        for (int i = 0; i < barSegments; i++) {
            s.draw(2, x, y, 0);
            x += 8;
        }

        s.draw(1, x + 8, y, 1);
    }

    /**
     * Uses the same layout as drawBar but can swap in another sprite, so the selected option's bar
     * looks different from the others.
     */
    private static void drawBarHighlight(Graphics g, int x, int y) {
        Sprite.begin(g);

        x = x - ((barSegments / 2) << 3) - 8;

        Sprite s = Sprites.sprites[42];

        int frame1;
        int frame2;

        // blink between the two bar sprites while the confirm timer runs
        if (gridMoveTimer > 0 && gridMoveTimer % 2 >= 1) {
            frame1 = 1;
            frame2 = 2;
        } else {
            s = Sprites.sprites[47];
            frame1 = 0;
            frame2 = 1;
        }

        s.draw(frame1, x, y, 0);
        x += 8;

        for (int i = 0; i < barSegments; i++) {
            s.draw(frame2, x, y, 0);
            x += 8;
        }

        s.draw(frame1, x + 8, y, 1);
    }

    /**
     * Gives each of the 20 entries a start value below the screen height. (random(2) << 1) - 1
     * turns a result of 0 into -1 and 1 into +1 for jitter.
     */
    static void initRandom() {
        for (int i = 0; i < 20; i++) {
            savedX[i] = Drawing.random(Config.screenHeight);
            jitter[i] = (Drawing.random(2) << 1) - 1;
        }
    }
}
