/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves.
 */
package it.tnx.commons;

import java.io.File;
import java.net.InetAddress;

public class SystemUtils {

    public static String getUserDocumentsFolder() {
        return System.getProperty("user.home") + File.separator + "Documents";
    }

    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "";
        }
    }
}
