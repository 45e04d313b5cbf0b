/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves.
 */
package it.tnx.commons;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatDateTime(Date data) {
        return data == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data);
    }
}
