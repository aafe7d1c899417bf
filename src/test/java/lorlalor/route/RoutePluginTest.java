/*
 * Exercises the route plug-in through HTTP requests to a host started once for the whole class,
 * where Host.get answers an array whose first entry is the status code and whose second is the
 * body. It covers streamed traces and their refusals, relookups, stored test details and route
 * tables, map tiles, whois, and the plug-in's security config. Tests that change INI values or the
 * security config put them back in finally blocks, so later tests still see the defaults they rely
 * on, such as local targets being allowed.
 */
package lorlalor.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import lorlalor.Host;
import myspeedserver.server.Boot;
import myspeedserver.server.INI;
import myspeedserver.server.KeyValueLine;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoutePluginTest
{
	/**
	 * The fixed trace request; each test appends the target after url= and then an al flag.
	 */
	private static final String TRACE = "/applet/trace?tspec=0&pph=3&pt=2000&nh=2&nhr=2&ppn=3&nt=2000&omni=yes&url=";

	@BeforeClass
	public static void startHost() throws Exception
	{
		Host.start();
	}

	/**
	 * The answer may carry several route= lines, and only the last one is checked. If there is
	 * none this gives null, and the caller's startsWith or endsWith then throws.
	 */
	private static String lastRoute(String answer)
	{
		String last = null;
		for(String line : answer.split("\n")) { if(line.startsWith("route=")) { last = line; } }
		return last;
	}

	@Test
	public void traceStreamsTheRoute() throws Exception
	{
		String answer = Host.get(TRACE + "127.0.0.1&al=yes")[1];
		// The body must end with eof=OK and a newline, so a trace that stops early fails here even
		// if it printed a route.
		assertTrue(answer, answer.contains("percent=") && answer.contains("dnstime=") && answer.endsWith("eof=OK\n"));
		String route = lastRoute(answer);
		assertTrue(route, route.startsWith("route=127.0.0.1,localhost,"));
		// The last hop is the text after the final comma: a number, the address, any field, then
		// localhost, Loopback and home, separated by semicolons.
		String lastHop = route.substring(route.lastIndexOf(',') + 1);
		assertTrue(lastHop, lastHop.matches("[0-9]+;127\\.0\\.0\\.1;.*;localhost;Loopback;home"));
	}

	@Test
	public void traceErrors() throws Exception
	{
		assertTrue(Host.get(TRACE + "127.0.0.1&al=no")[1].contains("error=ERRLOC\n"));
		// the test spec's allowlocal option overrules the client's al
		INI.setValue("route.allowlocal","no");
		// The finally block restores yes, because every later trace sends al=yes and expects a
		// loopback target to be accepted.
		try
		{
			assertTrue(Host.get(TRACE + "127.0.0.1&al=yes")[1].contains("error=ERRLOC\n"));
		}
		finally
		{
			INI.setValue("route.allowlocal","yes");
		}
		// Names under .invalid never resolve, so the trace is expected to end in ERRDNS.
		assertTrue(Host.get(TRACE + "no-such-host.invalid&al=yes")[1].contains("error=ERRDNS\n"));
		assertEquals("404",Host.get("/applet/trace")[0]);
	}

	@Test
	public void relookupAnswersEachAddress() throws Exception
	{
		String answer = Host.get("/applet/relookup?detail.ips=127.0.0.1,10.1.1.1&detail.nname=*,n2")[1];
		assertEquals("127.0.0.1,name=localhost\n" +
			"127.0.0.1,geo=home;51.5;-0.12;This machine;Home\n" +
			"127.0.0.1,nwho=Loopback\n" +
			"10.1.1.1,nwho=-\n" +
			"EOF\n",answer);
		assertEquals("EOF\n",Host.get("/applet/relookup")[1]);
	}

	@Test
	public void storedTestDetailAndTable() throws Exception
	{
		// Stored detail lines end in CRLF, unlike the trace answers, which use a bare newline.
		String detail = Host.get("/applet/detailrequest?id=1&serverid=0")[1];
		assertTrue(detail, detail.startsWith("detail.time=") && detail.contains("detail.ips=127.0.0.1,192.0.2.1,198.51.100.7\r\n"));
		assertTrue(detail, detail.contains("route.hops=3\r\n"));
		assertEquals("404",Host.get("/applet/detailrequest?id=5&serverid=0")[0]);

		String[] table = Host.get("/routetable?id=1&serverid=0&format=excel");
		// The excel format gives tab-separated rows ending in CRLF; this row is hop 2.
		assertTrue(table[1], table[1].contains("2\t198.51.100.7\t5\t0\r\n"));
		assertEquals("404",Host.get("/routetable?id=5&serverid=0")[0]);
		// With ShowIPs off, the table page answers with a refusal text instead of the data; the
		// setting is restored afterwards.
		INI.setValue("ShowIPs",false);
		try
		{
			assertTrue(Host.get("/routetable?id=1&serverid=0")[1].contains("do not allow you to view the route data"));
		}
		finally
		{
			INI.setValue("ShowIPs",true);
		}
	}

	@Test
	public void mapTilesAreMadeAndServed() throws Exception
	{
		// Two lines are expected: four comma-separated values, then a tile path. The path is
		// relative to plugins/route, must exist there as a file, and is served under /applet/.
		String[] lines = Host.get("/applet/md?x=10&y=50&z=0&id=phys&w=300&h=200")[1].split("\n");
		assertEquals(2,lines.length);
		assertEquals(4,lines[0].split(",").length);
		assertTrue(lines[1], lines[1].startsWith("map/phys/0/") && lines[1].endsWith(".jpg"));
		assertTrue(new File("plugins/route",lines[1]).isFile());
		String[] tile = Host.get("/applet/" + lines[1]);
		assertEquals("200",tile[0]);

		assertTrue(Host.get("/applet/md?x=10&y=50&z=0&id=pol&w=300&h=200")[1].endsWith("\nmap/pol/0.jpg\n"));
		assertEquals("200",Host.get("/applet/map/pol/0.jpg")[0]);
		// An encoded ../ path that would leave the map folder must give 404 rather than the file.
		assertEquals("404",Host.get("/applet/map/%2e%2e/%2e%2e/%2e%2e/settings.txt")[0]);
		assertEquals("404",Host.get("/applet/md?x=a&y=50&z=0&id=phys")[0]);
	}

	@Test
	public void whoisAnswers() throws Exception
	{
		assertEquals("titleDomain Whois for example.com\nEOF\n\n",Host.get("/applet/dwhois?go=example.com")[1]);
		assertEquals("titleExample Net\n198.51.100.0-198.51.100.255;Example Net;docnet;48.85;2.35;Documentation network;Doc\nEOF\n\n",
			Host.get("/applet/nwhois?go=198.51.100.3")[1]);
		assertEquals("404",Host.get("/applet/nwhois")[0]);
	}

	@Test
	public void resultTableOfAStoredTest()
	{
		// The first row's first entry is the key ROUTETABLE, and the second row's first entry is
		// its HTML table.
		String[][] subs = route.getRoute().getDatabaseResultSubstitutions(Boot.getDatabase().getDetailFile(1,0),true);
		assertEquals("ROUTETABLE",subs[0][0]);
		assertTrue(subs[1][0], subs[1][0].startsWith("<table>") && subs[1][0].contains(">198.51.100.7</td>"));
	}

	@Test
	public void securityConfigChangesTheTrace() throws Exception
	{
		route plugin = route.getRoute();
		try
		{
			plugin.setServerSecurityConfig(new KeyValueLine("routeiptoname=127.0.0.1%3Dmyloop"));
			assertTrue(lastRoute(Host.get(TRACE + "127.0.0.1&al=yes")[1]).endsWith(";myloop;Loopback;home"));
			plugin.setServerSecurityConfig(new KeyValueLine("routesecureips=127.0.0.1"));
			assertTrue(Host.get(TRACE + "127.0.0.1&al=yes")[1].contains("error=ERRSEC\n"));
		}
		finally
		{
			// Empties both settings in one line so that later traces are neither renamed nor
			// refused.
			plugin.setServerSecurityConfig(new KeyValueLine("routeiptoname=&routesecureips="));
		}
	}
}
