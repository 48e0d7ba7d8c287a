package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 16-22: cursor and scrolling, selection and groups, orders, capture, build, produce, abilities. */
public class PlayJobsTest {
    /** Main menu -> campaign -> map cell 0 -> briefing -> pre-mission screen -> loading -> play (state 5). */
    private static void toPlay() {
        bootToMenu();
        press(FIRE);
        System.out.println("A state " + GameApp.gameState + " screen " + GameMenu.screenState);
        until(() -> GameMenu.screenState == 6, 100);
        System.out.println("B state " + GameApp.gameState + " screen " + GameMenu.screenState);
        frames(10);
        press(FIRE);
        until(() -> GameMenu.screenState == 8, 100);
        System.out.println("C state " + GameApp.gameState + " screen " + GameMenu.screenState);
        for (int i = 0; i < 20 && GameMenu.screenState == 8; i++) {
            frames(10);
            press(FIRE);
        }
        System.out.println("D state " + GameApp.gameState + " screen " + GameMenu.screenState);
        frames(10);
        press(FIRE);
        untilState(8, 100);
        System.out.println("E state " + GameApp.gameState + " screen " + GameMenu.screenState);
        for (int i = 0; i < 60 && GameApp.gameState == 8; i++) {
            frames(10);
            press(FIRE);
        }
        System.out.println("F state " + GameApp.gameState + " screen " + GameMenu.screenState);
    }

    @Test
    public void probe() throws Exception {
        toPlay();
        shot("/tmp/pj/play.png");
        dump();
        hold(RIGHT, 20);
        frames(10);
        System.out.println("after right");
        dump();
        shot("/tmp/pj/right.png");
        moveCursorTo(World.entities[2].posX, World.entities[2].posY);
        System.out.println("on unit 2: target " + PlayerController.targetIndex + " action " + PlayerController.getActionType());
        press(FIRE);
        frames(2);
        dump();
        shot("/tmp/pj/sel.png");
        moveCursorTo(300, 300);
        System.out.println("ground: target " + PlayerController.targetIndex + " action " + PlayerController.getActionType());
        press(FIRE);
        frames(2);
        dump();
        frames(100);
        dump();
    }

    /** Steers the map cursor to (x, y) with the direction keys: arrows for long runs, digits 4/6/2/8 for short steps. */
    private static void moveCursorTo(int x, int y) {
        for (int i = 0; i < 200; i++) {
            int dx = x - PlayerController.playerX;
            int dy = y - PlayerController.playerY;
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
                return;
            }
            int key;
            if (Math.abs(dx) > 2) {
                key = Math.abs(dx) > 40 ? (dx > 0 ? RIGHT : LEFT) : digit(dx > 0 ? 6 : 4);
            } else {
                key = Math.abs(dy) > 40 ? (dy > 0 ? DOWN : UP) : digit(dy > 0 ? 8 : 2);
            }
            hold(key, 1);
            frames(6);
        }
    }

    static void dump() {
        System.out.println("cursor " + PlayerController.playerX + "," + PlayerController.playerY + " scroll " + GameController.scrollX + "," + GameController.scrollY
                + " view " + GameApp.viewWidth + "x" + GameApp.viewHeight + " map " + TileMap.mapPixelWidth + "x" + TileMap.mapPixelHeight
                + " credits " + World.playerCredits + " hud " + HudRenderer.currentMode + " group " + World.selectedGroup);
        for (int i = 0; i < 454; i++) {
            if (World.entityActive[i] != 1) continue;
            GameEntity e = World.entities[i];
            String extra = "";
            if (e instanceof Unit) { Unit u = (Unit) e; extra = " team " + u.team + " type2 " + u.type2 + " order " + u.orderType + " sel " + u.selectedFlag + " slot " + u.ownerSlot + " tid " + u.targetId + " hp " + u.health + " tgt " + u.targetX + "," + u.targetY; }
            if (e instanceof Unit2) { Unit2 u = (Unit2) e; extra = " team " + u.team + " unitType " + u.unitType + " phase " + u.phase; }
            if (e.type == 13) extra = " params " + java.util.Arrays.toString(e.params) + " score " + e.score;
            System.out.println("slot " + i + " type " + e.type + " pos " + e.posX + "," + e.posY + extra);
        }
    }
}
