/* Replacement for the outside utility class U: only the helpers the plug-ins call. */
package com.visualware.util;

import java.security.SecureRandom;

public class U
{
	private static SecureRandom g_random = new SecureRandom();

	/**
	 * Waits on the object for up to millis; an interruption just ends the wait, and there is
	 * nothing to wait on for null.
	 */
	public static void wait(Object o, long millis)
	{
		if(o == null) { return; }
		synchronized(o)
		{
			try { o.wait(millis); }
			catch(InterruptedException e) {}
		}
	}

	public static byte[] makeRandom(int n)
	{
		byte[] b = new byte[n];
		g_random.nextBytes(b);
		return b;
	}
}
