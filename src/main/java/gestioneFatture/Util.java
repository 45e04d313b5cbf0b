/*
 * Opens a file with the program the system associates with it, choosing the command by platform.
 */
package gestioneFatture;

import it.tnx.invoicex.PlatformUtils;

public class Util {

    //apre il file con il programma associato dal sistema
    public static void start(String file) {
        String[] cmd = {"xdg-open", file};
        if (PlatformUtils.isWindows()) {
            // The empty string is start's window title, so a quoted path isn't read as the title.
            cmd = new String[]{"cmd", "/c", "start", "", file};
        } else if (PlatformUtils.isMac()) {
            cmd = new String[]{"open", file};
        }
        try {
            new ProcessBuilder(cmd).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
