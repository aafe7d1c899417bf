package lorlalor.speed;

import com.visualware.util.U;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class UploadServer implements Runnable {

  private boolean m_bRun    = false;
  private ServerSocket m_socket;
  private int     m_bindport;
  private int     m_configport; // configured port, which a port in use moves m_bindport away from
  private String  m_bindip;
  private Thread  m_thread;

  public int getBindPort() { return(m_bindport); }
  /**
   * The thread field is cleared in run()'s finally, so this reports false once the accept loop
   * ends.
   */
  private boolean isRunning() { if(m_thread != null) { return(true); } return(false); }

  public void start() {
    if(SpeedINI.isSocketServerEnabled()) {
      // Stops any earlier thread first so two servers never compete for the port.
      stop();
      

      m_bRun = true;
      m_thread = new Thread(this, "MSS-UploadServer");
      m_thread.start();
    }//fi

  }//start

  public void stop() {
    m_bRun = false;
    try {m_socket.close();} catch (Exception e) {}
    m_socket = null;
    // Gives the old thread half a second to leave run() before it is forcibly stopped.
    U.wait(m_thread, 500);
    if(m_thread != null) {
      try {m_thread.stop();} catch (Throwable t) {}
    }//fi
  }//stop

  public void reconfigure() {

    String sAddr = INI.getServerAddress();
    String ip    = (sAddr == null ? "any/all" : sAddr);
    int    p     = SpeedINI.getSocketServerUploadPort();

    if(isRunning() && !SpeedINI.isSocketServerEnabled()) {
      stop();
    } else
    if(!isRunning() && SpeedINI.isSocketServerEnabled()) {
      start();
    } else
    if(isRunning()) {
      
      boolean bRestart = false;

      // Restarts only when the configured address or port differs from what run() was given.
      if((!ip.equals(m_bindip)) || p != m_configport) {
        bRestart = true;
      }//fi

      if(bRestart) {
        stop();
        start();
      }//fi
      
    }//fi

  }//reconfigure

	@Override
  public void run() {

    try {

      m_bindport = SpeedINI.getSocketServerUploadPort();
      m_configport = m_bindport;

      String sAddr = INI.getServerAddress();
      // "any/all" is the marker for binding every interface.
      m_bindip  = (sAddr == null ? "any/all" : sAddr);

      int nAttempts = 0;
      if(m_bindport > 0) {
        
        do {

          try {
            Boot.appLog("Attempting to start upload server (ip="+m_bindip+", port="+m_bindport+")...");
            if("any/all".equals(m_bindip)) {
              // Backlog of 5 pending connections.
              m_socket  = new ServerSocket(m_bindport, 5);
            } else {
              m_socket  = new ServerSocket(m_bindport, 5, InetAddress.getByName(m_bindip));
            }//fi
           
            break;
         
          } catch (BindException be) {
            
            m_socket = null;
            // Port in use: tries the next one, wrapping to 32 near the top of the range, up to 100
            // retries.
            m_bindport++;
            if(m_bindport >= 65535) m_bindport = 32;
            nAttempts++;

            if(nAttempts <= 100) {
              Boot.appLog("TCP Upload server port in use, trying another...");
            } else {
              Boot.appLog("TCP Upload server port in use, not retrying (ip="+m_bindip+", port="+m_bindport+")...");
              break;
            }//fi
          }//yrt

        } while(m_socket == null);

        if(m_socket != null) {
          Boot.appLog("TCP Upload Server started (ip="+m_bindip+", port="+m_bindport+")");

          while(m_bRun) {
            try {

              // Each accepted socket gets its own daemon thread; the close from stop() is ignored
              // and the loop checks m_bRun, other accept errors are logged with a pause.
              Socket c = m_socket.accept();
              new UploadClient(c);

            } catch(Throwable t) {
              if(m_bRun) {
                Boot.appLog("TCP Upload Server accept error: "+t);
                U.wait(this, 100);
              }//fi
            }//yrt[catch]
          }//wend
        } else {
          Boot.appLog("TCP Upload Server could not start as no port is available");
        }//fi

      }//fi
    } catch(Throwable t) {
      m_socket = null;
      Boot.appLog("  TCP Upload Server error: "+t);
    } finally {
      Boot.appLog("TCP Upload Server stopped");
      // A restart may already have stored the next thread.
      if(m_thread == Thread.currentThread()) m_thread = null;
    }//yrt[finally]

  }//run

}//class UploadServer
