/*
 * Builds one electronic invoice XML document in the fatturapa v1.0 namespace for a batch of
 * invoices that all go to one recipient, then writes it to a file. The constructor creates only
 * the root element. The caller then fills the package-private header fields and calls export.
 * export first checks every invoice for combinations it cannot represent and returns the messages
 * as a String before touching the document. Otherwise it appends one header built from the fields
 * and the recipient map, and one FatturaElettronicaBody per invoice map, then writes the file and
 * returns an Esito or the caught Exception.
 */
package pelvidor.xmlpa;

import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.FormatUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.SystemUtils;
import it.tnx.commons.cu;
import it.tnx.commons.fu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ExportXmlPa2 {

    /**
     * Transmitter and seller header values, written as they are by export. Each starts empty, so a
     * value left unset gives an empty element rather than a skipped one. IdPaese, IdCodice and
     * ProgressivoInvio also make up the output file name.
     */
    String vIdTrasmittenteIdPaese = "";
    String vIdTrasmittenteIdCodice = "";
    String vProgressivoInvio = "";
    /**
     * The only header field with a non-empty default; a caller can still replace it before export.
     */
    String vFormatoTrasmissione = "SDI10";
    String vCodiceDestinatario = "";
    String vContattiTrasmittenteTelefono = "";
    String vContattiTrasmittenteEmail = "";
    String vCedenteIdPaese = "";
    String vCedenteIdCodice = "";
    String vDenominazione = "";
    String vRegimeFiscale = "";
    String vIndirizzo = "";
    String vCAP = "";
    String vComune = "";
    String vProvincia = "";
    String vNazione = "";

    /**
     * REA registration values. The IscrizioneREA block appears only when the ufficio, the numero
     * or the capitale sociale is non-blank, so socio unico or stato liquidazione alone never
     * produce it.
     */
    String vCedenteReaUfficio = "";
    String vCedenteReaNumero = "";
    String vCedenteReaCapitaleSociale = "";
    String vCedenteReaSocioUnico = "";
    String vCedenteReaStatoLiquidazione = "";

    /**
     * Shared by the constructor and export. Each call to export appends to this same root, so a
     * second call on one instance would add a second header and repeat the bodies.
     */
    Document document = DocumentHelper.createDocument();
    Element root = null;
    /**
     * Each invoice map is read for keys such as serie, numero, righe, totali_iva, scadenze and an
     * optional datipa map. destinatario is the single buyer, written once in the header for all
     * invoices.
     */
    List<Map> fatture = null;
    Map destinatario = null;

    /**
     * Adds only the root with its version attribute and namespace declarations; the header and
     * bodies come later from export.
     */
    public ExportXmlPa2(List<Map> fatture, Map destinatario) {
        this.fatture = fatture;
        this.destinatario = destinatario;
        root = document.addElement("p:FatturaElettronica");
        root.addAttribute("versione", "1.0");
        root.addAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        root.addAttribute("xmlns:p", "http://www.fatturapa.gov.it/sdi/fatturapa/v1.0");
        root.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }

    /**
     * Result of a run that reached the file step. ret is true once the file is written and false
     * when the user declines to overwrite. filename is set only on success, and fatture_generate
     * counts the bodies built.
     */
    public static class Esito {
        boolean ret;
        String filename;
        Integer fatture_generate;
    }

    /**
     * Returns one of three types, so callers must test with instanceof: a String of validation
     * messages, an Esito, or the Exception caught while writing. Exceptions raised while building
     * the bodies are outside the final try and reach the caller.
     */
    public Object export(JDialog parent) {
        Esito esito = new Esito();
        esito.fatture_generate = 0;
        String msg = "";
        // Collects every problem across all invoices before returning, so the user sees the full
        // list at once, and nothing has been added to the document yet. Example: an invoice with
        // two totali_iva entries and non-zero spese_trasporto gets the second message, because the
        // extra charge lines below take one VAT rate from the rows.
        for (Map fattura : fatture) {
            if (cu.d0(fattura.get("sconto")) != 0) {
                msg += "La fattura " + fattura.get("serie") + fattura.get("numero") + " non può essere esportata perchè contiene lo sconto a importo\n";
            }
            // totali_iva must be present for every invoice; a null list fails on size() here.
            List ive = (List) fattura.get("totali_iva");
            if (ive.size() > 1 && (cu.d0(fattura.get("spese_trasporto")) != 0 || cu.d0(fattura.get("spese_incasso")) != 0)) {
                msg += "La fattura " + fattura.get("serie") + fattura.get("numero") + " non può essere esportata perchè contiene le spese di trasporto o di incasso ed ha più aliquote iva\n";
            }
            if (ive.size() > 1 && (cu.d0(fattura.get("totaleRivalsa")) != 0)) {
                msg += "La fattura " + fattura.get("serie") + fattura.get("numero") + " non può essere esportata perchè contiene la rivalsa ed ha più aliquote iva\n";
            }
        }
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        // The header is built once for the whole batch, from the fields and destinatario only,
        // never from an invoice map.
        Element FatturaElettronicaHeader = root.addElement("FatturaElettronicaHeader");

        Element DatiTrasmissione = FatturaElettronicaHeader.addElement("DatiTrasmissione");
        Element IdTrasmittente = DatiTrasmissione.addElement("IdTrasmittente");
        add(IdTrasmittente, "IdPaese", vIdTrasmittenteIdPaese);
        add(IdTrasmittente, "IdCodice", vIdTrasmittenteIdCodice);
        add(DatiTrasmissione, "ProgressivoInvio", vProgressivoInvio);
        add(DatiTrasmissione, "FormatoTrasmissione", vFormatoTrasmissione);
        add(DatiTrasmissione, "CodiceDestinatario", vCodiceDestinatario);
        Element ContattiTrasmittente = DatiTrasmissione.addElement("ContattiTrasmittente");
        add(ContattiTrasmittente, "Telefono", vContattiTrasmittenteTelefono);
        add(ContattiTrasmittente, "Email", vContattiTrasmittenteEmail);

        Element CedentePrestatore = FatturaElettronicaHeader.addElement("CedentePrestatore");
        Element DatiAnagrafici = CedentePrestatore.addElement("DatiAnagrafici");
        Element IdFiscaleIVA = DatiAnagrafici.addElement("IdFiscaleIVA");
        add(IdFiscaleIVA, "IdPaese", vCedenteIdPaese);
        add(IdFiscaleIVA, "IdCodice", vCedenteIdCodice);
        Element Anagrafica = DatiAnagrafici.addElement("Anagrafica");
        add(Anagrafica, "Denominazione", vDenominazione);
        add(DatiAnagrafici, "RegimeFiscale", vRegimeFiscale);

        //HEADER Sede
        Element Sede = CedentePrestatore.addElement("Sede");
        add(Sede, "Indirizzo", vIndirizzo);
        add(Sede, "CAP", vCAP);
        add(Sede, "Comune", vComune);
        add(Sede, "Provincia", vProvincia.toUpperCase());
        add(Sede, "Nazione", vNazione.toUpperCase());

        //HEADER IscrizioneREA
        try {
            // Joining the three values lets one blank test cover them: the block is added when at
            // least one of them has non-whitespace text.
            String testrea = "";
            testrea += vCedenteReaUfficio;
            testrea += vCedenteReaNumero;
            testrea += vCedenteReaCapitaleSociale;
            if (StringUtils.isNotBlank(testrea)) {
                Element IscrizioneREA = CedentePrestatore.addElement("IscrizioneREA");
                addIfNotBlank(IscrizioneREA, "Ufficio", vCedenteReaUfficio.toUpperCase());
                addIfNotBlank(IscrizioneREA, "NumeroREA", vCedenteReaNumero);
                addIfNotBlank(IscrizioneREA, "CapitaleSociale", vCedenteReaCapitaleSociale);
                addIfNotBlank(IscrizioneREA, "SocioUnico", vCedenteReaSocioUnico);
                addIfNotBlank(IscrizioneREA, "StatoLiquidazione", vCedenteReaStatoLiquidazione);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //HEADER CessionarioCommittente
        Element CessionarioCommittente = FatturaElettronicaHeader.addElement("CessionarioCommittente");
        //HEADER DatiAnagrafici
        Element CessionarioDatiAnagrafici = CessionarioCommittente.addElement("DatiAnagrafici");
        // IdFiscaleIVA is written only when piva_cfiscale is non-blank, and CodiceFiscale only
        // when cfiscale is, so either, both or neither may appear. Anagrafica and Sede are always
        // written.
        if (StringUtils.isNotBlank(cu.s(destinatario.get("piva_cfiscale")))) {
            Element CessionarioIdFiscaleIVA = CessionarioDatiAnagrafici.addElement("IdFiscaleIVA");
            add(CessionarioIdFiscaleIVA, "IdPaese", getIdPaeseDestinatario());
            add(CessionarioIdFiscaleIVA, "IdCodice", cu.s(destinatario.get("piva_cfiscale")));
        }
        if (StringUtils.isNotBlank(cu.s(destinatario.get("cfiscale")))) {
            add(CessionarioDatiAnagrafici, "CodiceFiscale", cu.s(destinatario.get("cfiscale")));
        }
        Element CessionarioAnagrafica = CessionarioDatiAnagrafici.addElement("Anagrafica");
        add(CessionarioAnagrafica, "Denominazione", cu.s(destinatario.get("ragione_sociale")));
        //HEADER CessionarioSede
        Element CessionarioSede = CessionarioCommittente.addElement("Sede");
        add(CessionarioSede, "Indirizzo", cu.s(destinatario.get("indirizzo")));
        add(CessionarioSede, "CAP", cu.s(destinatario.get("cap")));
        add(CessionarioSede, "Comune", cu.s(destinatario.get("localita")));
        add(CessionarioSede, "Provincia", cu.s(destinatario.get("provincia")).toUpperCase());
        // Nazione reuses the fiscal country code, so a recipient without id_paese is placed in IT.
        add(CessionarioSede, "Nazione", getIdPaeseDestinatario().toUpperCase());

        // One body per invoice, in list order. Inside a body the elements appear in the order they
        // are appended below.
        for (Map fattura : fatture) {

            Element FatturaElettronicaBody = root.addElement("FatturaElettronicaBody");
            //DatiGenerali
            Element DatiGenerali = FatturaElettronicaBody.addElement("DatiGenerali");
            //DatiGeneraliDocumento
            Element DatiGeneraliDocumento = DatiGenerali.addElement("DatiGeneraliDocumento");
            add(DatiGeneraliDocumento, "TipoDocumento", getTipoDocumento(fattura));
            add(DatiGeneraliDocumento, "Divisa", "EUR");
            add(DatiGeneraliDocumento, "Data", FormatUtils.formatMysqlDate(fattura.get("data")));
            // Numero is the serie value followed directly by the numero value, with no separator,
            // the same text the validation messages use.
            add(DatiGeneraliDocumento, "Numero", cu.s(fattura.get("serie")) + cu.s(fattura.get("numero")));
            // DatiRitenuta needs both a non-zero aliquota and a `datipa` map. Blank values inside
            // it are dropped by `addIfNotBlank`.
            if (cu.d0(fattura.get("aliquota_ritenuta")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    Map datipa = (Map) fattura.get("datipa");
                    Element DatiRitenuta = DatiGeneraliDocumento.addElement("DatiRitenuta");
                    addIfNotBlank(DatiRitenuta, "TipoRitenuta", datipa.get("dg_dr_tipo_ritenuta"));
                    addIfNotBlank(DatiRitenuta, "ImportoRitenuta", fu.ne25(fattura.get("totale_ritenuta")));
                    addIfNotBlank(DatiRitenuta, "AliquotaRitenuta", fu.ne25(fattura.get("aliquota_ritenuta")));
                    addIfNotBlank(DatiRitenuta, "CausalePagamento", datipa.get("dg_dr_causale_pagamento"));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // The cassa block needs a non-zero rivalsaInpsPerc and a datipa map. ImponibileCassa
            // is totale_imponibile minus totaleRivalsa, so 1040 and 40 give 1000.
            if (cu.d0(fattura.get("rivalsaInpsPerc")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    Map datipa = (Map) fattura.get("datipa");
                    Element DatiCassaPrevidenziale = DatiGeneraliDocumento.addElement("DatiCassaPrevidenziale");
                    addIfNotBlank(DatiCassaPrevidenziale, "TipoCassa", datipa.get("dg_dcp_tipo_cassa"));
                    addIfNotBlank(DatiCassaPrevidenziale, "AlCassa", fu.ne25(fattura.get("rivalsaInpsPerc")));
                    addIfNotBlank(DatiCassaPrevidenziale, "ImportoContributoCassa", fu.ne25(fattura.get("totaleRivalsa")));
                    addIfNotBlank(DatiCassaPrevidenziale, "ImponibileCassa", fu.ne25(cu.d0(fattura.get("totale_imponibile")) - cu.d0(fattura.get("totaleRivalsa"))));
                    // Read from the pluginRitenute section of the ini file with true as the
                    // default. When true, the block is marked with Ritenuta SI.
                    boolean includi_rivalsa_in_ritenuta = main.fileIni.getValueBoolean("pluginRitenute", "includi_rivalsa", true);
                    boolean includi_rivalsa_in_iva = main.fileIni.getValueBoolean("pluginRitenute", "includi_rivalsa_in_iva", true);
                    // AliquotaIVA and Natura come from the first row only. An empty righe list
                    // throws here, and the catch leaves the element with only the fields added
                    // before it.
                    Map riga = (Map) ((List) fattura.get("righe")).get(0);
                    add(DatiCassaPrevidenziale, "AliquotaIVA", fu.ne22(riga.get("perc_iva")));
                    if (StringUtils.isNotBlank(cu.s(riga.get("codice_natura_xmlpa")))) {
                        add(DatiCassaPrevidenziale, "Natura", cu.s(riga.get("codice_natura_xmlpa")));
                    }
                    if (includi_rivalsa_in_ritenuta) {
                        addIfNotBlank(DatiCassaPrevidenziale, "Ritenuta", "SI");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            System.out.println("aliquota:" + cu.d0(fattura.get("aliquota_ritenuta")));
            System.out.println("contains dati pa:" + fattura.containsKey("datipa"));
            System.out.println("fattura.get(\"datipa\"):" + fattura.get("datipa"));
            System.out.println("cu.d0(fattura.get(\"totale_da_pagare\")):" + cu.d0(fattura.get("totale_da_pagare")));
            // The amount due replaces the gross total only when a withholding applies, datipa is
            // present and the amount due is non-zero. All other invoices report totale.
            if (cu.d0(fattura.get("aliquota_ritenuta")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null && cu.d0(fattura.get("totale_da_pagare")) != 0) {
                add(DatiGeneraliDocumento, "ImportoTotaleDocumento", fu.ne25(fattura.get("totale_da_pagare")));
            } else {
                add(DatiGeneraliDocumento, "ImportoTotaleDocumento", fu.ne25(fattura.get("totale")));
            }
            if (fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    Map datipa = (Map) fattura.get("datipa");
                    // Joining every dg_doa_ value lets one blank test decide whether the order
                    // block is needed. A non-blank key with this prefix that is not among the
                    // seven read below still adds the block, possibly with no children.
                    String testdoa = "";
                    for (Object k : datipa.keySet()) {
                        if (cu.s(k).startsWith("dg_doa_")) {
                            testdoa += cu.s(datipa.get(k));
                        }
                    }
                    if (StringUtils.isNotBlank(testdoa)) {
                        Element DatiOrdineAcquisto = DatiGenerali.addElement("DatiOrdineAcquisto");
                        addIfNotBlank(DatiOrdineAcquisto, "RiferimentoNumeroLinea", datipa.get("dg_doa_riferimentonumerolinea"));
                        addIfNotBlank(DatiOrdineAcquisto, "IdDocumento", datipa.get("dg_doa_iddocumento"));
                        addIfNotBlank(DatiOrdineAcquisto, "Data", datipa.get("dg_doa_data"));
                        addIfNotBlank(DatiOrdineAcquisto, "NumItem", datipa.get("dg_doa_numitem"));
                        addIfNotBlank(DatiOrdineAcquisto, "CodiceCommessaConvenzione", datipa.get("dg_doa_codicecommessaconvenzione"));
                        addIfNotBlank(DatiOrdineAcquisto, "CodiceCUP", datipa.get("dg_doa_codicecup"));
                        addIfNotBlank(DatiOrdineAcquisto, "CodiceCIG", datipa.get("dg_doa_codicecig"));
                    }
                    // Same test for contract data under the dg_dc_ prefix. The order block and the
                    // contract block are decided independently.
                    String testdc = "";
                    for (Object k : datipa.keySet()) {
                        if (cu.s(k).startsWith("dg_dc_")) {
                            testdc += cu.s(datipa.get(k));
                        }
                    }
                    if (StringUtils.isNotBlank(testdc)) {
                        Element DatiContratto = DatiGenerali.addElement("DatiContratto");
                        addIfNotBlank(DatiContratto, "RiferimentoNumeroLinea", datipa.get("dg_dc_riferimentonumerolinea"));
                        addIfNotBlank(DatiContratto, "IdDocumento", datipa.get("dg_dc_iddocumento"));
                        addIfNotBlank(DatiContratto, "Data", datipa.get("dg_dc_data"));
                        addIfNotBlank(DatiContratto, "NumItem", datipa.get("dg_dc_numitem"));
                        addIfNotBlank(DatiContratto, "CodiceCommessaConvenzione", datipa.get("dg_dc_codicecommessaconvenzione"));
                        addIfNotBlank(DatiContratto, "CodiceCUP", datipa.get("dg_dc_codicecup"));
                        addIfNotBlank(DatiContratto, "CodiceCIG", datipa.get("dg_dc_codicecig"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //righe raggruppate per ddt di provenienza: ddt -> numeri di linea
            int contarighe = 0;
            // Rows 1 and 2 from delivery note 7 and row 3 from note 9 give {7:[1,2], 9:[3]}. Rows
            // with no da_ddt are left out of the map but still advance the count.
            Map<Integer, List<Integer>> datiddt = new HashMap();
            for (Map riga : (List<Map>) fattura.get("righe")) {
                contarighe++;
                Integer daddt = cu.i(riga.get("da_ddt"));
                if (daddt != null) {
                    if (!datiddt.containsKey(daddt)) {
                        datiddt.put(daddt, new ArrayList());
                    }
                    datiddt.get(daddt).add(contarighe);
                }
            }
            if (datiddt.size() > 0) {
                // One DatiDDT per note, in HashMap key order. Line references are written only
                // when more than one note is involved: in the example above each block lists its
                // lines, while an invoice from a single note lists none.
                for (Integer ddtn : datiddt.keySet()) {
                    Element DatiDDT = DatiGenerali.addElement("DatiDDT");
                    addIfNotBlank(DatiDDT, "NumeroDDT", ddtn);
                    String sdataddt = null;
                    try {
                        // The date is read from test_ddt by the note id. Any failure is swallowed
                        // and leaves sdataddt null, so DataDDT is simply omitted.
                        Date dataddt = cu.toDate(DbUtils.getObject(Db.getConn(), "select data from test_ddt where id = " + ddtn, false));
                        sdataddt = FormatUtils.formatMysqlDate(dataddt);
                    } catch (Exception e) {
                    }
                    addIfNotBlank(DatiDDT, "DataDDT", sdataddt);
                    if (datiddt.size() > 1) {
                        for (Integer rifl : datiddt.get(ddtn)) {
                            addIfNotBlank(DatiDDT, "RiferimentoNumeroLinea", rifl);
                        }
                    }
                }
            }

            Element DatiBeniServizi = FatturaElettronicaBody.addElement("DatiBeniServizi");
            //DettaglioLinea
            contarighe = 0;
            // After the loop these hold the last row's values, which the transport and collection
            // lines reuse. Validation allows those charges only when there is a single VAT
            // summary.
            Double aliquota = null;
            String natura = null;
            for (Map riga : (List<Map>) fattura.get("righe")) {
                contarighe++;
                Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                // CodiceArticolo appears only for rows with a code, always with the fixed type
                // FORN.
                if (StringUtils.isNotBlank(cu.s(riga.get("codice_articolo")))) {
                    Element CodiceArticolo = DettaglioLinee.addElement("CodiceArticolo");
                    add(CodiceArticolo, "CodiceTipo", "FORN");
                    add(CodiceArticolo, "CodiceValore", cu.s(riga.get("codice_articolo")));
                }

                add(DettaglioLinee, "Descrizione", cu.s(riga.get("descrizione")));
                add(DettaglioLinee, "Quantita", fu.ne25(riga.get("quantita")));
                if (StringUtils.isNotBlank(cu.s(riga.get("um")))) {
                    add(DettaglioLinee, "UnitaMisura", cu.s(riga.get("um")));
                }
                add(DettaglioLinee, "PrezzoUnitario", fu.ne25(riga.get("prezzo")));

                // Discounts are listed in this order: up to three invoice-level percentages, then
                // up to two row-level ones, skipping zeros. Each becomes its own
                // ScontoMaggiorazione, so invoice-level discounts repeat on every row. Example:
                // invoice sconto1 10 and row sconto1 -5 give SC 10, then MG 5.
                List<Double> sconti = new ArrayList();
                if (cu.d0(fattura.get("sconto1")) != 0) {
                    sconti.add(cu.d0(fattura.get("sconto1")));
                }
                if (cu.d0(fattura.get("sconto2")) != 0) {
                    sconti.add(cu.d0(fattura.get("sconto2")));
                }
                if (cu.d0(fattura.get("sconto3")) != 0) {
                    sconti.add(cu.d0(fattura.get("sconto3")));
                }
                if (cu.d0(riga.get("sconto1")) != 0) {
                    sconti.add(cu.d0(riga.get("sconto1")));
                }
                if (cu.d0(riga.get("sconto2")) != 0) {
                    sconti.add(cu.d0(riga.get("sconto2")));
                }
                if (sconti.size() > 0) {
                    for (Double sc : sconti) {
                        Element ScontoMaggiorazione = DettaglioLinee.addElement("ScontoMaggiorazione");
                        // A negative value becomes MG, with its Percentuale written without the minus sign.
                        add(ScontoMaggiorazione, "Tipo", sc >= 0 ? "SC" : "MG");
                        add(ScontoMaggiorazione, "Percentuale", fu.ne25(Math.abs(sc)));
                    }
                }

                add(DettaglioLinee, "PrezzoTotale", fu.ne25(riga.get("prezzo_netto_totale")));
                add(DettaglioLinee, "AliquotaIVA", fu.ne22(riga.get("perc_iva")));
                if (StringUtils.isNotBlank(cu.s(riga.get("codice_natura_xmlpa")))) {
                    add(DettaglioLinee, "Natura", cu.s(riga.get("codice_natura_xmlpa")));
                }
                // Overwritten on each row, so only the last row's rate and nature survive the
                // loop.
                aliquota = cu.d(riga.get("perc_iva"));
                natura = cu.s(riga.get("codice_natura_xmlpa"));
            }
            if (cu.d0(fattura.get("spese_trasporto")) != 0 || cu.d0(fattura.get("spese_incasso")) != 0) {
                if (cu.d0(fattura.get("spese_trasporto")) != 0) {
                    contarighe++;
                    Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                    add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                    add(DettaglioLinee, "Descrizione", "Spese di trasporto");
                    add(DettaglioLinee, "Quantita", fu.ne25(1));
                    add(DettaglioLinee, "PrezzoUnitario", fu.ne25(fattura.get("spese_trasporto")));
                    add(DettaglioLinee, "PrezzoTotale", fu.ne25(fattura.get("spese_trasporto")));
                    add(DettaglioLinee, "AliquotaIVA", fu.ne22(aliquota));
                    if (StringUtils.isNotBlank(natura)) {
                        add(DettaglioLinee, "Natura", natura);
                    }
                }
                if (cu.d0(fattura.get("spese_incasso")) != 0) {
                    contarighe++;
                    Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                    add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                    add(DettaglioLinee, "Descrizione", "Spese di incasso");
                    add(DettaglioLinee, "Quantita", fu.ne25(1));
                    add(DettaglioLinee, "PrezzoUnitario", fu.ne25(fattura.get("spese_incasso")));
                    add(DettaglioLinee, "PrezzoTotale", fu.ne25(fattura.get("spese_incasso")));
                    add(DettaglioLinee, "AliquotaIVA", fu.ne22(aliquota));
                    if (StringUtils.isNotBlank(natura)) {
                        add(DettaglioLinee, "Natura", natura);
                    }
                }
            }

            //Riepilogo iva
            for (Map totiva : (List<Map>) fattura.get("totali_iva")) {
                Element DatiRiepilogo = DatiBeniServizi.addElement("DatiRiepilogo");
                add(DatiRiepilogo, "AliquotaIVA", fu.ne22(totiva.get("perc_iva")));
                if (StringUtils.isNotBlank(cu.s(totiva.get("codice_natura_xmlpa")))) {
                    add(DatiRiepilogo, "Natura", cu.s(totiva.get("codice_natura_xmlpa")));
                }
                add(DatiRiepilogo, "ImponibileImporto", fu.ne22(totiva.get("imponibile")));
                add(DatiRiepilogo, "Imposta", fu.ne22(totiva.get("iva")));
            }

            //DatiPagamento
            List<Map> scadenze = (List) fattura.get("scadenze");
            if (scadenze != null && scadenze.size() > 0) {
                for (Map scadenza : scadenze) {
                    Element DatiPagamento = FatturaElettronicaBody.addElement("DatiPagamento");
                    // Each instalment gets its own DatiPagamento. The condition code is TP01 on
                    // every instalment when there are several, and TP02 when there is one.
                    add(DatiPagamento, "CondizioniPagamento", scadenze.size() > 1 ? "TP01" : "TP02");
                    //DettaglioPagamento
                    Element DettaglioPagamento = DatiPagamento.addElement("DettaglioPagamento");
                    // The payment method comes from the invoice, so all instalments share it.
                    add(DettaglioPagamento, "ModalitaPagamento", cu.s(fattura.get("codice_xmlpa")));
                    add(DettaglioPagamento, "DataScadenzaPagamento", FormatUtils.formatMysqlDate(scadenza.get("data_scadenza")));
                    add(DettaglioPagamento, "ImportoPagamento", fu.ne22(scadenza.get("importo")));
                    if (fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                        try {
                            Map datipa = (Map) fattura.get("datipa");
                            // Bank details from datipa are repeated on every instalment and left
                            // out when blank.
                            addIfNotBlank(DettaglioPagamento, "IstitutoFinanziario", cu.s(datipa.get("dp_istituto_finanziario")));
                            addIfNotBlank(DettaglioPagamento, "IBAN", cu.s(datipa.get("dp_iban")).toUpperCase());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // Counts only bodies that were completed; an exception above ends export before this
            // line.
            esito.fatture_generate++;
        }

        System.out.println("document = " + document);
        try {
            // Output goes to a fixed subfolder of the user's documents folder. mkdirs creates any
            // missing folders and leaves existing ones alone.
            String path = SystemUtils.getUserDocumentsFolder() + File.separator + "Invoicex" + File.separator + "export" + File.separator + "fatture-pa";
            File exportDir = new File(path);
            exportDir.mkdirs();
            // The name is the transmitter country and code joined, then an underscore and the
            // progressive number. For example IT, X1 and 7 give ITX1_7.xml, and with all three
            // unset it is _.xml.
            String filename = path + File.separator + vIdTrasmittenteIdPaese + vIdTrasmittenteIdCodice + "_" + vProgressivoInvio + ".xml";
            File test = new File(filename);
            // Declining the overwrite returns an Esito with ret false and no filename, and the
            // built document is not written.
            if (test.exists()) {
                if (!SwingUtils.showYesNoMessage(parent, "Il file " + test.getName() + " è già presente, sovrascriverlo ?", "Attenzione")) {
                    esito.ret = false;
                    return esito;
                }
            }
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            // UTF-8 is set both on the stream writer and in the format, so the declared encoding
            // matches the bytes written.
            XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"), format);
            writer.write(document);
            writer.close();
            // Pretty print the document to System.out
            writer = new XMLWriter(System.out, format);
            writer.write(document);
            esito.ret = true;
            esito.filename = filename;
            return esito;
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }

    /**
     * Always creates the element, even for a blank value, so the tag is present with empty text.
     */
    private void add(Element parent, String element, String value) {
        Element elem = parent.addElement(element);
        elem.setText(value);
    }

    /**
     * Accepts any object and writes its string form, skipping the element entirely when that form
     * is blank. It is used for optional fields such as numbers and datipa values.
     */
    private void addIfNotBlank(Element parent, String element, Object value) {
        if (StringUtils.isNotBlank(cu.s(value))) {
            Element elem = parent.addElement(element);
            elem.setText(cu.s(value));
        }
    }

    /**
     * tipo_fattura 3 gives TD05 and every other value gives TD01.
     */
    private String getTipoDocumento(Map fattura) {
        if (cu.i0(fattura.get("tipo_fattura")) == 3) {
            return "TD05";
        } else {
            return "TD01";
        }
    }

    /**
     * Defaults to IT when id_paese is blank. The result is used both for the buyer's fiscal id and
     * for the Nazione of the buyer's address.
     */
    private String getIdPaeseDestinatario() {
        if (StringUtils.isNotBlank(cu.s(destinatario.get("id_paese")))) {
            return cu.s(destinatario.get("id_paese"));
        } else {
            return "IT";
        }
    }

}
