/*
 * Stand-in for the host server's network whois: no whois or location service is reachable here,
 * so records come from the plain text file named by setting GeoFile, one line per address or
 * low-high range:  range;ISP;place key;lat;lon;description;short name
 * An address not in the file, or no file, gives a record with no ISP and no location.
 */
package myspeedserver.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

public class NetWhois
{
	private String m_isp = null;
	private GeoObject m_location = null;
	private String[] m_lines;

	public static NetWhois getNetWhoisFor(String ip)
	{
		NetWhois ret = new NetWhois();
		Vector<String> lines = new Vector<String>();
		long n = toNum(ip);
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(INI.getValue("GeoFile","")));
			String line;
			while((line = br.readLine()) != null)
			{
				String[] f = line.split(";",-1);
				int dash = f[0].indexOf('-');
				long low = toNum(dash < 0 ? f[0] : f[0].substring(0,dash));
				long high = (dash < 0) ? low : toNum(f[0].substring(dash+1));
				if(f.length < 7 || n < 0 || n < low || n > high) { continue; }
				lines.addElement(line);
				if(ret.m_isp == null)
				{
					double[] latLon = null;
					try { latLon = new double[] { Double.parseDouble(f[3]), Double.parseDouble(f[4]) }; }
					catch(Exception e) {}
					ret.m_isp = f[1];
					ret.m_location = new GeoObject(f[2],latLon,f[5],f[6]);
				}
			}
			br.close();
		}
		catch(Exception e) {}
		ret.m_lines = lines.toArray(new String[0]);
		return ret;
	}

	private static long toNum(String ip)
	{
		String[] p = (ip == null) ? new String[0] : ip.trim().split("\\.");
		if(p.length != 4) { return -1; }
		long n = 0;
		for(int i=0;i<4;i++)
		{
			int b = Util.parseInt(p[i],-1);
			if(b < 0 || b > 255) { return -1; }
			n = (n << 8) | b;
		}
		return n;
	}

	public String getISP() { return m_isp; }
	public GeoObject getLocation() { return m_location; }
	public String[] getResponseLines() { return m_lines; }
}
