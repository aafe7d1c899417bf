package lorlalor;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import myspeedserver.server.Boot;

/**
 * Starts the host stand-in once for all tests, as the README does, with its ports moved to free
 * ones, and fetches its answers.
 */
public class Host
{
	private static String g_base = null;

	public static final int DOWNLOAD_PORT = freePort();
	public static final int UPLOAD_PORT = freePort();
	public static final int CAPACITY_PORT = freePort();
	public static final int VOIP_PORT = freePort();
	public static final int SIP_PORT = freePort();

	public static int freePort()
	{
		try
		{
			ServerSocket s = new ServerSocket(0);
			int port = s.getLocalPort();
			s.close();
			return port;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static synchronized void start() throws Exception
	{
		if(g_base != null) { return; }
		int port = freePort();
		File settings = File.createTempFile("settings",".txt");
		settings.deleteOnExit();
		FileWriter fw = new FileWriter(settings);
		fw.write("HttpPort=" + port + "\nServerAddress=127.0.0.1\nGeoFile=geo.txt\n" +
			"SockServerDownloadPort=" + DOWNLOAD_PORT + "\nSockServerUploadPort=" + UPLOAD_PORT + "\n" +
			"UDPSpeedServerPort=" + CAPACITY_PORT + "\nVoIPServerPort=" + VOIP_PORT + "\nSIPServerPort=" + SIP_PORT + "\n" +
			"route.allowlocal=yes\n");
		fw.close();
		Boot.main(new String[] { settings.getPath() });
		g_base = "http://127.0.0.1:" + port;
	}

	/**
	 * The answer's code, then its body.
	 */
	public static String[] get(String path) throws Exception
	{
		start();
		HttpURLConnection c = (HttpURLConnection)new URL(g_base + path).openConnection();
		int code = c.getResponseCode();
		InputStream in = (code < 400) ? c.getInputStream() : c.getErrorStream();
		String body = (in == null) ? "" : new String(in.readAllBytes());
		return new String[] { "" + code, body };
	}
}
