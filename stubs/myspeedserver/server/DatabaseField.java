/* Stand-in for the host server's DatabaseField: names one stored result field of a plug-in. */
package myspeedserver.server;

public class DatabaseField
{
	public IPlugin plugin;
	public String iname;

	public DatabaseField(IPlugin plugin, String iname, String name, String description, String units,
		short type, int warn, int critical, boolean higherIsBetter, int decimals)
	{
		this.plugin = plugin;
		this.iname = iname;
	}

	public String format(Object o) { return String.valueOf(o); }
}
