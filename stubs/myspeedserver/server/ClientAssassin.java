/*
 * Stand-in for the host server's ClientAssassin: a daemon thread that calls poke() on each
 * registered client every few seconds, so idle clients can close themselves.
 */
package myspeedserver.server;

import java.util.Vector;

public class ClientAssassin implements Runnable
{
	private static Vector g_clients = new Vector();
	private static Thread g_thread = null;

	public static synchronized void add(IPoke client)
	{
		g_clients.addElement(client);
		if(g_thread == null)
		{
			g_thread = new Thread(new ClientAssassin(),"ClientAssassin");
			g_thread.setDaemon(true);
			g_thread.start();
		}
	}

	public static void remove(IPoke client)
	{
		g_clients.removeElement(client);
	}

	public void run()
	{
		while(true)
		{
			try { Thread.sleep(5000); } catch(Exception e) {}
			Object[] clients = g_clients.toArray();
			for(int i=0;i<clients.length;i++)
			{
				try { clients[i].getClass().getMethod("poke").invoke(clients[i]); }
				catch(Exception e) { Boot.appLog("ClientAssassin poke failed: " + e); }
			}
		}
	}
}
