/* Stand-in for the host server's DetailFile: the key=value lines of one stored test (see Database). */
package myspeedserver.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class DetailFile
{
	private Properties m_keys = new Properties();
	private long m_date;

	DetailFile(File f)
	{
		m_date = f.lastModified();
		try
		{
			FileInputStream fis = new FileInputStream(f);
			m_keys.load(fis);
			fis.close();
		}
		catch(Exception e) { Boot.appLog("DetailFile: cannot read " + f + ": " + e); }
	}

	public long getDate() { return m_date; }

	public Object getKey(String key) { return m_keys.getProperty(key); }

	public String[] getKeyAsStringArray(String key)
	{
		String s = m_keys.getProperty(key);
		return (s == null) ? null : Util.stringToStringArray(s,",");
	}

	public int[] getKeyAsIntArray(String key)
	{
		String[] s = getKeyAsStringArray(key);
		if(s == null) { return null; }
		int[] ret = new int[s.length];
		for(int i=0;i<s.length;i++) { ret[i] = Util.parseInt(s[i],-1); }
		return ret;
	}
}
