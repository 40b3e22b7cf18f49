/*
 * Shows a PDF whose URI arrives as the intent data by hosting PdfViewerFragment in the container
 * view. onCreate first tries to open the URI for reading. If that works, the fragment is added
 * straight away; otherwise the URI is kept in fileUri and read-storage permission is requested,
 * and onRequestPermissionsResult adds the fragment once the permission is granted. The fragment is
 * given this activity, whose refresh simply finishes it. The action bar offers up navigation and
 * an about dialog.
 */
package de.dorvoza.android.invoiceenroute;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

public class PdfViewerActivity extends Activity implements Refreshable
{
    /**
     * Holds the URI between the permission request in onCreate and its result, when the fragment
     * is built from it.
     */
    private Uri fileUri;

    @Override
    public void onOpenFailed()
    {
        // Refreshing closes the viewer instead of reloading the document.
        finish();
    }

    protected void showAboutDialog()
    {
        View about = getLayoutInflater().inflate(R.layout.about, null, false);
        final TextView credits = (TextView) about.findViewById(R.id.about_credits);
        // Each text gets the default colour of its own colour list, so it keeps one colour in
        // every state.
        credits.setTextColor(credits.getTextColors().getDefaultColor());
        final TextView website = (TextView) about.findViewById(R.id.about_website);
        website.setTextColor(website.getTextColors().getDefaultColor());
        final TextView status  = (TextView) about.findViewById(R.id.app_paid_status);
        // The paid-status line of the about layout is left empty here.
        status.setText("");
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = "Version: " + info.versionName;
            TextView versionText = (TextView) about.findViewById(R.id.versionName);
            versionText.setText(version);
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            // A missing package only leaves the version line unset; the dialog still opens.
            Log.e("PdfViewerActivity", "showAbout: Exception: " + e);
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(PdfViewerActivity.this);
        bld.setIcon(R.drawable.ic_launcher);
        bld.setTitle(R.string.app_name);
        bld.setView(about);
        bld.create();
        bld.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfviewer_activity_main_real);

        Intent intent = getIntent();
        Uri uri = null;
        if (intent != null) {
            uri = intent.getData();
        }
        ParcelFileDescriptor fd = null;
        try {
            // A failure to open, including a missing file or no URI at all, is caught silently
            // and leaves fd null, which leads into the permission path below.
            if (uri != null) {
                fd = getContentResolver().openFileDescriptor(uri, "r");
                // Opened only to test that the file can be read; the fragment opens its own.
                fd.close();
            }
        } catch (IOException x)
        {
        }
        if (fd == null) {
            fileUri = uri;
            // is no read storage permission granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.need_storage_permission));
                builder.setCancelable(true);
                // Both this button and cancelling the dialog (back key or a touch outside, since
                // the dialog is cancelable) lead to the permission request.
                builder.setNeutralButton(getString(R.string.cont),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Request code 30204 must match the case handled in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(PdfViewerActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 30204);
                                dialog.dismiss();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(PdfViewerActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 30204);
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Toast.makeText(this, getString(R.string.cannot_read_file), Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (savedInstanceState == null)
        {
            PdfViewerFragment frag = PdfViewerFragment.newInstance(uri);
            // This is the same tag that is used after a granted permission.
            getFragmentManager().beginTransaction().add(R.id.container, frag, "pdf_renderer_basic").commit();
            frag.setCallback(this);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pdfviewer_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
            case R.id.action_about:
                showAboutDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 30204: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The fragment is built from fileUri, the URI that could not be opened in
                    // onCreate, now that reading is allowed.
                    PdfViewerFragment frag = PdfViewerFragment.newInstance(fileUri);
                    getFragmentManager().beginTransaction().add(R.id.container, frag, "pdf_renderer_basic").commit();
                    frag.setCallback(this);
                } else {
                    // On denial or cancellation there is nothing to show, so the user is told and
                    // the viewer closes.
                    Toast.makeText(this, getString(R.string.no_read_storage_permission_granted), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
        }
    }

    protected void onStart()
    {
        super.onStart();
    }

}
