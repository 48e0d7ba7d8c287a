/*
 * Checks the SDK layer inside a headless MicroEmulator. It covers resource lookup with
 * per-language overrides, the language header and text packs, font metrics and text wrapping,
 * record storage, and the mapping of device key codes to SDK key bits with their per-frame states.
 * The emulator starts once per class before any test. The resource test writes its own archive to
 * disk and restores the global resource settings in a finally block, so tests run after it load
 * the game's own data.
 */
package com.ea.sdk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SDK rules the game rests on, run in MicroEmulator's headless environment (for RMS and lcdui). */
public class SdkTest {
    /** The MIDlet the headless emulator starts; it only gives the tests a MIDP environment. */
    public static class Host extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    @BeforeClass
    public static void startEmulator() {
        System.setProperty("java.awt.headless", "true");
        // Record stores live in memory, so each run starts with no records, which the first check
        // of recordsRoundTripOnePerId depends on.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Host.class.getName()});
        new SDKMIDlet();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static void write(File dir, String name, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    @Test
    public void resourcesHeaderAndTextPacksFollowTheLanguage() throws Exception {
        byte[] res0 = bytes(1, 2, 3, 4, 5, 6);
        // text pack: strings 10 and 11
        byte[] res2 = join(bytes(10, 0, 2, 0, 0, 0, 5, 0, 10, 0), "HelloWorld".getBytes());
        // Data file 0 holds resource 0 (6 bytes), resource 1 ("E") and resource 2 back to back;
        // df1, the language-1 file, holds only the override "DE" for resource 1.
        byte[] df0 = join(res0, "E".getBytes(), res2);
        byte[] df1 = "DE".getBytes();
        // version, 1 data file, 2-byte offsets, 1 extra locale; file 0: last id 2, sizes, unused;
        // 3 resources: flags, default offset (resource 1 also has a locale-1 offset)
        byte[] index = bytes(0, 1, 0, 2, 1, 2, 0, df0.length, 0, df1.length, 0, 0, 0, 3, 0,
                0, 0, 0, 1, 6, 0, 0, 0, 0, 7, 0);
        // The files go under the directory the test classes are loaded from, so resourceDir
        // "sdktest/" below points the loader at them.
        File dir = new File(new File(SdkTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "sdktest");
        dir.mkdirs();
        write(dir, "index", index);
        write(dir, "df0_0", df0);
        write(dir, "df0_1", df1);
        // Two languages, each a length-prefixed name and OK label, then the pack table in the
        // layout GenData.header writes; parseHeader returns the language count, 2.
        byte[] hdr = join(bytes(2, 7), "English".getBytes(), bytes(2), "OK".getBytes(), bytes(7), "Deutsch".getBytes(),
                bytes(2), "Ja".getBytes(), bytes(1, 2, 0));
        GameUtils.resourceDir = "sdktest/";
        // Clearing this makes the next load read the index written above, not one cached by an
        // earlier load.
        ResourceStream.indexLoaded = false;
        try {
            assertEquals(2, GameUtils.parseHeader(hdr));
            assertEquals("Deutsch", GameUtils.getLanguageString(1, 0, null).toString());
            assertEquals("Ja", GameUtils.getLanguageString(1, 1, new SdkString("")).toString());
            assertEquals(-1, GameUtils.resolveLanguage(-1));
            assertEquals(1, GameUtils.resolveLanguage(1));

            GameUtils.setLanguage(0);
            ResourceStream stream = new ResourceStream(0);
            // Little-endian: bytes 1, 2 give 0x0201 and bytes 3..6 give 0x06050403. read then
            // returns -1, because the stream ends at resource 0's size even though "E" follows in
            // the same data file.
            assertEquals(0x0201, stream.readShort());
            assertEquals(0x06050403, stream.readInt());
            assertEquals(-1, stream.read());
            stream.close();
            assertEquals("E", new String(ResourceStream.loadBytes(1)));
            // The pack's offsets split "HelloWorld" into string 10 "Hello" and string 11 "World";
            // with a null buffer a new string is returned, while a given buffer is filled and
            // returned itself.
            GameUtils.loadTextPack(0);
            assertEquals("World", GameUtils.getString(11, null).toString());
            SdkString buffer = new SdkString(16, 1);
            assertSame(buffer, GameUtils.getString(10, buffer));
            assertEquals("Hello", buffer.toString());

            GameUtils.setLanguage(1);
            // Language 1 replaces only resource 1; resources 0 and 2 have no locale-1 offset and
            // fall back to the default bytes.
            assertEquals("DE", new String(ResourceStream.loadBytes(1)));
            assertArrayEquals(res0, ResourceStream.loadBytes(0));
            assertArrayEquals(res2, ResourceStream.loadBytes(2));
        } finally {
            GameUtils.setLanguage(0);
            ResourceStream.indexLoaded = false;
            GameUtils.resourceDir = "";
        }
    }

    /**
     * lines[0] is the line count, followed by a start and end index into the text for each line.
     */
    private static List<String> lines(SdkString text, short[] lines) {
        List<String> result = new ArrayList<>();
        for (int n = 1; n <= lines[0]; n++) {
            result.add(text.toString().substring(lines[2 * n - 1], lines[2 * n]));
        }
        return result;
    }

    @Test
    public void textWrapsAtSpacesWidthAndBar() {
        // characters 32..127, 8x10 cells, line height 10, offset 2, every advance 6
        byte[] metrics = new byte[6 + 96];
        System.arraycopy(bytes(32, 96, 8, 10, 10, 2), 0, metrics, 0, 6);
        java.util.Arrays.fill(metrics, 6, metrics.length, (byte) 6);
        GameUtils.setFont(GameUtils.createFont(null, metrics));
        SdkString text = new SdkString("ab cd|efghijkl mn");
        assertEquals(6 * 17, GameUtils.stringWidth(text));
        // Width 24 is four 6-px advances. "ab cd" (30 px) breaks at the space, '|' forces a break,
        // and "efghijkl" has no space, so it is cut at four characters. Lines are read from the
        // returned array, since the one passed has room for one line only.
        short[] wrapped = GameUtils.wrapText(text, new short[3], 24, (short) '|');
        assertEquals(List.of("ab", "cd", "efgh", "ijkl", "mn"), lines(text, wrapped));
        GameUtils.setLineSpacing(-3);
        // Line height 10 plus spacing -3 gives 7; spacing is reset to 0 right after.
        assertEquals(7, GameUtils.getLineHeight());
        GameUtils.setLineSpacing(0);
        assertEquals(2, GameUtils.getFontOffset());
    }

    @Test
    public void recordsRoundTripOnePerId() {
        assertTrue(GameUtils.isRecordEmpty(5));
        GameUtils.saveRecord(5, bytes(1, 2, 3));
        GameUtils.saveRecord(6, bytes(9));
        // Saving id 5 again replaces its bytes rather than adding a second record, and id 6 stays
        // separate.
        GameUtils.saveRecord(5, bytes(4, 5));
        assertFalse(GameUtils.isRecordEmpty(5));
        assertArrayEquals(bytes(4, 5), GameUtils.loadRecord(5));
        assertArrayEquals(bytes(9), GameUtils.loadRecord(6));
        GameUtils.deleteRecord(5);
        assertTrue(GameUtils.isRecordEmpty(5));
        // After deleteRecord, loadRecord returns null rather than an empty array.
        assertNull(GameUtils.loadRecord(5));
    }

    /** An application that records the key callbacks it gets. */
    static class Keys implements GameHandler, KeyHandler {
        final List<String> calls = new ArrayList<>();
        public void init() {}
        public void update(long now) {}
        public void paint(SdkGraphics g) {}
        public void onPause() {}
        public void onResume() {}
        public void onExit() {}
        public void keyPressed(int key, long time) { calls.add("P" + key); }
        public void keyReleased(int key, long time) { calls.add("R" + key); }
        public void keyRepeated(int key, long time) { calls.add("T" + key); }
        public void keyHeld(int key, long time) { calls.add("H" + key); }
    }

    @Test
    public void keyCodesBecomeSdkBitsAndFrameStates() {
        GameCanvas canvas = new GameCanvas();
        Keys keys = new Keys();
        canvas.application = keys;
        GameCanvas.setKeyState(0);
        // Digit keys map to 128 << n (KEY_NUM9 gives 65536), and an unknown code such as 1000
        // gives 0.
        int[][] codes = {{-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {-5, 16}, {-6, 32}, {-7, 64}, {Canvas.KEY_NUM0, 128},
                {Canvas.KEY_NUM9, 65536}, {Canvas.KEY_STAR, 131072}, {Canvas.KEY_POUND, 262144}, {-9, 524288},
                {-88, 1048576}, {-36, 2097152}, {-37, 4194304}, {1000, 0}};
        for (int[] c : codes) {
            assertEquals("key code " + c[0], c[1], canvas.getKeyBit(c[0]));
        }

        // KEY_NUM3 is bit 128 << 3 = 1024. The press callback fires at once and the key counts as
        // held at once, but as pressed only from the next beginFrame.
        canvas.keyPressed(Canvas.KEY_NUM3);
        assertEquals(List.of("P1024"), keys.calls);
        assertFalse(GameCanvas.isKeyPressed(1024));
        assertTrue(GameCanvas.isKeyHeld(1024));
        canvas.beginFrame();
        // A mask of several bits is true when any of them is pressed, so 1024 | 1 passes although
        // 1 alone does not.
        assertTrue(GameCanvas.isKeyPressed(1024 | 1));
        assertFalse(GameCanvas.isKeyPressed(1));
        canvas.keyRepeated(Canvas.KEY_NUM3);
        canvas.keyReleased(Canvas.KEY_NUM3);
        canvas.beginFrame();
        // H is added by beginFrame while the key is down; T and R come straight from the repeat
        // and release callbacks.
        assertEquals(List.of("P1024", "H1024", "T1024", "R1024"), keys.calls);
        assertFalse(GameCanvas.isKeyPressed(1024));
        assertFalse(GameCanvas.isKeyHeld(1024));
        assertTrue(GameCanvas.isKeyReleased(1024));

        // a key handled on its press (2) acts no more: neither held nor released later
        canvas.keyPressed(-1);
        canvas.beginFrame();
        canvas.beginFrame();
        canvas.keyPressed(-6);
        canvas.beginFrame();
        canvas.keyPressed(-2);
        GameCanvas.setKeyState(2);
        assertFalse(GameCanvas.isKeyPressed(32 | 2));
        assertFalse(GameCanvas.isKeyHeld(32 | 2));
        // UP, pressed two frames earlier, is unaffected by setKeyState(2), while LEFT_SOFT
        // (pressed this frame) and DOWN (pressed since beginFrame) drop out.
        assertTrue(GameCanvas.isKeyHeld(1));
        canvas.keyReleased(-6);
        canvas.beginFrame();
        assertFalse(GameCanvas.isKeyReleased(32));
        // a handled release (1) is gone for the rest of the frame, and so are held keys' releases
        canvas.keyReleased(-1);
        canvas.beginFrame();
        GameCanvas.setKeyState(1);
        assertFalse(GameCanvas.isKeyReleased(1));
    }
}
