package de.dorvoza.android.invoiceenroute;

/**
 * Footer offsets chosen by the paper size in the layout name. Unknown sizes fall back to the A4 top
 * margin.
 */
class PaperSizeLayout extends PageGeometry {
	
	PaperSizeLayout (String paperLayoutName) {
		marginLeft = 2.5f;
		if (paperLayoutName.contains("(A4)")) {
			marginTop = 26.1920f;
		} else if (paperLayoutName.contains("(Letter)")) {
			marginTop = 24.1920f;
		} else if (paperLayoutName.contains("(Legal)")) {
			marginTop = 31.1920f;
		} else {
			marginTop = 26.1920f;
		}
		width = 16.5f;
		height = 1.5f;
	}
}
