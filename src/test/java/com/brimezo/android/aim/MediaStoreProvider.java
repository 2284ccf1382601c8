/*
 * Records each insert in order and answers type lookups from the recorded values; the other
 * operations change nothing.
 */
package com.brimezo.android.aim;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** What a device gives: the media store, keeping the rows inserted into it. */
public class MediaStoreProvider extends ContentProvider {

    final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // Ids count from 1: the first insert returns id 1, which getType and the tests turn back
        // into index 0.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        // An id never handed out by insert throws IndexOutOfBoundsException rather than returning
        // null.
        return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Queries return no cursor at all.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
