/*
 * Screen layout values shared by the classes that implement this interface, mostly derived from
 * GameApp.screenWidth and GameApp.screenHeight. As interface fields they are computed once, when
 * the interface is first initialized, so they keep the screen size read at that moment. The
 * coordinate arrays hold x, y pairs, and several are placed around (screenWidth >> 1) - 50.
 */
package com.ea.game;

public interface LayoutConstants {
    int[] panelValues = new int[] { 69, 10, 245, 660, 243, 9 };
    int leftMargin = (GameApp.screenWidth - 101);
    int rightMargin = (GameApp.screenWidth - 40);
    int topOffset = ((GameApp.screenWidth - 318) / 2);
    byte[][] directionTable = new byte[][] { { 3, 2, -1, -1, -1, 9 },
            { -1, -1, -1, -1, 8, -1 }, { 4, -1, 1, -1, -1, 10 }, { -1, -1, 0, 7, -1, -1 },
            { -1, -1, -1, 6, -1, -1 }, { -1, 5, -1, -1, -1, 11 } };
    int centerX = GameApp.screenWidth / 2;
    int titleY = 7 + (GameApp.screenWidth / 2 - 92);
    int[] colorDark = new int[] { 0, 0, -16603418 };
    int[] colorLight = new int[] { 0, 0, -874585 };
    /**
     * Six x, y pairs; the first sits off screen at x -100, and the others are offset from
     * (screenWidth >> 1) - 50. With a 240-pixel width that centre is 70, so the second pair is 68,
     * 160 and the third 72, 160.
     */
    int[] frameCoords = new int[] { -100, 160, (GameApp.screenWidth >> 1) - 50 - 2, 160,
            (GameApp.screenWidth >> 1) - 50 + 2, 160, GameApp.screenWidth, 160,
            (GameApp.screenWidth >> 1) - 50 - 25 - 4, 85,
            (GameApp.screenWidth >> 1) - 50 + 25 + 3, 85 };
    int[] slotCoords = new int[] { (GameApp.screenWidth >> 1) - 50 + 2, 142,
            (GameApp.screenWidth >> 1) - 50 + 25 + 3, 142,
            (GameApp.screenWidth >> 1) - 50 - 25 - 4, 142, (GameApp.screenWidth >> 1) - 50 - 2,
            142 };
    /**
     * leftCoords and rightCoords reuse the x positions of frameCoords and slotCoords, mixed with
     * the rows 85, 142/143 and 160.
     */
    int[] leftCoords = new int[] { (GameApp.screenWidth >> 1) - 50 - 25 - 4, 142,
            (GameApp.screenWidth >> 1) - 50 + 2, 85, (GameApp.screenWidth >> 1) - 50 - 2, 160,
            (GameApp.screenWidth >> 1) - 50 - 2, 142 };
    int[] rightCoords = new int[] { (GameApp.screenWidth >> 1) - 50 + 25 + 3, 143,
            (GameApp.screenWidth >> 1) - 50 + 25 + 3, 85, (GameApp.screenWidth >> 1) - 50 + 2,
            160, (GameApp.screenWidth >> 1) - 50 + 2, 142 };
    int subtitleY = (GameApp.screenWidth / 2 - 85);
    int bottomY = (GameApp.screenWidth - 30);
    int midX = (GameApp.screenWidth / 2);
    int labelY = (6 + GameApp.screenWidth / 2 - 19);
    /**
     * Value positions follow their label positions by fixed steps: valueY is 10 below labelY,
     * buttonValueX is 10 right of buttonX, and footerValueY is 30 below footerY.
     */
    int valueY = labelY + 10;
    int buttonX = (-1 + GameApp.screenWidth / 2) + 4;
    int buttonValueX = buttonX + 10;
    int footerY = (GameApp.screenHeight - 40);
    int footerValueY = footerY + 30;
    /**
     * Left edge of the slot detail box on the unit picker, the same x as the picker's intro box.
     */
    int infoBoxX = 40;
}
