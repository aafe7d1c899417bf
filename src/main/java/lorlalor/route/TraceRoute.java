/*
 * Runs a traceroute to one host on a thread of its own, and formats the result as text. The
 * constructor stores the limits, and the first instance built also sets up native ping support and
 * a pool that all instances share. run resolves the host and refuses targets flagged as secure,
 * outside the allowed ranges, or private when local targets are off. Otherwise it sends pings by
 * TTL into a TraceRouteHops record, which gotPingReply also fills as replies come in. Callers poll
 * getPercentComplete until it reads 100, then use getTerminatedHopsData with toStringRoute or
 * toStringGEO.
 */
package lorlalor.route;

import comx.visualware.win32.Win32;

import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import myspeedserver.server.Boot;
import myspeedserver.server.GeoObject;

public class TraceRoute implements Runnable, IPingReply {

	/**
	 * Codes that run stores in m_sError for getError, each paired with m_bError set to true.
	 */
	private static final String ERR_LOCAL            = "ERRLOC";
	private static final String ERR_SECURE           = "ERRSEC";
	private static final String ERR_DNS              = "ERRDNS";
	private static final String ERR_RANGE			 = "ERRRAN";

	/**
	 * Phase one sweeps TTL 0 through 64, so up to 65 TTL values. The same value sizes the
	 * phase-two time budget and serves as the end TTL when no end is found.
	 */
	public static final int MAX_HOPS = 64;

    public final static int[] TARGET_TTL_CHECKS = {250};


	// Traceroute parameters
		private int NULL_HOPS		     = 3;
		private int NULL_HOP_RESPONSES   = 2;
		/**
		 * The null-hop and node timeouts are passed on to the end-condition checks in
		 * TraceRouteHops.
		 */
		private long NULL_HOP_TIMEOUT    = 2000L;
		private int NODE_RESPONSES       = 4;
		private long NODE_TIMEOUT        = 4000L;
		/**
		 * Milliseconds slept after each ping; it also multiplies into the phase-two time budget.
		 */
		private int INTER_PING_DELAY     = 200;
		private long PING_TIMEOUT        = 8000L;
		private int PACKET_SIZE          = 32;
		private boolean m_bParis 		 = true;
		private boolean m_bAllowLocal    = false;
		private boolean m_bAllowRange	 = false;
		private boolean m_bError         = false;


    private int m_nPingsPerHop;
	private int m_nPercentComplete;

	private int m_nDNSLookupTime = -1;
	private long m_lStartTime;
	private long m_lEndTime;
    private String m_sUrl;
	private String m_sName;
    private String m_sError;

	private String m_ip;      // the actual ip we used for ping
	private String[] m_ipRange;

	/**
	 * Static and guarded by the class lock, so native ping setup and the pool init run once for
	 * every instance in the JVM.
	 */
	private static boolean bPoolInit = false;
    private static ThreadPool g_threadpool = new ThreadPool();

    private TraceRouteHops m_trhHops;
    private Thread m_thPings;

	public TraceRoute(String sName,     // url
                      int nPingsPerHop, // pings per hop
                      long pingTimeout,
                      int nullHops,
                      int nullHopResp,
                      int nodeResp,
                      long nodeTimeout,
                      boolean paris,
                      boolean allowLocal,
					  boolean allowRange,
					  String[] ioRanges  // list of allowed output ip ranges
                      )
    {
        m_sUrl            = sName;
        m_nPingsPerHop    = nPingsPerHop;
        m_bParis 		  = paris;
        m_bAllowLocal     = allowLocal;
		m_bAllowRange	  = allowRange;
		m_ipRange		  = ioRanges;
        PING_TIMEOUT      = pingTimeout;
        NULL_HOPS         = nullHops;
        NULL_HOP_RESPONSES= nullHopResp;
        NODE_RESPONSES    = nodeResp;
        NODE_TIMEOUT      = nodeTimeout;

        init();

        // Locking on the class keeps two threads that build instances at once from both seeing the
        // flag false and running the setup twice.
        synchronized(TraceRoute.class)
        {
            if(!bPoolInit) //This is here so we don't init this for each run. This is a SINGLETON
            {
                Win32.pingInit();
                ThreadPool.init(5, 200, "Route");
                bPoolInit = true;
            }
        }

	}

	private void init() {
		// Example: with 1 ping per hop and 2 null-hop responses asked for, the count is cut to 1,
		// so the null-hop rule never wants more replies than a hop is sent in phase one.
		if (NULL_HOP_RESPONSES > m_nPingsPerHop)
			NULL_HOP_RESPONSES = m_nPingsPerHop;

		m_nPercentComplete  = 0;

		m_ip = null;
		m_sName = null;
	}

	/**
	 * On success it returns true at once and run then works on the new thread. If the thread can't
	 * be created or started, it sets progress to 100 so pollers stop. m_ip is still null here
	 * because no lookup has run.
	 */
	public boolean startTrace() {
		try {
			m_thPings = new Thread(this, "Route-Traceroute-"+this.hashCode());
			m_thPings.start();
			return true;
		}
		catch(Exception e) {
			OUT(" Traceroute startTrace for " + m_ip + " exception:" + e.getMessage());
		}
		catch(Throwable e) {
			OUT(" Traceroute startTrace for " + m_ip + " throwable:" + e.getMessage());
		}
		m_nPercentComplete = 100;
		return false;
	}
	
	public void stopTrace() {
	}

	public int getPercentComplete() {
		return m_nPercentComplete;
	}

	public int getDNSLookupTime() {
		return m_nDNSLookupTime;
	}

	/**
	 * Valid only after run's finally block has set the end time.
	 */
	public long getTraceTime() {
		return m_lEndTime-m_lStartTime;
	}

	/**
	 * The checks run in order: secure, then range, then private-use. The first that matches sets
	 * the error code, and no pings are sent. The finally block sets progress to 100 even after an
	 * exception, so a caller waiting for 100 does not wait forever.
	 */
	public void run() {
		try {
			m_lStartTime = System.currentTimeMillis();
			if (doLookup()) {
                if( IPSecure.isSecure(getIP()) ) {
                    m_sError = ERR_SECURE;
                    m_bError = true;
                }
				else if (m_bAllowRange && !withinAllowedRange(getIP())) {
					m_sError = ERR_RANGE;
					m_bError = true;
				}
                else if (IP.isPrivateUse(IP.toNum(getIP())) && !m_bAllowLocal) {
                    m_sError = ERR_LOCAL;
                    m_bError = true;
                }
                else {
                    m_nPercentComplete = 10;
                    // m_trhHops is created only on this path, so the hop accessors return null
                    // after a lookup or check failure.
                    m_trhHops = new TraceRouteHops(getIP());
                    doPings();
                }
			}
			else {
				m_sError = ERR_DNS;
				m_bError = true;
			}
		} catch(Exception e) {
            e.printStackTrace();

		} catch(Throwable t) {
			t.printStackTrace();

		} finally {
			m_lEndTime = System.currentTimeMillis();
			m_nPercentComplete = 100;
        }
	}

	/**
	 * A literal IP skips DNS. A resolution exception is swallowed and leaves ip null, which
	 * returns false and keeps the raw URL as the name. The lookup time is counted from
	 * m_lStartTime, so it is near zero for a literal IP.
	 */
	private boolean doLookup() {
		String ip = null;

		// Is this event an ip addr or a url?
		if (!IP.isIP(m_sUrl)) {
			try {
				ip = (InetAddress.getByName(m_sUrl)).getHostAddress();
			} catch(Exception e) {
			}
		}
		else
			ip = m_sUrl;

		m_ip = ip; 

		if (ip != null)
			m_nDNSLookupTime = (int) (System.currentTimeMillis() - m_lStartTime);

		if(ip == null) {
			m_sName = m_sUrl;
			return false;
		}

        // The reverse name comes from IPToName, with "?" when none is found.
        String name = IPToName.getName(ip);
        if(name != null)
            m_sName = name;
        else
            m_sName = "?";

		
		if(ip != null)
			return true;
		return false;
	}

	private boolean withinAllowedRange(String ip) {
		if(m_ipRange == null || m_ipRange.length == 0) return false;
		long nIP = IP.toNum(ip);
		for (int i = 0; i < m_ipRange.length; i++) {
			String tmpRange = m_ipRange[i];
			int index = tmpRange.indexOf("-");
			if (index == -1) {
				if(tmpRange.equals(ip)){
					return true;
				}
				else {
					continue;
				}
			}
			else { //Treat as a range if hyphen
				String sMin = tmpRange.substring(0,index);
				String sMax = tmpRange.substring(index+1);
				long nRangeMin = IP.toNum(sMin);
				long nRangeMax = IP.toNum(sMax);
				if ( nIP >= nRangeMin && nIP <= nRangeMax) {
					return true;
				}
				else {
					continue;
				}
			}
		}
		return false;
	}

	
	/**
	 * If the trimmed hops are empty or the last one lacks a reply from the target, a "..."
	 * placeholder and the target entry are added. Example: 5 hops without the target give 7
	 * entries, and null hops give just those 2 entries.
	 */
	public TraceRouteHop[] getTerminatedHopsData() {
		if(m_trhHops == null) return null;
		TraceRouteHop[] trhHops = getPublicHopsData();
		boolean bTarget = true;
		if(trhHops != null && trhHops.length != 0) {
			bTarget = !trhHops[trhHops.length-1].containsIPResponse(m_ip);
		}

		TraceRouteHop[] trhHopsReturn = null;
		if(bTarget) {
			trhHopsReturn = new TraceRouteHop[((trhHops==null)?0:trhHops.length)+2];

			for(int i=0;trhHops!=null&&i<trhHops.length;i++) {
				trhHopsReturn[i] = trhHops[i];
			}

			//Add the "..." blank node
			trhHopsReturn[trhHopsReturn.length-2] = new TraceRouteHop("...");

			//Add the target node
			trhHopsReturn[trhHopsReturn.length-1] = m_trhHops.getTargetInfo();
		}

		return bTarget?trhHopsReturn:trhHops;
	}
	
	/**
	 * Scans from the highest hop down and stops at the first index it picks as the top hop, then
	 * returns hops 0 through that index. It returns null when the record has no hops or no hop is
	 * picked.
	 */
	private TraceRouteHop[] getPublicHopsData() {
		if(m_trhHops == null) return null;

		boolean bGotTarget = m_trhHops.targeRespondedThroughTrace();
		if(RouteINI.getDebug()) Boot.appLog("TraceRoute.getPublicHopsData bGotTarget="+bGotTarget);

		int nTopHop = -1;

		TraceRouteHop[] trh = m_trhHops.getHops();
		if(RouteINI.getDebug()) Boot.appLog("TraceRoute.getPublicHopsData trh.length="+(trh==null?"NULL":trh.length+""));
		if(trh == null) return null;

		for(int i=trh.length-1;i>=0&&nTopHop==-1;i--) {
			if(trh[i] == null) {
				if(RouteINI.getDebug()) Boot.appLog("TraceRoute.getPublicHopsData trh["+i+"]==NULL");
				continue;
			}

			// A run of silent hops at the top is dropped. Example: if hops 6–8 are silent and hop
			// 5 replied, the scan picks 8 and walks back to 5, never going below 1.
			if(trh[i].hasOnlyNullResponses() && trh[i].getTTL()>0) {
				if(RouteINI.getDebug()) Boot.appLog("TraceRoute.getPublicHopsData trh["+i+"]==NULL RESP ttl="+trh[i].getTTL()+" resp="+trh[i].getResponses());
				nTopHop = i;
				//Back traverse previous ones until a hop with real responses (or hop 1) is reached
				while(nTopHop > 1) {
					nTopHop--;
					if(trh[nTopHop] != null && !trh[nTopHop].hasOnlyNullResponses()) break;
					if(RouteINI.getDebug()) Boot.appLog("TraceRoute.getPublicHopsData trh["+nTopHop+"]==NULL RESP so reducing top hop");
				}
			}
			else if(trh[i].hasOnlyNullResponses() && trh[i].getTTL() == 0) {
				//If complete star then set cause it could be the target
				if(RouteINI.getDebug()) Boot.appLog("TraceRoute.getPublicHopsData trh["+i+"]==NO RESP, setting top hop");
				nTopHop = i;
			}
			else if(bGotTarget && !trh[i].containsIPResponse(m_ip)) {
				if(RouteINI.getDebug())
					Boot.appLog("TraceRoute.getPublicHopsData trh["+i+"] not got "+m_ip+" ttl="+trh[i].getTTL()+" resp="+trh[i].getResponses());
				continue;
			}
			else if(bGotTarget && trh[i].containsIPResponse(m_ip)) {
				nTopHop = i;
				if(RouteINI.getDebug()) Boot.appLog("TraceRoute.getPublicHopsData trh["+i+"] GOT "+m_ip+", nTopHop="+nTopHop);
			}
			else {
				if(RouteINI.getDebug()) Boot.appLog("TraceRoute.getPublicHopsData loop nTopHop="+i);
				nTopHop = i;
			}
		}

		// The scan above stops at the highest hop holding the target; cut back to its first reply.
		for(int i=0;bGotTarget&&i<nTopHop;i++) {
			if(trh[i] != null && trh[i].containsIPResponse(m_ip)) nTopHop = i;
		}

		if(RouteINI.getDebug()) Boot.appLog("TraceRoute.getPublicHopsData nTopHop="+nTopHop);
		if(nTopHop == -1) return null;

		// nTopHop is an index, so the copy holds nTopHop+1 entries, hop 0 included.
		TraceRouteHop[] trhReturn = new TraceRouteHop[nTopHop+1];
		for(int i=0;i<trhReturn.length;i++) {
			trhReturn[i] = trh[i];
		}

		return trhReturn;
	}

	public void OUT(String s) {
		System.out.println((new Date()).toGMTString() + " - (" + Thread.currentThread().getName() + ")" + s);
	}





	/**
	 * Phase one sweeps TTL upward, sending m_nPingsPerHop pings per TTL, while progress moves from
	 * the entry value up by 40. Phase two sends single pings to TTLs whose end condition is unmet,
	 * with progress moving up by 50. It ends when all TTLs are done, none is left, or the time
	 * budget runs out.
	 */
	private void doPings() {
		int ttl = 0;
		int nMaxTTL = -1;

		// Allow export incremental percentage updates
		// Must break into before, after, and during sub-hops
		int nPercentVar = 40;
		// The entry value is 10, set by run just before.
		int nCached = getPercentComplete();

		// first get hops
		// loop while not ended
		while (((nMaxTTL = getEndTTL()) == -1 && ttl <= MAX_HOPS)) {
			for (int i = 0; i < m_nPingsPerHop; i++) {
				sendPing(ttl);
				try { Thread.sleep(INTER_PING_DELAY); } catch (Exception e) {;}
			}
			int nNow = calculatePercentage(nCached, nPercentVar, ttl, MAX_HOPS);

			if ( (nNow != getPercentComplete()) && RouteINI.getDebug())
				Boot.appLog("TraceRoute.doPings PERCENT=" + nNow);
			m_nPercentComplete = nNow;
			ttl++;
		}

		// Progress snaps to 50 after phase one.
		m_nPercentComplete = (nCached + nPercentVar >= 100) ? 99 : nCached + nPercentVar;
		nCached = m_nPercentComplete;
		nPercentVar = 50;
		if (nMaxTTL == -1) {
			OUT(" Traceroute for " + m_ip + " maxTTL setting to " + nMaxTTL);
			nMaxTTL = MAX_HOPS;
		}

		// Phase one leaves ttl past the end TTL; the retry search starts from the end TTL instead.
		if (ttl > nMaxTTL) ttl = nMaxTTL;

		long startPings = System.currentTimeMillis();
		// Example: 3 pings per hop with Paris on gives 64*3*200*2 + 8000 = 84800 ms.
		long timeoutMax = (MAX_HOPS * m_nPingsPerHop * INTER_PING_DELAY * (m_bParis ? 2:1))+ PING_TIMEOUT;

		while(!isEndCondition()) {
			// Searches round-robin from after the current TTL and wraps to 0. It returns -1 once
			// every TTL up to nMaxTTL has met its end condition.
			ttl = getNextTTL(ttl, nMaxTTL);

			if ((System.currentTimeMillis() - startPings) > timeoutMax) {
				OUT(" TraceRoute timeout for " + m_ip + " start=" + (new Date(startPings)).toGMTString() + " maxhops=" + MAX_HOPS + " pingsperhop=" + m_nPingsPerHop + " interpingdelay=" + INTER_PING_DELAY + " omni=" + ((m_bParis ? "2" : "1") + " pingtimeout=" + PING_TIMEOUT));
				break;
			}
			if(RouteINI.getDebug()) Boot.appLog("TraceRoute.doPings nextTTL="+ttl);
			if (ttl != -1) {
				sendPing(ttl);
				try {
					// The first count is scaled against the second. Example: 6 of 12 gives 50 +
					// 50*6/12 = 75.
					int[] nEnd = countEndCondition();
					if(RouteINI.getDebug()) Boot.appLog("TraceRoute.doPings endCondition="+nEnd[0]+"/"+nEnd[1]);
					int nNow = calculatePercentage(nCached, nPercentVar, nEnd[0], nEnd[1]);
					if ( (nNow != getPercentComplete()) &&RouteINI.getDebug())
						Boot.appLog("TraceRoute.doPings while PERCENT=" + nNow);
					m_nPercentComplete = nNow;
					Thread.sleep(INTER_PING_DELAY); 
				} catch (Exception e) {
                }
			}
			else {
				if(RouteINI.getDebug()) Boot.appLog("TraceRoute.doPings BREAK");
				break;
			}
		}
		if(RouteINI.getDebug()) Boot.appLog("TraceRoute.doPings FINISHED SENDING HOPS");
	}

	/**
	 * Checked in priority order: a router loop gives the highest TTL sent, then a target reply
	 * gives the target's TTL, then checkNullHops gives the highest TTL sent. -1 means keep
	 * sweeping.
	 */
	private int getEndTTL() {
		if(isRouterLoop()) {
			return m_trhHops.getMaxSentTTL();
		}
		else if(m_trhHops.targetResponded())
			return m_trhHops.getTargetTTL();
		else if (m_trhHops.checkNullHops(NULL_HOPS, NULL_HOP_RESPONSES))
			return m_trhHops.getMaxSentTTL();
		return -1;
	}

	/**
	 * Compares every pair of hops from the highest TTL that replied down to 1, leaving out hop 0.
	 * Any matching pair counts as a loop.
	 */
	private boolean isRouterLoop() {
		int nMax = m_trhHops.getMaxRespondedTTL();
		for(int i=nMax;i>=1;i--) {
			TraceRouteHop trh1 = m_trhHops.getHops()[i];
			if(trh1 == null) continue;
			for(int j=i-1;j>=1;j--) {
				TraceRouteHop trh2 = m_trhHops.getHops()[j];
				if(trh2 == null) continue;

				if(hopsContainSameIPs(trh1,trh2))
					return true;
			}
		}
		return false;
	}

	private boolean hopsContainSameIPs(TraceRouteHop trh1, TraceRouteHop trh2) {
		if(trh1 == null || trh2 == null) return false;
		if(trh1.getNodeCount() == 0 || trh2.getNodeCount() == 0) return false;

		// Hops with no nodes, or with different node counts, never match.
		if(trh1.getNodeCount() != trh2.getNodeCount()) return false;

		if(!isParis()) {
			//Just get the most popular hop of each and check those
			TraceRouteNode t1 = trh1.getPopularNode();
			TraceRouteNode t2 = trh2.getPopularNode();
			if(t1 == null || t2 == null) return false;
			if(t1.getIP() == null || t2.getIP() == null) return false;
			return (t1.getIP().equals(t2.getIP()));
		}

		// In Paris mode every node IP of the first hop must be among the second hop's responses.
		for(Enumeration e = trh1.getNodes(); e.hasMoreElements(); ) {
			TraceRouteNode trn = (TraceRouteNode) e.nextElement();
			if(!trh2.containsIPResponse(trn.getIP())) return false;
		}

		return true;
	}

	/**
	 * Returns -1 and logs when startTtl is outside 0..maxTTL. Example: with start 5 and max 8, if
	 * TTLs 6–8 are done but 2 is not, the forward search finds nothing and the wrap returns 2. The
	 * wrap includes startTtl itself.
	 */
	private int getNextTTL(int startTtl, int maxTTL) {
		int nTTL = -1;
		if (startTtl > maxTTL || startTtl < 0) {
			Boot.appLog("TraceRoute getNextTTL for " + m_ip + " parameter failing startTtl=" + startTtl + " maxTTL=" + maxTTL + " return negative one");
			return nTTL;
		}
		for (int i = startTtl + 1; i <= maxTTL; i++) {
			boolean bEnded = m_trhHops.isEndConditionFor(i, m_nPingsPerHop, NULL_HOP_RESPONSES, NULL_HOP_TIMEOUT, NODE_RESPONSES, NODE_TIMEOUT, isParis());
			if (!bEnded) {
				nTTL = i;
				break;
			}
		}
		if (nTTL == -1) {
			for (int i = 0; i <= startTtl; i++) {
				boolean bEnded = m_trhHops.isEndConditionFor(i, m_nPingsPerHop, NULL_HOP_RESPONSES, NULL_HOP_TIMEOUT, NODE_RESPONSES, NODE_TIMEOUT, isParis());
				if (!bEnded) {
					nTTL = i;
					break;
				}
			}
		}

		return nTTL;
	}

    private int[] countEndCondition() {
        return m_trhHops.countEndCondition(m_nPingsPerHop, NULL_HOP_RESPONSES, NULL_HOP_TIMEOUT, NODE_RESPONSES,
                                    NODE_TIMEOUT, isParis());
    }

	private boolean isEndCondition()
	{
		return m_trhHops.isEndCondition(m_nPingsPerHop, NULL_HOP_RESPONSES, NULL_HOP_TIMEOUT, NODE_RESPONSES,
									NODE_TIMEOUT, isParis());

	}

	/**
	 * m_trhHops exists before any ping is sent, because run creates it before doPings.
	 */
	public void gotPingReply(PingReply reply)
	{
		m_trhHops.addResponse(reply);
	}

	private void sendPing(int nSendTTL)
	{
		// The send is recorded before the request is queued, so the hop's sent count is in place
		// before any reply to it is added.
		m_trhHops.pingSent(nSendTTL);
		PingRequest ping = new PingRequest(this, m_ip, nSendTTL, PACKET_SIZE, (int) PING_TIMEOUT);
		g_threadpool.send(ping);
	}


	private String getIP() {
		return m_ip;
	}

	private String getName() {
		return (m_sName==null)?"-":m_sName;
	}

	public boolean isError() {
		return m_bError;
	}

	public String getError() {
		return m_sError;
	}
	
	public boolean isParis() {
		return m_bParis;
	}

	/**
	 * Comma-separated: IP, name, local address and node count, then each hop's text. Example: two
	 * hops give "ip,name,local,2,hop0,hop1", and null hops give the four leading fields with a
	 * count of 0.
	 */
	public String toStringRoute(TraceRouteHop[] trh,boolean bGeoSet) {
		StringBuffer buf = new StringBuffer();

		buf.append(getIP()+",");
		buf.append(getName()+",");
			//name
		buf.append(route.getLocalHostAddress()+",");
            //local ip
		buf.append(countNodes(trh,bGeoSet));
			//node count


		for(int i=0;trh!=null&&i<trh.length;i++) {
			buf.append(",");
			buf.append(trh[i].toString(bGeoSet));
		}

		return buf.toString();
	}

	/**
	 * With bGeoSet it covers every node's location, otherwise only each hop's most popular node.
	 * Records are separated by tabs, and each place key appears once, in first-seen order.
	 */
	public static String toStringGEO(TraceRouteHop[] trh,boolean bGeoSet) {
		GeoObject geo;
		StringBuffer buf = new StringBuffer();
		Vector vTrack = new Vector();
		for(int i=0;trh!=null&&i<trh.length;i++) {
			if(bGeoSet) {
				for(Enumeration en=trh[i].getNodes();en.hasMoreElements();){
					TraceRouteNode node = ((TraceRouteNode)en.nextElement());
					appendGeo(node.getLocation(), buf, vTrack);
				}
			}
			else {
				geo = trh[i].getPopularNode() == null?null:trh[i].getPopularNode().getLocation();
				appendGeo(geo, buf, vTrack);
			}
		}
		return buf.toString();
	}
	
	private static void appendGeo(GeoObject geo, StringBuffer buf, Vector vTrack) {
		// Null locations, the NULLGEO sentinel and null place keys add nothing.
		String key = (geo != null && geo != GeoObject.NULLGEO)?geo.getPlaceKey():null;
		if(key != null) {
			if(!vTrack.contains(key)) {
				vTrack.addElement(key);
				buf.append(key)			//GEOKEY
				   .append(";");
				double[] dLatLon = geo.getLatLon();
				// Missing coordinates or names are written as "-", so every record keeps five
				// fields.
				buf.append((dLatLon != null)?dLatLon[0]+";"+dLatLon[1]+";":"-;-;");	//LATLON
				String sFullName = geo.getDescription();
				String sShortName = geo.getShortName();
				buf.append((sFullName != null)?sFullName:"-").append(";");
				buf.append((sShortName != null)?sShortName:"-");
				buf.append("\t");
			}
		}
	}

	/**
	 * Without bGeoSet this is the number of hops. With it, each hop adds its node count, and a hop
	 * with no nodes still adds one. Example: nodes 2, 0 and 3 give 6.
	 */
	public static int countNodes(TraceRouteHop[] trh, boolean bGeoSet) {
		if(!bGeoSet) return (trh!=null?trh.length:0);
		int nCount = 0;
		for(int i=0;trh!=null&&i<trh.length;i++) {
			int nTemp = trh[i].getNodeCount();
			nCount+=(nTemp==0?1:nTemp);
		}
		return nCount;
	}

    //Maps nUse/nRef onto nRange above nBaseline, capped at 99
    private static int calculatePercentage(int nBaseline, int nRange, int nUse, int nRef)
    {
          int nReturn = nBaseline;
          // A zero reference returns the baseline rather than dividing by zero.
          if(nRef == 0) return nReturn;

          nReturn+=(nRange*nUse)/nRef;
          // Capping at 99 means only run's finally block and startTrace's failure path ever report
          // 100.
          return (nReturn<0?nReturn:(nReturn>=100?99:nReturn));
    }

}
