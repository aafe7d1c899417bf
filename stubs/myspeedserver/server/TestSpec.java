/* Stand-in for the host server's test specification: an option <plugin>.<name> is that setting, else the default. */
package myspeedserver.server;

public class TestSpec
{
	public String getOption(String plugin, String name, String def)
	{
		return INI.getValue(plugin + "." + name,def);
	}
}
