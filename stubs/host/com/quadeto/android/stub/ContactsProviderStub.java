/*
 * A getType that gives null, and a delete or update that always returns 0 and changes no row.
 * Android's contacts provider gives MIME types and changes rows.
 */
package com.quadeto.android.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows in SQLite. A query of the contacts answers one row a raw
 * contact, with its _id and the display name of its structured-name row.
 */
public class ContactsProviderStub extends ContentProvider {

	private static SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		if (db != null) {
			db.close();
		}
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getLastPathSegment(), null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (uri.getLastPathSegment().equals("data")) {
			return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		}
		// Contacts queries here ignore the projection, the selection and the sort order, and give
		// only _id and display_name, unlike Android's provider.
		return db.rawQuery("SELECT r._id AS _id, d.data1 AS display_name FROM raw_contacts r"
				+ " LEFT JOIN data d ON d.raw_contact_id = r._id AND d.mimetype = ? ORDER BY r._id",
				new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
