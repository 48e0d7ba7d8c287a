package com.ea.sdk;

/**
 * The application that GameCanvas holds and SDKMIDlet drives: init() once before the first frame,
 * update(now) once a frame, paint(g) on every repaint, and the three lifecycle calls.
 */
public interface GameHandler {
    public void init();

    public void update(long now);

    public void paint(SdkGraphics g);

    public void onPause();

    public void onResume();

    public void onExit();
}
