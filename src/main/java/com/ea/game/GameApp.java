package com.ea.game;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import net.rim.device.api.ui.UiApplication;

/**
 * Runs the top-level state machine held in gameState. It also owns the screen layout values, the
 * record-store save and load code, and the cheat input. All state is static, and the constructor
 * only records the canvas and the single instance.
 */
public class GameApp implements LayoutConstants, com.ea.sdk.GameHandler, com.ea.sdk.KeyHandler
{
    public static com.ea.sdk.MutableText versionText;
    /**
     * The layout values below are computed once here. updateLayout recomputes them whenever
     * checkScreenSize sees a new canvas size, so a formula changed here has to change there too.
     */
    static int screenWidth = com.ea.sdk.Device.getScreenWidth();
    static int screenHeight = com.ea.sdk.Device.getScreenHeight();
    static int viewMarginX = 0;
    /**
     * Height of the band at the top of the screen that is left out of the game view.
     * checkScreenSize resets it to 28 as well.
     */
    static int viewMarginY = 28;
    static int viewWidth = GameApp.screenWidth - GameApp.viewMarginX;
    static int viewHeight = GameApp.screenHeight - GameApp.viewMarginY;
    /**
     * Tiles needed to cover the view, rounded up, plus one spare column. Example: viewWidth 320
     * gives 320/32 = 10 columns, plus 1 makes 11, for a 352-pixel buffer.
     */
    static int tileColumns = (GameApp.viewWidth + 32 - 1) / 32 + 1;
    /**
     * Rows are rounded up and get three spare. Example: screenHeight 240 gives viewHeight 212.
     * ceil(212/32) = 7, plus 3 makes 10 rows, for a 320-pixel buffer.
     */
    static int tileRows = (GameApp.viewHeight + 32 - 1) / 32 + 3;
    static int bufferWidth = GameApp.tileColumns * 32;
    static int bufferHeight = GameApp.tileRows * 32;
    static int mapViewWidth = GameApp.viewWidth;
    static int mapViewHeight = GameApp.viewHeight;
    /**
     * The right-hand column starts 30 pixels from the right edge, and panelTextX sits 47 pixels to
     * the left of it.
     */
    static int rightColumnX = GameApp.screenWidth - 30;
    static int rightColumnInnerX = GameApp.rightColumnX + 1;
    static int rightIconX = GameApp.screenWidth - 25;
    static int rightLabelX = GameApp.screenWidth - 38;
    /**
     * Number of 39-pixel rows that fit below a 99-pixel header with 20 pixels left at the bottom.
     * Example: screenHeight 240 gives 121/39 = 3 rows, menuRowsHeight 117, and menuBottomY 99 +
     * 117 - 39 + 14 = 191.
     */
    static int menuRowCount = (GameApp.screenHeight - 99 - 20) / 39;
    static int menuRowsHeight = 39 * GameApp.menuRowCount;
    static int menuBottomY = 99 + GameApp.menuRowsHeight - 39 + 14;
    static int panelTextX = GameApp.rightColumnX - 14 - 10 - 23;
    static int loadingAreaHeight = 35;
    static int loadingTextY = GameApp.screenHeight + 5 - GameApp.loadingAreaHeight;
    static int loadingBarY = GameApp.screenHeight - GameApp.loadingAreaHeight;
    /**
     * The view grows by 64 pixels, two 32-pixel tiles, in each dimension.
     */
    static int extendedViewWidth = GameApp.viewWidth + 64;
    static int extendedViewHeight = GameApp.viewHeight + 64;
    static int viewThirdHeight = GameApp.viewHeight / 3;
    static int topOverscan = 64 - GameApp.viewMarginY;
    static int viewWidthInset = GameApp.viewWidth - 40;
    static int bottomTextY = GameApp.screenHeight - 20;
    static int loadingCounter = 0;
    static int loadingHintIndex = 0;
    /**
     * Indexed by loadingHintIndex, which is chosen when state 8 is entered.
     */
    static int[] loadingHintIds = {1, 14, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 27};
    /**
     * centerY sits 40 pixels above the true vertical middle.
     */
    static short centerX = (short) (GameApp.screenWidth >> 1);
    static short centerY = (short) ((GameApp.screenHeight >> 1) - 40);
    /**
     * The two buttons sit 30 pixels left and 35 pixels right of the horizontal center.
     */
    static int leftButtonX = (GameApp.screenWidth >> 1) - 30;
    static int rightButtonX = (GameApp.screenWidth >> 1) + 30 + 5;
    public static com.ea.sdk.SoundPlayer soundPlayer;
    static com.ea.sdk.GameCanvas canvas;
    public static GameApp instance;
    public static Object[] fonts;
    private static com.ea.sdk.ImageData[] extraFontImages;
    private static com.ea.sdk.ImageData[] mainFontImages;
    public static com.ea.sdk.MutableText textBuffer = new com.ea.sdk.MutableText("");
    public static int gameState;
    public static boolean missionInProgress;
    public static boolean resumeMission = false;
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * Filled by wrapText. Entry 0 is read as the number of lines.
     */
    public static short[] lineBreaks = new short[128];
    static int loadingStep;
    static int loadingStepCount;
    static int loadingDoneTimer;
    static int frameCounter = 0;
    static int drawCounter = 0;
    private static long lastStateTime;
    static boolean throttleLoading = false;
    static int unlockedChapter = 0;
    static int unlockedLevel = -1;
    static int selectedChapter = 0;
    static int selectedLevel = -1;
    static int lastPlayedLevel = 0;
    public static boolean showIntro = true;
    static boolean soundEnabled = false;
    static boolean alternateTrack = false;
    static boolean gameStarted = false;
    static int missionClock = 0;
    static int missionTicks = 0;
    static int missionLimit = 0;
    static boolean tutorialEnabled = true;
    static boolean autoSaveEnabled = true;
    static boolean introConfirmed = false;
    static int languageIndex = -1;
    static int blinkTimer = 0;
    static boolean soundPromptAnswered = false;
    static boolean fogEnabled = true;
    // record store ids
    public static int settingsRecordId = 1;
    /**
     * The ids run consecutively from settingsRecordId: map 2, units 3, buildings 4, entities 5,
     * scripts 6, progress 7. Changing one id shifts every id after it.
     */
    public static int mapRecordId = GameApp.settingsRecordId + 1;
    public static int unitsRecordId = GameApp.mapRecordId + 1;
    public static int buildingsRecordId = GameApp.unitsRecordId + 1;
    public static int entitiesRecordId = GameApp.buildingsRecordId + 1;
    public static int scriptsRecordId = GameApp.entitiesRecordId + 1;
    public static int progressRecordId = GameApp.scriptsRecordId + 1;
    /**
     * Shared by every save and load routine, together with the cursor bufferPos. Each routine
     * replaces the array and rewinds the cursor, so only one save or load can run at a time. The
     * read and write helpers always act on whichever array is current.
     */
    public static byte[] saveBuffer = new byte[70];
    private static int bufferPos = 0;
    public static int gdiTreeUnlocked = 0;
    public static int nodTreeUnlocked = 0;
    public static boolean loadingComplete = false;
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
    static int deviceTier = 3;
    static int deviceSubTier = 0;
    static int _flags = 0;
    /**
     * Cheat i is typed as cheatCodes[i] and shown as cheatNames[i], and its bit in activeCheats is
     * 1 << i. Both arrays hold ten entries to match the loops in updateCheats, drawCheats and
     * initCheats.
     */
    public static com.ea.sdk.MutableText[] cheatCodes = {new com.ea.sdk.MutableText("1234"), new com.ea.sdk.MutableText("2345"), new com.ea.sdk.MutableText("3456"),
            new com.ea.sdk.MutableText("1337"), new com.ea.sdk.MutableText("4567"), new com.ea.sdk.MutableText("4321"), new com.ea.sdk.MutableText("8765"),
            new com.ea.sdk.MutableText("7654"), new com.ea.sdk.MutableText("6543"), new com.ea.sdk.MutableText("5432")};
    public static com.ea.sdk.MutableText[] cheatNames = {new com.ea.sdk.MutableText("UNLOCK_ALL_LEVELS"), new com.ea.sdk.MutableText("INSTANT_WIN"),
            new com.ea.sdk.MutableText("INSTANT_LOOSE"), new com.ea.sdk.MutableText("GOD_MODE"), new com.ea.sdk.MutableText("REVEAL_MAP"),
            new com.ea.sdk.MutableText("SHOW ALL ACHIVEMENTS"), new com.ea.sdk.MutableText("GIVE MONEY"), new com.ea.sdk.MutableText("INSTANT_BUILD"),
            new com.ea.sdk.MutableText("INSTANT_RESEARCH"), new com.ea.sdk.MutableText("ALL_ABILITIES")};
    public static boolean cheatsEnabled = false;
    /**
     * Ring buffer of the last ten digits typed. cheatInputPos is the next write position.
     */
    public static char[] cheatInput = new char[10];
    public static int cheatInputPos;
    public static int cheatDisplayTimer;
    public static int activeCheats;

    /**
     * Only stores the canvas and the instance. Everything else is set up by startup, which update
     * calls from state 0.
     */
    public GameApp(com.ea.sdk.GameCanvas canvas) {
        GameApp.canvas = canvas;
        instance = this;
        GameMenu.moreGames = new MoreGames();
    }

    public void init() {
        // State 0 makes the first update call run startup on the game loop.
        setGameState(0);
    }

    /**
     * Loads fonts, sound, the language header and menu sprites, reads settings and cheats, then
     * enters the splash state (1). It is called only from update in state 0.
     */
    public void startup() {
        SpriteLoader.initialize();
        String version = SDKMIDlet.getProperty("MIDlet-Version");
        versionText = new com.ea.sdk.MutableText(version);
        fonts = new Object[8];
        // Three ids give the three images used for fonts 5 to 7. All three share one glyph data
        // block, as fonts 0 to 4 share theirs.
        int[] extraFontIds = {-1, 8, 9};
        byte[] extraFontData = com.ea.sdk.ResourceStream.loadBytes(12);
        extraFontImages = com.ea.sdk.ResourceStream.loadImages(7, extraFontIds);
        fonts[5] = com.ea.sdk.Engine.createFont(extraFontImages[0], extraFontData);
        fonts[6] = com.ea.sdk.Engine.createFont(extraFontImages[1], extraFontData);
        fonts[7] = com.ea.sdk.Engine.createFont(extraFontImages[2], extraFontData);
        int[] mainFontIds = {-1, 1, 2, 3, 4};
        byte[] mainFontData = com.ea.sdk.ResourceStream.loadBytes(10);
        mainFontImages = com.ea.sdk.ResourceStream.loadImages(0, mainFontIds);
        fonts[0] = com.ea.sdk.Engine.createFont(mainFontImages[0], mainFontData);
        fonts[1] = com.ea.sdk.Engine.createFont(mainFontImages[1], mainFontData);
        fonts[2] = com.ea.sdk.Engine.createFont(mainFontImages[2], mainFontData);
        fonts[3] = com.ea.sdk.Engine.createFont(mainFontImages[3], mainFontData);
        fonts[4] = com.ea.sdk.Engine.createFont(mainFontImages[4], mainFontData);
        Debug.setFont(fonts[0]);
        soundPlayer = com.ea.sdk.SoundPlayer.getInstance();
        soundPlayer.setListener(this);
        soundPlayer.setChannelCount(1);
        // Language header read from the /hdr resource. countLanguages sets how many entries the
        // language list offers.
        byte[] header = new byte[1024];
        try {
            InputStream stream = getClass().getResourceAsStream("/hdr");
            stream.read(header);
            stream.close();
            Object reference = null;
        } catch (IOException e) {
            Debug.log("READING HDR FAILES");
        }
        GameMenu.languageCount = com.ea.sdk.Engine.countLanguages(header);
        Object reference = null;
        GameMenu.init();
        SpriteLoader.loadCoreSprites();
        SpriteLoader.loadMenuSprites();
        MathUtil.scratch = new int[1034];
        GameMenu.initMenus();
        // -1 matches no case in setGameState's leave switch, so the move to the splash state runs
        // only the enter step.
        gameState = -1;
        setGameState(1);
        loadingStep = 0;
        loadingStepCount = 12;
        loadingDoneTimer = 0;
        unlockedChapter = 0;
        unlockedLevel = -1;
        selectedChapter = 0;
        selectedLevel = -1;
        loadSettings();
        initCheats();
        // Start time of the splash, checked in state 1.
        lastStateTime = System.currentTimeMillis();
        updateLayout();
    }

    public byte[] loadData(int id) {
        return com.ea.sdk.ResourceStream.loadBytes(id);
    }

    /**
     * Called every update. The layout is recomputed only when the canvas size changed or force is
     * set. The margins are reset to their fixed values before the view size is derived from the
     * new screen size.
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
     * Recomputes every size-dependent value from screenWidth, screenHeight, viewWidth and
     * viewHeight, so callers must set those first.
     */
    public static void updateLayout() {
        tileColumns = (viewWidth + 32 - 1) / 32 + 1;
        tileRows = (viewHeight + 32 - 1) / 32 + 3;
        bufferWidth = tileColumns * 32;
        bufferHeight = tileRows * 32;
        mapViewWidth = viewWidth;
        mapViewHeight = screenHeight;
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
        menuRowCount = (screenHeight - 99 - 20) / 39;
        menuRowsHeight = 39 * menuRowCount;
        menuBottomY = 99 + menuRowsHeight - 39 + 14;
        centerX = (short) (screenWidth >> 1);
        centerY = (short) ((screenHeight >> 1) - 40);
        leftButtonX = (screenWidth >> 1) - 30;
        rightButtonX = (screenWidth >> 1) + 30 + 5;
    }

    /**
     * Volume moves in steps of 10 within 0..100 and is sent to the player at once.
     */
    public static void handleVolumeKeys() {
        if (com.ea.sdk.GameCanvas.wasPressed(2097152) && volume < 100) {
            volume += 10;
            soundPlayer = com.ea.sdk.SoundPlayer.getInstance();
            soundPlayer.setVolume(volume);
        }
        if (com.ea.sdk.GameCanvas.wasPressed(4194304) && volume > 0) {
            volume -= 10;
            soundPlayer = com.ea.sdk.SoundPlayer.getInstance();
            soundPlayer.setVolume(volume);
        }
    }

    public static void preUpdate() {}

    /**
     * Runs one frame of the current state. Any exception is logged and the rest of the frame is
     * dropped, so a failing state runs again next frame. frameCounter advances only on frames that
     * reach the end; the early returns and exceptions skip it.
     */
    public void update(long now) {
        try {
            preUpdate();
            // The screen size is checked before the state runs, so this frame's layout matches the
            // canvas.
            checkScreenSize(false);
            handleVolumeKeys();
            updateCheats();
            switch (gameState) {
                case 0:
                    startup();
                    GameMenu.onStartup();
                    break;
                case 1:
                    // The splash stays up for at least 3000 ms before language detection.
                    if (now - lastStateTime > 3000L) {
                        int language = com.ea.sdk.Engine.detectLanguage(languageIndex);
                        // With no detected language, the game goes to the language list (13) with
                        // language 0 preselected and applied.
                        if (language < 0) {
                            GameMenu.selectedLanguage = 0;
                            setGameState(13);
                            lastStateTime = now;
                            com.ea.sdk.Engine.setLanguage(GameMenu.selectedLanguage);
                        } else {
                            com.ea.sdk.Engine.setLanguage(language);
                            languageIndex = language;
                            setGameState(gameState + 1);
                            lastStateTime = now;
                        }
                    }
                    // The splash image is released as soon as loading starts, freeing memory
                    // before the load steps allocate.
                    if (gameState == 2) {
                        SpriteLoader.splashImage = null;
                        System.gc();
                    }
                    break;
                case 2:
                    // With all steps done, the full bar is held for 40 updates before moving on to
                    // the sound prompt (3).
                    if (loadingStep == loadingStepCount) {
                        loadingDoneTimer++;
                        if (loadingDoneTimer == 40) {
                            setGameState(gameState + 1);
                        }
                        break;
                    }
                    // One load step runs per update, so the bar can repaint between steps. With
                    // throttleLoading set or deviceTier 10, a step runs only when loadingStep is
                    // divisible by neither 3 nor 5.
                    if (!throttleLoading && deviceTier != 10 || loadingStep % 3 != 0 && loadingStep % 5 != 0) {
                        loadNextStep();
                    }
                    break;
                case 3:
                    updateSoundPrompt();
                    break;
                case 4:
                    // Key mask 1048576 returns from any submenu to the root menu 0. The return
                    // skips the menu update and the frame counter for this frame.
                    if (com.ea.sdk.GameCanvas.wasPressed(1048576) && GameMenu.currentMenu != 0) {
                        GameMenu.openMenu(0);
                        return;
                    }
                    GameMenu.updateMenu();
                    if (GameMenu.moreGamesDone) {
                        GameMenu.moreGamesDone = false;
                    }
                    break;
                case 5:
                    updateGame();
                    break;
                case 6:
                    // Same as state 4, but with the pause menu 3 as the root.
                    if (com.ea.sdk.GameCanvas.wasPressed(1048576) && GameMenu.currentMenu != 3) {
                        GameMenu.openMenu(3);
                        return;
                    }
                    GameMenu.updateMenu();
                    break;
                case 7:
                    GameMenu.updateMenu();
                    break;
                case 8:
                    // Level loading uses the same throttle as state 2. A failing step is logged
                    // with its number and loading carries on.
                    if (!throttleLoading && deviceTier != 10 || loadingStep % 3 != 0 && loadingStep % 5 != 0) {
                        try {
                            World.loadLevelStep(World.currentLevel, loadingStep);
                        } catch (Exception e) {
                            Debug.log(new StringBuffer().append("_loadingStatus : ").append(loadingStep).toString());
                            e.printStackTrace();
                        }
                    }
                    // At step 11 the level is loaded and the game waits for key mask 4112. A new
                    // game finishes the map with true, starts play in state 5 and sets the
                    // tutorial to step 1. A saved game finishes with false and moves to step 12 to
                    // restore the mission. The mission clock reset and the music below run on
                    // every update while the step stays at 11.
                    if (loadingStep == 11) {
                        loadingComplete = true;
                        if (!GameMenu.loadSavedGame) {
                            if (com.ea.sdk.GameCanvas.wasPressed(4112)) {
                                TileMap.finishLoading(true);
                                setGameState(5);
                                Hud.tutorialStep = 1;
                            }
                        } else if (com.ea.sdk.GameCanvas.wasPressed(4112)) {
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
                            soundPlayer.setVolume(volume);
                            soundPlayer.play(24);
                            soundPlayer.setVolume(volume);
                        }
                    }
                    // Restoring a saved game. setGameState(5) runs first, and later gameState is
                    // assigned directly, which skips setGameState's enter steps for 4 and 7, so
                    // menu 0 is not opened over the chosen menu. The breaks leave the switch
                    // before loadSavedGame is cleared, so it stays set on those paths.
                    if (loadingStep == 12 && GameMenu.loadSavedGame) {
                        setGameState(5);
                        if (resumeMission) {
                            if (missionInProgress) {
                                // A positive level property 20 plays that cutscene before any
                                // menu.
                                if (World.getLevelProperty(World.currentLevel, 20) > 0) {
                                    Cutscene.play(World.getLevelProperty(World.currentLevel, 20), false, false);
                                    break;
                                }
                                if (World.briefingSeen) {
                                    GameMenu.openMenu(24);
                                    gameState = 4;
                                    break;
                                }
                                GameMenu.openMenu(6);
                                gameState = 4;
                                break;
                            }
                            GameMenu.closeMenu();
                            GameMenu.openMenu(26);
                            gameState = 7;
                            break;
                        }
                        GameMenu.loadSavedGame = false;
                    }
                    break;
                case 9:
                    // State 9 only waits for loadingStep 10, then enters state 10.
                    if (loadingStep == 10) {
                        setGameState(10);
                    }
                    break;
                case 11:
                    GameMenu.updateMenu();
                    break;
                case 13:
                    updateLanguageSelect();
                    break;
                default:
                    break;
            }
            frameCounter++;
        } catch (Exception e) {
            Debug.logError("Exception on update:", e);
        }
    }

    /**
     * The whole canvas is cleared each frame. The overlay, the state's screen and finally the
     * cheat list are drawn over it, so the cheat list is always on top. State 6 draws the game
     * underneath its menu. An exception is logged and leaves the frame partly drawn.
     */
    public void paint(com.ea.sdk.Graphics g) {
        try {
            clearScreen(g, 0);
            com.ea.sdk.Engine.setGraphics(g);
            Overlay.draw(g);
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
                    GameMenu.drawMenu(g);
                    break;
                case 5:
                    drawGame(g);
                    break;
                case 6:
                    drawGame(g);
                    GameMenu.drawMenu(g);
                    break;
                case 7:
                    GameMenu.drawMenu(g);
                    break;
                case 8:
                    drawLoading(g);
                    break;
                case 9:
                    drawLoading(g);
                    break;
                case 11:
                    GameMenu.drawMenu(g);
                    break;
                case 13:
                    drawLanguageSelect(g);
                    break;
                default:
                    break;
            }
            drawCheats(g);
        } catch (Exception e) {
            Debug.logError("Exception on draw:", e);
        }
    }

    /**
     * A touch drag in progress is dropped so it does not continue with stale coordinates. Music
     * stops, and errors from the player are ignored. A cutscene in state 1 or 2 is moved to state
     * 3 with a transition, and play (5) switches to the pause menu (6).
     */
    public void pause() {
        Camera.dragging = false;
        Camera.touchStartX = -1;
        Camera.touchStartY = -1;
        Camera.touchId = -1;
        Hud.dragState = 0;
        try {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
        } catch (Exception e) {}
        if (World.cutsceneState > 0 && World.cutsceneState < 3) {
            MathUtil.transitionActive = true;
            MathUtil.transitionReverse = false;
            MathUtil.transitionType = 8;
            World.cutsceneState = 3;
            World.cutscenePlaying = false;
        }
        if (gameState == 5) {
            setGameState(6);
        }
    }

    /**
     * Waits 500 ms on the calling thread, then restarts music. Menu and loading states (4, 9, 10)
     * get track 23. Play and pause (5, 6) get track 25 or 24, chosen by alternateTrack. Every
     * start sets the volume both before and after play.
     */
    public void resume() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {}
        if (soundEnabled && (gameState == 4 || gameState == 9 || gameState == 10)) {
            soundPlayer.setLoopCount(-1);
            soundPlayer.setVolume(volume);
            soundPlayer.play(23);
            soundPlayer.setVolume(volume);
        }
        if (soundEnabled && (gameState == 5 || gameState == 6)) {
            if (alternateTrack) {
                soundPlayer.setLoopCount(-1);
                soundPlayer.setVolume(volume);
                soundPlayer.play(25);
                soundPlayer.setVolume(volume);
            } else {
                soundPlayer.setLoopCount(-1);
                soundPlayer.setVolume(volume);
                soundPlayer.play(24);
                soundPlayer.setVolume(volume);
            }
        }
    }

    /**
     * Only settings are saved on exit. The mission and progress records are written only by their
     * own save calls.
     */
    public void destroy() {
        saveSettings();
        soundPlayer.stop();
    }

    void drawSplash(com.ea.sdk.Graphics g) {
        g.drawImage(SpriteLoader.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
    }

    /**
     * Before an answer, key mask 64 turns sound off and 32 turns it on. Either one starts the fade
     * and notifies the menu. After the answer the intro runs until key mask 4112 sets
     * introConfirmed, which moves on to the next state. introConfirmed is never cleared here.
     */
    public static void updateSoundPrompt() {
        if (!soundPromptAnswered) {
            if (com.ea.sdk.GameCanvas.wasPressed(64)) {
                soundEnabled = false;
                soundPromptAnswered = true;
                MathUtil.startTransition(false, 8, true);
                GameMenu.onSoundChosen();
            } else if (com.ea.sdk.GameCanvas.wasPressed(32)) {
                soundEnabled = true;
                soundPromptAnswered = true;
                MathUtil.startTransition(false, 8, true);
                GameMenu.onSoundChosen();
            }
        } else {
            MathUtil.updateTransition();
            if (com.ea.sdk.GameCanvas.wasPressed(4112)) {
                introConfirmed = true;
            }
            GameMenu.updateIntro();
        }
        if (introConfirmed) {
            setGameState(gameState + 1);
        }
        GameMenu.updateFade();
    }

    public static void drawSoundPrompt(com.ea.sdk.Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameApp.screenWidth, screenHeight);
        if (soundPromptAnswered) {
            drawLoadingBar(g);
            // the prompt text blinks: shown for 14 frames, hidden for 2
            if (blinkTimer < 14) {
                blinkTimer++;
                com.ea.sdk.Engine.setFont(fonts[0]);
                com.ea.sdk.Engine.loadString(15, textBuffer);
                int width = GameApp.screenWidth;
                GameMenu.lineBreaks = com.ea.sdk.Engine.wrapText(textBuffer, GameMenu.lineBreaks, width, (short) 124);
                // More than one wrapped line draws each line; a single line is drawn with one text
                // call at the same anchor.
                if (GameMenu.lineBreaks[0] > 1) {
                    com.ea.sdk.Engine.drawLines(textBuffer, GameMenu.lineBreaks, 1, GameMenu.lineBreaks[0], GameApp.screenWidth >> 1, screenHeight - 30, 33);
                } else {
                    com.ea.sdk.Engine.drawText(textBuffer, GameApp.screenWidth >> 1, screenHeight - 30, 33);
                }
            } else if (blinkTimer < 16) {
                blinkTimer++;
            } else {
                blinkTimer = 0;
            }
            GameMenu.drawSoftkeys(g, false);
            MathUtil.drawTransition(g);
        } else if (!soundPromptAnswered) {
            com.ea.sdk.Engine.setFont(fonts[5]);
            com.ea.sdk.Engine.loadString(19, textBuffer);
            com.ea.sdk.Engine.drawText(textBuffer, GameApp.screenWidth >> 1, screenHeight >> 1, 17);
            SpriteLoader.sprites[40].drawFrame(0, 0, screenHeight - 27, 0, 0);
            Hud.drawSoftkey(19, false, 0, false, false, 0);
            Hud.drawSoftkey(21, true, 0, false, false, 0);
        }
    }

    /**
     * Runs on key events, apart from the update loop. In state 5, key masks 64, 524288 and 1048576
     * open the pause menu through setGameState(6).
     */
    public void keyPressed(int key, long time) {
        // Keys reach the more-games screen only while menu 2 shows it. A result of 1 marks it done
        // for the menu update.
        if (GameMenu.moreGames != null && GameMenu.currentMenu == 2 && GameMenu.moreGames.isActive() && GameMenu.moreGames.handleKey(key) == 1) {
            GameMenu.moreGamesDone = true;
        }
        switch (gameState) {
            case 5:
                // While a transition runs, any key except 64 switches to input mode 0.
                if (MathUtil.transitionTimer > 0 && key != 64) {
                    com.ea.sdk.GameCanvas.setInputMode(0);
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

    private void updateGame() {
        World.update();
    }

    private void drawGame(com.ea.sdk.Graphics g) {
        World.draw(g);
        com.ea.sdk.Engine.setFont(fonts[0]);
    }

    /**
     * Once the tile buffer exists it serves as the backdrop; before that the screen is blacked
     * out.
     */
    private void drawLoading(com.ea.sdk.Graphics g) {
        if (TileMap.bufferImage != null) {
            g.drawImage(TileMap.bufferImage, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (loadingStep != loadingStepCount) {
            if (gameState == 8) {}
            com.ea.sdk.Engine.setFont(fonts[0]);
            // Shows string 15 once the level has loaded and string 18 while it is still loading.
            if (loadingComplete) {
                com.ea.sdk.Engine.loadString(15, textBuffer);
            } else {
                com.ea.sdk.Engine.loadString(18, textBuffer);
            }
            com.ea.sdk.Engine.drawText(textBuffer, screenWidth >> 1, loadingTextY, 17);
            if (gameState == 8) {
                GameMenu.drawHint(g, loadingHintIds[loadingHintIndex], false);
            }
        }
        if (!loadingComplete) {
            drawLoadingBar(g);
        }
    }

    /**
     * Draws a 3-pixel strip clipped to the steps done. stepWidth gets 1 added so that all steps
     * together reach at least the screen width. Example: width 320 with 12 steps gives 320/12 + 1
     * = 27, so step 5 clips at 6 × 27 = 162 and step 11 at 324. A loadingStep of -1 draws the full
     * strip.
     */
    static void drawLoadingBar(com.ea.sdk.Graphics g) {
        int barWidth = 58;
        int barHeight = 12;
        // Outside level loading, and once sound has been chosen, the softkeys are on and the menu
        // is off.
        if (gameState != 8 && soundPromptAnswered) {
            GameMenu.setSoftkeysEnabled(true);
            GameMenu.setMenuEnabled(false);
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
            // Restores the full clip for the drawing that follows.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Runs the leave step of the current state, then the enter step of newState, and only then
     * stores newState. The enter code therefore still sees the old state in gameState. Case 4
     * relies on this to keep the music running when arriving from 3 or 10.
     */
    static void setGameState(int newState) {
        // leave the current state
        switch (gameState) {
            case 4:
                GameMenu.closeMenu();
                break;
            case 6:
                GameMenu.closeMenu();
                // Leaving the pause menu restores input mode 2; entering play sets mode 5 again.
                com.ea.sdk.GameCanvas.setInputMode(2);
                break;
            case 11:
                GameMenu.closeMenu();
                break;
            default:
                break;
        }
        // enter the new state
        switch (newState) {
            case 2:
                {
                    com.ea.sdk.Engine.loadTextPack(1);
                    break;
                }
            case 3:
                MathUtil.startTransition(true, 1, true);
                MathUtil.updateTransition();
                break;
            case 4:
                {
                    setMenuTrackball();
                    com.ea.sdk.Engine.loadTextPack(16);
                    if (gameState != 3 && gameState != 10 && soundEnabled) {
                        soundPlayer.stop();
                        soundPlayer.setLoopCount(-1);
                        soundPlayer.setVolume(volume);
                        soundPlayer.play(23);
                        soundPlayer.setVolume(volume);
                    }
                    SpriteLoader.sprites[9].setAnimation(0);
                    GameMenu.openMenu(0);
                    break;
                }
            case 5:
                setGameTrackball();
                com.ea.sdk.GameCanvas.setInputMode(5);
                break;
            case 6:
                setMenuTrackball();
                Camera.dragging = false;
                Camera.touchStartX = -1;
                Camera.touchStartY = -1;
                Camera.touchId = -1;
                Hud.dragState = 0;
                com.ea.sdk.GameCanvas.setInputMode(2);
                GameMenu.openMenu(3);
                break;
            case 7:
                GameMenu.menuSelection = 0;
                // With a mission in progress, menu 18 opens instead of the root menu.
                if (missionInProgress) {
                    GameMenu.openMenu(18);
                    break;
                }
                GameMenu.openMenu(0);
                break;
            case 8:
                // Entering a level load stops the music and clears the load flags. It picks the
                // hint (fixed for levels 0 and 1, random otherwise), resets scroll and mission,
                // and rewinds the step counter read by state 8 and the bar.
                soundPlayer.stop();
                loadingCounter = 0;
                loadingComplete = false;
                if (World.currentLevel == 0) {
                    loadingHintIndex = 0;
                } else if (World.currentLevel == 1) {
                    loadingHintIndex = 1;
                } else {
                    loadingHintIndex = MathUtil.random(0, 20);
                }
                MapView.scrollX = 0;
                MapView.scrollY = 0;
                World.resetMission();
                loadingStep = 0;
                World.elapsedTicks = 0;
                com.ea.sdk.GameCanvas.setInputMode(2);
                break;
            case 9:
                loadingStep = 0;
                com.ea.sdk.GameCanvas.setInputMode(2);
                break;
            case 11:
                GameMenu.openMenu(12);
                break;
            case 12:
                GameMenu.openMenu(13);
                break;
            default:
                break;
        }
        gameState = newState;
    }

    /**
     * Fills the whole canvas at the size stored by checkScreenSize, not just the view area.
     */
    private void clearScreen(com.ea.sdk.Graphics g, int color) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(color);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Runs one boot loading step per call. Memory is collected before and after each step, and
     * unused resources are released, to free memory between steps. loadingStep always advances,
     * even for steps with no case.
     */
    public static void loadNextStep() {
        System.gc();
        switch (loadingStep) {
            case 0:
                World.clearEntities();
                World.clearGrids();
                World.clearQueues();
                TileMap.bufferImage = com.ea.sdk.Engine.createImage(bufferWidth, bufferHeight);
                TileMap.bufferGraphics = TileMap.bufferImage.getGraphics();
                TileMap.bufferGraphics.setColor(0);
                TileMap.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                // There is no level during boot. Step 10 passes the same -1 to PathFinder.
                World.currentLevel = -1;
                World.spawnTileX = 2;
                World.spawnTileY = 2;
                SpriteLoader.sprites[27]._flags |= 0x403;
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
                // Steps 1 to 9 each load one sprite through SpriteLoader.loadNextSprite.
                SpriteLoader.loadNextSprite();
                break;
            case 10:
                PathFinder.loadZones(-1);
                PathFinder.loadLinks(-1);
                ScriptEngine.resetTriggers();
                ScriptEngine.resetVariables();
                ScriptEngine.resetTimers();
                ScriptEngine.resetEvents();
                MathUtil.resetEffects();
                break;
            case 11:
                {
                    MasterAi.init();
                    Records.init();
                    MathUtil.setSeed(System.currentTimeMillis());
                    com.ea.sdk.Engine.loadTextPack(2);
                    break;
                }
            default:
                break;
        }
        loadingStep++;
        com.ea.sdk.ResourceStream.releaseUnused();
        System.gc();
    }

    public static void resetBuffer() {
        bufferPos = 0;
    }

    // values are stored little-endian in saveBuffer
    public static void writeInt(int value) {
        // Every writer checks for space first. If the value does not fit, it drops the whole value
        // and logs a line; nothing partial is written. The check uses >=, so a multi-byte write
        // needs one byte beyond its own end. For example, a 4-byte int at position 66 of a 70-byte
        // buffer is refused. The buffers below are sized with spare bytes for this. Example: 300
        // is stored as 0x2C 0x01 0x00 0x00.
        if (bufferPos + 4 >= saveBuffer.length) {
            Debug.log(new StringBuffer().append("int BUFFER_SIZE too small!").append(bufferPos).toString());
            return;
        }
        for (int i = 0; i < 4; i++) {
            saveBuffer[bufferPos++] = (byte) (value & 0xff);
            value >>= 8;
        }
    }

    public static void writeBoolean(boolean value) {
        if (bufferPos >= saveBuffer.length) {
            Debug.log("bool BUFFER_SIZE too small!");
            return;
        }
        saveBuffer[bufferPos++] = (byte) (value ? 1 : 0);
    }

    public static void writeShort(short value) {
        if (bufferPos + 2 >= saveBuffer.length) {
            Debug.log(new StringBuffer().append("short BUFFER_SIZE too small!").append(bufferPos).toString());
            return;
        }
        for (int i = 0; i < 2; i++) {
            saveBuffer[bufferPos++] = (byte) (value & 0xff);
            value >>= 8;
        }
    }

    public static void writeLong(long value) {
        if (bufferPos + 8 >= saveBuffer.length) {
            Debug.log(new StringBuffer().append("long BUFFER_SIZE too small!").append(bufferPos).toString());
            return;
        }
        for (int i = 0; i < 8; i++) {
            saveBuffer[bufferPos++] = (byte) (int) (value & 0xffL);
            value >>= 8;
        }
    }

    public static void writeByte(byte value) {
        if (bufferPos >= saveBuffer.length) {
            Debug.log(new StringBuffer().append("int BUFFER_SIZE too small!").append(bufferPos).toString());
            return;
        }
        saveBuffer[bufferPos++] = value;
    }

    /**
     * The readers mirror the writers' byte order and end checks. Past the end they return 0 or
     * false without moving the cursor, so a short record yields zeros for its trailing fields.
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

    public static boolean readBoolean() {
        if (bufferPos >= saveBuffer.length) {
            return false;
        }
        return saveBuffer[bufferPos++] == 1;
    }

    public static short readShort() {
        if (bufferPos + 2 >= saveBuffer.length) {
            return 0;
        }
        // The bytes are combined with compound addition on a short, so the result keeps its sign.
        // Bytes 0xFE 0xFF give -2.
        short value = 0;
        for (int i = 0; i < 2; i++) {
            value += (saveBuffer[bufferPos++] & 0xff) << i * 8;
        }
        return value;
    }

    public static byte readByte() {
        if (bufferPos >= saveBuffer.length) {
            return 0;
        }
        return saveBuffer[bufferPos++];
    }

    /**
     * Record layout: 287 bytes of fixed fields (69 ints, one long and three booleans), then one
     * byte per tile and per fog cell, then one spare byte for the end check. loadMap reads the
     * same fields in the same order.
     */
    static void saveMap() {
        saveBuffer = new byte[287 + (TileMap.tileData.length + TileMap.fogData.length) + 1];
        resetBuffer();
        writeInt(World.currentLevel);
        writeInt(loadingDoneTimer);
        writeInt(frameCounter);
        writeInt(missionClock);
        writeInt(missionTicks);
        writeInt(missionLimit);
        writeBoolean(World.missionStarted);
        writeInt(World.mapWidth);
        writeInt(World.mapHeight);
        writeInt(World.spawnTileX);
        writeInt(World.spawnTileY);
        writeInt(World.playerCredits);
        writeInt(World.aiCredits);
        writeInt(World.powerLevel);
        writeInt(World.powerUsage);
        writeInt(World.unitCount);
        writeInt(World.buildingCount);
        writeInt(World.killCount);
        writeInt(World.lossCount);
        writeInt(World.harvestedTotal);
        writeInt(World.spentTotal);
        writeInt(World.missionTime);
        writeInt(World.abilitiesUnlocked);
        writeInt(World.selectedAbility);
        writeInt(World.abilityCooldown);
        writeInt(World.superweaponTimer);
        writeInt(World.superweaponCharge);
        writeInt(World.techTreeUnlocked);
        for (int i = 0; i < 2; i++) {
            writeInt(Hud.teamStats[i]);
        }
        writeInt(World.objectiveState);
        for (int i = 0; i < 7; i++) {
            writeInt(World.objectiveFlags[i]);
        }
        for (int i = 0; i < 8; i++) {
            writeInt(World.objectiveCounters[i]);
        }
        writeLong(World.missionStartTime);
        writeInt(World.difficulty);
        writeInt(World.elapsedTicks);
        for (int i = 0; i < 10; i++) {
            writeInt(World.missionTimers[i]);
        }
        writeInt(World.messageIndex);
        writeBoolean(World.cutscenePlaying);
        writeInt(World.cutsceneState);
        writeBoolean(World.cutsceneSkipped);
        writeInt(MapView.scrollX);
        writeInt(MapView.scrollY);
        writeInt(MapView.zoom);
        writeInt(MapView.minX);
        writeInt(MapView.minY);
        writeInt(MapView.maxX);
        writeInt(MapView.maxY);
        writeInt(MapView.offsetX);
        writeInt(MapView.offsetY);
        writeInt(MapView.shakeTimer);
        for (int i = 0; i < TileMap.tileData.length; i++) {
            writeByte(TileMap.tileData[i]);
        }
        for (int i = 0; i < TileMap.fogData.length; i++) {
            writeByte(TileMap.fogData[i]);
        }
        com.ea.sdk.Engine.saveRecord(mapRecordId, saveBuffer);
    }

    /**
     * Works in two passes. The first writes every used unit slot (0..63) into a scratch buffer of
     * 604 bytes per unit and predicts each unit's size. If the predicted total differs from the
     * bytes written, nothing is saved; a dropped write is caught this way too. The second pass
     * builds the record in this order: entity counter, posX of the first 454 entities, selection,
     * team grid, production queues and timers, next entity id, unit count, then each unit as a
     * size int followed by its bytes.
     */
    static void saveUnits() {
        int count = 0;
        for (int slot = 0; slot < 64; slot++) {
            if (World.slotUsed[slot] == 1) {
                count++;
            }
        }
        int[] sizes = new int[count];
        int maxUnitSize = 604;
        Object reference = null;
        resetBuffer();
        saveBuffer = new byte[maxUnitSize * count];
        int index = -1;
        for (int slot = 0; slot < 64; slot++) {
            if (World.slotUsed[slot] == 1) {
                index++;
                writeInt(slot);
                writeInt(World.entities[slot].kind);
                writeByte(((Unit) World.entities[slot]).unitType);
                writeShort(((Entity) World.entities[slot]).posX);
                writeShort(((Entity) World.entities[slot]).posY);
                writeInt(World.entities[slot].state);
                writeInt(World.entities[slot]._flags);
                writeInt(World.entities[slot].destX);
                writeInt(World.entities[slot].destY);
                writeByte(((Entity) World.entities[slot]).facing);
                writeInt(World.entities[slot].health);
                writeInt(World.entities[slot].owner);
                writeInt(World.entities[slot].animFrame);
                writeInt(World.entities[slot].maxHealth);
                writeInt(World.entities[slot].speed);
                writeInt(World.entities[slot].direction);
                writeInt(World.entities[slot].stateTimer);
                writeInt(World.entities[slot].targetId);
                if (((Entity) World.entities[slot]).path != null) {
                    writeInt(((Entity) World.entities[slot]).path.length);
                    for (int i = 0; i < ((Entity) World.entities[slot]).path.length; i++) {
                        writeShort(((Entity) World.entities[slot]).path[i]);
                    }
                } else {
                    writeInt(0);
                }
                if (((Entity) World.entities[slot]).waypoints != null) {
                    writeInt(((Entity) World.entities[slot]).waypoints.length);
                    for (int i = 0; i < ((Entity) World.entities[slot]).waypoints.length; i++) {
                        writeInt(((Entity) World.entities[slot]).waypoints[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(World.entities[slot].attackerId);
                writeInt(World.entities[slot].groupId);
                writeByte(((Unit) World.entities[slot]).specialSlot);
                writeShort(((Unit) World.entities[slot]).moveTargetX);
                writeShort(((Unit) World.entities[slot]).moveTargetY);
                writeShort(((Unit) World.entities[slot]).moveProgress);
                writeInt(((Unit) World.entities[slot]).attackTargetId);
                writeInt(((Unit) World.entities[slot]).attackCooldown);
                writeInt(((Unit) World.entities[slot]).attackRange);
                writeInt(((Unit) World.entities[slot]).weaponDamage);
                writeInt(((Unit) World.entities[slot]).armor);
                writeInt(((Unit) World.entities[slot]).sightRange);
                writeByte(((Unit) World.entities[slot]).veterancy);
                writeByte(((Unit) World.entities[slot]).stance);
                writeInt(((Unit) World.entities[slot]).experience);
                writeInt(((Unit) World.entities[slot]).kills);
                writeBoolean(((Unit) World.entities[slot]).selected);
                writeShort(((Unit) World.entities[slot]).formationX);
                writeShort(((Unit) World.entities[slot]).formationY);
                writeShort(((Unit) World.entities[slot]).guardX);
                writeShort(((Unit) World.entities[slot]).guardY);
                writeByte(((Unit) World.entities[slot]).order);
                writeBoolean(((Unit) World.entities[slot]).moving);
                writeBoolean(((Unit) World.entities[slot]).attacking);
                writeBoolean(((Unit) World.entities[slot]).guarding);
                writeBoolean(((Unit) World.entities[slot]).retreating);
                writeBoolean(((Unit) World.entities[slot]).cloaked);
                writeByte(((Unit) World.entities[slot]).cargoCount);
                writeInt(((Unit) World.entities[slot]).cargoValue);
                writeInt(((Unit) World.entities[slot]).harvestTimer);
                writeInt(((Unit) World.entities[slot]).harvestTargetId);
                writeInt(((Unit) World.entities[slot]).homeBuildingId);
                writeInt(((Unit) World.entities[slot]).repairTimer);
                if (((Unit) World.entities[slot]).passengerIds != null) {
                    writeInt(((Unit) World.entities[slot]).passengerIds.length);
                    for (int i = 0; i < ((Unit) World.entities[slot]).passengerIds.length; i++) {
                        writeInt(((Unit) World.entities[slot]).passengerIds[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeByte(((Unit) World.entities[slot]).passengerCount);
                writeInt(((Unit) World.entities[slot]).transportId);
                if (((Unit) World.entities[slot]).queuedOrders != null) {
                    writeInt(((Unit) World.entities[slot]).queuedOrders.length);
                    for (int i = 0; i < ((Unit) World.entities[slot]).queuedOrders.length; i++) {
                        writeByte(((Unit) World.entities[slot]).queuedOrders[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(((Unit) World.entities[slot]).orderTargetId);
                writeInt(((Unit) World.entities[slot]).orderX);
                writeInt(((Unit) World.entities[slot]).orderY);
                writeShort(((Unit) World.entities[slot]).lastTileX);
                writeShort(((Unit) World.entities[slot]).lastTileY);
                writeBoolean(((Unit) World.entities[slot]).pathBlocked);
                writeByte(((Unit) World.entities[slot]).pathRetries);
                writeByte(((Unit) World.entities[slot]).waitTicks);
                writeShort(((Unit) World.entities[slot]).aimX);
                writeShort(((Unit) World.entities[slot]).aimY);
                writeShort(((Unit) World.entities[slot]).projectileX);
                writeShort(((Unit) World.entities[slot]).projectileY);
                writeShort(((Unit) World.entities[slot]).impactX);
                writeShort(((Unit) World.entities[slot]).impactY);
                writeBoolean(((Unit) World.entities[slot]).firing);
                writeShort(((Unit) World.entities[slot]).turretAngle);
                writeInt(((Unit) World.entities[slot]).reloadTimer);
                writeInt(((Unit) World.entities[slot]).burstCount);
                writeBoolean(((Unit) World.entities[slot]).deployed);
                writeShort(((Unit) World.entities[slot]).deployTimer);
                writeByte(((Unit) World.entities[slot]).abilityType);
                writeByte(((Unit) World.entities[slot]).abilityState);
                writeByte(((Unit) World.entities[slot]).abilityCharges);
                writeInt(((Unit) World.entities[slot]).abilityCooldown);
                writeShort(((Unit) World.entities[slot]).abilityRadius);
                writeInt(((Unit) World.entities[slot]).stunTimer);
                writeInt(((Unit) World.entities[slot]).burnTimer);
                writeBoolean(((Unit) World.entities[slot]).stunned);
                writeBoolean(((Unit) World.entities[slot]).burning);
                writeBoolean(((Unit) World.entities[slot]).healing);
                writeBoolean(((Unit) World.entities[slot]).disabled);
                writeBoolean(((Unit) World.entities[slot]).dying);
                writeShort(((Unit) World.entities[slot]).spawnX);
                writeShort(((Unit) World.entities[slot]).spawnY);
                writeInt(((Unit) World.entities[slot]).respawnTimer);
                writeBoolean(((Unit) World.entities[slot]).invulnerable);
                writeBoolean(((Unit) World.entities[slot]).scripted);
                // Predicted size of this unit, for the total check below. Example: a unit with no
                // path, waypoints, passengers or queued orders takes 4 × 43 + 2 × 22 + 15 + 14 =
                // 245 bytes. Any field added to or removed from the writes above must change this
                // sum.
                int waypointCount = 0;
                int pathLength = 0;
                int passengers = 0;
                int orderCount = 0;
                if (((Entity) World.entities[slot]).waypoints != null) {
                    waypointCount = ((Entity) World.entities[slot]).waypoints.length;
                }
                if (((Entity) World.entities[slot]).path != null) {
                    pathLength = ((Entity) World.entities[slot]).path.length;
                }
                if (((Unit) World.entities[slot]).passengerIds != null) {
                    passengers = ((Unit) World.entities[slot]).passengerIds.length;
                }
                if (((Unit) World.entities[slot]).queuedOrders != null) {
                    orderCount = ((Unit) World.entities[slot]).queuedOrders.length;
                }
                // ints, shorts, booleans and bytes written for this unit
                sizes[index] = 4 * (43 + waypointCount + passengers) + 2 * (22 + pathLength) + 15 + 0 + (14 + orderCount);
            }
        }
        byte[] unitData = saveBuffer;
        saveBuffer = null;
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += sizes[i];
        }
        if (total != bufferPos) {
            Debug.log(new StringBuffer().append("[RMS] Different dimensions:  temp_counter:").append(total).append("   _pos:")
                    .append(bufferPos).toString());
            return;
        }
        resetBuffer();
        // 908 bytes hold the 454 position shorts, 10880 bytes hold the 4 × 680 grid ints, and the
        // trailing 2 covers the counter short.
        saveBuffer = new byte[908 + 4 * (272 + World.selectedIds.length + 1) + 10880 + 4 * (count + 1) + total + 2 + 4 + 1];
        writeShort(Entity.entityCounter);
        // Each of the first 454 entity slots must hold an object here, used or not.
        for (int i = 0; i < 454; i++) {
            writeShort(((Entity) World.entities[i]).posX);
        }
        writeInt(World.selectedIds.length);
        for (int i = 0; i < World.selectedIds.length; i++) {
            writeInt(World.selectedIds[i]);
        }
        for (int team = 0; team < 4; team++) {
            for (int cell = 0; cell < 680; cell++) {
                writeInt(World.teamGrid[team][cell]);
            }
        }
        for (int team = 0; team < 4; team++) {
            for (int item = 0; item < 17; item++) {
                writeInt(World.productionQueues[team][item]);
            }
        }
        for (int team = 0; team < 4; team++) {
            for (int item = 0; item < 17; item++) {
                writeInt(World.productionTimers[team][item]);
            }
        }
        writeInt(World.nextEntityId);
        writeInt(count);
        if (count > 0) {
            int start = 0;
            int end = 0;
            int skipped = 0;
            for (int i = 0; i < count; i++) {
                end += sizes[i];
                writeInt(sizes[i]);
                // Copies the unit's bytes from the scratch buffer. start and end walk through it
                // in the order the units were written.
                for (int j = start; j < end; j++) {
                    saveBuffer[bufferPos++] = unitData[j];
                }
                start = end;
            }
        }
        com.ea.sdk.Engine.saveRecord(unitsRecordId, saveBuffer);
    }

    /**
     * Uses the same two-pass scheme as saveUnits, for building slots 64..159, with 352 bytes of
     * scratch per building. The record is the count, then a size int and the bytes for each
     * building.
     */
    static void saveBuildings() {
        int count = 0;
        for (int slot = 64; slot < 160; slot++) {
            if (World.slotUsed[slot] == 1) {
                count++;
            }
        }
        int[] sizes = new int[count];
        int maxBuildingSize = 352;
        resetBuffer();
        saveBuffer = new byte[maxBuildingSize * count];
        int index = -1;
        for (int slot = 64; slot < 160; slot++) {
            if (World.slotUsed[slot] == 1) {
                index++;
                writeInt(slot);
                writeInt(((Building) World.entities[slot]).kind);
                writeByte(((Building) World.entities[slot]).buildingType);
                writeShort(((Building) World.entities[slot]).posX);
                writeShort(((Building) World.entities[slot]).posY);
                writeInt(((Building) World.entities[slot]).state);
                writeInt(((Building) World.entities[slot])._flags);
                writeInt(((Building) World.entities[slot]).destX);
                writeInt(((Building) World.entities[slot]).destY);
                writeByte(((Building) World.entities[slot]).facing);
                writeInt(((Building) World.entities[slot]).health);
                writeInt(((Building) World.entities[slot]).owner);
                writeInt(((Building) World.entities[slot]).animFrame);
                writeInt(((Building) World.entities[slot]).maxHealth);
                if (((Building) World.entities[slot]).path != null) {
                    writeInt(((Building) World.entities[slot]).path.length);
                    for (int i = 0; i < ((Building) World.entities[slot]).path.length; i++) {
                        writeShort(((Building) World.entities[slot]).path[i]);
                    }
                } else {
                    writeInt(0);
                }
                if (((Entity) (Building) World.entities[slot]).waypoints != null) {
                    writeInt(((Entity) (Building) World.entities[slot]).waypoints.length);
                    for (int i = 0; i < ((Entity) (Building) World.entities[slot]).waypoints.length; i++) {
                        writeInt(((Entity) (Building) World.entities[slot]).waypoints[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(((Building) World.entities[slot]).attackerId);
                writeInt(((Building) World.entities[slot]).groupId);
                writeInt(((Building) World.entities[slot]).speed);
                writeInt(((Building) World.entities[slot]).direction);
                writeInt(((Building) World.entities[slot]).stateTimer);
                writeInt(((Building) World.entities[slot]).targetId);
                // productionQueue is read here without a null check, so every used building needs
                // a queue. loadBuildings always allocates one, possibly of length 0.
                writeInt(((Building) World.entities[slot]).productionQueue.length);
                for (int i = 0; i < ((Building) World.entities[slot]).productionQueue.length; i++) {
                    writeInt(((Building) World.entities[slot]).productionQueue[i]);
                }
                writeByte(((Building) World.entities[slot]).productionState);
                writeByte(((Building) World.entities[slot]).rallyMode);
                writeShort(((Building) World.entities[slot]).rallyX);
                writeShort(((Building) World.entities[slot]).rallyY);
                writeLong(((Building) World.entities[slot]).productionStartTime);
                writeLong(((Building) World.entities[slot]).productionEndTime);
                writeBoolean(((Building) World.entities[slot]).powered);
                writeBoolean(((Building) World.entities[slot]).selling);
                writeBoolean(((Building) World.entities[slot]).repairing);
                writeInt(((Building) World.entities[slot]).buildProgress);
                writeInt(((Building) World.entities[slot]).buildTime);
                writeInt(((Building) World.entities[slot]).powerOutput);
                writeInt(((Building) World.entities[slot]).powerDrain);
                writeInt(((Building) World.entities[slot]).sightRange);
                writeInt(((Building) World.entities[slot]).upgradeLevel);
                writeInt(((Building) World.entities[slot]).productionProgress);
                writeBoolean(((Building) World.entities[slot]).underAttack);
                writeBoolean(((Building) World.entities[slot]).captured);
                writeByte(((Building) World.entities[slot]).upgradeState);
                writeByte(((Building) World.entities[slot]).animState);
                writeByte(((Building) World.entities[slot]).doorState);
                writeBoolean(((Building) World.entities[slot]).primary);
                writeInt(((Building) World.entities[slot]).attackTargetId);
                writeByte(((Building) World.entities[slot]).turretState);
                writeInt(((Building) World.entities[slot]).attackCooldown);
                writeByte(((Building) World.entities[slot]).garrisonCount);
                writeShort(((Building) World.entities[slot]).turretAngle);
                writeBoolean(((Building) World.entities[slot]).destroyed);
                // Example: a building with no path, waypoints or queue takes 4 × 28 + 2 × 5 + 7 +
                // 16 + 9 = 154 bytes. The 16 is two longs, the 7 is booleans and the 9 is single
                // bytes.
                int waypointCount = 0;
                int pathLength = 0;
                int queueLength = 0;
                if (((Entity) (Building) World.entities[slot]).waypoints != null) {
                    waypointCount = ((Entity) (Building) World.entities[slot]).waypoints.length;
                }
                if (((Building) World.entities[slot]).path != null) {
                    pathLength = ((Building) World.entities[slot]).path.length;
                }
                if (((Building) World.entities[slot]).productionQueue != null) {
                    queueLength = ((Building) World.entities[slot]).productionQueue.length;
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
            Debug.log(new StringBuffer().append("Different dimensions:  temp_counter:").append(total).append("   _pos:")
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
                    saveBuffer[bufferPos++] = buildingData[j];
                }
                start = end;
            }
        }
        com.ea.sdk.Engine.saveRecord(buildingsRecordId, saveBuffer);
    }

    /**
     * Same scheme for slots 160..445, covering only the shared entity fields, with 265 bytes of
     * scratch each.
     */
    static void saveEntities() {
        int count = 0;
        for (int slot = 160; slot < 446; slot++) {
            if (World.slotUsed[slot] == 1) {
                count++;
            }
        }
        int[] sizes = new int[count];
        int maxEntitySize = 265;
        resetBuffer();
        saveBuffer = new byte[maxEntitySize * count];
        int index = -1;
        for (int slot = 160; slot < 446; slot++) {
            if (World.slotUsed[slot] == 1) {
                index++;
                writeInt(slot);
                writeInt(World.entities[slot].kind);
                writeShort(((Entity) World.entities[slot]).posX);
                writeShort(((Entity) World.entities[slot]).posY);
                writeInt(World.entities[slot].state);
                writeInt(World.entities[slot]._flags);
                writeInt(World.entities[slot].destX);
                writeInt(World.entities[slot].destY);
                writeByte(((Entity) World.entities[slot]).facing);
                writeInt(World.entities[slot].health);
                writeInt(World.entities[slot].owner);
                writeInt(World.entities[slot].animFrame);
                writeInt(World.entities[slot].maxHealth);
                writeInt(World.entities[slot].speed);
                writeInt(World.entities[slot].direction);
                writeInt(World.entities[slot].stateTimer);
                writeInt(World.entities[slot].targetId);
                if (((Entity) World.entities[slot]).path != null) {
                    writeInt(((Entity) World.entities[slot]).path.length);
                    for (int i = 0; i < ((Entity) World.entities[slot]).path.length; i++) {
                        writeShort(((Entity) World.entities[slot]).path[i]);
                    }
                } else {
                    writeInt(0);
                }
                if (((Entity) World.entities[slot]).waypoints != null) {
                    writeInt(((Entity) World.entities[slot]).waypoints.length);
                    for (int i = 0; i < ((Entity) World.entities[slot]).waypoints.length; i++) {
                        writeInt(((Entity) World.entities[slot]).waypoints[i]);
                    }
                } else {
                    writeInt(0);
                }
                writeInt(World.entities[slot].attackerId);
                writeInt(World.entities[slot].groupId);
                int waypointCount = 0;
                int pathLength = 0;
                if (((Entity) World.entities[slot]).waypoints != null) {
                    waypointCount = ((Entity) World.entities[slot]).waypoints.length;
                }
                if (((Entity) World.entities[slot]).path != null) {
                    pathLength = ((Entity) World.entities[slot]).path.length;
                }
                // 18 ints including both length prefixes, 2 shorts, and 1 byte for facing. An
                // entity with no path or waypoints takes 72 + 4 + 1 = 77 bytes.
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
            Debug.log(new StringBuffer().append("Different dimensions:  temp_counter:").append(total).append("   _pos:")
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
        com.ea.sdk.Engine.saveRecord(entitiesRecordId, saveBuffer);
    }

    /**
     * Fixed layout of 35574 bytes: 341 ints, 2 booleans, 1744 shorts and 30720 influence bytes.
     * The buffer holds 35578, leaving 4 spare for the end check. loadScripts reads the same order.
     */
    static void saveScripts() {
        int index = 0;
        int row = 0;
        int column = 0;
        int offset = 0;
        int total = 0;
        resetBuffer();
        saveBuffer = new byte[35578];
        writeInt(MasterAi.state);
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 4; j++) {
                writeInt(MasterAi.orders[i][j]);
            }
        }
        writeInt(MasterAi.targetId);
        writeBoolean(MasterAi.attacking);
        writeBoolean(MasterAi.defending);
        for (int i = 0; i < 16; i++) {
            writeInt(MasterAi.priorities[i]);
        }
        for (int i = 0; i < 720; i++) {
            writeShort(AiSquads.squadData[i]);
        }
        writeInt(AiSquads.squadCount);
        writeInt(AiSquads.squadTimer);
        for (int i = 0; i < 120; i++) {
            for (int j = 0; j < 256; j++) {
                writeByte(AiSquads.influenceMap[i][j]);
            }
        }
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 9; j++) {
                writeShort(PathFinder.zoneLinks[i][j]);
            }
        }
        for (int i = 0; i < 256; i++) {
            writeShort(PathFinder.zoneCosts[i]);
        }
        for (int i = 0; i < 32; i++) {
            // Trigger entries are 19 ints apart. Only fields 5 and 6 of each of the 32 triggers
            // are saved.
            writeInt(ScriptEngine.triggerData[i * 19 + 5]);
            writeInt(ScriptEngine.triggerData[i * 19 + 6]);
        }
        writeInt(ScriptEngine.activeTriggers);
        for (int i = 0; i < 480; i++) {
            writeShort(ScriptEngine.scriptVars[i]);
        }
        com.ea.sdk.Engine.saveRecord(scriptsRecordId, saveBuffer);
    }

    /**
     * 1289 bytes of fields (321 ints, one byte and four booleans) in a 1290-byte buffer. The spare
     * byte lets the last int pass the end check on both write and read.
     */
    public static void saveProgress() {
        resetBuffer();
        saveBuffer = new byte[1290];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 2; j++) {
                writeInt(Hud.levelStars[i][j]);
            }
        }
        for (int i = 0; i < 90; i++) {
            writeInt(ScriptEngine.campaignFlags[i]);
        }
        writeByte(ScriptEngine.campaignChapter);
        writeInt(Hud.totalScore);
        for (int i = 0; i < 16; i++) {
            writeInt(Hud.achievementProgress[i]);
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 25; j++) {
                writeInt(Records.values[i][j]);
            }
        }
        writeInt(Hud.achievementsUnlocked);
        writeBoolean(GameMenu.tutorialCompleted);
        writeBoolean(missionInProgress);
        writeBoolean(resumeMission);
        writeBoolean(World.briefingSeen);
        writeInt(World.campaignScore);
        com.ea.sdk.Engine.saveRecord(progressRecordId, saveBuffer);
    }

    /**
     * A missing record leaves every progress value unchanged.
     */
    public static void loadProgress() {
        if (com.ea.sdk.Engine.isRecordMissing(progressRecordId)) {
            Debug.log("Error _ID_PROGRESS");
            return;
        }
        saveBuffer = com.ea.sdk.Engine.loadRecord(progressRecordId);
        resetBuffer();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 2; j++) {
                Hud.levelStars[i][j] = readInt();
            }
        }
        for (int i = 0; i < 90; i++) {
            ScriptEngine.campaignFlags[i] = readInt();
        }
        ScriptEngine.campaignChapter = readByte();
        Hud.totalScore = readInt();
        for (int i = 0; i < 16; i++) {
            Hud.achievementProgress[i] = readInt();
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 25; j++) {
                Records.values[i][j] = readInt();
            }
        }
        Hud.achievementsUnlocked = readInt();
        GameMenu.tutorialCompleted = readBoolean();
        missionInProgress = readBoolean();
        resumeMission = readBoolean();
        World.briefingSeen = readBoolean();
        World.campaignScore = readInt();
    }

    /**
     * Must run before loadScripts, which reloads path data for the World.currentLevel read here.
     */
    public static void loadMap() {
        if (com.ea.sdk.Engine.isRecordMissing(mapRecordId)) {
            Debug.log("Error _ID_MAP");
            return;
        }
        saveBuffer = com.ea.sdk.Engine.loadRecord(mapRecordId);
        resetBuffer();
        World.currentLevel = readInt();
        Debug.log(new StringBuffer().append(" _crt_level read as ").append(World.currentLevel).toString());
        loadingDoneTimer = readInt();
        frameCounter = readInt();
        missionClock = readInt();
        missionTicks = readInt();
        missionLimit = readInt();
        World.missionStarted = readBoolean();
        World.mapWidth = readInt();
        World.mapHeight = readInt();
        World.spawnTileX = readInt();
        World.spawnTileY = readInt();
        World.playerCredits = readInt();
        World.aiCredits = readInt();
        World.powerLevel = readInt();
        World.powerUsage = readInt();
        World.unitCount = readInt();
        World.buildingCount = readInt();
        World.killCount = readInt();
        World.lossCount = readInt();
        World.harvestedTotal = readInt();
        World.spentTotal = readInt();
        World.missionTime = readInt();
        World.abilitiesUnlocked = readInt();
        World.selectedAbility = readInt();
        World.abilityCooldown = readInt();
        World.superweaponTimer = readInt();
        World.superweaponCharge = readInt();
        World.techTreeUnlocked = readInt();
        for (int i = 0; i < 2; i++) {
            Hud.teamStats[i] = readInt();
        }
        World.objectiveState = readInt();
        for (int i = 0; i < 7; i++) {
            World.objectiveFlags[i] = readInt();
        }
        for (int i = 0; i < 8; i++) {
            World.objectiveCounters[i] = readInt();
        }
        World.missionStartTime = readLong();
        World.difficulty = readInt();
        World.elapsedTicks = readInt();
        for (int i = 0; i < 10; i++) {
            World.missionTimers[i] = readInt();
        }
        World.messageIndex = readInt();
        World.cutscenePlaying = readBoolean();
        World.cutsceneState = readInt();
        World.cutsceneSkipped = readBoolean();
        MapView.scrollX = readInt();
        MapView.scrollY = readInt();
        MapView.zoom = readInt();
        MapView.minX = readInt();
        MapView.minY = readInt();
        MapView.maxX = readInt();
        MapView.maxY = readInt();
        MapView.offsetX = readInt();
        MapView.offsetY = readInt();
        MapView.shakeTimer = readInt();
        // The camera position is derived from the restored scroll and offset rather than stored.
        Camera.positionX = MapView.scrollX + MapView.offsetX;
        Camera.positionY = MapView.scrollY + MapView.offsetY;
        // tileData and fogData are filled, not resized, so they must already have their saved
        // lengths.
        for (int i = 0; i < TileMap.tileData.length; i++) {
            TileMap.tileData[i] = readByte();
        }
        for (int i = 0; i < TileMap.fogData.length; i++) {
            TileMap.fogData[i] = readByte();
        }
    }

    /**
     * Reads the layout written by saveUnits. Unit slots 0..63 are first marked free. Then each
     * record marks its slot as used and restores its fields into the object already in that slot,
     * which must be a Unit.
     */
    public static void loadUnits() {
        if (com.ea.sdk.Engine.isRecordMissing(unitsRecordId)) {
            Debug.log("Error _ID_UNITS");
            return;
        }
        saveBuffer = com.ea.sdk.Engine.loadRecord(unitsRecordId);
        resetBuffer();
        int index = 0;
        int row = 0;
        int column = 0;
        Entity.entityCounter = readShort();
        for (int slot = 0; slot < 64; slot++) {
            World.slotUsed[slot] = 0;
        }
        // Positions for all 454 entities, in the order of saveUnits' second pass.
        for (int i = 0; i < 454; i++) {
            ((Entity) World.entities[i]).posX = readShort();
        }
        World.selectedIds = new int[readInt()];
        for (int i = 0; i < World.selectedIds.length; i++) {
            World.selectedIds[i] = readInt();
        }
        for (int team = 0; team < 4; team++) {
            for (int cell = 0; cell < 680; cell++) {
                World.teamGrid[team][cell] = readInt();
            }
        }
        for (int team = 0; team < 4; team++) {
            for (int item = 0; item < 17; item++) {
                World.productionQueues[team][item] = readInt();
            }
        }
        for (int team = 0; team < 4; team++) {
            for (int item = 0; item < 17; item++) {
                World.productionTimers[team][item] = readInt();
            }
        }
        World.nextEntityId = readInt();
        int count = readInt();
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                // record size, not needed when reading
                readInt();
                int slot = readInt();
                World.slotUsed[slot] = 1;
                World.entities[slot].kind = readInt();
                ((Unit) World.entities[slot]).unitType = readByte();
                ((Entity) World.entities[slot]).posX = readShort();
                ((Entity) World.entities[slot]).posY = readShort();
                World.entities[slot].state = readInt();
                World.entities[slot]._flags = readInt();
                World.entities[slot].destX = readInt();
                World.entities[slot].destY = readInt();
                ((Entity) World.entities[slot]).facing = readByte();
                World.entities[slot].health = readInt();
                World.entities[slot].owner = readInt();
                World.entities[slot].animFrame = readInt();
                World.entities[slot].maxHealth = readInt();
                World.entities[slot].speed = readInt();
                World.entities[slot].direction = readInt();
                World.entities[slot].stateTimer = readInt();
                World.entities[slot].targetId = readInt();
                int pathLength = readInt();
                if (pathLength > 0) {
                    ((Entity) World.entities[slot]).path = new short[pathLength];
                    for (int i = 0; i < pathLength; i++) {
                        ((Entity) World.entities[slot]).path[i] = readShort();
                    }
                } else {
                    ((Entity) World.entities[slot]).path = null;
                }
                int waypointCount = readInt();
                if (waypointCount > 0) {
                    ((Entity) World.entities[slot]).waypoints = new int[waypointCount];
                    for (int i = 0; i < waypointCount; i++) {
                        ((Entity) World.entities[slot]).waypoints[i] = readInt();
                    }
                } else {
                    ((Entity) World.entities[slot]).waypoints = null;
                }
                World.entities[slot].attackerId = readInt();
                World.entities[slot].groupId = readInt();
                ((Unit) World.entities[slot]).specialSlot = readByte();
                ((Unit) World.entities[slot]).moveTargetX = readShort();
                ((Unit) World.entities[slot]).moveTargetY = readShort();
                ((Unit) World.entities[slot]).moveProgress = readShort();
                ((Unit) World.entities[slot]).attackTargetId = readInt();
                ((Unit) World.entities[slot]).attackCooldown = readInt();
                ((Unit) World.entities[slot]).attackRange = readInt();
                ((Unit) World.entities[slot]).weaponDamage = readInt();
                ((Unit) World.entities[slot]).armor = readInt();
                ((Unit) World.entities[slot]).sightRange = readInt();
                ((Unit) World.entities[slot]).veterancy = readByte();
                ((Unit) World.entities[slot]).stance = readByte();
                ((Unit) World.entities[slot]).experience = readInt();
                ((Unit) World.entities[slot]).kills = readInt();
                ((Unit) World.entities[slot]).selected = readBoolean();
                ((Unit) World.entities[slot]).formationX = readShort();
                ((Unit) World.entities[slot]).formationY = readShort();
                ((Unit) World.entities[slot]).guardX = readShort();
                ((Unit) World.entities[slot]).guardY = readShort();
                ((Unit) World.entities[slot]).order = readByte();
                ((Unit) World.entities[slot]).moving = readBoolean();
                ((Unit) World.entities[slot]).attacking = readBoolean();
                ((Unit) World.entities[slot]).guarding = readBoolean();
                ((Unit) World.entities[slot]).retreating = readBoolean();
                ((Unit) World.entities[slot]).cloaked = readBoolean();
                ((Unit) World.entities[slot]).cargoCount = readByte();
                ((Unit) World.entities[slot]).cargoValue = readInt();
                ((Unit) World.entities[slot]).harvestTimer = readInt();
                ((Unit) World.entities[slot]).harvestTargetId = readInt();
                ((Unit) World.entities[slot]).homeBuildingId = readInt();
                ((Unit) World.entities[slot]).repairTimer = readInt();
                int passengers = readInt();
                if (passengers > 0) {
                    ((Unit) World.entities[slot]).passengerIds = new int[passengers];
                    for (int i = 0; i < passengers; i++) {
                        ((Unit) World.entities[slot]).passengerIds[i] = readInt();
                    }
                } else {
                    ((Unit) World.entities[slot]).passengerIds = null;
                }
                ((Unit) World.entities[slot]).passengerCount = readByte();
                ((Unit) World.entities[slot]).transportId = readInt();
                int orderCount = readInt();
                if (orderCount > 0) {
                    ((Unit) World.entities[slot]).queuedOrders = new byte[orderCount];
                    for (int i = 0; i < orderCount; i++) {
                        ((Unit) World.entities[slot]).queuedOrders[i] = readByte();
                    }
                } else {
                    ((Unit) World.entities[slot]).queuedOrders = null;
                }
                ((Unit) World.entities[slot]).orderTargetId = readInt();
                ((Unit) World.entities[slot]).orderX = readInt();
                ((Unit) World.entities[slot]).orderY = readInt();
                ((Unit) World.entities[slot]).lastTileX = readShort();
                ((Unit) World.entities[slot]).lastTileY = readShort();
                ((Unit) World.entities[slot]).pathBlocked = readBoolean();
                ((Unit) World.entities[slot]).pathRetries = readByte();
                ((Unit) World.entities[slot]).waitTicks = readByte();
                ((Unit) World.entities[slot]).aimX = readShort();
                ((Unit) World.entities[slot]).aimY = readShort();
                ((Unit) World.entities[slot]).projectileX = readShort();
                ((Unit) World.entities[slot]).projectileY = readShort();
                ((Unit) World.entities[slot]).impactX = readShort();
                ((Unit) World.entities[slot]).impactY = readShort();
                ((Unit) World.entities[slot]).firing = readBoolean();
                ((Unit) World.entities[slot]).turretAngle = readShort();
                ((Unit) World.entities[slot]).reloadTimer = readInt();
                ((Unit) World.entities[slot]).burstCount = readInt();
                ((Unit) World.entities[slot]).deployed = readBoolean();
                ((Unit) World.entities[slot]).deployTimer = readShort();
                ((Unit) World.entities[slot]).abilityType = readByte();
                ((Unit) World.entities[slot]).abilityState = readByte();
                ((Unit) World.entities[slot]).abilityCharges = readByte();
                ((Unit) World.entities[slot]).abilityCooldown = readInt();
                ((Unit) World.entities[slot]).abilityRadius = readShort();
                ((Unit) World.entities[slot]).stunTimer = readInt();
                ((Unit) World.entities[slot]).burnTimer = readInt();
                ((Unit) World.entities[slot]).stunned = readBoolean();
                ((Unit) World.entities[slot]).burning = readBoolean();
                ((Unit) World.entities[slot]).healing = readBoolean();
                ((Unit) World.entities[slot]).disabled = readBoolean();
                ((Unit) World.entities[slot]).dying = readBoolean();
                ((Unit) World.entities[slot]).spawnX = readShort();
                ((Unit) World.entities[slot]).spawnY = readShort();
                ((Unit) World.entities[slot]).respawnTimer = readInt();
                ((Unit) World.entities[slot]).invulnerable = readBoolean();
                ((Unit) World.entities[slot]).scripted = readBoolean();
                Unit unit = (Unit) World.entities[slot];
                // Unit types 11 to 14 are also registered in World.specialUnits under their saved
                // specialSlot.
                if (unit.unitType == 11 || unit.unitType == 12 || unit.unitType == 13 || unit.unitType == 14) {
                    World.specialUnits[unit.specialSlot] = (Unit) World.entities[slot];
                }
            }
        }
    }

    /**
     * Counterpart of saveBuildings for slots 64..159, whose objects must be Buildings. Unlike path
     * and waypoints, the production queue is allocated even when it is empty.
     */
    public static void loadBuildings() {
        if (com.ea.sdk.Engine.isRecordMissing(buildingsRecordId)) {
            Debug.log("Error _ID_BUILDINGS");
            return;
        }
        int index = 0;
        int row = 0;
        int column = 0;
        saveBuffer = com.ea.sdk.Engine.loadRecord(buildingsRecordId);
        resetBuffer();
        int count = readInt();
        for (int slot = 64; slot < 160; slot++) {
            World.slotUsed[slot] = 0;
        }
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                readInt();
                int slot = readInt();
                World.slotUsed[slot] = 1;
                ((Building) World.entities[slot]).kind = readInt();
                ((Building) World.entities[slot]).buildingType = readByte();
                ((Building) World.entities[slot]).posX = readShort();
                ((Building) World.entities[slot]).posY = readShort();
                ((Building) World.entities[slot]).state = readInt();
                ((Building) World.entities[slot])._flags = readInt();
                ((Building) World.entities[slot]).destX = readInt();
                ((Building) World.entities[slot]).destY = readInt();
                ((Building) World.entities[slot]).facing = readByte();
                ((Building) World.entities[slot]).health = readInt();
                ((Building) World.entities[slot]).owner = readInt();
                ((Building) World.entities[slot]).animFrame = readInt();
                ((Building) World.entities[slot]).maxHealth = readInt();
                int pathLength = readInt();
                if (pathLength > 0) {
                    ((Building) World.entities[slot]).path = new short[pathLength];
                    for (int i = 0; i < pathLength; i++) {
                        ((Building) World.entities[slot]).path[i] = readShort();
                    }
                } else {
                    ((Building) World.entities[slot]).path = null;
                }
                int waypointCount = readInt();
                if (waypointCount > 0) {
                    ((Entity) (Building) World.entities[slot]).waypoints = new int[waypointCount];
                    for (int i = 0; i < waypointCount; i++) {
                        ((Entity) (Building) World.entities[slot]).waypoints[i] = readInt();
                    }
                } else {
                    ((Entity) (Building) World.entities[slot]).waypoints = null;
                }
                ((Building) World.entities[slot]).attackerId = readInt();
                ((Building) World.entities[slot]).groupId = readInt();
                ((Building) World.entities[slot]).speed = readInt();
                ((Building) World.entities[slot]).direction = readInt();
                ((Building) World.entities[slot]).stateTimer = readInt();
                ((Building) World.entities[slot]).targetId = readInt();
                int queueLength = readInt();
                ((Building) World.entities[slot]).productionQueue = new int[queueLength];
                for (int i = 0; i < queueLength; i++) {
                    ((Building) World.entities[slot]).productionQueue[i] = readInt();
                }
                ((Building) World.entities[slot]).productionState = readByte();
                ((Building) World.entities[slot]).rallyMode = readByte();
                ((Building) World.entities[slot]).rallyX = readShort();
                ((Building) World.entities[slot]).rallyY = readShort();
                ((Building) World.entities[slot]).productionStartTime = readLong();
                ((Building) World.entities[slot]).productionEndTime = readLong();
                ((Building) World.entities[slot]).powered = readBoolean();
                ((Building) World.entities[slot]).selling = readBoolean();
                ((Building) World.entities[slot]).repairing = readBoolean();
                ((Building) World.entities[slot]).buildProgress = readInt();
                ((Building) World.entities[slot]).buildTime = readInt();
                ((Building) World.entities[slot]).powerOutput = readInt();
                ((Building) World.entities[slot]).powerDrain = readInt();
                ((Building) World.entities[slot]).sightRange = readInt();
                ((Building) World.entities[slot]).upgradeLevel = readInt();
                ((Building) World.entities[slot]).productionProgress = readInt();
                ((Building) World.entities[slot]).underAttack = readBoolean();
                ((Building) World.entities[slot]).captured = readBoolean();
                ((Building) World.entities[slot]).upgradeState = readByte();
                ((Building) World.entities[slot]).animState = readByte();
                ((Building) World.entities[slot]).doorState = readByte();
                ((Building) World.entities[slot]).primary = readBoolean();
                ((Building) World.entities[slot]).attackTargetId = readInt();
                ((Building) World.entities[slot]).turretState = readByte();
                ((Building) World.entities[slot]).attackCooldown = readInt();
                ((Building) World.entities[slot]).garrisonCount = readByte();
                ((Building) World.entities[slot]).turretAngle = readShort();
                ((Building) World.entities[slot]).destroyed = readBoolean();
            }
        }
    }

    /**
     * Counterpart of saveEntities for slots 160..445. It restores only the shared entity fields.
     */
    public static void loadEntities() {
        if (com.ea.sdk.Engine.isRecordMissing(entitiesRecordId)) {
            Debug.log("Error _ID_ENTITIES");
            return;
        }
        int index = 0;
        int row = 0;
        int column = 0;
        saveBuffer = com.ea.sdk.Engine.loadRecord(entitiesRecordId);
        resetBuffer();
        int count = readInt();
        for (int slot = 160; slot < 446; slot++) {
            World.slotUsed[slot] = 0;
        }
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                readInt();
                int slot = readInt();
                World.slotUsed[slot] = 1;
                World.entities[slot].kind = readInt();
                ((Entity) World.entities[slot]).posX = readShort();
                ((Entity) World.entities[slot]).posY = readShort();
                World.entities[slot].state = readInt();
                World.entities[slot]._flags = readInt();
                World.entities[slot].destX = readInt();
                World.entities[slot].destY = readInt();
                ((Entity) World.entities[slot]).facing = readByte();
                World.entities[slot].health = readInt();
                World.entities[slot].owner = readInt();
                World.entities[slot].animFrame = readInt();
                World.entities[slot].maxHealth = readInt();
                World.entities[slot].speed = readInt();
                World.entities[slot].direction = readInt();
                World.entities[slot].stateTimer = readInt();
                World.entities[slot].targetId = readInt();
                int pathLength = readInt();
                if (pathLength > 0) {
                    ((Entity) World.entities[slot]).path = new short[pathLength];
                    for (int i = 0; i < pathLength; i++) {
                        ((Entity) World.entities[slot]).path[i] = readShort();
                    }
                } else {
                    ((Entity) World.entities[slot]).path = null;
                }
                int waypointCount = readInt();
                if (waypointCount > 0) {
                    ((Entity) World.entities[slot]).waypoints = new int[waypointCount];
                    for (int i = 0; i < waypointCount; i++) {
                        ((Entity) World.entities[slot]).waypoints[i] = readInt();
                    }
                } else {
                    ((Entity) World.entities[slot]).waypoints = null;
                }
                World.entities[slot].attackerId = readInt();
                World.entities[slot].groupId = readInt();
            }
        }
    }

    /**
     * Counterpart of saveScripts. Path data for World.currentLevel is reset and reloaded before
     * the saved zone links and costs overwrite it, so loadMap must have set the level first.
     */
    public static void loadScripts() {
        int index = 0;
        if (com.ea.sdk.Engine.isRecordMissing(scriptsRecordId)) {
            Debug.log("Error _ID_AI_SCRIPT_TRIGGERS");
            return;
        }
        saveBuffer = com.ea.sdk.Engine.loadRecord(scriptsRecordId);
        resetBuffer();
        MasterAi.state = readInt();
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 4; j++) {
                MasterAi.orders[i][j] = readInt();
            }
        }
        MasterAi.targetId = readInt();
        MasterAi.attacking = readBoolean();
        MasterAi.defending = readBoolean();
        for (int i = 0; i < 16; i++) {
            MasterAi.priorities[i] = readInt();
        }
        Debug.log(" // End MasterAI data ");
        for (int i = 0; i < 720; i++) {
            AiSquads.squadData[i] = readShort();
        }
        AiSquads.squadCount = readInt();
        AiSquads.squadTimer = readInt();
        for (int i = 0; i < 120; i++) {
            for (int j = 0; j < 256; j++) {
                AiSquads.influenceMap[i][j] = readByte();
            }
        }
        Debug.log(" // Pathfinder data ");
        PathFinder.reset();
        PathFinder.loadZones(World.currentLevel);
        PathFinder.loadLinks(World.currentLevel);
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 9; j++) {
                PathFinder.zoneLinks[i][j] = readShort();
            }
        }
        for (int i = 0; i < 256; i++) {
            PathFinder.zoneCosts[i] = readShort();
        }
        Debug.log(" // End Script data ");
        for (int i = 0; i < 32; i++) {
            ScriptEngine.triggerData[i * 19 + 5] = readInt();
            ScriptEngine.triggerData[i * 19 + 6] = readInt();
        }
        ScriptEngine.activeTriggers = readInt();
        for (int i = 0; i < 480; i++) {
            ScriptEngine.scriptVars[i] = readShort();
        }
        Debug.log("End Load Scripts");
    }

    /**
     * 35 bytes of fields (8 ints and 3 booleans) in a 70-byte buffer.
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
        com.ea.sdk.Engine.saveRecord(settingsRecordId, saveBuffer);
    }

    public static void loadSettings() {
        if (com.ea.sdk.Engine.isRecordMissing(settingsRecordId)) {
            return;
        }
        saveBuffer = com.ea.sdk.Engine.loadRecord(settingsRecordId);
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
        // Packs gdiTreeUnlocked into bits 0..7 and nodTreeUnlocked into bits 8..15. Example: 255
        // and 255 give 0xFFFF.
        World.techTreeUnlocked = gdiTreeUnlocked | nodTreeUnlocked << 8;
    }

    /**
     * Key mask 4144 applies the chosen language and starts loading (state 2). Masks 513 and 32770
     * step the selection down and up with wrap-around. languageCount must be above zero for the
     * modulo.
     */
    public static void updateLanguageSelect() {
        if (com.ea.sdk.GameCanvas.wasPressed(4144)) {
            com.ea.sdk.Engine.setLanguage(GameMenu.selectedLanguage);
            languageIndex = GameMenu.selectedLanguage;
            setGameState(2);
        } else if (com.ea.sdk.GameCanvas.wasPressed(513)) {
            if (--GameMenu.selectedLanguage < 0) {
                GameMenu.selectedLanguage = GameMenu.languageCount - 1;
            }
        } else if (com.ea.sdk.GameCanvas.wasPressed(32770)) {
            GameMenu.selectedLanguage = (GameMenu.selectedLanguage + 1) % GameMenu.languageCount;
        }
    }

    public static void drawLanguageSelect(com.ea.sdk.Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        com.ea.sdk.Engine.setFont(fonts[0]);
        int lineHeight = com.ea.sdk.Engine.getLineHeight();
        // Centers the list vertically. Example: 4 languages at line height 20 on a 320-pixel
        // screen start at 160 - 40 = 120.
        int y = (screenHeight >> 1) - (lineHeight * GameMenu.languageCount >> 1);
        for (int language = 0; language < GameMenu.languageCount; language++) {
            com.ea.sdk.Engine.loadHeaderString(language, 0, textBuffer);
            if (language == GameMenu.selectedLanguage) {
                com.ea.sdk.Engine.setFont(fonts[7]);
                com.ea.sdk.Engine.drawText(textBuffer, screenWidth >> 1, y, 17);
                com.ea.sdk.Engine.setFont(fonts[0]);
            } else {
                com.ea.sdk.Engine.drawText(textBuffer, screenWidth >> 1, y, 1);
            }
            y += lineHeight;
        }
        // The softkey label is header string 1 of the selected language.
        Hud.drawSoftkey(com.ea.sdk.Engine.loadHeaderString(GameMenu.selectedLanguage, 1, textBuffer), true, 0, false, false, 0);
    }

    /**
     * Cheats are on only when the app property Enable-Cheats reads ON, ignoring case and
     * surrounding spaces. Any failure leaves them off. The active set and the typed digits are
     * cleared either way.
     */
    public static void initCheats() {
        try {
            String setting = SDKMIDlet.getProperty("Enable-Cheats");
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
     * Runs every update. After a match the cheat list stays visible for 20 updates.
     */
    public static void updateCheats() {
        if (!cheatsEnabled) {
            return;
        }
        if (cheatDisplayTimer > 0) {
            cheatDisplayTimer--;
        }
        // any digit key
        if (com.ea.sdk.GameCanvas.wasPressed(130944)) {
            // Digit d is key mask 128 << d, so the ten digits together make 128 × 1023 = 130944,
            // the mask tested above.
            for (int digit = 0; digit < 10; digit++) {
                if (com.ea.sdk.GameCanvas.wasPressed(128 << digit)) {
                    cheatInput[cheatInputPos++] = (char) (48 + digit);
                    if (cheatInputPos >= 10) {
                        cheatInputPos = 0;
                    }
                }
            }
            // compare the last typed digits of the ring buffer with each code
            for (int cheat = 0; cheat < 10; cheat++) {
                com.ea.sdk.MutableText code = cheatCodes[cheat];
                int length = code.length();
                int offset = 0;
                int pos;
                // Compares the code backwards from its last character, stepping back from the
                // cursor with wrap-around. Example: after typing 1 2 3 4 into an empty buffer the
                // cursor is at 4. For code "1234", pos 3 checks index (4 - 1 + 10) % 10 = 3 and
                // pos 0 checks index 0. pos reaching -1 means a match.
                for (pos = length - 1; pos >= 0 && code.charAt(pos) == cheatInput[(cheatInputPos - (length - pos) + 10) % 10]; pos--) {}
                if (pos == -1) {
                    cheatDisplayTimer = 20;
                    toggleCheat(cheat);
                }
            }
        }
    }

    /**
     * While the timer runs, lists all ten cheats from y = 5 in 20-pixel rows, down to y = 185.
     * Active cheats use fonts[0] and inactive ones use fonts[1].
     */
    public static void drawCheats(com.ea.sdk.Graphics g) {
        if (!cheatsEnabled) {
            return;
        }
        if (cheatDisplayTimer > 0) {
            int y = 5;
            for (int cheat = 0; cheat < 10; cheat++) {
                if (isCheatActive(cheat)) {
                    com.ea.sdk.Engine.setFont(fonts[0]);
                    com.ea.sdk.Engine.drawText(cheatNames[cheat], 3, y, 0);
                } else {
                    com.ea.sdk.Engine.setFont(fonts[1]);
                    com.ea.sdk.Engine.drawText(cheatNames[cheat], 3, y, 0);
                }
                y += 20;
            }
        }
    }

    /**
     * Always false while cheats are disabled, which also silences every effect in toggleCheat.
     */
    public static boolean isCheatActive(int cheat) {
        if (!cheatsEnabled) {
            return false;
        }
        return (activeCheats & 1 << cheat) != 0;
    }

    public static void clearCheat(int cheat) {
        if (!cheatsEnabled) {
            return;
        }
        activeCheats &= ~(1 << cheat);
    }

    /**
     * Flips the bit, then reapplies the effects of every cheat that is now active, not only the
     * flipped one. Toggling any code while cheat 6 is on adds the credits again, and cheat 0 sets
     * the unlocks again. Cheats 7 to 9 act only when they are the one toggled, and 7 and 8 flip
     * their World flag on each entry.
     */
    public static void toggleCheat(int cheat) {
        activeCheats ^= 1 << cheat;
        if (isCheatActive(0)) {
            unlockedChapter = 5;
            unlockedLevel = 11;
        }
        if (isCheatActive(1) && gameState == 5) {
            com.ea.sdk.GameCanvas.setInputMode(2);
            World.endMission(0);
        }
        if (isCheatActive(6)) {
            World.playerCredits += 300000;
            World.aiCredits += 300000;
        }
        // Fog follows cheat 4 on every toggle: the map is revealed while the cheat is set, and fog
        // is enabled again once it is clear.
        if (isCheatActive(4)) {
            fogEnabled = false;
            World.revealArea(0, 0, TileMap.widthInTiles, TileMap.heightInTiles);
        } else if (!isCheatActive(4)) {
            fogEnabled = true;
        }
        if (cheat == 7) {
            World.instantBuild = !World.instantBuild;
        }
        if (cheat == 8) {
            World.instantResearch = !World.instantResearch;
        }
        if (cheat == 9) {
            Debug.log(new StringBuffer().append("_gdiTreeUnlocked : ").append(Integer.toBinaryString(gdiTreeUnlocked))
                    .append("   _nodTreeUnlocked : ").append(Integer.toBinaryString(nodTreeUnlocked)).toString());
            gdiTreeUnlocked = 255;
            nodTreeUnlocked = 255;
            Debug.log(new StringBuffer().append("_gdiTreeUnlocked : ").append(Integer.toBinaryString(gdiTreeUnlocked))
                    .append("   _nodTreeUnlocked : ").append(Integer.toBinaryString(nodTreeUnlocked)).toString());
            // 65535 sets the low 16 ability bits, and the 255 values above set all 8 bits of each
            // tree.
            World.abilitiesUnlocked = 65535;
        }
    }

    public static int drawWrappedText(int stringId, int x, int y, int width, int anchor, Object font) {
        com.ea.sdk.Engine.loadString(stringId, textBuffer);
        return drawWrappedText(textBuffer, x, y, width, anchor, font);
    }

    public static int drawWrappedText(com.ea.sdk.MutableText text, int x, int y, int width, int anchor, Object font) {
        com.ea.sdk.Engine.setFont(font);
        return drawWrappedText(text, x, y, width, anchor);
    }

    // returns the height of the drawn text
    public static int drawWrappedText(com.ea.sdk.MutableText text, int x, int y, int width, int anchor) {
        // lineBreaks[0] lines times the line height is the returned height. Example: 3 lines at
        // height 18 return 54.
        lineBreaks = com.ea.sdk.Engine.wrapText(text, lineBreaks, width, (short) 124);
        com.ea.sdk.Engine.drawLines(text, lineBreaks, 1, lineBreaks[0], x, y, anchor);
        return lineBreaks[0] * com.ea.sdk.Engine.getLineHeight();
    }

    /**
     * Trackball sensitivity offsets on the active screen are 30 in menus and 100 during play, as
     * set by setGameTrackball.
     */
    public static void setMenuTrackball() {
        UiApplication.getUiApplication().getActiveScreen().setTrackballSensitivityXOffset(30);
        UiApplication.getUiApplication().getActiveScreen().setTrackballSensitivityYOffset(30);
    }

    public static void setGameTrackball() {
        UiApplication.getUiApplication().getActiveScreen().setTrackballSensitivityXOffset(100);
        UiApplication.getUiApplication().getActiveScreen().setTrackballSensitivityYOffset(100);
    }
}
