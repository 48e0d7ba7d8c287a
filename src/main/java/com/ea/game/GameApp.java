package com.ea.game;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import net.rim.device.api.ui.UiApplication;

/**
 * Almost all state is kept in static fields, so every method below works on one shared set of
 * values. The object itself is stored as instance and passed to the sound player as its listener.
 */
public class GameApp implements LayoutConstants, com.ea.sdk.GameHandler, com.ea.sdk.KeyHandler, com.ea.sdk.ResourceLoader
{
    public static com.ea.sdk.SdkString versionText;
    /**
     * Replacements for the markers in the credits text: the version.
     */
    public static com.ea.sdk.SdkString[] textMarkers;
    /**
     * These start from the SdkConstants screen size. Every derived value below is recomputed by
     * updateLayout with the same formula once checkScreenSize sees a different canvas size, so a
     * formula changed here must be changed there too.
     */
    static int screenWidth = com.ea.sdk.SdkConstants.getScreenWidth();
    static int screenHeight = com.ea.sdk.SdkConstants.getScreenHeight();
    /**
     * The play view sits below a 28-pixel top margin and has no side margin; checkScreenSize puts
     * both back to these values on every resize.
     */
    static int viewMarginX = 0;
    static int viewMarginY = 28;
    /**
     * The view is the screen minus the margins, e.g. a 320×240 screen gives a 320×212 view.
     */
    static int viewWidth = GameApp.screenWidth - GameApp.viewMarginX;
    static int viewHeight = GameApp.screenHeight - GameApp.viewMarginY;
    /**
     * Tiles are 32 pixels wide: the view width is rounded up to whole tiles and one spare column
     * is added, so a 320-wide view gives (320+31)/32 = 10, plus 1 = 11 columns.
     */
    static int tileColumns = (GameApp.viewWidth + 32 - 1) / 32 + 1;
    /**
     * Rows get three spare tiles instead of one: a 212-high view gives (212+31)/32 = 7, plus 3 =
     * 10 rows.
     */
    static int tileRows = (GameApp.viewHeight + 32 - 1) / 32 + 3;
    /**
     * These size the off-screen tile image that loading step 0 creates: 11 columns × 32 = 352 and
     * 10 rows × 32 = 320 in the example above.
     */
    static int bufferWidth = GameApp.tileColumns * 32;
    static int bufferHeight = GameApp.tileRows * 32;
    static int mapViewWidth = GameApp.viewWidth;
    static int mapViewHeight = GameApp.viewHeight;
    /**
     * The right-hand column values are offsets from the right edge: a 320 screen gives a column at
     * 290, inner x 291, icon x 295 and label x 282.
     */
    static int rightColumnX = GameApp.screenWidth - 30;
    static int rightColumnInnerX = GameApp.rightColumnX + 1;
    static int rightIconX = GameApp.screenWidth - 25;
    static int rightLabelX = GameApp.screenWidth - 38;
    /**
     * Menu rows are 39 pixels high, start at y 99 and leave 20 pixels free at the bottom. A 240
     * screen gives (240-119)/39 = 3 rows, 117 pixels of rows and menuBottomY = 99+117-39+14 = 191.
     */
    static int menuRowCount = (GameApp.screenHeight - 99 - 20) / 39;
    static int menuRowsHeight = 39 * GameApp.menuRowCount;
    static int menuBottomY = 99 + GameApp.menuRowsHeight - 39 + 14;
    /**
     * The value is the column x minus 47, so 290 becomes 243 on a 320 screen.
     */
    static int panelTextX = GameApp.rightColumnX - 14 - 10 - 23;
    /**
     * The loading text and bar use the bottom 35 pixels: on a 240 screen the text is placed at y
     * 210 and the 3-pixel bar at y 205.
     */
    static int loadingAreaHeight = 35;
    static int loadingTextY = GameApp.screenHeight + 5 - GameApp.loadingAreaHeight;
    static int loadingBarY = GameApp.screenHeight - GameApp.loadingAreaHeight;
    /**
     * The view is extended by 64 pixels in each direction; topOverscan is 64 minus the 28-pixel
     * top margin, which is 36.
     */
    static int extendedViewWidth = GameApp.viewWidth + 64;
    static int extendedViewHeight = GameApp.viewHeight + 64;
    /**
     * A 212-high view gives 70 here, since integer division drops the remainder.
     */
    static int viewThirdHeight = GameApp.viewHeight / 3;
    static int topOverscan = 64 - GameApp.viewMarginY;
    static int viewWidthInset = GameApp.viewWidth - 40;
    static int bottomTextY = GameApp.screenHeight - 20;
    static int loadingCounter = 0;
    static int loadingHintIndex = 0;
    /**
     * drawLoading shows the entry picked by loadingHintIndex while a level loads. Entering state 8
     * uses index 0 for level 0, index 1 for level 1, and nextRandomRange(0, 20) for any other
     * level.
     */
    static int[] loadingHintIds = {1, 14, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 27};
    /**
     * Both are half the screen size, with centerY raised by 40 and stored as short: a 320×240
     * screen gives 160 and 80.
     */
    static short centerX = (short) (GameApp.screenWidth >> 1);
    static short centerY = (short) ((GameApp.screenHeight >> 1) - 40);
    /**
     * The buttons are offset from the screen middle: 130 and 195 on a 320 screen.
     */
    static int leftButtonX = (GameApp.screenWidth >> 1) - 30;
    static int rightButtonX = (GameApp.screenWidth >> 1) + 30 + 5;
    /**
     * Set in startup and fetched again from SdkSound.getInstance before each volume step in
     * handleVolumeKeys.
     */
    public static com.ea.sdk.SdkSound soundPlayer;
    static com.ea.sdk.GameCanvas canvas;
    public static GameApp instance;
    /**
     * Startup creates eight fonts. Fonts 0–4 share the main glyph data from resource 10 and differ
     * by palette, and fonts 5–7 share resource 12. Font 0 is used for most text here, font 7 marks
     * the selected language and font 1 marks inactive cheats.
     */
    public static Object[] fonts;
    private static com.ea.sdk.SdkImage[] extraFontImages;
    private static com.ea.sdk.SdkImage[] mainFontImages;
    /**
     * Scratch string filled by every text lookup in this class; a caller must finish drawing it
     * before the next getString or getLanguageString call overwrites it.
     */
    public static com.ea.sdk.SdkString textBuffer = new com.ea.sdk.SdkString("");
    /**
     * Holds the previous state while setGameState runs its enter actions, because the new value is
     * stored last; update and paint decide each frame's work from it.
     */
    public static int gameState;
    /**
     * Both are stored in the progress record; when a restored game reaches level-loading step 12,
     * they choose which screen opens.
     */
    public static boolean missionInProgress;
    public static boolean resumeMission = false;
    static int canvasWidth;
    private static int canvasHeight;
    /**
     * Reused break array for drawWrappedText, replaced by whatever wrapText returns; element 0 is
     * used as the number of lines.
     */
    public static short[] lineBreaks = new short[128];
    /**
     * Shared progress counter of both loading phases. In state 2 loadNextStep advances it, in
     * state 8 it is passed to World.loadLevel, and drawLoadingBar turns it into the bar width;
     * loadingStepCount is 12 from startup.
     */
    static int loadingStep;
    static int loadingStepCount;
    /**
     * Counts updates after the last start-up step, and state 3 begins when it reaches 40. It is
     * also stored in and restored from the map record.
     */
    static int loadingDoneTimer;
    /**
     * Counts finished updates: an update that returns early or throws does not add one. It is
     * saved and restored with the map record.
     */
    static int frameCounter = 0;
    static int drawCounter = 0;
    /**
     * frameCounter value when a unit last used ability 7, which all units share.
     */
    static int lastFrameTick = 0;
    /**
     * Set at the end of startup; update waits until 3000 ms have passed since then before
     * resolving the language.
     */
    private static long lastStateTime;
    /**
     * When this is set, or deviceTier is 10, the loading phases skip any step whose number is a
     * multiple of 3 or 5 on that update.
     */
    static boolean throttleLoading = false;
    /**
     * These are stored in the settings record; the unlock-all cheat raises unlockedChapter to 5
     * and unlockedLevel to 11.
     */
    static int unlockedChapter = 0;
    static int unlockedLevel = -1;
    static int selectedChapter = 0;
    static int selectedLevel = -1;
    static int lastPlayedLevel = 0;
    public static boolean showIntro = true;
    /**
     * Set by the answer to the sound prompt; every playSound call in this class is guarded by it.
     */
    static boolean soundEnabled = false;
    /**
     * Chooses sound 25 instead of 24 when play resumes; it is cleared at level-loading step 11.
     */
    static boolean alternateTrack = false;
    static boolean gameStarted = false;
    /**
     * Reset at level-loading step 11, with missionLimit ending at 21, and kept in the map record.
     */
    static int missionClock = 0;
    static int missionTicks = 0;
    static int missionLimit = 0;
    /**
     * Both are stored in the settings record together with showIntro.
     */
    static boolean tutorialEnabled = true;
    static boolean autoSaveEnabled = true;
    static boolean introConfirmed = false;
    /**
     * Stays -1 until a language is chosen. It is passed to resolveLanguage after the splash, where
     * a negative result opens the language list, and it is stored in the settings record.
     */
    static int languageIndex = -1;
    static int blinkTimer = 0;
    /**
     * Splits the sound prompt into its question phase and its confirm phase, in both update and
     * paint.
     */
    static boolean soundPromptAnswered = false;
    /**
     * Cleared while the reveal-map cheat's bit is set and set again by any cheat toggle while that
     * bit is clear.
     */
    static boolean fogEnabled = true;
    /**
     * Lets a held confirm lock the cursor target on the first held tick.
     */
    static boolean longPressEnabled = false;
    // record store ids
    public static int settingsRecordId = 1;
    /**
     * Each id follows the one before, which gives map 2, units 3, buildings 4, entities 5, scripts
     * 6 and progress 7. Changing settingsRecordId shifts all of them, and records saved under the
     * old ids are no longer read.
     */
    public static int mapRecordId = GameApp.settingsRecordId + 1;
    public static int unitsRecordId = GameApp.mapRecordId + 1;
    public static int buildingsRecordId = GameApp.unitsRecordId + 1;
    public static int entitiesRecordId = GameApp.buildingsRecordId + 1;
    public static int scriptsRecordId = GameApp.entitiesRecordId + 1;
    public static int progressRecordId = GameApp.scriptsRecordId + 1;
    /**
     * One buffer serves every save and load: each save method replaces it with an array sized for
     * its record, and each load replaces it with the stored record. The initial 70 bytes match the
     * size saveSettings uses.
     */
    public static byte[] saveBuffer = new byte[70];
    /**
     * The cursor into whatever array saveBuffer currently holds; resetBuffer must follow every
     * replacement of saveBuffer.
     */
    private static int bufferPos = 0;
    /**
     * Both are stored in the settings record; loadSettings packs gdiTreeUnlocked into the low byte
     * of World.unlockFlags and nodTreeUnlocked into the next byte.
     */
    public static int gdiTreeUnlocked = 0;
    public static int nodTreeUnlocked = 0;
    /**
     * Set at level-loading step 11 and cleared on entering state 8; drawLoading then shows string
     * 15 instead of 18 and stops drawing the bar.
     */
    public static boolean loadingComplete = false;
    /**
     * A percent that changes in steps of 10 between 0 and 100 and is applied whenever this class
     * starts a sound.
     */
    public static int volume = 100;
    public static boolean paused = false;
    public static boolean resumePending = false;
    private static int pendingMenu = -1;
    private static int pendingState = -1;
    private static int pendingDelay = 0;
    private static int pendingTimer = 0;
    private static int scrollDelay = 0;
    private static int scrollTimer = 0;
    public static int debugCounter = 0;
    public static boolean debugMode = false;
    static int loadSpeed = 15;
    /**
     * Only the value 10 is tested in this class, by the loading step skip rule.
     */
    static int deviceTier = 3;
    static int deviceSubTier = 0;
    static int _flags = 0;
    /**
     * Code i toggles bit i of activeCheats and is shown as cheatNames[i], so the two arrays must
     * keep the same order. The loops below assume exactly ten entries.
     */
    public static com.ea.sdk.SdkString[] cheatCodes = {new com.ea.sdk.SdkString("1234"), new com.ea.sdk.SdkString("2345"), new com.ea.sdk.SdkString("3456"),
            new com.ea.sdk.SdkString("1337"), new com.ea.sdk.SdkString("4567"), new com.ea.sdk.SdkString("4321"), new com.ea.sdk.SdkString("8765"),
            new com.ea.sdk.SdkString("7654"), new com.ea.sdk.SdkString("6543"), new com.ea.sdk.SdkString("5432")};
    public static com.ea.sdk.SdkString[] cheatNames = {new com.ea.sdk.SdkString("UNLOCK_ALL_LEVELS"), new com.ea.sdk.SdkString("INSTANT_WIN"),
            new com.ea.sdk.SdkString("INSTANT_LOOSE"), new com.ea.sdk.SdkString("GOD_MODE"), new com.ea.sdk.SdkString("REVEAL_MAP"),
            new com.ea.sdk.SdkString("SHOW ALL ACHIVEMENTS"), new com.ea.sdk.SdkString("GIVE MONEY"), new com.ea.sdk.SdkString("INSTANT_BUILD"),
            new com.ea.sdk.SdkString("INSTANT_RESEARCH"), new com.ea.sdk.SdkString("ALL_ABILITIES")};
    public static boolean cheatsEnabled = false;
    /**
     * Ring buffer of the last ten digits typed; cheatInputPos is the next slot to write and wraps
     * from 9 back to 0.
     */
    public static char[] cheatInput = new char[10];
    public static int cheatInputPos;
    /**
     * Set to 20 when a code matches and lowered by one per update; the cheat list is drawn while
     * it is above 0.
     */
    public static int cheatDisplayTimer;
    /**
     * Bit i is set while cheat i is on; isCheatActive ignores it while cheats are disabled.
     */
    public static int activeCheats;

    /**
     * Stores the canvas that checkScreenSize measures, sets instance, and creates the MoreGames
     * screen that keyPressed passes keys to.
     */
    public GameApp(com.ea.sdk.GameCanvas canvas) {
        GameApp.canvas = canvas;
        instance = this;
        GameMenu.moreGames = new MoreGames();
    }

    /**
     * gameState still holds 0 here, so neither a leave nor an enter action runs, and the first
     * update takes case 0, which calls startup.
     */
    public void init() {
        setGameState(0);
    }

    /**
     * Runs once, from the first update. It builds fonts, the sound player and the header data,
     * restores settings and cheats, and enters the splash state. The splash timer starts only at
     * the end, so slow loading here does not shorten the splash.
     */
    public void startup() {
        SpriteLoader.initSprites();
        String version = SDKMIDlet.readProperty("MIDlet-Version");
        versionText = new com.ea.sdk.SdkString(version);
        textMarkers = new com.ea.sdk.SdkString[] {versionText};
        fonts = new Object[8];
        // The fonts are taken from indexes 0 to 2 of the returned images, and all three use the
        // glyph data loaded from resource 12.
        int[] extraFontIds = {-1, 8, 9};
        byte[] extraFontData = com.ea.sdk.ResourceStream.loadBytes(12);
        extraFontImages = com.ea.sdk.ResourceStream.loadImageWithPalette(7, extraFontIds);
        fonts[5] = com.ea.sdk.GameUtils.createFont(extraFontImages[0], extraFontData);
        fonts[6] = com.ea.sdk.GameUtils.createFont(extraFontImages[1], extraFontData);
        fonts[7] = com.ea.sdk.GameUtils.createFont(extraFontImages[2], extraFontData);
        int[] mainFontIds = {-1, 1, 2, 3, 4};
        byte[] mainFontData = com.ea.sdk.ResourceStream.loadBytes(10);
        mainFontImages = com.ea.sdk.ResourceStream.loadImageWithPalette(0, mainFontIds);
        fonts[0] = com.ea.sdk.GameUtils.createFont(mainFontImages[0], mainFontData);
        fonts[1] = com.ea.sdk.GameUtils.createFont(mainFontImages[1], mainFontData);
        fonts[2] = com.ea.sdk.GameUtils.createFont(mainFontImages[2], mainFontData);
        fonts[3] = com.ea.sdk.GameUtils.createFont(mainFontImages[3], mainFontData);
        fonts[4] = com.ea.sdk.GameUtils.createFont(mainFontImages[4], mainFontData);
        SharedState.setCachedObject(fonts[0]);
        // This object is registered as the sound listener, and sound config 1 is applied before
        // any sound can play.
        soundPlayer = com.ea.sdk.SdkSound.getInstance();
        soundPlayer.setListener(this);
        soundPlayer.setSoundConfig(1);
        // The /hdr resource is read into a fixed 1024-byte array with a single read call. If that
        // throws an IOException, the failure is logged and the still zero-filled array is parsed
        // anyway. The parsed result becomes GameMenu.itemCount, which the language list uses as
        // its number of entries.
        byte[] header = new byte[1024];
        try {
            InputStream stream = getClass().getResourceAsStream("/hdr");
            stream.read(header);
            stream.close();
        } catch (IOException e) {
            SharedState.logValue("READING HDR FAILES");
        }
        GameMenu.itemCount = com.ea.sdk.GameUtils.parseHeader(header);
        GameMenu.initEntities();
        SpriteLoader.updateSpriteFlags();
        SpriteLoader.loadSplashAndMap();
        MathUtil.pixelBuf = new int[1034];
        GameMenu.initLists();
        // -1 matches no leave case in setGameState, so entering state 1 runs no exit action.
        gameState = -1;
        setGameState(1);
        // Loading starts at step 0 of 12; loadNextStep has cases for steps 0 to 11.
        loadingStep = 0;
        loadingStepCount = 12;
        loadingDoneTimer = 0;
        // The defaults are set before loadSettings, so a stored settings record overrides them and
        // an empty one leaves them in place.
        unlockedChapter = 0;
        unlockedLevel = -1;
        selectedChapter = 0;
        selectedLevel = -1;
        loadSettings();
        initCheats();
        // The splash clock starts here, after all the start-up work above.
        lastStateTime = System.currentTimeMillis();
        updateLayout();
    }

    public byte[] loadResource(int id) {
        return com.ea.sdk.ResourceStream.loadBytes(id);
    }

    /**
     * update calls this with force false, so the layout is rebuilt only when the canvas size
     * differs from the stored screen size; force true rebuilds it at the same size. The margins
     * are put back to 0 and 28 before the view size is derived from them.
     */
    public static void checkScreenSize(boolean force) {
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        if (screenWidth != canvasWidth || screenHeight != canvasHeight || force) {
            screenWidth = canvasWidth;
            screenHeight = canvasHeight;
            viewMarginX = 0;
            viewMarginY = 28;
            viewWidth = screenWidth - viewMarginX;
            viewHeight = screenHeight - viewMarginY;
            updateLayout();
        }
    }

    /**
     * Rebuilds every derived layout value from screenWidth, screenHeight, viewWidth and viewHeight
     * using the same formulas as the field initialisers, so those four must be set first, as
     * checkScreenSize does. loadingAreaHeight stays at 35.
     */
    public static void updateLayout() {
        tileColumns = (viewWidth + 32 - 1) / 32 + 1;
        tileRows = (viewHeight + 32 - 1) / 32 + 3;
        bufferWidth = tileColumns * 32;
        bufferHeight = tileRows * 32;
        mapViewWidth = viewWidth;
        mapViewHeight = viewHeight;
        rightColumnX = screenWidth - 30;
        rightColumnInnerX = rightColumnX + 1;
        rightIconX = screenWidth - 25;
        rightLabelX = screenWidth - 38;
        panelTextX = rightColumnX - 14 - 10 - 23;
        extendedViewWidth = viewWidth + 64;
        extendedViewHeight = viewHeight + 64;
        topOverscan = 64 - viewMarginY;
        viewWidthInset = viewWidth - 40;
        bottomTextY = screenHeight - 20;
        loadingTextY = screenHeight + 5 - loadingAreaHeight;
        loadingBarY = screenHeight - loadingAreaHeight;
        viewThirdHeight = viewHeight / 3;
        menuRowCount = (screenHeight - 99 - 20) / 39;
        menuRowsHeight = 39 * menuRowCount;
        menuBottomY = 99 + menuRowsHeight - 39 + 14;
        centerX = (short) (screenWidth >> 1);
        centerY = (short) ((screenHeight >> 1) - 40);
        leftButtonX = (screenWidth >> 1) - 30;
        rightButtonX = (screenWidth >> 1) + 30 + 5;
    }

    /**
     * Key mask 2097152 adds 10 to the volume and key mask 4194304 subtracts 10, within 0 to 100.
     * At 100 the first key does nothing, and one press of the second key from 100 gives 90. Each
     * step takes effect at once on the current SdkSound instance.
     */
    public static void handleVolumeKeys() {
        if (com.ea.sdk.GameCanvas.isKeyPressed(2097152) && volume < 100) {
            volume += 10;
            soundPlayer = com.ea.sdk.SdkSound.getInstance();
            soundPlayer.setVolumePercent(volume);
        }
        if (com.ea.sdk.GameCanvas.isKeyPressed(4194304) && volume > 0) {
            volume -= 10;
            soundPlayer = com.ea.sdk.SdkSound.getInstance();
            soundPlayer.setVolumePercent(volume);
        }
    }

    public static void preUpdate() {}

    /**
     * Each call first rechecks the screen size, applies the volume keys and reads cheat digits,
     * then runs the current state's logic. An exception is logged, and the rest of that update,
     * including the frameCounter increment, is skipped.
     */
    public void update(long now) {
        try {
            preUpdate();
            checkScreenSize(false);
            handleVolumeKeys();
            updateCheats();
            switch (gameState) {
                case 0:
                    // startup ends by entering state 1, so this case runs once.
                    startup();
                    GameMenu.seedRandom();
                    break;
                case 1:
                    // After 3000 ms of splash, a language that resolveLanguage finds for
                    // languageIndex is applied and loading (state 2) begins. A negative result
                    // opens the language list (state 13) with entry 0 selected and already
                    // applied.
                    if (now - lastStateTime > 3000L) {
                        int language = com.ea.sdk.GameUtils.resolveLanguage(languageIndex);
                        if (language < 0) {
                            GameMenu.selectedIndex = 0;
                            setGameState(13);
                            lastStateTime = now;
                            com.ea.sdk.GameUtils.setLanguage(GameMenu.selectedIndex);
                        } else {
                            com.ea.sdk.GameUtils.setLanguage(language);
                            languageIndex = language;
                            setGameState(gameState + 1);
                            lastStateTime = now;
                        }
                    }
                    // The splash image is released only on the direct path to state 2; when the
                    // language list opened instead, gameState is 13 here and the image is kept.
                    if (gameState == 2) {
                        SpriteLoader.splashResource = null;
                        System.gc();
                    }
                    break;
                case 2:
                    // After the last step, 40 more updates pass before state 3, the sound prompt,
                    // begins.
                    if (loadingStep == loadingStepCount) {
                        loadingDoneTimer++;
                        if (loadingDoneTimer == 40) {
                            setGameState(gameState + 1);
                        }
                        break;
                    }
                    // Because && binds tighter than ||, a step is skipped only when throttling is
                    // on or deviceTier is 10, and the step number is a multiple of 3 or 5. For
                    // example, with throttling on, step 4 runs but step 6 is not run on this
                    // update.
                    if (!throttleLoading && deviceTier != 10 || loadingStep % 3 != 0 && loadingStep % 5 != 0) {
                        loadNextStep();
                    }
                    break;
                case 3:
                    updateSoundPrompt();
                    break;
                case 4:
                    // Key mask 1048576 goes back to menu screen 0 when another screen is showing.
                    // The return ends this update early, so frameCounter is not advanced.
                    if (com.ea.sdk.GameCanvas.isKeyPressed(1048576) && GameMenu.screenState != 0) {
                        GameMenu.setScreen(0);
                        return;
                    }
                    GameMenu.updateScreen();
                    // menuReady is set in keyPressed when the MoreGames screen returns 1, and it
                    // lasts only until the next screen update here has run.
                    if (GameMenu.menuReady) {
                        GameMenu.menuReady = false;
                    }
                    break;
                case 5:
                    updateGame();
                    break;
                case 6:
                    // Works like state 4, but the key returns to screen 3, the screen that
                    // entering state 6 opens.
                    if (com.ea.sdk.GameCanvas.isKeyPressed(1048576) && GameMenu.screenState != 3) {
                        GameMenu.setScreen(3);
                        return;
                    }
                    GameMenu.updateScreen();
                    break;
                case 7:
                    GameMenu.updateScreen();
                    break;
                case 8:
                    // Level loading uses the same skip rule as state 2. The step number is passed
                    // to World.loadLevel, and a step that throws is logged with its number so the
                    // rest of this update still runs.
                    if (!throttleLoading && deviceTier != 10 || loadingStep % 3 != 0 && loadingStep % 5 != 0) {
                        try {
                            World.loadLevel(World.currentLevel, loadingStep);
                        } catch (Exception e) {
                            SharedState.logValue(new StringBuffer().append("_loadingStatus : ").append(loadingStep).toString());
                            e.printStackTrace();
                        }
                    }
                    // At step 11 the level is loaded and the game waits for key mask 4112. A new
                    // game finishes the map with true, starts play in state 5 and sets the
                    // HUD map page to 1. A saved game finishes with false and moves to step 12 to
                    // restore the mission. The mission clock reset and the music below run on
                    // every update while the step stays at 11.
                    if (loadingStep == 11) {
                        loadingComplete = true;
                        if (!GameMenu.stateLoaded) {
                            if (com.ea.sdk.GameCanvas.isKeyPressed(4112)) {
                                TileMap.finishLoading(true);
                                setGameState(5);
                                HudRenderer.menuDepth = 1;
                            }
                        } else if (com.ea.sdk.GameCanvas.isKeyPressed(4112)) {
                            TileMap.finishLoading(false);
                            loadingStep++;
                        }
                        alternateTrack = false;
                        gameStarted = true;
                        missionClock = 0;
                        missionTicks = 0;
                        missionLimit = 0;
                        missionLimit = 21;
                        if (soundEnabled) {
                            soundPlayer.setLoopCount(-1);
                            soundPlayer.setVolumePercent(volume);
                            soundPlayer.playSound(24);
                            soundPlayer.setVolumePercent(volume);
                        }
                    }
                    // With a restored game, step 12 enters play. When resumeMission is set, the
                    // mission flags choose what opens next. The direct gameState assignments below
                    // skip setGameState, so the screen chosen just before is not replaced by state
                    // 4's enter action, while state 5's enter actions have already run.
                    if (loadingStep == 12 && GameMenu.stateLoaded) {
                        setGameState(5);
                        if (resumeMission) {
                            if (missionInProgress) {
                                // A positive value for level info 20 is passed to MessageBox as
                                // the message to show, and the game stays in state 5.
                                if (World.getLevelInfo(World.currentLevel, 20) > 0) {
                                    MessageBox.showMessage(World.getLevelInfo(World.currentLevel, 20), false, false);
                                    break;
                                }
                                if (World.levelReady) {
                                    GameMenu.setScreen(24);
                                    gameState = 4;
                                    break;
                                }
                                GameMenu.setScreen(6);
                                gameState = 4;
                                break;
                            }
                            // Without a mission in progress, the current screen is left before
                            // screen 26 opens in state 7.
                            GameMenu.leaveScreen();
                            GameMenu.setScreen(26);
                            gameState = 7;
                            break;
                        }
                        // Only reached when resumeMission is false; each resumeMission branch
                        // above ends with break before this line.
                        GameMenu.stateLoaded = false;
                    }
                    break;
                case 9:
                    // State 9 only waits for loadingStep to reach 10 and then moves to state 10,
                    // which update has no case for.
                    if (loadingStep == 10) {
                        setGameState(10);
                    }
                    break;
                case 11:
                    GameMenu.updateScreen();
                    break;
                case 13:
                    updateLanguageSelect();
                    break;
                default:
                    break;
            }
            // Reached only when the state's code finishes without returning or throwing.
            frameCounter++;
        } catch (Exception e) {
            SharedState.logError("Exception on update:", e);
        }
    }

    /**
     * The whole canvas is cleared each frame and sprites are pointed at g. The state's screen and
     * finally the cheat list are drawn over it, so the cheat list is always on top. State 6 draws the game
     * underneath its menu. An exception is logged and leaves the frame partly drawn.
     */
    public void paint(com.ea.sdk.SdkGraphics g) {
        try {
            // The clear uses canvasWidth and canvasHeight from the last checkScreenSize and resets
            // the clip to that area, so a clip left by the previous frame cannot restrict it.
            clearScreen(g, 0);
            // Text and sprite drawing are both pointed at this frame's graphics before any state
            // draws.
            com.ea.sdk.GameUtils.setGraphics(g);
            Sprite.setRenderer(g);
            switch (gameState) {
                case 1:
                    drawSplash(g);
                    break;
                case 2:
                    drawLoading(g);
                    break;
                case 3:
                    drawSoundPrompt(g);
                    break;
                case 4:
                    GameMenu.drawScreen(g);
                    break;
                case 5:
                    drawGame(g);
                    break;
                case 6:
                    drawGame(g);
                    GameMenu.drawScreen(g);
                    break;
                case 7:
                    GameMenu.drawScreen(g);
                    break;
                case 8:
                    drawLoading(g);
                    break;
                case 9:
                    drawLoading(g);
                    break;
                case 11:
                    GameMenu.drawScreen(g);
                    break;
                case 13:
                    drawLanguageSelect(g);
                    break;
                default:
                    break;
            }
            drawCheats(g);
        } catch (Exception e) {
            SharedState.logError("Exception on draw:", e);
        }
    }

    /**
     * Clears the drag fields to -1 and the cursor to 0, as entering state 6 does, and stops the
     * current sound; an exception from stopping it is ignored.
     */
    public void onPause() {
        GameController.isDragging = false;
        GameController.dragStartX = -1;
        GameController.dragStartY = -1;
        GameController.dragTargetId = -1;
        HudRenderer.cursorX = 0;
        try {
            if (soundPlayer != null) {
                soundPlayer.stopCurrentSound();
            }
        } catch (Exception e) {}
        // A World.mode of 1 or 2 becomes mode 3, with levelStarted cleared and the move bar set
        // dark, not rising, with a maximum of 8.
        if (World.mode > 0 && World.mode < 3) {
            MathUtil.moveBarDark = true;
            MathUtil.moveBarUp = false;
            MathUtil.moveBarMax = 8;
            World.mode = 3;
            World.levelStarted = false;
        }
        // A game in play (state 5) moves to state 6, which draws the game under menu screen 3.
        if (gameState == 5) {
            setGameState(6);
        }
    }

    /**
     * Waits 500 ms, then restarts looping sound for the current state: sound 23 in states 4, 9 and
     * 10, and in states 5 and 6 sound 25 or 24 depending on alternateTrack. Nothing plays while
     * soundEnabled is false.
     */
    public void onResume() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {}
        if (soundEnabled && (gameState == 4 || gameState == 9 || gameState == 10)) {
            soundPlayer.setLoopCount(-1);
            soundPlayer.setVolumePercent(volume);
            soundPlayer.playSound(23);
            soundPlayer.setVolumePercent(volume);
        }
        if (soundEnabled && (gameState == 5 || gameState == 6)) {
            if (alternateTrack) {
                soundPlayer.setLoopCount(-1);
                soundPlayer.setVolumePercent(volume);
                soundPlayer.playSound(25);
                soundPlayer.setVolumePercent(volume);
            } else {
                soundPlayer.setLoopCount(-1);
                soundPlayer.setVolumePercent(volume);
                soundPlayer.playSound(24);
                soundPlayer.setVolumePercent(volume);
            }
        }
    }

    /**
     * Only the settings record is written here; it is saved before the sound stops.
     */
    public void onExit() {
        saveSettings();
        soundPlayer.stopCurrentSound();
    }

    void drawSplash(com.ea.sdk.SdkGraphics g) {
        g.drawImage(SpriteLoader.splashResource, screenWidth >> 1, screenHeight >> 1, 3);
    }

    /**
     * The prompt has two phases. Until it is answered, key 64 turns sound off and key 32 turns it
     * on, and either answer sets up the move bar and the stars. Once answered, the move counter
     * and stars advance each update and key mask 4112 confirms. The confirmation moves to
     * gameState + 1 in the same call, which from state 3 is the menu.
     */
    public static void updateSoundPrompt() {
        if (!soundPromptAnswered) {
            if (com.ea.sdk.GameCanvas.isKeyPressed(64)) {
                soundEnabled = false;
                soundPromptAnswered = true;
                MathUtil.configureMoveBar(false, 8, true);
                GameMenu.initStars();
            } else if (com.ea.sdk.GameCanvas.isKeyPressed(32)) {
                soundEnabled = true;
                soundPromptAnswered = true;
                MathUtil.configureMoveBar(false, 8, true);
                GameMenu.initStars();
            }
        } else {
            MathUtil.updateMoveCounter();
            if (com.ea.sdk.GameCanvas.isKeyPressed(4112)) {
                introConfirmed = true;
            }
            GameMenu.updateStars();
        }
        if (introConfirmed) {
            setGameState(gameState + 1);
        }
        // GameMenu.idle runs on every call, in both phases.
        GameMenu.idle();
    }

    /**
     * Before the answer, string 19 is drawn in font 5 at mid-screen with the two answer icons.
     * After it, the loading bar, the blinking string 15 near the bottom, and then the menu
     * background and move bars are drawn, so the last two end up on top.
     */
    public static void drawSoundPrompt(com.ea.sdk.SdkGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameApp.screenWidth, screenHeight);
        if (soundPromptAnswered) {
            drawLoadingBar(g);
            // the prompt text blinks: shown for 14 frames, hidden for 2
            if (blinkTimer < 14) {
                blinkTimer++;
                com.ea.sdk.GameUtils.setFont(fonts[0]);
                com.ea.sdk.GameUtils.getString(15, textBuffer);
                int width = GameApp.screenWidth;
                // wrapText fills GameMenu.wrapBuffer for the full screen width. Element 0 is used
                // as the line count, so a single line goes through a plain drawString and more
                // lines are drawn from entry 1 by drawWrappedText.
                GameMenu.wrapBuffer = com.ea.sdk.GameUtils.wrapText(textBuffer, GameMenu.wrapBuffer, width, (short) 124);
                if (GameMenu.wrapBuffer[0] > 1) {
                    com.ea.sdk.GameUtils.drawWrappedText(textBuffer, GameMenu.wrapBuffer, 1, GameMenu.wrapBuffer[0], GameApp.screenWidth >> 1, screenHeight - 30, 33);
                } else {
                    com.ea.sdk.GameUtils.drawString(textBuffer, GameApp.screenWidth >> 1, screenHeight - 30, 33);
                }
            } else if (blinkTimer < 16) {
                blinkTimer++;
            } else {
                blinkTimer = 0;
            }
            GameMenu.drawMenuBackground(g, false);
            MathUtil.drawMoveBars(g);
        } else if (!soundPromptAnswered) {
            com.ea.sdk.GameUtils.setFont(fonts[5]);
            com.ea.sdk.GameUtils.getString(19, textBuffer);
            com.ea.sdk.GameUtils.drawString(textBuffer, GameApp.screenWidth >> 1, screenHeight >> 1, 17);
            SpriteLoader.sprites[40].drawFrameAnchored(0, 0, screenHeight - 27, 0, 0);
            HudRenderer.drawIcon(19, false, 0, false, false, 0);
            HudRenderer.drawIcon(21, true, 0, false, false, 0);
        }
    }

    /**
     * An active MoreGames screen (menu screen 2) sees the key first, and a result of 1 sets
     * GameMenu.menuReady for the next update.
     */
    public void keyPressed(int key, long time) {
        if (GameMenu.moreGames != null && GameMenu.screenState == 2 && GameMenu.moreGames.isActive() && GameMenu.moreGames.processKey(key) == 1) {
            GameMenu.menuReady = true;
        }
        switch (gameState) {
            case 5:
                // During play, while the move counter is above 0, any key except 64 resets the key
                // state to 0. Keys 64, 524288 and 1048576 switch to state 6; other keys leave play
                // running.
                if (MathUtil.moveCounter > 0 && key != 64) {
                    com.ea.sdk.GameCanvas.setKeyState(0);
                }
                if (key != 64 && key != 524288 && key != 1048576) {
                    break;
                }
                setGameState(6);
                break;
            default:
                break;
        }
    }

    public void keyReleased(int key, long time) {}

    public void keyRepeated(int key, long time) {}

    public void keyHeld(int key, long time) {}

    /**
     * Play logic lives entirely in World; this class only decides when it runs.
     */
    private void updateGame() {
        World.update();
    }

    /**
     * Font 0 is selected after World.paint, so whatever draws next, such as the menu in state 6,
     * starts from it.
     */
    private void drawGame(com.ea.sdk.SdkGraphics g) {
        World.paint(g);
        com.ea.sdk.GameUtils.setFont(fonts[0]);
    }

    /**
     * Shows the tile image once loading step 0 has created it, and black before that. Until
     * loadingStep equals loadingStepCount, a status line is drawn: string 15 after loadingComplete
     * and 18 before it. In state 8 the hint chosen by loadingHintIndex is drawn as well. The bar
     * is drawn until loadingComplete is set.
     */
    private void drawLoading(com.ea.sdk.SdkGraphics g) {
        if (TileMap.tileImage != null) {
            g.drawImage(TileMap.tileImage, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (loadingStep != loadingStepCount) {
            if (gameState == 8) {}
            com.ea.sdk.GameUtils.setFont(fonts[0]);
            if (loadingComplete) {
                com.ea.sdk.GameUtils.getString(15, textBuffer);
            } else {
                com.ea.sdk.GameUtils.getString(18, textBuffer);
            }
            com.ea.sdk.GameUtils.drawString(textBuffer, screenWidth >> 1, loadingTextY, 17);
            if (gameState == 8) {
                GameMenu.drawEntities(g, loadingHintIds[loadingHintIndex], false);
            }
        }
        if (!loadingComplete) {
            drawLoadingBar(g);
        }
    }

    /**
     * The bar grows by narrowing the clip, not the rectangle, in steps of screenWidth /
     * loadingStepCount + 1 pixels. On a 320 screen with 12 steps, stepWidth is 27, so step 3 shows
     * 27 × 4 = 108 pixels, while step -1 shows 13 steps, wider than the screen. The clip is reset
     * to the full screen afterwards so later drawing is not cut.
     */
    static void drawLoadingBar(com.ea.sdk.SdkGraphics g) {
        int barWidth = 58;
        int barHeight = 12;
        // The backdrop calls also run when drawSoundPrompt calls this in state 3 after the answer;
        // they are skipped only in state 8 or before the sound prompt is answered.
        if (gameState != 8 && soundPromptAnswered) {
            GameMenu.setBackdrop(true);
            GameMenu.clearBackdrop(false);
        }
        if (gameState == 2 || gameState == 8 || gameState == 9) {
            int x = 0;
            int y = GameApp.loadingBarY;
            int stepWidth = screenWidth / loadingStepCount + 1;
            if (loadingStep == -1) {
                g.setClip(0, 0, stepWidth * (loadingStepCount + 1), screenHeight);
            } else {
                g.setClip(0, 0, stepWidth * (loadingStep + 1), screenHeight);
            }
            g.setColor(1711328256);
            g.fillRect(x, y, screenWidth, 3);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Runs the current state's leave action, then newState's enter action, and only then stores
     * newState, so enter code still sees the old state in gameState. Leaving 4, 6 or 11 leaves the
     * menu screen, and leaving 6 also sets key state 2.
     */
    static void setGameState(int newState) {
        // leave the current state
        switch (gameState) {
            case 4:
                GameMenu.leaveScreen();
                break;
            case 6:
                GameMenu.leaveScreen();
                com.ea.sdk.GameCanvas.setKeyState(2);
                break;
            case 11:
                GameMenu.leaveScreen();
                break;
            default:
                break;
        }
        // enter the new state
        switch (newState) {
            case 2:
                {
                    com.ea.sdk.GameUtils.loadTextPack(1);
                    break;
                }
            case 3:
                MathUtil.configureMoveBar(true, 1, true);
                MathUtil.updateMoveCounter();
                break;
            case 4:
                {
                    setMenuTrackball();
                    com.ea.sdk.GameUtils.loadTextPack(16);
                    // Entering the menu from state 3 or 10 keeps the current sound. From any other
                    // state with sound on, sound 23 restarts in a loop at the current volume.
                    if (gameState != 3 && gameState != 10 && soundEnabled) {
                        soundPlayer.stopCurrentSound();
                        soundPlayer.setLoopCount(-1);
                        soundPlayer.setVolumePercent(volume);
                        soundPlayer.playSound(23);
                        soundPlayer.setVolumePercent(volume);
                    }
                    SpriteLoader.sprites[9].setPalette(0);
                    GameMenu.setScreen(0);
                    break;
                }
            // Play uses trackball sensitivity 100 and key state 5; the menu states 4 and 6 use
            // sensitivity 30.
            case 5:
                setGameTrackball();
                com.ea.sdk.GameCanvas.setKeyState(5);
                break;
            // Clears the drag and cursor as onPause does, sets key state 2 and opens menu screen
            // 3.
            case 6:
                setMenuTrackball();
                GameController.isDragging = false;
                GameController.dragStartX = -1;
                GameController.dragStartY = -1;
                GameController.dragTargetId = -1;
                HudRenderer.cursorX = 0;
                com.ea.sdk.GameCanvas.setKeyState(2);
                GameMenu.setScreen(3);
                break;
            // The selection is reset to 0, then screen 18 opens when a mission is in progress and
            // screen 0 otherwise.
            case 7:
                GameMenu.selectedIndex = 0;
                if (missionInProgress) {
                    GameMenu.setScreen(18);
                    break;
                }
                GameMenu.setScreen(0);
                break;
            // Prepares level loading: stops the sound, clears loadingComplete, picks the hint
            // index, resets scrolling and level state, and restarts loadingStep at 0 for
            // World.loadLevel.
            case 8:
                soundPlayer.stopCurrentSound();
                loadingCounter = 0;
                loadingComplete = false;
                if (World.currentLevel == 0) {
                    loadingHintIndex = 0;
                } else if (World.currentLevel == 1) {
                    loadingHintIndex = 1;
                } else {
                    loadingHintIndex = MathUtil.nextRandomRange(0, 20);
                }
                GameController.scrollX = 0;
                GameController.scrollY = 0;
                World.resetLevelState();
                loadingStep = 0;
                World.freezeCount = 0;
                com.ea.sdk.GameCanvas.setKeyState(2);
                break;
            // Only resets the step counter and key state; update then waits in state 9 for
            // loadingStep to reach 10.
            case 9:
                loadingStep = 0;
                com.ea.sdk.GameCanvas.setKeyState(2);
                break;
            case 11:
                GameMenu.setScreen(12);
                break;
            case 12:
                GameMenu.setScreen(13);
                break;
            default:
                break;
        }
        // Stored last, after both switches, so that both could read the old state.
        gameState = newState;
    }

    /**
     * Uses the canvas size from the last checkScreenSize rather than screenWidth and screenHeight;
     * after that call the two pairs are equal.
     */
    private void clearScreen(com.ea.sdk.SdkGraphics g, int color) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(color);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Runs one start-up loading step per call and then advances loadingStep, even for step numbers
     * that have no case. A collection is requested before the step, and after it the resource
     * cache is purged and another collection requested.
     */
    public static void loadNextStep() {
        System.gc();
        switch (loadingStep) {
            case 0:
                World.initEntities();
                World.loadBuildingCollisionMaps();
                World.loadLevelStats();
                // The tile image takes its size from bufferWidth and bufferHeight, so updateLayout
                // must have run first. The black fill covers only the screen-sized top-left part
                // of the image.
                TileMap.tileImage = com.ea.sdk.GameUtils.createImage(bufferWidth, bufferHeight);
                TileMap.tileGraphics = TileMap.tileImage.getGraphics();
                TileMap.tileGraphics.setColor(0);
                TileMap.tileGraphics.fillRect(0, 0, screenWidth, screenHeight);
                // Start-up values: level -1 and 2 for both score and bonus; step 10 also
                // initialises and loads scripts for level -1.
                World.currentLevel = -1;
                World.score = 2;
                World.bonus = 2;
                SpriteLoader.sprites[27].flags |= 0x403;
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
                // Steps 1 to 9 each make one loadLevelSprites call.
                SpriteLoader.loadLevelSprites();
                break;
            case 10:
                ScriptRunner.init(-1);
                ScriptRunner.loadScripts(-1);
                Grid.initZones();
                Grid.initMarkers();
                Grid.initEnemies();
                Grid.initSlots();
                MathUtil.resetEffects();
                break;
            case 11:
                {
                    CaptureAi.init();
                    TutorialManager.init();
                    // The random seed comes from the clock at the last step, after all other
                    // start-up data is in place.
                    MathUtil.setSeed(System.currentTimeMillis());
                    com.ea.sdk.GameUtils.loadTextPack(2);
                    break;
                }
            default:
                break;
        }
        loadingStep++;
        com.ea.sdk.ResourceStream.purgeCache();
        System.gc();
    }

    /**
     * Must follow every replacement of saveBuffer, because each read and write helper works from
     * bufferPos.
     */
    public static void resetBuffer() {
        bufferPos = 0;
    }

    // values are stored little-endian in saveBuffer
    public static void writeInt(int value) {
        // A write of n bytes needs bufferPos + n to stay below the array length, one byte more
        // than the data. In a 70-byte buffer an int at position 65 fits, but one at 66 is logged
        // and dropped without moving bufferPos. A dropped write shifts every later field, so the
        // final record buffers below are all at least one byte longer than their data.
        if (bufferPos + 4 >= saveBuffer.length) {
            SharedState.logValue(new StringBuffer().append("int BUFFER_SIZE too small!").append(bufferPos).toString());
            return;
        }
        // For example, 0x12345678 is stored as the bytes 78 56 34 12; only the low 8 bits are kept
        // at each step.
        for (int i = 0; i < 4; i++) {
            saveBuffer[bufferPos++] = (byte) (value & 0xff);
            value >>= 8;
        }
    }

    /**
     * True is stored as 1 and false as 0; readBoolean treats only 1 as true.
     */
    public static void writeBoolean(boolean value) {
        if (bufferPos >= saveBuffer.length) {
            SharedState.logValue("bool BUFFER_SIZE too small!");
            return;
        }
        saveBuffer[bufferPos++] = (byte) (value ? 1 : 0);
    }

    /**
     * Same rule as writeInt, for 2 bytes: bufferPos + 2 must stay below the length.
     */
    public static void writeShort(short value) {
        if (bufferPos + 2 >= saveBuffer.length) {
            SharedState.logValue(new StringBuffer().append("short BUFFER_SIZE too small!").append(bufferPos).toString());
            return;
        }
        for (int i = 0; i < 2; i++) {
            saveBuffer[bufferPos++] = (byte) (value & 0xff);
            value >>= 8;
        }
    }

    /**
     * Same rule for 8 bytes; the long is stored low byte first.
     */
    public static void writeLong(long value) {
        if (bufferPos + 8 >= saveBuffer.length) {
            SharedState.logValue(new StringBuffer().append("long BUFFER_SIZE too small!").append(bufferPos).toString());
            return;
        }
        for (int i = 0; i < 8; i++) {
            saveBuffer[bufferPos++] = (byte) (int) (value & 0xffL);
            value >>= 8;
        }
    }

    public static void writeByte(byte value) {
        if (bufferPos >= saveBuffer.length) {
            SharedState.logValue(new StringBuffer().append("int BUFFER_SIZE too small!").append(bufferPos).toString());
            return;
        }
        saveBuffer[bufferPos++] = value;
    }

    /**
     * Uses the same check as writeInt: with fewer than five bytes left it returns 0 and does not
     * advance, so later reads miss as well. The bytes 78 56 34 12 give 0x12345678, and a last byte
     * of 0x80 or above lands in bit 31 and gives a negative int.
     */
    public static int readInt() {
        if (bufferPos + 4 >= saveBuffer.length) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value += (saveBuffer[bufferPos++] & 0xff) << i * 8;
        }
        return value;
    }

    /**
     * Each byte is widened to long before the shift, so the upper four bytes land in bits 32–63;
     * shifting an int by 32 or more would wrap around instead.
     */
    public static long readLong() {
        if (bufferPos + 8 >= saveBuffer.length) {
            return 0L;
        }
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value += ((long) (saveBuffer[bufferPos++] & 0xff)) << i * 8;
        }
        return value;
    }

    /**
     * Returns false both for a 0 byte and when no byte is left.
     */
    public static boolean readBoolean() {
        if (bufferPos >= saveBuffer.length) {
            return false;
        }
        return saveBuffer[bufferPos++] == 1;
    }

    /**
     * The sum is narrowed back to short by +=, so the bytes FF 7F give 32767 and FF FF give -1.
     */
    public static short readShort() {
        if (bufferPos + 2 >= saveBuffer.length) {
            return 0;
        }
        short value = 0;
        for (int i = 0; i < 2; i++) {
            value += (saveBuffer[bufferPos++] & 0xff) << i * 8;
        }
        return value;
    }

    /**
     * Returns 0 without advancing when no byte is left.
     */
    public static byte readByte() {
        if (bufferPos >= saveBuffer.length) {
            return 0;
        }
        return saveBuffer[bufferPos++];
    }

    /**
     * Writes the level header, World counters and controller scroll state, then both tile arrays,
     * in exactly the order loadMap reads them. The fixed part is 287 bytes (69 ints, one long and
     * three booleans), so 1000 tile and 1000 collision bytes give 2287 bytes plus the one spare
     * byte the write check needs.
     */
    static void saveMap() {
        saveBuffer = new byte[287 + (TileMap.tileData.length + TileMap.collisionData.length) + 1];
        resetBuffer();
        writeInt(World.currentLevel);
        writeInt(loadingDoneTimer);
        writeInt(frameCounter);
        writeInt(missionClock);
        writeInt(missionTicks);
        writeInt(missionLimit);
        writeBoolean(World.scriptsPaused);
        writeInt(World.levelVariant);
        writeInt(World.levelSub);
        writeInt(World.score);
        writeInt(World.bonus);
        writeInt(World.playerCredits);
        writeInt(World.aiCredits);
        writeInt(World.playerPower);
        writeInt(World.aiPower);
        writeInt(World.playerUnitCount);
        writeInt(World.team2UnitCount);
        writeInt(World.aiUnitCount);
        writeInt(World.team3UnitCount);
        writeInt(World.playerUnitCap);
        writeInt(World.team2UnitCap);
        writeInt(World.aiUnitCap);
        writeInt(World.allowedPowers);
        writeInt(World.allowedUnits);
        writeInt(World.enabledMask);
        writeInt(World.levelFlags);
        writeInt(World.hintMask);
        writeInt(World.unlockFlags);
        for (int i = 0; i < 2; i++) {
            writeInt(HudRenderer.barValues[i]);
        }
        writeInt(World.selectedGroup);
        for (int i = 0; i < 7; i++) {
            writeInt(World.actionSlots[i]);
        }
        for (int i = 0; i < 8; i++) {
            writeInt(World.tickBuckets[i]);
        }
        writeLong(World.lastTick);
        writeInt(World.tickCounter);
        writeInt(World.freezeCount);
        for (int i = 0; i < 10; i++) {
            writeInt(World.levelCounters[i]);
        }
        writeInt(World.scriptCounter);
        writeBoolean(World.levelStarted);
        writeInt(World.mode);
        writeBoolean(World.modeFlag);
        writeInt(GameController.scrollX);
        writeInt(GameController.scrollY);
        writeInt(GameController.state);
        writeInt(GameController.targetScrollX);
        writeInt(GameController.targetScrollY);
        writeInt(GameController.scrollSpeed);
        writeInt(GameController.maxScrollSpeed);
        writeInt(GameController.dragOffsetX);
        writeInt(GameController.dragOffsetY);
        writeInt(GameController.shakeStep);
        // loadMap reads these bytes into the arrays TileMap already holds, so the arrays must have
        // the same lengths at load time as when this ran.
        for (int i = 0; i < TileMap.tileData.length; i++) {
            writeByte(TileMap.tileData[i]);
        }
        for (int i = 0; i < TileMap.collisionData.length; i++) {
            writeByte(TileMap.collisionData[i]);
        }
        com.ea.sdk.GameUtils.saveRecord(mapRecordId, saveBuffer);
    }

    /**
     * Works in two passes. The first writes every used unit slot (0..63) into a scratch buffer of
     * 604 bytes per unit and predicts each unit's size. If the predicted total differs from the
     * bytes written, nothing is saved; a dropped write is caught this way too. The second pass
     * builds the record in this order: entity counter, generation of the first 454 entities, selection,
     * team grid, production queues and timers, next entity id, unit count, then each unit as a
     * size int followed by its bytes.
     */
    static void saveUnits() {
        // Only slots 0 to 63 are counted; an entityActive value of 1 marks a slot in use.
        int count = 0;
        for (int slot = 0; slot < 64; slot++) {
            if (World.entityActive[slot] == 1) {
                count++;
            }
        }
        int[] sizes = new int[count];
        int maxUnitSize = 604;
        resetBuffer();
        // A unit's fixed part is 245 bytes (43 ints, 22 shorts and 29 single bytes), so the 604
        // allowed per unit leave the rest for its four arrays; all units together must stay under
        // count × 604.
        saveBuffer = new byte[maxUnitSize * count];
        int index = -1;
        for (int slot = 0; slot < 64; slot++) {
            if (World.entityActive[slot] == 1) {
                index++;
                writeInt(slot);
                writeInt(World.entities[slot].type);
                writeByte(((Unit) World.entities[slot]).type2);
                writeShort((short) ((GameEntity) World.entities[slot]).posX);
                writeShort((short) ((GameEntity) World.entities[slot]).posY);
                writeInt(World.entities[slot].phase);
                writeInt(World.entities[slot]._flags);
                writeInt(World.entities[slot].spriteIndex);
                writeInt(World.entities[slot].spawnTimer);
                writeByte(((GameEntity) World.entities[slot]).direction);
                writeInt(World.entities[slot].score);
                writeInt(World.entities[slot].kind);
                writeInt(World.entities[slot].frameIndex);
                writeInt(World.entities[slot].id);
                writeInt(World.entities[slot].frameTimer);
                writeInt(World.entities[slot].animIndex);
                writeInt(World.entities[slot].timer);
                writeInt(World.entities[slot].messageId);
                // A null array is written as length 0 with no entries, and loadUnits turns length
                // 0 back into null, so an empty array and null load the same way.
                if (((GameEntity) World.entities[slot]).params != null) {
                    writeInt(((GameEntity) World.entities[slot]).params.length);
                    for (int i = 0; i < ((GameEntity) World.entities[slot]).params.length; i++) {
                        writeShort(((GameEntity) World.entities[slot]).params[i]);
                    }
                } else {
                    writeInt(0);
                }
                if (((GameEntity) World.entities[slot]).state != null) {
                    writeInt(((GameEntity) World.entities[slot]).state.length);
                    for (int i = 0; i < ((GameEntity) World.entities[slot]).state.length; i++) {
                        writeInt(((GameEntity) World.entities[slot]).state[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(World.entities[slot].pad);
                writeInt(World.entities[slot].serial);
                writeByte(((Unit) World.entities[slot]).team);
                writeShort(((Unit) World.entities[slot]).targetX);
                writeShort(((Unit) World.entities[slot]).targetY);
                writeShort(((Unit) World.entities[slot]).waitTicks);
                writeInt(((Unit) World.entities[slot]).targetId);
                writeInt(((Unit) World.entities[slot]).cooldown);
                writeInt(((Unit) World.entities[slot]).attackRange);
                writeInt(((Unit) World.entities[slot]).attackPower);
                writeInt(((Unit) World.entities[slot]).attackType);
                writeInt(((Unit) World.entities[slot]).sightRange);
                writeByte(((Unit) World.entities[slot]).veteranLevel);
                writeByte(((Unit) World.entities[slot]).ownerSlot);
                writeInt(((Unit) World.entities[slot]).upgradeCharge);
                writeInt(((Unit) World.entities[slot]).upgradeLimit);
                writeBoolean(((Unit) World.entities[slot]).selectedFlag);
                writeShort(((Unit) World.entities[slot]).health);
                writeShort(((Unit) World.entities[slot]).maxHealth);
                writeShort(((Unit) World.entities[slot]).speed);
                writeShort(((Unit) World.entities[slot]).armor);
                writeByte(((Unit) World.entities[slot]).statusFlags);
                writeBoolean(((Unit) World.entities[slot]).moving);
                writeBoolean(((Unit) World.entities[slot]).attacking);
                writeBoolean(((Unit) World.entities[slot]).canAttack);
                writeBoolean(((Unit) World.entities[slot]).fast);
                writeBoolean(((Unit) World.entities[slot]).enraged);
                writeByte(((Unit) World.entities[slot]).regenRate);
                writeInt(((Unit) World.entities[slot]).maxEnergy);
                writeInt(((Unit) World.entities[slot]).moveDelay);
                writeInt(((Unit) World.entities[slot]).baseAttackRange);
                writeInt(((Unit) World.entities[slot]).chaseRange);
                writeInt(((Unit) World.entities[slot]).turretFlags);
                if (((Unit) World.entities[slot]).drawChained != null) {
                    writeInt(((Unit) World.entities[slot]).drawChained.length);
                    for (int i = 0; i < ((Unit) World.entities[slot]).drawChained.length; i++) {
                        writeInt(((Unit) World.entities[slot]).drawChained[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeByte(((Unit) World.entities[slot]).radius);
                writeInt(((Unit) World.entities[slot]).dirOffset);
                if (((Unit) World.entities[slot]).waypoints != null) {
                    writeInt(((Unit) World.entities[slot]).waypoints.length);
                    for (int i = 0; i < ((Unit) World.entities[slot]).waypoints.length; i++) {
                        writeByte(((Unit) World.entities[slot]).waypoints[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(((Unit) World.entities[slot]).pathId);
                writeInt(((Unit) World.entities[slot]).waypointIndex);
                writeInt(((Unit) World.entities[slot]).orderType);
                writeShort(((Unit) World.entities[slot]).shield);
                writeShort(((Unit) World.entities[slot]).shieldMax);
                writeBoolean(((Unit) World.entities[slot]).passiveReady);
                writeByte((byte) ((Unit) World.entities[slot]).dustTicks);
                writeByte(((Unit) World.entities[slot]).hitTimer);
                writeShort(((Unit) World.entities[slot]).attackCharge);
                writeShort(((Unit) World.entities[slot]).channelTicks);
                writeShort(((Unit) World.entities[slot]).damageBonus);
                writeShort(((Unit) World.entities[slot]).costReduction);
                writeShort(((Unit) World.entities[slot]).healAmount);
                writeShort(((Unit) World.entities[slot]).healThreshold);
                writeBoolean(((Unit) World.entities[slot]).auraA);
                writeShort(((Unit) World.entities[slot]).abilityId);
                writeInt(((Unit) World.entities[slot]).turretFrameTicks);
                writeInt(((Unit) World.entities[slot]).turretFrame);
                writeBoolean(((Unit) World.entities[slot]).animated);
                writeShort(((Unit) World.entities[slot]).abilityInterval);
                writeByte(((Unit) World.entities[slot]).facingOffset);
                writeByte((byte) ((Unit) World.entities[slot]).rank);
                writeByte((byte) ((Unit) World.entities[slot]).slotIndex);
                writeInt(((Unit) World.entities[slot]).abilityValue);
                writeShort(((Unit) World.entities[slot]).slowTicks);
                writeInt(((Unit) World.entities[slot]).turretSprite);
                writeInt(((Unit) World.entities[slot]).turretAnim);
                writeBoolean(((Unit) World.entities[slot]).chained);
                writeBoolean(((Unit) World.entities[slot]).poisoned);
                writeBoolean(((Unit) World.entities[slot]).buffed);
                writeBoolean(((Unit) World.entities[slot]).empowered);
                writeBoolean(((Unit) World.entities[slot]).channeling);
                writeShort(((Unit) World.entities[slot]).idleTimer);
                writeShort(((Unit) World.entities[slot]).poisonTicks);
                writeInt(((Unit) World.entities[slot]).moveDelayMax);
                writeBoolean(((Unit) World.entities[slot]).invulnerable);
                writeBoolean(((Unit) World.entities[slot]).hasEffect);
                // For example, a unit with 3 state entries, no drawChained, 2 params and 5
                // waypoints predicts 4 × 46 + 2 × 24 + 29 + 5 = 266 bytes.
                int waypointCount = 0;
                int pathLength = 0;
                int passengers = 0;
                int orderCount = 0;
                if (((GameEntity) World.entities[slot]).state != null) {
                    waypointCount = ((GameEntity) World.entities[slot]).state.length;
                }
                if (((GameEntity) World.entities[slot]).params != null) {
                    pathLength = ((GameEntity) World.entities[slot]).params.length;
                }
                if (((Unit) World.entities[slot]).drawChained != null) {
                    passengers = ((Unit) World.entities[slot]).drawChained.length;
                }
                if (((Unit) World.entities[slot]).waypoints != null) {
                    orderCount = ((Unit) World.entities[slot]).waypoints.length;
                }
                // ints, shorts, booleans and bytes written for this unit
                sizes[index] = 4 * (43 + waypointCount + passengers) + 2 * (22 + pathLength) + 15 + 0 + (14 + orderCount);
            }
        }
        // The scratch bytes are kept in unitData while the helpers below fill a new saveBuffer.
        byte[] unitData = saveBuffer;
        saveBuffer = null;
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += sizes[i];
        }
        if (total != bufferPos) {
            SharedState.logValue(new StringBuffer().append("[RMS] Different dimensions:  temp_counter:").append(total).append("   _pos:")
                    .append(bufferPos).toString());
            return;
        }
        resetBuffer();
        // 908 bytes hold the 454 generation shorts, 10880 bytes hold the 4 × 680 grid ints, and the
        // trailing 2 covers the counter short.
        saveBuffer = new byte[908 + 4 * (272 + World.entityCounts.length + 1) + 10880 + 4 * (count + 1) + total + 2 + 4 + 1];
        // The id counter is written first, as a short, ahead of the generation table; loadUnits
        // reads it first too.
        writeShort(GameEntity.idCounter);
        for (int i = 0; i < 454; i++) {
            writeShort(((GameEntity) World.entities[i]).generation);
        }
        writeInt(World.entityCounts.length);
        for (int i = 0; i < World.entityCounts.length; i++) {
            writeInt(World.entityCounts[i]);
        }
        for (int team = 0; team < 4; team++) {
            for (int cell = 0; cell < 680; cell++) {
                writeInt(World.buildQueues[team][cell]);
            }
        }
        for (int team = 0; team < 4; team++) {
            for (int item = 0; item < 17; item++) {
                writeInt(World.buildTimers[team][item]);
            }
        }
        for (int team = 0; team < 4; team++) {
            for (int item = 0; item < 17; item++) {
                writeInt(World.buildCounts[team][item]);
            }
        }
        writeInt(World.queuedBuilds);
        writeInt(count);
        // Each unit's bytes are copied unchanged from the scratch array after its size int, with
        // start and end as running offsets: sizes 266 and 245 copy bytes 0–265 and then 266–510.
        if (count > 0) {
            int start = 0;
            int end = 0;
            int skipped = 0;
            for (int i = 0; i < count; i++) {
                end += sizes[i];
                writeInt(sizes[i]);
                for (int j = start; j < end; j++) {
                    saveBuffer[bufferPos++] = unitData[j];
                }
                start = end;
            }
        }
        com.ea.sdk.GameUtils.saveRecord(unitsRecordId, saveBuffer);
    }

    /**
     * Uses the same two-pass scheme as saveUnits for slots 64 to 159, allowing 352 bytes per
     * building in the scratch pass. The record holds the building count followed by a size int and
     * the bytes of each building.
     */
    static void saveBuildings() {
        int count = 0;
        for (int slot = 64; slot < 160; slot++) {
            if (World.entityActive[slot] == 1) {
                count++;
            }
        }
        int[] sizes = new int[count];
        int maxBuildingSize = 352;
        resetBuffer();
        saveBuffer = new byte[maxBuildingSize * count];
        int index = -1;
        for (int slot = 64; slot < 160; slot++) {
            if (World.entityActive[slot] == 1) {
                index++;
                writeInt(slot);
                writeInt(((Unit2) World.entities[slot]).type);
                writeByte(((Unit2) World.entities[slot]).unitType);
                writeShort((short) ((Unit2) World.entities[slot]).posX);
                writeShort((short) ((Unit2) World.entities[slot]).posY);
                writeInt(((Unit2) World.entities[slot]).phase);
                writeInt(((Unit2) World.entities[slot])._flags);
                writeInt(((Unit2) World.entities[slot]).spriteIndex);
                writeInt(((Unit2) World.entities[slot]).spawnTimer);
                writeByte(((Unit2) World.entities[slot]).direction);
                writeInt(((Unit2) World.entities[slot]).health);
                writeInt(((Unit2) World.entities[slot]).team);
                writeInt(((Unit2) World.entities[slot]).frameIndex);
                writeInt(((Unit2) World.entities[slot]).maxHealth);
                if (((Unit2) World.entities[slot]).params != null) {
                    writeInt(((Unit2) World.entities[slot]).params.length);
                    for (int i = 0; i < ((Unit2) World.entities[slot]).params.length; i++) {
                        writeShort(((Unit2) World.entities[slot]).params[i]);
                    }
                } else {
                    writeInt(0);
                }
                if (((GameEntity) (Unit2) World.entities[slot]).state != null) {
                    writeInt(((GameEntity) (Unit2) World.entities[slot]).state.length);
                    for (int i = 0; i < ((GameEntity) (Unit2) World.entities[slot]).state.length; i++) {
                        writeInt(((GameEntity) (Unit2) World.entities[slot]).state[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(((Unit2) World.entities[slot]).linkedId);
                writeInt(((Unit2) World.entities[slot]).serial);
                writeInt(((Unit2) World.entities[slot]).frameTimer);
                writeInt(((Unit2) World.entities[slot]).animIndex);
                writeInt(((Unit2) World.entities[slot]).timer);
                writeInt(((Unit2) World.entities[slot]).targetId);
                // bounds is written without a null check, so every active building must have one;
                // loadBuildings always allocates it.
                writeInt(((Unit2) World.entities[slot]).bounds.length);
                for (int i = 0; i < ((Unit2) World.entities[slot]).bounds.length; i++) {
                    writeInt(((Unit2) World.entities[slot]).bounds[i]);
                }
                writeByte(((Unit2) World.entities[slot]).variant);
                writeByte(((Unit2) World.entities[slot]).hitFlash);
                writeShort(((Unit2) World.entities[slot]).rangeMin);
                writeShort(((Unit2) World.entities[slot]).rangeMax);
                writeLong(((Unit2) World.entities[slot]).lastAttackTime);
                writeLong(((Unit2) World.entities[slot]).lastHitTime);
                writeBoolean(((Unit2) World.entities[slot]).armed);
                writeBoolean(((Unit2) World.entities[slot]).melee);
                writeBoolean(((Unit2) World.entities[slot]).dying);
                writeInt(((Unit2) World.entities[slot]).score);
                writeInt(((Unit2) World.entities[slot]).patience);
                writeInt(((Unit2) World.entities[slot]).damage);
                writeInt(((Unit2) World.entities[slot]).armor);
                writeInt(((Unit2) World.entities[slot]).attackRange);
                writeInt(((Unit2) World.entities[slot]).projectileType);
                writeInt(((Unit2) World.entities[slot]).pendingTeam);
                writeBoolean(((Unit2) World.entities[slot]).hurt);
                writeBoolean(((Unit2) World.entities[slot]).retreating);
                writeByte(((Unit2) World.entities[slot]).idleCounter);
                writeByte(((Unit2) World.entities[slot]).moveStep);
                writeByte(((Unit2) World.entities[slot]).restTimer);
                writeBoolean(((Unit2) World.entities[slot]).active);
                writeInt(((Unit2) World.entities[slot]).moveTargetId);
                writeByte((byte) ((Unit2) World.entities[slot]).pad);
                writeInt(((Unit2) World.entities[slot]).idleTicks);
                writeByte((byte) ((Unit2) World.entities[slot]).kind);
                writeShort(((Unit2) World.entities[slot]).slot);
                writeBoolean(((Unit2) World.entities[slot]).paused);
                // The fixed part is 28 ints, 5 shorts, 2 longs, 7 booleans and 9 bytes. For
                // example, no state, 4 params and 4 bounds predict 4 × 32 + 2 × 9 + 32 = 178
                // bytes.
                int waypointCount = 0;
                int pathLength = 0;
                int queueLength = 0;
                if (((GameEntity) (Unit2) World.entities[slot]).state != null) {
                    waypointCount = ((GameEntity) (Unit2) World.entities[slot]).state.length;
                }
                if (((Unit2) World.entities[slot]).params != null) {
                    pathLength = ((Unit2) World.entities[slot]).params.length;
                }
                if (((Unit2) World.entities[slot]).bounds != null) {
                    queueLength = ((Unit2) World.entities[slot]).bounds.length;
                }
                // ints, shorts, booleans, longs and bytes written for this building
                sizes[index] = 4 * (28 + waypointCount + queueLength) + 2 * (5 + pathLength) + 7 + 16 + 9;
            }
        }
        byte[] buildingData = saveBuffer;
        saveBuffer = null;
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += sizes[i];
        }
        if (total != bufferPos) {
            SharedState.logValue(new StringBuffer().append("Different dimensions:  temp_counter:").append(total).append("   _pos:")
                    .append(bufferPos).toString());
            return;
        }
        resetBuffer();
        // 4 × (count + 1) covers the count and one size int per building, and the final 1 is the
        // spare byte the write check needs: 3 buildings of 178 bytes need 16 + 534 + 1 = 551
        // bytes.
        saveBuffer = new byte[4 * (count + 1) + total + 1];
        writeInt(count);
        if (count > 0) {
            int start = 0;
            int end = 0;
            int skipped = 0;
            for (int i = 0; i < count; i++) {
                end += sizes[i];
                writeInt(sizes[i]);
                for (int j = start; j < end; j++) {
                    saveBuffer[bufferPos++] = buildingData[j];
                }
                start = end;
            }
        }
        com.ea.sdk.GameUtils.saveRecord(buildingsRecordId, saveBuffer);
    }

    /**
     * Uses the same scheme for slots 160 to 445, writing only the fields common to every
     * GameEntity, with 265 bytes allowed per entity in the scratch pass.
     */
    static void saveEntities() {
        int count = 0;
        for (int slot = 160; slot < 446; slot++) {
            if (World.entityActive[slot] == 1) {
                count++;
            }
        }
        int[] sizes = new int[count];
        int maxEntitySize = 265;
        resetBuffer();
        saveBuffer = new byte[maxEntitySize * count];
        int index = -1;
        for (int slot = 160; slot < 446; slot++) {
            if (World.entityActive[slot] == 1) {
                index++;
                writeInt(slot);
                writeInt(World.entities[slot].type);
                writeShort((short) ((GameEntity) World.entities[slot]).posX);
                writeShort((short) ((GameEntity) World.entities[slot]).posY);
                writeInt(World.entities[slot].phase);
                writeInt(World.entities[slot]._flags);
                writeInt(World.entities[slot].spriteIndex);
                writeInt(World.entities[slot].spawnTimer);
                writeByte(((GameEntity) World.entities[slot]).direction);
                writeInt(World.entities[slot].score);
                writeInt(World.entities[slot].kind);
                writeInt(World.entities[slot].frameIndex);
                writeInt(World.entities[slot].id);
                writeInt(World.entities[slot].frameTimer);
                writeInt(World.entities[slot].animIndex);
                writeInt(World.entities[slot].timer);
                writeInt(World.entities[slot].messageId);
                if (((GameEntity) World.entities[slot]).params != null) {
                    writeInt(((GameEntity) World.entities[slot]).params.length);
                    for (int i = 0; i < ((GameEntity) World.entities[slot]).params.length; i++) {
                        writeShort(((GameEntity) World.entities[slot]).params[i]);
                    }
                } else {
                    writeInt(0);
                }
                if (((GameEntity) World.entities[slot]).state != null) {
                    writeInt(((GameEntity) World.entities[slot]).state.length);
                    for (int i = 0; i < ((GameEntity) World.entities[slot]).state.length; i++) {
                        writeInt(((GameEntity) World.entities[slot]).state[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(World.entities[slot].pad);
                writeInt(World.entities[slot].serial);
                int waypointCount = 0;
                int pathLength = 0;
                if (((GameEntity) World.entities[slot]).state != null) {
                    waypointCount = ((GameEntity) World.entities[slot]).state.length;
                }
                if (((GameEntity) World.entities[slot]).params != null) {
                    pathLength = ((GameEntity) World.entities[slot]).params.length;
                }
                // The fixed part is 18 ints, 2 shorts and 1 byte, 77 bytes in all; 3 params and no
                // state give 72 + 10 + 1 = 83.
                sizes[index] = 4 * (18 + waypointCount) + 2 * (2 + pathLength) + 0 + 0 + 1;
            }
        }
        byte[] entityData = saveBuffer;
        saveBuffer = null;
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += sizes[i];
        }
        if (total != bufferPos) {
            SharedState.logValue(new StringBuffer().append("Different dimensions:  temp_counter:").append(total).append("   _pos:")
                    .append(bufferPos).toString());
            return;
        }
        resetBuffer();
        saveBuffer = new byte[4 * (count + 1) + total + 1];
        writeInt(count);
        if (count > 0) {
            int start = 0;
            int end = 0;
            int skipped = 0;
            for (int i = 0; i < count; i++) {
                end += sizes[i];
                writeInt(sizes[i]);
                for (int j = start; j < end; j++) {
                    saveBuffer[bufferPos++] = entityData[j];
                }
                start = end;
            }
        }
        com.ea.sdk.GameUtils.saveRecord(entitiesRecordId, saveBuffer);
    }

    /**
     * Writes AI, path-finder, script and grid tables into a fixed 35578-byte buffer. The data is
     * 35574 bytes, 30720 of them the 120 × 256 pathData table, so the last write passes the check.
     */
    static void saveScripts() {
        int index = 0;
        int row = 0;
        int column = 0;
        int offset = 0;
        int total = 0;
        resetBuffer();
        saveBuffer = new byte[35578];
        writeInt(CaptureAi.ticks);
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 4; j++) {
                writeInt(CaptureAi.groupTable[i][j]);
            }
        }
        writeInt(CaptureAi.captureNode);
        writeBoolean(CaptureAi.regroupPending);
        writeBoolean(CaptureAi.autoCapture);
        for (int i = 0; i < 16; i++) {
            writeInt(CaptureAi.cooldowns[i]);
        }
        for (int i = 0; i < 720; i++) {
            writeShort(PathFinder.nodes[i]);
        }
        writeInt(PathFinder.head);
        writeInt(PathFinder.tail);
        for (int i = 0; i < 120; i++) {
            for (int j = 0; j < 256; j++) {
                writeByte(PathFinder.pathData[i][j]);
            }
        }
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 9; j++) {
                writeShort(ScriptRunner.slots[i][j]);
            }
        }
        for (int i = 0; i < 256; i++) {
            writeShort(ScriptRunner.valueStack[i]);
        }
        // Only entries 5 and 6 of each 19-int zone record are saved, for 32 zones; loadScripts
        // restores just those two.
        for (int i = 0; i < 32; i++) {
            writeInt(Grid.zoneData[i * 19 + 5]);
            writeInt(Grid.zoneData[i * 19 + 6]);
        }
        writeInt(Grid.zoneCount);
        for (int i = 0; i < 480; i++) {
            writeShort(Grid.markerData[i]);
        }
        com.ea.sdk.GameUtils.saveRecord(scriptsRecordId, saveBuffer);
    }

    /**
     * Writes 1289 bytes (321 ints, one byte and four booleans) into 1290. The single spare byte is
     * what lets the final int pass the write check, so a new field also means enlarging the buffer
     * by its size.
     */
    public static void saveProgress() {
        resetBuffer();
        saveBuffer = new byte[1290];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 2; j++) {
                writeInt(HudRenderer.requirements[i][j]);
            }
        }
        for (int i = 0; i < 90; i++) {
            writeInt(Grid.slotData[i]);
        }
        writeByte(Grid.pendingCount);
        writeInt(HudRenderer.progressValue);
        for (int i = 0; i < 16; i++) {
            writeInt(HudRenderer.hpValues[i]);
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 25; j++) {
                writeInt(TutorialManager.slots[i][j]);
            }
        }
        writeInt(HudRenderer.enabledMask);
        writeBoolean(GameMenu.inGame);
        writeBoolean(missionInProgress);
        writeBoolean(resumeMission);
        writeBoolean(World.levelReady);
        writeInt(World.campaignScore);
        com.ea.sdk.GameUtils.saveRecord(progressRecordId, saveBuffer);
    }

    /**
     * An empty record is logged and leaves every value unchanged; otherwise fields are read in
     * saveProgress's order.
     */
    public static void loadProgress() {
        if (com.ea.sdk.GameUtils.isRecordEmpty(progressRecordId)) {
            SharedState.logValue("Error _ID_PROGRESS");
            return;
        }
        saveBuffer = com.ea.sdk.GameUtils.loadRecord(progressRecordId);
        resetBuffer();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 2; j++) {
                HudRenderer.requirements[i][j] = readInt();
            }
        }
        for (int i = 0; i < 90; i++) {
            Grid.slotData[i] = readInt();
        }
        Grid.pendingCount = readByte();
        HudRenderer.progressValue = readInt();
        for (int i = 0; i < 16; i++) {
            HudRenderer.hpValues[i] = readInt();
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 25; j++) {
                TutorialManager.slots[i][j] = readInt();
            }
        }
        HudRenderer.enabledMask = readInt();
        GameMenu.inGame = readBoolean();
        missionInProgress = readBoolean();
        resumeMission = readBoolean();
        World.levelReady = readBoolean();
        World.campaignScore = readInt();
    }

    /**
     * Restores what saveMap wrote, in the same order, and logs the level that was read. An empty
     * record is logged and nothing changes.
     */
    public static void loadMap() {
        if (com.ea.sdk.GameUtils.isRecordEmpty(mapRecordId)) {
            SharedState.logValue("Error _ID_MAP");
            return;
        }
        saveBuffer = com.ea.sdk.GameUtils.loadRecord(mapRecordId);
        resetBuffer();
        World.currentLevel = readInt();
        SharedState.logValue(new StringBuffer().append(" _crt_level read as ").append(World.currentLevel).toString());
        loadingDoneTimer = readInt();
        frameCounter = readInt();
        missionClock = readInt();
        missionTicks = readInt();
        missionLimit = readInt();
        World.scriptsPaused = readBoolean();
        World.levelVariant = readInt();
        World.levelSub = readInt();
        World.score = readInt();
        World.bonus = readInt();
        World.playerCredits = readInt();
        World.aiCredits = readInt();
        World.playerPower = readInt();
        World.aiPower = readInt();
        World.playerUnitCount = readInt();
        World.team2UnitCount = readInt();
        World.aiUnitCount = readInt();
        World.team3UnitCount = readInt();
        World.playerUnitCap = readInt();
        World.team2UnitCap = readInt();
        World.aiUnitCap = readInt();
        World.allowedPowers = readInt();
        World.allowedUnits = readInt();
        World.enabledMask = readInt();
        World.levelFlags = readInt();
        World.hintMask = readInt();
        World.unlockFlags = readInt();
        for (int i = 0; i < 2; i++) {
            HudRenderer.barValues[i] = readInt();
        }
        World.selectedGroup = readInt();
        for (int i = 0; i < 7; i++) {
            World.actionSlots[i] = readInt();
        }
        for (int i = 0; i < 8; i++) {
            World.tickBuckets[i] = readInt();
        }
        World.lastTick = readLong();
        World.tickCounter = readInt();
        World.freezeCount = readInt();
        for (int i = 0; i < 10; i++) {
            World.levelCounters[i] = readInt();
        }
        World.scriptCounter = readInt();
        World.levelStarted = readBoolean();
        World.mode = readInt();
        World.modeFlag = readBoolean();
        GameController.scrollX = readInt();
        GameController.scrollY = readInt();
        GameController.state = readInt();
        GameController.targetScrollX = readInt();
        GameController.targetScrollY = readInt();
        GameController.scrollSpeed = readInt();
        GameController.maxScrollSpeed = readInt();
        GameController.dragOffsetX = readInt();
        GameController.dragOffsetY = readInt();
        GameController.shakeStep = readInt();
        // The player position is not stored; it is rebuilt as scroll plus drag offset, e.g. scroll
        // 100 and offset 16 give 116.
        PlayerController.playerX = GameController.scrollX + GameController.dragOffsetX;
        PlayerController.playerY = GameController.scrollY + GameController.dragOffsetY;
        // These fill the existing arrays, so the saved lengths must match the current TileMap
        // arrays.
        for (int i = 0; i < TileMap.tileData.length; i++) {
            TileMap.tileData[i] = readByte();
        }
        for (int i = 0; i < TileMap.collisionData.length; i++) {
            TileMap.collisionData[i] = readByte();
        }
    }

    /**
     * Restores unit slots 0–63 and the shared tables from the units record. Every unit slot is
     * marked inactive first and only the slots named in the record become active again. Each
     * unit's size int is read and ignored, because the fields are read directly in saveUnits'
     * order.
     */
    public static void loadUnits() {
        if (com.ea.sdk.GameUtils.isRecordEmpty(unitsRecordId)) {
            SharedState.logValue("Error _ID_UNITS");
            return;
        }
        saveBuffer = com.ea.sdk.GameUtils.loadRecord(unitsRecordId);
        resetBuffer();
        int index = 0;
        int row = 0;
        int column = 0;
        // The id counter is read before the slots are cleared; it was written as the record's
        // first short.
        GameEntity.idCounter = readShort();
        for (int slot = 0; slot < 64; slot++) {
            World.entityActive[slot] = 0;
        }
        // Generations for all 454 entities, in the order of saveUnits' second pass.
        for (int i = 0; i < 454; i++) {
            ((GameEntity) World.entities[i]).generation = readShort();
        }
        // The counts array is recreated with the saved length, so its size may differ from the one
        // it replaces.
        World.entityCounts = new int[readInt()];
        for (int i = 0; i < World.entityCounts.length; i++) {
            World.entityCounts[i] = readInt();
        }
        for (int team = 0; team < 4; team++) {
            for (int cell = 0; cell < 680; cell++) {
                World.buildQueues[team][cell] = readInt();
            }
        }
        for (int team = 0; team < 4; team++) {
            for (int item = 0; item < 17; item++) {
                World.buildTimers[team][item] = readInt();
            }
        }
        for (int team = 0; team < 4; team++) {
            for (int item = 0; item < 17; item++) {
                World.buildCounts[team][item] = readInt();
            }
        }
        World.queuedBuilds = readInt();
        // The unit count comes after the shared tables, as saveUnits' second pass wrote it.
        int count = readInt();
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                // record size, not needed when reading
                readInt();
                int slot = readInt();
                World.entityActive[slot] = 1;
                World.entities[slot].type = readInt();
                ((Unit) World.entities[slot]).type2 = readByte();
                ((GameEntity) World.entities[slot]).posX = readShort();
                ((GameEntity) World.entities[slot]).posY = readShort();
                World.entities[slot].phase = readInt();
                World.entities[slot]._flags = readInt();
                World.entities[slot].spriteIndex = readInt();
                World.entities[slot].spawnTimer = readInt();
                ((GameEntity) World.entities[slot]).direction = readByte();
                World.entities[slot].score = readInt();
                World.entities[slot].kind = readInt();
                World.entities[slot].frameIndex = readInt();
                // id was written as an int and is narrowed back to short.
                World.entities[slot].id = (short) readInt();
                World.entities[slot].frameTimer = readInt();
                World.entities[slot].animIndex = readInt();
                World.entities[slot].timer = readInt();
                World.entities[slot].messageId = readInt();
                // A length of 0 restores null, matching how a null array was written.
                int pathLength = readInt();
                if (pathLength > 0) {
                    ((GameEntity) World.entities[slot]).params = new short[pathLength];
                    for (int i = 0; i < pathLength; i++) {
                        ((GameEntity) World.entities[slot]).params[i] = readShort();
                    }
                } else {
                    ((GameEntity) World.entities[slot]).params = null;
                }
                int waypointCount = readInt();
                if (waypointCount > 0) {
                    ((GameEntity) World.entities[slot]).state = new int[waypointCount];
                    for (int i = 0; i < waypointCount; i++) {
                        ((GameEntity) World.entities[slot]).state[i] = readInt();
                    }
                } else {
                    ((GameEntity) World.entities[slot]).state = null;
                }
                World.entities[slot].pad = readInt();
                World.entities[slot].serial = readInt();
                ((Unit) World.entities[slot]).team = readByte();
                ((Unit) World.entities[slot]).targetX = readShort();
                ((Unit) World.entities[slot]).targetY = readShort();
                ((Unit) World.entities[slot]).waitTicks = readShort();
                ((Unit) World.entities[slot]).targetId = readInt();
                ((Unit) World.entities[slot]).cooldown = readInt();
                ((Unit) World.entities[slot]).attackRange = readInt();
                ((Unit) World.entities[slot]).attackPower = readInt();
                ((Unit) World.entities[slot]).attackType = readInt();
                ((Unit) World.entities[slot]).sightRange = readInt();
                ((Unit) World.entities[slot]).veteranLevel = readByte();
                ((Unit) World.entities[slot]).ownerSlot = readByte();
                ((Unit) World.entities[slot]).upgradeCharge = readInt();
                ((Unit) World.entities[slot]).upgradeLimit = readInt();
                ((Unit) World.entities[slot]).selectedFlag = readBoolean();
                ((Unit) World.entities[slot]).health = readShort();
                ((Unit) World.entities[slot]).maxHealth = readShort();
                ((Unit) World.entities[slot]).speed = readShort();
                ((Unit) World.entities[slot]).armor = readShort();
                ((Unit) World.entities[slot]).statusFlags = readByte();
                ((Unit) World.entities[slot]).moving = readBoolean();
                ((Unit) World.entities[slot]).attacking = readBoolean();
                ((Unit) World.entities[slot]).canAttack = readBoolean();
                ((Unit) World.entities[slot]).fast = readBoolean();
                ((Unit) World.entities[slot]).enraged = readBoolean();
                ((Unit) World.entities[slot]).regenRate = readByte();
                ((Unit) World.entities[slot]).maxEnergy = readInt();
                ((Unit) World.entities[slot]).moveDelay = readInt();
                ((Unit) World.entities[slot]).baseAttackRange = readInt();
                ((Unit) World.entities[slot]).chaseRange = readInt();
                ((Unit) World.entities[slot]).turretFlags = readInt();
                int passengers = readInt();
                if (passengers > 0) {
                    ((Unit) World.entities[slot]).drawChained = new int[passengers];
                    for (int i = 0; i < passengers; i++) {
                        ((Unit) World.entities[slot]).drawChained[i] = readInt();
                    }
                } else {
                    ((Unit) World.entities[slot]).drawChained = null;
                }
                ((Unit) World.entities[slot]).radius = readByte();
                ((Unit) World.entities[slot]).dirOffset = readInt();
                int orderCount = readInt();
                if (orderCount > 0) {
                    ((Unit) World.entities[slot]).waypoints = new byte[orderCount];
                    for (int i = 0; i < orderCount; i++) {
                        ((Unit) World.entities[slot]).waypoints[i] = readByte();
                    }
                } else {
                    ((Unit) World.entities[slot]).waypoints = null;
                }
                ((Unit) World.entities[slot]).pathId = readInt();
                ((Unit) World.entities[slot]).waypointIndex = readInt();
                ((Unit) World.entities[slot]).orderType = readInt();
                ((Unit) World.entities[slot]).shield = readShort();
                ((Unit) World.entities[slot]).shieldMax = readShort();
                ((Unit) World.entities[slot]).passiveReady = readBoolean();
                ((Unit) World.entities[slot]).dustTicks = readByte();
                ((Unit) World.entities[slot]).hitTimer = readByte();
                ((Unit) World.entities[slot]).attackCharge = readShort();
                ((Unit) World.entities[slot]).channelTicks = readShort();
                ((Unit) World.entities[slot]).damageBonus = readShort();
                ((Unit) World.entities[slot]).costReduction = readShort();
                ((Unit) World.entities[slot]).healAmount = readShort();
                ((Unit) World.entities[slot]).healThreshold = readShort();
                ((Unit) World.entities[slot]).auraA = readBoolean();
                ((Unit) World.entities[slot]).abilityId = readShort();
                ((Unit) World.entities[slot]).turretFrameTicks = readInt();
                ((Unit) World.entities[slot]).turretFrame = readInt();
                ((Unit) World.entities[slot]).animated = readBoolean();
                ((Unit) World.entities[slot]).abilityInterval = readShort();
                ((Unit) World.entities[slot]).facingOffset = readByte();
                ((Unit) World.entities[slot]).rank = readByte();
                ((Unit) World.entities[slot]).slotIndex = readByte();
                ((Unit) World.entities[slot]).abilityValue = readInt();
                ((Unit) World.entities[slot]).slowTicks = readShort();
                ((Unit) World.entities[slot]).turretSprite = readInt();
                ((Unit) World.entities[slot]).turretAnim = readInt();
                ((Unit) World.entities[slot]).chained = readBoolean();
                ((Unit) World.entities[slot]).poisoned = readBoolean();
                ((Unit) World.entities[slot]).buffed = readBoolean();
                ((Unit) World.entities[slot]).empowered = readBoolean();
                ((Unit) World.entities[slot]).channeling = readBoolean();
                ((Unit) World.entities[slot]).idleTimer = readShort();
                ((Unit) World.entities[slot]).poisonTicks = readShort();
                ((Unit) World.entities[slot]).moveDelayMax = readInt();
                ((Unit) World.entities[slot]).invulnerable = readBoolean();
                ((Unit) World.entities[slot]).hasEffect = readBoolean();
                Unit unit = (Unit) World.entities[slot];
                // Unit types 11 to 14 are also registered in World.leaders under their saved
                // team.
                if (unit.type2 == 11 || unit.type2 == 12 || unit.type2 == 13 || unit.type2 == 14) {
                    World.leaders[unit.team] = (Unit) World.entities[slot];
                }
            }
        }
    }

    /**
     * Restores slots 64–159 the same way loadUnits does. health and maxHealth were written as ints
     * and are narrowed to short, and team is narrowed to byte.
     */
    public static void loadBuildings() {
        if (com.ea.sdk.GameUtils.isRecordEmpty(buildingsRecordId)) {
            SharedState.logValue("Error _ID_BUILDINGS");
            return;
        }
        int index = 0;
        int row = 0;
        int column = 0;
        saveBuffer = com.ea.sdk.GameUtils.loadRecord(buildingsRecordId);
        resetBuffer();
        int count = readInt();
        for (int slot = 64; slot < 160; slot++) {
            World.entityActive[slot] = 0;
        }
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                readInt();
                int slot = readInt();
                World.entityActive[slot] = 1;
                ((Unit2) World.entities[slot]).type = readInt();
                ((Unit2) World.entities[slot]).unitType = readByte();
                ((Unit2) World.entities[slot]).posX = readShort();
                ((Unit2) World.entities[slot]).posY = readShort();
                ((Unit2) World.entities[slot]).phase = readInt();
                ((Unit2) World.entities[slot])._flags = readInt();
                ((Unit2) World.entities[slot]).spriteIndex = readInt();
                ((Unit2) World.entities[slot]).spawnTimer = readInt();
                ((Unit2) World.entities[slot]).direction = readByte();
                ((Unit2) World.entities[slot]).health = (short) readInt();
                ((Unit2) World.entities[slot]).team = (byte) readInt();
                ((Unit2) World.entities[slot]).frameIndex = readInt();
                ((Unit2) World.entities[slot]).maxHealth = (short) readInt();
                int pathLength = readInt();
                if (pathLength > 0) {
                    ((Unit2) World.entities[slot]).params = new short[pathLength];
                    for (int i = 0; i < pathLength; i++) {
                        ((Unit2) World.entities[slot]).params[i] = readShort();
                    }
                } else {
                    ((Unit2) World.entities[slot]).params = null;
                }
                int waypointCount = readInt();
                if (waypointCount > 0) {
                    ((GameEntity) (Unit2) World.entities[slot]).state = new int[waypointCount];
                    for (int i = 0; i < waypointCount; i++) {
                        ((GameEntity) (Unit2) World.entities[slot]).state[i] = readInt();
                    }
                } else {
                    ((GameEntity) (Unit2) World.entities[slot]).state = null;
                }
                ((Unit2) World.entities[slot]).linkedId = readInt();
                ((Unit2) World.entities[slot]).serial = readInt();
                ((Unit2) World.entities[slot]).frameTimer = readInt();
                ((Unit2) World.entities[slot]).animIndex = readInt();
                ((Unit2) World.entities[slot]).timer = readInt();
                ((Unit2) World.entities[slot]).targetId = readInt();
                // Unlike params and state, a length of 0 still allocates an empty bounds array,
                // which keeps it non-null for saveBuildings.
                int queueLength = readInt();
                ((Unit2) World.entities[slot]).bounds = new int[queueLength];
                for (int i = 0; i < queueLength; i++) {
                    ((Unit2) World.entities[slot]).bounds[i] = readInt();
                }
                ((Unit2) World.entities[slot]).variant = readByte();
                ((Unit2) World.entities[slot]).hitFlash = readByte();
                ((Unit2) World.entities[slot]).rangeMin = readShort();
                ((Unit2) World.entities[slot]).rangeMax = readShort();
                ((Unit2) World.entities[slot]).lastAttackTime = readLong();
                ((Unit2) World.entities[slot]).lastHitTime = readLong();
                ((Unit2) World.entities[slot]).armed = readBoolean();
                ((Unit2) World.entities[slot]).melee = readBoolean();
                ((Unit2) World.entities[slot]).dying = readBoolean();
                ((Unit2) World.entities[slot]).score = readInt();
                ((Unit2) World.entities[slot]).patience = readInt();
                ((Unit2) World.entities[slot]).damage = readInt();
                ((Unit2) World.entities[slot]).armor = readInt();
                ((Unit2) World.entities[slot]).attackRange = readInt();
                ((Unit2) World.entities[slot]).projectileType = readInt();
                ((Unit2) World.entities[slot]).pendingTeam = readInt();
                ((Unit2) World.entities[slot]).hurt = readBoolean();
                ((Unit2) World.entities[slot]).retreating = readBoolean();
                ((Unit2) World.entities[slot]).idleCounter = readByte();
                ((Unit2) World.entities[slot]).moveStep = readByte();
                ((Unit2) World.entities[slot]).restTimer = readByte();
                ((Unit2) World.entities[slot]).active = readBoolean();
                ((Unit2) World.entities[slot]).moveTargetId = readInt();
                ((Unit2) World.entities[slot]).pad = readByte();
                ((Unit2) World.entities[slot]).idleTicks = readInt();
                ((Unit2) World.entities[slot]).kind = readByte();
                ((Unit2) World.entities[slot]).slot = readShort();
                ((Unit2) World.entities[slot]).paused = readBoolean();
            }
        }
    }

    /**
     * Restores slots 160–445 with only the fields common to every GameEntity, after marking the
     * whole range inactive.
     */
    public static void loadEntities() {
        if (com.ea.sdk.GameUtils.isRecordEmpty(entitiesRecordId)) {
            SharedState.logValue("Error _ID_ENTITIES");
            return;
        }
        int index = 0;
        int row = 0;
        int column = 0;
        saveBuffer = com.ea.sdk.GameUtils.loadRecord(entitiesRecordId);
        resetBuffer();
        int count = readInt();
        for (int slot = 160; slot < 446; slot++) {
            World.entityActive[slot] = 0;
        }
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                readInt();
                int slot = readInt();
                World.entityActive[slot] = 1;
                World.entities[slot].type = readInt();
                ((GameEntity) World.entities[slot]).posX = readShort();
                ((GameEntity) World.entities[slot]).posY = readShort();
                World.entities[slot].phase = readInt();
                World.entities[slot]._flags = readInt();
                World.entities[slot].spriteIndex = readInt();
                World.entities[slot].spawnTimer = readInt();
                ((GameEntity) World.entities[slot]).direction = readByte();
                World.entities[slot].score = readInt();
                World.entities[slot].kind = readInt();
                World.entities[slot].frameIndex = readInt();
                World.entities[slot].id = (short) readInt();
                World.entities[slot].frameTimer = readInt();
                World.entities[slot].animIndex = readInt();
                World.entities[slot].timer = readInt();
                World.entities[slot].messageId = readInt();
                int pathLength = readInt();
                if (pathLength > 0) {
                    ((GameEntity) World.entities[slot]).params = new short[pathLength];
                    for (int i = 0; i < pathLength; i++) {
                        ((GameEntity) World.entities[slot]).params[i] = readShort();
                    }
                } else {
                    ((GameEntity) World.entities[slot]).params = null;
                }
                int waypointCount = readInt();
                if (waypointCount > 0) {
                    ((GameEntity) World.entities[slot]).state = new int[waypointCount];
                    for (int i = 0; i < waypointCount; i++) {
                        ((GameEntity) World.entities[slot]).state[i] = readInt();
                    }
                } else {
                    ((GameEntity) World.entities[slot]).state = null;
                }
                World.entities[slot].pad = readInt();
                World.entities[slot].serial = readInt();
            }
        }
    }

    /**
     * Reads in saveScripts' order. Partway through, it calls PathFinder.reset and reinitialises
     * ScriptRunner for World.currentLevel before the script slots and value stack are read, so the
     * saved values replace what init and loadScripts set. World.currentLevel must already hold the
     * saved level, as loadMap sets it.
     */
    public static void loadScripts() {
        int index = 0;
        if (com.ea.sdk.GameUtils.isRecordEmpty(scriptsRecordId)) {
            SharedState.logValue("Error _ID_AI_SCRIPT_TRIGGERS");
            return;
        }
        saveBuffer = com.ea.sdk.GameUtils.loadRecord(scriptsRecordId);
        resetBuffer();
        CaptureAi.ticks = readInt();
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 4; j++) {
                CaptureAi.groupTable[i][j] = readInt();
            }
        }
        CaptureAi.captureNode = readInt();
        CaptureAi.regroupPending = readBoolean();
        CaptureAi.autoCapture = readBoolean();
        for (int i = 0; i < 16; i++) {
            CaptureAi.cooldowns[i] = readInt();
        }
        SharedState.logValue(" // End MasterAI data ");
        for (int i = 0; i < 720; i++) {
            PathFinder.nodes[i] = readShort();
        }
        PathFinder.head = readInt();
        PathFinder.tail = readInt();
        for (int i = 0; i < 120; i++) {
            for (int j = 0; j < 256; j++) {
                PathFinder.pathData[i][j] = readByte();
            }
        }
        SharedState.logValue(" // Pathfinder data ");
        // Runs after the path-finder tables are read and before the script data.
        PathFinder.reset();
        ScriptRunner.init(World.currentLevel);
        ScriptRunner.loadScripts(World.currentLevel);
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 9; j++) {
                ScriptRunner.slots[i][j] = readShort();
            }
        }
        for (int i = 0; i < 256; i++) {
            ScriptRunner.valueStack[i] = readShort();
        }
        SharedState.logValue(" // End Script data ");
        for (int i = 0; i < 32; i++) {
            Grid.zoneData[i * 19 + 5] = readInt();
            Grid.zoneData[i * 19 + 6] = readInt();
        }
        Grid.zoneCount = readInt();
        for (int i = 0; i < 480; i++) {
            Grid.markerData[i] = readShort();
        }
        SharedState.logValue("End Load Scripts");
    }

    /**
     * Writes eight ints and three booleans, 35 bytes, into a 70-byte buffer; lastPlayedLevel comes
     * before selectedLevel, and loadSettings reads them in the same order.
     */
    public static void saveSettings() {
        bufferPos = 0;
        saveBuffer = new byte[70];
        writeInt(unlockedChapter);
        writeInt(unlockedLevel);
        writeInt(selectedChapter);
        writeInt(lastPlayedLevel);
        writeInt(selectedLevel);
        writeBoolean(tutorialEnabled);
        writeBoolean(autoSaveEnabled);
        writeBoolean(showIntro);
        writeInt(languageIndex);
        writeInt(gdiTreeUnlocked);
        writeInt(nodTreeUnlocked);
        com.ea.sdk.GameUtils.saveRecord(settingsRecordId, saveBuffer);
    }

    /**
     * An empty record leaves the defaults. Reading starts at the current bufferPos without
     * resetBuffer, so the cursor must already be 0 when this runs.
     */
    public static void loadSettings() {
        if (com.ea.sdk.GameUtils.isRecordEmpty(settingsRecordId)) {
            return;
        }
        saveBuffer = com.ea.sdk.GameUtils.loadRecord(settingsRecordId);
        unlockedChapter = readInt();
        unlockedLevel = readInt();
        selectedChapter = readInt();
        lastPlayedLevel = readInt();
        selectedLevel = readInt();
        tutorialEnabled = readBoolean();
        autoSaveEnabled = readBoolean();
        showIntro = readBoolean();
        languageIndex = readInt();
        gdiTreeUnlocked = readInt();
        nodTreeUnlocked = readInt();
        // For example, gdiTreeUnlocked 0x05 and nodTreeUnlocked 0x03 give unlockFlags 0x0305.
        World.unlockFlags = gdiTreeUnlocked | nodTreeUnlocked << 8;
    }

    /**
     * Key mask 4144 applies the selected language, stores it in languageIndex and starts loading
     * (state 2). Key mask 513 moves up and mask 32770 moves down, both wrapping: with 5 languages,
     * up from 0 gives 4 and down from 4 gives 0.
     */
    public static void updateLanguageSelect() {
        if (com.ea.sdk.GameCanvas.isKeyPressed(4144)) {
            com.ea.sdk.GameUtils.setLanguage(GameMenu.selectedIndex);
            languageIndex = GameMenu.selectedIndex;
            setGameState(2);
        } else if (com.ea.sdk.GameCanvas.isKeyPressed(513)) {
            if (--GameMenu.selectedIndex < 0) {
                GameMenu.selectedIndex = GameMenu.itemCount - 1;
            }
        } else if (com.ea.sdk.GameCanvas.isKeyPressed(32770)) {
            GameMenu.selectedIndex = (GameMenu.selectedIndex + 1) % GameMenu.itemCount;
        }
    }

    /**
     * Centres the list vertically, e.g. a 240 screen, 16-pixel lines and 5 languages start at 120
     * - 40 = 80. The selected entry is drawn in font 7 and the rest in font 0. The prompt shows
     * string 1 of the selected language.
     */
    public static void drawLanguageSelect(com.ea.sdk.SdkGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        com.ea.sdk.GameUtils.setFont(fonts[0]);
        int lineHeight = com.ea.sdk.GameUtils.getLineHeight();
        int y = (screenHeight >> 1) - (lineHeight * GameMenu.itemCount >> 1);
        for (int language = 0; language < GameMenu.itemCount; language++) {
            com.ea.sdk.GameUtils.getLanguageString(language, 0, textBuffer);
            if (language == GameMenu.selectedIndex) {
                com.ea.sdk.GameUtils.setFont(fonts[7]);
                com.ea.sdk.GameUtils.drawString(textBuffer, screenWidth >> 1, y, 17);
                com.ea.sdk.GameUtils.setFont(fonts[0]);
            } else {
                com.ea.sdk.GameUtils.drawString(textBuffer, screenWidth >> 1, y, 1);
            }
            y += lineHeight;
        }
        HudRenderer.drawPrompt(com.ea.sdk.GameUtils.getLanguageString(GameMenu.selectedIndex, 1, textBuffer), true, 0, false, false, 0);
    }

    /**
     * Cheats are on only when the Enable-Cheats property reads ON after trimming and ignoring
     * case; a missing property or any exception leaves them off. All bits and the input ring are
     * then cleared.
     */
    public static void initCheats() {
        try {
            String setting = SDKMIDlet.readProperty("Enable-Cheats");
            if (setting != null) {
                cheatsEnabled = setting.trim().toUpperCase().equals("ON");
            } else {
                cheatsEnabled = false;
            }
        } catch (Exception e) {
            cheatsEnabled = false;
        }
        activeCheats = 0;
        for (int i = 0; i < 10; i++) {
            cheatInput[i] = '\0';
        }
        cheatInputPos = 0;
    }

    /**
     * Does nothing while cheats are off. Otherwise it counts the display timer down, then checks
     * the codes only on updates where at least one digit key is pressed.
     */
    public static void updateCheats() {
        if (!cheatsEnabled) {
            return;
        }
        if (cheatDisplayTimer > 0) {
            cheatDisplayTimer--;
        }
        // any digit key
        if (com.ea.sdk.GameCanvas.isKeyPressed(130944)) {
            // Digit d uses mask 128 << d, so digits 0–9 span 128 to 65536 and add up to the 130944
            // tested above. Several digits pressed in one update are stored in ascending order.
            for (int digit = 0; digit < 10; digit++) {
                if (com.ea.sdk.GameCanvas.isKeyPressed(128 << digit)) {
                    cheatInput[cheatInputPos++] = (char) (48 + digit);
                    if (cheatInputPos >= 10) {
                        cheatInputPos = 0;
                    }
                }
            }
            // compare the last typed digits of the ring buffer with each code
            for (int cheat = 0; cheat < 10; cheat++) {
                com.ea.sdk.SdkString code = cheatCodes[cheat];
                int length = code.length();
                int offset = 0;
                int pos;
                // The code is compared from its last character backwards against the latest
                // entries of the ring; + 10 keeps the index non-negative. After typing 1, 3, 3, 7
                // from slot 0, cheatInputPos is 4: position 3 reads slot 3 ('7') and position 0
                // reads slot 0 ('1'), so pos ends at -1 and code "1337" matches.
                for (pos = length - 1; pos >= 0 && code.charAt(pos) == cheatInput[(cheatInputPos - (length - pos) + 10) % 10]; pos--) {}
                if (pos == -1) {
                    cheatDisplayTimer = 20;
                    toggleCheat(cheat);
                }
            }
        }
    }

    /**
     * While the timer runs, all ten names are listed from y 5, 20 pixels apart, with active ones
     * in font 0 and inactive ones in font 1.
     */
    public static void drawCheats(com.ea.sdk.SdkGraphics g) {
        if (!cheatsEnabled) {
            return;
        }
        if (cheatDisplayTimer > 0) {
            int y = 5;
            for (int cheat = 0; cheat < 10; cheat++) {
                if (isCheatActive(cheat)) {
                    com.ea.sdk.GameUtils.setFont(fonts[0]);
                    com.ea.sdk.GameUtils.drawString(cheatNames[cheat], 3, y, 0);
                } else {
                    com.ea.sdk.GameUtils.setFont(fonts[1]);
                    com.ea.sdk.GameUtils.drawString(cheatNames[cheat], 3, y, 0);
                }
                y += 20;
            }
        }
    }

    /**
     * Always false while cheats are disabled, whatever bits activeCheats holds.
     */
    public static boolean isCheatActive(int cheat) {
        if (!cheatsEnabled) {
            return false;
        }
        return (activeCheats & 1 << cheat) != 0;
    }

    /**
     * Clears the bit without running any effect, and does nothing while cheats are disabled.
     */
    public static void clearCheat(int cheat) {
        if (!cheatsEnabled) {
            return;
        }
        activeCheats &= ~(1 << cheat);
    }

    /**
     * Flips the bit of the given cheat. Cheats 3 and 5 get no effect here beyond their bit.
     */
    public static void toggleCheat(int cheat) {
        activeCheats ^= 1 << cheat;
        // The effects below run for every cheat whose bit is set after the flip, not only for the
        // one toggled: while cheat 6 is set, toggling any other cheat adds another 300000 to both
        // credit counts.
        if (isCheatActive(0)) {
            unlockedChapter = 5;
            unlockedLevel = 11;
        }
        if (isCheatActive(1) && gameState == 5) {
            com.ea.sdk.GameCanvas.setKeyState(2);
            World.endLevel(0);
        }
        if (isCheatActive(2) && gameState == 5) {
            com.ea.sdk.GameCanvas.setKeyState(2);
            World.endLevel(1);
        }
        if (isCheatActive(6)) {
            World.playerCredits += 300000;
            World.aiCredits += 300000;
        }
        // Any toggle turns fog off and reveals the whole map while cheat 4 is set, and turns fog
        // back on while it is clear.
        if (isCheatActive(4)) {
            fogEnabled = false;
            World.revealRect(0, 0, TileMap.mapTileWidth, TileMap.mapTileHeight);
        } else if (!isCheatActive(4)) {
            fogEnabled = true;
        }
        // Cheats 7, 8 and 9 act only when they are the one being toggled; 7 and 8 flip their World
        // flag on every toggle.
        if (cheat == 7) {
            World.instantBuild = !World.instantBuild;
        }
        if (cheat == 8) {
            World.freeBuild = !World.freeBuild;
        }
        // The tree values are logged in binary before and after being set to 255, and
        // allowedPowers is set to 65535.
        if (cheat == 9) {
            SharedState.logValue(new StringBuffer().append("_gdiTreeUnlocked : ").append(Integer.toBinaryString(gdiTreeUnlocked))
                    .append("   _nodTreeUnlocked : ").append(Integer.toBinaryString(nodTreeUnlocked)).toString());
            gdiTreeUnlocked = 255;
            nodTreeUnlocked = 255;
            SharedState.logValue(new StringBuffer().append("_gdiTreeUnlocked : ").append(Integer.toBinaryString(gdiTreeUnlocked))
                    .append("   _nodTreeUnlocked : ").append(Integer.toBinaryString(nodTreeUnlocked)).toString());
            World.allowedPowers = 65535;
        }
    }

    /**
     * Looks the string up into the shared textBuffer, so the text is valid only until the next
     * lookup.
     */
    public static int drawWrappedText(int stringId, int x, int y, int width, int anchor, Object font) {
        com.ea.sdk.GameUtils.getString(stringId, textBuffer);
        return drawWrappedText(textBuffer, x, y, width, anchor, font);
    }

    /**
     * Sets the font first so that wrapping and line height are measured with it.
     */
    public static int drawWrappedText(com.ea.sdk.SdkString text, int x, int y, int width, int anchor, Object font) {
        com.ea.sdk.GameUtils.setFont(font);
        return drawWrappedText(text, x, y, width, anchor);
    }

    // returns the height of the drawn text
    public static int drawWrappedText(com.ea.sdk.SdkString text, int x, int y, int width, int anchor) {
        // For example, text wrapping to 3 lines with a 14-pixel line height returns 42. lineBreaks
        // is replaced by wrapText's result and reused on the next call.
        lineBreaks = com.ea.sdk.GameUtils.wrapText(text, lineBreaks, width, (short) 124);
        com.ea.sdk.GameUtils.drawWrappedText(text, lineBreaks, 1, lineBreaks[0], x, y, anchor);
        return lineBreaks[0] * com.ea.sdk.GameUtils.getLineHeight();
    }

    /**
     * Menu states 4 and 6 use sensitivity offset 30 on both axes of the BlackBerry active screen.
     */
    public static void setMenuTrackball() {
        UiApplication.getUiApplication().getActiveScreen().setTrackballSensitivityXOffset(30);
        UiApplication.getUiApplication().getActiveScreen().setTrackballSensitivityYOffset(30);
    }

    /**
     * Play (state 5) uses sensitivity offset 100 on both axes.
     */
    public static void setGameTrackball() {
        UiApplication.getUiApplication().getActiveScreen().setTrackballSensitivityXOffset(100);
        UiApplication.getUiApplication().getActiveScreen().setTrackballSensitivityYOffset(100);
    }
}
