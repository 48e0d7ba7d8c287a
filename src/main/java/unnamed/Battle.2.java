/*
 * Advances the battle screen by one frame. tick first ages the shared timers: upgrade cooldowns in
 * gridState, per-skill cooldowns in cellTimers, the delay-gated samples, the sliding banner and
 * the timed message queue. It then routes input according to mode: 1 is the free view, 2 the two
 * action rows for placing towers, queueing units and firing skills, 3 slot picking, 6 the jump to
 * a ninth of the map, and 7 and 8 browsing and buying upgrades. All state is static and shared
 * with GameWorld, Player, Keys and Camera, and modes pass control through setState and setMode.
 * gridState, cellTimers and entries must be filled before the first tick, since every call indexes
 * them.
 */
package unnamed;

/**
 * Every member is static, so all callers share one copy of this screen state and no instance is
 * needed to call tick.
 */
public final class Battle implements LayoutConstants {
    /**
     * Chooses the branch of tick's final switch; 0 through 8 are handled, and any other value only
     * runs the timers. It also gates timers: cellTimers count down only below 4, and cursorX stops
     * counting in mode 4.
     */
    public static int mode = 0;
    public static int level = 0;

    /**
     * Sub-state inside mode 2, read by its inner switch: 0 browses a row, 1 picks a rally step, 2
     * places a tower at the cursor, 3 aims a skill and 5 orders a targeted actor. The
     * row-switching shortcuts are skipped for 2 through 5.
     */
    public static int currentState = 0;
    public static int tickCount = 0;

    /**
     * Which of the two action rows is open, 0 or 1; it indexes entries, cursorPos and levels, and
     * mode 2 switches it when the other row's key is pressed.
     */
    public static int activeRow = 0;

    public static boolean dirty = false;

    /**
     * Map point the camera is centered on when a mode 6 jump ends, x here and y in bitMaskA; -1 in
     * either means no point is chosen and keeps highlightEnabled off.
     */
    private static int cursorX2 = -1;
    private static int bitMaskA = -1;
    private static int animTick = 0;
    /**
     * Mode 6 page counter stepping 0, 1, 2 and back to 0 each time resetRequested is handled.
     */
    public static int phase = 0;

    /**
     * Recomputed every tick: true only while GameWorld.stageTick is below 14.
     */
    public static boolean blinkOn = true;
    /**
     * Rally step chosen in mode 2 sub-state 1, kept in 1..3 by the arrow handling and passed to
     * queueUnit and to unitIdForSlot for the camera; an active tutorial step can overwrite it.
     */
    public static int frameStep = 1;
    /**
     * When true, the next mode 6 frame redraws the map regardless of animFrame, then clears it.
     */
    private static boolean active = false;
    /**
     * Frames the select key has been held in mode 1; a release with a positive count and no camera
     * move cycles the selected slot.
     */
    static short holdCounter = 0;

    /**
     * Gate for the centering press in mode 1, kept in 0..6. A press centers only when it is below
     * 6 and then sets it to 6; a press at 6 resets it to 0, and each frame with neither key held
     * adds one, up to 6. Trace: a press at 0 centers (now 6), the next press sets 0, two idle
     * frames make 2, and a press then centers again.
     */
    private static short dropSpeed = 0;

    /**
     * Set by a centering press so the matching release does not also cycle slots; cleared on every
     * release.
     */
    private static boolean hasMoved = false;

    /**
     * Countdown set to 28 when mode 2 refuses a choice, cleared to 0 when the row cursor moves,
     * and lowered by one at the start of every tick.
     */
    private static int baseY = 0;

    /**
     * Slot written back into GameWorld.selectedSlot whenever mode 3 is left, by cancel or by
     * confirm.
     */
    private static int flagBits = 0x00;

    public static boolean hideOptions = false;

    /**
     * Mode 6 countdowns, with bonusCount below. Each is reloaded to 28 on a page change or when
     * its phase timer runs out, and counts down one per frame; while it is positive its timer is
     * not touched.
     */
    private static int chosenLevel = 0;
    private static int bonusCount = 0;

    /**
     * Phase timers for mode 6, cut by 3 per frame only while their countdown is 0 and their flag
     * is set. comboTimer and countdown2A go with chosenLevel and flagA, countdown1B and
     * countdown2B with bonusCount and flagB; the 1 and combo timers run in phase 1, the 2A and 2B
     * timers in phase 2. A page change zeroes all four and clears both flags.
     */
    private static int comboTimer = 0;
    private static int countdown1B = 0;
    private static int countdown2A = 0;
    private static int countdown2B = 0;
    private static boolean flagA = false;
    private static boolean flagB = false;

    /**
     * Tower type to place in mode 2 sub-state 2, taken from row 0 or forced to 6 by skill 15. Type
     * 6 is placed through the other placeTower variant and kept as the single support tower.
     */
    public static int focusIndex = 0;
    private static byte[] gold = null;

    /**
     * Cycles 0..7, one step per mode 6 frame.
     */
    private static int frameIndex = 0;

    /**
     * Frames until enqueueSample(892) may repeat while activeFlags bit 8 is set; reloaded to 4200
     * each time it plays.
     */
    public static short delayA = 0;

    /**
     * Frames until enqueueSample(905) may repeat while crystals exceed 3; reloaded to 2100 when it
     * plays and after an upgrade purchase, so buying postpones it.
     */
    private static short delayB = 0;

    /**
     * Frames until enqueueSample(906) may repeat while some row 1 skill is ready; reloaded to 3360
     * when it plays and after a skill is aimed in mode 2 sub-state 3.
     */
    private static short delayC = 0;

    /**
     * Frames until enqueueSample(907) may repeat while there is room to build and gold exceeds
     * 1500; reloaded to 840 when it plays and after a unit is queued.
     */
    private static short delayD = 0;

    /**
     * Set to 42 when pausing on a stage whose type is below 3 or equal to 6, and back to 0 when
     * unpausing.
     */
    public static short extraCount = 0;
    /**
     * Records used actions, each with the same bit as its activeFlags enable: 1 pause, 2 row bar,
     * 8 map jump, 0x10 upgrade menu, 0x20 slot pick. Bits 2, 8, 0x10 and 0x20 are added only while
     * GameWorld.paused is set and actionsLocked is clear; bit 1 is also added when stageType is
     * not 1.
     */
    public static short actionFlags = 0x00;
    /**
     * Reloaded to 14 by every rally-step key. The camera focuses on that step's unit only on the
     * frame it reaches exactly 0; later frames take it negative without refocusing.
     */
    private static int pulseCounter = 0;
    /**
     * Lowered toward 0 once per unpaused tick except in mode 4; nothing here raises it.
     */
    public static int cursorX = 0;

    /**
     * Set, together with inputTimeout, to true and 14 when a mode 6 page change consumes
     * mapHintPending. Both are reset to false and 0 when mode 6 is left, or when a number key is
     * pressed while paused and unlocked.
     */
    private static boolean pendingSave = false;

    private static short inputTimeout = 14;

    /**
     * When true, the mode 1 held-key paths neither enter mode 3 nor reset holdCounter.
     */
    public static boolean cancelLock = false;

    /**
     * True from the moment mode 6 has a jump point until the camera moves there; while set, mode 6
     * ignores its input paths and only runs the maxSlots countdown.
     */
    private static boolean highlightEnabled = false;

    /**
     * Frames left before a pending mode 6 jump moves the camera; loaded with 6 when the point is
     * chosen.
     */
    private static int maxSlots = 6;

    /**
     * Left and top edges of the ninth of the map picked in mode 6.
     */
    private static int minX = 0;
    private static int minY = 0;

    /**
     * Right edge of that ninth.
     */
    private static int maxX = 0;

    /**
     * Bottom edge of that ninth, used as the y bound by both actor scans.
     */
    private static int dirtyCount = 0;

    /**
     * Index n of the first pressed key among the masks 128 << n in mode 6, or -1 when none. Only
     * 1..9 choose an area, and it is reset to -1 after the jump.
     */
    public static int frameCount = 0;

    /**
     * Message on display, built by makeText from a queue triple or from the priority slot.
     */
    private static Label currentMenu = null;

    /**
     * Frames the current message stays up; a new one is taken only once this reaches 0.
     */
    private static int menuCursor = 0;

    /**
     * Two message tabs of three ints each: the duration in frames, then the two makeText
     * arguments. A duration of 0 marks the tab empty, and taking a message zeroes it.
     */
    private static int[] queue = new int[6];

    /**
     * Tab the round-robin scan starts after, so with 0 the scan checks tab 1 before tab 0.
     */
    private static int activeTab = 0;

    private static int nextTargetX = 0;

    /**
     * Duration of a priority message built from nextTargetX and lastPage. While positive it beats
     * both queue tabs, and it is zeroed once shown.
     */
    private static int lastSlot = 0;

    private static int lastPage = 0;

    public static boolean isMuted = false;

    public static byte colCursor = 0;

    /**
     * Mode 6 frame counter cycling 0..41; the map is redrawn at 0, 14 and 28.
     */
    private static int animFrame = 0;

    /**
     * Frames left on the highlight of slot highlightUnit. It is loaded with 28 when a slot is
     * centered, cycled or confirmed, and counted down in mode 1.
     */
    private static int highlightTimer = 0;
    private static int highlightUnit = 0;

    /**
     * Selects the mode 8 purchase row as 5 - highScore % 5, which lands in 1..5 for non-negative
     * values: 0 gives 5, 7 gives 3.
     */
    private static int highScore = 0;
    /**
     * Top of the mode 7 upgrade window. Moving up from the top shifts it back to the previous
     * enabled row; moving down at pageIndex 3 shifts it forward. With pageIndex also 0, mode 8
     * buys from the base row.
     */
    public static int bannerStep = 0;

    /**
     * Upgrade column, 0 or 1, picked by the left and right keys in mode 7; in the base row column
     * 1 needs a higher techLevel and costs more.
     */
    public static int col = 0;

    /**
     * Place of the selection below bannerStep in mode 7, 0..3; forward moves raise it until 3 and
     * then scroll bannerStep instead.
     */
    private static int pageIndex = 0;

    /**
     * Selected upgrade row in mode 7, 0..5. A step is enabled when channelMasks[0] has the bit
     * that navTable[0][side][step + 2] names, and moves skip disabled steps.
     */
    public static int bonusScore = 0;

    /**
     * Upgrade grid of 6 rows by 2 columns. A value above -1 is a running cooldown that falls by 4
     * per unpaused tick, -1 means finished, -3 blocks buying and any other value below -1 allows
     * it. A purchase stores the gold plus crystal cost: 1003 reaches 3 after 250 ticks and -1 on
     * the 251st.
     */
    public static int[][] gridState = null;

    /**
     * Indexed [playerSide][row][col]: the bit set in GameWorld.unlockedMask when that upgrade's
     * cooldown ends, and the id given to upgradeCost. Row 0 holds -1 because its completion goes
     * through finishBaseCooldown instead.
     */
    public static int[][][] kickOffsets = {
            { { -1, -1 }, { 5, 16 }, { 4, 15 }, { 3, 14 }, { 2, 13 }, { 1, 12 } },
            { { -1, -1 }, { 10, 21 }, { 9, 20 }, { 8, 19 }, { 7, 18 }, { 6, 17 } } };

    /**
     * Raised by 3 each mode 7 frame.
     */
    private static int blinkTick = 0;

    /**
     * Two action rows of ids. Row 0 lists tower types in its first activeCount places and unit
     * types after them; row 1 lists skill ids that also index cellTimers. Ids of 50 or more are
     * never acted on.
     */
    public static byte[][] entries;

    /**
     * Per-row counts bounding the scans that look for a positive entry before mode 2 opens.
     */
    private static byte[] levels = new byte[2];

    /**
     * Enable bits; only channelMasks[0] is read, as the filter for upgrade rows during mode 7
     * navigation.
     */
    public static int[] channelMasks = new int[2];

    /**
     * Cursor index into each row of entries; -1 means nothing is selected and makes confirm do
     * nothing.
     */
    public static byte[] cursorPos = new byte[2];

    public static byte[] costTable = new byte[2];

    /**
     * Bit numbers into channelMasks[0], read as [0][playerSide][step + 2] for upgrade steps 1..5.
     */
    public static byte[][][] navTable = new byte[][][] {
            { { 2, 1, 0, 4, 3, 2, 1, 0 },
                    { 5, 4, 3, 9, 8, 7, 6, 5 } },
            { { 0, 1, 2, 3, 4, 5, 6, 7 },
                    { 8, 9, 10, 11, 12, 13, 14, 15 } } };

    /**
     * Number of leading row 0 entries that are towers; cursor positions at or past it are units.
     */
    private static int activeCount = 0;

    /**
     * Feature enable bits checked before each shortcut: 1 pause, 2 and 4 the two rows, 8 the map
     * jump and the 892 sample, 0x10 the upgrade menu, 0x20 slot picking.
     */
    public static int activeFlags = 0;

    /**
     * Cooldown per skill id, lowered by one per unpaused tick while mode is below 4; 0 means
     * ready. It must hold at least 16 entries, since tick walks indices 0..15.
     */
    public static int[] cellTimers;

    /**
     * Skill id taken from row 1 in mode 2. Sub-state 3 dispatches on it when the aim is confirmed,
     * so it must keep its value across the setMode call in between.
     */
    public static int level2 = 0;

    /**
     * Banner height in 0..48, moving 6 per tick toward 48 while isLocked and toward 0 otherwise;
     * from 0 it is fully out after 8 ticks.
     */
    public static int bannerHeight = 0;

    public static boolean isLocked = false;

    /**
     * When set and mode 6 has no pending jump, the next frame turns one page and clears it.
     */
    public static boolean resetRequested = false;

    /**
     * Copy of GameWorld.gold refreshed every tick.
     */
    private static int lastMode = 0;

    static int lastLabelKey = -1;

    /**
     * Runs once per frame. Timers and delay-gated samples always run first, then the mode switch
     * handles input. Several branches return early, which skips the rest of that branch for the
     * frame.
     */
    public static void tick() {
        if (baseY > 0)
            baseY--;

        // Cooldowns, effectTimer, cellTimers and cursorX advance only while GameWorld.paused is
        // false; the delays below run regardless.
        if (!GameWorld.paused) {
            // Upgrade slot cooldowns
            for (int rowIdx = 0; rowIdx < 6; rowIdx++) {
                for (int colIdx = 0; colIdx < 2; colIdx++) {
                    // Only running cooldowns change; -1 and the buy states below it are left
                    // alone.
                    if (gridState[rowIdx][colIdx] > -1) {
                        // instantCooldown finishes every running cooldown on the next tick.
                        if (GameWorld.instantCooldown) {
                            gridState[rowIdx][colIdx] = -1;
                        } else {
                            gridState[rowIdx][colIdx] -= 4;
                            // Clamped so a cooldown never lands on -2 or -3, which mode 8 would
                            // read as buyable or blocked: 6 goes to 2 and then to -1 rather than
                            // -2.
                            if (gridState[rowIdx][colIdx] < -1)
                                gridState[rowIdx][colIdx] = -1;
                        }
                        // True only on the tick the cooldown reaches -1, because the next tick
                        // fails the > -1 test, so completion happens exactly once.
                        if (gridState[rowIdx][colIdx] == -1) {
                            if (rowIdx == 0)
                                GameWorld.finishBaseCooldown();
                            else {
                                // Completing rows 1..5 sets this side's kickOffsets bit in
                                // unlockedMask.
                                GameWorld.unlockedMask |= 1 << kickOffsets[GameWorld.playerSide][rowIdx][colIdx];
                            }
                            if (rowIdx != 0) {
                                // The second enqueueSample argument starts at 37 on side 0 and at
                                // 42 otherwise, and falls by one per row: side 0 row 1 gives 37,
                                // side 1 row 5 gives 38.
                                int soundId = 37;
                                if (GameWorld.playerSide == 1)
                                    soundId = 42;
                                Battle.enqueueSample(866, soundId - rowIdx + 1, 50, false);
                            }
                        }
                    }
                }
            }
            // endEffect runs once, on the tick effectTimer drops from 1 to 0; skill 1 in mode 2
            // sets it to 2, so the effect ends after two unpaused ticks.
            if (GameWorld.effectTimer > 0) {
                GameWorld.effectTimer--;
                if (GameWorld.effectTimer == 0)
                    GameWorld.endEffect();
            }
            // A skill reaching 0 queues enqueueSample with 55 + idx, for example 58 for id 3; from
            // mode 4 up these timers are frozen.
            for (int idx = 0; idx < 16; idx++) {
                if (cellTimers[idx] > 0 && mode < 4) {
                    cellTimers[idx]--;
                    if (cellTimers[idx] == 0) {
                        Battle.enqueueSample(864, idx + 55, 50, false);
                    }
                }
            }
            if (cursorX > 0 && mode != 4)
                --cursorX;
        }

        if (lastMode != GameWorld.gold) {
            lastMode = GameWorld.gold;
        }

        // These delays count down even while paused.
        if (delayA > 0)
            --delayA;

        if (delayB > 0)
            --delayB;

        if (delayC > 0)
            --delayC;

        if (delayD > 0)
            --delayD;

        if (GameWorld.alertTimer > 0)
            GameWorld.alertTimer--;

        // Each sample plays when its delay is spent and its condition holds, then reloads the
        // delay, so it repeats no faster than that interval.
        if (delayA <= 0 && (activeFlags & 8) != 0) {
            Battle.enqueueSample(892, -1, 50, false);
            delayA = 4200;
        }
        if (delayB <= 0 && GameWorld.crystals > 3) {
            Battle.enqueueSample(905, -1, 50, false);
            delayB = 2100;
        }

        // True when any row 1 skill has a zero timer; the scan covers the full length of
        // entries[1], not levels[1].
        boolean maxStations = false;
        for (int idx = 0; idx < entries[1].length; ++idx) {
            byte val = entries[1][idx];
            if (cellTimers[val] == 0) {
                maxStations = true;
                break;
            }
        }
        if (delayC <= 0 && maxStations) {
            Battle.enqueueSample(906, -1, 50, false);
            delayC = 3360;
        }

        boolean maxTowers = false;
        // Unit room counts queued units against unitCap; tower room is tested only when units are
        // full and palette.isLeftSide is false.
        if (GameWorld.unitCount + GameWorld.queuedUnits < GameWorld.unitCap) {
            maxTowers = true;
        } else if (!palette.isLeftSide) {
            if (GameWorld.towerCount < GameWorld.towerCap) {
                maxTowers = true;
            }
        }

        if (delayD <= 0 && maxTowers && GameWorld.gold > 1500) {
            Battle.enqueueSample(907, -1, 50, false);
            delayD = 840;
        }

        if (isLocked) {
            if (bannerHeight < 48)
                bannerHeight += 6;
            if (bannerHeight > 48)
                bannerHeight = 48;
        } else {
            if (bannerHeight > 0)
                bannerHeight -= 6;
            if (bannerHeight < 0)
                bannerHeight = 0;
        }

        if (menuCursor > 0)
            menuCursor--;

        // Show the next queued message once the current one has timed out
        if (menuCursor == 0) {
            // A pending priority message is shown before anything in the queue.
            if (lastSlot <= 0) {
                int tabCount = 2;
                int tabIdx = activeTab;
                // Round-robin over the two tabs starting after activeTab; the first tab with a
                // positive duration is shown and then cleared, so each message appears once.
                for (int tab = 0; tab < tabCount; tab++) {
                    ++tabIdx;
                    if (tabIdx >= tabCount)
                        tabIdx = 0;
                    if (queue[tabIdx * 3] > 0) {
                        currentMenu = makeText(queue[tabIdx * 3 + 1], queue[tabIdx * 3 + 2]);
                        menuCursor = queue[tabIdx * 3];
                        queue[tabIdx * 3] = 0;
                        break;
                    }
                }
            } else {
                currentMenu = makeText(nextTargetX, lastPage);
                menuCursor = lastSlot;
                lastSlot = 0;
            }
        }

        if (GameWorld.stageTick < 14) {
            blinkOn = true;
        } else {
            blinkOn = false;
        }

        switch (mode) {
            // Mode 0 runs one frame and then moves straight to mode 1.
            case 0:
                tickFrame();
                setState(1, true);
                break;

            case 1: {
                tickFrame();

                // keyMask becomes 0 when hasPendingAction is false, so the select checks below
                // then test an empty mask.
                int keyMask = 32;
                int keyBit = 0x10000;
                if (!hasPendingAction()) {
                    keyMask = 0;
                }
                if (highlightTimer > 0) {
                    highlightTimer--;
                }

                // A press starts a fresh hold count before deciding whether to center.
                if (Keys.isPressed(keyMask)) {
                    holdCounter = 0;
                    if (dropSpeed < 6) {
                        // Center the camera on the selected unit
                        Actor unit;
                        // unitIdForSlot returns -1 for an empty slot, so both the id and the actor
                        // are checked before use.
                        if (GameWorld.unitIdForSlot(GameWorld.selectedSlot) != -1
                                && (unit = (Unit) GameWorld.getActor(GameWorld.unitIdForSlot(GameWorld.selectedSlot))) != null) {
                            // Puts the unit at mid-view and clamps the corner into the map: a unit
                            // at x 50 with a 240-wide view gives -70, clamped to 0.
                            int camXX = unit.posX - (Game.viewWidth >> 1);
                            int camYY = unit.posY - (Game.viewHeight >> 1);
                            if (camXX < 0)
                                camXX = 0;
                            if (camXX > Rules.mapWidth - Game.viewWidth)
                                camXX = Rules.mapWidth - Game.viewWidth;
                            if (camYY < 0)
                                camYY = 0;
                            if (camYY > Rules.mapHeight - Game.viewHeight)
                                camYY = Rules.mapHeight - Game.viewHeight;
                            Camera.moveTo(camXX, camYY);
                            highlightUnit = GameWorld.selectedSlot;
                            highlightTimer = 28;
                        }

                        hasMoved = true;

                        dropSpeed = 6;
                    } else {
                        dropSpeed = 0;
                    }
                }
                // Holding 256 opens slot picking only for slots up to 3, and takes priority over
                // hold counting.
                if (Keys.isHeld(256)) {
                    if (Player.cursorEnabled && !cancelLock && (activeFlags & 0x20) != 0) {
                        if (GameWorld.selectedSlot <= 3) {
                            if (!GameWorld.actionsLocked && GameWorld.paused)
                                actionFlags |= 0x20;
                            setState(3, true);
                        }
                    }
                } else if (Keys.isHeld(keyMask)) {
                    // holdCounter climbs each held frame. Once past 16 it is reset to 0 when the
                    // cursor is enabled and cancelLock is clear, so a release right after that
                    // reset does not cycle.
                    if (!hasMoved && ++holdCounter > 16) {
                        if (Player.cursorEnabled && !cancelLock) {
                            holdCounter = 0;
                        }
                    }
                } else {
                    if (++dropSpeed > 6)
                        dropSpeed = 6;
                }

                // The release always clears hasMoved and holdCounter, so the next hold starts
                // fresh.
                if (Keys.isReleased(keyMask)) {
                    // Cycle to the next selectable unit slot
                    if (!hasMoved && holdCounter > 0 && hasPendingAction()) {
                        Actor u;
                        // Steps through slots 1..6, wrapping from 7 back to 1, until a slot holds
                        // an actor accepted by canBeTargeted(true); the loop relies on at least
                        // one such slot existing.
                        do {
                            ++GameWorld.selectedSlot;
                            if (GameWorld.selectedSlot >= 7) {
                                GameWorld.selectedSlot = 1;
                            }
                        } while ((u = GameWorld.getActor(GameWorld.unitIdForSlot(GameWorld.selectedSlot))) == null
                                || (u != null && !((Unit) u).canBeTargeted(true)));
                        highlightUnit = GameWorld.selectedSlot;
                        highlightTimer = 28;
                        Player.resetCursor();
                        Player.refreshTarget();
                    }
                    hasMoved = false;
                    holdCounter = 0;
                }

                // Reached only when case 1 did not return early; the checks below may still switch
                // mode through setState.
                Player.update();

                // Either row key opens the action rows, but only when some entry of row 0 or row 1
                // within its levels count is positive.
                if (((Keys.isPressed(0x20000) && (activeFlags & 2) != 0) ||
                        (Keys.isPressed(0x40000) && (activeFlags & 4) != 0))) {
                    // Only a held 0x20000 records bit 2; opening through 0x40000 records nothing.
                    if (!GameWorld.actionsLocked && GameWorld.paused && Keys.isHeld(0x20000)) {
                        actionFlags |= 2;
                    }

                    byte[] rows = entries[0];
                    byte totalRows = levels[0];
                    boolean foundSelected = false;
                    for (int i = 0; i < totalRows; i++) {
                        if (rows[i] > 0) {
                            foundSelected = true;
                            break;
                        }
                    }
                    if (!foundSelected) {
                        byte[] rows2 = entries[1];
                        int totalRows2 = levels[1];
                        for (int i = 0; i < totalRows2; i++) {
                            if (rows2[i] > 0) {
                                foundSelected = true;
                                break;
                            }
                        }
                    }
                    if (foundSelected) {
                        setState(2, true);
                    }
                }

                if (Keys.isPressed(0x00400) && (activeFlags & 8) != 0) {
                    if (!GameWorld.actionsLocked && GameWorld.paused) {
                        actionFlags |= 8;
                    }
                    setState(6, true);
                }

                if (Keys.isPressed(keyBit) && (activeFlags & 0x10) != 0) {
                    if (!GameWorld.actionsLocked && GameWorld.paused) {
                        actionFlags |= 0x10;
                    }
                    setState(7, true);
                }

                // Pause toggle
                if (Keys.isPressed(128) && (activeFlags & 1) != 0
                        && mode != 0x05) {
                    // The first pause taken while unlocked records bit 1 and sets actionsLocked,
                    // so the action bits stop growing after it.
                    if (!GameWorld.actionsLocked && (GameWorld.paused || GameWorld.stageType != 1)) {
                        actionFlags |= 1;
                        GameWorld.actionsLocked = true;
                    }

                    // Time accounting runs before the flag flips: pausing stores the start time,
                    // and unpausing adds the elapsed time to pausedTime.
                    if (!GameWorld.paused) {
                        GameWorld.pauseStart = Keys.currentTime();
                    } else {
                        GameWorld.pausedTime += Keys.currentTime() - GameWorld.pauseStart;
                    }

                    if (GameWorld.paused) {
                        // The pause hint is pushed at most once, on an unpause while
                        // pauseHintPending is set.
                        if (GameWorld.pauseHintPending) {
                            DialogPager.pushEntry(147, 30,
                                    -1, -1, -1, -1, -1,
                                    6, 32, 8, 0, false);
                        }

                        GameWorld.pauseHintPending = false;
                    }

                    GameWorld.paused = !GameWorld.paused;

                    // The break only leaves case 1 early; unpausing zeroes extraCount.
                    if (GameWorld.paused) {
                        if (GameWorld.stageType < 3 || GameWorld.stageType == 6) {
                            extraCount = 42;
                            break;
                        }
                    } else {
                        extraCount = 0;
                    }
                }
            }
                break;

            case 2: {
                tickFrame();
                int keyMask = 0x60000;

                if (Keys.isPressed(0x10000) && (activeFlags & 0x10) != 0) {
                    setState(7, true);
                }
                // Any press of either row key ends the frame. The open row's own key closes the
                // bar and the other row's key switches to it: with row 1 open, 0x20000 sets
                // activeRow to 0 and calls setMode(0).
                if (Keys.isPressed(keyMask)) {
                    if (Keys.isPressed(0x20000) && (activeFlags & 2) != 0) {
                        if (activeRow != 0) {
                            activeRow = 0;
                            setMode(0);
                            return;
                        }
                        Camera.reset(0);
                        setState(1, true);
                        return;
                    }
                    if (Keys.isPressed(0x40000) && (activeFlags & 4) != 0) {
                        if (activeRow != 1) {
                            activeRow = 1;
                            setMode(0);
                            return;
                        }
                        Camera.reset(0);
                        setState(1, true);
                    }
                    return;
                }

                // The shortcuts run only outside sub-states 2 to 5, so placing, aiming and
                // ordering cannot be cut short by them.
                if (currentState != 5 && currentState != 2 && currentState != 3 && currentState != 4) {
                    if (Keys.isPressed(2052)) {
                        shiftSelection(-1);
                        setMode(0);
                    } else if (Keys.isPressed(8200)) {
                        shiftSelection(1);
                        setMode(0);
                    }

                    // Releasing 32 or pressing a row key closes the bar, and clears buildHint
                    // while paused.
                    if (Keys.isReleased(32) || Keys.isPressed(keyMask)) {
                        Camera.reset(0);
                        setState(1, true);
                        if (GameWorld.paused) {
                            GameWorld.buildHint = false;
                        }
                        return;
                    }

                    if (Keys.isHeld(1024) && (activeFlags & 8) != 0) {
                        setState(6, true);
                        return;
                    }
                }

                byte[] rows = entries[activeRow];
                switch (currentState) {
                    case 0:
                        // Cursor moves clear baseY so an earlier refusal mark does not linger.
                        if (Keys.isReleased(513)) {
                            Keys.consume(1);
                            advanceCursor(activeRow, -1);
                            baseY = 0;
                            return;
                        }
                        if (Keys.isReleased(32770)) {
                            Keys.consume(1);
                            advanceCursor(activeRow, 1);
                            baseY = 0;
                            return;
                        }
                        if (Keys.isReleased(4112)) {
                            Keys.consume(1);
                            // Confirm does nothing without a selection or for ids of 50 or more.
                            if (cursorPos[activeRow] != -1 && rows[cursorPos[activeRow]] < 50) {
                                if (activeRow == 0) {
                                    // Refuses a tower at the tower cap or a unit at the unit cap
                                    // and marks baseY.
                                    if (cursorPos[activeRow] < activeCount && GameWorld.towerCount >= GameWorld.towerCap
                                            || cursorPos[activeRow] >= activeCount
                                                    && GameWorld.unitCount >= GameWorld.unitCap) {
                                        baseY = 28;
                                        return;
                                    }
                                    if (cursorPos[activeRow] < activeCount
                                            && GameWorld.towerCount < GameWorld.towerCap) {
                                        byte towerId = entries[activeRow][cursorPos[activeRow]];
                                        // towerCost with 15 is the price checked here and charged
                                        // again on placement in sub-state 2.
                                        int cost = GameWorld.towerCost(towerId, 15);
                                        if (cost > GameWorld.gold) {
                                            baseY = 28;
                                            return;
                                        }
                                        // Choosing tower type 0 clears buildHint.
                                        if (GameWorld.buildHint && entries[activeRow][cursorPos[activeRow]] == 0) {
                                            GameWorld.buildHint = false;
                                        }
                                        // Only the type is stored here; placement happens later,
                                        // in sub-state 2.
                                        focusIndex = towerId;
                                        setMode(2);
                                        return;
                                    }
                                    // A count of exactly 10 passes this test but fails the < 10
                                    // test below and is refused; above 10 nothing happens.
                                    if (GameWorld.unitCounts[0][entries[activeRow][cursorPos[activeRow]]] <= 10
                                            && GameWorld.unitCount < GameWorld.unitCap) {
                                        int unitCost = GameWorld.unitCost(entries[activeRow][cursorPos[activeRow]], 10);
                                        if (unitCost <= GameWorld.gold
                                                && GameWorld.unitCounts[0][entries[activeRow][cursorPos[activeRow]]] < 10) {
                                            // If an active tutorial step of kind 1,5 names a
                                            // different unit type, the choice is ignored without
                                            // any refusal mark.
                                            boolean bug_compulink = false;
                                            for (int i = 0; i < 8; i++) {
                                                if (TutorialManager.tutorialSlots[i][0] == 1
                                                        && TutorialManager.tutorialSlots[i][1] == 5) {
                                                    if (TutorialManager.tutorialSlots[i][6] != entries[activeRow][cursorPos[activeRow]]) {
                                                        bug_compulink = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (bug_compulink)
                                                return;

                                            setMode(1);
                                            return;
                                        }
                                        baseY = 28;
                                        return;
                                    }
                                    break;
                                }
                                // Row 1 entries act only when their cooldown is 0; the id is kept
                                // in level2 for sub-state 3.
                                if (activeRow == 1 && cellTimers[rows[cursorPos[activeRow]]] == 0) {
                                    // Skills 6, 8, 4, 1 and 12 act at once, 15 becomes a support
                                    // tower placement with focusIndex 6, and every other id goes
                                    // on to aiming.
                                    if ((level2 = entries[activeRow][cursorPos[activeRow]]) == 6) {
                                        GameWorld.useSkill6(0);
                                        return;
                                    }
                                    if (level2 == 8) {
                                        GameWorld.useSkill8();
                                        return;
                                    }
                                    if (level2 == 4) {
                                        GameWorld.useSkill4(0);
                                        clearChannelBit(activeRow, 4);
                                        return;
                                    }
                                    if (level2 == 1) {
                                        GameWorld.effectTimer = 2;
                                        GameWorld.startSkillCooldown(0, 1);
                                        setState(1, true);
                                        return;
                                    }
                                    if (level2 == 12) {
                                        GameWorld.useSkill12(0);
                                        return;
                                    }
                                    if (level2 == 15) {
                                        focusIndex = 6;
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
                        int destA;
                        // The decrement and the focus share one test, so the camera focuses
                        // exactly once, 14 frames after the last rally change.
                        if (--pulseCounter == 0 && (destA = GameWorld.unitIdForSlot(frameStep)) != -1) {
                            Camera.focusOn(destA);
                        }

                        // A tutorial step may force the rally point
                        int destB = -1;
                        // A tutorial step of kind 1,5 whose unit type matches the selection and
                        // whose forced value is positive pins frameStep. The last matching step
                        // wins, and it is reapplied after every key so the arrows cannot move it.
                        for (int n = 0; n < 8; n++) {
                            if (TutorialManager.tutorialSlots[n][0] == 1
                                    && TutorialManager.tutorialSlots[n][1] == 5) {
                                int forced = TutorialManager.tutorialSlots[n][8];
                                int unitType = TutorialManager.tutorialSlots[n][6];
                                if (unitType == entries[activeRow][cursorPos[activeRow]] && forced > 0) {
                                    destB = forced;
                                }
                            }
                        }
                        if (destB >= 0) {
                            frameStep = destB;
                        }
                        // Left and right keep frameStep within 1..3 and restart the 14-frame focus
                        // delay.
                        if (Keys.isReleased(513)) {
                            if (frameStep > 1)
                                --frameStep;
                            pulseCounter = 14;
                            if (destB >= 0) {
                                frameStep = destB;
                                return;
                            }
                        } else {
                            if (Keys.isReleased(32770)) {
                                if (frameStep < 3)
                                    ++frameStep;
                                if (destB >= 0) {
                                    frameStep = destB;
                                }
                                pulseCounter = 14;
                                return;
                            }
                            if (Keys.isReleased(4112)) {
                                if (destB >= 0)
                                    frameStep = destB;
                                byte slotIdxA = cursorPos[activeRow];
                                int unitCost;
                                // Only row 0 queues units, and cost and the under-10 count are
                                // checked again because gold may have changed while the step was
                                // picked.
                                if (activeRow == 0
                                        && ((unitCost = GameWorld.unitCost(entries[activeRow][slotIdxA], 10)) <= GameWorld.gold
                                                && GameWorld.unitCounts[0][entries[activeRow][slotIdxA]] < 10)) {
                                    // The cap includes units already queued; when it is full,
                                    // enqueueSample(908) plays instead.
                                    if (GameWorld.unitCount + GameWorld.queuedUnits >= GameWorld.unitCap) {
                                        Battle.enqueueSample(908, -1, 50, false);
                                    } else {
                                        // queueUnit receives the cost checked above and the rally
                                        // step; delayD reloads so the 907 sample waits.
                                        GameWorld.queueUnit(entries[activeRow][slotIdxA], 0, unitCost, frameStep);
                                        delayD = 840;
                                    }
                                }

                                // Confirm leaves this step through setMode(0) whether or not a
                                // unit was queued.
                                setMode(0);
                                Keys.consume(1);
                            }
                        }
                        return;
                    }

                    case 2:
                        if (Keys.isReleased(32)) {
                            setMode(0);
                            return;
                        }
                        if (Keys.isReleased(4112)) {
                            boolean creationSuccess;

                            // Placement fails at the tower cap, or when isAreaClear rejects the
                            // cursor position, which also plays enqueueSample(142); on failure
                            // placement stays open.
                            if (GameWorld.towerCount >= GameWorld.towerCap) {
                                creationSuccess = false;
                            } else {
                                int mx = Player.cursorX;
                                int my = Player.cursorY;

                                if (!isAreaClear(mx, my)) {
                                    Battle.enqueueSample(142, -1, 50, false);
                                    creationSuccess = false;
                                } else {
                                    Projectile plant;
                                    // Type 6 is placed through the call with false, every other
                                    // type with true.
                                    if (focusIndex == 6)
                                        plant = GameWorld.placeTower(false, focusIndex, mx, my, 0, GameWorld.playerSide);
                                    else
                                        plant = GameWorld.placeTower(true, focusIndex, mx, my, 0, GameWorld.playerSide);

                                    // The cost is charged to whichever owner placeTower assigned,
                                    // and that owner's towersBuilt count rises.
                                    if (plant != null) {
                                        if (plant.owner == 0) {
                                            GameWorld.gold -= GameWorld.towerCost(focusIndex, 15);
                                            GameWorld.towersBuilt[0]++;
                                        } else if (plant.owner == 1) {
                                            GameWorld.enemyGold -= GameWorld.towerCost(focusIndex, 15);
                                            GameWorld.towersBuilt[1]++;
                                        }

                                        // Only one support tower is kept
                                        if (focusIndex == 6) {
                                            // An existing supportTowers[0] is removed first; the
                                            // new one is stored under its owner and the skill 15
                                            // cooldown starts.
                                            if (GameWorld.supportTowers[0] != null) {
                                                GameWorld.removeTower(GameWorld.supportTowers[0]);
                                            }
                                            GameWorld.supportTowers[plant.owner] = plant;
                                            GameWorld.startSkillCooldown(plant.owner, 15);
                                        }
                                    }

                                    // Set whenever the area was clear, whatever placeTower
                                    // returned.
                                    creationSuccess = true;
                                }
                            }
                            if (creationSuccess) {
                                setMode(0);
                            }

                            Keys.consume(1);
                        } else if (Keys.isHeld(1024)
                                && (activeFlags & 8) != 0) {
                            setState(6, true);
                            return;
                        }

                        // Cursor movement runs on every placement frame that does not return
                        // first.
                        Player.moveCursor();
                        return;

                    case 3:
                        if (Keys.isReleased(32)) {
                            setMode(0);
                            return;
                        }
                        if (Keys.isReleased(4112)) {
                            // While cursorState is 2, confirm does nothing.
                            if (Player.cursorState() == 2) {
                                return;
                            }
                            // Each id calls its GameWorld action at the cursor; ids without a case
                            // still go through the steps after the switch.
                            switch (level2) {
                                case 0:
                                    GameWorld.useSkill0At(0, Player.cursorX, Player.cursorY);
                                    break;
                                case 2:
                                    GameWorld.useSkill2At(0, Player.cursorX, Player.cursorY);
                                    break;
                                case 3:
                                    GameWorld.useSkill3At(0, Player.cursorX, Player.cursorY);
                                    break;
                                case 4:
                                    GameWorld.useSkill4(0);
                                    break;
                                case 5:
                                    GameWorld.useSkill5At(0, Player.cursorX, Player.cursorY);
                                    break;
                                case 7:
                                    GameWorld.useSkill7At(0, Player.cursorX, Player.cursorY);
                                    break;
                                case 9:
                                    GameWorld.useSkill9At(0, Player.cursorX, Player.cursorY);
                                    break;
                                case 10:
                                    GameWorld.useSkill10At(0, Player.cursorX, Player.cursorY);
                                    break;
                                case 11:
                                    GameWorld.useSkill11At(0, Player.cursorX, Player.cursorY);
                                    break;
                                case 13: {
                                    // Skill 13 orders the actor under Player.targetId and starts
                                    // its cooldown here.
                                    Actor g = GameWorld.getActor(Player.targetId);
                                    ((Unit) g).attackNearest();
                                    GameWorld.startSkillCooldown(0, 13);
                                    break;
                                }
                                case 14:
                                    GameWorld.useSkill14(0);
                                    break;
                                default:
                                    break;
                            }
                            // After any confirmed aim, delayC reloads so the 906 sample waits, and
                            // control returns to state 1.
                            Keys.consume(2);
                            delayC = 3360;
                            setState(1, true);
                        } else if (Keys.isHeld(1024) && (activeFlags & 8) != 0) {
                            setState(6, true);
                            return;
                        }

                        Player.moveCursor();
                        Player.updateTarget();
                        return;

                    case 5: {
                        if (Keys.isReleased(32)) {
                            setMode(0);
                            return;
                        }
                        Actor g2;
                        // Confirm orders only a targeted actor whose mode is 6.
                        if (Keys.isReleased(4112) && (g2 = GameWorld.getActor(Player.targetId)) != null && g2.mode == 6) {
                            ((Projectile) g2).setAction(4);
                        }
                        Player.moveCursor();
                        Player.updateTarget();
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            case 3:
                tickFrame();

                // Cancel restores flagBits as the selected slot.
                if (Keys.isPressed(32)) {
                    GameWorld.selectedSlot = flagBits;
                    setState(1, true);
                    Keys.consume(1);
                } else if (Keys.isPressed(513)) {
                    // Slot picking here is limited to 1..3.
                    if (GameWorld.selectedSlot > 1) {
                        --GameWorld.selectedSlot;
                    }
                } else if (Keys.isPressed(32770)) {
                    if (GameWorld.selectedSlot < 3) {
                        ++GameWorld.selectedSlot;
                    }
                } else if (Keys.isReleased(4112)) {
                    // An active tutorial step of kind 1,13 requires its slot value, and any other
                    // confirm is ignored.
                    for (int i = 0; i < 8; i++) {
                        if (TutorialManager.tutorialSlots[i][0] == 1
                                && TutorialManager.tutorialSlots[i][1] == 13) {
                            if (TutorialManager.tutorialSlots[i][8] != GameWorld.selectedSlot) {
                                return;
                            }
                        }
                    }
                    // applySlot runs on the picked slot before selectedSlot is restored to
                    // flagBits.
                    highlightUnit = GameWorld.selectedSlot;
                    Player.applySlot();
                    GameWorld.selectedSlot = flagBits;
                    setState(1, true);
                    Keys.consume(1);
                    highlightTimer = 28;
                }
                break;

            case 4:
                tickFrame();
                // Mode 4 hands each frame to DialogPager.
                DialogPager.update();
                break;

            case 5:
                // Mode 5 forces the game out of pause every frame.
                if (GameWorld.paused) {
                    GameWorld.paused = false;
                }
                // Exit needs the stage over, no transition running and the font fade finished.
                if (Keys.isPressed(32) && GameWorld.stageOver && GameWorld.transitionTimer == 0
                        && Fonts.fadeTimer <= 0) {
                    GameWorld.exitStage();
                    return;
                }
                break;

            case 6: {
                // The pre-increment and modulo keep animFrame in 0..41, so the redraw below fires
                // at 0, 14 and 28 or whenever active is set.
                animFrame = ++animFrame % 42;
                // resetMask covers bits 8..16, which are 128 << n for n 1..9, the keys tested in
                // the number loop.
                int resetMask = 0x1FF00;
                int selectMask = 0x60000;

                if (active || animFrame % 14 == 0) {
                    active = false;
                    Rules.redraw(false);
                }

                frameIndex = ++frameIndex % 8;

                // A positive countdown blocks its timer; once it reaches 0, the timer for the
                // current phase is cut by 3 and reloads the countdown with 28 when spent.
                if (chosenLevel > 0) {
                    --chosenLevel;
                } else if (flagA) {
                    if (phase == 1) {
                        if ((comboTimer -= 3) <= 0) {
                            chosenLevel = 28;
                            comboTimer = 0;
                        }
                    } else if (phase == 2 && (countdown2A -= 3) <= 0) {
                        chosenLevel = 28;
                        countdown2A = 0;
                    }
                }

                if (bonusCount > 0) {
                    --bonusCount;
                } else if (flagB) {
                    if (phase == 1) {
                        if ((countdown1B -= 3) <= 0) {
                            bonusCount = 28;
                            countdown1B = 0;
                        }
                    } else if (phase == 2 && (countdown2B -= 3) <= 0) {
                        bonusCount = 28;
                        countdown2B = 0;
                    }
                }

                if (!highlightEnabled) {
                    // Leaves mode 6 when dirty is set or 524320 is released; otherwise it takes
                    // the page change, row bar or number key path.
                    if (!dirty && !Keys.isReleased(524320)) {
                        if (resetRequested) {
                            // A page change reloads both countdowns and zeroes all phase timers
                            // and flags.
                            phase++;
                            chosenLevel = 28;
                            bonusCount = 28;
                            comboTimer = 0;
                            countdown1B = 0;
                            countdown2A = 0;
                            countdown2B = 0;
                            flagA = false;
                            flagB = false;

                            // While paused and unlocked, a page change either clears mapHintShown
                            // or, when a hint is pending, arms pendingSave with 14 and consumes
                            // the hint.
                            if (!GameWorld.actionsLocked && GameWorld.paused && !GameWorld.mapHintPending) {
                                GameWorld.mapHintShown = false;
                            }

                            if (!GameWorld.actionsLocked && GameWorld.paused && GameWorld.mapHintPending) {
                                pendingSave = true;
                                inputTimeout = 14;
                                GameWorld.mapHintPending = false;
                            }

                            // Phase 2 is skipped when no entry qualifies
                            if (phase == 2) {
                                // Counts qualifying SpatialGrid entries among the first 10 indices
                                // and stops once 2 are found; the wrap below turns 3 into 0.
                                int count = 0;
                                for (int idx = 0; idx < 10 && count < 2; ++idx) {
                                    if (SpatialGrid.hasEntry(idx) && SpatialGrid.valueAt(idx, 8) == 1) {
                                        ++count;
                                    }
                                }
                                if (count == 0) {
                                    ++phase;
                                }
                            }

                            if (phase >= 3) {
                                phase = 0;
                            }

                            // Blocks the calling thread for 300 ms after a page change; any
                            // exception from the sleep is ignored.
                            try {
                                Thread.sleep(300L);
                            } catch (Exception ex) {
                            }

                            resetRequested = false;
                        } else if (Keys.isPressed(selectMask) && (activeFlags & 2) != 0) {
                            // Same row check as in mode 1, but only the row key enabled by bit 2
                            // is honored here.
                            byte[] rows = entries[0];
                            byte totalRows = levels[0];
                            boolean foundSelected = false;
                            for (int idx = 0; idx < totalRows; idx++) {
                                if (rows[idx] > 0) {
                                    foundSelected = true;
                                    break;
                                }
                            }
                            if (!foundSelected) {
                                byte[] rows2 = entries[1];
                                int totalRows2 = levels[1];
                                for (int idx = 0; idx < totalRows2; idx++) {
                                    if (rows2[idx] > 0) {
                                        foundSelected = true;
                                        break;
                                    }
                                }
                            }
                            if (foundSelected) {
                                setState(2, true);
                            }
                        } else if (Keys.isPressed(resetMask)) {
                            // A number key while paused and unlocked drops any pending hint state.
                            if (!GameWorld.actionsLocked && GameWorld.paused) {
                                pendingSave = false;
                                inputTimeout = 0;
                                GameWorld.mapHintPending = false;
                                GameWorld.mapHintShown = false;
                            }

                            // Number keys 1-9 pick a ninth of the map
                            frameCount = -1;
                            // frameCount takes the lowest pressed n, and an n of 0 picks no area.
                            for (int n = 0; n < 10; n++) {
                                if (Keys.isPressed(128 << n)) {
                                    frameCount = (byte) n;
                                    break;
                                }
                            }

                            if (frameCount >= 1) {
                                // Key 1 is the top-left ninth, and the keys run left to right,
                                // then top to bottom. Trace: key 4 on a 900 by 600 map gives x
                                // 0..300 and y 200..400, with center 150,300.
                                switch (frameCount) {
                                    case 1:
                                        minX = 0;
                                        minY = 0;
                                        maxX = Rules.mapWidth / 3;
                                        dirtyCount = Rules.mapHeight / 3;
                                        break;
                                    case 2:
                                        minX = Rules.mapWidth / 3;
                                        minY = 0;
                                        maxX = Rules.mapWidth * 2 / 3;
                                        dirtyCount = Rules.mapHeight / 3;
                                        break;
                                    case 3:
                                        minX = Rules.mapWidth * 2 / 3;
                                        minY = 0;
                                        maxX = Rules.mapWidth;
                                        dirtyCount = Rules.mapHeight / 3;
                                        break;
                                    case 4:
                                        minX = 0;
                                        minY = Rules.mapHeight / 3;
                                        maxX = Rules.mapWidth / 3;
                                        dirtyCount = Rules.mapHeight * 2 / 3;
                                        break;
                                    case 5:
                                        minX = Rules.mapWidth / 3;
                                        minY = Rules.mapHeight / 3;
                                        maxX = Rules.mapWidth * 2 / 3;
                                        dirtyCount = Rules.mapHeight * 2 / 3;
                                        break;
                                    case 6:
                                        minX = Rules.mapWidth * 2 / 3;
                                        minY = Rules.mapHeight / 3;
                                        maxX = Rules.mapWidth;
                                        dirtyCount = Rules.mapHeight * 2 / 3;
                                        break;
                                    case 7:
                                        minX = 0;
                                        minY = Rules.mapHeight * 2 / 3;
                                        maxX = Rules.mapWidth / 3;
                                        dirtyCount = Rules.mapHeight;
                                        break;
                                    case 8:
                                        minX = Rules.mapWidth / 3;
                                        minY = Rules.mapHeight * 2 / 3;
                                        maxX = Rules.mapWidth * 2 / 3;
                                        dirtyCount = Rules.mapHeight;
                                        break;
                                    case 9:
                                        minX = Rules.mapWidth * 2 / 3;
                                        minY = Rules.mapHeight * 2 / 3;
                                        maxX = Rules.mapWidth;
                                        dirtyCount = Rules.mapHeight;
                                        break;
                                    default:
                                        break;
                                }

                                // The area center is the fallback target.
                                cursorX2 = (maxX + minX) / 2;
                                bitMaskA = (dirtyCount + minY) / 2;

                                // Pick the best unit in the area, lower num means higher priority
                                int targetId = -1;
                                // num ranks the classes: 1 an enemy unit in state 3, 2 any other
                                // enemy unit, 6 and 7 the same for own units, 3, 4 and 8 the
                                // objects scanned later, and 9 nothing found. Within a class,
                                // lower health wins, and equal health goes to the higher order.
                                short minStrength = 10000;
                                int xx = -1;
                                int num = 9;
                                for (int n = 0; n < 64; n++) {
                                    // Only units at least 40 percent on view and inside the ninth
                                    // are considered.
                                    if (GameWorld.actorActive[n] == 1
                                            && GameWorld.visiblePercent(((Unit) GameWorld.actors[n]).getFrameBounds()) >= 40
                                            && ((Unit) GameWorld.actors[n]).posX >= minX
                                            && ((Unit) GameWorld.actors[n]).posX <= maxX
                                            && ((Unit) GameWorld.actors[n]).posY >= minY
                                            && ((Unit) GameWorld.actors[n]).posY <= dirtyCount) {

                                        if (((Unit) GameWorld.actors[n]).owner == 1) {
                                            if (((Unit) GameWorld.actors[n]).state == 3
                                                    && (num == 1 && (minStrength == ((Unit) GameWorld.actors[n]).health
                                                            && xx < ((Unit) GameWorld.actors[n]).order
                                                            || minStrength > ((Unit) GameWorld.actors[n]).health)
                                                            || num > 1)) {
                                                num = 1;
                                                targetId = n;
                                                minStrength = ((Unit) GameWorld.actors[n]).health;
                                                xx = ((Unit) GameWorld.actors[n]).order;
                                            } else if (num > 2
                                                    || (num == 2 && (minStrength == ((Unit) GameWorld.actors[n]).health
                                                            && xx < ((Unit) GameWorld.actors[n]).order
                                                            || minStrength > ((Unit) GameWorld.actors[n]).health))) {
                                                num = 2;
                                                targetId = n;
                                                minStrength = ((Unit) GameWorld.actors[n]).health;
                                                xx = ((Unit) GameWorld.actors[n]).order;
                                            }
                                        } else if (((Unit) GameWorld.actors[n]).owner == 0) {
                                            if (((Unit) GameWorld.actors[n]).state == 3
                                                    && (num == 6 && (minStrength == ((Unit) GameWorld.actors[n]).health
                                                            && xx < ((Unit) GameWorld.actors[n]).order
                                                            || minStrength > ((Unit) GameWorld.actors[n]).health)
                                                            || num > 6)) {
                                                num = 6;
                                                targetId = n;
                                                minStrength = ((Unit) GameWorld.actors[n]).health;
                                                xx = ((Unit) GameWorld.actors[n]).order;
                                            } else if (num > 7
                                                    || (num == 7 && (minStrength == ((Unit) GameWorld.actors[n]).health
                                                            && xx < ((Unit) GameWorld.actors[n]).order
                                                            || minStrength > ((Unit) GameWorld.actors[n]).health))) {
                                                num = 7;
                                                targetId = n;
                                                minStrength = ((Unit) GameWorld.actors[n]).health;
                                                xx = ((Unit) GameWorld.actors[n]).order;
                                            }
                                        }
                                    }
                                }

                                // A num of 1 or 2 means an enemy unit was the last pick.
                                // Otherwise, among mode 13 objects in slots 160..445 with
                                // params[0] of 0 or 3, params[1] of 1 ranks 3 and 2 ranks 4, above
                                // own units; any other params[0] ranks 8, below them.
                                if (num <= 2) {
                                    cursorX2 = GameWorld.actors[targetId].posX;
                                    bitMaskA = GameWorld.actors[targetId].posY;
                                } else {
                                    for (int n = 160; n < 446; n++) {
                                        if (GameWorld.actorActive[n] == 1
                                                && GameWorld.actors[n].mode == 13
                                                && GameWorld.actors[n].posX >= minX
                                                && GameWorld.actors[n].posX <= maxX
                                                && GameWorld.actors[n].posY >= minY
                                                && GameWorld.actors[n].posY <= dirtyCount) {
                                            if (GameWorld.actors[n].params[0] != 0
                                                    && GameWorld.actors[n].params[0] != 3) {
                                                if (num > 8) {
                                                    targetId = n;
                                                    num = 8;
                                                }
                                            } else if (GameWorld.actors[n].params[1] == 1 && num > 3) {
                                                targetId = n;
                                                num = 3;
                                            } else if (GameWorld.actors[n].params[1] == 2 && num > 4) {
                                                targetId = n;
                                                num = 4;
                                            } else if (GameWorld.actors[n].params[1] == 2 && num > 5) {
                                                targetId = n;
                                                num = 5;
                                            }
                                        }
                                    }
                                    // A num below 9 means something was found; otherwise the area
                                    // center stays.
                                    if (num < 9) {
                                        cursorX2 = GameWorld.actors[targetId].posX;
                                        bitMaskA = GameWorld.actors[targetId].posY;
                                    }
                                }
                            }

                            // A jump needs both coordinates set; the camera then moves six frames
                            // later.
                            if (cursorX2 != -1 && bitMaskA != -1) {
                                highlightEnabled = true;
                                maxSlots = 6;
                            }
                        }
                    } else {
                        // Leaving mode 6 also clears the hint state while paused.
                        setState(1, true);
                        if (GameWorld.paused) {
                            pendingSave = false;
                            inputTimeout = 0;
                            GameWorld.mapHintPending = false;
                            GameWorld.mapHintShown = false;
                        }
                    }
                }

                // Places the target at mid-view without clamping, returns to state 1 and clears
                // the jump. Trace: target 150,300 with a 240 by 320 view puts the corner at
                // 30,140.
                if (maxSlots <= 0 && highlightEnabled) {
                    Camera.moveTo(cursorX2 - Game.viewWidth / 2, bitMaskA - Game.viewHeight / 2);
                    setState(1, true);
                    highlightEnabled = false;
                    frameCount = -1;
                    break;
                }
                if (maxSlots > 0) {
                    --maxSlots;
                }

                break;
            }

            case 7:
                // The row bar opens from here as in mode 6.
                if (Keys.isPressed(0x60000) && (activeFlags & 2) != 0) {
                    byte[] rows = entries[0];
                    byte totalRows = levels[0];
                    boolean foundSelected = false;
                    for (int idx = 0; idx < totalRows; idx++) {
                        if (rows[idx] > 0) {
                            foundSelected = true;
                            break;
                        }
                    }
                    if (!foundSelected) {
                        byte[] rows2 = entries[1];
                        int totalRows2 = levels[1];
                        for (int idx = 0; idx < totalRows2; idx++) {
                            if (rows2[idx] > 0) {
                                foundSelected = true;
                                break;
                            }
                        }
                    }
                    if (foundSelected) {
                        setState(2, true);
                    }
                }
                // Holding 1024 switches to the map, and clears upgradeHintShown while paused.
                if (Keys.isHeld(1024) && (activeFlags & 8) != 0) {
                    setState(6, true);
                    if (GameWorld.paused) {
                        GameWorld.upgradeHintShown = false;
                    }
                    break;
                }

                blinkTick += 3;
                // A press of 524320 or 65536 skips this block and closes the menu through the
                // lines after it.
                if (!Keys.isPressed(524320) && !Keys.isPressed(65536)) {
                    // Confirm moves to mode 8 to buy the selected upgrade.
                    if (Keys.isPressed(4112)) {
                        setState(8, true);
                        break;
                    }
                    if (Keys.isPressed(513)) {
                        if (pageIndex > 0) {
                            byte k = 0;
                            // With the selection below the top, bonusScore steps back to the
                            // nearest enabled row or to 0, and pageIndex drops by one. Trace for
                            // side 0: moving back from 3 tests step 2 through navTable[0][0][4].
                            do {
                                if (--bonusScore > 0)
                                    k = navTable[0][GameWorld.playerSide][3 + bonusScore - 1];
                            } while (bonusScore > 0 && (channelMasks[0] & (1 << k)) == 0);

                            --pageIndex;
                            break;
                        }
                        // At the top, the window scrolls back to the nearest enabled earlier row,
                        // which also becomes the selection; if none is found, all three return to
                        // 0.
                        if (bannerStep > 0) {
                            if (bannerStep - 1 > 0) {
                                for (int step = bannerStep - 1; step > 0; step--) {
                                    byte k = navTable[0][GameWorld.playerSide][step + 3 - 1];
                                    if ((channelMasks[0] & (1 << k)) != 0) {
                                        bannerStep = step;
                                        pageIndex = 0;
                                        bonusScore = step;
                                        return;
                                    }
                                    if (step == 1) {
                                        bannerStep = 0;
                                        pageIndex = 0;
                                        bonusScore = 0;
                                    }
                                }
                                break;
                            }
                            bannerStep = 0;
                            pageIndex = 0;
                            bonusScore = 0;
                            break;
                        }
                    } else {
                        if (Keys.isPressed(32770)) {
                            // Below place 3, the selection jumps to the next enabled row and
                            // pageIndex grows. At place 3 the selection still moves, and
                            // bannerStep moves to the first enabled row after it and before the
                            // new selection, if there is one.
                            if (pageIndex < 3) {
                                for (int step = bonusScore + 1; step < 6; step++) {
                                    byte k = navTable[0][GameWorld.playerSide][step + 3 - 1];
                                    if ((channelMasks[0] & (1 << k)) != 0) {
                                        bonusScore = step;
                                        ++pageIndex;
                                        return;
                                    }
                                }
                                break;
                            }
                            for (int step = bonusScore + 1; step < 6; step++) {
                                byte k = navTable[0][GameWorld.playerSide][step + 3 - 1];
                                if ((channelMasks[0] & (1 << k)) != 0) {
                                    bonusScore = step;
                                    for (int inner = bannerStep + 1; inner < step; inner++) {
                                        byte k2 = navTable[0][GameWorld.playerSide][inner + 3 - 1];
                                        if ((channelMasks[0] & (1 << k2)) != 0) {
                                            bannerStep = inner;
                                            return;
                                        }
                                    }
                                    return;
                                }
                            }
                            break;
                        }
                        // Left picks column 0 and right picks column 1.
                        if (Keys.isPressed(2052)) {
                            col = 0;
                            break;
                        }
                        if (Keys.isPressed(8200)) {
                            col = 1;
                        }
                    }
                    break;
                }
                setState(1, true);
                if (GameWorld.paused) {
                    GameWorld.upgradeHintShown = false;
                }
                break;

            case 8:
                if (Keys.isPressed(0x60000) && (activeFlags & 2) != 0) {
                    byte[] rows = entries[0];
                    byte totalRows = levels[0];
                    boolean foundSelected = false;
                    for (int idx = 0; idx < totalRows; idx++) {
                        if (rows[idx] > 0) {
                            foundSelected = true;
                            break;
                        }
                    }
                    if (!foundSelected) {
                        byte[] rows2 = entries[1];
                        int totalRows2 = levels[1];
                        for (int idx = 0; idx < totalRows2; idx++) {
                            if (rows2[idx] > 0) {
                                foundSelected = true;
                                break;
                            }
                        }
                    }
                    if (foundSelected) {
                        setState(2, true);
                    }
                }
                // Pressing 1024 jumps to the map, and pressing 524320 returns to browsing.
                if (Keys.isPressed(1024) && (activeFlags & 8) != 0) {
                    setState(6, true);
                    break;
                }
                if (Keys.isPressed(524320)) {
                    setState(7, true);
                    break;
                }
                if (Keys.isPressed(4112)) {
                    // The base row has fixed prices: column 0 costs 1000 gold and 3 crystals and
                    // needs techLevel 0 or more, column 1 costs 3500 and 5 and needs techLevel 1
                    // or more.
                    if (bannerStep == 0 && pageIndex == 0) {
                        if (GameWorld.techLevel >= col && gridState[bannerStep + pageIndex][col] != -3
                                && gridState[bannerStep + pageIndex][col] < -1
                                && (col != 0 || GameWorld.gold >= 1000)
                                && (col != 1 || GameWorld.gold >= 3500)
                                && (col != 0 || GameWorld.crystals >= 3)
                                && (col != 1 || GameWorld.crystals >= 5)) {
                            if (col == 0) {
                                GameWorld.gold -= 1000;
                                GameWorld.crystals -= 3;
                                // The cooldown written to row bonusScore is gold plus crystals, so
                                // 1003 runs 251 ticks and 3505 runs 877.
                                gridState[bonusScore][col] = 1003;
                            } else {
                                GameWorld.gold -= 3500;
                                GameWorld.crystals -= 5;
                                gridState[bonusScore][col] = 3505;
                            }

                            delayB = 2100;
                            setState(7, true);
                        }
                        break;
                    }

                    int slot = 5 - highScore % 5;
                    // Other rows use the row from highScore and a strict techLevel test.
                    if (GameWorld.techLevel > col && gridState[slot][col] != -3 && gridState[slot][col] < -1) {
                        // Both prices come from upgradeCost, with 0 for gold and 1 for crystals,
                        // and the stored cooldown is their sum, as in the base row.
                        if (GameWorld.upgradeCost(kickOffsets[GameWorld.playerSide][slot][col], 0) <= GameWorld.gold
                                && GameWorld.upgradeCost(kickOffsets[GameWorld.playerSide][slot][col], 1) <= GameWorld.crystals) {
                            GameWorld.gold -= GameWorld.upgradeCost(kickOffsets[GameWorld.playerSide][slot][col], 0);
                            GameWorld.crystals -= GameWorld.upgradeCost(kickOffsets[GameWorld.playerSide][slot][col], 1);
                            gridState[slot][col] = GameWorld.upgradeCost(kickOffsets[GameWorld.playerSide][slot][col], 0)
                                    + GameWorld.upgradeCost(kickOffsets[GameWorld.playerSide][slot][col], 1);

                            // A purchase reloads delayB and goes back to browsing.
                            delayB = 2100;
                            setState(7, true);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

}
