/*
 * Holds eight text ids for one panel and lays out the filled ones, with -1 marking an empty slot.
 * slotC is drawn as a heading in font 0. slotD to slotH are then stacked in font 1, each placed
 * below the last by the height of its wrapped text.
 */
package unnamed;

public final class ItemSlots
implements StateTables {
    public int slotA;
    public int slotB;
    public int slotC;
    public int slotD;
    public int slotE;
    public int slotF;
    public int slotG;
    public int slotH;
    public boolean dirty = false;

    /**
     * Every slot starts at -1, so layout draws nothing until ids are assigned.
     */
    public ItemSlots() {
        this.slotA = -1;
        this.slotB = -1;
        this.slotC = -1;
        this.slotD = -1;
        this.slotE = -1;
        this.slotF = -1;
        this.slotG = -1;
        this.slotH = -1;
    }

    public final void layout() {
        if (this.slotC != -1) {
            Config.drawText(this.slotC, 30, 3, Config.fonts[0]);
        }
        // offset accumulates the vertical space used by earlier slots, and empty slots add
        // nothing. Example: with line height 12 and slotD wrapping to 2 lines, offset becomes
        // 12*2+15 = 39, so slotE is drawn at 79.
        int offset = 0;
        short[] lines = new short[25];
        TextBuffer textBuffer = new TextBuffer("");
        if (this.slotD != -1) {
            Config.drawText(this.slotD, 8 + 32, 17, Config.fonts[1]);
            // Wraps the text at width 290, and lines[0] of the result is used as the line count.
            lines = FontRenderer.wrapText(FontRenderer.getText(this.slotD, textBuffer), lines, 290, (short)124);
            offset = 0 + (FontRenderer.getLineHeight() * lines[0] + 15);
        }
        if (this.slotE != -1) {
            Config.drawText(this.slotE, offset + 40, 17, Config.fonts[1]);
            lines = FontRenderer.wrapText(FontRenderer.getText(this.slotE, textBuffer), lines, 290, (short)124);
            offset += FontRenderer.getLineHeight() * lines[0] + 15;
        }
        if (this.slotF != -1) {
            Config.drawText(this.slotF, offset + 40, 17, Config.fonts[1]);
            lines = FontRenderer.wrapText(FontRenderer.getText(this.slotF, textBuffer), lines, 290, (short)124);
            offset += FontRenderer.getLineHeight() * lines[0] + 15;
        }
        if (this.slotG != -1) {
            Config.drawText(this.slotG, offset + 40, 17, Config.fonts[1]);
            lines = FontRenderer.wrapText(FontRenderer.getText(this.slotG, textBuffer), lines, 290, (short)124);
            offset += FontRenderer.getLineHeight() * lines[0] + 15;
        }
        if (this.slotH != -1) {
            Config.drawText(this.slotH, offset + 40, 17, Config.fonts[1]);
            FontRenderer.wrapText(FontRenderer.getText(this.slotH, textBuffer), lines, 290, (short)124);
        }
    }
}
