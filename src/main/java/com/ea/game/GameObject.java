/*
 * Implements every kind of level entity as one slot class that branches on an integer type: props
 * and effects, units (handled by casting to Unit), capturable and damageable buildings, mines,
 * missiles with arcing trails, beams, pulses, air strikes, beam strikes, falling bombs, timed
 * flashes and floating labels. A slot gets its type from setType, which sizes shortParams and
 * intParams for that kind. It is then filled by load or by one of the init methods, finished by
 * postLoad and activate, and driven by update and render each frame until
 * LevelController.removeEntity frees it. Slots reach each other through LevelController's shared
 * entity tables and the 32 bit handles built by packId. Static zone, trigger and tile tables,
 * shared by all slots, hold level scripting data, and unit movement through setPos feeds the zone
 * counts.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkString;

/**
 * A single entity slot of the level's entity table. The {@linkplain #type type}
 * code selects the behavior: props, effects, units, buildings, missiles, beams,
 * strikes and on screen labels all share this class and keep their per type
 * state in the small {@link #intParams} and {@link #shortParams} arrays.
 */
public class GameObject implements GameCallback {

    /** Serial counter handed out by {@link #nextId()}, kept to 12 bits. */
    public static short idCounter = 0;

    /** Shared string used while drawing the unit selection label. */
    private static SdkString scratchString;

    /** Shared buffer holding the laid out selection label. */
    static short[] scratchShorts = new short[100];

    /** High 16 bits of the handle, combined with {@link #index} by {@link #packId()}. */
    short indexHigh;

    /** Slot index inside {@link LevelController#entities}. */
    short index;

    /** Active behavior id. */
    int type;

    /** Owning team. */
    int team;

    /** Bitfield of simulation and drawing flags. */
    int flags;

    /** World x in pixels. */
    int posX;

    /** World y in pixels. */
    int posY;

    /** Discrete facing direction, 0..7 clockwise starting at up. */
    byte dir;

    /** Per type action code. */
    int action;

    /** Per type state code. */
    int phase;

    /** Generic counter whose meaning depends on the type. */
    int counter;

    /** Capture progress, in ticks. */
    int progress;

    /** Per type 16 bit parameter storage. */
    short[] shortParams;

    /** Per type 32 bit parameter storage. */
    int[] intParams;

    /** Vertical offset of the selection label. */
    int offsetY;

    /** String id of the selection label. */
    int imageIndex;

    /** Sprite bank index ({@link GameMidlet#sprites}), negative when nothing is drawn. */
    int spriteType;

    /** Currently displayed animation. */
    int frame;

    /** Step inside {@link #frame}. */
    int frameStep;

    /** Ticks until the animation advances to the next step. */
    int frameTimer;

    /** Number of loaded zones. */
    static int zoneCount;

    /** Zone table, 18 ints per zone. */
    static int[] zoneData;

    /** Number of loaded triggers. */
    static int triggerCount;

    /** Trigger table, 5 shorts per trigger. */
    static short[] triggerData;

    /** Tile item table, 9 ints per item. */
    static int[] tileData;

    /** Number of tile items set by {@link #setTile}. */
    static byte tileCount = 0;

    /** Text shown by an on screen label. */
    private SdkString label = null;

    /** Advances {@link #idCounter} and returns the new value. */
    public static short nextId() {
        // The mask keeps the counter in 12 bits, so ids run 1, 2, …, 4095 and then wrap to 0 (4095
        // + 1 = 4096, and 4096 & 0xfff = 0). The increment happens before the value is returned,
        // so the first call returns 1.
        return idCounter = (short) (idCounter + 1 & 0xfff);
    }

    /**
     * Unlike reset, the constructor leaves type at 0 rather than -1. index is the slot's fixed
     * position in the entity table and is not reassigned anywhere else in this class. phase,
     * indexHigh and label keep their Java defaults.
     */
    public GameObject(int index) {
        this.index = (short) index;
        this.type = 0;
        this.team = 0;
        this.flags = 0;
        this.posX = 0;
        this.posY = 0;
        this.action = 0;
        this.counter = 0;
        this.progress = 0;
        this.intParams = null;
        this.shortParams = null;
        this.spriteType = 0;
        this.frame = 0;
        this.frameStep = 0;
        this.frameTimer = 0;
        this.dir = 0;
        this.offsetY = 0;
        this.imageIndex = 0;
    }

    /** Clears every field back to the empty state. */
    public void reset() {
        // A type of -1 marks the slot as empty, and tick returns early on it. phase, indexHigh and
        // label are not touched here; setType sets phase straight after calling reset.
        this.type = -1;
        this.team = 0;
        this.flags = 0;
        this.posX = 0;
        this.posY = 0;
        this.action = 0;
        this.counter = 0;
        this.progress = 0;
        this.intParams = null;
        this.shortParams = null;
        this.spriteType = 0;
        this.frame = 0;
        this.frameStep = 0;
        this.frameTimer = 0;
        this.dir = 0;
        this.offsetY = 0;
        this.imageIndex = 0;
    }

    /**
     * Switches this slot to a different type, sizing the per slot arrays for
     * the new kind.
     *
     * @param type new behavior id
     */
    public void setType(int type) {
        // The arrays are only reallocated when the type really changes. Calling setType again with
        // the same type keeps the old per type data, but the lines after the switch still clear
        // phase, spriteType and flags.
        if (this.type != type) {
            reset();
            switch (type) {
                case 2:
                case 16:
                    // Effect slots use intParams[1] as the start delay counted down by
                    // updateTimer. A value of 0 here makes the animation start on the first
                    // update.
                    intParams = new int[2];
                    intParams[0] = -1;
                    intParams[1] = 0;
                    break;
                case 13:
                    // Building layout: [0] kind (0 is capturable, 1 is damageable), [1] owner
                    // side, with 2 meaning unowned, [2] maximum health, [3] health, [4] selected
                    // flag, [5] side currently capturing, with 2 meaning none, [6] a one time flag
                    // set by updateBuilding. intParams[0] holds the handle of the flash created by
                    // initBuilding.
                    shortParams = new short[7];
                    intParams = new int[2];
                    shortParams[4] = 0;
                    shortParams[5] = 2;
                    break;
                case 103:
                    // Missiles need 16 shorts: target point, weapon, owner, damage, speed, splash
                    // radius, two split handles, arc state and the impacted flag, as laid out in
                    // initMissile.
                    shortParams = new short[16];
                    break;
                case 105:
                    shortParams = new short[5];
                    break;
                case 106:
                    // Falling bomb state used by initDrop, updateRise and drawRise: stage, tick
                    // count, bomb y, fall speed, and one spare value.
                    intParams = new int[6];
                    break;
                case 109:
                    // Beam layout from initBeam: kind, start x/y, end x/y, animated flag, start
                    // delay and style.
                    shortParams = new short[8];
                    break;
                case 111:
                    // Air strike state from initAirstrike, indices 0 through 15.
                    shortParams = new short[16];
                    break;
                case 119:
                    // Beam strike state from initJump: stage, unused, top y, width, height and
                    // growth per tick.
                    intParams = new int[6];
                    break;
                case 121:
                    // Timed flash state from initFlash: stage, animation id and remaining
                    // duration, where -1 means no limit.
                    intParams = new int[3];
                    break;
                case 125:
                    // A pulse stores only the animation id it plays.
                    shortParams = new short[1];
                    break;
                default:
                    break;
            }
        }
        // These four assignments run even when the type did not change, so setType always leaves
        // the slot with no sprite, no flags and phase -1 until load or an init method fills them
        // in.
        this.type = type;
        phase = -1;
        spriteType = -1;
        flags = 0;
    }

    /** Clears the team and releases per type state before the slot is reused. */
    public void tick() {
        // An empty slot has nothing to release.
        if (this.type == -1) {
            return;
        }
        this.team = 0;
        switch (this.type) {
            case 5:
                ((Unit) this).resetCombat();
                break;
            case 105:
                // Label slots drop their text reference so the string can be collected.
                this.releaseLabel();
                break;
            default:
                break;
        }
    }

    /**
     * Reads this slot's map record: team, position, then the per type fields.
     *
     * @param pa stream positioned at the record
     */
    public void load(final ResourceStream pa) {
        // Record layout: a 16 bit team, then 16 bit x and y, then type specific bytes. setType
        // must already have run, because the type 13 branch writes into shortParams, which only
        // setType allocates.
        this.team = pa.readShort();
        // setPos is used instead of plain assignment so that a type 5 slot also updates zone
        // occupancy, comparing against whatever position the slot held before.
        this.setPos(pa.readShort(), pa.readShort());
        switch (this.type) {
            case 0:
            case 1:
                // Prop records store sprite bank, animation, extra flag bits (ORed into the flags,
                // not replacing them) and action, each as one byte.
                this.spriteType = pa.read();
                this.frame = pa.read();
                this.flags |= pa.read();
                this.action = pa.read();
                // Only type 1 stores a step. markOccupied later turns that step into a section
                // bit.
                if (this.type == 1) {
                    this.frameStep = pa.read();
                }
                break;

            case 2:
            case 16:
                this.spriteType = pa.read();
                this.frame = pa.read();
                this.flags |= pa.read();
                this.action = pa.read();
                break;

            case 5:
                ((Unit) this).load2(pa);
                break;

            case 7:
                // The mine's phase is read as a non negative number. retarget negates it to arm
                // the mine, and its size scales the blast damage in updateMine.
                this.phase = pa.read();
                break;

            case 13: {
                // Casting to byte sign extends, so a stored 0xFF becomes -1. [0] is the building
                // kind and [1] the owner side.
                this.shortParams[0] = (short) (byte) pa.read();
                this.shortParams[1] = (short) (byte) pa.read();
                // Health is read as 16 bits and stored in both the maximum and current slots, so a
                // building starts at full health. Values above 32767 become negative after the
                // short cast.
                this.shortParams[2] = this.shortParams[3] = (short) (pa.readShort() & 0xFFFF);
                break;
            }

            default:
                break;
        }
    }

    /** Initialization pass run after the slot has been loaded. */
    public void postLoad() {
        switch (this.type) {
            case 5:
                ((Unit) this).applyTypeStats();
                break;
            case 7:
                // Mines use action 3.
                this.action = 3;
                break;
            case 13:
                // Buildings choose their sprite bank and animation only after load has set their
                // kind and owner.
                this.initBuilding();
                break;
            default:
                break;
        }
    }

    /** Runs the per type spawn handling. */
    public void activate() {
        switch (this.type) {
            case 5:
                ((Unit) this).spawn();
                break;
            case 13:
                // Buildings pick their idle animation and raise a map alert with their kind and
                // owner.
                this.onDeploy();
                break;
            default:
                break;
        }
    }

    /** Per frame update, dispatched by type. */
    public void update() {
        // Flag 0x8 freezes the slot: neither its logic nor its animation runs. render checks the
        // separate flag 0x10.
        if ((this.flags & 0x8) != 0x0) {
            return;
        }
        switch (this.type) {
            case 2:
            case 16:
                this.updateTimer();
                break;
            case 5:
                ((Unit) this).update2();
                break;
            case 7:
                this.updateMine();
                break;
            case 13:
                this.updateBuilding();
                break;
            case 103:
                this.updateMissile();
                break;
            case 105:
                this.updateLabel();
                break;
            case 106:
                this.updateRise();
                break;
            case 107:
            // Types 107 and 117 have no per frame logic.
            case 117:
                break;
            case 109:
                this.updateBeam();
                break;
            case 111:
                this.updateSeek();
                break;
            case 119:
                this.updateJump();
                break;
            case 121:
                this.updateTimedEvent();
                break;
            case 125:
                this.updatePulse();
                break;
            default:
                // Any other type only animates when flag 0x80 is set and it has a sprite bank.
                // Otherwise it stays on its current step.
                if ((this.flags & 0x80) != 0x0 && this.spriteType >= 0) {
                    this.advanceFrame();
                }
                break;
        }
    }

    /** Per frame drawing, dispatched by type. */
    public void render(final SdkGraphics g) {
        // Flag 0x10 hides the slot without stopping update.
        if ((this.flags & 0x10) != 0x0) {
            return;
        }
        switch (this.type) {
            case 0:
                // Types 0 and 1 draw one fixed section chosen by frame, not an animated step.
                this.drawBody(g);
                break;
            case 1:
                this.drawBody(g);
                break;
            case 2:
            case 16:
                this.drawWhenReady(g);
                break;
            case 5:
                ((Unit) this).draw(g);
                break;
            case 7:
                // Mines have no visible body. This render path spawns the explosion effect on the
                // one frame where updateMine has just counted down to 0.
                this.checkMine(g);
                break;
            case 13:
                this.drawBuilding(g);
                break;
            case 103:
                this.drawMissile(g);
                break;
            case 105:
                this.drawLabel(g);
                break;
            case 106:
                this.drawRise(g);
                break;
            case 107:
            case 117:
                break;
            case 109:
                this.drawBeam(g);
                break;
            case 111:
                this.drawSeek(g);
                break;
            case 119:
                this.drawJump(g);
                break;
            case 121:
                this.drawTimed(g);
                break;
            case 125:
                this.drawPulse(g);
                break;
            default:
                // Any other type draws its current animation step when it has a sprite bank.
                this.drawSprite(g);
                break;
        }
    }

    /** Draws the name label of a side 1 unit near the cursor, kept inside the screen. */
    public void drawSelection(final SdkGraphics g) {
        // The label box is 120 pixels wide, so its center must stay at least 60 pixels from either
        // screen edge.
        final int n = 120;
        switch (this.type) {
            case 5: {
                final Unit obj = (Unit) this;
                // The label appears only after the unit has waited 28 ticks.
                if (obj.waitTicks < 28) {
                    return;
                }
                this.getScreenPos();
                if (obj.side == 1) {
                    // The string id is 29 plus the unit's type2, so each unit type has its own
                    // name string.
                    this.imageIndex = 29 + obj.type2;
                    GameObject.scratchString = GameUtils.loadString(this.imageIndex, GameObject.scratchString);
                    // The cursor is turned into screen coordinates using the same 38 pixel
                    // vertical offset of the play area that every draw method in this class adds.
                    final int n2 = 0 + Camera.cursorX - Camera.originX;
                    final int n3 = 38 + Camera.cursorY - Camera.originY;
                    int n4;
                    // The center is clamped 2 pixels inside the half width. For example, a cursor
                    // at x 30 centers the label at 62, and one at SCREEN_WIDTH - 10 centers it at
                    // SCREEN_WIDTH - 62.
                    if (n2 < (n >> 1)) {
                        n4 = (n >> 1) + 2;
                    }
                    else if (n2 > SCREEN_WIDTH - (n >> 1)) {
                        n4 = SCREEN_WIDTH - (n >> 1) - 2;
                    }
                    else {
                        n4 = n2;
                    }
                    // The text sits 22 pixels plus offsetY above the cursor.
                    final int n5 = n3 - this.offsetY - 22;
                    GameUtils.setPalette(GameMidlet.palettes[0]);
                    // copyShorts lays the string out for a width of 120 into the shared buffer.
                    // Its first entry is then passed to drawSegment as the end bound.
                    GameObject.scratchShorts = GameUtils.copyShorts(GameObject.scratchString, GameObject.scratchShorts, n, (short) 124);
                    GameUtils.drawSegment(GameObject.scratchString, GameObject.scratchShorts, 1, GameObject.scratchShorts[0], n4, n5, 1);
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Starts an animation from its first step and reloads the step timer.
     *
     * @param frame new animation id
     */
    public void setFrame(int frame) {
        this.frame = frame;
        this.frameStep = 0;
        // The step timer is loaded from the first step's duration. spriteType must already be a
        // valid bank, because a negative index would throw here.
        this.frameTimer = GameMidlet.sprites[this.spriteType].getFrameParam(this.frame, this.frameStep);
        // Clearing 0x20 makes isFrameDone false again for the new animation, unless the first
        // step's duration is 0.
        this.flags &= ~0x20;
    }

    /**
     * Advances one tick of the current animation. Flag 0x20 is set when the
     * last step has been passed; with flag 0x800 the animation holds its last
     * step instead of looping.
     */
    public void advanceFrame() {
        // A timer of 0 means no animation is running. Flags 0x800 and 0x20 together mean a held
        // animation has already finished, so it freezes on its last step.
        if (this.frameTimer != 0 && (this.flags & 0x820) != 0x820) {
            // The done flag lasts only for the tick on which the wrap happened. On the next tick a
            // looping animation clears it here again.
            this.flags &= ~0x20;
            --this.frameTimer;
            if (this.frameTimer <= 0) {
                final Sprite spr = GameMidlet.sprites[this.spriteType];
                ++this.frameStep;
                // Example with three steps: frameStep goes 0, 1, 2, then reaches 3, which is past
                // the end. A looping animation restarts at 0; a held one (0x800) steps back to 2.
                // Either way 0x20 is set.
                if (this.frameStep >= spr.getPartCount(this.frame)) {
                    if ((this.flags & 0x800) != 0x0) {
                        --this.frameStep;
                    }
                    else {
                        this.frameStep = 0;
                    }
                    this.flags |= 0x20;
                }
                // The timer is reloaded from the new step's duration. A duration of 0 stops all
                // further advancing because of the check at the top, and isFrameDone then reports
                // true.
                this.frameTimer = spr.getFrameParam(this.frame, this.frameStep);
            }
        }
    }

    /** {@code true} when the animation has ended or never started. */
    public boolean isFrameDone() {
        return this.frameTimer == 0 || (this.flags & 0x20) != 0x0;
    }

    /** Draws the current animation step at the slot's screen position. */
    public void drawSprite(final SdkGraphics g) {
        if (this.spriteType < 0) {
            return;
        }
        int x = this.posX - Camera.originX;
        int y = this.posY - Camera.originY;
        // Flag 0x2000 skips the 38 pixel play area offset that every other draw path adds.
        if ((this.flags & 0x2000) == 0x0) {
            x += 0;
            y += 38;
        }
        final Sprite spr = GameMidlet.sprites[this.spriteType];
        // Arcing missiles (weapons 1 and 6) are drawn lifted by their current height in
        // shortParams[13]. Every other type is drawn at its ground position.
        if (type == 103) {
            if (shortParams[2] != 1 && shortParams[2] != 6) {
                // The low three flag bits are passed as the sprite's draw transform.
                spr.drawFrame(this.frame, this.frameStep, x, y, this.flags & 0x7);
            } else {
                spr.drawFrame(this.frame, this.frameStep, x, y - shortParams[13], this.flags & 0x7);
            }
        } else {
            spr.drawFrame(this.frame, this.frameStep, x, y, this.flags & 0x7);
        }
    }

    /** Marks the parts of this slot's sprite bank that are in use. */
    public void markOccupied() {
        // By default only section bit 0 is marked.
        int mask = 1;
        switch (this.type) {
            case 1:
                // Type 1 falls through into the shared case with one bit per stored step. For
                // example, frameStep 3 gives mask 8, so the bank header gains 0x408.
                mask = 1 << this.frameStep;
            case 0:
            case 2:
            case 3:
            case 13:
            case 16:
                if (this.spriteType >= 0) {
                    // 0x400 is ORed in together with the section bits whenever any part of the
                    // bank is in use.
                    GameMidlet.sprites[this.spriteType].indexHeader |= 0x400 | mask;
                }
                break;
            case 5: {
                final int n = ((Unit) this).getSpriteSet();
                switch (((Unit) this).type2) {
                    case 8:
                        // Units of type2 8 always mark sections 0 and 1, without the spriteType
                        // check the other branches use.
                        GameMidlet.sprites[this.spriteType].indexHeader |= 0x403;
                        return;
                    default:
                        if (this.spriteType >= 0) {
                            // Other units mark the section set reported by getSpriteSet.
                            GameMidlet.sprites[this.spriteType].indexHeader |= 0x400 | n;
                        }
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Returns the bounds of the current animation step at the slot's world
     * position, in the shared {@link Sprite#workBuffer}.
     *
     * @param includeLabel moves the top down by 55 for neutral buildings
     */
    public int[] getScreenRect(final boolean includeLabel) {
        // spriteType must be a valid bank index, because it is used without a check.
        final Sprite spr = GameMidlet.sprites[this.spriteType];
        switch (this.type) {
            default: {
                // getBounds writes into the shared Sprite.workBuffer. The returned array is
                // overwritten by the next bounds call, so a caller that needs the rectangle later
                // must copy it.
                spr.getBounds(spr.getFramePart(this.frame, this.frameStep), this.posX, this.posY, 0);
                final int[] rect = Sprite.workBuffer;
                // Only a neutral building (kind 0) asked for the label offset has its top moved
                // down by 55 pixels.
                if (this.type == 13 && includeLabel && this.shortParams[0] == 0) {
                    rect[1] += 55;
                    return rect;
                }
                return Sprite.workBuffer;
            }
        }
    }

    /** Same as {@link #getScreenRect(boolean)} without the label offset. */
    public int[] getScreenPos() {
        return this.getScreenRect(false);
    }

    /** Health like value of this slot, 0 for types that have none. */
    public int getValue() {
        switch (this.type) {
            case 5:
                // Units report their current health.
                return ((Unit) this).health;
            case 7:
                // A mine counts as 1 so it is never treated as dead.
                return 1;
            case 13:
                // Buildings report their current health.
                return this.shortParams[3];
            default:
                return 0;
        }
    }

    /** 32 bit handle of this slot, combining indexHigh and index. */
    public int packId() {
        // indexHigh goes in the upper 16 bits and index in the lower 16. For example, indexHigh 2
        // and index 5 give 0x00020005 = 131077.
        return (this.indexHigh & 0xFFFF) << 16 | (this.index & 0xFFFF);
    }

    /**
     * Moves the slot; units also update the zone occupancy.
     *
     * @param x new x world position
     * @param y new y world position
     */
    public void setPos(final int x, final int y) {
        // For units the new position is stored before updateZones runs, so each zone can compare
        // the new position with the saved old one.
        if (this.type == 5) {
            final int oldX = this.posX;
            final int oldY = this.posY;
            this.posX = x;
            this.posY = y;
            updateZones((Unit) this, oldX, oldY);
        }
        else {
            this.posX = x;
            this.posY = y;
        }
    }

    /** Empty hook that subclasses override. */
    void hook(final int i) {
    }

    /**
     * Moves toward the target stored in {@code shortParams[0..1]}.
     *
     * @param speed step length in pixels
     * @param f {@code true} to stop at blocked tiles
     * @return 0 while moving, 1 when arrived, 2 when blocked
     */
    public int stepTo(final int speed, final boolean f) {
        // The target point is read from shortParams[0] and [1], which is where missiles and air
        // strikes keep their current destination.
        final short tx = this.shortParams[0];
        final short ty = this.shortParams[1];
        final int dx = tx - this.posX;
        final int dy = ty - this.posY;
        final int adx = Math.abs(dx);
        final int ady = Math.abs(dy);
        // Distance is Manhattan (|dx| + |dy|), both for the snap test and for the speed test.
        final int dist = adx + ady;
        // Within 4 pixels the slot snaps onto the target without turning. When blocking is on, a
        // blocked target tile returns 2 and the slot does not move.
        if (dist <= 4) {
            if (f && LevelController.collisionAtTile(tx, ty) > 10) {
                return 2;
            }
            this.posX = tx;
            this.posY = ty;
            return 1;
        }
        else {
            // The facing is updated only while the slot is more than 4 pixels away.
            this.dir = directionOf(dx, dy);
            if (dist <= speed) {
                if (f && LevelController.collisionAtTile(tx, ty) > 10) {
                    return 2;
                }
                this.posX = tx;
                this.posY = ty;
                return 1;
            }
            else {
                // The step is scaled by the larger axis so that axis moves exactly speed pixels,
                // using 6 fractional bits. For example, dx 30, dy 10, speed 6: sx = 11520 / 30 =
                // 384 and sy = 128, so the slot moves 6 pixels in x and 2 in y.
                final int m = (adx > ady) ? adx : ady;
                final int sx = (dx * speed << 6) / m;
                final int sy = (dy * speed << 6) / m;
                // The fraction is dropped on every tick. With a negative step the right shift
                // rounds down, so sy = -32 (half a pixel) still moves y by -1.
                final int nx = (this.posX << 6) + sx >> 6;
                final int ny = (this.posY << 6) + sy >> 6;
                // A blocked next tile returns 2 and the slot stays where it was.
                if (f && LevelController.collisionAtTile(nx, ny) > 10) {
                    return 2;
                }
                this.posX = nx;
                this.posY = ny;
                return 0;
            }
        }
    }

    /**
     * Single step turn from one direction toward another.
     *
     * @param from target direction
     * @param to current direction
     * @return new direction in [0, 7]
     */
    public byte turnToward(final byte from, final byte to) {
        // Here "from" is the target direction and "to" the current one, as the parameter docs say.
        // Equal directions return unchanged.
        if (to == from) {
            return to;
        }
        byte n;
        // The shorter way round is chosen. For example, current 1 and target 6: from - to = 5 is
        // not less than 7 - 6 + 1 = 2, so the result is 0, turning counterclockwise through 7
        // toward 6.
        if (to > from) {
            if (to - from < 7 - to + from) {
                n = (byte) (to - 1);
            }
            else {
                n = (byte) (to + 1);
            }
        }
        else if (from - to < 7 - from + to) {
            n = (byte) (to + 1);
        }
        else {
            n = (byte) (to - 1);
        }
        // Results are wrapped back into 0..7, so stepping past 7 gives 0 and stepping below 0
        // gives 7.
        if (n > 7) {
            n = 0;
        }
        if (n < 0) {
            n = 7;
        }
        return n;
    }

    /**
     * Returns the discrete facing direction of a delta.
     *
     * @param dx delta x in pixels
     * @param dy delta y in pixels
     * @return direction id in [0, 7]
     */
    public static byte directionOf(final int dx, final int dy) {
        // Directions run clockwise: 0 up (negative y), 2 right, 4 down, 6 left. A pure axis
        // direction is returned only when the major delta is at least twice the minor one.
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx >= 0) {
                // Example: dx 10 and dy 4 give 2, because 10 >= 8. dx 10 and dy 6 fail that test
                // (10 < 12), so they give the diagonal 3 when dy >= 0, or 1 when dy is negative. A
                // zero delta falls through to 2.
                if (Math.abs(dx) >= Math.abs(dy << 1)) {
                    return 2;
                }
                if (dy >= 0) {
                    return 3;
                }
                return 1;
            }
            else {
                if (Math.abs(dx) >= Math.abs(dy << 1)) {
                    return 6;
                }
                if (dy >= 0) {
                    return 5;
                }
                return 7;
            }
        }
        else if (dy >= 0) {
            // In the vertical half, example dx 3 and dy 10 give 4, because 10 >= 6. dx 6 and dy 10
            // give 3.
            if (Math.abs(dy) >= Math.abs(dx << 1)) {
                return 4;
            }
            if (dx >= 0) {
                return 3;
            }
            return 5;
        }
        else {
            if (Math.abs(dy) >= Math.abs(dx << 1)) {
                return 0;
            }
            if (dx >= 0) {
                return 1;
            }
            return 7;
        }
    }

    /**
     * Applies incoming damage according to the slot's type.
     *
     * @param amount damage amount
     * @param damageType damage type
     * @param sourceId handle of the source entity
     */
    public void applyDamage(final int amount, final int damageType, final int sourceId) {
        // Flag 0x8000 makes the slot ignore all damage. findTarget also skips units that carry it.
        if ((this.flags & 0x8000) != 0x0) {
            return;
        }
        // Negative amounts are dropped. Zero still reaches the type handlers, so a zero damage hit
        // on a mine triggers it.
        if (amount < 0) {
            return;
        }
        switch (this.type) {
            case 5:
                ((Unit) this).takeDamage2(amount, damageType, sourceId);
                break;
            case 7:
                // A mine is not damaged. Any hit arms it, with a delay when the source is another
                // mine.
                this.retarget(sourceId);
                break;
            case 13:
                this.takeDamage(amount, damageType, sourceId);
                break;
            default:
                break;
        }
    }

    /**
     * Searches units and buildings in range for the cheapest target.
     *
     * @param relation selects the sides that may be targeted
     * @param range search range
     * @param minRange range used for closer candidates in the cost
     * @param option not used
     * @param weapon weapon used for the line of sight test
     * @param own widens the side selection
     */
    GameObject findTarget(final int relation, final int range, final int minRange, final int option, final int weapon, final boolean own) {
        // A unit whose chargeTicks has reached 16 finds no target, except in aiMode 9.
        if (this.type == 5 && ((Unit) this).chargeTicks >= 16 && ((Unit) this).aiMode != 9) {
            return null;
        }
        int bestScore = -1;
        int bestId = -1;
        final int n7 = 1;
        byte hit;
        // hit is a side mask where bit n allows side n. Relation 0 and 3 give mask 2 (side 1).
        // Relation 1 gives mask 9 (sides 0 and 3), plus side 2 when own is set. Relation 2 targets
        // side 1 only when own is set.
        switch (relation) {
            case 0:
                hit = 2;
                break;
            case 1:
                hit = 9;
                if (own) {
                    hit |= 0x4;
                }
                break;
            case 2:
                if (own) {
                    hit = 2;
                    break;
                }
                return null;
            case 3:
                hit = 2;
                break;
            default:
                return null;
        }
        // Slots 0 to 39 hold units, since each active one is cast to Unit.
        for (int k = 0; k < 40; ++k) {
            if (LevelController.entityActive[k] == 1) {
                final Unit obj = (Unit) LevelController.entities[k];
                // A candidate must be on an allowed side, alive and not immune.
                if ((1 << obj.side & hit) != 0x0 && obj.health > 0 && (obj.flags & 0x8000) == 0x0) {
                    final int dist = Math.abs(obj.posX - this.posX) + Math.abs(obj.posY - this.posY);
                    // canTarget gets the searcher as the attacker and returns false for any
                    // searcher that is not type 5, so other kinds never pick units. They only
                    // reach the building pass below.
                    if (dist < range && canTarget(obj, this) && obj.chargeTicks < 16
                            && LevelController.hasLineOfSight(this, obj, weapon, 0, 0, 0, 0)) {
                        final int score = this.distanceCost(obj, range, minRange, dist, weapon);
                        // The lowest cost wins, and an equal cost keeps the earlier slot.
                        if (bestScore < 0 || score < bestScore) {
                            bestScore = score;
                            bestId = k;
                            // hasTarget is cleared on each unit that becomes the current best,
                            // even if a later unit beats it.
                            obj.hasTarget = false;
                        }
                    }
                }
            }
        }
        if (n7 != 0) {
            // Slots 40 to 113 are scanned for buildings of a non zero kind whose owner side is in
            // the mask. This pass skips the line of sight and canTarget tests the unit pass uses.
            for (int k = 40; k < 114; ++k) {
                if (LevelController.entityActive[k] == 1) {
                    final GameObject entity = LevelController.entities[k];
                    if (entity.type == 13 && entity.shortParams[0] != 0 && (1 << entity.shortParams[1] & hit) != 0x0) {
                        final int dist = Math.abs(entity.posX - this.posX) + Math.abs(entity.posY - this.posY);
                        if (dist < range) {
                            final int score = this.distanceCost(entity, range, minRange, dist, weapon);
                            if (bestScore < 0 || score < bestScore) {
                                bestScore = score;
                                bestId = k;
                            }
                        }
                    }
                }
            }
        }
        if (bestId != -1) {
            return LevelController.entities[bestId];
        }
        return null;
    }

    /** {@code true} when the unit {@code entity} may attack {@code o}. */
    public static boolean canTarget(final GameObject o, final GameObject entity) {
        // o is the possible target and entity the attacker. Only units can attack.
        if (entity != null && o != null) {
            if (entity.type != 5) {
                return false;
            }
            // Bit 0x10 of the attacker type's stat 26 decides whether mines may be targeted.
            final int flags = LevelController.getStatB(((Unit) entity).type2, 26);
            switch (o.type) {
                case 5:
                    return true;
                case 7:
                    return (flags & 0x10) != 0x0;
                case 13:
                    // Buildings are valid targets only when they are kind 1, not owned by side 0,
                    // and still have health.
                    if (o.shortParams[0] == 1 && o.shortParams[1] != 0 && o.shortParams[3] > 0) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Cost is distance times 64 divided by a preference from statsC, indexed by the attacker's
     * type2 times 16 plus the target's type2, so a larger preference means a cheaper target. Non
     * unit attackers use row 0, and non unit targets use a preference of 1. Distances under the
     * minimum are raised to the minimum. For example, distance 30, minimum 50 and preference 4
     * cost (50 << 6) / 4 = 800.
     */
    private int distanceCost(final GameObject obj, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        byte n6 = 1;
        if (this.type == 5) {
            n5 = ((Unit) this).type2 * 16;
        }
        switch (obj.type) {
            case 5: {
                final Unit unit = (Unit) obj;
                n6 = LevelController.statsC[n5 + unit.type2];
                break;
            }
            default:
                break;
        }
        if (n3 < n2) {
            return (n2 << 6) / n6;
        }
        return (n3 << 6) / n6;
    }

    /** Sets up an effect slot and activates it. */
    public void initEffect(final int x, final int y, final int spriteType, final int frame, final int flags, final int action, final int delay) {
        // Position, look and flags are replaced outright, so callers pass the complete flag set
        // they want.
        this.posX = x;
        this.posY = y;
        this.spriteType = spriteType;
        this.frame = frame;
        this.flags = flags;
        this.action = action;
        // Effect slots start with no timer, so updateTimer's delay path, not advanceFrame, starts
        // the animation once the delay stored in intParams[1] runs out.
        if (this.type == 2 || this.type == 16) {
            this.frameStep = 0;
            this.frameTimer = 0;
            this.intParams[1] = delay;
        }
        // activate has no branch for effect types, so this call only matters for slots of other
        // types.
        this.activate();
    }

    /** Counts down the start delay, then plays the animation; flag 0x200 removes the slot when it ends. */
    public void updateTimer() {
        // The delay runs down to -1. For example, with delay 2 the updates go 2→1, 1→0, then 0
        // starts the animation and stores -1. From the next update on, the animation advances and
        // drawWhenReady shows it.
        int time = this.intParams[1];
        if (time >= 0) {
            if (time == 0) {
                this.setFrame(this.frame);
            }
            --time;
        }
        else {
            this.advanceFrame();
            // Effects spawned with flags 512 (0x200) remove themselves once their animation
            // reports done.
            if ((this.flags & 0x200) != 0x0 && this.isFrameDone()) {
                LevelController.removeEntity(this);
            }
        }
        this.intParams[1] = time;
    }

    /** Draws the effect once its start delay is over. */
    public void drawWhenReady(final SdkGraphics g) {
        // Nothing is drawn until the start delay has passed, so a delayed effect is invisible at
        // first.
        if (this.intParams[1] >= 0) {
            return;
        }
        this.drawSprite(g);
    }

    /** Draws a single section of the sprite bank. */
    public void drawBody(final SdkGraphics g) {
        int x = this.posX - Camera.originX;
        int y = this.posY - Camera.originY;
        if ((this.flags & 0x2000) == 0x0) {
            x += 0;
            y += 38;
        }
        // The fixed section chosen by frame is drawn with the same 38 pixel offset and transform
        // bits as drawSprite.
        GameMidlet.sprites[this.spriteType].drawSection(this.frame, x, y, this.flags & 0x7);
    }

    /**
     * Sets up a missile flying from {@code (x, y)} to {@code (targetX, targetY)}.
     * Weapons 1 and 6 fly a ballistic arc with a random spread.
     */
    public void initMissile(final int weapon, final int owner, final int x, final int y, final int targetX, final int targetY,
            final int targetHandle, final int damage, final int sourceId) {
        // Missile layout: [0..1] aim point, [2] weapon, [3] owner, [4] damage, [5] speed from
        // weapon stat 2, [6] splash radius from stat 3, [7..8] and [9..10] target and source
        // handles split into halves, [11] gravity, [12] vertical speed, [13] height, [14] trail
        // slot, [15] impacted flag.
        this.action = 3;
        this.posX = x;
        this.posY = y;
        this.shortParams[0] = (short) targetX;
        this.shortParams[1] = (short) targetY;
        this.shortParams[2] = (short) weapon;
        this.shortParams[3] = (short) owner;
        this.shortParams[4] = (short) damage;
        this.shortParams[5] = (short) LevelController.getStatA(weapon, 2);
        this.shortParams[6] = (short) LevelController.getStatA(weapon, 3);
        // Each handle is split into a low 16 bit half and a high 16 bit half. updateMissile
        // rebuilds it by masking the low half with 0xFFFF so its sign does not spread into the
        // upper bits.
        this.shortParams[7] = (short) (targetHandle & 0xFFFF);
        this.shortParams[8] = (short) (targetHandle >> 16);
        this.shortParams[9] = (short) (sourceId & 0xFFFF);
        this.shortParams[10] = (short) (sourceId >> 16);
        this.shortParams[15] = 0;
        switch (weapon) {
            case 1:
            case 6: {
                // Arcing weapons move their aim point by a random amount between -14 and 14 on
                // each axis.
                this.shortParams[0] = (short) (targetX + GameMidlet.nextBounded(-14, 14));
                this.shortParams[1] = (short) (targetY + GameMidlet.nextBounded(-14, 14));
                this.shortParams[13] = 0;
                this.shortParams[11] = 1;
                final int dx = Math.abs(targetX - this.posX);
                final int dy = Math.abs(targetY - this.posY);
                // The flight length uses the larger axis of the distance to the unspread target.
                // Divided by the speed, it gives the number of ticks, which halfProduct combines
                // with the gravity of 1 to get the starting vertical speed.
                final int dist = (dx > dy) ? dx : dy;
                this.shortParams[12] = (short) GameMidlet.halfProduct(dist / this.shortParams[5], this.shortParams[11]);
                // -1 means no trail slot is attached. updateMissile and drawMissile test for it.
                this.shortParams[14] = -1;
                // Arcing missiles use bank 2, animation 20, with hold cleared so the animation
                // loops for the whole flight.
                this.spriteType = 2;
                this.setFrame(20);
                this.flags &= ~0x800;
                break;
            }
            default:
                // Other weapons take their bank and animation from weapon stats 4 and 5.
                this.spriteType = LevelController.getStatA(weapon, 4);
                this.setFrame(LevelController.getStatA(weapon, 5));
                break;
        }
    }

    /**
     * Moves the missile; on arrival damages the target and the area around
     * it, spawns the impact effect and removes itself.
     */
    private void updateMissile() {
        final short kind = this.shortParams[2];
        // shortParams[15] persists the impact between ticks, so the hit happens only once, but the
        // slot can stay alive while its trail fades.
        boolean impacted = (this.shortParams[15] == 1);
        switch (kind) {
            case 1:
            case 6:
                if (this.shortParams[14] >= 0) {
                    // The trail slot receives the missile's position and height on every tick,
                    // even after impact, so its dots can age and it can report done.
                    LevelController.getEntity(this.shortParams[14]).updateTracer(this.posX, this.posY, this.shortParams[13]);
                }
                if (!impacted) {
                    this.advanceFrame();
                    // Height rises by the vertical speed, which then drops by the gravity, giving
                    // a parabola. For example, vertical speed 5 and gravity 1 give heights 5, 9,
                    // 12, 14, 15, 15, 14, …
                    this.shortParams[13] += this.shortParams[12];
                    this.shortParams[12] -= this.shortParams[11];
                }
                break;
            default:
                break;
        }
        // Missiles ignore collision. After arriving, stepTo keeps returning 1, and the impacted
        // flag stops the hit from repeating.
        if (this.stepTo(this.shortParams[5], false) == 1 && !impacted) {
            // Weapon stat 1 is passed to applyDamage as the damage type. The amount is the stored
            // damage.
            final int damage = LevelController.getStatA(kind, 1);
            final int union = this.shortParams[9] & 0xFFFF | this.shortParams[10] << 16;
            final GameObject po = LevelController.findEntityByHandle(this.shortParams[7] & 0xFFFF | this.shortParams[8] << 16);
            if (po != null) {
                // Weapon 4 deals half its damage to the direct target. The area damage below stays
                // full.
                if (kind == 4) {
                    po.applyDamage(this.shortParams[4] >> 1, damage, union);
                }
                else {
                    po.applyDamage(this.shortParams[4], damage, union);
                }
            }
            // Area damage is applied only when the splash radius from weapon stat 3 is positive.
            if (this.shortParams[6] > 0) {
                LevelController.damageNearby(this.posX, this.posY, this.shortParams[6], this.shortParams[4], damage, union);
            }
            // The impact effect's animation comes from weapon stat 7 and its bank from stat 6. A
            // negative animation means no effect and no sound. Flags 512 make the effect remove
            // itself.
            final int n = LevelController.getStatA(kind, 7);
            if (n >= 0) {
                final GameObject e = LevelController.createEntity(2);
                if (e != null) {
                    e.initEffect(this.posX, this.posY, LevelController.getStatA(kind, 6), n, 512, 4, 0);
                }
                // The sound plays only for weapon 6 and only while levelState is 0.
                if (GameMidlet.soundEnabled && LevelController.levelState == 0 && kind == 6) {
                    GameMidlet.soundManager.play(100);
                }
            }
            this.shortParams[15] = 1;
            impacted = true;
        }
        if (!impacted) {
            return;
        }
        // Straight missiles are removed at once. An arcing missile with a trail waits until the
        // trail reports done and then removes both slots.
        if (kind != 1 && kind != 6) {
            LevelController.removeEntity(this);
        }
        else if (this.shortParams[14] >= 0) {
            final GameObject entity = LevelController.getEntity(this.shortParams[14]);
            if (entity.isTracerDone()) {
                LevelController.removeEntity(entity);
                LevelController.removeEntity(this);
            }
        }
        else {
            LevelController.removeEntity(this);
        }
    }

    /** Draws the missile; arcing missiles also draw their shadow and trail. */
    private void drawMissile(final SdkGraphics g) {
        final short kind = this.shortParams[2];
        switch (kind) {
            case 1:
            case 6: {
                final int dx = this.shortParams[0] - this.posX;
                final int dy = this.shortParams[1] - this.posY;
                final short height = this.shortParams[13];
                // directionIndex picks one of the directional sections from the remaining
                // horizontal offset and the vertical speed. Index 16 draws no section.
                final int d = GameMidlet.directionIndex(dx, dy, this.shortParams[12]);
                final Sprite spr = GameMidlet.sprites[this.spriteType];
                if (d != 16) {
                    spr.drawSection(12 + d, this.posX + 0 - Camera.originX, this.posY + 38 - Camera.originY - height, 0);
                }
                if (this.shortParams[14] >= 0) {
                    LevelController.getEntity(this.shortParams[14]).drawTracer(g);
                }
                this.drawSprite(g);
                break;
            }
            // Weapons 2 and 4 draw their plain sprite. Any weapon not listed is not drawn at all.
            case 2:
            case 4:
                this.drawSprite(g);
                break;
            default:
                break;
        }
    }

    /**
     * Fires a weapon from {@code (x, y)} at the entity with the given handle.
     * Weapon 0 is a beam, weapon 8 a pulse, the rest spawn missiles.
     */
    void fireWeapon(final int owner, final int style, final int weapon, int damage, final int targetHandle, final int x, final int y) {
        // Nothing happens when the target handle no longer resolves.
        final GameObject spot = LevelController.findEntityByHandle(targetHandle);
        if (spot == null) {
            return;
        }
        // A negative damage means "use the weapon's default" from weapon stat 0.
        if (damage < 0) {
            damage = LevelController.getStatA(weapon, 0);
        }
        final int damageType = 0;
        // The aim point is the target's first kind 3 marker in its current animation step. When
        // the target has none, its own position is used.
        final int[] anchor = spot.getFramePos(3, 0);
        switch (weapon) {
            case 0: {
                final GameObject e = LevelController.createEntity(109);
                // Units of type2 2 deal half damage with the beam.
                if (this.type == 5 && ((Unit) this).type2 == 2) {
                    damage >>= 1;
                }
                if (e != null) {
                    e.initBeam(0, x, y, anchor[0], anchor[1], false, style);
                }
                // Beam damage is applied at once, even when no slot was free for the visible beam.
                spot.applyDamage(damage, damageType, this.packId());
                break;
            }
            case 8: {
                final GameObject e = LevelController.createEntity(125);
                // Pulse damage is only applied when the pulse slot could be created. groupIndex is
                // read through a Unit cast, so only units can fire weapon 8.
                if (e != null) {
                    final int pulseDamageType = LevelController.getStatA(8, 1);
                    e.initPulse(x, y, ((Unit) this).groupIndex);
                    spot.applyDamage(damage, pulseDamageType, this.packId());
                }
                break;
            }
            default: {
                final GameObject e = LevelController.createEntity(103);
                if (e != null) {
                    // Missile damage is not applied here. The missile carries it and delivers it
                    // on arrival.
                    e.initMissile(weapon, owner, x, y, anchor[0], anchor[1], targetHandle, damage, this.packId());
                }
                break;
            }
        }
    }

    /** {@link #fireWeapon} with the origin taken from a position array. */
    void fireWeaponAt(final int owner, final int style, final int weapon, final int damage, final int targetHandle, final int[] pos) {
        this.fireWeapon(owner, style, weapon, damage, targetHandle, pos[0], pos[1]);
    }

    /** Counts down a triggered mine and damages everything around it. */
    private void updateMine() {
        // A positive phase means idle, and a negative one means armed and counting down. Its size
        // scales the blast damage.
        final int time = this.phase;
        if (time < 0) {
            // retarget sets counter to the delay. The blast happens on the update where it reaches
            // 0.
            --this.counter;
            if (this.counter == 0) {
                final int posX = this.posX;
                final int posY = this.posY;
                // Every active slot except the mine itself is checked, including other mines,
                // which get armed in turn through applyDamage.
                for (int i = 0; i < 122; ++i) {
                    if (LevelController.entityActive[i] == 1 && i != this.index) {
                        final GameObject entity = LevelController.entities[i];
                        if (entity.type == 5) {
                        }
                        final int n = Math.abs(entity.posX - posX) + Math.abs(entity.posY - posY);
                        // Damage falls off linearly with Manhattan distance inside 75 pixels. For
                        // example, phase -3 and distance 25 deal 3 × 75 = 225.
                        if (n < 75) {
                            entity.applyDamage(-time * (100 - n), 1, this.packId());
                        }
                    }
                }
            }
            else if (this.counter < 0) {
                // Removal waits one more update after the blast, so the render between them can
                // spawn the explosion in checkMine.
                LevelController.removeEntity(this);
            }
        }
    }

    /**
     * Spawns an explosion effect plus {@code count - 1} delayed effects
     * scattered around the slot's position.
     */
    protected void spawnExplosion(int count, final int spread, final boolean cluster, final int offX, final int offY, final int delay) {
        // The position is shifted by the offset for the duration of the call and restored at the
        // end. Code added in between must not return early.
        final int animType = 3;
        final GameObject expl = LevelController.createEntity(2);
        this.posX += offX;
        this.posY += offY;
        if (expl != null) {
            // The first effect plays at the center after the base delay. Each extra one waits a
            // random extra delay between count/2 and count*2 ticks, based on the count remaining
            // at that moment.
            expl.initEffect(this.posX, this.posY, 2, animType, 512, 4, delay);
            for (; count > 1; count--) {
                final int offset = GameMidlet.nextBounded(count >> 1, count << 1) + delay;
                final int x = GameMidlet.nextBounded(-spread, spread);
                int y;
                // Offsets stay inside a diamond with |x| + |y| at most spread. For example, spread
                // 10 and x 4 give y between -6 and 6. At the edge x = ±spread, y is 0.
                if (x != spread && x != -spread) {
                    if (x > 0) {
                        y = GameMidlet.nextBounded(-spread + x, spread - x);
                    }
                    else {
                        y = GameMidlet.nextBounded(-spread - x, spread + x);
                    }
                }
                else {
                    y = 0;
                }
                // When the table has no free slot for an extra effect, that one is skipped and the
                // loop goes on. If even the first effect had no slot, no extras are made.
                final GameObject eff = LevelController.createEntity(2);
                if (eff != null) {
                    eff.initEffect(this.posX + x, this.posY + y, 2, animType, 512, 4, offset);
                }
            }
        }
        this.posX -= offX;
        this.posY -= offY;
    }

    /** Triggers the mine; a hit from another mine delays it by distance. */
    private void retarget(int arg) {
        // A mine that is already armed ignores further hits, so the countdown is not restarted.
        if (this.phase < 0) {
            return;
        }
        final GameObject entity = LevelController.findEntityByHandle(arg);
        // Negating the phase arms the mine and keeps its size for the damage formula.
        this.phase = -this.phase;
        if (entity != null && entity.type == 7) {
            // A blast from another mine sets the delay from distance. For example, 60 pixels gives
            // 1 + 240 / 75 = 4 ticks, so chained mines go off in a ripple.
            this.counter = 1 + 4 * (Math.abs(entity.posX - this.posX) + Math.abs(entity.posY - this.posY)) / 75;
        }
        else {
            this.counter = 1;
        }
    }

    /** Spawns the mine explosion when its countdown reaches zero. */
    private void checkMine(final SdkGraphics g) {
        // This runs inside render, and only on the frame where updateMine has just reached 0.
        if (this.phase < 0 && this.counter == 0) {
            this.spawnExplosion(1, 0, true, 0, 0, 0);
        }
    }

    /** Ages the tracer dots; in mode 2 also adds a dot at the new position. */
    public void updateTracer(int x, int y, int height) {
        // Trail layout: [0] mode, [1] number of dot slots, [2] next slot to write, [3..5] last
        // source x, y and height, [6] dot animation, [7] done flag. Dot records start at index 8,
        // so the array needs 8 + 7 × count shorts.
        final Sprite sprite = GameMidlet.sprites[spriteType];
        final short dotsFrame = getParam(6);
        switch (getParam(0)) {
            case 1: {
                // Done is assumed first and cleared again by any dot still alive. In mode 1 each
                // living dot loses one tick of life and moves one step on.
                setParam(7, (short) 1);
                for (int i = 0; i < shortParams[1]; ++i) {
                    if (getDotParam(i, 0) > 0) {
                        setDotParam(i, 0, (short) (getDotParam(i, 0) - 1));
                        if (getDotParam(i, 0) > 0) {
                            setParam(7, (short) 0);
                            setDotParam(i, 5, (short) (getDotParam(i, 5) + 1));
                        }
                    }
                }
                break;
            }
            case 2: {
                // Mode 2 runs each dot's own step timer but uses the slot's frameTimer and
                // frameStep fields as scratch, so those no longer describe the slot's own
                // animation.
                setParam(7, (short) 1);
                for (int i = 0; i < shortParams[1]; ++i) {
                    if (getDotParam(i, 0) > 0) {
                        setDotParam(i, 0, (short) (getDotParam(i, 0) - 1));
                        if (getDotParam(i, 0) > 0) {
                            setParam(7, (short) 0);
                            frameTimer = getDotParam(i, 6);
                            frameTimer--;
                            if (frameTimer <= 0) {
                                frameStep = getDotParam(i, 5) + 1;
                                setDotParam(i, 5, (short) frameStep);
                                frameTimer = sprite.getFrameParam(getParam(6), frameStep);
                            }
                            setDotParam(i, 6, (short) frameTimer);
                        }
                    }
                }
                // A new dot is added every tick near the source, up to 2 pixels off on each axis
                // and up to 1 off in height.
                int rr = x + GameMidlet.nextBounded(-2, 2);
                int region1 = y + GameMidlet.nextBounded(-2, 2);
                int counter2 = height + GameMidlet.nextBounded(-1, 1);
                // A new dot lives for as many ticks as its animation has steps.
                addTracerDot((short) sprite.getPartCount(dotsFrame), (short) rr,
                        (short) region1, (short) counter2, (short) dotsFrame,
                        false);
                setParam(3, (short) x);
                setParam(4, (short) y);
                setParam(5, (short) height);
                // When the source did not move since the last call (the missile has landed), the
                // trail reports done even while dots remain, which lets the missile remove both
                // slots.
                if (this.posX == x && this.posY == y) {
                    setParam(7, (short) 1);
                }
                this.posX = x;
                this.posY = y;
                break;
            }
            default:
                break;
        }
    }

    /** Draws the living tracer dots. */
    public void drawTracer(SdkGraphics gg) {
        // Positions are converted with the same 38 pixel play area offset as elsewhere.
        int suFrame = 0 - Camera.originX;
        int suOffset = 38 - Camera.originY;
        boolean linked = false;
        final Sprite sprite = GameMidlet.sprites[this.spriteType];
        if (this.getParam(0) == 1) {
            for (int i = 0; i < this.getParam(1); ++i) {
                if (this.getDotParam(i, 0) > 0) {
                    short su1 = this.getDotParam(i, 5);
                    // In mode 1, once a dot's step passes 66, a single line is drawn from the dot
                    // before it to the last source position. The linked flag keeps it to one line
                    // per draw.
                    if (su1 > 66 && !linked) {
                        int prev = i - 1;
                        if (prev >= 0) {
                            gg.setColor(16777215);
                            gg.drawLine(this.getDotParam(prev, 1) + suFrame, this.getDotParam(prev, 2) + suOffset, this.getParam(3) + suFrame, this.getParam(4) + suOffset);
                            linked = true;
                        }
                    }
                    // Dots past step 67 also draw the section 4 above their step.
                    if (su1 > 67) {
                        sprite.drawSection(this.getDotParam(i, 5) + 4, this.getDotParam(i, 1) + suFrame, this.getDotParam(i, 2) + suOffset, 0);
                    }
                    sprite.drawSection(this.getDotParam(i, 5), this.getDotParam(i, 1) + suFrame, this.getDotParam(i, 2) + suOffset, 0);
                }
            }
        } else {
            for (int i = 0; i < this.getParam(1); ++i) {
                if (this.getDotParam(i, 0) > 0) {
                    // In the other modes each dot draws a step of the shared dot animation, lifted
                    // by its own height.
                    sprite.drawFrame(this.getParam(6), this.getDotParam(i, 5), this.getDotParam(i, 1) + suFrame, this.getDotParam(i, 2) + suOffset - this.getDotParam(i, 3), 0);
                }
            }
        }
    }

    /** Stores a new tracer dot in the next ring slot. */
    public void addTracerDot(short lifetime, short x, short y, short height, short dotFrame, boolean randomStart) {
        // Dots are written into a ring. For example, with 5 slots, writing slot 4 moves the next
        // slot to 0, and the oldest dot is overwritten.
        short dot = getParam(2);
        setDotParam(dot, 1, x);
        setDotParam(dot, 2, y);
        setDotParam(dot, 3, height);
        setDotParam(dot, 4, (short) 0);
        int timerVal = 0;
        // A random start skips up to 4 steps and shortens the lifetime by the same amount, so the
        // dot still ends with its animation.
        if (randomStart) {
            timerVal += GameMidlet.nextBounded(0, 4);
        }
        setDotParam(dot, 5, (short) timerVal);
        setDotParam(dot, 0, (short) (lifetime - timerVal));
        // This overwrites the slot's own frameTimer as a side effect.
        frameTimer = GameMidlet.sprites[spriteType].getFrameParam(dotFrame, timerVal);
        setDotParam(dot, 6, (short) frameTimer);
        setParam(2, (short) ((dot + 1) % getParam(1)));
    }

    /**
     * Raw access to the slot's short parameters, with no bounds check.
     */
    public short getParam(int index) {
        return this.shortParams[index];
    }

    /**
     * Raw write to the slot's short parameters, with no bounds check.
     */
    public void setParam(int i, short s) {
        this.shortParams[i] = s;
    }

    /** Field {@code field} of tracer dot {@code i}; dots start at index 8, 7 shorts each. */
    public short getDotParam(int i, int field) {
        // For example, dot 2 field 5 is index 8 + 14 + 5 = 27.
        return this.shortParams[8 + i * 7 + field];
    }

    /**
     * Writes one field of a trail dot, using the same offsets as getDotParam.
     */
    public void setDotParam(int i, int field, short s) {
        this.shortParams[8 + i * 7 + field] = s;
    }

    /**
     * Reads the done flag that updateTracer maintains.
     */
    public boolean isTracerDone() {
        return getParam(7) == 1;
    }

    /**
     * Same as the full initBeam with no start delay.
     */
    public void initBeam(int kind, int x, int y, int targetX, int targetY, boolean animated, int style) {
        initBeam(kind, x, y, targetX, targetY, animated, 0, style);
    }

    /** Sets up a beam from {@code (x, y)} to {@code (targetX, targetY)}. */
    public void initBeam(int kind, int x, int y, int targetX, int targetY, boolean animated, int delay, int style) {
        // Beam layout: [0] kind, [1..2] start, [3..4] end (also copied to the position), [5]
        // animated flag, which this method sets to 0, [6] start delay, [7] style.
        action = 5;
        counter = 0;
        flags = 0;
        shortParams[0] = (short) kind;
        shortParams[1] = (short) x;
        shortParams[2] = (short) y;
        shortParams[6] = (short) delay;
        shortParams[7] = (short) style;
        posX = shortParams[3] = (short) targetX;
        posY = shortParams[4] = (short) targetY;
        shortParams[5] = 0;
    }

    /** Waits out the start delay, then removes the beam after its duration. */
    public void updateBeam() {
        // While the delay lasts, the beam neither lives out its duration nor draws.
        if (shortParams[6] > 0) {
            shortParams[6]--;
            return;
        }
        if (shortParams[5] == 1 && !isFrameDone()) {
            advanceFrame();
        }
        int duration = 0;
        // Only kind 0 has a duration (7 ticks). Any other kind gets 0 and is removed on its first
        // update after the delay.
        switch (shortParams[0]) {
            case 0:
                duration = 7;
                break;
            default:
                break;
        }
        counter++;
        // counter starts at 0, so a kind 0 beam is removed on the update where it reaches 7.
        if (counter >= duration) {
            LevelController.removeEntity(this);
        }
    }

    /** Draws the beam, as a plain line on its last tick and as a dotted line before. */
    public void drawBeam(final SdkGraphics g) {
        if (shortParams[6] > 0) {
            return;
        }
        int x1 = shortParams[1] + 0 - Camera.originX;
        int y1 = shortParams[2] + 38 - Camera.originY;
        int x2 = shortParams[3] + 0 - Camera.originX;
        int y2 = shortParams[4] + 38 - Camera.originY;
        if (shortParams[5] == 1 && !isFrameDone()) {
            drawSprite(g);
        }
        // Style 1 swaps the line color and the dot section used below.
        int color = 3407871;
        int dotFrame = 90;
        if (shortParams[7] == 1) {
            color = 16716544;
            dotFrame = 91;
        }
        // On the tick where counter is 6 only the plain colored line is drawn. Before that a line
        // plus a row of dots is drawn.
        if (counter == 6) {
            g.setColor(color);
            g.drawLine(x1, y1, x2, y2);
        } else {
            final Sprite spr = GameMidlet.sprites[16];
            g.setColor(16777215);
            g.drawLine(x1, y1, x2, y2);
            // For a steep line the axes are swapped so the loop always walks the longer axis one
            // pixel at a time. The swap is undone when drawing.
            boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
            if (steep) {
                final int temp = x1;
                x1 = y1;
                y1 = temp;
                final int temp2 = x2;
                x2 = y2;
                y2 = temp2;
            }
            // The endpoints are ordered so x grows inside the loop.
            if (x1 > x2) {
                final int temp3 = x1;
                x1 = x2;
                x2 = temp3;
                final int temp4 = y1;
                y1 = y2;
                y2 = temp4;
            }
            // Bresenham walk stamping a dot per pixel
            final int dx = x2 - x1;
            final int dy = Math.abs(y2 - y1);
            // The error term starts at half the major span. Each step subtracts the minor span and
            // moves y by one whenever it goes negative. The loop stops before x2, so the last
            // pixel gets no dot.
            int p = dx / 2;
            final int yStep = (y1 < y2) ? 1 : -1;
            int y3 = y1;
            for (int x3 = x1; x3 < x2; ++x3) {
                if (steep) {
                    spr.drawSection(dotFrame, y3, x3, 0);
                } else {
                    spr.drawSection(dotFrame, x3, y3, 0);
                }
                p -= dy;
                if (p < 0) {
                    y3 += yStep;
                    p += dx;
                }
            }
        }
    }

    /** Sets up a pulse effect playing animation {@code groupIndex}. */
    public void initPulse(final int x, final int y, final int groupIndex) {
        // The animation id comes from the shooter's groupIndex. phase 0 makes the next update
        // start the animation.
        this.posX = x;
        this.posY = y;
        this.shortParams[0] = (short) groupIndex;
        this.phase = 0;
        this.spriteType = 16;
        this.action = 5;
        // Hold (0x800) keeps the last step, so isFrameDone stays true and the pulse is removed on
        // the tick it finishes.
        this.flags |= 0x800;
    }

    /**
     * Phase 0 starts the animation one update after initPulse, and phase 1 plays it until done,
     * then removes the slot.
     */
    public void updatePulse() {
        switch (this.phase) {
            case 0:
                this.setFrame(this.shortParams[0]);
                this.phase = 1;
                break;
            case 1:
                this.advanceFrame();
                if (this.isFrameDone()) {
                    LevelController.removeEntity(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drawn only while the animation plays, so nothing shows before the first update.
     */
    public void drawPulse(final SdkGraphics g) {
        switch (this.phase) {
            case 1:
                this.drawSprite(g);
                break;
            default:
                break;
        }
    }

    /** Sets up an air strike that flies over the target and drops missiles on it. */
    public void initAirstrike(final int owner, final int targetX, final int targetY) {
        this.action = 6;
        this.shortParams[7] = (short) owner;
        // The strike starts on one map edge: integer division by half the map width picks 0 or 1
        // times the full width. For example, with a width of 800, targetX 300 starts at x 0 and
        // targetX 500 at x 800. y works the same way.
        this.posX = targetX / (LevelController.mapPixelWidth >> 1) * LevelController.mapPixelWidth;
        this.posY = targetY / (LevelController.mapPixelHeight >> 1) * LevelController.mapPixelHeight;
        final int dx = targetX - this.posX;
        final int dy = targetY - this.posY;
        final int dist = Math.abs(dx) + Math.abs(dy);
        this.shortParams[0] = (short) targetX;
        this.shortParams[1] = (short) targetY;
        // The exit point lies 1500 pixels past the start in the direction of the target, scaled by
        // the Manhattan distance. So the strike flies over the target and beyond.
        this.shortParams[4] = (short) (this.posX + dx * 1500 / dist);
        this.shortParams[5] = (short) (this.posY + dy * 1500 / dist);
        // Layout: [0..1] current waypoint, [2..3] target, [4..5] exit, [6] drop start radius 256,
        // [7] owner, [8] speed 9, [9] weapon 6, [10] ticks between drops 3, [11] number of drops
        // 5, [12] altitude 128.
        this.shortParams[2] = (short) targetX;
        this.shortParams[3] = (short) targetY;
        this.shortParams[8] = 9;
        this.shortParams[9] = 6;
        this.shortParams[10] = 3;
        this.shortParams[11] = 5;
        this.shortParams[12] = 128;
        this.shortParams[6] = 256;
        this.shortParams[14] = 0;
        this.shortParams[15] = 0;
        this.phase = 0;
    }

    /**
     * Flies toward the waypoint each tick. The phase tracks the drop sequence.
     */
    public void updateSeek() {
        this.advanceFrame();
        if (this.stepTo(this.shortParams[8], false) == 1) {
            // On reaching a waypoint more than two steps (18 pixels) from the target, the strike
            // is at its exit point and removes itself. Otherwise it was at the target, and the
            // exit becomes the next waypoint.
            if (Math.abs(this.shortParams[2] - this.posX) + Math.abs(this.shortParams[3] - this.posY) > this.shortParams[8] << 1) {
                LevelController.removeEntity(this);
                return;
            }
            this.shortParams[0] = this.shortParams[4];
            this.shortParams[1] = this.shortParams[5];
        }
        if (this.phase == 0) {
            // Dropping starts once the strike is within Manhattan 256 of the target.
            if (Math.abs(this.shortParams[2] - this.posX) + Math.abs(this.shortParams[3] - this.posY) <= this.shortParams[6]) {
                this.phase = 1;
                this.counter = 0;
            }
        }
        else if (this.phase >= 1 && this.phase < 1 + this.shortParams[11]) {
            this.counter++;
            if (this.counter >= this.shortParams[10]) {
                ++this.phase;
                this.counter = 0;
                final int damage = LevelController.getStatA(this.shortParams[9], 0);
                final GameObject missile = LevelController.createEntity(103);
                final int dx3 = this.posX;
                // Missiles start at the altitude above the strike and aim up to 20 pixels off the
                // target, before initMissile adds its own spread. They get handle -1, so they
                // damage only through their splash.
                final int dy3 = this.posY - this.shortParams[12];
                final int tx = this.shortParams[2] + GameMidlet.nextBounded(-20, 20);
                final int ty = this.shortParams[3] + GameMidlet.nextBounded(-20, 20);
                if (missile != null) {
                    missile.initMissile(this.shortParams[9], this.shortParams[7], dx3, dy3, tx, ty, -1, damage, this.packId());
                }
            }
        }
    }

    /**
     * Moves the stored y by the altitude and restores it without drawing anything.
     */
    public void drawSeek(final SdkGraphics g) {
        final int y = this.posY;
        this.posY -= this.shortParams[12];
        this.posY = y;
    }

    /**
     * Resets capture state and picks the look from the building kind. Kind 0 uses bank 13 with an
     * owner dependent animation, and kind 1 uses bank 15 with a flash attached.
     */
    private void initBuilding() {
        this.shortParams[4] = 0;
        this.progress = 0;
        this.action = 3;
        this.frame = 0;
        if (this.shortParams[0] == 0) {
            this.spriteType = 13;
            // The animation (2 or 5) depends on the owner side compared with
            // LevelController.startX and startY. For example, owner 1 with startY 0 and startX 0
            // picks 5.
            if (this.shortParams[1] == 0 && LevelController.startX == 0) {
                this.setFrame(2);
            }
            else if (this.shortParams[1] == 0 && LevelController.startX == 1) {
                this.setFrame(5);
            }
            else if (this.shortParams[1] == 1 && LevelController.startY == 0) {
                if (LevelController.startX == LevelController.startY) {
                    this.setFrame(5);
                }
                else {
                    this.setFrame(2);
                }
            }
            else if (this.shortParams[1] == 1 && LevelController.startY == 1) {
                if (LevelController.startX == LevelController.startY) {
                    this.setFrame(2);
                }
                else {
                    this.setFrame(5);
                }
            }
            else if (this.shortParams[1] == 1 && LevelController.startY == 0) {
                if (LevelController.startX == LevelController.startY) {
                    this.setFrame(5);
                }
                else {
                    this.setFrame(2);
                }
            }
            // Hold is cleared so the owner animation loops. resetIdle then shows animation 0 for
            // an unowned building.
            this.flags &= ~0x800;
            this.resetIdle();
        }
        else if (this.shortParams[0] == 1) {
            this.spriteType = 15;
            this.setFrame(72);
            // The flash gets duration -1, which updateTimedEvent never counts down, so it lasts
            // until removed through the handle kept in intParams[0].
            final GameObject entity = LevelController.createEntity(121);
            final int[] pos = this.getFramePos(3, 0);
            entity.initFlash(null, 23, -1, pos[0], pos[1]);
            this.intParams[0] = entity.packId();
        }
        this.shortParams[6] = 0;
    }

    /**
     * Called from activate. It refreshes the idle animation and raises an alert carrying the
     * building's kind and owner.
     */
    private void onDeploy() {
        this.resetIdle();
        LevelController.spawnAlert(13, this.shortParams[0], this.shortParams[1]);
    }

    /**
     * Uses GameMidlet.approxDistance rather than the Manhattan distance used elsewhere in this
     * class.
     */
    public boolean isNear(final GameObject entity, final int range) {
        return range >= GameMidlet.approxDistance(entity.posX - this.posX, entity.posY - this.posY);
    }

    /**
     * Neutral buildings are captured by units of a single side standing near
     * them; owned ones yield income. Type 1 buildings release the units they
     * control when destroyed.
     */
    private void updateBuilding() {
        // The building animates every tick, whatever its kind or owner.
        this.advanceFrame();
        final short flavor = this.shortParams[1];
        if (this.shortParams[0] == 0) {
            // side 2 means no side yet. It becomes the first qualifying unit's side, and goes back
            // to 2 (contested) as soon as a unit of another side is found. nn counts the
            // qualifying units seen.
            short side = 2;
            int nn = 0;
            for (int i = 0; i < 40; ++i) {
                // Only live, active units within 100 are considered.
                if (LevelController.entityActive[i] != 1 || !this.isNear(LevelController.entities[i], 100)
                        || ((Unit) LevelController.entities[i]).health <= 0) {
                    continue;
                }
                final Unit obj = (Unit) LevelController.entities[i];
                // Units of type2 7 near a neutral building get hook(11) once their chargeTicks
                // reaches 16, and their chargeTicks is reset on every tick.
                if (obj.type2 == 7 && obj.chargeTicks >= 16) {
                    obj.hook(11);
                    obj.chargeTicks = 0;
                }
                if (obj.type2 == 7) {
                    obj.chargeTicks = 0;
                }
                // Charging units past 16 ticks and side 3 units do not count toward capture.
                if (obj.charging && obj.chargeTicks >= 16 || obj.side == 3) {
                    continue;
                }
                ++nn;
                if (side != obj.side && side == 2) {
                    side = (short) obj.side;
                    continue;
                }
                if (side == obj.side || side == 2) {
                    continue;
                }
                // units of both sides present
                side = 2;
                break;
            }
            // Nothing progresses when the side present is already the owner, or when the building
            // is unowned and nobody (or two sides) is present. Either case resets progress.
            if (side != flavor) {
                if (side != 2) {
                    // A new capturing side restarts the progress from 0.
                    if (this.shortParams[5] != side) {
                        this.shortParams[5] = side;
                        this.progress = 0;
                    }
                    // Progress grows by the number of capturing units per tick. For example, two
                    // units need 38 ticks to reach 75.
                    this.progress += nn;
                    if (this.progress >= 75) {
                        this.progress = 0;
                        this.shortParams[1] = side;
                        if (side == 0 && LevelController.startX == 0) {
                            this.setFrame(2);
                        } else if (side == 0 && LevelController.startX == 1) {
                            this.setFrame(5);
                        } else if (side == 1 && LevelController.startY == 0) {
                            if (LevelController.startX == LevelController.startY) {
                                this.setFrame(5);
                            } else {
                                this.setFrame(2);
                            }
                        } else if (side == 1 && LevelController.startY == 1) {
                            if (LevelController.startX == LevelController.startY) {
                                this.setFrame(2);
                            } else {
                                this.setFrame(5);
                            }
                        }
                        this.flags &= ~0x800;
                        this.resetIdle();
                    }
                }
                else {
                    this.progress = 0;
                    this.shortParams[5] = 2;
                    this.resetIdle();
                }
            }
            else {
                this.progress = 0;
                this.shortParams[5] = 2;
                this.resetIdle();
            }
        }
        // Unowned buildings yield nothing. flavor is read before any capture on this tick, so a
        // building just captured starts paying on the next tick.
        if (flavor == 2) {
            return;
        }
        switch (this.shortParams[0]) {
            case 0:
                // Income is paid every 70 ticks. counter starts at 0 after setType, so the first
                // payment comes on the first owned tick. Owner 0 gains 300 score plus a spawned
                // effect; owner 1 gains 300 resourceB.
                --this.counter;
                if (this.counter <= 0) {
                    this.counter = 70;
                    if (flavor == 0) {
                        LevelController.scoreCounter += 300;
                        LevelController.spawnEffect(-1, 0, this.posX, this.posY, 60, 379, 33);
                        break;
                    }
                    if (flavor == 1) {
                        LevelController.resourceB += 300;
                    }
                }
                break;
            case 1:
                // shortParams[6] only moves from 0 to 1 here.
                if (this.shortParams[6] == 0) {
                    this.shortParams[6] = 1;
                }
                // When a kind 1 building's health is gone, it turns unowned. This runs once,
                // because the next tick returns at the flavor check above.
                if (this.shortParams[1] != 2 && this.shortParams[3] <= 0) {
                    this.shortParams[1] = 2;
                    boolean any = false;
                    for (int j = 0; j < 40; ++j) {
                        // Units within 200 flagged as controlled are moved to side 0 and released,
                        // and the entity named by their lastShotId is removed.
                        if (LevelController.entityActive[j] == 1 && this.isNear(LevelController.entities[j], 200)
                                && ((Unit) LevelController.entities[j]).controlled) {
                            ((Unit) LevelController.entities[j]).setSide(0);
                            ((Unit) LevelController.entities[j]).controlled = false;
                            LevelController.removeEntityByHandle(((Unit) LevelController.entities[j]).lastShotId);
                            any = true;
                        }
                    }
                    // The flash is removed only when at least one unit was released.
                    if (any) {
                        LevelController.removeEntityByHandle(this.intParams[0]);
                    }
                    this.setFrame(73);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the sprite, then a capture progress bar for a neutral building being captured, or a
     * health bar for a selected kind 1 building that still has health.
     */
    private void drawBuilding(SdkGraphics g) {
        this.drawSprite(g);
        // The selected flag is cleared once the camera's target no longer resolves or has a
        // different indexHigh.
        if (this.shortParams[4] == 1) {
            final GameObject entity = LevelController.findEntityByHandle(Camera.targetHandle);
            if (entity != null) {
                if (entity.indexHigh != this.indexHigh) {
                    this.shortParams[4] = 0;
                }
            }
            else {
                this.shortParams[4] = 0;
            }
        }
        if (this.shortParams[0] == 0 && (this.shortParams[5] == 0 || this.shortParams[5] == 1)) {
            this.drawProgressBar(g, 75);
        }
        if (this.shortParams[0] != 0 && this.shortParams[4] != 0 && this.shortParams[3] > 0) {
            this.drawHealthBar(g);
        }
        if (this.shortParams[0] == 0) {
            // A neutral building never stays selected past one draw.
            this.shortParams[4] = 0;
        }
    }

    /**
     * Draws a 54 pixel bar centered on the building, above its top. The fill and border colors
     * depend on the owner.
     */
    public void drawHealthBar(final SdkGraphics g) {
        final int[] pos = this.getScreenPos();
        final short state = this.shortParams[1];
        final short maxHealth = this.shortParams[2];
        final short health = this.shortParams[3];
        final int x = this.posX - 27 - Camera.originX + 0;
        final int y = pos[1] - 8 - 1 - Camera.originY + 38;
        int color = 16776960;
        if (state == 0) {
            color = 700682;
        }
        else if (state == 1) {
            color = 16711680;
        }
        g.setColor(color);
        if (maxHealth != 0) {
            // The fill is scaled to health. For example, health 30 of 120 fills 30 × 54 / 120 = 13
            // pixels. A maximum of 0 skips the fill.
            g.fillRect(x, y, health * 54 / maxHealth, 4);
        }
        if (state == 0) {
            color = 354565;
        }
        else if (state == 2) {
            color = 16566528;
        }
        else {
            color = 9830400;
        }
        g.setColor(color);
        g.drawRect(x, y, 54, 4);
    }

    /**
     * Draws the capture bar, filled in proportion to progress out of end.
     */
    public void drawProgressBar(final SdkGraphics g, final int end) {
        final int[] pos = this.getScreenPos();
        final int x = this.posX - 27 - Camera.originX + 0;
        final int y = pos[1] - 4 - 1 - Camera.originY + 38;
        final int color = 65280;
        g.setColor(16777215);
        // For example, progress 25 of 75 fills 25 × 54 / 75 = 18 pixels.
        g.fillRect(x, y, this.progress * 54 / end, 8);
        g.setColor(color);
        g.drawRect(x, y, 54, 8);
    }

    /**
     * Only unowned buildings switch to animation 0. Owned ones keep their owner animation.
     */
    private void resetIdle() {
        if (this.shortParams[1] == 2) {
            this.setFrame(0);
        }
    }

    /** Damages a type 1 building, scaled by the damage type's multiplier. */
    public void takeDamage(final int amount, final int damageType, final int sourceId) {
        // Kind 0 buildings cannot be damaged.
        if (this.shortParams[0] == 0) {
            return;
        }
        // Damage is scaled by column 4 of the damage type's row divided by 64. For example, 40
        // damage with a multiplier of 32 gives 20.
        final int n = amount * Unit.hitChances[damageType][4] >> 6;
        int hp2 = this.shortParams[3] - n;
        // Health is clamped at 0 and an explosion is spawned at the building.
        if (hp2 <= 0) {
            hp2 = 0;
            ErrorLog.log("Creating the explosion");
            this.spawnExplosion(1, 0, true, 0, 0, 0);
        }
        this.shortParams[3] = (short) hp2;
    }

    /**
     * Sets up the beam strike: stage 0, the top edge starting 220 above the ground point, width 6,
     * height 0, and growth of 32 per tick.
     */
    public void initJump(final int unused, final int posX, final int posY) {
        this.action = 5;
        this.posX = posX;
        this.posY = posY;
        this.counter = 0;
        this.intParams[0] = 0;
        this.intParams[1] = 0;
        this.intParams[2] = this.posY - 220;
        this.intParams[3] = 6;
        this.intParams[4] = 0;
        this.intParams[5] = 32;
    }

    /** Sets up a flash playing {@code frame} for {@code duration} ticks, anchored on {@code m} when given. */
    public void initFlash(Unit m, int frame, int duration, int x, int y) {
        // When a unit is given, its first kind 3 marker replaces the passed position.
        action = 5;
        posX = x;
        posY = y;
        if (m != null) {
            final int[] m0spot = m.getFramePos(3, 0);
            posX = m0spot[0];
            posY = m0spot[1];
        }
        intParams[0] = 0;
        intParams[1] = frame;
        intParams[2] = duration;
    }

    /**
     * Stage 0 grows the beam, stage 1 slides it down, stage 2 runs screen effects, and stage 3
     * deals damage and removes the slot.
     */
    private void updateJump() {
        switch (this.intParams[0]) {
            case 0: {
                ++this.counter;
                // The height grows by 32 per tick: 32, 64, … 192 on tick 6. Tick 7 gives 224,
                // which is capped at 220.
                final int val = this.counter * this.intParams[5];
                if (val < 220) {
                    this.intParams[4] = val;
                    break;
                }
                this.intParams[4] = 220;
                // After the cap the beam widens to 8 and shifts left by 1 for one tick. On the
                // next tick it returns to width 6 and its old x, and moves to stage 1.
                if (this.intParams[3] < 8) {
                    this.intParams[3] = 8;
                    --this.posX;
                    break;
                }
                this.intParams[0] = 1;
                this.intParams[3] = 6;
                ++this.posX;
                this.counter = 0;
                break;
            }
            case 1:
                // The top edge moves down 32 per tick while the height shrinks by the same amount.
                // Starting 220 above the ground, it passes the ground after 7 ticks (224 > 220).
                this.intParams[2] += this.intParams[5];
                this.intParams[4] -= this.intParams[5];
                if (this.intParams[2] > this.posY) {
                    this.intParams[0] = 2;
                    this.counter = 0;
                }
                break;
            case 2:
                ++this.counter;
                // Ticks 1 to 5 of this stage repeat one effect call. Tick 6 starts a longer one
                // and switches the camera mode.
                if (this.counter < 6) {
                    GameMidlet.triggerEffect(true, 1, false);
                    break;
                }
                if (this.counter == 6) {
                    GameMidlet.triggerEffect(false, 10, false);
                    Camera.setMode(7);
                    this.intParams[0] = 3;
                }
                break;
            case 3: {
                final int x = this.posX;
                final int y = this.posY;
                final int r = LevelController.getStatC(1, 4);
                final int damage = LevelController.getStatC(1, 5);
                final int type = LevelController.getStatC(1, 3);
                // Two passes of area damage use stat row 1: first radius 4, damage 5 and type 3,
                // then radius 8, damage 9 and type 7. Kind 1 buildings are skipped.
                for (int i = 0; i < 122; ++i) {
                    if (LevelController.entityActive[i] == 1 && Math.abs(LevelController.entities[i].posX - x) + Math.abs(LevelController.entities[i].posY - y) < r
                            && (LevelController.entities[i].type != 13 || LevelController.entities[i].shortParams[0] != 1)) {
                        LevelController.entities[i].applyDamage(damage, type, this.packId());
                    }
                }
                final int x2 = this.posX;
                final int y2 = this.posY;
                final int splashRadius = LevelController.getStatC(1, 8);
                final int splashDamage = LevelController.getStatC(1, 9);
                final int type2 = LevelController.getStatC(1, 7);
                for (int j = 0; j < 122; ++j) {
                    if (LevelController.entityActive[j] == 1 && Math.abs(LevelController.entities[j].posX - x2) + Math.abs(LevelController.entities[j].posY - y2) < splashRadius
                            && (LevelController.entities[j].type != 13 || LevelController.entities[j].shortParams[0] != 1)) {
                        LevelController.entities[j].applyDamage(splashDamage, type2, this.packId());
                    }
                }
                LevelController.removeEntity(this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stages 0 and 1 draw the beam as a filled box of the current width and height, with a two
     * pixel colored border on each side.
     */
    private void drawJump(final SdkGraphics g) {
        switch (this.intParams[0]) {
            case 0:
            case 1: {
                final int n3 = this.posX - Camera.originX + 0;
                final int curY = this.intParams[2] - Camera.originY + 38;
                GameMidlet.fillRectColor(g, -1, n3, curY, this.intParams[3], this.intParams[4]);
                GameMidlet.fillRectColor(g, -16626238, n3, curY, 1, this.intParams[4]);
                GameMidlet.fillRectColor(g, -16594966, n3 + 1, curY, 1, this.intParams[4]);
                GameMidlet.fillRectColor(g, -16626238, n3 + this.intParams[3], curY, 1, this.intParams[4]);
                GameMidlet.fillRectColor(g, -16594966, n3 + this.intParams[3] - 1, curY, 1, this.intParams[4]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stage 0 starts the animation from bank 2 on the first update, and stage 1 plays it until the
     * duration runs out.
     */
    private void updateTimedEvent() {
        final int step = this.intParams[0];
        // A duration of -1 never counts down, so such a flash stays until something else removes
        // it. The countdown also runs during stage 0.
        if (this.intParams[2] != -1) {
            --this.intParams[2];
        }
        switch (step) {
            case 0:
                this.spriteType = 2;
                this.setFrame(this.intParams[1]);
                this.intParams[0] = 1;
                break;
            case 1:
                this.advanceFrame();
                if (this.intParams[2] == 0) {
                    LevelController.removeEntity(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drawn only while stage 1 plays and a bank is set.
     */
    private void drawTimed(final SdkGraphics g) {
        switch (this.intParams[0]) {
            case 1:
                if (this.spriteType >= 0) {
                    this.drawSprite(g);
                }
                break;
            default:
                break;
        }
    }

    /** Position of the {@code ignoreId}-th marker of kind {@code type} in the current animation step. */
    public int[] getFramePos(int type, int ignoreId) {
        if (type != 4) {
            return this.computeFramePos(type, this.spriteType, this.frame, this.frameStep, posX, posY, ignoreId);
        }
        // Kind 4 markers are looked up in the unit's separate animation fields and screen
        // position.
        final Unit unit = (Unit) this;
        return this.computeFramePos(type, unit.animSet, unit.animIndex, unit.animStep, unit.screenX, unit.screenY, ignoreId);
    }

    /**
     * Looks up a marker cell in the given animation step; the third entry of
     * the result is 1 when found, otherwise -1 and the plain position is returned.
     */
    public int[] computeFramePos(int type, int spriteId, int frameId, int part, int x, int y, int ignoreId) {
        if (spriteId != -1) {
            final Sprite spr = GameMidlet.sprites[spriteId];
            // The step's section is looked up first. Then each of its cells is checked in order.
            final int framePart = spr.frameParts[spr.frameStarts[frameId] + part] & 0xFF;
            final int totalParts = spr.sectionStarts[framePart + 1] - spr.sectionStarts[framePart];
            int result = 0;
            for (int n7 = 0; n7 < totalParts; n7++) {
                final int offs = spr.sectionStarts[framePart] + n7;
                // result only increases on cells of the requested kind, because of the short
                // circuit. So ignoreId counts matches from 0: with ignoreId 1, the second matching
                // cell is returned.
                if (type == (spr.cellFrame[offs] & 0xFF) && ignoreId <= result++) {
                    // A new array is returned on every call, unlike the shared buffer that
                    // getScreenRect returns.
                    return new int[] { x + spr.cellX[offs], y + spr.cellY[offs], 1 };
                }
            }
        }
        // A missing bank or marker returns the plain position with -1 as the found flag.
        final int[] pos = new int[3];
        pos[0] = x;
        pos[1] = y;
        pos[2] = -1;
        return pos;
    }

    /**
     * Sets up a falling bomb: stage 0, tick count 0, bomb y starting 400 above the target, and a
     * fall speed of 4.
     */
    public void initDrop(int unused, int x, int y) {
        action = 5;
        posX = x;
        posY = y;
        intParams[0] = 0;
        intParams[1] = 0;
        intParams[2] = posY - 400;
        intParams[3] = 4;
        intParams[4] = 4;
    }

    /** A bomb falls to the ground, explodes and keeps damaging the area for a while. */
    private void updateRise() {
        switch (this.intParams[0]) {
            case 0:
                // The fall speed grows by 1 per tick up to 32, so the bomb accelerates.
                this.intParams[2] += this.intParams[3];
                if (this.intParams[2] >= this.posY) {
                    this.intParams[0] = 1;
                    // On landing the bomb snaps to the ground and plays the explosion animation
                    // from bank 2, held on its last step so isFrameDone stays true.
                    this.intParams[2] = this.posY;
                    this.spriteType = 2;
                    this.setFrame(3);
                    this.flags |= 0x800;
                    GameMidlet.triggerEffect(true, 1, false);
                    break;
                }
                ++this.intParams[3];
                if (this.intParams[3] > 32) {
                    this.intParams[3] = 32;
                }
                break;

            case 1:
                this.advanceFrame();
                // The sound is requested on every tick of the explosion while levelState is 0.
                if (GameMidlet.soundEnabled && LevelController.levelState == 0) {
                    GameMidlet.soundManager.play(300);
                }
                if (this.isFrameDone()) {
                    GameMidlet.triggerEffect(false, 5, false);
                    final int dx = this.posX;
                    final int dy = this.posY;
                    // When the explosion ends, one pass of damage uses stat row 3 (radius 4,
                    // damage 5, type 3), skipping kind 1 buildings. Then the sprite is hidden and
                    // stage 2 begins.
                    final int r = LevelController.getStatC(3, 4);
                    final int damage = LevelController.getStatC(3, 5);
                    final int type = LevelController.getStatC(3, 3);
                    for (int i = 0; i < 122; ++i) {
                        if (LevelController.entityActive[i] == 1 && Math.abs(LevelController.entities[i].posX - dx) + Math.abs(LevelController.entities[i].posY - dy) < r
                                && (LevelController.entities[i].type != 13 || LevelController.entities[i].shortParams[0] != 1)) {
                            LevelController.entities[i].applyDamage(damage, type, this.packId());
                        }
                    }
                    this.spriteType = -1;
                    this.intParams[0] = 2;
                    this.counter = 0;
                    this.intParams[4] = -1;
                }
                break;

            case 2:
                ++this.counter;
                // Stage 2 repeats damage from stat row 3 (radius 8, damage 9, type 7) every stat
                // 10 + 1 ticks. For example, stat 10 of 5 gives a pulse every 6 ticks.
                if (this.counter > LevelController.getStatC(3, 10)) {
                    final int dx = this.posX;
                    final int dy = this.posY;
                    final int r = LevelController.getStatC(3, 8);
                    final int damage = LevelController.getStatC(3, 9);
                    final int type = LevelController.getStatC(3, 7);
                    for (int i = 0; i < 122; ++i) {
                        if (LevelController.entityActive[i] == 1 && Math.abs(LevelController.entities[i].posX - dx) + Math.abs(LevelController.entities[i].posY - dy) < r
                                && (LevelController.entities[i].type != 13 || LevelController.entities[i].shortParams[0] != 1)) {
                            LevelController.entities[i].applyDamage(damage, type, this.packId());
                        }
                    }
                    this.counter = 0;
                }
                this.intParams[1]++;
                // The slot is removed once its stage 2 tick count passes stat 6.
                if (this.intParams[1] > LevelController.getStatC(3, 6)) {
                    LevelController.removeEntity(this);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stage 0 draws the falling bomb section at its current y. Stage 1 draws the explosion. Stage
     * 2 draws nothing.
     */
    private void drawRise(final SdkGraphics g) {
        switch (this.intParams[0]) {
            case 0: {
                final int su_y = this.intParams[2];
                final int n3 = 0 + this.posX - Camera.originX;
                final int n4 = 38 + su_y - Camera.originY;
                GameMidlet.sprites[2].drawSection(36, n3, n4, 0);
                break;
            }
            case 1:
                if (this.spriteType >= 0) {
                    this.drawSprite(g);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 234 ints hold 13 zones of 18 ints each, matching the limit in loadZone.
     */
    static void initZones() {
        zoneCount = 0;
        zoneData = new int[234];
    }

    /**
     * Writes the default values for each loaded zone and sets the count back to 0.
     */
    static void resetZones() {
        int p = 0;
        for (int i = 0; i < zoneCount; ++i) {
            zoneData[p + 0] = 0;
            zoneData[p + 1] = 0;
            zoneData[p + 2] = 0;
            zoneData[p + 3] = 0;
            zoneData[p + 4] = 0;
            zoneData[p + 5] = 1;
            zoneData[p + 6] = 0;
            zoneData[p + 7] = 0;
            zoneData[p + 8] = -1;
            zoneData[p + 9] = -1;
            zoneData[p + 10] = -1;
            zoneData[p + 11] = 1;
            zoneData[p + 12] = -1;
            zoneData[p + 13] = -1;
            zoneData[p + 14] = -1;
            zoneData[p + 15] = -1;
            zoneData[p + 16] = -1;
            zoneData[p + 17] = -1;
            p += 18;
        }
        zoneCount = 0;
    }

    /**
     * The whole record is read before the capacity check, so the stream stays aligned even when a
     * zone is dropped.
     */
    static void loadZone(ResourceStream fa) {
        short id = fa.readShort();
        short x = fa.readShort();
        short y = fa.readShort();
        short w = fa.readShort();
        short h = fa.readShort();
        int state = fa.read();
        int repeat = fa.read();
        byte unitType = (byte) fa.read();
        byte side = (byte) fa.read();
        short requiredTeam = fa.readShort();
        int countRequired = fa.read();
        short actionId = fa.readShort();
        short newTeam = fa.readShort();
        short actionArg1 = fa.readShort();
        short actionArg2 = fa.readShort();
        short actionArg3 = fa.readShort();
        short actionArg4 = fa.readShort();
        if (zoneCount >= 13) {
            return;
        }
        final int p = zoneCount * 18;
        // Zone layout: [0..3] left, top, right, bottom (inclusive), [4] id, [5] state (1 armed, 0
        // waiting to re-arm, 2 finished), [6] occupant count, [7] one shot flag, [8..10] unit
        // type, side and team filters, [11] threshold, [12] action, [13..16] action arguments,
        // [17] team to assign.
        zoneData[p + 0] = x;
        zoneData[p + 1] = y;
        zoneData[p + 2] = x + w;
        zoneData[p + 3] = y + h;
        zoneData[p + 4] = id;
        zoneData[p + 5] = state;
        zoneData[p + 6] = 0;
        zoneData[p + 7] = repeat;
        zoneData[p + 8] = unitType;
        zoneData[p + 9] = side;
        zoneData[p + 10] = requiredTeam;
        zoneData[p + 11] = countRequired;
        zoneData[p + 12] = actionId;
        zoneData[p + 13] = actionArg1;
        zoneData[p + 14] = actionArg2;
        zoneData[p + 15] = actionArg3;
        zoneData[p + 16] = actionArg4;
        zoneData[p + 17] = newTeam;
        zoneCount++;
    }

    /** {@code true} when the unit passes the zone's team, type and side filters. */
    static boolean matchesZone(int key, Unit m) {
        // A filter value of -1 matches any unit.
        if (zoneData[key + 10] != -1 && m.team != zoneData[key + 10]) {
            return false;
        }
        if (zoneData[key + 8] != -1 && m.type2 != zoneData[key + 8]) {
            return false;
        }
        if (zoneData[key + 9] != -1 && m.side != zoneData[key + 9]) {
            return false;
        }
        return true;
    }

    /**
     * Bounds are inclusive on all four edges, so a point on the right or bottom edge counts as
     * inside.
     */
    static boolean containsPoint(int key, Unit m, int mPosX, int mPosY) {
        return mPosX >= zoneData[key + 0] && mPosY >= zoneData[key + 1] && mPosX <= zoneData[key + 2] && mPosY <= zoneData[key + 3];
    }

    /** Updates the zone's occupant count for a unit that moved from {@code (dx, dy)}. */
    static void updateZone(int key, Unit m, int dx, int dy) {
        // A live unit that moves into the zone adds one. A unit that was inside and now is
        // outside, or is dead, subtracts one. For example, a unit dying inside the zone without
        // moving leaves on its next setPos.
        if (matchesZone(key, m)) {
            if (containsPoint(key, m, m.posX, m.posY) && m.health > 0) {
                if (!containsPoint(key, m, dx, dy)) {
                    zoneData[key + 6]++;
                }
            }
            else if (containsPoint(key, m, dx, dy)) {
                zoneData[key + 6]--;
            }
        }
    }

    /**
     * Runs updateZone for every loaded zone.
     */
    static void updateZones(Unit m, int dx, int dy) {
        int p = 0;
        for (int i = 0; i < zoneCount; ++i) {
            updateZone(p, m, dx, dy);
            p += 18;
        }
    }

    /** Fires the action of each armed zone whose occupant count reached its threshold. */
    static void tickZones() {
        int p = 0;
        for (int i = 0; i < zoneCount; ++i) {
            switch ((int) zoneData[p + 5]) {
                case 0: {
                    // A fired zone re-arms once its count drops back below the threshold.
                    if ((int) zoneData[p + 6] < (int) zoneData[p + 11]) {
                        zoneData[p + 5] = 1;
                    }
                    break;
                }
                case 1: {
                    if ((int) zoneData[p + 6] >= (int) zoneData[p + 11]) {
                        // When the zone fires with a positive team value, only the first matching
                        // unit inside receives the new team.
                        if ((int) zoneData[p + 17] > 0) {
                            for (int j = 0; j < 40; ++j) {
                                if (LevelController.entityActive[j] == 1) {
                                    final Unit m = (Unit) LevelController.entities[j];
                                    if (matchesZone(p, m) && containsPoint(p, m, m.posX, m.posY)) {
                                        m.team = zoneData[p + 17];
                                        break;
                                    }
                                }
                            }
                        }
                        // A negative action id fires no script.
                        if ((int) zoneData[p + 12] >= 0) {
                            LevelScript.spawnZone(zoneData[p + 12], zoneData[p + 13], zoneData[p + 14], zoneData[p + 15], zoneData[p + 16]);
                        }
                        // A positive field 7 makes the zone fire once and then stay in state 2,
                        // which this loop ignores.
                        if ((int) zoneData[p + 7] > 0) {
                            zoneData[p + 5] = 2;
                            break;
                        }
                        zoneData[p + 5] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
            p += 18;
        }
    }

    /**
     * 320 shorts hold 64 triggers of 5 shorts each, matching the limit in loadTrigger.
     */
    static void initTriggers() {
        triggerCount = 0;
        triggerData = new short[320];
    }

    /**
     * Marks every loaded trigger empty and sets the count back to 0.
     */
    static void resetTriggers() {
        int p = 0;
        for (int i = 0; i < triggerCount; ++i) {
            triggerData[p + 0] = -1;
            triggerData[p + 1] = -1;
            triggerData[p + 2] = -1;
            triggerData[p + 3] = -1;
            triggerData[p + 4] = 0;
            p += 5;
        }
        triggerCount = 0;
    }

    /**
     * The record is read before the capacity check, so the stream stays aligned when a trigger is
     * dropped.
     */
    static void loadTrigger(ResourceStream fa) {
        short tile1x = fa.readShort();
        short tile1y = fa.readShort();
        short tile2x = fa.readShort();
        short tile2y = fa.readShort();
        short eventType0 = fa.readShort();
        if (triggerCount >= 64) {
            return;
        }
        final int base = triggerCount * 5;
        triggerData[base + 0] = tile1x;
        triggerData[base + 1] = tile1y;
        triggerData[base + 2] = tile2x;
        triggerData[base + 3] = tile2y;
        triggerData[base + 4] = eventType0;
        triggerCount++;
    }

    /** Offset of the trigger whose first field equals {@code key}, or -1. */
    static int findTrigger(int key) {
        int p = 0;
        for (int i = 0; i < triggerCount; ++i) {
            // The returned value is an offset into triggerData (a multiple of 5), not a trigger
            // number.
            if (triggerData[p + 0] == key) {
                return p;
            }
            p += 5;
        }
        return -1;
    }

    /**
     * 90 ints hold 10 tile items of 9 ints each.
     */
    static void initTiles() {
        tileData = new int[90];
    }

    /**
     * Clears all 10 items, whether or not they were set.
     */
    static void resetTiles() {
        int p = 0;
        for (int i = 0; i < 10; ++i) {
            tileData[p + 0] = 0;
            tileData[p + 1] = 0;
            tileData[p + 2] = 0;
            tileData[p + 3] = 0;
            tileData[p + 4] = 0;
            tileData[p + 5] = 0;
            tileData[p + 6] = 0;
            tileData[p + 7] = 0;
            tileData[p + 8] = 0;
            p += 9;
        }
    }

    /**
     * Item layout: [0] active, [1..2] left/top, [3] kind (0 rectangle, 1 sprite), [4..5]
     * right/bottom, [6] sprite index, [7] state, [8] value. tileCount grows on every accepted
     * call, even when a key is reused.
     */
    static void setTile(int key, int left, int top, int right, int bottom, int state, int value) {
        if (state >= 0 && right >= 0 && bottom >= 0 && key >= 0 && key < 10) {
            tileData[key * 9 + 0] = 1;
            tileData[key * 9 + 1] = left;
            tileData[key * 9 + 2] = top;
            tileData[key * 9 + 3] = 0;
            tileData[key * 9 + 4] = right;
            tileData[key * 9 + 5] = bottom;
            tileData[key * 9 + 7] = state;
            tileData[key * 9 + 8] = value;
            tileCount++;
        }
    }

    /**
     * Stores a sprite item (kind 1). Unlike setTile, it does not change tileCount, and it leaves
     * the right/bottom fields as they were.
     */
    static void setTileItem(int key, int tempX, int tempY, int sprIndex, int state, int value) {
        if (state >= 0 && sprIndex >= 0 && key >= 0 && key < 10) {
            tileData[key * 9 + 0] = 1;
            tileData[key * 9 + 1] = tempX;
            tileData[key * 9 + 2] = tempY;
            tileData[key * 9 + 3] = 1;
            tileData[key * 9 + 6] = sprIndex;
            tileData[key * 9 + 7] = state;
            tileData[key * 9 + 8] = value;
        }
    }

    /**
     * Despite the name, this writes the state field [7], and it does not check the key.
     */
    static void setTileValue(int key, int value) {
        tileData[key * 9 + 7] = value;
    }

    /**
     * Reads any field of an item, with no check on key or field.
     */
    static int getTileValue(int key, int field) {
        return tileData[key * 9 + field];
    }

    /**
     * Free means active, with a state other than 0 or 2.
     */
    static boolean isTileFree(int key) {
        return getTileValue(key, 7) != 0 && getTileValue(key, 7) != 2 && getTileValue(key, 0) == 1;
    }

    /**
     * Used by tick when a label slot is released.
     */
    public void releaseLabel() {
        this.clearLabel();
    }

    /**
     * Only the text reference is dropped. The short parameters stay until setType reallocates
     * them.
     */
    private void clearLabel() {
        this.label = null;
    }

    /**
     * Sets up an on screen label. With {@code stringId} -1 the given text is
     * shown, otherwise the string with that id.
     */
    public void initLabel(int kind, int x, int y, int ticks, int stringId, SdkString title, int color, int extra) {
        posX = x;
        posY = y;
        action = 6;
        short[] params = shortParams;
        // Label layout: [0] kind, [1] remaining ticks, [2] string id (-1 uses the given text), [3]
        // color, [4] extra.
        params[0] = (short) kind;
        params[1] = (short) ticks;
        params[2] = (short) stringId;
        params[3] = (short) color;
        params[4] = (short) extra;
        label = title;
        switch (kind) {
            case 0:
                counter = 0;
                break;
            default:
                break;
        }
    }

    /** Counts down the label's lifetime (32760 means forever); kind 0 drifts upward. */
    public void updateLabel() {
        short[] params = shortParams;
        int ticksLeft = params[1];
        // 32760 marks a label that never expires.
        if (ticksLeft != 32760) {
            --ticksLeft;
        }
        final short kind = params[0];
        // The label is removed on the update that brings the count to 0. For example, 3 ticks give
        // two updates of life.
        if (ticksLeft <= 0) {
            LevelController.removeEntity(this);
            return;
        }
        switch (kind) {
            case 0:
                // counter is reset to 1 and reaches 0 on the next tick, so a kind 0 label rises 1
                // pixel every update.
                --counter;
                if (counter <= 0) {
                    posY--;
                    counter = 1;
                }
                break;
            default:
                break;
        }
        params[1] = (short) ticksLeft;
    }

    /**
     * Draws kind 0 labels only: a backing box sized to the text plus padding, with its bottom edge
     * on the label position and the text drawn over it.
     */
    public void drawLabel(SdkGraphics g) {
        short[] params = shortParams;
        short kind = params[0];
        SdkString targetName = null;
        SdkString s = new SdkString("");
        GameUtils.setPalette(GameMidlet.palettes[0]);
        int wordHeight = GameUtils.lineHeight();
        SdkString tempStr;
        if (params[2] == -1) {
            tempStr = label;
        } else {
            // Loaded strings go into the shared GameMidlet.gameTarget buffer, so they share it
            // with other users of that buffer.
            tempStr = GameUtils.loadString(params[2], GameMidlet.gameTarget);
        }
        if (params[2] == 379) {
            // String 379 gets string 388 appended before drawing.
            tempStr = tempStr.concat(GameUtils.loadString(388, s));
            targetName = tempStr;
        }
        // A missing string draws nothing.
        if (tempStr == null) {
            return;
        }
        final int textWidth = GameUtils.textWidth(tempStr) + 4;
        final int maxHeight = wordHeight + 2;
        final int x = 0 + posX - Camera.originX;
        final int y = 38 + posY - Camera.originY;
        switch (kind) {
            case 0:
                // The box is 4 pixels wider than the text and 2 taller than a line, centered
                // horizontally on x.
                GameMidlet.fillRectColor(g, -1610612736, x - (textWidth >> 1), y - (maxHeight - 1), textWidth, maxHeight);
                GameUtils.drawString(tempStr, x, y, params[3]);
                break;
            default:
                break;
        }
        if (targetName != null) {
            targetName = null;
        }
    }
}
