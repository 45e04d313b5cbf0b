/*
 * Keeps one shared MariaDB connection, opened on first use from the [db] settings and returned on
 * every later call.
 */
package it.tnx;

import gestioneFatture.main;

import java.sql.Connection;
import java.sql.DriverManager;

public class Db {

    static Connection conn;

    //la connessione al database delle impostazioni, sezione [db]
    public static synchronized Connection getConn() throws Exception {
        if (conn == null) {
            String url = "jdbc:mariadb://" + main.fileIni.getValue("db", "server") + ":" + main.fileIni.getValue("db", "porta") + "/" + main.fileIni.getValue("db", "database");
            conn = DriverManager.getConnection(url, main.fileIni.getValue("db", "user"), main.fileIni.getValue("db", "password"));
        }
        return conn;
    }

    public static Connection getConnection() throws Exception {
        return getConn();
    }
}
