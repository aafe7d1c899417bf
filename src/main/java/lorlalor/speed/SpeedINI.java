/*
 * Exposes the speed-test settings as static accessors over the inherited INI store. Each getter
 * reads one named key and passes a default as the second argument. The setters write the same key
 * back, and the two port setters clamp the value into range first.
 */
package lorlalor.speed;

import myspeedserver.server.INI;

public class SpeedINI extends INI {

  public static boolean isSocketServerEnabled() {
    return getValue("SocketServerEnabled", true);
  }//isSocketServerEnabled
  
  public static void setSocketServerEnabled(boolean b) {
    setValue("SocketServerEnabled", b);
  }//setSocketServerEnabled

  public static int getSocketServerUploadPort() {
    // The stored key is SockServerUploadPort, not the method's spelling, so a rename must keep
    // this string. The default 20001 is one above the download default of 20000.
    return getValue("SockServerUploadPort", 20000+1);
  }//getSocketServerUploadPort

  public static void setSocketServerUploadPort(int nSockServerPort) {
    // Clamps to 1..65535 before storing, so 0 is saved as 1 and 70000 as 65535.
    setValue("SockServerUploadPort", Math.min(65535, Math.max(1, nSockServerPort)));
  }//setSocketServerUploadPort

  public static int getSocketServerDownloadPort() {
    return getValue("SockServerDownloadPort", 20000);
  }//getSocketServerDownloadPort

  public static void setSocketServerDownloadPort(int nSockServerPort) {
    setValue("SockServerDownloadPort", Math.min(65535, Math.max(1, nSockServerPort)));
  }//setSocketServerDownloadPort
  
	/**
	 * Here, as for QOS below, the warn default is above the critical default, while RTT and
	 * MaxPause have the larger default on critical.
	 */
	public static long getUploadWarn() { return getValue("UploadWarn", 100000L); }
	public static long getUploadCritical() { return getValue("UploadCritical", 50000L); }
	public static long getDownloadWarn() { return getValue("DownloadWarn", 100000L); }
	public static long getDownloadCritical() { return getValue("DownloadCritical", 50000L); }
	
	public static int getQOSWarn() { return getValue("QOSWarn", 60); }
	public static int getQOSCritical() { return getValue("QOSCritical", 20); }
	public static int getRTTWarn() { return getValue("RTTWarn", 150); }
	public static int getRTTCritical() { return getValue("RTTCritical", 500); }
	public static int getMaxPauseWarn() { return getValue("MaxPauseWarn", 75); }
	public static int getMaxPauseCritical() { return getValue("MaxPauseCritical", 300); }
	
	/**
	 * UploadClient multiplies this by 1024*1024 to get its byte cap, so the default 100 gives
	 * 104,857,600 bytes.
	 */
	public static int getMaxTransferMB() { return getValue("MaxTransferMB", 100); }
	public static void setMaxTransferMB(int nMB) { setValue("MaxTransferMB", nMB); }

  // UDP BANDWIDTH CONTROLS
  
  public static long getUDPMaxBandwidth() { return getValue("MaxUDPBandwidth", 100000000L/8); }
  /**
   * The matching getter's default of 100000000L/8 works out to 12,500,000.
   */
  public static void setUDPMaxBandwidth(long lMaxBandwidth) { setValue("MaxUDPBandwidth", lMaxBandwidth); }

  public static int getUDPMaxPacketsPerSecond() { return getValue("MaxUDPPacketsPerSec", 10000); }
  public static void setUDPMaxPacketsPerSecond(int nMaxPacketsPerSec) { setValue("MaxUDPPacketsPerSec", nMaxPacketsPerSec); }

  public static long getUDPMaxTransferBytes() { return getValue("MaxUDPTransferBytes", 100000000L); }
  public static void setUDPMaxTransferBytes(long lMaxUDPTransferBytes) { setValue("MaxUDPTransferBytes", lMaxUDPTransferBytes); }
  
}//class SpeedINI
