/*
 * Wraps a MIDP Image so SDK code can size it and draw into it; setImage must be called first,
 * since every other method reads the wrapped image.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Image;

public class MidpImage implements SdkImage
{

    /** The system's low-level Image instance. */
    Image image;


    // Methods in ...

    public void setImage( Object image ) { this.image = (Image)image; }

    // Methods out ...
    public SdkGraphics getGraphics()
    {
		// Each call builds a new MidpGraphics that draws into this image.
		MidpGraphics memgr = new MidpGraphics();
        memgr.setTarget(this.image.getGraphics());
		return memgr;
    }

    public int getWidth() { return this.image.getWidth(); }

    public int getHeight() { return this.image.getHeight(); }

}
