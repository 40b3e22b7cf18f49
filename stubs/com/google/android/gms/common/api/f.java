/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is the API client (read: GoogleApiClient) with its builder and callbacks.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class f {

    final List<b_2> callbacks = new ArrayList<>();
    private boolean connected;

    /** connect: there is no sign-in, so the client is connected at once. */
    public void d() {
        connected = true;
        for (b_2 callback : callbacks) {
            callback.e(null);
        }
    }

    /** disconnect */
    public void f() {
        connected = false;
    }

    /** isConnected */
    public boolean l() {
        return connected;
    }

    /** isConnecting: connecting never waits. */
    public boolean m() {
        return false;
    }

    /** Builder */
    public static class a_2 {
        private final f client = new f();

        public a_2(Context context) {
        }

        /** addApi */
        public a_2 a(Object api) {
            return this;
        }

        /** addScope */
        public a_2 d(Object scope) {
            return this;
        }

        /** addConnectionCallbacks */
        public a_2 b(b_2 callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        /** addOnConnectionFailedListener: connecting never fails here. */
        public a_2 c(c_2 listener) {
            return this;
        }

        /** build */
        public f e() {
            return client;
        }
    }

    /** ConnectionCallbacks */
    public interface b_2 {
        /** onConnected */
        void e(Bundle connectionHint);

        /** onConnectionSuspended */
        void b(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c_2 {
        /** onConnectionFailed */
        void g(c.a.a.a.b.a_2 result);
    }
}
