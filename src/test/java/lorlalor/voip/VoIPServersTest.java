/*
 * Tests the VoIP UDP session protocol and the SIP TCP server. Type 0x0001 opens a session with a
 * packet count and 0x0002 acknowledges it; 0x0003 packets carry their number. 0x0004 asks for a
 * results page and 0x0005 returns one int per packet, where -1 marks a packet that never arrived.
 * The SIP test reads the server's client list by reflection to see a client added after it
 * connects and removed after it closes.
 */
package lorlalor.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import lorlalor.Host;
import lorlalor.UdpClient;
import myspeedserver.server.Boot;
import myspeedserver.server.IPlugin;
import org.junit.Test;

public class VoIPServersTest
{
	private UdpClient m_client;

	private void newSession(long session, long packets) throws Exception
	{
		// packet starts a datagram of the given type and session; the count goes after it,
		// followed by 12 zero bytes.
		DataOutputStream out = m_client.packet(0x0001,session);
		out.writeLong(packets);
		out.write(new byte[12]);
		m_client.send();
	}

	/**
	 * The arrival times of a results page, after checking its header.
	 */
	private int[] page(long session, int page) throws Exception
	{
		m_client.packet(0x0004,session).writeInt(page);
		m_client.send();
		DataInputStream in = m_client.receive();
		assertEquals(0x0005,in.readShort());
		assertEquals(session,in.readLong());
		assertEquals(page,in.readInt());
		// What follows the header is 4-byte ints, so their count is the remaining bytes divided by
		// 4.
		int[] times = new int[in.available() / 4];
		for(int i=0;i<times.length;i++) { times[i] = in.readInt(); }
		return times;
	}

	@Test
	public void sessionResultsShowLostPackets() throws Exception
	{
		Host.start();
		m_client = new UdpClient(Host.VOIP_PORT);
		newSession(1234,300);
		DataInputStream in = m_client.receive();
		assertEquals(0x0002,in.readShort());
		assertEquals(1234,in.readLong());

		for(int n=0;n<300;n++)
		{
			// Packets 0, 3, 6 and so on are never sent, so their times must read -1.
			if(n % 3 == 0) { continue; }
			m_client.packet(0x0003,1234).writeLong(n);
			m_client.send();
			Thread.sleep(1);
		}
		// Gives the last packets time to arrive before the results are asked for.
		Thread.sleep(300);

		int[] first = page(1234,0);
		int[] second = page(1234,1);
		assertEquals(VoIPSession.PAGE_PACKETS,first.length);
		assertEquals(300 - VoIPSession.PAGE_PACKETS,second.length);
		for(int n=0;n<300;n++)
		{
			// Maps packet n onto the first page or, beyond PAGE_PACKETS, onto the second.
			int ms = (n < first.length) ? first[n] : second[n - first.length];
			assertTrue(n + ": " + ms, (n % 3 == 0) ? ms == -1 : ms >= 0);
		}
		// A page past the end, or an unknown session, answers with an empty page rather than
		// silence.
		assertEquals(0,page(1234,2).length);
		assertEquals(0,page(999,0).length);

		// a badly formed request is ignored
		newSession(1235,-1);
		try
		{
			// Passes only when receive times out, which means no acknowledgement was sent.
			m_client.receive();
			fail("answered a badly formed request");
		}
		catch(SocketTimeoutException e) {}
		assertEquals(0,page(1235,0).length);
		m_client.close();
	}

	@Test
	public void sipClientIsEchoedThenDropped() throws Exception
	{
		Host.start();
		Vector clients = null;
		for(IPlugin plugin : Boot.getPlugins())
		{
			if(plugin instanceof voip)
			{
				// Neither field is public, so both declared fields are made accessible to reach
				// the SIP server's client vector.
				Field sip = voip.class.getDeclaredField("m_sip");
				sip.setAccessible(true);
				Field list = SIPServer.class.getDeclaredField("m_clients");
				list.setAccessible(true);
				clients = (Vector)list.get(sip.get(plugin));
			}
		}

		Socket s = new Socket("127.0.0.1",Host.SIP_PORT);
		s.getOutputStream().write("INVITE".getBytes());
		byte[] b = new byte[6];
		new DataInputStream(s.getInputStream()).readFully(b);
		assertEquals("INVITE",new String(b));
		// The list changes apart from this thread, so its size is polled rather than checked once.
		awaitSize(clients,1);
		s.close();
		awaitSize(clients,0);
	}

	/**
	 * Polls every 50 ms for up to 5 s, then asserts so a timeout reports the size actually
	 * reached.
	 */
	private static void awaitSize(Vector v, int size) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while(v.size() != size && System.currentTimeMillis() < end) { Thread.sleep(50); }
		assertEquals(size,v.size());
	}
}
