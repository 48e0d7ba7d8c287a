package com.ea.game;

import static com.ea.game.PlayPath.*;
import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkSound;

/**
 * The front-end jobs of the guide that run in a mission, in one game run that reaches play by the
 * campaign path (map, briefing, pre-mission screen, loading): 37 cheats typed in play, 38 the hidden
 * message, and 6/7 the options opened from the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasJobsTest {
    @BeforeClass
    public static void boot() {
        bootToMenu();
        startMission(0);
        frames(20);
    }

    /** Waits until the HUD's message line shows this text. */
    static boolean shows(int textId, int max) {
        String text = GameUtils.getString(textId, null).toString();
        return until(() -> HudRenderer.currentText != null && HudRenderer.currentText.toString().equals(text), max);
    }

    @Test
    public void job37aRevealMapAndGiveMoneyActInPlay() {
        assertTrue(GameApp.fogEnabled);
        type("4567");
        assertTrue(GameApp.isCheatActive(4));
        assertFalse("fog is off", GameApp.fogEnabled);
        type("4567");
        assertTrue("fog is back", GameApp.fogEnabled);
        int credits = World.playerCredits;
        type("8765");
        assertEquals(credits + 300000, World.playerCredits);
        // (codes chosen so that no other code is typed across two of them)
        type("1337");
        assertEquals("money comes again with any later code while GIVE MONEY is on", credits + 600000, World.playerCredits);
        type("1337");
        type("8765");
        assertEquals(0, GameApp.activeCheats);
        press(BACK);
        press(BACK);
        assertEquals(5, GameApp.gameState);
    }

    @Test
    public void job38HiddenKeySequenceShowsTheHiddenMessageUpToThreeTimes() {
        frames(60);
        int count = World.cheatMessageCount;
        // a key between breaks the sequence
        press(FIRE);
        press(DOWN);
        press(LEFT_SOFT);
        press(FIRE);
        assertEquals(count, World.cheatMessageCount);
        press(LEFT_SOFT);
        press(FIRE);
        assertEquals(count + 1, World.cheatMessageCount);
        assertTrue("text 119 is shown", shows(119, 300));
        while (World.cheatMessageCount < 3) {
            press(FIRE);
            press(LEFT_SOFT);
            press(FIRE);
        }
        press(FIRE);
        press(LEFT_SOFT);
        press(FIRE);
        assertEquals("three times a level", 3, World.cheatMessageCount);
    }

    @Test
    public void job6and7PauseOptionsPlayTheMissionMusicAndHideReset() throws Exception {
        press(RIGHT_SOFT);
        frames(2);
        assertEquals(6, GameApp.gameState);
        for (int i = 0; i < 8 && GameMenu.menuTables[3][GameMenu.selectedIndex] != 652; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(7, GameMenu.screenState);
        assertTrue(litPixels() > 0);
        // sound on in a mission plays the mission music
        press(FIRE);
        assertTrue(GameApp.soundEnabled);
        Field id = SdkSound.class.getDeclaredField("currentSoundId");
        id.setAccessible(true);
        assertEquals(24, id.get(GameApp.soundPlayer));
        press(FIRE);
        assertFalse(GameApp.soundEnabled);
        // reset progress is not offered here: up from the first row skips it
        press(UP);
        assertEquals(680, GameMenu.menuTables[1][GameMenu.selectedIndex]);
        press(DOWN);
        assertEquals(676, GameMenu.menuTables[1][GameMenu.selectedIndex]);
        press(BACK);
        assertEquals("back to the pause menu", 3, GameMenu.screenState);
        press(BACK);
        assertEquals(5, GameApp.gameState);
    }

    @Test
    public void job10HelpFromThePauseMenuReturnsToIt() {
        press(RIGHT_SOFT);
        frames(2);
        assertEquals(6, GameApp.gameState);
        for (int i = 0; i < 8 && GameMenu.menuTables[3][GameMenu.selectedIndex] != 653; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(17, GameMenu.screenState);
        press(RIGHT);
        assertEquals(1, GameMenu.selectedEntity);
        assertTrue(litPixels() > 0);
        press(BACK);
        assertEquals(6, GameApp.gameState);
        assertEquals(3, GameMenu.screenState);
        press(BACK);
        assertEquals(5, GameApp.gameState);
    }
}
