package com.ea.sdk;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.ea.game.GameApp;

/**
 * Runs the game for tests the way SDKMIDlet runs it: in MicroEmulator's headless environment with
 * the project's JAD, a GameCanvas that creates GameApp, and frames of beginFrame, update and paint.
 * Keys go in as device key codes through the canvas, so they reach the game as SDK key bits.
 * Each test class runs in a JVM of its own (pom: reuseForks false), as the game keeps its state
 * in static fields.
 */
public class GameDriver {
    public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, LEFT_SOFT = 32, RIGHT_SOFT = 64,
            STAR = 131072, POUND = 262144, BACK = 524288, MENU = 1048576, VOLUME_UP = 2097152, VOLUME_DOWN = 4194304;

    /** The MIDlet the headless emulator starts; it only gives the game a MIDP environment. */
    public static class Host extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    public static GameCanvas canvas;
    public static Image screen;
    /** Game time: each frame advances it by SDKMIDlet's frame interval. */
    public static long now = System.currentTimeMillis();

    /**
     * Starts the emulator and the game (GameApp created and started by the canvas), on the device
     * the window uses (device/midp480x360/device.xml: a 480x360 screen and the game's keys).
     */
    public static void start() {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--classpath", new java.io.File("device").toURI().toString(), "--device", "midp480x360/device.xml",
                Host.class.getName(), "--propertiesjad", "game.jad"});
        GameUtils.init(new SDKMIDlet());
        canvas = new GameCanvas();
        // as SDKMIDlet shows it: full screen, so the canvas has the whole display
        canvas.setFullScreenMode(true);
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.initialize();
    }

    /**
     * One frame. GameApp's update and paint catch the game's own exceptions (SharedState.logError),
     * so a fault there shows as a state that does not move on, not as an exception.
     */
    public static void frame() {
        canvas.beginFrame();
        canvas.application.update(now);
        canvas.paint(screen.getGraphics());
        now += 1000 / SdkFlags.getModeSeven();
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Runs frames until the condition holds; false if it does not within max frames. */
    public static boolean until(BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            frame();
        }
        return condition.getAsBoolean();
    }

    public static boolean untilState(int state, int max) {
        return until(() -> GameApp.gameState == state, max);
    }

    /** The device key code that gives this SDK key bit. */
    public static int keyCode(int bit) {
        switch (bit) {
            case UP: return canvas.getKeyCode(Canvas.UP);
            case DOWN: return canvas.getKeyCode(Canvas.DOWN);
            case LEFT: return canvas.getKeyCode(Canvas.LEFT);
            case RIGHT: return canvas.getKeyCode(Canvas.RIGHT);
            case FIRE: return canvas.getKeyCode(Canvas.FIRE);
            case LEFT_SOFT: return SdkConstants.getMinusSix();
            case RIGHT_SOFT: return SdkConstants.getMinusSeven();
            case STAR: return Canvas.KEY_STAR;
            case POUND: return Canvas.KEY_POUND;
            case BACK: return SdkConstants.getMinusNine();
            case MENU: return SdkConstants.getMinusEightyEight();
            case VOLUME_UP: return -36;
            case VOLUME_DOWN: return -37;
            default: return Canvas.KEY_NUM0 + Integer.numberOfTrailingZeros(bit >> 7);
        }
    }

    /** The digit key n (0..9). */
    public static int digit(int n) {
        return 128 << n;
    }

    /** Presses a key for one frame, then releases it for one frame. */
    public static void press(int bit) {
        canvas.keyPressed(keyCode(bit));
        frame();
        canvas.keyReleased(keyCode(bit));
        frame();
    }

    /** Holds a key down for a number of frames, then releases it. */
    public static void hold(int bit, int count) {
        canvas.keyPressed(keyCode(bit));
        frames(count);
        canvas.keyReleased(keyCode(bit));
        frame();
    }

    /** Boots to the main menu (state 4), answering the sound prompt with sound off. */
    public static void bootToMenu() {
        start();
        if (!untilState(3, 400)) {
            throw new AssertionError("no sound prompt, state " + GameApp.gameState);
        }
        frames(10);
        press(RIGHT_SOFT);
        if (!until(() -> GameApp.gameState == 4, 200)) {
            press(FIRE);
        }
        if (!untilState(4, 400)) {
            throw new AssertionError("no main menu, state " + GameApp.gameState);
        }
        frames(10);
    }

    /** The number of screen pixels that are not black: a check that something is drawn. */
    public static int litPixels() {
        int w = screen.getWidth();
        int h = screen.getHeight();
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        int lit = 0;
        for (int c : rgb) {
            if ((c & 0xFFFFFF) != 0) {
                lit++;
            }
        }
        return lit;
    }

    /** Writes the screen as a PNG (for looking at a test's screen while writing it). */
    public static void shot(String file) throws Exception {
        int w = screen.getWidth();
        int h = screen.getHeight();
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, rgb, 0, w);
        javax.imageio.ImageIO.write(image, "png", new java.io.File(file));
    }
}
