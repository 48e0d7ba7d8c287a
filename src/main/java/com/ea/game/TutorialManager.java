/*
 * Runs up to eight tutorial hints at once, each kept in one slot of a shared int table, where the
 * slot's type picks one update routine and one render routine. A start method claims the first
 * free slot, fills its fields, and may spawn a marker entity or change HUD state. Each tick,
 * update advances every active slot, queues its messages once and frees the slot when its goal is
 * met. Render draws blinking arrows, boxes or prompts from the same fields. init must run first
 * because it allocates the table; reset and removeByOwner free slots early, and counter [5] is the
 * blink phase that update and render share.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.GameCanvas;
import com.ea.sdk.SdkString;

/**
 * Every member is static, so the whole game has a single set of tutorial slots.
 */
public class TutorialManager implements LayoutConstants {
   // Per-slot state: [0] active flag, [1] hint type, [2] owner id; the other entries depend on the type
   static int[][] slots;
   /**
    * Shared buffer for every GameUtils.getString call in this class, so it holds only the last string
    * set.
    */
   static SdkString textBuffer = new SdkString("");

   static void init() {
      // Each slot gets 25 ints, and only [0] and [2] are ever reset, so a new start method sees
      // whatever a previous occupant left in any field it does not write.
      slots = new int[8][];

      for(int slot = 0; slot < 8; ++slot) {
         slots[slot] = new int[25];
         slots[slot][0] = 0;
         slots[slot][2] = 0;
      }

   }

   /**
    * Frees every slot without removing marker entities, unlike removeByOwner; fields other than
    * [0] and [2] keep their old values.
    */
   static void reset() {
      for(int slot = 0; slot < 8; ++slot) {
         slots[slot][0] = 0;
         slots[slot][2] = 0;
      }

   }

   static void update() {
      // Cleared first so that it stays true only when a type 3, 5, 9 or 10 slot sets it again
      // during this pass.
      HudRenderer.helpOpenFlag = false;

      for(int slot = 0; slot < 8; ++slot) {
         if(slots[slot][0] == 1) {
            // No start method in this class sets type 8, and any type outside 0..13 is ignored;
            // such a slot stays active until reset or removeByOwner frees it.
            switch(slots[slot][1]) {
            case 0:
               updateWait(slot);
               break;
            case 1:
               updatePointer(slot);
               break;
            case 2:
               updateTrackUnit(slot);
               break;
            case 3:
               updateWaitForCount(slot);
               break;
            case 4:
               updateWaitEvent(slot);
               break;
            case 5:
               updateWaitForUnitKill(slot);
               break;
            case 6:
               updateMarkWait(slot);
               break;
            case 7:
               updateWaitForAction(slot);
               break;
            case 8:
            default:
               break;
            case 9:
               updateCameraFocus(slot);
               break;
            case 10:
               updateHighlightButton(slot);
               break;
            case 11:
               updateDialog(slot);
               break;
            case 12:
               updateWaitForPress(slot);
               break;
            case 13:
               updateSubTutorial(slot);
            }
         }
      }

   }

   static void render(SdkGraphics g) {
      for(int slot = 0; slot < 8; ++slot) {
         if(slots[slot][0] == 1) {
            // Types 4 and 12 have empty renderers, and types 8 or above 13 fall to default and
            // draw nothing.
            switch(slots[slot][1]) {
            case 0:
               renderDirectionHints(slot, g);
               break;
            case 1:
               renderPointer(slot, g);
               break;
            case 2:
               renderTrackUnit(slot, g);
               break;
            case 3:
               renderSelection(slot, g);
               break;
            case 4:
               renderIdle(slot, g);
               break;
            case 5:
               renderUnitHint(slot, g);
               break;
            case 6:
               renderWaitForUnitKillHint(slot, g);
               break;
            case 7:
               renderWaitForAction(slot, g);
               break;
            case 9:
               renderCameraFocus(slot, g);
               break;
            case 10:
               renderHighlightButton(slot, g);
               break;
            case 11:
               renderDialogHint(slot, g);
               break;
            case 12:
               renderNothing(slot, g);
               break;
            case 13:
               renderSubTutorial(slot, g);
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Owner 0 also matches the ownerless slots made by startWaitForPress, startDialog and
    * startSubTutorial, because those hold 0 in [2].
    */
   static void removeByOwner(int owner) {
      for(int slot = 0; slot < 8; ++slot) {
         if(slots[slot][2] == owner) {
            slots[slot][0] = 0;
            slots[slot][2] = 0;
            switch(slots[slot][1]) {
            case 1:
            case 2:
               // these types own a marker entity
               if(slots[slot][7] != -1) {
                  World.removeEntity(World.findEntityById(slots[slot][7]));
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Returns the lowest inactive slot, or -1 when all eight are busy; every start method then does
    * nothing, so a ninth hint is lost without notice.
    */
   static int findFreeSlot() {
      for(int slot = 0; slot < 8; ++slot) {
         if(slots[slot][0] == 0) {
            return slot;
         }
      }

      return -1;
   }

   static void startWait(int owner, int duration) {
      // When tutorials are off the call does nothing, so no slot is taken and no lock is set.
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         slots[slot][1] = 0;
         // [5] counts updates after the first key, [6] is the limit, and [7] = 1 holds the count
         // until renderDirectionHints sees a held key and clears it.
         slots[slot][5] = 0;
         slots[slot][6] = duration;
         slots[slot][7] = 1;
         // Cleared by updateWait when the wait ends.
         PlayerController.holdLockDisabled = true;
      }

   }

   static void updateWait(int slot) {
      if(slots[slot][7] == 0) {
         ++slots[slot][5];
      }

      // The test is strictly greater, so a duration of 30 ends on the 31st counting update, and a
      // negative duration ends on the first update even before any key is held.
      if(slots[slot][5] > slots[slot][6]) {
         slots[slot][0] = 0;
         slots[slot][2] = 0;
         PlayerController.holdLockDisabled = false;
      }

   }

   static void renderDirectionHints(int slot, SdkGraphics g) {
      // The four arrows sit 32 px above, left of, right of and below the player's screen position,
      // which is world position minus scroll plus the view margin.
      int screenX = GameApp.viewMarginX + PlayerController.playerX - GameController.scrollX;
      int screenY = GameApp.viewMarginY + PlayerController.playerY - GameController.scrollY;
      Sprite sprite = SpriteLoader.sprites[9];
      // Each arrow position has its own key code; while that key is held, the alternate frame is
      // drawn and [7] is cleared, which starts updateWait's count.
      if(GameCanvas.isKeyHeld(513)) {
         slots[slot][7] = 0;
         sprite.drawFrame(32, screenX, screenY - 32, 0);
      } else {
         sprite.drawFrame(31, screenX, screenY - 32, 0);
      }

      if(GameCanvas.isKeyHeld(2052)) {
         slots[slot][7] = 0;
         sprite.drawFrame(38, screenX - 32, screenY, 0);
      } else {
         sprite.drawFrame(37, screenX - 32, screenY, 0);
      }

      if(GameCanvas.isKeyHeld(8200)) {
         slots[slot][7] = 0;
         sprite.drawFrame(34, screenX + 32, screenY, 0);
      } else {
         sprite.drawFrame(33, screenX + 32, screenY, 0);
      }

      if(GameCanvas.isKeyHeld(32770)) {
         slots[slot][7] = 0;
         sprite.drawFrame(36, screenX, screenY + 32, 0);
      } else {
         sprite.drawFrame(35, screenX, screenY + 32, 0);
      }

   }

   static void startPointer(int owner, int x, int y, int messageId) {
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         slots[slot][1] = 1;
         slots[slot][5] = 0;
         slots[slot][3] = x;
         slots[slot][4] = y;
         slots[slot][9] = messageId;
         // [3] and [4] are the world target, [9] is a pending message id, and [7] is the marker's
         // packed id, or -1 if no entity could be allocated.
         GameEntity marker = World.allocateEntity(2);
         if(marker != null) {
            marker.initEffect(x, y, 11, 0, 0, 2, -1, 0);
            slots[slot][7] = marker.getPackedPosition();
         } else {
            slots[slot][7] = -1;
         }
      }

   }

   static void updatePointer(int slot) {
      // [5] cycles 0..3, and renderPointer shows its alternate frame only when it is 3, one update
      // in four.
      ++slots[slot][5];
      if(slots[slot][5] >= 4) {
         slots[slot][5] = 0;
      }

      // The message is queued at most once: the id is cleared even when World.mode is not 0, and
      // in that case it is never shown.
      if(slots[slot][9] >= 0) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][9] = -1;
      }

      // Indices 0..63 are cast to Unit; the hint ends when any active team-0 unit comes within
      // Manhattan distance 60 of the target, for example dx 30 and dy -25, which sum to 55.
      for(int index = 0; index < 64; ++index) {
         if(World.entityActive[index] == 1) {
            Unit unit = (Unit)World.entities[index];
            if(unit.team == 0) {
               int dx = slots[slot][3] - unit.posX;
               int dy = slots[slot][4] - unit.posY;
               if(Math.abs(dx) + Math.abs(dy) < 60) {
                  slots[slot][0] = 0;
                  slots[slot][2] = 0;
                  if(slots[slot][7] != -1) {
                     World.removeEntity(World.findEntityById(slots[slot][7]));
                  }

                  return;
               }
            }
         }
      }

   }

   static void renderPointer(int slot, SdkGraphics g) {
      int targetX = GameApp.viewMarginX + slots[slot][3] - GameController.scrollX;
      int targetY = GameApp.viewMarginY + slots[slot][4] - GameController.scrollY;
      int dx = slots[slot][3] - PlayerController.playerX;
      int dy = slots[slot][4] - PlayerController.playerY;
      // The arrow is drawn only when the player is within Manhattan distance 30 of the target and
      // the HUD is in mode 1; it sits 24 px below the player.
      if(Math.abs(dx) + Math.abs(dy) < 30) {
         Sprite sprite = SpriteLoader.sprites[9];
         int screenX = GameApp.viewMarginX + PlayerController.playerX - GameController.scrollX;
         int screenY = GameApp.viewMarginY + PlayerController.playerY - GameController.scrollY;
         if(HudRenderer.currentMode == 1) {
            if(slots[slot][5] > 2) {
               sprite.drawFrame(40, screenX, screenY + 24, 0);
            } else {
               sprite.drawFrame(39, screenX, screenY + 24, 0);
            }
         }
      }

   }

   static void startTrackUnit(int owner, int x, int y, int messageId, int unitId) {
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         slots[slot][1] = 2;
         slots[slot][18] = unitId;
         slots[slot][3] = x;
         slots[slot][4] = y;
         // A positive unitId ties the hint to an entity; if no entity has that script id, the slot
         // is released at once and no marker is made.
         if(unitId > 0) {
            GameEntity target = World.findEntityByScriptId(-1, unitId);
            if(target == null) {
               slots[slot][0] = 0;
               slots[slot][2] = 0;
               return;
            }

            slots[slot][3] = target.posX;
            slots[slot][4] = target.posY;
            // [18] changes from the script id to the entity's packed id, which updateTrackUnit
            // looks up with findEntityById.
            slots[slot][18] = target.getPackedPosition();
         }

         slots[slot][9] = messageId;
         slots[slot][5] = 0;
         GameEntity marker = World.allocateEntity(2);
         if(marker != null) {
            // The marker starts 16 px above the target point, the same offset update keeps while
            // following the unit.
            marker.initEffect(slots[slot][3], slots[slot][4] - 16, 12, 6, 0, 4, -1, 0);
            slots[slot][7] = marker.getPackedPosition();
         } else {
            slots[slot][7] = -1;
         }
      }

   }

   static void updateTrackUnit(int slot) {
      if(slots[slot][9] >= 0) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][9] = -1;
      }

      ++slots[slot][5];
      if(slots[slot][5] >= 4) {
         slots[slot][5] = 0;
      }

      boolean done = false;
      // The player can also dismiss the hint with action type 4 and a key press that has not
      // already been consumed.
      if(PlayerController.getActionType() == 4 && GameCanvas.isKeyPressed(4112) && !PlayerController.tapConsumed) {
         done = true;
      }

      // With unitId 0 or less, [18] stays non-positive, so only the key press can end the hint.
      if(slots[slot][18] > 0) {
         GameEntity target = World.findEntityById(slots[slot][18]);
         if(target == null) {
            done = true;
         } else {
            // keep the marker above the tracked unit
            GameEntity marker = World.findEntityById(slots[slot][7]);
            if(marker != null) {
               marker.posX = target.posX;
               marker.posY = target.posY - 16;
            }
            // Type 5 entities end the hint at health 0 or less and type 6 only below 0; other
            // types end it only when they disappear.
            switch(target.type) {
            case 5:
               if(((Unit)target).health <= 0) {
                  done = true;
               }
               break;
            case 6:
               if(((Unit2)target).health < 0) {
                  done = true;
               }
               break;
            default:
               break;
            }
         }
      }

      if(done) {
         slots[slot][0] = 0;
         slots[slot][2] = 0;
         if(slots[slot][7] != -1) {
            World.removeEntity(World.findEntityById(slots[slot][7]));
         }
      }

   }

   static void renderTrackUnit(int slot, SdkGraphics g) {
      // [3] and [4] keep the start position, because update moves only the marker, so the prompt
      // appears near where the unit stood when the hint began.
      int dx = slots[slot][3] - PlayerController.playerX;
      int dy = slots[slot][4] - PlayerController.playerY;
      if(PlayerController.getActionType() == 4 && Math.abs(dx) + Math.abs(dy) < 30) {
         Sprite sprite = SpriteLoader.sprites[9];
         int screenX = GameApp.viewMarginX + PlayerController.playerX - GameController.scrollX;
         int screenY = GameApp.viewMarginY + PlayerController.playerY - GameController.scrollY;
         if(HudRenderer.currentMode == 1) {
            if(slots[slot][5] > 2) {
               sprite.drawFrame(40, screenX, screenY + 24, 0);
            } else {
               sprite.drawFrame(39, screenX, screenY + 24, 0);
            }
         }
      }

   }

   /**
    * Type 4 ends on the update where World.tickCounter equals [8]. The match is exact, so the turn
    * has to be reached while the slot is active.
    */
   static void startWaitEvent(int owner, int turn, int messageId) {
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         slots[slot][1] = 4;
         slots[slot][8] = turn;
         slots[slot][9] = messageId;
      }

   }

   static void updateWaitEvent(int slot) {
      // startWaitEvent does not reset [5], so the first toggle comes after one or two updates
      // depending on what the slot held; after that fastMode flips every second update.
      ++slots[slot][5];
      if(slots[slot][5] >= 2) {
         slots[slot][5] = 0;
         HudRenderer.fastMode = !HudRenderer.fastMode;
      }

      if(slots[slot][9] >= 0) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][9] = -1;
      }

      if(World.tickCounter == slots[slot][8]) {
         slots[slot][0] = 0;
         slots[slot][2] = 0;
         // Set to true on finish, whatever phase the toggling was in when the turn arrived.
         HudRenderer.fastMode = true;
      }

   }

   /**
    * Type 4 draws nothing; its only per-tick effect is toggling HudRenderer.fastMode.
    */
   static void renderIdle(int slot, SdkGraphics g) {}

   static void startWaitForCount(int owner, int unitType, int messageId, int followUpMessageId) {
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         slots[slot][1] = 3;
         slots[slot][5] = 0;
         slots[slot][6] = unitType;
         slots[slot][9] = messageId;
         slots[slot][10] = followUpMessageId;
         int count = 0;

         // The baseline counts active team-0 entities of this unitType in indices 64..159, cast to
         // Unit2; updateWaitForCount compares later counts with [7].
         for(int index = 64; index < 160; ++index) {
            if(World.entityActive[index] == 1) {
               Unit2 unit = (Unit2)World.entities[index];
               if(unit.unitType == unitType && unit.team == 0) {
                  ++count;
               }
            }
         }

         slots[slot][7] = count;
         // Selects HUD slot 0 and, if mode 2 is open on another cursor index, returns the HUD to
         // mode 0.
         HudRenderer.selectedSlot = 0;
         if(HudRenderer.currentMode == 2 && HudRenderer.cursorIndex != 0) {
            HudRenderer.setMode(0);
         }
      }

   }

   static void updateWaitForCount(int slot) {
      // Keeps helpOpenFlag set for this pass after update cleared it.
      HudRenderer.helpOpenFlag = true;
      ++slots[slot][5];
      if(slots[slot][5] >= 4) {
         slots[slot][5] = 0;
      }

      if(slots[slot][9] >= 0) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][9] = -1;
      }

      // The follow-up message fires once, when mode 2 is on cursor index 2 and the entry under the
      // cursor in the selected HUD slot equals the awaited type.
      if(slots[slot][10] >= 0 && HudRenderer.currentMode == 2 && HudRenderer.cursorIndex == 2 && HudRenderer.slotData[HudRenderer.selectedSlot][HudRenderer.cursorPosition[HudRenderer.selectedSlot]] == slots[slot][6]) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][10] = -1;
      }

      // Recounted on every update, so a loss and a rebuild cancel out: with a baseline of 2, one
      // unit dying and one being built gives 2, which does not finish the hint.
      int count = 0;

      for(int index = 64; index < 160; ++index) {
         if(World.entityActive[index] == 1) {
            Unit2 unit = (Unit2)World.entities[index];
            if(unit.unitType == slots[slot][6] && unit.team == 0) {
               ++count;
            }
         }
      }

      // finished once a new unit of the type exists
      if(count > slots[slot][7]) {
         slots[slot][0] = 0;
         slots[slot][2] = 0;
      }

   }

   static void renderSelection(int slot, SdkGraphics g) {
      if(HudRenderer.currentMode == 2) {
         // Drawn only while slot 0 is selected and the cursor is on neither index 2 nor 5.
         if(HudRenderer.cursorIndex != 2 && HudRenderer.selectedSlot == 0 && HudRenderer.cursorIndex != 5) {
            byte cursor = HudRenderer.cursorPosition[0];
            byte scroll = HudRenderer.cursorScroll[0];
            byte[] data = HudRenderer.slotData[0];
            int rowY = 99;
            byte limit = HudRenderer.slotLimitByMode[0];
            boolean found = false;
            // An entry matches if it equals the type or equals the type plus 50; for example, type
            // 3 matches 3 or 53.
            if(cursor != -1 && (data[cursor] == slots[slot][6] || data[cursor] - 50 == slots[slot][6])) {
               // Rows are 39 px apart, starting at y 99 for the first visible row; cursor 4 with
               // scroll 2 gives 99 + 2 * 39 = 177.
               rowY = 99 + (cursor - scroll) * 39;
               found = true;
               if(slots[slot][5] > 0 && HudRenderer.cursorIndex != 2 && HudRenderer.cursorIndex != 5) {
                  renderLeftBox(slot, rowY, g);
               }
            } else {
               // When nothing matches, rowY ends at 99 + menuRowCount * 39.
               for(int row = scroll; row < scroll + GameApp.menuRowCount; ++row) {
                  // Only the first match in view gets a box; rowY is read before its 39 px step,
                  // so the row at scroll is drawn at 99.
                  if(data[row] == slots[slot][6] || data[row] - 50 == slots[slot][6]) {
                     if(!found) {
                        found = true;
                        if(slots[slot][5] > 0 && HudRenderer.cursorIndex != 2 && HudRenderer.cursorIndex != 5) {
                           renderRightBox(slot, rowY, g);
                        }
                     }
                  }

                  rowY += 39;
               }
            }

            // With no visible match, a box at the top marks a type below the first visible entry.
            if(!found && slots[slot][6] < data[scroll] && slots[slot][5] > 0) {
               renderTopBox(slot, rowY, g);
            }

            // The bottom box needs rows below the view (scroll + menuRowCount < limit) and a type
            // at least equal to the first entry past the view.
            if(!found && scroll + GameApp.menuRowCount < limit && slots[slot][6] >= data[scroll + GameApp.menuRowCount] && slots[slot][5] > 0) {
               renderBottomBox(slot, rowY, g);
            }
         }
      } else if(HudRenderer.currentMode == 1) {
         Sprite sprite = SpriteLoader.sprites[9];
         int frame;
         // Here the frames are reversed compared with the other hints: 78 on phase 3 and 79
         // otherwise.
         if(slots[slot][5] > 2) {
            frame = 78;
         } else {
            frame = 79;
         }

         GameUtils.setFont(GameApp.fonts[0]);
         sprite.drawFrame(frame, GameApp.screenWidth >> 1, GameApp.screenHeight - GameUtils.getLineHeight(), 0);
         // Both strings go through textBuffer, and each is drawn right after it is fetched, so the
         // second fetch can reuse the buffer.
         GameUtils.getString(102, textBuffer);
         GameUtils.drawString(textBuffer, GameApp.screenWidth >> 1, GameApp.screenHeight - 45, 33);
         GameUtils.getString(121, textBuffer);
         GameUtils.drawString(textBuffer, GameApp.screenWidth >> 1, GameApp.screenHeight, 33);
      }

   }

   static void startCameraFocus(int owner, int column, int row, int messageId, int listMessageId, int detailMessageId) {
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         slots[slot][1] = 9;
         slots[slot][5] = 0;
         // [3] (column) and [4] (row) select a cell in HudRenderer.requirements; [8], [9] and [10]
         // are the messages for the start, for mode 7 and for mode 8.
         slots[slot][3] = column;
         slots[slot][4] = row;
         slots[slot][8] = messageId;
         slots[slot][9] = listMessageId;
         slots[slot][10] = detailMessageId;
      }

   }

   static void updateCameraFocus(int slot) {
      HudRenderer.helpOpenFlag = true;
      ++slots[slot][5];
      if(slots[slot][5] >= 4) {
         slots[slot][5] = 0;
      }

      if(slots[slot][8] >= 0) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][8], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][8] = -1;
      }

      // The mode 7 and mode 8 messages each fire once, when the HUD cursor counted as cursor +
      // firstRow is on the target row and columnIndex is the target column.
      if(slots[slot][9] >= 0 && HudRenderer.currentMode == 7 && HudRenderer.cursor + HudRenderer.firstRow == slots[slot][4] && HudRenderer.columnIndex == slots[slot][3]) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][9] = -1;
      }

      if(slots[slot][10] >= 0 && HudRenderer.currentMode == 8 && HudRenderer.cursor + HudRenderer.firstRow == slots[slot][4] && HudRenderer.columnIndex == slots[slot][3]) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][10] = -1;
      }

      // The slot ends when the requirement value at [row][column] rises above -2, whatever mode
      // the HUD is in.
      if(HudRenderer.requirements[slots[slot][4]][slots[slot][3]] > -2) {
         slots[slot][0] = 0;
         slots[slot][2] = 0;
      }

   }

   static void renderCameraFocus(int slot, SdkGraphics g) {
      // Mode 8 draws nothing here; in mode 1 a prompt blinks at the bottom, 11 px left of center.
      if(HudRenderer.currentMode != 7 && HudRenderer.currentMode != 8) {
         if(HudRenderer.currentMode == 1) {
            if(slots[slot][5] > 2) {
               SpriteLoader.sprites[42].drawFrame(18, (GameApp.screenWidth >> 1) - 11, GameApp.screenHeight - 33, 0);
            } else {
               SpriteLoader.sprites[42].drawFrame(19, (GameApp.screenWidth >> 1) - 11, GameApp.screenHeight - 33, 0);
            }
         }
      } else if(HudRenderer.currentMode == 7) {
         // visibleRows starts at 1 and adds each row after firstRow, up to the target, whose face
         // bit is set in barValues[0].
         int visibleRows = 1;
         if(slots[slot][4] > HudRenderer.firstRow) {
            for(int row = HudRenderer.firstRow + 1; row < slots[slot][4] + 1; ++row) {
               byte face = HudRenderer.faceTable[0][World.levelVariant][row - 1];
               if((HudRenderer.barValues[0] & 1 << face) != 0) {
                  ++visibleRows;
               }
            }
         }

         // A target above the view gets an arrow at y 70, and one more than three visible rows
         // down gets an arrow at y 230; otherwise a box is drawn on blink phase 3.
         if(slots[slot][4] < HudRenderer.firstRow) {
            SpriteLoader.sprites[41].drawFrame(3, bottomY, 70, 0);
         } else if(visibleRows > 3) {
            SpriteLoader.sprites[41].drawFrame(2, bottomY, 230, 0);
         } else if(slots[slot][5] > 2) {
            // rowIndex counts visible rows from the top of the view to the target: starting at 0
            // and skipping row 0 when firstRow is 0, and starting at -1 otherwise.
            int rowIndex = -1;
            int row;
            if(HudRenderer.firstRow == 0) {
               rowIndex = 0;
               row = 1;
            } else {
               row = HudRenderer.firstRow;
            }

            for(; row < slots[slot][4] + 1; ++row) {
               byte face = HudRenderer.faceTable[0][World.levelVariant][row - 1];
               if((HudRenderer.barValues[0] & 1 << face) != 0) {
                  ++rowIndex;
               }
            }

            g.setColor(16776960);
            // The 37 px box is centered on the column's x; column 0 with rowIndex 1 gives x 50 +
            // 145 - 19 = 176 and y 75 + 62 - 1 = 136.
            g.drawRect(50 + (slots[slot][3] + 1) * 145 - 19, 75 + rowIndex * 62 - 1, 37, 37);
         }
      }

   }

   static void startHighlightButton(int owner, int cell, int messageId) {
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         slots[slot][1] = 10;
         slots[slot][5] = 0;
         slots[slot][8] = messageId;
         // [3] is a cell from 1 to 9 of a three-by-three grid over the map view, counted left to
         // right, then top to bottom.
         slots[slot][3] = cell;
      }

   }

   static void updateHighlightButton(int slot) {
      HudRenderer.helpOpenFlag = true;
      ++slots[slot][5];
      if(slots[slot][5] >= 4) {
         slots[slot][5] = 0;
      }

      if(slots[slot][8] >= 0) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][8], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][8] = -1;
      }

      // The hint ends as soon as the HUD's cursorCell equals the target cell, in any HUD mode.
      if(HudRenderer.cursorCell == slots[slot][3]) {
         slots[slot][0] = 0;
         slots[slot][2] = 0;
      }

   }

   static void renderHighlightButton(int slot, SdkGraphics g) {
      if(HudRenderer.currentMode == 6) {
         // The map must fit an area 20 px narrower and 120 px shorter than the screen, placed 20
         // px below its top.
         int areaWidth = GameApp.screenWidth - 20;
         int areaHeight = GameApp.screenHeight - 100 - 20;
         int mapWidth = TileMap.collisionWidth;
         int mapHeight = TileMap.collisionHeight;
         // scale (per mille) that fits the whole map into the area
         int scale;
         // Both ratios are in thousandths to keep integer precision; for example, an area of
         // 220x200 and a map of 110x50 give 2000 and 4000, so 2000 is used, for a 220x100 picture.
         if(areaWidth * 1000 / mapWidth <= areaHeight * 1000 / mapHeight) {
            scale = areaWidth * 1000 / mapWidth;
         } else {
            scale = areaHeight * 1000 / mapHeight;
         }

         int width = mapWidth * scale / 1000;
         int height = mapHeight * scale / 1000;
         int left = (GameApp.screenWidth - width) / 2;
         // The picture is centered horizontally and within the area vertically; in the example,
         // top is 20 + (200 - 100) / 2 = 70.
         int top = 20 + (areaHeight - height) / 2;
         int cellX = 0;
         int cellY = 0;
         switch(slots[slot][3]) {
         case 1:
            cellX = 0;
            cellY = 0;
            break;
         case 2:
            cellX = width / 3;
            cellY = 0;
            break;
         case 3:
            cellX = width * 2 / 3;
            cellY = 0;
            break;
         case 4:
            cellX = 0;
            cellY = height / 3;
            break;
         case 5:
            cellX = width / 3;
            cellY = height / 3;
            break;
         case 6:
            cellX = width * 2 / 3;
            cellY = height / 3;
            break;
         case 7:
            cellX = 0;
            cellY = height * 2 / 3;
            break;
         case 8:
            cellX = width / 3;
            cellY = height * 2 / 3;
            break;
         case 9:
            cellX = width * 2 / 3;
            cellY = height * 2 / 3;
            break;
         default:
            break;
         }

         // The box reaches 5 px past the cell on each side and is drawn on even frameCounter only. A
         // cell outside 1..9 uses the map's top-left corner.
         cellX -= 5;
         cellY -= 5;
         g.setColor(16776960);
         if(GameApp.frameCounter % 2 == 0) {
            g.drawRect(cellX + left, cellY + top, width / 3 + 10, height / 3 + 10);
         }
      } else if(HudRenderer.currentMode == 1) {
         // In mode 1 the prompt alternates frames 20 and 21 at the bottom center on blink phase 3.
         Sprite sprite = SpriteLoader.sprites[42];
         if(slots[slot][5] > 2) {
            sprite.drawFrame(20, GameApp.screenWidth >> 1, GameApp.screenHeight, 0);
         } else {
            sprite.drawFrame(21, GameApp.screenWidth >> 1, GameApp.screenHeight, 0);
         }
      }

   }

   static void startUnitHint(int owner, int unitType, int hintRow, int messageId, int followUpMessageId) {
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         // Type 5 pairs updateWaitForUnitKill with renderUnitHint.
         slots[slot][1] = 5;
         slots[slot][5] = 0;
         slots[slot][6] = unitType;
         slots[slot][8] = hintRow;
         slots[slot][9] = messageId;
         slots[slot][10] = followUpMessageId;
         int count = 0;

         // Counts team-0 units of the type in indices 0..63 into [7]; updateWaitForUnitKill ends
         // on World.buildTimers instead of this count.
         for(int index = 0; index < 64; ++index) {
            if(World.entityActive[index] == 1) {
               Unit unit = (Unit)World.entities[index];
               if(unit.type2 == unitType && unit.team == 0) {
                  ++count;
               }
            }
         }

         slots[slot][7] = count;
         HudRenderer.selectedSlot = 0;
         // A positive hintRow also moves the HUD cursorRow to that row.
         if(slots[slot][8] > 0) {
            HudRenderer.cursorRow = slots[slot][8];
         }

         // Mode 2 open on cursor index 1 or 5 is closed back to mode 0, once for each test.
         if(HudRenderer.currentMode == 2 && HudRenderer.cursorIndex == 1) {
            HudRenderer.setMode(0);
         }

         if(HudRenderer.currentMode == 2 && HudRenderer.cursorIndex == 5) {
            HudRenderer.setMode(0);
         }
      }

   }

   static void updateWaitForUnitKill(int slot) {
      HudRenderer.helpOpenFlag = true;
      ++slots[slot][5];
      if(slots[slot][5] >= 4) {
         slots[slot][5] = 0;
      }

      if(slots[slot][9] >= 0) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][9] = -1;
      }

      // The follow-up fires once, when mode 2 is on cursor index 1 and HUD slot 0's entry under
      // its cursor equals the type.
      if(slots[slot][10] >= 0 && HudRenderer.currentMode == 2 && HudRenderer.cursorIndex == 1 && HudRenderer.slotData[0][HudRenderer.cursorPosition[0]] == slots[slot][6]) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][10] = -1;
      }

      // Finishes once World.buildTimers[0] holds an entry for the type.
      if(World.buildTimers[0][slots[slot][6]] != -1) {
         slots[slot][0] = 0;
         slots[slot][2] = 0;
      }

   }

   static void renderUnitHint(int slot, SdkGraphics g) {
      if(HudRenderer.currentMode == 2) {
         if(HudRenderer.cursorIndex != 1 && HudRenderer.cursorIndex != 2 && HudRenderer.selectedSlot == 0) {
            byte cursor = HudRenderer.cursorPosition[0];
            byte scroll = HudRenderer.cursorScroll[0];
            byte[] data = HudRenderer.slotData[0];
            int rowY = 99;
            boolean found = false;
            if(cursor != -1 && (data[cursor] == slots[slot][6] || data[cursor] - 50 == slots[slot][6])) {
               found = true;
               rowY = 99 + (cursor - scroll) * 39;
               renderLeftBox(slot, rowY, g);
            } else {
               for(int row = scroll; row < scroll + GameApp.menuRowCount; ++row) {
                  if(data[row] == slots[slot][6] || data[row] - 50 == slots[slot][6]) {
                     if(!found) {
                        found = true;
                        renderRightBox(slot, rowY, g);
                     }
                  }

                  rowY += 39;
               }
            }

            // Unlike renderSelection, these tests compare the type number with the scroll position
            // and with the row just past the view, not with entries.
            if(!found && slots[slot][6] < scroll && slots[slot][5] > 0) {
               renderTopBox(slot, rowY, g);
            }

            if(!found && slots[slot][6] >= scroll + GameApp.menuRowCount && slots[slot][5] > 0) {
               renderBottomBox(slot, rowY, g);
            }
         }

         // The sub-list box appears only for a hintRow from 1 to 6, and only while the selected
         // entry is the awaited type.
         if(HudRenderer.cursorIndex == 1) {
            int hintRow = slots[slot][8];
            int unitType = slots[slot][6];
            if(hintRow <= 0) {
               return;
            }

            if(unitType != HudRenderer.slotData[HudRenderer.selectedSlot][HudRenderer.cursorPosition[HudRenderer.selectedSlot]]) {
               return;
            }

            byte cursor = HudRenderer.cursorPosition[HudRenderer.selectedSlot];
            byte scroll = HudRenderer.cursorScroll[HudRenderer.selectedSlot];
            int boxX = GameApp.rightLabelX;
            // boxY starts 40 px above the row's y and moves 16 px for each row; with cursor 3,
            // scroll 1 and hintRow 2, the row y is 177 and boxY is 153.
            int boxY = 99 + (cursor - scroll) * 39 - 48 + 8;

            for(int row = 1; row < 7; ++row) {
               if(row == hintRow) {
                  if(slots[slot][5] > 0) {
                     int listY;
                     // The two branches net to 27 px above the row when the cursor is below 2 and
                     // 28 px above otherwise; the example gives listY 149 and item y 149 + 22 =
                     // 171.
                     if(cursor < 2) {
                        listY = 99 + (cursor - scroll) * 39 - 5 - 19;
                     } else {
                        listY = 99 + (cursor - scroll) * 39 - 5 - 33 - 19;
                     }

                     int listX = GameApp.viewWidth - 137 + 6;
                     if(HudRenderer.cursorPosition[HudRenderer.selectedSlot] < 2) {
                        listY -= 3;
                     } else {
                        listY += 33 + 11 - 9 + 22 - 28;
                     }

                     int itemY = listY + row * 11;
                     g.setColor(16776960);
                     // Draws a 61x12 box around the list item when cursorRow is already on the
                     // hint row, and otherwise a 36x16 box centered on rightLabelX and boxY.
                     if(HudRenderer.cursorRow == hintRow) {
                        g.drawRect(listX, itemY, 61, 12);
                     } else {
                        g.drawRect(boxX - 18, boxY - 8, 36, 16);
                     }
                  }
                  break;
               }

               boxY += 16;
            }
         }
      } else if(HudRenderer.currentMode == 1) {
         Sprite sprite = SpriteLoader.sprites[9];
         int frame;
         if(slots[slot][5] > 2) {
            frame = 43;
         } else {
            frame = 44;
         }

         GameUtils.setFont(GameApp.fonts[0]);
         sprite.drawFrame(frame, GameApp.screenWidth >> 1, GameApp.screenHeight - GameUtils.getLineHeight(), 0);
         GameUtils.getString(102, textBuffer);
         GameUtils.drawString(textBuffer, GameApp.screenWidth >> 1, GameApp.screenHeight - 45, 33);
         // Uses the same shared textBuffer as renderSelection, with string 120 on the lower line.
         GameUtils.getString(120, textBuffer);
         GameUtils.drawString(textBuffer, GameApp.screenWidth >> 1, GameApp.screenHeight, 33);
      }

   }

   static void startDialogHint(int owner, int unitType, int messageId) {
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         slots[slot][5] = 0;
         // Type 6 pairs updateMarkWait with renderWaitForUnitKillHint; [6] is the type2 value the
         // player has to select.
         slots[slot][1] = 6;
         slots[slot][6] = unitType;
         slots[slot][9] = messageId;
      }

   }

   static void updateMarkWait(int slot) {
      if(slots[slot][9] >= 0) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][9] = -1;
      }

      ++slots[slot][5];
      if(slots[slot][5] >= 4) {
         slots[slot][5] = 0;
      }

      int count = 0;

      for(int index = 0; index < 64; ++index) {
         if(World.entityActive[index] == 1) {
            Unit unit = (Unit)World.entities[index];
            // The hint ends once any team-0 unit of the type has selectedFlag set.
            if(unit.type2 == slots[slot][6] && unit.team == 0 && unit.selectedFlag) {
               ++count;
            }
         }
      }

      if(count > 0) {
         slots[slot][0] = 0;
         slots[slot][2] = 0;
      }

   }

   static void renderWaitForUnitKillHint(int slot, SdkGraphics g) {
      // Only the low 16 bits of targetIndex are range-checked, while the lookup uses the whole
      // value.
      int targetSlot = PlayerController.targetIndex & 0xffff;
      Sprite sprite = SpriteLoader.sprites[11];

      for(int index = 0; index < 64; ++index) {
         if(World.entityActive[index] == 1) {
            Unit unit = (Unit)World.entities[index];
            // A marker blinks 24 px above every unselected matching unit, in HUD mode 1 only.
            if(unit.type2 == slots[slot][6] && unit.team == 0 && !unit.selectedFlag) {
               int screenX = GameApp.viewMarginX + unit.posX - GameController.scrollX;
               int screenY = GameApp.viewMarginY + unit.posY - GameController.scrollY;
               if(HudRenderer.currentMode == 1) {
                  if(slots[slot][5] > 2) {
                     sprite.drawFrame(2, screenX, screenY - 24, 0);
                  } else {
                     sprite.drawFrame(3, screenX, screenY - 24, 0);
                  }
               }
            }
         }
      }

      if(targetSlot >= 0 && targetSlot < 64) {
         Unit target = (Unit)World.findEntityById(PlayerController.targetIndex);
         // When the player's target is of the type, the arrow below the player blinks as well.
         if(target != null && target.type2 == slots[slot][6]) {
            Sprite playerSprite = SpriteLoader.sprites[9];
            int screenX = GameApp.viewMarginX + PlayerController.playerX - GameController.scrollX;
            int screenY = GameApp.viewMarginY + PlayerController.playerY - GameController.scrollY;
            if(HudRenderer.currentMode == 1) {
               if(slots[slot][5] > 2) {
                  playerSprite.drawFrame(40, screenX, screenY + 24, 0);
               } else {
                  playerSprite.drawFrame(39, screenX, screenY + 24, 0);
               }
            }
         }
      }

   }

   static void startWaitForUnitKill(int owner, int aimMode, int messageId, int attackMessageId, int otherMessageId) {
      if(!GameApp.tutorialEnabled) {
         return;
      }

      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = owner;
         // Type 7 pairs updateWaitForAction with renderWaitForAction.
         slots[slot][1] = 7;
         slots[slot][5] = 0;
         // [6] is compared with HudRenderer.aimMode; [9] is the opening message, [10] the one for
         // cursor index 3 and [8] the one for cursor index 4.
         slots[slot][6] = aimMode;
         slots[slot][9] = messageId;
         slots[slot][10] = attackMessageId;
         slots[slot][8] = otherMessageId;
         // Selects HUD slot 1, which renderWaitForAction reads, and closes mode 2 if it is on
         // index 3 or 4.
         HudRenderer.selectedSlot = 1;
         if(HudRenderer.currentMode == 2 && (HudRenderer.cursorIndex == 3 || HudRenderer.cursorIndex == 4)) {
            HudRenderer.setMode(0);
         }
      }

   }

   /**
    * Ownerless and not gated by GameApp.tutorialEnabled, like startDialog and startSubTutorial. Clears
    * World.pressed, so only a press made after this call advances step 1.
    */
   static void startWaitForPress(int messageId, int releaseMessageId) {
      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = 0;
         slots[slot][1] = 12;
         slots[slot][5] = 0;
         slots[slot][6] = 0;
         slots[slot][9] = messageId;
         slots[slot][10] = releaseMessageId;
         // [17] is the step: 0 shows [9], 1 waits for World.pressed, and 2 shows [10] and frees
         // the slot.
         slots[slot][17] = 0;
         World.waitingRelease = false;
         World.pressed = false;
      }

   }

   /**
    * Type 11. Locks input, camera and scrolling and hides the HUD and cursor. updateDialog unlocks
    * only input and camera; this class never clears hideHud, hideCursor, lockScroll or
    * World.timerActive.
    */
   static void startDialog(int message0, int message1, int message2, int message3, int message4, int param5, int param6, int param7, int unit0, int unit1, int unit2) {
      int slot = findFreeSlot();
      // These logs run before the free-slot check, so a start that finds no slot still logs index
      // -1.
      SharedState.logValue(" Tutorial index = " + slot);
      SharedState.logValue(" message0 = " + message0 + " message1 = " + message1 + " message2 = " + message2 + " message3 = " + message3 + " message4 = " + message4);
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = 0;
         slots[slot][1] = 11;
         slots[slot][5] = 0;
         slots[slot][6] = 0;
         World.sidebarEnabled = true;
         World.radarEnabled = true;
         World.powersEnabled = true;
         World.scriptLock = true;
         World.buildEnabled = true;
         // updateDialog reads only [9], [17] and [7] and writes [5]; the other messages, params
         // and unit ids are stored and logged.
         slots[slot][9] = message0;
         // Each of these logs prints fields not yet written, so it shows what the slot's previous
         // occupant left.
         SharedState.logValue(" message0 = " + slots[slot][9] + " message1 = " + slots[slot][10] + " message2 = " + slots[slot][11] + " message3 = " + slots[slot][12] + " message4 = " + slots[slot][19]);
         slots[slot][10] = message1;
         SharedState.logValue(" message0 = " + slots[slot][9] + " message1 = " + slots[slot][10] + " message2 = " + slots[slot][11] + " message3 = " + slots[slot][12] + " message4 = " + slots[slot][19]);
         slots[slot][11] = message2;
         SharedState.logValue(" message0 = " + slots[slot][9] + " message1 = " + slots[slot][10] + " message2 = " + slots[slot][11] + " message3 = " + slots[slot][12] + " message4 = " + slots[slot][19]);
         slots[slot][12] = message3;
         SharedState.logValue(" message0 = " + slots[slot][9] + " message1 = " + slots[slot][10] + " message2 = " + slots[slot][11] + " message3 = " + slots[slot][12] + " message4 = " + slots[slot][19]);
         slots[slot][19] = message4;
         SharedState.logValue(" message0 = " + slots[slot][9] + " message1 = " + slots[slot][10] + " message2 = " + slots[slot][11] + " message3 = " + slots[slot][12] + " message4 = " + slots[slot][19]);
         slots[slot][20] = param5;
         slots[slot][21] = param6;
         slots[slot][22] = param7;
         slots[slot][14] = unit0;
         slots[slot][15] = unit1;
         slots[slot][16] = unit2;
         slots[slot][17] = 0;
         World.timerActive = true;
         SharedState.logValue(" unit0 = " + slots[slot][14] + " uni1=" + slots[slot][15] + " unit2=" + slots[slot][16]);
         SharedState.logValue("Begin tutorial");
      }

   }

   static void updateDialog(int slot) {
      int step = slots[slot][17];
      // Renders the entity whose id is in [7] on every update, when findEntityById finds one.
      GameEntity marker = World.findEntityById(slots[slot][7]);
      if(marker != null) {
         marker.render();
      }

      switch(step) {
      case 0:
         // Step 0 waits for the overlay to be gone; if [9] is negative, the dialog never leaves
         // step 0.
         if(World.messageOverlay != 0) {
            return;
         }

         if(slots[slot][9] >= 0) {
            slots[slot][9] = -1;
            slots[slot][17] = 1;
         }
         break;
      case 1:
         // Steps 1 and 2 wait for an overlay and for World.mode 0, then queue a fixed message and
         // advance.
         if(World.messageOverlay == 0) {
            return;
         }

         if(World.mode == 0) {
            MessageBox.enqueue(143, 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            slots[slot][5] = 0;
            slots[slot][17] = 2;
         }
         break;
      case 2:
         if(World.messageOverlay == 0) {
            return;
         }

         if(World.mode == 0) {
            MessageBox.enqueue(144, 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            slots[slot][5] = 0;
            slots[slot][17] = 12;
         }
         break;
      case 12:
         // Step 12 frees the slot once MessageBox.canAdvance is true; [2] is already 0 from
         // startDialog.
         if(!MessageBox.canAdvance) {
            return;
         }

         slots[slot][0] = 0;
         World.scriptLock = false;
         World.buildEnabled = false;
         break;
      default:
         break;
      }

   }

   static void renderDialogHint(int slot, SdkGraphics g) {
      if(World.messageOverlay == 0 && HudRenderer.currentMode == 1) {
         Sprite sprite = SpriteLoader.sprites[42];
         // Blinks every two frames; the text shows only before step 12, since the steps used are
         // 0, 1, 2 and 12.
         if(GameApp.frameCounter / 2 % 2 == 0 && slots[slot][17] < 7) {
            GameUtils.setFont(GameApp.fonts[0]);
            GameUtils.getString(142, textBuffer);
            GameUtils.drawString(textBuffer, GameApp.screenWidth >> 1, GameApp.screenHeight - 45, 33);
            sprite.drawFrame(0, (GameApp.screenWidth >> 1) - 11, GameApp.screenHeight - 22, 0);
         } else {
            sprite.drawFrame(1, (GameApp.screenWidth >> 1) - 11, GameApp.screenHeight - 22, 0);
         }
      }

   }

   static void renderNothing(int slot, SdkGraphics g) {}

   static void updateWaitForPress(int slot) {
      switch(slots[slot][17]) {
      case 0:
         // Steps 0 and 2 stall while World.mode is not 0, so neither message is skipped.
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            slots[slot][17] = 1;
         }
         break;
      case 1:
         SharedState.logValue(" Level._b5IsPressed = " + World.pressed);
         if(World.pressed) {
            slots[slot][17] = 2;
         }
         break;
      case 2:
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            slots[slot][17] = 1;
            // Frees the slot after the release message; [2] was already 0 from the start.
            slots[slot][0] = 0;
            // This class sets waitingRelease only here and clears it only in startWaitForPress.
            World.waitingRelease = true;
         }
         break;
      default:
         break;
      }

   }

   static void updateWaitForAction(int slot) {
      ++slots[slot][5];
      if(slots[slot][5] >= 4) {
         slots[slot][5] = 0;
      }

      if(slots[slot][9] >= 0) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][9] = -1;
      }

      // Finishing needs the pending message id: the cursor-3 path works only while [10] is still
      // set and the cursor-4 path only while [8] is; the slot ends even when World.mode blocks the
      // message.
      if(slots[slot][10] >= 0 && HudRenderer.currentMode == 2 && HudRenderer.cursorIndex == 3) {
         if(HudRenderer.aimMode == slots[slot][6]) {
            if(World.mode == 0) {
               MessageBox.enqueue(slots[slot][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }

            slots[slot][10] = -1;
            slots[slot][0] = 0;
            slots[slot][2] = 0;
         }
      }

      if(slots[slot][8] >= 0 && HudRenderer.currentMode == 2 && HudRenderer.cursorIndex == 4 && HudRenderer.aimMode == slots[slot][6]) {
         if(World.mode == 0) {
            MessageBox.enqueue(slots[slot][8], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
         }

         slots[slot][8] = -1;
         slots[slot][0] = 0;
         slots[slot][2] = 0;
      }

   }

   static void renderWaitForAction(int slot, SdkGraphics g) {
      int unitType = slots[slot][6];
      if(HudRenderer.currentMode == 2) {
         // Reads HUD slot 1 and matches entries as renderSelection does, while the top and bottom
         // tests compare the type with scroll positions as in renderUnitHint.
         if(HudRenderer.cursorIndex != 3 && HudRenderer.cursorIndex != 4 && HudRenderer.selectedSlot == 1) {
            byte cursor = HudRenderer.cursorPosition[1];
            byte scroll = HudRenderer.cursorScroll[1];
            byte[] data = HudRenderer.slotData[1];
            int rowY = 99;
            boolean found = false;
            if(cursor != -1 && (data[cursor] == slots[slot][6] || data[cursor] - 50 == slots[slot][6])) {
               rowY = 99 + (cursor - scroll) * 39;
               found = true;
               renderLeftBox(slot, rowY, g);
            } else {
               for(int row = scroll; row < scroll + GameApp.menuRowCount; ++row) {
                  if(data[row] == unitType || data[row] - 50 == unitType) {
                     if(!found) {
                        found = true;
                        renderRightBox(slot, rowY, g);
                     }
                  }

                  rowY += 39;
               }
            }

            if(!found && unitType < scroll && slots[slot][5] > 0) {
               renderTopBox(slot, rowY, g);
            }

            if(!found && unitType >= scroll + GameApp.menuRowCount && slots[slot][5] > 0) {
               renderBottomBox(slot, rowY, g);
            }
         }
      } else if(HudRenderer.currentMode == 1 && HudRenderer.hpValues[unitType] == 0) {
         Sprite sprite = SpriteLoader.sprites[9];
         if(slots[slot][5] > 2) {
            sprite.drawFrame(78, GameApp.screenWidth >> 1, GameApp.screenHeight, 0);
         } else {
            sprite.drawFrame(79, GameApp.screenWidth >> 1, GameApp.screenHeight, 0);
         }
      }

   }

   /**
    * All four boxes draw only on phases 1 to 3 of [5]; the left and right boxes are 40x39 around
    * rowY, placed 27 and 14 px left of panelTextX.
    */
   static void renderLeftBox(int slot, int rowY, SdkGraphics g) {
      if(slots[slot][5] > 0) {
         g.setColor(16776960);
         g.drawRect(GameApp.panelTextX - 27, rowY - 19, 40, 39);
      }

   }

   static void renderRightBox(int slot, int rowY, SdkGraphics g) {
      if(slots[slot][5] > 0) {
         g.setColor(16776960);
         g.drawRect(GameApp.panelTextX - 14, rowY - 19, 40, 39);
      }

   }

   /**
    * The top box sits at a fixed y of 75 and the bottom box at menuBottomY; both ignore rowY.
    */
   static void renderTopBox(int slot, int rowY, SdkGraphics g) {
      if(slots[slot][5] > 0) {
         g.setColor(16776960);
         g.drawRect(GameApp.panelTextX - 11, 75, 28, 8);
      }

   }

   static void renderBottomBox(int slot, int rowY, SdkGraphics g) {
      if(slots[slot][5] > 0) {
         g.setColor(16776960);
         g.drawRect(GameApp.panelTextX - 11, GameApp.menuBottomY, 28, 8);
      }

   }

   static void startSubTutorial(int messageId, int selectMessageId, int doneMessageId, int unitId, int option) {
      int slot = findFreeSlot();
      if(slot >= 0) {
         slots[slot][0] = 1;
         slots[slot][2] = 0;
         slots[slot][1] = 13;
         slots[slot][5] = 0;
         slots[slot][6] = 0;
         // [9] is the intro, [10] is shown when the unit is selected, and [11] is shown when its
         // ownerSlot reaches [8]; [14] is the unit id used for every lookup.
         slots[slot][9] = messageId;
         slots[slot][10] = selectMessageId;
         slots[slot][11] = doneMessageId;
         slots[slot][14] = unitId;
         slots[slot][8] = option;
         slots[slot][17] = 0;
      }

   }

   static void updateSubTutorial(int slot) {
      switch(slots[slot][17]) {
      case 0:
         // If [9] is negative, the slot never leaves step 0.
         if(slots[slot][9] >= 0) {
            if(World.mode == 0) {
               MessageBox.enqueue(slots[slot][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }

            slots[slot][9] = -1;
            slots[slot][17] = 1;
         }
         break;
      case 1: {
         int unitX = -1;
         int unitY = -1;

         // Looks the unit up by its id field among indices 0 to 63; the step waits here until the
         // unit is found.
         for(int index = 0; index < 64; ++index) {
            if(World.entityActive[index] == 1) {
               GameEntity unit = (Unit)World.entities[index];
               if(unit.id == slots[slot][14]) {
                  unitX = unit.posX;
                  unitY = unit.posY;
                  break;
               }
            }
         }

         if(unitX != -1 && unitY != -1) {
            // center the camera on the unit, clamped to the map
            int cameraX = unitX - (GameApp.viewWidth >> 1);
            int cameraY = unitY - (GameApp.viewHeight >> 1);
            // Clamp example: viewWidth 240 and a unit x of 100 give 100 - 120 = -20, which is
            // raised to 0.
            if(cameraX < 0) {
               cameraX = 0;
            }

            if(cameraX > TileMap.mapPixelWidth - GameApp.viewWidth) {
               cameraX = TileMap.mapPixelWidth - GameApp.viewWidth;
            }

            if(cameraY < 0) {
               cameraY = 0;
            }

            if(cameraY > TileMap.mapPixelHeight - GameApp.viewHeight) {
               cameraY = TileMap.mapPixelHeight - GameApp.viewHeight;
            }

            GameController.scrollTo(cameraX, cameraY);
            slots[slot][17] = 2;
         }
         break;
      }
      case 2:
         // Waits for the scroll to reach its target, then places a marker on the unit; if no
         // entity can be allocated, the step retries on the next update.
         if(GameController.scrollX == GameController.targetScrollX && GameController.scrollY == GameController.targetScrollY) {
            GameEntity marker = World.allocateEntity(2);
            if(marker != null) {
               int unitX = -1;
               int unitY = -1;

               for(int index = 0; index < 64; ++index) {
                  if(World.entityActive[index] == 1) {
                     GameEntity unit = (Unit)World.entities[index];
                     if(unit.id == slots[slot][14]) {
                        unitX = unit.posX;
                        unitY = unit.posY;
                        break;
                     }
                  }
               }

               marker.initEffect(unitX, unitY, 11, 0, 0, 2, -1, 0);
               slots[slot][7] = marker.getPackedPosition();
               slots[slot][5] = 0;
               slots[slot][17] = 3;
            }
         }
         break;
      case 3: {
         // Step 3 looks the unit up by script id with type 5; once it is selected, the marker is
         // removed and [10] is queued.
         Unit unit = (Unit)World.findEntityByScriptId(5, slots[slot][14]);
         if(unit != null && unit.selectedFlag) {
            World.removeEntityById(slots[slot][7]);
            if(slots[slot][10] >= 0) {
               if(World.mode == 0) {
                  MessageBox.enqueue(slots[slot][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
               }

               slots[slot][10] = -1;
               slots[slot][5] = 0;
               slots[slot][17] = 4;
            }
         }
         break;
      }
      case 4:
         // Step 4 waits for HUD mode 3; renderSubTutorial shows its prompt meanwhile.
         if(HudRenderer.currentMode != 3) {
            return;
         }

         slots[slot][5] = 0;
         slots[slot][17] = 5;
         break;
      case 5: {
         Unit unit = (Unit)World.findEntityByScriptId(5, slots[slot][14]);
         // Step 5 waits until the unit's ownerSlot equals the option in [8], then queues [11] and
         // frees the slot.
         if(unit == null || unit.ownerSlot != slots[slot][8]) {
            return;
         }

         if(slots[slot][11] >= 0) {
            if(World.mode == 0) {
               MessageBox.enqueue(slots[slot][11], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }

            slots[slot][11] = -1;
            slots[slot][0] = 0;
         }
         break;
      }
      default:
         break;
      }

   }

   static void renderSubTutorial(int slot, SdkGraphics g) {
      switch(slots[slot][17]) {
      case 4: {
         Sprite sprite = SpriteLoader.sprites[42];
         // The step 4 prompt alternates frames 10 and 11 every two frames.
         if(GameApp.frameCounter / 2 % 2 == 0) {
            sprite.drawFrame(10, (GameApp.screenWidth >> 1) - 11, GameApp.screenHeight - 22, 0);
            break;
         }

         sprite.drawFrame(11, (GameApp.screenWidth >> 1) - 11, GameApp.screenHeight - 22, 0);
         break;
      }
      case 5: {
         int screenX = GameApp.viewMarginX + PlayerController.playerX - GameController.scrollX;
         int screenY = GameApp.viewMarginY + PlayerController.playerY - GameController.scrollY;
         // The box anchor is the player's screen position, clamped to x 32..viewWidth-96 and y
         // 96..viewHeight-90. Option n sits 11 * (n - 1) px below the first line.
         if(screenX < 32) {
            screenX = 32;
         }

         if(screenX > GameApp.viewWidth - 96) {
            screenX = GameApp.viewWidth - 96;
         }

         if(screenY < 96) {
            screenY = 96;
         }

         if(screenY > GameApp.viewHeight - 90) {
            screenY = GameApp.viewHeight - 90;
         }

         // The box width is the width of string 72 plus half a line height; the string is fetched
         // into SharedState.buffer rather than textBuffer.
         int textWidth = GameUtils.stringWidth(GameUtils.getString(72, SharedState.buffer)) + (GameUtils.getLineHeight() >> 1);
         g.setColor(52224);
         if(GameApp.frameCounter / 2 % 2 == 0) {
            // The box is centered 36 px right of the anchor, is one line height minus 3 tall, and
            // is drawn on alternate pairs of frames.
            g.drawRect(screenX + 36 - (textWidth >> 1), screenY + (GameUtils.getLineHeight() >> 1) + 22 + 11 * (slots[slot][8] - 1), textWidth, GameUtils.getLineHeight() - 3);
         }
         break;
      }
      default:
         break;
      }

   }
}
