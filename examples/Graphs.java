/*
 * Example: draws the speed graph, the capacity graph (speed with loss) and the VoIP graph from
 * samples made here, and writes them as speed.gif, capacity.gif and voip.gif to the current
 * folder. Run from the repository root after the build:
 *
 *   java -cp target/classes examples/Graphs.java
 */
import java.io.FileOutputStream;

import lorlalor.voip.VoIPGraph;

public class Graphs
{
	public static void main(String[] args) throws Exception
	{
		// ten seconds of 100 ms transfer samples, with a stall after five seconds
		int[] ms = new int[100];
		int[] bytes = new int[100];
		for(int i=0;i<ms.length;i++)
		{
			ms[i] = (i + 1) * 100;
			bytes[i] = (i >= 50 && i < 55) ? 0 : 60000 + (int)(25000 * Math.sin(i / 7.0));
		}

		// bytes lost at some of those times
		int[] xms = { 1500, 5200, 8100 };
		int[] xbytes = { 4000, 30000, 9000 };

		// 200 VoIP packets: jitter in ms, and every 17th packet lost
		float[] jitter = new float[200];
		boolean[] loss = new boolean[200];
		for(int i=0;i<jitter.length;i++)
		{
			jitter[i] = 20 + 15 * (float)Math.abs(Math.sin(i / 9.0));
			loss[i] = (i % 17 == 0);
		}

		write("speed.gif",new lorlalor.speed.SpeedGraph(ms,bytes).drawSpeedGraph(600,300,true,true));
		write("capacity.gif",new lorlalor.act.SpeedGraph(ms,bytes,xms,xbytes).drawSpeedGraph(600,300,true,true));
		write("voip.gif",new VoIPGraph(jitter,loss).drawVoIPGraph(600,300,true,true,"Packets"));
	}

	private static void write(String file, byte[] gif) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(gif);
		fos.close();
		System.out.println(file + ": " + gif.length + " bytes");
	}
}
