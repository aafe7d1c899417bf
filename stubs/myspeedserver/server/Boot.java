/*
 * Stand-in for the host server: it logs, holds the loaded plug-ins, the stored tests, the test
 * specifications and the usage counters.
 */
package myspeedserver.server;

import java.awt.Frame;
import java.util.Date;
import java.util.Vector;

public class Boot
{
	private static Vector<IPlugin> g_plugins = new Vector<IPlugin>();
	private static Database g_database = new Database();
	private static TestSpecs g_testSpecs = new TestSpecs();
	private static UDB g_udb = new UDB();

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
