package lorlalor.route;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as JPEG at a quality of 0 to 100.
 */
public class JpegEncoder
{
	private Image m_image;
	private int m_quality;
	private OutputStream m_out;

	public JpegEncoder(Image image, int quality, OutputStream out)
	{
		m_image = image;
		m_quality = quality;
		m_out = out;
	}

	public void Compress() throws IOException
	{
		BufferedImage rgb = new BufferedImage(m_image.getWidth(null),m_image.getHeight(null),BufferedImage.TYPE_INT_RGB);
		Graphics g = rgb.getGraphics();
		g.drawImage(m_image,0,0,null);
		g.dispose();

		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(m_quality / 100f);
		ImageOutputStream ios = ImageIO.createImageOutputStream(m_out);
		writer.setOutput(ios);
		writer.write(null,new IIOImage(rgb,null,null),param);
		ios.close();
		writer.dispose();
	}
}
