package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

/** What the job tests do on the way to their job: type digit codes, and go from the main menu into a mission. */
final class PlayPath {
    /** Types a digit sequence on the keypad. */
    static void type(String digits) {
        for (char c : digits.toCharArray()) {
            press(digit(c - '0'));
        }
    }

    /** From the main menu: campaign -> cursor up `up` cells from cell 0 -> briefing -> pre-mission -> loading -> play (state 5). */
    static void startMission(int up) {
        press(FIRE);
        assertTrue("campaign map", until(() -> GameMenu.screenState == 6, 100));
        frames(10);
        for (int i = 0; i < up; i++) {
            press(UP);
        }
        press(FIRE);
        assertTrue("briefing", until(() -> GameMenu.screenState == 8, 100));
        for (int i = 0; i < 20 && GameMenu.screenState == 8; i++) {
            frames(10);
            press(FIRE);
        }
        assertTrue("pre-mission screen", until(() -> GameMenu.screenState == 25, 100));
        frames(10);
        press(FIRE);
        assertTrue("loading", untilState(8, 100));
        assertTrue("press key", until(() -> GameApp.loadingStep >= 11, 1000));
        frames(5);
        press(FIRE);
        assertTrue("play", untilState(5, 100));
    }
}
