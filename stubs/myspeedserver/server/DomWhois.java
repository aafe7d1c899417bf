/* Stand-in for the host server's domain whois: no whois service is reachable here, so every name gets a record with no lines. */
package myspeedserver.server;

public class DomWhois
{
	public static DomWhois getDomWhoisFor(String name)
	{
		return (name == null) ? null : new DomWhois();
	}

	public String[] getLines() { return new String[0]; }
}
