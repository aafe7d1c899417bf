package lorlalor.route;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Names for addresses: the ones the administrator set, else the reverse DNS name.
 */
public class IPToName
{
	private static Hashtable<String,String> g_names = new Hashtable<String,String>();

	/**
	 * Entries are "address=name", separated by "|" as RouteINI keeps them.
	 */
	public static void init(String entries)
	{
		Hashtable<String,String> names = new Hashtable<String,String>();
		StringTokenizer st = new StringTokenizer(entries,"|");
		while(st.hasMoreTokens())
		{
			String entry = st.nextToken();
			int eq = entry.indexOf('=');
			if(eq > 0) { names.put(entry.substring(0,eq).trim(),entry.substring(eq+1).trim()); }
		}
		g_names = names;
	}

	/**
	 * The configured name, else the reverse DNS name, else null.
	 */
	public static String getName(String ip)
	{
		if(ip == null) { return null; }
		String name = g_names.get(ip);
		if(name != null) { return name; }
		try
		{
			name = InetAddress.getByName(ip).getCanonicalHostName();
			return ip.equals(name) ? null : name;
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
