/*
 * Downloads one vCard file from the server into the app's files directory, parses it, and inserts
 * it as a single phone contact, all on an AsyncTask worker thread. doInBackground fetches the file
 * with an authenticated GET, refusing card names that resolve outside the files directory.
 * insertContact then records the card's eTag and a presence flag in the "Contacts" preferences,
 * and collects name, phone, email, family name and organization from the parsed cards. addContact
 * applies them as one batch to the contacts provider. If setListener was called before execute,
 * the listener then receives a cursor on the last contact by id, together with the Vcard.
 */
package com.quadeto.android.syncadapter;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.owncloud.android.lib.common.OwnCloudClient;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Telephone;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class DownloadVcard extends AsyncTask<Void, Void, Void> {

	/**
	 * Source of the download URL, the local file name and the eTag stored in preferences.
	 */
	private Vcard vCard;
	private Context context;
	/**
	 * Stays null when the card's download URL is malformed; the download step is then skipped.
	 */
	private URL url = null;
	/**
	 * Assigned only after the target path passes the containment check below; insertContact parses
	 * this file.
	 */
	private File file = null;
	/**
	 * Optional callback; it stays null unless setListener is called before the task runs.
	 */
	private insertedContactCursor contactCursor;
	private String localFilePath;
	/**
	 * This private field is assigned nowhere, so it stays false and the insert branch in
	 * addContact always runs.
	 */
	private boolean modified;
	/**
	 * Keys written here are the card name (a presence flag) and the card name followed by "tag"
	 * (the eTag).
	 */
	private SharedPreferences shared;
	private String TAG;
	private OwnCloudClient mClient;

	/**
	 * The URL is built eagerly; a malformed value only prints a stack trace and leaves url null.
	 */
	public DownloadVcard(Vcard vCard, Context c, OwnCloudClient client) {
		this.context = c;
		this.vCard = vCard;
		mClient = client;
		TAG = this.getClass().getName();
		try {
			url = new URL(vCard.getDownloadUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		shared = c.getSharedPreferences("Contacts", Context.MODE_PRIVATE);
	}

	/**
	 * The adapter is stored as the insertedContactCursor callback, so ContactSyncAdapter must
	 * implement that interface.
	 */
	public void setListener(ContactSyncAdapter t) {
		try {
			contactCursor = t;
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}
	}

	protected Void doInBackground(Void... params) {

		if (url != null) {

			GetMethod get = new GetMethod(url.toString());
			try {

				// Any status other than 200 becomes an IOException, so the catch below returns
				// before anything is inserted.
				if (mClient.executeMethod(get) != HttpStatus.SC_OK) {
					throw new IOException("Download failed: " + get.getStatusLine());
				}
				File filesDir = this.context.getFilesDir();
				File target = new File(filesDir.getAbsolutePath()
						+ "/" + vCard.getCardName());
				// Canonical paths resolve "..", so a card name like "../shared_prefs/x" fails the
				// check. The appended separator also stops a sibling directory whose name merely
				// starts with the files directory's name from passing the prefix test.
				if (!target.getCanonicalPath().startsWith(
						filesDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Card name outside files directory: "
							+ vCard.getCardName());
				}
				file = target;

				// Copies the response body to the file in 8 KB chunks until read returns -1 at end
				// of stream.
				byte[] data = new byte[8192];
				int count;

				InputStream input = new BufferedInputStream(get.getResponseBodyAsStream());
				FileOutputStream output = new FileOutputStream(file);

				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				// Closing flushes the bytes to disk before insertContact parses the file.
				output.close();

			} catch (IOException e) {
				e.printStackTrace();
				// Nothing is inserted or recorded, so the next sync fetches the card again.
				return null;
			} finally {
				// Runs on every path, including the early return, so the HTTP connection is always
				// handed back to the client.
				get.releaseConnection();
			}

		}
		// Reached after a successful download, or directly when url is null.
		insertContact();
		return null;
	}

	/*
	 * Parse vcf file to a vcard and insert to contacts
	 */
	private void insertContact() {

		/* Save eTag to SharedPreference */
		SharedPreferences.Editor editor = shared.edit();
		// For a card named "a.vcf" the eTag goes under "a.vcftag" and true under "a.vcf". It is
		// written before parsing, so a card that later fails to parse is still recorded.
		editor.putString(vCard.getCardName() + "tag", vCard.geteTag()
				.toString());
		editor.putBoolean(vCard.getCardName(), true);
		// commit writes synchronously, which is acceptable here because this runs on the worker
		// thread.
		editor.commit();
		/* Parse the downloaded local file to vcards for insertion */
		VCard vcard;
		List<VCard> vCards = null;
		// Fields that no card supplies are inserted as empty strings.
		String number = "", name = "", familyname = "", email = "",
				organization = "";
		try {
			// Every card in the file overwrites the same variables, so the last card's values win.
			// A field a later card lacks keeps the earlier card's value; for example, a phone
			// number from card 1 can pair with the name from card 2.
			vCards = Ezvcard.parse(file).all();
			for (Iterator<VCard> iterator = vCards.iterator(); iterator
					.hasNext();) {
				vcard = iterator.next();
				List<Telephone> telephoneNumbers = vcard
						.getTelephoneNumbers();
				if (telephoneNumbers.size() >= 1) {
					number = telephoneNumbers.get(0).getText().toString();
				}
				// A card without a formatted name throws here and jumps to the outer catch,
				// skipping the remaining cards. addContact still runs with whatever was collected.
				name = vcard.getFormattedName().getValue().toString();
				if (vcard.getEmails().size() >= 1) {
					try {
						email = vcard.getEmails().get(0).getValue().toString();
						// The family name is only read for cards that have at least one email.
						familyname = vcard.getStructuredName().getFamily()
								.toString();

					} catch (Exception e) {

					}
				}
				if (vcard.getOrganizations().size() >= 1) {
					try {
						organization = vcard.getOrganization().getValues()
								.get(0).toString();

					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		// Exactly one contact is added per downloaded file, however many cards it held.
		addContact(name, number, familyname, email, organization);

	}

	/*
	 * Adding a contact
	 */
	private void addContact(String name, String number, String familyname,
			String email, String organization) {
		ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
		if (!modified) {
			// Adding insert operation to operations list to insert a new
			// raw contact in the table ContactsContract.RawContacts
			int id = op_list.size();
			op_list.add(ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

			op_list.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							id)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							name)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							familyname).build());

			// Adding insert operation to operations list
			op_list.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
							id)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Organization.DATA,
							organization).build());

			// Adding insert operation to operations list
			// to insert Phone Number in the table
			// ContactsContract.Data
			op_list.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							id)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							number)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
					.build());

			// Create email data rows for the new account using the
			// email address
			op_list.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
							id)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA,
							email)
					.withValue(
							ContactsContract.CommonDataKinds.Email.TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.build());

			// Asking the Contact provider to create a new contact
			try {
				// applyBatch runs every operation as one batch; failures are only printed, and the
				// listener below is still notified.
				context.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, op_list);

			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("Created new contact on server" + id + name
					+ number + familyname + email + organization);

		}
		if (contactCursor != null) {
			/*
			 * Get the inserted contacts Id and passes it to Contact sync
			 * adapter
			 */
			Cursor c = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null,
					ContactsContract.Contacts._ID);
			// The last row, the highest id, is taken to be the contact just inserted.
			if (c.moveToLast()) {
				// The cursor is left open here; the listener receives it positioned on that row.
				contactCursor.contactId(c, vCard);
			}
		}

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

	}

	/**
	 * Callback that receives the cursor on the presumed new contact and the card it came from.
	 */
	public interface insertedContactCursor {
		public void contactId(Cursor mContactCursor, Vcard vCard);
	}

}
