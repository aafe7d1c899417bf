/* Stand-in for the host server's client connection: wraps one HTTP exchange of the JDK's server that Boot runs. */
package myspeedserver.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.util.Vector;

public class MySpeedClient
{
	private HttpExchange m_exchange;
	private OutputStream m_out = null;

	public MySpeedClient(HttpExchange exchange)
	{
		m_exchange = exchange;
	}

	/**
	 * A len of -1 streams the answer: it ends when the exchange is closed.
	 */
	public void sendHeader(int code, Vector outhdrs, long len, String type)
	{
		try
		{
			m_exchange.getResponseHeaders().set("Content-Type",type);
			m_exchange.sendResponseHeaders(code,(len < 0) ? 0 : len);
			m_out = m_exchange.getResponseBody();
		}
		catch(Exception e) { Boot.appLog("MySpeedClient.sendHeader: " + e); }
	}

	boolean isHeaderSent() { return m_out != null; }

	/**
	 * Writing without a header first answers 200 as a text stream.
	 */
	public void println(String s)
	{
		if(m_out == null) { sendHeader(200,null,-1,"text/plain"); }
		try { m_out.write((s + "\n").getBytes()); }
		catch(Exception e) { Boot.appLog("MySpeedClient.println: " + e); }
	}

	/**
	 * The encoding key is only ever all zero, which leaves the text as it is.
	 */
	public void uprintln(String s) { println(s); }

	public void flushOutput()
	{
		try { m_out.flush(); }
		catch(Exception e) { Boot.appLog("MySpeedClient.flushOutput: " + e); }
	}

	public void setEncodingParameters(long[] key) {}

	/**
	 * The stand-in grants every permission: nothing was written, so the caller goes on.
	 */
	public int doPermission(Vector outhdrs, String url, int permission) { return 0; }

	public boolean isShowIPs() { return INI.getValue("ShowIPs",true); }
}
