/*
 * Stand-in for the download server behind Main.mybaseurlserver, which can't be had here.
 * It serves /download/invoicex/gs/NAME.zip, the zip that the attachments preview downloads when
 * Ghostscript is missing: its one entry, named as getGsExe expects, is a script that runs the
 * system's gs (Debian's ghostscript) with its arguments. It listens where mybaseurlserver in the
 * settings points.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gestioneFatture.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

public class ServerDownload {

    public static void main(String[] args) throws Exception {
        URL url = new URL(new main.FileIni(main.FILE_IMPOSTAZIONI).getValue("varie", "mybaseurlserver"));
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/download/invoicex/gs/", new HttpHandler() {

            public void handle(HttpExchange ex) throws IOException {
                String nome = StringUtils.substringAfterLast(ex.getRequestURI().getPath(), "/");
                System.out.println("richiesta: " + nome);
                if (!nome.endsWith(".zip")) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bytes);
                zip.putNextEntry(new ZipEntry(nome.equals("gswin.zip") ? "gswin32c.exe" : StringUtils.removeEnd(nome, ".zip")));
                zip.write("#!/bin/sh\nexec gs \"$@\"\n".getBytes("UTF-8"));
                zip.close();
                ex.sendResponseHeaders(200, bytes.size());
                ex.getResponseBody().write(bytes.toByteArray());
                ex.close();
            }
        });
        server.start();
        System.out.println("server di download in ascolto su " + url);
    }
}
