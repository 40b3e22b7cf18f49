/*
 * Holds SQL statements as string arrays: two schema upgrades that append columns to the address
 * table, and sample rows for addresses, invoices and quotes, invoice items, articles, text blocks
 * and invoice text blocks. Each array is meant to run one statement at a time in array order,
 * against SQLite, whose date and strftime functions the invoice rows call. The sample rows refer
 * to each other by explicit ids. Invoices name an address id, items and invoice text blocks name
 * an invoice id, and most values are repeated from the article and text block rows rather than
 * linked to them.
 */
package de.dorvoza.android.invoiceenroute;

/**
 * Every field is a package-private static final array, so final fixes only the array reference;
 * code in the package can still replace elements, which would change what later readers of the
 * same array run.
 */
public final class DatabaseScripts {
	
	/**
	 * ALTER TABLE ADD leaves the new columns NULL in rows that already exist, so the UPDATEs that
	 * follow turn those NULLs into empty strings. They must come after the ALTERs, because a
	 * column has to exist before it can be updated. The script assumes the table lacks these four
	 * columns; running it a second time fails on the first ALTER, since SQLite rejects a duplicate
	 * column name.
	 */
	static final String[] addressUpgrade = { 
		"ALTER TABLE address ADD address_sync_label TEXT",
		"ALTER TABLE address ADD email_sync_label TEXT",
		"ALTER TABLE address ADD phone_sync_label TEXT",
		"ALTER TABLE address ADD uri TEXT",
		"UPDATE address SET address_sync_label='' WHERE address_sync_label IS NULL",
		"UPDATE address SET email_sync_label='' WHERE email_sync_label IS NULL",
		"UPDATE address SET phone_sync_label='' WHERE phone_sync_label IS NULL",
		"UPDATE address SET uri='' WHERE uri IS NULL" 
	};
	
	/**
	 * Follows the same add-then-backfill pattern as addressUpgrade, but flags is an INTEGER and is
	 * backfilled with 0 rather than an empty string. Existing rows therefore end up with the same
	 * values that new sample rows insert for these columns.
	 */
	static final String[] addressFaxUpgrade = { 
		"ALTER TABLE address ADD fax_sync_label TEXT",
		"ALTER TABLE address ADD flags INTEGER",
		"UPDATE address SET fax_sync_label='' WHERE fax_sync_label IS NULL",
		"UPDATE address SET flags=0 WHERE flags IS NULL"
	};

	/**
	 * Each INSERT omits a column list, so SQLite requires exactly one value per table column, and
	 * every row here carries 24. The last six values (five empty strings, then 0) line up in count
	 * and default with the six columns the two upgrade scripts append. That implies these rows fit
	 * only a table that has already received both upgrades. Ids 6 and 7 are skipped, and codes
	 * such as '001' recur once per language ('en', 'de', 'es', 'fr'), so a code is not unique
	 * across these rows.
	 */
	static final String[] addressRows = {
		"INSERT INTO address VALUES(1,'001','Nunc Nulla Corp.','','','','','','9136 Ipsum Rd.','','CA 96843','Valley View','0101234567890','','test@example.com','USA',30,'en','','','','','',0)",
		"INSERT INTO address VALUES(2,'002','Lorem Institute Ltd.','','','','','','110 - 114 New Street','','N1 6DL','London','0201234567890','','test@example.com','UK',30,'en','','','','','',0)",
		"INSERT INTO address VALUES(3,'001','Maier GmbH','','','','','','Hauptstr. 1','87654','','München','0891234567890','','test@example.com','',30,'de','','','','','',0)",
		"INSERT INTO address VALUES(4,'002','','','','','Huber','Hans','Dorfstr. 7','12345','','Berlin','0301234567890','','test2@example.com','',30,'de','','','','','',0)",
		"INSERT INTO address VALUES(5,'003','Autolackierung GmbH','','','','','','Walter-Sommer-Straße 54','93164','','Regensburg','094101234567890','','test@example.com','',30,'de','','','','','',0)",
		"INSERT INTO address VALUES(8,'001','MoonAir Tres','Oficina central','','','','','Plaza de España, 01 - 2B','08001','','Barcelona','','','','',30,'es','','','','','',0)",
		"INSERT INTO address VALUES(9,'002','SuEmpresa S.A.C','','','','','','Calle Real 234','28028','','Madrid','','','','',30,'es','','','','','',0)",
		"INSERT INTO address VALUES(10,'001','Mon Entreprise','','','','','','2, Rue de la Ville','01000','','Paris','','','','',30,'fr','','','','','',0)",
		"INSERT INTO address VALUES(11,'002','Camping du Soleil','','','','','','3, Rue des Laminoirs','36922','','Rennes','','','','',30,'fr','','','','','',0)"
	};

	static final String[] invoiceRows = {
		"INSERT INTO invoice VALUES(1,'QUOTE',strftime('%Y', date('now', '-30 days')) || '-01',strftime('%Y-%m-%d', date('now', '-30 days')),'Thank you for the opportunity to quote. We are pleased to quote as follows:',"
			+ "'Payment terms: 30% deposit required to start work. Balance 70% on completion\nValidity: 60 days from the date of this quote','',9,strftime('%Y-%m-%d', date('now', '+1 month', '-30 days')),'',strftime('%Y-%m-%d', date('now', '+1 month', '+1 day', '-30 days')),'700.00','133.00','833.00','0.00','19','1','en')",
		"INSERT INTO invoice VALUES(2,'QUOTE',strftime('%Y', date('now')) || '-02',strftime('%Y-%m-%d', date('now')),'Thank you for the opportunity to quote. We are pleased to quote as follows:',"
			+ "'Payment terms: 30% deposit required to start work. Balance 70% on completion\nValidity: 60 days from the date of this quote','',1,strftime('%Y-%m-%d', date('now', '+1 month')),'',strftime('%Y-%m-%d', date('now', '+1 month', '-1 day')),'1500.00','285.00','1785.00','0.00','19','1','en')",
		"INSERT INTO invoice VALUES(3,'INVOICE',strftime('%Y', date('now', '-30 days')) || '-01',strftime('%Y-%m-%d', date('now', '-30 days')),'Invoice $INVOICE_ID:',"
			+ "'Thank you for your business','',9,strftime('%Y-%m-%d', date('now', '+1 month', '-30 days')),strftime('%Y-%m-%d', date('now', '+1 month', '-2 days', '-30 days')),strftime('%Y-%m-%d', date('now', '+1 month', '+6 days', '-30 days')),'700.00','133.00','833.00','833.00','19','1','en')",
		"INSERT INTO invoice VALUES(4,'INVOICE',strftime('%Y', date('now')) || '-02',strftime('%Y-%m-%d', date('now')),'Invoice $INVOICE_ID','Thank you for your business.','',1,strftime('%Y-%m-%d', date('now', '+1 month')),'',strftime('%Y-%m-%d', date('now', '-1 day')),'50.00','9.50','59.50','0.00','19','2','en')",
		"INSERT INTO invoice VALUES(5,'INVOICE',strftime('%Y', date('now')) || '-03',strftime('%Y-%m-%d', date('now')),'Invoice $INVOICE_ID','Thank you for your business.','',4,strftime('%Y-%m-%d', date('now', '+1 month')),'',strftime('%Y-%m-%d', date('now', '-6 days')),'1875.000','356.25','2231.250','0.00','19','2','en')",
		"INSERT INTO invoice VALUES(6,'QUOTE',strftime('%Y', date('now')) || '-01',strftime('%Y-%m-%d', date('now')),'Sehr geehrte Damen und Herren,\nwir danken für Ihre Anfrage und bieten Ihnen an:',"
			+ "'Wir freuen uns auf Ihren Auftrag.\n\nMit freundlichen Grüßen','',1,strftime('%Y-%m-%d', date('now', '+1 month')),'',strftime('%Y-%m-%d', date('now', '+1 month', '+4 days')),'700.00','133.00','833.00','0.00','19','3','de')",
		"INSERT INTO invoice VALUES(7,'QUOTE',strftime('%Y', date('now')) || '-02',strftime('%Y-%m-%d', date('now')),'Sehr geehrte Damen und Herren,\nwir danken für Ihre Anfrage und bieten Ihnen an:',"
			+ "'Wir freuen uns auf Ihren Auftrag.\n\nMit freundlichen Grüßen','',1,strftime('%Y-%m-%d', date('now', '+1 month')),'',strftime('%Y-%m-%d', date('now', '+1 month', '+14 days')),'1561.000','296.59','1857.590','0.00','19','5','de')",
		"INSERT INTO invoice VALUES(9,'INVOICE',strftime('%Y', date('now')) || '-01',strftime('%Y-%m-%d', date('now')),'Rechnung Nr. $INVOICE_ID\n\nSehr geehrte Damen und Herren,\nwir danken für Ihren Auftrag und stellen in Rechnung:',"
			+ "'Bitte überweisen Sie den Gesamtbetrag innerhalb von $PAYMENT_TERM Tagen auf das unten angegebene Konto.\n\nMit freundlichen Grüßen','',1,strftime('%Y-%m-%d', date('now', '+1 month')),'',strftime('%Y-%m-%d', date('now')),'700.00','133.00','833.00','0.00','19','3','de')",
		"INSERT INTO invoice VALUES(11,'INVOICE',strftime('%Y', date('now', '-14 days')) || '-02',strftime('%Y-%m-%d', date('now', '-14 days')),'Rechnung Nr. $INVOICE_ID\n\nSehr geehrte Damen und Herren,\nwir danken für Ihren Auftrag und stellen in Rechnung:',"
			+ "'Bitte überweisen Sie den Gesamtbetrag auf das unten angegebene Konto.\n\nMit freundlichen Grüßen','',9,strftime('%Y-%m-%d', date('now', '+1 month', '-14 days')),strftime('%Y-%m-%d', date('now', '+5 days', '-14 days')),strftime('%Y-%m-%d', date('now', '+1 month', '+1 day', '-14 days')),'4650.00','883.50','5533.50','5533.50','19','4','de')",
		"INSERT INTO invoice VALUES(14,'QUOTE',strftime('%Y', date('now')) || '-01',strftime('%Y-%m-%d', date('now')),'Estimado señor o señora,\ngracias por su pregunta y le ofrecemos:',"
			+ "'Esperamos su pedido.\n\nMuy atentamente','',1,strftime('%Y-%m-%d', date('now', '+1 month')),'',strftime('%Y-%m-%d', date('now', '+2 months')),'1000.00','190.00','1190.00','0.00','19','8','es')",
		"INSERT INTO invoice VALUES(15,'INVOICE',strftime('%Y', date('now', '-30 days')) || '-01',strftime('%Y-%m-%d', date('now', '-30 days')),'Factura $INVOICE_ID\n\nEstimado señor o señora, tenemos en cuenta:',"
			+ "'Por favor transfiera el importe total a la cuenta más adelante.','',9,strftime('%Y-%m-%d', date('now', '+1 month', '+3 days', '-30 days')),strftime('%Y-%m-%d', date('now', '+1 month', '-1 day', '-30 days')),strftime('%Y-%m-%d', date('now', '+1 month', '-30 days')),'49.90','9.481','59.381','59.38','19','8','es')",
		"INSERT INTO invoice VALUES(16,'INVOICE',strftime('%Y', date('now')) || '-02',strftime('%Y-%m-%d', date('now')),'Factura $INVOICE_ID\n\nEstimado señor o señora, tenemos en cuenta:',"
			+ "'Por favor transfiera el importe total dentro de los 14 días a la cuenta más adelante.','',1,strftime('%Y-%m-%d', date('now', '+1 month')),'',strftime('%Y-%m-%d', date('now', '+1 month', '-7 days')),'10.00','1.90','11.90','0.00','19','9','es')",
		"INSERT INTO invoice VALUES(17,'QUOTE',strftime('%Y', date('now')) || '-01',strftime('%Y-%m-%d', date('now')),'Cher Monsieur ou Madame,\nnous vous remercions de votre demande et vous offrent:',"
			+ "'Nous nous réjouissons de votre commande.\n\nSincères salutations','',1,strftime('%Y-%m-%d', date('now', '+1 month')),'',strftime('%Y-%m-%d', date('now', '+1 month')),'123.45','24.1962','147.6462','0.00','19.6','10','fr')",
		"INSERT INTO invoice VALUES(18,'INVOICE',strftime('%Y', date('now', '-30 days')) || '-01',strftime('%Y-%m-%d', date('now', '-30 days')),'Facture $INVOICE_ID\n\nCher Monsieur ou Madame, nous prenons en compte:',"
			+ "'S''il vous plaît transférer le montant total sur le compte ci-dessous.','',9,strftime('%Y-%m-%d', date('now', '+1 month', '-30 days')),strftime('%Y-%m-%d', date('now', '+1 month', '-30 days')),strftime('%Y-%m-%d', date('now', '+1 month', '-30 days')),'55.68','10.91328','66.59328','66.59','19.6','11','fr')",
		"INSERT INTO invoice VALUES(19,'INVOICE',strftime('%Y', date('now')) || '-02',strftime('%Y-%m-%d', date('now')),'Facture $INVOICE_ID\n\nCher Monsieur ou Madame, nous prenons en compte:',"
			+ "'S''il vous plaît transférer le montant total dans les 14 jours sur le compte ci-dessous.','',1,strftime('%Y-%m-%d', date('now', '+30 days')),'',strftime('%Y-%m-%d', date('now', '+14 days')),'265.65','52.0674','317.7174','0.00','19.6','11','fr')"
	};

	/**
	 * Columns run id, text, code, an empty string, invoice id, quantity, unit price, tax rate,
	 * unit and language. Quantity and price are text literals, not numbers. The extra spaces
	 * between values are only alignment, since SQL ignores whitespace outside quotes. Name, code,
	 * price, tax rate and unit are copied by value from the article rows rather than referenced:
	 * item 10 repeats article 6. An invoice total is the sum of quantity × price over its items.
	 * For invoice 7, 7 × 58.00 + 21 × 55.00 = 406 + 1155 = 1561.000, which matches that invoice's
	 * net.
	 */
	static final String[] invoiceItemRows = {
		"INSERT INTO invoiceitem VALUES(1,'Consulting',       '001','', 1,   '4',   '150',    '19', 'hours','en')",
		"INSERT INTO invoiceitem VALUES(2,'Travel expenses',  '002','', 1, '200',     '0.50', '19', 'km',   'en')",
		"INSERT INTO invoiceitem VALUES(3,'Consulting',       '001','', 2,  '10',   '150',    '19', 'hours','en')",
		"INSERT INTO invoiceitem VALUES(4,'Consulting',       '001','', 3,   '4',   '150',    '19', 'hours','en')",
		"INSERT INTO invoiceitem VALUES(5,'Travel expenses',  '002','', 3, '200',     '0.50', '19', 'km',   'en')",
		"INSERT INTO invoiceitem VALUES(6,'Travel expenses',  '002','', 4, '100',     '0.50', '19', 'km',   'en')",
		"INSERT INTO invoiceitem VALUES(7,'Consulting',       '001','', 5,  '12.5', '150',    '19', 'hours','en')",
		"INSERT INTO invoiceitem VALUES(8,'Beratung',         '001','', 6,   '4',   '150',    '19', 'Stunden', 'de')",
		"INSERT INTO invoiceitem VALUES(9,'Reisekosten',      '002','', 6, '200',     '0.50', '19', 'km',      'de')",
		"INSERT INTO invoiceitem VALUES(10,'B-2043 Farbe Grün','B-2043-044','', 7,  '7.0','58.00','19','Stück','de')",
		"INSERT INTO invoiceitem VALUES(11,'B-2043 Farbe Blau','B-2043-045','', 7, '21.0','55.00','19','Stück','de')",
		"INSERT INTO invoiceitem VALUES(13,'Beratung',         '001',       '', 9,   '4',   '150',    '19', 'Stunden', 'de')",
		"INSERT INTO invoiceitem VALUES(14,'Reisekosten',      '002',       '', 9, '200',     '0.50', '19', 'km',      'de')",
		"INSERT INTO invoiceitem VALUES(15,'Projekt Holzinger','003',       '', 10,  '1',   '650.00','19','Tage','de')",
		"INSERT INTO invoiceitem VALUES(16,'Beratung',         '001',       '', 11, '31',   '150',   '19', 'Stunden', 'de')",
		"INSERT INTO invoiceitem VALUES(19,'Aditivo de motor', '001',       '', 14,'100','10.00','19','litros','es')",
		"INSERT INTO invoiceitem VALUES(20,'Cable Serial ATA', '002',       '', 15, '10', '4.99','19','pieza','es')",
		"INSERT INTO invoiceitem VALUES(21,'Aditivo de motor', '001',       '', 16,  '1','10.00','19','litros','es')",
		"INSERT INTO invoiceitem VALUES(22,'Abonnement annuel',          '001','', 17,   '1','123.45','19.6','pièce','fr')",
		"INSERT INTO invoiceitem VALUES(23,'Camping-car',                '003','', 18,   '3', '15.00','19.6','jours','fr')",
		"INSERT INTO invoiceitem VALUES(24,'Electricité',                '004','', 18,   '3',  '3.56','19.6','jours','fr')",
		"INSERT INTO invoiceitem VALUES(25,'Consommations téléphoniques','002','', 19, '345',  '0.77','19.6','minutes','fr')"
	};

	/**
	 * Each row holds id, code, name, unit, price, tax rate, language and an optional description.
	 * Article 3 is the only row with a non-empty description. French articles carry 19.6 as the
	 * tax rate and all others 19, which is the same split the French invoices and items use.
	 * Article 8 ('Tagessatz') is not repeated in any item row.
	 */
	static final String[] articleRows = {
		"INSERT INTO article VALUES(1,'001','Consulting','hours','150','19','en','')",
		"INSERT INTO article VALUES(2,'002','Travel expenses','km','0.50','19','en','')",
		"INSERT INTO article VALUES(3,'001','Beratung','Stunden','150','19','de','Beratungsstunde')",
		"INSERT INTO article VALUES(4,'002','Reisekosten','km','0.50','19','de','')",
		"INSERT INTO article VALUES(6,'B-2043-044','B-2043 Farbe Grün','Stück','58.00','19','de','')",
		"INSERT INTO article VALUES(7,'B-2043-045','B-2043 Farbe Blau','Stück','55.00','19','de','')",
		"INSERT INTO article VALUES(8,'200','Tagessatz','Tage','580.00','19','de','')",
		"INSERT INTO article VALUES(9,'001','Aditivo de motor','litros','10.00','19','es','')",
		"INSERT INTO article VALUES(10,'002','Cable Serial ATA','pieza','4.99','19','es','')",
		"INSERT INTO article VALUES(11,'001','Abonnement annuel','pièce','123.45','19.6','fr','')",
		"INSERT INTO article VALUES(12,'002','Consommations téléphoniques','minutes','0.77','19.6','fr','')",
		"INSERT INTO article VALUES(13,'003','Camping-car','jours','15.00','19.6','fr','')",
		"INSERT INTO article VALUES(14,'004','Electricité','jours','3.56','19.6','fr','')"
	};

	/**
	 * Text may contain the same $PAYMENT_TERM and $DUE_DATE placeholders as the invoice texts, or
	 * be fixed text. The French texts use '' to embed an apostrophe. Row 5 ends with a trailing
	 * space inside the literal, so that space is part of the stored text.
	 */
	static final String[] textBlockRows = {
		"INSERT INTO textblock VALUES(1,'001','Payment terms 1','en','Payment: $PAYMENT_TERM days net until $DUE_DATE.')",
		"INSERT INTO textblock VALUES(2,'002','Payment terms 2','en','Payment terms: 30% deposit required to start work. Balance 70% on completion.')",
		"INSERT INTO textblock VALUES(3,'003','Validity','en','Validity: 60 days from the date of this quote.')",
		"INSERT INTO textblock VALUES(4,'001','Zahlbar ohne Abzüge','de','Zahlbar ohne Abzüge bei Rechnungserhalt.')",
		"INSERT INTO textblock VALUES(5,'002','Zahlungsfrist','de','Zahlbar innerhalb von $PAYMENT_TERM Kalendertagen bis zum $DUE_DATE. ')",
		"INSERT INTO textblock VALUES(6,'003','Umsatzsteuerfrei','de','Umsatzsteuerfrei aufgrund der Kleinunternehmerregelung gemäß § 19 UStG.')",
		"INSERT INTO textblock VALUES(7,'001','Condiciones de pago','es','Condiciones de pago: $PAYMENT_TERM días netos hasta $DUE_DATE.')",
		"INSERT INTO textblock VALUES(8,'002','Descuento','es','3% de descuento por pago en efectivo')",
		"INSERT INTO textblock VALUES(9,'001','Paiement','fr','Le paiement doit s´effectuer: à $PAYMENT_TERM jours net jusqu''à $DUE_DATE.')",
		"INSERT INTO textblock VALUES(10,'002','Escompte','fr','Escompte de 3% pour paiement au comptant.')"
	};

	/**
	 * The second value is an invoice id, and every id used (3, 4, 9, 11, 15, 16, 18, 19) belongs
	 * to an 'INVOICE' row of matching language. Invoice 11 gets two blocks. The remaining values
	 * copy code, title, language and text from a textblock row by value: row 6 repeats text block
	 * 6 word for word. A later edit to a text block therefore does not reach these copies.
	 */
	static final String[] invoiceTextBlockRows = {
		"INSERT INTO invoicetextblock VALUES(1, 3, '001','Payment terms 1','en','Payment: $PAYMENT_TERM days net until $DUE_DATE.')",
		"INSERT INTO invoicetextblock VALUES(2, 4, '002','Payment terms 2','en','Payment terms: 30% deposit required to start work. Balance 70% on completion.')",
		"INSERT INTO invoicetextblock VALUES(4, 9, '001','Zahlbar ohne Abzüge','de','Zahlbar ohne Abzüge bei Rechnungserhalt.')",
		"INSERT INTO invoicetextblock VALUES(5, 11, '002','Zahlungsfrist','de','Zahlbar innerhalb von $PAYMENT_TERM Kalendertagen bis zum $DUE_DATE. ')",
		"INSERT INTO invoicetextblock VALUES(6, 11, '003','Umsatzsteuerfrei','de','Umsatzsteuerfrei aufgrund der Kleinunternehmerregelung gemäß § 19 UStG.')",
		"INSERT INTO invoicetextblock VALUES(7, 15, '001','Condiciones de pago','es','Condiciones de pago: $PAYMENT_TERM días netos hasta $DUE_DATE.')",
		"INSERT INTO invoicetextblock VALUES(8, 16, '002','Descuento','es','3% de descuento por pago en efectivo')",
		"INSERT INTO invoicetextblock VALUES(9, 18, '001','Paiement','fr','Le paiement doit s´effectuer: à $PAYMENT_TERM jours net jusqu''à $DUE_DATE.')",
		"INSERT INTO invoicetextblock VALUES(10, 19, '002','Escompte','fr','Escompte de 3% pour paiement au comptant.')"
	};
}
