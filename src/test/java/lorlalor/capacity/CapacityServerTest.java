package lorlalor.capacity;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import lorlalor.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CapacityServerTest
{
	private DatagramSocket m_socket;
	private byte[] m_token = new byte[20];
	private ByteArrayOutputStream m_request;

	@Before
	public void askServerInfo() throws Exception
	{
		Host.start();
		m_socket = new DatagramSocket();
		m_socket.setSoTimeout(5000);
		DataInputStream in = send(request(0x0204,77));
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
		m_socket.close();
	}

	private DataOutputStream request(int type, long id) throws Exception
	{
		m_request = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(m_request);
		out.writeShort(type);
		out.writeLong(id);
		return out;
	}

	private void post() throws Exception
	{
		byte[] b = m_request.toByteArray();
		m_socket.send(new DatagramPacket(b,b.length,InetAddress.getByName("127.0.0.1"),Host.CAPACITY_PORT));
	}

	private DataInputStream send(DataOutputStream request) throws Exception
	{
		post();
		return receive();
	}

	private DataInputStream receive() throws Exception
	{
		DatagramPacket p = new DatagramPacket(new byte[65536],65536);
		m_socket.receive(p);
		return new DataInputStream(new ByteArrayInputStream(p.getData(),0,p.getLength()));
	}

	private DataInputStream requestStream(long session, byte[] token, int packetsPerSecond) throws Exception
	{
		DataOutputStream out = request(0x0201,session);
		out.write(token);
		out.writeInt(100);
		out.writeShort(packetsPerSecond);
		out.writeInt(5);
		return send(out);
	}

	@Test
	public void streamsTheRequestedPackets() throws Exception
	{
		DataInputStream in = requestStream(99,m_token,50);
		for(int i=0;i<5;i++)
		{
			if(i > 0) { in = receive(); }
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
		DataOutputStream begin = request(0x0206,55);
		begin.write(m_token);
		begin.writeInt(100);
		begin.writeShort(10);
		begin.writeInt(3);
		begin.writeByte(1);
		DataInputStream in = send(begin);
		assertEquals(0x0207,in.readShort());
		assertEquals(55,in.readLong());
		long session = in.readLong();

		for(int i=0;i<3;i++)
		{
			DataOutputStream packet = request(0x0208,55);
			packet.write(m_token);
			packet.writeLong(session);
			packet.write(new byte[62]);
			post();
			Thread.sleep(20);
		}
		Thread.sleep(200);

		DataOutputStream result = request(0x0209,55);
		result.write(m_token);
		result.writeLong(session);
		result.writeByte(0);
		in = send(result);
		assertEquals(0x020a,in.readShort());
		assertEquals(55,in.readLong());
		in.readLong();
		assertEquals(300,in.readLong());
		assertEquals(0,in.readShort());
	}
}
