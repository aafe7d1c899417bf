/*
 * Collects a traceroute's ping replies into one TraceRouteHop per TTL, held in a 64-slot table
 * indexed by TTL, and tracks whether and at what TTL the target address answered. Callers report
 * each send through pingSent and each reply through addResponse. Replies to requests above
 * TraceRoute.MAX_HOPS are treated as special pings to the target and never reach the table.
 * Replies from the target address go both to the per-TTL hop and to a separate synthetic target
 * hop. The end-condition methods walk the table from TTL 0 upward, while checkNullHops walks down
 * from the highest TTL sent.
 */
package lorlalor.route;

////////////////////////////////////////////////////////////////////////////////

public class TraceRouteHops {
    ////////////////////////////////////////////////////////////////////////////

    private TraceRouteHop[] m_trhHops = new TraceRouteHop[64];
    /**
     * Starts at the table size, so the first target reply lowers it; handleTargetResponse only
     * ever decreases it.
     */
    private int m_nTargetTTL = 64;
    /**
     * Highest TTL passed to pingSent, raised even for TTLs beyond the table; checkNullHops starts
     * its downward scan here.
     */
    private int m_nMaxSentTTL = 0;
    private String m_sTargetIp = null;
    private boolean m_bTargetResponse = false;
    /**
     * Set only when the target answered a request whose TTL was within the traced range, as
     * opposed to a special ping.
     */
    private boolean m_bTargetResponseFromTrace = false;
    /**
     * Reflects only the most recent special-ping reply that did not come from the target: a
     * timeout sets it, and any other error or success clears it.
     */
    private boolean m_bTargetTimeout = false;
    /**
     * Synthetic hop built by the string constructor of TraceRouteHop, which gives it TTL 1000 (999
     * for the FIREWALL placeholder) and a node for the target address; it gathers every reply the
     * target sends.
     */
    private TraceRouteHop m_trhTarget = null;

    ////////////////////////////////////////////////////////////////////////////

    public TraceRouteHops(String sTargetIp) {
        m_sTargetIp = sTargetIp;
        m_trhTarget = new TraceRouteHop(sTargetIp);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Ensure the max ttl tracker gets updated.

    public void pingSent(int nTTL) {
        TraceRouteHop trhHop = getHop(nTTL);
        // The maximum is recorded before the null check, so a TTL of 64 or more still counts as
        // sent even though no hop stores the ping.
        if (nTTL > m_nMaxSentTTL) {
            m_nMaxSentTTL = nTTL;
        }

        if (trhHop != null) {
            trhHop.pingSent();
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    public synchronized boolean addResponse(PingReply prNewResponse) {
        if (prNewResponse == null) {
            return (false);
        }

        // Requests beyond the traced ttl range are special pings to the target

        if (prNewResponse.getRequest().getTTL() > TraceRoute.MAX_HOPS) {
            // Returning here keeps special pings out of the per-TTL table and out of its loss
            // counts.
            handleSpecialPingResponse(prNewResponse);
            return (true);
        }

        TraceRouteHop trhHop = getHop(prNewResponse.getRequest().getTTL());

        // A target reply is recorded twice: in the target hop via handleTargetResponse and, below,
        // in the hop for its request TTL.
        if (isTarget(prNewResponse)) {
            handleTargetResponse(prNewResponse);
        }

        if (trhHop != null) {
            trhHop.addResponse(prNewResponse);
        }

        return (true);
    }

    ////////////////////////////////////////////////////////////////////////////

    private void handleSpecialPingResponse(PingReply prSp) {
        if (isTarget(prSp)) {
            handleTargetResponse(prSp);
        } else {
            // This ping request had a ttl of more than
            // the maximum traced ttl
            m_bTargetTimeout = (prSp.getError() == PingReply.REQ_TIMED_OUT);
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    private TraceRouteHop getHop(int nTTL) {
        return getHop(nTTL, true);
    }

    ////////////////////////////////////////////////////////////////////////////

    private TraceRouteHop getHop(int nTTL, boolean bCreate) {
        TraceRouteHop trhHop = null;

        // TTLs beyond the hop table yield no hop.

        if (nTTL < m_trhHops.length) {
            // Missing slots are created on demand when bCreate is true; creating TTL 0 starts the
            // local-address lookup thread in TraceRouteHop.
            trhHop = m_trhHops[nTTL];

            if ((trhHop == null) && (bCreate == true)) {
                trhHop = new TraceRouteHop(nTTL);
                m_trhHops[nTTL] = trhHop;
            }

            return (trhHop);
        }

        // Reached only for TTLs at or beyond the table length, so the result is null.
        return (trhHop);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Decide whether the target has "timed out" by looking for a run of
    // null hops at the highest sent ttls, instead of waiting on the last ping.
    ////////////////////////////////////////////////////////////////////////////

    public boolean checkNullHops(int nEndCheck, int nMinNulls) {
        // Example with nEndCheck 3 and hops 10, 9 and 8 all null hops: the count reaches 3 at TTL
        // 8 and the method returns true; if hop 9 had any real reply the scan would return false
        // there instead.
        int nTTL = getMaxSentTTL();

        int nNullHops = 0;

        while (nTTL > 0) {
            // This getHop call creates missing hops, so the null branch is taken only for TTLs
            // outside the table, such as a maximum sent TTL of 64 or more.
            TraceRouteHop trhHop = getHop(nTTL);

            if (trhHop == null) {
                nTTL--;
                continue;
            } else {
                // Hops above the run that have no replies yet are passed over while nNullHops is
                // still zero.
                if (trhHop.hasNoResponses()) {
                    // A hop without responses after null hops
                    // breaks the run: not finished.

                    if (nNullHops != 0) {
                        return (false);
                    }
                } else {
                    // isNullHop needs at least nMinNulls null replies and no real replies at all.
                    if (!trhHop.isNullHop(nMinNulls)) {
                        return (false);
                    } else {
                        if (++nNullHops >= nEndCheck) {
                            return (true);
                        }
                    }
                }
            }

            nTTL--;
        }

        // Reached when the scan drops below TTL 1 before nEndCheck null hops were counted; TTL 0
        // is never inspected.
        return (false);
    }

    ////////////////////////////////////////////////////////////////////////////

    private boolean isTarget(PingReply prResponse) {
        if (m_sTargetIp == null) {
            return (false);
        } else if (m_sTargetIp.equals(prResponse.getIP())) {
            return (true);
        }

        return (false);
    }

    ////////////////////////////////////////////////////////////////////////////

    private boolean handleTargetResponse(PingReply prResponse) {
        if (isTarget(prResponse) == true) {
            m_bTargetResponse = true;
            m_trhTarget.addResponse(prResponse);

            if (prResponse.getRequest().getTTL() <= TraceRoute.MAX_HOPS) {
                m_bTargetResponseFromTrace = true;
            }

            // A negative reply TTL is skipped here, leaving only the request TTL below to lower
            // the value.
            if (prResponse.getTTL() >= 0) {
                if (prResponse.getTTL() < m_nTargetTTL) {
                    m_nTargetTTL = prResponse.getTTL();
                }
            }

            // Example: a traced request with TTL 12 gets a target reply carrying TTL 52; the value
            // falls from 64 to 52 here and then to 12.
            if (prResponse.getRequest().getTTL() < m_nTargetTTL) {
                // If the request ttl that reached the destination is
                // less than the previous target ttl - register this
                // as the target TTL:

                m_nTargetTTL = prResponse.getRequest().getTTL();
            }

            return (true);
        }

        return (false);
    }

    ////////////////////////////////////////////////////////////////////////////

    public int[] countEndCondition(int nMinSentEnd,
                                   int nMinNullsEnd,
                                   long nMinMSToEnd,
                                   int nMinRespNumToEnd,
                                   long nMaxLastResp,
                                   boolean bCheckHopNodes) {
        // The returned total is never zero: with no hops the result is {0, 1}.
        int nHops = 0;
        int nEndHops = 0;

        TraceRouteHop trhHop = null;

        // The walk stops at the first empty slot, so hops above a gap are neither counted nor
        // checked.
        while ((trhHop = getHop(nHops, false)) != null) {
            if (trhHop.isEndCondition(nMinSentEnd, nMinNullsEnd,
                    nMinMSToEnd, nMinRespNumToEnd,
                    nMaxLastResp, bCheckHopNodes)) {
                nEndHops++;
            }

            nHops++;
        }

        // This caters for the case where this has no hops

        return (new int[]{nEndHops, (nHops == 0) ? (1) : (nHops)});
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean isEndCondition(int nMinSentEnd,
                                  int nMinNullsEnd,
                                  long nMinMSToEnd,
                                  int nMinRespNumToEnd,
                                  long nMaxLastResp,
                                  boolean bCheckHopNodes) {

        int nHops = 0;

        TraceRouteHop trhHop = null;

        // Stops at the first hop that has not ended; with no hop at TTL 0 it returns true without
        // checking anything.
        while ((trhHop = getHop(nHops, false)) != null) {
            if (trhHop.isEndCondition(nMinSentEnd, nMinNullsEnd,
                    nMinMSToEnd, nMinRespNumToEnd,
                    nMaxLastResp, bCheckHopNodes) == false) {
                return (false);
            }

            nHops++;
        }

        return (true);
    }

    ////////////////////////////////////////////////////////////////////////////

    public int getMaxRespondedTTL() {
        for (int n = m_trhHops.length - 1; n >= 0; n--) {
            if (m_trhHops[n] == null) {
                continue;
            }

            // hasOnlyNullResponses is also true for a hop with zero replies, so both silent and
            // all-timeout hops are skipped; -1 means no hop ever got a real reply.
            if (!m_trhHops[n].hasOnlyNullResponses()) {
                return (n);
            }
        }

        return (-1);
    }

    ////////////////////////////////////////////////////////////////////////////

    public int getMaxSentTTL() {
        return (m_nMaxSentTTL);
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean isEndConditionFor(int nTTLToCheck,
                                     int nMinSentEnd,
                                     int nMinNullsEnd,
                                     long nMinMSToEnd,
                                     int nMinRespNumToEnd,
                                     long nMaxLastResp,
                                     boolean bCheckHopNodes) {
        // Does not create the hop, so a TTL never probed reports not ended.
        TraceRouteHop trhHop = getHop(nTTLToCheck, false);
        if (trhHop == null) {
            return (false);
        } else {
            return (trhHop.isEndCondition(nMinSentEnd, nMinNullsEnd,
                    nMinMSToEnd, nMinRespNumToEnd,
                    nMaxLastResp, bCheckHopNodes));
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean targetTimeout() {
        return (m_bTargetTimeout);
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean targetResponded() {
        return (m_bTargetResponse);
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean targeRespondedThroughTrace() {
        return (m_bTargetResponseFromTrace);
    }

    ////////////////////////////////////////////////////////////////////////////

    public int getTargetTTL() {
        return (m_nTargetTTL);
    }

    ////////////////////////////////////////////////////////////////////////////

    public TraceRouteHop getTargetInfo() {
        return (m_trhTarget);
    }

    ////////////////////////////////////////////////////////////////////////////

    public TraceRouteHop[] getHops() {
        // Returns the internal array itself, 64 entries long, with null for TTLs never touched.
        return (m_trhHops);
    }

}

////////////////////////////////////////////////////////////////////////////////
