/*
 * Replacement for the outside native ping class: one ICMP echo per call, sent through the
 * system's ping command (iputils-ping).
 */
package comx.visualware.win32;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Win32
{
	private static final Pattern ECHO = Pattern.compile("bytes from ([0-9.]+): .*ttl=(\\d+) time=([0-9.]+)");
	private static final Pattern EXCEEDED = Pattern.compile("From ([0-9.]+) .*Time to live exceeded");

	public static void pingInit() {}

	/**
	 * addr holds the address's first byte in its lowest byte, as PingRequest.makeAddress builds it.
	 * Answers the line PingReply parses: res=0 with the address, time and ttl of an echo reply,
	 * res=11013 with the address of the router whose time to live ran out, or res=11010 and no
	 * address when nothing answered or ping failed (a ttl of 0 fails on Linux).
	 */
	public static String ping(int addr, int ttl, int timeout, String data, int id, int protocol, int port)
	{
		String ip = (addr & 0xff) + "." + ((addr >> 8) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >>> 24) & 0xff);
		long start = System.currentTimeMillis();
		String ret = null;
		try
		{
			Process p = new ProcessBuilder("ping","-n","-c","1","-t","" + ttl,
				"-W","" + Math.max(1,(timeout + 999) / 1000),"-s","" + data.length(),ip).redirectErrorStream(true).start();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while((line = br.readLine()) != null)
			{
				if(ret != null) { continue; }
				Matcher echo = ECHO.matcher(line);
				Matcher exceeded = EXCEEDED.matcher(line);
				if(echo.find())
				{
					ret = "id=" + id + ",ip=" + echo.group(1) + ",res=0,ms=" + echo.group(3) + ",ttl=" + echo.group(2);
				}
				else if(exceeded.find())
				{
					ret = "id=" + id + ",ip=" + exceeded.group(1) + ",res=11013,ms=" + (System.currentTimeMillis() - start);
				}
			}
			p.waitFor();
		}
		catch(Exception e) {}
		return (ret != null) ? ret : "id=" + id + ",res=11010";
	}
}
