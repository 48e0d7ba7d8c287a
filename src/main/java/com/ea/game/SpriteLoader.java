/*
 * Holds a table of 57 sprites with per-index flag and frame-count tables, and loads their data,
 * images and palettes from numbered resources. initSprites must run first, because the other
 * methods read the sprites it builds. loadLevelSprites then loads one block of sprites for each
 * loading step (1 to 9), advancing a resource id cursor in step with each sprite. loadSplashAndMap
 * loads sprites 32 and 37 from fixed resource ids. Index 32 lies between the ranges of steps 8 and
 * 9, so only loadSplashAndMap loads it.
 */
package com.ea.game;

import com.ea.sdk.SdkImage;
import com.ea.sdk.ResourceStream;
import java.io.IOException;

public class SpriteLoader implements LayoutConstants {
    static String[] spriteNames = null;
    /**
     * Static per-index option bits that the loader reads: 256 loads graphics from one stream, 128
     * adds a palette stream, 64 caches palettes and 4096 then frees the raw data. The loader reads
     * this array, not each sprite's own flags.
     */
    public static short[] spriteFlags = {8192, 320, 320, 256, 448, 0, 320, 8192, 8192, 0, 0, 0, 0, 16384, 8192, 8192, 8192, 8192,
            8192, 0, 16384, 0, 16384, 16384, 0, 8192, 0, 0, 0, 0, 256, 0, 0, 320, 320, 256, 0, 0, 0, 0, 0, 0, 0, 0,
            8192, 0, 0, 16384, 8192, 24576, 8192, 8192, 16384, 16384, 0, 16384, 0};
    /**
     * Per-index frame count. Zero means the loader skips the sprite and uses no resource ids for
     * it.
     */
    public static byte[] spriteKinds = {1, 1, 1, 1, 1, 0, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 0, 3, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 2, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static SdkImage splashResource;
    public static final byte[] spriteIds = {30, 35};
    static Sprite[] sprites = new Sprite[57];

    /**
     * The entries are zeroed before construction, so those sprites get no graphics, palette or
     * caching options, both in their constructor argument and in the loader's later checks of this
     * array.
     */
    public static void initSprites() {
        int i;
        spriteFlags[1] = 0;
        spriteFlags[2] = 0;
        spriteFlags[4] = 0;
        spriteFlags[6] = 0;
        spriteFlags[30] = 0;
        spriteFlags[35] = 0;
        spriteFlags[33] = 0;
        spriteFlags[34] = 0;
        spriteFlags[39] = 0;
        spriteFlags[45] = 0;
        for (i = 0; i < 57; i++) {
            sprites[i] = new Sprite(spriteFlags[i], i);
        }
    }

    /**
     * -1088 is the complement of 1087, which is bits 0-5 plus 1024. The net effect on every built
     * sprite is that bits 0-2 and 1024 are set and bits 3-5 are cleared. This makes each sprite
     * eligible for loading unless it has bit 2048.
     */
    public static void updateSpriteFlags() {
        int i;
        for (i = 0; i < 57; i++) {
            Sprite sprite = sprites[i];
            if (sprite != null) {
                sprite.flags &= -1088;
            }
        }
        for (i = 0; i < 57; i++) {
            Sprite sprite = sprites[i];
            if (sprite != null) {
                sprite.flags |= 1031;
            }
        }
    }

    public static void loadLevelSprites() {
        int i;
        int j = 0;
        int k = 0;
        int l = 0;
        // i: first sprite, j: first resource id, k: last sprite of this loading step
        switch (GameApp.loadingStep) {
            case 1:
                i = 0;
                j = 29;
                k = 3;
                break;
            case 2:
                i = 4;
                j = 37;
                k = 7;
                break;
            case 3:
                i = 8;
                j = 43;
                k = 12;
                break;
            case 4:
                i = 13;
                j = 54;
                k = 15;
                break;
            case 5:
                i = 16;
                j = 60;
                k = 17;
                break;
            case 6:
                i = 18;
                j = 64;
                k = 20;
                break;
            case 7:
                i = 21;
                j = 70;
                k = 22;
                break;
            case 8:
                i = 23;
                j = 76;
                k = 31;
                break;
            case 9:
                i = 33;
                j = 97;
                k = 56;
                break;
            default:
                return;
        }
        // j must advance by exactly the number of ids each sprite uses, including sprites that are
        // skipped. Otherwise every later sprite in this step would read the wrong resource.
        for (; i <= k; i++) {
            Sprite sprite = sprites[i];
            // The sprite loads only if bit 1024 is set and bit 2048 is clear.
            boolean haveData = ((sprite.flags & 1024) == 0 || (sprite.flags & 2048) != 0) ? false : true;
            int frameCount = spriteKinds[i];
            if (frameCount != 0) {
                if (haveData) {
                    try {
                        ResourceStream stream = new ResourceStream(j++);
                        sprite.loadData(stream);
                        // Records the index of the sprite whose data was read most recently.
                        SharedState.counter = i;
                        stream.close();
                    } catch (IOException e) {
                        SharedState.logError("IO exception while loading sprite data", e);
                    }
                    System.gc();
                    if ((spriteFlags[i] & 256) != 0) {
                        try {
                            ResourceStream stream2 = new ResourceStream(j++);
                            sprite.loadGraphics(stream2);
                            stream2.close();
                        } catch (IOException e) {
                            SharedState.logError("IO exception while loading sprite graphics", e);
                        }
                        System.gc();
                    } else {
                        l = 0;
                        // Counts the set frame bits among bits 0-5, limited to frameCount, to size
                        // the id array. For example, with frameCount 1 and bit 0 set, l is 1 and
                        // the array is {-1}.
                        for (int k1 = 0; k1 < 6 && k1 < frameCount; k1++) {
                            if ((sprite.flags & (1 << k1)) != 0) {
                                l++;
                            }
                        }
                        int[] resourceIds = new int[l];
                        int l1 = 0;
                        // Bit 0 puts -1 in the first slot, and bits 1-5 give j plus the bit
                        // number. Step 1's sprite 0 (frameCount 1), after updateSpriteFlags, reads
                        // data from id 29, calls loadImageWithPalette(30, {-1}) and leaves j at
                        // 31.
                        if ((sprite.flags & 1) != 0) {
                            resourceIds[0] = -1;
                            l1 = 0 + 1;
                        }
                        for (int i2 = 1; i2 < 6 && i2 < frameCount; i2++) {
                            if ((sprite.flags & (1 << i2)) != 0) {
                                resourceIds[l1] = j + i2;
                                l1++;
                            }
                        }
                        sprite.images = ResourceStream.loadImageWithPalette(j, resourceIds);
                        // The cursor skips all frameCount ids, even for frames whose bit is clear.
                        j += frameCount;
                    }
                    if ((spriteFlags[i] & 128) != 0) {
                        try {
                            ResourceStream stream3 = new ResourceStream(j++);
                            sprites[i].loadPalettes(stream3);
                            stream3.close();
                        } catch (IOException e) {
                            SharedState.logError("IO exception while loading sprite alpha", e);
                        }
                        System.gc();
                    }
                    if ((spriteFlags[i] & 64) != 0) {
                        // With option 4096, the raw pixel, palette, RLE and alpha arrays are
                        // dropped once the palettes are cached. Each slot is nulled first, then
                        // the array reference itself.
                        sprites[i].cacheAllPalettes();
                        if ((spriteFlags[i] & 4096) != 0) {
                            sprites[i].pixelData = null;
                            if (sprites[i].palettes != null) {
                                for (int i2 = 0; i2 < sprites[i].palettes.length; i2++) {
                                    sprites[i].palettes[i2] = null;
                                }
                            }
                            sprites[i].palettes = (int[][]) null;
                            sprites[i].rleData = null;
                            if (sprites[i].alphaMasks != null) {
                                for (int i2 = 0; i2 < sprites[i].alphaMasks.length; i2++) {
                                    sprites[i].alphaMasks[i2] = null;
                                }
                            }
                            sprites[i].alphaMasks = (byte[][]) null;
                        }
                        System.gc();
                    }
                } else {
                    // skip the resource ids this sprite would have used
                    j += frameCount + 1;
                    if ((spriteFlags[i] & 128) != 0) {
                        j++;
                    }
                }
            }
        }
        // The cache is purged once per step, after the whole block has loaded.
        ResourceStream.purgeCache();
        System.gc();
    }

    public static void reserveSprites() {
    }

    /**
     * Uses fixed ids 94-96 and 105-106. Sprites 32 and 37 each receive a one-element image array
     * built from a single image resource instead of frame streams. The splash image is kept
     * separately in splashResource.
     */
    public static void loadSplashAndMap() {
        try {
            ResourceStream stream4 = new ResourceStream(94);
            sprites[32].loadData(stream4);
            stream4.close();
        } catch (IOException e) {
            SharedState.logError("IO exception while loading splash data", e);
        }
        System.gc();
        sprites[32].images = new SdkImage[1];
        sprites[32].images[0] = ResourceStream.loadImageObject(95);
        splashResource = ResourceStream.loadImageObject(96);
        try {
            ResourceStream stream2 = new ResourceStream(105);
            sprites[37].loadData(stream2);
            stream2.close();
        } catch (IOException e) {
            SharedState.logError("IO exception while loading campaign map data", e);
        }
        System.gc();
        sprites[37].images = new SdkImage[1];
        sprites[37].images[0] = ResourceStream.loadImageObject(106);
    }
}
