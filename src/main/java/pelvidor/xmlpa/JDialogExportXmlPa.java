/*
 * Exports invoices, by id, into one FatturaPA file through ExportXmlPa2. esporta loads each
 * invoice with its lines, VAT totals, due dates and optional datipa row, checks they share one
 * client, and fills sender and seller fields from the [azienda] settings before calling export.
 * Its result, an ExportXmlPa2.Esito, a message string or a caught exception, goes to mostraEsito,
 * which picks the dialog to show.
 */
package pelvidor.xmlpa;

import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.SwingUtils;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

//esporta in un file FatturaPA le fatture selezionate nell'elenco, tutte di un cliente
public class JDialogExportXmlPa extends JDialog {

    List<Integer> ids;
    JTextField texProgressivo = new JTextField(10);
    JTextField texCodiceDestinatario = new JTextField(10);

    public JDialogExportXmlPa(Frame parent, List<Integer> ids) {
        super(parent, "Esporta FatturaPA", true);
        this.ids = ids;
        JPanel pan = new JPanel(new GridLayout(3, 2, 5, 5));
        pan.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pan.add(new JLabel("Progressivo invio"));
        pan.add(texProgressivo);
        pan.add(new JLabel("Codice destinatario"));
        pan.add(texCodiceDestinatario);
        pan.add(new JLabel(ids.size() + " fatture"));
        JButton butEsporta = new JButton("Esporta");
        butEsporta.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                mostraEsito(esporta());
            }
        });
        pan.add(butEsporta);
        setContentPane(pan);
        pack();
        setLocationRelativeTo(parent);
    }

    //torna quello che torna export, o l'errore
    Object esporta() {
        try {
            List<Map> fatture = new ArrayList<Map>();
            Set clienti = new HashSet();
            for (Integer id : ids) {
                // get(0) throws when an id has no row; the catch below returns that exception as
                // the result.
                Map fattura = lista("select * from test_fatt where id = @id", id).get(0);
                fattura.put("righe", lista("select * from righ_fatt where id_fattura = @id order by id", id));
                fattura.put("totali_iva", lista("select * from totali_iva where id_fattura = @id order by id", id));
                fattura.put("scadenze", lista("select * from scadenze where id_fattura = @id order by data_scadenza", id));
                List<Map> datipa = lista("select * from datipa where id_fattura = @id", id);
                // A missing datipa row is stored as null, not as an empty map.
                fattura.put("datipa", datipa.isEmpty() ? null : datipa.get(0));
                fatture.add(fattura);
                // Equal client ids count once in the set: clients 5 and 5 give size 1 and the
                // export goes on, 5 and 7 give size 2 and the message.
                clienti.add(fattura.get("cliente"));
            }
            if (clienti.size() > 1) {
                return "Le fatture selezionate devono essere tutte dello stesso cliente";
            }
            // ids must be non-empty: with no invoice the set is empty and iterator().next()
            // throws, which comes back as an exception.
            ExportXmlPa2 export = new ExportXmlPa2(fatture, lista("select * from clienti where id = @id", clienti.iterator().next()).get(0));
            // Both typed fields are trimmed; an empty one goes through as an empty string.
            export.vProgressivoInvio = texProgressivo.getText().trim();
            export.vCodiceDestinatario = texCodiceDestinatario.getText().trim();
            export.vIdTrasmittenteIdPaese = azienda("trasmittente_id_paese");
            export.vIdTrasmittenteIdCodice = azienda("trasmittente_id_codice");
            export.vContattiTrasmittenteTelefono = azienda("telefono");
            export.vContattiTrasmittenteEmail = azienda("email");
            export.vCedenteIdPaese = azienda("id_paese");
            export.vCedenteIdCodice = azienda("partita_iva");
            export.vDenominazione = azienda("ragione_sociale");
            export.vRegimeFiscale = azienda("regime_fiscale");
            export.vIndirizzo = azienda("indirizzo");
            export.vCAP = azienda("cap");
            export.vComune = azienda("comune");
            export.vProvincia = azienda("provincia");
            export.vNazione = azienda("nazione");
            export.vCedenteReaUfficio = azienda("rea_ufficio");
            export.vCedenteReaNumero = azienda("rea_numero");
            export.vCedenteReaCapitaleSociale = azienda("rea_capitale_sociale");
            export.vCedenteReaSocioUnico = azienda("rea_socio_unico");
            export.vCedenteReaStatoLiquidazione = azienda("rea_stato_liquidazione");
            return export.export(this);
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }

    void mostraEsito(Object esito) {
        if (esito instanceof String) {
            SwingUtils.showErrorMessage(this, (String) esito);
        } else if (esito instanceof Exception) {
            SwingUtils.showExceptionMessage(this, (Exception) esito);
        } else if (((ExportXmlPa2.Esito) esito).ret) {
            ExportXmlPa2.Esito e = (ExportXmlPa2.Esito) esito;
            JOptionPane.showMessageDialog(this, "Creato il file " + e.filename + "\ncon " + e.fatture_generate + " fatture");
            dispose();
        }
    }

    private String azienda(String chiave) {
        // A missing [azienda] key becomes an empty string, so no export field is set to null here.
        String v = main.fileIni.getValue("azienda", chiave);
        return v == null ? "" : v;
    }

    //le righe della query, con l'id passato come parametro in @id
    private List<Map> lista(String sql, Object id) throws Exception {
        // @id is a session variable of the one connection Db.getConn keeps, so the query below,
        // run on that same connection, sees the value just set, and each call overwrites it; lista
        // with "... where id_fattura = @id" and 7 reads invoice 7's rows.
        PreparedStatement stat = Db.getConn().prepareStatement("set @id = ?");
        stat.setObject(1, id);
        stat.execute();
        stat.close();
        return DbUtils.getListMap(Db.getConn(), sql);
    }
}
