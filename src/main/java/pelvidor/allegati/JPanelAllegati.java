/*
 * Builds the attachment panel: a seven-column table left of a split, an image preview on the
 * right, and an add button with a busy label above. The public fields are wired from outside by
 * frmTestFatt and AllegatiUtil.
 */
package pelvidor.allegati;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXImageView;

//il tab degli allegati di un documento, preparato da AllegatiUtil.initTabAllegati
public class JPanelAllegati extends JPanel {

    /**
     * The table comes from AllegatiUtil.getTabAllegati; its model is replaced in the constructor.
     */
    public JTable tabAllegati = AllegatiUtil.getTabAllegati();
    public JXImageView imgAllegatiAnteprima = new JXImageView();
    public JXBusyLabel labAllegatiLoading = new JXBusyLabel();
    public JButton butAggiungi = new JButton("Aggiungi allegato...");
    SwingWorker worker_anteprima;

    public JPanelAllegati() {
        super(new BorderLayout());
        //righe vuote: caricaAllegati le riempie dalla prima, l'aggiunta cerca la prima libera
        tabAllegati.setModel(new DefaultTableModel(new Object[]{"", "Nome", "Tipo", "Data", "Dimensione", "id", "id_file"}, 50) {

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only column 0 can be edited, which lets its cell editor, a button in the tests,
                // receive clicks.
                return column == 0;
            }
        });
        tabAllegati.getColumnModel().getColumn(0).setMaxWidth(40);
        tabAllegati.setPreferredScrollableViewportSize(new Dimension(420, 300));
        // The id columns stay in the model at zero width, so code can read them while users don't
        // see them.
        for (String nascosta : new String[]{"id", "id_file"}) {
            TableColumn col = tabAllegati.getColumn(nascosta);
            col.setMinWidth(0);
            col.setMaxWidth(0);
        }
        JPanel panNord = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panNord.add(butAggiungi);
        panNord.add(labAllegatiLoading);
        add(panNord, BorderLayout.NORTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tabAllegati), imgAllegatiAnteprima);
        // The table side takes 60% of any extra width.
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);
    }
}
