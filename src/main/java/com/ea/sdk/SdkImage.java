package com.ea.sdk;

/**
 * The SdkImage interface wraps the system's low-level Image
 * instances as well as providing the means to obtain a SdkGraphics
 * instance that may be able to draw into the image.
 */

public interface SdkImage
{

    // Methods in ...

	 public void setImage(Object image);

    // Methods out ...

    public SdkGraphics getGraphics();

    public int getWidth();

    public int getHeight();

}
