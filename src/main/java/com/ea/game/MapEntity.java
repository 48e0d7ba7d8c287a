/*
 * Draws a map entity in one of two ways, chosen by its kind. Kind 128 draws an optional title,
 * then up to five text resources stacked downward, each placed below the one before by how many
 * lines it wrapped to. Any other kind draws one sprite frame from the sprite store at the entity's
 * position. An id of -1 means "absent" and is skipped, so a freshly built entity draws nothing
 * until its ids are set.
 */
package com.ea.game;

import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkString;
import com.ea.sdk.GameUtils;

/**
 * Base entity with position, kind and flags.
 * Renders as a sprite frame or, for kind 128, as
 * a title and up to five wrapped text lines.
 */
public class MapEntity implements LayoutConstants {

    public int linkId;
    public int kind;       // 128 renders text lines
    public boolean ready;

    // Text fields (for kind==128)
    public int titleId; // title text resource id
    public int line1Id;
    public int line2Id;
    public int line3Id;
    public int line4Id;
    public int line5Id;

    // Sprite fields (for kind!=128)
    public int ownerIndex; // sprite store index
    public int unitIndex;  // frame index within sprite
    public int posX; // x position
    public int posY; // y position
    public int flags; // bits 0..2 passed as draw transform

    /**
     * Every id starts at -1, which render treats as unset; kind -1 sends rendering down the sprite
     * path, where the -1 indices then draw nothing.
     */
    public MapEntity() {
        linkId  = -1;
        kind   = -1;
        ready  = false;
        titleId  = -1;
        line1Id = -1;
        line2Id = -1;
        line3Id = -1;
        line4Id = -1;
        line5Id = -1;
        ownerIndex = -1;
        unitIndex = -1;
        posX      = 0;
        posY      = 0;
        flags  = 0;
    }

    public void render(SdkGraphics g) {
        if (kind == 128) {
            if (titleId != -1) {
                GameApp.drawWrappedText(titleId, 240, 30, 360, 17, GameApp.fonts[5]);
            }
            // Offset below y = 50 for the next body line; starting at 0 puts the first line at
            // exactly 50.
            int textY = 0;
            // One buffer is reused by every wrapText call, so each line's layout replaces the
            // previous one before its first entry is read.
            short[] layout = new short[25];
            SdkString keyBuf = new SdkString("");
            SdkString txt;
            if (line1Id != -1) {
                GameApp.drawWrappedText(line1Id, 240, 50, 360, 17, GameApp.fonts[0]);
                txt       = GameUtils.getString(line1Id, keyBuf);
                layout = GameUtils.wrapText(txt, layout, 360, (short)124);
                // The first layout entry times the line height gives the wrapped block's height;
                // e.g. 3 lines at height 12 moves the next line down by 15 + 36 = 51.
                int span  = GameUtils.getLineHeight() * layout[0];
                textY     += 15 + span;
            }
            // A missing line adds no offset, so the lines after it close up.
            if (line2Id != -1) {
                GameApp.drawWrappedText(line2Id, 240, 50 + textY, 360, 17, GameApp.fonts[0]);
                txt       = GameUtils.getString(line2Id, keyBuf);
                layout = GameUtils.wrapText(txt, layout, 360, (short)124);
                int span  = GameUtils.getLineHeight() * layout[0];
                textY     += 15 + span;
            }
            if (line3Id != -1) {
                GameApp.drawWrappedText(line3Id, 240, 50 + textY, 360, 17, GameApp.fonts[0]);
                txt       = GameUtils.getString(line3Id, keyBuf);
                layout = GameUtils.wrapText(txt, layout, 360, (short)124);
                int span  = GameUtils.getLineHeight() * layout[0];
                textY     += 15 + span;
            }
            if (line4Id != -1) {
                GameApp.drawWrappedText(line4Id, 240, 50 + textY, 360, 17, GameApp.fonts[0]);
                txt       = GameUtils.getString(line4Id, keyBuf);
                layout = GameUtils.wrapText(txt, layout, 360, (short)124);
                int span  = GameUtils.getLineHeight() * layout[0];
                textY     += 15 + span;
            }
            if (line5Id != -1) {
                GameApp.drawWrappedText(line5Id, 240, 50 + textY, 360, 17, GameApp.fonts[0]);
                txt       = GameUtils.getString(line5Id, keyBuf);
                layout = GameUtils.wrapText(txt, layout, 360, (short)124);
                int span  = GameUtils.getLineHeight() * layout[0];
                textY     += 15 + span;
            }
        } else {
            // Both the store index and the frame index must be set; -1 in either skips drawing.
            if (ownerIndex != -1 && unitIndex != -1) {
                SpriteLoader.sprites[ownerIndex]
                    .drawFrame(unitIndex, posX, posY, flags & 7);
            }
        }
    }
}
