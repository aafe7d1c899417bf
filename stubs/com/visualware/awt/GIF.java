/* Replacement for the outside GIF encoder: writes GIF bytes through the JDK's javax.imageio. */
package com.visualware.awt;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class GIF
{
	/**
	 * A GIF of the image, its colours chosen by the JDK's writer.
	 */
	public static byte[] encode(Image img)
	{
		BufferedImage rgb = new BufferedImage(img.getWidth(null),img.getHeight(null),BufferedImage.TYPE_INT_RGB);
		draw(img,rgb);
		return write(rgb);
	}

	/**
	 * A GIF whose colour table is the palette (0xRRGGBB entries); each pixel takes its nearest entry.
	 */
	public static byte[] encode(Image img, int[] palette)
	{
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		BufferedImage rgb = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		draw(img,rgb);

		byte[] r = new byte[palette.length], g = new byte[palette.length], b = new byte[palette.length];
		for(int i=0;i<palette.length;i++)
		{
			r[i] = (byte)(palette[i] >> 16);
			g[i] = (byte)(palette[i] >> 8);
			b[i] = (byte)palette[i];
		}
		BufferedImage indexed = new BufferedImage(w,h,BufferedImage.TYPE_BYTE_INDEXED,
			new IndexColorModel(8,palette.length,r,g,b));

		HashMap<Integer,Integer> nearest = new HashMap<Integer,Integer>();
		for(int y=0;y<h;y++)
		{
			for(int x=0;x<w;x++)
			{
				int c = rgb.getRGB(x,y) & 0xffffff;
				Integer idx = nearest.get(c);
				if(idx == null)
				{
					idx = 0;
					long best = Long.MAX_VALUE;
					for(int i=0;i<palette.length;i++)
					{
						long dr = ((c >> 16) & 0xff) - ((palette[i] >> 16) & 0xff);
						long dg = ((c >> 8) & 0xff) - ((palette[i] >> 8) & 0xff);
						long db = (c & 0xff) - (palette[i] & 0xff);
						long d = dr*dr + dg*dg + db*db;
						if(d < best) { best = d; idx = i; }
					}
					nearest.put(c,idx);
				}
				indexed.getRaster().setSample(x,y,0,idx);
			}
		}
		return write(indexed);
	}

	private static void draw(Image img, BufferedImage dest)
	{
		Graphics g = dest.getGraphics();
		g.drawImage(img,0,0,null);
		g.dispose();
	}

	private static byte[] write(BufferedImage img)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img,"gif",bos);
			return bos.toByteArray();
		}
		catch(Exception e) { return null; }
	}
}
