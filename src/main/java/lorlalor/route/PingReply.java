/*
 * Represents one ping reply, built either from the fields of a completed request or by parsing a
 * comma-separated key=value line like the one toString produces. Parsing fills only the fields
 * whose keys appear; the rest keep their -1 or null defaults, and parsing never sets the error
 * code. mapError and isSpecialError turn a numeric error code into a message for five of the named
 * codes.
 */
package lorlalor.route;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * Holds the result of a 'ping' request, either built directly or parsed
 * from a "key=value,key=value" line.
 * Has utility methods too.
 *
 * @see lorlalor.route.PingRequest
 */

public class PingReply
{
    /**
     * These are the codes mapError checks. REQ_TIMED_OUT, TTL_EXPIRED_TRANSIT and SUCCESS have no
     * message there, so isSpecialError is false for them.
     */
    public static final int SUCCESS = 0;
    public static final int DEST_NET_UNREACHABLE = 11002;
    public static final int DEST_HOST_UNREACHABLE = 11003;
    public static final int DEST_PROT_UNREACHABLE = 11004;
    public static final int DEST_PORT_UNREACHABLE = 11005;
    public static final int REQ_TIMED_OUT = 11010;
    public static final int BAD_ROUTE = 11012;
    public static final int TTL_EXPIRED_TRANSIT = 11013;

    private PingRequest m_req;
    /**
     * -1 and null mark values not yet supplied. m_error stays -1 for any reply built by the
     * parsing constructor.
     */
    private int m_error = -1;
    private String m_ip = null;
    private int m_ms = -1;
    private int m_ttl = -1;
    String m_host = null;

    // used for parsing
    private int m_id = -1;
    private int m_hop = -1;
    private int m_result = -1;

	long m_lSentTime = 0;

    public PingReply(PingRequest req, int error, String ip, int elapsed, int ttl)
    {
        m_req = req;
        m_error = error;
        m_ip = ip;
        m_ms = elapsed;
        m_ttl = ttl;
    }

    /**
     * Writes a log line to standard output, prefixed with the current GMT time, the tag RTA and
     * the calling thread's name.
     */
    public static void OUT(String s)
    {
        System.out.println((new Date()).toGMTString() + ":RTA:(" + Thread.currentThread().getName() + ") " + s);
    }

    /**
     * Splits the line on commas, then each piece on "=". A piece without exactly two parts, such
     * as "flag" or "ip=", is skipped without notice. For "res=0,hop=3,ms=12.7" the fields become
     * m_result 0, m_hop 3 and m_ms 12. Each time processKeyValue reports a problem, the whole line
     * is logged again.
     */
    public PingReply(String line)
    {
        StringTokenizer st = new StringTokenizer(line, ",");
        while(st.hasMoreTokens())
        {
            // each token is a "key=value" pair; anything else is skipped
            StringTokenizer pair = new StringTokenizer(st.nextToken(), "=");
            if(pair.countTokens() == 2 && processKeyValue(pair.nextToken(), pair.nextToken()))
                OUT("PingReply.processKeyValue() line=" + line);
        }
    }

    /**
     * Returns true for an unknown key or a value that fails to parse, and false otherwise. "seq"
     * is accepted but ignored, and "P id" is a second name for "id". On a parse failure the target
     * field keeps its previous value.
     */
    private boolean processKeyValue(String key, String val)
    {
        boolean unknown;
        unknown = false;
        try
        {
            if(key.equals("id"))
            {
                m_id = Integer.parseInt(val);
            } else
            if(!key.equals("seq"))
            {
                if(key.equals("P id"))
                {
                    m_id = Integer.parseInt(val);
                } else
                if(key.equals("hop"))
                {
                    m_hop = Integer.parseInt(val);
                } else
                if(key.equals("res"))
                {
                    m_result = Integer.parseInt(val);
                } else
                if(key.equals("ip"))
                {
                    m_ip = val;
                } else
                if(key.equals("host"))
                {
                    m_host = val;
                } else
                if(key.equals("ms"))
                {
                    // Parsed as a float and truncated toward zero, so "12.7" gives 12 and "0.4"
                    // gives 0.
                    m_ms = (int)Float.parseFloat(val);
                } else
                if(key.equals("ttl"))
                {
                    m_ttl = Integer.parseInt(val);
                } else
                {
                    unknown = true;
                    OUT("PingReply.processKeyValue() unknown key '" + key + "' value '" + val + "'");
                }
            }
        }
        catch(Exception e)
        {
        	OUT("PingReply.processKeyValue() exception:" + e.getMessage());
            unknown = true;
        }
        return unknown;
    }

    public int getResult()
    {
        return m_result;
    }

    public int getError()
    {
        return m_error;
    }

    public String getIP()
    {
        return m_ip;
    }

    public int getMS()
    {
        return m_ms;
    }

    public PingRequest getRequest()
    {
        return m_req;
    }

    public void setRequest(PingRequest req)
    {
        m_req = req;
    }

    public int getTTL()
    {
        return m_ttl;
    }

    /**
     * True only for the five codes that mapError has text for.
     */
    public static boolean isSpecialError(int error)
    {
        return mapError(error) != null;
    }

    public static String mapError(int error)
    {
        if(error == DEST_NET_UNREACHABLE)
            return "The destination network is unreachable";
        if(error == DEST_HOST_UNREACHABLE)
            return "The destination host is unreachable";
        if(error == DEST_PROT_UNREACHABLE)
            return "The destination protocol is unreachable";
        if(error == DEST_PORT_UNREACHABLE)
            return "The destination port is unreachable";
        if(error == BAD_ROUTE)
            return "The 'Loose Source Route' option is not supported";
        else
            return null;
    }

    /**
     * Writes the keys in the form the parsing constructor reads, so the output can be parsed back.
     * Host, error and request are left out, and ms is written as a whole number.
     */
    public String toString()
    {
        return (new StringBuilder()).append("res=").append(m_result).append(",").append("id=").append(m_id).append(",").append("hop=").append(m_hop).append(",").append("ip=").append(m_ip).append(",").append("ms=").append(m_ms).append(",").append("ttl=").append(m_ttl).toString();
    }
}
