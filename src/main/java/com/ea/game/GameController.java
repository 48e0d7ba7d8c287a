/*
 * Runs the camera and the cursor for one play view, with all state held in static fields.
 * updateState moves the view each frame by state: 0 keeps PlayerController's point inside a
 * 24-pixel margin, 1 eases toward a target set by scrollTo, 2 centers on that point, and 3 follows
 * the entity picked by selectObject; a shake started by startShake is applied on top. updateInput
 * moves a focus point with the keys and finds the nearest unit or type-13 entity under it. It
 * turns key code 4112 into taps, drags and unit orders chosen by getCursorMode. drawCursor
 * animates the cursor sprite from the same mode, so input and drawing agree on what a release will
 * do.
 */
package com.ea.game;

import com.ea.sdk.GameCanvas;

public class GameController implements ScreenLayout {
    public static int scrollX; // top-left corner of the view in world pixels
    public static int scrollY;
    // Scroll State Information
    public static int state;
    /**
     * Scroll destination for states 1 and 3; scrollTo only floors it at 0, while scrollToObject
     * also caps it at the map size minus the view size.
     */
    public static int targetScrollX;
    public static int targetScrollY;
    /**
     * Pixels per step used by stepScroll. followScroll adds 5 each frame up to maxScrollSpeed, and
     * scrollTo and resetSpeed restart it at 5, so the first state-1 frame moves 10. scrollToObject
     * never changes it.
     */
    static int scrollSpeed = 0;
    static int maxScrollSpeed = 75;
    // drag offset determines where the focus will be in relation with the top left of the screen
    public static int dragOffsetX;
    public static int dragOffsetY;
    /**
     * Entity id that state 3 looks up through World.findEntityById every frame; once the lookup
     * returns null the camera drops back to state 0.
     */
    public static int selectedId;

    public static boolean shaking = false;
    /**
     * Counts shake frames from 0; shakeView stops the shake when it reaches shakeDuration, so a
     * duration of 0 ends it on the first call.
     */
    public static int shakeStep = 0;
    public static int shakeDuration = 0;
    /**
     * Bounds passed to MathUtil.nextRandomBelow for each shake move; startShake always sets them
     * to 10 for x and 5 for y.
     */
    public static int shakeAmpX;
    public static int shakeAmpY;
    // Variables for the cursor/focus location.
    static int focusX = 0;
    static int focusY = 0;
    // Keyboard velocity.
    static int keyVelX = 0;
    static int keyVelY = 0;

    static int[] touchHistoryX = new int[4 * 4];
    static int[] touchHistoryY = new int[4 * 4];
    // Drag Start Position
    static int dragStartX = 0;
    static int dragStartY = 0;
    static boolean hitEdge = false;
    /**
     * Switches targeting and cursor modes between the no-selection case (only modes 0 and 1) and
     * the command case. issuePrimaryCommand and updateSelectionFlags set it; refreshSelection
     * takes it from World.selectGroup.
     */
    static boolean hasSelection = false;
    /**
     * Set after key 4112 has been held for more than 6 frames and cleared on its release. While it
     * is set, the focus ignores the keys, hoverRect stays put, and getCursorMode reports 1, so the
     * release reaches issuePrimaryCommand.
     */
    static boolean isDragging = false;
    /**
     * holdTicks counts frames key 4112 has been held. releaseTicks counts frames since it was last
     * down, capped at 6. A new press with releaseTicks below 6 sets tapPending, which blocks both
     * the drag start and the release command for that press.
     */
    static short holdTicks;
    static short releaseTicks;
    static boolean tapPending;
    static int frameCounter;
    // Hit rectangle around the cursor.
    static int[] hoverRect = new int[4];
    //Id of the target object currently under the cursor.
    static int targetObjectId;
    //Id of the last frame's target object.
    static int lastTargetId;

    //Id of the object being dragged.
    static int dragTargetId;
    //Location drag. (location where the dragtarget will be dropped).
    static int dropX;
    /**
     * dropX and dropY both -1 mean no drop point; tryStartDrag sets them to the focus, and every
     * release of key 4112 resets them.
     */
    static int dropY;

    // Cursor animation variables.
    static int animFrame;
    static int animTick;
    // Current animation type.
    static int animType;
    static int selectionFlags;
    /**
     * While true, updateInput skips handleTouch, so key 4112 neither starts drags nor issues
     * orders; resetSession clears it.
     */
    static boolean commandLocked;
    //if true, disables drag support.
    static boolean dragBlocked;
    // Cursor animation chosen by computeCursorType().
    static int cursorKind;

    /**
     * Restores the speed cap of 75 and restarts the scroll at 5 pixels per step.
     */
    public static void resetSpeed() {
        maxScrollSpeed = 75;
        scrollSpeed = 5;
    }

    /**
     * Starts state 1 toward (x, y), with negative values floored at 0. The far map edges are
     * enforced later by followScroll, which ends the scroll at an edge instead of reaching a
     * target beyond it.
     */
    public static void scrollTo(int x, int y) {
        targetScrollX = x < 0 ? 0 : x;
        targetScrollY = y < 0 ? 0 : y;
        // Keeps the cursor's offset from the top-left corner of the view.
        dragOffsetX = PlayerController.playerX - scrollX;
        dragOffsetY = PlayerController.playerY - scrollY;
        scrollSpeed = 5;
        setState(1);
    }

    /**
     * Starts state 3, which keeps the entity with this id centered as it moves.
     */
    public static void selectObject(int id) {
        selectedId = id;
        setState(3);
    }

    /**
     * Only a real change is stored; asking for the current state returns at once.
     */
    static void setState(int newState) {
        int old;
        if (state == newState) return;
        old = state;
        state = newState;
    }

    /**
     * Any state other than 0 to 3 leaves the view where it is. The shake is applied after the
     * state's move, so the state step does not cancel that frame's shake offset.
     */
    static void updateState() {
        switch (state) {
            case 0:
                clampScrollToMap();
                break;
            case 2:
                centerOnFocus();
                break;
            case 3:
                scrollToObject();
                break;
            case 1:
                followScroll();
                break;
        }
        if (shaking) {
            shakeView();
        }

    }

    /**
     * Moves the view one step toward targetScrollX/Y and reports whether it is still moving. The
     * axis with the larger gap moves scrollSpeed pixels and the other moves in proportion, worked
     * in 1/64-pixel fixed point. Example: gap (100, 30) at speed 10 gives steps 640 and 192, that
     * is 10 and 3 pixels.
     */
    private static boolean stepScroll() {
        int dx = targetScrollX - scrollX;
        int dy = targetScrollY - scrollY;
        int distance = Math.abs(dx) + Math.abs(dy);
        // Within 4 pixels (Manhattan) the view snaps and reports arrival, which sends followScroll
        // back to state 0.
        if (distance <= 4) {
            scrollX = targetScrollX;
            scrollY = targetScrollY;
            return false;
        }
        // A gap no larger than one step snaps but still reports movement, so followScroll needs
        // one more frame, which then takes the arrival branch.
        if (distance <= scrollSpeed) {
            scrollX = targetScrollX;
            scrollY = targetScrollY;
            return true;
        }
        int largestDelta = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        int stepX = (dx * scrollSpeed << 6) / largestDelta;
        int stepY = (dy * scrollSpeed << 6) / largestDelta;
        // The fraction below a pixel is dropped on every call, not carried over. For negative
        // steps the arithmetic shift rounds down: from 0, a step of -100/64 moves to -2.
        scrollX = ((scrollX << 6) + stepX) >> 6;
        scrollY = ((scrollY << 6) + stepY) >> 6;
        return true;
    }

    /**
     * State 0 moves the view only as far as needed to keep the cursor 24 pixels inside each edge.
     * For example, with viewWidth 240, playerX 230 and scrollX 0, the view moves to 14. Each side
     * is limited to the map only when that side moved. hitEdge records that the view had to move.
     */
    private static void clampScrollToMap() {
        hitEdge = false;
        if (scrollX > PlayerController.playerX - 24) {
            scrollX = PlayerController.playerX - 24;
            hitEdge = true;
            if (scrollX < 0) {
                scrollX = 0;
            }
        }

        if (scrollX < PlayerController.playerX + 24 - viewWidth) {
            scrollX = PlayerController.playerX + 24 - viewWidth;
            hitEdge = true;
            if (scrollX > TileMap.mapPixelWidth - viewWidth) {
                scrollX = TileMap.mapPixelWidth - viewWidth;
            }
        }
        // The top margin also includes GameApp.topOverscan.
        if (scrollY > PlayerController.playerY - GameApp.topOverscan - 24) {
            scrollY = PlayerController.playerY - GameApp.topOverscan - 24;
            hitEdge = true;
            if (scrollY < 0) {
                scrollY = 0;
            }
        }

        if (scrollY < PlayerController.playerY + 24 - viewHeight) {
            scrollY = PlayerController.playerY + 24 - viewHeight;
            hitEdge = true;
            if (scrollY > TileMap.mapPixelHeight - viewHeight) {
                scrollY = TileMap.mapPixelHeight - viewHeight;
            }
        }
    }

    /**
     * Places the player point at the view center, then clamps each axis, lower bound first.
     * Example: playerX 50 with viewWidth 240 gives -70, clamped to 0. If the map is narrower than
     * the view, the upper clamp is applied last and leaves a negative scroll.
     */
    private static void centerOnFocus() {
        hitEdge = true;
        scrollX = PlayerController.playerX - (viewWidth >> 1);
        scrollY = PlayerController.playerY - (viewHeight >> 1);
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollX > TileMap.mapPixelWidth - viewWidth) {
            scrollX = TileMap.mapPixelWidth - viewWidth;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollY > TileMap.mapPixelHeight - viewHeight) {
            scrollY = TileMap.mapPixelHeight - viewHeight;
        }
    }

    /**
     * State 1 frame: speed up by 5 to the cap, take one step, clamp to the map, then carry the
     * player point along at dragOffsetX/Y. adjust returns the camera to state 0 either on arrival
     * or as soon as any map clamp applied during movement.
     */
    private static void followScroll() {
        boolean adjust = false;
        scrollSpeed += 5;
        if (scrollSpeed > maxScrollSpeed) {
            scrollSpeed = maxScrollSpeed;
        }

        if (stepScroll()) {
            if (scrollX < 0) {
                adjust = true;
                scrollX = 0;
            }
            if (scrollX > TileMap.mapPixelWidth - viewWidth) {
                adjust = true;
                scrollX = TileMap.mapPixelWidth - viewWidth;
            }
            if (scrollY < 0) {
                adjust = true;
                scrollY = 0;
            }
            if (scrollY > TileMap.mapPixelHeight - viewHeight) {
                adjust = true;
                scrollY = TileMap.mapPixelHeight - viewHeight;
            }
        } else {
            if (scrollX < 0) {
                scrollX = 0;
            }
            if (scrollX > TileMap.mapPixelWidth - viewWidth) {
                scrollX = TileMap.mapPixelWidth - viewWidth;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
            if (scrollY > TileMap.mapPixelHeight - viewHeight) {
                scrollY = TileMap.mapPixelHeight - viewHeight;
            }
            adjust = true;
        }

        // This also runs on the arrival frame, so the player keeps the offset taken in scrollTo
        // after the scroll ends.
        PlayerController.playerX = scrollX + dragOffsetX;
        PlayerController.playerY = scrollY + dragOffsetY;

        if (adjust) {
            setState(0);
        }
    }

    /**
     * State 3 frame: re-aims the target so the entity sits in the view center, clamps it to the
     * map, and steps toward it without changing scrollSpeed. The player's offset from the view is
     * read before the step and reapplied after, so the player point keeps its screen position.
     * Example: an entity at x 300 with viewWidth 240 aims at 180.
     */
    private static void scrollToObject() {
        GameEntity entity = World.findEntityById(selectedId);
        if (entity == null) {
            setState(0);
            return;
        }

        hitEdge = false;
        targetScrollX = entity.posX - (viewWidth >> 1);
        targetScrollY = entity.posY - (viewHeight >> 1);
        dragOffsetX = PlayerController.playerX - scrollX;
        dragOffsetY = PlayerController.playerY - scrollY;
        if (targetScrollX < 0) {
            targetScrollX = 0;
        }

        if (targetScrollX > TileMap.mapPixelWidth - viewWidth) {
            targetScrollX = TileMap.mapPixelWidth - viewWidth;
        }

        if (targetScrollY < 0) {
            targetScrollY = 0;
        }
        if (targetScrollY > TileMap.mapPixelHeight - viewHeight) {
            targetScrollY = TileMap.mapPixelHeight - viewHeight;
        }

        stepScroll();
        PlayerController.playerX = scrollX + dragOffsetX;
        PlayerController.playerY = scrollY + dragOffsetY;
    }

    /**
     * Odd steps add and even steps subtract MathUtil.nextRandomBelow(amp) + 2. The result is clamped to
     * the map.
     */
    public static void shakeView() {
        // Checked before moving, so shakeDuration frames of movement happen in all.
        if (shakeStep >= shakeDuration) {
            stopShake();
            return;
        }

        // Step 0 is even, so the first move is toward smaller coordinates, and the sign alternates
        // each frame. Offsets go straight into scrollX/scrollY, and nothing stored here takes them
        // back when the shake ends.
        int sx = (MathUtil.nextRandomBelow(shakeAmpX) + 2) * (shakeStep % 2 == 1 ? 1 : -1);
        int sy = (MathUtil.nextRandomBelow(shakeAmpY) + 2) * (shakeStep % 2 == 1 ? 1 : -1);

        scrollX += sx;
        scrollY += sy;

        if (scrollX < 0) scrollX = 0;
        if (scrollX > TileMap.mapPixelWidth - viewWidth) scrollX = TileMap.mapPixelWidth - viewWidth;
        if (scrollY < 0) scrollY = 0;
        if (scrollY > TileMap.mapPixelHeight - viewHeight) scrollY = TileMap.mapPixelHeight - viewHeight;

        shakeStep++;
    }

    /**
     * Restarts any shake already running; updateState applies it after each camera step until
     * duration frames have passed.
     */
    public static void startShake(int duration) {
        shakeStep = 0;
        shaking = true;
        shakeDuration = duration;
        shakeAmpX = 10;
        shakeAmpY = 5;
    }

    public static void stopShake() {
        shaking = false;
        shakeStep = 0;
        shakeDuration = 0;
    }

    /**
     * Puts the focus at the view's center in map coordinates, with no target, drag, drop or
     * selection. releaseTicks starts at 6 so the first press cannot count as a quick repeat.
     * animType -1 makes the next drawCursor restart the animation from frame 0.
     */
    static void resetSession() {
        focusX = viewWidth / 2;
        focusY = viewHeight / 2;
        keyVelX = 0;
        keyVelY = 0;
        frameCounter = 0;
        hitEdge = false;
        dragStartX = 0;
        dragStartY = 0;
        targetObjectId = -1;
        lastTargetId = -1;
        dragTargetId = -1;
        dropX = -1;
        dropY = -1;
        holdTicks = 0;
        releaseTicks = 6;
        tapPending = false;
        hasSelection = false;
        hoverRect = MathUtil.setRect(hoverRect, focusX - 4, focusY - 4, 8, 8);

        animFrame = 0;
        animTick = 0;
        animType = -1;
        selectionFlags = 0;
        commandLocked = false;
        dragBlocked = false;
    }

    /**
     * The order matters: the focus moves first, then the hovered target is found, so handleTouch
     * and getCursorMode act on this frame's target. cursorKind is recomputed only when the hovered
     * id changes, and selection flags are rebuilt last.
     */
    static void updateInput() {
        if (!isDragging) {
            moveFocusByKeys();
        }

        findTargetUnderCursor();
        if (targetObjectId != lastTargetId) {
            lastTargetId = targetObjectId;
            computeCursorType();
        }

        if (!commandLocked) {
            handleTouch();
        }

        updateSelectionFlags();
    }

    /**
     * Each mode has a fixed animation of sprite 14, except mode 4, which uses cursorKind from
     * computeCursorType. The animation advances once per call, so its speed depends on drawCursor
     * running once per frame.
     */
    static void drawCursor(com.ea.sdk.SdkGraphics graphics) {
        // Focus is in map pixels; subtracting the scroll gives view coordinates, and the view
        // begins 38 pixels below the screen top, the same band ScreenLayout removes from
        // viewHeight.
        int cursorScreenX = 0 + focusX - scrollX;
        int cursorScreenY = 38 + focusY - scrollY;
        int cursorMode = getCursorMode();
        Sprite cursorSprite = SpriteLoader.sprites[14];
        int anim = 6;
        switch (cursorMode) {
            case 0:
                anim = 6;
                break;

            case 1:
                anim = 0;
                break;

            case 2:
                anim = 4;
                break;

            case 3:
                anim = 1;
                break;

            case 4:
                anim = cursorKind;
                break;

            case 5:
                anim = 5;
                break;
            case 6:
                anim = 19;
                break;

        }

        // A new animation restarts at frame 0. Otherwise a frame advances after getMaskValue ticks
        // and wraps at getFrameCount.
        if (anim != animType) {
            animType = anim;
            animFrame = 0;
            animTick = 0;
        } else {
            ++animTick;
            if (animTick >= cursorSprite.getMaskValue(animType, animFrame)) {
                animFrame = (animFrame + 1) % cursorSprite.getFrameCount(animType);
                animTick = 0;
            }
        }
        if (anim >= 0) {
            cursorSprite.drawCell(animType, animFrame, cursorScreenX, cursorScreenY, 0);

            // Mode 6 adds an overlay 18 pixels right and 17 up, alternating frames 4 and 5 with
            // GameApp.frameCounter. It is clipped to the view area, then the clip is restored to
            // the full screen.
            if (cursorMode == 6) {
                graphics.setClip(0, 38, viewWidth, viewHeight);
                Sprite horizontalSprite = SpriteLoader.sprites[12];
                if (World.levelVariant == 1) {
                    horizontalSprite = SpriteLoader.sprites[5];
                }
                horizontalSprite.drawFrame(4 + GameApp.frameCounter % 2, cursorScreenX + 9 * 2, cursorScreenY - 17, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Holding a direction adds 2 per frame up to 18; pressing the opposite direction first halves
     * any speed the other way, so reversing from 18 gives 9 - 2 = 7. Focus is kept between 0 and
     * map size minus 6.
     */
    static void moveFocusByKeys() {
        // Key 2052 is tested before 8200, and 513 before 32770, so holding both of a pair acts as
        // the first one only.
        if (GameCanvas.isKeyHeld(2052)) {
            if (keyVelX > 0) {
                keyVelX = keyVelX / 2;
            }
            keyVelX -= 2;
            if (keyVelX < -18) {
                keyVelX = -18;
            }
        } else {
            if (GameCanvas.isKeyHeld(8200)) {
                if (keyVelX < 0) {
                    keyVelX = keyVelX / 2;
                }
                keyVelX += 2;
                if (keyVelX > 18) {
                    keyVelX = 18;
                }
            } else {
                // Integer division rounds toward zero, so a coasting velocity runs 18, 9, 4, 2, 1,
                // 0 and the focus then stops.
                keyVelX = keyVelX / 2;
            }
        }

        if (GameCanvas.isKeyHeld(513)) {
            if (keyVelY > 0) {
                keyVelY = keyVelY / 2;
            }
            keyVelY -= 2;
            if (keyVelY < -18) {
                keyVelY = -18;
            }
        } else {
            if (GameCanvas.isKeyHeld(32770)) {
                if (keyVelY < 0) {
                    keyVelY = keyVelY / 2;
                }
                keyVelY += 2;
                if (keyVelY > 18) {
                    keyVelY = 18;
                }
            } else {
                keyVelY = keyVelY / 2;
            }
        }

        if (keyVelX > 0) {
            focusX += keyVelX;
            if (focusX > TileMap.mapPixelWidth - 6) {
                focusX = TileMap.mapPixelWidth - 6;
            }
        } else {
            if (keyVelX < 0) {
                focusX += keyVelX;
                if (focusX < 0) {
                    focusX = 0;
                }
            }
        }

        if (keyVelY > 0) {
            focusY += keyVelY;
            if (focusY > TileMap.mapPixelHeight - 6) {
                focusY = TileMap.mapPixelHeight - 6;
            }
        } else {
            if (keyVelY < 0) {
                focusY += keyVelY;
                if (focusY < 0) {
                    focusY = 0;
                }
            }
        }
    }

    // Picks the drag target; when it qualifies, the drop point becomes the cursor position.
    static void tryStartDrag() {
        dragTargetId = targetObjectId;
        int index = -1;
        if (dragTargetId != -1) {
            index = (dragTargetId & 65535);
        }

        // The low 16 bits of an id give the slot, and slots 0-39 hold units. The drag becomes a
        // drop on the cursor point in two cases: the cursor is within 4 of TileMap.getPixelCollision, or
        // the hovered unit has mode 0, mode 3 or flag 32768. Otherwise, if a unit target is kept,
        // dropX stays -1.
        if ((dragTargetId == -1 || index >= 0 && index < 40 && (((Unit) World.entities[index]).team == 0 || ((Unit) World.entities[index]).team == 3))
                && (TileMap.getPixelCollision(focusX, focusY) <= 4
                || index >= 0 && index < 40
                && (((Unit) World.entities[index]).team == 0 || ((Unit) World.entities[index]).team == 3 || (((Unit) World.entities[index])._flags & 32768) != 0))) {
            dropX = focusX;
            dropY = focusY;
            // With no target kept, issuePrimaryCommand skips both target orders and sends units to
            // the drop point.
            dragTargetId = -1;
        }
    }

    /**
     * Picks the candidate nearest the focus by Manhattan distance. On equal distance the earlier
     * slot wins, because only a strictly smaller distance replaces the best. Units in slots 0 to
     * 39 come first; slots 40 to 113 are searched only when no unit qualifies. The result is a
     * packed id from getPackedPosition, or -1.
     */
    static void findTargetUnderCursor() {
        if (!isDragging) {
            // hoverRect is an 8 by 8 square centered on the focus point.
            hoverRect = MathUtil.setRect(hoverRect, focusX - 4, focusY - 4, 8, 8);
        }

        int bestDistance = -1;
        targetObjectId = -1;
        for (int i = 0; i < 40; i++) {
            if (World.entityActive[i] == 1) {
                Unit unit = (Unit) World.entities[i];
                // A unit must pass canBeTargeted, whose argument is true only while nothing is
                // selected, overlap hoverRect with its drawChained bounds, and be visible.
                if (unit.canBeTargeted(!hasSelection) && MathUtil.rectsOverlap(unit.drawChained, hoverRect) && unit.visible) {
                    int distance = Math.abs(unit.posX - focusX) + Math.abs(unit.posY - focusY);
                    if (bestDistance < 0 || bestDistance > distance) {
                        bestDistance = distance;
                        targetObjectId = unit.getPackedPosition();
                    }
                }
            }

            if (targetObjectId >= 0) {
                ((Unit) World.findEntityById(targetObjectId)).hovered = true;
            }
        }

        if (targetObjectId < 0) {
            for (int i = 40; i < 114; i++) {
                if (World.entityActive[i] == 1) {
                    GameEntity e = World.entities[i];
                    // Entities flagged 1024 or 16 are never hover targets, whatever their type.
                    if ((e._flags & 1024) != 0 || (e._flags & 16) != 0) {
                        continue;
                    }
                    if (e.type == 13 && MathUtil.rectsOverlap(e.getFrameBounds(true), hoverRect)) {
                        int distance = Math.abs(e.posX - focusX) + Math.abs(e.posY - focusY);
                        if (bestDistance < 0 || bestDistance > distance) {
                            bestDistance = distance;
                            targetObjectId = e.getPackedPosition();
                        }
                    }
                }
                if (targetObjectId >= 0) {
                    GameEntity entity = World.findEntityById(targetObjectId);
                    if (entity != null && entity.type == 13) {
                        entity.params[4] = 1;
                    }
                }
            }
        }
    }

    /**
     * A press restarts holdTicks; the seventh held frame starts a drag through tryStartDrag unless
     * the press was a quick repeat or dragBlocked is set. On release, the mode picks the order: 1
     * primary, 3 move to the focus, 5 move to an entity, 4 attack. Modes 0, 2 and 6 issue nothing.
     */
    static void handleTouch() {

        if (GameCanvas.isKeyPressed(4112)) {
            holdTicks = 0;
            if (releaseTicks < 6) {
                tapPending = true;
            }
            releaseTicks = 0;
        }
        if (GameCanvas.isKeyHeld(4112)) {
            if (!isDragging) {
                holdTicks++;
                if (!tapPending && holdTicks > 6 && !dragBlocked) {
                    isDragging = true;
                    tryStartDrag();
                }
            }

        } else {
            releaseTicks++;
            if (releaseTicks > 6) {
                releaseTicks = 6;
            }
        }

        if (GameCanvas.isKeyReleased(4112)) {
            if (!tapPending) {
                switch (getCursorMode()) {
                    case 1:
                        issuePrimaryCommand();
                        break;

                    case 3:
                        moveSelectedUnits();
                        break;

                    case 5:
                        issueMoveCommand();
                        break;

                    case 4:
                        issueAttackCommand();
                        break;
                }
            }

            // Release clears every per-press field, so the next press starts with no drag target
            // or drop point.
            holdTicks = 0;
            isDragging = false;
            tapPending = false;
            dragTargetId = -1;
            dropX = -1;
            dropY = -1;

        }
    }

    /**
     * On drag release, every mode-0 unit except types 11 and 13 and units flagged 1024 gets order
     * 3 on the drag target or order 2 to the drop point. Each unit keeps its offset from
     * World.centerX/centerY, halved until its Manhattan length is at most 50. For example, (120, -40)
     * becomes (60, -20) and then (30, -10).
     */
    static void issuePrimaryCommand() {
        if (isDragging) {
            int dragX;
            int dragY;
            GameEntity dragTarget = World.findEntityById(dragTargetId);
            for (int i = 0; i < 40; i++) {
                if (World.entityActive[i] == 1 && ((Unit) World.entities[i]).team == 0 && ((Unit) World.entities[i]).type2 != 11 && ((Unit) World.entities[i]).type2 != 13 && (((Unit) World.entities[i])._flags & 1024) == 0) {
                    // The drag target counts only as a type-5 unit of team 1, or as a type-13
                    // entity with params[1] 1 and params[3] positive. Otherwise units go to the
                    // drop point, and none move if it is still -1.
                    if (dragTarget != null && dragTarget.type == 5 && ((Unit) dragTarget).team == 1) {
                        Unit unit = (Unit) World.entities[i];
                        dragX = unit.posX - World.centerX;
                        dragY = unit.posY - World.centerY;

                        // Shifts round negative values down, so an offset of (-41, 0) halves to
                        // (-21, 0) rather than (-20, 0).
                        while (Math.abs(dragX) + Math.abs(dragY) > 50) {
                            dragX >>= 1;
                            dragY >>= 1;
                        }

                        unit.setOrder(3, dragTargetId, dragX + focusX, dragY + focusY);
                        unit.hasTarget = true;
                    } else {
                        if (dragTarget != null && dragTarget.type == 13 && dragTarget.params[1] == 1 && dragTarget.params[3] > 0) {
                            Unit unit = (Unit) World.entities[i];
                            dragX = unit.posX - World.centerX;
                            dragY = unit.posY - World.centerY;

                            while (Math.abs(dragX) + Math.abs(dragY) > 50) {
                                dragX >>= 1;
                                dragY >>= 1;
                            }

                            unit.setOrder(3, dragTargetId, dragX + focusX, dragY + focusY);
                            unit.hasTarget = true;
                        } else {
                            if (dropX != -1 && dropY != -1) {
                                Unit unit = (Unit) World.entities[i];
                                dragX = unit.posX - World.centerX;
                                dragY = unit.posY - World.centerY;

                                while (Math.abs(dragX) + Math.abs(dragY) > 50) {
                                    dragX >>= 1;
                                    dragY >>= 1;
                                }

                                unit.setOrder(2, -1, dragX + dropX, dragY + dropY);
                                unit.setDest(dropX, dropY);
                                unit.hasTarget = true;
                            }
                        }
                    }
                }
            }
        } else {
            // A tap on a unit slot makes that unit the only selected one and sets group 0. A
            // missing target is -1, and -1 & 65535 is 65535, so the current selection is kept.
            if ((targetObjectId & 65535) < 40) {
                for (int i = 0; i < 40; i++) {
                    if (World.entityActive[i] == 1) {
                        (((Unit) World.entities[i])).selected = false;
                    }
                }
                Unit unit = (Unit) World.findEntityById(targetObjectId);
                if (unit != null) {
                    unit.selected = true;
                    hasSelection = true;
                    World.selectedGroup = 0;
                }
            }
        }
    }

    /**
     * Mode-3 release: recomputes the group center, then gives each selected unit order 2 toward
     * the focus plus its offset from that center. The offset is halved until its Manhattan length
     * is 50 or less, and the destination is the focus itself. A drag release does nothing here.
     */
    static void moveSelectedUnits() {
        if (isDragging) {
            return;
        } else {
            World.computeGroupCenter(-1, 0);

            for (int i = 0; i < 40; i++) {
                if (World.entityActive[i] == 1) {
                    Unit unit = (Unit) World.entities[i];
                    if (unit.selected) {
                        int dx = ((Unit) World.entities[i]).posX - World.centerX;
                        int dy = ((Unit) World.entities[i]).posY - World.centerY;
                        while (Math.abs(dx) + Math.abs(dy) > 50) {
                            dx >>= 1;
                            dy >>= 1;
                        }
                        unit.setOrder(2, -1, dx + focusX, dy + focusY);
                        unit.setDest(focusX, focusY);
                        unit.hasTarget = true;
                    }

                }
            }

        }

    }

    /**
     * Mode-5 release: the same move as moveSelectedUnits, but aimed at the hovered type-13
     * entity's position and only when its params[0] is 0; any other target issues nothing.
     */
    static void issueMoveCommand() {
        if (isDragging) {
            return;
        }

        GameEntity entity = World.findEntityById(targetObjectId);
        if (entity == null) {
            return;
        }

        if (entity.type == 13 && entity.params[0] == 0) {
            World.computeGroupCenter(-1, 0);
            for (int i = 0; i < 40; i++) {
                if (World.entityActive[i] == 1) {

                    Unit unit = (Unit) World.entities[i];
                    if (unit.selected) {
                        int dx = unit.posX - World.centerX;
                        int dy = unit.posY - World.centerY;
                        while (Math.abs(dx) + Math.abs(dy) > 50) {
                            dx = dx >> 1;
                            dy = dy >> 1;
                        }
                        unit.setOrder(2, -1, dx + entity.posX, dy + entity.posY);
                        unit.setDest(entity.posX, entity.posY);
                        unit.hasTarget = true;

                    }

                }
            }

        }

    }

    /**
     * Mode-4 release: gives every selected unit order 3 on the hovered id, with a point at the
     * focus plus its offset from the group center, halved until its Manhattan length is 50 or
     * less.
     */
    static void issueAttackCommand() {
        if (isDragging) {
            return;
        } else {
            World.computeGroupCenter(-1, 0);

            for (int i = 0; i < 40; i++) {
                if (World.entityActive[i] == 1) {

                    Unit unit = (Unit) World.entities[i];
                    if (unit.selected) {
                        int dx = ((Unit) World.entities[i]).posX - World.centerX;
                        int dy = ((Unit) World.entities[i]).posY - World.centerY;
                        while (Math.abs(dx) + Math.abs(dy) > 50) {
                            dx >>= 1;
                            dy >>= 1;
                        }
                        unit.setOrder(3, targetObjectId, dx + focusX, dy + focusY);
                        unit.hasTarget = true;
                    }

                }
            }
        }
    }

    static void syncSelection() {
        World.assignSelectionToGroup(World.selectedGroup);
    }

    // Cursor mode used by drawCursor() and handleTouch().
    static int getCursorMode() {
        // A drag always reads as mode 1, and the HUD check (mode 2, cursor index 3) comes before
        // any target test, so mode 6 hides the hovered object.
        if (isDragging) {
            return 1;
        }

        if (HudRenderer.currentMode == 2 && HudRenderer.cursorIndex == 3) {
            return 6;
        }

        // Without a selection only two modes exist: 1 over a target, 0 elsewhere.
        if (!hasSelection) {
            if (targetObjectId >= 0) {
                return 1;
            }
            return 0;
        }

        GameEntity target = World.findEntityById(targetObjectId);
        // With a selection over empty ground, a collision value above 4 gives mode 2, which issues
        // nothing on release. Otherwise it gives mode 3, a move to the focus.
        if (target == null) {
            if (TileMap.getPixelCollision(focusX, focusY) > 4) {
                return 2;
            }
            return 3;
        }

        // Type-5 units of team 0 select (1), teams 2 and 3 are treated like ground, and any other
        // team is attacked (4). Type 7 is always attacked. Type 13 gives 5 when params[0] is 0, 4
        // when params[1] is 1 with params[3] above 0, and 2 otherwise.
        switch (target.type) {
            case 5:
                Unit unitEntity = (Unit) target;
                if (unitEntity.team == 0) {
                    return 1;
                }
                if (unitEntity.team != 2 && unitEntity.team != 3) {
                    return 4;
                }

                if (TileMap.getPixelCollision(focusX, focusY) > 4) {
                    return 2;
                }
                return 3;
            case 7:
                return 4;
            case 13:
                if (target.params[0] == 0) {
                    return 5;
                }
                short targetType = target.params[1];
                if (target.params[3] <= 0) {
                    return 2;
                }
                if (targetType == 1) {
                    return 4;
                }
                if (targetType == 0) {
                    return 2;
                }
                return 2;


            default:
                if (TileMap.getPixelCollision(focusX, focusY) > 4) {
                    return 2;
                }

                return 3;
        }
    }




    /**
     * For a group other than 0 and -1 whose slot unit exists, it also passes 50 + group - 1 to
     * World.createPopup at the focus, so group 2 passes 51.
     */
    static void refreshSelection() {
        hasSelection = World.selectGroup(World.selectedGroup);

        if (World.selectedGroup != 0 && World.selectedGroup != -1) {
            if (World.findEntityById(World.getSlotUnit(World.selectedGroup)) != null) {
                World.createPopup(0, focusX, focusY, 20, 50 + World.selectedGroup - 1, 33);
            }
        }
    }

    // Collects the flag bits of the selected living units.
    static void updateSelectionFlags() {
        selectionFlags = 0;
        for (int i = 0; i < 40; i++) {
            if (World.entityActive[i] == 1) {
                GameEntity entity = World.getEntity(i);
                if (entity != null) {
                    Unit unit = (Unit) entity;
                    // Selected units with health 0 or less add no flags.
                    if (unit.health > 0 && unit.selected) {
                        selectionFlags |= unit.statusFlags;
                        hasSelection = true;
                    }
                }
            }
        }
    }

    // Picks the cursor animation from how the selected units match up against the target.
    static void computeCursorType() {
        // Runs only in mode 4; an attackable target that is not a type-5 unit always gets
        // cursorKind 3.
        if (getCursorMode() != 4) {
            return;
        }

        GameEntity target = World.findEntityById(targetObjectId);
        if (target == null) {
            return;
        }

        int weightA = 0;
        int weightB = 0;
        if (target.type != 5) {
            cursorKind = 3;
            return;
        }

        Unit targetUnit = (Unit) target;
        // Each side has a class and a damage row. The target's class comes from getUnitStat column
        // 7, while a selected unit's class is read from World.unitStats at type2 * 34 + 7. Both
        // rows come from getLevelStatByte(attackType, 1).
        int targetType = World.getUnitStat(targetUnit.type2, 7);
        int targetCluster = World.getLevelStatByte(targetUnit.attackType, 1);
        byte mask = 0;
        int weightC = 0;
        int weightD = 0;
        int weightE = 0;

        // weightA counts selected units. B and D count units whose row entry against the target's
        // class is above or below 64. C and E count units whose class entry in the target's row is
        // below or above 64. An entry of exactly 64 adds to none of them.
        for (int i = 0; i < 40; i++) {
            if (World.entityActive[i] == 1) {

                Unit other = (Unit) World.entities[i];
                if (other.selected) {
                    ++weightA;
                    short otherType = World.unitStats[other.type2 * 34 + 7];
                    int otherCluster = World.getLevelStatByte(other.attackType, 1);
                    if (Unit.DAMAGE_TABLE[otherCluster][targetType] > 64) {
                        ++weightB;
                    }

                    if (Unit.DAMAGE_TABLE[targetCluster][otherType] < 64) {
                        ++weightC;
                    }

                    if (Unit.DAMAGE_TABLE[otherCluster][targetType] < 64) {
                        ++weightD;
                    }

                    if (Unit.DAMAGE_TABLE[targetCluster][otherType] > 64) {
                        ++weightE;
                    }

                }

            }
        }

        // Bits 1 and 8 need at least 2 matching units, or 1 when only one is selected. Bits 2 and
        // 4 need every selected unit to match. Example: 3 selected with B 2, C 3, D 0, E 0 gives
        // mask 3 and cursorKind 11. With no selected unit, C and D equal A at 0, giving mask 6 and
        // cursorKind 15.
        int threshold = 2;
        if (weightA == 1) {
            threshold = 1;
        }

        if (weightB >= threshold) {
            mask |= 1;
        }
        if (weightC == weightA) {
            mask |= 2;
        }
        if (weightD == weightA) {
            mask |= 4;
        }
        if (weightE >= threshold) {
            mask |= 8;
        }

        // Masks without a case, such as 5, 7 or 15, fall back to cursorKind 17.
        switch (mask) {
            case 1:
                cursorKind = 10;
                return;

            case 2:
                cursorKind = 9;
                return;

            case 3:
                cursorKind = 11;
                return;

            case 4:
                cursorKind = 13;
                return;

            case 6:
                cursorKind = 15;
                return;

            case 8:
                cursorKind = 12;
                return;

            case 9:
                cursorKind = 16;
                return;

            case 12:
                cursorKind = 14;
                return;

            default:
                cursorKind = 17;
                break;

        }

    }
}
