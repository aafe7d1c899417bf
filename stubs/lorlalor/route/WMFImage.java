/*
 * Stand-in for the vector map renderer WMFImage (a renderer is not rebuilt here): a fixed base
 * size, and images of the asked size in the background colour.
 */
package lorlalor.route;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import myspeedserver.server.Util;

public class WMFImage
{
	public WMFImage(String file, boolean vrm) {}

	public void setColourMap(String map) {}

	public int getBaseWidth() { return 1000; }

	public int getBaseHeight() { return 500; }

	public Image paintImage(int width, int height, double zoom, Color background)
	{
		return Util.createImage(Math.max(1,width),Math.max(1,height),(background == null) ? Color.white : background);
	}

	public void paintWMF(Graphics g, Rectangle clip, double zoom) {}
}
