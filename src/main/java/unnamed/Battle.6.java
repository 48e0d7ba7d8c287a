/*
 * Draws the battle screen's HUD and holds its small state machine: a wrapped text panel, a fixed
 * footer box, a minimap, header and status counters, and a tooltip, all built from frames of
 * sprite bank 9 and direct canvas calls. Drawing and state share static fields. tickFrame advances
 * frameIndex, sets drawMode to 1 and counts down cooldown. drawBoard reads frameIndex to blink
 * colors, uses drawMode to choose what it draws, and can reset cooldown to 70. setMode switches
 * currentState, undoing the old state's camera settings before it sets up the new state, and
 * enqueueSample keeps the last immediate request plus two alternating queued ones.
 */
package unnamed;

public final class Battle implements LayoutConstants {

    /**
     * drawSelection suppresses the target hint when this is 2 while currentState is 0.
     */
    public static int mode = 0;
    private static int yOffset = 0;

    /**
     * State that setMode switches between; only 0, 1 and 2 have entry or exit actions.
     */
    public static int currentState;
    private static int bonusScore = 0;
    public static int bannerStep = 0;

    public static int tickCount;
    public static boolean dirty = false;

    /**
     * Set to 14 when setMode enters state 1.
     */
    private static int pulseCounter = 0;
    /**
     * drawHeader shows cursorX / 14 whenever this is positive, e.g. 42 displays 3.
     */
    public static int cursorX = 0;

    /**
     * Read as entries[activeRow][cursorPos[activeRow]] when setMode checks the cost of entering
     * state 1.
     */
    public static byte[][] entries;
    /**
     * tileC, rowWidth, gold, offsetX and offsetY are all loaded from the GameWorld entry at
     * focusIndex when setMode enters state 2.
     */
    private static int tileC;
    private static int rowWidth;
    private static int animTick = 0;
    private static byte[] gold = null;

    private static boolean active = false;

    /**
     * Set to 70 by drawBoard when a unit's cooldownTimer is at exactly 0 as its marker is drawn,
     * and lowered by one per tickFrame; while positive, no spin markers are drawn.
     */
    private static int cooldown = 0;
    /**
     * savedX and savedY are passed to Camera.restorePosition when setMode leaves state 1.
     */
    private static int savedX = 0;
    private static int savedY = 0;
    private static int offsetY;
    private static int offsetX;
    /**
     * One column index per row, selected by activeRow.
     */
    public static byte[] cursorPos = new byte[2];
    public static int refillMode = 0;
    /**
     * Bit value 2 must be set for drawStatus to draw anything past the supply and energy counters.
     */
    public static int activeFlags;
    /**
     * Cycles 0..7 through tickFrame; drawBoard alternates colors on frameIndex < 4 and on its
     * parity.
     */
    private static int frameIndex;

    /**
     * 0, 2, 3 and 4 make drawBoard draw fixed patterns; any other value, such as the 1 set by
     * tickFrame, draws the live minimap.
     */
    public static int drawMode;
    public static int focusIndex;
    /**
     * Toggles between 0 and 1 and selects which half of queue the next queued sample fills.
     */
    private static int activeTab;
    /**
     * When true, drawStatus adds the two bid boxes.
     */
    public static boolean isMuted = false;

    public static int activeRow = 0;

    /**
     * lastPage, nextTargetX and lastSlot hold only the most recent immediate request from
     * enqueueSample.
     */
    private static int lastPage;
    private static int nextTargetX;

    private static int lastSlot;

    /**
     * Two triples of (slot, targetX, page): indices 0..2 for activeTab 0 and 3..5 for activeTab 1.
     */
    private static int[] queue = new int[6];
    /**
     * Tooltip text that drawSelection shows, but only while menuCursor is positive.
     */
    private static TextBuffer currentMenu;
    private static int menuCursor;

    /**
     * playerOneBid and colCursor are the numbers printed in the upper and lower bid boxes of
     * drawStatus.
     */
    public static byte playerOneBid;
    public static byte colCursor;

    /**
     * Picks an indicator frame: state 1 gives frame 1 only when currentSide equals activeSide;
     * state 0, state 1 on the other side, and any other state all give frame 0.
     */
    private static void setIndicator(Animation indicator, byte state) {
        int frame = 0;
        if (state == 0) {
            frame = 0;
        } else if (state == 1) {
            if (unnamed.GameWorld.currentSide != unnamed.GameWorld.activeSide) {
                frame = 0;
            } else {
                frame = 1;
            }
        }
        indicator.setIndicatorState(frame);
    }

    /**
     * Draws label in a framed box at the top left, then the banded area below it and two
     * full-width rules at y 38 and 267.
     */
    private static void drawPanel(Canvas canvas, TextBuffer label) {
        Menu.setFont(unnamed.Game.imageCache[0]);
        unnamed.SpriteBank.sprites[9].drawSprite(138, 0, 4, 0);
        // The box width is the text width clamped to 80..125: a width of 150 gives 125, a width of
        // 40 gives 80.
        int panelWidth = Menu.measureWidth(label) > 125 ? 125 : Menu.measureWidth(label);
        if (panelWidth < 80) {
            panelWidth = 80;
        }
        // wrapLines fills the array, which is stored back into Palette.wrappedLines; element 0 is
        // the line count used for the box height below, lineHeight * lines + 4.
        Palette.wrappedLines = Menu.wrapLines(label, Palette.wrappedLines, panelWidth, (short) 124);
        // Clips to the interior and tiles sprite 137 on a 17-pixel grid; the +1 in each loop bound
        // covers the remainder and the clip trims the overflow, e.g. width 100 gives 104 / 17 + 1
        // = 7 tiles, 119 px cut to 104.
        canvas.setClip(32, 2, panelWidth + 4, Menu.getLineHeight() * Palette.wrappedLines[0] + 4);
        for (int row = 0; row < (panelWidth + 4) / 17 + 1; row++) {
            for (int col = 0; col < (Menu.getLineHeight() * Palette.wrappedLines[0] + 4) / 17 + 1; col++) {
                unnamed.SpriteBank.sprites[9].drawSprite(137, 32 + row * 17, 2 + col * 17, 0);
            }
        }
        // The clip grows 4 px in height so the 6-px edge pieces for the top (y 0) and bottom
        // border fit; starting at -1 covers the left end.
        canvas.setClip(32, 0, panelWidth + 4, Menu.getLineHeight() * Palette.wrappedLines[0] + 4 + 4);
        for (int row = -1; row < (panelWidth + 4) / 6 + 2; row++) {
            unnamed.SpriteBank.sprites[9].drawSprite(142, 32 + row * 6, 0, 0);
            unnamed.SpriteBank.sprites[9].drawSprite(142, 32 + row * 6, 2 + (Menu.getLineHeight() * Palette.wrappedLines[0] + 4) + 2, 2);
        }
        // Widened by 4 px instead to fit the side edges at x 30 and just right of the interior.
        canvas.setClip(30, 2, panelWidth + 4 + 4, Menu.getLineHeight() * Palette.wrappedLines[0] + 4);
        for (int row = -1; row < (Menu.getLineHeight() * Palette.wrappedLines[0] + 4) / 6 + 2; row++) {
            unnamed.SpriteBank.sprites[9].drawSprite(142, 30, 2 + row * 6, 7);
            unnamed.SpriteBank.sprites[9].drawSprite(142, 32 + (panelWidth + 4) + 2, 2 + row * 6, 4);
        }
        // Text is centred on the middle of the box, 32 + width / 2 + 2.
        Menu.drawWrapped(label, Palette.wrappedLines, 1, Palette.wrappedLines[0], 32 + panelWidth / 2 + 2, 4, 1);
        // The clip is reset before the corner pieces because they lie outside both edge clips.
        canvas.setClip(0, 0, unnamed.Game.screenWidth, unnamed.Game.screenHeight);
        unnamed.SpriteBank.sprites[9].drawSprite(143, 32, 0, 1);
        unnamed.SpriteBank.sprites[9].drawSprite(143, 30, 2 + (Menu.getLineHeight() * Palette.wrappedLines[0] + 4), 6);
        unnamed.SpriteBank.sprites[9].drawSprite(143, panelWidth + 32 + 4, 0, 0);
        unnamed.SpriteBank.sprites[9].drawSprite(143, panelWidth + 32 + 4, 2 + (Menu.getLineHeight() * Palette.wrappedLines[0] + 4) + 2, 2);
        // Six 48-px rows of sprite 144 cover 288 px, clipped to the 225-px band starting at y 40.
        canvas.setClip(0, 40, unnamed.Game.screenWidth, 225);
        for (int row = 0; row < 6; row++) {
            unnamed.SpriteBank.sprites[9].drawSprite(144, 0, 40 + row * 48, 0);
        }
        canvas.setClip(0, 0, unnamed.Game.screenWidth, unnamed.Game.screenHeight);
        for (int row = -1; row < (unnamed.Game.screenWidth + 4) / 6 + 2; row++) {
            unnamed.SpriteBank.sprites[9].drawSprite(142, row * 6, 38, 0);
            unnamed.SpriteBank.sprites[9].drawSprite(142, row * 6, 267, 2);
        }
    }

    /**
     * Builds the same kind of framed box as drawPanel, but at a fixed spot: x 26, y 275, 129 wide
     * and one text line plus 4 tall; every 0 * lineHeight term adds nothing.
     */
    private static void drawFrame(Canvas canvas, int frame) {
        Menu.setFont(unnamed.Game.imageCache[0]);
        unnamed.SpriteBank.sprites[9].drawSprite(138, 200, 275 + (0 * Menu.getLineHeight() >> 1), 0);
        canvas.setClip(26, 275, 129, Menu.getLineHeight() + 4 + 0 * Menu.getLineHeight());
        // Eight 17-px columns give 136 px, enough to cover the 129-px width under the clip.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < (Menu.getLineHeight() + 4 + 0 * Menu.getLineHeight()) / 17 + 1; col++) {
                unnamed.SpriteBank.sprites[9].drawSprite(137, 26 + row * 17, 275 + col * 17, 0);
            }
        }
        canvas.setClip(26, 273, 129, Menu.getLineHeight() + 4 + 4 + 0 * Menu.getLineHeight());
        // Edge pieces from -1 to 22 run from x 20 to past the right edge of the box, and the clip
        // trims them.
        for (int row = -1; row < 23; row++) {
            unnamed.SpriteBank.sprites[9].drawSprite(142, 26 + row * 6, 273, 0);
            unnamed.SpriteBank.sprites[9].drawSprite(142, 26 + row * 6, 275 + (Menu.getLineHeight() + 4 + 0 * Menu.getLineHeight()) + 2, 2);
        }
        canvas.setClip(24, 275, 133, Menu.getLineHeight() + 4 + 0 * Menu.getLineHeight());
        for (int row = -1; row < (Menu.getLineHeight() + 4 + 0 * Menu.getLineHeight()) / 6 + 2; row++) {
            unnamed.SpriteBank.sprites[9].drawSprite(142, 24, 275 + row * 6, 7);
            unnamed.SpriteBank.sprites[9].drawSprite(142, 157, 275 + row * 6, 4);
        }
        canvas.setClip(0, 0, unnamed.Game.screenWidth, unnamed.Game.screenHeight);
        unnamed.SpriteBank.sprites[9].drawSprite(143, 26, 273, 1);
        unnamed.SpriteBank.sprites[9].drawSprite(143, 24, 275 + (Menu.getLineHeight() + 4 + 0 * Menu.getLineHeight()), 6);
        unnamed.SpriteBank.sprites[9].drawSprite(143, 155, 273, 0);
        unnamed.SpriteBank.sprites[9].drawSprite(143, 155, 275 + (Menu.getLineHeight() + 4 + 0 * Menu.getLineHeight()) + 2, 2);
        canvas.setClip(0, 0, unnamed.Game.screenWidth, unnamed.Game.screenHeight);
    }

    /**
     * Called once per tick: cycles frameIndex through 0..7, forces the live minimap mode, and
     * counts cooldown down without going below 0.
     */
    private static void tickFrame() {
        frameIndex = ++frameIndex % 8;
        drawMode = 1;
        if (cooldown > 0) {
            cooldown--;
        }
    }

    /**
     * Draws the minimap background, then either a fixed pattern chosen by drawMode or live markers
     * scaled into the 52 x 42 area that starts at (11, 4).
     */
    private static void drawBoard(Canvas canvas) {
        int i;
        Animation sprite = unnamed.SpriteBank.sprites[9];
        sprite.drawSprite(0, 0, 0, 0);
        int brownColor = 0;
        int baseY = 0;
        int baseX = 0;
        int greenColor = 65280;
        int redColor = 16711680;
        // A small diamond drawn around the point (37, 25).
        if (drawMode == 0) {
            int brightness = 0;
            int darkness = 0;
            canvas.setColor(4194304);
            canvas.drawLine(35, 25, 37, 23);
            canvas.drawLine(36, 25, 37, 24);
            canvas.drawLine(35, 25, 37, 27);
            canvas.drawLine(36, 25, 37, 26);
            canvas.drawLine(39, 25, 37, 23);
            canvas.drawLine(38, 25, 37, 24);
            canvas.drawLine(39, 25, 37, 27);
            canvas.drawLine(38, 25, 37, 26);
            canvas.drawLine(37, 25, 37, 25);
            return;
        }
        // Two double horizontal lines, at rows 8 to 9 and 38 to 39, spanning x 11 to 63.
        if (drawMode == 3) {
            int brightness2 = 0;
            int darkness2 = 0;
            canvas.setColor(14671839);
            canvas.drawLine(11, 9, 63, 9);
            canvas.drawLine(11, 8, 63, 8);
            canvas.drawLine(11, 39, 63, 39);
            canvas.drawLine(11, 38, 63, 38);
            return;
        }
        if (drawMode == 2) {
            // random noise lines with alternating light and dark segments
            for (i = 0; i < unnamed.Fonts.nextRandom(20); i++) {
                int i5 = unnamed.Fonts.nextRandomRange(6, 46);
                for (int i6 = 0; i6 < unnamed.Fonts.nextRandomRange(1, 4); i6++) {
                    int lineY = i5 + i6 - 2;
                    int step = 0;
                    int headLength = unnamed.Fonts.nextRandom(6);
                    int color;
                    if (unnamed.Fonts.nextRandom(2) == 1) {
                        color = 14671839;
                    } else {
                        color = 2105376;
                    }
                    canvas.setColor(color);
                    canvas.drawLine(11, lineY, 11 + headLength, lineY);
                    // The two possible colors are bitwise complements, so XOR with 0xFFFFFF turns
                    // one into the other and each segment alternates.
                    int altColor = color ^ 0xFFFFFF;
                    int x;
                    for (x = headLength + 11; x < 63; x += step) {
                        step = unnamed.Fonts.nextRandomRange(2, 6);
                        canvas.setColor(altColor);
                        canvas.drawLine(x, lineY, x + step, lineY);
                        altColor ^= 0xFFFFFF;
                    }
                    // x has passed 63, so lastX is where the final segment began; the line from
                    // there to 63 is redrawn in the next alternated color.
                    int lastX = x - step;
                    canvas.drawLine(lastX, lineY, lastX + (63 - lastX), lineY);
                }
            }
            return;
        }
        if (drawMode == 4) {
            return;
        }
        int deT = 0;
        int numObjects = 0;

        // Entity slots 0..63 hold units, 64..159 projectiles and 160..453 the zone actors handled
        // further down.
        for (i = 0; i < 64; i++) {
            if (unnamed.GameWorld.occupied[i] == 1) {
                unnamed.Unit unit = (unnamed.Unit) unnamed.GameWorld.entities[i];
                // Skips units with no health or with status bit 16 set; in autoMode only owner 0
                // units and visible units are shown.
                if (unit.health > 0 && !((unit.statusFlags & 16) > 0)) {
                    if (!unnamed.Game.autoMode || unit.owner == 0 || unit.isVisible) {
                        int cellMatrixWidth = 52;
                        int cellMatrixHeight = 42;
                        // World position is scaled to minimap pixels, multiplying before dividing
                        // to keep precision: posX = tileWidth / 2 maps to 11 + 26 = 37.
                        int cellCenterX = 11 + (unit.posX * cellMatrixWidth) / unnamed.Rules.tileWidth;
                        int cellCenterY = 4 + (((unnamed.Actor) unit).posY * cellMatrixHeight) / unnamed.Rules.tileHeight;
                        if (unit.owner == 0) {
                            if (!unit.isGuarded) {
                                canvas.setColor(greenColor);
                            } else {
                                canvas.setColor(65280);
                            }
                            // A non-negative cooldownTimer counts down on every draw while
                            // spinAngle steps 2 or 3 (by frameIndex parity) modulo 12.
                            if (unit.cooldownTimer >= 0) {
                                unit.cooldownTimer--;
                                unit.spinAngle += 2 + (frameIndex & 1);
                                unit.spinAngle %= 12;
                                // Once the unit is inside the camera view, isSpinning stays true
                                // until the timer hits -1, and it suppresses the marker.
                                if (unit.posX > unnamed.Camera.cameraX && unit.posX < unnamed.Camera.cameraX + unnamed.Game.viewWidth && ((unnamed.Actor) unit).posY > unnamed.Camera.cameraY && ((unnamed.Actor) unit).posY < unnamed.Camera.cameraY + unnamed.Game.viewHeight) {
                                    unit.isSpinning = true;
                                }
                                // deT allows only one marker per frame, shared with the projectile
                                // loop, and none are drawn while cooldown runs.
                                if (!unit.isSpinning && deT == 0 && cooldown <= 0) {
                                    canvas.setColor(greenColor);
                                    // Four rings whose half-size L is k / 2, with k growing by
                                    // spinAngle; with spinAngle 6, L is 3, 6, 9, 12 and ring
                                    // thickness (2 + 2j) * 6 / 12 is 1, 2, 3, 4 lines.
                                    for (int j = 0, L = 0, k = unit.spinAngle; j < 4; j++) {
                                        L = k / 2 / 1;
                                        for (int m = 0; m < (2 + 2 * j) * unit.spinAngle / 12; m += 1) {
                                            canvas.drawLine(cellCenterX - L / 2, cellCenterY - L + m, cellCenterX + L / 2, cellCenterY - L + m);
                                            canvas.drawLine(cellCenterX - L / 2, cellCenterY + L + m, cellCenterX + L / 2, cellCenterY + L + m);
                                            canvas.drawLine(cellCenterX - L + m, cellCenterY - L / 2, cellCenterX - L + m, cellCenterY + L / 2);
                                            canvas.drawLine(cellCenterX + L + m, cellCenterY - L / 2, cellCenterX + L + m, cellCenterY + L / 2);
                                        }
                                        k += unit.spinAngle;
                                    }
                                    deT = 1;
                                    // Only a timer that is exactly 0 while its marker is drawn
                                    // starts the 70-tick cooldown.
                                    if (unit.cooldownTimer == 0) {
                                        cooldown = 70;
                                    }
                                }
                                if (frameIndex < 4) {
                                    canvas.setColor(65280);
                                } else {
                                    canvas.setColor(greenColor);
                                }
                            }
                            // The spin state clears only after the countdown has gone past 0.
                            if (unit.cooldownTimer == -1) {
                                unit.spinAngle = 0;
                                unit.isSpinning = false;
                            }
                        } else if (unit.owner == 1) {
                            canvas.setColor(redColor);
                        } else {
                            canvas.setColor(10526880);
                        }
                        // Every shown unit ends as a 2 x 2 dot centred on its mapped position, in
                        // whatever color was set last.
                        canvas.fillRect(cellCenterX - 1, cellCenterY - 1, 2, 2);
                    }
                }
            }
        }

        for (i = 64; i < 160; i++) {
            if (unnamed.GameWorld.occupied[i] == 1) {
                unnamed.Projectile projectile = (unnamed.Projectile) unnamed.GameWorld.entities[i];
                if (projectile.health > 0 && !((projectile.statusFlags & 16) > 0)) {
                    if (!unnamed.Game.autoMode || projectile.owner == 0 || projectile.isVisible) {
                        int cellMatrixWidth = 52;
                        int cellMatrixHeight = 42;
                        int cellCenterX = 11 + (projectile.posX * cellMatrixWidth) / unnamed.Rules.tileWidth;
                        int cellCenterY = 4 + (projectile.posY * cellMatrixHeight) / unnamed.Rules.tileHeight;
                        if (projectile.owner == 0) {
                            canvas.setColor(greenColor);
                            // Unlike units, the countdown itself is gated on deT and cooldown,
                            // spinAngle grows by 0 or 1 per draw, and the rings are one pixel
                            // thick and never start a cooldown.
                            if (projectile.timer >= 0 && deT == 0 && cooldown <= 0) {
                                projectile.timer--;
                                projectile.spinAngle += frameIndex % 2;
                                projectile.spinAngle %= 12;
                                if (projectile.posX > unnamed.Camera.cameraX && projectile.posX < unnamed.Camera.cameraX + unnamed.Game.viewWidth && projectile.posY > unnamed.Camera.cameraY && projectile.posY < unnamed.Camera.cameraY + unnamed.Game.viewHeight) {
                                    projectile.isSpinning = true;
                                }
                                if (!projectile.isSpinning) {
                                    for (int i11 = 0, l = 0, m = projectile.spinAngle; i11 < 4; i11++) {
                                        l = m / 2 / 1;
                                        canvas.drawLine(cellCenterX - l / 2, cellCenterY - l, cellCenterX + l / 2, cellCenterY - l);
                                        canvas.drawLine(cellCenterX - l / 2, cellCenterY + l, cellCenterX + l / 2, cellCenterY + l);
                                        canvas.drawLine(cellCenterX - l, cellCenterY - l / 2, cellCenterX - l, cellCenterY + l / 2);
                                        canvas.drawLine(cellCenterX + l, cellCenterY - l / 2, cellCenterX + l, cellCenterY + l / 2);
                                        m += projectile.spinAngle;
                                    }
                                    deT = 1;
                                }
                                if (frameIndex < 4) {
                                    canvas.setColor(65280);
                                } else {
                                    canvas.setColor(greenColor);
                                }
                            }
                            if (projectile.timer == -1) {
                                projectile.spinAngle = 0;
                                projectile.isSpinning = false;
                            }
                        } else if (projectile.owner == 1) {
                            canvas.setColor(redColor);
                        } else {
                            canvas.setColor(10526880);
                        }
                        canvas.fillRect(cellCenterX - 1, cellCenterY - 1, 2, 2);
                    }
                }
            }
        }

        int idx;
        // Zone actors are shown only in mode 13 with params[0] of 0, 2 or 3; kind 2 also needs
        // params[3] > 0.
        for (idx = 160; idx < 454; idx++) {
            if (unnamed.GameWorld.occupied[idx] == 1 && unnamed.GameWorld.entities[idx].mode == 13 && (unnamed.GameWorld.entities[idx].params[0] == 0 || unnamed.GameWorld.entities[idx].params[0] == 3 || unnamed.GameWorld.entities[idx].params[0] == 2) && (unnamed.GameWorld.entities[idx].params[0] != 2 || unnamed.GameWorld.entities[idx].params[3] > 0)) {
                unnamed.Actor zone = unnamed.GameWorld.entities[idx];
                int cellMatrixWidth = 52;
                int cellMatrixHeight = 42;
                int cellCenterX = 11 + (zone.posX * cellMatrixWidth) / unnamed.Rules.tileWidth;
                int cellCenterY = 4 + (zone.posY * cellMatrixHeight) / unnamed.Rules.tileHeight;
                canvas.setColor(10526880);
                // A zone whose cell is not free gets its own color; otherwise params[1] of 0 or 1
                // chooses green or red, and any other value keeps the default.
                if (!unnamed.GameWorld.isCellFree(unnamed.GameWorld.entities[idx].posX, unnamed.GameWorld.entities[idx].posY)) {
                    canvas.setColor(8947848);
                } else if (unnamed.GameWorld.entities[idx].params[1] == 0) {
                    canvas.setColor(65280);
                } else if (unnamed.GameWorld.entities[idx].params[1] == 1) {
                    canvas.setColor(16711680);
                }
                canvas.fillRect(cellCenterX - 2, cellCenterY - 2, 4, 4);
            }
        }
        canvas.setColor(0xFF00);//green
        // The camera rectangle uses the same scaling as the markers, so it frames the visible part
        // of the map.
        int viewX = 11 + (unnamed.Camera.cameraX * 52) / unnamed.Rules.tileWidth;
        int viewY = 4 + (unnamed.Camera.cameraY * 42) / unnamed.Rules.tileHeight;
        int viewWidth = (unnamed.Game.viewWidth * 52) / unnamed.Rules.tileWidth - 1;
        int viewHeight = (unnamed.Game.viewHeight * 42) / unnamed.Rules.tileHeight;
        canvas.drawRect(viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * Tiles sprite 1 leftwards from the right edge every 44 px, then draws budget and budgetIcon
     * beside their icons at screen centre.
     */
    private static void drawHeader() {
        Animation sprite = unnamed.SpriteBank.sprites[9];
        // For a 240-px screen: (240 - 52) / 44 + 1 = 5 tiles from startX 262, at x 218, 174, 130,
        // 86 and 42.
        int numObjects = ((unnamed.Game.screenWidth - 52) / 44) + 1;
        int startX = unnamed.Game.screenWidth + 22;

        for (int i5 = 1; i5 <= numObjects; i5++) {
            sprite.drawSprite(1, startX - (i5 * 44), -3, 0);
        }

        sprite.drawSprite(1, 82, -3, 0);
        sprite.drawSprite(96, (unnamed.Game.screenWidth >> 1) - 12, 2, 0);

        Menu.setFont(unnamed.Game.imageCache[0]);
        unnamed.Fonts.drawIcon(unnamed.GameWorld.budget, (unnamed.Game.screenWidth >> 1) + 10, -1);
        sprite.drawSprite(104, (unnamed.Game.screenWidth >> 1) - 12, 12, 0);

        Menu.setFont(unnamed.Game.imageCache[0]);
        unnamed.Fonts.drawIcon(unnamed.GameWorld.budgetIcon, (unnamed.Game.screenWidth >> 1) + 10, 9);
        if (cursorX > 0) {
            unnamed.Fonts.drawIconAligned(cursorX / 14, (unnamed.Game.screenWidth >> 1) - 18, 28, 0);
        }
    }

    /**
     * Draws the supply and energy counters at the top right, then, if activeFlags allows and a
     * unit is selected, its command icon, pending count, cooldown overlay and optional bid boxes.
     */
    private static void drawStatus(Canvas canvas) {
        unnamed.Unit selectedUnit = null;
        Animation sprite = unnamed.SpriteBank.sprites[9];
        TextBuffer col = new TextBuffer(64, 1);
        col.setText("/");
        sprite.drawSprite(2, unnamed.Game.screenWidth - 1, 3, 0);

        // When supply plus pendingSupply reaches the cap, every third frame draws the counter in
        // font 1 and switches back to font 0 afterwards, so the counter blinks.
        if (unnamed.GameWorld.supply + unnamed.GameWorld.pendingSupply >= unnamed.GameWorld.supplyCap && unnamed.Game.frameCount % 3 == 0) {
            Menu.setFont(unnamed.Game.imageCache[1]);
        }

        unnamed.Fonts.drawCounter(unnamed.GameWorld.supply, unnamed.GameWorld.supplyCap, col, unnamed.Game.screenWidth - 3, 2, 8);

        if (unnamed.GameWorld.supply + unnamed.GameWorld.pendingSupply >= unnamed.GameWorld.supplyCap && unnamed.Game.frameCount % 3 == 0) {
            Menu.setFont(unnamed.Game.imageCache[0]);
        }

        // The energy counter is drawn only when Palette.isLeftSide is false.
        if (!Palette.isLeftSide) {
            if (unnamed.GameWorld.energy >= unnamed.GameWorld.energyCap && unnamed.Game.frameCount % 3 == 0) {
                Menu.setFont(unnamed.Game.imageCache[1]);
            }

            unnamed.Fonts.drawCounter(unnamed.GameWorld.energy, unnamed.GameWorld.energyCap, col, unnamed.Game.screenWidth - 3, 11, 8);
            if (unnamed.GameWorld.energy >= unnamed.GameWorld.energyCap && unnamed.Game.frameCount % 3 == 0) {
                Menu.setFont(unnamed.Game.imageCache[0]);
            }
        }

        int iconId = 0;
        if ((activeFlags & 2) == 0) {
            return;
        }

        // selected[0] wins over selected[3]; with neither set, nothing more is drawn.
        if (unnamed.GameWorld.selected[0] != null) {
            selectedUnit = unnamed.GameWorld.selected[0];
        } else if (unnamed.GameWorld.selected[3] != null) {
            selectedUnit = unnamed.GameWorld.selected[3];
        }

        if (selectedUnit == null) {
            return;
        }

        int startX = 0;
        // The icon depends on whether orders are pending, then on isRanged, then on the side:
        // 81/80/87 with pending orders, 79/78/86 without.
        if (unnamed.GameWorld.pendingCount > 0) {
            if (selectedUnit.isRanged) {
                iconId = 81;
            } else if (Palette.isLeftSide) {
                iconId = 80;
            } else {
                iconId = 87;
            }
        } else if (selectedUnit.isRanged) {
            iconId = 79;
        } else if (Palette.isLeftSide) {
            iconId = 78;
        } else {
            iconId = 86;
        }

        unnamed.SpriteBank.sprites[38].setIndicatorState(0);
        // Side 0 uses sprite bank 38, whose indicator is reset to frame 0 first; any other side
        // uses bank 21.
        if (unnamed.GameWorld.currentSide == 0) {
            unnamed.SpriteBank.sprites[38].drawSprite(iconId, 0, 56, 0);
        } else {
            unnamed.SpriteBank.sprites[21].drawSprite(iconId, 0, 56, 0);
        }

        if (unnamed.GameWorld.pendingCount > 0) {
            Menu.drawText(new TextBuffer("").appendInt(unnamed.GameWorld.pendingCount), 26, 60, 0);
        }

        if (unnamed.GameWorld.cooldowns[0] > 0) {
            unnamed.SpriteBank.sprites[21].drawSprite(82, 0, 86, 0);
        }

        if (isMuted) {
            int mixingColor1 = 1;
            int mixingColor2 = 22;
            int bidColor1 = -16500108;
            int bidColor2 = -6881280;
            // On side 1 both the box colors and the sprite frames swap, so the upper box always
            // takes the current side's pair while still showing playerOneBid.
            if (unnamed.GameWorld.currentSide == 1) {
                mixingColor1 = 22;
                mixingColor2 = 1;
                bidColor1 = -6881280;
                bidColor2 = -16500108;
            }

            startX = (unnamed.Game.screenWidth >> 1) - 12;
            unnamed.Fonts.fillArgbRect(canvas, bidColor1, startX, 28, 40, 18);
            unnamed.Animation sprite2 = unnamed.SpriteBank.sprites[31];
            sprite2.drawSprite(mixingColor1, startX, 37, 0);
            unnamed.Fonts.drawIcon(playerOneBid, startX + 18, 28);
            unnamed.Fonts.fillArgbRect(canvas, bidColor2, startX, 46, 40, 18);
            sprite2.drawSprite(mixingColor2, startX, 55, 0);
            unnamed.Fonts.drawIcon(colCursor, startX + 18, 46);
        }
    }

    /**
     * An immediate request overwrites the single last-values set; otherwise activeTab toggles
     * before the write, so the first queued call fills indices 3..5, the next 0..2, and so on.
     */
    public static void enqueueSample(int targetX, int page, int slot, boolean immediate) {
        if (immediate) {
            nextTargetX = targetX;
            lastPage = page;
            lastSlot = slot;
        } else {
            if (++activeTab >= 2) {
                activeTab = 0;
            }

            queue[activeTab * 3] = slot;
            queue[activeTab * 3 + 1] = targetX;
            queue[activeTab * 3 + 2] = page;
        }
    }

    /**
     * Joins the text for firstId with the text for secondId; a negative secondId returns the first
     * text alone.
     */
    private static TextBuffer makeText(int firstId, int secondId) {
        TextBuffer text = Menu.getText(firstId, null);
        if (secondId >= 0) {
            text = text.append(Menu.getText(secondId, null));
        }
        return text;
    }

    private static void drawSelection(Canvas canvas) {
        // Returns when there is no tooltip to show (no selection, no menu or menuCursor <= 0) and
        // no target hint either (no target, or mode 2 while currentState is 0).
        if ((unnamed.GameWorld.selected[0] == null && unnamed.GameWorld.selected[3] == null || currentMenu == null || menuCursor <= 0) && (!unnamed.GameWorld.hasTarget || mode == 2 && currentState == 0)) {
            return;
        }
        // The tooltip needs selected[0] specifically; with only selected[3] set, drawing falls
        // through to the target hint.
        if (unnamed.GameWorld.selected[0] != null && currentMenu != null && menuCursor > 0) {
            int baseX = 32;
            int width = Menu.measureWidth(currentMenu) + 6;
            short[] lines = Menu.wrapLines(currentMenu, null, LayoutConstants.TOOLTIP_MAX_WIDTH, (short) 124);
            int totalHeight = lines[0] * Menu.getLineHeight();
            // Text moves 14 px right when pendingCount is positive, which is when drawStatus
            // prints that count at x 26.
            if (unnamed.GameWorld.pendingCount > 0) {
                baseX += 14;
            }
            unnamed.SpriteBank.sprites[9].drawSprite(103, 28, 55, 4);
            // Wrapped text takes the width from baseX to near the right screen edge; either way
            // the width is capped at TOOLTIP_MAX_WIDTH.
            if (lines[0] > 1) {
                width = unnamed.Game.screenWidth - baseX - 22 + 2;
            }
            if (width > LayoutConstants.TOOLTIP_MAX_WIDTH) {
                width = LayoutConstants.TOOLTIP_MAX_WIDTH;
            }
            unnamed.Fonts.fillArgbRect(canvas, -1610612736, baseX - 6, 54, width, totalHeight);
            Menu.drawWrapped(currentMenu, lines, 1, lines[0], baseX, 53, 20);
            return;
        }
        if (unnamed.GameWorld.hasTarget && (mode != 2 || currentState != 0)) {
            TextBuffer text = Menu.getText(71, new TextBuffer());
            int baseX = 32;
            int width = Menu.measureWidth(text) + 6;
            int totalHeight = Menu.getLineHeight();
            if (unnamed.GameWorld.pendingCount > 0) {
                baseX += 14;
            }
            unnamed.SpriteBank.sprites[9].drawSprite(103, 28, 53, 4);
            unnamed.Fonts.fillArgbRect(canvas, -1610612736, baseX - 6, 54, width, totalHeight);
            Menu.drawText(text, baseX, 53, 6);
        }
    }

    /**
     * Does nothing for the current state; otherwise runs the old state's exit action (free the
     * camera from state 2, restore savedX/savedY from state 1), then the new state's entry action.
     */
    public static void setMode(int newMode) {
        if (currentState == newMode) {
            return;
        }
        if (currentState == 2) {
            unnamed.Camera.setFollowMode(0);
        } else if (currentState == 1) {
            unnamed.Camera.restorePosition(savedX, savedY);
        }

        switch (newMode) {
            case 0:
                refreshPatterns();
                break;
            case 1:
                // If the entry cost exceeds budget, this returns with currentState unchanged,
                // though the old state's exit action has already run.
                if (unnamed.GameWorld.getEntryCost(entries[activeRow][cursorPos[activeRow]], 10) > unnamed.GameWorld.budget) {
                    return;
                } else {
                    pulseCounter = 14;
                }
                break;
            case 2:
                // Stores the centre of the current view as the player's centre before the camera
                // switches to follow mode 2.
                unnamed.Player.centerX = unnamed.Camera.cameraX + ((unnamed.Game.viewWidth) >> 1);
                unnamed.Player.centerY = unnamed.Camera.cameraY + ((unnamed.Game.viewHeight) >> 1);
                unnamed.Camera.setFollowMode(2);
                gold = unnamed.GameWorld.getEntryData(0 + focusIndex);
                offsetX = unnamed.GameWorld.getEntryValue(0 + focusIndex, 0);
                offsetY = unnamed.GameWorld.getEntryValue(0 + focusIndex, 1);
                tileC = unnamed.GameWorld.getEntryValue(0 + focusIndex, 2);
                rowWidth = unnamed.GameWorld.getEntryValue(0 + focusIndex, 3);
                break;
            default:
                break;
        }
        currentState = newMode;
    }

    /**
     * Only slots 0..7 draw anything: a circle whose size comes from the slot's cost scale at level
     * 10.
     */
    public static void drawIcon(unnamed.Canvas canvas, int slot, int centerX, int centerY) {
        int type_durability = 0;
        if (slot == 0 || slot == 3 || slot == 6 || slot == 2 || slot == 1 || slot == 4 || slot == 5 || slot == 7) {
            // radius is three quarters of the scale; slot 7 then loses a quarter and the others an
            // eighth, e.g. scale 16 gives radius 12 and iconSize 11, or 9 for slot 7.
            int radius = ((GameWorld.getCostScale(slot, 10)) * 3) >> 2;
            canvas.setColor(0xFF00);
            int iconSize = 0;
            if (slot == 7) {
                iconSize = radius - radius / 4;
            }
            else {
                iconSize = radius - (radius >> 3);
            }
            // The diameter is 2.5 * iconSize and the offset 1.25 * iconSize, so the circle is
            // centred: iconSize 11 gives a diameter of 22 + 5 = 27 and an offset of 11 + 2 = 13.
            canvas.drawOval(centerX - (iconSize + (iconSize >> 2)), centerY - (iconSize + (iconSize >> 2)), (iconSize >> 1) + (iconSize << 1), (iconSize >> 1) + (iconSize << 1));
        }
    }

    /**
     * Draws frame 8, then frame 9 + score, both at x hudY and y 40, so score 0 shows frame 9.
     */
    private static void drawCounter(int score) {
        unnamed.Animation sprite = unnamed.SpriteBank.sprites[9];
        sprite.drawSprite(8, unnamed.Game.hudY, 40, 0);
        sprite.drawSprite(9 + score, unnamed.Game.hudY, 40, 0);
    }
}
