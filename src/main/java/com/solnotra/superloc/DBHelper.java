/*
 * Opens superlocation.db through SQLiteAssetHelper, which provides the database from the app's
 * assets; version 3 drives that library's upgrade handling.
 */
package com.solnotra.superloc;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DBHelper extends SQLiteAssetHelper{

    private static final String DATABASE_NAME="superlocation.db";
    private static final int DATABASE_VERSION=3;

    public DBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
