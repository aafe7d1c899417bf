package lorlalor.firewall;

import java.util.Vector;

import lorlalor.route.ITimer;
import lorlalor.route.Timer;

/**
 * Pokes the TCP clients of a firewall test server about once a second, so a client silent past
 * its timeout is killed. Its timer runs only while it has clients.
 */
public class FirewallTestClientWatchdog implements ITimer {

	private Vector m_clients = new Vector();
	private Timer m_timer;

	public synchronized void add(FirewallTestTCPClient client) {
		m_clients.addElement(client);
		if (m_timer == null) {
			m_timer = new Timer(this, 1000, "MSS-FirewallTestClientWatchdog");
		}
	}

	public synchronized void remove(FirewallTestTCPClient client) {
		m_clients.removeElement(client);
		if (m_clients.isEmpty() && m_timer != null) {
			m_timer.kill();
			m_timer = null;
		}
	}

	public void timerExpired(Timer timer) {
		Object[] clients = m_clients.toArray();
		for (int i = 0; i < clients.length; i++) {
			((FirewallTestTCPClient) clients[i]).poke();
		}
	}
}
