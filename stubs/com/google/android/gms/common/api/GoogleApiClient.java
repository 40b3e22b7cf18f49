/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the API client under its readable name, as the app's DriveTask uses it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient extends f {

    public void connect() {
        d();
    }

    public boolean isConnected() {
        return l();
    }

    public void disconnect() {
        f();
    }

    public void registerConnectionCallbacks(final ConnectionCallbacks callbacks) {
        this.callbacks.add(new b_2() {
            @Override
            public void e(Bundle connectionHint) {
                callbacks.onConnected(connectionHint);
            }

            @Override
            public void b(int cause) {
                callbacks.onConnectionSuspended(cause);
            }
        });
    }

    /** Connecting never fails here, so the listener is never called. */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
