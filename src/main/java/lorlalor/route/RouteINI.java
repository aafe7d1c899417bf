/*
 * Typed static accessors over the inherited INI getValue and setValue, each bound to one routeXXX
 * key. The getters pass a default of false for the DNS-location and debug flags, and an empty
 * string for the secure-IP and IP-to-name lists.
 */
package lorlalor.route;

import myspeedserver.server.INI;

/**
 * Handles property interactivity between route module and 
 * the ini manager. Uses routeXXX keys.
**/

public class RouteINI extends INI
{
    public static boolean isDNSLocLookups()
    {
        return getValue("routeDNSLoc", false);
    }

    public static void setSecureIPs(String ips)
    {
        setValue("routeSecureIps", ips);
    }

    public static String getSecureIPs()
    {
        return getValue("routeSecureIps", "");
    }

    public static void setIPToNames(String names)
    {
        setValue("routeIpToName", names);
    }

    public static String getIPToNames()
    {
        return getValue("routeIpToName", "");
    }

    public static void setDebug(boolean bol)
    {
        setValue("routeDebug", bol);
    }

    public static boolean getDebug()
    {
        return getValue("routeDebug", false);
    }
}
