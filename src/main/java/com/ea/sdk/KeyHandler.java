package com.ea.sdk;

/**
 * Key callbacks an application may implement. GameCanvas calls them on the event thread with one
 * SDK key bit and the game time (GameCanvas.getTime()); keyHeld is called once a frame for each
 * key that is down.
 */
public interface KeyHandler {
    public void keyPressed(int key, long time);

    public void keyReleased(int key, long time);

    public void keyRepeated(int key, long time);

    public void keyHeld(int key, long time);
}
