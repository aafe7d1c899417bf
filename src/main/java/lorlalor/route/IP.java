package lorlalor.route;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * IPv4 addresses as numbers, and the IPv6 forms a hop's own address may take.
 */
public class IP
{
	/**
	 * A dotted quad as a number, e.g. 10.0.0.1 is 167772161; -1 when the text is not one.
	 */
	public static long toNum(String ip)
	{
		if(!isIP(ip)) { return -1; }
		String[] parts = ip.trim().split("\\.");
		long n = 0;
		for(int i=0;i<parts.length;i++) { n = (n << 8) | Integer.parseInt(parts[i]); }
		return n;
	}

	public static String toIP(long n)
	{
		return ((n >> 24) & 0xff) + "." + ((n >> 16) & 0xff) + "." + ((n >> 8) & 0xff) + "." + (n & 0xff);
	}

	/**
	 * True for four dot-separated numbers, each 0 to 255.
	 */
	public static boolean isIP(String s)
	{
		if(s == null) { return false; }
		String[] parts = s.trim().split("\\.",-1);
		if(parts.length != 4) { return false; }
		for(int i=0;i<parts.length;i++)
		{
			if(!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) { return false; }
		}
		return true;
	}

	/**
	 * 10/8, 172.16/12, 192.168/16 and loopback 127/8.
	 */
	public static boolean isPrivateUse(long n)
	{
		return (n >> 24) == 10 || (n >> 20) == 0xAC1 || (n >> 16) == 0xC0A8 || (n >> 24) == 127;
	}

	public static boolean isV6(String s)
	{
		return s != null && s.indexOf(':') >= 0;
	}

	/**
	 * The shortest form of an IPv6 address: groups without leading zeros and the longest run of
	 * two or more zero groups as "::", e.g. 0:0:0:0:0:0:0:1 is ::1. Text that is not an IPv6
	 * address comes back as it is.
	 */
	public static String toCompressedV6(String s)
	{
		try
		{
			byte[] b = InetAddress.getByName(s).getAddress();
			if(b.length != 16) { return s; }
			String[] groups = new String[8];
			int runStart = -1, runLength = 1;
			for(int i=0;i<8;i++)
			{
				groups[i] = Integer.toHexString(((b[2*i] & 0xff) << 8) | (b[2*i+1] & 0xff));
				int j = i;
				while(j < 8 && b[2*j] == 0 && b[2*j+1] == 0) { j++; }
				if(j - i > runLength) { runStart = i; runLength = j - i; }
			}
			if(runStart < 0) { return String.join(":",groups); }
			return String.join(":",Arrays.copyOfRange(groups,0,runStart)) + "::" +
				String.join(":",Arrays.copyOfRange(groups,runStart + runLength,8));
		}
		catch(Exception e)
		{
			return s;
		}
	}

	/**
	 * Swaps the byte order, e.g. 0x7F000001 becomes 0x0100007F.
	 */
	public static int reorder(int n)
	{
		return Integer.reverseBytes(n);
	}
}
