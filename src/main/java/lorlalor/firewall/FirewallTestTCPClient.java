/*
 * Echoes everything read from one accepted TCP connection back to its sender, on a thread of its
 * own that the constructor starts after registering with the server's watchdog. Each read pushes a
 * deadline 10 seconds ahead, and poke() kills the client once that deadline passes. When the
 * thread exits, it closes the socket and unregisters from the server.
 */
package lorlalor.firewall;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import myspeedserver.server.Boot;

public class FirewallTestTCPClient implements Runnable {

	/**
	 * Absolute deadline in epoch milliseconds, set to 10000 ms past creation and past each
	 * successful read.
	 */
	private long m_lTimeout;
	private Thread m_thread;
	private volatile boolean m_bRun;
	private FirewallTestServer m_server;
	private Socket m_socket;

	public FirewallTestTCPClient(FirewallTestServer srv, Socket clientSocket) {
		this.m_server = srv;
		this.m_socket = clientSocket;
		srv.clientUp(this);

		m_bRun = true;
		m_lTimeout = System.currentTimeMillis() + 10000;
		m_thread = (new Thread(this, "MSS-FirewallTestClient("
				+ m_socket.getInetAddress().getHostAddress() + ")"));
		m_thread.start();
	}

	public void poke() {
		if (System.currentTimeMillis() > m_lTimeout) {
			kill();
		}
	}

	public void kill() {
		m_bRun = false;
		// interrupt() does not unblock a socket read, but the 2 second SO_TIMEOUT makes read()
		// return to the loop, which then sees m_bRun cleared and ends.
		m_thread.interrupt();
		try {
			m_thread.join(2000);
		} catch (Exception e) {
		}
		m_server.clientDown(this);
	}

	public void run() {
		InputStream in = null;
		OutputStream out = null;
		long lTimestamp = System.currentTimeMillis();

		// The tag comes from the low 8 bits of hashCode() in hex, e.g. 0x1A2B gives "FTC(2b) | ".
		String prefix = "FTC(" + Integer.toString((hashCode() & 0xFF), 16)
				+ ") | ";
		Boot.appLog(prefix + (System.currentTimeMillis() - lTimestamp)
				+ " | newclient");

		try {
			// A linger of 2 seconds makes close() wait up to that long for unsent echo data.
			m_socket.setSoLinger(true, 2);
			// A read timeout only wakes the loop to check m_bRun; idleness is poke()'s to judge.
			m_socket.setSoTimeout(2000);

			in = m_socket.getInputStream();
			out = m_socket.getOutputStream();

			byte[] buf = new byte[65536];
			int nCount = 0;

			while (m_bRun) {
				try {
					// A negative count means the peer closed its side, which ends the loop.
					if ((nCount = in.read(buf)) < 0) {
						break;
					}
				} catch (SocketTimeoutException e) {
					continue;
				}
				m_lTimeout = System.currentTimeMillis() + 10000;
				out.write(buf, 0, nCount);
				out.flush();
			}
		} catch (Exception e) {
			// SocketExceptions, such as a reset or a socket closed under the read, end the client
			// without a log entry.
			if (!(e instanceof SocketException)) {
				Boot.appLog(prefix + (System.currentTimeMillis() - lTimestamp)
						+ " | err=" + e);
			}
		} finally {
			try {
				m_socket.close();
			} catch (Exception e) {
			}

			try {
				in.close();
			} catch (Exception e) {
			}

			try {
				out.close();
			} catch (Exception e) {
			}

			Boot.appLog(prefix + (System.currentTimeMillis() - lTimestamp)
					+ " | closeclient(socket=" + m_socket + ",in=" + in
					+ ",out=" + out + ")");
			m_server.clientDown(this);
		}
	}
}
