/*
 * Implements a battlefield unit: it reads its type, owner and squad from a stream, copies its
 * per-type stats from GameWorld.unitStats (34 shorts per type), and then runs one simulation step
 * per call to updateTick. Each step runs timers, auras and passives first, then a state machine
 * kept in the inherited delay field and changed through setState2, then an order machine kept in
 * orderType and changed through setOrder. Orders turn into path requests (state 5), walking (1),
 * aiming (2) and firing (7); death runs setOrder(5), then state 3, then state 4, then removal.
 * Units find one another by scanning GameWorld entity slots and by resolving stored keys with
 * findByKey, so links between them survive removal. drawUnit and the other draw methods render the
 * state that updateTick leaves behind.
 */
package unnamed;

import java.io.IOException;

public final class Unit extends Actor {
   // damage multiplier (out of 64), indexed by attack type and armor class
   public static final int[][] terrainCosts = {{96, 51, 64, 96, 51}, {96, 96, 64, 51, 32}, {96, 64, 96, 64, 32},
         {96, 64, 64, 64, 96}};
   /**
    * Selects the stats row (unitType * 34) and most per-type switches. Types 11 to 14 register as
    * their owner's commander in GameWorld.commanders.
    */
   byte unitType;
   /**
    * Side index: 0 is the local player for visibility, HUD and counts, and 1 is the enemy. 2 and 3
    * get their own bar colors, and 3 shares the player's fog reveal, land claims and spawn side.
    */
   byte owner;
   /**
    * Ticks of stun set by ability 1. While it is positive, updateTick counts it down and returns
    * early, except in dying states 3 and 4, which clear it.
    */
   public int attackDelay = 0;
   short health;
   short maxHealth;
   /**
    * Used only as the base step length for movement in states 1 and 7; it plays no part in combat
    * damage.
    */
   private short attackDamage;
   private int sightRange;
   /**
    * Manhattan distance from the anchor params[2..3] past which a walking unit under order 1, 9 or
    * 10 drops its target. Order 1 also walks back once the unit has drifted more than half of it.
    */
   private int leashRange;
   public int attackRange;
   private int reloadTime;
   /**
    * Per-shot value passed to doAction. addProgress scales it by damageGrowth percent per rank,
    * and refills it from the weapon table first when it is negative.
    */
   private int damage;
   /**
    * Weapon selector passed to doAction. Abilities overwrite it (2, 5, 7, 10 and others), and
    * loadStats restores it from stats column 8.
    */
   int combatMode;
   private boolean alertFlag;
   boolean specialActive;
   private boolean showLabel = false;
   /**
    * Rank 0 to 3, raised by addProgress. It selects the rank icon and gates regeneration through
    * regenMinLevel.
    */
   byte upgradeLevel;
   private byte regenRate;
   private int levelThreshold;
   int experience;
   /**
    * Mark link between a type 6 unit and its victim. The marker keeps the victim's key in
    * linkedKey, and the victim keeps the marker's key in linkerKey and counts linkTimer down.
    */
   private int linkedKey = 0;
   private int linkerKey = 0;
   private int linkTimer = 0;
   private boolean poisoned;
   private int baseRange;
   byte abilityFlags;
   private boolean nearHealer;
   private boolean nearRepairer;
   private boolean strikePending;
   boolean resetFlag;
   private boolean isMarked;
   private boolean linkedOwner = false;
   /**
    * Per-rank growth read from stats columns 13 to 16: damage percent and reload percent per rank,
    * hit points per regeneration pulse, and the minimum rank that regenerates.
    */
   private short damageGrowth;
   private short reloadGrowth;
   private short regenAmount;
   private short regenMinLevel;
   /**
    * isMounted reads this only for types 11 and 13; a value of 1 makes them count as mounted while
    * animating.
    */
   short mountStatus;
   int holdTicks = 0;
   byte kindIndex;
   public boolean spawnsEffect;
   public int effectKey;
   boolean isRanged;
   private boolean canAutoAttack;
   boolean isSelected;
   boolean wasHit;
   boolean isFrozen = false;
   boolean animating;
   /**
    * Direction of the overlay animation drawn from animSprite. It turns one step at a time toward
    * facing in updateFacing, and toward the target during combat when the unit is mounted.
    */
   byte baseDir;
   /**
    * Overlay bits. The low three bits are passed to drawFrame, 32 records that the sequence
    * wrapped, and 2048 holds the last frame instead of looping. Both 2048 and 32 together stop
    * ticking.
    */
   private int animFlags;
   int animSprite;
   int animSeq;
   int animFrame;
   private int animTimer;
   int drawX;
   int drawY;
   /**
    * Bounds array refreshed by refreshStats from getBounds(). Index 1 is the y used to place bars,
    * icons and the shield effect.
    */
   int[] position;
   private byte radius;
   int targetKey;
   /**
    * Path buffer of tile-coordinate pairs filled by PathFinder.fetchPath. waypointIndex counts
    * down by 2, so the path is walked toward index 0, and waypoints[0..1] is its final point.
    */
   public byte[] waypoints;
   private int pathId;
   public int waypointIndex;
   /**
    * Current command. 1 holds near the anchor and engages, 2 moves, 3 attacks, 5 is dying, 6 keeps
    * a key, 8 follows Grid route points, 9 and 10 attack-move, and 11 engages without moving.
    * setOrder stores other values as 1.
    */
   int orderType;
   private short orderX;
   private short orderY;
   boolean recentlyHit;
   byte hitDirection;
   byte extraByte;
   private short orderTimer;
   private short stepTimer;
   private short tickCounter;
   private short intervalCounter;
   private short regenTimer;
   /**
    * For isHeroic units, a charge that counts up to 16 in state 0. Reaching 16 starts state 10,
    * damage resets it while it is below 16, and several pose choices test for 16 or more.
    */
   public short deathProgress;
   private short attackCounter;
   private short slowTimer;
   private short idleCounter;
   private boolean casting;
   int pendingAbility;
   /**
    * -1 means no shield. Otherwise takeDamage spends it before health, and updateTick drains one
    * point every third tick.
    */
   public short shieldAmount;
   public short shieldMax;
   int pendingTrigger;
   /**
    * Effect actor created by ability 5. It is moved onto the unit each tick while shieldAmount >=
    * 0 and removed when the shield ends.
    */
   Actor carriedItem;
   private int reserveTarget;
   private int waitCounter;
   private boolean hasPassive = false;
   public boolean orderLocked = false;
   public boolean guardMode = false;
   public boolean highlighted = false;
   private long lastHighlightTime = -1L;
   public boolean isVisible;
   private short abilityType;
   private short abilityCooldown;
   /**
    * Ticks left before the active ability is ready again. It is set from abilityParam(ability, 2)
    * and counted down each tick; canCastAbility requires it to be 0.
    */
   public int cooldownTicks;
   private int abilityCounter;
   private boolean abilityReady;
   /**
    * -1 means no boost. damageNearby sets both values, each doAction multiplies damage by
    * boostMultiplier while boostTimer > -1, and both return to -1 once the timer reaches 0.
    */
   private int boostTimer = -1;
   private int boostMultiplier = -1;
   private int labelX = 0;
   private int labelY = 0;
   public boolean retreatFlag;
   private int moveCooldown = 0;
   /**
    * Number of ticks skipped between movement steps; it reloads moveCooldown, which stepToward
    * requires to be 0.
    */
   private int attackGap;
   /**
    * Set by attackNearest. While it is positive, walking speed is multiplied, auto-fire while
    * walking is skipped and a text line is drawn over the unit.
    */
   private int stunTimer = 0;
   private int voiceCooldown;
   boolean isHeroic = false;
   public Actor targetEntity = null;
   /**
    * When slot equals this value, an owner 0 unit charges its passive ability without the matching
    * upgrade bit.
    */
   static int nullIndex = -1;
   /**
    * Added to body animation ids. 101 selects a second block of animations for types 12 and 14,
    * which readState2 also picks for owner 0 commanders when Palette.altUnits is false.
    */
   private int rankOffset = 0;

   /**
    * updateTick consumes the flag: it casts the unit's ability with a popup and clears the flag.
    * While it is set, drawUnit shows the ability name and blinks the cooldown bar.
    */
   public final void setHighlighted(boolean value) {
      // ignore toggles that come faster than every 500 ms
      if (Clock.now() - this.lastHighlightTime < 500L) {
         return;
      }

      this.highlighted = value;
      this.lastHighlightTime = Clock.now();
   }

   /**
    * Runs the full reset, so a new unit starts with fresh arrays and with its keys, shield and
    * path at their -1 values.
    */
   public Unit(int id) {
      super(id);
      this.resetState();
   }

   /**
    * Returns the unit to a blank state: type -1, mode 5 (the value every entity scan here requires
    * before casting to Unit), new position and params arrays, and an empty 64-byte waypoint
    * buffer.
    */
   public final void resetState() {
      this.phase = 0;
      this.unitType = -1;
      this.owner = 0;
      this.facing = 0;
      this.recentlyHit = false;
      this.hitDirection = -1;
      this.health = 0;
      this.maxHealth = 0;
      this.attackDamage = 0;
      this.voiceCooldown = 0;
      this.animating = false;
      this.canAutoAttack = false;
      this.isSelected = false;
      this.kindIndex = 0;
      this.animSprite = -1;
      this.animSeq = -1;
      this.animFrame = -1;
      this.animTimer = -1;
      this.mode = 5;
      this.position = null;
      this.params = null;
      this.waypoints = null;
      System.gc();
      this.position = new int[4];
      this.params = new short[4];
      this.casting = false;
      this.targetKey = -1;
      this.orderType = 0;
      // 64 bytes hold 32 tile-coordinate pairs.
      this.waypoints = new byte[64];
      this.pathId = -1;
      this.waypointIndex = -1;
      this.orderX = -1;
      this.orderY = -1;
      this.upgradeLevel = 0;
      this.regenRate = 1;
      this.levelThreshold = 1;
      this.experience = 0;
      this.nearHealer = false;
      this.strikePending = false;
      this.resetFlag = false;
      this.alertFlag = false;
      this.specialActive = false;
      this.nearRepairer = false;
      this.abilityFlags = 0;
      this.isMarked = false;
      this.linkedOwner = false;
      this.damageGrowth = 0;
      this.reloadGrowth = 0;
      this.regenAmount = 0;
      this.regenMinLevel = 0;
      this.regenTimer = 0;
      this.isRanged = false;
      this.attackCounter = 0;
      this.abilityCounter = 0;
      this.abilityReady = false;
      this.boostTimer = -1;
      this.boostMultiplier = -1;
      this.pendingAbility = -1;
      this.shieldAmount = -1;
      this.shieldMax = -1;
      this.tickCounter = 0;
      this.intervalCounter = 0;
      this.carriedItem = null;
      this.pendingTrigger = 0;
      this.statusFlags = 0;
      this.reserveTarget = -1;
      this.waitCounter = 0;
      this.guardMode = false;
      this.isHeroic = false;
      this.deathProgress = 0;
      this.spawnsEffect = false;
   }

   /**
    * Clears rank, experience, auras, mark links and ability charge but keeps health, stats,
    * position and orders, unlike resetState.
    */
   public final void resetOnIdle() {
      this.upgradeLevel = 0;
      this.experience = 0;
      this.nearHealer = false;
      this.strikePending = false;
      this.resetFlag = false;
      this.poisoned = false;
      this.abilityFlags = 0;
      this.alertFlag = false;
      this.specialActive = false;
      this.nearRepairer = false;
      this.abilityFlags = 0;
      this.isMarked = false;
      this.linkedOwner = false;
      this.attackCounter = 0;
      this.abilityCounter = 0;
      this.abilityReady = false;
      this.pendingAbility = -1;
      this.pendingTrigger = 0;
      this.spawnsEffect = false;
   }

   /**
    * Reads six values in fixed order (type, owner, facing, squad, rank, effect flag) and casts
    * each to byte. unitType must be set here or elsewhere before loadStats, which indexes the
    * stats table by it.
    */
   public final void readState2(DataInput input) throws IOException {
      this.isSelected = false;
      this.unitType = (byte)input.read();
      this.owner = (byte)input.read();
      this.facing = (byte)input.read();
      this.kindIndex = (byte)input.read();
      this.upgradeLevel = (byte)input.read();
      this.spawnsEffect = (byte)input.read() != 0;
      this.rankOffset = 0;
      // Commander types join squad 4 and become their owner's commander. For owner 0, the stored
      // type is swapped within each pair to match Palette.altUnits: 11 or 13 when it is set,
      // otherwise 12 or 14 with rankOffset 101.
      if (this.unitType == 11 || this.unitType == 12 || this.unitType == 13 || this.unitType == 14) {
         GameWorld.commanders[this.owner] = this;
         this.kindIndex = 4;
         if (this.owner == 0) {
            if (Palette.altUnits) {
               if (this.unitType == 12) {
                  this.unitType = 11;
               } else if (this.unitType == 14) {
                  this.unitType = 13;
               }
            } else {
               if (this.unitType == 11) {
                  this.unitType = 12;
               } else if (this.unitType == 13) {
                  this.unitType = 14;
               }

               this.rankOffset = 101;
            }
         }
      }
   }

   /**
    * Copies the unit's row of GameWorld.unitStats (type 3 starts at 3 * 34 = 102) into the combat
    * fields and restarts health at the maximum. It then clears timers and status, adds the unit to
    * squad kindIndex, and the switch picks sprite, overlay, collision radius and auto-fire.
    */
   public final void loadStats() {
      int base = this.unitType * 34;
      this.maxHealth = this.health = GameWorld.unitStats[base];
      this.attackDamage = GameWorld.unitStats[base + 1];
      this.sightRange = GameWorld.unitStats[base + 2];
      this.leashRange = GameWorld.unitStats[base + 3];
      this.attackRange = GameWorld.unitStats[base + 4];
      // Kept so the range boost from ability flag 1 can be undone in updateTick and setState2.
      this.baseRange = this.attackRange;
      this.reloadTime = GameWorld.unitStats[base + 5];
      this.combatMode = GameWorld.unitStats[base + 8];
      this.damage = GameWorld.unitStats[base + 6];
      this.experience = 0;
      this.nearHealer = false;
      this.strikePending = false;
      this.resetFlag = false;
      this.poisoned = false;
      this.abilityFlags = 0;
      this.alertFlag = false;
      this.specialActive = false;
      this.nearRepairer = false;
      this.abilityFlags = 0;
      this.isMarked = false;
      this.linkedOwner = false;
      this.levelThreshold = GameWorld.unitStats[base + 12];
      this.damageGrowth = GameWorld.unitStats[base + 13];
      this.reloadGrowth = GameWorld.unitStats[base + 14];
      this.regenAmount = GameWorld.unitStats[base + 15];
      this.regenMinLevel = GameWorld.unitStats[base + 16];
      this.regenRate = (byte)GameWorld.unitStats[base + 17];
      this.pendingTrigger = GameWorld.unitStats[base + 26];
      this.isRanged = GameWorld.unitStats[base + 18] == 1;
      this.abilityType = GameWorld.unitStats[base + 28];
      this.abilityCooldown = GameWorld.unitStats[base + 29];
      this.attackGap = GameWorld.unitStats[base + 31];
      this.intervalCounter = 0;
      this.cooldownTicks = 0;
      super.counter = 0;
      this.idleCounter = 0;
      this.stepTimer = 0;
      this.orderTimer = 0;
      this.regenTimer = 0;
      this.deathProgress = 0;
      this.slowTimer = 0;
      this.moveCooldown = 0;
      this.showLabel = false;
      this.animating = false;
      this.canAutoAttack = true;
      this.isSelected = false;
      this.radius = 5;
      this.orderLocked = false;
      this.targetEntity = null;
      this.mountStatus = 0;
      GameWorld.addToSquad(this, this.kindIndex);
      this.rankOffset = 0;
      this.isHeroic = false;
      this.linkTimer = 0;
      // Types that set animating draw a second sprite (animSprite) over the body, and its
      // direction is tracked separately in baseDir.
      switch(this.unitType) {
      case 0:
         this.canAutoAttack = false;
         this.spriteId = 14;
         break;
      case 1:
         this.animating = true;
         this.spriteId = 8;
         this.animSprite = 8;
         this.baseDir = this.facing;
         this.radius = 8;
         break;
      case 2:
         this.canAutoAttack = false;
         this.spriteId = 7;
         break;
      case 3:
         this.animating = true;
         this.spriteId = 17;
         this.animSprite = 17;
         this.baseDir = this.facing;
         this.radius = 8;
         break;
      case 4:
         this.spriteId = 15;
         this.canAutoAttack = false;
         this.radius = 8;
         break;
      case 5:
         this.spriteId = 22;
         this.canAutoAttack = false;
         this.radius = 8;
         break;
      case 6:
         this.spriteId = 23;
         this.canAutoAttack = true;
         this.radius = 8;
         break;
      case 7:
         this.animating = true;
         this.spriteId = 16;
         this.animSprite = 16;
         this.baseDir = this.facing;
         this.canAutoAttack = true;
         this.radius = 8;
         this.isHeroic = true;
         break;
      case 8:
         this.canAutoAttack = true;
         this.animating = true;
         this.spriteId = 13;
         this.animSprite = 13;
         this.baseDir = this.facing;
         this.radius = 8;
         break;
      case 9:
         this.animating = true;
         this.spriteId = 20;
         this.animSprite = 20;
         this.baseDir = this.facing;
         this.canAutoAttack = true;
         this.radius = 8;
         break;
      case 10:
      case 13:
      case 14:
         if (this.unitType == 14) {
            this.rankOffset = 101;
         }

         this.spriteId = 46;
         this.canAutoAttack = true;
         this.pendingAbility = -1;
         this.radius = 8;
         this.guardMode = false;
         break;
      case 11:
      case 12:
         if (this.unitType == 12) {
            this.rankOffset = 101;
         }

         this.spriteId = 36;
         this.canAutoAttack = true;
         this.pendingAbility = -1;
         this.radius = 8;
         this.guardMode = false;
         break;
      case 15:
         this.canAutoAttack = false;
         this.spriteId = 7;
         this.showLabel = true;
         break;
      default:
         break;
      }

      this.wasHit = false;
      this.pathId = -1;
      this.waypointIndex = -1;
      this.recentlyHit = false;
      this.hitDirection = -1;
      this.casting = false;
      // Starting one above reloadTime passes the first tryAttackMove check (counter > scaled
      // reload), so the unit can fire at once. For example, reloadTime 20 starts the counter at
      // 21.
      this.attackCounter = (short)(this.reloadTime + 1);
      // The passive starts fully charged, so it becomes ready on the first tick that passes the
      // upgrade check.
      this.abilityCounter = this.abilityCooldown;
      this.abilityReady = false;
      this.boostTimer = -1;
      this.boostMultiplier = -1;
      this.pendingAbility = -1;
   }

   /**
    * Enters a prepared unit into the world: counts it for its owner, gives it the default order,
    * reveals fog, places it on the grid and sets visibility. When spawnsEffect is set, it also
    * attaches effect 121 at frame point 3 and keeps that effect's key.
    */
   public final void endTurn() {
      // setOrder returns at once when the old order is 5 and clears the anchor when it is 1. -1
      // avoids both, so the default order is applied.
      this.orderType = -1;
      GameWorld.countAdd(5, this.unitType, this.owner);
      if (this.owner == 0) {
         ++GameWorld.playerUnitCount;
      }

      if (this.owner == 1) {
         ++GameWorld.enemyUnitCount;
      }

      this.setOrder(0, -1, -1, -1);
      this.updateSight();
      Grid.moveUnit(this, this.posX, this.posY);
      this.shieldAmount = -1;
      this.shieldMax = -1;
      this.tickCounter = 0;
      this.intervalCounter = 0;
      this.carriedItem = null;
      // Enemy units count as visible once GameWorld.visiblePercent reports at least 40 for their
      // frame bounds; owner 0 units are always visible.
      if (this.owner == 0) {
         this.isVisible = true;
      } else if (GameWorld.visiblePercent(this.getFrameBounds()) >= 40) {
         this.isVisible = true;
      } else {
         this.isVisible = false;
      }

      if (this.unitType == 11 || this.unitType == 12 || this.unitType == 13 || this.unitType == 14) {
         GameWorld.commanders[this.owner] = this;
         this.kindIndex = 4;
      }

      if (this.spawnsEffect) {
         Actor effect = GameWorld.createEffect(121);
         int[] point = this.getPointFrame(3, 0);
         effect.setTargetDir(-1, point[0], point[1]);
         this.effectKey = effect.getKey();
      }
   }

   /**
    * One simulation step. It runs visibility, the early exits, mark and shield timers, the
    * highlight cast, auras, passive charge, range and strike tweaks, poison, then reload,
    * regeneration and slow. After that come the state switch on delay, the overlay animation and
    * the order switch, which can change state again in the same tick.
    */
   public final void updateTick() {
      if (this.owner == 0) {
         this.isVisible = true;
      } else if (GameWorld.visiblePercent(this.getFrameBounds()) >= 40) {
         this.isVisible = true;
      } else {
         this.isVisible = false;
      }

      // Bit 8 of statusFlags stops everything after the visibility update: states, overlay
      // animation and orders.
      if ((this.statusFlags & 8) != 0) {
         return;
      }

      if (this.wasHit) {
         ++this.holdTicks;
      } else {
         this.holdTicks = 0;
      }

      // Outside dying states 3 and 4, a stunned unit only counts down and does nothing else. In
      // those states the stun is dropped so death still plays out.
      if (this.attackDelay > 0) {
         if (this.delay != 3 && this.delay != 4) {
            --this.attackDelay;
            return;
         }

         this.attackDelay = 0;
      }

      // Mark link: when linkTimer reaches zero or below, the unit that placed the mark loses its
      // linked state and ability flags, and the mark is cleared so the unit acts again.
      if (this.isMarked && this.health > 0) {
         --this.linkTimer;
         if (this.linkTimer > 0) {
            // While the mark lasts, the rest of the tick is skipped, so a marked unit neither
            // moves, fires nor animates. With linkTimer = 150000 / maxHealth, a 500 hp victim
            // stays marked for 300 ticks.
            return;
         }

         this.isMarked = false;

         // The marker is looked up by key and its link is cleared only if it still exists.
         if (GameWorld.findByKey(this.linkerKey) != null) {
            ((Unit)GameWorld.findByKey(this.linkerKey)).linkedOwner = false;
            ((Unit)GameWorld.findByKey(this.linkerKey)).abilityFlags = 0;
         }
      }

      // The shield effect is held at the unit's x and position[1] + 6, and shieldAmount drops by 1
      // every third tick. A shield of 30 lasts 90 ticks unless damage or death removes it first.
      if (this.shieldAmount >= 0) {
         this.carriedItem.posX = this.posX;
         this.carriedItem.posY = this.position[1] + 6;
         ++this.tickCounter;
         if (this.tickCounter % 3 == 0) {
            this.tickCounter = 0;
            --this.shieldAmount;
         }

         if (this.health <= 0 || this.shieldAmount <= 0) {
            this.shieldAmount = -1;
            this.tickCounter = 0;
            GameWorld.removeEntity(this.carriedItem);
         }
      }

      // The highlight flag is read once: the ability is cast with a popup and the flag is cleared.
      if (this.highlighted) {
         this.applyAbility(true);
         this.highlighted = false;
      }

      if (this.cooldownTicks > 0) {
         --this.cooldownTicks;
      }

      if (this.boostTimer > -1) {
         --this.boostTimer;
      }

      // auras from nearby healers and repairers
      int upgrades = this.owner == 0 ? GameWorld.playerUpgrades : GameWorld.enemyUpgrades;
      boolean healerFound = false;
      boolean repairerFound = false;

      // Only the first 64 slots are scanned. The healer aura needs upgrade bit 16384 and an allied
      // type 2 within 110; the repair aura needs bit 65536 and an allied type 4. Units of those
      // types don't receive their own aura, and the popup appears only on the tick the aura is
      // gained.
      for(int i = 0; i < 64; ++i) {
         Unit other = (Unit)GameWorld.entities[i];
         if ((upgrades & 16384) != 0 && this.unitType != 2 && GameWorld.entityActive[i] == 1 && other.unitType == 2 && other.owner == this.owner && this.inRange(other, 110)) {
            if (!this.nearHealer) {
               GameWorld.popText(this.posX, this.posY, 40, 82);
            }

            this.nearHealer = true;
            healerFound = true;
         }

         if ((upgrades & 65536) != 0 && this.unitType != 4 && GameWorld.entityActive[i] == 1 && other.unitType == 4 && other.owner == this.owner && this.inRange(other, 110)) {
            if (!this.nearRepairer) {
               GameWorld.popText(this.posX, this.posY, 40, 84);
            }

            this.nearRepairer = true;
            repairerFound = true;
         }
      }

      // Both flags are cleared when no source was found this tick, so the aura ends on the first
      // tick the unit is out of range.
      if (!healerFound) {
         this.nearHealer = false;
      }

      if (!repairerFound) {
         this.nearRepairer = false;
      }

      // Passive charge. The owner's upgrade mask must hold the abilityType bit (owner 0 is exempt
      // when slot equals nullIndex), and other owners skip this step. abilityCounter climbs to
      // abilityCooldown; then types 12, 15, 18, 19 and 20 become ready for onTargetChanged or
      // death, while 13 heals.
      abilityCheck: {
         switch(this.owner) {
         case 0:
            if ((GameWorld.playerUpgrades & 1 << this.abilityType) == 0 && this.slot != nullIndex) {
               break abilityCheck;
            }
            break;
         case 1:
            if ((GameWorld.enemyUpgrades & 1 << this.abilityType) == 0) {
               break abilityCheck;
            }
            break;
         default:
            break abilityCheck;
         }

         if (this.abilityType != -1 && !this.abilityReady) {
            if (this.abilityCounter >= this.abilityCooldown) {
               switch(this.abilityType) {
               case 12:
                  this.abilityReady = true;
                  break;
               // Heals only when the full amount fits under maxHealth. With a heal of 20 and max
               // 200, a unit at 185 waits until it is at 179 or less, and the counter stays full
               // and retries every tick.
               case 13: {
                  int heal = GameWorld.abilityParam(this.abilityType, 5);
                  if (this.health < this.maxHealth - heal) {
                     this.health += heal;
                     GameWorld.spawnIndicator(47, 0, this.posX, this.posY, 40, 80, 33, this.getKey());
                     this.abilityReady = false;
                     this.abilityCounter = 0;
                  }
                  break;
               }
               case 15:
                  this.abilityReady = true;
                  break;
               case 18:
                  this.abilityReady = true;
                  break;
               case 19:
                  this.abilityReady = true;
                  break;
               case 20:
                  this.abilityReady = true;
                  break;
               default:
                  break;
               }
            } else {
               ++this.abilityCounter;
            }
         }
      }

      // Player commanders can show the hit message again only after 130 ticks, the value
      // takeDamage loads.
      if ((this.unitType == 11 || this.unitType == 12 || this.unitType == 13 || this.unitType == 14) && this.owner == 0 && this.voiceCooldown > 0) {
         --this.voiceCooldown;
      }

      // With ability flag 1 (armed by ability 7), attackRange becomes abilityParam(7, 4) while the
      // current target is a unit (mode 5) and returns to baseRange otherwise.
      if ((this.abilityFlags & 1) != 0) {
         Actor target;
         if ((target = GameWorld.findByKey(this.targetKey)) != null && target.mode == 5) {
            this.attackRange = GameWorld.abilityParam(7, 4);
         } else {
            this.attackRange = this.baseRange;
         }
      }

      // Ability 6 sets cooldownTicks to abilityParam(6, 2), and the test becomes true once it has
      // fallen to P2 - P5. Strike mode 2 therefore lasts abilityParam(6, 5) ticks: with P2 300 and
      // P5 60, combatMode returns to 1 at 240.
      if (this.unitType == 5 && this.strikePending && this.cooldownTicks - (GameWorld.abilityParam(6, 2) - GameWorld.abilityParam(6, 5)) < 1) {
         this.combatMode = 1;
         this.strikePending = false;
      }

      // With upgrade bit 131072, a type 5 unit counts other same-owner type 5 units within 100.
      // The loop body is empty because the whole test sits in its condition, which stops as soon
      // as the second ally is counted.
      if (this.unitType == 5 && (GameWorld.playerUpgrades & 131072) != 0) {
         int allies = 0;
         Unit other;

         for(int i = 0; i < 64 && (GameWorld.entityActive[i] != 1 || (other = (Unit)GameWorld.entities[i]).unitType != 5 || other.owner != this.owner || other == this || !this.inRange(GameWorld.entities[i], 100) || ++allies < 2); ++i) {
         }

         // The indicator appears only on the tick the pair condition becomes true.
         if (allies >= 2) {
            if (!this.alertFlag) {
               this.alertFlag = true;
               GameWorld.spawnIndicator(46, 0, this.posX, this.posY, 40, 90, 33, this.getKey());
            }
         } else {
            this.alertFlag = false;
         }
      }

      // Poison lasts abilityParam(18, 2) ticks and deals abilityParam(18, 4) as attack type 1
      // every abilityParam(18, 3) ticks, starting at once. A duration of 60 with interval 20 hits
      // at counts 0, 20 and 40, then the poison clears.
      if (this.poisoned) {
         int duration = GameWorld.abilityParam(18, 2);
         int interval = GameWorld.abilityParam(18, 3);
         int poisonDamage = GameWorld.abilityParam(18, 4);
         if (this.intervalCounter < duration) {
            if (this.intervalCounter % interval == 0) {
               this.takeDamage(poisonDamage, 1);
            }

            ++this.intervalCounter;
         } else {
            this.intervalCounter = 0;
            this.poisoned = false;
         }
      }

      // Reload, regeneration and slow don't advance in states 3 and 4. The reload counter is
      // capped at twice reloadTime, so reloadTime 20 stops counting at 40.
      if (this.delay != 3 && this.delay != 4) {
         ++this.attackCounter;
         if (this.attackCounter > this.reloadTime << 1) {
            this.attackCounter = (short)(this.reloadTime << 1);
         }

         // The timer must exceed 14 * regenRate, so regenRate 2 heals every 29 ticks. Rank must
         // reach regenMinLevel unless Hud.objectives[0][0] is -1. takeDamage and tryAttackMove
         // reset the timer, so only units that are neither hit nor firing heal.
         ++this.regenTimer;
         if (this.regenTimer > 14 * this.regenRate) {
            if ((this.upgradeLevel >= this.regenMinLevel || Hud.objectives[0][0] == -1) && this.health < this.maxHealth && this.health > 0) {
               this.health += this.regenAmount;
               if (this.health > this.maxHealth) {
                  this.health = this.maxHealth;
               }
            }

            this.regenTimer = 0;
         }

         // The slow ends by counting down to zero, where it stays.
         --this.slowTimer;
         if (this.slowTimer < 0) {
            this.slowTimer = 0;
         }
      }

      if (this.stunTimer > 0) {
         --this.stunTimer;
      }

      switch(this.delay) {
      case 0:
         // Heroic units charge deathProgress to 16 while idle and then enter state 10. After 15
         // idle ticks, commander types 12 and 14 enter guard mode by themselves.
         if (this.isHeroic && this.deathProgress < 16) {
            ++this.deathProgress;
            if (this.deathProgress >= 16) {
               this.setState2(10);
            }
         }

         this.updateFacing();
         ++this.counter;
         ++this.idleCounter;
         if (this.idleCounter > 14 && (this.unitType == 12 || this.unitType == 14) && !this.guardMode) {
            this.toggleGuard(true);
         }
         break;
      // Walking. A type 6 unit holding an active mark link (linkedOwner) doesn't move. More than 4
      // away from the waypoint, animated units and commanders first turn one step toward it and
      // don't advance until they face it.
      case 1: {
         boolean canStep = true;
         if (!this.linkedOwner) {
            if (this.animating) {
               int dx = this.params[0] - this.posX;
               int dy = this.params[1] - this.posY;
               byte dir;
               if (Math.abs(dx) + Math.abs(dy) > 4 && (dir = Actor.directionOf(dx, dy)) != this.facing) {
                  this.facing = Actor.turnToward(dir, this.facing);
                  this.setIdleOrders();
                  if (dir != this.facing) {
                     canStep = false;
                  }
               }
            }

            if (this.unitType == 11 || this.unitType == 12 || this.unitType == 13 || this.unitType == 10 || this.unitType == 14) {
               int dx = this.params[0] - this.posX;
               int dy = this.params[1] - this.posY;
               byte dir;
               if (Math.abs(dx) + Math.abs(dy) > 4 && (dir = Actor.directionOf(dx, dy)) != this.facing) {
                  // Commanders wait out an unfinished pose in 88..95 (offset by rankOffset). The
                  // break leaves the whole state case, so no step or auto-fire happens this tick.
                  if (this.animId + this.rankOffset >= 88 && this.animId + this.rankOffset <= 95 && !this.isAnimFinished()) {
                     break;
                  }

                  this.facing = Actor.turnToward(dir, this.facing);
                  this.setAttackOrders();
                  if (dir != this.facing) {
                     canStep = false;
                  }
               }
            }

            if (canStep) {
               this.updateSight();
               int oldX = this.posX;
               int oldY = this.posY;
               // Normal step size is attackDamage*(attackGap+1), because the unit moves only every
               // attackGap+1 ticks (see moveCooldown). A slow halves it.
               int speed = this.attackDamage * (this.attackGap + 1);
               if (this.slowTimer > 0) {
                  speed = speed * 50 / 100;
               }

               // Stun scales the step by upgradeParam(13, 5) instead of stopping the unit.
               if (this.stunTimer > 0) {
                  speed *= GameWorld.upgradeParam(13, 5);
               }

               // stepToward moves only when moveCooldown is 0 after this update. With attackGap 2
               // the value cycles 2, 1, 0, so the unit steps every third tick.
               if (this.moveCooldown > 0) {
                  --this.moveCooldown;
               } else {
                  this.moveCooldown = this.attackGap;
               }

               // A result of 1 (path done) or 2 (blocked) ends walking: the unit idles, runs the
               // trample check and updates the grid from its old position.
               if (this.stepToward(speed) != 0) {
                  this.setState2(0);
                  this.scanForTargets();
                  Grid.moveUnit(this, oldX, oldY);
                  break;
               }

               this.setIdleOrders();
               ++this.stepTimer;
               int dustFrame;
               // Terrain set 30 uses a different dust frame.
               if (Rules.terrainSet == 30) {
                  dustFrame = 15;
               } else {
                  dustFrame = 14;
               }

               // footstep dust every few steps
               if (this.stepTimer > 4 && this.isVisible) {
                  this.stepTimer = 0;
                  // Units with bit 16, which drawUnit doesn't draw, leave no dust. Index 2 of a
                  // frame point must be positive for dust to spawn there.
                  if ((this.statusFlags & 16) == 0) {
                     int[] foot;
                     if ((foot = this.getPointFrame(1, 0))[2] > 0) {
                        Actor dust;
                        (dust = GameWorld.createEffect(2)).initEffect(foot[0], foot[1], 28, dustFrame, 512, 2, 0);
                        dust.frameTimer = 8;
                     }

                     int[] otherFoot;
                     if ((otherFoot = this.getPointFrame(1, 1))[2] > 0) {
                        Actor dust;
                        (dust = GameWorld.createEffect(2)).initEffect(otherFoot[0], otherFoot[1], 28, dustFrame, 512, 2, 0);
                        dust.frameTimer = 8;
                     }
                  }
               }

               this.scanForTargets();
               Grid.moveUnit(this, oldX, oldY);
            }

            // When not stunned, a walking auto-attacker fires without stopping if its target is in
            // range and sight. tryAttackMove(true) sets casting, so state 7 keeps stepping and
            // returns to state 1.
            if (this.stunTimer <= 0) {
               if (this.canAutoAttack && this.targetKey != -1) {
                  Actor target;
                  if ((target = GameWorld.findByKey(this.targetKey)) != null && target.getHealth() > 0) {
                     int dx = target.posX - this.posX;
                     int dy = target.posY - this.posY;
                     int distance = Math.abs(dx) + Math.abs(dy);
                     // Line of sight is tested at height 10, or 16 for ranged units. The same pair
                     // is used for every sight test in this class.
                     int sightHeight = 10;
                     if (this.isRanged) {
                        sightHeight = 16;
                     }

                     if (distance <= this.attackRange && Rules.hasLineOfSight(this, target, sightHeight)) {
                        byte dir;
                        // Mounted units turn the overlay one step and wait. Others skip the shot
                        // only when the target is more than two of eight directions away: facing 1
                        // against direction 6 gives min(5, 3) = 3, so no shot. Type 6 fires
                        // without turning.
                        if (((dir = Actor.directionOf(dx, dy)) != this.facing || this.isMounted() && dir != this.baseDir) && this.unitType != 6) {
                           if (this.isMounted()) {
                              this.baseDir = Actor.turnToward(dir, this.baseDir);
                              this.setIdleOrders();
                           } else if (Math.min(Math.abs(this.facing - dir), 8 - Math.abs(this.facing - dir)) > 2) {
                              break;
                           }
                        }

                        // The shot waits for the body animation to finish and, on mounted units,
                        // for the overlay to face the target.
                        if (this.isAnimFinished() && (!this.isMounted() || this.baseDir == dir)) {
                           this.tryAttackMove(true);
                        }
                        break;
                     }

                     if (canStep) {
                        this.updateFacing();
                     }
                  }
                  break;
               }

               if (canStep) {
                  this.updateFacing();
               }
            }
         }
         break;
      }
      // Aiming. A heroic unit whose charge reached 16 moves to state 11 instead of aiming, and its
      // charge restarts in both cases.
      case 2:
         if (this.isHeroic) {
            if (this.deathProgress >= 16) {
               this.setState2(11);
            } else {
               this.pursueTarget();
            }

            this.deathProgress = 0;
            break;
         }

         this.pursueTarget();
         break;
      case 3:
         // hasPassive is set on units killed by trample. On frame 1 of death they leave a splat
         // from the direction opposite their facing: facing 6 gives 10, wrapped to 2, splat 14.
         if (this.hasPassive && this.frameIdx == 1) {
            int dir;
            if ((dir = this.facing + 4) > 7) {
               dir = dir - 7 - 1;
            }

            int splat = dir + 12;
            GameWorld.spawnDebris(this.posX, this.posY, 2, splat, 0, 1);
            Animation anim = Sprites.animations[2];
            anim.playAt(splat, this.posX, this.posY, 0);
            Rules.addEffect(Animation.lastEffect);
         }

         // The corpse state begins when the body animation ends and, for animated units, the
         // overlay has also wrapped or stopped.
         if (this.isAnimFinished() && (!this.animating || this.animating && this.isIdle())) {
            this.setState2(4);
         }
         break;
      case 4:
         // counter was loaded with the corpse time on entering state 4; removal waits for both
         // that time and the animation. The player's commander clears its HUD flag and marker
         // before it goes.
         --this.counter;
         if (this.isAnimFinished() && this.counter < 0) {
            if (this.owner == 0 && GameWorld.commanders[0] == this) {
               Hud.flags &= ~2;
               Hud.markers[0] = 0;
               Hud.refresh();
               if (Hud.screen == 2) {
                  Hud.setScreen(1, true);
               }
            }

            GameWorld.removeEntity(this);
         }
         break;
      // Status 2 means the path is ready: it is copied into waypoints, and a non-negative index
      // starts walking. Status -1 gives up and stops the unit under order 1.
      case 5: {
         int status;
         if ((status = PathFinder.status(this.pathId)) == 2) {
            this.waypointIndex = PathFinder.fetchPath(this.pathId, this.waypoints);
            this.pathId = -1;
            if (this.waypointIndex >= 0) {
               this.setWaypoint(this.waypointIndex);
               this.setState2(1);
               break;
            }

            this.setState2(0);
            break;
         }

         if (status == -1) {
            this.setOrder(1, -1, -1, -1);
         }
         break;
      }
      // Firing. An attack started while walking keeps stepping at plain attackDamage speed, halved
      // when slowed, until the path ends.
      case 7: {
         if (this.casting) {
            this.updateSight();
            int oldX = this.posX;
            int oldY = this.posY;
            int speed = this.attackDamage;
            if (this.slowTimer > 0) {
               speed = this.attackDamage * 50 / 100;
            }

            if (this.stepToward(speed) != 0) {
               this.casting = false;
            }

            this.scanForTargets();
            Grid.moveUnit(this, oldX, oldY);
         }

         boolean finished = false;
         // tryAttackMove left attackCounter at -1 and the reload step counts it up, so type 3
         // fires at counts 0 and 2 from frame points 0 and 1, and the second shot ends the attack.
         if (this.unitType == 3) {
            if (this.attackCounter == 2 || this.attackCounter == 0) {
               if (this.animSeq != 64 + this.baseDir && (this.statusFlags & 256) == 0) {
                  this.setAnimSeq(64 + this.baseDir);
               }

               this.doAction(this.owner, this.getRangeClass(), this.combatMode, this.damage * (this.boostTimer > -1 ? this.boostMultiplier : 1), this.targetKey, this.getPointFrame(4, this.attackCounter == 2 ? 1 : 0));
               if (this.attackCounter == 2) {
                  finished = true;
               }
            }
         } else if (this.unitType == 4) {
            // Type 4 fires the same way at counts 0 and 5, with half damage, from frame point 0
            // with the second index chosen by Fonts.random(2).
            if (this.attackCounter == 5 || this.attackCounter == 0) {
               if (this.animId != 16 + this.facing && (this.statusFlags & 256) == 0) {
                  this.setAnim(16 + this.facing);
               }

               this.doAction(this.owner, this.getRangeClass(), this.combatMode, this.damage * (this.boostTimer > -1 ? this.boostMultiplier : 1) >> 1, this.targetKey, this.getPointFrame(0, Fonts.random(2)));
               if (this.attackCounter == 5) {
                  finished = true;
               }
            }
         } else if (this.unitType != 2 && this.unitType != 15) {
            // Other types fire on frame unitParam(type, 21), using frame 6 in combat mode 10 and
            // at least frame 0. Mounted units watch the overlay frame, others the body frame.
            int fireFrame = GameWorld.unitParam(this.unitType, 21);
            if (this.combatMode == 10) {
               fireFrame = 6;
            }

            if (this.isMounted()) {
               if (fireFrame < 0) {
                  fireFrame = 0;
               }

               if (this.animFrame == fireFrame) {
                  this.doAction(this.owner, this.getRangeClass(), this.combatMode, this.damage * (this.boostTimer > -1 ? this.boostMultiplier : 1), this.targetKey, this.getPointFrame(4, 0));
               }
            } else {
               if (fireFrame < 0) {
                  fireFrame = 0;
               }

               if (this.frameIdx == fireFrame) {
                  this.doAction(this.owner, this.getRangeClass(), this.combatMode, this.damage * (this.boostTimer > -1 ? this.boostMultiplier : 1), this.targetKey, this.getPointFrame(0, 0));
               }
            }

            if (this.isAnimFinished() && !this.isMounted() || this.isIdle() && this.isMounted()) {
               finished = true;
            }
         } else {
            // Types 2 and 15 fire two shots on the same frame, from points 0 and 1.
            int fireFrame;
            if ((fireFrame = GameWorld.unitParam(this.unitType, 21)) < 0) {
               fireFrame = 0;
            }

            if (this.frameIdx == fireFrame) {
               this.doAction(this.owner, this.getRangeClass(), this.combatMode, this.damage * (this.boostTimer > -1 ? this.boostMultiplier : 1), this.targetKey, this.getPointFrame(0, 0));
               this.doAction(this.owner, this.getRangeClass(), this.combatMode, this.damage * (this.boostTimer > -1 ? this.boostMultiplier : 1), this.targetKey, this.getPointFrame(0, 1));
            }

            if (this.isAnimFinished()) {
               finished = true;
            }
         }

         if (finished) {
            // The counter is restored after the state change, so the reload stays measured from
            // the shot whatever setState2 does.
            short savedCounter = this.attackCounter;
            if (this.casting) {
               this.setState2(1);
            } else {
               this.setState2(2);
            }

            this.attackCounter = savedCounter;
         }
         break;
      }
      // State 8 is entered when a commander leaves guard. After the animation it resumes the
      // order: a pending move to orderX/orderY, an attack on targetKey, or the order re-issued.
      case 8:
         if (this.isAnimFinished()) {
            if (this.orderType == 2 && this.orderX != -1 && this.orderY != -1) {
               this.issueMove(this.orderX, this.orderY);
               break;
            }

            if (this.orderType == 3) {
               if (this.targetKey != -1) {
                  this.attackOrder(this.targetKey, -1, -1);
                  break;
               }

               this.setOrder(9, this.targetKey, -1, -1);
               break;
            }

            this.setOrder(this.orderType, this.targetKey, this.orderX, this.orderY);
         }
         break;
      // Guard entry turns one step per tick toward direction 5, waiting out poses 88..95. It then
      // claims land within 17 tiles and the zone, and plays pose 96 + rankOffset with bit 2048
      // held.
      case 9:
         if (this.facing != 5) {
            if (this.animId >= 88 && this.animId <= 95 && !this.isAnimFinished()) {
               break;
            }

            this.facing = Actor.turnToward((byte)5, this.facing);
            this.setAttackOrders();
            break;
         }

         this.revealArea(true);
         GameWorld.claimZone(this.posX, this.posY, 8);
         this.targetKey = -1;
         this.orderTimer = 6;
         this.setState2(0);
         this.statusFlags |= 2048;
         this.setAnim(96 + this.rankOffset);
         break;
      // After state 10, enemy units gain bit 16 and are no longer drawn; entering state 11 clears
      // it again.
      case 10:
         if (this.isAnimFinished()) {
            if (this.owner == 1) {
               this.statusFlags |= 16;
            }

            this.setState2(0);
         }
         break;
      case 11:
         if (this.isAnimFinished()) {
            this.setState2(0);
         }
         break;
      default:
         break;
      }

      if (this.spriteId >= 0) {
         this.advanceAnim();
      }

      // The overlay timer counts down each tick; at 0 the frame advances and the timer reloads
      // from the new frame. Past the last frame the sequence loops to 0, or holds when flag 2048
      // is set, and flag 32 records the wrap.
      if (this.animating && this.animSprite >= 0) {
         if (this.animTimer != 0 && (this.animFlags & 2080) != 2080) {
            this.animFlags &= ~32;
            --this.animTimer;
            if (this.animTimer <= 0) {
               Animation anim = Sprites.animations[this.animSprite];
               ++this.animFrame;
               if (this.animFrame >= anim.frameCount(this.animSeq)) {
                  if ((this.animFlags & 2048) != 0) {
                     --this.animFrame;
                  } else {
                     this.animFrame = 0;
                  }

                  this.animFlags |= 32;
               }

               this.animTimer = anim.frameDuration(this.animSeq, this.animFrame);
            }
         }

         // Frame point 2 gives the screen anchor for drawing the overlay.
         int[] point = this.getPointFrame(2, 0);
         this.drawX = point[0];
         this.drawY = point[1];
      }

      switch(this.orderType) {
      // Order 1 engages around the anchor params[2..3]. A walking unit beyond leashRange drops its
      // target. A target in range and sight starts aiming, or first makes a guarding commander
      // leave guard; a blocked target is pathed to. Without a target, an idle unit walks home once
      // more than half the leash away.
      case 1: {
         if (this.targetKey != -1) {
            if (this.delay == 1 && Math.abs(this.params[2] - this.posX) + Math.abs(this.params[3] - this.posY) > this.leashRange) {
               this.targetKey = -1;
               this.orderTimer = 6;
               this.setState2(0);
               break;
            }

            Actor target;
            if ((target = GameWorld.findByKey(this.targetKey)) == null || target.getHealth() <= 0) {
               this.targetKey = -1;
               this.setState2(0);
               this.orderTimer = 6;
               break;
            }

            if (this.delay != 2 && this.delay != 7 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.attackRange) {
               int sightHeight = 10;
               if (this.isRanged) {
                  sightHeight = 16;
               }

               if (Rules.hasLineOfSight(this, target, sightHeight)) {
                  if (this.guardMode) {
                     this.toggleGuard(false);
                  } else if (this.delay != 9 && this.delay != 8) {
                     this.setState2(2);
                  }
               } else if (this.delay != 5 && this.delay != 1) {
                  this.moveTo(target.posX, target.posY);
               }
            } else if (this.delay == 0) {
               this.moveTo(target.posX, target.posY);
            }
         } else if (this.delay == 0 && Math.abs(this.posX - this.params[2]) + Math.abs(this.posY - this.params[3]) > this.leashRange >> 1 && this.orderTimer <= 4) {
            this.moveTo(this.params[2], this.params[3]);
         }

         // The search runs when orderTimer reaches 0 and then every other tick; 6 delays it. Its
         // radius shrinks with drift from the anchor: sightRange 120 at 30 away searches 90. Bit
         // 16384 turns searching off.
         --this.orderTimer;
         if (this.orderTimer <= 0) {
            this.orderTimer = 2;
            int sightHeight = 10;
            if (this.isRanged) {
               sightHeight = 16;
            }

            if ((this.statusFlags & 16384) == 0) {
               int searchRange = this.sightRange - (Math.abs(this.params[2] - this.posX) + Math.abs(this.params[3] - this.posY));
               Actor found;
               if ((found = this.findTarget(this.owner, searchRange, this.attackRange, sightHeight, false)) != null) {
                  this.targetKey = found.getKey();
               }
            }
         }
         break;
      }
      // Move order. An idle unit with waypoints left re-requests a path to the final pair. With
      // the path used up, it steps away from any idle unit it overlaps, otherwise switches to
      // order 1 where it stands and drops any stun. While walking, auto-attackers pick targets
      // within the smaller of attack and sight range.
      case 2: {
         if (this.delay != 5) {
            if (this.delay == 0) {
               if (this.waypointIndex < 0) {
                  if (this.findFreeSpot()) {
                     this.setOrder(1, -1, -1, -1);
                  }

                  if (this.stunTimer > 0) {
                     this.stunTimer = 0;
                  }
                  break;
               }

               this.moveTo(((this.waypoints[0] & 255) << 3) + 4, ((this.waypoints[1] & 255) << 3) + 4);
               break;
            }

            if (this.canAutoAttack) {
               --this.orderTimer;
               if (this.orderTimer <= 0) {
                  this.orderTimer = 2;
                  int sightHeight = 10;
                  if (this.isRanged) {
                     sightHeight = 16;
                  }

                  int searchRange = this.attackRange > this.sightRange ? this.sightRange : this.attackRange;
                  Actor found;
                  if ((this.statusFlags & 16384) == 0 && (found = this.findTarget(this.owner, searchRange, this.attackRange, sightHeight, false)) != null && this.targetKey != found.getKey()) {
                     this.targetKey = found.getKey();
                     this.orderLocked = false;
                  }
               }
            }
         }
         break;
      }
      // Attack order. With no target, an idle unit falls back to order 0 once nothing overlaps it.
      // In range with sight, it aims; in range but blocked, it paths to the target unless already
      // walking or waiting; out of range, it paths to it from idle.
      case 3: {
         if (this.targetKey == -1) {
            if (this.delay == 0 && this.findFreeSpot()) {
               this.setOrder(0, -1, -1, -1);
            }

            this.orderLocked = false;
            break;
         }

         Actor target;
         if ((target = GameWorld.findByKey(this.targetKey)) != null && target.getHealth() > 0 && (this.statusFlags & 16384) == 0) {
            // A building of the unit's own side is dropped as a target.
            if (target.mode == 6 && ((Building)target).owner == this.owner) {
               this.targetKey = -1;
               this.setState2(0);
               this.orderLocked = false;
               break;
            }

            if (this.delay != 2 && this.delay != 7 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.attackRange) {
               int sightHeight = 10;
               if (this.isRanged) {
                  sightHeight = 16;
               }

               if (Rules.hasLineOfSight(this, target, sightHeight)) {
                  this.setState2(2);
                  break;
               }

               if (this.delay != 5 && this.delay != 1) {
                  this.moveTo(target.posX, target.posY);
               }
               break;
            }

            if (this.delay == 0) {
               this.moveTo(target.posX, target.posY);
               break;
            }

            // When a walking unit is within sightRange of a target, it compares its path's end
            // with the target's position. If they are farther apart than 24 + Fonts.random(24), it
            // idles so the next tick paths again toward where the target now is.
            if (this.delay == 1) {
               int dx = this.posX - target.posX;
               int dy = this.posY - target.posY;
               if (Math.abs(dx) + Math.abs(dy) < this.sightRange) {
                  // distance from the target to the end of the current path
                  int endDx = this.params[0] - target.posX;
                  int endDy = this.params[1] - target.posY;
                  int index = this.waypointIndex;

                  // index drops by 2 to the last pair, waypoints[0..1], the path's end; when no
                  // pair is left below, the current waypoint in params[0..1] is already the end.
                  while(index >= 0) {
                     index -= 2;
                     if (index >= 0) {
                        endDx = ((this.waypoints[index] & 255) << 3) + 4 - target.posX;
                        endDy = ((this.waypoints[index + 1] & 255) << 3) + 4 - target.posY;
                     }
                  }

                  if (Math.abs(endDx) + Math.abs(endDy) > 24 + Fonts.random(24)) {
                     this.setState2(0);
                  }
               }
            }
            break;
         }

         // A dead mode-13 target returns the unit to order 1; any other lost target just idles it.
         this.targetKey = -1;
         if (target != null && target.mode == 13 && target.getHealth() <= 0) {
            this.setOrder(1, -1, -1, -1);
         } else {
            this.setState2(0);
         }

         this.orderLocked = false;
         break;
      }
      // Order 6 keeps targetKey while its actor exists. When it is gone, the key is dropped and an
      // idle unit falls back to order 0 once nothing overlaps it.
      case 6: {
         Actor target = GameWorld.findByKey(this.targetKey);
         if (target == null) {
            this.targetKey = -1;
            if (this.delay == 0 && this.findFreeSpot()) {
               this.setOrder(0, -1, -1, -1);
            }
         }
         break;
      }
      // Route order. The Grid.points entry at indexOf holds x, y, next key and wait ticks at
      // offsets 1 to 4. On arrival the unit waits waitCounter ticks, fires at targets in range and
      // searches every other tick, then heads for the next key.
      case 8: {
         if (this.delay != 5) {
            if (this.delay == 0) {
               if (this.waypointIndex < 0) {
                  if (this.waitCounter > 0) {
                     --this.waitCounter;
                     if (this.targetKey != -1) {
                        Actor target;
                        if ((target = GameWorld.findByKey(this.targetKey)) != null && target.getHealth() > 0) {
                           if (this.delay != 2 && this.delay != 7 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.attackRange) {
                              int sightHeight = 10;
                              if (this.isRanged) {
                                 sightHeight = 16;
                              }

                              if (Rules.hasLineOfSight(this, target, sightHeight)) {
                                 this.setState2(2);
                                 break;
                              }

                              this.targetKey = -1;
                              break;
                           }

                           this.targetKey = -1;
                           break;
                        }

                        this.targetKey = -1;
                        this.orderTimer = 6;
                        break;
                     }

                     --this.orderTimer;
                     if (this.orderTimer <= 0) {
                        this.orderTimer = 2;
                        int sightHeight = 10;
                        if (this.isRanged) {
                           sightHeight = 16;
                        }

                        Actor found;
                        if ((this.statusFlags & 16384) == 0 && (found = this.findTarget(this.owner, this.sightRange, this.attackRange, sightHeight, false)) != null) {
                           this.targetKey = found.getKey();
                        }
                     }
                     break;
                  }

                  int pointIndex;
                  // The next key is read masked to 16 bits. A route point that can't be found ends
                  // the route in order 1.
                  if ((pointIndex = Grid.indexOf(this.reserveTarget)) >= 0) {
                     int next;
                     if ((next = Grid.points[pointIndex + 3] & 65535) >= 0) {
                        this.setOrder(8, next, -1, -1);
                        break;
                     }

                     this.setOrder(1, -1, -1, -1);
                     break;
                  }

                  this.setOrder(1, -1, -1, -1);
                  break;
               }

               this.moveTo(((this.waypoints[0] & 255) << 3) + 4, ((this.waypoints[1] & 255) << 3) + 4);
               break;
            }

            // While walking the route, a target in range and sight is fired at, and one in range
            // but blocked is dropped. Out of range, the target is kept and the smaller-radius
            // search may replace it.
            if (this.targetKey != -1) {
               Actor target;
               if ((target = GameWorld.findByKey(this.targetKey)) != null && target.getHealth() > 0) {
                  if (this.delay != 2 && this.delay != 7 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.attackRange) {
                     int sightHeight = 10;
                     if (this.isRanged) {
                        sightHeight = 16;
                     }

                     if (Rules.hasLineOfSight(this, target, sightHeight)) {
                        this.setState2(2);
                        break;
                     }

                     this.targetKey = -1;
                     break;
                  }

                  --this.orderTimer;
                  if (this.orderTimer <= 0) {
                     this.orderTimer = 2;
                     int sightHeight = 10;
                     if (this.isRanged) {
                        sightHeight = 16;
                     }

                     int searchRange = this.attackRange > this.sightRange ? this.sightRange : this.attackRange;
                     Actor found;
                     if ((this.statusFlags & 16384) == 0 && (found = this.findTarget(this.owner, searchRange, this.attackRange, sightHeight, false)) != null && this.targetKey != found.getKey()) {
                        this.targetKey = found.getKey();
                     }
                  }
                  break;
               }

               this.targetKey = -1;
               this.orderTimer = 6;
               break;
            }

            --this.orderTimer;
            if (this.orderTimer <= 0) {
               this.orderTimer = 2;
               int sightHeight = 10;
               if (this.isRanged) {
                  sightHeight = 16;
               }

               Actor found;
               if ((this.statusFlags & 16384) == 0 && (found = this.findTarget(this.owner, this.sightRange, this.attackRange, sightHeight, false)) != null) {
                  this.targetKey = found.getKey();
               }
            }
         }
         break;
      }
      // Orders 9 and 10 differ only in the forceSearch flag passed to findTarget.
      case 9:
         this.chaseTarget(false);
         break;
      case 10:
         this.chaseTarget(true);
         break;
      // Order 11 never paths. It fires at a target already in range and sight, and otherwise
      // searches within sightRange every other tick.
      case 11: {
         if (this.targetKey != -1) {
            Actor target;
            if ((target = GameWorld.findByKey(this.targetKey)) == null || target.getHealth() <= 0) {
               this.targetKey = -1;
               this.setState2(0);
               this.orderTimer = 6;
               break;
            }

            if (this.delay != 2 && this.delay != 7 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.attackRange) {
               int sightHeight = 10;
               if (this.isRanged) {
                  sightHeight = 16;
               }

               if (Rules.hasLineOfSight(this, target, sightHeight)) {
                  if (this.guardMode) {
                     this.toggleGuard(false);
                     break;
                  }

                  if (this.delay != 9 && this.delay != 8) {
                     this.setState2(2);
                  }
                  break;
               }
            }
         }

         --this.orderTimer;
         if (this.orderTimer <= 0) {
            this.orderTimer = 2;
            int sightHeight = 10;
            if (this.isRanged) {
               sightHeight = 16;
            }

            Actor found;
            if ((this.statusFlags & 16384) == 0 && (found = this.findTarget(this.owner, this.sightRange, this.attackRange, sightHeight, false)) != null) {
               this.targetKey = found.getKey();
            }
         }
         break;
      }
      default:
         break;
      }

      // The boost ends on the tick its timer reaches 0.
      if (this.boostTimer == 0) {
         this.boostTimer = -1;
         this.boostMultiplier = -1;
      }

      // Keys of removed or dead targets are cleared at the end of every tick that gets this far.
      Actor target;
      if (this.targetKey != -1 && ((target = GameWorld.findByKey(this.targetKey)) == null || target.getHealth() <= 0)) {
         this.targetKey = -1;
      }
   }

   /**
    * Requires orderLocked, a living unit and HUD screen other than 5. A selected player unit on a
    * move order gets a white line to orderX/orderY, and any player unit gets a red line to its
    * target. Screen y adds Game.hudOffset.
    */
   public final void drawParticles(Canvas canvas) {
      if (this.health <= 0) {
         return;
      }

      if (!this.orderLocked) {
         return;
      }

      if (this.isSelected && this.orderType == 2 && this.orderX != -1 && this.orderY != -1 && this.owner == 0 && Hud.screen != 5) {
         canvas.setColor(16777215);
         canvas.drawLine(0 + this.posX - Camera.x, Game.hudOffset + this.posY - Camera.y, 0 + this.orderX - Camera.x, Game.hudOffset + this.orderY - Camera.y);
      }

      Actor target;
      if ((target = GameWorld.findByKey(this.targetKey)) != null && this.owner == 0 && Hud.screen != 5) {
         canvas.setColor(16711680);
         canvas.drawLine(0 + this.posX - Camera.x, Game.hudOffset + this.posY - Camera.y, 0 + target.posX - Camera.x, Game.hudOffset + target.posY - Camera.y);
      }
   }

   /**
    * Draws the body with the owner's palette, the overlay while deathProgress < 16, label, status
    * icons, rank, bars, ability name and stun text. It clears wasHit at the end, so the bars shown
    * for a hit last until the next draw.
    */
   public final void drawUnit(Canvas canvas) {
      if ((this.statusFlags & 16) != 0) {
         return;
      }

      // labelX and labelY are the cursor for status icons. Each aura or boost icon moves it 20
      // pixels right, and animated units lift it 6 pixels.
      this.labelX = this.posX - 10 - Camera.x;
      this.labelY = this.position[1] - 3 - 1 - Camera.y + Game.hudOffset;
      Animation body = Sprites.animations[this.spriteId];
      int palette = 0;
      if (this.owner == 0) {
         palette = 0;
      } else if (this.owner == 1) {
         // Enemy units use palette 1 only when viewMode equals sharedMode.
         if (GameWorld.viewMode != GameWorld.sharedMode) {
            palette = 0;
         } else {
            palette = 1;
         }
      }

      body.setPalette(palette);
      this.drawBody();
      if (this.animating && this.deathProgress < 16) {
         int mountX = this.drawX - Camera.x;
         int mountY = this.drawY - Camera.y;
         if ((this.statusFlags & 8192) == 0) {
            mountY += Game.hudOffset;
         }

         Animation mount = Sprites.animations[this.animSprite];
         mount.drawFrame(this.animSeq, this.animFrame, mountX, mountY, this.animFlags & 7);
      }

      if (this.showLabel) {
         int textX = this.posX - Camera.x;
         int textY = this.position[1] - Camera.y + Game.hudOffset - 20;
         Font.setFont(Game.fonts[0]);
         // Only type 15 sets showLabel in loadStats, so this draws text id 884 - 15 = 869.
         Font.drawString(Font.getString(884 - this.unitType, (Label)null), textX, textY, 1);
      }

      if (GameWorld.viewMode == 1 && this.isMarked) {
         Animation icons = Sprites.animations[21];
         if (this.animating) {
            this.labelY -= 6;
         }

         icons.drawIcon(53, this.labelX + 35, this.labelY - 5, 0);
      }

      if (this.poisoned && GameWorld.viewMode == 1) {
         Animation icons = Sprites.animations[21];
         if (this.animating) {
            this.labelY -= 6;
         }

         icons.drawIcon(47, this.labelX + 35, this.labelY - 5, 0);
      }

      Animation icons;
      if (GameWorld.viewMode == 0) {
         icons = Sprites.animations[38];
      } else {
         icons = Sprites.animations[21];
      }

      icons.setPalette(0);
      if (this.animating) {
         this.labelY -= 6;
      }

      if (this.nearHealer && this.owner == 0) {
         icons.drawIcon(57, this.labelX, this.labelY, 0);
         this.labelX += 20;
      }

      if (this.nearRepairer && this.owner == 0) {
         icons.drawIcon(61, this.labelX, this.labelY, 0);
         this.labelX += 20;
      }

      if (this.boostTimer > -1 && this.owner == 0) {
         icons.drawIcon(68, this.labelX, this.labelY, 0);
         this.labelX += 20;
      }

      // Rank 1 uses icon 63; rank 2 and above use icon 76.
      if (this.upgradeLevel != 0 && this.health > 0) {
         int rankX = this.posX - 10 - Camera.x - 5;
         int rankY = this.position[1] - 3 - 1 - Camera.y + Game.hudOffset;
         Animation ranks = Sprites.animations[9];
         if (this.upgradeLevel == 1) {
            ranks.drawIcon(63, rankX, rankY, 0);
         } else if (this.upgradeLevel >= 2) {
            ranks.drawIcon(76, rankX, rankY, 0);
         }
      }

      // Bars are drawn when the unit is selected, was hit or is highlighted. They move up 15
      // pixels with a shield, or 6 for overlay units.
      if (this.isSelected || this.wasHit || this.highlighted) {
         if (this.health > 0) {
            int barX = this.posX - 10 - Camera.x;
            int barY = this.position[1] - 3 - 1 - Camera.y + Game.hudOffset;
            if (this.shieldAmount > 0) {
               barY -= 15;
            } else if (this.animating) {
               barY -= 6;
            }

            // ability cooldown bar
            int ability;
            // Shown for the player's units whose ability is unlocked. The filled width is
            // (cooldown - cooldownTicks) * 20 / cooldown, so 75 ticks left of 300 fills 15 of 20
            // pixels. While highlighted it is hidden on frames where frameCount % 6 is below 3.
            if ((ability = GameWorld.unitParam(this.unitType, 30)) != -1 && (1 << ability & GameWorld.playerUpgrades) != 0 && this.owner == 0) {
               canvas.setColor(26763);
               int cooldown;
               int remaining = (cooldown = GameWorld.abilityParam(ability, 2)) - this.cooldownTicks;
               if (cooldown > 0) {
                  canvas.drawRect(barX, barY, 20, 3);
                  if (remaining > 0 && (!this.highlighted || Game.frameCount % 6 / 3 != 0)) {
                     canvas.fillRect(barX, barY, remaining * 20 / cooldown, 3);
                     canvas.setColor(354565);
                     canvas.drawRect(barX, barY, remaining * 20 / cooldown, 3);
                  }
               }

               barY -= 3;
            }

            // Health above maximum is used as the scale, so the bar never grows past 20 pixels:
            // 250 hp over a max of 200 draws full.
            short barMax = this.maxHealth;
            if (this.health > barMax) {
               barMax = this.health;
            }

            if (this.owner == 0) {
               canvas.setColor(700682);
            } else if (this.owner != 2 && this.owner != 3) {
               canvas.setColor(16711680);
            } else {
               canvas.setColor(16776960);
            }

            // The zero check avoids dividing by zero for a unit with no maximum.
            if (barMax != 0) {
               canvas.fillRect(barX, barY, this.health * 20 / barMax, 3);
            }

            if (this.owner == 0) {
               canvas.setColor(354565);
            } else if (this.owner != 2 && this.owner != 3) {
               canvas.setColor(9830400);
            } else {
               canvas.setColor(16566528);
            }

            canvas.drawRect(barX, barY, 20, 3);
            if (barMax != 0) {
               canvas.drawRect(barX, barY, this.health * 20 / barMax, 3);
            }
         }
      }

      // The shield bar's width is shieldAmount * 20 / shieldMax, so a fresh shield is full. At 0
      // only the outline is drawn.
      if (this.shieldAmount >= 0) {
         if (this.health > 0 && this.shieldAmount >= 0 && (this.isSelected || this.wasHit)) {
            int barX = this.posX - 10 - Camera.x;
            int barY = this.position[1] - 6 - Camera.y + Game.hudOffset - 3;
            barY -= 6;
            canvas.setColor(96);
            canvas.drawRect(barX, barY, 20, 3);
            canvas.fillRect(barX, barY, this.shieldAmount * 20 / this.shieldMax, 3);
            canvas.setColor(96);
            canvas.drawRect(barX, barY, 20, 3);
            if (this.shieldAmount != 0) {
               canvas.drawRect(barX, barY, this.shieldAmount * 20 / this.shieldMax, 3);
            }
         }
      }

      // The ability name is drawn at the unit's position on a translucent box 4 pixels wider than
      // the text.
      if (this.highlighted) {
         int ability = GameWorld.unitParam(this.unitType, 30);
         Label name;
         int width = Font.textWidth(name = Font.getString(abilityNameId(ability), new Label(""))) + 4;
         int height = Font.lineHeight() + 2;
         int textX = 0 + this.posX - Camera.x;
         int textY = Game.hudOffset + this.posY - Camera.y;
         Fonts.fillTranslucent(canvas, -1610612736, textX, textY, width, height);
         Font.drawString(name, textX, textY, 0);
      }

      // The stun text is wrapped to half the screen width.
      if (this.stunTimer > 0) {
         int textX = 0 + this.posX - Camera.x;
         int textY = Game.hudOffset + this.position[1] - Camera.y - 20;
         Label text = Font.getString(883, (Label)null);
         Font.setFont(Game.fonts[0]);
         short[] lines = Font.wrap(text, null, Game.screenWidth >> 1, (short)124);
         Font.drawLines(text, lines, 1, lines[0], textX, textY, 1);
      }

      this.wasHit = false;
   }

   /**
    * Returns 2 only for owner 1 units when viewMode equals sharedMode, otherwise 1, following the
    * same condition as the palette in drawUnit.
    */
   public final int getAttackRank() {
      int rank = 1;
      if (this.owner == 0) {
         rank = 1;
      } else if (this.owner == 1) {
         if (GameWorld.viewMode != GameWorld.sharedMode) {
            rank = 1;
         } else {
            rank = 2;
         }
      }

      return rank;
   }

   /**
    * False for dead units and for statusFlags bits 1024 or 16. With forAlly, only owner 0
    * qualifies; otherwise owner 1 units with bit 0x8000 are excluded.
    */
   public final boolean canBeTargeted(boolean forAlly) {
      if (this.health <= 0) {
         return false;
      } else if ((this.statusFlags & 1024) != 0) {
         return false;
      } else if ((this.statusFlags & 16) != 0) {
         return false;
      } else if (forAlly) {
         if (this.owner == 0) {
            return true;
         } else {
            return false;
         }
      } else if (this.owner == 1 && (this.statusFlags & 0x8000) != 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Every state change in this class goes through here. Exit work runs for the old state; states
    * 8 to 11 refuse to leave before their animation ends, which drops the request rather than
    * queuing it. Entry work follows, and delay is written last, so entry code still sees the old
    * state.
    */
   public final void setState2(int state) {
      if (this.delay == state) {
         return;
      }

      switch(this.delay) {
      case 2:
         if (this.casting) {
         }
         break;
      case 3:
         // Leaving state 3 ends both sides of any mark link and restores attackRange. The shield
         // is kept only while the unit is alive and has shield left.
         if (GameWorld.findByKey(this.linkedKey) != null) {
            ((Unit)GameWorld.findByKey(this.linkedKey)).isMarked = false;
         }

         if (GameWorld.findByKey(this.linkerKey) != null) {
            ((Unit)GameWorld.findByKey(this.linkerKey)).linkedOwner = false;
            ((Unit)GameWorld.findByKey(this.linkerKey)).abilityFlags = 0;
            this.attackRange = this.baseRange;
            new StringBuffer().append(" _fire_range = ").append(this.attackRange).toString();
         }

         if (this.health > 0 && this.shieldAmount > 0) {
            break;
         }

         this.shieldAmount = -1;
         this.tickCounter = 0;
         GameWorld.removeEntity(this.carriedItem);
         break;
      case 8:
      case 9:
         if (!this.isAnimFinished()) {
            return;
         }
         break;
      case 10:
      case 11:
         if (!this.isAnimFinished()) {
            return;
         }
         break;
      default:
         break;
      }

      this.actionKind = 3;
      // Guard mode keeps bit 2048 set across state changes.
      if (!this.guardMode) {
         this.statusFlags &= ~2048;
      }

      this.animFlags &= ~2048;
      switch(state) {
      // Idle and path-waiting states reset the pose, set counter to minus Fonts.randomRange(100,
      // 200) and restart the idle count used for auto-guard.
      case 0:
      case 5:
         this.resetCombat();
         this.counter = -Fonts.randomRange(100, 200);
         this.idleCounter = 0;
         break;
      case 1:
         this.setIdleOrders();
         this.stepTimer = 0;
         this.moveCooldown = this.attackGap;
         break;
      case 2:
         this.resetCombat();
         break;
      // Death forces health to 0 and plays pose 24 + rankOffset + facing with a ground effect;
      // overlay types also switch to sequence 72 + baseDir. A ready ability 20 then deals
      // abilityParam(20, 5) within abilityParam(20, 4), and some types leave debris 8 or 9.
      case 3: {
         this.health = 0;
         if ((this.statusFlags & 256) == 0) {
            this.statusFlags |= 2048;
            this.animFlags |= 2048;
            switch(this.unitType) {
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
               GameWorld.createEffect(2).initEffect(this.posX, this.posY + 10, 19, 1, 512, 4, 0);
               this.setAnim(24 + this.rankOffset + this.facing);
               break;
            case 1:
            case 3:
            case 7:
            case 8:
            case 9:
               this.setAnimSeq(72 + this.baseDir);
               GameWorld.createEffect(2).initEffect(this.posX, this.posY + 10, 19, 1, 512, 4, 0);
               this.setAnim(24 + this.rankOffset + this.facing);
               break;
            default:
               break;
            }
         }

         this.deathProgress = 0;
         this.slowTimer = 0;
         if (this.abilityType == 20 && this.abilityReady) {
            GameWorld.spawnIndicator(49, 0, this.posX, this.posY, 40, 92, 33, this.getKey());
            int blastRadius = GameWorld.abilityParam(20, 4);
            int blastDamage = GameWorld.abilityParam(20, 5);
            GameWorld.areaDamage(this.posX, this.posY, blastRadius, blastDamage, 1, this.getKey());
         }

         int debris;
         switch(this.unitType) {
         case 1:
         case 2:
         case 8:
         case 15:
            debris = 8;
            break;
         case 3:
         case 4:
         case 9:
            debris = 9;
            break;
         default:
            debris = -1;
            break;
         }

         if (debris != -1) {
            GameWorld.spawnDebris(this.posX, this.posY, 2, debris, 0, 1);
            Animation anim = Sprites.animations[2];
            anim.playAt(debris, this.posX, this.posY, 0);
            Rules.addEffect(Animation.lastEffect);
         }
         break;
      }
      // The corpse state takes the unit out of the counts that endTurn added it to. counter gets
      // the corpse time unitParam(type, 9), and actionKind becomes 1.
      case 4: {
         Grid.moveUnit(this, this.posX, this.posY);
         this.actionKind = 1;
         this.counter = GameWorld.unitParam(this.unitType, 9);
         if ((this.statusFlags & 256) == 0) {
            this.statusFlags |= 2048;
            this.animFlags |= 2048;
            switch(this.unitType) {
            case 0:
            case 2:
            case 15:
               this.setAnim(32 + this.facing);
               break;
            case 1:
            case 3:
            case 7:
            case 8:
            case 9:
               this.setAnim(32 + this.facing);
               this.setAnimSeq(80 + this.baseDir);
               break;
            case 4:
            case 5:
            case 6:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
               this.setAnim(32 + this.rankOffset + this.facing);
               break;
            default:
               break;
            }

            if (this.animating) {
               switch(this.unitType) {
               case 11:
               case 13:
                  this.setAnimSeq(80 + this.baseDir);
                  break;
               default:
                  break;
               }
            }
         }

         GameWorld.countRemove(5, this.unitType, this.owner);
         if (this.owner == 0) {
            --GameWorld.playerUnitCount;
         }

         if (this.owner == 1) {
            --GameWorld.enemyUnitCount;
         }
         break;
      }
      // State 11 first clears bit 16 for enemy units, then falls into state 10's heroic pose: 88 +
      // facing for 10 and 104 + facing for 11.
      case 11:
         if (this.owner == 1) {
            this.statusFlags &= ~16;
         }
      case 10:
         if (this.isHeroic && (this.statusFlags & 256) == 0) {
            this.statusFlags |= 2048;
            if (state == 10) {
               this.setAnim(88 + this.facing);
            } else if (state == 11) {
               this.setAnim(104 + this.facing);
            }
         }
         break;
      default:
         break;
      }

      // Bounds are refreshed after any pose change above.
      this.refreshStats();
      this.delay = state;
   }

   /**
    * Copies getBounds() into position through Fonts.copyBounds and keeps the array it returns.
    */
   private void refreshStats() {
      this.position = Fonts.copyBounds(this.position, this.getBounds());
   }

   /**
    * Damage is scaled by terrainCosts[attackType][armor] / 64, so 40 points of type 0 against
    * armor 1 deal 40 * 51 >> 6 = 31. A shield absorbs first: with a shield of 10, 25 damage costs
    * 15 health. Reaching 0 hp shares experience and starts the death order.
    */
   public final void takeDamage(int amount, int attackType) {
      this.regenTimer = 0;
      if (this.isHeroic && this.deathProgress < 16) {
         this.deathProgress = 0;
      }

      if (this.owner == 0) {
         if (this.hitDirection < 0) {
            this.recentlyHit = false;
         }

         this.hitDirection = 14;
         if (Game.hasOption(3)) {
            return;
         }
      } else {
         this.recentlyHit = true;
      }

      int base = this.unitType * 34;
      short armor = GameWorld.unitStats[base + 7];
      // Under option 3, player units return before this point and take no damage, yet their
      // regeneration timer and hit marker are still reset.
      int dealt = amount * terrainCosts[attackType][armor] >> 6;
      if ((this.unitType == 11 || this.unitType == 12 || this.unitType == 13 || this.unitType == 14) && this.owner == 0 && this.voiceCooldown == 0) {
         Hud.showMessage(865, -1, 50, true);
         this.voiceCooldown = 130;
      }

      // Damage to a unit already at 0 hp is ignored, so each death shares experience once.
      if (this.health > 0) {
         if (this.shieldAmount > 0) {
            if (dealt <= this.shieldAmount) {
               this.shieldAmount -= dealt;
            } else {
               this.health -= dealt - this.shieldAmount;
               this.shieldAmount = 0;
            }
         } else {
            this.health -= dealt;
         }

         if (this.health <= 0) {
            this.health = 0;
            // share experience among nearby enemies
            int witnesses = 0;
            // Only active units in the first 64 slots are checked. Every enemy within 120 gets an
            // equal share of the experience.
            byte[] nearby = new byte[64];

            for(int i = 0; i < 64; ++i) {
               Unit other;
               if (GameWorld.entityActive[i] == 1 && (other = (Unit)GameWorld.entities[i]).owner != this.owner && other.health > 0 && Math.abs(other.posX - this.posX) + Math.abs(other.posY - this.posY) < 120) {
                  ++witnesses;
                  nearby[i] = 1;
               }
            }

            for(int i = 0; i < 64; ++i) {
               if (nearby[i] == 1) {
                  ((Unit)GameWorld.entities[i]).addProgress(5, this.unitType, witnesses);
               }
            }

            // Order 5 enters state 3 and blocks all later setOrder calls.
            this.setOrder(5, -1, -1, -1);
            GameWorld.releaseUnit(this);
         }
      }
   }

   /**
    * Restarts the overlay at frame 0 with that frame's duration and clears the wrap flag;
    * animSprite must index a loaded animation.
    */
   final void setAnimSeq(int seq) {
      this.animSeq = seq;
      this.animFrame = 0;
      this.animTimer = Sprites.animations[this.animSprite].frameDuration(this.animSeq, this.animFrame);
      this.animFlags &= ~32;
   }

   /**
    * True once the overlay timer has stopped at 0 or the sequence has wrapped since the last
    * setAnimSeq.
    */
   private boolean isIdle() {
      if (this.animTimer != 0 && (this.animFlags & 32) == 0) {
         return false;
      }

      return true;
   }

   /**
    * Draws three nested outlines (50x20, 52x22, 54x24) around a selected, living, drawn and
    * visible unit.
    */
   public final void drawShield(Canvas canvas) {
      if (this.isSelected) {
         if (this.health <= 0) {
            return;
         }

         if ((this.statusFlags & 16) != 0) {
            return;
         }

         if (!this.isVisible) {
            return;
         }

         int screenX = this.posX - Camera.x;
         int screenY = this.posY - Camera.y + Game.hudOffset;
         int boxY = screenY - 5;
         int boxX = screenX - 25;
         int outerColor = 184645;
         int innerColor = 10222532;
         canvas.setColor(outerColor);
         canvas.drawOutline(boxX, boxY, 50, 20);
         canvas.setColor(innerColor);
         canvas.drawOutline(boxX - 1, boxY - 1, 52, 22);
         canvas.setColor(outerColor);
         canvas.drawOutline(boxX - 2, boxY - 2, 54, 24);
      }
   }

   /**
    * Sets the current step target params[0..1]; stepToward sets it to -1, -1 when the path ends.
    */
   private void setParticleOffset(int x, int y) {
      this.params[0] = (short)x;
      this.params[1] = (short)y;
   }

   /**
    * Converts a tile pair to the tile's centre pixel: byte 10 gives 10 * 8 + 4 = 84. The & 255
    * reads bytes above 127 as tiles 128 to 255.
    */
   private void setWaypoint(int idx) {
      this.params[0] = (short)(((this.waypoints[idx] & 255) << 3) + 4);
      this.params[1] = (short)(((this.waypoints[idx + 1] & 255) << 3) + 4);
   }

   /**
    * Sets the anchor params[2..3] used by the leash and the order 1 search radius.
    */
   private void setDestination(int x, int y) {
      this.params[2] = (short)x;
      this.params[3] = (short)y;
   }

   /**
    * Stores the move point that state 8 resumes after a commander leaves guard.
    */
   public final void setHome(int x, int y) {
      this.orderX = (short)x;
      this.orderY = (short)y;
   }

   /**
    * Clamps the point to 1..mapWidth-1 and 1..mapHeight-1, then reuses an outstanding path request
    * through requery or starts a new one. An id of -1 stops the unit under order 0; otherwise it
    * waits in state 5.
    */
   private void moveTo(int x, int y) {
      if (x >= Rules.mapWidth) {
         x = Rules.mapWidth - 1;
      }

      if (x <= 0) {
         x = 1;
      }

      if (y >= Rules.mapHeight) {
         y = Rules.mapHeight - 1;
      }

      if (y <= 0) {
         y = 1;
      }

      if (this.pathId != -1) {
         this.pathId = PathFinder.requery(this.pathId, this.posX, this.posY, x, y);
      } else {
         this.pathId = PathFinder.request(this.posX, this.posY, x, y);
      }

      if (this.pathId == -1) {
         this.setOrder(0, -1, -1, -1);
         return;
      }

      this.setState2(5);
   }

   /**
    * Turns the overlay one step toward the body's facing and starts sequence 56 + baseDir if
    * another one is playing.
    */
   private void updateFacing() {
      if (this.animating && this.facing != this.baseDir) {
         this.baseDir = Actor.turnToward(this.facing, this.baseDir);
         if (this.animSeq != 56 + this.baseDir) {
            this.setAnimSeq(56 + this.baseDir);
         }
      }
   }

   /**
    * Fires when attackCounter exceeds the scaled reload: 70 percent near a repairer, then 100 -
    * upgradeParam(8, 5) percent while the owner's haste runs. reloadTime 40 with both at haste 20
    * needs more than 40 * 70 / 100 * 80 / 100 = 22. On success the counter restarts at -1 and
    * state 7 begins.
    */
   private void tryAttackMove(boolean moving) {
      short readiness = this.attackCounter;
      int reloadPercent = 100;
      int hastePercent = 100;
      if (this.nearRepairer) {
         reloadPercent = 70;
      }

      if (GameWorld.hasteTimers[this.owner] > 0) {
         hastePercent = 100 - GameWorld.upgradeParam(8, 5);
      }

      if (readiness > this.reloadTime * reloadPercent / 100 * hastePercent / 100) {
         this.attackCounter = -1;
         int anim = 64;
         switch(this.unitType) {
         case 0:
         case 2:
         case 4:
         case 5:
         case 10:
         case 12:
         case 14:
         case 15:
            anim = 16;
            break;
         // Type 6 against units other than commanders, type 9 and type 4 uses pose 48 once flag 2
         // is set. With only flag 1, it marks an unmarked target for 150000 / maxHealth ticks,
         // links both keys and starts the ability 7 cooldown. Otherwise the flags clear and it
         // uses pose 16.
         case 6: {
            Actor target;
            if ((target = GameWorld.findByKey(this.targetKey)).mode == 5 && ((Unit)target).unitType != 11 && ((Unit)target).unitType != 12 && ((Unit)target).unitType != 13 && ((Unit)target).unitType != 14 && ((Unit)target).unitType != 9 && ((Unit)target).unitType != 4) {
               if ((this.abilityFlags & 2) != 0) {
                  anim = 48;
                  break;
               }

               if ((this.abilityFlags & 1) != 0 && !((Unit)target).isMarked) {
                  anim = 40;
                  ((Unit)target).isMarked = true;
                  ((Unit)target).linkTimer = 150000 / ((Unit)target).maxHealth;
                  this.linkedKey = target.getKey();
                  ((Unit)target).linkerKey = this.getKey();
                  this.linkedOwner = true;
                  this.abilityFlags |= 2;
                  this.cooldownTicks = GameWorld.abilityParam(7, 2);
                  break;
               }
            }

            this.abilityFlags = 0;
            anim = 16;
            break;
         }
         case 9:
            if (this.combatMode == 10) {
               anim = 97;
            }
            break;
         case 11:
         case 13:
            if (!this.isMounted()) {
               anim = 16;
            }
            break;
         default:
            break;
         }

         // casting records whether the shot began while walking, which decides between states 1
         // and 2 when firing ends.
         this.casting = moving;
         this.regenTimer = 0;
         if (this.isMounted()) {
            if ((this.statusFlags & 256) == 0) {
               this.setAnimSeq(anim + this.baseDir);
            }
         } else if ((this.statusFlags & 256) == 0) {
            this.setAnim(anim + this.rankOffset + this.facing);
         }

         this.setState2(7);
         return;
      }

      this.pendingAbility = -1;
   }

   // returns 0 while moving, 1 when the path is done, 2 when blocked
   private int stepToward(int speed) {
      short targetX = this.params[0];
      short targetY = this.params[1];
      int dx = targetX - this.posX;
      int dy = targetY - this.posY;
      int absDx = Math.abs(dx);
      int absDy = Math.abs(dy);
      int distance = absDx + absDy;
      boolean blockedHere = false;
      int result;
      if (this.moveCooldown > 0) {
         result = 0;
      } else {
         if (Rules.tileCost(this.posX, this.posY) > 4) {
            blockedHere = true;
         }

         if (distance <= 4) {
            if (!blockedHere && Rules.tileCost(targetX, targetY) > 4) {
               result = 2;
            } else {
               this.posX = targetX;
               this.posY = targetY;
               result = 1;
            }
         } else {
            this.facing = Actor.directionOf(dx, dy);
            if (distance <= speed) {
               if (!blockedHere && Rules.tileCost(targetX, targetY) > 4) {
                  result = 2;
               } else {
                  this.posX = targetX;
                  this.posY = targetY;
                  result = 1;
               }
            } else {
               int major = absDx > absDy ? absDx : absDy;
               int stepX = dx * speed / major;
               int stepY = dy * speed / major;
               this.posX += stepX;
               this.posY += stepY;
               result = 0;
            }
         }
      }

      if (result == 2) {
         return 2;
      }

      if (result == 1) {
         this.waypointIndex -= 2;
         if (this.waypointIndex >= 0) {
            this.setWaypoint(this.waypointIndex);
            return 0;
         }

         this.setParticleOffset(-1, -1);
         return 1;
      }

      return 0;
   }

   /**
    * Returns true when no other idle unit (state 0) is closer than twice the summed radii.
    * Otherwise it walks to a random neighbouring point, trying up to 30 times for one with tile
    * cost 4 or less. Radii 5 and 8 give spacing 26 and a step of 21.
    */
   private boolean findFreeSpot() {
      for(int i = 0; i < 64; ++i) {
         Actor other;
         if (GameWorld.entityActive[i] == 1 && (other = GameWorld.entities[i]) != this && other.mode == 5 && other.delay == 0) {
            int spacing = this.radius + ((Unit)other).radius << 1;
            if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) < spacing) {
               int tries = 30;
               int spotX;
               int spotY;

               do {
                  int dir = Fonts.random(64) & 7;
                  spotX = this.posX + Fonts.dirX[dir] * (spacing - this.radius);
                  spotY = this.posY + Fonts.dirY[dir] * (spacing - this.radius);
                  --tries;
               } while(Rules.tileCost(spotX, spotY) > 4 && tries > 0);

               this.setParticleOffset(spotX, spotY);
               this.setState2(1);
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Only owners 0 and 3 reveal fog, and only while fog is enabled.
    */
   private void updateSight() {
      if (Game.fogEnabled && (this.owner == 0 || this.owner == 3)) {
         GameWorld.revealFog(this.posX, this.posY, this.sightRange);
      }
   }

   /**
    * In range and sight, the unit turns one step toward the target (the overlay when mounted),
    * sets the matching pose and fires once aligned. Out of range or sight it idles so the order
    * logic paths again; a lost target is dropped as in order 3.
    */
   private void pursueTarget() {
      Actor target;
      if ((target = GameWorld.findByKey(this.targetKey)) != null && target.getHealth() > 0) {
         int dx = target.posX - this.posX;
         int dy = target.posY - this.posY;
         int sightHeight = 10;
         if (this.isRanged) {
            sightHeight = 16;
         }

         if (Math.abs(dx) + Math.abs(dy) <= this.attackRange && Rules.hasLineOfSight(this, target, sightHeight)) {
            byte dir;
            if ((dir = Actor.directionOf(dx, dy)) != this.facing || this.isMounted() && dir != this.baseDir) {
               if (this.isMounted()) {
                  this.baseDir = Actor.turnToward(dir, this.baseDir);
               } else {
                  this.facing = Actor.turnToward(dir, this.facing);
               }

               if ((this.statusFlags & 256) == 0) {
                  int anim = 0;
                  switch(this.unitType) {
                  case 0:
                  case 2:
                  case 15:
                     anim = 0;
                     break;
                  case 1:
                  case 3:
                  case 7:
                  case 8:
                  case 9:
                     anim = 40;
                     break;
                  case 4:
                  case 5:
                  case 6:
                     anim = 0;
                     break;
                  case 10:
                  case 12:
                  case 14:
                     anim = 0;
                     break;
                  case 11:
                  case 13:
                     if (this.isMounted()) {
                        anim = 40;
                     }
                     break;
                  default:
                     break;
                  }

                  if (this.isMounted()) {
                     if (this.animSeq != anim + this.baseDir) {
                        this.setAnimSeq(anim + this.baseDir);
                     }
                  } else {
                     if (this.animId != anim + this.rankOffset + this.facing) {
                        this.setAnim(anim + this.rankOffset + this.facing);
                     }

                     this.refreshStats();
                  }
               }
            }

            if (this.isMounted()) {
               if (this.baseDir == dir) {
                  this.tryAttackMove(false);
                  return;
               }
            } else if (this.facing == dir) {
               this.tryAttackMove(false);
            }

            return;
         }

         this.setState2(0);
         return;
      }

      this.targetKey = -1;
      if (target != null && target.mode == 13 && target.getHealth() <= 0) {
         this.setOrder(1, -1, -1, -1);
         return;
      }

      this.setState2(0);
   }

   /**
    * Applies ready passives when a target is chosen. 12 alternates combatMode 5 and 0; 15 picks
    * mode 1 against units whose unitParam(type, 7) is 1, else 4; 18 poisons the new unit target;
    * 19 sets specialActive once deathProgress reaches 16. Each use clears abilityReady and
    * restarts abilityCounter.
    */
   public final void onTargetChanged(Actor newTarget) {
      if (this.abilityType != -1) {
         switch(this.abilityType) {
         case 12:
            if (this.abilityReady) {
               this.abilityReady = false;
               this.abilityCounter = 0;
               this.combatMode = 5;
               return;
            }

            this.combatMode = 0;
            return;
         case 15: {
            new StringBuffer().append("Mammoth passive ability _bIsPassiveAbilityActivated = ").append(this.abilityReady).toString();
            Actor current = GameWorld.findByKey(this.targetKey);
            if (current.mode == 5) {
               Unit victim = (Unit)GameWorld.findByKey(this.targetKey);
               if (this.abilityReady && GameWorld.unitParam(victim.unitType, 7) == 1) {
                  GameWorld.spawnIndicator(49, 0, this.posX, this.posY, 40, 83, 33, this.getKey());
                  this.abilityReady = false;
                  this.abilityCounter = 0;
                  this.combatMode = 1;
                  return;
               }

               this.combatMode = 4;
            }
            return;
         }
         case 18:
            if (this.abilityReady && newTarget.mode == 5) {
               GameWorld.spawnIndicator(47, 0, this.posX, this.posY, 40, 94, 33, this.getKey());
               this.abilityReady = false;
               this.abilityCounter = 0;
               ((Unit)newTarget).poisoned = true;
               ((Unit)newTarget).intervalCounter = 0;
               new StringBuffer().append("Passive ability for scorpion interval: ").append(this.abilityCooldown).toString();
            }
            return;
         case 19:
            if (this.abilityReady && this.deathProgress >= 16) {
               GameWorld.spawnIndicator(48, 0, this.posX, this.posY, 40, 91, 33, this.getKey());
               this.specialActive = true;
               this.abilityReady = false;
               this.abilityCounter = 0;
               return;
            }

            this.specialActive = false;
            break;
         default:
            break;
         }
      }
   }

   /**
    * Attack-move. With a target it behaves like order 3, including the leash. Without one, an idle
    * unit paths to the final waypoint or settles into order 1, and a moving unit searches every
    * other tick, taking a new target and putting the anchor at its position.
    */
   private void chaseTarget(boolean forceSearch) {
      if (this.delay == 5) {
         return;
      }

      if (this.targetKey != -1) {
         if (this.delay == 1 && Math.abs(this.params[2] - this.posX) + Math.abs(this.params[3] - this.posY) > this.leashRange) {
            this.targetKey = -1;
            this.orderTimer = 6;
            this.setState2(0);
            return;
         }

         Actor target;
         if ((target = GameWorld.findByKey(this.targetKey)) != null && target.getHealth() > 0) {
            if (this.delay != 2 && this.delay != 7 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.attackRange) {
               int sightHeight = 10;
               if (this.isRanged) {
                  sightHeight = 16;
               }

               if (Rules.hasLineOfSight(this, target, sightHeight)) {
                  this.setState2(2);
                  return;
               }

               if (this.delay != 5 && this.delay != 1) {
                  this.moveTo(target.posX, target.posY);
               }
               return;
            }

            if (this.delay == 0) {
               this.moveTo(target.posX, target.posY);
            }
            return;
         }

         this.targetKey = -1;
         this.setState2(0);
         this.orderTimer = 6;
         return;
      }

      if (this.delay == 0) {
         if (this.waypointIndex >= 0) {
            this.moveTo(((this.waypoints[0] & 255) << 3) + 4, ((this.waypoints[1] & 255) << 3) + 4);
            return;
         }

         if (this.findFreeSpot()) {
            this.setOrder(1, -1, -1, -1);
            return;
         }
      } else {
         --this.orderTimer;
         if (this.orderTimer <= 0) {
            this.orderTimer = 2;
            int sightHeight = 10;
            if (this.isRanged) {
               sightHeight = 16;
            }

            int searchRange = this.attackRange > this.sightRange ? this.sightRange : this.attackRange;
            Actor found;
            if ((this.statusFlags & 16384) == 0 && (found = this.findTarget(this.owner, searchRange, this.attackRange, sightHeight, forceSearch)) != null && this.targetKey != found.getKey()) {
               this.targetKey = found.getKey();
               this.orderLocked = false;
               this.setDestination(found.posX, found.posY);
            }
         }
      }
   }

   /**
    * A dying unit (order 5) ignores every new order, and leaving order 1 clears the anchor. Types
    * 0, 1, 4, 7 and unknown values become order 1 with the unit stopped where it stands.
    */
   public final void setOrder(int type, int targetKey, int x, int y) {
      switch(this.orderType) {
      case 1:
         this.setDestination(-1, -1);
         break;
      case 5:
         return;
      default:
         break;
      }

      this.orderX = -1;
      this.orderY = -1;
      this.orderType = type;
      switch(type) {
      // A guarding commander first leaves guard and stores the point, so state 8 can resume the
      // move after its animation.
      case 2:
         if (this.guardMode) {
            this.toggleGuard(false);
            this.setHome(x, y);
         }

         this.issueMove(x, y);
         return;
      case 3:
         if (this.guardMode) {
            this.toggleGuard(false);
         }

         if (targetKey != -1) {
            this.attackOrder(targetKey, x, y);
            return;
         }

         // An attack with no target becomes an attack-move to the given point.
         this.setOrder(9, targetKey, x, y);
         return;
      case 5:
         this.targetKey = -1;
         this.setState2(3);
         return;
      case 6:
         if (this.health > 0) {
            Actor target = GameWorld.findByKey(targetKey);
            if (target == null) {
               this.setOrder(0, -1, -1, -1);
               return;
            }

            this.targetKey = targetKey;
         }
         return;
      // A route needs a living, non-guarding unit and a known Grid point; otherwise it falls back
      // to order 0.
      case 8:
         if (this.health > 0 && !this.guardMode) {
            this.targetKey = -1;
            this.orderTimer = 0;
            int pointIndex = Grid.indexOf(targetKey);
            this.reserveTarget = targetKey;
            if (pointIndex < 0) {
               this.setOrder(0, -1, -1, -1);
               return;
            }

            this.waitCounter = Grid.points[pointIndex + 4] & 65535;
            this.moveTo(Grid.points[pointIndex + 1] & 65535, Grid.points[pointIndex + 2] & 65535);
         }
         return;
      case 9:
      case 10:
         // An attack-move without a point falls back to order 0.
         if (this.health > 0 && !this.guardMode) {
            if (x < 0 && y < 0) {
               this.setOrder(0, -1, -1, -1);
               return;
            }

            this.moveTo(x, y);
         }
         return;
      case 11:
         this.stopMoving();
         return;
      default:
         this.orderType = 1;
         this.stopMoving();
         return;
      }
   }

   /**
    * Stops in place and anchors order 1 at the current position, so leash and search radius are
    * measured from here.
    */
   private void stopMoving() {
      if (this.health <= 0) {
         return;
      }

      this.targetKey = -1;
      this.orderTimer = 0;
      this.waypointIndex = -1;
      this.setState2(0);
      this.setDestination(this.posX, this.posY);
   }

   private void issueMove(int x, int y) {
      if (this.health <= 0) {
         return;
      }

      this.targetKey = -1;
      this.orderTimer = 0;
      this.moveTo(x, y);
   }

   /**
    * A hostile target in range and sight starts aiming at once. Otherwise the unit paths to the
    * given point, or to the target's position when none is given.
    */
   private void attackOrder(int targetKey, int x, int y) {
      if (this.health <= 0) {
         return;
      }

      int sightHeight = 10;
      if (this.isRanged) {
         sightHeight = 16;
      }

      Actor target;
      if ((target = GameWorld.findByKey(targetKey)) == null) {
         this.setOrder(0, -1, -1, -1);
         return;
      }

      if (!Actor.isHostile(target, this)) {
         // A non-hostile target becomes a move order to the point (a guard order when no point is
         // given), except for mode-13 actors whose params[3] is not positive.
         if (target.mode != 13 || target.params[3] > 0) {
            this.setOrder(x == -1 && y == -1 ? 0 : 2, -1, x, y);
         }
         return;
      }

      this.targetKey = targetKey;
      if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.attackRange && Rules.hasLineOfSight(this, target, sightHeight)) {
         this.setState2(2);
         return;
      }

      if (x == -1 && y == -1) {
         x = target.posX;
         y = target.posY;
      }

      this.moveTo(x, y);
   }

   /**
    * Sets the resting pose per type. Type 6 with flag 1 against a unit uses 56, and a charged type
    * 7 uses 96. It is skipped under bit 256 or guard mode.
    */
   private void resetCombat() {
      if ((this.statusFlags & 256) != 0) {
         return;
      }

      if (this.guardMode) {
         return;
      }

      this.statusFlags &= ~2048;
      this.animFlags &= ~2048;
      switch(this.unitType) {
      case 0:
      case 2:
      case 4:
      case 5:
      case 15:
         this.setAnim(0 + this.facing);
         break;
      case 1:
      case 3:
      case 8:
      case 9:
         this.setAnim(0 + this.facing);
         this.setAnimSeq(40 + this.baseDir);
         break;
      case 6: {
         Actor target;
         if ((target = GameWorld.findByKey(this.targetKey)) != null && (this.abilityFlags & 1) != 0 && target.mode == 5) {
            this.setAnim(56 + this.facing);
            break;
         }

         this.setAnim(0 + this.facing);
         break;
      }
      case 7:
         if (this.deathProgress >= 16) {
            this.setAnim(96 + this.facing);
         } else {
            this.setAnim(0 + this.facing);
         }

         this.setAnimSeq(40 + this.baseDir);
         break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
         this.setAnim(0 + this.rankOffset + this.facing);
         break;
      default:
         break;
      }

      if (this.animating) {
         switch(this.unitType) {
         case 11:
         case 13:
            this.setAnimSeq(40 + this.baseDir);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Sets the movement pose: body 8 (96 for a charged type 7) plus rankOffset and facing, and
    * overlay sequence 56 + baseDir; types 0, 2 and 15 keep overlay base 0.
    */
   private void setIdleOrders() {
      if ((this.statusFlags & 256) != 0) {
         return;
      }

      this.statusFlags &= ~2048;
      this.animFlags &= ~2048;
      int seqBase = 0;
      int bodyBase;
      switch(this.unitType) {
      case 0:
      case 2:
      case 15:
         bodyBase = 8;
         break;
      case 7:
         if (this.deathProgress >= 16) {
            bodyBase = 96;
         } else {
            bodyBase = 8;
         }

         seqBase = 56;
         break;
      default:
         bodyBase = 8;
         seqBase = 56;
         break;
      }

      if (this.animId != bodyBase + this.rankOffset + this.facing) {
         this.setAnim(bodyBase + this.rankOffset + this.facing);
      }

      if (this.animating && this.animSeq != seqBase + this.baseDir) {
         this.setAnimSeq(seqBase + this.baseDir);
      }

      this.refreshStats();
   }

   /**
    * Turning pose for commanders, 88 + rankOffset + facing; state 1 waits while a pose in this
    * range is unfinished.
    */
   private void setAttackOrders() {
      if ((this.statusFlags & 256) != 0) {
         return;
      }

      this.statusFlags &= ~2048;
      this.animFlags &= ~2048;
      if (this.animId != 88 + this.rankOffset + this.facing) {
         this.setAnim(88 + this.rankOffset + this.facing);
      }

      if (this.animating && this.animSeq != 56 + this.baseDir) {
         this.setAnimSeq(56 + this.baseDir);
      }

      this.refreshStats();
   }

   // units that trample crush small enemies and flatten nearby objects
   private void scanForTargets() {
      // Runs only for types with unitParam(type, 19) > 0. Enemy units not of owner 2 with
      // unitParam(type, 20) > 0 within 16 die at once and give full experience. Slots 160 to 189
      // within 32 advance their animation by one and gain bit 8, so each is hit once.
      int trample = GameWorld.unitParam(this.unitType, 19);
      if (trample > 0) {
         for(int i = 0; i < 64; ++i) {
            Actor entity;
            Unit other;
            if (GameWorld.entityActive[i] == 1 && (entity = GameWorld.entities[i]).mode == 5 && (other = (Unit)entity).owner != this.owner && other.owner != 2 && other.health > 0) {
               int crushable = GameWorld.unitParam(other.unitType, 20);
               if (Game.hasOption(3) && other.owner == 0) {
                  crushable = 0;
               }

               if ((other.statusFlags & 16) != 0) {
                  crushable = 0;
               }

               if (crushable > 0 && Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) <= 16) {
                  this.addProgress(5, other.unitType, 1);
                  other.health = 0;
                  other.setOrder(5, -1, 0, 0);
                  other.hasPassive = true;
               }
            }
         }

         for(int i = 160; i < 190; ++i) {
            Actor entity;
            if (GameWorld.entityActive[i] == 1 && ((entity = GameWorld.entities[i]).statusFlags & 8) == 0 && Math.abs(this.posX - entity.posX) + Math.abs(this.posY - entity.posY) <= 32) {
               entity.setAnim(entity.animId + 1);
               entity.statusFlags |= 8;
            }
         }
      }
   }

   /**
    * Source 5 uses unitParam(kind, 10), source 6 buildingParam(kind, 15), divided by share and
    * multiplied by 1.5 near a healer: 60 shared by 3 gives 30. At levelThreshold rank rises to at
    * most 3, damage compounds by rank * damageGrowth percent, and reload is recomputed from base.
    */
   final void addProgress(int source, int kind, int share) {
      if (source == 5) {
         if (this.nearHealer) {
            this.experience += GameWorld.unitParam(kind, 10) * 150 / 100 / share;
         } else {
            this.experience += GameWorld.unitParam(kind, 10) / share;
         }
      } else if (source == 6) {
         if (this.nearHealer) {
            this.experience += GameWorld.buildingParam(kind, 15) * 150 / 100 / share;
         } else {
            this.experience += GameWorld.buildingParam(kind, 15) / share;
         }
      }

      if (this.experience >= this.levelThreshold && this.upgradeLevel <= 2) {
         ++this.upgradeLevel;
         this.experience = 0;
         if (this.damage < 0) {
            this.damage = GameWorld.weaponParam(this.combatMode, 0);
         }

         this.damage = this.damage * (100 + this.upgradeLevel * this.damageGrowth) / 100;
         this.reloadTime = GameWorld.unitParam(this.unitType, 5);
         this.reloadTime = this.reloadTime * (100 - this.upgradeLevel * this.reloadGrowth) / 100;
      }
   }

   /**
    * When Rules.findFreeTile finds a tile within 16 of the unit's tile, the unit moves to that
    * tile's centre.
    */
   public final void refreshVision() {
      if (Rules.findFreeTile(this.posX / 8, this.posY / 8, 16)) {
         this.relocate((Rules.freeX << 3) + 4, (Rules.freeY << 3) + 4);
         this.refreshStats();
      }
   }

   /**
    * Owner 3 spawns its children as owner 0. Successful spawns count in statCounters 2 for the
    * player and 3 for the enemy.
    */
   public final Unit spawnChild(int kind, int rank) {
      Unit child;
      if (this.owner != 0 && this.owner != 3) {
         child = GameWorld.spawnUnit(kind, this.posX, this.posY, this.owner, this.facing, (byte)rank);
      } else {
         child = GameWorld.spawnUnit(kind, this.posX, this.posY, 0, this.facing, (byte)rank);
      }

      if (child != null) {
         if (this.owner == 0) {
            ++GameWorld.statCounters[2];
         } else if (this.owner == 1) {
            ++GameWorld.statCounters[3];
         }
      }

      return child;
   }

   /**
    * Writes tile ownership over a 34 by 34 tile square around the unit for tiles of type 4 or
    * less. It writes owner + 1 (owner 3 counted as 0) when enabling and 0 when disabling, so owner
    * 1 writes 2.
    */
   public final void revealArea(boolean enable) {
      int tileX = this.posX / 8;
      int tileY = this.posY / 8;
      int side;
      if ((side = this.owner) == 3) {
         side = 0;
      }

      ++side;
      if (!enable) {
         side = 0;
      }

      for(int y = tileY - 17; y < tileY + 17; ++y) {
         for(int x = tileX - 17; x < tileX + 17; ++x) {
            if (Rules.tileTypeAt(x, y) <= 4) {
               Rules.setTileOwner(x, y, side);
            }
         }
      }
   }

   /**
    * Only commander types, and not while entering guard (state 9); player-side units need upgrade
    * bit 1. Entering hands the turn and the land claim to state 9. Leaving clears land and zone at
    * once and plays pose 97 + rankOffset in state 8.
    */
   public final void toggleGuard(boolean enable) {
      if (this.unitType != 11 && this.unitType != 12 && this.unitType != 13 && this.unitType != 14 || this.delay == 9) {
         return;
      }

      if (this.owner != 0 && this.owner != 3 || (GameWorld.playerUpgrades & 1) != 0) {
         if (enable && !this.guardMode) {
            this.statusFlags |= 2048;
            this.guardMode = true;
            this.setState2(9);
            return;
         }

         if (!enable && this.guardMode) {
            this.guardMode = false;
            this.revealArea(false);
            GameWorld.releaseZone(this.posX, this.posY, 8, 0);
            this.setState2(8);
            this.statusFlags |= 2048;
            this.setAnim(97 + this.rankOffset);
         }
      }
   }

   /**
    * Ability 2 heals every own unit and building in the first 160 slots within abilityParam(2, 4)
    * by abilityParam(2, 5), capped at maximum: 190 of 200 plus 25 gives 200. Each healed one gets
    * a spark, then the cooldown starts.
    */
   private void healNearby() {
      int centerX = this.posX;
      int centerY = this.posY;
      int range = GameWorld.abilityParam(2, 4);
      int amount = GameWorld.abilityParam(2, 5);

      for(int i = 0; i < 160; ++i) {
         if (GameWorld.entityActive[i] == 1 && GameWorld.entities[i].mode == 5 && ((Unit)GameWorld.entities[i]).owner == this.owner && ((Unit)GameWorld.entities[i]).health > 0) {
            int distance = Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY);
            if (distance < range && ((Unit)GameWorld.entities[i]).health < ((Unit)GameWorld.entities[i]).maxHealth) {
               Unit ally = (Unit)GameWorld.entities[i];
               ally.health = (short)(ally.health + amount > ally.maxHealth ? (int)ally.maxHealth : ally.health + amount);
               int fxX = ((Unit)GameWorld.entities[i]).posX - 10 - 5;
               int fxY = ((Unit)GameWorld.entities[i]).position[1] - 3 - 1;
               GameWorld.createEffect(2).initEffect(fxX, fxY, 28, 11, 512, 4, 3);
            }
         } else if (GameWorld.entityActive[i] == 1 && GameWorld.entities[i].mode == 6 && ((Building)GameWorld.entities[i]).owner == this.owner) {
            int distance = Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY);
            if (distance < range && ((Building)GameWorld.entities[i]).health < ((Building)GameWorld.entities[i]).maxHealth) {
               Building building = (Building)GameWorld.entities[i];
               building.health = (short)(building.health + amount > building.maxHealth ? (int)building.maxHealth : building.health + amount);
               int fxX = ((Building)GameWorld.entities[i]).posX - 10 - 5;
               int fxY = ((Building)GameWorld.entities[i]).position[1] - 3 - 1;
               GameWorld.createEffect(2).initEffect(fxX, fxY, 28, 11, 512, 4, 3);
            }
         }
      }

      GameWorld.createEffect(2).initEffect(centerX, centerY, 28, 10, 512, 6, 0);
      this.cooldownTicks = GameWorld.abilityParam(2, 2);
   }

   /**
    * Boost targets only units with the same owner as this unit.
    */
   private void damageNearby() {
      int centerX = this.posX;
      int centerY = this.posY;
      int range = GameWorld.abilityParam(4, 4);
      int bonus = GameWorld.abilityParam(4, 5);
      int duration = GameWorld.abilityParam(4, 7);

      // Every own living unit within range, this one included, gets multiplier abilityParam(4, 5)
      // for abilityParam(4, 7) ticks. A later cast overwrites a running boost rather than adding
      // to it.
      for(int i = 0; i < 64; ++i) {
         if (GameWorld.entityActive[i] == 1 && GameWorld.entities[i].mode == 5 && ((Unit)GameWorld.entities[i]).owner == this.owner && ((Unit)GameWorld.entities[i]).health > 0 && Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY) <= range) {
            new StringBuffer().append(" Damage increased unit! amount ").append(bonus).toString();
            ((Unit)GameWorld.entities[i]).boostTimer = duration;
            ((Unit)GameWorld.entities[i]).boostMultiplier = bonus;
         }
      }

      GameWorld.createEffect(2).initEffect(centerX, centerY, 28, 10, 512, 6, 0);
      this.cooldownTicks = GameWorld.abilityParam(4, 2);
   }

   /**
    * Ability 8 charges deathProgress to 16 at once and stops the unit. Every enemy unit and
    * building in the first 160 slots that targets it loses that target, then the cooldown starts.
    */
   private void resetWithDelay() {
      this.deathProgress = 16;
      this.targetKey = -1;
      this.setState2(0);
      this.setOrder(0, -1, -1, -1);
      int key = this.getKey();

      // make every enemy drop this unit as its target
      for(int i = 0; i < 160; ++i) {
         if (GameWorld.entityActive[i] == 1) {
            Actor entity;
            if ((entity = GameWorld.entities[i]).mode == 5) {
               Unit other;
               if ((other = (Unit)entity).owner != this.owner && other.owner != 2 && other.targetKey == key) {
                  other.targetKey = -1;
               }
            } else {
               Building building;
               if (entity.mode == 6 && (building = (Building)entity).owner != this.owner && building.owner != 2 && building.targetKey == key) {
                  building.targetKey = -1;
               }
            }
         }
      }

      this.cooldownTicks = GameWorld.abilityParam(8, 2);
   }

   /**
    * Draws the selection marker for a drawn, living, visible unit.
    */
   public final void drawSelection() {
      if ((this.statusFlags & 16) != 0) {
         return;
      }

      if (this.health <= 0) {
         return;
      }

      if (!this.isVisible) {
         return;
      }

      Sprites.animations[28].drawRange(17, 0 + this.posX - Camera.x, Game.hudOffset + this.posY - Camera.y, 0, 17);
   }

   /**
    * Casts the ability selected by unitParam(type, 30); notify adds the popup. Most cases set
    * cooldownTicks from abilityParam(ability, 2). Ability 7 only arms flag 1 for tryAttackMove,
    * and 8 works only for an uncharged heroic unit.
    */
   final void applyAbility(boolean notify) {
      switch(GameWorld.unitParam(this.unitType, 30)) {
      case 0:
         return;
      case 1: {
         if (notify) {
            GameWorld.popText(this.posX, this.posY, 40, 86);
         }

         int centerX = this.posX;
         int centerY = this.posY;
         int range = GameWorld.abilityParam(1, 4);
         int stun = GameWorld.abilityParam(1, 7);

         // Ability 1 stuns enemy living, drawn, non-commander units in range by setting their
         // attackDelay to abilityParam(1, 7), each with an effect given that duration.
         for(int i = 0; i < 454; ++i) {
            if (GameWorld.entityActive[i] == 1 && GameWorld.entities[i].mode == 5 && ((Unit)GameWorld.entities[i]).owner != this.owner && ((Unit)GameWorld.entities[i]).health > 0 && (((Unit)GameWorld.entities[i]).statusFlags & 16) == 0 && (((Unit)GameWorld.entities[i]).unitType < 11 || ((Unit)GameWorld.entities[i]).unitType > 14)) {
               int distance = Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY);
               if (distance < range) {
                  Unit victim = (Unit)GameWorld.entities[i];
                  victim.attackDelay = stun;
                  Actor effect = GameWorld.createEffect(121);
                  int[] point = victim.getPointFrame(3, 0);
                  effect.setTargetDir(stun, point[0], point[1]);
               }
            }
         }

         GameWorld.createEffect(2).initEffect(centerX, centerY, 28, 8, 512, 6, 0);
         this.cooldownTicks = GameWorld.abilityParam(1, 2);
         return;
      }
      case 2:
         if (notify) {
            GameWorld.popText(this.posX, this.posY, 40, 85);
         }

         this.healNearby();
         return;
      case 3:
         if (notify) {
            GameWorld.popText(this.posX, this.posY, 40, 87);
         }

         this.combatMode = 7;
         this.cooldownTicks = GameWorld.abilityParam(3, 2);
         return;
      case 4:
         if (notify) {
            GameWorld.popText(this.posX, this.posY, 40, 88);
         }

         this.damageNearby();
         return;
      case 5: {
         if (notify) {
            GameWorld.popText(this.posX, this.posY, 40, 89);
         }

         int centerX = this.posX;
         int centerY = this.posY;
         int range = GameWorld.abilityParam(5, 4);
         int shield = GameWorld.abilityParam(5, 6);

         // Ability 5 gives each own living unit in range that is not type 4 and has no shield a
         // shield of abilityParam(5, 6). Its effect 123 starts at the caster's position and
         // follows the ally from the next tick.
         for(int i = 0; i < 454; ++i) {
            if (GameWorld.entityActive[i] == 1 && GameWorld.entities[i].mode == 5 && ((Unit)GameWorld.entities[i]).owner == this.owner && ((Unit)GameWorld.entities[i]).health > 0 && ((Unit)GameWorld.entities[i]).unitType != 4 && Math.abs(GameWorld.entities[i].posX - centerX) + Math.abs(GameWorld.entities[i].posY - centerY) < range && ((Unit)GameWorld.entities[i]).shieldAmount <= 0) {
               Unit ally = (Unit)GameWorld.entities[i];
               new StringBuffer().append("unit type = ").append(ally.unitType).toString();
               ally.shieldAmount = (short)shield;
               ally.shieldMax = ally.shieldAmount;
               ally.tickCounter = 0;
               int shieldX = this.posX;
               int shieldY = this.position[1] + 6;
               ally.carriedItem = GameWorld.createEffect(123);
               ally.carriedItem.attachAt(shieldX, shieldY);
            }
         }

         this.cooldownTicks = GameWorld.abilityParam(5, 2);
         return;
      }
      case 6:
         if (notify) {
            GameWorld.popText(this.posX, this.posY, 40, 95);
         }

         // Ability 6 switches to strike mode 2; updateTick returns it to mode 1 after
         // abilityParam(6, 5) ticks.
         this.strikePending = true;
         this.combatMode = 2;
         this.cooldownTicks = GameWorld.abilityParam(6, 2);
         return;
      case 7:
         if (this.abilityFlags == 0) {
            if (notify) {
               GameWorld.popText(this.posX, this.posY, 40, 98);
            }

            if (this.abilityFlags == 0) {
               this.abilityFlags |= 1;
            }
            return;
         }
         break;
      case 8:
         if (this.isHeroic && this.deathProgress < 16) {
            if (notify) {
               GameWorld.popText(this.posX, this.posY, 40, 96);
            }

            this.resetWithDelay();
            return;
         }
         break;
      case 9:
         if (notify) {
            GameWorld.popText(this.posX, this.posY, 40, 97);
         }

         this.retreatFlag = true;
         this.cooldownTicks = GameWorld.abilityParam(9, 2);
         break;
      case 10:
         if (notify) {
            GameWorld.popText(this.posX, this.posY, 40, 99);
         }

         this.resetFlag = true;
         this.combatMode = 10;
         this.cooldownTicks = GameWorld.abilityParam(10, 2);
         return;
      default:
         break;
      }
   }

   /**
    * Orders a move to the owner's commander and sets stunTimer from upgradeParam(13, 6).
    * commanders[owner] must already be set, as readState2, endTurn and changeOwner do for types 11
    * to 14.
    */
   public final void attackNearest() {
      int x = GameWorld.commanders[this.owner].posX;
      int y = GameWorld.commanders[this.owner].posY;
      this.stunTimer = GameWorld.upgradeParam(13, 6);
      this.setOrder(2, -1, x, y);
   }

   /**
    * Turns on overlay drawing for types 11 and 13 with the body sprite. baseDir -1 lets
    * updateFacing turn the overlay and set its sequence at once.
    */
   final void startBuilding() {
      if (this.unitType != 11 && this.unitType != 13) {
         return;
      }

      this.animating = true;
      this.animSprite = this.spriteId;
      this.baseDir = -1;
      this.updateFacing();
   }

   /**
    * Animating units count as mounted, except types 11 and 13, which also need mountStatus 1.
    */
   private boolean isMounted() {
      if (!this.animating) {
         return false;
      }

      if (this.unitType != 11 && this.unitType != 13) {
         return true;
      }

      if (this.mountStatus == 1) {
         return true;
      }

      return false;
   }

   /**
    * Enemy-side cast check: the cooldown must be 0 and the ability unlocked in enemyUpgrades.
    * Ability 7 also waits 56 frames after the last cast of it by any unit. Marked units never
    * count, and ally-side abilities 2, 4 and 5 start by looking for an owner 1 unit.
    */
   final boolean canCastAbility() {
      int ability = GameWorld.unitParam(this.unitType, 30);
      if (this.cooldownTicks == 0 && ability != -1 && ability != 0 && (1 << ability & GameWorld.enemyUpgrades) != 0) {
         int side = 0;
         int range = 0;
         int healthLimit = 10000;
         switch(ability) {
         case 1:
            side = 0;
            range = GameWorld.abilityParam(ability, 4);
            break;
         case 2:
            side = 1;
            range = GameWorld.abilityParam(ability, 4);
            healthLimit = 300;
            break;
         case 3:
         case 6:
         case 8:
         case 9:
         case 10:
            side = 0;
            range = this.attackRange;
            break;
         case 4:
         case 5:
            side = 1;
            range = GameWorld.abilityParam(ability, 4);
            break;
         case 7:
            if (Game.frameCount - Game.lastAbilityFrame < 56) {
               return false;
            }

            side = 0;
            range = this.attackRange;
            break;
         default:
            break;
         }

         // The loop may run twice. For ally-side abilities it first finds an owner 1 unit in range
         // (below 300 hp for ability 2), then restarts looking for an owner 0 unit within 3 *
         // attackRange. A match there casts.
         for(int i = 0; i < 64; ++i) {
            if (GameWorld.entityActive[i] == 1 && ((Unit)GameWorld.entities[i]).owner == side && ((Unit)GameWorld.entities[i]).health > 0 && ((Unit)GameWorld.entities[i]).health < healthLimit && !((Unit)GameWorld.entities[i]).isMarked && Math.abs(GameWorld.entities[i].posX - this.posX) + Math.abs(GameWorld.entities[i].posY - this.posY) < range) {
               if (side == 0) {
                  if (ability == 7) {
                     Game.lastAbilityFrame = Game.frameCount;
                  }

                  if (this.isVisible) {
                     this.applyAbility(true);
                  } else {
                     this.applyAbility(false);
                  }

                  return true;
               }

               // an ally qualifies: now look for an enemy within a wider radius
               side = 0;
               range = 3 * this.attackRange;
               healthLimit = 10000;
               // The loop increment runs after this, so the second search starts at slot 0.
               i = -1;
            }
         }
      }

      return false;
   }

   /**
    * The class passed to doAction: 0 for types 0 to 4, 11, 12 and 15, and 1 for the rest.
    */
   private int getRangeClass() {
      switch(this.unitType) {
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
    * Text ids for ability names; they match the popup ids in applyAbility, and 0 is returned for
    * unknown abilities.
    */
   static int abilityNameId(int ability) {
      int textId = 0;
      switch(ability) {
      case 1:
         textId = 86;
         break;
      case 2:
         textId = 85;
         break;
      case 3:
         textId = 87;
         break;
      case 4:
         textId = 88;
         break;
      case 5:
         textId = 89;
         break;
      case 6:
         textId = 95;
         break;
      case 7:
         textId = 98;
         break;
      case 8:
         textId = 96;
         break;
      case 9:
         textId = 97;
         break;
      case 10:
         textId = 99;
         break;
      default:
         break;
      }

      return textId;
   }

   /**
    * Moves the unit to another side. Counts, unit totals and squads follow it, and health is set
    * to 0 around the first Grid.moveUnit and restored for the second. A commander re-registers for
    * its new owner and, while guarding, claims land and zone for that side.
    */
   public final void changeOwner(int newOwner) {
      if (this.owner == newOwner) {
         return;
      }

      GameWorld.countRemove(5, this.unitType, this.owner);
      GameWorld.countAdd(5, this.unitType, newOwner);
      byte squad = this.kindIndex;
      this.isSelected = false;
      if (this.owner == 0) {
         --GameWorld.playerUnitCount;
         GameWorld.releaseUnit(this);
      }

      if (this.owner == 1) {
         --GameWorld.enemyUnitCount;
      }

      if (this.kindIndex > 0 && this.owner == 1) {
         byte group = this.kindIndex;
         if (Squads.counts[group][0] > 0) {
            Squads.counts[group][0]--;
         }
      }

      short savedHealth = this.health;
      this.health = 0;
      Grid.moveUnit(this, this.posX, this.posY);
      this.owner = (byte)newOwner;
      if (this.owner == 0) {
         ++GameWorld.playerUnitCount;
         GameWorld.addToSquad(this, squad);
      }

      if (this.owner == 1) {
         ++GameWorld.enemyUnitCount;
      }

      this.health = savedHealth;
      Grid.moveUnit(this, this.posX, this.posY);
      if (this.unitType == 11 || this.unitType == 12 || this.unitType == 13 || this.unitType == 14) {
         GameWorld.commanders[this.owner] = this;
         if (this.guardMode) {
            this.revealArea(true);
            GameWorld.claimZone(this.posX, this.posY, 8);
         }
      }
   }
}
