package com.ea.sdk;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The SDK's static services: images, bitmap fonts and text, text packs and the language header,
 * record stores, stream helpers and the log.
 *
 * A font is made of a glyph sheet and a metrics blob (all bytes unsigned):
 *   u8 firstChar, u8 glyphCount, u8 cellWidth, u8 cellHeight, u8 lineHeight,
 *   u8 offset (blank rows at the bottom of the line), glyphCount x u8 advance.
 * Glyph i (character firstChar + i) is the cell in column i % 16, row i / 16 of the sheet.
 *
 * The /hdr file (little-endian):
 *   u8 languageCount, languageCount x { u8 length, name; u8 length, soft-key label },
 *   u8 packCount, packCount x u16 resource id of text pack 0, 1, ...
 * Language n reads locale n of the resource index.
 *
 * A text pack resource (little-endian) holds the strings firstId .. firstId + count - 1:
 *   u16 firstId, u16 count, (count + 1) x u16 offset, then the string bytes (one byte a
 *   character); string k runs from offset[k] to offset[k + 1], counted from the first string byte.
 * Loading a pack keeps the strings of the packs loaded before it.
 *
 * Record id n is kept as record 1 of the record store "record" + n.
 */
public class GameUtils {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;

    public static MIDlet midlet = null;
    public static String resourceDir = "";

    private static SdkGraphics graphics = null;
    private static SdkImage fontSheet = null;
    private static byte[] fontMetrics = null;
    private static int lineSpacing = 0;

    private static byte[] header = null;
    private static int[] languageOffsets = new int[0];
    private static int packTableOffset = 0;
    private static int language = 0;

    private static final byte[] noText = new byte[0];
    private static byte[][] textData = new byte[0][];
    private static int[] textOffsets = new int[0];
    private static int[] textLengths = new int[0];

    public static void init(MIDlet m) {
        midlet = m;
    }

    public static void log(String message, int level) {
        System.out.println(message);
    }

    /****************************************************************************
                Images
    ****************************************************************************/

    private static SdkImage wrap(Image image) {
        MidpImage result = new MidpImage();
        result.setImage(image);
        return result;
    }

    public static SdkImage createImage(byte[] data, int offset, int length) {
        return wrap(Image.createImage(data, offset, length));
    }

    public static SdkImage createImage(int width, int height) {
        return wrap(Image.createImage(width, height));
    }

    public static SdkImage createRGBImage(int[] rgb, int width, int height, int flags) {
        return wrap(Image.createRGBImage(rgb, width, height, flags != 0));
    }

    public static SdkImage readImage(InputStream stream) {
        try {
            return wrap(Image.createImage(stream));
        } catch (IOException e) {
            if (SdkFlags.isDebugMode()) {
                log("GameUtils::readImage::" + e.getMessage(), 4);
            }
            return null;
        }
    }

    /****************************************************************************
                Fonts and text drawing
    ****************************************************************************/

    /** Returns a font handle: an Object[] of the glyph sheet and its metrics. */
    public static Object createFont(SdkImage sheet, byte[] metrics) {
        return new Object[] {sheet, metrics};
    }

    public static void setFont(Object font) {
        fontSheet = (SdkImage) ((Object[]) font)[0];
        fontMetrics = (byte[]) ((Object[]) font)[1];
    }

    public static void setGraphics(SdkGraphics g) {
        graphics = g;
    }

    /** The distance between lines, line spacing included. */
    public static int getLineHeight() {
        return (fontMetrics[4] & 255) + lineSpacing;
    }

    public static int getFontOffset() {
        return fontMetrics[5] & 255;
    }

    /** Added to the font's line height by getLineHeight() and the text layout. */
    public static void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    private static int charWidth(char c) {
        int index = c - (fontMetrics[0] & 255);
        if (index < 0 || index >= (fontMetrics[1] & 255)) {
            return 0;
        }
        return fontMetrics[6 + index] & 255;
    }

    private static int width(SdkString text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    public static int stringWidth(SdkString text) {
        return width(text, 0, text.length());
    }

    private static int alignY(int y, int height, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - (height >> 1);
        }
        if ((anchor & BOTTOM) != 0) {
            return y - height;
        }
        return y;
    }

    // Draws the characters start .. end - 1 with the top of the line at y
    private static void drawChars(SdkString text, int start, int end, int x, int y, int anchor) {
        if ((anchor & HCENTER) != 0) {
            x -= width(text, start, end) >> 1;
        } else if ((anchor & RIGHT) != 0) {
            x -= width(text, start, end);
        }
        int firstChar = fontMetrics[0] & 255;
        int glyphCount = fontMetrics[1] & 255;
        int cellWidth = fontMetrics[2] & 255;
        int cellHeight = fontMetrics[3] & 255;
        for (int i = start; i < end; i++) {
            int index = text.charAt(i) - firstChar;
            if (index >= 0 && index < glyphCount) {
                graphics.drawRegion(fontSheet, (index & 15) * cellWidth, (index >> 4) * cellHeight, cellWidth, cellHeight, 0, x, y, TOP | LEFT);
                x += fontMetrics[6 + index] & 255;
            }
        }
    }

    /** Draws one line of text; anchors as in MIDP (0 is TOP | LEFT). */
    public static void drawString(SdkString text, int x, int y, int anchor) {
        drawChars(text, 0, text.length(), x, alignY(y, fontMetrics[4] & 255, anchor), anchor);
    }

    /**
     * Lays text out in lines no wider than width, breaking at spaces (inside a word only when it
     * does not fit alone) and at every breakChar. Returns lines (a new array if lines is null or too
     * short): [0] is the line count, [2n - 1] and [2n] the first and the end index of line n.
     */
    public static short[] wrapText(SdkString text, short[] lines, int width, short breakChar) {
        if (lines == null) {
            lines = new short[21];
        }
        lines[0] = 0;
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == breakChar) {
                lines = addLine(lines, start, i);
                start = i + 1;
                space = -1;
                lineWidth = 0;
                continue;
            }
            int w = charWidth(c);
            if (c != ' ' && i > start && lineWidth + w > width) {
                if (space > start) {
                    lines = addLine(lines, start, space);
                    start = space + 1;
                } else {
                    lines = addLine(lines, start, i);
                    start = i;
                }
                space = -1;
                lineWidth = width(text, start, i);
            }
            if (c == ' ') {
                space = i;
            }
            lineWidth += w;
        }
        return addLine(lines, start, length);
    }

    private static short[] addLine(short[] lines, int start, int end) {
        int line = lines[0] + 1;
        if (lines.length <= (line << 1)) {
            short[] grown = new short[(line << 1) + 21];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            lines = grown;
        }
        lines[(line << 1) - 1] = (short) start;
        lines[line << 1] = (short) end;
        lines[0] = (short) line;
        return lines;
    }

    /**
     * Draws count lines of a wrapText layout from line firstLine (lines count from 1); the anchor
     * places the block as a whole and each line within its width.
     */
    public static void drawWrappedText(SdkString text, short[] lines, int firstLine, int count, int x, int y, int anchor) {
        int lastLine = Math.min(firstLine + count - 1, lines[0]);
        int lineHeight = getLineHeight();
        y = alignY(y, (lastLine - firstLine) * lineHeight + (fontMetrics[4] & 255), anchor);
        for (int line = firstLine; line <= lastLine; line++) {
            drawChars(text, lines[(line << 1) - 1], lines[line << 1], x, y, anchor);
            y += lineHeight;
        }
    }

    /****************************************************************************
                Strings by id, text packs and languages
    ****************************************************************************/

    // Sets buf (or a new string if buf is null) to the bytes of a string; a mutable buf gets a copy
    private static SdkString toText(SdkString buf, byte[] data, int offset, int length) {
        SdkString text = (buf == null || buf.isMutable()) ? new SdkString() : buf;
        text.data = data;
        text.offset = offset;
        text.charCount = (short) length;
        text.flags = 1;
        if (buf != null && buf.isMutable()) {
            buf.setLength(0);
            return buf.append(text);
        }
        return text;
    }

    /** The string with this id from the text packs loaded so far (empty if none has it). */
    public static SdkString getString(int id, SdkString buf) {
        if (id < 0 || id >= textData.length || textData[id] == null) {
            return toText(buf, noText, 0, 0);
        }
        return toText(buf, textData[id], textOffsets[id], textLengths[id]);
    }

    public static void loadTextPack(int pack) {
        byte[] data = ResourceStream.loadBytes(readShort(header, packTableOffset + (pack << 1)) & 0xFFFF);
        int firstId = readShort(data, 0) & 0xFFFF;
        int count = readShort(data, 2) & 0xFFFF;
        int stringsOffset = 4 + ((count + 1) << 1);
        if (firstId + count > textData.length) {
            byte[][] grownData = new byte[firstId + count][];
            int[] grownOffsets = new int[firstId + count];
            int[] grownLengths = new int[firstId + count];
            System.arraycopy(textData, 0, grownData, 0, textData.length);
            System.arraycopy(textOffsets, 0, grownOffsets, 0, textOffsets.length);
            System.arraycopy(textLengths, 0, grownLengths, 0, textLengths.length);
            textData = grownData;
            textOffsets = grownOffsets;
            textLengths = grownLengths;
        }
        for (int i = 0; i < count; i++) {
            int start = readShort(data, 4 + (i << 1)) & 0xFFFF;
            textData[firstId + i] = data;
            textOffsets[firstId + i] = stringsOffset + start;
            textLengths[firstId + i] = (readShort(data, 6 + (i << 1)) & 0xFFFF) - start;
        }
    }

    /** Reads the /hdr bytes and returns the number of languages. */
    public static int parseHeader(byte[] hdr) {
        header = hdr;
        languageOffsets = new int[hdr[0] & 255];
        int pos = 1;
        for (int i = 0; i < languageOffsets.length; i++) {
            languageOffsets[i] = pos;
            pos += 1 + (hdr[pos] & 255);
            pos += 1 + (hdr[pos] & 255);
        }
        packTableOffset = pos + 1;
        return languageOffsets.length;
    }

    /** String idx (0 the name, 1 the soft-key label) of language lang, from /hdr. */
    public static SdkString getLanguageString(int lang, int idx, SdkString buf) {
        int pos = languageOffsets[lang];
        for (int i = 0; i < idx; i++) {
            pos += 1 + (header[pos] & 255);
        }
        return toText(buf, header, pos + 1, header[pos] & 255);
    }

    /** The language to use: the saved one if valid, the only one if there is one, else -1 (ask). */
    public static int resolveLanguage(int saved) {
        if (saved >= 0 && saved < languageOffsets.length) {
            return saved;
        }
        return languageOffsets.length == 1 ? 0 : -1;
    }

    public static void setLanguage(int lang) {
        language = lang;
        ResourceStream.setLocale(lang);
    }

    public static int getLanguage() {
        return language;
    }

    /** Characters over 127 of one-byte strings are ISO-8859-1. */
    public static short decodeChar(short c) {
        return c;
    }

    public static int encodeChar(short c) {
        return c > 255 ? '?' : c;
    }

    /****************************************************************************
                Record stores
    ****************************************************************************/

    private static String recordName(int id) {
        return "record" + id;
    }

    public static void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordName(id), true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            log("GameUtils::saveRecord::" + id + ": " + e, 4);
        }
    }

    /** The bytes stored under id, or null if there are none. */
    public static byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordName(id), false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** True when nothing is stored under id. */
    public static boolean isRecordEmpty(int id) {
        return loadRecord(id) == null;
    }

    public static void deleteRecord(int id) {
        try {
            RecordStore.deleteRecordStore(recordName(id));
        } catch (Exception e) {
        }
    }

    /****************************************************************************
                Bytes and streams
    ****************************************************************************/

    /** The little-endian short at pos. */
    public static short readShort(byte[] data, int pos) {
        return (short) ((data[pos] & 255) | ((data[pos + 1] & 255) << 8));
    }

    /** Reads until length bytes are read or the stream ends; -1 if it ended before any. */
    public static int read(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int count = stream.read(buffer, offset + total, length - total);
            if (count < 0) {
                return total == 0 ? -1 : total;
            }
            total += count;
        }
        return total;
    }

    /** Skips count bytes, or up to the end of the stream; returns the number skipped. */
    public static long skipBytes(InputStream stream, long count) throws IOException {
        long skipped = 0;
        while (skipped < count) {
            long step = stream.skip(count - skipped);
            if (step <= 0) {
                if (stream.read() < 0) {
                    break;
                }
                step = 1;
            }
            skipped += step;
        }
        return skipped;
    }

    public static void platformRequest(String uri) {
        try {
            midlet.platformRequest(uri);
        } catch (Exception e) {
            log("GameUtils::platformRequest::" + e, 4);
        }
    }
}
