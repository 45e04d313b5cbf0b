/*
 * Test helpers that drive the running program the way a user would. avvia starts the program only
 * when main.getPadreFrame() is null, so test classes that call it later reuse the same program and
 * desktop. edt runs code on the Swing event thread and hands back its result. rispondi and aspetta
 * poll in 100 ms steps, at most 200 times (about 20 seconds), for a shown message dialog or for a
 * condition. sql runs a parameterised statement on the program's own connection from Db.getConn().
 */
package gestioneFatture;

import it.tnx.Db;

import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

//per i test: il programma avviato come dall'utente, sul database delle impostazioni
public class Prova {

    /**
     * Returns the first internal frame on main.desktop that is a frmElenFatt. If startup left none
     * open, the test fails with an AssertionError instead of getting null.
     */
    public static frmElenFatt avvia() throws Exception {
        if (main.getPadreFrame() == null) {
            main.main(new String[0]);
        }
        for (JInternalFrame f : main.desktop.getAllFrames()) {
            if (f instanceof frmElenFatt) {
                return (frmElenFatt) f;
            }
        }
        throw new AssertionError("elenco fatture non aperto");
    }

    /**
     * The FutureTask keeps the Callable's result or exception across invokeAndWait. t.get()
     * rethrows a failure wrapped in ExecutionException. Calling this from the event thread itself
     * makes invokeAndWait throw an Error.
     */
    public static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(t);
        return t.get();
    }

    //aspetta il messaggio che il programma mostra, risponde e torna il suo testo
    public static String rispondi(int risposta) throws Exception {
        // The caller must not be the thread blocked inside the dialog. That is why tests start the
        // export on a separate thread before calling this.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // A dialog is recognised only when its content pane's first component is a
                // JOptionPane, which is how the dialog built by JOptionPane.showConfirmDialog is
                // laid out.
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0 && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    // Setting the value closes the dialog, and the blocked show call returns
                    // risposta. For example, JOptionPane.NO_OPTION makes showConfirmDialog return
                    // NO_OPTION.
                    pane.setValue(risposta);
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nessun messaggio");
    }

    public static void aspetta(Callable<Boolean> condizione) throws Exception {
        // The condition is tested before every pause and once more after the loop, so it must give
        // the same answer when called repeatedly.
        for (int i = 0; i < 200 && !condizione.call(); i++) {
            Thread.sleep(100);
        }
        if (!condizione.call()) {
            throw new AssertionError("tempo scaduto");
        }
    }

    //la query con i suoi valori: il primo numero del risultato, o le righe cambiate
    public static int sql(String sql, Object... valori) throws Exception {
        // Values are bound to the placeholders 1-based, in the order given.
        PreparedStatement stat = Db.getConn().prepareStatement(sql);
        for (int i = 0; i < valori.length; i++) {
            stat.setObject(i + 1, valori[i]);
        }
        try {
            // execute gives false when there is no result set, and then the count of rows changed
            // is returned. For a query such as select count(*), the first column of the first row
            // is returned. If that result is empty, r.next() is false and getInt throws.
            if (!stat.execute()) {
                return stat.getUpdateCount();
            }
            ResultSet r = stat.getResultSet();
            r.next();
            return r.getInt(1);
        } finally {
            // Closing the statement in every case also closes its ResultSet.
            stat.close();
        }
    }
}
