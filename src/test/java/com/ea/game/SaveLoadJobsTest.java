/*
 * Runs one game session through saving a mission, changing it, restoring it two ways, and losing
 * it after a restore. The tests run in name order and share static state: t1 stores the snapshot
 * in saved and marks chainedUnit, and t2 to t4 depend on that. Each restore test first calls
 * change(), so an equal snapshot afterwards can only come from the load. state() turns the live
 * entities, economy, camera and map into comparable strings. pauseEntry and continueUntilLoaded
 * drive the menus by text id rather than by row position.
 */
package com.ea.game;

import static com.ea.game.PlayPath.*;
import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.GameUtils;

/**
 * Jobs 34 (save the mission from the pause menu) and 35 (load it from the pause menu, continue it from the main
 * menu), in one game run: what is saved must come back after the battle has moved on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadJobsTest {
    /**
     * Set by t1 right after the save. It stays null until then, so t2 and t3 fail if run alone.
     */
    static List<String> saved;

    @BeforeClass
    public static void toPlay() {
        bootToMenu();
        // Zero UP presses keeps the campaign cursor on cell 0, and the 100 frames let the battle
        // run before the save.
        startMission(0);
        frames(100);
    }

    /** The values the battle plays with: every unit, structure and capture point, credits, camera, map. */
    static List<String> state() {
        List<String> s = new ArrayList<>();
        // Inactive slots are skipped, so the snapshot lists only live entities, each under its
        // slot index.
        for (int i = 0; i < 454; i++) {
            if (World.entityActive[i] != 1) {
                continue;
            }
            GameEntity e = World.entities[i];
            String v = i + ": type " + e.type + " at " + e.posX + "," + e.posY + " phase " + e.phase + " anim " + e.animIndex
                    + " params " + Arrays.toString(e.params);
            if (e instanceof Unit) {
                Unit u = (Unit) e;
                v += " unit " + u.type2 + " team " + u.team + " hp " + u.health + "/" + u.maxHealth + " group " + u.ownerSlot
                        + " order " + u.orderType + " to " + u.targetX + "," + u.targetY + " selected " + u.selectedFlag;
            } else if (e instanceof Unit2) {
                Unit2 b = (Unit2) e;
                v += " structure " + b.unitType + " team " + b.team + " hp " + b.health + "/" + b.maxHealth;
            }
            s.add(v);
        }
        s.add("credits " + World.playerCredits + "/" + World.aiCredits + " power " + World.playerPower + " units "
                + World.playerUnitCount + "/" + World.aiUnitCount + " level " + World.currentLevel + " side " + World.levelVariant);
        s.add("camera " + GameController.scrollX + "," + GameController.scrollY + " cursor " + PlayerController.playerX + ","
                + PlayerController.playerY);
        // Hashes keep the map arrays short to compare; arrays that differ but share a hash would
        // still match.
        s.add("collision " + Arrays.hashCode(TileMap.collisionData) + " tiles " + Arrays.hashCode(TileMap.tileData));
        return s;
    }

    /**
     * Opens the pause menu (game state 6) and presses DOWN at most 8 times until the selected row
     * of table 3 holds textId, then fires it.
     */
    static void pauseEntry(int textId) {
        press(RIGHT_SOFT);
        frames(2);
        assertEquals(6, GameApp.gameState);
        for (int i = 0; i < 8 && GameMenu.menuTables[3][GameMenu.selectedIndex] != textId; i++) {
            press(DOWN);
        }
        assertEquals(textId, GameMenu.menuTables[3][GameMenu.selectedIndex]);
        press(FIRE);
    }

    /** Main menu: continue (entry 705), then wait until the loaded level waits for a key. */
    static void continueUntilLoaded() {
        assertEquals(0, GameMenu.screenState);
        assertFalse("continue is offered", GameMenu.hasSave);
        // The first DOWN from the top row must land on entry 705.
        press(DOWN);
        assertEquals(705, GameMenu.menuTables[0][GameMenu.selectedIndex]);
        press(FIRE);
        assertTrue(untilState(8, 40));
        // Loading step 11 is where the loaded level waits for a key; up to 600 frames are allowed.
        assertTrue(until(() -> GameApp.loadingStep >= 11, 600));
    }

    /** Moves the battle on: units walk and lose health, a structure is hit, credits are spent, the view scrolls. */
    static void change() {
        // Slots 0 to 63 are cast to Unit. Each live one moves 16 px right and loses 1 health.
        for (int i = 0; i < 64; i++) {
            if (World.entityActive[i] == 1) {
                World.entities[i].posX += 16;
                ((Unit) World.entities[i]).health -= 1;
            }
        }
        for (int i = 64; i < 160; i++) {
            if (World.entityActive[i] == 1) {
                World.entities[i].applyDamage(10, 0, -1);
            }
        }
        World.playerCredits -= 500;
        // Holding RIGHT for 30 frames scrolls the camera, so the camera line of the snapshot
        // changes too.
        hold(RIGHT, 30);
        frames(100);
        assertNotEquals("the battle has moved on", saved, state());
    }

    static Unit chainedUnit;

    @Test
    public void t1Job34SaveWritesTheMissionRecords() {
        assertTrue("no save yet", GameUtils.isRecordEmpty(GameApp.mapRecordId));
        // a unit held by a chain link when the mission is saved (its timer is not part of the save)
        chainedUnit = units(0).get(0);
        // Chains the first own unit with a timer of 5; t2 checks that the load releases it.
        chainedUnit.chained = true;
        chainedUnit.chainTimer = 5;
        pauseEntry(706);
        assertEquals(22, GameMenu.screenState);
        saved = state();
        press(LEFT_SOFT);
        assertEquals("back in the pause menu", 3, GameMenu.screenState);
        // Every record id from mapRecordId through progressRecordId must have been written.
        for (int id = GameApp.mapRecordId; id <= GameApp.progressRecordId; id++) {
            assertFalse("record " + id, GameUtils.isRecordEmpty(id));
        }
        assertFalse("load is offered", GameMenu.hasSave);
        // Saving alone must leave the battle unchanged.
        assertEquals(saved, state());
        press(RIGHT_SOFT);
        assertEquals(5, GameApp.gameState);
    }

    @Test
    public void t2Job35LoadFromThePauseMenuRestoresTheSavedBattle() {
        change();
        pauseEntry(705);
        assertEquals(23, GameMenu.screenState);
        press(LEFT_SOFT);
        assertEquals(8, GameApp.gameState);
        assertTrue(until(() -> GameApp.loadingStep >= 11, 600));
        assertEquals(saved, state());
        press(FIRE);
        assertTrue(untilState(5, 20));
        // A rising tick counter shows play resumed rather than staying paused.
        int tick = World.tickCounter;
        frames(10);
        assertTrue("the battle plays on", World.tickCounter > tick);
        // Reads the entity now held in that slot, not the reference kept since t1.
        assertFalse("the unit chained at the save is released", ((Unit) World.entities[chainedUnit.id]).chained);
    }

    @Test
    public void t3Job35ContinueFromTheMainMenuRestoresTheSavedBattle() {
        change();
        // Entry 659 followed by the left soft key leaves the mission for the main menu, where
        // continueUntilLoaded starts from screen 0.
        pauseEntry(659);
        press(LEFT_SOFT);
        frames(10);
        continueUntilLoaded();
        assertEquals(saved, state());
        press(FIRE);
        assertTrue(untilState(5, 20));
    }


    @Test
    public void t4Job35TheLoadedMissionScriptEndsTheMissionAndAContinueAfterTheLossOffersTheRetry() {
        // 1000 damage to every own unit leaves team 0 empty, which the restored mission script
        // must turn into game state 7 within 300 frames.
        for (int i = 0; i < 64; i++) {
            if (World.entityActive[i] == 1 && ((Unit) World.entities[i]).team == 0) {
                World.entities[i].applyDamage(1000, 0, -1);
            }
        }
        assertTrue("the restored mission script sees no own unit left", until(() -> GameApp.gameState == 7, 300));
        assertEquals(26, GameMenu.screenState);
        press(RIGHT_SOFT);
        assertEquals(6, GameMenu.screenState);
        press(RIGHT_SOFT);
        frames(10);
        continueUntilLoaded();
        press(FIRE);
        frames(5);
        // After a continue, FIRE on the lost mission must keep the loss screen (26) instead of
        // resuming play.
        assertEquals("the lost mission is not played on", 7, GameApp.gameState);
        assertEquals(26, GameMenu.screenState);
    }
}
