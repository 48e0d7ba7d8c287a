/*
 * Moves a map cursor with held keys, finds the entity under it each tick and turns presses, holds
 * and releases of key mask 4112 into selections and group orders. All state is static and shared:
 * update moves the cursor unless a target is locked, then runs findTarget, then the key handler
 * unless a menu is open, then countSelectedUnits. getActionType classifies the context from the
 * hovered entity, the HUD mode and the selection, and both draw and the release handler dispatch
 * on that code. Holding the key locks the target. Releasing it issues the order and clears the
 * lock and the captured destination.
 */
package com.ea.game;

public class PlayerController implements LayoutConstants {

    // ticks that separate a quick tap from a hold
    private static final int IDLE_DELAY = 6;

    // max combined offset of a unit from the group centre when ordering a move
    private static final int MAX_MOVE = 64;

    // state
    static int playerX;
    /**
     * Together with playerX, the cursor position in map pixels. handleMovementInput clamps it to
     * zero through the map pixel size, except that the top limit follows the scroll position.
     */
    static int playerY;
    /**
     * Velocities in pixels per tick. Input keeps each within -26 to 26, and friction halves it
     * toward zero.
     */
    static int velocityX;
    static int velocityY;
    static int[] pathX = new int[16];
    static int[] pathY = new int[16];
    static int holdTicks;
    static int releaseTicks;
    static boolean dragging;
    /**
     * True once at least one unit is selected. It picks the argument passed to canBeTargeted in
     * findTarget and the branch getActionType takes.
     */
    static boolean hasTarget;
    /**
     * Set when the key is held long enough. While it is true, cursor movement stops, the hit box
     * stays where the lock began and getActionType returns 1. Release clears it.
     */
    static boolean targetLocked;
    /**
     * Ticks the key has been held since the last press. It only grows while no target is locked.
     */
    static short pressTimer;
    /**
     * Ticks since the key was last held, capped at IDLE_DELAY. A press while it is still below the
     * cap counts as a second tap.
     */
    static short idleTimer;
    /**
     * Marks a second tap. It blocks both the lock and the release action for the current press,
     * and release clears it.
     */
    static boolean tapConsumed;
    static int hitCount;
    /**
     * An 8 by 8 square centred on the cursor, used for all overlap tests in findTarget.
     */
    static int[] hitBox = new int[4];
    /**
     * Packed id of the entity under the cursor, or -1. Its low 16 bits give the slot: 0-63 units,
     * 64-159 structures and 160-445 other entities.
     */
    static int targetIndex;
    static int lastTargetIndex;
    /**
     * Copy of targetIndex taken when the lock starts. It becomes -1 when the lock falls back to a
     * ground destination.
     */
    static int selectedIndex;
    /**
     * Ground destination captured when the lock starts, or -1 for none. Release clears it.
     */
    static int destX;
    static int destY;
    static int animFrame;
    static int animCounter;
    /**
     * Animation row now playing. -1 forces a restart on the next draw.
     */
    static int animAction;
    static int lastAction;
    /**
     * Structure armed by a first press, so that the next getActionType over it returns 8 instead
     * of 1.
     */
    static int pendingIndex;
    static int unitFlags;
    /**
     * Number of live selected units from the last countSelectedUnits run. getActionType reads it
     * before the current tick recounts.
     */
    static int selectedUnitCount;
    static boolean menuOpen;
    static boolean holdLockDisabled;
    static int cursorMode;    // 1 or 2, set from the owner slots of the selected units
    static int contextMode;   // attack interaction context mode

    // clears all state to defaults
    static void resetState() {
        // After a saved state loads, the restored cursor position is kept. Otherwise the cursor
        // starts at half the view size.
        if (!GameMenu.stateLoaded) {
            playerX = GameApp.viewWidth / 2;
            playerY = GameApp.viewHeight / 2;
        }

        velocityX = 0;
        velocityY = 0;
        hitCount = 0;
        dragging = false;
        holdTicks = 0;
        releaseTicks = 0;
        targetIndex = -1;
        lastTargetIndex = -1;
        selectedIndex = -1;
        destX = -1;
        destY = -1;
        pressTimer = 0;
        // Starts at the cap so that the very first press is never taken as the second half of a
        // double tap.
        idleTimer = IDLE_DELAY;
        tapConsumed = false;
        hasTarget = false;
        pendingIndex = -1;

        // Rebuilt here because findTarget leaves the hit box alone while a target is locked.
        hitBox = MathUtil.setRect(hitBox, playerX - 4, playerY - 4, 8, 8);

        animFrame = 0;
        animCounter = 0;
        // -1 differs from every action draw picks, so the first draw starts at frame 0.
        animAction = -1;
        lastAction = -1;
        unitFlags = 0;
        menuOpen = false;
        holdLockDisabled = false;
        // 1 is the same value countSelectedUnits picks when no single owner bit 1 applies.
        cursorMode = 1;
    }

    // per-tick update
    static void update() {
        // physics only runs when no target is locked
        if (!targetLocked) {
            handleMovementInput();
        }
        // Runs even when a target is locked. The cursor and hit box are frozen then, so the same
        // entity stays hovered.
        findTarget();
        // touch input only processed when menu is closed
        if (!menuOpen) {
            // handleTouchInput calls getActionType, which still sees the selectedUnitCount of the
            // previous tick because the recount runs after it.
            handleTouchInput();
        }
        countSelectedUnits();
    }

    // animation updates and draws sprite based on action state
    static void draw(com.ea.sdk.SdkGraphics g) {
        // Converts map to screen coordinates. With a margin of 0, playerX 300 and scrollX 200, the
        // sprite draws at x 100.
        int screenX = GameApp.viewMarginX + playerX - GameController.scrollX;
        int screenY = GameApp.viewMarginY + playerY - GameController.scrollY;

        // Maps the action code to an animation row of sprite 41. Codes 8 and 9 switch to sprite
        // 11, and code 4 uses the row held in contextMode.
        int actionType = getActionType();
        Sprite spr = SpriteLoader.sprites[41];
        boolean doAnim = true;
        int action;

        switch (actionType) {
        case 0:
            action = 6;
            break;
        case 1:
            action = 0;
            break;
        case 2:
            action = 4;
            break;
        case 3:
            action = 1;
            break;
        case 4:
            action = contextMode;
            break;
        case 5:
            action = 5;
            break;
        case 6:
            switch (HudRenderer.aimMode) {
            case 4:
            case 5:
                action = 6;
                break;
            default:
                action = 18;
                break;
            }
            break;
        case 7:
            action = 18;
            break;
        case 8:
            action = 2;
            spr = SpriteLoader.sprites[11];
            break;
        case 9:
            action = 3;
            spr = SpriteLoader.sprites[11];
            break;
        case 10:
            action = 2;
            break;
        default:
            action = 6;
            break;
        }

        // advance animation frame
        if (action != animAction) {
            animAction = action;
            animFrame = 0;
            animCounter = 0;
        } else {
            animCounter++;
            if (animCounter >= spr.getMaskValue(animAction, animFrame)) {
                animFrame = (animFrame + 1) % spr.getFrameCount(animAction);
                animCounter = 0;
            }
        }

        // if action marked hidden, skip drawing entirely
        if (action < 0) {
            doAnim = false;
        }
        if (doAnim) {
            spr.drawCell(animAction, animFrame, screenX, screenY, 0);

            if (actionType == 6) {
                Sprite flameSpr = SpriteLoader.sprites[38];
                if (World.levelVariant == 1) {
                    flameSpr = SpriteLoader.sprites[21];
                }
                // Action type 6 adds an overlay 22 pixels right and 20 up. Its sprite depends on
                // World.levelVariant and its frame on aimMode modulo 8.
                flameSpr.drawFrame(0 + HudRenderer.aimMode % 8, screenX + 22, screenY - 20, 0);
            }
        }
    }

    // key-driven cursor movement with acceleration and friction
    static void handleMovementInput() {
        // horizontal
        if (com.ea.sdk.GameCanvas.isKeyHeld(4)) {
            if (velocityX > 0) velocityX /= 2;
            velocityX -= 9;
            if (velocityX < -26) velocityX = -26;
        } else if (com.ea.sdk.GameCanvas.isKeyHeld(2048)) {
            if (velocityX > 0) velocityX /= 2;
            velocityX -= 3;
            if (velocityX < -26) velocityX = -26;
        } else if (com.ea.sdk.GameCanvas.isKeyHeld(8)) {
            if (velocityX < 0) velocityX /= 2;
            velocityX += 9;
            if (velocityX > 26) velocityX = 26;
        } else if (com.ea.sdk.GameCanvas.isKeyHeld(8192)) {
            if (velocityX < 0) velocityX /= 2;
            velocityX += 3;
            if (velocityX > 26) velocityX = 26;
        } else {
            // Integer division rounds toward zero, so 26 decays as 13, 6, 3, 1, 0 and the cursor
            // stops within five ticks.
            velocityX /= 2; // friction
        }

        // vertical
        if (com.ea.sdk.GameCanvas.isKeyHeld(1)) {
            if (velocityY > 0) velocityY /= 2;
            velocityY -= 6;
            if (velocityY < -26) velocityY = -26;
        } else if (com.ea.sdk.GameCanvas.isKeyHeld(512)) {
            if (velocityY > 0) velocityY /= 2;
            velocityY -= 3;
            if (velocityY < -26) velocityY = -26;
        } else if (com.ea.sdk.GameCanvas.isKeyHeld(2)) {
            if (velocityY < 0) velocityY /= 2;
            velocityY += 6;
            if (velocityY > 26) velocityY = 26;
        } else if (com.ea.sdk.GameCanvas.isKeyHeld(32768)) {
            if (velocityY < 0) velocityY /= 2;
            velocityY += 3;
            if (velocityY > 26) velocityY = 26;
        } else {
            velocityY /= 2; // friction
        }

        // boundary checks and move position
        if (velocityX > 0) {
            playerX += velocityX;
            if (playerX > TileMap.mapPixelWidth) playerX = TileMap.mapPixelWidth;
        } else if (velocityX < 0) {
            playerX += velocityX;
            if (playerX < 0) playerX = 0;
        }
        if (velocityY > 0) {
            playerY += velocityY;
            if (playerY > TileMap.mapPixelHeight) playerY = TileMap.mapPixelHeight;
        } else if (velocityY < 0) {
            playerY += velocityY;
            // Moving up stops at the top of the visible play area, cameraY plus topOverscan, rather
            // than at 0.
            if (playerY < GameController.scrollY + GameApp.topOverscan) playerY = GameController.scrollY + GameApp.topOverscan;
        }
    }

    // remembers the hovered target; falls back to the cursor position as destination
    static void clearDestination() {
        // Called once, at the moment a lock starts. It decides whether the lock aims at the
        // hovered entity or at the ground under the cursor.
        selectedIndex = targetIndex;
        // The low 16 bits are the slot. -1 is kept as is so that it is not masked to 65535.
        int idx = (selectedIndex == -1) ? -1 : (selectedIndex & 0xFFFF);
        // The ground fallback is only considered when nothing is hovered, the hovered unit is on
        // team 0 or 3, or the hovered structure has unitType 7.
        if (selectedIndex == -1
                || (idx >= 0 && idx < 64 && (((Unit) World.entities[idx]).team == 0 || ((Unit) World.entities[idx]).team == 3))
                || (idx >= 64 && idx < 160 && ((Unit2) World.entities[idx]).unitType == 7)) {
            // The ground is used when the collision value at the cursor is at most 4, or the
            // hovered unit or structure is one of those kinds, or it carries flag 0x8000.
            // Otherwise selectedIndex keeps the hovered id and destX stays -1, so issueMoveOrder
            // gives no ground move.
            if (TileMap.getPixelCollision(playerX, playerY) <= 4
                    || (idx >= 0 && idx < 64 && (((Unit) World.entities[idx]).team == 0 || ((Unit) World.entities[idx]).team == 3
                            || (((Unit) World.entities[idx])._flags & 0x8000) != 0))
                    || (idx >= 64 && (idx < 160 && ((Unit2) World.entities[idx]).unitType == 7 || (((Unit2) World.entities[idx])._flags & 0x8000) != 0))
                    ) {
                destX = playerX;
                destY = playerY;
                selectedIndex = -1;
            }
        }
    }

    /**
     * Picks the hovered entity in a fixed order: units, then type-7 entities, then structures,
     * then type-13 entities. A later group is only scanned when the earlier ones found nothing, so
     * a unit wins over a nearer structure.
     */
    static void findTarget() {
        // While a target is locked, the box stays where the lock began.
        if (!targetLocked) {
            hitBox = MathUtil.setRect(hitBox, playerX - 4, playerY - 4, 8, 8);
        }
        // -1 means no candidate yet. The lowest Manhattan distance from the cursor wins, and on a
        // tie the first slot scanned stays. Candidates at distances 5 and 3 end with the one at 3.
        int bestDist = -1;
        targetIndex = -1;

        boolean walkable = true;
        // With fog on and the cursor on an unrevealed spot, only the type-13 scan at the end runs.
        if (GameApp.fogEnabled) {
            walkable = World.isRevealed(playerX, playerY);
        }
        if (walkable) {
            // scan units (slots 0-63)
            for (int idx = 0; idx < 64; idx++) {
                if (World.entityActive[idx] != 1) {
                    // no entity at this slot
                } else {
                    Unit unit = (Unit) World.entities[idx];
                    // The argument is true only while nothing is selected.
                    boolean unitUsable = unit.canBeTargeted(!hasTarget);
                    if (unitUsable && MathUtil.rectsOverlap(unit.drawChained, hitBox) && unit.visible) {
                        int dist = Math.abs(unit.posX - playerX) + Math.abs(unit.posY - playerY);
                        if (bestDist < 0 || bestDist > dist) {
                            bestDist = dist;
                            targetIndex = unit.getPackedPosition();
                        }
                    }
                }
                // This runs inside the loop, so every unit that was the best so far at some slot
                // gets hovered set, not only the final pick.
                if (targetIndex >= 0) {
                    ((Unit) World.findEntityById(targetIndex)).hovered = true;
                }
            }

            // scan type-7 entities (slots 160-445), skipping flagged ones
            if (targetIndex < 0) {
                for (int idx = 160; idx < 446; idx++) {
                    if (World.entityActive[idx] != 1) {
                        // no entity at this slot
                    } else {
                        GameEntity ent = World.entities[idx];
                        // Entities with flag 0x0400 or 0x0010 are skipped in both scans of slots
                        // 160-445.
                        if ((ent._flags & 0x0400) != 0) {
                            continue;
                        }
                        if ((ent._flags & 0x0010) != 0) {
                            continue;
                        }

                        if (ent.type == 7) {
                            if (MathUtil.rectsOverlap(ent.getFrameBounds(true), hitBox)) {
                                int dist = Math.abs(ent.posX - playerX) + Math.abs(ent.posY - playerY);
                                if (bestDist < 0 || bestDist > dist) {
                                    bestDist = dist;
                                    targetIndex = ent.getPackedPosition();
                                }
                            }
                        }
                    }
                    if (targetIndex >= 0) {
                        GameEntity e = (GameEntity) World.findEntityById(targetIndex);
                        if (e != null && e.type == 13) {
                            e.params[4] = 1;
                        }
                    }
                }
            }

            // scan structures (slots 64-159)
            if (targetIndex < 0) {
                for (int idx = 64; idx < 160; idx++) {
                    if (World.entityActive[idx] != 1) {
                        // no entity at this slot
                    } else {
                        Unit2 unit = (Unit2) World.entities[idx];
                        // A structure must pass canBeTargeted, overlap the box and be active.
                        if (unit.canBeTargeted(!hasTarget) && MathUtil.rectsOverlap(unit.bounds, hitBox)) {
                            if (unit.active) {
                                int dist = Math.abs(unit.posX - playerX) + Math.abs(unit.posY - playerY);
                                if (bestDist < 0 || bestDist > dist) {
                                    bestDist = dist;
                                    targetIndex = unit.getPackedPosition();
                                }
                            }
                        }
                    }
                }
                // This runs after the loop, so only the final pick among structures is marked
                // selected.
                if (targetIndex >= 0) {
                    ((Unit2) World.findEntityById(targetIndex)).selected = true;
                }
            }
        }

        // fallback scan for type-13 entities when nothing else was found
        if (targetIndex < 0) {
            for (int idx = 160; idx < 446; idx++) {
                if (World.entityActive[idx] != 1) {
                    // no entity at this slot
                } else {
                    GameEntity ent = World.entities[idx];
                    if ((ent._flags & 0x0400) != 0) {
                        continue;
                    }
                    if ((ent._flags & 0x0010) != 0) {
                        continue;
                    }
                    if (ent.type == 13) {
                        if (MathUtil.rectsOverlap(ent.getFrameBounds(true), hitBox)) {
                            int dist = Math.abs(ent.posX - playerX) + Math.abs(ent.posY - playerY);
                            if (bestDist < 0 || bestDist > dist) {
                                bestDist = dist;
                                targetIndex = ent.getPackedPosition();
                            }
                        }
                    }
                }
                if (targetIndex >= 0) {
                    GameEntity e = (GameEntity) World.findEntityById(targetIndex);
                    if (e != null && e.type == 13) {
                        // Every type-13 entity that becomes the best so far gets params[4] set to
                        // 1, including ones later replaced by a nearer one.
                        e.params[4] = 1;
                    }
                }
            }
        }
    }

    static void handleTouchInput() {
        // A new press has three outcomes. Code 1 over a structure arms pendingIndex, so the next
        // classification gives 8. Code 8 completes the building unless its phase is 22. Any other
        // code starts tap timing.
        if (com.ea.sdk.GameCanvas.isKeyPressed(4112)) {
            if (getActionType() == 1 && ((GameEntity) World.findEntityById(targetIndex)).type == 6) {
                pendingIndex = targetIndex;
            } else if (getActionType() == 8) {
                GameEntity ent = (GameEntity) World.findEntityById(targetIndex);
                if (ent.phase != 22) {
                    World.completeBuilding(ent);
                }
            } else {
                pressTimer = 0;
                // A press fewer than IDLE_DELAY ticks after the key was last held is a double tap.
                // Released, then pressed 3 ticks later, gives idleTimer 3, so tapConsumed is set.
                if (idleTimer < IDLE_DELAY) {
                    if (World.autoAttack) {
                    }
                    tapConsumed = true;
                }
                idleTimer = 0;
            }
        }

        // holding longer than IDLE_DELAY ticks locks the target,
        // unless the press was a double tap or locking is disabled
        if (com.ea.sdk.GameCanvas.isKeyHeld(4112)) {
            if (!targetLocked) {
                pressTimer++;
                if (!tapConsumed) {
                    if ((pressTimer > IDLE_DELAY || GameApp.longPressEnabled) && !holdLockDisabled) {
                        // With a press tick counting as 1, pressTimer first passes 6 on the
                        // seventh held tick. clearDestination then captures the target or ground
                        // point that release will act on.
                        targetLocked = true;
                        clearDestination();
                    }
                }
            }
        } else {
            // Counts ticks without the key held. The cap keeps the double-tap test a simple
            // comparison.
            idleTimer++;
            if (idleTimer > IDLE_DELAY) {
                idleTimer = IDLE_DELAY;
            }
        }

        // Release runs the action for the current context unless the press was a double tap. Code
        // 1 is also what a locked target yields, so every locked release goes to issueMoveOrder.
        if (com.ea.sdk.GameCanvas.isKeyReleased(4112)) {
            if (!tapConsumed) {
                // dispatch action based on current context
                switch (getActionType()) {
                case 1: // order locked target / select unit
                    issueMoveOrder();
                    break;

                case 3: // move to cursor
                    moveGroupToCursor();
                    break;

                case 4: // follow command
                    moveGroupToUnit();
                    break;

                case 5: // move to target
                    moveGroupToTarget();
                    break;

                case 10: { // activate
                    Unit targetUnit = (Unit) World.findEntityById(targetIndex);
                    // unit types 11-14 switch the HUD state instead
                    if (targetUnit.type2 >= 11 && targetUnit.type2 <= 14) {
                        // This only applies when HUD bit 0x02 is set. Without it, the release does
                        // nothing for these unit types.
                        if ((HudRenderer.enabledMask & 0x02) != 0) {
                            HudRenderer.selectedSlot = 0;
                            HudRenderer.setState(2, false);
                            HudRenderer.setMode(0);
                        }
                    } else if (World.autoAttack) {
                        toggleTargetFlag();
                    } else {
                        targetUnit.useAbility(true);
                    }
                    break;
                }
                default:
                    break;
                }
            }
            // Cleared on every release, so a double tap only suppresses one press-and-release
            // cycle.
            tapConsumed = false;
            pressTimer = 0;
            targetLocked = false;
            selectedIndex = -1;
            destX = -1;
            destY = -1;
        }
    }

    static void toggleTargetFlag() {
        // Only unit slots 0-63 are handled. Any other id, including -1 masked to 65535, does
        // nothing.
        int idx = targetIndex & 0xFFFF;
        if (idx >= 0 && idx < 64) {
            Unit unit = (Unit) World.findEntityById(targetIndex);

            if (unit == null) {
                return;
            }
            // For a team-0 unit this is a toggle. A unit that shows its cost has it hidden.
            // Otherwise the cost is shown when stat 30 of its type is not -1, its cooldown is 0
            // and bit d of hintMask is set, for example mask 8 when d is 3.
            if (unit.team == 0) {
                if (unit.showingCost) {
                    unit.showingCost = false;
                    return;
                }
                int d = World.getUnitStat(unit.type2, 30);

                if (d != -1 && unit.cooldown == 0 && (1 << d & World.hintMask) != 0) {
                    unit.showingCost = true;
                }
            }
        }
    }

    static void issueMoveOrder() {
        // The locked branch orders every active team-0 unit except types 11-14 and units with flag
        // 0x0400, not only the selected ones.
        if (targetLocked) {
            World.pressed = true;
            GameEntity ent = (GameEntity) World.findEntityById(selectedIndex);

            // Text 911 is queued for a type-13 entity with params[1] 1, params[0] 1 or 2 and
            // params[3] above 0, or for a team-1 unit. Other type-13 entities and a missing entity
            // get 910. Any other entity gets no text.
            if (ent == null || ent.type == 13) {
                if (ent == null || ent.type != 13 || ent.params[1] != 1
                        || (ent.params[0] != 1 && ent.params[0] != 2) || ent.params[3] <= 0) {
                    HudRenderer.queueText(910, -1, 50, false);
                } else {
                    HudRenderer.queueText(911, -1, 50, false);
                }
            } else if (ent.type == 5 && ((Unit) ent).team == 1) {
                HudRenderer.queueText(911, -1, 50, false);
            }

            for (int idx = 0; idx < 64; idx++) {
                if (World.entityActive[idx] == 1 && ((Unit) World.entities[idx]).team == 0
                        && ((Unit) World.entities[idx]).type2 != 11
                        && ((Unit) World.entities[idx]).type2 != 12
                        && ((Unit) World.entities[idx]).type2 != 13
                        && ((Unit) World.entities[idx]).type2 != 14
                        && (((Unit) World.entities[idx])._flags & 0x0400) == 0) {
                    // Order 3, which aims at selectedIndex, is used for a type-13 entity whose
                    // params[1] is not 2, or for a team-1 unit or structure. Otherwise order 2
                    // moves to the captured ground point. With neither, the unit is left without
                    // an order.
                    if (ent != null && ((ent.type == 13 && ent.params[1] != 2)
                            || (ent.type == 5 && ((Unit) ent).team == 1)
                            || (ent.type == 6 && ((Unit2) ent).team == 1))) {
                        Unit unit = (Unit) World.entities[idx];
                        // Uses the group centre left by the last computeGroupCenter call. This
                        // method does not compute it again.
                        int i1 = unit.posX - World.centerX;
                        int i2 = unit.posY - World.centerY;
                        // Halves the offset until its Manhattan size is at most MAX_MOVE, so the
                        // group keeps its shape but stays packed. Offset (100, -60) has size 160,
                        // then (50, -30) has 80, then (25, -15) has 40 and stops. The shift rounds
                        // negatives down, and the loop ends because any offset shrinks to 0 or -1.
                        while (Math.abs(i1) + Math.abs(i2) > MAX_MOVE) {
                            i1 >>= 1;
                            i2 >>= 1;
                        }
                        unit.setOrder(3, selectedIndex, i1 + playerX, i2 + playerY);
                        unit.hasTarget = true;
                    } else if (destX != -1 && destY != -1) {
                        Unit unit = (Unit) World.entities[idx];
                        int i1 = unit.posX - World.centerX;
                        int i2 = unit.posY - World.centerY;
                        while (Math.abs(i1) + Math.abs(i2) > MAX_MOVE) {
                            i1 >>= 1;
                            i2 >>= 1;
                        }
                        unit.setOrder(2, -1, i1 + destX, i2 + destY);
                        unit.setDest(destX, destY);
                        unit.hasTarget = true;
                    }
                }
            }
        } else {
            // non-locked: select only the unit under the cursor
            if ((targetIndex & 0xFFFF) < 64) {
                for (int i = 0; i < 64; i++) {
                    if (World.entityActive[i] == 1) {
                        ((Unit) World.entities[i]).selectedFlag = false;
                    }
                }
                Unit unit = (Unit) World.findEntityById(targetIndex);
                if (unit != null) {
                    unit.selectedFlag = true;
                    hasTarget = true;
                    // Group 0 here marks a selection made by tapping, not a stored group.
                    World.selectedGroup = 0;
                }
            }
        }
    }

    // sends all flagged units to move to the player's cursor position
    static void moveGroupToCursor() {
        if (targetLocked) {
            return;
        }
        // The centre must be fresh before the offsets below. The call's arguments come from World
        // and are not explained here.
        World.computeGroupCenter(-1, 0);
        for (int idx = 0; idx < 64; idx++) {
            if (World.entityActive[idx] == 1) {
                Unit unit = (Unit) World.entities[idx];
                if (unit.selectedFlag) {
                    int i1 = unit.posX - World.centerX;
                    int i2 = unit.posY - World.centerY;

                    while (Math.abs(i1) + Math.abs(i2) > MAX_MOVE) {
                        i1 >>= 1;
                        i2 >>= 1;
                    }
                    // Each unit goes to its shrunk offset around the cursor, while setDest
                    // receives the cursor itself as the shared group point.
                    unit.setOrder(2, -1, i1 + playerX, i2 + playerY);
                    unit.setDest(playerX, playerY);
                    unit.hasTarget = true;
                }
            }
        }
    }

    static void moveGroupToTarget() {
        if (targetLocked) {
            return;
        }
        GameEntity ent = (GameEntity) World.findEntityById(targetIndex);
        if (ent == null) {
            return;
        }

        // Only type-13 entities with params[0] 0 or 3 take a move order. These are the same cases
        // getActionType reports as code 5.
        if (ent.type == 13 && (ent.params[0] == 0 || ent.params[0] == 3)) {
            World.computeGroupCenter(-1, 0);
            for (int idx = 0; idx < 64; idx++) {
                if (World.entityActive[idx] == 1) {
                    Unit unit = (Unit) World.entities[idx];
                    if (unit.selectedFlag) {
                        int i1 = unit.posX - World.centerX;
                        int i2 = unit.posY - World.centerY;
                        while (Math.abs(i1) + Math.abs(i2) > MAX_MOVE) {
                            i1 >>= 1;
                            i2 >>= 1;
                        }
                        unit.setOrder(2, -1, i1 + ent.posX, i2 + ent.posY);
                        unit.setDest(ent.posX, ent.posY);
                        unit.hasTarget = true;
                    }
                }
            }
        }
    }

    static void moveGroupToUnit() {
        if (targetLocked) {
            return;
        }
        // send selected units to follow the entity at targetIndex
        World.computeGroupCenter(-1, 0);
        for (int idx = 0; idx < 64; idx++) {
            if (World.entityActive[idx] == 1) {
                Unit unit = (Unit) World.entities[idx];
                if (unit.selectedFlag) {
                    int i1 = unit.posX - World.centerX;
                    int i2 = unit.posY - World.centerY;
                    while (Math.abs(i1) + Math.abs(i2) > MAX_MOVE) {
                        i1 >>= 1;
                        i2 >>= 1;
                    }
                    // Order 3 takes the hovered id as its target. The formation point is placed
                    // around the cursor rather than around the target.
                    unit.setOrder(3, targetIndex, i1 + playerX, i2 + playerY);
                    unit.hasTarget = true;
                }
            }
        }
    }

    // applies the last group selection
    static void releaseHitBox() {
        // Hands the current selection to the group number held in World.selectedGroup.
        World.assignSelectionToGroup(World.selectedGroup);
    }

    // returns what action the player is currently in (or hovering over)
    static int getActionType() {
        // A lock overrides everything, so release always dispatches to issueMoveOrder.
        if (targetLocked) {
            return 1;
        }

        // An own structure gives 1, or 8 once armed by a previous press, unless its unitType is 7.
        // During phases 20-22 it gives 2.
        GameEntity ent = (GameEntity) World.findEntityById(targetIndex);
        if (ent != null && ent.type == 6) {
            Unit2 unit2 = (Unit2) ent;
            if (unit2.team == 0 && unit2.phase != 20 && unit2.phase != 22 && unit2.phase != 21) {
                if (pendingIndex == targetIndex && unit2.unitType != 7) {
                    return 8;
                }
                return 1;
            }
            if (unit2.team == 0 && (unit2.phase == 20 || unit2.phase == 22 || unit2.phase == 21)) {
                return 2;
            }
        }
        // Reaching here means the cursor is not over an own structure, so any armed structure is
        // disarmed.
        pendingIndex = -1;
        GameEntity targetEntity = null;
        // HUD mode 2 with cursor index 3 or 4 is an aiming mode, and it is classified before the
        // selection is looked at.
        if (HudRenderer.currentMode == 2) {
            if (HudRenderer.cursorIndex == 3) {
                if (HudRenderer.aimMode == 14) {
                    // Aim mode 14 gives 6 when any type-13 entity with params[1] 0 and params[0] 0
                    // or 3 lies within the power-stat range of the cursor. Otherwise it gives 2.
                    for (int i = 160; i < 446; i++) {
                        if (World.entityActive[i] == 1 && World.entities[i].type == 13
                                && ((GameEntity) World.entities[i]).params[1] == 0
                                && (((GameEntity) World.entities[i]).params[0] == 0
                                        || ((GameEntity) World.entities[i]).params[0] == 3)
                                && MathUtil.approxDistance(playerX - World.entities[i].posX, playerY - World.entities[i].posY) <= World.getPowerStat(14, 8)) {
                            return 6;
                        }
                    }
                    return 2;
                }
                if (TileMap.getPixelCollision(playerX, playerY) > 4
                        && (HudRenderer.aimMode == 11 || HudRenderer.aimMode == 9)) {
                    return 2;
                }
                if (HudRenderer.aimMode == 13) {
                    targetEntity = (GameEntity) World.findEntityById(targetIndex);
                    if (targetEntity != null && targetEntity.type == 5
                            && ((Unit) targetEntity).team == 1) {
                        return 6;
                    }
                    return 2;
                }
                if (GameApp.fogEnabled && !World.isRevealed(playerX, playerY)) {
                    return 2;
                }
                return 6;
            }
            if (HudRenderer.cursorIndex == 4) {
                if (GameApp.fogEnabled && !World.isRevealed(playerX, playerY)) {
                    return 2;
                }
                if (TileMap.getPixelCollision(playerX, playerY) > 4) {
                    return 2;
                }
                return 7;
            }
        }
        // nothing selected yet
        if (!hasTarget) {
            if (GameApp.fogEnabled && !World.isRevealed(playerX, playerY)) {
                return 2;
            }

            if (targetIndex >= 0) {
                return 1;
            }
            return 0;
        }
        // units are selected: check terrain first
        if (GameApp.fogEnabled && !World.isRevealed(playerX, playerY)) {
            if (TileMap.getPixelCollision(playerX, playerY) > 4) {
                return 2;
            }
            return 3;
        }
        GameEntity tar = (GameEntity) World.findEntityById(targetIndex);
        if (tar == null) {
            if (TileMap.getPixelCollision(playerX, playerY) > 4) {
                return 2;
            }
            return 3;
        }
        switch (tar.type) {
        case 5:
            Unit unit = (Unit) tar;
            if (unit.team == 0) {
                int d = World.getUnitStat(unit.type2, 30);
                // Gives 10 only when this unit is the single live selected unit, has no cooldown
                // and has a valid, hinted stat 30. Stat value 0 also needs HUD bit 0x02, or the
                // result falls back to 1.
                if (unit.selectedFlag && unit.cooldown == 0 && selectedUnitCount == 1 && d != -1
                        && (1 << d & World.hintMask) != 0) {
                    if (d == 0 && (HudRenderer.enabledMask & 0x02) == 0) {
                        return 1;
                    }
                    return 10;
                }
                return 1;
            }
            // Units of teams 2 and 3 are treated as ground, not as targets.
            if (unit.team == 2 || unit.team == 3) {
                if (TileMap.getPixelCollision(playerX, playerY) > 4) {
                    return 2;
                }
                return 3;
            }
            return 4;
        case 6:
            Unit2 unit2 = (Unit2) tar;
            if (unit2.team == 0) {
                return 1;
            } else if (unit2.team == 2) {
                return 3;
            } else if (isEnabled(2)) {
                return 4;
            }
            if (TileMap.getPixelCollision(playerX, playerY) > 4) {
                return 2;
            }
            return 3;
        case 7:
            if (isEnabled(16)) {
                return 4;
            }
            if (TileMap.getPixelCollision(playerX, playerY) > 4) {
                return 2;
            }
            return 3;
        case 13:
            // A type-13 entity with params[0] 0 or 3 gives 5. Otherwise params[3] at or below 0
            // gives 2, params[1] of 1 gives 4, and any other value gives 2.
            if (tar.params[0] == 0 || tar.params[0] == 3) {
                return 5;
            }
            short subState = (short) tar.params[1];
            if (tar.params[3] <= 0) {
                return 2;
            }
            if (subState == 1) {
                return 4;
            } else if (subState == 0) {
                return 2;
            }
            return 2;
        default:
            if (TileMap.getPixelCollision(playerX, playerY) > 4) {
                return 2;
            }
            return 3;
        }
    }

    // Recalculates hasTarget flag and any lingering destination indicator
    static void updateSelection() {
        // hasTarget follows the result of selecting the current group. A group other than 0 or -1
        // whose slot unit still exists also gets a popup at the cursor.
        hasTarget = (World.selectGroup(World.selectedGroup));
        if (World.selectedGroup != 0 && World.selectedGroup != -1 && World.findEntityById(World.getSlotUnit(World.selectedGroup)) != null) {
            // The id grows with the group number: group 2 gives 72 + 2 - 1 = 73.
            World.createPopup(0, playerX, playerY, 20, 72 + World.selectedGroup - 1, 33);
        }
    }

    static void countSelectedUnits() {
        // Recomputed from scratch every tick over slots 0-63. Only units that are alive and
        // selected count.
        selectedUnitCount = 0;
        unitFlags = 0;
        lastAction = -1;
        int ownerMask = 0;

        // collect stats from all flagged units
        for (int idx = 0; idx < 64; idx++) {
            if (World.entityActive[idx] == 1) {
                GameEntity ent = (GameEntity) World.getEntity(idx);
                if (ent != null) {
                    Unit unit = (Unit) ent;
                    // unit is alive and selected: tally it
                    if (unit.health > 0 && unit.selectedFlag) {
                        selectedUnitCount++;
                        // unitFlags ends up as the OR of statusFlags over all live selected units.
                        unitFlags |= unit.statusFlags;
                        ownerMask |= 1 << unit.ownerSlot;
                        // This only ever sets hasTarget. It is cleared by resetState, and
                        // updateSelection can also reset it.
                        hasTarget = true;
                    }
                }
            }
        }

        // count how many distinct owner bits are set
        int bitCount = 0;
        // Only owner bits 0-6 are counted. Mask 0b10 gives one bit with bit 1 set, so cursorMode
        // is 2. Mask 0b110 gives two bits and mode 1, and an empty selection gives mode 1.
        for (int bit = 0; bit < 7; bit++) {
            if ((ownerMask & (1 << bit)) != 0) bitCount++;
        }
        // single owner with bit 1 => cursor mode 2, otherwise mode 1
        if (bitCount == 1 && (ownerMask & 2) != 0) {
            cursorMode = 2;
        } else {
            cursorMode = 1;
        }
    }

    static boolean isEnabled(int flag) {
        // always enabled
        return true;
    }

    // picks the attack cursor mode by comparing the selected units
    // with the target through the damage table
    static void computeContextMode() {
        // only runs in the attack interaction mode
        if (getActionType() != 4) {
            return;
        }

        // look up the entity currently under the cursor
        GameEntity ent = (GameEntity) World.findEntityById(targetIndex);
        if (ent == null) {
            return;
        }

        int unusedA = 0;
        int unusedB = 0;

        // units use an ability slot column, structures a fixed column
        int abilityIdx;
        int targetIdx;
        // The target's column comes from stat 7 of its unit type. Its row comes from byte 1 of its
        // attack type's level stat.
        if (ent.type == 5) {
            Unit unit = (Unit) ent;
            abilityIdx = World.getUnitStat(unit.type2, 7);
            targetIdx = World.getLevelStatByte(unit.attackType, 1);
        } else if (ent.type == 6) {
            Unit2 unit2 = (Unit2) ent;
            // structures always use column 4
            abilityIdx = 4;
            targetIdx = World.getLevelStatByte(unit2.projectileType, 1);
        } else {
            // other entity types use mode 3
            contextMode = 3;
            return;
        }

        // accumulate per-unit category flags and selection tallies
        byte flags = 0;
        int selectedCount = 0;
        int unitVsTargetHigh = 0;
        int targetVsUnitLow = 0;
        int unitVsTargetLow = 0;
        int targetVsUnitHigh = 0;

        // scan all flagged units to build group statistics
        for (int j = 0; j < 64; j++) {
            if (World.entityActive[j] != 1) {
            } else {
                Unit unit = (Unit) World.entities[j];
                // only consider currently selected units
                if (unit.selectedFlag) {
                    selectedCount++;

                    // Reads stat 7 of the unit's type straight from unitStats, with a stride of 34
                    // per type.
                    short columnIdx = World.unitStats[unit.type2 * 34 + 7];

                    int unitIdx = World.getLevelStatByte(unit.attackType, 1);

                    // Each comparison is strict, so a table value of exactly 64 counts toward
                    // neither the high nor the low tally.
                    if (Unit.DAMAGE_TABLE[unitIdx][abilityIdx] > 64) {
                        unitVsTargetHigh++;
                    }
                    if (Unit.DAMAGE_TABLE[targetIdx][columnIdx] < 64) {
                        targetVsUnitLow++;
                    }
                    if (Unit.DAMAGE_TABLE[unitIdx][abilityIdx] < 64) {
                        unitVsTargetLow++;
                    }
                    if (Unit.DAMAGE_TABLE[targetIdx][columnIdx] > 64) {
                        targetVsUnitHigh++;
                    }
                }
            }
        }

        // a single selected unit is enough on its own, otherwise two are needed
        int needed = 2;
        // A single selected unit only needs one hit to set bit 0 or bit 3. Otherwise two are
        // needed.
        if (selectedCount == 1) {
            needed = 1;
        }

        // bit 0: enough units score above 64 against the target
        if (unitVsTargetHigh >= needed) {
            flags |= 1;
        }
        // bit 1: the target scores below 64 against every unit
        if (targetVsUnitLow == selectedCount) {
            flags |= 2;
        }
        // bit 2: every unit scores below 64 against the target
        if (unitVsTargetLow == selectedCount) {
            flags |= 4;
        }
        // bit 3: the target scores above 64 against enough units
        if (targetVsUnitHigh >= needed) {
            flags |= 8;
        }

        // map the 4-bit pattern to a context mode
        switch (flags) {
        case 1:
            contextMode = 10;
            break;
        case 2:
            contextMode = 9;
            break;
        case 3:
            contextMode = 11;
            break;
        case 4:
            contextMode = 13;
            break;
        case 6:
            contextMode = 15;
            break;
        case 8:
            contextMode = 12;
            break;
        case 9:
            contextMode = 16;
            break;
        case 12:
            contextMode = 14;
            break;
        default:
            contextMode = 17;
            break;
        }
    }
}
