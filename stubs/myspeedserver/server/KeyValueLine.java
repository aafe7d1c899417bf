/* Stand-in for the host server's KeyValueLine: the decoded parameters of a request, from a "key=value&key=value" line. */
package myspeedserver.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class KeyValueLine
{
	private Hashtable<String,String> m_values = new Hashtable<String,String>();

	public KeyValueLine(String line)
	{
		StringTokenizer st = new StringTokenizer((line == null) ? "" : line,"&");
		while(st.hasMoreTokens())
		{
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			String key = (eq < 0) ? pair : pair.substring(0,eq);
			String value = (eq < 0) ? "" : pair.substring(eq+1);
			m_values.put(URLDecoder.decode(key,StandardCharsets.UTF_8),
				URLDecoder.decode(value,StandardCharsets.UTF_8));
		}
	}

	public String get(String key) { return m_values.get(key); }

	public String get(String key, String def)
	{
		String s = m_values.get(key);
		return (s == null) ? def : s;
	}
}
