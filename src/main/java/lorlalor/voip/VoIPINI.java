package lorlalor.voip;

import myspeedserver.server.INI;

/**
 * Settings of the VoIP servers: the UDP session server and the SIP server.
 */
public class VoIPINI extends INI {

    public static boolean isVoIPServerEnabled() {
        return getValue("VoIPServerEnabled", true);
    }

    public static int getVoIPServerPort() {
        return getValue("VoIPServerPort", 8060);
    }

    public static boolean isSIPServerEnabled() {
        return getValue("SIPServerEnabled", true);
    }

    public static int getSIPServerPort() {
        return getValue("SIPServerPort", 5060);
    }
}
