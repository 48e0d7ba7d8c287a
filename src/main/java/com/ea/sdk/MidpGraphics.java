package com.ea.sdk;

import javax.microedition.lcdui.Graphics;

class MidpGraphics implements SdkGraphics
{


	/****************************************************************************
				Internal properties
	****************************************************************************/

    /** The low-level MIDP Graphics instance this object wraps. */
    Graphics graphics;


	/****************************************************************************
				Methods in ...
	****************************************************************************/

	public void setTarget(Object target) { this.graphics = (Graphics)target; }


	/****************************************************************************
				Drawing geometric shapes (no coords validation) ...
	****************************************************************************/

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
		{ this.graphics.drawArc(x, y, width, height, startAngle, arcAngle); }

	public void drawLine(int x1,int y1,int x2,int y2) { this.graphics.drawLine( x1, y1, x2, y2 ); }

    public void drawRect(int x,int y,int width, int height) { this.graphics.drawRect( x, y, width, height ); }

	public void drawRegion(SdkImage image, int x1, int y1, int width, int height, int transform, int x2, int y2, int anchor)
		{
		this.graphics.drawRegion( ((MidpImage)image).image, x1, y1, width, height, transform, x2, y2, anchor );
		}

	public void fillRect(int x,int y,int width, int height) { this.graphics.fillRect( x, y, width, height ); }

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
		{ this.graphics.fillTriangle( x1, y1, x2, y2, x3, y3 ); }


	/****************************************************************************
				Colour and clip plane handling ...
	****************************************************************************/

	public int getColor() { return this.graphics.getColor(); }

	public void setClip(int x, int y, int width, int height) { this.graphics.setClip( x, y, width, height ); }

	public void setColor(int color) { this.graphics.setColor( color ); }

    /**
     * MIDP clips drawRGB and blends its alpha; MicroEmulator's drawRGB writes the pixels straight
     * into the target and throws past its edges. The pixels are drawn as an image, which the host
     * clips and blends.
     */
    public void drawRGB(Object rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        if (width <= 0 || height <= 0) return;
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++)
            System.arraycopy((int[])rgb, offset + row * scanlength, pixels, row * width, width);
        this.graphics.drawImage(javax.microedition.lcdui.Image.createRGBImage(pixels, width, height, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
    }


	/****************************************************************************
				Drawing images ...
	****************************************************************************/

	public void drawImage( SdkImage image, int x, int y, int anchor ) {this.graphics.drawImage( ((MidpImage)image).image, x, y, anchor ); }

}
