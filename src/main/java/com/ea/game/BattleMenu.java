/*
 * Runs the battle HUD as a small state machine. Once per frame, update() ticks ability cooldowns
 * and the panel animation, then passes input to the handler for the current state, and paint()
 * draws the layers for that same state. setState and setSubState run the entry actions of a mode
 * before storing it, so the old value is still visible while those actions run. Two per-side
 * lists, a build list and an ability list, are rebuilt from bit masks by rebuildSlots and browsed
 * with a cursor that has a four-row scroll window. Queued text is shown in state 4, either as a
 * linear script dialog or as a five-entry ring of paged messages; after the last message the
 * interrupted state and sub-state come back.
 */
package com.ea.game;

import com.ea.sdk.GameCanvas;
import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkString;

/**
 * Every member is static. The many GameCallback constants give the screen, view, panel and label
 * sizes that all layout arithmetic below depends on.
 */
public class BattleMenu implements GameCallback {
    /**
     * HUD mode, written only at the end of setState. 0 moves straight to 1 on its first update, 1
     * is the map view, 2 the side panel, 3 the group popup, 4 the text queue, and 5 waits for the
     * end-of-level key.
     */
    public static int state = 0;
    /**
     * Captured by enqueue just before it switches to state 4, and put back by advanceQueue once
     * the last queued message has been shown and dismissed.
     */
    public static int savedState;
    /**
     * Side-panel mode while state is 2: 0 browses the list, 1 picks a group for a build, 3 aims an
     * ability at the map cursor.
     */
    public static int subState;
    public static int savedSubState;
    /**
     * Which list the side panel shows. 0 is the build list, whose entries cost resourceA and go to
     * the build queue. 1 is the ability list, whose entries are gated by abilityCooldowns.
     */
    public static int activeSide = 0;
    /**
     * Group chosen while previewing a build in sub-state 1. The up and down keys keep it within
     * 1..3, but a matching hintTable row can force any positive value.
     */
    public static int selectedSlot = 1;
    /**
     * Frames the cycle key has been held in the map view. It must be above zero on release for the
     * release to cycle to the next group.
     */
    static short cursorTickCounter;
    /**
     * Frames since the cycle key was released, capped at 6. A press while this is still below 6
     * counts as a double press.
     */
    static short cursorScrollTimer;
    /**
     * Set by a double press so that the release following it does not also cycle the group. Every
     * release of the cycle key clears it.
     */
    static boolean selectBlockedByHold;
    /**
     * Decremented by tickFlash in states 0 to 4. While it is positive the radar draws no pulse
     * rings; it is set to 35 when a pulsing unit's moveTimer reaches zero.
     */
    static int dFlashTimer = 0;
    /**
     * LevelController.selectedSlot as it was on entry to state 3, restored when the popup closes
     * either way.
     */
    public static int selectReturnSlot;
    public static boolean lastSelectionFrame;
    public static boolean optionFlag = false;
    public static boolean secondaryOptionFlag = false;
    public static byte[] lastLoggedTick = null;
    public static int blinkPhase;
    public static int spawnFlashTimer;
    /**
     * When 1, drawRadar fills and frames the radar but plots nothing. pendingRadarMode holds a
     * value to apply on the next message advance; -1 means none.
     */
    public static int radarMode;
    public static int pendingRadarMode = -1;
    /**
     * Camera position stored on entry to state 2. setSubState moves the camera back here whenever
     * sub-state 1 is left, which undoes the leader preview.
     */
    public static int savedCamX = 0;
    public static int savedCamY = 0;
    /**
     * Frames left before sub-state 1 moves the camera to the chosen group's leader. It is reset to
     * 14 on each slot change, so the camera follows only once the choice settles.
     */
    public static int slotPreviewDelay = 0;
    /**
     * Countdown shown in the top bar as soundFlashTimer / 7, so 70 is drawn as 10. It does not
     * count down while paused or in state 4.
     */
    public static int soundFlashTimer = 0;
    /**
     * Signed count of consecutive side-scroll calls in one direction. Reaching magnitude 2
     * switches activeSide, and a call in the opposite direction restarts the count at that
     * direction.
     */
    public static byte sideScrollAccum = 0;
    public static int hudCounter;
    /**
     * While true, the select key cannot open state 3 from the map view.
     */
    public static boolean commandsLocked;
    public static boolean tertiaryOptionFlag = false;
    /**
     * Tells drawTopBar to repaint its background, resource figure and unit count. drawTopBar
     * clears it; resetFocus and sub-state 3 set it.
     */
    public static boolean radarDirty = true;
    /**
     * Throttle for drawRadar: it draws only when this counts down to zero and then reloads it with
     * 5. resetFocus sets it to 0 so the next call draws.
     */
    public static int tick = 0;
    /**
     * Colour table chosen by LevelController.startX in reset. Indices 0 to 10 are read by the
     * drawing code, so the table must hold at least eleven entries.
     */
    public static int[] PALETTE;
    /**
     * Last resourceA and stepCounter seen by resetFocus. checkFocusChanged compares against them
     * every update to decide whether the HUD needs repainting.
     */
    public static int cachedResource = -1;
    public static int cachedStepCounter = -1;
    /**
     * Frames left to show the group name hint for hintSlot. updateMap sets it to 28 after a group
     * change and counts it down.
     */
    public static int slotHintTimer;
    public static int hintSlot;
    /**
     * Per-side lists of 16 bytes filled by rebuildSlots. Only the first slotCounts[side] entries
     * are valid. A value of 50 or more stands for a type plus 50, and is drawn dimmed and refused
     * on confirm.
     */
    public static byte[][] slotLists;
    public static byte[] slotCounts = new byte[2];
    /**
     * Bit n set means type n may appear in that side's list. rebuildSlots reads these, and
     * setSlotBits and clearSlotBits change them.
     */
    public static int[] slotBits = new int[2];
    /**
     * Cursor row per side. resetCursor sets it to -1 and then steps it to 0, so it is -1 only
     * while the list is empty.
     */
    public static byte[] cursorIndex = new byte[2];
    /**
     * Index of the first of the four visible rows per side. moveCursor keeps cursorIndex within
     * scrollTop..scrollTop+3.
     */
    public static byte[] scrollTop = new byte[2];
    /**
     * Indexed as [side][LevelController.startX][i]. It gives the types each list may offer, in
     * display order.
     */
    public static byte[][][] slotTable = {{{3, 2, 1, 0}, {8, 7, 6, 5}}, {{0, 1}, {2, 3}}};
    /**
     * Read as [side * 2 + startX], giving 4 entries for either build table and 2 for either
     * ability table, which matches the inner lengths of slotTable.
     */
    public static byte[] slotTableSizes = {4, 4, 2, 2};
    /**
     * Action bits tested by the input code: 1 allows pause, 2 and 4 open the two sides of the
     * panel, and 0x20 allows state 3. resetInput sets 255, which enables all of them.
     */
    public static int enabledActions;
    /**
     * Per ability id 0..3. -1 means the ability is not in the list, 0 means it is ready, and a
     * positive value is the number of update frames still to wait.
     */
    public static int[] abilityCooldowns;
    public static int selectedAbility;
    /**
     * Height in pixels of the bars drawn by drawPanelBars, moving by 6 per update between 0 and
     * 48. While it is nonzero the radar and top bar skip their contents.
     */
    public static int panelOffset;
    public static boolean panelVisible;
    static short[] labelLines = new short[100];
    static int labelLineCount;
    static int labelBase = 0;
    public static int shownResource = 0;
    /**
     * Horizontal offset of a title too wide for its box, and its per-frame step (-2, +2 or 0).
     * moveCursor starts it at the right bound and handleSelectInput bounces it.
     */
    static int labelScroll = 0;
    static int labelScrollStep = 0;
    static SdkString labelTitle = new SdkString("");
    static SdkString labelCost = new SdkString("");
    /**
     * String id currently loaded into labelTitle, so moveCursor reloads and re-measures the title
     * only when the cursor lands on a different type.
     */
    static int labelId = -1;
    /**
     * Chooses between the two queue modes: true for the linear script dialog, false for the ring
     * of paged messages.
     */
    static boolean scriptDialog = true;
    static SdkString dialogTitle = new SdkString("");
    static SdkString dialogText = new SdkString("");
    static SdkString pageLabel = new SdkString("");
    /**
     * queueHead is the entry on screen, or -1 after clearQueue. queueTail is the next slot to
     * write. In message mode both wrap modulo 5.
     */
    static int queueHead = -1;
    static int queueTail = 0;
    /**
     * Five-entry parallel arrays, one column per queued message: string ids, delay, and the
     * message's extra value, line limit and flags.
     */
    static short[] queueTitles = new short[5];
    static short[] queueTexts = new short[5];
    static short[] queueExtras = new short[5];
    static short[] queueMaxLines = new short[5];
    static short[] queueFlags = new short[5];
    static short[] queueDelays = new short[5];
    /**
     * Message paging: lines per page, the page shown (0-based) and the page count, all set by
     * advanceQueue.
     */
    static int linesPerPage;
    static int currentPage;
    static int pageCount;
    static int messageExtra = 32;
    static int messageMaxLines = 0;
    static int messageFlags = 0;
    static int visibleLines = 0;
    static int totalLines = 0;
    /**
     * First wrapped line shown in the script dialog. The up and down keys move it within 0 and
     * totalLines minus the lines that fit.
     */
    static int scrollLine = 100;
    /**
     * Frames before message mode accepts the confirm key. It is reloaded from queueDelays on each
     * advance so a message cannot be skipped by a key already held.
     */
    static int inputDelay = 28;
    static int titleHeight = 0;
    static int lineHeight = 0;
    static int dialogDelay = 0;
    /**
     * Break table filled by GameUtils.wrapText. Element 0 is read as the line count, and drawing
     * passes line indices starting at 1.
     */
    static short[] lineBreaks = new short[100];

    /**
     * Reinitializes the whole HUD. It calls resetInput first, so the slotBits values written below
     * replace the ones resetInput just set, and the cooldowns must exist before rebuildSlots can
     * update them.
     */
    public static void reset() {
        resetInput();
        hudCounter = 0;
        state = 0;
        slotLists = new byte[2][16];
        cursorTickCounter = 0;
        cursorScrollTimer = 6;
        selectBlockedByHold = false;
        lastSelectionFrame = false;
        blinkPhase = 0;
        spawnFlashTimer = 0;
        abilityCooldowns = new int[4];
        // -1 marks every ability as not in the list. rebuildSlots later turns each listed one into
        // a full cooldown.
        for (int i = 0; i < 4; i++) {
            abilityCooldowns[i] = -1;
        }
        soundFlashTimer = 0;
        // XOR with -1 flips every bit, so a type is offered only when its bit in the masked level
        // value is clear, and all bits above the mask end up set.
        slotBits[0] = (LevelController.unitUnlockMask & 0xFFFFFF) ^ -1;
        slotBits[1] = (LevelController.bonusLimit & 0xFFFFFF) ^ -1;
        panelOffset = 0;
        panelVisible = false;
        resetFocus();
        slotHintTimer = 0;
        // The palette depends on startX, the same index that picks the slot tables and sprite
        // sets, so it must be chosen after the level data is loaded.
        PALETTE = LevelController.colorTables[LevelController.startX];
    }

    /**
     * Clears both sides' cursors, scroll windows and counts, and resets the masks, radar mode and
     * action gates. slotLists is not touched, so stale bytes remain past the zeroed counts.
     */
    public static void resetInput() {
        for (int side = 0; side < 2; side++) {
            slotBits[side] = 0;
            cursorIndex[side] = (byte) 0;
            scrollTop[side] = (byte) 0;
            slotCounts[side] = (byte) 0;
        }
        sideScrollAccum = (byte) 0;
        slotBits[0] = (LevelController.unitUnlockMask & 0xFFFF) ^ -1;
        slotBits[1] = (LevelController.bonusLimit & 0xFFFFFF) ^ -1;
        panelOffset = 0;
        panelVisible = false;
        radarMode = 1;
        commandsLocked = false;
        enabledActions = 255;
    }

    public static void update() {
        if (!LevelController.isPaused) {
            // Abilities recharge only while the game is unpaused and the HUD is in states 0 to 3.
            // Showing a message therefore also freezes every cooldown.
            for (int slot = 0; slot < 4; slot++) {
                if (abilityCooldowns[slot] > 0 && state < 4) {
                    abilityCooldowns[slot]--;
                }
            }
            if (soundFlashTimer > 0 && state != 4) {
                soundFlashTimer--;
            }
        }
        // shownResource trails resourceA by at most one frame and is only assigned here.
        if (shownResource != LevelController.resourceA) {
            shownResource = LevelController.resourceA;
        }
        animatePanel();

        // Runs before the state handlers so that a changed resource or unit count forces the radar
        // and top bar to repaint this same frame.
        checkFocusChanged();
        switch (state) {
            // State 0 lasts one update. setState(1) also closes the panel and clears the overlay.
            case 0:
                tickFlash();
                setState(1, true);
                break;
            case 1:
                tickFlash();
                updateMap();
                break;
            case 2:
                tickFlash();
                handleSelectInput();
                break;
            case 3:
                tickFlash();
                updateSelectAction();
                break;
            case 4:
                tickFlash();
                updateQueue();
                break;
            case 5:
                // The end-of-level state lifts any pause so the world keeps running. It then waits
                // for key 32, and only once the level is finished, its state is 0 and no message
                // timer is running.
                if (LevelController.isPaused) {
                    LevelController.isPaused = false;
                }
                if (GameCanvas.isKeyPressed(32) && LevelController.levelFinished && LevelController.levelState == 0
                        && GameMidlet.messageTimer <= 0) {
                    LevelController.setupForNewLevel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layers are drawn back to front for the current state. Every state ends with the right-hand
     * corner label built from string 7.
     */
    public static void paint(SdkGraphics g) {
        switch (state) {
            case 0:
                GameMidlet.drawTutorials(g);
                break;
            case 1:
                paintHud(g);
                GameMidlet.drawTutorials(g);
                drawPanelBars(g);
                break;
            case 2:
                drawSubPanel(g);
                GameMidlet.drawTutorials(g);
                break;
            case 3:
                paintHud(g);
                drawPopup(g);
                GameMidlet.drawTutorials(g);
                drawTextBar(g, GameUtils.getString(4, GameMidlet.tempString), true, true, false);
                break;
            case 4:
                // While the panel is open the radar and top bar are skipped, so the bars and the
                // queued message sit over the last drawn HUD.
                if (!panelVisible) {
                    drawRadar(g);
                    drawTopBar(g);
                }
                GameMidlet.drawTutorials(g);
                drawPanelBars(g);
                drawQueue(g);
                drawTextBar(g, GameUtils.getString(5, GameMidlet.tempString), true, true, false);
                break;
            case 5:
                GameMidlet.drawTutorials(g);
                drawPanelBars(g);
                if (LevelController.levelFinished && LevelController.levelState == 0 && GameMidlet.messageTimer <= 0) {
                    drawTextBar(g, GameUtils.getString(12, GameMidlet.tempString), true, true, false);
                }
                break;
            default:
                break;
        }
        drawTextBar(g, GameUtils.getString(7, GameMidlet.tempString), false, true, false);
    }

    /**
     * Setting the current state again does nothing. Entry actions run first and the field is
     * written last, so those actions still see the previous state.
     */
    public static void setState(int newState, boolean relink) {
        if (state == newState) {
            return;
        }
        switch (newState) {
            case 1:
                exitPanel();
                LevelController.overlayState = 0;
                break;
            // The camera is saved so that leaving sub-state 1 can return to it. The side follows
            // whichever side key was just released, if allowed; otherwise activeSide is left as it
            // was.
            case 2:
                savedCamX = Camera.x;
                savedCamY = Camera.y;
                if (GameCanvas.isKeyReleased(16384) && (enabledActions & 2) != 0) {
                    activeSide = 0;
                    setSubState(0);
                } else if (GameCanvas.isKeyReleased(65536) && (enabledActions & 4) != 0) {
                    activeSide = 1;
                    setSubState(0);
                }
                rebuildSlots();
                // With relink false the cursors keep their rows; with true each list starts at its
                // first row again.
                for (int side = 0; side < 2; side++) {
                    if (relink) {
                        resetCursor(side);
                    }
                }
                // Assigned directly rather than through setSubState, so entering the panel does
                // not move the camera back or rebuild a second time.
                subState = 0;
                // A zero step wraps the cursor into range and reloads the title and cost label for
                // the active side.
                moveCursor(activeSide, 0);
                exitPanel();
                break;
            case 3:
                exitPanel();
                // The popup edits LevelController.selectedSlot in place, so the old value is kept
                // for restoring. Slot 0 is replaced by 1 because the popup only moves within 1..3.
                selectReturnSlot = LevelController.selectedSlot;
                if (LevelController.selectedSlot == 0) {
                    LevelController.selectedSlot = 1;
                }
                break;
            case 4:
                // Opening the queue ends map targeting and clears the hover marker, so the message
                // is shown over a view with no pending aim.
                Camera.targeting = false;
                Camera.hoverIndex = -1;
                Camera.hoverX = -1;
                Camera.hoverY = -1;
                break;
            case 5:
                Camera.targeting = false;
                enterPanel();
                break;
            default:
                break;
        }
        state = newState;
    }

    /**
     * Adds types to a side and rebuilds both lists. Cursors keep their indices, so the highlighted
     * row can change type if new entries are inserted before it.
     */
    public static void setSlotBits(int side, int bits) {
        slotBits[side] |= bits & ~0;
        rebuildSlots();
    }

    /**
     * Removes types and rebuilds. Both cursors are then reset to row 0 because the old indices may
     * now point past the end of a shorter list.
     */
    public static void clearSlotBits(int side, int bits) {
        slotBits[side] &= ~(bits & ~0);
        rebuildSlots();
        for (int i = 0; i < 2; i++) {
            resetCursor(i);
        }
    }

    public static int slotTableEntry(int side, int index) {
        return slotTable[side][LevelController.startX][index];
    }

    /**
     * Same index layout as slotTableSizes: side 0 uses entries 0 and 1, side 1 uses entries 2 and
     * 3, picked by startX.
     */
    public static int slotCountFor(int side) {
        return slotTableSizes[side * 2 + LevelController.startX];
    }

    /**
     * Filters each side's table by its bit mask, keeping table order. For example, side 0 with
     * startX 0 reads {3, 2, 1, 0}; with bits 1 and 3 set, the list becomes {3, 1} and the count 2.
     */
    public static void rebuildSlots() {
        for (int side = 0; side < 2; side++) {
            byte[] out = slotLists[side];
            int bits = slotBits[side];
            int next = 0;
            int limit = slotCountFor(side);

            for (int index = 0; index < limit; index++) {
                int unitType = slotTableEntry(side, index);

                if ((bits & 1 << unitType) != 0) {
                    if (true) {
                        out[next++] = (byte) unitType;
                    } else {
                        out[next++] = (byte) (unitType + 50);
                    }
                }
            }
            slotCounts[side] = (byte) next;
            // Keeps ability cooldowns in step with the ability list. For each ability 0..3 the
            // last matching list row decides: no row or a marked row gives -1, and a newly listed
            // ability starts a full 7 * getStatC(i, 0) wait.
            if (side == 1) {
                for (int i = 0; i < 4; i++) {
                    int group = -1;

                    for (int j = 0; j < next; j++) {
                        if (i == out[j] || i == out[j] + 50) {
                            group = j;
                        }
                    }
                    if (group == -1) {
                        abilityCooldowns[i] = -1;
                    } else if (out[group] >= 50) {
                        abilityCooldowns[i] = -1;
                    } else if (abilityCooldowns[i] == -1) {
                        abilityCooldowns[i] = 7 * LevelController.getStatC(i, 0);
                    }
                }
            }
        }
    }

    /**
     * Setting -1 and then stepping by +1 lands on row 0 with the window at the top, and also
     * reloads the label. An empty list leaves the cursor at -1.
     */
    public static void resetCursor(int side) {
        cursorIndex[side] = -1;
        scrollTop[side] = (byte) 0;
        moveCursor(side, 1);
    }

    /**
     * Moves with wrap-around and scrolls the four-row window. With 6 entries, top 0 and cursor 3,
     * a step of +1 gives 4, so top becomes 1. From row 0, a step of -1 wraps to 5 and top becomes
     * 5 - 4 + 1 = 2.
     */
    public static void moveCursor(int side, int delta) {
        int next = cursorIndex[side] + delta;

        // An empty list leaves the cursor, window and label untouched, so callers that index
        // slotLists with cursorIndex must not do so while the count is 0.
        if (slotCounts[side] == 0) {
            return;
        }
        if (next < 0) {
            next = slotCounts[side] - 1;
        } else if (next >= slotCounts[side]) {
            next = 0;
        }
        // keep the cursor inside the four visible rows
        if (next < scrollTop[side]) {
            scrollTop[side] = (byte) next;
        } else if (next >= scrollTop[side] + 4) {
            scrollTop[side] = (byte) (next - 4 + 1);
        }
        cursorIndex[side] = (byte) next;
        // The feedback plays even for a zero step, so refreshing the label also gives a cue.
        GameCanvas.playFeedback(0);

        byte entry = cursorIndex[side];
        byte[] out = slotLists[side];
        int unit = out[entry] < 50 ? out[entry] : out[entry] - 50;

        // Ability titles come from string 44 + type, and build titles from 29 + type with a cost
        // line built from string 57 and getStatB(type, 10).
        if (side == 1) {
            labelBase = 44;
        } else {
            labelBase = 29;
            int cost = LevelController.getStatB(unit, 10);
            GameUtils.getString(57, labelCost);
            labelCost = GameMidlet.formatNumber(labelCost, cost, 0);
        }
        if (labelId != labelBase + unit) {
            GameUtils.getString(labelBase + unit, labelTitle);
            labelId = labelBase + unit;
            labelScroll = 0;
            labelScrollStep = 0;

            // A title wider than the box starts at half its overflow, so its left part shows
            // first, and then scrolls left by 2 per frame.
            int width = GameUtils.stringWidth(labelTitle);
            if (width > GameCallback.LABEL_MAX_WIDTH) {
                labelScroll = (width - GameCallback.LABEL_MAX_WIDTH) / 2;
                labelScrollStep = -2;
            }
        }
    }

    /**
     * Switches sides only on the second consecutive call in the same direction. Each call is one
     * held frame, so the first frame of a hold does not switch. Two sides means any step wraps: 0
     * - 1 becomes 1 and 1 + 1 becomes 0.
     */
    public static void scrollSide(int dir) {
        int next = activeSide;

        if (dir > 0) {
            if (sideScrollAccum < 0) {
                sideScrollAccum = (byte) dir;
                return;
            }
        } else if (sideScrollAccum > 0) {
            sideScrollAccum = (byte) dir;
            return;
        }
        sideScrollAccum += (byte) dir;
        if (Math.abs(sideScrollAccum) < 2) {
            return;
        }
        next += dir;
        if (next < 0) {
            next = 1;
        }
        if (next >= 2) {
            next = 0;
        }
        activeSide = next;
        sideScrollAccum = (byte) 0;
    }

    /**
     * Counts down the pause between radar pulses. It runs only from the state handlers in states 0
     * to 4, not while the game ends in state 5.
     */
    private static void tickFlash() {
        if (dFlashTimer > 0) {
            dFlashTimer--;
        }
    }

    /**
     * Draws the minimap into a 57 by 36 area at (1, 1). World positions are scaled by the map
     * size, so a unit at x 285 on a 570-pixel map is plotted at 1 + 285 * 57 / 570 = 29.
     */
    private static void drawRadar(SdkGraphics g) {
        tick--;
        if (tick > 0) {
            return;
        }
        tick = 5;

        int RADAR_SIZE_X = 57;
        int RADAR_SIZE_Y = 36;
        int RADAR_DOT_SIZE = 2;

        g.setColor(PALETTE[0]);
        g.fillRect(1, 1, RADAR_SIZE_X, RADAR_SIZE_Y);
        // While the panel bars are moving, only the background is drawn, so no dots appear during
        // the animation.
        if (panelOffset != 0) {
            return;
        }
        g.setColor(PALETTE[1]);
        g.drawRect(0, 0, RADAR_SIZE_X + 1, RADAR_SIZE_Y + 1);

        boolean pulseDrawn = false;

        int color1 = 65280;
        int color2 = 0xFF0000;

        if (radarMode == 1) {
            return;
        }

        g.setClip(1, 1, RADAR_SIZE_X, RADAR_SIZE_Y);

        // Slots 0 to 39 are read as units. Units with no health or with flag 0x10 are not plotted.
        for (int i = 0; i < 40; i++) {

            if (LevelController._aGameObjIndexUsed[i] == 1) {

                Unit unit = (Unit) LevelController._aGameObj[i];

                if (unit.health > 0 && (unit._flags & 0x10) == 0) {
                    int xPos = 1 + unit.posX * RADAR_SIZE_X / LevelController.mapPixelWidth;
                    int yPos = 1 + unit.posY * RADAR_SIZE_Y / LevelController.mapPixelHeight;

                    if (unit.side == 0) {
                        if (unit.alerted) {
                            g.setColor(65280);
                        } else {
                            g.setColor(color1);
                        }
                        // A running moveTimer makes a side-0 unit pulse. Each refresh advances its
                        // phase by 2 or 3 (by blinkPhase) modulo 12, and a unit whose position is
                        // inside the camera view is marked engaged and stops pulsing.
                        if (unit.moveTimer >= 0) {
                            unit.moveTimer--;
                            unit.pendingDirection += 2 + (blinkPhase & 1);
                            unit.pendingDirection %= 12;
                            if (unit.posX > Camera.x &&
                                    unit.posX < Camera.x + GameCallback.VIEW_WIDTH &&
                                    unit.posY > Camera.y &&
                                    unit.posY < Camera.y + GameCallback.VIEW_HEIGHT) {
                                unit.engaged = true;
                            }
                            // one expanding pulse per refresh for an off-screen unit
                            if (!unit.engaged && !pulseDrawn && dFlashTimer <= 0) {
                                g.setColor(color1);
                                int ring = 0;
                                int radius = unit.pendingDirection;
                                int thickness = 2;

                                // Four rings are drawn, with radius growing by the phase each ring
                                // and line thickness 2, 4, 6 and 8 scaled by phase / 12. At phase
                                // 0 no lines are drawn at all.
                                while (ring < 4) {
                                    int half = radius / 2;
                                    for (int line = 0; line < thickness * unit.pendingDirection / 12; line++) {
                                        g.drawLine(xPos - half / 2, yPos - half + line, xPos + half / 2,
                                                yPos - half + line);
                                        g.drawLine(xPos - half / 2, yPos + half + line, xPos + half / 2,
                                                yPos + half + line);
                                        g.drawLine(xPos - half + line, yPos - half / 2, xPos - half + line,
                                                yPos + half / 2);
                                        g.drawLine(xPos + half + line, yPos - half / 2, xPos + half + line,
                                                yPos + half / 2);
                                    }
                                    ring++;
                                    radius += unit.pendingDirection;
                                    thickness += 2;
                                }
                                pulseDrawn = true;
                                // Once the pulsing unit's timer runs out, further pulses from any
                                // unit wait 35 state updates.
                                if (unit.moveTimer == 0) {
                                    dFlashTimer = 35;
                                }
                            }
                            if (blinkPhase < 4) {
                                g.setColor(65280);
                            } else {
                                g.setColor(color1);
                            }
                        }
                        // A timer that has just stepped from 0 to -1 clears the phase and engaged
                        // flag, so the next pulse on this unit starts from nothing.
                        if (unit.moveTimer == -1) {
                            unit.pendingDirection = 0;
                            unit.engaged = false;
                        }
                    } else if (unit.side == 1) {
                        g.setColor(color2);
                    } else {
                        g.setColor(10526880);
                    }
                    g.fillRect(xPos - 1, yPos - 1, RADAR_DOT_SIZE, RADAR_DOT_SIZE);
                }
            }
        }

        // Objects in slots 40 to 121 of type 13 are drawn as 4 by 4 markers when attribute 0 is 0,
        // or when it is 1 and attribute 3 is positive. Attribute 1 picks the colour for values 0
        // and 1; any other value keeps the default.
        for (int i = 40; i < 122; i++) {
            if (LevelController._aGameObjIndexUsed[i] == 1 &&
                    LevelController._aGameObj[i].objectType == 13 &&
                    (LevelController._aGameObj[i].attributes[0] == 0 ||
                            LevelController._aGameObj[i].attributes[0] == 1
                                    && LevelController._aGameObj[i].attributes[3] > 0)) {
                GameObject obj = LevelController._aGameObj[i];

                int xPos = 1 + obj.posX * RADAR_SIZE_X / LevelController.mapPixelWidth;
                int yPos = 1 + obj.posY * RADAR_SIZE_Y / LevelController.mapPixelHeight;

                g.setColor(10526880);

                if (LevelController._aGameObj[i].attributes[1] == 0) {
                    g.setColor(65280);
                } else if (LevelController._aGameObj[i].attributes[1] == 1) {
                    g.setColor(16711680);
                }

                g.fillRect(xPos - 2, yPos - 2, 4, 4);
            }
        }

        // Outlines the part of the map covered by the camera, using the same scale as the dots, so
        // the box tracks Camera.x and Camera.y.
        g.setColor(65280);
        g.drawRect(
                1 + Camera.x * RADAR_SIZE_X / LevelController.mapPixelWidth,
                1 + Camera.y * RADAR_SIZE_Y / LevelController.mapPixelHeight,
                GameCallback.VIEW_WIDTH * RADAR_SIZE_X / LevelController.mapPixelWidth - 1,
                GameCallback.VIEW_HEIGHT * RADAR_SIZE_Y / LevelController.mapPixelHeight + 0);

        // Restores the full-screen clip, because callers go on drawing outside the radar.
        g.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);
    }

    /**
     * The background, resource count and unit count are repainted only when radarDirty is set,
     * while the rally marker and countdown are drawn on every call. A panel offset stops the
     * repaint after the fill, and radarDirty is still cleared.
     */
    private static void drawTopBar(SdkGraphics g) {
        Sprite hudSprite = GameMidlet.sprites[1];

        if (radarDirty) {
            radarDirty = false;
            g.setColor(PALETTE[6]);
            g.fillRect(58, 0, GameCallback.SCREEN_WIDTH - 58, 37);

            if (panelOffset != 0) {
                return;
            }
            g.setColor(PALETTE[1]);
            g.drawRect(58, 0, GameCallback.SCREEN_WIDTH - 58, 37);
            hudSprite.drawFrame(13, (GameCallback.SCREEN_WIDTH >> 1) - 10, 3, 0);
            GameUtils.setFont(GameMidlet.palettes[0]);
            GameMidlet.drawNumber(LevelController.resourceA, (GameCallback.SCREEN_WIDTH >> 1) - 10, 3, 0);
            drawPageIndicator(g);
        }

        if (LevelController.rallyTimers[0] > 0) {
            GameMidlet.sprites[5].drawFrame(6, 58, 37, 0);
        }

        // The countdown is clipped to the view area below the bar at y 38, then the full clip is
        // restored.
        if (soundFlashTimer > 0) {
            g.setClip(0, 38, GameCallback.VIEW_WIDTH, GameCallback.VIEW_HEIGHT);
            GameUtils.setFont(GameMidlet.palettes[0]);

            GameMidlet.drawNumber(soundFlashTimer / 7, (GameCallback.SCREEN_WIDTH >> 1) + 0, 40, 0);
            g.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);
        }
    }

    /**
     * Shows stepCounter over maxUnits at the top right. Font palette 1 is chosen when existing and
     * pending units together reach the cap, and that font stays set afterwards.
     */
    private static void drawPageIndicator(SdkGraphics g) {
        SdkString buf = new SdkString(64, 1);

        buf.appendJavaString("/");

        if (LevelController.stepCounter + LevelController.buildingCount >= LevelController.maxUnits) {
            GameUtils.setFont(GameMidlet.palettes[1]);
        }
        GameMidlet.sprites[1].drawFrame(14, GameCallback.SCREEN_WIDTH - 32, 2, 0);
        GameMidlet.drawFraction(LevelController.stepCounter, LevelController.maxUnits, buf,
                GameCallback.SCREEN_WIDTH - 32, 3, 0, 0);
    }

    /**
     * Input for state 2. Side keys are checked first and end the frame: releasing the other side's
     * key switches lists, and releasing the key of the side already shown returns to the map.
     */
    public static void handleSelectInput() {
        // The sum of the two side-key masks tested separately below, 16384 + 65536, so one test
        // catches either key.
        int sideKeys = 81920;

        if (GameCanvas.isKeyReleased(sideKeys)) {
            if (GameCanvas.isKeyReleased(16384) && (enabledActions & 2) != 0) {
                if (activeSide != 0) {
                    activeSide = 0;
                    setSubState(0);
                    moveCursor(activeSide, 0);
                } else {
                    Camera.restoreView(0);
                    setState(1, true);
                }
            } else if (GameCanvas.isKeyReleased(65536) && (enabledActions & 4) != 0) {
                if (activeSide != 1) {
                    activeSide = 1;
                    setSubState(0);
                    moveCursor(activeSide, 0);
                } else {
                    Camera.restoreView(0);
                    setState(1, true);
                }
            }
            return;
        }
        // While aiming an ability, list scrolling and leaving the panel are ignored, so only
        // cancel and confirm in sub-state 3 act.
        if (subState != 3) {
            if (GameCanvas.isKeyHeld(2052)) {
                scrollSide(-1);
                // The accumulator is 0 only right after scrollSide has switched sides, so the
                // label is refreshed only on the frame of the switch.
                if (sideScrollAccum == 0) {
                    moveCursor(activeSide, 0);
                }
                setSubState(0);
            } else if (GameCanvas.isKeyHeld(8200)) {
                scrollSide(1);
                if (sideScrollAccum == 0) {
                    moveCursor(activeSide, 0);
                }
                setSubState(0);
            } else {
                sideScrollAccum = (byte) 0;
            }
            if (GameCanvas.isKeyReleased(32) || GameCanvas.isKeyReleased(sideKeys)) {
                Camera.restoreView(0);
                setState(1, true);
                return;
            }
        }
        byte[] entries = slotLists[activeSide];

        switch (subState) {
            case 0:
                if (GameCanvas.isKeyReleased(513)) {
                    moveCursor(activeSide, -1);
                } else if (GameCanvas.isKeyReleased(32770)) {
                    moveCursor(activeSide, 1);
                } else if (GameCanvas.isKeyReleased(4112)) {
                    // Marked entries are refused without feedback. A build goes to group selection
                    // only if its type has at most 10 queued, there is room under maxUnits, it is
                    // affordable and its queue is below 10.
                    if (cursorIndex[activeSide] != -1) {
                        if (entries[cursorIndex[activeSide]] >= 50) {
                            break;
                        }
                        if (activeSide == 0) {
                            if (LevelController.queueCounts[0][slotLists[activeSide][cursorIndex[activeSide]]] <= 10 &&
                                    LevelController.stepCounter < LevelController.maxUnits) {
                                if (LevelController.getStatB(slotLists[activeSide][cursorIndex[activeSide]], 10) > LevelController.resourceA ||
                                        LevelController.queueCounts[0][slotLists[activeSide][cursorIndex[activeSide]]] >= 10) {
                                    return;
                                }
                                setSubState(1);
                            }
                        } else if (activeSide == 1 && abilityCooldowns[entries[cursorIndex[activeSide]]] == 0) {
                            selectedAbility = slotLists[activeSide][cursorIndex[activeSide]];
                            if (selectedAbility == 2) {
                                LevelController.startRallyTimer(0);
                                return;
                            }
                            setSubState(3);
                        }
                    }
                    GameCanvas.playFeedback(0);
                }

                // long labels bounce back and forth inside the label box
                if (labelTitle != null) {
                    int titleWidth = GameUtils.stringWidth(labelTitle);

                    // The offset bounces between plus and minus half the overflow. A title 20
                    // pixels too wide swings between +10 and -10, reversing once it passes a
                    // bound, so it can overshoot by one step.
                    if (titleWidth > GameCallback.LABEL_MAX_WIDTH) {
                        if (labelScroll < -((titleWidth - GameCallback.LABEL_MAX_WIDTH) / 2)) {
                            labelScrollStep = -labelScrollStep;
                        } else if (labelScroll > (titleWidth - GameCallback.LABEL_MAX_WIDTH) / 2) {
                            labelScrollStep = -labelScrollStep;
                        }
                        labelScroll += labelScrollStep;
                    }
                }
                break;
            case 1: {
                // After 14 frames without a slot change the camera is moved to the leader of
                // selectedSlot. setSubState moves it back when this sub-state ends.
                slotPreviewDelay--;
                if (slotPreviewDelay == 0) {
                    int leader = LevelController.getGroupLeader(selectedSlot);
                    if (leader != -1) {
                        Camera.focusOnEntity(leader);
                    }
                }
                int fSelectedSlot = -1;

                // Scans eight hint rows. A row with values 1 and 5 in its first two columns whose
                // column 6 matches the type under the cursor forces the slot to its column 8 value
                // when that is positive; the last such row wins.
                for (int i = 0; i < 8; i++) {
                    if (GameMidlet.hintTable[i][0] == 1 && GameMidlet.hintTable[i][1] == 5) {
                        int nVal = GameMidlet.hintTable[i][8];

                        if (GameMidlet.hintTable[i][6] == slotLists[activeSide][cursorIndex[activeSide]] && nVal > 0) {
                            fSelectedSlot = nVal;
                        }
                    }
                }
                if (fSelectedSlot >= 0) {
                    selectedSlot = fSelectedSlot;
                }

                // Up and down change the slot within 1..3 and restart the preview delay, but a
                // forced slot from the hint rows overrides the change straight away.
                if (GameCanvas.isKeyReleased(513)) {
                    if (selectedSlot > 1) {
                        selectedSlot--;
                    }
                    slotPreviewDelay = 14;
                    if (fSelectedSlot >= 0) {
                        selectedSlot = fSelectedSlot;
                    }
                    GameCanvas.playFeedback(0);
                    break;
                }
                if (GameCanvas.isKeyReleased(32770)) {
                    if (selectedSlot < 3) {
                        selectedSlot++;
                    }
                    if (fSelectedSlot >= 0) {
                        selectedSlot = fSelectedSlot;
                    }
                    slotPreviewDelay = 14;
                    GameCanvas.playFeedback(0);
                    break;
                }
                // Confirm queues the build for the chosen slot through tryAssign. Returning to
                // sub-state 0 moves the camera back and rebuilds the list.
                if (GameCanvas.isKeyReleased(4112)) {
                    if (fSelectedSlot >= 0) {
                        selectedSlot = fSelectedSlot;
                    }
                    tryAssign();
                    setSubState(0);
                    GameCanvas.playFeedback(1);
                }
                break;
            }
            case 3:
                // Key 32 cancels aiming and returns to the list without using the ability.
                if (GameCanvas.isKeyReleased(32)) {
                    setSubState(0);
                    return;
                }
                if (GameCanvas.isKeyReleased(4112)) {
                    // When the cursor state is 2 the confirm is ignored and aiming goes on.
                    if (Camera.getCursorState() == 2) {
                        break;
                    }
                    boolean wasActive = false;

                    // Each ability creates its effect for side 0 at the map cursor. Ability 2 does
                    // not reach here because it fires from the list directly.
                    switch (selectedAbility) {
                        case 0:
                            LevelController.spawnBeacon(0, Camera.cursorX, Camera.cursorY);
                            break;
                        case 1:
                            LevelController.spawnAlert(0, Camera.cursorX, Camera.cursorY);
                            break;
                        case 3:
                            LevelController.spawnRally(0, Camera.cursorX, Camera.cursorY);
                            break;
                        default:
                            break;
                    }
                    GameCanvas.playFeedback(2);
                    if (!wasActive) {
                        setState(1, true);
                    }
                }
                // Runs on every frame that reaches this point in sub-state 3, whether or not
                // confirm was pressed.
                Camera.endTargeting();
                Camera.resetTargetCursor();
                break;
            default:
                break;
        }
    }

    /**
     * Leaving sub-state 1 always moves the camera back to the saved position, even when entry to
     * the new sub-state is then refused.
     */
    public static void setSubState(int newSubState) {
        if (subState == newSubState) {
            return;
        }
        if (subState == 1) {
            Camera.moveTo(savedCamX, savedCamY);
        }

        switch (newSubState) {
            case 0:
                rebuildSlots();
                break;
            case 1:
                // A build the player cannot afford keeps the current sub-state, so the
                // group-choice menu never opens for it.
                if (LevelController.getStatB(slotLists[activeSide][cursorIndex[activeSide]], 10) > LevelController.resourceA) {
                    return;
                }
                slotPreviewDelay = 14;
                break;
            default:
                break;
        }
        subState = newSubState;
    }

    /**
     * Draws the side panel for the current sub-state, then the radar, top bar and corner label on
     * top, with the full-screen clip restored first.
     */
    public static void drawSubPanel(SdkGraphics g) {
        switch (subState) {
            case 0:
                g.setColor(PALETTE[3]);
                g.fillRect(GameCallback.SCREEN_WIDTH - 44, 38, 44, GameCallback.SIDE_PANEL_HEIGHT);
                g.setColor(PALETTE[4]);
                g.drawRect(GameCallback.SCREEN_WIDTH - 44, 38, 44, GameCallback.SIDE_PANEL_HEIGHT);

                drawSlots(g, activeSide, true);
                drawSlotItems(g, activeSide, true);
                drawCursorLabel(g, activeSide);
                break;
            case 1:
                g.setColor(PALETTE[3]);
                g.fillRect(GameCallback.SCREEN_WIDTH - 44, 38, 44, GameCallback.SIDE_PANEL_HEIGHT);
                g.setColor(PALETTE[4]);
                g.drawRect(GameCallback.SCREEN_WIDTH - 44, 38, 44, GameCallback.SIDE_PANEL_HEIGHT);

                drawSlots(g, activeSide, true);
                drawSlotItems(g, activeSide, false);
                drawActionMenu(g);
                break;
            case 3:
                // Painting the camera view for aiming marks the top bar for repaint, so it is
                // drawn again over the view every frame.
                radarDirty = true;
                drawTargetMarker(g, 3);
                break;
            default:
                break;
        }

        g.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);
        drawRadar(g);
        drawTopBar(g);

        drawTextBar(g, GameUtils.getString(4, GameMidlet.tempString), true, true, lastSelectionFrame);
    }

    /**
     * Draws the tab frame and the side-specific tab icon (frame 1 + side) at a fixed spot. Neither
     * the graphics context nor the frame flag is used.
     */
    private static void drawSlots(SdkGraphics g, int side, boolean drawFrame) {
        Sprite icons = GameMidlet.sprites[1];

        icons.drawFrame(0, GameCallback.SIDE_TAB_X, 57, 0);
        icons.drawFrame(1 + side, GameCallback.SIDE_TAB_X, 57, 0);
    }

    /**
     * Draws the four visible rows from y 99 in 31-pixel steps. The cursor row is skipped in the
     * loop and drawn afterwards at SELECTED_ICON_X so it stands out. Rows past the count are left
     * empty.
     */
    private static void drawSlotItems(SdkGraphics g, int side, boolean drawHints) {
        Sprite hudIcons = GameMidlet.sprites[1];
        Sprite unitIcons;
        if (LevelController.startX == 0) {
            unitIcons = GameMidlet.sprites[12];
        } else {
            unitIcons = GameMidlet.sprites[5];
        }

        byte cursor = cursorIndex[side];
        byte top = scrollTop[side];
        byte[] entries = slotLists[side];
        byte count = slotCounts[side];
        // Icon frame is frameOffset + frameBase + type - 1 for builds, which gives frame = type
        // when startX is 0 and type - 5 otherwise. Abilities use 4 + type, with the type lowered
        // by 2 on sprite set 5.
        int frameOffset = LevelController.startX == 0 ? 0 : -5;

        int rowY = 99;
        int frameBase = 0;

        for (int k = top; k < top + 4; k++) {
            if (k < count) {
                int unit = entries[k] < 50 ? entries[k] : entries[k] - 50;
                if (side == 0) {
                    frameBase = 1;
                } else if (side == 1) {
                    frameBase = 4;
                    if (LevelController.startX == 0) {
                        unitIcons = GameMidlet.sprites[12];
                    } else {
                        unitIcons = GameMidlet.sprites[5];
                        unit -= 2;
                    }
                }
                if (k != cursor) {
                    if (entries[k] >= 50) {
                        unitIcons.drawFrame(frameOffset + frameBase + unit - 1, GameCallback.SLOT_ICON_X, rowY, 0);
                        if (LevelController.queueCounts[0][unit] > 0) {
                            SdkString buf = new SdkString(64, 1);

                            buf.appendInt(LevelController.queueCounts[0][unit]);
                            GameUtils.drawString(buf, GameCallback.SLOT_ICON_X - 12 - 3, rowY, 8);
                        }
                        // Marked entries get a translucent cover over the icon to show they cannot
                        // be chosen.
                        GameMidlet.fillTranslucentRect(g, -1073741824, GameCallback.SLOT_ICON_X - 12, rowY - 15, 24, 30);
                    } else {
                        byte unitType = 0;
                        int queuedCost = -1;
                        int progress = 0;

                        // Build progress is the spent part of the queued cost, scaled to a
                        // 25-pixel bar. A cost of 100 with 40 left gives (100 - 40) * 25 / 100 =
                        // 15. queueCosts of -1 means nothing is queued.
                        if (side == 0 && unit < 16) {
                            unitType = slotLists[activeSide][k];
                            queuedCost = LevelController.queueCosts[0][unitType];
                        }
                        if (queuedCost != -1 && side == 0) {
                            int cost = LevelController.getStatB(unitType, 10);
                            progress = (cost - LevelController.queueCosts[0][unitType]) * 25 / cost;
                        }

                        // The cooldown bar fills as the wait runs out. A total of 70 with 35 left
                        // gives (70 - 35) * 25 / 70 = 12 pixels.
                        if (side == 1) {
                            int total = LevelController.getStatC(slotLists[activeSide][k], 0) * 7;
                            int cooldown = (total - abilityCooldowns[slotLists[activeSide][k]]) * 25 / total;
                            unitIcons.drawFrame(frameBase + unit, GameCallback.SLOT_ICON_X, rowY, 0);
                            if (cooldown > 0) {
                                g.setColor(-16711936);
                                g.fillRect(GameCallback.SLOT_ICON_X - 12, rowY + 15 - 8, cooldown, 5);
                            }
                        } else if (side == 0) {
                            unitIcons.drawFrame(frameOffset + frameBase + unit - 1, GameCallback.SLOT_ICON_X, rowY, 0);
                            if (progress > 0) {
                                g.setColor(-16711936);
                                g.fillRect(GameCallback.SLOT_ICON_X - 12, rowY + 15 - 8, progress, 5);
                            }
                            if (LevelController.queueCounts[0][unit] > 0) {
                                SdkString buf = new SdkString(64, 1);

                                buf.appendInt(LevelController.queueCounts[0][unit]);
                                GameUtils.drawString(buf, GameCallback.SLOT_ICON_X - 6, rowY, 8);
                            }
                        }
                    }
                }
            }
            rowY += 31;
        }

        if (cursor != -1) {
            int unit = entries[cursor] < 50 ? entries[cursor] : entries[cursor] - 50;
            if (side == 0) {
                frameBase = 1;
            } else if (side == 1) {
                frameBase = 4;
                if (LevelController.startX == 0) {
                    unitIcons = GameMidlet.sprites[12];
                } else {
                    unitIcons = GameMidlet.sprites[5];
                    unit -= 2;
                }
            }

            // The cursor's screen row is its offset from the window top, so cursor 5 with top 2 is
            // drawn at 99 + 3 * 31 = 192.
            int cursorY = 99 + (cursor - top) * 31;

            if (entries[cursor] >= 50) {
                unitIcons.drawFrame(frameOffset + frameBase + unit - 1, GameCallback.SELECTED_ICON_X, cursorY, 0);
                if (LevelController.queueCounts[0][unit] > 0) {
                    SdkString buf = new SdkString(64, 1);
                    buf.appendInt(LevelController.queueCounts[0][unit]);
                    GameUtils.drawString(buf, GameCallback.SLOT_ICON_X - 12 - 3, cursorY, 8);
                }
                GameMidlet.fillTranslucentRect(g, -1056964609, GameCallback.SELECTED_ICON_X - 12, cursorY - 15, 24, 30);
            } else {
                byte unitType = 0;
                int queuedCost = -1;
                int progress = 0;

                if (side == 0) {
                    unitType = slotLists[activeSide][cursor];
                    queuedCost = LevelController.queueCosts[0][unitType];
                }
                if (queuedCost != -1 && side == 0) {
                    int cost = LevelController.getStatB(unitType, 10);
                    progress = (cost - LevelController.queueCosts[0][unitType]) * 25 / cost;
                }
                if (side == 1) {
                    int total = LevelController.getStatC(slotLists[activeSide][cursor], 0) * 7;
                    int cooldown = (total - abilityCooldowns[slotLists[activeSide][cursor]]) * 25 / total;
                    unitIcons.drawFrame(frameBase + unit, GameCallback.SELECTED_ICON_X, cursorY, 0);
                    if (cooldown > 0) {
                        g.setColor(-16711936);
                        g.fillRect(GameCallback.SELECTED_ICON_X - 12, cursorY + 15 - 8, cooldown, 5);
                    }
                } else if (side == 0) {
                    unitIcons.drawFrame(frameOffset + frameBase + unit - 1, GameCallback.SELECTED_ICON_X, cursorY, 0);
                    if (progress > 0) {
                        g.setColor(-16711936);
                        g.fillRect(GameCallback.SELECTED_ICON_X - 12, cursorY + 15 - 8, progress, 5);
                    }
                    if (LevelController.queueCounts[0][unit] > 0) {
                        SdkString buf = new SdkString(64, 1);
                        buf.appendInt(LevelController.queueCounts[0][unit]);
                        GameUtils.drawString(buf, GameCallback.SLOT_ICON_X - 12 - 3, cursorY, 8);
                    }
                }
            }
        }

        // The scroll hints above and below the rows are drawn only in sub-state 0, where the
        // cursor can move.
        if (drawHints) {
            hudIcons.drawFrame(3, GameCallback.SIDE_ARROW_X, 83, 0);
            hudIcons.drawFrame(4, GameCallback.SIDE_ARROW_X, 206, 0);
        }
    }

    /**
     * Draws the name box to the left of the tab, centred on the cursor row. The font shows whether
     * the entry can be used: palette 0 when it is affordable (or, for an ability, ready), palette
     * 1 otherwise or for marked entries.
     */
    private static void drawCursorLabel(SdkGraphics sdkGraphics, int side) {
        byte cursor = cursorIndex[side];
        byte top = scrollTop[side];
        byte[] entries = slotLists[side];

        if (cursor == -1) {
            return;
        }

        boolean highlightMenu = true;
        int rowY = 99 + (cursor - top) * 31;
        int cost = 0;
        int unitId = entries[cursor] < 50 ? entries[cursor] : entries[cursor] - 50;

        if (entries[cursor] >= 50) {
            GameUtils.setFont(GameMidlet.palettes[1]);
            highlightMenu = false;
        } else {
            if (side == 1) {
                // Abilities have no cost line: cost -1 halves the box height and skips the second
                // line.
                cost = -1;
            } else if (side == 0) {
                labelBase = 29;
                cost = LevelController.getStatB(unitId, 10);
            }
            if (cost <= LevelController.resourceA &&
                    (side != 1 || abilityCooldowns[entries[cursorIndex[activeSide]]] == 0)) {
                GameUtils.setFont(GameMidlet.palettes[0]);
            } else {
                GameUtils.setFont(GameMidlet.palettes[1]);
            }
        }

        int labelTitleW = GameUtils.stringWidth(labelTitle);
        int labelSubtitleW = GameUtils.stringWidth(labelCost);

        if (labelTitleW > GameCallback.LABEL_MAX_WIDTH) {
            labelTitleW = GameCallback.LABEL_MAX_WIDTH;
        }
        if (labelSubtitleW > GameCallback.LABEL_MAX_WIDTH) {
            labelSubtitleW = GameCallback.LABEL_MAX_WIDTH;
        }

        // The box is the wider of the two texts, each clamped to LABEL_MAX_WIDTH, plus 10. With
        // widths 40 and 30 it is 50 wide at SIDE_TAB_X - 75.
        int boxW = (labelTitleW > labelSubtitleW ? labelTitleW : labelSubtitleW) + 10;
        int boxX = GameCallback.SIDE_TAB_X - 25 - boxW;

        int boxH = 30;
        // A cost line too wide for the box makes the box tall enough for labelLineCount + 1 lines
        // of 15 pixels; the cost is then drawn as wrapped text for marked entries.
        if (GameUtils.stringWidth(labelCost) > GameCallback.LABEL_MAX_WIDTH) {
            boxH = (labelLineCount + 1) * 15;
        }
        if (cost < 0) {
            boxH >>= 1;
        }
        int boxY = rowY - (boxH >> 1);

        sdkGraphics.setColor(PALETTE[6]);
        sdkGraphics.fillRect(boxX, boxY, boxW, boxH);
        sdkGraphics.setColor(PALETTE[1]);
        sdkGraphics.drawRect(boxX, boxY, boxW, boxH);

        // Clipping to the label width hides the parts of a long scrolling title that lie outside
        // the box.
        sdkGraphics.setClip(boxX + 5, boxY, GameCallback.LABEL_MAX_WIDTH, boxH);

        GameUtils.drawString(labelTitle, boxX + boxW / 2 + labelScroll, boxY, 17);
        if (cost >= 0) {
            if (highlightMenu) {
                GameUtils.drawString(labelCost, boxX + boxW / 2, boxY + GameUtils.getLineHeight(), 17);
            } else {
                GameUtils.drawWrappedText(labelCost, labelLines, 1, labelLineCount, boxX + boxW / 2,
                        boxY + GameUtils.getLineHeight(), 17);
            }
            GameUtils.setFont(GameMidlet.palettes[0]);
        }
        sdkGraphics.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);
    }

    /**
     * Places the group menu next to the cursor row using 29-pixel row steps. From row 2 on it is
     * raised by a further 44 pixels. With top 0, row 1 opens at 99 + 29 - 41 = 87 and row 2 at 99
     * + 58 - 85 = 72.
     */
    private static void drawActionMenu(SdkGraphics sdkGraphics) {
        byte cursor = cursorIndex[activeSide];
        byte top = scrollTop[activeSide];
        int lineCount = 4;
        int menuY;

        // the menu opens above the cursor once it is low in the list
        if (cursor < 2) {
            menuY = 99 + (cursor - top) * 29 - 22 - 5 - 14;
        } else {
            menuY = 99 + (cursor - top) * 29 - 22 - 5 - lineCount * 11 - 14;
        }

        drawActionMenuBox(GameCallback.VIEW_WIDTH - 137, menuY, selectedSlot, sdkGraphics, true);
    }

    /**
     * Draws a title tab from string 9 and three item tabs from strings 389 to 391, all centred on
     * x + 36. Item widths all follow string 389. The item equal to highlighted (1..3) gets an
     * extra outline and palette 1 text.
     */
    private static void drawActionMenuBox(int x, int y, int highlighted, SdkGraphics g, boolean fromList) {
        int lineCount = 4;

        int titleW = GameUtils.stringWidth(GameUtils.getString(9, GameMidlet.tempString)) + (GameUtils.getLineHeight() >> 1);

        g.setColor(PALETTE[7]);
        g.fillRect(x + 36 - (titleW >> 1), y + (GameUtils.getLineHeight() >> 1) + 1, titleW,
                GameUtils.getLineHeight() - 3);
        g.setColor(PALETTE[1]);
        g.drawRect(x + 36 - (titleW >> 1), y + (GameUtils.getLineHeight() >> 1) + 1, titleW,
                GameUtils.getLineHeight() - 3);

        GameUtils.setFont(GameMidlet.palettes[0]);
        GameUtils.drawString(GameUtils.getString(9, GameMidlet.tempString), x + 36, y + 5, 1);
        y += 22;

        int itemW = GameUtils.stringWidth(GameUtils.getString(389, GameMidlet.tempString)) + (GameUtils.getLineHeight() >> 1);

        for (int i = 1; i < lineCount; i++) {
            g.setColor(PALETTE[7]);
            g.fillRect(x + 36 - (itemW >> 1), y + (GameUtils.getLineHeight() >> 1) + 1, itemW,
                    GameUtils.getLineHeight() - 3);
            g.setColor(PALETTE[1]);
            g.drawRect(x + 36 - (itemW >> 1), y + (GameUtils.getLineHeight() >> 1) + 1, itemW,
                    GameUtils.getLineHeight() - 3);
            if (i == highlighted) {
                g.setColor(16777215);
                g.drawRect(x + 36 - (itemW >> 1), y + (GameUtils.getLineHeight() >> 1) + 1, itemW,
                        GameUtils.getLineHeight() - 3);
                GameUtils.setFont(GameMidlet.palettes[1]);
            } else {
                GameUtils.setFont(GameMidlet.palettes[0]);
            }
            GameUtils.drawString(GameUtils.getString(389 + i - 1, GameMidlet.tempString), x + 36, y + 5, 1);
            y += 13;
        }
    }

    /**
     * Paints the map view, then the aiming circle around the cursor in screen terms: the camera
     * offset is subtracted and 38 added for the view top. Nothing is marked while the cursor state
     * is 2.
     */
    private static void drawTargetMarker(SdkGraphics g, int mode) {
        Camera.paintView(g);
        if (Camera.getCursorState() == 2) {
            return;
        }

        g.setClip(0, 38, GameCallback.VIEW_WIDTH, GameCallback.VIEW_HEIGHT);
        if (mode == 3) {
            switch (selectedAbility) {
                case 0:
                    g.setColor(16711680);
                    g.drawArc(0 + Camera.cursorX - Camera.x - 60,
                            38 + Camera.cursorY - Camera.y - 60, 120, 120, 0, 360);
                    break;
                case 1: {
                    g.setColor(16711680);
                    int range = LevelController.getStatC(1, 4);
                    int secondaryRange = LevelController.getStatC(1, 8);
                    // The circle is three quarters of the ability's range stat, so a range of 80
                    // draws a radius of 60.
                    int radius = range * 3 >> 2;
                    g.drawArc(0 + Camera.cursorX - Camera.x - radius,
                            38 + Camera.cursorY - Camera.y - radius, radius << 1, radius << 1, 0, 360);
                    int secondaryRadius = secondaryRange * 3 >> 2;
                    break;
                }
                default:
                    break;
            }
        }

        g.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);
    }

    /**
     * Repeats the build checks just before queueing, this time counting pending buildings against
     * maxUnits as well. Only side 0 queues anything, at the group chosen in sub-state 1.
     */
    private static void tryAssign() {
        byte cursor = cursorIndex[activeSide];

        if (activeSide == 0) {
            int cost = LevelController.getStatB(slotLists[activeSide][cursor], 10);

            if (cost > LevelController.resourceA ||
                    LevelController.stepCounter + LevelController.buildingCount >= LevelController.maxUnits ||
                    LevelController.queueCounts[0][slotLists[activeSide][cursor]] >= 10) {
                return;
            }
            LevelController.enqueueBuild(slotLists[activeSide][cursor], 0, cost, selectedSlot);
        }
    }

    /**
     * Map-view input: double-press and cycling for the cycle key, the select key to open the group
     * popup, the side keys to open the panel, and the pause toggle.
     */
    public static void updateMap() {
        int cycleKey = 32;
        int pauseKey = 128;
        int selectKey = 256;

        if (slotHintTimer > 0) {
            slotHintTimer--;
        }

        // a second press shortly after a release centres the view on the group leader
        if (GameCanvas.isKeyPressed(cycleKey)) {
            cursorTickCounter = 0;
            // A second press within 6 frames of the last release centres the view on the current
            // group's leader. The view is clamped to the map: a leader at x 50 with a 176-wide
            // view gives -38, which becomes 0.
            if (cursorScrollTimer < 6) {
                if (LevelController.getGroupLeader(LevelController.selectedSlot) != -1) {
                    GameObject leader = (Unit) LevelController.findEntityByHandle(
                            LevelController.getGroupLeader(LevelController.selectedSlot));
                    if (leader != null) {
                        int camX = leader.posX - (GameCallback.VIEW_WIDTH >> 1);
                        int camY = leader.posY - (GameCallback.VIEW_HEIGHT >> 1);
                        if (camX < 0) {
                            camX = 0;
                        }
                        if (camX > LevelController.mapPixelWidth - GameCallback.VIEW_WIDTH) {
                            camX = LevelController.mapPixelWidth - GameCallback.VIEW_WIDTH;
                        }
                        if (camY < 0) {
                            camY = 0;
                        }
                        if (camY > LevelController.mapPixelHeight - GameCallback.VIEW_HEIGHT) {
                            camY = LevelController.mapPixelHeight - GameCallback.VIEW_HEIGHT;
                        }
                        Camera.moveTo(camX, camY);
                        hintSlot = LevelController.selectedSlot;
                        slotHintTimer = 28;
                    }
                }
                selectBlockedByHold = true;
                cursorScrollTimer = 6;
            } else {
                // A press outside the window starts the window again, so only the next press can
                // count as a double press.
                cursorScrollTimer = 0;
            }
        }

        // Holding select opens the popup only while the map is active, commands are unlocked, bit
        // 0x20 is allowed and the current slot is 1..3.
        if (GameCanvas.isKeyHeld(selectKey)) {
            if (Camera.mapActive && !commandsLocked && (enabledActions & 0x20) != 0 &&
                    LevelController.selectedSlot <= 3) {
                setState(3, true);
            }
        } else if (GameCanvas.isKeyHeld(cycleKey)) {
            if (!selectBlockedByHold) {
                cursorTickCounter++;
                if (cursorTickCounter > 16 && Camera.mapActive && !commandsLocked) {
                    cursorTickCounter = 0;
                }
            }
        } else {
            // Counts frames with neither key held, capped at 6, giving the double-press window.
            cursorScrollTimer++;
            if (cursorScrollTimer > 6) {
                cursorScrollTimer = 6;
            }
        }
        if (GameCanvas.isKeyReleased(cycleKey)) {
            // A short tap cycles to the next group whose leader exists and can be targeted,
            // wrapping 4 back to 1.
            if (!selectBlockedByHold && cursorTickCounter > 0 && hasReadyUnit()) {
                GameObject leader;

                // hasReadyUnit has just found such a group among the other slots, so this loop
                // stops within four steps.
                do {
                    LevelController.selectedSlot++;
                    if (LevelController.selectedSlot >= 5) {
                        LevelController.selectedSlot = 1;
                    }
                    leader = LevelController.findEntityByHandle(
                            LevelController.getGroupLeader(LevelController.selectedSlot));
                } while (leader == null || leader != null && !((Unit) leader).canBeTargeted(true));

                hintSlot = LevelController.selectedSlot;
                slotHintTimer = 28;

                Camera.onGroupChanged();
                Camera.refreshSelection();
            }
            selectBlockedByHold = false;
            cursorTickCounter = 0;
        }
        Camera.updateMapInput();

        // The panel opens only if one of the lists has an entry above 0. The build list is checked
        // first and the ability list only when it has none.
        if (GameCanvas.isKeyReleased(16384) && (enabledActions & 2) != 0 ||
                GameCanvas.isKeyReleased(65536) && (enabledActions & 4) != 0) {
            byte[] entries = slotLists[0];
            byte count = slotCounts[0];
            boolean hasBuilds = false;

            for (int i = 0; i < count; i++) {
                if (entries[i] > 0) {
                    hasBuilds = true;
                    break;
                }
            }

            if (!hasBuilds) {
                byte[] abilityEntries = slotLists[1];
                byte abilityCount = slotCounts[1];

                for (int i = 0; i < abilityCount; i++) {
                    if (abilityEntries[i] > 0) {
                        hasBuilds = true;
                        break;
                    }
                }
            }

            if (hasBuilds) {
                setState(2, true);
            }
        }

        // Pausing records the current time. Resuming adds the paused span to lastFrameTime so
        // elapsed-time work skips the pause. wasPaused is latched true the first time a pause is
        // ended.
        if (GameCanvas.isKeyReleased(pauseKey) && (enabledActions & 1) != 0 && state != 5) {
            if (!LevelController.wasPaused && LevelController.isPaused) {
                LevelController.wasPaused = true;
            }
            if (!LevelController.isPaused) {
                LevelController.elapsedMillis = GameMidlet.screen.getTime();
            } else {
                LevelController.lastFrameTime += GameMidlet.screen.getTime() - LevelController.elapsedMillis;
            }
            LevelController.isPaused = !LevelController.isPaused;
        }
    }

    /**
     * Paints the world view into the area below y 38, then the radar, top bar, any group hint and,
     * when another group can be cycled to, the select label.
     */
    public static void paintHud(SdkGraphics g) {
        g.setClip(0, 38, GameCallback.VIEW_WIDTH, GameCallback.VIEW_HEIGHT);

        Camera.paintView(g);

        g.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);
        drawRadar(g);
        drawTopBar(g);
        g.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);
        if (slotHintTimer > 0) {
            drawSlotHint(g);
        }
        GameUtils.setFont(GameMidlet.palettes[0]);
        if (hasReadyUnit() && state != 3) {
            drawTextBar(g, GameUtils.getString(9, GameMidlet.tempString), true, true, lastSelectionFrame);
        }
    }

    /**
     * Slots 1 to 3 show strings 50 to 52 and slot 4 shows string 337. Any other slot draws an
     * empty string.
     */
    private static void drawSlotHint(SdkGraphics g) {
        GameUtils.setFont(GameMidlet.palettes[0]);
        SdkString hintText = new SdkString("");

        switch (hintSlot) {
            case 1:
            case 2:
            case 3:
                hintText = GameUtils.getString(50 + hintSlot - 1, GameMidlet.tempString);
                break;
            case 4:
                hintText = GameUtils.getString(337, GameMidlet.tempString);
                break;
            default:
                break;
        }
        GameUtils.drawString(hintText, 3, GameCallback.HINT_Y - 1, 0);
    }

    /**
     * Places the group menu at the map cursor's screen position, clamped to x 64..VIEW_WIDTH - 80
     * and y 38..VIEW_HEIGHT - 50. The upper bounds are applied last, so they win if the ranges
     * overlap.
     */
    private static void drawPopupAtTouch(SdkGraphics g) {
        int x = 0 + Camera.cursorX - Camera.x;
        int y = 38 + Camera.cursorY - Camera.y;
        if (x < 64) {
            x = 64;
        }
        if (x > GameCallback.VIEW_WIDTH - 80) {
            x = GameCallback.VIEW_WIDTH - 80;
        }
        if (y < 38) {
            y = 38;
        }
        if (y > GameCallback.VIEW_HEIGHT - 50) {
            y = GameCallback.VIEW_HEIGHT - 50;
        }
        drawActionMenuBox(x, y, LevelController.selectedSlot, g, false);
    }

    private static void drawPopup(SdkGraphics g) {
        drawPopupAtTouch(g);
    }

    /**
     * State 3 input. Key 32 puts the saved slot back; up and down move
     * LevelController.selectedSlot within 1..3; confirm hands the chosen slot to
     * Camera.applyGroupSelection, then restores the saved slot and shows the chosen group's hint.
     */
    private static void updateSelectAction() {
        if (GameCanvas.isKeyPressed(32)) {
            LevelController.selectedSlot = selectReturnSlot;
            setState(1, true);
            GameCanvas.playFeedback(1);
            return;
        }
        if (GameCanvas.isKeyReleased(513)) {
            if (LevelController.selectedSlot > 1) {
                LevelController.selectedSlot--;
            }
            GameCanvas.playFeedback(0);
        } else if (GameCanvas.isKeyReleased(32770)) {
            if (LevelController.selectedSlot < 3) {
                LevelController.selectedSlot++;
            }
            GameCanvas.playFeedback(0);
        } else if (GameCanvas.isKeyReleased(4112)) {
            hintSlot = LevelController.selectedSlot;
            Camera.applyGroupSelection();
            LevelController.selectedSlot = selectReturnSlot;
            setState(1, true);
            GameCanvas.playFeedback(1);
            slotHintTimer = 28;
        }
    }

    /**
     * True if any slot 1..4 other than the current one has a leader that can be targeted. Cycling
     * in updateMap relies on this to end its search.
     */
    private static boolean hasReadyUnit() {
        for (int i = 1; i < 5; i++) {
            if (i != LevelController.selectedSlot && LevelController.getGroupLeader(i) != -1) {
                GameObject leader = LevelController.findEntityByHandle(LevelController.getGroupLeader(i));

                if (leader != null && ((Unit) leader).canBeTargeted(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Repaints the HUD only when the resource count or unit count changes, rather than every
     * frame.
     */
    public static void checkFocusChanged() {
        if (LevelController.resourceA != cachedResource ||
                LevelController.stepCounter != cachedStepCounter) {
            resetFocus();
        }
    }

    /**
     * Forces the next drawRadar call to draw, marks the top bar for repaint, and records the
     * values checkFocusChanged compares against.
     */
    public static void resetFocus() {
        tick = 0;
        radarDirty = true;
        cachedResource = LevelController.resourceA;
        cachedStepCounter = LevelController.stepCounter;
    }

    static void enterPanel() {
        panelVisible = true;
        resetFocus();
    }

    static void exitPanel() {
        panelVisible = false;
    }

    /**
     * The bars move 6 pixels per update, reaching 48 in eight updates. Closing them fully calls
     * resetFocus so the radar and top bar, skipped while the bars moved, are painted again.
     */
    static void animatePanel() {
        if (panelVisible) {
            if (panelOffset < 48) {
                panelOffset += 6;
            }
            if (panelOffset > 48) {
                panelOffset = 48;
            }
        } else if (panelOffset > 0) {
            panelOffset -= 6;
            if (panelOffset <= 0) {
                panelOffset = 0;
                resetFocus();
            }
        }
    }

    static void drawPanelBars(SdkGraphics g) {
        if (panelOffset > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCallback.VIEW_WIDTH, panelOffset);
            g.fillRect(0, GameCallback.SCREEN_HEIGHT - panelOffset, GameCallback.VIEW_WIDTH, panelOffset);
        }
    }

    /**
     * Draws a corner label with " (Q)" appended on the left or " (P)" on the right, in a box 4
     * pixels wider than the text. blink swaps the border colour. Font and line spacing are reset
     * first, so earlier drawing settings do not carry in.
     */
    static void drawTextBar(SdkGraphics g, SdkString text, final boolean leftBottom, final boolean showBar, boolean blink) {
        GameUtils.setFont(GameMidlet.palettes[0]);
        GameUtils.setLineSpacing(0);
        int lineH = GameUtils.getLineHeight();

        boolean left = leftBottom;
        SdkString label = left ? text.concatJavaString(" (Q)") : text.concatJavaString(" (P)");
        int cornerW = GameUtils.stringWidth(label) + 4;

        if (showBar) {
            int borderColor;
            if (blink) {
                borderColor = 16776960;
            } else {
                borderColor = PALETTE[1];
            }
            if (left) {
                g.setColor(PALETTE[8]);
                g.fillRect(0, GameCallback.SCREEN_HEIGHT - lineH, cornerW, lineH);
                g.setColor(borderColor);
                g.drawRect(-1, GameCallback.SCREEN_HEIGHT - lineH, cornerW, lineH);
            } else {
                g.setColor(PALETTE[8]);
                g.fillRect(GameCallback.SCREEN_WIDTH - cornerW, GameCallback.SCREEN_HEIGHT - lineH, cornerW, lineH);
                g.setColor(borderColor);
                g.drawRect(GameCallback.SCREEN_WIDTH - cornerW, GameCallback.SCREEN_HEIGHT - lineH, cornerW, lineH);
            }
        }
        if (left) {
            GameUtils.drawString(label, 1, GameCallback.SCREEN_HEIGHT - 1, 36);
        } else {
            GameUtils.drawString(label, GameCallback.SCREEN_WIDTH - 1, GameCallback.SCREEN_HEIGHT - 1, 40);
        }
    }

    /**
     * Resets the queue and runs the given script to completion in one call, stepping its slot
     * until the status is no longer positive. A negative id skips the script and changes the game
     * state to 8 instead.
     */
    static void initQueue(int scriptId) {
        queueHead = 0;
        queueTail = 0;
        totalLines = 0;
        scrollLine = 0;
        inputDelay = 28;
        titleHeight = 0;
        lineHeight = 0;
        if (scriptId >= 0) {
            int slot = ScriptEngine.startScript(scriptId, 0, 0, 0, 0);
            int status = 1;

            if (slot >= 0) {
                // run the script to completion
                while (status > 0) {
                    status = ScriptEngine.advanceSlot(slot);
                }
                ScriptEngine.clearSlots();
            }
        } else {
            GameMidlet.changeState(8);
        }
    }

    public static void clearQueue() {
        queueHead = -1;
        queueTail = 0;
    }

    /**
     * Script-mode append. Entries beyond five are dropped. The entry is shown at once when it
     * lands at the head, as the first one does after initQueue sets both indices to 0.
     */
    static void enqueueSimple(int textId, int titleId) {
        scriptDialog = true;
        if (queueTail >= 5) {
            return;
        }
        queueTexts[queueTail] = (short) textId;
        queueTitles[queueTail] = (short) titleId;
        queueDelays[queueTail] = 3;
        if (queueHead == queueTail) {
            showQueueHead();
        }
        queueTail++;
    }

    /**
     * Message-mode append into the five-slot ring. If the tail has caught up with the head it is
     * first moved one past the head. Outside state 4 the first message is shown and the current
     * state and sub-state are saved before switching.
     */
    static void enqueue(int textId, int titleId, int delay, int extra, int maxLines, int flags) {
        scriptDialog = false;
        if (queueHead == queueTail) {
            queueTail = (queueHead + 1) % 5;
        }
        queueTitles[queueTail] = (short) titleId;
        queueTexts[queueTail] = (short) textId;
        queueExtras[queueTail] = (short) extra;
        queueMaxLines[queueTail] = (short) maxLines;
        queueFlags[queueTail] = (short) flags;
        queueDelays[queueTail] = (short) delay;
        queueTail = (queueTail + 1) % 5;
        if (state != 4) {
            advanceQueue();
            savedState = state;
            savedSubState = subState;
            setState(4, true);
            LevelController.overlayState = 1;
        }
    }

    /**
     * Loads the head's strings (negative ids keep the old text), wraps the text to the screen
     * width less 30 with line spacing -3, and resets scrolling. visibleLines is how many lines fit
     * in TEXT_AREA_HEIGHT.
     */
    public static void showQueueHead() {
        short textId = queueTexts[queueHead];
        if (textId >= 0) {
            dialogText = GameUtils.getString(textId, dialogText);
        }
        short titleId = queueTitles[queueHead];
        if (titleId >= 0) {
            dialogTitle = GameUtils.getString(titleId, dialogTitle);
        }
        dialogDelay = queueDelays[queueHead];
        GameUtils.setLineSpacing(-3);
        int usableW = GameCallback.SCREEN_WIDTH - 10 - 20;
        GameUtils.wrapText(dialogText, lineBreaks, usableW, (short) 124);
        short lines = lineBreaks[0];

        GameUtils.setFont(GameMidlet.palettes[0]);
        titleHeight = GameUtils.getLineHeight();
        GameUtils.setFont(GameMidlet.palettes[0]);
        lineHeight = GameUtils.getLineHeight();
        visibleLines = GameCallback.TEXT_AREA_HEIGHT / GameUtils.getLineHeight();
        totalLines = lines;
        scrollLine = 0;
        GameUtils.setLineSpacing(0);
        inputDelay = 28;
    }

    /**
     * Script mode steps forward while the head is below 4. Message mode applies any pending radar
     * mode, then either finishes or loads the next ring entry.
     */
    public static void advanceQueue() {
        if (scriptDialog) {
            if (queueHead < 4) {
                queueHead++;
                showQueueHead();
            }
        } else {
            if (pendingRadarMode != -1) {
                radarMode = pendingRadarMode;
                pendingRadarMode = -1;
            }
            // last queued message shown: return to the interrupted state
            if ((queueTail - queueHead + 5) % 5 == 1) {
                setState(savedState, false);
                setSubState(savedSubState);
                resetCursor(activeSide);
                LevelController.overlayState = 0;
                GameCanvas.playFeedback(1);
                return;
            }
            queueHead = (queueHead + 1) % 5;
            messageFlags = queueFlags[queueHead];
            messageExtra = queueExtras[queueHead];
            messageMaxLines = queueMaxLines[queueHead];
            inputDelay = queueDelays[queueHead];
            dialogText = GameUtils.getString(queueTexts[queueHead], dialogText);
            GameUtils.setFont(GameMidlet.palettes[0]);
            GameUtils.setLineSpacing(-3);
            int usableW = GameCallback.SCREEN_WIDTH - 6 - 5 - 0;
            GameUtils.wrapText(dialogText, lineBreaks, usableW, (short) 124);
            short lines = lineBreaks[0];
            // Pages hold at most the line limit minus 2. Seven lines with a limit of 5 give 3 per
            // page and (7 + 2) / 3 = 3 pages, labelled starting at "1/3".
            linesPerPage = Math.min(lines, messageMaxLines - 2);
            pageCount = (lines + linesPerPage - 1) / linesPerPage;
            currentPage = 0;
            if (pageCount > 1) {
                pageLabel = new SdkString(64, 1);
                pageLabel.appendInt(currentPage + 1);
                pageLabel.appendJavaString("/");
                pageLabel.appendInt(pageCount);
            }
            GameUtils.setLineSpacing(0);
            // Flag bit 4 silences the cue for this message.
            if ((messageFlags & 4) == 0) {
                GameCanvas.playFeedback(2);
            }
        }
    }

    /**
     * Steps back one script entry and reloads it; at the first entry it does nothing.
     */
    public static void retreatQueue() {
        if (queueHead > 0) {
            queueHead--;
            showQueueHead();
        }
    }

    /**
     * Script mode reads keys every frame: one key closes the script, confirm moves on or ends with
     * state 8, back moves back or closes at the first entry, and held up or down scroll the text.
     * Message mode ignores keys until inputDelay has run out, then pages and advances.
     */
    public static void updateQueue() {
        if (scriptDialog) {
            GameUtils.setFont(GameMidlet.palettes[0]);
            GameUtils.setLineSpacing(-3);
            int lineH = GameUtils.getLineHeight();

            if (GameCanvas.isKeyPressed(1048576)) {
                ScriptEngine.unload();
                GameMidlet.popState();
                clearQueue();
                return;
            }
            if (GameCanvas.isKeyPressed(4144)) {
                if (queueHead < queueTail - 1) {
                    advanceQueue();
                } else {
                    GameMidlet.changeState(8);
                    scriptDialog = false;
                    clearQueue();
                }
                return;
            }
            if (GameCanvas.isKeyPressed(1572928)) {
                if (queueHead > 0) {
                    retreatQueue();
                } else {
                    ScriptEngine.unload();
                    GameMidlet.popState();
                    clearQueue();
                }
                return;
            }
            if (GameCanvas.isKeyHeld(513)) {
                scrollLine--;
                if (scrollLine < 0) {
                    scrollLine = 0;
                }
            } else if (GameCanvas.isKeyHeld(32770)) {
                scrollLine++;
                // Scrolling down stops once the last line is in view, using the same
                // lines-per-area count as drawQueue's down arrow.
                if (scrollLine + GameCallback.TEXT_AREA_HEIGHT / lineH > totalLines) {
                    scrollLine--;
                }
            }
            return;
        }
        if (inputDelay <= 0) {
            if (GameCanvas.isKeyReleased(4144)) {
                GameCanvas.playFeedback(0);
                // Confirm turns the page until the last one, and only then advances to the next
                // message.
                if (currentPage < pageCount - 1) {
                    currentPage++;
                    if (pageCount > 1) {
                        pageLabel = new SdkString(64, 1);
                        pageLabel.appendInt(currentPage + 1);
                        pageLabel.appendJavaString("/");
                        pageLabel.appendInt(pageCount);
                    }
                } else if (currentPage == pageCount - 1) {
                    advanceQueue();
                }
            }
        } else {
            inputDelay--;
        }
    }

    /**
     * Draws the current queue entry. Script mode uses a fixed text area from y 115 with scroll
     * arrows. Message mode draws a box centred on the screen and sized to the page.
     */
    static void drawQueue(SdkGraphics sdkGraphics) {
        short titleId = -1;
        GameUtils.setFont(GameMidlet.palettes[0]);
        GameUtils.setLineSpacing(-3);
        int lineH = GameUtils.getLineHeight();
        int lineCount = lineBreaks[0];

        int panelX;
        int panelY;
        int panelW;
        int panelH;

        if (scriptDialog) {
            panelX = 10;
            panelY = 100;
            panelW = GameCallback.SCREEN_WIDTH - 10 - 20;
            panelH = GameCallback.TEXT_AREA_HEIGHT;
        } else {
            int pageLines = linesPerPage;
            // The last page may be short. With 7 lines, 3 per page and page 2, it shows min(3, 7 -
            // 6) = 1 line. Flags equal to 1 keep the box at full page height; otherwise it shrinks
            // to the lines shown.
            lineCount = Math.min(linesPerPage, lineCount - currentPage * linesPerPage);
            titleId = queueTitles[queueHead];
            if (messageFlags != 1) {
                pageLines = lineCount;
            }

            panelX = 5;
            panelY = 45;
            panelW = GameCallback.SCREEN_WIDTH - 5 - 6;
            panelH = (pageLines + 1) * lineH;

            // A title or page counter adds one more line of height above the text.
            if (titleId != -1 || pageCount > 1) {
                panelH += lineH;
            }
        }

        if (scriptDialog) {
            GameUtils.setFont(GameMidlet.palettes[0]);

            if (queueTitles[queueHead] != -1) {
                GameUtils.drawString(dialogTitle, panelX + (panelW >> 1), panelY, 1);
            }

            int textY = 115;

            GameUtils.setFont(GameMidlet.palettes[0]);
            drawTextBar(sdkGraphics, GameUtils.getString(5, GameMidlet.tempString), true, true, false);
            drawTextBar(sdkGraphics, GameUtils.getString(4, GameMidlet.tempString), false, true, false);

            GameUtils.setLineSpacing(-3);
            sdkGraphics.setClip(panelX, textY, panelW, panelH);

            // Draws up to visibleLines lines starting at scrollLine, with the index offset by 1
            // past the count kept in lineBreaks[0].
            int shown = Math.min(visibleLines, totalLines - scrollLine);
            GameUtils.drawWrappedText(dialogText, lineBreaks, 1 + scrollLine, shown, panelX + (panelW >> 1), textY, 1);
            GameUtils.setLineSpacing(0);
            sdkGraphics.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);

            sdkGraphics.setColor(PALETTE[1]);
            sdkGraphics.drawLine(0, textY, GameCallback.SCREEN_WIDTH, textY);
            sdkGraphics.drawLine(0, textY + GameCallback.TEXT_AREA_HEIGHT, GameCallback.SCREEN_WIDTH,
                    textY + GameCallback.TEXT_AREA_HEIGHT);

            // scroll arrows
            if (lineBreaks[0] > shown) {
                if (scrollLine > 0) {
                    sdkGraphics.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);
                    sdkGraphics.fillTriangle((GameCallback.SCREEN_WIDTH >> 1) - 4 - 1, GameCallback.SCREEN_HEIGHT - 8,
                            GameCallback.SCREEN_WIDTH >> 1, GameCallback.SCREEN_HEIGHT - 12 - 1,
                            (GameCallback.SCREEN_WIDTH >> 1) + 4 + 1, GameCallback.SCREEN_HEIGHT - 8);
                }
                if (scrollLine + GameCallback.TEXT_AREA_HEIGHT / lineH < totalLines) {
                    sdkGraphics.setClip(0, 0, GameCallback.SCREEN_WIDTH, GameCallback.SCREEN_HEIGHT);
                    sdkGraphics.fillTriangle((GameCallback.SCREEN_WIDTH >> 1) - 4, GameCallback.SCREEN_HEIGHT - 8 + 1,
                            GameCallback.SCREEN_WIDTH >> 1, GameCallback.SCREEN_HEIGHT - 4 + 1,
                            (GameCallback.SCREEN_WIDTH >> 1) + 4, GameCallback.SCREEN_HEIGHT - 8 + 1);
                }
            }
        } else {
            // The box is centred vertically, and the title and page label sit just above its top
            // edge.
            int boxY = (GameCallback.SCREEN_HEIGHT - panelH) >> 1;
            sdkGraphics.setColor(PALETTE[9]);
            sdkGraphics.fillRect(panelX, boxY, panelW, panelH);
            sdkGraphics.setColor(PALETTE[10]);
            sdkGraphics.drawRect(panelX, boxY, panelW, panelH);

            int textTop = boxY;

            if (titleId != -1) {
                GameUtils.drawString(GameUtils.getString(titleId, GameMidlet.tempString), panelX + (panelW >> 1), boxY - 2, 1);
            }

            if (pageCount > 1) {
                GameUtils.drawString(pageLabel, panelX + panelW - 20, boxY - 2, 1);
            }

            if (titleId != -1 || pageCount > 1) {
                textTop += lineH;
            }

            int textX = panelX + panelW / 2;
            int textY = textTop + lineH / 2;

            // The page's first line is 1 + currentPage * linesPerPage, so page 2 of 3-line pages
            // starts at line index 7.
            GameUtils.drawWrappedText(dialogText, lineBreaks, 1 + currentPage * linesPerPage, lineCount, textX,
                    textY - 2, 1);
        }
        GameUtils.setLineSpacing(0);
    }
}
