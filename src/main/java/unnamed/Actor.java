/*
 * Drives pooled game objects whose integer mode selects the behaviour in every switch. setState
 * sizes the per-mode scratch arrays, readState, think and onEnter finish setup, update runs one
 * tick, and render and renderOverlay draw the object. In modes 5, 6 and 105 the object is cast to
 * Unit, Projectile or Popup and the work is handed to those classes. Actors reach each other
 * through GameWorld's slot arrays (units in slots 0..63, Projectiles in 64..159, mode 13
 * structures searched in 160..445) and through keys from getKey; effects keep the slots or keys of
 * their helper actors in params and extraParams. The animation fields and status bits 0x20 and
 * 0x800 are shared state between setAnim, advanceAnim and isAnimDone, and initEffect2 turns an
 * attack into spawned beam, bolt and shell actors plus applyDamage calls.
 */
package unnamed;

import java.io.IOException;

public class Actor implements LayoutConstants {

  /**
   * Shared by nextId. The addition happens before the mask, so ids run 1, 2, … 4095 and then wrap
   * to 0, never going past 12 bits.
   */
  private static short idCounter = 0;
  /**
   * Text buffer shared by every Actor. renderOverlay refills it on each call, so its contents are
   * only good until the next overlay is drawn.
   */
  private static Label sharedText;
  /**
   * Line-break table that Font.wrapText reuses in renderOverlay; element 0 is read as the number
   * of wrapped lines.
   */
  private static short[] overlayLines = new short[128];

  /**
   * High half of the key built by getKey. Mode 13 rendering compares it with the selected actor's
   * sideId to keep or drop the selection highlight.
   */
  short sideId;
  /**
   * Low half of the key and the index passed to GameWorld.actorAt; trail and beam links store this
   * value in params.
   */
  short slot;
  /**
   * Selects the branch in every per-mode switch. reset stores -1, which cleanup treats as already
   * released. Modes 5, 6 and 105 cast this object to Unit, Projectile and Popup, so those modes
   * must only be set on instances of those classes.
   */
  int mode;
  int phase;
  /**
   * Bit set read across the class: the low 3 bits are passed on as draw flags, 8 freezes update,
   * 0x10 hides render, 0x20 marks a finished animation cycle, 0x800 holds the last frame, 0x2000
   * drops the view offset when drawing, 0x4000 stops a tower's target search, 0x8000 blocks damage
   * and targeting, 0x200 removes mode 2 and 16 effects when their animation ends, and 0x80 lets
   * modes without their own branch animate.
   */
  int statusFlags;
  int posX;
  int posY;
  /**
   * Direction 0..7 as returned by directionOf; several animations are picked as a base id plus
   * this value.
   */
  byte facing;
  int actionKind;
  /**
   * Per-mode step or timer. setState sets it to -1; mode 7 keeps its charge here and negates it
   * when triggered; modes 111, 124 and 125 use it as a phase number; towers use it as their
   * behaviour state.
   */
  int delay;
  int counter;
  int waitTicks;
  int progress;
  /**
   * Per-mode short scratch array. Its size and layout depend on the mode. setState allocates it,
   * initSpawn and initEffect2 allocate it for trail actors, and it is null for modes that need
   * none.
   */
  short[] params;
  /**
   * Per-mode int scratch array, used mainly for phase numbers, countdowns and actor keys; only
   * setState allocates it.
   */
  private int[] extraParams;
  /**
   * Text id last chosen by renderOverlay and fetched into sharedText.
   */
  private int pendingOp;
  int spriteId;
  int animId;
  int frameIdx;
  int frameTimer;

  /**
   * Pre-increments the shared counter under a 12-bit mask, so after 4095 it returns 0. The result
   * is returned without any check against ids already handed out.
   */
  public static short nextId() {
    return idCounter = (short) (idCounter + 1 & 0xfff);
  }

  /**
   * Builds an unused actor in the given slot with mode 0 and no scratch arrays. Unlike reset it
   * leaves mode at 0 rather than -1, and delay, waitTicks and sideId keep Java's default of 0.
   */
  public Actor(int slot) {
    this.slot = (short) slot;
    mode = 0;
    phase = 0;
    statusFlags = 0;
    posX = 0;
    posY = 0;
    actionKind = 0;
    counter = 0;
    progress = 0;
    extraParams = null;
    params = null;
    spriteId = 0;
    animId = 0;
    frameIdx = 0;
    frameTimer = 0;
    facing = 0;
    pendingOp = 0;
  }

  /**
   * Puts the actor back in the free state: mode -1, with every animation, position and scratch
   * field cleared. delay, waitTicks, slot and sideId keep their values.
   */
  public final void reset() {
    mode = -1;
    phase = 0;
    statusFlags = 0;
    posX = 0;
    posY = 0;
    actionKind = 0;
    counter = 0;
    progress = 0;
    extraParams = null;
    params = null;
    spriteId = 0;
    animId = 0;
    frameIdx = 0;
    frameTimer = 0;
    facing = 0;
    pendingOp = 0;
  }

  /**
   * Switches to a mode and sizes the scratch arrays for it. Arrays are rebuilt only when the mode
   * changes, so a call with the current mode keeps params and extraParams and their contents. In
   * both cases delay and spriteId become -1 and statusFlags 0, so callers must set spriteId before
   * setAnim. Each size must cover the highest index that mode's code touches; mode 103 reads
   * params[15], hence 16 shorts.
   */
  public final void setState(int state) {
    if (this.mode != state) {
      reset();
      switch (state) {
        case 2:
        case 16:
          // Index 0 starts at -1, and index 1 is the start wait that update counts down; 0 makes
          // the effect start its animation on the first tick.
          extraParams = new int[2];
          extraParams[0] = -1;
          extraParams[1] = 0;
          break;
        case 13:
          // params holds structure kind, owner, max and current health, a highlight flag, the
          // capturing side and a one-shot flag at 0..6. extraParams holds the keys of two helper
          // actors that think may spawn.
          params = new short[7];
          extraParams = new int[2];
          params[4] = 0;
          // 2 means no side is capturing, the same value update restores when the area is empty or
          // contested.
          params[5] = 2;
          break;
        case 103:
          params = new short[16];
          break;
        case 105:
          params = new short[5];
          break;
        case 106:
          extraParams = new int[6];
          break;
        case 109:
          params = new short[8];
          break;
        case 111:
          params = new short[16];
          break;
        case 113:
          params = new short[6];
          break;
        case 118:
          params = new short[3];
          break;
        case 119:
          extraParams = new int[6];
          break;
        case 120:
          extraParams = new int[6];
          break;
        case 121:
          extraParams = new int[2];
          break;
        case 122:
          params = new short[2];
          break;
        case 125:
          params = new short[1];
          break;
        case 126:
          extraParams = new int[6];
          break;
        case 127:
          extraParams = new int[2];
          break;
        // Modes not listed, such as 0, 1, 5, 6, 7 and 107, keep the null arrays left by reset.
        default:
          break;
      }
    }
    // These assignments run even when the mode is unchanged, so a repeated call still clears the
    // flags and the sprite.
    this.mode = state;
    delay = -1;
    spriteId = -1;
    statusFlags = 0;
  }

  /**
   * Releases what an active actor holds before it is reused. Units delegate to onReset; mode 6
   * frees its marker actor, clears its keys and tile mark, and redraws the map; popups drop their
   * text. The early return on mode -1 stops a second call on an already reset actor from repeating
   * this.
   */
  public final void cleanup() {
    if (mode == -1) {
      return;
    }
    phase = 0;
    switch (mode) {
      case 5:
        ((Unit) this).onReset();
        return;
      case 6:
        {
          Projectile tower = (Projectile) this;
          GameWorld.releaseActor(tower.markerKey);
          tower.markerKey = -1;
          tower.linkKey = -1;
          // The tile is cleared to 0 at an index offset by the tower type, and the map is then
          // refreshed so the change shows.
          GameWorld.markTile(tower.posX, tower.posY, 0 + tower.type, 0);
          GameWorld.refreshMap();
          return;
        }
      case 105:
        ((Popup) this).text = null;
        break;
      default:
        break;
    }
  }

  /**
   * Loads saved state in a fixed order: phase, x, y, then mode-specific bytes. setState must
   * already have set the mode so that the switch and the arrays match. Saved statusFlags bits are
   * ORed into the current flags, not stored in their place.
   */
  public final void readState(DataInput input) throws IOException {
    phase = input.readShort();
    // setPos is used so that units are also moved in the SpatialGrid.
    setPos(input.readShort(), input.readShort());
    switch (mode) {
      case 0:
      case 1:
        spriteId = input.read();
        animId = input.read();
        statusFlags |= input.read();
        actionKind = input.read();
        if (mode == 1) {
          frameIdx = input.read();
          return;
        }
        break;
      case 2:
      case 16:
        spriteId = input.read();
        animId = input.read();
        statusFlags |= input.read();
        actionKind = input.read();
        return;
      case 5:
        ((Unit) this).readState2(input);
        return;
      case 6:
        {
          Projectile tower = (Projectile) this;
          tower.type = (byte) input.read();
          tower.side = (byte) input.read();
          tower.variant = (byte) input.read();
          return;
        }
      case 7:
        delay = input.read();
        return;
      case 13:
        // Kind and owner are read as single bytes, and current health is stored equal to the
        // maximum, so a loaded structure starts at full health.
        params[0] = (byte) input.read();
        params[1] = (byte) input.read();
        params[2] = params[3] = (short) input.readShort();
        break;
      default:
        break;
    }
  }

  /**
   * Finishes setup once state and position are in place. Units load their stats, mode 6 runs
   * setup, mode 7 gets its sprite, and mode 13 picks its sprite and animation from kind params[0],
   * owner params[1] and the two sides' styles.
   */
  public final void think() {
    switch (mode) {
      case 5:
        ((Unit) this).loadStats();
        return;
      case 6:
        ((Projectile) this).setup();
        return;
      case 7:
        actionKind = 3;
        spriteId = 12;
        return;
      case 13:
        {
          params[4] = 0;
          progress = 0;
          actionKind = 3;
          animId = 0;
          if (params[0] != 0 && params[0] != 3) {
            if (params[0] == 2) {
              spriteId = 45;
            } else if (params[0] == 1) {
              spriteId = 0;
              // Kind 1 spawns two helper actors and stores their keys in extraParams so that
              // update can release them. One is a mode 121 effect 3 px left and 56 px above, given
              // a lifetime of -1 so its countdown never ends. The other is a mode 124 glow at the
              // same spot.
              Actor beam = GameWorld.spawnActor(121);
              beam.setTargetDir2(-1, posX - 3, posY - 56);
              extraParams[0] = beam.getKey();
              Actor glow = GameWorld.spawnActor(124);
              glow.progress = 0;
              glow.actionKind = 2;
              glow.animId = 0;
              glow.delay = 0;
              glow.spriteId = 28;
              glow.posX = posX;
              glow.posY = posY;
              extraParams[1] = glow.getKey();
            }
          } else {
            spriteId = 39;
            if (params[0] == 0) {
              // Owner 0 uses the player's style set, 6 or 20. Owner 1 uses 13 or 27 when both
              // sides share a style, and otherwise the set for its own style, so the two owners
              // get different animations. For example enemyStyle 0 with playerStyle 1 gives 6.
              // Owner 2 matches no branch, and resetOnIdle then picks the neutral animation.
              if (params[1] == 0 && GameWorld.playerStyle == 0) {
                setAnim(6);
              } else if (params[1] == 0 && GameWorld.playerStyle == 1) {
                setAnim(20);
              } else if (params[1] == 1 && GameWorld.enemyStyle == 0) {
                if (GameWorld.playerStyle == GameWorld.enemyStyle) {
                  setAnim(13);
                } else {
                  setAnim(6);
                }
              } else if (params[1] == 1 && GameWorld.enemyStyle == 1) {
                if (GameWorld.playerStyle == GameWorld.enemyStyle) {
                  setAnim(27);
                } else {
                  setAnim(20);
                }
              } else if (params[1] == 1 && GameWorld.enemyStyle == 0) {
                if (GameWorld.playerStyle == GameWorld.enemyStyle) {
                  setAnim(13);
                } else {
                  setAnim(6);
                }
              }
              // Clearing 0x800 makes the animation loop instead of holding its last frame.
              statusFlags &= ~0x800;
              resetOnIdle();
            } else {
              // Kind 3 follows the same owner and style rules with the 32, 36, 40 and 44 animation
              // set.
              if (params[1] == 0 && GameWorld.playerStyle == 0) {
                setAnim(32);
              } else if (params[1] == 0 && GameWorld.playerStyle == 1) {
                setAnim(40);
              } else if (params[1] == 1 && GameWorld.enemyStyle == 0) {
                if (GameWorld.playerStyle == GameWorld.enemyStyle) {
                  setAnim(36);
                } else {
                  setAnim(32);
                }
              } else if (params[1] == 1 && GameWorld.enemyStyle == 1) {
                if (GameWorld.playerStyle == GameWorld.enemyStyle) {
                  setAnim(44);
                } else {
                  setAnim(40);
                }
              }
              statusFlags &= ~0x800;
              resetOnIdle();
            }
          }
          // Cleared so that the kind 1 branch in update plays animation 0 once on its first tick.
          params[6] = 0;
          break;
        }
      default:
        break;
    }
  }

  /**
   * Per-mode hook called at the end of spawnEffect. Mode 13 structures set their neutral animation
   * and register with GameWorld, and kinds 0 and 3 also add one to Battle.capturedCount.
   */
  public final void onEnter() {
    switch (mode) {
      case 2:
      case 16:
        return;
      case 5:
        ((Unit) this).endTurn();
        return;
      case 6:
        ((Projectile) this).onSpawn();
        return;
      case 13:
        resetOnIdle();
        GameWorld.registerStructure(13, params[0], params[1]);
        if (params[0] != 3 && params[0] != 0) {
          break;
        }
        Battle.capturedCount++;
        break;
      default:
        break;
    }
  }

  /**
   * Runs one tick of per-mode behaviour; bit 8 of statusFlags freezes the actor entirely.
   */
  public final void update() {
    if ((statusFlags & 8) != 0) {
      return;
    }
    switch (mode) {
      case 2:
      case 16:
        {
          // extraParams[1] is a start wait. While it is 0 or more it counts down and the effect is
          // not drawn, and on the tick it equals 0 the animation restarts. Wait 2 starts the
          // animation on the third tick and animates from the fourth. After that it stays
          // negative, the animation advances, and with 0x200 set the effect is removed when the
          // cycle ends.
          int wait;
          if ((wait = extraParams[1]) >= 0) {
            if (wait == 0) {
              setAnim(animId);
            }
            wait--;
          } else {
            advanceAnim();
            if ((statusFlags & 0x200) != 0 && isAnimDone()) {
              GameWorld.removeActor(this);
            }
          }
          extraParams[1] = wait;
          return;
        }
      case 5:
        ((Unit) this).updateTick();
        return;
      case 6:
        {
          // delay drives a removal sequence for this Projectile: 20 moves to 21, 21 plays the
          // animation to its end, and 22 refunds gold and removes it.
          Projectile tower = (Projectile) this;
          switch (tower.delay) {
            case 20:
              tower.delay = 21;
              break;
            case 21:
              tower.advanceAnim();
              if (tower.isAnimDone()) {
                tower.delay = 22;
              }
              break;
            case 22:
              {
                // The refund is half the type's stat 15, scaled by remaining health and truncated:
                // health 50 of 100 with stat 200 gives 50 * 200 / 200 = 50 gold.
                int refund = tower.health * GameWorld.towerStat(tower.type, 15) / (2 * tower.maxHealth);
                Label reward = new Label(64, 1);
                Fonts.appendNumber(reward, refund, 0);
                reward.append("$");
                GameWorld.showText(0, tower.posX, tower.posY, 60, reward, -1);
                GameWorld.playerGold += refund;
                GameWorld.towerCount--;
                GameWorld.removeActor(tower);
                break;
              }
            default:
              break;
          }
          // Side 0 is always visible. Other sides are visible only while the fog level over their
          // first-frame bounds is 40 or more, and this is checked again each tick.
          if (tower.side == 0) {
            tower.visible = true;
          } else if (GameWorld.fogLevel(tower.getFrameBounds()) >= 40) {
            tower.visible = true;
          } else {
            tower.visible = false;
          }
          // While building, counter grows by 4 per tick toward the type's stat 15, so a stat of
          // 200 finishes in 50 ticks. An active reveal for this side, or revealAll for side 0,
          // fills it at once. On completion the type selects the finished sprite, and types 4 to 7
          // also run finishBuild.
          if (tower.building && tower.health > 0 && tower.delay != 2) {
            tower.advanceAnim();
            if (GameWorld.revealCounts[tower.side] > 0 || GameWorld.revealAll && tower.side == 0) {
              tower.counter = GameWorld.towerStat(tower.type, 15);
            }
            tower.counter += 4;
            if (tower.counter >= GameWorld.towerStat(tower.type, 15)) {
              tower.building = false;
              switch (tower.type) {
                case 0:
                  tower.spriteId = 44;
                  break;
                case 1:
                  tower.spriteId = 51;
                  break;
                case 2:
                  tower.spriteId = 50;
                  break;
                case 3:
                  tower.spriteId = 48;
                  break;
                case 4:
                  tower.spriteId = 53;
                  tower.finishBuild();
                  break;
                case 5:
                  tower.spriteId = 52;
                  tower.finishBuild();
                  break;
                case 6:
                  tower.spriteId = 53;
                  tower.finishBuild();
                  break;
                case 7:
                  tower.spriteId = 54;
                  tower.finishBuild();
                  break;
                default:
                  break;
              }
              tower.setMode(0);
              tower.counter = 0;
            }
            // A tower that is still building skips the capture, marker and attack logic below.
            return;
          }
          if (tower.type == 7) {
            // capture point: the side with units alone in range takes it over
            short present = 2;
            short count = 0;
            int radius = 70;
            // A newly placed point uses a radius of 160 for its first 140 ticks and 70 after that.
            if (Game.ticks - tower.placedAt < 140L) {
              radius = 160;
            }
            // Only slots 0..63 are scanned, each cast to Unit. present starts at 2, nobody. The
            // first living unit in range sets it to that unit's side, and a unit of another side
            // sets it back to 2 and ends the scan as contested. count is raised for each living
            // unit in range before the side check, so it includes the unit that ends the scan.
            for (int i = 0; i < 64; i++) {
              if (GameWorld.slotStates[i] != 1 || !tower.inRange(GameWorld.actors[i], radius)
                  || ((Unit) GameWorld.actors[i]).health <= 0) {
                continue;
              }
              Unit unit;
              // Type 7 units in range with status 16 or more are switched to state 11 and their
              // status cleared.
              if ((unit = (Unit) GameWorld.actors[i]).type == 7 && unit.status >= 16) {
                unit.setState2(11);
                unit.status = 0;
              }
              count++;
              if (present != unit.side && present == 2) {
                present = (short) unit.side;
                continue;
              }
              if (present == unit.side || present == 2) {
                continue;
              }
              present = 2;
              break;
            }
            // When a single side other than the owner holds the area, progress grows each tick by
            // that side's unit count, and a change of capturing side restarts it; at 200 the point
            // changes hands. Three units need 67 ticks, since 3 * 67 = 201.
            if (present != tower.side) {
              if (present != 2) {
                if (tower.captureSide != present) {
                  tower.captureSide = present;
                  tower.progress = 0;
                }
                tower.progress += count;
                if (tower.progress >= 200) {
                  tower.captureSide = 2;
                  tower.progress = 0;
                  tower.side = (byte) present;
                  // The new owner's style picks variant 0 with animation 16 or variant 1 with 40,
                  // plus facing.
                  if (present == 0 && GameWorld.playerStyle == 0) {
                    tower.side = 0;
                    tower.variant = 0;
                    tower.setAnim(16 + tower.facing);
                  } else if (present == 0 && GameWorld.playerStyle == 1) {
                    tower.side = 0;
                    tower.variant = 1;
                    tower.setAnim(40 + tower.facing);
                  } else if (present == 1 && GameWorld.enemyStyle == 0) {
                    tower.side = 1;
                    tower.variant = 0;
                    tower.setAnim(16 + tower.facing);
                  } else if (present == 1 && GameWorld.enemyStyle == 1) {
                    tower.side = 1;
                    tower.variant = 1;
                    tower.setAnim(40 + tower.facing);
                  }
                  tower.statusFlags &= ~0x800;
                  tower.targetKey = -1;
                  tower.delay = 0;
                  // After a takeover, units of the new side within the radius whose captureKey low
                  // 16 bits equal this tower's slot get captureKey -1.
                  for (int j = 0; j < 64; j++) {
                    if (GameWorld.slotStates[j] == 1 && tower.inRange(GameWorld.actors[j], radius)
                        && ((Unit) GameWorld.actors[j]).health > 0
                        && ((Unit) GameWorld.actors[j]).side == tower.side) {
                      int key = ((Unit) GameWorld.actors[j]).captureKey & 0xffff;
                      if (tower.slot == key) {
                        ((Unit) GameWorld.actors[j]).captureKey = -1;
                      }
                    }
                  }
                }
              } else {
                // Contested or empty: progress and capturing side reset, so a capture must start
                // over.
                tower.progress = 0;
                tower.captureSide = 2;
              }
            } else {
              // Only the owner, or nobody, is in range: progress is reset.
              tower.progress = 0;
            }
          }
          // Only keys above 0 are looked up. Under fog the marker is hidden with 0x10 while the
          // tower is not visible, and it is also hidden whenever the tower itself carries 0x10.
          if (tower.markerKey > 0) {
            Actor marker = GameWorld.findByKey(tower.markerKey);
            if (Game.fogEnabled) {
              if (tower.visible) {
                marker.statusFlags &= ~0x10;
              } else {
                marker.statusFlags |= 0x10;
              }
            }
            if ((tower.statusFlags & 0x10) != 0) {
              marker.statusFlags |= 0x10;
            }
          }
          if ((tower.statusFlags & 8) == 0) {
            // cooldown climbs to at most cooldownMax + 1, the value at which case 1 restarts the
            // attack animation.
            if (tower.cooldown <= tower.cooldownMax) {
              tower.cooldown++;
            }
            if (tower.spriteId >= 0) {
              tower.advanceAnim();
            }
            switch (tower.delay) {
              case 0:
                {
                  // The idle animation runs only for types outside 0..7 that are not fixed,
                  // waiting a random 14 to 140 ticks between plays.
                  if (tower.type != 0 && tower.type != 3 && tower.type != 6 && tower.type != 2 && tower.type != 1
                      && tower.type != 4 && tower.type != 5 && tower.type != 7 && !tower.fixed) {
                    tower.idleTimer--;
                    if (tower.idleTimer <= 0 && tower.isAnimDone()) {
                      tower.idleTimer = (byte) Fonts.randomRange(14, 140);
                      if (tower.type == 6) {
                        tower.setAnim(17);
                      } else if (tower.type == 7 && tower.side != 2) {
                        if (tower.variant == 0) {
                          tower.setAnim(16);
                        } else {
                          tower.setAnim(40);
                        }
                      } else {
                        tower.setAnim(0);
                      }
                    } else if (tower.idleTimer > 0 && tower.isAnimDone()) {
                      tower.refreshAnim();
                    }
                  }
                  // Target search runs once every 5 ticks: counter is reset to 4 and the search
                  // happens when it drops below 0. A Projectile of the same side that is found is
                  // refused and the target cleared; otherwise a tower with health left keeps the
                  // key and switches to mode 1.
                  if (tower.canAttack) {
                    tower.counter--;
                    if (tower.counter < 0) {
                      tower.counter = 4;
                      Actor found;
                      if ((tower.statusFlags & 0x4000) == 0
                          && (found = tower.findTarget(tower.side, tower.range, tower.range, 16, false)) != null) {
                        if (found.mode == 6 && ((Projectile) found).side == tower.side) {
                          tower.targetKey = -1;
                          return;
                        }
                        if (tower.health > 0) {
                          tower.targetKey = found.getKey();
                          tower.setMode(1);
                        }
                      }
                    }
                  }
                  return;
                }
              case 1:
                {
                  Actor target;
                  boolean lost;
                  // The target stays valid while it exists, has health above 0, is not a same-side
                  // Projectile, is within range by Manhattan distance and lacks 0x8000, and while
                  // this tower lacks 0x4000. If the target vanished, the tower waits for the
                  // current animation to finish before it goes back to mode 0.
                  if ((target = GameWorld.findByKey(tower.targetKey)) != null && target.getHealth() > 0
                      && (target.mode != 6 || ((Projectile) target).side != tower.side)) {
                    int dist = Math.abs(target.posX - tower.posX) + Math.abs(target.posY - tower.posY);
                    if (dist <= tower.range && (target.statusFlags & 0x8000) == 0 && (tower.statusFlags & 0x4000) == 0) {
                      lost = false;
                    } else {
                      tower.counter = 0;
                      tower.targetKey = -1;
                      tower.setMode(0);
                      lost = true;
                    }
                  } else {
                    tower.counter = 0;
                    tower.targetKey = -1;
                    if (tower.isAnimDone()) {
                      tower.setMode(0);
                    }
                    lost = true;
                  }
                  if (!lost) {
                    Actor aim = GameWorld.findByKey(tower.targetKey);
                    // A forced target only changes where the tower faces; the shots below still go
                    // to targetKey.
                    if (tower.forcedTargetKey != -1) {
                      aim = GameWorld.findByKey(tower.forcedTargetKey);
                    }
                    if (aim != null) {
                      byte dir = directionOf(aim.posX - tower.posX, aim.posY - tower.posY);
                      // Turning towers rotate one step toward the target each time counter passes
                      // 2, so one step every third tick, and do not fire until facing matches;
                      // going from facing 0 to 3 takes three steps. Towers that do not turn snap
                      // straight to the direction.
                      if (tower.turning && dir != tower.facing) {
                        if (tower.counter > 2) {
                          tower.facing = turnToward(dir, tower.facing);
                          tower.refreshAnim();
                          tower.counter = 0;
                        }
                      } else {
                        tower.facing = dir;
                      }
                      if (tower.turning) {
                        tower.counter++;
                        if (tower.facing != dir) {
                          return;
                        }
                      }
                      // Types 4 and 6 fire only once cooldown has reached cooldownMax; other types
                      // can fire on any tick. A shot is made only for fire points 0 and 1 that
                      // exist in the current animation frame (getPointFrame returns index 2 above
                      // 0), so the animation frames decide when shots leave.
                      if (tower.type != 6 && tower.type != 4 || tower.cooldown >= tower.cooldownMax) {
                        int[] point;
                        if ((point = tower.getPointFrame(0, 0))[2] > 0) {
                          ((Actor) tower).initEffect2(tower.side, tower.beamStyle(), tower.weaponType, tower.damage,
                              tower.targetKey, point[0], point[1]);
                        }
                        int[] point2;
                        if ((point2 = tower.getPointFrame(0, 1))[2] > 0) {
                          ((Actor) tower).initEffect2(tower.side, tower.beamStyle(), tower.weaponType, tower.damage,
                              tower.targetKey, point2[0], point2[1]);
                        }
                        // Once cooldown exceeds cooldownMax, the attack animation starts at a base
                        // for the type plus facing: 8 for types 0..5, 25 for 6, 24 or 48 for 7 by
                        // variant, 17 otherwise. cooldown then restarts at 0.
                        if (tower.cooldown > tower.cooldownMax) {
                          int baseAnim = 17;
                          switch (tower.type) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                              baseAnim = 8;
                              break;
                            case 6:
                              baseAnim = 25;
                              break;
                            case 7:
                              if (tower.variant == 0) {
                                baseAnim = 24;
                                break;
                              }
                              baseAnim = 48;
                              break;
                            default:
                              break;
                          }
                          if (tower.animId != baseAnim + tower.facing) {
                            tower.setAnim(baseAnim + tower.facing);
                          }
                          tower.cooldown = 0;
                          return;
                        }
                        if (tower.isAnimDone()) {
                          tower.refreshAnim();
                        }
                      }
                    }
                  }
                  return;
                }
              case 2:
                tower.dismantle(false);
                return;
              // Counts 15 ticks and then switches to mode 2, whose next tick calls
              // dismantle(false).
              case 3:
                tower.counter++;
                if (tower.counter > 14) {
                  tower.setMode(2);
                }
                break;
              case 4:
                tower.dismantle(true);
                return;
              default:
                break;
            }
          }
          return;
        }
      case 7:
        {
          // A negative delay means applyDamage has triggered the charge. counter then counts down.
          // At 0, every active slot other than this one within Manhattan distance 75 takes -delay
          // * (100 - dist); delay -5 at distance 25 deals 375. On the next tick counter goes
          // negative and the actor is removed.
          if (delay < 0) {
            counter--;
            if (counter == 0) {
              int x = posX;
              int y = posY;
              for (int i = 0; i < 454; i++) {
                Actor other;
                int dist;
                if (GameWorld.slotStates[i] == 1 && i != slot
                    && (dist = Math.abs((other = GameWorld.actors[i]).posX - x) + Math.abs(other.posY - y)) < 75) {
                  other.applyDamage(-delay * (100 - dist), 1, getKey());
                }
              }
              return;
            }
            if (counter < 0) {
              GameWorld.removeActor(this);
            }
          }
          return;
        }
      case 13:
        {
          // The animation advances every tick. owner is read before the capture code, so a
          // takeover in this tick only affects income from the next tick on.
          advanceAnim();
          short owner = params[1];
          Unit healer = null;
          // Capture kinds 0 and 3 scan units within 100. healer keeps the last type 9 unit found,
          // and it is set before the hidden and side 3 exclusions. Hidden units with status 16 or
          // more, and side 3 units, are not counted.
          if (params[0] == 0 || params[0] == 3) {
            // capture: the side with units alone in range fills the progress bar
            short present = 2;
            short count = 0;
            for (int i = 0; i < 64; i++) {
              if (GameWorld.slotStates[i] != 1 || !inRange(GameWorld.actors[i], 100)
                  || ((Unit) GameWorld.actors[i]).health <= 0) {
                continue;
              }
              Unit unit;
              if ((unit = (Unit) GameWorld.actors[i]).type == 7 && unit.status >= 16) {
                unit.setState2(11);
                unit.status = 0;
              }
              if (unit.type == 9) {
                healer = (Unit) GameWorld.actors[i];
              }
              if (unit.hidden && unit.status >= 16 || unit.side == 3) {
                continue;
              }
              count++;
              if (present != unit.side && present == 2) {
                present = (short) unit.side;
                continue;
              }
              if (present == unit.side || present == 2) {
                continue;
              }
              present = 2;
              break;
            }
            // Same rules as the tower capture, with a threshold of 150 and params[5] as the
            // capturing side. A single side other than the owner gains count per tick, and the
            // owner changes when progress reaches 150; two units take 75 ticks.
            if (present != owner) {
              if (present != 2) {
                if (params[5] != present) {
                  params[5] = present;
                  progress = 0;
                }
                progress += count;
                if (progress >= 150) {
                  if (params[0] == 0) {
                    progress = 0;
                    params[1] = present;
                    if (present == 0 && GameWorld.playerStyle == 0) {
                      setAnim(6);
                    } else if (present == 0 && GameWorld.playerStyle == 1) {
                      setAnim(20);
                    } else if (present == 1 && GameWorld.enemyStyle == 0) {
                      if (GameWorld.playerStyle == GameWorld.enemyStyle) {
                        setAnim(13);
                      } else {
                        setAnim(6);
                      }
                    } else if (present == 1 && GameWorld.enemyStyle == 1) {
                      if (GameWorld.playerStyle == GameWorld.enemyStyle) {
                        setAnim(27);
                      } else {
                        setAnim(20);
                      }
                    }
                    statusFlags &= ~0x800;
                    resetOnIdle();
                  } else {
                    progress = 0;
                    params[1] = present;
                    if (present == 0 && GameWorld.playerStyle == 0) {
                      setAnim(32);
                    } else if (present == 0 && GameWorld.playerStyle == 1) {
                      setAnim(40);
                    } else if (present == 1 && GameWorld.enemyStyle == 0) {
                      if (GameWorld.playerStyle == GameWorld.enemyStyle) {
                        setAnim(36);
                      } else {
                        setAnim(32);
                      }
                    } else if (GameWorld.playerStyle == GameWorld.enemyStyle) {
                      setAnim(44);
                    } else {
                      setAnim(40);
                    }
                    statusFlags &= ~0x800;
                    resetOnIdle();
                  }
                }
              } else {
                progress = 0;
                params[5] = 2;
                resetOnIdle();
              }
            } else {
              progress = 0;
              params[5] = 2;
              resetOnIdle();
            }
          }
          // Income for an owned structure. Kind 0 pays every 140 ticks. With upgrade bit 0x200000
          // and a damaged type 9 unit in range, it heals that unit by 100, capped at maxHealth,
          // instead of paying. Otherwise the owner gets 300 gold, with a popup for side 0.
          if (owner != 2) {
            switch (params[0]) {
              case 0:
                counter--;
                if (counter <= 0) {
                  counter = 140;
                  if ((GameWorld.upgradeFlags & 0x200000) != 0 && healer != null && healer.health != healer.maxHealth) {
                    healer.health = healer.health + 100 <= healer.maxHealth ? (short) (healer.health + 100) : healer.maxHealth;
                    GameWorld.showEffect(50, 0, healer.posX, healer.posY, 40, 93, 33, healer.getKey());
                    return;
                  }
                  if (owner == 0) {
                    GameWorld.playerGold += 300;
                    GameWorld.showPopup(posX, posY, 60, 855);
                    return;
                  }
                  if (owner == 1) {
                    GameWorld.enemyGold += 300;
                    return;
                  }
                }
                break;
              // Kind 1 turns neutral once its health params[3] is 0 or less. Carrying units within
              // 200 are given to side 0 and their markers released, and if any were freed the two
              // helper actors from think are released too.
              case 1:
                if (params[6] == 0) {
                  setAnim(0);
                  params[6] = 1;
                }
                if (params[1] != 2 && params[3] <= 0) {
                  params[1] = 2;
                  boolean released = false;
                  for (int i = 0; i < 64; i++) {
                    if (GameWorld.slotStates[i] == 1 && inRange(GameWorld.actors[i], 200)
                        && ((Unit) GameWorld.actors[i]).carrying) {
                      ((Unit) GameWorld.actors[i]).changeOwner(0);
                      ((Unit) GameWorld.actors[i]).carrying = false;
                      GameWorld.releaseActor(((Unit) GameWorld.actors[i]).markerKey);
                      released = true;
                    }
                  }
                  if (released) {
                    GameWorld.releaseActor(extraParams[0]);
                    GameWorld.releaseActor(extraParams[1]);
                  }
                  setAnim(1);
                }
                break;
              // Kind 3 counts waitTicks down and gives its owner one bonus every 200 ticks, with a
              // smoke effect when 33 ticks remain.
              case 3:
                if (waitTicks == 33) {
                  Actor smoke = GameWorld.spawnActor(2);
                  if (smoke != null) {
                    smoke.spawnEffect(posX + 5, posY - 20, 39, 47, 512, 4, 0);
                  }
                }
                waitTicks--;
                if (waitTicks <= 0) {
                  waitTicks = 200;
                  if (owner == 0) {
                    GameWorld.playerBonus++;
                    GameWorld.showPopup(posX, posY - 50, 40, 867);
                    return;
                  }
                  if (owner == 1) {
                    GameWorld.enemyBonus++;
                    return;
                  }
                }
                break;
              default:
                break;
            }
          }
          return;
        }
      case 103:
        {
          // A shell in flight, laid out by spawnChildEffect: params 0-1 target point, 2 kind, 4
          // damage, 5 speed, 6 splash radius, 7-8 and 9-10 the target and source keys split into
          // halves, 11-13 the arc's gravity, vertical speed and height, 14 the trail slot, 15 the
          // hit flag.
          short kind = params[2];
          boolean hit = params[15] == 1;
          switch (kind) {
            case 1:
            case 6:
              // Kinds 1 and 6 feed the trail the current height and then step the arc: height
              // grows by the vertical speed, and the speed drops by gravity each tick. With speed
              // 5 and gravity 1 the heights go 5, 9, 12, and so on until the speed turns negative.
              if (params[14] >= 0) {
                GameWorld.actorAt(params[14]).updateParticles(posX, posY, params[13]);
              }
              if (!hit) {
                advanceAnim();
                params[13] += params[12];
                params[12] -= params[11];
              }
              break;
            case 3:
              if (params[14] >= 0) {
                GameWorld.actorAt(params[14]).updateParticles(posX, posY, 0);
              }
              break;
            case 9:
              if (params[14] >= 0) {
                GameWorld.actorAt(params[14]).updateParticles(posX, posY, 0);
              }
              break;
            default:
              break;
          }
          // On arrival, and only once because of the hit flag, the target found by its rebuilt key
          // takes damage (halved for kind 4), splash damage covers radius params[6], and an
          // explosion is spawned when the kind defines one. Keys are rejoined as low & 0xffff |
          // high << 16, so key 0x00030005 was stored as 5 and 3.
          if (moveToward(params[5], false) == 1 && !hit) {
            int damageType = GameWorld.effectStat(kind, 1);
            int sourceKey = params[9] & 0xffff | params[10] << 16;
            int targetKey = params[7] & 0xffff | params[8] << 16;
            Actor target;
            if ((target = GameWorld.findByKey(targetKey)) != null) {
              if (kind == 4) {
                target.applyDamage(params[4] >> 1, damageType, sourceKey);
              } else {
                Actor effect;
                if (kind == 9 && (effect = GameWorld.spawnActor(2)) != null) {
                  effect.spawnEffect(posX, posY, 10, 3, 512, 4, 0);
                }
                target.applyDamage(params[4], damageType, sourceKey);
              }
            }
            if (params[6] > 0) {
              GameWorld.splashDamage(posX, posY, params[6], params[4], damageType, sourceKey);
            }
            int explosion;
            if ((explosion = GameWorld.effectStat(kind, 7)) >= 0) {
              Actor effect;
              if ((effect = GameWorld.spawnActor(2)) != null) {
                effect.spawnEffect(posX, posY, GameWorld.effectStat(kind, 6), explosion, 512, 4, 0);
              }
              // Only kind 6 vibrates, and never in demo mode.
              if (Game.vibrationEnabled && GameWorld.demoMode == 0 && kind == 6) {
                Game.vibrator.vibrate(300);
              }
            }
            params[15] = 1;
            hit = true;
          }
          // Kinds with a trail stay until every trail particle has expired (isFlagSet), then
          // remove trail and shell together. Without a trail slot the shell is removed at once.
          if (hit) {
            if (kind == 1 || kind == 6 || kind == 3 || kind == 9) {
              if (params[14] < 0) {
                GameWorld.removeActor(this);
                return;
              }
              Actor trail;
              if (!(trail = GameWorld.actorAt(params[14])).isFlagSet()) {
                return;
              }
              GameWorld.removeActor(trail);
            }
            GameWorld.removeActor(this);
          }
          return;
        }
      case 105:
        {
          // data[0] is the style, data[1] the remaining ticks (a value of 32760 is not counted
          // down), data[2] a text id or -1 for the popup's own text, data[3] alignment bits, and
          // data[4] the owner id looked up as a mode 5 actor.
          Actor popup = (Popup) this;
          short[] data = popup.params;
          int remaining;
          if ((remaining = data[1]) != 32760) {
            remaining--;
          }
          short style;
          // A style 1 popup ends when its owner unit is gone, and when it expires it clears the
          // owner's targetEntity.
          if ((style = data[0]) == 1 && data[4] != -1) {
            Unit owner;
            if ((owner = (Unit) GameWorld.findActor(5, data[4])) != null) {
              if (remaining <= 0) {
                owner.targetEntity = null;
              }
            } else {
              remaining = 0;
            }
          }
          if (remaining <= 0) {
            GameWorld.removeActor(popup);
            return;
          }
          switch (style) {
            case 0:
              // Style 0 rises 1 pixel per tick: counter is reset to 1, so it reaches 0 again on
              // the next tick.
              popup.counter--;
              if (popup.counter <= 0) {
                popup.posY--;
                popup.counter = 1;
              }
              break;
            case 1:
              {
                Actor owner;
                if ((owner = GameWorld.findActor(5, data[4])) != null) {
                  // Style 1 follows its owner and stays on the top edge of the owner's current
                  // frame rectangle.
                  popup.posY = owner.getFrameRect(false)[1];
                  popup.posX = owner.posX;
                }
                break;
              }
            default:
              break;
          }
          data[1] = (short) remaining;
          return;
        }
      case 106:
        {
          // extraParams[0] is the phase: 0 falls, 1 plays the impact, 2 lingers. In phase 0,
          // extraParams[2] is the falling height and extraParams[3] the speed, which grows by 1
          // per tick up to 32. Starting 400 above at speed 4, it lands after 25 ticks, since 4 + 5
          // + … + 28 = 400.
          switch (extraParams[0]) {
            case 0:
              extraParams[2] += extraParams[3];
              if (extraParams[2] >= posY) {
                extraParams[0] = 1;
                extraParams[2] = posY;
                spriteId = 55;
                setAnim(0);
                statusFlags |= 0x800;
                return;
              }
              extraParams[3]++;
              if (extraParams[3] > 32) {
                extraParams[3] = 32;
                return;
              }
              break;
            case 1:
              // The screen flashes are tied to frames 3 and 9, and the device vibrates on every
              // tick of the impact animation.
              if (frameIdx == 3) {
                Fonts.flash(true, 5, false);
              }
              if (frameIdx == 9) {
                Fonts.flash(false, 20, false);
              }
              advanceAnim();
              if (Game.vibrationEnabled && GameWorld.demoMode == 0) {
                Game.vibrator.vibrate(1000);
              }
              // When the impact ends, every active actor within spell 10's stat 4 radius takes
              // stat 5 damage of type stat 3, except mode 13 structures of kind 1. extraParams[4]
              // is set to -1 and phase 2 begins.
              if (isAnimDone()) {
                int x = posX;
                int y = posY;
                int radius = GameWorld.spellStat(10, 4);
                int damage = GameWorld.spellStat(10, 5);
                int damageType = GameWorld.spellStat(10, 3);
                for (int i = 0; i < 454; i++) {
                  if (GameWorld.slotStates[i] == 1) {
                    int dist = Math.abs(GameWorld.actors[i].posX - x) + Math.abs(GameWorld.actors[i].posY - y);
                    if (dist < radius && (GameWorld.actors[i].mode != 13 || GameWorld.actors[i].params[0] != 1)) {
                      GameWorld.actors[i].applyDamage(damage, damageType, getKey());
                    }
                  }
                }
                spriteId = -1;
                extraParams[0] = 2;
                counter = 0;
                extraParams[4] = -1;
                return;
              }
              break;
            case 2:
              // Phase 2 pulses every stat 10 + 1 ticks using the outer stats 7, 8 and 9, and ends
              // after stat 6 ticks counted in extraParams[1].
              counter++;
              if (counter > GameWorld.spellStat(10, 10)) {
                int x = posX;
                int y = posY;
                int radius = GameWorld.spellStat(10, 8);
                int damage = GameWorld.spellStat(10, 9);
                int damageType = GameWorld.spellStat(10, 7);
                for (int i = 0; i < 454; i++) {
                  if (GameWorld.slotStates[i] == 1) {
                    int dist = Math.abs(GameWorld.actors[i].posX - x) + Math.abs(GameWorld.actors[i].posY - y);
                    if (dist < radius && (GameWorld.actors[i].mode != 13 || GameWorld.actors[i].params[0] != 1)) {
                      GameWorld.actors[i].applyDamage(damage, damageType, getKey());
                    }
                  }
                }
                counter = 0;
              }
              extraParams[1]++;
              if (extraParams[1] > GameWorld.spellStat(10, 6)) {
                GameWorld.removeActor(this);
              }
              break;
            default:
              break;
          }
          return;
        }
      case 107:
        return;
      case 109:
        {
          // A beam waits params[6] ticks before it starts. It then lives 7 ticks for kinds 0 and 5
          // and 14 for kind 10, and any other kind is removed on its first active tick. The
          // optional animation plays once when params[5] is 1.
          if (params[6] > 0) {
            params[6]--;
            return;
          }
          boolean animated = params[5] == 1;
          if (animated && !isAnimDone()) {
            advanceAnim();
          }
          int lifetime = 0;
          switch (params[0]) {
            case 0:
            case 5:
              lifetime = 7;
              break;
            case 10:
              lifetime = 14;
              break;
            default:
              break;
          }
          counter++;
          if (counter >= lifetime) {
            GameWorld.removeActor(this);
          }
          return;
        }
      case 111:
        {
          advanceAnim();
          int arrived;
          if ((arrived = moveToward(params[8], false)) == 0) {
            // While moving it holds animation facing and drags its trail at flight height
            // params[12], offset by params 14-15.
            if (animId != 0 + facing) {
              setAnim(0 + facing);
              params[14] = 0;
              params[15] = 0;
            }
            if (params[13] != -1) {
              Actor trail = GameWorld.actorAt(params[13]);
              trail.updateParticles(posX + params[14], posY + params[15], params[12]);
            }
          } else if (arrived == 1) {
            if (Math.abs(params[2] - posX) + Math.abs(params[3] - posY) > params[8] << 1) {
              GameWorld.removeActor(this);
              return;
            }
            params[0] = params[4];
            params[1] = params[5];
          }
          // With delay 0 it waits until it is within params[6] of the aim point. After that, every
          // params[10] ticks it drops a mode 103 shell of kind params[9] until delay reaches 1 +
          // params[11]. With setPathTarget's values that makes 5 shells, one every 3 ticks,
          // starting 256 pixels out.
          if (delay == 0) {
            if (Math.abs(params[2] - posX) + Math.abs(params[3] - posY) <= params[6]) {
              delay = 1;
              counter = 0;
              return;
            }
          } else if (delay >= 1 && delay < 1 + params[11]) {
            counter++;
            if (counter >= params[10]) {
              delay++;
              counter = 0;
              int damage = GameWorld.effectStat(params[9], 0);
              Actor shell = GameWorld.spawnActor(103);
              int startX;
              int startY;
              int endX;
              int endY;
              // Sprite 25 throws shells at the aim point with ±20 scatter; other sprites drop them
              // straight down near their own ground position. Shells start params[12] above the
              // carrier.
              if (spriteId == 25) {
                startX = posX;
                startY = posY - params[12];
                endX = params[2] + Fonts.randomRange(-20, 20);
                endY = params[3] + Fonts.randomRange(-20, 20);
              } else {
                startX = posX + Fonts.randomRange(-20, 20);
                startY = posY - params[12];
                endX = startX;
                endY = posY + Fonts.randomRange(-20, 20);
              }
              if (shell != null) {
                shell.spawnChildEffect(params[9], params[7], startX, startY, endX, endY, -1, damage, getKey());
              }
            }
          }
          return;
        }
      case 113:
        {
          // Updates its trail each tick and removes both actors once every particle has expired,
          // or at once when the trail has no segments.
          Actor trail;
          (trail = GameWorld.actorAt(params[5])).updateParticles(posX, posY, 0);
          counter++;
          if (!trail.isFlagSet()) {
            if (trail.params[1] != 0) {
              return;
            }
          }
          GameWorld.removeActor(trail);
          GameWorld.removeActor(this);
          return;
        }
      case 117:
        return;
      case 118:
        {
          // Same countdown and rising behaviour as a style 0 popup, with data[1] as the remaining
          // ticks.
          short[] data = params;
          int remaining;
          if ((remaining = data[1]) != 32760) {
            remaining--;
          }
          if (remaining <= 0) {
            GameWorld.removeActor(this);
            return;
          }
          counter--;
          if (counter <= 0) {
            posY--;
            counter = 1;
          }
          data[1] = (short) remaining;
          return;
        }
      case 119:
        {
          // Phases in extraParams[0]: 0 starts the held animation, 1 plays it out, 2 flashes and
          // shakes, 3 deals damage.
          switch (extraParams[0]) {
            case 0:
              spriteId = 28;
              setAnim(0);
              statusFlags |= 0x800;
              extraParams[0] = 1;
              return;
            case 1:
              advanceAnim();
              if (isAnimDone()) {
                // Map 30 uses a different decal bank and frame. The decal's bounds are passed to
                // Rules.addImpact.
                int bank;
                int frame;
                if (Rules.mapId == 30) {
                  bank = 33;
                  frame = 2;
                } else {
                  bank = 34;
                  frame = 22;
                }
                GameWorld.spawnDecal(posX, posY, bank, frame, 64, 2);
                Animation decal = SpriteBank.animations[bank];
                decal.computeBounds(frame, posX, posY, 0);
                Rules.addImpact(Animation.bounds);
                setAnim(1);
                extraParams[0] = 2;
                counter = 0;
                return;
              }
              break;
            case 2:
              counter++;
              // The screen flashes for the first 5 ticks; on tick 6 the flash fades over 10 and
              // the camera shakes.
              if (counter < 6) {
                Fonts.flash(true, 1, false);
              }
              if (counter == 6) {
                Fonts.flash(false, 10, false);
                Camera.shake(14);
              }
              advanceAnim();
              if (isAnimDone()) {
                setAnim(12);
                extraParams[0] = 3;
                counter = 0;
                statusFlags &= ~0x800;
                return;
              }
              break;
            case 3:
              // On the first tick of phase 3, two rings of damage apply from spell 2's stats:
              // inner 3, 4, 5 and outer 7, 8, 9. An actor within both radii is hit by both, and
              // mode 13 kind 1 structures are spared. The actor is removed after 8 ticks.
              if (counter == 0) {
                int x = posX;
                int y = posY;
                int radius = GameWorld.spellStat(2, 4);
                int damage = GameWorld.spellStat(2, 5);
                int damageType = GameWorld.spellStat(2, 3);
                for (int i = 0; i < 454; i++) {
                  if (GameWorld.slotStates[i] == 1) {
                    int dist = Math.abs(GameWorld.actors[i].posX - x) + Math.abs(GameWorld.actors[i].posY - y);
                    if (dist < radius && (GameWorld.actors[i].mode != 13 || GameWorld.actors[i].params[0] != 1)) {
                      GameWorld.actors[i].applyDamage(damage, damageType, getKey());
                    }
                  }
                }
                int outerX = posX;
                int outerY = posY;
                int outerRadius = GameWorld.spellStat(2, 8);
                int outerDamage = GameWorld.spellStat(2, 9);
                int outerType = GameWorld.spellStat(2, 7);
                for (int i = 0; i < 454; i++) {
                  if (GameWorld.slotStates[i] == 1) {
                    int dist = Math.abs(GameWorld.actors[i].posX - outerX) + Math.abs(GameWorld.actors[i].posY - outerY);
                    if (dist < outerRadius && (GameWorld.actors[i].mode != 13 || GameWorld.actors[i].params[0] != 1)) {
                      GameWorld.actors[i].applyDamage(outerDamage, outerType, getKey());
                    }
                  }
                }
              }
              counter++;
              advanceAnim();
              if (counter == 8) {
                GameWorld.removeActor(this);
              }
              break;
            default:
              break;
          }
          return;
        }
      case 120:
        {
          switch (extraParams[0]) {
            case 0:
              spriteId = 28;
              setAnim(6);
              statusFlags |= 0x800;
              extraParams[0] = 1;
              return;
            case 1:
              advanceAnim();
              // Drops 10 pixels per tick until it reaches the ground line in extraParams[2], then
              // plays animation 3.
              if (posY < extraParams[2]) {
                posY += 10;
                return;
              }
              posY = extraParams[2];
              setAnim(3);
              extraParams[0] = 2;
              return;
            case 2:
              advanceAnim();
              // When that animation ends, living units without 0x10 and with a type outside 11..14
              // within spell 3's radius are stunned for stat 5 ticks. Each gets a mode 121 effect
              // at its point 3 that lasts as long as the stun.
              if (isAnimDone()) {
                int x = posX;
                int y = posY;
                int radius = GameWorld.spellStat(3, 4);
                int stun = GameWorld.spellStat(3, 5);
                for (int i = 0; i < 454; i++) {
                  if (GameWorld.slotStates[i] == 1 && GameWorld.actors[i].mode == 5 && ((Unit) GameWorld.actors[i]).health > 0
                      && (((Unit) GameWorld.actors[i]).statusFlags & 0x10) == 0
                      && (((Unit) GameWorld.actors[i]).type < 11 || ((Unit) GameWorld.actors[i]).type > 14)) {
                    int dist = Math.abs(GameWorld.actors[i].posX - x) + Math.abs(GameWorld.actors[i].posY - y);
                    if (dist < radius) {
                      Unit unit = (Unit) GameWorld.actors[i];
                      unit.stunTicks = stun;
                      Actor stars = GameWorld.spawnActor(121);
                      int[] head = unit.getPointFrame(3, 0);
                      if (stars != null) {
                        stars.setTargetDir2(stun, head[0], head[1]);
                      }
                    }
                  }
                }
                GameWorld.removeActor(this);
              }
              break;
            default:
              break;
          }
          return;
        }
      case 121:
        {
          // extraParams[1] is a lifetime in ticks; -1 never counts down. The actor is removed when
          // the lifetime reaches 0.
          int step = extraParams[0];
          if (extraParams[1] != -1) {
            extraParams[1]--;
          }
          switch (step) {
            case 0:
              spriteId = 28;
              setAnim(4);
              extraParams[0] = 1;
              return;
            case 1:
              advanceAnim();
              if (extraParams[1] == 0) {
                GameWorld.removeActor(this);
              }
              break;
            default:
              break;
          }
          return;
        }
      case 122:
        {
          // Step 0 starts the animation. In step 1, every tick, all units in slots 0..63 on a side
          // other than params[1] within spell 5's radius are damaged together; if any were hit, a
          // burst is spawned and this actor is removed.
          short step = params[0];
          switch (step) {
            case 0:
              counter = 0;
              spriteId = 28;
              setAnim(7);
              params[0] = 1;
              return;
            case 1:
              {
                advanceAnim();
                int x = posX;
                int y = posY;
                int radius = GameWorld.spellStat(5, 4);
                int damage = GameWorld.spellStat(5, 5);
                int damageType = GameWorld.spellStat(5, 3);
                boolean hit = false;
                for (int i = 0; i < 64; i++) {
                  if (GameWorld.slotStates[i] == 1 && ((Unit) GameWorld.actors[i]).side != params[1]
                      && Math.abs(GameWorld.actors[i].posX - x) + Math.abs(GameWorld.actors[i].posY - y) < radius) {
                    hit = true;
                    GameWorld.actors[i].applyDamage(damage, damageType, getKey());
                  }
                }
                if (hit) {
                  spawnBurst(1, 0, 0, 0, 0);
                  GameWorld.removeActor(this);
                }
                break;
              }
            default:
              break;
          }
          return;
        }
      case 123:
        advanceAnim();
        return;
      case 124:
        {
          // Plays animation 12 and keeps animating; it never removes itself, and a mode 13 kind 1
          // structure releases it by key.
          switch (delay) {
            case 0:
              setAnim(12);
              delay = 1;
              return;
            case 1:
              advanceAnim();
              break;
            default:
              break;
          }
          return;
        }
      case 125:
        {
          // Plays once the animation that initMove stored in params[0], held on its last frame by
          // 0x800, then removes itself.
          switch (delay) {
            case 0:
              setAnim(params[0]);
              delay = 1;
              return;
            case 1:
              advanceAnim();
              if (isAnimDone()) {
                GameWorld.removeActor(this);
              }
              break;
            default:
              break;
          }
          return;
        }
      case 126:
        {
          // Phase 0 starts the animation, with a long vibration when enabled. Phase 1 waits the
          // extraParams[1] ticks set by initSpecial. Phase 2 plays animation 3, and at its end
          // damages units in slots 0..63 not on side extraParams[4] within spell 14's radius,
          // marking each with a mode 127 effect.
          switch (extraParams[0]) {
            case 0:
              spriteId = 28;
              setAnim(2);
              extraParams[0] = 1;
              if (Game.vibrationEnabled) {
                Game.vibrator.vibrate(2000);
                return;
              }
              break;
            case 1:
              advanceAnim();
              if (extraParams[1] > 0) {
                extraParams[1]--;
                return;
              }
              setAnim(3);
              extraParams[0] = 2;
              return;
            case 2:
              advanceAnim();
              if (isAnimDone()) {
                int x = posX;
                int y = posY;
                int radius = GameWorld.spellStat(14, 4);
                int damage = GameWorld.spellStat(14, 5);
                int damageType = GameWorld.spellStat(14, 3);
                for (int i = 0; i < 64; i++) {
                  if (GameWorld.slotStates[i] == 1 && GameWorld.actors[i].mode == 5
                      && ((Unit) GameWorld.actors[i]).side != extraParams[4]) {
                    int dist = Math.abs(GameWorld.actors[i].posX - x) + Math.abs(GameWorld.actors[i].posY - y);
                    if (dist < radius) {
                      Actor unit;
                      (unit = (Unit) GameWorld.actors[i]).applyDamage(damage, damageType, getKey());
                      Actor mark = GameWorld.spawnActor(127);
                      if (mark != null) {
                        mark.extraParams[0] = 1;
                        mark.actionKind = 5;
                        mark.posX = unit.posX;
                        mark.posY = unit.posY;
                        mark.spriteId = 10;
                        mark.setAnim(3);
                        mark.statusFlags |= 0x800;
                      }
                    }
                  }
                }
                GameWorld.removeActor(this);
              }
              break;
            default:
              break;
          }
          return;
        }
      case 127:
        {
          advanceAnim();
          if (isAnimDone()) {
            GameWorld.removeActor(this);
          }
          return;
        }
      default:
        // Other modes animate only when 0x80 is set and a sprite is assigned.
        if ((statusFlags & 0x80) != 0 && spriteId >= 0) {
          advanceAnim();
        }
        return;
    }
  }

  /**
   * Draws the actor for its mode; 0x10 hides it. Under fog, units and mode 6 become visible once
   * seen and stay visible as far as this method goes, since it only ever sets the flag.
   */
  public final void render(Canvas g) {
    if ((statusFlags & 0x10) != 0) {
      return;
    }
    switch (mode) {
      case 0:
        drawSprite();
        return;
      case 1:
        // The shared animation's palette is switched to frameIdx for this draw and back to 0, so
        // other actors using the same sprite are not affected.
        SpriteBank.animations[spriteId].setPalette(frameIdx);
        drawSprite();
        SpriteBank.animations[spriteId].setPalette(0);
        return;
      case 2:
      case 16:
        {
          if (extraParams[1] < 0) {
            drawSelf();
          }
          return;
        }
      case 5:
        if (Game.fogEnabled) {
          Unit unit;
          if (!(unit = (Unit) this).visible && (unit.side == 0 || GameWorld.fogLevel(getFrameBounds()) >= 40)) {
            unit.visible = true;
          }
          if (unit.visible) {
            unit.drawUnit(g);
          }
          return;
        }
        ((Unit) this).drawUnit(g);
        return;
      case 6:
        if (Game.fogEnabled) {
          Projectile tower;
          if (!(tower = (Projectile) this).visible && (tower.side == 0 || GameWorld.fogLevel(getFrameBounds()) >= 40)) {
            tower.visible = true;
          }
          if (((Projectile) this).visible) {
            ((Projectile) this).drawTower(g);
          }
          return;
        }
        ((Projectile) this).drawTower(g);
        return;
      case 7:
        {
          // A charge is drawn while delay or counter is positive; at counter 0 render itself
          // spawns a burst.
          if (delay > 0) {
            drawSelf();
            return;
          }
          if (counter > 0) {
            drawSelf();
            return;
          }
          if (counter == 0) {
            spawnBurst(1, 0, 0, 0, 0);
          }
          return;
        }
      case 13:
        {
          drawSelf();
          Actor selected;
          // The selection highlight params[4] is dropped when the selected actor is gone or has a
          // different sideId.
          if (params[4] == 1 && ((selected = GameWorld.findByKey(Player.selectedKey)) == null || selected.sideId != sideId)) {
            params[4] = 0;
          }
          // Capture kinds show a progress bar out of 150 while side 0 is capturing, or while side
          // 1 is capturing and the area is visible through fog.
          if ((params[0] == 0 || params[0] == 3)
              && (params[5] == 0 || params[5] == 1 && GameWorld.fogLevel(getFrameBounds()) >= 40)) {
            drawHealthBar(g, 150);
          }
          // Other kinds show a 72-pixel health bar when highlighted and alive. The fill is hp * 72
          // / max wide, so 30 of 120 gives 18 pixels. Its colour depends on the owner, and a
          // neutral owner gets a different outline colour.
          if (params[0] != 0 && params[0] != 3 && params[4] != 0 && params[3] > 0) {
            int[] rect = getFrameRect(false);
            short owner = params[1];
            short maxHp = params[2];
            short hp = params[3];
            int barX = posX - 36 - Camera.x;
            int barY = rect[1] - 4 - 1 - Camera.y + Game.viewOffsetY;
            int color = 16776960;
            if (owner == 0) {
              color = 65280;
            } else if (owner == 1) {
              color = 16711680;
            }
            g.setColor(color);
            if (maxHp != 0) {
              g.fillRect(barX, barY, hp * 72 / maxHp, 4);
            }
            if (owner == 2) {
              color = 16566528;
            }
            g.setColor(color);
            g.drawRect(barX, barY, 72, 4);
          }
          // Capture kinds clear the highlight on every frame.
          if (params[0] == 0 || params[0] == 3) {
            params[4] = 0;
          }
          return;
        }
      case 14:
        return;
      case 103:
        {
          short kind = params[2];
          switch (kind) {
            case 1:
            case 6:
              {
                int dx = params[0] - posX;
                int dy = params[1] - posY;
                short height = params[13];
                // Kinds 1 and 6 draw an extra part 26 frames past the arc frame, raised by the
                // current height, unless arcFrame returns 16. The trail and the shell are drawn
                // after it.
                int shadowFrame = Fonts.arcFrame(dx, dy, params[12]);
                Animation anim = SpriteBank.animations[spriteId];
                if (shadowFrame != 16) {
                  anim.drawPart(shadowFrame + 26, posX - Camera.x, posY + Game.viewOffsetY - Camera.y - height, 0);
                }
                if (params[14] >= 0) {
                  GameWorld.actorAt(params[14]).drawParticles(g);
                }
                drawSelf();
                return;
              }
            case 2:
            case 4:
              drawSelf();
              return;
            case 3:
              if (params[14] >= 0) {
                GameWorld.actorAt(params[14]).drawParticles(g);
              }
              SpriteBank.animations[spriteId].drawPart(4 + facing, posX - Camera.x, posY + Game.viewOffsetY - Camera.y, 0);
              return;
            case 9:
              if (params[14] >= 0) {
                GameWorld.actorAt(params[14]).drawParticles(g);
              }
              break;
            default:
              break;
          }
          return;
        }
      case 105:
        {
          Popup popup = (Popup) this;
          short[] data = popup.params;
          short style = data[0];
          int width = 0;
          // Texts 855 and 867 get a second text appended, 870 and 871. Style 0 is as wide as the
          // text plus 4, and style 1 is a fixed 94.
          Label blank = new Label("");
          Font.setFont(Game.fonts[0]);
          int lineHeight = Font.lineHeight();
          Label text;
          if (data[2] == -1) {
            text = popup.text;
          } else {
            text = Font.getText(data[2], Game.textBuffer);
          }
          if (data[2] == 855) {
            text = text.concat(Font.getText(870, blank));
          } else if (data[2] == 867) {
            text = text.concat(Font.getText(871, blank));
          }
          if (text != null) {
            switch (style) {
              case 0:
                width = Font.textWidth(text) + 4;
                break;
              case 1:
                width = 94;
                break;
              default:
                break;
            }
            int height = lineHeight + 2;
            int x = 0 + popup.posX - Camera.x;
            int y = Game.viewOffsetY + popup.posY - Camera.y;
            int anchorX = x;
            // keep the popup on screen according to its alignment flags
            if (x >= 0 && x <= Game.viewWidth) {
              // Only an on-screen anchor is clamped. Bit 4 pulls the box left away from the right
              // edge, bit 1 keeps a centred box inside both edges, and bit 8 moves it to x 1 when
              // it is near the left. An off-screen anchor moves the box fully past the left edge.
              if ((data[3] & 4) != 0) {
                if (x + width / 2 >= Game.viewWidth) {
                  x = Game.viewWidth - width - 2;
                }
              } else if ((data[3] & 1) != 0) {
                if (x - width / 2 < 0) {
                  x = 1;
                } else if (x + width / 2 > Game.viewWidth) {
                  x = Game.viewWidth - width;
                }
              } else if ((data[3] & 8) != 0 && x < width) {
                x = 1;
              }
            } else {
              x = -width - 4;
            }
            switch (style) {
              case 0:
                // Style 0 draws a translucent backdrop centred on x with the text on top.
                Fonts.fillRectAlpha(g, -1610612736, x - (width >> 1), y - (height - 1), width, height);
                Font.drawText(text, x, y, data[3]);
                break;
              case 1:
                {
                  Animation pointer = SpriteBank.animations[9];
                  Palette.lineBreaks = Font.wrapText(text, Palette.lineBreaks, 90, (short) 124);
                  // Style 1 wraps the text to 90 pixels and builds a framed box above the anchor
                  // from 17-pixel background tiles, 6-pixel border pieces on each side, four
                  // corners and a pointer at the unclamped anchor x. The top is kept at 33 or
                  // more, or at 48 or more while the battle banner shows.
                  int boxHeight = Font.lineHeight() * Palette.lineBreaks[0] + 4 + 4;
                  int top;
                  if ((top = y - boxHeight) < 33 && !Battle.bannerVisible) {
                    top = 33;
                  } else if (Battle.bannerVisible && top < 48) {
                    top = 48;
                  }
                  g.setClip(x, top, 94, Font.lineHeight() * Palette.lineBreaks[0] + 4);
                  for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < (Font.lineHeight() * Palette.lineBreaks[0] + 4) / 17 + 1; row++) {
                      SpriteBank.animations[9].drawPart(137, x + col * 17, top + row * 17, 0);
                    }
                  }
                  g.setClip(x, top - 2, 94, Font.lineHeight() * Palette.lineBreaks[0] + 4 + 4);
                  for (int col = -1; col < 17; col++) {
                    SpriteBank.animations[9].drawPart(142, x + col * 6, top - 2, 0);
                    SpriteBank.animations[9].drawPart(142, x + col * 6, top + (Font.lineHeight() * Palette.lineBreaks[0] + 4) + 2, 2);
                  }
                  g.setClip(x - 2, top, 98, Font.lineHeight() * Palette.lineBreaks[0] + 4);
                  for (int row = -1; row < (Font.lineHeight() * Palette.lineBreaks[0] + 4) / 6 + 2; row++) {
                    SpriteBank.animations[9].drawPart(142, x - 2, top + row * 6, 7);
                    SpriteBank.animations[9].drawPart(142, x + 94 + 2, top + row * 6, 4);
                  }
                  g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                  pointer.drawPart(103, anchorX, top + boxHeight - 5, 0);
                  SpriteBank.animations[9].drawPart(143, x, top - 2, 1);
                  SpriteBank.animations[9].drawPart(143, x - 2, top + (Font.lineHeight() * Palette.lineBreaks[0] + 4), 6);
                  SpriteBank.animations[9].drawPart(143, x + 90 + 4, top - 2, 0);
                  SpriteBank.animations[9].drawPart(143, x + 90 + 4, top + (Font.lineHeight() * Palette.lineBreaks[0] + 4) + 2, 2);
                  Font.drawWrapped(text, Palette.lineBreaks, 1, Palette.lineBreaks[0], x + 45 + 2, top + 2, 1);
                  return;
                }
              default:
                break;
            }
          }
          return;
        }
      case 106:
        {
          switch (extraParams[0]) {
            case 0:
              {
                int groundY = extraParams[2];
                int screenX = posX - Camera.x;
                int screenY = Game.viewOffsetY + groundY - Camera.y;
                Animation marker = SpriteBank.animations[55];
                marker.drawPart(0, screenX, screenY, 0);
                return;
              }
            case 1:
              if (spriteId >= 0) {
                drawSelf();
              }
              break;
            default:
              break;
          }
          return;
        }
      case 107:
        return;
      case 109:
        {
          // Once its wait is over, a beam draws a plain coloured line on the last tick of its
          // life. Earlier ticks draw a white line and place spark frames along it, tripled for
          // kind 10. params[7] 0 selects the first colour and spark frame.
          if (params[6] <= 0) {
            int x1 = params[1] - Camera.x;
            int y1 = params[2] + Game.viewOffsetY - Camera.y;
            int x2 = params[3] - Camera.x;
            int y2 = params[4] + Game.viewOffsetY - Camera.y;
            boolean animated = params[5] == 1;
            if (animated && !isAnimDone()) {
              drawSelf();
            }
            int color;
            int dotFrame;
            if (params[7] == 0) {
              color = 3407871;
              dotFrame = 69;
            } else {
              color = 16716544;
              dotFrame = 70;
            }
            int lifetime = 0;
            switch (params[0]) {
              case 0:
              case 5:
                lifetime = 7;
                break;
              case 10:
                lifetime = 14;
                break;
              default:
                break;
            }
            if (counter == lifetime - 1) {
              g.setColor(color);
              g.drawLine(x1, y1, x2, y2);
              return;
            }
            Animation sparks = SpriteBank.animations[28];
            g.setColor(16777215);
            g.drawLine(x1, y1, x2, y2);
            // Bresenham walk along the beam placing spark sprites
            boolean steep;
            // Steep lines swap their axes, and the points are ordered by x, so the loop always
            // steps x by 1 while error decides when y steps; spark positions are swapped back when
            // drawn.
            if (steep = Math.abs(y2 - y1) > Math.abs(x2 - x1)) {
              int swap = x1;
              x1 = y1;
              y1 = swap;
              swap = x2;
              x2 = y2;
              y2 = swap;
            }
            if (x1 > x2) {
              int swap = x1;
              x1 = x2;
              x2 = swap;
              swap = y1;
              y1 = y2;
              y2 = swap;
            }
            int dx = x2 - x1;
            int dy = Math.abs(y2 - y1);
            int error = dx / 2;
            int stepY = y1 < y2 ? 1 : -1;
            int y = y1;
            for (int x = x1; x < x2; x++) {
              if (steep) {
                sparks.drawPart(dotFrame, y, x, 0);
              } else {
                sparks.drawPart(dotFrame, x, y, 0);
              }
              if (params[0] == 10) {
                if (steep) {
                  sparks.drawPart(dotFrame, y, x + 2, 0);
                  sparks.drawPart(dotFrame, y, x - 2, 0);
                } else {
                  sparks.drawPart(dotFrame, x - 2, y, 0);
                  sparks.drawPart(dotFrame, x + 2, y, 0);
                }
              }
              if ((error -= dy) < 0) {
                y += stepY;
                error += dx;
              }
            }
          }
          return;
        }
      case 111:
        {
          // The shadow sits at ground level. posY is lifted by the flight height only for drawSelf
          // and then restored, so the logic keeps the ground position.
          Animation shadow = SpriteBank.animations[4];
          if (spriteId == 25) {
            shadow.drawPart(11 + facing, 0 + posX - Camera.x, Game.viewOffsetY + posY - Camera.y, 0);
          } else {
            shadow.drawPart(19 + facing, 0 + posX - Camera.x, Game.viewOffsetY + posY - Camera.y, 0);
          }
          int groundY = posY;
          posY -= params[12];
          drawSelf();
          posY = groundY;
          return;
        }
      case 113:
        {
          Actor trail = GameWorld.actorAt(params[5]);
          trail.drawParticles(g);
          Animation anim = SpriteBank.animations[spriteId];
          short kind = params[0];
          // Kind 3 shows the bolt while counter is 0..2 and an impact frame at the end point when
          // counter is 2; the frame is chosen by the main axis and sign of the bolt's direction.
          if (kind == 3) {
            if (counter < 3) {
              anim.drawPart(4 + facing, posX - Camera.x, posY + Game.viewOffsetY - Camera.y, 0);
            }
            if (counter > 1 && counter < 3) {
              Animation impact = SpriteBank.animations[18];
              int x1 = params[1] - Camera.x;
              int y1 = params[2] + Game.viewOffsetY - Camera.y;
              int x2 = params[3] - Camera.x;
              int y2 = params[4] + Game.viewOffsetY - Camera.y;
              int dx = x2 - x1;
              int dy = y2 - y1;
              int frame;
              if (Math.abs(dx) > Math.abs(dy)) {
                if (dx > 0) {
                  frame = 24;
                } else {
                  frame = 26;
                }
              } else if (dy > 0) {
                frame = 25;
              } else {
                frame = 23;
              }
              impact.drawPart(frame, x2, y2, 0);
            }
          }
          return;
        }
      case 117:
        return;
      case 118:
        {
          short[] data = params;
          Font.setFont(Game.fonts[0]);
          int lineHeight = Font.lineHeight();
          // Game.textBuffer is overwritten with the text for data[2]. Only its width is used, to
          // keep the icon on screen in the same way as the popup.
          int width = Font.textWidth(Game.textBuffer = Font.getText(data[2], Game.textBuffer)) + 4;
          int height = lineHeight + 2;
          int x = 0 + posX - Camera.x;
          int y = Game.viewOffsetY + posY - Camera.y;
          if (x - width / 2 < 0) {
            if (x >= 0) {
              x = width / 2;
            } else {
              x = -width - 4;
            }
          } else if (x + width / 2 > Game.viewWidth) {
            if (x <= Game.viewWidth) {
              x = Game.viewWidth - width / 2;
            } else {
              x = Game.viewWidth + width;
            }
          }
          Animation icons;
          if (GameWorld.playerStyle == 0) {
            icons = SpriteBank.animations[38];
          } else {
            icons = SpriteBank.animations[21];
          }
          // The icon set depends on the player's style, and data[0] is the icon frame.
          icons.drawPart(data[0], x, y - height - 10, 32);
          return;
        }
      case 119:
        {
          switch (extraParams[0]) {
            case 0:
              return;
            case 1:
            case 2:
            case 3:
              if (spriteId >= 0) {
                drawSelf();
              }
              break;
            default:
              break;
          }
          return;
        }
      case 120:
        {
          switch (extraParams[0]) {
            case 0:
              return;
            case 1:
            case 2:
              if (spriteId >= 0) {
                drawSelf();
              }
              break;
            default:
              break;
          }
          return;
        }
      case 121:
        {
          switch (extraParams[0]) {
            case 1:
              if (spriteId >= 0) {
                drawSelf();
              }
              break;
            default:
              break;
          }
          return;
        }
      case 122:
        {
          short step = params[0];
          switch (step) {
            case 1:
              if (params[1] == 0 && spriteId >= 0) {
                drawSelf();
                return;
              }
              break;
            case 2:
              if (spriteId >= 0) {
                drawSelf();
              }
              break;
            default:
              break;
          }
          return;
        }
      case 123:
        drawSelf();
        return;
      case 124:
        {
          switch (delay) {
            case 0:
              return;
            case 1:
              drawSelf();
              break;
            default:
              break;
          }
          return;
        }
      case 125:
        {
          switch (delay) {
            case 1:
              drawSelf();
              break;
            default:
              break;
          }
          return;
        }
      case 126:
        {
          switch (extraParams[0]) {
            case 0:
              return;
            case 1:
            case 2:
              if (spriteId >= 0) {
                drawSelf();
              }
              break;
            default:
              break;
          }
          return;
        }
      case 127:
        {
          switch (extraParams[0]) {
            case 1:
              if (spriteId >= 0) {
                drawSelf();
              }
              break;
            default:
              break;
          }
          return;
        }
      default:
        drawSelf();
        return;
    }
  }

  /**
   * Draws a hint near the cursor. Side 0 units with hints on, hintState 0 and an unlocked ability
   * show text 120 joined with the ability name. Side 1 units with experience of at least 28 show
   * text 33 + type. Capture kinds 0 and 3 show 881 or 882. The text is wrapped to 120 pixels and
   * its x is kept at least 60 pixels from either screen edge.
   */
  public final void renderOverlay() {
    switch (mode) {
      case 5:
        {
          Unit unit;
          int ability = GameWorld.unitStat((unit = (Unit) this).type, 30);
          // In 1 << ability & upgradeFlags the shift happens first, so ability n tests bit n of
          // the unlocked upgrades.
          if (GameWorld.hintsEnabled && unit.side == 0 && unit.hintState == 0 && ability > 0
              && (1 << ability & GameWorld.upgradeFlags) != 0) {
            pendingOp = 120;
            sharedText = Font.getText(pendingOp, sharedText);
            Label abilityName = Font.getText(Unit.abilityId(ability), new Label(""));
            sharedText = sharedText.join(abilityName);
            break;
          }
          if (unit.experience < 28) {
            return;
          }
          getFrameRect(false);
          if (unit.side == 1) {
            pendingOp = 33 + unit.type;
            sharedText = Font.getText(pendingOp, sharedText);
            break;
          }
          return;
        }
      case 13:
        if (params[0] == 0) {
          getFrameRect(false);
          pendingOp = 881;
          sharedText = Font.getText(pendingOp, sharedText);
          break;
        }
        if (params[0] == 3) {
          getFrameRect(false);
          pendingOp = 882;
          sharedText = Font.getText(pendingOp, sharedText);
          break;
        }
        return;
      default:
        return;
    }
    int cursorX = 0 + Player.cursorX - Camera.x;
    int cursorY = Game.viewOffsetY + Player.cursorY - Camera.y;
    int textX;
    if (cursorX < 60) {
      textX = 62;
    } else if (cursorX > Game.screenWidth - 60) {
      textX = Game.screenWidth - 60 - 2;
    } else {
      textX = cursorX;
    }
    int textY = cursorY - 30;
    Font.setFont(Game.fonts[0]);
    overlayLines = Font.wrapText(sharedText, overlayLines, 120, (short) 124);
    Font.drawWrapped(sharedText, overlayLines, 1, overlayLines[0], textX, textY, 1);
  }

  /**
   * Restarts animation animId at frame 0 with that frame's duration and clears the finished bit.
   * spriteId must already be a valid index, since setState leaves it at -1.
   */
  public final void setAnim(int animId) {
    this.animId = animId;
    frameIdx = 0;
    frameTimer = SpriteBank.animations[spriteId].frameDuration(this.animId, frameIdx);
    statusFlags &= ~0x20;
  }

  /**
   * Steps the frame timer once per call. It does nothing when the timer is 0, or when 0x800 and
   * 0x20 are both set, meaning a held animation has already finished. The finished bit is set on
   * the tick a cycle ends and cleared on the next call, so a looping animation reports done once
   * per loop. With 0x800 the frame stays on the last one.
   */
  public final void advanceAnim() {
    if (frameTimer != 0 && (statusFlags & 0x820) != 2080) {
      statusFlags &= ~0x20;
      frameTimer--;
      if (frameTimer <= 0) {
        Animation anim = SpriteBank.animations[spriteId];
        frameIdx++;
        if (frameIdx >= anim.frameCount(animId)) {
          if ((statusFlags & 0x800) != 0) {
            frameIdx--;
          } else {
            frameIdx = 0;
          }
          statusFlags |= 0x20;
        }
        frameTimer = anim.frameDuration(animId, frameIdx);
      }
      return;
    }
  }

  /**
   * An animation counts as done when it has no timed frames or when the latest step reached the
   * end of a cycle.
   */
  public final boolean isAnimDone() {
    if (frameTimer != 0 && (statusFlags & 0x20) == 0) {
      return false;
    }
    return true;
  }

  /**
   * Mode 103 kinds 1, 6 and 9 are drawn raised by their height params[13].
   */
  public final void drawSelf() {
    if (spriteId < 0) {
      return;
    }
    int sx = posX - Camera.x;
    int sy = posY - Camera.y;
    if ((statusFlags & 0x2000) == 0) {
      sy += Game.viewOffsetY;
    }
    Animation anim = SpriteBank.animations[spriteId];
    if (mode == 103) {
      if (params[2] != 1 && params[2] != 6 && params[2] != 9) {
        anim.drawFrame(animId, frameIdx, sx, sy, statusFlags & 7);
        return;
      }
      anim.drawFrame(animId, frameIdx, sx, sy - params[13], statusFlags & 7);
      return;
    }
    anim.drawFrame(animId, frameIdx, sx, sy, statusFlags & 7);
  }

  /**
   * Marks the sprites this actor needs in SpriteBank loadFlags. Modes 0, 1, 2, 3, 13 and 16
   * request 0x401, and mode 7 requests sprites 12 and 19. Units other than type 8, and mode 6,
   * count how many of the first three palette bits are set, unload a loaded animation (0x800) when
   * that count differs from the palettes wanted, then request 0x400 with the palettes bits.
   */
  public final void resetFlags() {
    switch (mode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 13:
      case 16:
        if (spriteId >= 0) {
          SpriteBank.animations[spriteId].loadFlags |= 0x401;
          return;
        }
        break;
      case 5:
        {
          int palettes = ((Unit) this).paletteIndex();
          switch (((Unit) this).type) {
            case 8:
              SpriteBank.animations[spriteId].loadFlags |= 0x403;
              return;
            default:
              if (spriteId >= 0) {
                int loaded = 0;
                byte count = SpriteBank.paletteCounts[spriteId];
                for (int i = 0; i < 3 && i < count; i++) {
                  if ((SpriteBank.animations[spriteId].loadFlags & 1 << i) != 0) {
                    loaded++;
                  }
                }
                if (loaded != palettes && (SpriteBank.animations[spriteId].loadFlags & 0x800) != 0) {
                  SpriteBank.animations[spriteId].unload();
                }
                SpriteBank.animations[spriteId].loadFlags |= 0x400 | palettes;
                return;
              }
              return;
          }
        }
      case 6:
        {
          Projectile tower = (Projectile) this;
          // A tower uses palette 1 when its variant matches its side's style and 2 otherwise. For
          // side 1 with both sides on the same style the choice is reversed. Other sides use 1.
          int palettes = 1;
          if (tower.side == 0) {
            if (tower.variant == GameWorld.playerStyle) {
              palettes = 1;
            } else {
              palettes = 2;
            }
          } else if (tower.side == 1) {
            if (GameWorld.playerStyle != GameWorld.enemyStyle) {
              if (tower.variant == GameWorld.enemyStyle) {
                palettes = 1;
              } else {
                palettes = 2;
              }
            } else if (tower.variant != GameWorld.enemyStyle) {
              palettes = 1;
            } else {
              palettes = 2;
            }
          }
          if (spriteId >= 0) {
            int loaded = 0;
            byte count = SpriteBank.paletteCounts[spriteId];
            for (int i = 0; i < 3 && i < count; i++) {
              if ((SpriteBank.animations[spriteId].loadFlags & 1 << i) != 0) {
                loaded++;
              }
            }
            if (loaded != palettes && (SpriteBank.animations[spriteId].loadFlags & 0x800) != 0) {
              SpriteBank.animations[spriteId].unload();
            }
            SpriteBank.animations[spriteId].loadFlags |= 0x400 | palettes;
            return;
          }
          break;
        }
      case 7:
        SpriteBank.animations[12].loadFlags |= 0x401;
        SpriteBank.animations[19].loadFlags |= 0x401;
        break;
      default:
        break;
    }
  }

  /**
   * Returns the shared static Animation.bounds, which the next computeBounds by any actor
   * overwrites, so read the values before calling again. For a kind 0 structure with idleCheck,
   * index 1 of that shared array is moved 55 down.
   */
  public final int[] getFrameRect(boolean idleCheck) {
    Animation anim = SpriteBank.animations[spriteId];
    anim.computeBounds(anim.frameIndex(animId, frameIdx), posX, posY, 0);
    int[] bounds = Animation.bounds;
    if (mode == 13 && idleCheck && params[0] == 0) {
      bounds[1] += 55;
      return bounds;
    }
    return Animation.bounds;
  }

  public final int[] getBounds() {
    return getFrameRect(false);
  }

  /**
   * Like getFrameRect but always uses frame 0 of the animation, so fog checks do not change from
   * frame to frame.
   */
  public final int[] getFrameBounds() {
    Animation anim = SpriteBank.animations[spriteId];
    anim.computeBounds(anim.frameIndex(animId, 0), posX, posY, 0);
    return Animation.bounds;
  }

  /**
   * Mode 7 always reports 1, so it counts as alive for targeting; modes without health report 0.
   */
  public final int getHealth() {
    switch (mode) {
      case 5:
        return ((Unit) this).health;
      case 6:
        return ((Projectile) this).health;
      case 7:
        return 1;
      case 13:
        return params[3];
      default:
        return 0;
    }
  }

  /**
   * Packs sideId into the high and slot into the low 16 bits: sideId 3 and slot 5 give 0x00030005.
   * GameWorld.findByKey resolves this value.
   */
  public final int getKey() {
    return (sideId & 0xffff) << 16 | slot & 0xffff;
  }

  /**
   * Units are moved in the SpatialGrid together with their old position so the grid stays in step;
   * other modes only store the coordinates.
   */
  public final void setPos(int x, int y) {
    if (mode == 5) {
      int oldX = posX;
      int oldY = posY;
      posX = x;
      posY = y;
      SpatialGrid.move((Unit) this, oldX, oldY);
      return;
    }
    posX = x;
    posY = y;
  }

  /**
   * Moves toward params 0-1 by speed along the longer axis and returns 1 on arrival. Within 4 of
   * the target, or within one step, it snaps there. Steps carry 6 fractional bits, but the result
   * is stored as an int: from (0,0) to (100,50) at speed 9 the steps are 576 and 288
   * sixty-fourths, landing at (9,4). facing is updated in every case except the snap within 4.
   */
  private int moveToward(int speed, boolean noFlip0) {
    short tx = params[0];
    short ty = params[1];
    int dx = tx - posX;
    int dy = ty - posY;
    int adx = Math.abs(dx);
    int ady = Math.abs(dy);
    int md;
    if ((md = adx + ady) <= 4) {
      posX = tx;
      posY = ty;
      return 1;
    }
    facing = directionOf(dx, dy);
    if (md <= speed) {
      posX = tx;
      posY = ty;
      return 1;
    }
    int maxD = adx > ady ? adx : ady;
    int stepX = (dx * speed << 6) / maxD;
    int stepY = (dy * speed << 6) / maxD;
    int nextX = (posX << 6) + stepX >> 6;
    int nextY = (posY << 6) + stepY >> 6;
    posX = nextX;
    posY = nextY;
    return 0;
  }

  /**
   * Returns the next direction one step from current toward target on the 8-direction ring,
   * wrapping 8 to 0 and -1 to 7. From 1 toward 6 it returns 0, the shorter way round.
   */
  public static byte turnToward(byte target, byte current) {
    if (current == target) {
      return current;
    }
    byte d;
    if (current > target) {
      if (current - target >= 7 - current + target) {
        d = (byte) (current + 1);
      } else {
        d = (byte) (current - 1);
      }
    } else if (target - current < 7 - target + current) {
      d = (byte) (current + 1);
    } else {
      d = (byte) (current - 1);
    }
    if (d > 7) {
      d = 0;
    }
    if (d < 0) {
      d = 7;
    }
    return d;
  }

  /**
   * Maps a screen offset, with y growing downward, to 8 sectors: 0 up, 2 right, 4 down, 6 left,
   * odd values diagonal. An axis wins when it is at least twice the other: (10,-3) gives 2 and
   * (5,-4) gives 1. (0,0) gives 2.
   */
  public static byte directionOf(int dx, int dy) {
    if (Math.abs(dx) >= Math.abs(dy)) {
      if (dx >= 0) {
        if (Math.abs(dx) >= Math.abs(dy << 1)) {
          return 2;
        }
        if (dy >= 0) {
          return 3;
        }
        return 1;
      }
      if (Math.abs(dx) >= Math.abs(dy << 1)) {
        return 6;
      }
      if (dy >= 0) {
        return 5;
      }
      return 7;
    }
    if (dy >= 0) {
      if (Math.abs(dy) >= Math.abs(dx << 1)) {
        return 4;
      }
      if (dx >= 0) {
        return 3;
      }
      return 5;
    }
    if (Math.abs(dy) >= Math.abs(dx << 1)) {
      return 0;
    }
    if (dx >= 0) {
      return 1;
    }
    return 7;
  }

  /**
   * Entry point for all damage. Actors with 0x8000 and negative amounts are ignored, combat is
   * flagged with GameWorld, and units and mode 6 delegate. The first hit on mode 7 arms it: delay
   * becomes negative and counter sets the fuse, 1 for a direct hit or 1 + 4·dist/75 when set off
   * by another charge (dist 50 gives 3), so chained charges go off in order of distance. A delay
   * of 0 stays 0, and update never detonates it.
   */
  public void applyDamage(int damage, int damageType, int sourceKey) {
    if ((statusFlags & 0x8000) != 0) {
      return;
    }
    if (damage < 0) {
      return;
    }
    GameWorld.markCombat();
    switch (mode) {
      case 5:
        ((Unit) this).takeDamage(damage, damageType);
        return;
      case 6:
        ((Projectile) this).applyDamage(damage, damageType, sourceKey);
        return;
      case 7:
        {
          if (delay >= 0) {
            Actor source = GameWorld.findByKey(sourceKey);
            delay = -delay;
            if (source != null && source.mode == 7) {
              counter = 1 + (Math.abs(source.posX - posX) + Math.abs(source.posY - posY) << 2) / 75;
            } else {
              counter = 1;
            }
            if (Game.vibrationEnabled && GameWorld.demoMode == 0) {
              Game.vibrator.vibrate(200);
            }
          }
          return;
        }
      case 13:
        {
          // Capture kinds 0 and 3 ignore damage. Other kinds scale it by armorTable[type][4] / 64,
          // so 100 at 32 deals 50. Kind 2 changes animation and bursts as health crosses 3/4, 1/2
          // and 1/4 of params[2], only the first crossing per hit, and notifies GameWorld below 1.
          // Other kinds stop at 0 and burst when destroyed.
          if (params[0] != 0 && params[0] != 3) {
            int dealt = damage * Unit.armorTable[damageType][4] >> 6;
            short hp = params[3];
            int remaining;
            if (params[0] == 2) {
              if (hp > params[2] * 3 / 4 && hp - dealt < params[2] * 3 / 4) {
                remaining = hp - dealt;
                setAnim(1);
                spawnBurst(5, 25, 0, 0, 0);
              } else if (hp > (params[2] << 1) / 4 && hp - dealt < (params[2] << 1) / 4) {
                remaining = hp - dealt;
                setAnim(2);
                spawnBurst(5, 25, 0, 0, 0);
              } else if (hp > params[2] / 4 && hp - dealt < params[2] / 4) {
                remaining = hp - dealt;
                setAnim(3);
                spawnBurst(5, 25, 0, 0, 0);
              } else if (hp - dealt < 1) {
                remaining = hp - dealt;
                setAnim(4);
                spawnBurst(5, 25, 0, 0, 0);
                GameWorld.notifyDestroyed(posX, posY, 9);
              } else {
                remaining = hp - dealt;
              }
            } else if ((remaining = hp - dealt) <= 0) {
              remaining = 0;
              spawnBurst(1, 0, 0, 0, 0);
              if (params[0] == 1) {
                GameWorld.notifyDestroyed(posX, posY, 10);
              }
            }
            params[3] = (short) remaining;
            break;
          }
          return;
        }
      default:
        break;
    }
  }

  /**
   * Returns the best target in range, or null. Units with status 16 or more get none unless their
   * order is 9. sideFilter becomes a side bit mask: 0 gives side 1; 1 gives sides 0 and 3, plus 2
   * when wide; 2 gives side 1 only when wide; 3 gives side 1. The lowest scoreTarget wins, and the
   * earliest slot keeps a tie.
   */
  final Actor findTarget(int sideFilter, int range, int preferred, int sight, boolean wide) {
    if (mode == 5 && ((Unit) this).status >= 16 && ((Unit) this).order != 9) {
      return null;
    }
    int bestScore = -1;
    int bestIndex = -1;
    int sideMask;
    switch (sideFilter) {
      case 0:
        sideMask = 2;
        break;
      case 1:
        sideMask = 9;
        if (wide) {
          sideMask = 13;
        }
        break;
      case 2:
        if (wide) {
          sideMask = 2;
          break;
        }
        return null;
      case 3:
        sideMask = 2;
        break;
      default:
        return null;
    }
    for (int i = 0; i < 64; i++) {
      if (GameWorld.slotStates[i] == 1) {
        Unit unit = (Unit) GameWorld.actors[i];
        int dist;
        // Units must also pass canTarget, have status below 16 and be visible to Rules.canSee.
        // Projectiles below need only the side, health, 0x8000 and canSee checks.
        if ((1 << unit.side & sideMask) != 0 && unit.health > 0 && (unit.statusFlags & 0x8000) == 0
            && (dist = Math.abs(unit.posX - posX) + Math.abs(unit.posY - posY)) < range && canTarget(unit, this)
            && unit.status < 16 && Rules.canSee(this, unit, sight)) {
          int score = scoreTarget(unit, preferred, dist, sight);
          if (bestScore < 0 || score < bestScore) {
            bestScore = score;
            bestIndex = i;
            unit.targeted = false;
          }
        }
      }
    }
    for (int i = 64; i < 160; i++) {
      if (GameWorld.slotStates[i] == 1) {
        Projectile tower = (Projectile) GameWorld.actors[i];
        int dist;
        if ((1 << tower.side & sideMask) != 0 && tower.health > 0 && (tower.statusFlags & 0x8000) == 0
            && (dist = Math.abs(tower.posX - posX) + Math.abs(tower.posY - posY)) < range
            && Rules.canSee(this, tower, sight)) {
          int score = scoreTarget(tower, preferred, dist, sight);
          if (bestScore < 0 || score < bestScore) {
            bestScore = score;
            bestIndex = i;
          }
        }
      }
    }
    for (int i = 160; i < 446; i++) {
      Actor structure;
      int dist;
      // A structure counts when it is not a capture kind, is not a destroyed kind 2, has an owner
      // in the mask and is within range. No canSee or canTarget check applies to it.
      if (GameWorld.slotStates[i] == 1 && (structure = GameWorld.actors[i]).mode == 13 && structure.params[0] != 0
          && structure.params[0] != 3 && (structure.params[0] != 2 || structure.params[3] > 0)
          && (1 << structure.params[1] & sideMask) != 0
          && (dist = Math.abs(structure.posX - posX) + Math.abs(structure.posY - posY)) < range) {
        int score = scoreTarget(structure, preferred, dist, sight);
        if (bestScore < 0 || score < bestScore) {
          bestScore = score;
          bestIndex = i;
        }
      }
    }
    if (bestIndex != -1) {
      return GameWorld.actors[bestIndex];
    }
    return null;
  }

  /**
   * Mode 6 attackers may hit units and mode 6 only. Units use their type's stat 26 bits: units are
   * always allowed, bit 2 allows mode 6 targets, bit 0x10 allows mode 7, and mode 13 is allowed
   * only for kind 1 or 2 with an owner other than side 0 and health left. Anything else, or a null
   * argument, is refused.
   */
  public static boolean canTarget(Actor target, Actor attacker) {
    if (attacker != null && target != null) {
      if (attacker.mode == 6) {
        if (target.mode != 5 && target.mode != 6) {
          return false;
        }
        return true;
      }
      if (attacker.mode != 5) {
        return false;
      }
      int flags = GameWorld.unitStat(((Unit) attacker).type, 26);
      switch (target.mode) {
        case 5:
          return true;
        case 6:
          if ((flags & 2) != 0) {
            return true;
          }
          return false;
        case 7:
          if ((flags & 0x10) != 0) {
            return true;
          }
          return false;
        case 13:
          if (target.params[0] != 2 && target.params[0] != 1 || target.params[1] == 0 || target.params[3] <= 0) {
            break;
          }
          return true;
        default:
          break;
      }
      return false;
    }
    return false;
  }

  /**
   * Lower is better. The attacker's row in damageTable is type * 23 for units and 23 * (17 + type)
   * for mode 6 types 0..7; the factor is the entry for the target's type, and 1 otherwise. Visible
   * targets closer than preferred all score alike: preferred 100, dist 60 and factor 2 give 6400 /
   * 2 = 3200. Hidden targets add preferred to dist.
   */
  private int scoreTarget(Actor target, int preferred, int dist, int sight) {
    int row = 0;
    byte factor = 1;
    if (mode == 5) {
      Unit self = (Unit) this;
      row = self.type * 23;
    } else if (mode == 6) {
      Projectile self;
      switch ((self = (Projectile) this).type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          row = 23 * (17 + self.type);
          break;
        default:
          break;
      }
    }
    switch (target.mode) {
      case 5:
        {
          Unit unit = (Unit) target;
          factor = GameWorld.damageTable[row + unit.type];
          break;
        }
      case 6:
        {
          Projectile tower;
          switch ((tower = (Projectile) target).type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
              factor = GameWorld.damageTable[row + tower.type];
              break;
            default:
              break;
          }
          break;
        }
      default:
        break;
    }
    if (Rules.canSee(this, target, sight)) {
      if (dist < preferred) {
        return (preferred << 6) / factor;
      }
      return (dist << 6) / factor;
    }
    return (preferred + dist << 6) / factor;
  }

  /**
   * Places a spawned effect and starts it. Modes 2 and 16 get frame 0, a frame timer of 0 that
   * keeps them still until update calls setAnim, and the start wait; then onEnter runs.
   */
  public final void spawnEffect(int x, int y, int sprite, int anim, int flags, int action, int wait) {
    posX = x;
    posY = y;
    spriteId = sprite;
    animId = anim;
    statusFlags = flags;
    actionKind = action;
    if (mode == 2 || mode == 16) {
      frameIdx = 0;
      frameTimer = 0;
      extraParams[0] = -1;
      extraParams[1] = wait;
    }
    onEnter();
  }

  /**
   * Draws the single part animId directly instead of an animated frame; modes 0 and 1 use it.
   */
  private void drawSprite() {
    int sx = posX - Camera.x;
    int sy = posY - Camera.y;
    if ((statusFlags & 0x2000) == 0) {
      sy += Game.viewOffsetY;
    }
    SpriteBank.animations[spriteId].drawPart(animId, sx, sy, statusFlags & 7);
  }

  /**
   * Prepares a mode 103 shell; the params indexes match the layout that update reads. Kinds 1 and
   * 6 aim at a point jittered by ±14, start at height 0 with gravity 1, and get a launch speed
   * from Fonts.arcSpeed for a flight time of longest / speed. Kinds 1, 3, 6 and 9 attach a mode
   * 107 trail and store its slot, or -1 when none is available. Other kinds take sprite and
   * animation from effect stats 4 and 5.
   */
  private void spawnChildEffect(int kind, int side, int x, int y, int targetX, int targetY, int targetKey, int damage,
      int sourceKey) {
    actionKind = 3;
    posX = x;
    posY = y;
    params[0] = (short) targetX;
    params[1] = (short) targetY;
    params[2] = (short) kind;
    params[3] = (short) side;
    params[4] = (short) damage;
    params[5] = (short) GameWorld.effectStat(kind, 2);
    params[6] = (short) GameWorld.effectStat(kind, 3);
    params[7] = (short) targetKey;
    params[8] = (short) (targetKey >> 16);
    params[9] = (short) sourceKey;
    params[10] = (short) (sourceKey >> 16);
    params[15] = 0;
    switch (kind) {
      case 1:
      case 6:
        {
          params[0] = (short) (targetX + Fonts.randomRange(-14, 14));
          params[1] = (short) (targetY + Fonts.randomRange(-14, 14));
          params[13] = 0;
          params[11] = 1;
          int xd = Math.abs(targetX - x);
          int yd = Math.abs(targetY - y);
          int longest = xd > yd ? xd : yd;
          params[12] = (short) Fonts.arcSpeed(longest / params[5], params[11]);
          Actor trail;
          if ((trail = GameWorld.spawnActor(107)) != null) {
            trail.initSpawn((short) 0, x, y, 0);
            params[14] = trail.slot;
          } else {
            params[14] = -1;
          }
          spriteId = 10;
          setAnim(20);
          statusFlags &= ~0x800;
          return;
        }
      case 3:
        {
          Actor trail;
          if ((trail = GameWorld.spawnActor(107)) != null) {
            trail.initSpawn((short) 1, x, y, 0);
            params[14] = trail.slot;
          } else {
            params[14] = -1;
          }
          spriteId = 24;
          facing = directionOf(targetX - x, targetY - y);
          return;
        }
      case 9:
        {
          Actor trail;
          if ((trail = GameWorld.spawnActor(107)) != null) {
            trail.initSpawn((short) 2, x, y, 0);
            params[14] = trail.slot;
          } else {
            params[14] = -1;
          }
          spriteId = 47;
          setAnim(24);
          statusFlags &= ~0x800;
          return;
        }
      default:
        spriteId = GameWorld.effectStat(kind, 4);
        setAnim(GameWorld.effectStat(kind, 5));
        return;
    }
  }

  /**
   * Fires one attack at the target key. It resolves the target, uses effect stat 0 when damage is
   * negative, applies unit modifiers, then builds the visual and applies the damage by kind. A
   * missing target ends the call with no effect.
   */
  private void initEffect2(int side, int style, int kind, int damage, int targetKey, int fromX, int fromY) {
    Actor target;
    if ((target = GameWorld.findByKey(targetKey)) == null) {
      return;
    }
    if (damage < 0) {
      damage = GameWorld.effectStat(kind, 0);
    }
    if (mode == 5) {
      Unit self;
      (self = (Unit) this).faceTarget(target);
      // A unit with attackFlags bit 1 but not bit 2 does not attack units. Boost and a one-shot
      // charge replace the damage with ability stats.
      if ((self.attackFlags & 1) != 0 && (self.attackFlags & 2) == 0 && target.mode == 5) {
        return;
      }
      if (self.boosted) {
        damage = GameWorld.abilityStat(19, 5);
      }
      if (self.charged) {
        damage = GameWorld.abilityStat(10, 5);
        self.charged = false;
      }
      Unit shooter;
      if ((shooter = (Unit) this).type == 11 || shooter.type == 13) {
        // these units cycle through several muzzle points
        int maxShot = shooter.side == 0 ? GameWorld.extraShots : 0;
        // shotIndex cycles through 0..maxShot, selecting weapon 0 at point 0, weapon 4 at one of
        // two mount points, or weapon 1 at point 5; units not on side 0 stay at 0. holdShot keeps
        // the index. The chosen weapon replaces kind.
        switch (shooter.shotIndex) {
          case 0:
            {
              shooter.weapon = 0;
              int[] point;
              fromX = (point = shooter.getPointFrame(0, 0))[0];
              fromY = point[1];
              break;
            }
          case 1:
            {
              shooter.weapon = 4;
              int[] point;
              fromX = (point = shooter.getPointFrame(4, Fonts.random(2)))[0];
              fromY = point[1];
              break;
            }
          case 2:
            {
              shooter.weapon = 1;
              int[] point;
              fromX = (point = shooter.getPointFrame(5, 0))[0];
              fromY = point[1];
              break;
            }
          default:
            break;
        }
        kind = shooter.weapon;
        if (!shooter.holdShot) {
          shooter.shotIndex++;
          if (shooter.shotIndex > maxShot) {
            shooter.shotIndex = 0;
          }
        }
      }
    }
    int[] hitPoint = target.getPointFrame(3, 0);
    int chainLeft = 4;
    switch (kind) {
      case 0:
        {
          Actor beam = GameWorld.spawnActor(109);
          // Types 2 and 15 deal half damage with this beam. Type 6 beams start at counter 3, so
          // they show for 4 ticks instead of 7.
          if (mode == 5 && (((Unit) this).type == 2 || ((Unit) this).type == 15)) {
            damage >>= 1;
          }
          if (beam != null) {
            beam.initSpecialPart(0, fromX, fromY, hitPoint[0], hitPoint[1], style);
          }
          if (mode == 5 && ((Unit) this).type == 6 && beam != null) {
            beam.counter = 3;
          }
          target.applyDamage(damage, 0, getKey());
          return;
        }
      case 3:
        {
          // The bolt ends at the target's point, 14 higher for kind 3. The trail gets one 7-short
          // record per 4 pixels of Manhattan length: dx 40 and dy -20 give 15 segments and a
          // 113-short array. If no trail actor is free, the bolt is removed.
          target.applyDamage(damage, GameWorld.effectStat(kind, 1), getKey());
          Actor bolt;
          if ((bolt = GameWorld.spawnActor(113)) != null) {
            int endX = hitPoint[0];
            int endY = hitPoint[1];
            if (kind == 3) {
              endY -= 14;
            }
            bolt.params[0] = (short) kind;
            bolt.params[1] = (short) fromX;
            bolt.params[2] = (short) fromY;
            bolt.params[3] = (short) endX;
            bolt.params[4] = (short) endY;
            Actor trail = GameWorld.spawnActor(107);
            if (trail == null) {
              GameWorld.removeActor(bolt);
              return;
            }
            bolt.params[5] = trail.slot;
            bolt.spriteId = 24;
            bolt.posX = endX;
            bolt.posY = endY;
            int dx = endX - fromX;
            int dy = endY - fromY;
            bolt.facing = directionOf(dx, dy);
            int segments = (Math.abs(dx) + Math.abs(dy)) / 4;
            trail.params = new short[8 + segments * 7];
            if (kind == 3) {
              trail.params[0] = 1;
            }
            trail.params[1] = (short) segments;
            trail.params[2] = 0;
            trail.params[3] = (short) endX;
            trail.params[4] = (short) endY;
            trail.params[5] = 0;
            trail.params[7] = 0;
            if (kind == 3) {
              trail.params[6] = 9;
            }
            trail.spriteId = 24;
            bolt.counter = 0;
            // lay the trail particles from the impact back to the source, in 26.6 fixed point
            int px = endX << 6;
            int py = endY << 6;
            int sx = fromX << 6;
            int sy = fromY << 6;
            int total = Math.abs(sx - px) + Math.abs(sy - py);
            if (segments != 0) {
              int stepX = (sx - px) / segments;
              int stepY = (sy - py) / segments;
              // fade splits the length into 9 bands, and age counts the bands travelled from the
              // impact. Particles from the impact out to band 5 get life 4, and those past it fade
              // from 3 to 1, so the end near the source expires first. Kind 3 frames start at 62
              // plus age.
              int fade = total / 9;
              for (int i = 0; i < segments; i++) {
                int age = (total - (Math.abs(sx - px) + Math.abs(sy - py))) / fade;
                int life;
                if ((life = 9 - age) > 4) {
                  life = 4;
                }
                trail.setParticleField(i, 0, (short) life);
                trail.setParticleField(i, 1, (short) (px >> 6));
                trail.setParticleField(i, 2, (short) (py >> 6));
                trail.setParticleField(i, 3, (short) 0);
                trail.setParticleField(i, 4, (short) 0);
                if (kind == 3) {
                  trail.setParticleField(i, 5, (short) (age + 62));
                }
                trail.setParticleField(i, 6, (short) 0);
                px += stepX;
                py += stepY;
              }
            }
            return;
          }
          break;
        }
      case 5:
        {
          Actor beam;
          if ((beam = GameWorld.spawnActor(109)) != null) {
            beam.initSpecialPart(5, fromX, fromY, hitPoint[0], hitPoint[1], style);
          }
          target.applyDamage(damage, 0, getKey());
          // When a unit hits a new target (not lastTargetKey), up to 4 more actors in slots 0..159
          // within effect 5 stat 3 of the target get an arc and the same damage. Units and
          // Projectiles must be alive, not on this side and not on side 2; other modes in those
          // slots pass. A qualifying slot counts toward the 4 even when no arc could be spawned.
          if (mode == 5 && ((Unit) this).lastTargetKey != targetKey) {
            for (int i = 0; i < 160; i++) {
              if (GameWorld.slotStates[i] == 1) {
                if (chainLeft <= 0) {
                  return;
                }
                Actor other;
                if ((other = GameWorld.actorAt(i)).mode == 5
                    ? ((Unit) other).health > 0 && ((Unit) other).side != side && ((Unit) other).side != 2
                    : other.mode != 6 || ((Projectile) other).health > 0 && ((Projectile) other).side != side
                        && ((Projectile) other).side != 2) {
                  int dist = Math.abs(target.posX - other.posX) + Math.abs(target.posY - other.posY);
                  if (dist <= GameWorld.effectStat(5, 3) && target.getKey() != other.getKey()) {
                    Actor arc;
                    if ((arc = GameWorld.spawnActor(109)) != null) {
                      int[] otherPoint = other.getPointFrame(3, 0);
                      arc.initSpecialPart(5, hitPoint[0], hitPoint[1], otherPoint[0], otherPoint[1], style);
                      other.applyDamage(damage, 0, getKey());
                    }
                    chainLeft--;
                  }
                }
              }
            }
            return;
          }
          break;
        }
      case 7:
        {
          Unit self = (Unit) this;
          Actor beam;
          if ((beam = GameWorld.spawnActor(109)) != null) {
            beam.initSpecialPart(5, fromX, fromY, hitPoint[0], hitPoint[1], side);
          }
          target.applyDamage(damage, 0, getKey());
          // Unlike kind 5, each hop is measured from the actor hit last, so the chain walks from
          // target to target. Arcs appear 7 ticks apart, and afterwards the unit's weapon returns
          // to 0.
          if (self.lastTargetKey != targetKey) {
            int left = 4;
            int arcDelay = 0;
            for (int i = 0; i < 160; i++) {
              if (GameWorld.slotStates[i] == 1) {
                if (left <= 0) {
                  break;
                }
                Actor other;
                if (((other = GameWorld.actorAt(i)).mode == 5
                    ? ((Unit) other).health > 0 && ((Unit) other).side != side && ((Unit) other).side != 2
                    : other.mode != 6 || ((Projectile) other).health > 0 && ((Projectile) other).side != side
                        && ((Projectile) other).side != 2)
                    && Math.abs(target.posX - other.posX) + Math.abs(target.posY - other.posY) <= GameWorld.effectStat(5, 3)
                    && target.getKey() != other.getKey()) {
                  Actor arc = GameWorld.spawnActor(109);
                  arcDelay += 7;
                  if (arc != null) {
                    int[] otherPoint = other.getPointFrame(3, 0);
                    arc.initTimedPart(5, hitPoint[0], hitPoint[1], otherPoint[0], otherPoint[1], arcDelay, style);
                  }
                  other.applyDamage(damage, 0, getKey());
                  target = other;
                  hitPoint = other.getPointFrame(3, 0);
                  left--;
                }
              }
            }
            ((Unit) this).weapon = 0;
            return;
          }
          break;
        }
      case 8:
        {
          Actor blast;
          if ((blast = GameWorld.spawnActor(125)) != null) {
            int damageType = GameWorld.effectStat(8, 1);
            // A ready sweep plays animation 8 + aimDir and hits each active slot 0..159 within
            // sweepRange as the comment below describes, using sight 16 with longSight and 10
            // otherwise. Without a sweep a single blast is shown and only the target is damaged.
            if (mode == 5 && ((Unit) this).sweepReady) {
              blast.initMove(fromX, fromY, 8 + ((Unit) this).aimDir);
              int sourceKey = getKey();
              Unit self = (Unit) this;
              for (int i = 0; i < 160; i++) {
                if (GameWorld.slotStates[i] == 1) {
                  Actor other;
                  int dx = (other = GameWorld.actors[i]).posX - posX;
                  int dy = other.posY - posY;
                  int sight = 10;
                  if (self.longSight) {
                    sight = 16;
                  }
                  if (Math.abs(dx) + Math.abs(dy) <= self.sweepRange && Rules.canSee(this, other, sight)) {
                    byte dir = directionOf(dx, dy);
                    // The sweep hits everything in range in the aim or facing direction that
                    // Rules.canSee allows, each with damage times the ability's amount.
                    if (self.hasAim && self.aimDir == dir || self.facing == dir) {
                      other.applyDamage(damage * GameWorld.abilityStat(9, 5), damageType, sourceKey);
                    }
                  }
                }
              }
              ((Unit) this).sweepReady = false;
              return;
            }
            if (mode == 5) {
              blast.initMove(fromX, fromY, ((Unit) this).aimDir);
            } else {
              blast.initMove(fromX, fromY, 16 + ((Projectile) this).facing);
            }
            target.applyDamage(damage, damageType, getKey());
            return;
          }
          break;
        }
      case 9:
        {
          Actor shell;
          if ((shell = GameWorld.spawnActor(103)) != null) {
            shell.spawnChildEffect(kind, side, fromX, fromY, hitPoint[0], hitPoint[1], targetKey, damage, getKey());
            return;
          }
          break;
        }
      // After a kind 10 shot the unit's weapon returns to 0.
      case 10:
        {
          Actor beam;
          if ((beam = GameWorld.spawnActor(109)) != null) {
            beam.initSpecialPart(10, fromX, fromY, hitPoint[0], hitPoint[1], style);
          }
          target.applyDamage(damage, 0, getKey());
          ((Unit) this).weapon = 0;
          return;
        }
      default:
        {
          Actor shell;
          if ((shell = GameWorld.spawnActor(103)) != null) {
            shell.spawnChildEffect(kind, side, fromX, fromY, hitPoint[0], hitPoint[1], targetKey, damage, getKey());
          }
          break;
        }
    }
  }

  /**
   * Same as initEffect2, with the origin given as an {x, y} array.
   */
  final void doAction(int h1, int h2, int h3, int h4, int h5, int[] h6) {
    initEffect2(h1, h2, h3, h4, h5, h6[0], h6[1]);
  }

  /**
   * Spawns one puff at this actor's position, then count - 1 more, each delayed by a random
   * count/2 to count*2 ticks and offset within a diamond where |dx| + |dy| ≤ spread. Count 5 with
   * spread 25 gives four extra puffs with waits from 2 to 10. Nothing is spawned when the first
   * puff cannot be.
   */
  protected final void spawnBurst(int count, int spread, int h2, int h3, int h4) {
    Actor puff = GameWorld.spawnActor(2);
    int savedX = posX;
    int savedY = posY;
    posX = savedX;
    posY = savedY;
    if (puff != null) {
      puff.spawnEffect(posX, posY, 19, 0, 512, 4, 0);
      for (; count > 1; count--) {
        int wait = Fonts.randomRange(count >> 1, count << 1);
        int offsetX = Fonts.randomRange(-spread, spread);
        int offsetY;
        if (offsetX != spread && offsetX != -spread) {
          offsetY = Fonts.randomRange(-spread + Math.abs(offsetX), spread - Math.abs(offsetX));
        } else {
          offsetY = 0;
        }
        Actor extra;
        if ((extra = GameWorld.spawnActor(2)) != null) {
          extra.spawnEffect(posX + offsetX, posY + offsetY, 19, 0, 512, 4, wait);
        }
      }
    }
    posX = savedX;
    posY = savedY;
  }

  /**
   * Sets the position, stores kind, side and value in params 0..2, and clears the timer; params
   * must already be allocated.
   */
  public final void setTarget(int kind, int x, int y, int side, int value) {
    posX = x;
    posY = y;
    actionKind = 5;
    short[] data;
    (data = params)[0] = (short) kind;
    data[1] = (short) side;
    data[2] = (short) value;
    counter = 0;
  }

  /**
   * Builds a particle trail buffer: params[1] is the record count, params[2] the next write index,
   * params 3-5 the last emitter position, params[6] the emitted animation, params[7] the
   * all-expired flag, and 7-short records start at index 8 (8 + 15 * 7 = 113). Kind 0 holds 15
   * particles and kind 2 holds 10, and every record is cleared.
   */
  private void initSpawn(short kind, int x, int y, int height) {
    switch (kind) {
      case 0:
        params = new short[113];
        params[0] = kind;
        params[1] = 15;
        params[2] = 0;
        params[3] = (short) x;
        params[4] = (short) y;
        params[5] = (short) height;
        params[7] = 0;
        params[6] = 0;
        spriteId = 18;
        break;
      case 2:
        params = new short[78];
        params[0] = kind;
        params[1] = 10;
        params[2] = 0;
        params[3] = (short) x;
        params[4] = (short) y;
        params[5] = (short) height;
        params[7] = 0;
        params[6] = 24;
        spriteId = 47;
        break;
      default:
        break;
    }
    posX = x;
    posY = y;
    for (int i = 0; i < params[1]; i++) {
      setParticleField(i, 0, (short) 0);
      setParticleField(i, 1, (short) 0);
      setParticleField(i, 2, (short) 0);
      setParticleField(i, 3, (short) 0);
      setParticleField(i, 4, (short) 0);
      setParticleField(i, 5, (short) 0);
      setParticleField(i, 6, (short) 0);
    }
  }

  /**
   * Advances a trail by one tick for an emitter now at (x, y, height). Live particles lose one
   * life and step frames on their own timers, and params[7] ends at 1 only if none is left alive.
   * Kinds 0 and 2 then emit one particle with small random jitter, and an emitter that did not
   * move also sets params[7]. This actor's own frameTimer and frameIdx serve as scratch.
   */
  private void updateParticles(int x, int y, int height) {
    Animation anim = SpriteBank.animations[spriteId];
    short emitAnim = params[6];
    switch (params[0]) {
      case 0:
        {
          params[7] = 1;
          for (int i = 0; i < params[1]; i++) {
            if (getParticleField(i, 0) > 0) {
              setParticleField(i, 0, (short) (getParticleField(i, 0) - 1));
              if (getParticleField(i, 0) > 0) {
                params[7] = 0;
                frameTimer = getParticleField(i, 6);
                frameTimer--;
                if (frameTimer <= 0) {
                  frameIdx = getParticleField(i, 5) + 1;
                  setParticleField(i, 5, (short) frameIdx);
                  frameTimer = anim.frameDuration(params[6], frameIdx);
                }
                setParticleField(i, 6, (short) frameTimer);
              }
            }
          }
          int px = x + Fonts.randomRange(-1, 1);
          int py = y + Fonts.randomRange(-1, 1);
          int pz = height + Fonts.randomRange(-1, 1);
          spawnParticle((short) anim.frameCount(emitAnim), (short) px, (short) py, (short) pz, (short) emitAnim, true);
          params[3] = (short) x;
          params[4] = (short) y;
          params[5] = (short) height;
          if (posX == x && posY == y) {
            params[7] = 1;
          }
          posX = x;
          posY = y;
          return;
        }
      // Kind 1 only ages its records and advances each frame by 1 per tick; it emits nothing.
      case 1:
        params[7] = 1;
        for (int i = 0; i < params[1]; i++) {
          if (getParticleField(i, 0) > 0) {
            setParticleField(i, 0, (short) (getParticleField(i, 0) - 1));
            if (getParticleField(i, 0) > 0) {
              params[7] = 0;
              setParticleField(i, 5, (short) (getParticleField(i, 5) + 1));
            }
          }
        }
        break;
      case 2:
        {
          params[7] = 1;
          for (int i = 0; i < params[1]; i++) {
            if (getParticleField(i, 0) > 0) {
              setParticleField(i, 0, (short) (getParticleField(i, 0) - 1));
              if (getParticleField(i, 0) > 0) {
                params[7] = 0;
                frameTimer = getParticleField(i, 6);
                frameTimer--;
                if (frameTimer <= 0) {
                  frameIdx = getParticleField(i, 5) + 1;
                  setParticleField(i, 5, (short) frameIdx);
                  frameTimer = anim.frameDuration(params[6], frameIdx);
                }
                setParticleField(i, 6, (short) frameTimer);
              }
            }
          }
          int px = x + Fonts.randomRange(-2, 2);
          int py = y + Fonts.randomRange(-2, 2);
          int pz = height + Fonts.randomRange(-1, 1);
          spawnParticle((short) anim.frameCount(emitAnim), (short) px, (short) py, (short) pz, (short) emitAnim, false);
          params[3] = (short) x;
          params[4] = (short) y;
          params[5] = (short) height;
          if (posX == x && posY == y) {
            params[7] = 1;
          }
          posX = x;
          posY = y;
          return;
        }
      default:
        break;
    }
  }

  /**
   * Kind 1 records draw their frame and, above frame 67, a second part 4 frames further on. The
   * first record past frame 66 also draws a white line from the previous record to params 3-4.
   * Other kinds draw animation params[6] at each record, raised by its z.
   */
  private void drawParticles(Canvas g) {
    int offsetX = 0 - Camera.x;
    int offsetY = Game.viewOffsetY - Camera.y;
    boolean linked = false;
    Animation anim = SpriteBank.animations[spriteId];
    if (params[0] == 1) {
      for (int i = 0; i < params[1]; i++) {
        if (getParticleField(i, 0) > 0) {
          short frame;
          int prev;
          if ((frame = getParticleField(i, 5)) > 66 && !linked && (prev = i - 1) >= 0) {
            g.setColor(16777215);
            int lineX = getParticleField(prev, 1) + offsetX;
            int lineY = getParticleField(prev, 2) + offsetY;
            g.drawLine(lineX, lineY, params[3] + offsetX, params[4] + offsetY);
            linked = true;
          }
          if (frame > 67) {
            anim.drawPart(getParticleField(i, 5) + 4, getParticleField(i, 1) + offsetX, getParticleField(i, 2) + offsetY, 0);
          }
          anim.drawPart(getParticleField(i, 5), getParticleField(i, 1) + offsetX, getParticleField(i, 2) + offsetY, 0);
        }
      }
      return;
    }
    for (int i = 0; i < params[1]; i++) {
      if (getParticleField(i, 0) > 0) {
        anim.drawFrame(params[6], getParticleField(i, 5), getParticleField(i, 1) + offsetX,
            getParticleField(i, 2) + offsetY - getParticleField(i, 3), 0);
      }
    }
  }

  /**
   * Writes the next ring-buffer record and overwrites the oldest once all params[1] are in use; a
   * ring of 15 writes index 14 and then wraps to 0. A random start frame of 0..4 shortens life by
   * the same amount, so every particle ends with the animation.
   */
  private void spawnParticle(short life, short x, short y, short z, short anim, boolean randomStart) {
    short index = params[2];
    setParticleField(index, 1, x);
    setParticleField(index, 2, y);
    setParticleField(index, 3, z);
    setParticleField(index, 4, (short) 0);
    int startFrame = 0;
    if (randomStart) {
      startFrame = 0 + Fonts.randomRange(0, 4);
    }
    setParticleField(index, 5, (short) startFrame);
    setParticleField(index, 0, (short) (life - startFrame));
    frameTimer = SpriteBank.animations[spriteId].frameDuration(anim, startFrame);
    setParticleField(index, 6, (short) frameTimer);
    short next = (short) ((index + 1) % params[1]);
    params[2] = next;
  }

  // particle records of 7 shorts start at params[8]
  private short getParticleField(int index, int field) {
    return params[8 + index * 7 + field];
  }

  private void setParticleField(int index, int field, short value) {
    params[8 + index * 7 + field] = value;
  }

  /**
   * updateParticles sets params[7] to 1 when no particle is alive or when the emitter stood still.
   */
  private boolean isFlagSet() {
    if (params[7] == 1) {
      return true;
    }
    return false;
  }

  /**
   * Beam setup with no start wait.
   */
  private void initSpecialPart(int kind, int fromX, int fromY, int toX, int toY, int style) {
    initTimedPart(kind, fromX, fromY, toX, toY, 0, style);
  }

  /**
   * Sets up a mode 109 beam: params 0 kind, 1-2 start, 3-4 end (also its position), 5 the
   * play-animation flag cleared, 6 start wait, 7 style.
   */
  private void initTimedPart(int kind, int fromX, int fromY, int toX, int toY, int wait, int style) {
    actionKind = 5;
    counter = 0;
    statusFlags = 0;
    params[0] = (short) kind;
    params[1] = (short) fromX;
    params[2] = (short) fromY;
    params[6] = (short) wait;
    params[7] = (short) style;
    posX = params[3] = (short) toX;
    posY = params[4] = (short) toY;
    params[5] = 0;
  }

  /**
   * Prepares a mode 125 blast at (x, y) that plays animation anim once; 0x800 keeps the last frame
   * on screen until removal.
   */
  private void initMove(int x, int y, int anim) {
    posX = x;
    posY = y;
    params[0] = (short) anim;
    delay = 0;
    spriteId = 47;
    actionKind = 5;
    statusFlags |= 0x800;
  }

  /**
   * Sets up a mode 111 carrier aimed at (x, y). Each start coordinate is divided by half a tile
   * and multiplied by a full tile; with tileWidth 32, x 100 gives posX 192. params 4-5 hold a
   * point about 1500 Manhattan units further along the same direction. The values set are speed 9,
   * shell kind 6, a shell every 3 ticks, 5 shells, height 128 and trigger distance 256. A mode 107
   * trail is attached when one is available.
   */
  public final void setPathTarget(int kind, int x, int y) {
    actionKind = 6;
    spriteId = 25;
    params[7] = (short) kind;
    posX = x / (Rules.tileWidth >> 1) * Rules.tileWidth;
    posY = y / (Rules.tileHeight >> 1) * Rules.tileHeight;
    int dx = x - posX;
    int dy = y - posY;
    int dist = Math.abs(dx) + Math.abs(dy);
    params[0] = (short) x;
    params[1] = (short) y;
    params[4] = (short) (posX + dx * 1500 / dist);
    params[5] = (short) (posY + dy * 1500 / dist);
    params[2] = (short) x;
    params[3] = (short) y;
    params[8] = 9;
    params[9] = 6;
    params[10] = 3;
    params[11] = 5;
    params[12] = 128;
    params[6] = 256;
    Actor trail;
    if ((trail = GameWorld.spawnActor(107)) != null) {
      trail.initSpawn((short) 0, posX, posY, 128);
      params[13] = trail.slot;
    } else {
      params[13] = -1;
    }
    params[14] = 0;
    params[15] = 0;
    delay = 0;
  }

  /**
   * Sets the position, stores value in params[1] and step 0 in params[0].
   */
  public final void setPos2(int value, int x, int y) {
    actionKind = 2;
    posX = x;
    posY = y;
    params[1] = (short) value;
    params[0] = 0;
  }

  /**
   * True when Fonts.distance of the offset is at most range.
   */
  public final boolean inRange(Actor other, int range) {
    if (range >= Fonts.distance(other.posX - posX, other.posY - posY)) {
      return true;
    }
    return false;
  }

  /**
   * Draws a 72-pixel bar above the frame with a fill of progress * 72 / max: 75 of 150 fills 36
   * pixels.
   */
  public final void drawHealthBar(Canvas g, int max) {
    int[] rect = getFrameRect(false);
    int barX = posX - 36 - Camera.x;
    int barY = rect[1] - 4 - 1 - Camera.y + Game.viewOffsetY;
    int color = 65280;
    g.setColor(16777215);
    g.fillRect(barX, barY, progress * 72 / max, 8);
    g.setColor(color);
    g.drawRect(barX, barY, 72, 8);
  }

  /**
   * A neutral owner (params[1] 2) shows animation 0, or 29 for kind 3; owned structures keep their
   * animation.
   */
  private void resetOnIdle() {
    if (params[1] == 2) {
      setAnim(0);
      if (params[0] == 3) {
        setAnim(29);
      }
    }
  }

  /**
   * Fills the extraParams layout that mode 106 reads: phase 0, timer 0, falling height 400 above
   * y, speed 4, and 4 in extraParams[4]. initIdle does exactly the same.
   */
  public final void setTargetDir(int x, int y) {
    actionKind = 5;
    posX = x;
    posY = y;
    counter = 0;
    extraParams[0] = 0;
    extraParams[1] = 0;
    extraParams[2] = posY - 400;
    extraParams[3] = 4;
    extraParams[4] = 4;
  }

  /**
   * Starts the actor itself 400 above y with y as the ground line in extraParams[2], the layout
   * mode 120 uses while dropping.
   */
  public final void initAtPos(int x, int y) {
    actionKind = 5;
    posX = x;
    posY = y - 400;
    extraParams[0] = 0;
    extraParams[1] = 0;
    extraParams[2] = y;
    extraParams[3] = 4;
    extraParams[4] = 4;
  }

  /**
   * Sets phase 0 and the lifetime value that mode 121 counts down; -1 means no limit.
   */
  public final void setTargetDir2(int value, int x, int y) {
    actionKind = 5;
    posX = x;
    posY = y;
    extraParams[0] = 0;
    extraParams[1] = value;
  }

  /**
   * Layout for mode 126: phase 0, a wait from spell 14 stat 6, and the caster's side in
   * extraParams[4], which that mode spares.
   */
  public final void initSpecial(int side, int x, int y) {
    actionKind = 5;
    posX = x;
    posY = y;
    extraParams[0] = 0;
    extraParams[1] = GameWorld.spellStat(14, 6);
    extraParams[2] = 0;
    extraParams[3] = 0;
    extraParams[4] = side;
  }

  /**
   * Starts sprite 28 animation 9 at (x, y) with the flags cleared.
   */
  public final void initDeath(int x, int y) {
    posX = x;
    posY = y;
    spriteId = 28;
    statusFlags = 0;
    actionKind = 6;
    setAnim(9);
  }

  /**
   * Point type 4 is read from the unit's mount sprite and position; all other types come from this
   * actor's current frame.
   */
  public final int[] getPointFrame(int pointType, int skip) {
    if (pointType != 4) {
      return lookupFrame(pointType, spriteId, animId, frameIdx, posX, posY, skip);
    }
    Unit unit = (Unit) this;
    return lookupFrame(pointType, unit.mountSprite, unit.mountAnim, unit.mountFrame, unit.mountX, unit.mountY, skip);
  }

  /**
   * Finds the skip-th point of the given type among the current frame's points and returns {x +
   * px, y + py, 1}; skip 1 returns the second match. With no match it returns the actor's own
   * position with -1 at index 2, which callers test before firing.
   */
  private static int[] lookupFrame(int pointType, int sprite, int anim, int frame, int x, int y, int skip) {
    Animation animation;
    int frameIndex = (animation = SpriteBank.animations[sprite]).frameData[animation.animStart[anim] + frame] & 0xff;
    int pointCount = animation.pointStart[frameIndex + 1] - animation.pointStart[frameIndex];
    int seen = 0;
    for (int i = 0; i < pointCount; i++) {
      int point = animation.pointStart[frameIndex] + i;
      if (pointType == (animation.pointType[point] & 0xff) && skip <= seen++) {
        return new int[]{x + animation.pointX[point], y + animation.pointY[point], 1};
      }
    }
    int[] result;
    (result = new int[3])[0] = x;
    result[1] = y;
    result[2] = -1;
    return result;
  }

  public final void initIdle(int x, int y) {
    actionKind = 5;
    posX = x;
    posY = y;
    extraParams[0] = 0;
    extraParams[1] = 0;
    extraParams[2] = posY - 400;
    extraParams[3] = 4;
    extraParams[4] = 4;
  }
}
