/*
 * Gives the attachment table drag and drop of files and titles the attachment tab with a count.
 * Dropped files go one by one, in the order received, to the same AllegatiUtil.aggiungiAllegato
 * used for chosen files.
 */
package it.tnx.invoicex;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import pelvidor.allegati.AllegatiUtil;

//parti degli allegati che chiedono java 6, chiamate per reflection da AllegatiUtil
public class InvoicexUtil6 {

    //i file trascinati sulla tabella si aggiungono come quelli scelti
    public static void initAllegati(final JTable tabAllegati, final JTabbedPane panTab, final JPanel panAllegati) {
        tabAllegati.setTransferHandler(new TransferHandler() {

            @Override
            public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }

            @Override
            public boolean importData(TransferSupport support) {
                // importData can be reached without a prior canImport, so the flavor is checked
                // again.
                if (!canImport(support)) {
                    return false;
                }
                try {
                    // The enclosing internal frame, such as frmTestFatt, is passed on as the
                    // parent with each file.
                    JInternalFrame parent = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, tabAllegati);
                    for (File f : (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) {
                        AllegatiUtil.aggiungiAllegato(parent, f, tabAllegati, panTab, panAllegati);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }

    public static void aggiornaTitleAllegati(Integer numero, JTabbedPane panTab, JPanel panAllegati) {
        // panAllegati must already be a tab of panTab, or indexOfComponent gives -1; numero 3
        // gives "Allegati (3)".
        panTab.setTitleAt(panTab.indexOfComponent(panAllegati), "Allegati (" + numero + ")");
    }
}
