/*
 * Drives the game's front end by key presses in one game run, booted to the main menu once before
 * any test, and checks state fields, settings record bytes and the count of lit screen pixels.
 * Each test first brings the game back to the main menu through mainMenu or choose, so it can
 * follow any other test. Rows are found by their text ids, read from GameMenu.menuTables at the
 * cursor, and option steps from the main menu to the options and then to a row. field reads the
 * game's private fields by reflection.
 */
package com.ea.game;

import static com.ea.game.PlayPath.*;
import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SdkSound;

/**
 * The front-end jobs of the guide, in one game run that starts each test from the main menu:
 * 3 main menu, 4 exit, 5 more games, 6 sound, 7 vibration and the third toggle, 8 volume keys,
 * 9 reset progress, 10 help pages, 11 credits, 37 cheats typed in the menus.
 */
public class MenuJobsTest {
    /**
     * Text ids of the main menu rows, in the table's order. CONTINUE sits at table index 1 and is
     * only shown when a complete mission is saved.
     */
    static final int CAMPAIGN = 648, CONTINUE = 705, MORE_GAMES = 650, OPTIONS = 652, HELP = 653, CREDITS = 654;
    /**
     * Text ids of rows on the options screen (table 1).
     */
    static final int SOUND = 676, VIBRATION = 674, THIRD_TOGGLE = 680, RESET = 682;

    @BeforeClass
    public static void boot() {
        bootToMenu();
    }

    /** Back on the main menu (the menu key leads there from any screen), its rows slid in. */
    static void mainMenu() {
        // MENU is only pressed away from the main menu. The wait below also covers the rows
        // sliding in, which introOffset reaching 0 marks.
        if (GameMenu.screenState != 0) {
            press(MENU);
        }
        assertTrue("main menu shown", until(() -> GameMenu.screenState == 0 && GameMenu.introOffset == 0, 40));
    }

    /** The text id of the row at the main menu's or the options' cursor. */
    static int row(int table) {
        // Table 0 is the main menu and table 1 the options. Both are read through the same
        // selectedIndex cursor.
        return GameMenu.menuTables[table][GameMenu.selectedIndex];
    }

    /** Moves to the main menu row with this text id and runs it (after the row's blink). */
    static void choose(int item) {
        mainMenu();
        // The rows wrap, so six presses reach any row from any start. The bound makes a missing id
        // fail at the assertEquals instead of looping forever.
        for (int i = 0; i < 6 && row(0) != item; i++) {
            press(DOWN);
        }
        assertEquals(item, row(0));
        press(FIRE);
        // Fire does not leave the menu at once, because the row blinks first, so the screen change
        // is waited for.
        assertTrue("the row runs", until(() -> GameMenu.screenState != 0, 20));
    }

    /** Opens the options and moves to the row with this text id. */
    static void option(int item) {
        choose(OPTIONS);
        assertEquals(7, GameMenu.screenState);
        optionRow(item);
    }

    /** Moves the options' cursor to the row with this text id. */
    static void optionRow(int item) {
        // The bound of five presses keeps a missing row from looping, as in choose.
        for (int i = 0; i < 5 && row(1) != item; i++) {
            press(DOWN);
        }
        assertEquals(item, row(1));
    }

    /** A field the game keeps to itself (a screen's scroll position, the player's sound). */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField only searches the given class, so type must be the class that declares
        // the field. owner is null for a static field.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static byte[] settingsRecord() {
        return GameUtils.loadRecord(GameApp.settingsRecordId);
    }

    @Test
    public void job3MainMenuStepsOverHiddenRowsWrapsPagesAndRunsTheRowAfterItsBlink() {
        mainMenu();
        assertTrue(litPixels() > 0);
        // no saved mission: "continue" is hidden; more games is offered (the JAD names a product)
        assertTrue(GameMenu.hasSave);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            rows.append(row(0)).append(' ');
            press(DOWN);
        }
        // With continue hidden, five presses visit the five shown rows, and the fifth wraps back
        // to campaign.
        assertEquals("648 650 652 653 654 ", rows.toString());
        assertEquals(CAMPAIGN, row(0));
        // up from the top wraps to the last row, on a page that ends with it (4 rows a page)
        press(UP);
        assertEquals(CREDITS, row(0));
        // scrollStart counts table indices. Credits is index 5, so a 4-row page ending with it
        // starts at 5 - 4 + 1 = 2.
        assertEquals(2, GameMenu.scrollStart);
        press(DOWN);
        assertEquals(CAMPAIGN, row(0));
        assertEquals(0, GameMenu.scrollStart);
        // the chosen row blinks first, then runs
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Right after fire the main menu is still up, with the blink timer running.
        assertEquals(0, GameMenu.screenState);
        assertTrue(GameMenu.blinkTimer > 0);
        assertTrue(until(() -> GameMenu.screenState == 7, 12));
    }

    @Test
    public void job3ContinueIsOfferedOnlyWithACompleteSavedMission() {
        try {
            // Between record changes the test goes to the options and back, so the main menu is
            // entered anew and reads the records again.
            GameUtils.saveRecord(GameApp.mapRecordId, new byte[8]);
            choose(OPTIONS);
            mainMenu();
            assertTrue("a map record alone is no complete save", GameMenu.hasSave);
            GameUtils.saveRecord(GameApp.progressRecordId, new byte[8]);
            choose(OPTIONS);
            mainMenu();
            assertFalse(GameMenu.hasSave);
            press(DOWN);
            assertEquals(CONTINUE, row(0));
            press(DOWN);
            assertEquals(MORE_GAMES, row(0));
        } finally {
            // Both records are removed so that later tests start with no saved mission, and the
            // trip through options makes the menu see that.
            GameUtils.deleteRecord(GameApp.mapRecordId);
            GameUtils.deleteRecord(GameApp.progressRecordId);
            choose(OPTIONS);
            mainMenu();
        }
    }

    @Test
    public void job4ExitAsksFirstThenSavesSettingsAndStopsTheMidlet() throws Exception {
        mainMenu();
        // On the main menu, BACK opens the exit prompt (state 13). The right soft key answers no
        // and the left soft key yes.
        press(BACK);
        assertEquals(13, GameMenu.screenState);
        press(RIGHT_SOFT);
        assertEquals("'no' returns to the menu", 0, GameMenu.screenState);
        mainMenu();
        // The settings record is removed first, so a non-empty record afterwards shows that the
        // exit wrote it.
        GameUtils.deleteRecord(GameApp.settingsRecordId);
        Field running = SDKMIDlet.class.getDeclaredField("running");
        running.setAccessible(true);
        // running is set true so that answering yes can be seen clearing it. The finally block
        // leaves it false again.
        running.set(null, true);
        try {
            press(BACK);
            assertEquals(13, GameMenu.screenState);
            press(LEFT_SOFT);
            assertFalse("the run loop is told to stop", running.getBoolean(null));
            assertFalse("settings are saved", GameUtils.isRecordEmpty(GameApp.settingsRecordId));
        } finally {
            running.set(null, false);
        }
    }

    @Test
    public void job5MoreGamesShowsTheCatalogueAndTheBackKeyLeavesIt() throws Exception {
        choose(MORE_GAMES);
        assertEquals(2, GameMenu.screenState);
        assertTrue(GameMenu.moreGames.isActive());
        frames(2);
        // The catalogue is expected to light more than half of the screen's pixels.
        assertTrue(litPixels() > screen.getWidth() * screen.getHeight() / 2);
        // fire on the catalogue entry: a static catalogue (MG_Impl static) has no link to open, only
        // its message; the right soft key takes it back
        press(FIRE);
        // Its private state goes to 2 while the message shows, and back to 0 after the right soft
        // key.
        assertEquals(2, field(com.ea.sdk.SDKMoreGames.class, GameMenu.moreGames, "state"));
        press(RIGHT_SOFT);
        assertEquals(0, field(com.ea.sdk.SDKMoreGames.class, GameMenu.moreGames, "state"));
        assertEquals(2, GameMenu.screenState);
        // the back key reaches the catalogue through GameApp.keyPressed and closes it
        press(BACK);
        assertFalse(GameMenu.moreGames.isActive());
        assertEquals(0, GameMenu.screenState);
    }

    @Test
    public void job6SoundOptionStartsAndStopsTheMenuMusic() throws Exception {
        option(SOUND);
        assertFalse("the sound prompt was answered 'off'", GameApp.soundEnabled);
        press(FIRE);
        assertTrue(GameApp.soundEnabled);
        // Sound id 23 is the menu music, per the assertion message.
        assertEquals("menu music", 23, field(SdkSound.class, GameApp.soundPlayer, "currentSoundId"));
        press(FIRE);
        assertFalse(GameApp.soundEnabled);
        press(BACK);
        assertEquals(0, GameMenu.screenState);
    }

    @Test
    public void job7VibrationAndTheThirdToggleFlipAndAreSaved() {
        option(VIBRATION);
        // The flag is read rather than assumed, since only its flip matters. Each flip is written
        // to byte 21 of the settings record, and the second press restores the value for later
        // tests.
        boolean vibration = GameApp.autoSaveEnabled;
        press(FIRE);
        assertEquals(!vibration, GameApp.autoSaveEnabled);
        assertEquals(!vibration, settingsRecord()[21] == 1);
        press(FIRE);
        assertEquals(vibration, GameApp.autoSaveEnabled);
        assertEquals(vibration, settingsRecord()[21] == 1);
        press(DOWN);
        press(DOWN);
        assertEquals(THIRD_TOGGLE, row(1));
        // The third toggle works the same way, with GameApp.showIntro and byte 22.
        boolean third = GameApp.showIntro;
        press(FIRE);
        assertEquals(!third, GameApp.showIntro);
        assertEquals(!third, settingsRecord()[22] == 1);
        press(FIRE);
        assertEquals(third, GameApp.showIntro);
    }

    @Test
    public void job8VolumeKeysStepByTenWithinZeroToHundred() {
        mainMenu();
        // Volume starts at 100 and up is clamped there. From 90, nine presses reach 0 and the
        // tenth is clamped. Ten presses up then climb back to 100.
        assertEquals(100, GameApp.volume);
        press(VOLUME_UP);
        assertEquals(100, GameApp.volume);
        press(VOLUME_DOWN);
        assertEquals(90, GameApp.volume);
        assertEquals(90, GameApp.soundPlayer.getVolumePercent());
        for (int i = 0; i < 10; i++) {
            press(VOLUME_DOWN);
        }
        assertEquals(0, GameApp.volume);
        for (int i = 0; i < 10; i++) {
            press(VOLUME_UP);
        }
        assertEquals(100, GameApp.volume);
        assertEquals(100, GameApp.soundPlayer.getVolumePercent());
    }

    @Test
    public void job9ResetProgressAsksThenClearsUnlocksAndTheSavedMission() {
        mainMenu();
        type("1234");
        assertEquals(5, GameApp.unlockedChapter);
        // Placeholder save records give the reset something to clear.
        GameUtils.saveRecord(GameApp.mapRecordId, new byte[8]);
        GameUtils.saveRecord(GameApp.progressRecordId, new byte[8]);
        option(RESET);
        press(FIRE);
        // Confirmation screen 20, where the right soft key keeps everything and the left soft key
        // resets.
        assertEquals(20, GameMenu.screenState);
        press(RIGHT_SOFT);
        assertEquals("'no' keeps everything", 7, GameMenu.screenState);
        assertEquals(5, GameApp.unlockedChapter);
        optionRow(RESET);
        press(FIRE);
        press(LEFT_SOFT);
        assertEquals(7, GameMenu.screenState);
        assertEquals(0, GameApp.unlockedChapter);
        assertEquals(-1, GameApp.unlockedLevel);
        assertEquals(0, GameApp.gdiTreeUnlocked | GameApp.nodTreeUnlocked);
        assertTrue(GameUtils.isRecordEmpty(GameApp.mapRecordId));
        assertTrue(GameUtils.isRecordEmpty(GameApp.progressRecordId));
        // Byte 0 of the settings record is expected to be 0 once the reset is saved.
        assertEquals("the reset is saved", 0, settingsRecord()[0]);
        mainMenu();
        assertTrue("continue is hidden again", GameMenu.hasSave);
        type("1234");
        assertFalse(GameApp.isCheatActive(0));
    }

    @Test
    public void job10HelpPagesTurnBothWaysWithWrapAndBackLeaves() {
        choose(HELP);
        assertEquals(17, GameMenu.screenState);
        // selectedEntity is the index of the help page shown.
        assertEquals(0, GameMenu.selectedEntity);
        frames(1);
        int[] first = pixels();
        press(RIGHT);
        assertEquals(1, GameMenu.selectedEntity);
        assertFalse("another page is drawn", java.util.Arrays.equals(first, pixels()));
        press(LEFT);
        press(LEFT);
        // Pages whose entity is not ready carry hints only. The walk back from entityWrap - 1
        // finds the last real page, which left from page 0 must land on.
        int last = GameMenu.entityWrap - 1;
        while (!GameMenu.entities[last].ready) {
            last--;
        }
        assertTrue("hint-only pages are in the list", last < GameMenu.entityWrap - 1);
        assertEquals("left from the first page wraps to the last help page", last, GameMenu.selectedEntity);
        press(RIGHT);
        assertEquals(0, GameMenu.selectedEntity);
        press(BACK);
        assertEquals(0, GameMenu.screenState);
    }

    @Test
    public void job11CreditsScrollWithinTheTextAndBackLeaves() throws Exception {
        choose(CREDITS);
        assertEquals(14, GameMenu.screenState);
        assertTrue(GameMenu.helpText.toString().startsWith(GameUtils.getString(577, null).toString()));
        // Five frames of DOWN scroll a little. Four hundred reach the bottom, which stays below
        // contentHeight and does not move with further presses. Four hundred frames of UP return
        // exactly to 0.
        hold(DOWN, 5);
        int scrolled = (Integer) field(GameMenu.class, null, "helpScrollY");
        assertTrue(scrolled > 0);
        hold(DOWN, 400);
        int bottom = (Integer) field(GameMenu.class, null, "helpScrollY");
        int content = (Integer) field(GameMenu.class, null, "contentHeight");
        assertTrue("scrolling stops at the end of the text", bottom < content);
        hold(DOWN, 5);
        assertEquals(bottom, field(GameMenu.class, null, "helpScrollY"));
        hold(UP, 400);
        assertEquals(0, field(GameMenu.class, null, "helpScrollY"));
        press(BACK);
        assertEquals(0, GameMenu.screenState);
        // Leaving the credits drops the text.
        assertNull(GameMenu.helpText);
    }

    @Test
    public void job37CheatCodeTogglesItsCheatAndListsTheCheatsForTwentyFrames() {
        mainMenu();
        // The exit prompt is a screen where digits only feed the cheat input. The 25 frames let
        // the screen settle before the pixel baseline is taken.
        press(BACK);
        assertEquals("a screen where digits do nothing else", 13, GameMenu.screenState);
        frames(25);
        int plain = litPixels();
        // the digits go round a ring of ten: this code is typed across its end
        while (GameApp.cheatInputPos != 8) {
            press(digit(9));
        }
        type("1337");
        assertTrue(GameApp.isCheatActive(3));
        assertTrue("the cheat list is drawn", litPixels() > plain);
        // The cheat list stays for 20 frames, after which the lit count is back to the baseline.
        frames(20);
        assertEquals(plain, litPixels());
        type("1337");
        assertFalse(GameApp.isCheatActive(3));
        type("1236");
        assertEquals(0, GameApp.activeCheats);
        // Answers no on the exit prompt, back to the main menu.
        press(RIGHT_SOFT);
    }

    /** The screen's pixels. */
    static int[] pixels() {
        // One ARGB int per pixel, with a row stride equal to the screen width, filled from the
        // top-left corner for the whole screen.
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return rgb;
    }
}
