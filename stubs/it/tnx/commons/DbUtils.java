/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves:
 * the JDBC helpers that the program calls.
 */
package it.tnx.commons;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbUtils {

    //stampa le query eseguite
    public static boolean debug = true;

    public static Object getObject(Connection conn, String sql) throws Exception {
        return getObject(conn, sql, true);
    }

    //eccezioneSeVuoto: se nessuna riga lancia un'eccezione, altrimenti torna null
    public static Object getObject(Connection conn, String sql, boolean eccezioneSeVuoto) throws Exception {
        List list = getList(conn, sql);
        if (list.isEmpty() && eccezioneSeVuoto) {
            throw new Exception("Nessun risultato per: " + sql);
        }
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Map> getListMap(Connection conn, String sql) throws Exception {
        List<Map> list = new ArrayList<Map>();
        ResultSet r = tryOpenResultSet(conn, sql);
        try {
            ResultSetMetaData meta = r.getMetaData();
            while (r.next()) {
                Map m = new HashMap();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    m.put(meta.getColumnLabel(i), r.getObject(i));
                }
                list.add(m);
            }
        } finally {
            close(r);
        }
        return list;
    }

    //la prima colonna di ogni riga
    public static List getList(Connection conn, String sql) throws Exception {
        List list = new ArrayList();
        ResultSet r = tryOpenResultSet(conn, sql);
        try {
            while (r.next()) {
                list.add(r.getObject(1));
            }
        } finally {
            close(r);
        }
        return list;
    }

    public static void tryExecQuery(Connection conn, String sql) throws Exception {
        if (debug) {
            System.out.println("DbUtils exec: " + sql);
        }
        Statement stat = conn.createStatement();
        try {
            stat.execute(sql);
        } finally {
            stat.close();
        }
    }

    public static ResultSet tryOpenResultSet(Connection conn, String sql) throws Exception {
        if (debug) {
            System.out.println("DbUtils query: " + sql);
        }
        return conn.createStatement().executeQuery(sql);
    }

    public static void close(ResultSet r) {
        try {
            r.getStatement().close();
        } catch (Exception e) {
        }
    }

    //campo = valore, ... per insert e update
    public static String prepareSqlFromMap(Map m) {
        String sql = "";
        for (Iterator it = m.keySet().iterator(); it.hasNext();) {
            Object k = it.next();
            Object v = m.get(k);
            sql += "`" + k + "` = ";
            if (v == null) {
                sql += "NULL";
            } else if (v instanceof Number) {
                sql += v;
            } else {
                sql += "'" + cu.s(v).replace("\\", "\\\\").replace("'", "''") + "'";
            }
            sql += it.hasNext() ? ", " : "";
        }
        return sql;
    }
}
