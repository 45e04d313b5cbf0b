package it.tnx.invoicex;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

public class InvoicexUtil {

    public static String getMD5Checksum(String file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(file))));
    }
}
