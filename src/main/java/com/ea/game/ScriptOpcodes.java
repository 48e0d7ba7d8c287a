/*
 * Executes the opcodes of a mission-script bytecode interpreter. Each static handler reads its
 * operand words from ScriptRunner.scriptCode[block], starting just after the opcode word, and
 * passes most of them through ScriptRunner.resolveArg before acting on World, units, camera, HUD,
 * tutorial or capture-AI state. The value a handler returns is how the interpreter moves: pc plus
 * the opcode and operand words moves on to the next opcode, and returning pc itself keeps the
 * script on the same opcode. The block opcodes call ScriptRunner.executeOpcode on the opcodes
 * nested inside them, then jump past the whole block using a stored length. Conditions and the
 * wait counter share register 4 of the slot's row in ScriptRunner.slots. Unit loops cast active
 * entity slots 0..63 to Unit, and structure loops cast slots 64..159 to Unit2.
 */
package com.ea.game;

import com.ea.sdk.GameCanvas;

/**
 * Script opcode handlers. Each takes the running script's slot, the code block and the
 * position of the opcode, and returns the position of the next opcode (-1 ends the script).
 * Conditions leave their result (1 or 0) in register 4 of the slot.
 * Comparison operator codes: 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=.
 */
public class ScriptOpcodes implements LayoutConstants
{
    /**
     * Header after the opcode word: block length, then instruction count, then the nested opcodes.
     * They run in order, and each one starts where the previous one's returned cursor points. A
     * nested opcode that returns its own position runs again on the next iteration and uses up one
     * of the count. A nested endScript stops only the remaining nested opcodes, because the method
     * still returns pc + blockLength, so the outer script carries on after the block.
     */
    static int repeatInstructions(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        int cursor = pc + 1;
        // The block length is measured from the opcode word itself, because it is added to pc and
        // not to cursor. Example: a repeat of two nested opcodes of 3 words each needs blockLength
        // 3 + 6 = 9. Any other value lands the script somewhere other than the next opcode.
        short blockLength = code[cursor];
        ++cursor;
        short count = code[cursor];
        ++cursor;
        // This only logs. Execution does not depend on it.
        SharedState.logValue("No of instructions: " + count);
        
        for (int i = 0; i < count; ++i)
        {
            cursor = ScriptRunner.executeOpcode(slot, block, cursor);

            // A negative cursor cannot index the code array, so the loop stops here. The block
            // exit below is still taken.
            if (cursor < 0)
            {
                break;
            }
        }

        // The return uses the stored length rather than cursor, so if the loop stopped early the
        // skipped nested opcodes are jumped over as well.
        return pc + blockLength;
    }

    /**
     * Header: block length, condition count, action count, then the condition opcodes, then the
     * action opcodes. The conditions run in turn, and register 4 is read after each one. The first
     * non-positive value stops checking. The actions run only when every condition passed, and
     * they start at the cursor the last condition returned, which is exactly the first action word
     * in that case. With a condition count of 0 the actions always run.
     */
    static int runIfAllTrue(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        int allTrue = 1;
        int cursor = pc + 1;
        short blockLength = code[cursor];
        ++cursor;
        short conditionCount = code[cursor];
        ++cursor;
        short actionCount = code[cursor];
        ++cursor;
        
        for (int i = 0; i < conditionCount; ++i)
        {
            cursor = ScriptRunner.executeOpcode(slot, block, cursor);

            // Any non-positive value counts as false, including a negative count left in register
            // 4 by decrementCounter. For example, -2 reads as false here.
            if (ScriptRunner.slots[slot][4] <= 0)
            {
                allTrue = 0;
                break;
            }
        }

        if (allTrue != 0)
        {
            for (int i = 0; i < actionCount; ++i)
            {
                cursor = ScriptRunner.executeOpcode(slot, block, cursor);

                // Unlike repeatInstructions, a negative result from an action ends the whole
                // script, not just the block.
                if (cursor < 0)
                {
                    return -1;
                }
            }
        }

        // The script jumps past the block whether or not the actions ran. This skips action words
        // that were never reached when a condition failed.
        return pc + blockLength;
    }

    /**
     * Same header layout as runIfAllTrue, but it acts as a loop. If every condition leaves
     * register 4 positive, the actions run and the method returns pc, so the same block,
     * conditions included, is evaluated again. The first false condition exits past the block.
     * Example: one condition leaves 1, so the actions run and the script stays here; once it
     * leaves 0, the script resumes at pc + blockLength. A condition count of 0 never exits through
     * the conditions.
     */
    static int runIfAnyFalse(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        int done = 0;
        int cursor = pc + 1;
        short blockLength = code[cursor];
        ++cursor;
        short conditionCount = code[cursor];
        ++cursor;
        short actionCount = code[cursor];
        ++cursor;
        
        for (int i = 0; i < conditionCount; ++i)
        {
            cursor = ScriptRunner.executeOpcode(slot, block, cursor);

            if (ScriptRunner.slots[slot][4] <= 0)
            {
                // The actions are skipped entirely, so cursor need not point at them.
                done = 1;
                break;
            }
        }

        if (done != 0)
        {
            return pc + blockLength;
        }
        else
        {
            for (int i = 0; i < actionCount; ++i)
            {
                cursor = ScriptRunner.executeOpcode(slot, block, cursor);

                if (cursor < 0)
                {
                    // A negative action result leaves the loop and continues after the block. It
                    // does not end the script, unlike runIfAllTrue.
                    done = 1;
                    break;
                }
            }

            if (done != 0)
            {
                return pc + blockLength;
            }
            else
            {
                // stay on this opcode so the loop runs again
                return pc;
            }
        }
    }

    /**
     * Operands: entity script id, used as raw code rather than resolved, and an animation operand
     * that is resolved. A missing entity is ignored, but both operands are still consumed, so the
     * result is always pc + 3.
     */
    static int applyEntityValue(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short entityId = code[pc];
        ++pc;
        short animationArg = code[pc];
        ++pc;
        int animation = ScriptRunner.resolveArg(slot, animationArg);
        GameEntity entity = World.findEntityByScriptId(-1, entityId);
        if (entity != null)
            entity.setAnimation(animation);
        return pc;
    }

    /**
     * Same operand layout as applyEntityValue with a raw entity id. The entity's frameIndex is set
     * and its frameTimer is zeroed together, so the new frame starts with a cleared timer. A
     * missing entity leaves everything unchanged and returns pc + 3.
     */
    static int initEntityValue(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short entityId = code[pc];
        ++pc;
        short frameArg = code[pc];
        ++pc;
        int frame = ScriptRunner.resolveArg(slot, frameArg);
        GameEntity entity = World.findEntityByScriptId(-1, entityId);
        if (entity != null) {
            entity.frameIndex = frame;
            entity.frameTimer = 0;
        }
        return pc;
    }

    /**
     * Unlike applyEntityValue and initEntityValue, the entity id here is resolved, so it may come
     * from a register. The x and y operands follow, and the total step is pc + 4 whether or not
     * the entity exists.
     */
    static int setEntityPair(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short entityArg = code[pc];
        ++pc;
        int entityId = ScriptRunner.resolveArg(slot, entityArg);
        short xArg = code[pc];
        ++pc;
        int x = ScriptRunner.resolveArg(slot, xArg);
        short yArg = code[pc];
        ++pc;
        int y = ScriptRunner.resolveArg(slot, yArg);
        GameEntity entity = World.findEntityByScriptId(-1, entityId);
        if (entity != null)
            entity.setPosition(x, y);
        return pc;
    }

    /**
     * A variable-length opcode: the third operand word exists only when the second operand is
     * negative. Otherwise the third value stays -1 and is still passed through resolveArg before
     * the three values go to ScriptRunner.spawnObject.
     */
    static int invokeTriple(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = -1;

        // Example: words [op, 7, 12] give 7 and 12 with third -1, and the next opcode is at pc +
        // 3. Words [op, 7, -2, 5] also read 5 as the third operand, and the next opcode is at pc +
        // 4.
        if (secondArg < 0)
        {
            thirdArg = code[pc];
            ++pc;
        }

        int first = ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        int third = ScriptRunner.resolveArg(slot, thirdArg);
        ScriptRunner.spawnObject(first, second, third);
        return pc;
    }

    /**
     * Keeps the per-type and per-team counters in World in step before the entity leaves World. A
     * missing entity is ignored, and the result is pc + 2 either way. Entity types other than 5
     * and 6 are removed with no counter changes.
     */
    static int removeEntity(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short entityArg = code[pc];
        ++pc;
        int entityId = ScriptRunner.resolveArg(slot, entityArg);
        GameEntity entity = World.findEntityByScriptId(-1, entityId);

        if (entity != null)
        {
            switch (entity.type)
            {
                // Unit bookkeeping depends on phase. Phase 4 skips both decrements, and phase 3
                // still lowers the per-type count but not the team total. Example: a team-0 unit
                // in phase 3 lowers World's type count but leaves playerUnitCount as it was. A
                // unit in any other phase lowers both. Teams other than 0 and 1 only touch the
                // type count.
                case 5:
                    Unit unit = (Unit) entity;
                    
                    if (unit.phase != 4)
                    {
                        World.decrementCount(5, unit.type2, unit.team);
                    }

                    if (unit.phase != 4 && unit.phase != 3)
                    {
                        if (unit.team == 0)
                        {
                            World.playerUnitCount -= 1;
                        }

                        if (unit.team == 1)
                        {
                            World.aiUnitCount -= 1;
                        }
                    }

                    // Health is zeroed and the zones are updated from the unit's current position
                    // before World.removeEntity runs, so updateZones sees the unit with health 0.
                    unit.health = 0;
                    Grid.updateZones(unit, unit.posX, unit.posY);
                    break;

                // Structures have no phase test, so their type count and team total are always
                // lowered. Team 0 lowers team2UnitCount and team 1 lowers team3UnitCount.
                case 6:
                    Unit2 structure = (Unit2) entity;
                    World.decrementCount(6, structure.unitType, structure.team);

                    if (structure.team == 0)
                    {
                        World.team2UnitCount -= 1;
                    }

                    if (structure.team == 1)
                    {
                        World.team3UnitCount -= 1;
                    }

                    structure.health = 0;
                    break;
            }

            World.removeEntity(entity);
        }

        return pc;
    }

    /**
     * Operands: entity id, then three more words that are resolved and whose results are
     * discarded. They are still consumed so the step is pc + 5. The entity is selected through its
     * packed position, not its script id. A missing entity selects nothing.
     */
    static int selectEntity(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short entityArg = code[pc];
        ++pc;
        int entityId = ScriptRunner.resolveArg(slot, entityArg);
        short secondArg = code[pc];
        ++pc;
        ScriptRunner.resolveArg(slot, secondArg);
        short thirdArg = code[pc];
        ++pc;
        ScriptRunner.resolveArg(slot, thirdArg);
        short fourthArg = code[pc];
        ++pc;
        ScriptRunner.resolveArg(slot, fourthArg);
        GameEntity entity = World.findEntityByScriptId(-1, entityId);

        if (entity != null)
        {
            GameController.selectObject(entity.getPackedPosition());
        }

        return pc;
    }

    /**
     * Operands x, y and mode, all resolved. The target point is turned into a top-left scroll
     * position that puts it at the centre of the view, then clamped to the map.
     */
    static int centreCamera(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short xArg = code[pc];
        ++pc;
        int x = ScriptRunner.resolveArg(slot, xArg);
        short yArg = code[pc];
        ++pc;
        int y = ScriptRunner.resolveArg(slot, yArg);
        short modeArg = code[pc];
        ++pc;
        int mode = ScriptRunner.resolveArg(slot, modeArg);
        // Halving is done with a shift. Example: viewWidth 176 gives 88, so x 50 gives left -38,
        // which the next test raises to 0.
        int left = x - (GameApp.viewWidth >> 1);
        int top = y - (GameApp.viewHeight >> 1);

        if (left < 0)
        {
            left = 0;
        }

        // The upper clamp runs after the lower one. If the map is narrower than the play area,
        // left ends negative. Worked example: map 160 wide with viewWidth 176 gives left -16.
        // Worked example: viewWidth 176, map 1024 wide, x 1000 gives 1000 - 88 = 912, clamped to
        // 848.
        if (left > TileMap.mapPixelWidth - GameApp.viewWidth)
        {
            left = TileMap.mapPixelWidth - GameApp.viewWidth;
        }

        if (top < 0)
        {
            top = 0;
        }

        if (top > TileMap.mapPixelHeight - GameApp.viewHeight)
        {
            top = TileMap.mapPixelHeight - GameApp.viewHeight;
        }

        // Mode 0 goes through GameController.scrollTo. Any other mode writes scrollX and scrollY
        // directly and does not call scrollTo. Compare scrollCameraSmooth, whose non-zero mode
        // also calls it.
        if (mode == 0)
        {
            GameController.scrollTo(left, top);
        }
        else
        {
            GameController.scrollX = left;
            GameController.scrollY = top;
        }

        return pc;
    }

    /**
     * The entity id is used raw. Register 4 becomes 1 only when the entity exists and isFinished
     * reports true. A missing entity gives 0, the same as one still running. The step is pc + 2.
     */
    static int checkEntityState(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short entityId = code[pc];
        ++pc;
        GameEntity entity = World.findEntityByScriptId(-1, entityId);

        if (entity != null && entity.isFinished())
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Operands: entity id, then a flag mask. The flag bits are ORed into _flags. For units only,
     * two bits also clear state at once: bit 1024 deselects the unit and bit 16384 drops its
     * target. Non-unit entities get the bits with no side effect.
     */
    static int setEntityFlags(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short entityArg = code[pc];
        ++pc;
        // Masking with 0xFFFF stops a high-bit flag word from sign-extending. Example: the code
        // word -32768 becomes 32768, bit 15, instead of a negative int with every upper bit set.
        int flagsArg = code[pc] & '\uffff';
        ++pc;
        int entityId = ScriptRunner.resolveArg(slot, entityArg);
        int flags = ScriptRunner.resolveArg(slot, flagsArg);
        GameEntity entity = World.findEntityByScriptId(-1, entityId);

        if (entity != null)
        {
            entity._flags |= flags;

            if (entity.type == 5)
            {
                Unit unit = (Unit) entity;

                // Only bits being set trigger this. A mask without 1024 leaves selectedFlag as it
                // was, even if bit 1024 was already set earlier.
                if ((flags & 1024) != 0)
                {
                    unit.selectedFlag = false;
                }

                if ((flags & 16384) != 0)
                {
                    unit.targetId = -1;
                }
            }
        }

        return pc;
    }

    /**
     * Mirror of setEntityFlags with the same operand masking, clearing the given bits from any
     * entity type. Example: _flags 0x4401 with mask 0x4400 leaves 0x0001. Clearing bit 1024 does
     * not re-select the unit, and clearing 16384 does not restore a target. There is no side
     * effect.
     */
    static int clearEntityFlags(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short entityArg = code[pc];
        ++pc;
        int flagsArg = code[pc] & '\uffff';
        ++pc;
        int entityId = ScriptRunner.resolveArg(slot, entityArg);
        int flags = ScriptRunner.resolveArg(slot, flagsArg);
        GameEntity entity = World.findEntityByScriptId(-1, entityId);

        if (entity != null)
        {
            entity._flags &= ~flags;
        }

        return pc;
    }

    /**
     * Consumes three operands and resolves each one, discarding every result. Nothing else
     * changes. It exists only to step the script by pc + 4.
     */
    static int skipOperands(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        ScriptRunner.resolveArg(slot, firstArg);
        short secondArg = code[pc];
        ++pc;
        ScriptRunner.resolveArg(slot, secondArg);
        short thirdArg = code[pc];
        ++pc;
        ScriptRunner.resolveArg(slot, thirdArg);
        return pc;
    }

    /**
     * Neither advances pc nor reads the code block. How the -1 is handled depends on the enclosing
     * opcode: inside repeatInstructions it ends only the nested run, inside runIfAllTrue actions
     * it ends the script, and inside runIfAnyFalse actions it leaves the loop.
     */
    static int endScript(int slot, int block, int pc)
    {
        return -1;
    }

    /**
     * Operands: two words passed raw to ScriptRunner.getOperand, a resolved expected value, and an
     * operator code read raw. The step is pc + 5. The expected value is resolved before getOperand
     * is called.
     */
    static int compareValues(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short operandA = code[pc];
        ++pc;
        short operandB = code[pc];
        ++pc;
        short expectedArg = code[pc];
        ++pc;
        short operator = code[pc];
        ++pc;
        int expected = ScriptRunner.resolveArg(slot, expectedArg);
        int value = ScriptRunner.getOperand(slot, operandA, operandB);

        // The long test is true only when no operator's own comparison holds, and that case writes
        // 0. Example: operator 2 with value 3 and expected 5 makes the third clause false, so
        // register 4 becomes 1. An unknown operator such as 7 passes every clause and writes 0.
        if ((operator != 0 || value != expected) && (operator != 1 || value == expected) && (operator != 2 || value >= expected) && (operator != 3 || value <= expected) && (operator != 4 || value > expected) && (operator != 5 || value < expected))
        {
            ScriptRunner.slots[slot][4] = 0;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 1;
        }

        return pc;
    }

    /**
     * Operands: three words. The first and third are resolved, while the second goes to
     * ScriptRunner.setOperand raw, in the middle position. The step is pc + 4.
     */
    static int evaluateArgs(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        int first = ScriptRunner.resolveArg(slot, firstArg);
        int third = ScriptRunner.resolveArg(slot, thirdArg);
        ScriptRunner.setOperand(slot, first, secondArg, third);
        return pc;
    }

    /**
     * Like compareValues, but the left-hand value is a plain resolved operand rather than going
     * through getOperand. The expected value is resolved first, the operator is read raw, and an
     * unknown operator gives 0. The step is pc + 4.
     */
    static int compareTwoValues(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short valueArg = code[pc];
        ++pc;
        short expectedArg = code[pc];
        ++pc;
        short operator = code[pc];
        ++pc;
        int expected = ScriptRunner.resolveArg(slot, expectedArg);
        int value = ScriptRunner.resolveArg(slot, valueArg);

        if ((operator != 0 || value != expected) && (operator != 1 || value == expected) && (operator != 2 || value >= expected) && (operator != 3 || value <= expected) && (operator != 4 || value > expected) && (operator != 5 || value < expected))
        {
            ScriptRunner.slots[slot][4] = 0;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 1;
        }

        return pc;
    }

    /**
     * The register word is stored biased by 14995. For example, 14995 writes register 0 of the
     * slot and 14999 writes register 4, which would replace the current condition result. The
     * value is resolved, and the step is pc + 3.
     */
    static int storeVariable(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short register = code[pc];
        ++pc;
        short valueArg = code[pc];
        ++pc;
        int value = ScriptRunner.resolveArg(slot, valueArg);
        // The cast keeps the low 16 bits. Example: 40000 is stored as -25536.
        ScriptRunner.slots[slot][register - 14995] = (short) value;
        return pc;
    }

    /**
     * The slot value comes from getOperand with selector 1. Register 4 becomes 1 only on exact
     * equality with the resolved value. The step is pc + 3.
     */
    static int compareEqualsConst(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short operand = code[pc];
        ++pc;
        short valueArg = code[pc];
        ++pc;
        int value = ScriptRunner.resolveArg(slot, valueArg);
        int current = ScriptRunner.getOperand(slot, operand, 1);

        if (value == current)
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * The value word is passed to setOperand raw, not resolved, with a fixed selector of 1,
     * mirroring compareEqualsConst. The step is pc + 3.
     */
    static int evaluateWithDefault(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short operand = code[pc];
        ++pc;
        short value = code[pc];
        ++pc;
        ScriptRunner.setOperand(slot, operand, 1, value);
        return pc;
    }

    /**
     * Same register bias as storeVariable. The compound += narrows to short on its own, so a
     * register at 32767 plus 1 wraps to -32768. The step is pc + 3.
     */
    static int addToVariable(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short register = code[pc];
        ++pc;
        short valueArg = code[pc];
        ++pc;
        int value = ScriptRunner.resolveArg(slot, valueArg);
        ScriptRunner.slots[slot][register - 14995] += value;
        return pc;
    }

    /**
     * Operands: a resolved operand, a raw selector and a biased register word. The getOperand
     * result is narrowed to short before it is stored. The step is pc + 4.
     */
    static int computeAndStore(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short operandArg = code[pc];
        ++pc;
        int operand = ScriptRunner.resolveArg(slot, operandArg);
        short selector = code[pc];
        ++pc;
        short register = code[pc];
        ++pc;
        int value = ScriptRunner.getOperand(slot, operand, selector);
        ScriptRunner.slots[slot][register - 14995] = (short) value;
        return pc;
    }

    /**
     * A fixed-selector form of computeAndStore. The operand is used raw and the selector is 1. The
     * result is narrowed to short and stored in the biased register, and the step is pc + 3.
     */
    static int storeComputedValue(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short operand = code[pc];
        ++pc;
        short register = code[pc];
        ++pc;
        int value = ScriptRunner.getOperand(slot, operand, 1);
        ScriptRunner.slots[slot][register - 14995] = (short) value;
        return pc;
    }

    /**
     * Waits for a resolved number of executions. Example with count 3: register 4 at 0 is reset to
     * -3, then incremented to -2, and pc is returned. The next run gives -1 and returns pc. The
     * third gives 0 and moves on. Count 1 moves on at once and leaves 0. Count 0 also moves on at
     * once but leaves 1.
     */
    static int decrementCounter(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        int next = pc + 1;
        short countArg = code[next++];
        int count = ScriptRunner.resolveArg(slot, countArg);
        // Register 4 is the same cell that conditions write. A 1 left by a condition starts a
        // fresh wait, and anything that writes register 4 between runs changes the remaining
        // count.
        int counter = ScriptRunner.slots[slot][4];

        // register 4 counts up from -count; the opcode repeats until it reaches zero
        if (counter >= 0)
        {
            counter = -count;
        }

        // The counter is stored on both paths, so register 4 ends at 0 (or 1 when count was 0)
        // once the wait is over.
        if (++counter >= 0)
        {
            ScriptRunner.slots[slot][4] = (short) counter;
            return next;
        }
        else
        {
            ScriptRunner.slots[slot][4] = (short) counter;
            return pc;
        }
    }

    /**
     * Operands: the script id, used raw, then four values that are resolved in order and handed to
     * ScriptRunner.startScript. This script continues with the next opcode at pc + 6.
     */
    static int runSpecialAction(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short scriptId = code[pc];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        ScriptRunner.startScript(scriptId, ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg));
        return pc;
    }

    /**
     * The first operand is resolved and discarded. The second word is read but neither resolved
     * nor used. The step is pc + 3.
     */
    static int readAndSkip(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        ScriptRunner.resolveArg(slot, firstArg);
        short secondArg = code[pc];
        ++pc;
        return pc;
    }

    /**
     * One operand word. Any positive value enables, and zero or negative disables. The step is pc
     * + 2.
     */
    static int setSdkState(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short enabled = code[pc];
        ++pc;

        // The operand is read unresolved. Turning the letterbox off also releases keys through
        // GameCanvas.setKeyState(2).
        if (enabled > 0)
        {
            HudRenderer.enableLetterbox();
        }
        else
        {
            HudRenderer.disableLetterbox();
            GameCanvas.setKeyState(2);
        }

        return pc;
    }

    /**
     * Operands: an index and a value, both resolved. The index goes straight into
     * ScriptRunner.valueStack with no range test, so it must lie inside that array or Java throws.
     * Register 4 becomes 1 on equality, and the step is pc + 3.
     */
    static int compareWithArray(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short indexArg = code[pc];
        ++pc;
        short valueArg = code[pc];
        ++pc;
        int index = ScriptRunner.resolveArg(slot, indexArg);

        if (ScriptRunner.resolveArg(slot, valueArg) == ScriptRunner.valueStack[index])
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Both operands are resolved, and the value is narrowed to short on store. For example, 70000
     * becomes 4464. The index must be within valueStack. The step is pc + 3.
     */
    static int storeInArray(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short indexArg = code[pc];
        ++pc;
        short valueArg = code[pc];
        ++pc;
        int index = ScriptRunner.resolveArg(slot, indexArg);
        int value = ScriptRunner.resolveArg(slot, valueArg);
        ScriptRunner.valueStack[index] = (short) value;
        return pc;
    }

    /**
     * Copies valueStack[index] into a slot register, using the same 14995 register bias as
     * storeVariable. The index is resolved and not range-checked. The step is pc + 3.
     */
    static int loadFromArray(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short indexArg = code[pc];
        ++pc;
        short register = code[pc];
        ++pc;
        int index = ScriptRunner.resolveArg(slot, indexArg);
        ScriptRunner.slots[slot][register - 14995] = ScriptRunner.valueStack[index];
        return pc;
    }

    /**
     * One resolved operand that is passed to ScriptRunner.stopScriptsFor. The step is pc + 2.
     */
    static int releaseResource(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short idArg = code[pc];
        ++pc;
        int id = ScriptRunner.resolveArg(slot, idArg);
        ScriptRunner.stopScriptsFor(id);
        return pc;
    }

    /**
     * A one-word opcode. The code block is not read, and the script moves to pc + 1.
     */
    static int skipNop(int slot, int block, int pc)
    {
        ++pc;
        return pc;
    }

    /**
     * Operands in order: group, unit type, x, y, heading, team and owner slot, all resolved. The
     * step is pc + 8. The owner is narrowed to a byte, so 200 would become -56. When spawnUnit
     * returns null, nothing below changes.
     */
    static int spawnEntity(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short groupArg = code[pc];
        ++pc;
        short typeArg = code[pc];
        ++pc;
        short xArg = code[pc];
        ++pc;
        short yArg = code[pc];
        ++pc;
        short headingArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short ownerArg = code[pc];
        ++pc;
        int groupId = ScriptRunner.resolveArg(slot, groupArg);
        int unitType = ScriptRunner.resolveArg(slot, typeArg);
        int x = ScriptRunner.resolveArg(slot, xArg);
        int y = ScriptRunner.resolveArg(slot, yArg);
        int heading = ScriptRunner.resolveArg(slot, headingArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int ownerSlot = ScriptRunner.resolveArg(slot, ownerArg);
        // spawnUnit takes team before heading, the reverse of the operand order in the code.
        Unit unit = World.spawnUnit(unitType, x, y, team, heading, (byte) ownerSlot);

        // A group id of 0 or below keeps whatever serial spawnUnit gave the unit.
        if (unit != null && groupId > 0)
        {
            unit.serial = groupId;
        }

        // The test reads the unit's own ownerSlot, but the counter is indexed with the resolved
        // owner value. That value must be a valid row of CaptureAi.groupTable.
        if (unit != null && unit.team == 1 && unit.ownerSlot > 0)
        {
            CaptureAi.groupTable[ownerSlot][0] += 1;
        }

        return pc;
    }

    /**
     * Selects or deselects every active unit in slots 0..63 that matches a team and a unit type. A
     * negative team or type matches all. Operands type, team and active are resolved, and the step
     * is pc + 4. Every active entry in 0..63 is cast to Unit, so those slots must hold units.
     */
    static int setEntitiesActive(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short typeArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short activeArg = code[pc];
        ++pc;
        int unitType = ScriptRunner.resolveArg(slot, typeArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int active = ScriptRunner.resolveArg(slot, activeArg);
        
        for (int index = 0; index < 64; ++index)
        {
            if (World.entityActive[index] == 1)
            {
                Unit unit = (Unit) World.entities[index];

                // Example: team -1 with type 3 touches type-3 units of every team. Team 0 with
                // type -1 touches every team-0 unit.
                if ((team < 0 || team == unit.team) && (unitType < 0 || unitType == unit.type2))
                {
                    if (active > 0)
                    {
                        unit.selectedFlag = true;
                        PlayerController.hasTarget = true;
                    }
                    else
                    {
                        unit.selectedFlag = false;
                    }

                    // selectedGroup is reset once for every matching unit, whichever way the
                    // selection changed.
                    World.selectedGroup = 0;
                }
            }
        }

        // A positive active value sets hasTarget directly inside the loop. Only a deselect
        // recounts the team-0 units still selected, so hasTarget stays true while any player unit
        // remains selected. Units of other teams selected earlier do not count.
        if (active <= 0)
        {
            int selectedCount = 0;
            
            for (int index = 0; index < 64; ++index)
            {
                if (World.entityActive[index] == 1)
                {
                    Unit unit = (Unit) World.entities[index];

                    if (unit.team == 0 && unit.selectedFlag)
                    {
                        ++selectedCount;
                    }
                }
            }

            if (selectedCount > 0)
            {
                PlayerController.hasTarget = true;
            }
            else
            {
                PlayerController.hasTarget = false;
            }
        }

        return pc;
    }

    /**
     * Assigns up to limit units of one team inside a rectangle to owner slot ownerSlot, keeping
     * the CaptureAi.groupTable counters in column 0 in step. Operands: type, left, top, right,
     * bottom, team, owner and limit, all resolved. The step is pc + 9. The first pass takes free
     * units, and a second pass takes team-1 units from other owners if the limit is still not met.
     */
    static int allocateUnits(int slot, int block, int pc)
    {
        byte maxUnits = 64;
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short typeArg = code[pc];
        ++pc;
        short leftArg = code[pc];
        ++pc;
        short topArg = code[pc];
        ++pc;
        short rightArg = code[pc];
        ++pc;
        short bottomArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short ownerArg = code[pc];
        ++pc;
        short limitArg = code[pc];
        ++pc;
        int unitType = ScriptRunner.resolveArg(slot, typeArg);
        int left = ScriptRunner.resolveArg(slot, leftArg);
        int top = ScriptRunner.resolveArg(slot, topArg);
        int right = ScriptRunner.resolveArg(slot, rightArg);
        int bottom = ScriptRunner.resolveArg(slot, bottomArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int ownerSlot = ScriptRunner.resolveArg(slot, ownerArg);
        int limit = ScriptRunner.resolveArg(slot, limitArg);

        // A negative limit means up to maxUnits (64). A limit of 0 assigns nothing.
        if (limit < 0)
        {
            limit = maxUnits;
        }

        int assigned = 0;
        // The rectangle is written into the static MathUtil.rect array, so these values remain
        // there after this opcode.
        MathUtil.rect[0] = left;
        MathUtil.rect[1] = top;
        MathUtil.rect[2] = right;
        MathUtil.rect[3] = bottom;
        
        int index;

        for (index = 0; index < maxUnits; ++index)
        {
            if (World.entityActive[index] == 1)
            {
                Unit unit = (Unit) World.entities[index];

                // A type of 0 or more also requires flag bit 1024 to be clear. The all-types
                // branch below does not test that bit.
                if (unitType >= 0)
                {
                    if (unit.type2 == unitType && unit.team == team && MathUtil.rectContainsPoint(MathUtil.rect, unit.posX, unit.posY) && (unit._flags & 1024) == 0 && assigned < limit)
                    {
                        // In the first pass, a team-1 unit counts only if no owner slot is set (0
                        // or below). A team-0 unit is assigned whatever its current owner, and no
                        // counter changes. A team-1 unit already owned by this slot is left out
                        // here and in the second pass, so it does not count toward the limit.
                        if (unit.team == 1 && unit.ownerSlot <= 0)
                        {
                            CaptureAi.groupTable[ownerSlot][0] = CaptureAi.groupTable[ownerSlot][0] + 1;
                            unit.ownerSlot = (byte) ownerSlot;
                            ++assigned;
                        }
                        else if (unit.team == 0)
                        {
                            unit.ownerSlot = (byte) ownerSlot;
                            ++assigned;
                        }
                    }
                }
                else if (unit.team == team && MathUtil.rectContainsPoint(MathUtil.rect, unit.posX, unit.posY) && assigned < limit)
                {
                    if (unit.team == 1 && unit.ownerSlot <= 0)
                    {
                        CaptureAi.groupTable[ownerSlot][0] = CaptureAi.groupTable[ownerSlot][0] + 1;
                        unit.ownerSlot = (byte) ownerSlot;
                        ++assigned;
                    }
                    else if (unit.team == 0)
                    {
                        unit.ownerSlot = (byte) ownerSlot;
                        ++assigned;
                    }
                }
            }
        }

        // not enough free units: take enemy units away from other groups
        if (assigned < limit)
        {
            index = 0;

            while (index < maxUnits)
            {
                if (World.entityActive[index] == 1)
                {
                    Unit unit = (Unit) World.entities[index];

                    if (unitType >= 0)
                    {
                        if (unit.type2 == unitType && unit.team == team && MathUtil.rectContainsPoint(MathUtil.rect, unit.posX, unit.posY) && (unit._flags & 1024) == 0 && assigned < limit)
                        {
                            // In the second pass, only team-1 units owned by another slot are
                            // taken. The old slot's counter is lowered only while it is positive,
                            // so it never drops below zero. Units claimed in the first pass now
                            // carry this owner, so they are skipped.
                            if (unit.team == 1 && unit.ownerSlot != ownerSlot)
                            {
                                if (unit.ownerSlot >= 0)
                                {
                                    if (CaptureAi.groupTable[unit.ownerSlot][0] > 0)
                                    {
                                        CaptureAi.groupTable[unit.ownerSlot][0] = CaptureAi.groupTable[unit.ownerSlot][0] - 1;
                                    }
                                }

                                // Example: with limit 3, the first pass claims 2 free units. Here
                                // one unit owned by slot 2 moves over, so groupTable[2][0] drops
                                // by 1 and this slot's count rises by 1, reaching 3.
                                CaptureAi.groupTable[ownerSlot][0] = CaptureAi.groupTable[ownerSlot][0] + 1;
                                unit.ownerSlot = (byte) ownerSlot;
                                ++assigned;
                            }
                        }
                    }
                    else if (unit.team == team && MathUtil.rectContainsPoint(MathUtil.rect, unit.posX, unit.posY) && assigned < limit && unit.team == 1 && unit.ownerSlot != ownerSlot)
                    {
                        // In this all-types branch, the old owner's counter is adjusted only for
                        // owners above 0.
                        if (unit.ownerSlot > 0)
                        {
                            if (CaptureAi.groupTable[unit.ownerSlot][0] > 0)
                            {
                                CaptureAi.groupTable[unit.ownerSlot][0] = CaptureAi.groupTable[unit.ownerSlot][0] - 1;
                            }
                        }

                        CaptureAi.groupTable[ownerSlot][0] = CaptureAi.groupTable[ownerSlot][0] + 1;
                        unit.ownerSlot = (byte) ownerSlot;
                        ++assigned;
                    }
                }

                ++index;
            }
        }

        return pc;
    }

    /**
     * Compares World's per-type unit count for a team against an expected value. Operands: type,
     * team, expected and a raw operator. The step is pc + 5. The result goes into register 4 using
     * the same clause test as compareValues.
     */
    static int countEntities(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short typeArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short expectedArg = code[pc];
        ++pc;
        short operator = code[pc];
        ++pc;
        int expectedRef = ScriptRunner.resolveArg(slot, expectedArg);
        int unitType = ScriptRunner.resolveArg(slot, typeArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int expected = ScriptRunner.resolveArg(slot, expectedRef);
        int count = 0;

        if (unitType >= 0)
        {
            count = World.getCount(5, unitType, team);
        }
        else
        {
            // A negative type sums the counts of unit types 0 through 16. Example: 2 of type 0 and
            // 3 of type 5 give 5.
            for (int type = 0; type < 17; ++type)
            {
                count += World.getCount(5, type, team);
            }
        }

        if ((operator != 0 || count != expected) && (operator != 1 || count == expected) && (operator != 2 || count >= expected) && (operator != 3 || count <= expected) && (operator != 4 || count > expected) && (operator != 5 || count < expected))
        {
            ScriptRunner.slots[slot][4] = 0;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 1;
        }

        return pc;
    }

    /**
     * The structure version of countEntities. It reads World's counts for entity kind 6, and a
     * negative type sums structure types 0 through 7. The operand layout, the step of pc + 5 and
     * the operator handling all match countEntities.
     */
    static int countEntitiesOfType(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short typeArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short expectedArg = code[pc];
        ++pc;
        short operator = code[pc];
        ++pc;
        int expectedRef = ScriptRunner.resolveArg(slot, expectedArg);
        int structureType = ScriptRunner.resolveArg(slot, typeArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int expected = ScriptRunner.resolveArg(slot, expectedRef);
        int count = 0;

        if (structureType >= 0)
        {
            count = World.getCount(6, structureType, team);
        }
        else
        {
            for (int type = 0; type < 8; ++type)
            {
                count += World.getCount(6, type, team);
            }
        }

        if ((operator != 0 || count != expected) && (operator != 1 || count == expected) && (operator != 2 || count >= expected) && (operator != 3 || count <= expected) && (operator != 4 || count > expected) && (operator != 5 || count < expected))
        {
            ScriptRunner.slots[slot][4] = 0;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 1;
        }

        return pc;
    }

    /**
     * Three resolved operands, passed in order to CaptureAi.orderCapture. The step is pc + 4.
     */
    static int setHelperBit(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        int first = ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        int third = ScriptRunner.resolveArg(slot, thirdArg);
        CaptureAi.orderCapture(first, second, third);
        return pc;
    }

    /**
     * Five resolved operands, passed in order to CaptureAi.moveGroup. The step is pc + 6.
     */
    static int moveGroupOrders(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        int first = ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        int third = ScriptRunner.resolveArg(slot, thirdArg);
        int fourth = ScriptRunner.resolveArg(slot, fourthArg);
        int fifth = ScriptRunner.resolveArg(slot, fifthArg);
        CaptureAi.moveGroup(first, second, third, fourth, fifth);
        return pc;
    }

    /**
     * One resolved id, passed to World.removeEntityById. The step is pc + 2.
     */
    static int endOfScriptTimer(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short idArg = code[pc];
        ++pc;
        int id = ScriptRunner.resolveArg(slot, idArg);
        World.removeEntityById(id);
        return pc;
    }

    /**
     * Draws a value from MathUtil.nextRandomRange with the first two resolved operands as bounds,
     * then compares it with the expected value using the usual operator codes. The draw is made on
     * every execution, so repeated runs can give different register 4 results. The step is pc + 5.
     */
    static int compareGameValue(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short expectedArg = code[pc];
        ++pc;
        short operator = code[pc];
        ++pc;
        int first = ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        int expected = ScriptRunner.resolveArg(slot, expectedArg);
        int value = MathUtil.nextRandomRange(first, second);

        if ((operator != 0 || value != expected) && (operator != 1 || value == expected) && (operator != 2 || value >= expected) && (operator != 3 || value <= expected) && (operator != 4 || value > expected) && (operator != 5 || value < expected))
        {
            ScriptRunner.slots[slot][4] = 0;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 1;
        }

        return pc;
    }

    /**
     * Same operands and clamping as centreCamera, and mode 0 again just calls scrollTo. Other
     * modes move the view directly and then drag the player cursor along by the same amount before
     * calling scrollTo.
     */
    static int scrollCameraSmooth(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short xArg = code[pc];
        ++pc;
        int x = ScriptRunner.resolveArg(slot, xArg);
        short yArg = code[pc];
        ++pc;
        int y = ScriptRunner.resolveArg(slot, yArg);
        short modeArg = code[pc];
        ++pc;
        int mode = ScriptRunner.resolveArg(slot, modeArg);
        int left = x - (GameApp.viewWidth >> 1);
        int top = y - (GameApp.viewHeight >> 1);

        if (left < 0)
        {
            left = 0;
        }

        if (left > TileMap.mapPixelWidth - GameApp.viewWidth)
        {
            left = TileMap.mapPixelWidth - GameApp.viewWidth;
        }

        if (top < 0)
        {
            top = 0;
        }

        if (top > TileMap.mapPixelHeight - GameApp.viewHeight)
        {
            top = TileMap.mapPixelHeight - GameApp.viewHeight;
        }

        if (mode == 0)
        {
            GameController.scrollTo(left, top);
        }
        else
        {
            // keep the player's cursor at the same place on screen
            int offsetX = PlayerController.playerX - GameController.scrollX;
            int offsetY = PlayerController.playerY - GameController.scrollY;
            // Example: playerX 120 with scrollX 100 gives an offset of 20. A new left of 300 then
            // moves playerX to 320, 20 pixels from the view edge as before.
            GameController.scrollX = left;
            GameController.scrollY = top;
            PlayerController.playerX = left + offsetX;
            PlayerController.playerY = top + offsetY;
            // scrollTo is called after scrollX and scrollY already hold the target, so it starts
            // from a position that is already there.
            GameController.scrollTo(left, top);
        }

        return pc;
    }

    /**
     * Looks up a unit by resolved script id with 5 as the first argument, and gives it order 2
     * with target -1 at the resolved x and y. The step is pc + 4. A missing unit is ignored.
     */
    static int updateEntityState(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short unitArg = code[pc];
        ++pc;
        short xArg = code[pc];
        ++pc;
        short yArg = code[pc];
        ++pc;
        int unitId = ScriptRunner.resolveArg(slot, unitArg);
        int x = ScriptRunner.resolveArg(slot, xArg);
        int y = ScriptRunner.resolveArg(slot, yArg);
        Unit unit = (Unit) World.findEntityByScriptId(5, unitId);

        if (unit != null)
        {
            unit.setOrder(2, -1, x, y);
        }

        return pc;
    }

    /**
     * Five resolved operands. A message is queued only while World.mode is 0, and in every other
     * mode the operands are consumed with no effect. The third and fourth values go near the end
     * of MessageBox.enqueue's arguments, after fifth, with a false last flag that queueMessage
     * sets to true.
     */
    static int createBuilding(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        int first = ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        int third = ScriptRunner.resolveArg(slot, thirdArg);
        int fourth = ScriptRunner.resolveArg(slot, fourthArg);
        int fifth = ScriptRunner.resolveArg(slot, fifthArg);

        if (World.mode == 0)
        {
            MessageBox.enqueue(first, second, 0, -1, -1, -1, 0, fifth, third, fourth, 1, false);
        }

        return pc;
    }

    /**
     * Two resolved operands, passed to TutorialManager.startWait. The step is pc + 3.
     */
    static int placeUnit(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        TutorialManager.startWait(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg));
        return pc;
    }

    /**
     * Four resolved operands, passed in order to TutorialManager.startPointer. The step is pc + 5.
     */
    static int placeUnitAt(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        TutorialManager.startPointer(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg));
        return pc;
    }

    /**
     * Four resolved operands for TutorialManager.startTrackUnit, with -1 as the fifth argument.
     * startPointerAt calls the same method with a resolved value there instead. The step is pc +
     * 5.
     */
    static int placeUnitDefault(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        TutorialManager.startTrackUnit(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg), -1);
        return pc;
    }

    /**
     * Four resolved operands, passed in order to TutorialManager.startWaitForCount. The step is pc
     * + 5.
     */
    static int startAreaPrompt(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        TutorialManager.startWaitForCount(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg));
        return pc;
    }

    /**
     * Six resolved operands, passed in order to TutorialManager.startCameraFocus. The step is pc +
     * 7.
     */
    static int startMovePrompt(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        short sixthArg = code[pc];
        ++pc;
        TutorialManager.startCameraFocus(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg), ScriptRunner.resolveArg(slot, fifthArg), ScriptRunner.resolveArg(slot, sixthArg));
        return pc;
    }

    /**
     * Three resolved operands, passed in order to TutorialManager.startHighlightButton. The step
     * is pc + 4.
     */
    static int startUnitPrompt(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        TutorialManager.startHighlightButton(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg));
        return pc;
    }

    /**
     * All three operand words go to World.createTimedPopup raw, without resolveArg, so they cannot
     * come from registers. They are reordered: the third word before the first, with the second
     * after the fixed 33. The step is pc + 4.
     */
    static int addEffect(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        World.createTimedPopup(1, 0, 0, thirdArg, firstArg, 33, secondArg);
        return pc;
    }

    /**
     * The unit id is used raw and looked up with 5 as the first argument. The unit's linked entity
     * is removed from World and the reference cleared, so a later run finds it null. The step is
     * pc + 2.
     */
    static int releaseAttachment(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short unitId = code[pc];
        ++pc;
        Unit unit = (Unit) World.findEntityByScriptId(5, unitId);

        if (unit != null)
        {
            World.removeEntity(unit.linkedEntity);
            unit.linkedEntity = null;
        }

        return pc;
    }

    /**
     * Three resolved operands, passed in order to TutorialManager.startWaitEvent. The step is pc +
     * 4.
     */
    static int showTutorialMessage(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        TutorialManager.startWaitEvent(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg));
        return pc;
    }

    /**
     * Five resolved operands, passed in order to TutorialManager.startUnitHint. The step is pc +
     * 6.
     */
    static int startAreaPointer(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        TutorialManager.startUnitHint(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg), ScriptRunner.resolveArg(slot, fifthArg));
        return pc;
    }

    /**
     * Three resolved operands, passed in order to TutorialManager.startDialogHint. The step is pc
     * + 4.
     */
    static int showTimedMessage(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        TutorialManager.startDialogHint(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg));
        return pc;
    }

    /**
     * Scans the 8 TutorialManager slots for one whose column 0 is 1 and whose column 2 equals the
     * resolved id. A match writes 1 to register 4 and anything else writes 0. isPromptInactive
     * writes the opposite value. The step is pc + 2.
     */
    static int isPromptActive(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short promptArg = code[pc];
        ++pc;
        int promptId = ScriptRunner.resolveArg(slot, promptArg);
        int found = 0;

        for (int index = 0; index < 8; ++index)
        {
            if (TutorialManager.slots[index][0] == 1 && TutorialManager.slots[index][2] == promptId)
            {
                found = 1;
                break;
            }
        }

        if (found != 0)
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Operands: category, item, state and build time, all resolved. The step is pc + 5. Category 3
     * edits the HUD requirement grid or, for item 31, the player's tier. Any other category sets
     * or clears a HudRenderer slot bit from whether state is positive, and category 1 also sets
     * the item's hp value when the bit is set.
     */
    static int setUnlockState(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short categoryArg = code[pc];
        ++pc;
        short itemArg = code[pc];
        ++pc;
        short stateArg = code[pc];
        ++pc;
        short buildTimeArg = code[pc];
        ++pc;
        int category = ScriptRunner.resolveArg(slot, categoryArg);
        int itemId = ScriptRunner.resolveArg(slot, itemArg);
        int state = ScriptRunner.resolveArg(slot, stateArg);
        int buildTime = ScriptRunner.resolveArg(slot, buildTimeArg);

        if (category == 3)
        {
            if (itemId == 31)
            {
                // States 1 and 3 behave the same. States 4 and values above 6 change nothing. Only
                // state 5 calls activate on leader 0, and states 5 and 6 set playerTier, while
                // states 0 to 3 set playerMaxTier.
                switch (state)
                {
                    case 0:
                        World.playerMaxTier = 0;
                        HudRenderer.requirements[0][0] = -3;
                        HudRenderer.requirements[0][1] = -3;
                        break;

                    case 1:
                    case 3:
                        World.playerMaxTier = 2;
                        break;

                    case 2:
                        World.playerMaxTier = 1;
                        HudRenderer.requirements[0][1] = -3;
                        break;

                    case 5:
                        HudRenderer.requirements[0][0] = -1;
                        World.playerTier = 1;
                        World.leaders[0].activate();
                        break;

                    case 6:
                        HudRenderer.requirements[0][0] = -1;
                        HudRenderer.requirements[0][1] = -1;
                        World.playerTier = 2;
                        break;

                    default:
                        break;
                }
            }
            else
            {
                // Searches the 6 by 2 slotBitIndex grid of the current levelVariant for the item.
                // Only the first matching cell is changed, after which the method returns at once.
                for (int row = 0; row < 6; ++row)
                {
                    for (int column = 0; column < 2; ++column)
                    {
                        if (HudRenderer.slotBitIndex[World.levelVariant][row][column] == itemId)
                        {
                            if (state == 0)
                            {
                                HudRenderer.requirements[row][column] = -3;
                            }
                            else if (state == 1)
                            {
                                HudRenderer.requirements[row][column] = -2;
                            }
                            else if (state == 4)
                            {
                                // State 4 also sets bit itemId of World.hintMask. Example: item 5
                                // sets bit 32. A matched item with any state other than 0, 1 or 4
                                // returns without any change.
                                HudRenderer.requirements[row][column] = -1;
                                World.hintMask |= 1 << itemId;
                            }

                            return pc;
                        }
                    }
                }
            }
        }
        else if (state > 0)
        {
            HudRenderer.setSlotBit(category, itemId);

            if (category == 1)
            {
                if (buildTime == -1)
                {
                    // A build time of -1 means the default: 14 times the item's power stat. For
                    // example, a stat of 5 gives 70. Any other value, including 0, is stored as
                    // given.
                    HudRenderer.hpValues[itemId] = 14 * World.getPowerStat(itemId, 0);
                }
                else
                {
                    HudRenderer.hpValues[itemId] = buildTime;
                }
            }
        }
        else
        {
            HudRenderer.clearSlotBit(category, itemId);
        }

        return pc;
    }

    /**
     * One resolved operand, passed to TutorialManager.removeByOwner. The step is pc + 2.
     */
    static int completeTutorialStep(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short stepArg = code[pc];
        ++pc;
        TutorialManager.removeByOwner(ScriptRunner.resolveArg(slot, stepArg));
        return pc;
    }

    /**
     * Register 4 becomes 1 when World.buildCounts[team][itemId] is positive. Team and item are
     * resolved and not range-checked, so both must index that array. The step is pc + 3.
     */
    static int checkAvailable(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short itemArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        int itemId = ScriptRunner.resolveArg(slot, itemArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);

        if (World.buildCounts[team][itemId] > 0)
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Four resolved operands, passed in order to World.applyModifier. The step is pc + 5.
     */
    static int applyModifier(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        World.applyModifier(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg));
        return pc;
    }

    /**
     * Four resolved operands, passed in order to World.removeModifier. The step is pc + 5.
     */
    static int removeModifier(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        World.removeModifier(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg));
        return pc;
    }

    /**
     * Register 4 is set to 0 before the search, so an id with no record reads as false. Only the
     * first record whose id matches is compared. Example: a match in the third record sits at
     * offset 38, so its state is read at 43. The step is pc + 3.
     */
    static int checkObjectState(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short objectArg = code[pc];
        ++pc;
        short stateArg = code[pc];
        ++pc;
        int objectId = ScriptRunner.resolveArg(slot, objectArg);
        int expectedState = ScriptRunner.resolveArg(slot, stateArg);
        int offset = 0;
        ScriptRunner.slots[slot][4] = 0;
        int index = 0;

        // object records are 19 values long: id at 4, state at 5
        while (index < Grid.zoneCount)
        {
            if (Grid.zoneData[offset + 4] != objectId)
            {
                offset += 19;
                ++index;
                continue;
            }

            if (expectedState == Grid.zoneData[offset + 5])
            {
                ScriptRunner.slots[slot][4] = 1;
            }

            break;
        }

        return pc;
    }

    /**
     * Any positive resolved value sets CaptureAi.regroupPending, and zero or negative clears it.
     * The step is pc + 2.
     */
    static int setAiPrimaryEnabled(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short enabledArg = code[pc];
        ++pc;

        if (ScriptRunner.resolveArg(slot, enabledArg) > 0)
        {
            CaptureAi.regroupPending = true;
        }
        else
        {
            CaptureAi.regroupPending = false;
        }

        return pc;
    }

    /**
     * Same pattern as setAiPrimaryEnabled, applied to CaptureAi.autoCapture. The step is pc + 2.
     */
    static int setAiSecondaryEnabled(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short enabledArg = code[pc];
        ++pc;

        if (ScriptRunner.resolveArg(slot, enabledArg) > 0)
        {
            CaptureAi.autoCapture = true;
        }
        else
        {
            CaptureAi.autoCapture = false;
        }

        return pc;
    }

    /**
     * Four resolved operands, passed in order to World.revealRectPx. The step is pc + 4 + 1, that
     * is pc + 5.
     */
    static int configureArea(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        World.revealRectPx(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg));
        return pc;
    }

    /**
     * The same scan as isPromptActive with the result inverted. Register 4 is 1 when no active
     * tutorial slot holds the id. The step is pc + 2.
     */
    static int isPromptInactive(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short promptArg = code[pc];
        ++pc;
        int promptId = ScriptRunner.resolveArg(slot, promptArg);
        int found = 0;

        for (int index = 0; index < 8; ++index)
        {
            if (TutorialManager.slots[index][0] == 1 && TutorialManager.slots[index][2] == promptId)
            {
                found = 1;
                break;
            }
        }

        if (found == 0)
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Operands: unit, order, target, x and y, all resolved. The step is pc + 6. Only type-5
     * entities are ordered, and anything else is ignored.
     */
    static int orderUnit(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short unitArg = code[pc];
        ++pc;
        short orderArg = code[pc];
        ++pc;
        short targetArg = code[pc];
        ++pc;
        short xArg = code[pc];
        ++pc;
        short yArg = code[pc];
        ++pc;
        int unitId = ScriptRunner.resolveArg(slot, unitArg);
        int order = ScriptRunner.resolveArg(slot, orderArg);
        int targetId = ScriptRunner.resolveArg(slot, targetArg);
        int targetX = ScriptRunner.resolveArg(slot, xArg);
        int targetY = ScriptRunner.resolveArg(slot, yArg);
        GameEntity entity = World.findEntityByScriptId(-1, unitId);

        if (entity != null && entity.type == 5)
        {
            Unit unit = (Unit) entity;

            // Order 8 passes the resolved target value to setOrder unchanged. Every other order
            // turns the target script id into the target's packed position, or into -1 if it is
            // missing.
            if (order != 8)
            {
                GameEntity target = World.findEntityByScriptId(-1, targetId);

                if (target != null)
                {
                    targetId = target.getPackedPosition();

                    // A coordinate of 0 or below is replaced by the target's position. Example: x
                    // 0 and y 250 with a target at (64, 96) give (64, 250). With a missing target,
                    // the given coordinates are kept as they are.
                    if (targetX <= 0)
                    {
                        targetX = target.posX;
                    }

                    if (targetY <= 0)
                    {
                        targetY = target.posY;
                    }
                }
                else
                {
                    targetId = -1;
                }
            }

            unit.setOrder(order, targetId, targetX, targetY);
        }

        return pc;
    }

    /**
     * Body animation is the resolved base plus the unit's direction. A unit with a directional
     * sprite also gets turret animation base + 40 + facingOffset. Example: base 10, direction 3
     * and facingOffset 2 give 13 and 52. Only type-5 entities are affected, and the step is pc +
     * 3.
     */
    static int animateUnit(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short unitArg = code[pc];
        ++pc;
        short animationArg = code[pc];
        ++pc;
        int unitId = ScriptRunner.resolveArg(slot, unitArg);
        int animation = ScriptRunner.resolveArg(slot, animationArg);
        GameEntity entity = World.findEntityByScriptId(-1, unitId);

        if (entity != null && entity.type == 5)
        {
            Unit unit = (Unit) entity;
            unit.setAnimation(animation + ((GameEntity) unit).direction);

            if (unit.hasDirectionalSprite())
            {
                unit.setTurretAnim(animation + 40 + unit.facingOffset);
            }
        }

        return pc;
    }

    /**
     * The body half of animateUnit: base plus direction, with the turret left alone. It uses the
     * same lookup, the same type-5 test and the same step of pc + 3.
     */
    static int animateBody(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short unitArg = code[pc];
        ++pc;
        short animationArg = code[pc];
        ++pc;
        int unitId = ScriptRunner.resolveArg(slot, unitArg);
        int animation = ScriptRunner.resolveArg(slot, animationArg);
        GameEntity entity = World.findEntityByScriptId(-1, unitId);

        if (entity != null && entity.type == 5)
        {
            GameEntity body = (Unit) entity;
            body.setAnimation(animation + body.direction);
        }

        return pc;
    }

    /**
     * The turret half of animateUnit, but without the +40 that animateUnit adds. The same base
     * gives a turret frame 40 lower here. Units without a directional sprite are left alone.
     */
    static int animateTurret(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short unitArg = code[pc];
        ++pc;
        short animationArg = code[pc];
        ++pc;
        int unitId = ScriptRunner.resolveArg(slot, unitArg);
        int animation = ScriptRunner.resolveArg(slot, animationArg);
        GameEntity entity = World.findEntityByScriptId(-1, unitId);

        if (entity != null && entity.type == 5)
        {
            Unit unit = (Unit) entity;

            if (unit.hasDirectionalSprite())
            {
                unit.setTurretAnim(animation + unit.facingOffset);
            }
        }

        return pc;
    }

    /**
     * Only the group id is used. The two following operands are resolved and discarded but still
     * consumed, so the step is pc + 4.
     */
    static int resetAiGroup(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short groupArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        int groupId = ScriptRunner.resolveArg(slot, groupArg);
        ScriptRunner.resolveArg(slot, secondArg);
        ScriptRunner.resolveArg(slot, thirdArg);
        CaptureAi.resetGroup(groupId);
        return pc;
    }

    /**
     * Five resolved operands, passed in order to TutorialManager.startWaitForUnitKill. The step is
     * pc + 6.
     */
    static int startTargetPrompt(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        TutorialManager.startWaitForUnitKill(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg), ScriptRunner.resolveArg(slot, fifthArg));
        return pc;
    }

    /**
     * Two resolved operands, passed to TutorialManager.startWaitForPress. The step is pc + 3.
     */
    static int startPrompt(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        TutorialManager.startWaitForPress(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg));
        return pc;
    }

    /**
     * Eleven operands, resolved in order and passed in the same order to
     * TutorialManager.startDialog. The step is pc + 12. The logging calls only report the values.
     */
    static int startPauseTutorial(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short message0Arg = code[pc];
        ++pc;
        short message1Arg = code[pc];
        ++pc;
        short message2Arg = code[pc];
        ++pc;
        short message3Arg = code[pc];
        ++pc;
        short message4Arg = code[pc];
        ++pc;
        short sixthArg = code[pc];
        ++pc;
        short seventhArg = code[pc];
        ++pc;
        short eighthArg = code[pc];
        ++pc;
        short unit1Arg = code[pc];
        ++pc;
        short unit2Arg = code[pc];
        ++pc;
        short unit3Arg = code[pc];
        ++pc;
        int message0 = ScriptRunner.resolveArg(slot, message0Arg);
        int message1 = ScriptRunner.resolveArg(slot, message1Arg);
        int message2 = ScriptRunner.resolveArg(slot, message2Arg);
        int message3 = ScriptRunner.resolveArg(slot, message3Arg);
        int message4 = ScriptRunner.resolveArg(slot, message4Arg);
        int sixth = ScriptRunner.resolveArg(slot, sixthArg);
        int seventh = ScriptRunner.resolveArg(slot, seventhArg);
        int eighth = ScriptRunner.resolveArg(slot, eighthArg);
        int unit1 = ScriptRunner.resolveArg(slot, unit1Arg);
        int unit2 = ScriptRunner.resolveArg(slot, unit2Arg);
        int unit3 = ScriptRunner.resolveArg(slot, unit3Arg);
        SharedState.logValue("Start the Pause tutorial");
        SharedState.logValue(" message0 = " + message0 + " message1 = " + message1 + " message2 = " + message2 + " message3 = " + message3 + " message4 = " + message4);
        SharedState.logValue("unit1 = " + unit1 + " unit2 = " + unit2 + " unit3 = " + unit3);
        TutorialManager.startDialog(message0, message1, message2, message3, message4, sixth, seventh, eighth, unit1, unit2, unit3);
        return pc;
    }

    /**
     * Three resolved operands, passed in order to CaptureAi.buildUnit. The step is pc + 4.
     */
    static int assignAiTarget(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        CaptureAi.buildUnit(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg));
        return pc;
    }

    /**
     * One resolved operand, handed to GameController.setState. The step is pc + 2.
     */
    static int setCameraMode(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short modeArg = code[pc];
        ++pc;
        GameController.setState(ScriptRunner.resolveArg(slot, modeArg));
        return pc;
    }

    /**
     * Writes the state into the first 19-value Grid zone record whose id at offset 4 matches, and
     * stops there. An unknown id changes nothing. The step is pc + 3.
     */
    static int setObjectState(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short objectArg = code[pc];
        ++pc;
        short stateArg = code[pc];
        ++pc;
        int objectId = ScriptRunner.resolveArg(slot, objectArg);
        int state = ScriptRunner.resolveArg(slot, stateArg);
        int offset = 0;

        for (int index = 0; index < Grid.zoneCount; ++index)
        {
            if (Grid.zoneData[offset + 4] == objectId)
            {
                Grid.zoneData[offset + 5] = state;
                break;
            }

            offset += 19;
        }

        return pc;
    }

    /**
     * Gives one order to every unit matching owner slot, team and type, where an owner of 0 or
     * below, a negative team or a negative type matches all. Operands: owner, team, type, order,
     * target, x, y and chance, all resolved. The step is pc + 9. A missing target is first chosen
     * automatically.
     */
    static int orderUnits(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short ownerArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short typeArg = code[pc];
        ++pc;
        short orderArg = code[pc];
        ++pc;
        short targetArg = code[pc];
        ++pc;
        short xArg = code[pc];
        ++pc;
        short yArg = code[pc];
        ++pc;
        short chanceArg = code[pc];
        ++pc;
        int ownerSlot = ScriptRunner.resolveArg(slot, ownerArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int unitType = ScriptRunner.resolveArg(slot, typeArg);
        int order = ScriptRunner.resolveArg(slot, orderArg);
        int targetId = ScriptRunner.resolveArg(slot, targetArg);
        int targetX = ScriptRunner.resolveArg(slot, xArg);
        int targetY = ScriptRunner.resolveArg(slot, yArg);
        int chance = ScriptRunner.resolveArg(slot, chanceArg);
        // Example: team 0 gives 1, team 1 gives 0, and team -1 gives 0 because (-1 + 1) % 2 is 0.
        int enemyTeam = (team + 1) % 2;

        // no target given: pick a random enemy unit, or fall back to the enemy command centre
        if (order == 3 && targetId == -1 || order == 9 && (targetX == -1 || targetY == -1))
        {
            // Example with chance 30: a roll of 30 or more searches for a random enemy unit, and a
            // lower roll goes straight to the enemy leader. Chance 0 always searches.
            if (MathUtil.nextRandomBelow(100) >= chance)
            {
                int checked = 0;
                // The scan starts at a random slot and wraps. Start 60 visits 60 to 63, then 0 to
                // 59, so each slot is checked once.
                int start = MathUtil.nextRandomBelow(64);

                while (checked < 64)
                {
                    int index = (start + checked) % 64;
                    ++checked;

                    if (World.entityActive[index] != 1)
                    {
                        continue;
                    }

                    Unit unit = (Unit) World.entities[index];

                    // Skipped: units of a non-enemy team (this test applies only when team is 0 or
                    // more), units with no health, types 11 to 14, and type 7. With a negative
                    // team, a unit of any team can be picked.
                    if (team >= 0 && unit.team != enemyTeam || unit.health <= 0 || unit.type2 >= 11 && unit.type2 <= 14 || unit.type2 == 7)
                    {
                        continue;
                    }

                    targetId = unit.getPackedPosition();

                    // For order 3, only the target id is filled in and the coordinates keep their
                    // operand values. Order 9 also takes the unit's position.
                    if (order == 9)
                    {
                        targetX = unit.posX;
                        targetY = unit.posY;
                    }

                    break;
                }

                // If the scan found nothing, the enemy leader becomes the target, the same as on a
                // low roll.
                if (targetId == -1)
                {
                    targetId = World.leaders[enemyTeam].getPackedPosition();

                    if (order == 9)
                    {
                        targetX = World.leaders[enemyTeam].posX;
                        targetY = World.leaders[enemyTeam].posY;
                    }
                }
            }
            else
            {
                targetId = World.leaders[enemyTeam].getPackedPosition();

                if (order == 9)
                {
                    targetX = World.leaders[enemyTeam].posX;
                    targetY = World.leaders[enemyTeam].posY;
                }
            }
        }
        else if (order != 8)
        {
            // With an explicit target, the lookup and the replacement of non-positive coordinates
            // work as in orderUnit. Order 8 skips the lookup.
            GameEntity target = World.findEntityByScriptId(-1, targetId);

            if (target != null)
            {
                targetId = target.getPackedPosition();

                if (targetX <= 0)
                {
                    targetX = target.posX;
                }

                if (targetY <= 0)
                {
                    targetY = target.posY;
                }
            }
            else
            {
                targetId = -1;
            }
        }

        // All matching units receive the same order and target in one pass. A unit's current order
        // is not checked.
        for (int index = 0; index < 64; ++index)
        {
            if (World.entityActive[index] == 1)
            {
                Unit unit = (Unit) World.entities[index];

                if ((ownerSlot <= 0 || unit.ownerSlot == ownerSlot) && (team < 0 || unit.team == team) && (unitType < 0 || unit.type2 == unitType))
                {
                    unit.setOrder(order, targetId, targetX, targetY);
                }
            }
        }

        return pc;
    }

    /**
     * Counts active units in slots 0..63 by type and team, where negative values match all, inside
     * an inclusive rectangle, then compares the count. Example: left 0 and right 100 include a
     * unit at x 100. The step is pc + 9.
     */
    static int countUnitsInArea(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short typeArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short leftArg = code[pc];
        ++pc;
        short topArg = code[pc];
        ++pc;
        short rightArg = code[pc];
        ++pc;
        short bottomArg = code[pc];
        ++pc;
        short expectedArg = code[pc];
        ++pc;
        short operator = code[pc];
        ++pc;
        int expectedRef = ScriptRunner.resolveArg(slot, expectedArg);
        int unitType = ScriptRunner.resolveArg(slot, typeArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int left = ScriptRunner.resolveArg(slot, leftArg);
        int top = ScriptRunner.resolveArg(slot, topArg);
        int right = ScriptRunner.resolveArg(slot, rightArg);
        int bottom = ScriptRunner.resolveArg(slot, bottomArg);
        int expected = ScriptRunner.resolveArg(slot, expectedRef);
        int count = 0;

        for (int index = 0; index < 64; ++index)
        {
            if (World.entityActive[index] == 1)
            {
                Unit unit = (Unit) World.entities[index];

                if ((unit.type2 == unitType || unitType < 0) && (unit.team == team || team < 0) && unit.posX >= left && unit.posX <= right && unit.posY >= top && unit.posY <= bottom)
                {
                    ++count;
                }
            }
        }

        // This positive test gives the same results as the negated form in compareValues. An
        // unknown operator writes 0.
        if (operator == 0 && count == expected || operator == 1 && count != expected || operator == 2 && count < expected || operator == 3 && count > expected || operator == 4 && count <= expected || operator == 5 && count >= expected)
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Same as countUnitsInArea but over structure slots 64..159, cast to Unit2 and matched on
     * unitType. The bounds are inclusive and the step is pc + 9.
     */
    static int countStructuresInArea(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short typeArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short leftArg = code[pc];
        ++pc;
        short topArg = code[pc];
        ++pc;
        short rightArg = code[pc];
        ++pc;
        short bottomArg = code[pc];
        ++pc;
        short expectedArg = code[pc];
        ++pc;
        short operator = code[pc];
        ++pc;
        int expectedRef = ScriptRunner.resolveArg(slot, expectedArg);
        int structureType = ScriptRunner.resolveArg(slot, typeArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int left = ScriptRunner.resolveArg(slot, leftArg);
        int top = ScriptRunner.resolveArg(slot, topArg);
        int right = ScriptRunner.resolveArg(slot, rightArg);
        int bottom = ScriptRunner.resolveArg(slot, bottomArg);
        int expected = ScriptRunner.resolveArg(slot, expectedRef);
        int count = 0;

        for (int index = 64; index < 160; ++index)
        {
            if (World.entityActive[index] == 1)
            {
                Unit2 structure = (Unit2) World.entities[index];

                if ((structure.unitType == structureType || structureType < 0) && (structure.team == team || team < 0) && structure.posX >= left && structure.posX <= right && structure.posY >= top && structure.posY <= bottom)
                {
                    ++count;
                }
            }
        }

        if (operator == 0 && count == expected || operator == 1 && count != expected || operator == 2 && count < expected || operator == 3 && count > expected || operator == 4 && count <= expected || operator == 5 && count >= expected)
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Eight operands. The third is passed to MessageBox.enqueue raw while the rest are resolved,
     * followed by fixed -1, -1, -1 and true. The step is pc + 9.
     */
    static int queueMessage(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short third = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        short sixthArg = code[pc];
        ++pc;
        short seventhArg = code[pc];
        ++pc;
        short eighthArg = code[pc];
        ++pc;
        MessageBox.enqueue(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), third, ScriptRunner.resolveArg(slot, fourthArg), ScriptRunner.resolveArg(slot, fifthArg), ScriptRunner.resolveArg(slot, sixthArg), ScriptRunner.resolveArg(slot, seventhArg), ScriptRunner.resolveArg(slot, eighthArg), -1, -1, -1, true);
        return pc;
    }

    /**
     * A one-word opcode that calls World.endLevel(0). The returned pc + 1 still leads to a next
     * opcode, so the script only stops if an endScript follows.
     */
    static int endMissionSuccess(int slot, int block, int pc)
    {
        ++pc;
        World.endLevel(0);
        return pc;
    }

    /**
     * Same as endMissionSuccess with 1 as the endLevel argument. The step is pc + 1.
     */
    static int endMissionFailure(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        World.endLevel(1);
        return pc;
    }

    /**
     * A one-word opcode that turns the highlight on and resets both path texts to 0. hideOverlay
     * turns it off but leaves the texts as they are.
     */
    static int showOverlay(int slot, int block, int pc)
    {
        ++pc;
        HudRenderer.upgradeHighlightActive = true;
        HudRenderer.upgradePathBText = 0;
        HudRenderer.upgradePathAText = 0;
        return pc;
    }

    /**
     * Clears only the highlight flag, and the step is pc + 1.
     */
    static int hideOverlay(int slot, int block, int pc)
    {
        ++pc;
        HudRenderer.upgradeHighlightActive = false;
        return pc;
    }

    /**
     * Both scrollSpeed and maxScrollSpeed get the same resolved value. The step is pc + 2.
     */
    static int setCameraSpeed(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short speedArg = code[pc];
        ++pc;
        int speed = ScriptRunner.resolveArg(slot, speedArg);
        GameController.scrollSpeed = speed;
        GameController.maxScrollSpeed = speed;
        return pc;
    }

    /**
     * Six resolved operands. The second value goes to Grid.addTimedSlot last, after the third to
     * sixth. The step is pc + 7.
     */
    static int placeObject(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        short sixthArg = code[pc];
        ++pc;
        int first = ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        Grid.addTimedSlot(first, ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg), ScriptRunner.resolveArg(slot, fifthArg), ScriptRunner.resolveArg(slot, sixthArg), second);
        return pc;
    }

    /**
     * Like placeObject with one more operand: the second value goes last, after the third to
     * seventh, to Grid.addSlot. The step is pc + 8.
     */
    static int placeObjectLayer(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        short sixthArg = code[pc];
        ++pc;
        short seventhArg = code[pc];
        ++pc;
        int first = ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        Grid.addSlot(first, ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg), ScriptRunner.resolveArg(slot, fifthArg), ScriptRunner.resolveArg(slot, sixthArg), ScriptRunner.resolveArg(slot, seventhArg), second);
        return pc;
    }

    /**
     * Two resolved operands, passed to Grid.setSlotState. The step is pc + 3.
     */
    static int clearObject(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        Grid.setSlotState(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg));
        return pc;
    }

    /**
     * Calls TutorialManager.startTrackUnit with zeros for its second and third arguments. The
     * resolved third operand goes fourth and the second operand goes fifth. The step is pc + 4.
     */
    static int startPointerAt(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        int first = ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        TutorialManager.startTrackUnit(first, 0, 0, ScriptRunner.resolveArg(slot, thirdArg), second);
        return pc;
    }

    /**
     * Seven operands. The first is resolved and discarded, and the other six set up a new entity
     * from World.allocateEntity(2), with -1 and 0 appended. A null allocation is ignored. The step
     * is pc + 8.
     */
    static int spawnEffect(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        short sixthArg = code[pc];
        ++pc;
        short seventhArg = code[pc];
        ++pc;
        ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        int third = ScriptRunner.resolveArg(slot, thirdArg);
        int fourth = ScriptRunner.resolveArg(slot, fourthArg);
        int fifth = ScriptRunner.resolveArg(slot, fifthArg);
        int sixth = ScriptRunner.resolveArg(slot, sixthArg);
        int seventh = ScriptRunner.resolveArg(slot, seventhArg);
        GameEntity entity = World.allocateEntity(2);

        if (entity != null)
        {
            entity.initEffect(second, third, fourth, fifth, sixth, seventh, -1, 0);
        }

        return pc;
    }

    /**
     * One resolved operand, passed to MathUtil.configureMoveBar with true as the first and last
     * arguments. disableOption passes false first. The step is pc + 2.
     */
    static int enableOption(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short optionArg = code[pc];
        ++pc;
        MathUtil.configureMoveBar(true, ScriptRunner.resolveArg(slot, optionArg), true);
        return pc;
    }

    /**
     * Same as enableOption with false as the first argument. The step is pc + 2.
     */
    static int disableOption(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short optionArg = code[pc];
        ++pc;
        MathUtil.configureMoveBar(false, ScriptRunner.resolveArg(slot, optionArg), true);
        return pc;
    }

    /**
     * The team-wide form of setEntityFlags, over every active unit in slots 0..63 of the team,
     * where a negative team means all units. The flag word is masked the same way. Example: mask
     * 17408 contains both 1024 and 16384, so each matched unit is deselected and loses its target.
     */
    static int setTeamFlags(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        int flagsArg = code[pc] & '\uffff';
        ++pc;
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int flags = ScriptRunner.resolveArg(slot, flagsArg);

        for (int index = 0; index < 64; ++index)
        {
            if (World.entityActive[index] == 1)
            {
                Unit unit = (Unit) World.entities[index];

                if (unit.team == team || team < 0)
                {
                    unit._flags |= flags;

                    if ((flags & 1024) != 0)
                    {
                        unit.selectedFlag = false;
                    }

                    if ((flags & 16384) != 0)
                    {
                        unit.targetId = -1;
                    }
                }
            }
        }

        return pc;
    }

    /**
     * The team-wide form of clearEntityFlags. A negative team clears the bits on every active
     * unit. The step is pc + 3.
     */
    static int clearTeamFlags(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        int flagsArg = code[pc] & '\uffff';
        ++pc;
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int flags = ScriptRunner.resolveArg(slot, flagsArg);

        for (int index = 0; index < 64; ++index)
        {
            if (World.entityActive[index] == 1)
            {
                Unit unit = (Unit) World.entities[index];

                if (unit.team == team || team < 0)
                {
                    unit._flags &= ~flags;
                }
            }
        }

        return pc;
    }

    /**
     * A one-word opcode that sets PlayerController.menuOpen. unlockInput clears it. The step is pc
     * + 1.
     */
    static int lockInput(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        PlayerController.menuOpen = true;
        return pc;
    }

    /**
     * Clears the flag set by lockInput, and the step is pc + 1.
     */
    static int unlockInput(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        PlayerController.menuOpen = false;
        return pc;
    }

    /**
     * Spawns count units at a marker looked up with 117 as the first argument, using heading 0.
     * Operands: group, type, marker, an unused fourth, team, owner and count, all resolved. The
     * step is pc + 8. A missing marker or a count of 0 or below spawns nothing.
     */
    static int spawnAtMarker(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short groupArg = code[pc];
        ++pc;
        short typeArg = code[pc];
        ++pc;
        short markerArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short ownerArg = code[pc];
        ++pc;
        short countArg = code[pc];
        ++pc;
        int groupId = ScriptRunner.resolveArg(slot, groupArg);
        int unitType = ScriptRunner.resolveArg(slot, typeArg);
        int markerId = ScriptRunner.resolveArg(slot, markerArg);
        ScriptRunner.resolveArg(slot, fourthArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int ownerSlot = ScriptRunner.resolveArg(slot, ownerArg);
        int count = ScriptRunner.resolveArg(slot, countArg);
        GameEntity marker = World.findEntityByScriptId(117, markerId);

        if (marker != null)
        {
            for (; count > 0; --count)
            {
                Unit unit;

                // An owner of 0 or below is replaced by 0. A positive owner is narrowed to a byte
                // as in spawnEntity.
                if (ownerSlot > 0)
                {
                    unit = World.spawnUnit(unitType, marker.posX, marker.posY, team, 0, (byte) ownerSlot);
                }
                else
                {
                    unit = World.spawnUnit(unitType, marker.posX, marker.posY, team, 0, (byte) 0);
                }

                // The first failed spawn ends the opcode and drops the rest of the count. Units
                // spawned before it keep their group and counter updates.
                if (unit == null)
                {
                    return pc;
                }

                if (unit != null && groupId > 0)
                {
                    unit.serial = groupId;
                }

                // As in spawnEntity, the test reads the unit's owner but the counter index is the
                // resolved owner value.
                if (unit.team == 1 && unit.ownerSlot > 0)
                {
                    CaptureAi.groupTable[ownerSlot][0]++;
                }
            }

            return pc;
        }

        return pc;
    }

    /**
     * Sets levelStarted and clears modeFlag. Then every player unit whose phase is 1 gets order 0
     * with no target or position. The step is pc + 1.
     */
    static int beginCinematic(int slot, int block, int pc)
    {
        ++pc;
        World.levelStarted = true;
        World.modeFlag = false;

        for (int index = 0; index < 64; ++index)
        {
            if (World.entityActive[index] == 1)
            {
                Unit unit = (Unit) World.entities[index];

                if (unit.team == 0 && unit.phase == 1)
                {
                    unit.setOrder(0, -1, -1, -1);
                }
            }
        }

        return pc;
    }

    /**
     * Any positive World.mode becomes 3, and 0 or negative is left alone. levelStarted is cleared
     * in both cases. The step is pc + 1.
     */
    static int endCinematic(int slot, int block, int pc)
    {
        ++pc;

        if (World.mode > 0)
        {
            World.mode = 3;
        }

        World.levelStarted = false;
        return pc;
    }

    /**
     * Copies World.modeFlag into register 4. beginCinematic clears that flag, so a 1 here means it
     * was set again after the cinematic began. The step is pc + 1.
     */
    static int checkCinematicSkipped(int slot, int block, int pc)
    {
        ++pc;

        if (World.modeFlag)
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * One resolved operand, passed to World.upgradeTier. The step is pc + 2.
     */
    static int setObjective(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short objectiveArg = code[pc];
        ++pc;
        World.upgradeTier(ScriptRunner.resolveArg(slot, objectiveArg));
        return pc;
    }

    /**
     * A one-word opcode that only sets HudRenderer.inputLocked. The step is pc + 1.
     */
    static int requestHudRefresh(int slot, int block, int pc)
    {
        ++pc;
        HudRenderer.inputLocked = true;
        return pc;
    }

    /**
     * Six resolved operands, passed in order to EffectSpawner.spawn. The step is pc + 7.
     */
    static int spawnWorldEffect(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        short sixthArg = code[pc];
        ++pc;
        EffectSpawner.spawn(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg), ScriptRunner.resolveArg(slot, fourthArg), ScriptRunner.resolveArg(slot, fifthArg), ScriptRunner.resolveArg(slot, sixthArg));
        return pc;
    }

    /**
     * Acts only on the first type-11 or type-13 unit whose serial matches. Deploying also locks
     * the unit; undeploying leaves the lock as it was. Bit 0 of unlockedMask is cleared when lock
     * is 1 and set otherwise, but only if such a unit was found.
     */
    static int changeDeployState(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short crawlerArg = code[pc];
        ++pc;
        short deployArg = code[pc];
        ++pc;
        short lockArg = code[pc];
        ++pc;
        int crawlerId = ScriptRunner.resolveArg(slot, crawlerArg);
        int deploy = ScriptRunner.resolveArg(slot, deployArg);
        int lock = ScriptRunner.resolveArg(slot, lockArg);

        // Type-11 and type-13 units are matched by serial, so the crawler id operand is a script
        // id.
        for (int index = 0; index < 64; ++index)
        {
            // The type test comes before the serial test. A unit of another type with the same
            // serial is never touched.
            if (World.entityActive[index] == 1 && (((Unit) World.entities[index]).type2 == 11 || ((Unit) World.entities[index]).type2 == 13))
            {
                Unit unit = (Unit) World.entities[index];

                if (unit.serial == crawlerId)
                {
                    // Only deploy 1 runs the deploy path: the ability on, area reveal, and
                    // building collision of size 8 at the unit's position. Every other value, 0 or
                    // 2 alike, only turns the ability off.
                    if (deploy == 1)
                    {
                        unit.toggleAbility(true);
                        unit.revealArea(true);
                        World.placeBuildingCollision(unit.posX, unit.posY, 8);
                    }
                    else
                    {
                        unit.toggleAbility(false);
                    }

                    SharedState.logValue("Crawler_ChangeDeployState(id=" + crawlerId + ",deploy=" + deploy + ")");

                    if (lock == 1)
                    {
                        World.hintMask &= ~1;
                        return pc;
                    }

                    World.hintMask |= 1;
                    return pc;
                }
            }
        }

        return pc;
    }

    /**
     * Two resolved operands, passed to CaptureAi.captureNearestPoi. The step is pc + 3.
     */
    static int setAiPriority(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        CaptureAi.captureNearestPoi(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg));
        return pc;
    }

    /**
     * Register 4 mirrors the boolean from World.checkSector for the three resolved operands. The
     * step is pc + 4.
     */
    static int checkArea(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;

        if (World.checkSector(ScriptRunner.resolveArg(slot, firstArg), ScriptRunner.resolveArg(slot, secondArg), ScriptRunner.resolveArg(slot, thirdArg)))
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Looks up a unit by resolved id with 5 as the first argument and calls setActive(false). A
     * missing unit is ignored. The step is pc + 2.
     */
    static int disableUnit(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short unitArg = code[pc];
        ++pc;
        Unit unit = (Unit) World.findEntityByScriptId(5, ScriptRunner.resolveArg(slot, unitArg));

        if (unit != null)
        {
            unit.setActive(false);
        }

        return pc;
    }

    /**
     * Sets or clears bit element of HudRenderer.enabledMask. Example: element 3 touches value 8.
     * Java uses only the low 5 bits of a shift count, so element 35 would also touch bit 3. The
     * step is pc + 3.
     */
    static int setHudElement(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short elementArg = code[pc];
        ++pc;
        short enabledArg = code[pc];
        ++pc;
        int element = ScriptRunner.resolveArg(slot, elementArg);

        if (ScriptRunner.resolveArg(slot, enabledArg) > 0)
        {
            HudRenderer.enabledMask |= 1 << element;
        }
        else
        {
            HudRenderer.enabledMask &= ~(1 << element);
        }

        return pc;
    }

    /**
     * The operand word goes straight to GameController.selectObject, unresolved and not looked up.
     * selectEntity passes an entity's packed position instead. The step is pc + 2.
     */
    static int setCameraTarget(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short targetId = code[pc];
        ++pc;
        GameController.selectObject(targetId);
        return pc;
    }

    /**
     * Counts living units, with health above 0, whose team and owner slot equal the resolved
     * values exactly. Negative values are not wildcards here. The count is compared with the usual
     * operator codes, and the step is pc + 5.
     */
    static int countGroupUnits(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short ownerArg = code[pc];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short expectedArg = code[pc];
        ++pc;
        short operator = code[pc];
        ++pc;
        int ownerSlot = ScriptRunner.resolveArg(slot, ownerArg);
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int expected = ScriptRunner.resolveArg(slot, expectedArg);
        int count = 0;

        for (int index = 0; index < 64; ++index)
        {
            if (World.entityActive[index] == 1 && ((Unit) World.entities[index]).team == team && ((Unit) World.entities[index]).ownerSlot == ownerSlot && ((Unit) World.entities[index]).health > 0)
            {
                ++count;
            }
        }

        if (operator == 0 && count == expected || operator == 1 && count != expected || operator == 2 && count < expected || operator == 3 && count > expected || operator == 4 && count <= expected || operator == 5 && count >= expected)
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Team 1 uses World.enabledMask in the inverse sense: a positive state clears the item's bit
     * and sets its AI cooldown, and any other state sets the bit. Team 0 sets or clears the item's
     * bit in allowedPowers. Other teams change nothing. A build time of -1 gives 14 times the
     * power stat, so a stat of 5 gives 70.
     */
    static int setAvailability(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short itemArg = code[pc];
        ++pc;
        short stateArg = code[pc];
        ++pc;
        short buildTimeArg = code[pc];
        ++pc;
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int itemId = ScriptRunner.resolveArg(slot, itemArg);
        int state = ScriptRunner.resolveArg(slot, stateArg);
        int buildTime = ScriptRunner.resolveArg(slot, buildTimeArg);

        if (team == 1)
        {
            if (state > 0)
            {
                World.enabledMask &= ~(1 << itemId);

                if (buildTime == -1)
                {
                    CaptureAi.cooldowns[itemId] = 14 * World.getPowerStat(itemId, 0);
                }
                else
                {
                    CaptureAi.cooldowns[itemId] = buildTime;
                }
            }
            else
            {
                World.enabledMask |= 1 << itemId;
            }
        }
        else if (team == 0)
        {
            if (state > 0)
            {
                World.allowedPowers |= 1 << itemId;
            }
            else
            {
                World.allowedPowers &= ~(1 << itemId);
            }
        }

        return pc;
    }

    /**
     * The resolved amount is added to the player's credits for team 0 or the AI's for team 1, and
     * negative amounts subtract. Other teams are ignored. The step is pc + 3.
     */
    static int addCredits(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short amountArg = code[pc];
        ++pc;
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int amount = ScriptRunner.resolveArg(slot, amountArg);

        if (team == 0)
        {
            World.playerCredits += amount;
        }
        else if (team == 1)
        {
            World.aiCredits += amount;
        }

        return pc;
    }

    /**
     * Same as addCredits, applied to playerPower and aiPower. The step is pc + 3.
     */
    static int addPower(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short amountArg = code[pc];
        ++pc;
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int amount = ScriptRunner.resolveArg(slot, amountArg);

        if (team == 0)
        {
            World.playerPower += amount;
        }
        else if (team == 1)
        {
            World.aiPower += amount;
        }

        return pc;
    }

    /**
     * Team 0 reads HudRenderer.hpValues and team 1 reads CaptureAi.cooldowns, the values
     * setUnlockState and setAvailability write. Any other team compares 0. The usual operator
     * codes apply, and the step is pc + 5.
     */
    static int compareBuildTime(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short teamArg = code[pc];
        ++pc;
        short itemArg = code[pc];
        ++pc;
        short expectedArg = code[pc];
        ++pc;
        short operator = code[pc];
        ++pc;
        int team = ScriptRunner.resolveArg(slot, teamArg);
        int itemId = ScriptRunner.resolveArg(slot, itemArg);
        int expected = ScriptRunner.resolveArg(slot, expectedArg);
        int buildTime = 0;

        if (team == 0)
        {
            buildTime = HudRenderer.hpValues[itemId];
        }
        else if (team == 1)
        {
            buildTime = CaptureAi.cooldowns[itemId];
        }

        if (operator == 0 && buildTime == expected || operator == 1 && buildTime != expected || operator == 2 && buildTime < expected || operator == 3 && buildTime > expected || operator == 4 && buildTime <= expected || operator == 5 && buildTime >= expected)
        {
            ScriptRunner.slots[slot][4] = 1;
        }
        else
        {
            ScriptRunner.slots[slot][4] = 0;
        }

        return pc;
    }

    /**
     * Panel 0 writes upgradePathBText and panel 1 writes upgradePathAText. Other panels change
     * nothing. The mode is narrowed to a byte, and the step is pc + 3.
     */
    static int setPanelMode(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short panelArg = code[pc];
        ++pc;
        short modeArg = code[pc];
        ++pc;
        int panel = ScriptRunner.resolveArg(slot, panelArg);
        int mode = ScriptRunner.resolveArg(slot, modeArg);

        if (panel == 0)
        {
            HudRenderer.upgradePathBText = (byte) mode;
        }
        else if (panel == 1)
        {
            HudRenderer.upgradePathAText = (byte) mode;
        }

        return pc;
    }

    /**
     * Four resolved operands. Any non-zero persistent value becomes true for
     * HudRenderer.queueText. The logging only reports the values, and the step is pc + 5.
     */
    static int addConsoleMessage(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short messageArg = code[pc];
        ++pc;
        short varMessageArg = code[pc];
        ++pc;
        short timeArg = code[pc];
        ++pc;
        short persistentArg = code[pc];
        ++pc;
        int message = ScriptRunner.resolveArg(slot, messageArg);
        int varMessage = ScriptRunner.resolveArg(slot, varMessageArg);
        int timeToDisplay = ScriptRunner.resolveArg(slot, timeArg);
        int persistent = ScriptRunner.resolveArg(slot, persistentArg);
        SharedState.logValue("Script: Add Message to Console");
        SharedState.logValue(" message: " + message + " varMessage = " + varMessage + " timeToDisplay = " + timeToDisplay + " persistent = " + persistent);
        HudRenderer.queueText(message, varMessage, timeToDisplay, persistent != 0);
        return pc;
    }

    /**
     * Five resolved operands, passed in order to TutorialManager.startSubTutorial after a log
     * line. The step is pc + 6.
     */
    static int startSquadChangeTutorial(int slot, int block, int pc)
    {
        short[] code = ScriptRunner.scriptCode[block];
        ++pc;
        short firstArg = code[pc];
        ++pc;
        short secondArg = code[pc];
        ++pc;
        short thirdArg = code[pc];
        ++pc;
        short fourthArg = code[pc];
        ++pc;
        short fifthArg = code[pc];
        ++pc;
        int first = ScriptRunner.resolveArg(slot, firstArg);
        int second = ScriptRunner.resolveArg(slot, secondArg);
        int third = ScriptRunner.resolveArg(slot, thirdArg);
        int fourth = ScriptRunner.resolveArg(slot, fourthArg);
        int fifth = ScriptRunner.resolveArg(slot, fifthArg);
        SharedState.logValue("Start the Squad Change tutorial");
        TutorialManager.startSubTutorial(first, second, third, fourth, fifth);
        return pc;
    }
}
