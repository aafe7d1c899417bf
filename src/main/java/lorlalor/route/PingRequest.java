/*
 * Describes one outgoing ping: destination, TTL, payload size, timeout, protocol, type of service
 * and don't-fragment flag, plus a numeric id and the TraceRoute that receives the reply.
 * Construction takes an id from a class-wide counter and builds the payload text, clamping the
 * size as it does so. The make* methods turn these settings into byte buffers and an address
 * value, and notifyParent hands a PingReply back to the owning TraceRoute.
 */
package lorlalor.route;

import java.util.Date;

/**
 * Holds the data of a single 'ping' request, with some utility methods.
 */
public class PingRequest
{
    /**
     * Holds the next id to hand out. It starts at 1 and each construction takes one, though setID
     * can later override a request's id.
     */
    private static long g_nextId = 1L;
    private String m_dest;
    private int m_ttl;
    private int m_size;
    private int m_timeout;
    private int m_tos;
    private String m_data;
    private boolean m_df;
    private int m_prot;
    private int m_port;
    private long m_id;
    private TraceRoute m_tr;

	public long m_lSentTime;

    public PingRequest(TraceRoute tr, String dest, int ttl, int size, int timeout)
    {
        // Defaults the protocol to 2, which protocolToString reports as icmp.
        this(tr, dest, ttl, size, timeout, 2);
    }

    public PingRequest(TraceRoute tr, String dest, int ttl, int size, int timeout, int prot)
    {
        m_data = "";
        m_id = g_nextId++;
        m_tr = tr;
        m_dest = dest;
        m_ttl = ttl;
        m_size = size;
        m_timeout = timeout;
        m_prot = prot;
        // Must run after m_size is set, since makeData clamps m_size and builds the payload from
        // it.
        m_data = makeData();
    }

    public static void OUT(String s)
    {
        System.out.println((new Date()).toGMTString() + ":RTA:(" + Thread.currentThread().getName() + ") " + s);
    }

    public void setTraceRoute(TraceRoute tr)
    {
        m_tr = tr;
    }

    public TraceRoute getParent()
    {
        return m_tr;
    }

    public String getData()
    {
        return m_data;
    }

    public long getID()
    {
        return m_id;
    }

    public String getIP()
    {
        return m_dest;
    }

    public int getPort()
    {
        return m_port;
    }

    public TraceRoute getTraceRoute()
    {
        return m_tr;
    }

    public int getProtocol()
    {
        return m_prot;
    }

    public int getSize()
    {
        return m_size;
    }

    public int getTimeout()
    {
        return m_timeout;
    }

    public int getTTL()
    {
        return m_ttl;
    }

    /**
     * Forwards the reply only when a TraceRoute is attached and no security manager is installed.
     * Any exception from gotPingReply is logged and not passed on.
     */
    public void notifyParent(PingReply reply)
    {
        if(m_tr != null)
            try
            {
                if(System.getSecurityManager() == null)
                    m_tr.gotPingReply(reply);
            }
            catch(Exception e)
            {
                OUT("PingRequest.notifyParent() " + (m_dest != null ? "for " + m_dest : "") + (reply != null ? " reply =>" + reply.toString() : " reply=null") + "<= exception: " + e.getMessage());
            }
    }

    /**
     * Converts the destination text with IP.toNum, narrows the result to int, then applies
     * IP.reorder.
     */
    public int makeAddress()
    {
        return IP.reorder((int)IP.toNum(m_dest));
    }

    /**
     * Clamps m_size to the range 4 to 512 and repeats A to Z up to that length. For example, size
     * 30 gives A..Z then ABCD, and size 1 becomes 4, so getSize afterwards reports the clamped
     * value.
     */
    public String makeData()
    {
        StringBuffer sb = new StringBuffer();
        m_size = Math.max(4, Math.min(m_size, 512));
        char abc[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        for(int i = 0; i < m_size; i++)
            sb.append(abc[i % abc.length]);

        return sb.toString();
    }

    public byte[] makeOptions()
    {
        // Builds a 48-byte block whose first four bytes are TTL, type of service, 2 when
        // don't-fragment is set, and 0; the rest stay zero. The casts keep only the low 8 bits, so
        // a TTL of 256 is stored as 0.
        byte bytes[] = new byte[48];
        bytes[0] = (byte)m_ttl;
        bytes[1] = (byte)m_tos;
        bytes[2] = (byte)(m_df ? 2 : 0);
        bytes[3] = 0;
        return bytes;
    }

    /**
     * Returns a reply buffer 256 bytes larger than the payload, which is 260 to 768 bytes given
     * the clamping in makeData.
     */
    public byte[] makeReply()
    {
        return new byte[m_size + 256];
    }

    public void setData(String data)
    {
        m_data = data;
    }

    public void setID(long id)
    {
        m_id = id;
    }

    /**
     * Replaces the generated payload with source, as well as setting type of service and
     * don't-fragment.
     */
    public void setOptions(String source, int tos, boolean df)
    {
        m_data = source;
        m_tos = tos;
        m_df = df;
    }

    public void setPort(int port)
    {
        m_port = port;
    }

    public void setProtocol(int prot)
    {
        m_prot = prot;
    }

    /**
     * Maps 1 to udp and 3 to tcp; 2 and any other value give icmp.
     */
    private static String protocolToString(int prot)
    {
        switch(prot)
        {
        default:
            return "icmp";

        case 2:
            return "icmp";

        case 3:
            return "tcp";

        case 1:
            return "udp";
        }
    }

    public String toString()
    {
        return (new StringBuilder()).append("id=").append(m_id).append(",").append("ip=").append(getIP()).append(",").append("ttl=").append(getTTL()).append(",").append("type=").append(protocolToString(getProtocol())).append(",").append("size=").append(getSize()).append(",").append("to=").append(getTimeout()).append(",").append("userid=").append(0).toString();
    }
}
