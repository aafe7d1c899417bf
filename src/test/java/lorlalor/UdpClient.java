package lorlalor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Builds request packets (a short type and a long id first), sends them to one port of this
 * machine and reads the answers.
 */
public class UdpClient
{
	private DatagramSocket m_socket;
	private int m_port;
	private ByteArrayOutputStream m_packet;

	public UdpClient(int port) throws Exception
	{
		m_port = port;
		m_socket = new DatagramSocket();
		m_socket.setSoTimeout(3000);
	}

	public DataOutputStream packet(int type, long id) throws Exception
	{
		m_packet = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(m_packet);
		out.writeShort(type);
		out.writeLong(id);
		return out;
	}

	public void send() throws Exception
	{
		byte[] p = m_packet.toByteArray();
		m_socket.send(new DatagramPacket(p,p.length,InetAddress.getByName("127.0.0.1"),m_port));
	}

	public DataInputStream receive() throws Exception
	{
		DatagramPacket r = new DatagramPacket(new byte[65536],65536);
		m_socket.receive(r);
		return new DataInputStream(new ByteArrayInputStream(r.getData(),0,r.getLength()));
	}

	public void close()
	{
		m_socket.close();
	}
}
