/* Stand-in for the host server's plug-in base class: the hooks the host calls, and the defaults a plug-in may keep. */
package myspeedserver.server;

import java.io.File;
import java.util.Vector;

public abstract class IPlugin
{
	public abstract String getName();

	protected boolean startup() { return true; }
	protected boolean shutdown() { return true; }

	public boolean startServer() { return true; }
	public boolean stopServer() { return true; }
	public void reconfigureServer() {}

	public HttpResponse getHttpResponse(MySpeedClient client, String url, KeyValueLine params, Vector inhdrs, Vector outhdrs)
	{
		return null;
	}

	public DatabaseField[] getDatabaseFields() { return new DatabaseField[0]; }

	public boolean isEnabled() { return true; }

	/**
	 * The plug-in's own folder, <PluginDir>/<name> (setting PluginDir, default "plugins").
	 */
	public File getDirectory() { return new File(INI.getValue("PluginDir","plugins"),getName()); }

	/**
	 * The fields of every plug-in the host has loaded.
	 */
	public DatabaseField[] getAllDatabaseFields()
	{
		Vector<DatabaseField> v = new Vector<DatabaseField>();
		IPlugin[] plugins = Boot.getPlugins();
		for(int i=0;i<plugins.length;i++)
		{
			DatabaseField[] fields = plugins[i].getDatabaseFields();
			for(int j=0;j<fields.length;j++) { v.addElement(fields[j]); }
		}
		return v.toArray(new DatabaseField[0]);
	}

	/**
	 * The stored test's <plugin>.<field> key, or null.
	 */
	public Object getDatabaseValueForField(DatabaseField field, PluginTest test)
	{
		if(test == null || test.m_file == null) { return null; }
		return test.m_file.getKey(field.plugin.getName() + "." + field.iname);
	}
}
