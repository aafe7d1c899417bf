/*
 * Unit checks of the route package's helpers, run without the HTTP host: address arithmetic and
 * classes, MapPointsRules range forms and their saved text, a Timer with a zero interval, IPSecure
 * ranges, IPToName, and PingReply parsing. IPSecure and IPToName keep static state set by init, so
 * each test resets it with init("") in finally. The ping test sends real pings to loopback through
 * the Win32 stub.
 */
package lorlalor.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.concurrent.atomic.AtomicInteger;

import comx.visualware.win32.Win32;
import org.junit.Test;

public class RouteRulesTest
{
	@Test
	public void addressesAsNumbers()
	{
		assertEquals(167772161L,IP.toNum("10.0.0.1"));
		assertEquals("192.168.200.7",IP.toIP(IP.toNum("192.168.200.7")));
		assertEquals(-1L,IP.toNum("host.example"));
		assertTrue(IP.isIP("255.0.0.1"));
		// An octet above 255, or only three parts, is not an address.
		assertFalse(IP.isIP("256.0.0.1"));
		assertFalse(IP.isIP("1.2.3"));
		assertTrue(IP.isPrivateUse(IP.toNum("10.9.8.7")));
		assertTrue(IP.isPrivateUse(IP.toNum("172.31.255.255")));
		assertFalse(IP.isPrivateUse(IP.toNum("172.32.0.0")));
		assertTrue(IP.isPrivateUse(IP.toNum("192.168.0.1")));
		assertTrue(IP.isPrivateUse(IP.toNum("127.0.0.1")));
		assertFalse(IP.isPrivateUse(IP.toNum("198.51.100.1")));
		assertEquals(0x0100007F,IP.reorder((int)IP.toNum("127.0.0.1")));
		assertEquals("::1",IP.toCompressedV6("0:0:0:0:0:0:0:1"));
		// Only the longer zero run, three groups, becomes ::, while the later two-group run stays
		// written out.
		assertEquals("fe80::1:0:0:2",IP.toCompressedV6("fe80:0:0:0:1:0:0:2"));
	}

	@Test
	public void mapRuleForms()
	{
		// Accepted forms return null and a rejected one returns a message. The forms are a single
		// address, start - end, a short prefix padded with zeros, and an address whose /24 is
		// masked down to the network start.
		MapPointsRules rules = new MapPointsRules();
		assertNull(rules.addRule("10.1.2.3",1,1));
		assertNull(rules.addRule("10.2.0.0 - 10.2.0.9",2,2));
		assertNull(rules.addRule("10.3/16",3,3));
		assertNull(rules.addRule("10.4.1.77/24",4,4));
		assertTrue(rules.addRule("not a range",5,5).contains("not recognized"));

		assertEquals(new Point(1,1),rules.getLocFor("10.1.2.3"));
		assertNull(rules.getLocFor("10.1.2.4"));
		// Rules are numbered from 0 in the order they were added, so index 1 is the range.
		assertEquals("10.2.0.9",rules.getEndAddressFor(1));
		assertEquals("10.3.0.0",rules.getStartAddressFor(2));
		assertEquals("10.3.255.255",rules.getEndAddressFor(2));
		assertEquals("10.4.1.0",rules.getStartAddressFor(3));
		assertEquals(new Point(4,4),rules.getLocFor("10.4.1.255"));

		// a block of 2^31 addresses survives saving and loading
		assertNull(rules.addRule("128.0/1",6,6));
		assertEquals(new Point(6,6),new MapPointsRules(rules.toString()).getLocFor("200.1.2.3"));
	}

	@Test
	public void timerWithoutIntervalRunsOneCallbackAtATime() throws Exception
	{
		final AtomicInteger running = new AtomicInteger();
		final AtomicInteger most = new AtomicInteger();
		final AtomicInteger calls = new AtomicInteger();
		// Each callback sleeps 20 ms, so 300 ms gives several calls; most records the highest
		// number running at once, which must stay 1.
		Timer timer = new Timer(new ITimer()
		{
			public void timerExpired(Timer t)
			{
				most.accumulateAndGet(running.incrementAndGet(),Math::max);
				calls.incrementAndGet();
				try { Thread.sleep(20); } catch(InterruptedException e) {}
				running.decrementAndGet();
			}
		},0);
		Thread.sleep(300);
		timer.kill();
		assertEquals(1,most.get());
		assertTrue(calls.get() > 1);
	}

	@Test
	public void secureEntriesAndRanges()
	{
		// Entries are separated by '|' and ranges joined by '-', with both ends included.
		IPSecure.init("10.0.0.1|10.0.1.0-10.0.1.20");
		try
		{
			assertTrue(IPSecure.isSecure("10.0.0.1"));
			assertFalse(IPSecure.isSecure("10.0.0.2"));
			assertTrue(IPSecure.isSecure("10.0.1.0"));
			assertTrue(IPSecure.isSecure("10.0.1.20"));
			assertFalse(IPSecure.isSecure("10.0.1.21"));
			assertFalse(IPSecure.isSecure("..."));
		}
		finally
		{
			IPSecure.init("");
		}
	}

	@Test
	public void configuredNamesComeBeforeReverseDNS()
	{
		// With no names configured, the name falls back to reverse DNS, which gives localhost for
		// loopback.
		IPToName.init("");
		assertEquals("localhost",IPToName.getName("127.0.0.1"));
		IPToName.init("127.0.0.1=gateway|10.0.0.1=inside");
		try
		{
			assertEquals("gateway",IPToName.getName("127.0.0.1"));
			assertEquals("inside",IPToName.getName("10.0.0.1"));
		}
		finally
		{
			IPToName.init("");
		}
	}

	@Test
	public void pingLinesParse()
	{
		PingRequest echo = new PingRequest(null,"127.0.0.1",1,32,2000);
		// The stub's arguments are address, ttl 1, timeout 2000 ms, data, and id 7; loopback
		// answers even at ttl 1.
		PingReply reply = new PingReply(Win32.ping(echo.makeAddress(),1,2000,echo.getData(),7,2,0));
		assertEquals(PingReply.SUCCESS,reply.getResult());
		assertEquals("127.0.0.1",reply.getIP());
		assertTrue(reply.getMS() >= 0);
		assertTrue(reply.getTTL() > 0);

		// A ttl of 0 makes ping fail in the stub, which gives res=11010 with no address, read as
		// timed out.
		PingReply none = new PingReply(Win32.ping(echo.makeAddress(),0,1000,echo.getData(),8,2,0));
		assertEquals(PingReply.REQ_TIMED_OUT,none.getResult());
		assertNull(none.getIP());

		PingReply exceeded = new PingReply("id=3,ip=10.77.1.2,res=11013,ms=4");
		assertEquals(PingReply.TTL_EXPIRED_TRANSIT,exceeded.getResult());
		assertEquals("10.77.1.2",exceeded.getIP());
		assertEquals(4,exceeded.getMS());
	}
}
