package lorlalor.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lorlalor.Host;
import myspeedserver.server.INI;
import org.junit.Test;

public class FirewallTest
{
	private static String open(int port, String protocol, int timeout) throws Exception
	{
		return Host.get("/applet/firewall?port=" + port + "&protocol=" + protocol + "&timeout=" + timeout)[1];
	}

	/**
	 * Whether the port is free again; a connection would extend the test server's timeout.
	 */
	private static boolean free(int port)
	{
		try
		{
			new ServerSocket(port,1,InetAddress.getByName("127.0.0.1")).close();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	@Test
	public void tcpPortEchoesThenTimesOut() throws Exception
	{
		int port = Host.freePort();
		assertEquals("OK",open(port,"tcp",3000));

		Socket client = new Socket("127.0.0.1",port);
		client.getOutputStream().write("hello".getBytes());
		byte[] b = new byte[5];
		new DataInputStream(client.getInputStream()).readFully(b);
		assertEquals("hello",new String(b));
		// a pause of a few seconds is within the client's idle allowance
		Thread.sleep(2500);
		client.getOutputStream().write("again".getBytes());
		new DataInputStream(client.getInputStream()).readFully(b);
		assertEquals("again",new String(b));
		client.close();

		// a silent client is closed by the server
		Socket silent = new Socket("127.0.0.1",port);
		silent.setSoTimeout(15000);
		InputStream in = silent.getInputStream();
		assertEquals(-1,in.read());
		silent.close();

		// with no more traffic the port closes after its timeout, and a new request opens it
		long end = System.currentTimeMillis() + 10000;
		while(!free(port) && System.currentTimeMillis() < end) { Thread.sleep(250); }
		assertTrue(free(port));
		assertEquals("OK",open(port,"tcp",3000));
		new Socket("127.0.0.1",port).close();
	}

	@Test
	public void udpPortEchoes() throws Exception
	{
		int port = Host.freePort();
		assertEquals("OK",open(port,"udp",3000));
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(5000);
		socket.send(new DatagramPacket("ping".getBytes(),4,InetAddress.getByName("127.0.0.1"),port));
		DatagramPacket reply = new DatagramPacket(new byte[100],100);
		socket.receive(reply);
		socket.close();
		assertEquals("ping",new String(reply.getData(),0,reply.getLength()));
	}

	@Test
	public void takenOrBadPorts() throws Exception
	{
		ServerSocket taken = new ServerSocket(0,5,InetAddress.getByName("127.0.0.1"));
		try
		{
			assertEquals("FAIL",open(taken.getLocalPort(),"tcp",3000));
			INI.setValue("FirewallHijackAnyAll",true);
			assertEquals("OK",open(taken.getLocalPort(),"tcp",3000));
		}
		finally
		{
			INI.setValue("FirewallHijackAnyAll",false);
			taken.close();
		}
		assertEquals("404",Host.get("/applet/firewall?protocol=tcp")[0]);
		assertEquals("404",Host.get("/applet/firewall?port=70000")[0]);
	}
}
