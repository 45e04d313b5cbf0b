/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves.
 */
package it.tnx.commons;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class HttpUtils {

    public static void saveBigFile(String url, String file) throws Exception {
        FileUtils.copyURLToFile(new URL(url), new File(file));
    }
}
