package com.ea.game;

import com.ea.sdk.FontUtil;
import com.ea.sdk.Graphics;
import com.ea.sdk.MutableText;

public class HudRenderer implements Constants {
    public static int uiMode = 0;
    public static int uiSlot;
    static int channelDir = 0;
    public static int radarTick;
    public static int radarMapSize;
    public static int radarMode;
    public static int progressValue = 0;
    public static int radarOffsetY;
    public static MutableText currentText;
    public static int textAnimTimer;
    // Two queued messages, three ints each: timer, text id, suffix text id
    public static int[] msgQueue = new int[6];
    public static int msgQueueHead;
    public static int pendingTextId;
    public static int pendingTextTimer;
    public static int pendingTextReplace;
    public static boolean upgradeHighlightActive = false;
    public static byte upgradePathBText;
    public static byte upgradePathAText;
    public static byte[] healBarLen = new byte[2];
    public static int[] slotValues = new int[2];
    public static int consumeMask;
    public static int[] hpValues;

    private static void drawRadar(Graphics g) {
        Assets.sprites[9].paintList(0, 0, radarOffsetY, 0);
        int friendlyColor = 65280;
        int enemyColor = 16711680;
        if (radarMode == 0) {
            int cx = 0;
            int cy = 0;
            g.setColor(4194304);
            switch (radarMapSize) {
                case 0:
                    cx = 44;
                    cy = 34;
                    g.drawLine(cx - 2, cy, cx, cy - 2);
                    g.drawLine(cx - 1, cy, cx, cy - 1);
                    g.drawLine(cx - 2, cy, cx, cy + 2);
                    g.drawLine(cx - 1, cy, cx, cy + 1);
                    g.drawLine(cx + 2, cy, cx, cy - 2);
                    g.drawLine(cx + 1, cy, cx, cy - 1);
                    g.drawLine(cx + 2, cy, cx, cy + 2);
                    g.drawLine(cx + 1, cy, cx, cy + 1);
                    g.drawLine(cx, cy, cx, cy);
                    break;
                case 1:
                    g.drawRect(32, 25, 21, 15);
                    break;
                case 2:
                    g.drawRect(23, 19, 42, 30);
                    break;
                case 3:
                    g.drawRect(12, 11, 63, 45);
                    break;
            }
            return;
        }
        if (radarMode == 3) {
            int cx = 0;
            int cy = 0;
            g.setColor(14671839);
            switch (radarMapSize) {
                case 0:
                    cx = 2;
                    cy = 11;
                    g.drawLine(cx, cy, cx + 84, cy);
                    g.drawLine(cx, cy - 1, cx + 84, cy - 1);
                    cx = 2;
                    cy = 53;
                    g.drawLine(cx, cy, cx + 84, cy);
                    g.drawLine(cx, cy - 1, cx + 84, cy - 1);
                    break;
                case 1:
                    cx = 2;
                    cy = 25;
                    g.drawLine(cx, cy, cx + 84, cy);
                    g.drawLine(cx, cy - 1, cx + 84, cy - 1);
                    cx = 2;
                    cy = 39;
                    g.drawLine(cx, cy, cx + 84, cy);
                    g.drawLine(cx, cy - 1, cx + 84, cy - 1);
                    break;
                case 2:
                    cx = 2;
                    cy = 34;
                    g.drawLine(cx, cy, cx + 84, cy);
                    break;
                case 3:
                    cx = 23;
                    cy = 34;
                    g.drawLine(cx, cy, cx + 42, cy);
                case 4:
                case 5:
                    cx = 44;
                    cy = 34;
                    g.drawLine(cx - 2, cy, cx, cy - 2);
                    g.drawLine(cx - 1, cy, cx, cy - 1);
                    g.drawLine(cx - 2, cy, cx, cy + 2);
                    g.drawLine(cx - 1, cy, cx, cy + 1);
                    g.drawLine(cx + 2, cy, cx, cy - 2);
                    g.drawLine(cx + 1, cy, cx, cy - 1);
                    g.drawLine(cx + 2, cy, cx, cy + 2);
                    g.drawLine(cx + 1, cy, cx, cy + 1);
                    g.drawLine(cx, cy, cx, cy);
                    break;
            }
            return;
        }
        if (radarMode == 2) {
            // Noise mode: random horizontal bands across the radar width.
            for (int i = 0; i < MathUtil.random(20); i++) {
                int d = MathUtil.randomRange(6, 64);
                for (int i2 = 0; i2 < MathUtil.randomRange(1, 4); i2++) {
                    drawBarRow(g, 2, d + i2 - 2, 84);
                }
            }
            return;
        } else if (radarMode == 4) {
            return;
        }
        int xVar = 0;
        int yVar = 0;
        boolean moved = false;
        // Entity slots are split by range. 0..63 are Unit, 64..159 are Unit2, and 160..453 are
        // scanned for kind 13 markers. The casts depend on that split.
        for (int i = 0; i < 64; i++) {
            if (World.slotStates[i] == 1) {
                Unit unit = (Unit) World.entities[i];
                if (unit.health > 0 && (unit._flags & 0x10) == 0) {
                    if (!GameApp.fogOfWar || unit.team == 0 || unit.visible) {
                        // World coordinates are scaled into the 84x60 radar area at offset (2,4).
                        // For example, on an 840-pixel-wide map, x = 420 gives 2 + 42 = 44.
                        xVar = 2 + (unit.x * 84) / TileMap.mapPixelWidth;
                        yVar = 4 + (unit.y * 60) / TileMap.mapPixelHeight;
                        if (unit.team == 0) {
                            if (unit.selectedFlag) {
                                g.setColor(65280);
                            } else {
                                g.setColor(friendlyColor);
                            }
                            if (unit.lastDir >= 0) {
                                unit.lastDir--;
                                // pingSize grows by 2 on even ticks and 3 on odd ticks, and wraps
                                // to stay in 0..11.
                                unit.pingSize += (2 + (radarTick & 1));
                                unit.pingSize %= 12;
                                // Once the unit has been inside the camera view, attacking stays
                                // set and its ping is no longer drawn. Both are reset when lastDir
                                // reaches -1.
                                if (unit.x > GameRenderer.cameraX && unit.x < GameRenderer.cameraX + GameApp.playWidth && unit.y > GameRenderer.cameraY && unit.y < GameRenderer.cameraY + GameApp.playHeight) {
                                    unit.attacking = true;
                                }
                                // moved limits the radar to one expanding ping per frame, shared
                                // by units and buildings. A positive channelDir suppresses pings
                                // entirely.
                                if (!unit.attacking && !moved && channelDir <= 0) {
                                    g.setColor(friendlyColor);
                                    for (int idx = 0, size = 2, i4 = unit.pingSize; idx < 4; idx++, i4 += unit.pingSize, size += 2) {
                                        int w = i4 / 2;
                                        // The number of stacked lines per side scales with
                                        // pingSize and ring index, so outer rings are drawn
                                        // thicker.
                                        for (int idx2 = 0; idx2 < (unit.pingSize * size) / 12; idx2++) {
                                            g.drawLine(xVar - w / 2, yVar - w + idx2, xVar + w / 2, yVar - w + idx2);
                                            g.drawLine(xVar - w / 2, yVar + w + idx2, xVar + w / 2, yVar + w + idx2);
                                            g.drawLine(xVar - w + idx2, yVar - w / 2, xVar - w + idx2, yVar + w / 2);
                                            g.drawLine(xVar + w + idx2, yVar - w / 2, xVar + w + idx2, yVar + w / 2);
                                        }
                                    }
                                    moved = true;
                                    // When this unit's countdown has just reached 0, pings are
                                    // held off for 70 via channelDir.
                                    if (unit.lastDir == 0) {
                                        channelDir = 70;
                                    }
                                }
                                if (radarTick < 4) {
                                    g.setColor(65280);
                                } else {
                                    g.setColor(friendlyColor);
                                }
                            }
                            if (unit.lastDir == -1) {
                                unit.pingSize = 0;
                                unit.attacking = false;
                            }
                        } else if (unit.team == 1) {
                            g.setColor(enemyColor);
                        } else {
                            g.setColor(10526880);
                        }
                        g.fillRect(xVar - 1, yVar - 1, 2, 2);
                    }
                }
            }
        }
        for (int i = 64; i < 64 + 96; i++) {
            if (World.slotStates[i] == 1) {
                Unit2 building = (Unit2) World.entities[i];
                if (building.health > 0 && (building._flags & 0x10) == 0) {
                    if (!GameApp.fogOfWar || building.team == 0 || building.visible) {
                        xVar = 2 + (building.x * 84) / TileMap.mapPixelWidth;
                        yVar = 4 + (building.y * 60) / TileMap.mapPixelHeight;
                        if (building.team == 0) {
                            g.setColor(friendlyColor);
                            // For buildings, hitFlash only counts down while a ping is allowed
                            // this frame, unlike units, whose lastDir always counts down.
                            if (building.hitFlash >= 0 && !moved && channelDir <= 0) {
                                building.hitFlash--;
                                // idleCounter only advances on odd ticks, so building pings grow
                                // at half the unit rate and stay in 0..11.
                                building.idleCounter += radarTick % 2;
                                building.idleCounter %= 12;
                                if (building.x > GameRenderer.cameraX && building.x < GameRenderer.cameraX + GameApp.playWidth && building.y > GameRenderer.cameraY && building.y < GameRenderer.cameraY + GameApp.playHeight) {
                                    building.attacking = true;
                                }
                                if (!building.attacking) {
                                    for (int idx = 0, i5 = building.idleCounter; idx < 4; idx++, i5 += building.idleCounter) {
                                        int w = i5 / 2;
                                        g.drawLine(xVar - w / 2, yVar - w, xVar + w / 2, yVar - w);
                                        g.drawLine(xVar - w / 2, yVar + w, xVar + w / 2, yVar + w);
                                        g.drawLine(xVar - w, yVar - w / 2, xVar - w, yVar + w / 2);
                                        g.drawLine(xVar + w, yVar - w / 2, xVar + w, yVar + w / 2);
                                    }
                                    moved = true;
                                }
                                if (radarTick < 4) {
                                    g.setColor(65280);
                                } else {
                                    g.setColor(friendlyColor);
                                }
                            }
                            if (building.hitFlash == -1) {
                                building.idleCounter = 0;
                                building.attacking = false;
                            }
                        } else if (building.team == 1) {
                            g.setColor(enemyColor);
                        } else {
                            g.setColor(10526880);
                        }
                        g.fillRect(xVar - 1, yVar - 1, 2, 2);
                    }
                }
            }
        }
        for (int i = 160; i < 160 + 294; i++) {
            if (World.slotStates[i] == 1) {
                // Only kind 13 entities with params[0] of 0, 2 or 3 are plotted. Type 2 is plotted
                // only while params[3] is positive.
                if (World.entities[i].kind == 13 && (((GameEntity) World.entities[i]).params[0] == 0 || ((GameEntity) World.entities[i]).params[0] == 3 || ((GameEntity) World.entities[i]).params[0] == 2)) {
                    if (((GameEntity) World.entities[i]).params[0] != 2 || ((GameEntity) World.entities[i]).params[3] > 0) {
                        GameEntity h2 = World.entities[i];
                        xVar = 2 + (h2.x * 84) / TileMap.mapPixelWidth;
                        yVar = 4 + (h2.y * 60) / TileMap.mapPixelHeight;
                        g.setColor(10526880);
                        // Markers on unrevealed tiles are drawn in a fixed colour, so their owner
                        // (params[1]) is not shown.
                        if (!World.isRevealed(World.entities[i].x, World.entities[i].y)) {
                            g.setColor(8947848);
                        } else if (((GameEntity) World.entities[i]).params[1] == 0) {
                            g.setColor(65280);
                        } else if (((GameEntity) World.entities[i]).params[1] == 1) {
                            g.setColor(16711680);
                        }
                        g.fillRect(xVar - 2, yVar - 2, 4, 4);
                    }
                }
            }
        }
        g.setColor(65280);
        // The camera viewport, drawn with the same scaling as the markers. The width is reduced by
        // 1 so the right edge stays inside the scaled span.
        g.drawRect(2 + (GameRenderer.cameraX * 84) / TileMap.mapPixelWidth, 4 + (GameRenderer.cameraY * 60) / TileMap.mapPixelHeight, (((0 + GameApp.playWidth) * 84) / TileMap.mapPixelWidth) - 1, ((0 + GameApp.playHeight) * 60) / TileMap.mapPixelHeight);
    }

    public static void drawBarRow(Graphics g, int x, int y, int max) {
        int minShort = 2;
        int maxShort = 6;
        int previousShort = 0;
        int firstShort = MathUtil.random(maxShort);
        int num = x;
        int c = 14671839;
        if (MathUtil.random(2) != 1) {
            c = 2105376;
        }
        g.setColor(c);
        g.drawLine(num, y, num + firstShort, y);
        // XOR with 0xFFFFFF toggles between c and its RGB inverse, so neighbouring segments always
        // contrast.
        int inverse = c ^ 16777215;
        int upperbound = num + firstShort;
        while (upperbound < x + max) {
            previousShort = MathUtil.randomRange(minShort, maxShort);
            g.setColor(inverse);
            g.drawLine(upperbound, y, upperbound + previousShort, y);
            // This toggle happens after drawing, so g still holds the last segment's colour for
            // the closing line below.
            inverse ^= 16777215;
            upperbound += previousShort;
        }
        // The closing line restarts at the last segment's start and ends exactly at x + max.
        int remaining = (upperbound - previousShort);
        g.drawLine(remaining, y, remaining + ((x + max) - remaining), y);
    }

    private static void drawPauseMenu(Graphics g) {
        Sprite s = Assets.sprites[9];
        int availableWidth = GameApp.screenWidth - 84;
        // Enough 50-pixel tiles to cover the width beyond 84. For example, a 176-wide screen gives
        // 92 / 50 + 1 = 2 tiles.
        int numTiles = (availableWidth / 50) + 1;
        int menuStartY = GameApp.screenWidth + 25;
        for (int i2 = 1; i2 <= numTiles; i2++) {
            s.paintList(1, menuStartY - (i2 * 50), -3, 0);
        }
        s.paintList(1, 128, -3, 0);
        s.paintList(96, (GameApp.screenWidth >> 1) - 17, -1, 0);
        FontUtil.setFont(GameApp.resourceHandles[0]);
        MathUtil.drawNumber(World.topStat, (GameApp.screenWidth >> 1) + 10 + 0, 1, 0);
        s.paintList(103, (GameApp.screenWidth >> 1) - 17, 17, 0);
        FontUtil.setFont(GameApp.resourceHandles[0]);
        MathUtil.drawNumber(World.bottomStat, (GameApp.screenWidth >> 1) + 10 + 0, 14, 0);
        if (progressValue > 0) {
            MathUtil.drawCountdown(progressValue / 14, (GameApp.screenWidth >> 1) - 28, 32, 0);
        }
    }

    private static void drawHud(Graphics g) {
        Sprite s = Assets.sprites[9];
        MutableText numText = new MutableText(64, 1);
        numText.append("/");
        s.paintList(2, GameApp.screenWidth - 2, 4, 0);
        // At or over the cap, the count is drawn in font 1 on every third frame, which makes it
        // blink. The font is shared state, so it is reset to font 0 right after the draw.
        if (World.unitCount + World.pendingUnits >= World.unitCap && GameApp.frameCounter % 3 == 0) {
            FontUtil.setFont(GameApp.resourceHandles[1]);
        }
        MathUtil.drawRatio(World.unitCount, World.unitCap, numText, GameApp.screenWidth - 8, 4, 8, 0);
        if (World.unitCount + World.pendingUnits >= World.unitCap && GameApp.frameCounter % 3 == 0) {
            FontUtil.setFont(GameApp.resourceHandles[0]);
        }
        // The second ratio row is only drawn when the second list is in use.
        if (!GameOptions.useFirstList) {
            if (World.secondaryCount >= World.secondaryCap && GameApp.frameCounter % 3 == 0) {
                FontUtil.setFont(GameApp.resourceHandles[1]);
            }
            MathUtil.drawRatio(World.secondaryCount, World.secondaryCap, numText, GameApp.screenWidth - 8, 17, 8, 0);
            if (World.secondaryCount >= World.secondaryCap && GameApp.frameCounter % 3 == 0) {
                FontUtil.setFont(GameApp.resourceHandles[0]);
            }
        }
        // Bit 2 of consumeMask gates everything below; without it only the counters are drawn.
        if ((consumeMask & 2) == 0) {
            return;
        }
        Unit unit = null;
        // heroes[0] takes priority, and heroes[3] is only used when slot 0 is empty.
        if (World.heroes[0] != null) {
            unit = World.heroes[0];
        } else if (World.heroes[3] != null) {
            unit = World.heroes[3];
        }
        if (unit == null) {
            return;
        }
        int battery;
        // The frame depends on three things: whether stock is held, whether the hero is
        // channeling, and which list is active. The stock variants differ because a count is drawn
        // next to them.
        if (World.stockCount > 0) {
            if (unit.channeling) {
                battery = 81;
            } else if (GameOptions.useFirstList) {
                battery = 80;
            } else {
                battery = 87;
            }
        } else if (unit.channeling) {
            battery = 79;
        } else if (GameOptions.useFirstList) {
            battery = 78;
        } else {
            battery = 86;
        }
        if (World.faction == 0) {
            Assets.sprites[38].paintList(battery, 0, 74, 0);
        } else {
            Assets.sprites[21].paintList(battery, 0, 74, 0);
        }
        if (World.stockCount > 0) {
            MutableText numText2 = new MutableText("");
            numText2 = numText2.appendNumber(World.stockCount);
            FontUtil.drawText(numText2, 30, 78, 0);
        }
        if ((World.itemCounts[0]) > 0) {
            Assets.sprites[21].paintList(82, 0, 104, 0);
        }
        if (upgradeHighlightActive) {
            int topIcon = 1;
            int bottomIcon = 22;
            int topColor = -16500108;
            int bottomColor = -6881280;
            // Faction 1 swaps both the icons and the background colours, so the player's own side
            // keeps the same look in the same row.
            if (World.faction == 1) {
                topIcon = 22;
                bottomIcon = 1;
                topColor = -6881280;
                bottomColor = -16500108;
            }
            int x = (GameApp.screenWidth >> 1) - 17;
            int y = 42;
            MathUtil.fillTranslucentRect(g, topColor, x, y - 9, 40, 18);
            int rowOffset = 18;
            Sprite iconSprite = Assets.sprites[31];
            iconSprite.paintList(topIcon, x, y, 0);
            MathUtil.drawNumber(upgradePathBText, x + 18, y - 9, 0);
            y += rowOffset;
            MathUtil.fillTranslucentRect(g, bottomColor, x, y - 9, 40, 18);
            iconSprite.paintList(bottomIcon, x, y, 0);
            MathUtil.drawNumber(upgradePathAText, x + 18, y - 9, 0);
        }
    }

    /**
     * With replaceCurrent the message goes into the single pending slot, and a later call
     * overwrites it before it is shown. It is not cut in immediately: it is shown once the current
     * timer reaches 0, ahead of anything in the ring. Otherwise it goes into the two-slot ring.
     */
    public static void queueText(int textIdA, int textA, int timer, boolean replaceCurrent) {
        if (replaceCurrent) {
            pendingTextId = textIdA;
            pendingTextReplace = textA;
            pendingTextTimer = timer;
        } else {
            // The head moves before the write, so it always points at the newest entry. With both
            // slots full, the older message is overwritten. A timer of 0 marks a slot as empty.
            msgQueueHead++;
            if (msgQueueHead >= 2) msgQueueHead = 0;
            msgQueue[msgQueueHead * 3 + 0] = timer;
            msgQueue[msgQueueHead * 3 + 2] = textA;
            msgQueue[msgQueueHead * 3 + 1] = textIdA;
        }
    }

    private static MutableText buildText(int textIdA, int textA) {
        MutableText mainText = FontUtil.getText(textIdA, (MutableText) null);
        // A negative suffix id means the message has no suffix.
        if (textA >= 0) {
            MutableText mainText2 = FontUtil.getText(textA, (MutableText) null);
            mainText = mainText.appendText(mainText2);
        }
        return mainText;
    }

    private static void advanceTextQueue() {
        if (textAnimTimer > 0) textAnimTimer--;
        // The pending message beats the ring, but it is only taken when nothing is on screen or
        // the previous timer has just run out.
        if (textAnimTimer == 0) {
            if (pendingTextTimer > 0) {
                currentText = buildText(pendingTextId, pendingTextReplace);
                textAnimTimer = pendingTextTimer;
                pendingTextTimer = 0;
            } else {
                int i = 0;
                // The scan starts one past the head, so the older slot is tried first and the
                // newest last. The first slot with a positive timer is shown and freed by zeroing
                // its timer.
                int tempMsgQueueHead = msgQueueHead + 1;
                while (i < 2) {
                    if (tempMsgQueueHead >= 2) tempMsgQueueHead = 0;
                    if (msgQueue[(tempMsgQueueHead * 3) + 0] > 0) {
                        currentText = buildText(msgQueue[(tempMsgQueueHead * 3) + 1], msgQueue[(tempMsgQueueHead * 3) + 2]);
                        textAnimTimer = msgQueue[(tempMsgQueueHead * 3) + 0];
                        msgQueue[(tempMsgQueueHead * 3) + 0] = 0;
                        break;
                    }
                    i++;
                    tempMsgQueueHead++;
                }
            }
        }
    }

    private static void drawMessage(Graphics g) {
        // Queued messages are only drawn while heroes[0] exists and the timer is running.
        // Otherwise text 69 is shown as a hint, but only when a hint is active and the UI is not
        // in mode 2 slot 0.
        if (World.heroes[0] != null && currentText != null && textAnimTimer > 0) {
            int textX = 39;
            int textY = 78;
            int width = FontUtil.getTextWidth(currentText) + 6;
            int height = 0;
            // The wrap width comes from the unshifted textX, before the 14-pixel shift for the
            // stock count.
            short[] result = FontUtil.wrapText(currentText, null, GameApp.screenWidth - textX, (short) 124);
            height = result[0] * FontUtil.getLineHeight();
            // Shifts the text right so it clears the stock number drawn at x = 30.
            if (World.stockCount > 0) textX += 14;
            Assets.sprites[9].paintList(165, 34, textY - 1, 4);
            // Wrapped text uses a box of near full screen width, because the single-line width
            // measured above no longer applies.
            if (result[0] > 1) width = (GameApp.screenWidth - 30) + 2;
            MathUtil.fillTranslucentRect(g, -1610612736, textX - 6, textY + 0 + 1, width, height);
            FontUtil.drawTextLines(currentText, result, 1, result[0], textX, textY, 20);
        } else if (!World.hintActive) {
        } else if (uiMode == 2 && uiSlot == 0) {
        } else {
            MutableText mainText = FontUtil.getText(69, new MutableText());
            int textX = 39;
            int textY = 78;
            int width = FontUtil.getTextWidth(mainText) + 6;
            int height = FontUtil.getLineHeight();
            if (World.stockCount > 0) textX += 14;
            Assets.sprites[9].paintList(165, 34, textY - 1, 4);
            MathUtil.fillTranslucentRect(g, -1610612736, textX - 6, textY + 0 + 1, width, height);
            FontUtil.drawText(mainText, textX, textY, 6);
        }
    }

}
