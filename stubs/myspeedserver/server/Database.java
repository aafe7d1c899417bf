/*
 * Stand-in for the host server's test database: a stored test is the file
 * <DatabaseDir>/<id>-<serverid>.txt (setting DatabaseDir, default "db") of key=value lines,
 * lists comma-separated. The stand-in's master file is the same folder.
 */
package myspeedserver.server;

import java.io.File;

public class Database
{
	public DetailFile getDetailFile(long id, int serverid)
	{
		File f = new File(INI.getValue("DatabaseDir","db"),id + "-" + serverid + ".txt");
		return f.isFile() ? new DetailFile(f) : null;
	}

	public Database getMasterFile() { return this; }

	public MasterFileRecord getRecord(long date, long id, int serverid)
	{
		return new MasterFileRecord(date,id,serverid);
	}
}
