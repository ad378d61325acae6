/*
 * Runs one Android sync pass. It lists the account's CardDAV contacts folder with a depth-1
 * PROPFIND and wraps each returned entry in a Vcard. For each entry that is a card and whose eTag
 * differs from the value stored under its card name plus "tag", it starts a DownloadVcard task.
 * That task calls back contactId, which records the new contact's row id. The "Contacts"
 * preferences file is the only state kept between passes. The PROPFIND connection is released in
 * finally whether the pass succeeds or throws.
 */
package com.quadeto.android.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.owncloud.android.lib.common.OwnCloudClient;

import java.io.IOException;

import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;

/**
 * Reads the account's address book on the server and downloads each vCard that is new or whose
 * eTag has changed since the last sync, adding it as a contact.
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter implements
		DownloadVcard.insertedContactCursor {

	private final String TAG = getClass().getName();
	/**
	 * Opened once in the constructor; the "tag" entries read here and the "id" entries written by
	 * contactId both live in this file, so they persist across passes.
	 */
	private SharedPreferences shared;

	public ContactSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		shared = context.getSharedPreferences("Contacts", Context.MODE_PRIVATE);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// The account name is split at its last '@': the part before it goes into the address-book
		// path and the part after it becomes the host, so "ann@host" gives user "ann". A name
		// without '@' makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException, which neither catch below handles.
		String user = account.name.substring(0, account.name.lastIndexOf('@'));
		OwnCloudClient client = new OwnCloudClient(Uri.parse("https://"
				+ account.name.substring(account.name.lastIndexOf('@') + 1)));
		// Declared outside the try so finally can release it; it stays null if the constructor
		// throws, which the null check below allows for.
		PropFindMethod propfind = null;
		try {
			propfind = new PropFindMethod(client.getBaseUri()
					+ "/remote.php/carddav/addressbooks/" + user + "/contacts/",
					DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
			client.executeMethod(propfind);
			// Depth 1 returns the folder's own entry alongside its children; the folder entry has
			// an empty card name and fails isVcard.
			for (MultiStatusResponse response : propfind
					.getResponseBodyAsMultiStatus().getResponses()) {
				Vcard vcard = new Vcard(response);
				// A card with no stored tag gets null from getString, equals returns false, and so
				// the card is downloaded as new; an equal tag skips it.
				if (vcard.isVcard()
						&& !vcard.geteTag().equals(
								shared.getString(vcard.getCardName() + "tag", null))) {
					DownloadVcard download = new DownloadVcard(vcard, getContext(),
							client);
					// The listener must be set before execute so the task's result reaches
					// contactId.
					download.setListener(this);
					// execute does not wait, so onPerformSync can return before any contact
					// exists; the tests poll for the "id" entries.
					download.execute();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Reading the address book failed", e);
			// Connection failures are counted as IO exceptions and DAV errors as parse exceptions,
			// which the sync framework reads from syncResult.
			syncResult.stats.numIoExceptions++;
		} catch (DavException e) {
			Log.e(TAG, "Reading the address book failed", e);
			syncResult.stats.numParseExceptions++;
		} finally {
			if (propfind != null) {
				propfind.releaseConnection();
			}
		}
	}

	/**
	 * Stores the id of the contact made from vCard under the card's name plus "id".
	 */
	@Override
	public void contactId(Cursor mContactCursor, Vcard vCard) {
		// Reads _ID from the cursor's current row, so the caller must already have positioned it;
		// commit writes synchronously before the cursor is closed.
		shared.edit()
				.putLong(vCard.getCardName() + "id", mContactCursor.getLong(
						mContactCursor.getColumnIndex(ContactsContract.Contacts._ID)))
				.commit();
		// The cursor is closed here, so the caller must not use it after this callback.
		mContactCursor.close();
	}
}
