package com.ea.game;

import static com.ea.game.PlayPath.*;
import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkString;

/**
 * Jobs 23-29 of the guide, played in one mission of cell 0 (the tutorial on cell 1): support
 * powers, upgrades, radar and sector jump, tactical pause, pause menu and interruptions,
 * messages and objectives, tutorial hints.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HudJobsTest {
    private static boolean inPlay;

    /**
     * Cheat 5432 (all abilities; Enable-Cheats is on in the JAD), then main menu -> campaign ->
     * map cell 0 -> briefing -> pre-mission screen -> loading -> play (state 5).
     */
    private static void toPlay() {
        if (inPlay) {
            return;
        }
        bootToMenu();
        type("5432");
        startMission(0);
        frames(20);
        inPlay = true;
    }

    private static String text(int id) {
        return GameUtils.getString(id, new SdkString("")).toString();
    }

    private static String toast() {
        return HudRenderer.currentText == null || HudRenderer.textAnimTimer == 0 ? "" : HudRenderer.currentText.toString();
    }

    private static int[] pixels() {
        int w = screen.getWidth();
        int h = screen.getHeight();
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    private static int changedPixels(int[] before) {
        int[] now = pixels();
        int n = 0;
        for (int i = 0; i < now.length; i++) {
            if (now[i] != before[i]) {
                n++;
            }
        }
        return n;
    }

    private static int activeEntities(int type) {
        int n = 0;
        for (int i = 0; i < World.entities.length; i++) {
            if (World.entityActive[i] == 1 && World.entities[i].type == type) {
                n++;
            }
        }
        return n;
    }

    /** Job 28: the mission script registers its objective and queues console text (toasts, oldest first); pause-menu overview. */
    @Test
    public void a_messagesAndObjectives() throws Exception {
        toPlay();
        assertTrue("primary objective registered", Grid.isSlotActive(0));
        assertEquals(280, Grid.getSlotField(0, 1));
        assertEquals(0, Grid.getSlotField(0, 8));
        assertEquals("objective toast first", text(892), toast());
        assertTrue(until(() -> toast().equals(text(280)), 100));
        // pause menu -> overview (660): the read-only radar with the objectives; back returns to the menu
        press(RIGHT_SOFT);
        frames(2);
        assertEquals(3, GameMenu.screenState);
        press(FIRE);
        frames(3);
        assertEquals(10, GameMenu.screenState);
        assertTrue("overview drawn", litPixels() > screen.getWidth() * screen.getHeight() / 10);
        press(RIGHT_SOFT);
        frames(2);
        assertEquals(3, GameMenu.screenState);
        press(BACK);
        frames(2);
        assertEquals(5, GameApp.gameState);
    }

    /** Job 23: command panel tab 1 (key 7): a power is refused while it counts down, then instant and aimed powers work. */
    @Test
    public void b_supportPowers() throws Exception {
        toPlay();
        int[] map = pixels();
        press(digit(7));
        frames(2);
        assertEquals(2, HudRenderer.currentMode);
        assertEquals(1, HudRenderer.selectedSlot);
        assertTrue(changedPixels(map) > 0);
        byte first = HudRenderer.slotData[1][0];
        assertTrue("still counting down", HudRenderer.hpValues[first] > 0);
        press(FIRE);
        frames(2);
        assertEquals("a power that is not ready is not aimed", 0, HudRenderer.cursorIndex);
        assertTrue(until(() -> HudRenderer.hpValues[first] == 0, 700));
        assertTrue("ready toast", until(() -> toast().startsWith(text(865)), 200));
        // instant power: reveal map (4), the second entry; it is used up
        int count = HudRenderer.slotCounts[1];
        press(DOWN);
        assertEquals(4, HudRenderer.slotData[1][HudRenderer.cursorPosition[1]]);
        press(FIRE);
        frames(2);
        assertTrue("map revealed", (World.levelFlags & 0x10) != 0);
        assertEquals(count - 1, HudRenderer.slotCounts[1]);
        assertEquals(1, HudRenderer.currentMode);
        // aimed power: supply drop (3) at the cursor, then its cooldown restarts; the fire that
        // drops it gives the selected squad no order
        press(LEFT_SOFT);
        frames(2);
        java.util.List<Integer> orders = new java.util.ArrayList<>();
        for (int i = 0; i < 64; i++) {
            if (World.entities[i] instanceof Unit && World.entityActive[i] == 1 && ((Unit) World.entities[i]).selectedFlag) {
                orders.add(((Unit) World.entities[i]).orderType);
            }
        }
        assertTrue("a squad selected", orders.size() > 0);
        press(digit(7));
        frames(2);
        assertEquals(3, HudRenderer.slotData[1][HudRenderer.cursorPosition[1]]);
        press(FIRE);
        frames(2);
        assertEquals("aiming", 3, HudRenderer.cursorIndex);
        int drops = activeEntities(120);
        press(FIRE);
        frames(2);
        assertEquals(drops + 1, activeEntities(120));
        frames(3);
        for (int i = 0, n = 0; i < 64; i++) {
            if (World.entities[i] instanceof Unit && World.entityActive[i] == 1 && ((Unit) World.entities[i]).selectedFlag) {
                assertEquals("squad order unchanged", (int) orders.get(n++), ((Unit) World.entities[i]).orderType);
            }
        }
        assertTrue(HudRenderer.hpValues[3] > 14 * World.getPowerStat(3, 0) - 10);
        assertEquals(1, HudRenderer.currentMode);
    }

    /** Job 24: upgrades list (key 9): tier upgrade for fixed prices, then a unit upgrade; both finish and take effect. */
    @Test
    public void c_upgrades() throws Exception {
        toPlay();
        press(digit(9));
        frames(2);
        assertEquals(7, HudRenderer.currentMode);
        int credits = World.playerCredits;
        int power = World.playerPower;
        press(FIRE);
        frames(2);
        assertEquals(8, HudRenderer.currentMode);
        press(FIRE);
        frames(2);
        assertEquals(credits - 1000, World.playerCredits);
        assertEquals(power - 3, World.playerPower);
        assertTrue("researching", HudRenderer.requirements[0][0] > 0);
        assertEquals(7, HudRenderer.currentMode);
        int tier = World.playerTier;
        assertTrue(until(() -> HudRenderer.requirements[0][0] == -1, 400));
        assertEquals(tier + 1, World.playerTier);
        // next row: a unit upgrade priced by its stats (res 20)
        press(DOWN);
        int row = HudRenderer.cursor;
        int bit = HudRenderer.slotBitIndex[World.levelVariant][row][0];
        credits = World.playerCredits;
        press(FIRE);
        press(FIRE);
        frames(2);
        assertEquals(credits - World.getExtraStat(bit, 0), World.playerCredits);
        assertTrue(until(() -> HudRenderer.requirements[row][0] == -1, 600));
        assertTrue("upgrade bit set", (World.hintMask & 1 << bit) != 0);
        assertTrue("research done toast", until(() -> toast().startsWith(text(867)), 200));
        press(LEFT_SOFT);
        frames(2);
        assertEquals(1, HudRenderer.currentMode);
    }

    /** Job 25: radar (key 3), pages, and a digit moves the camera to that ninth of the map. */
    @Test
    public void d_radarSectorJump() throws Exception {
        toPlay();
        int[] map = pixels();
        press(digit(3));
        frames(2);
        assertEquals(6, HudRenderer.currentMode);
        assertTrue("radar drawn", changedPixels(map) > 1000);
        int page = HudRenderer.menuDepth;
        press(FIRE);
        frames(2);
        assertNotEquals("next page", page, HudRenderer.menuDepth);
        press(digit(9));
        frames(10);
        assertEquals(1, HudRenderer.currentMode);
        assertTrue(HudRenderer.focusX > TileMap.mapPixelWidth * 2 / 3 - 1 && HudRenderer.focusY > TileMap.mapPixelHeight * 2 / 3 - 1);
        assertTrue("camera on the picked point", until(HudJobsTest::focusInView, 200));
        assertTrue(GameController.scrollX > 0 && GameController.scrollY > 0);
        press(digit(3));
        frames(2);
        press(digit(1));
        assertTrue(until(() -> HudRenderer.currentMode == 1 && focusInView(), 200));
        assertTrue("top-left ninth", HudRenderer.focusX < TileMap.mapPixelWidth / 3 && HudRenderer.focusY < TileMap.mapPixelHeight / 3);
    }

    private static boolean focusInView() {
        return GameController.scrollX <= HudRenderer.focusX && HudRenderer.focusX < GameController.scrollX + GameApp.viewWidth
                && GameController.scrollY <= HudRenderer.focusY && HudRenderer.focusY < GameController.scrollY + GameApp.viewHeight;
    }

    /** Job 26: key 0 freezes the battle (units, clocks, power countdowns) while the cursor still moves; blinking bars. */
    @Test
    public void e_tacticalPause() throws Exception {
        toPlay();
        int[] running = pixels();
        press(digit(0));
        frames(2);
        assertTrue(World.scriptsPaused);
        assertTrue("bars drawn", changedPixels(running) > 0);
        int tick = World.tickCounter;
        int[] countdown = HudRenderer.hpValues.clone();
        int x = PlayerController.playerX;
        hold(RIGHT, 10);
        frames(10);
        assertEquals(tick, World.tickCounter);
        assertArrayEquals(countdown, HudRenderer.hpValues);
        assertTrue("cursor still moves", PlayerController.playerX > x);
        press(digit(0));
        frames(5);
        assertFalse(World.scriptsPaused);
        assertTrue(World.tickCounter > tick);
    }

    /** Job 27: pause menu by key (battle stands still, back resumes), and an interruption comes back paused. */
    @Test
    public void f_pauseMenuAndInterruption() throws Exception {
        toPlay();
        press(RIGHT_SOFT);
        frames(2);
        assertEquals("right soft key opens the pause menu", 6, GameApp.gameState);
        assertEquals(3, GameMenu.screenState);
        int tick = World.tickCounter;
        frames(10);
        assertEquals("the battle stands still under the menu", tick, World.tickCounter);
        press(BACK);
        frames(2);
        assertEquals("back resumes", 5, GameApp.gameState);
        frames(5);
        assertTrue(World.tickCounter > tick);

        notifyCanvas("hideNotify");
        frames(2);
        assertEquals("an interruption pauses", 6, GameApp.gameState);
        assertEquals(3, GameMenu.screenState);
        notifyCanvas("showNotify");
        frames(2);
        assertEquals("the game comes back paused", 6, GameApp.gameState);
        press(MENU);
        frames(2);
        assertEquals(5, GameApp.gameState);
    }

    /** Panel keys held over several frames, as a player's press lasts: each press acts once. */
    @Test
    public void g_panelKeysHeldActOnce() {
        toPlay();
        hold(digit(7), 4);
        assertEquals("the key that opened the panel does not close it while down", 2, HudRenderer.currentMode);
        assertEquals(1, HudRenderer.selectedSlot);
        hold(LEFT, 4);
        assertEquals("a held arrow switches the tab once", 0, HudRenderer.selectedSlot);
        hold(digit(7), 4);
        assertEquals(1, HudRenderer.selectedSlot);
        hold(digit(7), 4);
        assertEquals("pressed again, the key closes the panel", 1, HudRenderer.currentMode);
    }

    /** An aimed power cancelled with the left soft key costs nothing: back to the list, no effect, no cooldown. */
    @Test
    public void h_aimedPowerCancelled() throws Exception {
        toPlay();
        press(digit(7));
        frames(2);
        for (int i = 0; i < 8 && HudRenderer.slotData[1][HudRenderer.cursorPosition[1]] != 5; i++) {
            press(DOWN);
        }
        assertEquals("mines", 5, HudRenderer.slotData[1][HudRenderer.cursorPosition[1]]);
        assertTrue(until(() -> HudRenderer.hpValues[5] == 0, 700));
        press(FIRE);
        frames(2);
        assertEquals(3, HudRenderer.cursorIndex);
        int mines = activeEntities(122);
        press(LEFT_SOFT);
        frames(2);
        assertEquals("back to the list", 0, HudRenderer.cursorIndex);
        assertEquals(2, HudRenderer.currentMode);
        assertEquals(0, HudRenderer.hpValues[5]);
        assertEquals(mines, activeEntities(122));
        press(LEFT_SOFT);
        frames(2);
        assertEquals("panel closed", 1, HudRenderer.currentMode);
    }

    /** Upgrades are bought only while funds last; a refused purchase charges nothing and starts nothing. */
    @Test
    public void i_upgradeRefusedWithoutFunds() throws Exception {
        toPlay();
        press(digit(9));
        frames(2);
        boolean refused = false;
        for (int i = 0; i < 6 && !refused; i++) {
            press(DOWN);
            int row = HudRenderer.cursor;
            if (HudRenderer.requirements[row][0] != -2) {
                continue;
            }
            int credits = World.playerCredits;
            int power = World.playerPower;
            int bit = HudRenderer.slotBitIndex[World.levelVariant][row][0];
            refused = World.getExtraStat(bit, 0) > credits || World.getExtraStat(bit, 1) > power;
            press(FIRE);
            press(FIRE);
            frames(2);
            if (refused) {
                assertEquals(credits, World.playerCredits);
                assertEquals(power, World.playerPower);
                assertEquals(-2, HudRenderer.requirements[row][0]);
                assertEquals("stays on the buy panel", 8, HudRenderer.currentMode);
                press(LEFT_SOFT);
            } else {
                assertTrue(HudRenderer.requirements[row][0] >= 0);
            }
            assertEquals(7, HudRenderer.currentMode);
        }
        assertTrue("funds ran out", refused);
        press(LEFT_SOFT);
        frames(2);
    }

    /**
     * Job 29: cell 1's mission script starts the upgrade tutorial (type 9): its messages come as
     * the player opens the upgrade list and the buy panel, and it ends when the upgrade is bought.
     */
    @Test
    public void z_tutorialHints() throws Exception {
        toPlay();
        quitToMenu();
        type("1234");
        // the 2 also moved the menu cursor up (513 = up | 2)
        press(DOWN);
        startMission(1);
        frames(20);
        assertEquals(1, World.currentLevel);
        int slot = tutorialSlot(9);
        assertTrue("tutorial started", slot >= 0);
        assertTrue(until(() -> HudRenderer.currentMode == 4, 20));
        assertEquals(text(136), MessageBox.currentText.toString());
        // sixteen more while it is up: the ring keeps the fifteen that fit, in order, and drops the last
        for (int i = 0; i < 16; i++) {
            MessageBox.enqueue(140 + i, 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
        }
        for (int i = 0; i < 15; i++) {
            frames(60);
            press(FIRE);
            frames(2);
            assertEquals(text(140 + i), MessageBox.currentText.toString());
        }
        dismissMessage();
        assertEquals(1, HudRenderer.currentMode);
        press(digit(9));
        assertTrue("hint on the upgrade entry", until(() -> HudRenderer.currentMode == 4, 20));
        assertEquals(text(137), MessageBox.currentText.toString());
        dismissMessage();
        assertEquals(7, HudRenderer.currentMode);
        press(FIRE);
        assertTrue("hint on the buy panel", until(() -> HudRenderer.currentMode == 4, 20));
        assertEquals(text(138), MessageBox.currentText.toString());
        dismissMessage();
        assertEquals(8, HudRenderer.currentMode);
        assertEquals("still waiting", 1, TutorialManager.slots[slot][0]);
        press(FIRE);
        frames(2);
        assertTrue(HudRenderer.requirements[0][0] > 0);
        assertEquals("tutorial done", 0, TutorialManager.slots[slot][0]);
    }

    private static int tutorialSlot(int type) {
        for (int i = 0; i < 8; i++) {
            if (TutorialManager.slots[i][0] == 1 && TutorialManager.slots[i][1] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until an in-game message may be dismissed, dismisses it and waits for the HUD to come back. */
    private static void dismissMessage() {
        frames(60);
        press(FIRE);
        assertTrue(until(() -> HudRenderer.currentMode != 4, 20));
    }

    /** Pause menu -> quit (the last item) -> confirm -> main menu. */
    private static void quitToMenu() {
        press(RIGHT_SOFT);
        frames(2);
        press(UP);
        press(FIRE);
        assertTrue(until(() -> GameMenu.screenState == 19, 20));
        press(LEFT_SOFT);
        assertTrue(until(() -> GameApp.gameState == 4 && GameMenu.screenState == 0, 50));
        frames(20);
    }

    /** The canvas hidden or shown again, as the platform does on a call: SDKMIDlet pauses or resumes the game. */
    private static void notifyCanvas(String method) throws Exception {
        java.lang.reflect.Field f = com.ea.sdk.SDKMIDlet.class.getDeclaredField("gameCanvas");
        f.setAccessible(true);
        f.set(com.ea.sdk.SDKMIDlet.instance, canvas);
        java.lang.reflect.Method m = com.ea.sdk.GameCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(canvas);
    }
}
