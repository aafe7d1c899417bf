package lorlalor.firewall;

import java.util.Hashtable;
import java.util.Vector;

import lorlalor.route.ITimer;
import lorlalor.route.Timer;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.INI;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;
import myspeedserver.server.Util;

/**
 * Opens firewall test ports on request: /applet/firewall?port=N&protocol=tcp|udp&timeout=ms
 * starts a FirewallTestServer for that port and protocol at the server address, or extends the
 * one already open, and answers OK or FAIL. About once a second each open server is asked to
 * close if its timeout has passed.
 */
public class firewall extends IPlugin implements ITimer
{
	private Hashtable<String,FirewallTestServer> m_servers = new Hashtable<String,FirewallTestServer>();
	private Timer m_timer = new Timer(this,1000,"MSS-FirewallTimeouts");

	public String getName() { return "firewall"; }

	/**
	 * Setting FirewallHijackAnyAll: a TCP port that another program already serves on all
	 * addresses counts as open.
	 */
	public boolean canHijackAnyAll()
	{
		return INI.getValue("FirewallHijackAnyAll",false);
	}

	public void removeServer(FirewallTestServer server)
	{
		m_servers.values().remove(server);
	}

	public void timerExpired(Timer timer)
	{
		Object[] servers = m_servers.values().toArray();
		for(int i=0;i<servers.length;i++)
		{
			((FirewallTestServer)servers[i]).doTimeout();
		}
	}

	public HttpResponse getHttpResponse(MySpeedClient client, String url, KeyValueLine params, Vector inhdrs, Vector outhdrs)
	{
		if(!url.equals("/applet/firewall")) { return null; }

		int port = Util.parseInt(params.get("port"),-1);
		if(port <= 0 || port > 65535) { return new HttpResponse(404); }
		boolean tcp = !"udp".equalsIgnoreCase(params.get("protocol"));
		long timeout = Util.parseInt(params.get("timeout"),30000);
		String key = port + (tcp ? "/tcp" : "/udp");

		synchronized(m_servers)
		{
			FirewallTestServer server = m_servers.get(key);
			if(server != null)
			{
				server.extendTimeout();
			}
			else
			{
				server = new FirewallTestServer(this,INI.getServerAddress(),port,tcp,timeout);
				m_servers.put(key,server);
				if(!server.start())
				{
					m_servers.remove(key);
					return new HttpResponse(200,"text/plain","FAIL");
				}
			}
		}
		return new HttpResponse(200,"text/plain","OK");
	}
}
