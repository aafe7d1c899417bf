/* Stand-in for the host server's name-to-location table: no table is available here, so no name has a location. */
package myspeedserver.server;

public class DNSToLoc
{
	public static void reboot() {}

	public static GeoObject lookup(String name) { return null; }
}
