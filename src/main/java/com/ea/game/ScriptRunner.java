/*
 * Runs level scripts as a small bytecode interpreter. loadScripts reads each script resource of
 * the level into scriptCode, and startScript or startScriptDeferred binds a loaded script to one
 * of 32 slots with four parameters. stepAll then advances every running slot by one instruction
 * through executeOpcode, which hands the word to a ScriptOpcodes handler that returns the next
 * instruction pointer. getOperand, setOperand and resolveArg give those handlers read and write
 * access to entity and world values and to the slot's own parameters. init must run with a real
 * level id before scripts are loaded or started, because it allocates the slot and code tables;
 * resetSlots frees the slots and release drops all tables.
 */
package com.ea.game;

import com.ea.sdk.ResourceStream;
import java.io.IOException;

public class ScriptRunner implements LayoutConstants {
    /**
     * First and last resource ids of the level's scripts, both inclusive, so loadScripts reads
     * endIndex - startIndex + 1 resources.
     */
    static int startIndex;
    static int endIndex;
    /**
     * Loaded scripts by entry index. Each one ends in an extra -1 word, and word 0 is the type
     * that findScriptIndex matches, which is why execution starts at word 1.
     */
    static short[][] scriptCode;
    static int scriptIndex;
    // Per slot: [0] script type, [1] code index, [2] state, [3] instruction pointer, [5..8] parameters.
    // States: 0 free, 1 running, 4 reserved but not stepped.
    static short[][] slots;
    /**
     * Allocated with 256 entries by init and dropped by release.
     */
    static short[] valueStack;

    public static void init(int id) {
        // An id of -1 only sets an empty range (end below start) so that loadScripts skips
        // loading. The slot and code tables are left as they were and may still be null.
        if (id == -1) {
            startIndex = 0;
            endIndex = -1;
            return;
        }

        // The script resource range comes from two level-info fields of this level.
        startIndex = World.getLevelInfo(id, 13);
        endIndex = World.getLevelInfo(id, 14);

        // Every slot starts free with state 0 and type -1, the same marks that releaseSlot and
        // resetSlots write.
        slots = new short[32][9];
        scriptIndex = 0;
        scriptCode = new short[32][];
        
        for (int i = 0; i < 32; i++) {
            short[] slot = slots[i];
            slot[2] = 0;
            slot[0] = -1;
        }

        valueStack = new short[256];
    }

    public static void release() {
        // Slots are marked free before the arrays are dropped. Afterwards stopScriptsFor,
        // releaseSlot and stepAll do nothing because slots is null, while startScript and
        // findFreeSlot need init to run again first.
        resetSlots();

        if (scriptCode != null) {
            for (int i = 0; i < 32; i++) {
                scriptCode[i] = null;
            }
        }

        scriptIndex = 0;

        if (slots != null) {
            for (int i = 0; i < 32; i++) {
                slots[i] = null;
            }
            slots = null;
        }
        scriptCode = null;
        valueStack = null;
        System.gc();
    }

    /**
     * Frees all 32 slots the same way releaseSlot does but keeps scriptCode, so scripts can be
     * started again without reloading their resources.
     */
    public static void resetSlots() {
        if (slots != null) {
            for (int i = 0; i < 32; i++) {
                short[] slot = slots[i];
                if (slot != null) {
                    slot[2] = 0;
                    slot[0] = -1;
                }
            }
        }
        System.gc();
    }

    public static void loadScripts(int id) {
        if (id == -1) {
            return;
        }

        // Nothing loads after init(-1) or when either level-info field holds -1.
        if (endIndex == -1 || startIndex == -1) {
            return;
        }
        
        // remaining is one less than the number of resources. With start 40 and end 43, i runs
        // 0..3, reading resources 40..43 into scriptCode[0..3].
        int remaining = endIndex - startIndex;
        int resId = startIndex;

        for (int i = 0; i <= remaining; i++) {
            ResourceStream stream = null;
            try {
                stream = new ResourceStream(resId);
                // available() counts bytes and each script word is two bytes, so a 20-byte
                // resource gives a count of 10 words.
                readScript(stream, i, stream.available() >> 1);
            } catch (IOException e) {
                // A failing resource is logged and the loop moves on. Its entry may stay null, and
                // findScriptIndex skips null entries.
                SharedState.logError("IO exception while loading script", e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
                // resId advances in finally, so a failure does not shift later resources onto the
                // wrong entry index.
                resId++;
            }
            System.gc();
        }

        ResourceStream.purgeCache();
        System.gc();
    }

    public static void readScript(ResourceStream stream, int slot, int count) throws IOException {
        // One extra word holds the -1 terminator that stepSlot stops at. A count of 10 gives an
        // 11-word array with word 10 set to -1.
        short[] slotBuf = new short[count + 1];
        scriptCode[slot] = slotBuf;
        for (int i = 0; i < count; i++) {
            slotBuf[i] = stream.readShort();
        }
        slotBuf[count] = -1;
    }

    /**
     * Releases every slot whose type word [0] equals the argument, whether running or deferred.
     * Free slots hold -1, so a non-negative argument never matches them.
     */
    public static void stopScriptsFor(int itemId) {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < 32; i++) {
            if (slots[i][0] == itemId) {
                releaseSlot(i);
            }
        }
    }

    public static void releaseSlot(int slot) {
        if (slots != null) {
            // Only state and type are cleared; the other words stay until allocateSlot overwrites
            // them. State 0 lets findFreeSlot reuse the slot, and type -1 keeps it from matching
            // stopScriptsFor.
            short[] data = slots[slot];
            data[2] = 0;
            data[0] = -1;
        }
    }

    /**
     * Returns the slot index, or -1 for a negative type, when no loaded script has the type, or
     * when all 32 slots are in use.
     */
    public static int startScript(int scriptType, int p1, int p2, int p3, int p4) {
        if (scriptType < 0) {
            return -1;
        }
        
        // A free slot is still searched when the type is unknown; allocateSlot then writes nothing
        // and returns -1.
        int scriptIdx = findScriptIndex(scriptType);
        return allocateSlot(scriptType, scriptIdx, p1, p2, p3, p4);
    }

    public static int startScriptDeferred(int scriptType, int p1, int p2, int p3, int p4) {
        if (scriptType < 0) {
            return -1;
        }

        // This is the same allocation as startScript, followed by state 4. findFreeSlot treats the
        // slot as taken and stepAll skips it, so the slot holds its parameters without running
        // until its state becomes 1.
        int scriptIdx = findScriptIndex(scriptType);
        int slot = allocateSlot(scriptType, scriptIdx, p1, p2, p3, p4);
        if (slot >= 0) {
            slots[slot][2] = 4;
        }
        return slot;
    }

    public static int allocateSlot(int scriptType, int scriptIdx, int p1, int p2, int p3, int p4) {
        // The free slot is found before the script index is checked. A full table gives -1 through
        // slot, and an unknown type gives -1 through the final test.
        int slot = findFreeSlot();

        if (slot >= 0 && scriptIdx >= 0) {
            slots[slot][0] = (short) scriptType;
            slots[slot][1] = (short) scriptIdx;
            slots[slot][2] = 1;
            // Execution starts at word 1 because word 0 of every script is its type.
            slots[slot][3] = 1;
            // Word [4] is zeroed on every start, so nothing is carried over from the slot's
            // previous script.
            slots[slot][4] = 0;
            slots[slot][5] = (short) p1;
            slots[slot][6] = (short) p2;
            slots[slot][7] = (short) p3;
            slots[slot][8] = (short) p4;
        }
        return scriptIdx >= 0 ? slot : -1;
    }

    /**
     * Each handler gets the slot, the code entry and the position of its opcode, reads its own
     * operands from there, and returns the next instruction pointer, which stepSlot stores.
     * Returning -1 frees the slot on its next step. Opcodes without a case return ip unchanged, so
     * the slot stays on that word.
     */
    static int executeOpcode(int slot, int entry, int ip) {
        switch (scriptCode[entry][ip]) {
            case 0x00: return ScriptOpcodes.repeatInstructions(slot, entry, ip);
            case 0x01: return ScriptOpcodes.runIfAllTrue(slot, entry, ip);
            case 0x02: return ScriptOpcodes.runIfAnyFalse(slot, entry, ip);
            case 0x0A: return ScriptOpcodes.applyEntityValue(slot, entry, ip);
            case 0x0B: return ScriptOpcodes.initEntityValue(slot, entry, ip);
            case 0x0C: return ScriptOpcodes.setEntityPair(slot, entry, ip);
            case 0x0D: return ScriptOpcodes.invokeTriple(slot, entry, ip);
            case 0x0E: return ScriptOpcodes.removeEntity(slot, entry, ip);
            case 0x0F: return ScriptOpcodes.selectEntity(slot, entry, ip);
            case 0x10: return ScriptOpcodes.centreCamera(slot, entry, ip);
            case 0x11: return ScriptOpcodes.checkEntityState(slot, entry, ip);
            case 0x13: return ScriptOpcodes.setEntityFlags(slot, entry, ip);
            case 0x14: return ScriptOpcodes.clearEntityFlags(slot, entry, ip);
            case 0x15: return ScriptOpcodes.skipOperands(slot, entry, ip);
            case 0x1F: return ScriptOpcodes.compareValues(slot, entry, ip);
            case 0x20: return ScriptOpcodes.evaluateArgs(slot, entry, ip);
            case 0x21: return ScriptOpcodes.compareTwoValues(slot, entry, ip);
            case 0x22: return ScriptOpcodes.storeVariable(slot, entry, ip);
            case 0x23: return ScriptOpcodes.compareEqualsConst(slot, entry, ip);
            case 0x24: return ScriptOpcodes.evaluateWithDefault(slot, entry, ip);
            case 0x25: return ScriptOpcodes.addToVariable(slot, entry, ip);
            case 0x26: return ScriptOpcodes.computeAndStore(slot, entry, ip);
            case 0x27: return ScriptOpcodes.storeComputedValue(slot, entry, ip);
            case 0x28: return ScriptOpcodes.decrementCounter(slot, entry, ip);
            case 0x29: return ScriptOpcodes.runSpecialAction(slot, entry, ip);
            case 0x2A: return ScriptOpcodes.readAndSkip(slot, entry, ip);
            case 0x2C: return ScriptOpcodes.setSdkState(slot, entry, ip);
            case 0x2D: return ScriptOpcodes.compareWithArray(slot, entry, ip);
            case 0x2E: return ScriptOpcodes.storeInArray(slot, entry, ip);
            case 0x2F: return ScriptOpcodes.loadFromArray(slot, entry, ip);
            case 0x30: return ScriptOpcodes.releaseResource(slot, entry, ip);
            case 0x32: return ScriptOpcodes.skipNop(slot, entry, ip);
            case 0x34: return ScriptOpcodes.endScript(slot, entry, ip);
            case 0x64: return ScriptOpcodes.spawnEntity(slot, entry, ip);
            case 0x65: return ScriptOpcodes.setEntitiesActive(slot, entry, ip);
            case 0x66: return ScriptOpcodes.allocateUnits(slot, entry, ip);
            case 0x67: return ScriptOpcodes.countEntities(slot, entry, ip);
            case 0x68: return ScriptOpcodes.countEntitiesOfType(slot, entry, ip);
            case 0x69: return ScriptOpcodes.setHelperBit(slot, entry, ip);
            case 0x6A: return ScriptOpcodes.moveGroupOrders(slot, entry, ip);
            case 0x6B: return ScriptOpcodes.endOfScriptTimer(slot, entry, ip);
            case 0x6C: return ScriptOpcodes.compareGameValue(slot, entry, ip);
            case 0x6D: return ScriptOpcodes.scrollCameraSmooth(slot, entry, ip);
            case 0x6E: return ScriptOpcodes.updateEntityState(slot, entry, ip);
            case 0x6F: return ScriptOpcodes.createBuilding(slot, entry, ip);
            case 0x70: return ScriptOpcodes.placeUnit(slot, entry, ip);
            case 0x71: return ScriptOpcodes.placeUnitAt(slot, entry, ip);
            case 0x72: return ScriptOpcodes.placeUnitDefault(slot, entry, ip);
            case 0x73: return ScriptOpcodes.startAreaPrompt(slot, entry, ip);
            case 0x74: return ScriptOpcodes.showTimedMessage(slot, entry, ip);
            case 0x75: return ScriptOpcodes.startAreaPointer(slot, entry, ip);
            case 0x76: return ScriptOpcodes.startUnitPrompt(slot, entry, ip);
            case 0x78: return ScriptOpcodes.isPromptActive(slot, entry, ip);
            case 0x79: return ScriptOpcodes.setUnlockState(slot, entry, ip);
            case 0x7A: return ScriptOpcodes.completeTutorialStep(slot, entry, ip);
            case 0x7B: return ScriptOpcodes.checkAvailable(slot, entry, ip);
            case 0x7C: return ScriptOpcodes.applyModifier(slot, entry, ip);
            case 0x7D: return ScriptOpcodes.removeModifier(slot, entry, ip);
            case 0x7E: return ScriptOpcodes.checkObjectState(slot, entry, ip);
            case 0x7F: return ScriptOpcodes.setAiPrimaryEnabled(slot, entry, ip);
            case 0x80: return ScriptOpcodes.setAiSecondaryEnabled(slot, entry, ip);
            case 0x81: return ScriptOpcodes.configureArea(slot, entry, ip);
            case 0x82: return ScriptOpcodes.isPromptInactive(slot, entry, ip);
            case 0x83: return ScriptOpcodes.orderUnit(slot, entry, ip);
            case 0x84: return ScriptOpcodes.animateUnit(slot, entry, ip);
            case 0x85: return ScriptOpcodes.animateBody(slot, entry, ip);
            case 0x86: return ScriptOpcodes.animateTurret(slot, entry, ip);
            case 0x88: return ScriptOpcodes.resetAiGroup(slot, entry, ip);
            case 0x89: return ScriptOpcodes.startTargetPrompt(slot, entry, ip);
            case 0x8B: return ScriptOpcodes.assignAiTarget(slot, entry, ip);
            case 0x8D: return ScriptOpcodes.setCameraMode(slot, entry, ip);
            case 0x8E: return ScriptOpcodes.setObjectState(slot, entry, ip);
            case 0x8F: return ScriptOpcodes.orderUnits(slot, entry, ip);
            case 0x90: return ScriptOpcodes.countUnitsInArea(slot, entry, ip);
            case 0x91: return ScriptOpcodes.countStructuresInArea(slot, entry, ip);
            case 0x92: return ScriptOpcodes.queueMessage(slot, entry, ip);
            case 0x93: return ScriptOpcodes.endMissionSuccess(slot, entry, ip);
            case 0x94: return ScriptOpcodes.endMissionFailure(slot, entry, ip);
            case 0x95: return ScriptOpcodes.setCameraSpeed(slot, entry, ip);
            case 0x96: return ScriptOpcodes.placeObject(slot, entry, ip);
            case 0x97: return ScriptOpcodes.placeObjectLayer(slot, entry, ip);
            case 0x98: return ScriptOpcodes.clearObject(slot, entry, ip);
            case 0x99: return ScriptOpcodes.startPointerAt(slot, entry, ip);
            case 0x9A: return ScriptOpcodes.spawnEffect(slot, entry, ip);
            case 0x9B: return ScriptOpcodes.enableOption(slot, entry, ip);
            case 0x9C: return ScriptOpcodes.disableOption(slot, entry, ip);
            case 0x9D: return ScriptOpcodes.setTeamFlags(slot, entry, ip);
            case 0x9E: return ScriptOpcodes.clearTeamFlags(slot, entry, ip);
            case 0x9F: return ScriptOpcodes.lockInput(slot, entry, ip);
            case 0xA0: return ScriptOpcodes.unlockInput(slot, entry, ip);
            case 0xA1: return ScriptOpcodes.spawnAtMarker(slot, entry, ip);
            case 0xA2: return ScriptOpcodes.beginCinematic(slot, entry, ip);
            case 0xA3: return ScriptOpcodes.endCinematic(slot, entry, ip);
            case 0xA4: return ScriptOpcodes.checkCinematicSkipped(slot, entry, ip);
            case 0xA5: return ScriptOpcodes.setObjective(slot, entry, ip);
            case 0xA7: return ScriptOpcodes.requestHudRefresh(slot, entry, ip);
            case 0xA8: return ScriptOpcodes.spawnWorldEffect(slot, entry, ip);
            case 0xA9: return ScriptOpcodes.changeDeployState(slot, entry, ip);
            case 0xAA: return ScriptOpcodes.setAiPriority(slot, entry, ip);
            case 0xAB: return ScriptOpcodes.checkArea(slot, entry, ip);
            case 0xAC: return ScriptOpcodes.startMovePrompt(slot, entry, ip);
            case 0xAD: return ScriptOpcodes.showTutorialMessage(slot, entry, ip);
            case 0xAE: return ScriptOpcodes.addEffect(slot, entry, ip);
            case 0xAF: return ScriptOpcodes.releaseAttachment(slot, entry, ip);
            case 0xB0: return ScriptOpcodes.disableUnit(slot, entry, ip);
            case 0xB1: return ScriptOpcodes.setHudElement(slot, entry, ip);
            case 0xB2: return ScriptOpcodes.setCameraTarget(slot, entry, ip);
            case 0xB3: return ScriptOpcodes.countGroupUnits(slot, entry, ip);
            case 0xB4: return ScriptOpcodes.setAvailability(slot, entry, ip);
            case 0xB5: return ScriptOpcodes.startPauseTutorial(slot, entry, ip);
            case 0xB6: return ScriptOpcodes.addCredits(slot, entry, ip);
            case 0xB7: return ScriptOpcodes.addPower(slot, entry, ip);
            case 0xB8: return ScriptOpcodes.compareBuildTime(slot, entry, ip);
            case 0xB9: return ScriptOpcodes.showOverlay(slot, entry, ip);
            case 0xBA: return ScriptOpcodes.hideOverlay(slot, entry, ip);
            case 0xBB: return ScriptOpcodes.setPanelMode(slot, entry, ip);
            case 0xBC: return ScriptOpcodes.startPrompt(slot, entry, ip);
            case 0xBD: return ScriptOpcodes.startSquadChangeTutorial(slot, entry, ip);
            case 0xBE: return ScriptOpcodes.addConsoleMessage(slot, entry, ip);
            default: return ip;
        }
    }

    public static int stepSlot(int slot) {
        // An ip of -1 comes from a handler. In that case the slot is freed and 0 is reported
        // without executing anything.
        short ip = slots[slot][3];
        if (ip == -1) {
            releaseSlot(slot);
            return 0;
        }
        short entry = slots[slot][1];
        // The -1 terminator added by readScript ends the script. With 10 code words the terminator
        // is word 10, so reaching ip 10 frees the slot.
        if (scriptCode[entry][ip] == -1) {
            releaseSlot(slot);
            return 0;
        }
        // Exactly one instruction runs per call, and the handler's result becomes the new pointer;
        // 1 reports that an instruction ran.
        slots[slot][3] = (short) executeOpcode(slot, entry, ip);
        return 1;
    }

    public static void stepAll() {
        if (slots != null) {
            for (int i = 0; i < 32; i++) {
                // Only state 1 runs; deferred slots in state 4 and free slots are skipped. A slot
                // filled by an opcode during this pass is stepped in the same pass only if its
                // index is higher than i.
                if (slots[i] != null && slots[i][2] == 1) {
                    stepSlot(i);
                }
            }
        }
    }

    /**
     * Returns the lowest index in state 0, so after releases the earliest slot is reused first. A
     * deferred slot in state 4 counts as taken.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < 32; i++) {
            if (slots[i][2] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches the type word at position 0. If two loaded scripts share a type, the lower entry is
     * returned, and null entries from failed or absent loads are skipped.
     */
    public static int findScriptIndex(int scriptType) {
        if (scriptCode != null) {
            int count = scriptCode.length;
            for (int i = 0; i < count; i++) {
                if (scriptCode[i] != null && scriptCode[i][0] == scriptType) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * entityArg resolves to an entity id (the counter index for 106) and selector picks the value
     * read. selector is not resolved before the switch, so 15000-15003 reach the fallback, which
     * returns that parameter. Any other unmatched selector, or a missing entity, gives 0. Example:
     * selector 15001 with parameter [6] = 7 gives 7, and selector 42 gives 0.
     */
    static int getOperand(int slot, int entityArg, int selector) {
        // entityArg may name a slot parameter, so a script can pass on an entity id stored in its
        // parameters.
        int entityId = resolveArg(slot, entityArg);
        GameEntity entity;

        switch (selector) {
            case 1:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    return entity.phase;
                }
                break;
            case 2:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    return entity.posX;
                }
                break;
            case 3:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    return entity.posY;
                }
                break;
            case 4:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    return entity.direction;
                }
                break;
            case 5:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    return entity.animIndex;
                }
                break;
            case 6:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    return entity.frameIndex;
                }
                break;
            case 7:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    // Types 6 and 5 keep a team field and type 13 keeps it in params[1]; any other
                    // found entity reads as 2.
                    if (entity.type == 6) {
                        return ((Unit2) entity).team;
                    }
                    if (entity.type == 5) {
                        return ((Unit) entity).team;
                    }
                    if (entity.type == 13) {
                        return entity.params[1];
                    }
                    return 2;
                }
                break;
            case 8:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    // Health follows the same type split, and any other found entity reads as 0.
                    if (entity.type == 6) {
                        return ((Unit2) entity).health;
                    }
                    if (entity.type == 13) {
                        return entity.params[3];
                    }
                    if (entity.type == 5) {
                        return ((Unit) entity).health;
                    }
                    return 0;
                }
                break;
            case 9:
                entity = World.findEntityByScriptId(-1, entityId);
                // Selector 9 on an entity that is not type 5 breaks out to the fallback and so
                // reads 0.
                if (entity != null && entity.type == 5) {
                    return ((Unit) entity).statusFlags;
                }
                break;
            case 100:
                return World.playerCredits;
            case 103:
                return World.aiCredits;
            case 106:
                // Integer division, so a bucket holding 4500 reads as 4.
                return World.tickBuckets[entityId] / 1000;
            case 107:
                return HudRenderer.currentMode;
            case 108:
                return World.aiUnitCap;
            case 109:
                return World.playerUnitCap;
            case 111:
                // tickCounter 75 reads as 5, dropping the remainder of the division by 14.
                return World.tickCounter / 14;
            case 112:
                return HudRenderer.progressValue / 14;
            case 118:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    return entity.kind;
                }
                break;
            case 121:
                return World.playerUnitCount;
            case 122:
                return World.aiUnitCount;
            case 123:
                return World.team2UnitCount;
            case 124:
                // Flags read as 1 or 0. setOperand has no case for 124 or 125, so scripts can read
                // these values but not write them.
                if (World.timerActive) {
                    return 1;
                }
                return 0;
            case 125:
                if (World.missionFailed) {
                    return 1;
                }
                return 0;
        }

        // resolveArg returns the selector itself unless it is 15000-15003, so equality marks an
        // unmatched selector. A parameter that happens to hold its own selector, such as [5] =
        // 15000 under selector 15000, also reads 0.
        int fallback = resolveArg(slot, selector);
        if (fallback == selector) {
            return 0;
        }
        return fallback;
    }

    /**
     * As in getOperand, the entity and the value are resolved and the selector is not, so
     * 15000-15003 write the slot's parameters. An unmatched selector writes nothing.
     */
    static void setOperand(int slot, int entityArg, int selector, int valueArg) {
        int entityId = resolveArg(slot, entityArg);
        // Both arguments may name slot parameters, so valueArg 15001 copies parameter [6] into the
        // target.
        int value = resolveArg(slot, valueArg);
        GameEntity entity;

        switch (selector) {
            case 1:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    // Units of types 5 and 6 take the value through onHit instead of a phase
                    // write; other entities store it directly.
                    if (entity.type == 5) {
                        ((Unit) entity).onHit(value);
                    } else if (entity.type == 6) {
                        ((Unit2) entity).onHit(value);
                    } else {
                        entity.phase = value;
                    }
                }
                break;
            case 2:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    // The other coordinate is passed back unchanged so that only one axis moves.
                    entity.setPosition(value, entity.posY);
                }
                break;
            case 3:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    entity.setPosition(entity.posX, value);
                }
                break;
            case 4:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    // The value is narrowed to a byte, so 200 becomes -56.
                    entity.direction = (byte) value;
                }
                break;
            case 5:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    entity.setAnimation(value);
                }
                break;
            case 6:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    entity.frameIndex = value;
                }
                break;
            case 7:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    // Only types 6 and 5 change team and other entities ignore the write, although
                    // getOperand reads params[1] for type 13.
                    if (entity.type == 6) {
                        ((Unit2) entity).setTeam(value);
                    }
                    if (entity.type == 5) {
                        ((Unit) entity).setTeam(value);
                    }
                }
                break;
            case 8:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    // Health is narrowed to a short. For type 5, maxHealth is raised when
                    // exceeded, so writing 150 over a maximum of 100 makes both 150; type 6 has no
                    // such step.
                    if (entity.type == 6) {
                        ((Unit2) entity).health = (short) value;
                    }
                    if (entity.type == 5) {
                        ((Unit) entity).health = (short) value;
                        if (((Unit) entity).health > ((Unit) entity).maxHealth) {
                            ((Unit) entity).maxHealth = ((Unit) entity).health;
                        }
                    }
                }
                break;
            case 9:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null && entity.type == 5) {
                    ((Unit) entity).statusFlags = (byte) value;
                }
                break;
            case 100:
                World.playerCredits = value;
                break;
            case 103:
                World.aiCredits = value;
                break;
            case 106:
                // entityId is the counter index here. The value is stored times 1000 to match the
                // division by 1000 in getOperand.
                World.tickBuckets[entityId] = value * 1000;
                break;
            case 107:
                // The mode goes through HudRenderer.setState instead of a field write, while
                // getOperand reads currentMode directly.
                HudRenderer.setState(value, true);
                break;
            case 108:
                World.aiUnitCap = value;
                break;
            case 109:
                World.playerUnitCap = value;
                break;
            case 111:
                // Stored times 14 to undo the division in getOperand: writing 5 stores 70, which
                // reads back as 5.
                World.tickCounter = value * 14;
                break;
            case 112:
                // Scaled by 14 for the same round trip as the tick counter.
                HudRenderer.progressValue = value * 14;
                break;
            case 118:
                entity = World.findEntityByScriptId(-1, entityId);
                if (entity != null) {
                    entity.kind = value;
                }
                break;
            case 121:
                World.playerUnitCount = value;
                break;
            case 122:
                World.aiUnitCount = value;
                break;
            case 123:
                World.team2UnitCount = value;
                break;
            case 15000:
                // The value is narrowed to a short, so 40000 is stored as -25536.
                slots[slot][5] = (short) value;
                break;
            case 15001:
                slots[slot][6] = (short) value;
                break;
            case 15002:
                slots[slot][7] = (short) value;
                break;
            case 15003:
                slots[slot][8] = (short) value;
                break;
        }
    }

    // Arguments 15000-15003 refer to the slot's four parameters; anything else is a literal.
    public static int resolveArg(int slot, int arg) {
        // Parameters are shorts, so a resolved parameter lies within -32768..32767, and a literal
        // in 15000-15003 cannot pass through this call. For example, 15002 with [7] = 3 gives 3,
        // while 15004 gives 15004.
        switch (arg) {
            case 15000: return slots[slot][5];
            case 15001: return slots[slot][6];
            case 15002: return slots[slot][7];
            case 15003: return slots[slot][8];
            default: return arg;
        }
    }

    /**
     * Returns the new entity's serial, or -1 when World.allocateEntity gives null. A negative id
     * allocates with 2 and marks the entity kind 4 with bits 0x200 and 0x800 cleared. A negative
     * spriteIndex or tag leaves that field as allocated. For example, spawnObject(-1, -1, 7) gets
     * sprite 7 and kind 4.
     */
    static int spawnObject(int tag, int id, int spriteIndex) {
        GameEntity entity = null;
        if (id >= 0) {
            entity = World.allocateEntity(id);
        } else {
            entity = World.allocateEntity(2);
        }

        if (entity != null) {
            if (spriteIndex >= 0) {
                entity.spriteIndex = spriteIndex;
            }
            if (tag >= 0) {
                // When tag is given, the returned serial is that tag; otherwise it is whatever
                // allocateEntity assigned.
                entity.serial = tag;
            }
            if (id < 0) {
                entity.kind = 4;
                entity._flags &= ~0x200;
                entity._flags &= ~0x800;
            }
            return entity.serial;
        }
        return -1;
    }
}
