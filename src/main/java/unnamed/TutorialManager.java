/*
 * Runs a pool of eight tutorial prompts, each stored as a row of 25 ints in tutorialSlots. Column
 * 0 marks a row active, column 1 picks the prompt type and column 2 holds the key that
 * cancelByTarget matches. The start methods claim the lowest free row through findFreeSlot and
 * fill the columns their type reads; when all eight rows are busy they do nothing. updateSlots
 * advances every active row once per call: it queues messages through DialogPager, watches
 * GameWorld, Battle and Player state, and clears column 0 when the awaited action happens.
 * paintSlots draws each active row's hint onto a Canvas, blinking off column 5, which updateSlots
 * cycles; initSlots must run before any other method, since all of them index tutorialSlots.
 */
package unnamed;

public final class TutorialManager implements LayoutConstants {
    /**
     * Scratch output for Font.wrapText when the type 11 prompt lays out its caption; it is
     * rewritten on every such paint.
     */
    private static short[] buffer = new short[128];
    /**
     * One row per prompt, allocated by initSlots as 8 rows of 25 ints. Column 0 is 1 for active
     * and 0 for free, column 1 the type, column 2 the cancel key, column 5 a cycling blink counter
     * and column 17 the phase of the multi-step types. The other columns change meaning per type,
     * as each start method shows.
     */
    static int[][] tutorialSlots;
    /**
     * Holder that Font.loadText fills with message 144 before it is wrapped into buffer.
     */
    private static Label labelText = new Label("");
    /**
     * Rectangle outlined by the type 5 prompt on panel 1; these four are public and are not
     * written anywhere in this class, so the code that sets them decides where that outline lands.
     */
    public static int rectX = 0;
    public static int rectY = 0;
    public static int rectWidth = 0;
    public static int rectHeight = 0;
    /**
     * Y of the type 7 button outline, computed and used within the same paint call.
     */
    private static int lastY;

    /**
     * Allocates the slot table and marks every row free; it must run before updateSlots,
     * paintSlots or any start method, which all index tutorialSlots without a null check.
     */
    static void initSlots() {
        tutorialSlots = new int[8][];

        for(int slot = 0; slot < 8; ++slot) {
            tutorialSlots[slot] = new int[25];
            tutorialSlots[slot][0] = 0;
            // Only columns 0 and 2 are set explicitly; the other columns start at zero in the
            // fresh array.
            tutorialSlots[slot][2] = 0;
        }

    }

    /**
     * Frees every slot and clears its cancel key without touching the other columns or removing
     * any marker actors spawned for types 1, 2 or 13. A later start method reuses the row, and the
     * columns it does not write keep their old values.
     */
    static void resetSlots() {
        for(int slot = 0; slot < 8; ++slot) {
            tutorialSlots[slot][0] = 0;
            tutorialSlots[slot][2] = 0;
        }

    }

    /**
     * Advances each active slot by one step according to its type in column 1; the blink rates in
     * paintSlots are counted in calls to this method. Slots run in order 0 to 7. Most types queue
     * a one-shot message the first time through, cycle column 5 for the blink and free the slot
     * when their completion test passes. Type 8 and any type without a case here do nothing.
     */
    static void updateSlots() {
        for(int slot = 0; slot < 8; ++slot) {
            // Free rows, with column 0 not 1, are skipped whatever their type column still holds.
            if (tutorialSlots[slot][0] == 1) {
                int type = tutorialSlots[slot][1];
                int unused = 0;
                int entity;
                Actor anchor;
                int unitType;
                switch (type) {
                    // Timed wait from startTimedWait: column 5 counts calls only while column 7 is
                    // 0, and once it exceeds the limit in column 6 the slot frees and
                    // Player.waiting is cleared. With a limit of 30 the slot ends on the call that
                    // brings the count to 31.
                    case 0:
                        entity = slot;
                        if (tutorialSlots[entity][7] == 0) {
                            tutorialSlots[entity][5]++;
                        }

                        if (tutorialSlots[entity][5] > tutorialSlots[entity][6]) {
                            tutorialSlots[entity][0] = 0;
                            tutorialSlots[entity][2] = 0;
                            Player.waiting = false;
                        }
                        break;
                    // Place wait from startPlaceWait: ends when any active idle unit comes near
                    // the point stored in columns 3 and 4.
                    case 1:
                        entity = slot;
                        tutorialSlots[entity][5]++;
                        // Column 5 cycles 0, 1, 2, 3. paintSlots treats values above 0 as lit,
                        // which holds three calls in four, and values above 2 as the alternate
                        // colour, which holds one call in four.
                        if (tutorialSlots[entity][5] >= 4) {
                            tutorialSlots[entity][5] = 0;
                        }

                        // Column 9 holds the opening message. It is set to -1 whether or not the
                        // push happened, so if a dialog is already open (dialogState not 0) the
                        // message is dropped rather than retried.
                        if (tutorialSlots[entity][9] >= 0) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][9] = -1;
                        }

                        // Scans unit slots 0 to 63; the cast requires every active entry in that
                        // range to be a Unit.
                        for(unitType = 0; unitType < 64; ++unitType) {
                            if (GameWorld.slotActive[unitType] == 1) {
                                Unit unit = (Unit)GameWorld.entities[unitType];
                                anchor = unit;
                                if (unit.status == 0) {
                                    int dx = tutorialSlots[entity][3] - anchor.x;
                                    int dy = tutorialSlots[entity][4] - anchor.y;
                                    // Manhattan distance test: a unit at offsets (30, -25) from
                                    // the point gives 55 and ends the prompt, while offsets (40,
                                    // 25) give 65 and do not.
                                    if (Math.abs(dx) + Math.abs(dy) < 60) {
                                        tutorialSlots[entity][0] = 0;
                                        tutorialSlots[entity][2] = 0;
                                        // Column 7 holds the marker id from startPlaceWait, or -1
                                        // when its spawn failed.
                                        if (tutorialSlots[entity][7] != -1) {
                                            anchor = GameWorld.findById(tutorialSlots[entity][7]);
                                            Object unusedRef = null;
                                            GameWorld.remove(anchor);
                                        }
                                        // Leaves the unit scan once the prompt has ended, so the
                                        // marker is removed only once.
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    // Unit action from startUnitAction: ends when the player cancels, or when the
                    // actor tracked in column 18 disappears, has no health left or has negative
                    // energy.
                    case 2:
                        entity = slot;
                        if (tutorialSlots[entity][9] >= 0) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][9] = -1;
                        }

                        tutorialSlots[entity][5]++;
                        if (tutorialSlots[entity][5] >= 4) {
                            tutorialSlots[entity][5] = 0;
                        }

                        int cancel = 0;
                        // A press of key code 4112, while Player is in state 4 and not busy, ends
                        // the prompt.
                        if (Player.getState() == 4 && Keys.isPressed(4112) && !Player.busy) {
                            cancel = 1;
                        }

                        // Only positive ids are tracked. When startUnitAction is given an actorId
                        // of 0 or less it stores that value, which skips this block.
                        if (tutorialSlots[entity][18] > 0) {
                            anchor = GameWorld.findById(tutorialSlots[entity][18]);
                            if (anchor == null) {
                                cancel = 1;
                            } else {
                                // The marker from column 7 may be missing; if its spawn failed
                                // the id is -1 and follower is null, so nothing is moved.
                                Actor follower = GameWorld.findById(tutorialSlots[entity][7]);
                                if (follower != null) {
                                    follower.x = anchor.x;
                                    follower.y = anchor.y - 16;
                                }
                                // Kind 5 is read as a Unit and kind 6 as a Projectile; an anchor
                                // of any other kind ends the prompt only by disappearing.
                                switch (anchor.kind) {
                                    case 5:
                                        if (((Unit)anchor).health <= 0) {
                                            cancel = 1;
                                        }
                                        break;
                                    case 6:
                                        if (((Projectile)anchor).energy < 0) {
                                            cancel = 1;
                                        }
                                }
                            }
                        }

                        // Same teardown as type 1: free the slot and remove the marker whose id is
                        // in column 7.
                        if (cancel != 0) {
                            tutorialSlots[entity][0] = 0;
                            tutorialSlots[entity][2] = 0;
                            if (tutorialSlots[entity][7] != -1) {
                                anchor = GameWorld.findById(tutorialSlots[entity][7]);
                                Object unusedRef = null;
                                GameWorld.remove(anchor);
                            }
                        }
                        break;
                    // Move wait from startMoveWait: column 6 is the unit type and column 7 the
                    // number of matching idle projectile entities when the prompt began. The
                    // prompt ends once more of them exist.
                    case 3:
                        entity = slot;
                        tutorialSlots[entity][5]++;
                        if (tutorialSlots[entity][5] >= 4) {
                            tutorialSlots[entity][5] = 0;
                        }

                        if (tutorialSlots[entity][9] >= 0) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][9] = -1;
                        }

                        // Column 10 is a second message, shown once when Battle is on screen 2,
                        // panel 2, with pickedUnit equal to the unit type. Like column 9, it is
                        // dropped if a dialog is open at that moment.
                        if (tutorialSlots[entity][10] >= 0) {
                            if (Battle.screen == 2 && Battle.panel == 2 && Battle.pickedUnit == tutorialSlots[entity][6]) {
                                if (GameWorld.dialogState == 0) {
                                    DialogPager.pushEntry(tutorialSlots[entity][10], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                }

                                tutorialSlots[entity][10] = -1;
                            }
                        }

                        int count = 0;

                        // Projectile entities occupy slots 64 to 159, after the 64 unit slots, and
                        // each active entry there must be a Projectile for the cast.
                        for(int unitIdx = 64; unitIdx < 160; ++unitIdx) {
                            Projectile proj;
                            if (GameWorld.slotActive[unitIdx] == 1 && (proj = (Projectile)GameWorld.entities[unitIdx]).unitType == tutorialSlots[entity][6] && proj.status == 0) {
                                ++count;
                            }
                        }

                        // The test is strictly greater than the baseline: with 2 matching entities
                        // at the start, the prompt ends when the count reaches 3.
                        if (count > tutorialSlots[entity][7]) {
                            tutorialSlots[entity][0] = 0;
                            tutorialSlots[entity][2] = 0;
                        }
                        break;
                    // Turn wait from startTurnWait: toggles Battle.blinkOn every second call and
                    // ends on the turn stored in column 8.
                    case 4:
                        entity = slot;
                        tutorialSlots[entity][5]++;
                        // Here column 5 wraps at 2 instead of 4, so blinkOn flips once every two
                        // calls.
                        if (tutorialSlots[entity][5] >= 2) {
                            tutorialSlots[entity][5] = 0;
                            Battle.blinkOn = !Battle.blinkOn;
                        }

                        if (tutorialSlots[entity][9] >= 0) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][9] = -1;
                        }

                        // This is an equality test, so the prompt ends only when turnNumber equals
                        // this value while the slot is active. A turn number already past it does
                        // not end the prompt.
                        if (GameWorld.turnNumber == tutorialSlots[entity][8]) {
                            tutorialSlots[entity][0] = 0;
                            tutorialSlots[entity][2] = 0;
                            // Leaves blinkOn true rather than at whichever phase the toggle had
                            // reached.
                            Battle.blinkOn = true;
                        }
                        break;
                    // Attack wait from startAttackWait: ends as soon as side 0 has a target
                    // recorded for the unit type in column 6.
                    case 5:
                        entity = slot;
                        tutorialSlots[entity][5]++;
                        if (tutorialSlots[entity][5] >= 4) {
                            tutorialSlots[entity][5] = 0;
                        }

                        if (tutorialSlots[entity][9] >= 0) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][9] = -1;
                        }

                        if (tutorialSlots[entity][10] >= 0) {
                            // The second message waits until the cursor of list 0, on panel 1 of
                            // screen 2, rests on the unit type.
                            if (Battle.screen == 2 && Battle.panel == 1 && Battle.unitLists[0][Battle.cursors[0]] == tutorialSlots[entity][6]) {
                                if (GameWorld.dialogState == 0) {
                                    DialogPager.pushEntry(tutorialSlots[entity][10], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                }

                                tutorialSlots[entity][10] = -1;
                            }
                        }

                        // Any value other than -1 in targetTable[0] for this type completes the
                        // prompt.
                        if (GameWorld.targetTable[0][tutorialSlots[entity][6]] != -1) {
                            tutorialSlots[entity][0] = 0;
                            tutorialSlots[entity][2] = 0;
                        }
                        break;
                    // Target wait from startTargetWait: ends once any active idle unit of the type
                    // in column 6 is selected; paintSlots marks the unselected ones in the
                    // meantime.
                    case 6:
                        entity = slot;
                        if (tutorialSlots[entity][9] >= 0) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][9] = -1;
                        }

                        tutorialSlots[entity][5]++;
                        if (tutorialSlots[entity][5] >= 4) {
                            tutorialSlots[entity][5] = 0;
                        }

                        count = 0;

                        for(unitType = 0; unitType < 64; ++unitType) {
                            Unit unit;
                            if (GameWorld.slotActive[unitType] == 1 && (unit = (Unit)GameWorld.entities[unitType]).unitType == tutorialSlots[entity][6] && unit.status == 0 && unit.selected) {
                                ++count;
                            }
                        }

                        if (count > 0) {
                            tutorialSlots[entity][0] = 0;
                            tutorialSlots[entity][2] = 0;
                        }
                        break;
                    // Skill wait from startSkillWait: ends when the active unit matching column 6
                    // is shown on panel 3 or panel 4 of screen 2, each panel with its own message.
                    case 7:
                        entity = slot;
                        tutorialSlots[entity][5]++;
                        if (tutorialSlots[entity][5] >= 4) {
                            tutorialSlots[entity][5] = 0;
                        }

                        if (tutorialSlots[entity][9] >= 0) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][9] = -1;
                        }

                        if (tutorialSlots[entity][10] >= 0) {
                            if (Battle.screen == 2 && Battle.panel == 3 && Battle.activeUnit == tutorialSlots[entity][6]) {
                                if (GameWorld.dialogState == 0) {
                                    DialogPager.pushEntry(tutorialSlots[entity][10], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                }

                                tutorialSlots[entity][10] = -1;
                                // Here the slot is freed together with the column 10 message on
                                // panel 3, so completion depends on that message still being
                                // pending.
                                tutorialSlots[entity][0] = 0;
                                tutorialSlots[entity][2] = 0;
                            }
                        }

                        // Column 8 holds the skillId argument and is pushed as a message id for
                        // panel 4. After either branch fires, its column is -1 and the slot is
                        // free.
                        if (tutorialSlots[entity][8] >= 0) {
                            if (Battle.screen == 2 && Battle.panel == 4 && Battle.activeUnit == tutorialSlots[entity][6]) {
                                if (GameWorld.dialogState == 0) {
                                    DialogPager.pushEntry(tutorialSlots[entity][8], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                }

                                tutorialSlots[entity][8] = -1;
                                tutorialSlots[entity][0] = 0;
                                tutorialSlots[entity][2] = 0;
                            }
                        }
                        break;
                    // Cell wait from startCellWait: column 3 is a grid column and column 4 a grid
                    // row. The column 8 message is shown at once, and the other two appear when
                    // the cursor reaches the cell on screen 7 or screen 8.
                    case 9:
                        entity = slot;
                        tutorialSlots[entity][5]++;
                        if (tutorialSlots[entity][5] >= 4) {
                            tutorialSlots[entity][5] = 0;
                        }

                        if (tutorialSlots[entity][8] >= 0) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][8], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][8] = -1;
                        }

                        // The cursor row counts from the scroll offset, so rowOffset is added
                        // before comparing it with the absolute row in column 4.
                        if (tutorialSlots[entity][9] >= 0 && Battle.screen == 7 && Battle.cursorRow + Battle.rowOffset == tutorialSlots[entity][4] && Battle.cursorColumn == tutorialSlots[entity][3]) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][9] = -1;
                        }

                        if (tutorialSlots[entity][10] >= 0 && Battle.screen == 8 && Battle.cursorRow + Battle.rowOffset == tutorialSlots[entity][4] && Battle.cursorColumn == tutorialSlots[entity][3]) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][10], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][10] = -1;
                        }

                        // Ends when the grid cell holds a value above -2. The indices are used
                        // unchecked, so they must lie within Battle.grid.
                        if (Battle.grid[tutorialSlots[entity][4]][tutorialSlots[entity][3]] > -2) {
                            tutorialSlots[entity][0] = 0;
                            tutorialSlots[entity][2] = 0;
                        }
                        break;
                    // Select wait from startSelect: shows column 8 once and ends when
                    // Battle.selection equals column 3.
                    case 10:
                        entity = slot;
                        tutorialSlots[entity][5]++;
                        if (tutorialSlots[entity][5] >= 4) {
                            tutorialSlots[entity][5] = 0;
                        }

                        if (tutorialSlots[entity][8] >= 0) {
                            if (GameWorld.dialogState == 0) {
                                DialogPager.pushEntry(tutorialSlots[entity][8], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }

                            tutorialSlots[entity][8] = -1;
                        }

                        if (Battle.selection == tutorialSlots[entity][3]) {
                            tutorialSlots[entity][0] = 0;
                            tutorialSlots[entity][2] = 0;
                        }
                        break;
                    // Scripted message from startTutorialMessage, driven by the phase in column
                    // 17. Phase 0 waits for the menu to close. Phases 1 and 2 push messages 145
                    // and 146 once the menu is open and no dialog is showing. Phase 12 waits for
                    // DialogPager to report a page change, then frees the slot and unlocks input
                    // and menu.
                    case 11:
                        entity = slot;
                        // unitType holds the phase from column 17 in this case, not a unit type.
                        unitType = tutorialSlots[entity][17];
                        // The actor found under the id in column 7, if any, is animated on every
                        // call whatever the phase.
                        Actor marker = GameWorld.findById(tutorialSlots[entity][7]);
                        if (marker != null) {
                            marker.animate();
                        }

                        switch (unitType) {
                            case 0:
                                if (!GameWorld.menuActive && tutorialSlots[entity][9] >= 0) {
                                    tutorialSlots[entity][9] = -1;
                                    tutorialSlots[entity][17] = 1;
                                }
                                // continue moves straight to the next slot, skipping the break
                                // after the outer switch; every branch of this inner switch ends
                                // the same way.
                                continue;
                            case 1:
                                if (GameWorld.menuActive && GameWorld.dialogState == 0) {
                                    DialogPager.pushEntry(145, 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tutorialSlots[entity][5] = 0;
                                    tutorialSlots[entity][17] = 2;
                                }
                                continue;
                            case 2:
                                if (GameWorld.menuActive && GameWorld.dialogState == 0) {
                                    DialogPager.pushEntry(146, 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tutorialSlots[entity][5] = 0;
                                    // The phase jumps from 2 straight to 12, the value the last
                                    // case waits in.
                                    tutorialSlots[entity][17] = 12;
                                }
                                continue;
                            case 12:
                                (new StringBuffer()).append("MsgBox._finishedCurrentMessage = ").append(DialogPager.pageChanged).toString();
                                // Only column 0 is cleared here; column 2 keeps the 0 that
                                // startTutorialMessage stored.
                                if (DialogPager.pageChanged) {
                                    tutorialSlots[entity][0] = 0;
                                    GameWorld.lockInput = false;
                                    GameWorld.lockMenu = false;
                                }
                                continue;
                            default:
                                continue;
                        }
                    // Message wait from startMessageWait: phase 0 pushes column 9, phase 1 waits
                    // for GameWorld.b5Pressed, and phase 2 pushes column 10, then frees the slot
                    // with messageDone set.
                    case 12:
                        entity = slot;
                        switch (tutorialSlots[entity][17]) {
                            case 0:
                                // Here the phase advances only after a successful push, so the
                                // message waits for the dialog to be free instead of being
                                // dropped.
                                if (GameWorld.dialogState == 0) {
                                    DialogPager.pushEntry(tutorialSlots[entity][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    tutorialSlots[entity][17] = 1;
                                }
                                break;
                            case 1:
                                (new StringBuffer()).append(" Level._b5IsPressed = ").append(GameWorld.b5Pressed).toString();
                                if (GameWorld.b5Pressed) {
                                    tutorialSlots[entity][17] = 2;
                                }
                                break;
                            case 2:
                                if (GameWorld.dialogState == 0) {
                                    DialogPager.pushEntry(tutorialSlots[entity][10], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                    // The phase goes back to 1, but column 0 is cleared on the
                                    // same step, so the slot stops here.
                                    tutorialSlots[entity][17] = 1;
                                    tutorialSlots[entity][0] = 0;
                                    GameWorld.messageDone = true;
                                }
                        }
                        break;
                    // Camera prompt from startCameraWait; its phases are handled in updateSlot.
                    case 13:
                        updateSlot(slot);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Draws each active slot's hint onto canvas according to its type. Type 8, type 12 and any
     * type without a case here draw nothing. It changes no slot data and no Battle state; lastY,
     * buffer and labelText are the only fields it writes. Most hints blink off column 5, so their
     * rate follows updateSlots calls rather than paint calls.
     */
    static void paintSlots(Canvas canvas) {
        for(int slot = 0; slot < 8; ++slot) {
            if (tutorialSlots[slot][0] == 1) {
                int type = tutorialSlots[slot][1];
                int unused = 0;
                int color;
                int locX;
                int locY;
                int targetRange;
                Canvas localCanvas;
                int entity;
                int found;
                byte aim;
                byte apex;
                int unitType;
                int row;
                byte base;
                byte[] units;
                int posX;
                switch (type) {
                    // Move wait on screen 2, side 0: points at the unit type's entry in list 0,
                    // either on the cursor row, on a visible row, or as a marker above or below
                    // the visible window.
                    case 3:
                        localCanvas = canvas;
                        entity = slot;
                        // Nothing is drawn on panel 2 or 5, on side 1, or on any screen other than
                        // 2.
                        if (Battle.screen != 2 || Battle.panel == 2 || Battle.side != 0 || Battle.panel == 5) {
                            break;
                        }

                        aim = Battle.cursors[0];
                        apex = Battle.scrollTops[0];
                        units = Battle.unitLists[0];
                        locY = 75;
                        base = Battle.listSizes[0];
                        found = 0;
                        // A list entry matches either the unit type itself or the type plus 50.
                        if (aim != -1 && (units[aim] == tutorialSlots[entity][6] || units[aim] - 50 == tutorialSlots[entity][6])) {
                            // Rows are 32 pixels apart from y 75. Because - binds before <<, this
                            // is 75 + (aim - apex) * 32, which gives 139 for cursor 5 with scroll
                            // top 3.
                            locX = 75 + (aim - apex << 5);
                            found = 1;
                            if (tutorialSlots[entity][5] > 0 && Battle.panel != 2 && Battle.panel != 5) {
                                drawLeftHighlight(entity, locX, localCanvas);
                            }
                        } else {
                            // Only the first visible match is highlighted, but locY still advances
                            // on every row so it stays in step with row.
                            for(row = apex; row < apex + Game.visibleRows; ++row) {
                                if ((units[row] == tutorialSlots[entity][6] || units[row] - 50 == tutorialSlots[entity][6]) && found == 0) {
                                    found = 1;
                                    if (tutorialSlots[entity][5] > 0 && Battle.panel != 2 && Battle.panel != 5) {
                                        drawRightHighlight(entity, locY, localCanvas);
                                    }
                                }

                                locY += 32;
                            }
                        }

                        // An entry that is not visible gets a marker. The marker goes above when
                        // the type is less than the first visible entry. It goes below when more
                        // entries exist and the type is at or past the first hidden one. These
                        // comparisons treat list 0 as ordered by type.
                        if (found == 0 && tutorialSlots[entity][6] < units[apex] && tutorialSlots[entity][5] > 0) {
                            drawTopHighlight(entity, localCanvas);
                        }

                        // apex + visibleRows < base keeps the read of the first hidden entry
                        // within the list size from listSizes[0].
                        if (found == 0 && apex + Game.visibleRows < base && tutorialSlots[entity][6] >= units[apex + Game.visibleRows] && tutorialSlots[entity][5] > 0) {
                            drawBottomHighlight(entity, localCanvas);
                        }
                        break;
                    case 4:
                    case 8:
                    case 12:
                    default:
                        break;
                    // Attack wait: on screen 2 it highlights the unit type in list 0 as type 3
                    // does and, on panel 1, outlines the shared rectangle. On screen 1 it outlines
                    // a 22-pixel button in the lower right.
                    case 5:
                        localCanvas = canvas;
                        entity = slot;
                        if (Battle.screen == 2) {
                            if (Battle.panel != 1 && Battle.panel != 2 && Battle.side == 0) {
                                aim = Battle.cursors[0];
                                apex = Battle.scrollTops[0];
                                units = Battle.unitLists[0];
                                locY = 75;
                                found = 0;
                                if (aim != -1 && (units[aim] == tutorialSlots[entity][6] || units[aim] - 50 == tutorialSlots[entity][6])) {
                                    found = 1;
                                    drawLeftHighlight(entity, 75 + (aim - apex << 5), localCanvas);
                                } else {
                                    for(row = apex; row < apex + Game.visibleRows; ++row) {
                                        if ((units[row] == tutorialSlots[entity][6] || units[row] - 50 == tutorialSlots[entity][6]) && found == 0) {
                                            found = 1;
                                            drawRightHighlight(entity, locY, localCanvas);
                                        }

                                        locY += 32;
                                    }
                                }

                                // Here the markers compare the type with the scroll index apex
                                // itself, not with list entries.
                                if (found == 0 && tutorialSlots[entity][6] < apex && tutorialSlots[entity][5] > 0) {
                                    drawTopHighlight(entity, localCanvas);
                                }

                                if (found == 0 && tutorialSlots[entity][6] >= apex + Game.visibleRows && tutorialSlots[entity][5] > 0) {
                                    drawBottomHighlight(entity, localCanvas);
                                }
                            }

                            if (Battle.panel == 1) {
                                targetRange = tutorialSlots[entity][8];
                                unitType = tutorialSlots[entity][6];
                                // The loop only tests that the range in column 8 lies between 1
                                // and 6; any such value draws the same rectangle.
                                if (targetRange > 0 && unitType == Battle.unitLists[Battle.side][Battle.cursors[Battle.side]]) {
                                    for(row = 1; row < 7; ++row) {
                                        if (row == targetRange) {
                                            if (tutorialSlots[entity][5] > 0) {
                                                localCanvas.setColor(16776960);
                                                localCanvas.drawRect(rectX, rectY, rectWidth, rectHeight);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (Battle.screen == 1) {
                            unused = 0;
                            // The two colours alternate with column 5: the first for one call in
                            // four (value 3), the second otherwise.
                            if (tutorialSlots[entity][5] > 2) {
                                color = 16777215;
                            } else {
                                color = 16711680;
                            }

                            localCanvas.setColor(color);
                            // The button sits 63 pixels above the bottom of the view (20 + 20 + 22
                            // + 1); with viewTop 0 and viewHeight 300, its top is at y 237.
                            localCanvas.drawRect(Game.viewWidth - 22, Game.viewTop + Game.viewHeight - 20 - 20 - 22 - 1, 22, 22);
                        }
                        break;
                    // Target wait on screen 1: draws frame 2 or 3 of sprite 11 24 pixels above
                    // each matching unit's screen position, switching frame with column 5.
                    case 6:
                        entity = slot;
                        Animation marker = SpriteBank.sprites[11];
                        // Marks every idle, unselected unit of the requested type
                        for(int unitIdx = 0; unitIdx < 64; ++unitIdx) {
                            Unit unit;
                            if (GameWorld.slotActive[unitIdx] == 1 && (unit = (Unit)GameWorld.entities[unitIdx]).unitType == tutorialSlots[entity][6] && unit.status == 0 && !unit.selected) {
                                // World to screen: subtract the camera position, and add viewTop
                                // vertically only.
                                int screenX = 0 + unit.x - Camera.x;
                                int screenY = Game.viewTop + ((Actor)unit).y - Camera.y;
                                if (Battle.screen == 1) {
                                    if (tutorialSlots[entity][5] > 2) {
                                        marker.drawFrame(2, screenX, screenY - 24, 0);
                                    } else {
                                        marker.drawFrame(3, screenX, screenY - 24, 0);
                                    }
                                }
                            }
                        }
                        break;
                    // Skill wait: off screen 2 it outlines a button on screen 1 while Battle
                    // counts no unit of the type. On screen 2 with side 1 it highlights the type
                    // in list 1.
                    case 7:
                        localCanvas = canvas;
                        entity = slot;
                        unitType = tutorialSlots[entity][6];
                        if (Battle.screen != 2) {
                            if (Battle.screen == 1 && Battle.unitCounts[unitType] == 0) {
                                unused = 0;
                                if (tutorialSlots[entity][5] > 2) {
                                    color = 16777215;
                                } else {
                                    color = 16711680;
                                }

                                localCanvas.setColor(color);
                                // Same base as the type 5 button, moved up 84 pixels, or 42 when
                                // buttonLayout is 0. With buttonLayout not 0, the top is 63 + 84 =
                                // 147 pixels above the view bottom.
                                lastY = Game.viewTop + Game.viewHeight - 20 - 20 - 22 - 1 - 84;
                                if (GameWorld.buttonLayout == 0) {
                                    lastY = Game.viewTop + Game.viewHeight - 20 - 20 - 22 - 1 - 42;
                                }

                                localCanvas.drawRect(Game.viewWidth - 22, lastY, 22, 22);
                            }
                            break;
                        }

                        // Same list logic as type 3, but using side 1's cursor, scroll top and
                        // list, and skipping panels 3 and 4.
                        if (Battle.panel != 3 && Battle.panel != 4 && Battle.side == 1) {
                            aim = Battle.cursors[1];
                            apex = Battle.scrollTops[1];
                            units = Battle.unitLists[1];
                            locY = 75;
                            found = 0;
                            if (aim != -1 && (units[aim] == tutorialSlots[entity][6] || units[aim] - 50 == tutorialSlots[entity][6])) {
                                locX = 75 + (aim - apex << 5);
                                found = 1;
                                drawLeftHighlight(entity, locX, localCanvas);
                            } else {
                                for(row = apex; row < apex + Game.visibleRows; ++row) {
                                    if ((units[row] == unitType || units[row] - 50 == unitType) && found == 0) {
                                        found = 1;
                                        drawRightHighlight(entity, locY, localCanvas);
                                    }

                                    locY += 32;
                                }
                            }

                            if (found == 0 && unitType < apex && tutorialSlots[entity][5] > 0) {
                                drawTopHighlight(entity, localCanvas);
                            }

                            if (found == 0 && unitType >= apex + Game.visibleRows && tutorialSlots[entity][5] > 0) {
                                drawBottomHighlight(entity, localCanvas);
                            }
                        }
                        break;
                    // Cell wait: on screen 1 it outlines a button 168 pixels above the type 5 one.
                    // On screen 7 it draws either a scroll sprite or an outline around the target
                    // cell. Screen 8 draws nothing here.
                    case 9:
                        localCanvas = canvas;
                        entity = slot;
                        if (Battle.screen != 7 && Battle.screen != 8) {
                            if (Battle.screen == 1) {
                                unused = 0;
                                if (tutorialSlots[entity][5] > 2) {
                                    color = 16777215;
                                } else {
                                    color = 16711680;
                                }

                                localCanvas.setColor(color);
                                localCanvas.drawRect(Game.viewWidth - 22, Game.viewTop + Game.viewHeight - 20 - 20 - 22 - 1 - 168, 22, 22);
                            }
                            break;
                        }

                        if (Battle.screen == 7) {
                            unused = 0;
                            // Counts the rows from just below the scroll offset down to the target
                            // row whose layout bit is set in masks[0]. Each row tests bit number
                            // layouts[0][currentLevel][row - 1]. The count starts at 1 and stays
                            // there when the target row is at or above the offset.
                            int visibleRows = 1;
                            if (tutorialSlots[entity][4] > Battle.rowOffset) {
                                for(row = Battle.rowOffset + 1; row < tutorialSlots[entity][4] + 1; ++row) {
                                    byte bit = Battle.layouts[0][GameWorld.currentLevel][row - 1];
                                    if ((Battle.masks[0] & 1 << bit) != 0) {
                                        ++visibleRows;
                                    }
                                }
                            }

                            // Target cell scrolled off the top or the bottom: draw a scroll arrow instead
                            if (tutorialSlots[entity][4] < Battle.rowOffset) {
                                SpriteBank.sprites[41].drawFrame(3, 165, 50, 0);
                                break;
                            }

                            // With more than four counted rows, frame 2 of sprite 41 is drawn near
                            // the bottom instead of the cell outline.
                            if (visibleRows > 4) {
                                SpriteBank.sprites[41].drawFrame(2, 165, 249, 0);
                                break;
                            }

                            if (tutorialSlots[entity][5] > 2) {
                                int line = -1;
                                if (Battle.rowOffset == 0) {
                                    line = 0;
                                    row = 1;
                                } else {
                                    row = Battle.rowOffset;
                                }

                                for(; row < tutorialSlots[entity][4] + 1; ++row) {
                                    byte bit = Battle.layouts[0][GameWorld.currentLevel][row - 1];
                                    if ((Battle.masks[0] & 1 << bit) != 0) {
                                        ++line;
                                    }
                                }

                                localCanvas.setColor(16776960);
                                localCanvas.drawRect(40 + (tutorialSlots[entity][3] + 1) * 54 - 20, 75 + line * 46 + 3, 37, 37);
                            }
                        }
                        break;
                    // Select wait: on screen 6 it flashes one ninth of a scaled map, picked by
                    // column 3. On screen 1 it alternates frames 20 and 21 of sprite 42 at the
                    // bottom centre.
                    case 10:
                        localCanvas = canvas;
                        entity = slot;
                        if (Battle.screen == 6) {
                            locX = Game.screenWidth - 20;
                            locY = Game.screenHeight - 100 - 20;
                            int mapWidth = Rules.mapWidth;
                            int mapHeight = Rules.mapHeight;
                            aim = 0;
                            apex = 0;
                            base = 0;
                            int scale;
                            // The scale, in thousandths, is the smaller of the two fit ratios, so
                            // the whole map fits the area. A 1000 by 2000 map in a 220 by 200 area
                            // gives min(220, 100) = 100, a 100 by 200 picture. mapWidth and
                            // mapHeight must be nonzero.
                            if (locX * 1000 / mapWidth <= locY * 1000 / mapHeight) {
                                scale = locX * 1000 / mapWidth;
                            } else {
                                scale = locY * 1000 / mapHeight;
                            }

                            int scaledWidth = mapWidth * scale / 1000;
                            int scaledHeight = mapHeight * scale / 1000;
                            // Centres the picture across the screen and within the area that
                            // starts 20 pixels down.
                            int offsetX = (Game.screenWidth - scaledWidth) / 2;
                            int offsetY = 20 + (locY - scaledHeight) / 2;
                            posX = 0;
                            int posY = 0;
                            // Column 3 numbers the cells 1 to 9 row by row from the top left; any
                            // other value leaves the outline on the top-left cell.
                            switch (tutorialSlots[entity][3]) {
                                case 1:
                                    posX = 0;
                                    posY = 0;
                                    break;
                                case 2:
                                    posX = scaledWidth / 3;
                                    posY = 0;
                                    break;
                                case 3:
                                    posX = scaledWidth * 2 / 3;
                                    posY = 0;
                                    break;
                                case 4:
                                    posX = 0;
                                    posY = scaledHeight / 3;
                                    break;
                                case 5:
                                    posX = scaledWidth / 3;
                                    posY = scaledHeight / 3;
                                    break;
                                case 6:
                                    posX = scaledWidth * 2 / 3;
                                    posY = scaledHeight / 3;
                                    break;
                                case 7:
                                    posX = 0;
                                    posY = scaledHeight * 2 / 3;
                                    break;
                                case 8:
                                    posX = scaledWidth / 3;
                                    posY = scaledHeight * 2 / 3;
                                    break;
                                case 9:
                                    posX = scaledWidth * 2 / 3;
                                    posY = scaledHeight * 2 / 3;
                            }

                            // Grows the outline 5 pixels past each side of the cell.
                            posX -= 5;
                            posY -= 5;
                            localCanvas.setColor(16776960);
                            // Drawn on even frames only, so it flashes at half the frame rate.
                            if (Game.frameCount % 2 == 0) {
                                localCanvas.drawRect(posX + offsetX, posY + offsetY, scaledWidth / 3 + 10, scaledHeight / 3 + 10);
                            }
                        } else if (Battle.screen == 1) {
                            Animation sprite = SpriteBank.sprites[42];
                            if (tutorialSlots[entity][5] > 2) {
                                sprite.drawFrame(20, Game.screenWidth >> 1, Game.screenHeight, 0);
                            } else {
                                sprite.drawFrame(21, Game.screenWidth >> 1, Game.screenHeight, 0);
                            }
                        }
                        break;
                    // Scripted message on screen 1 with the menu closed: draws message 144 wrapped
                    // near the bottom edge and outlines the same button as type 5.
                    case 11:
                        localCanvas = canvas;
                        entity = slot;
                        if (!GameWorld.menuActive && Battle.screen == 1) {
                            Font.setFont(Game.fonts[0]);
                            Font.loadText(144, labelText);
                            // Wraps to a width of half the screen plus 44, then draws at half the
                            // screen width, 23 pixels above the bottom.
                            Font.wrapText(labelText, buffer, (Game.screenWidth >> 1) + 44, (short)124);
                            Font.drawWrapped(labelText, buffer, 1, buffer[0], Game.screenWidth >> 1, Game.screenHeight - 23, 33);
                            unused = 0;
                            // Blinks in the first colour for 3 frames in 10, but only while the
                            // phase is below 7; in phase 12 the outline stays in the second
                            // colour.
                            if (Game.frameCount % 10 < 3 && tutorialSlots[entity][17] < 7) {
                                color = 16777215;
                            } else {
                                color = 16711680;
                            }

                            localCanvas.setColor(color);
                            localCanvas.drawRect(Game.viewWidth - 22, Game.viewTop + Game.viewHeight - 20 - 20 - 22 - 1, 22, 22);
                        }
                        break;
                    // Camera prompt: phase 4 alternates frames 10 and 11 of sprite 42 every two
                    // frames at the bottom centre, and phase 5 outlines one entry of a text list
                    // near the player.
                    case 13:
                        localCanvas = canvas;
                        entity = slot;
                        switch (tutorialSlots[entity][17]) {
                            case 4:
                                Animation sprite = SpriteBank.sprites[42];
                                if (Game.frameCount / 2 % 2 == 0) {
                                    sprite.drawFrame(10, (Game.screenWidth >> 1) - 11, Game.screenHeight - 22, 0);
                                } else {
                                    sprite.drawFrame(11, (Game.screenWidth >> 1) - 11, Game.screenHeight - 22, 0);
                                }
                                break;
                            case 5:
                                posX = 0;
                                posX += Player.x - Camera.x;
                                int posY = Game.viewTop + Player.y - Camera.y;
                                // Clamps the anchor into the view, between 32 and viewWidth - 96
                                // across and between 96 and viewHeight - 90 down.
                                if (posX < 32) {
                                    posX = 32;
                                }

                                if (posX > Game.viewWidth - 96) {
                                    posX = Game.viewWidth - 96;
                                }

                                if (posY < 96) {
                                    posY = 96;
                                }

                                if (posY > Game.viewHeight - 90) {
                                    posY = Game.viewHeight - 90;
                                }

                                // Width of message 74 plus half a line height, used for a
                                // rectangle centred 31 pixels right of the anchor.
                                targetRange = Font.stringWidth(Font.loadText(74, Fonts.scratch)) + (Font.lineHeight() >> 1);
                                localCanvas.setColor(52224);
                                if (Game.frameCount / 2 % 2 == 0) {
                                    // Column 8 picks the row, 15 pixels per row from the first; a
                                    // value of 3 moves the outline 30 pixels down.
                                    localCanvas.drawRect(posX + 31 - (targetRange >> 1), posY + (Font.lineHeight() >> 1) + 17 + 15 * (tutorialSlots[entity][8] - 1), targetRange, Font.lineHeight() - 3);
                                }
                        }
                }
            }
        }

    }

    /**
     * Frees every slot whose column 2 equals target and removes the marker actor of types 1 and 2.
     * Column 0 is not checked, so a target of 0 also matches free rows and rows of types 11, 12
     * and 13, which store 0 there. Markers spawned by type 13 are not removed here.
     */
    static void cancelByTarget(int target) {
        for(int slot = 0; slot < 8; ++slot) {
            if (tutorialSlots[slot][2] == target) {
                tutorialSlots[slot][0] = 0;
                tutorialSlots[slot][2] = 0;
                switch (tutorialSlots[slot][1]) {
                    case 1:
                    case 2:
                        if (tutorialSlots[slot][7] != -1) {
                            GameWorld.remove(GameWorld.findById(tutorialSlots[slot][7]));
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Returns the lowest row with column 0 at 0, or -1 when all eight are in use; every caller
     * then drops the new prompt.
     */
    private static int findFreeSlot() {
        for(int slot = 0; slot < 8; ++slot) {
            if (tutorialSlots[slot][0] == 0) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Starts a type 4 prompt that waits for turn number turn and shows messageId once. It does
     * nothing while Game.tutorialEnabled is false or no slot is free. Column 5 is not reset, so
     * the blink phase continues from the row's previous user.
     */
    static void startTurnWait(int target, int turn, int messageId) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][1] = 4;
            tutorialSlots[free][8] = turn;
            tutorialSlots[free][9] = messageId;
        }
    }

    /**
     * Starts a type 0 prompt with limit in column 6 and sets Player.waiting, which the update
     * clears when the prompt ends.
     */
    static void startTimedWait(int target, int limit) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][1] = 0;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][6] = limit;
            tutorialSlots[free][7] = 1;
            Player.waiting = true;
        }
    }

    /**
     * Starts a type 1 prompt that waits for a unit to reach (x, y) and spawns a marker actor
     * there. The marker's id goes to column 7, or -1 if GameWorld.spawn returned null; the update
     * and cancelByTarget remove the marker by that id.
     */
    static void startPlaceWait(int target, int x, int y, int messageId) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][1] = 1;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][3] = x;
            tutorialSlots[free][4] = y;
            tutorialSlots[free][9] = messageId;
            Actor spawned;
            if ((spawned = GameWorld.spawn(2)) != null) {
                spawned.init(x, y, 11, 0, 0, 2, 0);
                tutorialSlots[free][7] = spawned.getId();
            } else {
                tutorialSlots[free][7] = -1;
            }
        }
    }

    /**
     * Starts a type 2 prompt. A positive actorId is looked up first: if the actor is absent, the
     * slot is released at once and nothing is spawned. Otherwise its position replaces x and y,
     * and column 18 is rewritten with the actor's getId value, the id the update passes to
     * findById.
     */
    static void startUnitAction(int target, int x, int y, int messageId, int actorId) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][1] = 2;
            tutorialSlots[free][18] = actorId;
            tutorialSlots[free][3] = x;
            tutorialSlots[free][4] = y;

            if (actorId > 0) {
                Actor actor;
                if ((actor = GameWorld.findActor(-1, actorId)) == null) {
                    tutorialSlots[free][0] = 0;
                    tutorialSlots[free][2] = 0;
                    return;
                }

                tutorialSlots[free][3] = actor.x;
                tutorialSlots[free][4] = actor.y;
                tutorialSlots[free][18] = actor.getId();
            }

            tutorialSlots[free][9] = messageId;
            tutorialSlots[free][5] = 0;

            Actor spawned;
            if ((spawned = GameWorld.spawn(2)) != null) {
                // The marker sits 16 pixels above the point, the same offset the update keeps
                // while following the actor.
                spawned.init(tutorialSlots[free][3], tutorialSlots[free][4] - 16, 12, 6, 0, 4, 0);
                tutorialSlots[free][7] = spawned.getId();
            } else {
                tutorialSlots[free][7] = -1;
            }
        }
    }

    /**
     * Starts a type 10 prompt that waits for Battle.selection to equal x.
     */
    static void startSelect(int target, int x, int option) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][1] = 10;
            tutorialSlots[free][5] = 0;
            // Column 8 holds the message shown once; column 3 is compared with Battle.selection.
            tutorialSlots[free][8] = option;
            tutorialSlots[free][3] = x;
        }
    }

    /**
     * Starts a type 3 prompt and records in column 7 how many idle projectile entities of unitType
     * exist now, the baseline the update compares against. It also sets Battle.side to 0 and, on
     * screen 2, returns to panel 0.
     */
    static void startMoveWait(int target, int unitType, int messageId, int altMessageId) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][1] = 3;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][6] = unitType;
            tutorialSlots[free][9] = messageId;
            tutorialSlots[free][10] = altMessageId;
            int count = 0;

            // Same scan as the type 3 update, so the baseline and the later counts follow one
            // rule.
            for(int unitIdx = 64; unitIdx < 160; ++unitIdx) {
                Projectile proj;
                if (GameWorld.slotActive[unitIdx] == 1 && (proj = (Projectile)GameWorld.entities[unitIdx]).unitType == unitType && proj.status == 0) {
                    ++count;
                }
            }

            tutorialSlots[free][7] = count;
            Battle.side = 0;
            if (Battle.screen == 2 && Battle.panel != 0) {
                Battle.setPanel(0);
            }
        }
    }

    /**
     * Starts a type 9 prompt for grid cell (column, row). messageId is shown at once; the two
     * alternates are shown when the cursor reaches the cell on screens 7 and 8.
     */
    static void startCellWait(int target, int column, int row, int messageId, int altMessageId, int altMessageId2) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][1] = 9;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][3] = column;
            tutorialSlots[free][4] = row;
            tutorialSlots[free][8] = messageId;
            tutorialSlots[free][9] = altMessageId;
            tutorialSlots[free][10] = altMessageId2;
        }
    }

    /**
     * Starts a type 5 prompt for unitType. It sets Battle.side to 0, copies a positive range into
     * Battle.attackRange, and moves screen 2 from panel 1 or 5 to panel 0.
     */
    static void startAttackWait(int target, int unitType, int range, int messageId, int altMessageId) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][1] = 5;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][6] = unitType;
            tutorialSlots[free][8] = range;
            tutorialSlots[free][9] = messageId;
            tutorialSlots[free][10] = altMessageId;
            int count = 0;

            for(int unitIdx = 0; unitIdx < 64; ++unitIdx) {
                Unit unit;
                if (GameWorld.slotActive[unitIdx] == 1 && (unit = (Unit)GameWorld.entities[unitIdx]).unitType == unitType && unit.status == 0) {
                    ++count;
                }
            }

            tutorialSlots[free][7] = count;
            Battle.side = 0;

            if (tutorialSlots[free][8] > 0) {
                Battle.attackRange = tutorialSlots[free][8];
            }

            if (Battle.screen == 2 && Battle.panel == 1) {
                Battle.setPanel(0);
            }

            if (Battle.screen == 2 && Battle.panel == 5) {
                Battle.setPanel(0);
            }
        }
    }

    /**
     * Starts a type 6 prompt for unitType with one message.
     */
    static void startTargetWait(int target, int unitType, int messageId) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][1] = 6;
            tutorialSlots[free][6] = unitType;
            tutorialSlots[free][9] = messageId;
        }
    }

    /**
     * Starts a type 7 prompt. Battle switches to side 1, and screen 2 leaves panels 3 and 4.
     * skillId lands in column 8, which the update pushes as a message id when panel 4 shows the
     * unit.
     */
    static void startSkillWait(int target, int unitType, int messageId, int altMessageId, int skillId) {
        if (!Game.tutorialEnabled) {
            return;
        }

        int free;

        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = target;
            tutorialSlots[free][1] = 7;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][6] = unitType;
            tutorialSlots[free][9] = messageId;
            tutorialSlots[free][10] = altMessageId;
            tutorialSlots[free][8] = skillId;
            Battle.side = 1;

            if (Battle.screen == 2 && (Battle.panel == 3 || Battle.panel == 4)) {
                Battle.setPanel(0);
            }
        }
    }

    /**
     * Starts a type 12 prompt; unlike the start methods above, it runs even when the tutorial is
     * disabled. Clearing messageDone and b5Pressed makes the prompt wait for a fresh press and
     * keeps messageDone false until the second message is queued.
     */
    static void startMessageWait(int messageId, int altMessageId) {
        int free;
        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = 0;
            tutorialSlots[free][1] = 12;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][6] = 0;
            tutorialSlots[free][9] = messageId;
            tutorialSlots[free][10] = altMessageId;
            tutorialSlots[free][17] = 0;
            GameWorld.messageDone = false;
            GameWorld.b5Pressed = false;
        }
    }

    /**
     * Starts a type 11 prompt without checking Game.tutorialEnabled. The five message ids go to
     * columns 9 to 12 and 19, the three flags to columns 20 to 22 and the three unit values to
     * columns 14 to 16. The phase in column 17 starts at 0.
     */
    static void startTutorialMessage(int message0, int message1, int message2, int message3, int message4, int flag0, int flag1, int flag2, int unit0, int unit1, int unit2) {
        int free = findFreeSlot();
        (new StringBuffer()).append(" Tutorial index = ").append(free).toString();
        (new StringBuffer()).append(" message0 = ").append(message0).append(" message1 = ").append(message1).append(" message2 = ").append(message2).append(" message3 = ").append(message3).append(" message4 = ").append(message4).toString();
        if (free >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = 0;
            tutorialSlots[free][1] = 11;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][6] = 0;
            // These locks are set only when a slot was free. Of them, only lockInput and lockMenu
            // are released in this class, when the type 11 prompt ends.
            GameWorld.tutorialMode = true;
            GameWorld.hideHud = true;
            GameWorld.lockCamera = true;
            GameWorld.lockInput = true;
            GameWorld.lockMenu = true;
            tutorialSlots[free][9] = message0;
            (new StringBuffer()).append(" message0 = ").append(tutorialSlots[free][9]).append(" message1 = ").append(tutorialSlots[free][10]).append(" message2 = ").append(tutorialSlots[free][11]).append(" message3 = ").append(tutorialSlots[free][12]).append(" message4 = ").append(tutorialSlots[free][19]).toString();
            tutorialSlots[free][10] = message1;
            (new StringBuffer()).append(" message0 = ").append(tutorialSlots[free][9]).append(" message1 = ").append(tutorialSlots[free][10]).append(" message2 = ").append(tutorialSlots[free][11]).append(" message3 = ").append(tutorialSlots[free][12]).append(" message4 = ").append(tutorialSlots[free][19]).toString();
            tutorialSlots[free][11] = message2;
            (new StringBuffer()).append(" message0 = ").append(tutorialSlots[free][9]).append(" message1 = ").append(tutorialSlots[free][10]).append(" message2 = ").append(tutorialSlots[free][11]).append(" message3 = ").append(tutorialSlots[free][12]).append(" message4 = ").append(tutorialSlots[free][19]).toString();
            tutorialSlots[free][12] = message3;
            (new StringBuffer()).append(" message0 = ").append(tutorialSlots[free][9]).append(" message1 = ").append(tutorialSlots[free][10]).append(" message2 = ").append(tutorialSlots[free][11]).append(" message3 = ").append(tutorialSlots[free][12]).append(" message4 = ").append(tutorialSlots[free][19]).toString();
            tutorialSlots[free][19] = message4;
            (new StringBuffer()).append(" message0 = ").append(tutorialSlots[free][9]).append(" message1 = ").append(tutorialSlots[free][10]).append(" message2 = ").append(tutorialSlots[free][11]).append(" message3 = ").append(tutorialSlots[free][12]).append(" message4 = ").append(tutorialSlots[free][19]).toString();
            tutorialSlots[free][20] = flag0;
            tutorialSlots[free][21] = flag1;
            tutorialSlots[free][22] = flag2;
            tutorialSlots[free][14] = unit0;
            tutorialSlots[free][15] = unit1;
            tutorialSlots[free][16] = unit2;
            tutorialSlots[free][17] = 0;
            (new StringBuffer()).append(" unit0 = ").append(tutorialSlots[free][14]).append(" uni1=").append(tutorialSlots[free][15]).append(" unit2=").append(tutorialSlots[free][16]).toString();
        }

    }

    /**
     * Outlines a 25-pixel square from y - 13, 15 pixels left of Game.listX, and only while column
     * 5 is above 0, so callers that test column 5 first get the same result.
     */
    private static void drawLeftHighlight(int slot, int y, Canvas canvas) {
        if (tutorialSlots[slot][5] > 0) {
            canvas.setColor(16776960);
            canvas.drawRect(Game.listX - 15, y - 13, 25, 25);
        }
    }

    /**
     * Same square as drawLeftHighlight but 7 pixels further right, used for a visible row that is
     * not under the cursor.
     */
    private static void drawRightHighlight(int slot, int y, Canvas canvas) {
        if (tutorialSlots[slot][5] > 0) {
            canvas.setColor(16776960);
            canvas.drawRect(Game.listX - 8, y - 13, 25, 25);
        }
    }

    /**
     * A flat 28 by 8 outline at y 51, used for an entry scrolled off the top of the list.
     */
    private static void drawTopHighlight(int slot, Canvas canvas) {
        if (tutorialSlots[slot][5] > 0) {
            canvas.setColor(16776960);
            canvas.drawRect(Game.listX - 11, 51, 28, 8);
        }
    }

    /**
     * The same flat outline at Game.listBottom, used for an entry below the visible rows.
     */
    private static void drawBottomHighlight(int slot, Canvas canvas) {
        if (tutorialSlots[slot][5] > 0) {
            canvas.setColor(16776960);
            canvas.drawRect(Game.listX - 11, Game.listBottom, 28, 8);
        }
    }

    /**
     * Starts a type 13 prompt, also without the tutorial check. targetX is matched against unit
     * tags through column 14. turn goes to column 8, which updateSlot compares with the unit's
     * command and paintSlots uses as a row index.
     */
    static void startCameraWait(int messageId, int altMessageId, int altMessageId2, int targetX, int turn) {
        int free;
        if ((free = findFreeSlot()) >= 0) {
            tutorialSlots[free][0] = 1;
            tutorialSlots[free][2] = 0;
            tutorialSlots[free][1] = 13;
            tutorialSlots[free][5] = 0;
            tutorialSlots[free][6] = 0;
            tutorialSlots[free][9] = messageId;
            tutorialSlots[free][10] = altMessageId;
            tutorialSlots[free][11] = altMessageId2;
            tutorialSlots[free][14] = targetX;
            tutorialSlots[free][8] = turn;
            tutorialSlots[free][17] = 0;
        }
    }

    /**
     * Phase machine for type 13, with the phase in column 17. It shows a message and centres the
     * camera on the tagged unit, then places a marker once the camera arrives. Next it waits for
     * that unit to be selected and for Battle screen 3. Last, it waits for the unit's command to
     * match column 8.
     */
    private static void updateSlot(int slot) {
        int phase = tutorialSlots[slot][17];
        int unused = 0;
        Actor spawned;
        int targetX;
        int targetY;
        int index;
        Unit unit;
        switch (phase) {
            case 0:
                // Phase 0 advances only when column 9 is non-negative; a negative opening message
                // leaves the prompt in phase 0.
                if (tutorialSlots[slot][9] >= 0) {
                    if (GameWorld.dialogState == 0) {
                        DialogPager.pushEntry(tutorialSlots[slot][9], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                    }

                    tutorialSlots[slot][9] = -1;
                    tutorialSlots[slot][17] = 1;
                }
                break;
            case 1:
                targetX = -1;
                targetY = -1;

                // Takes the first active unit whose tag equals column 14; if none is found, the
                // phase stays at 1 and the search repeats on the next call.
                for(index = 0; index < 64; ++index) {
                    if (GameWorld.slotActive[index] == 1) {
                        unit = (Unit)GameWorld.entities[index];
                        if (unit.tag == tutorialSlots[slot][14]) {
                            targetX = unit.x;
                            targetY = unit.y;
                            break;
                        }
                    }
                }

                if (targetX != -1 && targetY != -1) {
                    // Centres the view on the unit and clamps it into the world. With viewWidth
                    // 240, a unit at x 100 gives -20, which is raised to 0; near the far edge the
                    // value is capped at worldWidth - viewWidth.
                    targetX -= Game.viewWidth >> 1;
                    targetY -= Game.viewHeight >> 1;
                    if (targetX < 0) {
                        targetX = 0;
                    }

                    if (targetX > Rules.worldWidth - Game.viewWidth) {
                        targetX = Rules.worldWidth - Game.viewWidth;
                    }

                    if (targetY < 0) {
                        targetY = 0;
                    }

                    if (targetY > Rules.worldHeight - Game.viewHeight) {
                        targetY = Rules.worldHeight - Game.viewHeight;
                    }

                    Camera.moveTo(targetX, targetY);
                    tutorialSlots[slot][17] = 2;
                }
                break;
            case 2:
                // Waits for Camera to reach the target given to moveTo; if spawn fails, the phase
                // stays at 2 and tries again on the next call.
                if (Camera.x == Camera.targetX && Camera.y == Camera.targetY) {
                    if ((spawned = GameWorld.spawn(2)) != null) {
                        targetX = -1;
                        targetY = -1;

                        for(index = 0; index < 64; ++index) {
                            if (GameWorld.slotActive[index] == 1) {
                                unit = (Unit)GameWorld.entities[index];
                                if (unit.tag == tutorialSlots[slot][14]) {
                                    targetX = unit.x;
                                    targetY = unit.y;
                                    break;
                                }
                            }
                        }

                        // The marker id goes to column 7 for phase 3 to remove, and column 5
                        // restarts the blink.
                        spawned.init(targetX, targetY, 11, 0, 0, 2, 0);
                        tutorialSlots[slot][7] = spawned.getId();
                        tutorialSlots[slot][5] = 0;
                        tutorialSlots[slot][17] = 3;
                    }
                }
                break;
            case 3:
                // The unit is looked up again through findActor(5, tag) on each call, so a unit
                // that is gone keeps the prompt waiting.
                unit = (Unit)GameWorld.findActor(5, tutorialSlots[slot][14]);
                Object unusedRef = null;
                if (unit != null && unit.selected) {
                    // The phase moves to 4 only when a column 10 message is set, and that message
                    // is dropped if a dialog is open at that moment.
                    GameWorld.removeById(tutorialSlots[slot][7]);
                    if (tutorialSlots[slot][10] >= 0) {
                        if (GameWorld.dialogState == 0) {
                            DialogPager.pushEntry(tutorialSlots[slot][10], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                        }

                        tutorialSlots[slot][10] = -1;
                        tutorialSlots[slot][5] = 0;
                        tutorialSlots[slot][17] = 4;
                    }
                }
                break;
            case 4:
                // Phase 4 only waits for Battle screen 3; paintSlots draws its blinking sprite in
                // the meantime.
                if (Battle.screen != 3) {
                    break;
                }

                tutorialSlots[slot][5] = 0;
                tutorialSlots[slot][17] = 5;
                break;
            case 5:
                unit = (Unit)GameWorld.findActor(5, tutorialSlots[slot][14]);
                // Completes when the tagged unit's command equals column 8. The slot frees only
                // when a column 11 message is set, and column 2 is left as it was.
                if (unit == null || unit.command != tutorialSlots[slot][8]) {
                    break;
                }

                if (tutorialSlots[slot][11] >= 0) {
                    if (GameWorld.dialogState == 0) {
                        DialogPager.pushEntry(tutorialSlots[slot][11], 30, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                    }

                    tutorialSlots[slot][11] = -1;
                    tutorialSlots[slot][0] = 0;
                }
        }

    }
}
