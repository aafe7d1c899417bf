/* Stand-in for the host server's IPToRIR: the host's reference data is not available here, so init() has nothing to do. */
package myspeedserver.server;

public class IPToRIR
{
	public static void init() {}
}
