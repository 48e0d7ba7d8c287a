package com.ea.game;

/**
 * Where World.paintPauseIcon draws the pause sign: two bars 10 pixels wide and 30 high, their
 * top 40 pixels above the bottom edge, one on each side of the screen centre.
 */
public interface Layout {
    int LEFT_BAR_START = (GameApp.screenWidth / 2) - 13;
    int LEFT_BAR_END = LEFT_BAR_START + 10;
    int RIGHT_BAR_START = (GameApp.screenWidth / 2) + 3;
    int RIGHT_BAR_END = RIGHT_BAR_START + 10;
    int BAR_TOP = GameApp.screenHeight - 40;
    int BAR_BOTTOM = BAR_TOP + 30;
}
