/* Stand-in for the host server's TestSpecConfigField: names one test option of a plug-in. */
package myspeedserver.server;

public class TestSpecConfigField
{
	private String m_name;

	public TestSpecConfigField(IPlugin plugin, String name, int type, String def)
	{
		m_name = name;
	}

	public String getName() { return m_name; }
}
