package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 23-29 of the guide: support powers, upgrades, radar, tactical pause, pause menu, messages, tutorials. */
public class HudJobsTest {
    static void log(String s) {
        System.out.println("PROBE " + s + " state=" + GameApp.gameState + " screen=" + GameMenu.screenState);
    }

    @Test
    public void probe() throws Exception {
        bootToMenu();
        for (int d : new int[] {5, 4, 3, 2}) press(digit(d));
        log("menu cheats=" + Integer.toHexString(GameApp.activeCheats) + " trees=" + GameApp.gdiTreeUnlocked);
        press(FIRE);
        until(() -> GameMenu.screenState != 0, 60);
        frames(10);
        log("after campaign");
        shot("/tmp/h12/p1.png");
        press(FIRE);
        frames(20);
        log("after cell");
        shot("/tmp/h12/p2.png");
        for (int i = 0; i < 10 && GameMenu.screenState == 8; i++) {
            press(FIRE);
            frames(10);
            log("briefing");
        }
        shot("/tmp/h12/p3.png");
        press(FIRE);
        untilState(8, 100);
        log("loading");
        until(() -> GameApp.loadingStep >= 11, 600);
        frames(5);
        log("step " + GameApp.loadingStep);
        shot("/tmp/h12/p4.png");
        press(FIRE);
        untilState(5, 100);
        frames(30);
        log("play");
        shot("/tmp/h12/p5.png");
        dump();
        press(digit(7));
        frames(3);
        dump();
        shot("/tmp/h12/p6.png");
        frames(200);
        dump();
        shot("/tmp/h12/p7.png");
    }

    static void dump() {
        log("hud mode=" + HudRenderer.currentMode + " panel=" + HudRenderer.cursorIndex + " tab=" + HudRenderer.selectedSlot
            + " bar=" + Integer.toHexString(HudRenderer.barValues[0]) + "," + Integer.toHexString(HudRenderer.barValues[1])
            + " counts=" + HudRenderer.slotCounts[0] + "," + HudRenderer.slotCounts[1]
            + " list1=" + java.util.Arrays.toString(HudRenderer.slotData[1]) + " hp=" + java.util.Arrays.toString(HudRenderer.hpValues)
            + " unlock=" + Integer.toHexString(World.unlockFlags) + " credits=" + World.playerCredits + " paused=" + World.scriptsPaused + " wmode=" + World.mode);
    }
}
