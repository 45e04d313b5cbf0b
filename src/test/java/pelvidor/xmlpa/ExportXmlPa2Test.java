/*
 * JUnit tests of the FatturaPA export that go through JDialogExportXmlPa on the running program.
 * The program is started once for the class. The single expected output file is deleted before the
 * class and after each test, so each test starts without it. dialogo opens the export dialog for
 * invoice ids 1, 2 or 3 with fixed progressive and recipient code. rifiuto builds an ExportXmlPa2
 * straight from an in-memory invoice map to reach refusal messages that the sample data does not
 * trigger.
 */
package pelvidor.xmlpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gestioneFatture.Prova;
import gestioneFatture.main;

import it.tnx.commons.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

//l'esportazione FatturaPA delle fatture d'esempio di schema.sql, dal dialogo dell'elenco
public class ExportXmlPa2Test {

    static String cartella = SystemUtils.getUserDocumentsFolder() + "/Invoicex/export/fatture-pa/";
    /**
     * The expected name joins the transmitter country and code with the progressive T0001 that
     * dialogo and rifiuto set. The first test checks that the export reports exactly this path.
     */
    static File file = new File(cartella + "IT01234567890_T0001.xml");

    @BeforeClass
    public static void avvia() throws Exception {
        Prova.avvia();
        // Removing a file left by an earlier run keeps the first export in a test from stopping at
        // the overwrite question.
        file.delete();
    }

    @After
    public void pulisci() {
        file.delete();
    }

    @Test
    public void dueFattureDiUnClienteInUnFile() throws Exception {
        // Invoices 1 and 2 go into one file, with one header and one body per invoice. On success
        // esporta returns an Esito.
        ExportXmlPa2.Esito esito = (ExportXmlPa2.Esito) dialogo(1, 2).esporta();
        assertTrue(esito.ret);
        assertEquals(2, esito.fatture_generate.intValue());
        assertEquals(file.getPath(), new File(esito.filename).getPath());
        String xml = FileUtils.readFileToString(file, "UTF-8");
        assertEquals(1, StringUtils.countMatches(xml, "<FatturaElettronicaHeader>"));
        assertEquals(2, StringUtils.countMatches(xml, "<FatturaElettronicaBody>"));
        assertEquals(1, StringUtils.countMatches(xml, "<Denominazione>Comune di Esempio</Denominazione>"));
        assertEquals(5, StringUtils.countMatches(xml, "<DettaglioLinee>"));
        assertEquals(3, StringUtils.countMatches(xml, "<Tipo>SC</Tipo>"));
        // These checks include exact line breaks and indentation, so they pin the layout of the
        // XML as well as its values. A change in formatting fails them.
        assertTrue(xml.contains("<Tipo>MG</Tipo>\n          <Percentuale>2.00</Percentuale>"));
        assertTrue(xml.contains("<NumeroLinea>3</NumeroLinea>\n        <Descrizione>Spese di trasporto</Descrizione>"));
        assertTrue(xml.contains("<NumeroLinea>4</NumeroLinea>\n        <Descrizione>Spese di incasso</Descrizione>"));
        assertEquals(2, StringUtils.countMatches(xml, "<DatiRiepilogo>"));
        assertEquals(2, StringUtils.countMatches(xml, "<CondizioniPagamento>TP01</CondizioniPagamento>"));
        assertEquals(1, StringUtils.countMatches(xml, "<CondizioniPagamento>TP02</CondizioniPagamento>"));
        assertTrue(xml.contains("<TipoRitenuta>RT01</TipoRitenuta>\n          <ImportoRitenuta>39.37</ImportoRitenuta>"));
        assertTrue(xml.contains("<ImportoContributoCassa>7.57</ImportoContributoCassa>\n          <ImponibileCassa>189.30</ImponibileCassa>"));
        assertTrue(xml.contains("<ImportoTotaleDocumento>200.81</ImportoTotaleDocumento>"));
        // The DDT date is written in ISO form, year-month-day.
        assertTrue(xml.contains("<NumeroDDT>2</NumeroDDT>\n        <DataDDT>2026-10-27</DataDDT>"));
    }

    @Test
    public void chiedePrimaDiSovrascrivere() throws Exception {
        // The first export creates the file, and its modification time is kept for comparison. The
        // second export must run on its own thread, because it blocks on the overwrite
        // confirmation until rispondi answers from this thread.
        dialogo(1, 2).esporta();
        long prima = file.lastModified();
        FutureTask<Object> seconda = new FutureTask<Object>(new Callable<Object>() {

            public Object call() {
                return dialogo(2).esporta();
            }
        });
        new Thread(seconda).start();
        assertEquals("Il file " + file.getName() + " è già presente, sovrascriverlo ?", Prova.rispondi(JOptionPane.NO_OPTION));
        // Answering No must make the export report ret false and leave the file's modification
        // time unchanged.
        assertFalse(((ExportXmlPa2.Esito) seconda.get()).ret);
        assertEquals(prima, file.lastModified());
    }

    @Test
    public void rifiutaLeFattureNonEsportabiliESenzaFile() throws Exception {
        // A refused invoice makes esporta return the message text instead of an Esito. That is why
        // the other tests cast the result.
        assertEquals("La fattura 3 non può essere esportata perchè contiene lo sconto a importo\n", dialogo(3).esporta());
        assertTrue(rifiuto("spese_trasporto").endsWith("contiene le spese di trasporto o di incasso ed ha più aliquote iva\n"));
        assertTrue(rifiuto("totaleRivalsa").endsWith("contiene la rivalsa ed ha più aliquote iva\n"));
        // None of the refused exports may have written the file.
        assertFalse(file.exists());
    }

    static JDialogExportXmlPa dialogo(Integer... ids) {
        // The padre frame is the owner, so the program must already be running, as the BeforeClass
        // method ensures. The fields are filled directly, as a user would type into them.
        JDialogExportXmlPa dialogo = new JDialogExportXmlPa(main.getPadreFrame(), Arrays.asList(ids));
        dialogo.texProgressivo.setText("T0001");
        dialogo.texCodiceDestinatario.setText("UFABCD");
        return dialogo;
    }

    //una fattura con due aliquote iva e il campo dato
    static String rifiuto(String campo) {
        // The invoice has number 9, the given field set to 10, and two empty VAT total maps, so it
        // counts as having two VAT rates. The transmitter fields are set by hand because no dialog
        // fills them. export(null) then returns the refusal message as a String.
        Map fattura = new HashMap();
        fattura.put("numero", 9);
        fattura.put(campo, 10);
        fattura.put("totali_iva", Arrays.asList(new HashMap(), new HashMap()));
        List<Map> fatture = new ArrayList<Map>();
        fatture.add(fattura);
        ExportXmlPa2 export = new ExportXmlPa2(fatture, new HashMap());
        export.vIdTrasmittenteIdPaese = "IT";
        export.vIdTrasmittenteIdCodice = "01234567890";
        export.vProgressivoInvio = "T0001";
        return (String) export.export(null);
    }
}
