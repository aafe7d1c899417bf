/* Stand-in for the host server's clock. */
package myspeedserver.server;

public class Time
{
	public static long time() { return System.currentTimeMillis(); }
}
