package com.ea.game;

// CaptureAi - AI group commander: group movement, regrouping, ability use and building

public class CaptureAi implements LayoutConstants {

    // Frame counters / timers
    public static int       ticks;
    public static int       regroupTicks;
    public static int       abilityTicks;

    // AI group command table: [64][4]
    //    [ 0] = unit count assigned to this group
    //    [ 1] = group active flag (1 = group is issuing orders)
    //    [ 2] = count of idle group units seen this tick
    //    [ 3] = waypoint record id the group is moving to
    public static int[][]   groupTable;

    // Script slot watched for auto stepping
    public static int       captureNode;

    // React to attacked units and buildings on the next capture tick
    public static boolean   regroupPending;
    // Step the watched script slot when its state is 4
    public static boolean   autoCapture;

    // Ability cooldown ticks remaining: [16] (8 abilities x 2 sides)
    public static int[]     cooldowns;

    // ----------------------------------------------------------------
    // Init  set up group table arrays and clear state
    // ----------------------------------------------------------------
    static void init() {
        // One row per group id 0..63. Row 0 is never moved because moveGroup ignores group 0, and
        // row 63 is where regroupUnits gathers units.
        groupTable = new int[64][4];
        cooldowns  = new int[16];
        reset();
    }

    static void reset() {
        for (int i = 0; i < 64; i++) {
            groupTable[i][0] = 0;
            groupTable[i][1] = 0;
            groupTable[i][2] = 0;
            // A waypoint id of -1 (or any value <= 0) makes tickCaptureProgress stop the group
            // when all its units go idle, instead of advancing.
            groupTable[i][3] = -1;
        }
        // Only the capture counter is cleared here; regroupTicks, abilityTicks, cooldowns and the
        // two flags keep their values across a reset.
        ticks = 0;
        captureNode = -1;
    }

    // Script opcode resetAiGroup: the group stops its route. Its unit count (field 0) is kept,
    // since the units still belong to it; the other fields get reset()'s values.
    static void resetGroup(int groupId) {
        groupTable[groupId][1] = 0;
        groupTable[groupId][2] = 0;
        groupTable[groupId][3] = -1;
    }

    // ----------------------------------------------------------------
    // Update  call once per frame
    // Decrements cooldowns, runs group capture logic
    // ----------------------------------------------------------------
    static void update() {
        ticks++;
        regroupTicks++;
        abilityTicks++;

        // Tick down ability cooldowns while HudRenderer.currentMode < 4
        for (int i = 0; i < 16; i++) {
            // Cooldowns freeze while HudRenderer.currentMode is 4 or higher and resume from the
            // same value afterwards.
            if (cooldowns[i] > 0 && HudRenderer.currentMode < 4) cooldowns[i]--;
        }

        // Tick capture AI every 8 frames
        if (ticks >= 8) {
            tickCaptureProgress();
            // Step the watched script slot if autoCapture enabled
            if (captureNode >= 0 && autoCapture) {
                // The slot can be empty, so it is checked before reading its state field.
                if (ScriptRunner.slots[captureNode] != null) {
                    if (ScriptRunner.slots[captureNode][2] == 4) {
                        ScriptRunner.stepSlot(captureNode);
                    }
                }
            }
            ticks = 0;
        }

        // regroupTicks is reset only inside this block, so while the letterbox is on it keeps
        // growing and the pass runs on the first frame after it goes off.
        if (regroupTicks >= 16 && !HudRenderer.letterboxOn) {
            // Let side-1 units try their ability until the first one succeeds
            for (int ui = 0; ui < 64; ui++) {
                // Slots 0..63 hold Unit objects; the cast is only done on occupied slots.
                if (World.entityActive[ui] != 1) continue;
                if (((Unit) World.entities[ui]).team != 1) continue;
                if (((Unit) World.entities[ui]).health <= 0) continue;
                if (((Unit) World.entities[ui]).disableTicks > 0) continue;
                if (((Unit) World.entities[ui]).tryAbility()) {
                    break;
                }
            }
            regroupTicks = 0;
        }

        // At most one ability fires per 280 frames, and the timer restarts even if none could be
        // used.
        if (abilityTicks >= 280) {
            // AI ability dispatcher  try the 8 abilities of the side until one is used
            int base = 0;
            // Side 1 uses cooldown/ability indices 8..15, side 0 uses 0..7.
            if (World.levelSub == 1) base = 8;
            for (int a = base; a < base + 8; a++) {
                if (tryUseAbility(a)) break;
            }
            abilityTicks = 0;
        }
    }

    // ----------------------------------------------------------------
    // tickCaptureProgress  advance per-group waypoint state
    // Always returns false
    // ----------------------------------------------------------------
    static boolean tickCaptureProgress() {
        for (int g = 0; g < 64; g++) {
            // Reset the idle counter of every non-empty group
            if (groupTable[g][0] > 0 && groupTable[g][2] > 0) {
                // The idle count is rebuilt from zero on each capture tick, so it reflects only
                // units idle right now.
                groupTable[g][2] = 0;
            }
        }

        // Regrouping runs before counting, so units moved into group 63 are counted under their
        // new group this same tick.
        if (regroupPending) regroupUnits();

        for (int ui = 0; ui < 64; ui++) {
            if (World.entityActive[ui] != 1) continue;
            Unit u = (Unit) World.entities[ui];
            // ownerSlot 0 means the unit is in no group.
            if (u.ownerSlot <= 0) continue;
            if (u.team != 1) continue;
            if (groupTable[u.ownerSlot][0] <= 0) continue;
            if (groupTable[u.ownerSlot][1] != 1) continue;
            // Idle means order type 1 with no target (targetId < 0).
            if (u.orderType != 1) continue;
            if (u.targetId >= 0) continue;

            // Count idle units of the group; once all are idle, go on to the next waypoint
            groupTable[u.ownerSlot][2]++;
            // With [0] = 3, the third idle unit counted this tick triggers the advance.
            if (groupTable[u.ownerSlot][2] >= groupTable[u.ownerSlot][0]) {
                // Advance to next waypoint
                if (groupTable[u.ownerSlot][3] > 0) {
                    int ri = Grid.findMarker(groupTable[u.ownerSlot][3]);
                    if (ri != -1) {
                        // Record layout: +1 = x, +2 = y, +3 = id of the next waypoint; 0 or less
                        // there means the route ends.
                        short nextWpId = Grid.markerData[ri + 3];
                        if (nextWpId <= 0) {
                            groupTable[u.ownerSlot][1] = 0;
                        } else {
                            int ri2 = Grid.findMarker(nextWpId);
                            if (ri2 != -1) {
                                // Because nextWpId is passed as slotId, moveGroup re-reads x and y
                                // from the record with the 0xFFFF mask, replacing the two values
                                // given here.
                                moveGroup(u.ownerSlot, nextWpId,
                                    Grid.markerData[ri2 + 1], Grid.markerData[ri2 + 2], -1);
                                u.hasTarget = false;
                            } else {
                                groupTable[u.ownerSlot][1] = 0;
                            }
                        }
                    } else {
                        groupTable[u.ownerSlot][1] = 0;
                    }
                } else {
                    groupTable[u.ownerSlot][1] = 0;
                }
            }
        }
        return false;
    }

    // ----------------------------------------------------------------
    // moveGroup  command a group of units to move to a world position
    // groupId = owner slot index
    // slotId   = waypoint record id (if > 0 its position replaces x,y)
    // x,y     = destination world pos
    // orderType= if >= 0, only move units with that order type
    // ----------------------------------------------------------------
    static void moveGroup(int groupId, int slotId, int x, int y, int orderType) {
        // Group 0 is the ungrouped bucket and is never commanded.
        if (groupId <= 0) return;

        if (slotId > 0) {
            int ri = Grid.findMarker(slotId);
            if (ri != -1) {
                // Masking reads the short record fields as unsigned, so a stored -1 becomes 65535
                // instead of a negative coordinate.
                x = Grid.markerData[ri + 1] & 0xFFFF;
                y = Grid.markerData[ri + 2] & 0xFFFF;
            }
        }

        World.computeGroupCenter(groupId, 1);

        for (int ui = 0; ui < 64; ui++) {
            if (World.entityActive[ui] != 1) continue;
            Unit u = (Unit) World.entities[ui];
            if (u.ownerSlot != groupId) continue;
            if (u.team != 1) continue;
            if ((u._flags & 0x400) != 0) continue;
            if (orderType >= 0 && u.orderType != orderType) continue;

            // Compute offset from camera center
            int camOff_x = u.posX - World.centerX;
            int camOff_y = u.posY - World.centerY;
            while (Math.abs(camOff_x) + Math.abs(camOff_y) > 64) {
                camOff_x >>= 1;
                camOff_y >>= 1;
            }
            u.setOrder(2, -1, camOff_x + x, camOff_y + y);
            // The group is marked active and given its waypoint only if at least one unit matched;
            // otherwise its row is left as it was.
            groupTable[u.ownerSlot][1] = 1;
            // slotId -1 is stored as is, so a plain position move ends the route once the group is
            // idle there.
            groupTable[u.ownerSlot][3] = slotId;
        }
    }

    // ----------------------------------------------------------------
    // regroupUnits  react to side-1 units and buildings flagged since the last call
    // ----------------------------------------------------------------
    static void regroupUnits() {
        // Pick the flagged side-1 unit with the highest field 11 and clear the flags
        GameEntity bestUnit = null;
        int bestTier  = -1;
        for (int ui = 0; ui < 64; ui++) {
            if (World.entityActive[ui] != 1) continue;
            Unit u = (Unit) World.entities[ui];
            if (u.team != 1) continue;
            if (!u.attacking) continue;
            // entityData holds 34 shorts per unit type; field 11 is compared here.
            int td = u.type2 * 34;
            // On a tie the first one scanned stays.
            if (World.unitStats[td + 11] > bestTier) {
                bestUnit = u;
                bestTier = World.unitStats[td + 11];
            }
            // Every flag is cleared, picked or not, so each hit is handled in one regroup pass
            // only.
            u.attacking = false;
        }

        // Pick the flagged side-1 building with the highest field 11 and clear the flags
        GameEntity bestEnemy  = null;
        int bestEnemyTier = -1;
        // Slots 64..159 hold Unit2 objects.
        for (int ui = 64; ui < 160; ui++) {
            if (World.entityActive[ui] != 1) continue;
            Unit2 e = (Unit2) World.entities[ui];
            if (e.team != 1) continue;
            if (!e.hurt) continue;
            if (World.getLevelStat(e.unitType, 11) > bestEnemyTier) {
                bestEnemy = e;
                bestEnemyTier = World.getLevelStat(e.unitType, 11);
            }
            e.hurt = false;
        }

        // Send nearby idle units to the midpoint between the building and its attacker
        if (bestEnemy != null) {
            int enemyPacked = bestEnemy.getPackedPosition();
            int retreatX = 0, retreatY = 0;
            // Find a side-0 unit targeting this building  use the midpoint of both
            for (int ui = 0; ui < 64; ui++) {
                if (World.entityActive[ui] != 1) continue;
                Unit u = (Unit) World.entities[ui];
                if (u.team != 0) continue;
                // Side-0 units store their target as a packed position, so the building's packed
                // position identifies its attackers.
                if (u.targetId == enemyPacked) {
                    retreatX = (u.posX + bestEnemy.posX) >> 1;
                    retreatY = (u.posY + bestEnemy.posY) >> 1;
                    break;
                }
            }

            // A midpoint of 0 on either axis is treated as no attacker found.
            if (retreatX != 0 && retreatY != 0) {
                // Reassign nearby our-team units into group 0x3F (63) to move together
                for (int ui = 0; ui < 64; ui++) {
                    if (World.entityActive[ui] != 1) continue;
                    Unit u = (Unit) World.entities[ui];
                    if (u.team != 1) continue;
                    if (u.orderType != 1) continue;
                    if (u.targetId >= 0) continue;
                    if ((u._flags & 0x4000) != 0) continue;
                    int dx = u.posX - bestEnemy.posX;
                    int dy = u.posY - bestEnemy.posY;
                    if (Math.abs(dx) + Math.abs(dy) >= 360) continue;
                    // If the unit is already in group 63 this decrement and the increment below
                    // cancel out, keeping the count equal to its members.
                    if (u.ownerSlot > 0 && groupTable[u.ownerSlot][0] > 0) {
                        groupTable[u.ownerSlot][0]--;
                    }
                    groupTable[63][0]++;
                    u.ownerSlot = 63;
                }
                // Only members with order type 1 are moved. With slotId -1 the group stops once it
                // is idle at the midpoint.
                moveGroup(63, -1, retreatX, retreatY, 1);
            }
        }

        // Let one nearby idle unit target the attacker of the flagged unit
        if (bestUnit != null) {
            int enemyPacked = bestUnit.getPackedPosition();
            int ex = 0, ey = 0;
            int src_x = -1;
            // find side-0 unit targeting the flagged unit
            for (int ui = 0; ui < 64; ui++) {
                if (World.entityActive[ui] != 1) continue;
                Unit u = (Unit) World.entities[ui];
                if (u.team != 0) continue;
                if (u.targetId == enemyPacked) {
                    // The attacker's packed position becomes the helper's targetId below.
                    src_x = u.getPackedPosition();
                    ex = u.posX;
                    ey = u.posY;
                    break;
                }
            }
            if (ex != 0 && ey != 0) {
                // find our unit close enough to the flagged unit
                for (int ui = 0; ui < 64; ui++) {
                    if (World.entityActive[ui] != 1) continue;
                    Unit u = (Unit) World.entities[ui];
                    if (u.team != 1) continue;
                    if (u.orderType != 1) continue;
                    if (u.targetId >= 0) continue;
                    int dx = u.posX - bestUnit.posX;
                    int dy = u.posY - bestUnit.posY;
                    if (Math.abs(dx) + Math.abs(dy) < 180) {
                        u.targetId = src_x;
                        u.hasTarget = false;
                        // Only one helper is assigned per pass.
                        return;
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // orderCapture  queue an order for a unit type
    // unit = unit index
    // pos_x,pos_y = target world position
    //
    // Queues only if the cost (field 10) is <= World.aiCredits,
    //   supplyUsed < supplyMax and fewer than 10 are counted for side 1
    // ----------------------------------------------------------------
    public static void orderCapture(int unit, int pos_x, int pos_y) {
        // Field 10 of the unit type's 34-short record is the cost checked against supplyCap.
        short bayUnit = World.unitStats[unit * 34 + 10];
        if (bayUnit <= World.aiCredits
                && World.aiUnitCount < World.aiUnitCap
                && World.buildCounts[1][unit] < 10) {
            World.queueBuild(unit, 1, bayUnit, pos_y);
        }
    }

    // ----------------------------------------------------------------
    // tryUseAbility  use one ability for the given ability slot index
    // abilityIdx 0..7 = side 0, 8..15 = side 1
    // Returns true if ability was used
    // ----------------------------------------------------------------
    public static boolean tryUseAbility(int abilityIdx) {
        if (cooldowns[abilityIdx] > 0) return false;
        // One disable bit per ability index, bits 0..15.
        if ((World.enabledMask & (1 << abilityIdx)) != 0) return false;

        int tx = -1, ty = -1;
        GameEntity target = null;

        switch (abilityIdx) {
            case 0:
            case 2:
            case 3:
            case 10:
            case 13: {
                // Aim at the first entity found for slots 1..3
                for (int side = 1; side < 4; side++) {
                    target = World.findEntityById(World.getSlotUnit(side));
                    if (target != null) {
                        // Ability 13 acts on the entity directly and returns
                        if (abilityIdx == 13) {
                            ((Unit) target).rallyToLeader();
                            // Ability 13 bypasses World.usePower and the position check below.
                            World.startPowerCooldown(1, 13);
                            return true;
                        }
                        tx = target.posX;
                        ty = target.posY;
                        break;
                    }
                }
                break;
            }
            case 7:
            case 8: {
                // Find any unit with active target  aim ability at its position
                for (int ui = 0; ui < 64; ui++) {
                    if (World.entityActive[ui] == 1
                            && ((Unit) World.entities[ui]).team == 1
                            && ((Unit) World.entities[ui]).health > 0
                            && ((Unit) World.entities[ui]).targetId != -1) {
                        tx = ((Unit) World.entities[ui]).posX;
                        ty = ((Unit) World.entities[ui]).posY;
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }

        // Indices not handled by the switch keep (-1, -1) and always return false here, as do the
        // handled ones when no target is found.
        if (tx <= 0 && ty <= 0) return false;
        World.usePower(abilityIdx, tx, ty, 1);
        return true;
    }

    // ----------------------------------------------------------------
    // buildUnit  spawn a new unit at spawn point slot
    // unit = unit index
    // pos_x = spawn pos X (world), pos_y = spawn pos Y
    // ----------------------------------------------------------------
    public static void buildUnit(int unit, int pos_x, int pos_y) {
        // Check supply cap
        if (World.getLevelStat(unit, 15) > World.aiCredits) return;
        // Check gold cap
        if (World.team3UnitCount >= World.team3UnitCap) return;
        // Every bit set in field 3 needs a non-zero World.getCount(6, bit, 1)
        int flags = World.getLevelStat(unit, 3);
        // A type with no requirement bits in field 3 is never built.
        if (flags == 0) return;
        int flagBit = 0, canBuild = 1;
        // Each set bit i needs World.getCount(6, i, 1) to be non-zero. For example flags 0b101
        // checks bits 0 and 2.
        while (flags != 0) {
            if (((flags & 1) != 0) && World.getCount(6, flagBit, 1) == 0) {
                canBuild = 0;
                break;
            }
            flags >>= 1;
            flagBit++;
        }
        if (canBuild == 0) return;

        // Find a spawn slot near the position
        if (pos_x <= 0 || pos_y <= 0) return;
        // The call with true is tried first; the call with false is the fallback.
        int slot = Grid.findNearestEnemy(unit, pos_x, pos_y, true);
        if (slot < 0) slot = Grid.findNearestEnemy(unit, pos_x, pos_y, false);
        if (slot < 0) return;

        Unit2 u2 = World.spawnProjectile(unit, Grid.enemies[slot + 1], Grid.enemies[slot + 2], 1, World.levelSub);
        if (u2 != null) {
            // The slot is marked and supply is charged only when the spawn succeeded.
            Grid.enemies[slot + 4] = 48;
            u2.slot = (short) slot;
            World.aiCredits -= World.getLevelStat(unit, 15);
            World.levelCounters[1]++;
        }
    }

    // ----------------------------------------------------------------
    // canPlaceAt  bounds tile check for the station placement
    // unit  = unit index
    // pos_x, pos_y = world pixel position
    // returns true if the tiles under the sprite mask are all passable
    // ----------------------------------------------------------------
    static boolean canPlaceAt(int unit, int pos_x, int pos_y) {
        final int MAX_TILE_HEIGHT = 4;
        int typeOff = 0;
        if (World.levelSub == 1) typeOff = 0;
        byte[] mask = World.getBuildingCollision(typeOff + unit);
        int ox    = World.getBuildingInfo(typeOff + unit, 0);
        int oy    = World.getBuildingInfo(typeOff + unit, 1);
        int w     = World.getBuildingInfo(typeOff + unit, 2);
        int h     = World.getBuildingInfo(typeOff + unit, 3);

        // Snap to tile origin
        int tx0 = (pos_x + ox) / 8;
        int ty0 = (pos_y + oy) / 8;
        int tx  = tx0 * 8;
        int ty  = ty0 * 8;
        int mi  = 0;

        for (int r = 0; r < h; r++) {
            int rx = tx;
            for (int c = 0; c < w; c++) {
                // The mask is read row by row, w entries per row. Only entries equal to 12 are
                // tested; any other value never blocks placement.
                if (mask[mi] == 12) {
                    // Occupied mask   tile must be below height limit
                    if (TileMap.getCollision(tx0 + c, ty0 + r) > MAX_TILE_HEIGHT) {
                        return false;
                    }
                }
                rx += 8;
                mi++;
            }
            ty += 8;
        }
        return true;
    }

    // ----------------------------------------------------------------
    // captureNearestPoi  send a group to one cell of the map's 3x3 grid
    // slot     = group to move
    // corner   = grid cell to search (1..9, row by row)
    //
    // Chooses: weakest team-0 unit inside the cell (order type 3 preferred).
    //   If found: attack it.
    //   If not found: move to the first capture node (kind 13) in the cell.
    //   If still not found: just move to the center of the cell.
    // ----------------------------------------------------------------
    static void captureNearestPoi(int slot, int corner) {
        int bx0 = 0, by0 = 0, bx1 = 0, by1 = 0;
        switch (corner) {
            case 1:
                // Cells use integer thirds of the map. With width 240 the columns are 0..80,
                // 80..160 and 160..240. Both edges are inclusive, so a unit on a border belongs to
                // both cells.
                bx0 = 0; by0 = 0; bx1 = TileMap.mapPixelWidth / 3; by1 = TileMap.mapPixelHeight / 3; break;
            case 2:
                bx0 = TileMap.mapPixelWidth / 3; by0 = 0; bx1 = TileMap.mapPixelWidth * 2 / 3; by1 = TileMap.mapPixelHeight / 3; break;
            case 3:
                bx0 = TileMap.mapPixelWidth * 2 / 3; by0 = 0; bx1 = TileMap.mapPixelWidth; by1 = TileMap.mapPixelHeight / 3; break;
            case 4:
                bx0 = 0; by0 = TileMap.mapPixelHeight / 3; bx1 = TileMap.mapPixelWidth / 3; by1 = TileMap.mapPixelHeight * 2 / 3; break;
            case 5:
                bx0 = TileMap.mapPixelWidth / 3; by0 = TileMap.mapPixelHeight / 3; bx1 = TileMap.mapPixelWidth * 2 / 3; by1 = TileMap.mapPixelHeight * 2 / 3; break;
            case 6:
                bx0 = TileMap.mapPixelWidth * 2 / 3; by0 = TileMap.mapPixelHeight / 3; bx1 = TileMap.mapPixelWidth; by1 = TileMap.mapPixelHeight * 2 / 3; break;
            case 7:
                bx0 = 0; by0 = TileMap.mapPixelHeight * 2 / 3; bx1 = TileMap.mapPixelWidth / 3; by1 = TileMap.mapPixelHeight; break;
            case 8:
                bx0 = TileMap.mapPixelWidth / 3; by0 = TileMap.mapPixelHeight * 2 / 3; bx1 = TileMap.mapPixelWidth * 2 / 3; by1 = TileMap.mapPixelHeight; break;
            case 9:
                bx0 = TileMap.mapPixelWidth * 2 / 3; by0 = TileMap.mapPixelHeight * 2 / 3; bx1 = TileMap.mapPixelWidth; by1 = TileMap.mapPixelHeight; break;
            // Any corner outside 1..9 leaves the region as the single point (0,0).
            default: break;
        }
        int cx = (bx1 + bx0) / 2;
        int cy = (by1 + by0) / 2;

        int bestUnit = -1;
        // 10000 is the starting health, so the first qualifying unit always wins.
        short bestHealth = 10000;
        int bestType = -1;    // tie-breaker value of the best unit
        int bestType2 = 9;     // priority    1 highest, 2 second, 9 none

        // find lowest health team-0 unit inside bounding region
        for (int enemy = 0; enemy < 64; enemy++) {
            if (World.entityActive[enemy] != 1) continue;
            // Units with flag 0x10 are never chosen.
            if ((((Unit) World.entities[enemy])._flags & 0x10) != 0) continue;
            if (((Unit) World.entities[enemy]).posX < bx0 || ((Unit) World.entities[enemy]).posX > bx1) continue;
            if (((Unit) World.entities[enemy]).posY < by0 || ((Unit) World.entities[enemy]).posY > by1) continue;
            // Only team-0 units
            if (((Unit) World.entities[enemy]).team != 0) continue;

            // Tier 1: unit with order type 3 and lower health
            if (((Unit) World.entities[enemy]).orderType == 3
                    && (bestType2 == 1 && ((bestHealth == ((Unit) World.entities[enemy]).health && bestType < ((Unit) World.entities[enemy]).upgradeCharge)
                        || bestHealth > ((Unit) World.entities[enemy]).health)
                        || bestType2 > 1)) {
                bestType2 = 1;
                bestUnit  = enemy;
                bestHealth = ((Unit) World.entities[enemy]).health;
                bestType = ((Unit) World.entities[enemy]).upgradeCharge;
                continue;
            }
            // Tier 2: any unit with lower health
            if (bestType2 > 2
                    || (bestType2 == 2 && ((bestHealth == ((Unit) World.entities[enemy]).health && bestType < ((Unit) World.entities[enemy]).upgradeCharge)
                        || bestHealth > ((Unit) World.entities[enemy]).health))) {
                bestType2 = 2;
                bestUnit  = enemy;
                bestHealth = ((Unit) World.entities[enemy]).health;
                bestType = ((Unit) World.entities[enemy]).upgradeCharge;
            }
        }

        if (bestType2 <= 2) {
            // bestUnit is always set when bestType2 is 1 or 2.
            moveGroup(slot, -1, World.entities[bestUnit].posX, World.entities[bestUnit].posY, -1);
            SharedState.logValue("CapturePOI(" + slot + "," + corner + ") - Enemies found! Attacking them!");
            return;
        }

        // no enemy units - look for a capture node inside the region
        int bestFreeSlot = -1;
        // Slots 160..445 are searched in index order, so the first capture node in the cell is
        // taken, not the nearest.
        for (int ui = 160; ui < 446; ui++) {
            if (World.entityActive[ui] != 1) continue;
            if (World.entities[ui].type != 13) continue; // capture node
            if (World.entities[ui].posX < bx0 || World.entities[ui].posX > bx1) continue;
            if (World.entities[ui].posY < by0 || World.entities[ui].posY > by1) continue;
            bestFreeSlot = ui;
            break;
        }

        if (bestFreeSlot != -1) {
            moveGroup(slot, -1, World.entities[bestFreeSlot].posX, World.entities[bestFreeSlot].posY, -1);
            SharedState.logValue("CapturePOI(" + slot + "," + corner + ") - No enemy units, so capturing node");
            return;
        }

        // Nothing! Just go to the center.
        moveGroup(slot, -1, cx, cy, -1);
        SharedState.logValue("CapturePOI(" + slot + "," + corner + ") - Nothing found! Just going there!");
    }
}
