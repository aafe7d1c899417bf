/*
 * Runs one listener on one port, TCP or UDP, that answers whatever reaches it. A UDP datagram is
 * sent straight back to its sender, while each accepted TCP connection goes to a
 * FirewallTestTCPClient that echoes it on its own thread. start() binds first and only then
 * launches the acceptor thread, whose loop runs until kill() clears m_bRun and closes the socket.
 * A deadline, pushed forward on each connection or datagram, lets doTimeout() shut the listener
 * down after the configured idle span. When the thread ends it unregisters itself from the owning
 * firewall.
 */
package lorlalor.firewall;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class FirewallTestServer implements Runnable {

	private firewall m_firewall;
	private String m_requestedIp;
	private int m_nPort;
	private boolean m_bTCP;
	private Thread m_thread;
	private boolean m_bRun;
	/**
	 * Absolute deadline in epoch milliseconds; lTimeout below is the idle span added to the
	 * current time to form it, e.g. a span of 30000 at time T gives T+30000.
	 */
	private long m_lTimeout;

	private ServerSocket m_sockTCP;
	private DatagramSocket m_sockUDP;
	private FirewallTestClientWatchdog m_watchdog;
	private long lTimeout;

	public FirewallTestServer(firewall firewall, String ip, int nPort,
			boolean bTCP, long lTimeout) {
		this.m_firewall = firewall;
		this.m_requestedIp = ip;
		this.m_nPort = nPort;
		this.m_bTCP = bTCP;
		this.lTimeout = lTimeout;
	}

	/**
	 * Closing the sockets first is what frees a thread blocked in accept() or receive(), which
	 * then throws; interrupt() alone would not. The join waits at most 2 seconds, so kill() can
	 * return while the thread is still finishing.
	 */
	public synchronized void kill() {
		if (m_thread != null) {
			m_bRun = false;

			if (m_sockTCP != null) {
				try {
					m_sockTCP.close();
				} catch (Exception e) {
				}
				Boot.appLog("FirewallTestServer port " + m_nPort
						+ " kill() tcp");
			}

			if (m_sockUDP != null) {
				try {
					m_sockUDP.close();
				} catch (Exception e) {
				}
				Boot.appLog("FirewallTestServer port " + m_nPort
						+ " kill() udp");
			}

			try {
				m_thread.interrupt();
			} catch (Exception e) {
			}

			try {
				m_thread.join(2000);
			} catch (Exception e) {
			}
			m_thread = null;
			Boot.appLog("FirewallTestServer " + (m_bTCP ? "TCP" : "UDP")
					+ " port " + m_nPort + " shut down thread");
		}
	}

	public void clientUp(FirewallTestTCPClient client) {
		if (m_watchdog != null) {
			m_watchdog.add(client);
		}
	}

	public void clientDown(FirewallTestTCPClient client) {
		if (m_watchdog != null) {
			m_watchdog.remove(client);
		}
	}

	public void reconfigure() {
	}

	public boolean start() {
		// Build acceptor thread
		if (!bind()) {
			return false;
		}

		// The deadline is set before the thread starts, so doTimeout() called right after start()
		// sees a future deadline rather than zero.
		m_watchdog = new FirewallTestClientWatchdog();
		m_bRun = true;
		m_lTimeout = System.currentTimeMillis() + lTimeout;
		m_thread = new Thread(this, "MSS-ServicesServer(" + m_requestedIp + ":"
				+ m_nPort + (m_bTCP ? "TCP" : "UDP") + ")");
		m_thread.start();
		return true;
	}

	private boolean bind() {
		String reqip = mapValidIP(m_requestedIp);
		String mainip = mapValidIP(INI.getServerAddress());
		Boot.appLog("FirewallTestServer ("
				+ hashCode()
				+ "): bind, ip="
				+ m_requestedIp
				+ ", httpip="
				+ mainip
				+ ", port="
				+ m_nPort
				+ ", tcp="
				+ m_bTCP
				+ ", to=" + lTimeout);

		// For TCP, when the firewall allows it, a throwaway wildcard socket on the port serves as
		// a probe. If opening it fails, a server already listens on any/all and bind() returns
		// true with no socket of its own, so the run loop exits at once. If the probe succeeds,
		// the finally block closes it and normal binding goes on.
		if (m_firewall.canHijackAnyAll() && m_bTCP) {
			ServerSocket server = null;
			try {
				try {
					server = new ServerSocket(m_nPort);
				} catch (Exception e) {
					Boot.appLog("FirewallTestServer ("
							+ hashCode()
							+ "): Server already on any/all of " + reqip
							+ ", port " + m_nPort
							+ ", client can use that (" + e.getMessage() + ")");
					return true;
				}
			} finally {
				try {
					server.close();
				} catch (Exception e) {
				}
			}
		}

		if (reqip != null && doBind(reqip)) {
			Boot.appLog("FirewallTestServer (" + hashCode()
					+ "): Successfully bound to requested address " + reqip
					+ ", port " + m_nPort);
			return true;
		}

		if (mainip != null && doBind(mainip)) {
			Boot.appLog("FirewallTestServer (" + hashCode()
					+ "): Successfully bound to main HTTP server address "
					+ mainip + ", port " + m_nPort);
			return true;
		}

		if (doBind(null)) {
			Boot.appLog("FirewallTestServer (" + hashCode()
					+ "): Successfully bound to server address [any/all], port "
					+ m_nPort);
			return true;
		}

		Boot.appLog("FirewallTestServer (" + hashCode()
				+ "): Failed to bind to any address (reqip=" + reqip
				+ ", httpIp=" + mainip + ")");
		return false;
	}

	private static String mapValidIP(String val) {
		if (val == null || val.equals("0.0.0.0") || val.equals("any/all")) {
			val = null;
		}
		return val;
	}

	private boolean doBind(String strAddr) {
		try {
			InetAddress addr = null;
			if (strAddr != null && !strAddr.equals("0.0.0.0")
					&& !strAddr.equals("any/all")) {
				addr = InetAddress.getByName(strAddr);
			}

			if (m_bTCP) {
				// A backlog of 500 pending connections; a null addr binds the wildcard address.
				m_sockTCP = new ServerSocket(m_nPort, 500, addr);
				return true;
			}
			else {
				m_sockUDP = new DatagramSocket(m_nPort, addr);
				return true;
			}

		} catch (Exception e) {
			Boot.appLog("FirewallTestServer ("
							+ hashCode() + "): Unable to bind to local address (" + strAddr
							+ ":" + m_nPort + " " + (m_bTCP ? "TCP" : "UDP")
							+ "): " + e);
			return false;
		}
	}

	public boolean doTimeout() {
		if (System.currentTimeMillis() > m_lTimeout) {
			kill();
			return true;
		}
		return false;
	}

	public void extendTimeout() {
		m_lTimeout = System.currentTimeMillis() + lTimeout;
	}

	private void doTCPAcceptAndDiscard() {
		Socket clientSocket = null;
		try {
			// Accept connection
			clientSocket = m_sockTCP.accept();
			// Each accepted connection resets the idle deadline.
			extendTimeout();

			// The client thread owns the socket from here and closes it itself
			new FirewallTestTCPClient(this,
					clientSocket);
		} catch (Exception e) {
			// When kill() closes the socket, accept() throws and lands here; clientSocket is then
			// still null and its close() fails silently.
			Boot.appLog("FirewallTestServer tcp port " + m_nPort
					+ " error in Firewall test: " + e);
			e.printStackTrace();
			try {
				clientSocket.close();
			} catch (Exception e1) {
			}
		}
	}

	private void doUDPAcceptAndDiscard() {
		try {
			// 65536 bytes holds any UDP payload, so no datagram is truncated.
			byte buf[] = new byte[65536];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			m_sockUDP.receive(packet);
			extendTimeout();
			// receive() filled in the sender's address and the received length, so sending the
			// same packet echoes exactly those bytes back to the sender.
			m_sockUDP.send(packet);
		} catch (Exception e) {
			Boot.appLog("FirewallTestServer udp port " + m_nPort
					+ " error in Firewall test: " + e);
		}
	}

	public void run() {
		try {
			Boot.appLog("FirewallTestServer commencing ip=" + m_requestedIp
					+ ", port=" + m_nPort + ", " + (m_bTCP ? "TCP" : "UDP"));

			// The loop also stops when no socket is held, the case where bind() deferred to an
			// existing any/all server.
			while (m_bRun && (m_bTCP ? (m_sockTCP != null) : (m_sockUDP != null))) {
				if (m_bTCP) {
					doTCPAcceptAndDiscard();
				}
				else {
					doUDPAcceptAndDiscard();
				}
			}

		} catch (Exception e) {
			// Just bail out
			Boot.appLog("FirewallTestServer error running services server ("
					+ m_requestedIp + ":" + m_nPort + (m_bTCP ? "TCP" : "UDP")
					+ "): " + e);
			e.printStackTrace();
		} finally {
			// Runs on every exit, normal or by exception, so the owning firewall always drops this
			// server.
			m_thread = null;
			m_firewall.removeServer(this);
			Boot.appLog("FirewallTestServer completed ip=" + m_requestedIp
					+ ", port=" + m_nPort + ", " + (m_bTCP ? "TCP" : "UDP"));
		}
	}
}
