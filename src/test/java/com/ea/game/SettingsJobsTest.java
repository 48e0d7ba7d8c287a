package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.GameCanvas;

/**
 * Job 36 of the guide: settings and campaign progress kept across starts. The game is started again
 * in the same JVM the way SDKMIDlet starts it (a new GameApp from GameCanvas.initialize, booted
 * through the splash, loading and the sound prompt); the in-memory record store stays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest {
    @BeforeClass
    public static void boot() {
        bootToMenu();
    }

    static void type(String digits) {
        for (char c : digits.toCharArray()) {
            press(digit(c - '0'));
        }
    }

    /** Main menu -> options -> the options row with this text id -> fire. */
    static void toggleOption(int item) {
        press(MENU);
        assertTrue(until(() -> GameMenu.screenState == 0 && GameMenu.introOffset == 0, 40));
        for (int i = 0; i < 6 && GameMenu.menuTables[0][GameMenu.selectedIndex] != 652; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertTrue(until(() -> GameMenu.screenState == 7, 20));
        for (int i = 0; i < 5 && GameMenu.menuTables[1][GameMenu.selectedIndex] != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Quits this run and starts the game again: the values a new JVM would give the fields the
     * start does not set itself are put back first, so what comes back comes from the record store.
     */
    static void restart() throws Exception {
        GameApp.autoSaveEnabled = true;
        GameApp.showIntro = true;
        GameApp.gdiTreeUnlocked = 0;
        GameApp.nodTreeUnlocked = 0;
        World.unlockFlags = 0;
        GameApp.soundPromptAnswered = false;
        GameApp.introConfirmed = false;
        GameApp.resetBuffer();
        Method initialize = GameCanvas.class.getDeclaredMethod("initialize");
        initialize.setAccessible(true);
        initialize.invoke(canvas);
        assertTrue("sound prompt", untilState(3, 400));
        frames(10);
        press(RIGHT_SOFT);
        frames(200);
        press(FIRE);
        assertTrue("main menu", untilState(4, 400));
    }

    @Test
    public void job36aOptionsUnlocksAndTechTreesSurviveARestart() throws Exception {
        // typed at the exit prompt, where digits do nothing else: unlock all levels, all abilities
        press(BACK);
        assertEquals(13, GameMenu.screenState);
        type("1234");
        type("5432");
        press(RIGHT_SOFT);
        toggleOption(674);
        assertFalse(GameApp.autoSaveEnabled);
        toggleOption(680);
        assertFalse(GameApp.showIntro);

        restart();
        assertEquals(5, GameApp.unlockedChapter);
        assertEquals(11, GameApp.unlockedLevel);
        assertEquals(255, GameApp.gdiTreeUnlocked);
        assertEquals(255, GameApp.nodTreeUnlocked);
        assertEquals(0xFFFF, World.unlockFlags);
        assertFalse(GameApp.autoSaveEnabled);
        assertFalse(GameApp.showIntro);
        assertEquals("no cheat stays on", 0, GameApp.activeCheats);
    }

    @Test
    public void job36bProgressLeftByTheExitIsKept() throws Exception {
        toggleOption(682);
        press(LEFT_SOFT);
        assertEquals(0, GameApp.unlockedChapter);
        press(MENU);
        assertTrue(until(() -> GameMenu.screenState == 0 && GameMenu.introOffset == 0, 40));
        press(BACK);
        type("1234");
        assertEquals(5, GameApp.unlockedChapter);
        press(LEFT_SOFT);

        restart();
        assertEquals(5, GameApp.unlockedChapter);
        assertEquals(11, GameApp.unlockedLevel);
    }
}
