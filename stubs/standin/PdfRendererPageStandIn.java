/*
 * Stand-in for a page of the host's PDF renderer (see PdfRendererStandIn): a Robolectric shadow
 * of android.graphics.pdf.PdfRenderer.Page that renders the page with PDFBox into the app's
 * Bitmap. The transform maps page points to bitmap pixels; without one the page fills the bitmap.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.Page.class)
public class PdfRendererPageStandIn {

    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = ((PdfRendererStandIn) Shadow.extract(renderer)).document;
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return (int) document.getPage(index).getMediaBox().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) document.getPage(index).getMediaBox().getHeight();
    }

    /**
     * Unlike the platform renderer, this stub ignores destClip and renderMode. It checks neither
     * the mode nor the bitmap's config, where Android rejects unsupported values.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        PDRectangle box = document.getPage(index).getMediaBox();
        float[] m = {destination.getWidth() / box.getWidth(), 0, 0, 0, destination.getHeight() / box.getHeight(), 0};
        if (transform != null) {
            float[] values = new float[9];
            transform.getValues(values);
            m = new float[]{values[Matrix.MSCALE_X], values[Matrix.MSKEW_X], values[Matrix.MTRANS_X],
                    values[Matrix.MSKEW_Y], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_Y]};
        }
        try {
            BufferedImage page = new PDFRenderer(document).renderImage(index, 1f);
            int w = destination.getWidth(), h = destination.getHeight();
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(page, new AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]), null);
            g.dispose();
            int[] pixels = new int[w * h];
            out.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void close() {
    }
}
