/*
 * Screen geometry, computed once from the SDK screen size. The play view is the full width, and
 * the height minus a 38-pixel band. The map grid is the view rounded up to 12-pixel tiles plus
 * one. The remaining values are HUD and menu positions measured from the right, bottom or middle
 * of the screen.
 */
package com.ea.game;

public interface ScreenLayout
{
    static final int screenWidth = com.ea.sdk.SdkConstants.getScreenWidth();
    static final int screenHeight = com.ea.sdk.SdkConstants.getScreenHeight();
    static final int viewWidth = screenWidth - 0;
    static final int viewHeight = screenHeight - 38;
    /**
     * Ceiling of the view size over 12, plus one tile: a 240-pixel view gives 251 / 12 = 20, then
     * 21 tiles, 252 pixels.
     */
    static final int mapTilesX = ((viewWidth + 12) - 1) / 12 + 1;
    static final int mapTilesY = ((viewHeight + 12) - 1) / 12 + 1;
    static final int mapPixelWidth = mapTilesX * 12;
    static final int mapPixelHeight = mapTilesY * 12;
    static final int clipWidth = viewWidth;
    static final int clipHeight = viewHeight;
    static final int rightPanelX = screenWidth - 22;
    static final int bottomLimitY = screenHeight - 38;
    static final int hudRightX = rightPanelX;
    static final int hudBarX = (hudRightX - 14) - 16 - 15;
    static final int hudIconX = rightPanelX - 25;
    static final int hudTextX = hudIconX - 10;
    static final int hudBottomY = screenHeight - 17 - 115;
    static final int menuRightX = screenWidth - 17;
    static final int menuInnerRightX = screenWidth - 28;
    static final int centerY = screenHeight >> 1;
    static final int centerYTop = centerY - 20;
    static final int footerY = screenHeight - 30;
}
