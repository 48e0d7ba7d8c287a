/*
 * Plays the campaign as one game session. The session is booted once, and JUnit runs the tests in
 * name order (t1 to t9), so each test starts on the screen and with the progress the previous test
 * left; running one alone or in another order breaks its first assertions. The helpers drive input
 * through GameDriver and PlayPath (press, frame, until, untilState) and read the static state of
 * GameApp, GameMenu and World. The tests expect these game states: 4 for the menus, 5 for play, 6
 * for the pause menu, 7 for a loss and 8 for loading.
 */
package com.ea.game;

import static com.ea.game.PlayPath.*;
import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign jobs of the guide, played in one game run: 12 campaign map, 14 briefing, 15 pre-mission screen
 * and level loading, 30 win and campaign progress, 13 tech-tree pick, 30 loss, 31 retry, 32 restart, 33 quit,
 * then the unlock rules of 30 (second chain, missions won before).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignJobsTest {
    /**
     * Runs once for the class, so the main menu reached here is the starting point of t1 only.
     */
    @BeforeClass
    public static void boot() {
        bootToMenu();
    }

    /** The level id under the campaign map cursor. */
    static int cell() {
        // directionTable is indexed by the map cursor's row and column and gives the level id
        // under it; t1 expects the cell above id 0 to be id 1.
        return LayoutConstants.directionTable[GameMenu.cursorRow][GameMenu.cursorCol];
    }

    /** Moves the pause menu cursor to the entry with this text id (the entries GameMenu lists). */
    static void pauseEntry(int textId) {
        // Stops after at most eight DOWN presses, so an entry that is never reached fails the
        // assertEquals below instead of looping forever.
        for (int i = 0; i < 8 && GameMenu.menuTables[3][GameMenu.selectedIndex] != textId; i++) {
            press(DOWN);
        }
        assertEquals(textId, GameMenu.menuTables[3][GameMenu.selectedIndex]);
    }

    /**
     * From the pre-mission screen: confirm, wait for the loaded level, press a key, play. Step 0 (reset and
     * level data) takes one frame, also when a level was loaded before (retry, restart, quit -> campaign).
     */
    static void confirmAndPlay() {
        press(FIRE);
        assertTrue(untilState(8, 40));
        frame();
        assertTrue("step 0 done in one frame, also on a reload", GameApp.loadingStep > 0);
        // The 600-frame limit covers the whole load; step 11 is where the game waits for the key
        // that the next FIRE gives.
        assertTrue("level loads to its 'press a key' step", until(() -> GameApp.gameState == 8 && GameApp.loadingStep >= 11, 600));
        press(FIRE);
        assertTrue("play starts", untilState(5, 20));
    }

    /** From the campaign map: open the cell, read the briefing, confirm and play. */
    static void playCell() {
        press(FIRE);
        // Each FIRE turns one briefing page. The cap of ten presses makes a briefing that never
        // ends fail on the check for screen 25.
        for (int i = 0; i < 10 && GameMenu.screenState == 8; i++) {
            press(FIRE);
        }
        assertEquals(25, GameMenu.screenState);
        confirmAndPlay();
    }

    static void pause() {
        press(RIGHT_SOFT);
        // Two frames let the state switch before it is checked.
        frames(2);
        assertEquals(6, GameApp.gameState);
        assertEquals(3, GameMenu.screenState);
    }

    @Test
    public void t1Job12CampaignMapOpensOnTheFirstCellAndRefusesLockedCells() {
        // The main menu's first FIRE is expected to open the campaign map (screen 6) within 40
        // frames.
        press(FIRE);
        assertTrue(until(() -> GameMenu.screenState == 6, 40));
        assertEquals("cursor on the first mission", 0, cell());
        assertTrue(litPixels() > 0);
        press(UP);
        assertEquals("the cell above is mission 1, still locked", 1, cell());
        press(FIRE);
        frames(2);
        // FIRE on a locked cell leaves the map as it was; DOWN then returns the cursor to cell 0
        // for t2.
        assertEquals("a locked cell opens nothing", 6, GameMenu.screenState);
        press(DOWN);
        assertEquals(0, cell());
    }

    @Test
    public void t2Job14BriefingPagesLeadToThePreMissionScreen() {
        press(FIRE);
        frames(2);
        assertEquals("briefing", 8, GameMenu.screenState);
        assertEquals(0, World.currentLevel);
        press(BACK);
        assertEquals("back returns to the map", 6, GameMenu.screenState);
        press(FIRE);
        frames(2);
        assertEquals(8, GameMenu.screenState);
        // MessageBox.front is the index of the page shown: FIRE moves it up by one, the right soft
        // key moves it back, and the left soft key skips to the pre-mission screen.
        int first = MessageBox.front;
        press(FIRE);
        assertEquals("next page", first + 1, MessageBox.front);
        press(RIGHT_SOFT);
        assertEquals("previous page", first, MessageBox.front);
        press(LEFT_SOFT);
        assertEquals("skip", 25, GameMenu.screenState);
        press(RIGHT_SOFT);
        assertEquals("back from the pre-mission screen reopens the briefing", 8, GameMenu.screenState);
        int pages = 0;
        for (; pages < 10 && GameMenu.screenState == 8; pages++) {
            press(FIRE);
        }
        // Trace: pages 0 with screen 8, press; pages 1 with screen 8, press; pages 2 with screen
        // 25, the loop stops. So two presses, one for each page.
        assertEquals("two briefing pages", 2, pages);
        assertEquals("pre-mission screen", 25, GameMenu.screenState);
    }

    @Test
    public void t3Job15PreMissionScreenLoadsTheLevelOnItsSideOnly() {
        // Starts on the pre-mission screen that t2 left open for level 0.
        assertFalse("level 0 is fixed to side B (level column 19 = 1)", GameMenu.sideA);
        press(LEFT);
        assertTrue(GameMenu.sideA);
        press(FIRE);
        frames(30);
        assertEquals("the wrong side cannot be confirmed", 4, GameApp.gameState);
        assertEquals(25, GameMenu.screenState);
        press(RIGHT);
        assertFalse(GameMenu.sideA);
        press(FIRE);
        assertTrue(untilState(8, 40));
        assertTrue(until(() -> GameApp.loadingStep >= 11, 600));
        frames(10);
        // Ten frames after the load reaches step 11, the state is still 8, so the game is waiting
        // for a key and has not started play.
        assertEquals("waits for a key", 8, GameApp.gameState);
        assertTrue(litPixels() > 0);
        press(FIRE);
        assertTrue(untilState(5, 20));
        // Column 0 of the level info sets the level variant and column 2 sets the starting
        // credits.
        assertEquals(World.getLevelInfo(0, 0), World.levelVariant);
        assertEquals(World.getLevelInfo(0, 2), World.playerCredits);
        assertTrue("own units", World.playerUnitCount > 0);
        assertTrue("enemy units", World.aiUnitCount > 0);
    }

    /**
     * Mission 1 won in play: the AI's squad comes to the player's base and meets the units on guard
     * there, and the squad finishes any that stay out of their reach; then the player's leader and
     * squad go for the AI's leader, the AI's last unit, and when it falls the mission script (res 198)
     * ends the mission as a win.
     */
    @Test
    public void t4Job30WinInPlayUnlocksTheNextMissionAndOpensTheTechTree() {
        Unit leader = World.leaders[1];
        // Waits up to 1500 frames for any AI unit other than its leader to become visible.
        assertTrue("the AI's squad comes", until(() -> units(1).stream().anyMatch(u -> u != leader && u.visible), 1500));
        frames(300);
        cycleToGroup(4);
        cycleToGroup(1);
        for (Unit enemy : units(1)) {
            if (enemy != leader && enemy.health > 0) {
                // Key 0 toggles the tactical pause, so each target is aimed while the battle
                // stands still. The second digit(0) press resumes the battle before the wait for
                // the unit to fall.
                press(digit(0));
                pointAt(enemy);
                press(FIRE);
                press(digit(0));
                assertTrue("falls", until(() -> enemy.health <= 0, 900));
            }
        }
        // The cursor is not moved between the two FIRE presses, so the group selected first and
        // then group 4 both get the same spot, 90 pixels left of and above the AI's leader.
        moveCursorTo(leader.posX - 90, leader.posY - 90);
        press(FIRE);
        cycleToGroup(4);
        press(FIRE);
        assertTrue("the AI's leader in sight", until(() -> leader.visible, 900));
        pointAt(leader);
        press(FIRE);
        cycleToGroup(1);
        pointAt(leader);
        press(FIRE);
        assertTrue("the mission ends", until(() -> GameApp.gameState != 5, 2000));
        assertTrue("the AI's leader fell", leader.health <= 0);
        frames(2);
        assertEquals("won", 4, GameApp.gameState);
        assertEquals("a new unlock opens the tech tree", 24, GameMenu.screenState);
        assertEquals(1, GameApp.unlockedChapter);
        assertEquals(1, GameApp.selectedChapter);
        // 0x21 is 1 + 32, that is, bits 0 and 5.
        assertEquals("winning mission 0 grants slots 0 and 5", 0x21, GameApp.gdiTreeUnlocked);
        // The flag stays set because the tech-tree pick is still owed; t5 finds the game back on
        // that pick.
        assertTrue(GameApp.missionInProgress);
    }

    @Test
    public void t5Job13TechTreePickTakesASlotWhosePrerequisiteIsSetAndIsKept() {
        press(MENU);
        frames(10);
        assertEquals(0, GameMenu.screenState);
        // FIRE on campaign reopens screen 24 and not the map, because the pick from t4 has not
        // been made.
        press(FIRE);
        assertTrue("campaign goes back to the pick still owed", until(() -> GameMenu.screenState == 24, 40));
        assertEquals(0, World.levelVariant);
        frames(5);
        press(FIRE);
        // FIRE opens a slot's detail page, the left soft key tries to take the slot, and the right
        // soft key leaves the page.
        assertTrue("detail page of slot 0", GameMenu.waitingInput);
        press(LEFT_SOFT);
        assertEquals("slot 0 is already taken", 0x21, GameApp.gdiTreeUnlocked);
        press(RIGHT_SOFT);
        assertFalse(GameMenu.waitingInput);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(LEFT_SOFT);
        // Two DOWN presses select slot 2, which is refused because bit 1 is not set, so the mask
        // stays 0x21.
        assertEquals("slot 2 needs slot 1 first", 0x21, GameApp.gdiTreeUnlocked);
        press(RIGHT_SOFT);
        press(UP);
        press(FIRE);
        press(LEFT_SOFT);
        // 0x21 | 0x02 = 0x23; the low byte of World.unlockFlags holds the same bits.
        assertEquals("slot 1 follows slot 0", 0x23, GameApp.gdiTreeUnlocked);
        assertEquals(0x23, World.unlockFlags & 0xff);
        assertTrue(until(() -> GameMenu.screenState == 6, 40));
        assertEquals("the map opens on the new mission", 1, cell());
        // kept in the settings record: read back as at the next start (boot reads it at buffer position 0)
        GameApp.unlockedChapter = 0;
        GameApp.gdiTreeUnlocked = 0;
        GameApp.resetBuffer();
        GameApp.loadSettings();
        assertEquals(1, GameApp.unlockedChapter);
        assertEquals(0x23, GameApp.gdiTreeUnlocked);
        assertEquals(-1, GameMenu.pendingSide());
    }

    @Test
    public void t6Job30And31LossOffersARetryOfTheSameMission() {
        playCell();
        assertEquals(1, World.currentLevel);
        // Goes through the 64 entity slots and deals 1000 damage to each active unit on team 0.
        for (int i = 0; i < 64; i++) {
            if (World.entityActive[i] == 1 && ((Unit) World.entities[i]).team == 0) {
                World.entities[i].applyDamage(1000, 0, -1);
            }
        }
        assertTrue("the mission script sees no own unit left", until(() -> GameApp.gameState == 7, 300));
        assertEquals("mission failed - retry?", 26, GameMenu.screenState);
        assertFalse(GameApp.missionInProgress);
        assertEquals("a loss unlocks nothing", 1, GameApp.unlockedChapter);
        // The left soft key takes the retry that screen 26 offers.
        press(LEFT_SOFT);
        assertEquals(4, GameApp.gameState);
        assertEquals("retry opens the pre-mission screen", 25, GameMenu.screenState);
        assertEquals(1, World.currentLevel);
        confirmAndPlay();
        assertTrue("the units are back", World.playerUnitCount > 0);
        frames(20);
        // a 1 first: the digits the cursor steps typed in play stay in the code buffer, and a 2 last
        // would make 2345 with this code
        type("13456");
        // The cheat has to end the mission within 30 frames.
        assertTrue("INSTANT_LOOSE fails the mission", until(() -> GameApp.gameState == 7, 30));
        assertEquals(26, GameMenu.screenState);
        press(LEFT_SOFT);
        confirmAndPlay();
    }

    @Test
    public void t7Job32RestartReloadsTheMissionFromItsStart() {
        // Credits are set to 5 so that the check after the restart shows they were reloaded from
        // column 2 of level 1's info.
        World.playerCredits = 5;
        pause();
        pauseEntry(657);
        press(FIRE);
        // Entry 657 (restart) first opens confirmation screen 21; the left soft key on it
        // confirms.
        assertEquals(21, GameMenu.screenState);
        press(RIGHT_SOFT);
        assertEquals("back returns to the pause menu", 3, GameMenu.screenState);
        pauseEntry(657);
        press(FIRE);
        press(LEFT_SOFT);
        assertEquals(4, GameApp.gameState);
        assertEquals(25, GameMenu.screenState);
        confirmAndPlay();
        assertEquals(1, World.currentLevel);
        assertEquals(World.getLevelInfo(1, 2), World.playerCredits);
    }

    @Test
    public void t8Job33QuitReturnsToTheMainMenu() {
        pause();
        // Entry 659 (quit) opens confirmation screen 19, and its left soft key leads to the main
        // menu.
        pauseEntry(659);
        press(FIRE);
        assertEquals(19, GameMenu.screenState);
        press(LEFT_SOFT);
        frames(10);
        assertEquals(4, GameApp.gameState);
        assertEquals(0, GameMenu.screenState);
        press(FIRE);
        // The result of the wait is not checked; the assertEquals on the next line checks the
        // screen that was reached.
        until(() -> GameMenu.screenState != 0, 40);
        assertEquals("campaign goes to the map: nothing left to pick", 6, GameMenu.screenState);
        assertEquals("on the mission played last", 1, cell());
        playCell();
        assertEquals(1, World.currentLevel);
    }

    @Test
    public void t9Job30ProgressRules() {
        frames(20);
        // Typed in play of mission 1, which t8 restarted.
        type("2345");
        assertEquals("INSTANT_WIN ends the mission", 4, GameApp.gameState);
        assertFalse("the code's last digit does not reach the tech tree", GameMenu.waitingInput);
        assertEquals("winning mission 1 opens mission 2", 2, GameApp.unlockedChapter);
        // Winning mission 1 also sets unlockedLevel to 6, the first mission of the second chain.
        assertEquals("and the second chain at mission 6", 6, GameApp.unlockedLevel);
        assertEquals(2, GameApp.selectedChapter);
        assertEquals(24, GameMenu.screenState);
        World.currentLevel = 0;
        // endLevel is called directly with 0, the argument given here for each win, to rerun the
        // progress rules without playing. Mission 0 was won before, so nothing is unlocked.
        World.endLevel(0);
        assertEquals("a mission won before unlocks nothing", 2, GameApp.unlockedChapter);
        assertEquals(6, GameApp.unlockedLevel);
        assertEquals("and opens the map, not the tech tree", 6, GameMenu.screenState);
        World.currentLevel = 6;
        // Winning mission 6 advances only the second chain: unlockedLevel goes to 7 and
        // selectedChapter to 7, while unlockedChapter stays 2.
        World.endLevel(0);
        assertEquals("the second chain moves on", 7, GameApp.unlockedLevel);
        assertEquals(2, GameApp.unlockedChapter);
        assertEquals(7, GameApp.selectedChapter);
        assertEquals(24, GameMenu.screenState);
    }
}
