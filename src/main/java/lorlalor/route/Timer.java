package lorlalor.route;

/**
 * Calls the parent's timerExpired on a separate thread every m_millis until kill(), so a slow
 * callback does not delay the timing loop.
 */
public class Timer implements Runnable {
    private volatile boolean m_bRunning = true;
    private boolean m_bCallParent;
    private volatile int nInCallback;

    private Thread m_thread;
    private ITimer m_parent;
    private long m_millis;

    public Timer(ITimer parent, long millis) {
        this(parent, millis, null);
    }

    public Timer(ITimer parent, long millis, String name) {
        m_parent = parent;
        m_millis = millis;

        m_thread = new Thread(this, name != null ? name : "Timer for " + m_parent);
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /**
     * Clears the running flag and wakes the timing loop so it exits without waiting out the
     * interval.
     */
    public synchronized void kill() {
        m_bRunning = false;
        if (m_thread != null) {
            m_thread = null;
            notify();
        }
        m_parent = null;
    }

    public void run() {
        // The first thread to enter run() becomes the timing loop; every later entry is a callback
        // thread.
        if (!m_bCallParent) {
            m_bCallParent = true;

            while (m_bRunning) {
                // With millis of 0 or less the loop does not wait between callbacks.
                if (m_millis > 0) {
                    try {
                        synchronized(this) {
                            wait(m_millis);
                        }
                    } catch (Exception e) {}
                }

                if (m_bRunning) {
                    // A new callback starts only when none is in progress, so ticks that fall
                    // during a callback are dropped rather than queued. It is counted before its
                    // thread starts, so the next pass cannot start a second one.
                    if (nInCallback == 0) {
                        nInCallback++;
                        new Thread(this, "Timer callback").start();
                    }
                }
            }
        } else {
            try {
                m_parent.timerExpired(this);
            } catch (Exception e) {}
            nInCallback--;
        }
    }
}
