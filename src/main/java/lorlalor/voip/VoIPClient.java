/*
 * Decodes one UDP datagram of a small big-endian binary protocol and acts on the VoIPServer's
 * session table. A new-session request registers a session and is acknowledged, and a continue
 * packet adds a value to a known session. A results request is answered with a page of that
 * session's data. Malformed or unknown packets are dropped, and read failures are printed rather
 * than thrown.
 */
package lorlalor.voip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import myspeedserver.server.Boot;

public class VoIPClient implements Runnable {

    private DatagramPacket m_packet;
    private VoIPServer m_server;

    /**
     * Values of the leading 2-byte type field; NEWSESSIONOK and RESULTSPAGE are only sent, never
     * accepted.
     */
    private final static short TYPE_NEWSESSION      = 0x0001;
    private final static short TYPE_NEWSESSIONOK    = 0x0002;
    private final static short TYPE_CONTSESSION     = 0x0003;
    private final static short TYPE_GETRESULTS      = 0x0004;
    private final static short TYPE_RESULTSPAGE     = 0x0005;

    
    public VoIPClient(DatagramPacket packet, VoIPServer server) {
        m_packet = packet;
        m_server = server;

        // Handling happens during construction; run() performs the same dispatch on the stored
        // packet.
        processPacket();
    }

    private void processPacket() {
        try {
            byte[] ba = m_packet.getData();
            // Packets of 10 bytes or fewer are ignored. A packet too short for its type ends in an
            // EOFException that is swallowed below: a new-session packet needs 2+8+8+12 = 30
            // bytes, a continue packet 18 and a results request 14.
            if (m_packet.getLength() > 10) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(ba, m_packet.getOffset(), m_packet.getLength()));
                short pcktype = in.readShort();
                if (pcktype == TYPE_NEWSESSION) {
                    doNewSession(in, m_packet.getAddress(), m_packet.getPort());
                } else if (pcktype == TYPE_CONTSESSION) {
                    doContinueSession(in);
                } else if (pcktype == TYPE_GETRESULTS) {
                    doGetResults(in, m_packet.getAddress(), m_packet.getPort());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    // Handles a TYPE_NEWSESSION packet and answers with TYPE_NEWSESSIONOK
    private void doNewSession(DataInputStream in, InetAddress saddr, int sport) { try{
        // The body is wrapped so that checked I/O exceptions escape through sneakyThrow to
        // processPacket's catch, even though this method declares none.
        long session = in.readLong();           // session id
        long numpackets = in.readLong();        // num packets in test
        
        // reserved fields
        in.readInt();
        in.readInt();
        in.readInt();

        // Drops one specific session id and any count outside 0..Integer.MAX_VALUE, which also
        // keeps the int cast below exact.
        if (session == 27973102477061485L || numpackets < 0 || numpackets > Integer.MAX_VALUE) {
            Boot.appLog("VoIPClient ignored new session request from "+saddr.toString()+" - badly formed request or monitoring software (sessionid="+
                        Long.toHexString(session) + ", numpackets="+numpackets+")");
            return;
        }
        
        m_server.addSession(session, (int)numpackets);

        Boot.appLog("VoIPClient new session to "+saddr.toString()+" session="+session+" numpackets="+numpackets);

        // Create response packet
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(baos);
        // The 10-byte reply echoes the session id to the sender's address and port; a failed send
        // is ignored.
        o.writeShort(TYPE_NEWSESSIONOK);
        o.writeLong(session);
        byte[] ba = baos.toByteArray();
        baos.close();

        DatagramPacket outPacket = new DatagramPacket(ba, ba.length, saddr, sport);

        try {
            m_server.send(outPacket);
        } catch (IOException ioe) {
        }
        
    } catch (Throwable t) { throw sneakyThrow(t); }}

    
    
    // Handles a TYPE_CONTSESSION packet
    private void doContinueSession(DataInputStream in) throws IOException {
        long session = in.readLong();
        VoIPSession vs = m_server.getSession(session);
        // An unknown session drops the packet without reading its value.
        if (vs != null) {
            long packet = in.readLong();
            vs.addData(packet);
        }
    }
    
    
    // Handles a TYPE_GETRESULTS packet and answers with TYPE_RESULTSPAGE
    private void doGetResults(DataInputStream in, InetAddress saddr, int sport) throws IOException {
        long session = in.readLong();
        int page = in.readInt();
            
        VoIPSession vs = m_server.getSession(session);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(baos);
        o.writeShort(TYPE_RESULTSPAGE);
        o.writeLong(session);
        o.writeInt(page);
        
        // An unknown session or a missing page still gets a reply: just the 14-byte header of
        // type, session id and page number.
        byte[] packetData = (vs==null ? null : vs.getDataPage(page));
        if (packetData==null) {
            packetData = new byte[0];
        }
        o.write(packetData);
        byte[] ba = baos.toByteArray();
        baos.close();

        DatagramPacket outPacket = new DatagramPacket(ba, ba.length, saddr, sport);

        try {
            m_server.send(outPacket);
        } catch (IOException ioe) {
        }
    }


    public void run() {
        processPacket();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
    
}
