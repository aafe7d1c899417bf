/*
 * Runs a TCP listener and a once-a-minute client watchdog as two threads that share this Runnable.
 * start() launches both only when the SIP server setting is enabled. stop() clears m_bRun, closes
 * the socket and waits for each thread to null its own field in a finally block. Each accepted
 * connection becomes a SIPClient held in m_clients, which the watchdog scans for clients past
 * their kill time.
 */
package lorlalor.voip;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class SIPServer implements Runnable {

    private Thread m_serverThread;
    private Thread m_watchdogThread;

    private ServerSocket m_socket;
    private boolean m_bRun;
    private Vector m_clients = new Vector();
    private String m_bindip;
    private int m_bindport;


    //
    // START/STOP METHODS
    //
    public synchronized void start() {
        if (m_serverThread != null) {
            stop();
        }
        if (VoIPINI.isSIPServerEnabled()) {
            // Set before the threads start so that neither loop ends on its first check.
            m_bRun = true;
            m_serverThread = new Thread(this, "MSS-RTSPServer");
            m_watchdogThread = new Thread(this, "MSS-RTSPServerWatchdog");
            m_serverThread.start();
            m_watchdogThread.start();
        }
    }


    public synchronized void stop() {
        m_bRun = false;

        // Closing the socket makes the blocked accept() throw, which ends the accept loop, and the
        // interrupt cuts the watchdog's sleep short. Each call is wrapped so that a null field, as
        // before any start, does not abort the shutdown.
        try { m_socket.close(); } catch (Exception e) {}
        try { m_watchdogThread.interrupt(); } catch (Exception e) {}

        // Polls every 100 ms, for at most 5 seconds, until both threads have cleared their fields;
        // any thread still set after that is stopped outright here.
        long timeout = System.currentTimeMillis() + 5000L;   // 5 seconds max
        while ((m_serverThread != null || m_watchdogThread != null) && System.currentTimeMillis() < timeout) {
            try { Thread.sleep(100L); } catch (Exception e) {}
        }

        if (m_serverThread != null) {
            try { m_serverThread.stop(); } catch (Exception e) {}
            m_serverThread = null;
        }
        if (m_watchdogThread != null) {
            try { m_watchdogThread.stop(); } catch (Exception e) {}
            m_watchdogThread = null;
        }
    }

    
    public int getBindPort() {
    	return m_bindport;
    }
    
    public void reconfigure() {
    	// E.g. a server bound to 5060 with the setting now 5061, or an enabled setting while no
    	// accept thread is alive, causes a stop and a fresh start.
    	if (m_bindport != VoIPINI.getSIPServerPort() || (m_serverThread!=null) != VoIPINI.isSIPServerEnabled()) {
    		stop();
    		start();
    	}
    }

    //
    // RUN METHODS
    //
    public void run() {
        Thread thread = Thread.currentThread();
        // The role comes from comparing the current thread with the two stored threads.
        if (thread == m_serverThread) {
            runServerThread();
        } else if (thread == m_watchdogThread) {
            runWatchdogThread();
        }
    }

    private void runServerThread() {
        
    	try {
            // The port is read here rather than in start(), so getBindPort and reconfigure see the
            // last port this thread read. A null address or "any/all" binds all local interfaces.
            m_bindport = VoIPINI.getSIPServerPort();
            m_bindip = INI.getServerAddress();
            m_bindip = (m_bindip==null ? "any/all" : m_bindip);
    		if ("any/all".equals(m_bindip)) {
       			m_socket = new ServerSocket(m_bindport, 5);
    		} else {
    			m_socket = new ServerSocket(m_bindport, 5, InetAddress.getByName(m_bindip));
    		}

            Boot.appLog("Video RTSP Server started successfully (ip="+m_bindip+", port="+m_bindport+")");

            while (m_bRun) {
                Socket c = m_socket.accept();
                SIPClient sc = new SIPClient(this, c);
                m_clients.addElement(sc);
            }
    	} catch (Exception e) {
            Boot.appLog("ERROR starting Video RTSP Server (ip="+m_bindip+", port="+m_bindport+")");
    		e.printStackTrace();
    	} finally {
            m_serverThread = null;
    	}
    }

    public void removeClient(SIPClient sc) {
        m_clients.removeElement(sc);
    }

    
    private void runWatchdogThread() {
        try {
            while (m_bRun) {
                try {
                    // Calculate the next 60-second mark
                    long timeTest = System.currentTimeMillis() + 60000L;
                    // E.g. at 125,000 ms the sum 185,000 rounds down to 180,000; at exactly
                    // 120,000 ms the target is a full minute later, at 180,000.
                    timeTest = timeTest - (timeTest % 60000L);  // Rounds down to a whole minute
    
                    // Sleep until that 60-second mark, looping in case the sleep ends early
                    while (System.currentTimeMillis() < timeTest && m_bRun) {
                        // Each sleep lasts at least 5 seconds, so the scan can start up to 5
                        // seconds after the mark.
                        try { Thread.sleep(Math.max(5000L, timeTest-System.currentTimeMillis())); } catch (Exception e) { }
                    }
    
                    // Cycle through all existing Clients, forcing their disconnection, if necessary
                    if (m_bRun) {
                        doClientsWatchdog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            m_watchdogThread = null;
        }
    }

    
    private void doClientsWatchdog() {
        for (Enumeration e = m_clients.elements(); e.hasMoreElements(); ) {
            SIPClient client = (SIPClient)e.nextElement();
            // The client is killed but not removed from m_clients here.
            if (client.getWatchdogKillTime() < System.currentTimeMillis()) {
                Boot.appLog("voip sipserver WATCHDOG: kill client " +client);
                client.kill();
            }
        }
    }

    
}
