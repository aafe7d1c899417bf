/*
 * Static accessors for the UDP speed test server's settings, read and written through the
 * inherited INI getValue and setValue. They cover whether the server is enabled, its port, and the
 * per-session limits on bandwidth, packets per second and total bytes. Each getter passes a
 * default to use when no value is stored.
 */
package lorlalor.capacity;

import myspeedserver.server.INI;

// 1) get UDP server status
// 2) get UDP server port
// 3) set UDP server port
public class CapacityINI extends INI {
	// getters & setters

	public static boolean isUDPServerEnabled() {
		return getValue("UDPSpeedServerEnabled", true);
	}

	public static void setUDPServerEnabled(boolean val) {
		setValue("UDPSpeedServerEnabled", val);
	}

	public static int getUDPSpeedServerPort() {
		return getValue("UDPSpeedServerPort", 8090);
	}

	public static void setUDPSpeedServerPort(int nPort) {
		// The port is clamped to the range 1..65535 before it is stored, so 0 becomes 1 and 70000
		// becomes 65535.
		setValue("UDPSpeedServerPort", Math.min(65535, Math.max(1, nPort)));
	}

	public static long getUDPMaxBandwidth() {
		// The default is 100,000,000 / 8, which is 12,500,000.
		return getValue("MaxUDPBandwidth", 100L * 1000 * 1000 / 8);
	}

	public static void setUDPMaxBandwidth(long lMaxRate) {
		setValue("MaxUDPBandwidth", lMaxRate);
	}

	public static int getUDPMaxPacketsPerSecond() {
		return getValue("MaxUDPPacketsPerSec", 10000);
	}

	public static void setUDPMaxPacketsPerSecond(int nMaxRate) {
		setValue("MaxUDPPacketsPerSec", nMaxRate);
	}

	public static long getUDPMaxTransferBytes() {
		return getValue("MaxUDPTransferBytes", 100L * 1000 * 1000);
	}

	public static void setUDPMaxTransferBytes(long nMaxTb) {
		setValue("MaxUDPTransferBytes", nMaxTb);
	}
}
