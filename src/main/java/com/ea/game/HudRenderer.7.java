package com.ea.game;

import com.ea.sdk.FontUtil;
import com.ea.sdk.Graphics;
import com.ea.sdk.Input;
import com.ea.sdk.MutableText;

/**
 * Command panel screen.
 * <p>Lists the player's units and structures, lets the player pick entries from
 * the list, and handles placement and target selection on the map.
 * Each frame {@link #handleInput()} reads key input, then {@link #render}
 * draws the screen for the current {@link #cursorIndex} mode.</p>
 */
public class HudRenderer
implements LayoutConstants {
    public static int selectedSlot = 0;
    public static boolean enabled = true;
    /**
     * The panel mode: 0 is the list, 1 is row choice, 2 is placement, 3 and 4 are aiming, and 5 is
     * hold targeting. Only setMode assigns it.
     */
    public static int cursorIndex;
    public static int cursorRow = 1;
    static short cursorX;
    static short cursorY;
    public static int cooldownTimer = 0;
    public static boolean fastMode = false;
    public static int buildType;
    public static byte[] cacheBuffer = null;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int footprintWidth;
    public static int footprintHeight;
    public static short eventTimer;
    public static short cooldown;
    public static short cooldown2;
    public static int savedX = 0;
    public static int savedY = 0;
    public static int repeatDelay = 0;
    public static byte pendingAction = 0;
    public static int[] buildingCounts = new int[6];
    public static byte barLabelB;
    public static int[][] requirements;
    public static byte[][] slotData;
    public static byte[] slotCounts = new byte[2];
    public static int[] barValues = new int[2];
    /**
     * Cursor per slot. A value of -1 means no entry is selected.
     */
    public static byte[] cursorPosition = new byte[2];
    public static byte[] cursorScroll = new byte[2];
    public static int splitIndex = 0;
    public static int enabledMask;
    public static int[] hpValues;
    public static int aimMode;
    private static int[] cachedValues = new int[] {
        0, 0, 0, 0, 0, 0
    };
    static MutableText infoLine = new MutableText("");

    /**
     * Reads this frame's key input and acts on it for the current mode.
     */
    public static void handleInput() {
        // 147456 is 131072 + 16384, the two slot keys tested below, so one isKeyDown call detects
        // either of them.
        int pressMask = 147456;
        if (Input.isKeyDown(65536) && (enabledMask & 0x10) != 0) {
            HudRenderer.setState(7, true);
        }
        // While a slot key is held, nothing else runs this frame: no cursor movement, no mode
        // action.
        if (Input.isKeyDown(pressMask)) {
            if (Input.isKeyDown(131072) && (enabledMask & 2) != 0) {
                // Pressing the key of the slot already shown closes the panel. Pressing the other
                // slot's key switches slots and returns to list mode.
                if (selectedSlot != 0) {
                    selectedSlot = 0;
                    setMode(0);
                } else {
                    Camera.setMode(0);
                    HudRenderer.setState(1, true);
                }
            } else if (Input.isKeyDown(16384) && (enabledMask & 4) != 0) {
                if (selectedSlot != 1) {
                    selectedSlot = 1;
                    setMode(0);
                } else {
                    Camera.setMode(0);
                    HudRenderer.setState(1, true);
                }
            }
            return;
        }
        // The map modes 2 to 5 skip tab cycling, closing and state 6 here. Those modes handle
        // their own keys below.
        if (cursorIndex != 5 && cursorIndex != 2 && cursorIndex != 3 && cursorIndex != 4) {
            if (Input.isKeyDown(2052)) {
                HudRenderer.cycleTab(-1);
                setMode(0);
            } else if (Input.isKeyDown(8200)) {
                HudRenderer.cycleTab(1);
                setMode(0);
            } else {
                // pendingAction is cleared on any frame where neither cycle key is held.
                pendingAction = 0;
            }
            if (Input.isKeyPressed(32) || Input.isKeyDown(pressMask)) {
                Camera.setMode(0);
                HudRenderer.setState(1, true);
                if (World.inTutorial) {
                    World.hintShown = false;
                }
                return;
            }
            if (Input.isKeyReleased(1024) && (enabledMask & 8) != 0) {
                HudRenderer.setState(6, true);
                return;
            }
        }
        byte[] slotBytes = slotData[selectedSlot];
        switch (cursorIndex) {
            case 0: {
                if (Input.isKeyPressed(513)) {
                    Input.clearKeys(1);
                    HudRenderer.moveCursor(selectedSlot, -1);
                    cooldownTimer = 0;
                    break;
                }
                if (Input.isKeyPressed(32770)) {
                    Input.clearKeys(1);
                    HudRenderer.moveCursor(selectedSlot, 1);
                    cooldownTimer = 0;
                    break;
                }
                if (Input.isKeyPressed(4112)) {
                    Input.clearKeys(1);
                    // A cursor of -1 means the list has no selection. Entries of 50 or more cannot
                    // be picked.
                    if (cursorPosition[selectedSlot] == -1 || slotBytes[cursorPosition[selectedSlot]] >= 50) break;
                    if (selectedSlot == 0) {
                        // In slot 0, entries before splitIndex are limited by popCount against
                        // popCap. Entries from splitIndex on are limited by foodCount against
                        // foodCap.
                        if (cursorPosition[selectedSlot] < splitIndex && World.popCount >= World.popCap || cursorPosition[selectedSlot] >= splitIndex && World.foodCount >= World.foodCap) {
                            cooldownTimer = 28;
                            break;
                        }
                        if (cursorPosition[selectedSlot] < splitIndex && World.popCount < World.popCap) {
                            byte cost = slotData[selectedSlot][cursorPosition[selectedSlot]];
                            if (World.getCost(cost, 15) > World.goldAmount) {
                                cooldownTimer = 28;
                                break;
                            }
                            if (World.hintShown && slotData[selectedSlot][cursorPosition[selectedSlot]] == 0) {
                                World.hintShown = false;
                            }
                            buildType = cost;
                            HudRenderer.setMode(2);
                            break;
                        }
                        // The check here passes at a count of 10, but the check below rejects 10.
                        // So only counts below 10 reach mode 1.
                        if (World.unitCounts[0][slotData[selectedSlot][cursorPosition[selectedSlot]]] <= 10 && World.foodCount < World.foodCap) {
                            if (World.getLevelValue(slotData[selectedSlot][cursorPosition[selectedSlot]], 10) > World.goldAmount || World.unitCounts[0][slotData[selectedSlot][cursorPosition[selectedSlot]]] >= 10) {
                                cooldownTimer = 28;
                                break;
                            }
                            // If any active tutorial step names a different entry, this returns
                            // without entering mode 1. Only the entry the tutorial expects can be
                            // chosen.
                            for (int j = 0; j < 8; ++j) {
                                if (TutorialManager.slots[j][0] != 1 || TutorialManager.slots[j][1] != 5 || TutorialManager.slots[j][6] == slotData[selectedSlot][cursorPosition[selectedSlot]]) continue;
                                return;
                            }
                            HudRenderer.setMode(1);
                            break;
                        }
                        break;
                    }
                    // Slot 1 entries act only once their hpValues entry has reached 0.
                    if (selectedSlot != 1 || hpValues[slotBytes[cursorPosition[selectedSlot]]] != 0) break;
                    // Commands 6, 8, 4, 1 and 12 take effect at once. Command 15 enters placement
                    // with buildType 6. Every other command enters aim mode 3.
                    aimMode = slotData[selectedSlot][cursorPosition[selectedSlot]];
                    if (aimMode == 6) {
                        World.stopAll(0);
                        break;
                    }
                    if (aimMode == 8) {
                        World.patrolAll(0);
                        break;
                    }
                    if (aimMode == 4) {
                        World.cancelOrder(0);
                        HudRenderer.clearSlotBit(selectedSlot, 4);
                        break;
                    }
                    if (aimMode == 1) {
                        World.pendingState = 2;
                        World.applyCommand(0, 1);
                        HudRenderer.setState(1, true);
                        break;
                    }
                    if (aimMode == 12) {
                        World.guardAll(0);
                        break;
                    }
                    if (aimMode == 15) {
                        buildType = 6;
                        HudRenderer.setMode(2);
                        break;
                    }
                    HudRenderer.setMode(3);
                }
                break;
            }
            case 1: {
                // repeatDelay is reset to 14 on each move and is decremented every frame. The
                // camera recenters only on the frame it reaches exactly 0, so once after the
                // cursor settles. After that the value keeps going negative.
                --repeatDelay;
                if (repeatDelay == 0) {
                    int slot = World.findSlotFor(cursorRow);
                    if (slot != -1) {
                        Camera.centerOn(slot);
                    }
                }
                // The last matching active tutorial step with a positive value [8] forces
                // cursorRow. The override is reapplied after every key so the player cannot move
                // off that row.
                int target = -1;
                for (int j = 0; j < 8; ++j) {
                    if (TutorialManager.slots[j][0] != 1 || TutorialManager.slots[j][1] != 5) continue;
                    int value = TutorialManager.slots[j][8];
                    if (TutorialManager.slots[j][6] != slotData[selectedSlot][cursorPosition[selectedSlot]] || value <= 0) continue;
                    target = value;
                }
                if (target >= 0) {
                    cursorRow = target;
                }
                if (Input.isKeyPressed(513)) {
                    // cursorRow stays within 1..3.
                    if (cursorRow > 1) {
                        --cursorRow;
                    }
                    repeatDelay = 14;
                    if (target >= 0) {
                        cursorRow = target;
                    }
                    break;
                }
                if (Input.isKeyPressed(32770)) {
                    if (cursorRow < 3) {
                        ++cursorRow;
                    }
                    if (target >= 0) {
                        cursorRow = target;
                    }
                    repeatDelay = 14;
                    break;
                }
                if (Input.isKeyPressed(4112)) {
                    if (target >= 0) {
                        cursorRow = target;
                    }
                    HudRenderer.placeBuilding();
                    HudRenderer.setMode(0);
                    Input.clearKeys(1);
                }
                break;
            }
            case 2: {
                if (Input.isKeyPressed(32)) {
                    HudRenderer.setMode(0);
                    return;
                }
                if (Input.isKeyPressed(4112)) {
                    // If tryBuild fails, placement mode stays active so the player can move the
                    // cursor and retry.
                    if (HudRenderer.tryBuild()) {
                        HudRenderer.setMode(0);
                    }
                    Input.clearKeys(1);
                } else if (Input.isKeyReleased(1024) && (enabledMask & 8) != 0) {
                    HudRenderer.setState(6, true);
                    return;
                }
                PlayerController.updateCursor();
                break;
            }
            case 3: {
                if (Input.isKeyPressed(32)) {
                    HudRenderer.setMode(0);
                    return;
                }
                if (Input.isKeyPressed(4112)) {
                    // When the target state is 2, confirm does nothing.
                    if (PlayerController.getTargetState() == 2) break;
                    int acted = 0;
                    switch (aimMode) {
                        case 0: {
                            World.moveTo(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 2: {
                            World.attackMove(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 3: {
                            World.scanArea(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 4: {
                            World.cancelOrder(0);
                            break;
                        }
                        case 5: {
                            World.repairAt(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 7: {
                            World.attackAt(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 9: {
                            World.harvestAt(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 10: {
                            World.dropAt(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 11: {
                            World.setRally(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        case 13: {
                            // The target entity is cast to Unit. The entity at targetIndex must
                            // therefore be a non-null Unit, or this throws.
                            Unit tgt = (Unit)World.getEntity(PlayerController.targetIndex);
                            tgt.moveToUnit();
                            World.applyCommand(0, 13);
                            break;
                        }
                        case 14: {
                            World.upgradeAt(0, PlayerController.playerX, PlayerController.playerY);
                            break;
                        }
                        default:
                            break;
                    }
                    // Because acted is never changed, every confirmed order ends in setState(1).
                    Input.clearKeys(2);
                    cooldown2 = 3360;
                    if (acted == 0) {
                        HudRenderer.setState(1, true);
                    }
                } else if (Input.isKeyReleased(1024) && (enabledMask & 8) != 0) {
                    HudRenderer.setState(6, true);
                    return;
                }
                PlayerController.updateCursor();
                PlayerController.updateTarget();
                break;
            }
            case 5: {
                if (Input.isKeyPressed(32)) {
                    HudRenderer.setMode(0);
                    return;
                }
                if (Input.isKeyPressed(4112)) {
                    GameEntity entity = World.getEntity(PlayerController.targetIndex);
                    // Only entities of type 6 can be held. A confirm on anything else, or on no
                    // entity, is ignored.
                    if (entity != null && entity.type == 6) {
                        Unit2 target = (Unit2) entity;
                        target.startHold();
                    }
                }
                PlayerController.updateCursor();
                PlayerController.updateTarget();
                break;
            }
        }
    }

    /**
     * Switches the panel mode and stores it in cursorIndex. Setting the current mode again does
     * nothing, so mode setup (for example the placement footprint) is not reloaded.
     */
    public static void setMode(int mode) {
        if (cursorIndex == mode) {
            return;
        }
        // The camera is restored for the mode being left before the new mode is checked. That
        // restore happens even if the new mode is then refused.
        if (cursorIndex == 2) {
            Camera.setMode(0);
        } else if (cursorIndex == 1) {
            Camera.setPosition(savedX, savedY);
        }
        switch (mode) {
            case 0: {
                GameApp.showMenuLayout();
                HudRenderer.rebuildSlotMasks();
                break;
            }
            case 1: {
                GameApp.showMenuLayout();
                int index = 0;
                // If gold is short, this returns before cursorIndex is assigned. The previous mode
                // stays, but the menu layout has already been shown.
                if (World.getLevelValue(slotData[selectedSlot][cursorPosition[selectedSlot]], 10) > World.goldAmount) {
                    return;
                }
                repeatDelay = 14;
                break;
            }
            case 2: {
                GameApp.showMapLayout();
                // The placement cursor starts at the centre of the play area. For example, with a
                // playWidth of 240 it is originX + 120.
                PlayerController.playerX = Camera.originX + (GameApp.playWidth >> 1);
                PlayerController.playerY = Camera.originY + (GameApp.playHeight >> 1);
                Camera.setMode(2);
                int index = 0;
                if (World.mapMode == 1) {
                    index = 0;
                }
                // Caches the sprite data and the footprint (offsets, width, height) of the chosen
                // type for the placement preview.
                cacheBuffer = World.getSpriteData(index + buildType);
                mapOffsetX = World.getStat(index + buildType, 0);
                mapOffsetY = World.getStat(index + buildType, 1);
                footprintWidth = World.getStat(index + buildType, 2);
                footprintHeight = World.getStat(index + buildType, 3);
                break;
            }
            case 3: {
                GameApp.showMapLayout();
                break;
            }
            case 4: {
                GameApp.showMapLayout();
                break;
            }
        }
        HudRenderer.cursorIndex = mode;
    }

    /**
     * Draws the screen for the current cursorIndex mode. Modes 0 and 1 show the list, mode 2 shows
     * placement, and modes 3 to 5 show the aim indicator.
     */
    public static void render(Graphics g) {
        Sprite sprite = SpriteLoader.sprites[9];
        switch (cursorIndex) {
            case 0: {
                sprite.drawFrame(3, GameApp.screenWidth, 30, 0);
                // Rows are spaced 39 pixels apart from y 79. For example, row 2 sits at y 157.
                for (int i = 0; i < GameApp.visibleRows; ++i) {
                    sprite.drawFrame(164, GameApp.screenWidth, 79 + i * 39, 0);
                }
                HudRenderer.drawSideBanner(g, selectedSlot, true);
                HudRenderer.drawUnitList(g, selectedSlot, true);
                HudRenderer.drawSlotInfo(g, selectedSlot);
                break;
            }
            case 1: {
                sprite.drawFrame(3, GameApp.screenWidth, 30, 0);
                for (int i = 0; i < GameApp.visibleRows; ++i) {
                    sprite.drawFrame(164, GameApp.screenWidth, 79 + i * 39, 0);
                }
                HudRenderer.drawSideBanner(g, selectedSlot, true);
                HudRenderer.drawUnitList(g, selectedSlot, false);
                HudRenderer.drawSelectedSlot(g);
                break;
            }
            case 2: {
                HudRenderer.drawTileOutlines(g);
                HudRenderer.drawPathGrid(g);
                HudRenderer.drawUnitMarker(g, buildType, PlayerController.playerX - Camera.originX + GameApp.offsetX, PlayerController.playerY - Camera.originY + GameApp.topBarHeight);
                break;
            }
            case 3: {
                HudRenderer.drawAimIndicator(g, 3);
                break;
            }
            case 4: {
                HudRenderer.drawAimIndicator(g, 4);
                break;
            }
            case 5: {
                HudRenderer.drawAimIndicator(g, 5);
            }
        }
        // The overlays are drawn after the mode-specific content so they appear on top in every
        // mode.
        HudRenderer.drawPauseMenu(g);
        HudRenderer.drawRadar(g);
        HudRenderer.drawHud(g);
        HudRenderer.drawMessage(g);
        HudRenderer.drawPrompt(FontUtil.createText(4, MathUtil.fontId), true, 0, true, fastMode, 0);
    }

    /**
     * Draws a green circle around the placement point for types 0 to 7. Any other type draws
     * nothing.
     */
    public static void drawUnitMarker(Graphics g, int type, int x, int y) {
        int unused = 0;
        if (type == 0 || type == 3 || type == 6 || type == 2 || type == 1 || type == 4 || type == 5 || type == 7) {
            // The radius is three quarters of the value from getCost. For example, 40 gives 30.
            // Size then drops by an eighth of the radius, or a quarter for type 7.
            int radius = World.getCost(type, 10) * 3 >> 2;
            g.setColor(65280);
            int size = type == 7 ? radius - radius / 4 : radius - (radius >> 3);
            // The circle's diameter is 2.5 * size, and it is offset by 1.25 * size so it centres
            // on (x, y). For example, size 24 gives offset 30 and diameter 60.
            g.drawArc(x - (size + (size >> 2)), y - (size + (size >> 2)), (size >> 1) + (size << 1), (size >> 1) + (size << 1), 0, 360);
        }
    }

    private static void drawSideBanner(Graphics g, int slot, boolean animate) {
        Sprite sprite = SpriteLoader.sprites[9];
        sprite.drawFrame(8, GameApp.panelX, 57, 0);
        sprite.drawFrame(9 + slot, GameApp.panelX, 57, 0);
    }

    /**
     * Draws the visible entries of a slot list, then the selected entry. In mode 0 the footer
     * labels are also drawn, and mode 1 omits them.
     */
    private static void drawUnitList(Graphics g, int slot, boolean showLabels) {
        Sprite sprite = SpriteLoader.sprites[9];
        Object spare1 = null;
        Sprite sprite4 = SpriteLoader.sprites[11];
        Sprite sprite2;
        if (World.mapMode == 0) {
            sprite2 = SpriteLoader.sprites[38];
            sprite2.setPalette(0);
        } else {
            sprite2 = SpriteLoader.sprites[21];
        }
        int unusedIndex = 0;
        byte cursorPos = cursorPosition[slot];
        byte scrollPos = cursorScroll[slot];
        byte[] slotBytes = slotData[slot];
        byte slotCount = slotCounts[slot];
        int baseX = 15;
        int rowBaseX = World.mapMode == 0 ? baseX : baseX - 5;
        int baseY = 83;
        int rowBaseY = World.mapMode == 0 ? baseY : baseY - 3;
        int rowY = 99;
        int offset = 0;
        Object spare2 = null;
        Object spare3 = null;
        // Draws visibleRows rows starting at scrollPos. Rows past slotCount stay empty, but rowY
        // still advances 39 pixels each.
        for (int i = scrollPos; i < scrollPos + GameApp.visibleRows; ++i) {
            if (i < slotCount) {
                // A stored value of 50 or more marks an entry as unavailable and holds its id plus
                // 50. For example, 53 is id 3. Confirm ignores these entries, and they are drawn
                // with an overlay.
                int unitId = slotBytes[i] < 50 ? (int)slotBytes[i] : slotBytes[i] - 50;
                if (slot == 0) {
                    if (i < splitIndex) {
                        offset = 16;
                    } else {
                        offset = 1;
                    }
                    if (World.mapMode == 0) {
                        sprite2 = SpriteLoader.sprites[38];
                    } else {
                        sprite2 = SpriteLoader.sprites[21];
                    }
                } else if (slot == 1) {
                    offset = 0;
                    if (World.mapMode == 0) {
                        sprite2 = SpriteLoader.sprites[38];
                    } else {
                        sprite2 = SpriteLoader.sprites[21];
                        // With mapMode not 0, slot 1 ids are lowered by 8 before drawing with
                        // sprite 21.
                        unitId -= 8;
                    }
                }
                if (i != cursorPos) {
                    if (slotBytes[i] >= 50) {
                        sprite2.drawFrame(rowBaseX + offset + unitId - 1, GameApp.slotX, rowY, 0);
                        if (World.unitCounts[0][unitId] > 0) {
                            MutableText text1 = new MutableText("");
                            MutableText text2 = text1;
                            MutableText text3 = text1.appendNumber(World.unitCounts[0][unitId]);
                            Object spare4 = null;
                            FontUtil.drawText(text3, GameApp.slotX - 19 - 3, rowY, 8);
                            MutableText text4 = text3;
                            Object spare5 = null;
                        }
                        MathUtil.fillRect(g, -1073741824, GameApp.slotX - 19, rowY - 19, 38, 38);
                    } else {
                        byte costId = 0;
                        int barWidth = -1;
                        int barOffset = 0;
                        int barExtra = 0;
                        if (slot == 0 && unitId < 17 && i >= splitIndex) {
                            costId = slotData[selectedSlot][i];
                            barWidth = World.costTable[0][costId];
                        }
                        if (barWidth != -1 && slot == 0 && i >= splitIndex) {
                            int level = World.getLevelValue(costId, 10);
                            // The width of the clipped overlay is the share of the 38-pixel icon
                            // given by (level - costTable) / level. For example, level 20 and cost
                            // 5 give 15 * 38 / 20 = 28 pixels. A level of 0 would throw on the
                            // division.
                            barExtra = (level - World.costTable[0][costId]) * 38 / level;
                        }
                        if (slot == 1) {
                            // A full bar is buildTime * 14. For example, buildTime 10 gives 140,
                            // and hp 70 then gives (140 - 70) * 38 / 140 = 19 pixels, half the
                            // icon. A build time of 0 would throw on the division.
                            int full = World.getBuildTime(slotData[selectedSlot][i], 0) * 14;
                            int filled = (full - hpValues[slotData[selectedSlot][i]]) * 38 / full;
                            sprite2.setPalette(2);
                            sprite2.drawFrame(offset + unitId, GameApp.slotX, rowY, 0);
                            if (filled > 0) {
                                sprite2.setPalette(0);
                                // The icon is drawn once with palette 2, then redrawn with palette
                                // 0 clipped to the filled width. The clip is reset to the full
                                // screen right after so that later drawing is not cut.
                                g.setClip(GameApp.slotX - 19, rowY - 19, filled, 38);
                                sprite2.drawFrame(offset + unitId, GameApp.slotX, rowY, 0);
                                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                            }
                        } else if (slot == 0) {
                            if (i < splitIndex) {
                                sprite2.setPalette(0);
                                if (!World.paused && World.inTutorial) {
                                    if (World.hintShown && unitId == 0) {
                                        // During an unpaused tutorial with the hint showing, entry
                                        // 0 is drawn only while enabled is true.
                                        if (enabled) {
                                            sprite2.drawFrame(rowBaseY + unitId, GameApp.slotX, rowY, 0);
                                        }
                                    } else {
                                        sprite2.drawFrame(rowBaseY + unitId, GameApp.slotX, rowY, 0);
                                    }
                                } else {
                                    sprite2.drawFrame(rowBaseY + unitId, GameApp.slotX, rowY, 0);
                                }
                            } else {
                                sprite2.setPalette(0);
                                sprite2.drawFrame(rowBaseX + offset + unitId - 1, GameApp.slotX, rowY, 0);
                                if (barExtra > 0) {
                                    sprite2.setPalette(1);
                                    g.setClip(GameApp.slotX - 19, rowY - 19, barExtra, 38);
                                    sprite2.drawFrame(rowBaseX + offset + unitId - 1, GameApp.slotX, rowY, 0);
                                    g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                                    sprite2.setPalette(0);
                                }
                                if (World.unitCounts[0][unitId] > 0) {
                                    MutableText text5 = new MutableText("");
                                    MutableText text6 = text5;
                                    MutableText text7 = text5.appendNumber(World.unitCounts[0][unitId]);
                                    Object spare4 = null;
                                    FontUtil.drawText(text7, GameApp.slotX - 19 - 3, rowY, 8);
                                    MutableText text8 = text7;
                                    Object spare5 = null;
                                }
                            }
                        }
                    }
                }
            }
            rowY += 39;
        }
        // The selected row is drawn after the loop, only when there is a selection and the list is
        // non-empty. Its y is 99 + (cursorPos - scrollPos) * 39. For example, cursorPos 5 with
        // scroll 3 gives 177.
        if (cursorPos != -1 && slotCount > 0) {
            int unitIdB = slotBytes[cursorPos] < 50 ? (int)slotBytes[cursorPos] : slotBytes[cursorPos] - 50;
            if (slot == 0) {
                if (cursorPos < splitIndex) {
                    offset = 16;
                } else {
                    offset = 1;
                }
                if (World.mapMode == 0) {
                    sprite2 = SpriteLoader.sprites[38];
                } else {
                    sprite2 = SpriteLoader.sprites[21];
                }
            } else if (slot == 1) {
                offset = 0;
                if (World.mapMode == 0) {
                    sprite2 = SpriteLoader.sprites[38];
                } else {
                    sprite2 = SpriteLoader.sprites[21];
                    unitIdB -= 8;
                }
            }
            int rowYB = 99 + (cursorPos - scrollPos) * 39;
            if (slotBytes[cursorPos] >= 50) {
                sprite2.drawFrame(rowBaseX + offset + unitIdB - 1, GameApp.slotY, rowYB, 0);
                if (World.unitCounts[0][unitIdB] > 0) {
                    MutableText text1 = new MutableText("");
                    MutableText text2 = text1;
                    MutableText text3 = text1.appendNumber(World.unitCounts[0][unitIdB]);
                    Object spare4 = null;
                    FontUtil.drawText(text3, GameApp.slotX - 19 - 3, rowYB, 8);
                    MutableText text4 = text3;
                    Object spare5 = null;
                }
                MathUtil.fillRect(g, -1056964609, GameApp.slotY - 19, rowYB - 19, 38, 38);
            } else {
                byte costIdB = 0;
                int barWidthB = -1;
                int barOffsetB = 0;
                int barExtraB = 0;
                if (slot == 0 && cursorPos >= splitIndex) {
                    costIdB = slotData[selectedSlot][cursorPos];
                    barWidthB = World.costTable[0][costIdB];
                }
                if (barWidthB != -1 && slot == 0 && cursorPos >= splitIndex) {
                    int levelB = World.getLevelValue(costIdB, 10);
                    barExtraB = (levelB - World.costTable[0][costIdB]) * 38 / levelB;
                }
                if (slot == 1) {
                    int fullB = World.getBuildTime(slotData[selectedSlot][cursorPos], 0) * 14;
                    int filledB = (fullB - hpValues[slotData[selectedSlot][cursorPos]]) * 38 / fullB;
                    sprite2.setPalette(2);
                    sprite2.drawFrame(offset + unitIdB, GameApp.slotY, rowYB, 0);
                    if (filledB > 0) {
                        sprite2.setPalette(0);
                        g.setClip(GameApp.slotY - 19, rowYB - 19, filledB, 38);
                        sprite2.drawFrame(offset + unitIdB, GameApp.slotY, rowYB, 0);
                        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                    }
                } else if (slot == 0) {
                    if (cursorPos < splitIndex) {
                        sprite2.setPalette(0);
                        if (!World.paused && World.inTutorial) {
                            if (World.hintShown && unitIdB == 0) {
                                if (enabled) {
                                    sprite2.drawFrame(rowBaseY + unitIdB, GameApp.slotY, rowYB, 0);
                                }
                            } else {
                                sprite2.drawFrame(rowBaseY + unitIdB, GameApp.slotY, rowYB, 0);
                            }
                        } else {
                            sprite2.drawFrame(rowBaseY + unitIdB, GameApp.slotY, rowYB, 0);
                        }
                    } else {
                        sprite2.setPalette(0);
                        sprite2.drawFrame(rowBaseX + offset + unitIdB - 1, GameApp.slotY, rowYB, 0);
                        if (barExtraB > 0) {
                            sprite2.setPalette(1);
                            g.setClip(GameApp.slotY - 19, rowYB - 19, barExtraB, 38);
                            sprite2.drawFrame(rowBaseX + offset + unitIdB - 1, GameApp.slotY, rowYB, 0);
                            g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                            sprite2.setPalette(0);
                        }
                        if (World.unitCounts[0][unitIdB] > 0) {
                            MutableText text5 = new MutableText("");
                            MutableText text6 = text5;
                            MutableText text7 = text5.appendNumber(World.unitCounts[0][unitIdB]);
                            Object spare4 = null;
                            FontUtil.drawText(text7, GameApp.slotX - 19 - 3, rowYB, 8);
                            MutableText text8 = text7;
                            Object spare5 = null;
                        }
                    }
                }
            }
        }
        if (showLabels) {
            sprite.drawFrame(13, GameApp.footerX, 83, 0);
            sprite.drawFrame(14, GameApp.footerX, GameApp.footerY, 0);
        }
    }

}
