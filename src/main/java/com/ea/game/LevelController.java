/*
 * Runs a single level of the game: it loads the level's tile map, 8-pixel collision grid and
 * entity records from resources, then drives each frame's update and paint. Entities live in a
 * fixed pool of 122 reusable objects split by slot range (units 0-39, other objects 40-113,
 * effects 114-121) and are addressed by handles that pair a slot with a per-allocation id. The map
 * background is kept in a wrapping off-screen tile buffer that updateScroll patches strip by
 * strip. Scenery nodes held in per-64-pixel-cell linked lists are either baked into that buffer or
 * depth-merged with live entities in paintWorld. Path requests go into a 20-slot ring and are
 * solved one at a time by an A* search over the collision grid, spread across frames by a time
 * budget and a call limit, while enterLevel is called in steps: mode 0 loads data, modes 1-7 load
 * sprites, mode 8 activates the level.
 */
package com.ea.game;

import com.ea.sdk.GameCanvas;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkImage;
import com.ea.sdk.SdkString;

import java.io.IOException;

public class LevelController implements GameCallback {
    /**
     * Per-level resource ids, indexed by level 0-7; enterLevel passes the entry to loadEntities,
     * so it selects each level's entity record stream.
     */
    public static final short[] frameSeqA = {54, 57, 60, 63, 66, 69, 72, 75};
    /**
     * Per-level resource ids of the tile map read by loadTileMap.
     */
    public static final short[] frameSeqB = {52, 55, 58, 61, 64, 67, 70, 73};
    /**
     * Per-level resource ids of the packed collision grid read by loadCollisionMap.
     */
    public static final short[] frameSeqC = {53, 56, 59, 62, 65, 68, 71, 74};
    /**
     * -1 while no level is running; enterLevel sets it only at the end of mode 8, and setGameMode
     * puts it back to -1 after level 7.
     */
    public static int currentLevel = -1;
    public static long elapsedMillis = 0L;
    static int startX;
    static int startY;
    /**
     * While true, updateLevel runs only menus, camera, scrolling and tutorials, and paintIntro
     * blinks its two bars.
     */
    static boolean introActive = false;
    public static int pendingCount;
    public static int scoreCounter;
    public static boolean dialogOpen;
    static int resourceA;
    static int stepCounter;
    static int maxUnits;
    static int resourceB;
    static int unitCounter;
    static int difficulty;
    /**
     * Paint counter for the blinking bars in paintIntro; it returns to 0 at 21.
     */
    static short introFrame = 0;
    public static boolean tutorialShown = false;
    public static int timeLimit;
    public static int scoreGoal;
    public static int bonusLimit;
    static int selectedSlot;
    /**
     * Handle of the leading unit of each group 1-4, or -1; setUnitGroup and spawnUnit treat group
     * 0 as no group and never fill entry 0.
     */
    static int[] groupLeaders = new int[5];
    /**
     * Eight millisecond accumulators; each full frame in updateLevel and each pass of
     * updateState's state 2 adds the time since lastFrameTime to every entry.
     */
    static int[] slotTimers = new int[8];
    static long lastFrameTime;
    /**
     * Counts entity update passes; it stops together with entity updates while pauseFlag is
     * non-zero.
     */
    static int elapsedTicks;
    static int pauseFlag = 0;
    static int warmupTicks = 0;
    public static boolean levelEnding = false;
    /**
     * 0 is normal play, 1 follows startRound until the countdown reaches its maximum, 2 runs the
     * simulation inside updateState without painting, 3 waits for the countdown to reach 0 before
     * returning to 0.
     */
    public static int levelState = 0;
    public static boolean stateChanged = false;
    public static boolean holdFormation = false;
    public static boolean cameraLocked = false;
    /**
     * Fixed entity pool built by allocateEntities; slots are reused, and entityActive[i] == 1
     * marks slot i as live.
     */
    static GameObject[] entities;
    static byte[] entityActive;
    /**
     * Unit tallies at team * 18 + side for type 5 and team * 18 + 16 + side for type 13; 72
     * entries cover teams 0-3.
     */
    public static int[] unitCounts;
    /**
     * Four build queues of 160 records, four ints each: item type, remaining amount, param, active
     * flag. Amount -1 marks a free record, 0 a finished item waiting for its producer; the flag is
     * 1 for the record in progress and -1 for waiting ones.
     */
    public static int[][] buildQueues;
    /**
     * Per queue and item type, the remaining amount of the record in progress, or -1 when nothing
     * of that type is in progress.
     */
    public static int[][] queueCosts;
    /**
     * Per queue and item type, how many records of that type are queued or in progress.
     */
    public static int[][] queueCounts;
    public static int buildingCount = 0;
    public static int idleBuilders = 0;
    /**
     * Per-queue frame countdowns, each lowered by one at the end of that queue's pass in
     * updateBuildQueues.
     */
    public static int[] queueCooldowns = new int[4];
    /**
     * Per-group frame countdowns set by startRallyTimer and lowered toward 0 by decayRallyTimers.
     */
    public static int[] rallyTimers = new int[4];
    /**
     * Producer unit for each build queue, looked up by findProducer.
     */
    public static Unit[] unitSlots = new Unit[4];
    static int lastSpawnSlot = -1;
    /**
     * Scenery node records of five bytes written by writePathNode: flags with layer, x and y
     * inside the 64-pixel cell, sprite id, frame.
     */
    static byte[] pathData = null;
    /**
     * A head and a tail short per 64-pixel cell (cellCount * 2 entries), followed by two-short
     * links of [next link, offset into pathData]; -1 means empty or end of list.
     */
    static short[] pathLinks = null;
    /**
     * Next free link offset in pathLinks; loadEntities starts it just past the per-cell table.
     */
    static int pathWriteOffset = 0;
    /**
     * Next free byte in pathData.
     */
    static int pathOffset = 0;
    static int pathCount = 0;
    static int pathKey = 0;
    /**
     * Inclusive range of 64-pixel cells, set by setViewBounds, that collectVisible walks.
     */
    static int viewMinX;
    static int viewMinY;
    static int viewMaxX;
    static int viewMaxY;
    /**
     * Sort keys and packed cell and offset values of the scenery nodes gathered by collectVisible.
     */
    static int[] visibleKeysA = new int[150];
    static int[] visibleValuesA = new int[150];
    static int visibleCountA = 0;
    /**
     * Depth keys and slot indices of the live entities gathered by collectDrawables.
     */
    static int[] drawKeys = new int[60];
    static int[] drawIndices = new int[60];
    static int drawCount = 0;
    /**
     * Level tables read by loadLevelStats; the getStat methods read A, B, D and E as rows of 8,
     * 34, 11 and 21 entries.
     */
    static byte[] statsA;
    static short[] statsB;
    static byte[] statsC;
    static short[] statsD;
    static short[] statsE;
    static int[][] levelTable;
    static int tmpA = 0;
    static int tmpB = 0;
    static int targetX;
    static int targetY;
    public static int tileIndexCount;
    public static short[] tileIndices;
    public static byte[] tileData;
    public static int tilesPerRow;
    public static int tilesPerCol;
    public static int tileCount;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapTilesW;
    public static int mapTilesH;
    public static byte[] collisionData;
    public static int collisionW;
    public static int collisionH;
    public static int collisionSize;
    /**
     * Index into GameMidlet.sprites of the sprite set whose frames drawTile draws.
     */
    public static int tileSetId = -1;
    public static int tileSetBase = 0;
    /**
     * Cell found by the last successful findFreeTile.
     */
    static int hitX;
    static int hitY;
    /**
     * Offsets of the eight neighbours, four straight then four diagonal, tried in turn by
     * findFreeTile.
     */
    static int[] dirDX = {0, -1, 0, 1, -1, -1, 1, 1};
    static int[] dirDY = {-1, 0, 1, 0, -1, 1, 1, -1};
    /**
     * Rectangle filled by GameMidlet.captureRect; while viewDirty is true, flushViewRect redraws
     * that world area into the tile buffer.
     */
    static int[] viewRect = new int[5];
    static boolean viewDirty = false;
    /**
     * Off-screen tile buffer of viewPxW by viewPxH pixels, stored as a ring so scrolling redraws
     * only newly exposed strips, and the graphics that draws into it.
     */
    public static SdkImage tileImage;
    public static SdkGraphics tileCanvas;
    /**
     * When true the next updateScroll rebuilds the whole tile buffer, and paintLevel draws nothing
     * meanwhile.
     */
    public static boolean scrollAtEdge;
    /**
     * Map tile column and row at the buffer's logical top-left corner.
     */
    public static int scrollTileX;
    public static int scrollTileY;
    /**
     * Buffer column and row, in tiles, where that top-left tile is stored; columns and rows before
     * it hold the far end of the view, wrapped around.
     */
    public static int ringOffsetX;
    public static int ringOffsetY;
    /**
     * Twenty request slots of six shorts: status, start x and y, goal x and y in pixels, and
     * result length in bytes. A handle is the slot's offset, slot * 6.
     */
    static short[] pathNodes = new short[120];
    static int pathReadSlot = 0;
    static int pathWriteSlot = 0;
    /**
     * Result buffer per request slot, indexed by handle / 6.
     */
    static byte[][] pathBuffers;
    /**
     * Copy of the last computed path, reused by writePathBuffer; pathLength is its size in bytes.
     */
    static byte[] pathCache = new byte[128];
    static int pathLength;
    /**
     * pathSearching is true while runPathSearch has a search in progress; pathAbort asks
     * runPathSearch to end it at the top of its next loop pass.
     */
    public static boolean pathSearching = false;
    public static boolean pathAbort = false;
    /**
     * Up to 2400 search nodes of four shorts: cell index, f = g + h, h, and parent node handle (-1
     * for the start).
     */
    public static short[] searchNodes = new short[9600];
    public static int searchNodeCount = 0;
    /**
     * Handles of open nodes, unsorted.
     */
    public static short[] openList = new short[800];
    public static int openCount = 0;
    /**
     * Start and goal of the current search in collision cells, with their indices into
     * collisionData.
     */
    public static int startTileX = 0;
    public static int startTileY = 0;
    public static int startIndex = 0;
    public static int goalTileX = 0;
    public static int goalTileY = 0;
    public static int goalIndex = 0;
    /**
     * Start and goal cells of the last finished search; isNearGoal compares new requests against
     * them.
     */
    public static int lastStartX = 0;
    public static int lastStartY = 0;
    public static int lastGoalX = 0;
    public static int lastGoalY = 0;
    /**
     * runPathSearch calls left before the current search is marked failed.
     */
    public static int searchTimeout = 0;
    /**
     * Up to 10 bar records of six shorts: id, left, top, right, bottom, value.
     */
    static short[] bars = new short[60];
    static int barCount;

    /**
     * Prepares per-level build and group state. Queue records and costs start at -1 because an
     * amount of -1 is what enqueueBuild treats as a free record, while counts start at 0; the
     * level flags and elapsed time are cleared and viewRect is taken afresh through initViewRect.
     */
    static void resetWorld() {
        buildQueues = new int[4][640];
        queueCosts = new int[4][16];
        queueCounts = new int[4][16];
        initViewRect();
        selectedSlot = 1;
        introFrame = 0;
        unitCounts = new int[72];
        for (int index = 0; index < 4; index++) {
            GameMidlet.setArray(queueCosts[index], -1);
            GameMidlet.setArray(buildQueues[index], -1);
            GameMidlet.setArray(queueCounts[index], 0);
        }
        for (int index = 0; index < 4; index++) {
            unitSlots[index] = null;
        }
        buildingCount = 0;
        idleBuilders = 0;
        levelEnding = false;
        levelState = 0;
        stateChanged = false;
        holdFormation = false;
        cameraLocked = false;
        introActive = false;
        elapsedMillis = 0L;
        dialogOpen = false;
    }

    /**
     * Tears down the previous level: frees tile and collision memory, deactivates every pooled
     * entity through tickEntities, and resets scripts, zones, triggers and tutorials. enterLevel
     * mode 0 calls it before reading the new resources.
     */
    static void clearLevel() {
        ScriptEngine.resetGroups();
        releaseTileData();
        releaseCollisionMap();
        GameMidlet.resetMoveCounter();
        BattleMenu.resetInput();
        tickEntities();
        GameObject.resetZones();
        GameObject.resetTriggers();
        GameObject.resetTiles();
        ScriptEngine.clearSlots();
        GameMidlet.resetTutorialTable();
        holdFormation = false;
        cameraLocked = false;
        introActive = false;
    }

    /**
     * Loads and starts a level in steps. Mode 0 loads maps, stats and entities and sets
     * GameMidlet.stepIndex to 1; modes 1-7 each call loadStageSprites once and add one to
     * stepIndex; mode 8 activates entities, starts the level scripts, centres the camera on the
     * selected group's leader and sets stepIndex to 9.
     */
    static void enterLevel(int level, int mode) {
        int index;
        System.gc();
        levelEnding = false;
        levelState = 0;
        stateChanged = false;
        if (mode == 0) {
            // An out-of-range level leaves currentLevel at -1 and loads nothing.
            if (level < 0 || level >= 8) {
                currentLevel = -1;
                return;
            }
            lastFrameTime = GameMidlet.screen.getTime();
            for (index = 0; index < 8; index++) {
                slotTimers[index] = 0;
            }
            elapsedTicks = 0;
            clearLevel();
            GameMidlet.clearCheat(2);
            GameMidlet.clearCheat(1);
            GameMidlet.clearCheat(4);
            // The tile map must load first: it sets mapTilesW and mapTilesH, which loadEntities
            // uses to size the scenery cell table.
            loadTileMap(frameSeqB[level]);
            tileSetBase = getStatE(level, 20);
            loadCollisionMap(frameSeqC[level]);
            startX = getStatE(level, 0);
            startY = getStatE(level, 1);
            selectedSlot = 0;
            BattleMenu.selectedSlot = 1;
            // Clears all 72 tallies, four teams of 18, before any entity of the new level is
            // created.
            for (index = 0; index < 72; index++) {
                unitCounts[index] = 0;
            }
            clearUnitGroupsAll();
            resourceA = getStatE(level, 2);
            resourceB = getStatE(level, 4);
            stepCounter = 0;
            unitCounter = 0;
            maxUnits = getStatE(level, 6);
            difficulty = getStatE(level, 7);
            // statsE holds shorts; masking with 0xffff reads them as unsigned, so a stored -1
            // becomes 65535.
            timeLimit = getStatE(level, 15) & 0xffff;
            scoreGoal = getStatE(level, 16) & 0xffff;
            bonusLimit = getStatE(level, 17) & 0xffff;
            BattleMenu.resetState();
            // resetPathing also empties the bar list, so it must run before loadEntities, whose
            // record type 116 adds bars.
            resetPathing();
            loadEntities(frameSeqA[level]);
            ResourceStream.purgeCache();
            System.gc();
            // init runs only after the whole record stream is read, and only for active slots.
            for (index = 0; index < 122; index++) {
                if (entityActive[index] == 1) {
                    entities[index].init();
                }
            }
            GameMidlet.stepIndex = 1;
            GameMidlet.refreshSprites();
            GameMidlet.releaseSplashSprite();
            return;
        }
        if (mode <= 7) {
            GameMidlet.loadStageSprites();
            GameMidlet.stepIndex++;
            return;
        }
        // Mode 8: entities are activated and the two script ids in statsE columns 10 and 11 are
        // started; the second one's result becomes ScriptEngine.currentGroup.
        if (mode == 8) {
            GameMidlet.sprites[1].setCurrentFrame(0);
            for (index = 0; index < 122; index++) {
                if (entityActive[index] == 1) {
                    entities[index].activate();
                }
            }
            ScriptEngine.autoMove = true;
            ScriptEngine.aggressive = true;
            Camera.resetCamera();
            Camera.centerCamera();
            Camera.setCameraMode(0);
            ScriptEngine.startScript(getStatE(level, 10), 0, 0, 0, 0);
            ScriptEngine.currentGroup = ScriptEngine.startScriptAndMark(getStatE(level, 11), 0, 0, 0, 0);
            currentLevel = level;
            scrollAtEdge = true;
            // Group 1 is selected when it has a leader; otherwise selectedSlot stays 0 from mode
            // 0, getGroupLeader(0) returns -1, findEntityByHandle gives null and the camera is not
            // moved here.
            if (getGroupLeader(1) != -1) {
                selectedSlot = 1;
            }
            GameObject obj = (Unit) findEntityByHandle(getGroupLeader(selectedSlot));
            if (obj != null) {
                // Centres the view on the leader and clamps it to the map. Example: leader at x
                // 100 with viewW 176 gives x 12; a leader at x 20 gives -68, clamped to 0.
                int x = obj.posX - (GameCallback.viewW >> 1);
                int y = obj.posY - (GameCallback.viewH >> 1);
                if (x < 0) {
                    x = 0;
                }
                if (x > mapPixelWidth - GameCallback.viewW) {
                    x = mapPixelWidth - GameCallback.viewW;
                }
                if (y < 0) {
                    y = 0;
                }
                if (y > mapPixelHeight - GameCallback.viewH) {
                    y = mapPixelHeight - GameCallback.viewH;
                }
                Camera.setCameraPos(x, y);
                Camera.camX = x;
                Camera.camY = y;
                int cdx = Camera.focusX - x;
                int cdy = Camera.focusY - y;
                Camera.focusX = Camera.camX + cdx;
                Camera.focusY = Camera.camY + cdy;
                Camera.clampCamera();
                GameCanvas.setBusy(1);
            }
            GameMidlet.stepIndex = 9;
            GameCanvas.setBusy(0);
        }
        // Reached only for mode 8 and above, since modes 0-7 return earlier.
        BattleMenu.cursorTimer = 0;
    }

    /**
     * Reads a level's entity record stream. Each record starts with a type byte: 0 and 1 add
     * scenery nodes (1 also creates an entity), 4 adds a trigger, 108 a zone, 116 a bar, and any
     * other value creates a pooled entity of that type that reads its own fields. An exception
     * partway is reported and the records read so far stay.
     */
    static void loadEntities(int resourceId) {
        try {
            int cellCount = mapTilesW * mapTilesH;
            pathData = null;
            pathLinks = null;
            System.gc();
            // 2500 bytes hold 500 five-byte nodes. pathLinks holds the per-cell table and then the
            // links; a 3 by 3 cell map gets 18 table entries in 1036 shorts.
            pathData = new byte[2500];
            pathLinks = new short[((cellCount * 2) + 500) * 2];
            // Every head, tail and link starts at -1, the empty marker that collectVisible and
            // linkPathNode test.
            GameMidlet.fillShorts(pathLinks, (short) -1);
            pathOffset = 0;
            // Links are written after the cellCount * 2 table entries.
            pathWriteOffset = cellCount * 2;
            ResourceStream stream = null;
            try {
                stream = new ResourceStream(resourceId);
                while (stream.available() > 0) {
                    int recordType = stream.read() & 255;
                    if (isTerrainSlot(recordType)) {
                        loadEntityRecord(stream, recordType);
                        // pathCount counts the records of types 0 and 1.
                        pathCount++;
                    } else {
                        switch (recordType) {
                            case 4:
                                GameObject.loadTrigger(stream);
                                break;
                            case 108:
                                GameObject.loadZone(stream);
                                break;
                            case 116:
                                loadBar(stream);
                                break;
                            default:
                                GameObject obj = createEntity(recordType);
                                obj.load(stream);
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLog.report("Exception on LoadEntities:", ex);
            }
            stream.close();
            ResourceStream.purgeCache();
            System.gc();
        } catch (Exception ex) {
            ErrorLog.report("Exception on LoadEntities:", ex);
        }
    }

    /**
     * Advances one frame. During the intro only menus, camera, scroll and tutorials run; while
     * levelState is above 0 control goes to updateState; otherwise the full frame runs, and an
     * exception in it is reported and ends that frame early.
     */
    static void updateLevel() {
        if (introActive) {
            BattleMenu.update();
            Camera.update();
            updateScroll();
            flushViewRect();
            GameMidlet.tutorials();
        } else if (levelState > 0) {
            updateState();
        } else {
            // Resets the blink counter so a later intro starts in the visible phase of paintIntro.
            introFrame = 0;
            long now = GameMidlet.screen.getTime();
            // Each slot timer gets the milliseconds since the previous frame; lastFrameTime then
            // moves to now.
            for (int index = 0; index < 8; index++) {
                int[] iArr = slotTimers;
                iArr[index] = (int) (iArr[index] + (now - lastFrameTime));
            }
            lastFrameTime = now;
            try {
                BattleMenu.update();
                GameMidlet.tutorials();
                ScriptEngine.update();
                // Build queues and rally timers advance every frame, even while pauseFlag keeps
                // entities still.
                updateBuildQueues();
                decayRallyTimers();
                Camera.update();
                if (pauseFlag == 0) {
                    updateEntities();
                    elapsedTicks++;
                }
                GameObject.tickZones();
                ScriptEngine.postUpdate();
                // In GameMidlet.state 4 or 7 the tile buffer, dirty rectangle, path search and
                // screen tick are left alone for this frame.
                if (GameMidlet.state != 4 && GameMidlet.state != 7) {
                    updateScroll();
                    flushViewRect();
                    stepPathing();
                    GameMidlet.tickScreen();
                }
            } catch (Exception ex) {
                ErrorLog.report("Level update", ex);
            }
        }
    }

    /**
     * Updates live slots in index order: units 0-39, then the other objects, then effects.
     */
    static void updateEntities() {
        for (int index = 0; index < 122; index++) {
            if (entityActive[index] == 1) {
                entities[index].update();
            }
        }
    }

    /**
     * Blinks two black bars near the bottom centre while the intro runs: drawn on counts 1-13,
     * hidden on 14-20, and the counter returns to 0 at 21, a 21-paint cycle. -16777216 is opaque
     * black as an ARGB int.
     */
    public static void paintIntro(SdkGraphics g) {
        if (introActive) {
            introFrame++;
            if (introFrame < 14) {
                GameMidlet.fillRect(g, -16777216, (GameCallback.screenW / 2) - 13, GameCallback.screenH - 40, 10, 30);
                GameMidlet.fillRect(g, -16777216, (GameCallback.screenW / 2) + 3, GameCallback.screenH - 40, 10, 30);
            } else if (introFrame == 21) {
                introFrame = 0;
            }
        }
    }

    /**
     * Paints nothing while the tile buffer awaits a rebuild (scrollAtEdge) or while updateState is
     * in state 2. Otherwise it copies the tile buffer, draws the depth-sorted world clipped to the
     * view, then the camera target's selection, the intro bars, the battle menu in
     * GameMidlet.state 5 and the overlay. The view begins 38 pixels below the screen top, the
     * offset paintHudBars and drawPathNode also use.
     */
    static void paintLevel(SdkGraphics g) {
        if (!scrollAtEdge && levelState != 2) {
            try {
                paintHudBars(g);
                g.setClip(0, 38, GameCallback.viewW, GameCallback.viewH);
                paintWorld(g);
                g.setClip(0, 0, GameCallback.screenW, GameCallback.screenH);
                GameObject obj = findEntityByHandle(Camera.targetEntity);
                if (obj != null) {
                    obj.drawSelection(g);
                }
                paintIntro(g);
                if (GameMidlet.state == 5) {
                    BattleMenu.paint(g);
                }
                GameMidlet.paintOverlay(g);
            } catch (Exception ex) {
                ErrorLog.report("Level paint", ex);
            }
        }
    }

    /**
     * Draws non-baked scenery nodes and live entities in one depth order. Both lists use keys of
     * layer in bits 24-26, y in bits 12-23 and x in bits 0-11, so after each is sorted, the merge
     * compares layer, then y, then x; on equal keys the entity is drawn first.
     */
    static void paintWorld(SdkGraphics g) {
        Sprite.beginFrame(g);
        // The cell range for collectVisible comes from the camera, widened by setViewBounds'
        // margins.
        setViewBounds(Camera.camX, Camera.camY, GameCallback.viewW, GameCallback.viewH);
        resetVisibleA();
        collectVisible(false);
        GameMidlet.sortPairs(visibleKeysA, visibleValuesA, 0, visibleCountA - 1);
        resetDrawCount();
        collectDrawables();
        GameMidlet.sortPairs(drawKeys, drawIndices, 0, drawCount - 1);
        int pathIndex = 0;
        int drawIndex = 0;
        // Merge the two sorted lists so both are painted in depth order
        while (visibleCountA > 0 && drawCount > 0) {
            // The merge uses up both counters, so visibleCountA and drawCount are 0 afterwards.
            if ((visibleKeysA[pathIndex] & -1) < (drawKeys[drawIndex] & -1)) {
                drawPathNode(g, visibleValuesA[pathIndex], true);
                pathIndex++;
                visibleCountA--;
            } else {
                entities[drawIndices[drawIndex]].render(g);
                drawIndex++;
                drawCount--;
            }
        }
        while (visibleCountA > 0) {
            drawPathNode(g, visibleValuesA[pathIndex], true);
            pathIndex++;
            visibleCountA--;
        }
        while (drawCount > 0) {
            entities[drawIndices[drawIndex]].render(g);
            drawIndex++;
            drawCount--;
        }
        // Target lines go over everything else, for live type-5 entities in slots 0-39.
        for (int index = 0; index < 40; index++) {
            if (entityActive[index] == 1) {
                GameObject obj = entities[index];
                if (obj.type == 5) {
                    ((Unit) obj).drawTargetLine(g);
                }
            }
        }
    }

    /**
     * Paints the baked scenery nodes (flag bit 64) of the current view bounds into the tile
     * buffer. drawTileRegion calls it after moving the camera so world positions land on buffer
     * coordinates; nodes are ordered by layer and then by pathData offset, which is their load
     * order.
     */
    static void paintBorders(SdkGraphics g) {
        resetVisibleA();
        collectVisible(true);
        GameMidlet.sortPairs(visibleKeysA, visibleValuesA, 0, visibleCountA - 1);
        for (int index = 0; index < visibleCountA; index++) {
            // false leaves out the 38-pixel screen offset, since positions here are buffer
            // coordinates.
            drawPathNode(null, visibleValuesA[index], false);
        }
    }

    public static void clearUnitGroupsAll() {
        for (int index = 0; index < 5; index++) {
            groupLeaders[index] = -1;
        }
    }

    /**
     * Puts a side-0 unit into group 1-4, or into none with 0 or -1. Types 11 and 13 keep their own
     * variant but can still become a group's leader. The first unit put into a leaderless group
     * leads it, and joining the selected group marks the unit as selected through alerted.
     */
    public static void setUnitGroup(Unit unit, int group) {
        if (unit.side == 0) {
            if (unit.type2 != 11 && unit.type2 != 13) {
                unit.variant = (byte) group;
            }
            if (group == -1 || group == 0) {
                return;
            }
            if (groupLeaders[group] == -1) {
                groupLeaders[group] = unit.packId();
            }
            if (selectedSlot == group) {
                unit.alerted = true;
            }
        }
    }

    /**
     * Takes a side-0 unit that is not type 11 or 13 out of its group. If it led the group,
     * leadership is cleared and refreshGroup picks a new leader; that runs after variant is set to
     * 0, so the leaving unit cannot be picked again.
     */
    public static void clearUnitGroup(Unit unit) {
        if (unit.side == 0 && unit.type2 != 11 && unit.type2 != 13) {
            byte oldGroup = -1;
            if (!(unit.variant == 0 || groupLeaders[unit.variant] != unit.packId())) {
                oldGroup = unit.variant;
                groupLeaders[unit.variant] = -1;
            }
            // Leaving the selected group also deselects the unit.
            if (selectedSlot == unit.variant) {
                unit.alerted = false;
            }
            unit.variant = 0;
            if (oldGroup != -1) {
                refreshGroup(oldGroup);
            }
        }
    }

    /**
     * Moves every selected (alerted) unit in slots 0-39 into group. A unit that led a different
     * group gives up that lead, and after the loop the group recorded last is given a new leader
     * by refreshGroup.
     */
    public static void setGroupOnSelection(int group) {
        byte oldGroup = -1;
        for (int index = 0; index < 40; index++) {
            if (entityActive[index] == 1) {
                // allocateEntities puts Unit objects in slots 0-39, which makes this cast hold.
                Unit unit = (Unit) entities[index];
                if (unit.alerted) {
                    if (!(group == unit.variant || unit.packId() != groupLeaders[unit.variant])) {
                        oldGroup = unit.variant;
                        groupLeaders[unit.variant] = -1;
                    }
                    setUnitGroup(unit, group);
                }
            }
        }
        if (oldGroup != -1) {
            refreshGroup(oldGroup);
        }
    }

    /**
     * Selects the side-0 units of group whose _flags lack bit 1024, deselects every other live
     * unit, and returns whether any was selected. Group 0 or -1 only sets selectedSlot to 0 and
     * leaves the alerted flags as they were.
     */
    public static boolean selectGroup(int group) {
        if (group == 0 || group == -1) {
            selectedSlot = 0;
            return false;
        }
        boolean found = false;
        for (int index = 0; index < 40; index++) {
            if (entityActive[index] == 1) {
                Unit unit = (Unit) entities[index];
                if (unit.variant == group && unit.side == 0 && (unit._flags & 1024) == 0) {
                    unit.alerted = true;
                    found = true;
                } else {
                    unit.alerted = false;
                }
            }
        }
        selectedSlot = group;
        return found;
    }

    /**
     * Returns -1 for no group, which findEntityByHandle turns into null.
     */
    static int getGroupLeader(int group) {
        if (group == -1 || group == 0) {
            return -1;
        }
        return groupLeaders[group];
    }

    /**
     * Makes the first living side-0 member in slot order the leader. If none is left and the group
     * is selected, selection falls back to 0.
     */
    static void refreshGroup(int group) {
        groupLeaders[group] = -1;
        for (int index = 0; index < 40; index++) {
            if (entityActive[index] == 1) {
                Unit unit = (Unit) entities[index];
                if (unit.variant == group && unit.side == 0 && unit.health > 0) {
                    groupLeaders[group] = unit.packId();
                    break;
                }
            }
        }
        if (groupLeaders[group] == -1 && selectedSlot == group) {
            selectedSlot = 0;
        }
    }

    /**
     * Creates a unit in a free slot 0-39, or returns null when all 40 are live. The unit first
     * gets AI mode 2 toward its own spawn point; a side-0 unit asked for group 1-4 then joins it,
     * leading it when the group has no live leader, or else being sent toward the leader.
     */
    static Unit spawnUnit(int type, int x, int y, int side, int dir, byte variant) {
        Unit unit = (Unit) createEntity(5);
        if (unit != null) {
            unit.type2 = (byte) type;
            unit.side = (byte) side;
            unit.posX = x;
            unit.posY = y;
            ((GameObject) unit).dir = (byte) dir;
            // Types 11 and 13 go into variant 4 whatever was asked.
            if (unit.type2 == 11 || unit.type2 == 13) {
                unit.variant = 4;
            } else {
                unit.variant = variant;
            }
            unit.level = 0;
            unit.applyTypeStats();
            unit.spawn();
            unit.setAiMode(2, -1, x, y);
            // The check uses the requested variant, so a type 11 or 13 unit asked for group 2
            // still looks up group 2's leader.
            if (variant > 0 && variant < 5 && side == 0) {
                Unit leader = (Unit) findEntityByHandle(getGroupLeader(variant));
                if (leader == null) {
                    groupLeaders[variant] = unit.packId();
                    leader = unit;
                }
                if (leader != unit) {
                    int targetX = leader.posX;
                    int targetY = leader.posY;
                    // With pathStep above 0 the follower heads for the first pair in the leader's
                    // pathData, times 8: (12, 5) becomes (96, 40).
                    if (leader.pathStep > 0) {
                        targetX = (leader.pathData[0] & 255) * 8;
                        targetY = (leader.pathData[1] & 255) * 8;
                    }
                    unit.setAiMode(2, -1, targetX, targetY);
                }
            }
        }
        return unit;
    }

    static void spawnEffect(int kind, int srcIndex, int targetIndex, int targetX, int targetY, int lifetime, int sfxId) {
        spawnEffectFull(kind, srcIndex, targetIndex, targetX, targetY, lifetime, sfxId, 0);
    }

    /**
     * Effects take one of slots 114-121 (type 105); when all eight are live nothing is created.
     */
    static void spawnEffectFull(int kind, int srcIndex, int targetIndex, int targetX, int targetY, int lifetime, int sfxId, int param) {
        GameObject fx = createEntity(105);
        if (fx != null) {
            fx.setup(srcIndex, targetIndex, targetX, targetY, lifetime, null, sfxId, 0);
        }
    }

    static GameObject spawnProjectile(int kind, int startX, int startY, int targetIndex, int spriteId, int speed) {
        return spawnProjectileAt(kind, startX, startY, targetIndex, spriteId, null, speed, 0);
    }

    /**
     * Also draws from the effect slots 114-121 and returns null when they are all live.
     */
    static GameObject spawnProjectileAt(int kind, int startX, int startY, int targetIndex, int spriteId, SdkString text, int offsetX, int offsetY) {
        GameObject proj = createEntity(105);
        if (proj != null) {
            proj.setup(kind, startX, startY, targetIndex, -1, text, offsetX, offsetY);
        }
        return proj;
    }

    /**
     * Picks the unit that turns finished items into units; updateBuildQueues passes the queue
     * index as primarySlot. A living unitSlots entry is used; for queue 0 a non-null unitSlots[3]
     * is the fallback, with no health check.
     */
    static Unit findProducer(int queueId, int primarySlot) {
        if (unitSlots[primarySlot] != null && unitSlots[primarySlot].health > 0) {
            return unitSlots[primarySlot];
        }
        if (primarySlot == 0 && unitSlots[3] != null) {
            return unitSlots[3];
        }
        return null;
    }

    /**
     * Builds the 122-slot pool: Unit objects in 0-39, plain GameObjects in 40-121. findFreeSlot
     * relies on these ranges, and other methods cast slots 0-39 to Unit.
     */
    static void allocateEntities() {
        entityActive = new byte[122];
        entities = new GameObject[122];
        for (int index = 0; index < 40; index++) {
            entities[index] = new Unit(index);
            entityActive[index] = 0;
        }
        for (int index = 40; index < 114; index++) {
            entities[index] = new GameObject(index);
            entityActive[index] = 0;
        }
        for (int index = 114; index < 122; index++) {
            entities[index] = new GameObject(index);
            entityActive[index] = 0;
        }
    }

    /**
     * Deactivates the whole pool: live units drop their target, and every other slot is reset
     * whether live or not.
     */
    static void tickEntities() {
        for (int index = 0; index < 40; index++) {
            if (entityActive[index] == 1) {
                entityActive[index] = 0;
                ((Unit) entities[index]).clearTarget();
            }
        }
        for (int index = 40; index < 114; index++) {
            entityActive[index] = 0;
            entities[index].reset();
        }
        for (int index = 114; index < 122; index++) {
            entityActive[index] = 0;
            entities[index].reset();
        }
    }

    /**
     * Maps a type to its slot range: 5 to 0-39, 105 to 114-121, 16 to 40-49, anything else to
     * 50-113; -1 when the range is full. In the last range a free slot that last held the same
     * type wins: with 50 free (last type 7) and 53 free (last type 9), type 9 gets 53 and type 8
     * gets 50.
     */
    static int findFreeSlot(int type) {
        int lastFree;
        int index;
        if (type == 5) {
            for (index = 0; index < 40; index++) {
                if (entityActive[index] == 0) {
                    return index;
                }
            }
            return -1;
        } else if (type == 105) {
            for (index = 114; index < 122; index++) {
                if (entityActive[index] == 0) {
                    return index;
                }
            }
            return -1;
        } else if (type == 16) {
            for (index = 40; index < 50; index++) {
                if (entityActive[index] == 0) {
                    return index;
                }
            }
            return -1;
        } else {
            lastFree = -1;
            for (index = 50; index < 114; index++) {
                if (entityActive[index] == 0) {
                    if (lastFree == -1) {
                        lastFree = index;
                    }
                    if (entities[index].type == type) {
                        return index;
                    }
                }
            }
            return lastFree;
        }
    }

    static GameObject getEntity(int index) {
        return entities[index];
    }

    /**
     * Handles keep the slot in the low 16 bits and the slot's indexHigh in the upper bits.
     * createEntity gives each new occupant an id from GameObject.nextId, so a handle kept after
     * its slot was reused with a different id no longer matches; it, negative handles and inactive
     * slots all yield null.
     */
    static GameObject findEntityByHandle(int handle) {
        if (handle < 0) {
            return null;
        }
        int index = handle & 65535;
        if (entityActive[index] != 1 || entities[index].indexHigh != (handle >> 16)) {
            return null;
        }
        return entities[index];
    }

    /**
     * Returns the first live entity whose team equals side, or null. side -1 gives null; type -1
     * matches any type, and for type 5 or -1 units in slots 0-39 are scanned before the other
     * slots.
     */
    static GameObject findEntityByType(int type, int side) {
        int index;
        if (side == -1) {
            return null;
        }
        if (type == -1 || type == 5) {
            for (index = 0; index < 40; index++) {
                if (entityActive[index] == 1 && entities[index].team == side) {
                    return entities[index];
                }
            }
        }
        for (index = 40; index < 122; index++) {
            if (entityActive[index] == 1 && entities[index].team == side && (type == -1 || entities[index].type == type)) {
                return entities[index];
            }
        }
        return null;
    }

    static void removeEntityByHandle(int handle) {
        removeEntity(findEntityByHandle(handle));
    }

    /**
     * Clears the camera target if it pointed here. For a side-1 unit in a group the script group's
     * first counter drops by one, never below 0. The slot is freed before tick runs, and an entity
     * that wrote a scenery node (_flags bit 4096) has it cleared.
     */
    static void removeEntity(GameObject entity) {
        if (entity != null) {
            int handle = entity.packId();
            short index = entity.index;
            if (Camera.targetEntity == handle) {
                Camera.targetEntity = -1;
            }
            if (entity.type == 5) {
                Unit unit = (Unit) entity;
                if (unit.variant > 0 && unit.side == 1) {
                    byte group = unit.variant;
                    if (ScriptEngine.groupState[group][0] > 0) {
                        ScriptEngine.groupState[group][0]--;
                    }
                }
            }
            entityActive[index] = 0;
            entity.tick();
            if ((entity._flags & 4096) != 0) {
                clearEntityPath(entity);
            }
        }
    }

    /**
     * Claims a free slot for type, or returns null. The fresh indexHigh makes old handles to this
     * slot stale; lastSpawnSlot records the slot.
     */
    static GameObject createEntity(int type) {
        int slot = findFreeSlot(type);
        if (slot < 0) {
            return null;
        }
        lastSpawnSlot = slot;
        GameObject entity = entities[slot];
        entity.indexHigh = GameObject.nextId();
        entity.setType(type);
        entityActive[slot] = 1;
        return entity;
    }

    /**
     * Example: type 13, side 1, team 2 gives index 2 * 18 + 16 + 1 = 53. Types other than 5 and 13
     * are ignored.
     */
    public static void incrementUnitCount(int type, int side, int team) {
        if (type == 5) {
            int[] iArr = unitCounts;
            int i = (team * 18) + (side + 0);
            iArr[i] = iArr[i] + 1;
        } else if (type == 13) {
            int[] iArr = unitCounts;
            int i = (team * 18) + (side + 16);
            iArr[i] = iArr[i] + 1;
        }
    }

    /**
     * Uses the same index rule as incrementUnitCount.
     */
    public static void decrementUnitCount(int type, int side, int team) {
        if (type == 5) {
            int[] iArr = unitCounts;
            int i = (team * 18) + (side + 0);
            iArr[i] = iArr[i] - 1;
        } else if (type == 13) {
            int[] iArr = unitCounts;
            int i = (team * 18) + (side + 16);
            iArr[i] = iArr[i] - 1;
        }
    }

    /**
     * Same index rule; any type but 5 and 13 returns -1.
     */
    public static int getUnitCount(int type, int side, int team) {
        if (type == 5) {
            return unitCounts[(team * 18) + (side + 0)];
        }
        if (type == 13) {
            return unitCounts[(team * 18) + (side + 16)];
        }
        return -1;
    }

    /**
     * Record types 0 and 1 in a level stream carry scenery nodes; see loadEntityRecord.
     */
    static boolean isTerrainSlot(int type) {
        return type == 0 || type == 1;
    }

    /**
     * Entities on layer (action) 0-2 with type 0 or 1; writeEntityPath bakes these into the tile
     * buffer instead of drawing them every frame.
     */
    static boolean isSmallUnit(GameObject entity) {
        if (entity.action > 2) {
            return false;
        }
        return entity.type == 0 || entity.type == 1;
    }

    /**
     * Stores one scenery node and appends it to its 64-pixel cell's list. Flag bits 0-2, 6 and 7
     * are kept (mask 199) and the layer goes in bits 3-5: layer 5 with flags 0x41 gives 0x69. Only
     * the offset inside the cell is kept, so x 130, y 70 stores (2, 6) in cell (2, 1), key
     * (mapTilesW + 2) * 2. Returns the link offset.
     */
    static int writePathNode(int x, int y, int spriteId, int frame, int flags, int layer) {
        int key = (layer & 7) << 3;
        int packedFlags = (flags & 199) | key;
        int offset = pathOffset;
        pathData[offset + 0] = (byte) (packedFlags & 255);
        pathData[offset + 1] = (byte) (x & 63);
        pathData[offset + 2] = (byte) (y & 63);
        pathData[offset + 3] = (byte) spriteId;
        pathData[offset + 4] = (byte) frame;
        pathOffset += 5;
        pathKey = (((y >> 6) * mapTilesW) + (x >> 6)) << 1;
        return linkPathNode(pathKey, offset);
    }

    /**
     * Gives an entity a scenery node so it is drawn through the cell lists. The slot index is
     * split over the sprite and frame bytes, and flag 128 tells drawPathNode to render the entity.
     * _flags bit 4096 keeps it out of collectDrawables; small units also get bit 8192 and node
     * flag 64, which puts them in the baked layer.
     */
    static int writeEntityPath(GameObject entity) {
        int index = entity.index;
        int spriteId = (index >> 8) & 255;
        int frame = index & 255;
        int flags = 128;
        entity._flags |= 4096;
        if (isSmallUnit(entity)) {
            entity._flags |= 8192;
            flags |= 64;
        }
        return writePathNode(entity.posX, entity.posY, spriteId, frame, flags, entity.action);
    }

    /**
     * Appends a link [next, data offset] at pathWriteOffset to the cell list whose head is at
     * keyIndex and tail at keyIndex + 1. For an empty cell both become the new link; otherwise the
     * old tail's next points to it. Returns the new link's offset.
     */
    static int linkPathNode(int keyIndex, int nodeOffset) {
        pathLinks[pathWriteOffset + 0] = (short) -1;
        pathLinks[pathWriteOffset + 1] = (short) nodeOffset;
        short lastIndex = pathLinks[keyIndex + 0];
        short tailIndex = pathLinks[keyIndex + 1];
        if (lastIndex == -1) {
            pathLinks[keyIndex + 0] = (short) pathWriteOffset;
        }
        if (tailIndex != -1) {
            pathLinks[tailIndex + 0] = (short) pathWriteOffset;
        }
        pathLinks[keyIndex + 1] = (short) pathWriteOffset;
        pathWriteOffset += 2;
        return pathWriteOffset - 2;
    }

    static void clearEntityPath(GameObject entity) {
        onPathRemoved(entity.index);
    }

    static void onPathRemoved(int index) {
    }

    /**
     * Type 0 carries only a node; type 1 creates an entity that then gets a node at its loaded
     * position.
     */
    static void loadEntityRecord(ResourceStream stream, int type) throws IOException {
        if (type == 0) {
            loadTileRecord(stream);
        } else {
            loadEntityFromStream(stream, type);
        }
    }

    /**
     * Record layout: a skipped short, x and y shorts, then sprite, frame, flags and layer bytes.
     * Layers 0-2 get flag 64 and are baked into the tile buffer; higher layers are depth-sorted
     * every frame.
     */
    static void loadTileRecord(ResourceStream stream) throws IOException {
        stream.readShort();
        short x = stream.readShort();
        short y = stream.readShort();
        int spriteId = stream.read();
        int frame = stream.read() & 255;
        int flags = stream.read() & 255;
        int layer = stream.read() & 255;
        if (layer <= 2) {
            flags |= 64;
        }
        writePathNode(x, y, spriteId, frame, flags, layer);
    }

    /**
     * The node is written after load because it takes posX, posY and action from the loaded
     * entity.
     */
    static void loadEntityFromStream(ResourceStream stream, int type) throws IOException {
        GameObject entity = createEntity(type);
        entity.load(stream);
        writeEntityPath(entity);
    }

    /**
     * Turns a pixel rectangle into the inclusive range of 64-pixel cells to scan, widened by 42 px
     * left, 35 up, 40 right and 60 down so nodes anchored just outside the rectangle are also
     * found; collectDrawables uses the same margins. Example: x 100, y 50, size 176 by 160 gives
     * cells 0-4 across and 0-4 down before clamping to the map.
     */
    static void setViewBounds(int x, int y, int width, int height) {
        viewMinX = (x - 42) >> 6;
        viewMinY = (y - 35) >> 6;
        viewMaxX = (x + width) + 40;
        viewMaxX >>= 6;
        viewMaxY = (y + height) + 60;
        viewMaxY >>= 6;
        if (viewMinX < 0) {
            viewMinX = 0;
        }
        if (viewMinY < 0) {
            viewMinY = 0;
        }
        if (viewMaxX >= mapTilesW) {
            viewMaxX = mapTilesW - 1;
        }
        if (viewMaxY >= mapTilesH) {
            viewMaxY = mapTilesH - 1;
        }
    }

    static void resetVisibleA() {
        visibleCountA = 0;
    }

    /**
     * Walks every cell list in the view range. With notSmall true it takes only nodes with flag
     * 64, keyed by layer in bits 16-18 above the data offset; with false only nodes without flag
     * 64, keyed by layer, world y and world x as collectDrawables keys entities, so paintWorld can
     * merge the two. The value packs cell row, cell column and data offset for drawPathNode.
     */
    static void collectVisible(boolean notSmall) {
        for (int cellY = viewMinY; cellY <= viewMaxY; cellY++) {
            for (int cellX = viewMinX; cellX <= viewMaxX; cellX++) {
                int cellIndex = ((cellY * mapTilesW) + cellX) * 2;
                short nodeOffset = pathLinks[cellIndex + 0];
                while (nodeOffset != -1) {
                    short dataOffset = pathLinks[nodeOffset + 1];
                    byte flags = pathData[dataOffset + 0];
                    int type = (flags >> 3) & 7;
                    int packedA;
                    if (notSmall && (flags & 64) != 0) {
                        packedA = ((type & 7) << 16) | dataOffset;
                    } else {
                        if (notSmall || (flags & 64) != 0) {
                            nodeOffset = pathLinks[nodeOffset + 0];
                            continue;
                        }
                        // World position is the cell origin plus the stored offset: cell x 2 with
                        // offset 2 gives 130.
                        int worldX = (cellX << 6) + pathData[dataOffset + 1];
                        packedA = ((type & 7) << 24) | ((((cellY << 6) + pathData[dataOffset + 2]) & 4095) << 12) | (worldX & 4095);
                    }
                    int packedB = ((cellY & 255) << 24) | ((cellX & 255) << 16) | (dataOffset & 65535);
                    visibleKeysA[visibleCountA] = packedA;
                    visibleValuesA[visibleCountA] = packedB;
                    visibleCountA++;
                    nodeOffset = pathLinks[nodeOffset + 0];
                }
            }
        }
    }

    /**
     * Draws the node whose offset is in packed's low 16 bits. Without flag 128 it draws a sprite
     * frame at the cell origin from packed plus the stored offset, minus the camera, with flag
     * bits 0-2 as the transform; notSmall true adds the view's 38-pixel screen offset. With flag
     * 128 it renders the entity whose slot is rebuilt from the sprite and frame bytes.
     */
    static void drawPathNode(SdkGraphics g, int packed, boolean notSmall) {
        int nodeOffset = packed & 65535;
        byte flags = pathData[nodeOffset + 0];
        byte spriteId = pathData[nodeOffset + 3];
        int frameIndex = pathData[nodeOffset + 4] & 255;
        if ((flags & 128) == 0) {
            int rowBase = ((packed >> 24) & 255) << 6;
            int drawX = (pathData[nodeOffset + 1] & 255) + (((packed >> 16) & 255) << 6) - Camera.camX;
            int drawY = (pathData[nodeOffset + 2] & 255) + rowBase - Camera.camY;
            if (notSmall) {
                drawX += 0;
                drawY += 38;
            }
            GameMidlet.sprites[spriteId].drawFrame(frameIndex, drawX, drawY, flags & 7);
        } else {
            getEntity(((spriteId & 255) << 8) | (frameIndex & 255)).render(g);
        }
    }

    static void resetDrawCount() {
        drawCount = 0;
    }

    /**
     * Gathers live entities inside the view widened by the setViewBounds margins. _flags bits 4096
     * and 8192 (12288) skip entities whose scenery node already draws them. The key holds layer
     * (action) in bits 24-26, y in 12-23 and x in 0-11.
     */
    static void collectDrawables() {
        GameMidlet.setRect(GameMidlet.cullRect, Camera.camX - 42, Camera.camY - 35, GameCallback.viewW + 42 + 40, GameCallback.viewH + 35 + 60);
        for (int index = 0; index < 122; index++) {
            if (entityActive[index] == 1) {
                GameObject entity = entities[index];
                if ((entity._flags & 12288) == 0 && GameMidlet.rectContainsPoint(GameMidlet.cullRect, entity.posX, entity.posY)) {
                    int sortKey = (((entity.action & 7) << 24) | ((entity.posY & 4095) << 12)) | (entity.posX & 4095);
                    drawKeys[drawCount] = sortKey;
                    drawIndices[drawCount] = index;
                    drawCount++;
                }
            }
        }
    }

    /**
     * Reads the level tables from resources 6-13 in a fixed order, plus the best score and two
     * 34-entry score tables into GameMidlet. statsE's 168 shorts are 8 rows of 21, one per level
     * 0-7, read by enterLevel through getStatE. An IO error is reported and the tables read so far
     * stay.
     */
    static void loadLevelStats() {
        try {
            statsA = ResourceStream.readBytes(6);
            ResourceStream levelStatsB = new ResourceStream(7);
            statsB = null;
            statsB = GameMidlet.readShortArray(levelStatsB, 544, statsB, 0);
            levelStatsB.close();
            statsC = ResourceStream.readBytes(8);
            System.gc();
            ResourceStream levelTableStream = new ResourceStream(9);
            statsD = null;
            statsD = GameMidlet.readShortArray(levelTableStream, 176, statsD, 0);
            levelTableStream.close();
            levelTableStream = new ResourceStream(10);
            statsE = null;
            statsE = GameMidlet.readShortArray(levelTableStream, 168, statsE, 0);
            levelTableStream.close();
            levelTableStream = new ResourceStream(11);
            GameMidlet.bestScore = GameMidlet.readIntValue(levelTableStream, GameMidlet.bestScore);
            levelTableStream.close();
            levelTableStream = new ResourceStream(12);
            GameMidlet.scoreTableA = GameMidlet.readIntArray(levelTableStream, 34, GameMidlet.scoreTableA, 0);
            levelTableStream.close();
            levelTableStream = new ResourceStream(13);
            GameMidlet.scoreTableB = GameMidlet.readIntArray(levelTableStream, 34, GameMidlet.scoreTableB, 0);
            levelTableStream.close();
            ResourceStream.purgeCache();
            System.gc();
        } catch (IOException ioException) {
            ErrorLog.report("IO exception while loading levels stats", ioException);
        }
    }

    /**
     * The getStat methods read row-major tables; row widths are 8, 34, 11 and 21.
     */
    public static int getStatA(int levelRow, int column) {
        return statsA[(levelRow * 8) + column];
    }

    public static int getStatB(int levelRow, int column) {
        return statsB[(levelRow * 34) + column];
    }

    public static int getStatD(int levelRow, int column) {
        return statsD[(levelRow * 11) + column];
    }

    public static int getStatE(int levelRow, int column) {
        return statsE[(levelRow * 21) + column];
    }

    /**
     * Ends a level and moves to screen 9 with 7 as the next screen; mode 1 saves settings first.
     * Mode 0 advances progress: stageIndex becomes currentLevel + 1, levels 0-2 raise unlockedA to
     * it, levels 3-6 raise unlockedB, and finishing level 3 raises unlockedB to at least 4. After
     * level 7 currentLevel and stageIndex become -1. Example: finishing level 1 gives stageIndex 2
     * and unlockedA at least 2.
     */
    static void setGameMode(int mode) {
        levelEnding = false;
        levelState = 0;
        stateChanged = false;
        GameMidlet.newGame = mode == 0;
        if (mode == 1) {
            GameMidlet.saveSettings();
        }
        if (GameMidlet.newGame) {
            if (currentLevel < 7) {
                GameMidlet.stageIndex = currentLevel + 1;
                if (currentLevel == 3 && GameMidlet.unlockedB < 4) {
                    GameMidlet.unlockedB = 4;
                }
                if (currentLevel < 3) {
                    if (GameMidlet.unlockedA < GameMidlet.stageIndex) {
                        GameMidlet.unlockedA = GameMidlet.stageIndex;
                    }
                } else if (currentLevel < 7 && GameMidlet.unlockedB < GameMidlet.stageIndex) {
                    GameMidlet.unlockedB = GameMidlet.stageIndex;
                }
                GameMidlet.saveSettings();
            } else {
                currentLevel = -1;
                GameMidlet.stageIndex = -1;
            }
        }
        GameMidlet.setScreen(9);
        GameMidlet.nextScreen = 7;
    }

    /**
     * Stores the truncated average position of the living units of side in targetX and targetY, or
     * -1 for both when none match. group -1 means the selected units; any other value matches on
     * variant. Example: units at (10, 20) and (31, 40) give (20, 30).
     */
    static void computeGroupCenter(int group, int side) {
        targetX = -1;
        targetY = -1;
        int matches = 0;
        int sumX = 0;
        int sumY = 0;
        for (int index = 0; index < 40; index++) {
            if (entityActive[index] == 1) {
                Unit unit = (Unit) entities[index];
                if (unit.side == side && unit.health > 0 && ((group == -1 && unit.alerted) || (group != -1 && unit.variant == group))) {
                    matches++;
                    sumX += unit.posX;
                    sumY += unit.posY;
                }
            }
        }
        if (matches > 0) {
            targetX = sumX / matches;
            targetY = sumY / matches;
        }
    }

    /**
     * For side 0 only: when BattleMenu.slotTable[index] lies in 0-10 it becomes 7 times column 0
     * of statsD row index.
     */
    static void recordStat(int side, int index) {
        if (side == 0 && BattleMenu.slotTable[index] <= 10 && BattleMenu.slotTable[index] >= 0) {
            BattleMenu.slotTable[index] = 7 * getStatD(index, 0);
        }
    }

    /**
     * spawnAlert, spawnBeacon and spawnRally take slots from the 50-113 range, then record
     * slotTable entries 1, 0 and 3 in that order.
     */
    static void spawnAlert(int side, int x, int y) {
        GameObject alert = createEntity(119);
        alert.setupAlert(side, x, y);
        recordStat(side, 1);
    }

    static void spawnBeacon(int side, int x, int y) {
        GameObject beacon = createEntity(111);
        beacon.setupBeacon(side, x, y);
        recordStat(side, 0);
    }

    static void spawnRally(int side, int x, int y) {
        GameObject rally = createEntity(106);
        rally.setupRally(side, x, y);
        recordStat(side, 3);
    }

    /**
     * Applies an effect to each live entity within a diamond, Manhattan distance strictly below
     * radius; type-13 objects with attrs[0] == 1 are exempt. Example: radius 20 reaches an entity
     * 12 across and 7 down (19) but not one 12 across and 8 down (20).
     */
    static void applyAreaEffect(int x, int y, int radius, int amount, int source, int effect) {
        for (int index = 0; index < 122; index++) {
            if (entityActive[index] == 1 && (entities[index].type != 13 || entities[index].attrs[0] != 1)) {
                GameObject entity = entities[index];
                if (Math.abs(entity.posX - x) + Math.abs(entity.posY - y) < radius) {
                    entity.applyEffect(amount, source, effect);
                }
            }
        }
    }

    /**
     * Runs the ending sequence started by startRound. State 1 ticks the screen until the countdown
     * reaches countdownMax and then enters 2; state 3 ticks until the countdown is 0 and returns
     * to normal play.
     */
    public static void updateState() {
        switch (levelState) {
            case 1:
                GameMidlet.tickScreen();
                if (GameMidlet.countdown >= GameMidlet.countdownMax) {
                    levelState = 2;
                }
                break;
            case 2:
                // Keeps simulating without painting until the state changes
                while (levelState == 2) {
                    try {
                        long now = GameMidlet.screen.getTime();
                        for (int index = 0; index < 8; index++) {
                            int[] iArr = slotTimers;
                            iArr[index] = (int) (iArr[index] + (now - lastFrameTime));
                        }
                        lastFrameTime = now;
                        BattleMenu.update();
                        GameMidlet.tutorials();
                        ScriptEngine.update();
                        Camera.update();
                        if (pauseFlag == 0) {
                            updateEntities();
                            elapsedTicks++;
                        }
                        GameObject.tickZones();
                        ScriptEngine.postUpdate();
                        if (GameMidlet.state == 4 || GameMidlet.state == 7) {
                            return;
                        }
                        // Once an update moves levelState off 2, the tile buffer is brought up to
                        // date and fadeTo(false, ...) starts before the loop ends;
                        // GameMidlet.state 4 or 7 leaves the method at once.
                        if (levelState != 2) {
                            updateScroll();
                            flushViewRect();
                            GameMidlet.fadeTo(false, 20, true);
                        }
                        stepPathing();
                    } catch (Exception ex) {
                        ErrorLog.report("Level update", ex);
                    }
                }
                break;
            case 3:
                GameMidlet.tickScreen();
                if (GameMidlet.countdown <= 0) {
                    levelState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the sequence only when levelEnding is set and play is normal, so repeated calls
     * during the sequence do nothing.
     */
    public static void startRound() {
        if (levelEnding && levelState == 0) {
            GameMidlet.fadeTo(true, 20, true);
            levelState = 1;
            stateChanged = true;
        }
    }

    public static void decayRallyTimers() {
        for (int index = 0; index < 4; index++) {
            if (rallyTimers[index] > 0) {
                rallyTimers[index] = rallyTimers[index] - 1;
            }
        }
    }

    /**
     * Advances all four queues once per frame. A record with amount and active flag above 0 loses
     * 4 per frame, as does its type's queueCosts entry; queue 2 never advances here. At 0 or below
     * the record is parked at 0, inactive, and the next of its type is activated; a parked record
     * is turned into a unit by the producer, then freed. Example: 10 goes 6, 2, then 0 on the
     * third frame, and spawns on the fourth.
     */
    public static void updateBuildQueues() {
        // idleBuilders counts queue-0 records that are finished but have no producer this frame.
        idleBuilders = 0;
        for (int queueIndex = 0; queueIndex < 4; queueIndex++) {
            for (int slot = 0; slot < 160; slot++) {
                int baseIndex = slot * 4;
                boolean working = buildQueues[queueIndex][baseIndex + 1] > 0 && buildQueues[queueIndex][baseIndex + 3] > 0;
                if (working) {
                    if (queueIndex != 2) {
                        if (queueCooldowns[queueIndex] <= 0 && (!holdFormation || queueIndex != 0)) {
                            buildQueues[queueIndex][baseIndex + 1] = buildQueues[queueIndex][baseIndex + 1] - 4;
                            queueCosts[queueIndex][buildQueues[queueIndex][baseIndex + 0]] = queueCosts[queueIndex][buildQueues[queueIndex][baseIndex + 0]] - 4;
                            if (buildQueues[queueIndex][baseIndex + 1] <= 0) {
                                buildQueues[queueIndex][baseIndex + 1] = 0;
                                buildQueues[queueIndex][baseIndex + 3] = -1;
                                int itemType = buildQueues[queueIndex][baseIndex + 0];
                                queueCounts[queueIndex][itemType] = queueCounts[queueIndex][itemType] - 1;
                                // Other records of this type wait; the first by slot index gets
                                // the active flag and its amount as the cost, and a later slot can
                                // already advance in this same pass.
                                if (queueCounts[queueIndex][itemType] > 0) {
                                    // Start the next queued item of the same type
                                    for (int other = 0; other < 160; other++) {
                                        int otherBase = other * 4;
                                        if (buildQueues[queueIndex][otherBase + 1] > 0 && buildQueues[queueIndex][otherBase + 0] == itemType) {
                                            buildQueues[queueIndex][otherBase + 3] = 1;
                                            queueCosts[queueIndex][itemType] = buildQueues[queueIndex][otherBase + 1];
                                            break;
                                        }
                                    }
                                } else {
                                    // -1 in queueCosts means nothing of this type is in progress.
                                    queueCosts[queueIndex][itemType] = -1;
                                }
                            }
                        } else {
                            buildQueues[queueIndex][baseIndex + 1] = 0;
                        }
                    }
                } else if (buildQueues[queueIndex][baseIndex + 1] == 0) {
                    Unit producer = findProducer(slot, queueIndex);
                    if (producer != null) {
                        int itemType2 = buildQueues[queueIndex][baseIndex + 0];
                        int side = buildQueues[queueIndex][baseIndex + 2];
                        producer.spawnChild(itemType2, side);
                        // -1 frees the record for enqueueBuild.
                        buildQueues[queueIndex][baseIndex + 1] = -1;
                        if (queueIndex == 0) {
                            buildingCount--;
                        }
                        ErrorLog.info(new StringBuffer().append(" Finished building unit at slot ").append(slot).toString());
                    } else if (queueIndex == 0) {
                        idleBuilders++;
                    }
                }
            }
            if (queueCooldowns[queueIndex] > 0) {
                queueCooldowns[queueIndex] = queueCooldowns[queueIndex] - 1;
            }
        }
    }

    /**
     * The timer length comes from statsD row 2 column 6; recordStat takes group as its side, so
     * only group 0 changes slotTable.
     */
    static void startRallyTimer(int group) {
        rallyTimers[group] = getStatD(2, 6);
        recordStat(group, 2);
    }

    /**
     * Checks one ninth of the map: regions 1-9 cut it into a 3 by 3 grid, row by row, with
     * inclusive edges, so a point on a border counts for both neighbours. Example: a 360 by 240
     * map makes region 5 span x 120-240 and y 80-160. Other region values leave the area as the
     * single point (0, 0).
     */
    static boolean canPlaceBuilding(int region, int siteMode, int side) {
        int rx = 0;
        int ry = 0;
        int lx = 0;
        int ly = 0;
        switch (region) {
            case 1:
                rx = 0;
                ry = 0;
                lx = mapPixelWidth / 3;
                ly = mapPixelHeight / 3;
                break;
            case 2:
                rx = mapPixelWidth / 3;
                ry = 0;
                lx = (mapPixelWidth * 2) / 3;
                ly = mapPixelHeight / 3;
                break;
            case 3:
                rx = (mapPixelWidth * 2) / 3;
                ry = 0;
                lx = mapPixelWidth;
                ly = mapPixelHeight / 3;
                break;
            case 4:
                rx = 0;
                ry = mapPixelHeight / 3;
                lx = mapPixelWidth / 3;
                ly = (mapPixelHeight * 2) / 3;
                break;
            case 5:
                rx = mapPixelWidth / 3;
                ry = mapPixelHeight / 3;
                lx = (mapPixelWidth * 2) / 3;
                ly = (mapPixelHeight * 2) / 3;
                break;
            case 6:
                rx = (mapPixelWidth * 2) / 3;
                ry = mapPixelHeight / 3;
                lx = mapPixelWidth;
                ly = (mapPixelHeight * 2) / 3;
                break;
            case 7:
                rx = 0;
                ry = (mapPixelHeight * 2) / 3;
                lx = mapPixelWidth / 3;
                ly = mapPixelHeight;
                break;
            case 8:
                rx = mapPixelWidth / 3;
                ry = (mapPixelHeight * 2) / 3;
                lx = (mapPixelWidth * 2) / 3;
                ly = mapPixelHeight;
                break;
            case 9:
                rx = (mapPixelWidth * 2) / 3;
                ry = (mapPixelHeight * 2) / 3;
                lx = mapPixelWidth;
                ly = mapPixelHeight;
                break;
            default:
                break;
        }
        // Units without _flags bit 16 decide first: with side -1 any such unit in the region
        // refuses; otherwise at least one unit of side must be inside.
        int sameTeamHits = 0;
        for (int index = 0; index < 40; index++) {
            if (entityActive[index] == 1 && (((Unit) entities[index])._flags & 16) == 0 && ((Unit) entities[index]).posX >= rx && ((Unit) entities[index]).posX <= lx && ((Unit) entities[index]).posY >= ry && ((Unit) entities[index]).posY <= ly) {
                if (side == -1) {
                    return false;
                }
                if (((Unit) entities[index]).side == side) {
                    sameTeamHits++;
                }
            }
        }
        if (side != -1 && sameTeamHits == 0) {
            return false;
        }
        // Then type-13 objects with attrs[0] == 0 in the region: siteMode 0 refuses if any exist,
        // a siteMode above 1 needs at least one, and siteMode 1 ignores them.
        boolean blocked = false;
        for (int index = 40; index < 114; index++) {
            if (entityActive[index] == 1 && entities[index].type == 13 && entities[index].attrs[0] == 0 && entities[index].posX >= rx && entities[index].posX <= lx && entities[index].posY >= ry && entities[index].posY <= ly) {
                if (siteMode == 0) {
                    return false;
                }
                blocked = true;
            }
        }
        if (siteMode > 1 && !blocked) {
            return false;
        }
        return true;
    }

    /**
     * Puts an order into the first free record (amount -1); with all 160 taken the order is
     * dropped. amount is charged at once, to resourceA for queue 0 and resourceB for queue 1. The
     * first record of a type starts active and sets its cost; later ones wait with flag -1 until
     * updateBuildQueues activates them.
     */
    static void enqueueBuild(int itemType, int queueIndex, int amount, int param) {
        for (int index = 0; index < 160; index++) {
            int baseIndex = index * 4;
            if (buildQueues[queueIndex][baseIndex + 1] == -1) {
                buildQueues[queueIndex][baseIndex + 0] = itemType;
                buildQueues[queueIndex][baseIndex + 1] = amount;
                buildQueues[queueIndex][baseIndex + 2] = param;
                queueCounts[queueIndex][itemType] = queueCounts[queueIndex][itemType] + 1;
                if (queueIndex == 0) {
                    buildingCount++;
                    resourceA -= amount;
                } else if (queueIndex == 1) {
                    resourceB -= amount;
                }
                if (queueCounts[queueIndex][itemType] == 1) {
                    queueCosts[queueIndex][itemType] = amount;
                    buildQueues[queueIndex][baseIndex + 3] = 1;
                } else {
                    buildQueues[queueIndex][baseIndex + 3] = -1;
                }
                return;
            }
        }
    }

    /**
     * Kinds 0, 1 and 3 spawn a beacon, alert or rally; any other kind does nothing.
     */
    static void queueCostRecord(int kind, int x, int y, int side) {
        switch (kind) {
            case 0:
                spawnBeacon(side, x, y);
                return;
            case 1:
                spawnAlert(side, x, y);
                return;
            case 3:
                spawnRally(side, x, y);
                return;
            default:
                return;
        }
    }

    static void releaseTileData() {
        tileIndices = null;
        tileData = null;
        collisionData = null;
        System.gc();
    }

    /**
     * Reads a tile map: a byte choosing the sprite set through GameMidlet.tileSetIds, a byte count
     * of frame-number shorts, width and height in 12-pixel tiles, then two bytes per tile, tile id
     * and draw flags. Example: 40 by 30 tiles make 480 by 360 pixels and, rounded up, 8 by 6 cells
     * of 64 pixels.
     */
    static void loadTileMap(int resourceId) {
        try {
            ResourceStream stream = new ResourceStream(resourceId);
            tileSetId = GameMidlet.tileSetIds[stream.read()];
            tileIndexCount = stream.read() & 255;
            tileIndices = new short[tileIndexCount];
            for (int index = 0; index < tileIndexCount; index++) {
                tileIndices[index] = stream.readShort();
            }
            tilesPerRow = stream.read() & 255;
            tilesPerCol = stream.read() & 255;
            tileCount = tilesPerRow * tilesPerCol;
            mapPixelWidth = tilesPerRow * 12;
            mapPixelHeight = tilesPerCol * 12;
            mapTilesW = (mapPixelWidth + 64) - 1;
            mapTilesW >>= 6;
            mapTilesH = (mapPixelHeight + 64) - 1;
            mapTilesH >>= 6;
            tileData = GameMidlet.readShortArrayBytes(stream, tileCount << 1, (byte[]) null, 0);
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ErrorLog.report("Exception on LoadTileMap:", ex);
        }
    }

    static void releaseCollisionMap() {
        collisionData = null;
        System.gc();
    }

    /**
     * Reads the collision grid in 8-pixel cells: two skipped shorts, width and height bytes, then
     * 4-bit values packed two per byte, low nibble first. Each row starts on a fresh byte, so an
     * odd width leaves the last high nibble unused. Example: a 3-wide row from bytes 0x21 and 0x03
     * gives cells 1, 2, 3. The search later uses bit 7 as a visited mark.
     */
    static void loadCollisionMap(int resourceId) {
        try {
            ResourceStream stream = new ResourceStream(resourceId);
            stream.readShort();
            stream.readShort();
            collisionW = stream.read() & 255;
            collisionH = stream.read() & 255;
            collisionSize = collisionW * collisionH;
            collisionData = new byte[collisionSize];
            int rowOffset = 0;
            int value = 0;
            // Two 4-bit cells per byte, low nibble first
            for (int row = 0; row < collisionH; row++) {
                boolean readNext = true;
                for (int col = 0; col < collisionW; col++) {
                    if (readNext) {
                        value = stream.read();
                    }
                    readNext = !readNext;
                    collisionData[rowOffset + col] = (byte) (value & 15);
                    value >>= 4;
                }
                rowOffset += collisionW;
            }
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ErrorLog.report("Exception on LoadCollisionMap:", ex);
        }
    }

    /**
     * tileX and tileY are taken as pixels and divided by 8 into collision cells. Outside the map
     * the result is 15, and bit 7, the search's visited mark, is masked off.
     */
    static int collisionAtTile(int tileX, int tileY) {
        if (tileX < 0 || tileY < 0 || tileX >= mapPixelWidth || tileY >= mapPixelHeight) {
            return 15;
        }
        return collisionData[((tileY / 8) * collisionW) + (tileX / 8)] & 127;
    }

    /**
     * Same lookup for cell coordinates; outside the grid it reports 15.
     */
    static int collisionAtCell(int cellX, int cellY) {
        if (cellX < 0 || cellY < 0 || cellX >= collisionW || cellY >= collisionH) {
            return 15;
        }
        return collisionData[(cellY * collisionW) + cellX] & 127;
    }

    /**
     * Walks a Bresenham line over collision cells and fails at the first cell above threshold.
     * Given objects replace the coordinates with their cell position. Steep lines swap axes and
     * the ends are swapped so x rises; the far end cell is not tested, so (0, 0) to (4, 2) checks
     * (0, 0), (1, 0), (2, 1) and (3, 1).
     */
    static boolean hasLineOfSight(GameObject obj1, GameObject obj2, int threshold, int x0, int y0, int x1, int y1) {
        if (obj1 != null) {
            x0 = obj1.posX / 8;
            y0 = obj1.posY / 8;
        }
        if (obj2 != null) {
            x1 = obj2.posX / 8;
            y1 = obj2.posY / 8;
        }
        boolean steep = Math.abs(y0 - y1) > Math.abs(x0 - x1);
        int swap;
        if (steep) {
            swap = x0;
            x0 = y0;
            y0 = swap;
            swap = x1;
            x1 = y1;
            y1 = swap;
        }
        if (x0 > x1) {
            swap = x0;
            x0 = x1;
            x1 = swap;
            swap = y0;
            y0 = y1;
            y1 = swap;
        }
        int deltaX = x1 - x0;
        int deltaY = Math.abs(y1 - y0);
        int error = deltaX / 2;
        int stepSign = y0 < y1 ? 1 : -1;
        int currentY = y0;
        int cellIndex;
        int stepY;
        // cellIndex walks the grid directly: on a steep line the loop axis is grid y, so each loop
        // step adds collisionW and each minor step adds 1.
        if (steep) {
            cellIndex = (x0 * collisionW) + currentY;
            stepY = stepSign;
        } else {
            cellIndex = (currentY * collisionW) + x0;
            stepY = stepSign * collisionW;
        }
        for (int currentX = x0; currentX < x1; currentX++) {
            boolean skip = false;
            // Cells covered by either building endpoint do not block the line
            if (obj1 != null && obj1.type == 13) {
                // Elements 0 and 2 of the rectangle bound x and 1 and 3 bound y, in pixels; with
                // swapped axes currentY is compared with the x bounds.
                int[] rect = obj1.getScreenRect();
                if (steep) {
                    if (currentY >= rect[0] / 8 && currentY <= rect[2] / 8 && currentX >= rect[1] / 8 && currentX <= rect[3] / 8) {
                        skip = true;
                    }
                } else if (currentX >= rect[0] / 8 && currentX <= rect[2] / 8 && currentY >= rect[1] / 8 && currentY <= rect[3] / 8) {
                    skip = true;
                }
            }
            if (obj2 != null && obj2.type == 13) {
                int[] rect2 = obj2.getScreenRect();
                if (steep) {
                    if (currentY >= rect2[0] / 8 && currentY <= rect2[2] / 8 && currentX >= rect2[1] / 8 && currentX <= rect2[3] / 8) {
                        skip = true;
                    }
                } else if (currentX >= rect2[0] / 8 && currentX <= rect2[2] / 8 && currentY >= rect2[1] / 8 && currentY <= rect2[3] / 8) {
                    skip = true;
                }
            }
            if (!skip && collisionData[cellIndex] > threshold) {
                return false;
            }
            error -= deltaY;
            if (error < 0) {
                currentY += stepSign;
                error += deltaX;
                cellIndex += stepY;
            }
            if (steep) {
                cellIndex += collisionW;
            } else {
                cellIndex++;
            }
        }
        return true;
    }

    /**
     * Looks for a passable cell (value 4 or less) and leaves it in hitX, hitY. Order: the start
     * cell, its eight neighbours from a random direction, then diamond rings of Manhattan distance
     * 2 up to maxRadius - 1, skipping column 0 and row 0. Returns false when the start is outside
     * the grid or nothing is found; maxRadius 7 searches rings 2-6.
     */
    static boolean findFreeTile(int startCellX, int startCellY, int maxRadius) {
        boolean ok = true;
        if (startCellX < 0 || startCellX >= collisionW) {
            ok = false;
        }
        if (startCellY < 0 || startCellY >= collisionH) {
            ok = false;
        }
        if (!ok) {
            return false;
        }
        hitX = startCellX;
        hitY = startCellY;
        int startIndex = (startCellY * collisionW) + startCellX;
        if (collisionData[startIndex] <= 4) {
            return true;
        }
        int dir = GameMidlet.nextRandomBits() & 7;
        for (int index = 0; index < 8; index++) {
            if (collisionAtCell(startCellX + dirDX[dir], startCellY + dirDY[dir]) <= 4) {
                hitX = startCellX + dirDX[dir];
                hitY = startCellY + dirDY[dir];
                return true;
            }
            dir = (dir + 1) & 7;
        }
        for (int ring = 2; ring < maxRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                if (startCellX + dx >= 1 && startCellX + dx <= collisionW - 1) {
                    for (int dy = -ring; dy <= ring; dy++) {
                        if (startCellY + dy >= 1 && startCellY + dy <= collisionH - 1 && Math.abs(dx) + Math.abs(dy) == ring && collisionAtCell(startCellX + dx, startCellY + dy) <= 4) {
                            hitX = startCellX + dx;
                            hitY = startCellY + dy;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    static void initViewRect() {
        GameMidlet.captureRect(viewRect);
    }

    /**
     * When viewDirty is set, redraws the world area in viewRect into the tile buffer, then takes
     * viewRect again through captureRect. updateLevel calls it right after updateScroll, so the
     * buffer position is current.
     */
    static void flushViewRect() {
        if (viewDirty) {
            viewDirty = false;
            drawRegion(viewRect[0], viewRect[1], viewRect[2] - viewRect[0], viewRect[3] - viewRect[1], false);
            GameMidlet.captureRect(viewRect);
        }
    }

    /**
     * Keeps the wrapping tile buffer covering the camera. The buffer holds viewCols by viewRows
     * tiles from map tile (scrollTileX, scrollTileY); when the camera passes an edge only the
     * newly exposed columns or rows are drawn, at buffer positions that wrap around. A jump of a
     * full buffer width or height sets scrollAtEdge, and the final block redraws everything.
     */
    static void updateScroll() {
        int dx;
        int dy;
        int runLength;
        if (!scrollAtEdge) {
            // dx is how far the camera's left edge lies right of the buffer's first column, in
            // pixels.
            dx = Camera.camX - (scrollTileX * 12);
            if (dx < 0) {
                // Columns needed, rounded up: camX 100 with scrollTileX 9 gives dx -8 and (11 + 8)
                // / 12 = 1 column.
                dx = (11 - dx) / 12;
                if (dx >= GameCallback.viewCols) {
                    scrollAtEdge = true;
                } else {
                    ringOffsetX -= dx;
                    scrollTileX -= dx;
                    // The ring origin went below 0, so the new columns split. Example: viewCols
                    // 16, ringOffsetX 1, three new columns: buffer column 0 gets old scrollTileX -
                    // 1, and columns 14 and 15 get old scrollTileX - 3 and - 2.
                    if (ringOffsetX < 0) {
                        runLength = dx + ringOffsetX;
                        if (runLength != 0) {
                            drawStripV(0, runLength, scrollTileX - ringOffsetX);
                        }
                        ringOffsetX += GameCallback.viewCols;
                        drawStripV(ringOffsetX, dx - runLength, scrollTileX);
                    } else {
                        drawStripV(ringOffsetX, dx, scrollTileX);
                    }
                }
            } else if (dx > GameCallback.viewPxW - GameCallback.viewW) {
                dx = (((dx - (GameCallback.viewPxW - GameCallback.viewW)) + 11) / 12);
                if (dx >= GameCallback.viewCols) {
                    scrollAtEdge = true;
                } else {
                    runLength = ringOffsetX + dx;
                    runLength -= GameCallback.viewCols;
                    if (runLength >= 0) {
                        drawStripV(ringOffsetX, GameCallback.viewCols - ringOffsetX, scrollTileX + GameCallback.viewCols);
                        if (runLength != 0) {
                            drawStripV(0, runLength, ((scrollTileX + GameCallback.viewCols) + GameCallback.viewCols) - ringOffsetX);
                        }
                        ringOffsetX = runLength;
                    } else {
                        drawStripV(ringOffsetX, dx, scrollTileX + GameCallback.viewCols);
                        ringOffsetX += dx;
                    }
                    scrollTileX += dx;
                }
            }
        }
        // Rows are handled after columns, and drawStripH reads the ringOffsetX the column update
        // left.
        if (!scrollAtEdge) {
            dy = Camera.camY - (scrollTileY * 12);
            if (dy < 0) {
                dy = (11 - dy) / 12;
                if (dy >= GameCallback.viewRows) {
                    scrollAtEdge = true;
                } else {
                    ringOffsetY -= dy;
                    scrollTileY -= dy;
                    if (ringOffsetY < 0) {
                        runLength = dy + ringOffsetY;
                        if (runLength != 0) {
                            drawStripH(0, runLength, scrollTileY - ringOffsetY);
                        }
                        ringOffsetY += GameCallback.viewRows;
                        drawStripH(ringOffsetY, dy - runLength, scrollTileY);
                    } else {
                        drawStripH(ringOffsetY, dy, scrollTileY);
                    }
                }
            } else if (dy > GameCallback.viewPxH - GameCallback.viewH) {
                dy = (((dy - (GameCallback.viewPxH - GameCallback.viewH)) + 11) / 12);
                if (dy >= GameCallback.viewRows) {
                    scrollAtEdge = true;
                } else {
                    runLength = ringOffsetY + dy;
                    runLength -= GameCallback.viewRows;
                    if (runLength >= 0) {
                        drawStripH(ringOffsetY, GameCallback.viewRows - ringOffsetY, scrollTileY + GameCallback.viewRows);
                        if (runLength != 0) {
                            drawStripH(0, runLength, ((scrollTileY + GameCallback.viewRows) + GameCallback.viewRows) - ringOffsetY);
                        }
                        ringOffsetY = runLength;
                    } else {
                        drawStripH(ringOffsetY, dy, scrollTileY + GameCallback.viewRows);
                        ringOffsetY += dy;
                    }
                    scrollTileY += dy;
                }
            }
        }
        // Full rebuild: the buffer starts at the camera's tile, held back so it does not run past
        // the map's last tile, with the ring reset to 0.
        if (scrollAtEdge) {
            scrollAtEdge = false;
            scrollTileX = Camera.camX / 12;
            if (scrollTileX > tilesPerRow - GameCallback.viewCols) {
                scrollTileX = tilesPerRow - GameCallback.viewCols;
            }
            scrollTileY = Camera.camY / 12;
            if (scrollTileY > tilesPerCol - GameCallback.viewRows) {
                scrollTileY = tilesPerCol - GameCallback.viewRows;
            }
            ringOffsetX = 0;
            ringOffsetY = 0;
            drawTileBlock(0, 0, GameCallback.viewCols, GameCallback.viewRows, scrollTileX, scrollTileY);
        }
    }

    /**
     * Redraws a world rectangle into the tile buffer. With onlyTiles true it is clipped to the
     * camera view and drawn at view-relative positions. With false it is clipped to the map area
     * the buffer holds and mapped into the ring, which can split it at the wrap seams into up to
     * four rectangles.
     */
    static void drawRegion(int worldX, int worldY, int width, int height, boolean onlyTiles) {
        int x1 = worldX;
        int y1 = worldY;
        int x2 = worldX + width;
        int y2 = worldY + height;
        if (onlyTiles) {
            if (x1 < Camera.camX) {
                x1 = Camera.camX;
            }
            if (x2 > Camera.camX + GameCallback.viewW) {
                x2 = Camera.camX + GameCallback.viewW;
            }
            if (x2 - x1 <= 0) {
                return;
            }
            if (y1 < Camera.camY) {
                y1 = Camera.camY;
            }
            if (y2 > Camera.camY + GameCallback.viewH) {
                y2 = Camera.camY + GameCallback.viewH;
            }
            if (y2 - y1 <= 0) {
                return;
            }
            drawTileRect(x1 - Camera.camX, y1 - Camera.camY, x2 - x1, y2 - y1, x1, y1, onlyTiles);
        } else {
            int bufferX = scrollTileX * 12;
            int bufferY = scrollTileY * 12;
            int ringX = ringOffsetX * 12;
            int ringY = ringOffsetY * 12;
            int vx = GameCallback.viewPxW;
            int vy = GameCallback.viewPxH;
            if (x1 < bufferX) {
                x1 = bufferX;
            }
            if (x2 > bufferX + vx) {
                x2 = bufferX + vx;
            }
            if (x2 - x1 <= 0) {
                return;
            }
            if (y1 < bufferY) {
                y1 = bufferY;
            }
            if (y2 > bufferY + vy) {
                y2 = bufferY + vy;
            }
            if (y2 - y1 <= 0) {
                return;
            }
            // The tile buffer wraps around, so a region may split into up to four parts
            int primarySrcX = x1 + ringX - bufferX;
            // Example: viewPxW 192, ring offset 48 px, buffer start 120, region at x 240 wide 40:
            // source x 168, 24 columns fit before the seam and the last 16 go to buffer x 0 for
            // world x 264.
            int secondarySrcX = primarySrcX - vx;
            if (secondarySrcX < 0) {
                secondarySrcX = 0;
            }
            int regionWidth = x2 - x1;
            int primaryWidth = vx - primarySrcX;
            if (primaryWidth > regionWidth) {
                primaryWidth = regionWidth;
            }
            int secondaryWidth = regionWidth - primaryWidth;
            if (secondaryWidth > regionWidth) {
                secondaryWidth = regionWidth;
            }
            int secondaryDstX = x1 + regionWidth - secondaryWidth;
            int primarySrcY = y1 + ringY - bufferY;
            int secondarySrcY = primarySrcY - vy;
            if (secondarySrcY < 0) {
                secondarySrcY = 0;
            }
            int regionHeight = y2 - y1;
            int primaryHeight = vy - primarySrcY;
            if (primaryHeight > regionHeight) {
                primaryHeight = regionHeight;
            }
            int secondaryHeight = regionHeight - primaryHeight;
            if (secondaryHeight > regionHeight) {
                secondaryHeight = regionHeight;
            }
            int secondaryDstY = y1 + regionHeight - secondaryHeight;
            if (primaryWidth > 0) {
                if (primaryHeight > 0) {
                    drawTileRect(primarySrcX, primarySrcY, primaryWidth, primaryHeight, x1, y1, onlyTiles);
                }
                if (secondaryHeight > 0) {
                    drawTileRect(primarySrcX, secondarySrcY, primaryWidth, secondaryHeight, x1, secondaryDstY, onlyTiles);
                }
            }
            if (secondaryWidth > 0) {
                if (primaryHeight > 0) {
                    drawTileRect(secondarySrcX, primarySrcY, secondaryWidth, primaryHeight, secondaryDstX, y1, onlyTiles);
                }
                if (secondaryHeight > 0) {
                    drawTileRect(secondarySrcX, secondarySrcY, secondaryWidth, secondaryHeight, secondaryDstX, secondaryDstY, onlyTiles);
                }
            }
        }
    }

    /**
     * Draws length buffer columns from ring0 with map columns from tile0 over the full height.
     * With wrapped rows, buffer rows 0 to ringOffsetY - 1 hold the bottom map rows and the rest
     * the top ones, so two blocks are drawn.
     */
    private static void drawStripV(int ring0, int length, int tile0) {
        if (ringOffsetY > 0) {
            drawTileBlock(ring0, 0, length, ringOffsetY, tile0, (scrollTileY + GameCallback.viewRows) - ringOffsetY);
            drawTileBlock(ring0, ringOffsetY, length, GameCallback.viewRows - ringOffsetY, tile0, scrollTileY);
            return;
        }
        drawTileBlock(ring0, 0, length, GameCallback.viewRows, tile0, scrollTileY);
    }

    /**
     * Row counterpart of drawStripV, split at ringOffsetX.
     */
    private static void drawStripH(int ring0, int length, int tile0) {
        if (ringOffsetX > 0) {
            drawTileBlock(0, ring0, ringOffsetX, length, (scrollTileX + GameCallback.viewCols) - ringOffsetX, tile0);
            drawTileBlock(ringOffsetX, ring0, GameCallback.viewCols - ringOffsetX, length, scrollTileX, tile0);
            return;
        }
        drawTileBlock(0, ring0, GameCallback.viewCols, length, scrollTileX, tile0);
    }

    /**
     * Draws colCount by rowCount map tiles from (firstCol, firstRow) at buffer tile position
     * (ring0, ring1), clipped to that block, then has drawTileRegion lay baked scenery over it.
     * Single columns and rows take their own shorter loops.
     */
    private static void drawTileBlock(int ring0, int ring1, int colCount, int rowCount, int firstCol, int firstRow) {
        int screenX0 = ring0 * 12;
        int screenY0 = ring1 * 12;
        int colCount2 = colCount * 12;
        int rowCount2 = rowCount * 12;
        int firstCol2 = firstCol * 12;
        int firstRow2 = firstRow * 12;
        tileCanvas.setClip(screenX0, screenY0, colCount2, rowCount2);
        // Sprite.beginFrame gets tileCanvas before drawTile or paintBorders draws any frame.
        Sprite.beginFrame(tileCanvas);
        if (colCount == 1) {
            int endY = screenY0 + rowCount2;
            int tileIndex = firstCol + (firstRow * tilesPerRow);
            for (int y = screenY0; y < endY; y += 12) {
                drawTile(tileIndex, screenX0, y);
                tileIndex += tilesPerRow;
            }
        } else if (rowCount == 1) {
            int endX = screenX0 + colCount2;
            int tileIndex2 = firstCol + (firstRow * tilesPerRow);
            for (int x = screenX0; x < endX; x += 12) {
                drawTile(tileIndex2, x, screenY0);
                tileIndex2++;
            }
        } else {
            int screenX12 = screenX0 + colCount2;
            int screenY12 = screenY0 + rowCount2;
            int rowBaseIndex = firstCol + (firstRow * tilesPerRow);
            for (int y2 = screenY0; y2 < screenY12; y2 += 12) {
                int tileIndex3 = rowBaseIndex;
                for (int x2 = screenX0; x2 < screenX12; x2 += 12) {
                    drawTile(tileIndex3, x2, y2);
                    tileIndex3++;
                }
                rowBaseIndex += tilesPerRow;
            }
        }
        drawTileRegion(screenX0, screenY0, colCount2, rowCount2, firstCol2, firstRow2);
    }

    /**
     * Draws the world area from (worldX, worldY) into the buffer at (destX, destY). Areas above
     * 1728 square pixels, 12 tiles, are halved along the longer side until they fit: 96 by 48
     * becomes two 48 by 48, each split into two 48 by 24. Tiles start on the 12-pixel grid,
     * possibly left of and above dest, and the clip trims them.
     */
    private static void drawTileRect(int destX, int destY, int width, int height, int worldX, int worldY, boolean onlyTiles) {
        if (width * height > 1728) {
            if (width > height) {
                drawTileRect(destX, destY, width >> 1, height, worldX, worldY, onlyTiles);
                drawTileRect(destX + (width >> 1), destY, width - (width >> 1), height, worldX + (width >> 1), worldY, onlyTiles);
            } else {
                drawTileRect(destX, destY, width, height >> 1, worldX, worldY, onlyTiles);
                drawTileRect(destX, destY + (height >> 1), width, height - (height >> 1), worldX, worldY + (height >> 1), onlyTiles);
            }
            return;
        }
        tileCanvas.setClip(destX, destY, width, height);
        Sprite.beginFrame(tileCanvas);
        int tileX = worldX / 12;
        int tileY = worldY / 12;
        int rowIndex = tileX + (tileY * tilesPerRow);
        int startDrawX = (tileX * 12) - worldX + destX;
        int drawY = (tileY * 12) - worldY + destY;
        while (drawY < height + destY) {
            int tileIndex = rowIndex;
            int drawX = startDrawX;
            while (drawX < width + destX) {
                drawTile(tileIndex, drawX, drawY);
                drawX += 12;
                tileIndex++;
            }
            drawY += 12;
            rowIndex += tilesPerRow;
        }
        drawTileRegion(destX, destY, width, height, worldX, worldY);
        Sprite.frameCounter = 0;
    }

    /**
     * Paints baked scenery for world area (diffX, diffY, w, h) at buffer position (sx, sy).
     * drawPathNode subtracts the camera, so the camera moves to diffX - sx and diffY - sy for the
     * call and is restored after; the view bounds are overwritten too, and paintWorld sets them
     * again itself.
     */
    private static void drawTileRegion(int sx, int sy, int w, int h, int diffX, int diffY) {
        int oldCamX = Camera.camX;
        int oldCamY = Camera.camY;
        Camera.camX = diffX - sx;
        Camera.camY = diffY - sy;
        setViewBounds(diffX, diffY, w, h);
        paintBorders(null);
        Camera.camX = oldCamX;
        Camera.camY = oldCamY;
    }

    /**
     * Copies the wrapping tile buffer into the view at y 38, cut at the ring seams into up to four
     * pieces. offsetX and offsetY are the camera's position from the buffer's physical top-left;
     * splitX and splitY say how much of the view fits before the seam. Example: viewPxW 192, viewW
     * 176, scrollTileX 20, ringOffsetX 4, camX 250 give offsetX 58 and splitX 134: the image goes
     * at -58 for 134 columns and at 134 for the last 42.
     */
    static void paintHudBars(SdkGraphics g) {
        int offsetX = Camera.camX - ((scrollTileX - ringOffsetX) * 12);
        int offsetY = Camera.camY - ((scrollTileY - ringOffsetY) * 12);
        int splitX = GameCallback.viewPxW - offsetX;
        // A negative split means the view starts past the seam, so only the wrapped copy is seen;
        // a split beyond the view size means no seam is visible.
        if (splitX < 0) {
            int drawX = 0 + GameCallback.viewPxW - offsetX;
            int splitY = GameCallback.viewPxH - offsetY;
            if (splitY < 0) {
                int drawY = 38 + GameCallback.viewPxH - offsetY;
                g.setClip(0, 38, GameCallback.viewW, GameCallback.viewH);
                g.drawImage(tileImage, drawX, drawY, 0);
            } else if (splitY > GameCallback.viewH) {
                int drawY = 38 - offsetY;
                g.setClip(0, 38, GameCallback.viewW, GameCallback.viewH);
                g.drawImage(tileImage, drawX, drawY, 0);
            } else {
                int lowerHeight = GameCallback.viewH - splitY;
                int upperY = 38 - offsetY;
                int lowerY = 38 + GameCallback.viewPxH - offsetY;
                g.setClip(0, 38, GameCallback.viewW, splitY);
                g.drawImage(tileImage, drawX, upperY, 0);
                g.setClip(0, lowerY, GameCallback.viewW, lowerHeight);
                g.drawImage(tileImage, drawX, lowerY, 0);
            }
        } else if (splitX > GameCallback.viewW) {
            int drawX = 0 - offsetX;
            int splitY = GameCallback.viewPxH - offsetY;
            if (splitY < 0) {
                int drawY = 38 + GameCallback.viewPxH - offsetY;
                g.setClip(0, 38, GameCallback.viewW, GameCallback.viewH);
                g.drawImage(tileImage, drawX, drawY, 0);
            } else if (splitY > GameCallback.viewH) {
                int drawY = 38 - offsetY;
                g.setClip(0, 38, GameCallback.viewW, GameCallback.viewH);
                g.drawImage(tileImage, drawX, drawY, 0);
            } else {
                int lowerHeight = GameCallback.viewH - splitY;
                int upperY = 38 - offsetY;
                int lowerY = 38 + GameCallback.viewPxH - offsetY;
                g.setClip(0, 38, GameCallback.viewW, splitY);
                g.drawImage(tileImage, drawX, upperY, 0);
                g.setClip(0, lowerY, GameCallback.viewW, lowerHeight);
                g.drawImage(tileImage, drawX, lowerY, 0);
            }
        } else {
            int rightWidth = GameCallback.viewW - splitX;
            int leftX = 0 - offsetX;
            int rightX = 0 + GameCallback.viewPxW - offsetX;
            int splitY = GameCallback.viewPxH - offsetY;
            if (splitY < 0) {
                int drawY = 38 + GameCallback.viewPxH - offsetY;
                g.setClip(0, 38, splitX, GameCallback.viewH);
                g.drawImage(tileImage, leftX, drawY, 0);
                g.setClip(rightX, 38, rightWidth, GameCallback.viewH);
                g.drawImage(tileImage, rightX, drawY, 0);
            } else if (splitY > GameCallback.viewH) {
                int drawY = 38 - offsetY;
                g.setClip(0, 38, splitX, GameCallback.viewH);
                g.drawImage(tileImage, leftX, drawY, 0);
                g.setClip(rightX, 38, rightWidth, GameCallback.viewH);
                g.drawImage(tileImage, rightX, drawY, 0);
            } else {
                int lowerHeight = GameCallback.viewH - splitY;
                int upperY = 38 - offsetY;
                int lowerY = 38 + GameCallback.viewPxH - offsetY;
                g.setClip(0, 38, splitX, splitY);
                g.drawImage(tileImage, leftX, upperY, 0);
                g.setClip(0, lowerY, splitX, lowerHeight);
                g.drawImage(tileImage, leftX, lowerY, 0);
                g.setClip(rightX, 38, rightWidth, splitY);
                g.drawImage(tileImage, rightX, upperY, 0);
                g.setClip(rightX, lowerY, rightWidth, lowerHeight);
                g.drawImage(tileImage, rightX, lowerY, 0);
            }
        }
    }

    /**
     * Clears a 12-pixel cell to color 0 and draws its tile. Tile id 255, a position outside
     * tileData or a negative frame number leaves the cell cleared. The tile's flag byte is the
     * draw transform, and some of its bits move the draw point one tile right or down.
     */
    private static void drawTile(int tileIndexPos, int destX, int destY) {
        tileCanvas.setColor(0);
        tileCanvas.fillRect(destX, destY, 12, 12);
        int dataIndex = tileIndexPos << 1;
        if (dataIndex < 0 || dataIndex >= tileData.length) {
            return;
        }
        int tileId = tileData[dataIndex] & 255;
        if (tileId != 255) {
            short value = tileIndices[tileId];
            if (value >= 0) {
                int flags = tileData[dataIndex + 1] & 255;
                int drawX = destX;
                int drawY = destY;
                if ((flags & 4) != 0) {
                    if ((flags & 1) != 0) {
                        drawY += 12;
                    }
                    if ((flags & 1) == 0) {
                        drawX += 12;
                    }
                } else {
                    if ((flags & 1) != 0) {
                        drawX += 12;
                    }
                    if ((flags & 2) != 0) {
                        drawY += 12;
                    }
                }
                GameMidlet.sprites[tileSetId].drawFrame(value, drawX, drawY, flags);
            }
        }
    }

    /**
     * Empties the request ring, the search and the bar list, and reallocates 20 request slots with
     * 128-byte result buffers; the last-search endpoints go to -1.
     */
    public static void resetPathing() {
        pathReadSlot = 0;
        pathWriteSlot = 0;
        pathSearching = false;
        pathAbort = false;
        openCount = 0;
        searchNodeCount = 0;
        pathNodes = null;
        if (pathBuffers != null) {
            for (int index = 0; index < 20; index++) {
                pathBuffers[index] = null;
            }
            pathBuffers = (byte[][]) null;
        }
        System.gc();
        pathNodes = new short[120];
        pathBuffers = new byte[20][128];
        lastStartX = -1;
        lastStartY = -1;
        lastGoalX = -1;
        lastGoalY = -1;
        pathLength = 0;
        resetBars();
    }

    /**
     * Continues a running search, or else moves pathReadSlot past cancelled slots (status -1) to
     * the next request and starts it; read == write means the ring is empty. Any exception ends
     * the search and cancels the current request.
     */
    public static void stepPathing() {
        if (pathSearching) {
            try {
                runPathSearch();
            } catch (Exception e) {
                abortPathSearch();
                cancelPathRequest(pathReadSlot);
            }
        } else if (pathReadSlot != pathWriteSlot) {
            while (pathReadSlot != pathWriteSlot) {
                pathReadSlot = (pathReadSlot + 6) % 120;
                if (pathNodes[pathReadSlot + 0] != -1) {
                    break;
                }
            }
            if (pathNodes[pathReadSlot + 0] != -1) {
                processPathRequest(pathReadSlot);
            }
        }
    }

    /**
     * Adds a request in pixel coordinates and returns its handle, slot * 6. Returns -1 when start
     * and goal lie in bars of different values, or when the ring is full; one slot always stays
     * between write and read, so at most 19 requests wait. Example: after 114 the next write goes
     * to (114 + 6) % 120 = 0.
     */
    public static int queuePathRequest(int startX, int startY, int goalX, int goalY) {
        int barA = findBarAt(startX, startY);
        int barB = findBarAt(goalX, goalY);
        if (barA != -1 && barB != -1 && barA != barB) {
            return -1;
        }
        int nextWriteSlot = (pathWriteSlot + 6) % 120;
        if (nextWriteSlot == pathReadSlot) {
            return -1;
        }
        pathWriteSlot = (short) nextWriteSlot;
        pathNodes[nextWriteSlot + 0] = (short) 0;
        pathNodes[nextWriteSlot + 1] = (short) startX;
        pathNodes[nextWriteSlot + 2] = (short) startY;
        pathNodes[nextWriteSlot + 3] = (short) goalX;
        pathNodes[nextWriteSlot + 4] = (short) goalY;
        pathNodes[nextWriteSlot + 5] = (short) -1;
        return nextWriteSlot;
    }

    /**
     * A waiting request (status 0) is edited in place and keeps its handle; a running or finished
     * one is cancelled and queued again, which may return a different handle or -1.
     */
    public static int updatePathRequest(int handle, int startX, int startY, int goalX, int goalY) {
        if (handle < 0 || handle >= 120) {
            return -1;
        }
        if (pathNodes[handle + 0] == 0) {
            pathNodes[handle + 1] = (short) startX;
            pathNodes[handle + 2] = (short) startY;
            pathNodes[handle + 3] = (short) goalX;
            pathNodes[handle + 4] = (short) goalY;
            return handle;
        }
        cancelPathRequest(handle);
        return queuePathRequest(startX, startY, goalX, goalY);
    }

    /**
     * Cancelling the running request also asks runPathSearch to stop; status -1 makes stepPathing
     * skip the slot.
     */
    public static void cancelPathRequest(int handle) {
        if (pathNodes[handle + 0] == 1) {
            abortPathSearch();
        }
        pathNodes[handle + 0] = (short) -1;
    }

    /**
     * Status values: -1 cancelled, 0 waiting, 1 running, 2 done, 3 failed.
     */
    public static int getPathStatus(int handle) {
        return pathNodes[handle + 0];
    }

    /**
     * Copies a finished path into out. The buffer runs from the goal back toward the start; when
     * it is longer than out only its tail is copied. Returns the count copied minus 2: a 10-byte
     * result read into 8 bytes copies bytes 2-9 and returns 6. A length still at -1 copies nothing
     * and returns -2.
     */
    public static int readPathBuffer(int handle, byte[] out) {
        byte[] srcBuffer = pathBuffers[handle / 6];
        int outCapacity = out.length;
        int srcIndex = 0;
        int outIndex = 0;
        short srcLength = pathNodes[handle + 5];
        if (srcLength > outCapacity) {
            srcIndex = srcLength - outCapacity;
        }
        while (srcIndex < srcLength) {
            out[outIndex] = srcBuffer[srcIndex];
            srcIndex++;
            outIndex++;
        }
        return outIndex - 2;
    }

    /**
     * Decides whether the previous path can be reused: the new start and goal must each lie within
     * 5 cells (Manhattan) of the last search's, with a clear line at threshold 4 from each old
     * point to its new one.
     */
    public static boolean isNearGoal() {
        if (Math.abs(lastStartX - startTileX) + Math.abs(lastStartY - startTileY) > 5) {
            return false;
        }
        if (Math.abs(lastGoalX - goalTileX) + Math.abs(lastGoalY - goalTileY) > 5) {
            return false;
        }
        if (!hasLineOfSight(null, null, 4, lastStartX, lastStartY, startTileX, startTileY)) {
            return false;
        }
        if (!hasLineOfSight(null, null, 4, lastGoalX, lastGoalY, goalTileX, goalTileY)) {
            return false;
        }
        return true;
    }

    /**
     * Builds a reused path: the new goal cell, then the cached path of the last search, which runs
     * from the old goal back to the old start. Returns the length in bytes.
     */
    public static int writePathBuffer(int handle) {
        byte[] dstBuffer = pathBuffers[handle / 6];
        int writeIndex = 0;
        dstBuffer[writeIndex++] = (byte) goalTileX;
        dstBuffer[writeIndex++] = (byte) goalTileY;
        for (int srcIndex = 0; srcIndex < pathLength; srcIndex += 2) {
            dstBuffer[writeIndex] = pathCache[srcIndex + 0];
            dstBuffer[writeIndex + 1] = pathCache[srcIndex + 1];
            writeIndex += 2;
        }
        return writeIndex;
    }

    /**
     * Marks the request running, turns pixels into 8-pixel cells and moves both ends to a passable
     * cell in rings up to 6. A blocked end gives status 3; start and goal in the same cell give
     * done with no path written; a nearby repeat of the last search reuses its path; anything else
     * starts an A* search that runPathSearch continues.
     */
    public static void processPathRequest(int handle) {
        pathNodes[handle + 0] = (short) 1;
        startTileX = pathNodes[handle + 1] / 8;
        startTileY = pathNodes[handle + 2] / 8;
        startIndex = (startTileY * collisionW) + startTileX;
        goalTileX = pathNodes[handle + 3] / 8;
        goalTileY = pathNodes[handle + 4] / 8;
        if (findFreeTile(startTileX, startTileY, 7)) {
            startTileX = hitX;
            startTileY = hitY;
            startIndex = (startTileY * collisionW) + startTileX;
            if (findFreeTile(goalTileX, goalTileY, 7)) {
                goalTileX = hitX;
                goalTileY = hitY;
                goalIndex = (goalTileY * collisionW) + goalTileX;
                if (startIndex == goalIndex) {
                    pathNodes[handle + 0] = (short) 2;
                } else if (isNearGoal()) {
                    pathNodes[handle + 0] = (short) 2;
                    pathNodes[handle + 5] = (short) writePathBuffer(handle);
                } else {
                    startPathSearch();
                }
            } else {
                pathNodes[handle + 0] = (short) 3;
            }
        } else {
            pathNodes[handle + 0] = (short) 3;
        }
    }

    /**
     * Seeds the open list with the start node (cost 0, no parent) and allows 10 calls of
     * runPathSearch; the 11th marks the request failed.
     */
    public static void startPathSearch() {
        pathSearching = true;
        pathAbort = false;
        searchTimeout = 10;
        pushOpenNode(addSearchNode(startIndex, 0, 0, -1));
    }

    private static void abortPathSearch() {
        pathAbort = true;
    }

    /**
     * Ends a search: empties the open list and clears the visited bit on every cell a node holds,
     * restoring the collision values.
     */
    public static void clearSearchNodes() {
        openCount = 0;
        int clearCount = searchNodeCount * 4;
        for (int index = 0; index < clearCount; index += 4) {
            if (searchNodes[index + 0] >= 0 && searchNodes[index + 0] < collisionSize) {
                collisionData[searchNodes[index + 0]] = (byte) (collisionData[searchNodes[index + 0]] & 127);
            }
        }
        searchNodeCount = 0;
    }

    /**
     * Continues the A* search for about 40 ms; the budget drops by the time between loop passes
     * and the loop stops once it goes negative. Moves cost 5 straight and 7 diagonal, the
     * heuristic is 7 times the Chebyshev distance, and a cell is passable at value 4 or less when
     * unvisited. Nodes hold f = g + h and h, so g is their difference.
     */
    public static void runPathSearch() {
        long startTime = -1;
        long budgetMs = 40;
        // The timeout sets status 3; the abort takes effect at the top of the loop, and
        // clearSearchNodes runs after it.
        if (pathSearching && searchTimeout == 0) {
            pathNodes[pathReadSlot + 0] = (short) 3;
            abortPathSearch();
        }
        searchTimeout--;
        while (pathSearching) {
            if (pathAbort) {
                pathSearching = false;
                pathAbort = false;
                break;
            }
            long now = System.currentTimeMillis();
            if (startTime != -1) {
                budgetMs -= now - startTime;
            }
            if (budgetMs < 0) {
                break;
            }
            startTime = now;
            int bestIndex = popBestOpenNode();
            // An empty open list means no route: cancelPathRequest sets status -1, not 3.
            if (bestIndex == -1) {
                abortPathSearch();
                cancelPathRequest(pathReadSlot);
                continue;
            }
            int currentNode = removeOpenNode(bestIndex);
            if (searchNodes[currentNode + 0] < 0 || searchNodes[currentNode + 0] >= collisionSize) {
                abortPathSearch();
                cancelPathRequest(pathReadSlot);
                continue;
            }
            // The high bit of a collision cell marks it as visited
            collisionData[searchNodes[currentNode + 0]] = (byte) (collisionData[searchNodes[currentNode + 0]] | 128);
            short cellIndex = searchNodes[currentNode + 0];
            // finishPath sets pathAbort, so the loop stops at its next check.
            if (cellIndex == goalIndex) {
                finishPath(currentNode);
                continue;
            }
            // Example: from (3, 3) with g 10, the diagonal (4, 4) toward goal (8, 6) gets g 17, h
            // 7 * max(4, 2) = 28 and f 45.
            int heuristicCurrent = searchNodes[currentNode + 2];
            int costFromStart = searchNodes[currentNode + 1] - heuristicCurrent;
            int cellX = cellIndex % collisionW;
            int cellY = cellIndex / collisionW;
            // neighborIndex starts at the upper-left neighbour, moves one per column and by
            // collisionW - 3 per row, tracking (cellX + dx, cellY + dy).
            int neighborIndex = cellIndex - collisionW - 1;
            for (int dy = -1; dy < 2; dy++) {
                for (int dx = -1; dx < 2; dx++) {
                    if (dx != 0 || dy != 0) {
                        int neighborX = cellX + dx;
                        int neighborY = cellY + dy;
                        if (neighborX >= 0 && neighborY >= 0 && neighborX < collisionW && neighborY < collisionH && neighborIndex >= 0 && neighborIndex < collisionSize && (collisionData[neighborIndex] & 128) == 0 && (collisionData[neighborIndex] & 127) <= 4) {
                            int neighborCost;
                            if (dx != 0 && dy != 0) {
                                neighborCost = costFromStart + 7;
                            } else {
                                neighborCost = costFromStart + 5;
                            }
                            int neighborHeuristic = 7 * Math.max(Math.abs(neighborX - goalTileX), Math.abs(neighborY - goalTileY));
                            int openIndex = findOpenNode(neighborIndex);
                            // An already open neighbour keeps the lower f, with its parent
                            // updated; closed cells are filtered above by the visited bit.
                            if (openIndex != -1) {
                                short openEntry = openList[openIndex];
                                if (searchNodes[openEntry + 1] > neighborCost + neighborHeuristic) {
                                    searchNodes[openEntry + 1] = (short) (neighborCost + neighborHeuristic);
                                    searchNodes[openEntry + 2] = (short) neighborHeuristic;
                                    searchNodes[openEntry + 3] = (short) currentNode;
                                }
                            } else {
                                int result = addSearchNode(neighborIndex, neighborCost + neighborHeuristic, neighborHeuristic, currentNode);
                                if (result != -1) {
                                    pushOpenNode(result);
                                }
                            }
                        }
                    }
                    neighborIndex++;
                }
                neighborIndex += collisionW - 3;
            }
        }
        if (!pathSearching) {
            clearSearchNodes();
        }
    }

    /**
     * Writes the route into the running slot's buffer and pathCache, from the goal back through
     * parent links, as cell x and y byte pairs. A step in the same direction as the one before
     * replaces the previous point, so only turns remain: (5, 0), (4, 0), (3, 0), (2, 1) becomes
     * (5, 0), (3, 0), (2, 1). Stops at 128 bytes, 64 points, and stores the length for
     * readPathBuffer and isNearGoal reuse.
     */
    public static void finishPath(int nodeHandle) {
        pathNodes[pathReadSlot + 0] = (short) 2;
        abortPathSearch();
        byte[] dstBuffer = pathBuffers[pathReadSlot / 6];
        byte[] cache = pathCache;
        lastStartX = startTileX;
        lastStartY = startTileY;
        lastGoalX = goalTileX;
        lastGoalY = goalTileY;
        int writeIndex = 0;
        int lastDirX = 0;
        int lastDirY = 0;
        int currentHandle = nodeHandle;
        // Walk back from the goal, merging steps that keep the same direction
        while (currentHandle != -1) {
            int cellIndex = searchNodes[currentHandle + 0];
            int cellX = cellIndex % collisionW;
            int cellY = cellIndex / collisionW;
            dstBuffer[writeIndex] = (byte) cellX;
            dstBuffer[writeIndex + 1] = (byte) cellY;
            cache[writeIndex] = (byte) cellX;
            cache[writeIndex + 1] = (byte) cellY;
            if (writeIndex == 2) {
                lastDirX = cellX - dstBuffer[writeIndex - 2];
                lastDirY = cellY - dstBuffer[writeIndex - 1];
            } else if (writeIndex > 2) {
                int dx = cellX - dstBuffer[writeIndex - 2];
                int dy = cellY - dstBuffer[writeIndex - 1];
                if (dx == lastDirX && dy == lastDirY) {
                    dstBuffer[writeIndex - 2] = (byte) cellX;
                    dstBuffer[writeIndex - 1] = (byte) cellY;
                    cache[writeIndex - 2] = (byte) cellX;
                    cache[writeIndex - 1] = (byte) cellY;
                    writeIndex -= 2;
                } else {
                    dstBuffer[writeIndex] = (byte) cellX;
                    dstBuffer[writeIndex + 1] = (byte) cellY;
                    cache[writeIndex] = (byte) cellX;
                    cache[writeIndex + 1] = (byte) cellY;
                    lastDirX = dx;
                    lastDirY = dy;
                }
            }
            writeIndex += 2;
            if (writeIndex >= 128) {
                break;
            }
            currentHandle = searchNodes[currentHandle + 3];
        }
        pathNodes[pathReadSlot + 5] = (short) writeIndex;
        pathLength = writeIndex;
    }

    /**
     * Appends a node of four shorts and returns its handle, index * 4. At 2400 nodes the search is
     * aborted, its request cancelled, and -1 returned.
     */
    public static int addSearchNode(int cellIndex, int totalCost, int heuristic, int parentNode) {
        if (searchNodeCount >= 2400) {
            abortPathSearch();
            cancelPathRequest(pathReadSlot);
            return -1;
        }
        int nodeHandle = searchNodeCount * 4;
        searchNodes[nodeHandle + 0] = (short) cellIndex;
        searchNodes[nodeHandle + 1] = (short) totalCost;
        searchNodes[nodeHandle + 2] = (short) heuristic;
        searchNodes[nodeHandle + 3] = (short) parentNode;
        searchNodeCount++;
        return nodeHandle;
    }

    /**
     * Holds at most 800 entries; when full the request is cancelled and -1 returned.
     */
    public static int pushOpenNode(int nodeHandle) {
        if (openCount >= 800) {
            cancelPathRequest(pathReadSlot);
            return -1;
        }
        openList[openCount] = (short) nodeHandle;
        openCount++;
        return openCount - 1;
    }

    /**
     * Linear scan for the lowest f, ties broken by lower h; returns a position in openList, not a
     * node handle, or -1 when empty.
     */
    public static int popBestOpenNode() {
        int bestIndex = -1;
        short bestTotal = (short) 0;
        short bestHeuristic = (short) 0;
        for (int index = 0; index < openCount; index++) {
            int nodeHandle = openList[index];
            short heuristic = searchNodes[nodeHandle + 2];
            short total = searchNodes[nodeHandle + 1];
            if (bestIndex == -1 || total < bestTotal || (total == bestTotal && heuristic < bestHeuristic)) {
                bestTotal = total;
                bestHeuristic = heuristic;
                bestIndex = index;
            }
        }
        return bestIndex;
    }

    /**
     * Finds the open entry for a cell, newest first; -1 when the cell is not open.
     */
    public static int findOpenNode(int cellIndex) {
        for (int index = openCount - 1; index >= 0; index--) {
            if (searchNodes[openList[index] + 0] == cellIndex) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Removes by moving the last entry into the gap; order does not matter because popBestOpenNode
     * scans them all.
     */
    public static int removeOpenNode(int openIndex) {
        int nodeHandle = openList[openIndex];
        if (openCount > 1) {
            openList[openIndex] = openList[openCount - 1];
        }
        openCount--;
        return nodeHandle;
    }

    static void resetBars() {
        barCount = 0;
    }

    /**
     * Bar record: id, x, y, width and height shorts, then a value byte.
     */
    static void loadBar(ResourceStream stream) throws IOException {
        int id = stream.readShort();
        int x = stream.readShort();
        int y = stream.readShort();
        int width = stream.readShort();
        int height = stream.readShort();
        int type = stream.read() & 255;
        addBar(id, x, y, width, height, type);
    }

    /**
     * Stores corners as inclusive x to x + width and y to y + height, so findBarAt counts points
     * on the far edges too.
     */
    static void addBar(int id, int x, int y, int width, int height, int value) {
        int baseIndex = barCount * 6;
        bars[baseIndex + 0] = (short) id;
        bars[baseIndex + 1] = (short) x;
        bars[baseIndex + 2] = (short) y;
        bars[baseIndex + 3] = (short) (x + width);
        bars[baseIndex + 4] = (short) (y + height);
        bars[baseIndex + 5] = (short) value;
        barCount++;
    }

    /**
     * Rewrites the first bar with id; an unknown id changes nothing.
     */
    static void updateBar(int id, int x, int y, int width, int height, int value) {
        int limit = barCount * 6;
        int index = 0;
        while (index < limit) {
            if (bars[index + 0] == id) {
                bars[index + 1] = (short) x;
                bars[index + 2] = (short) y;
                bars[index + 3] = (short) (x + width);
                bars[index + 4] = (short) (y + height);
                bars[index + 5] = (short) value;
                return;
            }
            index += 6;
        }
    }

    /**
     * Removes the first bar with id by moving the last bar into its place, so bar order is not
     * kept.
     */
    static void removeBar(int id) {
        int limit = barCount * 6;
        int index = 0;
        while (index < limit) {
            if (bars[index + 0] == id) {
                barCount--;
                if (barCount > 0) {
                    int lastIndex = barCount * 6;
                    if (lastIndex != index) {
                        bars[index + 0] = bars[lastIndex + 0];
                        bars[index + 1] = bars[lastIndex + 1];
                        bars[index + 2] = bars[lastIndex + 2];
                        bars[index + 3] = bars[lastIndex + 3];
                        bars[index + 4] = bars[lastIndex + 4];
                        bars[index + 5] = bars[lastIndex + 5];
                    }
                }
                return;
            }
            index += 6;
        }
    }

    /**
     * Returns the value of the first bar containing the point, or -1; queuePathRequest compares
     * these values for start and goal.
     */
    static int findBarAt(int tileX, int tileY) {
        short result = (short) -1;
        int limit = barCount * 6;
        for (int index = 0; index < limit; index += 6) {
            if (tileX >= bars[index + 1] && tileX <= bars[index + 3] && tileY >= bars[index + 2] && tileY <= bars[index + 4]) {
                result = bars[index + 5];
                break;
            }
        }
        return result;
    }
}
