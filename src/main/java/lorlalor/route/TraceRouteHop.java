package lorlalor.route;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import myspeedserver.server.Boot;

////////////////////////////////////////////////////////////////////////////////

public class TraceRouteHop implements Runnable {
    /**
     * Marker address for a hop that sits behind a firewall; a node with this address never starts
     * a lookup thread.
     */
    public static final String FIREWALL = "...";
    /**
     * Declared here but nothing in this class reads it; the synthetic hop is flagged by m_bFake
     * instead.
     */
    public static final int FAKE = -3;

    private int m_nResponses = 0;
    private int m_nNullResponses = 0;
    private int m_nSent = 0; // Number of pings sent to this hop
    private int m_nTtl = -1;
    private boolean m_bFake = false; // Set for the synthetic target hop
    /**
     * Maps a reply address to its TraceRouteNode, so each distinct address at this ttl is counted
     * once.
     */
    private Hashtable m_htNodes = new Hashtable();

    /**
     * Local-address node built by the ttl 0 lookup thread and used only when the hop has no nodes
     * of its own.
     */
    private volatile TraceRouteNode m_trnFake = null;

////////////////////////////////////////////////////////////////////////

    public TraceRouteHop(int nTtl) {
        m_nTtl = nTtl;

        // if this ttl is zero, we will start a
        // thread to determine our ip on this box.

        if (m_nTtl == 0) {
            // The lookup runs on its own thread so the constructor returns at once; m_trnFake
            // stays null until it finishes, or for good if the lookup throws.
            new Thread(this, "route-traceroutehop-zerolookup-" + hashCode()).start();
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public TraceRouteHop(String sIP) {
        // A ttl of 1000 keeps the synthetic target hop after every real hop, whose ttl stays below
        // 64.
        m_nTtl = 1000; // make it the last hop
        m_bFake = true;

        if (FIREWALL.equals(sIP)) {
            // A firewall hop gets 999 so it sorts just before the target hop at 1000.
            m_nTtl = 999; // make it second to last
        }

        // Seeds the hop with one node for the given address, so a synthetic hop always has a
        // popular node.
        getNodeFor(sIP);
    }

    ////////////////////////////////////////////////////////////////////////

    public void pingSent() {
        // Not synchronized, unlike addResponse; the sent count is what getLoss divides by.
        m_nSent++;
    }

    ////////////////////////////////////////////////////////////////////////

    public synchronized void addResponse(PingReply prResponse) {
        // Every reply counts here, null or not, so m_nResponses - m_nNullResponses is the number
        // of replies that reached a node.
        m_nResponses++; // Count this response first

        // Error 11010 counts as a null reply and creates no node.
        if (prResponse.getError() == PingReply.REQ_TIMED_OUT) {
            m_nNullResponses++;
        } else if (!isSafe(prResponse)) {
            m_nNullResponses++;
        } else {
            // Take care of this node:
            getNodeFor(prResponse.getIP()).handleReply(prResponse);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private TraceRouteNode getNodeFor(String sIP) {
        return getNodeFor(sIP, true);
    }

    ////////////////////////////////////////////////////////////////////////

    private TraceRouteNode getNodeFor(String sIP, boolean bCreate) {
        TraceRouteNode trnNode = null;

        trnNode = (TraceRouteNode) m_htNodes.get(sIP);

        // Passing bCreate false makes this a pure lookup, which containsIPResponse relies on.
        if (trnNode == null && bCreate == true) {
            // A new node takes this hop's ttl, which for a synthetic hop is 999 or 1000.
            trnNode = new TraceRouteNode(sIP, getTTL());
            m_htNodes.put(sIP, trnNode);
        }

        return trnNode;
    }

    ////////////////////////////////////////////////////////////////////////

    public boolean isEndCondition(int nMinPings, int nMinNulls, long nCutoffTime,
                                  int nMinNodeRespNum, long nMaxLastResp, boolean bCheckNodes) {
        ////////////////////////////////////////////////////////////////
        // if not 'n' pings have been sent, this hop can't have finished:

        if (nMinPings > getSentPings()) {
            // Stops before the null check, so a hop with too few pings sent is never finished,
            // even if every reply so far was null.
            if (RouteINI.getDebug()) {
                Boot.appLog("TraceRouteHop.isEndCondition TTL=" + getTTL()
                        + ", not end because not enough pings sent (" + getSentPings() + ")");
            }
            return (false);
        }

        ////////////////////////////////////////////////////////////////
        // first check if all of this hops' responses have been nulls.

        if (isNullHop(nMinNulls)) {
            if (RouteINI.getDebug()) {
                Boot.appLog("TraceRouteHop.isEndCondition TTL=" + getTTL() + ", ended due to null responses");
            }

            return (true);
        }

        //////////////////////////////////////////////////////////////////
        // If the caller doesnt want us to check nodes for this ttl, return
        // true.

        if (!bCheckNodes) {
            return (true);
        }

        ////////////////////////////////////////////////////////////////////////
        // If the caller did not set a resp number cutoff, assume the desired
        // amount of responses has been reached.

        if (nMinNodeRespNum == -1) {
            return (true);
        }
        int nNodes = m_htNodes.size();
        Enumeration e = m_htNodes.elements();

        ////////////////////////////////////////////////////////////////
        // if the hop does have nodes, loop through them and determine
        // if all of them have finished.

        for (int n = 0; n < nNodes; n++) {
            TraceRouteNode trnNode = (TraceRouteNode) e.nextElement();

            if (!trnNode.isEndCondition(nMinNodeRespNum,
                    nMaxLastResp)) {
                if (RouteINI.getDebug()) {
                    Boot.appLog("TraceRouteHop.isEndCondition TTL=" + getTTL()
                            + ", not end because node not finished - RESP=" + trnNode.getResponses()
                            + " REQU=" + nMinNodeRespNum + " IP=" + trnNode.getIP());
                }

                return (false);
            } else {
                if (RouteINI.getDebug()) {
                    Boot.appLog("TraceRouteHop.isEndCondition TTL=" + getTTL() + ", ended (" + trnNode.getIP() + ")");
                }
            }
        }

        ////////////////////////////////////////////////////////////////
        // All nodes (if any) have finished.

        return (true);
    }

    ////////////////////////////////////////////////////////////////////////

    public int getNodeCount() {
        return (m_htNodes.size());
    }

    ////////////////////////////////////////////////////////////////////////

    public void run() {
        try {
            String sPublic = null;
            String sPrivate = null;
            String sV6 = null;

            // Start me up - get the localhost name:

            InetAddress iA[] = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

            for (int n = 0; n < iA.length; n++) {
                // Strip any IPv6 zone index from the address

                String sCurrent = iA[n].getHostAddress();
                // A zone index after '%' would stop the address matching its compressed or dotted
                // form.
                int nIndex = sCurrent.indexOf('%');

                if (nIndex != -1) {
                    sCurrent = sCurrent.substring(0, nIndex);
                }

                if (IP.isV6(sCurrent)) {
                    String sModifiedV6 = IP.toCompressedV6(sCurrent);
                    // The unspecified and loopback IPv6 forms are skipped so they are never shown
                    // as this host.
                    if (!"::".equals(sModifiedV6)) {
                        if (!"::1".equals(sModifiedV6)) {
                            sV6 = sModifiedV6;
                        }
                    }
                } else {
                    if (IP.isPrivateUse(IP.toNum(sCurrent))) {
                        if (sPrivate == null) {
                            sPrivate = sCurrent;
                        } else if ("127.0.0.1".equals(sPrivate)) {
                            sPrivate = sCurrent;
                        }
                    } else {
                        // The last public address seen wins.
                        sPublic = sCurrent;
                    }
                }

                String sIP = null;

                // Priority is public, then private, then IPv6; the node is rebuilt after each
                // address, so the final pick uses all of them.
                if (sIP == null && sPublic != null) {
                    sIP = sPublic;
                }
                if (sIP == null && sPrivate != null) {
                    sIP = sPrivate;
                }
                if (sIP == null && sV6 != null) {
                    sIP = sV6;
                }

                if (sIP != null) {
                    // Ttl 0 makes the node getters report 0 instead of -1 when it has no replies.
                    m_trnFake = new TraceRouteNode(sIP, 0);
                }
            }
        } catch (Exception e) {
        }

    }

    ////////////////////////////////////////////////////////////////////////

    public Enumeration getNodes() {
        return (m_htNodes.elements());
    }

    ////////////////////////////////////////////////////////////////////////

    private boolean isSafe(PingReply prResponse) {
        String sFrom = prResponse.getIP();

        if (sFrom == null) {
            return (false);
        } else {
            return (true);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public boolean isNullHop(int nMinNulls) {
        // Both conditions are needed: at least nMinNulls replies, all of them null. With nMinNulls
        // 0 and no replies this is true.
        if (m_nNullResponses >= nMinNulls &&
                m_nNullResponses == m_nResponses) {
            return (true);
        } else {
            return (false);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public boolean hasOnlyNullResponses() {
        // True as well when there are no replies at all (0 == 0).
        if (m_nResponses == m_nNullResponses) {
            return (true);
        } else {
            return (false);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public boolean hasNoResponses() {
        if (m_nResponses == 0) {
            return (true);
        } else {
            return (false);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public boolean containsIPResponse(String sIPAddress) {
        TraceRouteNode trnNode = getNodeFor(sIPAddress, false);
        if (trnNode != null) {
            return (true);
        } else {
            return (false);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Return the most popular node for this hop: if this hop has more
    // than one node - the most popular is the ip replying most frequently.

    public TraceRouteNode getPopularNode() {
        int nMax = -1;
        TraceRouteNode trnMaxNode = null;
        Enumeration e = m_htNodes.elements();

        while (e.hasMoreElements()) {
            TraceRouteNode trnNode = (TraceRouteNode) e.nextElement();

            // The first node seeds the maximum; a later node must beat it outright, so on a tie
            // the one enumerated first wins.
            if (nMax == -1) {
                trnMaxNode = trnNode;
                nMax = trnNode.getResponses();
                continue;
            }

            if (nMax < trnNode.getResponses()) {
                trnMaxNode = trnNode;
                nMax = trnNode.getResponses();
                continue;
            }
        }

        return (trnMaxNode);
    }

    ////////////////////////////////////////////////////////////////////////
    // Get the "popularity" score of this node against the entire rest of
    // the hop: how often does this node reply with respect to all the
    // non-null responses of this hop.
    ////////////////////////////////////////////////////////////////////////

    public int getAffinity(TraceRouteNode trnNode) {
        // If the amount of nodes the hop has is less than 2,
        // return a negative value - we cant calculate affinity
        // of a single node:

        if (getNodeCount() <= 1) {
            return (-1);
        }

        int nNodeResp = trnNode.getResponses();
        int nCompleteResp = (getResponses() - getNullResponses());

        // Every reply was null, so there is no base to divide by.
        if (nCompleteResp == 0) {
            return (-1);
        }

        // Integer percent rounded down: 3 of 7 non-null replies gives 300 / 7 = 42.
        int nAffinity = (nNodeResp * 100) / nCompleteResp;

        return (nAffinity);
    }

    ////////////////////////////////////////////////////////////////////////

    public int getNullResponses() {
        return (m_nNullResponses);
    }

    ////////////////////////////////////////////////////////////////////////

    public int getResponses() {
        return (m_nResponses);
    }

    ////////////////////////////////////////////////////////////////////////

    public int getLoss() {
        // No pings sent means no loss can be worked out; 0 also avoids dividing by zero.
        if (m_nSent == 0) {
            return (0);
        }

        // Loss is null replies per sent ping, rounded down: 2 nulls out of 5 sent gives 40.
        return ((m_nNullResponses * 100) / m_nSent);
    }

    ////////////////////////////////////////////////////////////////////////

    public int getTTL() {
        return (m_nTtl);
    }

    ////////////////////////////////////////////////////////////////////////

    public boolean isFake() {
        return (m_bFake);
    }

    ////////////////////////////////////////////////////////////////////////

    private int getSentPings() {
        return (m_nSent);
    }

    ////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return (toString(false));
    }

    ////////////////////////////////////////////////////////////////////////

    public String toString(boolean bAll) {
        StringBuffer sbLine = new StringBuffer();
        TraceRouteNode trnNode = getPopularNode();

        if (trnNode == null) {
            // A ttl 0 hop with no nodes prints the local-address node with no affinity and 0 loss.
            if (getTTL() == 0 && m_trnFake != null) {
                sbLine.append(m_trnFake.toString(-1, 0));
            } else {
                // Malformed hop - this hop has no nodes
                sbLine.append(getTTL()).append(";");
                // The fallback line keeps the node field layout: ttl, address, average, min, max,
                // affinity, loss, name, isp, location.
                sbLine.append("?").append(";"); // ?-no address
                sbLine.append("-1").append(";");
                sbLine.append("-1").append(";");
                sbLine.append("-1").append(";");
                sbLine.append("-1").append(";");
                // Loss shows as 100 because no node answered at this ttl.
                sbLine.append("100").append(";");
                sbLine.append("-").append(";");
                sbLine.append("-").append(";");
                sbLine.append("-");
            }
        } else {
            if (bAll) {
                // Cycle through nodes:
                // return the node's details: join them
                // with commas if we have several:

                Enumeration e = m_htNodes.elements();

                while (e.hasMoreElements()) {
                    trnNode = (TraceRouteNode) e.nextElement();
                    // Synthetic hops always print loss 100, whatever replies they counted.
                    sbLine.append(trnNode.toString(getAffinity(trnNode), (isFake() == true) ? (100) : (getLoss())));
                    if (e.hasMoreElements()) {
                        sbLine.append(",");
                    }
                }
            } else {
                // Return only the details of the most popular node
                // in this hop, single line string:

                sbLine.append(trnNode.toString(-1,
                        (isFake() == true) ? (100) : (getLoss())));
            }
        }

        return (sbLine.toString());
    }
}

////////////////////////////////////////////////////////////////////////////////
