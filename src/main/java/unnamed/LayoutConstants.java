/*
 * Screen layout numbers for classes that implement this interface. As interface fields they are
 * static and final, so each expression on Game.screenWidth, Game.screenHeight or Game.statusHeight
 * is evaluated once, when the interface is initialized, and later changes to those fields are not
 * reflected.
 */
package unnamed;

public interface LayoutConstants {

    int CONTENT_WIDTH = (Game.screenWidth - 22 - 30) - 20;

    int[] HEADER_VALUES = new int[]{71, 12, 244, 659, 242, 11};

    int CONTENT_HEIGHT = Game.statusHeight - 20;

    int COLUMN_WIDTH = (Game.screenWidth - 8) / 6;

    /**
     * A 6 by 6 table in which -1 fills empty cells and the remaining twelve cells hold 0 to 11,
     * each once.
     */
    byte[][] NAV_MAP = new byte[][]{
            {3, 2, -1, -1, -1, 9},
            {-1, -1, -1, -1, 8, -1},
            {4, -1, 1, -1, -1, 10},
            {-1, -1, 0, 7, -1, -1},
            {-1, -1, -1, 6, -1, -1},
            {-1, 5, -1, -1, -1, 11}
    };

    int[] COLOR_DARK = {0, 0, -16603418};

    int[] COLOR_LIGHT = {0, 0, -874585};

    /**
     * Entries come in pairs whose first member is mostly built from half the screen width and
     * whose second is a fixed value such as 200, 182 or 125.
     */
    int[] SCROLLBAR_POS = new int[]{-100, 200, (Game.screenWidth >> 1) - 50 - 2, 200,
            (Game.screenWidth >> 1) - 50 + 2, 200, Game.screenWidth, 200,
            (Game.screenWidth >> 1) - 50 - 25 - 4, 125, (Game.screenWidth >> 1) - 50 + 25 + 3, 125
    };

    int[] BUTTON_A = new int[]{(Game.screenWidth >> 1) - 50 + 2, 182,
            (Game.screenWidth >> 1) - 50 + 25 + 3, 182,
            (Game.screenWidth >> 1) - 50 - 25 - 4, 182, (Game.screenWidth >> 1) - 50 - 2, 182
    };

    int[] BUTTON_B = new int[]{(Game.screenWidth >> 1) - 50 - 25 - 4, 182,
            (Game.screenWidth >> 1) - 50 + 2, 125, (Game.screenWidth >> 1) - 50 - 2, 200,
            (Game.screenWidth >> 1) - 50 - 2, 182
    };

    int[] BUTTON_C = new int[]{(Game.screenWidth >> 1) - 50 + 25 + 3, 183,
            (Game.screenWidth >> 1) - 50 + 25 + 3, 125, (Game.screenWidth >> 1) - 50 + 2, 200,
            (Game.screenWidth >> 1) - 50 + 2, 182
    };

    int WIDTH = Game.screenWidth;

    int HEIGHT = Game.screenHeight;

    int INFO_X = WIDTH - 36;

    int CLOSE_X = WIDTH - 8;

    int CENTER_Y = HEIGHT / 2 - 11;

    int HELP_X = Game.screenWidth - 27;

    int CENTER_X = Game.screenWidth >> 1;

    int THIRD_H = Game.screenHeight / 3;

    int SIDE_H = Game.screenHeight / 3;

    int HALF_H = Game.screenHeight >> 1;
}
