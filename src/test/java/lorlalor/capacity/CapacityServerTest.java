package lorlalor.capacity;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lorlalor.Host;
import lorlalor.UdpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CapacityServerTest
{
	private UdpClient m_client;
	private byte[] m_token = new byte[20];

	@Before
	public void askServerInfo() throws Exception
	{
		Host.start();
		m_client = new UdpClient(Host.CAPACITY_PORT);
		m_client.packet(0x0204,77);
		DataInputStream in = send();
		assertEquals(0x0205,in.readShort());
		assertEquals(77,in.readLong());
		in.readFully(m_token);
		assertEquals(CapacityINI.getUDPMaxTransferBytes(),in.readLong());
		assertEquals(CapacityINI.getUDPMaxBandwidth(),in.readLong());
		assertEquals(CapacityINI.getUDPMaxPacketsPerSecond(),in.readInt());
	}

	@After
	public void close()
	{
		m_client.close();
	}

	private DataInputStream send() throws Exception
	{
		m_client.send();
		return m_client.receive();
	}

	private DataInputStream requestStream(long session, byte[] token, int packetsPerSecond) throws Exception
	{
		DataOutputStream out = m_client.packet(0x0201,session);
		out.write(token);
		out.writeInt(100);
		out.writeShort(packetsPerSecond);
		out.writeInt(5);
		return send();
	}

	@Test
	public void streamsTheRequestedPackets() throws Exception
	{
		DataInputStream in = requestStream(99,m_token,50);
		for(int i=0;i<5;i++)
		{
			if(i > 0) { in = m_client.receive(); }
			assertEquals(0x0202,in.readShort());
			assertEquals(99,in.readLong());
			assertEquals(i,in.readInt());
		}
	}

	@Test
	public void streamRequestErrors() throws Exception
	{
		DataInputStream in = requestStream(98,new byte[20],50);
		assertEquals(0x0203,in.readShort());
		assertEquals(98,in.readLong());
		assertEquals(4097,in.readInt());

		in = requestStream(97,m_token,CapacityINI.getUDPMaxPacketsPerSecond() + 1);
		assertEquals(0x0203,in.readShort());
		assertEquals(97,in.readLong());
		assertEquals(4096,in.readInt());
	}

	@Test
	public void upstreamIsCounted() throws Exception
	{
		DataOutputStream begin = m_client.packet(0x0206,55);
		begin.write(m_token);
		begin.writeInt(100);
		begin.writeShort(10);
		begin.writeInt(3);
		begin.writeByte(1);
		DataInputStream in = send();
		assertEquals(0x0207,in.readShort());
		assertEquals(55,in.readLong());
		long session = in.readLong();

		for(int i=0;i<3;i++)
		{
			DataOutputStream packet = m_client.packet(0x0208,55);
			packet.write(m_token);
			packet.writeLong(session);
			packet.write(new byte[62]);
			m_client.send();
			Thread.sleep(20);
		}
		Thread.sleep(200);

		DataOutputStream result = m_client.packet(0x0209,55);
		result.write(m_token);
		result.writeLong(session);
		result.writeByte(0);
		in = send();
		assertEquals(0x020a,in.readShort());
		assertEquals(55,in.readLong());
		in.readLong();
		assertEquals(300,in.readLong());
		assertEquals(0,in.readShort());
	}
}
