/*
 * Runs the in-game HUD and menu screens as a state machine. Each frame, update() counts down
 * timers, shows queued tooltips and handles input for the current `mode`, and render(canvas) draws
 * the matching screen. The screens are the play view, the build/research list, the unit picker,
 * dialogs, the start prompt, and the upgrade list and detail. All state is static and shared with
 * GameWorld, Cursor, Camera and Input. setState changes the top-level mode and setMode changes the
 * sub-mode inside the list screen. rebuildSlots turns the slot bit masks into the two queues the
 * list screens scroll through. init() must run before update or render because it allocates those
 * queues, researchTimers and cooldownGrid.
 */
package unnamed;

/**
 * Never instantiated; every member is static, so every screen and caller shares one copy of this
 * state.
 */
public final class Menu2 implements Labels {

    /**
     * Selects the top-level screen in update and render. Mode 0 moves straight to 1, 1 is the play
     * view, 2 the list panel, 3 the unit picker, 4 dialogs, 5 the start prompt, 7 the upgrade list
     * and 8 the upgrade detail. Change it through setState so the entry actions run.
     */
    public static int mode = 0;
    public static int scratchCount;
    /**
     * Sub-state of mode 2, changed through setMode: 0 browses the list, 1 picks a level, 2 places
     * a footprint, 3 aims a research effect, 5 acts on a building. Value 4 is only drawn.
     */
    public static int subMode;
    public static int mapIndex;
    /**
     * Which of the two queues the list panel shows. It indexes queues, queueCounts, cursorIndex
     * and scrollTop, so it must stay 0 or 1; cycleTab wraps it within that range.
     */
    public static int tabIndex = 0;
    /**
     * Frame counter for the animated waiting dots in the research box. It climbs to 75 and then
     * restarts at 0.
     */
    private static short dotTimer = 0;
    /**
     * Blink phase recomputed every update from GameWorld.blinkTick (true below 14). Tutorial icons
     * and key frames use it to flash.
     */
    public static boolean canAct = true;
    /**
     * Level chosen in sub-mode 1. The up and down keys keep it between 1 and 3 unless a Rules row
     * forces a value. It is passed to GameWorld.queue and drawn by drawLevelBox.
     */
    public static int selectedLevel = 1;
    /**
     * Counts frames while key 32 is pressed in the play view. A nonzero value on release makes the
     * selection cycle to the next unit.
     */
    static short holdTimer;
    /**
     * Frames since key 32 was last held, capped at 6. A second hold while it is still below 6
     * counts as a double press and centres the camera on the selected unit.
     */
    private static short ringTimer;
    /**
     * Set after a double press so the matching key release does not also cycle the unit selection.
     * The release handler clears it.
     */
    private static boolean ignoreInput;
    /**
     * Refusal feedback in frames. It is set to 28 when an order cannot be paid for or the cap is
     * reached, and lowered by one each update. While it is positive the list box shows the cost or
     * cap warning text.
     */
    private static int cooldown = 0;
    /**
     * Value of GameWorld.selectedUnit when the unit picker opened. It is written back on both
     * cancel and confirm, so the picker never changes the selection permanently.
     */
    private static int savedRow;
    public static boolean enabled;
    /**
     * Item id waiting to be placed in sub-mode 2. setMode(2) loads its footprint and offsets,
     * placement charges its cost, and the list draws its marker.
     */
    public static int pendingItem;
    /**
     * Footprint cells of pendingItem, row-major with targetRows × targetCols entries. isWalkable
     * only checks cells whose value is 12.
     */
    private static byte[] queueBytes = null;
    /**
     * Pixel offsets added to the cursor position before dividing by the 6-pixel tile size. They
     * align the footprint's top-left tile with the cursor.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Footprint size in tiles, loaded from GameWorld.statOf in setMode(2). queueBytes must hold at
     * least targetCols × targetRows cells.
     */
    private static int targetCols;
    private static int targetRows;
    /**
     * Cycles 0 to 7 in advanceFrame. The minimap uses values below 4 as the bright half of the
     * ping flash and its low bit to vary ring speed.
     */
    private static int frameTick;
    public static int hudMode;
    public static int selectedIndex = -1;
    /**
     * Reminder timers in update frames. When one reaches 0 and its condition holds, update queues
     * a tooltip and reloads the timer (2100, 4200 or 1680). Actions that make a reminder pointless
     * reload it early.
     */
    private static short spellCooldown;
    private static short turnCooldown;
    private static short alertCooldown;
    /**
     * Set to 42 when play resumes in an early phase and cleared when it pauses again. While it is
     * positive, drawGame labels every visible key with its hint text.
     */
    public static short pendingMenu;
    /**
     * Bit i is set the first time HUD key i is used while running and unlocked. drawGame keeps
     * blinking the frames of keys whose bit is still clear.
     */
    public static short flags = 0;
    /**
     * Camera position saved when the list panel opens. setMode restores it when leaving sub-mode
     * 1, undoing the camera focus that the level preview applies.
     */
    private static int savedX = 0;
    private static int savedY = 0;
    /**
     * Countdown in sub-mode 1. It is set to 14 on entry and on every level change; when it reaches
     * 0 the camera focuses on the slot of selectedLevel.
     */
    private static int ticksLeft = 0;
    /**
     * Frames left on the timer drawn by drawResources, shown as attackFlash / 14. It only runs
     * down while GameWorld.running is false and mode is not 4.
     */
    public static int attackFlash = 0;
    /**
     * While true, blocks both the unit picker and the long-hold handling of key 32 in the play
     * view.
     */
    public static boolean busy2;
    private static Text tooltip;
    /**
     * Frames left for the visible tooltip. When it reaches 0, update loads the next message.
     */
    private static int tooltipTimer;
    /**
     * Two three-int records: [ticks, textId, extraId]. A record whose ticks field is 0 is free,
     * which is why reset only clears that field.
     */
    private static int[] queuedTooltips = new int[6];
    /**
     * Index of the record written last. reset sets it to -1 so the first queued tooltip goes into
     * record 0.
     */
    private static int queueHead;
    /**
     * Tooltip requested with immediate set. When its tick count is positive it is shown before any
     * queued record.
     */
    private static int tooltipX;
    private static int pendingTooltipTicks;
    private static int tooltipY;
    /**
     * Frames left for the name banner drawGame shows after a unit selection. The kind picks its
     * text: 1 to 3 map to keys 73 to 75, and 4 to 6 to fixed keys.
     */
    private static int highlightTimer;
    private static int highlightKind;
    /**
     * Id of the upgrade row under the cursor. render writes it in mode 7 and update reads it in
     * mode 8, so mode 8 acts on whichever row was drawn last.
     */
    private static int selectedSlot = 0;
    /**
     * Upgrade list scroll state: researchOffset is the top row shown, subOffset (0 or 1) is which
     * of the two visible rows holds the cursor, and researchCursor is the absolute row 0..5.
     */
    public static int researchOffset = 0;
    private static int subOffset = 0;
    public static int researchCursor = 0;
    /**
     * Six rows of upgrade state, one column each. -2 means not started. A value of 0 or more is
     * progress counting down 4 per update. -1 means finished. -3 is refused by mode 8 and drawn
     * with a blocked overlay.
     */
    public static short[][] cooldownGrid;
    /**
     * Per mapId and upgrade row, the bit that update sets in GameWorld.unlockMask when that row
     * finishes. Row 0 holds -1 because its completion calls GameWorld.harvest instead; for example
     * map 1 row 2 sets bit 9.
     */
    public static byte[][][] slotTable = {
        {{-1}, {5}, {4}, {3}, {2}, {1}},
        {{-1}, {10}, {9}, {8}, {7}, {6}}
    };
    /**
     * Marquee offset for descriptions wider than their 125-pixel box. It grows by 3 per frame in
     * mode 7 and is reset whenever mode 7 is entered.
     */
    private static int animTick = 0;
    /**
     * Two 16-byte lists filled by rebuildSlots. Entries below 50 are usable ids; an entry of id +
     * 50 is a locked id that is drawn shaded and cannot be chosen.
     */
    public static byte[][] queues;
    /**
     * Number of valid entries in each queue, written by rebuildSlots. Cursor movement and list
     * drawing never go past it.
     */
    private static byte[] queueCounts = new byte[2];
    /**
     * Per tab, bit n set means id n may appear in that tab's list. Tab 0 keeps its first three
     * table ids at bits 17 and up so they do not clash with building ids.
     */
    public static int[] slotMask = new int[2];
    /**
     * Cursor row per tab, or -1 when the list is empty. moveCursor keeps it between 0 and
     * queueCounts - 1.
     */
    public static byte[] cursorIndex = new byte[2];
    /**
     * First list row shown per tab. moveCursor scrolls it so the cursor stays within
     * Screen.rowCount rows.
     */
    public static byte[] scrollTop = new byte[2];
    /**
     * Per tab and mapId, the ids in list order. Tab 0's first three are hire ids that get 17
     * added. Mode 7 reuses tab 0's entries 3..7 as upgrade rows 1..5 through index row + 2.
     */
    public static byte[][][] costTable = {
        {{2, 1, 0, 4, 3, 2, 1, 0}, {5, 4, 3, 9, 8, 7, 6, 5}},
        {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}}
    };
    /**
     * Number of hire entries at the head of queue 0. Cursor positions below it are hire entries,
     * later ones are buildings.
     */
    private static int unlockedCount = 0;
    /**
     * Entries read from costTable, indexed by (tab << 1) + mapId.
     */
    public static byte[] limits = {8, 8, 8, 8};
    /**
     * Bit i enables HUD key i. In the code: bit 0 toggles GameWorld.running, bit 1 opens the list,
     * bit 2 opens the second tab, bit 4 opens the upgrade list and bit 5 opens the unit picker.
     * drawGame draws only the keys whose bit is set.
     */
    public static int keyMask;
    /**
     * Per research id: -1 when not listed or locked, a positive value for frames still to wait, 0
     * when ready to use. rebuildSlots starts a countdown only when the previous value is -1.
     */
    public static int[] researchTimers;
    /**
     * Research id last activated from the list. Sub-mode 3 uses it to pick the effect and
     * drawTargetArea uses it to pick the aiming shape.
     */
    public static int lastAction;
    /**
     * Height in pixels, 0 to 30, of the black bars drawFade paints at the top and bottom. It moves
     * 5 per update toward 30 while panelOpen is set and toward 0 otherwise.
     */
    public static int fadeAmount;
    public static boolean panelOpen;
    /**
     * Copy of GameWorld.gold, refreshed every update.
     */
    private static int labelStateA = 0;
    /**
     * Tooltip panel geometry, recomputed on every drawTooltip call.
     */
    private static int panelX = 0;
    private static int panelHeight = 0;
    private static int panelWidth = 0;
    /**
     * Reused text buffers for the three lines of the selected-entry box: name, cost and unit.
     */
    private static Text labelA = new Text("");
    private static Text labelB = new Text("");
    private static Text labelC = new Text("");
    /**
     * Text key last formatted into labelA. For locked entries, the format call is skipped while
     * the key is unchanged.
     */
    static int lastLabelKey = -1;

    /**
     * Full setup for a new session. It calls reset, arms the reminder timers, allocates queues,
     * researchTimers and cooldownGrid, derives both slot masks from GameWorld config and the mode
     * flags, and then builds the lists. queues and researchTimers must be allocated before
     * rebuildSlots, because that method writes into both.
     */
    public static void init() {
        reset();
        spellCooldown = 2100;
        turnCooldown = 4200;
        alertCooldown = 1680;
        pendingMenu = 0;
        cooldownGrid = new short[6][1];
        queues = new byte[2][16];
        mode = 0;
        holdTimer = 0;
        ringTimer = 6;
        ignoreInput = false;
        enabled = true;
        frameTick = 0;
        researchTimers = new int[16];
        for (int i = 0; i < 16; i++) {
            researchTimers[i] = -1;
        }
        attackFlash = 0;
        // Replaces the mask reset just computed, using 24 bits of cfgA this time. cfgB is shifted
        // up by 17 before its bits are removed, so cfgB bit 0 clears id bit 17, the first hire
        // bit.
        slotMask[0] = ~(GameWorld.cfgA & 0xffffff);
        slotMask[0] &= ~(GameWorld.cfgB << 17 & 0xffffff);
        slotMask[1] = GameWorld.cfgC & 0xffffff & ~(GameWorld.cfgD & 0xffffff);
        // Four cases, from the phase flag and easyMode, narrow the masks. For example, with the
        // flag 0 and easyMode off, tab 1 keeps only bits 3 to 26 (0x7fffff8) and tab 0 loses bits
        // 0 and 4 (0x11).
        if (GameWorld.modeFlag(GameWorld.phase, 0) == 0) {
            if (!Options.easyMode) {
                slotMask[1] &= 0x7fffff8;
                slotMask[0] &= ~0x11;
            } else {
                slotMask[1] &= 0x1f;
                slotMask[0] &= ~0xe0000;
            }
        } else if (!Options.easyMode) {
            slotMask[1] &= 0xf800;
            slotMask[0] &= ~0x220;
        } else {
            slotMask[1] &= 0x1f00;
            slotMask[0] &= ~0x700000;
        }
        fadeAmount = 0;
        panelOpen = false;
        // Builds both lists from the final masks. It runs before cooldownGrid is filled, which
        // rebuildSlots does not read.
        rebuildSlots();
        // Every upgrade row starts at -2, not started, so mode 7 offers each one for purchase.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 1; col++) {
                cooldownGrid[row][col] = -2;
            }
        }
        highlightTimer = 0;
    }

    /**
     * Clears cursors, counts and the tooltip ring, and recomputes the slot masks from config. It
     * does not allocate anything, so it can run before or after init's allocations.
     */
    public static void reset() {
        for (int i = 0; i < 2; i++) {
            slotMask[i] = 0;
            cursorIndex[i] = 0;
            scrollTop[i] = 0;
            queueCounts[i] = 0;
        }
        tooltip = null;
        tooltipTimer = 0;
        // -1 so the first queueTooltip wraps to record 0, and the scan in update starts at record
        // 0.
        queueHead = -1;
        tooltipX = 0;
        // A value of 0 or below means no immediate tooltip is waiting, so update reads the ring
        // instead.
        pendingTooltipTicks = -1;
        tooltipY = -1;
        for (int i = 0; i < 2; i++) {
            queuedTooltips[i * 3] = 0;
        }
        // Uses only 16 bits of cfgA; init recomputes slotMask[0] with 24 bits straight after
        // calling this method.
        slotMask[0] = ~(GameWorld.cfgA & 0xffff);
        slotMask[0] &= ~(GameWorld.cfgB << 17 & 0xffffff);
        slotMask[1] = GameWorld.cfgC & 0xffffff & ~(GameWorld.cfgD & 0xffffff);
        fadeAmount = 0;
        panelOpen = false;
        // Left at 4 until advanceFrame sets it to 1 on the first frame of a mode that calls it.
        hudMode = 4;
        busy2 = false;
        keyMask = 255;
        // Leaves bit 3 clear, so drawGame does not draw the fourth key until something sets it.
        keyMask = 247;
    }

    /**
     * One frame of HUD logic. It runs the counters, schedules reminder and tooltip text, and then
     * dispatches input on mode. Several branches change mode through setState and return early, so
     * later code in the same branch does not run that frame.
     */
    public static void update() {
        // Refusal feedback fades one frame at a time; at 28 it lasts 28 updates.
        if (cooldown > 0) {
            cooldown--;
        }
        // Upgrade progress, research countdowns and attackFlash only advance while
        // GameWorld.running is false.
        if (!GameWorld.running) {
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 1; col++) {
                    if (cooldownGrid[row][col] > -1) {
                        // With fastForward the row finishes at once; otherwise it drops by 4 and
                        // is clamped at -1. A row set to 1003 reaches 3 after 250 updates and -1
                        // on the 251st.
                        if (GameWorld.fastForward) {
                            cooldownGrid[row][col] = -1;
                        } else {
                            cooldownGrid[row][col] -= 4;
                            if (cooldownGrid[row][col] < -1) {
                                cooldownGrid[row][col] = -1;
                            }
                        }
                        // The outer check requires a value above -1 before the decrement, so this
                        // completion step runs once, on the update where the row reaches -1.
                        if (cooldownGrid[row][col] == -1) {
                            // Row 0 triggers GameWorld.harvest. Other rows set their slotTable bit
                            // in unlockMask and queue tooltip 866 with an extra text key: on map
                            // 0, row 2 gives 36 - 2 + 1 = 35.
                            if (row == 0) {
                                GameWorld.harvest();
                            } else {
                                GameWorld.unlockMask |= 1 << slotTable[GameWorld.mapId][row][col];
                            }
                            if (row != 0) {
                                int base = 36;
                                if (GameWorld.mapId == 1) {
                                    base = 41;
                                }
                                queueTooltip(866, base - row + 1, 50, false);
                            }
                        }
                    }
                }
            }
            // Research counts down only below mode 4. When a timer hits 0 the item is ready and
            // tooltip 864 is queued with the item's name key, i + 54.
            for (int i = 0; i < 16; i++) {
                if (researchTimers[i] > 0 && mode < 4) {
                    researchTimers[i]--;
                    if (researchTimers[i] == 0) {
                        queueTooltip(864, i + 54, 50, false);
                    }
                }
            }
            if (attackFlash > 0 && mode != 4) {
                attackFlash--;
            }
        }
        if (labelStateA != GameWorld.gold) {
            labelStateA = GameWorld.gold;
        }
        // Frame countdowns for the three reminders and for GameWorld.actionCooldown. They stop at
        // 0 so the checks below can test for 0 or less.
        if (spellCooldown > 0) {
            spellCooldown--;
        }
        if (turnCooldown > 0) {
            turnCooldown--;
        }
        if (alertCooldown > 0) {
            alertCooldown--;
        }
        if (GameWorld.actionCooldown > 0) {
            GameWorld.actionCooldown--;
        }
        // Reminder when more than 3 stone is available. The timer reloads to 2100 whether or not
        // anything else changes.
        if (spellCooldown <= 0 && GameWorld.stone > 3) {
            queueTooltip(905, -1, 50, false);
            spellCooldown = 2100;
        }
        // Scans all 16 bytes of queues[1], not just queueCounts[1], for an item whose research
        // timer is 0, meaning ready.
        int researchReady = 0;
        for (int i = 0; i < queues[1].length; i++) {
            byte item = queues[1][i];
            if (researchTimers[item] == 0) {
                researchReady = 1;
                break;
            }
        }
        if (turnCooldown <= 0 && researchReady != 0) {
            queueTooltip(906, -1, 50, false);
            turnCooldown = 4200;
        }
        // There is room when food plus bonus is below the cap, or, outside easyMode, when
        // population is below its cap. Together with more than 1500 gold this raises reminder 907.
        int roomLeft = 0;
        if (GameWorld.food + GameWorld.foodBonus < GameWorld.foodCap) {
            roomLeft = 1;
        } else if (!Options.easyMode && GameWorld.pop < GameWorld.popCap) {
            roomLeft = 1;
        }
        if (alertCooldown <= 0 && roomLeft != 0 && GameWorld.gold > 1500) {
            queueTooltip(907, -1, 50, false);
            alertCooldown = 1680;
        }
        // The bars grow or shrink 5 pixels per update, so a full fade between 0 and 30 takes 6
        // updates. The clamps keep the value between 0 and 30.
        if (panelOpen) {
            if (fadeAmount < 30) {
                fadeAmount += 5;
            }
            if (fadeAmount > 30) {
                fadeAmount = 30;
            }
        } else {
            if (fadeAmount > 0) {
                fadeAmount -= 5;
            }
            if (fadeAmount < 0) {
                fadeAmount = 0;
            }
        }
        if (tooltipTimer > 0) {
            tooltipTimer--;
        }
        // A new tooltip is loaded only when the current one has run out. An immediate request
        // wins; otherwise the ring is searched starting after queueHead.
        if (tooltipTimer == 0) {
            if (pendingTooltipTicks <= 0) {
                // Checks at most both records, wrapping the index at 2. With queueHead 0 it tries
                // record 1 and then record 0. The first record with ticks above 0 is shown and
                // freed.
                int tried = 0;
                int slot = queueHead + 1;
                while (true) {
                    if (tried >= 2) {
                        break;
                    }
                    if (slot >= 2) {
                        slot = 0;
                    }
                    if (queuedTooltips[slot * 3] > 0) {
                        tooltip = buildText(queuedTooltips[slot * 3 + 1], queuedTooltips[slot * 3 + 2]);
                        tooltipTimer = queuedTooltips[slot * 3];
                        queuedTooltips[slot * 3] = 0;
                        break;
                    }
                    tried++;
                    slot++;
                }
            } else {
                // The immediate tooltip is shown and pendingTooltipTicks drops to 0, so the next
                // expiry goes back to the ring.
                tooltip = buildText(tooltipX, tooltipY);
                tooltipTimer = pendingTooltipTicks;
                pendingTooltipTicks = 0;
            }
        }
        // blinkTick below 14 gives the on phase of every tutorial blink drawn this frame.
        if (GameWorld.blinkTick < 14) {
            canAct = true;
        } else {
            canAct = false;
        }
        switch (mode) {
            // Mode 0 only advances to the play view.
            case 0:
                advanceFrame();
                setState(1, true);
                return;
            case 1: {
                advanceFrame();
                // 393216 is 131072 + 262144: the two keys that also choose the tab once the list
                // is open.
                int menuKeys = 393216;
                int farmKey = 65536;
                if (highlightTimer > 0) {
                    highlightTimer--;
                }
                // Holding key 32 twice within 6 frames centres the camera on the selected unit and
                // shows its name for 28 frames. The camera is clamped so the view stays on the
                // map: a unit at x 50 with a 240-pixel view gives -70, which becomes 0.
                if (Input.held(32)) {
                    holdTimer = 0;
                    if (ringTimer < 6) {
                        Unit unit;
                        if (GameWorld.slotOf(GameWorld.selectedUnit) != -1
                                && (unit = (Villager) GameWorld.unitAt(GameWorld.slotOf(GameWorld.selectedUnit))) != null) {
                            int camX = unit.x - (Screen.viewWidth >> 1);
                            int camY = unit.y - (Screen.viewHeight >> 1);
                            if (camX < 0) {
                                camX = 0;
                            }
                            if (camX > TileMap.widthPx - Screen.viewWidth) {
                                camX = TileMap.widthPx - Screen.viewWidth;
                            }
                            if (camY < 0) {
                                camY = 0;
                            }
                            if (camY > TileMap.heightPx - Screen.viewHeight) {
                                camY = TileMap.heightPx - Screen.viewHeight;
                            }
                            Camera.setPos(camX, camY);
                            highlightKind = GameWorld.selectedUnit;
                            highlightTimer = 28;
                        }
                        // The release of this press must not also cycle the selection, so
                        // ignoreInput holds until key 32 is released.
                        ignoreInput = true;
                        ringTimer = 6;
                    } else {
                        // First press: starts the double-press window that the else branch below
                        // counts up to 6.
                        ringTimer = 0;
                    }
                }
                if (Input.pressed(256)) {
                    // The unit picker opens only with a visible cursor, busy2 clear, keyMask bit 5
                    // set and a selected unit of 3 or lower. flags bit 5 records the tutorial use.
                    if (Cursor.visible && !busy2 && (keyMask & 0x20) != 0 && GameWorld.selectedUnit <= 3) {
                        if (!GameWorld.menuLocked && GameWorld.running) {
                            flags |= 0x20;
                        }
                        setState(3, true);
                    }
                } else if (Input.pressed(32)) {
                    // Counts frames the key stays pressed. Passing 16 sets the count back to 0,
                    // which affects whether the release cycles the unit.
                    if (!ignoreInput && ++holdTimer > 16 && Cursor.visible && !busy2) {
                        holdTimer = 0;
                    }
                } else if (++ringTimer > 6) {
                    ringTimer = 6;
                }
                if (Input.released(32)) {
                    // The cycle runs only if another unit slot is filled. Numbers wrap from 6 back
                    // to 1, and the loop skips empty slots and villagers whose canWork(true) is
                    // false.
                    if (!ignoreInput && holdTimer > 0 && hasOtherUnits()) {
                        Unit unit;
                        // cycle to the next unit that is able to work
                        int tries = 0;
                        do {
                            if (++GameWorld.selectedUnit >= 7) {
                                GameWorld.selectedUnit = 1;
                            }
                        } while (++tries < 6 && ((unit = GameWorld.unitAt(GameWorld.slotOf(GameWorld.selectedUnit))) == null
                                || unit != null && !((Villager) unit).canWork(true)));
                        highlightKind = GameWorld.selectedUnit;
                        highlightTimer = 28;
                        Cursor.update();
                        Cursor.refresh();
                    }
                    // Every release ends the ignore period and the hold count, whether or not a
                    // cycle happened.
                    ignoreInput = false;
                    holdTimer = 0;
                }
                Cursor.refresh2();
                // Opens the list panel only if some entry in either queue is above 0. An entry
                // equal to 0 does not count, so a list holding only id 0 stays closed. The
                // tutorial flag is set only when the 131072 key itself was pressed.
                if (Input.held(menuKeys) && (keyMask & 2) != 0) {
                    if (!GameWorld.menuLocked && GameWorld.running && Input.pressed(131072)) {
                        flags |= 2;
                    }
                    byte[] items = queues[0];
                    byte count = queueCounts[0];
                    int found = 0;
                    for (int i = 0; i < count; i++) {
                        if (items[i] > 0) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0) {
                        byte[] research = queues[1];
                        byte researchCount = queueCounts[1];
                        for (int i = 0; i < researchCount; i++) {
                            if (research[i] > 0) {
                                found = 1;
                                break;
                            }
                        }
                    }
                    if (found != 0) {
                        setState(2, true);
                    }
                }
                // Opens the upgrade list; flags bit 4 records the tutorial use while running and
                // unlocked.
                if (Input.held(farmKey) && (keyMask & 0x10) != 0) {
                    if (!GameWorld.menuLocked && GameWorld.running) {
                        flags |= 0x10;
                    }
                    setState(7, true);
                }
                // Toggles GameWorld.running. The time bookkeeping runs before the toggle: it
                // stamps lastTick when going to running and adds the span since lastTick to
                // elapsed when leaving it.
                if (Input.held(128) && (keyMask & 1) != 0) {
                    if (!GameWorld.menuLocked && GameWorld.running) {
                        flags |= 1;
                        GameWorld.menuLocked = true;
                    }
                    if (!GameWorld.running) {
                        GameWorld.lastTick = Input.time();
                    } else {
                        GameWorld.elapsed += Input.time() - GameWorld.lastTick;
                    }
                    if (GameWorld.running) {
                        // When leaving running, a pending hint is shown as dialog 146 and then
                        // cleared.
                        if (GameWorld.hintShown) {
                            Dialogs.enqueue(146, -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                        }
                        GameWorld.hintShown = false;
                    }
                    // The assignment flips running. Becoming true in phases below 3 or phase 6
                    // sets pendingMenu so drawGame shows every key hint; becoming false clears it.
                    if (GameWorld.running = !GameWorld.running) {
                        if (GameWorld.phase < 3 || GameWorld.phase == 6) {
                            pendingMenu = 42;
                            return;
                        }
                    } else {
                        pendingMenu = 0;
                    }
                }
                return;
            }
            case 2: {
                // List panel input. The tab keys and the 65536 key are checked in every sub-mode
                // before the sub-mode logic.
                advanceFrame();
                int menuKeys = 393216;
                if (Input.held(65536) && (keyMask & 0x10) != 0) {
                    setState(7, true);
                }
                // Pressing the key of the tab already shown closes the panel and resets the camera
                // mode. Pressing the other tab's key switches tabs and returns to browsing. Either
                // way nothing else runs this frame.
                if (Input.held(menuKeys)) {
                    if (Input.held(131072) && (keyMask & 2) != 0) {
                        if (tabIndex != 0) {
                            tabIndex = 0;
                            setMode(0);
                            return;
                        }
                        Camera.setMode(0);
                        setState(1, true);
                        return;
                    }
                    if (Input.held(262144) && (keyMask & 4) != 0) {
                        if (tabIndex != 1) {
                            tabIndex = 1;
                            setMode(0);
                            return;
                        }
                        Camera.setMode(0);
                        setState(1, true);
                    }
                    return;
                }
                // Tab cycling and closing work only while browsing or picking a level; placing,
                // aiming and acting keep those keys for the cursor.
                if (subMode != 5 && subMode != 2 && subMode != 3 && subMode != 4) {
                    if (Input.held(2052)) {
                        cycleTab(-1);
                        setMode(0);
                    } else if (Input.held(8200)) {
                        cycleTab(1);
                        setMode(0);
                    }
                    if (Input.released(32) || Input.held(menuKeys)) {
                        Camera.setMode(0);
                        setState(1, true);
                        if (GameWorld.running) {
                            GameWorld.hireHint = false;
                        }
                        return;
                    }
                }
                byte[] items = queues[tabIndex];
                switch (subMode) {
                    case 0:
                        // The cursor keys wrap through the list via moveCursor and clear any
                        // refusal warning at once.
                        if (Input.released(513)) {
                            Input.consume(1);
                            moveCursor(tabIndex, -1);
                            cooldown = 0;
                            return;
                        }
                        if (Input.released(32770)) {
                            Input.consume(1);
                            moveCursor(tabIndex, 1);
                            cooldown = 0;
                            return;
                        }
                        if (Input.released(4112)) {
                            Input.consume(1);
                            // Confirm does nothing without a cursor or on a locked entry (50 or
                            // more).
                            if (cursorIndex[tabIndex] != -1 && items[cursorIndex[tabIndex]] < 50) {
                                if (tabIndex == 0) {
                                    // Refused with 28 frames of warning when the entry's cap is
                                    // full: population for hire entries, food for building
                                    // entries.
                                    if (cursorIndex[tabIndex] < unlockedCount && GameWorld.pop >= GameWorld.popCap
                                            || cursorIndex[tabIndex] >= unlockedCount && GameWorld.food >= GameWorld.foodCap) {
                                        cooldown = 28;
                                        return;
                                    }
                                    // Hire entry: must cost no more than the current gold (costOf
                                    // with argument 15). It then enters placement with pendingItem
                                    // set; the gold is only charged once the footprint is placed.
                                    if (cursorIndex[tabIndex] < unlockedCount && GameWorld.pop < GameWorld.popCap) {
                                        byte item;
                                        int cost = GameWorld.costOf(item = queues[tabIndex][cursorIndex[tabIndex]], 15);
                                        if (cost > GameWorld.gold) {
                                            cooldown = 28;
                                            return;
                                        }
                                        if (GameWorld.hireHint && queues[tabIndex][cursorIndex[tabIndex]] == 0) {
                                            GameWorld.hireHint = false;
                                        }
                                        pendingItem = item;
                                        setMode(2);
                                        return;
                                    }
                                    // Building entry: needs stock of 10 or less, food below the
                                    // cap, and buildTime(…, 10) no greater than gold with stock
                                    // below 10. Then it opens the level picker. Stock above 10
                                    // falls through with no feedback.
                                    if (GameWorld.stock[0][queues[tabIndex][cursorIndex[tabIndex]]] <= 10
                                            && GameWorld.food < GameWorld.foodCap) {
                                        int time = GameWorld.buildTime(queues[tabIndex][cursorIndex[tabIndex]], 10);
                                        if (time <= GameWorld.gold
                                                && GameWorld.stock[0][queues[tabIndex][cursorIndex[tabIndex]]] < 10) {
                                            setMode(1);
                                            return;
                                        }
                                        cooldown = 28;
                                        return;
                                    }
                                    break;
                                }
                                // Research entry whose timer is 0. Some ids act at once (6, 8, 12;
                                // 4 also removes its own entry via clearSlotBit; 1 also returns to
                                // the play view). Id 15 enters placement as item 6, and every
                                // other id goes to aiming in sub-mode 3.
                                if (tabIndex == 1 && researchTimers[items[cursorIndex[tabIndex]]] == 0) {
                                    if ((lastAction = queues[tabIndex][cursorIndex[tabIndex]]) == 6) {
                                        GameWorld.build(0);
                                        return;
                                    }
                                    if (lastAction == 8) {
                                        GameWorld.cancel();
                                        return;
                                    }
                                    if (lastAction == 4) {
                                        GameWorld.train(0);
                                        clearSlotBit(tabIndex, 4);
                                        return;
                                    }
                                    if (lastAction == 1) {
                                        GameWorld.research(0);
                                        setState(1, true);
                                        return;
                                    }
                                    if (lastAction == 12) {
                                        GameWorld.scout(0);
                                        return;
                                    }
                                    if (lastAction == 15) {
                                        pendingItem = 6;
                                        setMode(2);
                                        return;
                                    }
                                    setMode(3);
                                    return;
                                }
                            }
                        }
                        break;
                    case 1: {
                        int slot;
                        // 14 frames after the last level change, the camera focuses on the slot of
                        // selectedLevel, previewing where the order will go.
                        if (--ticksLeft == 0 && (slot = GameWorld.slotOf(selectedLevel)) != -1) {
                            Camera.focus(slot);
                        }
                        // a rule may force the level for the selected item
                        int forcedLevel = -1;
                        // Checks 8 Rules rows; a row matching kind 1, type 5 and the current item
                        // with a positive value in column 8 forces the level. The last matching
                        // row wins.
                        for (int i = 0; i < 8; i++) {
                            if (Rules.table[i][0] == 1 && Rules.table[i][1] == 5) {
                                int level = Rules.table[i][8];
                                if (Rules.table[i][6] == queues[tabIndex][cursorIndex[tabIndex]] && level > 0) {
                                    forcedLevel = level;
                                }
                            }
                        }
                        if (forcedLevel >= 0) {
                            selectedLevel = forcedLevel;
                        }
                        // Up lowers the level to no less than 1 and down raises it to no more than
                        // 3. A forced level overrides both, and every change restarts the 14-frame
                        // preview timer.
                        if (Input.released(513)) {
                            if (selectedLevel > 1) {
                                selectedLevel--;
                            }
                            ticksLeft = 14;
                            if (forcedLevel >= 0) {
                                selectedLevel = forcedLevel;
                                return;
                            }
                        } else {
                            if (Input.released(32770)) {
                                if (selectedLevel < 3) {
                                    selectedLevel++;
                                }
                                if (forcedLevel >= 0) {
                                    selectedLevel = forcedLevel;
                                }
                                ticksLeft = 14;
                                return;
                            }
                            if (Input.released(4112)) {
                                if (forcedLevel >= 0) {
                                    selectedLevel = forcedLevel;
                                }
                                byte index = cursorIndex[tabIndex];
                                int time;
                                // Checks the price and stock again, since they may have changed
                                // while picking. A full food cap gives tooltip 908 instead of an
                                // order. A successful order passes the same build time that was
                                // compared with gold and resets the room reminder.
                                if (tabIndex == 0 && ((time = GameWorld.buildTime(queues[tabIndex][index], 10)) <= GameWorld.gold
                                        && GameWorld.stock[0][queues[tabIndex][index]] < 10)) {
                                    if (GameWorld.food + GameWorld.foodBonus >= GameWorld.foodCap) {
                                        queueTooltip(908, -1, 50, false);
                                    } else {
                                        GameWorld.queue(queues[tabIndex][index], 0, time, selectedLevel);
                                        alertCooldown = 1680;
                                    }
                                }
                                // Confirm always returns to browsing, whether an order was placed
                                // or not.
                                setMode(0);
                                Input.consume(1);
                            }
                        }
                        return;
                    }
                    case 2:
                        if (Input.released(32)) {
                            setMode(0);
                            return;
                        }
                        if (Input.released(4112)) {
                            int placed;
                            // Placement fails and stays in this sub-mode when population is at its
                            // cap or the footprint is blocked; a blocked footprint also queues
                            // tooltip 141.
                            if (GameWorld.pop >= GameWorld.popCap) {
                                placed = 0;
                            } else {
                                int placeX = Cursor.x;
                                int placeY = Cursor.y;
                                if (!isWalkable(placeX, placeY)) {
                                    queueTooltip(141, -1, 50, false);
                                    placed = 0;
                                } else {
                                    Building building;
                                    // A building found at the cursor for pendingItem is charged to
                                    // its team: gold for team 0, wood for team 1. placed becomes 1
                                    // whenever the footprint is clear, even if findBuilding
                                    // returned null.
                                    if ((building = GameWorld.findBuilding(false, pendingItem, placeX, placeY, 0, GameWorld.mapId)) != null) {
                                        if (building.team == 0) {
                                            GameWorld.gold -= GameWorld.costOf(pendingItem, 15);
                                            GameWorld.counts[0]++;
                                        } else if (building.team == 1) {
                                            GameWorld.wood -= GameWorld.costOf(pendingItem, 15);
                                            GameWorld.counts[1]++;
                                        }
                                        // Item 6 replaces team 0's stored building, dismantling
                                        // the old one, and records the new one under its team
                                        // before marking slot 15.
                                        if (pendingItem == 6) {
                                            if (GameWorld.buildings[0] != null) {
                                                GameWorld.dismantle(GameWorld.buildings[0]);
                                            }
                                            GameWorld.buildings[building.team] = building;
                                            GameWorld.markSlot(building.team, 15);
                                        }
                                    }
                                    placed = 1;
                                }
                            }
                            if (placed != 0) {
                                setMode(0);
                            }
                            Input.consume(1);
                        }
                        // Runs every frame while placing, not only on confirm.
                        Cursor.clearMode();
                        return;
                    case 3:
                        if (Input.released(32)) {
                            setMode(0);
                            return;
                        }
                        if (Input.released(4112)) {
                            // Cursor.state() 2 leaves the switch straight away, so nothing is cast
                            // and the clearMode and reset calls below are skipped for that frame.
                            if (Cursor.state() == 2) {
                                break;
                            }
                            // Every effect uses the cursor's map position except 4 and 14, which
                            // ignore it, and 13, which advances the villager under the cursor and
                            // marks slot 13.
                            switch (lastAction) {
                                case 0:
                                    GameWorld.castAreaAt(0, Cursor.x, Cursor.y);
                                    break;
                                case 2:
                                    GameWorld.castCircleAt(0, Cursor.x, Cursor.y);
                                    break;
                                case 3:
                                    GameWorld.castBurstAt(0, Cursor.x, Cursor.y);
                                    break;
                                case 4:
                                    GameWorld.train(0);
                                    break;
                                case 5:
                                    GameWorld.castTripleAt(0, Cursor.x, Cursor.y);
                                    break;
                                case 7:
                                    GameWorld.castRingAt(0, Cursor.x, Cursor.y);
                                    break;
                                case 9:
                                    GameWorld.castSummonAt(0, Cursor.x, Cursor.y);
                                    break;
                                case 10:
                                    GameWorld.castWardAt(0, Cursor.x, Cursor.y);
                                    break;
                                case 11:
                                    GameWorld.castBlastAt(0, Cursor.x, Cursor.y);
                                    break;
                                case 13: {
                                    Unit unit = GameWorld.unitAt(Cursor.selectedId);
                                    Villager villager = (Villager) unit;
                                    villager.advance();
                                    GameWorld.markSlot(0, 13);
                                    break;
                                }
                                case 14:
                                    GameWorld.rally(0);
                                    break;
                                default:
                                    break;
                            }
                            // Any confirm, including an id with no effect, consumes the input,
                            // reloads the research reminder and returns to the play view.
                            Input.consume(2);
                            turnCooldown = 4200;
                            setState(1, true);
                        }
                        Cursor.clearMode();
                        Cursor.reset();
                        return;
                    case 5: {
                        if (Input.released(32)) {
                            setMode(0);
                            return;
                        }
                        Unit unit;
                        // Acts only on a unit of type 6 under the cursor; any other target leaves
                        // the sub-mode unchanged.
                        if (Input.released(4112) && (unit = GameWorld.unitAt(Cursor.selectedId)) != null && unit.type == 6) {
                            Building building = (Building) unit;
                            building.act(4);
                        }
                        Cursor.clearMode();
                        Cursor.reset();
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3:
                advanceFrame();
                // Unit picker: key 32 cancels and restores savedRow. The arrow keys move
                // selectedUnit between 1 and 3.
                if (Input.held(32)) {
                    GameWorld.selectedUnit = savedRow;
                    setState(1, true);
                    Input.consume(1);
                    return;
                }
                if (Input.held(513)) {
                    if (GameWorld.selectedUnit > 1) {
                        GameWorld.selectedUnit--;
                        return;
                    }
                } else if (Input.held(32770)) {
                    if (GameWorld.selectedUnit < 3) {
                        GameWorld.selectedUnit++;
                        return;
                    }
                } else if (Input.released(4112)) {
                    // A Rules row of kind 1, type 13 demands a particular unit. Confirming any
                    // other unit does nothing, and the picker stays open.
                    for (int i = 0; i < 8; i++) {
                        if (Rules.table[i][0] == 1 && Rules.table[i][1] == 13) {
                            int required = Rules.table[i][8];
                            if (required != GameWorld.selectedUnit) {
                                return;
                            }
                        }
                    }
                    // The banner kind is copied before savedRow is restored, so the banner names
                    // the unit that was picked.
                    highlightKind = GameWorld.selectedUnit;
                    Cursor.confirm();
                    GameWorld.selectedUnit = savedRow;
                    setState(1, true);
                    Input.consume(1);
                    highlightTimer = 28;
                }
                return;
            case 4:
                advanceFrame();
                Dialogs.update();
                return;
            case 5:
                // The start key works only when the game can start, nothing is busy and the Icons
                // timer has run out; render shows the prompt under the same conditions.
                if (Input.held(32) && GameWorld.canStart && GameWorld.busyCount == 0 && Icons.timer <= 0) {
                    GameWorld.startGame();
                    return;
                }
                break;
            case 7:
                // Same list-open check as the play view: the list opens only if some entry in
                // either queue is above 0.
                if (Input.held(393216) && (keyMask & 2) != 0) {
                    byte[] items = queues[0];
                    byte count = queueCounts[0];
                    int found = 0;
                    for (int i = 0; i < count; i++) {
                        if (items[i] > 0) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0) {
                        byte[] research = queues[1];
                        byte researchCount = queueCounts[1];
                        for (int i = 0; i < researchCount; i++) {
                            if (research[i] > 0) {
                                found = 1;
                                break;
                            }
                        }
                    }
                    if (found != 0) {
                        setState(2, true);
                    }
                }
                animTick += 3;
                // Holding either the 524320 or the 65536 key leaves for the play view through the
                // code after this block; 4112 opens the detail of the row under the cursor.
                if (!Input.held(524320) && !Input.held(65536)) {
                    if (Input.held(4112)) {
                        setState(8, true);
                        return;
                    }
                    if (Input.held(513)) {
                        // Cursor on the lower visible row: moves researchCursor back to the
                        // nearest earlier row whose id (costTable entry row + 2) has its
                        // slotMask[0] bit set, stopping at row 0. From 3, with row 2 hidden and
                        // row 1 shown, it lands on 1.
                        if (subOffset > 0) {
                            byte id = 0;
                            do {
                                if (--researchCursor > 0) {
                                    id = costTable[0][GameWorld.mapId][3 + researchCursor - 1];
                                }
                            } while (researchCursor > 0 && (slotMask[0] & 1 << id) == 0);
                            subOffset--;
                            return;
                        }
                        // Cursor on the upper row with rows scrolled away: the top moves to the
                        // nearest earlier visible row. If none is found down to row 1, the list
                        // returns to row 0. An offset of 1 goes straight to 0.
                        if (researchOffset > 0) {
                            if (researchOffset - 1 > 0) {
                                for (int row = researchOffset - 1; row > 0; row--) {
                                    byte id = costTable[0][GameWorld.mapId][row + 3 - 1];
                                    if ((slotMask[0] & 1 << id) != 0) {
                                        researchOffset = row;
                                        subOffset = 0;
                                        researchCursor = row;
                                        return;
                                    }
                                    if (row == 1) {
                                        researchOffset = 0;
                                        subOffset = 0;
                                        researchCursor = 0;
                                    }
                                }
                                return;
                            }
                            researchOffset = 0;
                            subOffset = 0;
                            researchCursor = 0;
                            return;
                        }
                    } else if (Input.held(32770)) {
                        // From the upper row, the cursor moves to the next visible row and
                        // subOffset becomes 1. If nothing lies below, nothing changes.
                        if (subOffset < 1) {
                            for (int row = researchCursor + 1; row < 6; row++) {
                                byte id = costTable[0][GameWorld.mapId][row + 3 - 1];
                                if ((slotMask[0] & 1 << id) != 0) {
                                    researchCursor = row;
                                    subOffset++;
                                    return;
                                }
                            }
                            return;
                        }
                        // From the lower row, the cursor moves to the next visible row and the top
                        // moves to the first visible row after the old top. For example, top 0 and
                        // cursor 2 with next visible row 4 give cursor 4 and top 2.
                        for (int row = researchCursor + 1; row < 6; row++) {
                            byte id = costTable[0][GameWorld.mapId][row + 3 - 1];
                            if ((slotMask[0] & 1 << id) != 0) {
                                researchCursor = row;
                                for (int topRow = researchOffset + 1; topRow < row; topRow++) {
                                    byte topId = costTable[0][GameWorld.mapId][topRow + 3 - 1];
                                    if ((slotMask[0] & 1 << topId) != 0) {
                                        researchOffset = topRow;
                                        return;
                                    }
                                }
                                return;
                            }
                        }
                    }
                    return;
                }
                setState(1, true);
                if (GameWorld.running) {
                    GameWorld.inBattle = false;
                }
                return;
            case 8:
                // The detail screen has the same list-open check; the 524320 key goes back to the
                // upgrade list, which keeps its scroll position.
                if (Input.held(393216) && (keyMask & 2) != 0) {
                    byte[] items = queues[0];
                    byte count = queueCounts[0];
                    int found = 0;
                    for (int i = 0; i < count; i++) {
                        if (items[i] > 0) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0) {
                        byte[] research = queues[1];
                        byte researchCount = queueCounts[1];
                        for (int i = 0; i < researchCount; i++) {
                            if (research[i] > 0) {
                                found = 1;
                                break;
                            }
                        }
                    }
                    if (found != 0) {
                        setState(2, true);
                    }
                }
                if (Input.held(524320)) {
                    setState(7, true);
                    return;
                }
                if (Input.held(4112)) {
                    // Top row purchase: needs techLevel of 0 or more, state -2, 1000 gold and 3
                    // stone. It pays and starts progress at 1003, which takes 251 updates to
                    // finish.
                    if (researchOffset == 0 && subOffset == 0) {
                        if (GameWorld.techLevel >= 0 && cooldownGrid[researchOffset + subOffset][0] != -3
                                && cooldownGrid[researchOffset + subOffset][0] < -1
                                && GameWorld.gold >= 1000 && GameWorld.stone >= 3) {
                            GameWorld.gold -= 1000;
                            GameWorld.stone -= 3;
                            cooldownGrid[researchCursor][0] = 1003;
                            spellCooldown = 2100;
                            setState(7, true);
                            return;
                        }
                        return;
                    }
                    // Maps the selected id to its row: id 7 gives 5 - 7 % 5 = 3.
                    int row = 5 - selectedSlot % 5;
                    // Other rows need techLevel above 0 and state -2. The gold and stone prices
                    // come from costAt on the row's unlock bit. Progress starts at their sum, so
                    // prices of 200 and 2 start it at 202, about 51 updates.
                    if (GameWorld.techLevel > 0 && cooldownGrid[row][0] != -3 && cooldownGrid[row][0] < -1) {
                        if (GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 0) <= GameWorld.gold
                                && GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 1) <= GameWorld.stone) {
                            GameWorld.gold -= GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 0);
                            GameWorld.stone -= GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 1);
                            cooldownGrid[row][0] = (short) (GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 0)
                                    + GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 1));
                            spellCooldown = 2100;
                            setState(7, true);
                            break;
                        }
                        return;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the screen for the current mode. It ends by always drawing the right soft key, over
     * whatever the mode drew.
     */
    public static void render(Canvas canvas) {
        switch (mode) {
            case 0:
                Rules.render(canvas);
                break;
            case 1:
                drawGame(canvas, true);
                Rules.render(canvas);
                drawFade(canvas);
                break;
            case 2: {
                // List panel: every sub-mode shares the HUD drawn after the switch. Browsing adds
                // the description box for the entry under the cursor.
                SpriteSheet body = Graphics.sprites[13];
                switch (subMode) {
                    case 0: {
                        body.draw(3, Screen.width, 25, 0);
                        for (int i = 0; i < Screen.rowCount; i++) {
                            body.draw(165, Screen.width, 58 + (i << 5), 0);
                        }
                        drawSidebar(tabIndex);
                        drawList(canvas, tabIndex, true);
                        int tab = tabIndex;
                        SpriteSheet sheet = Graphics.sprites[13];
                        byte index = cursorIndex[tab];
                        byte top = scrollTop[tab];
                        byte[] items = queues[tab];
                        int unitLabel = 0;
                        if (index != -1) {
                            Font.setColor(-4);
                            int rowY = 75 + (index - top << 5);
                            int textBase = 0;
                            int cost = 0;
                            // Strips the +50 lock marker to get the id used for sprites and text
                            // keys.
                            int id = items[index] < 50 ? (int) items[index] : items[index] - 50;
                            // The unit line key comes from tierTable (stride 22) for hire entries
                            // and itemTable (stride 34) for buildings. Stored value 20 is swapped
                            // for a key that depends on mapId.
                            if (tab == 0) {
                                if (index < unlockedCount) {
                                    unitLabel = 32 + GameWorld.tierTable[id * 22 + 20];
                                } else if (GameWorld.itemTable[id * 34 + 32] == 20) {
                                    if (GameWorld.mapId == 0) {
                                        unitLabel = 107;
                                    } else {
                                        unitLabel = 104;
                                    }
                                } else {
                                    unitLabel = 32 + GameWorld.itemTable[id * 34 + 32];
                                }
                            }
                            // Locked entries show only name, unit and the Screen.textTable line,
                            // with no price. The name is formatted again only when its key
                            // changes.
                            if (items[index] >= 50) {
                                switch (tab) {
                                    case 0:
                                        textBase = 34;
                                        break;
                                    case 1:
                                        textBase = 54;
                                        break;
                                    default:
                                        break;
                                }
                                if (lastLabelKey != textBase + id) {
                                    Font.format(textBase + id, labelA);
                                    lastLabelKey = textBase + id;
                                }
                                Font.setColor(Screen.colors[2]);
                                labelB = new Text("").append(Screen.textTable);
                                if (tab == 0) {
                                    Font.format(848, labelC);
                                    Text unitName = Font.format(unitLabel, (Text) null);
                                    labelC = labelC.append(unitName);
                                } else {
                                    Font.format(unitLabel, labelC);
                                }
                            } else {
                                // Ready or waiting research uses its own box and leaves the switch
                                // with break, skipping the shared box code below.
                                if (tab == 1) {
                                    int maxWidth = Screen.sidebarX - 20 - 9;
                                    Font.format(id + 54, labelA);
                                    lastLabelKey = id + 54;
                                    int boxWidth = Font.width(labelA) + 16;
                                    // While 14 or more frames remain, the name gets a '|' and a
                                    // waiting text with one, two or three dots per 25-frame block.
                                    // At 75 dotTimer restarts and that frame shows no dots.
                                    if (researchTimers[id] / 14 != 0) {
                                        // animated "waiting" dots while the research runs
                                        dotTimer++;
                                        labelA = labelA.append("|");
                                        Text waiting = Font.format(18, (Text) null);
                                        if (dotTimer < 25) {
                                            waiting = waiting.append(".");
                                        } else if (dotTimer >= 25 && dotTimer < 50) {
                                            waiting = waiting.append("..");
                                        } else if (dotTimer >= 50 && dotTimer < 75) {
                                            waiting = waiting.append("...");
                                        } else {
                                            dotTimer = 0;
                                        }
                                        labelA = labelA.append(waiting);
                                        int waitingWidth;
                                        if ((waitingWidth = Font.width(Font.format(18, waiting).append("...")) + 16) > boxWidth) {
                                            boxWidth = waitingWidth;
                                        }
                                    }
                                    Font.setColor(-4);
                                    if (researchTimers[id] / 14 != 0) {
                                        Font.setColor(Screen.colors[2]);
                                    } else {
                                        Font.setColor(Screen.colors[1]);
                                    }
                                    int fill;
                                    // boxHeight is the horizontal size: 28 plus 8 per segment,
                                    // with segments = (boxWidth - 28) / 8 + 1. A 60-pixel text
                                    // gives 5 segments and a 68-pixel box, right-aligned 20 pixels
                                    // left of the sidebar.
                                    if ((fill = boxWidth - 10 - 18) < 0) {
                                        fill = 0;
                                    }
                                    int segments = fill / 8 + 1;
                                    int boxHeight = 28 + (segments << 3);
                                    int boxX = Screen.sidebarX - 20 - boxHeight;
                                    int textY = rowY - Font.lineHeight() / 2;
                                    int partX = boxX + 10;
                                    sheet.draw(57, partX, rowY, 0);
                                    partX += 4;
                                    for (int i = 0; i < segments; i++) {
                                        sheet.draw(58, partX, rowY, 0);
                                        partX += 8;
                                    }
                                    partX -= 4;
                                    sheet.draw(59, partX, rowY, 0);
                                    Font.setColor(-4);
                                    // One centred line when ready and narrow enough. Otherwise
                                    // clipRow wraps at 124, the character code of the '|' added
                                    // above, so the waiting text gets its own row.
                                    if (researchTimers[id] / 14 == 0 && Font.width(labelA) < maxWidth) {
                                        Font.drawText(labelA, boxX + boxHeight / 2, textY, 1);
                                    } else {
                                        Font.clipRow(labelA, Options.rowBuf, maxWidth, (short) 124);
                                        Font.drawRow(labelA, Options.rowBuf, 1, Options.rowBuf[0], boxX + boxHeight / 2,
                                                textY - Font.lineHeight() / 2, 1);
                                    }
                                    Font.setColor(Screen.colors[1]);
                                    break;
                                }
                                // Hire entries use key 104 + id with costOf(…, 15) as the price.
                                // Buildings use key 32 + id with buildTime(…, 10), the same price
                                // the confirm code compares with gold.
                                if (tab == 0) {
                                    if (index < unlockedCount) {
                                        textBase = 104;
                                        cost = GameWorld.costOf(id, 15);
                                    } else {
                                        textBase = 32;
                                        cost = GameWorld.buildTime(id, 10);
                                    }
                                }
                                Font.format(textBase + id, labelA);
                                Font.format(100, labelB);
                                labelB = Icons.format(labelB = labelB.append("$"), cost, 0);
                                lastLabelKey = textBase + id;
                                if (tab == 0) {
                                    Font.format(848, labelC);
                                    Text unitName = Font.format(unitLabel, (Text) null);
                                    labelC = labelC.append(unitName);
                                }
                                // Warning texts replace the price line only during the 28-frame
                                // refusal window.
                                if (cost > GameWorld.gold && cooldown > 0) {
                                    labelB = Font.format(914, labelB);
                                }
                                if (GameWorld.food + GameWorld.foodBonus >= GameWorld.foodCap && cooldown > 0) {
                                    labelB = Font.format(908, labelB);
                                }
                                Font.setColor(Screen.colors[1]);
                                Font.setColor(-4);
                            }
                            int widthA = Font.width(labelA);
                            int widthB = Font.width(labelB);
                            int widthC = Font.width(labelC);
                            // Box width follows the widest label, clamped to Screen.bottom - 31.
                            // It uses 8-pixel segments, for example 70 pixels gives 8 segments and
                            // a 92-pixel box, right-aligned to Screen.bottom.
                            int textWidth = widthA > widthB ? widthA : widthB;
                            if (tab == 0) {
                                textWidth = textWidth > widthC ? textWidth : widthC;
                            }
                            if (textWidth > Screen.bottom - 3 - 10 - 18) {
                                textWidth = Screen.bottom - 3 - 10 - 18;
                            }
                            int fill = textWidth;
                            if (textWidth < 0) {
                                fill = 0;
                            }
                            int segments = fill / 8;
                            int boxHeight = 28 + (segments << 3);
                            int boxX = Screen.bottom - boxHeight;
                            int textY;
                            // With a price of 0 or more, the text starts a full line above the row
                            // centre so the price line fits below the name.
                            if (cost < 0) {
                                textY = rowY - Font.lineHeight() / 2;
                            } else {
                                textY = rowY - Font.lineHeight();
                            }
                            int startPart = 57;
                            int middlePart = 58;
                            int endPart = 59;
                            int maxWidth = Screen.sidebarX - 20 - 9;
                            // The frame sprites get taller with wrapping: one label wider than
                            // maxWidth uses parts 97 to 99, and two or more use 100 to 102.
                            if (widthA > maxWidth || widthB > maxWidth || widthC > maxWidth) {
                                startPart = 97;
                                middlePart = 98;
                                endPart = 99;
                                if (widthA > maxWidth && widthB > maxWidth || widthA > maxWidth && widthC > maxWidth
                                        || widthB > maxWidth && widthC > maxWidth) {
                                    startPart = 100;
                                    middlePart = 101;
                                    endPart = 102;
                                }
                            }
                            int partX = boxX + 10;
                            sheet.draw(startPart, partX, rowY, 0);
                            partX += 4;
                            for (int i = 0; i < segments; i++) {
                                sheet.draw(middlePart, partX, rowY, 0);
                                partX += 8;
                            }
                            partX -= 4;
                            sheet.draw(endPart, partX, rowY, 0);
                            int costLine = 1;
                            int lineHeight = Font.lineHeight();
                            if (tab == 0 && index >= unlockedCount) {
                                textY -= lineHeight >> 1;
                                costLine = 2;
                            }
                            if (widthA > maxWidth && widthB > maxWidth || widthA > maxWidth && widthC > maxWidth
                                    || widthB > maxWidth && widthC > maxWidth) {
                                textY -= lineHeight;
                            }
                            Font.setColor(-4);
                            if (widthA > maxWidth) {
                                Font.clipRow(labelA, Options.rowBuf, maxWidth, (short) 124);
                                if (tab != 0) {
                                    textY -= lineHeight >> 1;
                                }
                                Font.drawRow(labelA, Options.rowBuf, 1, Options.rowBuf[0], boxX + boxHeight / 2, textY, 1);
                                textY += lineHeight;
                            } else {
                                Font.drawText(labelA, boxX + boxHeight / 2, textY, 1);
                            }
                            // Underline sized to the name width plus 5 pixels on each side.
                            canvas.setColor(3562435);
                            canvas.fillRect(boxX + boxHeight / 2 - widthA / 2 - 5, textY + lineHeight + 2, widthA + 10, 2);
                            // The price is drawn in the warning colour when it exceeds gold or the
                            // relevant cap is full.
                            if (cost > GameWorld.gold
                                    || index >= unlockedCount && GameWorld.food + GameWorld.foodBonus >= GameWorld.foodCap
                                    || index < unlockedCount && GameWorld.pop >= GameWorld.popCap) {
                                Font.setColor(Screen.colors[2]);
                            }
                            if (cost >= 0) {
                                if (widthB > maxWidth) {
                                    Font.clipRow(labelB, Options.rowBuf, maxWidth, (short) 124);
                                    // A wrapped unit line needs an extra line, so the price moves
                                    // down one line while it is drawn.
                                    if (widthC > maxWidth) {
                                        textY += lineHeight;
                                    }
                                    Font.drawRow(labelB, Options.rowBuf, 1, Options.rowBuf[0], boxX + boxHeight / 2,
                                            textY + costLine * lineHeight, 1);
                                    if (widthC > maxWidth) {
                                        textY -= lineHeight;
                                    }
                                } else {
                                    if (widthC > maxWidth) {
                                        textY += lineHeight;
                                    }
                                    Font.drawText(labelB, boxX + boxHeight / 2, textY + costLine * lineHeight, 1);
                                    if (widthC > maxWidth) {
                                        textY -= lineHeight;
                                    }
                                }
                                Font.setColor(Screen.colors[1]);
                                if (tab == 0 && index >= unlockedCount) {
                                    if (widthC > maxWidth) {
                                        Font.clipRow(labelC, Options.rowBuf, maxWidth, (short) 124);
                                        Font.drawRow(labelC, Options.rowBuf, 1, Options.rowBuf[0], boxX + boxHeight / 2,
                                                textY + lineHeight, 1);
                                    } else {
                                        Font.drawText(labelC, boxX + boxHeight / 2, textY + lineHeight, 1);
                                    }
                                }
                                Font.setColor(Screen.colors[1]);
                            }
                        }
                        Font.setColor(0);
                        break;
                    }
                    case 1: {
                        body.draw(3, Screen.width, 25, 0);
                        for (int i = 0; i < Screen.rowCount; i++) {
                            body.draw(165, Screen.width, 58 + (i << 5), 0);
                        }
                        drawSidebar(tabIndex);
                        drawList(canvas, tabIndex, false);
                        byte index = cursorIndex[tabIndex];
                        byte top = scrollTop[tabIndex];
                        int boxY;
                        // The level box sits above the selected row; from the third row on it
                        // moves 40 pixels higher. drawLevelBox applies the same split to its
                        // pointer.
                        if (index < 2) {
                            boxY = 75 + (index - top << 5) - 15 - 5 - 16;
                        } else {
                            boxY = 75 + (index - top << 5) - 15 - 5 - 40 - 16;
                        }
                        drawLevelBox(Screen.viewWidth - 97, boxY, selectedLevel, canvas, true);
                        break;
                    }
                    case 2: {
                        // outline the tiles where building is allowed
                        canvas.setColor(65280);
                        // Outlines buildable ground: tiles of type 1 whose 4×4 block has flag bit
                        // 8, skipping the map border. tileFlags is indexed ((row / 4) × rowStride
                        // + col / 4) × 2 + 1. Each side facing a tile that is neither 1 nor 12
                        // gets an edge, and the cell box is drawn once.
                        for (int row = 1; row < TileMap.tilesH - 1; row++) {
                            for (int col = 1; col < TileMap.tilesW - 1; col++) {
                                byte region = TileMap.tileFlags[(row / 4 * TileMap.rowStride + col / 4 << 1) + 1];
                                if ((TileMap.tiles[row * TileMap.tilesW + col] & 0x7f) == 1 && (region & 8) != 0) {
                                    int unfilled = 1;
                                    int left;
                                    if ((left = TileMap.tiles[row * TileMap.tilesW + (col - 1)] & 0x7f) != 1 && left != 12) {
                                        canvas.drawLine(col * 6 - Camera.x, row * 6 - Camera.y + Screen.offsetY, col * 6 - Camera.x,
                                                (row + 1) * 6 - Camera.y + Screen.offsetY);
                                        canvas.setColor(52224);
                                        canvas.drawRect(col * 6 - Camera.x, row * 6 - Camera.y + Screen.offsetY, 6, 6);
                                        unfilled = 0;
                                    }
                                    int right;
                                    if ((right = TileMap.tiles[row * TileMap.tilesW + (col + 1)] & 0x7f) != 1 && right != 12) {
                                        canvas.drawLine((col + 1) * 6 - Camera.x, row * 6 - Camera.y + Screen.offsetY, (col + 1) * 6 - Camera.x,
                                                (row + 1) * 6 - Camera.y + Screen.offsetY);
                                        if (unfilled != 0) {
                                            canvas.setColor(52224);
                                            canvas.drawRect(col * 6 - Camera.x, row * 6 - Camera.y + Screen.offsetY, 6, 6);
                                            unfilled = 0;
                                        }
                                    }
                                    int up;
                                    if ((up = TileMap.tiles[(row - 1) * TileMap.tilesW + col] & 0x7f) != 1 && up != 12) {
                                        canvas.drawLine(col * 6 - Camera.x, row * 6 - Camera.y + Screen.offsetY, (col + 1) * 6 - Camera.x,
                                                row * 6 - Camera.y + Screen.offsetY);
                                        if (unfilled != 0) {
                                            canvas.setColor(52224);
                                            canvas.drawRect(col * 6 - Camera.x, row * 6 - Camera.y + Screen.offsetY, 6, 6);
                                            unfilled = 0;
                                        }
                                    }
                                    int down;
                                    if ((down = TileMap.tiles[(row + 1) * TileMap.tilesW + col] & 0x7f) != 1 && down != 12) {
                                        canvas.drawLine(col * 6 - Camera.x, (row + 1) * 6 - Camera.y + Screen.offsetY, (col + 1) * 6 - Camera.x,
                                                (row + 1) * 6 - Camera.y + Screen.offsetY);
                                        if (unfilled != 0) {
                                            canvas.setColor(52224);
                                            canvas.drawRect(col * 6 - Camera.x, row * 6 - Camera.y + Screen.offsetY, 6, 6);
                                        }
                                    }
                                }
                            }
                        }
                        int placeX = Cursor.x;
                        int placeY = Cursor.y;
                        // The cursor is snapped to the 6-pixel grid. Each footprint cell paints
                        // its 3×3 neighbourhood, matching the area isWalkable checks, so a 2×1
                        // footprint covers 4×3 tiles. The colour shows whether placement would
                        // succeed.
                        int tileX = (placeX + targetX) / 6;
                        int tileY = (placeY + targetY) / 6;
                        int startX = tileX * 6;
                        int cellY = tileY * 6;
                        int color = 65280;
                        if (!isWalkable(placeX, placeY)) {
                            color = 16711680;
                        }
                        canvas.setColor(color);
                        int row = 0;
                        while (row < targetRows) {
                            int cellX = startX;
                            int col = 0;
                            while (col < targetCols) {
                                for (int x = cellX - 6; x <= cellX + 6; x += 6) {
                                    for (int y = cellY - 6; y <= cellY + 6; y += 6) {
                                        canvas.fillRect(x - Camera.x, y - Camera.y + Screen.offsetY, 6, 6);
                                    }
                                }
                                col++;
                                cellX += 6;
                            }
                            row++;
                            cellY += 6;
                        }
                        drawMarker(canvas, pendingItem, Cursor.x - Camera.x, Cursor.y - Camera.y + Screen.offsetY);
                        break;
                    }
                    case 3:
                        // Only kind 3 draws anything in drawTargetArea; kinds 4 and 5 just prepare
                        // the cursor.
                        drawTargetArea(canvas, 3);
                        break;
                    case 4:
                        drawTargetArea(canvas, 4);
                        break;
                    case 5:
                        drawTargetArea(canvas, 5);
                        break;
                    default:
                        break;
                }
                drawResources();
                drawMinimap(canvas);
                drawCounters();
                drawTooltip(canvas);
                drawSoftKey(Font.format(5, Icons.textBuffer), true, 1, true, enabled, 0);
                Rules.render(canvas);
                break;
            }
            case 3: {
                drawGame(canvas, false);
                // The picker box follows the cursor, clamped to x 32..viewWidth - 96 and y
                // 96..viewHeight - 90 so it stays on screen.
                int boxX = 0 + Cursor.x - Camera.x;
                int boxY = Screen.offsetY + Cursor.y - Camera.y;
                if (boxX < 32) {
                    boxX = 32;
                }
                if (boxX > Screen.viewWidth - 96) {
                    boxX = Screen.viewWidth - 96;
                }
                if (boxY < 96) {
                    boxY = 96;
                }
                if (boxY > Screen.viewHeight - 90) {
                    boxY = Screen.viewHeight - 90;
                }
                drawLevelBox(boxX, boxY, GameWorld.selectedUnit, canvas, false);
                Rules.render(canvas);
                drawSoftKey(Font.format(5, Icons.textBuffer), true, 1, true, true, 0);
                break;
            }
            case 4:
                // Dialog mode shows the HUD only when no panel is open; the fade bars are drawn
                // under the dialogs.
                if (!panelOpen) {
                    drawTooltip(canvas);
                    drawResources();
                    drawMinimap(canvas);
                    drawCounters();
                }
                Rules.render(canvas);
                drawFade(canvas);
                Dialogs.render(canvas);
                break;
            case 5:
                Rules.render(canvas);
                drawFade(canvas);
                if (GameWorld.canStart && GameWorld.busyCount == 0 && Icons.timer <= 0) {
                    drawSoftKey(Font.format(13, Icons.textBuffer), true, 1, true, true, 0);
                }
                break;
            case 7: {
                Font.setColor(Screen.colors[1]);
                Text text = Font.format(765, new Text(""));
                drawLabel(canvas, text);
                drawStatusBox(canvas, 1);
                // Rows are clipped to the 150-pixel band drawLabel filled. Column headers appear
                // only while the list is at its top.
                canvas.clip(0, 40, Screen.width, 150);
                int headerY = 0;
                if (researchOffset == 0) {
                    headerY += 55;
                }
                for (int i = 0; i < 2 && researchOffset == 0; i++) {
                    Font.drawText(text = Font.format(i + 766, text), 100 + i * 90, headerY + 40 + 5, 1);
                }
                SpriteSheet sheet;
                if (GameWorld.mapId == 0) {
                    sheet = Graphics.sprites[21];
                } else {
                    sheet = Graphics.sprites[24];
                }
                int drawn = 0;
                int id = 0;
                // Draws at most two rows from researchOffset. Row 0 has its own large icon. Other
                // rows appear only if their id has a slotMask[0] bit, and hidden rows do not count
                // toward the two.
                for (int row = researchOffset; row < 6; row++) {
                    id = 0;
                    sheet.setPalette(0);
                    if (row - 1 >= 0) {
                        id = costTable[0][GameWorld.mapId][row + 3 - 1];
                    }
                    if (researchOffset == 0 && row == 0) {
                        if (cooldownGrid[researchOffset][0] == -3) {
                            sheet.setPalette(0);
                            sheet.draw(13, 190, 77, 0);
                        } else if (cooldownGrid[researchOffset][0] == -2) {
                            sheet.setPalette(0);
                            sheet.draw(13, 190, 77, 0);
                            Icons.shade(canvas, 172, 59, 37, 37);
                        } else if (cooldownGrid[researchOffset][0] == -1) {
                            sheet.draw(13, 190, 77, 0);
                        } else if (cooldownGrid[researchOffset][0] > -1) {
                            sheet.setPalette(0);
                            sheet.draw(13, 190, 77, 0);
                            // Progress shading for row 0: 27 - 27 × value / 1000, so 1003 gives 0
                            // and 500 gives 14, widening as the countdown falls.
                            int shade = 27 - 27 * cooldownGrid[researchOffset][0] / 1000;
                            canvas.clip(172, 62, shade + 10 - 3, 37);
                            Icons.shade(canvas, 172, 59, shade + 10, 37);
                            canvas.clip(0, 0, Screen.width, Screen.height);
                        }
                        if (cooldownGrid[researchOffset][0] == -3) {
                            sheet.draw(8, 199, 68, 0);
                        }
                        drawn++;
                    } else if ((slotMask[0] & 1 << id) != 0) {
                        sheet.draw(id % 5 + 15, 101, 65 + drawn * 62 + 18 - 3, 0);
                        Font.drawText(text = Font.format(id + 32, text), 101, 65 + drawn * 62 + 37 - 3, 1);
                        // Records the id of the row in the cursor's visible position. update reads
                        // it in mode 8, so mode 8 input acts on this frame's drawing.
                        if (drawn == subOffset) {
                            selectedSlot = id;
                        }
                        // The status icon blinks only during the tutorial hint (running, unlocked
                        // and inBattle) and is otherwise steady. Shading is full while not started
                        // and partial while in progress: 19 - 19 × value / gold price, so 100 of
                        // 200 gives 10.
                        if (GameWorld.techLevel >= 1 && cooldownGrid[row][0] != -3 || cooldownGrid[row][0] == -1) {
                            if (cooldownGrid[row][0] == -2) {
                                sheet.setPalette(0);
                                if (!GameWorld.menuLocked && GameWorld.running) {
                                    if (!GameWorld.inBattle) {
                                        sheet.draw(id % 5 + 41, 189, 65 + drawn * 62 + 18 - 3, 0);
                                    } else if (canAct) {
                                        sheet.draw(id % 5 + 41, 189, 65 + drawn * 62 + 18 - 3, 0);
                                    }
                                } else {
                                    sheet.draw(id % 5 + 41, 189, 65 + drawn * 62 + 18 - 3, 0);
                                }
                                Icons.shade(canvas, 172, 65 + drawn * 62 + 18 - 3 - 18, 37, 37);
                            } else if (cooldownGrid[row][0] == -1) {
                                sheet.draw(id % 5 + 41, 189, 65 + drawn * 62 + 18 - 3, 0);
                            } else if (cooldownGrid[row][0] > -1) {
                                sheet.setPalette(0);
                                sheet.draw(id % 5 + 41, 189, 65 + drawn * 62 + 18 - 3, 0);
                                int total = GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 0);
                                int shade = 19 - 19 * cooldownGrid[row][0] / total;
                                canvas.clip(176, 65 + drawn * 62 + 18 - 3 - 18, shade + 10, 37);
                                Icons.shade(canvas, 172, 65 + drawn * 62 + 18 - 3 - 18, shade + 10, 37);
                                canvas.clip(0, 0, Screen.width, Screen.height);
                            }
                        } else {
                            sheet.setPalette(0);
                            sheet.draw(id % 5 + 41, 189, 65 + drawn * 62 + 18 - 3, 0);
                        }
                        // Unfinished rows get the blocked overlay when techLevel is below 1 or the
                        // state is -3.
                        if ((GameWorld.techLevel < 1 || cooldownGrid[row][0] == -3) && cooldownGrid[row][0] != -1) {
                            Icons.shade(canvas, 172, 65 + drawn * 62 + 18 - 3 - 18, 37, 37);
                            sheet.draw(8, 199, 65 + drawn * 62 - 3 + 9, 0);
                        }
                        drawn++;
                    }
                    if (drawn == 2) {
                        break;
                    }
                }
                // The cursor arrow alternates frames every 2 screen frames and sits 62 pixels
                // lower for the second visible row.
                int arrowOffset = 0;
                if (researchOffset == 0 && subOffset == 0) {
                    arrowOffset = -3;
                }
                if (researchOffset != 0 || subOffset != 0) {
                    id = selectedSlot;
                }
                Graphics.sprites[13].drawAnimated(16, Screen.frameCount / 2 % 2, 176, 65 + subOffset * 62 - 3 - 1 + arrowOffset + 5, 0);
                int textOffset = 0;
                if (GameWorld.mapId == 1) {
                    textOffset += 20;
                }
                Text description;
                // Row 0 uses text 741. Other rows use 780 + id % 5, plus 20 on map 1.
                if (researchOffset == 0 && subOffset == 0) {
                    description = Font.format(741, text);
                } else {
                    description = Font.format(780 + id % 5 + textOffset, text);
                }
                canvas.clip(53, 198, 129, Font.lineHeight() + 4);
                // Text wider than 125 pixels scrolls left: x = 178 - animTick mod (width + 125),
                // so it starts at the right edge and loops once it has fully left the box.
                if (Font.width(description) > 125) {
                    Font.drawText(description, 178 - animTick % (Font.width(description) + 125), 200, 0);
                } else {
                    Font.drawText(description, 115, 200, 1);
                }
                canvas.clip(0, 0, Screen.width, Screen.height);
                // Scroll marks: up when rows are hidden above, down when more than two rows are
                // visible from the top, counting the top row as one.
                if (researchOffset > 0) {
                    Graphics.sprites[1].draw(1, 300, 50, 0);
                }
                int visible = 1;
                for (int row = researchOffset + 1; row < 6; row++) {
                    byte rowId = costTable[0][GameWorld.mapId][row + 3 - 1];
                    if ((slotMask[0] & 1 << rowId) != 0) {
                        visible++;
                    }
                }
                if (visible > 2) {
                    Graphics.sprites[1].draw(0, 300, 170, 0);
                }
                drawSoftKey(Font.format(5, Screen.textTable), true, 1, true, true, 0);
                Rules.render(canvas);
                break;
            }
            case 8: {
                int affordable = 1;
                int id = -1;
                // id stays -1 for the top row; titleKey is then unused, since the top row uses
                // text 741.
                if (researchOffset != 0 || subOffset != 0) {
                    id = selectedSlot;
                }
                int textOffset = 0;
                if (GameWorld.mapId == 1) {
                    textOffset += 20;
                }
                Text text = new Text("");
                Font.setColor(Screen.colors[1]);
                int titleKey = 780 + id % 5 + textOffset;
                Text title;
                if (researchOffset == 0 && subOffset == 0) {
                    title = Font.format(741, text);
                } else {
                    title = Font.format(titleKey, text);
                }
                drawLabel(canvas, title);
                SpriteSheet sheet;
                if (GameWorld.mapId == 0) {
                    sheet = Graphics.sprites[21];
                } else {
                    sheet = Graphics.sprites[24];
                }
                sheet.setPalette(0);
                if (researchOffset == 0 && subOffset == 0) {
                    sheet.draw(13, Screen.width >> 1, 61, 0);
                } else {
                    sheet.draw(id % 5 + 15, 120, 61, 0);
                    sheet.draw(id % 5 + 41, 200, 61, 0);
                }
                // Same id-to-row mapping as the mode 8 purchase code, replaced by researchCursor
                // for the top row.
                int row = 5 - selectedSlot % 5;
                int descriptionY;
                if (researchOffset == 0 && subOffset == 0) {
                    descriptionY = 0;
                    row = researchCursor;
                } else {
                    // Non-top rows first print text 775 wrapped at 235 pixels; descriptionY pushes
                    // the description below it by its row count plus half a line.
                    Options.labelRows = Font.clipRow(title = Font.format(775, title), Options.labelRows, 235, (short) 124);
                    Font.drawRow(title, Options.labelRows, 1, Options.labelRows[0], 5, 70, 0);
                    descriptionY = Options.labelRows[0] * Font.lineHeight() + (Font.lineHeight() >> 1);
                }
                Text costTitle = Font.format(779, title);
                Text description;
                if (researchOffset == 0 && subOffset == 0) {
                    description = costTitle.append(Font.format(856, (Text) null));
                } else {
                    description = costTitle.append(Font.format(790 + id % 5 + textOffset, (Text) null));
                }
                Options.labelRows = Font.clipRow(description, Options.labelRows, 235, (short) 124);
                Font.drawRow(description, Options.labelRows, 1, Options.labelRows[0], 5, descriptionY + 70 + 8, 0);
                new StringBuffer().append("_researchRowIndex = ").append(researchCursor).toString();
                // Status line by state. -3 shows 862 as refused. -2 with techLevel too low shows
                // 99 and 858 with the tier needed: 1 for the top row, 2 for others. -2 otherwise
                // shows gold and stone prices, each in the warning colour if short. Progress shows
                // 861 and finished shows 860.
                if (researchOffset == 0 && subOffset == 0) {
                    if (cooldownGrid[row][0] == -3) {
                        Text status = Font.format(862, description);
                        drawStatusBox(canvas, 1);
                        Font.setColor(Screen.colors[2]);
                        affordable = 0;
                        canvas.clip(53, 198, 129, Font.lineHeight() + 4);
                        if (Font.width(status) > 125) {
                            Font.drawText(status, 178 - animTick % (Font.width(status) + 125), 197, 0);
                        } else {
                            Font.drawText(status, 115, 197, 1);
                        }
                    } else if (cooldownGrid[row][0] == -2 && GameWorld.techLevel < 0) {
                        Text status = Font.format(99, description).append(Font.format(858, (Text) null)).append(new Text("").append(1));
                        drawStatusBox(canvas, 1);
                        Font.setColor(Screen.colors[2]);
                        affordable = 0;
                        canvas.clip(53, 198, 129, Font.lineHeight() + 4);
                        if (Font.width(status) > 125) {
                            Font.drawText(status, 178 - animTick % (Font.width(status) + 125), 197, 0);
                        } else {
                            Font.drawText(status, 115, 197, 1);
                        }
                    } else if (cooldownGrid[row][0] == -2) {
                        drawStatusBox(canvas, 1);
                        if (1000 > GameWorld.gold) {
                            Font.setColor(Screen.colors[2]);
                            affordable = 0;
                        } else {
                            Font.setColor(Screen.colors[1]);
                        }
                        Graphics.sprites[13].draw(96, 60, 200, 0);
                        Font.drawText(new Text("" + 1000), 80, 197, 0);
                        if (3 > GameWorld.stone) {
                            Font.setColor(Screen.colors[2]);
                            affordable = 0;
                        } else {
                            Font.setColor(Screen.colors[1]);
                        }
                        Graphics.sprites[13].draw(104, 145, 200, 0);
                        Font.drawText(new Text("" + 3), 165, 197, 0);
                    } else if (cooldownGrid[row][0] > -1) {
                        Text status = Font.format(861, description);
                        drawStatusBox(canvas, 1);
                        Font.setColor(Screen.colors[1]);
                        canvas.clip(53, 198, 129, Font.lineHeight() + 4);
                        if (Font.width(status) > 125) {
                            Font.drawText(status, 178 - animTick % (Font.width(status) + 125), 197, 0);
                        } else {
                            Font.drawText(status, 115, 197, 1);
                        }
                    } else {
                        Text status = Font.format(860, description);
                        drawStatusBox(canvas, 1);
                        Font.setColor(Screen.colors[1]);
                        canvas.clip(53, 198, 129, Font.lineHeight() + 4);
                        if (Font.width(status) > 125) {
                            Font.drawText(status, 178 - animTick % (Font.width(status) + 125), 197, 0);
                        } else {
                            Font.drawText(status, 115, 197, 1);
                        }
                    }
                } else if (cooldownGrid[row][0] == -3) {
                    Text status = Font.format(862, description);
                    drawStatusBox(canvas, 1);
                    Font.setColor(Screen.colors[2]);
                    affordable = 0;
                    canvas.clip(53, 198, 129, Font.lineHeight() + 4);
                    if (Font.width(status) > 125) {
                        Font.drawText(status, 178 - animTick % (Font.width(status) + 125), 197, 0);
                    } else {
                        Font.drawText(status, 115, 197, 1);
                    }
                } else if (cooldownGrid[row][0] == -2 && GameWorld.techLevel < 1) {
                    Text status = Font.format(99, description).append(Font.format(858, (Text) null)).append(new Text("").append(2));
                    drawStatusBox(canvas, 1);
                    Font.setColor(Screen.colors[2]);
                    affordable = 0;
                    canvas.clip(53, 198, 129, Font.lineHeight() + 4);
                    if (Font.width(status) > 125) {
                        Font.drawText(status, 178 - animTick % (Font.width(status) + 125), 197, 0);
                    } else {
                        Font.drawText(status, 115, 197, 1);
                    }
                } else if (cooldownGrid[row][0] == -2) {
                    int goldCost = GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 0);
                    drawStatusBox(canvas, 1);
                    if (goldCost > GameWorld.gold) {
                        Font.setColor(Screen.colors[2]);
                        affordable = 0;
                    } else {
                        Font.setColor(Screen.colors[1]);
                    }
                    Graphics.sprites[13].draw(96, 60, 200, 0);
                    Font.drawText(new Text("" + goldCost), 80, 197, 0);
                    int stoneCost;
                    if ((stoneCost = GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 1)) > GameWorld.stone) {
                        Font.setColor(Screen.colors[2]);
                        affordable = 0;
                    } else {
                        Font.setColor(Screen.colors[1]);
                    }
                    Graphics.sprites[13].draw(104, 145, 200, 0);
                    Font.drawText(new Text("" + stoneCost), 165, 197, 0);
                } else if (cooldownGrid[researchCursor][0] > -1) {
                    Text status = Font.format(861, description);
                    drawStatusBox(canvas, 1);
                    Font.setColor(Screen.colors[1]);
                    canvas.clip(53, 198, 129, Font.lineHeight() + 4);
                    if (Font.width(status) > 125) {
                        Font.drawText(status, 178 - animTick % (Font.width(status) + 125), 197, 0);
                    } else {
                        Font.drawText(status, 115, 197, 1);
                    }
                } else {
                    Text status = Font.format(860, description);
                    drawStatusBox(canvas, 1);
                    Font.setColor(Screen.colors[1]);
                    canvas.clip(53, 198, 129, Font.lineHeight() + 4);
                    if (Font.width(status) > 125) {
                        Font.drawText(status, 178 - animTick % (Font.width(status) + 125), 197, 0);
                    } else {
                        Font.drawText(status, 115, 197, 1);
                    }
                }
                canvas.clip(0, 0, Screen.width, Screen.height);
                // The purchase prompt flashes on every third frame. It appears only for a row in
                // state -2 that passed every price check above and whose tech requirement is met
                // (top row at techLevel 0 or more, others above 0).
                if ((GameWorld.techLevel > 0 || GameWorld.techLevel == 0 && researchOffset == 0 && subOffset == 0)
                        && cooldownGrid[row][0] == -2 && affordable == 1) {
                    if (Screen.frameCount % 3 == 0) {
                        Font.setColor(Screen.colors[2]);
                    } else {
                        Font.setColor(Screen.colors[1]);
                    }
                    if (researchOffset == 0 && subOffset == 0) {
                        if (1000 <= GameWorld.gold && 3 <= GameWorld.stone) {
                            Font.drawText(Font.format(820, Icons.textBuffer), 150, 175, 1);
                        } else {
                            Font.drawText(Font.format(821, Icons.textBuffer), 150, 175, 1);
                        }
                    } else if (GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 0) <= GameWorld.gold
                            && GameWorld.costAt(slotTable[GameWorld.mapId][row][0], 1) <= GameWorld.stone) {
                        Font.drawText(Font.format(820, Icons.textBuffer), 150, 175, 1);
                    } else {
                        Font.drawText(Font.format(821, Icons.textBuffer), 150, 175, 1);
                    }
                }
                Font.setColor(0);
                drawSoftKey(Font.format(5, Screen.textTable), true, 1, true, true, 0);
                break;
            }
            default:
                break;
        }
        drawSoftKey(Font.format(8, Icons.textBuffer), false, 1, true, true, 0);
    }

    /**
     * Changes the top-level mode and runs its entry actions. Asking for the current mode does
     * nothing at all, including the cursor reset.
     */
    public static void setState(int state, boolean resetCursors) {
        if (mode == state) {
            return;
        }
        switch (state) {
            case 1:
                panelOpen = false;
                GameWorld.menuTicks = 0;
                break;
            case 2:
                savedX = Camera.x;
                savedY = Camera.y;
                // Opening the list picks the tab from the key held. The second tab's key without
                // keyMask bit 2 turns the request into state 1, but the list setup below still
                // runs.
                if (Input.held(131072) && (keyMask & 2) != 0) {
                    tabIndex = 0;
                    setMode(0);
                } else if (Input.held(262144)) {
                    if ((keyMask & 4) != 0) {
                        if (!GameWorld.menuLocked && GameWorld.running) {
                            flags |= 4;
                        }
                        tabIndex = 1;
                        setMode(0);
                    } else {
                        state = 1;
                    }
                }
                // The lists are rebuilt and both cursors reset before browsing starts. subMode is
                // set directly rather than through setMode, so no camera restore runs.
                rebuildSlots();
                for (int i = 0; i < 2; i++) {
                    if (resetCursors) {
                        resetCursor(i);
                    }
                }
                subMode = 0;
                panelOpen = false;
                break;
            case 3:
                panelOpen = false;
                // Saves the selection for the picker to restore later. Unit 0 is not offered, so
                // the picker starts at 1.
                savedRow = GameWorld.selectedUnit;
                if (GameWorld.selectedUnit == 0) {
                    GameWorld.selectedUnit = 1;
                }
                break;
            case 4:
                Cursor.enabled = false;
                Cursor.mode = -1;
                Cursor.anchorX = -1;
                Cursor.anchorY = -1;
                break;
            case 5:
                Cursor.enabled = false;
                panelOpen = true;
                break;
            case 7:
                // Returning from the detail screen keeps the upgrade list's scroll and cursor; any
                // other entry starts at the top.
                if (mode != 8) {
                    Cursor.enabled = false;
                    Cursor.mode = -1;
                    Cursor.anchorX = -1;
                    Cursor.anchorY = -1;
                    researchOffset = 0;
                    subOffset = 0;
                    researchCursor = 0;
                }
                animTick = 0;
                break;
            default:
                break;
        }
        mode = state;
    }

    /**
     * Adds an id to a tab's list; the rebuild keeps the existing cursors, which may now point at a
     * different entry.
     */
    public static void setSlotBit(int tab, int bit) {
        slotMask[tab] |= 1 << bit;
        rebuildSlots();
    }

    /**
     * Removes an id and resets both cursors, because every later entry moves up one place.
     */
    public static void clearSlotBit(int tab, int bit) {
        slotMask[tab] &= ~(1 << bit);
        rebuildSlots();
        for (int i = 0; i < 2; i++) {
            resetCursor(i);
        }
    }

    /**
     * Rebuilds both queues from costTable in table order, keeping ids whose slotMask bit is set.
     * Tab 0's first three ids are shifted by 17 to test the hire bits. Buildings at level 3 are
     * left out. Entries above techLevel are stored as id + 50. Hire entries are stored unshifted
     * and counted in unlockedCount.
     */
    public static void rebuildSlots() {
        unlockedCount = 0;
        for (int tab = 0; tab < 2; tab++) {
            byte[] items = queues[tab];
            int mask = slotMask[tab];
            int count = 0;
            int i = 0;
            byte limit = limits[(tab << 1) + GameWorld.mapId];
            while (i < limit) {
                int id = costTable[tab][GameWorld.mapId][i];
                if (tab == 0 && i < 3) {
                    id += 17;
                }
                if ((mask & 1 << id) != 0) {
                    int level = 0;
                    switch (tab) {
                        case 0:
                            if (i < 3) {
                                level = 0;
                                break;
                            }
                            // Building level comes from buildTime(id, 24); hire entries are
                            // treated as level 0.
                            level = GameWorld.buildTime(id, 24);
                            break;
                        default:
                            break;
                    }
                    if (level == 3) {
                        i++;
                        continue;
                    }
                    int unlocked = 1;
                    if (GameWorld.techLevel < level) {
                        unlocked = 0;
                    }
                    if (unlocked != 0) {
                        // Map 0 tab 0 starts with table value 2, tested as bit 19 and stored as
                        // hire id 2; unlockedCount counts it.
                        if (tab == 0 && id >= 17) {
                            items[count++] = (byte) (id - 17);
                            unlockedCount++;
                        } else {
                            items[count++] = (byte) id;
                        }
                    } else {
                        // locked entries are stored with an offset of 50
                        items[count++] = (byte) (id + 50);
                    }
                }
                i++;
            }
            queueCounts[tab] = (byte) count;
            // Syncs research timers with the new list. Ids that are missing or locked go to -1. A
            // newly usable id whose timer was -1 starts at 14 × levelOf(id, 0), so level 5 means
            // 70 frames. A running countdown is left alone.
            if (tab == 1) {
                for (int research = 0; research < 16; research++) {
                    int found = -1;
                    for (int j = 0; j < count; j++) {
                        if (research == items[j] || research == items[j] + 50) {
                            found = j;
                        }
                    }
                    if (found == -1) {
                        researchTimers[research] = -1;
                    } else if (items[found] >= 50) {
                        researchTimers[research] = -1;
                    } else if (researchTimers[research] == -1) {
                        researchTimers[research] = 14 * GameWorld.levelOf(research, 0);
                    }
                }
            }
        }
    }

    /**
     * Places the cursor on entry 0 via moveCursor. An empty list leaves it at -1.
     */
    private static void resetCursor(int tab) {
        cursorIndex[tab] = -1;
        scrollTop[tab] = 0;
        moveCursor(tab, 1);
    }

    /**
     * Steps the cursor with wrap-around and scrolls so it stays visible. With 5 entries and 3
     * rows, stepping up from 0 lands on 4 and sets scrollTop to 2. An empty list leaves everything
     * unchanged.
     */
    private static void moveCursor(int tab, int step) {
        byte current = cursorIndex[tab];
        int next = current + step;
        if (queueCounts[tab] == 0) {
            return;
        }
        if (next < 0) {
            next = queueCounts[tab] - 1;
        } else if (next >= queueCounts[tab]) {
            next = 0;
        }
        if (next < scrollTop[tab]) {
            scrollTop[tab] = (byte) next;
        } else if (next >= scrollTop[tab] + Screen.rowCount) {
            scrollTop[tab] = (byte) (next - Screen.rowCount + 1);
        }
        cursorIndex[tab] = (byte) next;
    }

    /**
     * Steps between the two tabs with wrap-around; both directions simply alternate.
     */
    private static void cycleTab(int step) {
        int current = tabIndex;
        int next;
        if ((next = current + step) < 0) {
            next = 1;
        }
        if (next >= 2) {
            next = 0;
        }
        tabIndex = next;
    }

    /**
     * Draws a title box sized to the text, clamped between 80 and 125 pixels and wrapped at '|'.
     * Then it fills the 150-pixel content band below, in a colour that depends on mapId, and edges
     * it at y 38 and 192. Callers draw their rows inside that band afterwards.
     */
    private static void drawLabel(Canvas canvas, Text text) {
        Font.setColor(Screen.colors[1]);
        Font.setColor(-4);
        Graphics.sprites[13].draw(138, 0, 4, 0);
        int width;
        int boxWidth = (width = Font.width(text) > 125 ? 125 : Font.width(text)) < 80 ? 80 : width;
        Options.labelRows = Font.clipRow(text, Options.labelRows, boxWidth, (short) 124);
        canvas.clip(40, 6, boxWidth + 4, Font.lineHeight() * Options.labelRows[0] + 4);
        // Background tiles are 17 pixels and edges 6 pixels; each loop runs one step past the box
        // so the clip trims partial tiles.
        for (int i = 0; i < (boxWidth + 4) / 17 + 1; i++) {
            for (int j = 0; j < (Font.lineHeight() * Options.labelRows[0] + 4) / 17 + 1; j++) {
                Graphics.sprites[13].draw(137, 40 + i * 17, 6 + j * 17, 0);
            }
        }
        canvas.clip(40, 4, boxWidth + 4, Font.lineHeight() * Options.labelRows[0] + 4 + 4);
        for (int i = -1; i < (boxWidth + 4) / 6 + 2; i++) {
            Graphics.sprites[13].draw(142, 40 + i * 6, 4, 0);
            Graphics.sprites[13].draw(142, 40 + i * 6, 6 + (Font.lineHeight() * Options.labelRows[0] + 4) + 2, 2);
        }
        canvas.clip(38, 6, boxWidth + 4 + 4, Font.lineHeight() * Options.labelRows[0] + 4);
        for (int i = -1; i < (Font.lineHeight() * Options.labelRows[0] + 4) / 6 + 2; i++) {
            Graphics.sprites[13].draw(142, 38, 6 + i * 6, 7);
            Graphics.sprites[13].draw(142, 40 + (boxWidth + 4) + 2, 6 + i * 6, 4);
        }
        Font.drawRow(text, Options.labelRows, 1, Options.labelRows[0], 40 + boxWidth / 2 + 2, 5, 1);
        canvas.clip(0, 0, Screen.width, Screen.height);
        Graphics.sprites[13].draw(143, 40, 4, 1);
        Graphics.sprites[13].draw(143, 38, 6 + (Font.lineHeight() * Options.labelRows[0] + 4), 6);
        Graphics.sprites[13].draw(143, boxWidth + 40 + 4, 4, 0);
        Graphics.sprites[13].draw(143, boxWidth + 40 + 4, 6 + (Font.lineHeight() * Options.labelRows[0] + 4) + 2, 2);
        canvas.clip(0, 40, Screen.width, 150);
        if (GameWorld.mapId == 1) {
            canvas.setColor(5047810);
        } else {
            canvas.setColor(267849);
        }
        canvas.fillRect(0, 40, Screen.width, 150);
        canvas.clip(0, 0, Screen.width, Screen.height);
        for (int i = -1; i < (Screen.width + 4) / 6 + 2; i++) {
            Graphics.sprites[13].draw(142, i * 6, 38, 0);
            Graphics.sprites[13].draw(142, i * 6, 192, 2);
        }
        Font.setColor(0);
    }

    /**
     * Draws the one-line status box at (53, 198), 129 pixels wide, with the same tiles, edges and
     * corners as drawLabel.
     */
    private static void drawStatusBox(Canvas canvas, int rows) {
        Font.setColor(Screen.colors[1]);
        canvas.clip(53, 198, 129, Font.lineHeight() + 4 + 0 * Font.lineHeight());
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (Font.lineHeight() + 4 + 0 * Font.lineHeight()) / 17 + 1; j++) {
                Graphics.sprites[13].draw(137, 53 + i * 17, 198 + j * 17, 0);
            }
        }
        canvas.clip(53, 196, 129, Font.lineHeight() + 4 + 4 + 0 * Font.lineHeight());
        for (int i = -1; i < 23; i++) {
            Graphics.sprites[13].draw(142, 53 + i * 6, 196, 0);
            Graphics.sprites[13].draw(142, 53 + i * 6, 198 + (Font.lineHeight() + 4 + 0 * Font.lineHeight()) + 2, 2);
        }
        canvas.clip(51, 198, 133, Font.lineHeight() + 4 + 0 * Font.lineHeight());
        for (int i = -1; i < (Font.lineHeight() + 4 + 0 * Font.lineHeight()) / 6 + 2; i++) {
            Graphics.sprites[13].draw(142, 51, 198 + i * 6, 7);
            Graphics.sprites[13].draw(142, 184, 198 + i * 6, 4);
        }
        canvas.clip(0, 0, Screen.width, Screen.height);
        Graphics.sprites[13].draw(143, 53, 196, 1);
        Graphics.sprites[13].draw(143, 51, 198 + (Font.lineHeight() + 4 + 0 * Font.lineHeight()), 6);
        Graphics.sprites[13].draw(143, 182, 196, 0);
        Graphics.sprites[13].draw(143, 182, 198 + (Font.lineHeight() + 4 + 0 * Font.lineHeight()) + 2, 2);
        canvas.clip(0, 0, Screen.width, Screen.height);
    }

    /**
     * Called at the start of modes 0 to 4 each update. It wraps frameTick through 0..7, so minimap
     * pings flash on a 4-frame half cycle.
     */
    private static void advanceFrame() {
        frameTick = ++frameTick % 8;
        hudMode = 1;
    }

    /**
     * Draws a 63×44 map at (2, 4) by scaling world pixels: on a 630-pixel-wide map, x 315 becomes
     * 2 + 31 = 33. Slots 0–39 are villagers, 40–69 buildings and 70–242 objects of type 13. It
     * also advances unit and building ping animations, so those timers move once per render.
     */
    private static void drawMinimap(Canvas canvas) {
        SpriteSheet body = Graphics.sprites[13];
        body.draw(0, 0, 0, 0);
        canvas.clip(2, 4, 63, 44);
        int ownColor = 65280;
        int enemyColor = 16711680;
        for (int i = 0; i < 40; i++) {
            Villager villager;
            // Hidden when dead or flagged 0x10. In ghost view, other teams' villagers are shown
            // only while carrying.
            if (GameWorld.occupied[i] == 1 && (villager = (Villager) GameWorld.units[i]).hp > 0 && (villager.flags & 0x10) == 0
                    && (!Screen.ghost || villager.team == 0 || villager.carrying)) {
                int dotX = 2 + villager.x * 63 / TileMap.widthPx;
                int dotY = 4 + villager.y * 44 / TileMap.heightPx;
                if (villager.team == 0) {
                    if (villager.dead) {
                        canvas.setColor(65280);
                    } else {
                        canvas.setColor(ownColor);
                    }
                    // A pinged unit spins 2 or 3 steps per frame, wrapping at 24. Once it is
                    // inside the view it counts as seen and its rings stop. When pingTimer reaches
                    // -1 both spin and seen are reset.
                    if (villager.pingTimer >= 0) {
                        villager.pingTimer--;
                        villager.spin += 2 + (frameTick & 1);
                        villager.spin %= 24;
                        if (villager.x > Camera.x && villager.x < Camera.x + Screen.viewWidth && villager.y > Camera.y
                                && villager.y < Camera.y + Screen.viewHeight) {
                            villager.selected = true;
                        }
                        if (!villager.selected) {
                            // expanding rings pointing at an off-screen unit
                            canvas.setColor(ownColor);
                            int ring = 0;
                            int radius = villager.spin;
                            int thickness = 2;
                            // Four nested squares whose size grows by spin each step. Their edges
                            // thicken by 2 lines per ring, scaled by spin / 24, so the rings fade
                            // in as spin rises.
                            while (ring < 4) {
                                int half = radius / 2;
                                for (int line = 0; line < thickness * villager.spin / 24; line++) {
                                    canvas.drawLine(dotX - half / 2, dotY - half + line, dotX + half / 2, dotY - half + line);
                                    canvas.drawLine(dotX - half / 2, dotY + half + line, dotX + half / 2, dotY + half + line);
                                    canvas.drawLine(dotX - half + line, dotY - half / 2, dotX - half + line, dotY + half / 2);
                                    canvas.drawLine(dotX + half + line, dotY - half / 2, dotX + half + line, dotY + half / 2);
                                }
                                ring++;
                                radius += villager.spin;
                                thickness += 2;
                            }
                        }
                        if (frameTick < 4) {
                            canvas.setColor(65280);
                        } else {
                            canvas.setColor(ownColor);
                        }
                    }
                    if (villager.pingTimer == -1) {
                        villager.spin = 0;
                        villager.selected = false;
                    }
                } else if (villager.team == 1) {
                    canvas.setColor(enemyColor);
                } else {
                    canvas.setColor(10526880);
                }
                canvas.fillRect(dotX - 1, dotY - 1, 2, 2);
            }
        }
        for (int i = 40; i < 70; i++) {
            Building building;
            // Buildings show only while buildLeft is positive and flag 0x10 is clear. Pulses work
            // like villager pings but grow only on odd frameTick and draw one-pixel rings.
            if (GameWorld.occupied[i] == 1 && (building = (Building) GameWorld.units[i]).buildLeft > 0 && (building.flags & 0x10) == 0
                    && (!Screen.ghost || building.team == 0 || building.alive)) {
                int dotX = 2 + building.x * 63 / TileMap.widthPx;
                int dotY = 4 + building.y * 44 / TileMap.heightPx;
                if (building.team == 0) {
                    canvas.setColor(ownColor);
                    if (building.buildTimer >= 0) {
                        building.buildTimer--;
                        building.pulse += frameTick % 2;
                        building.pulse %= 24;
                        if (building.x > Camera.x && building.x < Camera.x + Screen.viewWidth && building.y > Camera.y
                                && building.y < Camera.y + Screen.viewHeight) {
                            building.hover = true;
                        }
                        if (!building.hover) {
                            int ring = 0;
                            int radius = building.pulse;
                            while (ring < 4) {
                                int half = radius / 2;
                                canvas.drawLine(dotX - half / 2, dotY - half, dotX + half / 2, dotY - half);
                                canvas.drawLine(dotX - half / 2, dotY + half, dotX + half / 2, dotY + half);
                                canvas.drawLine(dotX - half, dotY - half / 2, dotX - half, dotY + half / 2);
                                canvas.drawLine(dotX + half, dotY - half / 2, dotX + half, dotY + half / 2);
                                ring++;
                                radius += building.pulse;
                            }
                        }
                        if (frameTick < 4) {
                            canvas.setColor(65280);
                        } else {
                            canvas.setColor(ownColor);
                        }
                    }
                    if (building.buildTimer == -1) {
                        building.pulse = 0;
                        building.hover = false;
                    }
                } else if (building.team == 1) {
                    canvas.setColor(enemyColor);
                } else {
                    canvas.setColor(10526880);
                }
                canvas.fillRect(dotX - 1, dotY - 1, 2, 2);
            }
        }
        for (int i = 70; i < 243; i++) {
            // Objects of type 13 in state 0, 2 or 3 appear as 4-pixel dots; state 2 only with
            // state[3] above 0. Their colour depends on passability and state[1].
            if (GameWorld.occupied[i] == 1 && GameWorld.units[i].type == 13
                    && (GameWorld.units[i].state[0] == 0 || GameWorld.units[i].state[0] == 3 || GameWorld.units[i].state[0] == 2)
                    && (GameWorld.units[i].state[0] != 2 || GameWorld.units[i].state[3] > 0)) {
                Unit unit = GameWorld.units[i];
                int dotX = 2 + unit.x * 63 / TileMap.widthPx;
                int dotY = 4 + unit.y * 44 / TileMap.heightPx;
                canvas.setColor(10526880);
                if (!GameWorld.isPassable(GameWorld.units[i].x, GameWorld.units[i].y)) {
                    canvas.setColor(8947848);
                } else if (GameWorld.units[i].state[1] == 0) {
                    canvas.setColor(65280);
                } else if (GameWorld.units[i].state[1] == 1) {
                    canvas.setColor(16711680);
                }
                canvas.fillRect(dotX - 2, dotY - 2, 4, 4);
            }
        }
        canvas.setColor(65280);
        // The camera rectangle uses the same scale, so it matches the view drawn on the main
        // screen.
        canvas.drawRect(2 + Camera.x * 63 / TileMap.widthPx, 4 + Camera.y * 44 / TileMap.heightPx,
                Screen.viewWidth * 63 / TileMap.widthPx - 1, Screen.viewHeight * 44 / TileMap.heightPx);
        canvas.clip(0, 0, Screen.width, Screen.height);
    }

    /**
     * Tiles the top bar in 44-pixel steps from the right edge, then prints gold and stone beside
     * their icons. The timer shows only while attackFlash is positive.
     */
    private static void drawResources() {
        SpriteSheet body = Graphics.sprites[13];
        int tiles = (Screen.width - 63) / 44;
        int right = Screen.width + 22;
        for (int i = 1; i <= tiles; i++) {
            body.draw(1, right - i * 44, -3, 0);
        }
        body.draw(1, 93, -3, 0);
        body.draw(96, (Screen.width >> 1) - 12, 2, 0);
        Font.setColor(Screen.colors[1]);
        Font.drawText(new Text("" + GameWorld.gold), (Screen.width >> 1) + 10, -1, 0);
        body.draw(104, (Screen.width >> 1) - 12, 12, 0);
        Font.setColor(Screen.colors[1]);
        Font.drawText(new Text("" + GameWorld.stone), (Screen.width >> 1) + 10, 9, 0);
        if (attackFlash > 0) {
            Icons.drawTimer(attackFlash / 14, (Screen.width >> 1) - 28, 28, 0);
        }
    }

    /**
     * Draws food and, outside easyMode, population as value/cap pairs. A full cap flashes the
     * warning colour every third frame, and the colour is set back after each pair. The hero icon
     * depends on remaining lives, promotion and easyMode.
     */
    private static void drawCounters() {
        SpriteSheet body = Graphics.sprites[13];
        Text separator;
        (separator = new Text(64, 1)).add("/");
        body.draw(2, Screen.width - 1, 3, 0);
        if (GameWorld.food + GameWorld.foodBonus >= GameWorld.foodCap && Screen.frameCount % 3 == 0) {
            Font.setColor(Screen.colors[2]);
        }
        Icons.drawCounter(GameWorld.food, GameWorld.foodCap, separator, Screen.width - 3, 2, 8);
        if (GameWorld.food + GameWorld.foodBonus >= GameWorld.foodCap && Screen.frameCount % 3 == 0) {
            Font.setColor(Screen.colors[1]);
        }
        if (!Options.easyMode) {
            if (GameWorld.pop >= GameWorld.popCap && Screen.frameCount % 3 == 0) {
                Font.setColor(Screen.colors[2]);
            }
            Icons.drawCounter(GameWorld.pop, GameWorld.popCap, separator, Screen.width - 3, 11, 8);
            if (GameWorld.pop >= GameWorld.popCap && Screen.frameCount % 3 == 0) {
                Font.setColor(Screen.colors[1]);
            }
        }
        if (GameWorld.heroes[0] == null) {
            return;
        }
        int icon;
        if (GameWorld.heroLives > 0) {
            if (GameWorld.heroes[0].promoted) {
                icon = 81;
            } else if (Options.easyMode) {
                icon = 80;
            } else {
                icon = 87;
            }
        } else if (GameWorld.heroes[0].promoted) {
            icon = 79;
        } else if (Options.easyMode) {
            icon = 78;
        } else {
            icon = 86;
        }
        if (GameWorld.mapId == 0) {
            Graphics.sprites[21].draw(icon, 0, 55, 0);
        } else {
            Graphics.sprites[24].draw(icon, 0, 55, 0);
        }
        if (GameWorld.heroLives > 0) {
            Font.drawText(new Text("").append(GameWorld.heroLives), 30, 59, 0);
        }
        if (GameWorld.pendingCount[0] > 0) {
            Graphics.sprites[24].draw(82, 0, 85, 0);
        }
    }

    /**
     * Immediate requests replace the single pending slot, which update shows before the ring.
     * Others go into the two-record ring after queueHead, so a third message overwrites the
     * oldest: with queueHead 1 the next write wraps to record 0.
     */
    public static void queueTooltip(int textId, int extraId, int ticks, boolean immediate) {
        if (immediate) {
            tooltipX = textId;
            tooltipY = extraId;
            pendingTooltipTicks = ticks;
            return;
        }
        if (++queueHead >= 2) {
            queueHead = 0;
        }
        queuedTooltips[queueHead * 3] = ticks;
        queuedTooltips[queueHead * 3 + 2] = extraId;
        queuedTooltips[queueHead * 3 + 1] = textId;
    }

    /**
     * A negative extraId means a single text; otherwise the second text key is appended directly
     * to the first.
     */
    private static Text buildText(int textId, int extraId) {
        Text text = Font.format(textId, (Text) null);
        if (extraId >= 0) {
            text = text.concat(Font.format(extraId, (Text) null));
        }
        return text;
    }

    /**
     * Draws while a hero exists and a tooltip is live, or always while running outside list
     * browsing, where text 70 replaces the tooltip. The panel moves 14 pixels right when lives are
     * shown, and multi-line text uses the full width.
     */
    private static void drawTooltip(Canvas canvas) {
        if (GameWorld.heroes[0] != null && tooltip != null && tooltipTimer > 0 || GameWorld.running && (mode != 2 || subMode != 0)) {
            if (GameWorld.running && (mode != 2 || subMode != 0)) {
                tooltip = Font.format(70, tooltip);
            }
            panelX = 30;
            panelWidth = Font.width(tooltip) + 6;
            panelHeight = 0;
            short[] rows;
            panelHeight = (rows = Font.clipRow(tooltip, null, Screen.width - panelX - 28, (short) 124))[0] * Font.lineHeight();
            if (GameWorld.heroLives > 0) {
                panelX += 14;
            }
            Graphics.sprites[13].draw(103, panelX, 59, 4);
            if (rows[0] > 1) {
                panelWidth = Screen.width - 30 + 2;
            }
            canvas.setColor(267849);
            canvas.fillRect(panelX - 2, 59, panelWidth + 6, panelHeight + 4);
            Font.drawRow(tooltip, rows, 1, rows[0], panelX, 59, 20);
        }
    }

    /**
     * Changes the list sub-mode, undoing the previous sub-mode's camera change first. Entering
     * level picking is refused, with subMode unchanged, when the build time exceeds gold. Entering
     * placement centres the cursor and loads pendingItem's footprint, offsets and size.
     */
    public static void setMode(int newMode) {
        if (subMode == newMode) {
            return;
        }
        if (subMode == 2) {
            Camera.setMode(0);
        } else if (subMode == 1) {
            Camera.setPos(savedX, savedY);
        }
        switch (newMode) {
            case 0:
                rebuildSlots();
                break;
            case 1:
                if (GameWorld.buildTime(queues[tabIndex][cursorIndex[tabIndex]], 10) > GameWorld.gold) {
                    return;
                }
                ticksLeft = 14;
                break;
            case 2:
                // The cursor starts at the view centre, so placement starts where the player is
                // looking.
                Cursor.x = Camera.x + (Screen.viewWidth >> 1);
                Cursor.y = Camera.y + (Screen.viewHeight >> 1);
                Camera.setMode(2);
                queueBytes = GameWorld.footprintOf(0 + pendingItem);
                targetX = GameWorld.statOf(0 + pendingItem, 0);
                targetY = GameWorld.statOf(0 + pendingItem, 1);
                targetCols = GameWorld.statOf(0 + pendingItem, 2);
                targetRows = GameWorld.statOf(0 + pendingItem, 3);
                break;
            default:
                break;
        }
        subMode = newMode;
    }

    /**
     * For the listed items, draws a circle of radius costOf(item, 10) × 3 / 4. With 40 the radius
     * is 30, so the circle spans 75 pixels starting 37 pixels up and left of the point.
     */
    public static void drawMarker(Canvas canvas, int item, int x, int y) {
        if (item == 0 || item == 3 || item == 6 || item == 2 || item == 1 || item == 4 || item == 5 || item == 7) {
            int radius = GameWorld.costOf(item, 10) * 3 >> 2;
            canvas.setColor(65280);
            canvas.drawCircle(x - (radius + (radius >> 2)), y - (radius + (radius >> 2)), (radius >> 1) + (radius << 1),
                    (radius >> 1) + (radius << 1));
        }
    }

    /**
     * Draws the sidebar frame, then the highlight sprite for the open tab, 9 or 10, on top.
     */
    private static void drawSidebar(int tab) {
        SpriteSheet body;
        (body = Graphics.sprites[13]).draw(8, Screen.sidebarX, 40, 0);
        body.draw(tab + 9, Screen.sidebarX, 40, 0);
    }

    /**
     * Draws the visible rows at slotX, skipping the cursor row, which is then drawn at slotRightX
     * on top. Locked entries are clipped and shaded. Progress shading is up to 28 pixels: (total -
     * remaining) × 28 / total, so 25 of 100 left gives 21.
     */
    private static void drawList(Canvas canvas, int tab, boolean showArrows) {
        SpriteSheet body = Graphics.sprites[13];
        SpriteSheet sheet;
        if (GameWorld.mapId == 0) {
            (sheet = Graphics.sprites[21]).setPalette(0);
        } else {
            sheet = Graphics.sprites[24];
        }
        byte index = cursorIndex[tab];
        byte top = scrollTop[tab];
        byte[] items = queues[tab];
        byte count = queueCounts[tab];
        // Sprite bases differ by map. On map 1, research sprites are indexed id - 8.
        int lockedBase = GameWorld.mapId == 0 ? 15 : 10;
        int hireBase = GameWorld.mapId == 0 ? 83 : 80;
        int rowY = 75;
        int offset = 0;
        for (int slot = top; slot < top + Screen.rowCount; slot++) {
            if (slot < count) {
                int id = items[slot] < 50 ? (int) items[slot] : items[slot] - 50;
                if (tab == 0) {
                    if (slot < unlockedCount) {
                        offset = 16;
                    } else {
                        offset = 1;
                    }
                    if (GameWorld.mapId == 0) {
                        sheet = Graphics.sprites[21];
                    } else {
                        sheet = Graphics.sprites[24];
                    }
                } else if (tab == 1) {
                    offset = 0;
                    if (GameWorld.mapId == 0) {
                        sheet = Graphics.sprites[21];
                    } else {
                        sheet = Graphics.sprites[24];
                        id -= 8;
                    }
                }
                if (slot != index) {
                    if (items[slot] >= 50) {
                        canvas.clip(Screen.slotX - 14, rowY - 19, 28, 38);
                        sheet.draw(lockedBase + offset + id - 1, Screen.slotX, rowY, 0);
                        if (GameWorld.stock[0][id] > 0) {
                            Text badge = new Text("");
                            Font.drawText(badge.append(GameWorld.stock[0][id]), Screen.slotX - 14 - 3, rowY, 8);
                        }
                        Icons.shade(canvas, Screen.slotX - 14, rowY - 19, 28, 38);
                    } else {
                        byte item = 0;
                        int remaining = -1;
                        int progress = 0;
                        if (tab == 0 && id < 17 && slot >= unlockedCount) {
                            item = queues[tabIndex][slot];
                            remaining = GameWorld.unitCosts[0][item];
                        }
                        if (remaining != -1 && tab == 0 && slot >= unlockedCount) {
                            int total;
                            progress = ((total = GameWorld.buildTime(item, 10)) - GameWorld.unitCosts[0][item]) * 28 / total;
                        }
                        if (tab == 1) {
                            int total;
                            int researched = ((total = GameWorld.levelOf(queues[tabIndex][slot], 0) * 14)
                                    - researchTimers[queues[tabIndex][slot]]) * 28 / total;
                            sheet.draw(offset + id, Screen.slotX, rowY, 0);
                            if (researched > 0) {
                                Icons.shade(canvas, 8 + Screen.slotRightX - 14, rowY - 19, researched, 38);
                            }
                        } else if (tab == 0) {
                            if (slot < unlockedCount) {
                                if (!GameWorld.menuLocked && GameWorld.running) {
                                    // During the hire hint, hire entry 0 blinks with canAct while
                                    // running and unlocked.
                                    if (GameWorld.hireHint && id == 0) {
                                        if (canAct) {
                                            sheet.draw(hireBase + id, Screen.slotX, rowY, 0);
                                        }
                                    } else {
                                        sheet.draw(hireBase + id, Screen.slotX, rowY, 0);
                                    }
                                } else {
                                    sheet.draw(hireBase + id, Screen.slotX, rowY, 0);
                                }
                            } else {
                                sheet.draw(lockedBase + offset + id - 1, Screen.slotX, rowY, 0);
                                if (progress > 0) {
                                    Icons.shade(canvas, 8 + Screen.slotRightX - 14, rowY - 19, progress, 38);
                                }
                                if (GameWorld.stock[0][id] > 0) {
                                    Text badge = new Text("");
                                    Font.drawText(badge.append(GameWorld.stock[0][id]), Screen.slotX - 14 - 3, rowY, 8);
                                }
                            }
                        }
                    }
                }
            }
            rowY += 32;
        }
        if (index != -1) {
            int id = items[index] < 50 ? (int) items[index] : items[index] - 50;
            if (tab == 0) {
                if (index < unlockedCount) {
                    offset = 16;
                } else {
                    offset = 1;
                }
                if (GameWorld.mapId == 0) {
                    sheet = Graphics.sprites[21];
                } else {
                    sheet = Graphics.sprites[24];
                }
            } else if (tab == 1) {
                offset = 0;
                if (GameWorld.mapId == 0) {
                    sheet = Graphics.sprites[21];
                } else {
                    sheet = Graphics.sprites[24];
                    id -= 8;
                }
            }
            int selectedY = 75 + (index - top << 5);
            if (items[index] >= 50) {
                canvas.clip(Screen.slotRightX - 14, selectedY - 19, 28, 38);
                sheet.draw(lockedBase + offset + id - 1, Screen.slotRightX, selectedY, 0);
                if (GameWorld.stock[0][id] > 0) {
                    Text badge = new Text("");
                    Font.drawText(badge.append(GameWorld.stock[0][id]), Screen.slotX - 14 - 3, selectedY, 8);
                }
                Icons.shade(canvas, Screen.slotRightX - 14, selectedY - 19, 28, 38);
            } else {
                byte item = 0;
                int remaining = -1;
                int progress = 0;
                if (tab == 0 && index >= unlockedCount) {
                    item = queues[tabIndex][index];
                    remaining = GameWorld.unitCosts[0][item];
                }
                if (remaining != -1 && tab == 0 && index >= unlockedCount) {
                    int total;
                    progress = ((total = GameWorld.buildTime(item, 10)) - GameWorld.unitCosts[0][item]) * 28 / total;
                }
                if (tab == 1) {
                    int total;
                    int researched = ((total = GameWorld.levelOf(queues[tabIndex][index], 0) * 14)
                            - researchTimers[queues[tabIndex][index]]) * 28 / total;
                    sheet.draw(offset + id, Screen.slotRightX, selectedY, 0);
                    if (researched > 0) {
                        Icons.shade(canvas, Screen.slotRightX - 14, selectedY - 19, researched, 38);
                    }
                } else if (tab == 0) {
                    if (index < unlockedCount) {
                        if (!GameWorld.menuLocked && GameWorld.running) {
                            if (GameWorld.hireHint && id == 0) {
                                if (canAct) {
                                    sheet.draw(hireBase + id, Screen.slotRightX, selectedY, 0);
                                }
                            } else {
                                sheet.draw(hireBase + id, Screen.slotRightX, selectedY, 0);
                            }
                        } else {
                            sheet.draw(hireBase + id, Screen.slotRightX, selectedY, 0);
                        }
                    } else {
                        sheet.draw(lockedBase + offset + id - 1, Screen.slotRightX, selectedY, 0);
                        if (progress > 0) {
                            Icons.shade(canvas, Screen.slotRightX - 14, selectedY - 19, progress, 38);
                        }
                        if (GameWorld.stock[0][id] > 0) {
                            Font.drawText(new Text("").append(GameWorld.stock[0][id]), Screen.slotX - 14 - 3, selectedY, 8);
                        }
                    }
                }
            }
        }
        if (showArrows) {
            body.draw(13, Screen.arrowX, 59, 0);
            body.draw(14, Screen.arrowX, Screen.arrowBottomY, 0);
        }
    }

    /**
     * Draws the three-option level picker, keys 872 to 874, outlining option `level` and drawing
     * its text in the highlight colour. With a pointer it uses title key 10 and aims at the list
     * row; without one it uses title key 911.
     */
    private static void drawLevelBox(int x, int y, int level, Canvas canvas, boolean withPointer) {
        SpriteSheet body = Graphics.sprites[13];
        int titleKey = 911;
        if (withPointer) {
            int pointerY;
            // Matches the box offset chosen for sub-mode 1: the first two rows point from the top,
            // later rows from 40 pixels lower.
            if (cursorIndex[tabIndex] < 2) {
                pointerY = y + 15 + 3;
            } else {
                pointerY = y + 15 + 40 + 10 - 9;
            }
            body.draw(160, x + 53, pointerY, 0);
            titleKey = 10;
        }
        body.draw(156, x, y, 0);
        Font.setColor(Screen.colors[1]);
        Font.drawText(Font.format(titleKey, Icons.textBuffer), x + 26, y, 1);
        y += 15;
        body.draw(158, x, y, 0);
        body.draw(157, x, y + 40 - 3, 0);
        int highlightWidth = Font.width(Font.format(872, Icons.textBuffer)) + (Font.lineHeight() >> 1);
        for (int option = 1; option < 4; option++) {
            body.draw(159, x, y + 10, 0);
            if (option == level) {
                Font.setColor(Screen.colors[1]);
                Font.setColor(0);
                canvas.setColor(16777215);
                canvas.drawRect(x + 26 - (highlightWidth >> 1) - 1, y + (Font.lineHeight() >> 1) + 1, highlightWidth,
                        Font.lineHeight() - 3);
                Font.setColor(Screen.colors[2]);
            } else {
                Font.setColor(Screen.colors[1]);
            }
            Font.drawText(Font.format(option + 872 - 1, Icons.textBuffer), x + 26, y + 6, 1);
            y += 10;
        }
    }

    /**
     * Shows the area a research effect will hit, centred on the cursor. Ids 0, 2, 3 and 7 draw
     * circles sized from levelOf; id 5 draws three points. Nothing is drawn while Cursor.state()
     * is 2.
     */
    private static void drawTargetArea(Canvas canvas, int kind) {
        Cursor.prepare();
        if (Cursor.state() == 2) {
            return;
        }
        if (kind == 3) {
            switch (lastAction) {
                case 0:
                    canvas.setColor(16711680);
                    canvas.drawCircle(0 + Cursor.x - Camera.x - 60, Screen.offsetY + Cursor.y - Camera.y - 60, 120, 120);
                    return;
                case 2: {
                    canvas.setColor(16711680);
                    int radius = GameWorld.levelOf(2, 4) * 3 >> 2;
                    canvas.drawCircle(0 + Cursor.x - Camera.x - radius, Screen.offsetY + Cursor.y - Camera.y - radius, radius << 1,
                            radius << 1);
                    return;
                }
                case 3:
                case 7: {
                    canvas.setColor(16711680);
                    int radius;
                    if (lastAction == 3) {
                        radius = GameWorld.levelOf(3, 4);
                    } else {
                        radius = GameWorld.levelOf(7, 4);
                    }
                    canvas.drawCircle(0 + Cursor.x - Camera.x - radius, Screen.offsetY + Cursor.y - Camera.y - radius, radius << 1,
                            radius << 1);
                    return;
                }
                case 5:
                    canvas.setColor(16711680);
                    canvas.fillRect(0 + Cursor.x - Camera.x, Screen.offsetY + Cursor.y - Camera.y, 3, 3);
                    canvas.fillRect(0 + Cursor.x - Camera.x - 20, Screen.offsetY + Cursor.y - Camera.y + 20, 3, 3);
                    canvas.fillRect(0 + Cursor.x - Camera.x + 20, Screen.offsetY + Cursor.y - Camera.y + 20, 3, 3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks the footprint at world point (x, y): every cell valued 12 needs its own tile and all
     * 8 neighbours to be type 1. Other cell values are not checked. Offsets come from targetX and
     * targetY, as in the preview drawing.
     */
    private static boolean isWalkable(int x, int y) {
        int tileX = (x + targetX) / 6;
        int tileY = (y + targetY) / 6;
        int cell = 0;
        for (int row = 0; row < targetRows; row++) {
            int col = 0;
            while (col < targetCols) {
                // solid footprint cells need free ground all around them
                if (queueBytes[cell] == 12) {
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            if (TileMap.tileAt(tileX + col + dx, tileY + row + dy) != 1) {
                                return false;
                            }
                        }
                    }
                }
                col++;
                cell++;
            }
        }
        return true;
    }

    /**
     * Draws the play view's HUD, the unit name banner and the key column. Keys enabled in keyMask
     * stack upward 17 pixels apart, using sprite frames 0, 2, 4 and so on. Unused tutorial keys
     * get a blinking backing and hint text 152 - i; with pendingMenu set, every key shows its
     * hint.
     */
    private static void drawGame(Canvas canvas, boolean showKeys) {
        Text hint = null;
        Cursor.prepare();
        Unit hovered;
        if ((hovered = GameWorld.unitAt(Cursor.selectedId)) != null) {
            hovered.highlight();
        }
        drawTooltip(canvas);
        drawResources();
        drawMinimap(canvas);
        drawCounters();
        if (highlightTimer > 0) {
            Font.setColor(Screen.colors[1]);
            Text name = null;
            switch (highlightKind) {
                case 1:
                case 2:
                case 3:
                    name = Font.format(73 + highlightKind - 1, Icons.textBuffer);
                    break;
                case 4:
                    name = Font.format(769, Icons.textBuffer);
                    break;
                case 5:
                    name = Font.format(38, Icons.textBuffer);
                    break;
                case 6:
                    name = Font.format(731, Icons.textBuffer);
                    break;
                default:
                    break;
            }
            // Banner box is the name width plus 4, tiled like drawLabel, at the bottom left.
            int nameWidth = Font.width(name);
            canvas.clip(2, 190, nameWidth + 4, 14);
            for (int i = 0; i < (nameWidth + 4) / 17 + 1; i++) {
                for (int j = 0; j < 1; j++) {
                    Graphics.sprites[13].draw(137, 2 + i * 17, 190 + j * 17, 0);
                }
            }
            canvas.clip(2, 188, nameWidth + 4, 18);
            for (int i = -1; i < (nameWidth + 4) / 6 + 2; i++) {
                Graphics.sprites[13].draw(142, 2 + i * 6, 188, 0);
                Graphics.sprites[13].draw(142, 2 + i * 6, 206, 2);
            }
            canvas.clip(0, 190, nameWidth + 4 + 4, 14);
            for (int i = -1; i < 4; i++) {
                Graphics.sprites[13].draw(142, 0, 190 + i * 6, 7);
                Graphics.sprites[13].draw(142, 2 + (nameWidth + 4) + 2, 190 + i * 6, 4);
            }
            Font.drawText(name, 3, 189, 0);
            canvas.clip(0, 0, Screen.width, Screen.height);
            Graphics.sprites[13].draw(143, 2, 188, 1);
            Graphics.sprites[13].draw(143, 0, 204, 6);
            Graphics.sprites[13].draw(143, nameWidth + 2 + 4, 188, 0);
            Graphics.sprites[13].draw(143, nameWidth + 2 + 4, 206, 2);
        }
        Font.setColor(Screen.colors[1]);
        if (hasOtherUnits() && mode != 3) {
            drawSoftKey(Font.format(10, Screen.textTable), true, 1, true, enabled, 0);
        }
        int keyY = Screen.offsetY + Screen.viewHeight - 20 - 1;
        int frame = 0;
        SpriteSheet keys;
        if (GameWorld.mapId == 1) {
            keys = Graphics.sprites[52];
        } else {
            keys = Graphics.sprites[2];
        }
        if (showKeys) {
            for (int i = 0; i < 6; i++) {
                if ((keyMask & 1 << i) != 0) {
                    // keys not used yet in the tutorial get a blinking frame
                    if (!GameWorld.menuLocked && GameWorld.running && (flags & 1 << i) == 0) {
                        if (canAct) {
                            canvas.setColor(16777215);
                        } else {
                            canvas.setColor(16711680);
                        }
                        canvas.fillRect(Screen.viewWidth - 16 - 1, keyY - 23, 24, 24);
                    }
                    keys.drawPart(frame, Screen.viewWidth - 16, keyY, 0, 32);
                    keyY -= 17;
                    if (!GameWorld.menuLocked && GameWorld.running && (flags & 1 << i) == 0) {
                        if (!GameWorld.menuLocked) {
                            hint = Font.format(152 - i, hint);
                        } else {
                            hint = Font.format(Labels.keyHintIds[i], hint);
                        }
                        Font.drawText(hint, Screen.viewWidth - 16, keyY + 6, 10);
                    } else if (pendingMenu > 0) {
                        Font.drawText(hint = Font.format(Labels.keyHintIds[i], hint), Screen.viewWidth - 16, keyY + 6, 10);
                    }
                }
                frame += 2;
            }
        }
    }

    /**
     * True when any unit slot 0..6 other than the selected one is filled. It gates the cycle
     * action and its soft key.
     */
    private static boolean hasOtherUnits() {
        for (int i = 0; i < 7; i++) {
            if (i != GameWorld.selectedUnit && GameWorld.slotOf(i) != -1) {
                return true;
            }
        }
        return false;
    }

    static void openPanel() {
        panelOpen = true;
    }

    static void closePanel() {
        panelOpen = false;
    }

    /**
     * Paints bars fadeAmount pixels tall at the top and bottom; nothing is drawn at 0.
     */
    private static void drawFade(Canvas canvas) {
        if (fadeAmount > 0) {
            canvas.setColor(0);
            canvas.fillRect(0, 0, Screen.viewWidth, fadeAmount);
            canvas.fillRect(0, Screen.height - fadeAmount, Screen.viewWidth, fadeAmount);
        }
    }

    /**
     * Draws a soft key label, framed or plain, on the left or right. Nothing is drawn when
     * Screen.modeId is 6. The frame grows one 7-pixel segment past 33 pixels until the label fits:
     * a 45-pixel label needs 3 segments.
     */
    static void drawSoftKey(Text label, boolean left, int slot, boolean framed, boolean active, int style) {
        if (Screen.modeId == 6) {
            return;
        }
        Font.setColor(Screen.colors[1]);
        boolean onLeft = left;
        if (framed) {
            Font.setColor(0);
            int labelWidth = Font.width(label);
            int segments = 1;
            int span = 33;
            while (labelWidth + 1 > span) {
                span += 7;
                segments++;
            }
            SpriteSheet body = Graphics.sprites[13];
            if (onLeft) {
                int startPart = 45;
                int endPart = 47;
                int middlePart = 46;
                if (!active) {
                    startPart = 48;
                    endPart = 50;
                    middlePart = 49;
                }
                int partX = 0;
                int baseY = Screen.height;
                body.drawPart(startPart, 0, baseY, 0, 32);
                partX += 18;
                for (int i = 0; i < segments; i++) {
                    body.drawPart(middlePart, partX, baseY, 0, 32);
                    partX += 7;
                }
                body.drawPart(endPart, partX, baseY, 0, 32);
                Font.drawText(label, 1, Screen.height, 36);
                return;
            }
            int startPart = 53;
            int endPart = 51;
            int middlePart = 52;
            if (!active) {
                startPart = 56;
                endPart = 54;
                middlePart = 55;
            }
            int partX = Screen.width - 18;
            int baseY = Screen.height;
            body.drawPart(startPart, partX, baseY, 0, 32);
            partX -= 5;
            for (int i = 0; i < segments; i++) {
                body.drawPart(middlePart, partX, baseY, 0, 32);
                partX -= 7;
            }
            partX -= 3;
            body.drawPart(endPart, partX, baseY, 0, 32);
            Font.drawText(label, Screen.width - 1, Screen.height, 40);
            return;
        }
        if (onLeft) {
            Font.drawText(label, 1, Screen.height - 1, 36);
            return;
        }
        Font.drawText(label, Screen.width - 1, Screen.height, 40);
    }

    /**
     * Draws a soft key icon from sheet 42 with the given palette. Frame 0 is the backing, mirrored
     * on the right, and the icon is drawn at frame icon + 1.
     */
    static void drawSoftKeyIcon(int icon, boolean left, int slot, boolean framed, int palette) {
        SpriteSheet sheet;
        (sheet = Graphics.sprites[42]).setPalette(palette);
        Font.setColor(Screen.colors[1]);
        if (left) {
            icon++;
            int baseY = Screen.height;
            sheet.drawPart(0, 0, Screen.height - 20, 0, 0);
            sheet.drawPart(icon, 0, baseY, 0, 32);
            return;
        }
        icon++;
        int partX = Screen.width - 18;
        int baseY = Screen.height;
        sheet.drawPart(0, Screen.width - 28, Screen.height - 20, 1, 0);
        sheet.drawPart(icon, partX, baseY, 0, 32);
    }
}
