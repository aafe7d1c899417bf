package lorlalor.voip;

import myspeedserver.server.IPlugin;

/**
 * Starts, stops and reconfigures the VoIP UDP server and the SIP server with the host.
 */
public class voip extends IPlugin
{
	private VoIPServer m_voip = new VoIPServer();
	private SIPServer m_sip = new SIPServer();

	public String getName() { return "voip"; }

	public boolean startServer()
	{
		m_voip.reconfigure();
		m_sip.start();
		return true;
	}

	public boolean stopServer()
	{
		m_voip.stop();
		m_sip.stop();
		return true;
	}

	public void reconfigureServer()
	{
		m_voip.reconfigure();
		m_sip.reconfigure();
	}
}
