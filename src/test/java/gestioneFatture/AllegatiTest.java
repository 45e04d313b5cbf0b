/*
 * Drives invoice attachments through the real windows and a real database: the list starts once,
 * each test opens an invoice from it as a user would, acts on the attachment table and checks both
 * the Swing state and the files and files_documenti rows. Calls that can raise a modal dialog are
 * posted with invokeLater, so the test thread stays free to answer it through Prova.rispondi.
 * Files the tests create are named with allegato-prova, which pulisci deletes after each test.
 */
package gestioneFatture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.tnx.commons.cu;
import it.tnx.invoicex.InvoicexUtil;
import it.tnx.invoicex.InvoicexUtil6;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvidor.allegati.AllegatiUtil;

//gli allegati di una fattura, aperta dall'elenco come fa l'utente
public class AllegatiTest {

    static frmElenFatt elenco;

    @BeforeClass
    public static void avvia() throws Exception {
        elenco = Prova.avvia();
    }

    @After
    public void pulisci() throws Exception {
        // Links go first because they are found through the join on files; deleting the files rows
        // first would leave them unreachable.
        Prova.sql("delete fd from files_documenti fd join files f on f.id = fd.id_file where f.filename like ?", "%allegato-prova%");
        Prova.sql("delete from files where filename like ?", "%allegato-prova%");
    }

    @Test
    public void avvioMostraLeFatture() throws Exception {
        assertTrue(main.getPadreFrame().isShowing());
        // The left join in frmElenFatt gives one row per invoice, so the grid must match the
        // table's count.
        assertEquals(Prova.sql("select count(*) from test_fatt"), elenco.griglia.getRowCount());
    }

    @Test
    public void fileTrascinatoSiAggiungeEMostraAnteprima() throws Exception {
        final frmTestFatt frm = apri(3);
        final File f = immagine();
        assertTrue(Prova.edt(new Callable<Boolean>() {

            public Boolean call() throws Exception {
                // importData runs on the event thread with a support wrapping the one-file list,
                // as a real drop would.
                return tabella(frm).getTransferHandler().importData(new TransferHandler.TransferSupport(tabella(frm), fileList(f)));
            }
        }));
        // The new row is the first free one after the saved attachments loaded from row 0: with 2
        // saved it lands on row 2 and the tab reads "Allegati (3)".
        int riga = numeroAllegati(3);
        assertEquals(f, tabella(frm).getValueAt(riga, 1));
        assertEquals("png", tabella(frm).getValueAt(riga, 2));
        assertEquals(riga, tabella(frm).getSelectedRow());
        assertEquals("Allegati (" + (riga + 1) + ")", frm.panTab.getTitleAt(0));
        aspettaAnteprima(frm);
        frm.dispose();
    }

    @Test
    public void fileTroppoGrandeOMancanteNonSiAggiunge() throws Exception {
        frmTestFatt frm = apri(3);
        File grande = File.createTempFile("allegato-prova", ".bin");
        RandomAccessFile raf = new RandomAccessFile(grande, "rw");
        // 10,000,001 bytes is one past ten million, a size the test expects to be refused as too
        // large.
        raf.setLength(10000001);
        raf.close();
        aggiungi(frm, grande);
        assertEquals("Il file è troppo grande, massimo 10.0 MB", Prova.rispondi(JOptionPane.OK_OPTION));
        // The '.mancante' path is never created, so the file does not exist.
        aggiungi(frm, new File(grande.getPath() + ".mancante"));
        assertEquals("Il file non esiste", Prova.rispondi(JOptionPane.OK_OPTION));
        assertNull(tabella(frm).getValueAt(numeroAllegati(3), 1));
        grande.delete();
        frm.dispose();
    }

    @Test
    public void salvaUnaVoltaIlFileDiDueFattureEPoiLoRitrova() throws Exception {
        File f = immagine();
        // The same image saved on invoices 1 and 2 must give one files row, matched by md5 and
        // bytes, and two links.
        salva(1, f);
        salva(2, f);
        String md5 = InvoicexUtil.getMD5Checksum(f.getAbsolutePath());
        assertEquals(1, Prova.sql("select count(*) from files where md5 = ? and bytes = ?", md5, Files.readAllBytes(f.toPath())));
        assertEquals(2, Prova.sql("select count(*) from files_documenti fd join files f on f.id = fd.id_file where f.md5 = ?", md5));
        // The list's allegati column must already show the new count, so saving has to refresh the
        // list.
        assertEquals(numeroAllegati(2), cu.i(elenco.griglia.getValueAt(rigaElenco(2), 6)).intValue());

        frmTestFatt frm = apri(2);
        // The file just saved is expected on the last filled row: with three links, rows 0 to 2
        // are filled and it is row 2.
        int riga = numeroAllegati(2) - 1;
        assertEquals("Allegati (" + (riga + 1) + ")", frm.panTab.getTitleAt(0));
        assertEquals(f.getAbsolutePath(), tabella(frm).getValueAt(riga, 1));
        assertEquals("png", tabella(frm).getValueAt(riga, 2));
        // Times are compared in whole seconds, so a sub-second difference between the file and the
        // stored date is ignored.
        assertEquals(f.lastModified() / 1000, ((Date) tabella(frm).getValueAt(riga, 3)).getTime() / 1000);
        assertEquals((int) f.length(), tabella(frm).getValueAt(riga, 4));
        tabella(frm).setRowSelectionInterval(riga, riga);
        aspettaAnteprima(frm);
        frm.dispose();
    }

    @Test
    public void salvataggioNonRiuscitoNonAllegaEDLoDice() throws Exception {
        final File f = immagine();
        // The trigger fails every update of files with sqlstate 45000; finally drops it so later
        // tests can save.
        Prova.sql("create trigger allegato_prova before update on files for each row signal sqlstate '45000' set message_text = 'errore di prova'");
        try {
            final frmTestFatt frm = apri(1);
            aggiungi(frm, f);
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    frm.butSalva.doClick();
                }
            });
            assertTrue(Prova.rispondi(JOptionPane.OK_OPTION).contains("Problema nel salvataggio dell'allegato"));
            // A failed save must leave the invoice open and usable, unlike a successful one, which
            // the salva helper sees closing.
            assertTrue(frm.isDisplayable() && frm.isEnabled());
            assertEquals(0, Prova.sql("select count(*) from files where md5 = ?", InvoicexUtil.getMD5Checksum(f.getAbsolutePath())));
            frm.dispose();
        } finally {
            Prova.sql("drop trigger allegato_prova");
        }
    }

    @Test
    public void versioneJavaSenzaPuntoApreLaFatturaColTrascinamento() throws Exception {
        String versione = System.getProperty("java.version");
        // A version with no dot, such as "21-ea", must still install the InvoicexUtil6 handler,
        // whose anonymous class name starts with InvoicexUtil6's; finally restores the old value.
        System.setProperty("java.version", "21-ea");
        try {
            frmTestFatt frm = Prova.edt(new Callable<frmTestFatt>() {

                public frmTestFatt call() throws Exception {
                    return new frmTestFatt(elenco, 3, "3");
                }
            });
            assertTrue(tabella(frm).getTransferHandler().getClass().getName().startsWith(InvoicexUtil6.class.getName()));
            frm.dispose();
        } finally {
            System.setProperty("java.version", versione);
        }
    }

    @Test
    public void tooltipMostraIlPercorso() throws Exception {
        final frmTestFatt frm = apri(3);
        File f = immagine();
        aggiungi(frm, f);
        final int riga = numeroAllegati(3);
        assertEquals(f.getPath(), Prova.edt(new Callable<String>() {

            public String call() {
                Rectangle cella = tabella(frm).getCellRect(riga, 2, true);
                return tabella(frm).getToolTipText(new MouseEvent(tabella(frm), MouseEvent.MOUSE_MOVED, 0, 0, cella.x + 5, cella.y + 5, 0, false));
            }
        }));
        frm.dispose();
    }

    @Test
    public void doppioClicApreLaCopiaDelFileSalvato() throws Exception {
        File f = immagine();
        salva(2, f);
        final frmTestFatt frm = apri(2);
        final int riga = numeroAllegati(2) - 1;
        // The copy is named after the file's md5 in the user's .invoicex/tmp folder; deleting the
        // folder first means any copy found was written by this double click.
        final File copia = new File(System.getProperty("user.home") + "/.invoicex/tmp/apri_att_" + InvoicexUtil.getMD5Checksum(f.getPath()) + ".png");
        FileUtils.deleteDirectory(copia.getParentFile());
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                tabella(frm).setRowSelectionInterval(riga, riga);
                // y at riga times the row height plus 5 falls in the row's first pixels while rows
                // share one height and the table is unscrolled; the click count is 2.
                tabella(frm).dispatchEvent(new MouseEvent(tabella(frm), MouseEvent.MOUSE_CLICKED, 0, 0, 50, riga * tabella(frm).getRowHeight() + 5, 2, false));
            }
        });
        Prova.aspetta(new Callable<Boolean>() {

            public Boolean call() {
                return copia.length() > 0;
            }
        });
        assertTrue(Arrays.equals(Files.readAllBytes(f.toPath()), Files.readAllBytes(copia.toPath())));
        copia.delete();
        frm.dispose();
    }

    @Test
    public void cestinoTogliIlCollegamento() throws Exception {
        File f = immagine();
        salva(1, f);
        final frmTestFatt frm = apri(1);
        final int riga = numeroAllegati(1) - 1;
        // invokeAndWait suits selecting and starting the editor, which show no dialog; the click
        // is posted with invokeLater because it raises a confirmation.
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                tabella(frm).setRowSelectionInterval(riga, riga);
                tabella(frm).editCellAt(riga, 0);
            }
        });
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                ((JButton) tabella(frm).getEditorComponent()).doClick();
            }
        });
        assertTrue(Prova.rispondi(JOptionPane.YES_OPTION).startsWith("Sicuro di togliere l'allegato ?"));
        // The wait ends when the link count drops by one, to riga: with 3 links riga is 2, and the
        // tab then reads "Allegati (2)".
        Prova.aspetta(new Callable<Boolean>() {

            public Boolean call() throws Exception {
                return numeroAllegati(1) == riga;
            }
        });
        assertNull(tabella(frm).getValueAt(riga, 1));
        assertEquals("Allegati (" + riga + ")", frm.panTab.getTitleAt(0));
        frm.dispose();
    }

    @Test
    public void mainStampaLaDimensioneMassima() {
        PrintStream out = System.out;
        ByteArrayOutputStream stampato = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and put back in finally, so later tests still print
        // normally.
        System.setOut(new PrintStream(stampato, true));
        try {
            AllegatiUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(stampato.toString().contains("10.0 MB"));
    }

    static JTable tabella(frmTestFatt frm) {
        return frm.panAllegati.tabAllegati;
    }

    static int numeroAllegati(int id) throws Exception {
        return Prova.sql("select count(*) from files_documenti where tabella_doc = ? and id_doc = ?", "test_fatt", id);
    }

    static int rigaElenco(int id) {
        for (int i = 0; i < elenco.griglia.getRowCount(); i++) {
            if (cu.i(elenco.griglia.getValueAt(i, 0)) == id) {
                return i;
            }
        }
        return -1;
    }

    static frmTestFatt apri(final int id) throws Exception {
        return Prova.edt(new Callable<frmTestFatt>() {

            public frmTestFatt call() {
                // Selection and apri run together on the event thread, so apri sees the row just
                // selected.
                elenco.griglia.setRowSelectionInterval(rigaElenco(id), rigaElenco(id));
                return elenco.apri();
            }
        });
    }

    //come un file scelto con il dialogo
    static void aggiungi(final frmTestFatt frm, final File f) {
        // Posted without waiting, since a refused file raises a modal message the caller must
        // answer.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                AllegatiUtil.aggiungiAllegato(frm, f, tabella(frm), frm.panTab, frm.panAllegati);
            }
        });
    }

    //aggiunge il file alla fattura e la salva con il suo bottone
    static void salva(int id, File f) throws Exception {
        final frmTestFatt frm = apri(id);
        aggiungi(frm, f);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                frm.butSalva.doClick();
            }
        });
        // The save counts as done once the frame is no longer displayable.
        Prova.aspetta(new Callable<Boolean>() {

            public Boolean call() {
                return !frm.isDisplayable();
            }
        });
    }

    static void aspettaAnteprima(final frmTestFatt frm) throws Exception {
        Prova.aspetta(new Callable<Boolean>() {

            public Boolean call() {
                return frm.panAllegati.imgAllegatiAnteprima.getImage() != null;
            }
        });
    }

    static File immagine() throws Exception {
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        // A random first pixel makes each new image's bytes, and so its md5, almost surely differ
        // from earlier ones, while reusing one file keeps the same md5.
        img.setRGB(0, 0, new Random().nextInt());
        File f = File.createTempFile("allegato-prova", ".png");
        ImageIO.write(img, "png", f);
        f.deleteOnExit();
        return f;
    }

    static Transferable fileList(final File f) {
        return new Transferable() {

            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                // Returns the one-file list whatever flavor is asked, since only the file-list
                // flavor is offered.
                return Arrays.asList(f);
            }
        };
    }
}
