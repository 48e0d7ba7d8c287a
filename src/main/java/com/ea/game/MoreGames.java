/*
 * Sets up the more-games screen once per run. The first call assigns fonts, reads the "/moregames"
 * resource into the base class's product data, then marks loading done so later calls skip it. Any
 * call with bMenu false also switches to mode "mnu".
 */
package com.ea.game;

import com.ea.sdk.PNGImage;
import com.ea.sdk.SDKMoreGames;

import java.io.IOException;
import java.io.InputStream;

public class MoreGames extends SDKMoreGames implements LayoutConstants {

    /**
     * Static, so it is shared by all instances.
     */
    static boolean loaded = false;

    MoreGames() {
        super(GameApp.screenWidth, GameApp.screenHeight);
    }

    public void loadMoreGames(boolean bMenu) {
        if (loaded) {
            if (!bMenu) {
                setMode("mnu");
            }
            return;
        }

        // Slot 2 gets the second font; the other four slots get the first.
        Object[] resources = new Object[5];
        resources[0] = GameApp.fonts[0];
        resources[2] = GameApp.fonts[1];
        resources[3] = GameApp.fonts[0];
        resources[4] = GameApp.fonts[0];
        resources[1] = GameApp.fonts[0];
        setFonts(resources);

        byte b[] = new byte[1024];

        try {
            InputStream f = getClass().getResourceAsStream("/moregames");
            // A single read fills at most the buffer's 1024 bytes.
            f.read(b);
            f.close();
            f = null;
        } catch (IOException ex) {
            SharedState.logValue("ERROR WHILE READING MORE GAMES");
        }

        PNGImage.prepare();

        setProductData(b);

        if (!bMenu) {
            setMode("mnu");
        }
        b = null;
        // Set only after product data is stored.
        loaded = true;
    }
}
