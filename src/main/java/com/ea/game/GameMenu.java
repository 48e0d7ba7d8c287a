/*
 * Runs the game's menu screens as a state machine keyed on screenState: setScreen(n) does a
 * screen's one-time setup, updateScreen reads keys for the current screen each tick, drawScreen
 * paints it, and leaveScreen drops per-screen data and parks screenState at -1 until the next
 * setScreen. The screens cover the main menu, the options and language lists, help text, the 6 by
 * 6 level map, the unlock picker, the side-choice list and the save, load, restart and quit
 * prompts. Several of them end by calling GameApp.setGameState or MessageBox.showMessage. Every
 * field is static and shared with GameApp, World, HudRenderer and SpriteLoader, so selection,
 * scroll and timer values persist between screens unless setScreen or leaveScreen resets them.
 * Labels are text ids looked up through GameUtils and wrapped into the shared wrapBuffer, whose
 * element 0 holds the line count and which each draw overwrites.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.GameCanvas;
import com.ea.sdk.SdkString;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SdkSound;

import java.io.IOException;

/**
 * Every member is static, so one set of selection, scroll and timer fields is shared by all
 * screens and by the other classes that read them.
 */
public class GameMenu implements LayoutConstants {

    /**
     * Set by setScreen for most ids. Cases 11, 12 and ids without a case leave it unchanged, and
     * id 18 ends as 0 because that case calls setScreen(0). After leaveScreen it is -1, which no
     * case of updateScreen or drawScreen matches.
     */
    public static int screenState;
    /**
     * Its meaning follows the screen. It is an index into mainMenuItems on screen 0, into
     * gameMenuItems on screen 3 and into settingsItems on screen 7. On screen 1 it is a language
     * number, which setScreen seeds from GameUtils.getLanguage.
     */
    public static int selectedIndex;
    /**
     * First mainMenuItems index that drawMenuPanel draws. After each cursor step, updateMenu moves
     * it so that at most four shown entries lie from it through selectedIndex, and it resets it to
     * 0 when the selection wraps past the end.
     */
    public static int scrollStart = 0;
    public static int spareCount = 0;
    /**
     * Appended after each of the strings that screen 14 joins into helpText, including the last
     * one.
     */
    public static SdkString separator = new SdkString("|");
    /**
     * Built by setScreen(14) and set back to null by leaveScreen when the help screen closes.
     */
    public static SdkString helpText = null;
    /**
     * True when the map record or the progress record is empty. While true, entry 705 is skipped
     * by both the main-menu and the in-game cursor moves, hidden by drawMainMenu's mask and by
     * drawSettings, and ignored if it is acted on.
     */
    public static boolean hasSave;
    /**
     * Row count of the language list. updateLevelSelect wraps with % itemCount, so it must be
     * above zero whenever screen 1 takes input.
     */
    public static int itemCount;
    private static int mainMenuCount;
    private static int gameMenuCount;
    private static int labelGap;
    private static int settingsCount;
    public static boolean forceShow = false;
    public static boolean forceRedraw = false;
    /**
     * Pixels the help text is shifted up. It starts at 40, but setScreen(14) and setScreen(17) set
     * it to 0, and updateHelp changes it in steps of 10.
     */
    private static int helpScrollY = 40;
    private static int textScroll = 0;
    /**
     * Scroll of screen 5. It changes in steps of 10 and stays at 0 or above because it only drops
     * while positive.
     */
    private static int listScroll = 0;
    public static int offsetBias = -4;
    private static int frameTick = 0;
    private static int[] scratchInts = new int[120];
    private static boolean seedEnabled = true;
    private static short shortValue = 0;
    /**
     * Pixel height of the text last laid out by drawHelpText, lines times line height. updateHelp
     * and updateScrollScreen compare it with helpScrollY or listScroll to stop scrolling at the
     * end, so it always reflects the most recent help draw.
     */
    private static int contentHeight = 0;
    /**
     * Row of the level-map cursor in LayoutConstants.directionTable; updateLevelMap wraps it
     * within 0 to 5.
     */
    public static int cursorRow = 1;
    /**
     * Column of the level-map cursor, also wrapped within 0 to 5. setScreen(6) moves both
     * coordinates onto the cell that holds GameApp.selectedChapter when one does.
     */
    public static int cursorCol = 1;
    /**
     * Set to true after a save has been read back into GameApp and World fields, either by the
     * main-menu load entry or by updateLoad.
     */
    public static boolean stateLoaded = false;
    /**
     * Cleared when a mission is won; kept in the progress record next to the mission-end flags.
     */
    public static boolean inGame = false;
    /**
     * Horizontal nudge of the current entry icon on screen 25. Up or down moves reset it to 0, and
     * each update adds 3 while it is below 10, so it runs 0, 3, 6, 9, 12 and then stops.
     */
    public static int slideOffset = 0;
    /**
     * Four icon ids, refreshed by setIconIds on every main-menu frame.
     */
    public static int[] iconIds = new int[4];
    /**
     * Row of the unlock-picker cursor, 0 to 2.
     */
    public static byte mainSlot = 0;
    /**
     * Column of the unlock-picker cursor, 0 to 2. Column 1 has no row 0, so a move into row 0
     * jumps to column 0 or 2.
     */
    public static byte subSlot = 0;
    static int animTick = 0;
    /**
     * setScreen(24) clears it, and it becomes true when a slot is unlocked. While it is true,
     * drawUnitPicker hides the cursor and flashes the slot at bitIndex.
     */
    public static boolean bitSet = false;
    /**
     * Bit of the current side's unlock mask under the picker cursor, recomputed on each update
     * from mainSlot and subSlot.
     */
    public static int bitIndex = 0;
    /**
     * True while the unlock picker shows the detail view of the slot under the cursor. Key 4144
     * sets it; key 524352 or a successful unlock clears it.
     */
    public static boolean waitingInput = false;
    /**
     * Countdown after an unlock. It is -1 when idle, set to 28 on an unlock and lowered once per
     * picker update; at 0 the picker leaves for the level map.
     */
    public static int flashTimer = -1;
    /**
     * Side shown as active on screen 25. setScreen(25) makes it true unless level info field 19 is
     * 1, and the left and right keys flip it. It also decides where the unlock picker sends the
     * cursor when it moves up into row 0.
     */
    public static boolean sideA = true;
    /**
     * Number of 11-pixel fill tiles in a selection bar, set by measureLabels. It is kept even so
     * that half of it is a whole number of tiles on each side of the centre.
     */
    public static int columnCount = 0;
    /**
     * Extra y offset of the main menu while it slides in. setScreen(0) sets it to half the screen
     * height minus 40, and updateMenu lowers it by 22 per tick down to 0.
     */
    public static int introOffset = 0;
    /**
     * Spacing between main-menu rows. setScreen(0) sets it to 96, and updateMenu lowers it by 6
     * per tick to a floor of 32.
     */
    public static int rowGap = 0;
    /**
     * -1 when idle. On the main menu it counts down from 8 after key 4144, and drawMenuPanel
     * flashes the selected row on its odd values. On screen 25 it counts down from 22 before
     * GameApp moves to state 8.
     */
    public static int blinkTimer = -1;
    /**
     * Y positions of the 20 drifting background lines on the main menu; updateStars keeps them
     * within 0 to screenHeight.
     */
    public static int[] driftY = new int[20];
    /**
     * Per-line step of -1 or +1 that is added to driftY each tick.
     */
    public static int[] driftSpeed = new int[20];
    /**
     * Index into listedIds of the entry shown in detail on screen 25. Up stops it at 0, and down
     * steps it back when it reaches listCount.
     */
    public static int optionCursor = 0;
    public static short introStep = 0;
    public static boolean pendingFlag = true;
    public static byte introDir = 1;
    public static byte introLimit = 20;
    /**
     * Phase of the highlight pulse, raised by 20 per picker update and reset to 1 once above 508:
     * 1, 21, ..., 501, then 1 again. drawUnitPicker folds values above 254 back as 508 minus the
     * phase, which gives a rising then falling alpha.
     */
    public static int pulsePhase = 1;
    /**
     * Wrap table for the help text and the map heading. Element 0 is the line count, and the
     * entries after it are passed to drawWrappedText from index 1.
     */
    static short[] lineBuffer = new short[128];
    /**
     * Line count of the map heading from the last drawMapGrid.
     */
    static int textWidth = 0;
    /**
     * Main-menu text ids. Their positions are hard-wired elsewhere: drawMainMenu clears bit 1 for
     * 705 and bit 2 for 650, so reordering this table means changing those masks too.
     */
    private static final int[] mainMenuItems = {648, 705, 650, 652, 653, 654};
    private static final int[] extraItems = {668, 669};
    /**
     * Ids collected by updateUnitInfo for screen 25. Only 10 fit, so no more than 10 faceTable
     * entries may qualify.
     */
    private static int[] listedIds = new int[10];
    /**
     * Number of valid entries at the front of listedIds.
     */
    private static int listCount = 0;
    /**
     * How many of the listed entries come from the first three faceTable entries. They sit at the
     * front of listedIds and use the 83-based icon frames; the rest use the 15-based ones.
     */
    private static int primaryCount = 0;
    /**
     * Options text ids. For 676, 674 and 680 the next id is shown when the setting is off.
     * updateGameOptions and drawGameOptions address rows 0, 1 and 3 by fixed index. 682 must stay
     * last, because in gameState 6 it is hidden by dropping the final row.
     */
    private static final int[] settingsItems = {676, 674, 649, 680, 682};
    /**
     * In-game menu text ids. updateSettings and drawSettings skip index 2 by number while hasSave
     * is true, so 705 must stay at that position.
     */
    private static final int[] gameMenuItems = {660, 706, 705, 653, 652, 657, 659};
    private static int menuLevel = 1;
    /**
     * Pool of 196 entities created by initEntities; only the first entityCount of them are drawn.
     */
    static MapEntity[] entities;
    static int entityCount;
    /**
     * Exclusive upper bound for the entity picker's cycling through entities.
     */
    static int entityWrap;
    /**
     * Serves both as the index whose ready flag updateEntityPicker checks and as the linkId that
     * drawEntities matches.
     */
    static int selectedEntity = -1;
    /**
     * Index of the entity that drawEntities holds back to draw last, or -1 when there is none.
     */
    static int pendingEntity = -1;
    private static SdkString[] gameMenuLabels;
    private static SdkString[] settingsLabels;
    /**
     * Widest in-game menu label plus 28, measured by setScreen(3) in font 0. drawSettings and the
     * gameState 6 panels use it as a box width.
     */
    private static int gameMenuWidth;
    /**
     * Widest language name plus 28; drawSettings uses it as the box width on screen 1.
     */
    private static int mainWidth;
    /**
     * Widest options label plus 28, measured with each toggle label in its current on or off
     * state.
     */
    private static int settingsWidth;
    /**
     * Must be assigned before the main menu runs, because setScreen(0), updateMenu and
     * drawMainMenu call it without a null check.
     */
    public static MoreGames moreGames = null;
    public static boolean menuReady;
    /**
     * Scratch string refilled by most getString calls. Any draw that needs a label loads it again
     * rather than relying on an earlier value.
     */
    private static SdkString textLabel;
    /**
     * Element 0 holds the number of wrapped lines, and drawWrappedText is passed start 1 and that
     * count. Many methods reassign or refill it, so its content is only valid right after the
     * wrapText call that produced it.
     */
    public static short[] wrapBuffer = new short[128];
    /**
     * Text id revealed by screen 18; setScreen sets it to -1 on every call.
     */
    private static int textId;
    /**
     * Line starts for the text reveal; element 0 is their count.
     */
    static short[] wordStarts = new short[20];
    /**
     * Cut-down copy of wordStarts that ends at charPos, built by updateTextInput for
     * drawTextInput.
     */
    static short[] wordsOut = new short[20];
    /**
     * Number of characters revealed so far on screen 18.
     */
    static short charPos;
    /**
     * Tables that drawMenuPanel picks by its yStart argument; entries 1 and 2 both hold
     * settingsItems.
     */
    public static final int[][] menuTables = {GameMenu.mainMenuItems, GameMenu.settingsItems, GameMenu.settingsItems, GameMenu.gameMenuItems};

    /**
     * Creates a new pool on every call, dropping any earlier entities, and zeroes both counters
     * before World.loadEntities(371) runs.
     */
    static void initEntities() {
        entities = new MapEntity[196];
        for (int i = 0; i < 196; i++) {
            entities[i] = new MapEntity();
        }
        entityCount = 0;
        entityWrap = 0;
        World.loadEntities(371);
    }

    /**
     * Draws, among the first entityCount entries, those whose linkId equals selected; when
     * useEntityState is set, only those marked ready. A matching entity of kind 128 with a titleId
     * other than -1 is deferred and rendered after the loop, so it lands on top of the others.
     * pendingEntity keeps only the last such match.
     */
    static void drawEntities(SdkGraphics g, int selected, boolean useEntityState) {
        // Reset first so that a deferred index from an earlier call is never rendered here.
        pendingEntity = -1;
        for (int i = 0; i < entityCount; i++) {
            if ((!useEntityState || entities[i].ready) && selected == entities[i].linkId) {
                if (entities[i].kind == 128 && entities[i].titleId != -1) {
                    pendingEntity = i;
                } else {
                    entities[i].render(g);
                }
            }
        }
        if (pendingEntity != -1) {
            entities[pendingEntity].render(g);
        }
    }

    /**
     * Must run before setScreen(3), which fills gameMenuLabels and settingsLabels by index into
     * the arrays allocated here.
     */
    public static void initLists() {
        mainMenuCount = mainMenuItems.length;
        gameMenuCount = gameMenuItems.length;
        gameMenuLabels = new SdkString[gameMenuCount];
        labelGap = 14;
        settingsCount = settingsItems.length;
        settingsLabels = new SdkString[settingsCount];
        textLabel = new SdkString("");
        menuReady = false;
    }

    /**
     * The result goes only to columnCount. Each id is loaded into textLabel and measured in font
     * fontIndex, and that font stays set afterwards.
     */
    public static void measureLabels(int[] ids, int fontIndex) {
        int maxWidth = 0;
        GameUtils.setFont(GameApp.fonts[fontIndex]);
        for (int i = 0; i < ids.length; i++) {
            textLabel = GameUtils.getString(ids[i], textLabel);
            int width = GameUtils.stringWidth(textLabel);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        // Number of 11-px tiles needed to cover the widest label, rounded up to an even count.
        // Example: 100 px gives 100 / 11 + 1 = 10; 110 px gives 11, which is bumped to 12.
        columnCount = maxWidth / 11 + 1;
        if (columnCount % 2 == 1) {
            columnCount++;
        }
    }

    /**
     * Does not call leaveScreen, so callers that switch screens run leaveScreen first when the old
     * screen has state to drop. Resetting textId to -1 makes screen 18's update return to the main
     * menu unless a text id is set after this call.
     */
    public static void setScreen(int state) {
        textId = -1;
        switch (state) {
            case 0 -> {
                // Calls SpriteLoader.reserveSprites and blanks the tile buffer when it exists.
                // loadMoreGames(true) runs on every visit to the main menu.
                SpriteLoader.reserveSprites();
                if (TileMap.tileGraphics != null) {
                    clearScreen(TileMap.tileGraphics);
                }
                moreGames.loadMoreGames(true);
                selectedIndex = 0;
                scrollStart = 0;
                screenState = state;
                measureLabels(mainMenuItems, 5);
                // Example: a 320-pixel screen gives 160 - 40 = 120. updateMenu lowers that by 22
                // per tick through 98, 76, 54, 32, 10 and 0, so six ticks pass before the menu
                // takes keys.
                introOffset = (GameApp.screenHeight >> 1) - 40;
                // Rows start 96 px apart and close to 32 in steps of 6, taking 11 ticks: 96, 90,
                // ..., 36, then clamped to 32.
                rowGap = 96;
                initStars();
                bitSet = false;
                blinkTimer = -1;
                // Starts looped sound 23 at GameApp.volume. setVolumePercent is applied both
                // before and after playSound, here and wherever this class restarts a track.
                if (GameApp.soundEnabled) {
                    GameApp.soundPlayer.setLoopCount(-1);
                    GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                    GameApp.soundPlayer.playSound(23);
                    GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                }
                // hasSave is set when either save record is empty; the main menu then hides entry
                // 705.
                if (!GameUtils.isRecordEmpty(GameApp.mapRecordId) && !GameUtils.isRecordEmpty(GameApp.progressRecordId)) {
                    hasSave = false;
                } else {
                    hasSave = true;
                }
            }
            case 1 -> {
                // Highlights the current language when the list opens.
                selectedIndex = GameUtils.getLanguage();
                screenState = state;
            }
            case 2 -> {
                // Loads text pack 17 and calls loadMoreGames(false), then stops whatever sound is
                // playing.
                GameUtils.loadTextPack(17);
                moreGames.loadMoreGames(false);
                selectedIndex = 0;
                screenState = state;
                if (GameApp.soundPlayer != null && GameApp.soundEnabled) {
                    GameApp.soundPlayer.stopCurrentSound();
                }
            }
            case 3 -> {
                // Rebuilds all three label sets and their widths each time the in-game menu opens,
                // so the toggle labels follow the current settings.
                gameMenuWidth = 0;
                mainWidth = 0;
                settingsWidth = 0;
                GameUtils.setFont(GameApp.fonts[0]);
                if (!GameUtils.isRecordEmpty(GameApp.mapRecordId) && !GameUtils.isRecordEmpty(GameApp.progressRecordId)) {
                    hasSave = false;
                } else {
                    hasSave = true;
                }
                for (int i = 0; i < itemCount; i++) {
                    GameUtils.getLanguageString(i, 0, textLabel);
                    int width = GameUtils.stringWidth(textLabel);
                    if (width > mainWidth) {
                        mainWidth = width;
                    }
                }
                for (int i = 0; i < settingsCount; i++) {
                    // Each toggle shows its base id when on and id + 1 when off; for example,
                    // sound off shows 677.
                    switch (settingsItems[i]) {
                        case 674 -> {
                            if (GameApp.autoSaveEnabled) {
                                settingsLabels[i] = GameUtils.getString(settingsItems[i], settingsLabels[i]);
                            } else {
                                settingsLabels[i] = GameUtils.getString(settingsItems[i] + 1, settingsLabels[i]);
                            }
                        }
                        case 676 -> {
                            if (GameApp.soundEnabled) {
                                settingsLabels[i] = GameUtils.getString(settingsItems[i], settingsLabels[i]);
                            } else {
                                settingsLabels[i] = GameUtils.getString(settingsItems[i] + 1, settingsLabels[i]);
                            }
                        }
                        case 680 -> {
                            if (GameApp.showIntro) {
                                settingsLabels[i] = GameUtils.getString(settingsItems[i], settingsLabels[i]);
                            } else {
                                settingsLabels[i] = GameUtils.getString(settingsItems[i] + 1, settingsLabels[i]);
                            }
                        }
                        default -> {
                            settingsLabels[i] = GameUtils.getString(settingsItems[i], settingsLabels[i]);
                        }
                    }
                    int width = GameUtils.stringWidth(settingsLabels[i]);
                    if (width > settingsWidth) {
                        settingsWidth = width;
                    }
                }
                for (int i = 0; i < gameMenuCount; i++) {
                    gameMenuLabels[i] = GameUtils.getString(gameMenuItems[i], gameMenuLabels[i]);
                    int width = GameUtils.stringWidth(gameMenuLabels[i]);
                    if (width > gameMenuWidth) {
                        gameMenuWidth = width;
                    }
                }
                // Adds 28 px of padding to every box. Example: a widest label of 120 px gives a
                // 148 px box, placed at (screenWidth - 148) >> 1.
                gameMenuWidth += 28;
                mainWidth += 28;
                settingsWidth += 28;
                selectedIndex = 0;
                screenState = state;
            }
            case 4 -> {
                // Restores palette 0 of sprite 9 and restarts listScroll at 0, the same as case 5.
                SpriteLoader.sprites[9].setPalette(0);
                selectedIndex = 0;
                screenState = state;
                listScroll = 0;
            }
            case 5 -> {
                SpriteLoader.sprites[9].setPalette(0);
                selectedIndex = 0;
                screenState = state;
                listScroll = 0;
            }
            case 6 -> {
                SpriteLoader.sprites[9].setPalette(0);
                selectedIndex = 0;
                screenState = state;
                // Paints the map once into TileMap.tileGraphics; drawMapGrid then starts each
                // frame by drawing TileMap.tileImage. loadIcons makes sure the two icon sprites
                // are loaded.
                drawMapBackground(TileMap.tileGraphics);
                loadIcons();
                // Searches the 6 by 6 table row by row for the selected chapter and returns at the
                // first hit. If no cell matches, the cursor keeps its previous cell.
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 6; j++) {
                        if (LayoutConstants.directionTable[i][j] == GameApp.selectedChapter) {
                            cursorRow = i;
                            cursorCol = j;
                            return;
                        }
                    }
                }
            }
            case 7 -> {
                selectedIndex = 0;
                screenState = state;
            }
            case 8, 27 -> {
                screenState = state;
                // Blanks the tile buffer behind the message box screens.
                clearScreen(TileMap.tileGraphics);
            }
            case 10 -> {
                screenState = state;
                // found stops at 2, but only zero versus non-zero matters: text 665 when no active
                // slot has field 8 equal to 1, otherwise 664.
                TileMap.buildMinimap(false);
                HudRenderer.menuDepth = 1;
                int found = 0;
                for (int i = 0; i < 10 && found < 2; i++) {
                    if (Grid.isSlotActive(i) && Grid.getSlotField(i, 8) == 1) {
                        found++;
                    }
                }
                if (found == 0) {
                    HudRenderer.hudTextId = 665;
                } else {
                    HudRenderer.hudTextId = 664;
                }
            }
            // Nothing is set up, and screenState is not changed.
            case 11, 12 -> {
            }
            case 13 -> {
                SpriteLoader.sprites[9].setPalette(0);
                screenState = state;
                selectedIndex = 0;
            }
            case 14 -> {
                // Builds the help body from text ids 577 through 647, which is 71 strings, each
                // followed by the separator.
                helpScrollY = 0;
                screenState = state;
                helpText = new SdkString(10000, 0);
                helpText.setLength(0);
                for (int i = 577; i <= 647; i++) {
                    helpText = helpText.append(GameUtils.getString(i, textLabel));
                    helpText = helpText.append(separator);
                }
            }
            case 17 -> {
                helpScrollY = 0;
                // Starts the entity picker on index 0 with no scroll.
                selectedEntity = 0;
                screenState = state;
            }
            case 18 -> {
                SpriteLoader.sprites[9].setPalette(0);
                // screenState ends as 0, not 18, because the main-menu setup runs.
                setScreen(0);
            }
            case 19 -> {
                screenState = state;
            }
            case 20 -> {
                screenState = state;
            }
            case 21 -> {
                screenState = state;
                // Pre-wraps the prompt text at screenWidth - 5. drawLoaded, drawSaveScreen and
                // drawLoadedScreen wrap the same text again on each frame.
                textLabel = GameUtils.getString(657, textLabel);
                GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth - 5, (short) 124);
            }
            case 22 -> {
                screenState = state;
                textLabel = GameUtils.getString(706, textLabel);
                GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth - 5, (short) 124);
            }
            case 23 -> {
                screenState = state;
                textLabel = GameUtils.getString(705, textLabel);
                GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth - 5, (short) 124);
            }
            case 24 -> {
                // Puts the picker cursor on slot 0, 0 and clears bitSet; waitingInput and
                // flashTimer keep their values.
                mainSlot = 0;
                subSlot = 0;
                bitSet = false;
                screenState = state;
                clearScreen(TileMap.tileGraphics);
            }
            case 25 -> {
                // sideA is true unless field 19 of the level info is 1, so values of -1 and 0 both
                // start on side A. optionCursor and the intro fields restart, and blinkTimer is
                // disarmed.
                sideA = World.getLevelInfo(World.currentLevel, 19) != 1;
                screenState = state;
                optionCursor = 0;
                introStep = 0;
                introDir = 1;
                introLimit = 20;
                blinkTimer = -1;
            }
            case 26 -> {
                screenState = state;
                textLabel = GameUtils.getString(658, textLabel);
                GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth - 5, (short) 124);
            }
            default -> {
            }
        }
    }

    /**
     * Runs before setScreen on most transitions. Screen 14 drops helpText, and screen 18 zeroes
     * both word tables so the next reveal starts from nothing.
     */
    public static void leaveScreen() {
        switch (screenState) {
            case 14 -> {
                helpText = null;
            }
            case 18 -> {
                for (int i = 0; i < 20; i++) {
                    wordsOut[i] = wordStarts[i] = 0;
                }
            }
            default -> {
            }
        }
        // With -1 no update or draw case matches, and selectedIndex goes back to 0 for the next
        // screen.
        screenState = -1;
        selectedIndex = 0;
    }

    /**
     * Called once per tick for the current screen. Screens 1 and 7 skip idle while
     * GameApp.gameState is 6, and screens 4 and 12 take no input.
     */
    public static void updateScreen() {
        switch (screenState) {
            case 0 -> {
                idle();
                updateMenu();
            }
            case 1 -> {
                if (GameApp.gameState != 6) {
                    idle();
                }
                updateLevelSelect();
            }
            case 2 -> {
                updateMoreGames();
            }
            case 3 -> {
                updateSettings();
            }
            case 4, 12 -> {
            }
            case 5 -> {
                updateScrollScreen();
            }
            case 6 -> {
                updateLevelMap();
            }
            case 7 -> {
                if (GameApp.gameState != 6) {
                    idle();
                }
                updateGameOptions();
            }
            case 8, 27 -> {
                MessageBox.update();
            }
            case 10 -> {
                HudRenderer.updateTimers2();
            }
            case 11 -> {
                idle();
                idleUpdate();
            }
            case 13 -> {
                idle();
                // Key 32 saves the settings and stops the application; key 524352 goes back to the
                // main menu.
                if (GameCanvas.isKeyPressed(32)) {
                    GameApp.saveSettings();
                    SDKMIDlet.stopRunning();
                } else if (GameCanvas.isKeyPressed(524352)) {
                    leaveScreen();
                    setScreen(0);
                }
            }
            case 14 -> {
                // the help screen handles its own scrolling and back input
                updateHelp();
            }
            case 17 -> {
                updateEntityPicker();
            }
            case 18 -> {
                updateTextInput();
            }
            case 19 -> {
                updateRestartConfirm();
            }
            case 20 -> {
                idle();
                // Key 32 wipes progress through resetGameState before returning to the options;
                // key 524352 returns without wiping.
                if (GameCanvas.isKeyPressed(32)) {
                    resetGameState();
                    leaveScreen();
                    setScreen(7);
                } else if (GameCanvas.isKeyPressed(524352)) {
                    leaveScreen();
                    setScreen(7);
                }
            }
            case 21, 26 -> {
                updateLoaded();
            }
            case 22 -> {
                updateConfirm();
            }
            case 23 -> {
                updateLoad();
            }
            case 24 -> {
                updateUnitPicker();
            }
            case 25 -> {
                updateUnitInfo();
            }
            default -> {
            }
        }
    }

    /**
     * Screens 1 and 7 use the boxed layout of drawSettings(g, true) while GameApp.gameState is 6,
     * and their own full-screen layouts otherwise.
     */
    public static void drawScreen(SdkGraphics g) {
        switch (screenState) {
            case 0 -> {
                drawMainMenu(g);
            }
            case 1 -> {
                if (GameApp.gameState == 6) {
                    drawSettings(g, true);
                } else {
                    drawLevelSelect(g);
                }
            }
            case 2 -> {
                drawMoreGames(g);
            }
            case 3 -> {
                drawSettings(g, false);
            }
            case 4, 12 -> {
            }
            case 5 -> {
                drawScrollScreen(g);
            }
            case 6 -> {
                drawMapGrid(g);
            }
            case 7 -> {
                if (GameApp.gameState == 6) {
                    drawSettings(g, true);
                } else {
                    drawGameOptions(g);
                }
            }
            case 8, 27 -> {
                // Resets the clip, draws frame 0 of sprite 32 as the background, then lets
                // MessageBox paint over it.
                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                SpriteLoader.sprites[32].drawFrame(0, 0, 0, 0);
                MessageBox.render(g);
            }
            case 10 -> {
                HudRenderer.drawHud(g, false, true);
            }
            case 11 -> {
                drawEmpty(g);
            }
            case 13 -> {
                // Draws the backdrop, text 16 centred on screen in font 5, the bottom bar at
                // screenHeight - 27 and icons 19 and 21.
                setBackdrop(true);
                clearBackdrop(true);
                textLabel = GameUtils.getString(16, textLabel);
                GameUtils.setFont(GameApp.fonts[5]);
                GameUtils.drawString(textLabel, GameApp.screenWidth >> 1, GameApp.screenHeight >> 1, 1);
                SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
                HudRenderer.drawIcon(19, false, 0, false, false, 0);
                HudRenderer.drawIcon(21, true, 0, false, false, 0);
            }
            case 14 -> {
                drawHelpText(g, helpText, 654, true);
            }
            case 17 -> {
                drawEntityPicker(g);
            }
            case 18 -> {
                drawTextInput(g);
            }
            case 19 -> {
                drawRestartConfirm(g);
            }
            case 20 -> {
                setBackdrop(true);
                clearBackdrop(true);
                textLabel = GameUtils.getString(683, textLabel);
                GameUtils.setFont(GameApp.fonts[0]);
                // The restart warning is rewrapped at full screen width on every frame and centred
                // with anchor 3.
                wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth, (short) 124);
                GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], GameApp.screenWidth >> 1, GameApp.screenHeight >> 1, 3);
                SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
                HudRenderer.drawIcon(19, false, 0, false, false, 0);
                HudRenderer.drawIcon(21, true, 0, false, false, 0);
            }
            case 21, 26 -> {
                drawLoaded(g);
            }
            case 22 -> {
                drawSaveScreen(g);
            }
            case 23 -> {
                drawLoadedScreen(g);
            }
            case 24 -> {
                drawUnitPicker(g);
            }
            case 25 -> {
                drawUnitInfo(g);
            }
            default -> {
            }
        }
    }

    // ── Main menu ─────────────────────────────────────────────────────
    public static void updateMenu() {
        // Runs on screen 0 each tick. Key 4144 arms the blink before the slide-in check, so a
        // press during the slide still counts and the blink runs once the slide ends. While
        // introOffset is above 0 or the blink is counting, every other key is ignored. When
        // blinkTimer reaches 0, the entry at selectedIndex acts and the timer goes back to -1.
        updateStars();
        // the select key starts a short blink before the chosen entry runs
        if (blinkTimer == -1 && GameCanvas.isKeyPressed(4144)) {
            blinkTimer = 8;
        }
        if (rowGap > 32) {
            rowGap -= 6;
            if (rowGap < 32) {
                rowGap = 32;
            }
        }
        // slide the menu in before any input is handled
        if (introOffset > 0) {
            introOffset -= 22;
            if (introOffset < 0) {
                introOffset = 0;
            }
            return;
        }
        // This countdown lasts eight ticks. During it, drawMenuPanel alternates the selected row's
        // font and drawSelectionBarAlt alternates its bar.
        if (blinkTimer > 0) {
            blinkTimer--;
            return;
        }
        if (blinkTimer == 0) {
            blinkTimer = -1;
            switch (mainMenuItems[selectedIndex]) {
                case 3 -> {
                    leaveScreen();
                    setScreen(13);
                }
                case 648 -> {
                    leaveScreen();
                    loadIcons();
                    // pendingSide picks a side that still has unlocks to spend. levelVariant is
                    // set to it so the unlock picker shows that side's tree, and the level map
                    // opens only when neither side qualifies.
                    int side = pendingSide();
                    if (side != -1) {
                        World.levelVariant = side;
                        setScreen(24);
                        return;
                    }
                    setScreen(6);
                }
                case 650 -> {
                    // Settings are saved before the more-games screen opens.
                    GameApp.saveSettings();
                    leaveScreen();
                    setScreen(2);
                }
                case 651 -> {
                    // selectedLevel is only acted on inside 0 to 11; other values leave the menu as
                    // it is.
                    if (GameApp.selectedLevel >= 0 && GameApp.selectedLevel < 12) {
                        leaveScreen();
                        World.currentLevel = GameApp.selectedLevel;
                        // Field 18 of the level info, when not -1, is passed to
                        // GameUtils.loadTextPack before the message named by field 12 opens.
                        int music = World.getLevelInfo(World.currentLevel, 18);
                        if (music != -1) {
                            GameUtils.loadTextPack(music);
                        }
                        MessageBox.showMessage(World.getLevelInfo(World.currentLevel, 12), true, true);
                    }
                }
                case 652 -> {
                    leaveScreen();
                    setScreen(7);
                }
                case 653 -> {
                    leaveScreen();
                    setScreen(17);
                }
                case 654 -> {
                    leaveScreen();
                    setScreen(14);
                }
                case 705 -> {
                    if (hasSave) {
                        return;
                    }
                    // Reads the map record field by field in a fixed order. updateLoad reads the
                    // same sequence, and both must match the order in which the record was
                    // written.
                    GameApp.saveBuffer = GameUtils.loadRecord(GameApp.mapRecordId);
                    GameApp.resetBuffer();
                    World.currentLevel = GameApp.readInt();
                    GameApp.loadingDoneTimer = GameApp.readInt();
                    GameApp.frameCounter = GameApp.readInt();
                    GameApp.missionClock = GameApp.readInt();
                    GameApp.missionTicks = GameApp.readInt();
                    GameApp.missionLimit = GameApp.readInt();
                    World.scriptsPaused = GameApp.readBoolean();
                    World.levelVariant = GameApp.readInt();
                    World.levelSub = GameApp.readInt();
                    World.score = GameApp.readInt();
                    World.bonus = GameApp.readInt();
                    int music = World.getLevelInfo(World.currentLevel, 18);
                    if (music != -1) {
                        GameUtils.loadTextPack(music);
                    }
                    // Hands over to GameApp state 8 and marks that these values came from the
                    // saved record.
                    GameApp.setGameState(8);
                    stateLoaded = true;
                }
                default -> {
                }
            }
        } else {
            // Either key 524288 or key 524352 opens the quit prompt, screen 13.
            if (GameCanvas.isKeyPressed(524288) || GameCanvas.isKeyPressed(524352)) {
                leaveScreen();
                setScreen(13);
                return;
            }
            // Moving up steps back one index, then skips 650 while more-games is off and 705 while
            // hasSave is true, in that order. Example: from index 3 with both hidden, 2 is skipped
            // to 1 and then 1 to 0. A step below 0 wraps to index 5, entry 654, which is never
            // hidden.
            if (GameCanvas.isKeyPressed(513)) {
                selectedIndex--;
                if (selectedIndex >= 0 && !moreGames.isEnabled() && mainMenuItems[selectedIndex] == 650) {
                    selectedIndex--;
                }
                if (selectedIndex >= 0 && hasSave && mainMenuItems[selectedIndex] == 705) {
                    selectedIndex--;
                }
                if (selectedIndex < 0) {
                    selectedIndex = mainMenuCount - 1;
                }
                // Selecting above the page moves the page start onto the selection.
                if (selectedIndex < scrollStart) {
                    scrollStart = selectedIndex;
                }
                // Counts shown entries from scrollStart through selectedIndex. More than four
                // means the selection is below the four-row page, so the start is walked back from
                // the selection until four shown entries are covered. Example: all six shown,
                // scrollStart 0 and selection 5 give n = 6, and the walk 5, 4, 3, 2 sets
                // scrollStart to 2.
                int n = 0;
                for (int i2 = scrollStart; i2 < mainMenuItems.length; i2++) {
                    if ((moreGames.isEnabled() || mainMenuItems[i2] != 650) && (!hasSave || mainMenuItems[i2] != 705)) {
                        n++;
                    }
                    if (i2 == selectedIndex) {
                        break;
                    }
                }
                if (n > 4) {
                    scrollStart = selectedIndex;
                    int j3 = 0;
                    for (int i3 = selectedIndex; i3 >= 0; i3--) {
                        if ((moreGames.isEnabled() || mainMenuItems[i3] != 650) && (!hasSave || mainMenuItems[i3] != 705)) {
                            j3++;
                        }
                        if (j3 == 4) {
                            scrollStart = i3;
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            // Moving down steps forward and wraps to 0 with scrollStart reset, then skips 705
            // while hasSave is true before skipping 650 while more-games is off. The order
            // matters: skipping 705 at index 1 lands on 650 at index 2, which is then checked, so
            // from 0 with both hidden the cursor ends on 3.
            if (GameCanvas.isKeyPressed(32770)) {
                selectedIndex++;
                if (selectedIndex >= mainMenuCount) {
                    selectedIndex = 0;
                    scrollStart = 0;
                }
                if (hasSave && mainMenuItems[selectedIndex] == 705) {
                    selectedIndex++;
                }
                if (!moreGames.isEnabled() && mainMenuItems[selectedIndex] == 650) {
                    selectedIndex++;
                }
                // Same four-row page check as in the upward move.
                int j = 0;
                for (int i4 = scrollStart; i4 < mainMenuItems.length; i4++) {
                    if ((moreGames.isEnabled() || mainMenuItems[i4] != 650) && (!hasSave || mainMenuItems[i4] != 705)) {
                        j++;
                    }
                    if (i4 == selectedIndex) {
                        break;
                    }
                }
                if (j > 4) {
                    scrollStart = selectedIndex;
                    int k3 = 0;
                    for (int i5 = selectedIndex; i5 >= 0; i5--) {
                        if ((moreGames.isEnabled() || mainMenuItems[i5] != 650) && (!hasSave || mainMenuItems[i5] != 705)) {
                            k3++;
                        }
                        if (k3 == 4) {
                            scrollStart = i5;
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            if (GameCanvas.isKeyPressed(256)) {
            }
        }
    }

    public static void drawMainMenu(SdkGraphics g) {
        // Bit i of this mask shows mainMenuItems[i]; -1 shows all of them.
        int enabled = -1;
        if (!moreGames.isEnabled()) {
            enabled &= ~4;  // hides entry 650
        }
        if (hasSave) {
            enabled &= ~2;  // hides entry 705
        }
        // Passes menu table 0, rows starting at y = centerY + introOffset + 40, and 4 rows per
        // page. That page size must match the 4 used by updateMenu when it moves scrollStart.
        drawMenuPanel(g, true, true, (byte) 17, (short) 0, GameApp.centerY + introOffset + 40, 0, false, -1,
                enabled, 6, 5, 5, 4);
        // Draws the bottom bar and icons 21 and 19, then refreshes iconIds.
        SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
        HudRenderer.drawIcon(21, true, 0, false, false, 0);
        HudRenderer.drawIcon(19, false, 0, false, false, 0);
        setIconIds();
        // Runs on every main-menu frame, so screens that pick fonts or palettes from
        // World.levelVariant start at 0 after the menu. Only the 648 entry sets it to something
        // else before leaving.
        World.levelVariant = 0;
    }

    /**
     * Seeds MathUtil from the clock unless seedEnabled is false; it starts out true.
     */
    public static void seedRandom() {
        if (!seedEnabled) {
            return;
        }
        MathUtil.setSeed(System.currentTimeMillis());
    }

    public static void idle() {
    }

    /**
     * Draws frame 2 of sprite 32 for language index 1 and frame 1 for any other, at the origin.
     */
    public static void setBackdrop(boolean forceSolid) {
        Sprite s = SpriteLoader.sprites[32];
        if (GameApp.languageIndex == 1) {
            s.drawFrame(2, 0, 0, 0);
        } else {
            s.drawFrame(1, 0, 0, 0);
        }
    }

    public static void clearBackdrop(boolean forceSolid) {
    }

    // ── Level select & modal forms ───────────────────────────────────
    public static void updateLevelSelect() {
        // Language list input. Key 4144 applies the highlighted language at once and stores it in
        // languageIndex and the saved settings. lastHoverIndex is reset to -1, and an open message
        // box in HudRenderer mode 4 is laid out again for the new text.
        if (GameCanvas.isKeyPressed(4144)) {
            GameUtils.setLanguage(selectedIndex);
            HudRenderer.lastHoverIndex = -1;
            GameApp.languageIndex = selectedIndex;
            GameApp.saveSettings();
            if (HudRenderer.currentMode == 4) {
                MessageBox.relayout();
            }
        } else if (GameCanvas.isKeyPressed(524352)) {
            // In gameState 6, setScreen(3) runs first and rebuilds the in-game labels and widths
            // in the chosen language. setScreen(7) then makes the options screen current in either
            // state.
            leaveScreen();
            if (GameApp.gameState == 6) {
                setScreen(3);
            }
            setScreen(7);
        } else if (GameCanvas.isKeyPressed(513)) {
            // Up wraps from 0 to itemCount - 1; down wraps through the modulo.
            if (--selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }
        } else if (GameCanvas.isKeyPressed(32770)) {
            selectedIndex = (selectedIndex + 1) % itemCount;
        }
    }

    /**
     * Outside gameState 6 the backdrop and title text 649 are drawn. Inside it, a box sized for
     * eleven lines, (5 * 2 + 1) times the line height, is filled and outlined at the centre. The
     * language names follow from y 210, one font-0 line each, with the selected one in font 7 and
     * anchor 17.
     */
    public static void drawLevelSelect(SdkGraphics g) {
        if (GameApp.gameState != 6) {
            setBackdrop(true);
            clearBackdrop(true);
            GameUtils.setFont(GameApp.fonts[5]);
            textLabel = GameUtils.getString(649, textLabel);
            int titleY = 160 + GameUtils.getLineHeight();
            GameUtils.drawString(textLabel, GameApp.screenWidth >> 1, titleY, 1);
        } else {
            MathUtil.drawPattern(g, Integer.MIN_VALUE, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
            int height = (settingsItems.length * 2 + 1) * GameUtils.getLineHeight();
            // Shift binds looser than minus, so this is (screenWidth - gameMenuWidth) >> 1, the
            // left edge that centres the box.
            int x = GameApp.screenWidth - gameMenuWidth >> 1;
            int y = GameApp.screenHeight - height >> 1;
            g.setColor(0x200000);
            g.fillRect(x, y, gameMenuWidth, height);
            g.setColor(0xa00000);
            g.drawRect(x, y, gameMenuWidth, height);
        }
        GameUtils.setFont(GameApp.fonts[0]);
        int rowHeight = GameUtils.getLineHeight();
        int y = 210;
        for (int i = 0; i < itemCount; i++) {
            GameUtils.getLanguageString(i, 0, textLabel);
            if (i == selectedIndex) {
                GameUtils.setFont(GameApp.fonts[7]);
                GameUtils.drawString(textLabel, GameApp.screenWidth >> 1, y, 17);
                GameUtils.setFont(GameApp.fonts[0]);
            } else {
                GameUtils.drawString(textLabel, GameApp.screenWidth >> 1, y, 1);
            }
            y += rowHeight;
        }
        SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
        HudRenderer.drawIcon(17, false, 0, false, false, 0);
        HudRenderer.drawIcon(21, true, 0, false, false, 0);
    }

    /**
     * Key 1048576, or the more-games view no longer being active, returns to the main menu and
     * restarts looped track 23 when sound is on. Otherwise keys go to moreGames.handleInput.
     */
    public static void updateMoreGames() {
        if (GameCanvas.isKeyPressed(1048576)) {
            leaveScreen();
            setScreen(0);
            if (GameApp.soundEnabled) {
                GameApp.soundPlayer.setLoopCount(-1);
                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                GameApp.soundPlayer.playSound(23);
                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
            }
            return;
        }
        if (moreGames.isActive()) {
            moreGames.handleInput();
        } else {
            leaveScreen();
            setScreen(0);
            if (GameApp.soundEnabled) {
                GameApp.soundPlayer.setLoopCount(-1);
                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                GameApp.soundPlayer.playSound(23);
                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
            }
        }
    }

    public static void drawMoreGames(SdkGraphics g) {
        // Paints only while moreGames reports itself active.
        if (moreGames.isActive()) {
            moreGames.paint(g);
        }
    }

    public static void updateSettings() {
        // In-game menu input on screen 3. Key 4144 acts on gameMenuItems[selectedIndex]: 652, 653,
        // 657, 659, 660 and 706 open screens 7, 17, 21, 19, 10 and 22. 705 opens screen 23, but
        // only while hasSave is false.
        if (GameCanvas.isKeyPressed(4144)) {
            switch (gameMenuItems[selectedIndex]) {
                case 652 -> {
                    leaveScreen();
                    setScreen(7);
                }
                case 653 -> {
                    leaveScreen();
                    setScreen(17);
                }
                case 656 -> {
                    GameApp.setGameState(5);
                }
                case 657 -> {
                    leaveScreen();
                    setScreen(21);
                }
                case 659 -> {
                    leaveScreen();
                    setScreen(19);
                }
                case 660 -> {
                    leaveScreen();
                    setScreen(10);
                }
                case 705 -> {
                    if (hasSave) {
                        break;
                    }
                    leaveScreen();
                    setScreen(23);
                }
                case 706 -> {
                    leaveScreen();
                    setScreen(22);
                }
                default -> {
                }
            }
        } else if (!GameCanvas.isKeyPressed(524352) && !GameCanvas.isKeyPressed(1048576)) {
            if (GameCanvas.isKeyPressed(513)) {
                // Adding gameMenuCount before subtracting keeps the modulo positive, so from 0 it
                // gives 6. Index 2 is skipped while hasSave is true, so moving up from 3 lands on
                // 1 and moving down from 1 lands on 3.
                selectedIndex = (selectedIndex + gameMenuCount - 1) % gameMenuCount;
                if (hasSave && selectedIndex == 2) {
                    selectedIndex--;
                }
            } else if (GameCanvas.isKeyPressed(32770)) {
                selectedIndex = (selectedIndex + 1) % gameMenuCount;
                if (hasSave && selectedIndex == 2) {
                    selectedIndex++;
                }
            }
        } else {
            // Either back key closes the menu. With sound on, missionLimit is zeroed and
            // World.updateMusic runs; then GameApp moves to state 5. When resumeMission is set, an
            // in-progress mission shows its field-20 message if that field is positive; otherwise
            // it opens the unlock picker when World.levelReady is true, or the level map. With no
            // mission in progress, screen 26 opens. In those branches gameState is then written
            // directly, not through setGameState.
            if (GameApp.soundEnabled) {
                GameApp.missionLimit = 0;
                World.updateMusic();
            }
            GameApp.setGameState(5);
            if (GameApp.resumeMission) {
                if (GameApp.missionInProgress) {
                    if (World.getLevelInfo(World.currentLevel, 20) > 0) {
                        MessageBox.showMessage(World.getLevelInfo(World.currentLevel, 20), false, false);
                    } else if (World.levelReady) {
                        setScreen(24);
                        GameApp.gameState = 4;
                    } else {
                        setScreen(6);
                        GameApp.gameState = 4;
                    }
                } else {
                    leaveScreen();
                    setScreen(26);
                    GameApp.gameState = 7;
                }
            }
        }
    }

    public static void drawSettings(SdkGraphics g, boolean forceRedraw) {
        // Draws the boxed list used in gameState 6. The parameter forceRedraw, which hides the
        // static field of the same name, selects the language names on screen 1 or settingsLabels
        // when true, and gameMenuLabels when false. World.levelVariant picks font 3 or 1 and the
        // frame colours.
        drawBackdrop(g, Integer.MIN_VALUE, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
        if (World.levelVariant == 0) {
            GameUtils.setFont(GameApp.fonts[3]);
        } else {
            GameUtils.setFont(GameApp.fonts[1]);
        }
        // The local itemCount hides the static field, which is read here as GameMenu.itemCount;
        // numItems holds the box width in pixels.
        int itemCount;
        int numItems;
        if (forceRedraw) {
            if (screenState == 1) {
                itemCount = GameMenu.itemCount;
                numItems = mainWidth;
            } else {
                // In gameState 6 the box is one row shorter because settings entry 682, the last,
                // is not drawn there. The row count is raised back before the label loop, so the
                // loop still visits every index and skips that row.
                itemCount = settingsCount;
                if (GameApp.gameState == 6) {
                    itemCount--;
                }
                numItems = settingsWidth;
            }
        } else {
            // When hasSave is true, the box drops one row for the hidden entry 705; the loop below
            // again visits all seven entries and skips index 2.
            itemCount = gameMenuCount;
            if (hasSave) {
                itemCount--;
            }
            numItems = gameMenuWidth;
        }
        // Shift binds looser than minus, so both are (screen size - box size) >> 1. Example:
        // screenHeight 320 and four rows of a 16-px font give (320 - 4 * 20) >> 1 = 120.
        int x = GameApp.screenWidth - numItems >> 1;
        int y = GameApp.screenHeight - itemCount * (GameUtils.getLineHeight() + 4) >> 1;
        // Patterned fill reaching 15 px above the first row and 15 px below the last, in a colour
        // chosen by World.levelVariant.
        MathUtil.drawPattern(g, World.levelVariant == 0 ? -2147206540 : -2137587712, x, y - 15, numItems,
                (GameUtils.getLineHeight() + 4) * itemCount + 30);
        // Draws colorDark.length nested outlines from the outermost (i = length - 1) inward, each
        // i pixels outside the fill. The outermost is drawn twice, 2 px apart and 2 px smaller.
        // Variant 1 draws its innermost outline with colorLight[length - 3].
        for (int i = LayoutConstants.colorDark.length - 1; i >= 0; i--) {
            if (World.levelVariant == 0) {
                g.setColor(LayoutConstants.colorDark[LayoutConstants.colorDark.length - i - 1]);
            } else if (i == 0) {
                g.setColor(LayoutConstants.colorLight[LayoutConstants.colorDark.length - 3]);
            } else {
                g.setColor(LayoutConstants.colorLight[LayoutConstants.colorDark.length - i - 1]);
            }
            if (i == LayoutConstants.colorDark.length - 1) {
                g.drawRect(x - i, y - 15 - i, numItems + i * 2 - 2,
                        (GameUtils.getLineHeight() + 4) * itemCount + (15 + i) * 2 - 2);
                g.drawRect(x - i + 2, y - 15 - i + 2, numItems + i * 2 - 2,
                        (GameUtils.getLineHeight() + 4) * itemCount + (15 + i) * 2 - 2);
            } else {
                g.drawRect(x - i, y - 15 - i, numItems + i * 2,
                        (GameUtils.getLineHeight() + 4) * itemCount + (15 + i) * 2);
            }
        }
        // Draws two sprite 9 frame 163 ornaments: top right with transform 0 and bottom left with
        // transform 3.
        SpriteLoader.sprites[9].drawFrame(163, x + numItems - 14, y - 15 - 4, 0);
        SpriteLoader.sprites[9].drawFrame(163, x + 14 + 1, y + (GameUtils.getLineHeight() + 4) * itemCount + 15 + 4 + 1,
                3);
        if (forceRedraw && screenState != 1) {
            itemCount++;
        }
        if (!forceRedraw && hasSave) {
            itemCount++;
        }
        // A row is skipped, without moving y, when it is settings row 4 in gameState 6 outside
        // screen 1, or game-menu row 2 in gameState 6 while hasSave is true.
        for (int i = 0; i < itemCount; i++) {
            if ((!forceRedraw || GameApp.gameState != 6 || i != 4 || screenState == 1)) {
                if (GameApp.gameState != 6 || forceRedraw || !hasSave || i != 2) {
                    // The selected row gets a white outline and font 0; afterwards the variant
                    // font is restored for the rows that follow.
                    if (i == selectedIndex) {
                        g.setColor(0xffffff);
                        g.drawRect(x + 1, y - 1, numItems - 2, GameUtils.getLineHeight() + 4);
                        GameUtils.setFont(GameApp.fonts[0]);
                        if (forceRedraw) {
                            if (screenState == 1) {
                                GameUtils.getLanguageString(i, 0, textLabel);
                                GameUtils.drawString(textLabel, GameApp.screenWidth >> 1, y, 1);
                            } else {
                                GameUtils.drawString(settingsLabels[i], GameApp.screenWidth >> 1, y, 1);
                            }
                        } else {
                            GameUtils.drawString(gameMenuLabels[i], GameApp.screenWidth >> 1, y, 1);
                        }
                        if (World.levelVariant == 0) {
                            GameUtils.setFont(GameApp.fonts[3]);
                        } else {
                            GameUtils.setFont(GameApp.fonts[1]);
                        }
                    } else if (forceRedraw) {
                        if (screenState == 1) {
                            GameUtils.getLanguageString(i, 0, textLabel);
                            GameUtils.drawString(textLabel, GameApp.screenWidth >> 1, y, 1);
                        } else {
                            GameUtils.drawString(settingsLabels[i], GameApp.screenWidth >> 1, y, 1);
                        }
                    } else {
                        GameUtils.drawString(gameMenuLabels[i], GameApp.screenWidth >> 1, y, 1);
                    }
                    y += GameUtils.getLineHeight() + 4;
                }
            }
        }
        // Draws the title box at the top left. Sprite 9 frame 137 goes first, then the title (649,
        // 652 or 695) wrapped to 142 px at (40, 16). The box is lineHeight * lines + 4 tall,
        // filled with 8-pixel tiles of frame 136, edged with frame 141 strips and capped with
        // frame 142 corners. drawMapGrid, drawUnitPicker and drawUnitInfo repeat this pattern.
        int width = 142;
        int textX = 40;
        int textY = 16;
        SpriteLoader.sprites[9].drawFrame(137, 0, 10, 0);
        if (forceRedraw) {
            if (screenState == 1) {
                textLabel = GameUtils.getString(649, textLabel);
            } else {
                textLabel = GameUtils.getString(652, textLabel);
            }
        } else {
            textLabel = GameUtils.getString(695, textLabel);
        }
        wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, width, (short) 124);
        // The clip holds the fill tiles inside the box, and the tile counts round up by one.
        // Example: a 16-px font and two lines give a 36-px box, filled with 146 / 8 + 1 = 19
        // columns and 36 / 8 + 1 = 5 rows.
        g.setClip(textX, textY, width + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
        // x and y are reused as tile counters, since the list position is no longer needed.
        for (x = 0; x < ((width + 4) / 8 + 1); x++) {
            for (y = 0; y < ((GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 1); y++) {
                SpriteLoader.sprites[9].drawFrame(136, textX + x * 8, textY + y * 8, 0);
            }
        }
        // The clip grows 3 px above and below for the top and bottom edge strips. The loop starts
        // at -1 and runs one tile further, so partial tiles cover both ends.
        g.setClip(textX, textY - 3, width + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4 + 6);
        for (x = -1; x < ((width + 4) / 8 + 2); x++) {
            SpriteLoader.sprites[9].drawFrame(141, textX + x * 8, textY - 3, 0);
            SpriteLoader.sprites[9].drawFrame(141, textX + x * 8,
                    textY + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
        }
        // Same as above for the left and right strips, with the clip grown 3 px sideways.
        g.setClip(textX - 3, textY, width + 4 + 6, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
        for (y = -1; y < ((GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 2); y++) {
            SpriteLoader.sprites[9].drawFrame(141, textX - 3, textY + y * 8, 7);
            SpriteLoader.sprites[9].drawFrame(141, textX + (width + 4) + 3, textY + y * 8, 4);
        }
        // The corners sit outside the earlier clips, so the full-screen clip is restored first.
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        SpriteLoader.sprites[9].drawFrame(142, textX, textY - 3, 1);
        SpriteLoader.sprites[9].drawFrame(142, textX - 3, textY + (GameUtils.getLineHeight() * wrapBuffer[0] + 4), 6);
        SpriteLoader.sprites[9].drawFrame(142, textX + width + 4, textY - 3, 0);
        SpriteLoader.sprites[9].drawFrame(142, textX + width + 4, textY + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
        GameUtils.setFont(GameApp.fonts[0]);
        GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0],
                textX + width / 2 + 2, textY + 2, 1);
        // Draws bottom bar frame 23, then icon 17 on the left for the settings and language lists
        // or icon 19 for the game menu, and icon 21 on the right. The icons use palette 1 for any
        // non-zero levelVariant.
        SpriteLoader.sprites[40].drawFrameAnchored(23, 0, GameApp.screenHeight - 27, 0, 0);
        if (forceRedraw) {
            HudRenderer.drawIcon(17, false, 0, false, false, World.levelVariant == 0 ? 0 : 1);
        } else {
            HudRenderer.drawIcon(19, false, 0, false, false, World.levelVariant == 0 ? 0 : 1);
        }
        HudRenderer.drawIcon(21, true, 0, false, false, World.levelVariant == 0 ? 0 : 1);
    }

    // ── Scrolling screens ─────────────────────────────────────────────
    public static void updateScrollScreen() {
        // Key 4144 leaves for GameApp state 8. Key 524352 returns to state 4 and the main menu
        // with its music. Held up and down keys scroll by 10 px per tick.
        if (GameCanvas.isKeyPressed(4144)) {
            leaveScreen();
            GameApp.setGameState(8);
        } else if (GameCanvas.isKeyPressed(524352)) {
            leaveScreen();
            GameApp.setGameState(4);
            setScreen(0);
            if (GameApp.soundEnabled) {
                GameApp.soundPlayer.setLoopCount(-1);
                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                GameApp.soundPlayer.playSound(23);
                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
            }
        } else if (GameCanvas.isKeyHeld(32770)) {
            // Scrolls only while the content below the view is taller than the screen.
            // contentHeight is written only by drawHelpText, so this limit uses the height of the
            // last help text drawn.
            if ((contentHeight - listScroll) + 0 > GameApp.screenHeight) {
                listScroll += 10;
            }
        } else if (GameCanvas.isKeyHeld(513)) {
            if (listScroll > 0) {
                listScroll -= 10;
            }
        }
    }

    public static void drawScrollScreen(SdkGraphics g) {
        // Draws title 667 at y 35 in whatever font is current, then prompts 657 and 3 in the
        // palette of World.levelVariant.
        textLabel = GameUtils.getString(667, textLabel);
        GameUtils.drawString(textLabel, GameApp.screenWidth >> 1, 35, 1);
        HudRenderer.drawPrompt(GameUtils.getString(657, textLabel), true, 0, false, false, World.levelVariant == 0 ? 0 : 1);
        HudRenderer.drawPrompt(GameUtils.getString(3, textLabel), false, 0, false, false, World.levelVariant == 0 ? 0 : 1);
    }

    public static void idleUpdate() {
    }

    public static void drawEmpty(SdkGraphics g) {
    }

    // ── Options sub-states ───────────────────────────────────────────
    private static void resetGameState() {
        // Clears unlock and selection progress in GameApp and World, writes the cleared values
        // with saveSettings, then deletes six records. With the map and progress records gone, the
        // next setScreen(0) or setScreen(3) sets hasSave and the load entry disappears.
        GameApp.unlockedChapter = 0;
        GameApp.unlockedLevel = -1;
        GameApp.selectedChapter = 0;
        GameApp.lastPlayedLevel = 0;
        GameApp.selectedLevel = -1;
        GameApp.gdiTreeUnlocked = 0;
        GameApp.nodTreeUnlocked = 0;
        World.unlockFlags = 0;
        GameApp.saveSettings();
        GameUtils.deleteRecord(GameApp.mapRecordId);
        GameUtils.deleteRecord(GameApp.unitsRecordId);
        GameUtils.deleteRecord(GameApp.buildingsRecordId);
        GameUtils.deleteRecord(GameApp.entitiesRecordId);
        GameUtils.deleteRecord(GameApp.scriptsRecordId);
        GameUtils.deleteRecord(GameApp.progressRecordId);
    }

    public static void updateGameOptions() {
        // Options input on screen 7; selectedIndex indexes settingsItems. The toggle branches
        // relabel their row by its fixed index in settingsLabels, so the labels built by
        // setScreen(3) stay in step.
        if (GameCanvas.isKeyPressed(4144)) {
            switch (settingsItems[selectedIndex]) {
                case 649 -> {
                    leaveScreen();
                    setScreen(1);
                }
                case 674 -> {
                    // Auto-save toggle on row 1: the row is relabelled and the settings saved.
                    // vibrate(100) fires when the setting is switched on, and
                    // GameCanvas.setKeyState(3) follows.
                    GameApp.autoSaveEnabled = !GameApp.autoSaveEnabled;
                    if (GameApp.autoSaveEnabled) {
                        settingsLabels[1] = GameUtils.getString(settingsItems[1], settingsLabels[1]);
                    } else {
                        settingsLabels[1] = GameUtils.getString(settingsItems[1] + 1, settingsLabels[1]);
                    }
                    GameApp.saveSettings();
                    if (GameApp.autoSaveEnabled) {
                        GameApp.soundPlayer.vibrate(100);
                    }
                    GameCanvas.setKeyState(3);
                }
                case 676 -> {
                    // Sound toggle on row 0. Switching on re-enables the player and restarts the
                    // looped track; switching off stops the current sound.
                    GameApp.soundEnabled = !GameApp.soundEnabled;
                    if (GameApp.soundEnabled) {
                        settingsLabels[0] = GameUtils.getString(settingsItems[0], settingsLabels[0]);
                    } else {
                        settingsLabels[0] = GameUtils.getString(settingsItems[0] + 1, settingsLabels[0]);
                    }
                    if (GameApp.soundEnabled) {
                        GameApp.soundPlayer.setSoundEnabled(GameApp.soundEnabled);
                        // In gameState 6 the existing player is reset with track 25 or 24
                        // depending on modeFlag. Outside it, a new player from SdkSound is set
                        // up with 23, as on the main menu.
                        if (GameApp.gameState == 6) {
                            if (GameApp.alternateTrack) {
                                GameApp.soundPlayer.setLoopCount(-1);
                                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                                GameApp.soundPlayer.playSound(25);
                                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                            } else {
                                GameApp.soundPlayer.setLoopCount(-1);
                                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                                GameApp.soundPlayer.playSound(24);
                                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                            }
                        } else {
                            GameApp.soundPlayer = SdkSound.getInstance();
                            GameApp.soundPlayer.setLoopCount(-1);
                            GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                            GameApp.soundPlayer.playSound(23);
                            GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                        }
                    } else {
                        GameApp.soundPlayer.stopCurrentSound();
                    }
                    GameCanvas.setKeyState(3);
                }
                case 678 -> {
                    GameApp.tutorialEnabled = !GameApp.tutorialEnabled;
                    GameApp.saveSettings();
                    PlayerController.holdLockDisabled = false;
                    // Switching auto mode clears every active tutorial slot. Slots of type 1 or 2
                    // remove the marker named in field 7 when one is set.
                    for (int i = 0; i < 8; i++) {
                        if (TutorialManager.slots[i][0] == 1) {
                            TutorialManager.slots[i][0] = 0;
                            TutorialManager.slots[i][2] = 0;
                            switch (TutorialManager.slots[i][1]) {
                                case 1, 2 -> {
                                    if (TutorialManager.slots[i][7] != -1) {
                                        World.removeEntity(World.findEntityById(TutorialManager.slots[i][7]));
                                    }
                                }
                                default -> {
                                }
                            }
                        }
                    }
                }
                case 680 -> {
                    // Intro toggle on row 3, relabelled and saved.
                    GameApp.showIntro = !GameApp.showIntro;
                    if (GameApp.showIntro) {
                        settingsLabels[3] = GameUtils.getString(settingsItems[3], settingsLabels[3]);
                    } else {
                        settingsLabels[3] = GameUtils.getString(settingsItems[3] + 1, settingsLabels[3]);
                    }
                    GameApp.saveSettings();
                }
                case 682 -> {
                    // The reset prompt opens only outside gameState 6, where row 682 is also
                    // shown.
                    if (GameApp.gameState != 6) {
                        leaveScreen();
                        setScreen(20);
                    }
                }
                default -> {
                }
            }
        } else if (GameCanvas.isKeyPressed(524352)) {
            leaveScreen();
            if (GameApp.gameState == 6) {
                setScreen(3);
            } else {
                setScreen(0);
            }
        } else if (GameCanvas.isKeyPressed(513)) {
            // Up wraps to the last row, 682, and in gameState 6 steps back to row 3. Down reaching
            // 682 in gameState 6 wraps to 0; for example, from row 3 in game it gives 0.
            if (--selectedIndex < 0) {
                selectedIndex = settingsCount - 1;
            }
            if (GameApp.gameState == 6 && settingsItems[selectedIndex] == 682) {
                selectedIndex--;
            }
        } else if (GameCanvas.isKeyPressed(32770)) {
            selectedIndex = (selectedIndex + 1) % settingsCount;
            if (GameApp.gameState == 6 && settingsItems[selectedIndex] == 682) {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Lays out the options rows one by one rather than in a loop. Outside gameState 6 the rows sit
     * 20 px from the right edge, with the value held in height, 24, as the text anchor, spaced by
     * the font-7 line height. Inside it they are centred in a box with anchor 1 and spaced by line
     * height + 4. Rows 2 (649) and 4 (682) are drawn only outside gameState 6.
     */
    public static void drawGameOptions(SdkGraphics g) {
        int y = (GameApp.screenHeight >> 1) + 50;
        int x = GameApp.screenWidth - 20;
        int height = 24;
        int spareIdx = 7;
        GameUtils.setFont(GameApp.fonts[spareIdx]);
        // Line height of font 7, the highlight font, used as the row step outside gameState 6.
        int spareVal = GameUtils.getLineHeight();
        GameUtils.setFont(GameApp.fonts[0]);
        if (GameApp.gameState != 6) {
            setBackdrop(true);
            clearBackdrop(true);
        } else {
            drawBackdrop(g, Integer.MIN_VALUE, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
            // Box height for three rows is 15 + 3 * (lineHeight + 4), plus one more line for any
            // languageIndex above 0. Example: a 16-px font with language 0 gives 75 px.
            int clipHeight = 15 + (settingsItems.length - 2) * (GameUtils.getLineHeight() + 4);
            if (GameApp.languageIndex > 0) {
                clipHeight += GameUtils.getLineHeight();
            }
            int clipX = GameApp.screenWidth - gameMenuWidth >> 1;
            y = GameApp.screenHeight - clipHeight >> 1;
            height = 1;
            g.setColor(0x200000);
            g.fillRect(clipX, y, gameMenuWidth, clipHeight);
            g.setColor(0xa00000);
            g.drawRect(clipX, y, gameMenuWidth, clipHeight);
            x = GameApp.screenWidth >> 1;
            y += 15;
        }
        if (selectedIndex == 0) {
            GameUtils.setFont(GameApp.fonts[spareIdx]);
        } else {
            GameUtils.setFont(GameApp.fonts[0]);
        }
        if (GameApp.soundEnabled) {
            GameUtils.getString(settingsItems[0], textLabel);
        } else {
            GameUtils.getString(settingsItems[0] + 1, textLabel);
        }
        GameUtils.drawString(textLabel, x, y, height);
        if (GameApp.gameState == 6) {
            y += 4 + GameUtils.getLineHeight();
        } else {
            y += spareVal;
        }
        if (selectedIndex == 1) {
            GameUtils.setFont(GameApp.fonts[spareIdx]);
        } else {
            GameUtils.setFont(GameApp.fonts[0]);
        }
        if (GameApp.autoSaveEnabled) {
            GameUtils.getString(settingsItems[1], textLabel);
        } else {
            GameUtils.getString(settingsItems[1] + 1, textLabel);
        }
        GameUtils.drawString(textLabel, x, y, height);
        if (GameApp.gameState == 6) {
            y += 4 + GameUtils.getLineHeight();
        } else {
            y += spareVal;
        }
        if (GameApp.gameState != 6) {
            if (selectedIndex == 2) {
                GameUtils.setFont(GameApp.fonts[spareIdx]);
            } else {
                GameUtils.setFont(GameApp.fonts[0]);
            }
            GameUtils.getString(settingsItems[2], textLabel);
            GameUtils.drawString(textLabel, x, y, height);
            if (GameApp.gameState == 6) {
                y += 4 + GameUtils.getLineHeight();
            } else {
                y += spareVal;
            }
        }
        if (selectedIndex == 3) {
            GameUtils.setFont(GameApp.fonts[spareIdx]);
        } else {
            GameUtils.setFont(GameApp.fonts[0]);
        }
        if (GameApp.showIntro) {
            GameUtils.getString(settingsItems[3], textLabel);
        } else {
            GameUtils.getString(settingsItems[3] + 1, textLabel);
        }
        // Row 3 may wrap, at x outside gameState 6 or at the full width inside it. y then advances
        // by one step per wrapped line.
        int wrapW = x;
        if (GameApp.gameState == 6) {
            wrapW = GameApp.screenWidth;
        }
        wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, wrapW, (short) 124);
        if (wrapBuffer[0] > 1) {
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], x, y, height);
        } else {
            GameUtils.drawString(textLabel, x, y, height);
        }
        if (GameApp.gameState == 6) {
            y += (4 + GameUtils.getLineHeight()) * wrapBuffer[0];
        } else {
            y += spareVal * wrapBuffer[0];
        }
        if (GameApp.gameState != 6) {
            if (selectedIndex == 4) {
                GameUtils.setFont(GameApp.fonts[spareIdx]);
            } else {
                GameUtils.setFont(GameApp.fonts[0]);
            }
            GameUtils.getString(settingsItems[4], textLabel);
            GameUtils.drawString(textLabel, x, y, height);
        }
        SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
        // In gameState 6, icon 21 is hidden while the cursor is on row 4.
        if (GameApp.gameState != 6) {
            HudRenderer.drawIcon(21, true, 0, false, false, 0);
            HudRenderer.drawIcon(17, false, 0, false, false, 0);
        } else {
            if (selectedIndex != 4) {
                HudRenderer.drawIcon(21, true, 0, false, false, 0);
            }
            HudRenderer.drawIcon(17, false, 0, false, false, 0);
        }
        if (GameApp.gameState != 6) {
            // Draws title 652 at the fixed x 240 outside gameState 6, or centred at an eighth of
            // the screen height inside it.
            textLabel = GameUtils.getString(652, textLabel);
            GameUtils.setFont(GameApp.fonts[5]);
            GameUtils.drawString(textLabel, 240, 160 + GameUtils.getLineHeight(), 1);
        } else {
            textLabel = GameUtils.getString(652, textLabel);
            GameUtils.setFont(GameApp.fonts[5]);
            GameUtils.drawString(textLabel, GameApp.screenWidth >> 1, GameApp.screenHeight >> 3, 1);
        }
    }

    // ── Help ──────────────────────────────────────────────────────────
    public static void updateHelp() {
        // Held keys scroll by 10 px per tick. Down stops once the remaining text fits in
        // screenHeight - 70; for example, screenHeight 320 and contentHeight 600 stop at 350. The
        // back key is read as held, not pressed.
        if (GameCanvas.isKeyHeld(32770)) {
            if ((contentHeight - helpScrollY) > GameApp.screenHeight - 50 - 20) {
                helpScrollY += 10;
            }
        } else if (GameCanvas.isKeyHeld(513)) {
            if (helpScrollY > 0) {
                helpScrollY -= 10;
            }
        } else if (GameCanvas.isKeyHeld(524352)) {
            // Returns to the in-game menu in gameState 6, otherwise to the main menu.
            leaveScreen();
            if (GameApp.gameState == 6) {
                setScreen(3);
            } else {
                setScreen(0);
            }
        }
    }

    public static void updateEntityPicker() {
        // Left and right step selectedEntity with wraparound over 0 to entityWrap - 1 and keep
        // stepping past entities not marked ready. At least one ready entity must therefore exist
        // below entityWrap.
        if (GameCanvas.isKeyPressed(2052)) {
            selectedEntity--;
            if (selectedEntity < 0) {
                selectedEntity = entityWrap - 1;
            }
            while (!entities[selectedEntity].ready) {
                selectedEntity--;
                if (selectedEntity < 0) {
                    selectedEntity = entityWrap - 1;
                }
            }
        } else if (GameCanvas.isKeyPressed(8200)) {
            selectedEntity++;
            if (selectedEntity >= entityWrap) {
                selectedEntity = 0;
            }
            while (!entities[selectedEntity].ready) {
                selectedEntity++;
                if (selectedEntity >= entityWrap) {
                    selectedEntity = 0;
                }
            }
        } else if (GameCanvas.isKeyPressed(524352)) {
            leaveScreen();
            if (GameApp.gameState == 6) {
                setScreen(3);
            } else {
                setScreen(0);
            }
        }
    }

    /**
     * When hasBackground is true, textEntry is first split on GameApp.textMarkers; the background
     * image is drawn either way. Wrap width is 200 px in portrait and 320 px otherwise.
     */
    public static void drawHelpText(SdkGraphics g, SdkString textEntry, int titleId, boolean hasBackground) {
        // Text starts at y 50 and is drawn at 50 - helpScrollY inside a clip that runs from y 50
        // to 38 px above the bottom, so scrolled lines disappear under the title and the bottom
        // bar.
        int yPos = 50;
        SdkString wrapped = null;
        int maxWidth;
        if (GameApp.screenHeight > GameApp.screenWidth) {
            maxWidth = 200;
        } else {
            maxWidth = 320;
        }
        g.drawImage(TileMap.tileImage, 0, 0, 0);
        GameUtils.setFont(GameApp.fonts[0]);
        if (hasBackground) {
            wrapped = textEntry.format(GameApp.textMarkers);
        }
        // Rewraps on every frame into lineBuffer, where lineBuffer[0] is the number of lines.
        GameUtils.wrapText(hasBackground ? wrapped : textEntry, lineBuffer, maxWidth, (short) 124);
        short pageValue = lineBuffer[0];
        g.setClip(0, 50, GameApp.screenWidth, GameApp.screenHeight - 50 - 38);
        GameUtils.drawWrappedText(hasBackground ? wrapped : textEntry, lineBuffer, 1, pageValue,
                GameApp.screenWidth / 2, yPos - helpScrollY, 17);
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        // This value sets the scroll limits in updateHelp and updateScrollScreen.
        contentHeight = pageValue * GameUtils.getLineHeight();
        textLabel = GameUtils.getString(titleId, textLabel);
        GameUtils.setFont(GameApp.fonts[5]);
        GameUtils.drawString(textLabel, GameApp.screenWidth >> 1, 8, 17);
        GameUtils.setFont(GameApp.fonts[0]);
        // The up arrow shows while scrolled: frame 1 when up is held, 3 otherwise. The down arrow
        // shows while more than screenHeight - 68 px of text remain: frame 0 when down is held, 2
        // otherwise.
        if (helpScrollY > 0) {
            int scrollUpFrame;
            if (GameCanvas.isKeyHeld(513)) {
                scrollUpFrame = 1;
            } else {
                scrollUpFrame = 3;
            }
            SpriteLoader.sprites[41].drawFrame(scrollUpFrame, GameApp.screenWidth - 30, 50, 0);
        }
        if ((contentHeight - helpScrollY) > GameApp.screenHeight - 38 - 50 + 20) {
            int scrollDownFrame;
            if (GameCanvas.isKeyHeld(32770)) {
                scrollDownFrame = 0;
            } else {
                scrollDownFrame = 2;
            }
            SpriteLoader.sprites[41].drawFrame(scrollDownFrame, GameApp.screenWidth - 30, GameApp.screenHeight - 38, 0);
        }
        SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
        HudRenderer.drawIcon(17, false, 0, false, false, 0);
    }

    public static void drawEntityPicker(SdkGraphics g) {
        // In gameState 6 the picker sits on a full-screen pattern in the levelVariant colour, with
        // palette 1 for variant 1; otherwise sprite 32 frame 0 is the background. Ready entities
        // linked to selectedEntity are drawn, then two frame-26 side pieces and the bottom bar.
        int pal = 0;
        if (GameApp.gameState == 6) {
            drawBackdrop(g, Integer.MIN_VALUE, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
            MathUtil.drawPattern(g, World.levelVariant == 0 ? -2147206540 : -2137587712,
                    0, 0, GameApp.screenWidth, GameApp.screenHeight);
            if (World.levelVariant == 1) {
                pal = 1;
            }
        } else {
            SpriteLoader.sprites[32].drawFrame(0, 0, 0, 0);
        }
        drawEntities(g, selectedEntity, true);
        SpriteLoader.sprites[40].setPalette(pal);
        SpriteLoader.sprites[40].drawFrame(26, 0, 169, 0);
        SpriteLoader.sprites[40].drawFrame(26, GameApp.screenWidth, 169, 1);
        SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
        HudRenderer.drawIcon(17, false, 0, false, false, pal);
    }

    // ── Menu panel & grid helpers ─────────────────────────────────────
    public static void setIconIds() {
        // Default ids 13 to 16 are set on every call, so a released key returns its icon to the
        // plain id.
        iconIds[0] = 13;
        iconIds[1] = 14;
        iconIds[2] = 15;
        iconIds[3] = 16;
        // held direction keys swap in their pressed icon variant
        if (GameCanvas.isKeyHeld(513)) {
            iconIds[0] = 92;
        }
        if (GameCanvas.isKeyHeld(32770)) {
            iconIds[1] = 93;
        }
        if (GameCanvas.isKeyHeld(2052)) {
            iconIds[2] = 94;
        }
        if (GameCanvas.isKeyHeld(8200)) {
            iconIds[3] = 95;
        }
    }

    /**
     * Draws one page of menuTables[yStart] from index scrollStart at y yEnd and returns the height
     * used, the last row y minus yEnd. Only entries whose bit in enabledMask is set are drawn and
     * counted against itemsPerPage. Anchor 24 places text at screenWidth - width, anchor 17 at
     * screenWidth / 2 + width, and any other anchor at x = width.
     */
    public static int drawMenuPanel(SdkGraphics g, boolean drawNextSide, boolean draw3,
                                    byte anchor, short width, int yEnd, int yStart, boolean drawSelection, int maxVisible,
                                    int enabledMask, int selectedFont, int visibleFont, int spareFont, int itemsPerPage) {
        int numItems = menuTables[yStart].length;
        int rowY = yEnd;
        int anchorX = width;
        int firstRows = itemsPerPage;
        if (yStart == 11) {
            itemsPerPage = 6;
        } else if (yStart == 12) {
            itemsPerPage = 6;
        }
        if (anchor == 24) {
            anchorX = GameApp.screenWidth - width;
        } else if (anchor == 17) {
            anchorX = (GameApp.screenWidth >> 1) + width;
        }
        if (drawNextSide) {
            setBackdrop(true);
        }
        if (draw3) {
            clearBackdrop(true);
        }
        // On screen 0 the drifting lines are drawn under the rows.
        if (screenState == 0) {
            drawMenuBackground(g, false);
        }
        int rowsDrawn = 0;
        int i;
        for (i = scrollStart; i < numItems && rowsDrawn < itemsPerPage; i++) {
            if ((enabledMask & 1 << i) != 0) {
                rowsDrawn++;
                // The selected row gets selectedFont once the slide-in ends, except on odd
                // blinkTimer values; -1 % 2 is -1, so an idle timer counts as even. The rows just
                // above and below get visibleFont and the rest get spareFont, which the selected
                // row also falls to on odd counts.
                if (i == selectedIndex && introOffset == 0 && blinkTimer % 2 < 1) {
                    GameUtils.setFont(GameApp.fonts[selectedFont]);
                    GameUtils.getLineHeight();
                } else if (i != selectedIndex - 1 && i != selectedIndex + 1) {
                    GameUtils.setFont(GameApp.fonts[spareFont]);
                    GameUtils.getLineHeight();
                } else {
                    GameUtils.setFont(GameApp.fonts[visibleFont]);
                    GameUtils.getLineHeight();
                }
                // Entry 648 is relabelled with text 651 once unlockedChapter is above 0.
                if (menuTables[yStart][i] == 648 && GameApp.unlockedChapter > 0) {
                    GameUtils.getString(651, textLabel);
                } else {
                    GameUtils.getString(menuTables[yStart][i], textLabel);
                }
                // Entry 650 always uses font 7, whatever the row's state.
                if (menuTables[yStart][i] == 650) {
                    GameUtils.setFont(GameApp.fonts[7]);
                }
                // The selected row is wrapped to the width available: screenWidth - width, or for
                // anchor 17 twice the distance from anchorX to the right edge. Example: width 0 on
                // a 240-px screen puts anchorX at 120 and wraps at (240 - 120) << 1 = 240.
                if (i == selectedIndex && introOffset == 0) {
                    int wrapWidth = GameApp.screenWidth - width;
                    if (anchor == 17) {
                        wrapWidth = GameApp.screenWidth - anchorX << 1;
                    }
                    wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, wrapWidth, (short) 124);
                    int itemHeight = GameUtils.getLineHeight() * wrapBuffer[0];
                }
                // On screen 0 a multi-line selected label is drawn without a bar, a one-line
                // selected label on the alternating bar, and other rows on the plain bar. Rows
                // advance by rowGap, which shrinks during the slide-in. Other screens use the same
                // drawing with a fixed 32 px step.
                if (screenState == 0) {
                    if ((enabledMask & 1 << i) != 0) {
                        if (i == selectedIndex && introOffset == 0) {
                            if (wrapBuffer[0] > 1) {
                                GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], anchorX, rowY, anchor);
                            } else {
                                drawSelectionBarAlt(g, anchorX, rowY);
                                GameUtils.drawString(textLabel, anchorX, rowY, anchor);
                            }
                        } else {
                            drawSelectionBar(g, anchorX, rowY);
                            GameUtils.drawString(textLabel, anchorX, rowY, anchor);
                        }
                        rowY += rowGap;
                    }
                } else if (yStart != 11 && yStart != 12) {
                    if (i == selectedIndex && introOffset == 0) {
                        if (wrapBuffer[0] > 1) {
                            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], anchorX, rowY, anchor);
                        } else {
                            drawSelectionBarAlt(g, anchorX, rowY);
                            GameUtils.drawString(textLabel, anchorX, rowY, anchor);
                        }
                    } else {
                        drawSelectionBar(g, anchorX, rowY);
                        GameUtils.drawString(textLabel, anchorX, rowY, anchor);
                    }
                    if ((enabledMask & 1 << i) == 0) {
                        if (anchor == 20) {
                            int edgeX = anchorX - 8;
                        } else if (anchor == 24) {
                            int edgeX = anchorX + 8;
                        } else if (anchor == 17) {
                            int edgeX = anchorX + (GameUtils.stringWidth(textLabel) >> 1) + 16;
                        }
                    }
                    rowY += 32;
                } else {
                    if (i == selectedIndex && introOffset == 0) {
                        if (wrapBuffer[0] > 1) {
                            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], anchorX, rowY, anchor);
                        } else {
                            GameUtils.drawString(textLabel, anchorX, rowY, anchor);
                        }
                    } else {
                        if (i < firstRows) {
                            GameUtils.setFont(GameApp.fonts[spareFont]);
                        } else {
                            GameUtils.setFont(GameApp.fonts[visibleFont]);
                        }
                        drawSelectionBar(g, anchorX, rowY);
                        GameUtils.drawString(textLabel, anchorX, rowY, anchor);
                    }
                    rowY += 32;
                }
            }
        }
        // Arrow frame 3 sits above the first row while earlier entries are scrolled off; frame 2
        // sits below the page while entries remain after it.
        if (scrollStart > 0) {
            SpriteLoader.sprites[41].drawFrame(3, GameApp.screenWidth >> 1, yEnd - 12, 0);
        }
        if (i < numItems) {
            SpriteLoader.sprites[41].drawFrame(2, GameApp.screenWidth >> 1, rowY, 0);
        }
        // Example: four rows at rowGap 32 return 128.
        return rowY - yEnd;
    }

    /**
     * Lays copies of frame every step px from x while a whole tile fits, then one more flush
     * against the right end at x + w - step. Example: w 50, step 16 and x 0 give tiles at 0, 16
     * and 32, then a final one at 34 that overlaps the last.
     */
    public static void drawRepeatedRow(int w, int step, int x, int y, int frame) {
        Sprite s = SpriteLoader.sprites[9];
        for (int i = x; i + step < w + x; i += step) {
            s.drawFrame(frame, i, y, 0);
        }
        s.drawFrame(frame, w + x - step, y, 0);
    }

    // ── Text screens and confirmation dialogs ─────────────────────────
    public static void updateTextInput() {
        // Leaves for the main menu and clears GameApp.selectedLevel when no text id is set or key
        // 4144 is pressed.
        idle();
        if (textId == -1 || GameCanvas.isKeyPressed(4144)) {
            leaveScreen();
            setScreen(0);
            GameApp.selectedLevel = -1;
        }
        // The text is fetched again on every tick into the shared textLabel, which other methods
        // overwrite.
        GameUtils.getString(textId, textLabel);
        // reveal one more character, skipping spaces
        if (charPos < textLabel.length()) {
            charPos++;
            while (textLabel.charAt(charPos) == ' ') {
                charPos++;
            }
        }
        // Builds wordsOut as the line table cut at charPos. Element 0 counts the wordStarts
        // entries that begin before charPos, those starts are copied, and charPos is appended as
        // the final end. Example: wordStarts {2, 0, 10} and charPos 5 give wordsOut {1, 0, 5}.
        wordsOut[0] = 0;
        int k;
        for (k = 1; charPos > wordStarts[k] && k < wordStarts[0] + 1; k++) {
            wordsOut[0] = (short) k;
            wordsOut[k] = wordStarts[k];
        }
        wordsOut[k++] = charPos;
    }

    /**
     * Draws only the revealed part through wordsOut, centred on screen with anchor 3, plus prompt
     * 5.
     */
    public static void drawTextInput(SdkGraphics g) {
        setBackdrop(true);
        clearBackdrop(true);
        GameUtils.getString(textId, textLabel);
        GameUtils.drawWrappedText(textLabel, wordsOut, 1, wordsOut[0],
                GameApp.screenWidth >> 1, GameApp.screenHeight >> 1, 3);
        HudRenderer.drawPrompt(GameUtils.getString(5, textLabel), true, 0, false, false, 0);
    }

    /**
     * Save prompt input. Key 32 is ignored while HudRenderer.currentMode is 4 or 5, matching
     * drawSaveScreen, which then shows text 920 and no icon 21. On confirm, resumeMission is
     * cleared, and a started level in World.mode 0 is switched to mode 2 before saving.
     */
    public static void updateConfirm() {
        if (GameCanvas.isKeyPressed(32) && HudRenderer.currentMode != 5 && HudRenderer.currentMode != 4) {
            GameApp.resumeMission = false;
            if (World.levelStarted && World.mode == 0) {
                MathUtil.configureMoveBar(true, 3, true);
                World.mode = 2;
                World.modeFlag = true;
                World.updateMode();
            }
            // The progress record is deleted before the six save calls run. While it is empty,
            // setScreen sets hasSave and the load entry stays hidden.
            GameUtils.deleteRecord(GameApp.progressRecordId);
            GameApp.saveMap();
            GameApp.saveUnits();
            GameApp.saveBuildings();
            GameApp.saveEntities();
            GameApp.saveScripts();
            GameApp.saveProgress();
            leaveScreen();
            setScreen(3);
        } else if (GameCanvas.isKeyPressed(524352)) {
            leaveScreen();
            setScreen(3);
        }
    }

    public static void updateLoad() {
        // Confirming the load resets the level state, blacks out the tile buffer and reads the map
        // record in the same field order as the main-menu load entry; both readers must change
        // together.
        if (GameCanvas.isKeyPressed(32)) {
            World.resetLevelState();
            TileMap.tileGraphics.setColor(0);
            TileMap.tileGraphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            TileMap.tileGraphics.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            GameApp.saveBuffer = GameUtils.loadRecord(GameApp.mapRecordId);
            GameApp.resetBuffer();
            World.currentLevel = GameApp.readInt();
            SharedState.logValue(" _crt_level read as " + World.currentLevel);
            GameApp.loadingDoneTimer = GameApp.readInt();
            GameApp.frameCounter = GameApp.readInt();
            GameApp.missionClock = GameApp.readInt();
            GameApp.missionTicks = GameApp.readInt();
            GameApp.missionLimit = GameApp.readInt();
            World.scriptsPaused = GameApp.readBoolean();
            World.levelVariant = GameApp.readInt();
            World.levelSub = GameApp.readInt();
            World.score = GameApp.readInt();
            World.bonus = GameApp.readInt();
            GameApp.setGameState(8);
            stateLoaded = true;
        } else if (GameCanvas.isKeyPressed(524352)) {
            leaveScreen();
            setScreen(3);
        }
    }

    /**
     * Draws a darkened backdrop and the save question 706, or text 920 while currentMode is 4 or
     * 5, in font 5 for levelVariant 0 and font 7 otherwise.
     */
    public static void drawSaveScreen(SdkGraphics g) {
        drawBackdrop(g, 0xd8000000, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
        if (HudRenderer.currentMode != 5 && HudRenderer.currentMode != 4) {
            textLabel = GameUtils.getString(706, textLabel);
        } else {
            textLabel = GameUtils.getString(920, textLabel);
        }
        if (World.levelVariant == 0) {
            GameUtils.setFont(GameApp.fonts[5]);
        } else {
            GameUtils.setFont(GameApp.fonts[7]);
        }
        GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth - 5, (short) 124);
        GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], GameApp.screenWidth >> 1, GameApp.screenHeight >> 1, 3);
        SpriteLoader.sprites[40].drawFrameAnchored(23, 0, GameApp.screenHeight - 27, 0, 0);
        HudRenderer.drawIcon(19, false, 0, false, false, World.levelVariant == 0 ? 0 : 1);
        // Icon 21 is left off in modes 4 and 5, when updateConfirm ignores key 32.
        if (HudRenderer.currentMode != 5 && HudRenderer.currentMode != 4) {
            HudRenderer.drawIcon(21, true, 0, false, false, World.levelVariant == 0 ? 0 : 1);
        }
    }

    public static void drawLoadedScreen(SdkGraphics g) {
        drawBackdrop(g, 0xd8000000, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
        textLabel = GameUtils.getString(705, textLabel);
        if (World.levelVariant == 0) {
            GameUtils.setFont(GameApp.fonts[5]);
        } else {
            GameUtils.setFont(GameApp.fonts[7]);
        }
        GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth - 5, (short) 124);
        GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], GameApp.screenWidth >> 1, GameApp.screenHeight >> 1, 3);
        SpriteLoader.sprites[40].drawFrameAnchored(23, 0, GameApp.screenHeight - 27, 0, 0);
        HudRenderer.drawIcon(19, false, 0, false, false, World.levelVariant == 0 ? 0 : 1);
        HudRenderer.drawIcon(21, true, 0, false, false, World.levelVariant == 0 ? 0 : 1);
    }

    public static void updateRestartConfirm() {
        // Key 32 leaves the screen and sends GameApp to state 4; key 524352 goes back to the
        // in-game menu.
        if (GameCanvas.isKeyPressed(32)) {
            leaveScreen();
            GameApp.setGameState(4);
        } else if (GameCanvas.isKeyPressed(524352)) {
            leaveScreen();
            setScreen(3);
        }
    }

    public static void drawRestartConfirm(SdkGraphics g) {
        drawBackdrop(g, 0xd8000000, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
        textLabel = GameUtils.getString(694, textLabel);
        if (World.levelVariant == 0) {
            GameUtils.setFont(GameApp.fonts[5]);
        } else {
            GameUtils.setFont(GameApp.fonts[7]);
        }
        GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth - 5, (short) 124);
        GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], GameApp.screenWidth >> 1, GameApp.screenHeight >> 1, 3);
        SpriteLoader.sprites[40].drawFrameAnchored(23, 0, GameApp.screenHeight - 27, 0, 0);
        HudRenderer.drawIcon(19, false, 0, false, false, World.levelVariant == 0 ? 0 : 1);
        HudRenderer.drawIcon(21, true, 0, false, false, World.levelVariant == 0 ? 0 : 1);
    }

    public static void updateLoaded() {
        // Shared by screens 21 and 26. Key 32 resets the level state, moves GameApp to state 4 and
        // opens side-choice screen 25 with forceShow and forceRedraw set, so that screen starts in
        // its overview and takes its side from the level data. Back returns screen 26 to the level
        // map and screen 21 to the in-game menu.
        if (GameCanvas.isKeyPressed(32)) {
            World.resetLevelState();
            GameApp.setGameState(4);
            forceShow = true;
            forceRedraw = true;
            setScreen(25);
        } else if (GameCanvas.isKeyPressed(524352)) {
            SharedState.logValue("_state = " + screenState);
            if (screenState == 26) {
                leaveScreen();
                setScreen(6);
            } else {
                leaveScreen();
                setScreen(3);
            }
        }
    }

    public static void drawLoaded(SdkGraphics g) {
        drawBackdrop(g, 0xd8000000, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
        // Uses text 658 on screen 26 and 657 on screen 21, matching setScreen's pre-wrap.
        if (screenState == 26) {
            textLabel = GameUtils.getString(658, textLabel);
        } else {
            textLabel = GameUtils.getString(657, textLabel);
        }
        if (World.levelVariant == 0) {
            GameUtils.setFont(GameApp.fonts[5]);
        } else {
            GameUtils.setFont(GameApp.fonts[7]);
        }
        GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth - 5, (short) 124);
        GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], GameApp.screenWidth >> 1, GameApp.screenHeight >> 1, 3);
        SpriteLoader.sprites[40].drawFrameAnchored(23, 0, GameApp.screenHeight - 27, 0, 0);
        HudRenderer.drawIcon(19, false, 0, false, false, World.levelVariant == 0 ? 0 : 1);
        HudRenderer.drawIcon(21, true, 0, false, false, World.levelVariant == 0 ? 0 : 1);
    }

    public static void drawBackdrop(SdkGraphics g, int color, int x, int y, int w, int h) {
        // Covers the full screen with MathUtil.drawPattern in the given colour; every caller
        // passes full-screen bounds.
        MathUtil.drawPattern(g, color, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
    }

    // ── Level map ─────────────────────────────────────────────────────
    public static void drawMapBackground(SdkGraphics g) {
        // Sprite.setRenderer and GameUtils.setGraphics are global, so after this call sprites and
        // text go to g until another method points them elsewhere. drawMapGrid does so at the
        // start of each frame.
        Sprite.setRenderer(g);
        GameUtils.setGraphics(g);
        Sprite map = SpriteLoader.sprites[37];
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        g.setColor(0x1658ae);
        g.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        // Frame 0 of sprite 37 is placed at x topOffset and y 63, the same origin drawMapGrid uses
        // for its 53 by 30 cells.
        map.drawFrame(0, LayoutConstants.topOffset + 0, 63, 0);
    }

    public static void updateLevelMap() {
        // Key 4144 accepts a cell only when it is open: not -1, cells 0 to 5 at most
        // unlockedChapter, cells 6 to 11 at most unlockedLevel, and cells 12 and above always.
        // Example: unlockedChapter 2 and unlockedLevel 7 open cells 0, 1, 2, 6 and 7. drawMapGrid
        // tests the same rule in three places, and all four must agree.
        if (GameCanvas.isKeyPressed(4144)) {
            if (LayoutConstants.directionTable[cursorRow][cursorCol] == -1
                    || LayoutConstants.directionTable[cursorRow][cursorCol] > GameApp.unlockedChapter && LayoutConstants.directionTable[cursorRow][cursorCol] < 6
                    || LayoutConstants.directionTable[cursorRow][cursorCol] > GameApp.unlockedLevel && LayoutConstants.directionTable[cursorRow][cursorCol] < 12
                    && LayoutConstants.directionTable[cursorRow][cursorCol] >= 6) {
                return;
            }
            // Loads the level's limits from info fields 15 and 16, keeping their low 16 bits. It
            // then loads the text pack of field 18 when that is not -1 and opens the field-12
            // message.
            World.currentLevel = LayoutConstants.directionTable[cursorRow][cursorCol];
            World.allowedUnits = World.getLevelInfo(World.currentLevel, 15) & 0xffff;
            World.allowedPowers = World.getLevelInfo(World.currentLevel, 16) & 0xffff;
            int music = World.getLevelInfo(World.currentLevel, 18);
            if (music != -1) {
                GameUtils.loadTextPack(music);
            }
            MessageBox.showMessage(World.getLevelInfo(World.currentLevel, 12), false, true);
        } else if (GameCanvas.isKeyPressed(524352)) {
            leaveScreen();
            setScreen(0);
        } else if (GameCanvas.isKeyPressed(513)) {
            // Cursor keys wrap both axes within 0 to 5, and the cursor may rest on empty cells.
            cursorRow--;
            if (cursorRow < 0) {
                cursorRow = 5;
            }
        } else if (GameCanvas.isKeyPressed(32770)) {
            cursorRow++;
            if (cursorRow == 6) {
                cursorRow = 0;
            }
        } else if (GameCanvas.isKeyPressed(8200)) {
            cursorCol++;
            if (cursorCol == 6) {
                cursorCol = 0;
            }
        } else if (GameCanvas.isKeyPressed(2052)) {
            cursorCol--;
            if (cursorCol < 0) {
                cursorCol = 5;
            }
        }
    }

    /**
     * Each frame starts from the map image prepared by setScreen(6), then draws the heading, the
     * cell's label and body, the open cells and the cursor.
     */
    public static void drawMapGrid(SdkGraphics g) {
        Sprite.setRenderer(g);
        GameUtils.setGraphics(g);
        Sprite map = SpriteLoader.sprites[37];
        g.drawImage(TileMap.tileImage, 0, 0, 0);
        byte gridColor = LayoutConstants.directionTable[cursorRow][cursorCol];
        int highlightColor = -1518305152;
        SdkString tx = new SdkString("");
        SdkString labelBuffer = new SdkString("");
        SdkString bodyBuffer = new SdkString("");
        SdkString heading = GameUtils.getString(885, tx);
        SdkString label;
        SdkString body;
        // For an open cell the label is text 153 + cell and the body is 124 + cell. For a closed
        // or empty cell, texts 887 and 888 are shown and the cell is shaded. Cells are 53 by 30 px
        // from (topOffset, 63).
        if (gridColor != -1 && (gridColor <= GameApp.unlockedChapter && gridColor < 6 || gridColor <= GameApp.unlockedLevel && gridColor < 12 && gridColor >= 6)) {
            int unitType = World.getLevelInfo(gridColor, 0);
            label = GameUtils.getString(153 + gridColor, labelBuffer);
            body = GameUtils.getString(124 + gridColor, bodyBuffer);
        } else {
            label = GameUtils.getString(887, labelBuffer);
            body = GameUtils.getString(888, bodyBuffer);
            MathUtil.drawPattern(g, highlightColor,
                    LayoutConstants.topOffset + 0 + cursorCol * 53,
                    63 + cursorRow * 30,
                    53, 30);
        }
        // Heading 885 is wrapped to 95 px and centred at (50, 20); the label goes at (100, 35).
        SpriteLoader.sprites[9].drawFrame(104, 0, 0, 0);
        GameUtils.setFont(GameApp.fonts[0]);
        GameUtils.wrapText(heading, lineBuffer, 95, (short) 124);
        textWidth = lineBuffer[0];
        GameUtils.drawWrappedText(heading, lineBuffer, 1, textWidth, 50, 20, 3);
        GameUtils.drawString(label, 100, 35, 3);
        if (body.length() > 0) {
            GameUtils.setFont(GameApp.fonts[0]);
            int boxWidth = 320;
            wrapBuffer = GameUtils.wrapText(body, wrapBuffer, boxWidth, (short) 124);
            // The body box is 320 px wide, centred horizontally and vertically around y 290.
            // Example: a 360-px screen gives boxX 20, and three 16-px lines give a 52-px box
            // starting at y 264.
            int boxX = (GameApp.screenWidth - 320) / 2;
            int boxY = 290 - (GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 2;
            g.setClip(boxX, boxY, boxWidth + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
            for (int ix = 0; ix < (boxWidth + 4) / 8 + 1; ix++) {
                for (int iy = 0; iy < (GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 1; iy++) {
                    SpriteLoader.sprites[9].drawFrame(136, boxX + ix * 8, boxY + iy * 8, 0);
                }
            }
            g.setClip(boxX, boxY - 3, boxWidth + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4 + 6);
            for (int ix = -1; ix < (boxWidth + 4) / 8 + 2; ix++) {
                SpriteLoader.sprites[9].drawFrame(141, boxX + ix * 8, boxY - 3, 0);
                SpriteLoader.sprites[9].drawFrame(141, boxX + ix * 8, boxY + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
            }
            g.setClip(boxX - 3, boxY, boxWidth + 4 + 6, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
            for (int iy = -1; iy < (GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 2; iy++) {
                SpriteLoader.sprites[9].drawFrame(141, boxX - 3, boxY + iy * 8, 7);
                SpriteLoader.sprites[9].drawFrame(141, boxX + (boxWidth + 4) + 3, boxY + iy * 8, 4);
            }
            g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            SpriteLoader.sprites[9].drawFrame(142, boxX, boxY - 3, 1);
            SpriteLoader.sprites[9].drawFrame(142, boxX - 3, boxY + (GameUtils.getLineHeight() * wrapBuffer[0] + 4), 6);
            SpriteLoader.sprites[9].drawFrame(142, boxX + boxWidth + 4, boxY - 3, 0);
            SpriteLoader.sprites[9].drawFrame(142, boxX + boxWidth + 4, boxY + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
            GameUtils.drawWrappedText(body, wrapBuffer, 1, wrapBuffer[0],
                    boxX + boxWidth / 2 + 2, boxY + 2, 1);
        }
        for (int ix = 0; ix < 6; ix++) {
            for (int iy = 0; iy < 6; iy++) {
                byte unitId = LayoutConstants.directionTable[ix][iy];
                // The same open-cell rule as updateLevelMap, written differently. Level info field
                // 0 equal to 1 picks sprite cell 0 and outline frame 1; any other value picks cell
                // 1 and frame 2.
                if (unitId != -1 && (unitId <= GameApp.unlockedChapter || unitId >= 6) && (unitId <= GameApp.unlockedLevel || unitId >= 12 || unitId < 6)) {
                    int unitType = World.getLevelInfo(unitId, 0);
                    int spriteIndex = 1;
                    if (unitType == 1) {
                        spriteIndex = 0;
                    }
                    int outlineFrame = 2;
                    if (unitType == 1) {
                        outlineFrame = 1;
                    }
                    // The newest cell of each side, equal to unlockedChapter or unlockedLevel, animates and
                    // changes frame every 4 ticks. The other open cells show a static outline.
                    if (unitId != GameApp.unlockedChapter && unitId != GameApp.unlockedLevel) {
                        // Cell centres are topOffset + col * 53 + 26 and 63 + row * 30 + 15.
                        // Example: column 2, row 1 gives topOffset + 132 and 108.
                        map.drawFrame(outlineFrame, LayoutConstants.topOffset + 0 + iy * 53 + 26, 63 + ix * 30 + 15, 0);
                    } else {
                        map.drawCell(spriteIndex, GameApp.frameCounter / 4 % 2, LayoutConstants.topOffset + 0 + iy * 53 + 26,
                                63 + ix * 30 + 15, 0);
                    }
                }
            }
        }
        g.setClip(-2, 0, GameApp.screenWidth, GameApp.screenHeight);
        // The cursor uses cell set 3 on an open cell and cell set 2 on any other, switching frame
        // every 4 ticks. The clip starts at x -2 while it is drawn.
        byte selectedUnit = LayoutConstants.directionTable[cursorRow][cursorCol];
        if (selectedUnit != -1 && (selectedUnit <= GameApp.unlockedChapter || selectedUnit >= 6) && (selectedUnit <= GameApp.unlockedLevel || selectedUnit >= 12 || selectedUnit < 6)) {
            map.drawCell(3, GameApp.frameCounter / 4 % 2, LayoutConstants.topOffset + 0 + cursorCol * 53 + 26, 63 + cursorRow * 30 + 15, 0);
        } else {
            map.drawCell(2, GameApp.frameCounter / 4 % 2, LayoutConstants.topOffset + 0 + cursorCol * 53 + 26, 63 + cursorRow * 30 + 15, 0);
        }
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
        HudRenderer.drawIcon(21, true, 0, false, false, 0);
        HudRenderer.drawIcon(17, false, 0, false, false, 0);
    }

    // ── Unit picker ───────────────────────────────────────────────────
    public static void updateUnitPicker() {
        // Runs the unlock picker on screen 24 for side World.levelVariant, whose bits live in
        // gdiTreeUnlocked for side 0 and nodTreeUnlocked for side 1. It has three phases: browsing
        // with the cursor, the detail view after key 4144 (waitingInput), and the countdown after
        // an unlock (flashTimer).
        animTick += 3;
        pulsePhase += 20;
        if (pulsePhase > 508) {
            pulsePhase = 1;
        }
        int mask = GameApp.gdiTreeUnlocked;
        if (World.levelVariant == 1) {
            mask = GameApp.nodTreeUnlocked;
        }
        // Maps the cursor to a bit. Column 0 gives bits 0 to 2 by row. Column 1 gives 2 + row, so
        // its rows 1 and 2 are bits 3 and 4. Column 2 gives 5 + row, bits 5 to 7.
        bitIndex = subSlot * 3 + mainSlot - (subSlot > 0 ? 1 : 0);
        // A mask of -1, with every bit set, sends the picker straight to the level map without
        // leaveScreen.
        if (mask == -1 && flashTimer == -1) {
            setScreen(6);
            flashTimer = -1;
        }
        if (flashTimer == -1) {
            if (!waitingInput) {
                if (GameCanvas.isKeyPressed(4144)) {
                    waitingInput = true;
                } else if (!GameCanvas.isKeyPressed(513) && !GameCanvas.isKeyPressed(32770) && !GameCanvas.isKeyPressed(2052)
                        && !GameCanvas.isKeyPressed(8200)) {
                    if (GameCanvas.isKeyPressed(524352)) {
                    }
                } else if (GameCanvas.isKeyPressed(513)) {
                    // Up moves one row. Reaching row 0 in column 1, which has no row 0, jumps to
                    // column 2 when sideA is true and to column 0 otherwise.
                    if (mainSlot > 0) {
                        mainSlot--;
                        animTick = 0;
                        if (subSlot == 1 && mainSlot == 0) {
                            if (!sideA) {
                                subSlot = 0;
                            } else {
                                subSlot = 2;
                            }
                        }
                    }
                } else if (GameCanvas.isKeyPressed(32770)) {
                    // Down stops at row 2.
                    if (mainSlot == 0) {
                        mainSlot++;
                        animTick = 0;
                    } else if (mainSlot == 1) {
                        mainSlot++;
                        animTick = 0;
                    }
                } else if (GameCanvas.isKeyPressed(2052)) {
                    // Left and right move between columns in rows 1 and 2; in row 0 they jump
                    // between columns 0 and 2, skipping column 1.
                    if (mainSlot != 0) {
                        if (subSlot > 0) {
                            subSlot--;
                            animTick = 0;
                        }
                    } else if (subSlot == 2) {
                        subSlot = 0;
                        animTick = 0;
                    }
                } else if (GameCanvas.isKeyPressed(8200)) {
                    if (mainSlot != 0) {
                        if (subSlot < 2) {
                            subSlot++;
                            animTick = 0;
                        }
                    } else if (subSlot == 0) {
                        subSlot = 2;
                        animTick = 0;
                    }
                }
            } else if (GameCanvas.isKeyPressed(32)) {
                // only a slot that is still locked and whose prerequisite is unlocked can be taken
                if ((mask & 1 << bitIndex) == 0 && (subSlot != 1
                        || (mainSlot != 1 || (mask & 0x20) != 0 || (mask & 1) != 0) && (mainSlot != 2 || (mask & 1 << bitIndex - 1) != 0))
                        && (subSlot == 1 || mainSlot <= 0 || (mask & 1 << bitIndex - 1) != 0)) {
                    // Runs only when the unlock test passes. Example with only bit 0 set: column 0
                    // row 1 (bit 1) passes through bit 0, column 1 row 1 (bit 3) also passes
                    // through bit 0, and column 1 row 2 (bit 4) fails until bit 3 is set. In that
                    // test, 1 << bitIndex - 1 shifts by bitIndex - 1. On success, bitSet starts
                    // the flash, flashTimer allows 28 updates, and the new mask is saved.
                    bitSet = true;
                    flashTimer = 28;
                    int updated = mask | 1 << bitIndex;
                    if (World.levelVariant == 1) {
                        GameApp.nodTreeUnlocked = updated;
                        // Side 1's bits go into World.unlockFlags from bit 8 up; side 0's stay in
                        // the low byte.
                        World.unlockFlags |= GameApp.nodTreeUnlocked << 8;
                    } else {
                        GameApp.gdiTreeUnlocked = updated;
                        World.unlockFlags |= GameApp.gdiTreeUnlocked;
                    }
                    GameApp.saveSettings();
                    waitingInput = false;
                }
            } else if (GameCanvas.isKeyPressed(524352)) {
                waitingInput = false;
            }
        } else {
            // Counts down the flash; at 0 the picker leaves for the level map.
            flashTimer--;
            if (flashTimer == 0) {
                leaveScreen();
                setScreen(6);
            }
        }
    }

    /**
     * Browsing draws the title box, the tree lines, the eight slots, the cursor and an info box.
     * The detail view, shown while waitingInput is set, draws the slot's large gem with three
     * texts.
     */
    public static void drawUnitPicker(SdkGraphics g) {
        Sprite.setRenderer(g);
        GameUtils.setGraphics(g);
        SpriteLoader.sprites[32].drawFrame(0, 0, 0, 0);
        int pal = 0;
        int mask = GameApp.gdiTreeUnlocked;
        textLabel = GameUtils.getString(708, textLabel);
        int centerX = GameApp.canvasWidth >> 1;
        int cellW = 18;
        int padTop = 17;
        Sprite gemSpr;
        // Side 0 uses sprite 38 and text 708. Side 1 uses sprite 21, palette 1, text 709 and
        // nodTreeUnlocked.
        if (World.levelVariant == 0) {
            gemSpr = SpriteLoader.sprites[38];
        } else {
            gemSpr = SpriteLoader.sprites[21];
        }
        if (World.levelVariant == 1) {
            pal = 1;
            mask = GameApp.nodTreeUnlocked;
            textLabel = GameUtils.getString(709, textLabel);
        }
        GameUtils.setFont(GameApp.fonts[0]);
        SpriteLoader.sprites[9].setPalette(pal);
        if (!waitingInput) {
            SpriteLoader.sprites[9].drawFrame(137, 0, 10, 0);
            // The title box width is the text width, capped at 170 px.
            int boxWidth = GameUtils.stringWidth(textLabel) > 170 ? 170 : GameUtils.stringWidth(textLabel);
            wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, boxWidth, (short) 124);
            g.setClip(40, 16, boxWidth + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
            for (int ix = 0; ix < (boxWidth + 4) / 8 + 1; ix++) {
                for (int iy = 0; iy < (GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 1; iy++) {
                    SpriteLoader.sprites[9].drawFrame(136, 40 + ix * 8, 16 + iy * 8, 0);
                }
            }
            g.setClip(40, 13, boxWidth + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4 + 6);
            for (int ix = -1; ix < (boxWidth + 4) / 8 + 2; ix++) {
                SpriteLoader.sprites[9].drawFrame(141, 40 + ix * 8, 13, 0);
                SpriteLoader.sprites[9].drawFrame(141, 40 + ix * 8, 16 + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
            }
            g.setClip(37, 16, boxWidth + 4 + 6, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
            for (int iy = -1; iy < (GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 2; iy++) {
                SpriteLoader.sprites[9].drawFrame(141, 37, 16 + iy * 8, 7);
                SpriteLoader.sprites[9].drawFrame(141, 40 + (boxWidth + 4) + 3, 16 + iy * 8, 4);
            }
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], 40 + boxWidth / 2 + 2, 18, 1);
            g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            SpriteLoader.sprites[9].drawFrame(142, 40, 13, 1);
            SpriteLoader.sprites[9].drawFrame(142, 37, 16 + (GameUtils.getLineHeight() * wrapBuffer[0] + 4), 6);
            SpriteLoader.sprites[9].drawFrame(142, 40 + boxWidth + 4, 13, 0);
            SpriteLoader.sprites[9].drawFrame(142, 40 + boxWidth + 4, 16 + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
            // Fixed tree lines in two colours around canvasWidth / 2, reaching 74 px to each side
            // and starting at y 60 + padTop.
            g.setColor(16753152);
            g.drawLine((GameApp.canvasWidth >> 1) - 74, 60 + padTop - 1, (GameApp.canvasWidth >> 1) - 74 + 74 + 1, 60 + padTop - 1);
            g.drawLine((GameApp.canvasWidth >> 1) - 74, 60 + padTop + 1, (GameApp.canvasWidth >> 1) - 74 + 74 - 1, 60 + padTop + 1);
            g.drawLine((GameApp.canvasWidth >> 1) - 74 - 1, 60 + padTop - 1, (GameApp.canvasWidth >> 1) - 74 - 1, 60 + padTop + 70 + 56);
            g.drawLine((GameApp.canvasWidth >> 1) - 74 + 1, 60 + padTop - 1, (GameApp.canvasWidth >> 1) - 74 + 1, 60 + padTop + 70 + 56);
            g.drawLine((GameApp.canvasWidth >> 1) - 1, 60 + padTop + 2, (GameApp.canvasWidth >> 1) - 1, 60 + padTop + 2 + 70 + 56);
            g.setColor(9765119);
            g.drawLine((GameApp.canvasWidth >> 1) + 1, 60 + padTop + 2, (GameApp.canvasWidth >> 1) + 1, 60 + padTop + 2 + 70 + 56);
            g.drawLine(GameApp.canvasWidth >> 1, 60 + padTop - 1, (GameApp.canvasWidth >> 1) + 74 + 1, 60 + padTop - 1);
            g.drawLine((GameApp.canvasWidth >> 1) + 1, 60 + padTop + 1, (GameApp.canvasWidth >> 1) + 74 + 1, 60 + padTop + 1);
            g.drawLine((GameApp.canvasWidth >> 1) + 74 + 1, 60 + padTop - 1, (GameApp.canvasWidth >> 1) + 74 + 1, 60 + padTop + 70 + 56);
            g.drawLine((GameApp.canvasWidth >> 1) + 74 - 1, 60 + padTop - 1, (GameApp.canvasWidth >> 1) + 74 - 1, 60 + padTop + 70 + 56);
            // animated flow along the unlocked left branch
            if ((mask & 1) > 0) {
                // When bit 0 is set, frames move along the left branch: frame 10 across the top,
                // frame 9 down the left and centre lines. The left line runs 126 px once bit 1 is
                // set, otherwise 63 + cellW. The centre line runs 126 + cellW once bit 3 is set.
                int span = 74;
                int length = 126 + span;
                // Each frame set is offset by frameCounter % 20, so the tiles crawl one pixel per
                // tick and repeat every 20.
                for (int k = 0; k < span / 20 + 2; k++) {
                    g.setClip(centerX - span, 60 + padTop, span, 1);
                    gemSpr.drawFrame(10, centerX - span - 20 + k * 20 + GameApp.frameCounter % 20, 60 + padTop, 0);
                }
                for (int k = 0; k < length / 20 + 2; k++) {
                    if ((mask & 2) > 0) {
                        g.setClip(centerX - cellW * 4 - 2, 60 + padTop, 1, 126);
                    } else {
                        g.setClip(centerX - cellW * 4 - 2, 60 + padTop, 1, 63 + cellW);
                    }
                    gemSpr.drawFrame(9, centerX - cellW * 4 - 2, 60 + k * 20 + GameApp.frameCounter % 20, 0);
                    if ((mask & 8) > 0) {
                        g.setClip(centerX, 60 + padTop, 1, 126 + cellW);
                    } else {
                        g.setClip(centerX, 60 + padTop, 1, 63 + cellW);
                    }
                    gemSpr.drawFrame(9, centerX, 40 + k * 20 + GameApp.frameCounter % 20 + 3, 0);
                }
                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            }
            // animated flow along the unlocked right branch
            if ((mask & 0x20) > 0) {
                // Bit 5 drives the mirrored right branch, with bit 6 lengthening the right line.
                int span = 74;
                int length = 126 + span;
                for (int k = 0; k < span / 20 + 2; k++) {
                    g.setClip(centerX, 60 + padTop, span, 1);
                    gemSpr.drawFrame(10, centerX + span - k * 20 - GameApp.frameCounter % 20, 60 + padTop, 0);
                }
                for (int k = 0; k < length / 20 + 2; k++) {
                    if ((mask & 0x40) > 0) {
                        g.setClip(centerX + cellW * 4 + 2, 60 + padTop, 1, 126);
                    } else {
                        g.setClip(centerX + cellW * 4 + 2, 60 + padTop, 1, 63 + cellW);
                    }
                    gemSpr.drawFrame(9, centerX + cellW * 4 + 2, 60 + k * 20 + GameApp.frameCounter % 20, 0);
                    if ((mask & 8) > 0) {
                        g.setClip(centerX, 60 + padTop, 1, 126 + cellW);
                    } else {
                        g.setClip(centerX, 60 + padTop, 1, 63 + cellW);
                    }
                    gemSpr.drawFrame(9, centerX, 60 + k * 20 + GameApp.frameCounter % 20 + 3, 0);
                }
                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            }
            // Slots 0 to 2 form the left column at x centerX - 92. Slots 3 and 4 form the middle
            // column at centerX - 18, in rows 1 and 2. Slots 5 to 7 form the right column at
            // centerX + 56. Rows are 63 px apart from y 60.
            for (int slot = 0; slot < 8; slot++) {
                boolean highlight = false;
                boolean locked = false;
                // The slot just unlocked swaps palettes when frameCounter % 6 is 0, 1 or 2,
                // flashing every 3 ticks. Other slots use palette 0 when set and 1 when not.
                if (bitSet && slot == bitIndex) {
                    if (GameApp.frameCounter % 6 != 0 && GameApp.frameCounter % 6 != 1 && GameApp.frameCounter % 6 != 2) {
                        gemSpr.setPalette((mask & 1 << slot) > 0 ? 1 : 0);
                    } else {
                        gemSpr.setPalette((mask & 1 << slot) > 0 ? 0 : 1);
                    }
                } else {
                    gemSpr.setPalette((mask & 1 << slot) > 0 ? 0 : 1);
                }
                int slotX = 0;
                int slotY = 0;
                switch (slot) {
                    case 0, 1, 2 -> {
                        // highlight marks a slot that can be taken now; locked marks one whose
                        // prerequisite is missing, which gets palette 2 and lock frame 8. The
                        // rules match the unlock test in updateUnitPicker: slot 3 needs bit 0 or
                        // 5, slot 4 needs bit 3, and any slot below the top of its column needs
                        // the slot above.
                        if ((slot == 0 || (mask & 1 << slot - 1) > 0) && (mask & 1 << slot) == 0) {
                            highlight = true;
                        }
                        if (slot > 0 && (mask & 1 << slot - 1) == 0 && (mask & 1 << slot) == 0) {
                            locked = true;
                        }
                        slotX = centerX - cellW * 5 - 2;
                        slotY = 60 + 63 * slot;
                    }
                    case 3, 4 -> {
                        if (slot == 3 && ((mask & 1) > 0 || (mask & 0x20) > 0) && (mask & 8) == 0
                                || slot == 4 && (mask & 8) > 0 && (mask & 0x10) == 0) {
                            highlight = true;
                        }
                        if (slot == 3 && (mask & 1) == 0 && (mask & 0x20) == 0
                                || slot == 4 && (mask & 8) == 0 && (mask & 0x10) == 0) {
                            locked = true;
                        }
                        slotX = centerX - cellW;
                        slotY = 60 + 63 * (slot - 2);
                    }
                    case 5, 6, 7 -> {
                        if ((slot == 5 || (mask & 1 << slot - 1) > 0) && (mask & 1 << slot) == 0) {
                            highlight = true;
                        }
                        if (slot > 5 && (mask & 1 << slot - 1) == 0 && (mask & 1 << slot) == 0) {
                            locked = true;
                        }
                        slotX = centerX + cellW * 3 + 2;
                        slotY = 60 + 63 * (slot - 5);
                    }
                    default -> {
                    }
                }
                if (locked) {
                    gemSpr.setPalette(2);
                }
                gemSpr.drawFrame(slot, slotX + cellW, slotY + padTop, 0);
                if (locked) {
                    gemSpr.drawFrame(8, slotX + 37 + 1, slotY - 2, 0);
                }
                if (highlight) {
                    int alpha;
                    // Example: pulsePhase 301 gives alpha 508 - 301 = 207, placed in the top byte
                    // above colour 0x429ae8.
                    if (pulsePhase > 254) {
                        alpha = 508 - pulsePhase;
                    } else {
                        alpha = pulsePhase;
                    }
                    drawStripes(g, slotX + 3, slotY + 3, 29, 30, 1, 1, alpha << 24 | 0x429ae8);
                }
            }
            if (!bitSet) {
                int cursorX = 0;
                switch (subSlot) {
                    case 0 -> {
                        cursorX = centerX - cellW * 5 - 3;
                    }
                    case 1 -> {
                        cursorX = centerX - cellW - 1;
                    }
                    case 2 -> {
                        cursorX = centerX + cellW * 3 + 1;
                    }
                    default -> {
                    }
                }
                // The cursor's sprite 9 cell 16 frames alternate every 2 ticks. x is set by the
                // column and y is 60 + row * 63.
                int cursorY = 60 + mainSlot * 63;
                SpriteLoader.sprites[9].drawCell(16, GameApp.frameCounter / 2 % 2, cursorX, cursorY, 0);
            }
            SdkString noBuffer = null;
            // The info text id is 710 + 16 per side + 2 per bit, followed by text 889. Example:
            // side 1, bit 3 gives 710 + 16 + 6 = 732.
            textLabel = GameUtils.getString(710 + pal * 16 + bitIndex * 2, textLabel);
            SdkString suffix = GameUtils.getString(889, noBuffer);
            textLabel = textLabel.concat(suffix);
            int infoWidth = 170;
            wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, infoWidth, (short) 124);
            g.setClip(LayoutConstants.infoBoxX, 240, infoWidth + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
            for (int ix = 0; ix < (infoWidth + 4) / 8 + 1; ix++) {
                for (int iy = 0; iy < (GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 1; iy++) {
                    SpriteLoader.sprites[9].drawFrame(136, LayoutConstants.infoBoxX + ix * 8, 240 + iy * 8, 0);
                }
            }
            g.setClip(LayoutConstants.infoBoxX, 237, infoWidth + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4 + 6);
            for (int ix = -1; ix < (infoWidth + 4) / 8 + 2; ix++) {
                SpriteLoader.sprites[9].drawFrame(141, LayoutConstants.infoBoxX + ix * 8, 237, 0);
                SpriteLoader.sprites[9].drawFrame(141, LayoutConstants.infoBoxX + ix * 8, 240 + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
            }
            g.setClip(LayoutConstants.infoBoxX - 3, 240, infoWidth + 4 + 6, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
            for (int iy = -1; iy < (GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 2; iy++) {
                SpriteLoader.sprites[9].drawFrame(141, LayoutConstants.infoBoxX - 3, 240 + iy * 8, 7);
                SpriteLoader.sprites[9].drawFrame(141, LayoutConstants.infoBoxX + (infoWidth + 4) + 3, 240 + iy * 8, 4);
            }
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], LayoutConstants.infoBoxX + infoWidth / 2 + 2, 242, 1);
            g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            SpriteLoader.sprites[9].drawFrame(142, LayoutConstants.infoBoxX, 237, 1);
            SpriteLoader.sprites[9].drawFrame(142, LayoutConstants.infoBoxX - 3, 240 + (GameUtils.getLineHeight() * wrapBuffer[0] + 4), 6);
            SpriteLoader.sprites[9].drawFrame(142, LayoutConstants.infoBoxX + infoWidth + 4, 237, 0);
            SpriteLoader.sprites[9].drawFrame(142, LayoutConstants.infoBoxX + infoWidth + 4, 240 + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
            SpriteLoader.sprites[40].setPalette(pal);
            SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
            HudRenderer.drawIcon(21, true, 0, false, false, pal);
        } else {
            gemSpr.drawFrame(bitIndex, centerX, 40, 0);
            // The detail view shows the even id first, then column caption 758 + subSlot, then the
            // odd id after the first, which is 733 in the example above.
            textLabel = GameUtils.getString(710 + bitIndex * 2 + pal * 16, textLabel);
            wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, 170, (short) 124);
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], centerX, 75, 1);
            int offset = 0;
            textLabel = GameUtils.getString(758 + subSlot, textLabel);
            wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, 215, (short) 124);
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], LayoutConstants.centerX, 110 + offset, 1);
            // The third text starts one blank line below the column caption.
            int descOffset = offset + (wrapBuffer[0] + 1) * GameUtils.getLineHeight();
            textLabel = GameUtils.getString(710 + pal * 16 + 1 + bitIndex * 2, textLabel);
            wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, 215, (short) 124);
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], LayoutConstants.centerX, 110 + descOffset, 1);
            SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
            HudRenderer.drawIcon(17, false, 0, false, false, pal);
            // Same unlock test as in updateUnitPicker. While it passes, text 890 blinks every 14
            // ticks and icon 21 appears, so the two tests must stay identical.
            if ((mask & 1 << bitIndex) == 0 && (subSlot != 1
                    || (mainSlot != 1 || (mask & 0x20) != 0 || (mask & 1) != 0) && (mainSlot != 2 || (mask & 1 << bitIndex - 1) != 0))
                    && (subSlot == 1 || mainSlot <= 0 || (mask & 1 << bitIndex - 1) != 0)) {
                if (GameApp.frameCounter / 14 % 2 == 0) {
                    textLabel = GameUtils.getString(890, textLabel);
                    wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, GameApp.screenWidth, (short) 124);
                    GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], GameApp.screenWidth / 2, 245 + 2 * GameUtils.getLineHeight(), 1);
                }
                HudRenderer.drawIcon(21, true, 0, false, false, pal);
            }
        }
        // Leaves the gem sprite in palette 1 for later users.
        gemSpr.setPalette(1);
    }

    /**
     * Fills lineH-tall lines every lineH + gap px inside the clip, then draws one more line after
     * the loop that the clip trims. Example: h 30, lineH 1, gap 1: the loop draws 15 lines at
     * offsets 0 to 28, and the extra one at 30 falls outside the clip; h 29 gives 14 lines plus
     * one at 28.
     */
    public static void drawStripes(SdkGraphics g, int x, int y, int w, int h, int lineH, int gap, int color) {
        g.setClip(x, y, w, h);
        int row;
        for (row = 0; row < h / (lineH + gap); row++) {
            MathUtil.drawPattern(g, color, x, y + row * (lineH + gap), w, lineH);
        }
        MathUtil.drawPattern(g, color, x, y + row * (lineH + gap), w, lineH);
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
    }

    static void drawSelectionBar(SdkGraphics g, int x, int y) {
        Sprite.setRenderer(g);
        // Starts columnCount / 2 tiles plus one cap left of x. Example: columnCount 10 and x 120
        // put the left cap at 54 and fill tiles from 65 to 164, and draw the right cap, frame 1
        // with transform 1, at 186.
        int px = x - columnCount / 2 * 11 - 11;
        Sprite bar = SpriteLoader.sprites[40];
        bar.drawFrame(1, px, y, 0);
        px += 11;
        for (int i = 0; i < columnCount; i++) {
            bar.drawFrame(2, px, y, 0);
            px += 11;
        }
        bar.drawFrame(1, px + 11, y, 1);
    }

    static void drawSelectionBarAlt(SdkGraphics g, int x, int y) {
        Sprite.setRenderer(g);
        int px = x - columnCount / 2 * 11 - 11;
        Sprite bar = SpriteLoader.sprites[40];
        int capFrame;
        int fillFrame;
        // On odd positive blinkTimer values it draws sprite 40 like drawSelectionBar. Otherwise it
        // draws sprite 56 frames 0 and 1, so during the blink the two bars alternate.
        if (blinkTimer > 0 && blinkTimer % 2 >= 1) {
            capFrame = 1;
            fillFrame = 2;
        } else {
            bar = SpriteLoader.sprites[56];
            capFrame = 0;
            fillFrame = 1;
        }
        bar.drawFrame(capFrame, px, y, 0);
        px += 11;
        for (int i = 0; i < columnCount; i++) {
            bar.drawFrame(fillFrame, px, y, 0);
            px += 11;
        }
        bar.drawFrame(capFrame, px + 11, y, 1);
    }

    /**
     * Each driftY gets a value from nextRandomBelow(screenHeight); nextRandomBelow(2) * 2 - 1 maps
     * 0 or 1 to -1 or +1.
     */
    static void initStars() {
        for (int i = 0; i < 20; i++) {
            driftY[i] = MathUtil.nextRandomBelow(GameApp.screenHeight);
            driftSpeed[i] = MathUtil.nextRandomBelow(2) * 2 - 1;
        }
    }

    /**
     * Each line moves by its speed and reverses whenever nextRandomBelow(40) returns 0. At the top
     * or bottom edge it is clamped and sent back inward.
     */
    static void updateStars() {
        for (int i = 0; i < 20; i++) {
            driftY[i] = driftY[i] + driftSpeed[i];
            if (MathUtil.nextRandomBelow(40) == 0) {
                driftSpeed[i] = driftSpeed[i] * -1;
            }
            if (driftY[i] < 0) {
                driftY[i] = 0;
                driftSpeed[i] = 1;
            }
            if (driftY[i] > GameApp.screenHeight) {
                driftY[i] = GameApp.screenHeight;
                driftSpeed[i] = -1;
            }
        }
    }

    /**
     * Solid mode draws each line as a 1-px full-width pattern. Otherwise frames 20 and 21 of
     * sprite 28 alternate by index at the screen centre; the main menu uses this sprite mode.
     */
    static void drawMenuBackground(SdkGraphics g, boolean solid) {
        Sprite stars = SpriteLoader.sprites[28];
        int baseFrame = 20;
        for (int i = 0; i < 20; i++) {
            int variant;
            if (i % 2 == 0) {
                variant = 0;
            } else {
                variant = 1;
            }
            if (solid) {
                MathUtil.drawPattern(g, 1494375385, 0, driftY[i], GameApp.screenWidth, 1);
            } else {
                stars.drawFrame(baseFrame + variant, GameApp.screenWidth >> 1, driftY[i], 0);
            }
        }
    }

    // ── Unit info ─────────────────────────────────────────────────────
    public static void updateUnitInfo() {
        // Runs screen 25 each tick. freeSide is 1 when level info field 19 is -1, else 0.
        // allowedPowers is reloaded every tick, from field 16 for side A and field 17 otherwise.
        int freeSide = World.getLevelInfo(World.currentLevel, 19) == -1 ? 1 : 0;
        int faction = 0;
        if (World.getLevelInfo(World.currentLevel, 0) == 1) {
            faction = 1;
        }
        if (sideA) {
            World.allowedPowers = World.getLevelInfo(World.currentLevel, 16) & 0xffff;
        } else {
            World.allowedPowers = World.getLevelInfo(World.currentLevel, 17) & 0xffff;
        }
        // For a fixed side (field 19 of 0 or 1), the first update with forceShow sets sideA from
        // that field and clears forceShow. With field 19 of -1, forceShow is not cleared here, so
        // the side guards below stay open.
        if (freeSide == 0) {
            if (forceShow) {
                if (World.getLevelInfo(World.currentLevel, 19) == 0) {
                    sideA = true;
                } else {
                    sideA = false;
                }
                forceShow = false;
            }
            if (sideA) {
                World.allowedPowers = World.getLevelInfo(World.currentLevel, 16) & 0xffff;
            } else {
                World.allowedPowers = World.getLevelInfo(World.currentLevel, 17) & 0xffff;
            }
        }
        // After confirm, the timer counts from 22 down to 1, returning early each tick. At 1,
        // GameApp moves to state 8, flashTimer becomes -1, and input handling continues that tick.
        if (blinkTimer > 0) {
            if (blinkTimer != 1) {
                blinkTimer--;
                return;
            }
            GameApp.setGameState(8);
            flashTimer = -1;
        }
        // Any key other than left or right is handled in this branch; left and right flip the side
        // in the else branch.
        if (!GameCanvas.isKeyPressed(2052) && !GameCanvas.isKeyPressed(8200)) {
            if (GameCanvas.isKeyPressed(524352)) {
                leaveScreen();
                if (World.getLevelInfo(World.currentLevel, 12) > 0) {
                    MessageBox.showMessage(World.getLevelInfo(World.currentLevel, 12), false, true);
                } else {
                    setScreen(6);
                }
            } else if (GameCanvas.isKeyPressed(4144)) {
                // Up, down and confirm are ignored while forceShow is off and field 19 names the
                // other side (0 for side A, 1 otherwise).
                if (!forceShow && World.getLevelInfo(World.currentLevel, 19) != (sideA ? 0 : 1)) {
                    return;
                }
                // Confirm arms the 22-tick blink once, returns to the overview and loads
                // allowedUnits from field 15.
                if (blinkTimer == -1) {
                    blinkTimer = 22;
                    optionCursor = 0;
                    forceRedraw = true;
                }
                World.allowedUnits = World.getLevelInfo(World.currentLevel, 15) & 0xffff;
            } else if (GameCanvas.isKeyPressed(32770)) {
                if (!forceShow && World.getLevelInfo(World.currentLevel, 19) != (sideA ? 0 : 1)) {
                    return;
                }
                // The first down press leaves the overview without moving; later presses advance
                // optionCursor.
                if (forceRedraw) {
                    forceRedraw = false;
                } else {
                    optionCursor++;
                    if (optionCursor == listCount) {
                        optionCursor--;
                    }
                }
                slideOffset = 0;
            } else if (GameCanvas.isKeyPressed(513)) {
                if (!forceShow && World.getLevelInfo(World.currentLevel, 19) != (sideA ? 0 : 1)) {
                    return;
                }
                // Up at entry 0 returns to the overview.
                if (optionCursor <= 0) {
                    forceRedraw = true;
                }
                optionCursor--;
                if (optionCursor < 0) {
                    optionCursor = 0;
                }
                slideOffset = 0;
            } else if (pendingFlag) {
            }
        } else {
            sideA = !sideA;
            forceRedraw = true;
            optionCursor = 0;
            if (sideA) {
                World.allowedPowers = World.getLevelInfo(World.currentLevel, 16) & 0xffff;
            } else {
                World.allowedPowers = World.getLevelInfo(World.currentLevel, 17) & 0xffff;
            }
        }
        if (slideOffset < 10) {
            slideOffset += 3;
        }
        // The list is rebuilt on every tick from the current side.
        listCount = 0;
        primaryCount = 0;
        // collect the entries of this faction that are not yet in the current mask
        for (int k = 0; k < HudRenderer.faceTable[0][faction].length; k++) {
            // Bit tests read as (1 << id) & mask, since << binds tighter than &. On side B, the
            // first three entries absent from allowedUnits are counted here as primaryCount.
            if (k < 3 && !sideA && (1 << HudRenderer.faceTable[0][faction][k] & World.allowedUnits) == 0) {
                primaryCount++;
            }
            // On side B, those same first three entries are listed, followed by entries from index
            // 3 onward that are absent from allowedPowers, other than ids 0, 4, 5 and 9. Side A
            // lists only entries from index 3 onward that are absent from allowedPowers.
            if ((k >= 3 && !sideA || sideA)
                    ? (sideA || (1 << HudRenderer.faceTable[0][faction][k] & World.allowedPowers) == 0
                    && HudRenderer.faceTable[0][faction][k] != 0 && HudRenderer.faceTable[0][faction][k] != 5
                    && HudRenderer.faceTable[0][faction][k] != 4 && HudRenderer.faceTable[0][faction][k] != 9)
                    && (!sideA || k >= 3 && (1 << HudRenderer.faceTable[0][faction][k] & World.allowedPowers) == 0)
                    : (1 << HudRenderer.faceTable[0][faction][k] & World.allowedUnits) == 0) {
                listedIds[listCount++] = HudRenderer.faceTable[0][faction][k];
            }
        }
    }

    public static void drawUnitInfo(SdkGraphics g) {
        // Draws screen 25 over tileImage. It shows the title box with text 860, two side panels at
        // screenWidth / 2 ± 50 and y 115 captioned 894 and 895, and a list strip between y 162 and
        // 289. Below that comes either the overview text with animated paths or the detail of
        // listedIds[optionCursor].
        Sprite.setRenderer(g);
        GameUtils.setGraphics(g);
        GameUtils.setFont(GameApp.fonts[0]);
        g.drawImage(TileMap.tileImage, 0, 0, 0);
        SdkString noBuffer = null;
        int fixedSide = World.getLevelInfo(World.currentLevel, 19);
        int faction = 0;
        if (World.getLevelInfo(World.currentLevel, 0) == 1) {
            faction = 1;
        }
        Sprite own;
        Sprite other;
        // Level info field 0 equal to 1 selects faction 1, which swaps sprites 38 and 21 and sets
        // sprite 9 to palette 1.
        if (faction == 0) {
            own = SpriteLoader.sprites[38];
            other = SpriteLoader.sprites[21];
            SpriteLoader.sprites[9].setPalette(0);
        } else {
            own = SpriteLoader.sprites[21];
            other = SpriteLoader.sprites[38];
            SpriteLoader.sprites[9].setPalette(1);
        }
        own.setPalette(0);
        other.setPalette(0);
        own.drawFrame(77, GameApp.screenWidth >> 1, 115, 0);
        SpriteLoader.sprites[9].drawFrame(137, 0, 10, 0);
        textLabel = GameUtils.getString(860, textLabel);
        int boxWidth = 170;
        wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, boxWidth, (short) 124);
        g.setClip(40, 16, boxWidth + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
        for (int ix = 0; ix < (boxWidth + 4) / 8 + 1; ix++) {
            for (int iy = 0; iy < (GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 1; iy++) {
                SpriteLoader.sprites[9].drawFrame(136, 40 + ix * 8, 16 + iy * 8, 0);
            }
        }
        g.setClip(40, 13, boxWidth + 4, GameUtils.getLineHeight() * wrapBuffer[0] + 4 + 6);
        for (int ix = -1; ix < (boxWidth + 4) / 8 + 2; ix++) {
            SpriteLoader.sprites[9].drawFrame(141, 40 + ix * 8, 13, 0);
            SpriteLoader.sprites[9].drawFrame(141, 40 + ix * 8, 16 + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
        }
        g.setClip(37, 16, boxWidth + 4 + 6, GameUtils.getLineHeight() * wrapBuffer[0] + 4);
        for (int iy = -1; iy < (GameUtils.getLineHeight() * wrapBuffer[0] + 4) / 8 + 2; iy++) {
            SpriteLoader.sprites[9].drawFrame(141, 37, 16 + iy * 8, 7);
            SpriteLoader.sprites[9].drawFrame(141, 40 + (boxWidth + 4) + 3, 16 + iy * 8, 4);
        }
        GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], 40 + boxWidth / 2 + 2, 18, 1);
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        textLabel = GameUtils.getString(894, textLabel);
        Sprite leftSprite = SpriteLoader.sprites[43];
        Sprite rightSprite;
        int leftFrame;
        int rightFrame;
        if (faction == 0) {
            rightSprite = own;
            leftFrame = 0;
            rightFrame = 74;
        } else {
            rightSprite = SpriteLoader.sprites[21];
            leftFrame = 2;
            rightFrame = 72;
        }
        // Side B swaps which sprite each panel uses and moves frame 4 or 6 of sprite 43 to the
        // right panel.
        if (!sideA) {
            if (faction == 0) {
                leftSprite = own;
                rightSprite = SpriteLoader.sprites[43];
                leftFrame = 72;
                rightFrame = 1;
            } else {
                leftSprite = SpriteLoader.sprites[21];
                rightSprite = SpriteLoader.sprites[43];
                leftFrame = 74;
                rightFrame = 3;
            }
            if (faction == 0) {
                SpriteLoader.sprites[43].drawFrame(4, (GameApp.screenWidth >> 1) + 50, 115, 0);
            } else {
                SpriteLoader.sprites[43].drawFrame(6, (GameApp.screenWidth >> 1) + 50, 115, 0);
            }
        } else if (faction == 0) {
            SpriteLoader.sprites[43].drawFrame(4, (GameApp.screenWidth >> 1) - 50, 115, 0);
        } else {
            SpriteLoader.sprites[43].drawFrame(6, (GameApp.screenWidth >> 1) - 50, 115, 0);
        }
        if (!sideA && fixedSide != -1) {
            own.setPalette(2);
        }
        // In the overview both panels use palette 0; otherwise the active side is drawn in palette
        // 1 and the other side in palette 2. During the confirm blink, the active panel shows only
        // on odd counts.
        if (forceRedraw) {
            leftSprite.setPalette(0);
        } else if (sideA) {
            leftSprite.setPalette(1);
        } else {
            leftSprite.setPalette(2);
        }
        if (blinkTimer > 0 && sideA && blinkTimer % 2 != 0 || !sideA || blinkTimer == -1) {
            leftSprite.drawFrame(leftFrame, (GameApp.screenWidth >> 1) - 50, 115, 0);
        }
        own.setPalette(0);
        if (sideA && fixedSide != -1) {
            own.setPalette(2);
        }
        if (forceRedraw) {
            rightSprite.setPalette(0);
        } else if (sideA) {
            rightSprite.setPalette(2);
        } else {
            rightSprite.setPalette(1);
        }
        if (blinkTimer > 0 && !sideA && blinkTimer % 2 != 0 || sideA || blinkTimer == -1) {
            rightSprite.drawFrame(rightFrame, (GameApp.screenWidth >> 1) + 50, 115, 0);
        }
        own.setPalette(0);
        // A fixed side marks the other panel with sprite 9 frame 153: field 19 of 0 marks the
        // right panel, and 1 marks the left.
        if (fixedSide != -1) {
            if (fixedSide == 0) {
                SpriteLoader.sprites[9].drawFrame(153, (GameApp.screenWidth >> 1) + 50, 115, 0);
            } else {
                SpriteLoader.sprites[9].drawFrame(153, (GameApp.screenWidth >> 1) - 50, 115, 0);
            }
        }
        GameUtils.drawString(textLabel, (GameApp.screenWidth >> 1) - 50, 65, 3);
        if (blinkTimer > 0 && !sideA && blinkTimer % 2 == 0) {
            own.setPalette(1);
        } else {
            own.setPalette(0);
        }
        textLabel = GameUtils.getString(895, textLabel);
        GameUtils.drawString(textLabel, (GameApp.screenWidth >> 1) + 50, 65, 3);
        own.setPalette(0);
        SpriteLoader.sprites[9].drawFrame(142, 40, 13, 1);
        SpriteLoader.sprites[9].drawFrame(142, 37, 16 + (GameUtils.getLineHeight() * wrapBuffer[0] + 4), 6);
        SpriteLoader.sprites[9].drawFrame(142, 40 + boxWidth + 4, 13, 0);
        SpriteLoader.sprites[9].drawFrame(142, 40 + boxWidth + 4, 16 + (GameUtils.getLineHeight() * wrapBuffer[0] + 4) + 3, 2);
        int iconShift = 0;
        int statTextId = 0;
        int isBuilding = 0;
        int frameShift = 0;
        // List rows start at y 166. Each drawn icon adds 18 before drawing and 20 after, a 38-px
        // pitch.
        int rowY = 166;
        if (faction == 0) {
            frameShift = -5;
        }
        g.setClip(0, 0, GameApp.screenWidth, 289);
        if (faction == 0) {
            own.drawFrame(76, 0, 162, 0);
            own.drawFrame(76, 0, 228, 0);
        } else {
            SpriteLoader.sprites[21].drawFrame(76, 0, 162, 0);
            SpriteLoader.sprites[21].drawFrame(76, 0, 228, 0);
        }
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        MathUtil.drawPattern(g, -16777216, 0, 162, 65, 121);
        // Draws the current entry's icon, nudged right by slideOffset outside the overview and
        // shaded inside it. Icon frames start at 15 for entries from primaryCount on, or for any
        // entry on side A, and at 83 for the first primaryCount entries on side B; faction 1
        // lowers these by 5 or 3. Example: faction 1 and id 7 past primaryCount give frame 17.
        if (optionCursor >= 0 && (forceShow || World.getLevelInfo(World.currentLevel, 19) == (sideA ? 0 : 1))) {
            int baseFrame;
            if (optionCursor >= primaryCount && !sideA || sideA) {
                if (faction == 1) {
                    iconShift = -5;
                }
                baseFrame = 15 + iconShift;
            } else {
                if (faction == 1) {
                    iconShift = -3;
                }
                baseFrame = 83 + iconShift;
            }
            rowY += 18;
            if (forceRedraw) {
                own.drawFrame(baseFrame + listedIds[optionCursor], 32, rowY, 0);
            } else {
                own.drawFrame(baseFrame + listedIds[optionCursor], 32 + slideOffset, rowY, 0);
            }
            if (forceRedraw) {
                MathUtil.drawPattern(g, -855638016, 14, rowY - 18, 38, 38);
            }
            rowY += 20;
        }
        int nameId;
        int infoId;
        int portraitFrame;
        // Entries past primaryCount, or any entry on side A, use name 31 + id, a stat text of 781
        // or 796 plus World.getUnitStat(id, 30) - 1, and info text 31 plus field 32 of the id's
        // 34-int unitStats record. The first primaryCount entries on side B use name 103 + id and
        // field 20 of the 22-int levelStats record.
        if (optionCursor >= primaryCount && !sideA || sideA) {
            if (faction == 1) {
                iconShift = -5;
            }
            nameId = 31 + listedIds[optionCursor];
            statTextId = (faction == 0 ? 781 : 796) + World.getUnitStat(listedIds[optionCursor], 30) - 1;
            infoId = 31 + World.unitStats[listedIds[optionCursor] * 34 + 32];
            portraitFrame = 15 + World.unitStats[listedIds[optionCursor] * 34 + 32] + frameShift;
        } else {
            if (faction == 1) {
                iconShift = -3;
            }
            nameId = 103 + listedIds[optionCursor];
            isBuilding = 1;
            infoId = 31 + World.levelStats[listedIds[optionCursor] * 22 + 20];
            portraitFrame = 15 + World.levelStats[listedIds[optionCursor] * 22 + 20] + frameShift;
        }
        // A field-32 value of 21 overrides the portrait to frame 83 and the info text to 106 for
        // faction 0 or 103 for faction 1.
        if ((optionCursor >= primaryCount && !sideA || sideA) && World.unitStats[listedIds[optionCursor] * 34 + 32] == 21) {
            portraitFrame = 83;
            if (faction == 0) {
                infoId = 106;
            } else {
                infoId = 103;
            }
        }
        // The next two entries follow as shaded icons when they exist and the side accepts input.
        if (optionCursor < listCount - 1 && (forceShow || World.getLevelInfo(World.currentLevel, 19) == (sideA ? 0 : 1))) {
            rowY += 18;
            int baseFrame;
            if (optionCursor + 1 >= primaryCount && !sideA || sideA) {
                if (faction == 1) {
                    iconShift = -5;
                }
                baseFrame = 15 + iconShift;
            } else {
                if (faction == 1) {
                    iconShift = -3;
                }
                baseFrame = 83 + iconShift;
            }
            if (forceShow || World.getLevelInfo(World.currentLevel, 19) == (sideA ? 0 : 1)) {
                own.drawFrame(baseFrame + listedIds[optionCursor + 1], 32, rowY, 0);
                MathUtil.drawPattern(g, -855638016, 13, rowY - 18, 38, 38);
                rowY += 20;
            }
        }
        // A guarded side shows text 255, and the overview shows 256 for side A or 257 otherwise.
        // Any other state shows the name, the stat line, the text-849 line, the info text and the
        // portrait.
        if (!forceShow && World.getLevelInfo(World.currentLevel, 19) != (sideA ? 0 : 1)) {
            textLabel = GameUtils.getString(255, textLabel);
            wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, 300, (short) 124);
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], 270, 225, 3);
        } else if (forceRedraw) {
            if (sideA) {
                textLabel = GameUtils.getString(256, textLabel);
            } else {
                textLabel = GameUtils.getString(257, textLabel);
            }
            wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, 300, (short) 124);
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], 270, 225, 3);
        } else {
            textLabel = GameUtils.getString(nameId, textLabel);
            int textY = 165;
            // Entries with isBuilding set start 22 px lower, at y 187, and have no stat line.
            if (isBuilding != 0) {
                textY = 187;
            }
            GameUtils.setFont(GameApp.fonts[0]);
            GameUtils.drawString(textLabel, 70, textY, 4);
            if (isBuilding == 0) {
                textLabel = new SdkString("-");
                SdkString statLabel = GameUtils.getString(23, noBuffer);
                textLabel = textLabel.concat(statLabel);
                textLabel = textLabel.concat(": ");
                SdkString statValue = GameUtils.getString(statTextId, statLabel);
                textLabel = textLabel.concat(statValue);
                noBuffer = null;
                wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, 300, (short) 124);
                GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], 70, textY + GameUtils.getLineHeight(), 4);
            }
            int nextY = textY + GameUtils.getLineHeight();
            textLabel = new SdkString("-");
            if (isBuilding == 0) {
                nextY += GameUtils.getLineHeight() * wrapBuffer[0];
            }
            SdkString costLabel = GameUtils.getString(849, noBuffer);
            textLabel = textLabel.concat(costLabel);
            wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, 170, (short) 124);
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], 70, nextY, 4);
            textLabel = GameUtils.getString(infoId, textLabel);
            wrapBuffer = GameUtils.wrapText(textLabel, wrapBuffer, 115, (short) 124);
            GameUtils.drawWrappedText(textLabel, wrapBuffer, 1, wrapBuffer[0], 79, 249, 4);
            other.drawFrame(portraitFrame, 204, 258, 0);
        }
        if (optionCursor < listCount - 2 && (forceShow || World.getLevelInfo(World.currentLevel, 19) == (sideA ? 0 : 1))) {
            int baseFrame;
            if (optionCursor + 2 >= primaryCount && !sideA || sideA) {
                if (faction == 1) {
                    iconShift = -5;
                }
                baseFrame = 15 + iconShift;
            } else {
                if (faction == 1) {
                    iconShift = -3;
                }
                baseFrame = 83 + iconShift;
            }
            rowY += 18;
            own.drawFrame(baseFrame + listedIds[optionCursor + 2], 32, rowY, 0);
            MathUtil.drawPattern(g, -855638016, 14, rowY - 18, 38, 38);
            rowY += 20;
        }
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        // Colour bands along y 162 and 289, using colorDark for faction 0 and colorLight
        // otherwise.
        for (int k = 0; k < LayoutConstants.colorDark.length; k++) {
            if (faction == 0) {
                g.setColor(LayoutConstants.colorDark[LayoutConstants.colorDark.length - k - 1]);
            } else {
                g.setColor(LayoutConstants.colorLight[LayoutConstants.colorDark.length - k - 1]);
            }
            g.drawLine(0, 164 - k - 2, GameApp.screenWidth, 164 - k - 2);
            g.drawLine(0, 289 - LayoutConstants.colorDark.length + k, GameApp.screenWidth, 289 - LayoutConstants.colorDark.length + k);
        }
        if (faction == 0) {
            SpriteLoader.sprites[43].drawFrame(5, 0, 289, 0);
        } else {
            SpriteLoader.sprites[43].drawFrame(7, 0, 289, 0);
        }
        if (forceRedraw) {
            // The overview paths shift 100 px right for side B.
            int shiftX = 0;
            if (!sideA) {
                shiftX = 100;
            }
            // Each path array holds x1, y1, x2, y2 per segment. The clip width x2 - x1 must be
            // positive, and frameCoords frames scroll rightwards with the tick.
            for (int seg = 0; seg < LayoutConstants.frameCoords.length / 4; seg++) {
                int x1 = LayoutConstants.frameCoords[seg * 4 + 0] + shiftX;
                int y1 = LayoutConstants.frameCoords[seg * 4 + 1];
                int x2 = LayoutConstants.frameCoords[seg * 4 + 2] + shiftX;
                g.setClip(x1, y1, x2 - x1, 1);
                for (int k = -2; k < (x2 - x1) / 20 + 2; k++) {
                    own.drawFrame(10, x1 + k * 20 + GameApp.frameCounter % 20, y1, 0);
                }
            }
            for (int seg = 0; seg < LayoutConstants.slotCoords.length / 4; seg++) {
                int x1 = LayoutConstants.slotCoords[seg * 4 + 0] + shiftX;
                int y1 = LayoutConstants.slotCoords[seg * 4 + 1];
                int x2 = LayoutConstants.slotCoords[seg * 4 + 2] + shiftX;
                g.setClip(x1, y1, x2 - x1, 1);
                for (int k = -2; k < (x2 - x1) / 20 + 2; k++) {
                    own.drawFrame(10, x2 - k * 20 - GameApp.frameCounter % 20, y1, 0);
                }
            }
            // leftCoords and rightCoords clip from y2 with height y1 - y2, so their y2 must lie above y1.
            // leftCoords frames scroll up and rightCoords frames scroll down.
            for (int seg = 0; seg < LayoutConstants.leftCoords.length / 4; seg++) {
                int x1 = LayoutConstants.leftCoords[seg * 4 + 0] + shiftX;
                int y1 = LayoutConstants.leftCoords[seg * 4 + 1];
                int y2 = LayoutConstants.leftCoords[seg * 4 + 3];
                g.setClip(x1, y2, 1, y1 - y2);
                for (int k = -2; k < (y1 - y2) / 20 + 2; k++) {
                    own.drawFrame(9, x1, y1 - k * 20 - GameApp.frameCounter % 20, 0);
                }
            }
            for (int seg = 0; seg < LayoutConstants.rightCoords.length / 4; seg++) {
                int x1 = LayoutConstants.rightCoords[seg * 4 + 0] + shiftX;
                int y1 = LayoutConstants.rightCoords[seg * 4 + 1];
                int y2 = LayoutConstants.rightCoords[seg * 4 + 3];
                g.setClip(x1, y2, 1, y1 - y2);
                for (int k = -2; k < (y1 - y2) / 20 + 2; k++) {
                    own.drawFrame(9, x1, y2 + k * 20 + GameApp.frameCounter % 20, 0);
                }
            }
        }
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        if (faction == 1) {
            SpriteLoader.sprites[40].setPalette(1);
        }
        SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
        int iconPal = 0;
        if (faction == 1) {
            iconPal = 1;
        }
        // Frame 13 is drawn at (8, 180) outside the overview. Frame 14 at (8, 264) and icon 21 are
        // drawn only when the side accepts input.
        if (!forceRedraw) {
            SpriteLoader.sprites[9].drawFrame(13, 8, 180, 0);
        }
        if (forceShow || World.getLevelInfo(World.currentLevel, 19) == (sideA ? 0 : 1)) {
            SpriteLoader.sprites[9].drawFrame(14, 8, 264, 0);
        }
        HudRenderer.drawIcon(17, false, 0, false, false, iconPal);
        if (forceShow || World.getLevelInfo(World.currentLevel, 19) == (sideA ? 0 : 1)) {
            HudRenderer.drawIcon(21, true, 0, false, false, iconPal);
        }
    }

    /**
     * Loads sprites 38 and 21 when bit 0x800 of their flags is clear: the flags gain 0x407, data
     * comes from resource 107 or 70, and images from 108 or 71 with per-kind ids. An IOException
     * is logged, and image loading still runs.
     */
    static void loadIcons() {
        // One id array serves both sprites, so SpriteLoader.spriteKinds[21] must not exceed
        // spriteKinds[38]. Entry 0 stays -1, and entries from 1 get 108 + i for sprite 38 and 71 +
        // i for sprite 21.
        int[] imageIds = new int[SpriteLoader.spriteKinds[38]];
        imageIds[0] = -1;
        if ((SpriteLoader.sprites[38].flags & 0x800) == 0) {
            SpriteLoader.sprites[38].flags |= 0x407;
            try {
                ResourceStream stream = new ResourceStream(107);
                SpriteLoader.sprites[38].loadData(stream);
                stream.close();
            } catch (IOException e) {
                SharedState.logError("IO exception while loading gdi icons data", e);
            }
            System.gc();
            for (int i = 1; i < SpriteLoader.spriteKinds[38]; i++) {
                imageIds[i] = 108 + i;
            }
            SpriteLoader.sprites[38].images = ResourceStream.loadImageWithPalette(108, imageIds);
        }
        if ((SpriteLoader.sprites[21].flags & 0x800) == 0) {
            SpriteLoader.sprites[21].flags |= 0x407;
            try {
                ResourceStream stream = new ResourceStream(70);
                SpriteLoader.sprites[21].loadData(stream);
                stream.close();
            } catch (IOException e) {
                SharedState.logError("IO exception while loading nod icons data", e);
            }
            System.gc();
            for (int i = 1; i < SpriteLoader.spriteKinds[21]; i++) {
                imageIds[i] = 71 + i;
            }
            SpriteLoader.sprites[21].images = ResourceStream.loadImageWithPalette(71, imageIds);
        }
    }

    public static void clearScreen(SdkGraphics g) {
        // Points Sprite and GameUtils drawing at g, blacks out the full screen, then draws sprite
        // 32 frame 0 if that sprite is loaded.
        Sprite.setRenderer(g);
        GameUtils.setGraphics(g);
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        if (SpriteLoader.sprites[32] != null) {
            SpriteLoader.sprites[32].drawFrame(0, 0, 0, 0);
        }
    }

    // returns the side that still has units to unlock, or -1
    public static int pendingSide() {
        // Worked numbers: unlockedChapter 3 with two bits set in gdiTreeUnlocked gives 3 > 0, so side 0 is
        // returned. Failing that, unlockedLevel 9 with two bits in nodTreeUnlocked gives 3 > 2, so side 1.
        int countA = 0;
        // Counts the set bits among bits 0 to 7 of each side's mask. Side 0 qualifies when
        // unlockedChapter is above 0 and above that count minus 2; side 1 qualifies when
        // unlockedLevel - 6 is above its count. With no bits set, side 0 qualifies as soon as
        // unlockedChapter is 1.
        for (int i = 0; i <= 7; i++) {
            if ((GameApp.gdiTreeUnlocked & 1 << i) != 0) {
                countA++;
            }
        }
        if (GameApp.unlockedChapter > countA - 2 && GameApp.unlockedChapter > 0) {
            return 0;
        }
        int countB = 0;
        for (int i = 0; i <= 7; i++) {
            if ((GameApp.nodTreeUnlocked & 1 << i) != 0) {
                countB++;
            }
        }
        if (GameApp.unlockedLevel - 6 > countB) {
            return 1;
        }
        return -1;
    }
}
