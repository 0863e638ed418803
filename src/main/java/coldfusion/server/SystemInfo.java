/*
 * Tells the operating system family from the os.name property, which is read once and lowercased
 * at class load.
 */
package coldfusion.server;

public class SystemInfo {

    /**
     * A missing property gives the empty text, so every check answers false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }

    public static boolean isSolaris() {
        return OS.startsWith("sunos") || OS.startsWith("solaris");
    }

    public static boolean isAIX() {
        return OS.startsWith("aix");
    }
}
