/* Stand-in for the host server's AppletConfigField: one applet setting; the stand-in serves no applet, so nothing reads it. */
package myspeedserver.server;

public class AppletConfigField
{
	public AppletConfigField(String name, byte type, String value, boolean advanced) {}
}
