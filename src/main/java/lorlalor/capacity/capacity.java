package lorlalor.capacity;

import myspeedserver.server.IPlugin;

/**
 * Starts, stops and reconfigures the UDP capacity server with the host.
 */
public class capacity extends IPlugin
{
	private UDPSpeedServer m_server = new UDPSpeedServer();

	public String getName() { return "capacity"; }

	public boolean startServer()
	{
		m_server.reconfigure();
		return true;
	}

	public boolean stopServer()
	{
		m_server.stop();
		return true;
	}

	public void reconfigureServer()
	{
		m_server.reconfigure();
	}
}
