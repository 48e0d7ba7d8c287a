/*
 * Runs level scripts as small bytecode programs. load sets up the tables, and loadScripts reads a
 * range of resources into up to 25 short arrays: word 0 of each is the script id and a -1 word
 * marks its end. startScript binds a script to one of 10 slots, each holding the id, script index,
 * run state, position, condition flag and four locals. updateSlots then runs one top-level
 * instruction per running slot through runOpcode, whose handlers return the next position, their
 * own position to wait, or -1 to end. Operands go through resolveConstant so 15000–15003 name the
 * slot's locals, readOperand/writeOperand map type codes to entity fields or level globals, and a
 * 128-entry register table is shared by all slots. A group part, driven every eighth tickGroups
 * call, moves side-1 unit groups along trigger chains and advances the marked slot; load must
 * precede loadScripts and startScript, and initGroups must precede any group use.
 */
package com.ea.game;

import com.ea.sdk.GameCanvas;
import com.ea.sdk.ResourceStream;

import java.io.IOException;

public class ScriptEngine implements GameCallback {

    /**
     * Loaded script bodies indexed by load order (0–24). Each starts with the script id word
     * followed by instructions, and readScript appends -1 as an end marker. findScriptIndex
     * matches on word 0, which is why allocSlot starts execution at position 1.
     */
    static short[][] scripts;
    // per slot: script id, script index, state, position, condition flag, four locals
    static short[][] slots;  
    static int scriptCount;
    /**
     * Scratch values shared by every slot, read and written by opcodes 45–47 with an index
     * resolved through locals, so one script can leave a value for another. load replaces it with
     * a zeroed 128-entry array and unload drops it.
     */
    static short[] registers;


    /**
     * Inclusive range of resource ids holding this level's scripts, taken from level stats 13 and
     * 14. load(-1) sets 0 and -1, which loadScripts reads as no scripts.
     */
    static int firstScript, lastScript;



    /**
     * Prepares one level: 10 free slots (state 0, id -1), 25 empty script entries and a zeroed
     * register table. With -1 it only clears the resource range and leaves slots, scripts and
     * registers as they were. loadScripts depends on the range set here, so it must run after
     * this.
     */
    public static void load(int levelId) {

        if(levelId == -1) {

            firstScript = 0;
            lastScript = -1;

            return;
        }

        firstScript = LevelController.getStatD(levelId,13);
        lastScript = LevelController.getStatD(levelId,14);
        slots = new short[10][9];
        scriptCount = 0;

        scripts = new short[25][];

        for (int slot = 0; slot < 10; slot++) {
            // State 0 is what findFreeSlot looks for, and id -1 is the same unbound id stopSlot
            // writes; startScript rejects negative ids, so a free slot never matches a started
            // script's id.
            slots[slot][2] = 0;
            slots[slot][0] = -1;
        }

        registers = new short[128];
    }

    /**
     * Frees everything load created. The slots are freed through clearSlots, then each script
     * entry, each slot row and the tables themselves are set to null before a gc request. After
     * this, load must run again before any script call, because findFreeSlot and advanceSlot index
     * slots without a null check.
     */
    public static void unload() {
        clearSlots();

        if (scripts != null) {
            for (int script = 0; script < 25; script++) {
                scripts[script] = null;
            }
        }
        scriptCount = 0;

        if(slots != null) {
            for (int slot = 0; slot < 10; slot++) {
                slots[slot] = null;
            }
            slots = null;
        }

        scripts = null;
        registers = null;
        System.gc();
    }

    /**
     * Frees all 10 slots but keeps the loaded scripts, so scripts can be started again from
     * position 1 afterwards. Each row is checked for null, so the call is harmless before load or
     * after unload.
     */
    public static void clearSlots() {

        if (slots != null) {
            for (int slot = 0; slot < 10; slot++) {
                if (slots[slot] != null) {
                    slots[slot][2] = 0;
                    slots[slot][0] = -1;
                }
            }
        }

        System.gc();
    }

    /**
     * Reads every resource from firstScript to lastScript inclusive into scripts[0], scripts[1]
     * and so on; e.g. the range 40–42 gives count 2 and three loads. scripts has 25 entries, so
     * the range may span at most 25 resources. A negative level id returns at once.
     */
    public static void loadScripts(int levelId) {

        if(levelId == -1)
            return;

        if(lastScript != -1 && firstScript != -1) {
            int count = lastScript - firstScript;
            int resId = firstScript;
            ResourceStream input = null;
            // The script index follows the loop counter, not resId, and resId advances on both
            // paths. A resource that fails to open therefore leaves its entry null while later
            // scripts keep their positions, and findScriptIndex skips null entries.
            for (int script = 0; script <= count; script++) {
                try {
                    input = new ResourceStream(resId);
                    // available() counts bytes, and halving it gives the number of 16-bit words;
                    // e.g. 36 bytes give 18 words.
                    int scriptLen = input.available() >> 1;
                    readScript(input, script, scriptLen);
                    input.close();
                    input = null;
                    System.gc();
                    resId++;
                } catch (IOException ioe) {
                    ErrorLog.logError("IO exception while loading script", ioe);
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                        input = null;
                    }
                    resId++;
                }
            }
            ResourceStream.purgeCache();
            System.gc();
        }
    }

    /**
     * Copies length words into an array one longer than the data and puts -1 in the extra last
     * word, which advanceSlot treats as the end of the script. Word 0 of the data must be the
     * script id, as findScriptIndex expects.
     */
    public static void readScript(ResourceStream in, int index, int length) {
        scripts[index] = new short[length + 1];
        for(int a = 0 ; a < length; a++){
            scripts[index][a] = in.readShort();
        }

        scripts[index][length] = -1;
    }

    /**
     * Frees every slot bound to the given id, so several running copies of one script all stop. A
     * slot freed while it is the one executing still gets its next position written by
     * advanceSlot, but with state 0 updateSlots no longer advances it.
     */
    public static void stopScriptsById(int id) {

        if (slots != null) {
            for (int slot = 0; slot < 10; slot++) {
                if (slots[slot][0] == id) {
                    stopSlot(slot);
                }
            }
        }
    }

    /**
     * Marks the slot free and unbinds its id. Position, flag and locals keep their values until
     * allocSlot overwrites them on reuse.
     */
    public static void stopSlot(int index) {
        if (slots != null) {
            slots[index][2] = 0;

            slots[index][0] = -1;
        }
    }

    /**
     * Looks up the script by id and binds it to the first free slot, with the four values as its
     * locals in columns 5–8. Returns the slot, or -1 when the id is negative, no script has it, or
     * all 10 slots are busy. The new slot is in state 1, so the next updateSlots runs its first
     * instruction.
     */
    public static int startScript(int id, int a1, int a3, int a4, int a5) {
        if (id < 0) {
            return -1;
        }

        int script = findScriptIndex(id);

        return allocSlot(id, script, a1, a3, a4, a5);
    }

    /**
     * Starts the script like startScript, then switches the slot to state 4. updateSlots only
     * advances state-1 slots, so a marked slot runs only when tickGroups advances it as
     * currentGroup while aggressive is set.
     */
    public static int startScriptAndMark(int id, int a1, int a3, int a4, int a5) {
        if (id < 0) {
            return -1;
        }

        int script = findScriptIndex(id);

        int slot = allocSlot(id, script, a1, a3, a4, a5);

        if ((slot >= 0) && (script >= 0)) {
            slots[slot][2] = 4;
        }

        return slot;
    }

    /**
     * findFreeSlot runs before the script check, so slots must exist even for an unknown id.
     * Position 1 skips the id word, and flag 0 means no condition met yet. Returns the slot when
     * the script was found and -1 otherwise; with a found script but no free slot, the slot value
     * is already -1.
     */
    public static int allocSlot(int id, int script, int a1, int a3, int a4, int a5) {
        int slot = findFreeSlot();
        if ((slot >= 0) && (script >= 0)) {
            slots[slot][0] = (short) id;
            slots[slot][1] = (short) script;
            slots[slot][2] = 1;
            slots[slot][3] = 1;
            slots[slot][4] = 0;
            slots[slot][5] = (short) a1;
            slots[slot][6] = (short) a3;
            slots[slot][7] = (short) a4;
            slots[slot][8] = (short) a5;

        }

        return script >= 0 ? slot : -1;
    }

    // Executes the instruction at cmd and returns the position to continue from
    static int runOpcode(int slot, int script, int cmd) {

        // Each handler gets the position of its opcode word and returns one of four things. The
        // position after its operands continues. cmd itself waits and runs again on the next
        // advance. cmd plus a block length skips a block. -1 ends the script. Opcodes with no case
        // also return cmd, so an unknown opcode is retried on every advance and the slot never
        // moves past it.
        switch (scripts[script][cmd]) {
            case 0:
                return opCall(slot, script, cmd);
            case 1:
                return opIfAll(slot, script, cmd);
            case 2:
                return opIfAny(slot, script, cmd);
            case 10:
                return opSetUnitSpeed(slot, script, cmd);
            case 11:
                return opSetUnitTarget(slot, script, cmd);
            case 12:
                return opMoveUnit(slot, script, cmd);
            case 13:
                return opSpawnAt(slot, script, cmd);
            case 14:
                return opRemoveUnit(slot, script, cmd);
            case 15:
                return opSetUnitFlags(slot, script, cmd);
            case 16:
                return opScrollTo(slot, script, cmd);
            case 17:
                return opTestFlag(slot, script, cmd);
            case 19:
                return opSetFlags(slot, script, cmd);
            case 20:
                return opClearFlags(slot, script, cmd);
            case 21:
                return opSkip3(slot, script, cmd);
            case 31:
                return opCompareValue(slot, script, cmd);
            case 32:
                return opSetValue(slot, script, cmd);
            case 33:
                return opCompareUnit(slot, script, cmd);
            case 34:
                return opStoreLocal(slot, script, cmd);
            case 35:
                return opCompareTo(slot, script, cmd);
            case 36:
                return opSetVar(slot, script, cmd);
            case 37:
                return opAddLocal(slot, script, cmd);
            case 38:
                return opAssignCompare(slot, script, cmd);
            case 39:
                return opAssignConst(slot, script, cmd);
            case 40:
                return opCountDown(slot, script, cmd);
            case 41:
                return opSpawnGroup(slot, script, cmd);
            case 44:
                return opPlaySound(slot, script, cmd);
            case 45:
                return opCompareRegister(slot, script, cmd);
            case 46:
                return opStoreRegister(slot, script, cmd);
            case 47:
                return opLoadRegister(slot, script, cmd);
            case 48:
                return opCallBlock(slot, script, cmd);
            case 50:
                return opNop(slot, script, cmd);
            case 52:
                return opUnused(slot, script, cmd);
            case 100:
                return opCreateUnit(slot, script, cmd);
            case 101:
                return opSetOwner(slot, script, cmd);
            case 102:
                return opAssignGroup(slot, script, cmd);
            case 103:
                return opCountUnits(slot, script, cmd);
            case 105:
                return opLogValues(slot, script, cmd);
            case 106:
                return opMoveGroup(slot, script, cmd);
            case 107:
                return opPopUnit(slot, script, cmd);
            case 108:
                return opCompareRandom(slot, script, cmd);
            case 109:
                return opCenterView(slot, script, cmd);
            case 110:
                return opMoveUnitTo(slot, script, cmd);
            case 111:
                return opDrawRect(slot, script, cmd);
            case 112:
                return opSetPosition(slot, script, cmd);
            case 113:
                return opSetRange(slot, script, cmd);
            case 114:
                return opSetArea(slot, script, cmd);
            case 116:
                return opClearArea(slot, script, cmd);
            case 117:
                return opFillArea(slot, script, cmd);
            case 118:
                return opSetMarker(slot, script, cmd);
            case 120:
                return opHasInGroup(slot, script, cmd);
            case 121:
                return opSetPlayerFlag(slot, script, cmd);
            case 122:
                return opSelectGroup(slot, script, cmd);
            case 126:
                return opFindUnit(slot, script, cmd);
            case 127:
                return opSetMusicFlag(slot, script, cmd);
            case 128:
                return opSetNotifyFlag(slot, script, cmd);
            case 129:
                return opSetHud(slot, script, cmd);
            case 130:
                return opNotHasGroup(slot, script, cmd);
            case 131:
                return opOrderUnit(slot, script, cmd);
            case 132:
                return opAdvanceUnit(slot, script, cmd);
            case 133:
                return opStepUnit(slot, script, cmd);
            case 134:
                return opMoveAlong(slot, script, cmd);
            case 137:
                return opSetCost(slot, script, cmd);
            case 141:
                return opSetTarget(slot, script, cmd);
            case 142:
                return opSetUnitGroup(slot, script, cmd);
            case 143:
                return opOrderGroup(slot, script, cmd);
            case 144:
                return opCountInArea(slot, script, cmd);
            case 146:
                return opSetCamera(slot, script, cmd);
            case 147:
                return opShowA(slot, script, cmd);
            case 148:
                return opShowB(slot, script, cmd);
            case 149:
                return opSetSpeedValue(slot, script, cmd);
            case 150:
                return opAddEntity(slot, script, cmd);
            case 151:
                return opAddEntityFull(slot, script, cmd);
            case 152:
                return opSetEntityPos(slot, script, cmd);
            case 153:
                return opSpawnAtCenter(slot, script, cmd);
            case 154:
                return opCreateEntity(slot, script, cmd);
            case 155:
                return opEnableSelect(slot, script, cmd);
            case 156:
                return opDisableSelect(slot, script, cmd);
            case 157:
                return opSetGroupFlags(slot, script, cmd);
            case 158:
                return opClearGroupFlags(slot, script, cmd);
            case  159:
                return opEnableHud(slot, script, cmd);
            case  160:
                return opDisableHud(slot, script, cmd);
            case 161:
                return opSpawnBatch(slot, script, cmd);
            case 162:
                return opResetPlayers(slot, script, cmd);
            case 163:
                return opEndReset(slot, script, cmd);
            case 164:
                return opCheckReset(slot, script, cmd);
            case 165:
                return opSetFlagFromTable(slot, script, cmd);
            case 167:
                return opSetPause(slot, script, cmd);
            case 168:
                return opSetTimer(slot, script, cmd);
            case 169:
                return opSetLimit(slot, script, cmd);
            case 170:
                return opSetCapture(slot, script, cmd);
            case 171:
                return opTestOwner(slot, script, cmd);
            case 177:
                return opSetBitFlag(slot, script, cmd);
            case 178:
                return opSetHudValue(slot, script, cmd);
            case 179:
                return opCountGroupMembers(slot, script, cmd);
            case 181:
                return opPauseTutorial(slot, script, cmd);
            case 182:
                return opAddScore(slot, script, cmd);
            case 184:
                return opCompareSlot(slot, script, cmd);
            default:
                break;
        }

        return cmd;
    }

    /**
     * Runs one instruction of the slot and stores where to resume. Returns 1 after running an
     * instruction and 0 when the slot ends instead. It ends when its stored position is -1,
     * because a handler returned -1 last time, or when it reaches the -1 word readScript appends.
     * The position is stored as a short, so scripts must keep positions within 16-bit range.
     */
    public static int advanceSlot(int slot) {
        int pos;

        pos = slots[slot][3];
        if (pos != -1) {

            int script = slots[slot][1];
            if (scripts[script][pos] != -1) {
                pos = runOpcode(slot, script, pos);

                slots[slot][3] = (short) pos;
        
            } else {
                stopSlot(slot);
                return 0;
            }
            return 1;

        } else {
            stopSlot(slot);
        }

        return 0;
    }

    /**
     * Advances each state-1 slot by one instruction in slot order 0–9. A slot started during this
     * pass by a lower slot is advanced in the same pass when it got a higher index, and waits
     * otherwise. State-4 slots are skipped here.
     */
    public static void updateSlots() {
        if (slots != null) {

            for (int slot = 0; slot < 10; slot++) {
                if (slots[slot] != null && slots[slot][2] == 1) {
                    advanceSlot(slot);
                }
            }
        }
    }

    /**
     * Returns the lowest slot in state 0, or -1 when all 10 are busy; states 1 and 4 both count as
     * busy.
     */
    public static int findFreeSlot() {

        for (int slot = 0; slot < 10; slot++) {
            if (slots[slot][2] == 0) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Linear scan of all entries for one whose first word equals id, and the first match wins if
     * two scripts share an id. Returns -1 when scripts is null, as before load or after unload, or
     * when nothing matches.
     */
    public static int findScriptIndex(int id) {

        int result = -1;
        int scriptsLen;
        if (scripts != null) {
            scriptsLen = scripts.length;
            for (int index = 0; index < scriptsLen; index++) {
                if (scripts[index] != null && scripts[index][0] == id) {

                    return index;
                }
            }
        }

        return result;
    }

    // Reads an entity property or a global value selected by type; other types are resolved as slot locals
    static int readOperand(int slot, int operand, int type) {
        // The entity id is resolved through the locals first, so 15000–15003 select the entity
        // whose id a local holds. Types 1–9 and 118 read a field of that entity and give 0 when no
        // entity has the id. Types 100–124 read level or menu globals and ignore the id, except
        // 106, which uses it as a timer index and divides by 1000 (4500 gives 4). Types 111 and
        // 112 divide by 7 (70 gives 10).
        operand = resolveConstant(slot, operand);
        GameObject object;
        switch (type) {
            case 0:
                break;
            case 1:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    return object.phase;
                }
                break;
            case 2:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    return object.posX;
                }
                break;
            case 3:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    return object.posY;
                }
                break;
            case 4:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    return object.dir;
                }
                break;
            case 5:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    return object.frame;
                }
                break;
            case 6:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    return object.frameStep;
                }
                break;
            case 7:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    // Side reads the unit's side for units (type 5) and short parameter 1 for
                    // type-13 entities; any other entity gives 2.
                    if (object.type == 5) {
                        return ((Unit) object).side;
                    }else if(object.type == 13) {
                        return object.shortParams[1];
                    }
                    return 2;
                }
                break;
            case 8:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    // Health reads short parameter 3 for type-13 entities and health for units;
                    // any other entity gives 0.
                    if (object.type == 13) {
                        return object.shortParams[3];
                    }else if(object.type == 5) {
                        return ((Unit) object).health;
                    }
                    return 0;
                }
                break;
            case 9:
                object = LevelController.findEntityByType(-1, operand);
                if ((object != null) && (object.type == 5)) {
                    return ((Unit)object).level;
                }
                break;
            case 100:
                return LevelController.resourceA;
            case 103:
                return LevelController.resourceB;
            case 106:
                return LevelController.timers[operand] / 1000;
            case 107:
                return BattleMenu.state;
            case 108:
                return LevelController.difficulty;
            case 109:
                return LevelController.maxUnits;
            case 111:
                return LevelController.elapsedTicks / 7;
            case 112:
                return BattleMenu.pulseTimer/7;
            case 118:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    return object.action;
                }
                break;
            case 121:
                return LevelController.unitCounter;
            case 124:
                if(LevelController.dialogOpen){
                    return 1;
                }else{
                    return 0;
                }
            default:
                // A type code naming a local returns that local's value, and any other unknown
                // code resolves to itself and reads as 0. A local holding its own code, such as
                // 15001 kept in local 15001, also reads as 0.
                operand = resolveConstant(slot, type);
                
                if(operand == type) 
                    return 0;
                
                return operand;
        }
        

        return 0;
    }

    // Writes input into the value selected by type, as read by readOperand
    static void writeOperand(int slot, int operand, int type, int input) {

        // Mirrors readOperand for writable types. Entity fields go through the entity's setters
        // where there is one: setPos keeps the other coordinate, and setFrame and setSide are used
        // too. Global types scale back what readOperand divides, so 4 written to type 106 is
        // stored as 4000 and reads back as 4. Types 0, 124 and any unlisted code are ignored.
        // Operand and input are resolved again here, on top of any resolving the caller did.
        operand = resolveConstant(slot, operand);
        input = resolveConstant(slot, input);
        GameObject object;
        switch (type) {
            case 1:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    // For units the value goes through hook() instead of into phase; other
                    // entities take it as their phase directly.
                    if (object.type == 5) {
                        ((Unit) object).hook(input);
                    }else{
                        object.phase = input;
                    }
                }
                break;
            case 2:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    object.setPos(input, object.posY);
                }
                break;
            case 3:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    object.setPos(object.posX, input);
                }
                break;
            case 4:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    object.dir = (byte) input;
                }
                break;
            case 5:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    object.setFrame(input);
                }
                break;
            case 6:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    object.frameStep = input;
                }
                break;
            case 7:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    if (object.type == 5) {
                        ((Unit) object).setSide(input);
                    }
                }
                break;
            case 8:
                object = LevelController.findEntityByType(-1, operand);
                if (object != null) {
                    // Only units take a health write. When the new health exceeds maxHealth,
                    // maxHealth is raised to match; e.g. writing 150 to a unit with maxHealth 100
                    // leaves both at 150.
                    if (object.type == 5) {
                        ((Unit) object).health = (short) input;
                        if(((Unit) object).health > ((Unit) object).maxHealth)
                            ((Unit) object).maxHealth = ((Unit) object).health;
                    }
                }
                break;
            case 9:
                object = LevelController.findEntityByType(-1, operand);
                if ((object != null) && (object.type == 5)) {
                    ((Unit) object).level = (byte) input;
                }
                break;
            case 100:
                LevelController.resourceA = input;
                break;
            case 103:
                LevelController.resourceB = input;
                break;
            case 106:
                LevelController.timers[operand] = input * 1000;
                break;
            case 107:
                BattleMenu.setState(input,true);
                break;
            case 108:
                LevelController.difficulty = input;
                break;
            case 109:
                LevelController.maxUnits = input;
                break;
            case 111:
                LevelController.elapsedTicks = input * 7;
                break;
            case 112:
                BattleMenu.pulseTimer = input * 7;
                break;
            case 118:
               object = LevelController.findEntityByType(-1, operand);

                if (object != null) {
                    object.action = input;
                }
                break;
            case 121:
                LevelController.unitCounter = input;
                break;
            // Types 15000–15003 write the slot's locals in columns 5–8, so opSetValue can store
            // into a local as well as into an entity or a global.
            case 0x3A98:
                slots[slot][5] = (short) input;
                break;
            case 0x3A99:
                slots[slot][6] = (short) input;
                break;
            case 0x3A9A:
                slots[slot][7] = (short) input;
                break;
            case 0x3A9B:
                slots[slot][8] = (short) input;
                break;
            
            default:

                break;
        }
        
    }

    // Values 15000-15003 refer to the slot's local variables
    public static int resolveConstant(int slot, int id) {
        // Any other value comes back unchanged, so literal operands and local references share one
        // word; e.g. 15002 returns column 7, while 15004 is just 15004. The default branch never
        // sees 15003, because that case matches first. The trailing case after default makes every
        // path end in a return.
        switch (id) {
            case 0x3A98:
                return slots[slot][5];
            case 0x3A99:
                return slots[slot][6];
            case 0x3A9A:
                return slots[slot][7];
            default:
                if (id != 0x3A9B) {
                    return id;
                }
            case 0x3A9B:
                return slots[slot][8];
        }
    }

    /**
     * Creates an entity of the given type, or of type 2 when the type is negative. spriteType and
     * team are applied only when they are non-negative. The negative-type case also sets action 4
     * and clears flag bits 0x200 and 0x800. Returns the entity's team after these updates, or -1
     * when createEntity gives null.
     */
    static int spawnUnit(int team, int type, int spriteType) {
        GameObject unit;
        if(type >= 0) {

             unit = LevelController.createEntity(type);
        }else{
            unit = LevelController.createEntity(2);
        }

        if (unit != null) {
            if(spriteType >= 0) {
                unit.spriteType = spriteType;
            }
            if(team >=0) {
                unit.team = team;
            }
            if(type < 0) {
                unit.action = 4;
                unit._flags &= (~0x200);
                unit._flags &= (~0x800);
                
            }
            return unit.team;
        }
        return -1;
    }
    /**
     * Per-group state for group numbers 0–39, indexed by a unit's variant; resetGroups documents
     * the four columns. Only initGroups allocates it, so initGroups must run before any opcode or
     * tick that touches groups.
     */
    public static int[][] groupState;
    /**
     * Slot index that tickGroups advances when aggressive is set and that slot is in state 4.
     * resetGroups sets it to -1, which turns that path off.
     */
    public static int  currentGroup;
    /**
     * tickCounter counts calls up to 8 between group updates and is reset by resetGroups.
     * totalTicks counts every tickGroups call and is not reset in this class.
     */
    public static int  tickCounter, totalTicks;
    /**
     * Set by opcode 127; while true, updateGroups runs assignGroupLeader at the start of each
     * pass.
     */
    public static boolean autoMove;
    /**
     * Set by opcode 128; gates the slot advance in tickGroups.
     */
    public static boolean aggressive;

    /**
     * Allocates a fresh 40×4 table and resets it, replacing any earlier array, whereas resetGroups
     * only clears the existing one.
     */
    static void initGroups(){
        groupState = new int[40][4];
        resetGroups();
    }
    
    /**
     * Empties every group: no members, not moving, no arrivals counted and trigger -1. It then
     * restarts the tick counter and clears currentGroup, while totalTicks, autoMove and aggressive
     * keep their values.
     */
    static void resetGroups(){

        for(int a = 0 ; a < 40 ;a ++){
            groupState[a][0] = 0;//u counter
            groupState[a][1] = 0;//u flags
            groupState[a][2] = 0;//reaching position counter
            groupState[a][3] = -1;//group event id
        }

        tickCounter = 0;
        currentGroup = -1;
    }
    
    /**
     * Group logic runs on every eighth call. Calls 1–7 only count; the eighth runs updateGroups
     * and, when enabled, one instruction of the currentGroup slot, then the counter returns to 0.
     * E.g. 24 calls give three updates. updateGroups runs before the slot advance, so that
     * instruction sees the group state of the same tick.
     */
    static void tickGroups() {

        tickCounter++;
        totalTicks++;

        if(tickCounter >= 8) {

            updateGroups();
            // currentGroup is used as a slot index here. Only a state-4 slot (from
            // startScriptAndMark) is advanced, so marked scripts move at one instruction per eight
            // calls.
            if(currentGroup >= 0 && aggressive && (slots[currentGroup] != null && slots[currentGroup][2] == 4)) {
                advanceSlot(currentGroup); 
            }
            tickCounter = 0;
        }
    }

    /**
     * Moves groups along chains of triggers. moveGroup flags a group as moving. Once as many of
     * its side-1 members as groupState counts are seen idle (aiMode 1, no target) in one pass, the
     * group either goes on to the next trigger in the chain or stops moving. Returns false on
     * every path.
     */
    static boolean updateGroups(){

        // Arrival counts are cleared at the start of each pass, so all members must be idle in the
        // same pass; e.g. a group of 3 moves on only when three members are seen idle in one
        // update.
        for(int a = 0; a < 40;a++) {
            if(groupState[a][0] > 0) {
                if(groupState[a][2] > 0) {
                    groupState[a][2] = 0;
                }
            }
        }
        if(autoMove)
            assignGroupLeader();

        for(int a = 0; a < 40;a++) {
            
            // Entities 0–39 are cast to Unit, so those indices must hold units only. The group
            // number is the unit's variant, and group 0 means no group.
            if(LevelController.entityActive[a] == 1) {
                Unit unit = (Unit)LevelController.entities[a];

                if(unit.variant > 0 && unit.side == 1 && groupState[unit.variant][0] > 0 && groupState[unit.variant][1] == 1) {
                    if(unit.aiMode == 1 && unit.targetIndex < 0){
                        groupState[unit.variant][2] += 1;
                        if(groupState[unit.variant][2] >= groupState[unit.variant][0]){
                            // Column 3 holds the trigger the group last moved toward. Word 3 of
                            // that trigger's record names the next trigger, and words 1 and 2 of
                            // the next trigger's record give the point passed to moveGroup. If a
                            // trigger is not found or the next id is 0 or less, the moving flag is
                            // cleared and the group is no longer watched.
                            if(groupState[unit.variant][3] > 0){
                                int event = GameObject.findTrigger(groupState[unit.variant][3]);
                                if(event != -1){
                                   short flag = GameObject.triggerData[event+3];
                                   if(flag > 0){
                                       event = GameObject.findTrigger(flag);
                                       if(event != -1){
                                            moveGroup(unit.variant, flag, GameObject.triggerData[event+1], GameObject.triggerData[event+2], -1);
                                            unit.hasTarget = false;
                                       }else{
                                           groupState[unit.variant][1] = 0;
                                       }
                                   }else{
                                        groupState[unit.variant][1] = 0;
                                   }
                                }else{
                                   groupState[unit.variant][1] = 0;
                                }

                            } else{
                                groupState[unit.variant][1] = 0;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sends side-1 members of group id to the target point. A member must lack flag 0x400 and,
     * when mode is 0 or more, have aiMode equal to mode. Each keeps a shrunk copy of its offset
     * from the group reference point, so members arrive around the point rather than on it. A
     * positive triggerId that is found replaces posX and posY with that trigger's position. Group
     * ids of 0 or less are ignored.
     */
    static void moveGroup(int id, int triggerId, int posX, int posY, int mode){

        if(id <= 0) {
            return;
        }

        if(triggerId > 0){
            int event = GameObject.findTrigger(triggerId);
            if(event != -1){

                // Trigger coordinates are read as unsigned 16-bit values, so a stored word of
                // -32768 becomes 32768 rather than a negative position.
                posX = (GameObject.triggerData[event+1]&0xffff);
                posY = (GameObject.triggerData[event+2]&0xffff);
            }
        }

        // This call must come first, because the offsets below are measured from
        // LevelController.targetX and targetY as they stand after it.
        LevelController.computeGroupCenter(id,1);

        for(int a = 0; a < 40;a++) {
            if(LevelController.entityActive[a] == 1) {
                    Unit unit = (Unit)LevelController.entities[a];

                    if(unit.variant == id && unit.side == 1) {
                        if((unit._flags & 0x400) == 0){
                            if(mode >= 0){
                                if(unit.aiMode != mode)
                                    continue;
                            }
                            int deltaX = unit.posX-LevelController.targetX;
                            int deltaY = unit.posY-LevelController.targetY;

                            // Each offset is halved until its Manhattan length is at most 50. E.g.
                            // (120, -40) has length 160, then (60, -20) has 80, then (30, -10) has
                            // 40, which is kept. The shift rounds negatives downward, so -5
                            // becomes -3.
                            while(Math.abs(deltaX)+Math.abs(deltaY) > 50){
                                deltaX >>=1;
                                deltaY >>=1;
                            }
                            unit.setAiMode(2, -1, deltaX+posX, deltaY+posY);
                            // Every moved member sets the group's moving flag and stores
                            // triggerId. With -1 stored, updateGroups just clears the flag when
                            // the group arrives instead of following a chain.
                            groupState[unit.variant][1] = 1;
                            groupState[unit.variant][3] = triggerId;
                        }
                    }
            }
        }
    }
    
    /**
     * Picks, among side-1 units marked engaged, the one whose type has the highest value at offset
     * 11 of its stat block; the first in index order wins ties. It clears engaged on all of them.
     * It then finds the first side-0 unit targeting that leader and points one nearby idle side-1
     * unit at it.
     */
    static void assignGroupLeader(){
        Unit leader = null;
        int score = -1;
        for(int a = 0; a < 40;a++) {
            if(LevelController.entityActive[a] == 1) {
                Unit unit = (Unit)LevelController.entities[a];

                if(unit.side == 1 && unit.engaged) {
                   // Stat blocks are 34 entries per type, so type 3 reads statsB[113].
                   int params = 34 * unit.type2;

                   if(LevelController.statsB[params+11] > score) {
                        leader = unit;
                        score = LevelController.statsB[params+11];
                   }
                    unit.engaged = false;
                }
            }
        }
        int flag = -1;
        if(leader != null) {

            int leaderId = leader.packId();
            int packedId = -1;
            int posX = 0;
            int posY = 0;
            for(int a = 0; a < 40;a++) {
                if(LevelController.entityActive[a] == 1) {
                    Unit unit = (Unit)LevelController.entities[a];

                    if(unit.side == 0 && unit.targetIndex == leaderId) {
                            packedId = unit.packId();
                            posX = unit.posX;
                            posY = unit.posY;
                        break;
                    }
                }
            }
            // The attacker counts as found only when both its coordinates are non-zero. posX and
            // posY start at 0, so an attacker standing on row or column 0 counts as none.
            if(posX != 0 && posY != 0){
                for(int a = 0; a < 40;a++) {
                    if(LevelController.entityActive[a] == 1) {
                            Unit unit = (Unit)LevelController.entities[a];

                            if(unit.side == 1 && unit.aiMode == 1 && unit.targetIndex < 0) {
                                
                                // Only the first side-1 unit in aiMode 1 without a target whose
                                // Manhattan distance to the leader is below 180 gets the
                                // attacker's packed id; e.g. offsets (100, -70) sum to 170 and
                                // qualify. At most one helper is assigned per call.
                                int deltaX = (unit.posX-leader.posX);
                                int deltaY = (unit.posY-leader.posY);
                                if(Math.abs(deltaX)+Math.abs(deltaY) < 180){
                                    unit.targetIndex = packedId;
                                    unit.hasTarget = false;
                                    break;
                                }
                            }
                    }
                }
            }
        }
        
    }

    /**
     * Queues one unit of the given type for side 1 only when three things hold. Its cost, word 10
     * of the type's 34-entry stat block, must not exceed resourceB. Side 1 must be under maxUnits.
     * Fewer than 10 of that type may already be queued. E.g. cost 150 with resourceB 200 and 3
     * queued is accepted.
     */
    public static void tryProduce(int type, int stateSlot, int mode){

        short buildCost  = LevelController.statsB[type*34+10];

        if(buildCost <= LevelController.resourceB && 
            LevelController.unitCounter < LevelController.maxUnits && LevelController.queueCounts[1][type] < 10){
            
            LevelController.enqueueBuild(type, 1, buildCost,mode);
        }
    }
    /**
     * Sends group mode to a cell of a 3×3 grid over the map, numbered 1–9 row by row from the top
     * left. x and y hold the cell's left and top edges, and w and h its right and bottom edges,
     * not sizes. Any other type leaves all four at 0. For a 960×720 map, cell 5 spans x 320–640
     * and y 240–480 with center (480, 360).
     */
    static void capturePoi(int mode, int type){

        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        switch (type) {
            case 1:
                x = 0;
                y = 0;
                w = LevelController.mapPixelWidth/3;
                h = LevelController.mapPixelHeight/3;
                break;
            case 2:
                x = LevelController.mapPixelWidth/3;
                y = 0;
                w = LevelController.mapPixelWidth*2/3;
                h = LevelController.mapPixelHeight/3;
                break;
            case 3:
                x = LevelController.mapPixelWidth*2/3;
                y = 0;
                w = LevelController.mapPixelWidth;
                h = LevelController.mapPixelHeight/3;
                break;
            case 4:
                x = 0;
                y = LevelController.mapPixelHeight/3;
                w = LevelController.mapPixelWidth/3;
                h = LevelController.mapPixelHeight*2/3;
                break;
            case 5:
                x = LevelController.mapPixelWidth/3;
                y = LevelController.mapPixelHeight/3;
                w = LevelController.mapPixelWidth*2/3;
                h = LevelController.mapPixelHeight*2/3;
                break;
            case 6:
                x = LevelController.mapPixelWidth*2/3;
                y = LevelController.mapPixelHeight/3;
                w = LevelController.mapPixelWidth;
                h = LevelController.mapPixelHeight*2/3;
                break;
            case 7:
                x = 0;
                y = LevelController.mapPixelHeight*2/3;
                w = LevelController.mapPixelWidth/3;
                h = LevelController.mapPixelHeight;
                break;
            case 8:
                x = LevelController.mapPixelWidth/3;
                y = LevelController.mapPixelHeight*2/3;
                w = LevelController.mapPixelWidth*2/3;
                h = LevelController.mapPixelHeight;
                break;
            case 9:
                x = LevelController.mapPixelWidth*2/3;
                y = LevelController.mapPixelHeight*2/3;
                w = LevelController.mapPixelWidth;
                h = LevelController.mapPixelHeight;
                break;
        }
        int centerX = (w+x)/2;
        int centerY = (h+y)/2;
        int minHealth = 10000;
        int weakestIndex =  0;
        int nodeIndex = -1;

        int minXP = -1;
        int priority = 9;

        // Picks a target among side-0 units inside the cell that lack flag 0x10. Units in aiMode 3
        // rank first and any other side-0 unit ranks second. Within a rank the lowest health wins,
        // and equal health goes to the higher xp. A rank-2 candidate never replaces a rank-1
        // choice, so a rank-1 unit with health 40 beats a rank-2 unit with health 10.
        for(int a = 0; a < 40;a++){

            if(LevelController.entityActive[a] == 1){
                if((((Unit)LevelController.entities[a])._flags & 0x10 )== 0){
                    if(((Unit)LevelController.entities[a]).posX >= x && ((Unit)LevelController.entities[a]).posX <= w){
                        if(((Unit)LevelController.entities[a]).posY >= y && ((Unit)LevelController.entities[a]).posY <= h){
                            if(((Unit)LevelController.entities[a]).side == 0){
                                if(((Unit)LevelController.entities[a]).aiMode == 3 && (
                                    (priority == 1 && (minHealth == ((Unit)LevelController.entities[a]).health && minXP < ((Unit)LevelController.entities[a]).xp || 
                                    minHealth > ((Unit)LevelController.entities[a]).health)) ||
                                    priority > 1)){
                                    priority = 1;
                                    weakestIndex = a;
                                    minHealth = ((Unit)LevelController.entities[a]).health;
                                    minXP = ((Unit)LevelController.entities[a]).xp;
                                }else if(priority > 2 || (priority == 2 && (minHealth == ((Unit)LevelController.entities[a]).health && minXP < ((Unit)LevelController.entities[a]).xp ||  minHealth > ((Unit)LevelController.entities[a]).health))){
                                    priority = 2;
                                    weakestIndex = a;
                                    minHealth = ((Unit)LevelController.entities[a]).health;
                                    minXP = ((Unit)LevelController.entities[a]).xp;
                                }
                            }
                        }
                    }
                }
            }
        }
        // priority keeps its start value 9 when no side-0 unit qualified, so 1 or 2 here means a
        // unit to attack exists.
        if(priority <= 2){
            moveGroup(mode, -1, LevelController.entities[weakestIndex].posX, LevelController.entities[weakestIndex].posY,-1);
            ErrorLog.log("CapturePOI(" + mode + "," + type + ")" + " - Enemies found! Attacking them!");
        }else{

            // Indices 40 to 113 are scanned for the first type-13 entity inside the cell. The
            // group moves onto it when no unit was found, and to the cell center when neither
            // exists.
            for(int a = 40; a < 2*57;a++) {
                if(LevelController.entityActive[a] == 1){
                    if(LevelController.entities[a].type == 13){
                        if(LevelController.entities[a].posX >= x && LevelController.entities[a].posX <= w){
                            if(LevelController.entities[a].posY >= y && LevelController.entities[a].posY <= h){
                                nodeIndex = a;
                                break;
                            }
                        }
                    }
                }
            }

            if(nodeIndex != -1){

                moveGroup(mode, -1, LevelController.entities[nodeIndex].posX, LevelController.entities[nodeIndex].posY,-1);
                ErrorLog.log("CapturePOI(" + mode + "," + type + ")" + " - No enemy units, so capturing node");
            
            }else{
                moveGroup(mode, -1, centerX,centerY,-1);
                ErrorLog.log("CapturePOI(" + mode + "," + type + ")" + " - Nothing found! Just going there!");
            }
        }
    }

    /**
     * Layout: opcode, block length, instruction count, then the instructions. All count
     * instructions run in this one tick. One that returns its own position is executed again as
     * the next of the count, and a negative return stops the run early. The slot then resumes at
     * cmd + length, so length must cover every word of the block including these three header
     * words.
     */
    static int opCall(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;

        int length = code[p++];
        int count = code[p++];

        ErrorLog.log("No of instructions: " + count);

        for (int a = 0; a < count; a++) {
            p = runOpcode(slot, script, p);
            if (p < 0) {
                break;
            }
        }

        return cmd + length;
    }

    // Runs the body only if every condition sets the slot flag
    static int opIfAll(int slot, int script, int cmd) {
        // Layout: opcode, block length, condition count, body count, the condition instructions,
        // then the body. After each condition the flag in column 4 is read; 0 or any negative
        // value, such as a running countdown, counts as false and skips the rest. A body
        // instruction returning -1 ends the whole script. Otherwise execution resumes after the
        // block, so the body runs at most once per visit.
        short[] code = scripts[script];
        int p = cmd + 1;

        int length = code[p++];
        int truePart = code[p++];
        int falsePart = code[p++];

        int state = 1;

        for (int a = 0; a < truePart; a++) {
            p = runOpcode(slot, script, p);
            if (slots[slot][4] <= 0) {
                state = 0;
                break;
            }
        }

        if (state != 0) {
            for (int a = 0; a < falsePart; a++) {
                p = runOpcode(slot, script, p);
                if (p < 0) {
                    return -1;
                }
            }
        }

        return cmd + length;
    }

    // Runs the body and stays on this instruction while every condition holds
    static int opIfAny(int slot, int script, int cmd) {
        // Same layout as opIfAll. If any condition leaves the flag at 0 or below, execution moves
        // past the block. When all hold, the body runs and the method returns cmd, so the next
        // advance tests the conditions again. The block therefore works as a while loop that exits
        // on the first false test or a negative body return; e.g. with a test for a count below 3,
        // the body repeats each tick until the count reaches 3.
        short[] code = scripts[script];
        int p = cmd + 1;

        int length = code[p++];
        int trueCount = code[p++];
        int falseCount = code[p++];

        int state = 0;

        for (int a = 0; a < trueCount; a++) {
            p = runOpcode(slot, script, p);
            if (slots[slot][4] <= 0) {
                state = 1;
                break;
            }
        }

        if (state != 0) {
            return cmd + length;
        }

        for (int a = 0; a < falseCount; a++) {
            p = runOpcode(slot, script, p);
            if (p < 0) {
                state = 1;
                break;
            }
        }

        if (state != 0) {
            return cmd + length;
        }

        return cmd;
    }

    /**
     * Calls setFrame on the entity named by the first operand with the resolved second operand.
     * The id word is used as written, not through locals, so the values 15000–15003 here are
     * looked up as entity ids.
     */
    static int opSetUnitSpeed(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;

        short unit_stat_id = code[p++];
        int raw_speed = resolveConstant(slot, code[p++]);

        GameObject info = LevelController.findEntityByType(-1, unit_stat_id);
        if (info != null) {
            info.setFrame(raw_speed);
        }

        return p;
    }

  /**
   * Writes the resolved value into the entity's frameStep and sets its frameCounter to 0. The
   * entity id is taken as written, without locals.
   */
  static int opSetUnitTarget(int slot, int script, int cmd) {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short unitId = code[p++];
    int unitTarget = resolveConstant(slot, code[p++]);

    GameObject o = LevelController.findEntityByType(-1, unitId);
    if (o != null) {
        o.frameStep = unitTarget;
        o.frameCounter = 0;
    }

    return p;
  }

  /**
   * Places the entity at the resolved x and y through setPos, the same call writeOperand uses for
   * types 2 and 3.
   */
  static int opMoveUnit(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    int a1 = resolveConstant(slot, code[p++]);
    int a2 = resolveConstant(slot, code[p++]);
    int a3 = resolveConstant(slot, code[p++]);

    GameObject o = LevelController.findEntityByType(-1, a1);
    if (o != null) {
        o.setPos(a2, a3);
    }

    return p;
  }

    /**
     * The layout is three or four words: team, type, and a sprite type present only when the type
     * word is negative. The test uses the raw type word, and local codes 15000–15003 are positive,
     * so a type taken from a local never reads the extra word. Without it the sprite value stays
     * -1 and spawnUnit keeps the entity's own sprite.
     */
    static int opSpawnAt(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;
        short unitType = code[p++];
        short moveType = code[p++];

        short targetId = -1;

        if (moveType < 0) {
            targetId = code[p++];

        }

        spawnUnit(resolveConstant(slot, unitType), resolveConstant(slot, moveType), resolveConstant(slot, targetId));

        return p;
    }

    /**
     * Removes the entity with the resolved id. A unit not already in phase 4 first comes off the
     * per-type count and its side's counter: stepCounter for side 0, unitCounter for side 1. A
     * unit in phase 4 skips that bookkeeping. For units of any phase, health is set to 0 and
     * updateZones runs before removeEntity.
     */
    static int opRemoveUnit(int slot, int script, int cmd) {
        short[] code = (short[])scripts[script];
        int p = cmd + 1;
        int id = resolveConstant(slot, code[p++]);
        GameObject object = LevelController.findEntityByType(-1, id);

        if (object != null) {
            switch(object.type) {
            case 5:

                Unit unit = (Unit)object;

                if (unit.phase != 4) {

                    LevelController.decrementUnitCount(5, unit.type2, unit.side);
                    if (unit.side == 0)
                        LevelController.stepCounter--;
                    if (unit.side == 1) {
                        LevelController.unitCounter--;
                    }
                }

                unit.health = 0;
                GameObject.updateZones(unit, unit.posX, unit.posY);
                break;
            default:

                break;
           
            }

            LevelController.removeEntity(object);
        }

        return p;
    }

    /**
     * The instruction spans four operand words. The first names the entity that
     * Camera.centerOnUnit centers on through its packed id; a missing entity leaves the camera
     * alone.
     */
    static int opSetUnitFlags(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;

        int flags = resolveConstant(slot, code[p++]);

        resolveConstant(slot, code[p++]);
        resolveConstant(slot, code[p++]);
        resolveConstant(slot, code[p++]);

        GameObject o = LevelController.findEntityByType(-1, flags);

        if (o != null) {
            Camera.centerOnUnit(o.packId());
        }
        return p;
    }

    /**
     * Turns a map point into a scroll origin that centers it, clamped to the map. With a 240-wide
     * view on a 960-wide map, x 100 gives -20, clamped to 0, and x 900 gives 780, clamped to 720.
     * Mode 0 scrolls through Camera.scrollTo; any other value sets scrollX and scrollY at once.
     */
    static int opScrollTo(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;
        int x = resolveConstant(slot, code[p++]) - (GameCallback.viewWidth >> 1);
        int y = resolveConstant(slot, code[p++]) - (GameCallback.viewHeight >> 1);
        int arg = resolveConstant(slot, code[p++]);

        if (x < 0)
            x = 0;
        if(x > (LevelController.mapPixelWidth - GameCallback.viewWidth))
            x = (LevelController.mapPixelWidth - GameCallback.viewWidth);

        if (y < 0)
            y = 0;
        if(y > (LevelController.mapPixelHeight - GameCallback.viewHeight))
            y = (LevelController.mapPixelHeight - GameCallback.viewHeight);

        if (arg == 0) {
            Camera.scrollTo(x, y);
        }else{
            Camera.scrollX = x;
            Camera.scrollY = y;

        }

        return p;
    }

    /**
     * Sets the flag to 1 only when the entity with the raw id exists and isSmallUnit reports true;
     * a missing entity gives 0.
     */
    static int opTestFlag(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;

        GameObject o = LevelController.findEntityByType(-1, code[p++]);
        if ((o != null) && o.isSmallUnit()) {
            slots[slot][4] = 1;
        }else{
            slots[slot][4] = 0;
        }

        return p;
    }

    /**
     * The mask word is widened without sign so bit 15 stays a single bit: 0x8000, read as -32768,
     * becomes 32768 instead of filling the upper bits. It then goes through resolveConstant, so a
     * mask equal to 15000–15003 reads a local instead. On units, setting 0x400 also clears alerted
     * and setting 0x4000 drops the current target.
     */
    static int opSetFlags(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;

        short value = code[p++];

        int mask = code[p++] & 0xFFFF;

        int operand = resolveConstant(slot, value);
        mask = resolveConstant(slot, mask);

        GameObject o = LevelController.findEntityByType(-1, operand);
        if (o != null) {
            o._flags |= mask;
            if (o.type == 5) {
                Unit unit = (Unit)o;
                if ((mask & 0x400) != 0)
                    unit.alerted = false;
                if ((mask & 0x4000) != 0) {
                    unit.targetIndex = -1;
                }
            }

        }

        return p;
    }

    /**
     * XOR with 0xFFFFFFFF inverts the resolved mask, so the AND clears exactly its bits; e.g. mask
     * 0x0404 on flags 0x0C05 leaves 0x0801. Unlike opSetFlags, no unit fields change.
     */
    static int opClearFlags(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;

        short instructions_1 = code[p++];

        int instructions_2 = code[p++] & 0xFFFF;

        int operand = resolveConstant(slot, instructions_1);

        int type = resolveConstant(slot, instructions_2);

        GameObject o = LevelController.findEntityByType(-1, operand);
        if (o != null) {
            o._flags &= (type ^ 0xFFFFFFFF);
        }

        return p;
    }

    /**
     * Advances past three operand words; the resolveConstant calls only read locals and change
     * nothing.
     */
    static int opSkip3(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;

        resolveConstant(slot, code[p++]);
        resolveConstant(slot, code[p++]);
        resolveConstant(slot, code[p++]);

        return p;
    }

    /**
     * Returning -1 ends the script. advanceSlot stores -1 and frees the slot on its next advance,
     * and inside opCall or an opIfAll body the -1 ends the block early.
     */
    static int opUnused(int slot, int script, int cmd) {
        return -1;
    }

    /**
     * Layout: entity id, read type, comparison value, test. Test codes 0–5 mean equal, not equal,
     * less, greater, less or equal, greater or equal, always with the read value on the left; any
     * other code clears the flag. E.g. a read value of 3, comparison 5 and test 2 give 3 < 5 and
     * flag 1. The type and test words are used as written, and the id is resolved inside
     * readOperand.
     */
    static int opCompareValue(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;
        short register1 = code[p++];
        short register2 = code[p++];
        short operand = code[p++];
        short test_type = code[p++];
        int operand_val = resolveConstant(slot, operand);

        int val_2 = readOperand(slot, register1, register2);
        
        if (((test_type == 0) && (val_2 == operand_val)) ||
            ((test_type == 1) && (val_2 != operand_val)) ||
            ((test_type == 2) && (val_2 < operand_val)) || 
            ((test_type == 3) && (val_2 > operand_val)) ||
            ((test_type == 4) && (val_2 <= operand_val)) || 
            ((test_type == 5) && (val_2 >= operand_val))) {
            slots[slot][4] = 1;
        } else {
            slots[slot][4] = 0;
        }

        return p;
    }

    /**
     * Writes the resolved value into the target chosen by the raw type word, using readOperand's
     * type codes plus 15000–15003 for locals.
     */
    static int opSetValue(int slot, int script, int cmd) {
        short[] code = (short[])scripts[script];
        int p = cmd + 1;
        short a1 = code[p++];

        short a3 = code[p++];

        short a4 = code[p++];

        writeOperand(slot, resolveConstant(slot, a1), a3, resolveConstant(slot, a4));

        return p;
    }

    /**
     * Sets the flag when the two resolved operands are equal; the first is cut to 16 bits before
     * comparing.
     */
    static int opCompareUnit(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;
        short a1 = code[p++];
        int a2 = resolveConstant(slot, code[p++]);
        a1 = (short) resolveConstant(slot, a1);

        if (a1 == a2) {
          slots[slot][4] = 1;
        } else {
          slots[slot][4] = 0;
        }

        return p;
    }

    /**
     * The destination word must be a local code: subtracting 14995 maps 15000–15003 to columns
     * 5–8, e.g. 15002 to 7. The value is resolved, so one local can be copied into another.
     */
    static int opStoreLocal(int slot, int script, int cmd) {
        short[] code = (short[])scripts[script];
        int p = cmd + 1;
        short a1 = (short)(code[p++] - 14995);
        int a2 = resolveConstant(slot, code[p++]);
        slots[slot][a1] = (short)a2;

        return p;
    }

    /**
     * Tests whether the entity's phase (read type 1) equals the resolved value; a missing entity
     * reads as 0.
     */
    static int opCompareTo(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;

        short a1 = code[p++];
        int a2 = resolveConstant(slot, code[p++]);
        if (a2 == readOperand(slot, a1, 1)) {
          slots[slot][4] = 1;
        } else {
          slots[slot][4] = 0;
        }

        return p;
    }

    /**
     * Writes the second word as the phase of the entity named by the first. Both are resolved
     * inside writeOperand, and units receive the value through hook().
     */
    static int opSetVar(int slot, int script, int cmd) {
        short[] code = (short[])scripts[script];
        int p = cmd + 1;
        short a1 = code[p++];
        short a2 = code[p++];

        writeOperand(slot, a1, 1, a2);

        return p;
    }

    /**
     * Adds the resolved value to a local picked as in opStoreLocal; the sum wraps at 16 bits, so
     * 32767 + 1 stores -32768.
     */
    static int opAddLocal(int slot, int script, int cmd) {
        short[] code = scripts[script];
        int p = cmd + 1;

        short a1 = (short)(code[p++] - 14995);

        int a2 = resolveConstant(slot, code[p++]);

        slots[slot][a1] = (short)(slots[slot][a1] + a2);

        return p;
    }

  /**
   * Reads the value chosen by the raw type word for the resolved entity id and stores it in the
   * local named by the third word.
   */
  static int opAssignCompare(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    int a1 = resolveConstant(slot, code[p++]);
    short a2 = code[p++];
    short a3 = code[p++];
    int a4 = readOperand(slot, a1, a2);
    slots[slot][a3 - 14995] = (short)a4;
    return p;
  }

  /**
   * Copies the phase of the entity named by the first word into the local named by the second,
   * with 0 for a missing entity.
   */
  static int opAssignConst(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    int a3 = readOperand(slot, a1, 1);
    slots[slot][a2 - 14995] = (short)a3;

    return p;
  }

  // Stays on this instruction for the given number of ticks, counting up from a negative value
  static int opCountDown(int slot, int script, int cmd) {
    // The counter lives in the flag column. Any value of 0 or above starts a new count at -N, and
    // each visit adds one. With N = 3 the stored value goes -2, -1, then 0, so the third visit
    // moves on and leaves the flag at 0. N of 0 or less moves on at once, and a flag of 1 left by
    // a condition starts a fresh count rather than resuming one.
    short[] code = scripts[script];
    int p = cmd + 1;

    int a1 = resolveConstant(slot, code[p++]);

    int a2 = slots[slot][4];
    if (a2 >= 0) {
      a2 = -a1;
    }

    if (++a2 >= 0) {
      slots[slot][4] = (short)a2;
      return p;
    }

    slots[slot][4] = (short)a2;
    return cmd;
  }

  /**
   * Starts another script by id and passes four resolved values as its locals; the id word is used
   * as written. The result is ignored, so an unknown id or a full slot table starts nothing and
   * the caller carries on.
   */
  static int opSpawnGroup(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    short a4 = code[p++];
    short a5 = code[p++];

    startScript(a1, resolveConstant(slot, a2), resolveConstant(slot, a3), resolveConstant(slot, a4), resolveConstant(slot, a5));
    return p; 
  }

  /**
   * A positive raw operand opens the battle menu panel; 0 or a negative value closes it and sets
   * canvas input mode 0.
   */
  static int opPlaySound(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    if (a1 > 0) {
      BattleMenu.enterPanel();
    } else {
      BattleMenu.exitPanel();
      GameCanvas.setInputMode(0);
    }
    return p;
  }

  /**
   * Sets the flag to 1 when the shared register at the resolved index (0–127) equals the resolved
   * value.
   */
  static int opCompareRegister(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    int a3 = resolveConstant(slot, a1);

    int a4 = resolveConstant(slot, a2);

    if (a4 == registers[a3])
      slots[slot][4] = 1;
    else {
      slots[slot][4] = 0;
    }

    return p;
  }

  /**
   * Stores into the shared register table, cut to 16 bits. Every slot sees the value until load or
   * unload replaces the table.
   */
  static int opStoreRegister(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    int a3 = resolveConstant(slot, a1);

    int a4 = resolveConstant(slot, a2);
    registers[a3] = (short)a4;

    return p;
  }

  /**
   * Copies a shared register into the local named by the second word, mapped as in opStoreLocal.
   */
  static int opLoadRegister(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    int a3 = resolveConstant(slot, a1);

    slots[slot][a2 - 14995] = registers[a3];

    return p;
  }

  /**
   * Stops every slot running the script with the resolved id, the calling slot included when the
   * id is its own; stopScriptsById explains what happens to a slot freed in the middle of its
   * step.
   */
  static int opCallBlock(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    int a1 = resolveConstant(slot, code[p++]);

    stopScriptsById(a1);

    return p;
  }

  /**
   * Advances one word; the instruction has no operands.
   */
  static int opNop(int slot, int script, int cmd)
  {
    cmd++;
    return cmd;
  }

  /**
   * Operands: team, five values for LevelController.spawnUnit (the fifth and sixth passed in
   * swapped order), then the group number. A positive team overrides the spawned unit's team. A
   * new side-1 unit with a positive variant raises group a7's member count by one, so a7 must lie
   * in 0–39 and initGroups must have run.
   */
  static int opCreateUnit(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    short a4 = code[p++];
    short a5 = code[p++];

    short a6 = code[p++];

    short a7 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);
    a6 = (short)resolveConstant(slot, a6);
    a7 = (short)resolveConstant(slot, a7);

    Unit unit = LevelController.spawnUnit(a2, a3, a4, a6, a5, (byte)a7);
    if ((unit != null) && (a1 > 0)) {
      unit.team = a1;
    }
    if(unit != null && unit.side == 1 && unit.variant > 0)
        groupState[a7][0]+=1;
    return p;
  }

  /**
   * Operands: type filter, side filter, alert value; a negative filter matches any. Each matching
   * unit has alerted set to whether the value is positive, and a positive value also turns on
   * Camera.alertActive. selectedSlot is reset to 0 once any unit matches.
   */
  static int opSetOwner(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];

    short a3 = code[p++];

    int a4 = resolveConstant(slot, a1);

    int a5 = resolveConstant(slot, a2);

    int a6 = resolveConstant(slot, a3);

    for (int a = 0; a < 40; a++) {
      if (LevelController.entityActive[a] != 1) continue;
      Unit u = (Unit)LevelController.entities[a];

      if (((a5 >= 0) && (a5 != u.side)) || 
        ((a4 >= 0) && (a4 != u.type2))) {
        continue;
      }

      if (a6 > 0) {
        u.alerted = true;
        Camera.alertActive = true;
      } else {
        u.alerted = false;
      }

      LevelController.selectedSlot = 0;
    }

    // When clearing, a4 and a6 are reused as counter and index to recount alerted side-0 units.
    // alertActive stays on only if any remain; e.g. clearing side 1 while two side-0 units are
    // still alerted keeps it on.
    if ((a6 <= 0))
    {
		a4 = 0;
		a6 = 0;
		while(a6 < 40)
		{
			if(LevelController.entityActive[a6] == 1)
			{
				Unit u = (Unit)LevelController.entities[a6];
				if(u.side == 0)
				{
					if(u.alerted)
						a4++;
				}
			}
			a6 = (a6+1);
		}
		if(a4 > 0)
			Camera.alertActive = true;
		else
			Camera.alertActive = false;

    }
    return p;
  }

  /**
   * Operands: type filter (negative for any), a rectangle in words 2–5, side, target group and a
   * limit (negative means 40). The rectangle reaches rectContainsPoint through the shared
   * GameMidlet.rect array. The first pass takes units of that side: side-1 units only when they
   * have no group (variant 0 or less), side-0 units whatever their group. With a type filter,
   * units with flag 0x400 are skipped. Each taken unit counts toward the limit.
   */
  static int opAssignGroup(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;
    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    short a4 = code[p++];
    short a5 = code[p++];
    short a6 = code[p++];
    short a7 = code[p++];
    short a8 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);
    a6 = (short)resolveConstant(slot, a6);
    a7 = (short)resolveConstant(slot, a7);
    int limit = resolveConstant(slot, a8);

    if (limit < 0)
      limit = 40;
    int count = 0;
    GameMidlet.rect[0] = a2;
    GameMidlet.rect[1] = a3;
    GameMidlet.rect[2] = a4;
    GameMidlet.rect[3] = a5;

    for (int a = 0; a < 40; a++) {
      if (LevelController.entityActive[a] != 1) continue;
      Unit unit = (Unit)LevelController.entities[a];
      if (a1 >= 0) {
        if ((unit.type2 != a1) || 
          (unit.side != a6) || 
          (!GameMidlet.rectContainsPoint(GameMidlet.rect, unit.posX, unit.posY)) || 
          ((unit._flags & 0x400) != 0) || 
          (count >= limit))
        {
          continue;
        }
      }
      else if ((unit.side != a6) || 
        (!GameMidlet.rectContainsPoint(GameMidlet.rect, unit.posX, unit.posY)) || 
        (count >= limit))
      {
        continue;
      }

      if((unit.side == 1 && unit.variant <= 0)){

            groupState[a7][0]+=1;
            unit.variant = (byte)a7;
            count++;
        }else if((unit.side == 0)){
            unit.variant = (byte)a7;
            count++;
        }
    }

    // If the limit is not met, a second pass moves side-1 units over from other groups, lowering
    // the old group's count while it is above 0. Units taken in the first pass already carry the
    // new group and are skipped. E.g. with limit 3, two ungrouped units and four from group 5 in
    // the rectangle, the first pass takes 2 and the second moves 1 from group 5.
    if (count < limit) {
      for (int a = 0; a < 40; a++) {
        if (LevelController.entityActive[a] != 1) continue;
        Unit u = (Unit)LevelController.entities[a];
        if (a1 >= 0) {
          if ((u.type2 != a1) || 
            (u.side != a6) || 
            (!GameMidlet.rectContainsPoint(GameMidlet.rect, u.posX, u.posY)) || 
            ((u._flags & 0x400) != 0) || 
            (count >= limit)) {
            continue;
          }
          if(u.side == 1 && u.variant != a7){

            if(u.variant >= 0 && groupState[u.variant][0] > 0) 
                groupState[u.variant][0]-=1;
            groupState[a7][0]+=1;
            u.variant = (byte)a7;
            count++;
          }
          continue;
        }

        if ((u.side != a6) || 
          (!GameMidlet.rectContainsPoint(GameMidlet.rect, u.posX, u.posY)) || 
          (count >= limit)) {
          continue;
        }
        if(u.side == 1 && u.variant != a7){
            if(u.variant > 0 && groupState[u.variant][0] > 0) 
                groupState[u.variant][0]-=1;
            groupState[a7][0]+=1;
            u.variant = (byte)a7;
            count++;
        }
      }
    }

    return p;
  }

  /**
   * Layout: type, side, value, test. A type of 0 or more reads LevelController's count for that
   * type and side, and a negative type adds the counts for types 0–15. The count is then tested
   * against the value with opCompareValue's test codes.
   */
  static int opCountUnits(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;
    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    short a7 = code[p++];
    a3 = (short)resolveConstant(slot, a3);
    short typeId = (short)resolveConstant(slot, a1);

    short a5 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);

    int count = 0;
    if (typeId >= 0) {
      count = LevelController.getUnitCount(5, typeId, a5);
  } else {

      for (int a = 0; a < 16; a++)
      {
        count += LevelController.getUnitCount(5, a, a5);
      }
  }

    int a6 = a7;
    if (((a6 == 0) && (count == a3)) || 
      ((a6 == 1) && (count != a3)) || 
      ((a6 == 2) && (count < a3)) || 
      ((a6 == 3) && (count > a3)) || 
      ((a6 == 4) && (count <= a3)) || 
      ((a6 == 5) && (count >= a3)))
      slots[slot][4] = 1;
    else {
      slots[slot][4] = 0;
    }
    return p;
  }

  /**
   * Passes three resolved operands to tryProduce, which queues a side-1 unit of the first type
   * when cost, unit cap and queue size allow.
   */
  static int opLogValues(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;
    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    tryProduce(a1, a2, a3);


    return p;
  }

  /**
   * Resolves group, trigger id, x, y and mode and hands them to moveGroup. A positive, found
   * trigger id overrides x and y, and a negative mode moves every eligible member.
   */
  static int opMoveGroup(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    short a4 = code[p++];
    short a5 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);
    moveGroup(a1, a2, a3, a4, a5);



    return p;
  }

  static int opPopUnit(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    LevelController.removeBar(a1);

    return p;
  }

  /**
   * Draws from GameMidlet.nextRandomRange with the first two resolved values and tests the draw
   * against the third, using the raw test word and opCompareValue's codes; e.g. test 2 with 25
   * sets the flag whenever the draw is below 25.
   */
  static int opCompareRandom(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    short a4 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);

    int a5 = GameMidlet.nextRandomRange(a1, a2);
    int a6 = a4;
    if (((a6 == 0) && (a5 == a3)) || 
      ((a6 == 1) && (a5 != a3)) || 
      ((a6 == 2) && (a5 < a3)) || 
      ((a6 == 3) && (a5 > a3)) || 
      ((a6 == 4) && (a5 <= a3)) || 
      ((a6 == 5) && (a5 >= a3)))
      slots[slot][4] = 1;
    else
      slots[slot][4] = 0;

    return p;
  }

  /**
   * Computes the clamped scroll origin as opScrollTo does. Mode 0 only scrolls. Any other mode
   * first jumps scrollX and scrollY and moves the camera anchor by the same amount so it keeps its
   * offset from the view, then still calls scrollTo. E.g. an anchor at 300 with scroll 200 and a
   * new scroll of 500 puts the anchor at 600.
   */
  static int opCenterView(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    int x = resolveConstant(slot, code[p++]) - (GameCallback.viewWidth >> 1);
    int y = resolveConstant(slot, code[p++]) - (GameCallback.viewHeight >> 1);

    int arg = resolveConstant(slot, code[p++]);

    if (x < 0)
      x = 0;
    if(x > (LevelController.mapPixelWidth - GameCallback.viewWidth))
        x = (LevelController.mapPixelWidth - GameCallback.viewWidth);

    if (y < 0)
      y = 0;
    if(y > (LevelController.mapPixelHeight - GameCallback.viewHeight))
        y = (LevelController.mapPixelHeight - GameCallback.viewHeight);

    if (arg == 0) {
      Camera.scrollTo(x, y);
    } else {
      int offsetX = Camera.anchorX - Camera.scrollX;
      int offsetY = Camera.anchorY - Camera.scrollY;
      Camera.scrollX = x;
      Camera.scrollY = y;
      Camera.anchorX = offsetX + Camera.scrollX;
      Camera.anchorY = offsetY + Camera.scrollY;
      Camera.scrollTo(x, y);
    }

    return p;
  }

  /**
   * Finds the unit with a type-5 lookup and gives it aiMode 2 toward the resolved point with no
   * target, the same order moveGroup gives group members.
   */
  static int opMoveUnitTo(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;
    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);

    Unit u = (Unit)LevelController.findEntityByType(5, a1);
    if (u != null)
      u.setAiMode(2, -1, a2, a3);

    return p;
  }

  /**
   * Queues five resolved values on the battle menu, passing the fifth before the third and fourth.
   * This happens only while levelState is 0; in any other state the instruction just advances.
   */
  static int opDrawRect(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    short a4 = code[p++];
    short a5 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);

    if (LevelController.levelState == 0)
    {
      BattleMenu.enqueue(a1, a2, a5, a3, a4, 1);
    }

    return p;
  }

  static int opSetPosition(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    // Passes both resolved values to GameMidlet.setPosition.
    GameMidlet.setPosition(a1, a2);

    return p;
  }

  static int opSetRange(int slot, int script, int cmd) {
    short[] code = (short[])scripts[script];

    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];
    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);

    // Passes four resolved values to GameMidlet.setRange in operand order.
    GameMidlet.setRange(a1, a2, a3, a4);

    return p;
  }

  /**
   * Hands four resolved values to GameMidlet.setArea with -1 as the fifth argument;
   * opSpawnAtCenter reaches the same call with a different mix of arguments.
   */
  static int opSetArea(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short maxWeight = code[p++];
    short maxVolume = code[p++];
    short maxItems = code[p++];
    short inventoryItems = code[p++];

    maxWeight = (short)resolveConstant(slot, maxWeight);
    maxVolume = (short)resolveConstant(slot, maxVolume);
    maxItems = (short)resolveConstant(slot, maxItems);
    inventoryItems = (short)resolveConstant(slot, inventoryItems);

    GameMidlet.setArea(maxWeight, maxVolume, maxItems, inventoryItems, -1);
    return p;
  }

  static int opClearArea(int slot, int script, int cmd) {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);

    // Passes three resolved values to GameMidlet.clearArea in operand order.
    GameMidlet.clearArea(a1, a2, a3);

    return p;
  }

  static int opFillArea(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    short a5 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);

    // Passes five resolved values to GameMidlet.fillArea in operand order.
    GameMidlet.fillArea(a1, a2, a3, a4, a5);

    return p;
  }

  static int opSetMarker(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    // Passes three resolved values to GameMidlet.setMarker in operand order.
    GameMidlet.setMarker(a1, a2, a3);

    return p;
  }

  /**
   * Scans the 8 order slots for one whose word 0 is 1 and word 2 equals the resolved value. The
   * flag is 1 on the first hit and 0 when none match; opNotHasGroup sets the opposite.
   */
  static int opHasInGroup(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    boolean found = false;
    for (int a = 0; a < 8; a++) {
      if ((GameMidlet.orderSlots[a][0] == 1) && 
        (GameMidlet.orderSlots[a][2] == a1)) {
        found = true;
        break;
      }
    }

    if (found)
      slots[slot][4] = 1;
    else
      slots[slot][4] = 0;

    return p;
  }

  /**
   * For a row a1 of 1 or less, a positive a3 sets bit a2 (a2 = 3 gives mask 8) and a3 of 0 or less
   * clears it; rows above 1 are ignored. Setting on row 1 also loads cooldown a2 with a4. When a4
   * is -1 it loads 7 times getStatC(a2, 0) instead, the same factor of 7 readOperand uses for
   * types 111 and 112.
   */
  static int opSetPlayerFlag(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    if(a1 <= 1){

        if (a3 > 0) {
            BattleMenu.setSlotBits(a1,1 << a2);
            if(a1 == 1){
                if(a4 == -1){
                    BattleMenu.cooldowns[a2] = 7 * LevelController.getStatC(a2, 0);
                }else{
                    BattleMenu.cooldowns[a2] = a4;
                }
            }
            
        } else {
            BattleMenu.clearSlotBits(a1,1 << a2);
        }
    }

    return p;
  }

  static int opSelectGroup(int slot, int script, int cmd) {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    // Passes the resolved value to GameMidlet.selectGroupUnits.
    GameMidlet.selectGroupUnits(a1);

    return p;
  }

  /**
   * Walks zoneCount zone records of 18 words each, and the first whose word 4 equals a1 decides:
   * the flag is 1 if its word 5 equals a2, else 0. The flag is cleared first, so no match also
   * gives 0. E.g. the third record's words 4 and 5 sit at indices 40 and 41.
   */
  static int opFindUnit(int slot, int script, int cmd) {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);

    slots[slot][4] = 0;

    int offset = 0;
    for (int zones = GameObject.zoneCount; zones > 0; zones--) {
      if (GameObject.zoneData[(offset + 4)] != a1)
        offset += 18;
      else {
        if (a2 == GameObject.zoneData[(offset + 5)]) {
          slots[slot][4] = 1;
        }
        break;
      }
    }
    return p;
  }

  /**
   * Turns autoMove on for a positive value and off otherwise; while it is on, updateGroups runs
   * assignGroupLeader on each pass.
   */
  static int opSetMusicFlag(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    if (a1 > 0) {
        autoMove = true;
    } else {
            autoMove = false;
    }
    return p;
  }

  /**
   * Turns aggressive on for a positive value, which lets tickGroups advance the state-4 slot held
   * in currentGroup.
   */
  static int opSetNotifyFlag(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    if (a1 > 0)
        aggressive = true;
    else
        aggressive = false;

    return p;
  }

  static int opSetHud(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];
    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);

    // Passes four resolved values to LevelController.runStatEvent in operand order.
    LevelController.runStatEvent(a1, a2, a3, a4);

    return p;
  }

  /**
   * Sets the flag to the opposite of opHasInGroup: 1 when no active order slot carries the
   * resolved value in word 2.
   */
  static int opNotHasGroup(int slot, int script, int cmd) {

    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    boolean found = false;
    for (int a = 0; a < 8; a++) {
      if ((GameMidlet.orderSlots[a][0] == 1) && 
        (GameMidlet.orderSlots[a][2] == a1)) {
        found = true;
        break;
      }
    }

    if (!found)
      slots[slot][4] = 1;
    else {
      slots[slot][4] = 0;
    }
    return p;
  }

  /**
   * Operands: unit id, AI mode, target id, x, y. Outside mode 8, the target id is looked up as an
   * entity and replaced by its packed id, and an x or y of 0 or less takes the target's position.
   * A missing target becomes -1 and the given point is kept. In mode 8 the resolved target value
   * is passed on as it is. Non-units are ignored.
   */
  static int opOrderUnit(int slot, int script, int cmd) {

    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    short a5 = code[p++];

    int id = resolveConstant(slot, a1);
    int mode = resolveConstant(slot, a2);
    int target = resolveConstant(slot, a3);
    int x = resolveConstant(slot, a4);
    int y = resolveConstant(slot, a5);

    GameObject obj = LevelController.findEntityByType(-1, id);

    if((obj != null) && (obj.type == 5)) {
        Unit unit = (Unit)obj;

        if(mode != 8){   
              
            GameObject obj2 = LevelController.findEntityByType(-1, target);
             if(obj2!= null) {
                    target = obj2.packId();
                if(x <= 0)
                    x = obj2.posX;
                if(y <= 0)
                    y = obj2.posY;
        
            }else{
                target = -1;
            }
        }
        unit.setAiMode(mode, target, x, y);


    }

    return p;
  }

  /**
   * Sets the unit's frame to the offset plus its direction. A mounted unit also gets animation
   * index 32 plus the offset plus its facing offset; e.g. offset 4, dir 2 and facing offset 1 give
   * frame 6 and index 37.
   */
  static int opAdvanceUnit(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);

    GameObject obj = LevelController.findEntityByType(-1, a1);

    if((obj == null) || (obj.type != 5))
    {
      return p;
    }

    Unit u = (Unit)obj;
    short combined = (short)(a2 + u.dir);
    u.setFrame(combined);
    if(u.mounted){
        combined = (short)(32 + a2 + u.facingOffset);
        u.setAnimIndex(combined);
    }

    return p;
  }

  /**
   * Sets the frame to offset plus direction only, with no mounted handling; non-units are skipped.
   */
  static int opStepUnit(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);

    GameObject obj = LevelController.findEntityByType(-1, a1);
    if((obj != null) && (obj.type == 5))
    {
        obj.setFrame(a2 + obj.dir);
    }

    return p;
  }

  /**
   * For mounted units only, sets the animation index to offset plus facing offset, without the 32
   * that opAdvanceUnit adds.
   */
  static int opMoveAlong(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];
    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);

    GameObject obj = LevelController.findEntityByType(-1, a1);

    if((obj == null) || (obj.type != 5))
    {
      return p;
    }

    Unit u = (Unit)obj;
    if(u.mounted){
        short combined = (short)(a2 + u.facingOffset);
        u.setAnimIndex(combined);
    }

    return p;
  }

  static int opSetCost(int slot, int script, int cmd) {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    short a5 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);
    // Passes five resolved values to GameMidlet.setCostSpan in operand order.
    GameMidlet.setCostSpan(a1, a2, a3, a4, a5);

    return p;
  }

  static int opSetTarget(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    // Passes the resolved value to Camera.selectTarget.
    Camera.selectTarget(a1);

    return p;
  }

  /**
   * Writes a2 into word 5 of the first zone record whose word 4 equals a1, the same pair
   * opFindUnit tests. Records are 18 words apart, and nothing changes when no record matches.
   */
  static int opSetUnitGroup(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    int a8 = 0;
    for (int a = GameObject.zoneCount; a > 0; a--) {
        if(GameObject.zoneData[a8+4] == a1){
            GameObject.zoneData[a8+5]= a2;
            break;
        }
        a8 += 18;
    }
    return p;
  }

  /**
   * Operands: group, side, type, mode, target id, x, y. A group of 0 or less, a negative side and
   * a negative type each match everything. The target is resolved once before the loop, as in
   * opOrderUnit, so every matched unit gets the same packed target and point.
   */
  static int opOrderGroup(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    short a5 = code[p++];

    short a6 = code[p++];

    short a7 = code[p++];

    int group = resolveConstant(slot, a1);
    int side = resolveConstant(slot, a2);
    int type2 = resolveConstant(slot, a3);
    int mode = resolveConstant(slot, a4);
    int target = resolveConstant(slot, a5);
    int x = resolveConstant(slot, a6);
    int y = resolveConstant(slot, a7);

    if (mode != 8) {
      GameObject targetObj = LevelController.findEntityByType(-1, target);
            if(targetObj!= null) {
                target = targetObj.packId();
                if(x <= 0)
                    x = targetObj.posX;
                if(y <= 0)
                    y = targetObj.posY;
        
            }else{
                target = -1;
            }
    }

    for (int a = 0; a < 40; a++) {
      if (LevelController.entityActive[a] != 1) continue;
      Unit u = (Unit)LevelController.entities[a];

      if (((group <= 0) || (u.variant == group)) && (
        (side < 0) || (u.side == side)) && (
        (type2 < 0) || (u.type2 == type2))) {
        u.setAiMode(mode, target, x, y);
      }
    }
    return p;
  }

  /**
   * Operands: type, side, left, top, right, bottom, value, test. Counts active units inside the
   * inclusive rectangle whose type and side match, with a negative filter matching any, then tests
   * the count with opCompareValue's codes. E.g. a rectangle of 0–100 by 0–50 includes a unit at
   * (100, 50).
   */
  static int opCountInArea(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    short a5 = code[p++];

    short a6 = code[p++];

    short a7 = code[p++];

    short a8 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);
    a6 = (short)resolveConstant(slot, a6);
    a7 = (short)resolveConstant(slot, a7);
    int a1g = resolveConstant(slot, a7);

    short count = 0;
    for (int a = 0; a < 40; a++)
    {
      if (LevelController.entityActive[a] != 1) continue;
      Unit u = (Unit)LevelController.entities[a];
      if (((u.type2 != a1) && (a1 >= 0)) ||
        (((u.side != a2) && (a2 >= 0)) || 
        (u.posX < a3) || 
        (u.posX > a5) || 
        (u.posY < a4) || 
        (u.posY > a6))) {
        continue;
      }
      count += 1;
    }
    int a6m = a8;
    if (((a6m == 0) && (count == a1g)) || 
      ((a6m == 1) && (count != a1g)) || 
      ((a6m == 2) && (count < a1g)) || 
      ((a6m == 3) && (count > a1g)) || 
      ((a6m == 4) && (count <= a1g)) || 
      ((a6m == 5) && (count >= a1g)))
      slots[slot][4] = 1;
    else {
      slots[slot][4] = 0;
    }
    return p;
  }

  static int opSetCamera(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;
    short a1 = code[p++];
    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    // Passes both resolved values to BattleMenu.resetCursor.
    BattleMenu.resetCursor(a1, a2);

    return p;
  }

  /**
   * Takes no operands and shows message 1; opShowB is the same with message 3.
   */
  static int opShowA(int slot, int script, int cmd) {
    int p = cmd + 1;

    GameMidlet.showMessage(1);

    return p;
  }

  static int opShowB(int slot, int script, int cmd)
  {
    int p = cmd + 1;

    GameMidlet.showMessage(3);

    return p;
  }

  /**
   * Writes the resolved value to both speedSetting and speedTarget, so the two start equal.
   */
  static int opSetSpeedValue(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    int a1 = resolveConstant(slot, code[p++]);

    Camera.speedSetting = a1;
    Camera.speedTarget = a1;

    return p;
  }

  static int opAddEntity(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    short a5 = code[p++];

    short a6 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);
    a6 = (short)resolveConstant(slot, a6);

    // spawnFormation takes the second operand as its last argument and the rest in order.
    GameObject.spawnFormation(a1, a3, a4, a5, a6, a2);

    return p;
  }

  static int opAddEntityFull(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    short a5 = code[p++];

    short a6 = code[p++];

    short a7 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);
    a6 = (short)resolveConstant(slot, a6);
    a7 = (short)resolveConstant(slot, a7);

    // As in opAddEntity, setup takes the second operand last and the others in order.
    GameObject.setup(a1, a3, a4, a5, a6, a7, a2);

    return p;
  }

  static int opSetEntityPos(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);

    // Passes both resolved values to GameObject.setPosX.
    GameObject.setPosX(a1, a2);

    return p;
  }

  static int opSpawnAtCenter(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);

    // Calls setArea with the first value, two zeros, the third value and then the second, unlike
    // opSetArea's layout.
    GameMidlet.setArea(a1, 0, 0, a3, a2);

    return p;
  }

  /**
   * Creates a type-2 entity and places it with operands 2–7 and a final 0; nothing happens when
   * createEntity returns null.
   */
  static int opCreateEntity(int slot, int script, int cmd)
  {
    short[] code = (short[])scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];
    short a3 = code[p++];
    short a4 = code[p++];
    short a5 = code[p++];
    short a6 = code[p++];
    short a7 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);
    a6 = (short)resolveConstant(slot, a6);
    a7 = (short)resolveConstant(slot, a7);

    GameObject obj = LevelController.createEntity(2);

    if(obj != null) {
        obj.place(a2,a3,a4,a5,a6,a7,0);

    }

    return p;
  }

  static int opEnableSelect(int slot, int script, int cmd) {

    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    a1 = (short)resolveConstant(slot, a1);

// Marks the resolved group selectable; opDisableSelect makes the same call with false.
GameMidlet.setGroupSelectable(true,a1,true);

    return p;
  }

  static int opDisableSelect(int slot, int script, int cmd) {

    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
GameMidlet.setGroupSelectable(false,a1,true);

    return p;
  }

    /**
     * Applies opSetFlags' rules to every active unit of the resolved side, or to all units when
     * the side is negative. It ORs in the unsigned mask, clears alerted for 0x400 and drops the
     * target for 0x4000.
     */
    static int opSetGroupFlags(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    int a2 = code[p++] & 0xFFFF;

    int a1g = resolveConstant(slot, a1);
    int a2g = resolveConstant(slot, a2);

    for(int a = 0; a < 40;a++) {
        if (LevelController.entityActive[a] == 1) {
            Unit unit = (Unit)LevelController.entities[a];
            if (unit.side == a1g || a1g < 0) {
                
                unit._flags |= a2g;
                if ((a2g & 0x400) != 0)
                    unit.alerted = false;
                if ((a2g & 0x4000) != 0) {
                    unit.targetIndex = -1;
                }
            }
        }
    }
    return p;
  }

    /**
     * Clears the mask bits on every active unit of the resolved side, or all units for a negative
     * side, leaving alerted and targets unchanged.
     */
    static int opClearGroupFlags(int slot, int script, int cmd) {

    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    int a2 = code[p++] & 0xFFFF;

    int a1g = resolveConstant(slot, a1);
    int a2g = resolveConstant(slot, a2);

    for(int a = 0; a < 40;a++) {
        if (LevelController.entityActive[a] == 1) {
            Unit unit = (Unit)LevelController.entities[a];
            if (unit.side == a1g || a1g < 0) {
                
                unit._flags &= ~a2g;
                
            }
        }
    }
    return p;
  }

  static int opEnableHud(int slot, int script, int cmd) {

    int p = cmd + 1;

    // Takes no operands; opDisableHud sets the same camera field back to false.
    Camera.tutorialActive = true;

    return p;
  }

  static int opDisableHud(int slot, int script, int cmd) {

    int p = cmd + 1;

    Camera.tutorialActive = false;

    return p;
  }

  /**
   * Spawns a7 units at the position of the entity found by a type-117 lookup for id a3. Each call
   * to LevelController.spawnUnit gets a2, a5 and the group a6 when positive, else 0. The loop
   * stops at the first spawn that returns null, keeping the units already made. Team and group
   * counts follow opCreateUnit's rules, and nothing spawns when the anchor entity is missing.
   */
  static int opSpawnBatch(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    short a5 = code[p++];
    short a6 = code[p++];
    short a7 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);
    a4 = (short)resolveConstant(slot, a4);
    a5 = (short)resolveConstant(slot, a5);
    a6 = (short)resolveConstant(slot, a6);
    a7 = (short)resolveConstant(slot, a7);

    GameObject object = LevelController.findEntityByType(117, a3);

    if(object != null) {
        
        Unit unit;
        while(a7 > 0) {
            unit = null;
            if(a6 > 0){
                unit = LevelController.spawnUnit(a2,object.posX,object.posY,a5,0,(byte)a6);
             }else{

                unit = LevelController.spawnUnit(a2,object.posX,object.posY,a5,0,(byte)0);
             }
             if(unit == null)
                 return p;
          
             if((unit != null) && (a1 > 0)) {
                 unit.team = a1;
             }
             if(unit.side == 1 && unit.variant > 0)
                groupState[a6][0]+=1;
            a7--;
        }

    }
    return p;
  }

  /**
   * Sets levelEnding and clears stateChanged, which opCheckReset reports. It then puts every
   * side-0 unit in phase 1 into AI mode 0 with no target or point.
   */
  static int opResetPlayers(int slot, int script, int cmd)
  {
    int p = cmd + 1;

    LevelController.levelEnding = true;
    LevelController.stateChanged = false;
    for (int a = 0; a < 40; a++) {
      if (LevelController.entityActive[a] != 1) continue;
      Unit u = (Unit)LevelController.entities[a];

      if ((u.side != 0) || (u.phase != 1)) {
        continue;
      }
      u.setAiMode(0, -1, -1, -1);
    }

    return p;
  }

  /**
   * A positive levelState becomes 3, while 0 or below stays as it is; levelEnding is cleared
   * either way.
   */
  static int opEndReset(int slot, int script, int cmd)
  {
    int p = cmd + 1;

    if (LevelController.levelState > 0) {
      LevelController.levelState = 3;
    }

    LevelController.levelEnding = false;

    return p;
  }

  /**
   * Sets the flag to 1 while LevelController.stateChanged is true; opResetPlayers sets it to
   * false.
   */
  static int opCheckReset(int slot, int script, int cmd) {

    int p = cmd + 1;

    if (LevelController.stateChanged)
      slots[slot][4] = 1;
    else {
      slots[slot][4] = 0;
    }

    return p;
  }

  static int opSetFlagFromTable(int slot, int script, int cmd) {
      
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    // Passes the resolved value to LevelController.selectGroup.
    LevelController.selectGroup(resolveConstant(slot, a1));

    return p;
  }

  static int opSetPause(int slot, int script, int cmd)
  {
    int p = cmd + 1;

    // Takes no operands and sets BattleMenu.inputLocked to true.
    BattleMenu.inputLocked = true;

    return p;
  }

  static int opSetTimer(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;
    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    short a4 = code[p++];
    short a5 = code[p++];
    short a6 = code[p++];

    // Passes six resolved values to LevelController.setEffectDelay in operand order.
    LevelController.setEffectDelay(resolveConstant(slot, a1), resolveConstant(slot, a2), resolveConstant(slot, a3),
            resolveConstant(slot, a4), resolveConstant(slot, a5), resolveConstant(slot, a6));

    return p;
  }

  static int opSetLimit(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    int a1g = resolveConstant(slot, a1);

    // Passes the resolved value to LevelController.setBonusLimit.
    LevelController.setBonusLimit(a1g);

    return p;
  }

  /**
   * Runs capturePoi for group a1 and grid cell a2, numbered 1–9.
   */
  static int opSetCapture(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);

    capturePoi(a1, a2);

    return p;
  }

  static int opTestOwner(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    // Sets the flag to 1 when canPlaceBuilding accepts the three resolved values, else 0.
    if (LevelController.canPlaceBuilding(resolveConstant(slot, a1), resolveConstant(slot, a2), resolveConstant(slot, a3)))
      slots[slot][4] = 1;
    else {
      slots[slot][4] = 0;
    }
    return p;
  }

  /**
   * Sets bit a1 of allowedButtons for a positive a2 and clears it otherwise; e.g. a1 = 2 works on
   * mask 4.
   */
  static int opSetBitFlag(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);

    if (a2 > 0) {
      BattleMenu.allowedButtons |= 1 << a1;
    }
    else {
      BattleMenu.allowedButtons &= (1 << a1 ^ 0xFFFFFFFF);
    }

    return p;
  }

  static int opSetHudValue(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    // The operand word goes to setHudValue as written, without local resolution.
    Camera.setHudValue(code[p++]);

    return p;
  }

  /**
   * Counts active units with the given side and group whose health is above 0. This live count can
   * differ from groupState's member counter. The test word and its codes work as in
   * opCompareValue.
   */
  static int opCountGroupMembers(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short side = code[p++];

    short a3 = code[p++];

    short a7 = code[p++];
    int a1g = resolveConstant(slot, a1);
    int a2g = resolveConstant(slot, side);
    int a3g = resolveConstant(slot, a3);

    short count = 0;
    for (int a = 0; a < 40; a++) {
      if (LevelController.entityActive[a] != 1) continue;
      if ((((Unit)LevelController.entities[a]).side != a2g) || 
        (((Unit)LevelController.entities[a]).variant != a1g) || 
        (((Unit)LevelController.entities[a]).health <= 0))
      {
        continue;
      }
      count += 1;
    }

    int a6 = a7;
    if (((a6 == 0) && (count == a3g)) || 
      ((a6 == 1) && (count != a3g)) || 
      ((a6 == 2) && (count < a3g)) || 
      ((a6 == 3) && (count > a3g)) || 
      ((a6 == 4) && (count <= a3g)) || 
      ((a6 == 5) && (count >= a3g)))
      slots[slot][4] = 1;
    else {
      slots[slot][4] = 0;
    }
    return p;
  }

  /**
   * Resolves four message values and three unit values, logs them, and passes them in that order
   * to startPauseTutorial.
   */
  static int opPauseTutorial(int slot, int script, int cmd) {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];
    short a2 = code[p++];
    short a3 = code[p++];
    short a4 = code[p++];
    short a5 = code[p++];
    short a6 = code[p++];
    short a7 = code[p++];

    int message0 = resolveConstant(slot, a1);
    int message1 = resolveConstant(slot, a2);
    int message2 = resolveConstant(slot, a3);
    int message3 = resolveConstant(slot, a4);
    int unit1 = resolveConstant(slot, a5);
    int unit2 = resolveConstant(slot, a6);
    int unit3 = resolveConstant(slot, a7);

    ErrorLog.log("Start the Pause tutorial");
    ErrorLog.log(" message0 = " + message0 + " message1 = " + message1 + " message2 = " + message2 + " message3 = " + message3);
    ErrorLog.log("unit1 = " + unit1 + " unit2 = " + unit2 + " unit3 = " + unit3);

    GameMidlet.startPauseTutorial(message0, message1, message2, message3, unit1, unit2, unit3);

    return p;
  }

  /**
   * Adds the resolved amount to resourceA for selector 0 or to resourceB for selector 1, and a
   * negative amount subtracts. Any other selector does nothing.
   */
  static int opAddScore(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);

    if (a1 == 0)
      LevelController.resourceA += a2;
    else if (a1 == 1) {
      LevelController.resourceB += a2;
    }

    return p;
  }

  /**
   * For source 0 the value is the cooldown at index a2, and any other source compares 0. The test
   * uses opCompareValue's codes.
   */
  static int opCompareSlot(int slot, int script, int cmd)
  {
    short[] code = scripts[script];
    int p = cmd + 1;

    short a1 = code[p++];

    short a2 = code[p++];

    short a3 = code[p++];

    short a4 = code[p++];

    a1 = (short)resolveConstant(slot, a1);
    a2 = (short)resolveConstant(slot, a2);
    a3 = (short)resolveConstant(slot, a3);

    int a5 = 0;
    if (a1 == 0) {
      a5 = BattleMenu.cooldowns[a2];
    }
    int a6 = a4;
    if (((a6 == 0) && (a5 == a3)) || 
      ((a6 == 1) && (a5 != a3)) || 
      ((a6 == 2) && (a5 < a3)) || 
      ((a6 == 3) && (a5 > a3)) || 
      ((a6 == 4) && (a5 <= a3)) || 
      ((a6 == 5) && (a5 >= a3)))
      slots[slot][4] = 1;
    else
      slots[slot][4] = 0;
    return p;
  }


}
