/* Stand-in for the host server's DNS prefetcher: the host warms its name cache here; nothing to do. */
package myspeedserver.server;

public class DnsPrefetch
{
	public static void go(String ip) {}
}
