/*
 * Holds the static state of a two-channel selection screen and its timers. setState moves between
 * modes and runs each mode's entry work once. refreshPatterns rebuilds each channel's list from
 * navTable, channelMasks and costs, and the cursor helpers keep a cursor and a scroll top inside
 * that list. tick2 runs once per frame: it cycles the animation counters, drains the countdowns
 * and reacts to keys. refreshPatterns must run before a cursor is reset, because advanceCursor
 * reads the list length that refreshPatterns stores in levels.
 */
package unnamed;

public final class Battle implements LayoutConstants {

   public static int mode = 0;
   public static int currentState;
   public static int tickCount;
   public static int activeRow = 0;
   public static int phase;
   private static boolean active = false;
   private static int baseY = 0;
   private static int flagBits;
   private static int chosenLevel = 0;
   private static int bonusCount = 0;
   private static int comboTimer;
   private static int countdown1B;
   private static int countdown2A;
   private static int countdown2B;
   private static boolean flagA = false;
   private static boolean flagB = false;
   private static int frameIndex;
   public static short actionFlags = 0;
   private static int savedX = 0;
   private static int savedY = 0;
   private static int animFrame;
   public static int bottomMenuId = 663;
   public static int bannerStep = 0;
   public static int col = 0;
   private static int pageIndex = 0;
   public static int bonusScore = 0;
   private static int blinkTick = 0;
   public static byte[][] entries;
   /**
    * Item count of each channel's list from the last refreshPatterns; bytes in entries[channel]
    * beyond this count are left over from earlier builds.
    */
   private static byte[] levels = new byte[2];
   public static int[] channelMasks = new int[2];
   /**
    * Selected list index per channel; it is -1 when the list was empty at the last reset.
    */
   public static byte[] cursorPos = new byte[2];
   /**
    * First visible list index per channel; advanceCursor moves it so the cursor stays within
    * Game.visibleRows rows.
    */
   public static byte[] costTable = new byte[2];
   public static byte[][][] navTable;
   private static int activeCount = 0;
   public static byte[] rowLengths;
   public static int activeFlags;
   public static int[] cellTimers;
   public static boolean isLocked;


   /**
    * Entering the current mode again returns at once, so no mode's entry work is repeated.
    */
   public static void setState(int state, boolean resetCursors) {
      if(mode == state) {
         return;
      } else {
         switch(state) {
         case 1:
            isLocked = false;
            GameWorld.resetFlag = 0;
            break;
         case 2:
            savedX = Camera.viewX;
            savedY = Camera.viewY;
            // Each key mask picks a starting row only if the matching bit of activeFlags allows
            // it; if neither applies, activeRow is left unchanged.
            if(Keys.isHeld(131072) && (activeFlags & 2) != 0) {
               activeRow = 0;
               setMode(0);
            } else if(Keys.isHeld(262144) && (activeFlags & 4) != 0) {
               if(!GameWorld.optionsHidden && GameWorld.canSkip) {
                  actionFlags = (short)(actionFlags | 4);
               }

               activeRow = 1;
               setMode(0);
            }

            // The lists must be rebuilt before resetChannel, which places each cursor by the new
            // item count.
            refreshPatterns();

            for(int channel = 0; channel < 2; ++channel) {
               if(resetCursors) {
                  resetChannel(channel);
               }
            }

            currentState = 0;
            isLocked = false;
            break;
         case 3:
            isLocked = false;
            // The old selectedSlot is kept in flagBits, and only then is a zero slot forced up to
            // 1.
            flagBits = GameWorld.selectedSlot;
            if(GameWorld.selectedSlot == 0) {
               GameWorld.selectedSlot = 1;
            }
            break;
         case 4:
            Player.selectionActive = false;
            Player.selX = -1;
            Player.selY = -1;
            Player.selIndex = -1;
            break;
         case 5:
            Player.selectionActive = false;
            isLocked = true;
            Keys.setKeyState(2);
            break;
         case 6:
            active = true;
            Player.selectionActive = false;
            phase = 1;
            int first = 0;
            int found = 0;

            // count occupied slots whose field 8 equals 1, stopping at two
            for(int slot = 0; slot < 10 && found < 2; ++slot) {
               if(SpatialGrid.isOccupied(slot) && SpatialGrid.getField(slot, 8) == 1) {
                  ++found;
               }
            }

            // Only zero versus non-zero matters here, which is why the loop stops after two hits;
            // with no qualifying slot the other bottom menu id is used.
            if(found == 0) {
               bottomMenuId = 664;
            } else {
               bottomMenuId = 663;
            }

            // Both 28-tick delays start full and every countdown starts empty, with both flags
            // off, so tick2 drains nothing until these are set.
            chosenLevel = 28;
            bonusCount = 28;
            comboTimer = 0;
            countdown1B = 0;
            countdown2A = 0;
            countdown2B = 0;
            flagA = false;
            flagB = false;
            break;
         case 7:
            // Coming from mode 8 keeps the selection, banner and page state; only the blink
            // counter restarts.
            if(mode != 8) {
               Player.selectionActive = false;
               Player.selX = -1;
               Player.selY = -1;
               Player.selIndex = -1;
               bannerStep = 0;
               col = 0;
               pageIndex = 0;
               bonusScore = 0;
            }

            blinkTick = 0;
            break;
         default:
            break;
         }

         mode = state;
         return;
      }
   }

   public static void setChannelBit(int channel, int bit) {
      int index = 0;
      channelMasks[channel] |= 1 << bit;
      refreshPatterns();
   }

   /**
    * Removing an item can leave a cursor past the end of the shorter list, so both channels are
    * reset after the rebuild.
    */
   public static void clearChannelBit(int channel, int bit) {
      int index = 0;
      channelMasks[channel] &= ~(1 << bit);
      refreshPatterns();

      for(int other = 0; other < 2; ++other) {
         resetChannel(other);
      }

   }

   /**
    * Reads navTable for the current mapIndex, so mapIndex must be 0 or 1; rowLengths is indexed by
    * channel times two plus mapIndex.
    */
   public static void refreshPatterns() {
      activeCount = 0;

      for(int channel = 0; channel < 2; ++channel) {
         byte[] list = entries[channel];
         int mask = channelMasks[channel];
         int count = 0;
         int pos = 0;

         for(int length = rowLengths[(channel << 1) + GameWorld.mapIndex]; pos < length; ++pos) {
            int value = navTable[channel][GameWorld.mapIndex][pos];
            // Channel 0's first three positions use mask bits 17 and up, cost nothing and count
            // toward activeCount; for example, value 2 tests bit 19 and is stored back as 2.
            if(channel == 0 && pos < 3) {
               value += 17;
            }

            if((mask & 1 << value) != 0) {
               int cost = 0;
               switch(channel) {
               case 0:
                  if(pos < 3) {
                     cost = 0;
                  } else {
                     // A cost of 3 drops the item entirely. Otherwise the item is listed as
                     // unavailable when difficulty is below its cost; for example, value 4 with
                     // cost 2 at difficulty 1 is stored as 54.
                     cost = GameWorld.costAt(value, 24);
                  }
                  break;
               default:
                  break;
               }

               if(cost == 3) {
                  continue;
               }

               boolean affordable = true;
               if(GameWorld.difficulty < cost) {
                  affordable = false;
               }

               // unavailable entries are stored offset by 50
               if(affordable) {
                  if(channel != 0 || value < 17) {
                     list[count++] = (byte)value;
                  } else {
                     list[count++] = (byte)(value - 17);
                     ++activeCount;
                  }
               } else {
                  list[count++] = (byte)(value + 50);
               }
            }
         }

         levels[channel] = (byte)count;
         if(channel == 1) {
            // A cell listed as available starts a timer of 14 times its level value (42 for value
            // 3), but only if no timer is running; a cell not in the list is set back to -1.
            for(int cell = 0; cell < 16; ++cell) {
               int match = -1;

               for(int k = 0; k < count; ++k) {
                  if(cell == list[k] || cell == list[k] + 50) {
                     match = k;
                  }
               }

               if(match == -1) {
                  cellTimers[cell] = -1;
               } else if(list[match] >= 50) {
                  cellTimers[cell] = -1;
               } else if(cellTimers[cell] == -1) {
                  cellTimers[cell] = 14 * GameWorld.getLevelValue(cell, 0);
               }
            }
         }
      }

   }

   /**
    * With an empty list, advanceCursor returns early and the cursor stays -1; otherwise stepping
    * from -1 by 1 lands on 0 with the window at the top.
    */
   private static void resetChannel(int channel) {
      cursorPos[channel] = -1;
      costTable[channel] = 0;
      advanceCursor(channel, 1);
   }

   private static void advanceCursor(int channel, int step) {
      byte current = cursorPos[channel];
      int index = 0;
      int next = current + step;
      if(levels[channel] == 0) {
         return;
      }

      // Steps wrap at both ends: with 5 items, 4 plus 1 goes to 0 and 0 minus 1 goes to 4.
      if(next < 0) {
         next = levels[channel] - 1;
      } else if(next >= levels[channel]) {
         next = 0;
      }

      // keep the cursor inside the visible window
      if(next < costTable[channel]) {
         costTable[channel] = (byte)next;
      } else if(next >= costTable[channel] + Game.visibleRows) {
         costTable[channel] = (byte)(next - Game.visibleRows + 1);
      }

      cursorPos[channel] = (byte)next;
   }

   /**
    * Moves activeRow by delta and wraps it between 0 and 1 in either direction.
    */
   private static void shiftSelection(int delta) {
      int current = activeRow;
      int index = 0;
      int next;
      if((next = current + delta) < 0) {
         next = 1;
      }

      if(next >= 2) {
         next = 0;
      }

      activeRow = next;
   }

   public static void tick2() {
      // Both counters wrap: animFrame runs from 0 to 41 and frameIndex from 0 to 7.
      animFrame = ++animFrame % 42;
      frameIndex = ++frameIndex % 8;
      // Each delay counts down for 28 ticks. Once it reaches 0 and its flag is set, the countdown
      // for the current phase drops by 3 per tick, and reaching 0 restarts the delay.
      if(chosenLevel > 0) {
         --chosenLevel;
      } else if(flagA) {
         if(phase == 1) {
            comboTimer -= 3;
            if(comboTimer <= 0) {
               chosenLevel = 28;
               comboTimer = 0;
            }
         } else if(phase == 2) {
            countdown2A -= 3;
            if(countdown2A <= 0) {
               chosenLevel = 28;
               countdown2A = 0;
            }
         }
      }

      if(bonusCount > 0) {
         --bonusCount;
      } else if(flagB) {
         if(phase == 1) {
            countdown1B -= 3;
            if(countdown1B <= 0) {
               bonusCount = 28;
               countdown1B = 0;
            }
         } else if(phase == 2) {
            countdown2B -= 3;
            if(countdown2B <= 0) {
               bonusCount = 28;
               countdown2B = 0;
            }
         }
      }

      // Key 32 cycles phase 1, 2, 1. When no slot qualifies, phase 2 is bumped straight to 3,
      // which then wraps to 1.
      if(Keys.isHeld(32)) {
         ++phase;
         if(phase == 2) {
            int first = 0;
            int found = 0;

            for(int slot = 0; slot < 10 && found < 2; ++slot) {
               if(SpatialGrid.isOccupied(slot) && SpatialGrid.getField(slot, 8) == 1) {
                  ++found;
               }
            }

            // skip phase 2 when no slot qualifies
            if(found == 0) {
               ++phase;
            }
         }

         if(phase >= 3) {
            phase = 1;
         }
      } else if(Keys.isHeld(524352)) {
         Palette.leaveState();
         Palette.setState(3);
      }

   }

   static {
      // navTable is indexed by channel, then mapIndex, then position; every row length is 8, so
      // each row is read in full.
      navTable = new byte[][][]{{{2, 1, 0, 4, 3, 2, 1, 0}, {5, 4, 3, 9, 8, 7, 6, 5}}, {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}}};
      rowLengths = new byte[]{8, 8, 8, 8};
   }
}
