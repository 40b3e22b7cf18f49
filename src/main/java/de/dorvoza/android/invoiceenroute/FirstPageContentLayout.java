package de.dorvoza.android.invoiceenroute;

/**
 * Content area of the first page for the DIN 5008 forms A and B, chosen by the layout name.
 */
class FirstPageContentLayout extends PageGeometry {

	/**
	 * The margins and width are fixed; only the top margin and height depend on the layout name.
	 */
	FirstPageContentLayout(String layout) {
		this.marginLeft = 2.5F;
		// A name matching neither form leaves marginTop at whatever PageGeometry sets by default.
		if (layout.startsWith("DIN 5008 Form A")) {
			this.marginTop = 8.046F;
		} else if (layout.startsWith("DIN 5008 Form B")) {
			this.marginTop = 9.846F;
		}
		this.width = 16.5F;
		if (layout.contains("(A4)")) {
			this.height = 15.0F;
		} else if (layout.contains("(Letter)")) {
			this.height = 13.0F;
		} else if (layout.contains("(Legal)")) {
			this.height = 20.0F;
		} else {
			this.height = 15.0F;
		}
	}
}
