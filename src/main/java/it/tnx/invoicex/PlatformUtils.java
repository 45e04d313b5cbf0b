/*
 * Checks the platform by prefix on os.name, lowercased once at class load: "Mac OS X" matches
 * isMac.
 */
package it.tnx.invoicex;

public class PlatformUtils {

    static String os = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return os.startsWith("windows");
    }

    public static boolean isLinux() {
        return os.startsWith("linux");
    }

    public static boolean isMac() {
        return os.startsWith("mac");
    }
}
