/*
 * Drives the host's speed servers over raw TCP. On the download port the server first sends a
 * length byte and the client's address, then data, and the download counter rises. On the upload
 * port the client sends an optional header, about a second of data and the stop mark. It gets back
 * a count followed by that many pairs of time and byte total, then end of stream.
 */
package lorlalor.speed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import lorlalor.Host;
import myspeedserver.server.Boot;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpeedServersTest
{
	@BeforeClass
	public static void startHost() throws Exception
	{
		Host.start();
	}

	@Test
	public void downloadSendsTheAddressThenData() throws Exception
	{
		// Read before connecting so that exactly one more download can be checked.
		int before = Boot.getUDB().nDownloads;
		Socket s = new Socket("127.0.0.1",Host.DOWNLOAD_PORT);
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The first byte gives the length of the address bytes that follow, 4 for IPv4 loopback.
		byte[] ip = new byte[in.readUnsignedByte()];
		in.readFully(ip);
		assertArrayEquals(InetAddress.getByName("127.0.0.1").getAddress(),ip);
		in.readFully(new byte[100000]);
		s.close();
		assertEquals(before + 1,Boot.getUDB().nDownloads);
	}

	/**
	 * Sends about a second of data after the header, then the stop mark, whole or in two writes
	 * apart, and answers the sum of the bytes in the returned samples, failing when it is more
	 * than was sent.
	 */
	private static long upload(String header, boolean splitStop) throws Exception
	{
		Socket s = new Socket("127.0.0.1",Host.UPLOAD_PORT);
		OutputStream out = s.getOutputStream();
		out.write(header.getBytes());
		long sent = 0;
		long end = System.currentTimeMillis() + 1000;
		while(System.currentTimeMillis() < end)
		{
			out.write(new byte[10000]);
			sent += 10000;
			Thread.sleep(10);
		}
		// Split across two writes 300 ms apart, the mark arrives in separate reads and must still
		// be found.
		if(splitStop)
		{
			out.write("**ST".getBytes());
			Thread.sleep(300);
			out.write("OP**".getBytes());
		}
		else
		{
			out.write("**STOP**".getBytes());
		}
		DataInputStream in = new DataInputStream(s.getInputStream());
		int count = in.readInt();
		long sum = 0;
		int lastTime = -1;
		for(int i=0;i<count;i++)
		{
			int time = in.readInt();
			// Sample times must rise strictly.
			assertTrue(time > lastTime);
			lastTime = time;
			sum += in.readInt();
		}
		// Nothing may follow the samples before the server closes.
		assertEquals(-1,in.read());
		s.close();
		assertTrue(sum + " of " + sent, sum > 0 && sum <= sent);
		return sum;
	}

	@Test
	public void uploadAnswersItsSamples() throws Exception
	{
		long start = System.currentTimeMillis();
		upload("**testlength=10000**",false);
		upload("**testlength=10000**",true);
		// Each upload sends for about a second, so both together must finish within 5000 ms.
		assertTrue("the stop mark ends the test early", System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void uploadWithoutHeader() throws Exception
	{
		upload("",false);
	}
}
