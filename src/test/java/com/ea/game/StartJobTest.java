/*
 * Boots the game through GameDriver and follows GameApp.gameState from 1 to 4 frame by frame. It
 * checks the version text read from the JAD, a splash lasting at least three seconds of game time,
 * a drawn loading line, the sound prompt answered with sound off, and the title left with FIRE for
 * the main menu.
 */
package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: splash, loading, sound prompt, title and main menu. */
public class StartJobTest {
    @Test
    public void bootsThroughLoadingAndSoundPromptToTheMainMenu() throws Exception {
        start();
        assertTrue(untilState(1, 5));
        assertEquals("MIDlet-Version from game.jad", "1.0.0", GameApp.versionText.toString());
        long splash = now;
        assertTrue("loading", untilState(2, 400));
        // now advances by one frame interval per frame, so this measures game time, not wall time.
        assertTrue("splash for 3 s", now - splash >= 3000);
        frames(3);
        // the loading line, 35 px above the bottom of the 480x360 screen, grows from the left
        int[] line = new int[2];
        screen.getRGB(line, 0, 2, 0, screen.getHeight() - 35, 2, 1);
        // Only line[0] is checked, since the line fills from the left and need not reach x 1 yet.
        assertNotEquals(0, line[0] & 0xFFFFFF);
        assertTrue("sound prompt", untilState(3, 400));
        frames(10);
        press(RIGHT_SOFT);
        assertTrue(GameApp.soundPromptAnswered);
        assertFalse("right soft: sound off", GameApp.soundEnabled);
        assertEquals("the title waits for fire", 3, GameApp.gameState);
        frames(10);
        press(FIRE);
        assertTrue("main menu", untilState(4, 100));
        frames(20);
        assertEquals(0, GameMenu.screenState);
        assertTrue(litPixels() > 0);
    }
}
