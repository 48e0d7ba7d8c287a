/*
 * Keeps the whole level as static state and runs its life cycle: loading in steps, the per-frame
 * update, painting, support powers and the end of a mission. Entities live in one fixed pool of
 * 454 reusable objects split by index range, and a handle packs a pool index with a generation so
 * references to a reused slot resolve to null. Static map objects are packed into mapBuffer and
 * chained per 64-pixel cell through linkBuffer; each paint merges them with the visible entities
 * in layer, y and x order. Fog of war is bit 8 of each tile's second tileData byte, set by the
 * reveal methods and read by paintFog and isRevealed. Build queues, control-group leaders, hint
 * popups and the stat tables, read once and addressed as row × stride + column, are kept here as
 * well.
 */
package com.ea.game;

import java.io.IOException;

public class World
    implements Layout
{
    /**
     * Entity and map-object resource id for each level, passed to loadEntities. loadLevel indexes
     * this table and the two below by level number and accepts only 0–11, so it never reads the
     * last four entries.
     */
    public static final short mapSprites[] = {
        152, 155, 158, 161, 164, 167, 170, 173, 176, 179,
        182, 185, 188, 191, 194, 197
    };

    /**
     * Tile map resource for each level. It is loaded before loadEntities, which sizes its cell
     * lists from TileMap.mapBlocksWide and mapBlocksHigh.
     */
    public static final short mapTiles[] = {
        150, 153, 156, 159, 162, 165, 168, 171, 174, 177,
        180, 183, 186, 189, 192, 195
    };

    /**
     * Collision map resource for each level, loaded during the same step 0.
     */
    public static final short mapCollisions[] = {
        151, 154, 157, 160, 163, 166, 169, 172, 175, 178,
        181, 184, 187, 190, 193, 196
    };

    public static boolean paused = false;
    public static boolean levelReady = false;
    /**
     * Level in play. loadLevel sets it only at step 10 of a fresh start, and sets it to -1 when
     * asked for a level outside 0–11. endLevel uses it to choose the unlock rule and the levelInfo
     * row of the closing message.
     */
    public static int currentLevel = -1;
    public static long stepStart = 0L;
    /**
     * Column 0 of the level's levelInfo row. Step 10 of loadLevel passes it to sprite 9 as its
     * palette.
     */
    static int levelVariant;
    static int levelSub;
    /**
     * While true, update only advances the HUD, camera, viewport and tutorial, and paintPauseIcon
     * blinks the two pause bars.
     */
    static boolean scriptsPaused = false;
    public static int score;
    public static int bonus;
    public static boolean missionFailed;
    /**
     * Player economy and unit limit, filled from levelInfo columns 2, 3 and 6 at load. queueBuild
     * subtracts each build's time from playerCredits.
     */
    static int playerCredits;
    static int playerPower;
    static int playerUnitCount;
    static int playerUnitCap;
    /**
     * updateUnitHints only raises a unit hint while this is 0, and then sets it to 140.
     */
    static int hintTimer = 0;
    /**
     * Hints raised so far. updateUnitHints needs it at 3 or less before raising one.
     * resetLevelState starts it at 3 on most levels, which leaves room for one hint, and at 0 on
     * levels 2 and 6, which leaves room for four (at counts 0, 1, 2 and 3).
     */
    static int hintCount = 0;
    static int pendingEvent = -1;
    public static boolean sidebarEnabled = true;
    public static boolean radarEnabled = true;
    public static boolean powersEnabled = true;
    public static boolean buildEnabled = true;
    public static boolean scriptLock = false;
    /**
     * Unit counts and caps of the other teams. loadLevel zeroes the counts and reads the caps from
     * levelInfo column 7 (AI), 8 (team 2) and 9 (team 3).
     */
    static int team2UnitCount;
    static int team2UnitCap;
    /**
     * AI credits and power come from levelInfo columns 4 and 5. queueBuild subtracts team 1's
     * build times from aiCredits.
     */
    static int aiCredits;
    static int aiPower;
    static int aiUnitCount;
    static int aiUnitCap;
    static int team3UnitCount;
    static int team3UnitCap;
    /**
     * Current and highest tech tier of each side. loadLevel sets both tiers to 0 and both limits
     * to 2, and upgradeTier raises a tier one step at a time up to its limit.
     */
    static int playerTier;
    static int aiTier;
    static int playerMaxTier;
    static int aiMaxTier;
    /**
     * Also serves as the blink counter of paintPauseIcon, which increments it on each paint while
     * scripts are paused. update zeroes it on every normal unpaused frame, so a new pause starts
     * with the bars shown.
     */
    static short mapFlags = 0;
    public static boolean victoryPending = false;
    public static boolean defeatPending = false;
    /**
     * Bit set of the hint ids updateUnitHints may raise. A unit's hint id h passes only when bit
     * (1 << h) is set. loadLevel resets it to 1.
     */
    public static int hintMask;
    public static int hintState;
    public static boolean timerActive = false;
    /**
     * levelInfo column 15, kept as an unsigned 16-bit value, so a stored -1 reads back as 65535.
     */
    public static int allowedUnits;
    /**
     * Taken from levelInfo column 16 when GameMenu.sideA is set and from column 17 otherwise,
     * masked to 16 bits the same way.
     */
    public static int allowedPowers;
    /**
     * Cleared by loadLevel. revealMap sets bit 0x10.
     */
    public static int levelFlags;
    public static int enabledMask;
    /**
     * Packs GameApp.gdiTreeUnlocked into the low byte and GameApp.nodTreeUnlocked from bit 8 up.
     * The value is taken when a level loads.
     */
    public static int unlockFlags;
    /**
     * Control group whose units are selected, 1–6, where 0 means none. refreshGroupLeader falls
     * back to 0 when the selected group loses its last unit.
     */
    static int selectedGroup;
    /**
     * Leader handle of each control group, or -1 while the group has no leader. assignGroup and
     * spawnUnit only write groups 1 and up, and getSlotUnit answers -1 for group 0.
     */
    static int actionSlots[] = new int[7];
    /**
     * Eight elapsed-time accumulators. Each normal or mode-2 frame adds the canvas time since
     * lastTick to all eight, and step 0 of loadLevel zeroes them.
     */
    static int tickBuckets[] = new int[8];
    static long lastTick;
    /**
     * Counts the frames in which entities were updated, that is, the frames with freezeCount at 0.
     */
    static int tickCounter;
    /**
     * While nonzero, update and updateMode skip entity updates, slot cooldown decay and the tick
     * count. update also skips music and unit hints.
     */
    static int freezeCount = 0;
    /**
     * Ten per-level counters, zeroed by clearStats.
     */
    public static int levelCounters[] = new int[10];
    public static int scriptCounter = 0;
    /**
     * enterMode does nothing until this is true. loadLevel and endLevel clear it.
     */
    public static boolean levelStarted = false;
    /**
     * Transition state run by updateMode: 0 is normal play, 1 fills the move bar, 2 runs the inner
     * update loop and 3 drains the bar. While it is above 0, update hands the whole frame to
     * updateMode, and paint draws nothing in mode 2.
     */
    public static int mode = 0;
    public static boolean modeFlag = false;
    /**
     * For each hint slot, the frames left before its popup may show again. Each entry is loaded
     * from AI_DELAYS and counted down once per updateUnitHints call.
     */
    public static int cooldowns[] = new int[4];
    /**
     * Candidate unit of each hint slot for the current updateUnitHints call. The call clears all
     * four entries before it returns.
     */
    public static GameEntity actionUnits[] = new GameEntity[4];
    /**
     * Hint slot that last showed a popup, or -1. The first search in updateUnitHints passes over
     * it, so other slots get a turn first.
     */
    public static int activeAi = -1;
    /**
     * Frames until updateUnitHints searches again. It is set to 600 after each popup.
     */
    public static int aiTimer = 0;
    /**
     * Cooldown given to each hint slot after its popup, indexed like cooldowns.
     */
    public static final int AI_DELAYS[] = {300, 600, 600, 600};
    /**
     * For each team, the pool index of the unit placed by power 11 (placeSlotUnit), or -1 when
     * there is none. Placing a new one removes the old one, and removeEntity resets the entry when
     * that unit goes.
     */
    public static int slotUnits[] = new int[4];
    public static GameEntity pendingUnits[] = new GameEntity[4];
    /**
     * When set, the player's running builds finish on the next updateBuilds pass instead of
     * counting down.
     */
    public static boolean instantBuild = false;
    public static boolean freeBuild = false;
    /**
     * Times the hidden key message has been shown this level. update stops reading the sequence
     * once it reaches 3.
     */
    public static int cheatMessageCount = 0;
    /**
     * Progress through the three-press key sequence in update, from 0 to 2.
     */
    public static int cheatSequence = 0;
    public static boolean cheatEnabled = false;
    public static int selectedIndex[] = new int[3];
    static int idleCounter = 0;
    // 1 while MessageBox shows its message overlay (HUD state 4), 0 once it closes.
    public static int messageOverlay = 0;
    // Set when the player presses the action key to give an order; tutorial wait steps clear and
    // read it.
    public static boolean pressed = false;
    public static boolean waitingRelease = false;
    public static boolean autoAttack = false;
    public static int campaignScore = 0;
    // HUD state kept here by the HUD: tutorial highlight of the upgrade panel, the slot menu's
    // flags and the frame colour switches.
    public static boolean highlightBlink = false;
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean isNight = false;
    /**
     * Fixed entity pool built by initEntities: slots 0–63 hold Unit, 64–159 Unit2, 160–445
     * GameEntity and 446–453 TimedPopup. The objects are reused; allocateEntity only marks a slot
     * active and gives it a new generation.
     */
    static GameEntity entities[];
    /**
     * For each pool slot, 1 means in use and 0 means free. The loops over the pool test this
     * before touching an entity.
     */
    static byte entityActive[];
    /**
     * Per-team counters, 29 ints per team (116 = 4 × 29). Offsets 0–15 count units by subtype, 16
     * counts units of subtypes 11–14 together, 17–24 count type-6 entities by subtype and 25–28
     * count type-13 entities. Teams stay apart only while subtypes fit those ranges.
     */
    public static int entityCounts[];
    /**
     * Eight slot cooldowns per team. Each one drops by one per unfrozen frame until it reaches 0.
     */
    public static short slotCooldowns[][];
    /**
     * For each team, 170 build slots of four ints each. They hold the build type; the time left
     * (-1 free, 0 finished and waiting to spawn, above 0 building); a spawn parameter; and 1 when
     * the slot's timer runs or -1 when the slot waits behind another build of the same type.
     */
    public static int buildQueues[][];
    /**
     * For each team and build type, the time left on the running build of that type, or -1 when
     * none is running. buildCounts holds how many builds of that type are queued.
     */
    public static int buildTimers[][];
    public static int buildCounts[][];
    /**
     * Player builds queued and not yet spawned. waitingBuilds is recounted on each updateBuilds
     * pass as the finished player builds that have no leader to spawn them.
     */
    public static int queuedBuilds = 0;
    public static int waitingBuilds = 0;
    /**
     * Frames of instant building per team, set by activateInstantBuild. updateBuilds finishes that
     * team's running builds at once while the value is above 0, and lowers it once per pass.
     */
    public static int markTimers[] = new int[4];
    /**
     * Frames per team set by activateMarkOfKane and counted down by decayMarks.
     */
    public static int markOfKaneTimers[] = new int[4];
    /**
     * Per team, the unit that spawns finished builds. findLeader returns it while it has health.
     */
    public static Unit leaders[] = new Unit[4];
    /**
     * Pool index of the most recent allocateEntity. placeWaypoint and placeSlotUnit read it
     * straight after spawnUnit to remember the unit they placed.
     */
    static int lastSpawnedIndex = -1;
    /**
     * Packed static map objects of five bytes each, so 5000 bytes hold up to 1000 records.
     */
    static byte mapBuffer[] = null;
    /**
     * The first mapBlocksWide × mapBlocksHigh × 2 shorts hold a head and a tail node index for
     * each 64-pixel cell. From linkTop on come two-short nodes: the next node, then an object
     * offset into mapBuffer. A -1 ends a list.
     */
    static short linkBuffer[] = null;
    static int linkTop = 0;
    static int objectTop = 0;
    static int staticObjectCount = 0;
    /**
     * Head index of the cell the last addMapObject call linked into.
     */
    static int lastCellIndex = 0;
    /**
     * Inclusive range of 64-pixel cells to draw, set by computeVisibleCells.
     */
    static int viewMinX;
    static int viewMinY;
    static int viewMaxX;
    static int viewMaxY;
    /**
     * Sort pairs of the map-object pass, up to 320 per frame. The keys set the draw order and the
     * values locate the records.
     */
    static int sortKeys[] = new int[320];
    static int sortVals[] = new int[320];
    static int sortCount = 0;
    /**
     * Sort pairs of the entity pass, up to 320. The keys use the map-object format and the values
     * are pool indexes.
     */
    static int sortKeys2[] = new int[320];
    static int sortVals2[] = new int[320];
    static int sortCount2 = 0;
    /**
     * Exact view rectangle, used for the onScreen test in collectVisibleEntities.
     */
    static int viewRect[] = new int[4];
    /**
     * Stat tables read by loadLevelStats and addressed as row × stride + column. The strides are
     * levelStats 22, levelStatsB 8, unitStats 34, powerStats 11, levelInfo 21 and extraStats 8.
     */
    static short levelStats[];
    static byte levelStatsB[];
    static short unitStats[];
    static byte unitStatsB[];
    static short powerStats[];
    static short levelInfo[];
    static short extraStats[];
    static int levelStatsIndex = 0;
    static int unitStatsIndex = 0;
    /**
     * Four shorts for each of 11 buildings: x offset, y offset, and the width and height of its
     * collision footprint in 8-pixel cells.
     */
    static short tileBuildingInfo[] = new short[44];
    /**
     * Footprint of each building: width × height values from 0 to 15, in row order.
     */
    static byte buildingCollision[][] = new byte[11][];
    /**
     * Fog corner table from resource 21. It has four 256-entry parts, one per tile quarter, each
     * indexed by a neighbour mask.
     */
    static byte blendTable[];
    /**
     * Fog image from resource 22. paintFog cuts 16-pixel pieces from it, and a full 32 × 32 tile
     * at x 32.
     */
    static com.ea.sdk.SdkImage tileResource;
    /**
     * Result of computeGroupCenter, or -1 when no unit matched.
     */
    static int centerX;
    static int centerY;

    /**
     * Starts a level from clean state. It allocates the build queues, timers, counts, slot
     * cooldowns and entity counters, and resets the flags. clearStatArrays indexes slotCooldowns
     * and loadLevel indexes entityCounts, so this must run before them.
     */
    static void resetLevelState()
    {
        levelReady = false;
        buildQueues = new int[4][680];
        buildTimers = new int[4][17];
        buildCounts = new int[4][17];
        slotCooldowns = new short[4][8];
        TileMap.clearDirtyRect();
        selectedGroup = 1;
        scriptCounter = 0;
        mapFlags = 0;
        entityCounts = new int[116];
        // A build timer of -1 means no build is running. A queue value of -1 marks a slot free,
        // which is what queueBuild looks for.
        for(int team = 0; team < 4; team++)
        {
            MathUtil.fillArray(buildTimers[team], -1);
            MathUtil.fillArray(buildQueues[team], -1);
            MathUtil.fillArray(buildCounts[team], 0);
            pendingUnits[team] = null;
        }

        MathUtil.fillArray(slotUnits, -1);
        for(int team = 0; team < 4; team++)
            leaders[team] = null;

        Unit.unsetId = -1;
        PathFinder.pathData = null;
        queuedBuilds = 0;
        waitingBuilds = 0;
        HudRenderer.radarMapSize = 0;
        levelStarted = false;
        mode = 0;
        modeFlag = false;
        instantBuild = false;
        freeBuild = false;
        scriptsPaused = false;
        HudRenderer.menuOpened = false;
        hintTimer = 0;
        // Levels 2 and 6 start with no hints used, so up to four can be raised there; other levels
        // allow one.
        if(currentLevel != 2 && currentLevel != 6)
            hintCount = 3;
        else
            hintCount = 0;
        stepStart = 0L;
        timerActive = false;
        missionFailed = false;
        cheatMessageCount = 0;
        cheatSequence = 0;
        // Arms the hidden key sequence that update reads.
        cheatEnabled = true;
        selectedIndex[0] = -1;
        selectedIndex[1] = -1;
        selectedIndex[2] = -1;
        scriptLock = false;
        HudRenderer.scrollOffset = 0;
        HudRenderer.enabled = true;
        // The sidebar, radar, powers and build panel start disabled; other code must turn them on.
        sidebarEnabled = false;
        radarEnabled = false;
        powersEnabled = false;
        buildEnabled = false;
        GameApp.resumeMission = false;
    }

    /**
     * Empties every subsystem before a level's data is read; step 0 of loadLevel calls it.
     * releaseEntities needs the pool built by initEntities, and clearStatArrays needs the
     * slotCooldowns allocated by resetLevelState.
     */
    static void resetAll()
    {
        CaptureAi.reset();
        clearStatArrays();
        clearStats();
        TileMap.clearTileData();
        TileMap.clearCollisionData();
        MathUtil.resetEffects();
        HudRenderer.resetSlots();
        releaseEntities();
        Grid.clearMarkers();
        Grid.clearEnemies();
        Grid.clearZones();
        Grid.clearSlots();
        ScriptRunner.resetSlots();
        TutorialManager.reset();
        MathUtil.resetMoveBar();
        instantBuild = false;
        freeBuild = false;
        levelReady = false;
        scriptsPaused = false;
    }

    static void clearStatArrays()
    {
        for(int team = 0; team < 4; team++)
        {
            for(int slot = 0; slot < 8; slot++)
                slotCooldowns[team][slot] = 0;

        }
    }

    static void clearStats()
    {
        for(int i = 0; i < 10; i++)
            levelCounters[i] = 0;

    }

    /**
     * Lowers each positive slot cooldown by one per call, stopping at 0. update and updateMode
     * call it only on unfrozen frames.
     */
    static void decayBuildCooldowns()
    {
        for(int team = 0; team < 4; team++)
        {
            for(int slot = 0; slot < 8; slot++)
                if(slotCooldowns[team][slot] > 0)
                    slotCooldowns[team][slot]--;

        }
    }

    /**
     * Loading runs over several calls driven by GameApp.loadingStep. Step 0 resets everything and reads
     * the level data, steps 1–9 load one sprite batch each, and step 10 starts entities, scripts
     * and the camera. Only steps from 10 on reach the refresh at the end. A level outside 0–11
     * sets currentLevel to -1 and loads nothing.
     */
    static void loadLevel(int level, int step)
    {
        // Each loading step runs a garbage collection before it allocates anything.
        System.gc();
        // Any move-bar transition is cancelled at every step.
        levelStarted = false;
        mode = 0;
        modeFlag = false;
        if(step == 0)
        {
            if(level >= 0 && level < 12)
            {
                // Resets the base time, so the first update after loading does not add the loading
                // time to tickBuckets.
                lastTick = GameApp.canvas.getTime();
                for(int i = 0; i < 8; i++)
                    tickBuckets[i] = 0;

                tickCounter = 0;
                resetAll();
                GameApp.clearCheat(2);
                GameApp.clearCheat(1);
                GameApp.clearCheat(4);
                // The tile map loads before loadEntities, which sizes its cell lists from
                // TileMap.mapBlocksWide and mapBlocksHigh.
                TileMap.loadTileMap(mapTiles[level]);
                TileMap.loadCollisionMap(mapCollisions[level]);
                // levelInfo holds one 21-column row per level. This method reads columns 0–11 and
                // 15–18, and endLevel reads column 20.
                levelVariant = getLevelInfo(level, 0);
                levelSub = getLevelInfo(level, 1);
                unlockFlags = GameApp.gdiTreeUnlocked | GameApp.nodTreeUnlocked << 8;
                selectedGroup = 0;
                HudRenderer.selectedSlot = 1;
                // Zeroes the counters that resetLevelState allocated.
                for(int i = 0; i < 116; i++)
                    entityCounts[i] = 0;

                // Clears every control-group leader before any unit is created or assigned.
                resetAiSlots();
                playerCredits = getLevelInfo(level, 2);
                playerPower = getLevelInfo(level, 3);
                aiCredits = getLevelInfo(level, 4);
                aiPower = getLevelInfo(level, 5);
                playerUnitCount = 0;
                team2UnitCount = 0;
                aiUnitCount = 0;
                team3UnitCount = 0;
                playerUnitCap = getLevelInfo(level, 6);
                aiUnitCap = getLevelInfo(level, 7);
                team2UnitCap = getLevelInfo(level, 8);
                team3UnitCap = getLevelInfo(level, 9);
                // The mask keeps the short from levelInfo unsigned, so -1 becomes 65535 rather
                // than a negative mask.
                allowedUnits = getLevelInfo(level, 15) & 0xffff;
                if(GameMenu.sideA)
                    allowedPowers = getLevelInfo(level, 16) & 0xffff;
                else
                    allowedPowers = getLevelInfo(level, 17) & 0xffff;
                levelFlags = 0;
                // All 16 low bits set.
                enabledMask = 65535;
                playerTier = 0;
                aiTier = 0;
                playerMaxTier = 2;
                aiMaxTier = 2;
                hintMask = 1;
                hintState = 0;
                HudRenderer.resetGame();
                PathFinder.reset();
                // Records from the stream feed the Grid, Routes and PathFinder tables, so they are
                // read only after resetAll and PathFinder.reset have cleared those tables.
                loadEntities(mapSprites[level]);
                com.ea.sdk.ResourceStream.purgeCache();
                System.gc();
                // A loaded save restores the map, units, buildings and entities instead of running
                // the start hook on the entities just read.
                if(GameMenu.stateLoaded)
                {
                    GameApp.loadMap();
                    GameApp.loadUnits();
                    GameApp.loadBuildings();
                    GameApp.loadEntities();
                } else
                {
                    // On a fresh start each active entity gets its start hook; onEnd follows at
                    // step 10, after the sprites are loaded.
                    for(int i = 0; i < 454; i++)
                        if(entityActive[i] == 1)
                            entities[i].onStart();

                }
                // Step 0 is done, so the next call runs step 1.
                GameApp.loadingStep = 1;
                // Sets flag bits 0x407 on each of the first 57 sprites that is present.
                for(int i = 0; i < 57; i++)
                {
                    Sprite sprite = SpriteLoader.sprites[i];
                    if(sprite != null)
                    {
                        sprite.flags |= 0x407;
                    }
                }

                return;
            }
            currentLevel = -1;
            return;
        }
        // Steps 1–9 each load one sprite batch and move on to the next step.
        if(step <= 9)
        {
            SpriteLoader.loadLevelSprites();
            GameApp.loadingStep++;
            return;
        }
        if(step == 10)
        {
            // The sprites are loaded by now, so the level's palette can be applied.
            SpriteLoader.sprites[9].setPalette(levelVariant);
            if(!GameMenu.stateLoaded)
            {
                for(int i = 0; i < 454; i++)
                    if(entityActive[i] == 1)
                        entities[i].onEnd();

            }
            CaptureAi.regroupPending = true;
            CaptureAi.autoCapture = true;
            GameController.resetSpeed();
            PlayerController.resetState();
            GameController.setState(0);
            // A saved game restores the scripts and progress, and loads the text pack in column 18
            // when that is not -1. currentLevel is not set on this path.
            if(GameMenu.stateLoaded)
            {
                GameApp.loadScripts();
                GameApp.loadProgress();
                int music = getLevelInfo(level, 18);
                if(music != -1)
                    com.ea.sdk.GameUtils.loadTextPack(music);
            } else
            {
                // A fresh start runs the column-10 script at once and defers the column-11 script,
                // keeping its result in CaptureAi.captureNode.
                ScriptRunner.startScript(getLevelInfo(level, 10), 0, 0, 0, 0);
                CaptureAi.captureNode = ScriptRunner.startScriptDeferred(getLevelInfo(level, 11), 0, 0, 0, 0);
                currentLevel = level;
            }
            // paint returns without drawing while this is set.
            TileMap.needsFullRedraw = true;
            // Group 1 is chosen when it has a leader. Otherwise selectedGroup stays at the 0 set
            // in step 0, getSlotUnit(0) gives -1, and the camera is not moved.
            if(getSlotUnit(1) != -1)
                selectedGroup = 1;
            GameEntity leader = (Unit)findEntityById(getSlotUnit(selectedGroup));
            if(leader != null && !GameMenu.stateLoaded)
            {
                // Centres the camera on the group leader and clamps it to the map. Example: with a
                // view 240 wide, a leader at x 100 gives left -20, which is raised to 0; on a
                // 1024-pixel map a leader at x 1000 gives 880, which is lowered to 784.
                int left = leader.posX - (GameApp.viewWidth >> 1);
                int top = leader.posY - (GameApp.viewHeight >> 1);
                if(left < 0)
                    left = 0;
                if(left > TileMap.mapPixelWidth - GameApp.viewWidth)
                    left = TileMap.mapPixelWidth - GameApp.viewWidth;
                if(top < 0)
                    top = 0;
                if(top > TileMap.mapPixelHeight - GameApp.viewHeight)
                    top = TileMap.mapPixelHeight - GameApp.viewHeight;
                GameController.scrollTo(left, top);
                GameController.scrollX = left;
                GameController.scrollY = top;
                int cursorDx = PlayerController.playerX - left;
                int cursorDy = PlayerController.playerY - top;
                PlayerController.playerX = GameController.scrollX + cursorDx;
                PlayerController.playerY = GameController.scrollY + cursorDy;
                PlayerController.update();
                com.ea.sdk.GameCanvas.setKeyState(1);
            }
            // Marks loading as complete.
            GameApp.loadingStep = 11;
        }
        // Asks the HUD to refresh and randomises the animation frames.
        HudRenderer.refreshState = 1;
        syncLevelFrames();
        System.gc();
    }

    // Gives animated objects a random starting frame
    public static void syncLevelFrames() {
        // Slots 64–445 are the Unit2 and generic ranges; units and popups keep their frame.
        for (int i = 64; i < 446; i++)
        {
            if (entityActive[i] == 1 && entities[i].spriteIndex > 0 )
            {
                Sprite sprite = SpriteLoader.sprites[entities[i].spriteIndex];

                // Animations with no frames are skipped, so the random range is never empty.
                if(sprite.getFrameCount(entities[i].animIndex) > 0)
                {
                    entities[i].frameIndex = (short)MathUtil.nextRandomRange(0, sprite.getFrameCount(entities[i].animIndex));
                }
            }
        }
    }


    /**
     * Reads one level's object stream. Each record starts with a type byte that selects its
     * reader. Script records fill GameMenu entries, type 0 adds static map objects, and a few
     * types feed Grid, Routes and PathFinder. Any other type becomes a pooled entity that reads
     * its own state.
     */
    static void loadEntities(int resource)
    {
        try
        {
            int cells = TileMap.mapBlocksWide * TileMap.mapBlocksHigh;
            mapBuffer = null;
            linkBuffer = null;
            System.gc();
            // linkBuffer gets a head and tail per cell plus room for cells + 1000 nodes. Example:
            // 16 × 16 blocks give 256 cells and 3024 shorts, with nodes starting at 512 and room
            // for 1256 nodes.
            mapBuffer = new byte[5000];
            linkBuffer = new short[(cells * 2 + 1000) * 2];
            // -1 marks every cell list as empty.
            MathUtil.fillShortArray(linkBuffer, (short)-1);
            objectTop = 0;
            linkTop = cells * 2;
            com.ea.sdk.ResourceStream stream = null;
            try
            {
                stream = new com.ea.sdk.ResourceStream(resource);
                // Reads until the stream reports no bytes left.
                while(stream.available() > 0)
                {
                    int recordType = stream.read() & 0xff;
                    if(isScriptRecord(recordType))
                        readScriptRecord(stream, recordType);
                    else
                    if(isStaticRecord(recordType))
                    {
                        readRecord(stream, recordType);
                        staticObjectCount++;
                    } else
                    {
                        switch(recordType)
                        {
                        default:
                            // Entities from this branch are not linked into map cells; the entity
                            // pass sorts and draws them on each frame.
                            allocateEntity(recordType).readState(stream);
                            break;

                        case 4: // '\004'
                            Grid.readMarker(stream);
                            break;

                        case 12: // '\f'
                            Grid.readEnemy(stream);
                            break;

                        case 101: // 'e'
                            Routes.readRoute(stream);
                            break;

                        case 102: // 'f'
                            Routes.readRouteNode(stream);
                            break;

                        case 108: // 'l'
                            Grid.readZone(stream);
                            break;

                        case 116: // 't'
                            PathFinder.readRegion(stream);
                            break;
                        }
                    }
                }
            }
            catch(Exception exception)
            {
                SharedState.logError("Exception on LoadEntities:", exception);
            }
            stream.close();
            com.ea.sdk.ResourceStream.purgeCache();
            System.gc();
        }
        catch(Exception exception1)
        {
            SharedState.logError("Exception on LoadEntities:", exception1);
        }
    }

    /**
     * True while any unit has a target, or while any generic entity of type 111 or 106 (the ones
     * useStrikePower and useBarragePower create) or of type 115 is active.
     */
    public static boolean isCombatActive()
    {
        for(int i = 0; i < 64; i++)
            if(entityActive[i] == 1 && ((Unit)entities[i]).targetId != -1)
                return true;

        for(int i = 160; i < 446; i++)
            if(entityActive[i] == 1 && (entities[i].type == 111 || entities[i].type == 115 || entities[i].type == 106))
                return true;

        return false;
    }

    /**
     * Switches to the combat track once combat has lasted 18 frames, and does nothing while the
     * HUD runs actions or the move bar moves. When gameStarted is set and no start is recorded,
     * the current frame goes into missionClock; a call 18 or more frames later starts track 25
     * looping. Example: combat first seen at frame 100 switches at frame 118. While on that track,
     * each call refreshes missionTicks, which updateMusic uses to time the calm.
     */
    public static void updateCombatMusic()
    {
        if(HudRenderer.actionCount > 0)
            return;
        if(MathUtil.moveCounter > 0)
            return;
        if(GameApp.gameStarted && GameApp.missionClock == 0)
        {
            GameApp.missionClock = GameApp.frameCounter;
            GameApp.alternateTrack = false;
            GameApp.gameStarted = false;
        } else
        if(GameApp.missionClock > 0 && GameApp.frameCounter - GameApp.missionClock >= 18)
        {
            GameApp.alternateTrack = true;
            GameApp.gameStarted = false;
            GameApp.missionTicks = GameApp.frameCounter;
            if(GameApp.soundEnabled)
            {
                GameApp.soundPlayer.stopCurrentSound();
                GameApp.soundPlayer.setLoopCount(-1);
                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                GameApp.soundPlayer.playSound(25);
                GameApp.soundPlayer.setVolumePercent(GameApp.volume);
            }
            // 0 means no combat start is recorded.
            GameApp.missionClock = 0;
        } else
        if(GameApp.alternateTrack)
            GameApp.missionTicks = GameApp.frameCounter;
    }

    /**
     * Chooses between calm and combat music on each unfrozen frame while sound is on. On the
     * combat track, more than 37 frames since the last combat refresh with no combat goes back to
     * looping track 24; example: last combat at frame 500 and calm at frame 538 switches back. Off
     * the combat track, combat goes to updateCombatMusic, and 18 calm frames since missionClock
     * set gameStarted again and clear missionClock.
     */
    static void updateMusic()
    {
        if(HudRenderer.actionCount > 0)
            return;
        if(MathUtil.moveCounter > 0)
            return;
        boolean combat = isCombatActive();
        if(GameApp.alternateTrack)
        {
            if(GameApp.frameCounter - GameApp.missionTicks > 37 && !combat)
            {
                GameApp.alternateTrack = false;
                GameApp.gameStarted = true;
                GameApp.missionTicks = 0;
                GameApp.soundPlayer.stopCurrentSound();
                if(GameApp.soundEnabled)
                {
                    GameApp.soundPlayer.setLoopCount(-1);
                    GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                    GameApp.soundPlayer.playSound(24);
                    GameApp.soundPlayer.setVolumePercent(GameApp.volume);
                }
            }
        } else
        if(combat)
            updateCombatMusic();
        else
        if(GameApp.frameCounter - GameApp.missionClock >= 18)
        {
            GameApp.gameStarted = true;
            GameApp.missionClock = 0;
        }
    }

    /**
     * Runs one game frame. After the key sequence, it takes either the paused path, the mode
     * transition or the full update in a fixed order. Entity, music, cooldown and hint work runs
     * only while freezeCount is 0.
     */
    static void update()
    {
        // Key sequence that shows a hidden message
        if(cheatEnabled && cheatMessageCount < 3 && com.ea.sdk.GameCanvas.isKeyPressed(0x1fffff))
        {
            // A frame with a key held advances the sequence only when the expected key is held;
            // otherwise the sequence restarts. The third match shows text 119 and counts toward
            // the limit of three.
            switch(cheatSequence)
            {
            case 0: // '\0'
                if(com.ea.sdk.GameCanvas.isKeyPressed(4112))
                    cheatSequence = 1;
                else
                    cheatSequence = 0;
                break;

            case 1: // '\001'
                if(com.ea.sdk.GameCanvas.isKeyPressed(32))
                    cheatSequence = 2;
                else
                    cheatSequence = 0;
                break;

            case 2: // '\002'
                if(com.ea.sdk.GameCanvas.isKeyPressed(4112))
                {
                    cheatSequence = 0;
                    cheatMessageCount++;
                    SharedState.logValue("Show the message");
                    HudRenderer.queueText(119, -1, 50, false);
                } else
                {
                    cheatSequence = 0;
                }
                break;
            }
        }
        // While paused, only the HUD, camera, viewport and tutorial move, and the HUD progress
        // value drops by one per frame.
        if(scriptsPaused)
        {
            HudRenderer.updateFrame();
            GameController.updateState();
            TileMap.updateViewport();
            TileMap.flushDirty();
            TutorialManager.update();
            if(HudRenderer.progressValue > 0)
                HudRenderer.progressValue--;
            return;
        }
        // During a mode transition, updateMode does the frame's work instead.
        if(mode > 0)
        {
            updateMode();
            return;
        }
        // Restarts the pause blink, so a new pause shows the bars at once.
        mapFlags = 0;
        long now = GameApp.canvas.getTime();
        // Each bucket gains the canvas time since the previous frame.
        for(int i = 0; i < 8; i++)
            tickBuckets[i] += now - lastTick;

        lastTick = now;
        try
        {
            HudRenderer.updateFrame();
            TutorialManager.update();
            CaptureAi.update();
            Grid.tickEnemyCooldowns();
            updateBuilds();
            decayMarks();
            GameController.updateState();
            if(freezeCount == 0)
            {
                if(GameApp.soundEnabled)
                    updateMusic();
                updateAllEntities();
                decayBuildCooldowns();
                updateUnitHints();
                tickCounter++;
            }
            Grid.updateZoneStates();
            ScriptRunner.stepAll();
            // endLevel sets state 7 and may set state 4. Once either holds, the viewport, path and
            // effect updates are skipped for the rest of the frame.
            if(GameApp.gameState == 4 || GameApp.gameState == 7)
                return;
            TileMap.updateViewport();
            TileMap.flushDirty();
            PathFinder.update();
            MathUtil.updateEffects();
            MathUtil.updateMoveCounter();
        }
        catch(Exception exception)
        {
            SharedState.logError("Level update", exception);
        }
    }

    /**
     * Advances each active entity once, in pool order: units, then Unit2, generic entities and
     * popups. The per-entity work is done in render().
     */
    public static void updateAllEntities()
    {
        for(int i = 0; i < 454; i++)
            if(entityActive[i] == 1)
                entities[i].render();

    }

    /**
     * Raises unit hint popups. Once aiTimer has run out, a damaged, idle, on-screen player unit
     * whose hint id (unitStats column 30) passes hintMask becomes the candidate for slot 2. A slot
     * other than activeAi that has a candidate and no cooldown shows its popup first; otherwise
     * activeAi's slot may repeat. Cooldowns drop on every call, and the candidates are cleared at
     * the end.
     */
    static void updateUnitHints()
    {
        if(aiTimer <= 0)
        {
            boolean flag = false;
            for(int i = 0; i < 64; i++)
                if(entityActive[i] == 1)
                {
                    Unit unit = (Unit)entities[i];
                    int hint = getUnitStat(unit.type2, 30);
                    // hintTimer becomes 140 on the first match, so at most one unit is chosen per
                    // call.
                    if(unit.team == 0 && unit.onScreen && unit.orderType == 0 && hint != -1 && hint != 0 && (1 << hint & hintMask) != 0 && unit.health < unit.maxHealth && hintTimer == 0 && hintCount <= 3)
                    {
                        actionUnits[2] = unit;
                        hintTimer = 140;
                        hintCount++;
                    }
                }

            // The popup follows the unit through its serial, using the slot's text and duration.
            for(int slot = 0; slot < 4; slot++)
            {
                if(slot == activeAi || actionUnits[slot] == null || cooldowns[slot] > 0)
                    continue;

                createTimedPopup(1, 0, 0, getHintDuration(slot), getHintMessage(slot), 20, ((Unit)(actionUnits[slot])).serial);
                activeAi = slot;
                cooldowns[slot] = AI_DELAYS[slot];
                aiTimer = 600;
                flag = true;
                break;
            }
            // When nothing new was shown, the last slot's hint repeats once its cooldown is over.
            if(!flag && activeAi >= 0 && actionUnits[activeAi] != null && cooldowns[activeAi] <= 0)
            {
                createTimedPopup(1, 0, 0, getHintDuration(activeAi), getHintMessage(activeAi), 20, ((Unit)(actionUnits[activeAi])).serial);
                cooldowns[activeAi] = AI_DELAYS[activeAi];
                aiTimer = 600;
            }
        } else
            aiTimer--;

        // Runs on every call, while aiTimer only counts down in the other branch.
        for(int slot = 0; slot < 4; slot++)
        {
            if(cooldowns[slot] > 0)
                cooldowns[slot]--;

            actionUnits[slot] = null;
        }

    }

    /**
     * Text id for a hint slot. Slot 2 has text 152; the others have none (-1).
     */
    public static int getHintMessage(int slot)
    {
        switch(slot)
        {
        case 2: // '\002'
            return 152;
        }
        return -1;
    }

    /**
     * Popup length for a hint slot: 60 for every slot.
     */
    public static int getHintDuration(int slot)
    {
        switch(slot)
        {
        case 2: // '\002'
            return 60;
        }
        return 60;
    }

    /**
     * Blinks two translucent bars with white outlines while scripts are paused. mapFlags rises on
     * each paint: values 1–13 draw the bars, 14–20 do not, and 21 wraps to 0, so 13 of every 21
     * frames show the bars.
     */
    public static void paintPauseIcon(com.ea.sdk.SdkGraphics g)
    {
        if(scriptsPaused)
        {
            mapFlags++;
            if(mapFlags < 14)
            {
                g.setColor(0xffffff);
                int leftStart = Layout.LEFT_BAR_START;
                int leftEnd = Layout.LEFT_BAR_END;
                int rightStart = Layout.RIGHT_BAR_START;
                int rightEnd = Layout.RIGHT_BAR_END;
                int top = Layout.BAR_TOP;
                int bottom = Layout.BAR_BOTTOM;
                MathUtil.drawPattern(g, 0x99000000, leftStart, top, leftEnd - leftStart, bottom - top);
                MathUtil.drawPattern(g, 0x99000000, rightStart, top, rightEnd - rightStart, bottom - top);
                g.drawRect(leftStart, top, leftEnd - leftStart, bottom - top);
                g.drawRect(rightStart, top, rightEnd - rightStart, bottom - top);
            } else
            if(mapFlags == 21)
                mapFlags = 0;
        }
    }

    /**
     * Draws a level frame in layers: the tile map, the world clipped to the view, effects, a black
     * band over the top margin, fog, the pause bars, the HUD, and the move bars last. Nothing is
     * drawn while a full tile redraw is pending or in mode 2.
     */
    static void paint(com.ea.sdk.SdkGraphics g)
    {
        if(TileMap.needsFullRedraw)
            return;
        if(mode == 2)
            return;
        try
        {
            TileMap.drawWrapped(g);
            g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, GameApp.viewWidth, GameApp.viewHeight);
            paintWorld(g);
            g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            MathUtil.paintEffects(g);
            MathUtil.drawPattern(g, 0xff000000, 0, 0, GameApp.screenWidth, GameApp.viewMarginY);
            // The context mode is recomputed only when the targeted entity has changed since the
            // last paint.
            if(PlayerController.targetIndex != PlayerController.lastTargetIndex)
            {
                PlayerController.lastTargetIndex = PlayerController.targetIndex;
                PlayerController.computeContextMode();
            }
            if(GameApp.fogEnabled)
                paintFogLayer(g);
            paintPauseIcon(g);
            // The HUD is left out on menu screen 10 and in game state 6.
            if(GameMenu.screenState != 10 && GameApp.gameState != 6)
                HudRenderer.renderFrame(g);
            MathUtil.drawMoveBars(g);
        }
        catch(Exception exception)
        {
            SharedState.logError("Level paint", exception);
        }
    }

    /**
     * Merges two sorted lists, map objects and visible entities, each keyed by layer, then y, then
     * x, so lower layers and objects higher on screen are drawn first. On equal keys the entity
     * goes first. Just before the first unit is drawn, all unit shadows and selection marks are
     * drawn, so they sit under every unit but over whatever was drawn earlier.
     */
    static void paintWorld(com.ea.sdk.SdkGraphics g)
    {
        Sprite.setRenderer(g);
        computeVisibleCells(GameController.scrollX, GameController.scrollY, GameApp.viewWidth, GameApp.viewHeight);
        clearSortList();
        collectMapObjects(false);
        MathUtil.sortPairs(sortKeys, sortVals, 0, sortCount - 1);
        clearEntitySortList();
        collectVisibleEntities();
        MathUtil.sortPairs(sortKeys2, sortVals2, 0, sortCount2 - 1);
        // objectIndex and entityIndex walk the two lists, while the counts hold how many entries
        // remain.
        int objectIndex = 0;
        int entityIndex = 0;
        int shadowsDrawn = 0;
        while(sortCount > 0 && sortCount2 > 0)
        {
            // The layer is at most 7, so keys stay below 2^27 and the signed comparison orders
            // them correctly. Example: layer 1 at y 100, x 50 gives 17186866, which sorts before
            // an entity at layer 1, y 120.
            if((sortKeys[objectIndex] & 0xffffffff) < (sortKeys2[entityIndex] & 0xffffffff))
            {
                paintMapObject(g, sortVals[objectIndex], true);
                objectIndex++;
                sortCount--;
                continue;
            }
            if(shadowsDrawn == 0 && entities[sortVals2[entityIndex]].type == 5)
            {
                for(int i = 0; i < 64; i++)
                    if(entityActive[i] == 1)
                    {
                        GameEntity entity = entities[i];
                        if(entity.type == 5)
                        {
                            ((Unit)entity).drawShadow(g);
                            ((Unit)entity).drawSelection(g);
                        }
                    }

                shadowsDrawn = 1;
            }
            entities[sortVals2[entityIndex]].draw(g);
            entityIndex++;
            sortCount2--;
        }
        // Once one list is empty, the other is drawn out in its own order.
        while(sortCount > 0)
        {
            paintMapObject(g, sortVals[objectIndex], true);
            objectIndex++;
            sortCount--;
        }
        while(sortCount2 > 0)
        {
            if(shadowsDrawn == 0 && entities[sortVals2[entityIndex]].type == 5)
            {
                for(int i = 0; i < 64; i++)
                    if(entityActive[i] == 1)
                    {
                        GameEntity entity = entities[i];
                        if(entity.type == 5)
                        {
                            ((Unit)entity).drawShadow(g);
                            ((Unit)entity).drawSelection(g);
                        }
                    }

                shadowsDrawn = 1;
            }
            entities[sortVals2[entityIndex]].draw(g);
            entityIndex++;
            sortCount2--;
        }
        // Health bars are drawn last, and only in debug mode.
        for(int i = 0; i < 64; i++)
            if(entityActive[i] == 1)
            {
                GameEntity entity = entities[i];
                if(entity.type == 5 && GameApp.debugMode)
                    ((Unit)entity).drawHealthBar(g);
            }

    }

    /**
     * Draws only the map records with bit 0x40 (flat objects and decorations), ordered by layer
     * and then by their place in mapBuffer. No graphics object is passed, and the view margins are
     * not added.
     */
    static void paintOverlayObjects(com.ea.sdk.SdkGraphics g)
    {
        clearSortList();
        collectMapObjects(true);
        MathUtil.sortPairs(sortKeys, sortVals, 0, sortCount - 1);
        for(int i = 0; i < sortCount; i++)
            paintMapObject(null, sortVals[i], false);

    }

    /**
     * Clears every group leader. loadLevel calls it before any unit exists.
     */
    public static void resetAiSlots()
    {
        for(int i = 0; i < 7; i++)
            actionSlots[i] = -1;

    }

    /**
     * Puts a player unit into a control group, but unit types 11–14 keep their current group.
     * Group -1 or 0 does nothing more. Otherwise the unit becomes leader if the group had none,
     * and it is selected when its group is the selected one.
     */
    public static void assignGroup(Unit unit, int group)
    {
        if(unit.team != 0)
            return;
        if(unit.type2 != 11 && unit.type2 != 12 && unit.type2 != 13 && unit.type2 != 14)
            unit.ownerSlot = (byte)group;
        if(group == -1 || group == 0)
            return;
        if(actionSlots[group] == -1)
            actionSlots[group] = unit.getPackedPosition();
        if(selectedGroup == group)
            unit.selectedFlag = true;
    }

    /**
     * Takes a player unit out of its group. If it led the group, the leader slot is cleared; the
     * unit's group is set to 0 first so that refreshGroupLeader cannot pick it again. Units of
     * types 11–14 are left as they are.
     */
    public static void removeFromGroup(Unit unit)
    {
        if(unit.team != 0)
            return;
        if(unit.type2 != 11 && unit.type2 != 12 && unit.type2 != 13 && unit.type2 != 14)
        {
            byte oldGroup = -1;
            if(unit.ownerSlot != 0 && actionSlots[unit.ownerSlot] == unit.getPackedPosition())
            {
                oldGroup = unit.ownerSlot;
                actionSlots[unit.ownerSlot] = -1;
            }
            if(selectedGroup == unit.ownerSlot)
                unit.selectedFlag = false;
            unit.ownerSlot = 0;
            if(oldGroup != -1)
                refreshGroupLeader(oldGroup);
            return;
        }
    }

    /**
     * Moves all selected units into one group. A unit that led a different group frees that leader
     * slot. That group gets a new leader after the loop, once the moved units no longer belong to
     * it. A target group that already has a leader keeps it.
     */
    public static void assignSelectionToGroup(int group)
    {
        byte oldGroup = -1;
        for(int i = 0; i < 64; i++)
            if(entityActive[i] == 1)
            {
                Unit unit = (Unit)entities[i];
                if(unit.selectedFlag)
                {
                    if(group != unit.ownerSlot && unit.getPackedPosition() == actionSlots[unit.ownerSlot])
                    {
                        oldGroup = unit.ownerSlot;
                        actionSlots[unit.ownerSlot] = -1;
                    }
                    assignGroup(unit, group);
                }
            }

        if(oldGroup != -1)
            refreshGroupLeader(oldGroup);
    }

    /**
     * Selects exactly the player units in the group that lack flag 0x400, deselects every other
     * unit, and returns whether any unit was selected. Group 0 or -1 only clears selectedGroup and
     * changes no unit.
     */
    public static boolean selectGroup(int group)
    {
        if(group == 0 || group == -1)
        {
            selectedGroup = 0;
            return false;
        }
        boolean flag = false;
        for(int i = 0; i < 64; i++)
            if(entityActive[i] == 1)
            {
                Unit unit = (Unit)entities[i];
                if(unit.ownerSlot == group && unit.team == 0 && (unit._flags & 0x400) == 0)
                {
                    unit.selectedFlag = true;
                    flag = true;
                } else
                {
                    unit.selectedFlag = false;
                }
            }

        selectedGroup = group;
        return flag;
    }

    /**
     * Leader handle of a group, or -1 for group 0 or -1.
     */
    static int getSlotUnit(int group)
    {
        if(group == -1 || group == 0)
            return -1;
        else
            return actionSlots[group];
    }

    /**
     * Makes the lowest-index living player unit of the group its leader. If none is left and the
     * group is selected, the selection falls back to group 0.
     */
    static void refreshGroupLeader(int group)
    {
        actionSlots[group] = -1;
        for(int i = 0; i < 64; i++)
            if(entityActive[i] == 1)
            {
                Unit unit = (Unit)entities[i];
                if(unit.ownerSlot == group && unit.team == 0 && unit.health > 0)
                {
                    actionSlots[group] = unit.getPackedPosition();
                    break;
                }
            }

        if(actionSlots[group] == -1 && selectedGroup == group)
            selectedGroup = 0;
    }

    /**
     * Places a new unit and returns it, or returns null when all 64 unit slots are in use. Types
     * 11–14 go to group 4 whatever group is passed. The unit starts with order 2 at its own
     * position. In player groups 1–6 the first unit becomes leader, and later units get order 2
     * toward the leader, or toward the leader's first waypoint when it has one.
     */
    static Unit spawnUnit(int unitType, int x, int y, int team, int direction, byte group)
    {
        Unit unit = (Unit)allocateEntity(5);
        if(unit != null)
        {
            unit.type2 = (byte)unitType;
            unit.team = (byte)team;
            unit.posX = x;
            unit.posY = y;
            ((GameEntity)unit).direction = (byte)direction;
            if(unit.type2 != 11 && unit.type2 != 12 && unit.type2 != 14 && unit.type2 != 13)
                unit.ownerSlot = group;
            else
                unit.ownerSlot = 4;
            unit.aiMode = 0;
            unit.spawn();
            unit.activate();
            unit.setOrder(2, -1, x, y);
            if(group > 0 && group < 7 && team == 0)
            {
                Unit leader = (Unit)findEntityById(getSlotUnit(group));
                if(leader == null)
                {
                    actionSlots[group] = unit.getPackedPosition();
                    leader = unit;
                }
                if(leader != unit)
                {
                    int targetX = leader.posX;
                    int targetY = leader.posY;
                    if(leader.waypointIndex > 0)
                    {
                            // Waypoints are stored in 8-pixel cells; bytes 12 and 30 give the
                            // pixel position 96, 240.
                            targetX = (leader.waypoints[0] & 0xff) * 8;
                            targetY = (leader.waypoints[1] & 0xff) * 8;
                    }
                    unit.setOrder(2, -1, targetX, targetY);
                }
            }
        }
        return unit;
    }

    /**
     * Creates a type-6 entity with dying cleared; see createProjectile.
     */
    static Unit2 spawnProjectile(int buildingType, int x, int y, int team, int level)
    {
        return createProjectile(false, buildingType, x, y, team, level);
    }

    /**
     * The entity must be a Unit2 (pool slots 64–159).
     */
    static void completeBuilding(GameEntity entity)
    {
        ((Unit2)entity).startDying();
    }

    /**
     * Creates a type-6 entity, or returns null when slots 64–159 are full, and sets it up from its
     * stats. It then moves aside any units standing on its footprint. buildingType must be 0–10,
     * the footprints that loadBuildingCollisionMaps fills. For each footprint cell with value 12,
     * every living unit within 8 pixels of that 8-pixel cell calls snapToNode.
     */
    static Unit2 createProjectile(boolean prebuilt, int buildingType, int x, int y, int team, int level)
    {
        Unit2 building = (Unit2)allocateEntity(6);
        if(building != null)
        {
            building.dying = prebuilt;
            building.unitType = (byte)buildingType;
            building.setPosition(x, y);
            building.team = (byte)team;
            building.variant = (byte)level;
            building.setupFromStats();
            building.spawn();
            int offset = 0;
            if(levelVariant == 1)
                offset = 0;
            byte collision[] = getBuildingCollision(offset + buildingType);
            int offsetX = getBuildingInfo(offset + buildingType, 0);
            int offsetY = getBuildingInfo(offset + buildingType, 1);
            int width = getBuildingInfo(offset + buildingType, 2);
            int height = getBuildingInfo(offset + buildingType, 3);
            // Footprint origin in 8-pixel cells. Example: x 200 with an x offset of -16 gives cell
            // 23. Column 1 then covers pixels 192–199, and units with x from 185 to 207 are moved.
            int cellX = (x + offsetX) / 8;
            int cellY = (y + offsetY) / 8;
            int index = 0;
            for(int row = 0; row < height; row++)
            {
                for(int column = 0; column < width; column++)
                {
                    // Units standing on blocked footprint cells are pushed away
                    if(collision[index] == 12)
                    {
                        int cellLeft = (cellX + column) * 8;
                        int cellTop = (cellY + row) * 8;
                        for(int i = 0; i < 64; i++)
                            if(entityActive[i] == 1)
                            {
                                Unit unit = (Unit)entities[i];
                                if(unit.health > 0 && unit.posX > cellLeft - 8 && unit.posX < cellLeft + 8 + 8 && unit.posY > cellTop - 8 && unit.posY < cellTop + 8 + 8)
                                    unit.snapToNode();
                            }

                    }
                    index++;
                }

            }

        }
        return building;
    }

    /**
     * Calls showPopupFull with owner 0.
     */
    static void showPopup(int text, int type, int x, int y, int duration, int textId, int flags)
    {
        showPopupFull(text, type, x, y, duration, textId, flags, 0);
    }

    /**
     * Opens a TimedPopup (type 105) whenever a popup slot is free. When text is not -1, it also
     * places a type-118 text marker, unless owner names a live team-1 unit, in which case the
     * marker is released at once. An owner of -1 skips that check.
     */
    static void showPopupFull(int text, int type, int x, int y, int duration, int textId, int flags, int owner)
    {
        TimedPopup popup = (TimedPopup)allocateEntity(105);
        if(popup != null)
            popup.configure(type, x, y, duration, textId, null, flags, 0);
        if(text != -1)
        {
            GameEntity marker = allocateEntity(118);
            if(marker != null)
            {
                if(owner != -1)
                {
                    Unit unit = (Unit)findEntityById(owner);
                    if(unit != null && unit.team == 1)
                    {
                        removeEntity(marker);
                        return;
                    }
                }
                marker.initTextPopup(text, x, y, duration, textId);
            }
        }
    }

    static GameEntity createPopup(int type, int x, int y, int duration, int textId, int flags)
    {
        return createPopupEx(type, x, y, duration, textId, null, flags, 0);
    }

    /**
     * Returns null when all eight popup slots (446–453) are in use.
     */
    static GameEntity createPopupEx(int type, int x, int y, int duration, int textId, com.ea.sdk.SdkString text, int flags, int targetId)
    {
        TimedPopup popup = (TimedPopup)allocateEntity(105);
        if(popup != null)
            popup.configure(type, x, y, duration, textId, text, flags, targetId);
        return popup;
    }

    /**
     * Same as createPopupEx with no string, for a popup tied to targetId.
     */
    static GameEntity createTimedPopup(int type, int x, int y, int duration, int textId, int flags, int targetId)
    {
        TimedPopup popup = (TimedPopup)allocateEntity(105);
        if(popup != null)
            popup.configure(type, x, y, duration, textId, null, flags, targetId);
        return popup;
    }

    /**
     * Returns the team's leader while it has health. For team 0 without one, it returns leaders[3]
     * when that is set, whatever its health; other teams get null.
     */
    static Unit findLeader(int slot, int team)
    {
        if(leaders[team] != null && leaders[team].health > 0)
            return leaders[team];
        if(team == 0)
        {
            if(leaders[3] != null)
                return leaders[3];
            if(leaders[3] == null)
                return null;
        } else
        {
            return null;
        }
        return null;
    }

    /**
     * Builds the pool, creating each object with its own index and leaving every slot free.
     */
    static void initEntities()
    {
        entityActive = new byte[454];
        entities = new GameEntity[454];
        int i = 0;
        for(i = 0; i < 64; i++)
        {
            entities[i] = new Unit(i);
            entityActive[i] = 0;
        }

        for(i = 64; i < 160; i++)
        {
            entities[i] = new Unit2(i);
            entityActive[i] = 0;
        }

        for(i = 160; i < 446; i++)
        {
            entities[i] = new GameEntity(i);
            entityActive[i] = 0;
        }

        for(i = 446; i < 454; i++)
        {
            entities[i] = new TimedPopup(i);
            entityActive[i] = 0;
        }

    }

    /**
     * Frees the whole pool. Units and Unit2 entries are reset only if they are active; generic
     * entities and popups are reset whether active or not.
     */
    static void releaseEntities()
    {
        int i = 0;
        for(i = 0; i < 64; i++)
        {
            if(entityActive[i] == 1)
            {
                entityActive[i] = 0;
                ((Unit)entities[i]).resetFlags();
            }
        }

        for(i = 64; i < 160; i++)
        {
            if(entityActive[i] == 1)
            {
                entityActive[i] = 0;
                ((Unit2)entities[i]).reset3();
            }
        }

        for(i = 160; i < 446; i++)
        {
            entityActive[i] = 0;
            entities[i].reset();
        }

        for(i = 446; i < 454; i++)
        {
            entityActive[i] = 0;
            entities[i].reset();
        }

    }

    /**
     * Returns the pool index to use for a new entity of the given type, or -1 when its range is
     * full. Types 5, 6, 105 and 16 have fixed ranges. Other types take slots 190–445, preferring a
     * free slot last used by the same type and otherwise the first free one. Example: with 190
     * free as type 12 and 195 free as type 111, type 111 gets 195 and type 200 gets 190.
     */
    static int findFreeSlot(int type)
    {
        if(type == 5)
        {
            for(int i = 0; i < 64; i++)
                if(entityActive[i] == 0)
                    return i;

        } else
        if(type == 6)
        {
            for(int i = 64; i < 160; i++)
                if(entityActive[i] == 0)
                    return i;

        } else
        if(type == 105)
        {
            for(int i = 446; i < 454; i++)
                if(entityActive[i] == 0)
                    return i;

        } else
        if(type == 16)
        {
            for(int i = 160; i < 190; i++)
                if(entityActive[i] == 0)
                    return i;

        } else
        {
            int firstFree = -1;
            for(int i = 190; i < 446; i++)
            {
                if(entityActive[i] == 0)
                {
                    if(firstFree == -1)
                        firstFree = i;
                    if(entities[i].type == type)
                        return i;
                }
            }

            return firstFree;
        }
        return -1;
    }

    /**
     * Direct pool access by index, whether the slot is active or not.
     */
    static GameEntity getEntity(int index)
    {
        return entities[index];
    }

    /**
     * A handle carries the pool index in its low 16 bits and the generation above them. A slot
     * reused since the handle was made has a new generation, so the lookup gives null. Example:
     * 0x00030005 is index 5, generation 3. Negative handles, including -1, give null.
     */
    static GameEntity findEntityById(int handle)
    {
        if(handle < 0)
            return null;
        int index = handle & 0xffff;
        if(entityActive[index] == 1 && ((GameEntity)entities[index]).generation == handle >> 16)
            return entities[index];
        return null;
    }

    /**
     * Finds an active entity by serial. Type 5 searches the units, type 6 searches slots 64–159,
     * and -1 or any other type searches the whole pool. A scriptId of -1 gives null.
     */
    static GameEntity findEntityByScriptId(int type, int scriptId)
    {
        if(scriptId == -1)
            return null;
        if(type == -1 || type != 5 && type != 6)
        {
            for(int i = 0; i < 454; i++)
                if(entityActive[i] == 1 && entities[i].serial == scriptId)
                    return entities[i];

        } else
        if(type == 5)
        {
            for(int i = 0; i < 64; i++)
                if(entityActive[i] == 1 && entities[i].serial == scriptId)
                    return entities[i];

        } else
        if(type == 6)
        {
            for(int i = 64; i < 160; i++)
                if(entityActive[i] == 1 && entities[i].serial == scriptId)
                    return entities[i];

        }
        return null;
    }

    static void removeEntityById(int handle)
    {
        removeEntity(findEntityById(handle));
    }

    /**
     * Frees an entity and drops the references held to it: the placed waypoint marker, the
     * player's target, the group size of a team-1 unit in a group, and the team's power-11 unit. A
     * null entity is ignored.
     */
    static void removeEntity(GameEntity entity)
    {
        if(entity == null)
            return;
        int handle = entity.getPackedPosition();
        short index = entity.id;
        if(index == Unit.unsetId)
            Unit.unsetId = -1;
        if(PlayerController.targetIndex == handle)
            PlayerController.targetIndex = -1;
        if(entity.type == 5)
        {
            Unit unit = (Unit)entity;
            if(unit.ownerSlot > 0 && unit.team == 1)
            {
                byte group = unit.ownerSlot;
                if(CaptureAi.groupTable[group][0] > 0)
                    CaptureAi.groupTable[group][0]--;
            }
            if(slotUnits[unit.team] == index)
                slotUnits[unit.team] = -1;
        }
        entityActive[index] = 0;
        entity.restart();
        // Entities linked into a map cell (flag 0x1000) are unlinked.
        if((entity._flags & 0x1000) != 0)
            unlinkEntity(entity);
    }

    /**
     * Claims a free slot. The entity keeps its object but gets a new generation, so older handles
     * to the slot stop resolving; it then takes the type and is marked active. Returns null when
     * no slot fits.
     */
    static GameEntity allocateEntity(int type)
    {
        int index = findFreeSlot(type);
        if(index < 0)
            return null;
        lastSpawnedIndex = index;
        GameEntity entity = entities[index];
        entity.generation = GameEntity.nextSerial();
        entity.setType(type);
        entityActive[index] = 1;
        return entity;
    }

    /**
     * The counter index is team × 29 plus an offset chosen by kind. Example: team 1, type 6,
     * subtype 3 gives 29 + 20 = 49. Units of subtypes 11–14 also add to offset 16.
     */
    public static void incrementCount(int type, int subType, int team)
    {
        if(type == 6)
            entityCounts[team * 29 + (17 + subType)]++;
        else
        if(type == 5)
        {
            if(subType >= 11 && subType <= 14)
                entityCounts[team * 29 + 16]++;
            entityCounts[team * 29 + (0 + subType)]++;
        } else
        if(type == 13)
            entityCounts[team * 29 + (25 + subType)]++;
    }

    /**
     * Mirror of incrementCount, lowering the same counters.
     */
    public static void decrementCount(int type, int subType, int team)
    {
        if(type == 6)
            entityCounts[team * 29 + (17 + subType)]--;
        else
        if(type == 5)
        {
            if(subType >= 11 && subType <= 14)
                entityCounts[team * 29 + 16]--;
            entityCounts[team * 29 + (0 + subType)]--;
        } else
        if(type == 13)
            entityCounts[team * 29 + (25 + subType)]--;
    }

    /**
     * Returns -1 for other types. The shared count at offset 16 is not returned here.
     */
    public static int getCount(int type, int subType, int team)
    {
        if(type == 6)
            return entityCounts[team * 29 + (17 + subType)];
        if(type == 5)
            return entityCounts[team * 29 + (0 + subType)];
        if(type == 13)
            return entityCounts[team * 29 + (25 + subType)];
        return -1;
    }

    /**
     * Only record type 0 is a static map object.
     */
    static boolean isStaticRecord(int recordType)
    {
        return recordType == 0;
    }

    /**
     * Types 128 and 112 are menu records, read by readScriptRecord.
     */
    static boolean isScriptRecord(int recordType)
    {
        if(recordType == 128)
            return true;
        return recordType == 112;
    }

    /**
     * Entities of type 0 with kind 0–2 count as flat; addEntityToMap marks them for the overlay
     * pass.
     */
    static boolean isFlatDecoration(GameEntity entity)
    {
        if(entity.kind > 2)
            return false;
        return entity.type == 0;
    }

    // Stores a 5 byte object record and links it into the 64x64 cell that holds it
    static int addMapObject(int x, int y, int sprite, int frame, int attributes, int layer)
    {
        // Byte 0 keeps attribute bits 0–2 and 6–7 and puts the layer in bits 3–5. Bits 0–2 become
        // the sprite transform, 0x40 marks the overlay pass and 0x80 marks an entity record.
        int flags = attributes & 0xc7 | (layer & 7) << 3;
        int start = objectTop;
        mapBuffer[start + 0] = (byte)(flags & 0xff);
        // Only the position inside the 64-pixel cell is stored; the cell is known from the list
        // that holds the record.
        mapBuffer[start + 1] = (byte)(x & 0x3f);
        mapBuffer[start + 2] = (byte)(y & 0x3f);
        mapBuffer[start + 3] = (byte)sprite;
        mapBuffer[start + 4] = (byte)frame;
        objectTop += 5;
        // The whole sum is doubled because each cell has two shorts. Example: on a map 16 blocks
        // wide, an object at 200, 70 lies in block column 3, row 1, so the index is (16 + 3) × 2 =
        // 38 and its stored offset is 8, 6.
        lastCellIndex = (y >> 6) * TileMap.mapBlocksWide + (x >> 6) << 1;
        return linkToCell(lastCellIndex, start);
    }

    /**
     * Links an entity into its map cell as a record with flag 0x80, splitting its pool index over
     * bytes 3 and 4 (index 300 gives 1 and 44). Flag 0x1000 on the entity marks it as linked,
     * which keeps it out of collectVisibleEntities. Flat decorations also get 0x2000 and the
     * overlay bit 0x40.
     */
    static int addEntityToMap(GameEntity entity)
    {
        short index = entity.id;
        int high = index >> 8 & 0xff;
        int low = index & 0xff;
        int attributes = 128;
        entity._flags |= 0x1000;
        if(isFlatDecoration(entity))
        {
            entity._flags |= 0x2000;
            attributes |= 0x40;
        }
        return addMapObject(entity.posX, entity.posY, high, low, attributes, entity.kind);
    }

    // Appends a link node to the cell's list; each cell keeps head and tail
    static int linkToCell(int cell, int objectOffset)
    {
        // The new node ends the list and points at its object record.
        linkBuffer[linkTop + 0] = -1;
        linkBuffer[linkTop + 1] = (short)objectOffset;
        short head = linkBuffer[cell + 0];
        short tail = linkBuffer[cell + 1];
        // An empty list takes the node as its head; otherwise the old tail's next is set to the
        // node. Either way it becomes the new tail.
        if(head == -1)
            linkBuffer[cell + 0] = (short)linkTop;
        if(tail != -1)
            linkBuffer[tail + 0] = (short)linkTop;
        linkBuffer[cell + 1] = (short)linkTop;
        linkTop += 2;
        return linkTop - 2;
    }

    /**
     * removeEntity calls this for entities flagged 0x1000.
     */
    static void unlinkEntity(GameEntity entity)
    {
        unlinkIndex(entity.id);
    }

    static void unlinkIndex(int index)
    {
    }

    /**
     * Type 0 becomes a static object and any other type becomes an entity linked into the map.
     * loadEntities calls this only for type 0.
     */
    static void readRecord(com.ea.sdk.ResourceStream stream, int recordType)
        throws IOException
    {
        if(recordType == 0)
            readStaticObject(stream);
        else
            readEntity(stream, recordType);
    }

    /**
     * Appends one record to GameMenu.entities. Type 128 is a header with a ready flag, a title and
     * five line ids, numbered by GameMenu.entityWrap. Type 112 is an item tied to the latest
     * header, with an owner, a unit, flags and a position shifted by 240, 180. A read failure is
     * ignored and leaves entityCount unchanged.
     */
    static void readScriptRecord(com.ea.sdk.ResourceStream stream, int recordType)
    {
        try
        {
            GameMenu.entities[GameMenu.entityCount].kind = recordType;
            if(recordType == 128)
            {
                GameMenu.entities[GameMenu.entityCount].ready = stream.readShort() == 1;
                GameMenu.entities[GameMenu.entityCount].titleId = stream.readShort();
                GameMenu.entities[GameMenu.entityCount].line1Id = stream.readShort();
                GameMenu.entities[GameMenu.entityCount].line2Id = stream.readShort();
                GameMenu.entities[GameMenu.entityCount].line3Id = stream.readShort();
                GameMenu.entities[GameMenu.entityCount].line4Id = stream.readShort();
                GameMenu.entities[GameMenu.entityCount].line5Id = stream.readShort();
                GameMenu.entities[GameMenu.entityCount].linkId = GameMenu.entityWrap;
                GameMenu.entityWrap++;
            } else
            {
                GameMenu.entities[GameMenu.entityCount].ownerIndex = stream.read() & 0xff;
                // This byte is read and discarded to keep the record aligned.
                byte skipped = (byte)stream.read();
                GameMenu.entities[GameMenu.entityCount].unitIndex = stream.readShort();
                GameMenu.entities[GameMenu.entityCount].flags = stream.read();
                GameMenu.entities[GameMenu.entityCount].posX = 240 + stream.readShort();
                GameMenu.entities[GameMenu.entityCount].posY = 180 + stream.readShort();
                GameMenu.entities[GameMenu.entityCount].linkId = GameMenu.entityWrap - 1;
            }
            GameMenu.entityCount++;
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Record layout: an ignored short, then x, y, sprite, frame, attributes and layer. Objects on
     * layers 0–2 get bit 0x40, so paintOverlayObjects draws them instead of the main pass.
     */
    static void readStaticObject(com.ea.sdk.ResourceStream stream)
        throws IOException
    {
        stream.readShort();
        short x = stream.readShort();
        short y = stream.readShort();
        int sprite = stream.read();
        int frame = stream.read() & 0xff;
        int attributes = stream.read() & 0xff;
        int layer = stream.read() & 0xff;
        if(layer <= 2)
            attributes |= 0x40;
        addMapObject(x, y, sprite, frame, attributes, layer);
    }

    /**
     * Allocates the entity, lets it read its fields, and links it into its map cell.
     */
    static void readEntity(com.ea.sdk.ResourceStream stream, int recordType)
        throws IOException
    {
        GameEntity entity = allocateEntity(recordType);
        entity.readState(stream);
        addEntityToMap(entity);
    }

    /**
     * Range of 64-pixel cells to scan, widened by 70 pixels on the left, 53 above, 93 on the right
     * and 100 below, so objects whose sprites reach into the view are kept. Example: scroll x 100
     * with width 240 gives columns 0 to 6 (30 >> 6 to 433 >> 6). The results are clamped to the
     * map.
     */
    static void computeVisibleCells(int x, int y, int width, int height)
    {
        viewMinX = x - 70 >> 6;
        viewMinY = y - 53 >> 6;
        viewMaxX = x + width + 93 >> 6;
        viewMaxY = y + height + 100 >> 6;
        if(viewMinX < 0)
            viewMinX = 0;
        if(viewMinY < 0)
            viewMinY = 0;
        if(viewMaxX >= TileMap.mapBlocksWide)
            viewMaxX = TileMap.mapBlocksWide - 1;
        if(viewMaxY >= TileMap.mapBlocksHigh)
            viewMaxY = TileMap.mapBlocksHigh - 1;
    }

    static void clearSortList()
    {
        sortCount = 0;
    }

    /**
     * Gathers the map records of the visible cells into sortKeys and sortVals. The main pass takes
     * records without bit 0x40 and keys them by layer, map y and map x. The overlay pass takes
     * only records with that bit and keys them by layer and then buffer offset.
     */
    static void collectMapObjects(boolean overlay)
    {
        for(int row = viewMinY; row <= viewMaxY; row++)
        {
            for(int column = viewMinX; column <= viewMaxX; column++)
            {
                int cell = (row * TileMap.mapBlocksWide + column) * 2;
                short link = linkBuffer[cell + 0];
                while(link != -1)
                {
                    short offset = linkBuffer[link + 1];
                    byte flags = mapBuffer[offset + 0];
                    int layer = flags >> 3 & 7;
                    int key;
                    if(overlay && (flags & 0x40) != 0)
                    {
                        key = (layer & 7) << 16 | offset;
                    } else
                    {
                        if(overlay || (flags & 0x40) != 0)
                        {
                            link = linkBuffer[link + 0];
                            continue;
                        }
                        int objectX = (column << 6) + mapBuffer[offset + 1];
                        // Sort key: layer, then y, then x
                        key = (layer & 7) << 24 | ((row << 6) + mapBuffer[offset + 2] & 0xfff) << 12 | objectX & 0xfff;
                    }
                    // The value keeps row, column and record offset so paintMapObject can rebuild
                    // the map position. Example: row 2, column 5 and offset 35 give 0x02050023.
                    int value = (row & 0xff) << 24 | (column & 0xff) << 16 | offset & 0xffff;
                    sortKeys[sortCount] = key;
                    sortVals[sortCount] = value;
                    sortCount++;
                    link = linkBuffer[link + 0];
                }
            }

        }
    }

    /**
     * Draws one record from its packed value. A static record goes at its cell origin plus its
     * stored offset, minus the scroll, plus the view margins when onScreen is set; bits 0–2 of its
     * flags choose the transform. An entity record (0x80) draws the entity whose index is held in
     * bytes 3 and 4.
     */
    static void paintMapObject(com.ea.sdk.SdkGraphics g, int value, boolean onScreen)
    {
        int offset = value & 0xffff;
        byte flags = mapBuffer[offset + 0];
        byte sprite = mapBuffer[offset + 3];
        int frame = mapBuffer[offset + 4] & 0xff;
        if((flags & 0x80) == 0)
        {
            int cellTop = (value >> 24 & 0xff) << 6;
            int x = (mapBuffer[offset + 1] & 0xff) + ((value >> 16 & 0xff) << 6) - GameController.scrollX;
            int y = (mapBuffer[offset + 2] & 0xff) + cellTop - GameController.scrollY;
            if(onScreen)
            {
                x += GameApp.viewMarginX;
                y += GameApp.viewMarginY;
            }
            SpriteLoader.sprites[sprite].drawFrame(frame, x, y, flags & 7);
        } else
        {
            GameEntity entity = getEntity((sprite & 0xff) << 8 | frame & 0xff);
            entity.draw(g);
        }
    }

    static void clearEntitySortList()
    {
        sortCount2 = 0;
    }

    /**
     * Lists the active entities near the view for sorting, skipping those linked into map cells
     * (0x1000 or 0x2000). Each unit's onScreen is reset on every paint and set only when the unit
     * is inside the exact view. Type 111 is tested at its raised position, posY minus params[12].
     * The keys use the map-object format so paintWorld can merge the two lists.
     */
    static void collectVisibleEntities()
    {
        MathUtil.setRect(viewRect, GameController.scrollX, GameController.scrollY, GameApp.viewWidth, GameApp.viewHeight);
        MathUtil.setRect(MathUtil.rect, GameController.scrollX - 70, GameController.scrollY - 53, GameApp.viewWidth + 70 + 93, GameApp.viewHeight + 53 + 100);
        for(int i = 0; i < 454; i++)
            if(entityActive[i] == 1)
            {
                GameEntity entity = entities[i];
                if(i < 64)
                    ((Unit)entity).onScreen = false;
                if((entity._flags & 0x3000) == 0 && (entity.type == 111 ? MathUtil.rectContainsPoint(MathUtil.rect, entity.posX, entity.posY - entity.params[12]) : MathUtil.rectContainsPoint(MathUtil.rect, entity.posX, entity.posY)))
                {
                    if(i < 64 && MathUtil.rectContainsPoint(viewRect, entity.posX, entity.posY))
                        ((Unit)entity).onScreen = true;
                    int key = (entity.kind & 7) << 24 | (entity.posY & 0xfff) << 12 | entity.posX & 0xfff;
                    sortKeys2[sortCount2] = key;
                    sortVals2[sortCount2] = i;
                    sortCount2++;
                }
            }

    }

    /**
     * Loads the fog resources and the stat tables. The sizes match the strides: 176 = 8 × 22 for
     * levelStats, 578 = 17 × 34 for unitStats, 187 = 17 × 11 for powerStats, 252 = 12 × 21 for
     * levelInfo (one row per level) and 176 = 22 × 8 for extraStats. An IO error is logged.
     */
    static void loadLevelStats()
    {
        try
        {
            blendTable = com.ea.sdk.ResourceStream.loadBytes(21);
            System.gc();
            tileResource = com.ea.sdk.ResourceStream.loadImageObject(22);
            System.gc();
            com.ea.sdk.ResourceStream stream = new com.ea.sdk.ResourceStream(14);
            World.levelStats = null;
            World.levelStats = MathUtil.readShorts(stream, 176, World.levelStats, 0);
            stream.close();
            World.levelStatsB = com.ea.sdk.ResourceStream.loadBytes(15);
            com.ea.sdk.ResourceStream stream1 = new com.ea.sdk.ResourceStream(16);
            World.unitStats = null;
            World.unitStats = MathUtil.readShorts(stream1, 578, World.unitStats, 0);
            stream1.close();
            World.unitStatsB = com.ea.sdk.ResourceStream.loadBytes(17);
            System.gc();
            com.ea.sdk.ResourceStream stream2 = new com.ea.sdk.ResourceStream(18);
            World.powerStats = null;
            World.powerStats = MathUtil.readShorts(stream2, 187, World.powerStats, 0);
            stream2.close();
            com.ea.sdk.ResourceStream stream3 = new com.ea.sdk.ResourceStream(19);
            World.levelInfo = null;
            World.levelInfo = MathUtil.readShorts(stream3, 252, World.levelInfo, 0);
            stream3.close();
            com.ea.sdk.ResourceStream stream4 = new com.ea.sdk.ResourceStream(20);
            World.extraStats = null;
            World.extraStats = MathUtil.readShorts(stream4, 176, World.extraStats, 0);
            stream4.close();
            com.ea.sdk.ResourceStream.purgeCache();
            System.gc();
        }
        catch(IOException ioexception)
        {
            SharedState.logError("IO exception while loading levels stats", ioexception);
        }
    }

    /**
     * Each getter reads row × stride + column, so a column past the stride reads into the next
     * row.
     */
    public static int getLevelStatByte(int row, int column)
    {
        return World.levelStatsB[row * 8 + column];
    }

    public static int getLevelStat(int row, int column)
    {
        return World.levelStats[row * 22 + column];
    }

    public static int getUnitStat(int row, int column)
    {
        return World.unitStats[row * 34 + column];
    }

    public static int getPowerStat(int row, int column)
    {
        return World.powerStats[row * 11 + column];
    }

    public static int getExtraStat(int row, int column)
    {
        return World.extraStats[row * 8 + column];
    }

    public static int getLevelInfo(int row, int column)
    {
        return World.levelInfo[row * 21 + column];
    }

    /**
     * Loads footprints 0–10 from resources 360–370.
     */
    static void loadBuildingCollisionMaps()
    {
        for(int i = 0; i < 11; i++)
            loadBuildingCollisionMap(360 + i, i);

        com.ea.sdk.ResourceStream.purgeCache();
        System.gc();
    }

    static int getBuildingInfo(int building, int field)
    {
        return World.tileBuildingInfo[building * 4 + field];
    }

    /**
     * Reads one footprint: x and y offsets as shorts, width and height as bytes, then rows of
     * 4-bit cells. Each row starts on a new byte, so an odd width leaves the high half of the
     * row's last byte unread; width 3 takes two bytes per row.
     */
    static void loadBuildingCollisionMap(int resource, int building)
    {
        try
        {
            com.ea.sdk.ResourceStream stream = new com.ea.sdk.ResourceStream(resource);
            short offsetX = stream.readShort();
            short offsetY = stream.readShort();
            int width = stream.read() & 0xff;
            int height = stream.read() & 0xff;
            int size = width * height;
            int infoIndex = building * 4;
            World.tileBuildingInfo[infoIndex + 0] = offsetX;
            World.tileBuildingInfo[infoIndex + 1] = offsetY;
            World.tileBuildingInfo[infoIndex + 2] = (short)width;
            World.tileBuildingInfo[infoIndex + 3] = (short)height;
            byte collision[] = World.buildingCollision[building] = new byte[size];
            int rowStart = 0;
            boolean flag = true;
            int packed = 0;
            // Two 4-bit cells per byte, low nibble first
            for(int row = 0; row < height; row++)
            {
                flag = true;
                for(int column = 0; column < width; column++)
                {
                    if(flag)
                        packed = stream.read();
                    flag = !flag;
                    collision[rowStart + column] = (byte)(packed & 0xf);
                    packed >>= 4;
                }

                rowStart += width;
            }

            stream.close();
            System.gc();
        }
        catch(Exception exception)
        {
            SharedState.logError("Exception on LoadBuildingCollisionMap(" + building + "):", exception);
        }
    }

    static byte[] getBuildingCollision(int building)
    {
        return World.buildingCollision[building];
    }

    /**
     * Writes the footprint's nonzero cells into the tile collision map, in 8-pixel cells starting
     * at (x + x offset, y + y offset). Zero cells leave the map unchanged.
     */
    static void placeBuildingCollision(int x, int y, int building)
    {
        int offsetX = getBuildingInfo(building, 0);
        int offsetY = getBuildingInfo(building, 1);
        int width = getBuildingInfo(building, 2);
        int height = getBuildingInfo(building, 3);
        byte collision[] = getBuildingCollision(building);
        int cellX = (x + offsetX) / 8;
        int cellY = (y + offsetY) / 8;
        int index = 0;
        for(int row = 0; row < height; row++)
        {
            for(int column = 0; column < width; column++)
            {
                if(collision[index] != 0)
                    TileMap.setCollision(cellX + column, cellY + row, collision[index]);
                index++;
            }

        }

    }

    /**
     * Touches the same cells as placeBuildingCollision but writes value into each; passing 0
     * writes 0 to every occupied cell.
     */
    static void fillBuildingCollision(int x, int y, int building, int value)
    {
        int offsetX = getBuildingInfo(building, 0);
        int offsetY = getBuildingInfo(building, 1);
        int width = getBuildingInfo(building, 2);
        int height = getBuildingInfo(building, 3);
        byte collision[] = getBuildingCollision(building);
        int cellX = (x + offsetX) / 8;
        int cellY = (y + offsetY) / 8;
        int index = 0;
        for(int row = 0; row < height; row++)
        {
            for(int column = 0; column < width; column++)
            {
                if(collision[index] != 0)
                    TileMap.setCollision(cellX + column, cellY + row, value);
                index++;
            }

        }

    }

    /**
     * Draws fog over the visible 32-pixel tiles. A tile is seen when bit 8 of its second tileData
     * byte is set. Hidden neighbours are marked by bits 1 up-left, 2 up, 4 up-right, 8 left, 0x10
     * right, 0x20 down-left, 0x40 down and 0x80 down-right. A hidden tile whose neighbours are all
     * hidden gets one solid tile; otherwise each quarter looks up a piece in blendTable and draws
     * it unless the entry is 0.
     */
    static void paintFog(com.ea.sdk.SdkGraphics g)
    {
        int firstColumn = GameController.scrollX / 32;
        int firstRow = GameController.scrollY / 32;
        int lastColumn = (GameController.scrollX + GameApp.viewWidth) / 32;
        int lastRow = (GameController.scrollY + GameApp.viewHeight) / 32;
        if(firstColumn < 0)
            firstColumn = 0;
        if(firstRow < 0)
            firstRow = 0;
        if(lastColumn >= TileMap.mapTileWidth)
            lastColumn = TileMap.mapTileWidth - 1;
        if(lastRow >= TileMap.mapTileHeight)
            lastRow = TileMap.mapTileHeight - 1;
        int corners[] = new int[4];
        int screenY = firstRow * 32 - GameController.scrollY + GameApp.viewMarginY;
        int rowStride = TileMap.mapTileWidth << 1;
        for(int row = firstRow; row <= lastRow; row++)
        {
            int screenX = firstColumn * 32 - GameController.scrollX + GameApp.viewMarginX;
            int tile = (row * TileMap.mapTileWidth + firstColumn << 1) + 1;
            for(int column = firstColumn; column <= lastColumn; column++)
            {
                // Bit per hidden neighbour, edges of the map count as hidden
                int hidden = 0;
                // Map edges preset the outside neighbours: 0x29 is the left column (1, 8, 0x20),
                // 0x94 the right column, 7 the top row and 0xe0 the bottom row. This also keeps
                // the reads below off tiles outside the map.
                if(column <= 0)
                    hidden |= 0x29;
                if(column >= TileMap.mapTileWidth - 1)
                    hidden |= 0x94;
                if(row <= 0)
                    hidden |= 7;
                if(row >= TileMap.mapTileHeight - 1)
                    hidden |= 0xe0;
                if((hidden & 1) == 0 && (TileMap.tileData[tile - rowStride - 2] & 8) == 0)
                    hidden |= 1;
                if((hidden & 2) == 0 && (TileMap.tileData[tile - rowStride] & 8) == 0)
                    hidden |= 2;
                if((hidden & 4) == 0 && (TileMap.tileData[(tile - rowStride) + 2] & 8) == 0)
                    hidden |= 4;
                if((hidden & 8) == 0 && (TileMap.tileData[tile - 2] & 8) == 0)
                    hidden |= 8;
                if((hidden & 0x10) == 0 && (TileMap.tileData[tile + 2] & 8) == 0)
                    hidden |= 0x10;
                if((hidden & 0x20) == 0 && (TileMap.tileData[(tile + rowStride) - 2] & 8) == 0)
                    hidden |= 0x20;
                if((hidden & 0x40) == 0 && (TileMap.tileData[tile + rowStride] & 8) == 0)
                    hidden |= 0x40;
                if((hidden & 0x80) == 0 && (TileMap.tileData[tile + rowStride + 2] & 8) == 0)
                    hidden |= 0x80;
                boolean flag = (TileMap.tileData[tile] & 8) == 0;
                if(hidden != 0 || flag)
                    if(hidden == 255 && flag)
                    {
                        g.drawRegion(tileResource, 32, 0, 32, 32, 0, screenX, screenY, 0);
                    } else
                    {
                        // Quarter 0 reads up-left, up and left (0xb); quarter 1 reads up, up-right
                        // and right (0x16); quarter 2 reads left, down-left and down (0x68);
                        // quarter 3 reads right, down and down-right (0xd0). A hidden centre also
                        // sets the bits of the opposite quarter, which selects other entries in
                        // the same part.
                        if(flag)
                        {
                            corners[0] = blendTable[(hidden & 0xb) | 0xd0] & 0xff;
                            corners[1] = blendTable[256 + (hidden & 0x16 | 0x68)] & 0xff;
                            corners[2] = blendTable[512 + (hidden & 0x68 | 0x16)] & 0xff;
                            corners[3] = blendTable[768 + (hidden & 0xd0 | 0xb)] & 0xff;
                        } else
                        {
                            corners[0] = blendTable[hidden & 0xb] & 0xff;
                            corners[1] = blendTable[256 + (hidden & 0x16)] & 0xff;
                            corners[2] = blendTable[512 + (hidden & 0x68)] & 0xff;
                            corners[3] = blendTable[768 + (hidden & 0xd0)] & 0xff;
                        }
                        // An entry e picks the 16-pixel piece at column e & 3, row e >> 2 of
                        // tileResource; for example, 6 lies at 32, 16. Corner c is drawn at offset
                        // (c & 1) × 16, (c >> 1) × 16.
                        for(int corner = 0; corner < 4; corner++)
                            if(corners[corner] != 0)
                                g.drawRegion(tileResource, (corners[corner] & 3) * 16, (corners[corner] >> 2) * 16, 16, 16, 0, screenX + (corner & 1) * 16, screenY + (corner >> 1) * 16, 0);

                    }
                screenX += 32;
                tile += 2;
            }

            screenY += 32;
        }

    }

    static void paintFogLayer(com.ea.sdk.SdkGraphics g)
    {
        paintFog(g);
    }

    /**
     * Reveals the tiles whose squared distance from the centre is within the squared radius, in
     * tile units, clamped to the map. A radius of 0 or less reveals nothing. Example: radius 2
     * around (5, 5) reveals (7, 5) at distance² 4 but not (7, 6) at 5.
     */
    static void revealCircle(int centerColumn, int centerRow, int radius)
    {
        int left = centerColumn - radius;
        int top = centerRow - radius;
        int right = centerColumn + radius;
        int bottom = centerRow + radius;
        if(radius <= 0)
            return;
        if(left < 0)
            left = 0;
        if(top < 0)
            top = 0;
        if(right >= TileMap.mapTileWidth)
            right = TileMap.mapTileWidth - 1;
        if(bottom >= TileMap.mapTileHeight)
            bottom = TileMap.mapTileHeight - 1;
        for(int row = top; row <= bottom; row++)
        {
            int tile = (row * TileMap.mapTileWidth + left << 1) + 1;
            for(int column = left; column <= right; column++)
            {
                if((column - centerColumn) * (column - centerColumn) + (row - centerRow) * (row - centerRow) <= radius * radius)
                    TileMap.tileData[tile] |= 8;
                tile += 2;
            }

        }

    }

    /**
     * Pixel version of revealCircle. The values are divided by 32, so a radius under 32 pixels
     * reveals nothing.
     */
    static void revealCirclePx(int x, int y, int radius)
    {
        revealCircle(x / 32, y / 32, radius / 32);
    }

    // Script opcodes 0x7C and 0x7D. Nothing in this version shows what they changed; the
    // scripts' operands are read and the effect is left out.
    static void applyModifier(int first, int second, int third, int fourth)
    {
    }

    static void removeModifier(int first, int second, int third, int fourth)
    {
    }

    /**
     * Reveals the tiles in an inclusive range clamped to the map. If left lies past right, nothing
     * is revealed.
     */
    static void revealRect(int left, int top, int right, int bottom)
    {
        if(left < 0)
            left = 0;
        if(top < 0)
            top = 0;
        if(right >= TileMap.mapTileWidth)
            right = TileMap.mapTileWidth - 1;
        if(bottom >= TileMap.mapTileHeight)
            bottom = TileMap.mapTileHeight - 1;
        for(int row = top; row <= bottom; row++)
        {
            int tile = (row * TileMap.mapTileWidth + left << 1) + 1;
            for(int column = left; column <= right; column++)
            {
                TileMap.tileData[tile] |= 8;
                tile += 2;
            }

        }

    }

    static void revealRectPx(int left, int top, int right, int bottom)
    {
        revealRect(left / 32, top / 32, right / 32, bottom / 32);
    }

    /**
     * Tells whether the tile under a pixel is revealed. Points outside the map count as hidden.
     */
    static boolean isRevealed(int x, int y)
    {
        if(x < 0 || y < 0 || x >= TileMap.mapPixelWidth || y >= TileMap.mapPixelHeight)
            return false;
        if((TileMap.tileData[(y / 32 * TileMap.mapTileWidth + x / 32 << 1) + 1] & 8) == 0)
            return false;
        else
            return true;
    }

    /**
     * Returns the revealed share of a pixel rectangle [left, top, right, bottom], from 0 to 100.
     * The rectangle is cut at 32-pixel tile edges, and each piece counts by its area when the tile
     * under its centre is revealed. Example: [10, 10, 20, 20] is one 100-pixel piece, giving 100
     * or 0. An empty rectangle counts as 100.
     */
    static int getRevealedPercent(int rect[])
    {
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        int totalArea = 0;
        int revealedArea = 0;
        int firstColumn = left / 32;
        int firstRow = top / 32;
        int partLeft = left;
        int partTop = top;
        int partRight = (firstColumn + 1) * 32;
        int partBottom = (firstRow + 1) * 32;
        if(partRight > left + width)
            partRight = left + width;
        if(partBottom > top + height)
            partBottom = top + height;
        while(partTop < top + height)
        {
            totalArea += (partRight - partLeft) * (partBottom - partTop);
            if(isRevealed((partLeft + partRight) / 2, (partTop + partBottom) / 2))
                revealedArea += (partRight - partLeft) * (partBottom - partTop);
            partLeft = partRight + 1;
            if(partLeft >= left + width)
            {
                partLeft = left;
                partRight = (firstColumn + 1) * 32;
                if(partRight > left + width)
                    partRight = left + width;
                partTop = partBottom + 1;
                partBottom += 32;
                if(partBottom > top + height)
                    partBottom = top + height;
            } else
            {
                partRight += 32;
                if(partRight > left + width)
                    partRight = left + width;
            }
        }
        if(totalArea == 0)
            return 100;
        else
            return (revealedArea * 100) / totalArea;
    }

    /**
     * Wakes every dormant unit except those of types 11–14.
     */
    static void wakeDormantUnits()
    {
        for(int i = 0; i < 64; i++)
            if(entityActive[i] == 1 && (((Unit)entities[i]).type2 != 11 && ((Unit)entities[i]).type2 != 12 && ((Unit)entities[i]).type2 != 13 && ((Unit)entities[i]).type2 != 14) && ((Unit)entities[i]).dormant)
                ((Unit)entities[i]).wake(true);

    }

    /**
     * Closes the level. For result 0 the campaign's unlocks advance, and the next screen depends
     * on whether something new opened. Any other result leaves the menu and shows screen 26.
     * Result 1 also saves progress, unless the HUD is in mode 6.
     */
    static void endLevel(int result)
    {
        levelReady = false;
        levelStarted = false;
        mode = 0;
        modeFlag = false;
        GameApp.missionInProgress = result == 0;
        GameApp.resumeMission = true;
        if(HudRenderer.currentMode == 6)
            HudRenderer.setState(1, true);
        else
        if(result == 1)
            GameApp.saveProgress();
        if(GameApp.missionInProgress)
        {
            GameMenu.inGame = false;
            // levelReady marks a new unlock. Level 0 also sets the gdi tree bits 0x21, and level 1
            // opens level 6. Other levels below 11 advance the chapter when it equals the level
            // and the level is under 5; otherwise they advance unlockedLevel when it equals the
            // level. Example: finishing level 7 with unlockedLevel 7 opens level 8.
            if(currentLevel < 11)
            {
                switch(currentLevel)
                {
                case 0: // '\0'
                    if(GameApp.unlockedChapter == currentLevel)
                    {
                        GameApp.gdiTreeUnlocked |= 0x21;
                        GameApp.unlockedChapter++;
                        GameApp.selectedChapter = GameApp.unlockedChapter;
                        levelReady = true;
                    }
                    break;

                case 1: // '\001'
                    if(GameApp.unlockedChapter == currentLevel)
                    {
                        GameApp.unlockedChapter++;
                        GameApp.unlockedLevel = 6;
                        GameApp.selectedChapter = GameApp.unlockedChapter;
                        levelReady = true;
                    }
                    break;

                default:
                    if(GameApp.unlockedChapter == currentLevel && currentLevel < 5)
                    {
                        GameApp.unlockedChapter++;
                        GameApp.selectedChapter = GameApp.unlockedChapter;
                        levelReady = true;
                        break;
                    }
                    if(GameApp.unlockedLevel == currentLevel)
                    {
                        GameApp.unlockedLevel++;
                        GameApp.selectedChapter = GameApp.unlockedLevel;
                        levelReady = true;
                    }
                    break;
                }
                GameApp.saveProgress();
            } else
            {
                GameApp.saveProgress();
            }
        }
        GameApp.setGameState(7);
        if(GameApp.missionInProgress)
        {
            // Column 20 of levelInfo names a closing message; when it is above 0, the message is
            // shown instead of a screen change.
            if(getLevelInfo(currentLevel, 20) > 0)
            {
                MessageBox.showMessage(getLevelInfo(currentLevel, 20), false, false);
            } else
            if(levelReady)
            {
                GameMenu.setScreen(24);
                GameApp.gameState = 4;
            } else
            {
                GameMenu.setScreen(6);
                GameApp.gameState = 4;
            }
        } else
        {
            GameMenu.leaveScreen();
            GameMenu.setScreen(26);
        }
    }

    /**
     * Averages the positions of a team's living units in a group, or in the selection when group
     * is -1. The result is -1, -1 when no unit matches. Example: units at (10, 20) and (30, 40)
     * give (20, 30).
     */
    static void computeGroupCenter(int group, int team)
    {
        centerX = -1;
        centerY = -1;
        int count = 0;
        int sumX = 0;
        int sumY = 0;
        for(int i = 0; i < 64; i++)
            if(entityActive[i] == 1)
            {
                Unit unit = (Unit)entities[i];
                if(unit.team == team && unit.health > 0 && (group == -1 && unit.selectedFlag || group != -1 && unit.ownerSlot == group))
                {
                    count++;
                    sumX += unit.posX;
                    sumY += unit.posY;
                }
            }

        if(count > 0)
        {
            centerX = sumX / count;
            centerY = sumY / count;
        }
    }

    /**
     * Starts a power's cooldown at 14 × powerStats column 0, so a stat of 30 gives 420. For the
     * player it is set only when the current value is 0–10; for team 1 it is set every time; other
     * teams are left untouched.
     */
    static void startPowerCooldown(int team, int power)
    {
        if(team == 0)
        {
            if(HudRenderer.hpValues[power] <= 10 && HudRenderer.hpValues[power] >= 0)
                HudRenderer.hpValues[power] = 14 * getPowerStat(power, 0);
        } else
        if(team == 1)
            CaptureAi.cooldowns[power] = 14 * getPowerStat(power, 0);
    }

    /**
     * Places a type-119 meteor at the point, then starts power 2's cooldown.
     */
    static void useSupportPower(int team, int x, int y)
    {
        allocateEntity(119).initMeteor(team, x, y);
        startPowerCooldown(team, 2);
    }

    /**
     * Places a type-120 drop at the point, then starts power 3's cooldown.
     */
    static void useReinforcePower(int team, int x, int y)
    {
        allocateEntity(120).initDrop(team, x, y);
        startPowerCooldown(team, 3);
    }

    /**
     * Fires a type-126 shock from the first type-13 entity of the team with params[0] 0 or 3 that
     * lies within powerStats row 14, column 8 of the player's cursor, measured with
     * MathUtil.approxDistance. The cooldown starts only when such an entity is found.
     */
    static void useBeaconPower(int team, int x, int y)
    {
        for(int i = 160; i < 454; i++)
            if(entityActive[i] == 1 && entities[i].type == 13 && ((GameEntity)entities[i]).params[1] == team && (((GameEntity)entities[i]).params[0] == 0 || ((GameEntity)entities[i]).params[0] == 3) && MathUtil.approxDistance(PlayerController.playerX - entities[i].posX, PlayerController.playerY - entities[i].posY) <= getPowerStat(14, 8))
            {
                allocateEntity(126).initShock(team, entities[i].posX, entities[i].posY);
                startPowerCooldown(team, 14);
                return;
            }

    }

    /**
     * Clears the cooldowns of powers 8–15 except 12 for team 0 or 1, then starts power 12's
     * cooldown.
     */
    static void resetCooldowns(int team)
    {
        for(int power = 8; power < 16; power++)
            if(team == 0 && power != 12)
            {
                HudRenderer.hpValues[power] = 0;
                SharedState.logValue("i : " + power);
            } else
            if(team == 1 && power != 12)
                CaptureAi.cooldowns[power] = 0;

        startPowerCooldown(team, 12);
    }

    /**
     * Places a type-111 airstrike at the point and starts power 0's cooldown.
     */
    static void useStrikePower(int team, int x, int y)
    {
        allocateEntity(111).initAirstrike(team, x, y);
        startPowerCooldown(team, 0);
    }

    /**
     * Places a type-106 bomb at the point and starts power 10's cooldown.
     */
    static void useBarragePower(int team, int x, int y)
    {
        allocateEntity(106).initBomb(team, x, y);
        startPowerCooldown(team, 10);
    }

    /**
     * Shields the team's units, other than type 4, that lie within range (powerStats row 7, column
     * 4) by Manhattan distance. Each such unit gets the absorption value (column 6) as its shield
     * and shield maximum, plus a type-123 animation. Example: with range 80, a unit 30 across and
     * 40 down is 70 away and is shielded.
     */
    static void useShield(int team, int x, int y)
    {
        SharedState.logValue("using shield");
        int range = getPowerStat(7, 4);
        int timer = getPowerStat(7, 5);
        int absorption = getPowerStat(7, 6);
        SharedState.logValue("range = " + range + " timer = " + timer + " absorbtion = " + absorption);
        for(int i = 0; i < 64; i++)
            if(entityActive[i] == 1 && ((Unit)entities[i]).type2 != 4 && ((Unit)entities[i]).team == team)
            {
                int distance = Math.abs(entities[i].posX - x) + Math.abs(entities[i].posY - y);
                SharedState.logValue(" distance = " + distance);
                if(distance < range)
                {
                    ((Unit)entities[i]).shield = (short)absorption;
                    ((Unit)entities[i]).shieldMax = (short)absorption;
                    ((Unit)entities[i]).linkedEntity = allocateEntity(123);
                    ((Unit)entities[i]).linkedEntity.initAnimated(entities[i].posX, entities[i].posY, 28, 9, 0, 6);
                }
            }

        startPowerCooldown(team, 7);
    }

    /**
     * Places three type-122 mines in a triangle: at the point, 20 left and down, and 20 right and
     * down. Then starts power 5's cooldown.
     */
    static void dropMines(int team, int x, int y)
    {
        SharedState.logValue("Dropped a mine");
        allocateEntity(122).initMine(team, x, y);
        allocateEntity(122).initMine(team, x - 20, y + 20);
        allocateEntity(122).initMine(team, x + 20, y + 20);
        startPowerCooldown(team, 5);
    }

    /**
     * Reveals every tile, sets levelFlags bit 0x10, sets the HUD state and starts power 4's
     * cooldown.
     */
    static void revealMap(int team)
    {
        for(int row = 0; row < TileMap.mapTileHeight; row++)
        {
            for(int column = 0; column < TileMap.mapTileWidth; column++)
                TileMap.tileData[(row * TileMap.mapTileWidth + column) * 2 + 1] |= 8;

        }

        levelFlags |= 0x10;
        HudRenderer.setState(1, true);
        startPowerCooldown(team, 4);
    }

    /**
     * Places the waypoint unit (type 6, group 5, aiMode 2) only while the HUD cursor is 3. With
     * fog on, team 1 may place it anywhere, team 0 only on revealed ground, and other teams not at
     * all. Blocked ground (collision above 4) is refused. The previous marker is removed and the
     * new index is kept in Unit.unsetId.
     */
    static void placeWaypoint(int team, int x, int y)
    {
        if(HudRenderer.cursorIndex == 3)
        {
            if(GameApp.fogEnabled && (!isRevealed(x, y) || team != 0) && team != 1)
                return;
            if(TileMap.getCollision(x, y) > 4)
                return;
            if(Unit.unsetId != -1)
                removeEntity(getEntity(Unit.unsetId));
            spawnUnit(6, x, y, team, 0, (byte)5).aiMode = 2;
            Unit.unsetId = lastSpawnedIndex;
            startPowerCooldown(team, 9);
        }
    }

    /**
     * Damages every active entity within Manhattan distance range, except type-13 entities with
     * params[0] 1. Example: with range 40, an entity 25 across and 20 down is 45 away and is
     * missed.
     */
    static void damageArea(int x, int y, int range, int damage, int damageType, int source)
    {
        for(int i = 0; i < 454; i++)
            if(entityActive[i] == 1 && (entities[i].type != 13 || ((GameEntity)entities[i]).params[0] != 1))
            {
                GameEntity entity = entities[i];
                if(Math.abs(entity.posX - x) + Math.abs(entity.posY - y) < range)
                    entity.applyDamage(damage, damageType, source);
            }

    }

    /**
     * Runs a mode transition. Mode 1 fills the move bar and moves to 2 when it is full; mode 3
     * drains the bar and returns to 0. Mode 2 repeats a full game update inside this call and
     * returns only when something inside changes mode or the game state becomes 4 or 7. Unlike
     * update, the loop does not run builds, marks, music or hints.
     */
    public static void updateMode()
    {
        switch(mode)
        {
        case 1: // '\001'
            MathUtil.updateMoveCounter();
            if(MathUtil.moveCounter >= MathUtil.moveBarMax)
                mode = 2;
            break;

        case 2: // '\002'
            while(mode == 2)
            {
                try
                {
                    long now = GameApp.canvas.getTime();
                    for(int i = 0; i < 8; i++)
                        tickBuckets[i] += now - lastTick;

                    lastTick = now;
                    HudRenderer.updateFrame();
                    TutorialManager.update();
                    Grid.tickEnemyCooldowns();
                    CaptureAi.update();
                    GameController.updateState();
                    if(freezeCount == 0)
                    {
                        updateAllEntities();
                        decayBuildCooldowns();
                        tickCounter++;
                    }
                    Grid.updateZoneStates();
                    ScriptRunner.stepAll();
                    if(GameApp.gameState == 4 || GameApp.gameState == 7)
                        return;
                    // On leaving mode 2, the view is refreshed and the move bar is configured with
                    // false, the reverse of the call in enterMode.
                    if(mode != 2)
                    {
                        TileMap.updateViewport();
                        TileMap.flushDirty();
                        MathUtil.configureMoveBar(false, 8, true);
                    }
                    PathFinder.update();
                    MathUtil.updateEffects();
                }
                catch(Exception exception)
                {
                    SharedState.logError("Level update", exception);
                }
            }
            break;

        case 3: // '\003'
            MathUtil.updateMoveCounter();
            if(MathUtil.moveCounter <= 0)
                mode = 0;
            break;
        }
    }

    /**
     * Starts the transition from normal play once the level has started: the move bar is set to
     * fill and mode 1 begins.
     */
    public static void enterMode()
    {
        if(!levelStarted)
            return;
        if(mode == 0)
        {
            MathUtil.configureMoveBar(true, 8, true);
            mode = 1;
            modeFlag = true;
        }
    }

    /**
     * Counts down each team's markOfKaneTimers entry once per normal frame.
     */
    public static void decayMarks()
    {
        for(int team = 0; team < 4; team++)
            if(markOfKaneTimers[team] > 0)
            {
                markOfKaneTimers[team]--;
                SharedState.logValue(" _mark_of_kane_active for " + team + " " + markOfKaneTimers[team]);
            }

    }

    /**
     * Advances the build queues once per normal frame. A running slot loses 4 time units, or
     * finishes at once while its team's markTimers is above 0 or, for the player, while
     * instantBuild is set; team 2's slots never count down. A finished slot waits at 0, spawns
     * from the team's leader on a later pass, and then goes back to -1. Example: a build of time
     * 40 finishes on the 10th pass and spawns on the 11th.
     */
    public static void updateBuilds()
    {
        waitingBuilds = 0;
        for(int team = 0; team < 4; team++)
        {
nextSlot:
            for(int slot = 0; slot < 170; slot++)
            {
                int base = slot * 4;
                if(buildQueues[team][base + 1] > 0 && buildQueues[team][base + 3] > 0)
                {
                    if(team == 2)
                        continue;
                    if(markTimers[team] <= 0 && (!instantBuild || team != 0))
                    {
                        buildQueues[team][base + 1] -= 4;
                        buildTimers[team][buildQueues[team][base + 0]] -= 4;
                    } else
                    {
                        buildQueues[team][base + 1] = 0;
                        buildTimers[team][buildQueues[team][base + 0]] = 0;
                    }
                    // On finishing, the slot stops running and the type's count drops, and the
                    // player sees text 864 for that type. If more builds of the type are queued,
                    // the first slot holding one starts running with its own time.
                    if(buildQueues[team][base + 1] <= 0)
                    {
                        buildQueues[team][base + 1] = 0;
                        buildQueues[team][base + 3] = -1;
                        int buildType = buildQueues[team][base + 0];
                        buildCounts[team][buildType]--;
                        if(team == 0)
                            HudRenderer.queueText(864, 31 + buildQueues[team][base + 0], 50, false);
                        if(buildCounts[team][buildType] > 0)
                        {
                            // Start the next queued build of the same type
                            for(int other = 0; other < 170; other++)
                            {
                                int otherBase = other * 4;
                                if(buildQueues[team][otherBase + 1] > 0 && buildQueues[team][otherBase + 0] == buildType)
                                {
                                    buildQueues[team][otherBase + 3] = 1;
                                    buildTimers[team][buildType] = buildQueues[team][otherBase + 1];
                                    // Jumps to the next slot of the outer loop, so the search
                                    // stops at the first match.
                                    continue nextSlot;
                                }
                            }

                        } else
                        {
                            buildTimers[team][buildType] = -1;
                        }
                    }
                    continue;
                }
                if(buildQueues[team][base + 1] != 0)
                    continue;
                // A slot at 0 needs a leader to spawn; for the player, slots left waiting are
                // counted in waitingBuilds.
                Unit leader = findLeader(slot, team);
                if(leader != null)
                {
                    leader.spawnUnit(buildQueues[team][base + 0], buildQueues[team][base + 2]);
                    buildQueues[team][base + 1] = -1;
                    if(team == 0)
                        queuedBuilds--;
                    SharedState.logValue(" Finished building unit at slot " + slot);
                } else
                if(team == 0)
                    waitingBuilds++;
            }

            // Each team's instant-build time drops once per pass.
            if(markTimers[team] > 0)
                markTimers[team]--;
        }

    }

    /**
     * Raises the player's or the AI's tier by one, up to its limit. The first upgrade also
     * improves the team's leader, which must exist.
     */
    public static void upgradeTier(int team)
    {
        switch(team)
        {
        case 0: // '\0'
            if(playerTier < playerMaxTier)
            {
                playerTier++;
                SharedState.logValue("Upgraded player tier to " + (playerTier + 1));
                if(playerTier == 1)
                    leaders[team].levelUpStats();
            }
            break;

        case 1: // '\001'
            if(aiTier < aiMaxTier)
            {
                aiTier++;
                SharedState.logValue("Upgraded AI tier to " + (aiTier + 1));
                if(aiTier == 1)
                    leaders[team].levelUpStats();
            }
            break;
        }
    }

    /**
     * Sets markOfKaneTimers from powerStats row 8, column 6, then starts power 8's cooldown.
     */
    static void activateMarkOfKane(int team)
    {
        markOfKaneTimers[team] = getPowerStat(8, 6);
        startPowerCooldown(team, 8);
    }

    /**
     * Gives instant building for powerStats row 6, column 5 passes, then starts power 6's
     * cooldown.
     */
    static void activateInstantBuild(int team)
    {
        World.markTimers[team] = getPowerStat(6, 5);
        startPowerCooldown(team, 6);
    }

    /**
     * Shakes the screen for 14 × powerStats row 1, column 6, and damages every active unit and
     * Unit2 by row 1, column 5, with the damage type in row 2, column 3.
     */
    static void strikeAllUnits(int team)
    {
        GameController.startShake(14 * getPowerStat(1, 6));
        int damage = getPowerStat(1, 5);
        int damageType = getPowerStat(2, 3);
        for(int i = 0; i < 160; i++)
            if(entityActive[i] == 1)
                entities[i].applyDamage(damage, damageType, -1);

    }

    /**
     * Tests one ninth of the map. Sectors 1–9 run left to right and top to bottom over a 3 × 3
     * grid; other values give an empty box at 0, 0. The bounds are inclusive, so border points
     * belong to both neighbouring sectors. Example: on a 960 × 640 map, sector 5 spans x 320–640
     * and y 213–426.
     */
    static boolean checkSector(int sector, int structureRule, int team)
    {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        switch(sector)
        {
        case 1: // '\001'
            left = 0;
            top = 0;
            right = TileMap.mapPixelWidth / 3;
            bottom = TileMap.mapPixelHeight / 3;
            break;

        case 2: // '\002'
            left = TileMap.mapPixelWidth / 3;
            top = 0;
            right = (TileMap.mapPixelWidth * 2) / 3;
            bottom = TileMap.mapPixelHeight / 3;
            break;

        case 3: // '\003'
            left = (TileMap.mapPixelWidth * 2) / 3;
            top = 0;
            right = TileMap.mapPixelWidth;
            bottom = TileMap.mapPixelHeight / 3;
            break;

        case 4: // '\004'
            left = 0;
            top = TileMap.mapPixelHeight / 3;
            right = TileMap.mapPixelWidth / 3;
            bottom = (TileMap.mapPixelHeight * 2) / 3;
            break;

        case 5: // '\005'
            left = TileMap.mapPixelWidth / 3;
            top = TileMap.mapPixelHeight / 3;
            right = (TileMap.mapPixelWidth * 2) / 3;
            bottom = (TileMap.mapPixelHeight * 2) / 3;
            break;

        case 6: // '\006'
            left = (TileMap.mapPixelWidth * 2) / 3;
            top = TileMap.mapPixelHeight / 3;
            right = TileMap.mapPixelWidth;
            bottom = (TileMap.mapPixelHeight * 2) / 3;
            break;

        case 7: // '\007'
            left = 0;
            top = (TileMap.mapPixelHeight * 2) / 3;
            right = TileMap.mapPixelWidth / 3;
            bottom = TileMap.mapPixelHeight;
            break;

        case 8: // '\b'
            left = TileMap.mapPixelWidth / 3;
            top = (TileMap.mapPixelHeight * 2) / 3;
            right = (TileMap.mapPixelWidth * 2) / 3;
            bottom = TileMap.mapPixelHeight;
            break;

        case 9: // '\t'
            left = (TileMap.mapPixelWidth * 2) / 3;
            top = (TileMap.mapPixelHeight * 2) / 3;
            right = TileMap.mapPixelWidth;
            bottom = TileMap.mapPixelHeight;
            break;
        }
        // Units with flag 0x10 are ignored. With team -1, any other unit in the sector fails the
        // test; otherwise at least one unit of the team must be there.
        int teamUnits = 0;
        for(int i = 0; i < 64; i++)
            if(entityActive[i] == 1 && (((Unit)entities[i])._flags & 0x10) == 0 && ((Unit)entities[i]).posX >= left && ((Unit)entities[i]).posX <= right && ((Unit)entities[i]).posY >= top && ((Unit)entities[i]).posY <= bottom)
            {
                if(team == -1)
                    return false;
                if(((Unit)entities[i]).team == team)
                    teamUnits++;
            }

        if(team != -1 && teamUnits == 0)
            return false;
        // structureRule 0 fails when a type-13 entity with params[0] 0 or 3 is in the sector, 1
        // ignores such entities, and a value above 1 requires one.
        int structureFound = 0;
        for(int i = 160; i < 446; i++)
            if(entityActive[i] == 1 && entities[i].type == 13 && (((GameEntity)entities[i]).params[0] == 0 || ((GameEntity)entities[i]).params[0] == 3) && entities[i].posX >= left && entities[i].posX <= right && entities[i].posY >= top && entities[i].posY <= bottom)
            {
                if(structureRule == 0)
                    return false;
                structureFound = 1;
            }

        if(structureRule > 1 && structureFound == 0)
            return false;
        return true;
    }

    /**
     * Puts a build into the team's first free slot; when all 170 slots are taken, nothing happens.
     * The build time is also charged to the player's or the AI's credits. The first queued build
     * of its type starts running and sets buildTimers; later ones wait.
     */
    static void queueBuild(int buildType, int team, int buildTime, int param)
    {
        for(int slot = 0; slot < 170; slot++)
        {
            int base = slot * 4;
            if(buildQueues[team][base + 1] == -1)
            {
                buildQueues[team][base + 0] = buildType;
                buildQueues[team][base + 1] = buildTime;
                buildQueues[team][base + 2] = param;
                buildCounts[team][buildType]++;
                if(team == 0)
                {
                    queuedBuilds++;
                    playerCredits -= buildTime;
                } else
                if(team == 1)
                    aiCredits -= buildTime;
                if(buildCounts[team][buildType] == 1)
                {
                    buildTimers[team][buildType] = buildTime;
                    buildQueues[team][base + 3] = 1;
                } else
                {
                    buildQueues[team][base + 3] = -1;
                }
                return;
            }
        }

    }

    /**
     * Places the team's power-11 unit (type 10, group 6) on open ground, replacing the previous
     * one, and starts power 11's cooldown.
     */
    static void placeSlotUnit(int team, int x, int y)
    {
        if(TileMap.getCollision(x, y) > 4)
            return;
        if(World.slotUnits[team] != -1)
            removeEntity(getEntity(World.slotUnits[team]));
        spawnUnit(10, x, y, team, 0, (byte)6);
        World.slotUnits[team] = lastSpawnedIndex;
        startPowerCooldown(team, 11);
    }

    /**
     * Routes a power use by its id. Ids 1, 4, 8, 12 and 13, and unknown ids, do nothing here;
     * revealMap, activateMarkOfKane and resetCooldowns start their own cooldowns when they are
     * called.
     */
    static void usePower(int power, int x, int y, int team)
    {
        switch(power)
        {
        case 0: // '\0'
            useStrikePower(team, x, y);
            break;

        case 1: // '\001'
        case 4: // '\004'
        case 8: // '\b'
        case 12: // '\f'
        case 13: // '\r'
        default:
            break;

        case 9: // '\t'
            placeWaypoint(team, x, y);
            break;

        case 2: // '\002'
            useSupportPower(team, x, y);
            break;

        case 3: // '\003'
            useReinforcePower(team, x, y);
            break;

        case 5: // '\005'
            dropMines(team, x, y);
            break;

        case 6: // '\006'
            activateInstantBuild(team);
            break;

        case 7: // '\007'
            useShield(team, x, y);
            break;

        case 10: // '\n'
            useBarragePower(team, x, y);
            break;

        case 11: // '\013'
            placeSlotUnit(team, x, y);
            break;

        case 14: // '\016'
            useBeaconPower(team, x, y);
            break;
        }
    }
}
