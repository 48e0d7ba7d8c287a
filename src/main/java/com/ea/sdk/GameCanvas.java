package com.ea.sdk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen SDKMIDlet shows. It holds the application, paints it through an SdkGraphics and turns
 * key events into SDK key bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, left soft key 32, right soft
 * key 64, NUM0..NUM9 128 << n, '*' 131072, '#' 262144, back 524288, menu 1048576, volume up 2097152,
 * volume down 4194304. Each bit goes to the application's key callbacks on the event thread, and
 * the static queries read it per frame: pressed or released since the last beginFrame(), or held now.
 */
public class GameCanvas extends Canvas {
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    private static int pressedSinceFrame = 0;
    private static int releasedSinceFrame = 0;

    GameHandler application = null;
    private final MidpGraphics graphics = new MidpGraphics();

    /** Device key codes of the keys that have no MIDP key code or game action. */
    private static final int KEY_BACK = SdkConstants.getMinusNine();
    private static final int KEY_MENU = SdkConstants.getMinusEightyEight();
    private static final int KEY_VOLUME_UP = -36;
    private static final int KEY_VOLUME_DOWN = -37;

    /**
     * SDKMIDlet calls this once, on its own thread, before the first frame: the application is
     * created here with this canvas, then started with init().
     */
    void initialize() {
        application = new com.ea.game.GameApp(this);
        application.init();
    }

    /** Latches the keys pressed and released since the previous frame for this frame's queries. */
    void beginFrame() {
        synchronized (GameCanvas.class) {
            pressedKeys = pressedSinceFrame;
            releasedKeys = releasedSinceFrame;
            pressedSinceFrame = 0;
            releasedSinceFrame = 0;
        }
        if (application instanceof KeyHandler) {
            long time = getTime();
            for (int bit = 1; bit != 0 && bit <= heldKeys; bit <<= 1) {
                if ((heldKeys & bit) != 0) {
                    ((KeyHandler) application).keyHeld(bit, time);
                }
            }
        }
    }

    /** The SDK key bit of a device key code, or 0 for a key the SDK does not use. */
    int getKeyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 128 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 131072;
        }
        if (keyCode == KEY_POUND) {
            return 262144;
        }
        if (keyCode == SdkConstants.getMinusSix()) {
            return 32;
        }
        if (keyCode == SdkConstants.getMinusSeven()) {
            return 64;
        }
        if (keyCode == KEY_BACK) {
            return 524288;
        }
        if (keyCode == KEY_MENU) {
            return 1048576;
        }
        if (keyCode == KEY_VOLUME_UP) {
            return 2097152;
        }
        if (keyCode == KEY_VOLUME_DOWN) {
            return 4194304;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = getKeyBit(keyCode);
        if (bit == 0) {
            return;
        }
        synchronized (GameCanvas.class) {
            heldKeys |= bit;
            pressedSinceFrame |= bit;
        }
        if (application instanceof KeyHandler) {
            ((KeyHandler) application).keyPressed(bit, getTime());
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = getKeyBit(keyCode);
        if (bit == 0) {
            return;
        }
        synchronized (GameCanvas.class) {
            if ((heldKeys & bit) == 0) {
                return;
            }
            heldKeys &= ~bit;
            releasedSinceFrame |= bit;
        }
        if (application instanceof KeyHandler) {
            ((KeyHandler) application).keyReleased(bit, getTime());
        }
    }

    protected void keyRepeated(int keyCode) {
        int bit = getKeyBit(keyCode);
        if (bit != 0 && application instanceof KeyHandler) {
            ((KeyHandler) application).keyRepeated(bit, getTime());
        }
    }

    protected void paint(Graphics g) {
        if (application == null) {
            return;
        }
        long start = System.currentTimeMillis();
        graphics.setTarget(g);
        application.paint(graphics);
        if (SdkFlags.isDebugMode()) {
            SDKMIDlet.instance.paintTimeMs += System.currentTimeMillis() - start;
        }
    }

    protected void hideNotify() {
        SDKMIDlet.instance.pause();
    }

    protected void showNotify() {
        SDKMIDlet.instance.resume();
    }

    /** A key in mask went down since the previous frame. */
    public static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /** A key in mask is down now. */
    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /** A key in mask went up since the previous frame. */
    public static boolean isKeyReleased(int mask) {
        return (releasedKeys & mask) != 0;
    }

    /**
     * Forgets key state: 0 forgets all of it. Otherwise bit 1 forgets the released keys, bit 2 the
     * pressed keys and bit 4 the held keys; a key that is forgotten while down counts as up, and its
     * coming release is dropped. So a handled key acts once: 1 after a press or release is handled
     * keeps its release from acting now or later, 2 on a change of screen keeps the key that caused
     * it from acting on the new screen, 5 on entering play drops the release of the key that
     * started it.
     */
    public static synchronized void setKeyState(int mode) {
        if (mode == 0 || (mode & 1) != 0) {
            releasedKeys = 0;
            releasedSinceFrame = 0;
            heldKeys = 0;
        }
        if (mode == 0 || (mode & 2) != 0) {
            heldKeys &= ~(pressedKeys | pressedSinceFrame);
            pressedKeys = 0;
            pressedSinceFrame = 0;
        }
        if (mode == 0 || (mode & 4) != 0) {
            heldKeys = 0;
        }
    }

    /** Game time: the same clock as update(now), stopped while the MIDlet is paused. */
    public static long getTime() {
        return System.currentTimeMillis() - (SDKMIDlet.instance == null ? 0 : SDKMIDlet.instance.pausedDuration);
    }
}
