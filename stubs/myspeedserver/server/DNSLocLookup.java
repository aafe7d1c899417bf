/* Stand-in for the host server's DNS LOC record lookup: no such service is reachable here, so no name has a location. */
package myspeedserver.server;

public class DNSLocLookup
{
	public static GeoObject lookup(String name) { return null; }
}
