/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves.
 */
package it.tnx.commons;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {

    public static String formatMysqlDate(Object data) {
        Date d = cu.toDate(data);
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
