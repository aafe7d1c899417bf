package lorlalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import lorlalor.voip.VoIPGraph;
import org.junit.Test;

public class GraphsTest
{
	private static final int BODY = 0x7f7fff;
	private static final int PAUSE = 0xff0000;
	private static final int CAPACITY_PAUSE = 0xffaa00;

	private static int[] g_ms = new int[100];
	private static int[] g_bytes = new int[100];
	// neighbouring samples logged in the same or the next millisecond
	private static int[] g_fastMs = { 100, 100, 101, 200, 300 };
	private static int[] g_fastBytes = { 9000, 9000, 9000, 9000, 9000 };
	static
	{
		for(int i=0;i<100;i++)
		{
			g_ms[i] = (i + 1) * 100;
			g_bytes[i] = (i >= 50 && i < 55) ? 0 : 60000 + (int)(25000 * Math.sin(i / 7.0));
		}
	}

	/**
	 * Decodes the GIF, checks its size, and answers the colours of its pixels.
	 */
	private static Set<Integer> colours(byte[] gif, int[] paletteStart) throws Exception
	{
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(gif));
		assertEquals(300,img.getWidth());
		assertEquals(200,img.getHeight());
		for(int i=0;paletteStart != null && i<paletteStart.length;i++)
		{
			assertEquals(paletteStart[i],((IndexColorModel)img.getColorModel()).getRGB(i) & 0xffffff);
		}
		Set<Integer> set = new HashSet<Integer>();
		for(int y=0;y<img.getHeight();y++)
		{
			for(int x=0;x<img.getWidth();x++) { set.add(img.getRGB(x,y) & 0xffffff); }
		}
		return set;
	}

	@Test
	public void speedGraph() throws Exception
	{
		int[] palette = { BODY, PAUSE, 0xff7f7f, 0xffffff };
		Set<Integer> both = colours(new lorlalor.speed.SpeedGraph(g_ms,g_bytes).drawSpeedGraph(300,200,true,true),palette);
		assertTrue(both.contains(BODY) && both.contains(PAUSE));
		Set<Integer> speed = colours(new lorlalor.speed.SpeedGraph(g_ms,g_bytes).drawSpeedGraph(300,200,true,false),palette);
		assertTrue(speed.contains(BODY) && !speed.contains(PAUSE));
		Set<Integer> pause = colours(new lorlalor.speed.SpeedGraph(g_ms,g_bytes).drawSpeedGraph(300,200,false,true),palette);
		assertTrue(!pause.contains(BODY) && pause.contains(PAUSE));
		assertTrue(colours(new lorlalor.speed.SpeedGraph(g_fastMs,g_fastBytes).drawSpeedGraph(300,200,true,true),palette).contains(BODY));
	}

	@Test
	public void capacityGraph() throws Exception
	{
		int[] xms = { 1500, 5200, 8100 };
		int[] xbytes = { 4000, 30000, 9000 };
		int[] palette = { BODY, PAUSE, CAPACITY_PAUSE, 0xff7f7f, 0xffffff };
		lorlalor.act.SpeedGraph graph = new lorlalor.act.SpeedGraph(g_ms,g_bytes,xms,xbytes);
		Set<Integer> both = colours(graph.drawSpeedGraph(300,200,true,true),palette);
		assertTrue(both.contains(BODY) && both.contains(CAPACITY_PAUSE));
		Set<Integer> speed = colours(graph.drawSpeedGraph(300,200,true,false),palette);
		assertTrue(speed.contains(BODY) && !speed.contains(CAPACITY_PAUSE));
		Set<Integer> pause = colours(graph.drawSpeedGraph(300,200,false,true),palette);
		assertTrue(!pause.contains(BODY) && pause.contains(CAPACITY_PAUSE));
		graph = new lorlalor.act.SpeedGraph(g_fastMs,g_fastBytes,xms,xbytes);
		assertTrue(colours(graph.drawSpeedGraph(300,200,true,true),palette).contains(BODY));
	}

	@Test
	public void voipGraph() throws Exception
	{
		float[] jitter = new float[200];
		boolean[] loss = new boolean[200];
		for(int i=0;i<jitter.length;i++)
		{
			jitter[i] = 20 + 15 * (float)Math.abs(Math.sin(i / 9.0));
			loss[i] = (i % 17 == 0);
		}
		VoIPGraph graph = new VoIPGraph(jitter,loss);
		Set<Integer> both = colours(graph.drawVoIPGraph(300,200,true,true,"Packets"),null);
		assertTrue(both.contains(BODY) && both.contains(PAUSE));
		Set<Integer> jitterOnly = colours(graph.drawVoIPGraph(300,200,true,false,"Packets"),null);
		assertTrue(jitterOnly.contains(BODY) && !jitterOnly.contains(PAUSE));
		Set<Integer> lossOnly = colours(graph.drawVoIPGraph(300,200,false,true,"Packets"),null);
		assertFalse(lossOnly.contains(BODY));
		assertTrue(lossOnly.contains(PAUSE));
		// fewer loss entries than jitter samples: the rest count as not lost
		Set<Integer> shortLoss = colours(new VoIPGraph(jitter,new boolean[10]).drawVoIPGraph(300,200,true,true,"Packets"),null);
		assertTrue(shortLoss.contains(BODY));
	}
}
