/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves:
 * numbers written with a dot, as the FatturaPA file wants them.
 */
package it.tnx.commons;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class fu {

    //da 2 a 5 decimali
    public static String ne25(Object o) {
        return format(o, "0.00###");
    }

    //2 decimali
    public static String ne22(Object o) {
        return format(o, "0.00");
    }

    private static String format(Object o, String pattern) {
        Double d = cu.d(o);
        if (d == null) {
            return "";
        }
        DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(d);
    }
}
