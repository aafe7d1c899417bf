package lorlalor.voip;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves one TCP client of the SIP server: echoes what it reads until the client closes or is
 * killed, then leaves the server's list.
 */
public class SIPClient implements Runnable {

    private SIPServer m_server;
    private Socket m_socket;
    private long m_lLastActivity = System.currentTimeMillis();

    public SIPClient(SIPServer server, Socket socket) {
        m_server = server;
        m_socket = socket;
        new Thread(this, "MSS-SIPClient(" + socket.getInetAddress().getHostAddress() + ")").start();
    }

    /**
     * A minute after the last activity.
     */
    public long getWatchdogKillTime() {
        return m_lLastActivity + 60000L;
    }

    public void kill() {
        try { m_socket.close(); } catch (Exception e) {}
        m_server.removeClient(this);
    }

    public void run() {
        try {
            InputStream in = m_socket.getInputStream();
            OutputStream out = m_socket.getOutputStream();
            byte[] buf = new byte[65536];
            int nCount;
            while ((nCount = in.read(buf)) >= 0) {
                m_lLastActivity = System.currentTimeMillis();
                out.write(buf, 0, nCount);
                out.flush();
            }
        } catch (Exception e) {
        } finally {
            kill();
        }
    }
}
