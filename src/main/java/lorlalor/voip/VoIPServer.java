package lorlalor.voip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

/**
 * UDP server of the VoIP test: each packet received is handled by a VoIPClient, which keeps the
 * test sessions here.
 */
public class VoIPServer implements Runnable {
    private volatile boolean m_bRun;
    private Thread m_thread;
    private DatagramSocket m_socket;
    private Object m_serverLock = new Object();
    private Hashtable m_sessions = new Hashtable();

    private String m_bindip = null;
    private int m_bindport = -1;

    private void startServer() {
        synchronized (m_serverLock) {
            String sIp = INI.getServerAddress();
            int nPort = VoIPINI.getVoIPServerPort();
            try {
                m_socket = (sIp == null) ? new DatagramSocket(nPort) : new DatagramSocket(nPort, InetAddress.getByName(sIp));
                m_bindport = nPort;
                m_bindip = sIp;
                m_bRun = true;
                m_thread = new Thread(this, "MSS-VoIPServer");
                m_thread.start();
                Boot.appLog("VoIP server started (ip=" + m_bindip + ", port=" + m_bindport + ")");
            } catch (Exception e) {
                Boot.appLog("ERROR starting VoIP server (ip=" + sIp + ", port=" + nPort + "): " + e);
            }
        }
    }

    /**
     * Starts the server, or restarts it when its address or port changed; stops it when disabled.
     */
    public void reconfigure() {
        if (!VoIPINI.isVoIPServerEnabled()) {
            stop();
        } else {
            String sIp = INI.getServerAddress();
            if (m_thread == null || (m_bindip == null ? sIp != null : !m_bindip.equals(sIp))
                    || VoIPINI.getVoIPServerPort() != m_bindport) {
                stop();
                startServer();
            }
        }
    }

    public void stop() {
        synchronized (m_serverLock) {
            m_bRun = false;
            try { m_socket.close(); } catch (Exception e) {}
            try { m_thread.join(); } catch (Exception e) {}
        }
    }

    public void addSession(long id, int packets) {
        m_sessions.put(id, new VoIPSession(packets));
    }

    public VoIPSession getSession(long id) {
        return (VoIPSession) m_sessions.get(id);
    }

    public void send(DatagramPacket p) throws IOException {
        if (m_socket != null) {
            m_socket.send(p);
        }
    }

    public void run() {
        try {
            while (m_bRun) {
                try {
                    byte[] packet = new byte[2048];
                    DatagramPacket dpacket = new DatagramPacket(packet, packet.length);
                    m_socket.receive(dpacket);
                    new VoIPClient(dpacket, this);
                } catch (Exception e) {
                    if (m_bRun) {
                        Boot.appLog("VoIP server error: " + e);
                    }
                }
            }
        } finally {
            Boot.appLog("VoIP server stopped");
            // A restart may already have put a new server in place; its fields are left alone.
            if (m_thread == Thread.currentThread()) {
                m_socket = null;
                m_bindport = -1;
                m_bindip = null;
                m_thread = null;
            }
        }
    }
}
