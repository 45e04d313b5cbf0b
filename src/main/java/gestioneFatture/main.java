/*
 * Starts the program: reads the settings file, fills the static fields other classes read, then
 * builds the main frame and its desktop on the Swing event thread and opens the invoice list.
 * FileIni and Utente hold those settings. Settings must load first, since the list's first refresh
 * opens the database from the [db] section.
 */
package gestioneFatture;

import it.tnx.commons.cu;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import pelvidor.Main;

public class main {

    public static final String FILE_IMPOSTAZIONI = "impostazioni.ini";
    public static FileIni fileIni;
    public static Preferences prefs = Preferences.userNodeForPackage(main.class);
    public static Utente utente;
    public static String login = System.getProperty("user.name");
    public static JDesktopPane desktop;
    static JFrame padre_frame;

    public static JFrame getPadreFrame() {
        return padre_frame;
    }

    public static void main(String[] args) throws Exception {
        fileIni = new FileIni(FILE_IMPOSTAZIONI);
        Main.mybaseurlserver = fileIni.getValue("varie", "mybaseurlserver");
        utente = new Utente(cu.i0(fileIni.getValue("utente", "id")), fileIni.getValue("utente", "nome"));
        // invokeAndWait builds the window tree on the event thread and returns only once desktop
        // and padre_frame are set.
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                padre_frame = new JFrame("Gestione fatture");
                padre_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                desktop = new JDesktopPane();
                padre_frame.setContentPane(desktop);
                padre_frame.setSize(1000, 700);
                frmElenFatt elenco = new frmElenFatt();
                desktop.add(elenco);
                elenco.setVisible(true);
                padre_frame.setVisible(true);
            }
        });
    }

    //file ini: [sezione] e chiave=valore
    public static class FileIni {

        Map<String, String> valori = new HashMap<String, String>();

        public FileIni(String file) throws Exception {
            String sezione = "";
            // Lines are trimmed first, so indented headers and keys are still found. A key is
            // stored as section dot key: under [db], "porta = 3306" gives "db.porta" mapped to
            // "3306"; keys before any header get a leading dot. Only the first '=' splits, so
            // "a=b=c" stores "b=c", and a repeated key keeps its last value.
            for (String riga : FileUtils.readLines(new File(file), "UTF-8")) {
                riga = riga.trim();
                if (riga.startsWith("[")) {
                    sezione = StringUtils.substringBetween(riga, "[", "]");
                } else if (riga.contains("=") && !riga.startsWith("#")) {
                    valori.put(sezione + "." + StringUtils.substringBefore(riga, "=").trim(), StringUtils.substringAfter(riga, "=").trim());
                }
            }
        }

        public String getValue(String sezione, String chiave) {
            return valori.get(sezione + "." + chiave);
        }

        /**
         * parseBoolean ignores case and is false for anything but "true": "TRUE" gives true, "yes"
         * false; only a missing key yields the default.
         */
        public boolean getValueBoolean(String sezione, String chiave, boolean predefinito) {
            String v = getValue(sezione, chiave);
            return v == null ? predefinito : Boolean.parseBoolean(v);
        }
    }

    public static class Utente {

        int id;
        String nome;

        Utente(int id, String nome) {
            this.id = id;
            this.nome = nome;
        }

        public int getIdUtente() {
            return id;
        }

        public String getNomeUtente() {
            return nome;
        }
    }
}
