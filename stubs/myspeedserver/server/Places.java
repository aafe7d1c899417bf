/* Stand-in for the host server's Places: the host's reference data is not available here, so reboot() has nothing to do. */
package myspeedserver.server;

public class Places
{
	public static void reboot() {}
}
