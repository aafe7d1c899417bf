/*
 * Stand-in for the host server: it loads the settings and the plug-ins, starts them, and offers
 * each HTTP request to them in order. It also logs, and holds the stored tests, the test
 * specifications and the usage counters.
 */
package myspeedserver.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Executors;

public class Boot
{
	private static Vector<IPlugin> g_plugins = new Vector<IPlugin>();
	private static Database g_database = new Database();
	private static TestSpecs g_testSpecs = new TestSpecs();
	private static UDB g_udb = new UDB();

	/**
	 * args[0], when given, is a settings file of key=value lines.
	 */
	public static void main(String[] args) throws Exception
	{
		if(args.length > 0)
		{
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream(args[0]);
			p.load(fis);
			fis.close();
			for(String key : p.stringPropertyNames()) { INI.setValue(key,p.getProperty(key).trim()); }
		}

		StringTokenizer st = new StringTokenizer(INI.getValue("Plugins","lorlalor.firewall.firewall,lorlalor.speed.speed,lorlalor.capacity.capacity,lorlalor.voip.voip,lorlalor.route.route"),", ");
		while(st.hasMoreTokens())
		{
			IPlugin plugin = (IPlugin)Class.forName(st.nextToken()).getDeclaredConstructor().newInstance();
			g_plugins.addElement(plugin);
			plugin.startup();
			plugin.startServer();
			appLog("Plug-in " + plugin.getName() + " started");
		}

		int port = INI.getValue("HttpPort",8080);
		String addr = INI.getServerAddress();
		HttpServer server = HttpServer.create((addr == null) ? new InetSocketAddress(port) : new InetSocketAddress(addr,port),0);
		server.createContext("/",Boot::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		appLog("HTTP on " + ((addr == null) ? "*" : addr) + ":" + port);
	}

	/**
	 * The first plug-in to answer wins. One that wrote through the client has answered already;
	 * otherwise its HttpResponse is sent. None answering gives 404.
	 */
	private static void serve(HttpExchange exchange)
	{
		try
		{
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(exchange.getRequestBody().readAllBytes());
			KeyValueLine params = new KeyValueLine(((query == null) ? "" : query) + "&" + body);
			MySpeedClient client = new MySpeedClient(exchange);
			HttpResponse res = null;
			IPlugin[] plugins = getPlugins();
			for(int i=0;i<plugins.length && res == null;i++)
			{
				res = plugins[i].getHttpResponse(client,exchange.getRequestURI().getPath(),params,new Vector(),new Vector());
			}
			if(!client.isHeaderSent())
			{
				if(res == null) { res = new HttpResponse(404); }
				exchange.getResponseHeaders().set("Content-Type",res.type);
				exchange.sendResponseHeaders(res.code,(res.body.length == 0) ? -1 : res.body.length);
				exchange.getResponseBody().write(res.body);
			}
		}
		catch(Exception e)
		{
			appLog("HTTP " + exchange.getRequestURI() + ": " + e);
		}
		finally
		{
			exchange.close();
		}
	}

	public static void appLog(String s)
	{
		System.out.println(new Date() + " " + s);
	}

	public static String appName() { return "Server"; }

	public static Frame getAppFrame() { return null; }

	public static Database getDatabase() { return g_database; }

	public static TestSpecs getTestSpecs(boolean reload) { return g_testSpecs; }

	public static UDB getUDB() { return g_udb; }

	public static IPlugin[] getPlugins() { return g_plugins.toArray(new IPlugin[0]); }

	public static class TestSpecs
	{
		public TestSpec getTestSpec(int n) { return new TestSpec(); }
	}

	/**
	 * Usage counters of the speed servers.
	 */
	public static class UDB
	{
		public int nDownloads;
		public long lDownloadBytes;
		public int nUploads;
		public long lUploadBytes;

		public synchronized void newDownloadStarted() { nDownloads++; }
		public synchronized void addDownloadBytes(long l) { lDownloadBytes += l; }
		public synchronized void newUploadStarted() { nUploads++; }
		public synchronized void addUploadBytes(long l) { lUploadBytes += l; }
	}
}
