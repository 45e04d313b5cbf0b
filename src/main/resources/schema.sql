-- Lo schema del programma, e le fatture d'esempio per l'elenco; script/prepara.sh lo applica

create table if not exists clienti (
    id int auto_increment primary key,
    ragione_sociale varchar(200),
    piva_cfiscale varchar(30),
    cfiscale varchar(30),
    indirizzo varchar(200),
    cap varchar(10),
    localita varchar(100),
    provincia varchar(5),
    id_paese varchar(2)
);

create table if not exists test_ddt (
    id int auto_increment primary key,
    serie varchar(5) not null default '',
    numero int,
    data date,
    cliente int
);

-- tipo_fattura 3: nota di credito; sconto: sconto a importo; codice_xmlpa: modalita' di pagamento
create table if not exists test_fatt (
    id int auto_increment primary key,
    serie varchar(5) not null default '',
    numero int,
    data date,
    tipo_fattura int not null default 1,
    cliente int,
    sconto1 decimal(5,2) not null default 0,
    sconto2 decimal(5,2) not null default 0,
    sconto3 decimal(5,2) not null default 0,
    sconto decimal(15,2) not null default 0,
    spese_trasporto decimal(15,2) not null default 0,
    spese_incasso decimal(15,2) not null default 0,
    rivalsaInpsPerc decimal(5,2) not null default 0,
    totaleRivalsa decimal(15,2) not null default 0,
    aliquota_ritenuta decimal(5,2) not null default 0,
    totale_ritenuta decimal(15,2) not null default 0,
    totale_imponibile decimal(15,2) not null default 0,
    totale decimal(15,2) not null default 0,
    totale_da_pagare decimal(15,2) not null default 0,
    codice_xmlpa varchar(4)
);

-- da_ddt: il test_ddt da cui viene la riga
create table if not exists righ_fatt (
    id int auto_increment primary key,
    id_fattura int not null,
    codice_articolo varchar(50),
    descrizione varchar(500),
    quantita decimal(15,5),
    um varchar(10),
    prezzo decimal(15,5),
    sconto1 decimal(5,2) not null default 0,
    sconto2 decimal(5,2) not null default 0,
    prezzo_netto_totale decimal(15,5),
    perc_iva decimal(5,2),
    codice_natura_xmlpa varchar(4),
    da_ddt int,
    key (id_fattura)
);

create table if not exists totali_iva (
    id int auto_increment primary key,
    id_fattura int not null,
    perc_iva decimal(5,2),
    codice_natura_xmlpa varchar(4),
    imponibile decimal(15,2),
    iva decimal(15,2),
    key (id_fattura)
);

create table if not exists scadenze (
    id int auto_increment primary key,
    id_fattura int not null,
    data_scadenza date,
    importo decimal(15,2),
    key (id_fattura)
);

-- i dati per la pubblica amministrazione di una fattura
create table if not exists datipa (
    id_fattura int primary key,
    dg_dr_tipo_ritenuta varchar(4),
    dg_dr_causale_pagamento varchar(2),
    dg_dcp_tipo_cassa varchar(4),
    dg_doa_riferimentonumerolinea int,
    dg_doa_iddocumento varchar(20),
    dg_doa_data date,
    dg_doa_numitem varchar(20),
    dg_doa_codicecommessaconvenzione varchar(100),
    dg_doa_codicecup varchar(15),
    dg_doa_codicecig varchar(15),
    dg_dc_riferimentonumerolinea int,
    dg_dc_iddocumento varchar(20),
    dg_dc_data date,
    dg_dc_numitem varchar(20),
    dg_dc_codicecommessaconvenzione varchar(100),
    dg_dc_codicecup varchar(15),
    dg_dc_codicecig varchar(15),
    dp_istituto_finanziario varchar(80),
    dp_iban varchar(34)
);

-- gli allegati: bytes si riempie a pezzi dopo l'insert
create table if not exists files (
    id int auto_increment primary key,
    filename varchar(1000),
    lastmodified datetime,
    type varchar(20),
    size int,
    md5 varchar(32),
    hostname varchar(255),
    id_utente int,
    utente varchar(100),
    login_so varchar(100),
    bytes longblob,
    key (md5)
);

create table if not exists files_documenti (
    id int auto_increment primary key,
    tabella_doc varchar(50) not null,
    id_doc int not null,
    id_file int not null,
    hostname varchar(255),
    id_utente int,
    utente varchar(100),
    login_so varchar(100),
    unique key (tabella_doc, id_doc, id_file)
);

insert ignore into clienti (id, ragione_sociale, piva_cfiscale, cfiscale, indirizzo, cap, localita, provincia, id_paese) values
    (1, 'Comune di Esempio', '00123450376', '80012345678', 'Piazza Maggiore 6', '40124', 'Bologna', 'bo', 'IT'),
    (2, 'Rossi Srl', '09876543210', '', 'Via Emilia 10', '41121', 'Modena', 'MO', '');

insert ignore into test_ddt (id, numero, data, cliente) values
    (1, 1, '2026-10-20', 1),
    (2, 2, '2026-10-27', 1);

insert ignore into test_fatt (id, numero, data, tipo_fattura, cliente, sconto1, sconto, spese_trasporto, spese_incasso, rivalsaInpsPerc, totaleRivalsa, aliquota_ritenuta, totale_ritenuta, totale_imponibile, totale, totale_da_pagare, codice_xmlpa) values
    (1, 1, '2026-11-02', 1, 1, 10, 0, 10, 2, 4, 7.57, 20, 39.37, 196.87, 240.18, 200.81, 'MP05'),
    (2, 2, '2026-11-16', 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 300, 366, 0, 'MP05'),
    (3, 3, '2026-11-20', 1, 2, 0, 5, 0, 0, 0, 0, 0, 0, 120, 146.40, 0, 'MP01');

insert ignore into righ_fatt (id, id_fattura, codice_articolo, descrizione, quantita, um, prezzo, sconto1, prezzo_netto_totale, perc_iva, da_ddt) values
    (1, 1, 'CONS', 'Consulenza tecnica', 2, 'ore', 50, 5, 85.50, 22, 1),
    (2, 1, 'MAT', 'Materiale di consumo', 1, '', 100, -2, 91.80, 22, 2),
    (3, 2, '', 'Manutenzione impianto', 1, '', 300, 0, 300, 22, null),
    (4, 3, 'FORN', 'Fornitura', 10, 'pz', 12.5, 0, 125, 22, null);

insert ignore into totali_iva (id, id_fattura, perc_iva, imponibile, iva) values
    (1, 1, 22, 196.87, 43.31),
    (2, 2, 22, 300, 66),
    (3, 3, 22, 120, 26.40);

insert ignore into scadenze (id, id_fattura, data_scadenza, importo) values
    (1, 1, '2026-12-31', 100.40),
    (2, 1, '2027-01-31', 100.41),
    (3, 2, '2026-12-16', 366),
    (4, 3, '2026-12-20', 146.40);

insert ignore into datipa (id_fattura, dg_dr_tipo_ritenuta, dg_dr_causale_pagamento, dg_dcp_tipo_cassa, dg_doa_iddocumento, dg_doa_data, dg_doa_codicecig, dp_istituto_finanziario, dp_iban) values
    (1, 'RT01', 'A', 'TC22', 'ORD-7', '2026-10-01', 'Z1234567AB', 'Banca di Bologna', 'it60x0542811101000000123456');
