package lorlalor.route;

/**
 * Addresses the administrator has made secure: a trace to one is refused and a hop at one is
 * shown as hidden.
 */
public class IPSecure
{
	private static String[] g_entries = new String[0];

	/**
	 * Entries are separated by "|" as RouteINI keeps them.
	 */
	public static void init(String entries)
	{
		g_entries = route.toStrings(entries,"|");
	}

	/**
	 * An entry is a single address matched as an exact string, or "low-high" matched numerically
	 * and inclusively, as in TraceRoute.withinAllowedRange.
	 */
	public static boolean isSecure(String ip)
	{
		long n = IP.toNum(ip);
		String[] entries = g_entries;
		for(int i=0;i<entries.length;i++)
		{
			int dash = entries[i].indexOf('-');
			if(dash < 0)
			{
				if(entries[i].trim().equals(ip)) { return true; }
			}
			else if(n >= 0 && n >= IP.toNum(entries[i].substring(0,dash)) && n <= IP.toNum(entries[i].substring(dash+1)))
			{
				return true;
			}
		}
		return false;
	}
}
