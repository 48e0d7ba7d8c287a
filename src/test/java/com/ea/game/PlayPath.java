package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

/**
 * What the job tests do on the way to their job: type digit codes, go from the main menu into a mission,
 * steer the cursor, point at units and pick groups.
 */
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

    /**
     * Steers the map cursor to (x, y): arrows for long runs, digits 4/6/2/8 for short steps. A radio
     * message that comes up meanwhile (HUD mode 4, the cursor stands still) is read and closed with
     * the left soft key, as a player does.
     */
    static void moveCursorTo(int x, int y) {
        for (int i = 0; i < 200; i++) {
            if (HudRenderer.currentMode == 4) {
                frames(20);
                press(LEFT_SOFT);
                continue;
            }
            int dx = x - PlayerController.playerX;
            int dy = y - PlayerController.playerY;
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
                break;
            }
            int key;
            int far = Math.abs(dx) > 2 ? Math.abs(dx) : Math.abs(dy);
            if (Math.abs(dx) > 2) {
                key = far > 12 ? (dx > 0 ? RIGHT : LEFT) : digit(dx > 0 ? 6 : 4);
            } else {
                key = far > 12 ? (dy > 0 ? DOWN : UP) : digit(dy > 0 ? 8 : 2);
            }
            // held longer for long runs: the cursor speeds up to 26 px a frame while a key is down
            hold(key, Math.max(1, far / 24));
            frames(6);
        }
        // a press within 6 frames of the last release would count as a double tap
        frames(8);
    }

    /** The living units of a team. */
    static List<Unit> units(int team) {
        List<Unit> list = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            if (World.entityActive[i] == 1 && ((Unit) World.entities[i]).team == team && ((Unit) World.entities[i]).health > 0) {
                list.add((Unit) World.entities[i]);
            }
        }
        return list;
    }

    /** Puts the cursor on a unit (again, a little later, while another unit stands on it). */
    static void pointAt(Unit unit) {
        for (int i = 0; i < 8; i++) {
            moveCursorTo(unit.posX, unit.posY);
            if (PlayerController.targetIndex == unit.getPackedPosition()) {
                return;
            }
            frames(20);
        }
        assertEquals("cursor on the unit (HUD mode " + HudRenderer.currentMode + ")", unit.getPackedPosition(), PlayerController.targetIndex);
    }

    /** Left soft key, short: the next group; until the given group is current. */
    static void cycleToGroup(int group) {
        for (int i = 0; i < 7 && World.selectedGroup != group; i++) {
            hold(LEFT_SOFT, 2);
            frames(8);
        }
        assertEquals(group, World.selectedGroup);
    }
}
