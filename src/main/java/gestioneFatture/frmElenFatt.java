/*
 * Lists the invoices of test_fatt in a read-only grid and starts the other windows from it.
 * dbRefresh rebuilds the grid with the client name and a count of linked attachments. The buttons
 * read ids and labels back from the grid by column position. Opening adds a frmTestFatt for the
 * selected row to main.desktop, and export hands the selected ids to JDialogExportXmlPa.
 */
package gestioneFatture;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import pelvidor.xmlpa.JDialogExportXmlPa;

//l'elenco delle fatture
public class frmElenFatt extends JInternalFrame {

    public JTable griglia = new JTable();
    /**
     * Each name is both a grid header and the key read from the query's result rows, so it must
     * match a select alias; the id is read at index 0 and the title parts at 1 to 4.
     */
    static final String[] colonne = {"id", "serie", "numero", "data", "cliente", "totale", "allegati"};

    public frmElenFatt() {
        // Closable is false, so the list stays open for the whole session; it can still be
        // resized, maximized and iconified.
        super("Elenco fatture", true, false, true, true);
        getContentPane().add(new JScrollPane(griglia), BorderLayout.CENTER);
        JPanel panSud = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton butApri = new JButton("Apri fattura");
        butApri.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                apri();
            }
        });
        panSud.add(butApri);
        JButton butEsporta = new JButton("Esporta FatturaPA...");
        butEsporta.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                List<Integer> ids = new ArrayList<Integer>();
                // Every selected row is taken, so several invoices go into one export; with none
                // selected the dialog is never built.
                for (int row : griglia.getSelectedRows()) {
                    ids.add(cu.i(griglia.getValueAt(row, 0)));
                }
                if (ids.isEmpty()) {
                    SwingUtils.showErrorMessage(frmElenFatt.this, "Seleziona le fatture da esportare");
                    return;
                }
                new JDialogExportXmlPa(main.getPadreFrame(), ids).setVisible(true);
            }
        });
        panSud.add(butEsporta);
        getContentPane().add(panSud, BorderLayout.SOUTH);
        dbRefresh();
        setSize(800, 400);
    }

    public void dbRefresh() {
        DefaultTableModel model = new DefaultTableModel(colonne, 0) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        try {
            // The allegati column counts files_documenti rows with tabella_doc 'test_fatt', the
            // key frmTestFatt saves under; the left join keeps invoices that have no client.
            String sql = "select f.id, f.serie, f.numero, f.data, c.ragione_sociale as cliente, f.totale"
                    + ", (select count(*) from files_documenti fd where fd.tabella_doc = 'test_fatt' and fd.id_doc = f.id) as allegati"
                    + " from test_fatt f left join clienti c on c.id = f.cliente order by f.data, f.serie, f.numero";
            for (Map m : DbUtils.getListMap(Db.getConn(), sql)) {
                Object[] riga = new Object[colonne.length];
                for (int i = 0; i < colonne.length; i++) {
                    riga[i] = m.get(colonne[i]);
                }
                model.addRow(riga);
            }
        } catch (Exception e) {
            // After a failed query the empty model is still installed below, so the grid shows no
            // rows rather than stale ones.
            e.printStackTrace();
            SwingUtils.showExceptionMessage(this, e);
        }
        griglia.setModel(model);
    }

    //apre la fattura selezionata
    public frmTestFatt apri() {
        int row = griglia.getSelectedRow();
        if (row < 0) {
            SwingUtils.showErrorMessage(this, "Seleziona una fattura");
            return null;
        }
        try {
            // Series and number are joined with no space, e.g. series "A" and number 12 give "A12
            // del ..." followed by date and client.
            String titolo = cu.s(griglia.getValueAt(row, 1)) + griglia.getValueAt(row, 2) + " del " + griglia.getValueAt(row, 3) + " - " + cu.s(griglia.getValueAt(row, 4));
            frmTestFatt frm = new frmTestFatt(this, cu.i(griglia.getValueAt(row, 0)), titolo);
            main.desktop.add(frm);
            frm.setVisible(true);
            frm.setSelected(true);
            return frm;
        } catch (Exception e) {
            e.printStackTrace();
            SwingUtils.showExceptionMessage(this, e);
            return null;
        }
    }
}
