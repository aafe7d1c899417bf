/* Stand-in for the host server's settings: static key=value settings held in memory (Boot.main loads them from a file). */
package myspeedserver.server;

import java.util.Hashtable;

public class INI
{
	private static Hashtable<String,String> g_values = new Hashtable<String,String>();

	public static String getValue(String key, String def)
	{
		String s = g_values.get(key);
		return (s == null) ? def : s;
	}

	public static int getValue(String key, int def) { return (int)getValue(key,(long)def); }

	public static long getValue(String key, long def)
	{
		try { return Long.parseLong(getValue(key,"").trim()); }
		catch(Exception e) { return def; }
	}

	public static boolean getValue(String key, boolean def)
	{
		String s = getValue(key,(String)null);
		if(s == null) { return def; }
		s = s.trim();
		return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
	}

	public static void setValue(String key, String value)
	{
		if(value == null) { g_values.remove(key); }
		else { g_values.put(key,value); }
	}

	public static void setValue(String key, int value) { setValue(key,""+value); }

	public static void setValue(String key, long value) { setValue(key,""+value); }

	public static void setValue(String key, boolean value) { setValue(key,""+value); }

	public static String getServerAddress() { return getValue("ServerAddress",(String)null); }
}
