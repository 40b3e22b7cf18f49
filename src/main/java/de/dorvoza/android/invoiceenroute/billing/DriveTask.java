/*
 * Base for background tasks that need a connected Drive client; the constructor builds a client
 * for the Drive API with file scope. doInBackground connects that client and waits until the
 * connection succeeds or fails. It then hands the client to runWithClient and disconnects
 * afterwards. If the wait is interrupted or the connection fails, the task returns null without
 * calling runWithClient.
 */
package de.dorvoza.android.invoiceenroute.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

public abstract class DriveTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private GoogleApiClient client;

    public DriveTask(Context context) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(Drive.API);
        builder.addScope(Drive.SCOPE_FILE);
        client = builder.build();
    }

    protected GoogleApiClient getClient() {
        return client;
    }

    @Override
    protected final Result doInBackground(Params... params) {
        // Released once the client has either connected or failed to connect.
        final CountDownLatch latch = new CountDownLatch(1);
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                latch.countDown();
            }

            // A suspension does not release the latch.
            @Override
            public void onConnectionSuspended(int cause) {

            }
        });
        client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                latch.countDown();
            }
        });
        client.connect();
        try {
            latch.await();
        } catch (InterruptedException e) {
            client.disconnect();
            return null;
        }
        // This is the path taken after onConnectionFailed releases the latch.
        if (!client.isConnected()) {
            return null;
        }
        // The finally block disconnects even when runWithClient throws.
        try {
            return runWithClient(params);
        } finally {
            client.disconnect();
        }

    }
    

    /**
     * Runs on the background thread with a connected client, and its return value becomes the task
     * result.
     */
    protected abstract Result runWithClient(Params... params);

}
