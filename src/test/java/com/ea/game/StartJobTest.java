package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: splash, loading, sound prompt, title and main menu. */
public class StartJobTest {
    @Test
    public void bootsThroughLoadingAndSoundPromptToTheMainMenu() throws Exception {
        bootToMenu();
        assertEquals(4, GameApp.gameState);
        assertEquals(0, GameMenu.screenState);
        assertTrue(litPixels() > 0);
    }
}
