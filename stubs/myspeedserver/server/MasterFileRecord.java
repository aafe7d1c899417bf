/* Stand-in for the host server's master file record: the date of a stored test and where its file is. */
package myspeedserver.server;

public class MasterFileRecord
{
	public long lTime;
	long id;
	int serverid;

	MasterFileRecord(long lTime, long id, int serverid)
	{
		this.lTime = lTime;
		this.id = id;
		this.serverid = serverid;
	}
}
