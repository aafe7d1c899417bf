/* Stand-in for the host server's CountryCodes: the host's reference data is not available here, so reboot() has nothing to do. */
package myspeedserver.server;

public class CountryCodes
{
	public static void reboot() {}
}
