/* Stand-in for the host server's PluginTest: the stored results of one test, read from its detail file. */
package myspeedserver.server;

public class PluginTest
{
	DetailFile m_file;

	public static PluginTest fromMasterFileRecord(MasterFileRecord mfr, Database db)
	{
		PluginTest pt = new PluginTest();
		pt.m_file = db.getDetailFile(mfr.id,mfr.serverid);
		return pt;
	}
}
