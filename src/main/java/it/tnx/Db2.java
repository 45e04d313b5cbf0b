/*
 * Formats bytes as lowercase hex, two digits each: {0x0f, 0xa0} gives "0fa0".
 */
package it.tnx;

import java.util.HexFormat;

public class Db2 {

    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
