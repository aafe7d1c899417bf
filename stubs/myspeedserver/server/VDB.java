/* Stand-in for the host server's VDB: the host's reference data is not available here, so reboot() has nothing to do. */
package myspeedserver.server;

public class VDB
{
	public static void reboot() {}
}
