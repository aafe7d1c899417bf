package lorlalor.capacity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;
import myspeedserver.server.Util;

/**
 * A single thread receives datagrams and hands each one to a new UDPSpeedClient. Only stream
 * sending runs on further threads.
 */
public class UDPSpeedServer implements Runnable {
	private volatile boolean m_bRun;
	private Thread m_thread;
	private DatagramSocket m_socket;
	private Object m_serverLock;

	private Hashtable m_tokens; // tokens are retained in memory
	private Hashtable m_upTokens; // upload tokens are retained in memory

	private String m_bindip = null;
	private int m_bindport = -1;

	public UDPSpeedServer() {
		m_serverLock = new Object();
		m_tokens = new Hashtable();
		m_upTokens = new Hashtable();
	}

	private void startServer() {
		try {
			// The lock serializes start and stop, so two reconfigurations cannot bind sockets at
			// the same time.
			synchronized (m_serverLock) {
				// open UDP socket
				m_socket = null;
				String sIp = INI.getServerAddress();
				int nPort = CapacityINI.getUDPSpeedServerPort();
				Boot.appLog("Starting UDP speed test server on " + sIp + ":" + nPort + "...");
				// "any/all" or no address binds the wildcard address.
				if (sIp == null || "any/all".equals(sIp))
					m_socket = new DatagramSocket(nPort);
				else
				// specific ip address
					m_socket = new DatagramSocket(nPort, InetAddress.getByName(sIp));
				// send up to 128k
				m_socket.setSendBufferSize(128 * 1024);
				// receive up to 6x maximum packet size
				m_socket.setReceiveBufferSize(6 * 64 * 1024);

				// update binding info
				m_bindport = nPort;
				m_bindip = sIp;

				// start receiving thread
				m_bRun = true;
				m_thread = new Thread(this, "MSS-UDPTestServer");
				m_thread.start();

				// done
				Boot.appLog("UDP speed test server started (ip=" + m_bindip + ", port=" + m_bindport + ")");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// a socket opened before the failure is not left open
			if (m_socket != null)
				m_socket.close();
		}
	}

	public void reconfigure() {
		// load information about this server
		if (!CapacityINI.isUDPServerEnabled()) // server has been disabled
			stop();
		else {
			String sIp = INI.getServerAddress(); // bind to IP
			// A restart happens only when no thread exists or the configured address or port
			// differs from the current binding.
			if (m_thread == null || // server has not yet been created (or was not started)
					(m_bindip == null ? sIp != null : !m_bindip.equals(sIp)) || // ip address has changed
					CapacityINI.getUDPSpeedServerPort() != m_bindport) { // port number has changed, stop server
				stop();
				startServer();
			}
		}
	}

	public void stop() {
		synchronized (m_serverLock) {
			if (m_thread != null)
				Boot.appLog("Stopping UDP speed test server...");

			// request stop
			m_bRun = false;

			// close socket & wait for thread to exit
			try {
				// Closing the socket makes the blocking receive fail, so the thread rechecks
				// m_bRun and exits.
				m_socket.close();
			} catch (Exception e) {
			}

			try {
				m_thread.interrupt();
			} catch (Exception e) {
			}

			// wait for it to actually stop
			try {
				m_thread.join();
			} catch (Exception e) {
			}
		}
	}

	public int getBindPort() {
		return m_bindport;
	}

	/**
	 * There is one token per client IP. It is padded with spaces and cut so the key is exactly 20
	 * chars.
	 */
	public String getToken(String sIp, boolean bCreateIfNotFound) {
		UDPSpeedServerToken token = (UDPSpeedServerToken) m_tokens.get(sIp);
		if (token == null && sIp != null && bCreateIfNotFound) { // if not found then generate token for this ip
			String sNewToken = Util.makeNewId() + "                    ";
			sNewToken = sNewToken.substring(0, 20);
			token = new UDPSpeedServerToken(this, sNewToken);
			m_tokens.put(sIp, token);
		}
		return token == null ? null : token.key;
	}

	public long addUpstreamResult(String sIp, int nPackets, int nStoreAll) {
		UDPSpeedServerUpstreamResult res = new UDPSpeedServerUpstreamResult(sIp, nPackets, nStoreAll != 0);
		// Sessions are keyed by the decimal string of their id, matching the getUpstreamResult
		// lookup.
		m_upTokens.put(res.lKey + "", res);
		return res.lKey;
	}

	public UDPSpeedServerUpstreamResult getUpstreamResult(long lSessionId) {
		return (UDPSpeedServerUpstreamResult) m_upTokens.get(lSessionId + "");
	}

	public void addUpstreamPacket(String sIp, long lSessionId, int nPacketSize) {
		// add packet info - only accept packets from the ip which started the session
		UDPSpeedServerUpstreamResult res = getUpstreamResult(lSessionId);
		// Packets are counted only from the IP that began the session.
		if (res != null && res.ip.equals(sIp)) {
			int nTmsSinceStart = (int) (System.currentTimeMillis() - res.lCreation);
			// only try to store first 'nPackets', since the sender might have sent more packets
			// than he indicated and we may end up getting these late

			// save info
			synchronized (m_upTokens) {
				// get next store pos
				if (res.bStoreAll && res.nTimesPos < res.nTimes.length) {
					// The slot advances unless this packet has the same millisecond as the current
					// slot, so same-millisecond packets add their bytes to one entry.
					if (res.nTimesPos != -1 && // (not first)
							(res.nTimesPos >= res.nTimes.length || // ... and (reached last packet...
							res.nTimes[res.nTimesPos] == nTmsSinceStart)) // or packet exists at this timestamp)
						; // ... don't advance pointer
					else
						res.nTimesPos++;

					// data is valid
					if (res.nTimesPos < res.nTimes.length) {
						res.nTimes[res.nTimesPos] = nTmsSinceStart;
						res.nBytes[res.nTimesPos] += nPacketSize; // add to total bytes received at any one time
					}
				}
			}

			// set initial reception time
			if (res.lFirst == 0)
				res.lFirst = res.lCreation + nTmsSinceStart;
			// save last reception info
			res.lBytes += nPacketSize;
			res.lLast = res.lCreation + nTmsSinceStart;
			res.nReceived++;
		}
	}

	public void run() {
		try {
			while (m_bRun) {
				try {
					// create packet & receive
					final byte[] packet = new byte[64 * 1024];
					DatagramPacket dpacket = new DatagramPacket(packet, packet.length);
					m_socket.receive(dpacket);

					// hand off to client
					new UDPSpeedClient(this, dpacket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			// just to be sure... unless a restart already put a new server in place
			Boot.appLog("UDP speed test server stopped");
			// Only the thread that is still the server's current one clears the binding state.
			if (m_thread == Thread.currentThread()) {
				m_socket = null;
				m_bindport = -1;
				m_bindip = null;
				m_thread = null;
			}
		}
	}

	public void sendPacket(DatagramPacket p) throws IOException {
		// send the packet over the UDP socket, if open
		if (m_socket != null)
			m_socket.send(p);
	}
}
