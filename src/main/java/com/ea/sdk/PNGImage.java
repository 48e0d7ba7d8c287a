package com.ea.sdk;

/**
 * PNG support for the more-games icons. MIDP decodes PNG data itself (GameUtils.createImage), so
 * there is nothing to prepare.
 */
public class PNGImage {
    public static void prepare() {
    }
}
