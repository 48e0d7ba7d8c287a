/*
 * Runs the application's lifecycle and frame loop on the MIDP platform. The constructor publishes
 * the instance that resource loading and readProperty use. The first startApp initializes
 * GameUtils, shows a full-screen GameCanvas and starts a thread on run(); later startApp calls
 * resume instead. run() updates and repaints once per frame interval until destroyApp or
 * stopRunning clears running, then calls onExit and finishes through destroyApp.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SDKMIDlet extends MIDlet implements Runnable {
    private static long frameIntervalMs = 0;
    public static SDKMIDlet instance = null;
    private static volatile boolean running = false;
    private static String logPrefix = null;
    /**
     * These flags form the handshake between destroyApp and run: one side waits for the loop to
     * exit, and the other skips a second destroyApp.
     */
    private volatile boolean runLoopExited = false;
    private volatile boolean destroyRequested = false;
    private GameCanvas gameCanvas = null;
    private long startTime = System.currentTimeMillis();
    private long updateTimeMs = 0;

    private short frameCounter = 0;
    long paintTimeMs = 0;

    boolean paused = false;
    private long pauseStartTime = 0;
    /**
     * The total milliseconds spent paused, subtracted from the time passed to update so game time
     * stops during pauses.
     */
    long pausedDuration = 0;

    static {
        // Divides one second by the configured rate; a value of 25 would give a 40 ms frame
        // interval.
        frameIntervalMs = 1000 / SdkFlags.getModeSeven();
        SdkConstants.getZero();
        if (SdkFlags.isDebugMode()) {
            logPrefix = "SDKMIDlet::";
        }
    }

    public SDKMIDlet() {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        if (gameCanvas != null && running) {
            running = false;
            destroyRequested = true;
            // Spins until run() has finished onExit, so the application shuts down before
            // notifyDestroyed.
            while (!runLoopExited) {
                Thread.yield();
            }
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
        if (gameCanvas != null) {
            pause();
        }
    }

    protected void startApp() {
        if (gameCanvas == null) {
            GameUtils.init(this);
            gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.setFullScreenMode(true);
            new Thread(this).start();
        } else {
            resume();
        }
    }

    final void resume() {
        if (paused) {
            pausedDuration += System.currentTimeMillis() - pauseStartTime;
            // Clears key state so keys held across the pause do not carry over.
            GameCanvas.setKeyState(0);
            gameCanvas.application.onResume();
            paused = false;
        }
    }

    final void pause() {
        if (!paused) {
            pauseStartTime = System.currentTimeMillis();
            if (gameCanvas.application != null) {
                gameCanvas.application.onPause();
            }
            paused = true;
            SdkSound.getInstance().stopCurrentSound();
        }
    }

    private boolean started = false;

    public void run() {
        // The canvas and flags are initialized only on the thread's first run.
        if (!started) {
            started = true;
            gameCanvas.initialize();
            running = true;
            runLoopExited = false;
            destroyRequested = false;
        }
        while (running) {
            if (paused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {}
            } else {
                long currTime = System.currentTimeMillis();
                long expectedNextFrameTime = currTime + frameIntervalMs;
                gameCanvas.beginFrame();
                try {
                    // Exceptions from update are caught so that a failing frame does not end the
                    // loop.
                    gameCanvas.application.update(currTime - pausedDuration);
                } catch (Exception e) {
                    if (SdkFlags.isDebugMode()) {
                        GameUtils.log(logPrefix + "run::Application code threw: " + e.getMessage(), 4);
                    }
                }
                if (SdkFlags.isDebugMode()) {
                    updateTimeMs += System.currentTimeMillis() - currTime;
                }
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
                long nextFramePause = expectedNextFrameTime - System.currentTimeMillis();
                try {
                    // Sleeps at least 1 ms even when a frame overran, so other threads always get
                    // time.
                    Thread.sleep(nextFramePause < 1 ? 1 : nextFramePause);
                } catch (InterruptedException e2) {}
                if (SdkFlags.isDebugMode()) {
                    frameCounter++;
                    // Debug statistics are printed every 255 frames, and the counters are then
                    // reset.
                    if (frameCounter == 255) {
                        int elapsed = (int) (System.currentTimeMillis() - startTime);
                        if (elapsed > 0) {
                            int updatePercent = (int) ((updateTimeMs * 100) / elapsed);
                            int paintPercent = (int) ((paintTimeMs * 100) / elapsed);
                            // Gives two decimals of the percentage: 1234 ms of 10000 ms gives 12
                            // and 1234 % 100 = 34, printed as 12.34, while 5 is padded to "05".
                            int updatePercentDecimals = (int) (((updateTimeMs * 10000) / elapsed) % 100);
                            int paintPercentDecimals = (int) (((paintTimeMs * 10000) / elapsed) % 100);
                            String updatePercentDecimalsString = "" + updatePercentDecimals;
                            if (updatePercentDecimals < 10) {
                                updatePercentDecimalsString = "0" + updatePercentDecimals;
                            }
                            String paintPercentDecimalsString = "" + paintPercentDecimals;
                            if (paintPercentDecimals < 10) {
                                paintPercentDecimalsString = "0" + paintPercentDecimals;
                            }
                            int fps = (1000 * frameCounter) / elapsed;
                            GameUtils.log(logPrefix + "fps=" + fps + " updateTime=" + updateTimeMs + "ms (" + updatePercent + "." + updatePercentDecimalsString + "%) paintTime=" + paintTimeMs + "ms (" + paintPercent + "." + paintPercentDecimalsString + "%)", 2);
                        }
                        startTime = System.currentTimeMillis();
                        updateTimeMs = 0;
                        paintTimeMs = 0;
                        frameCounter = 0;
                    }
                }
            }
        }
        gameCanvas.application.onExit();
        runLoopExited = true;
        // When the loop ends through stopRunning, this calls destroyApp itself; running is already
        // false there, so it does not wait.
        if (!destroyRequested) {
            destroyApp(false);
        }
    }

    public static void stopRunning() {
        running = false;
    }

    public static String readProperty(String key) {
        return instance.getAppProperty(key);
    }
}
