package lorlalor.route;

import com.visualware.util.U;
import comx.visualware.win32.Win32;

import java.net.Socket;
import java.util.Date;
import java.util.Vector;

/******************************************************************
* A simple pool of worker threads, each with its own queue of
* requests. When the queues keep reaching their limit, the number
* of selectable threads is raised.
*******************************************************************/
public class ThreadPool implements Runnable {

    private Vector m_reqs = new Vector();           // queue of pending requests
    public boolean isRunning = false;               // thread running?
    private int m_thnum = 0;                        // thread number
    private static int m_numThreads = 10;           // maximum number of selectable threads
    private static int m_maxQueue = 5;              // maximum size of queue per thread
    private static int m_maxQHit = 0;               // number of times max queue size was breached
    private static int m_maxThreads = 50;           // maximum number of threads to create
    private static Thread m_watchdog;
    private static ThreadPool[] m_thread = null;
    private static int m_curThread = 0;             // rotating thread counter
    private static int lastNextAvailable = -1;

    private static boolean bGlobalRunning = true;   // all threads running?
    private static Lock m_wlock = new Lock();       // wait for watchdog lock
    private static Lock m_tlock = new Lock();       // exclusive access to set
    private Lock m_qlock = new Lock();              // wakes the worker when a request is queued
    private static int m_maxload = 0;               // maximum queue size
    private static int m_maxloadthread = 0;         // the identity of the thread with the maximum size
    private static String m_tag;

    public ThreadPool() {};

    private ThreadPool(int thnum) {
        m_thnum = thnum;
    }

    /**
     * Connect time only: the timer stops once the socket is open, so ms is the time to establish
     * the connection and no data is exchanged.
     */
    private String doTcpPort(PingRequest request) {
        String sResult;
        try {
            long stime = System.currentTimeMillis();
            Socket tcp = new Socket(request.getIP(), request.getPort());
            tcp.setSoTimeout(request.getTimeout());
            long etime = System.currentTimeMillis();
            tcp.close();
            sResult = "id="+request.getID()+",ip="+request.getIP()+",res=0,ms="+(etime - stime);
        } catch (Exception e) {
            // Any failure to connect, whether refused, unreachable or unresolved, is reported with
            // the same fixed result code instead of ms.
            sResult = "id="+request.getID()+",ip="+request.getIP()+",res=11011";
        }
        return sResult;
    }

    /**
     * Every tenth queue-limit hit adds five more selectable threads, up to m_maxThreads; a limit
     * of 0 means no ceiling. For example, with 10 threads and a limit of 50, growth stops after
     * eight rounds.
     */
    private static void hitMaxQ() {
        synchronized(m_tlock) {
            m_maxQHit++;
            // The counter is only reset when growth happens, so once at the ceiling it keeps
            // counting past 10 and never triggers again.
            if(m_maxQHit == 10 && (m_numThreads < m_maxThreads || m_maxThreads == 0)) {
                // incrementally change max threads
                m_maxQHit = 0;
                setNumThreads(m_numThreads + 5);
            }
        }
    }

    public static void OUT(String msg) {
        System.out.println((new Date().toGMTString()) + ":RTA:(" + Thread.currentThread().getName() + ") " + msg);
    }

    /**
     * A maxQueue of 0 turns off queue-limit growth, and maxThreads becomes the fixed thread count.
     * Otherwise the pool starts at 10 threads and may grow to maxThreads.
     */
    public static void init(int maxQueue, int maxThreads, String tag) {
        m_maxQueue = maxQueue;
        if (m_maxQueue == 0)
            m_numThreads = maxThreads;
        else
        {
            m_maxThreads = maxThreads;
            m_numThreads = 10;
        }
        m_tag = tag;

        OUT("ThreadPool.init() using qLimit=" + m_maxQueue + " threads=" + m_numThreads + " tLimit=" + m_maxThreads);
        // Slots are filled lazily by send(); a null entry means that worker has not been created
        // yet.
        m_thread = new ThreadPool[ m_numThreads ];

        // start up the watchdog
        m_watchdog = new Thread(new ThreadPool(), "ThreadPool-"+m_tag+"-Watchdog");
        m_watchdog.setDaemon(true);
        m_watchdog.start();
    }

    /**
     * Picks the first slot that is unused or idle, skipping the slot picked last time so that two
     * sends in a row land on different workers. Returns -1 when all are busy.
     */
    private static int nextAvailable() {
        int index = -1;
        for (int p=0; p < m_numThreads; p++) {
            if ((m_thread[p] == null) ||
                ((m_thread[p].isRunning == false) && (lastNextAvailable != p))) {
                index = p;
                lastNextAvailable = index;
                break;
            }
        }
        return index;
    }

    /**
     * Removes the oldest request, or returns null when the queue is empty. If this thread holds
     * the recorded maximum load, that figure drops with the dequeue.
     */
    private synchronized Object nextRequest() {
        if(m_reqs.elements().hasMoreElements()) {
            // setMaxLoad keeps these figures under the class lock, so the drop takes it too.
            synchronized(ThreadPool.class) {
                if(m_maxloadthread == m_thnum)
                    m_maxload--;
            }
            Object req =  m_reqs.elements().nextElement();
            m_reqs.removeElement(req);
            return req;
        }
        else
            return(null);
    }

    /**
     * Adds a request and starts this worker's thread on first use; later requests only wake it.
     * The isRunning check and the start happen under this object's lock, so one worker never gets
     * two threads.
     */
    private synchronized void queue(Object req) {
        m_reqs.addElement(req);
        int reqSize = m_reqs.size();
        setMaxLoad(reqSize, m_thnum);

        // Each enqueue at or above the limit counts as one hit toward growing the pool.
        if(m_maxQueue != 0 && reqSize >= m_maxQueue)
            hitMaxQ();

        if (!isRunning) {
            isRunning = true;
            String name = m_tag + "ThreadPool-" + m_thnum;
            (new Thread(this, name)).start();
        }
        else {
            synchronized(m_qlock) {
                m_qlock.notify();
            }
        }
    }

    private void trun() {
        Object req;
        PingRequest request = null;
        PingReply reply = null;
        String sPR = null;       // for responding
        // Workers exit only on shutdown(); an empty queue makes them wait up to one second and
        // poll again.
        while(bGlobalRunning) {
            req = nextRequest();
            if (req != null) {
                if (req instanceof PingRequest) {
                    request = (PingRequest) req;
                    // The send time is stamped on the request and copied to the reply, so the
                    // parent can match the two.
                    request.m_lSentTime = System.currentTimeMillis();
                    // protocol 3 is a TCP port probe
                    if(request.getProtocol() == 3)
                        sPR = doTcpPort(request);
                    else
                        sPR = Win32.ping(request.makeAddress(), request.getTTL(),
                                         request.getTimeout(), request.getData(),
                                         (int) request.getID(),
                                         request.getProtocol(), request.getPort());
                    reply = new PingReply(sPR);
                    reply.setRequest(request);
                    reply.m_lSentTime = request.m_lSentTime;
                    request.notifyParent(reply);
                }
                else if (req instanceof String) {
                    // a String re-sends the last reply to its request's parent
                    request.notifyParent(reply);
                }
            }
            else {
                synchronized(m_qlock) {
                    // The timed wait also covers a notify that arrives before this thread starts
                    // waiting.
                    U.wait(m_qlock, 1000);
                }
            }
        } // top-level while loop
    }

    /**
     * Every 60 seconds, logs each worker's queue from a copy taken under m_tlock, so the log loop
     * does not walk a list that is changing.
     */
    private static void wrun() {
        Object req = null;
        Vector vec = null;

        while(bGlobalRunning) {
            synchronized(m_wlock) {
                U.wait(m_wlock, 60000);
            }
            OUT("ThreadPool.wrun() threads=" + (m_thread == null ? "empty" : "" + m_thread.length) + "");
            for (int i = 0; i < m_thread.length; i++) {
                synchronized(m_tlock) {
                    // slots are filled lazily, so an unused one has no queue yet
                    vec = (m_thread[i] == null) ? new Vector() : (Vector) m_thread[i].m_reqs.clone();
                }
                OUT("ThreadPool.wrun()-" +  i +  " req=" + (vec == null ? "empty" : "" + vec.size() + ""));
                for (int j = 0; j < vec.size(); j++) {
                    req = vec.elementAt(j);
                    if (req instanceof PingRequest) {
                        OUT("ThreadPool.wrun()-" + i  + " req=" + req.toString() + "");
                    }
                }
            }
        }
    }

    /**
     * One run() serves both roles: the watchdog thread runs the monitor, and every other thread
     * runs the worker loop.
     */
    public void run() {
        if (Thread.currentThread() == m_watchdog) {
            try {
                wrun();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            m_watchdog = null;
        }
        else {
            try {
                trun();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        isRunning = false;
    }

    /**
     * When no worker is idle, requests round-robin over the selectable slots. The choice and the
     * enqueue share m_tlock so two senders do not claim the same slot.
     */
    public void send(Object req) {
        int available;

        synchronized(m_tlock) {
            available = nextAvailable();
            if(available == -1) {
                m_curThread++;
                if(m_curThread >= m_numThreads)
                    m_curThread = 0;
                available = m_curThread;
            }
            send(req, available);
        }
    }

    private static void send(Object req, int available) {
        // After the ceiling drops, m_numThreads can be below the array length but not above it, so
        // this guards the index.
        if (available < m_thread.length) {
            if (m_thread[available] == null) {
                m_thread[available] = new ThreadPool(available);
            }
            m_thread[available].queue(req);
        }
        else {
            OUT("ThreadPool.send *** " + available + " greater than " + m_thread.length);
        }
    }

    /**
     * Tracks the longest queue and which worker owns it. The owner's own updates always overwrite
     * the figure, so it can go down as well as up.
     */
    private static synchronized void setMaxLoad(int threadqSize, int threadNum) {
        if((threadqSize > m_maxload) ||(threadNum == m_maxloadthread)) {
            m_maxload = threadqSize;
            m_maxloadthread = threadNum;
        }
    }

    /**
     * Growing copies all existing workers, those above a lowered ceiling too, into an array at
     * least as large. Shrinking only lowers the selectable count, so workers above it keep their
     * threads and queues. A value of 0 changes nothing. It holds m_tlock, as send does, so a
     * worker created meanwhile is not lost with the old array.
     */
    public static void setNumThreads(int max) {
        synchronized(m_tlock) {
            if(m_numThreads < max) {
                ThreadPool pool[] = new ThreadPool[Math.max(max, m_thread.length)];
                for(int i = 0; i < m_thread.length; i++)
                    pool[i] = m_thread[i];
                m_thread = pool;
                m_numThreads = max;
                OUT("ThreadPool.setNumThreads increasing ceiling threads=" + m_numThreads);
            }
            else if((m_numThreads > max) && (max != 0)) {
                m_numThreads = max;
                OUT("ThreadPool.setNumThreads resetting ceiling threads=" + m_numThreads);
            }
        }
    }

    public static void shutdown() {
        OUT("ThreadPool.run() shutdown called");
        bGlobalRunning = false;
    }

};
