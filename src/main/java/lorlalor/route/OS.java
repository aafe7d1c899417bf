/*
 * Classifies the running platform from the os.name, os.arch and java.vendor system properties,
 * each matched case-insensitively by substring. The small is* predicates combine into composite
 * checks such as isLinuxIntel, and getExeType, getUnixShellName and platform test them in a fixed
 * order where the first match wins. getUnixProcessId uses getUnixShellName to start a shell and
 * read back its parent process id. A property that is not set reads as "Unknown", which matches
 * none of the tests.
 */
package lorlalor.route;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Properties;

public class OS
{
    private OS()
    {
    }

    /**
     * Returns a file-name suffix for the current platform: an empty string for Windows and null
     * when no case matches. For example, Solaris on an os.arch containing neither "86" nor
     * "sparc", or Linux on "ppc", falls through to null.
     */
    public static String getExeType()
    {
        if(isWindows())
            return "";
        if(isSolarisIntel())
            return ".Solaris.x86";
        if(isSolarisSparc())
            return ".Solaris.sparc";
        if(isLinuxIntel())
            return ".Linux.x86";
        if(isFreeBSDIntel())
            return ".FreeBSD.x86";
        if(isMacPPC())
            return ".Mac.ppc";
        if(isMacIntel())
            return ".Mac.x86";
        else
            return null;
    }

    /**
     * Runs the shell from getUnixShellName with "echo $PPID". That shell's parent is this JVM, so
     * the first output line is the JVM's process id as text. Returns null where no shell is known,
     * or if exec or reading fails. The reader is closed on every path, and errors from close are
     * ignored.
     */
    public static String getUnixProcessId()
    {
        String pid = null;
        Process process = null;
        BufferedReader bufferedreader = null;
        String shell = getUnixShellName();
        if(shell == null)
            return null;
        String command[] = {
            shell, "-c", "echo $PPID"
        };
        try
        {
            process = Runtime.getRuntime().exec(command);
            bufferedreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            pid = bufferedreader.readLine();
        }
        catch(Exception exception)
        {
            // If exec itself failed, the reader is still null, so this close throws and is
            // ignored; pid is then still null.
            try
            {
                bufferedreader.close();
            }
            catch(Exception exception1) { }
            return pid;
        }
        finally
        {
            try
            {
                bufferedreader.close();
            }
            catch(Exception exception2) { }
        }
        return pid;
    }

    /**
     * Only Solaris and Linux map to a shell. FreeBSD, Mac and Windows get null, which makes
     * getUnixProcessId return null there.
     */
    public static String getUnixShellName()
    {
        if(isSolaris())
            return "/bin/ksh";
        if(isLinux())
            return "/bin/bash";
        else
            return null;
    }

    /**
     * Reads the build number through reflection. On a non-Microsoft VM, or when the class, method
     * or property lookup throws anything, the result is null.
     */
    private static String getMicrosoftBuild()
    {
        if(isMicrosoftVM())
            try
            {
                Class managerClass = Class.forName("com.ms.util.SystemVersionManager");
                if(managerClass == null)
                    return null;
                Method method = managerClass.getMethod("getVMVersion", (Class[]) null);
                Properties properties = (Properties)method.invoke(null, (Object[]) null);
                return properties.getProperty("BuildIncrement");
            }
            catch(Throwable throwable) { }
        return null;
    }

    public static boolean isAnyUnix()
    {
        if(!isSolaris() && !isLinux() && !isFreeBSD() && !isMac())
            return false;
        else
            return true;
    }

    public static boolean isFreeBSD()
    {
        if(osNamel().indexOf("freebsd") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isFreeBSDIntel()
    {
        if(isFreeBSD() && isIntel())
            return true;
        else
            return false;
    }

    /**
     * Matches any os.arch containing "86", such as "x86", "i386" or "x86_64".
     */
    public static boolean isIntel()
    {
        if(osArchl().indexOf("86") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isLinux()
    {
        if(osNamel().indexOf("linux") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isLinuxIntel()
    {
        if(isLinux() && isIntel())
            return true;
        else
            return false;
    }

    public static boolean isMac()
    {
        if(osNamel().indexOf("mac os x") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isMacPPC()
    {
        if(isMac() && isPPC())
            return true;
        else
            return false;
    }

    public static boolean isMacIntel()
    {
        if(isMac() && isIntel())
            return true;
        else
            return false;
    }

    /**
     * Lower-cases the vendor string so that any capitalisation of "microsoft" matches.
     */
    public static boolean isMicrosoftVM()
    {
        if(javaVendor().toLowerCase().indexOf("microsoft") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isPPC()
    {
        if(osArchl().indexOf("ppc") >= 0)
            return true;
        else
            return false;
    }

    /**
     * Either "solaris" or "sunos" in os.name counts as Solaris.
     */
    public static boolean isSolaris()
    {
        String name = osNamel();
        if(name.indexOf("solaris") >= 0 || name.indexOf("sunos") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isSolarisIntel()
    {
        if(isSolaris() && isIntel())
            return true;
        else
            return false;
    }

    public static boolean isSolarisSparc()
    {
        if(isSolaris() && isSparc())
            return true;
        else
            return false;
    }

    public static boolean isSparc()
    {
        if(osArchl().indexOf("sparc") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isWindows()
    {
        if(osNamel().indexOf("windows") >= 0)
            return true;
        else
            return false;
    }

    public static String javaVendor()
    {
        return sysprop("java.vendor");
    }

    public static String javaVersion()
    {
        return sysprop("java.version");
    }

    /**
     * Appends the Microsoft build after a space when one is found. For example, version "1.8.0"
     * with no build gives just "1.8.0".
     */
    public static String javaVersionBuild()
    {
        String build = getMicrosoftBuild();
        return javaVersion() + (build != null ? " " + build : "");
    }

    public static String osArch()
    {
        return sysprop("os.arch");
    }

    private static String osArchl()
    {
        return osArch().toLowerCase();
    }

    public static String osName()
    {
        return sysprop("os.name");
    }

    /**
     * Lower-cased so that the substring tests in the is* methods ignore case.
     */
    private static String osNamel()
    {
        return osName().toLowerCase();
    }

    public static String osVersion()
    {
        return sysprop("os.version");
    }

    /**
     * Returns a one-letter platform code. Windows is tested first, and anything unrecognised,
     * including an "Unknown" os.name, gives "Z".
     */
    public static String platform()
    {
        if(isWindows())
            return "W";
        if(isSolaris())
            return "S";
        if(isLinux())
            return "L";
        if(isFreeBSD())
            return "F";
        if(isMac())
            return "M";
        else
            return "Z";
    }

    /**
     * Falls back to "Unknown" when the property is absent, so the toLowerCase calls in osNamel and
     * osArchl always have a string to work on.
     */
    private static String sysprop(String key)
    {
        return System.getProperty(key, "Unknown");
    }
}
