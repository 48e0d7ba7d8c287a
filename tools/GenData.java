import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the game's data set in src/main/resources from the readable sources in tools/data:
 * the resource index and its one data file (index, df0_0), the language header (hdr) and the
 * more-games catalogue (moregames). Art is blank placeholders of the sizes and frame structure
 * the readers need (only the fog is drawn: hidden tiles are black); the fonts are glyph sheets
 * drawn from a JDK font; the music is three short MIDI tunes. Run from the project's root:
 *
 *     java tools/GenData.java
 *
 * Every number in a resource is little-endian, as ResourceStream and GameUtils read them.
 */
public class GenData {

    static final int RESOURCE_COUNT = 373;
    static final int TEXT_PACK = 372;
    static final int MORE_GAMES_TEXT = 940;
    static final String DATA = "tools/data/";
    static final String OUT = "src/main/resources/";

    static byte[][] res = new byte[RESOURCE_COUNT][];

    /** Sprite resources in SpriteLoader's load order: data id, image id (or pixel data), palettes. */
    static final int[][] SPRITES = {
        {29, 30}, {31, 32}, {33, 34}, {37, 38}, {39, 40}, {41, 42}, {43, 44}, {45, 46, 47},
        {48, 49}, {50, 51}, {52, 53}, {54, 55}, {56, 57}, {58, 59}, {60, 61}, {62, 63}, {64, 65},
        {66, 67}, {68, 69}, {70, 71, 72, 73}, {74, 75}, {76, 77}, {78, 79}, {80, 81},
        {82, 83, 84, 85}, {86, 87}, {88, 89}, {90, 91}, {92, 93}, {94, 95}, {97, 98}, {99, 100},
        {101, 102}, {103, 104}, {105, 106}, {107, 108, 109, 110}, {111, 112},
        {113, 114, 115}, {116, 117}, {118, 119, 120}, {121, 122, 123}, {124, 125}, {126, 127},
        {128, 129}, {130, 131}, {132, 133}, {134, 135}, {136, 137}, {138, 139}, {140, 141},
        {142, 143}, {144, 145}, {146, 147}, {148, 149},
    };

    /**
     * Sprites whose frames need more than the 1 x 1 cell (data id, cell width and height, part x
     * and y from the entity's position). Sprite 39, the capture points: the cursor's hit test
     * (GameEntity.getFrameBounds) starts a credits point's target box 55 px below its frame's top,
     * so the frame stands taller than that on the point's position. Sprites 44 and 48-54, the
     * structures: the cursor's hit test and the fog check use the frame's box narrowed by 8 px on
     * three sides (Unit2.expandBounds), so the frame covers the 32 x 32 footprint. The units'
     * sprites (Unit.spawn: 7, 8, 13-17, 20, 22, 23, 36, 46): 16 x 16, the units' radius of 8, so
     * the cursor's 8 px box can meet a unit on the move.
     */
    static final int[][] CELLS = {
        {111, 48, 72, -24, -72},
        {41, 16, 16, -8, -8}, {43, 16, 16, -8, -8}, {54, 16, 16, -8, -8}, {56, 16, 16, -8, -8},
        {58, 16, 16, -8, -8}, {60, 16, 16, -8, -8}, {62, 16, 16, -8, -8}, {68, 16, 16, -8, -8},
        {74, 16, 16, -8, -8}, {76, 16, 16, -8, -8}, {103, 16, 16, -8, -8}, {128, 16, 16, -8, -8},
        {124, 32, 32, -16, -16}, {132, 32, 32, -16, -16}, {134, 32, 32, -16, -16}, {136, 32, 32, -16, -16},
        {138, 32, 32, -16, -16}, {140, 32, 32, -16, -16}, {142, 32, 32, -16, -16}, {144, 32, 32, -16, -16},
    };

    /**
     * The structures' sprites (data id) and their firing animations (Unit2.setWalkAnimation: 8 +
     * direction for types 0-5, 25 + direction for type 6, 24 or 48 + direction for type 7). A
     * structure shoots from every frame that holds a part of attach type 0 (Unit2.attackTargets),
     * so only the frame of these animations holds one: a shot each attack cycle.
     */
    static final Map<Integer, int[]> MUZZLES = Map.of(
        124, new int[] {8}, 136, new int[] {8}, 138, new int[] {8}, 132, new int[] {8}, 140, new int[] {8},
        142, new int[] {8, 25}, 144, new int[] {24, 48});

    public static void main(String[] args) throws IOException {
        fonts();
        for (int[] sprite : SPRITES) {
            int[] cell = {sprite[0], 1, 1, 0, 0};
            for (int[] c : CELLS) {
                if (c[0] == sprite[0]) {
                    cell = c;
                }
            }
            res[sprite[0]] = sprite(false, cell[1], cell[2], cell[3], cell[4], MUZZLES.get(sprite[0]));
            res[sprite[1]] = png(cell[1], cell[2], new byte[cell[1] * cell[2]], PALETTE);
            for (int i = 2; i < sprite.length; i++) {
                res[sprite[i]] = plte(new int[] {0, 0xFFFFFF});
            }
        }
        res[35] = sprite(true, 1, 1, 0, 0, null);
        res[36] = new byte[] {0, 0, 1, 1, 0, 0}; // sprite 3's pixel data: a format that draws nothing
        res[96] = png(1, 1, new byte[1], PALETTE); // splash
        byte[] fog = new byte[64 * 64];
        for (int i = 0; i < fog.length; i++) {
            fog[i] = (byte) (i % 64 >= 32 && i / 64 < 32 ? 1 : 0); // the hidden-tile piece (32, 0, 32, 32) is black
        }
        res[22] = png(64, 64, fog, new int[] {0, 0x000000}); // fog pieces
        res[23] = midi(new int[] {60, 64, 67, 72, 67, 64}, 48);   // menu
        res[24] = midi(new int[] {57, 60, 64, 60}, 96);           // mission, calm
        res[25] = midi(new int[] {45, 45, 52, 45, 45, 53}, 24);   // mission, combat
        // fog blend table (World.paintFog): 4 corner sections of 256; a hidden tile's corner (its
        // section's fixed bits all set) takes piece 2, the black 16 x 16 at (32, 0); others none
        int[] hiddenBits = {0xd0, 0x68, 0x16, 0x0b};
        res[21] = new byte[1024];
        for (int i = 0; i < 1024; i++) {
            res[21][i] = (byte) ((i & hiddenBits[i >> 8]) == hiddenBits[i >> 8] ? 2 : 0);
        }
        tables(DATA + "tables.txt");
        levels();
        res[TEXT_PACK] = textPack(DATA + "strings.txt");
        new File(OUT).mkdirs();
        writeArchive();
        Files.write(new File(OUT + "hdr").toPath(), header());
        Files.write(new File(OUT + "moregames").toPath(), moreGames());
    }

    /****************************************************************************
                Little-endian writing
    ****************************************************************************/

    static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out s16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Out s32(int v) {
            return s16(v).s16(v >> 16);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out text(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            return u8(b.length).bytes(b);
        }
    }

    /****************************************************************************
                Archive: index and df0_0 (ResourceStream's format)
    ****************************************************************************/

    static void writeArchive() throws IOException {
        Out data = new Out();
        int[] offsets = new int[RESOURCE_COUNT];
        for (int id = 0; id < RESOURCE_COUNT; id++) {
            offsets[id] = data.size();
            if (res[id] != null) {
                data.bytes(res[id]);
            }
        }
        Out index = new Out();
        index.u8(0).s16(1).u8(4).u8(0);           // version, one data file, 4-byte offsets, no extra locale
        index.s16(RESOURCE_COUNT - 1).s32(data.size()).s32(0);
        index.s16(RESOURCE_COUNT);
        for (int offset : offsets) {
            index.s32(offset);
        }
        Files.write(new File(OUT + "index").toPath(), index.toByteArray());
        Files.write(new File(OUT + "df0_0").toPath(), data.toByteArray());
    }

    /****************************************************************************
                Language header and text (GameUtils' formats)
    ****************************************************************************/

    /** One language; every text pack number the game loads maps to the one string table. */
    static byte[] header() {
        Out out = new Out();
        out.u8(1).text("English").text("OK");
        out.u8(32);
        for (int pack = 0; pack < 32; pack++) {
            out.s16(TEXT_PACK);
        }
        return out.toByteArray();
    }

    /** strings.txt: one "id text" a line; '#' starts a comment line. */
    static byte[] textPack(String file) throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space < 0 ? line.length() : space));
            while (texts.size() <= id) {
                texts.add("");
            }
            texts.set(id, space < 0 ? "" : line.substring(space + 1));
        }
        Out strings = new Out();
        Out out = new Out();
        out.s16(0).s16(texts.size());
        for (String text : texts) {
            out.s16(strings.size());
            strings.bytes(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        out.s16(strings.size());
        return out.bytes(strings.toByteArray()).toByteArray();
    }

    /****************************************************************************
                Tables and levels
    ****************************************************************************/

    /**
     * tables.txt: "res N shorts" or "res N bytes" starts a resource, whose values follow, any
     * number a line; "# ..." is a comment. A resource may hold fewer values than its reader
     * reads: the rest is zero (or V with "fill V") up to "size N" values when given.
     */
    static void tables(String file) throws IOException {
        Out out = null;
        int id = -1;
        boolean shorts = false;
        int size = 0;
        int fill = 0;
        for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            if (words[0].equals("res")) {
                if (out != null) {
                    res[id] = pad(out, size, shorts, fill);
                }
                id = Integer.parseInt(words[1]);
                shorts = words[2].equals("shorts");
                size = words.length > 4 ? Integer.parseInt(words[4]) : 0;
                fill = words.length > 6 ? Integer.parseInt(words[6]) : 0;
                out = new Out();
                continue;
            }
            for (String word : words) {
                int v = Integer.decode(word);
                if (shorts) {
                    out.s16(v);
                } else {
                    out.u8(v);
                }
            }
        }
        if (out != null) {
            res[id] = pad(out, size, shorts, fill);
        }
    }

    /** Fills up to size values (shorts or bytes) with the fill value. */
    static byte[] pad(Out out, int size, boolean shorts, int fill) {
        while (out.size() < size * (shorts ? 2 : 1)) {
            if (shorts) {
                out.s16(fill);
            } else {
                out.u8(fill);
            }
        }
        return out.toByteArray();
    }

    /**
     * levelN.txt files, N = 0..11: resources 150 + 3N (tile map), 151 + 3N (collision map) and
     * 152 + 3N (object records); see the comments in tools/data/level0.txt for the records. A
     * level without its own file repeats the one before it.
     */
    static void levels() throws IOException {
        List<String> lines = null;
        for (int level = 0; level < 12; level++) {
            File file = new File(DATA + "level" + level + ".txt");
            if (file.exists()) {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            }
            if (lines != null) {
                level(level, lines);
            }
        }
        // other resources given record by record, e.g. help pages and scripts
        for (String line : Files.readAllLines(new File(DATA + "records.txt").toPath(), StandardCharsets.UTF_8)) {
            record(line);
        }
        if (current != null) {
            res[currentId] = current.toByteArray();
        }
    }

    static Out current;
    static int currentId;

    static void level(int level, List<String> lines) {
        int w = 0;
        int h = 0;
        List<String> rows = new ArrayList<>();
        Out objects = new Out();
        for (String line : lines) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            if (words[0].equals("map")) {
                w = Integer.parseInt(words[1]);
                h = Integer.parseInt(words[2]);
            } else if (words[0].equals("row")) {
                rows.add(words[1]);
            } else {
                objects.bytes(objectRecord(words));
            }
        }
        // tile map: bank 0 (sprite 30), one tile type (frame 0), W x H tiles of type 0
        Out tiles = new Out().u8(0).u8(1).s16(0).u8(w).u8(h);
        for (int i = 0; i < w * h; i++) {
            tiles.u8(0).u8(0);
        }
        res[150 + 3 * level] = tiles.toByteArray();
        // collision: 8-px cells, 4 a tile; a row letter 'X' blocks its tile's 4 x 4 cells
        int cw = 4 * w;
        int ch = 4 * h;
        Out collision = new Out().s16(0).s16(0).u8(cw).u8(ch);
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x += 2) {
                collision.u8(cell(rows, x, y) | cell(rows, x + 1, y) << 4);
            }
        }
        res[151 + 3 * level] = collision.toByteArray();
        res[152 + 3 * level] = objects.toByteArray();
    }

    static int cell(List<String> rows, int x, int y) {
        int ty = y / 4;
        int tx = x / 4;
        if (ty >= rows.size() || tx >= rows.get(ty).length()) {
            return 0;
        }
        return rows.get(ty).charAt(tx) == 'X' ? 15 : 0;
    }

    /** A record of World.loadEntities: a record name, then its fields in the reader's order. */
    static byte[] objectRecord(String[] words) {
        String[][] kinds = {
            // name, type byte, field widths after the type (2 = s16, 1 = u8)
            {"unit", "5", "222111111"},      // serial x y, unitType team direction group veteran flag
            {"building", "6", "222111"},     // serial x y, buildingType team variant
            {"capture", "13", "222112"},     // serial x y, kind team health
            {"marker", "4", "22222"},        // id x y a b
            {"area", "12", "2221"},
            {"region", "116", "222221"},
            {"zone", "108", "222221111221222222"},
            {"object", "0", "22211111"},     // ignored x y, sprite frame attributes layer
            {"page", "128", "2222222"},      // enabled title line1..line5 (help pages)
            {"picture", "112", "1121222"},   // sprite ignored frame flags x y
        };
        for (String[] kind : kinds) {
            if (kind[0].equals(words[0])) {
                Out out = new Out().u8(Integer.parseInt(kind[1]));
                for (int i = 0; i < kind[2].length(); i++) {
                    int v = Integer.decode(words[i + 1]);
                    if (kind[2].charAt(i) == '2') {
                        out.s16(v);
                    } else {
                        out.u8(v);
                    }
                }
                return out.toByteArray();
            }
        }
        throw new IllegalArgumentException("unknown record " + words[0]);
    }

    /**
     * records.txt: "res N" starts resource N; then object records (as in the level files),
     * "words" followed by s16 values (scripts: the script type, then opcodes and operands), or
     * "footprint offsetX offsetY w h value": a building footprint (World.loadBuildingCollisionMap)
     * of w x h 8-px cells, all of the given collision value.
     */
    static void record(String line) {
        line = line.replaceAll("#.*", "").trim();
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split("\\s+");
        if (words[0].equals("res")) {
            if (current != null) {
                res[currentId] = current.toByteArray();
            }
            currentId = Integer.parseInt(words[1]);
            current = new Out();
        } else if (words[0].equals("words")) {
            for (int i = 1; i < words.length; i++) {
                current.s16(Integer.decode(words[i]));
            }
        } else if (words[0].equals("footprint")) {
            int w = Integer.parseInt(words[3]);
            int h = Integer.parseInt(words[4]);
            int v = Integer.parseInt(words[5]);
            current.s16(Integer.parseInt(words[1])).s16(Integer.parseInt(words[2])).u8(w).u8(h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x += 2) {
                    current.u8(v | (x + 1 < w ? v << 4 : 0)); // low nibble first; rows start on a byte
                }
            }
        } else {
            current.bytes(objectRecord(words));
        }
    }

    /****************************************************************************
                Sprites
    ****************************************************************************/

    /**
     * A sprite descriptor (Sprite.loadData): one w x h cell, 256 frames of one part each at (x, y)
     * and 256 animations of one entry (frame 0, one tick), so every frame and animation index is
     * valid. With muzzles (the first of each run of 8 firing animations), the w x h cell is cell 1
     * and cell 0 is a 1 x 1 muzzle point: frame 0 holds the body alone, frame 1 the body and the
     * muzzle point, and the firing animations show frame 1.
     */
    static byte[] sprite(boolean pixelData, int w, int h, int x, int y, int[] muzzles) {
        int cells = muzzles == null ? 1 : 2;
        Out out = new Out().u8(0).s16(cells);
        if (!pixelData) {
            out.bytes(new byte[cells * 4]);       // cell origins in the image
        }
        if (muzzles == null) {
            out.u8(w).u8(h);                      // cell size
            out.s16(256);
            for (int i = 0; i < 256; i++) {
                out.u8(1);                        // parts in frame
            }
            out.s16(256);
            for (int i = 0; i < 256; i++) {
                out.s16(x);                       // part x
            }
            for (int i = 0; i < 256; i++) {
                out.s16(y);                       // part y
            }
            out.bytes(new byte[256 * 2]);         // cell index, transform
        } else {
            out.u8(1).u8(w).u8(1).u8(h);          // cell sizes: muzzle point, body
            out.s16(2).u8(1).u8(2);               // frame 0: body; frame 1: body and muzzle point
            out.s16(3).s16(x).s16(x).s16(0).s16(y).s16(y).s16(y);
            out.u8(1).u8(1).u8(0).bytes(new byte[3]);
        }
        out.s16(256);
        for (int i = 0; i < 256; i++) {
            out.u8(1);                            // entries in animation
        }
        out.s16(256);
        out.bytes(new byte[256 * 2]);             // skipped, skipped
        for (int i = 0; i < 256; i++) {
            boolean firing = false;
            for (int m : muzzles == null ? new int[0] : muzzles) {
                firing |= i >= m && i < m + 8;
            }
            out.u8(firing ? 1 : 0);               // frame index
        }
        for (int i = 0; i < 256; i++) {
            out.u8(1);                            // duration
        }
        return out.bytes(new byte[256]).toByteArray();
    }

    /****************************************************************************
                Fonts: glyph sheets and metrics (GameUtils.createFont's format)
    ****************************************************************************/

    static final int[] PALETTE = {0, 0xFFFFFF};

    /** Font A: image 0, variants 1-4, metrics 10; font B: image 7, variants 8, 9, metrics 12. */
    static void fonts() {
        font(0, 10, new Font(Font.SANS_SERIF, Font.PLAIN, 11), 10, 13);
        font(7, 12, new Font(Font.SANS_SERIF, Font.BOLD, 12), 11, 14);
        int[] colours = {0xFFFF00, 0x00FF00, 0xFF4040, 0x808080};
        for (int i = 0; i < 4; i++) {
            res[1 + i] = plte(new int[] {0, colours[i], 0});
        }
        res[8] = plte(new int[] {0, 0xFFFF00, 0});
        res[9] = plte(new int[] {0, 0x808080, 0});
    }

    /**
     * Characters 32 .. 255 on a 16-column grid of cells; index 1 is the glyph colour, index 2 a
     * black outline, so text reads on dark and light screens alike.
     */
    static void font(int imageId, int metricsId, Font font, int cellWidth, int cellHeight) {
        int first = 32;
        int count = 224;
        int width = 16 * cellWidth;
        int height = (count / 16) * cellHeight;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        int ascent = g.getFontMetrics().getAscent();
        Out metrics = new Out().u8(first).u8(count).u8(cellWidth).u8(cellHeight).u8(cellHeight).u8(cellHeight - ascent - 1);
        for (int i = 0; i < count; i++) {
            String c = String.valueOf((char) (first + i));
            int x = (i & 15) * cellWidth;
            int y = (i >> 4) * cellHeight;
            g.setClip(x, y, cellWidth, cellHeight);
            g.drawString(c, x, y + ascent);
            metrics.u8(Math.min(cellWidth, g.getFontMetrics().stringWidth(c) + 1));
        }
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((image.getRGB(x, y) & 0xFF) > 127) {
                    pixels[y * width + x] = 1;
                    continue;
                }
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx / cellWidth == x / cellWidth && ny / cellHeight == y / cellHeight && nx >= 0 && ny >= 0
                                && ny < height && (image.getRGB(nx, ny) & 0xFF) > 127) {
                            pixels[y * width + x] = 2;
                        }
                    }
                }
            }
        }
        res[imageId] = png(width, height, pixels, new int[] {0, 0xFFFFFF, 0});
        res[metricsId] = metrics.toByteArray();
    }

    /****************************************************************************
                PNG (palette images: ResourceStream swaps their PLTE chunk for variants)
    ****************************************************************************/

    static void chunk(Out out, String type, byte[] body) {
        Out data = new Out().bytes(type.getBytes(StandardCharsets.ISO_8859_1)).bytes(body);
        CRC32 crc = new CRC32();
        crc.update(data.toByteArray());
        out.write(body.length >>> 24);
        out.write(body.length >>> 16);
        out.write(body.length >>> 8);
        out.write(body.length);
        out.bytes(data.toByteArray());
        long c = crc.getValue();
        out.write((int) (c >>> 24));
        out.write((int) (c >>> 16));
        out.write((int) (c >>> 8));
        out.write((int) c);
    }

    /** A whole PLTE chunk (length, type, colours, CRC), as a palette resource. */
    static byte[] plte(int[] colours) {
        Out body = new Out();
        for (int c : colours) {
            body.u8(c >> 16).u8(c >> 8).u8(c);
        }
        Out out = new Out();
        chunk(out, "PLTE", body.toByteArray());
        return out.toByteArray();
    }

    /** An 8-bit palette PNG whose colour 0 is transparent. */
    static byte[] png(int width, int height, byte[] pixels, int[] colours) {
        Out out = new Out().bytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        Out ihdr = new Out();
        ihdr.write(width >>> 24);
        ihdr.write(width >>> 16);
        ihdr.write(width >>> 8);
        ihdr.write(width);
        ihdr.write(height >>> 24);
        ihdr.write(height >>> 16);
        ihdr.write(height >>> 8);
        ihdr.write(height);
        ihdr.u8(8).u8(3).u8(0).u8(0).u8(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        byte[] plte = plte(colours);
        out.bytes(plte);
        chunk(out, "tRNS", new byte[] {0});
        Out raw = new Out();
        for (int y = 0; y < height; y++) {
            raw.u8(0);
            raw.write(pixels, y * width, width);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        Out packed = new Out();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A MIDI file (format 0, 96 ticks a beat) playing the notes in turn, each for the given ticks (< 128). */
    static byte[] midi(int[] notes, int ticks) {
        Out track = new Out();
        for (int note : notes) {
            track.u8(0).u8(0x90).u8(note).u8(80);  // note on
            track.u8(ticks).u8(0x80).u8(note).u8(0);  // note off after the ticks
        }
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);       // end of track
        Out out = new Out().bytes("MThd".getBytes(StandardCharsets.ISO_8859_1));
        out.u8(0).u8(0).u8(0).u8(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
        out.bytes("MTrk".getBytes(StandardCharsets.ISO_8859_1));
        int n = track.size();
        out.u8(n >>> 24).u8(n >>> 16).u8(n >>> 8).u8(n);
        return out.bytes(track.toByteArray()).toByteArray();
    }

    /**
     * The more-games catalogue (SDKMoreGames.setProductData): version 0, no products, then the
     * text ids of its 11 labels, strings MORE_GAMES_TEXT .. + 10 (see strings.txt).
     */
    static byte[] moreGames() {
        Out out = new Out().u8(0).u8(0);
        for (int i = 0; i < 11; i++) {
            out.s16(MORE_GAMES_TEXT + i);
        }
        return out.toByteArray();
    }
}
