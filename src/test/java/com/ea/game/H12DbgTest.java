package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import org.junit.Test;

public class H12DbgTest {
    static String f() { StringBuilder b = new StringBuilder(); for (int i : new int[]{0, 9, 27, 39}) b.append(i + ":" + (SpriteLoader.sprites[i] == null ? "N" : SpriteLoader.sprites[i].flags + (SpriteLoader.sprites[i].animStart == null ? "x" : "ok")) + " "); return b.toString(); }
    static void p() { System.out.println("gs=" + GameApp.gameState + " scr=" + GameMenu.screenState + " step=" + GameApp.loadingStep + " " + (SpriteLoader.sprites[0] == null ? "" : f())); }
    @Test
    public void t() throws Exception {
        start();
        for (int i = 0; i < 300 && GameApp.gameState != 3; i++) { frame(); }
        p();
        frames(10); p();
        press(RIGHT_SOFT); p();
        for (int i = 0; i < 200 && GameApp.gameState != 4; i++) { frame(); p(); }
        press(FIRE); p();
        for (int i = 0; i < 30; i++) { frame(); p(); }
    }
}
