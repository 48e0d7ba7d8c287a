/*
 * Serves game resources as bounded InputStreams over shared packed data files. The first
 * construction parses the whole index into static tables. lookupResource then turns a resource id
 * into a data file, start offset, length and effective locale, and the instance reads no further
 * than that length. close() does not close the file stream: it parks it in the static cache with
 * its file position, so a later resource at a higher offset in the same file and locale can skip
 * forward instead of reopening the file. purgeCache and setLocale drop the parked stream, and the
 * static loaders wrap all this for byte arrays, images and palette-swapped images.
 */
package com.ea.sdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resource number n from the data files named by the index file "/" + GameUtils.resourceDir + "index"
 * (little-endian; B = bytesPerOffset, L = extra locales):
 *   u8 version (0), u16 dataFileCount, u8 B, u8 L,
 *   dataFileCount x { u16 last resource id in the file, (L + 1) x uB file size per locale, uB unused },
 *   u16 resourceCount, resourceCount x { ceil(L / 8) bytes locale flags (bit i: has a version for
 *   locale i + 1), uB offset in the locale-0 file, one uB offset per flag set }.
 * Data file f of locale l is "df" + f + "_" + l: the resources back to back. A resource that has no
 * version for the current locale (setLocale) is read from locale 0.
 */
public class ResourceStream extends InputStream {
    /**
     * Set only in debug mode; it stays null otherwise and is read only inside debug branches.
     */
    private static String logPrefix = null;

    /**
     * initLoader sets this after its first run even when reading failed, so the constructor parses
     * the index at most once.
     */
    static boolean indexLoaded = false;
    private static int dataFileCount;
    private static int bytesPerOffset;
    private static int localeCount;
    /**
     * For each data file, the highest resource id it holds; lookupResource expects these in
     * ascending order.
     */
    private static int[] lastResourceIds;
    /**
     * Indexed [data file][locale], with column 0 for the default locale; it gives the end offset
     * of the last resource in each file.
     */
    private static int[][] dataFileSizes;
    private static int resourceCount;
    /**
     * supplementFlags[res][l - 1] is true when locale l has its own copy of resource res;
     * supplementOffsets[res] holds one offset per true flag in ascending locale order.
     */
    private static boolean[][] supplementFlags;
    private static int[] defaultOffsets;
    private static int[][] supplementOffsets;
    /**
     * The locale set by setLocale that lookupResource applies; it is 0 until setLocale is called.
     */
    private static int cachedLocale;
    /**
     * The parked stream together with cachedDfi, cachedEnd (its absolute position in the file) and
     * cachedLocaleId; close writes these and the constructor tests them.
     */
    private static InputStream cachedStream = null;
    private static int cachedDfi;
    private static int cachedEnd;
    private static int cachedLocaleId;
    private static final byte[] paletteTag = {80, 76, 84, 69};
    private InputStream dataStream;
    /**
     * The number of bytes of this resource consumed, counted from resOffset; reads stop when it
     * reaches resLength.
     */
    private int bytesRead;
    private int resOffset;
    private int resLength;
    private int dfi;
    private int locale;
    private String resourcePath;

    static {
        // The -1 values mean no parked position can match until the first close.
        cachedDfi = -1;
        cachedEnd = -1;
        cachedLocaleId = -1;
        if (SdkFlags.isDebugMode()) {
            logPrefix = "SDKInputStream::";
        }
    }

    /**
     * Assembles a little-endian value: the first byte read becomes the lowest byte. For example,
     * bytes 0x34, 0x12 with bytes = 2 give 0x1234.
     */
    private static int readUnsigned(InputStream stream, int bytes) throws IOException {
        int result = 0;
        int bitCount = bytes << 3;
        for (int shift = 0; shift < bitCount; shift += 8) {
            result |= (stream.read() & 255) << shift;
        }
        return result;
    }

    private static void initLoader() {
        if (SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "initLoader::reading the index file", 1);
            if (indexLoaded) {
                GameUtils.log(logPrefix + "initLoader::initLoader called twice!", 3);
            }
        }
        // Loads through the class of SDKMIDlet.instance, so the MIDlet must already be
        // constructed.
        InputStream stream = SDKMIDlet.instance.getClass().getResourceAsStream("/" + GameUtils.resourceDir + "index");
        if (stream == null && SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "initLoader:: cannot read index file (getResourceAsStream on /index returned null)", 4);
        }
        try {
            if (SdkFlags.isDebugMode()) {
                byte version;
                // The version is checked only in debug mode; release builds just consume the byte.
                if ((version = (byte) readUnsigned(stream, 1)) != 0) {
                    GameUtils.log(logPrefix + "initLoader:: index version byte does not match the expected value; required version is: " + 0, 4);
                }
            } else {
                readUnsigned(stream, 1);
            }
            dataFileCount = readUnsigned(stream, 2);
            bytesPerOffset = readUnsigned(stream, 1);
            localeCount = readUnsigned(stream, 1);
            if (SdkFlags.isDebugMode()) {
                GameUtils.log(logPrefix + "initLoader::dft::dataFileCount: " + dataFileCount, 1);
                GameUtils.log(logPrefix + "initLoader::dft::bytesPerOffset: " + bytesPerOffset, 1);
                GameUtils.log(logPrefix + "initLoader::dft::extraLocalizationsCount: " + localeCount, 1);
            }
            lastResourceIds = new int[dataFileCount];
            dataFileSizes = new int[dataFileCount][localeCount + 1];
            for (int dfi = 0; dfi < dataFileCount; dfi++) {
                lastResourceIds[dfi] = readUnsigned(stream, 2);
                if (SdkFlags.isDebugMode()) {
                    GameUtils.log(logPrefix + "initLoader::dft::lastResourceIDs[" + dfi + "]: " + lastResourceIds[dfi], 1);
                }
                for (int locId = 0; locId < localeCount + 1; locId++) {
                    dataFileSizes[dfi][locId] = readUnsigned(stream, bytesPerOffset);
                    if (SdkFlags.isDebugMode()) {
                        GameUtils.log(logPrefix + "initLoader::dft::dataFileSizes[" + dfi + "][" + locId + "]: " + dataFileSizes[dfi][locId], 1);
                    }
                }
                // Consumes the unused trailing field so the next file entry starts at the right
                // byte.
                readUnsigned(stream, bytesPerOffset);
            }
            resourceCount = readUnsigned(stream, 2);
            if (SdkFlags.isDebugMode()) {
                GameUtils.log(logPrefix + "initLoader::ridot::nb_res" + resourceCount, 1);
            }
            // Rounds up to whole bytes: 3 extra locales need 1 flag byte, and 9 need 2.
            int flagByteCount = localeCount / 8;
            if (localeCount % 8 > 0) {
                flagByteCount++;
            }
            supplementFlags = new boolean[resourceCount][localeCount];
            defaultOffsets = new int[resourceCount];
            supplementOffsets = new int[resourceCount][];
            for (int resId = 0; resId < resourceCount; resId++) {
                // The flag bytes are read little-endian, so bit i of the result belongs to locale
                // i + 1.
                int flags = readUnsigned(stream, flagByteCount);
                int supplementCount = 0;
                for (int locId2 = 0; locId2 < localeCount; locId2++) {
                    supplementFlags[resId][locId2] = (flags & (1 << locId2)) != 0;
                    if (supplementFlags[resId][locId2]) {
                        supplementCount++;
                    }
                }
                defaultOffsets[resId] = readUnsigned(stream, bytesPerOffset);
                if (SdkFlags.isDebugMode()) {
                    GameUtils.log(logPrefix + "initLoader::ridot::default_off[" + resId + "]: " + defaultOffsets[resId], 1);
                }
                supplementOffsets[resId] = new int[supplementCount];
                int supplementIndex = 0;
                for (int locId3 = 0; locId3 < localeCount; locId3++) {
                    if (supplementFlags[resId][locId3]) {
                        supplementIndex++;
                        // Offsets are stored in the order their flags appear, which is how
                        // lookupResource indexes them.
                        supplementOffsets[resId][supplementIndex - 1] = readUnsigned(stream, bytesPerOffset);
                        if (SdkFlags.isDebugMode()) {
                            GameUtils.log(logPrefix + "initLoader::ridot::supl_off[" + resId + "][" + (supplementIndex - 1) + "]: " + supplementOffsets[resId][supplementIndex - 1], 1);
                        }
                    }
                }
            }
        } catch (IOException ioException) {
            if (SdkFlags.isDebugMode()) {
                GameUtils.log(logPrefix + "initLoader:: cannot read index file: " + ioException.getMessage(), 4);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        // This is reached after an IOException too, leaving whatever tables were filled in place.
        indexLoaded = true;
    }

    /**
     * Returns {data file, offset, length, effective locale}; the effective locale is 0 when the
     * resource has no copy for cachedLocale.
     */
    private static int[] lookupResource(int resId) {
        int locId = cachedLocale;
        int resOffset = 0;
        if (locId == 0) {
            resOffset = defaultOffsets[resId];
        } else if (supplementFlags[resId][locId - 1]) {
            // The supplement's slot is the number of set flags for lower locales. With flags
            // {true, false, true} and locale 3, one earlier flag is set, so slot 1 is used.
            int supplementIndex = 0;
            for (int i = 0; i < locId - 1; i++) {
                if (supplementFlags[resId][i]) {
                    supplementIndex++;
                }
            }
            resOffset = supplementOffsets[resId][supplementIndex];
        } else {
            // No copy exists for this locale, so the default offset and locale-0 file are used
            // instead.
            locId = 0;
            resOffset = defaultOffsets[resId];
        }
        // Picks the first file after file 0 whose range covers resId. With lastResourceIds {9, 19,
        // 29}, id 12 gives file 1; id 5 matches none and stays in file 0.
        int dfi = 0;
        for (int i2 = 0; i2 < dataFileCount; i2++) {
            if (lastResourceIds[i2] >= resId && i2 > 0 && lastResourceIds[i2 - 1] < resId) {
                dfi = i2;
                break;
            }
        }
        int resLength = 0;
        // A resource ends where the next one in the same file and locale begins. The last resource
        // of a file ends at the file's size instead.
        if (resId != lastResourceIds[dfi]) {
            for (int i3 = resId + 1; i3 < resourceCount; i3++) {
                if (locId == 0) {
                    // Every resource has a default copy, so in locale 0 the very next id bounds
                    // this one: offsets 100 and 160 give a length of 60.
                    resLength = defaultOffsets[i3] - resOffset;
                    break;
                } else if (supplementFlags[i3][locId - 1]) {
                    // Starting at -1 and counting flags up to locale locId - 1 inclusive yields
                    // that locale's slot in supplementOffsets[i3].
                    int supplementIndex2 = -1;
                    for (int i4 = 0; i4 < locId; i4++) {
                        if (supplementFlags[i3][i4]) {
                            supplementIndex2++;
                        }
                    }
                    resLength = supplementOffsets[i3][supplementIndex2] - resOffset;
                    break;
                } else if (i3 == lastResourceIds[dfi]) {
                    resLength = dataFileSizes[dfi][locId] - resOffset;
                    break;
                }
            }
        } else {
            resLength = dataFileSizes[dfi][locId] - resOffset;
        }
        return new int[]{dfi, resOffset, resLength, locId};
    }

    /** Selects the locale whose supplements later reads use (0 is the default). */
    static void setLocale(int locale) {
        cachedLocale = locale;
        // Closes any parked stream so no file opened under the previous locale stays open.
        purgeCache();
    }

    /**
     * Closes and forgets the parked stream, ignoring close errors; the next constructor opens a
     * fresh one.
     */
    public static void purgeCache() {
        if (SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "purgeCache:: called", 1);
        }
        if (cachedStream != null) {
            try {
                cachedStream.close();
            } catch (IOException e) {
            }
            cachedStream = null;
        }
    }

    /**
     * Returns null on IOException. Because close parks the stream, loading ids in ascending order
     * within one file avoids reopening it.
     */
    public static byte[] loadBytes(int resId) {
        if (SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "loadResourceAsByteArray:: Res=" + resId, 1);
        }
        try {
            ResourceStream stream = new ResourceStream(resId);
            // The buffer is sized to the exact resource length and filled by one bounded read
            // call.
            byte[] resourceBytes = new byte[stream.getLength()];
            stream.read(resourceBytes);
            stream.close();
            return resourceBytes;
        } catch (IOException e) {
            if (SdkFlags.isDebugMode()) {
                GameUtils.log(logPrefix + "loadResourceAsByteArray:: IOException when loading resource=" + resId + "; e.msg: " + e.getMessage(), 4);
            }
            return null;
        }
    }

    /**
     * Catching Throwable turns decoder errors into null too; the finally block parks the stream
     * even when decoding fails.
     */
    public static SdkImage loadImageObject(int resId) {
        if (SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "loadImageObject:: Image=" + resId, 1);
        }
        try {
            ResourceStream stream = new ResourceStream(resId);
            SdkImage imageObj;
            try {
                imageObj = stream.decodeImage();
            } finally {
                stream.close();
            }
            return imageObj;
        } catch (Throwable t) {
            if (SdkFlags.isDebugMode()) {
                GameUtils.log(logPrefix + "loadImageObject:: IOException when loading image=" + resId + "; e.msg: " + t.getMessage(), 4);
            }
            return null;
        }
    }

    /**
     * Returns one image per palette id, in the same order. An id of -1 stands for the image with
     * its own palette.
     */
    public static final SdkImage[] loadImageWithPalette(int resId, int[] paletteResIds) {
        int i;
        if (SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "loadImageObjectWithPalette(int, int[]):: Image=" + resId, 1);
            StringBuffer buffer = new StringBuffer();
            int i2 = 0;
            while (true) {
                int i3 = i2;
                if (i3 >= paletteResIds.length) {
                    break;
                }
                buffer.append(paletteResIds[i3] + " ");
                // The warning matters because the parked stream only moves forward, so only
                // ascending palette ids can reuse it.
                if (i3 < paletteResIds.length - 1 && paletteResIds[i3] > paletteResIds[i3 + 1]) {
                    GameUtils.log(logPrefix + "loadImageObjectWithPalette(int, int[])::" + " Palette IDs are not in order. Performance will not be optimal.", 3);
                }
                i2 = i3 + 1;
            }
            buffer.append(")");
            GameUtils.log(logPrefix + "loadImageObjectWithPalette(int, int[])::palResIDs: " + buffer.toString(), 1);
        }
        try {
            ResourceStream indexedImageStream = new ResourceStream(resId);
            byte[] rawImageBytes = new byte[indexedImageStream.getLength()];
            indexedImageStream.read(rawImageBytes);
            indexedImageStream.close();
            SdkImage[] resultImages = new SdkImage[paletteResIds.length];
            // This happens before any palette is patched in. Only the first -1 slot gets an image;
            // any further -1 slots stay null.
            for (i = 0; i < resultImages.length; i++) {
                if (paletteResIds[i] == -1) {
                    resultImages[i] = GameUtils.createImage(rawImageBytes, 0, rawImageBytes.length);
                    break;
                }
            }
            for (i = 0; i < resultImages.length; i++) {
                if (paletteResIds[i] != -1) {
                    ResourceStream paletteStream = new ResourceStream(paletteResIds[i]);
                    byte[] paletteBytes = new byte[paletteStream.getLength()];
                    paletteStream.read(paletteBytes);
                    paletteStream.close();
                    int paletteMarkerOffset = 0;
                    // Scans for the first occurrence of the four paletteTag bytes, stopping 4
                    // bytes short of the end.
                    while (paletteMarkerOffset < rawImageBytes.length - 4 && (rawImageBytes[paletteMarkerOffset] != paletteTag[0] || rawImageBytes[paletteMarkerOffset + 1] != paletteTag[1] || rawImageBytes[paletteMarkerOffset + 2] != paletteTag[2] || rawImageBytes[paletteMarkerOffset + 3] != paletteTag[3])) {
                        paletteMarkerOffset++;
                    }
                    // Overwrites the image bytes in place, starting 4 bytes before the tag. Later
                    // palettes overwrite earlier ones in the same buffer, and each image is
                    // decoded from the buffer as it stands at that moment.
                    System.arraycopy(paletteBytes, 0, rawImageBytes, paletteMarkerOffset - 4, paletteBytes.length);
                    resultImages[i] = GameUtils.createImage(rawImageBytes, 0, rawImageBytes.length);
                }
            }
            return resultImages;
        } catch (IOException e) {
            if (SdkFlags.isDebugMode()) {
                GameUtils.log(logPrefix + "loadImageObjectWithPalette(int, int[]):: IOException, ex.msg: " + e.getMessage(), 4);
            }
            return null;
        }
    }

    public ResourceStream(int resId) throws IOException {
        bytesRead = 0;
        if (SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "constructor::new stream requested on resource " + resId, 1);
        }
        if (!indexLoaded) {
            initLoader();
        }
        int[] resourceMapping = lookupResource(resId);
        dfi = resourceMapping[0];
        resOffset = resourceMapping[1];
        resLength = resourceMapping[2];
        locale = resourceMapping[3];
        if (SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "constructor::res_dfi: " + dfi, 1);
            GameUtils.log(logPrefix + "constructor::res_offset: " + resOffset, 1);
            GameUtils.log(logPrefix + "constructor::res_length: " + resLength, 1);
            GameUtils.log(logPrefix + "constructor::res_locale: " + locale, 1);
        }
        resourcePath = "/" + GameUtils.resourceDir + "df" + dfi + "_" + locale;
        // Reuse needs the same file and locale and a target at or beyond the parked position. If
        // close left it at 160 and this resource starts at 200, 40 bytes are skipped.
        if (cachedStream != null && dfi == cachedDfi && cachedLocaleId == locale && cachedEnd <= resOffset) {
            if (SdkFlags.isDebugMode()) {
                GameUtils.log(logPrefix + "constructor:: Reusing a native stream on file " + resourcePath, 1);
            }
            dataStream = cachedStream;
            // Cleared so that another instance's close cannot close the stream while this one
            // reads from it.
            cachedStream = null;
            GameUtils.skipBytes(dataStream, resOffset - cachedEnd);
        } else {
            dataStream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
            if (SdkFlags.isDebugMode()) {
                GameUtils.log(logPrefix + "constructor:: Opening a new native stream on file " + resourcePath, 1);
            }
            if (resOffset > 0) {
                GameUtils.skipBytes(dataStream, resOffset);
            }
        }
        bytesRead = 0;
    }

    /**
     * Parks the underlying stream instead of closing it. cachedEnd is its absolute position:
     * offset 100 plus 60 bytes read gives 160.
     */
    public void close() throws IOException {
        // A different previously parked stream is closed, since only one is kept.
        if (!(cachedStream == null || cachedStream == dataStream)) {
            cachedStream.close();
        }
        cachedStream = dataStream;
        cachedDfi = dfi;
        cachedEnd = resOffset + bytesRead;
        cachedLocaleId = locale;
    }

    public int read() {
        try {
            // Returns -1 at the resource boundary even if the data file continues.
            if (bytesRead >= resLength) {
                return -1;
            }
            bytesRead++;
            return dataStream.read();
        } catch (Throwable t) {
            // read() declares no IOException here, so checked exceptions are passed on unchecked
            // and readShort and readInt need no throws clause.
            throw rethrowUnchecked(t);
        }
    }

    public int read(byte[] buffer) throws IOException {
        if (buffer == null && SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "read(byte[]):: Buffer is null", 4);
        }
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (buffer == null && SdkFlags.isDebugMode()) {
            GameUtils.log(logPrefix + "read(byte[],int,int):: Buffer is null", 4);
        }
        if (bytesRead >= resLength) {
            return -1;
        }
        int bytesToRead = length;
        // Clamps the request to the resource: with resLength 50, bytesRead 40 and length 20, only
        // 10 bytes are requested.
        if (bytesRead + bytesToRead > resLength) {
            bytesToRead = resLength - bytesRead;
        }
        int readCount = GameUtils.read(dataStream, buffer, offset, bytesToRead);
        if (readCount != -1) {
            bytesRead += readCount;
        }
        return readCount;
    }

    public short readShort() {
        // Java evaluates operands left to right, so the first byte read becomes the low byte,
        // making this little-endian like the index.
        return (short) ((read() & 255) | ((read() & 255) << 8));
    }

    public int readInt() {
        return (read() & 255) | ((read() & 255) << 8) | ((read() & 255) << 16) | ((read() & 255) << 24);
    }

    public SdkImage decodeImage() {
        return GameUtils.readImage(this);
    }

    public int getLength() {
        return resLength;
    }

    public int available() {
        return resLength - bytesRead;
    }

    public long skip(long bytesToSkip) throws IOException {
        // bytesRead advances by the amount actually skipped, so available() and the end checks
        // stay in step.
        long skipped = GameUtils.skipBytes(dataStream, bytesToSkip);
        if (skipped > 0) {
            bytesRead = (int) (((long) bytesRead) + skipped);
        }
        return skipped;
    }

    public void reset() throws IOException {
        // The stream is not closed if it is the parked one, because the cache still refers to it.
        if (dataStream != null && dataStream != cachedStream) {
            dataStream.close();
        }
        // Reopens the data file and skips to resOffset, returning to the resource's first byte.
        dataStream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
        GameUtils.skipBytes(dataStream, resOffset);
        bytesRead = 0;
    }

    // Passes a checked exception on without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
