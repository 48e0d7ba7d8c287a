package com.ea.game;

import com.ea.sdk.FontUtil;
import com.ea.sdk.Graphics;
import com.ea.sdk.Input;
import com.ea.sdk.MutableText;

/**
 * Static HUD state and drawing: unit switching, pause toggle, the button column, placement checks,
 * prompts and reminder timers.
 */
public class HudRenderer implements LayoutConstants {
    public static int currentMode;
    public static int selectedSlot;
    public static boolean enabled = true;
    public static int cursorRow = 1;
    /**
     * Updates the build key has been held since its press.
     */
    static short cursorX;
    /**
     * Updates since the build key was last held, capped at 6.
     */
    static short cursorY;
    static boolean menuOpened;
    public static int defaultFrame;
    public static boolean fastMode;
    public static int buildType;

    // Footprint cells of the building being placed; cells holding 12 are checked against the map
    public static byte[] cacheBuffer = null;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int footprintWidth;
    public static int footprintHeight;

    public static short eventTimer;
    public static short cooldown;
    public static short cooldown2;
    public static short alertTimer;
    public static short highlightTimer;
    public static short doneFlags = 0; // One bit per HUD button
    public static boolean confirmPending;
    public static int[] buildingCounts = new int[6];
    /**
     * Updates left to show the bottom-bar name box. Set to 28 on each unit change.
     */
    public static int cursorFade;
    public static int dragMode;
    public static byte[][] slotData;
    public static byte[] slotCounts = new byte[2];
    public static int[] barValues = new int[2];
    public static byte[] cursorPosition = new byte[2];
    public static byte[][][] faceTable = {
        {{2, 1, 0, 4, 3, 2, 1, 0}, {5, 4, 3, 9, 8, 7, 6, 5}},
        {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}}};
    public static int enabledMask; // One bit per enabled HUD button
    public static int[] hpValues;
    /**
     * Letterbox bar height in pixels, from 0 to 48.
     */
    public static int actionCount;
    public static boolean letterboxOn;

    // =================== Building placement ===================
    private static void placeBuilding() {
        byte slot = cursorPosition[selectedSlot];
        // Only slot list 0 can place a building. Other selections do nothing.
        if (selectedSlot == 0) {
            int cost = World.scaledValue(slotData[selectedSlot][slot], 10);
            if (cost > World.gold) return;
            // At level 10 or above the call does nothing and shows no message.
            if (World.slotLevels[0][slotData[selectedSlot][slot]] < 10) {
                if (World.supplyUsed + World.supplyPending < World.supplyCap) {
                    World.addBuilding(slotData[selectedSlot][slot], 0, cost, cursorRow);
                    // Rearms the gold reminder in updateTimers (35 * 24 = 840 ticks).
                    alertTimer = 35 * 24;
                    return;
                }
                // Shown only when the level allows the build but supply is full.
                queueText(909, -1, 50, false);
            }
        }
    }

    private static boolean isAreaFree(int pixelX, int pixelY) {
        // Compute tile grid position
        int tileX = (pixelX + mapOffsetX) / 8;
        int tileY = (pixelY + mapOffsetY) / 8;
        int adjPixelX = tileX * 8;
        int adjPixelY = tileY * 8;

        // Double loop over footprint dimensions
        int rowPixelY = adjPixelY;
        int byteIndex = 0;
        int expectedValue = 1;
        // cacheBuffer is read row by row, so it needs at least footprintWidth * footprintHeight
        // entries.
        for (int row = 0; row < footprintHeight; row++) {
            int colPixelX = adjPixelX;
            for (int col = 0; col < footprintWidth; col++) {
                // Only cells holding 12 are checked
                if (cacheBuffer[byteIndex] == 12) {
                    // 3x3 collision check around the tile
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            int col2 = TileMap.getCollision(tileX + col + dx, tileY + row + dy);
                            if (col2 != expectedValue) {
                                return false; // area not free
                            }
                        }
                    }
                }
                colPixelX += 8;
                byteIndex++;
            }
            rowPixelY += 8;
        }
        return true;
    }

    private static boolean tryBuild() {
        // The unit limit is tested before the area, so a full army never shows the blocked-area
        // message.
        if (World.unitCount >= World.unitLimit) {
            return false;
        }

        int x = PlayerController.playerX;
        int y = PlayerController.playerY;
        if (!isAreaFree(x, y)) {
            queueText(140, -1, 50, false);
            return false;
        }

        Unit2 result;
        // Type 6 passes false as the first argument, and every other type passes true.
        if (buildType == 6) {
            result = World.createBuilding(false, buildType, x, y, 0, World.teamId);
        } else {
            result = World.createBuilding(true, buildType, x, y, 0, World.teamId);
        }
        if (result != null) {
            // Team 0 pays in gold and team 1 in wood, and each adds to its own slotCount entry.
            if (result.team == 0) {
                World.gold -= World.costOf(buildType, 15);
                World.slotCount[0]++;
            } else if (result.team == 1) {
                World.wood -= World.costOf(buildType, 15);
                World.slotCount[1]++;
            }
            // A new type-6 building first removes the one in buildingSlots[0], then is stored
            // under its own team with flag 15.
            if (buildType == 6) {
                if (World.buildingSlots[0] != null) {
                    World.removeBuilding(World.buildingSlots[0]);
                }
                World.buildingSlots[result.team] = result;
                World.setBuildingFlag(result.team, 15);
            }
        }
        // Returns true whenever the area is free, even if createBuilding returned null.
        return true;
    }

    public static void updateInput() {
        int buildKey2 = 147456;
        int buildKey = 32;
        int nextHeroKey = 1024;
        int leaderboardKey = 65536;
        int pauseKey = 128;
        int menuKey = 256;

        if (cursorFade > 0) { cursorFade--; }

        boolean buildPressed = Input.isPressed(buildKey);
        if (buildPressed) {
            cursorX = 0;
            // cursorY counts updates since the build key was last held, capped at 6. A press fewer
            // than six updates after the previous one centers the camera instead of starting a new
            // press.
            if (cursorY < 6) {
                // Center the camera on the current unit
                if (World.slotIndex(World.currentPlayer) != -1) {
                    GameEntity builder = (Unit) World.getEntity(World.slotIndex(World.currentPlayer));
                    if (builder != null) {
                        int sx = builder.posX - (GameApp.playWidth >> 1);
                        int sy = builder.posY - (GameApp.playHeight >> 1);

                        // The upper limit is applied last, so on a map narrower than the view sx
                        // ends negative. Example: playWidth 240 and posX 100 give sx = -20,
                        // clamped to 0.
                        if (sx < 0) { sx = 0; }
                        if (sx > TileMap.mapPixelWidth - GameApp.playWidth) { sx = TileMap.mapPixelWidth - GameApp.playWidth; }
                        if (sy < 0) { sy = 0; }
                        if (sy > TileMap.mapPixelHeight - GameApp.playHeight) { sy = TileMap.mapPixelHeight - GameApp.playHeight; }
                        Camera.setPosition(sx, sy);
                        dragMode = World.currentPlayer;
                        cursorFade = 28;
                    }
                }
                // Marks this press as used so its release does not also cycle to the next unit.
                menuOpened = true;
                cursorY = 6;
            } else {
                // A lone press restarts the gap count.
                cursorY = 0;
            }
        }
        if (Input.isHeld(menuKey)) {
            if (PlayerController.hasTarget && !confirmPending && (enabledMask & 32) != 0 && World.currentPlayer <= 3) {
                if (!World.lockedFlag && World.pauseMode) {
                    doneFlags |= 32;
                }
                setState(3, true);
            }
        } else if (Input.isHeld(buildKey)) {
            // Count how long the key is held
            if (!menuOpened) {
                // Counts updates while the build key is held. With a target and no confirmation
                // pending, it wraps to 0 after 16.
                cursorX++;
                if (cursorX > 16 && PlayerController.hasTarget && !confirmPending) {
                    cursorX = 0;
                }
            }
        } else {
            cursorY++;
            if (cursorY > 6) {
                cursorY = 6;
            }
        }
        if (Input.isReleased(buildKey)) {
            if (!menuOpened && cursorX > 0) {
                // Short press - move to the next unit that can be selected
                if (hasOtherReadySlot()) {
                    GameEntity targetHero = null;
                    // Steps through players 1 to 6, wrapping 7 back to 1, until the slot holds a
                    // unit that canBeTargeted accepts. Slot 0 is never chosen here.
                    do {
                        World.currentPlayer++;
                        if (World.currentPlayer >= 7) {
                            World.currentPlayer = 1;
                        }
                        targetHero = World.getEntity(World.slotIndex(World.currentPlayer));
                    } while (targetHero == null || (targetHero != null && !((Unit) targetHero).canBeTargeted(true)));
                    dragMode = World.currentPlayer;
                    cursorFade = 28;
                    PlayerController.updateSelection();
                    PlayerController.computeContextMode();
                }
            }
            menuOpened = false;
            cursorX = 0;
        }

        PlayerController.update();

        // Either key opens state 2, but only when some slot entry is positive.
        boolean buildKeyPressed = Input.isPressed(131072);
        if ((buildKeyPressed && ((enabledMask & 2) != 0)) || (Input.isPressed(16384) && ((enabledMask & 4) != 0))) {
            // Only key 131072 marks button bit 2 done, and only while that key is held.
            if (!World.lockedFlag && World.pauseMode && Input.isHeld(131072)) {
                doneFlags |= 2;
            }
            boolean hasActiveEntities = false;
            for (int j = 0; j < slotCounts[0]; j++) {
                if (slotData[0][j] > 0) {
                    hasActiveEntities = true;
                    break;
                }
            }
            if (!hasActiveEntities) {
                for (int j = 0; j < slotCounts[1]; j++) {
                    if (slotData[1][j] > 0) {
                        hasActiveEntities = true;
                        break;
                    }
                }
            }
            if (hasActiveEntities) {
                setState(2, true);
            }
        }

        boolean nextHeroPressed = Input.isPressed(nextHeroKey);
        if (nextHeroPressed && ((enabledMask & 8) != 0)) {
            if (!World.lockedFlag && World.pauseMode) {
                doneFlags |= 8;
            }
            setState(6, true);
        }

        boolean leaderboardPressed = Input.isPressed(leaderboardKey);
        if (leaderboardPressed && ((enabledMask & 16) != 0)) {
            if (!World.lockedFlag && World.pauseMode) {
                doneFlags |= 16;
            }
            setState(7, true);
        }

        boolean pausePressed = Input.isPressed(pauseKey);
        // Pause is ignored in mode 5.
        if (pausePressed && ((enabledMask & 1) != 0) && currentMode != 5) {
            // Only the pause button sets lockedFlag, and only when pressed while paused and
            // unlocked.
            if (!World.lockedFlag && World.pauseMode) {
                doneFlags |= 1;
                World.lockedFlag = true;
            }
            // Pausing stores the current time and unpausing adds the paused span, so elapsedTime
            // totals the time spent paused.
            if (!World.pauseMode) {
                World.lastTime = GameApp.keyInput.getTime();
            } else {
                World.elapsedTime += GameApp.keyInput.getTime() - World.lastTime;
            }

            if (World.pauseMode) {
                // A pending alert is shown on unpause, and the flag is cleared on every unpause.
                if (World.pendingAlert) {
                    MessageBox.enqueue(145, 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                }
                World.pendingAlert = false;
            }

            // Toggle pause state
            World.pauseMode = !World.pauseMode;
            if (World.pauseMode) {
                if (World.playerMode < 3 || World.playerMode == 6) {
                    highlightTimer = 42;
                }
            } else {
                highlightTimer = 0;
            }
        }
    }
    /**
     * Sets the box color in render: white below 14 active, red from 14.
     */
    private static boolean checkLowResources() {
        if (World.activeCount < 14) {
            enabled = true;
        } else {
            enabled = false;
        }
        return enabled;
    }

    public static void render(Graphics g, boolean showResources) {
        MutableText s = null;
        PlayerController.draw(g);
        GameEntity uver = World.getEntity(PlayerController.targetIndex);
        if (uver != null) {
            uver.drawEntity(g);
        }
        drawMessage(g);
        drawPauseMenu(g);
        drawRadar(g);
        drawHud(g);

        if (cursorFade > 0) {
            drawBottomBar(g);
        }
        FontUtil.setFont(GameApp.resourceHandles[0]);

        // Prompt for switching to another unit
        if (hasOtherReadySlot() && currentMode != 3) {
            drawPrompt(FontUtil.getText(9, GameApp.textBuffer), true, 0, true, fastMode, 0);
        }
        int hasFrame = 0;
        for (int j = 0; j < slotCounts[0]; j++) {
            if (slotData[0][j] > 0) {
                hasFrame = 1;
                break;
            }
        }

        // HUD buttons, stacked upward along the right edge
        int y = GameApp.topBarHeight + GameApp.playHeight - 20 - 4;
        int frame = 0;
        Sprite hud = SpriteLoader.sprites[42];
        if (World.teamId != 0) {
            hud.setPalette(1);
        } else {
            hud.setPalette(0);
        }
        if (showResources) {
            // Six buttons, one bit each in enabledMask. frame steps by 2 even for hidden buttons,
            // so each keeps its own icon. y moves only for shown buttons, so they stack without
            // gaps.
            for (int button = 0; button < 3 * 2; button++) {
                if ((enabledMask & 1 << button) != 0) {
                    // Buttons whose doneFlags bit is clear are boxed while paused and unlocked:
                    // white when enabled, red otherwise.
                    if (!World.lockedFlag && World.pauseMode && (doneFlags & 1 << button) == 0) {
                        if (enabled) {
                            g.setColor(0xFFFFFF);
                        } else {
                            g.setColor(0xFF0000);
                        }
                        g.fillRect(GameApp.playWidth - 22 - 1, y - 23, 24, 24);
                    }

                    // Draw panel icon
                    hud.drawFrameAnchored(frame, GameApp.playWidth - 22, y, 0, 32);
                    y -= 26;
                    if (!World.lockedFlag && World.pauseMode && (doneFlags & 1 << button) == 0) {
                        // Draw panel label
                        if (!World.lockedFlag) {
                            // Before the lock, labels use text ids 151 down to 146.
                            s = FontUtil.getText(151 - button, s);
                        } else {
                            s = FontUtil.getText(LayoutConstants.panelValues[button], s);
                        }
                        MathUtil.fillAlpha(
                            g, 0xa0000000,
                            GameApp.playWidth - 22 - FontUtil.getTextWidth(s) - 2, y + 4,
                            FontUtil.getTextWidth(s) + 2, 22);
                        FontUtil.drawText(s, GameApp.playWidth - 22, y + 4 + 2, 10);
                    } else if (highlightTimer > 0) {
                        s = FontUtil.getText(LayoutConstants.panelValues[button], s);
                        MathUtil.fillAlpha(
                            g, 0xa0000000,
                            GameApp.playWidth - 22 - FontUtil.getTextWidth(s) - 2, y + 4,
                            FontUtil.getTextWidth(s) + 2, 22);
                        FontUtil.drawText(s, GameApp.playWidth - 22, y + 2 + 4, 10);
                    }
                }
                frame += 2;
            }
        }
    }

    private static void drawBottomBar(Graphics g) {
        FontUtil.setFont(GameApp.resourceHandles[0]);
        MutableText body = null;
        switch (dragMode) {
            case 1:
            case 2:
            case 3:
                // dragMode 1 to 3 map to text ids 72 to 74.
                body = FontUtil.getText(72 + dragMode - 1, MathUtil.fontData);
                break;
            case 4:
                body = FontUtil.getText(770, MathUtil.fontData);
                break;
            case 5:
                body = FontUtil.getText(37, MathUtil.fontData);
                break;
            case 6:
                body = FontUtil.getText(732, MathUtil.fontData);
                break;
            default:
                break;
        }
        int bodyWidth = FontUtil.getTextWidth(body);

        // Box background
        g.setClip(3, 323, bodyWidth + 4, 14);
        // Tiles are 8 px and overdraw into the clip. bodyWidth 60 gives 64 / 8 + 1 = 9 tiles for a
        // 64 px box.
        for (int i = 0; i < (bodyWidth + 4) / 8 + 1; i++) {
            for (int j = 0; j < 2; j++) {
                SpriteLoader.sprites[9].drawFrame(136, 3 + i * 8, 323 + j * 8, 0);
            }
        }

        // Upper and lower box borders
        g.setClip(3, 320, bodyWidth + 4, 20);
        // Runs one tile further on each side, so the border also spans the side columns.
        for (int i = -1; i < (bodyWidth + 4) / 8 + 2; i++) {
            SpriteLoader.sprites[9].drawFrame(141, 3 + i * 8, 320, 0);
            SpriteLoader.sprites[9].drawFrame(141, 3 + i * 8, 340, 2);
        }

        // Left and right box borders
        g.setClip(0, 323, bodyWidth + 4 + 6, 14);
        for (int i = -1; i < 3; i++) {
            SpriteLoader.sprites[9].drawFrame(141, 0, 323 + i * 8, 7);
            SpriteLoader.sprites[9].drawFrame(141, 3 + (bodyWidth + 4) + 3, 323 + i * 8, 4);
        }

        FontUtil.drawText(body, 4, 322, 0);
        // The clip returns to the full screen before the corners, which lie outside the earlier
        // clips.
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);

        // Corners
        SpriteLoader.sprites[9].drawFrame(142, 3, 320, 1);
        SpriteLoader.sprites[9].drawFrame(142, 0, 337, 6);
        SpriteLoader.sprites[9].drawFrame(142, 3 + bodyWidth + 4, 320, 0);
        SpriteLoader.sprites[9].drawFrame(142, 3 + bodyWidth + 4, 340, 2);
    }

    private static void drawSelectionBox(Graphics g) {
        int cx = GameApp.offsetX + PlayerController.playerX - Camera.focusOffsetX;
        int cy = GameApp.topBarHeight + PlayerController.playerY - Camera.focusOffsetY;
        // Keeps the panel in x 32..playWidth-96 and y 96..playHeight-90. The upper limits win if
        // the area is too small.
        if (cx < 0x20) {
            cx = 0x20;
        }
        if (cx > GameApp.playWidth - 0x60) {
            cx = GameApp.playWidth - 0x60;
        }
        if (cy < 0x60) {
            cy = 0x60;
        }
        if (cy > GameApp.playHeight - 90) {
            cy = GameApp.playHeight - 90;
        }
        drawSlotPanel(cx, cy, World.currentPlayer, g, false);
    }

    private static void drawOverlay(Graphics g) {
        drawSelectionBox(g);
    }

    private static void handleCursorInput() {
        if (Input.isPressed(32)) {
            World.currentPlayer = defaultFrame;
            setState(1, true);
            Input.consume(1);
            return;
        }
        if (Input.isPressed(513)) {
            if (World.currentPlayer > 1) {
                World.currentPlayer--;
            }
        } else if (Input.isPressed(32770)) {
            // Only players 1 to 3 can be picked here.
            if (World.currentPlayer < 3) {
                World.currentPlayer++;
            }
        } else if (Input.isReleased(4112)) {
            // The release is ignored while any tutorial slot holding 1 and 13 points at another
            // player.
            for (int n = 0; n < 8; n++) {
                if (TutorialManager.slots[n][0] == 1 && TutorialManager.slots[n][1] == 13
                    && TutorialManager.slots[n][8] != World.currentPlayer) {
                    return;
                }
            }
            dragMode = World.currentPlayer;
            PlayerController.releaseHitBox();
            World.currentPlayer = defaultFrame;
            setState(1, true);
            Input.consume(1);
            cursorFade = 28;
        }
    }

    /**
     * Checks slots 0 to 6, except the current one.
     */
    private static boolean hasOtherReadySlot() {
        for (int i = 0; i < 7; i++) {
            if (i != World.currentPlayer && World.slotIndex(i) != -1) {
                GameEntity unit = World.getEntity(World.slotIndex(i));
                if (unit != null && ((Unit) unit).canBeTargeted(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void enableLetterbox() {
        letterboxOn = true;
    }
    static void disableLetterbox() {
        letterboxOn = false;
    }
    static void animateLetterbox() {
        if (letterboxOn) {
            // Bars move 6 px per call between 0 and 48, so opening or closing takes 8 calls.
            if (actionCount < 48) {
                actionCount += 6;
            }
            if (actionCount > 48) {
                actionCount = 48;
            }
        } else {
            if (actionCount > 0) {
                actionCount -= 6;
            }
            if (actionCount < 0) {
                actionCount = 0;
            }
        }
    }

    static void drawLetterbox(Graphics g) {
        if (actionCount > 0) {
            g.setColor(0x000000);
            // Both bars are actionCount tall, one at the top and one at the bottom.
            g.fillRect(0, 0, GameApp.playWidth, actionCount);
            g.fillRect(0, GameApp.screenHeight - actionCount, GameApp.playWidth, actionCount);
        }
    }

    static void drawPrompt(MutableText str, boolean left, int fontIndex, boolean drawBg, boolean flip, int hover) {
        if (GameApp.gameState == 6) {
            // In this state prompts are only drawn on screen 10
            if (GameMenu.screenState != 10) {
                return;
            }
        }
        FontUtil.setFont(GameApp.resourceHandles[fontIndex]);
        if (left) {
            // The key hint is appended before measuring, so the frame fits it.
            str = str.append(" (Q)");
        } else {
            str = str.append(" (P)");
        }
        if (drawBg) {
            FontUtil.setTextAlign(0);
            int tw = FontUtil.getTextWidth(str);
            int offset = 1;
            // One middle segment, plus one per 9 px the text exceeds 32: tw 40 gives offset 2.
            for (int textWidth = 33; tw + 1 > textWidth; textWidth += 9) {
                offset++;
            }
            int x;
            int y = GameApp.screenHeight;
            Sprite sprite = SpriteLoader.sprites[9];
            if (left) {
                int midFrame, topFrame, bottomFrame;
                topFrame = 45;
                bottomFrame = 47;
                midFrame = 46;
                if (!flip) {
                    topFrame = 48;
                    midFrame = 49;
                    bottomFrame = 50;
                }
                x = 0;
                sprite.drawFrameAnchored(topFrame, x, y, 0, 32);
                x += 18;
                while (offset > 0) {
                    sprite.drawFrameAnchored(midFrame, x, y, 0, 32);
                    offset--;
                    x += 9;
                }
                sprite.drawFrameAnchored(bottomFrame, x, y, 0, 32);
                FontUtil.drawText(str, 1, GameApp.screenHeight + hover, 36);
            } else {
                int midFrame, bottomFrame, topFrame;
                topFrame = 53;
                midFrame = 52;
                bottomFrame = 51;
                if (!flip) {
                    topFrame = 56;
                    midFrame = 55;
                    bottomFrame = 54;
                }
                // The right-side prompt is built right to left from the screen edge.
                x = GameApp.screenWidth - 18;
                sprite.drawFrameAnchored(topFrame, x, y, 0, 32);
                x -= 5;
                while (offset > 0) {
                    sprite.drawFrameAnchored(midFrame, x, y, 0, 32);
                    offset--;
                    x -= 9;
                }
                x -= 5 - 1;
                sprite.drawFrameAnchored(bottomFrame, x, y, 0, 32);
                FontUtil.drawText(str, GameApp.screenWidth - 1,
                    GameApp.screenHeight + hover, 40);
            }
        } else {
            if (left) {
                FontUtil.drawText(str, 1, GameApp.screenHeight - 1 + hover, 36);
            } else {
                FontUtil.drawText(str, GameApp.screenWidth - 1, GameApp.screenHeight + hover, 40);
            }
        }
    }

    static void drawIcon(int iconType, boolean drawBg, int fontIndex, boolean drawBg2, boolean flip, int hover) {
        Sprite sprite = SpriteLoader.sprites[40];
        sprite.setPalette(hover);
        FontUtil.setFont(GameApp.resourceHandles[fontIndex]);
        if (drawBg) {
            // Unflipped icons use the next frame.
            if (!flip) {
                iconType++;
            }
            sprite.drawFrameAnchored(iconType, 0, GameApp.screenHeight, 0, 32);
        } else {
            if (!flip) {
                iconType++;
            }
            sprite.drawFrameAnchored(iconType, GameApp.screenWidth - 7, GameApp.screenHeight, 0, 34);
        }
    }

    static void drawCenteredText(Graphics g, MutableText text, int fontIndex) {
        FontUtil.setFont(GameApp.resourceHandles[fontIndex]);
        MutableText fullText = new MutableText("* ").append(text);

        FontUtil.setTextAlign(0);
        int tw = FontUtil.getTextWidth(fullText);
        int offset = 1;
        int textWidth = 33;
        while (tw + 1 > textWidth) {
            textWidth += 9;
            offset++;
        }
        Sprite sprite = SpriteLoader.sprites[9];
        // >> binds looser than minus, so this halves the leftover width. With screenWidth 240 and
        // tw 40 the frame grows to 42, so x = 99 + 4 = 103 and textX = 100.
        int x = (GameApp.screenWidth - textWidth >> 1) + 4;
        int textX = GameApp.screenWidth - tw >> 1;
        int y = GameApp.screenHeight;
        int midFrame, topFrame, bottomFrame;
        // At night, the frame set switches on every seventh frame.
        if (GameApp.frameCounter % 7 != 0 || !World.isNight) {
            topFrame = 51;
            midFrame = 53;
            bottomFrame = 52;
        } else {
            topFrame = 54;
            midFrame = 48;
            bottomFrame = 49;
        }
        sprite.drawFrameAnchored(topFrame, x - 18 + 1, y, 0, 32);
        sprite.drawFrameAnchored(midFrame, x, y, 0, 32);
        x += 18;
        while (offset > 0) {
            sprite.drawFrameAnchored(bottomFrame, x, y, 0, 32);
            offset--;
            x += 9;
        }
        if (GameApp.frameCounter % 7 != 0 || !World.isNight) {
            topFrame = 47;
        } else {
            topFrame = 50;
        }
        sprite.drawFrameAnchored(topFrame, x, y, 0, 32);
        FontUtil.drawText(fullText, textX, GameApp.screenHeight, 36);
    }
    /**
     * Timers count down once per call. Each message fires when its timer is at 0 and its condition
     * holds, then rearms.
     */
    static void updateTimers() {
        if (eventTimer > 0) { eventTimer--; }
        if (cooldown > 0) { cooldown--; }
        if (cooldown2 > 0) { cooldown2--; }
        if (alertTimer > 0) { alertTimer--; }
        if (World.hintTimer > 0) { World.hintTimer--; }
        if (eventTimer <= 0 && (enabledMask & 8) != 0) {
            queueText(893, -1, 50, false);
            // 35 * 120 = 4200 ticks between repeats.
            eventTimer = 35 * 120;
        }
        if (cooldown <= 0 && World.spawnCount > 3) {
            queueText(906, -1, 50, false);
            cooldown = 35 * 60;
        }
        boolean unitNearby = false;
        // Scans the whole slotData[1] row, not just slotCounts[1], so every entry must index
        // hpValues.
        for (int j = 0; j < slotData[1].length; j++) {
            if (hpValues[slotData[1][j]] == 0) {
                unitNearby = true;
                break;
            }
        }
        if (cooldown2 <= 0 && unitNearby) {
            queueText(907, -1, 50, false);
            cooldown2 = 35 * 96;
        }
        boolean hasSpace = false;
        if (World.supplyUsed + World.supplyPending < World.supplyCap) {
            hasSpace = true;
        } else if (!GameMenu.useFirstList && World.unitCount < World.unitLimit) {
            hasSpace = true;
        }
        if (alertTimer <= 0 && hasSpace && World.gold > 1500) {
            queueText(908, -1, 50, false);
            alertTimer = 35 * 24;
        }
    }
}
