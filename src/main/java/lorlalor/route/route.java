/*
 * Runs route traces and serves their results to an applet over HTTP, as a plugin of the host
 * server. startup registers the single instance in g_route and loads the map specs and the two
 * address lists from RouteINI. The plugin also supplies the host with its database fields,
 * test-spec options and applet text and config fields. getHttpResponse branches on the URL. Live
 * traces poll a TraceRoute once a second and stream only the values that changed; relookup polls
 * NetWhois for hop IPs for up to 20 seconds; detail and table requests read stored DetailFile
 * keys; map requests render JPEG tiles into the plugin's map directory or serve them from it.
 * createMap finds that directory through the static instance, so startup must run before any map
 * request.
 */
package lorlalor.route;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import myspeedserver.server.AppletConfigField;
import myspeedserver.server.Boot;
import myspeedserver.server.CountryCodes;
import myspeedserver.server.DNSToLoc;
import myspeedserver.server.DatabaseField;
import myspeedserver.server.DetailFile;
import myspeedserver.server.DomWhois;
import myspeedserver.server.GeoObject;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.IPToRIR;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MasterFileRecord;
import myspeedserver.server.MySpeedClient;
import myspeedserver.server.NetWhois;
import myspeedserver.server.Places;
import myspeedserver.server.PluginTest;
import myspeedserver.server.TestSpec;
import myspeedserver.server.TestSpecConfigField;
import myspeedserver.server.Util;
import myspeedserver.server.VDB;

public class route extends IPlugin
{
	/**
	 * Key of the applet field holding the tab name; it is the first entry of m_appletFields.
	 */
	public static final String RCTAG_TAB_NAME = "route.rcTabName";
	
	/**
	 * Text values used as defaults for the yes/no test options; parseBoolean accepts "yes" or
	 * "true" in any case, so these two strings map to true and false.
	 */
	public static final String TYPE_BOOL_TRUE = "yes";
	public static final String TYPE_BOOL_FALSE = "no";
	/**
	 * Returned by getDatabaseMask as this plugin's database bit mask.
	 */
	public static final short DB_ROUTE = 3;
	
	/**
	 * Set by startup and read through getRoute; it is null until startup has run, and createMap
	 * uses it to find the map directory.
	 */
	private static route g_route = null;
	
	public String getName() { return "route"; }
	public String getDescription() { return " The Route plugin allows you test the route quality of the agent's Internet connection."; }
	public String getDisplayName() { return "Internet Route"; }
	public String getShortDisplayName() { return "MyRoute"; }
	public short getDatabaseMask() { return DB_ROUTE; }

	/**
	 * Takes no server-level settings, so getServerConfig has nothing to report and returns null.
	 */
	public void setServerConfig(KeyValueLine kvl) {}
	public String[][] getServerConfig() { return null; }

	public int getBuildNumber() { return 1; }
	public int getMinRequiredServerVersion() { return -1; }
	
	/**
	 * Registers this instance first, then reloads the map specs and rebuilds both address tables
	 * from the stored RouteINI text. Any exception is printed and swallowed, and true is still
	 * returned, so the host sees a successful start even when a load fails.
	 */
	protected boolean startup()
	{
		try
		{
			// Assigned before the calls that may throw, so getRoute works even if a later load
			// fails.
			g_route = this;
			MapSpecs.reboot();
			IPToName.init(RouteINI.getIPToNames());
			IPSecure.init(RouteINI.getSecureIPs());
		}
		catch(Exception e)
		{
			System.out.println("Startup Exception");
			e.printStackTrace();
		}
		return true;
	}
	
	protected boolean shutdown()
	{
		return true;
	}
	
	public boolean startServer() { return true; }
	public boolean stopServer() { return true; }
	public void reconfigureServer() {}
	
	/**
	 * Returns a 2 by 2 table: row 0 holds the option keys and row 1 their current values, in the
	 * same order. The result is null while the plugin is disabled. The outer type is Object[][],
	 * but both rows are String arrays.
	 */
	public Object[][] getMSSOptions()
	{
		if(isEnabled())
		{
			Object[][] ret = new Object[2][2];
			ret[0] = new String[] {"route.secureips","route.iptoname" };
			ret[1] = new String[] {RouteINI.getSecureIPs(),RouteINI.getIPToNames()};
			return ret;
		}
		return null;
	}	

	/**
	 * Each DatabaseField names one stored result column, with a label and a description; the short
	 * type code and the two integers are passed unchanged to DatabaseField, which defines their
	 * meaning.
	 */
	private final DatabaseField m_fieldHops = 
		new DatabaseField(this,"hops","Route hops",
			"The number of hops in the Internet route from source to target", "", 
			(short)2,20,25,false,0);

	private final DatabaseField m_fieldMSToEnd = 
		new DatabaseField(this,"endms","Response to end",
			"The time taken for the end hop to respond", "", 
			(short)2,150,200,false,0);
	
	private final DatabaseField m_fieldMaxMS = 
		new DatabaseField(this,"maxms","Max ms",
			"The maximum response time given by any hop in the route", "", 
			(short)2,150,200,false,0);
	
	private final DatabaseField m_fieldLossToEnd = 
		new DatabaseField(this,"endloss","Loss to end",
			"The packet loss to the target", "", 
			(short)2,10,25,false,0);

	private final DatabaseField m_fieldMaxLoss = 
		new DatabaseField(this,"maxloss","Max loss",
			"The maximum packet loss suffered by any hop in the route", "", 
			(short)2,10,25,false,0);

	private final DatabaseField m_fieldDNSTime = 
		new DatabaseField(this,"dnstime","DNS Time",
			"The time taken to perform the DNS lookup", "", 
			(short)2,50,1000,false,0);

	private final DatabaseField m_fieldEnteredName = 
		new DatabaseField(this,"enteredname","Trace to",
			"The host traced, as it was entered", "", 
			(short)3,0,0,false,0);

	private final DatabaseField m_fieldIP = 
		new DatabaseField(this,"ipto","Target IP",
			"The IP address of the traced host", "", 
			(short)3,0,0,false,0);
			
	private final DatabaseField m_fieldIPName = 
		new DatabaseField(this,"nameto","Target RDNS",
			"The RDNS name of the traced host", "", 
			(short)3,0,0,false,0);
				
	private final DatabaseField m_fieldIPFrom = 
		new DatabaseField(this,"ipfrom","Trace from",
			"The IP address the test was performed from", "", 
			(short)3,0,0,false,0);
		
	/**
	 * getDatabaseFields reports the fields in this order, so the entered target name comes first
	 * even though it is declared after the numeric fields.
	 */
	private final DatabaseField[] m_fields = new DatabaseField[] 
	{
		m_fieldEnteredName, 
		m_fieldHops, 
		m_fieldMSToEnd, 
		m_fieldMaxMS, 
		m_fieldLossToEnd, 
		m_fieldMaxLoss, 
		m_fieldDNSTime,
		m_fieldIP, 
		m_fieldIPName, 
		m_fieldIPFrom
	};

	public DatabaseField[] getDatabaseFields() { return m_fields; }
	
	/**
	 * Individual 'RUN' settings (options) for every single trace test
	 */
	
	private static final int PINGS_PER_HOP = 7;
	/**
	 * These constants act twice: as the text defaults of the numeric test options below, and in
	 * createTraceRoute as fallbacks when the request's own values are missing or do not parse.
	 */
	private static final long PING_TIMEOUT = 8000;
	private static final int PINGS_PER_NODE = 4;
	private static final long NODE_TIMEOUT = 6000;
	private static final int NULL_HOP = 4;
	private static final int NULL_TERMINATE = 4;
	/**
	 * Only main reads this; the applet trace path takes the omni flag from the request's "omni"
	 * field.
	 */
	private static final boolean ALLOW_OMNI = true;
	
	/**
	 * The test options themselves 
	 */

	private final TestSpecConfigField m_testDoOmniTrace = new TestSpecConfigField(this,"doomnitrace",3,""+TYPE_BOOL_TRUE);
	/**
	 * Options stored per test spec, each with a type code and a default text; createTraceRoute
	 * reads iprange, allowiprange and allowlocal from the selected TestSpec by these names.
	 */
	private final TestSpecConfigField m_testAllowLocal = new TestSpecConfigField(this,"allowlocal",3,""+TYPE_BOOL_FALSE);
	private final TestSpecConfigField m_testAllowAny = new TestSpecConfigField(this,"allowtraceany",3,""+TYPE_BOOL_FALSE);
	private final TestSpecConfigField m_testDefaultAddress = new TestSpecConfigField(this,"defaultaddress",2,"CLIENT");
	private final TestSpecConfigField m_testAllowIPRange = new TestSpecConfigField(this,"allowiprange",3,""+TYPE_BOOL_FALSE);
	private final TestSpecConfigField m_testIPRange = new TestSpecConfigField(this,"iprange",2,"");
	private final TestSpecConfigField m_testTraceList = new TestSpecConfigField(this,"tracelist",2,"CLIENT");
	
	/**
	 * Numeric run options whose default texts come from the constants above.
	 */
	private final TestSpecConfigField m_testPingsPerHop = new TestSpecConfigField(this,"pingsperhop",1,""+PINGS_PER_HOP);
	private final TestSpecConfigField m_testPingTimeout = new TestSpecConfigField(this,"pingtimeout",1,""+PING_TIMEOUT);
	private final TestSpecConfigField m_testNullHop = new TestSpecConfigField(this,"nullhop",1,""+NULL_HOP);
	private final TestSpecConfigField m_testNullTerminate = new TestSpecConfigField(this,"nullterminate",1,""+NULL_HOP);
	private final TestSpecConfigField m_testPingsPerNode = new TestSpecConfigField(this,"pingspernode",1,""+PINGS_PER_NODE);
	private final TestSpecConfigField m_testNodeTimeout = new TestSpecConfigField(this,"nodetimeout",1,""+NODE_TIMEOUT);
	
	private final TestSpecConfigField m_testTraceFrom = new TestSpecConfigField(this,"tracefrom",2,"");
	
	/**
	 * Every option declared above, returned by getTestSpecConfigFields; this class reads only some
	 * of them directly.
	 */
	private final TestSpecConfigField[] m_testFields = new TestSpecConfigField[] 
	{
		m_testDoOmniTrace,
		m_testAllowLocal,
		m_testAllowAny,
		m_testDefaultAddress,
		m_testAllowIPRange,
		m_testIPRange,
		m_testTraceList,
		m_testPingsPerHop,
		m_testPingTimeout,
		m_testNullHop,
		m_testNullTerminate,
		m_testPingsPerNode,
		m_testNodeTimeout,
		m_testTraceFrom
	};
	
	public TestSpecConfigField[] getTestSpecConfigFields() { return m_testFields; }

	/**
	 * Each applet entry holds a key, a type byte, a default value and a flag. In this list, type 1
	 * entries hold numbers, type 2 text and type 3 yes or no. Texts use $0, $1 and $2 as
	 * placeholders. The colour entries are lines of "threshold,#RRGGBB". Each pair of numeric
	 * warn/bad values comes just before the good, warn and bad texts for the same measure.
	 */
	private final AppletConfigField[] m_appletFields = new AppletConfigField[]
	{

		/**
		 * Applet messages
		 */
		
		new AppletConfigField(RCTAG_TAB_NAME,(byte)2,"route2",false),		
		new AppletConfigField("route.reportfrom",(byte)2,"Perform connection test from",false),
		
		new AppletConfigField("route.erriprange",(byte)2,"IP is outside the allowed range",false),
		new AppletConfigField("route.errdns",(byte)2,"DNS Lookup failed",false),
		new AppletConfigField("route.errlocal",(byte)2,"Tracing to local IPs is not permitted.",false),
		new AppletConfigField("route.errsecure",(byte)2,"DNS lookup failed",false),
		new AppletConfigField("route.reportto",(byte)2,"Perform connection test to",false),
		new AppletConfigField("route.to",(byte)2,"to",false),
		new AppletConfigField("route.start",(byte)2,"Start",false),
		new AppletConfigField("route.stop",(byte)2,"Stop",false),
		new AppletConfigField("route.table",(byte)2,"Table",false),
		new AppletConfigField("route.map",(byte)2,"Map",false),
		new AppletConfigField("route.graph",(byte)2,"Performance Graph",false),
		new AppletConfigField("route.analysis",(byte)2,"Analysis",false),
		new AppletConfigField("route.thisserver",(byte)2,"This Server",false),
		new AppletConfigField("route.mycomputer",(byte)2,"My Computer",false),
		new AppletConfigField("route.view",(byte)2,"View",false),
		
		new AppletConfigField("route.begintext",(byte)2,"To begin, enter an address (eg: www.vendor.example) above and click Start",false),
		new AppletConfigField("route.autobegintext",(byte)2,"Click Start to begin this test",false),
		new AppletConfigField("route.tracecomplete",(byte)2,"Connection test for $0 completed",false),
		new AppletConfigField("route.tracing",(byte)2,"Testing $0 ($1% completed)",false),
		new AppletConfigField("route.tracingagent",(byte)2,"Waiting for agent to run and return with data",false),
		new AppletConfigField("route.waitagentextradata",(byte)2,"Data returned, now querying server for location and network information",false),
		new AppletConfigField("route.gotagentintermediatedata",(byte)2,"Agent running and is returning trace data",false), 
		
		new AppletConfigField("route.completeagentextradata",(byte)2,"Data recall complete",false),
		
		new AppletConfigField("route.close",(byte)2,"Close",false),
		new AppletConfigField("route.whoispermitted",(byte)3,"yes",false),
		new AppletConfigField("route.whoispleasewait",(byte)2,"Please wait as the whois data is found...",false),
		new AppletConfigField("route.whoiscannotconnect",(byte)2,"Error: Could not find the whois data. Are you still connected to the Internet?",false),
		new AppletConfigField("route.whoisnotpermitted",(byte)2,"Sorry, whois information has been disabled by the administrator of this server",false),
		new AppletConfigField("route.enteruserpass",(byte)2,"Please enter your username and password to log on to MyConnection Server",false),
		new AppletConfigField("route.username",(byte)2,"Username",false),
		new AppletConfigField("route.password",(byte)2,"Password",false),
		new AppletConfigField("route.logon",(byte)2,"Log On",false),
		new AppletConfigField("route.servernotavailable",(byte)2,"Could not log on - the server may be down. Please try again.",false),
		new AppletConfigField("route.userpasswrong",(byte)2,"The username or password you entered was incorrect. Please try again.",false),
		new AppletConfigField("route.toomanyusers",(byte)2,"There are currently too many users on this server. Please try later.",false),
		new AppletConfigField("route.defaultpasswordwarn",(byte)2,"Warning: The applet logon details are currently set to the default of admin / hello.",false),
		new AppletConfigField("route.detachpermitted",(byte)3,"yes",false),
		new AppletConfigField("route.detachtitle",(byte)2,"MyConnection Server Applet",false),
		
		new AppletConfigField("route.userlimitreached",(byte)2,"You have reached your maximum number of traces for this period. Please try later.",false),
		new AppletConfigField("route.limitreachedurl",(byte)2,"http://www.vendor.example/",false),
		
		new AppletConfigField("route.traceheading",(byte)2,"MyConnection Server Connection Test to $1\n        Performed on $0",false), 
		new AppletConfigField("route.creatingnta",(byte)2,"Creating NTA for download...",false),
		new AppletConfigField("route.cannotcommunicate",(byte)2,"Cannot communicate with server to download NTA",false),
		new AppletConfigField("route.downloadnta",(byte)2,"Please click the NTA download link above to continue this test",false),
		new AppletConfigField("route.ntadidnotconnect",(byte)2,"The NTA did not connect to the server. Please try the connection test again.",false),
		new AppletConfigField("route.ntawait",(byte)2,"Waiting for the NTA to connect to the server...",false),
		
		/**
		 * Table column headings
		 */

		new AppletConfigField("route.colhop",(byte)2,"Hop",false),
		new AppletConfigField("route.colloss",(byte)2,"%loss",false),
		new AppletConfigField("route.colip",(byte)2,"IP Address",false),
		new AppletConfigField("route.colnname",(byte)2,"Node Name",false),
		new AppletConfigField("route.colloc",(byte)2,"Location",false),
		new AppletConfigField("route.colms",(byte)2,"ms",false),
		new AppletConfigField("route.colgraph",(byte)2,"Graph",false),
		new AppletConfigField("route.colnet",(byte)2,"Network",false),			

		new AppletConfigField("route.tablecolours",(byte)2,"0,#E0F5BF\n100,#FFEEB3\n200,#FFD9D9",true),
		new AppletConfigField("route.routegraphcolours",(byte)2,"0,#00FF80\n50,#C0FFC0\n90,#FFFFC0\n150,#FFC0C0\n300,#FF8080",true), 
		
		/**
		 * Summary
		 */
		
		new AppletConfigField("route.summ-routegraphlabelthreshold",(byte)1,"50",false), 
		
		/**
		 * Route graph
		 */
		new AppletConfigField("route.rg-routegraphlabelthreshold",(byte)1,"20",false), 
		

		new AppletConfigField("route.showtabs",(byte)2,"summary,table,graph,analysis,map,netnode",false),
		new AppletConfigField("route.summary",(byte)2,"Summary",false),
		
		/**
		 * Map tab
		 */
		
        new AppletConfigField("route.mapname",(byte)2,"pol",false), 
        new AppletConfigField("route.mapmaxzoom",(byte)1,"4",false), 
        new AppletConfigField("route.maplinecolor",(byte)2,"#000000",false),
        new AppletConfigField("route.mapshowlabels",(byte)2,"yes",false),
		new AppletConfigField("route.allowtargetedit",(byte)3,"yes",true),
		new AppletConfigField("route.allowmycomputer",(byte)3,"yes",true),
		new AppletConfigField("route.allowntas",(byte)3,"yes",true),
		new AppletConfigField("route.progress",(byte)2,"Progress",false),
        
        
		new AppletConfigField("route.enterhost",(byte)2,"To begin, enter a host name (eg: <b>www.vendor.example</b> or <b>203.0.113.48</b>) in the box above and press <b>Start</b>.",false),

		new AppletConfigField("route.atleast",(byte)2,"at least $0",false),
		
		new AppletConfigField("route.numerraticms",(byte)1,"50",false), 
		new AppletConfigField("route.numerraticpercent",(byte)1,"50",false), 
		new AppletConfigField("route.warnerratic",(byte)2,"Hop $0 is responding in an erratic manner, varying between $1 and $2ms response time. This could be indicative of problems at this point.",false),
		
		new AppletConfigField("route.numwarnhops",(byte)1,"15",false), 
		new AppletConfigField("route.numbadhops",(byte)1,"25",false),
		new AppletConfigField("route.nonumhops",(byte)2,"Number of hops: test failed",false),
		new AppletConfigField("route.goodnumhops",(byte)2,"This route has $0 hops, which is low, so there are fewer potential points of failure",false),
		new AppletConfigField("route.warnnumhops",(byte)2,"This route has $0 hops, which is relatively high, so there are more potential points of failure",false), 
		new AppletConfigField("route.badnumhops",(byte)2,"This route has $0 hops, which is high, so there are many potential points of failure",false), 
		
		new AppletConfigField("route.numwarnmaxresponse",(byte)1,"180",false), 
		new AppletConfigField("route.numbadmaxresponse",(byte)1,"300",false),
		new AppletConfigField("route.nomaxresponse",(byte)2,"Max response: test failed",false),
		new AppletConfigField("route.goodmaxresponse",(byte)2,"The maximum response time for any hop in this route was $0 ms, which is good",false),
		new AppletConfigField("route.warnmaxresponse",(byte)2,"The maximum response time for any hop in this route was $0 ms, which is relatively slow. There could be problems with this route, or the slow hop could be located far away",false), 
		new AppletConfigField("route.badmaxresponse",(byte)2,"The maximum response time for any hop in this route was $0 ms, which is poor. The slow hop is probably experiencing high load and is therefore not working to its full potential",false), 
		
		
		new AppletConfigField("route.numwarndnstime",(byte)1,"100",false), 
		new AppletConfigField("route.numbaddnstime",(byte)1,"500",false), 
		new AppletConfigField("route.instantdnstime",(byte)2,"The DNS lookup completed in 2ms or less - this is usually a result of caching",false),
		new AppletConfigField("route.gooddnstime",(byte)2,"The DNS lookup completed in $0 ms, which is good",false),
		new AppletConfigField("route.warndnstime",(byte)2,"The DNS lookup time was $0 ms, which is relatively slow. There could be problems with the DNS server on the originating network",false),
		new AppletConfigField("route.baddnstime",(byte)2,"The DNS lookup time was $0 ms, which is poor. There could be problems with the DNS server on the originating network",false), 
		
		
		new AppletConfigField("route.numwarnavgresponse",(byte)1,"120",false), 
		new AppletConfigField("route.numbadavgresponse",(byte)1,"200",false), 		
		new AppletConfigField("route.noavgresponse",(byte)2,"Average response: test failed",false),
		new AppletConfigField("route.goodavgresponse",(byte)2,"The average response time for hops in this route was $0 ms, which is good",false),
		new AppletConfigField("route.warnavgresponse",(byte)2,"The average response time for hops in this route was $0 ms, which is relatively slow. If the remote network is located far away, this is probably not an issue; if not it could indicate problems",false),
		new AppletConfigField("route.badavgresponse",(byte)2,"The average response time for hops in this route was $0 ms, which is poor. Hops on this route are either very far away or experiencing problems",false),
		
		new AppletConfigField("route.numwarnmaxloss",(byte)1,"10",false), 
		new AppletConfigField("route.numbadmaxloss",(byte)1,"50",false), 
		new AppletConfigField("route.nomaxloss",(byte)2,"Max packet loss: test failed",false),
		new AppletConfigField("route.goodmaxloss",(byte)2,"The maximum packet loss along this route was $0%, which is reasonable",false),
		new AppletConfigField("route.warnmaxloss",(byte)2,"The maximum packet loss along this route was $0%, which is indicative of problems",false),
		new AppletConfigField("route.badmaxloss",(byte)2,"The maximum packet loss along this route was $0%, which either indicates that there are firewalls on the route blocking MyConnection Server's diagnostic packets, or there are hops with serious problems",false),
		
		new AppletConfigField("route.connected",(byte)2,"Successfully connected to $0 port $1 - this means the end server is responding",false),
		new AppletConfigField("route.connectedserver",(byte)2,"Successfully connected to $0 port $1 - this means the end server is responding (and running server $2)",false),
		new AppletConfigField("route.refused",(byte)2,"Connections to $0 port $1 were actively refused - this shows that the end server responds, but that the application is unavailable",false),
		new AppletConfigField("route.didnotconnect",(byte)2,"Could not connect to $0 port $1 - the server is not responding to requests",false),
		
		new AppletConfigField("route.javascript",(byte)2,
			"setResults($DBID, $FROM, $TO, $HOPNUMARRAY, $IPARRAY, $DNSARRAY, $MSARRAY, $LOSSARRAY, $LOCATIONARRAY, $NETWORKARRAY);",
			false),
			
		new AppletConfigField("route.go",(byte)2,"",false),
		
		new AppletConfigField("route.netnode",(byte)2,"OmniPath",false),
		new AppletConfigField("route.netnodeinit",(byte)2,"OmniPath discovers all routes to the destination",false), 
		new AppletConfigField("route.netnodehelp",(byte)2,"Mouse-over any network node for statistics. Click and drag to move.",false),
		new AppletConfigField("route.netnodefirewall",(byte)2,"Firewall",false), 
		new AppletConfigField("route.netnodenoresp",(byte)2,"No ICMP/UDP responses (firewalled?)",false), 
		new AppletConfigField("route.netnodenorespsection",(byte)2,"No responses for this section of the route",false), 		
		
		new AppletConfigField("route.beginautosingular",(byte)2,"Set to trace from the server to $0.",false),
		new AppletConfigField("route.beginautosingularmycomp",(byte)2,"Set to trace from my computer to $0.",false),
		new AppletConfigField("route.beginautomultiple",(byte)2,"Set to trace a total of $1 addresses starting with $0.",false), 
		new AppletConfigField("route.promptstart",(byte)2,"Click Start to begin",false),
			
		new AppletConfigField("route.showtabsummary",(byte)3,"yes",false), 
		new AppletConfigField("route.showtabtable",(byte)3,"yes",false), 
		new AppletConfigField("route.showtabgraph",(byte)3,"yes",false),
		new AppletConfigField("route.showtabanalysis",(byte)3,"yes",false),  
		new AppletConfigField("route.showtabmap",(byte)3,"yes",false),
		new AppletConfigField("route.showtabnetnode",(byte)3,"yes",false),
	};
	
	/**
	 * Returns the full applet settings array.
	 */
	public AppletConfigField[] getAppletConfigFields() { return m_appletFields; }

	/**
	 * The plugin contributes a single applet tab.
	 */
	public String[] getAppletTabs()
	{
		return new String[] { "route" };
	}
	
	public String[] getAppletTests() { return null; }
		
	/**
	 * Branches on the request path. The relookup, md, dwhois, nwhois and trace branches write
	 * their own output and then fall through to the generic 200 response at the end, which reports
	 * one byte written. An exception in the map-file branch and any unknown path also end there.
	 * The other branches return their own response.
	 */
	public HttpResponse getHttpResponse(MySpeedClient client, String url, KeyValueLine params,Vector inhdrs, Vector outhdrs)
	{
		// Relookup: the request carries comma-separated hop IPs and, optionally, names in the same
		// order. For each IP the reply streams "ip,name=", "ip,geo=" and "ip,nwho=" lines, then a
		// final EOF line.
		if(url.equals("/applet/relookup"))
		{
			String ips = params.get("detail.ips");
			String names = params.get("detail.nname");
			
			// With no IPs the reply is just EOF; bytesWritten is 3, the length of those three
			// characters.
			if(ips == null)
			{
				client.println("EOF");
				client.flushOutput();
				HttpResponse ret = new HttpResponse();
				ret.bytesWritten = 3;
				return ret;
			}
			
			ips = URLDecoder.decode(ips);
			if(names != null) { names = URLDecoder.decode(names); }
			
			String[] sips = Util.stringToStringArray(ips,",");
			// snames may be shorter than sips; the index checks below fall back to IPToName for
			// any IP with no matching name.
			String[] snames = (names == null) ? null : Util.stringToStringArray(names,",");
			boolean[] done = new boolean[sips.length];
			int ndone = 0;
			// A single 20-second budget, in milliseconds, shared by all IPs, not one per IP.
			long timeToWait = 20000;
			long startTime = System.currentTimeMillis();
						
			client.sendHeader(200,outhdrs,-1,"application/octet-stream");
			
			// queue up the IPs in case they're not in already
			
			for(int i=0;i<sips.length;i++)
			{
				// The return values are ignored here; the loop below asks again and records an IP
				// only once its answer is non-null.
				NetWhois.getNetWhoisFor(sips[i]);
			}
					
			// Polls every 500 ms until every IP has a NetWhois result or the budget runs out;
			// done[] makes sure each IP is reported at most once in this loop.
			while(System.currentTimeMillis() - startTime < timeToWait && ndone < sips.length)
			{		
				for(int i=0;i<sips.length;i++)
				{
					if(!done[i])
					{
						NetWhois w = NetWhois.getNetWhoisFor(sips[i]);
						if(w != null)
						{
							done[i] = true;
							ndone++;
														
							GeoObject go = null;
							
							String name;
								
							// A supplied name other than "*" is used only to look up the location
							// and is not echoed back. Otherwise IPToName supplies the name, which
							// is also sent. Example: IPs "a,b" with names "r1,*" look up a's
							// location by r1 and sends no name line, while b gets both a name and
							// a location from IPToName.
							if(snames != null && i < snames.length && !"*".equals(snames[i]))
							{
								name = null;
								go = DNSToLoc.lookup(snames[i]);
							}
							else
							{
								name = IPToName.getName(sips[i]);
								go = DNSToLoc.lookup(name);
							}

							// Falls back to the whois location when the name-based lookup finds
							// nothing; NULLGEO counts as no location, so no geo line is sent for
							// it.
							if(go == null) { go = w.getLocation(); }
							// Commas and semicolons become spaces because the reply uses them as
							// field separators.
							if(name != null) { client.println(sips[i] + ",name=" + safeString(name,new char[] {',',';'})); }
							if(go != null && go != GeoObject.NULLGEO) 
							{ 
								client.println(sips[i] + ",geo=" + geoToString(go)); 
							}
							client.println(sips[i] + ",nwho=" + safeString(w.getISP(),new char[] {',',';'})); 
							// Flushed after each IP so the applet receives results as they arrive,
							// rather than only at the end.
							client.flushOutput();
						}
					}
				}
				try { Thread.sleep(500); } catch(Exception e){}
			}
			
			// report the IPs that did not complete in time, so the client still gets an answer for each
			
			for(int i=0;i<sips.length;i++)
			{
				// IPs that timed out still get a nwho line of "-" and always a geo line;
				// geoToString turns a null or NULLGEO location into "-;0;0;-;-".
				if(!done[i])
				{
					client.println(sips[i] + ",nwho=" + "-");

					String name = null;					
					GeoObject go = null;

					if(snames != null && i < snames.length && !"*".equals(snames[i]))
					{
						go = DNSToLoc.lookup(snames[i]);
					}
					else
					{
						name = IPToName.getName(sips[i]);
						go = DNSToLoc.lookup(name);
					}
					
					if(name != null)
					{
						client.println(sips[i] + ",name=" + safeString(name,new char[] {',',';'}));
					}
					client.println(sips[i] + ",geo=" + geoToString(go)); 
				}
			}

			client.println("EOF");
			client.flushOutput();
		}
		else
		if(url.equals("/applet/detailrequest"))
		{
			// A positive result from doPermission ends the request here, and that number is
			// reported as the bytes written.
			int n = client.doPermission(outhdrs,url,16);
			if(n > 0)
			{
				HttpResponse ret = new HttpResponse();
				ret.bytesWritten = n;
				return ret;
			}
			
			long dbid = 0L;
			int id = 0;
			
			// A missing or malformed id leaves dbid at 0, so df stays null and the method returns
			// null.
			try { dbid = Long.parseLong(params.get("id")); } catch(Exception e) {}
			try { id = Integer.parseInt(params.get("serverid")); } catch(Exception e) {}
			
			DetailFile df = (dbid == 0L) ? null : Boot.getDatabase().getDetailFile(dbid,id);	
			
			// Returns null here rather than an HTTP error response.
			if(df == null) return null;
			
			// The master record supplies the test time and the PluginTest used to format every
			// plugin's database fields below.
			MasterFileRecord mfr = Boot.getDatabase().getMasterFile().getRecord(df.getDate(),dbid,id);
			PluginTest tr = PluginTest.fromMasterFileRecord(mfr,Boot.getDatabase());
			DatabaseField[] dbFields = getAllDatabaseFields();
									
			StringBuffer sb = new StringBuffer();

			// Stored detail values are copied as text. ms, loss, hops and ips are written whenever
			// no error is stored; the other keys are written only when present.
			String ms = (String)df.getKey("ms");	
			String loss = (String)df.getKey("loss");	
			String ips = (String)df.getKey("ips");	
			String hops = (String)df.getKey("hops");
			String maxms = (String)df.getKey("maxms");	
			String minms = (String)df.getKey("minms");	
			String nname = (String)df.getKey("nname");	
			String affin = (String)df.getKey("affin");	
			String error = (String)df.getKey("error");
			String geo = (String)df.getKey("geo");	
			String nwho = (String)df.getKey("nwho");
			
			// The reply is plain text made of key=value lines ending in CRLF.
			sb.append("detail.time=" + mfr.lTime + "\r\n");
			
			// A stored error replaces all route data with a single detail.error line.
			if(error == null)
			{
				sb.append("detail.ms=" + ms + "\r\n");
				sb.append("detail.loss=" + loss + "\r\n");
				sb.append("detail.hops=" + hops + "\r\n");
				sb.append("detail.ips=" + ips + "\r\n");
				if(maxms != null) { sb.append("detail.maxms=" + maxms + "\r\n"); }
				if(minms != null) { sb.append("detail.minms=" + minms + "\r\n"); }
				if(affin != null) { sb.append("detail.affin=" + affin + "\r\n");}	
				if(nname != null) { sb.append("detail.nname=" + nname + "\r\n"); }
				if(geo != null) { sb.append("detail.geo=" + geo + "\r\n"); }
				if(nwho != null) { sb.append("detail.nwho=" + nwho + "\r\n"); }
				
				// Appends every registered plugin's fields as plugin.iname=value; a field is
				// skipped when its value or its formatted text is null.
				for(int i=0;i<dbFields.length;i++)
				{
					String name = dbFields[i].plugin.getName() + "." + dbFields[i].iname;
					Object o = dbFields[i].plugin.getDatabaseValueForField(dbFields[i],tr);
					String value = (o == null) ? null : dbFields[i].format(o);

					if(value != null)
					{
						sb.append(name + "=" + value + "\r\n");
					}
				}
			}
			else
			{
				sb.append("detail.error=" + error + "\r\n");
			}
			
			return new HttpResponse(200,"text/plain",sb.toString());				
		}
		else
		if(url.equals("/routetable"))
		{
			// Same permission gate as the detail request.
			int n = client.doPermission(outhdrs,url,16);
			if(n > 0)
			{
				HttpResponse ret = new HttpResponse();
				ret.bytesWritten = n;
				return ret;
			}
			

			// format=excel changes only the content type; the body is the same tab-separated text
			// either way.
			boolean excel = "excel".equals(params.get("format"));
		
			// When the client may not see IPs, the reply is a 200 with an explanation instead of
			// the table.
			if(!client.isShowIPs())
			{
				return new HttpResponse(200,excel ? "application/vnd.ms-excel" : "text/plain",
					"The server's security settings do not allow you to view the route data");
			}
			else
			{
				long dbid = 0L;
				int id = 0;
				
				try { dbid = Long.parseLong(params.get("id")); } catch(Exception e) {}
				try { id = Integer.parseInt(params.get("serverid")); } catch(Exception e) {}
								
				DetailFile df = (dbid == 0L) ? null : Boot.getDatabase().getDetailFile(dbid,id);
				int[] ms = (df == null) ? null : df.getKeyAsIntArray("ms");
				int[] loss = (df == null) ? null : df.getKeyAsIntArray("loss");
				String[] ips = (df == null) ? null : df.getKeyAsStringArray("ips");
				String[] hops = (df == null) ? null : df.getKeyAsStringArray("hops");
				
				// If any one of the four arrays is missing, the reply is 404.
				if(ms == null || loss == null || ips == null || hops == null)
				{
					return new HttpResponse(404);
				}
				else
				{
					StringBuffer sb = new StringBuffer();
					sb.append("Hop #\tIP address\tResponse time (ms)\tPacket loss (%)\r\n");
					// Rows follow hops, so ips, ms and loss must be at least as long as hops. A
					// negative time prints "-": hops ["1","2"] with ms [12,-1] give a 12 on the
					// first row and "-" on the second.
					for(int i=0;i<hops.length;i++)
					{
						sb.append(hops[i] + "\t" +
							ips[i] + "\t" +
							(ms[i] >= 0 ? ms[i]+"" : "-")+"\t" +
							loss[i] + "\r\n");
					}
					
					return new HttpResponse(200,excel ? "application/vnd.ms-excel" : "text/plain",sb.toString());
				}
			}
		}
		else
		if(url.startsWith("/applet/md"))
		{
			// Map tile request: x is the longitude, y the latitude, z the zoom index and id the
			// map name. w and h default to 700 by 300, and the anchor px,py defaults to the
			// centre.
			String ret = null;
		
			try
			{
				double lon = Double.valueOf(params.get("x")).doubleValue();
				double lat = Double.valueOf(params.get("y")).doubleValue();
				int zoom = Integer.parseInt(params.get("z"));
                String map = params.get("id");
				int w = 700;
				int h = 300;
				try { w = Integer.parseInt(params.get("w")); } catch(Exception e) {}
				try { h = Integer.parseInt(params.get("h")); } catch(Exception e) {}
				
				// Example: the default 700 by 300 size gives px 350 and py 150, unless the request
				// overrides them.
				int px = w / 2;
				int py = h / 2;
				try { px = Integer.parseInt(params.get("px")); } catch(Exception e) {}
				try { py = Integer.parseInt(params.get("py")); } catch(Exception e) {}
				
				// params: lat,lon,zoom,map
                Object[] r = createMap(lat,lon,zoom,map,w,h,px,py);
				// Debug-only log markers that record how far the tile request got.
				if(RouteINI.getDebug()) { Boot.appLog("route.getHttpResponse http-1"); }
				// r[0] is the tile's relative file name and r[1] its two corner points; when
				// createMap returns null this line throws, the catch logs it, and the request gets
				// a 404.
				String mapFile = "map/" + (String)r[0];
				if(RouteINI.getDebug()) { Boot.appLog("route.getHttpResponse http-2"); }
				// The reply body is the corner string on the first line and the map path on the
				// second.
				String positions = route.getLatLonString((LatLon[])r[1]);
				if(RouteINI.getDebug()) { Boot.appLog("route.getHttpResponse http-3"); }
				ret = positions + "\n" + mapFile;
				if(RouteINI.getDebug()) { Boot.appLog("route.getHttpResponse http-4,ret="+ret); }
			}
			catch(Exception e)
			{
				Boot.appLog("route.getHttpResponse create map exception");
				e.printStackTrace();
			}

			if(ret == null)
			{
				if(RouteINI.getDebug()) { Boot.appLog("route.getHttpResponse http-ret===null,404"); }
				return new HttpResponse(404,"text/html", "Invalid map request");
			}
			
			if(RouteINI.getDebug()) { Boot.appLog("route.getHttpResponse http-6"); }
			// Sends the header, sets the client's encoding parameters, then writes the body with
			// uprintln, in the same order the whois and trace branches use.
			client.sendHeader(200,outhdrs,-1,"application/octet-stream");
			long[] key = new long[] { 0L, 0L, 0L };
			
			if(RouteINI.getDebug()) { Boot.appLog("route.getHttpResponse http-7"); }
			client.setEncodingParameters(key);

			if(RouteINI.getDebug()) { Boot.appLog("route.getHttpResponse http-8"); }
			client.uprintln(ret);
			if(RouteINI.getDebug()) { Boot.appLog("route.getHttpResponse http-9"); }
		}
		else
		if(url.startsWith("/applet/map/"))
		{
			// The rest of the path is resolved under the map directory after "/" is turned into
			// the platform separator.
			String path = url.substring("/applet/map/".length());
			path = Util.replace(path,"/",Util.sep);
			
			try
			{
				File base = new File(getMapDir()).getCanonicalFile();
				File target = new File(base,path).getCanonicalFile();
				// Both paths are canonical, so ".." segments are resolved before the prefix test
				// and anything outside base gets a 404. The added separator stops a sibling
				// directory such as "mapx" from matching the "map" prefix.
				if(!target.getPath().startsWith(base.getPath() + File.separator)) { return new HttpResponse(404); }
				byte[] bdata = readFile(target.toString());
				if(bdata == null) { return new HttpResponse(404); }
				else { return new HttpResponse(200,"image/jpg",bdata); }
			}
			catch(Exception e) {}
		}
		else
		if(url.equals("/applet/dwhois"))
		{
			// go is the domain to look up; without it the reply is 404.
			String go = params.get("go",null);
			if(go == null) { return new HttpResponse(404); }
			
			DomWhois dw = DomWhois.getDomWhoisFor(go);

			long timeToWait = 5000L;
			long startTime = System.currentTimeMillis();

			// Polls every 100 ms, for up to 5 seconds, until the domain whois result exists.
			while( (dw=DomWhois.getDomWhoisFor(go)) == null && 
				System.currentTimeMillis() - startTime < timeToWait)
			{		
				try { Thread.sleep(100); } catch(Exception e){}
			}

			if(dw == null) { return new HttpResponse(404); }

			StringBuffer sb = new StringBuffer();
			// The first line is "title" directly followed by the heading, then the raw whois
			// lines, then EOF.
			sb.append("title"+safeString("Domain Whois for " + go));
			sb.append("\n");
			
			String[] lines = dw.getLines();
			for(int i=0;i<lines.length;i++)
			{
				sb.append(lines[i]);
				sb.append("\n");
			}
			
			sb.append("EOF\n");
			
			client.sendHeader(200,outhdrs,-1,"application/octet-stream");
			long[] key = new long[] { 0L, 0L, 0L };
			client.setEncodingParameters(key);
			
			client.uprintln(sb.toString());
		}
		else
		if(url.equals("/applet/nwhois"))
		{
			String go = params.get("go",null);
			if(go == null) { return new HttpResponse(404); }
			
			// No waiting here, unlike dwhois: if the result is not ready, the reply is a 404 at
			// once.
			NetWhois nwhois = NetWhois.getNetWhoisFor(go);
			if(nwhois == null) { return new HttpResponse(404); }

			StringBuffer sb = new StringBuffer();
			sb.append("title" + safeString(nwhois.getISP()));
			sb.append("\n");
			
			String[] lines = nwhois.getResponseLines();
			for(int i=0;i<lines.length;i++)
			{
				sb.append(lines[i]);
				sb.append("\n");
			}
			
			sb.append("EOF\n");
			
			client.sendHeader(200,outhdrs,-1,"application/octet-stream");
			long[] key = new long[] { 0L, 0L, 0L };
			client.setEncodingParameters(key);
			
			client.uprintln(sb.toString());
			
		}
		else
		if(url.equals("/applet/trace"))
		{
			// Builds a TraceRoute from the request fields, starts it and streams its changing
			// state once a second; without a url field the reply is 404.
			TraceRoute tr = createTraceRoute(params);
			if(tr == null) { return new HttpResponse(404); }
			
			tr.startTrace();
			
			int lastPercent = -1;
			String lastPortInfo = "";
			int lastDNSTime = -1;
			String lastGEO = "";
			String lastRoute = "";			
							
			client.sendHeader(200,outhdrs,-1,"application/octet-stream");
			long[] key = new long[] { 0L, 0L, 0L };
			client.setEncodingParameters(key);
			
			int percent;
			
			boolean finished100 = false;
			
			// The loop runs one more pass after the percentage first reads 100. On that pass
			// finished100 is set, so the final route and 100 percent are sent before the loop
			// exits.
			while( (percent = tr.getPercentComplete())<100 ||
				   !finished100)
			{
				if(tr.getPercentComplete() == 100) { finished100 = true; }
			
				String portInfo = "";
				
				int dnsTime = tr.getDNSLookupTime();

				// One snapshot of the hops feeds both the location and route strings, so both
				// describe the same state.
				TraceRouteHop[] hops = tr.getTerminatedHopsData();
				
				String geo = TraceRoute.toStringGEO(hops,tr.isParis());
				String route = tr.toStringRoute(hops,tr.isParis());
				
				// While the trace is in error, the error and an empty route are sent on every
				// pass.
				if(tr.isError())
				{
					client.uprintln("error=" + tr.getError());
					client.uprintln("route=" + tr.toStringRoute(new TraceRouteHop[0],false));
				}				
				// Each value is sent only when it differs from the last pass. Starting lastPercent
				// and lastDNSTime at -1 forces the first percent and DNS time out, while an empty
				// location or route string is never sent.
				if(!portInfo.equals(lastPortInfo)) { client.uprintln("portinfo=" + portInfo); }
				if(!geo.equals(lastGEO)) { client.uprintln("locations=" + geo); }
				if(!route.equals(lastRoute)) { client.uprintln("route=" + route); }
				if(lastPercent != percent) { client.uprintln("percent=" + percent); }
				if(lastDNSTime != dnsTime) { client.uprintln("dnstime=" + dnsTime); }
							
				
				lastPercent = percent;
				lastPortInfo = portInfo;
				lastDNSTime = dnsTime;
				lastGEO = geo;
				lastRoute = route;
				
				try { Thread.sleep(1000); } catch(Exception e){}
			}
			
			// End marker, written after the last pass.
			client.uprintln("eof=OK");
		}
						
		// Generic reply for the branches that stream their own output and for unrecognised paths.
		HttpResponse ret = new HttpResponse(200);
		ret.bytesWritten = 1;
		return ret;
	}

	//==================================================================================================

	public String[][] getDatabaseResultSubstitutions(DetailFile df, boolean wantXHTML)
	{
		// Builds the one ROUTETABLE substitution. With XHTML wanted and ips present it is an HTML
		// table, or a no-data text when ips is empty. With no ips at all it is an explanation of
		// the test. With ips present but no XHTML it is a restriction message.
		StringBuffer sb = new StringBuffer();
		
		int[] ms = (df == null) ? null : df.getKeyAsIntArray("ms");
		int[] loss = (df == null) ? null : df.getKeyAsIntArray("loss");
		String[] ips = (df == null) ? null : df.getKeyAsStringArray("ips");
		String[] hops = (df == null) ? null : df.getKeyAsStringArray("hops");
		
		if(wantXHTML && ips != null)
		{
			if(ips.length == 0)
			{
				sb.append("No traceroute data could be gathered from this location");
			}
			else
			{	
				sb.append("<table>");
				sb.append("<tr>" +
					"<td style=\"padding: 0 10px 5px 10px;\"><b>Hop</b></td>" +
					"<td style=\"padding: 0 10px 5px 10px;\"><b>IP</b></td>" +
					"<td style=\"padding: 0 10px 5px 10px;\"><b>MS</b></td>" +
					"<td style=\"padding: 0 10px 5px 10px;\"><b>% Loss</b></td>" +
					"</tr>");
				// hops, ms and loss go through safeAccess because they may be missing or shorter
				// than ips; a negative ms or loss, or a missing one, shows "-".
				for(int i=0;ips != null && i<ips.length;i++)
				{
					sb.append("<tr>");
					sb.append("<td style=\"padding: 0 10px 0 10px;\">" + safeAccess(hops,i,"-") + "</td>");
					sb.append("<td style=\"padding: 0 10px 0 10px;\">" + ips[i] + "</td>");
					sb.append("<td style=\"padding: 0 10px 0 10px;\">" + (safeAccess(ms,i,-1) >= 0 ? ""+safeAccess(ms,i,-1) : "-") + "</td>");
					sb.append("<td style=\"padding: 0 10px 0 10px;\">" + (safeAccess(loss,i,-1) >= 0 ? ""+safeAccess(loss,i,-1) : "-") + "</td>");
					sb.append("</tr>");
				}
				sb.append("</table>");
			}
		}
		else if(ips == null)
		{
			sb.append("The route test identifies the connection quality by measuring the packet loss and latency for each hop end-to-end. This data is only provided by "+Boot.appName()+" Remote Testing Agent (NOC Edition) or Remote Support Agent (Support Edition).");
		}
		else
		{
			sb.append("Your security settings prevent you from viewing the route test");
		}
		
		// Returned as {keys, values}, with each value at the same index as its key.
		String[] keys = { "ROUTETABLE" };
		String[] values = { sb.toString() }; 
		String[][] ret = { keys, values };
	
		return ret;
	}
	
	/**
	 * Returns def when the array is null or idx is at or past its end; a negative idx is not
	 * checked.
	 */
	private static int safeAccess(int[] ia, int idx, int def)
	{
		if(ia == null) { return def; }
		if(ia.length <= idx) { return def; }
		return ia[idx];
			
	}
	
	/**
	 * Same bounds rule as the int version, and a null element also returns def.
	 */
	private static String safeAccess(String[] ia, int idx, String def)
	{
		if(ia == null) { return def; }
		if(ia.length <= idx) { return def; }
		if(ia[idx] == null) { return def; }
		return ia[idx];		
	}

	//==================================================================================================
	
	public String getAgentTestFriendlyName()
	{
		return "route";
	}
	
	//==================================================================================================

	private Object[] createMap(double lat, double lon,
		int zoomIndex, String sMap, int w, int h, int px, int py)
	{		
		try
		{
			// Zoom index 0 snaps to 10-degree steps, 1 to 5 and any other to 2. Example: lat 51.7
			// at zoom 1 gives (51/5)*5 = 50. Int casts truncate toward zero, so -7.3 at zoom 0
			// gives 0.
			int jump = zoomIndex == 0 ? 10 : zoomIndex == 1 ? 5 : 2;
			int roundLat = ((int)lat / jump) * jump;
			int roundLon = ((int)lon / jump) * jump;
			MapSpec ms = MapSpecs.getMapSpecFromId(sMap);
            // An unknown map id falls back to "phys".
            if(ms == null) { sMap = "phys"; ms = MapSpecs.getMapSpecFromId(sMap); }
			// "pol" maps are prebuilt: the result is pol/<zoom>.jpg with two zero corners, and
			// nothing is rendered or written.
			if("pol".equals(sMap))
			{
				File f = new File(sMap,zoomIndex+".jpg");
				return new Object[] { f.toString(), new LatLon[] { new LatLon(0,0), new LatLon(0,0) } };
			}
            // An out-of-range zoom index throws here; the catch returns null, and the md request
            // then answers 404.
            MapImage im = new MapImage(ms, ms.zooms[zoomIndex],
                roundLon, roundLat,	new Color(0xffffff));

			im.makeImage();

			Image i = im.getImage();
			int imgWidth = i.getWidth(null);
			int imgHeight = i.getHeight(null);
			
			// Longitude goes first, and latitude is negated going into latLonToPixel and negated
			// again coming out of pixelToLatLon.
			Point sourcePt = im.latLonToPixel(roundLon, -roundLat);
			// Offsets from the snapped point by the anchor px,py to find the map coordinates of
			// the image's top-left and bottom-right corners.
			double[] destCoords = im.pixelToLatLon(-px+sourcePt.x,-py+sourcePt.y);
			double[] farCoords = im.pixelToLatLon(-px+sourcePt.x+imgWidth,-py+sourcePt.y+imgHeight);
			
			LatLon[] corners = new LatLon[] {
				new LatLon(-destCoords[1],destCoords[0]),
				new LatLon(-farCoords[1],farCoords[0]) };
	
			// The file name encodes the map, the zoom and the integer corners, so a repeated
			// request maps to the same file, which is written again on each call.
			String s = toMapFilename(corners,zoomIndex,sMap);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Waits until the image has loaded before its pixels are copied onto the white canvas.
			waitForImage(i);
			// have to draw on a white background to get rid of the alpha
			Image trans = Util.createImage(imgWidth,imgHeight,Color.white); 
			Graphics transGraphics = trans.getGraphics();
			transGraphics.setClip(0,0,imgWidth,imgHeight);
			transGraphics.drawImage(i,0,0,null);
			transGraphics.dispose();

			// Encodes the flattened image as JPEG at quality 80 into the byte buffer.
			JpegEncoder encoder = new JpegEncoder(trans,80,bos);
			encoder.Compress();
			
			// Writes the tile under the plugin's map directory, the same tree that /applet/map/
			// reads from.
			Util.mkdirs(new File(getRoute().getMapDir(),s).toString());
			Util.writeFile(new File(getRoute().getMapDir(),s).toString(),bos.toByteArray());
					
			// Returns {relative file name, corner pair}, the layout the md branch expects.
			return new Object[] { s, corners };
		}
		catch(Exception e)
		{
			System.err.println("Exception creating map : " + e.toString());
			System.err.println("lat : " + lat + " lon : " + lon + " zoomIdx : " + zoomIndex);
		}
		
		return null;
	}	
	
	public boolean isGUI() { return true; }
	
	/**
	 * Same layout as getMSSOptions, but each list is shown with its "|" separators turned into
	 * CRLF lines for editing.
	 */
	public String[][] getServerSecurityConfig()
	{
		if(isEnabled())
		{
			String[][] ret = new String[2][2];
			ret[0] = new String[] { "ROUTEIPTONAME","ROUTESECUREIPS" };
			ret[1] = new String[] { replace(RouteINI.getIPToNames(),"|","\r\n"),
				replace(RouteINI.getSecureIPs(),"|","\r\n") };
			return ret;
		}
		return null;
	}
	
	/**
	 * The reverse of getServerSecurityConfig: CRLF lines become "|"-separated text, which is
	 * stored and then reloaded into the matching table so the change takes effect at once. The
	 * keys are read in lower case, and a missing key leaves that list unchanged.
	 */
	public void setServerSecurityConfig(KeyValueLine kvl)
	{
		String iptoname = kvl.get("routeiptoname");
		String secureips = kvl.get("routesecureips");

		if(iptoname != null)
		{
			RouteINI.setIPToNames(replace(iptoname,"\r\n","|"));
			IPToName.init(RouteINI.getIPToNames());
		}
		
		if(secureips != null)
		{
			RouteINI.setSecureIPs(replace(secureips,"\r\n","|"));
			IPSecure.init(RouteINI.getSecureIPs());
		}
	}
	
	/**
	 * Splits src on any character found in out, not on the whole string, and joins the pieces with
	 * in; empty pieces disappear. Example: "a\r\n\r\nb" with out "\r\n" and in "|" gives "a|b".
	 */
	private static String replace(String src, String out, String in)
	{
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(src,out);
		while(st.hasMoreTokens())
		{
			sb.append(st.nextToken());
			if(st.hasMoreTokens()) { sb.append(in); }
		}
		return sb.toString();
	}

	public String getPluginDir()
	{
		return getDirectory().toString();
	}
	
	/**
	 * Map tiles live in a "map" subdirectory of the plugin directory; createMap writes there and
	 * the /applet/map/ branch reads from there.
	 */
	public String getMapDir()
	{
		return new File(getPluginDir(),"map").toString();
	}
	
	public static route getRoute() { return g_route; }
	
	/**
	 * Returns "?" when the local address can't be found.
	 */
	public static String getLocalHostAddress()
	{
		String ip = "?";
	
		try { ip = InetAddress.getLocalHost().getHostAddress(); }
		catch(Exception e) {}
		
		return ip;
	}

	/**
	 * url is required. tspec selects the TestSpec, whose iprange and allowiprange always apply.
	 * The six numeric fields are parsed as a group, followed by omni and al: if any numeric field
	 * is missing or malformed, all keep their defaults and both flags stay false. Local tracing
	 * needs both the request's al flag and the spec's allowlocal option.
	 */
	private TraceRoute createTraceRoute(KeyValueLine fields)
	{
		String url = fields.get("url");
				
		if(url == null) { return null; }
		
		int tspecid = 0;
		try { tspecid = Integer.parseInt(fields.get("tspec")); } catch(Exception e) {}
		
		TestSpec ts = Boot.getTestSpecs(false).getTestSpec(tspecid);
		
		String sPingsPerHop = fields.get("pph");
		String sPingTimeout = fields.get("pt");
		String sNullHop = fields.get("nh");
		String sNullHopRange  = fields.get("nhr");
		String sPingsPerNode = fields.get("ppn");
		String sNodeTimeout = fields.get("nt");
		
		// The iprange option holds one entry per CRLF line; an empty option gives an empty array.
		String[] sips = toStrings(ts.getOption(getName(),m_testIPRange.getName(),""),"\r\n");
		boolean doOmniTrace = false;
		boolean allowLocal = false;
		boolean allowIPRange = parseBoolean(ts.getOption(getName(),m_testAllowIPRange.getName(),"no"));

		int dPingsPerHop = PINGS_PER_HOP;
		long dPingTimeout = PING_TIMEOUT;
		int dNullHop = NULL_HOP;
		int dNullHopRange = NULL_TERMINATE;
		int dPingsPerNode = PINGS_PER_NODE;
		long dNodeTimeout = NODE_TIMEOUT;

		try 
		{
			int nPingsPerHop = Integer.parseInt(sPingsPerHop);
			long nPingTimeout = Long.parseLong(sPingTimeout);
			int nNullHop = Integer.parseInt(sNullHop);
			int nNullHopRange = Integer.parseInt(sNullHopRange);
			int nPingsPerNode = Integer.parseInt(sPingsPerNode);
			long nNodeTimeout = Long.parseLong(sNodeTimeout);
			boolean dOmniTrace = parseBoolean(fields.get("omni"));
			boolean dAllowLocal = parseBoolean(fields.get("al"));

			// The null-hop count is capped at the pings per hop: nh 9 with pph 7 becomes 7.
			if(nNullHop > nPingsPerHop) { nNullHop = nPingsPerHop; }
		
			dPingsPerHop = nPingsPerHop;
			dPingTimeout = nPingTimeout;
			dNullHop = nNullHop;
			dNullHopRange = nNullHopRange;
			dPingsPerNode = nPingsPerNode;
			dNodeTimeout = nNodeTimeout;
			doOmniTrace = dOmniTrace;
			allowLocal = dAllowLocal && parseBoolean(ts.getOption(getName(),m_testAllowLocal.getName(),"no"));
		}
		catch(Exception e) 
		{
			System.out.println("EXCEPTION IN TRACE ROUTE");
			e.printStackTrace();
		}
		
		return new TraceRoute(url,dPingsPerHop,dPingTimeout,dNullHop,dNullHopRange,dPingsPerNode,dNodeTimeout,doOmniTrace,allowLocal,allowIPRange,sips);
	}

	/**
	 * Accepts "yes" or "true" in any case; anything else, including null, is false.
	 */
	private static boolean parseBoolean(String s)
	{
		if(s == null) { return false; }
		s = s.toLowerCase();
		if("yes".equals(s)) { return true; }
		if("true".equals(s)) { return true; }
		return false;
	}
	
	/**
	 * Reads the whole file into memory; any failure returns null, which the map branch turns into
	 * a 404.
	 */
	public static byte[] readFile(String s)
	{
		try
		{
			RandomAccessFile raf = new RandomAccessFile(s,"r");
			byte[] b = new byte[(int)raf.length()];
			raf.read(b);
			raf.close();
			return b;
		}
		catch(Exception e)
		{
		}
		return null;
	}
	
	/**
	 * Example: map "phys", zoom 1 and corners (60.4,-10.2) and (40.9,20.7) give phys, 1 and
	 * "60.-10.40.20.jpg" joined by the separator; the int casts truncate.
	 */
	private static String toMapFilename(LatLon[] corners, int zoomIndex, String sMap)
	{
		return sMap + Util.sep + zoomIndex + Util.sep +
			(int)corners[0].lat + "." +
			(int)corners[0].lon + "." +
			(int)corners[1].lat + "." +
			(int)corners[1].lon + ".jpg";
	}
	
	/**
	 * For values placed in comma- or semicolon-separated reply lines; a null or the literal text
	 * "null" becomes "-", and each discard character becomes a space.
	 */
	private static String safeString(String s, char[] discard)
	{
		if(s == null) { return "-"; }
		if("null".equals(s)) { return "-"; }
		if(discard != null) 
		{ 
			for(int i=0;i<discard.length;i++)
			{
				s = s.replace(discard[i],' ');
			}
		}
		return s;
	}

	/**
	 * Turns null into an empty string and returns anything else as it is.
	 */
	public static String safeString(String s)
	{
		return (s != null) ? s : "";
	}	

	/**
	 * Copies the low byte of each char, one byte per char, with no charset encoding.
	 */
	public static byte[] stob(String s)
	{
		if(s == null) { return null; }

		byte[] b = new byte[s.length()];
		s.getBytes(0,b.length,b,0);
		return b;
	}

	/**
	 * Splits on any of the delimiter characters; empty tokens are dropped, so the array length
	 * equals the token count.
	 */
	public static String[] toStrings(String s, String delim)
	{
		StringTokenizer st = new StringTokenizer(s,delim);
		String[] ret = new String[st.countTokens()];

		for(int i=0;i<ret.length;i++)
		{
			ret[i] = st.hasMoreTokens() ? st.nextToken() : "";
		}
	
		return ret;
	}
	
	/**
	 * Form:
	 * <G>;<LAT>;<LON>;<D>;<SN>
	 * <G> = Place Key, followed by '?' when not authoritative
	 * <LAT>;<LON> = Latitude;Longitude, or -;- when unknown
	 * <D> = Description
	 * <SN> = Short name
	 */
	
	private static String geoToString(GeoObject go)
	{
		// A null or NULLGEO location gives the placeholder "-;0;0;-;-". A known place gives
		// "KEY;lat;lon;desc;short", with "?" after the key when the location is not authoritative
		// and "-;-;" when it has no coordinates; a missing description or short name becomes "-".
		String s = (go == null || go == GeoObject.NULLGEO) ? null : go.getPlaceKey();
		String ret =
			"-;" +
			"0;" +
			"0;" +
			"-;" +
			"-";
			
		if(s != null)
		{
			boolean notAuth = !go.isAuthoritative();
			
			s += notAuth ? "?" : "";
			s += ";";
			
			double[] dd = go.getLatLon();
			s += (dd != null) ? (dd[0] + ";" + dd[1] + ";") : "-;-;";
			
			String desc = go.getDescription();
			String cc = go.getShortName();
			
			s += (desc == null) ? "-" : desc;
			s += ";";
			
			s += (cc == null) ? "-" : cc;

			ret = s;
		}
		
		return ret;
	}
	
	public static void waitForImage(Image i)
	{
		// Blocks on a MediaTracker until the image has loaded. If a HeadlessException is thrown
		// instead, it checks up to ten times, 100 ms apart, for a known height, since getHeight
		// returns -1 while the height is not yet known, and then gives up.
		if(i == null) { return; }
		
		try
		{
			MediaTracker mt = new MediaTracker(new Container());
			mt.addImage(i,0);
			try { mt.waitForAll(); }
			catch(Exception e) {}
		}
		catch(HeadlessException hex)
		{
			hex.printStackTrace();
			int tries = 10;
			for(int n=0;n<tries;n++)
			{
				if(i.getHeight(null) != -1) { return; }
	
				try { Thread.sleep(100); } catch(Exception ee){}
			}
		}
	}
	
	/**
	 * Creates a comma separated string of the two corner points,
	 * as lat,lon,lat,lon with the latitudes negated
	 */
	private static String getLatLonString(LatLon[] corners)
	{
		// Negating undoes the negation applied when createMap built the corners, so the values
		// sent are the latitudes as pixelToLatLon returned them.
		return ( -(corners[0].lat))  + "," + 
			 corners[0].lon + "," +
			 -(corners[1].lat) + "," +
			 corners[1].lon;
	}
	
	/**
	 * Hashes a seed built from the current time and a new object's hash code; the result varies
	 * only as far as those two values vary between calls.
	 */
	public static String generateUID()
	{
		// do initial seeding
		
		String seed = "SomeInitialSeedText"+
			System.currentTimeMillis()+
			(new Object()).hashCode()+
			"SomeEndText";

		return SHA.compute(seed);		
	}
	
	/**
	 * Command-line run: loads the location tables, traces args[0] or a fixed address with the
	 * default constants and local tracing allowed, and prints changed progress each second. It
	 * then prints each hop's nodes and the route fields, and shuts down the thread pool.
	 */
	public static void main(String[] args)
	{
		DNSToLoc.reboot();
		IPToRIR.init();
		VDB.reboot();
		CountryCodes.reboot();
		Places.reboot();
	
		boolean allowLocal = true;
		boolean allowIPRange = false;
		
		TraceRoute tr = new TraceRoute(args.length > 0 ? args[0] : "203.0.113.51",PINGS_PER_HOP,PING_TIMEOUT,
			NULL_HOP,NULL_TERMINATE,PINGS_PER_NODE,NODE_TIMEOUT,
			ALLOW_OMNI,allowLocal,allowIPRange,null);
			
		tr.startTrace();
		
		int lastPercent = -1;
		String lastPortInfo = "";
		int lastDNSTime = -1;
		String lastRoute = "";			
										
		int percent;
		// Unlike the applet loop, this one stops as soon as the percentage reads 100; the final
		// hops are fetched once more below.
		while( (percent = tr.getPercentComplete())<100 )
		{
			String portInfo = "";

			int dnsTime = tr.getDNSLookupTime();

			String route = tr.toStringRoute(tr.getTerminatedHopsData(),true);

			if(!portInfo.equals(lastPortInfo)) { System.out.println("portinfo=" + portInfo); }
			if(!route.equals(lastRoute)) { System.out.println("route=" + route); }
			if(lastPercent != percent) { System.out.println("percent=" + percent); }
			if(lastDNSTime != dnsTime) { System.out.println("dnstime=" + dnsTime); }

			lastPercent = percent;
			lastPortInfo = portInfo;
			lastDNSTime = dnsTime;
			lastRoute = route;
						
			try { Thread.sleep(1000); } catch(Exception e){}
		}
		
		TraceRouteHop[] thops = tr.getTerminatedHopsData();

		for(int i=0;i<thops.length;i++)
		{
			Enumeration nodes = thops[i].getNodes();
			// A hop with no responding node prints "?" with -1 times and 100 percent loss.
			if(nodes.hasMoreElements())
			{
				while(nodes.hasMoreElements())
				{
					TraceRouteNode n = (TraceRouteNode)nodes.nextElement();

					System.out.println("Hop " + n.getTTL() + ":\t" + n.getIP() +
						"\tave=" + n.getAverage() + 
						"\tmax=" + n.getMaximum() +
						"\tloss=" + thops[i].getLoss() + "%" +
						"\tname=" + n.getName());
				}
			}
			else
			{
				System.out.println("Hop " + thops[i].getTTL() + ":\t" + "?" +
					"\tave=" + "-1" + 
					"\tmax=" + "-1" +
					"\tloss=" + "100" + "%" +
					"\tname=" + "-");
			}			
		}
									
		System.out.println("SENT DATA:");
		String route = tr.toStringRoute(thops,true);
		// Prints the route string one comma-separated field per line.
		StringTokenizer st = new StringTokenizer(route,",");
		while(st.hasMoreTokens())
		{
			String s = st.nextToken();
			System.out.println(s);
		}
	
		System.out.println("Total Trace time=" + (tr.getTraceTime()/1000) + " secs");
		System.out.println("DONE DONE DONE");
		ThreadPool.shutdown();
	}
}
