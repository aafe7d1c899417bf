package lorlalor.speed;

import com.visualware.util.U;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import myspeedserver.server.Boot;
import myspeedserver.server.ClientAssassin;
import myspeedserver.server.DnsPrefetch;
import myspeedserver.server.IPoke;
import myspeedserver.server.Time;
import myspeedserver.server.stats;

/**
 * Socket client instance to allow socket downloading. The constructor starts a
 * daemon thread which writes the client's IP address followed by random data until
 * the time or size limit is reached.
 */
public class DownloadClient implements Runnable, IPoke
    {
    /**
     * One shared 64 KB random block is written over and over; no client alters it, so every thread
     * can reuse it without copying.
     */
    private static byte[] g_data = U.makeRandom(64 * 1024);

    /**
     * Maximum duration of a download in milliseconds. 2 mins.
     */
    public static final int TIMEOUT = 2 * 60 * 1000;
    private boolean m_bRunning = true; // true for thread constructor flag
    private Socket m_socket; // the socket to the client
    /**
     * Refreshed on every time() call, so a blocked write stops it moving and poke() sees the
     * thread as idle.
     */
    private long m_activity; // last activity time
    private Object m_alock = new Object(); // synch activity time

    /**
     * DownloadClient constructor. Starts a daemon thread to service the socket.
     * @param socket the socket to write to the client
     */
    public DownloadClient(Socket socket)
        {
        // store the socket to write your stuff to
        m_socket = socket;

        // start this client
        Thread thread = new Thread(this, "MSS-DownloadClient");
        // A daemon, so a blocked download never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        }

    /**
     * Gets the thread information for the thread running this object. Used mostly for
     * debugging purposes of the server. Do not do anything dangerous here.
     * @return the thread information (IP address)
     */
    public String getThreadInformation()
        {
        // return thread info
        return "ip=" + m_socket.getInetAddress().getHostAddress();
        }

    /**
     * Determines if this thread has been inactive for too long or not.
     * @return true if the thread due to be harvested, else false
     */
    public boolean poke()
        {
        // are we running ?
        if(m_bRunning)
            {
            // init
            long idle = 0;

            // we need thread sync here
            synchronized(m_alock)
                {
                // determine how long we were idle for
                idle = (m_activity != 0) ? Time.time() - m_activity : 0;
                }

            // if we have been idle for over a minute then die
            if(idle > 60000)
                {
                // clear running flag
                m_bRunning = false;

                // shutdown our client m_socket
                try
                    {
                    // close the socket (will be signalled)
                    m_socket.close();
                    }
                catch(Exception e)
                    {}

                // we will be harvested
                return true;
                }
            }

        // no, don't harvest
        return false;
        }

    /**
     * DownloadClient thread run method.
     * 
     */
    public void run()
        {
        // stats
        long startMillis = time();
        // Payload bytes only; the length byte and address written ahead of it are not included.
        long bytes = 0;

        // decide who it is
        String who = null;

        // don't let any old exception out
        try
            {
            // register amd became an active download
            ClientAssassin.add(this);
            // Every block is also added to the global byte count before it is written, so that
            // count can run ahead of what the client received by up to one block.
            Boot.getUDB().newDownloadStarted();

            // the stream we write to
            DataOutputStream out = new DataOutputStream(m_socket.getOutputStream());

            // who are you your host name is
            InetAddress inetaddr = m_socket.getInetAddress();
            who = inetaddr.getHostAddress();
            // Looked up before any test data is written, so the lookup overlaps the download.
            DnsPrefetch.go(who);
            long start = time();

            // write this out first, the IP addr
            byte[] ip = inetaddr.getAddress();
            // Counted up front: one length byte plus the raw address, 4 bytes for IPv4 and 16 for
            // IPv6, so the client can tell where the payload starts.
            Boot.getUDB().addDownloadBytes(ip.length + 1);
            out.writeByte(ip.length);
            out.write(ip);

            // write out some bytes
            while(time() - start < TIMEOUT && bytes < SpeedINI.getMaxTransferMB() * 1024L * 1024L)
                {
                // update global stats
                Boot.getUDB().addDownloadBytes(g_data.length);

                // write to stream
                out.write(g_data);

                // get total bytes
                bytes += g_data.length;
                }
            }
        catch(Exception e)
            {}
        finally
            {
            // id no longer active
            ClientAssassin.remove(this);

            // close the socket to play safe
            try
                {
                // Closed on every exit path. When poke() has already closed the socket, closing it
                // again is harmless.
                m_socket.close();
                }
            catch(Exception e)
                {}
            }

        // finished
        long endMillis = time();

        // update global runtime statistics (thread will be about die)
        if(m_bRunning)
            {
            // count stats
            synchronized(stats.class)
                {
                // Skipped when poke() cleared m_bRunning, so downloads ended for idleness never
                // reach these totals.
                stats.nDownloadClients++;
                stats.lDownloadBytes += bytes;
                stats.lDownloadMillis += endMillis - startMillis;
                }
            }

        // write log
        if(bytes > 0)
            {
            // by download stats
        	Boot.appLog("Speed-download (" + (who == null ? "null" : who) + ") bytes=" + bytes + " in "
                    + (endMillis - startMillis) + "");
            }
        }

    /**
     * Gets the current run time and updates the activity time.
     * @return the current time in milliseconds
     */
    private long time()
        {
        // need thread sync
        synchronized(m_alock)
            {
            // get current time
            m_activity = Time.time();

            // return the milliseconds time
            return m_activity;
            }
        }
    }
