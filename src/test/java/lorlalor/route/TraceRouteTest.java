/*
 * Runs TraceRoute directly against loopback and against refused or unresolvable targets. One test
 * starts the trace on its own thread and polls it, while the others call run() so the trace
 * finishes before the checks. Refusal errors are checked in the order the trace tests them: DNS,
 * then secure addresses, then the allowed range, then private use. IPSecure is static, so @After
 * clears it after every test.
 */
package lorlalor.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.After;
import org.junit.Test;

public class TraceRouteTest
{
	/**
	 * Only the target, the local flag, the range flag and the ranges vary between these traces.
	 */
	private static TraceRoute trace(String target, boolean allowLocal, boolean allowRange, String[] ranges)
	{
		return new TraceRoute(target,3,2000,2,2,3,2000,true,allowLocal,allowRange,ranges);
	}

	@After
	public void clearSecure()
	{
		IPSecure.init("");
	}

	@Test
	public void traceToLoopbackEndsAtTheTarget() throws Exception
	{
		TraceRoute tr = trace("127.0.0.1",true,false,null);
		tr.startTrace();
		long end = System.currentTimeMillis() + 60000;
		// Polls for up to 60 s; if 100 percent is not reached, the assertion below fails.
		while(tr.getPercentComplete() < 100 && System.currentTimeMillis() < end) { Thread.sleep(200); }

		assertEquals(100,tr.getPercentComplete());
		assertFalse(tr.isError());
		TraceRouteHop[] hops = tr.getTerminatedHopsData();
		TraceRouteHop last = hops[hops.length - 1];
		assertTrue(last.containsIPResponse("127.0.0.1"));
		Enumeration nodes = last.getNodes();
		assertEquals("localhost",((TraceRouteNode)nodes.nextElement()).getName());
		assertTrue(tr.toStringRoute(hops,true).startsWith("127.0.0.1,localhost,"));
	}

	@Test
	public void unansweredHopsArePingedAgain()
	{
		// one ping a hop in the first pass, while the target's node wants three replies
		TraceRoute tr = new TraceRoute("127.0.0.1",1,2000,2,1,3,2000,true,true,false,null);
		// run() on this thread finishes the whole trace, retries included, before the checks.
		tr.run();
		TraceRouteHop[] hops = tr.getTerminatedHopsData();
		TraceRouteNode target = (TraceRouteNode)hops[hops.length - 1].getNodes().nextElement();
		assertTrue("" + target.getResponses(), target.getResponses() >= 3);
	}

	@Test
	public void errorsComeInTheirOrder()
	{
		TraceRoute dns = trace("no-such-host.invalid",false,false,null);
		dns.run();
		assertEquals("ERRDNS",dns.getError());
		// A failed lookup still reports 100 percent complete.
		assertEquals(100,dns.getPercentComplete());

		// a secure address outside the range and private: secure is checked first
		IPSecure.init("127.0.0.1");
		TraceRoute secure = trace("127.0.0.1",false,true,new String[] { "10.0.0.1" });
		secure.run();
		assertEquals("ERRSEC",secure.getError());
		// Cleared here so the secure entry cannot mask the range and local cases below.
		IPSecure.init("");

		// outside the range and private: the range is checked before private use
		TraceRoute range = trace("127.0.0.1",false,true,new String[] { "10.0.0.1", "10.0.0.5-10.0.0.9" });
		range.run();
		assertEquals("ERRRAN",range.getError());

		TraceRoute local = trace("127.0.0.1",false,false,null);
		local.run();
		assertEquals("ERRLOC",local.getError());
		// A refused trace has no hop data at all.
		assertNull(local.getTerminatedHopsData());
	}
}
