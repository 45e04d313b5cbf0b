/*
 * Computes a file's MD5 by reading it whole into memory, giving 32 lowercase hex characters.
 */
package it.tnx.invoicex;

import it.tnx.Db2;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

public class InvoicexUtil {

    public static String getMD5Checksum(String file) throws Exception {
        return Db2.bytesToHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(file))));
    }
}
