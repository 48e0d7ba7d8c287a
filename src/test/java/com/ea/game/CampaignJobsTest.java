package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Explore (scratch). */
public class CampaignJobsTest {
    static void st(String tag) throws Exception {
        System.out.println(tag + " gs=" + GameApp.gameState + " scr=" + GameMenu.screenState + " lvl=" + World.currentLevel
            + " chap=" + GameApp.unlockedChapter + " lev=" + GameApp.unlockedLevel + " step=" + GameApp.loadingStep);
        shot("/tmp/h12/" + tag + ".png");
    }

    @Test
    public void explore() throws Exception {
        bootToMenu();
        st("a_menu");
        for (int i = 0; i < 57; i++) System.out.print(i + ":" + (SpriteLoader.sprites[i] == null ? "N" : SpriteLoader.sprites[i].animStart == null ? "x" : "ok") + "/" + (SpriteLoader.sprites[i] == null ? 0 : SpriteLoader.sprites[i].flags) + " ");
        System.out.println();
        press(FIRE);
        frames(20);
        st("b_map");
        press(FIRE);
        frames(20);
        st("c_brief");
        for (int i = 0; i < 10 && GameMenu.screenState == 8; i++) { press(FIRE); frames(10); }
        st("d_pre");
        press(FIRE);
        frames(40);
        st("e_load");
        until(() -> GameApp.loadingStep >= 11, 400);
        frames(5);
        st("f_loaded");
        press(FIRE);
        frames(30);
        st("g_play");
    }
}
