/* Stand-in for the host server's utility class: only the helpers the plug-ins call. */
package myspeedserver.server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.UUID;

public class Util
{
	public static final String sep = File.separator;

	public static String[] stringToStringArray(String s, String delim)
	{
		StringTokenizer st = new StringTokenizer(s,delim);
		String[] ret = new String[st.countTokens()];
		for(int i=0;i<ret.length;i++) { ret[i] = st.nextToken(); }
		return ret;
	}

	public static String replace(String src, String out, String in) { return src.replace(out,in); }

	public static Image createImage(int w, int h) { return createImage(w,h,Color.white); }

	public static Image createImage(int w, int h, Color c)
	{
		BufferedImage img = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0,0,w,h);
		g.dispose();
		return img;
	}

	public static String makeNewId() { return UUID.randomUUID().toString().replace("-",""); }

	/**
	 * Makes the parent folders of the file, which the caller writes next.
	 */
	public static void mkdirs(String file)
	{
		File parent = new File(file).getAbsoluteFile().getParentFile();
		if(parent != null) { parent.mkdirs(); }
	}

	public static void writeFile(String file, byte[] data) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(file);
		try { fos.write(data); }
		finally { fos.close(); }
	}

	public static int parseInt(String s, int def)
	{
		try { return Integer.parseInt(s.trim()); }
		catch(Exception e) { return def; }
	}
}
