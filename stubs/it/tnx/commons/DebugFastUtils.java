/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves.
 */
package it.tnx.commons;

public class DebugFastUtils {

    public static void dump(Object o) {
        System.out.println("dump: " + o);
    }
}
