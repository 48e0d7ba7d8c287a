/*
 * Models a mobile combat unit. load reads its six-byte record, spawn copies its per-type stats
 * from World.unitStats (34 shorts per type2), and activate counts it, gives it a guard order and
 * sets its fog visibility, in that order. Each tick, update runs timers, auras and status effects.
 * It then runs the handler for the current phase (idle, walking, aiming, firing, dying, removal,
 * path wait, channel and enraged animations), then the handler for the current orderType, which
 * picks targets and requests paths. setPhase does the exit and entry work of every phase change,
 * while takeDamage, the ability methods and the draw methods act on the same fields.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkString;
import com.ea.sdk.ResourceStream;
import java.io.IOException;

/**
 * reset marks every instance as entity type 5, the type that several scans of World.entities test
 * before casting a slot to Unit.
 */
public class Unit extends GameEntity {
	// damage multipliers (out of 64) indexed by damage kind and armour class
	public static final int[][] DAMAGE_TABLE = { { 96, 51, 64, 96, 51 }, { 96, 96, 64, 51, 32 }, { 96, 64, 96, 64, 32 }, { 96, 64, 64, 64, 96 } };

	/**
	 * Unit kind. spawn reads stats from World.unitStats at type2 * 34 and picks sprites by it.
	 * Kinds 11 to 14 are registered in World.leaders for their team, and load may swap 11 with 12
	 * and 13 with 14.
	 */
	byte type2;
	/**
	 * Team 0 is counted in World.playerUnitCount and team 1 in World.aiUnitCount. Teams 2 and 3
	 * get their own health-bar colours, and team 3 is treated as team 0 by revealFog, revealArea
	 * and spawnUnit.
	 */
	byte team;
	/**
	 * While positive, and the unit is not in phase 3 or 4, update only counts this down and does
	 * nothing after that point; activateDisable sets it on enemies.
	 */
	public int disableTicks = 0;
	short health;
	short maxHealth;
	short speed;
	int sightRange;
	int chaseRange;
	public int attackRange;
	/**
	 * Ticks of attackCharge needed before tryAttack fires, as scaled by getMaxEnergy; levelUpStats
	 * recomputes it from type stat 5.
	 */
	int maxEnergy;
	int attackPower;
	int attackType;
	boolean warned;
	boolean passiveBurst;
	boolean showName = false;
	byte veteranLevel;
	byte regenRate;
	/**
	 * upgradeCharge collects kill rewards in addProgress; reaching upgradeLimit raises
	 * veteranLevel and empties the charge.
	 */
	int upgradeLimit;
	int upgradeCharge;
	/**
	 * Packed entity ids (getPackedPosition) of a type-6 chain: the attacker stores its target in
	 * chainedAId, the target stores the attacker in chainedBId, and chainTimer on the target
	 * counts the ticks left.
	 */
	int chainedAId = 0;
	int chainedBId = 0;
	short statA = 0;
	short statB = 0;
	int chainTimer = 0;
	boolean poisoned;
	int baseAttackRange;
	/**
	 * Bit 0x1 arms the next type-6 shot to chain its target (markCharging), and bit 0x2 records
	 * that the chain was applied; tryAttack clears both when the shot cannot chain.
	 */
	byte statusFlags;
	boolean auraA;
	boolean auraB;
	boolean buffed;
	boolean empowered;
	boolean selected;
	boolean chained;
	boolean bound = false;
	short damageBonus;
	short costReduction;
	short healAmount;
	short healThreshold;
	short rank;
	int idleTicks = 0;
	byte ownerSlot;
	public boolean hasEffect;
	public int effectId;
	boolean fast;
	boolean canAttack;
	boolean selectedFlag;
	boolean hovered;
	boolean idleFlag = false;
	boolean animated;
	byte facingOffset;
	/**
	 * Turret animation flags: advanceAnim sets 0x20 on the tick the turret animation runs past its
	 * last frame, 0x800 makes it hold that frame, and drawTurret passes the low three bits to
	 * drawCell as its last argument.
	 */
	int turretFlags;
	int turretSprite;
	int turretAnim;
	int turretFrame;
	int turretFrameTicks;
	int drawX;
	int drawY;
	/**
	 * Copy of getBounds kept by updateBounds; index 1 serves as the top edge for the health,
	 * shield, rank, label and rally positions.
	 */
	int[] drawChained;
	byte radius;
	int targetId;
	/**
	 * Path buffer filled by PathFinder.copyPath as (cellX, cellY) byte pairs of 8-pixel cells.
	 * waypointIndex names the pair being walked and drops by 2 at each arrival, so the last pair
	 * walked, and the final point of the path, is waypoints[0..1].
	 */
	public byte[] waypoints;
	int pathId;
	public int waypointIndex;
	/**
	 * Current order: 1 guard, 2 attack-move, 3 attack a unit, 5 dying, 6 follow, 8 patrol node, 9
	 * and 10 hunt, 11 hold. update runs the matching order method after the phase handler.
	 */
	int orderType;
	short targetX;
	short targetY;
	boolean attacking;
	byte hitTimer;
	byte spareDir;
	short waitTicks;
	short dustTicks;
	short shieldTicks;
	short poisonTicks;
	short regenTicks;
	public short channelTicks;
	/**
	 * Counts up one per living tick, to at most 2 * maxEnergy. tryAttack fires when it exceeds
	 * getMaxEnergy and sets it to -1, and updateAttack times the two shots of types 3 and 4 by its
	 * value.
	 */
	short attackCharge;
	short slowTicks;
	short idleTimer;
	boolean moving;
	short armor;
	int pendingDir;
	int spareCount;
	boolean invulnerable;
	boolean fireAllowed;
	/**
	 * -1 means no shield. activateShield sets both to the same amount, takeDamage drains shield
	 * before health, and updateShield also drains it by one every three ticks.
	 */
	public short shield;
	public short shieldMax;
	byte animStateA;
	byte animStateB;
	byte animStateC;
	int deathCounter;
	short auraRange;
	/**
	 * Effect entity shown with an active shield; updateShield keeps it on the unit and removes it
	 * from World when the shield ends.
	 */
	GameEntity linkedEntity;
	int slotIndex;
	int castCount;
	boolean hideBody = false;
	boolean crushed = false;
	public boolean hasTarget = false;
	public boolean channeling = false;
	public boolean showingCost = false;
	public boolean visible;
	public short abilityId;
	public short abilityInterval;
	/**
	 * Ticks before the active ability can be used again; tryAbility requires 0 and update counts
	 * it down.
	 */
	public int cooldown;
	/**
	 * Passive ability counter: updateAuras raises it by one per tick up to abilityInterval, then
	 * sets passiveReady, and the apply methods reset it to 0 when the passive is spent.
	 */
	public int abilityValue;
	public boolean passiveReady;
	/**
	 * -1 when no damage buff is running. activateDamageBuff sets both fields, updateAttack
	 * multiplies attackPower by buffAmount while buffTicks > -1, and update resets both once
	 * buffTicks reaches 0.
	 */
	public int buffTicks = -1;
	public int buffAmount = -1;
	/**
	 * Screen cursor for the HUD icons, set in draw2 and moved by the icon methods as they draw.
	 */
	public int hudX = 0;
	public int hudY = 0;
	public boolean fireRequested;
	boolean spareFlag = false;
	int moveDelay = 0;
	int moveDelayMax;
	/**
	 * While positive, updateMove scales the step by power stat 13 field 5 and skips firing, and
	 * draw2 shows text 884 above the unit; rallyToLeader sets it.
	 */
	int rallyTicks = 0;
	/**
	 * Ticks before a player leader can queue text 866 again; takeDamage sets 130 and update counts
	 * it down.
	 */
	int alertTicks;
	/**
	 * Set for type 7 by spawn. For such units channelTicks counts idle ticks, and at 16 or more
	 * the unit is hidden (no turret drawn, other body animations) until entering phase 2 resets
	 * the count; a hit before 16 restarts it, and activateCloak jumps straight to 16.
	 */
	boolean enraged = false;
	public GameEntity target = null;
	/**
	 * Compared with the id in updateAuras: a team-0 unit whose id equals -1 charges its passive
	 * even when the ability's bit in World.hintMask is off.
	 */
	static int unsetId = -1;
	/**
	 * Added to body animation indexes; spawn sets 101 for types 12 and 14, moving their animations
	 * to a separate block.
	 */
	public int dirOffset = 0;
	// Set by World each frame while the unit is inside the plain view; World's unit hints read it.
	public boolean onScreen;
	// Behaviour chosen by World.spawnUnit: 0 for ordinary units, 2 for the beacon unit.
	public byte aiMode;
	// World.wakeDormantUnits wakes the units that have it set, once a structure leaves the map.
	// Nothing in this version sets it.
	public boolean dormant;
	// GameEntity.attack skips the chain of attack types 5 and 7 when the shot's target handle
	// equals this. Nothing records a handle here, so it stays -1 and every such shot chains.
	int lastTargetId = -1;

	/**
	 * reset must run here because it allocates params, waypoints and drawChained, which nearly
	 * every other method uses.
	 */
	public Unit(int index) {
		super(index);
		reset();
	}

	/**
	 * Returns a pooled instance to a blank state: team 0, no order, no path, type 5, all _flags
	 * bits cleared. The old arrays are dropped and System.gc is requested before fresh ones are
	 * allocated (4 ints, 4 shorts, 64 bytes), so a reset unit shares no buffer with its previous
	 * use.
	 */
	public void reset() {
		this.spawnTimer = 0;
		this.type2 = -1;
		this.team = 0;
		this.direction = 0;
		this.attacking = false;
		this.hitTimer = -1;
		this.health = 0;
		this.maxHealth = 0;
		this.speed = 0;
		this.alertTicks = 0;
		this.animated = false;
		this.canAttack = false;
		this.selectedFlag = false;
		this.ownerSlot = 0;
		this.turretSprite = -1;
		this.turretAnim = -1;
		this.turretFrame = -1;
		this.turretFrameTicks = -1;
		this.type = 5;
		this.drawChained = null;
		this.params = null;
		this.waypoints = null;
		System.gc();
		this.drawChained = new int[4];
		this.params = new short[4];
		this.moving = false;
		this.targetId = -1;
		this.orderType = 0;
		this.waypoints = new byte[64];
		this.pathId = -1;
		this.waypointIndex = -1;
		this.targetX = -1;
		this.targetY = -1;
		this.veteranLevel = 0;
		this.regenRate = 1;
		this.upgradeLimit = 1;
		this.upgradeCharge = 0;
		this.auraA = false;
		this.buffed = false;
		this.empowered = false;
		this.warned = false;
		this.passiveBurst = false;
		this.auraB = false;
		this.statusFlags = 0;
		this.selected = false;
		this.chained = false;
		this.bound = false;
		this.damageBonus = 0;
		this.costReduction = 0;
		this.healAmount = 0;
		this.healThreshold = 0;
		this.regenTicks = 0;
		this.fast = false;
		this.armor = 0;
		this.attackCharge = 0;
		this.abilityValue = 0;
		this.passiveReady = false;
		this.buffTicks = -1;
		this.buffAmount = -1;
		this.pendingDir = -1;
		this.spareCount = 0;
		this.fireAllowed = false;
		this.shield = -1;
		this.shieldMax = -1;
		this.shieldTicks = 0;
		this.poisonTicks = 0;
		this.animStateB = 0;
		this.animStateC = 0;
		this.linkedEntity = null;
		this.deathCounter = 0;
		this._flags = 0;
		this.slotIndex = -1;
		this.castCount = 0;
		this.channeling = false;
		this.enraged = false;
		this.channelTicks = 0;
		this.hasEffect = false;
	}

	/**
	 * Clears veteran rank, upgrade progress, status effects, passive state and invulnerability,
	 * while keeping health, stats, position and order.
	 */
	public void resetFlags() {
		this.veteranLevel = 0;
		this.upgradeCharge = 0;
		this.auraA = false;
		this.buffed = false;
		this.empowered = false;
		this.poisoned = false;
		this.statusFlags = 0;
		this.warned = false;
		this.passiveBurst = false;
		this.auraB = false;
		this.statusFlags = 0;
		this.selected = false;
		this.chained = false;
		this.bound = false;
		this.attackCharge = 0;
		this.abilityValue = 0;
		this.passiveReady = false;
		this.pendingDir = -1;
		this.invulnerable = false;
		this.deathCounter = 0;
		this.hasEffect = false;
	}

	/**
	 * Reads six bytes in this order: type2, team, direction, ownerSlot, veteranLevel and an effect
	 * flag. A leader kind (11 to 14) becomes World.leaders[team] with ownerSlot 4. On team 0,
	 * GameMenu.sideA picks the variant: a 12 read with sideA set becomes 11, and an 11 read with
	 * sideA clear becomes 12 with dirOffset 101. spawn must follow, since no stats are read here.
	 */
	public void load(ResourceStream in) throws IOException {
		this.selectedFlag = false;
		this.type2 = (byte) (in.read() & 0xFF);
		this.team = (byte) (in.read() & 0xFF);
		this.direction = (byte) (in.read() & 0xFF);
		this.ownerSlot = (byte) (in.read() & 0xFF);
		this.veteranLevel = (byte) (in.read() & 0xFF);
		this.hasEffect = (byte) (in.read() & 0xFF) != 0;
		this.dirOffset = 0;
		if ((this.type2 == 11) || (this.type2 == 12) || (this.type2 == 13) || (this.type2 == 14)) {
			World.leaders[this.team] = this;
			this.ownerSlot = 4;
			if (this.team == 0) {
				if (GameMenu.sideA) {
					if (this.type2 == 12)
						this.type2 = 11;
					else if (this.type2 == 14)
						this.type2 = 13;
				} else {
					if (this.type2 == 11)
						this.type2 = 12;
					else if (this.type2 == 13)
						this.type2 = 14;
					this.dirOffset = 101;
				}
			}
		}
	}

	/**
	 * Copies the type's stats into the fields: base = type2 * 34, so type 3 reads
	 * World.unitStats[102] as health, [103] as speed, [104] as sight and so on. Other type stats
	 * used in this class are 7 (armour class, takeDamage) and, through World.getUnitStat, 9
	 * (removal delay), 10 (kill reward), 19 and 20 (crushing), 21 (firing frame) and 30 (active
	 * ability).
	 */
	public void spawn() {
		this.channeling = false;
		int base = this.type2 * 34;
		this.maxHealth = this.health = World.unitStats[base + 0];
		this.speed = World.unitStats[(base + 1)];
		this.sightRange = World.unitStats[(base + 2)];
		this.chaseRange = World.unitStats[(base + 3)];
		this.attackRange = World.unitStats[(base + 4)];
		this.baseAttackRange = this.attackRange;
		this.maxEnergy = World.unitStats[(base + 5)];
		this.attackType = World.unitStats[(base + 8)];
		this.attackPower = World.unitStats[(base + 6)];
		this.upgradeCharge = 0;
		this.auraA = false;
		this.buffed = false;
		this.empowered = false;
		this.poisoned = false;
		this.statusFlags = 0;
		this.warned = false;
		this.passiveBurst = false;
		this.auraB = false;
		this.statusFlags = 0;
		this.selected = false;
		this.chained = false;
		this.bound = false;
		this.upgradeLimit = World.unitStats[(base + 12)];
		this.damageBonus = World.unitStats[(base + 13)];
		this.costReduction = World.unitStats[(base + 14)];
		this.healAmount = World.unitStats[(base + 15)];
		this.healThreshold = World.unitStats[(base + 16)];
		this.regenRate = (byte) World.unitStats[(base + 17)];
		this.armor = World.unitStats[(base + 22)];
		this.deathCounter = World.unitStats[(base + 26)];
		this.fast = World.unitStats[(base + 18)] == 1;
		this.auraRange = World.unitStats[(base + 27)];
		this.abilityId = World.unitStats[(base + 28)];
		this.abilityInterval = World.unitStats[(base + 29)];
		this.moveDelayMax = World.unitStats[(base + 31)];
		this.statA = World.unitStats[(base + 32)];
		this.statB = World.unitStats[(base + 33)];
		this.poisonTicks = 0;
		this.cooldown = 0;
		this.timer = 0;
		this.idleTimer = 0;
		this.dustTicks = 0;
		this.waitTicks = 0;
		this.regenTicks = 0;
		this.channelTicks = 0;
		this.slowTicks = 0;
		this.moveDelay = 0;
		this.showName = false;
		this.animated = false;
		this.canAttack = true;
		this.selectedFlag = false;
		this.radius = 5;
		this.hasTarget = false;
		this.target = null;
		this.rank = 0;
		// Group assignment happens before the per-type switch, using the slot that load read or
		// forced to 4 for leaders.
		World.assignGroup(this, this.ownerSlot);
		this.dirOffset = 0;
		this.enraged = false;
		this.chainTimer = 0;
		// Per-type visuals: turret kinds 1, 3, 7, 8 and 9 start with the turret facing the body
		// direction and radius 8. Kinds 0, 2, 4, 5 and 15 get canAttack false, which updateMove
		// and orderAttackMove check before taking targets on the move. Kind 7 starts enraged, and
		// 12 and 14 shift their animations by 101.
		switch (this.type2) {
		case 0:
			this.canAttack = false;
			this.spriteIndex = 14;
			break;
		case 1:
			this.animated = true;
			this.spriteIndex = 8;
			this.turretSprite = 8;
			this.facingOffset = this.direction;
			this.radius = 8;
			break;
		case 2:
			this.canAttack = false;
			this.spriteIndex = 7;
			break;
		case 3:
			this.animated = true;
			this.spriteIndex = 17;
			this.turretSprite = 17;
			this.facingOffset = this.direction;
			this.radius = 8;
			break;
		case 4:
			this.spriteIndex = 15;
			this.canAttack = false;
			this.radius = 8;
			break;
		case 5:
			this.spriteIndex = 22;
			this.canAttack = false;
			this.radius = 8;
			break;
		case 6:
			this.spriteIndex = 23;
			this.canAttack = true;
			this.radius = 8;
			break;
		case 7:
			this.animated = true;
			this.spriteIndex = 16;
			this.turretSprite = 16;
			this.facingOffset = this.direction;
			this.canAttack = true;
			this.radius = 8;
			this.enraged = true;
			break;
		case 8:
			this.canAttack = true;
			this.animated = true;
			this.spriteIndex = 13;
			this.turretSprite = 13;
			this.facingOffset = this.direction;
			this.radius = 8;
			break;
		case 9:
			this.animated = true;
			this.spriteIndex = 20;
			this.turretSprite = 20;
			this.facingOffset = this.direction;
			this.canAttack = true;
			this.radius = 8;
			break;
		case 10:
		case 13:
		case 14:
			if (this.type2 == 14)
				this.dirOffset = 101;
			this.spriteIndex = 46;
			this.canAttack = true;
			this.pendingDir = -1;
			this.radius = 8;
			this.channeling = false;
			break;
		case 11:
		case 12:
			if (this.type2 == 12)
				this.dirOffset = 101;
			this.spriteIndex = 36;
			this.canAttack = true;
			this.pendingDir = -1;
			this.radius = 8;
			this.channeling = false;
			break;
		case 15:
			this.canAttack = false;
			this.spriteIndex = 7;
			this.showName = true;
			break;
		default:
			break;
		}

		this.hovered = false;
		this.pathId = -1;
		this.waypointIndex = -1;
		this.attacking = false;
		this.hitTimer = -1;
		this.moving = false;
		// One above maxEnergy, so tryAttack's attackCharge > getMaxEnergy() holds at once whenever
		// getMaxEnergy returns no more than maxEnergy.
		this.attackCharge = (short) (this.maxEnergy + 1);
		// Starting at the interval makes updateAuras treat the passive as due on its first check.
		this.abilityValue = this.abilityInterval;
		this.passiveReady = false;
		this.buffTicks = -1;
		this.buffAmount = -1;
		this.pendingDir = -1;
		this.spareCount = 0;
		this.invulnerable = false;
		this.fireAllowed = false;
	}

	/**
	 * Call this after the position is set, since fog, zones and visibility use posX and posY.
	 * orderType is set to -1 first, so setOrder's exit step neither clears a guard point nor
	 * refuses as it does for a dying unit. setOrder(0) then falls to its default, giving order 1
	 * (guard) with the current position stored as home in params[2..3].
	 */
	public void activate() {
		this.orderType = -1;

		// Balanced by the decrements in setPhase(4) and setTeam.
		World.incrementCount(5, this.type2, this.team);
		if (this.team == 0) {
			World.playerUnitCount += 1;
		}
		if (this.team == 1) {
			World.aiUnitCount += 1;
		}
		setOrder(0, -1, -1, -1);

		revealFog();
		Grid.updateZones(this, this.posX, this.posY);

		this.shield = -1;
		this.shieldMax = -1;
		this.shieldTicks = 0;
		this.poisonTicks = 0;
		this.animStateB = 0;
		this.animStateC = 0;
		this.linkedEntity = null;
		// Team 0 is always visible; other teams are visible when World.getRevealedPercent of their
		// bounds is at least 40. update repeats this every tick.
		if (this.team == 0) {
			this.visible = true;
		} else if (World.getRevealedPercent(getBounds()) >= 40) {
			this.visible = true;
		} else {
			this.visible = false;
		}

		if ((this.type2 == 11) || (this.type2 == 12) || (this.type2 == 13) || (this.type2 == 14)) {
			World.leaders[this.team] = this;
			this.ownerSlot = 4;
		}

		// A flagged unit gets a kind-121 countdown marker with count -1 at sprite spot 3; its
		// packed id is kept in effectId.
		if (this.hasEffect) {
			GameEntity effectEnt = World.allocateEntity(121);
			int[] spot = getSpriteFrame(3, 0);
			effectEnt.initCountdownMarker(this, -1, spot[0], spot[1]);
			this.effectId = effectEnt.getPackedPosition();
		}
	}

	/**
	 * Applies both percentage cuts in sequence with integer division. maxEnergy 40 with auraB
	 * gives 40 * 70 / 100 = 28. If the team's World.markOfKaneTimers entry is also running and
	 * power stat 8 field 5 is 20, the result is 28 * 80 / 100 = 22.
	 */
	public int getMaxEnergy() {
		int pct1 = 100;
		int pct2 = 100;
		if (this.auraB) {
			pct1 = 70;
		}
		if (World.markOfKaneTimers[this.team] > 0) {
			pct2 = 100 - World.getPowerStat(8, 5);
		}
		return this.maxEnergy * pct1 / 100 * pct2 / 100;
	}

	/**
	 * Poison lasts limit calls and hits whenever poisonTicks is a multiple of interval, counting
	 * from 0. With limit 10 and interval 3 it deals amount at ticks 0, 3, 6 and 9, and the
	 * eleventh call clears it. Damage uses kind 1 and no source; applyPassivePoison starts it.
	 */
	public void updatePoison() {
		if (this.poisoned) {
			int limit = World.getExtraStat(18, 2);
			int interval = World.getExtraStat(18, 3);
			int amount = World.getExtraStat(18, 4);
			if (this.poisonTicks < limit) {
				if (this.poisonTicks % interval == 0) {
					takeDamage(amount, 1, -1);
				}
				this.poisonTicks += 1;
			} else {
				this.poisonTicks = 0;
				this.poisoned = false;
			}
		}
	}

	/**
	 * Per-tick step. Visibility is refreshed before the inactive check, and the disable and chain
	 * returns skip everything after them. Living-only counters advance before the phase handler
	 * and animations after it. The order handler runs last, so a phase it sets is acted on by the
	 * next tick's phase handler.
	 */
	public void update() {
		if (this.team == 0) {
			this.visible = true;
		} else if (World.getRevealedPercent(getBounds()) >= 40) {
			this.visible = true;
		} else {
			this.visible = false;
		}
		// Flag 0x8 (setActive(false)) stops the tick here, after the visibility update, so
		// visibility keeps following the fog.
		if ((this._flags & 0x8) != 0) {
			return;
		}

		// Counts consecutive ticks with hovered set; draw2 clears hovered after drawing, so the
		// count continues only while something sets it again each frame.
		if (this.hovered)
			this.idleTicks += 1;
		else
			this.idleTicks = 0;
		// In phase 3 or 4 the disable is dropped, so dying and removal proceed.
		if (this.disableTicks > 0) {
			if ((this.phase != 3) && (this.phase != 4)) {
				this.disableTicks -= 1;
				return;
			}
			this.disableTicks = 0;
		}
		// A chained unit skips the rest of its tick while chainTimer counts down. On the tick it
		// reaches zero or below (a loaded mission does not keep the timer), the unit that bound it
		// is released.
		if ((this.chained) && (this.health > 0)) {
			this.chainTimer -= 1;
			if (this.chainTimer > 0) {
				return;
			}
			this.chained = false;

			if (World.findEntityById(this.chainedBId) != null) {
				((Unit) World.findEntityById(this.chainedBId)).bound = false;
				((Unit) World.findEntityById(this.chainedBId)).statusFlags = 0;
			}
		}
		// shield is -1 when none is active; updateShield needs linkedEntity, which activateShield
		// sets together with a non-negative shield.
		if (this.shield >= 0)
			updateShield();
		// When set, showingCost fires the active ability once here with its popup, then clears
		// itself; draw2 shows the ability text while it is set.
		if (this.showingCost) {
			useAbility(true);
			this.showingCost = false;
		}
		if (this.cooldown > 0)
			this.cooldown -= 1;
		if (this.buffTicks > -1)
			this.buffTicks -= 1;
		updateAuras();
		if (((this.type2 == 11) || (this.type2 == 12) || (this.type2 == 13) || (this.type2 == 14))
				&& (this.team == 0) && (this.alertTicks > 0))
			this.alertTicks -= 1;
		// While a chain shot is armed (bit 0x1), the range becomes extra stat 7 field 4 against a
		// unit target, and baseAttackRange against anything else.
		if ((this.statusFlags & 0x1) != 0) {
			GameEntity e1 = World.findEntityById(this.targetId);
			if ((e1 != null) && (e1.type == 5))
				this.attackRange = World.getExtraStat(7, 4);
			else
				this.attackRange = this.baseAttackRange;
		}
		// Ends a type-5 boost once cooldown has fallen by extra stat 6 field 5 from its start
		// value, extra stat 6 field 2. With 300 and 100, the test cooldown - 200 < 1 first holds
		// at cooldown 200, 100 ticks after activateBoost; attackType then returns to 1.
		if ((this.type2 == 5) && (this.buffed)
				&& (this.cooldown - (World.getExtraStat(6, 2) - World.getExtraStat(6, 5)) < 1)) {
			this.attackType = 1;
			this.buffed = false;
		}
		// Runs only while bit 0x20000 of World.hintMask is set.
		if ((this.type2 == 5) && ((World.hintMask & 0x20000) != 0)) {
			// count other transports of the same team close by
			int count1 = 0;
			int count2 = 0;
			// The loop ends at the end of the 64 slots or as soon as a second match is found,
			// because ++count1 < 2 sends only the first match back to continue. Two matches show
			// the popup once, and warned stays set until a later tick finds fewer than two.
			while (true) {
				if (count2 < 64) {
					if (World.entityActive[count2] != 1) {
						count2++;
						continue;
					}
					Unit other = (Unit) World.entities[count2];
					if ((other.type2 != 5) || (other.team != this.team) || (other == this)
							|| (!isWithinRange(World.entities[count2], 100)) || (++count1 < 2)) {
						count2++;
						continue;
					}
				}
				if (count1 >= 2) {
					if (!this.warned) {
						this.warned = true;
						World.showPopupFull(46, 0, this.posX, this.posY, 40, 88, 33, getPackedPosition());
					}
				} else {
					this.warned = false;
				}
				break;
			}
		}

		updatePoison();
		// Skipped while dying or awaiting removal. Regen fires on the tick regenTicks passes 14 *
		// regenRate: with regenRate 2 that is every 29 ticks. takeDamage and tryAttack zero
		// regenTicks, so regen waits for a stretch without hits or shots.
		if ((this.phase != 3) && (this.phase != 4)) {
			this.attackCharge += 1;
			if (this.attackCharge > this.maxEnergy * 2)
				this.attackCharge = ((short) (this.maxEnergy * 2));
			this.regenTicks += 1;
			if (this.regenTicks > 14 * this.regenRate) {
				regen();
				this.regenTicks = 0;
			}
			this.slowTicks -= 1;
			if (this.slowTicks < 0)
				this.slowTicks = 0;
		}
		if (this.rallyTicks > 0)
			this.rallyTicks -= 1;

		// Phases: 0 idle, 1 walking the path, 2 aiming at targetId, 3 dying animation, 4 removal
		// countdown, 5 waiting for PathFinder, 7 firing, 8 and 9 leaving and entering the channel,
		// 10 and 11 the enraged animations.
		switch (this.phase) {
		case 0:
			updateIdle();
			break;
		case 1:
			updateMove();
			break;
		case 2:
			// An enraged unit leaves the hidden state here: at channelTicks 16 or more it plays
			// phase 11 instead of aiming, and in either case the count restarts from 0.
			if (this.enraged) {
				if (this.channelTicks >= 16)
					setPhase(11);
				else
					updateChase();
				this.channelTicks = 0;
			} else {
				updateChase();
			}
			break;
		case 3:
			updateCast();
			break;
		case 4:
			updateRespawn();
			break;
		case 5:
			updatePathing();
			break;
		case 7:
			updateAttack();
			break;
		case 8:
			// Replays the order once the leave-channel animation ends. setOrder(2) on a channeling
			// leader stores the point with setDest, because the path request's setPhase(5) is
			// refused while phase 8 runs; this branch then repeats the move. Order 3 reissues the
			// attack, or, with no target, issues order 9 with no point, which orderMove turns into
			// guard.
			if (isFinished()) {
				if ((this.orderType == 2) && (this.targetX != -1) && (this.targetY != -1)) {
					moveToPoint(this.targetX, this.targetY);
				} else if (this.orderType == 3) {
					if (this.targetId != -1)
						orderAttackUnit(this.targetId, -1, -1);
					else
						setOrder(9, this.targetId, -1, -1);
				}

				else
					setOrder(this.orderType, this.targetId, this.targetX, this.targetY);
			}
			break;
		case 9:
			// Entering the channel: the unit turns one step at a time toward direction 5, letting
			// each turn animation (88 to 95) finish. It then runs revealArea(true) and
			// World.placeBuildingCollision, holds the last frame (flag 2048) of animation 96 +
			// dirOffset, and goes idle with a 6-tick search delay.
			if (this.direction != 5) {
				if ((this.animIndex < 88) || (this.animIndex > 95) || (isFinished())) {
					this.direction = turnToward((byte) 5, this.direction);
					setTurnAnim();
				}
			} else {
				revealArea(true);
				World.placeBuildingCollision(this.posX, this.posY, 8);
				this.targetId = -1;
				this.waitTicks = 6;
				setPhase(0);
				this._flags |= 2048;
				setAnimation(96 + this.dirOffset);
			}
			break;
		case 10:
			// Team-1 units finishing phase 10 get flag 0x10, which makes draw2, drawShadow,
			// drawSelection and canBeTargeted skip them; entering phase 11 clears it.
			if (isFinished()) {
				if (this.team == 1) {
					this._flags |= 16;
				}
				setPhase(0);
			}
			break;
		case 11:
			if (isFinished()) {
				setPhase(0);
			}
			break;
		default:
			break;
		}

		// The turret draw position comes from sprite spot 2 after both animations advance, so
		// drawTurret uses this tick's frame.
		if (this.spriteIndex >= 0)
			advanceFrame();
		if ((this.animated) && (this.turretSprite >= 0)) {
			advanceAnim();
			int[] spot = getSpriteFrame(2, 0);
			this.drawX = spot[0];
			this.drawY = spot[1];
		}

		switch (this.orderType) {
		case 1:
			orderGuard();
			break;
		case 2:
			orderAttackMove();
			break;
		case 3:
			orderAttackTarget();
			break;
		case 6:
			orderFollow();
			break;
		case 8:
			orderPatrol();
			break;
		case 9:
			orderHunt(false);
			break;
		case 10:
			orderHunt(true);
			break;
		case 11:
			orderHold();
			break;
		default:
			break;
		}

		// A buff set for d ticks ends on the d-th update after activateDamageBuff, when the
		// earlier decrement brings buffTicks to 0.
		if (this.buffTicks == 0) {
			this.buffTicks = -1;
			this.buffAmount = -1;
		}
	}

	/**
	 * Draws up to three icons for team 0 only, left to right from hudX and 20 pixels apart: auraA,
	 * auraB and an active damage buff. hudY is shared with drawChainIcon and drawPoisonIcon, which
	 * draw2 calls first; each of the three subtracts 6 from it for turret units.
	 */
	public void drawStatusIcons(SdkGraphics graphics) {
		Sprite icon;
		if (World.levelVariant == 0)
			icon = SpriteLoader.sprites[38];
		else {
			icon = SpriteLoader.sprites[21];
		}
		icon.setPalette(0);
		if (this.animated)
			this.hudY -= 6;
		if ((this.auraA) && (this.team == 0)) {
			icon.drawFrame(57, this.hudX, this.hudY, 0);
			this.hudX += 20;
		}
		if ((this.auraB) && (this.team == 0)) {
			icon.drawFrame(61, this.hudX, this.hudY, 0);
			this.hudX += 20;
		}
		if ((this.buffTicks > -1) && (this.team == 0)) {
			icon.drawFrame(68, this.hudX, this.hudY, 0);
			this.hudX += 20;
		}
	}

	/**
	 * Screen position is world position minus the scroll plus the view margin. Nothing is drawn
	 * unless hasTarget is set. A selected team-0 unit on attack-move draws a line to its
	 * destination, and a team-0 unit whose targetId resolves to an entity draws a line to it; HUD
	 * mode 5 hides both.
	 */
	public void drawOrderLines(SdkGraphics graphics) {
		if (this.health <= 0)
			return;
		if (!this.hasTarget)
			return;
		if ((this.selectedFlag) && (this.orderType == 2) && (this.targetX != -1) && (this.targetY != -1)
				&& (this.team == 0) && (HudRenderer.currentMode != 5)) {
			graphics.setColor(16777215);
			graphics.drawLine(GameApp.viewMarginX + this.posX - GameController.scrollX, GameApp.viewMarginY + this.posY
					- GameController.scrollY, GameApp.viewMarginX + this.targetX - GameController.scrollX, GameApp.viewMarginY
					+ this.targetY - GameController.scrollY);
		}
		GameEntity e1 = World.findEntityById(this.targetId);
		if ((e1 != null) && (this.team == 0) && (HudRenderer.currentMode != 5)) {
			graphics.setColor(16711680);
			graphics.drawLine(GameApp.viewMarginX + this.posX - GameController.scrollX, GameApp.viewMarginY + this.posY
					- GameController.scrollY, GameApp.viewMarginX + e1.posX - GameController.scrollX, GameApp.viewMarginY + e1.posY
					- GameController.scrollY);
		}
	}

	/**
	 * Shown only when World.levelVariant is 1, at the same spot and frame as the chain icon.
	 */
	private void drawPoisonIcon(SdkGraphics graphics) {
		if ((this.poisoned) && (World.levelVariant == 1)) {
			Sprite icon = SpriteLoader.sprites[21];
			if (this.animated)
				this.hudY -= 6;
			icon.drawFrame(47, this.hudX + 35, this.hudY - 5, 0);
		}
	}

	private void drawChainIcon(SdkGraphics graphics) {
		if (World.levelVariant != 1) {
			return;
		}
		if (this.chained) {
			Sprite icon = SpriteLoader.sprites[21];
			if (this.animated)
				this.hudY -= 6;
			icon.drawFrame(47, this.hudX + 35, this.hudY - 5, 0);
		}
	}

	/**
	 * The text id is 885 - type2; spawn sets showName only for type 15, which reads text 870. The
	 * label sits 20 pixels above the top of the bounds.
	 */
	private void drawNameLabel(SdkGraphics graphics) {
		if (this.showName) {
			int textX = this.posX - GameController.scrollX + GameApp.viewMarginX;
			int textY = this.drawChained[1] - GameController.scrollY + GameApp.viewMarginY - 20;
			GameUtils.setFont(GameApp.fonts[0]);
			GameUtils.drawString(GameUtils.getString(885 - this.type2, (SdkString) null), textX, textY, 1);
		}
	}

	/**
	 * Draw order: body (unless hideBody), turret, name, chain, poison and status icons, rank,
	 * health and shield bars, ability text, then rally text. hudX and hudY start at the left of
	 * the 20-pixel bars, 10 left of posX and 4 above the top of the bounds. hovered is cleared at
	 * the end, so the hover display needs setting again each frame.
	 */
	public void draw2(SdkGraphics graphics) {
		if ((this._flags & 0x10) != 0)
			return;
		this.hudX = (this.posX - 10 - GameController.scrollX + GameApp.viewMarginX);
		this.hudY = (this.drawChained[1] - 3 - 1 - GameController.scrollY + GameApp.viewMarginY);
		// The palette is set before drawSprite so this frame uses the team's colours.
		applyTeamPalette(SpriteLoader.sprites[this.spriteIndex]);
		if (!this.hideBody)
			drawSprite(graphics);
		if (this.animated) {
			drawTurret(graphics);
		}
		drawNameLabel(graphics);

		drawChainIcon(graphics);
		drawPoisonIcon(graphics);
		drawStatusIcons(graphics);

		if (this.slowTicks > 0)
			;
		if (this.veteranLevel != 0)
			drawRankIcon(graphics);
		if ((this.selectedFlag) || (this.hovered) || (this.showingCost)) {
			drawHealthBar(graphics);
		}
		if (this.shield >= 0) {
			drawShieldBar(graphics);
		}
		// While showingCost is set, the name of the active ability, found through getAbilityTextId
		// from type stat 30, is drawn at the unit's position over a box from MathUtil.drawPattern
		// sized to the text plus a small margin.
		if (this.showingCost) {
			int dscr = World.getUnitStat(this.type2, 30);
			int textCol = 0;

			SdkString text = GameUtils.getString(getAbilityTextId(dscr), new SdkString(""));
			int textW = GameUtils.stringWidth(text) + 4;
			int textH = GameUtils.getLineHeight() + 2;
			int px = GameApp.viewMarginX + this.posX - GameController.scrollX;
			int py = GameApp.viewMarginY + this.posY - GameController.scrollY;

			MathUtil.drawPattern(graphics, -1610612736, px, py, textW, textH);
			GameUtils.drawString(text, px, py, 0);
			text = null;
		}
		if (this.rallyTicks > 0) {
			int x1 = GameApp.viewMarginX + this.posX - GameController.scrollX;
			int y1 = GameApp.viewMarginY + this.drawChained[1] - GameController.scrollY - 20;
			SdkString text = GameUtils.getString(884, (SdkString) null);
			GameUtils.setFont(GameApp.fonts[0]);
			short[] wrapped = GameUtils.wrapText(text, null, GameApp.screenWidth >> 1, (short) 124);
			GameUtils.drawWrappedText(text, wrapped, 1, wrapped[0], x1, y1, 1);
		}

		this.hovered = false;
	}

	/**
	 * Team 1 uses palette 1 only when World.levelVariant equals World.levelSub; team 0 and any
	 * other team use palette 0.
	 */
	private void applyTeamPalette(Sprite sprite) {
		int animGroup = 0;
		if (this.team == 0)
			animGroup = 0;
		else if (this.team == 1) {
			if (World.levelVariant != World.levelSub)
				animGroup = 0;
			else
				animGroup = 1;
		}
		sprite.setPalette(animGroup);
	}

	/**
	 * Dead units and units with flag 0x400 or 0x10 cannot be targeted. With ignoreStealth only
	 * team-0 units qualify; otherwise team-1 units carrying flag 0x8000 are excluded.
	 */
	public boolean canBeTargeted(boolean ignoreStealth) {
		if (this.health <= 0)
			return false;
		if ((this._flags & 0x400) != 0)
			return false;
		if ((this._flags & 0x10) != 0)
			return false;
		if (ignoreStealth) {
			if (this.team == 0)
				return true;
			return false;
		}

		if ((this.team == 1) && ((this._flags & 0x8000) != 0))
			return false;
		return true;
	}

	/**
	 * Changes phase, doing exit work for the old phase and entry work for the new one. Phases 8 to
	 * 11 refuse to change until their animation is finished and return without effect, so callers
	 * retry on later ticks. phase is assigned last, so entry code still sees the old value.
	 */
	public void setPhase(int newPhase) {
		if (this.phase == newPhase) {
			return;
		}

		// fireAllowed records whether the phase being left involved motion: leaving idle clears
		// it, leaving movement sets it, and leaving aim sets it only when the shot started on the
		// move.
		switch (this.phase) {
		case 0:
			this.fireAllowed = false;
			break;
		case 1:
			this.fireAllowed = true;
			break;
		case 2:
			if (this.moving)
				this.fireAllowed = true;
			break;
		// Leaving the dying phase releases both ends of a type-6 chain this unit is part of. It
		// also drops the shield and its effect unless the unit is alive with shield left.
		case 3:
			if (World.findEntityById(this.chainedAId) != null) {
				SharedState.logValue("Eliberate from the chains of the scorpion");
				((Unit) World.findEntityById(this.chainedAId)).chained = false;
			}
			if (World.findEntityById(this.chainedBId) != null) {
				SharedState.logValue("Eliberate from the chains of the scorpion");
				((Unit) World.findEntityById(this.chainedBId)).bound = false;
				((Unit) World.findEntityById(this.chainedBId)).statusFlags = 0;
				this.attackRange = this.baseAttackRange;
				SharedState.logValue(" _fire_range = " + this.attackRange);
			}
			if ((this.health > 0) && (this.shield > 0)) {
				break;
			}
			this.shield = -1;
			this.shieldTicks = 0;
			World.removeEntity(this.linkedEntity);
			break;
		case 8:
		case 9:
			if (!isFinished())
				return;
			break;
		case 10:
		case 11:
			if (!isFinished())
				return;
			break;
		default:
			break;
		}

		// kind is 3 for every phase except 4, which sets 1. Bit 2048 (hold last frame) is cleared
		// on the turret, and on the body unless the unit is channeling.
		this.kind = 3;
		if (!this.channeling)
			this._flags &= -2049;
		this.turretFlags &= -2049;
		switch (newPhase) {
		case 0:
		case 5:
			setIdleAnim();
			// Idle and path wait start timer at minus MathUtil.nextRandomRange(100, 200);
			// updateIdle counts it up.
			this.timer = (-MathUtil.nextRandomRange(100, 200));
			this.idleTimer = 0;
			break;
		case 1:
			setMoveAnim();
			this.dustTicks = 0;
			this.moveDelay = this.moveDelayMax;
			break;
		case 2:
			setIdleAnim();
			break;
		case 3: {
			// Dying zeroes health whatever started it. Ability 20, if charged, deals area damage
			// from extra stat 20 fields 4 and 5 at the unit's position. Types with a death decal
			// (getDeathEffect) stamp it into the map layer and mark that area dirty.
			this.health = 0;
			setDyingAnim();
			this.channelTicks = 0;
			this.slowTicks = 0;
			if ((this.abilityId == 20) && (this.passiveReady)) {
				World.showPopupFull(49, 0, this.posX, this.posY, 40, 90, 33, getPackedPosition());
				int f1 = World.getExtraStat(20, 4);
				int f2 = World.getExtraStat(20, 5);
				World.damageArea(this.posX, this.posY, f1, f2, 1, getPackedPosition());
			}
			int idx = getDeathEffect();
			if (idx != -1) {
				World.addMapObject(this.posX, this.posY, 2, idx, 0, 1);
				SpriteLoader.sprites[2].renderToBuffer(idx, this.posX, this.posY, 0);
				TileMap.markDirty(Sprite.bounds);
			}
			break;
		}
		// Removal countdown: timer comes from type stat 9, and the counters raised in activate are
		// lowered here.
		case 4:
			Grid.updateZones(this, this.posX, this.posY);
			this.kind = 1;
			this.timer = World.getUnitStat(this.type2, 9);
			setDeathAnim();
			World.decrementCount(5, this.type2, this.team);
			if (this.team == 0) {
				World.playerUnitCount -= 1;
			}
			if (this.team == 1) {
				World.aiUnitCount -= 1;
			}
			break;
		// Phase 11 clears team 1's hidden flag 0x10, then falls through to 10 to start its
		// animation.
		case 11:
			if (this.team == 1) {
				this._flags &= -17;
			}
		case 10:
			setAbilityAnim(newPhase);
			break;
		default:
			break;
		}

		updateBounds();

		this.phase = newPhase;
	}

	public void updateBounds() {
		this.drawChained = MathUtil.copyRect(this.drawChained, getBounds());
	}

	/**
	 * Applies a hit. Any hit restarts regen timing, and restarts an enraged unit's idle count if
	 * it is below 16. Team-0 units set hitTimer to 14, and cheat 3 stops them taking damage after
	 * that; other teams set attacking. Damage is scaled by DAMAGE_TABLE with the type's armour
	 * class: amount 40 of kind 0 on class 1 gives 40 * 51 >> 6 = 31. A shield absorbs first: with
	 * shield 10, the shield takes 10 and health loses 21.
	 */
	public void takeDamage(int amount, int damageKind, int i3) {
		this.regenTicks = 0;
		if ((this.enraged) && (this.channelTicks < 16)) {
			this.channelTicks = 0;
		}
		this.animStateB = 0;
		if (this.team == 0) {
			if (this.hitTimer < 0) {
				this.attacking = false;
			}
			this.hitTimer = 14;
			if (GameApp.isCheatActive(3))
				return;
		} else {
			this.attacking = true;
		}

		if (this.invulnerable) {
			return;
		}

		int baseIdx = this.type2 * 34;
		short armorVal = World.unitStats[(baseIdx + 7)];
		int dmg = amount * DAMAGE_TABLE[damageKind][armorVal] >> 6;
		// A player leader queues text 866 at most once per 130 ticks, counted down in update.
		if (((this.type2 == 11) || (this.type2 == 12) || (this.type2 == 13) || (this.type2 == 14))
				&& (this.team == 0) && (this.alertTicks == 0)) {
			HudRenderer.queueText(866, -1, 50, true);
			this.alertTicks = 130;
		}
		if (this.health > 0) {
			if (this.shield > 0) {
				if (dmg <= this.shield) {
					this.shield -= dmg;
				} else {
					// the shield absorbs what it can, the rest hits health
					this.health = ((short) (this.health - (dmg - this.shield)));
					this.shield = 0;
				}
			} else {
				this.health = ((short) (this.health - dmg));
			}

			// On death, every living unit of another team within Manhattan distance 120 is
			// credited. The candidates are counted first so addProgress can split the reward: a
			// reward of 60 shared by 3 units gives 20 each. setOrder(5) then starts the dying
			// phase and the unit leaves its group.
			if (this.health <= 0) {
				this.health = 0;
				int deathCount = 0;
				byte[] hit = new byte[64];
				for (int i7 = 0; i7 < 64; i7++) {
					Unit k1 = (Unit) World.entities[i7];
					if ((World.entityActive[i7] == 1) && (k1.team != this.team) && (k1.health > 0)
							&& (Math.abs(k1.posX - this.posX) + Math.abs(k1.posY - this.posY) < 120)) {
						deathCount += 1;
						hit[i7] = 1;
					}

				}

				for (int i7 = 0; i7 < 64; i7++) {
					if (hit[i7] == 1) {
						((Unit) World.entities[i7]).addProgress(dmg, 0, 5, this.type2, deathCount);
					}
				}


				setOrder(5, -1, -1, -1);
				World.removeFromGroup(this);
			}
		}
	}

	/**
	 * Starts a turret animation at frame 0, with that frame's tick count taken from the sprite's
	 * mask value, and clears the finished bit 0x20.
	 */
	void setTurretAnim(int anim) {
		this.turretAnim = anim;
		this.turretFrame = 0;
		this.turretFrameTicks = SpriteLoader.sprites[this.turretSprite].getMaskValue(this.turretAnim, this.turretFrame);
		this.turretFlags &= -33;
	}

	/**
	 * Advances the turret one tick. It stops on a zero tick count, or when the animation is both
	 * held (0x800) and finished (0x20). Otherwise 0x20 is cleared on each call and set again only
	 * on the tick the last frame runs out; a held animation then stays on its last frame, and any
	 * other wraps to frame 0.
	 */
	private void advanceAnim() {
		if ((this.turretFrameTicks == 0) || ((this.turretFlags & 0x820) == 2080)) {
			return;
		}
		this.turretFlags &= -33;
		this.turretFrameTicks -= 1;
		if (this.turretFrameTicks <= 0) {
			Sprite sp = SpriteLoader.sprites[this.turretSprite];

			this.turretFrame += 1;
			if (this.turretFrame >= sp.getFrameCount(this.turretAnim)) {
				if ((this.turretFlags & 0x800) != 0)
					this.turretFrame -= 1;
				else {
					this.turretFrame = 0;
				}
				this.turretFlags |= 32;
			}
			this.turretFrameTicks = sp.getMaskValue(this.turretAnim, this.turretFrame);
		}
	}

	/**
	 * True once the turret animation has no timing or has run past its end; for a looping
	 * animation, 0x20 lasts only until the next advanceAnim.
	 */
	private boolean isAnimDone() {
		return (this.turretFrameTicks == 0) || ((this.turretFlags & 0x20) != 0);
	}

	/**
	 * Hidden units (channelTicks 16 or more) draw no turret. Flag 0x2000 leaves the view margin
	 * out of the position.
	 */
	private void drawTurret(SdkGraphics graphics) {
		if (this.channelTicks >= 16) {
			return;
		}
		int x1 = this.drawX - GameController.scrollX;
		int y1 = this.drawY - GameController.scrollY;
		if ((this._flags & 0x2000) == 0) {
			x1 += GameApp.viewMarginX;
			y1 += GameApp.viewMarginY;
		}

		SpriteLoader.sprites[this.turretSprite].drawCell(this.turretAnim, this.turretFrame, x1, y1, this.turretFlags & 0x7);
	}

	/**
	 * Bars are 20 pixels wide and 3 high, raised 15 when the unit has shield left and 6 for turret
	 * units. The fill is health * 20 / maxH, where maxH is at least health: 45 of 90 fills 10
	 * pixels, and a health above maxHealth still fills at most 20.
	 */
	public void drawHealthBar(SdkGraphics graphics) {
		if (this.health <= 0) {
			return;
		}
		int x1 = this.posX - 10 - GameController.scrollX + GameApp.viewMarginX;
		int y1 = this.drawChained[1] - 3 - 1 - GameController.scrollY + GameApp.viewMarginY;

		if (this.shield > 0) {
			y1 -= 15;
		} else if (this.animated) {
			y1 -= 6;
		}
		int dIdx = World.getUnitStat(this.type2, 30);

		// A team-0 unit whose active ability bit is set in World.hintMask gets a recharge bar
		// above the health bar, filled (f1 - cooldown) * 20 / f1: f1 300 with cooldown 150 fills
		// 10 pixels. While showingCost is set the fill blinks, hidden for 3 frames of every 6.
		if ((dIdx != -1) && ((1 << dIdx & World.hintMask) != 0) && (this.team == 0)) {
			graphics.setColor(26763);
			int f1 = World.getExtraStat(dIdx, 2);
			int i3 = f1 - this.cooldown;
			if (f1 > 0) {
				graphics.drawRect(x1, y1, 20, 3);
				if ((i3 > 0) && (!this.showingCost || (GameApp.frameCounter % 6 / 3 != 0))) {
					graphics.fillRect(x1, y1, i3 * 20 / f1, 3);
					graphics.setColor(354565);
					graphics.drawRect(x1, y1, i3 * 20 / f1, 3);
				}
			}
			y1 -= 3;
		}
		short maxH = this.maxHealth;
		if (this.health > maxH)
			maxH = this.health;
		// Fill and outline colours differ for team 0, for teams 2 and 3, and for all other teams.
		if (this.team == 0)
			graphics.setColor(700682);
		else if ((this.team == 2) || (this.team == 3))
			graphics.setColor(16776960);
		else {
			graphics.setColor(16711680);
		}
		if (maxH != 0) {
			graphics.fillRect(x1, y1, this.health * 20 / maxH, 3);
		}

		if (this.team == 0)
			graphics.setColor(354565);
		else if ((this.team == 2) || (this.team == 3))
			graphics.setColor(16566528);
		else {
			graphics.setColor(9830400);
		}
		graphics.drawRect(x1, y1, 20, 3);
		if (maxH != 0) {
			graphics.drawRect(x1, y1, this.health * 20 / maxH, 3);
		}
	}

	/**
	 * veteranLevel 1 uses frame 63 of sprite 9 and level 2 or above uses frame 76, drawn 5 pixels
	 * left of the bars.
	 */
	private void drawRankIcon(SdkGraphics graphics) {
		if (this.health <= 0)
			return;
		int x1 = this.posX - 10 - GameController.scrollX + GameApp.viewMarginX - 5;
		int y1 = this.drawChained[1] - 3 - 1 - GameController.scrollY + GameApp.viewMarginY;

		Sprite icon = SpriteLoader.sprites[9];
		if (this.veteranLevel == 1)
			icon.drawFrame(63, x1, y1, 0);
		else if (this.veteranLevel >= 2) {
			icon.drawFrame(76, x1, y1, 0);
		}
	}

	/**
	 * Three nested ellipses, 50 by 20 around the unit's position plus two more one and two pixels
	 * larger, raised by a quarter of the height; isSmall halves the size but returns false here.
	 */
	public void drawSelection(SdkGraphics graphics) {
		if (!this.selectedFlag) {
			return;
		}
		if (this.health <= 0)
			return;
		if ((this._flags & 0x10) != 0) {
			return;
		}
		if (!this.visible)
			return;
		int x1 = this.posX - GameController.scrollX + GameApp.viewMarginX;
		int y1 = this.posY - GameController.scrollY + GameApp.viewMarginY;
		int h1 = 20;
		int w1 = 50;
		int y2 = y1 - (h1 >> 2);
		if (isSmall()) {
			h1 >>= 1;
			w1 >>= 1;
		}
		int x2 = x1 - (w1 >> 1);

		int c1 = 184645;
		int c2 = 10222532;

		graphics.setColor(c1);
		graphics.drawArc(x2, y2, w1, h1, 0, 360);
		graphics.setColor(c2);
		graphics.drawArc(x2 - 1, y2 - 1, w1 + 2, h1 + 2, 0, 360);
		graphics.setColor(c1);
		graphics.drawArc(x2 - 2, y2 - 2, w1 + 4, h1 + 4, 0, 360);
	}

	/**
	 * Drawn only for selected or hovered units, above the health bar. The fill is shield * 20 /
	 * shieldMax, so 30 of 60 fills 10 pixels.
	 */
	private void drawShieldBar(SdkGraphics graphics) {
		if (this.health <= 0)
			return;
		if (this.shield < 0)
			return;
		if ((this.selectedFlag) || (this.hovered)) {
			int x1 = this.posX - 10 - GameController.scrollX + GameApp.viewMarginX;
			int y1 = this.drawChained[1] - 6 - GameController.scrollY + GameApp.viewMarginY - 3;

			y1 -= 6;
			graphics.setColor(96);
			graphics.drawRect(x1, y1, 20, 3);
			graphics.fillRect(x1, y1, this.shield * 20 / this.shieldMax, 3);
			graphics.setColor(96);
			graphics.drawRect(x1, y1, 20, 3);
			if (this.shield != 0)
				graphics.drawRect(x1, y1, this.shield * 20 / this.shieldMax, 3);
		}
	}

	/**
	 * Keeps the shield effect at the unit's x, 6 below the top of its bounds. The shield also
	 * decays one point every three ticks, so 60 points last about 180 ticks without hits. At 0, or
	 * on death, it goes back to -1 and the effect is removed.
	 */
	void updateShield() {
		this.linkedEntity.posX = this.posX;
		this.linkedEntity.posY = (this.drawChained[1] + 6);
		this.shieldTicks += 1;
		if (this.shieldTicks % 3 == 0) {
			this.shieldTicks = 0;
			this.shield = ((short) (this.shield - 1));
		}
		if ((this.health <= 0) || (this.shield <= 0)) {
			this.shield = -1;
			this.shieldTicks = 0;
			World.removeEntity(this.linkedEntity);
		}
	}

	/**
	 * params[0..1] hold the point being walked to, in pixels; params[2..3] hold a second point,
	 * the guard home or the spot where a hunted target was seen.
	 */
	private void setMoveTarget(int x, int y) {
		this.params[0] = ((short) x);
		this.params[1] = ((short) y);
	}

	/**
	 * Cell coordinates become the cell centre in pixels: cell 10 gives 10 * 8 + 4 = 84.
	 */
	private void setTargetFromWaypoint(int index) {
		this.params[0] = ((short) ((this.waypoints[index] & 0xFF) * 8 + 4));
		this.params[1] = ((short) ((this.waypoints[index + 1] & 0xFF) * 8 + 4));
	}

	private void setSecondTarget(int x, int y) {
		this.params[2] = ((short) x);
		this.params[3] = ((short) y);
	}

	public void setDest(int x, int y) {
		this.targetX = ((short) x);
		this.targetY = ((short) y);
	}

	/**
	 * Clamps the goal inside the map (1 to size - 1), reuses a pending request when there is one,
	 * and waits in phase 5 for the result. A refused request turns the order into a guard at the
	 * current spot.
	 */
	private void moveTo(int x, int y) {
		if (x >= TileMap.mapPixelWidth)
			x = TileMap.mapPixelWidth - 1;
		if (x <= 0)
			x = 1;
		if (y >= TileMap.mapPixelHeight)
			y = TileMap.mapPixelHeight - 1;
		if (y <= 0)
			y = 1;
		if (this.pathId != -1)
			this.pathId = PathFinder.updateRequest(this.pathId, this.posX, this.posY, x, y);
		else {
			this.pathId = PathFinder.requestPath(this.posX, this.posY, x, y);
		}
		if (this.pathId == -1) {
			setOrder(0, -1, -1, -1);
		} else
			setPhase(5);
	}

	/**
	 * Turns the turret one step per call toward the body direction, restarting turret animation 56
	 * + facing when the index changes.
	 */
	private void updateFacing() {
		if (this.animated)
			if (this.direction != this.facingOffset) {
				this.facingOffset = turnToward(this.direction, this.facingOffset);

				int base = 56;
				if (this.turretAnim != base + this.facingOffset)
					setTurretAnim(base + this.facingOffset);
			}
	}

	/**
	 * Fires if charged: attackCharge must exceed getMaxEnergy and is then set to -1, so the next
	 * update brings it to 0, the value at which updateAttack fires the first shot of types 3 and
	 * 4. The animation base is 64 by default and 16 for kinds 0, 2, 4, 5, 10, 12, 14 and 15.
	 * immediate records whether the shot started on the move, and flag 0x100 leaves the current
	 * animation untouched.
	 */
	public void tryAttack(boolean immediate) {
		if (this.attackCharge > getMaxEnergy()) {
			this.attackCharge = -1;

			int animBase = 64;

			switch (this.type2) {
			case 0:
			case 2:
			case 4:
			case 5:
			case 10:
			case 12:
			case 14:
			case 15:
				animBase = 16;
				break;
			// Type 6 against a unit that is not a leader, type 9 or type 4: with the chain already
			// applied (0x2) it uses animation 48. With a chain armed (0x1) and the target free, it
			// chains the target for 150000 / maxHealth ticks (300 ticks at maxHealth 500), links
			// the two ids, binds itself and starts the extra stat 7 cooldown. Any other case
			// disarms and fires plainly.
			case 6: {
				GameEntity target = World.findEntityById(this.targetId);
				if ((target.type == 5) && (((Unit) target).type2 != 11) && (((Unit) target).type2 != 12)
						&& (((Unit) target).type2 != 13) && (((Unit) target).type2 != 14)
						&& (((Unit) target).type2 != 9) && (((Unit) target).type2 != 4)) {
					if ((this.statusFlags & 0x2) != 0) {
						animBase = 48;
						break;
					}
					if (((this.statusFlags & 0x1) != 0) && (!((Unit) target).chained)) {
						animBase = 40;
						((Unit) target).chained = true;
						((Unit) target).chainTimer = (150000 / ((Unit) target).maxHealth);
						this.chainedAId = target.getPackedPosition();
						((Unit) target).chainedBId = getPackedPosition();
						this.bound = true;
						this.statusFlags |= 0x2;
						this.cooldown = World.getExtraStat(7, 2);
						break;
					}
				}
				this.statusFlags = 0;
				animBase = 16;
				break;
			}
			case 9:
				if (this.attackType == 10)
					animBase = 97;
				break;
			case 11:
			case 13:
				if (!hasDirectionalSprite()) {
					animBase = 16;
				}
				break;
			default:
				break;
			}
			this.moving = immediate;
			this.regenTicks = 0;

			if (hasDirectionalSprite()) {
				if ((this._flags & 0x100) == 0) {
					setTurretAnim(animBase + this.facingOffset);
				}
			} else if ((this._flags & 0x100) == 0) {
				setAnimation(animBase + this.dirOffset + this.direction);
			}

			spawnExplosion(1, 0, true, 0, 0, 0);

			setPhase(7);
		} else {
			this.pendingDir = -1;
		}
	}

	/**
	 * Returns 2 when blocked, 1 when the last waypoint is reached, otherwise 0; on reaching a
	 * waypoint with more left, it loads the next pair and keeps walking.
	 */
	public int stepToward(int speed) {
		int result = stepPath(speed);

		if (result == 2)
			return 2;
		if (result == 1) {
			this.waypointIndex -= 2;
			if (this.waypointIndex >= 0) {
				setTargetFromWaypoint(this.waypointIndex);
				return 0;
			}

			setMoveTarget(-1, -1);
			return 1;
		}

		return 0;
	}

	/**
	 * Moves toward params[0..1] by up to speed pixels, and not at all while moveDelay is positive.
	 * Collision above 4 counts as blocked, but a unit already standing on blocked ground may step
	 * onto a blocked goal. Within 4 pixels or one step it snaps to the goal; otherwise the longer
	 * axis moves speed pixels: dx 30, dy -10 and speed 6 give steps of 6 and -2.
	 */
	public int stepPath(int speed) {
		short tx = this.params[0];
		short ty = this.params[1];
		int dx = tx - this.posX;
		int dy = ty - this.posY;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int dist = absX + absY;
		int blocked = 0;
		if (this.moveDelay > 0) {
			return 0;
		}
		if (TileMap.getPixelCollision(this.posX, this.posY) > 4)
			blocked = 1;
		if (dist <= 4) {
			if ((blocked == 0) && (TileMap.getPixelCollision(tx, ty) > 4)) {
				return 2;
			}

			this.posX = tx;
			this.posY = ty;
			return 1;
		}

		this.direction = GameEntity.directionFromDelta(dx, dy);
		if (dist <= speed) {
			if ((blocked == 0) && (TileMap.getPixelCollision(tx, ty) > 4)) {
				return 2;
			}

			this.posX = tx;
			this.posY = ty;
			return 1;
		}

		int major = absX > absY ? absX : absY;
		int stepX = dx * speed / major;
		int stepY = dy * speed / major;
		this.posX += stepX;
		this.posY += stepY;
		return 0;
	}

	/**
	 * Returns false and steps away when another idle unit is closer than (radius + other radius)
	 * << 1 in Manhattan distance; the shift applies after the addition, so radii 5 and 8 give 26.
	 * The new spot lies that distance minus this radius away in one of 8 random directions,
	 * retried up to 30 times for open ground, and the move enters phase 1 without a path.
	 */
	public boolean checkSpacing() {
		for (int i1 = 0; i1 < 64; i1++) {
			GameEntity other;
			if ((World.entityActive[i1] == 1) && ((other = World.entities[i1]) != this) && (other.type == 5)
					&& (other.phase == 0)) {
				int radius2 = this.radius + ((Unit) other).radius << 1;
				if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) < radius2) {
					int tries = 0;
					int tries2 = 0;
					int count = 30;
					int nx;
					int ny;
					do {
						int dir = MathUtil.nextRandomBelow(64) & 0x7;
						nx = this.posX + MathUtil.dirX[dir] * (radius2 - this.radius);
						ny = this.posY + MathUtil.dirY[dir] * (radius2 - this.radius);
						count--;
					} while ((TileMap.getPixelCollision(nx, ny) > 4) && (count > 0));

					setMoveTarget(nx, ny);
					setPhase(1);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Decal frame in sprite 2 stamped on death, or -1 for types without one.
	 */
	public int getDeathEffect() {
		switch (this.type2) {
		case 1:
		case 2:
		case 8:
		case 15:
			return 8;
		case 3:
		case 4:
		case 9:
			return 9;
		default:
			return -1;
		}
	}

	public boolean isSmall() {
		return false;
	}

	/**
	 * Fog is cleared, in a circle of sightRange pixels, only for teams 0 and 3 and only while fog
	 * is enabled.
	 */
	void revealFog() {
		if ((!GameApp.fogEnabled) || ((this.team != 0) && (this.team != 3))) {
			return;
		}
		World.revealCirclePx(this.posX, this.posY, this.sightRange);
	}

	/**
	 * Enraged units become hidden after 16 idle ticks, through phase 10. Kinds 12 and 14 start
	 * channeling on their own after 15 idle ticks.
	 */
	private void updateIdle() {
		if ((this.enraged) && (this.channelTicks < 16)) {
			this.channelTicks += 1;
			if (this.channelTicks >= 16) {
				setPhase(10);
			}
		}
		updateFacing();
		this.timer += 1;
		this.idleTimer += 1;
		if ((this.idleTimer > 14) && ((this.type2 == 12) || (this.type2 == 14)) && (!this.channeling))
			toggleAbility(true);
	}

	/**
	 * Bound (chaining) units stay still. Turret units and leader kinds first turn one step toward
	 * the waypoint and do not move on a tick that leaves them misaligned; leaders also wait for a
	 * running turn animation. A step of speed * (moveDelayMax + 1) happens once every moveDelayMax
	 * + 1 ticks: speed 3 with moveDelayMax 2 moves 9 pixels every third tick. Slow halves the step
	 * and rally scales it.
	 */
	private void updateMove() {
		int moveFlag = 1;

		if (this.bound) {
			return;
		}

		if (this.animated) {
			int dxm = this.params[0] - this.posX;
			int dym = this.params[1] - this.posY;
			if (Math.abs(dxm) + Math.abs(dym) > 4) {
				byte want = GameEntity.directionFromDelta(dxm, dym);
				if (want != this.direction) {
					this.direction = turnToward(want, this.direction);
					setMoveAnim();
					if (want != this.direction)
						moveFlag = 0;
				}
			}
		}

		if ((this.type2 == 11) || (this.type2 == 12) || (this.type2 == 13)
				|| (this.type2 == 10) || (this.type2 == 14)) {
			int dxm = this.params[0] - this.posX;
			int dym = this.params[1] - this.posY;
			if (Math.abs(dxm) + Math.abs(dym) > 4) {
				byte want = GameEntity.directionFromDelta(dxm, dym);
				if (want != this.direction) {
					if ((this.animIndex + this.dirOffset >= 88) && (this.animIndex + this.dirOffset <= 95)
							&& (!isFinished())) {
						return;
					}
					this.direction = turnToward(want, this.direction);
					setTurnAnim();
					if (want != this.direction)
						moveFlag = 0;
				}
			}
		}

		if (moveFlag != 0) {
			revealFog();
			int posXLocal = this.posX;
			int posYLocal = this.posY;
			int step = this.speed * (this.moveDelayMax + 1);

			if (this.slowTicks > 0) {
				step = step * 50 / 100;
			}

			if (this.rallyTicks > 0) {
				step *= World.getPowerStat(13, 5);
			}

			if (this.moveDelay > 0)
				this.moveDelay -= 1;
			else {
				this.moveDelay = this.moveDelayMax;
			}

			// Arrival or blockage ends the move in idle; the area effect and zone update still run
			// for the last step.
			if (stepToward(step) != 0) {
				setPhase(0);
				applyAreaEffect();
				Grid.updateZones(this, posXLocal, posYLocal);
				return;
			}

			setMoveAnim();
			this.dustTicks += 1;
			int dummyCount = 0;
			int spriteSet;
			if (TileMap.tileBank == 30)
				spriteSet = 15;
			else {
				spriteSet = 14;
			}
			// Dust spawns at sprite spots 1/0 and 1/1 every fifth moving tick, for visible units
			// without flag 0x10, using effect set 15 on tile bank 30 and 14 otherwise.
			if ((this.dustTicks > 4) && (this.visible)) {
				this.dustTicks = 0;
				if ((this._flags & 0x10) == 0) {
					int[] spawnA = getSpriteFrame(1, 0);
					if (spawnA[2] > 0) {
						GameEntity y1 = World.allocateEntity(2);
						y1.initEffect(spawnA[0], spawnA[1], 28, spriteSet, 512, 2, -1, 0);
						y1.frameTimer = 8;
					}
					int[] spawnB = getSpriteFrame(1, 1);
					if (spawnB[2] > 0) {
						GameEntity y1 = World.allocateEntity(2);
						y1.initEffect(spawnB[0], spawnB[1], 28, spriteSet, 512, 2, -1, 0);
						y1.frameTimer = 8;
					}
				}
			}

			applyAreaEffect();
			Grid.updateZones(this, posXLocal, posYLocal);
		}
		if (this.rallyTicks > 0)
			return;
		// Firing on the move: a unit with canAttack and a target in range and line of sight turns
		// its turret toward the target, or checks its body direction, then fires with immediate
		// set once the body animation is finished. The line-of-sight width is 16 for fast units
		// and 10 otherwise, as in every range check in this class.
		if ((this.canAttack) && (this.targetId != -1)) {
			GameEntity y1 = World.findEntityById(this.targetId);
			if ((y1 == null) || (y1.getHealth() <= 0))
				return;
			int dxt = y1.posX - this.posX;
			int dyt = y1.posY - this.posY;
			int distT = Math.abs(dxt) + Math.abs(dyt);
			int range = 10;
			if (this.fast)
				range = 16;
			if ((distT <= this.attackRange) && (TileMap.hasLineOfSight(this, y1, range))) {
				byte want = GameEntity.directionFromDelta(dxt, dyt);
				// Type 6 never turns to aim while moving. Other non-directional units fire only if
				// their direction is within 2 steps of the wanted one, around the ring of 8.
				if (((want != this.direction) || ((hasDirectionalSprite()) && (want != this.facingOffset)))
						&& (this.type2 != 6)) {
					if (hasDirectionalSprite()) {
						this.facingOffset = turnToward(want, this.facingOffset);
						setMoveAnim();
					} else if (Math.min(Math.abs(this.direction - want), 8 - Math.abs(this.direction - want)) > 2)
						return;
				}
				if (isFinished())
					if (hasDirectionalSprite()) {
						if (this.facingOffset == want)
							tryAttack(true);
					} else
						tryAttack(true);
			} else if (moveFlag != 0)
				updateFacing();
		} else if (moveFlag != 0)
			updateFacing();
	}

	/**
	 * Phase 2 drops to idle when the target leaves range or sight; otherwise it turns one step
	 * toward the target per tick and calls tryAttack(false) once aligned. A lost target clears
	 * targetId, and a destroyed type-13 target switches the order to guard.
	 */
	private void updateChase() {
		GameEntity target = World.findEntityById(this.targetId);
		if ((target != null) && (target.getHealth() > 0)) {
			int dxc = target.posX - this.posX;
			int dyc = target.posY - this.posY;
			int range = 10;
			if (this.fast)
				range = 16;
			if ((Math.abs(dxc) + Math.abs(dyc) > this.attackRange) || (!TileMap.hasLineOfSight(this, target, range))) {
				setPhase(0);

				return;
			}

			byte want = GameEntity.directionFromDelta(dxc, dyc);
			if ((want != this.direction) || ((hasDirectionalSprite()) && (want != this.facingOffset))) {
				if (hasDirectionalSprite())
					this.facingOffset = turnToward(want, this.facingOffset);
				else {
					this.direction = turnToward(want, this.direction);
				}
				setAimAnim();
			}
			if (hasDirectionalSprite()) {
				if (this.facingOffset == want)
					tryAttack(false);
			} else if (this.direction == want)
				tryAttack(false);
		} else {
			this.targetId = -1;
			if ((target != null) && (target.type == 13) && (target.getHealth() <= 0))
				setOrder(1, -1, -1, -1);
			else
				setPhase(0);
		}
	}

	/**
	 * A crushed unit stamps a decal on frame 1, facing the opposite direction: direction 6 gives
	 * 10, wrapped to 2, so sprite frame 14. Removal starts once the body animation is done, and
	 * for turret units also the turret animation.
	 */
	private void updateCast() {
		if ((this.crushed) && (this.frameIndex == 1)) {
			int dirIdx = this.direction + 4;
			if (dirIdx > 7) {
				dirIdx = dirIdx - 7 - 1;
			}
			int spriteId = 12 + dirIdx;
			World.addMapObject(this.posX, this.posY, 2, spriteId, 0, 1);
			SpriteLoader.sprites[2].renderToBuffer(spriteId, this.posX, this.posY, 0);
			TileMap.markDirty(Sprite.bounds);
		}

		if ((isFinished()) && ((!this.animated) || (this.animated) && (isAnimDone()))) {
			setPhase(4);
		}
	}

	/**
	 * Removes the unit once its animation is finished and the timer has run below 0. The player's
	 * leader also clears HUD bit 0x2 and bar 0, and switches HUD mode 2 to mode 1.
	 */
	private void updateRespawn() {
		this.timer -= 1;
		if ((isFinished()) && (this.timer < 0)) {
			if ((this.team == 0) && (World.leaders[0] == this)) {
				HudRenderer.enabledMask &= -3;
				HudRenderer.barValues[0] = 0;
				HudRenderer.rebuildSlotMasks();
				if (HudRenderer.currentMode == 2)
					HudRenderer.setState(1, true);
			}
			World.removeEntity(this);
		}
	}

	/**
	 * Polls the path request. State 2 copies the path and starts walking at the returned pair; an
	 * empty path returns to idle; state -1 gives up with a guard order; any other state keeps
	 * waiting.
	 */
	private void updatePathing() {
		int st = PathFinder.getState(this.pathId);

		if (st == 2) {
			this.waypointIndex = PathFinder.copyPath(this.pathId, this.waypoints);
			this.pathId = -1;

			if (this.waypointIndex >= 0) {
				setTargetFromWaypoint(this.waypointIndex);
				setPhase(1);
			} else {
				setPhase(0);
			}
		} else if (st == -1)
			setOrder(1, -1, -1, -1);
	}

	/**
	 * Ability 12: a charged passive makes the next shot attack type 5 and spends the charge;
	 * otherwise the shot uses type 0.
	 */
	public void applyPassiveBoost() {
		if (this.passiveReady) {
			this.passiveReady = false;
			this.abilityValue = 0;
			this.attackType = 5;
		} else {
			this.attackType = 0;
		}
	}

	/**
	 * Ability 18: a charged passive poisons a unit target and restarts its poison count.
	 */
	public void applyPassivePoison(GameEntity y1) {
		if ((this.passiveReady) && (y1.type == 5)) {
			World.showPopupFull(47, 0, this.posX, this.posY, 40, 92, 33, getPackedPosition());
			this.passiveReady = false;
			this.abilityValue = 0;
			((Unit) y1).poisoned = true;
			((Unit) y1).poisonTicks = 0;
			SharedState.logValue(new StringBuffer().append("Passive ability for scorpion interval: ")
					.append(this.abilityInterval).toString());
		}
	}

	/**
	 * Ability 15: a charged passive against a target whose armour class (type stat 7) is 1 uses
	 * attack type 1; any other shot uses attack type 4.
	 */
	public void applyPassiveArmor() {
		SharedState.logValue(new StringBuffer().append("Mammoth passive ability _bIsPassiveAbilityActivated = ")
				.append(this.passiveReady).toString());
		if (World.findEntityById(this.targetId).type != 5)
			return;
		Unit k1 = (Unit) World.findEntityById(this.targetId);
		if ((this.passiveReady) && (World.getUnitStat(k1.type2, 7) == 1)) {
			World.showPopupFull(49, 0, this.posX, this.posY, 40, 81, 33, getPackedPosition());
			this.passiveReady = false;
			this.abilityValue = 0;
			this.attackType = 1;
		} else {
			this.attackType = 4;
		}
	}

	/**
	 * Ability 19: only a hidden unit (channelTicks 16 or more) spends the charge, setting
	 * passiveBurst for this shot.
	 */
	public void applyPassiveAmbush() {
		if ((this.passiveReady) && (this.channelTicks >= 16)) {
			World.showPopupFull(48, 0, this.posX, this.posY, 40, 89, 33, getPackedPosition());
			this.passiveBurst = true;
			this.passiveReady = false;
			this.abilityValue = 0;
		} else {
			this.passiveBurst = false;
		}
	}

	/**
	 * Dispatches on abilityId to the methods that read or spend passiveReady, which updateAuras
	 * charges.
	 */
	public void applyPassive(GameEntity target) {
		if (this.abilityId != -1)
			switch (this.abilityId) {
			case 12:
				applyPassiveBoost();
				break;
			case 15:
				applyPassiveArmor();
				break;
			case 18:
				applyPassivePoison(target);
				break;
			case 19:
				applyPassiveAmbush();
				break;
			default:
				break;
			}
	}

	/**
	 * Sets auraA when an allied type 2 is active within range 110, and auraB for an allied type 4.
	 * Each is gated by a hint bit (0x4000, 0x10000) from World.hintMask for team 0 or
	 * World.hintState otherwise, and a popup shows only when an aura is gained. The method then
	 * charges the passive ability, for teams 0 and 1 only, when its bit is set.
	 */
	public void updateAuras() {
		int flags = this.team == 0 ? World.hintMask : World.hintState;
		int aCount = 0;
		int bCount = 0;
		int unused = -1;
		for (int i5 = 0; i5 < 64; i5++) {
			Unit k1 = (Unit) World.entities[i5];
			if (((flags & 0x4000) != 0) && (this.type2 != 2) && (World.entityActive[i5] == 1) && (k1.type2 == 2)
					&& (k1.team == this.team) && (isWithinRange(k1, 110))) {
				if (!this.auraA) {
					World.showPopup(-1, 0, this.posX, this.posY, 40, 80, 33);
				}
				this.auraA = true;
				aCount = 1;
			}
			if (((flags & 0x10000) != 0) && (this.type2 != 4) && (World.entityActive[i5] == 1) && (k1.type2 == 4)
					&& (k1.team == this.team) && (isWithinRange(k1, 110))) {
				if (!this.auraB) {
					World.showPopup(-1, 0, this.posX, this.posY, 40, 82, 33);
				}
				this.auraB = true;
				bCount = 1;
			}
		}
		if (aCount == 0)
			this.auraA = false;
		if (bCount == 0)
			this.auraB = false;
		switch (this.team) {
		case 0:
			if (((World.hintMask & 1 << this.abilityId) == 0) && (this.id != unsetId))
				return;
			break;
		case 1:
			if ((World.hintState & 1 << this.abilityId) == 0)
				return;
			break;
		default:
			return;
		}
		// After abilityInterval ticks the passive is ready. Ability 13 heals at once instead, but
		// only while the heal fits under maxHealth (health < maxHealth - heal); otherwise it stays
		// fully charged until it fits.
		if ((this.abilityId != -1) && (!this.passiveReady)) {
			if (this.abilityValue >= this.abilityInterval) {
				switch (this.abilityId) {
				case 12:
					this.passiveReady = true;
					break;
				case 13: {
					int heal = World.getExtraStat(this.abilityId, 5);
					if (this.health < this.maxHealth - heal) {
						this.health = ((short) (this.health + heal));
						World.showPopupFull(47, 0, this.posX, this.posY, 40, 78, 33, getPackedPosition());
						this.passiveReady = false;
						this.abilityValue = 0;
					}
					break;
				}
				case 15:
					this.passiveReady = true;
					break;
				case 18:
					this.passiveReady = true;
					break;
				case 19:
					this.passiveReady = true;
					break;
				case 20:
					this.passiveReady = true;
					break;
				default:
					break;
				}
			} else
				this.abilityValue += 1;
		}
	}

	/**
	 * Phase 7. A shot started on the move keeps walking at speed, halved when slowed. Types 3 and
	 * 4 fire twice, timed by attackCharge counting up from 0 after tryAttack: type 3 at 0 and 2
	 * from spots 4/0 and 4/1, type 4 at 0 and 5 with half power from a random spot. Other types
	 * fire when the current frame equals type stat 21 (6 for attack type 10); types 2 and 15 fire
	 * from spots 0/0 and 0/1 together. Power is multiplied by buffAmount while a buff runs.
	 */
	public void updateAttack() {
		if (this.moving) {
			revealFog();

			int posXLocal = this.posX;
			int posYLocal = this.posY;

			int stepLocal = this.speed;
			if (this.slowTicks > 0)
				stepLocal = this.speed * 50 / 100;
			if (stepToward(stepLocal) != 0) {
				this.moving = false;
			}

			applyAreaEffect();
			Grid.updateZones(this, posXLocal, posYLocal);
		}
		int moveCount = 0;
		if (this.type2 == 3) {
			if ((this.attackCharge == 2) || (this.attackCharge == 0)) {
				int animBase = 64;
				if ((this.turretAnim != animBase + this.facingOffset) && ((this._flags & 0x100) == 0)) {
					setTurretAnim(animBase + this.facingOffset);
				}
				attackAt(this.team, getAnimGroup(), this.attackType, this.attackPower
						* (this.buffTicks > -1 ? this.buffAmount : 1), this.targetId,
						getSpriteFrame(4, this.attackCharge == 2 ? 1 : 0));
				if (this.attackCharge == 2)
					moveCount = 1;
			}
		} else if (this.type2 == 4) {
			if ((this.attackCharge == 5) || (this.attackCharge == 0)) {
				int animBase = 16;
				if ((this.animIndex != animBase + this.direction) && ((this._flags & 0x100) == 0)) {
					setAnimation(animBase + this.direction);
				}
				attackAt(this.team, getAnimGroup(), this.attackType, this.attackPower
						* (this.buffTicks > -1 ? this.buffAmount : 1) >> 1, this.targetId,
						getSpriteFrame(0, MathUtil.nextRandomBelow(2)));
				if (this.attackCharge == 5)
					moveCount = 1;
			}
		} else if ((this.type2 != 2) && (this.type2 != 15)) {
			int dIdx = World.getUnitStat(this.type2, 21);
			if (this.attackType == 10)
				dIdx = 6;
			if (hasDirectionalSprite()) {
				if (dIdx < 0)
					dIdx = 0;
				if (this.turretFrame == dIdx) {
					attackAt(this.team, getAnimGroup(), this.attackType, this.attackPower
							* (this.buffTicks > -1 ? this.buffAmount : 1), this.targetId,
							getSpriteFrame(4, 0));
				}
			} else {
				if (dIdx < 0) {
					dIdx = 0;
				}
				if (this.frameIndex == dIdx) {
					attackAt(this.team, getAnimGroup(), this.attackType, this.attackPower
							* (this.buffTicks > -1 ? this.buffAmount : 1), this.targetId,
							getSpriteFrame(0, 0));
				}
			}

			if (((isFinished()) && (!hasDirectionalSprite())) || ((isAnimDone()) && (hasDirectionalSprite()))) {
				moveCount = 1;
			}
		} else {
			int dIdx = World.getUnitStat(this.type2, 21);
			if (dIdx < 0)
				dIdx = 0;
			if (this.frameIndex == dIdx) {
				attackAt(this.team, getAnimGroup(), this.attackType, this.attackPower
						* (this.buffTicks > -1 ? this.buffAmount : 1), this.targetId, getSpriteFrame(0, 0));
				attackAt(this.team, getAnimGroup(), this.attackType, this.attackPower
						* (this.buffTicks > -1 ? this.buffAmount : 1), this.targetId, getSpriteFrame(0, 1));
			}
			if (isFinished()) {
				moveCount = 1;
			}
		}

		// When done, the unit returns to walking if it fired on the move and to aiming otherwise,
		// with attackCharge carried over unchanged.
		if (moveCount != 0) {
			short savedCharge = this.attackCharge;
			if (this.moving)
				setPhase(1);
			else
				setPhase(2);
			this.attackCharge = ((short) savedCharge);
		}
	}

	/**
	 * Attack-move. Reaching the end of the path (idle, no waypoints) turns into a guard at that
	 * spot once spacing is clear, and ends a rally. Idle with waypoints left means a blocked step,
	 * so it re-paths to waypoints[0..1], the final point. While moving it scans every 2 ticks
	 * within the smaller of attack and sight range and switches to any new target, which
	 * updateMove then fires at.
	 */
	private void orderAttackMove() {
		if (this.phase == 5) {
			return;
		}
		if (this.phase == 0) {
			if (this.waypointIndex < 0) {
				if (checkSpacing()) {
					setOrder(1, -1, -1, -1);
				}
				if (this.rallyTicks > 0)
					this.rallyTicks = 0;
			} else {
				moveTo((this.waypoints[0] & 0xFF) * 8 + 4, (this.waypoints[1] & 0xFF) * 8 + 4);
			}
		} else if (this.canAttack) {
			this.waitTicks -= 1;
			if (this.waitTicks <= 0) {
				this.waitTicks = 2;
				int range = 10;
				if (this.fast)
					range = 16;
				int searchRange = this.attackRange > this.sightRange ? this.sightRange : this.attackRange;

				if ((this._flags & 0x4000) == 0) {
					GameEntity target = findTarget(this.team, searchRange, this.attackRange, this.type2, range, false);
					if ((target != null) && (this.targetId != target.getPackedPosition())) {
						this.targetId = target.getPackedPosition();
						this.hasTarget = false;
					}
				}
			}
		}
	}

	/**
	 * Attack a chosen unit. A same-team type-6 target (Unit2) is dropped. In range with line of
	 * sight the unit aims; in range without it, or when idle, it paths toward the target.
	 */
	private void orderAttackTarget() {
		if (this.targetId == -1) {
			if ((this.phase == 0) && (checkSpacing()))
				setOrder(0, -1, -1, -1);
			this.hasTarget = false;
			return;
		}
		GameEntity y1 = World.findEntityById(this.targetId);
		if ((y1 == null) || (y1.getHealth() <= 0) || ((this._flags & 0x4000) != 0)) {
			this.targetId = -1;
			if ((y1 != null) && (y1.type == 13) && (y1.getHealth() <= 0))
				setOrder(1, -1, -1, -1);
			else
				setPhase(0);
			this.hasTarget = false;
			return;
		}
		if ((y1.type == 6) && (((Unit2) y1).team == this.team)) {
			this.targetId = -1;
			setPhase(0);
			this.hasTarget = false;
		} else if ((this.phase != 2) && (this.phase != 7)
				&& (Math.abs(y1.posX - this.posX) + Math.abs(y1.posY - this.posY) <= this.attackRange)) {
			int range = 10;
			if (this.fast)
				range = 16;
			if (TileMap.hasLineOfSight(this, y1, range)) {
				setPhase(2);
			} else if ((this.phase != 5) && (this.phase != 1)) {
				moveTo(y1.posX, y1.posY);
			}
		} else if (this.phase == 0) {
			moveTo(y1.posX, y1.posY);
		} else if (this.phase == 1) {
			int rangeX = this.posX - y1.posX;
			int rangeY = this.posY - y1.posY;
			// The end of the current path is found by stepping down the waypoints to the lowest
			// pair. If that end lies more than 24 + MathUtil.nextRandomBelow(24) from the target,
			// going idle makes the next tick request a fresh path.
			if (Math.abs(rangeX) + Math.abs(rangeY) < this.sightRange) {
				// distance from the target to the end of the current path
				int sx = this.params[0] - y1.posX;
				int sy = this.params[1] - y1.posY;
				int wp = this.waypointIndex;
				while (wp >= 0) {
					wp -= 2;
					if (wp >= 0) {
						sx = (this.waypoints[wp] & 0xFF) * 8 + 4 - y1.posX;
						sy = (this.waypoints[(wp + 1)] & 0xFF) * 8 + 4 - y1.posY;
					}

				}

				if (Math.abs(sx) + Math.abs(sy) > 24 + MathUtil.nextRandomBelow(24))
					setPhase(0);
			}
		}
	}

	/**
	 * Hunt. A target is dropped when the walk strays more than chaseRange from params[2..3], where
	 * the target was seen, or when it dies; both cases wait 6 ticks before searching again.
	 * Without a target the unit behaves like attack-move. allowSearch (order 10) is passed to
	 * findTarget, and a new target stores its position in params[2..3].
	 */
	private void orderHunt(boolean allowSearch) {
		if (this.phase == 5) {
			return;
		}
		if (this.targetId != -1) {
			if ((this.phase == 1) && (Math.abs(this.params[2] - this.posX)
					+ Math.abs(this.params[3] - this.posY) > this.chaseRange)) {
				this.targetId = -1;
				this.waitTicks = 6;
				setPhase(0);
				return;
			}
			GameEntity y1 = World.findEntityById(this.targetId);
			if ((y1 == null) || (y1.getHealth() <= 0)) {
				this.targetId = -1;
				setPhase(0);
				this.waitTicks = 6;
				return;
			}
			if ((this.phase != 2)
					&& (this.phase != 7)
					&& (Math.abs(y1.posX - this.posX) + Math.abs(y1.posY
							- this.posY) <= this.attackRange)) {
				int range = 10;
				if (this.fast)
					range = 16;
				if (TileMap.hasLineOfSight(this, y1, range)) {
					setPhase(2);
				} else if ((this.phase != 5) && (this.phase != 1)) {
					moveTo(y1.posX, y1.posY);
				}
			} else if (this.phase == 0) {
				moveTo(y1.posX, y1.posY);
			}
		} else if (this.phase == 0) {
			if (this.waypointIndex < 0) {
				if (checkSpacing()) {
					setOrder(1, -1, -1, -1);
				}
			} else {
				moveTo((this.waypoints[0] & 0xFF) * 8 + 4, (this.waypoints[1] & 0xFF) * 8 + 4);
			}
		} else {
			this.waitTicks -= 1;
			if (this.waitTicks <= 0) {
				this.waitTicks = 2;
				int range = 10;
				if (this.fast)
					range = 16;
				int searchRange = this.attackRange > this.sightRange ? this.sightRange : this.attackRange;

				if ((this._flags & 0x4000) == 0) {
					GameEntity y1 = findTarget(this.team, searchRange, this.attackRange, this.type2, range,
							allowSearch);
					if ((y1 != null) && (this.targetId != y1.getPackedPosition())) {
						this.targetId = y1.getPackedPosition();
						this.hasTarget = false;
						setSecondTarget(y1.posX, y1.posY);
					}
				}
			}
		}
	}

	/**
	 * Guard around params[2..3], set by stopOrder. Chasing beyond chaseRange from home drops the
	 * target, and an idle unit more than half chaseRange away walks home once waitTicks is 4 or
	 * less. The search radius shrinks with distance from home: sightRange 120 at 40 pixels away
	 * searches 80. A channeling leader with a target in range leaves the channel instead of
	 * aiming.
	 */
	private void orderGuard() {
		if (this.targetId != -1) {
			if ((this.phase == 1) && (Math.abs(this.params[2] - this.posX)
					+ Math.abs(this.params[3] - this.posY) > this.chaseRange)) {
				this.targetId = -1;
				this.waitTicks = 6;
				setPhase(0);
				return;
			}
			GameEntity y1 = World.findEntityById(this.targetId);
			if ((y1 == null) || (y1.getHealth() <= 0)) {
				this.targetId = -1;
				setPhase(0);
				this.waitTicks = 6;
				return;
			}
			if ((this.phase != 2)
					&& (this.phase != 7)
					&& (Math.abs(y1.posX - this.posX) + Math.abs(y1.posY
							- this.posY) <= this.attackRange)) {
				int range = 10;
				if (this.fast)
					range = 16;
				if (TileMap.hasLineOfSight(this, y1, range)) {
					if (this.channeling) {
						toggleAbility(false);
					} else if ((this.phase != 9) && (this.phase != 8))
						setPhase(2);
				} else if ((this.phase != 5) && (this.phase != 1)) {
					moveTo(y1.posX, y1.posY);
				}
			} else if (this.phase == 0) {
				moveTo(y1.posX, y1.posY);
			}
		} else if ((this.phase == 0)
				&& (Math.abs(this.posX - this.params[2]) + Math.abs(this.posY - this.params[3]) > this.chaseRange >> 1)
				&& (this.waitTicks <= 4)) {
			moveTo(this.params[2], this.params[3]);
		}

		this.waitTicks -= 1;
		if (this.waitTicks <= 0) {
			this.waitTicks = 2;
			int range = 10;
			if (this.fast)
				range = 16;
			if ((this._flags & 0x4000) == 0) {
				int searchRange = this.sightRange
						- (Math.abs(this.params[2] - this.posX) + Math.abs(this.params[3] - this.posY));
				GameEntity y1 = findTarget(this.team, searchRange, this.attackRange, this.type2, range, false);
				if (y1 != null) {
					this.targetId = y1.getPackedPosition();
				}
			}
		}
	}

	/**
	 * Hold never paths: it only attacks a target already in range with line of sight, searching
	 * the full sightRange every 2 ticks.
	 */
	private void orderHold() {
		if (this.targetId != -1) {
			GameEntity y1 = World.findEntityById(this.targetId);
			if ((y1 == null) || (y1.getHealth() <= 0)) {
				this.targetId = -1;
				setPhase(0);
				this.waitTicks = 6;
				return;
			}
			if ((this.phase != 2)
					&& (this.phase != 7)
					&& (Math.abs(y1.posX - this.posX) + Math.abs(y1.posY
							- this.posY) <= this.attackRange)) {
				int range = 10;
				if (this.fast)
					range = 16;
				if (TileMap.hasLineOfSight(this, y1, range)) {
					if (this.channeling) {
						toggleAbility(false);
					} else if ((this.phase != 9) && (this.phase != 8))
						setPhase(2);
					return;
				}
			}
		}

		this.waitTicks -= 1;
		if (this.waitTicks <= 0) {
			this.waitTicks = 2;
			int range = 10;
			if (this.fast)
				range = 16;
			if ((this._flags & 0x4000) == 0) {
				GameEntity y1 = findTarget(this.team, this.sightRange, this.attackRange, this.type2, range, false);
				if (y1 != null) {
					this.targetId = y1.getPackedPosition();
				}
			}
		}
	}

	/**
	 * Keeps the order while the target entity exists, and falls back to guard once it is gone, the
	 * unit is idle and spacing is clear.
	 */
	private void orderFollow() {
		if (World.findEntityById(this.targetId) == null) {
			this.targetId = -1;
			if ((this.phase == 0) && (checkSpacing())) {
				setOrder(0, -1, -1, -1);
			}
			return;
		}

		byte type = this.type2;
	}

	/**
	 * Patrol between Grid markers. At a node, idle with the path done, the unit spends castCount
	 * idle ticks searching for and attacking targets in range. It then issues order 8 for the next
	 * node id at record +3, or guard when the marker is missing. Idle with waypoints left, it
	 * re-paths to the final point; while walking, it attacks targets in range and otherwise keeps
	 * searching.
	 */
	private void orderPatrol() {
		if (this.phase == 5)
			return;
		if (this.phase == 0) {
			if (this.waypointIndex < 0) {
				if (this.castCount > 0) {
					this.castCount -= 1;
					if (this.targetId != -1) {
						GameEntity target = World.findEntityById(this.targetId);
						if ((target == null) || (target.getHealth() <= 0)) {
							this.targetId = -1;
							this.waitTicks = 6;
							return;
						}
						if ((this.phase != 2)
								&& (this.phase != 7)
								&& (Math.abs(target.posX - this.posX) + Math.abs(target.posY
										- this.posY) <= this.attackRange)) {
							int range = 10;
							if (this.fast)
								range = 16;
							if (TileMap.hasLineOfSight(this, target, range))
								setPhase(2);
							else
								this.targetId = -1;
						} else {
							this.targetId = -1;
						}
					} else {
						this.waitTicks -= 1;
						if (this.waitTicks <= 0) {
							this.waitTicks = 2;
							int range = 10;
							if (this.fast)
								range = 16;
							if ((this._flags & 0x4000) == 0) {
								GameEntity target = findTarget(this.team, this.sightRange, this.attackRange, this.type2,
										range, false);
								if (target != null) {
									this.targetId = target.getPackedPosition();
								}
							}
						}
					}
				} else {
					int slotPos = Grid.findMarker(this.slotIndex);
					if (slotPos >= 0) {
						int nextSlot = Grid.markerData[(slotPos + 3)] & 0xFFFF;
						if (nextSlot >= 0)
							setOrder(8, nextSlot, -1, -1);
						else
							setOrder(1, -1, -1, -1);
					} else {
						setOrder(1, -1, -1, -1);
					}
				}
			} else {
				SharedState.logValue("  we must have bumped in a new collision ");
				moveTo((this.waypoints[0] & 0xFF) * 8 + 4, (this.waypoints[1] & 0xFF) * 8 + 4);
			}
		} else if (this.targetId != -1) {
			GameEntity target = World.findEntityById(this.targetId);
			if ((target == null) || (target.getHealth() <= 0)) {
				this.targetId = -1;
				this.waitTicks = 6;
				return;
			}
			if ((this.phase != 2)
					&& (this.phase != 7)
					&& (Math.abs(target.posX - this.posX) + Math.abs(target.posY
							- this.posY) <= this.attackRange)) {
				int range = 10;
				if (this.fast)
					range = 16;
				if (TileMap.hasLineOfSight(this, target, range))
					setPhase(2);
				else
					this.targetId = -1;
			} else {
				this.waitTicks -= 1;
				if (this.waitTicks <= 0) {
					this.waitTicks = 2;
					int range = 10;
					if (this.fast)
						range = 16;
					int searchRange = this.attackRange > this.sightRange ? this.sightRange : this.attackRange;

					if ((this._flags & 0x4000) == 0) {
						GameEntity y2 = findTarget(this.team, searchRange, this.attackRange, this.type2, range, false);
						if ((y2 != null) && (this.targetId != y2.getPackedPosition()))
							this.targetId = y2.getPackedPosition();
					}
				}
			}
		} else {
			this.waitTicks -= 1;
			if (this.waitTicks <= 0) {
				this.waitTicks = 2;
				int range = 10;
				if (this.fast)
					range = 16;
				if ((this._flags & 0x4000) == 0) {
					GameEntity target = findTarget(this.team, this.sightRange, this.attackRange, this.type2, range, false);
					if (target != null)
						this.targetId = target.getPackedPosition();
				}
			}
		}
	}

	/**
	 * Leaving guard clears the home point, and a dying unit (order 5) ignores every new order.
	 * Orders without a case, including 0, become guard through stopOrder. Order 3 without a unit
	 * id becomes a hunt (9) to the given point.
	 */
	public void setOrder(int order, int i1, int i2, int i3) {
		switch (this.orderType) {
		case 1:
			setSecondTarget(-1, -1);
			break;
		case 5:
			return;
		default:
			break;
		}

		this.targetX = -1;
		this.targetY = -1;
		this.orderType = order;

		switch (order) {
		case 2:
			if (this.channeling) {
				toggleAbility(false);
				setDest(i2, i3);
			}
			moveToPoint(i2, i3);
			break;
		case 3:
			if (this.channeling)
				toggleAbility(false);
			if (i1 != -1)
				orderAttackUnit(i1, i2, i3);
			else
				setOrder(9, i1, i2, i3);
			break;
		case 5:
			this.targetId = -1;
			setPhase(3);
			break;
		case 6:
			orderFollowUnit(i1);
			break;
		case 8:
			orderUseNode(i1);
			break;
		case 9:
		case 10:
			orderMove(i2, i3);
			break;
		case 11:
			stopOrder();
			break;
		default:
			this.orderType = 1;
			stopOrder();
			break;
		}
	}

	/**
	 * Guard in place: clears target and path, goes idle and stores the current position as home.
	 */
	private void stopOrder() {
		if (this.health <= 0)
			return;
		this.targetId = -1;
		this.waitTicks = 0;
		this.waypointIndex = -1;
		setPhase(0);
		setSecondTarget(this.posX, this.posY);
	}

	/**
	 * Drops any target and requests a path; dead units ignore it.
	 */
	private void moveToPoint(int x, int y) {
		if (this.health <= 0) {
			return;
		}
		this.targetId = -1;
		this.waitTicks = 0;
		moveTo(x, y);
	}

	private void orderAttackUnit(int unitId, int i1, int i2) {
		if (this.health <= 0) {
			return;
		}
		int range = 10;
		if (this.fast)
			range = 16;
		GameEntity y1 = World.findEntityById(unitId);
		if (y1 == null) {
			setOrder(0, -1, -1, -1);
			return;
		}
		// For an invalid target the unit moves to the given point instead, or guards when no
		// point is given, unless the target is type 13 and its params[3] is not positive.
		if (!GameEntity.canAttack(y1, this)) {
			if ((y1.type != 13) || (y1.params[3] > 0))
				setOrder(((i1 == -1) && (i2 == -1)) ? 0 : 2, -1, i1, i2);
			return;
		}
		this.targetId = unitId;
		if ((Math.abs(y1.posX - this.posX) + Math.abs(y1.posY - this.posY) <= this.attackRange)
				&& (TileMap.hasLineOfSight(this, y1, range))) {
			setPhase(2);
		} else {
			if ((i1 == -1) && (i2 == -1)) {
				i1 = y1.posX;
				i2 = y1.posY;
			}

			moveTo(i1, i2);
		}
	}

	/**
	 * Channeling leaders ignore it, and a point with both coordinates negative becomes guard.
	 */
	private void orderMove(int i1, int i2) {
		if (this.health <= 0) {
			return;
		}
		if (this.channeling)
			return;
		if ((i1 < 0) && (i2 < 0)) {
			setOrder(0, -1, -1, -1);
			return;
		}
		moveTo(i1, i2);
	}

	/**
	 * Stores the unit to follow, or guards when it does not exist.
	 */
	private void orderFollowUnit(int unitId) {
		if (this.health <= 0) {
			return;
		}
		if (World.findEntityById(unitId) == null) {
			setOrder(0, -1, -1, -1);
			return;
		}
		this.targetId = unitId;
		byte type = this.type2;
	}

	/**
	 * slotIndex is stored before the marker check, so orderPatrol can look the node up again when
	 * the walk ends.
	 */
	private void orderUseNode(int slot) {
		if (this.health <= 0) {
			return;
		}
		if (this.channeling)
			return;
		this.targetId = -1;
		this.waitTicks = 0;
		int slotPos = Grid.findMarker(slot);
		this.slotIndex = slot;
		if (slotPos < 0) {
			setOrder(0, -1, -1, -1);
			return;
		}
		// Node records in Grid.markerData are unsigned 16-bit values: +1 x, +2 y, +3 next node, +4
		// the number of idle ticks spent at the node scanning for targets.
		this.castCount = (Grid.markerData[(slotPos + 4)] & 0xFFFF);

		moveTo(Grid.markerData[(slotPos + 1)] & 0xFFFF, Grid.markerData[(slotPos + 2)] & 0xFFFF);
	}

	/**
	 * Animation indexes are a base plus a direction 0 to 7, plus dirOffset for some kinds. The
	 * bases used here are 0 idle, 8 move, 16 fire, 24 dying, 32 death, 88 turn and 96/97 channel,
	 * and for turrets 40 aim, 56 move, 64 fire, 72 dying and 80 death. Flag 0x100 leaves every
	 * animation as it is, and an idle channeling unit keeps its channel pose.
	 */
	private void setIdleAnim() {
		if ((this._flags & 0x100) != 0)
			return;
		if (this.channeling)
			return;
		this._flags &= -2049;
		this.turretFlags &= -2049;

		switch (this.type2) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 15:
			setAnimation(0 + this.direction);
			break;
		case 1:
		case 3:
		case 8:
		case 9:
			setAnimation(0 + this.direction);
			setTurretAnim(40 + this.facingOffset);
			break;
		// Type 6 idles in animation 56 while a chain shot is armed against a unit target.
		case 6: {
			GameEntity target = World.findEntityById(this.targetId);
			if ((target != null) && ((this.statusFlags & 0x1) != 0) && (target.type == 5))
				setAnimation(56 + this.direction);
			else
				setAnimation(0 + this.direction);
			break;
		}
		// A hidden type 7 idles in animation 96.
		case 7:
			if (this.channelTicks >= 16)
				setAnimation(96 + this.direction);
			else
				setAnimation(0 + this.direction);
			setTurretAnim(40 + this.facingOffset);
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			setAnimation(0 + this.dirOffset + this.direction);
			break;
		default:
			break;
		}

		if (this.animated)
			switch (this.type2) {
			case 11:
			case 13:
				setTurretAnim(40 + this.facingOffset);
				break;
			default:
				break;
			}
	}

	/**
	 * Restarts the body animation only when the index changes, so a walking unit does not restart
	 * its cycle every tick.
	 */
	private void setMoveAnim() {
		if ((this._flags & 0x100) != 0)
			return;
		this._flags &= -2049;
		this.turretFlags &= -2049;
		int baseUnused = 0;
		int baseB = 0;
		int baseA;
		switch (this.type2) {
		case 0:
		case 2:
		case 15:
			baseA = 8;
			break;
		case 7:
			if (this.channelTicks >= 16)
				baseA = 96;
			else {
				baseA = 8;
			}
			baseB = 56;
			break;
		default:
			baseA = 8;
			baseB = 56;
			break;
		}

		if (this.animIndex != baseA + this.dirOffset + this.direction)
			setAnimation(baseA + this.dirOffset + this.direction);
		if ((this.animated) && (this.turretAnim != baseB + this.facingOffset))
			setTurretAnim(baseB + this.facingOffset);
		updateBounds();
	}

	/**
	 * Turn animation 88 plus direction; updateMove waits for it to finish before the next turn.
	 */
	private void setTurnAnim() {
		if ((this._flags & 0x100) != 0)
			return;
		this._flags &= -2049;
		this.turretFlags &= -2049;
		int baseA = 0;
		int baseB = 0;
		switch (this.type2) {
		default:
			int animA = 88;
			int animB = 56;
			if (this.animIndex != animA + this.dirOffset + this.direction)
				setAnimation(animA + this.dirOffset + this.direction);
			if ((this.animated) && (this.turretAnim != animB + this.facingOffset))
				setTurretAnim(animB + this.facingOffset);
			updateBounds();
		}
	}

	/**
	 * Aim pose: units that aim with the turret set the turret to base + facing, and others set the
	 * body to base + dirOffset + direction.
	 */
	private void setAimAnim() {
		if ((this._flags & 0x100) != 0)
			return;
		int baseA = 0;
		switch (this.type2) {
		case 0:
		case 2:
		case 15:
			baseA = 0;
			break;
		case 1:
		case 3:
		case 7:
		case 8:
		case 9:
			baseA = 40;
			break;
		case 4:
		case 5:
		case 6:
			baseA = 0;
			break;
		case 10:
		case 12:
		case 14:
			baseA = 0;
			break;
		case 11:
		case 13:
			if (hasDirectionalSprite()) {
				baseA = 40;
			}
			break;
		default:
			break;
		}

		if (hasDirectionalSprite()) {
			if (this.turretAnim != baseA + this.facingOffset)
				setTurretAnim(baseA + this.facingOffset);
		} else {
			if (this.animIndex != baseA + this.dirOffset + this.direction)
				setAnimation(baseA + this.dirOffset + this.direction);
			updateBounds();
		}
	}

	/**
	 * Turret kinds set turret animation 72 and fall through to the shared part: a smoke effect 10
	 * below the unit and body animation 24. Bit 2048 holds the last frame of both.
	 */
	private void setDyingAnim() {
		if ((this._flags & 0x100) != 0)
			return;
		this._flags |= 2048;
		this.turretFlags |= 2048;
		switch (this.type2) {
		case 1:
		case 3:
		case 7:
		case 8:
		case 9:
			setTurretAnim(72 + this.facingOffset);
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			World.allocateEntity(2).initEffect(this.posX, this.posY + 10, 19, 1, 512, 4, -1, 0);
			setAnimation(24 + this.dirOffset + this.direction);
			break;
		default:
			break;
		}
	}

	private void setDeathAnim() {
		if ((this._flags & 0x100) != 0)
			return;
		this._flags |= 2048;
		this.turretFlags |= 2048;
		switch (this.type2) {
		case 0:
		case 2:
		case 15:
			setAnimation(32 + this.direction);
			break;
		case 1:
		case 3:
		case 7:
		case 8:
		case 9:
			setAnimation(32 + this.direction);
			setTurretAnim(80 + this.facingOffset);
			break;
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			setAnimation(32 + this.dirOffset + this.direction);
			break;
		default:
			break;
		}

		if (this.animated)
			switch (this.type2) {
			case 11:
			case 13:
				setTurretAnim(80 + this.facingOffset);
				break;
			default:
				break;
			}
	}

	/**
	 * Enraged units only: phase 10 plays 88 plus direction and phase 11 plays 104 plus direction,
	 * held on the last frame.
	 */
	private void setAbilityAnim(int newPhase) {
		if (!this.enraged)
			return;
		if ((this._flags & 0x100) != 0)
			return;
		this._flags |= 2048;
		if (newPhase == 10)
			setAnimation(88 + this.direction);
		else if (newPhase == 11)
			setAnimation(104 + this.direction);
	}

	/**
	 * Crushing, for types with stat 19 above 0. Living enemy units outside team 2 that have stat
	 * 20 above 0, are not invulnerable and are within 16 are killed outright, credited to this
	 * unit and marked crushed, so their dying phase stamps a decal. Cheat 3 protects team 0 and
	 * flag 0x10 protects hidden units. Active entities in slots 160 to 189 within 32 advance one
	 * animation and get flag 0x8, so each is affected once.
	 */
	void applyAreaEffect() {
		if (World.getUnitStat(this.type2, 19) > 0) {
			for (int i1 = 0; i1 < 64; i1++) {
				if (World.entityActive[i1] == 1) {
					GameEntity y1 = World.entities[i1];
					if (y1.type == 5) {
						Unit k1 = (Unit) y1;
						if ((k1.team != this.team) && (k1.team != 2) && (k1.health > 0) && (!k1.invulnerable)) {
							int d = World.getUnitStat(k1.type2, 20);
							if ((GameApp.isCheatActive(3)) && (k1.team == 0)) {
								d = 0;
							}
							if ((k1._flags & 0x10) != 0) {
								d = 0;
							}
							if ((d > 0)
									&& (Math.abs(this.posX - k1.posX) + Math.abs(this.posY - k1.posY) <= 16)) {
								addProgress(k1.health, 0, 5, k1.type2, 1);
								k1.health = 0;
								k1.setOrder(5, -1, 0, 0);
								k1.crushed = true;
							}
						}
					}
				}
			}
			for (int i1 = 160; i1 < 190; i1++) {
				if ((World.entityActive[i1] == 1)) {
					GameEntity y1 = World.entities[i1];
					if (((y1._flags & 0x8) == 0)
							&& (Math.abs(this.posX - y1.posX) + Math.abs(this.posY - y1.posY) <= 32)) {
						y1.setAnimation(y1.animIndex + 1);
						y1._flags |= 8;
					}
				}

			}

		}
	}

	/**
	 * Kill credit: source 5 uses type stat 10 of the killed type and source 6 uses level stat 15,
	 * divided among shareCount units and raised by half with auraA: 40 * 150 / 100 / 2 = 30.
	 * Reaching upgradeLimit raises veteranLevel, up to 3, and drops any excess charge.
	 */
	void addProgress(int i1, int i2, int source, int otherType, int shareCount) {
		if (source == 5) {
			if (this.auraA)
				this.upgradeCharge += World.getUnitStat(otherType, 10) * 150 / 100 / shareCount;
			else
				this.upgradeCharge += World.getUnitStat(otherType, 10) / shareCount;
		} else if (source == 6) {
			if (this.auraA)
				this.upgradeCharge += World.getLevelStat(otherType, 15) * 150 / 100 / shareCount;
			else {
				this.upgradeCharge += World.getLevelStat(otherType, 15) / shareCount;
			}
		}
		if ((this.upgradeCharge >= this.upgradeLimit) && (this.veteranLevel <= 2)) {
			this.veteranLevel = ((byte) (this.veteranLevel + 1));
			this.upgradeCharge = 0;
			levelUpStats();
		}
	}

	/**
	 * Heals healAmount, up to maxHealth, for a living wounded unit whose veteranLevel reaches
	 * healThreshold, or for any such unit when HudRenderer.requirements[0][0] is -1.
	 */
	void regen() {
		if ((this.veteranLevel >= this.healThreshold) || (HudRenderer.requirements[0][0] == -1)) {
			if ((this.health < this.maxHealth) && (this.health > 0)) {
				this.health = ((short) (this.health + this.healAmount));
				if (this.health > this.maxHealth) {
					this.health = this.maxHealth;
				}
			}
		}
	}

	/**
	 * attackPower compounds per level: 20 with damageBonus 10 becomes 22 at level 1 and 22 * 120 /
	 * 100 = 26 at level 2. maxEnergy is recomputed from the type stat each time: 40 with
	 * costReduction 10 gives 32 at level 2. A negative attackPower is first replaced by level stat
	 * byte 0 of the attack type.
	 */
	void levelUpStats() {
		if (this.attackPower < 0) {
			this.attackPower = World.getLevelStatByte(this.attackType, 0);
		}
		this.attackPower = (this.attackPower * (100 + this.veteranLevel * this.damageBonus) / 100);
		this.maxEnergy = World.getUnitStat(this.type2, 5);
		this.maxEnergy = (this.maxEnergy * (100 - this.veteranLevel * this.costReduction) / 100);
	}

	/**
	 * Moves the unit to the centre of an open cell when TileMap.findOpenCell finds one within 16
	 * cells.
	 */
	public void snapToNode() {
		if (TileMap.findOpenCell(this.posX / 8, this.posY / 8, 16)) {
			setPosition(TileMap.targetX * 8 + 4, TileMap.targetY * 8 + 4);
			updateBounds();
		}
	}

	/**
	 * Spawns a unit of type i1 at this unit's position and direction; teams 0 and 3 spawn team-0
	 * units. Level counters 2 and 3 count successful spawns for teams 0 and 1.
	 */
	public Unit spawnUnit(int i1, int i2) {
		Unit k1;
		if ((this.team != 0) && (this.team != 3))
			k1 = World.spawnUnit(i1, this.posX, this.posY, this.team, this.direction, (byte) i2);
		else {
			k1 = World.spawnUnit(i1, this.posX, this.posY, 0, this.direction, (byte) i2);
		}
		if (k1 != null) {
			if (this.team == 0)
				World.levelCounters[2] += 1;
			else if (this.team == 1) {
				World.levelCounters[3] += 1;
			}
		}
		return k1;
	}

	/**
	 * Writes 1 + team (team 3 as 0), or 0 when disabling, into every collision cell of value 4 or
	 * less in the 34-by-34-cell square around the unit; cells above 4 keep their value.
	 */
	public void revealArea(boolean enable) {
		int cellX = this.posX / 8;
		int cellY = this.posY / 8;
		int radius3 = 17;
		byte teamLocal = this.team;
		if (teamLocal == 3)
			teamLocal = 0;
		int value = 1 + teamLocal;
		if (!enable) {
			value = 0;
		}
		for (int cy = cellY - radius3; cy < cellY + radius3; cy++) {
			for (int cx = cellX - radius3; cx < cellX + radius3; cx++) {
				if (TileMap.getCollision(cx, cy) <= 4)
					TileMap.setCollision(cx, cy, value);
			}
		}
	}

	/**
	 * Applies only to leader kinds outside phase 9, on non-player teams or when World.hintMask bit
	 * 0x1 is set. Turning on enters phase 9. Turning off writes 0 over the team collision, calls
	 * World.fillBuildingCollision with 0 and plays animation 97 in phase 8, which replays the
	 * order when done.
	 */
	public void toggleAbility(boolean on) {
		if (((this.type2 != 11) && (this.type2 != 12) && (this.type2 != 13) && (this.type2 != 14))
				|| (this.phase == 9)) {
			return;
		}
		if (((this.team != 0) && (this.team != 3)) || ((World.hintMask & 0x1) != 0)) {
			if ((on) && (!this.channeling)) {
				this._flags |= 2048;
				this.channeling = true;
				setPhase(9);
			} else if ((!on) && (this.channeling)) {
				this.channeling = false;
				revealArea(false);
				World.fillBuildingCollision(this.posX, this.posY, 8, 0);

				setPhase(8);
				this._flags |= 2048;
				setAnimation(97 + this.dirOffset);
			}
		}
	}

	/**
	 * Type-5 boost: attack type 2 until update's cooldown check restores type 1.
	 */
	public void activateBoost() {
		this.buffed = true;
		this.attackType = 2;
		this.cooldown = World.getExtraStat(6, 2);
	}

	/**
	 * Disables enemy units other than leaders within extra stat 1 field 4 for field 7 ticks,
	 * scanning 454 slots and adding a countdown marker to each; then starts the cooldown.
	 */
	public void activateDisable() {
		int posXLocal = this.posX;
		int posYLocal = this.posY;
		int range = World.getExtraStat(1, 4);
		int amount = World.getExtraStat(1, 7);
		for (int i1 = 0; i1 < 454; i1++) {
			if ((World.entityActive[i1] == 1) && (World.entities[i1].type == 5)
					&& (((Unit) World.entities[i1]).team != this.team)
					&& (((Unit) World.entities[i1]).health > 0)
					&& ((((Unit) World.entities[i1])._flags & 0x10) == 0)
					&& ((((Unit) World.entities[i1]).type2 < 11) || (((Unit) World.entities[i1]).type2 > 14))
					&& (Math.abs(World.entities[i1].posX - posXLocal)
							+ Math.abs(World.entities[i1].posY - posYLocal) < range)) {
				SharedState.logValue(" disabling unit ! ");
				Unit k1 = (Unit) World.entities[i1];
				k1.disableTicks = amount;
				GameEntity y1 = World.allocateEntity(121);
				int[] spot = k1.getSpriteFrame(3, 0);
				y1.initCountdownMarker(k1, amount, spot[0], spot[1]);
			}
		}
		World.allocateEntity(2).initEffect(posXLocal, posYLocal, 28, 8, 512, 6, -1, 0);
		this.cooldown = World.getExtraStat(1, 2);
	}

	/**
	 * Shields living allies that have no shield, except type 4, within range. The effect starts at
	 * the caster, and updateShield moves it to each unit on that unit's next tick.
	 */
	public void activateShield() {
		int posXLocal = this.posX;
		int posYLocal = this.posY;
		int range = World.getExtraStat(5, 4);
		int amount = World.getExtraStat(5, 6);
		for (int i1 = 0; i1 < 454; i1++) {
			if ((World.entityActive[i1] == 1) && (World.entities[i1].type == 5)
					&& (((Unit) World.entities[i1]).team == this.team)
					&& (((Unit) World.entities[i1]).health > 0)
					&& (((Unit) World.entities[i1]).type2 != 4)
					&& (Math.abs(World.entities[i1].posX - posXLocal)
							+ Math.abs(World.entities[i1].posY - posYLocal) < range)
					&& (((Unit) World.entities[i1]).shield <= 0)) {
				SharedState.logValue(" shielding unit ! ");
				Unit k1 = (Unit) World.entities[i1];
				SharedState.logValue("unit type = " + k1.type2);
				k1.shield = ((short) amount);
				k1.shieldMax = k1.shield;
				k1.shieldTicks = 0;
				int shieldX = this.posX;
				int shieldY = this.drawChained[1] + 6;
				k1.linkedEntity = World.allocateEntity(123);
				k1.linkedEntity.initAnimated(shieldX, shieldY, 28, 9, 0, 6);
			}
		}
		this.cooldown = World.getExtraStat(5, 2);
	}

	/**
	 * Heals allied units and type-6 entities (Unit2) within range, capped at maxHealth, over the
	 * first 160 slots, with a small effect at each one healed.
	 */
	public void activateHeal() {
		int posXLocal = this.posX;
		int posYLocal = this.posY;
		int range = World.getExtraStat(2, 4);
		int amount = World.getExtraStat(2, 5);
		GameEntity newEntity = null;
		Unit2 q1 = null;
		for (int i1 = 0; i1 < 160; i1++) {
			if ((World.entityActive[i1] == 1) && (World.entities[i1].type == 5)
					&& (((Unit) World.entities[i1]).team == this.team)
					&& (((Unit) World.entities[i1]).health > 0)) {
				if ((Math.abs(World.entities[i1].posX - posXLocal)
						+ Math.abs(World.entities[i1].posY - posYLocal) < range)
						&& (((Unit) World.entities[i1]).health < ((Unit) World.entities[i1]).maxHealth)) {
					Unit k1 = (Unit) World.entities[i1];
					k1.health = ((short) (k1.health + amount > k1.maxHealth ? k1.maxHealth : k1.health + amount));
					int i2 = ((Unit) World.entities[i1]).posX - 10 - 5;
					int i3 = ((Unit) World.entities[i1]).drawChained[1] - 3 - 1;
					World.allocateEntity(2).initEffect(i2, i3, 28, 11, 512, 4, -1, 3);
				}
			} else if ((World.entityActive[i1] == 1) && (World.entities[i1].type == 6)
					&& (((Unit2) World.entities[i1]).team == this.team)
					&& (Math.abs(World.entities[i1].posX - posXLocal)
							+ Math.abs(World.entities[i1].posY - posYLocal) < range)
					&& (((Unit2) World.entities[i1]).health < ((Unit2) World.entities[i1]).maxHealth)) {
				q1 = (Unit2) World.entities[i1];
				q1.health = ((short) (q1.health + amount > q1.maxHealth ? q1.maxHealth : q1.health + amount));

				int i2 = ((Unit2) World.entities[i1]).posX - 10 - 5;
				int i3 = ((Unit2) World.entities[i1]).bounds[1] - 3 - 1;
				World.allocateEntity(2).initEffect(i2, i3, 28, 11, 512, 4, -1, 3);
			}

		}

		World.allocateEntity(2).initEffect(posXLocal, posYLocal, 28, 10, 512, 6, -1, 0);

		this.cooldown = World.getExtraStat(2, 2);
	}

	/**
	 * Buffs every living ally within the range, inclusive, in the first 64 slots, overwriting any
	 * running buff.
	 */
	public void activateDamageBuff() {
		int posXLocal = this.posX;
		int posYLocal = this.posY;
		int range = World.getExtraStat(4, 4);
		int amount = World.getExtraStat(4, 5);
		int duration = World.getExtraStat(4, 7);
		for (int i1 = 0; i1 < 64; i1++) {
			if ((World.entityActive[i1] == 1) && (World.entities[i1].type == 5)
					&& (((Unit) World.entities[i1]).team == this.team)
					&& (((Unit) World.entities[i1]).health > 0)
					&& (Math.abs(World.entities[i1].posX - posXLocal)
							+ Math.abs(World.entities[i1].posY - posYLocal) <= range)) {
				SharedState.logValue(" Damage increased unit! amount " + amount);

				((Unit) World.entities[i1]).buffTicks = duration;
				((Unit) World.entities[i1]).buffAmount = amount;
			}
		}

		World.allocateEntity(2).initEffect(posXLocal, posYLocal, 28, 10, 512, 6, -1, 0);

		this.cooldown = World.getExtraStat(4, 2);
	}

	/**
	 * Makes the unit hidden (channelTicks 16), drops its order to guard, and makes enemy units and
	 * Unit2 entities that target it forget it.
	 */
	void activateCloak() {
		this.channelTicks = 16;
		this.targetId = -1;
		setPhase(0);
		setOrder(0, -1, -1, -1);
		int selfId = getPackedPosition();
		for (int i2 = 0; i2 < 160; i2++) {
			if (World.entityActive[i2] == 1) {
				GameEntity y1 = World.entities[i2];
				if (y1.type == 5) {
					Unit k1 = (Unit) y1;
					if ((k1.team != this.team) && (k1.team != 2) && (k1.targetId == selfId)) {
						k1.targetId = -1;
					}
				} else if (y1.type == 6) {
					Unit2 q1 = (Unit2) y1;
					if ((q1.team != this.team) && (q1.team != 2) && (q1.targetId == selfId)) {
						q1.targetId = -1;
					}
				}
			}
		}
		this.cooldown = World.getExtraStat(8, 2);
	}

	/**
	 * Shadow frame 17 of sprite 28 under visible living units without flag 0x10.
	 */
	public void drawShadow(SdkGraphics graphics) {
		if ((this._flags & 0x10) != 0) {
			return;
		}
		if (this.health <= 0)
			return;
		if (!this.visible)
			return;
		if (isSmall()) {
			SpriteLoader.sprites[28].drawFrameAnchored(17, GameApp.viewMarginX + this.posX - GameController.scrollX,
					GameApp.viewMarginY + this.posY - GameController.scrollY, 0, 17);
		} else
			SpriteLoader.sprites[28].drawFrameAnchored(17, GameApp.viewMarginX + this.posX - GameController.scrollX,
					GameApp.viewMarginY + this.posY - GameController.scrollY, 0, 17);
	}

	/**
	 * Runs the active ability given by type stat 30, with a popup when notify is set; the popup
	 * ids match getAbilityTextId. Ability 3 arms attack type 7, 9 sets fireRequested and 10 sets
	 * attack type 10, each with its cooldown. Ability 7 arms only when no chain is in progress,
	 * and 8 only for enraged units not yet hidden.
	 */
	void useAbility(boolean notify) {
		switch (World.getUnitStat(this.type2, 30)) {
		case 1:
			if (notify) {
				World.showPopup(-1, 0, this.posX, this.posY, 40, 84, 33);
			}
			activateDisable();
			break;
		case 2:
			if (notify) {
				World.showPopup(-1, 0, this.posX, this.posY, 40, 83, 33);
			}
			activateHeal();
			break;
		case 3:
			if (notify) {
				World.showPopup(-1, 0, this.posX, this.posY, 40, 85, 33);
			}
			this.attackType = 7;
			this.cooldown = World.getExtraStat(3, 2);
			break;
		case 4:
			if (notify) {
				World.showPopup(-1, 0, this.posX, this.posY, 40, 86, 33);
			}
			activateDamageBuff();
			break;
		case 5:
			if (notify) {
				World.showPopup(-1, 0, this.posX, this.posY, 40, 87, 33);
			}
			activateShield();
			break;
		case 6:
			if (notify) {
				World.showPopup(-1, 0, this.posX, this.posY, 40, 93, 33);
			}
			activateBoost();
			break;
		case 7:
			if (this.statusFlags == 0) {
				if (notify) {
					World.showPopup(-1, 0, this.posX, this.posY, 40, 96, 33);
				}
				markCharging();
			}
			break;
		case 8:
			if ((this.enraged) && (this.channelTicks < 16)) {
				if (notify) {
					World.showPopup(-1, 0, this.posX, this.posY, 40, 94, 33);
				}
				activateCloak();
			}
			break;
		case 9:
			if (notify) {
				World.showPopup(-1, 0, this.posX, this.posY, 40, 95, 33);
			}
			this.fireRequested = true;
			this.cooldown = World.getExtraStat(9, 2);
			break;
		case 10:
			if (notify) {
				World.showPopup(-1, 0, this.posX, this.posY, 40, 97, 33);
			}
			this.empowered = true;
			this.attackType = 10;
			this.cooldown = World.getExtraStat(10, 2);
			break;
		default:
			break;
		}
	}

	private void markCharging() {
		if (this.statusFlags == 0)
			this.statusFlags = ((byte) (this.statusFlags | 0x1));
	}

	/**
	 * Walks to the team leader's position as an attack-move, with rallyTicks from power stat 13
	 * field 6; World.leaders[team] must be set.
	 */
	public void rallyToLeader() {
		int posXLocal = World.leaders[this.team].posX;
		int posYLocal = World.leaders[this.team].posY;
		this.rallyTicks = World.getPowerStat(13, 6);
		setOrder(2, -1, posXLocal, posYLocal);
	}

	/**
	 * Gives a leader of kind 11 or 13 a turret using its body sprite. facingOffset -1 differs from
	 * every direction, so updateFacing starts a turret animation at once.
	 */
	void enableTurret() {
		if ((this.type2 != 11) && (this.type2 != 13))
			return;
		this.animated = true;
		this.turretSprite = this.spriteIndex;
		this.facingOffset = -1;
		updateFacing();
	}

	/**
	 * Whether aiming and firing use the turret: any turret unit except kinds 11 and 13, which use
	 * it only at rank 1.
	 */
	boolean hasDirectionalSprite() {
		if (!this.animated)
			return false;
		if ((this.type2 != 11) && (this.type2 != 13)) {
			return true;
		}

		if (this.rank == 1) {
			return true;
		}
		return false;
	}

	/**
	 * AI choice of the active ability, treating team 0 as enemies and team 1 as allies and
	 * skipping chained units. It needs a zero cooldown, an ability id other than -1 and 0, and its
	 * bit in World.hintState; ability 7 also waits 56 frames after its last use by any unit.
	 * Offensive abilities fire when an enemy lies within range. Support abilities first need an
	 * ally in range (below 300 health for healing), then rescan for an enemy within 3 *
	 * attackRange; i4 = -1 restarts the loop at slot 0.
	 */
	boolean tryAbility() {
		int d = World.getUnitStat(this.type2, 30);
		if ((this.cooldown != 0) || (d == -1) || (d == 0) || ((1 << d & World.hintState) == 0))
			return false;
		int tgtTeam = 0;
		int tgtRange = 0;
		int tgtHp = 10000;
		switch (d) {
		case 1:
			tgtTeam = 0;
			tgtRange = World.getExtraStat(d, 4);
			break;
		case 2:
			tgtTeam = 1;
			tgtRange = World.getExtraStat(d, 4);
			tgtHp = 300;
			break;
		case 3:
		case 6:
		case 8:
		case 9:
		case 10:
			tgtTeam = 0;
			tgtRange = this.attackRange;
			break;
		case 4:
		case 5:
			tgtTeam = 1;
			tgtRange = World.getExtraStat(d, 4);
			break;
		case 7:
			if (GameApp.frameCounter - GameApp.lastFrameTick < 56) {
				return false;
			}
			tgtTeam = 0;
			tgtRange = this.attackRange;
			break;
		default:
			break;
		}

		for (int i4 = 0; i4 < 64; i4++) {
			if ((World.entityActive[i4] == 1) && (((Unit) World.entities[i4]).team == tgtTeam)
					&& (((Unit) World.entities[i4]).health > 0)
					&& (((Unit) World.entities[i4]).health < tgtHp) && (!((Unit) World.entities[i4]).chained)
					&& (Math.abs(World.entities[i4].posX - this.posX)
							+ Math.abs(World.entities[i4].posY - this.posY) < tgtRange))
				if (tgtTeam == 0) {
					if (d == 7) {
						GameApp.lastFrameTick = GameApp.frameCounter;
					}
					if (this.visible)
						useAbility(true);
					else
						useAbility(false);
					return true;
				}

				else {
					// an ally qualifies: look again for an enemy within a wider range
					tgtTeam = 0;
					tgtRange = 3 * this.attackRange;
					tgtHp = 10000;
					i4 = -1;
				}
		}
		return false;
	}

	/**
	 * Group 0 or 1, passed to attackAt with every shot.
	 */
	int getAnimGroup() {
		switch (this.type2) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 11:
		case 12:
		case 15:
			return 0;
		default:
			return 1;
		}
	}

	/**
	 * Maps an active ability id to its text id, or 0 for ids without one; useAbility shows the
	 * same ids as popups.
	 */
	static int getAbilityTextId(int id) {
		int textId = 0;
		switch (id) {
		case 1:
			textId = 84;
			break;
		case 2:
			textId = 83;
			break;
		case 3:
			textId = 85;
			break;
		case 4:
			textId = 86;
			break;
		case 5:
			textId = 87;
			break;
		case 6:
			textId = 93;
			break;
		case 7:
			textId = 96;
			break;
		case 8:
			textId = 94;
			break;
		case 9:
			textId = 95;
			break;
		case 10:
			textId = 97;
			break;
		default:
			break;
		}
		return textId;
	}

	/**
	 * Moves the unit's counts, group and AI group entry from the old team to the new one.
	 * Grid.updateZones runs once with health 0 under the old team and once with the saved health
	 * under the new team. A leader becomes the new team's leader, and a channeling one writes its
	 * collision again with the new team value.
	 */
	public void setTeam(int newTeam) {
		if (this.team == newTeam) {
			return;
		}
		World.decrementCount(5, this.type2, this.team);
		World.incrementCount(5, this.type2, newTeam);
		byte slot = this.ownerSlot;
		this.selectedFlag = false;
		if (this.team == 0) {
			World.playerUnitCount -= 1;
			World.removeFromGroup(this);
		}
		if (this.team == 1) {
			World.aiUnitCount -= 1;
		}
		if ((this.ownerSlot > 0) && (this.team == 1)) {
			byte owner2 = this.ownerSlot;
			if (CaptureAi.groupTable[owner2][0] > 0)
				CaptureAi.groupTable[owner2][0] -= 1;
		}
		short savedHealth = this.health;
		this.health = 0;
		Grid.updateZones(this, this.posX, this.posY);

		this.team = ((byte) newTeam);
		if (this.team == 0) {
			World.playerUnitCount += 1;
			World.assignGroup(this, slot);
		}
		if (this.team == 1) {
			World.aiUnitCount += 1;
		}
		this.health = savedHealth;
		Grid.updateZones(this, this.posX, this.posY);
		if ((this.type2 == 11) || (this.type2 == 12) || (this.type2 == 13)
				|| (this.type2 == 14)) {
			World.leaders[this.team] = this;
			if (this.channeling) {
				revealArea(true);
				World.placeBuildingCollision(this.posX, this.posY, 8);
			}
		}
	}

	// World.wakeDormantUnits calls this once a structure leaves the map. The unit stops waiting;
	// with resume set it also returns to its idle phase, so it takes up its order again.
	void wake(boolean resume) {
		this.dormant = false;
		if (resume)
			setPhase(0);
	}

	// Script opcode disableUnit calls setActive(false): flag 0x8 stops the unit's per-tick update
	// in GameEntity.render until setActive(true) clears it.
	void setActive(boolean active) {
		if (active)
			this._flags &= ~0x8;
		else
			this._flags |= 0x8;
	}
}
