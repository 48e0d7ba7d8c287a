package com.ea.game;

import static com.ea.game.PlayPath.*;
import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 16-22 in play: cursor and map scrolling, selecting units and groups, orders, capture points,
 * building structures, producing units, unit abilities. The tests play one mission on campaign cell 0
 * in turn (level0.txt: the player's leader in group 4, a squad of unit types 1-3 in group 1, enemy
 * units far off, three neutral capture points).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    /**
     * The mission the tests share, each going on from where the last left it: boots to the main
     * menu, then main menu -> campaign -> map cell 0 -> briefing -> pre-mission screen -> loading -> play.
     */
    private static void play() {
        if (canvas != null) {
            assertEquals("the shared mission is still in play", 5, GameApp.gameState);
            return;
        }
        bootToMenu();
        startMission(0);
        frames(5);
    }

    /** Puts a key down until up(bit): for keys held while others are pressed. */
    private static void down(int bit) {
        key("keyPressed", bit);
    }

    private static void up(int bit) {
        key("keyReleased", bit);
    }

    private static void key(String event, int bit) {
        try {
            java.lang.reflect.Method m = com.ea.sdk.GameCanvas.class.getDeclaredMethod(event, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode(bit));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Unit unitOfType(int type2) {
        for (Unit u : units(0)) {
            if (u.type2 == type2) {
                return u;
            }
        }
        throw new AssertionError("no own unit of type " + type2);
    }

    /** An enemy unit in sight that the cursor can point at (not cloaked). */
    private static Unit visibleEnemy() {
        for (Unit u : units(1)) {
            if (u.visible && u.canBeTargeted(false)) {
                return u;
            }
        }
        return null;
    }

    /** Active entities of one type (105: popups over units). */
    private static int count(int type) {
        int n = 0;
        for (int i = 0; i < 454; i++) {
            if (World.entityActive[i] == 1 && World.entities[i].type == type) {
                n++;
            }
        }
        return n;
    }

    private static List<Unit2> structures(int team) {
        List<Unit2> list = new ArrayList<>();
        for (int i = 64; i < 160; i++) {
            if (World.entityActive[i] == 1 && ((Unit2) World.entities[i]).team == team) {
                list.add((Unit2) World.entities[i]);
            }
        }
        return list;
    }

    private static int[] pixels() {
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return rgb;
    }

    /** Selects one unit with fire on it. */
    private static void select(Unit unit) {
        pointAt(unit);
        press(FIRE);
        frames(8);
    }

    @Test
    public void job16CursorGlidesAndTheMapScrolls() {
        play();
        int x = PlayerController.playerX;
        int scroll = GameController.scrollX;
        int[] before = pixels();
        hold(RIGHT, 3);
        int glide = PlayerController.playerX;
        frames(6);
        assertTrue("the cursor glides on after the key is let go", PlayerController.playerX > glide);
        hold(RIGHT, 40);
        frames(10);
        assertTrue("cursor moved right", PlayerController.playerX > x + 200);
        assertTrue("map scrolled with it", GameController.scrollX > scroll);
        assertTrue("cursor kept in the view", PlayerController.playerX - GameController.scrollX <= GameApp.viewWidth);
        assertTrue("cursor stops at the map edge", PlayerController.playerX <= TileMap.mapPixelWidth);
        hold(UP, 40);
        frames(10);
        assertTrue("cursor stops at the top of the view", PlayerController.playerY >= GameController.scrollY + GameApp.topOverscan);
        assertFalse("screen redrawn for the new view", java.util.Arrays.equals(before, pixels()));
        // fine steps: digits move it by a few pixels only
        int y = PlayerController.playerY;
        hold(digit(8), 1);
        frames(6);
        assertTrue(PlayerController.playerY > y && PlayerController.playerY - y < 10);
    }

    @Test
    public void job17SelectUnitsAndManageGroups() {
        play();
        List<Unit> squad = new ArrayList<>();
        for (Unit u : units(0)) {
            if (u.ownerSlot == 1) {
                squad.add(u);
            }
        }
        assertEquals(3, squad.size());
        Unit one = squad.get(1);
        select(one);
        for (Unit u : units(0)) {
            assertEquals("fire selects only the unit under the cursor", u == one, u.selectedFlag);
        }
        assertEquals(1, PlayerController.selectedUnitCount);

        // left soft: next group, its members become the selection
        cycleToGroup(4);
        for (Unit u : units(0)) {
            assertEquals(u.ownerSlot == 4, u.selectedFlag);
        }
        cycleToGroup(1);
        for (Unit u : units(0)) {
            assertEquals("group 1 selected by the soft key", u.ownerSlot == 1, u.selectedFlag);
        }
        assertEquals(3, PlayerController.selectedUnitCount);

        // double press: the first press steps to the next group, the second centres the view on its leader
        hold(RIGHT, 30);
        frames(10);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        frames(30);
        Unit leader = (Unit) World.findEntityById(World.getSlotUnit(World.selectedGroup));
        int cx = GameController.scrollX + GameApp.viewWidth / 2;
        int cy = GameController.scrollY + GameApp.viewHeight / 2;
        int maxX = TileMap.mapPixelWidth - GameApp.viewWidth / 2;
        int maxY = TileMap.mapPixelHeight - GameApp.viewHeight / 2;
        assertTrue("view centred on the leader", Math.abs(cx - Math.min(Math.max(leader.posX, GameApp.viewWidth / 2), maxX)) < 40
                && Math.abs(cy - Math.min(Math.max(leader.posY, GameApp.viewHeight / 2), maxY)) < 40);

        // hold 1: the group panel; down picks a group, fire assigns the selection to it
        select(one);
        assertEquals("a unit picked alone: no group current", 0, World.selectedGroup);
        down(digit(1));
        frames(3);
        assertEquals("group panel", 3, HudRenderer.currentMode);
        press(DOWN);
        press(DOWN);
        int group = World.selectedGroup;
        assertTrue(group >= 2 && group <= 3);
        press(FIRE);
        up(digit(1));
        frames(3);
        assertEquals(1, HudRenderer.currentMode);
        assertEquals("the group current before the panel is current again", 0, World.selectedGroup);
        assertEquals("the selected unit joined the group", group, one.ownerSlot);
        assertEquals("it leads the new group", one.getPackedPosition(), World.getSlotUnit(group));
        for (Unit u : squad) {
            if (u != one) {
                assertEquals("the others stay", 1, u.ownerSlot);
            }
        }
    }

    @Test
    public void job18OrdersMoveAttackAndLockedOrder() {
        play();
        cycleToGroup(1);
        List<Unit> squad = new ArrayList<>();
        for (Unit u : units(0)) {
            if (u.selectedFlag) {
                squad.add(u);
            }
        }
        assertFalse(squad.isEmpty());

        // attack: an enemy unit comes in sight (the enemy squad comes to the player's base); the
        // tactical pause (key 0) holds it still while the cursor goes onto it, fire orders the
        // attack, and the shots bring its health down until it falls and is removed
        assertTrue("an enemy in sight", until(() -> visibleEnemy() != null, 1500));
        press(digit(0));
        Unit enemy = visibleEnemy();
        pointAt(enemy);
        assertEquals("attack cursor", 4, PlayerController.getActionType());
        int health = enemy.health;
        press(FIRE);
        for (Unit u : squad) {
            assertEquals("attack order", 3, u.orderType);
            assertEquals(enemy.getPackedPosition(), u.targetId);
        }
        press(digit(0));
        assertTrue("the target is hit", until(() -> enemy.health < health, 300));
        assertTrue("and removed", until(() -> World.entityActive[enemy.id] != 1, 900));
        squad.removeIf(u -> u.health <= 0);
        assertFalse(squad.isEmpty());

        // move: fire on open ground sends the selection there in formation around the point
        moveCursorTo(330, 260);
        assertEquals("move cursor", 3, PlayerController.getActionType());
        int px = PlayerController.playerX;
        int py = PlayerController.playerY;
        press(FIRE);
        int sx = 0;
        int sy = 0;
        for (Unit u : squad) {
            assertEquals("move order", 2, u.orderType);
            assertTrue(Math.abs(u.targetX - px) + Math.abs(u.targetY - py) <= 64 + 2);
            sx += u.targetX;
            sy += u.targetY;
        }
        int n = squad.size();
        assertTrue("formation centred on the point", Math.abs(sx / n - px) <= 3 && Math.abs(sy / n - py) <= 3);
        frames(150);
        for (Unit u : squad) {
            assertTrue("unit arrived", Math.abs(u.posX - px) + Math.abs(u.posY - py) <= 80);
        }

        // an enemy under the fog cannot be pointed at: the cursor offers a move there
        for (Unit u : units(1)) {
            if (!World.isRevealed(u.posX, u.posY)) {
                moveCursorTo(u.posX, u.posY);
                if (!World.isRevealed(u.posX, u.posY)) {
                    assertEquals("hidden enemy: move cursor", 3, PlayerController.getActionType());
                }
                break;
            }
        }

        // locked order: holding fire on ground orders every own unit but the leaders
        moveCursorTo(300, 200);
        hold(FIRE, 10);
        for (Unit u : units(0)) {
            if (u.type2 >= 11 && u.type2 <= 14) {
                assertNotEquals("leaders keep their order", 2, u.orderType);
            } else {
                assertEquals("every unit moves", 2, u.orderType);
            }
        }

        // an attack order with no point (as a unit resumes it after channelling) on a structure it
        // cannot attack: the unit stands guard instead of walking to the map's corner
        Unit unit = squad.get(0);
        unit.setOrder(3, structures(1).get(0).getPackedPosition(), -1, -1);
        assertEquals("guard", 1, unit.orderType);
    }

    /**
     * An enemy structure loses health under the fire of the player's units (sent beside it with the
     * locked order, they attack it on guard), falls and is removed; the mission goes on.
     */
    @Test
    public void job18bAnAttackedStructureFalls() {
        play();
        Unit2 outpost = null;
        for (Unit2 s : structures(1)) {
            if (outpost == null || s.posY < outpost.posY) {
                outpost = s;
            }
        }
        Unit2 target = outpost;
        int count = structures(1).size();
        assertEquals("its table health", World.getLevelStat(outpost.unitType, 9), outpost.health);
        moveCursorTo(outpost.posX - 70, outpost.posY + 30);
        hold(FIRE, 10);
        assertTrue("hit", until(() -> target.health < target.maxHealth, 600));
        assertTrue("destroyed and removed", until(() -> World.entityActive[target.id] != 1, 1500));
        assertEquals(count - 1, structures(1).size());
        assertEquals("the mission goes on", 5, GameApp.gameState);
    }

    @Test
    public void job19CaptureAPoint() {
        play();
        GameEntity point = null;
        for (int i = 160; i < 446; i++) {
            GameEntity e = World.entities[i];
            if (World.entityActive[i] == 1 && e.type == 13 && e.params[0] == 0 && e.params[1] != 0
                    && (point == null || e.posX + e.posY < point.posX + point.posY)) {
                point = e;
            }
        }
        assertNotNull("a point paying credits the player does not own", point);
        GameEntity p = point;
        cycleToGroup(4);
        cycleToGroup(1);
        if (!World.isRevealed(point.posX, point.posY)) {
            // under the fog the cursor offers a move: the group walks there until the point is in sight
            moveCursorTo(point.posX, point.posY);
            press(FIRE);
            assertTrue("the point comes in sight", until(() -> World.isRevealed(p.posX, p.posY), 900));
        }
        moveCursorTo(point.posX, point.posY);
        assertEquals("cursor on the point", point.getPackedPosition(), PlayerController.targetIndex);
        assertEquals("capture cursor", 5, PlayerController.getActionType());
        press(FIRE);
        for (Unit u : units(0)) {
            if (u.selectedFlag) {
                assertEquals("sent to the point", 2, u.orderType);
                assertEquals(point.posX, u.targetX);
                assertEquals(point.posY, u.targetY);
            }
        }
        assertTrue("capture progresses", until(() -> p.score > 0, 600));
        assertEquals("capturing side", 0, point.params[5]);
        int credits = World.playerCredits;
        assertTrue("point taken", until(() -> p.params[1] == 0, 600));
        assertTrue("owned point pays 300", until(() -> World.playerCredits >= credits + 300, 200));
        assertEquals(0, point.score);
    }

    @Test
    public void job20BuildAStructure() {
        play();
        Unit leader = unitOfType(12);
        assertTrue("the leader has deployed: its build zone", leader.channeling);
        int count = structures(0).size();
        press(STAR);
        frames(3);
        assertEquals("command panel", 2, HudRenderer.currentMode);
        assertTrue("structures listed first", HudRenderer.splitIndex > 0 && HudRenderer.cursorPosition[0] == 0);
        int type = HudRenderer.slotData[0][0];
        int cost = World.getLevelStat(type, 15);
        press(FIRE);
        assertEquals("placement", 2, HudRenderer.cursorIndex);

        // outside the leader's zone: refused, placement stays
        moveCursorTo(leader.posX + 300, leader.posY);
        press(FIRE);
        assertEquals("no building outside the zone", 2, HudRenderer.cursorIndex);
        assertEquals(count, structures(0).size());

        moveCursorTo(leader.posX + 72, leader.posY + 72);
        int x = PlayerController.playerX;
        int y = PlayerController.playerY;
        int credits = World.playerCredits;
        press(FIRE);
        assertEquals("back to the list", 0, HudRenderer.cursorIndex);
        List<Unit2> now = structures(0);
        assertEquals(count + 1, now.size());
        Unit2 built = now.get(now.size() - 1);
        assertEquals(type, built.unitType);
        assertEquals("its table health", World.getLevelStat(type, 9), built.health);
        assertEquals(x, built.posX);
        assertEquals(y, built.posY);
        assertEquals("paid", credits - cost, World.playerCredits);
        assertTrue("its ground is taken", TileMap.getPixelCollision(x, y) > 4);

        // the same ground again: refused, nothing built or paid
        press(FIRE);
        assertEquals(2, HudRenderer.cursorIndex);
        moveCursorTo(x, y);
        credits = World.playerCredits;
        press(FIRE);
        assertEquals("blocked ground keeps placement", 2, HudRenderer.cursorIndex);
        assertEquals(count + 1, structures(0).size());
        assertEquals(credits, World.playerCredits);
        press(LEFT_SOFT);
        assertEquals(0, HudRenderer.cursorIndex);
        press(LEFT_SOFT);
        assertEquals("panel closed", 1, HudRenderer.currentMode);
    }

    @Test
    public void job21ProduceAUnit() {
        play();
        List<Unit> before = units(0);
        press(STAR);
        frames(3);
        assertEquals("command panel", 2, HudRenderer.currentMode);
        // the cheapest unit entry (units follow the structures)
        int entry = HudRenderer.splitIndex;
        for (int i = entry; i < HudRenderer.slotCounts[0]; i++) {
            if (World.getUnitStat(HudRenderer.slotData[0][i], 10) < World.getUnitStat(HudRenderer.slotData[0][entry], 10)) {
                entry = i;
            }
        }
        for (int i = 0; i < 16 && HudRenderer.cursorPosition[0] < entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, HudRenderer.cursorPosition[0]);
        int type = HudRenderer.slotData[0][entry];
        press(FIRE);
        assertEquals("row choice", 1, HudRenderer.cursorIndex);
        press(DOWN);
        assertEquals(2, HudRenderer.cursorRow);
        int credits = World.playerCredits;
        press(FIRE);
        assertEquals("paid at once", credits - World.getUnitStat(type, 10), World.playerCredits);
        assertEquals("queued", 1, World.buildCounts[0][type]);
        assertTrue("built", until(() -> World.buildCounts[0][type] == 0, 400));
        frames(5);
        List<Unit> now = units(0);
        now.removeAll(before);
        assertEquals("a new unit", 1, now.size());
        Unit made = now.get(0);
        assertEquals(type, made.type2);
        assertEquals("joins the chosen group", 2, made.ownerSlot);
        press(LEFT_SOFT);
        assertEquals("panel closed", 1, HudRenderer.currentMode);
    }

    @Test
    public void job22UseAUnitAbility() throws Exception {
        play();
        // a standing unit with an ability, the one furthest from the others (to point at it alone)
        Unit buggy = null;
        int best = -1;
        for (Unit u : units(0)) {
            int a = World.getUnitStat(u.type2, 30);
            int gap = Integer.MAX_VALUE;
            for (Unit o : units(0)) {
                if (o != u) {
                    gap = Math.min(gap, Math.abs(o.posX - u.posX) + Math.abs(o.posY - u.posY));
                }
            }
            if (a >= 1 && a <= 5 && !u.moving && gap > best) {
                buggy = u;
                best = gap;
            }
        }
        assertNotNull("a unit with an ability", buggy);
        int ability = World.getUnitStat(buggy.type2, 30);
        select(buggy);
        assertEquals("ability not researched: plain select", 1, PlayerController.getActionType());

        // research: tier (row 0) first, then the buggy's upgrade (row 6 - ability, column 0)
        press(digit(9));
        frames(3);
        assertEquals("upgrades", 7, HudRenderer.currentMode);
        press(FIRE);
        press(FIRE);
        assertTrue("tier 1", until(() -> World.playerTier > 0, 600));
        if (HudRenderer.currentMode != 7) {
            press(digit(9));
        }
        for (int i = 0; i < 8 && HudRenderer.cursor != 6 - ability; i++) {
            press(HudRenderer.cursor < 6 - ability ? DOWN : UP);
        }
        assertEquals(6 - ability, HudRenderer.cursor);
        press(FIRE);
        press(FIRE);
        assertTrue("ability researched", until(() -> (World.hintMask & 1 << ability) != 0, 600));
        for (int i = 0; i < 4 && HudRenderer.currentMode != 1; i++) {
            press(LEFT_SOFT);
        }

        pointAt(buggy);
        assertTrue(buggy.selectedFlag);
        assertEquals("ability cursor", 10, PlayerController.getActionType());
        int popups = count(105);
        press(FIRE);
        assertTrue("cooldown started", buggy.cooldown > 0);
        assertEquals("a popup names the ability", popups + 1, count(105));
        frames(3);
        assertNotEquals("no longer offered while cooling down", 10, PlayerController.getActionType());
    }

    /** The images a structure's drawing puts out (drawRegion calls), drawn on a recording graphics. */
    private static int imagesDrawn(Unit2 structure) {
        int[] n = {0};
        com.ea.sdk.SdkGraphics g = (com.ea.sdk.SdkGraphics) java.lang.reflect.Proxy.newProxyInstance(PlayJobsTest.class.getClassLoader(),
                new Class<?>[] {com.ea.sdk.SdkGraphics.class}, (proxy, method, args) -> {
                    n[0] += method.getName().equals("drawRegion") ? 1 : 0;
                    return method.getReturnType() == int.class ? 0 : null;
                });
        Sprite.setRenderer(g);
        structure.draw3(g);
        return n[0];
    }

    /** Structures are drawn in their side's colours: the enemy's, and one the player builds after a tier up. */
    @Test
    public void job22bStructuresOfBothSidesAreDrawn() {
        play();
        assertTrue(World.playerTier > 0);
        Unit leader = unitOfType(12);
        World.playerCredits = 5000;
        press(STAR);
        frames(3);
        press(FIRE);
        moveCursorTo(leader.posX - 72, leader.posY + 72);
        int count = structures(0).size();
        press(FIRE);
        assertEquals("built", count + 1, structures(0).size());
        Unit2 built = structures(0).get(count);
        assertEquals("in the player's side's look, whatever the tier", World.levelVariant, built.variant);
        frame();
        for (int team = 0; team < 2; team++) {
            for (Unit2 s : structures(team)) {
                assertTrue("structure type " + s.unitType + " of team " + team + " drawn", imagesDrawn(s) > 0);
            }
        }
    }
}
