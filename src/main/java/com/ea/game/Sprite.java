/*
 * Holds a sprite's tables for cells, frame parts and animations, and draws its frames in one of
 * two ways: copying regions of a shared image, or decoding each cell's palette pixels into ARGB
 * buffers. loadData must run before loadGraphics and loadPalettes, because both read cellCount;
 * renderFrame also needs the dataOffsets and palettes that loadGraphics builds. A draw passes
 * through drawCell, drawFrame, drawPart and drawImage, and flip bits are composed for each part on
 * the way. drawImage either hands an image to the static renderer or, when renderMode is 2, only
 * grows the static bounds rectangle. Pixel decoding goes from renderFrame into transformBlit,
 * which clips against the static clip fields and picks a row routine by pixel format, renderMode
 * and flag 128. The renderer, mode, bounds, clip and blend settings are static and shared by every
 * instance.
 */
package com.ea.game;

import com.ea.sdk.GameUtils;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkImage;
import com.ea.sdk.ResourceStream;
import java.io.IOException;

public class Sprite implements LayoutConstants {
    public static int instanceCount = 0;
    /**
     * Selects what drawImage does: 0 draws to the renderer and 2 only measures into bounds.
     * transformBlit also branches on 0, 3 and other values to choose a row routine. renderToBuffer
     * switches it to 2 for a while and then restores it.
     */
    static int renderMode;
    /**
     * A four-slot rectangle shared by all instances. renderToBuffer reseeds it, and drawImage
     * folds each part's rectangle into it through MathUtil.unionRect, so the next measurement
     * overwrites any reference a caller kept.
     */
    static int[] bounds          = new int[4];
    static SdkGraphics renderer;
    /**
     * Maps the 3-bit flip code used by parts (1 mirrors x, 2 mirrors y, 4 swaps the axes) to the
     * transform argument passed to drawRegion.
     */
    static final int[] flipMap   = { 0, 2, 1, 3, 5, 7, 4, 6 };

    /**
     * Option bits for each sprite. 256 keeps separate pixel data per cell instead of an atlas
     * addressed by texU/texV. 64 lets drawImage build cached images on demand, and 128 selects the
     * alpha-aware blit routines. The low bits pick the palettes for cacheAllPalettes, and loadData
     * sets 2048 once it completes.
     */
    int flags;
    int cellCount;
    /**
     * Source offsets for each cell into images[paletteIndex], read as unsigned 16-bit values; they
     * are loaded only when flag 256 is clear.
     */
    short[] texU;
    short[] texV;
    /**
     * Width and height of each cell as unsigned bytes, so a cell is at most 255 pixels on a side.
     * drawImage and renderFrame swap them for transposed drawing.
     */
    byte[] frameWidth;
    byte[] frameHeight;
    int frameCount;
    /**
     * Holds frameCount + 1 prefix offsets into the part arrays: frame f owns parts frameStart[f]
     * up to frameStart[f + 1] - 1.
     */
    short[] frameStart;
    int partCount;
    /**
     * Each part's offset from the frame origin; partImage names the cell drawn and partFlags holds
     * that cell's own flip bits.
     */
    short[] partX;
    short[] partY;
    byte[] partImage;
    byte[] partFlags;
    int animCount;
    /**
     * Holds animCount + 1 prefix offsets into indexData and maskData: animation a spans
     * animStart[a] up to animStart[a + 1] - 1.
     */
    short[] animStart;
    int dataCount;
    /**
     * indexData holds a frame index for each animation cell, used by drawCell and getIndexValue;
     * maskData holds one byte per cell, read through getMaskValue.
     */
    byte[] indexData;
    byte[] maskData;
    int paletteIndex;
    /**
     * Atlas images indexed by paletteIndex, used by drawImage when flag 256 is clear. While this
     * is null, drawImage returns without drawing.
     */
    SdkImage[] images;
    /**
     * Images built by createImage, indexed [palette][cell]. Each is rendered unflipped, and the
     * flip is applied at drawRegion time.
     */
    SdkImage[][] cachedImages;
    /**
     * Format code read by loadGraphics. transformBlit decodes 50 as a run-length stream and 24 as
     * one byte per pixel, and writes nothing for other values.
     */
    int pixelFormat;
    /**
     * Number of bits needed to hold colorCount - 1 when pixelFormat is 49; otherwise 0.
     */
    int shiftBits;
    /**
     * Holds cellCount + 1 prefix offsets into pixelData, so cell i's bytes start at
     * dataOffsets[i].
     */
    int[] dataOffsets;
    byte[] pixelData;
    /**
     * palettes[p][c] is one packed colour; paletteIndex chooses which palette p every draw uses.
     */
    int[][] palettes;
    /**
     * Per-pixel alpha indices, read at the same positions as pixelData, so their per-cell sizes
     * must match pixelData's for blitIndexedAlpha and blendAlpha.
     */
    byte[] rleData;
    /**
     * One alpha byte table per palette. renderFrame passes alphaMasks[paletteIndex] to
     * transformBlit, or null when loadPalettes has not run.
     */
    byte[][] alphaMasks;
    int index;

    /**
     * Static clip edges used by every transformBlit call. Right and bottom are exclusive, since
     * setClip stores them as x + w and y + h.
     */
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    /**
     * Used only by decodeRleBlend: a palette entry's low byte minus blendBase selects the
     * blendTable value. blendMode 1 adds that value, and any other mode subtracts it.
     */
    static int[] blendTable;
    static int blendBase;
    static int blendMode;

    /**
     * The renderer is static, so every sprite draws through the graphics set here last; drawImage
     * needs it set when renderMode is 0.
     */
    static void setRenderer(SdkGraphics g) { renderer = g; }

    /**
     * Stores only the option bits and the id used in error messages; the tables stay null until
     * loadData and loadGraphics run.
     */
    Sprite(int flags, int index) {
        this.flags = flags;
        this.index = index;
    }

    /**
     * Composes a part's own flip bits with the frame's flip. Without the transpose bit 4 in base,
     * the bits simply XOR. With transpose in base, an outer x-mirror lands on base's y bit and an
     * outer y-mirror on its x bit, and an outer transpose XORs base with 7. Example: base 4 with
     * extra 1 gives 4 ^ 2 = 6; base 5 with extra 4 gives 5 ^ 7 = 2.
     */
    private static int combineFlags(int base, int extra) {
        if ((base & 4) == 0) {
            return base ^ extra;
        }
        if ((extra & 1) != 0) base ^= 2;
        if ((extra & 2) != 0) base ^= 1;
        if ((extra & 4) != 0) base ^= 7;
        return base;
    }

    /**
     * Looks up the frame stored for one cell of an animation and draws it. combineFlags(0, f)
     * returns f unchanged, because 0 has no transpose bit.
     */
    void drawCell(int animIdx, int cellOffset, int x, int y, int flipFlags) {
        int cell = animStart[animIdx] + cellOffset;
        drawFrame(indexData[cell] & 255, x, y, combineFlags(0, flipFlags));
    }

    /**
     * Measures the frame first with renderToBuffer, then shifts the draw position so the chosen
     * edge or centre lands on (x, y). Horizontally, bit 2 picks bounds[2], bit 1 the midpoint of
     * bounds[0] and bounds[2], and otherwise bounds[0]; vertically, bits 32 and 16 choose among
     * bounds[3], the midpoint and bounds[1] the same way. Example: bounds {-8, -16, 8, 0} with
     * anchor 1 | 32 gives xRef 0 and cx 0, so the frame draws at (x, y).
     */
    void drawFrameAnchored(int frameIdx, int x, int y, int flipFlags, int anchor) {
        renderToBuffer(frameIdx, 0, 0, flipFlags);
        int xRef = 0;
        int yRef = 0;
        int cx = 0;
        int cy = 0;
        if ((anchor & 2) != 0) {
            xRef = bounds[2];
        } else if ((anchor & 1) != 0) {
            // The arithmetic shift floors toward negative infinity, so (-3 + 0) >> 1 is -2.
            xRef = (bounds[0] + bounds[2]) >> 1;
        } else {
            xRef = bounds[0];
        }
        if ((anchor & 32) != 0) {
            cx = bounds[3];
        } else if ((anchor & 16) != 0) {
            cx = (bounds[1] + bounds[3]) >> 1;
        } else {
            cx = bounds[1];
        }
        drawFrame(frameIdx, x - xRef, y - cx, flipFlags);
    }

    /**
     * Draws a frame's parts in stored order, so later parts cover earlier ones; the part count is
     * the gap between consecutive frameStart entries.
     */
    void drawFrame(int frameIdx, int x, int y, int flipFlags) {
        try {
            int parts = frameStart[frameIdx + 1] - frameStart[frameIdx];
            for (int i = 0; i < parts; i++) {
                drawPart(frameIdx, i, x, y, flipFlags);
            }
        } catch (Exception ex) {
            SharedState.logError("DrawFrame sprite=" + index + ", frame=" + frameIdx, ex);
        }
    }

    /**
     * Places one part. Its offset is mirrored or rotated around the frame origin according to
     * flipFlags, using the cell's size swapped when the part itself is transposed. Its own flip
     * bits are then composed with combineFlags before drawing.
     */
    private void drawPart(int frameIdx, int partIdx, int x, int y, int flipFlags) {
        int itemRef = frameStart[frameIdx] + partIdx;
        int partX   = this.partX[itemRef];
        int partY   = this.partY[itemRef];
        int image   = partImage[itemRef] & 255;
        int flags   = partFlags[itemRef] & 255;
        if ((flipFlags & 7) != 0) {
            int w = 0;
            int h = 0;
            if ((flags & 4) == 0) {
                w = frameWidth[image] & 255;
                h = frameHeight[image] & 255;
            } else {
                w = frameHeight[image] & 255;
                h = frameWidth[image] & 255;
            }
            // Mirroring keeps the cell's extent: a part at x 3 with width 10 covers 3 to 13 and
            // moves to -13, covering -13 to -3.
            if ((flipFlags & 1) != 0) partX = -partX - w;
            if ((flipFlags & 2) != 0) partY = -partY - h;
            // Transpose maps (x, y) to (-y - h, x). It runs after both mirrors, so a combined code
            // mirrors first and then rotates.
            if ((flipFlags & 4) != 0) {
                int t = partX;
                partX = -partY - h;
                partY = t;
            }
            flags = combineFlags(flags, flipFlags);
        }
        drawImage(image, x + partX, y + partY, flags);
    }

    /**
     * Draws or measures one cell at (x, y) with a 3-bit flip code. In renderMode 0 there are three
     * paths: an atlas region copy when flag 256 is clear; a cached cell image when one exists or
     * flag 64 allows creating it; otherwise a freshly decoded renderFrame buffer drawn with
     * drawRGB. In renderMode 2 it only grows bounds, and in other modes it draws nothing.
     */
    void drawImage(int imageIdx, int x, int y, int flipFlags) {
        int flip = flipFlags & 7;
        if (renderMode == 0) {
            SdkImage cached = null;
            if ((flags & 256) == 0) {
                if (images == null) return;
                cached = images[paletteIndex];
                // The source rectangle comes from the atlas at texU/texV with the cell's size, and
                // flipMap turns the flip code into the region transform.
                renderer.drawRegion(cached, texU[imageIdx] & 65535, texV[imageIdx] & 65535, frameWidth[imageIdx] & 255, frameHeight[imageIdx] & 255, flipMap[flip], x, y, 20);
                cached = null;
                return;
            }
            if (cachedImages != null && cachedImages[paletteIndex] != null) {
                cached = cachedImages[paletteIndex][imageIdx];
            }
            // With flag 64, a missing cached image is built once by createImage and reused
            // afterwards; without it, the pixels below are decoded again on every draw.
            if (cached != null || (flags & 64) != 0) {
                if (cached == null) {
                    cached = createImage(imageIdx);
                }
                renderer.drawRegion(cached, 0, 0, frameWidth[imageIdx] & 255, frameHeight[imageIdx] & 255, flipMap[flip], x, y, 20);
                cached = null;
                return;
            }
            int img = imageIdx;
            int fr = flip;
            int w = frameWidth[img] & 255;
            int h = frameHeight[img] & 255;
            // renderFrame already applies the flip, so the buffer is drawn untransformed. A
            // transposed buffer is h wide and w tall, hence the swapped scan length and size in
            // the second call.
            int[] pixels = renderFrame(img, fr);
            if ((fr & 4) == 0) {
                renderer.drawRGB(pixels, 0, w, x, y, w, h, true);
            } else {
                renderer.drawRGB(pixels, 0, h, x, y, h, w, true);
            }
        } else if (renderMode == 2) {
            int w = frameWidth[imageIdx] & 255;
            int h = frameHeight[imageIdx] & 255;
            // Measurement uses the on-screen size, so a transposed cell contributes an h by w
            // rectangle.
            if ((flip & 4) != 0) {
                int t = w;
                w = h;
                h = t;
            }
            // bounds is both an input and the output of unionRect, so it accumulates every part of
            // the frame being measured.
            MathUtil.unionRect(bounds, bounds, MathUtil.setRect(MathUtil.rect, x, y, w, h));
        }
    }

    /**
     * Sets the static clip that every later transformBlit uses until it changes; renderFrame calls
     * this for its own buffer.
     */
    static void setClip(int x, int y, int w, int h) {
        clipLeft   = x;
        clipTop    = y;
        clipRight  = x + w;
        clipBottom = y + h;
    }

    /**
     * Copies one cell's pixels into target with clipping and one of eight orientations. It
     * intersects the on-screen rectangle with the clip and returns if that is empty. It then
     * derives the walk: the first destination index, the per-pixel step, the row-end adjustment,
     * the row count, and the source start with the pixels to skip between rows. The format,
     * renderMode and flag 128 then pick the row routine that follows this walk.
     */
    void transformBlit(int format, int[] palette, byte[] alphaMap, byte[] pixels, byte[] rleSource,
                       int srcOffset, int srcWidth, int srcHeight, int[] target,
                       int targetWidth, int originX, int originY, int orientation) {
        int left = Math.max(clipLeft, originX);
        int top  = Math.max(clipTop, originY);
        // When transposed, the cell covers srcHeight columns and srcWidth rows on screen.
        int rightEdge  = (orientation & 4) != 0 ? originX + srcHeight : originX + srcWidth;
        int bottomEdge = (orientation & 4) != 0 ? originY + srcWidth : originY + srcHeight;
        rightEdge  = Math.min(clipRight, rightEdge);
        bottomEdge = Math.min(clipBottom, bottomEdge);

        // Example: clip 0..100 by 0..100, origin (10, 5), a cell of 8x6 and orientation 0 give
        // left 10, top 5, clipW 8 and clipH 6. That yields destStart 510, destOffset 92, srcStart
        // 0 and 6 rows of 8 pixels.
        int clipW = rightEdge - left;
        int clipH = bottomEdge - top;
        if (clipW <= 0 || clipH <= 0) return;

        int destStart = 0;
        int destOffset = 0;
        int destStride2nd = 0;
        int srcStart = 0;
        int srcOffset2 = 0;
        int sourceStride = 0;

        // Each case reads the source in plain row order and moves the destination instead. After a
        // source row of n pixels, the destination index has stepped n times by destStride2nd, and
        // destOffset brings it to the start of the next destination line. Cases 4 to 7 walk
        // destination columns, so a source row becomes a column and the row count is clipW.
        switch (orientation) {
            case 0:
                destStart      = top * targetWidth + left;
                destOffset     = targetWidth - clipW;
                destStride2nd  = 1;
                // left - originX and top - originY count the columns and rows clipped off the
                // cell; an origin x of -3 with clipLeft 0 starts 3 pixels into each source row.
                srcStart       = (top - originY) * srcWidth + (left - originX);
                srcOffset2     = srcWidth - clipW;
                sourceStride   = clipH;
                break;
            // Case 1 mirrors horizontally: each destination row is written right to left, and the
            // source start is measured from the right end of the cell row.
            case 1:
                destStart      = top * targetWidth + left + clipW - 1;
                destOffset     = targetWidth + clipW;
                destStride2nd  = -1;
                srcStart       = (top - originY) * srcWidth + srcWidth - (left - originX) - clipW;
                srcOffset2     = srcWidth - clipW;
                sourceStride   = clipH;
                break;
            // Case 2 mirrors vertically: writing starts on the bottom clipped line, destOffset
            // moves up one line per source row, and the source starts that many rows up from the
            // cell's bottom.
            case 2:
                destStart      = (top + clipH - 1) * targetWidth + left;
                destOffset     = -targetWidth - clipW;
                destStride2nd  = 1;
                srcStart       = (srcHeight - (top - originY) - clipH) * srcWidth + (left - originX);
                srcOffset2     = srcWidth - clipW;
                sourceStride   = clipH;
                break;
            case 3:
                destStart      = (top + clipH - 1) * targetWidth + left + clipW - 1;
                destOffset     = -targetWidth + clipW;
                destStride2nd  = -1;
                srcStart       = (srcHeight - (top - originY) - clipH) * srcWidth + srcWidth - (left - originX) - clipW;
                srcOffset2     = srcWidth - clipW;
                sourceStride   = clipH;
                break;
            // Case 4 walks each destination column top to bottom, starting at the rightmost
            // clipped column. destOffset steps back up clipH lines and one column left, so source
            // row 0 lands in the rightmost column.
            case 4:
                destStart      = top * targetWidth + left + clipW - 1;
                destOffset     = -clipH * targetWidth - 1;
                destStride2nd  = targetWidth;
                srcStart       = (srcHeight - (left - originX) - clipW) * srcWidth + (top - originY);
                srcOffset2     = srcWidth - clipH;
                sourceStride   = clipW;
                break;
            case 5:
                destStart      = (top + clipH - 1) * targetWidth + left + clipW - 1;
                destOffset     = clipH * targetWidth - 1;
                destStride2nd  = -targetWidth;
                srcStart       = (srcHeight - (left - originX) - clipW) * srcWidth + srcWidth - (top - originY) - clipH;
                srcOffset2     = srcWidth - clipH;
                sourceStride   = clipW;
                break;
            // Case 6 starts at the top-left and moves one column right per source row, so source
            // row i becomes destination column i.
            case 6:
                destStart      = top * targetWidth + left;
                destOffset     = -clipH * targetWidth + 1;
                destStride2nd  = targetWidth;
                srcStart       = (left - originX) * srcWidth + (top - originY);
                srcOffset2     = srcWidth - clipH;
                sourceStride   = clipW;
                break;
            case 7:
                destStart      = (top + clipH - 1) * targetWidth + left;
                destOffset     = clipH * targetWidth + 1;
                destStride2nd  = -targetWidth;
                srcStart       = (left - originX) * srcWidth + srcWidth - (top - originY) - clipH;
                srcOffset2     = srcWidth - clipH;
                sourceStride   = clipW;
                break;
            default:
                break;
        }

        // Pixels copied per source row: clipW for orientations 0 to 3 and clipH for 4 to 7.
        int rowSpan = srcWidth - srcOffset2;
        // Format 24 in a renderMode other than 0 or 3 also writes nothing.
        switch (format) {
        default:
            return;
        case 50:
            // renderMode 0 writes decoded colours as they are; 3 writes only selected palette
            // entries, or weighted blends when flag 128 is set; any other mode adds or subtracts
            // blendTable values.
            if (renderMode == 0) {
                decodeRle(palette, pixels, srcOffset, rowSpan, target, destStart, destOffset, destStride2nd, sourceStride, srcStart, srcOffset2);
            } else if (renderMode == 3) {
                if ((flags & 128) == 0) {
                    decodeRleTransparent(palette, pixels, srcOffset, rowSpan, target, destStart, destOffset, destStride2nd, sourceStride, srcStart, srcOffset2);
                } else {
                    // blitMasked reads four alphaMap bytes per palette entry, whereas the format
                    // 24 alpha routines read one byte per entry.
                    blitMasked(palette, alphaMap, pixels, srcOffset, rowSpan, target, destStart, destOffset, destStride2nd, sourceStride, srcStart, srcOffset2);
                }
            } else {
                decodeRleBlend(palette, pixels, srcOffset, rowSpan, target, destStart, destOffset, destStride2nd, sourceStride, srcStart, srcOffset2);
            }
            break;
        case 24:
            if (renderMode == 0) {
                if ((flags & 128) == 0) {
                    blitIndexed(palette, pixels, srcOffset, rowSpan, target, destStart, destOffset, destStride2nd, sourceStride, srcStart, srcOffset2);
                } else {
                    // Flag 128 picks the variants that take an alpha index from rleSource at the
                    // same position as each pixel byte.
                    blitIndexedAlpha(palette, alphaMap, pixels, rleSource, srcOffset, rowSpan, target, destStart, destOffset, destStride2nd, sourceStride, srcStart, srcOffset2);
                }
            } else if (renderMode == 3) {
                if ((flags & 128) == 0) {
                    blendIndexed(palette, pixels, srcOffset, rowSpan, target, destStart, destOffset, destStride2nd, sourceStride, srcStart, srcOffset2);
                } else {
                    blendAlpha(palette, alphaMap, pixels, rleSource, srcOffset, rowSpan, target, destStart, destOffset, destStride2nd, sourceStride, srcStart, srcOffset2);
                }
                break;
            }
            break;
        }
    }

    /**
     * Opaque copy: each source byte is a palette index whose colour is written unchanged. After
     * copyLength pixels, destDelta and sourceDelta move both indices to the next row; the first
     * row is copied before rows is tested.
     */
    void blitIndexed(int[] palette, byte[] pixels, int srcOffset, int copyLength,
                     int[] target, int destIndex, int destDelta, int destStride,
                     int rows, int sourceIndex, int sourceDelta) {
        int src = srcOffset + sourceIndex;
        int r = 0;
        while (true) {
            int c = 0;
            while (c < copyLength) {
                target[destIndex] = palette[pixels[src++] & 255];
                c++;
                destIndex += destStride;
            }
            if (++r >= rows) return;
            destIndex += destDelta;
            src += sourceDelta;
        }
    }

    /**
     * Writes the palette's RGB with an alpha byte from alphaMap, indexed by the byte in indices at
     * the same source position. Example: alphaMap entry 128 with colour 0xFF112233 gives
     * 0x80112233.
     */
    void blitIndexedAlpha(int[] palette, byte[] alphaMap, byte[] pixels, byte[] indices,
                          int srcOffset, int copyLength, int[] target, int destIndex,
                          int destDelta, int destStride, int rows, int sourceIndex, int sourceDelta) {
        int src = srcOffset + sourceIndex;
        int r = 0;
        while (true) {
            int c = 0;
            while (c < copyLength) {
                target[destIndex] = ((alphaMap[indices[src] & 255] & 255) << 24) | (palette[pixels[src++] & 255] & 16777215);
                c++;
                destIndex += destStride;
            }
            if (++r >= rows) return;
            destIndex += destDelta;
            src += sourceDelta;
        }
    }

    /**
     * Writes only palette values that are negative, that is, whose top byte has bit 7 set. The
     * palette value 16711935 made by loadGraphics has a zero top byte, so such pixels leave the
     * destination untouched.
     */
    void blendIndexed(int[] palette, byte[] pixels, int srcOffset, int copyLength,
                      int[] target, int destIndex, int destDelta, int destStride,
                      int rows, int sourceIndex, int sourceDelta) {
        int src = srcOffset + sourceIndex;
        int r = 0;
        while (true) {
            int c = 0;
            while (c < copyLength) {
                int val = palette[pixels[src++] & 255];
                if (val < 0) target[destIndex] = val;
                c++;
                destIndex += destStride;
            }
            if (++r >= rows) return;
            destIndex += destDelta;
            src += sourceDelta;
        }
    }

    /**
     * Blends the palette RGB over the destination with the per-pixel alpha, dividing by 256
     * through >> 8. Example: source 200 over 100 at alpha 128 gives (25600 + 12700) >> 8 = 149.
     * Alpha 0 leaves the pixel alone, and written pixels get a zero top byte.
     */
    void blendAlpha(int[] palette, byte[] alphaMap, byte[] pixels, byte[] indices,
                    int srcOffset, int copyLength, int[] target, int destIndex,
                    int destDelta, int destStride, int rows, int sourceIndex, int sourceDelta) {
        int src = srcOffset + sourceIndex;
        int r = 0;
        while (true) {
            int c = 0;
            while (c < copyLength) {
                int alpha = alphaMap[indices[src] & 255] & 255;
                int color = palette[pixels[src++] & 255];
                if (alpha != 0) {
                    int sr = (color >> 16) & 255;
                    int sg = (color >> 8) & 255;
                    int sb = color & 255;
                    int dest = target[destIndex];
                    int br = (dest >> 16) & 255;
                    int bg = (dest >> 8) & 255;
                    int bb = dest & 255;
                    int nr = ((sr * alpha + br * (255 - alpha)) >> 8) & 255;
                    int ng = ((sg * alpha + bg * (255 - alpha)) >> 8) & 255;
                    int nb = ((sb * alpha + bb * (255 - alpha)) >> 8) & 255;
                    target[destIndex] = nb | (ng << 8) | (nr << 16);
                }
                c++;
                destIndex += destStride;
            }
            if (++r >= rows) return;
            destIndex += destDelta;
            src += sourceDelta;
        }
    }

    // RLE stream: a token with bit 7 set is followed by a palette index repeated (low 7 bits + 1) times;
    // any other token is a single palette index.
    void decodeRle(int[] palette, byte[] pixels, int dataOffset, int copyLength,
                   int[] target, int destIndex, int destDelta, int destStride,
                   int rows, int sourceIndex, int sourceDelta) {
        // pending holds the pixels left in the current run minus one, or -1 when no run is open,
        // so a run can carry across row ends. The first loop consumes sourceIndex decoded pixels,
        // counted from dataOffset. Example: skip 2 followed by token 0x84 (5 pixels) leaves
        // pending 4 - 2 = 2, which is three pixels still to emit.
        int src = dataOffset;
        int currentColor = 0;
        int pending = -1;
        int skip = sourceIndex;

        while (skip > 0) {
            int token = pixels[src++] & 255;
            if ((token & 128) != 0) {
                currentColor = pixels[src++] & 255;
                int len = (token & 127) + 1;
                if (len > skip) {
                    pending = (token & 127) - skip;
                    skip = 0;
                } else {
                    pending = -1;
                    skip -= len;
                }
            } else {
                pending = -1;
                skip--;
            }
        }

        int r = 0;
        while (true) {
            // Each row first finishes a run carried from the previous row, cut to copyLength, and
            // then reads tokens until copyLength pixels are written.
            int c = copyLength;
            if (pending >= 0) {
                int run = pending + 1;
                if (run > c) {
                    pending -= c;
                    run = c;
                    c = 0;
                } else {
                    c -= run;
                    pending = -1;
                }
                int col = palette[currentColor];
                while (run > 0) {
                    target[destIndex] = col;
                    run--;
                    destIndex += destStride;
                }
            }

            while (c > 0) {
                int token = pixels[src++] & 255;
                if ((token & 128) != 0) {
                    currentColor = pixels[src++] & 255;
                    int len = (token & 127) + 1;
                    // A run longer than the rest of the row is cut: c 3 with token 0x87 (8 pixels)
                    // writes 3 and leaves pending 7 - 3 = 4 for later.
                    if (len > c) {
                        pending = (token & 127) - c;
                        len = c;
                        c = 0;
                    } else {
                        c -= len;
                        pending = -1;
                    }
                    int col = palette[currentColor];
                    while (len > 0) {
                        target[destIndex] = col;
                        len--;
                        destIndex += destStride;
                    }
                    continue;
                }
                target[destIndex] = palette[token];
                destIndex += destStride;
                pending = -1;
                c--;
            }

            if (++r >= rows) return;
            destIndex += destDelta;
            // Between rows, sourceDelta decoded pixels are skipped. If the carried run covers
            // them, only pending shrinks: pending 4 with sourceDelta 2 gives skipCols -3 and
            // pending 2, and an exact fit leaves pending at -1. Otherwise tokens are consumed as
            // in the first skip loop.
            int skipCols = sourceDelta - (pending + 1);
            if (skipCols <= 0) {
                pending -= sourceDelta;
                continue;
            }

            do {
                int token = pixels[src++] & 255;
                if ((token & 128) != 0) {
                    currentColor = pixels[src++] & 255;
                    int len = (token & 127) + 1;
                    if (len > skipCols) {
                        pending = (token & 127) - skipCols;
                        skipCols = 0;
                    } else {
                        pending = -1;
                        skipCols -= len;
                    }
                } else {
                    pending = -1;
                    skipCols--;
                }
            } while (skipCols > 0);
        }
    }

    /**
     * Walks the stream exactly as decodeRle does, but a run whose palette colour is positive only
     * advances destIndex, and a single pixel is written only when its colour is negative.
     */
    void decodeRleTransparent(int[] palette, byte[] pixels, int dataOffset, int copyLength,
                              int[] target, int destIndex, int destDelta, int destStride,
                              int rows, int sourceIndex, int sourceDelta) {
        int src = dataOffset;
        int currentColor = 0;
        int pending = -1;
        int skip = sourceIndex;

        while (skip > 0) {
            int token = pixels[src++] & 255;
            if ((token & 128) != 0) {
                currentColor = pixels[src++] & 255;
                int len = (token & 127) + 1;
                if (len > skip) {
                    pending = (token & 127) - skip;
                    skip = 0;
                } else {
                    pending = -1;
                    skip -= len;
                }
            } else {
                pending = -1;
                skip--;
            }
        }

        int r = 0;
        while (true) {
            int c = copyLength;
            if (pending >= 0) {
                int run = pending + 1;
                if (run > c) {
                    pending -= c;
                    run = c;
                    c = 0;
                } else {
                    c -= run;
                    pending = -1;
                }
                int col = palette[currentColor];
                if (col > 0) {
                    // Skipping still moves destIndex by the run length so that the next pixels
                    // land in their places.
                    destIndex += run * destStride;
                } else {
                    while (run > 0) {
                        target[destIndex] = col;
                        run--;
                        destIndex += destStride;
                    }
                }
            }

            while (c > 0) {
                int token = pixels[src++] & 255;
                if ((token & 128) != 0) {
                    currentColor = pixels[src++] & 255;
                    int len = (token & 127) + 1;
                    if (len > c) {
                        pending = (token & 127) - c;
                        len = c;
                        c = 0;
                    } else {
                        c -= len;
                        pending = -1;
                    }
                    int col = palette[currentColor];
                    if (col > 0) {
                        destIndex += len * destStride;
                        continue;
                    }
                    while (len > 0) {
                        target[destIndex] = col;
                        len--;
                        destIndex += destStride;
                    }
                    continue;
                }

                int col = palette[token];
                if (col < 0) {
                    target[destIndex] = col;
                }
                destIndex += destStride;
                pending = -1;
                c--;
            }

            if (++r >= rows) return;
            destIndex += destDelta;
            int skipCols = sourceDelta - (pending + 1);
            if (skipCols <= 0) {
                pending -= sourceDelta;
                continue;
            }

            do {
                int token = pixels[src++] & 255;
                if ((token & 128) != 0) {
                    currentColor = pixels[src++] & 255;
                    int len = (token & 127) + 1;
                    if (len > skipCols) {
                        pending = (token & 127) - skipCols;
                        skipCols = 0;
                    } else {
                        pending = -1;
                        skipCols -= len;
                    }
                } else {
                    pending = -1;
                    skipCols--;
                }
            } while (skipCols > 0);
        }
    }

    // alphaData holds four bytes per palette entry: the blend factor followed by three colour terms.
    void blitMasked(int[] palette, byte[] alphaData, byte[] pixels, int dataOffset, int copyLength,
                    int[] target, int destIndex, int destDelta, int destStride,
                    int rows, int sourceIndex, int sourceDelta) {
        // Walks the stream as decodeRle does. The first alphaData byte of an entry is the weight
        // kept from the destination: 255 leaves the pixel untouched and 0 writes the palette
        // colour. Between them, each channel becomes (term + destination * alpha) >> 8, using term
        // 1 for the low byte, 2 for the middle and 3 for the high. Example: alpha 128, term 64 and
        // destination 200 give 25664 & 65280 = 25600, so 100.
        int src = dataOffset;
        int currentColor = 0;
        int pending = -1;
        int skip = sourceIndex;

        while (skip > 0) {
            int token = pixels[src++] & 255;
            if ((token & 128) != 0) {
                currentColor = pixels[src++] & 255;
                int len = (token & 127) + 1;
                if (len > skip) {
                    pending = (token & 127) - skip;
                    skip = 0;
                } else {
                    pending = -1;
                    skip -= len;
                }
            } else {
                pending = -1;
                skip--;
            }
        }

        int r = 0;
        while (true) {
            int c = copyLength;
            if (pending >= 0) {
                int run = pending + 1;
                if (run > c) {
                    pending -= c;
                    run = c;
                    c = 0;
                } else {
                    c -= run;
                    pending = -1;
                }
                int idx = currentColor << 2;
                int alpha = alphaData[idx] & 255;
                if (alpha == 255) {
                    destIndex += run * destStride;
                } else if (alpha == 0) {
                    int col = palette[currentColor];
                    while (run > 0) {
                        target[destIndex] = col;
                        run--;
                        destIndex += destStride;
                    }
                } else {
                    byte b1 = alphaData[idx + 1];
                    byte b2 = alphaData[idx + 2];
                    byte b3 = alphaData[idx + 3];
                    while (run > 0) {
                        int dst = target[destIndex];
                        // Masking with 65280 keeps bits 8 to 15 of each sum, and the shift moves
                        // them into that channel's byte; the result's top byte stays zero.
                        target[destIndex] = ((b1 + (dst & 255) * alpha) & 65280) >> 8
                                          | ((b2 + ((dst >> 8) & 255) * alpha) & 65280) >> 0
                                          | ((b3 + ((dst >> 16) & 255) * alpha) & 65280) << 8;
                        run--;
                        destIndex += destStride;
                    }
                }
            }

            while (c > 0) {
                int token = pixels[src++] & 255;
                if ((token & 128) != 0) {
                    currentColor = pixels[src++] & 255;
                    int len = (token & 127) + 1;
                    if (len > c) {
                        pending = (token & 127) - c;
                        len = c;
                        c = 0;
                    } else {
                        c -= len;
                        pending = -1;
                    }
                    int idx = currentColor << 2;
                    int alpha = alphaData[idx] & 255;
                    if (alpha == 255) {
                        destIndex += len * destStride;
                        continue;
                    }
                    if (alpha == 0) {
                        int col = palette[currentColor];
                        while (len > 0) {
                            target[destIndex] = col;
                            len--;
                            destIndex += destStride;
                        }
                        continue;
                    }
                    byte b1 = alphaData[idx + 1];
                    byte b2 = alphaData[idx + 2];
                    byte b3 = alphaData[idx + 3];
                    while (len > 0) {
                        int dst = target[destIndex];
                        target[destIndex] = ((b1 + (dst & 255) * alpha) & 65280) >> 8
                                          | ((b2 + ((dst >> 8) & 255) * alpha) & 65280) >> 0
                                          | ((b3 + ((dst >> 16) & 255) * alpha) & 65280) << 8;
                        len--;
                        destIndex += destStride;
                    }
                    continue;
                }

                int idx = token << 2;
                int alpha = alphaData[idx] & 255;
                if (alpha < 255) {
                    int col = palette[token];
                    if (alpha == 0) {
                        target[destIndex] = col;
                    } else {
                        byte b1 = alphaData[idx + 1];
                        byte b2 = alphaData[idx + 2];
                        byte b3 = alphaData[idx + 3];
                        int dst = target[destIndex];
                        target[destIndex] = ((b1 + (dst & 255) * alpha) & 65280) >> 8
                                          | ((b2 + ((dst >> 8) & 255) * alpha) & 65280) >> 0
                                          | ((b3 + ((dst >> 16) & 255) * alpha) & 65280) << 8;
                    }
                }
                destIndex += destStride;
                pending = -1;
                c--;
            }

            if (++r >= rows) return;
            destIndex += destDelta;
            int skipCols = sourceDelta - (pending + 1);
            if (skipCols <= 0) {
                pending -= sourceDelta;
                continue;
            }

            do {
                int token = pixels[src++] & 255;
                if ((token & 128) != 0) {
                    currentColor = pixels[src++] & 255;
                    int len = (token & 127) + 1;
                    if (len > skipCols) {
                        pending = (token & 127) - skipCols;
                        skipCols = 0;
                    } else {
                        pending = -1;
                        skipCols -= len;
                    }
                } else {
                    pending = -1;
                    skipCols--;
                }
            } while (skipCols > 0);
        }
    }

    // Target pixels here use 9-bit channel slots at bits 18, 9 and 0.
    void decodeRleBlend(int[] palette, byte[] pixels, int dataOffset, int copyLength,
                        int[] target, int destIndex, int destDelta, int destStride,
                        int rows, int sourceIndex, int sourceDelta) {
        // Walks the stream as decodeRle does, but colours only modify the destination. A run is
        // skipped when its palette value is positive, a single pixel unless its value is negative,
        // and either one when the low byte is not above blendBase. Otherwise blendTable[low byte -
        // blendBase] is added (blendMode 1) or subtracted with a floor of 0 per channel.
        int src = dataOffset;
        int currentColor = 0;
        int pending = -1;
        int skip = sourceIndex;

        while (skip > 0) {
            int token = pixels[src++] & 255;
            if ((token & 128) != 0) {
                currentColor = pixels[src++] & 255;
                int len = (token & 127) + 1;
                if (len > skip) {
                    pending = (token & 127) - skip;
                    skip = 0;
                } else {
                    pending = -1;
                    skip -= len;
                }
            } else {
                pending = -1;
                skip--;
            }
        }

        int r = 0;
        while (true) {
            int c = copyLength;
            if (pending >= 0) {
                int run = pending + 1;
                if (run > c) {
                    pending -= c;
                    run = c;
                    c = 0;
                } else {
                    c -= run;
                    pending = -1;
                }
                int col = palette[currentColor];
                if (col > 0) {
                    destIndex += run * destStride;
                } else {
                    int shade = (col & 255) - blendBase;
                    if (shade <= 0) {
                        destIndex += run * destStride;
                    } else {
                        int blend = blendTable[shade];
                        while (run > 0) {
                            if (blendMode == 1) {
                                int sum = target[destIndex] + blend;
                                // Adding packed values lets a channel carry into the spare bit
                                // above it (bits 8, 17 and 26). Each carry c becomes c - (c >> 6),
                                // a run of bits ORed into the lower part of that channel, and the
                                // final mask clears the three carry bits. Example: a blue carry of
                                // 0x100 ORs 0xFC into the blue byte.
                                int overflow = sum & 0x4020100;
                                target[destIndex] = (sum | (overflow - (overflow >> 6))) & 0x3fdfeff;
                            } else {
                                // The subtractive path unpacks the 8-bit value in each 9-bit slot
                                // and clamps at 0, so 30 minus 50 gives 0.
                                int dest = target[destIndex];
                                int dr = (dest >> 18) & 255;
                                int dg = (dest >> 9) & 255;
                                int db = (dest >> 0) & 255;
                                int ar = (blend >> 18) & 255;
                                int ag = (blend >> 9) & 255;
                                int ab = (blend >> 0) & 255;
                                dr -= ar;
                                if (dr < 0) dr = 0;
                                dg -= ag;
                                if (dg < 0) dg = 0;
                                db -= ab;
                                if (db < 0) db = 0;
                                target[destIndex] = db | (dg << 9) | (dr << 18);
                            }
                            run--;
                            destIndex += destStride;
                        }
                    }
                }
            }

            while (c > 0) {
                int token = pixels[src++] & 255;
                if ((token & 128) != 0) {
                    currentColor = pixels[src++] & 255;
                    int len = (token & 127) + 1;
                    if (len > c) {
                        pending = (token & 127) - c;
                        len = c;
                        c = 0;
                    } else {
                        c -= len;
                        pending = -1;
                    }
                    int col = palette[currentColor];
                    if (col > 0) {
                        destIndex += len * destStride;
                        continue;
                    }
                    int shade = (col & 255) - blendBase;
                    if (shade <= 0) {
                        destIndex += len * destStride;
                        continue;
                    }
                    int blend = blendTable[shade];
                    while (len > 0) {
                        if (blendMode == 1) {
                            int sum = target[destIndex] + blend;
                            int overflow = sum & 0x4020100;
                            target[destIndex] = (sum | (overflow - (overflow >> 6))) & 0x3fdfeff;
                        } else {
                            int dest = target[destIndex];
                            int dr = (dest >> 18) & 255;
                            int dg = (dest >> 9) & 255;
                            int db = (dest >> 0) & 255;
                            int ar = (blend >> 18) & 255;
                            int ag = (blend >> 9) & 255;
                            int ab = (blend >> 0) & 255;
                            dr -= ar;
                            if (dr < 0) dr = 0;
                            dg -= ag;
                            if (dg < 0) dg = 0;
                            db -= ab;
                            if (db < 0) db = 0;
                            target[destIndex] = db | (dg << 9) | (dr << 18);
                        }
                        len--;
                        destIndex += destStride;
                    }
                    continue;
                }

                int col = palette[token];
                if (col < 0) {
                    int shade = (col & 255) - blendBase;
                    if (shade > 0) {
                        int blend = blendTable[shade];
                        if (blendMode == 1) {
                            int sum = target[destIndex] + blend;
                            int overflow = sum & 0x4020100;
                            target[destIndex] = (sum | (overflow - (overflow >> 6))) & 0x3fdfeff;
                        } else {
                            int dest = target[destIndex];
                            int dr = (dest >> 18) & 255;
                            int dg = (dest >> 9) & 255;
                            int db = (dest >> 0) & 255;
                            int ar = (blend >> 18) & 255;
                            int ag = (blend >> 9) & 255;
                            int ab = (blend >> 0) & 255;
                            dr -= ar;
                            if (dr < 0) dr = 0;
                            dg -= ag;
                            if (dg < 0) dg = 0;
                            db -= ab;
                            if (db < 0) db = 0;
                            target[destIndex] = db | (dg << 9) | (dr << 18);
                        }
                    }
                }
                destIndex += destStride;
                pending = -1;
                c--;
            }

            if (++r >= rows) return;
            destIndex += destDelta;
            int skipCols = sourceDelta - (pending + 1);
            if (skipCols <= 0) {
                pending -= sourceDelta;
                continue;
            }

            do {
                int token = pixels[src++] & 255;
                if ((token & 128) != 0) {
                    currentColor = pixels[src++] & 255;
                    int len = (token & 127) + 1;
                    if (len > skipCols) {
                        pending = (token & 127) - skipCols;
                        skipCols = 0;
                    } else {
                        pending = -1;
                        skipCols -= len;
                    }
                } else {
                    pending = -1;
                    skipCols--;
                }
            } while (skipCols > 0);
        }
    }

    /**
     * Reads the layout tables in a fixed order: an ignored byte, cellCount, the atlas offsets when
     * flag 256 is clear, cell sizes, frame part ranges, part records, animation ranges and the
     * animation cell bytes. A read failure is logged, and the later tables are not read by this
     * call.
     */
    public void loadData(ResourceStream rs) {
        try {
            rs.read();
            cellCount = rs.readShort() & 65535;

            if ((flags & 256) == 0) {
                texU = MathUtil.readShorts(rs, cellCount, null, 0);
                texV = MathUtil.readShorts(rs, cellCount, null, 0);
            }

            frameWidth = MathUtil.readBytes(rs, cellCount, null, 0);
            frameHeight = MathUtil.readBytes(rs, cellCount, null, 0);

            frameCount = rs.readShort() & 65535;
            frameStart = new short[frameCount + 1];
            frameStart[0] = 0;
            int offset = 0;
            // Frame ranges are stored as one byte delta per frame, so a frame has at most 255
            // parts; deltas 3 and 2 give frameStart {0, 3, 5}. The running total is held in a
            // short, so it must stay within 32767.
            for (int i = 1; i <= frameCount; i++) {
                int delta = rs.read() & 255;
                offset += delta;
                frameStart[i] = (short)offset;
            }

            partCount = rs.readShort() & 65535;
            partX = MathUtil.readShorts(rs, partCount, null, 0);
            partY = MathUtil.readShorts(rs, partCount, null, 0);
            partImage = MathUtil.readBytes(rs, partCount, null, 0);
            partFlags = MathUtil.readBytes(rs, partCount, null, 0);

            animCount = rs.readShort() & 65535;
            animStart = new short[animCount + 1];
            animStart[0] = 0;
            offset = 0;
            for (int i = 1; i <= animCount; i++) {
                int delta = rs.read() & 255;
                offset += delta;
                animStart[i] = (short)offset;
            }

            // Five byte arrays of dataCount length follow; the first, second and fifth are
            // skipped, and only indexData and maskData are kept.
            dataCount = rs.readShort() & 65535;
            rs.skip(dataCount);
            rs.skip(dataCount);
            indexData = MathUtil.readBytes(rs, dataCount, null, 0);
            maskData = MathUtil.readBytes(rs, dataCount, null, 0);
            rs.skip(dataCount);

            // Reached only after every table was read, since an exception above jumps past it.
            flags |= 2048;
        } catch (Exception ex) {
            SharedState.logError("XSprite::LoadData", ex);
        }
    }

    /**
     * Reads the pixel side: four header bytes, one colour block per palette, per-cell byte sizes
     * and the concatenated pixel bytes. It uses cellCount, so loadData must have run first. A read
     * failure is logged and the rest stays unread.
     */
    public void loadGraphics(ResourceStream rs) {
        try {
            pixelFormat = rs.read() & 255;
            int colorFormat = rs.read() & 255;
            int paletteSize = rs.read() & 255;
            int colorCount = rs.read() & 255;

            shiftBits = 0;
            // Counts the bits of colorCount - 1: 16 colours give 15, which takes 4 shifts to reach
            // 0.
            if (pixelFormat == 49) {
                int tmp = colorCount - 1;
                int bits = 0;
                while (tmp != 0) {
                    tmp >>= 1;
                    bits++;
                }
                shiftBits = bits;
            }

            palettes = new int[paletteSize][];
            for (int p = 0; p < paletteSize; p++) {
                palettes[p] = new int[colorCount];
                // Colour formats 5 and 69 store 16-bit entries and 129 stores 32-bit values; any
                // other code leaves the palette filled with 0.
                switch (colorFormat) {
                case 5:
                case 69:
                    short[] raw = MathUtil.readShorts(rs, colorCount, null, 0);
                    for (int c = 0; c < colorCount; c++) {
                        short v = raw[c];
                        int rgb;
                        // 16-bit entries are 5-6-5 colours moved into the upper bits of each 8-bit
                        // channel with alpha 255, so 65535 becomes 0xFFF8FCF8. The value 63519
                        // instead becomes 16711935, whose zero top byte makes the writers that
                        // test for negative colours skip it.
                        if ((v & 65535) == 63519) {
                            rgb = 16711935;
                        } else {
                            rgb = 0xFF000000 | ((v & 63488) << 8) | ((v & 2016) << 5) | ((v & 31) << 3);
                        }
                        palettes[p][c] = rgb;
                    }
                    break;
                case 129:
                    for (int c = 0; c < colorCount; c++) {
                        palettes[p][c] = rs.readInt();
                    }
                    break;
                }
            }

            // Per-cell sizes become prefix offsets with a closing total, so cell i occupies
            // dataOffsets[i] up to dataOffsets[i + 1].
            dataOffsets = new int[cellCount + 1];
            int total = 0;
            for (int i = 0; i < cellCount; i++) {
                dataOffsets[i] = total;
                int size = rs.readShort() & 65535;
                total += size;
            }
            dataOffsets[cellCount] = total;

            pixelData = MathUtil.readBytes(rs, total, null, 0);
        } catch (Exception ex) {
            SharedState.logError("XSprite::LoadGraphics", ex);
        }
    }

    /**
     * Reads one alpha table per palette and then the per-pixel alpha index bytes into rleData. The
     * first two header bytes are read only to advance the stream. Per-cell sizes are summed
     * without keeping offsets, so rleData is addressed through pixelData's dataOffsets. Unlike the
     * other loaders, it lets IOException reach the caller.
     */
    public void loadPalettes(ResourceStream rs) throws IOException {
        int colorFormat = rs.read() & 255;
        int paletteBits = rs.read() & 255;
        int paletteSize = rs.read() & 255;
        int paletteEntries = rs.read() & 255;

        alphaMasks = new byte[paletteSize][];
        for (int p = 0; p < paletteSize; p++) {
            alphaMasks[p] = new byte[paletteEntries];
            for (int i = 0; i < paletteEntries; i++) {
                alphaMasks[p][i] = (byte)rs.read();
            }
        }

        int total = 0;
        for (int i = 0; i < cellCount; i++) {
            total += rs.readShort() & 65535;
        }
        rleData = MathUtil.readBytes(rs, total, null, 0);
    }

    /**
     * Measures a frame without drawing it. bounds is reset with 2^30 in its first two slots and
     * -2^30 in the last two, and renderMode is set to 2 so each drawImage call unions its
     * rectangle into bounds; then the previous mode is restored. drawFrame catches its own
     * exceptions, so the restore always runs. The returned array is the shared static bounds.
     */
    int[] renderToBuffer(int frameIdx, int x, int y, int flipFlags) {
        MathUtil.setRect(bounds, 1073741824, 1073741824, -1073741824, -1073741824);
        int oldMode = renderMode;
        renderMode = 2;
        drawFrame(frameIdx, x, y, flipFlags);
        renderMode = oldMode;
        return bounds;
    }

    /**
     * Counts the cells of animation animIdx from consecutive animStart entries.
     */
    int getFrameCount(int animIdx) {
        return animStart[animIdx + 1] - animStart[animIdx];
    }

    /**
     * Reads cell index of animation animIdx as an unsigned byte. Callers must keep index below
     * getFrameCount(animIdx), or the read falls into the next animation.
     */
    int getMaskValue(int animIdx, int index) {
        return maskData[animStart[animIdx] + index] & 255;
    }

    int getIndexValue(int animIdx, int index) {
        return indexData[animStart[animIdx] + index] & 255;
    }

    /**
     * Decodes one cell into a new ARGB array using the current palette and, when loaded, its alpha
     * table. The buffer is width by height, or height by width when transposed. The static clip is
     * reset to cover exactly this buffer, replacing any clip set earlier.
     */
    int[] renderFrame(int imageIdx, int flipFlags) {
        int width = frameWidth[imageIdx] & 255;
        int height = frameHeight[imageIdx] & 255;
        int[] palette = palettes[paletteIndex];
        int[] out = new int[width * height];
        byte[] alphaMap = alphaMasks == null ? null : alphaMasks[paletteIndex];
        int dstW = width;
        int dstH = height;
        if ((flipFlags & 4) != 0) {
            dstW = height;
            dstH = width;
        }
        setClip(0, 0, dstW, dstH);
        transformBlit(pixelFormat, palette, alphaMap, pixelData, rleData, dataOffsets[imageIdx], width, height, out, dstW, 0, 0, flipFlags);
        return out;
    }

    /**
     * Builds a cell's unflipped image under the current palette and stores it in cachedImages. On
     * first use it allocates the outer array with one slot per palette and the inner one with one
     * slot per cell. The 1 by 1 image placed in an empty slot is replaced at once by the RGB
     * image, and an existing entry is rebuilt as well.
     */
    public SdkImage createImage(int imageIdx) {
        if (cachedImages == null) {
            cachedImages = new SdkImage[palettes.length][];
        }
        if (cachedImages[paletteIndex] == null) {
            cachedImages[paletteIndex] = new SdkImage[cellCount];
        }
        if (cachedImages[paletteIndex][imageIdx] == null) {
            cachedImages[paletteIndex][imageIdx] = GameUtils.createImage(1, 1);
        }
        int[] pixels = renderFrame(imageIdx, 0);
        int w = frameWidth[imageIdx] & 255;
        int h = frameHeight[imageIdx] & 255;
        cachedImages[paletteIndex][imageIdx] = GameUtils.createRGBImage(pixels, w, h, 256);
        return cachedImages[paletteIndex][imageIdx];
    }

    /**
     * Builds every cell image for each palette p whose bit p is set in flags, switching
     * paletteIndex while doing so and restoring it afterwards. Flags with bits 0 and 2 set cache
     * palettes 0 and 2.
     */
    public void cacheAllPalettes() {
        int paletteCount = palettes.length;
        int saved = paletteIndex;
        for (int p = 0; p < paletteCount; p++) {
            if ((flags & (1 << p)) != 0) {
                paletteIndex = p;
                for (int i = 0; i < cellCount; i++) {
                    createImage(i);
                }
            }
        }
        paletteIndex = saved;
    }

    /**
     * loadImage here returns null with no other effect, so this call only changes paletteIndex,
     * which later draws and createImage use.
     */
    void setPalette(int index) {
        loadImage(index);
        paletteIndex = index;
    }

    SdkImage loadImage(int imageIdx) {
        return null;
    }
}
