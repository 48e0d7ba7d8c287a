/*
 * Runs the in-game HUD as a state machine keyed on the static mode field: update() handles keys
 * once per tick, handlePointer() turns touch coordinates into the same action bits, and paint()
 * draws whatever the current mode shows. Mode 1 is the main view with its stack of side buttons.
 * Mode 2 is a two-column slot menu whose subMode switches between browsing, choosing a tier,
 * placing pendingItem on the map and aiming at a target. Mode 3 is a tier picker drawn over the
 * cursor, and modes 7 and 8 are a scrolling three-row list and the detail page for its highlighted
 * row, which can start a cellStates countdown. Everything is static, so init() must run before the
 * first update or paint, because it allocates slotItems, cellStates and cooldownTable;
 * recalcSlots() must rerun whenever slotMasks, the level or the city type changes, and short
 * messages travel through queueToast() into a two-entry ring that update() drains into the
 * tooltip.
 */
package unnamed;

public final class Pane implements Updatable {
  /**
   * Current screen state. The code handles 0 to 5, 7 and 8. Every change except the one in init()
   * goes through setMode(), which runs the entry work for the new mode, and mode 0 lasts only one
   * update before switching to 1.
   */
  public static int mode = 0;
  public static int cityType;
  /**
   * Sub-state of mode 2, changed through setSubMode(). Value 0 browses a column, 1 picks a tier, 2
   * places pendingItem on the map, 3 aims at a target and 5 upgrades a structure. Values 2 to 5
   * block column switching in update().
   */
  public static int subMode;
  public static int scrollOffset;
  /**
   * Which slot column (0 or 1) mode 2 shows. It is the shared index into slotItems, slotCounts,
   * selectedSlot and viewTop.
   */
  public static int activeColumn = 0;
  /**
   * Frame counter for the one-to-three dot animation drawn beside a column 1 item that is still
   * cooling down; paint() puts it back to 0 once it reaches 75.
   */
  private static short dotAnimTick = 0;
  /**
   * Recomputed on every update as GameState.lowCostFlag < 14. It decides whether some blinking
   * icons are drawn, and the tint behind each highlighted side button.
   */
  public static boolean lowCost = true;
  /**
   * Tier 1 to 3 highlighted in subMode 1's picker. Confirming passes it to GameState.queueUnit; an
   * Overlay entry can force it to a fixed value.
   */
  public static int selectedTier = 1;
  /**
   * Frames the select key has been held in mode 1 since its last press. A positive value at
   * release, with wasHeld false, cycles GameState.tier to the next tier that has an assignable
   * unit.
   */
  static short clickHoldTicks;
  /**
   * Frames since the last select press, capped at 6. A second press while it is still below 6
   * counts as a double press and centres the camera on the current tier's unit.
   */
  private static short scrollPos;
  /**
   * Set by a double press so that the release that follows it does not also cycle the tier;
   * cleared on every release.
   */
  private static boolean wasHeld;
  /**
   * Frames of refusal feedback after a rejected purchase in mode 2. It is set to 28 and counts
   * down each update, and while it is positive paint() swaps the cost line for a warning text.
   */
  private static int cooldown = 0;
  /**
   * GameState.tier as it was when mode 3 opened, restored on both cancel and confirm.
   */
  private static int savedSlot;
  public static boolean active;
  public static int pendingItem;
  /**
   * Footprint bytes of pendingItem, loaded in setSubMode(2). canPlace() reads viewCols × viewRows
   * of them in row-major order.
   */
  private static byte[] cachedRow = null;
  /**
   * Offsets from GameState.rowStat that are added to a map position before it is divided into
   * 6-pixel cells, for both the placement preview and canPlace().
   */
  private static int mapOffsetX;
  private static int mapOffsetY;
  /**
   * Footprint width and height in 6-pixel cells, loaded together with cachedRow.
   */
  private static int viewCols;
  private static int viewRows;
  /**
   * Cycles 0 to 7 through advanceFrame(). drawMinimap uses its low bit and the < 4 test to make
   * markers blink.
   */
  private static int frameCounter;
  /**
   * Set to 4 by reset() and to 1 on every advanceFrame() call.
   */
  public static int refreshFlag;
  public static int lastSelected = -1;
  /**
   * Countdown for the stone reminder toast; it reloads to 2100 when the toast fires or a row of
   * the list is started.
   */
  private static short warnTimer;
  /**
   * Countdown for the ready-item reminder; it reloads to 4200 when the toast fires or an aimed
   * action completes.
   */
  private static short attackTimer;
  /**
   * Countdown for the spending reminder; it reloads to 1680 when the toast fires or a unit is
   * queued.
   */
  private static short budgetTimer;
  /**
   * Set to 42 when the pause key turns GameState.active on in phases below 3 or in phase 6, and to
   * 0 when it turns it off. While it is positive, drawHud labels the side buttons that are not
   * highlighted.
   */
  public static short pendingDelay;
  /**
   * One bit per side button, in techMask's bit order, recording that the button has been used
   * while unlocked and active. drawHud stops highlighting a button once its bit is set.
   */
  public static short pendingFlags = 0;
  /**
   * Camera position captured when mode 2 opens. setSubMode() moves the camera back to it when
   * leaving subMode 1, which may have focused the camera on a unit.
   */
  private static int savedViewX = 0;
  private static int savedViewY = 0;
  /**
   * Countdown in subMode 1. It is reloaded to 14 on entry and on each tier change, and when it
   * reaches exactly 0 the camera focuses on the unit of selectedTier.
   */
  private static int repeatTicks = 0;
  /**
   * Counts down on each paused update outside mode 4; drawTopBar shows it divided by 14.
   */
  public static int reserveCount = 0;
  /**
   * When true, the hover and long-press actions of mode 1 (the tier picker and the hold counter
   * reset) are suppressed.
   */
  public static boolean blocked;
  /**
   * Text drawTooltip shows, filled either from the ring or from the pinned toast.
   */
  private static Text tooltipText;
  /**
   * Frames the current tooltip has left. A new toast is taken only once it reaches 0.
   */
  private static int tooltipTimer;
  // two queued toasts, three ints each: duration, text, extra text
  private static int[] queue = new int[6];
  /**
   * Slot of the toast written last. reset() sets it to -1, so the first write lands in slot 0, and
   * update() starts scanning one past it so the older entry is shown first.
   */
  private static int queueHead;
  /**
   * A toast queued with pinned=true is held in pinnedX, pinnedY and pinnedDelay outside the ring
   * and wins over it when the tooltip frees up. pinnedDelay is -1 after reset() and 0 once the
   * toast has been shown.
   */
  private static int pinnedX;
  private static int pinnedDelay;
  private static int pinnedY;
  /**
   * Frames (28 when set) that drawHud keeps showing the name box for tierLabel after the tier
   * changes.
   */
  private static int tierLabelTimer;
  private static int tierLabel;
  /**
   * Research id of the row under the highlight, written while mode 7 paints. Mode 8's paint and
   * confirm derive their row from it, so it is only meaningful after mode 7 has been painted at
   * least once.
   */
  private static int lastRow = 0;
  /**
   * First list row shown in mode 7. Row 0 is a fixed entry that exists only while scrollStart is
   * 0.
   */
  public static int scrollStart = 0;
  /**
   * Column of the highlight in modes 7 and 8. It is the second index of cellStates, whose inner
   * arrays have length 1.
   */
  public static int columnIndex = 0;
  /**
   * Visible row of the highlight in mode 7, from 0 to 2.
   */
  private static int rowIndex = 0;
  /**
   * List row of the highlight: 0 is the fixed entry, and row r ≥ 1 stands for
   * researchTable[0][cityType][r + 2].
   */
  public static int selectedResearch = 0;
  /**
   * Set by mode 7's paint when the list can scroll up or down. handlePointer only honours the
   * arrow taps when these are set, so the flags lag one painted frame behind the list.
   */
  private static boolean hasLeftArrow = false;
  private static boolean hasRightArrow = false;
  /**
   * State of each mode 7 row. -2 can be started, a value ≥ 0 is a countdown that falls by 4 per
   * paused update, -1 means finished and -3 is drawn with the locked overlay.
   */
  public static short[][] cellStates;
  /**
   * For each city type and row, the bit that update() sets in GameState.unlocked when that row's
   * countdown ends. Row 0 holds -1 because it calls GameState.finishAction() instead.
   */
  public static byte[][][] cellTypes = { { { -1 }, { 5 }, { 4 }, { 3 }, { 2 }, { 1 } },
      { { -1 }, { 10 }, { 9 }, { 8 }, { 7 }, { 6 } } };
  /**
   * Grows by 3 per mode 7 update; it scrolls names wider than 125 pixels through the footer.
   */
  private static int animTick = 0;
  /**
   * Per column, up to 16 entries built by recalcSlots(). A value ≥ 50 is a locked item stored as
   * id + 50.
   */
  public static byte[][] slotItems;
  /**
   * Number of valid entries in each slotItems row.
   */
  private static byte[] slotCounts = new byte[2];
  /**
   * Per-column availability bits, indexed by item id. Column 0 looks up researchTable indices 0 to
   * 2 as id + 17, so those ids sit in the bits from 17 upward.
   */
  public static int[] slotMasks = new int[2];
  /**
   * Selected entry per column, or -1 when the column is empty or nothing is selected.
   */
  public static byte[] selectedSlot = new byte[2];
  /**
   * First visible entry per column; moveCursor() keeps the selection within viewTop +
   * Viewport.visibleRows.
   */
  public static byte[] viewTop = new byte[2];
  /**
   * Item ids indexed [column][cityType][index]. Mode 7 reads column 0 indices 3 to 7 as list rows
   * 1 to 5.
   */
  public static byte[][][] researchTable = { { { 2, 1, 0, 4, 3, 2, 1, 0 }, { 5, 4, 3, 9, 8, 7, 6, 5 } },
      { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 8, 9, 10, 11, 12, 13, 14, 15 } } };
  /**
   * Number of column 0 entries that came from researchTable indices 0 to 2. They are listed first,
   * so an index below ownedCount marks one of them.
   */
  private static int ownedCount = 0;
  /**
   * How many researchTable entries recalcSlots() scans, indexed by column × 2 + cityType.
   */
  public static byte[] slotLimits = { 8, 8, 8, 8 };
  /**
   * One bit per side button of mode 1. A button is drawn, accepts taps and reacts to its key only
   * while its bit is set.
   */
  public static int techMask;
  /**
   * Per item, frames until a column 1 item is ready. -1 means not listed or locked, 0 means ready,
   * and a positive value is counting down.
   */
  public static int[] cooldownTable;
  /**
   * Column 1 item chosen in subMode 0; it selects both the action and the preview shape in subMode
   * 3.
   */
  public static int lastTargetType;
  /**
   * Height in pixels of the black bars drawPauseBars draws. It moves 5 per update toward 30 while
   * inTransition is set and toward 0 otherwise.
   */
  public static int popupAlpha;
  public static boolean inTransition;
  /**
   * Scratch list that handlePointer fills with the slotIds of the enabled side buttons, from the
   * bottom button upward.
   */
  private static int[] filteredItems = new int[6];
  /**
   * Copy of GameState.gold, refreshed on every update.
   */
  private static int lastPlayerState = 0;
  /**
   * drawTooltip uses popupHeight as the tooltip's left x, popupWidth as its background width and
   * popupPanelWidth as the height of its wrapped text.
   */
  private static int popupHeight = 0;
  private static int popupPanelWidth = 0;
  private static int popupWidth = 0;
  /**
   * Reused text buffers for the name, cost and info lines of mode 2's selection panel.
   */
  private static Text labelA = new Text("");
  private static Text labelB = new Text("");
  private static Text labelC = new Text("");
  /**
   * Text index currently held in labelA, so a locked entry's name is loaded only when the
   * selection changes.
   */
  static int lastLabelIndex = -1;

  /**
   * Prepares a new session. reset() runs first, then the timers, arrays and masks are set, because
   * update() and paint() index slotItems, cellStates and cooldownTable without null checks.
   */
  public static void init() {
    reset();
    warnTimer = 2100;
    attackTimer = 4200;
    budgetTimer = 1680;
    pendingDelay = 0;
    // Six rows by one column, matching the loops in update() and the row count of cellTypes.
    cellStates = new short[6][1];
    slotItems = new byte[2][16];
    mode = 0;
    clickHoldTicks = 0;
    scrollPos = 6;
    wasHeld = false;
    active = true;
    frameCounter = 0;
    // Every item starts at -1 so that recalcSlots() gives each available column 1 item a fresh
    // full cooldown of 14 × rateOf frames.
    cooldownTable = new int[16];
    for (int item = 0; item < 16; item++) {
      cooldownTable[item] = -1;
    }
    reserveCount = 0;
    // Column 0 starts with every bit that the low 24 bits of maskB leave clear, then drops maskA
    // shifted up to bit 17, where ids for researchTable indices 0 to 2 live. Column 1 is maskC
    // minus maskD within 24 bits.
    slotMasks[0] = ~(GameState.maskB & 0xffffff);
    slotMasks[0] &= ~(GameState.maskA << 17 & 0xffffff);
    slotMasks[1] = GameState.maskC & 0xffffff & ~(GameState.maskD & 0xffffff);
    // The starting phase and touchMode each narrow both masks to a fixed subset.
    if (GameState.phaseStat(GameState.phase, 0) == 0) {
      if (!Screens.touchMode) {
        slotMasks[1] &= 0x7fffff8;
        slotMasks[0] &= ~0x11;
      } else {
        slotMasks[1] &= 0x1f;
        slotMasks[0] &= ~0xe0000;
      }
    } else if (!Screens.touchMode) {
      slotMasks[1] &= 0xf800;
      slotMasks[0] &= ~0x220;
    } else {
      slotMasks[1] &= 0x1f00;
      slotMasks[0] &= ~0x700000;
    }
    popupAlpha = 0;
    inTransition = false;
    // This must come after the masks and cooldownTable are set, because it reads both to build the
    // column lists.
    recalcSlots();
    // Every list row starts at -2, meaning it can be started.
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 1; col++) {
        cellStates[row][col] = -2;
      }
    }
    tierLabelTimer = 0;
  }

  /**
   * Clears selections, the toast ring and the pinned toast, and recomputes the slot masks. init()
   * calls it first and then overwrites the masks with its own values.
   */
  public static void reset() {
    for (int i = 0; i < 2; i++) {
      slotMasks[i] = 0;
      selectedSlot[i] = 0;
      viewTop[i] = 0;
      slotCounts[i] = 0;
    }
    tooltipText = null;
    tooltipTimer = 0;
    queueHead = -1;
    pinnedX = 0;
    pinnedDelay = -1;
    pinnedY = -1;
    // Only each entry's duration is cleared, because a duration of 0 is what update() treats as an
    // empty slot.
    for (int i = 0; i < 2; i++) {
      queue[i * 3] = 0;
    }
    slotMasks[0] = ~(GameState.maskB & 0xffff);
    slotMasks[0] &= ~(GameState.maskA << 17 & 0xffffff);
    slotMasks[1] = GameState.maskC & 0xffffff & ~(GameState.maskD & 0xffffff);
    popupAlpha = 0;
    inTransition = false;
    refreshFlag = 4;
    blocked = false;
    // techMask ends at 247, which has bit 3 clear, so the button at that position is neither drawn
    // nor tappable.
    techMask = 255;
    techMask = 247;
  }

  /**
   * Converts a touch at screen (x, y) into the action bits that keys would raise, through
   * pushAction plus flushAction on Viewport.actions, and returns true when the touch was used. Hit
   * boxes mirror what paint() draws for the same mode, so a layout change must be made in both
   * places.
   */
  public static boolean handlePointer(int x, int y) {
    boolean handled = false;
    switch (mode) {
      case 1: {
        handled = Viewport.hitSoftKeys(x, y, TextRenderer.textOf(9, Viewport.theme), TextRenderer.textOf(7, Viewport.theme));
        int count = 0;
        // Enabled buttons are collected in bit order. drawHud stacks them upward from the bottom
        // in the same order, so index 0 here is the lowest button.
        for (int bit = 0; bit < 6; bit++) {
          if ((techMask & 1 << bit) != 0) {
            filteredItems[count++] = Updatable.slotIds[bit];
          }
        }
        // The lowest button's centre is 43 pixels above the view bottom and each further one is 39
        // higher; +10 makes a touch up to 10 pixels below a centre map onto it. With offsetY 0 and
        // viewHeight 320, y 277 gives 0 and y 238 gives (39 + 10) / 39 = 1.
        int index = (Viewport.offsetY + Viewport.viewHeight - 20 - 23 - y + 10) / 39;
        int buttonY = Viewport.offsetY + Viewport.viewHeight - 20 - 23 - index * 39;
        // The final check is a box from 36 pixels left of the view's right edge, spanning 26
        // pixels above to 10 below the button centre, because the rounded index alone also accepts
        // points outside the button.
        if (index >= 0 && index < 6
            && Viewport.hitTest(x, y, Viewport.viewWidth - 16 - 20, buttonY - 16 - 10, Viewport.viewWidth, buttonY + 10)) {
          // Each slotIds value pushes the same action bit that update() tests for that button's
          // key.
          switch (filteredItems[index]) {
            case 9:
              Viewport.actions.pushAction(256);
              Viewport.actions.flushAction(256);
              handled = true;
              break;
            case 10:
              Viewport.actions.pushAction(131072);
              Viewport.actions.flushAction(131072);
              handled = true;
              break;
            case 69:
              Viewport.actions.pushAction(128);
              Viewport.actions.flushAction(128);
              handled = true;
              break;
            case 243:
              Viewport.actions.pushAction(65536);
              Viewport.actions.flushAction(65536);
              handled = true;
              break;
            case 245:
              Viewport.actions.pushAction(262144);
              Viewport.actions.flushAction(262144);
              handled = true;
              break;
            case 660:
              Viewport.actions.pushAction(1024);
              Viewport.actions.flushAction(1024);
              handled = true;
              break;
            default:
              break;
          }
        }
        // This box matches the clip drawMinimap uses, so a tap on the minimap raises action 1024.
        if (Viewport.hitTest(x, y, 2, 4, 65, 48)) {
          Viewport.actions.pushAction(1024);
          Viewport.actions.flushAction(1024);
          handled = true;
        }
        // A touch within 5 pixels of the cursor's screen position counts as a cursor click, but
        // only when nothing else took the touch and the view is not paused.
        if (!handled && !Viewport.paused && Math.abs(x - (0 + Cursor.x - Camera.cameraX)) <= 5
            && Math.abs(y - (Viewport.offsetY + Cursor.y - Camera.cameraY)) <= 5) {
          Cursor.clicked = true;
        }
        break;
      }
      case 2:
        handled = Viewport.hitSoftKeys(x, y, TextRenderer.textOf(4, Viewport.theme), TextRenderer.textOf(7, Viewport.theme));
        switch (subMode) {
          case 0: {
            // Up arrow, down arrow and tab area of the slot column; each raises the action of the
            // matching key.
            if (Viewport.hitTest(x, y, Viewport.colX - 7, 46, Viewport.colX + 7, 59)) {
              Viewport.actions.pushAction(1);
              Viewport.actions.flushAction(1);
              handled = true;
              break;
            }
            if (Viewport.hitTest(x, y, Viewport.colX - 7, Viewport.rowY, Viewport.colX + 7, Viewport.rowY + 13)) {
              Viewport.actions.pushAction(2);
              Viewport.actions.flushAction(2);
              handled = true;
              break;
            }
            if (Viewport.hitTest(x, y, Viewport.hudX - 25, 15, Viewport.hudX + 25, 65)) {
              Viewport.actions.pushAction(2048);
              Viewport.actions.flushAction(2048);
              handled = true;
              break;
            }
            // Rows are 32 pixels apart with their centres at 75 + 32 × row, and +16 turns the
            // centre into the top edge. For y = 100, row = 41 / 32 = 1 and rowTop = 91, so the box
            // spans 91 to 123.
            int row = (y - 75 + 16) / 32;
            int rowTop = 75 + (row << 5) - 16;
            int left = Viewport.screenWidth - 18 - 18;
            // The row counts from viewTop, so the move delta is the absolute row minus the current
            // selection. A tap that leaves the selection where it was is a second tap on it, which
            // confirms.
            if (row >= 0 && row < slotCounts[activeColumn] && Viewport.hitTest(x, y, left, rowTop, left + 37, rowTop + 32)) {
              byte previous = selectedSlot[activeColumn];
              moveCursor(activeColumn, viewTop[activeColumn] + row - selectedSlot[activeColumn]);
              if (previous == selectedSlot[activeColumn]) {
                Viewport.actions.pushAction(4096);
                Viewport.actions.flushAction(4096);
              }
            }
            handled = true;
            break;
          }
          // The picker's top is worked out as in paint() for subMode 1. Options are 19 pixels tall
          // in an 80-pixel-wide box, the first tap on an option selects it and a second tap
          // confirms.
          case 1:
            handled = true;
            if (!Viewport.hitSoftKeys(x, y, TextRenderer.textOf(4, Viewport.theme), TextRenderer.textOf(7, Viewport.theme))) {
              int left = Viewport.viewWidth - 97;
              byte selected = selectedSlot[activeColumn];
              byte top = viewTop[activeColumn];
              int topY = 75 + (selected - top << 5) - 15 - 5 - 16;
              topY += 24;
              left -= 14;
              int tier;
              if (y - topY >= 0 && (tier = (y - topY) / 19) >= 0 && tier < 3 && x >= left && x <= left + 80) {
                if (selectedTier != tier + 1) {
                  selectedTier = tier + 1;
                } else {
                  Viewport.actions.pushAction(4096);
                  Viewport.actions.flushAction(4096);
                }
              }
            }
            break;
          case 2:
          case 3:
          case 4:
          // Touches in subModes 2 to 5 stay unhandled, so they can reach the map beneath.
          case 5:
            handled = false;
            break;
          default:
            break;
        }
        break;
      // The picker box is clamped exactly as paint() case 3 clamps it. Here one tap on an option
      // sets the tier and confirms at once.
      case 3:
        handled = true;
        if (!Viewport.hitSoftKeys(x, y, TextRenderer.textOf(4, Viewport.theme), TextRenderer.textOf(7, Viewport.theme))) {
          int left = 0 + Cursor.x - Camera.cameraX;
          int top = Viewport.offsetY + Cursor.y - Camera.cameraY;
          if (left < 32) {
            left = 32;
          }
          if (left > Viewport.viewWidth - 96) {
            left = Viewport.viewWidth - 96;
          }
          if (top < 96) {
            top = 96;
          }
          if (top > Viewport.viewHeight - 90) {
            top = Viewport.viewHeight - 90;
          }
          top += 24;
          left -= 14;
          int tier;
          if (y - top >= 0 && (tier = (y - top) / 19) >= 0 && tier < 3 && x >= left && x <= left + 80) {
            GameState.tier = tier + 1;
            Viewport.actions.pushAction(4096);
            Viewport.actions.flushAction(4096);
          }
        }
        break;
      case 4:
        handled = true;
        Viewport.hitSoftKeys(x, y, TextRenderer.textOf(5, Viewport.theme), TextRenderer.textOf(7, Viewport.theme));
        break;
      case 5:
        handled = true;
        Viewport.hitSoftKeys(x, y, TextRenderer.textOf(12, Viewport.theme), TextRenderer.textOf(7, Viewport.theme));
        break;
      // List cells are 66 pixels wide from x 119 and 42 tall from y 37. Only column 0 and rows 0
      // to 2 can match.
      case 7:
        handled = true;
        if (!Viewport.hitSoftKeys(x, y, TextRenderer.textOf(4, Viewport.theme), TextRenderer.textOf(7, Viewport.theme))) {
          int row = (y - 37) / 42;
          int col;
          if ((col = (x - 119) / 66) >= 0 && col < 1 && row >= 0 && row < 3
              && Viewport.hitTest(x, y, 119 + col * 66, 37 + row * 42, 119 + (col + 1) * 66, 37 + (row + 1) * 42)) {
            // Tapping the cell that is already highlighted confirms it instead of moving the
            // highlight.
            int currentRow = rowIndex;
            int currentCol = columnIndex;
            if (row == currentRow && col == currentCol) {
              Viewport.actions.pushAction(4096);
              Viewport.actions.flushAction(4096);
              break;
            }
            // Counts the available entries among researchTable column 0 indices 3 to 7. A row is
            // accepted only if it is not beyond that count, so taps on empty rows below the list
            // are ignored.
            int unlocked = 0;
            for (int slot = 0; slot < 5; slot++) {
              byte research = researchTable[0][GameState.cityType][slot + 3];
              if ((slotMasks[0] & 1 << research) != 0) {
                unlocked++;
              }
            }
            if (row <= unlocked) {
              rowIndex = row;
              columnIndex = col;
              selectedResearch = scrollStart + row;
            }
            break;
          }
          // Taps in the right strip scroll the list, but only when paint() showed the matching
          // arrow.
          if (x > Viewport.screenWidth - 40 - 45) {
            if (y >= 40 && y <= 90) {
              if (hasLeftArrow) {
                Viewport.actions.pushAction(1);
                Viewport.actions.flushAction(1);
              }
              break;
            }
            if (y >= 190 && y <= 230 && hasRightArrow) {
              Viewport.actions.pushAction(2);
              Viewport.actions.flushAction(2);
            }
          }
        }
        break;
      // Any tap outside the soft keys confirms on the detail page.
      case 8:
        handled = true;
        if (!Viewport.hitSoftKeys(x, y, TextRenderer.textOf(4, Viewport.theme), TextRenderer.textOf(7, Viewport.theme))) {
          Viewport.actions.pushAction(4096);
          Viewport.actions.flushAction(4096);
        }
        break;
      default:
        break;
    }
    return handled;
  }

  /**
   * Per-tick logic. Timers, countdowns and toasts are advanced first in every mode, then the
   * branch for the current mode reads input; setMode() and setSubMode() calls inside a branch take
   * effect for the next tick's branch.
   */
  public static void update() {
    if (cooldown > 0) {
      cooldown--;
    }
    // List countdowns and item cooldowns only progress while GameState.active is false;
    // GameState.instant finishes a running countdown at once.
    if (!GameState.active) {
      for (int row = 0; row < 6; row++) {
        for (int col = 0; col < 1; col++) {
          if (cellStates[row][col] > -1) {
            if (GameState.instant) {
              cellStates[row][col] = -1;
            } else {
              cellStates[row][col] -= 4;
              if (cellStates[row][col] < -1) {
                cellStates[row][col] = -1;
              }
            }
            // On reaching -1, row 0 calls GameState.finishAction() and any other row sets its bit
            // in GameState.unlocked. The toast text for row r is 35 - r + 1, or 40 - r + 1 for
            // city type 1; row 2 of city type 0 gives 34.
            if (cellStates[row][col] == -1) {
              if (row == 0) {
                GameState.finishAction();
              } else {
                GameState.unlocked |= 1 << cellTypes[GameState.cityType][row][col];
              }
              if (row != 0) {
                int textBase = 35;
                if (GameState.cityType == 1) {
                  textBase = 40;
                }
                queueToast(867, textBase - row + 1, 50, false);
              }
            }
          }
        }
      }
      // Item cooldowns only run in modes below 4. The toast fires once, on the tick the value
      // drops from 1 to 0, because a zero value is no longer counted down.
      for (int item = 0; item < 16; item++) {
        if (cooldownTable[item] > 0 && mode < 4) {
          cooldownTable[item]--;
          if (cooldownTable[item] == 0) {
            queueToast(865, item + 53, 50, false);
          }
        }
      }
      // Outside mode 4 this counts down on each paused tick.
      if (reserveCount > 0 && mode != 4) {
        reserveCount--;
      }
    }
    if (lastPlayerState != GameState.gold) {
      lastPlayerState = GameState.gold;
    }
    if (warnTimer > 0) {
      warnTimer--;
    }
    if (attackTimer > 0) {
      attackTimer--;
    }
    if (budgetTimer > 0) {
      budgetTimer--;
    }
    if (GameState.hintTicks > 0) {
      GameState.hintTicks--;
    }
    // When warnTimer has expired but stone is 3 or less, the timer stays at 0 and the toast fires
    // on the first tick that stone exceeds 3.
    if (warnTimer <= 0 && GameState.stone > 3) {
      queueToast(906, -1, 50, false);
      warnTimer = 2100;
    }
    // Looks for any column 1 entry whose cooldown is exactly 0.
    boolean itemReady = false;
    for (int i = 0; i < slotItems[1].length; i++) {
      byte item = slotItems[1][i];
      if (cooldownTable[item] == 0) {
        itemReady = true;
        break;
      }
    }
    if (attackTimer <= 0 && itemReady) {
      queueToast(907, -1, 50, false);
      attackTimer = 4200;
    }
    // Food below its cap (counting foodBonus) is enough; outside touch mode, wood below its cap
    // also counts.
    boolean hasRoom = false;
    if (GameState.food + GameState.foodBonus < GameState.foodCap) {
      hasRoom = true;
    } else if (!Screens.touchMode && GameState.wood < GameState.woodCap) {
      hasRoom = true;
    }
    if (budgetTimer <= 0 && hasRoom && GameState.gold > 1500) {
      queueToast(908, -1, 50, false);
      budgetTimer = 1680;
    }
    // The bars move 5 pixels per tick and are clamped, so a full open from 0 to 30 takes 6 ticks.
    if (inTransition) {
      if (popupAlpha < 30) {
        popupAlpha += 5;
      }
      if (popupAlpha > 30) {
        popupAlpha = 30;
      }
    } else {
      if (popupAlpha > 0) {
        popupAlpha -= 5;
      }
      if (popupAlpha < 0) {
        popupAlpha = 0;
      }
    }
    // When the tooltip frees up, a pinned toast with pinnedDelay > 0 wins. Otherwise at most two
    // slots are scanned, starting one past queueHead and wrapping, and the first one with a
    // non-zero duration is shown and cleared. With queueHead 0, slot 1 is tried before slot 0.
    if (tooltipTimer > 0) {
      tooltipTimer--;
    }
    if (tooltipTimer == 0) {
      if (pinnedDelay <= 0) {
        int tried = 0;
        int slot = queueHead + 1;
        while (true) {
          if (tried >= 2) {
            break;
          }
          if (slot >= 2) {
            slot = 0;
          }
          if (queue[slot * 3] > 0) {
            tooltipText = buildLabel(queue[slot * 3 + 1], queue[slot * 3 + 2]);
            tooltipTimer = queue[slot * 3];
            queue[slot * 3] = 0;
            break;
          }
          tried++;
          slot++;
        }
      } else {
        tooltipText = buildLabel(pinnedX, pinnedY);
        tooltipTimer = pinnedDelay;
        pinnedDelay = 0;
      }
    }
    if (GameState.lowCostFlag < 14) {
      lowCost = true;
    } else {
      lowCost = false;
    }
    switch (mode) {
      // Mode 0 lasts a single tick before moving to mode 1.
      case 0:
        advanceFrame();
        setMode(1, true);
        return;
      case 1: {
        advanceFrame();
        // When no other unit can be assigned, the select key mask becomes 0, which turns off the
        // double-press, hold and tier-cycling branches below.
        int selectKey = 32;
        int researchKey = 65536;
        if (!hasAvailableUnit()) {
          selectKey = 0;
        }
        if (tierLabelTimer > 0) {
          tierLabelTimer--;
        }
        // Two presses with fewer than 6 idle ticks between them centre the camera; a single press
        // just restarts the count at 0.
        if (Input.justPressed(selectKey)) {
          clickHoldTicks = 0;
          if (scrollPos < 6) {
            Entity unit;
            if (GameState.unitIndex(GameState.tier) != -1
                && (unit = (Villager) GameState.entityAt(GameState.unitIndex(GameState.tier))) != null) {
              // The camera target is the unit's position minus half the view, clamped to [0, map
              // size − view size]. A unit at posX 40 with viewWidth 240 gives −80, which is
              // clamped to 0.
              int targetX = unit.posX - (Viewport.viewWidth >> 1);
              int targetY = unit.posY - (Viewport.viewHeight >> 1);
              if (targetX < 0) {
                targetX = 0;
              }
              if (targetX > TileMap.mapWidth - Viewport.viewWidth) {
                targetX = TileMap.mapWidth - Viewport.viewWidth;
              }
              if (targetY < 0) {
                targetY = 0;
              }
              if (targetY > TileMap.mapHeight - Viewport.viewHeight) {
                targetY = TileMap.mapHeight - Viewport.viewHeight;
              }
              Camera.moveTo(targetX, targetY);
              tierLabel = GameState.tier;
              tierLabelTimer = 28;
            }
            wasHeld = true;
            scrollPos = 6;
          } else {
            scrollPos = 0;
          }
        }
        // Holding key 256 over a hovered cursor opens the tier picker, but only when bit 5 of
        // techMask is set and the tier is at most 3.
        if (Input.isHeld(256)) {
          if (Cursor.hovering && !blocked && (techMask & 0x20) != 0 && GameState.tier <= 3) {
            if (!GameState.locked && GameState.active) {
              pendingFlags |= 0x20;
            }
            setMode(3, true);
          }
        } else if (Input.isHeld(selectKey)) {
          // After 16 held ticks the counter goes back to 0, and it goes on counting while the key
          // stays down.
          if (!wasHeld && ++clickHoldTicks > 16 && Cursor.hovering && !blocked) {
            clickHoldTicks = 0;
          }
        } else if (++scrollPos > 6) {
          scrollPos = 6;
        }
        if (Input.isTapped(selectKey)) {
          // hasAvailableUnit() is checked first because the loop below only stops on a tier whose
          // unit exists and can be assigned.
          if (!wasHeld && clickHoldTicks > 0 && hasAvailableUnit()) {
            Entity unit;
            // cycle to the next tier that has an assignable unit
            do {
              // Tiers wrap from 6 back to 1, so tier 0 is never reached by cycling.
              if (++GameState.tier >= 7) {
                GameState.tier = 1;
              }
            } while ((unit = GameState.entityAt(GameState.unitIndex(GameState.tier))) == null
                || unit != null && !((Villager) unit).canAssign(true));
            tierLabel = GameState.tier;
            tierLabelTimer = 28;
            Cursor.grab();
            Cursor.drop();
          }
          wasHeld = false;
          clickHoldTicks = 0;
        }
        Cursor.refresh();
        // Either column key opens mode 2, but only if some entry in either column is above 0; a
        // column holding only id 0 does not count.
        if (Input.justPressed(131072) && (techMask & 2) != 0 || Input.justPressed(262144) && (techMask & 4) != 0) {
          if (!GameState.locked && GameState.active && Input.isHeld(131072)) {
            pendingFlags |= 2;
          }
          byte[] items = slotItems[0];
          byte count = slotCounts[0];
          boolean hasItems = false;
          for (int k = 0; k < count; k++) {
            if (items[k] > 0) {
              hasItems = true;
              break;
            }
          }
          if (!hasItems) {
            byte[] otherItems = slotItems[1];
            byte otherCount = slotCounts[1];
            for (int k = 0; k < otherCount; k++) {
              if (otherItems[k] > 0) {
                hasItems = true;
                break;
              }
            }
          }
          if (hasItems) {
            setMode(2, true);
          }
        }
        if (Input.justPressed(researchKey) && (techMask & 0x10) != 0) {
          if (!GameState.locked && GameState.active) {
            pendingFlags |= 0x10;
          }
          setMode(7, true);
        }
        // Key 128 flips GameState.active. clickStart is stamped when it turns on, and holdTicks
        // adds the elapsed time when it turns off, so holdTicks totals the time spent active.
        if (Input.justPressed(128) && (techMask & 1) != 0 && mode != 5) {
          if (!GameState.locked && GameState.active) {
            pendingFlags |= 1;
            GameState.locked = true;
          }
          if (!GameState.active) {
            GameState.clickStart = Input.time();
          } else {
            GameState.holdTicks += Input.time() - GameState.clickStart;
          }
          if (GameState.active) {
            if (GameState.showTooltip) {
              Popup.show(145, -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            GameState.showTooltip = false;
          }
          // The assignment inside the condition performs the flip; the new value decides whether
          // pendingDelay is set.
          if (GameState.active = !GameState.active) {
            if (GameState.phase < 3 || GameState.phase == 6) {
              pendingDelay = 42;
              return;
            }
          } else {
            pendingDelay = 0;
          }
        }
        return;
      }
      case 2: {
        advanceFrame();
        // 393216 is 131072 | 262144, the two column keys tested one by one below.
        int columnKeys = 393216;
        if (Input.justPressed(65536) && (techMask & 0x10) != 0) {
          setMode(7, true);
        }
        // Pressing the key of the column already shown closes the menu back to mode 1; the other
        // column key switches to that column and resets the subMode.
        if (Input.justPressed(columnKeys)) {
          if (Input.justPressed(131072) && (techMask & 2) != 0) {
            if (activeColumn != 0) {
              activeColumn = 0;
              setSubMode(0);
              return;
            }
            Camera.setCameraMode(0);
            setMode(1, true);
            return;
          }
          if (Input.justPressed(262144) && (techMask & 4) != 0) {
            if (activeColumn != 1) {
              activeColumn = 1;
              setSubMode(0);
              return;
            }
            Camera.setCameraMode(0);
            setMode(1, true);
          }
          return;
        }
        // Left, right and the close key only work in subModes 0 and 1, so placement and aiming
        // keep those keys for the cursor.
        if (subMode != 5 && subMode != 2 && subMode != 3 && subMode != 4) {
          if (Input.justPressed(2052)) {
            switchColumn(-1);
            setSubMode(0);
          } else if (Input.justPressed(8200)) {
            switchColumn(1);
            setSubMode(0);
          }
          if (Input.isTapped(32) || Input.justPressed(columnKeys)) {
            Camera.setCameraMode(0);
            setMode(1, true);
            if (GameState.active) {
              GameState.helpShown = false;
            }
            return;
          }
        }
        byte[] items = slotItems[activeColumn];
        switch (subMode) {
          case 0:
            // Key mask 513 moves the selection up and 32770 moves it down, both wrapping through
            // moveCursor(); cooldown is cleared so stale refusal text disappears.
            if (Input.isTapped(513)) {
              Input.consume(1);
              moveCursor(activeColumn, -1);
              cooldown = 0;
              return;
            }
            if (Input.isTapped(32770)) {
              Input.consume(1);
              moveCursor(activeColumn, 1);
              cooldown = 0;
              return;
            }
            if (Input.isTapped(4112)) {
              Input.consume(1);
              // Only unlocked entries (below 50) can be confirmed; locked ones do nothing.
              if (selectedSlot[activeColumn] != -1 && items[selectedSlot[activeColumn]] < 50) {
                if (activeColumn == 0) {
                  // Owned entries need wood below woodCap, and other entries need food below
                  // foodCap. A refusal sets 28 ticks of feedback instead of changing subMode.
                  if (selectedSlot[activeColumn] < ownedCount && GameState.wood >= GameState.woodCap
                      || selectedSlot[activeColumn] >= ownedCount && GameState.food >= GameState.foodCap) {
                    cooldown = 28;
                    return;
                  }
                  // An owned entry that costs no more than gold goes to placement mode with
                  // pendingItem set; GameState.helpShown is cleared when the entry is id 0.
                  if (selectedSlot[activeColumn] < ownedCount && GameState.wood < GameState.woodCap) {
                    byte item;
                    int cost = GameState.costOf(item = slotItems[activeColumn][selectedSlot[activeColumn]], 15);
                    if (cost > GameState.gold) {
                      cooldown = 28;
                      return;
                    }
                    if (GameState.helpShown && slotItems[activeColumn][selectedSlot[activeColumn]] == 0) {
                      GameState.helpShown = false;
                    }
                    pendingItem = item;
                    setSubMode(2);
                    return;
                  }
                  // Other entries need a stock below 10 and a timeCost within gold before the tier
                  // picker opens.
                  if (GameState.stockTable[0][slotItems[activeColumn][selectedSlot[activeColumn]]] <= 10
                      && GameState.food < GameState.foodCap) {
                    int time = GameState.timeCost(slotItems[activeColumn][selectedSlot[activeColumn]], 10);
                    if (time <= GameState.gold && GameState.stockTable[0][slotItems[activeColumn][selectedSlot[activeColumn]]] < 10) {
                      setSubMode(1);
                      return;
                    }
                    cooldown = 28;
                    return;
                  }
                  break;
                }
                // Column 1 entries need a cooldown of exactly 0. Some types act at once, type 15
                // places pendingItem 6 on the map, and every other type goes to aiming in subMode
                // 3.
                if (activeColumn == 1 && cooldownTable[items[selectedSlot[activeColumn]]] == 0) {
                  if ((lastTargetType = slotItems[activeColumn][selectedSlot[activeColumn]]) == 6) {
                    GameState.buildHouse(0);
                    return;
                  }
                  if (lastTargetType == 8) {
                    GameState.cancelAction();
                    return;
                  }
                  if (lastTargetType == 4) {
                    GameState.buildFarm(0);
                    clearSlotBit(activeColumn, 4);
                    return;
                  }
                  if (lastTargetType == 1) {
                    GameState.buildWell(0);
                    setMode(1, true);
                    return;
                  }
                  if (lastTargetType == 12) {
                    GameState.buildTower(0);
                    return;
                  }
                  if (lastTargetType == 15) {
                    pendingItem = 6;
                    setSubMode(2);
                    return;
                  }
                  setSubMode(3);
                  return;
                }
              }
            }
            break;
          case 1: {
            int unitSlot;
            // The camera focuses on the selected tier's unit once repeatTicks reaches 0, which is
            // 14 ticks after the last tier change.
            if (--repeatTicks == 0 && (unitSlot = GameState.unitIndex(selectedTier)) != -1) {
              Camera.focusOn(unitSlot);
            }
            int forcedTier = -1;
            // An Overlay entry with fields 1 and 5 whose item matches the selection forces its
            // tier, overriding any change the player makes.
            for (int k = 0; k < 8; k++) {
              if (Overlay.entries[k][0] == 1 && Overlay.entries[k][1] == 5) {
                int tier = Overlay.entries[k][8];
                if (Overlay.entries[k][6] == slotItems[activeColumn][selectedSlot[activeColumn]] && tier > 0) {
                  forcedTier = tier;
                }
              }
            }
            if (forcedTier >= 0) {
              selectedTier = forcedTier;
            }
            if (Input.isTapped(513)) {
              if (selectedTier > 1) {
                selectedTier--;
              }
              repeatTicks = 14;
              if (forcedTier >= 0) {
                selectedTier = forcedTier;
                return;
              }
            } else {
              if (Input.isTapped(32770)) {
                if (selectedTier < 3) {
                  selectedTier++;
                }
                if (forcedTier >= 0) {
                  selectedTier = forcedTier;
                }
                repeatTicks = 14;
                return;
              }
              // Confirm queues the unit only if it is still affordable and its stock is below 10.
              // A full food cap shows toast 909 instead, and either way the menu returns to
              // subMode 0.
              if (Input.isTapped(4112)) {
                if (forcedTier >= 0) {
                  selectedTier = forcedTier;
                }
                byte slot = selectedSlot[activeColumn];
                int time;
                if (activeColumn == 0 && ((time = GameState.timeCost(slotItems[activeColumn][slot], 10)) <= GameState.gold
                    && GameState.stockTable[0][slotItems[activeColumn][slot]] < 10)) {
                  if (GameState.food + GameState.foodBonus >= GameState.foodCap) {
                    queueToast(909, -1, 50, false);
                  } else {
                    GameState.queueUnit(slotItems[activeColumn][slot], 0, time, selectedTier);
                    budgetTimer = 1680;
                  }
                }
                setSubMode(0);
                Input.consume(1);
              }
            }
            return;
          }
          case 2:
            if (Input.isTapped(32)) {
              setSubMode(0);
              return;
            }
            if (Input.isTapped(4112)) {
              boolean placed;
              // Placement fails while wood is at woodCap or when canPlace() rejects the footprint;
              // only the second case shows toast 140.
              if (GameState.wood >= GameState.woodCap) {
                placed = false;
              } else {
                int targetX = Cursor.x;
                int targetY = Cursor.y;
                if (!canPlace(targetX, targetY)) {
                  queueToast(140, -1, 50, false);
                  placed = false;
                } else {
                  Structure building;
                  // The cost is taken from gold or from ore according to the returned building's
                  // team. For pendingItem 6, the team-0 holder is removed before the new building
                  // is stored as its team's holder.
                  if ((building = GameState.findUnit(false, pendingItem, targetX, targetY, 0, GameState.cityType)) != null) {
                    if (building.team == 0) {
                      GameState.gold -= GameState.costOf(pendingItem, 15);
                      GameState.usedCounts[0]++;
                    } else if (building.team == 1) {
                      GameState.ore -= GameState.costOf(pendingItem, 15);
                      GameState.usedCounts[1]++;
                    }
                    if (pendingItem == 6) {
                      if (GameState.holders[0] != null) {
                        GameState.removeHolder(GameState.holders[0]);
                      }
                      GameState.holders[building.team] = building;
                      GameState.markBusy(building.team, 15);
                    }
                  }
                  placed = true;
                }
              }
              // A failed placement stays in subMode 2 so the player can move the cursor and try
              // again.
              if (placed) {
                setSubMode(0);
              }
              Input.consume(1);
            }
            Cursor.update();
            return;
          case 3:
            if (Input.isTapped(32)) {
              setSubMode(0);
              return;
            }
            if (Input.isTapped(4112)) {
              // A cursor in state 2 ignores confirm, matching drawTargetPreview, which draws
              // nothing in that state.
              if (Cursor.state() == 2) {
                break;
              }
              switch (lastTargetType) {
                case 0:
                  GameState.placeFarm(0, Cursor.x, Cursor.y);
                  break;
                case 2:
                  GameState.placeCamp(0, Cursor.x, Cursor.y);
                  break;
                case 3:
                  GameState.placeTower(0, Cursor.x, Cursor.y);
                  break;
                case 4:
                  GameState.buildFarm(0);
                  break;
                case 5:
                  GameState.placeMine(0, Cursor.x, Cursor.y);
                  break;
                case 7:
                  GameState.placeWell(0, Cursor.x, Cursor.y);
                  break;
                case 9:
                  GameState.placeBarracks(0, Cursor.x, Cursor.y);
                  break;
                case 10:
                  GameState.placeHouse(0, Cursor.x, Cursor.y);
                  break;
                case 11:
                  GameState.placeWall(0, Cursor.x, Cursor.y);
                  break;
                case 13: {
                  // This branch expects the cursor's target to be an existing Villager, because it
                  // is cast and stopped without checks.
                  Entity target = GameState.entityAt(Cursor.target);
                  Villager villager = (Villager) target;
                  villager.stop();
                  GameState.markBusy(0, 13);
                  break;
                }
                case 14:
                  GameState.demolish(0);
                  break;
                default:
                  break;
              }
              // After any aimed action the menu closes to mode 1 and the ready-item reminder
              // restarts from 4200.
              Input.consume(2);
              attackTimer = 4200;
              setMode(1, true);
            }
            Cursor.update();
            Cursor.updateTarget();
            return;
          case 5: {
            if (Input.isTapped(32)) {
              setSubMode(0);
              return;
            }
            Entity target;
            // Confirm only upgrades a target of kind 6; the sub-state stays open for further
            // upgrades.
            if (Input.isTapped(4112) && (target = GameState.entityAt(Cursor.target)) != null && target.kind == 6) {
              Structure structure = (Structure) target;
              structure.upgrade(4);
            }
            Cursor.update();
            Cursor.updateTarget();
            break;
          }
          default:
            break;
        }
        return;
      }
      case 3:
        advanceFrame();
        // Cancel restores the tier saved when the picker opened.
        if (Input.justPressed(32)) {
          GameState.tier = savedSlot;
          setMode(1, true);
          Input.consume(1);
          return;
        }
        // Up and down keep the tier within 1 to 3.
        if (Input.justPressed(513)) {
          if (GameState.tier > 1) {
            GameState.tier--;
            return;
          }
        } else if (Input.justPressed(32770)) {
          if (GameState.tier < 3) {
            GameState.tier++;
            return;
          }
        } else if (Input.isTapped(4112)) {
          // An Overlay entry with fields 1 and 13 that names another tier blocks confirm until the
          // player picks that tier.
          for (int k = 0; k < 8; k++) {
            if (Overlay.entries[k][0] == 1 && Overlay.entries[k][1] == 13) {
              int tier = Overlay.entries[k][8];
              if (tier != GameState.tier) {
                return;
              }
            }
          }
          tierLabel = GameState.tier;
          Cursor.applyTier();
          // After Cursor.applyTier() has used the chosen tier, GameState.tier goes back to its
          // saved value and only the name box shows the choice.
          GameState.tier = savedSlot;
          setMode(1, true);
          Input.consume(1);
          tierLabelTimer = 28;
        }
        return;
      case 4:
        advanceFrame();
        Popup.update();
        return;
      case 5:
        // The menu opens only once nothing is busy and the fade has ended, the same conditions
        // under which paint() shows this soft key.
        if (Input.justPressed(32) && GameState.menuOpen && GameState.busyTimer == 0 && FrameDrawer.fadeTimer <= 0) {
          GameState.openMenu();
          return;
        }
        break;
      case 7:
        // The column keys jump from the list straight into the slot menu, with the same non-empty
        // test as mode 1.
        if (Input.justPressed(393216) && (techMask & 2) != 0) {
          byte[] items = slotItems[0];
          byte count = slotCounts[0];
          boolean hasItems = false;
          for (int k = 0; k < count; k++) {
            if (items[k] > 0) {
              hasItems = true;
              break;
            }
          }
          if (!hasItems) {
            byte[] otherItems = slotItems[1];
            byte otherCount = slotCounts[1];
            for (int k = 0; k < otherCount; k++) {
              if (otherItems[k] > 0) {
                hasItems = true;
                break;
              }
            }
          }
          if (hasItems) {
            setMode(2, true);
          }
        }
        animTick += 3;
        // Keys 524320 and 65536 close the list back to mode 1, and confirm opens the detail page.
        if (!Input.justPressed(524320) && !Input.justPressed(65536)) {
          if (Input.justPressed(4112)) {
            setMode(8, true);
            return;
          }
          if (Input.justPressed(513)) {
            // Inside the visible window, up walks selectedResearch back to the previous available
            // row; row 0 is always allowed.
            if (rowIndex > 0) {
              byte research = 0;
              do {
                if (--selectedResearch > 0) {
                  research = researchTable[0][GameState.cityType][3 + selectedResearch - 1];
                }
              } while (selectedResearch > 0 && (slotMasks[0] & 1 << research) == 0);
              rowIndex--;
              return;
            }
            // At the top visible row, up scrolls scrollStart back to the nearest earlier available
            // row. Reaching row 1 without a match resets everything to the fixed row 0.
            if (scrollStart > 0) {
              if (scrollStart - 1 > 0) {
                for (int row = scrollStart - 1; row > 0; row--) {
                  byte research = researchTable[0][GameState.cityType][row + 3 - 1];
                  if ((slotMasks[0] & 1 << research) != 0) {
                    scrollStart = row;
                    rowIndex = 0;
                    selectedResearch = row;
                    return;
                  }
                  if (row == 1) {
                    scrollStart = 0;
                    rowIndex = 0;
                    selectedResearch = 0;
                  }
                }
                return;
              }
              scrollStart = 0;
              rowIndex = 0;
              selectedResearch = 0;
              return;
            }
          } else {
            if (Input.justPressed(32770)) {
              // Inside the window, down moves the highlight to the next available row and ignores
              // the press when there is none.
              if (rowIndex < 2) {
                for (int row = selectedResearch + 1; row < 6; row++) {
                  byte research = researchTable[0][GameState.cityType][row + 3 - 1];
                  if ((slotMasks[0] & 1 << research) != 0) {
                    selectedResearch = row;
                    rowIndex++;
                    return;
                  }
                }
                return;
              }
              // On the last visible row, down selects the next available row and moves scrollStart
              // to the first available row after the current one, scrolling by one entry.
              for (int row = selectedResearch + 1; row < 6; row++) {
                byte research = researchTable[0][GameState.cityType][row + 3 - 1];
                if ((slotMasks[0] & 1 << research) != 0) {
                  selectedResearch = row;
                  for (int first = scrollStart + 1; first < row; first++) {
                    byte other = researchTable[0][GameState.cityType][first + 3 - 1];
                    if ((slotMasks[0] & 1 << other) != 0) {
                      scrollStart = first;
                      return;
                    }
                  }
                  return;
                }
              }
              return;
            }
            // Column movement is limited to columnIndex 0.
            if (Input.justPressed(2052)) {
              if (columnIndex > 0) {
                columnIndex--;
                return;
              }
            } else if (Input.justPressed(8200) && columnIndex < 0) {
              columnIndex++;
            }
          }
          return;
        }
        setMode(1, true);
        if (GameState.active) {
          GameState.showDetail = false;
        }
        return;
      case 8:
        if (Input.justPressed(393216) && (techMask & 2) != 0) {
          byte[] items = slotItems[0];
          byte count = slotCounts[0];
          boolean hasItems = false;
          for (int k = 0; k < count; k++) {
            if (items[k] > 0) {
              hasItems = true;
              break;
            }
          }
          if (!hasItems) {
            byte[] otherItems = slotItems[1];
            byte otherCount = slotCounts[1];
            for (int k = 0; k < otherCount; k++) {
              if (otherItems[k] > 0) {
                hasItems = true;
                break;
              }
            }
          }
          if (hasItems) {
            setMode(2, true);
          }
        }
        if (Input.justPressed(524320)) {
          setMode(7, true);
          return;
        }
        if (Input.justPressed(4112)) {
          // The fixed row 0 costs 1000 gold and 3 stone, and these limits are only checked for
          // column 0. It starts a countdown of 1003, which falls by 4 per paused tick and reaches
          // -1 after 251 ticks.
          if (scrollStart == 0 && rowIndex == 0) {
            if (GameState.level >= columnIndex && cellStates[scrollStart + rowIndex][columnIndex] != -3
                && cellStates[scrollStart + rowIndex][columnIndex] < -1 && (columnIndex != 0 || GameState.gold >= 1000)
                && (columnIndex != 0 || GameState.stone >= 3)) {
              GameState.gold -= 1000;
              GameState.stone -= 3;
              cellStates[selectedResearch][columnIndex] = 1003;
              warnTimer = 2100;
              setMode(7, true);
              return;
            }
            return;
          }
          // The row follows from lastRow as 5 − lastRow % 5; a lastRow of 7 gives row 3.
          int row = 5 - lastRow % 5;
          if (GameState.level > columnIndex && cellStates[row][columnIndex] != -3 && cellStates[row][columnIndex] < -1) {
            // Other rows cost unitCost(type, 0) gold and unitCost(type, 1) stone, and their
            // countdown starts at the sum of both.
            if (GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 0) <= GameState.gold
                && GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 1) <= GameState.stone) {
              GameState.gold -= GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 0);
              GameState.stone -= GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 1);
              cellStates[row][columnIndex] = (short) (GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 0)
                  + GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 1));
              warnTimer = 2100;
              setMode(7, true);
              break;
            }
            return;
          }
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Draws the current mode. Each branch draws its own chrome and overlay, and the right soft key
   * at the end is drawn for every mode.
   */
  public static void paint(Painter g) {
    switch (mode) {
      case 0:
        Overlay.paint(g);
        break;
      case 1:
        drawHud(g, true);
        Overlay.paint(g);
        drawPauseBars(g);
        break;
      case 2: {
        ImageSprite shared = ImageBank.sprites[13];
        switch (subMode) {
          case 0: {
            // Background strip for the column, one piece per visible row at 32-pixel steps from y
            // 58.
            shared.draw(3, Viewport.screenWidth, 25, 0);
            for (int row = 0; row < Viewport.visibleRows; row++) {
              shared.draw(165, Viewport.screenWidth, 58 + (row << 5), 0);
            }
            drawColumnTabs(activeColumn);
            drawSlotColumn(g, activeColumn, true);
            int column = activeColumn;
            ImageSprite panel = ImageBank.sprites[13];
            byte selected = selectedSlot[column];
            byte top = viewTop[column];
            byte[] items = slotItems[column];
            int infoText = 0;
            if (selected != -1) {
              TextRenderer.setStyle(-4);
              int rowY = 75 + (selected - top << 5);
              int textBase = 0;
              int cost = 0;
              int itemId;
              // A locked entry is stored as id + 50, so the offset is removed before the id is
              // used for lookups.
              int item = itemId = items[selected] < 50 ? (int) items[selected] : items[selected] - 50;
              // Only column 0 gets an info line: owned entries read it from buildingData, others
              // from unitData, and unitData value 20 picks a text based on city type.
              if (column == 0) {
                if (selected < ownedCount) {
                  infoText = 31 + GameState.buildingData[item * 22 + 20];
                } else if (GameState.unitData[item * 34 + 32] == 20) {
                  if (GameState.cityType == 0) {
                    infoText = 106;
                  } else {
                    infoText = 103;
                  }
                } else {
                  infoText = 31 + GameState.unitData[item * 34 + 32];
                }
              }
              if (items[selected] >= 50) {
                switch (column) {
                  case 0:
                    textBase = 33;
                    break;
                  case 1:
                    textBase = 53;
                    break;
                  default:
                    break;
                }
                // Locked names are reloaded only when the index changes, which saves rebuilding
                // the text on every frame.
                if (lastLabelIndex != textBase + item) {
                  TextRenderer.textOf(textBase + item, labelA);
                  lastLabelIndex = textBase + item;
                }
                TextRenderer.setStyle(Viewport.palette[2]);
                labelB = new Text("").append(Viewport.theme);
                if (column == 0) {
                  TextRenderer.textOf(849, labelC);
                  Text info = TextRenderer.textOf(infoText, (Text) null);
                  labelC = labelC.append(info);
                } else {
                  TextRenderer.textOf(infoText, labelC);
                }
              } else {
                // A column 1 entry draws its own single-line panel, and the break below leaves the
                // subMode switch, skipping the shared panel code.
                if (column == 1) {
                  int maxWidth = Viewport.hudX - 20 - 9;
                  TextRenderer.textOf(itemId + 53, labelA);
                  lastLabelIndex = itemId + 53;
                  int width = TextRenderer.measure(labelA) + 16;
                  // cooldown / 14 is non-zero while at least 14 ticks remain, which is when the
                  // waiting text is shown.
                  if (cooldownTable[itemId] / 14 != 0) {
                    // animated "waiting" dots while the item is cooling down
                    dotAnimTick++;
                    labelA = labelA.append("|");
                    Text waiting = TextRenderer.textOf(17, (Text) null);
                    // One dot for 25 frames, two for the next 25, three for the next 25; at 75 the
                    // counter restarts and that frame shows no dots.
                    if (dotAnimTick < 25) {
                      waiting = waiting.append(".");
                    } else if (dotAnimTick >= 25 && dotAnimTick < 50) {
                      waiting = waiting.append("..");
                    } else if (dotAnimTick >= 50 && dotAnimTick < 75) {
                      waiting = waiting.append("...");
                    } else {
                      dotAnimTick = 0;
                    }
                    labelA = labelA.append(waiting);
                    int fullWidth;
                    // The panel is sized for the three-dot form so it does not change width as the
                    // dots animate.
                    if ((fullWidth = TextRenderer.measure(TextRenderer.textOf(17, waiting).append("...")) + 16) > width) {
                      width = fullWidth;
                    }
                  }
                  TextRenderer.setStyle(-4);
                  if (cooldownTable[itemId] / 14 != 0) {
                    TextRenderer.setStyle(Viewport.palette[2]);
                  } else {
                    TextRenderer.setStyle(Viewport.palette[1]);
                  }
                  int inner;
                  // The middle is tiled in 8-pixel pieces with one spare. A width of 60 gives
                  // inner 32, segments 5 and a panel width of 68.
                  if ((inner = width - 10 - 18) < 0) {
                    inner = 0;
                  }
                  int segments = inner / 8 + 1;
                  int panelWidth = 28 + (segments << 3);
                  int panelX = Viewport.hudX - 20 - panelWidth;
                  int textY = rowY - TextRenderer.lineHeight() / 2;
                  int x = panelX + 10;
                  panel.draw(57, x, rowY, 0);
                  x += 4;
                  for (int k = 0; k < segments; k++) {
                    panel.draw(58, x, rowY, 0);
                    x += 8;
                  }
                  x -= 4;
                  panel.draw(59, x, rowY, 0);
                  TextRenderer.setStyle(-4);
                  if (cooldownTable[itemId] / 14 == 0 && TextRenderer.measure(labelA) < maxWidth) {
                    TextRenderer.drawText(labelA, panelX + panelWidth / 2, textY, 1);
                  } else {
                    TextRenderer.wrapText(labelA, Screens.lineBreaks, maxWidth, (short) 124);
                    TextRenderer.drawWrapped(labelA, Screens.lineBreaks, 1, Screens.lineBreaks[0], panelX + panelWidth / 2,
                        textY - TextRenderer.lineHeight() / 2, 1);
                  }
                  TextRenderer.setStyle(Viewport.palette[1]);
                  break;
                }
                // Owned entries show costOf as the cost, other entries show timeCost.
                if (column == 0) {
                  if (selected < ownedCount) {
                    textBase = 103;
                    cost = GameState.costOf(itemId, 15);
                  } else {
                    textBase = 31;
                    cost = GameState.timeCost(itemId, 10);
                  }
                }
                TextRenderer.textOf(textBase + item, labelA);
                TextRenderer.textOf(99, labelB);
                labelB = FrameDrawer.appendNumber(labelB = labelB.append("$"), cost, 0);
                lastLabelIndex = textBase + item;
                if (column == 0) {
                  TextRenderer.textOf(849, labelC);
                  Text info = TextRenderer.textOf(infoText, (Text) null);
                  labelC = labelC.append(info);
                }
                // While refusal feedback is running, the cost line is replaced by the matching
                // refusal text.
                if (cost > GameState.gold && cooldown > 0) {
                  labelB = TextRenderer.textOf(915, labelB);
                }
                if (GameState.food + GameState.foodBonus >= GameState.foodCap && cooldown > 0) {
                  labelB = TextRenderer.textOf(909, labelB);
                }
                TextRenderer.setStyle(Viewport.palette[1]);
                TextRenderer.setStyle(-4);
              }
              int nameWidth = TextRenderer.measure(labelA);
              int costWidth = TextRenderer.measure(labelB);
              int infoWidth = TextRenderer.measure(labelC);
              int widest = nameWidth > costWidth ? nameWidth : costWidth;
              if (column == 0) {
                widest = widest > infoWidth ? widest : infoWidth;
              }
              // The panel never grows past tooltipRight minus the edge pieces; longer lines are
              // wrapped instead.
              if (widest > Viewport.tooltipRight - 3 - 10 - 18) {
                widest = Viewport.tooltipRight - 3 - 10 - 18;
              }
              int inner = widest;
              if (widest < 0) {
                inner = 0;
              }
              int segments = inner / 8;
              int panelWidth = 28 + (segments << 3);
              int panelX = Viewport.tooltipRight - panelWidth;
              int textY;
              // With a negative cost the text is centred on the row; otherwise it starts one line
              // higher to make room for the cost line.
              if (cost < 0) {
                textY = rowY - TextRenderer.lineHeight() / 2;
              } else {
                textY = rowY - TextRenderer.lineHeight();
              }
              int leftPiece = 57;
              int midPiece = 58;
              int rightPiece = 59;
              int maxWidth = Viewport.hudX - 20 - 9;
              // The frame pieces depend on how many lines are too wide: one wide line picks 97 to
              // 99, two or more pick 100 to 102.
              if (nameWidth > maxWidth || costWidth > maxWidth || infoWidth > maxWidth) {
                leftPiece = 97;
                midPiece = 98;
                rightPiece = 99;
                if (nameWidth > maxWidth && costWidth > maxWidth || nameWidth > maxWidth && infoWidth > maxWidth
                    || costWidth > maxWidth && infoWidth > maxWidth) {
                  leftPiece = 100;
                  midPiece = 101;
                  rightPiece = 102;
                }
              }
              int x = panelX + 10;
              panel.draw(leftPiece, x, rowY, 0);
              x += 4;
              for (int k = 0; k < segments; k++) {
                panel.draw(midPiece, x, rowY, 0);
                x += 8;
              }
              x -= 4;
              panel.draw(rightPiece, x, rowY, 0);
              int costLine = 1;
              int lineHeight = TextRenderer.lineHeight();
              // Unlisted column 0 entries have three lines, so the block moves up half a line and
              // the cost moves to the second line.
              if (column == 0 && selected >= ownedCount) {
                textY -= lineHeight >> 1;
                costLine = 2;
              }
              if (nameWidth > maxWidth && costWidth > maxWidth || nameWidth > maxWidth && infoWidth > maxWidth
                  || costWidth > maxWidth && infoWidth > maxWidth) {
                textY -= lineHeight;
              }
              TextRenderer.setStyle(-4);
              if (nameWidth > maxWidth) {
                TextRenderer.wrapText(labelA, Screens.lineBreaks, maxWidth, (short) 124);
                if (column != 0) {
                  textY -= lineHeight >> 1;
                }
                TextRenderer.drawWrapped(labelA, Screens.lineBreaks, 1, Screens.lineBreaks[0], panelX + panelWidth / 2, textY, 1);
                textY += lineHeight;
              } else {
                TextRenderer.drawText(labelA, panelX + panelWidth / 2, textY, 1);
              }
              g.setColor(3562435);
              g.fillRect(panelX + panelWidth / 2 - nameWidth / 2 - 5, textY + lineHeight + 2, nameWidth + 10, 2);
              // The cost is tinted when gold is short or the relevant cap is reached.
              if (cost > GameState.gold || selected >= ownedCount && GameState.food + GameState.foodBonus >= GameState.foodCap
                  || selected < ownedCount && GameState.wood >= GameState.woodCap) {
                TextRenderer.setStyle(Viewport.palette[2]);
              }
              if (cost >= 0) {
                if (costWidth > maxWidth) {
                  TextRenderer.wrapText(labelB, Screens.lineBreaks, maxWidth, (short) 124);
                  if (infoWidth > maxWidth) {
                    textY += lineHeight;
                  }
                  TextRenderer.drawWrapped(labelB, Screens.lineBreaks, 1, Screens.lineBreaks[0], panelX + panelWidth / 2,
                      textY + costLine * lineHeight, 1);
                  if (infoWidth > maxWidth) {
                    textY -= lineHeight;
                  }
                } else {
                  if (infoWidth > maxWidth) {
                    textY += lineHeight;
                  }
                  TextRenderer.drawText(labelB, panelX + panelWidth / 2, textY + costLine * lineHeight, 1);
                  if (infoWidth > maxWidth) {
                    textY -= lineHeight;
                  }
                }
                TextRenderer.setStyle(Viewport.palette[1]);
                if (column == 0 && selected >= ownedCount) {
                  if (infoWidth > maxWidth) {
                    TextRenderer.wrapText(labelC, Screens.lineBreaks, maxWidth, (short) 124);
                    TextRenderer.drawWrapped(labelC, Screens.lineBreaks, 1, Screens.lineBreaks[0], panelX + panelWidth / 2,
                        textY + lineHeight, 1);
                  } else {
                    TextRenderer.drawText(labelC, panelX + panelWidth / 2, textY + lineHeight, 1);
                  }
                }
                TextRenderer.setStyle(Viewport.palette[1]);
              }
            }
            TextRenderer.setStyle(0);
            break;
          }
          case 1: {
            shared.draw(3, Viewport.screenWidth, 25, 0);
            for (int row = 0; row < Viewport.visibleRows; row++) {
              shared.draw(165, Viewport.screenWidth, 58 + (row << 5), 0);
            }
            drawColumnTabs(activeColumn);
            drawSlotColumn(g, activeColumn, false);
            byte selected = selectedSlot[activeColumn];
            byte top = viewTop[activeColumn];
            // The picker is anchored to the selected row, at the position handlePointer assumes
            // for subMode 1.
            drawTierPicker(Viewport.viewWidth - 97, 75 + (selected - top << 5) - 15 - 5 - 16, selectedTier, g, true);
            break;
          }
          case 2: {
            g.setColor(65280);
            // outline the buildable area of the map
            for (int row = 1; row < TileMap.rows - 1; row++) {
              for (int col = 1; col < TileMap.cols - 1; col++) {
                // Regions are 4 × 4 tiles with two bytes each, and the second byte is read. For
                // row 5, col 9 and regionCols 10 the index is (1 × 10 + 2) × 2 + 1 = 25.
                byte region = TileMap.regionData[(row / 4 * TileMap.regionCols + col / 4 << 1) + 1];
                if ((TileMap.tiles[row * TileMap.cols + col] & 0x7f) == 1 && (region & 8) != 0) {
                  boolean unfilled = true;
                  int left;
                  if ((left = TileMap.tiles[row * TileMap.cols + (col - 1)] & 0x7f) != 1 && left != 12) {
                    g.drawLine(col * 6 - Camera.cameraX, row * 6 - Camera.cameraY + Viewport.offsetY, col * 6 - Camera.cameraX,
                        (row + 1) * 6 - Camera.cameraY + Viewport.offsetY);
                    g.setColor(52224);
                    g.drawRect(col * 6 - Camera.cameraX, row * 6 - Camera.cameraY + Viewport.offsetY, 6, 6);
                    unfilled = false;
                  }
                  int right;
                  if ((right = TileMap.tiles[row * TileMap.cols + (col + 1)] & 0x7f) != 1 && right != 12) {
                    g.drawLine((col + 1) * 6 - Camera.cameraX, row * 6 - Camera.cameraY + Viewport.offsetY,
                        (col + 1) * 6 - Camera.cameraX, (row + 1) * 6 - Camera.cameraY + Viewport.offsetY);
                    if (unfilled) {
                      g.setColor(52224);
                      g.drawRect(col * 6 - Camera.cameraX, row * 6 - Camera.cameraY + Viewport.offsetY, 6, 6);
                      unfilled = false;
                    }
                  }
                  int above;
                  if ((above = TileMap.tiles[(row - 1) * TileMap.cols + col] & 0x7f) != 1 && above != 12) {
                    g.drawLine(col * 6 - Camera.cameraX, row * 6 - Camera.cameraY + Viewport.offsetY, (col + 1) * 6 - Camera.cameraX,
                        row * 6 - Camera.cameraY + Viewport.offsetY);
                    if (unfilled) {
                      g.setColor(52224);
                      g.drawRect(col * 6 - Camera.cameraX, row * 6 - Camera.cameraY + Viewport.offsetY, 6, 6);
                      unfilled = false;
                    }
                  }
                  int below;
                  if ((below = TileMap.tiles[(row + 1) * TileMap.cols + col] & 0x7f) != 1 && below != 12) {
                    g.drawLine(col * 6 - Camera.cameraX, (row + 1) * 6 - Camera.cameraY + Viewport.offsetY,
                        (col + 1) * 6 - Camera.cameraX, (row + 1) * 6 - Camera.cameraY + Viewport.offsetY);
                    if (unfilled) {
                      g.setColor(52224);
                      g.drawRect(col * 6 - Camera.cameraX, row * 6 - Camera.cameraY + Viewport.offsetY, 6, 6);
                    }
                  }
                }
              }
            }
            // Fills a 3 × 3 block of cells around every footprint cell, in a colour chosen by
            // canPlace(), so a refusal is visible before confirm.
            int cursorX = Cursor.x;
            int cursorY = Cursor.y;
            int cellX = (cursorX + mapOffsetX) / 6;
            int cellY = (cursorY + mapOffsetY) / 6;
            int startX = cellX * 6;
            int y = cellY * 6;
            int color = 65280;
            if (!canPlace(cursorX, cursorY)) {
              color = 16711680;
            }
            g.setColor(color);
            int rowsDone = 0;
            while (rowsDone < viewRows) {
              int x = startX;
              int colsDone = 0;
              while (colsDone < viewCols) {
                for (int px = x - 6; px <= x + 6; px += 6) {
                  for (int py = y - 6; py <= y + 6; py += 6) {
                    g.fillRect(px - Camera.cameraX, py - Camera.cameraY + Viewport.offsetY, 6, 6);
                  }
                }
                colsDone++;
                x += 6;
              }
              rowsDone++;
              y += 6;
            }
            drawRange(g, pendingItem, Cursor.x - Camera.cameraX, Cursor.y - Camera.cameraY + Viewport.offsetY);
            break;
          }
          case 3:
            drawTargetPreview(g, 3);
            break;
          case 4:
            drawTargetPreview(g, 4);
            break;
          case 5:
            drawTargetPreview(g, 5);
            break;
          default:
            break;
        }
        drawTopBar();
        drawMinimap(g);
        drawBottomBar();
        drawTooltip(g);
        drawSoftKey(TextRenderer.textOf(4, FrameDrawer.scratchText), true, 1, true, active, 0);
        Overlay.paint(g);
        break;
      }
      case 3: {
        drawHud(g, false);
        // The same clamps as handlePointer's mode 3 keep the picker on screen: x in [32, viewWidth
        // − 96] and y in [96, viewHeight − 90].
        int x = 0 + Cursor.x - Camera.cameraX;
        int y = Viewport.offsetY + Cursor.y - Camera.cameraY;
        if (x < 32) {
          x = 32;
        }
        if (x > Viewport.viewWidth - 96) {
          x = Viewport.viewWidth - 96;
        }
        if (y < 96) {
          y = 96;
        }
        if (y > Viewport.viewHeight - 90) {
          y = Viewport.viewHeight - 90;
        }
        drawTierPicker(x, y, GameState.tier, g, false);
        Overlay.paint(g);
        drawSoftKey(TextRenderer.textOf(4, FrameDrawer.scratchText), true, 1, true, true, 0);
        break;
      }
      case 4:
        // During a transition only the overlay, bars and popup are drawn.
        if (!inTransition) {
          drawTooltip(g);
          drawTopBar();
          drawMinimap(g);
          drawBottomBar();
        }
        Overlay.paint(g);
        drawPauseBars(g);
        Popup.paint(g);
        break;
      case 5:
        Overlay.paint(g);
        drawPauseBars(g);
        if (GameState.menuOpen && GameState.busyTimer == 0 && FrameDrawer.fadeTimer <= 0) {
          drawSoftKey(TextRenderer.textOf(12, FrameDrawer.scratchText), true, 1, true, true, 0);
        }
        break;
      case 7: {
        TextRenderer.setStyle(Viewport.palette[1]);
        Text text = TextRenderer.textOf(766, new Text(""));
        drawTitlePanel(g, text);
        drawFooterPanel(g, 1);
        g.setClip(0, 40, Viewport.screenWidth, 185);
        int headerY = -7;
        // Without the fixed row 0 at the top, the headers are drawn 35 pixels higher.
        if (scrollStart == 0) {
          headerY += 35;
        }
        for (int col = 0; col < 2 && scrollStart == 0; col++) {
          TextRenderer.drawText(text = TextRenderer.textOf(col + 767, text), 86 + col * 66, headerY + 40 + 5, 1);
        }
        ImageSprite icons;
        if (GameState.cityType == 0) {
          icons = ImageBank.sprites[21];
        } else {
          icons = ImageBank.sprites[24];
        }
        int shown = 0;
        int research = 0;
        // Rows are drawn from scrollStart, skipping those whose research bit is clear in
        // slotMasks[0], and drawing stops after 3 rows, the window that rowIndex moves in.
        for (int row = scrollStart; row < 6; row++) {
          research = 0;
          icons.setTint(0);
          if (row - 1 >= 0) {
            research = researchTable[0][GameState.cityType][row + 3 - 1];
          }
          if (scrollStart == 0 && row == 0) {
            if (cellStates[scrollStart][0] == -3) {
              icons.setTint(0);
              icons.draw(13, 152, 60, 0);
            } else if (cellStates[scrollStart][0] == -2) {
              icons.setTint(0);
              icons.draw(13, 152, 60, 0);
              FrameDrawer.drawIcon(g, 139, 47, 27, 27);
            } else if (cellStates[scrollStart][0] == -1) {
              icons.draw(13, 152, 60, 0);
            } else if (cellStates[scrollStart][0] > -1) {
              icons.setTint(0);
              icons.draw(13, 152, 60, 0);
              // Progress shows as a bar 22 pixels wide at most; a state of 500 out of 1000 gives
              // 11.
              int fill = 22 - 22 * cellStates[scrollStart][0] / 1000;
              g.setClip(139, 50, fill + 5 - 3, 27);
              FrameDrawer.drawIcon(g, 139, 47, fill + 5, 27);
              g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
            }
            if (cellStates[scrollStart][0] == -3) {
              icons.draw(8, 158, 53, 0);
            }
            shown++;
          } else if ((slotMasks[0] & 1 << research) != 0) {
            icons.draw(research % 5 + 15, 87, 46 + shown * 42 + 13 + 4, 0);
            TextRenderer.drawText(text = TextRenderer.textOf(research + 31, text), 87, 46 + shown * 42 + 27 + 4, 1);
            // The highlighted row's research id is remembered here for mode 8 and for update().
            if (shown == rowIndex) {
              lastRow = research;
            }
            if (GameState.level >= 1 && cellStates[row][0] != -3 || cellStates[row][0] == -1) {
              if (cellStates[row][0] == -2) {
                icons.setTint(0);
                if (!GameState.locked && GameState.active) {
                  if (!GameState.showDetail) {
                    icons.draw(research % 5 + 41, 151, 46 + shown * 42 + 13 + 4, 0);
                  } else if (lowCost) {
                    icons.draw(research % 5 + 41, 151, 46 + shown * 42 + 13 + 4, 0);
                  }
                } else {
                  icons.draw(research % 5 + 41, 151, 46 + shown * 42 + 13 + 4, 0);
                }
                FrameDrawer.drawIcon(g, 139, 46 + shown * 42 + 13 + 4 - 13, 27, 27);
              } else if (cellStates[row][0] == -1) {
                icons.draw(research % 5 + 41, 151, 46 + shown * 42 + 13 + 4, 0);
              } else if (cellStates[row][0] > -1) {
                icons.setTint(0);
                icons.draw(research % 5 + 41, 151, 46 + shown * 42 + 13 + 4, 0);
                int total = GameState.unitCost(cellTypes[GameState.cityType][row][0], 0);
                // The same fill idea uses the gold cost as the total. A total of 200 with state 50
                // gives 24 − 6 = 18.
                int fill = 24 - 24 * cellStates[row][0] / total;
                g.setClip(138, 46 + shown * 42 + 13 + 4 - 13, fill + 5, 27);
                FrameDrawer.drawIcon(g, 139, 46 + shown * 42 + 13 + 4 - 13, fill + 5, 27);
                g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
              }
            } else {
              icons.setTint(0);
              icons.draw(research % 5 + 41, 151, 46 + shown * 42 + 13 + 4, 0);
            }
            if ((GameState.level < 1 || cellStates[row][0] == -3) && cellStates[row][0] != -1) {
              FrameDrawer.drawIcon(g, 139, 46 + shown * 42 + 13 + 4 - 13, 27, 27);
              icons.draw(8, 158, 46 + shown * 42 + 4 + 6, 0);
            }
            shown++;
          }
          if (shown == 3) {
            break;
          }
        }
        int cursorOffset = 0;
        if (scrollStart == 0 && rowIndex == 0) {
          cursorOffset = -3;
        }
        if (scrollStart != 0 || rowIndex != 0) {
          research = lastRow;
        }
        // The highlight frame flips every 2 ticks; row 0 sits 3 pixels higher.
        ImageBank.sprites[13].drawFrame(16, Viewport.tick / 2 % 2, 86 + (columnIndex + 1) * 66 - 13 - 1,
            46 + rowIndex * 42 + 4 - 1 + cursorOffset, 0);
        int textOffset = 0;
        if (columnIndex == 1) {
          textOffset += 5;
        }
        if (GameState.cityType == 1) {
          textOffset += 20;
        }
        Text name;
        if (scrollStart == 0 && rowIndex == 0) {
          name = TextRenderer.textOf(742 + columnIndex, text);
        } else {
          name = TextRenderer.textOf(781 + research % 5 + textOffset, text);
        }
        g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4);
        // Names wider than 125 pixels scroll left through the clip and wrap after width + 125
        // steps of animTick.
        if (TextRenderer.measure(name) > 125) {
          TextRenderer.drawText(name, 178 - animTick % (TextRenderer.measure(name) + 125), 242, 0);
        } else {
          TextRenderer.drawText(name, 115, 242, 1);
        }
        g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
        if (scrollStart > 0) {
          ImageBank.sprites[1].draw(1, 190, 50, 0);
          hasLeftArrow = true;
        } else {
          hasLeftArrow = false;
        }
        // The count starts at 1 for row 0, and more than 3 rows from scrollStart means more rows
        // exist below the window.
        int unlocked = 1;
        for (int row = scrollStart + 1; row < 6; row++) {
          byte other = researchTable[0][GameState.cityType][row + 3 - 1];
          if ((slotMasks[0] & 1 << other) != 0) {
            unlocked++;
          }
        }
        if (unlocked > 3) {
          ImageBank.sprites[1].draw(0, 190, 210, 0);
          hasRightArrow = true;
        } else {
          hasRightArrow = false;
        }
        drawSoftKey(TextRenderer.textOf(4, Viewport.theme), true, 1, true, true, 0);
        Overlay.paint(g);
        break;
      }
      case 8: {
        boolean affordable = true;
        int research = -1;
        if (scrollStart != 0 || rowIndex != 0) {
          research = lastRow;
        }
        int textOffset = 0;
        if (GameState.cityType == 1) {
          textOffset += 20;
        }
        Text text = new Text("");
        TextRenderer.setStyle(Viewport.palette[1]);
        // On row 0 research stays -1, which Java's % keeps negative, but that index is then not
        // used because row 0 takes its title from 742 + columnIndex.
        int titleIndex = 781 + research % 5 + textOffset;
        Text title;
        if (scrollStart == 0 && rowIndex == 0) {
          title = TextRenderer.textOf(742 + columnIndex, text);
        } else {
          title = TextRenderer.textOf(titleIndex, text);
        }
        drawTitlePanel(g, title);
        ImageSprite icons;
        if (GameState.cityType == 0) {
          icons = ImageBank.sprites[21];
        } else {
          icons = ImageBank.sprites[24];
        }
        icons.setTint(0);
        if (scrollStart == 0 && rowIndex == 0) {
          icons.draw(13 + columnIndex, Viewport.screenWidth >> 1, 57, 0);
        } else {
          icons.draw(research % 5 + 15, 110, 57, 0);
          icons.draw(research % 5 + 41 + columnIndex * 5, 155, 57, 0);
        }
        // Row 0 uses selectedResearch, which is 0 there; other rows follow lastRow, as in
        // update().
        int row = 5 - lastRow % 5;
        int descriptionY;
        if (scrollStart == 0 && rowIndex == 0) {
          descriptionY = 0;
          row = selectedResearch;
        } else {
          if (columnIndex == 0) {
            title = TextRenderer.textOf(776, title);
          } else {
            title = TextRenderer.textOf(775, title);
          }
          Screens.wrapBuffer = TextRenderer.wrapText(title, Screens.wrapBuffer, 235, (short) 124);
          TextRenderer.drawWrapped(title, Screens.wrapBuffer, 1, Screens.wrapBuffer[0], 5, 120, 0);
          descriptionY = Screens.wrapBuffer[0] * TextRenderer.lineHeight() + (TextRenderer.lineHeight() >> 1);
        }
        Text heading = TextRenderer.textOf(780, title);
        Text description;
        if (scrollStart == 0 && rowIndex == 0) {
          description = heading.append(TextRenderer.textOf(857 + columnIndex, (Text) null));
        } else {
          description = heading.append(TextRenderer.textOf(791 + research % 5 + textOffset, (Text) null));
        }
        Screens.wrapBuffer = TextRenderer.wrapText(description, Screens.wrapBuffer, 235, (short) 124);
        TextRenderer.drawWrapped(description, Screens.wrapBuffer, 1, Screens.wrapBuffer[0], 5, descriptionY + 120, 0);
        new StringBuffer().append("_researchRowIndex = ").append(selectedResearch).toString();
        // The footer shows either a status text (locked, level too low, running, done) or, for a
        // row that can be started, the gold and stone costs with unaffordable amounts tinted.
        if (scrollStart == 0 && rowIndex == 0) {
          if (cellStates[row][columnIndex] == -3) {
            Text status = TextRenderer.textOf(863, description);
            drawFooterPanel(g, 1);
            TextRenderer.setStyle(Viewport.palette[2]);
            affordable = false;
            g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4);
            if (TextRenderer.measure(status) > 125) {
              TextRenderer.drawText(status, 178 - animTick % (TextRenderer.measure(status) + 125), 239, 0);
            } else {
              TextRenderer.drawText(status, 115, 239, 1);
            }
          } else if (cellStates[row][columnIndex] == -2 && GameState.level < columnIndex) {
            Text status = TextRenderer.textOf(98, description).append(TextRenderer.textOf(859, (Text) null))
                .append(new Text("").append(columnIndex + 1));
            drawFooterPanel(g, 1);
            TextRenderer.setStyle(Viewport.palette[2]);
            affordable = false;
            g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4);
            if (TextRenderer.measure(status) > 125) {
              TextRenderer.drawText(status, 178 - animTick % (TextRenderer.measure(status) + 125), 239, 0);
            } else {
              TextRenderer.drawText(status, 115, 239, 1);
            }
          } else if (cellStates[row][columnIndex] == -2) {
            drawFooterPanel(g, 1);
            if (1000 > GameState.gold) {
              TextRenderer.setStyle(Viewport.palette[2]);
              affordable = false;
            } else {
              TextRenderer.setStyle(Viewport.palette[1]);
            }
            ImageBank.sprites[13].draw(96, 80, 242, 0);
            TextRenderer.drawText(new Text(new StringBuffer().append("").append(1000).toString()), 100, 239, 0);
            if (3 > GameState.stone) {
              TextRenderer.setStyle(Viewport.palette[2]);
              affordable = false;
            } else {
              TextRenderer.setStyle(Viewport.palette[1]);
            }
            ImageBank.sprites[13].draw(104, 130, 242, 0);
            TextRenderer.drawText(new Text(new StringBuffer().append("").append(3).toString()), 150, 239, 0);
          } else if (cellStates[row][columnIndex] > -1) {
            Text status = TextRenderer.textOf(862, description);
            drawFooterPanel(g, 1);
            TextRenderer.setStyle(Viewport.palette[1]);
            g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4);
            if (TextRenderer.measure(status) > 125) {
              TextRenderer.drawText(status, 178 - animTick % (TextRenderer.measure(status) + 125), 239, 0);
            } else {
              TextRenderer.drawText(status, 115, 239, 1);
            }
          } else {
            Text status = TextRenderer.textOf(861, description);
            drawFooterPanel(g, 1);
            TextRenderer.setStyle(Viewport.palette[1]);
            g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4);
            if (TextRenderer.measure(status) > 125) {
              TextRenderer.drawText(status, 178 - animTick % (TextRenderer.measure(status) + 125), 239, 0);
            } else {
              TextRenderer.drawText(status, 115, 239, 1);
            }
          }
        } else if (cellStates[row][columnIndex] == -3) {
          Text status = TextRenderer.textOf(863, description);
          drawFooterPanel(g, 1);
          TextRenderer.setStyle(Viewport.palette[2]);
          affordable = false;
          g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4);
          if (TextRenderer.measure(status) > 125) {
            TextRenderer.drawText(status, 178 - animTick % (TextRenderer.measure(status) + 125), 239, 0);
          } else {
            TextRenderer.drawText(status, 115, 239, 1);
          }
        } else if (cellStates[row][columnIndex] == -2 && GameState.level < columnIndex + 1) {
          Text status = TextRenderer.textOf(98, description).append(TextRenderer.textOf(859, (Text) null))
              .append(new Text("").append(columnIndex + 2));
          drawFooterPanel(g, 1);
          TextRenderer.setStyle(Viewport.palette[2]);
          affordable = false;
          g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4);
          if (TextRenderer.measure(status) > 125) {
            TextRenderer.drawText(status, 178 - animTick % (TextRenderer.measure(status) + 125), 239, 0);
          } else {
            TextRenderer.drawText(status, 115, 239, 1);
          }
        } else if (cellStates[row][columnIndex] == -2) {
          int goldCost = GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 0);
          drawFooterPanel(g, 1);
          if (goldCost > GameState.gold) {
            TextRenderer.setStyle(Viewport.palette[2]);
            affordable = false;
          } else {
            TextRenderer.setStyle(Viewport.palette[1]);
          }
          ImageBank.sprites[13].draw(96, 80, 242, 0);
          TextRenderer.drawText(new Text(new StringBuffer().append("").append(goldCost).toString()), 100, 239, 0);
          int stoneCost;
          if ((stoneCost = GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 1)) > GameState.stone) {
            TextRenderer.setStyle(Viewport.palette[2]);
            affordable = false;
          } else {
            TextRenderer.setStyle(Viewport.palette[1]);
          }
          ImageBank.sprites[13].draw(104, 130, 242, 0);
          TextRenderer.drawText(new Text(new StringBuffer().append("").append(stoneCost).toString()), 150, 239, 0);
        } else if (cellStates[selectedResearch][columnIndex] > -1) {
          Text status = TextRenderer.textOf(862, description);
          drawFooterPanel(g, 1);
          TextRenderer.setStyle(Viewport.palette[1]);
          g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4);
          if (TextRenderer.measure(status) > 125) {
            TextRenderer.drawText(status, 178 - animTick % (TextRenderer.measure(status) + 125), 239, 0);
          } else {
            TextRenderer.drawText(status, 115, 239, 1);
          }
        } else {
          Text status = TextRenderer.textOf(861, description);
          drawFooterPanel(g, 1);
          TextRenderer.setStyle(Viewport.palette[1]);
          g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4);
          if (TextRenderer.measure(status) > 125) {
            TextRenderer.drawText(status, 178 - animTick % (TextRenderer.measure(status) + 125), 239, 0);
          } else {
            TextRenderer.drawText(status, 115, 239, 1);
          }
        }
        g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
        // The prompt blinks every third tick and is only shown when the row can be started and is
        // affordable.
        if ((GameState.level > columnIndex || GameState.level == columnIndex && scrollStart == 0 && rowIndex == 0)
            && cellStates[row][columnIndex] == -2 && affordable) {
          if (Viewport.tick % 3 == 0) {
            TextRenderer.setStyle(Viewport.palette[2]);
          } else {
            TextRenderer.setStyle(Viewport.palette[1]);
          }
          if (scrollStart == 0 && rowIndex == 0) {
            if (1000 <= GameState.gold && 3 <= GameState.stone) {
              TextRenderer.drawText(TextRenderer.textOf(821, FrameDrawer.scratchText), 115, 350, 1);
            } else {
              TextRenderer.drawText(TextRenderer.textOf(822, FrameDrawer.scratchText), 115, 350, 1);
            }
          } else if (GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 0) <= GameState.gold
              && GameState.unitCost(cellTypes[GameState.cityType][row][columnIndex], 1) <= GameState.stone) {
            TextRenderer.drawText(TextRenderer.textOf(821, FrameDrawer.scratchText), 115, 350, 1);
          } else {
            TextRenderer.drawText(TextRenderer.textOf(822, FrameDrawer.scratchText), 115, 350, 1);
          }
        }
        TextRenderer.setStyle(0);
        drawSoftKey(TextRenderer.textOf(4, Viewport.theme), true, 1, true, true, 0);
        break;
      }
      default:
        break;
    }
    // The right soft key is drawn in every mode.
    drawSoftKey(TextRenderer.textOf(7, FrameDrawer.scratchText), false, 1, true, true, 0);
  }

  /**
   * Switches modes and runs the entry work for the new mode; asking for the current mode does
   * nothing.
   */
  public static void setMode(int newMode, boolean resetCursors) {
    if (mode == newMode) {
      return;
    }
    switch (newMode) {
      case 1:
        inTransition = false;
        GameState.hintStep = 0;
        break;
      case 2:
        savedViewX = Camera.cameraX;
        savedViewY = Camera.cameraY;
        // The key that opened the menu chooses its column. If the second column's bit is off in
        // techMask, the mode falls back to 1.
        if (Input.justPressed(131072) && (techMask & 2) != 0) {
          activeColumn = 0;
          setSubMode(0);
        } else if (Input.justPressed(262144)) {
          if ((techMask & 4) != 0) {
            if (!GameState.locked && GameState.active) {
              pendingFlags |= 4;
            }
            activeColumn = 1;
            setSubMode(0);
          } else {
            newMode = 1;
          }
        }
        // Lists are rebuilt before the cursors are reset so the cursors land on the new entries.
        recalcSlots();
        for (int column = 0; column < 2; column++) {
          if (resetCursors) {
            resetCursor(column);
          }
        }
        subMode = 0;
        inTransition = false;
        break;
      case 3:
        inTransition = false;
        savedSlot = GameState.tier;
        // Tier 0 is lifted to 1 so the picker starts on a valid option.
        if (GameState.tier == 0) {
          GameState.tier = 1;
        }
        break;
      case 4:
        Cursor.visible = false;
        Cursor.selStart = -1;
        Cursor.selEnd = -1;
        Cursor.selTarget = -1;
        break;
      case 5:
        Cursor.visible = false;
        inTransition = true;
        break;
      case 7:
        // Coming back from the detail page keeps the list position; any other entry starts again
        // at the top.
        if (mode != 8) {
          Cursor.visible = false;
          Cursor.selStart = -1;
          Cursor.selEnd = -1;
          Cursor.selTarget = -1;
          scrollStart = 0;
          columnIndex = 0;
          rowIndex = 0;
          selectedResearch = 0;
        }
        animTick = 0;
        break;
      default:
        break;
    }
    mode = newMode;
  }

  /**
   * Makes an item available in a column and rebuilds the lists.
   */
  public static void setSlotBit(int column, int bit) {
    slotMasks[column] |= 1 << bit;
    recalcSlots();
  }

  /**
   * Removes an item and resets both cursors, because the entries after it shift up one place.
   */
  public static void clearSlotBit(int column, int bit) {
    slotMasks[column] &= ~(1 << bit);
    recalcSlots();
    for (int i = 0; i < 2; i++) {
      resetCursor(i);
    }
  }

  /**
   * Rebuilds each column's list from researchTable, keeping entries whose bit is set in slotMasks.
   * Column 0 entries from the first three indices are stored without their +17 offset, entries
   * above the level are stored as id + 50, and column 1 cooldowns are then synced to the new list.
   */
  public static void recalcSlots() {
    ownedCount = 0;
    for (int column = 0; column < 2; column++) {
      byte[] items = slotItems[column];
      int mask = slotMasks[column];
      int count = 0;
      int index = 0;
      byte limit = slotLimits[(column << 1) + GameState.cityType];
      while (index < limit) {
        int item = researchTable[column][GameState.cityType][index];
        // Example: for column 0, index 1 with researchTable value 1 is looked up as bit 18; if
        // that bit is set, 1 is stored and ownedCount grows.
        if (column == 0 && index < 3) {
          item += 17;
        }
        if ((mask & 1 << item) != 0) {
          int requiredLevel = 0;
          switch (column) {
            case 0:
              if (index < 3) {
                requiredLevel = 0;
                break;
              }
              // Later column 0 entries take their required level from timeCost(item, 24), and a
              // result of exactly 3 leaves the entry out of the list.
              requiredLevel = GameState.timeCost(item, 24);
              break;
            default:
              break;
          }
          if (requiredLevel == 3) {
            index++;
            continue;
          }
          boolean unlocked = true;
          if (GameState.level < requiredLevel) {
            unlocked = false;
          }
          if (unlocked) {
            if (column == 0 && item >= 17) {
              items[count++] = (byte) (item - 17);
              ownedCount++;
            } else {
              items[count++] = (byte) item;
            }
          } else {
            // locked entries are stored with an offset of 50
            items[count++] = (byte) (item + 50);
          }
        }
        index++;
      }
      slotCounts[column] = (byte) count;
      if (column == 1) {
        // An item that is missing or locked gets -1. One that has just become available starts a
        // full cooldown of 14 × rateOf(type, 0); one already counting keeps its value.
        for (int type = 0; type < 16; type++) {
          int found = -1;
          for (int k = 0; k < count; k++) {
            if (type == items[k] || type == items[k] + 50) {
              found = k;
            }
          }
          if (found == -1) {
            cooldownTable[type] = -1;
          } else if (items[found] >= 50) {
            cooldownTable[type] = -1;
          } else if (cooldownTable[type] == -1) {
            cooldownTable[type] = 14 * GameState.rateOf(type, 0);
          }
        }
      }
    }
  }

  /**
   * Moving forward from -1 selects entry 0 in a column with entries, and leaves -1 in an empty
   * one, because moveCursor returns early.
   */
  private static void resetCursor(int column) {
    selectedSlot[column] = -1;
    viewTop[column] = 0;
    moveCursor(column, 1);
  }

  /**
   * Wraps the selection at both ends and scrolls viewTop so the selection stays visible. With 5
   * entries and 3 visible rows, −1 from 0 selects 4 and viewTop becomes 4 − 3 + 1 = 2.
   */
  private static void moveCursor(int column, int delta) {
    byte current = selectedSlot[column];
    int next = current + delta;
    if (slotCounts[column] == 0) {
      return;
    }
    if (next < 0) {
      next = slotCounts[column] - 1;
    } else if (next >= slotCounts[column]) {
      next = 0;
    }
    if (next < viewTop[column]) {
      viewTop[column] = (byte) next;
    } else if (next >= viewTop[column] + Viewport.visibleRows) {
      viewTop[column] = (byte) (next - Viewport.visibleRows + 1);
    }
    selectedSlot[column] = (byte) next;
  }

  /**
   * Wraps between the two columns in either direction.
   */
  private static void switchColumn(int delta) {
    int current = activeColumn;
    int next;
    if ((next = current + delta) < 0) {
      next = 1;
    }
    if (next >= 2) {
      next = 0;
    }
    activeColumn = next;
  }

  /**
   * Draws a framed title box whose width is the title width clamped to 80..125 pixels, filled with
   * 17-pixel tiles, edged with 6-pixel pieces and finished with corners, then fills the list band
   * from y 40 to 225 in a colour chosen by city type.
   */
  private static void drawTitlePanel(Painter g, Text title) {
    TextRenderer.setStyle(Viewport.palette[1]);
    TextRenderer.setStyle(-4);
    ImageBank.sprites[13].draw(138, 0, 4, 0);
    int measured;
    int width = (measured = TextRenderer.measure(title) > 125 ? 125 : TextRenderer.measure(title)) < 80 ? 80 : measured;
    Screens.wrapBuffer = TextRenderer.wrapText(title, Screens.wrapBuffer, width, (short) 124);
    g.setClip(32, 9, width + 4, TextRenderer.lineHeight() * Screens.wrapBuffer[0] + 4);
    for (int col = 0; col < (width + 4) / 17 + 1; col++) {
      for (int row = 0; row < (TextRenderer.lineHeight() * Screens.wrapBuffer[0] + 4) / 17 + 1; row++) {
        ImageBank.sprites[13].draw(137, 32 + col * 17, 9 + row * 17, 0);
      }
    }
    g.setClip(32, 7, width + 4, TextRenderer.lineHeight() * Screens.wrapBuffer[0] + 4 + 4);
    for (int col = -1; col < (width + 4) / 6 + 2; col++) {
      ImageBank.sprites[13].draw(142, 32 + col * 6, 7, 0);
      ImageBank.sprites[13].draw(142, 32 + col * 6, 9 + (TextRenderer.lineHeight() * Screens.wrapBuffer[0] + 4) + 2, 2);
    }
    g.setClip(30, 9, width + 4 + 4, TextRenderer.lineHeight() * Screens.wrapBuffer[0] + 4);
    for (int row = -1; row < (TextRenderer.lineHeight() * Screens.wrapBuffer[0] + 4) / 6 + 2; row++) {
      ImageBank.sprites[13].draw(142, 30, 9 + row * 6, 7);
      ImageBank.sprites[13].draw(142, 32 + (width + 4) + 2, 9 + row * 6, 4);
    }
    TextRenderer.drawWrapped(title, Screens.wrapBuffer, 1, Screens.wrapBuffer[0], 32 + width / 2 + 2, 8, 1);
    g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
    ImageBank.sprites[13].draw(143, 32, 7, 1);
    ImageBank.sprites[13].draw(143, 30, 9 + (TextRenderer.lineHeight() * Screens.wrapBuffer[0] + 4), 6);
    ImageBank.sprites[13].draw(143, width + 32 + 4, 7, 0);
    ImageBank.sprites[13].draw(143, width + 32 + 4, 9 + (TextRenderer.lineHeight() * Screens.wrapBuffer[0] + 4) + 2, 2);
    g.setClip(0, 40, Viewport.screenWidth, 185);
    if (GameState.cityType == 1) {
      g.setColor(5047810);
    } else {
      g.setColor(267849);
    }
    g.fillRect(0, 40, Viewport.screenWidth, 185);
    g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
    for (int col = -1; col < (Viewport.screenWidth + 4) / 6 + 2; col++) {
      ImageBank.sprites[13].draw(142, col * 6, 38, 0);
      ImageBank.sprites[13].draw(142, col * 6, 227, 2);
    }
    TextRenderer.setStyle(0);
  }

  /**
   * Draws the fixed framed footer box at x 53..182 from y 240, one text line tall, with the same
   * pieces as drawTitlePanel.
   */
  private static void drawFooterPanel(Painter g, int lines) {
    TextRenderer.setStyle(Viewport.palette[1]);
    g.setClip(53, 240, 129, TextRenderer.lineHeight() + 4 + 0 * TextRenderer.lineHeight());
    for (int col = 0; col < 8; col++) {
      for (int row = 0; row < (TextRenderer.lineHeight() + 4 + 0 * TextRenderer.lineHeight()) / 17 + 1; row++) {
        ImageBank.sprites[13].draw(137, 53 + col * 17, 240 + row * 17, 0);
      }
    }
    g.setClip(53, 238, 129, TextRenderer.lineHeight() + 4 + 4 + 0 * TextRenderer.lineHeight());
    for (int col = -1; col < 23; col++) {
      ImageBank.sprites[13].draw(142, 53 + col * 6, 238, 0);
      ImageBank.sprites[13].draw(142, 53 + col * 6, 240 + (TextRenderer.lineHeight() + 4 + 0 * TextRenderer.lineHeight()) + 2, 2);
    }
    g.setClip(51, 240, 133, TextRenderer.lineHeight() + 4 + 0 * TextRenderer.lineHeight());
    for (int row = -1; row < (TextRenderer.lineHeight() + 4 + 0 * TextRenderer.lineHeight()) / 6 + 2; row++) {
      ImageBank.sprites[13].draw(142, 51, 240 + row * 6, 7);
      ImageBank.sprites[13].draw(142, 184, 240 + row * 6, 4);
    }
    g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
    ImageBank.sprites[13].draw(143, 53, 238, 1);
    ImageBank.sprites[13].draw(143, 51, 240 + (TextRenderer.lineHeight() + 4 + 0 * TextRenderer.lineHeight()), 6);
    ImageBank.sprites[13].draw(143, 182, 238, 0);
    ImageBank.sprites[13].draw(143, 182, 240 + (TextRenderer.lineHeight() + 4 + 0 * TextRenderer.lineHeight()) + 2, 2);
    g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
  }

  /**
   * Advances the 8-step blink counter shared with drawMinimap.
   */
  private static void advanceFrame() {
    frameCounter = ++frameCounter % 8;
    refreshFlag = 1;
  }

  /**
   * Scales entity positions into a 63 × 44 map at (2, 4). A posX of 300 on a 600-wide map lands at
   * x 33.
   */
  private static void drawMinimap(Painter g) {
    ImageSprite shared = ImageBank.sprites[13];
    shared.draw(0, 0, 0, 0);
    g.setClip(2, 4, 63, 44);
    int friendlyColor = 65280;
    int enemyColor = 16711680;
    // Slots 0 to 39 hold villagers, 40 to 69 structures and 70 to 242 entities of kind 13; each
    // range is cast to its type.
    for (int slot = 0; slot < 40; slot++) {
      Villager villager;
      if (GameState.slotState[slot] == 1 && (villager = (Villager) GameState.slots[slot]).health > 0 && (villager.flags & 0x10) == 0
          && (!Viewport.showAll || villager.team == 0 || villager.selected)) {
        int x = 2 + villager.posX * 63 / TileMap.mapWidth;
        int y = 4 + villager.posY * 44 / TileMap.mapHeight;
        if (villager.team == 0) {
          if (villager.highlighted) {
            g.setColor(65280);
          } else {
            g.setColor(friendlyColor);
          }
          // A team-0 villager with timer ≥ 0 is counted down here, so that countdown only advances
          // while the minimap is painted, and its spin grows by 2 or 3 per frame modulo 24.
          if (villager.timer >= 0) {
            villager.timer--;
            villager.spin += 2 + (frameCounter & 1);
            villager.spin %= 24;
            if (villager.posX > Camera.cameraX && villager.posX < Camera.cameraX + Viewport.viewWidth && villager.posY > Camera.cameraY
                && villager.posY < Camera.cameraY + Viewport.viewHeight) {
              villager.drawn = true;
            }
            if (!villager.drawn) {
              // pulsing rings point out an off-screen unit
              g.setColor(friendlyColor);
              // Draws four nested broken squares growing by spin each step, with bars thickening
              // by 2 per ring.
              int ring = 0;
              int size = villager.spin;
              int thickness = 2;
              while (ring < 4) {
                int half = size / 2;
                for (int k = 0; k < thickness * villager.spin / 24; k++) {
                  g.drawLine(x - half / 2, y - half + k, x + half / 2, y - half + k);
                  g.drawLine(x - half / 2, y + half + k, x + half / 2, y + half + k);
                  g.drawLine(x - half + k, y - half / 2, x - half + k, y + half / 2);
                  g.drawLine(x + half + k, y - half / 2, x + half + k, y + half / 2);
                }
                ring++;
                size += villager.spin;
                thickness += 2;
              }
            }
            if (frameCounter < 4) {
              g.setColor(65280);
            } else {
              g.setColor(friendlyColor);
            }
          }
          // When the countdown ends, the animation state is cleared for its next use.
          if (villager.timer == -1) {
            villager.spin = 0;
            villager.drawn = false;
          }
        } else if (villager.team == 1) {
          g.setColor(enemyColor);
        } else {
          g.setColor(10526880);
        }
        g.fillRect(x - 1, y - 1, 2, 2);
      }
    }
    for (int slot = 40; slot < 70; slot++) {
      Structure structure;
      if (GameState.slotState[slot] == 1 && (structure = (Structure) GameState.slots[slot]).hp > 0 && (structure.flags & 0x10) == 0
          && (!Viewport.showAll || structure.team == 0 || structure.drawnFlag)) {
        int x = 2 + structure.posX * 63 / TileMap.mapWidth;
        int y = 4 + structure.posY * 44 / TileMap.mapHeight;
        if (structure.team == 0) {
          g.setColor(friendlyColor);
          if (structure.buildTimer >= 0) {
            structure.buildTimer--;
            structure.spin += frameCounter % 2;
            structure.spin %= 24;
            if (structure.posX > Camera.cameraX && structure.posX < Camera.cameraX + Viewport.viewWidth
                && structure.posY > Camera.cameraY && structure.posY < Camera.cameraY + Viewport.viewHeight) {
              structure.drawn = true;
            }
            if (!structure.drawn) {
              int ring = 0;
              int size = structure.spin;
              while (ring < 4) {
                int half = size / 2;
                g.drawLine(x - half / 2, y - half, x + half / 2, y - half);
                g.drawLine(x - half / 2, y + half, x + half / 2, y + half);
                g.drawLine(x - half, y - half / 2, x - half, y + half / 2);
                g.drawLine(x + half, y - half / 2, x + half, y + half / 2);
                ring++;
                size += structure.spin;
              }
            }
            if (frameCounter < 4) {
              g.setColor(65280);
            } else {
              g.setColor(friendlyColor);
            }
          }
          if (structure.buildTimer == -1) {
            structure.spin = 0;
            structure.drawn = false;
          }
        } else if (structure.team == 1) {
          g.setColor(enemyColor);
        } else {
          g.setColor(10526880);
        }
        g.fillRect(x - 1, y - 1, 2, 2);
      }
    }
    for (int slot = 70; slot < 243; slot++) {
      if (GameState.slotState[slot] == 1 && GameState.slots[slot].kind == 13
          && (GameState.slots[slot].stats[0] == 0 || GameState.slots[slot].stats[0] == 3 || GameState.slots[slot].stats[0] == 2)
          && (GameState.slots[slot].stats[0] != 2 || GameState.slots[slot].stats[3] > 0)) {
        Entity cell = GameState.slots[slot];
        int x = 2 + cell.posX * 63 / TileMap.mapWidth;
        int y = 4 + cell.posY * 44 / TileMap.mapHeight;
        g.setColor(10526880);
        // Kind 13 entities are coloured by occupancy, then by stats[1].
        if (!GameState.isOccupied(GameState.slots[slot].posX, GameState.slots[slot].posY)) {
          g.setColor(8947848);
        } else if (GameState.slots[slot].stats[1] == 0) {
          g.setColor(65280);
        } else if (GameState.slots[slot].stats[1] == 1) {
          g.setColor(16711680);
        }
        g.fillRect(x - 2, y - 2, 4, 4);
      }
    }
    g.setColor(65280);
    // Outlines the camera's view at the same scale as the markers.
    g.drawRect(2 + Camera.cameraX * 63 / TileMap.mapWidth, 4 + Camera.cameraY * 44 / TileMap.mapHeight,
        Viewport.viewWidth * 63 / TileMap.mapWidth - 1, Viewport.viewHeight * 44 / TileMap.mapHeight);
    g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
  }

  /**
   * Tiles the top bar from the right in 44-pixel pieces and draws gold and stone near the centre,
   * plus reserveCount / 14 while it is positive.
   */
  private static void drawTopBar() {
    ImageSprite shared = ImageBank.sprites[13];
    int count = (Viewport.screenWidth - 63) / 44;
    int right = Viewport.screenWidth + 22;
    for (int k = 1; k <= count; k++) {
      shared.draw(1, right - k * 44, -3, 0);
    }
    shared.draw(1, 93, -3, 0);
    shared.draw(96, (Viewport.screenWidth >> 1) - 12, 2, 0);
    TextRenderer.setStyle(Viewport.palette[1]);
    TextRenderer.drawText(new Text(new StringBuffer().append("").append(GameState.gold).toString()), (Viewport.screenWidth >> 1) + 10, -1, 0);
    shared.draw(104, (Viewport.screenWidth >> 1) - 12, 12, 0);
    TextRenderer.setStyle(Viewport.palette[1]);
    TextRenderer.drawText(new Text(new StringBuffer().append("").append(GameState.stone).toString()), (Viewport.screenWidth >> 1) + 10, 9, 0);
    if (reserveCount > 0) {
      FrameDrawer.drawStat(reserveCount / 14, (Viewport.screenWidth >> 1) - 28, 28, 0);
    }
  }

  /**
   * Draws the food bar, and outside touch mode the wood bar; a bar at its cap blinks on every
   * third tick.
   */
  private static void drawBottomBar() {
    ImageSprite shared = ImageBank.sprites[13];
    Text separator;
    (separator = new Text(64, 1)).set("/");
    shared.draw(2, Viewport.screenWidth - 1, 3, 0);
    if (GameState.food + GameState.foodBonus >= GameState.foodCap && Viewport.tick % 3 == 0) {
      TextRenderer.setStyle(Viewport.palette[2]);
    }
    FrameDrawer.drawBar(GameState.food, GameState.foodCap, separator, Viewport.screenWidth - 3, 2, 8);
    if (GameState.food + GameState.foodBonus >= GameState.foodCap && Viewport.tick % 3 == 0) {
      TextRenderer.setStyle(Viewport.palette[1]);
    }
    if (!Screens.touchMode) {
      if (GameState.wood >= GameState.woodCap && Viewport.tick % 3 == 0) {
        TextRenderer.setStyle(Viewport.palette[2]);
      }
      FrameDrawer.drawBar(GameState.wood, GameState.woodCap, separator, Viewport.screenWidth - 3, 11, 8);
      if (GameState.wood >= GameState.woodCap && Viewport.tick % 3 == 0) {
        TextRenderer.setStyle(Viewport.palette[1]);
      }
    }
    if (GameState.topBarFlag[0] == null) {
      return;
    }
    int icon;
    // The status icon depends on pending requests, the holder's left side and touch mode, and is
    // taken from the city type's sprite bank.
    if (GameState.pendingTotal > 0) {
      if (GameState.topBarFlag[0].hasLeftSide) {
        icon = 81;
      } else if (Screens.touchMode) {
        icon = 80;
      } else {
        icon = 87;
      }
    } else if (GameState.topBarFlag[0].hasLeftSide) {
      icon = 79;
    } else if (Screens.touchMode) {
      icon = 78;
    } else {
      icon = 86;
    }
    if (GameState.cityType == 0) {
      ImageBank.sprites[21].draw(icon, 0, 55, 0);
    } else {
      ImageBank.sprites[24].draw(icon, 0, 55, 0);
    }
    if (GameState.pendingTotal > 0) {
      TextRenderer.drawText(new Text("").append(GameState.pendingTotal), 30, 59, 0);
    }
    if (GameState.pendingRequests[0] > 0) {
      ImageBank.sprites[24].draw(82, 0, 85, 0);
    }
  }

  /**
   * A pinned toast replaces any earlier pinned one. Others go into the two-slot ring, where a
   * third toast overwrites the oldest: after writes to slots 0 and 1, the next goes back to slot
   * 0.
   */
  public static void queueToast(int text, int extraText, int duration, boolean pinned) {
    if (pinned) {
      pinnedX = text;
      pinnedY = extraText;
      pinnedDelay = duration;
      return;
    }
    if (++queueHead >= 2) {
      queueHead = 0;
    }
    queue[queueHead * 3] = duration;
    queue[queueHead * 3 + 2] = extraText;
    queue[queueHead * 3 + 1] = text;
  }

  /**
   * A negative second index means the label is just the first text.
   */
  private static Text buildLabel(int first, int second) {
    Text label = TextRenderer.textOf(first, (Text) null);
    if (second >= 0) {
      label = label.join(TextRenderer.textOf(second, (Text) null));
    }
    return label;
  }

  private static void drawTooltip(Painter g) {
    // Shown while a toast is live and topBarFlag[0] exists, or while the game is active outside
    // mode 2's browse state, where text 69 replaces the toast.
    if (GameState.topBarFlag[0] != null && tooltipText != null && tooltipTimer > 0 || GameState.active && (mode != 2 || subMode != 0)) {
      if (GameState.active && (mode != 2 || subMode != 0)) {
        tooltipText = TextRenderer.textOf(69, tooltipText);
      }
      // The text wraps to the screen width minus 58 pixels and starts at x 30, or at x 44 while
      // requests are pending; more than one line widens the background to the screen.
      popupHeight = 30;
      popupWidth = TextRenderer.measure(tooltipText) + 6;
      popupPanelWidth = 0;
      short[] lines;
      popupPanelWidth = (lines = TextRenderer.wrapText(tooltipText, null, Viewport.screenWidth - popupHeight - 28, (short) 124))[0]
          * TextRenderer.lineHeight();
      if (GameState.pendingTotal > 0) {
        popupHeight += 14;
      }
      ImageBank.sprites[13].draw(103, popupHeight, 59, 4);
      if (lines[0] > 1) {
        popupWidth = Viewport.screenWidth - 30 + 2;
      }
      g.setColor(267849);
      g.fillRect(popupHeight - 2, 59, popupWidth + 6, popupPanelWidth + 4);
      TextRenderer.drawWrapped(tooltipText, lines, 1, lines[0], popupHeight, 59, 20);
      return;
    }
  }

  /**
   * Switches mode 2's sub-state. Leaving placement resets the camera mode and leaving the tier
   * picker moves the camera back to the saved view.
   */
  public static void setSubMode(int newSubMode) {
    if (subMode == newSubMode) {
      return;
    }
    if (subMode == 2) {
      Camera.setCameraMode(0);
    } else if (subMode == 1) {
      Camera.moveTo(savedViewX, savedViewY);
    }
    switch (newSubMode) {
      case 0:
        recalcSlots();
        break;
      case 1:
        // Entry into the tier picker is refused when timeCost exceeds gold. The camera has already
        // been restored by then, and subMode keeps its old value.
        if (GameState.timeCost(slotItems[activeColumn][selectedSlot[activeColumn]], 10) > GameState.gold) {
          return;
        }
        repeatTicks = 14;
        break;
      case 2:
        // Placement starts with the cursor at the view centre and loads the item's footprint and
        // cell offsets for canPlace().
        Cursor.x = Camera.cameraX + (Viewport.viewWidth >> 1);
        Cursor.y = Camera.cameraY + (Viewport.viewHeight >> 1);
        Camera.setCameraMode(2);
        cachedRow = GameState.rowBytes(0 + pendingItem);
        mapOffsetX = GameState.rowStat(0 + pendingItem, 0);
        mapOffsetY = GameState.rowStat(0 + pendingItem, 1);
        viewCols = GameState.rowStat(0 + pendingItem, 2);
        viewRows = GameState.rowStat(0 + pendingItem, 3);
        break;
      default:
        break;
    }
    subMode = newSubMode;
  }

  /**
   * For items 0 to 7, radius r = costOf(item, 10) × 3 / 4, drawn as a circle 2.5 r wide around the
   * centre. A costOf of 40 gives r 30, an offset of 37 and a width of 75.
   */
  public static void drawRange(Painter g, int item, int centerX, int centerY) {
    if (item == 0 || item == 3 || item == 6 || item == 2 || item == 1 || item == 4 || item == 5 || item == 7) {
      int radius = GameState.costOf(item, 10) * 3 >> 2;
      g.setColor(65280);
      g.drawOval(centerX - (radius + (radius >> 2)), centerY - (radius + (radius >> 2)), (radius >> 1) + (radius << 1),
          (radius >> 1) + (radius << 1));
    }
  }

  /**
   * Draws the tab strip, then the highlighted tab of the given column.
   */
  private static void drawColumnTabs(int column) {
    ImageSprite shared;
    (shared = ImageBank.sprites[13]).draw(8, Viewport.hudX, 40, 0);
    shared.draw(column + 9, Viewport.hudX, 40, 0);
  }

  /**
   * Draws visible entries at columnX and the selected one separately at rightColumnX. Locked
   * entries are clipped and covered with an overlay, unit entries show progress and stock, and
   * column 1 entries show cooldown bars.
   */
  private static void drawSlotColumn(Painter g, int column, boolean showArrows) {
    ImageSprite shared = ImageBank.sprites[13];
    ImageSprite icons;
    if (GameState.cityType == 0) {
      (icons = ImageBank.sprites[21]).setTint(0);
    } else {
      icons = ImageBank.sprites[24];
    }
    byte selected = selectedSlot[column];
    byte top = viewTop[column];
    byte[] items = slotItems[column];
    byte count = slotCounts[column];
    int unitBase = GameState.cityType == 0 ? 15 : 10;
    int buildingBase = GameState.cityType == 0 ? 83 : 80;
    int y = 75;
    int iconOffset = 0;
    for (int slot = top; slot < top + Viewport.visibleRows; slot++) {
      if (slot < count) {
        int item = items[slot] < 50 ? (int) items[slot] : items[slot] - 50;
        if (column == 0) {
          if (slot < ownedCount) {
            iconOffset = 16;
          } else {
            iconOffset = 1;
          }
          if (GameState.cityType == 0) {
            icons = ImageBank.sprites[21];
          } else {
            icons = ImageBank.sprites[24];
          }
        } else if (column == 1) {
          iconOffset = 0;
          if (GameState.cityType == 0) {
            icons = ImageBank.sprites[21];
          } else {
            icons = ImageBank.sprites[24];
            // Column 1 icons for city type 1 start 8 frames earlier, so the id is moved back by 8.
            item -= 8;
          }
        }
        if (slot != selected) {
          if (items[slot] >= 50) {
            g.setClip(Viewport.columnX - 14, y - 19, 28, 38);
            icons.draw(unitBase + iconOffset + item - 1, Viewport.columnX, y, 0);
            if (GameState.stockTable[0][item] > 0) {
              Text stock = new Text("");
              TextRenderer.drawText(stock.append(GameState.stockTable[0][item]), Viewport.columnX - 14 - 3, y, 8);
            }
            FrameDrawer.drawIcon(g, Viewport.columnX - 14, y - 19, 28, 38);
          } else {
            byte unitType = 0;
            int progress = -1;
            int barLength = 0;
            if (column == 0 && item < 17 && slot >= ownedCount) {
              unitType = slotItems[activeColumn][slot];
              progress = GameState.costs[0][unitType];
            }
            if (progress != -1 && column == 0 && slot >= ownedCount) {
              int total;
              // The progress bar is the completed share of 28 pixels. A total of 100 with 25
              // remaining gives 21.
              barLength = ((total = GameState.timeCost(unitType, 10)) - GameState.costs[0][unitType]) * 28 / total;
            }
            if (column == 1) {
              int total;
              // The cooldown bar uses the same share, with a total of 14 × rateOf.
              int cooldownLength = ((total = GameState.rateOf(slotItems[activeColumn][slot], 0) * 14)
                  - cooldownTable[slotItems[activeColumn][slot]]) * 28 / total;
              icons.draw(iconOffset + item, Viewport.columnX, y, 0);
              if (cooldownLength > 0) {
                FrameDrawer.drawIcon(g, 8 + Viewport.rightColumnX - 14, y - 19, cooldownLength, 38);
              }
            } else if (column == 0) {
              if (slot < ownedCount) {
                if (!GameState.locked && GameState.active) {
                  if (GameState.helpShown && item == 0) {
                    if (lowCost) {
                      icons.draw(buildingBase + item, Viewport.columnX, y, 0);
                    }
                  } else {
                    icons.draw(buildingBase + item, Viewport.columnX, y, 0);
                  }
                } else {
                  icons.draw(buildingBase + item, Viewport.columnX, y, 0);
                }
              } else {
                icons.draw(unitBase + iconOffset + item - 1, Viewport.columnX, y, 0);
                if (barLength > 0) {
                  FrameDrawer.drawIcon(g, 8 + Viewport.rightColumnX - 14, y - 19, barLength, 38);
                }
                if (GameState.stockTable[0][item] > 0) {
                  Text stock = new Text("");
                  TextRenderer.drawText(stock.append(GameState.stockTable[0][item]), Viewport.columnX - 14 - 3, y, 8);
                }
              }
            }
          }
        }
      }
      y += 32;
    }
    if (selected != -1) {
      int item = items[selected] < 50 ? (int) items[selected] : items[selected] - 50;
      if (column == 0) {
        if (selected < ownedCount) {
          iconOffset = 16;
        } else {
          iconOffset = 1;
        }
        if (GameState.cityType == 0) {
          icons = ImageBank.sprites[21];
        } else {
          icons = ImageBank.sprites[24];
        }
      } else if (column == 1) {
        iconOffset = 0;
        if (GameState.cityType == 0) {
          icons = ImageBank.sprites[21];
        } else {
          icons = ImageBank.sprites[24];
          item -= 8;
        }
      }
      int rowY = 75 + (selected - top << 5);
      if (items[selected] >= 50) {
        g.setClip(Viewport.rightColumnX - 14, rowY - 19, 28, 38);
        icons.draw(unitBase + iconOffset + item - 1, Viewport.rightColumnX, rowY, 0);
        if (GameState.stockTable[0][item] > 0) {
          Text stock = new Text("");
          TextRenderer.drawText(stock.append(GameState.stockTable[0][item]), Viewport.columnX - 14 - 3, rowY, 8);
        }
        FrameDrawer.drawIcon(g, Viewport.rightColumnX - 14, rowY - 19, 28, 38);
      } else {
        byte unitType = 0;
        int progress = -1;
        int barLength = 0;
        if (column == 0 && selected >= ownedCount) {
          unitType = slotItems[activeColumn][selected];
          progress = GameState.costs[0][unitType];
        }
        if (progress != -1 && column == 0 && selected >= ownedCount) {
          int total;
          barLength = ((total = GameState.timeCost(unitType, 10)) - GameState.costs[0][unitType]) * 28 / total;
        }
        if (column == 1) {
          int total;
          int cooldownLength = ((total = GameState.rateOf(slotItems[activeColumn][selected], 0) * 14)
              - cooldownTable[slotItems[activeColumn][selected]]) * 28 / total;
          icons.draw(iconOffset + item, Viewport.rightColumnX, rowY, 0);
          if (cooldownLength > 0) {
            FrameDrawer.drawIcon(g, Viewport.rightColumnX - 14, rowY - 19, cooldownLength, 38);
          }
        } else if (column == 0) {
          if (selected < ownedCount) {
            if (!GameState.locked && GameState.active) {
              if (GameState.helpShown && item == 0) {
                if (lowCost) {
                  icons.draw(buildingBase + item, Viewport.rightColumnX, rowY, 0);
                }
              } else {
                icons.draw(buildingBase + item, Viewport.rightColumnX, rowY, 0);
              }
            } else {
              icons.draw(buildingBase + item, Viewport.rightColumnX, rowY, 0);
            }
          } else {
            icons.draw(unitBase + iconOffset + item - 1, Viewport.rightColumnX, rowY, 0);
            if (barLength > 0) {
              FrameDrawer.drawIcon(g, Viewport.rightColumnX - 14, rowY - 19, barLength, 38);
            }
            if (GameState.stockTable[0][item] > 0) {
              TextRenderer.drawText(new Text("").append(GameState.stockTable[0][item]), Viewport.columnX - 14 - 3, rowY, 8);
            }
          }
        }
      }
    }
    if (showArrows) {
      shared.draw(13, Viewport.colX, 59, 0);
      shared.draw(14, Viewport.colX, Viewport.rowY, 0);
    }
  }

  /**
   * Draws a header, then three options 19 pixels apart; the current option gets an outline as wide
   * as text 873 plus half a line. withButton adds a button sprite and uses title text 9 instead of
   * 912.
   */
  private static void drawTierPicker(int x, int y, int tier, Painter g, boolean withButton) {
    ImageSprite shared = ImageBank.sprites[13];
    int titleText = 912;
    if (withButton) {
      shared.draw(160, x + 53, y + 15 + 3, 0);
      titleText = 9;
    }
    shared.draw(156, x, y, 0);
    TextRenderer.setStyle(Viewport.palette[1]);
    TextRenderer.drawText(TextRenderer.textOf(titleText, FrameDrawer.scratchText), x + 26, y, 1);
    y += 15;
    shared.draw(158, x, y, 0);
    shared.draw(157, x, y + 76 - 3, 0);
    int highlightWidth = TextRenderer.measure(TextRenderer.textOf(873, FrameDrawer.scratchText)) + (TextRenderer.lineHeight() >> 1);
    for (int option = 1; option < 4; option++) {
      shared.draw(159, x, y + 19, 0);
      if (option == tier) {
        g.setColor(16777215);
        TextRenderer.setStyle(Viewport.palette[1]);
        g.drawRect(x + 26 - (highlightWidth >> 1), y + 6 + (TextRenderer.lineHeight() >> 1) - 5, highlightWidth,
            TextRenderer.lineHeight() - 3);
      } else if (GameState.cityType == 1) {
        TextRenderer.setStyle(Viewport.palette[2]);
      } else {
        TextRenderer.setStyle(Viewport.palette[3]);
      }
      TextRenderer.drawText(TextRenderer.textOf(option + 873 - 1, FrameDrawer.scratchText), x + 26, y + 6, 1);
      y += 19;
    }
  }

  /**
   * Draws a red guide at the cursor for the pending aimed action, sized from fixed values or
   * rateOf per type; nothing is drawn while the cursor is in state 2.
   */
  private static void drawTargetPreview(Painter g, int sub) {
    Cursor.poll();
    if (Cursor.state() == 2) {
      return;
    }
    if (sub == 3) {
      switch (lastTargetType) {
        case 0:
          g.setColor(16711680);
          g.drawOval(0 + Cursor.x - Camera.cameraX - 60, Viewport.offsetY + Cursor.y - Camera.cameraY - 60, 120, 120);
          return;
        case 2: {
          g.setColor(16711680);
          int radius = GameState.rateOf(2, 4) * 3 >> 2;
          g.drawOval(0 + Cursor.x - Camera.cameraX - radius, Viewport.offsetY + Cursor.y - Camera.cameraY - radius, radius << 1,
              radius << 1);
          return;
        }
        case 3:
        case 7: {
          g.setColor(16711680);
          int radius;
          if (lastTargetType == 3) {
            radius = GameState.rateOf(3, 4);
          } else {
            radius = GameState.rateOf(7, 4);
          }
          g.drawOval(0 + Cursor.x - Camera.cameraX - radius, Viewport.offsetY + Cursor.y - Camera.cameraY - radius, radius << 1,
              radius << 1);
          return;
        }
        case 5:
          g.setColor(16711680);
          g.fillRect(0 + Cursor.x - Camera.cameraX, Viewport.offsetY + Cursor.y - Camera.cameraY, 3, 3);
          g.fillRect(0 + Cursor.x - Camera.cameraX - 20, Viewport.offsetY + Cursor.y - Camera.cameraY + 20, 3, 3);
          g.fillRect(0 + Cursor.x - Camera.cameraX + 20, Viewport.offsetY + Cursor.y - Camera.cameraY + 20, 3, 3);
          break;
        default:
          break;
      }
    }
  }

  // true when every footprint cell marked 12 has plain ground (tile 1) all around it
  private static boolean canPlace(int x, int y) {
    // The position is snapped to 6-pixel cells after adding the footprint offsets, the same way
    // paint() places the preview.
    int cellX = (x + mapOffsetX) / 6;
    int cellY = (y + mapOffsetY) / 6;
    int index = 0;
    for (int row = 0; row < viewRows; row++) {
      int col = 0;
      while (col < viewCols) {
        // Only cells marked 12 are tested, and each needs tile 1 in its whole 3 × 3 neighbourhood.
        if (cachedRow[index] == 12) {
          for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
              if (TileMap.tileAt(cellX + col + dx, cellY + row + dy) != 1) {
                return false;
              }
            }
          }
        }
        col++;
        index++;
      }
    }
    return true;
  }

  /**
   * Draws the main view: the tooltip, bars and minimap, the tier name box while its timer runs,
   * the left soft key when another unit can be assigned, and then the side buttons when
   * showButtons is set.
   */
  private static void drawHud(Painter g, boolean showButtons) {
    Text label = null;
    Cursor.poll();
    Entity target;
    if ((target = GameState.entityAt(Cursor.target)) != null) {
      target.refresh();
    }
    drawTooltip(g);
    drawTopBar();
    drawMinimap(g);
    drawBottomBar();
    if (tierLabelTimer > 0) {
      TextRenderer.setStyle(Viewport.palette[1]);
      Text tierText = null;
      switch (tierLabel) {
        case 1:
        case 2:
        case 3:
          tierText = TextRenderer.textOf(72 + tierLabel - 1, FrameDrawer.scratchText);
          break;
        case 4:
          tierText = TextRenderer.textOf(770, FrameDrawer.scratchText);
          break;
        case 5:
          tierText = TextRenderer.textOf(37, FrameDrawer.scratchText);
          break;
        case 6:
          tierText = TextRenderer.textOf(732, FrameDrawer.scratchText);
          break;
        default:
          break;
      }
      // The name box reuses the framed-panel pieces at panelTop, sized to the text width plus 4.
      int width = TextRenderer.measure(tierText);
      g.setClip(3, Updatable.panelTop, width + 4, 14);
      for (int col = 0; col < (width + 4) / 17 + 1; col++) {
        for (int row = 0; row < 1; row++) {
          ImageBank.sprites[13].draw(137, 3 + col * 17, Updatable.panelTop + row * 17, 0);
        }
      }
      g.setClip(3, Updatable.panelTop - 2, width + 4, 18);
      for (int col = -1; col < (width + 4) / 6 + 2; col++) {
        ImageBank.sprites[13].draw(142, 3 + col * 6, Updatable.panelTop - 2, 0);
        ImageBank.sprites[13].draw(142, 3 + col * 6, Updatable.panelTop + 14 + 2, 2);
      }
      g.setClip(1, Updatable.panelTop, width + 4 + 4, 14);
      for (int row = -1; row < 4; row++) {
        ImageBank.sprites[13].draw(142, 1, Updatable.panelTop + row * 6, 7);
        ImageBank.sprites[13].draw(142, 3 + (width + 4) + 2, Updatable.panelTop + row * 6, 4);
      }
      TextRenderer.drawText(tierText, 4, Updatable.panelTop - 1, 0);
      g.setClip(0, 0, Viewport.screenWidth, Viewport.screenHeight);
      ImageBank.sprites[13].draw(143, 3, Updatable.panelTop - 2, 1);
      ImageBank.sprites[13].draw(143, 1, Updatable.panelTop + 14, 6);
      ImageBank.sprites[13].draw(143, width + 3 + 4, Updatable.panelTop - 2, 0);
      ImageBank.sprites[13].draw(143, width + 3 + 4, Updatable.panelTop + 14 + 2, 2);
    }
    TextRenderer.setStyle(Viewport.palette[1]);
    if (hasAvailableUnit() && mode != 3) {
      drawSoftKey(TextRenderer.textOf(9, Viewport.theme), true, 1, true, active, 0);
    }
    // The bottom button centre matches handlePointer's formula; each enabled button moves up by 39
    // pixels.
    int y = Viewport.offsetY + Viewport.viewHeight - 20 - 23;
    int frame = 0;
    ImageSprite buttons;
    if (GameState.cityType == 1) {
      buttons = ImageBank.sprites[52];
    } else {
      buttons = ImageBank.sprites[2];
    }
    if (showButtons) {
      for (int bit = 0; bit < 6; bit++) {
        if ((techMask & 1 << bit) != 0) {
          // Buttons not yet used while unlocked and active get a backing square and a label. The
          // square's colour follows lowCost.
          if (!GameState.locked && GameState.active && (pendingFlags & 1 << bit) == 0) {
            if (lowCost) {
              g.setColor(16777215);
            } else {
              g.setColor(16711680);
            }
            g.fillRect(Viewport.viewWidth - 16 - 1, y - 23, 24, 24);
          }
          buttons.drawAnchored(frame, Viewport.viewWidth - 16, y, 0, 32);
          y -= 39;
          if (!GameState.locked && GameState.active && (pendingFlags & 1 << bit) == 0) {
            if (!GameState.locked) {
              label = TextRenderer.textOf(151 - bit, label);
            } else {
              label = TextRenderer.textOf(Updatable.slotIds[bit], label);
            }
            FrameDrawer.drawIcon(g, Viewport.viewWidth - 16 - TextRenderer.measure(label) - 2, y + 23, TextRenderer.measure(label) + 2, 16);
            TextRenderer.drawText(label, Viewport.viewWidth - 16 - 2, y + 21, 10);
          } else if (pendingDelay > 0) {
            label = TextRenderer.textOf(Updatable.slotIds[bit], label);
            FrameDrawer.drawIcon(g, Viewport.viewWidth - 16 - TextRenderer.measure(label) - 2, y + 23, TextRenderer.measure(label) + 2, 16);
            TextRenderer.drawText(label, Viewport.viewWidth - 16 - 2, y + 21, 10);
          }
        }
        // The frame advances for every bit, so each button keeps its own sprite frame even when
        // buttons before it are hidden.
        frame += 2;
      }
    }
  }

  /**
   * True when a tier other than the current one, among slots 1 to 6, has a unit that can be
   * assigned.
   */
  private static boolean hasAvailableUnit() {
    for (int slot = 1; slot < 7; slot++) {
      Entity unit;
      if (slot != GameState.tier && GameState.unitIndex(slot) != -1 && (unit = GameState.entityAt(GameState.unitIndex(slot))) != null
          && ((Villager) unit).canAssign(true)) {
        return true;
      }
    }
    return false;
  }

  static void beginTransition() {
    inTransition = true;
  }

  static void endTransition() {
    inTransition = false;
  }

  /**
   * Draws black bars popupAlpha pixels tall at the top and bottom of the screen.
   */
  private static void drawPauseBars(Painter g) {
    if (popupAlpha > 0) {
      g.setColor(0);
      g.fillRect(0, 0, Viewport.viewWidth, popupAlpha);
      g.fillRect(0, Viewport.screenHeight - popupAlpha, Viewport.viewWidth, popupAlpha);
    }
  }

  /**
   * Draws a soft key label, framed by start, middle and end pieces when framed is set. The frame
   * grows by 7 pixels per piece until it fits: a label 45 pixels wide takes spans 33, 40 and 47,
   * so 3 middle pieces. Nothing is drawn on screen 6.
   */
  static void drawSoftKey(Text label, boolean left, int style, boolean framed, boolean highlighted, int tint) {
    if (Viewport.currentScreen == 6) {
      return;
    }
    TextRenderer.setStyle(Viewport.palette[1]);
    boolean onLeft = left;
    if (framed) {
      TextRenderer.setStyle(0);
      int width = TextRenderer.measure(label);
      int segments = 1;
      int span = 33;
      while (width + 1 > span) {
        span += 7;
        segments++;
      }
      ImageSprite shared = ImageBank.sprites[13];
      if (onLeft) {
        int startPiece = 45;
        int endPiece = 47;
        int midPiece = 46;
        // Highlighted and plain keys use different piece sets.
        if (!highlighted) {
          startPiece = 48;
          endPiece = 50;
          midPiece = 49;
        }
        int x = 0;
        int bottom = Viewport.screenHeight;
        shared.drawAnchored(startPiece, 0, bottom, 0, 32);
        x += 18;
        for (int k = 0; k < segments; k++) {
          shared.drawAnchored(midPiece, x, bottom, 0, 32);
          x += 7;
        }
        shared.drawAnchored(endPiece, x, bottom, 0, 32);
        TextRenderer.drawText(label, 1, Viewport.screenHeight, 36);
        return;
      }
      int startPiece = 53;
      int endPiece = 51;
      int midPiece = 52;
      if (!highlighted) {
        startPiece = 56;
        endPiece = 54;
        midPiece = 55;
      }
      int x = Viewport.screenWidth - 18;
      int bottom = Viewport.screenHeight;
      shared.drawAnchored(startPiece, x, bottom, 0, 32);
      x -= 5;
      for (int k = 0; k < segments; k++) {
        shared.drawAnchored(midPiece, x, bottom, 0, 32);
        x -= 7;
      }
      x -= 3;
      shared.drawAnchored(endPiece, x, bottom, 0, 32);
      TextRenderer.drawText(label, Viewport.screenWidth - 1, Viewport.screenHeight, 40);
      return;
    }
    if (onLeft) {
      TextRenderer.drawText(label, 1, Viewport.screenHeight - 1, 36);
      return;
    }
    TextRenderer.drawText(label, Viewport.screenWidth - 1, Viewport.screenHeight, 40);
  }

  /**
   * Draws a key glyph from sprite bank 42 in a bottom corner; the glyph frame is key + 1, because
   * frame 0 is the backing piece.
   */
  static void drawKeyIcon(int key, boolean left, int style, boolean framed, int tint) {
    ImageSprite keys;
    (keys = ImageBank.sprites[42]).setTint(tint);
    TextRenderer.setStyle(Viewport.palette[1]);
    if (left) {
      key++;
      int bottom = Viewport.screenHeight;
      keys.drawAnchored(0, 0, Viewport.screenHeight - 20, 0, 0);
      keys.drawAnchored(key, 0, bottom, 0, 32);
      return;
    }
    key++;
    int x = Viewport.screenWidth - 18;
    int bottom = Viewport.screenHeight;
    keys.drawAnchored(0, Viewport.screenWidth - 28, Viewport.screenHeight - 20, 1, 0);
    keys.drawAnchored(key, x, bottom, 0, 32);
  }
}
