package de.dorvoza.android.invoiceenroute;

class PageGeometry {

    protected float marginLeft;
    protected float marginTop;
    protected float width;
    protected float height;

    // Values are kept in centimetres and returned in points (72 per inch).
    public float getHeight() {
        // 28.346457 is 72 divided by 2.54; 16.5 cm gives about 467.7 points.
        return height * 28.346457f;
    }

    public float getWidth() {
        return width * 28.346457f;
    }

    public float getX() {
        return marginLeft * 28.346457f;
    }

    public float getY() {
        return marginTop * 28.346457f;
    }
}
