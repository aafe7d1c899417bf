/* Stand-in for the host server's statistics counters. */
package myspeedserver.server;

public class stats
{
	public static int nDownloadClients;
	public static long lDownloadBytes;
	public static long lDownloadMillis;
	public static int nUploadClients;
	public static long lUploadBytes;
	public static long lUploadMillis;
}
