package com.ea.game;

import com.ea.sdk.FontUtil;
import com.ea.sdk.Graphics;
import com.ea.sdk.MutableText;

/**
 * HUD renderer — draws the minimap overview with units, entities and
 * grid markers, and the info bar beneath it.
 */
public class HudRenderer implements LayoutConstants {

    // HUD state
    public static int hudTextId = 664;
    public static boolean aiming = false;
    public static boolean enabled = true;
    public static int cursorCell = 0;
    public static int menuDepth; // 1 or 2 selects a marker list, any other value shows the legend

    // Auto-scroll offsets of the two marker lines in the info bar
    public static int autoScrollA1; // first line, list 1
    public static int autoScrollB1; // second line, list 1
    public static int autoScrollA2; // first line, list 2
    public static int autoScrollB2; // second line, list 2
    public static int autoScrollTimerA = 0;
    public static int autoScrollTimerB = 0;
    public static boolean autoScrollEnableA = false;
    public static boolean autoScrollEnableB = false;

    // HUD timers
    public static int animTickForHud;
    public static boolean altWinTimerEnabled = false;
    public static short altWinTimerSeconds = 14;

    // Tick that makes the grid markers blink
    public static int markerBlinkTick;

    // Grid state tracking
    public static byte[] gridConnState = new byte[2];

    /**
     * Draws the minimap overview and the info bar beneath it.
     */
    public static void drawHud(Graphics g, boolean meterA1On, boolean altPromptMode) {
        // One sprite sheet serves every minimap symbol. applyState is called before each draw to
        // set its team state.
        SpriteData sprW = SpriteLoader.sprites[31];

        // --- Compute minimap area ---

        int viewTop = 20;
        // Leaves 10 px on each side. Height keeps 20 px above the map and 100 px below it for the
        // info bar and prompts.
        int viewW = GameApp.screenWidth - 20;
        int viewH = GameApp.screenHeight - 100 - 20;

        int mapPixW = TileMap.collisionWidth;
        int mapPixH = TileMap.collisionHeight;

        // Fit the minimap into the available area with 1000x fixed-point scaling
        int scaleW = (viewW * 1000) / mapPixW;
        int scaleH = (viewH * 1000) / mapPixH;
        int scale = (scaleW <= scaleH) ? scaleW : scaleH;

        int scaledW = (mapPixW * scale) / 1000;
        int scaledH = (mapPixH * scale) / 1000;
        int offsetX = (GameApp.screenWidth - scaledW) / 2;
        int offsetY = viewTop + (viewH - scaledH) / 2;

        g.setClip(offsetX, offsetY, scaledW, scaledH);
        g.drawImage(TileMap.minimapImage, offsetX, offsetY, 0);

        // Full-map scale (computed, not used further)
        int sw;
        int fullScaleW = (viewW * 1000) / TileMap.mapTileWidth;
        int fullScaleH = (viewH * 1000) / TileMap.mapTileHeight;
        if (fullScaleW <= fullScaleH) {
            sw = (viewW * 1000) / TileMap.mapTileWidth;
        } else {
            sw = (viewH * 1000) / TileMap.mapTileHeight;
        }

        MutableText chName = new MutableText("");

        // Grid lines and region labels only in plain mode. Each label is drawn 2 px left of its
        // cell's lower-right corner.
        if (!meterA1On && !altPromptMode) {
            // Draw grid lines (vertical and horizontal thirds)
            g.setColor(36066);
            // Vertical lines
            g.drawLine(scaledW / 3 + offsetX, offsetY, scaledW / 3 + offsetX, offsetY + scaledH);
            g.drawLine(scaledW * 2 / 3 + offsetX, offsetY, scaledW * 2 / 3 + offsetX, offsetY + scaledH);
            // Horizontal lines
            g.drawLine(offsetX, offsetY + scaledH / 3, offsetX + scaledW, offsetY + scaledH / 3);
            g.drawLine(offsetX, offsetY + scaledH * 2 / 3, offsetX + scaledW, offsetY + scaledH * 2 / 3);

            // Label the nine regions
            // Row 1 (top)
            FontUtil.setFont(GameApp.fonts[0]);
            chName = FontUtil.loadText(696, chName);
            FontUtil.drawText(chName, scaledW / 3 + offsetX - 2, offsetY + scaledH / 3 - 0, 40);
            chName = FontUtil.loadText(697, chName);
            FontUtil.drawText(chName, scaledW * 2 / 3 + offsetX - 2, offsetY + scaledH / 3 - 0, 40);
            chName = FontUtil.loadText(698, chName);
            FontUtil.drawText(chName, scaledW + offsetX - 2, offsetY + scaledH / 3 - 0, 40);
            // Row 2 (middle)
            chName = FontUtil.loadText(699, chName);
            FontUtil.drawText(chName, scaledW / 3 + offsetX - 2, offsetY + scaledH * 2 / 3 - 0, 40);
            chName = FontUtil.loadText(700, chName);
            FontUtil.drawText(chName, scaledW * 2 / 3 + offsetX - 2, offsetY + scaledH * 2 / 3 - 0, 40);
            chName = FontUtil.loadText(701, chName);
            FontUtil.drawText(chName, scaledW + offsetX - 2, offsetY + scaledH * 2 / 3 - 0, 40);
            // Row 3 (bottom)
            chName = FontUtil.loadText(702, chName);
            FontUtil.drawText(chName, scaledW / 3 + offsetX - 2, offsetY + scaledH - 0, 40);
            chName = FontUtil.loadText(703, chName);
            FontUtil.drawText(chName, scaledW * 2 / 3 + offsetX - 2, offsetY + scaledH - 0, 40);
            chName = FontUtil.loadText(704, chName);
            FontUtil.drawText(chName, scaledW + offsetX - 2, offsetY + scaledH - 0, 40);
        }

        // --- Draw units on minimap ---

        int colorTeam1;

        if (World.side == 0) {
            colorTeam1 = 16711680;
        } else {
            colorTeam1 = 16751360;
        }

        // -- Units (slots 0-63) --
        for (int s = 0; s < 64; s++) {
            if (World.occupied[s] != 1) continue;
            Unit u = (Unit) World.entities[s];
            if (u.health <= 0) continue;
            if ((u.flags & 0x10) != 0) continue;

            if (GameApp.revealAll && !meterA1On) {
                if (u.team != 0 && !u.visible) continue;
            }

            // World pixels map to minimap pixels by multiplying before dividing, to keep
            // precision. Example: posX 320, scaledW 200, mapPixelWidth 1024 gives 62 px right of
            // offsetX.
            int px = offsetX + (u.posX * scaledW) / TileMap.mapPixelWidth;
            int py = offsetY + (u.posY * scaledH) / TileMap.mapPixelHeight;

            applyState(sprW, u.team);
            int frame;

            if (u.phase == 0) {
                // Standing still
                if (u.type2 == 0xb || u.type2 == 0xc || u.type2 == 0xd || u.type2 == 10 || u.type2 == 0xe) {
                    if (u.team == 0 || u.team == 3) {
                        // Each symbol has two frames 21 apart (3/24, 4/25, 6/27, 14/35, and 1/22,
                        // 5/26, 2/23 below). Side 0 picks the lower one. Teams 0 and 3 follow
                        // World.side; all other teams follow World.altSide.
                        frame = World.side == 0 ? 4 : 25;
                    } else {
                        frame = World.altSide == 0 ? 4 : 25;
                    }
                } else {
                    if (u.team == 0 || u.team == 3) {
                        frame = World.side == 0 ? 3 : 24;
                    } else {
                        frame = World.altSide == 0 ? 3 : 24;
                    }
                }
            } else {
                // Moving — frame follows the heading to the target
                int udx = ((GameEntity) u).params[0] - u.posX;
                int udy = ((GameEntity) u).params[1] - u.posY;
                int dir = GameEntity.frameFromDelta(udx, udy);

                if (u.type2 == 0xb || u.type2 == 0xc || u.type2 == 0xd || u.type2 == 10 || u.type2 == 0xe) {
                    if (u.team == 0 || u.team == 3) {
                        frame = World.side == 0 ? dir + 6 : dir + 27;
                    } else {
                        frame = World.altSide == 0 ? dir + 6 : dir + 27;
                    }
                } else {
                    if (u.team == 0 || u.team == 3) {
                        frame = World.side == 0 ? dir + 14 : dir + 35;
                    } else {
                        frame = World.altSide == 0 ? dir + 14 : dir + 35;
                    }
                }
            }

            // Highlight own units
            if (u.team == 0) {
                if (u.selectedFlag)
                    g.setColor(65280);
                else
                    g.setColor(colorTeam1);

                // lastDir counts down one per draw while it is 0 or more. The ring grows by 2 or 3
                // mod 12. When it reaches -1 the phase and attacking are cleared in the same call.
                // Values below -1 leave the unit untouched.
                if (u.lastDir >= 0) {
                    u.lastDir--;
                    u.animPhase += 2 + (animTickForHud & 1);
                    u.animPhase %= 12;
                    if (!u.attacking) {
                        g.setColor(colorTeam1);
                        int ring = 0;
                        int radius = u.animPhase;
                        while (ring < 2) {
                            // Each ring is four bars of length half, centred at distance half from
                            // the unit. With animPhase 8, ring one has half 4 and ring two has
                            // half 8.
                            int half = radius / 2;
                            for (int line = 0; line < 1; line++) {
                                g.drawLine(px - half / 2, py - half + line, px + half / 2, py - half + line);
                                g.drawLine(px - half / 2, py + half + line, px + half / 2, py + half + line);
                                g.drawLine(px - half + line, py - half / 2, px - half + line, py + half / 2);
                                g.drawLine(px + half + line, py - half / 2, px + half + line, py + half / 2);
                            }
                            ring++;
                            radius += u.animPhase;
                        }
                    }
                    if (animTickForHud < 4) {
                        g.setColor(65280);
                    } else {
                        g.setColor(colorTeam1);
                    }
                }
                if (u.lastDir == -1) {
                    u.animPhase = 0;
                    u.attacking = false;
                }
            }

            if (meterA1On) {
                if (u.team == 0) {
                    sprW.drawFrame(frame, px, py, 0);
                } else {
                    if (u.type2 == 0xb || u.type2 == 0xc || u.type2 == 0xd || u.type2 == 10 || u.type2 == 0xe) {
                        sprW.drawFrame(frame, px, py, 0);
                    }
                }
            } else {
                sprW.drawFrame(frame, px, py, 0);
            }
        }

        // -- Units (slots 64-159) --
        for (int s = 64; s < 160; s++) {
            if (World.occupied[s] != 1) continue;
            Unit2 u2 = (Unit2) World.entities[s];
            if (u2.health <= 0) continue;
            if ((u2.flags & 0x10) != 0) continue;

            // A unit is skipped when revealAll is set and either meterA1On is on or it is a
            // non-own unit that is not active. So with both revealAll and meterA1On set, no unit
            // in slots 64-159 is drawn; the meterA1On branch below only runs while revealAll is
            // off.
            if (!(!GameApp.revealAll || (u2.team == 0 || u2.active) && !meterA1On))
                continue;

            int px = offsetX + (u2.posX * scaledW) / TileMap.mapPixelWidth;
            int py = offsetY + (u2.posY * scaledH) / TileMap.mapPixelHeight;
            applyState(sprW, u2.team);

            if (u2.team == 0) {
                g.setColor(colorTeam1);
                if (u2.hitFlash >= 0) {
                    u2.hitFlash--;
                    // This grows by 0 or 1 per call depending on the tick's parity, so this ring
                    // expands more slowly than the one in slots 0-63.
                    u2.idleCounter += animTickForHud % 2;
                    u2.idleCounter %= 12;
                    if (!u2.hurt) {
                        // Selection crosshair
                        int ring = 0;
                        int radius = u2.idleCounter;
                        while (ring < 2) {
                            int half = radius / 2;
                            g.drawLine(px - half / 2, py - half, px + half / 2, py - half);
                            g.drawLine(px - half / 2, py + half, px + half / 2, py + half);
                            g.drawLine(px - half, py - half / 2, px - half, py + half / 2);
                            g.drawLine(px + half, py - half / 2, px + half, py + half / 2);
                            ring++;
                            radius += u2.idleCounter;
                        }
                    }
                    if (animTickForHud < 4) {
                        g.setColor(65280);
                    } else {
                        g.setColor(colorTeam1);
                    }
                }
                if (u2.hitFlash == -1) {
                    u2.idleCounter = 0;
                    u2.hurt = false;
                }
            }
            // Variant 0 uses frame 1, others 22; team 2 always uses frame 0.
            int frameG = u2.variant == 0 ? 1 : 22;
            if (u2.team == 2) frameG = 0;
            if (meterA1On) {
                if (u2.team == 0) {
                    sprW.drawFrame(frameG, px, py, 0);
                }
            } else {
                sprW.drawFrame(frameG, px, py, 0);
            }
        }

        // -- Entities of type 13 (slots 160-445) --
        for (int s = 160; s < 446; s++) {
            if (World.occupied[s] != 1) continue;
            GameEntity bldg = World.entities[s];
            if (bldg.type != 0xd) continue;
            // Only entities in states 0, 2 or 3 are shown, and state 2 only while params[3] is
            // positive.
            if (bldg.params[0] != 0 && bldg.params[0] != 3
                    && bldg.params[0] != 2) continue;
            if (bldg.params[0] == 2 && bldg.params[3] <= 0) continue;

            int frameB = 0;
            // Default state for the entity; owners 0 and 1 override it below.
            applyState(sprW, (byte) 0);
            int px = offsetX + (bldg.posX * scaledW) / TileMap.mapPixelWidth;
            int py = offsetY + (bldg.posY * scaledH) / TileMap.mapPixelHeight;

            if (bldg.params[1] == 0) {
                applyState(sprW, (byte) bldg.params[1]);
                frameB = World.side == 0 ? 5 : 26;
            } else if (bldg.params[1] == 1 && World.isOpenAt(bldg.posX, bldg.posY)) {
                applyState(sprW, (byte) bldg.params[1]);
                frameB = World.altSide == 0 ? 5 : 26;
            }

            if (meterA1On) {
                if (bldg.params[1] == 0) {
                    sprW.drawFrame(frameB, px, py, 0);
                } else {
                    // Under meterA1On, anything not owned by 0 is drawn with frame 0 whatever
                    // frameB was.
                    sprW.drawFrame(0, px, py, 0);
                }
            } else {
                sprW.drawFrame(frameB, px, py, 0);
            }
        }

        // -- Grid markers (blink when meterA1On is set) --
        if (markerBlinkTick % 14 != 0 && meterA1On || !meterA1On) {
            for (int s = 0; s < 10; s++) {
                if (!Grid.isUsed(s)) continue;

                int gridAnchorX = Grid.getField(s, 4);
                int gridAnchorY = Grid.getField(s, 5);

                int px, py;
                // Field 3 zero pins the marker to its anchor. Otherwise it follows the entity
                // whose id is field 6, and falls back to the anchor if that entity is not found.
                if (Grid.getField(s, 3) == 0) {
                    px = offsetX + (gridAnchorX * scaledW) / TileMap.mapPixelWidth;
                    py = offsetY + (gridAnchorY * scaledH) / TileMap.mapPixelHeight;
                } else {
                    GameEntity tu = World.findEntity(-1, Grid.getField(s, 6));
                    if (tu != null) {
                        px = offsetX + (tu.posX * scaledW) / TileMap.mapPixelWidth;
                        py = offsetY + (tu.posY * scaledH) / TileMap.mapPixelHeight;
                    } else {
                        px = offsetX + (gridAnchorX * scaledW) / TileMap.mapPixelWidth;
                        py = offsetY + (gridAnchorY * scaledH) / TileMap.mapPixelHeight;
                    }
                }

                int menuIdx = Grid.getField(s, 8);
                int actionType = Grid.getField(s, 7);
                int markerFlags = 0;
                // Markers within 30 px of the minimap top use draw flags 3 instead of 0.
                if ((py - offsetY) < 0x1e) {
                    markerFlags = 3;
                }
                // A marker shows only while menuDepth selects its list. Action type 1 always
                // shows; other types show only under meterA1On.
                if (menuIdx == 0 && menuDepth == 1) {
                    if (actionType == 1 || meterA1On) {
                        sprW.drawFrame(43, px, py, markerFlags);
                    }
                } else if (menuIdx == 1 && menuDepth == 2) {
                    if (actionType == 1 || meterA1On) {
                        sprW.drawFrame(45, px, py, markerFlags);
                    }
                }
            }
        }

        // --- Camera viewport indicator ---
        g.setClip(offsetX, offsetY, scaledW, scaledH);
        int camViewX = (Camera.camX * scaledW) / TileMap.mapPixelWidth;
        int camViewY = (Camera.camY * scaledH) / TileMap.mapPixelHeight;
        // The width is taken as the difference of the two mapped edges, not as playWidth scaled
        // alone, so the rectangle's edges round the same way as the unit positions mapped by the
        // same formula.
        int camViewW = ((Camera.camX + GameApp.playWidth) * scaledW) / TileMap.mapPixelWidth - camViewX;
        int camViewH = ((Camera.camY + GameApp.playHeight) * scaledH) / TileMap.mapPixelHeight - camViewY;

        g.setColor(65535);
        if (!meterA1On && !altPromptMode) {
            g.drawRect(offsetX + camViewX, offsetY + camViewY, camViewW, camViewH);
        }

        // --- Blinking frame around the region under the cursor ---
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        if (aiming) {
            int cellX = 0, cellY = 0;
            // Cells 1-9 run left to right, top to bottom. Any other cursorCell leaves both at 0,
            // so the frame lands on the top-left cell.
            switch (cursorCell) {
                case 1: cellX = 0;                             cellY = 0;                                break;
                case 2: cellX = scaledW / 3;                   cellY = 0;                                break;
                case 3: cellX = (scaledW * 2) / 3;             cellY = 0;                                break;
                case 4: cellX = 0;                             cellY = scaledH / 3;                      break;
                case 5: cellX = scaledW / 3;                   cellY = scaledH / 3;                      break;
                case 6: cellX = (scaledW * 2) / 3;             cellY = scaledH / 3;                      break;
                case 7: cellX = 0;                             cellY = (scaledH * 2) / 3;                break;
                case 8: cellX = scaledW / 3;                   cellY = (scaledH * 2) / 3;                break;
                case 9: cellX = (scaledW * 2) / 3;             cellY = (scaledH * 2) / 3;                break;
                default: break;
            }
            g.setColor(65535);
            if ((GameApp.frameTick % 2) == 0) {
                g.drawRect(cellX + offsetX, cellY + offsetY, scaledW / 3, scaledH / 3);
            }
        }

        // Prompt text with the lower left region blinking
        if (!altWinTimerEnabled && !World.commandReady && World.barVisible) {
            FontUtil.setFont(GameApp.fonts[0]);
            chName = FontUtil.loadText(141, chName);
            FontUtil.drawText(chName, GameApp.screenWidth / 2, 10, 3);
            int cellX = 0;
            // The bottom-left cell, the same cell as cursorCell 7.
            int cellY = (scaledH * 2) / 3;
            g.setColor(65535);
            if ((GameApp.frameTick % 2) == 0) {
                g.drawRect(cellX + offsetX, cellY + offsetY, scaledW / 3, scaledH / 3);
            }
        }

        // --- Minimap frame ---
        g.setColor(36066);
        // The frame sits one pixel outside the scaled area on every side, so it never covers map
        // pixels.
        g.fillRect(offsetX - 1, offsetY - 1, scaledW + 2, 1);
        g.fillRect(offsetX + scaledW, offsetY - 1, 1, scaledH + 2);
        g.fillRect(offsetX - 1, offsetY + scaledH, scaledW + 2, 1);
        g.fillRect(offsetX - 1, offsetY - 1, 1, scaledH + 2);

        // --- Info bar background + border ---
        int barY = offsetY + scaledH;
        g.setClip(offsetX, barY, scaledW, 65);
        // Eight-pixel tiles. scaledW/8 + 1 columns cover a partial last column (200 gives 26
        // columns, 208 px), and 9 rows give 72 px for a 65 px bar. The clip trims the overshoot.
        for (int tilex = 0; tilex < (scaledW / 8) + 1; tilex++) {
            for (int tiley = 0; tiley < 9; tiley++) {
                SpriteLoader.sprites[9].drawFrame(136, offsetX + tilex * 8, barY + tiley * 8, 0);
            }
        }
        // The clip is widened by one pixel each way so the border drawn at barY-1, 66 high, is not
        // cut off.
        g.setClip(offsetX - 1, barY - 1, scaledW + 2, 67);
        g.drawRect(offsetX - 1, barY - 1, scaledW + 1, 66);

        // --- Info bar contents ---
        g.setClip(offsetX, barY, scaledW, 65);
        FontUtil.setFont(GameApp.fonts[0]);

        switch (menuDepth) {
            case 1: {
                // List 1 markers with auto-scrolling labels
                int textY = barY;
                MutableText ch = FontUtil.loadText(661, chName);
                FontUtil.drawText(ch, offsetX + 8, textY, 0);
                textY += 14;
                FontUtil.setFont(GameApp.fonts[4]);

                int drawnCt = 0;
                // At most two labels, taken from used slots in list 0 that have a non-negative
                // string index.
                for (int i = 0; i < 10 && drawnCt < 2; i++) {
                    // Reset each pass because the label clip set below is narrower.
                    g.setClip(offsetX, barY, scaledW, 65);
                    if (!Grid.isUsed(i)) continue;
                    if (Grid.getField(i, 8) != 0) continue;
                    int strIdx = Grid.getField(i, 1);
                    if (strIdx < 0) continue;

                    int iconX = offsetX + 8;
                    if (Grid.getField(i, 7) == 2) {
                        sprW.drawFrame(53, iconX, textY + 11, 0);
                    } else {
                        sprW.drawFrame(50, iconX, textY + 11, 0);
                    }
                    iconX += 8;

                    // Draw label with auto-scroll for long text
                    ch = FontUtil.loadText(strIdx, ch);
                    // The 16 covers the 8 px margin and the 8 px icon in front of the text.
                    int textWidth = FontUtil.textWidth(ch) + 16;
                    // A scroll starts only when the label is wider than the bar, that line's
                    // offset is zero and its timer has run out. The offset starts at the full
                    // overflow and the timer at 28. This method never counts either of them down.
                    if (textWidth > scaledW && (drawnCt == 0 && autoScrollA1 == 0 && autoScrollTimerA <= 0
                            || drawnCt == 1 && autoScrollB1 == 0 && autoScrollTimerB <= 0)) {
                        int overflow = textWidth - scaledW;
                        if (drawnCt == 0) autoScrollEnableA = true;
                        else autoScrollEnableB = true;
                        if (drawnCt == 0) {
                            autoScrollA1 = overflow;
                            autoScrollTimerA = 28;
                        } else {
                            autoScrollB1 = overflow;
                            autoScrollTimerB = 28;
                        }
                    }

                    int scrollBase = 0;
                    if (drawnCt == 0) {
                        // The shift grows as the offset falls. With textWidth 260 and scaledW 200
                        // the overflow is 60: an offset of 60 gives shift 0, 20 gives 40, and 0
                        // gives the full 60.
                        if (autoScrollEnableA) scrollBase = textWidth - scaledW - autoScrollA1;
                    } else if (autoScrollEnableB) {
                        scrollBase = textWidth - scaledW - autoScrollB1;
                    }

                    // The clip starts after the icon and ends at the bar's right edge, so scrolled
                    // text never draws over the icon.
                    g.setClip(iconX, barY, scaledW - 16, 65);
                    FontUtil.drawText(ch, iconX - scrollBase, textY + 2, 0);
                    textY += 14;
                    drawnCt++;
                }

                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                if (altPromptMode) {
                    drawPrompt(FontUtil.loadText(4, AltPrompt.buffer), false, 0, true, true, 0);
                    // In altPromptMode the second prompt is left out while hudTextId is 665.
                    if (hudTextId != 665) {
                        drawPrompt(FontUtil.loadText(5, AltPrompt.buffer), true, 0, true, true, 0);
                    }
                } else {
                    if (meterA1On) {
                        drawPrompt(FontUtil.loadText(5, GameApp.textBuffer), true, 0, true, true, 0);
                    } else {
                        drawPrompt(FontUtil.loadText(4, GameApp.textBuffer), true, 0, true, true, 0);
                    }
                    drawPrompt(FontUtil.loadText(7, GameApp.textBuffer), false, 0, true, true, 0);
                }

                if (!World.inBuild && World.selectionActive && World.commandReady) {
                    if (enabled) {
                        g.setColor(65535);
                        g.drawRect(offsetX - 1, barY - 1, scaledW + 1, 66);
                        g.setColor(16777215);
                    } else {
                        g.setColor(16711680);
                    }
                }

                if (!meterA1On && !altPromptMode) {
                    drawCenteredText(g, FontUtil.loadText(hudTextId, GameApp.textBuffer), 0);
                }
                break;
            }

            case 2: {
                // List 2 markers with auto-scrolling labels
                int textY = barY;
                MutableText ch = FontUtil.loadText(662, chName);
                FontUtil.drawText(ch, offsetX + 8, textY, 0);
                textY += 14;
                FontUtil.setFont(GameApp.fonts[4]);

                int drawnCt = 0;
                for (int i = 0; i < 10 && drawnCt < 2; i++) {
                    g.setClip(offsetX, barY, scaledW, 65);
                    if (!Grid.isUsed(i)) continue;
                    if (Grid.getField(i, 8) != 1) continue;
                    int strIdx = Grid.getField(i, 1);
                    if (strIdx < 0) continue;

                    int iconX = offsetX + 8;
                    if (Grid.getField(i, 7) == 2) {
                        sprW.drawFrame(53, iconX, textY + 11, 0);
                    } else {
                        sprW.drawFrame(51, iconX, textY + 11, 0);
                    }
                    iconX += 8;

                    ch = FontUtil.loadText(strIdx, ch);
                    int textWidth = FontUtil.textWidth(ch) + 16;
                    // The timers and enable flags are shared with list 1, and only the offsets are
                    // per list. A scroll started in one list holds off a new start in the other
                    // until its timer runs out.
                    if (textWidth > scaledW && (drawnCt == 0 && autoScrollA2 == 0 && autoScrollTimerA <= 0
                            || drawnCt == 1 && autoScrollB2 == 0 && autoScrollTimerB <= 0)) {
                        int overflow = textWidth - scaledW;
                        if (drawnCt == 0) autoScrollEnableA = true;
                        else autoScrollEnableB = true;
                        if (drawnCt == 0) {
                            autoScrollA2 = overflow;
                            autoScrollTimerA = 28;
                        } else {
                            autoScrollB2 = overflow;
                            autoScrollTimerB = 28;
                        }
                    }

                    int scrollBase = 0;
                    if (drawnCt == 0) {
                        if (autoScrollEnableA) scrollBase = textWidth - scaledW - autoScrollA2;
                    } else if (autoScrollEnableB) {
                        scrollBase = textWidth - scaledW - autoScrollB2;
                    }

                    g.setClip(iconX, barY, scaledW - 16, 65);
                    FontUtil.drawText(ch, iconX - scrollBase, textY + 2, 0);
                    textY += 14;
                    drawnCt++;
                }

                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                if (altPromptMode) {
                    drawPrompt(FontUtil.loadText(4, AltPrompt.buffer), false, 0, true, true, 0);
                    drawPrompt(FontUtil.loadText(5, AltPrompt.buffer), true, 0, true, true, 0);
                } else {
                    if (meterA1On) {
                        drawPrompt(FontUtil.loadText(5, GameApp.textBuffer), true, 0, true, true, 0);
                    } else {
                        drawPrompt(FontUtil.loadText(4, GameApp.textBuffer), true, 0, true, true, 0);
                    }
                    drawPrompt(FontUtil.loadText(7, GameApp.textBuffer), false, 0, true, true, 0);
                }

                // Highlight the bar for a limited number of frames
                if (altWinTimerSeconds > 0 && altWinTimerEnabled && !World.inBuild && World.selectionActive) {
                    // This counts down once per drawHud call, not once per second. From its
                    // initial 14 the highlight shows for 14 draws, then the timer switches itself
                    // off. Nothing here sets it back.
                    altWinTimerSeconds--;
                    if (enabled) {
                        g.setColor(65535);
                        g.drawRect(offsetX - 1, barY - 1, scaledW + 1, 66);
                        g.setColor(16777215);
                    } else {
                        g.setColor(16711680);
                    }
                    if (altWinTimerSeconds == 0) {
                        altWinTimerEnabled = false;
                    }
                }

                if (!meterA1On && !altPromptMode) {
                    drawCenteredText(g, FontUtil.loadText(665, GameApp.textBuffer), 0);
                }
                break;
            }

            default: {
                // Legend of the minimap symbols
                int textY = barY;
                int textX = offsetX + 8;
                MutableText ch = FontUtil.loadText(780, chName);
                FontUtil.drawText(ch, textX, textY, 0);
                textY += 15;
                FontUtil.setFont(GameApp.fonts[4]);
                sprW.drawFrame(47, textX + 7, textY + 7, 0);
                textX += 22;
                ch = FontUtil.loadText(770, ch);
                FontUtil.drawText(ch, textX, textY - 1, 0);
                textY += 15;
                textX = offsetX + 8;
                sprW.drawFrame(48, textX + 7, textY + 7, 0);
                textX += 22;
                ch = FontUtil.loadText(767, ch);
                FontUtil.drawText(ch, textX, textY - 1, 0);
                textY += 15;
                textX = offsetX + 8;
                sprW.drawFrame(49, textX + 7, textY + 7, 0);
                textX += 22;
                ch = FontUtil.loadText(771, ch);
                FontUtil.drawText(ch, textX, textY - 1, 0);

                // Second column
                int colX = offsetX + (scaledW >> 1) + 8;
                int colY = barY + 15;
                int upperIcon = 2;
                int lowerIcon = 23;
                // Side 1 swaps the two icons so the upper row stays in the player's own frame
                // bank.
                if (World.side == 1) {
                    upperIcon = 23;
                    lowerIcon = 2;
                }
                sprW.drawFrame(upperIcon, colX + 7, colY + 7, 0);
                colX += 14;
                ch = FontUtil.loadText(772, ch);
                FontUtil.drawText(ch, colX, colY - 1, 0);
                colY += 15;
                colX = offsetX + (scaledW >> 1) + 8;
                sprW.drawFrame(lowerIcon, colX + 7, colY + 7, 0);
                colX += 14;
                ch = FontUtil.loadText(773, ch);
                FontUtil.drawText(ch, colX, colY - 1, 0);
                colY += 15;
                colX = offsetX + (scaledW >> 1) + 8;
                sprW.drawFrame(52, colX + 7, colY + 7, 0);
                colX += 14;
                FontUtil.drawText(FontUtil.loadText(774, ch), colX, colY - 1, 0);

                g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                if (meterA1On) {
                    drawPrompt(FontUtil.loadText(5, GameApp.textBuffer), true, 0, true, true, 0);
                } else {
                    drawPrompt(FontUtil.loadText(4, GameApp.textBuffer), true, 0, true, true, 0);
                }
                drawPrompt(FontUtil.loadText(7, GameApp.textBuffer), false, 0, true, true, 0);

                if (!meterA1On) {
                    drawCenteredText(g, FontUtil.loadText(663, GameApp.textBuffer), 0);
                }
                break;
            }
        }
    }
}
