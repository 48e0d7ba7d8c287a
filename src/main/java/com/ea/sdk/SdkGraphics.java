package com.ea.sdk;

/**
 * The SdkGraphics interface defines operations that an SDK image
 * supports, and also facilitates selection of drawing target from
 * a displayable, drawing clip planes, and colour values.
 */

public interface SdkGraphics
{
	/****************************************************************************
				Methods in ...
	****************************************************************************/

	public void setTarget(Object target);


	/****************************************************************************
				Drawing geometric shapes (no coords validation) ...
	****************************************************************************/

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

	public void drawLine(int x1,int y1,int x2,int y2);

    public void drawRect(int x,int y,int width, int height);

	public void drawRegion(SdkImage image, int x1, int y1, int width, int height, int transform, int x2, int y2, int anchor);

    public void drawRGB(Object rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha);

	public void fillRect(int x,int y,int width, int height);

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);


	/****************************************************************************
				Colour and clip plane handling ...
	****************************************************************************/

	public int getColor();

	public void setClip(int x, int y, int width, int height);

	public void setColor(int color);


	/****************************************************************************
				Drawing images ...
	****************************************************************************/

	public void drawImage( SdkImage image, int x, int y, int anchor );
}
