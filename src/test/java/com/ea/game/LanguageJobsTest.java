package com.ea.game;

import static com.ea.sdk.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.GameUtils;

/**
 * Job 2: the language. The data set has one language, so the boot list (state 13) shows only when
 * the header names more and none is saved; the first test gives the header a second language. The
 * tests share one game run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageJobsTest {
    /** The data's /hdr with a second language entry after the first. */
    private static byte[] twoLanguageHeader() throws Exception {
        byte[] hdr;
        try (InputStream in = LanguageJobsTest.class.getResourceAsStream("/hdr")) {
            hdr = in.readAllBytes();
        }
        int end = 1 + 1 + (hdr[1] & 255);
        end += 1 + (hdr[end] & 255);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(hdr, 1, end - 1);
        out.write(6);
        out.write("Second".getBytes("ISO-8859-1"));
        out.write(2);
        out.write("OK".getBytes("ISO-8859-1"));
        out.write(hdr, end, hdr.length - end);
        return out.toByteArray();
    }

    @Test
    public void a_bootWithoutSavedLanguageListsTheLanguagesAndAppliesTheChoice() throws Exception {
        start();
        frame();
        assertEquals(1, GameApp.gameState);
        GameMenu.itemCount = GameUtils.parseHeader(twoLanguageHeader());
        assertTrue("language list after the splash", untilState(13, 100));
        frames(2);
        assertTrue(litPixels() > 0);
        press(UP);
        assertEquals("up wraps to the last language", 1, GameMenu.selectedIndex);
        press(DOWN);
        assertEquals("down wraps to the first", 0, GameMenu.selectedIndex);
        press(FIRE);
        assertEquals(2, GameApp.gameState);
        assertEquals(0, GameApp.languageIndex);
        assertEquals(0, GameUtils.getLanguage());
    }

    @Test
    public void b_optionsLanguageIsAppliedAndSaved() throws Exception {
        assertTrue("sound prompt", untilState(3, 400));
        frames(10);
        press(RIGHT_SOFT);
        frames(5);
        press(FIRE);
        assertTrue("main menu", untilState(4, 400));
        frames(20);
        // Campaign, (continue hidden), more games, options
        press(DOWN);
        press(DOWN);
        frames(2);
        press(FIRE);
        assertTrue("options", until(() -> GameMenu.screenState == 7, 100));
        frames(5);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue("language list", until(() -> GameMenu.screenState == 1, 100));
        assertEquals(GameUtils.getLanguage(), GameMenu.selectedIndex);
        frames(2);
        assertTrue(litPixels() > 0);
        GameApp.languageIndex = -1;
        GameUtils.deleteRecord(GameApp.settingsRecordId);
        press(FIRE);
        assertEquals(0, GameApp.languageIndex);
        // the settings record holds it for the next start
        GameApp.languageIndex = -1;
        GameApp.resetBuffer();
        GameApp.loadSettings();
        assertEquals(0, GameApp.languageIndex);
        press(RIGHT_SOFT);
        assertTrue("back to options", until(() -> GameMenu.screenState == 7, 20));
    }
}
