/*
 * Stores tokens in one SQLite table behind a ContentProvider. Query, insert and delete hand the
 * caller's projection, selection and sort order straight to the database, ignoring the URI. Update
 * throws, so a caller changes tokens by deleting and inserting rows. The database helper is built
 * in onCreate and opened on each call: the readable database for queries, the writable one
 * otherwise.
 */
package com.symevel.security;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The token storage behind TokenStore: one SQLite table, one row a token, read back in
 * "position" order.
 */
public class KeyProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.symevel.otp.KeyProvide");
	private static final String TABLE = "token";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "keys.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Runs only when keys.db does not exist yet; the table declares no key column, so
				// rows are told apart by their selection or by SQLite's rowid.
				db.execSQL("CREATE TABLE " + TABLE + " (cltcode TEXT, keyid INTEGER, name TEXT,"
						+ " secret TEXT, uuid TEXT, position INTEGER, available INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The rowid that insert returns becomes the id of the returned URI; on a failed insert
		// SQLiteDatabase gives -1, which is appended as is.
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(TABLE, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("TokenStore rewrites tokens, it never updates them");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
