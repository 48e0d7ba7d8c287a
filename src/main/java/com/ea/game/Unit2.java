package com.ea.game;

import com.ea.sdk.SdkFlags;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkString;
import com.ea.sdk.ResourceStream;
import java.io.IOException;

/**
 * Stationary entity (type 6) that occupies tiles on the map.
 */
public class Unit2 extends GameEntity {
    /** Set while the unit is still under construction */
    public boolean dying = false;

    short rangeMin = -1;

    short rangeMax = -1;

    /** Bounding box */
    int[] bounds;

    /** Unit type index */
    byte unitType;

    /** The team this unit belongs to */
    byte team;

    /** Variant selector */
    byte variant;

    /** Current hit points */
    short health;

    /** Maximum hit points */
    short maxHealth;

    /** Frame of the last hit taken while being captured */
    long lastAttackTime;

    /** Time of the last damage taken */
    long lastHitTime;

    /** Set once the unit has dropped below half health */
    boolean retreating = false;

    /** Whether this unit scans for targets while idle */
    boolean armed;

    /** Whether this unit has to turn towards its target before attacking */
    boolean melee;

    /** Maximum distance this unit can target with an attack */
    int attackRange;

    /** Ticks between two attack animations */
    int patience;

    /** Weapon damage dealt per hit */
    int damage;

    /** Index into the damage table used when an attack hits this unit */
    int armor;

    /** Projectile type this unit fires */
    int projectileType;

    /** Handle of the current target, -1 if none */
    int targetId;

    /** Handle of the linked entity */
    int linkedId;

    /** Set when the unit is selected; cleared after drawing */
    boolean selected;

    /** Set when a non-player unit has been hit */
    boolean hurt;

    /** Hit flash counter for player-owned units; negative means not flashing */
    byte hitFlash;

    byte idleCounter;

    byte moveStep;

    /** Cleared when the unit leaves the chase phase */
    boolean paused;

    /** Alternative target handle used while chasing, -1 if none */
    int moveTargetId = -1;

    /** Unused */
    byte reserved;

    /** Ticks since the last attack animation was started */
    int idleTicks;

    /** Countdown until the idle animation restarts */
    byte restTimer;

    /** Index into the grid entry table, -1 if none */
    short slot;

    boolean active;

    /** Team currently capturing this unit, 2 if none */
    int pendingTeam = 2;

    // =========================================================
    // Constructor
    // =========================================================

    /**
     * Creates a new Unit2.
     *
     * @param direction value passed to the base entity constructor
     */
    public Unit2(int direction) {
        super(direction);
        reset3();
    }

    // =========================================================
    // Reset / Lifecycle
    // =========================================================

    /**
     * Resets all fields to their default values.
     */
    public void reset3() {
        phase = 0;
        unitType = -1;
        team = 0;
        health = 0;
        maxHealth = 0;
        armed = false;
        melee = false;
        attackRange = 0;
        patience = 0;
        damage = 0;
        armor = 0;
        projectileType = 0;
        targetId = -1;
        linkedId = 0;
        selected = false;
        type = 6;
        bounds = null;
        System.gc();
        bounds = new int[4];
        hurt = false;
        hitFlash = -1;
        idleCounter = 0;
        moveStep = 0;
        paused = false;
        moveTargetId = -1;
        idleTicks = 0;
        _flags = 0;
        restTimer = 0;
        slot = -1;
    }

    /**
     * Removes this unit's linked entity and footprint from the world.
     */
    public void unregister() {
        // The linked entity is removed before the footprint is cleared and the world refreshed.
        World.removeEntityById(linkedId);
        linkedId = -1;
        slot = -1;
        clearTile();
        World.wakeDormantUnits();
    }

    // =========================================================
    // Stream read
    // =========================================================

    /**
     * Reads the unit's type, team, and variant from the resource stream.
     *
     * @param resourceStream the resource stream to read from
     * @throws IOException if an I/O error occurs
     */
    public void readState2(ResourceStream resourceStream) throws IOException {
        // The byte cast turns values above 127 negative.
        unitType = (byte) (resourceStream.read() & 0xFF);
        team = (byte) (resourceStream.read() & 0xFF);
        variant = (byte) (resourceStream.read() & 0xFF);
    }

    // =========================================================
    // Initialise for current unitType
    // =========================================================

    /**
     * Loads stats and the sprite index from the unit stats table for the
     * current unitType.
     */
    public void setupFromStats() {
        kind = 3;

        short[] stats = World.levelStats;
        // Each type has 22 shorts in the stats table. Type 3 starts at 66, so its health is at 75.
        int base = unitType * 22;

        health = maxHealth = stats[base + 9];
        attackRange = stats[base + 10];
        patience = stats[base + 11];
        damage = stats[base + 12];
        armor = stats[base + 13];
        projectileType = stats[base + 14];
        rangeMin = stats[base + 20];
        rangeMax = stats[base + 21];

        armed = false;
        melee = false;
        timer = 0;
        idleCounter = 0;
        targetId = -1;
        linkedId = -1;
        slot = -1;
        selected = false;

        switch (unitType) {
        case 0: spriteIndex = 44; armed = true; melee = true; break;
        case 1: spriteIndex = 51; armed = true; melee = true; break;
        case 2: spriteIndex = 50; armed = true; melee = true; break;
        case 3: spriteIndex = 48; armed = true; melee = true; break;
        case 4: spriteIndex = 53; armed = true; melee = false; break;
        case 5: spriteIndex = 52; armed = true; melee = true; break;
        case 6: spriteIndex = 53; armed = true; melee = false; break;
        case 7: spriteIndex = 54; armed = true; melee = true; hurt = false; hitFlash = -1; break;
        }

        // Type 7 never starts under construction. Other types that do switch to sprite 49 and
        // idle.
        if (unitType == 7) {
            return;
        }
        if (dying) {
            spriteIndex = 49;
            onHit(0);
        }
        hurt = false;
        hitFlash = -1;
    }

    // =========================================================
    // Restore
    // =========================================================

    /**
     * Places this unit on the map and registers it with its team.
     */
    public void spawn() {
        setTile();
        setOccupied(true);
        if (GameApp.fogEnabled && team == 0) {
            // Stat 8 is in cells, so the reveal radius in pixels is that value times 8.
            int size = World.getLevelStat(unitType, 8) * 8;
            World.revealCirclePx(posX, posY, size);
        }

        World.incrementCount(6, unitType, team);
        HudRenderer.rebuildSlotMasks();
        onHit(0);
        moveStep = 0;
        paused = false;
        moveTargetId = -1;
        idleTicks = 0;
        slot = -1;

        Sprite sprite = SpriteLoader.sprites[spriteIndex];
        applyFacing(sprite);

        // Only teams 0 and 1 keep building counts.
        if (team == 0) {
            World.team2UnitCount++;
        }
        if (team == 1) {
            World.team3UnitCount++;
        }

        restTimer = 0;
        active = true;

        if (unitType == 7) {
            if (team == 2) {
                setAnimation(0);
            } else if (variant == 0) {
                setAnimation(16);
            } else if (variant == 1) {
                setAnimation(40);
            }
            timer = 0;
            onHit(0);
        } else if (dying) {
            setAnimation(0);
        }
    }

    // =========================================================
    // Main Update
    // =========================================================

    /**
     * Starts the sequence that removes this unit and refunds part of its cost.
     */
    public void startDying() {
        spriteIndex = 49;
        _flags |= 0x800;
        phase = 20;
        setAnimation(1);
    }

    /**
     * Main per-frame update for this unit, handling the removal sequence,
     * construction progress, capture, visibility, animation advancement, and
     * dispatching to the current phase handler.
     */
    public void update2() {
        // Phases 20 to 22 are the sell sequence: wait one frame, play the animation to its end,
        // then refund and remove. The later phase switch has no case for them.
        switch (phase) {
        case 20:
            phase = 21;
            break;

        case 21:
            advanceFrame();
            if (isFinished()) {
                phase = 22;
            }
            break;

        case 22: {
            int unitSize = World.getLevelStat(unitType, 15);
            // The sell refund is half of stat 15, scaled by the remaining health. With stat 400
            // and 50 of 100 health: 50 * 400 / 200 = 100, truncated toward zero.
            int gold = health * unitSize / (2 * maxHealth);

            SdkString text = new SdkString(64, 1);
            MathUtil.appendNumber(text, gold, 0);
            text.append("$");

            World.createPopupEx(0, posX, posY, 60, -1, text, 33, -1);
            World.playerCredits += gold;
            World.team2UnitCount--;
            World.removeEntity(this);
            break;
        }
        }

        // Player units always count as visible. Others are visible only when the visibility of
        // their bounds is at least 40.
        if (team == 0) {
            active = true;
        } else {
            int[] bounds = getBounds();
            int dist = World.getRevealedPercent(bounds);
            if (dist >= 40) {
                active = true;
            } else {
                active = false;
            }
        }

        // This is the construction branch. While dying is set and health is positive, it advances
        // the build, then returns so that capture, targeting and phase handlers are skipped.
        if (dying && health > 0 && phase != 2) {
            advanceFrame();

            boolean controlled = false;
            if (World.markTimers[team] > 0) {
                controlled = true;
            } else if (World.instantBuild && team == 0) {
                controlled = true;
            }

            // Instant build sets the timer to the full build time, so construction finishes this
            // same frame.
            if (controlled) {
                timer = World.getLevelStat(unitType, 15);
            }

            // Build progress is 4 per frame against stat 15. A build time of 400 finishes after
            // 100 frames.
            timer += 4;

            if (timer >= World.getLevelStat(unitType, 15)) {
                dying = false;

                switch (unitType) {
                case 0: spriteIndex = 44; break;
                case 1: spriteIndex = 51; break;
                case 2: spriteIndex = 50; break;
                case 3: spriteIndex = 48; break;
                // Only types 4 to 7 recompute their bounds when construction ends.
                case 4: spriteIndex = 53; expandBounds(); break;
                case 5: spriteIndex = 52; expandBounds(); break;
                case 6: spriteIndex = 53; expandBounds(); break;
                case 7: spriteIndex = 54; expandBounds(); break;
                }
                onHit(0);
                timer = 0;
            }
            return;
        }

        // Capture: a single team present nearby gradually takes over this unit
        if (unitType == 7) {
            short dominantTeam = 2;
            short nearbyCount = 0;
            // The capture radius is 70, or 160 for 140 frames after the last hit on this unit.
            int dominantCount = 70;
            if (GameApp.frameCounter - lastAttackTime < 140L) {
                dominantCount = 160;
            }

            // A dominant team of 2 means none. The first living unit in range sets the team, and
            // any second team makes the area contested, which resets it to 2 and stops the scan.
            for (int i = 0; i < 64; i++) {
                if (World.entityActive[i] == 1) {
                    if (isWithinRange(World.entities[i], dominantCount)) {
                        if (((Unit) World.entities[i]).health > 0) {
                            Unit cannon = ((Unit) World.entities[i]);
                            if (cannon.type2 == 7 && cannon.channelTicks >= 16) {
                                cannon.onHit(11);
                                cannon.channelTicks = 0;
                            }

                            nearbyCount++;

                            if (dominantTeam != ((Unit) World.entities[i]).team
                                    && dominantTeam == 2) {
                                dominantTeam = (short) ((Unit) World.entities[i]).team;
                            } else if (dominantTeam != ((Unit) World.entities[i]).team
                                    && dominantTeam != 2) {
                                dominantTeam = 2;
                                break;
                            }
                        }
                    }
                }
            }

            // Progress resets while the owners hold the area alone. An empty or contested area
            // also clears the pending team.
            if (dominantTeam == team) {
                score = 0;
            } else if (dominantTeam == 2) {
                score = 0;
                pendingTeam = 2;
            } else {
                // When a different team starts capturing, progress restarts from zero.
                if (pendingTeam != dominantTeam) {
                    pendingTeam = dominantTeam;
                    score = 0;
                }

                // Progress grows by the number of units counted this frame and flips ownership at
                // 200. With 4 units in range, that takes 50 frames.
                score += nearbyCount;

                if (score >= 200) {
                    pendingTeam = 2;
                    score = 0;
                    team = (byte) dominantTeam;

                    // The new variant follows the new owner's faction. The animation base (16 or
                    // 40) plus direction matches what updateAnimation picks for type 7.
                    if (dominantTeam == 0 && World.levelVariant == 0) {
                        team = 0;
                        variant = 0;
                        setAnimation(16 + direction);
                    } else if (dominantTeam == 0 && World.levelVariant == 1) {
                        team = 0;
                        variant = 1;
                        setAnimation(40 + direction);
                    } else if (dominantTeam == 1 && World.levelSub == 0) {
                        team = 1;
                        variant = 0;
                        setAnimation(16 + direction);
                    } else if (dominantTeam == 1 && World.levelSub == 1) {
                        team = 1;
                        variant = 1;
                        setAnimation(40 + direction);
                    }

                    _flags &= ~0x800;
                    targetId = -1;
                    phase = 0;

                    // Nearby units of the new owning team that were targeting this unit drop their
                    // target. Only the low 16 bits of their target are compared with the handle.
                    for (int i = 0; i < 64; i++) {
                        if (World.entityActive[i] == 1) {
                            if (isWithinRange(World.entities[i], dominantCount)) {
                                if (((Unit) World.entities[i]).health > 0) {
                                    if (((Unit) World.entities[i]).team == team) {
                                        int unitTarget = ((Unit) World.entities[i]).targetId & 0xFFFF;
                                        if (id == unitTarget) {
                                            ((Unit) World.entities[i]).targetId = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The linked entity follows this unit's visibility under fog. If this unit's own hidden
        // flag (0x10) is set, the linked entity is hidden as well, even when active.
        if (linkedId > 0) {
            GameEntity entity = World.findEntityById(linkedId);

            if (GameApp.fogEnabled) {
                if (active) {
                    entity._flags &= ~0x10;
                } else {
                    entity._flags |= 0x10;
                }
            }

            if ((_flags & 0x10) != 0) {
                entity._flags |= 0x10;
            }
        }

        // Flag 8 freezes animation and phase handlers. Construction, capture and visibility above
        // still run.
        if ((_flags & 8) != 0) {
            return;
        }

        // The counter stops at patience + 1, so it cannot overflow while idle.
        if (idleTicks <= patience) {
            idleTicks++;
        }

        if (spriteIndex >= 0) {
            advanceFrame();
        }

        switch (phase) {
        case 0:
            updateIdle();
            break;
        case 1:
            updateChase();
            break;
        case 2:
            die(false);
            break;
        case 3:
            updateWait();
            break;
        case 4:
            die(true);
            break;
        }
    }

    // =========================================================
    // Render
    // =========================================================

    /**
     * Renders this unit's sprite, health bar, and selection marker (if selected)
     * to the given graphics context.
     *
     * @param graphics the graphics context to draw to
     */
    public void draw3(SdkGraphics graphics) {
        if ((_flags & 0x10) != 0) {
            return;
        }

        Sprite sprite = SpriteLoader.sprites[spriteIndex];

        if (unitType != 7) {
            applyFacing(sprite);
        }

        if (unitType == 7 && score > 0 && pendingTeam != 2) {
            drawCaptureBar(graphics, 200);
        }

        if (phase == 3) {
            // Phase 3 blinks by skipping every frame where the timer is a multiple of 3.
            if (timer % 3 != 0) {
                drawSprite(graphics);
            }
        } else {
            drawSprite(graphics);
        }

        // The bar shows when the unit is selected, damaged, flagged for its team and type, or
        // under construction. It never shows for type 7.
        if ((selected || health < maxHealth || World.slotCooldowns[team][unitType] > 0 || dying)
                && unitType != 7) {
            drawHealthBar3(graphics);
        }

        if (selected && !dying) {
            if (unitType == 0 || unitType == 3 || unitType == 6 || unitType == 2
                    || unitType == 1 || unitType == 4 || unitType == 5 || unitType == 7) {
                int screenX = posX - GameController.scrollX + GameApp.viewMarginX;
                int screenY = posY - GameController.scrollY + GameApp.viewMarginY;
                HudRenderer.drawUnitMarker(graphics, unitType, screenX, screenY);
            }
        }

        // Selection lasts one frame, so it has to be set again before every draw.
        selected = false;
    }

    /**
     * Applies the appropriate palette variant to the given sprite based on team.
     *
     * @param sprite the sprite to set the palette on
     */
    private void applyFacing(Sprite sprite) {
        int palette = 0;

        // Team 0 uses palette 1 when its variant differs from the player's faction. Neutral units
        // always use palette 0.
        if (team == 0) {
            if (variant != World.levelVariant) {
                palette = 1;
            } else {
                palette = 0;
            }
        } else if (team == 1) {
            if (World.levelVariant != World.levelSub) {
                if (variant != World.levelSub) {
                    palette = 1;
                } else {
                    palette = 0;
                }
            } else if (variant != World.levelSub) {
                palette = 0;
            } else {
                palette = 1;
            }
        }

        sprite.setPalette(palette);
    }

    /**
     * Draws the health bar (or construction progress) above this unit's sprite,
     * coloured by team.
     *
     * @param graphics the graphics context to draw to
     */
    private void drawHealthBar3(SdkGraphics graphics) {
        // The bar is 72 pixels wide, centred on posX, with its top 19 pixels above the bounds.
        int barX = posX - 36 - GameController.scrollX + GameApp.viewMarginX;
        int barY = bounds[1] - 4 - 15 - GameController.scrollY + GameApp.viewMarginY;
        int color = 0xFFFF00;

        if (team == 0) {
            color = 0x0AB10A;
        } else if (team == 1) {
            color = 0xFF0000;
        }

        graphics.setColor(color);

        // Using the larger of health and maxHealth keeps the fill at most 72. Health 120 of 100
        // draws 72.
        short barMax = maxHealth;
        if (health > barMax) {
            barMax = health;
        }

        // A zero maxHealth skips both width divisions.
        if (maxHealth != 0) {
            if (!dying) {
                graphics.fillRect(barX, barY, health * 72 / barMax, 4);
            } else {
                // Construction fill is timer * 72 / stat 15. Timer 200 of 400 gives 36.
                graphics.fillRect(barX, barY, timer * 72 / World.getLevelStat(unitType, 15), 4);
            }
        }

        if (team == 0) {
            graphics.setColor(0x056905);
        } else if (team == 1) {
            graphics.setColor(0x960000);
        }

        graphics.drawRect(barX, barY, 72, 4);

        if (maxHealth != 0) {
            graphics.drawRect(barX, barY, health * 72 / barMax, 4);
        }
    }

    // =========================================================
    // Accessors
    // =========================================================

    public boolean canBeTargeted(boolean playerOwned) {
        if (health <= 0) {
            return false;
        }
        if ((_flags & 0x10) != 0) {
            return false;
        }
        if (playerOwned) {
            if (team == 0) {
                return true;
            }
            return false;
        }
        // Enemy units with flag 0x8000 are untargetable, and so is any unit with flag 0x400.
        if (team == 1 && (_flags & 0x8000) != 0) {
            return false;
        }
        if ((_flags & 0x400) != 0) {
            return false;
        }
        return true;
    }

    public void expandBounds() {
        // Entries 0 and 1 grow by 8, entry 2 shrinks by 8, and entry 3 is kept from the frame
        // rect.
        bounds = MathUtil.copyRect(bounds, getCurrentFrameBounds());
        bounds[0] += 8;
        bounds[2] -= 8;
        bounds[1] += 8;
    }

    // =========================================================
    // Tile
    // =========================================================

    /**
     * Registers this unit's footprint with the world.
     */
    public void setTile() {
        int base = 0;

        if (variant == 1) {
            base = 0;
        }

        World.placeBuildingCollision(posX, posY, base + unitType);
    }

    /**
     * Removes this unit's footprint from the world.
     */
    public void clearTile() {
        int base = 0;
        int team = 0;

        if (variant == 1) {
            base = 0;
        }

        World.fillBuildingCollision(posX, posY, base + unitType, team);
    }

    /**
     * Marks or unmarks this unit's footprint as occupied in the tile map.
     *
     * @param entering true to mark as occupied, false to clear
     */
    public void setOccupied(boolean entering) {
        // Cells are 8 pixels. The loop covers a 2*size square, from cell - size up to cell + size
        // - 1. With size 2 at cell 10, that is cells 8 to 11.
        int cellX = posX / 8;
        int cellY = posY / 8;

        int size = World.getLevelStat(unitType, 8);

        // Types 0 to 6 never mark cells as occupied, but clearing applies to every type.
        if ((unitType == 0 || unitType == 3 || unitType == 6 || unitType == 2
                || unitType == 1 || unitType == 4 || unitType == 5) && entering) {
            return;
        }

        // An occupied cell stores team + 1, so a neutral unit writes 3. Cells with collision above
        // 4 are never overwritten.
        int value = 1 + team;
        if (!entering) {
            value = 0;
        }

        for (int y = cellY - size; y < cellY + size; y++) {
            for (int x = cellX - size; x < cellX + size; x++) {
                if (TileMap.getCollision(x, y) <= 4) {
                    TileMap.setCollision(x, y, value);
                }
            }
        }
    }

    // =========================================================
    // Hold / Attack
    // =========================================================

    /**
     * Switches to phase 4, which removes the unit with a partial refund.
     */
    public void startHold() {
        onHit(4);
    }

    // =========================================================
    // Take Damage
    // =========================================================

    /**
     * Applies incoming damage after resolving it against the damage table,
     * triggering death or retreat behaviour if health drops.
     *
     * @param baseDamage the raw damage amount
     * @param damageType row index into the damage table
     * @param armorType  unused
     */
    public void applyDamage(int baseDamage, int damageType, int armorType) {
        World.updateCombatMusic();

        // Flag 0x8000 ignores all damage, though the combat notice above is still sent.
        if ((_flags & 0x8000) != 0) {
            return;
        }

        if (team == 0) {
            if (hitFlash < 0) {
                hurt = false;
            }
            // Player units flash for 14 counts. hurt is cleared only when no flash was running.
            hitFlash = 14;

            if (GameApp.isCheatActive(3)) {
                return;
            }
        } else {
            hurt = true;
        }

        // The table entry is a fraction of 64, so 64 deals full damage. The multiply binds tighter
        // than the shift: baseDamage 20 with entry 32 gives 20 * 32 >> 6 = 10.
        int dmg = baseDamage * Unit.DAMAGE_TABLE[damageType][armor] >> 6;

        if (health > 0) {
            if (unitType == 7) {
                // A type 7 unit never loses health. Each hit adds a fifth of the damage to capture
                // progress instead (25 damage adds 5), and the hit time widens the capture radius.
                score += dmg / 5;
                lastAttackTime = GameApp.frameCounter;
            } else {
                health -= dmg;
                lastHitTime = GameApp.canvas.getTime();

                if (health <= 0) {
                    // Enemies within Manhattan distance 120 are collected first, so each one is
                    // credited knowing the full count of sharers.
                    int enemyCount = 0;
                    byte[] nearby = new byte[64];

                    for (int i = 0; i < 64; i++) {
                        Unit enemy = (Unit) World.entities[i];
                        if (World.entityActive[i] == 1 && enemy.team != team && enemy.health > 0) {
                            int dist = Math.abs(enemy.posX - posX) + Math.abs(enemy.posY - posY);
                            if (dist < 120) {
                                enemyCount++;
                                nearby[i] = 1;
                            }
                        }
                    }

                    for (int i = 0; i < 64; i++) {
                        if (nearby[i] == 1) {
                            ((Unit) World.entities[i]).addProgress(dmg, variant, 6, unitType, enemyCount);
                        }
                    }

                    health = 0;
                    onHit(2);
                } else if (health < maxHealth >> 1
                        && unitType != 0 && unitType != 3 && unitType != 6
                        && unitType != 2 && unitType != 1 && unitType != 4
                        && unitType != 5 && unitType != 7) {
                    setAnimation(43 + unitType);
                    retreating = true;
                }
            }
        }
    }

    // =========================================================
    // Target / Attack helpers
    // =========================================================

    /**
     * Locks onto the given target entity and transitions to the chase phase.
     *
     * @param target the entity to attack
     */
    public void setTarget(GameEntity target) {
        if (health <= 0) {
            return;
        }
        targetId = target.getPackedPosition();
        onHit(1);
    }

    /**
     * Fires projectiles at the current target if able, then manages the attack
     * animation timer.
     */
    private void attackTargets() {
        // Frames 0 and 1 are two muzzle points. Each one fires only when its third entry is
        // positive.
        int[] frame = getSpriteFrame(0, 0);
        if (frame[2] > 0) {
            attack(team, getProjectileKind(), projectileType, damage, targetId, frame[0], frame[1]);
        }

        frame = getSpriteFrame(0, 1);
        if (frame[2] > 0) {
            attack(team, getProjectileKind(), projectileType, damage, targetId, frame[0], frame[1]);
        }

        // A new attack cycle starts once more than patience ticks have passed since the last one.
        if (idleTicks > patience) {
            setWalkAnimation();
            idleTicks = 0;
        } else if (isFinished()) {
            updateAnimation();
        }
    }

    // =========================================================
    // Draw helpers
    // =========================================================

    /**
     * Returns the corpse sprite offset for this unit type.
     *
     * @return the corpse sprite index offset
     */
    private int getCorpseOffset() {
        switch (unitType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
            return 0;

        default:
            return 10;
        }
    }

    // =========================================================
    // Team
    // =========================================================

    /**
     * Transfers ownership of this unit to the given team, updating tile markers,
     * occupancy, and world statistics.
     *
     * @param newTeam the new team index (0 = player, 1 = enemy, 2 = neutral)
     */
    public void setTeam(int newTeam) {
        // Reassigning the same team would skip nothing otherwise. Returning keeps the counts
        // balanced.
        if (team == newTeam) {
            return;
        }

        // Counts move before team is overwritten, because the removal needs the old team.
        World.decrementCount(6, unitType, team);
        World.incrementCount(6, unitType, newTeam);
        HudRenderer.rebuildSlotMasks();

        if (team == 0) {
            World.team2UnitCount--;
        }
        if (team == 1) {
            World.team3UnitCount--;
        }

        // Occupancy is cleared under the old owner. It is re-marked only when the new owner is
        // team 0.
        setOccupied(false);
        team = (byte) newTeam;

        if (team == 0) {
            if (GameApp.fogEnabled) {
                int size = World.getLevelStat(unitType, 8) * 8;
                World.revealCirclePx(posX, posY, size);
            }
            setOccupied(true);
        }

        if (team == 0) {
            World.team2UnitCount++;
        }
        if (team == 1) {
            World.team3UnitCount++;
        }
    }

    // =========================================================
    // Phase Transition
    // =========================================================

    /**
     * Transitions this unit to the given phase, updating animations, bounds, and
     * world statistics accordingly.
     *
     * @param newPhase the phase to transition to (0=idle, 1=chase, 2=die, 3=wait,
     *                 4=removal with refund)
     */
    public void onHit(int newPhase) {
        // Entering the current phase again does nothing. This keeps phases 2 and 4 from
        // decrementing the unit and building counts twice.
        if (phase == newPhase) {
            return;
        }

        switch (phase) {
        case 1:
            paused = false;
            break;
        }

        kind = 3;
        _flags &= ~0x800;

        switch (newPhase) {
        case 0:
            timer = 0;
            updateAnimation();
            expandBounds();
            break;

        case 1:
            timer = 0;
            updateAnimation();
            expandBounds();
            break;

        case 2:
            kind = 3;
            _flags |= 0x800;

            if (spriteIndex != 49) {
                setAttackAnimation();
            }

            expandBounds();
            if (health > 0) {
                health = 0;
            }

            // A slot of -1 means no grid entry, so nothing is written.
            if (slot >= 0 && slot < Grid.enemyCount * 5) {
                Grid.enemies[slot + 4] = 48;
            }

            World.decrementCount(6, unitType, team);

            if (team == 0) {
                World.team2UnitCount--;
            }
            if (team == 1) {
                World.team3UnitCount--;
            }

            switch (unitType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                spawnExplosion(1, 0, true, 0, 0, 0);
                break;
            default:
                spawnExplosion(5, 25, true, 0, 0, 0);
                break;
            }
            // Phase 2 returns here instead of breaking, after setting the phase itself.
            phase = newPhase;
            return;

        case 3:
            timer = 0;
            updateAnimation();
            expandBounds();
            break;

        case 4:
            kind = 3;
            _flags |= 0x800;
            onEndCast();

            World.decrementCount(6, unitType, team);

            if (team == 0) {
                World.team2UnitCount--;
            }
            if (team == 1) {
                World.team3UnitCount--;
            }
            break;
        }

        phase = newPhase;
    }

    // =========================================================
    // State: Idle (phase 0)
    // =========================================================

    /**
     * Idle phase handler (phase 0): restarts the idle animation after a random
     * delay for other unit types, then scans for targets.
     */
    private void updateIdle() {
        if (unitType != 0 && unitType != 3 && unitType != 6 && unitType != 2
                && unitType != 1 && unitType != 4 && unitType != 5 && unitType != 7
                && !retreating) {
            restTimer--;
            if (restTimer <= 0 && isFinished()) {
                // The rest delay is drawn between one and ten seconds of ticks and stored in a
                // byte.
                restTimer = (byte) MathUtil.nextRandomRange(1 * SdkFlags.getModeSeven(), 10 * SdkFlags.getModeSeven());
                resetAnimation2();
            } else if (restTimer > 0 && isFinished()) {
                updateAnimation();
            }
        }
        scanForTarget();
    }

    // =========================================================
    // State: Chase (phase 1)
    // =========================================================

    /**
     * Chase phase handler (phase 1): validates the current target, turns towards
     * it, and dispatches to {@link #attackTargets()} once facing it.
     */
    private void updateChase() {
        if (checkTarget()) {
            return;
        }

        GameEntity entity = World.findEntityById(targetId);
        if (moveTargetId != -1) {
            entity = World.findEntityById(moveTargetId);
        }

        if (entity == null) {
            return;
        }

        byte newDir = GameEntity.directionFromDelta(entity.posX - posX, entity.posY - posY);

        // Melee units turn one step when the timer passes 2, so about every third frame, and
        // attack only once they face the target. Ranged units snap to face it.
        if (melee && newDir != direction) {
            if (timer > 2) {
                direction = turnToward(newDir, direction);
                updateAnimation();
                timer = 0;
            }
        } else {
            direction = newDir;
        }

        if (melee) {
            timer++;

            if (direction == newDir) {
                attackTargets();
            }
        } else {
            attackTargets();
        }
    }

    // =========================================================
    // State: Die (phase 2)
    // =========================================================

    /**
     * Removal phase handler (phases 2 and 4): once the animation finishes,
     * optionally refunds part of the cost, removes the unit from the simulation
     * and otherwise leaves a decal.
     *
     * @param immediate true to refund part of the cost and leave no decal
     */
    private void die(boolean immediate) {
        // A negative health removes the unit without waiting for the animation.
        if (isFinished() || health < 0) {
            // The HUD slot masks are rebuilt when the player's last unit of this type is gone.
            if (team == 0 && World.getCount(6, unitType, team) == 0) {
                HudRenderer.rebuildSlotMasks();
            }

            if (immediate) {
                int unitSize = World.getLevelStat(unitType, 15);
                // The phase 4 refund is 65 percent of stat 15, truncated. A stat of 400 gives 260.
                int gold = unitSize * 65 / 100;

                if (team == 0) {
                    World.playerCredits += gold;
                } else if (team == 1) {
                    World.aiCredits += gold;
                }
            }

            World.removeEntity(this);

            int corpseOffset = getCorpseOffset();
            // Only phase 2 leaves a decal, drawn straight into the map. Phase 4 leaves none.
            if (corpseOffset != -1 && !immediate) {
                World.addMapObject(posX, posY, 2, corpseOffset, 0, 1);
                SpriteLoader.sprites[2].renderToBuffer(corpseOffset, posX, posY, 0);
                TileMap.markDirty(Sprite.bounds);
            }
        }
    }

    // =========================================================
    // State: Wait (phase 3)
    // =========================================================

    /**
     * Wait phase handler (phase 3): increments an internal timer and transitions
     * to the die phase once enough time has elapsed.
     */
    private void updateWait() {
        timer++;
        // Phase 3 lasts 15 frames from the reset in onHit, then moves to phase 2.
        if (timer > 14) {
            onHit(2);
        }
    }

    /**
     * Periodically scans for enemy targets within attack range while this unit is
     * idle, transitioning to the chase phase when one is found.
     */
    private void scanForTarget() {
        if (!armed) {
            return;
        }

        // The countdown runs from 4 to -1, so a scan happens on every fifth idle frame.
        timer--;
        if (timer < 0) {
            timer = 4;

            if ((_flags & 0x4000) == 0) {
                GameEntity target = findTarget(team, attackRange, attackRange, -1, 16, false);

                if (target != null) {
                    // Structures of the unit's own team are never chased.
                    if (target.type == 6 && ((Unit2) target).team == team) {
                        targetId = -1;
                        return;
                    }
                    setTarget(target);
                }
            }
        }
    }

    // =========================================================
    // Check Target
    // =========================================================

    /**
     * Validates the current target is still alive and in range. Returns true and
     * transitions to idle if the target is gone or out of range.
     *
     * @return true if the target was invalid
     */
    private boolean checkTarget() {
        GameEntity target = World.findEntityById(targetId);

        // Invalid targets are cleared at once, but the switch to idle waits for the current
        // animation to finish. Until then, this runs again each frame.
        if (target == null || target.getHealth() <= 0
                || target.type == 6 && ((Unit2) target).team == team) {
            timer = 0;
            targetId = -1;

            if (isFinished()) {
                onHit(0);
            }
            return true;
        }

        // Range is checked as Manhattan distance against attackRange.
        int dist = Math.abs(target.posX - posX) + Math.abs(target.posY - posY);

        if (dist > attackRange
                || (target._flags & 0x8000) != 0
                || (_flags & 0x4000) != 0) {
            timer = 0;
            targetId = -1;
            onHit(0);
            return true;
        }

        return false;
    }

    // =========================================================
    // Animation helpers
    // =========================================================

    /**
     * Calculates the animation index from unit type and facing direction, then
     * sets the animation.
     */
    public void updateAnimation() {
        int anim = 0;

        if (dying) {
            direction = 0;
        }

        switch (unitType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            // Types 0 to 5 use direction alone, type 6 adds 17, and type 7 adds 16 or 40 by
            // variant.
            anim = 0 + direction;
            break;
        case 6:
            anim = 0 + direction + 17;
            break;
        case 7: {
            int variantBase;
            if (variant == 0) {
                variantBase = 16;
            } else {
                variantBase = 40;
            }
            anim = variantBase + direction;
            break;
        }
        }

        setAnimation(anim);
    }

    /**
     * Resets to the correct idle animation for this unit type.
     */
    public void resetAnimation2() {
        if (unitType == 6) {
            setAnimation(17);
        } else if (unitType == 7) {
            if (team == 2) {
                setAnimation(0);
            } else if (variant == 0) {
                setAnimation(16);
            } else {
                setAnimation(40);
            }
        } else {
            setAnimation(0);
        }
    }

    /**
     * Called when entering phase 4. Does nothing for this unit type.
     */
    private void onEndCast() {
    }

    /**
     * Switches to the animation used when entering phase 2.
     */
    private void setAttackAnimation() {
        int anim = 0;
        switch (unitType) {
        case 0: case 1: case 2: case 3: case 4: case 5: anim = 16; break;
        case 6: anim = 33; break;
        case 7: anim = 56; break;
        }
        if (animIndex != anim) {
            setAnimation(anim);
        }
    }

    /**
     * Switches to the animation played when a new attack cycle starts.
     */
    private void setWalkAnimation() {
        int animBase = 17;

        switch (unitType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            animBase = 8;
            break;
        case 6:
            animBase = 25;
            break;
        case 7:
            animBase = 24;
            if (variant != 0) {
                animBase = 48;
            }
            break;
        }

        // The animation is set only when it differs, so a running animation is not restarted.
        if (animIndex != animBase + direction) {
            setAnimation(animBase + direction);
        }
    }

    /**
     * Returns the projectile kind for this unit type.
     *
     * @return the projectile kind
     */
    int getProjectileKind() {
        // Types 0 to 2 fire kind 0, and all others fire kind 1.
        switch (unitType) {
        case 0: case 1: case 2:
            return 0;
        default:
            return 1;
        }
    }
}
