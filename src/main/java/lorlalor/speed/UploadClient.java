/*
 * Serves one upload test on its own daemon thread. run() reads an optional **key=value** header,
 * discards a warm-up, then reads until the time limit, the byte cap, a **STOP** marker or end of
 * stream, and replies with timed byte samples. Every time() call stamps m_activity under m_alock,
 * and poke() uses that stamp to close a connection idle for over a minute. That close makes the
 * blocked read fail, and the cleared m_bRunning keeps the test out of the shared stats.
 */
package lorlalor.speed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

import myspeedserver.server.Boot;
import myspeedserver.server.ClientAssassin;
import myspeedserver.server.IPoke;
import myspeedserver.server.Time;
import myspeedserver.server.Util;
import myspeedserver.server.stats;

//// CLIENT HANDLER THREAD ////////////////////////////////////////////////////////////

public class UploadClient implements Runnable, IPoke {

  /**
   * 120,000 ms. It is also a sentinel: a test length equal to it selects the fixed 128-second
   * limit in run().
   */
  public static final int TIMEOUT = (1000*60*2);
  
  private boolean		m_bRunning = true;
  private Socket		m_socket;
  private long      m_activity;
  private Object    m_alock = new Object();

  public UploadClient(Socket s) {
    m_socket = s;
    Thread t = new Thread(this, "MSS-UploadClient");
    t.setDaemon(true);
    t.start();
  }//UploadClient

  /**
   * Returns true only when it closes the socket. A later poke returns false because m_bRunning is
   * already cleared.
   */
  public boolean poke() {
    if(m_bRunning) {
      long lLapsed = 0;
      synchronized(m_alock){
        if(m_activity != 0L) lLapsed = (Time.time() - m_activity);    
      }
      // idle for more than a minute
      if(lLapsed > (1000*60)) {
        m_bRunning = false;
        try{m_socket.close();}catch(Exception e){}
				return true;
      }//fi
    }//fi
		return false;
  }//poke

	@Override
  public void run() {
    long lClientTook = time();

		long   lBytes = 0;
    String clientid = null;
    DataOutputStream out = null;
    DataOutputStream socketout = null;
    try {

      ClientAssassin.add(this);

      // count
			Boot.getUDB().newUploadStarted();
      
      // setup
      lBytes = 0;
      byte[] data = new byte[1024*640];
      // A read that blocks for 10 seconds throws, which ends the test through the catch below.
      m_socket.setSoTimeout(10000);
      InputStream in = m_socket.getInputStream();
      socketout = new DataOutputStream(m_socket.getOutputStream());
      clientid  = m_socket.getInetAddress().getHostAddress();

			// defaults
			Hashtable settings = readSettings(in);
			int   nTestLengthInMilliseconds = Util.parseInt((String) settings.get("testlength"), TIMEOUT);

			// WARMUP/////////////////////////////////////////////////////////////////////
			// discard first half a second or 1MB of data, whichever comes first..
			long lWarmStart = time();
			// Warm-up bytes count toward lBytes but are never recorded as samples.
			for(long w=0; (time() - lWarmStart < 500 && w < (1000*1000)); ) {
				int n = in.read(data);
				if(n <= 0) break;
				w += n;
				lBytes += n;		
			}
			////////////////////////////////////////////////////////////////////////////

			// TEST RUN start
      long   lStart = time();
      int    cnt = -1;
			// At most one slot per millisecond of test length. A negative length gives zero slots.
			int     nCapacity = Math.max(0, nTestLengthInMilliseconds);
			int  [] nTimes = new int  [Math.min(nCapacity, 1024)];
			int  [] nBytes = new int  [Math.min(nCapacity, 1024)];
			String  sXS = null;

			// A testlength of 10000 gives 12000 ms; the default gives 128000 ms.
			int nLimit = (nTestLengthInMilliseconds == TIMEOUT ? (128 * 1000) : nTestLengthInMilliseconds + (1000*2)); // 2 seconds grace period
			long lMaxTransferBytes = SpeedINI.getMaxTransferMB() * 1024 * 1024L;
      // With the default 100 MB cap, the loop stops once lBytes reaches 105,906,176, one MiB
      // beyond the cap.
      while(((time() - lStart) < (nLimit)) && (lBytes < (lMaxTransferBytes + 1024 * 1024))) {
        int n = doReadSomethingFully(in, data);
        if(n <= 0) break;

				// Keeps the last 8 bytes seen, across reads, so a STOP marker split across two
				// reads is still seen.
				sXS = buffer(data, n, 8, sXS);
				// The check runs before lBytes is updated, so the read carrying the marker is not
				// counted.
				if(sXS != null && sXS.indexOf("**STOP**") >= 0) break;

				lBytes += n;
        if(cnt < nCapacity) {
					int nElapsed = (int) (time() - lStart);
					// A new slot starts only when the clock has moved past the last slot's time.
					// Reads at 5, 5 and 7 ms add to slot 0 twice, then to slot 1.
					if(cnt == -1 || nTimes[cnt] < nElapsed) cnt++;
					if(cnt < nCapacity) {
						if(cnt >= nTimes.length) {
							nTimes = grow(nTimes, nCapacity);
							nBytes = grow(nBytes, nCapacity);
						}//fi
						nTimes[cnt] = (int) (time() - lStart);
						nBytes[cnt] += n;
          }//fi
				}//fi
      }//rof

			Boot.getUDB().addUploadBytes(lBytes);
    	// cnt stays -1 when no sample was taken, and Math.max turns that into a count of 0.
    	int nMax = Math.min(Math.max(0, cnt), nTimes.length);
      ByteArrayOutputStream bbo = new ByteArrayOutputStream();
			out = new DataOutputStream(bbo);
      // Reply layout is an int count, then that many time and byte int pairs, big-endian as
      // DataOutputStream writes them, sent in one write.
      out.writeInt(nMax);
      for(int i=0; i<nMax; i++) {
        out.writeInt(nTimes[i]);
        out.writeInt(nBytes[i]);
      }//rof
      out.flush();
    	socketout.write(bbo.toByteArray());
      socketout.flush();

    } catch(Exception e) {
			// client disconnects in the middle of a test
			// need to make sure it gets terminated properly
    } finally {
      //// ENDED ////////////////////////////////////////////////////////////////////////
      ClientAssassin.remove(this);
      // Each close has its own try because the streams may still be null if setup failed.
      try{socketout.close();}catch(Exception e){}
      try{m_socket.close();}catch(Exception e){}
      try{out.close();}catch(Exception e){}
    }//yrt

    lClientTook = (time() - lClientTook);
    // Tests ended by poke() are left out of the totals.
    if(m_bRunning) {
      synchronized(stats.class) {
        stats.nUploadClients++;
        stats.lUploadBytes   += lBytes;
        stats.lUploadMillis  += lClientTook;
      }//gronys
    }//fi

    if(lBytes > 0) {
			Boot.appLog("Speed-upload ("+(clientid == null ? "null" : clientid)+") bytes="+lBytes+" in "+lClientTook+"");
		}//fi

  }//run

  /**
   * Consumes two bytes even when they are not **, then reads at most 256 chars until the text ends
   * in **. Keys are trimmed and lowercased, and tokens with nothing before = are dropped.
   */
  private static Hashtable readSettings(InputStream in) {
		try {
			// header: **key=value,key=value**
			char   ch1 = (char) in.read();
			char   ch2 = (char) in.read();
	
			if(ch1 == '*' && ch2 == '*') {
				char[] buf = new char[256];
				int    len = 0;
				while(len < buf.length && (!new String(buf, 0, len).endsWith("**"))) {
					buf[len++] = (char) in.read();
				}//wend
				Hashtable h = new Hashtable();
				String s = new String(buf, 0, Math.min(len, buf.length));
				if(s.endsWith("**")) {
					StringTokenizer st = new StringTokenizer(s.substring(0, s.length() - 2), ",");
					String sToken;
					int    nToken;
					while(st.hasMoreTokens()) {
						sToken = st.nextToken();
						nToken = sToken.indexOf("=");
						if(nToken > 0) {
							h.put(sToken.substring(0, nToken).trim().toLowerCase(), sToken.substring(nToken + 1).trim());
						}//fi
					}//wend
				}//fi
				return h;
			}//fi
			return new Hashtable();
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}//yrt
	}//readSettings

	/**
	 * Blocks for up to 256 bytes, then adds only what available() reports, capped by buffer space.
	 * For example, 256 read plus 10000 available gives up to 10256. End of stream returns -1.
	 */
	public static int doReadSomethingFully(InputStream in, byte[] data) {
		try {

			int n = in.read(data, 0, 256);
			if(n > 0) {
				int nAvailable = in.available();
				if(nAvailable > 0) {
					n += Math.max(0, in.read(data, n, Math.min(data.length - n, nAvailable)));
				}//fi
			}//fi
			return n;

		} catch(Throwable t) {
			throw sneakyThrow(t);
		}//yrt
	}//doReadSomethingFully

  private static int[] grow(int[] a, int nMax) {
    // Doubles toward nMax, so length 1024 with nMax 5000 becomes 2048.
    return Arrays.copyOf(a, (int) Math.min((long) nMax, Math.max(a.length * 2L, 1024L)));
  }//grow

  private String buffer(byte[] data, int len, int sz, String xs) {
    String s = (xs == null ? "" : xs) + new String(data, Math.max(0, len - sz), Math.min(len, sz));
    // A tail of "abcd**ST" plus a read of "OP**" joins to "abcd**STOP**", and keeping the last 8
    // chars gives "**STOP**".
    return s.substring(Math.max(0, s.length() - sz));
  }//buffer

  private long time() {
    synchronized(m_alock){
      return (m_activity = Time.time());
    }//gronys  
  }//time

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }//sneakyThrow

  ///////////////////////////////////////////////////////////////////////////////////

}//class UploadClient
