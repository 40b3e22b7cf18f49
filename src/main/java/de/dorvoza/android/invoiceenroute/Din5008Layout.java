package de.dorvoza.android.invoiceenroute;

/**
 * Info block offsets by form name. Names other than Form A or B keep the default top margin.
 */
class Din5008Layout extends PageGeometry {
	
	Din5008Layout (String invoiceFormName) {
		marginLeft = 12.5f;
		if (invoiceFormName.startsWith("DIN 5008 Form A")) {
			marginTop = 3.2f;
		} else if (invoiceFormName.startsWith("DIN 5008 Form B")) {
			marginTop = 5f;
		}
		width = 7.5f;
		height = 4f;
	}
}
