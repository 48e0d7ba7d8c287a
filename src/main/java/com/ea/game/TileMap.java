/*
 * Keeps one level's tile layout and collision grid in static arrays, and renders the layout
 * through a wrapping off-screen tile buffer. loadTileMap fills the layout and the tile bank that
 * every drawing path reads, and loadCollisionMap fills the grid that the collision queries, the
 * line-of-sight test and the open-cell search read, so each load must come before those calls.
 * Each frame, updateViewport redraws only the buffer columns and rows that scrolling exposes, or
 * the whole buffer, and drawWrapped copies the buffer to screen in up to four clipped pieces.
 * Every buffer redraw draws tiles with drawTile and then world objects through drawWithOrigin,
 * which briefly shifts the shared GameController scroll values; markDirty and flushDirty batch
 * region redraws, and buildMinimap paints a scaled overview.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkImage;
import com.ea.sdk.ResourceStream;

/**
 * All state is static, so one map is loaded at a time and every caller shares it.
 */
public class TileMap
implements LayoutConstants {

    // Tile type definitions (how many tile variations exist)
    public static short[] tileTypes;
    /**
     * tileTypes maps a type index from tileData to a frame number in the tile bank sprite, and
     * drawTile leaves the cell blank when that frame is negative. The count is read as an unsigned
     * byte, so there are at most 255 types.
     */
    public static int tileTypeCount;

    // Map tile grid (2 bytes per cell: type index, flags)
    public static byte[] tileData;
    /**
     * Width and height are read as unsigned bytes, so each is at most 255 tiles. tileData holds
     * two bytes per cell, with cell (x, y) starting at (y * mapTileWidth + x) * 2: the type index
     * first, then the flag byte.
     */
    public static int mapTileWidth;
    public static int mapTileHeight;
    public static int mapTileCount;
    /**
     * Tiles are 32 pixels square, so a map 20 tiles wide is 640 pixels wide; getPixelCollision
     * checks its bounds against these pixel sizes.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Block counts round up: a width of 5 tiles is 160 pixels, and (160 + 63) >> 6 gives 3 blocks.
     */
    public static int mapBlocksWide;
    public static int mapBlocksHigh;

    // Collision map (one 4-bit value per cell)
    public static byte[] collisionData;
    /**
     * collisionData holds one byte per 8-pixel cell, row-major with collisionWidth as the stride.
     * Loaded cells hold 0 to 15, and the queries report 15 for any cell off the grid.
     */
    public static int collisionWidth;
    public static int collisionHeight;
    public static int collisionCount;

    /**
     * Index into SpriteLoader.sprites of the sprite whose frames drawTile uses; it stays -1 until
     * a map is loaded.
     */
    public static int tileBank = -1;

    public static MapEntity[] mapObjects = new MapEntity[24];

   
    /**
     * Drops the tile types, the tile layout and the collision grid together and asks for a
     * collection, so drawing and collision queries need a fresh load afterwards.
     */
    static void clearTileData() {
        tileTypes = null;
        tileData = null;
        collisionData = null;
        System.gc();
    }


    // Load tile type definitions and map layout from resource
    static void loadTileMap(int resourceId) {
        // Any exception is logged and swallowed, so fields set before the failure keep their new
        // values while later ones keep the previous map's.
        try {
            // Stream layout: one byte that picks the tile bank through SpriteLoader.spriteIds, one
            // count byte, that many shorts of tile types, a width byte, a height byte, then width
            // * height * 2 bytes of cells.
            ResourceStream stream = new ResourceStream(resourceId);

            // Read tile bank reference
            tileBank = SpriteLoader.spriteIds[stream.read()];

            // Read tile type definitions
            tileTypeCount = stream.read() & 0xff;
            // Each entry is a frame number in the tile bank.
            tileTypes = new short[tileTypeCount];
            for (int i = 0; i < tileTypeCount; i++) {
                tileTypes[i] = stream.readShort();
            }

            // Read map grid dimensions
            mapTileWidth = stream.read() & 0xff;
            mapTileHeight = stream.read() & 0xff;
            mapTileCount = mapTileWidth * mapTileHeight;

            // Pixel dimensions (32px per tile)
            mapPixelWidth = mapTileWidth * 32;
            mapPixelHeight = mapTileHeight * 32;

            // Size in 64px blocks, rounded up
            mapBlocksWide = ((mapPixelWidth + 64) - 1) >> 6;
            mapBlocksHigh = ((mapPixelHeight + 64) - 1) >> 6;

            // Load tile data
            tileData = MathUtil.readBytes(stream, mapTileCount << 1, null, 0);

            // Closing the stream and clearing the local before System.gc() lets that collection
            // reclaim the stream.
            stream.close();
            stream = null;
            System.gc();

        } catch (Exception e) {
            SharedState.logError("Exception on LoadTileMap:", e);
        }
    }


    static void clearCollisionData() {
        collisionData = null;
        System.gc();
    }


    // Load collision map stored as two 4-bit cells per byte
    static void loadCollisionMap(int resourceId) {
        // Stream layout: two shorts that are read and discarded, a width byte, a height byte, then
        // rows of packed cells, two per byte with the low nibble first.
        try {
            ResourceStream stream = new ResourceStream(resourceId);

            // Skip two header shorts
            stream.readShort();
            stream.readShort();

            collisionWidth = stream.read() & 0xff;
            collisionHeight = stream.read() & 0xff;
            collisionCount = collisionWidth * collisionHeight;
            // Unpacked to one byte per cell, so the queries index it directly.
            collisionData = new byte[collisionCount];

            // Start of the current row in collisionData, advanced by collisionWidth after each
            // row.
            int outIdx = 0;
            int feedBuffer = 0;

            for (int y = 0; y < collisionHeight; y++) {
                // Reset on each row, so every row starts on a fresh byte. With width 3 a row reads
                // two bytes A and B, giving A's low nibble, A's high nibble and B's low nibble;
                // B's high nibble is dropped.
                int nibble = 1;

                for (int x = 0; x < collisionWidth; x++) {
                    // A byte is read on even columns only; odd columns reuse the byte already
                    // shifted down by four.
                    if (nibble != 0) {
                        feedBuffer = stream.read();
                    }
                    nibble = (nibble == 0) ? 1 : 0;

                    // Masking after the shift keeps each cell in 0..15, and the high nibble still
                    // comes out right if the stream returns a negative byte.
                    short flags = (byte) (feedBuffer & 0xf);
                    collisionData[outIdx + x] = (byte) flags;
                    feedBuffer >>= 4;
                }

                outIdx += collisionWidth;
            }

            stream.close();
            stream = null;
            System.gc();

        } catch (Exception e) {
            SharedState.logError("Exception on LoadCollisionMap:", e);
        }
    }


    // Get collision flags at pixel coordinates (8px grid)
    static int getPixelCollision(int pixelX, int pixelY) {
        // Converts pixel coordinates to an 8-pixel cell, so pixel (20, 9) is cell (2, 1) at index
        // collisionWidth + 2. Pixels outside the tile map's pixel size report 15, and pixels in
        // range map to valid cells only when the grid spans mapPixelWidth / 8 by mapPixelHeight /
        // 8 cells.
        if (pixelX < 0 || pixelY < 0 || pixelX >= mapPixelWidth || pixelY >= mapPixelHeight) {
            return 15;
        }
        int idx = (pixelY / 8) * collisionWidth + (pixelX / 8);
        // The 0x7f mask drops the byte's sign bit, and loaded values 0..15 come back unchanged.
        return collisionData[idx] & 0x7f;
    }

    // Get collision flags at grid coordinate
    static int getCollision(int gridX, int gridY) {
        // Same lookup as getPixelCollision, but in grid units and bounded by the collision grid's
        // own size, so any cell off the grid reads as 15, which findOpenCell never accepts.
        if (gridX >= 0 && gridY >= 0 && gridX < collisionWidth && gridY < collisionHeight) {
            return collisionData[gridY * collisionWidth + gridX] & 0x7f;
        }
        return 15;
    }

    // Set collision flags at grid coordinate
    static void setCollision(int gridX, int gridY, int flags) {
        // Writes outside the grid are ignored. Values are masked to 7 bits, so a stored cell may
        // exceed the 0..15 range that loading produces.
        if (gridX >= 0 && gridY >= 0 && gridX < collisionWidth && gridY < collisionHeight) {
            int idx = gridY * collisionWidth + gridX;
            collisionData[idx] = (byte) (flags & 0x7f);
        }
    }

    // Bresenham line trace to check if path is clear (walk flag <= maxLevel)
    static boolean hasLineOfSight(GameEntity ent1, GameEntity ent2, int maxLevel) {
        // Convert pixel positions to grid coordinates
        int x0 = ent1.posX / 8;
        // Walks the 8-pixel cells between the two entities' positions with Bresenham's integer
        // line, and returns false at the first cell whose raw collision byte exceeds maxLevel,
        // unless that cell lies inside either entity's own box. Cells are checked from the lower
        // main-axis coordinate up to, but not including, the far end, so when both positions fall
        // in the same cell nothing is checked and the result is true.
        int y0 = ent1.posY / 8;
        int x1 = ent2.posX / 8;
        int y1 = ent2.posY / 8;

        // Swap x/y if line is more vertical than horizontal
        boolean steep = Math.abs(y0 - y1) > Math.abs(x0 - x1);
        // After the swap the loop always advances along the longer axis, so each step moves one
        // cell on that axis and at most one on the other, which leaves no gaps.
        if (steep) {
            int tmp = x0; x0 = y0; y0 = tmp;
            tmp = x1; x1 = y1; y1 = tmp;
        }

        // Ensure we step from left to right
        if (x0 > x1) {
            // Swapping both endpoints keeps the same line but lets the loop count upward; the
            // excluded end cell may then belong to either entity.
            int tmp = x0; x0 = x1; x1 = tmp;
            tmp = y0; y0 = y1; y1 = tmp;
        }

        // Bresenham setup
        int deltaX = x1 - x0;
        int deltaY = Math.abs(y1 - y0);
        // Starting the error at half of deltaX centres the steps on the minor axis. For (0,0) to
        // (4,2): deltaX is 4, deltaY is 2 and err starts at 2, so the cells checked are (0,0),
        // (1,0), (2,1) and (3,1), with y stepping whenever err drops below zero.
        int err = deltaX / 2;
        int stepY = (y0 < y1) ? 1 : -1;
        int lineY = y0;

        int idx;
        int idxStep;
        if (steep) {
            // idx tracks the collisionData index of the current cell. On a steep line lineX is a
            // row and lineY a column, so a main step adds collisionWidth and a side step adds
            // stepY; otherwise a main step adds 1 and a side step adds stepY rows.
            idx = x0 * collisionWidth + lineY;
            idxStep = stepY;
        } else {
            idx = lineY * collisionWidth + x0;
            idxStep = stepY * collisionWidth;
        }

        for (int lineX = x0; lineX < x1; lineX++) {
            int entOnLine = 0;

            // Check if current position overlaps entity 1
            if (ent1.type == 6) {
                // Unit collision offsets
                int offSize = ((Unit2) ent1).unitType * 4;
                // Box in cells from World.tileBuildingInfo, four values per unitType: the first
                // two are pixel offsets from the position, divided by 8, and the last two are
                // added to those cells as counts. All four bounds are inclusive.
                int boxLeft = (ent1.posX + World.tileBuildingInfo[offSize + 0]) / 8;
                int boxTop = (ent1.posY + World.tileBuildingInfo[offSize + 1]) / 8;
                int boxRight = boxLeft + World.tileBuildingInfo[offSize + 2];
                int boxBottom = boxTop + World.tileBuildingInfo[offSize + 3];

                // Boxes are in unswapped coordinates, so on a steep line lineY is compared against
                // the horizontal extent and lineX against the vertical one.
                if (steep) {
                    if (lineY >= boxLeft && lineY <= boxRight &&
                        lineX >= boxTop && lineX <= boxBottom) {
                        entOnLine = 1;
                    }
                } else if (lineX >= boxLeft && lineX <= boxRight &&
                        lineY >= boxTop && lineY <= boxBottom) {
                    entOnLine = 1;
                }
            } else if (ent1.type == 13) {
                // Decoration collision box
                int[] bbox = ent1.getBounds();
                // Indices 0 and 2 of getBounds bound x and indices 1 and 3 bound y, in pixels,
                // each divided by 8 to reach cells.
                if (steep) {
                    if (lineY >= bbox[0] / 8 && lineY <= bbox[2] / 8 &&
                        lineX >= bbox[1] / 8 && lineX <= bbox[3] / 8) {
                        entOnLine = 1;
                    }
                } else if (lineX >= bbox[0] / 8 && lineX <= bbox[2] / 8 &&
                        lineY >= bbox[1] / 8 && lineY <= bbox[3] / 8) {
                    entOnLine = 1;
                }
            }

            // Check entity 2 too
            if (ent2.type == 6) {
                // Same test for the second entity; a hit on either box exempts the cell.
                int offSize2 = ((Unit2) ent2).unitType * 4;
                int boxLeft2 = (ent2.posX + World.tileBuildingInfo[offSize2 + 0]) / 8;
                int boxTop2 = (ent2.posY + World.tileBuildingInfo[offSize2 + 1]) / 8;
                int boxRight2 = boxLeft2 + World.tileBuildingInfo[offSize2 + 2];
                int boxBottom2 = boxTop2 + World.tileBuildingInfo[offSize2 + 3];

                if (steep) {
                    if (lineY >= boxLeft2 && lineY <= boxRight2 &&
                        lineX >= boxTop2 && lineX <= boxBottom2) {
                        entOnLine = 1;
                    }
                } else if (lineX >= boxLeft2 && lineX <= boxRight2 &&
                        lineY >= boxTop2 && lineY <= boxBottom2) {
                    entOnLine = 1;
                }
            } else if (ent2.type == 13) {
                int[] bbox2 = ent2.getBounds();
                if (steep) {
                    if (lineY >= bbox2[0] / 8 && lineY <= bbox2[2] / 8 &&
                        lineX >= bbox2[1] / 8 && lineX <= bbox2[3] / 8) {
                        entOnLine = 1;
                    }
                } else if (lineX >= bbox2[0] / 8 && lineX <= bbox2[2] / 8 &&
                        lineY >= bbox2[1] / 8 && lineY <= bbox2[3] / 8) {
                    entOnLine = 1;
                }
            }

            // If not on entity and collision level too high, path is blocked
            if (entOnLine == 0 && collisionData[idx] > maxLevel) {
                // The raw byte is compared, so a maxLevel of 4 lets cells 0..4 through and blocks
                // 5 and above.
                return false;
            }

            // Step along the line using Bresenham's algorithm
            err -= deltaY;
            // When the accumulated error goes negative, the line moves one cell on the minor axis
            // and the error is topped up by deltaX.
            if (err < 0) {
                lineY += stepY;
                err += deltaX;
                idx += idxStep;
            }
            // The main-axis step, which runs along rows on a steep line.
            if (steep) {
                idx += collisionWidth;
            } else {
                idx++;
            }
        }

        return true;
    }


    // Find nearest open cell (collision <= 4) from starting grid position
    static boolean findOpenCell(int startX, int startY, int maxRadius) {
        // Searches for a cell whose collision value is at most 4 and leaves it in targetX and
        // targetY. A start off the grid returns false without touching the targets; otherwise they
        // are first set to the start, so after a false result they still hold it.
        if (startX < 0 || startX >= collisionWidth || startY < 0 || startY >= collisionHeight) {
            return false;
        }

        // Cache starting position
        targetX = startX;
        targetY = startY;

        // Already open?
        int idx = startY * collisionWidth + startX;
        // The start cell itself counts when its value is 4 or lower.
        if (collisionData[idx] <= 4) {
            return true;
        }

        // Try the 8 neighbours, starting from a random direction
        int dirIdx = MathUtil.nextRandomBits() & 7;
        // The random start index only changes which of several open neighbours wins, since the
        // loop still tries all eight, wrapping with & 7: starting at 6 it tries 6, 7, 0, 1 and so
        // on up to 5.
        int count = 0;

        while (count < 8) {
            // getCollision returns 15 off the grid, so neighbours past the edge never qualify.
            if (getCollision(startX + dirX[dirIdx], startY + dirY[dirIdx]) <= 4) {
                targetX = startX + dirX[dirIdx];
                targetY = startY + dirY[dirIdx];
                return true;
            }
            dirIdx = (dirIdx + 1) & 7;
            count++;
        }

        // Search outward in diamond-shaped rings
        for (int radius = 2; radius < maxRadius; radius++) {
            // Rings use Manhattan distance from radius 2 up to maxRadius - 1, so a maxRadius of 2
            // or less skips this search. Cells are scanned with dx and then dy ascending and the
            // first open one wins, so ties favour the left and then the top.
            for (int dx = -radius; dx <= radius; dx++) {
                // The ring search never picks column 0 or row 0, though the neighbour pass can.
                if (startX + dx < 1 || startX + dx > collisionWidth - 1) continue;

                for (int dy = -radius; dy <= radius; dy++) {
                    if (startY + dy < 1 || startY + dy > collisionHeight - 1) continue;

                    // Only cells exactly radius steps away are tested; the square loop passes over
                    // the rest.
                    if (Math.abs(dx) + Math.abs(dy) == radius &&
                        getCollision(startX + dx, startY + dy) <= 4) {
                        targetX = startX + dx;
                        targetY = startY + dy;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // 8-direction neighbour offsets
    static int[] dirX = {0, -1, 0, 1, -1, -1, 1, 1};
    /**
     * Paired with dirX by index: the first four entries are the orthogonal neighbours and the last
     * four the diagonals.
     */
    static int[] dirY = {-1, 0, 1, 0, -1, 1, 1, -1};

    // Cached target from findOpenCell result
    static int targetX;
    /**
     * Meaningful only after findOpenCell returns true.
     */
    static int targetY;

    // Dirty rectangle tracking for partial screen redraws
    static int[] dirtyRect = new int[5];
    /**
     * Set by markDirty and cleared by flushDirty or finishLoading, and flushDirty does nothing
     * while it is false. Indices 0..3 of dirtyRect hold left, top, right and bottom in world
     * pixels, as flushDirty reads them.
     */
    static boolean dirty = false;


    /**
     * Resets the rectangle only; the dirty flag keeps its value.
     */
    static void clearDirtyRect() {
        MathUtil.resetRect(dirtyRect);
    }

    // Add to dirty rectangle (union with existing)
    static void markDirty(int[] rect) {
        // Grows the pending rectangle to cover rect, so several changes in one frame cost a single
        // redraw in flushDirty.
        dirty = true;
        MathUtil.unionRect(dirtyRect, dirtyRect, rect);
    }

    // Redraw dirty region if any
    static void flushDirty() {
        // The flag is cleared first and the rectangle reset afterwards, so both are empty for the
        // next frame's markDirty calls.
        if (dirty) {
            dirty = false;
            // Converts the right and bottom edges into a width and height. Buffer mode
            // (screenSpace false) means only the part inside the buffer's current window is
            // redrawn.
            redrawRegion(dirtyRect[0], dirtyRect[1], dirtyRect[2] - dirtyRect[0], dirtyRect[3] - dirtyRect[1], false);
            MathUtil.resetRect(dirtyRect);
        }
    }

    // GameApp calls this when the player leaves the loading screen: true when play starts at once
    // (new game), false when a restore step follows (saved game). The tile buffer served as the
    // loading backdrop, so it is marked for a full redraw around the camera, and a new game
    // redraws it now so that its first frame already shows the map.
    static void finishLoading(boolean startPlay) {
        // The pending dirty region is dropped because the full redraw requested here covers the
        // whole buffer.
        clearDirtyRect();
        dirty = false;
        needsFullRedraw = true;
        if (startPlay) {
            updateViewport();
        }
    }


    // Scrolling tile buffer cache
    public static SdkImage tileImage;
    /**
     * tileGraphics draws into the buffer that drawWrapped copies from tileImage; buildMinimap
     * creates the minimap pair on its first call.
     */
    public static SdkGraphics tileGraphics;
    public static SdkImage minimapImage;
    public static SdkGraphics minimapGraphics;

    // Current viewport tile position
    public static int viewTileX;
    /**
     * Map tile at the buffer window's left and top edge; the window covers tileColumns by tileRows
     * tiles from here.
     */
    public static int viewTileY;

    // Ring buffer position
    public static int ringX;
    /**
     * Buffer column and row, in tiles, that hold map tile viewTileX and viewTileY. Map column
     * viewTileX + i sits in buffer column (ringX + i) mod tileColumns, so scrolling moves this
     * index instead of copying pixels, and ringY works the same way for rows.
     */
    public static int ringY;

    // Flag for full redraw
    public static boolean needsFullRedraw;


    // Scroll the tile buffer to match camera position
    static void updateViewport() {
        // Keeps the buffer window in step with GameController's scroll, handling horizontal
        // movement first and then vertical, each redrawing only the strips that entered. A move of
        // a whole buffer width or height or more, or a pending needsFullRedraw, redraws everything
        // instead. Column strips are drawn for the old vertical window, and the vertical pass then
        // rewrites the entering rows across the already updated columns.
        int dx;
        int dy;
        int tilesHidden;

        // Horizontal scroll
        if (!needsFullRedraw) {
            // Camera offset inside the window in pixels; the view stays covered only while it is
            // between 0 and bufferWidth - viewWidth.
            dx = GameController.scrollX - viewTileX * 32;
            if (dx < 0) {
                // Scrolling left - redraw tiles entering from left
                tilesHidden = (31 - dx) / 32;
                // tilesHidden rounds the overshoot up to whole tiles: dx = -40 gives (31 + 40) /
                // 32 = 2.
                if (tilesHidden >= GameApp.tileColumns) {
                    needsFullRedraw = true;
                } else {
                    // Moving the window left moves ringX back by the same count, so the new
                    // leftmost columns overwrite the old rightmost ones.
                    ringX -= tilesHidden;
                    viewTileX -= tilesHidden;
                    if (ringX < 0) {
                        // When ringX goes negative the strip wraps. Example with tileColumns 10,
                        // ringX 1 and 2 tiles: ringX becomes -1, buffer column 0 gets map column
                        // viewTileX + 1, then ringX becomes 9 and buffer column 9 gets map column
                        // viewTileX.
                        dx = tilesHidden + ringX;
                        if (dx != 0) {
                            redrawColumns(0, dx, viewTileX - ringX);
                        }
                        ringX += GameApp.tileColumns;
                        redrawColumns(ringX, tilesHidden - dx, viewTileX);
                    } else {
                        redrawColumns(ringX, tilesHidden, viewTileX);
                    }
                }
            } else if (dx > GameApp.bufferWidth - GameApp.viewWidth) {
                // Scrolling right - redraw tiles entering from right
                tilesHidden = (dx - (GameApp.bufferWidth - GameApp.viewWidth) + 31) / 32;
                // Overshoot past the right margin in whole tiles: with bufferWidth 352, viewWidth
                // 320 and dx 40, the excess of 8 pixels needs (8 + 31) / 32 = 1 column.
                if (tilesHidden >= GameApp.tileColumns) {
                    needsFullRedraw = true;
                } else {
                    // dy is reused as the overflow past the buffer's last column. Example with
                    // tileColumns 11, ringX 10 and 2 tiles: dy is 1, so buffer column 10 gets map
                    // column viewTileX + 11, buffer column 0 gets viewTileX + 12, and ringX
                    // becomes 1. With dy 0 the strip ends exactly at the last column and ringX
                    // wraps to 0.
                    dy = ringX + tilesHidden - GameApp.tileColumns;
                    if (dy >= 0) {
                        redrawColumns(ringX, GameApp.tileColumns - ringX, viewTileX + GameApp.tileColumns);
                        if (dy != 0) {
                            redrawColumns(0, dy, viewTileX + GameApp.tileColumns + GameApp.tileColumns - ringX);
                        }
                        ringX = dy;
                    } else {
                        redrawColumns(ringX, tilesHidden, viewTileX + GameApp.tileColumns);
                        ringX += tilesHidden;
                    }
                    // The window moves only after the strips are drawn, because the map columns
                    // above are computed from the old viewTileX.
                    viewTileX += tilesHidden;
                }
            }
        }

        // Vertical scroll
        if (!needsFullRedraw) {
            // Repeats the horizontal logic for rows, with tileRows and bufferHeight, reusing dx
            // and dy as the offset and the overflow.
            dx = GameController.scrollY - viewTileY * 32;
            if (dx < 0) {
                // Scrolling up - redraw tiles entering from top
                tilesHidden = (31 - dx) / 32;
                if (tilesHidden >= GameApp.tileRows) {
                    needsFullRedraw = true;
                } else {
                    ringY -= tilesHidden;
                    viewTileY -= tilesHidden;
                    if (ringY < 0) {
                        dx = tilesHidden + ringY;
                        if (dx != 0) {
                            redrawRows(0, dx, viewTileY - ringY);
                        }
                        ringY += GameApp.tileRows;
                        redrawRows(ringY, tilesHidden - dx, viewTileY);
                    } else {
                        redrawRows(ringY, tilesHidden, viewTileY);
                    }
                }
            } else if (dx > GameApp.bufferHeight - GameApp.viewHeight) {
                // Scrolling down - redraw tiles entering from bottom
                tilesHidden = (dx - (GameApp.bufferHeight - GameApp.viewHeight) + 31) / 32;
                if (tilesHidden >= GameApp.tileRows) {
                    needsFullRedraw = true;
                } else {
                    dy = ringY + tilesHidden - GameApp.tileRows;
                    if (dy >= 0) {
                        redrawRows(ringY, GameApp.tileRows - ringY, viewTileY + GameApp.tileRows);
                        if (dy != 0) {
                            redrawRows(0, dy, viewTileY + GameApp.tileRows + GameApp.tileRows - ringY);
                        }
                        ringY = dy;
                    } else {
                        redrawRows(ringY, tilesHidden, viewTileY + GameApp.tileRows);
                        ringY += tilesHidden;
                    }
                    viewTileY += tilesHidden;
                }
            }
        }

        // Full redraw if needed
        if (needsFullRedraw) {
            needsFullRedraw = false;

            // The window starts at the tile under the camera's top-left corner, clamped so it does
            // not run past the map's right or bottom edge.
            viewTileX = GameController.scrollX / 32;
            if (viewTileX > mapTileWidth - GameApp.tileColumns) {
                viewTileX = mapTileWidth - GameApp.tileColumns;
            }
            viewTileY = GameController.scrollY / 32;
            if (viewTileY > mapTileHeight - GameApp.tileRows) {
                viewTileY = mapTileHeight - GameApp.tileRows;
            }
            // A full redraw lays the map out unwrapped, so the ring offsets restart at zero.
            ringX = 0;
            ringY = 0;

            drawTileBlock(0, 0, GameApp.tileColumns, GameApp.tileRows, viewTileX, viewTileY);
        }
    }


    // Redraw a rectangular region of the tile buffer
    static void redrawRegion(int x1, int y1, int w1, int h1, boolean screenSpace) {
        // Redraws the world-pixel rectangle x1, y1, w1, h1. In screen-space mode it is clipped to
        // the camera view and drawn at view-relative coordinates; otherwise it is clipped to the
        // buffer window and mapped onto the wrapping buffer in up to four pieces where it crosses
        // the buffer's right or bottom edge. A rectangle with no overlap returns without drawing.
        int rx1 = x1;
        int ry1 = y1;
        int rx2 = x1 + w1;
        int ry2 = y1 + h1;

        if (screenSpace) {
            // Clip to the visible screen area
            if (rx1 < GameController.scrollX) rx1 = GameController.scrollX;
            if (rx2 > GameController.scrollX + GameApp.viewWidth) rx2 = GameController.scrollX + GameApp.viewWidth;
            if (rx2 - rx1 <= 0) return;

            if (ry1 < GameController.scrollY) ry1 = GameController.scrollY;
            if (ry2 > GameController.scrollY + GameApp.viewHeight) ry2 = GameController.scrollY + GameApp.viewHeight;
            if (ry2 - ry1 <= 0) return;

            drawRegionTiles(rx1 - GameController.scrollX, ry1 - GameController.scrollY, rx2 - rx1, ry2 - ry1, rx1, ry1, screenSpace);
        } else {
            // Current viewport and ring buffer offset in pixels
            int vx = viewTileX * 32;
            int vy = viewTileY * 32;
            int wx = ringX * 32;
            int wy = ringY * 32;
            int vw = GameApp.bufferWidth;
            int vh = GameApp.bufferHeight;

            if (rx1 < vx) rx1 = vx;
            if (rx2 > vx + vw) rx2 = vx + vw;
            if (rx2 - rx1 <= 0) return;

            if (ry1 < vy) ry1 = vy;
            if (ry2 > vy + vh) ry2 = vy + vh;
            if (ry2 - ry1 <= 0) return;

            // Split the region where it wraps around the ring buffer
            int sx2 = rx1 + wx - vx;
            // sx2 is the unwrapped buffer x of rx1, since buffer x 0 holds world x vx - wx. sx1 is
            // its wrapped buffer x, or 0 when the rectangle starts before the edge and only its
            // tail wraps.
            int sx1 = sx2 - vw;
            if (sx1 < 0) sx1 = 0;

            int width = rx2 - rx1;
            // sw1 is the width before the buffer's right edge and sw2 the wrapped remainder. With
            // bufferWidth 352, ringX 10, vx 0, rx1 0 and width 64, sx2 is 320 and sw1 and sw2 are
            // both 32, so buffer x 320..351 gets world x 0..31 and buffer x 0..31 gets world x
            // 32..63. When sx2 is already past the edge, sw1 is negative, no first piece is drawn
            // and sw2 is capped at the full width.
            int sw1 = vw - sx2;
            if (sw1 > width) sw1 = width;

            int sw2 = width - sw1;
            if (sw2 > width) sw2 = width;

            // World x where the wrapped piece starts; the vertical values below follow the same
            // rules.
            int wrapDestX = rx1 + width - sw2;
            int sy2 = ry1 + wy - vy;
            int sy1 = sy2 - vh;
            if (sy1 < 0) sy1 = 0;

            int height = ry2 - ry1;
            int sh1 = vh - sy2;
            if (sh1 > height) sh1 = height;

            int sh2 = height - sh1;
            if (sh2 > height) sh2 = height;

            int wrapDestY = ry1 + height - sh2;

            // Each of the four pieces is drawn only when both of its sizes are positive.
            if (sw1 > 0) {
                if (sh1 > 0)
                    drawRegionTiles(sx2, sy2, sw1, sh1, rx1, ry1, screenSpace);
                if (sh2 > 0)
                    drawRegionTiles(sx2, sy1, sw1, sh2, rx1, wrapDestY, screenSpace);
            }

            if (sw2 > 0) {
                if (sh1 > 0)
                    drawRegionTiles(sx1, sy2, sw2, sh1, wrapDestX, ry1, screenSpace);
                if (sh2 > 0)
                    drawRegionTiles(sx1, sy1, sw2, sh2, wrapDestX, wrapDestY, screenSpace);
            }
        }
    }


    /**
     * Fills count buffer columns from bufferCol with map columns from tileX, over the whole window
     * height. While ringY is above 0 the buffer's rows are wrapped, so rows 0..ringY-1 get the
     * window's bottom map rows and the rows from ringY onward get its top ones.
     */
    private static void redrawColumns(int bufferCol, int count, int tileX) {
        if (ringY > 0) {
            drawTileBlock(bufferCol, 0, count, ringY, tileX, viewTileY + GameApp.tileRows - ringY);
            drawTileBlock(bufferCol, ringY, count, GameApp.tileRows - ringY, tileX, viewTileY);
        } else {
            drawTileBlock(bufferCol, 0, count, GameApp.tileRows, tileX, viewTileY);
        }
    }

    /**
     * Row counterpart of redrawColumns: fills count buffer rows from bufferRow with map rows from
     * tileY across the whole window width, split at ringX while the columns are wrapped.
     */
    private static void redrawRows(int bufferRow, int count, int tileY) {
        if (ringX > 0) {
            drawTileBlock(0, bufferRow, ringX, count, viewTileX + GameApp.tileColumns - ringX, tileY);
            drawTileBlock(ringX, bufferRow, GameApp.tileColumns - ringX, count, viewTileX, tileY);
        } else {
            drawTileBlock(0, bufferRow, GameApp.tileColumns, count, viewTileX, tileY);
        }
    }

    // Draw a block of tiles into the cache at the given position
    private static void drawTileBlock(int col, int row, int numW, int numH, int tileX, int tileY) {
        // Draws numW by numH map tiles, starting at map tile (tileX, tileY), into the buffer at
        // tile position (col, row), clipped to exactly that block, then draws world objects over
        // the same block. The single-column and single-row branches walk the tiles as the general
        // case does with one loop removed, and each new row advances the tile index by
        // mapTileWidth.
        int endX, endY;
        int screenStartX = col * 32;
        int screenStartY = row * 32;
        int bufW = numW * 32;
        int bufH = numH * 32;
        int tilePosX = tileX * 32;
        int tilePosY = tileY * 32;

        // Clip to tile block bounds
        tileGraphics.setClip(screenStartX, screenStartY, bufW, bufH);
        Sprite.setRenderer(tileGraphics);

        // Optimize: single column
        if (numW == 1) {
            endY = screenStartY + bufH;
            int tileIdx = tileX + tileY * mapTileWidth;
            for (int y = screenStartY; y < endY; y += 32) {
                drawTile(tileIdx, screenStartX, y);
                tileIdx += mapTileWidth;
            }
        }
        // Optimize: single row
        else if (numH == 1) {
            endX = screenStartX + bufW;
            int tileIdx = tileX + tileY * mapTileWidth;
            for (int x = screenStartX; x < endX; x += 32) {
                drawTile(tileIdx, x, screenStartY);
                tileIdx++;
            }
        }
        // General case
        else {
            endX = screenStartX + bufW;
            endY = screenStartY + bufH;
            int rowStart = tileX + tileY * mapTileWidth;

            for (int y = screenStartY; y < endY; y += 32) {
                int tileIdx = rowStart;
                for (int x = screenStartX; x < endX; x += 32) {
                    drawTile(tileIdx, x, y);
                    tileIdx++;
                }
                rowStart += mapTileWidth;
            }
        }

        // The object pass keeps the same clip, so objects are cut at the block's edges.
        drawWithOrigin(screenStartX, screenStartY, bufW, bufH, tilePosX, tilePosY);
    }


    /**
     * Draws the world-pixel area starting at srcX, srcY into the buffer rectangle destX, destY,
     * destW, destH. An area above 12288 square pixels is halved along its longer side and drawn
     * recursively, so 256 by 64 (16384) becomes two halves of 128 by 64.
     */
    private static void drawRegionTiles(int destX, int destY, int destW, int destH, int srcX, int srcY, boolean useSprites) {
        int clipW2 = destW;
        int clipH2 = destH;

        // Subdivide if too large for rendering
        if ((clipW2 * clipH2) > 12288) {
            if (destW > destH) {
                drawRegionTiles(destX, destY, destW >> 1, destH, srcX, srcY, useSprites);
                drawRegionTiles(destX + (destW >> 1), destY, destW - (destW >> 1), destH,
                               srcX + (destW >> 1), srcY, useSprites);
            } else {
                drawRegionTiles(destX, destY, destW, destH >> 1, srcX, srcY, useSprites);
                drawRegionTiles(destX, destY + (destH >> 1), destW, destH - (destH >> 1),
                               srcX, srcY + (destH >> 1), useSprites);
            }
            return;
        }

        int colOffset = destX;
        int rowOffset = destY;

        // Setup rendering clip
        tileGraphics.setClip(destX, destY, destW, destH);
        Sprite.setRenderer(tileGraphics);

        // Calculate tile range
        int startCol = srcX / 32;
        int startRow = srcY / 32;
        int endCol = (destX + destW - 1) / 32;
        int endRow = (destY + destH - 1) / 32;
        int numCols = (endCol + 1) - (destX / 32);
        int numRows = (endRow + 1) - (destY / 32);

        // Draw tiles
        int tileIdx = startCol + startRow * mapTileWidth;
        // Pixel where the first tile starts, so tiles line up with the world grid even when srcX
        // is not a multiple of 32: srcX 40 and destX 8 put column 1 at x 0, and the clip hides its
        // first 8 pixels.
        int startXPixel = startCol * 32 - srcX + colOffset;
        int startYPixel = startRow * 32 - srcY + rowOffset;

        // Tiles are placed until the destination rectangle's right and bottom edges, and the clip
        // trims the last partial tiles.
        for (int y = startYPixel; y < clipH2 + rowOffset; y += 32) {
            int tileIter = tileIdx;
            for (int x = startXPixel; x < clipW2 + colOffset; x += 32) {
                drawTile(tileIter++, x, y);
            }
            tileIdx += mapTileWidth;
        }

        drawWithOrigin(colOffset, rowOffset, clipW2, clipH2, srcX, srcY);
        Sprite.renderMode = 0;
    }


    // Draw world objects into the tile buffer with the camera shifted to the region
    private static void drawWithOrigin(int clipX, int clipY, int clipW, int clipH,
            int actualViewX, int actualViewY) {
        // Sets the scroll so that world x actualViewX maps to buffer x clipX once the scroll is
        // subtracted: actualViewX 320 and clipX 64 give scrollX 256. World.computeVisibleCells
        // gets the world area, and the real scroll is restored afterwards, so later frame code
        // sees the camera unchanged.
        int savedX = GameController.scrollX;
        int savedY = GameController.scrollY;
        GameController.scrollX = actualViewX - clipX;
        GameController.scrollY = actualViewY - clipY;
        World.computeVisibleCells(actualViewX, actualViewY, clipW, clipH);
        World.paintOverlayObjects(null);
        GameController.scrollX = savedX;
        GameController.scrollY = savedY;
    }


    // Draw the cached tile buffer to screen with wrapping
    static void drawWrapped(SdkGraphics g) {
        // Camera position in buffer pixels before wrapping: buffer x 0 holds world x (viewTileX -
        // ringX) * 32, because column ringX holds viewTileX.
        int vx = GameController.scrollX - (viewTileX - ringX) * 32;
        int vy = GameController.scrollY - (viewTileY - ringY) * 32;

        // rightEdge is the visible width before the horizontal wrap at bufferWidth. A negative
        // value means the view lies wholly in the wrapped copy. A value above viewWidth means no
        // wrap is needed. Otherwise the view is split in two, and the same three cases apply
        // vertically, for up to 4 blits.
        int rightEdge = GameApp.bufferWidth - vx;
        if (rightEdge < 0) {
            // The whole view lies past the buffer's right edge, so the image is drawn bufferWidth
            // further right: with vx 400 and bufferWidth 352 it is placed 48 pixels left of
            // viewMarginX, which shows buffer x 48 at the view's left edge.
            int src2x = GameApp.viewMarginX + GameApp.bufferWidth - vx;
            int bottomEdge = GameApp.bufferHeight - vy;
            if (bottomEdge < 0) {
                int src2y = GameApp.viewMarginY + GameApp.bufferHeight - vy;
                g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, GameApp.viewWidth, GameApp.viewHeight);
                g.drawImage(tileImage, src2x, src2y, 0);
            } else if (bottomEdge > GameApp.viewHeight) {
                int dst1y = GameApp.viewMarginY - vy;
                g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, GameApp.viewWidth, GameApp.viewHeight);
                g.drawImage(tileImage, src2x, dst1y, 0);
            } else {
                // Vertical split: the top clip is bottomEdge tall with the image at its unwrapped
                // y, and the lower clip starts at viewMarginY + bottomEdge with the image shifted
                // down by bufferHeight.
                int src1h = GameApp.viewHeight - bottomEdge;
                int dst1y = GameApp.viewMarginY - vy;
                int src2y = GameApp.viewMarginY + GameApp.bufferHeight - vy;
                g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, GameApp.viewWidth, bottomEdge);
                g.drawImage(tileImage, src2x, dst1y, 0);
                g.setClip(GameApp.viewMarginX, src2y, GameApp.viewWidth, src1h);
                g.drawImage(tileImage, src2x, src2y, 0);
            }
        } else if (rightEdge > GameApp.viewWidth) {
            // rightEdge2 is the image's draw x in this case, placing buffer x vx at viewMarginX.
            int rightEdge2 = GameApp.viewMarginX - vx;
            int bottomEdge2 = GameApp.bufferHeight - vy;
            if (bottomEdge2 < 0) {
                int dst2y = GameApp.viewMarginY + GameApp.bufferHeight - vy;
                g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, GameApp.viewWidth, GameApp.viewHeight);
                g.drawImage(tileImage, rightEdge2, dst2y, 0);
            } else if (bottomEdge2 > GameApp.viewHeight) {
                int dst1y = GameApp.viewMarginY - vy;
                g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, GameApp.viewWidth, GameApp.viewHeight);
                g.drawImage(tileImage, rightEdge2, dst1y, 0);
            } else {
                int src1h = GameApp.viewHeight - bottomEdge2;
                int dst1y = GameApp.viewMarginY - vy;
                int src2y = GameApp.viewMarginY + GameApp.bufferHeight - vy;
                g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, GameApp.viewWidth, bottomEdge2);
                g.drawImage(tileImage, rightEdge2, dst1y, 0);
                g.setClip(GameApp.viewMarginX, src2y, GameApp.viewWidth, src1h);
                g.drawImage(tileImage, rightEdge2, src2y, 0);
            }
        } else {
            // Horizontal split: the first rightEdge columns come from the unwrapped image at
            // dst1x, and the remaining rightEdge3 columns start at viewMarginX + rightEdge with
            // the image shifted right by bufferWidth.
            int rightEdge3 = GameApp.viewWidth - rightEdge;
            int dst1x = GameApp.viewMarginX - vx;
            int src2x = GameApp.viewMarginX + GameApp.bufferWidth - vx;
            int bottomEdge3 = GameApp.bufferHeight - vy;
            if (bottomEdge3 < 0) {
                int src2y = GameApp.viewMarginY + GameApp.bufferHeight - vy;
                g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, rightEdge, GameApp.viewHeight);
                g.drawImage(tileImage, dst1x, src2y, 0);
                g.setClip(src2x, GameApp.viewMarginY, rightEdge3, GameApp.viewHeight);
                g.drawImage(tileImage, src2x, src2y, 0);
            } else if (bottomEdge3 > GameApp.viewHeight) {
                int dst1y = GameApp.viewMarginY - vy;
                g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, rightEdge, GameApp.viewHeight);
                g.drawImage(tileImage, dst1x, dst1y, 0);
                g.setClip(src2x, GameApp.viewMarginY, rightEdge3, GameApp.viewHeight);
                g.drawImage(tileImage, src2x, dst1y, 0);
            } else {
                int src1h = GameApp.viewHeight - bottomEdge3;
                int dst1y = GameApp.viewMarginY - vy;
                int src2y = GameApp.viewMarginY + GameApp.bufferHeight - vy;
                g.setClip(GameApp.viewMarginX, GameApp.viewMarginY, rightEdge, bottomEdge3);
                g.drawImage(tileImage, dst1x, dst1y, 0);
                g.setClip(GameApp.viewMarginX, src2y, rightEdge, src1h);
                g.drawImage(tileImage, dst1x, src2y, 0);
                g.setClip(src2x, GameApp.viewMarginY, rightEdge3, bottomEdge3);
                g.drawImage(tileImage, src2x, dst1y, 0);
                g.setClip(src2x, src2y, rightEdge3, src1h);
                g.drawImage(tileImage, src2x, src2y, 0);
            }
        }
    }

    /**
     * Fills the 32-pixel cell with colour 0 first, so a cell left blank by any check below shows
     * that colour instead of stale buffer content. An index outside tileData, type 255 and a
     * negative frame number all leave the cell blank.
     */
    private static void drawTile(int tileIndex, int x, int y) {
        int flags = 0;

        tileGraphics.setColor(0);
        tileGraphics.fillRect(x, y, 32, 32);

        int dataPos = tileIndex << 1;

        if (dataPos < 0 || dataPos >= tileData.length) return;

        int typeIndex = tileData[dataPos] & 0xff;
        if (typeIndex == 255) return;

        short frameNum = tileTypes[typeIndex];
        if (frameNum < 0) return;

        // The flag byte moves the anchor by a full tile and is passed on to drawFrame. With bit
        // value 4 set, bit 1 set moves the anchor down and bit 1 clear moves it right; otherwise
        // bit 1 moves it right and bit 2 moves it down.
        flags = tileData[dataPos + 1] & 0xff;

        int finalX = x;
        int finalY = y;

        if ((flags & 4) != 0) {
            if ((flags & 1) != 0) finalY += 32;
            if ((flags & 1) == 0) finalX += 32;
        } else {
            if ((flags & 1) != 0) finalX += 32;
            if ((flags & 2) != 0) finalY += 32;
        }

        // tileBank must already have been set by loadTileMap.
        SpriteLoader.sprites[tileBank].drawFrame(frameNum, finalX, finalY, flags);
    }


    // Create minimap overview of the level
    static void buildMinimap(boolean showColl) {
        // Fits the collision grid into a box 20 pixels narrower and 120 pixels shorter than the
        // screen, using scales in thousandths and taking the smaller of the two axis ratios. A 220
        // by 200 box and a 110 by 50 grid give 2000 and 4000, so the scale is 2000 and the image
        // is 220 by 100.
        int remaining = GameApp.screenWidth - 20;
        int scaleY = (GameApp.screenHeight - 100) - 20;
        int collScaledW = collisionWidth;
        int collScaledH = collisionHeight;
        int scale = 0;
        int scaledW = 0;
        int scaledH = 0;
        int dstX = 0;
        int dstY = 0;

        // Calculate fit scale
        if (((remaining * 1000) / collScaledW) <= ((scaleY * 1000) / collScaledH)) {
            scale = (remaining * 1000) / collScaledW;
        } else {
            scale = (scaleY * 1000) / collScaledH;
        }
        scaledW = (collScaledW * scale) / 1000;
        scaledH = (collScaledH * scale) / 1000;

        // Create minimap image if needed
        if (minimapImage == null) {
            // Created only on the first call, so the first map shown sets its size; later maps
            // draw into the same image, clipped to their own scaled size.
            minimapImage = GameUtils.createImage(scaledW, scaledH);
            minimapGraphics = minimapImage.getGraphics();
        }
        SdkGraphics g = minimapGraphics;
        Sprite.setRenderer(g);

        GameUtils.setGraphics(g);

        // Setup rendering area
        dstY = 0;
        dstX = 0;

        // Fill background
        g.setClip(dstX, dstY, scaledW, scaledH);
        g.setColor(1794244);
        g.fillRect(dstX, dstY, scaledW, scaledH);

        // Draw collision cells of value 11
        g.setColor(19635);
        // Each cell whose raw value is 11 becomes a square of scale / 1000 + 1 pixels, and the
        // extra pixel covers gaps left by rounding: with scale 2000 that is 3 pixels per cell at
        // 2-pixel spacing.
        for (int y = 0; y < collisionHeight; y++) {
            for (int x = 0; x < collisionWidth; x++) {
                if (collisionData[(y * collisionWidth) + x] == 11) {
                    g.fillRect((x * scale) / 1000 + dstX, (y * scale) / 1000 + dstY,
                           scale / 1000 + 1, scale / 1000 + 1);
                }
            }
        }

        int tileW = mapTileWidth;
        int tileH = mapTileHeight;
        int tileScale = 0;

        // Fit scale for the tile grid
        if (((remaining * 1000) / tileW) <= ((scaleY * 1000) / tileH)) {
            // The tile grid gets its own fit scale over the same box.
            tileScale = (remaining * 1000) / tileW;
        } else {
            tileScale = (scaleY * 1000) / tileH;
        }

        // Mark tiles whose flag bit 8 is clear, unless disabled
        if (!showColl) {
            g.setColor(8009);

            for (int y = 0; y < mapTileHeight; y++) {
                for (int x = 0; x < mapTileWidth; x++) {
                    // Reads each cell's flag byte, the second of its two bytes.
                    if ((tileData[(y * mapTileWidth + x) * 2 + 1] & 8) == 0) {
                        g.fillRect((x * tileScale) / 1000 + dstX, (y * tileScale) / 1000 + dstY,
                               tileScale / 1000 + 1, tileScale / 1000 + 1);
                    }
                }
            }
        }
    }
}
