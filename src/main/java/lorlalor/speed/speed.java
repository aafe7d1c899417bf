package lorlalor.speed;

import myspeedserver.server.IPlugin;

/**
 * Starts, stops and reconfigures the TCP download and upload servers with the host.
 */
public class speed extends IPlugin
{
	private DownloadServer m_download = new DownloadServer();
	private UploadServer m_upload = new UploadServer();

	public String getName() { return "speed"; }

	public boolean startServer()
	{
		m_download.start();
		m_upload.start();
		return true;
	}

	public boolean stopServer()
	{
		m_download.stop();
		m_upload.stop();
		return true;
	}

	public void reconfigureServer()
	{
		m_download.reconfigure();
		m_upload.reconfigure();
	}
}
