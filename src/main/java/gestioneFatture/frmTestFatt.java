/*
 * Shows one invoice's attachments in a tab and saves them under 'test_fatt' plus the invoice id.
 * The constructor wires the add and save buttons, then lets AllegatiUtil prepare the table and
 * load the saved attachments, so the window opens already filled.
 */
package gestioneFatture;

import it.tnx.commons.SwingUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import pelvidor.allegati.AllegatiUtil;
import pelvidor.allegati.JPanelAllegati;

//la fattura aperta dall'elenco, con il tab degli allegati
public class frmTestFatt extends JInternalFrame {

    public frmElenFatt from;
    Integer id;
    JTabbedPane panTab = new JTabbedPane();
    public JPanelAllegati panAllegati = new JPanelAllegati();
    public JButton butSalva = new JButton("Salva");

    public frmTestFatt(frmElenFatt from, Integer id, String titolo) throws Exception {
        super("Fattura " + titolo, true, true, true, true);
        this.from = from;
        this.id = id;
        // The panel becomes a tab before AllegatiUtil runs, since title updates such as
        // InvoicexUtil6.aggiornaTitleAllegati find it with indexOfComponent, which gives -1 for a
        // component not in panTab.
        panTab.addTab("Allegati", panAllegati);
        getContentPane().add(panTab, BorderLayout.CENTER);
        JPanel panSud = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panSud.add(butSalva);
        getContentPane().add(panSud, BorderLayout.SOUTH);

        panAllegati.butAggiungi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                AllegatiUtil.aggiungiAllegato(frmTestFatt.this, panAllegati.tabAllegati, panTab, panAllegati);
            }
        });
        butSalva.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The wait cursor is set before saving; on an exception it is reset before the
                // error is shown.
                SwingUtils.mouse_wait(frmTestFatt.this);
                try {
                    // Table name and id must match what frmElenFatt counts in its allegati column.
                    AllegatiUtil.salvaAllegati(frmTestFatt.this, panAllegati.tabAllegati, "test_fatt", frmTestFatt.this.id);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SwingUtils.mouse_def(frmTestFatt.this);
                    SwingUtils.showExceptionMessage(frmTestFatt.this, ex);
                }
            }
        });
        AllegatiUtil.initTabAllegati(panAllegati.tabAllegati, panAllegati.imgAllegatiAnteprima, panTab, panAllegati, panAllegati.labAllegatiLoading, this);
        AllegatiUtil.caricaAllegati(this, panAllegati.tabAllegati, "test_fatt", id, panTab, panAllegati);
        setSize(800, 450);
        setLocation(30, 30);
    }
}
