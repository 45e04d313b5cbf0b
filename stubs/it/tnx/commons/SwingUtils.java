/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves:
 * the dialogs and cursors that the program uses.
 */
package it.tnx.commons;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JOptionPane;

public class SwingUtils {

    public static boolean showYesNoMessage(Component parent, String msg) {
        return showYesNoMessage(parent, msg, "Conferma");
    }

    public static boolean showYesNoMessage(Component parent, String msg, String titolo) {
        return JOptionPane.showConfirmDialog(parent, msg, titolo, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static void showErrorMessage(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "Errore", JOptionPane.ERROR_MESSAGE);
    }

    public static void showExceptionMessage(Component parent, Exception e) {
        showErrorMessage(parent, e.toString());
    }

    public static void mouse_wait(Component c) {
        c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void mouse_def(Component c) {
        c.setCursor(Cursor.getDefaultCursor());
    }
}
