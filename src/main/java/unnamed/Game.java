/*
 * Runs the game's top-level loop as a static state machine keyed by gameState. updateFrame
 * advances the current state each tick and paint draws it. The pointer and key handlers either
 * turn touches into key presses injected into the shared Keys instance or act on the map directly.
 * setState is the only place that runs per-state leave and enter actions, so every transition must
 * go through it. A boot state loads fonts, sprites, a header resource and a saved progress record;
 * later states cover a timed logo, staged loading, a title menu, a selection list and play. When
 * the Enable-Cheats attribute is ON, digit presses fill a four-character ring that is matched
 * against fixed codes, and each match toggles a bit in a cheat mask.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * All state is static except lastUpdateTime, so every handler reads and writes the same layout,
 * pointer, save and cheat fields. One instance must be constructed first, because that sets input
 * before any static method uses it.
 */
public final class Game implements LayoutConstants {
    public static Label versionText;

    /**
     * Starts at 180 by 320 and is replaced in updateFrame whenever the Keys size differs. Every
     * derived layout value below must then be recomputed through recalcLayout.
     */
    static int screenWidth;
    static int screenHeight;
    static int topMargin;
    static int viewWidth; // view rect width
    static int viewHeight; // view rect height
    static int columnCount;
    static int rowCount;
    static int mapPixelWidth;
    static int mapPixelHeight;
    static int hudY;
    static int hudBottom;
    static int rightEdge;
    static int rightMargin;
    static int visibleRows;
    private static int gridPixelHeight;
    static int footerY;
    private static int margin;
    private static int bottomTextY;
    private static int bottomY;
    static int sidebarOffset;
    /**
     * Index into iconIds, chosen on entering state 8 and read by drawMenu to pick the icon for the
     * slot row.
     */
    private static int infoIndex;
    private static int[] iconIds;
    static short centerYOffset;
    public static SoundPlayer soundPlayer;
    /**
     * Key source shared by every handler; the pointer handlers simulate key presses through it
     * with pressKey followed at once by releaseKey.
     */
    static Keys input;
    /**
     * Eight font slots filled at boot: 0 to 4 from the second resource table and 5 to 7 from the
     * first. Paint code picks fonts by these indices, for example 7 for the highlighted list row.
     */
    public static Object[] imageCache;
    private static ResourceBank[] resourcesA;
    private static ResourceBank[] resourcesB;
    public static Label textBuffer;
    // State machine index that drives the high-level game flow
    public static int gameState;
    /**
     * Read by setState(7) to choose Palette state 18 over 0.
     */
    public static boolean returnToMenu;

    public static boolean pauseRequested;
    /**
     * Size reported by Keys on the latest tick; paint clears and clips to these values rather than
     * to screenWidth and screenHeight.
     */
    private static int lastWidth;
    private static int lastHeight;
    /**
     * Reused as the output array of Font.wrap in drawTextAndMeasure. Element 0 holds the wrapped
     * line count.
     */
    public static short[] glyphWidths;
    /**
     * Progress counter shared by states 2, 8 and 9. State 2 advances it itself, while states 8 and
     * 9 only read it and wait for it to reach 11 or 10.
     */
    static int loadStep;
    private static int loadStepCount;
    /**
     * Ticks waited after the last load step of state 2; state 3 is entered on the 40th.
     */
    private static int loadStepTicks;
    /**
     * Counts only ticks that finished without an exception; the press and release handlers compare
     * it to detect a long press.
     */
    static int frameCount;
    static int unlockedFlags;
    /**
     * Start of the logo timer; state 1 waits until the frame time is more than 3000 ms past it.
     */
    private static long stateStartTime;
    /**
     * The saved fields are written by saveGame and read back at boot in the same order. savedLives
     * and savedSlot stay -1 when no record is read.
     */
    static int savedScore;
    static int savedLives;
    static int savedHealth;
    static int savedSlot;
    static int savedTimer;
    static boolean savedFlagA;
    static boolean savedFlagB;
    public static boolean savedFlagC;
    /**
     * Set by the title menu choice and passed to soundPlayer.setEnabled, and every music start
     * checks it first.
     */
    static boolean flagD;
    /**
     * When playMusic restarts sound in states 5 and 6, this chooses track 25 over 24. State 8
     * clears it once loading reaches its last step.
     */
    static boolean flagE;
    static boolean flagF;
    static int animationTick;
    static int animationStep;
    /**
     * Cleared while cheat index 4 is active and set again when it is not.
     */
    static boolean showMap;
    private static boolean exitRequested;
    /**
     * Passed to Font.nextSlot after the logo and set from the list cursor in state 13; saved with
     * the progress record.
     */
    static int selectedSlot;
    /**
     * Cycles the title menu hint text so it blinks: it is drawn for 14 frames out of every 17.
     */
    private static int overlayTimer;
    private static boolean menuShown;
    private static int saveRecordId;
    /**
     * 70 bytes, although a full record uses 35: five ints, three booleans, then three ints.
     * saveOffset is the shared cursor for both reading and writing.
     */
    private static byte[] saveBuffer;
    private static int saveOffset;
    /**
     * Bit masks saved with progress. At boot they are packed into GameWorld.unlockedMask, with
     * nodTreeUnlocked in bits 8 and up. Cheat index 9 sets both to 255.
     */
    public static int gdiTreeUnlocked;
    public static int nodTreeUnlocked;
    /**
     * Set once state 8 reaches load step 11, and cleared by setState(8). While set, drawMenu shows
     * text 17 instead of 20 and skips the progress overlay.
     */
    private static boolean gameStarted;
    /**
     * Starts at -1, so the first tick sees a gap above 3000 ms whenever Keys.currentTime is past
     * 2999, and that gap restarts sound.
     */
    private long lastUpdateTime = -1L;
    /**
     * Set while the Keys width exceeds 180; the first tick back at a narrower width restarts sound
     * through playMusic.
     */
    private static boolean resizePending;
    /**
     * Set by checkOrientation for landscape and square sizes; paint then draws the orientation
     * message over everything else.
     */
    private static boolean showOrientationText;
    /**
     * Result of GameWorld.hitTest at press time during play. While true, drags do not scroll the
     * camera and the release does not place the player target.
     */
    private static boolean pointerLocked;
    /**
     * Set by any drag and cleared on release, so a release that follows a drag in play is not
     * handled as a tap.
     */
    private static boolean pointerHeld;
    private static int lastPointerX;
    private static int lastPointerY;
    /**
     * Camera scroll carried between drag events; reset to 0 on release.
     */
    private static int dragOffsetX;
    private static int dragOffsetY;
    /**
     * Camera position at the previous pointer event; the drag handler subtracts the camera's own
     * movement since then.
     */
    private static int lastCameraX;
    private static int lastCameraY;
    private static int lastPressFrame;
    /**
     * Top-left corner of a 20 by 20 box centred on the previous release in play. A later tap
     * inside it, when no own unit was hit, injects key 4096.
     */
    private static int pressStartX;
    private static int pressStartY;
    private static int difficulty;
    /**
     * Cleared on each press in play and set on release when more than 6 frames passed since the
     * press.
     */
    public static boolean dragged;

    /**
     * Kept parallel with cheatNames: index i is bit i of cheatActiveMask. Each code is four
     * characters, the ring size the matcher assumes.
     */
    private static Label[] cheatCodes;
    private static Label[] cheatNames;
    public static boolean cheatsEnabled;
    /**
     * Ring of the last four digits typed. cheatInputPos is the next slot to write, so the newest
     * digit sits just before it.
     */
    private static char[] cheatInputBuffer;
    private static int cheatInputPos;
    /**
     * Frames left to show the cheat name list after a match; set to 20 and counted down once per
     * tick.
     */
    private static int cheatFlashTimer;
    /**
     * One bit per cheat index, toggled by each match. isCheatActive reads it and deactivateCheat
     * clears a bit.
     */
    private static int cheatActiveMask;

    static {
        // Default size until the first tick reads the real size from Keys.
        screenWidth = 180;
        screenHeight = 320;
        topMargin = 25;
        viewWidth = screenWidth;
        viewHeight = screenHeight - topMargin;
        // With the 180 by 295 view, (180 + 31) / 32 + 1 gives 7 columns and (295 + 31) / 32 + 3
        // gives 13 rows. Integer division rounds the tile count up before the spare tiles are
        // added.
        columnCount = (viewWidth + 32 - 1) / 32 + 1;
        rowCount = (viewHeight + 32 - 1) / 32 + 3;

        // Shifting by 5 multiplies by 32, the tile size: 7 columns give 224 pixels and 13 rows
        // give 416.
        mapPixelWidth = columnCount << 5;
        mapPixelHeight = rowCount << 5;

        // Derived from screenWidth, not the height: 180 - 22 is 158, so hudBottom is 159.
        hudY = screenWidth - 22;
        hudBottom = hudY + 1;

        rightEdge = screenWidth - 18;
        rightMargin = screenWidth - 25;
        // Counts whole 32-pixel rows after a 75-pixel top band and 20 pixels below: (320 - 95) /
        // 32 is 7. gridPixelHeight is then 224, and footerY is 75 + 224 - 32 + 14 = 281.
        visibleRows = (screenHeight - 75 - 20) / 32;
        gridPixelHeight = 32 * visibleRows;
        footerY = 75 + gridPixelHeight - 32 + 14;
        margin = 25;
        // margin is only set here; recalcLayout recomputes the other two from it. For a 320 height,
        // bottomTextY is 300 and bottomY, where the load progress line is drawn, is 295.
        bottomTextY = screenHeight + 5 - margin;
        bottomY = screenHeight - margin;
        sidebarOffset = 64 - topMargin;
        infoIndex = 0;
        iconIds = new int[]{1, 14, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 27};
        // Half the height less 20: 140 for a 320 height.
        centerYOffset = (short) ((screenHeight >> 1) - 20);

        textBuffer = new Label("");
        pauseRequested = false;
        glyphWidths = new short[128];
        frameCount = 0;
        unlockedFlags = 0;
        savedScore = 0;
        // Minus one marks "no saved value"; boot resets these again before reading the record.
        savedLives = -1;
        savedHealth = 0;
        savedSlot = -1;
        savedTimer = 0;
        savedFlagC = true;
        flagD = false;
        flagE = false;
        flagF = false;
        animationTick = 0;
        animationStep = 0;
        savedFlagA = true;
        savedFlagB = true;
        exitRequested = false;
        selectedSlot = -1;
        overlayTimer = 0;
        menuShown = false;
        showMap = true;
        saveRecordId = 1;
        saveBuffer = new byte[70];
        saveOffset = 0;
        gdiTreeUnlocked = 0;
        nodTreeUnlocked = 0;
        gameStarted = false;
        resizePending = false;
        showOrientationText = false;
        pointerLocked = false;
        pointerHeld = false;
        lastPointerX = -1;
        lastPointerY = -1;
        dragOffsetX = 0;
        dragOffsetY = 0;
        lastCameraX = 0;
        lastCameraY = 0;
        lastPressFrame = 0;
        difficulty = 3;
        dragged = false;

        // Each code is four digits, the length the ring holds. Index order must match cheatNames
        // and the index checks in updateFrame.
        cheatCodes = new Label[] {
            new Label("1234"), // UNLOCK_ALL_LEVELS
            new Label("2345"), // INSTANT_WIN
            new Label("3456"), // INSTANT_LOOSE
            new Label("1337"), // GOD_MODE
            new Label("4567"), // REVEAL_MAP
            new Label("4321"), // SHOW ALL ACHIVEMENTS
            new Label("8765"), // GIVE MONEY
            new Label("7654"), // INSTANT_BUILD
            new Label("6543"), // INSTANT_RESEARCH
            new Label("5432")  // ALL_ABILITIES
        };

        cheatNames = new Label[] {
            new Label("UNLOCK_ALL_LEVELS"),
            new Label("INSTANT_WIN"),
            new Label("INSTANT_LOOSE"),
            new Label("GOD_MODE"),
            new Label("REVEAL_MAP"),
            new Label("SHOW ALL ACHIVEMENTS"),
            new Label("GIVE MONEY"),
            new Label("INSTANT_BUILD"),
            new Label("INSTANT_RESEARCH"),
            new Label("ALL_ABILITIES")
        };

        // Off until boot reads the Enable-Cheats attribute. While off, isCheatActive returns false
        // whatever the mask holds.
        cheatsEnabled = false;
        cheatInputBuffer = new char[4];
    }

    /**
     * Stores the key source in the static input field used by every handler. Also installs a new
     * Sound as Palette's sound controller, which the key and pointer handlers query while
     * Palette.state is 2.
     */
    public Game(Keys keys) {
        input = keys;
        Palette.soundController = new Sound();
    }

    /**
     * Runs the leave actions of the current state and returns to state 0, so the next updateFrame
     * repeats the whole boot sequence, including reloading fonts and the saved record.
     */
    public static void resetToStart() {
        setState(0);
    }

    public static byte[] loadDataBlock(int size) {
        return DataInput.readBlock(size);
    }

    /**
     * Recomputes the derived layout with the same formulas as the static initializer. Callers must
     * set screenWidth, screenHeight, viewWidth and viewHeight first. margin is left as the static
     * initializer set it.
     */
    private static void recalcLayout() {
        columnCount = (viewWidth + 32 - 1) / 32 + 1;

        rowCount = (viewHeight + 32 - 1) / 32 + 3;
        mapPixelWidth = columnCount << 5;
        mapPixelHeight = rowCount << 5;
        hudY = screenWidth - 22;
        hudBottom = hudY + 1;
        rightEdge = screenWidth - 18;
        rightMargin = screenWidth - 25;
        sidebarOffset = 64 - topMargin;
        visibleRows = (screenHeight - 75 - 20) / 32;
        gridPixelHeight = 32 * visibleRows;
        footerY = 75 + gridPixelHeight - 32 + 14;
        bottomTextY = screenHeight + 5 - margin;
        bottomY = screenHeight - margin;
        centerYOffset = (short) ((screenHeight >> 1) - 20);
    }

    /**
     * Advances the game one tick. It first handles width changes and long gaps by releasing and
     * recreating sound, then syncs the screen size, processes cheat digits and runs the branch for
     * gameState. Any exception inside the main block ends the tick without counting the frame, so
     * a throwing state is simply retried on the next tick. The time argument is only compared with
     * stateStartTime in state 1.
     */
    public final void updateFrame(long time) {

        // A width above 180 is handled as a rotated screen. Sound and touch state are released,
        // and every tick stops here until the width is 180 or less again.
        if (input.getWidth() > 180) {
            System.out.println("in update");

            resizePending = true;
            cleanupScene();
            return;
        }

        // First tick back after such a width: cleanupScene released the old player, so playMusic
        // builds a new one.
        if (resizePending) {
            playMusic();

            resizePending = false;
        }
        // resizePending is always false here, because the block above clears it.
        if (!resizePending) {

            // A gap of more than 3000 ms between ticks is handled as an interruption: the sound
            // player is released and recreated before the tick continues.
            if ((Keys.currentTime() - lastUpdateTime) > 3000L) {
                cleanupScene();

                playMusic();
            }

            this.lastUpdateTime = Keys.currentTime();

            try {
                // Keeps the reported size for paint, which clears and clips to lastWidth and
                // lastHeight.
                lastWidth = input.getWidth();
                lastHeight = input.getHeight();
                if ((screenWidth != lastWidth) || (screenHeight != lastHeight)) {
                    screenWidth = lastWidth;
                    screenHeight = lastHeight;
                    // topMargin and the view size are reset before recalcLayout because the column
                    // and row counts are derived from them.
                    topMargin = 25;
                    viewWidth = screenWidth;
                    viewHeight = screenHeight - topMargin;
                    recalcLayout();
                }
                // Cheat code detection
                if (cheatsEnabled) {
                    // Update visual flash counter
                    if (cheatFlashTimer > 0) cheatFlashTimer--;
                    // 130944 covers the ten digit key bits (128 << 0 .. 128 << 9)
                    if (Keys.isPressed(130944)) {
                        // Each pressed digit bit 128 << j appends the character for j. Bit 4096 is
                        // digit 5, which is also the key the tap handlers inject, so with cheats
                        // on those taps can feed the ring too.
                        for (int j = 0; j < 10; j++) {
                            if (Keys.isPressed(128 << j)) {
                                cheatInputBuffer[cheatInputPos++] = (char) ('0' + j);
                                // Wraps to 0 after the fourth slot, so the ring always holds the
                                // latest four digits.
                                if (cheatInputPos >= 4) cheatInputPos = 0;
                            }
                        }
                        // All ten codes are tested after each digit press. The matcher walks each
                        // code from its last character back, comparing against the ring from the
                        // newest digit backwards.
                        for (int i = 0; i < 10; i++) {
                            Label code = cheatCodes[i];
                            int len = code.length();
                            int ok = 1;
                            for (int k = len - 1; k >= 0; k--) {
                                // Ring slot for code position k. After typing 1, 2, 3, 4 into
                                // slots 0 to 3, cheatInputPos is 0: k = 3 reads (0 - 1 + 4) % 4 =
                                // 3, which holds '4', and k = 0 reads slot 0, which holds '1'. The
                                // + 4 keeps the index non-negative for codes of up to four
                                // characters.
                                if (code.charAt(k) != cheatInputBuffer[(cheatInputPos - (len - k) + 4) % 4]) {
                                    ok = 0;
                                    break;
                                }
                            }
                            if (ok == 1) {
                                // Start flash indicator
                                cheatFlashTimer = 20;
                                // Activate cheat effect immediately
                                cheatActiveMask ^= (1 << i);

                                // The checks for indices 0, 1, 4 and 6 test the whole mask, not
                                // just the matched code. They therefore run again on every later
                                // match while their bit stays set; for example, GameWorld.money
                                // gains another 300000 whenever any code is entered while index 6
                                // is active.
                                if (isCheatActive(0)) {
                                    Game.savedScore = 5;
                                    Game.savedLives = 11;
                                }
                                // Only acts during play, state 5.
                                if (isCheatActive(1) && (Game.gameState == 5)) {
                                    Keys.setMenu(2);
                                    GameWorld.setScore(0);
                                }
                                if (isCheatActive(6)) {
                                    GameWorld.money += 300000;
                                    GameWorld.funds += 300000;
                                }
                                // While index 4 is on, showMap is cleared and the view is set from
                                // Rules.viewX and Rules.viewY. Any match made while it is off sets
                                // showMap back.
                                if (isCheatActive(4)) {
                                    Game.showMap = false;
                                    GameWorld.setView(0, 0, Rules.viewX, Rules.viewY);
                                } else if (!isCheatActive(4)) {
                                    Game.showMap = true;
                                }
                                // Indices 7 to 9 act only on their own match. 7 and 8 flip
                                // GameWorld flags each time, while 9 sets both tree masks to 255
                                // and GameWorld.unlockedTech to 65535 and never clears them.
                                if (i == 7) {
                                    GameWorld.instantBuild = !GameWorld.instantBuild;
                                }
                                if (i == 8) {
                                    GameWorld.instantResearch = !GameWorld.instantResearch;
                                }
                                if (i == 9) {
                                    new StringBuffer().append("_gdiTreeUnlocked : ").append(Integer.toBinaryString(gdiTreeUnlocked)).append("   _nodTreeUnlocked : ").append(Integer.toBinaryString(nodTreeUnlocked)).toString();

                                    gdiTreeUnlocked = 255;
                                    nodTreeUnlocked = 255;
                                    new StringBuffer().append("_gdiTreeUnlocked : ").append(Integer.toBinaryString(gdiTreeUnlocked)).append("   _nodTreeUnlocked : ").append(Integer.toBinaryString(nodTreeUnlocked)).toString();
                                    GameWorld.unlockedTech = 65535;
                                }
                            }
                        }
                    }
                }
                // A setState call inside a branch changes which branch runs on the next tick. A
                // branch that checks gameState again afterwards, as state 1 does, already sees the
                // new value.
                switch (gameState) {

                    // Boot loads fonts, sound, the header resource, sprites and the saved record,
                    // then moves to state 1. If anything throws, gameState is still 0, so the
                    // whole sequence runs again on the next tick.
                    case 0: {
                        Game thisGame = this;
                        SpriteBank.init();
                        String version = SDKMIDlet.a("MIDlet-Version");
                        versionText = new Label(version);
                        imageCache = new Object[8];
                        int[] tableIds = new int[]{-1, 8, 9};
                        // This header is shared by the three fonts loaded from table 7, and the
                        // second header by the five from table 0. imageCache slots 5 to 7 and 0 to
                        // 4 follow the table order.
                        byte[] headerA = DataInput.readBlock(12);
                        resourcesA = DataInput.readTable(7, tableIds);
                        imageCache[5] = Font.load(resourcesA[0], headerA);
                        imageCache[6] = Font.load(resourcesA[1], headerA);
                        imageCache[7] = Font.load(resourcesA[2], headerA);
                        byte[] headerB = DataInput.readBlock(10);
                        tableIds = new int[]{-1, 1, 2, 3, 4};
                        resourcesB = DataInput.readTable(0, tableIds);
                        imageCache[0] = Font.load(resourcesB[0], headerB);
                        imageCache[1] = Font.load(resourcesB[1], headerB);
                        imageCache[2] = Font.load(resourcesB[2], headerB);
                        imageCache[3] = Font.load(resourcesB[3], headerB);
                        imageCache[4] = Font.load(resourcesB[4], headerB);

                        try {
                            if (Game.soundPlayer != null) Game.soundPlayer.release();
                        } catch (Exception e) {
                        }
                        Game.soundPlayer = SoundPlayer.create();
                        Game.soundPlayer.open();

                        // Reads repeat until the 6024-byte array is full or the stream ends; bytes
                        // the resource does not hold stay zero. If the resource is
                        // missing, getResourceAsStream returns null and the read throws a
                        // NullPointerException. That is caught by the outer handler, not here, and
                        // the boot state retries.
                        byte[] headerData = new byte[6024];
                        try {
                            Class gameClass = thisGame.getClass();
                            InputStream is = gameClass.getResourceAsStream("/hdr");
                            int off = 0, n;
                            while (off < headerData.length && (n = is.read(headerData, off, headerData.length - off)) > 0) off += n;
                            is.close();
                        } catch (IOException io) {
                        }
                        // The parsed header gives the number of entries shown by the selection
                        // list in state 13.
                        Palette.itemCount = Font.parseHeader(headerData);

                        Palette.initCells();
                        SpriteBank.load();
                        SpriteBank.initFrames();
                        Fonts.buffer = new int[1034];
                        Palette.init();
                        // Setting -1 first makes setState's leave switch fall to its default, so
                        // no leave action runs for the boot state.
                        gameState = -1;
                        setState(1);
                        loadStep = 0;
                        // State 2 runs twelve load steps, numbered 0 to 11.
                        loadStepCount = 12;
                        loadStepTicks = 0;
                        savedScore = 0;
                        savedLives = -1;
                        savedHealth = 0;
                        savedSlot = -1;
                        // The record is read only when Font.hasSave returns false. Fields are read
                        // in the order saveGame writes them, starting at saveOffset, which is 0
                        // here unless saveGame has already run. Missing bytes read back as 0 or
                        // false.
                        if (!Font.hasSave(saveRecordId)) {
                            saveBuffer = Font.readSave(saveRecordId);
                            savedScore = readInt();
                            savedLives = readInt();
                            savedHealth = readInt();
                            savedTimer = readInt();
                            savedSlot = readInt();
                            savedFlagA = readBoolean();
                            savedFlagB = readBoolean();
                            savedFlagC = readBoolean();
                            selectedSlot = readInt();
                            gdiTreeUnlocked = readInt();
                            nodTreeUnlocked = readInt();
                            // Example: a gdi mask of 255 and a nod mask of 3 give 255 | 768 =
                            // 1023.
                            GameWorld.unlockedMask = (gdiTreeUnlocked | (nodTreeUnlocked << 8));
                        }

                        String cheatField = null;

                        // A missing attribute, or any failure while reading it, leaves cheats off.
                        // Only ON, in any letter case and after trimming, enables them.
                        try {
                            cheatField = SDKMIDlet.a("Enable-Cheats");
                            if (cheatField != null) {
                                cheatsEnabled = cheatField.trim().toUpperCase().equals("ON");
                            } else {
                                cheatsEnabled = false;
                            }
                        } catch (Exception ex) {
                            cheatsEnabled = false;
                        }

                        // Clears the mask and the ring so a reboot starts with no cheat active and
                        // no partial code.
                        cheatActiveMask = 0;

                        for (int ci = 0; ci < 4; ci++) {
                            cheatInputBuffer[ci] = 0;
                        }
                        cheatInputPos = 0;

                        // Wall-clock start for the logo timer. State 1 compares the updateFrame
                        // time argument against it, so the two must come from the same clock.
                        stateStartTime = System.currentTimeMillis();
                        recalcLayout();
                        Palette.syncTimer();
                        break;
                    }
                    // Logo: after 3000 ms, Font.nextSlot is asked for the slot after selectedSlot.
                    // A negative answer opens the selection list in state 13 with the cursor at 0;
                    // otherwise that slot is loaded and state 2 begins.
                    case 1:
                        if (time - stateStartTime > 3000L) {
                            int next = Font.nextSlot(selectedSlot);
                            if (next < 0) {
                                Palette.cursor = 0;
                                setState(13);
                                stateStartTime = time;
                                Font.setFrame(Palette.cursor);
                            } else {
                                Font.setFrame(next);
                                selectedSlot = next;
                                setState(gameState + 1);
                                stateStartTime = time;
                            }
                        }
                        // Checked after the possible transition, so the logo image is dropped in
                        // the same tick that enters state 2.
                        if (gameState == 2) {

                            SpriteBank.logo = null;

                            System.gc();
                        }
                        break;
                    // Staged loading runs one step per tick, with garbage collection around it,
                    // then waits 40 ticks before state 3.
                    case 2:
                        if (loadStep == loadStepCount) {
                            loadStepTicks++;
                            if (loadStepTicks == 40) {
                                setState(gameState + 1);
                            }
                            break;
                        }

                        if (difficulty == 10 && (loadStep % 3 == 0 || loadStep % 5 == 0)) {
                            break;
                        }
                        System.gc();
                        switch (loadStep) {
                            case 0:
                                GameWorld.init();
                                GameWorld.reset();
                                GameWorld.clear();
                                // The map image is sized from the tile grid, 224 by 416 at the
                                // default size. Only the screen area is cleared to black here;
                                // drawMenu later draws the image behind the loading and menu
                                // screens.
                                Rules.mapA = Font.create(mapPixelWidth, mapPixelHeight);
                                Rules.mapGraphics = Rules.mapA.getGraphics();
                                Rules.mapGraphics.setColor(0);
                                Rules.mapGraphics.fillRect(0, 0, screenWidth, screenHeight);
                                GameWorld.mode = -1;
                                SpriteBank.spriteTable[27].flags |= 0x403;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // Each of these nine ticks loads one more sprite chunk.
                                SpriteBank.loadChunk();
                                break;
                            case 10:
                                EffectPlayer.stop(-1);
                                EffectPlayer.clear(-1);
                                SpatialGrid.reset();
                                SpatialGrid.build();
                                SpatialGrid.rebuild();
                                SpatialGrid.finish();
                                Fonts.resetAll();
                                break;

                            case 11:
                                LookupTables.tableA = new int[64][4];
                                LookupTables.tableB = new int[16];
                                LookupTables.init();
                                TutorialManager.initSlots();
                                Fonts.seed(System.currentTimeMillis());
                                Font.setScreen(2);
                                break;
                            default:
                                break;
                        }
                        // Advanced after every step, including values with no action; collection
                        // runs again before the next tick.
                        loadStep++;
                        DataInput.collect();
                        System.gc();
                        break;
                    // Title screen. Before the menu opens, key 64 or 32 chooses sound off or on
                    // and opens the menu; the bottom-corner touch buttons inject exactly these
                    // keys, 64 on the right and 32 on the left. Once the menu is open, key 4112,
                    // which contains the 4096 bit that taps inject, requests the move to state 4.
                    case 3:

                        if (!menuShown) {
                            if (Keys.isPressed(64)) {
                                flagD = false;
                                menuShown = true;
                                Fonts.startMenu(false, 20, true);
                                Palette.openMenu();
                            } else if (Keys.isPressed(32)) {
                                flagD = true;
                                menuShown = true;
                                Fonts.startMenu(false, 20, true);
                                Palette.openMenu();
                            }
                        } else {
                            Fonts.tickMenu();
                            if (Keys.isPressed(4112)) {
                                exitRequested = true;
                            }
                            Palette.updateMenu();
                        }
                        if (exitRequested) {
                            setState(gameState + 1);
                        }

                        break;

                    // Palette runs this state and reads isReady, which handleKeyEvent sets.
                    // Clearing it after the update means it lasts for one update only.
                    case 4:
                        Palette.update();
                        if (Palette.isReady) {
                            Palette.isReady = false;
                        }

                        break;
                    case 5:
                        GameWorld.tick();
                        break;

                    case 6:
                        Palette.update();
                        break;
                    case 7:
                        Palette.update();
                        break;
                    // Level loading: this branch never changes loadStep itself, and waits for it
                    // to reach 11. A failed GameWorld.load is printed, and the same step is tried
                    // again on the next tick.
                    case 8:
                        if (!(difficulty == 10 && (loadStep % 3 == 0 || loadStep % 5 == 0))) {
                            try {
                                GameWorld.load(GameWorld.mode, loadStep);
                            } catch (Exception e) {
                                new StringBuffer().append("_loadingStatus : ").append(loadStep).toString();
                                e.printStackTrace();
                            }
                        }

                        // Runs on every tick while loadStep stays 11: it marks the game started,
                        // resets the animation counters and, with sound on, starts track 24 once
                        // on a new player. Key
                        // 4112 calls Rules.setPaused(true), sets Battle.phase to 1 and enters
                        // play.
                        if (loadStep == 11) {
                            boolean wasStarted = gameStarted;
                            gameStarted = true;

                            if (Keys.isPressed(4112)) {
                                Rules.setPaused(true);
                                setState(5);
                                Battle.phase = 1;
                            }
                            flagE = false;
                            flagF = true;
                            animationTick = 0;
                            animationStep = 0;
                            if (flagD && !wasStarted) {
                                try { soundPlayer.release(); } catch (Exception e) { }
                                soundPlayer = SoundPlayer.create();
                                soundPlayer.open();
                                soundPlayer.setEnabled(flagD);
                                soundPlayer.stop();
                                soundPlayer.play(24);
                            }
                        }
                        break;
                    // Waits for loadStep to reach 10; setState(9) reset it to 0, and this branch
                    // never increments it.
                    case 9:
                        if (loadStep == 10) {
                            setState(10);
                        }

                        break;
                    case 11:
                        Palette.update();

                        break;
                    // Selection list. Key 4144, which contains the 4096 bit that taps inject,
                    // loads the highlighted slot and enters state 2. Key 513 moves up, wrapping to
                    // the last item, and 32770 moves down modulo itemCount. If itemCount is 0, the
                    // modulo throws and the outer handler ends the tick.
                    case 13:
                        if (Keys.isPressed(4144)) {
                            Font.setFrame(Palette.cursor);
                            selectedSlot = Palette.cursor;
                            setState(2);
                        } else if (Keys.isPressed(513)) {
                            Palette.cursor--;
                            if (Palette.cursor < 0) {
                                Palette.cursor = Palette.itemCount - 1;
                            }
                        } else if (Keys.isPressed(32770)) {

                            Palette.cursor = (Palette.cursor + 1)
                                    % Palette.itemCount;
                        }

                        break;
                    default:
                        break;
                }

                // Reached only when no exception occurred, so frameCount counts completed ticks.
                frameCount++;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Draws the six cheat digit targets: labels 1, 2, 3, 4, 5 and 7 at x 10, each beside a 20 by
     * 20 outline at the left edge. handlePointerPressed maps touches in this left column to the
     * matching digit key bits.
     */
    public static void drawDigitPad(Canvas canvas) {

        Label digit1 = new Label("1");
        Label digit2 = new Label("2");
        Label digit3 = new Label("3");
        Label digit4 = new Label("4");
        Label digit5 = new Label("5");
        Label digit7 = new Label("7");
        int padX = 10;
        Font.drawText(digit1, padX, 55, 33);
        Font.drawText(digit2, padX, 85, 33);
        Font.drawText(digit3, padX, 115, 33);
        Font.drawText(digit4, padX, 145, 33);
        Font.drawText(digit5, padX, 185, 33);
        Font.drawText(digit7, padX, 215, 33);
        int padWidth = 20;
        int padHeight = 20;
        canvas.drawRect(0, 40, padWidth, padHeight);
        canvas.drawRect(0, 70, padWidth, padHeight);
        canvas.drawRect(0, 100, padWidth, padHeight);
        canvas.drawRect(0, 130, padWidth, padHeight);
        canvas.drawRect(0, 170, padWidth, padHeight);

        canvas.drawRect(0, 200, padWidth, padHeight);
    }

    /**
     * Draws the current state. A width above screenWidth shows only the rotate message. Otherwise
     * the screen is cleared to black at the last reported size, the shared layers are drawn, then
     * the state's own content, and for 20 frames after a cheat match the cheat name list.
     * Exceptions during drawing are swallowed, so the orientation text can still be drawn
     * afterwards.
     */
    public static void paint(Canvas canvas) {
        // Width and height are swapped for the message because the screen is treated as rotated.
        // Text entry 4 is wrapped to the width less 10 and drawn at the centre.
        if (input.getWidth() > Game.screenWidth) {
            System.out.println("has rotate mode1");
            int width = screenHeight;
            int height = screenWidth;
            Label rotateText = Font.textAt(Font.defaultFont(), 4, null);
            Font.setFont(imageCache[5]);
            short[] lines = Font.wrap(rotateText, null, width - 10, (short) 124);
            canvas.setColor(0);
            canvas.setClip(0, 0, width, height);
            canvas.fillRect(0, 0, width, height);
            Font.draw(canvas);
            Font.drawWrapped(rotateText, lines, 1, lines[0], width / 2, height / 2, 3);

            System.out.println("has rotate mode2");

            return;
        }

        try {
            canvas.fillRect(0, screenHeight >> 1, 20, 20);
            canvas.fillRect(22, screenHeight >> 1, 20, 20);
            canvas.fillRect(44, screenHeight >> 1, 20, 20);
            canvas.fillRect(68, screenHeight >> 1, 20, 20);
            canvas.fillRect(0, (screenHeight >> 1) + 30, 20, 20);
            canvas.fillRect(22, (screenHeight >> 1) + 30, 20, 20);

            Canvas canvas1 = canvas;
            // Clips and clears to the size read from Keys on the last tick.
            canvas.setClip(0, 0, lastWidth, lastHeight);
            canvas1.setColor(0);
            canvas1.fillRect(0, 0, lastWidth, lastHeight);
            Font.draw(canvas);
            Animation.draw(canvas);

            switch (gameState) {

                case 1: {
                    Canvas canvas2 = canvas;
                    canvas.drawImage(SpriteBank.logo, screenWidth >> 1, screenHeight >> 1, 3);
                    if (cheatsEnabled) {
                        drawDigitPad(canvas2);
                    }
                    break;
                }
                case 2:
                    drawMenu(canvas);
                    break;
                case 3: {
                    Canvas g = canvas;

                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (menuShown) {

                        drawOverlay(g);
                        if (overlayTimer < 14) {

                            overlayTimer++;
                            Font.setFont(imageCache[0]);
                            Font.setText(17, textBuffer);
                            Palette.lineBreaks = Font.wrap(textBuffer, Palette.lineBreaks, screenWidth, (short) 124);

                            if (Palette.lineBreaks[0] > 1) {
                                Font.drawWrapped(textBuffer, Palette.lineBreaks, 1, Palette.lineBreaks[0], screenWidth >> 1, screenHeight - 30, 33);
                            } else {
                                Font.drawText(textBuffer, screenWidth >> 1, screenHeight - 30, 33);
                            }
                        } else if (overlayTimer < 16) {
                            overlayTimer++;
                        } else {
                            overlayTimer = 0;
                        }
                        Palette.drawWaves(g, false);

                        Fonts.drawMenu(g);

                    } else if (!(menuShown)) {
                        // Before the menu opens, text entry 21 is centred, sprite 40 is drawn 25
                        // pixels above the bottom, and icons 19 and 21 are drawn.
                        Font.setFont(imageCache[5]);
                        Font.setText(21, textBuffer);
                        Font.drawText(textBuffer, screenWidth >> 1, screenHeight >> 1, 17);
                        SpriteBank.spriteTable[40].drawFrame(0, 0, screenHeight - 25, 0, 0);
                        Battle.drawIcon(19, false, 0, false, 0);
                        Battle.drawIcon(21, true, 0, false, 0);

                    }
                    if (cheatsEnabled) {
                        drawDigitPad(g);
                    }
                    break;
                }
                case 4:
                    Palette.paint(canvas);

                    break;
                case 5:
                    drawHud(canvas);

                    break;
                case 6:
                    drawHud(canvas);

                    Palette.paint(canvas);

                    break;
                case 7:

                    Palette.paint(canvas);

                    break;

                case 8:
                    drawMenu(canvas);

                    break;
                case 9:
                    drawMenu(canvas);

                    break;
                case 11:
                    Palette.paint(canvas);

                    break;
                case 13: {
                    Canvas g = canvas;

                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    Font.setFont(imageCache[0]);
                    int rowHeight = Font.lineHeight() << 1;
                    // Rows are twice the line height and the list is centred vertically: with a
                    // 12-pixel line and 3 items, rowHeight is 24 and startY is 160 - 36 = 124.
                    // handlePointerPressed maps touches to rows with the same formula.
                    final int startY = (screenHeight >> 1) - ((rowHeight * Palette.itemCount) >> 1);

                    for (int index = 0; index < Palette.itemCount; index++) {
                        Font.itemAt(index, 0, textBuffer);
                        if (index == Palette.cursor) {

                            // The cursor row switches to font 7 and then back to font 0, so the
                            // following rows keep the normal font.
                            Font.setFont(imageCache[7]);
                            Font.drawText(textBuffer, screenWidth >> 1, startY + (index * rowHeight), 17);
                            Font.setFont(imageCache[0]);

                        } else {
                            Font.drawText(textBuffer, screenWidth >> 1, startY + (index * rowHeight), 1);
                        }
                    }
                    Battle.drawItemIcon(Font.itemAt(Palette.cursor, 1, textBuffer), true, 0, false, false, 0);
                    if (cheatsEnabled) {
                        drawDigitPad(g);
                    }
                    break;
                }
                default:
                    break;
            }

            // Shown only while cheatFlashTimer counts down: all ten names from y 5 in steps of 20,
            // active ones in font 0 and the rest in font 1.
            if (cheatsEnabled && (cheatFlashTimer > 0)) {
                int infoY = 5;

                for (int i = 0; i < 10; i++) {
                    if (isCheatActive(i)) {
                        Font.setFont(imageCache[0]);
                        Font.drawText(cheatNames[i], 3, infoY, 0);
                    } else {
                        Font.setFont(imageCache[1]);
                        Font.drawText(cheatNames[i], 3, infoY, 0);
                    }

                    infoY += 20;
                }

            }
        } catch (Exception ex) {
        }
        // Drawn outside the try, so the message still appears if drawing the state threw. It
        // covers the screen using swapped dimensions.
        if (showOrientationText) {

            Canvas g1 = canvas;
            System.out.println("in drawOrientationText");
            int width = screenHeight;
            int height = screenWidth;

            g1.setColor(0);
            g1.setClip(0, 0, width, height);
            g1.fillRect(0, 0, width, height);
            Font.draw(g1);
            Label text = Font.textAt(Font.defaultFont(), 4, null);
            Font.setFont(imageCache[5]);
            short[] lines = Font.wrap(text, null, width, (short) 124);
            Font.drawWrapped(text, lines, 1, lines[0], width / 2, height / 2, 3);
        }
    }

    // Releases input and sound state when the game is interrupted
    public static void cleanupScene() {
        // Clearing the pending tap and drag positions keeps a touch that began before the
        // interruption from acting afterwards.
        Player.pressed = false;

        Player.tapX = -1;
        Player.tapY = -1;
        Player.dragX = -1;
        Battle.holdCounter = 0;
        try {
            // The released player is not replaced here. playMusic creates a new one, which is why
            // updateFrame and checkOrientation call playMusic after cleanupScene.
            if (soundPlayer != null)
                soundPlayer.release();

        } catch (Exception e) {

        }
        // A fade in progress (state 1 or 2) is forced to state 3 with a 20-tick fade-in, and
        // GameWorld.cheatEnabled is cleared.
        if (GameWorld.fadeState > 0 && GameWorld.fadeState < 3) {
            Fonts.fadeIn = true;
            Fonts.fadeOut = false;
            Fonts.fadeTimer = 20;
            GameWorld.fadeState = 3;
            GameWorld.cheatEnabled = false;
        }

        // Play (state 5) moves to state 6 through setState, which clears touch input again and
        // sets Palette state 3.
        if (gameState == 5) {
            setState(6);
        }
    }

    /**
     * Recreates the sound player after an interruption. It blocks the calling thread for 500 ms,
     * opens a new player enabled per flagD and, with sound on, starts the track for the current
     * state: 23 in states 4, 9 and 10; in 5 or 6, track 25 when flagE is set and 24 otherwise. The
     * previous player is replaced without a release here; cleanupScene is where the release
     * happens.
     */
    public static void playMusic() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        soundPlayer = SoundPlayer.create();
        soundPlayer.open();
        soundPlayer.setEnabled(flagD);

        if (flagD && (gameState == 4 || gameState == 9 || gameState == 10)) {
            soundPlayer.stop();
            soundPlayer.play(23);
        }
        if (flagD && (gameState == 5 || gameState == 6)) {
            if (flagE) {
                soundPlayer.stop();
                soundPlayer.play(25);
                return;
            }
            soundPlayer.stop();
            soundPlayer.play(24);
        }

    }

    public static void save() {
        saveGame();
    }

    /**
     * Handles one key event. While Palette.state is 2 and the Sound controller is ready, a code
     * for which get returns 1 sets Palette.isReady for state 4 to consume. During play, any key
     * other than 64 closes a pending Fonts prompt through Keys.setMenu(0), and key 64 or 524288
     * moves to state 6.
     */
    public static void handleKeyEvent(int keyCode) {
        if (Palette.soundController != null && Palette.state == 2 && Palette.soundController.isReady()) {
            if (Palette.soundController.get(keyCode) == 0x01) {
                Palette.isReady = true;
            }
        }
        switch (gameState) {
            case 5:
                if (Fonts.pending > 0 && keyCode != 64) {
                    Keys.setMenu(0);
                }
                if ((keyCode == 64) || (keyCode == 524288)) {
                    setState(6);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a touch to actions. With cheats on, the left column rectangles inject the digit keys 1
     * to 5 and 7 as bit 128 << digit. While the Sound controller is ready in Palette state 2,
     * touches outside the bottom corners go to its play method. The current state then handles the
     * touch, and the position and camera are recorded last as the baseline for dragging.
     */
    public static void handlePointerPressed(int x, int y) {
        System.out.println("AP: " + x + " " + y);

        if (cheatsEnabled) {
            // isInRect bounds are inclusive, so the first target accepts y from 40 to 60 and x
            // from 0 to 20.
            if (isInRect(x, y, 0, 40, 20, 60)) { System.out.println("1"); input.pressKey(256); input.releaseKey(256); }
            if (isInRect(x, y, 0, 70, 20, 90)) { System.out.println("2"); input.pressKey(512); input.releaseKey(512); }
            if (isInRect(x, y, 0, 100, 20, 120)) { System.out.println("3"); input.pressKey(1024); input.releaseKey(1024); }
            if (isInRect(x, y, 0, 130, 20, 150)) { System.out.println("4"); input.pressKey(2048); input.releaseKey(2048); }
            if (isInRect(x, y, 0, 170, 20, 190)) { System.out.println("5"); input.pressKey(4096); input.releaseKey(4096); }
            if (isInRect(x, y, 0, 200, 20, 220)) { System.out.println("7"); input.pressKey(16384); input.releaseKey(16384); }
        }
        if (Palette.soundController != null && Palette.state == 2 && Palette.soundController.isReady()) {
            if (!handleBottomButtons(x, y, true, true)) {
                Palette.soundController.play(x, y);
            }
        }
        switch (gameState) {
            case 3:
                // Before the title menu opens, a corner touch chooses sound on or off; once it is
                // open, any touch injects 4096.
                if (!menuShown) {
                    handleBottomButtons(x, y, true, true);
                } else {
                    input.pressKey(4096);
                    input.releaseKey(4096);
                }
                break;
            case 4:
            case 6:
            case 7:
                Palette.onPointerPressed(x, y);
                break;
            case 5:
                // A hit on GameWorld locks the pointer for this gesture, so the drags and release
                // that follow leave the camera and the player target alone.
                pointerLocked = GameWorld.hitTest(x, y);
                dragged = false;

                lastPressFrame = frameCount;

                break;

            case 8:

                // At the last load step any touch injects 4096, a bit contained in the 4112 test
                // that starts play in state 8.
                if (loadStep == 11) {
                    input.pressKey(4096);
                    input.releaseKey(4096);
                }
                break;
            case 13:
                // Bottom-corner touches are handled as buttons first. Otherwise the row is (y -
                // baseY) / rowHeight, inside a 120-pixel column centred on the screen: baseX is
                // (screenWidth - 120) >> 1 because subtraction binds tighter than the shift, which
                // is 30 for a 180 width. Division truncates toward zero, so a touch up to one row
                // above the list gives index 0, and the rectangle test then rejects it. The first
                // tap moves the cursor; tapping the current row injects 4096 to choose it.
                if (!handleBottomButtons(x, y, true, true)) {
                    int rowHeight = Font.lineHeight() << 1;
                    int baseY = (screenHeight >> 1) - ((rowHeight * Palette.itemCount) >> 1);

                    int baseX = screenWidth - 120 >> 1;
                    int idx = (y - baseY) / rowHeight;

                    if ((idx >= 0) && (idx < Palette.itemCount)) {
                        if (isInRect(x, y, baseX, baseY + (idx * rowHeight), baseX + 120, baseY + ((idx + 1) * rowHeight))) {
                            if (Palette.cursor == idx) {
                                input.pressKey(4096);
                                input.releaseKey(4096);
                            } else {
                                Palette.cursor = idx;
                            }
                        }
                    }

                }

                break;
            default:
                break;
        }
        lastPointerX = x;
        lastPointerY = y;
        lastCameraX = Camera.x;
        lastCameraY = Camera.y;
    }

    /**
     * Ends a gesture. While a Fonts prompt is pending, the release is ignored entirely, including
     * the tracking reset. In states 4 and 6 with Palette state 14, keys 1 and 2 are released.
     * During play, an unlocked, undragged tap inside the map view sets the player target, then
     * selects or commands the unit there. Finally the drag baseline goes back to -1 so the next
     * drag starts fresh.
     */
    public static void handlePointerReleased(int x, int y) {
        if (Fonts.pending > 0) {
            return;
        }
        switch (gameState) {
            case 4:
            case 6:

                switch (Palette.state) {
                    case 14:
                        input.releaseKey(1);
                        input.releaseKey(2);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (!pointerLocked && isInRect(x, y, 0, topMargin, 0 + viewWidth, topMargin + viewHeight) && !pointerHeld) {
                    // Converts the touch to world coordinates: camera x plus screen x, and camera
                    // y plus screen y less the top margin. With the camera at (100, 40), a touch
                    // at (50, 125) gives (150, 140).
                    Player.x = Camera.x + x;
                    Player.y = Camera.y + y - topMargin;
                    // These undo the conversion above, so they come out 0 and only the frame test
                    // decides: more than 6 frames between press and release sets dragged.
                    int dX = Math.abs(x - (0 + Player.x - Camera.x));
                    int dY = Math.abs(y - (topMargin + Player.y - Camera.y));
                    if ((dX <= 0) && (dY <= 0)) {
                        if ((frameCount - lastPressFrame > 6)) {
                            dragged = true;
                        }
                    }

                    Player.refresh();
                    Actor tgtA;
                    try {
                        // Any error in the lookup, including a failed cast, is handled as no
                        // actor.
                        tgtA = GameWorld.findActor(Player.selectedId);
                    } catch (Throwable ex) {
                        tgtA = null;
                    }
                    Unit u = null;
                    if (tgtA != null) {
                        if (tgtA.type == 5) {
                            u = (Unit) tgtA;
                        }
                    }
                    if ((u != null) && (u.type == 5) && (u.owner == 0)) {
                        // Tapping an already selected own unit in Player.mode 1 injects a key. For
                        // unit types 11 to 14 it injects 131072, and only when bit 2 of
                        // Battle.activeFlags is set; for other types it injects 4096.
                        if (Player.mode == 1 && u.selected) {
                            if ((u.unitType >= 11) && (u.unitType <= 14)) {
                                if ((Battle.activeFlags & 2) != 0) {
                                    input.pressKey(131072);
                                    input.releaseKey(131072);
                                }
                            } else {
                                input.pressKey(4096);
                                input.releaseKey(4096);
                            }

                        } else {
                            // Deselect all player units first
                            for (int idx = 0; idx < 64; idx++) {
                                // Only slots whose unitKinds entry is 1 are cast to Unit; the loop
                                // scans 64 slots.
                                if (GameWorld.unitKinds[idx] == 1) {
                                    Unit unit = (Unit) GameWorld.units[idx];
                                    unit.selected = false;
                                }
                            }
                            // Select only the target unit
                            u.selected = true;
                            // Types 11 to 14 set selection mode 4 and the rest mode 0, before
                            // Player.commit applies the selection.
                            if ((u.unitType >= 11) && (u.unitType <= 14)) {
                                GameWorld.selectionMode = 4;
                            } else {
                                GameWorld.selectionMode = 0;
                            }
                            Player.commit();
                        }
                    } else if (isInRect(x, y, pressStartX, pressStartY, pressStartX + 20, pressStartY + 20)) {
                        input.pressKey(4096);
                        input.releaseKey(4096);
                    }
                    // Stored after the test, so the box always refers to the previous tap.
                    pressStartX = x - 10;
                    pressStartY = y - 10;
                    System.out.println("_pointerPressX:" + pressStartX + " _pointerPressY:" + pressStartY);

                }
                break;
            default:
                break;
        }

        lastPointerX = -1;
        lastPointerY = -1;
        dragOffsetX = 0;
        dragOffsetY = 0;
        lastCameraX = -1;
        lastCameraY = -1;
        pointerHeld = false;
    }

    /**
     * Tracks a moving touch; ignored while a Fonts prompt is pending. It marks pointerHeld so the
     * release is not taken as a tap. In states 4 and 6 with Palette state 14, the vertical
     * position decides whether keys 2 and 1 are released. During play, unlocked drags scroll the
     * camera.
     */
    public static void handlePointerDragged(int x, int y) {
        if (Fonts.pending > 0) {
            return;
        }
        pointerHeld = true;
        switch (gameState) {

            case 4:
            case 6:
                switch (Palette.state) {

                    case 14:

                        // Key 2 is released once the touch leaves the band from half of SIZE to
                        // SIZE - 38. Key 1 stays held only while y is between 50 and half of SIZE.
                        if (y > (LayoutConstants.SIZE - 38) || y < (LayoutConstants.SIZE >> 1)) {
                            input.releaseKey(2);
                        }
                        if (y >= 50 && y <= (LayoutConstants.SIZE >> 1)) {
                            lastPointerX = x;
                            lastPointerY = y;
                            return;
                        }
                        input.releaseKey(1);

                        lastPointerX = x;
                        lastPointerY = y;
                        return;

                    default:
                        lastPointerX = x;
                        lastPointerY = y;
                        return;
                }
            case 5:
                if (!pointerLocked) {

                    // Any movement cancels a hold in progress. A drag event with no movement keeps
                    // the hold and clears pointerHeld, so the coming release still counts as a
                    // tap.
                    if (Player.pressed || Player.holdTime > 0) {
                        if ((Math.abs(x - lastPointerX) > 0) || (Math.abs(y - lastPointerY) > 0)) {

                            Player.holdTime = 0;

                            Player.pressed = false;

                        } else {

                            pointerHeld = false;

                            return;

                        }

                    }
                    // Needs a baseline from a press or an earlier drag; release sets it to -1.
                    if (!pointerLocked && !Player.pressed && lastPointerX != -1 && lastPointerY != -1) {
                        // Moves the camera by two thirds of the finger's movement, in the opposite
                        // direction, minus what the camera already moved since the last event.
                        // Example: a finger going from x 100 to 85 gives (15 << 1) / 3 = 10, so
                        // with the camera unmoved dragOffsetX grows by 10 and the camera x is set
                        // 10 higher. If setPos applies the position exactly, the next event
                        // subtracts those 10 again, so each event moves the camera by its own
                        // delta. Any part setPos does not apply carries into later events.
                        dragOffsetX += (((lastPointerX - x) << 1) / 3) - (Camera.x - lastCameraX);
                        dragOffsetY += (((lastPointerY - y) << 1) / 3) - (Camera.y - lastCameraY);
                        lastCameraX = Camera.x;
                        lastCameraY = Camera.y;
                        Camera.setPos(lastCameraX + dragOffsetX, lastCameraY + dragOffsetY);
                    }
                }

                break;
            default:
                break;
        }

        lastPointerX = x;
        lastPointerY = y;
    }

    /**
     * Bounds are inclusive on every side, so a box from 0 to 20 accepts 21 positions.
     */
    public static boolean isInRect(int x, int y, int left, int top, int right, int bottom) {
        if ((x >= left) && (x <= right) && (y >= top) && (y <= bottom)) {
            return true;
        }
        return false;
    }

    /**
     * The bottom-corner buttons start at screenHeight - 35, which is 285 for a 320 height. x from
     * screenWidth - 50 injects key 64, and x up to 50 injects 32 when leftBtn is true. Returns
     * whether either fired.
     */
    public static boolean handleBottomButtons(int x, int y, boolean leftBtn, boolean rightBtn) {
        boolean flag = false;
        if (y >= (screenHeight - 25 - 10) && x >= screenWidth - 50) {
            input.pressKey(64);
            input.releaseKey(64);
            flag = true;
        }
        if (y >= (screenHeight - 25 - 10) && x <= 50 && leftBtn) {
            input.pressKey(32);
            input.releaseKey(32);
            flag = true;
        }
        return flag;
    }

    /**
     * Like handleBottomButtons, but the touch zones are sized to the button labels and start at
     * screenHeight - 30. A null label disables that side.
     */
    public static boolean handleTextButtonTouch(int x, int y, Label leftText, Label rightText) {
        int buffer_1 = 0;
        int buffer_2 = 0;

        boolean flag_1 = false;
        if (rightText != null) {
            int textWidth = Font.stringWidth(rightText);
            // Round the text width up to a multiple of 7
            for (buffer_1 = 7; textWidth + 1 > buffer_1; buffer_1 += 7) {
            }
            // Example: a 20-pixel label rounds to 21 and becomes 39, so the right zone starts at
            // 180 - 39 - 20 = 121. A 21-pixel label rounds to 28, because the loop compares
            // against the width plus one.
            buffer_1 += 18;

            if (y >= (screenHeight - 20 - 10) && x >= (screenWidth - buffer_1 - 20)) {
                input.pressKey(64);
                input.releaseKey(64);

                flag_1 = true;
            }

        }
        if (leftText != null) {
            int textWidth = Font.stringWidth(leftText);
            for (buffer_2 = 7; textWidth + 1 > buffer_2; buffer_2 += 7) {
            }
            buffer_2 += 18;
            // The left zone ends at the padded width plus 20: 59 for the 20-pixel example.
            if (y >= (screenHeight - 20 - 10) && x <= (buffer_2 + 20)) {
                input.pressKey(32);
                input.releaseKey(32);

                flag_1 = true;
            }
        }

        return flag_1;
    }

    /**
     * Draws the game world, then sets font 0 for overlays drawn later.
     */
    private static void drawHud(Canvas canvas) {
        GameWorld.draw(canvas);

        Font.setFont(imageCache[0]);

    }

    /**
     * Loading and menu screen for states 2, 8 and 9. It draws the prerendered map image, or black
     * before the image exists, then text 20 while loading or 17 once the level has started, at
     * bottomTextY. In state 8 the slot row shows the icon chosen by infoIndex. The progress
     * overlay appears only until gameStarted is set.
     */
    private static void drawMenu(Canvas canvas) {
        if (Rules.mapA != null) {
            canvas.drawImage(Rules.mapA, 0, 0, 0);
        } else {
            canvas.setColor(0);
            canvas.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (loadStep <= loadStepCount) {
            Font.setFont(imageCache[0]);

            if (gameStarted) {
                Font.setText(17, textBuffer);
            } else {
                Font.setText(20, textBuffer);
            }

            Font.drawText(textBuffer, (screenWidth >> 1), bottomTextY, 17);
            if (gameState == 8) {
                Palette.drawSlotRow(canvas, iconIds[infoIndex], false);
            }
        }

        if ((!gameStarted)) {

            drawOverlay(canvas);
        }

        if (cheatsEnabled) {
            drawDigitPad(canvas);
        }
    }

    /**
     * Draws the Palette background behind the open title menu. In loading states 2, 8 and 9 it
     * also draws a 3-pixel line at bottomY whose visible length follows loadStep.
     */
    private static void drawOverlay(Canvas canvas) {
        if (gameState != 8) { // Only if not in loading screen
            if (menuShown) {

                Palette.drawBackground(true);

            }

        }

        if (gameState == 2 || gameState == 8 || gameState == 9) {
            // Example: 180 / 12 = 15, plus 1 gives 16 pixels per step. loadStep 0 shows 16 pixels
            // and loadStep 11 shows 192, wider than the screen, so the line is full on the last
            // step.
            int progressY = bottomY;

            // Progress bar: clip to the loaded fraction of the screen width
            canvas.setClip(0, 0, (((Game.screenWidth / Game.loadStepCount) + 1) * (loadStep + 1)), Game.screenHeight);
            canvas.setColor(0x6600CC00);
            canvas.fillRect(0, progressY, screenWidth, 3);

            // Restores the full clip, so later drawing is not cut to the bar width.
            canvas.setClip(0, 0, screenWidth, screenHeight);

        }

    }

    /**
     * Changes state in three steps: leave actions keyed by the old gameState, enter actions keyed
     * by newState, then the assignment. Enter code that reads gameState therefore sees the old
     * state; state 4 uses this to skip releasing sound when coming from state 10.
     */
    static void setState(int newState) {
        switch (gameState) {
            case 4:
                Palette.leaveState();
                break;
            case 6:
                Palette.leaveState();
                Keys.setMenu(2);
                break;
            case 11:
                Palette.leaveState();
                break;
            default:
                break;
        }
        switch (newState) {

            case 2:
                Font.setScreen(1);
                break;
            case 3:
                Fonts.startMenu(true, 1, true);
                Fonts.tickMenu();

                break;
            case 4:
                Font.setScreen(16);
                // Coming from any state but 10 with sound on, the player is enabled and then
                // released before Palette starts.
                if ((gameState != 10) && flagD) {
                    soundPlayer.setEnabled(flagD);
                    soundPlayer.release();
                }
                SpriteBank.spriteTable[9].resetFrame(0);
                Palette.setState(0);
                break;
            case 5:
                Keys.setMenu(5);
                break;
            case 6:
                // The same touch reset as cleanupScene, so a touch held when play stops does not
                // carry into state 6.
                Player.pressed = false;

                Player.tapX = -1;
                Player.tapY = -1;
                Player.dragX = -1;
                Battle.holdCounter = 0;
                Keys.setMenu(2);

                Palette.setState(3);

                break;
            case 7:
                if (returnToMenu) {
                    Palette.setState(18);
                } else {
                    Palette.setState(0);
                }
                SpriteBank.reset();

                break;
            case 8:
                // Entering level loading releases sound and picks infoIndex: 0 and 1 for GameWorld
                // modes 0 and 1, and a random value otherwise. It also moves the camera to the
                // origin and restarts loadStep for GameWorld.load.
                soundPlayer.release();
                gameStarted = false;
                if (GameWorld.mode == 0) {
                    infoIndex = 0;
                } else if (GameWorld.mode == 1) {
                    infoIndex = 1;
                } else {
                    infoIndex = Fonts.random(0, 20);
                }
                Camera.x = 0;
                Camera.y = 0;

                GameWorld.prepareLevel();

                loadStep = 0;
                GameWorld.levelTimer = 0;
                Keys.setMenu(2);
                break;
            case 9:
                loadStep = 0;
                Keys.setMenu(2);

                break;
            case 11:
                Palette.setState(12);
                break;
            case 12:
                Palette.setState(13);
                break;
            default:
                break;
        }
        gameState = newState;

    }

    /**
     * Appends v as four little-endian bytes at saveOffset, so 0x01020304 becomes 04 03 02 01. The
     * guard refuses once saveOffset + 4 reaches the length, so the last four bytes are never used;
     * a refused write leaves saveOffset unchanged.
     */
    private static void writeInt(int v) {
        if (saveOffset + 4 >= saveBuffer.length) {
            new StringBuffer().append("int BUFFER_SIZE too small!").append(saveOffset).toString();
            return;
        }
        for (int i = 0; i < 4; i++) {
            saveBuffer[saveOffset++] = (byte) v;
            v >>= 8;
        }
    }

    /**
     * Stores one byte, 1 or 0; the value is dropped when the buffer is full.
     */
    private static void writeBoolean(boolean v) {
        if (saveOffset >= saveBuffer.length) {
            return;
        }
        saveBuffer[saveOffset++] = (byte) (v ? 1 : 0);
    }

    /**
     * Reverses writeInt with the same guard and returns 0 when out of room. Each byte is masked
     * with 255 before shifting, and the top byte shifted by 24 wraps, so -1 stored as FF FF FF FF
     * reads back as -1.
     */
    private static int readInt() {
        if (saveOffset + 4 >= saveBuffer.length) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value += (saveBuffer[saveOffset++] & 255) << (i << 3);
        }
        return value;
    }

    /**
     * Only a stored 1 reads as true; past the end it reads false without advancing.
     */
    private static boolean readBoolean() {
        if (saveOffset >= saveBuffer.length) {
            return false;
        }
        return (saveBuffer[saveOffset++] == 1 ? true : false);
    }

    // Writes the progress record: five little-endian ints, three flags, then three more ints
    public static void saveGame() {
        // Starts from a fresh, zeroed 70-byte buffer at offset 0. The write order must match the
        // reads at boot.
        saveOffset = 0;
        saveBuffer = new byte[70];
        writeInt(savedScore);
        writeInt(savedLives);
        writeInt(savedHealth);
        writeInt(savedTimer);
        writeInt(savedSlot);
        writeBoolean(savedFlagA);
        writeBoolean(savedFlagB);
        writeBoolean(savedFlagC);
        writeInt(selectedSlot);
        writeInt(gdiTreeUnlocked);
        writeInt(nodTreeUnlocked);
        Font.saveRecord(saveRecordId, saveBuffer);
    }

    /**
     * Always false while cheats are disabled, even if bits remain set in the mask.
     */
    public static boolean isCheatActive(int idx) {
        if (!cheatsEnabled) return false;
        return (cheatActiveMask & (1 << idx)) != 0;
    }

    /**
     * Clears a bit without running the flash or effect code that a match runs.
     */
    public static void deactivateCheat(int idx) {
        if (!cheatsEnabled) return;
        cheatActiveMask &= ~(1 << idx);
    }

    /**
     * Landscape and square sizes show the orientation message and release sound and touch state.
     * Portrait hides it and recreates the sound player, which also sleeps 500 ms.
     */
    public static void checkOrientation(int width, int height) {
        if (width >= height) {

            showOrientationText = true;
            cleanupScene();
        } else {
            showOrientationText = false;
            playMusic();
        }
    }

    /**
     * Wraps text entry textId to maxWidth in the given font and draws all lines at x, y. Returns
     * the height used, the line count times the line height: 3 lines at 12 pixels give 36.
     */
    public static int drawTextAndMeasure(int textId, int x, int y, int maxWidth, Object font) {
        Font.setText(textId, textBuffer);
        Label txt = textBuffer;
        Font.setFont(font);
        glyphWidths = Font.wrap(txt, glyphWidths, maxWidth, (short) 124);

        Font.drawWrapped(txt, glyphWidths, 1, glyphWidths[0], x, y, 17);

        return glyphWidths[0] * Font.lineHeight();
    }

}
