/*
 * Shows a PDF from a content URI one page at a time in an ImageView, with previous and next
 * buttons, and handles one-finger pan and two-finger zoom. onCreate reads the URI from saved state
 * or the arguments and opens a PdfRenderer over a read-only file descriptor. onViewCreated finds
 * the views and shows the saved page index or page 0, and onDetach closes the page and the
 * renderer. showPage opens one page, renders it into a square bitmap as wide as the screen, and
 * installs a touch listener that updates a shared matrix and re-renders the page into that same
 * bitmap. The static callback is told when opening fails.
 */
package de.dorvoza.android.invoiceenroute;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

public class PdfViewerFragment extends Fragment implements View.OnClickListener{
    private ImageView imageView;
    private Button previousButton;
    private Button nextButton;

    // touch data for pan and zoom
    int touchMode = 0;
    /**
     * Gesture state shared with the touch listener: touchMode is 0 when idle, 1 during a
     * one-finger pan and 2 during a pinch; startPoint is where the first finger went down, and pan
     * offsets are measured from it.
     */
    PointF startPoint = new PointF();
    /**
     * Centre between the two fingers at pinch start, used as the pivot for every zoom step of that
     * pinch.
     */
    PointF midPoint = new PointF();
    /**
     * Finger spacing at pinch start; the current spacing divided by this gives the zoom factor.
     */
    float startDistance = 1f;
    /**
     * Transform of the last accepted pan or zoom; it is set on the image view and used to render
     * the page.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * Copy of savedMatrix taken when a gesture starts; each move builds from this copy, so the
     * moves of one gesture do not compound.
     */
    Matrix startMatrix = new Matrix();
    Matrix scaleMatrix = new Matrix();
    /**
     * Scale of the last accepted zoom; pan distances are divided by it and the pan bounds are
     * multiplied by it.
     */
    float scaleX = 1f;
    float scaleY = 1f;

    private PdfRenderer renderer;

    private PdfRenderer.Page currentPage;

    private Uri uri = null;

    /**
     * Static, so it is shared by every instance, and setCallback on any fragment replaces it for
     * all of them.
     */
    static Refreshable callback;

    /**
     * Closes the page before the renderer that opened it; either may be null when opening failed
     * part way.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeRenderer() throws IOException {
        if (null != currentPage) {
            currentPage.close();
        }
        if (null != renderer) {
            renderer.close();
        }
    }

    /**
     * Averages the first two pointers, for example (100,200) and (300,400) give (200,300); the
     * event must carry at least two pointers.
     */
    private void calculateMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * The URI goes in under the "uri" key, which onCreate reads back when there is no saved state.
     */
    public static PdfViewerFragment newInstance(Uri uri) {
        Bundle b = new Bundle();
        b.putParcelable("uri", uri);
        PdfViewerFragment fragment = new PdfViewerFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * With no URI or no descriptor the renderer stays null and nothing is thrown; an empty file
     * closes its descriptor and throws, and PdfRenderer itself can throw IOException or
     * SecurityException, both of which onCreate handles.
     */
    private void openDocument(Context c) throws IOException {
        if(null != uri) {
            ParcelFileDescriptor fileDescriptor = c.getContentResolver().openFileDescriptor(uri, "r");
            if(null != fileDescriptor) {
                fileDescriptor.checkError();
                long size = fileDescriptor.getStatSize();
                if(size <= 0) {
                    fileDescriptor.close();
                    throw new IOException("File is empty!");
                }
                renderer = new PdfRenderer(fileDescriptor);
            }
        }
    }

    /**
     * Shows the page at index and resets zoom and pan. An index at or past the page count returns
     * at once, leaving the current page and the buttons unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showPage(int index) {
        if (null == renderer) {
            Toast.makeText(getActivity(), "Renderer is null!?!", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        if (renderer.getPageCount() <= index) {
            return;
        }

        // Close the current page before opening another one.
        if (null != currentPage) {
            // PdfRenderer allows only one open page at a time, so openPage below would fail while
            // this one is still open.
            currentPage.close();
        }

        currentPage = renderer.openPage(index);

        final DisplayMetrics displayMetrics  = this.getActivity().getResources().getDisplayMetrics();

        float hDP = displayMetrics.density;
        int w = displayMetrics.widthPixels;
        int h = (int) ((int) (w / displayMetrics.xdpi * hDP) * displayMetrics.xdpi);
        w = (int) (w * hDP);

        w = currentPage.getWidth();
        w = displayMetrics.widthPixels;

        w = currentPage.getWidth();
        h = currentPage.getHeight();

        // Whatever the lines above computed, both bitmap sides end up as the screen width in
        // pixels, for example 1080 by 1080.
        h = w = displayMetrics.widthPixels;

        scaleMatrix.postScale(displayMetrics.xdpi / 72, displayMetrics.ydpi / 72);

        // Final copies so the anonymous touch listener can use the bitmap size for its pan bounds.
        final int wf = w;
        final int hf = h;

        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Rect r = new Rect(0,0, w, h);

        // The render matrix maps page coordinates to bitmap pixels; every page starts at a fixed
        // 1.55 scale with no offset, which also drops the previous page's pan.
        savedMatrix.setScale(1.55f, 1.55f);
        // A new page starts unzoomed, as the first one did.
        scaleX = 1f;
        scaleY = 1f;
        // Pass null for rendering to render the whole page
        currentPage.render(bitmap, null, savedMatrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        imageView.setAdjustViewBounds(false);
        imageView.setImageBitmap(bitmap);

        // A new listener is set for each page; it holds this page's bitmap and size.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // handle touch events here
                boolean invalidate = false;
                // Masking removes the pointer index bits, so the second finger's down and up
                // events match the POINTER cases.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startMatrix.set(savedMatrix);
                        startPoint.set(motionEvent.getX(), motionEvent.getY());
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture, and moves are ignored until a fresh
                    // first-finger down.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        startDistance = (float)calculateSpacing(motionEvent);
                        // A spacing of 10 pixels or less starts no pinch, which keeps the zoom
                        // factor from dividing by a tiny distance.
                        if (startDistance > 10f) {
                            startMatrix.set(savedMatrix);
                            calculateMidpoint(midPoint, motionEvent);
                            touchMode = 2;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            // pan
                            Matrix newMatrix = new Matrix(startMatrix);
                            // The drag is divided by the current scale: a 100 pixel drag at scaleX
                            // 2 translates by 50.
                            float x = (motionEvent.getX() - startPoint.x) / scaleX;
                            float y = (motionEvent.getY() - startPoint.y) /scaleY;
                            newMatrix.postTranslate(x, y);

                            float[] values = new float[9];
                            newMatrix.getValues(values);
                            float dx = values[Matrix.MTRANS_X];
                            float dy = values[Matrix.MTRANS_Y];

                            final float panBound = 3.0f;

                            // The move is kept only while the translation stays in bounds; with wf
                            // and hf 1080 at scale 1, x must lie between -360 and 360 and y
                            // between -1440 and 360, and any other move is dropped.
                            if(dx > wf * scaleX * 1 / -panBound && dx < wf * scaleX * 1 / panBound &&
                                    dy > hf * scaleY * 1 / -panBound - hf && dy < hf * scaleY * 1 / panBound) {
                                savedMatrix.set(newMatrix);
                                imageView.setImageMatrix(savedMatrix);
                                invalidate = true;
                            }
                        }
                        else if (touchMode == 2) {
                        // zoom
                            float distance = (float) calculateSpacing(motionEvent);
                            if (distance > 10f) {
                                // The zoom is relative to the pinch start: a start spacing of 200
                                // and a current spacing of 300 give 1.5, applied to startMatrix
                                // about midPoint.
                                float scale = distance / startDistance;
                                Matrix newMatrix = new Matrix(startMatrix);
                                newMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                float[] values = new float[9];
                                newMatrix.getValues(values);
                                // Only the horizontal scale is checked. Zooms outside 0.8 to 5.0
                                // are dropped, and scaleX and scaleY keep the last kept zoom.
                                if(values[0] > 0.8 && values[0] < 5.0) {
                                    scaleX = values[0];
                                    scaleY = values[4];
                                    savedMatrix.set(newMatrix);
                                    imageView.setImageMatrix(savedMatrix);
                                    invalidate = true;
                                }
                            }
                        }
                }
                // After an accepted move the page is rendered again through the view's current
                // matrix; the bitmap is erased to white first because render draws over what is
                // already there.
                if(invalidate) {
                    Matrix m = new Matrix();
                    int hM = displayMetrics.heightPixels;
                    int wM = displayMetrics.widthPixels;

                    Matrix image = imageView.getImageMatrix();

                    Rect screenRect = new Rect(0,0,wM,hM);

                    bitmap.eraseColor(getResources().getColor(android.R.color.white));
                    currentPage.render(bitmap, null, image, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    imageView.setImageBitmap(bitmap);
                }
                // Consuming every event keeps this listener receiving the rest of the gesture.
                return true;
            }
        });
        updateButtons();
    }

    /**
     * Euclidean distance between the first two pointers, for example (0,0) and (30,40) give 50.
     */
    private double calculateSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * With no open page and no renderer both buttons are disabled; on page index 2 of 3, previous
     * is enabled and next is disabled.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateButtons() {
        int index = 0;
        int pageCount = 0;

        if(null != currentPage) {
            index = currentPage.getIndex();
        }
        if(null != renderer) {
            pageCount = renderer.getPageCount();
        }
        previousButton.setEnabled(0 != index);
        nextButton.setEnabled(index + 1 < pageCount);
    }

    public PdfViewerFragment() {

    }

    /**
     * Writes the static field through an instance, so the callback applies to every fragment.
     */
    public void setCallback(Refreshable callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        // Clicks do nothing when no page is open, for example after the document failed to open.
        if (null == currentPage) {
            return;
        }
        switch (v.getId()) {
            case R.id.previous: {
                // Move to the previous page
                showPage(currentPage.getIndex() - 1);
                break;
            }
            case R.id.next: {
                // Move to the next page
                showPage(currentPage.getIndex() + 1);
                break;
            }
        }
    }

    /**
     * Falls back to the arguments so the first creation reads the URI from newInstance, while a
     * recreated fragment reads the same key from onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            savedInstanceState = getArguments();
        }
        if(null != savedInstanceState) {
            uri = savedInstanceState.getParcelable("uri");
        }
        // The document is opened before the view exists; onViewCreated shows a page only if this
        // left a renderer.
        try {
            if(null != getActivity()) {
                openDocument(getActivity());
            }
        } catch (IOException ioe) {
            // Each failure shows a toast, closes whatever was opened and notifies the shared
            // callback, but only while an activity is attached.
            ioe.printStackTrace();
            if(null != getActivity()) {
                Toast.makeText(getActivity(), "Error: IOException: " + ioe.getMessage(), Toast.LENGTH_LONG).show();
                try {
                    closeRenderer();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(null != callback) {
                    callback.onOpenFailed();
                }
            }
        } catch (java.lang.SecurityException se) {
            // PdfRenderer throws SecurityException for password-protected files, hence the hint in
            // the message.
            se.printStackTrace();
            if(null != getActivity()) {
                Toast.makeText(getActivity(), "Error: SecurityException: (is it encrypted?): " + se.getMessage(), Toast.LENGTH_LONG).show();
                try {
                    closeRenderer();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(null != callback) {
                    callback.onOpenFailed();
                }
            }
        }
    }

    /**
     * The inflated view is not attached here, because the fragment manager adds it to the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pdfviewer_fragment, container, false);
    }

    @Override
    public void onDetach() {
        try {
            closeRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page index is saved so that onViewCreated can show the same page after recreation.
        if (null != currentPage) {
            outState.putInt("current_page_index",currentPage.getIndex());
        }
        if(null != uri) {
            outState.putParcelable("uri", uri);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = (ImageView) view.findViewById(R.id.image);
        previousButton = (Button) view.findViewById(R.id.previous);
        nextButton = (Button) view.findViewById(R.id.next);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Page 0 is shown when no page index was saved.
        int index = 0;
        if (null != savedInstanceState) {
            index = savedInstanceState.getInt("current_page_index", 0);
        }
        if(null != renderer) {
            showPage(index);
        }
    }
}
