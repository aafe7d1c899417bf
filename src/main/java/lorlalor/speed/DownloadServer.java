package lorlalor.speed;

import com.visualware.util.U;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

/**
 * Performance TCP Download Server listens for incoming connections. When a
 * connection is established an instance of <code>DownloadClient</code> is started to
 * service the socket.
 */
public class DownloadServer implements Runnable
    {
    /**
     * Server thread flag for <code>run</code> method.
     */
    private boolean m_bRun = false;
    private ServerSocket m_socket; // the listening server socket
    private int m_bindport; // bind port
    private int m_configport; // configured port, which a port in use moves m_bindport away from
    private String m_bindip; // bind ip address

    /**
     * Cleared by run() when the thread ends. isRunning() relies on that.
     */
    private Thread m_thread;

    /**
     * Gets the bind port this class is listening onto.
     * @return the actual bound port number
     */
    public int getBindPort()
        {
        // the port number our server is bound onto
        return m_bindport;
        }

    /**
     * "Running" means the server thread has not yet cleared m_thread in its finally block. A
     * thread that has stopped accepting but not yet exited still counts as running.
     */
    private boolean isRunning()
        {
        if(m_thread != null)
            {
            return true;
            }

        return false;
        }

    /**
     * Starts the server if enabled
     */
    public void start()
        {
        // enabled
        if(SpeedINI.isSocketServerEnabled())
            {
            // stop
            stop();

            // enable running
            m_bRun = true;

            // start instance of server thread
            m_thread = new Thread(this, "MSS-DownloadServer");
            // start() calls stop() first, so calling it again replaces any earlier thread and
            // socket instead of adding a second server.
            m_thread.start();
            }
        }

    /**
     * Stops the server thread and closes the server socket.
     */
    public void stop()
        {
        // clear sig
        m_bRun = false;

        // trigger and close socket
        try
            {
            // Closing the listening socket makes a blocked accept() throw, which lets the loop
            // recheck m_bRun. A null socket just lands in the catch.
            m_socket.close();
            }
        catch(Exception e)
            {}

        // clear socket
        m_socket = null;

        // wait for stop
        U.wait(m_thread, 500);

        // see if running
        if(m_thread != null)
            {
            // After the 500 ms wait, a thread that has not cleared m_thread is forced to stop.
            try
                {
                // stop thread
                m_thread.stop();
                }
            catch(Throwable e)
                {}
            }
        }

    /**
     * Reconfigures the server to listen for incoming connections. When a connection is
     * established an <code>DownloadClient</code> instance is used to service the conversation.
     */
    public void reconfigure()
        {
        // init
        String sip = INI.getServerAddress();
        // Normalised to the same "any/all" sentinel that run() stores, so the equals check below
        // can compare the two.
        sip = sip == null ? "any/all" : sip;
        int port = SpeedINI.getSocketServerDownloadPort();

        // should we be stopped
        if(isRunning() && !SpeedINI.isSocketServerEnabled())
            {
            // These three branches cover only a change of state or address. When the server is not
            // running and stays disabled, nothing happens.
            stop();
            }
        // should we be started
        else if(!isRunning() && SpeedINI.isSocketServerEnabled())
            {
            start();
            }
        // an ip and port change has happened
        else if(isRunning() && (!sip.equals(m_bindip) || port != m_configport))
            {
            // stop
            stop();

            // start
            start();
            }
        }

    /**
     * Performance TCP Download Server thread method.
     * 
     */
    public void run()
        {
        // prevent old ex
        try
            {
            // get bind port
            m_bindport = SpeedINI.getSocketServerDownloadPort();
            m_configport = m_bindport;
            // The bind address is stored in the same normalised form that reconfigure() compares
            // against.
            m_bindip = INI.getServerAddress();
            m_bindip = m_bindip == null ? "any/all" : m_bindip;
            int retries = 0;

            // go
            if(m_bindport > 0)
                {
                // until it has been started
                while(m_socket == null)
                    {
                    // try-catch port in use
                    try
                        {
                        // Retried on another port only for BindException. Any other failure falls
                        // through to the outer catch and ends the thread.
                        Boot.appLog("Attempting to start download server (ip=" + m_bindip + ", port=" + m_bindport
                                + ")...");

                        // start server on the bind port
                        if("any/all".equals(m_bindip))
                            {
                            // The backlog is 5, so further pending connections past that may be
                            // refused while accept() is busy.
                            m_socket = new ServerSocket(m_bindport, 5);
                            }
                        else
                            {
                            m_socket = new ServerSocket(m_bindport, 5, InetAddress.getByName(m_bindip));
                            }
                        }
                    catch(BindException e)
                        {
                        // clear socket
                        m_socket = null;

                        // need another port
                        if(++m_bindport >= 65535)
                            {
                            // Wraps back to a low port once the search passes 65534. Combined with
                            // the retry cap, at most 101 ports are tried.
                            m_bindport = 32; // don't care
                            }

                        // don't keep doing it
                        if(++retries > 100)
                            {
                            Boot.appLog("TCP Download server port in use, not retrying (ip=" + m_bindip + ", port="
                                    + m_bindport + ")...");
                            // The loop is left with m_socket still null, which sends control to
                            // the "no port is available" branch.
                            break;
                            }
                        else
                            {
                            Boot.appLog("TCP Download server port in use, trying another...");
                            }
                        }
                    }

                // outcome
                if(m_socket != null)
                    {
                    // msg ok
                    Boot.appLog("TCP Download Server started successfully (ip=" + m_bindip + ", port=" + m_bindport + ")");

                    // go
                    while(m_bRun)
                        {
                        // don't let any old exception throw
                        try
                            {
                            // listen for connections
                            new DownloadClient(m_socket.accept());
                            }
                        catch(Throwable t)
                            {
                            // not the close from stop(): log it, and pause so a lasting failure
                            // does not spin
                            if(m_bRun)
                                {
                                Boot.appLog("TCP Download Server accept error: " + t);
                                U.wait(this, 100);
                                }
                            }
                        }
                    }
                else
                    // not possible to bind to a port
                    {
                    // With no port bound, the thread ends and its finally block clears m_thread,
                    // so isRunning() becomes false.
                    Boot.appLog("TCP Download Server could not start as no port is available");
                    }
                }
            }
        catch(Throwable e)
            {
            // clear socket
            m_socket = null;

            // error msg
            Boot.appLog("TCP Download Server error: " + e);
            }
        finally
            {
            // finished, unless a restart already stored the next thread
            if(m_thread == Thread.currentThread())
                {
                m_thread = null;
                }
            // Always logged, whether the thread ended normally, failed to bind or hit an error.
            Boot.appLog("TCP Download Server stopped");
            }
        }
    }
