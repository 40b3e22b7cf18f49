/*
 * Stand-in for the host's PDF engine behind android.graphics.pdf.PdfDocument (and so
 * android.print.pdf.PrintedPdfDocument), whose native part does not exist under Robolectric. It is
 * a Robolectric shadow, registered in src/test/resources/robolectric.properties, that hands the
 * work on to PDFBox: each page gets a Canvas that writes what the app draws (text, lines,
 * rectangles, bitmaps, under translate and scale) into a PDFBox page, and writeTo saves a real PDF
 * file.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    private PDDocument document;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private PageCanvas current;

    @Implementation
    protected void __constructor__() {
        document = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        PDPage page = new PDPage(new PDRectangle(pageInfo.getPageWidth(), pageInfo.getPageHeight()));
        document.addPage(page);
        try {
            current = new PageCanvas(document, new PDPageContentStream(document, page), pageInfo.getPageHeight());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, current), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        current.finish();
        pages.add(page.getInfo());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return pages;
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A page's canvas: Android's coordinates (points from the top left) under the current
     * translate and scale become PDF coordinates (points from the bottom left).
     */
    static class PageCanvas extends Canvas {
        private final PDDocument document;
        private final PDPageContentStream content;
        private final float pageHeight;
        // x' = sx * x + tx, y' = sy * y + ty
        private float sx = 1, sy = 1, tx = 0, ty = 0;
        private final Deque<float[]> saved = new ArrayDeque<>();

        PageCanvas(PDDocument document, PDPageContentStream content, float pageHeight) {
            this.document = document;
            this.content = content;
            this.pageHeight = pageHeight;
        }

        void finish() {
            try {
                content.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private float px(float x) {
            return sx * x + tx;
        }

        private float py(float y) {
            return pageHeight - (sy * y + ty);
        }

        @Override
        public int save() {
            saved.push(new float[]{sx, sy, tx, ty});
            return saved.size();
        }

        @Override
        public void restore() {
            float[] state = saved.pop();
            sx = state[0];
            sy = state[1];
            tx = state[2];
            ty = state[3];
        }

        @Override
        public void restoreToCount(int saveCount) {
            while (saved.size() >= saveCount && !saved.isEmpty()) {
                restore();
            }
        }

        @Override
        public int getSaveCount() {
            return saved.size() + 1;
        }

        @Override
        public void translate(float dx, float dy) {
            tx += sx * dx;
            ty += sy * dy;
        }

        @Override
        public void scale(float scaleX, float scaleY) {
            sx *= scaleX;
            sy *= scaleY;
        }

        /** Nothing is clipped: text layouts draw all their lines. */
        @Override
        public boolean getClipBounds(Rect bounds) {
            if (bounds != null) {
                bounds.set(-100000, -100000, 100000, 100000);
            }
            return true;
        }

        private static final PDType1Font REGULAR = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        private static final PDType1Font BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

        /**
         * Every typeface maps to Helvetica or Helvetica Bold here, picked by fake bold or a bold
         * typeface. Android draws with the paint's own typeface, so family and italic style are
         * lost.
         */
        private static PDType1Font font(Paint paint) {
            Typeface typeface = paint.getTypeface();
            return paint.isFakeBoldText() || (typeface != null && typeface.isBold()) ? BOLD : REGULAR;
        }

        /** Characters the font cannot encode are written as '?'. */
        private static String encodable(PDType1Font font, String text) {
            StringBuilder out = new StringBuilder();
            for (char c : text.toCharArray()) {
                String s = String.valueOf(c == '\t' ? ' ' : c);
                try {
                    font.encode(s);
                    out.append(s);
                } catch (IOException | IllegalArgumentException e) {
                    out.append('?');
                }
            }
            return out.toString();
        }

        /**
         * Android draws with the paint colour's alpha. This stub takes only the red, green and
         * blue bytes, so translucent colours come out opaque.
         */
        private void color(Paint paint, boolean stroke) throws IOException {
            int c = paint.getColor();
            float r = ((c >> 16) & 0xff) / 255f, g = ((c >> 8) & 0xff) / 255f, b = (c & 0xff) / 255f;
            if (stroke) {
                content.setStrokingColor(r, g, b);
            } else {
                content.setNonStrokingColor(r, g, b);
            }
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            if (text.isEmpty()) {
                return;
            }
            try {
                PDType1Font font = font(paint);
                String shown = encodable(font, text);
                float size = paint.getTextSize() * sy;
                float width = font.getStringWidth(shown) / 1000f * size;
                float left = px(x);
                if (paint.getTextAlign() == Paint.Align.RIGHT) {
                    left -= width;
                } else if (paint.getTextAlign() == Paint.Align.CENTER) {
                    left -= width / 2;
                }
                color(paint, false);
                content.beginText();
                content.setFont(font, size);
                content.newLineAtOffset(left, py(y));
                content.showText(shown);
                content.endText();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            drawText(text.substring(start, end), x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            drawText(text.subSequence(start, end).toString(), x, y, paint);
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            drawText(new String(text, index, count), x, y, paint);
        }

        /**
         * The context range and isRtl are ignored, so the run is drawn left to right with none of
         * the shaping Android's text run applies.
         */
        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
                float x, float y, boolean isRtl, Paint paint) {
            drawText(text.subSequence(start, end).toString(), x, y, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
                float x, float y, boolean isRtl, Paint paint) {
            drawText(new String(text, index, count), x, y, paint);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            try {
                color(paint, true);
                // In Android a stroke width of zero draws a one-pixel hairline. Here every line is
                // at least 0.5 points wide, and the width is scaled by the vertical scale only.
                content.setLineWidth(Math.max(paint.getStrokeWidth(), 0.5f) * sy);
                content.moveTo(px(startX), py(startY));
                content.lineTo(px(stopX), py(stopY));
                content.stroke();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            try {
                color(paint, paint.getStyle() == Paint.Style.STROKE);
                content.setLineWidth(Math.max(paint.getStrokeWidth(), 0.5f) * sy);
                content.addRect(px(left), py(bottom), (right - left) * sx, (bottom - top) * sy);
                // FILL_AND_STROKE is only filled here, while Android both fills and strokes it.
                if (paint.getStyle() == Paint.Style.STROKE) {
                    content.stroke();
                } else {
                    content.fill();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        }

        /**
         * The paint is ignored here, so its alpha and filtering, which Android applies, have no
         * effect.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            try {
                content.drawImage(LosslessFactory.createFromImage(document, image),
                        px(left), py(top + h), w * sx, h * sy);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
