/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves:
 * conversions, only the members that the program calls.
 */
package it.tnx.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class cu {

    public static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static Integer i(Object o) {
        Double d = d(o);
        return d == null ? null : d.intValue();
    }

    public static Integer i0(Object o) {
        Integer i = i(o);
        return i == null ? 0 : i;
    }

    public static Double d(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(s(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static double d0(Object o) {
        Double d = d(o);
        return d == null ? 0 : d;
    }

    //una data, o una stringa aaaa-mm-gg; null se non lo e'
    public static Date toDate(Object o) {
        if (o == null || o instanceof Date) {
            return (Date) o;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s(o));
        } catch (ParseException e) {
            return null;
        }
    }
}
