package com.ea.game;

import com.ea.sdk.GraphicsContext;
import com.ea.sdk.TextBuffer;
import com.ea.sdk.TextRenderer;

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

    public MapEntity() {
        // -1 marks an unset id; render skips any id or sprite index left at -1.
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

    public void render(GraphicsContext g) {
        if (kind == 128) {
            if (titleId != -1) {
                // The title is drawn at y 30 and the first line at y 50, all 360 wide.
                GameApp.drawTextAt(titleId, 240, 30, 360, 17, GameApp.resourceHandles[5]);
            }
            int textY = 0;
            // One layout buffer is reused; after wrapText, layout[0] holds the wrapped line count.
            short[] layout = new short[25];
            TextBuffer keyBuf = new TextBuffer("");
            String txt;
            if (line1Id != -1) {
                GameApp.drawTextAt(line1Id, 240, 50, 360, 17, GameApp.resourceHandles[0]);
                txt       = TextRenderer.loadText(line1Id, keyBuf);
                layout = TextRenderer.wrapText(txt, layout, 360, (short)124);
                int span  = TextRenderer.lineHeight() * layout[0];
                // Each line moves later ones down by its wrapped height plus 15. With line height
                // 12 and 3 lines, textY becomes 51, so line 2 is drawn at y 101.
                textY     += 15 + span;
            }
            // A missing line takes no space, so the following lines move up.
            if (line2Id != -1) {
                GameApp.drawTextAt(line2Id, 240, 50 + textY, 360, 17, GameApp.resourceHandles[0]);
                txt       = TextRenderer.loadText(line2Id, keyBuf);
                layout = TextRenderer.wrapText(txt, layout, 360, (short)124);
                int span  = TextRenderer.lineHeight() * layout[0];
                textY     += 15 + span;
            }
            if (line3Id != -1) {
                GameApp.drawTextAt(line3Id, 240, 50 + textY, 360, 17, GameApp.resourceHandles[0]);
                txt       = TextRenderer.loadText(line3Id, keyBuf);
                layout = TextRenderer.wrapText(txt, layout, 360, (short)124);
                int span  = TextRenderer.lineHeight() * layout[0];
                textY     += 15 + span;
            }
            if (line4Id != -1) {
                GameApp.drawTextAt(line4Id, 240, 50 + textY, 360, 17, GameApp.resourceHandles[0]);
                txt       = TextRenderer.loadText(line4Id, keyBuf);
                layout = TextRenderer.wrapText(txt, layout, 360, (short)124);
                int span  = TextRenderer.lineHeight() * layout[0];
                textY     += 15 + span;
            }
            if (line5Id != -1) {
                GameApp.drawTextAt(line5Id, 240, 50 + textY, 360, 17, GameApp.resourceHandles[0]);
                txt       = TextRenderer.loadText(line5Id, keyBuf);
                layout = TextRenderer.wrapText(txt, layout, 360, (short)124);
                int span  = TextRenderer.lineHeight() * layout[0];
                textY     += 15 + span;
            }
        } else {
            // Both the sprite store index and the frame index must be set for anything to draw.
            if (ownerIndex != -1 && unitIndex != -1) {
                SpriteLoader.sprites[ownerIndex]
                    .drawFrame(unitIndex, posX, posY, flags & 7);
            }
        }
    }
}
