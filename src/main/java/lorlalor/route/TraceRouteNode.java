/*
 * Holds one responding address within a hop: reply count, running average, minimum and maximum
 * round-trip time, and the time of the last reply, all updated by handleReply. Construction starts
 * a background thread, except for the FIREWALL placeholder, that resolves a host name and whois
 * data, retrying for up to 30 seconds. Those results are stored in volatile fields and read later
 * by getLocation, getISP and toString. toString renders the node as one semicolon-separated record
 * of ten fields, with the address hidden when IPSecure reports it as secure.
 */
package lorlalor.route;

import myspeedserver.server.Boot;
import myspeedserver.server.DNSLocLookup;
import myspeedserver.server.DNSToLoc;
import myspeedserver.server.DomWhois;
import myspeedserver.server.GeoObject;
import myspeedserver.server.NetWhois;

////////////////////////////////////////////////////////////////////////////////

public class TraceRouteNode implements Runnable {
    /**
     * 30,000 ms, measured from the end of the first lookup pass in doLookups.
     */
    private static final int LOOKUP_TIMEOUT = 1000 * 30;

    private int m_nResponses = 0;
    private int m_nTtl = -1;
    /**
     * The -1 values mark no reply yet; the set methods replace them on the first reply.
     */
    private int m_nMaxMs = -1;
    private int m_nMinMs = -1;
    private float m_fMs = -1;
    /**
     * Stays -1 until the first reply, which keeps isEndCondition from ending a node on elapsed
     * time before any reply has arrived.
     */
    private long m_lLastResponse = -1;

    private String m_sIp = null;
    /**
     * Written by the lookup thread and read by the threads that format results, hence volatile.
     */
    private volatile String m_sName = null;
    private volatile NetWhois m_nwNetWho;

////////////////////////////////////////////////////////////////////////

    public TraceRouteNode(String sIp, int nTtl) {
        m_sIp = sIp;
        m_nTtl = nTtl;

        // The FIREWALL placeholder is not a real address, so no lookup thread is started for it.
        if (!TraceRouteHop.FIREWALL.equals(sIp)) {
            new Thread(this, "route-traceroutenode-lookup" + hashCode()).start();
        }
    }

////////////////////////////////////////////////////////////////////////

    public void run() {
        long lStart = System.currentTimeMillis();
        try {
            if (RouteINI.getDebug() == true) {
                Boot.appLog("TraceRouteNode.run LOOKUP " + m_sIp);
            }

            // Any exception from the lookups ends the thread after logging; the node keeps
            // whatever name and whois had been found.
            doLookups();

            long lNow = System.currentTimeMillis();

            if (RouteINI.getDebug() == true) {
                Boot.appLog("TraceRouteNode.run DONELOOKUP (" + ((lNow - lStart) / 1000) + ") " + m_sIp
                        + "," + m_sName + "," + ((m_nwNetWho == null) ? ("NULLWHOIS") : (m_nwNetWho.getISP())));
            }
        } catch (Exception exp) {
            long lNow = System.currentTimeMillis();

            if (RouteINI.getDebug() == true) {
                Boot.appLog("TraceRouteNode.run FAILLOOKUP (" + ((lNow - lStart) / 1000) + ") " + m_sIp);
            }
        }
    }

////////////////////////////////////////////////////////////////////////

    public boolean handleReply(PingReply prResponse) {
        m_lLastResponse = System.currentTimeMillis();
        // The count must rise before setAverage, whose running mean divides by it.
        m_nResponses++;

        setAverage(prResponse.getMS());
        setMaximum(prResponse.getMS());
        setMinimum(prResponse.getMS());

        return (true);
    }

////////////////////////////////////////////////////////////////////////

    public boolean isEndCondition(int nResTo, long nMaxElapsed) {
        // Ends once nResTo replies have arrived or, after at least one reply, when more than
        // nMaxElapsed ms have passed since the last one. Example: nResTo 5 and two replies, the
        // last 3000 ms ago with nMaxElapsed 2000, gives true.
        if (getResponses() >= nResTo || (m_lLastResponse != -1 &&
                System.currentTimeMillis() - getLastResponseTime() > nMaxElapsed)) {
            return (true);
        } else {
            return (false);
        }
    }

////////////////////////////////////////////////////////////////////////

    public float getAverage() {
        // A TTL-0 node (the local address built by TraceRouteHop's lookup thread) reports 0
        // instead of the unset -1; other nodes report -1 until they have a reply.
        if (getTTL() == 0) {
            if (m_fMs < 0) {
                return (0);
            }
        }

        return (m_fMs);
    }

////////////////////////////////////////////////////////////////////////

    public int getMaximum() {
        if (getTTL() == 0) {
            if (m_nMaxMs < 0) {
                return (0);
            }
        }

        return (m_nMaxMs);
    }

////////////////////////////////////////////////////////////////////////

    public int getMinimum() {
        if (getTTL() == 0) {
            if (m_nMinMs < 0) {
                return (0);
            }
        }

        return (m_nMinMs);
    }

////////////////////////////////////////////////////////////////////////

    public int getResponses() {
        return (m_nResponses);
    }

////////////////////////////////////////////////////////////////////////

    public long getLastResponseTime() {
        return (m_lLastResponse);
    }

////////////////////////////////////////////////////////////////////////

    public int getTTL() {
        return (m_nTtl);
    }

////////////////////////////////////////////////////////////////////////

    public String getIP() {
        return (m_sIp);
    }

////////////////////////////////////////////////////////////////////////

    private boolean isSecureNode() {
        if (IPSecure.isSecure(getIP()) == true) {
            return (true);
        } else {
            return (false);
        }
    }

////////////////////////////////////////////////////////////////////////

    public String getName() {
        return (m_sName);
    }

////////////////////////////////////////////////////////////////////////

    public GeoObject getLocation() {
        if (m_sName != null) {
            // Lookup order: DNS LOC record when enabled, then DNSToLoc on the name, then the net
            // whois location; null when none is found.
            if (RouteINI.isDNSLocLookups()) {
                GeoObject goGeo = DNSLocLookup.lookup(m_sName);
                if (goGeo != null) {
                    return (goGeo);
                }
            }

            GeoObject goLocal = DNSToLoc.lookup(m_sName);
            if (goLocal != null) {
                return (goLocal);
            }
        }

        if (m_nwNetWho == null) {
            return (null);
        } else {
            return (m_nwNetWho.getLocation());
        }

    }

////////////////////////////////////////////////////////////////////////

    public String getISP() {
        if (m_nwNetWho == null) {
            return (null);
        } else {
            return (m_nwNetWho.getISP());
        }
    }

////////////////////////////////////////////////////////////////////////

    private void setAverage(int nMs) {
        if (m_fMs == -1) {
            m_fMs = nMs;
        }

        // Running mean: with an average of 10 over two replies and a third reply of 16, the result
        // is (2*10 + 16) / 3 = 12. On the first reply the line above seeds the value, giving (0*x
        // + x) / 1 = x.
        m_fMs = (((m_nResponses - 1)*m_fMs + nMs) /
                m_nResponses);
    }

////////////////////////////////////////////////////////////////////////

    private void setMinimum(int nMs) {
        // The first reply seeds the bound, since -1 would otherwise win every comparison.
        if (m_nMinMs == -1) {
            m_nMinMs = nMs;
        }

        if (nMs < m_nMinMs) {
            m_nMinMs = nMs;
        }
    }

////////////////////////////////////////////////////////////////////////

    private void setMaximum(int nMs) {
        // Same seeding as setMinimum, so a first reply of 0 ms is kept.
        if (m_nMaxMs == -1) {
            m_nMaxMs = nMs;
        }

        if (nMs > m_nMaxMs) {
            m_nMaxMs = nMs;
        }
    }

////////////////////////////////////////////////////////////////////////

    private void doLookups() {
        // Try both lookups once, then retry until both succeed
        // or the lookup timeout is reached.

        lookupName();
        // The first pass runs before the timer starts, so a slow first lookup does not use up the
        // retry time.
        lookupWhois();

        long lLookupStart = System.currentTimeMillis();

        // Both lookups run again on every pass until found; the name and whois are each kept once
        // found.
        while (!lookupName() || !lookupWhois()) {
            // A pass still lacking either result checks the 30-second limit, then sleeps 100 ms;
            // with the || in the condition, lookupWhois is only reached on a pass where lookupName
            // returned true.
            if (System.currentTimeMillis() - lLookupStart >= LOOKUP_TIMEOUT) {
                // If we reached the lookup timeout for this node - stop
                // it here.
                return;
            }

            try {
                Thread.sleep(100);
            } catch (Exception exp) {
            }
        }
    }

////////////////////////////////////////////////////////////////////////

    private boolean lookupName() {
        // The name is cached once non-null; a null result from IPToName is retried on the next
        // pass.
        if (m_sName == null) {
            m_sName = IPToName.getName(m_sIp);
        }

        if (m_sName != null) {
            return (true);
        } else {
            return (false);
        }
    }

////////////////////////////////////////////////////////////////////////

    private boolean lookupWhois() {
        if (m_nwNetWho == null) {
            m_nwNetWho = NetWhois.getNetWhoisFor(m_sIp);
        }

        // Query the domain whois for the name if we have one.

        if (getName() != null) {
            DomWhois.getDomWhoisFor(getName());
        }

        // We have successfully looked up if we have
        // a netwhois and a domain whois for this node.

        if (m_nwNetWho != null &&
                DomWhois.getDomWhoisFor(getName()) != null) {
            // Success needs both the net whois and a domain whois for the current name, so a node
            // whose name never resolves keeps retrying until the timeout.
            return (true);
        } else {
            return (false);
        }
    }

////////////////////////////////////////////////////////////////////////

    public String toString(int nAffinity, int nLoss) {
        GeoObject goGeo = getLocation();

        String sLocation = null;

        // NULLGEO and null are both treated as no location, which is printed as '-'.
        if (goGeo == GeoObject.NULLGEO || goGeo == null) {
            // No usable location for this node.

            sLocation = null;
        } else {
            sLocation = goGeo.getPlaceKey();
        }

        ////////////////////////////////////////////////////////////////
        // Detect secure IP's:

        if (isSecureNode()) {
            // Secure addresses print '(hidden)' in place of the IP and '-' for name, ISP and
            // location, keeping the same ten fields.
            StringBuffer sbLine = new StringBuffer();

            sbLine.append(getTTL()).append(";");
            sbLine.append("(hidden)").append(";");
            // The average is truncated to whole milliseconds.
            sbLine.append((int) getAverage()).append(";");
            sbLine.append(getMinimum()).append(";");
            sbLine.append(getMaximum()).append(";");
            sbLine.append(nAffinity).append(";");
            sbLine.append(nLoss).append(";");
            sbLine.append("-").append(";");
            sbLine.append("-").append(";");
            sbLine.append("-");

            return (sbLine.toString());
        }

        ////////////////////////////////////////////////////////////////

        StringBuffer sbLine = new StringBuffer();
        String sQuestionMarkAppender = "";

        if (goGeo != null) {
            // A non-authoritative location is printed with a '?' appended to its place key.
            if (!goGeo.isAuthoritative()) {
                sQuestionMarkAppender = "?";
            }
        }

        sbLine.append(getTTL()).append(";");
        sbLine.append(safeString(getIP())).append(";");
        sbLine.append((int) getAverage()).append(";");
        sbLine.append(getMinimum()).append(";");
        sbLine.append(getMaximum()).append(";");
        sbLine.append(nAffinity).append(";");
        sbLine.append(nLoss).append(";");
        sbLine.append(safeString(getName())).append(";");
        sbLine.append(safeString(getISP())).append(";");
        sbLine.append(((sLocation == null) ? ("-") : (sLocation + sQuestionMarkAppender)));

        return (sbLine.toString());
    }

////////////////////////////////////////////////////////////////////////

    private static String safeString(String sIn) {
        // Both null and the literal text 'null' become '-'.
        if ("null".equals(sIn)) {
            return ("-");
        }

        // Commas and semicolons become spaces because semicolons separate fields here and
        // TraceRouteHop.toString(true) joins node records with commas.
        return ((sIn == null) ? ("-") : (((sIn.replace(',', ' ')).replace(';', ' '))));
    }
}

////////////////////////////////////////////////////////////////////////////////
