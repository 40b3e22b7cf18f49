/*
 * Part of the stand-in for Google Play services' Drive API, which is not served and whose service
 * is gone. The app calls it under shortened class names; the stand-in keeps those names and
 * only the members the app calls. It connects at once (sign-in is not rebuilt) and keeps the
 * files of the Drive root folder in a local folder, set by the system property
 * "standin.drive.dir".
 * This class is a list adapter over metadata (read: DataBufferAdapter).
 */
package com.google.android.gms.drive.m;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2<T> extends BaseAdapter {
    private final Context context;
    private final List<T> items = new ArrayList<>();

    public a_2(Context context, int resource) {
        this.context = context;
    }

    /** clear */
    public void b() {
        items.clear();
        notifyDataSetChanged();
    }

    /** append */
    public void a(Iterable<T> buffer) {
        for (T item : buffer) {
            items.add(item);
        }
        notifyDataSetChanged();
    }

    /** getContext */
    public Context c() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
