/*
 * Shows text messages in two modes over one set of parallel 16-slot arrays. In queue mode,
 * showMessage runs a level script to completion, enqueue fills slots in order, handleQueueInput
 * moves front with advance and rewind, and drawChoiceMenu draws a scrolling text box with two
 * tabs. In in-game mode the slots form a ring: enqueue stores a message and, if the HUD is not in
 * state 4, shows it and switches the HUD there. drawMessage opens a panel, handleMessageInput
 * pages or dismisses after a delay, and advance restores the HUD after the last message. update
 * and render choose by queueMode.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.GameCanvas;
import com.ea.sdk.SdkString;

public class MessageBox implements LayoutConstants {

    // Message queue (16 entries)
    static int front = -1;          // Front of queue
    /**
     * In queue mode this is the number of filled slots, and front is the slot shown; in in-game
     * mode it is the ring's next write slot, and front is the slot on screen.
     */
    public static int back = 0;     // Back of queue

    /**
     * Each array holds one value per slot, indexed by front and back. titleIds give the text that
     * is wrapped and shown, while bodyIds give the heading drawn by drawMessage.
     */
    static short[] bodyIds = new short[16];    // Body text string IDs
    static short[] hintIds = new short[16];    // Hint text string IDs
    static short[] titleIds = new short[16];   // Title IDs
    /**
     * Only in-game mode fills kinds, lengths and flags; advance copies them into msgKind,
     * lineLength and currentFlags.
     */
    static short[] kinds = new short[16];      // Message kinds
    static short[] lengths = new short[16];
    /**
     * Bit 4 clear makes advance set key state 2; a value of exactly 1 makes drawMessage size every
     * page for a full page.
     */
    static short[] flags = new short[16];      // Control flags
    /**
     * Holds the text the wrap entries in glyphBuffer refer to, in both modes.
     */
    static SdkString currentText = new SdkString("");
    /**
     * Set to page number, slash and page count by relayout when there is more than one page.
     */
    static SdkString pageLabel = new SdkString("");

    // Pagination state
    static int charsPerPage;     // Lines per page
    static int pageIndex;        // Current page (zero-based)
    static int pageCount;        // Total pages
    /**
     * Kinds 2, 4, 8 and 16 pick an icon frame and a plain title; 128 and 256 centre the text, and
     * dismissing a 128 locks HUD input.
     */
    static int msgKind = 0;     // Current message kind
    /**
     * Copied from lengths by advance; relayout allows this minus 2 lines per page.
     */
    static int lineLength = 0;
    static int currentFlags = 0; // Current flags

    /**
     * Both modes zero entries 1 up to the old count before wrapping again, so data past the new
     * count is cleared.
     */
    static short[] glyphBuffer = new short[128]; // Wrapped line data; [0] holds the line count

    // Icon
    public static boolean iconActive = false;  // Icon visible
    /**
     * Frame of sprite 27 drawn above the text; set for msgKind 2, 4, 8 or 16, and kept from the
     * last such message for other kinds 1 to 31.
     */
    public static int iconIndex = 0;           // Icon frame index

    /**
     * Queue mode: all wrapped lines; in-game mode: the line count drawMessage sizes the panel for
     * on the current page.
     */
    static int visibleChars;       // Number of wrapped lines
    /**
     * tailIds, choiceCounts, choiceFlags and styles are filled only in queue mode.
     */
    static short[] tailIds = new short[16];       // Tail string IDs
    /**
     * loadCurrentEntry copies choiceCounts into topChoice and choiceFlags into bottomChoice, which
     * pick the two tab frames.
     */
    static short[] choiceCounts = new short[16];
    static short[] choiceFlags = new short[16];
    /**
     * In in-game mode the stored value becomes delayFrames and is raised to at least 14.
     */
    static short[] timeouts = new short[16];      // Timeout values
    static short[] styles = new short[16];        // Message styles
    static SdkString bodyText = new SdkString("");
    static SdkString hintText = new SdkString("");
    static SdkString tailText = new SdkString("");
    /**
     * Frame index of the tab drawn at x 18 in drawChoiceMenu; a negative value hides it.
     */
    static int topChoice = -1;     // Top choice (-1 = none)
    /**
     * Frame index of the tab drawn at leftMargin; a negative value hides it.
     */
    static int bottomChoice = -1;  // Bottom choice (-1 = none)
    static int timeout = 0;        // Timeout
    /**
     * Wrapped line count times line height; together with scrollY it sets how far the queue text
     * box can scroll.
     */
    static int textExtent = 0;     // Rendered text pixel height
    /**
     * Top of the text in drawChoiceMenu; 148 is the top of the text clip, and it moves in 5-pixel
     * steps until the text bottom reaches 268.
     */
    static int scrollY = 104;      // Current text scroll Y
    /**
     * In-game mode: counts down once per update after the panel is fully open; input is read only
     * at zero or below, and the prompt is drawn only at exactly zero.
     */
    static int delayFrames = 28;   // Delay before advance allowed
    static int lineHeight = 0;     // Line height
    static int lineSpacing = 0;    // Line spacing

    // Expand/dialog animation
    static int panelY;             // Panel center Y
    /**
     * The panel grows around the screen centre and panelY, first in width and then in height;
     * drawMessage clips to this rectangle until expanded.
     */
    static int panelHalfWidth;     // Panel half-width
    static int panelHalfHeight;    // Panel half-height
    /**
     * Added to the growing half-size each frame, then raised by 4 while widening and by 2 while
     * heightening, so the panel speeds up as it opens.
     */
    static int expandStep;         // Expand animation velocity
    /**
     * Set once the width reaches half the screen; from then on the height grows.
     */
    static boolean expanding;      // Expanding phase
    /**
     * Set when the height reaches the text bottom; it lifts the clip, shows the icon and lets
     * delayFrames count down.
     */
    static boolean expanded;       // Expand complete

    // Flags
    static boolean queueMode = true;  // Paged queue mode vs in-game message mode
    /**
     * Queue mode: the tab whose frame index equals this is highlighted, and values 0 to 3 pick the
     * label string in the strip above the text.
     */
    static int style = 0;         // Message style
    /**
     * The back key on the first entry of a non-root queue goes to screen 0 when this is true, else
     * to screen 6.
     */
    static boolean canExit = false;   // Can exit message
    public static boolean canAdvance = true;    // Set once the player has acknowledged a message
    /**
     * True when showMessage was not called from the menu; such a queue draws no icon 19 and leaves
     * to screen 24 or 6 instead of menu screen 25.
     */
    static boolean isRoot = false;

    /**
     * Reloads the current level's scripts and resets both queue indices and the scroll and layout
     * values. With a message ID, the script is stepped on the spot until stepSlot returns zero or
     * less, so anything it queues is in place before the screen changes. From the menu this opens
     * screen 8, otherwise screen 27 with game state 4. A negative ID instead forces menu screen 25
     * and leaves an empty in-game queue.
     */
    static void showMessage(int messageId, boolean exitFlag, boolean fromMenu) {
        ScriptRunner.release();
        ScriptRunner.init(World.currentLevel);
        ScriptRunner.loadScripts(World.currentLevel);
        // front and back both 0 means the first enqueue in queue mode loads its entry at once.
        front = 0;
        back = 0;
        topChoice = -1;
        bottomChoice = -1;
        timeout = 0;
        textExtent = 0;
        scrollY = 148;
        delayFrames = 28;
        lineHeight = 0;
        lineSpacing = 0;
        canExit = exitFlag;
        if (messageId >= 0) {
            int mi = ScriptRunner.startScript(messageId, 0, 0, 0, 0);
            if (mi >= 0) {
                boolean loopFlag = true;
                while (loopFlag)
                    loopFlag = ScriptRunner.stepSlot(mi) > 0;
                ScriptRunner.resetSlots();
            }
            if (fromMenu) {
                isRoot = false;
                GameMenu.setScreen(8);
                return;
            }
            isRoot = true;
            GameMenu.setScreen(27);
            GameApp.gameState = 4;
            return;
        }
        GameMenu.forceShow = true;
        GameMenu.forceRedraw = true;
        GameMenu.setScreen(25);
        queueMode = false;
        reset();
    }

    /**
     * Adds one message. Queue mode stores it at back, drops it once 16 are stored, and loads the
     * first one at once when front equals back. In-game mode stores it in the ring and, if the
     * overlay is not open, shows it at once and saves the HUD state and mode for advance to
     * restore. canAdvance stays false until the player acknowledges a message.
     */
    static void enqueue(int titleId, int bodyId, int hintId, int tailId, int choiceCount, int choiceFlagVal, int styleVal, int timeoutVal, int kindVal, int lengthVal, int flagsVal, boolean queued) {
        MathUtil.beginMessage();
        queueMode = queued;
        canAdvance = false;
        if (queueMode && back >= 16)
            return;
        // While the overlay (HUD state 4) is open, front == back is a full ring: the new entry is
        // dropped and the queued ones are kept. Before the first message it is the start state.
        if (!queueMode && front == back) {
            if (HudRenderer.currentMode == 4)
                return;
            // Example: front 5 and back 5 outside the overlay: the entry goes to slot 6, back
            // becomes 7, and advance moves front to 6, so the new message is shown.
            back = (front + 1) % 16;
        }
        titleIds[back] = (short) titleId;
        bodyIds[back] = (short) bodyId;
        hintIds[back] = (short) hintId;
        if (!queueMode) {
            kinds[back] = (short) kindVal;
            lengths[back] = (short) lengthVal;
            flags[back] = (short) flagsVal;
            if (timeoutVal < 14)
                timeoutVal = 14;
            timeouts[back] = (short) timeoutVal;
            // The ring index wraps, so slot 15 is followed by slot 0.
            back = (back + 1) % 16;
            if (HudRenderer.currentMode != 4) {
                advance();
                // Saved here and put back by advance once the last message is dismissed.
                HudRenderer.pendingState = HudRenderer.currentMode;
                HudRenderer.frameCounter = HudRenderer.cursorIndex;
                if (HudRenderer.radarMode != 4) {
                    HudRenderer.radarMode = 0;
                    HudRenderer.radarOffsetY = 0;
                }
                HudRenderer.setState(4, true);
                World.messageOverlay = 1;
            }
            return;
        }
        tailIds[back] = (short) tailId;
        choiceCounts[back] = (short) choiceCount;
        styles[back] = (short) styleVal;
        choiceFlags[back] = (short) choiceFlagVal;
        timeouts[back] = (short) timeoutVal;
        if (front == back)
            loadCurrentEntry();
        back++;
    }

    /**
     * Reads the slot at front for queue mode. A negative string ID keeps the text already held, so
     * an entry can reuse the previous one's. Only currentText is wrapped, to rightMargin minus 20,
     * the width of the text clip in drawChoiceMenu. The scroll position goes back to the top of
     * the text box.
     */
    public static void loadCurrentEntry() {
        short tid = titleIds[front];
        short bid = bodyIds[front];
        short hid = hintIds[front];
        short tlid = tailIds[front];
        if (tid >= 0)
            currentText = GameUtils.getString(tid, currentText);
        if (bid >= 0)
            bodyText = GameUtils.getString(bid, bodyText);
        if (hid >= 0)
            hintText = GameUtils.getString(hid, hintText);
        if (tlid >= 0)
            tailText = GameUtils.getString(tlid, tailText);
        topChoice = choiceCounts[front];
        bottomChoice = choiceFlags[front];
        style = styles[front];
        timeout = timeouts[front];
        GameUtils.setFont(GameApp.fonts[0]);
        int wrapWidth = rightMargin - 20;
        // glyphBuffer[0] still holds the previous line count here, so this clears exactly the old
        // entries.
        for (int i = 1; i <= glyphBuffer[0]; i++)
            glyphBuffer[i] = 0;
        glyphBuffer[0] = 0;
        GameUtils.wrapText(currentText, glyphBuffer, wrapWidth, (short) 124);
        visibleChars = glyphBuffer[0];
        GameUtils.setFont(GameApp.fonts[0]);
        lineHeight = GameUtils.getLineHeight();
        GameUtils.setFont(GameApp.fonts[0]);
        lineSpacing = GameUtils.getLineHeight();
        // Example: 10 lines at 16 pixels give an extent of 160, which handleQueueInput and
        // drawChoiceMenu compare against the box bottom at 268.
        textExtent = visibleChars * lineHeight;
        scrollY = 148;
        delayFrames = 28;
    }

    /**
     * Empties the queue; front -1 with back 0 is the state handleMessageInput and drawMessage
     * treat as nothing to show.
     */
    public static void reset() {
        front = -1;
        back = 0;
    }

    /**
     * Queue mode: moves front to the next slot and loads it, stopping at slot 15. In-game mode:
     * restarts the panel animation. If the slot on screen is the last one written, it restores the
     * HUD state and mode saved by enqueue and closes the overlay. Otherwise it moves to the next
     * ring slot, copies its kind, line budget, flags and delay, picks an icon and lays the text
     * out.
     */
    public static void advance() {
        if (queueMode) {
            if (front < 15) {
                front++;
                loadCurrentEntry();
            }
        } else {
            expandStep = 1;
            panelHalfWidth = 1;
            panelHalfHeight = 1;
            expanding = false;
            expanded = false;
            // A radar mode parked while an icon message was up is put back before the next
            // message.
            if (HudRenderer.selectedEntry != -1) {
                HudRenderer.radarMode = HudRenderer.selectedEntry;
                HudRenderer.selectedEntry = -1;
            }
            iconActive = false;
            // Example: front 3 and back 4 give (4 - 3 + 16) % 16 = 1, so slot 3 was the last;
            // front 15 and back 0 also give 1 across the wrap.
            if ((back - front + 16) % 16 == 1) {
                HudRenderer.setState(HudRenderer.pendingState, false);
                HudRenderer.setMode(HudRenderer.frameCounter);
                World.messageOverlay = 0;
                GameCanvas.setKeyState(1);
                return;
            }
            front = (front + 1) % 16;
            short str = titleIds[front];
            currentFlags = flags[front];
            msgKind = kinds[front];
            lineLength = lengths[front];
            delayFrames = timeouts[front];
            // Kinds 1 to 31 all turn the icon on, but only 2, 4, 8 and 16 change the frame, so
            // other kinds keep the last one.
            if (msgKind > 0 && msgKind < 32) {
                iconActive = true;
                switch (msgKind) {
                    case 2:
                        iconIndex = 0;
                        break;
                    case 4:
                        iconIndex = 3;
                        break;
                    case 8:
                        iconIndex = 2;
                        break;
                    case 16:
                        iconIndex = 1;
                        break;
                }
            }

            // The radar mode is parked in selectedEntry, and radar mode 2 is used while the icon
            // message shows.
            if (iconActive) {
                HudRenderer.selectedEntry = HudRenderer.radarMode;
                HudRenderer.radarMode = 2;
            }
            SharedState.logValue("str = " + str);
            relayout();
            if ((currentFlags & 4) == 0)
                GameCanvas.setKeyState(2);
        }
    }

    /**
     * In-game mode: reads the message on screen in the language now set, and wraps and pages it
     * from its first page; advance() runs it for each new message, a language change again.
     */
    public static void relayout() {
        currentText = GameUtils.getString(titleIds[front], currentText);
        GameUtils.setFont(GameApp.fonts[0]);
        // The -3 spacing used for wrapping is the same one drawMessage sets, and it is put back to
        // 0 at the end.
        GameUtils.setLineSpacing(-3);
        // Wrap width is the screen width less 25, so lines starting at x 15 in drawMessage end 10
        // pixels from the right edge.
        int wrapWidth = GameApp.screenWidth - 10 - 5 - 10;
        for (int i = 1; i <= glyphBuffer[0]; i++)
            glyphBuffer[i] = 0;
        glyphBuffer[0] = 0;
        GameUtils.wrapText(currentText, glyphBuffer, wrapWidth, (short) 124);
        short totalGlyphs = glyphBuffer[0];
        // Lines per page are the smaller of the wrapped line count and lineLength minus 2, and
        // pageCount rounds up. Example: 7 lines with lineLength 6 give 4 per page and (7 + 3) / 4
        // = 2 pages, the second showing 3 lines.
        charsPerPage = Math.min(totalGlyphs, lineLength - 2);
        pageCount = (totalGlyphs + charsPerPage - 1) / charsPerPage;
        pageIndex = 0;
        if (pageCount > 1) {
            pageLabel.setLength(0);
            pageLabel.append(pageIndex + 1);
            pageLabel.append("/");
            pageLabel.append(pageCount);
        }
        GameUtils.setLineSpacing(0);
    }

    /**
     * Queue mode: steps back one slot and reloads it; at slot 0 it does nothing.
     */
    public static void rewind() {
        if (front > 0) {
            front--;
            loadCurrentEntry();
        }
    }

    /**
     * queueMode, set by enqueue and cleared when a queue screen is left, picks the input handler
     * for this frame.
     */
    public static void update() {
        if (queueMode) {
            handleQueueInput();
            return;
        }
        handleMessageInput();
    }

    static void render(SdkGraphics g) {
        if (queueMode) {
            drawChoiceMenu(g);
            return;
        }
        drawMessage(g);
    }

    /**
     * Handles one frame of queue-mode keys, checked in order so only the first pressed one acts.
     * Key 4112 moves on, or past the last entry leaves the queue. Key 64 steps back, or leaves on
     * the first entry of a non-root queue. Key 32 leaves at once, and 524288 leaves a non-root
     * queue to screen 6. With none pressed, held keys scroll the text 5 pixels per frame within
     * its bounds.
     */
    static void handleQueueInput() {
        GameMenu.updateStars();
        if (GameCanvas.isKeyPressed(4112)) {
            // front is below back - 1 while stored entries remain after the one shown.
            if (front < back - 1) {
                advance();
                return;
            }
            // A root queue goes to screen 24 with game state 4 when the level is ready, else to
            // screen 6; a menu queue goes back to menu screen 25, and both switch to in-game mode.
            if (isRoot) {
                if (World.levelReady) {
                    GameMenu.setScreen(24);
                    GameApp.gameState = 4;
                } else {
                    GameMenu.setScreen(6);
                }
            } else {
                GameMenu.forceShow = true;
                GameMenu.forceRedraw = true;
                GameMenu.setScreen(25);
            }
            queueMode = false;
            reset();
            return;
        }
        if (GameCanvas.isKeyPressed(64)) {
            if (front > 0)
                rewind();
            else if (!isRoot) {
                GameMenu.leaveScreen();
                if (canExit)
                    GameMenu.setScreen(0);
                else
                    GameMenu.setScreen(6);
                reset();
            }
            return;
        }
        // Unlike key 4112, this leaves even when entries remain, and a root queue does not set
        // game state 4.
        if (GameCanvas.isKeyPressed(32)) {
            if (isRoot) {
                if (World.levelReady)
                    GameMenu.setScreen(24);
                else
                    GameMenu.setScreen(6);
            } else {
                GameMenu.forceShow = true;
                GameMenu.forceRedraw = true;
                GameMenu.setScreen(25);
            }
            queueMode = false;
            reset();
            return;
        }
        if (GameCanvas.isKeyPressed(524288) && !isRoot) {
            GameMenu.leaveScreen();
            GameMenu.setScreen(6);
            reset();
            return;
        }
        int vy = 0;
        GameUtils.setFont(GameApp.fonts[0]);
        GameUtils.getLineHeight();
        // Example: a 160-pixel extent from scrollY 148 scrolls up while scrollY + 160 > 268,
        // stopping at 108 after 8 steps.
        if (scrollY + textExtent > 268 && GameCanvas.isKeyHeld(32770))
            scrollY -= 5;
        // Scrolling back down stops once the text top returns to 148.
        if (scrollY < 148 && GameCanvas.isKeyHeld(513))
            scrollY += 5;
    }

    /**
     * Draws the queue screen: up to two framed tabs at the top, a strip with a label chosen by
     * style, and the main box whose text is clipped to y 148 to 268 and drawn from scrollY. When
     * World.getLevelInfo returns 1 for field 0 of the current level, the frames use palette 1 and
     * the patterns use the second colour.
     */
    static void drawChoiceMenu(SdkGraphics g) {
        int scrollVel2 = 0;
        int choiceFlags = 0;
        int panX = 24;
        int panW = GameApp.screenWidth - 24 - 28;
        int color = 0;
        if (World.getLevelInfo(World.currentLevel, 0) == 1)
            color = 1;
        if (color == 0)
            SpriteLoader.sprites[9].setPalette(0);
        else
            SpriteLoader.sprites[9].setPalette(1);
        GameUtils.setFont(GameApp.fonts[0]);
        Sprite sp = SpriteLoader.sprites[27];
        // A tab is highlighted, with the menu background behind it, only when style equals its
        // frame index; otherwise it uses palette 1.
        if (topChoice >= 0) {
            if (style != topChoice) {
                sp.setPalette(1);
            } else if (color == 0) {
                sp.setPalette(0);
            } else {
                sp.setPalette(2);
            }
            SpriteLoader.sprites[9].drawFrame(151, 0, 74, 0);
            int[] bounds = sp.renderToBuffer(topChoice, 0, 0, 0);
            // Subtracting the frame height from 87 puts the bottom of the tab frame on y 87, the
            // tab's lower border.
            sp.drawFrame(topChoice, 18, 87 - bounds[3], 0);
            sp.setPalette(0);
            g.setClip(18, 4, 79, 87);
            if (style == topChoice)
                GameMenu.drawMenuBackground(g, false);
            // Border pieces are 24 pixels long; four per edge, clipped to the tab's rectangle,
            // cover its 79-pixel sides.
            for (int w = 0; w < 4; w++) {
                SpriteLoader.sprites[9].drawFrame(112, 14 + w * 24 + 24, 8, 5);
                SpriteLoader.sprites[9].drawFrame(112, 14 + w * 24, 87, 6);
            }
            g.setClip(14, 8, 87, 79);
            for (int w2 = 0; w2 < 4; w2++) {
                SpriteLoader.sprites[9].drawFrame(112, 18, 8 + w2 * 24 + 24, 3);
                SpriteLoader.sprites[9].drawFrame(112, 97, 8 + w2 * 24, 0);
            }
            g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            SpriteLoader.sprites[9].drawFrame(113, 18, 8, 3);
            SpriteLoader.sprites[9].drawFrame(160, 82, 3, 0);
            SpriteLoader.sprites[9].drawFrame(113, 18, 87, 1);
            SpriteLoader.sprites[9].drawFrame(113, 97, 87, 0);
        }
        if (bottomChoice >= 0) {
            if (style != bottomChoice) {
                sp.setPalette(1);
            } else if (color == 0) {
                sp.setPalette(0);
            } else {
                sp.setPalette(2);
            }
            SpriteLoader.sprites[9].drawFrame(151, LayoutConstants.leftMargin + 79, 74, 0);
            int[] bounds2 = sp.renderToBuffer(bottomChoice, 0, 0, 0);
            sp.drawFrame(bottomChoice, LayoutConstants.leftMargin, 87 - bounds2[3], 0);
            sp.setPalette(0);
            g.setClip(LayoutConstants.leftMargin, 4, 79, 87);
            if (style == bottomChoice)
                GameMenu.drawMenuBackground(g, false);
            for (int w3 = 0; w3 < 4; w3++) {
                SpriteLoader.sprites[9].drawFrame(112, LayoutConstants.leftMargin - 4 + w3 * 24 + 24, 8, 5);
                SpriteLoader.sprites[9].drawFrame(112, LayoutConstants.leftMargin - 4 + w3 * 24, 87, 6);
            }
            g.setClip(LayoutConstants.leftMargin - 4, 8, 87, 79);
            for (int w4 = 0; w4 < 4; w4++) {
                SpriteLoader.sprites[9].drawFrame(112, LayoutConstants.leftMargin, 8 + w4 * 24 + 24, 3);
                SpriteLoader.sprites[9].drawFrame(112, LayoutConstants.leftMargin + 79, 8 + w4 * 24, 0);
            }
            g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            SpriteLoader.sprites[9].drawFrame(160, LayoutConstants.leftMargin + 20 - 4 - 1, 3, 1);
            SpriteLoader.sprites[9].drawFrame(113, LayoutConstants.leftMargin + 79, 8, 2);
            SpriteLoader.sprites[9].drawFrame(113, LayoutConstants.leftMargin, 87, 1);
            SpriteLoader.sprites[9].drawFrame(113, LayoutConstants.leftMargin + 79, 87, 0);
        }
        int LkColor = 1610885748;
        if (color == 1)
            LkColor = 1617302034;
        if (style >= 0) {
            MathUtil.drawPattern(g, LkColor, 15, 98, rightMargin, 20);
            g.setClip(19, 94, rightMargin - 8, 28);
            for (int w5 = 0; w5 < rightMargin / 24 + 1; w5++) {
                SpriteLoader.sprites[9].drawFrame(112, 11 + w5 * 24 + 24, 98, 5);
                SpriteLoader.sprites[9].drawFrame(112, 11 + w5 * 24, 118, 6);
            }
            g.setClip(11, 98, rightMargin + 8, 20);
            for (int w6 = 0; w6 < 1; w6++) {
                SpriteLoader.sprites[9].drawFrame(112, 19, 98 + w6 * 24 + 24, 3);
                SpriteLoader.sprites[9].drawFrame(112, 11 + rightMargin, 98 + w6 * 24, 0);
            }
            g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
            SpriteLoader.sprites[9].drawFrame(113, 19, 98, 3);
            SpriteLoader.sprites[9].drawFrame(113, 15 + rightMargin - 4, 98, 2);
            SpriteLoader.sprites[9].drawFrame(113, 19, 118, 1);
            SpriteLoader.sprites[9].drawFrame(113, 15 + rightMargin - 4, 118, 0);
            GameUtils.setFont(GameApp.fonts[0]);
            int iconGlyph = 0;
            // Styles 0 to 3 each pick a label string ID; any other style leaves ID 0.
            switch (style) {
                case 0:
                    iconGlyph = 27;
                    break;
                case 1:
                    iconGlyph = 25;
                    break;
                case 2:
                    iconGlyph = 26;
                    break;
                case 3:
                    iconGlyph = 24;
                    break;
            }
            GameUtils.drawString(GameUtils.getString(iconGlyph, (SdkString) null), 25, 98, 6);
        } else if (World.currentLevel == 0 || World.currentLevel == 6) {
            SdkString str = new SdkString("");
            if (color == 1) {
                str = GameUtils.getString(916, str);
            } else {
                str = GameUtils.getString(917, str);
            }
            GameUtils.setFont(GameApp.fonts[5]);
            GameUtils.drawString(str, GameApp.screenWidth >> 1, GameApp.screenHeight / 6, 3);
            GameUtils.setFont(GameApp.fonts[0]);
        }
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        MathUtil.drawPattern(g, LkColor, 15, 128, rightMargin, 160);
        g.setClip(19, 124, rightMargin - 8, 168);
        for (int w7 = 0; w7 < rightMargin / 24 + 1; w7++) {
            SpriteLoader.sprites[9].drawFrame(112, 11 + w7 * 24 + 24, 128, 5);
            SpriteLoader.sprites[9].drawFrame(112, 11 + w7 * 24, 288, 6);
        }
        g.setClip(11, 128, rightMargin + 8, 160);
        for (int w8 = 0; w8 < 7; w8++) {
            SpriteLoader.sprites[9].drawFrame(112, 19, 128 + w8 * 24 + 24, 3);
            SpriteLoader.sprites[9].drawFrame(112, 11 + rightMargin, 128 + w8 * 24, 0);
        }
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        SpriteLoader.sprites[9].drawFrame(113, 19, 128, 3);
        SpriteLoader.sprites[9].drawFrame(113, 15 + rightMargin - 4, 128, 2);
        SpriteLoader.sprites[9].drawFrame(113, 19, 288, 1);
        SpriteLoader.sprites[9].drawFrame(160, 15 + rightMargin - 20, 293, 2);
        g.setClip(15, 128, rightMargin, 160);
        GameMenu.drawMenuBackground(g, false);
        // Text is clipped to 120 pixels from y 148, so 268 is the lowest visible line bottom used
        // by the scroll checks.
        g.setClip(25, 148, rightMargin - 20, 120);
        GameUtils.setFont(GameApp.fonts[0]);
        // Lines are read from glyphBuffer entry 1, after the count held in entry 0.
        GameUtils.drawWrappedText(currentText, glyphBuffer, 1, visibleChars, 25, scrollY, 4);
        g.setClip(25, 148, rightMargin - 20, 180);
        // String 15 shows only once the text bottom has scrolled to 268 or above; each arrow below
        // shows only while text is hidden on its side.
        if (scrollY + textExtent <= 268)
            GameUtils.drawString(GameUtils.getString(15, GameApp.textBuffer), GameApp.screenWidth >> 1, 268, 3);
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        if (scrollY < 148)
            SpriteLoader.sprites[9].drawFrame(166, (GameApp.screenWidth >> 1) - 10, 134, 0);
        if (scrollY + textExtent > 268)
            SpriteLoader.sprites[9].drawFrame(165, (GameApp.screenWidth >> 1) - 10, 269, 0);
        if (color == 1)
            SpriteLoader.sprites[40].setPalette(1);
        SpriteLoader.sprites[40].drawFrameAnchored(0, 0, GameApp.screenHeight - 27, 0, 0);
        int flags2 = 0;
        if (color == 1)
            flags2 = 1;
        HudRenderer.drawIcon(24, true, 0, false, false, flags2);
        // Icon 19 appears only for a non-root queue, the only kind that keys 64 and 524288 can
        // leave.
        if (!isRoot)
            HudRenderer.drawIcon(19, false, 0, false, false, flags2);
    }

    /**
     * Does nothing with an empty queue. While delayFrames is above zero it only counts down, and
     * only once the panel is fully open. After that, releasing key 4112 or 32 turns the page or,
     * on the last page, dismisses the message via advance. Keys 131072 and 16384 switch the HUD to
     * state 2 with slot 0 or 1 when the matching enabledMask bit is set and actionCount is not
     * above zero.
     */
    static void handleMessageInput() {
        if (front == -1 && back == 0) {
            SharedState.logValue("Exiting UpdateIGMsg ");
            return;
        }
        if (delayFrames <= 0) {
            if (GameCanvas.isKeyReleased(4112) || GameCanvas.isKeyReleased(32)) {
                canAdvance = true;
                int dismissedKind = -1;
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                } else if (pageIndex == pageCount - 1) {
                    dismissedKind = msgKind;
                    advance();
                }
                GameCanvas.setKeyState(1);
                // msgKind is read before advance loads the next message's kind, so this tests the
                // message just closed.
                if (dismissedKind == 128)
                    HudRenderer.inputLocked = true;
                return;
            }
            // With bit 1 set but actions pending, the key is taken here and the 16384 branch is
            // not tried.
            if (GameCanvas.isKeyReleased(131072) && (HudRenderer.enabledMask & 0x2) != 0) {
                if (HudRenderer.actionCount <= 0) {
                    HudRenderer.setState(2, true);
                    HudRenderer.selectedSlot = 0;
                    HudRenderer.setMode(0);
                    World.messageOverlay = 0;
                    GameCanvas.setKeyState(1);
                }
            } else if (GameCanvas.isKeyReleased(16384) && (HudRenderer.enabledMask & 0x4) != 0 &&
                    HudRenderer.actionCount <= 0) {
                HudRenderer.setState(2, true);
                HudRenderer.selectedSlot = 1;
                HudRenderer.setMode(0);
                World.messageOverlay = 0;
                GameCanvas.setKeyState(1);
            }
        } else if (expanded) {
            delayFrames--;
        }
    }

    /**
     * Draws the in-game panel for the current page and steps its opening animation one frame per
     * call, so expanded only becomes true while this is drawn each frame. The panel height is the
     * page's line count plus two lines. The text starts lower when an icon is shown, and while not
     * expanded everything is clipped to the growing rectangle.
     */
    static void drawMessage(SdkGraphics g) {
        int innerPadX = 0;
        int dialogH = 0;
        int textH = 0;
        int textLineH = 0;
        int[] bounds = null;
        GameUtils.setFont(GameApp.fonts[0]);
        GameUtils.setLineSpacing(-3);
        if (front == -1 && back == 0) {
            SharedState.logValue("Exiting DrawIGMsg ");
            return;
        }
        int barColor = 154;
        // Flag value 1 sizes the panel for a full page even when the last page has fewer lines,
        // while the drawn line count is still the remainder. Example: 7 lines at 4 per page: page
        // 1 draws 3 lines in a 4-line panel.
        if (currentFlags == 1) {
            visibleChars = charsPerPage;
            textLineH = Math.min(charsPerPage, glyphBuffer[0] - pageIndex * charsPerPage);
        } else {
            textLineH = Math.min(charsPerPage, glyphBuffer[0] - pageIndex * charsPerPage);
            visibleChars = Math.min(charsPerPage, glyphBuffer[0] - pageIndex * charsPerPage);
        }
        int textColW = 5;
        int textColW2 = GameApp.screenWidth - 5 - 10;
        Sprite sp = SpriteLoader.sprites[27];
        int textY = 69;
        // With an icon, text starts at 69 plus the icon height and the panel centre moves up to
        // cover 24 pixels above that start; otherwise text starts at 123.
        if (iconActive && iconIndex >= 0) {
            sp.setPalette(0);
            bounds = sp.renderToBuffer(iconIndex, 0, 0, 0);
            textY += bounds[3];
            textH = textY + (visibleChars + 2) * GameUtils.getLineHeight();
            panelY = (textH + (textY - 24) >> 1);
        } else {
            textY += 54;
            textH = textY + (visibleChars + 2) * GameUtils.getLineHeight();
            panelY = (textH + textY >> 1);
        }
        // Width grows first, then height. Example with a 240-pixel screen: half-widths 2, 7, 16,
        // 29, 46, 67, 92, then 92 + 29 reaches 120, so it snaps to 120 and the height phase starts
        // with step 1.
        if (expanding) {
            if (panelHalfHeight + expandStep + panelY < textH) {
                panelHalfHeight += expandStep;
                expandStep += 2;
            } else {
                // Snapping makes the bottom edge land exactly on textH.
                panelHalfHeight = textH - panelY;
                expanded = true;
            }
        } else if (panelHalfWidth + expandStep < GameApp.screenWidth >> 1) {
            panelHalfWidth += expandStep;
            expandStep += 4;
        } else {
            panelHalfWidth = GameApp.screenWidth >> 1;
            expandStep = 1;
            expanding = true;
        }
        short titleStr = bodyIds[front];
        SdkString title = null;
        if (!expanded)
            g.setClip((GameApp.screenWidth >> 1) - panelHalfWidth, panelY - panelHalfHeight, 2 * panelHalfWidth, 2 * panelHalfHeight + 4 - 2);
        // The background reaches above textY to leave room for the title or icon.
        if ((iconActive && iconIndex >= 0) || titleStr != -1) {
            MathUtil.drawPattern(g, Integer.MIN_VALUE, 0, textY - 12 - (GameUtils.getLineHeight() >> 1) - 5, GameApp.screenWidth, textH - textY + 12 + (GameUtils.getLineHeight() >> 1) + 5);
        } else {
            MathUtil.drawPattern(g, Integer.MIN_VALUE, 0, textY, GameApp.screenWidth, textH - textY);
        }
        if (titleStr != -1) {
            SdkString label;
            // Icon kinds draw only the title, higher up; other kinds add bars around the heading
            // and a notched end line at four-fifths of the screen width.
            switch (msgKind) {
                case 2:
                case 4:
                case 8:
                case 16:
                    GameUtils.setFont(GameApp.fonts[5]);
                    label = GameUtils.getString(titleStr, title).concat(":");
                    title = null;
                    GameUtils.drawString(label, 15, textY - 12 - (GameUtils.getLineHeight() >> 1) - 15, 20);
                    break;

                default:
                    GameMenu.drawRepeatedRow(GameApp.screenWidth, 21, 0, textY - 12 - (GameUtils.getLineHeight() >> 1) - 5, barColor);
                    GameUtils.setFont(GameApp.fonts[5]);
                    label = GameUtils.getString(titleStr, title).concat(":");
                    title = null;
                    GameUtils.drawString(label, 15, textY - 12 - (GameUtils.getLineHeight() >> 1), 20);
                    GameMenu.drawRepeatedRow(GameApp.screenWidth * 8 / 10, 21, 0, textY - 12 + GameUtils.getLineHeight() - 10, barColor);
                    int y2 = textY - 12 - (GameUtils.getLineHeight() >> 1);
                    int y1 = textY - 12 + GameUtils.getLineHeight() - 10;
                    int x1 = GameApp.screenWidth * 8 / 10;
                    int x2 = GameApp.screenWidth * 9 / 10;
                    int edgeColor = 0;
                    int midColor = 0;
                    int innerColor = 0;
                    int shadowColor = 0;
                    if (World.levelVariant == 0) {
                        // Edge, mid, inner and shadow colours of the title bar's end notch, per
                        // World.levelVariant.
                        edgeColor = 145123;
                        midColor = 431097;
                        innerColor = 138882;
                        shadowColor = 133947;
                    } else {
                        edgeColor = 9114901;
                        midColor = 10229784;
                        innerColor = 5311500;
                        shadowColor = 2426374;
                    }
                    g.setColor(edgeColor);
                    g.drawLine(x1, y1, x1, y2);
                    g.setColor(midColor);
                    g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2);
                    g.setColor(innerColor);
                    g.drawLine(x1 + 2, y1 + 2, x1 + 2, y2);
                    g.setColor(shadowColor);
                    g.drawLine(x1 + 2, y1 + 3, x1 + 2 + 1, y1 + 3);
                    g.drawLine(x1 + 3, y1 + 3, x1 + 3, y2 + 1);
                    break;
            }
            if (label != null) {
                SdkString released = label;
                label = null;
            }
            GameUtils.setFont(GameApp.fonts[0]);
        } else {
            GameMenu.drawRepeatedRow(GameApp.screenWidth, 21, 0, textY, barColor);
        }
        // The body starts one line below textY.
        int bodyY = textY + GameUtils.getLineHeight();
        if (pageCount > 1) {
            SdkString separator = new SdkString(64, 1);
            separator.append("/");
            // The page counter, current page plus one over pageCount, sits near the right edge at
            // textY.
            MathUtil.drawCachedTextB(pageIndex + 1, pageCount, separator, textColW + textColW2 - 20, textY - 0, 1, 0);
        }
        GameUtils.setFont(GameApp.fonts[0]);
        // Kinds 128 and 256 centre each line on the screen midline; others start at x 15.
        if (msgKind != 128 && msgKind != 256) {
            GameUtils.drawWrappedText(currentText, glyphBuffer, 1 + pageIndex * charsPerPage, textLineH, textColW + 10, bodyY, 4);
        } else {
            GameUtils.drawWrappedText(currentText, glyphBuffer, 1 + pageIndex * charsPerPage, textLineH, GameApp.screenWidth >> 1, bodyY, 1);
        }
        // The top bar follows the opening edge only until expanded; the bottom bar is drawn every
        // frame at panelY + panelHalfHeight.
        if (!expanded)
            GameMenu.drawRepeatedRow(GameApp.screenWidth, 21, 0, panelY - panelHalfHeight, barColor);
        GameMenu.drawRepeatedRow(GameApp.screenWidth, 21, 0, panelY + panelHalfHeight, barColor);
        g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        // The icon shows once the panel is open, just above textY, which was pushed down by its
        // height.
        if (expanded && iconActive && iconIndex >= 0)
            sp.drawFrame(iconIndex, 10, textY - bounds[3], 0);
        GameUtils.setLineSpacing(0);
        if (delayFrames == 0)
            HudRenderer.drawPrompt(GameUtils.getString(5, GameApp.textBuffer), true, 0, true, true, 0);
    }
}
