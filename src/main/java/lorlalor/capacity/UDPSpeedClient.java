package lorlalor.capacity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * UDP protocol:
 * 
 * ###+++ ***: Request stream [ushort=513][ulong: session ID][server contact token (20 bytes)][uint: bytes per packet][ushort: packets per second][uint: number of packets]"
 * 
 * Server validates the token Server sends packets - [514][ulong - session ID][uint - packet serial number][data]
 * 
 * If an error occurs: [515][ulong - session ID][uint - error code]
 * 
 * 
 * ###++++
 * 
 * "***[516][ulong - request ID]"
 * 
 * Server responds: "***[517][ulong - request ID][server contact token (20 bytes)][ulong - server max transfer bytes][ulong - server max transfer rate (bytes /
 * sec)][uint - server max packets / sec]"
 * 
 * .........
 * 
 * Error codes: 4096: [session error] The packets requested for transmission exceed the server rules (packets / second or total bytes) 4097: [session error] Invalid contact token (the session token
 * may have expired) 4098: [session error] The requested upstream result is not available
 * 
 */

/**
 * Thread for processing a packet
 */
public class UDPSpeedClient implements Runnable {
	/**
	 * One instance handles one received datagram. Only a valid stream request keeps it alive, on
	 * its own sending thread.
	 */
	private UDPSpeedServer m_server;
	private DatagramPacket m_packet;

	private int m_nPacketSize;
	private int m_nPacketsPerSec;
	private int m_nPackets;
	private long m_lSessionId;
	private Thread m_thread;
	private volatile boolean m_bRunThread;

	private long m_lMaxBandwidth;
	private long m_lMaxTransferBytes;
	private int m_nMaxPacketsPerSec;

	/**
	 * The wire type codes are 0x0201 = 513 through 0x020a. Any other type is ignored without a
	 * reply.
	 */
	private static final short TYPE_REQUESTSTREAM = 0x0201;
	private static final short TYPE_STREAMPACKET = 0x0202;
	private static final short TYPE_REQUESTERR = 0x0203;
	private static final short TYPE_REQUESTSERVERINFO = 0x0204;
	private static final short TYPE_SERVERINFO = 0x0205;
	private static final short TYPE_BEGINUPSTREAM = 0x0206;
	private static final short TYPE_BEGINUPSTREAMOK = 0x0207;
	private static final short TYPE_UPSTREAMPACKET = 0x0208;
	private static final short TYPE_REQUESTUPSTREAMRESULT = 0x0209;
	private static final short TYPE_UPSTREAMRESULT = 0x020a;

	public UDPSpeedClient(UDPSpeedServer server, DatagramPacket packet) {
		m_lMaxBandwidth = CapacityINI.getUDPMaxBandwidth();
		m_lMaxTransferBytes = CapacityINI.getUDPMaxTransferBytes();
		m_nMaxPacketsPerSec = CapacityINI.getUDPMaxPacketsPerSecond();
		m_server = server;
		m_packet = packet;
		processPacket();
	}

	private void processPacket() {
		byte[] packetData = m_packet.getData();
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(new ByteArrayInputStream(packetData));
			// The datagram length can be shorter than the receive buffer, so it bounds every
			// length check below.
			int nPacketLength = Math.min(m_packet.getLength(), packetData.length);
			// Every request starts with a 2-byte type and an 8-byte request id, so 10 bytes is the
			// minimum.
			if (nPacketLength >= 10) {
				short nPacketType = stream.readShort();
				long lRequestID = stream.readLong();
				m_lSessionId = lRequestID; // error replies answer the client's request id
				int nDataLength = nPacketLength - 10;
				if (nPacketType == TYPE_REQUESTSTREAM) // request to stream data
					doRequestStream(stream, lRequestID, nDataLength);
				else if (nPacketType == TYPE_BEGINUPSTREAM) // request to upload data
					doBeginUpstream(stream, lRequestID, nDataLength);
				else if (nPacketType == TYPE_UPSTREAMPACKET) // upstream data packet received
					doUpstreamPacket(stream, lRequestID, nDataLength);
				else if (nPacketType == TYPE_REQUESTUPSTREAMRESULT) // upstream result request
					doRequestUpstreamResult(stream, lRequestID, nDataLength);
				else if (nPacketType == TYPE_REQUESTSERVERINFO) // server info request
					doRequestServerInfo(stream, lRequestID, nDataLength);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	private void doRequestStream(DataInputStream stream, long lRequestID, int nDataLength) throws IOException {
		// ###*** [ushort: request code 0x0201][ulong: session ID][server contact token (20 bytes)][uint: bytes per packet][ushort: packets per second][uint: number of packets]"

		if (nDataLength >= 30) {
			byte[] token = new byte[20];
			stream.read(token);
			String sToken = new String(token);
			m_nPacketSize = stream.readInt();
			// readShort is signed, so a rate above 32767 arrives negative and the <= 0 check
			// rejects it.
			m_nPacketsPerSec = stream.readShort();
			m_nPackets = stream.readInt();

			// getToken(..., false) never creates a token, so a client must send a server info
			// request from the same IP first.
			if (!sToken.equals(m_server.getToken(m_packet.getAddress().getHostAddress(), false))) { // check token validity
				sendErrorPacket(4097);
			} else if (m_nPacketSize <= 0 || m_nPackets < 0 || m_nPacketsPerSec <= 0 // invalid stream parameters
					|| (long) m_nPacketSize * m_nPackets > m_lMaxTransferBytes // max transfer bytes exceeded
					|| (long) m_nPacketSize * m_nPacketsPerSec > m_lMaxBandwidth // max transfer speed exceeded
					|| m_nPacketsPerSec > m_nMaxPacketsPerSec) { // max number of packets per second exceeded
				sendErrorPacket(4096);
			} else { // start thread to stream data
				m_bRunThread = true;
				m_thread = new Thread(this);
				m_thread.start();
			}
		}
	}

	private void doBeginUpstream(DataInputStream stream, long lClientSessionId, int nDataLength) throws IOException {
		// [server contact token (20 bytes)][uint: bytes per packet][ushort: packets per second][uint: number of packets][byte: store all]"

		if (nDataLength >= 31) {
			byte[] token = new byte[20];
			stream.read(token);
			String sToken = new String(token);
			int nPacketSize = stream.readInt();
			short nPacketsPerSec = stream.readShort();
			int nPackets = stream.readInt();
			byte bStoreAll = stream.readByte();
			String sIp = m_packet.getAddress().getHostAddress();

			if (!sToken.equals(m_server.getToken(sIp, false))) // check token validity
				sendErrorPacket(4097);
			else if (nPacketSize <= 0 || nPackets < 0 || nPacketsPerSec < 0 // invalid upstream parameters
					|| (long) nPacketSize * nPackets > m_lMaxTransferBytes // max transfer bytes exceeded
					|| (long) nPacketSize * nPacketsPerSec > m_lMaxBandwidth // max transfer speed exceeded
					|| nPacketsPerSec > m_nMaxPacketsPerSec) // max number of packets per second
				sendErrorPacket(4096); // exceeded
			else { // register upstream session and reply with its id
				// Any nonzero store-all byte enables per-timestamp recording.
				long lSid = m_server.addUpstreamResult(sIp, nPackets, bStoreAll);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream os = null;
				try {
					os = new DataOutputStream(bos);
					os.writeShort(TYPE_BEGINUPSTREAMOK);
					os.writeLong(lClientSessionId);
					os.writeLong(lSid);
					sendPacket(bos.toByteArray());
				} catch (IOException e) {
					throw e;
				} finally {
					try {
						os.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private void doUpstreamPacket(DataInputStream stream, long lClientSessionId, int nDataLength) throws IOException {
		// The body is 20 (token) + 8 (upstream session id) = 28 bytes.
		if (nDataLength >= 28) {
			byte[] token = new byte[20];
			stream.read(token);

			String sToken = new String(token);
			long lSid = stream.readLong();
			String sIp = m_packet.getAddress().getHostAddress();

			// Packets with a wrong token are dropped with no error reply. The recorded size is the
			// whole datagram, header included.
			if (sToken.equals(m_server.getToken(sIp, false)))
				m_server.addUpstreamPacket(sIp, lSid, m_packet.getLength());
		}
	}

	private void doRequestUpstreamResult(DataInputStream stream, long lClientSessionId, int nDataLength) throws IOException {
		// The body is 20 (token) + 8 (session id) + 1 (page) = 29 bytes.
		if (nDataLength >= 29) {
			byte[] token = new byte[20];
			stream.read(token);

			String sToken = new String(token);
			long lSid = stream.readLong();
			byte bPage = stream.readByte();
			String sIp = m_packet.getAddress().getHostAddress();

			if (!sToken.equals(m_server.getToken(sIp, false)))
				sendErrorPacket(4097);
			else {
				UDPSpeedServerUpstreamResult result = m_server.getUpstreamResult(lSid);
				// Results are paged at 120 (time, bytes) entries per reply.
				byte[] response = (result == null ? null : result.getResultData(bPage, 120));
				if (response == null)
					sendErrorPacket(4098);
				else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream os = null;
					try {
						os = new DataOutputStream(bos);
						os.writeShort(TYPE_UPSTREAMRESULT);
						os.writeLong(lClientSessionId);
						os.write(response);
						sendPacket(bos.toByteArray());
					} catch (IOException e) {
						throw e;
					} finally {
						try {
							os.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	private void doRequestServerInfo(DataInputStream stream, long lRequestID, int nDataLength) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		String sToken = m_server.getToken(m_packet.getAddress().getHostAddress(), true);

		if (sToken != null) {
			os.writeShort(TYPE_SERVERINFO);
			os.writeLong(lRequestID);
			// writeBytes emits one byte per char. getToken always yields 20 chars, so this is the
			// 20-byte token field.
			os.writeBytes(sToken);
			os.writeLong(m_lMaxTransferBytes);
			os.writeLong(m_lMaxBandwidth);
			os.writeInt(m_nMaxPacketsPerSec);
			sendPacket(bos.toByteArray());
		}
	}

	/**
	 * The interrupt wakes a sleeping sender, and join waits for it to exit. If no thread was
	 * started, the resulting exceptions are swallowed.
	 */
	public void stop() {
		// request stop
		m_bRunThread = false;

		// wait for it to actually stop
		try {
			m_thread.interrupt();
		} catch (Exception e) {
		}

		try {
			m_thread.join();
		} catch (Exception e) {
		}
	}

	public void run() {
		int nId = 0;
		long lStartTime = 0;
		long lCurTime = 0;
		long lNext = 0;
		final int TESTAPPLOAD = 128 * 1024;
		byte[] testLoad = new byte[Math.max(TESTAPPLOAD, m_nPacketSize)]; // one packet never wraps it twice
		int nLoadPos = 0;
		// At least 14 bytes, for the 2-byte type, 8-byte session id and 4-byte serial number.
		byte[] packet = new byte[Math.max(m_nPacketSize, 14)];

		lStartTime = System.nanoTime();
		// The interval is in nanoseconds: 1e9 / rate. For 1000 packets/s it is 1,000,000 ns. The
		// rate is > 0 here because it was validated before start.
		long lPacketInterval = 1000000 * 1000 / m_nPacketsPerSec;

		// loop to send packets or to send error
		while (m_bRunThread && nId < m_nPackets) {
			// handle timing
			lNext = nId * lPacketInterval;
			// Each packet is scheduled at nId * interval from the start, so late sends do not push
			// back later ones.
			lCurTime = System.nanoTime();
			lNext -= (lCurTime - lStartTime);
			if (lNext > 0) {
				try {
					sleepNanos(lNext);
				} catch (Exception e) {
				}
			}

			// send current packet
			int nEnd = 0;
			writeShort(packet, nEnd, TYPE_STREAMPACKET);
			nEnd += 2;
			writeLong(packet, nEnd, m_lSessionId);
			nEnd += 8;
			writeInt(packet, nEnd, nId);
			nEnd += 4;

			// The rest of the packet is filled from the circular test buffer.
			int nToCopy = (packet.length - nEnd);
			if (testLoad.length - nLoadPos - 1 < nToCopy) {
				// copy from current pos to end of buffer
				int nFirstCopy = testLoad.length - nLoadPos - 1;
				System.arraycopy(testLoad, nLoadPos, packet, nEnd, nFirstCopy);

				// wrap around and copy the rest from start of buffer
				int nSecondCopy = nToCopy - nFirstCopy;
				System.arraycopy(testLoad, 0, packet, nEnd + nFirstCopy, nSecondCopy);
			} else // can copy in one set
			{
				System.arraycopy(testLoad, nLoadPos, packet, nEnd, nToCopy);
			}
			// Advances the read position, wrapping to the buffer start.
			nLoadPos = (nLoadPos + nToCopy) % testLoad.length;

			sendPacket(packet);
			nId++;
		}
	}

	private void sendErrorPacket(int code) {
		byte[] packet = new byte[2 + 8 + 4];
		writeShort(packet, 0, TYPE_REQUESTERR);
		writeLong(packet, 2, m_lSessionId);
		writeInt(packet, 10, code);
		sendPacket(packet);
	}

	private void sendPacket(byte[] packet) {
		try {
			DatagramPacket dpacket = new DatagramPacket(packet, packet.length, m_packet.getAddress(), m_packet.getPort());
			// Send failures are only logged, so streaming continues after a failed send.
			m_server.sendPacket(dpacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void sleepNanos(long nanoDuration) {
		// The loop repeats until the deadline, so an early wakeup never sends a packet early.
		final long end = System.nanoTime() + nanoDuration;
		int nSleep = (int) (end / 10);
		do {
			try {
				Thread.sleep(0, nSleep);
			} catch (Exception e) {
			}
		} while (System.nanoTime() < end);
	}

	private static void writeLong(byte[] packet, int nStart, long val) {
		writeInt(packet, nStart, (int) ((val >> 32) & 0xffffffffL));
		writeInt(packet, nStart + 4, (int) (val & 0xffffffffL));
	}

	private static void writeInt(byte[] packet, int nStart, int val) {
		writeShort(packet, nStart, (short) ((val >> 16) & 0xffff));
		writeShort(packet, nStart + 2, (short) (val & 0xffff));
	}

	/**
	 * These helpers write big-endian, matching DataOutputStream, so both paths produce the same
	 * byte order.
	 */
	private static void writeShort(byte[] packet, int nStart, short val) {
		packet[nStart] = (byte) ((val >> 8) & 0x00ff);
		packet[nStart + 1] = (byte) (val & 0x00ff);
	}
}
