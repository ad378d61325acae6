/*
 * Robolectric tests that run the sync adapter against the Host and StandInServer helpers, then
 * read the resulting contacts and Data rows back through the content resolver. The sync test
 * treats the "Contacts" preferences as its signal that the asynchronous downloads have finished:
 * Host.waitFor polls until the "<card>id" entries exist. The other tests build WebDAV multistatus
 * entries by hand to check how Vcard reads a name, id, eTag, content type and download URL, and
 * when an entry counts as a card.
 */
package com.quadeto.android.syncadapter;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.quadeto.android.stub.Host;
import com.quadeto.android.stub.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The server's vCards become contacts; and how a WebDAV entry is read as a Vcard. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private List<String> contactNames() {
		List<String> names = new ArrayList<String>();
		// try-with-resources closes the cursor even when an assertion fails; a null projection
		// returns all columns, including DISPLAY_NAME.
		try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
			while (c.moveToNext()) {
				names.add(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
			}
		}
		return names;
	}

	private String data(long contact, String mimetype) {
		// Returns data1 of the first matching row, or null when there is none; for the phone,
		// email and organization kinds, data1 holds the number, the address and the company.
		try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"data1"},
				"raw_contact_id = ? AND mimetype = ?", new String[] {String.valueOf(contact), mimetype}, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void syncAddsNewAndChangedCardsOnce() throws Exception {
		// Starts the server helpers and signs in the test account, so onPerformSync has an account
		// whose host is reachable.
		Host.start();
		Account account = Host.signIn(Host.ACCOUNT);
		SharedPreferences shared = context.getSharedPreferences("Contacts", Context.MODE_PRIVATE);
		ContactSyncAdapter adapter = new ContactSyncAdapter(context, true);

		// onPerformSync never touches the provider argument, so null is passed for it.
		adapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
		// Waits for both id entries, because each download runs on its own task and finishes in no
		// fixed order.
		Host.waitFor(() -> shared.contains("alice.vcfid") && shared.contains("ben.vcfid"));
		assertEquals(Arrays.asList("Alice Archer", "Ben Baker"), contactNames());
		long alice = shared.getLong("alice.vcfid", 0);
		assertEquals("+1 555 0101", data(alice, Phone.CONTENT_ITEM_TYPE));
		assertEquals("alice@mail.example", data(alice, Email.CONTENT_ITEM_TYPE));
		assertEquals("Archery Club", data(alice, Organization.CONTENT_ITEM_TYPE));
		assertEquals("+1 555 0202", data(shared.getLong("ben.vcfid", 0), Phone.CONTENT_ITEM_TYPE));
		// A non-empty tag was stored for alice, so the next pass has a value to compare against.
		assertEquals(32, shared.getString("alice.vcftag", "").length());
		// readme.txt fails isVcard, so no tag is ever written for it.
		assertFalse(shared.contains("readme.txttag"));

		// A second pass with nothing changed: every tag matches, so nothing is downloaded; the
		// later check for exactly three names proves no duplicate was added.
		adapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
		// The new card sits under ann's contacts folder, so the next PROPFIND lists it with no
		// stored tag.
		StandInServer.put("/carddav/addressbooks/ann/contacts/carla.vcf",
				"BEGIN:VCARD\nVERSION:3.0\nFN:Carla Cook\nTEL:+1 555 0303\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8));
		adapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
		Host.waitFor(() -> shared.contains("carla.vcfid"));
		// Three names: only carla was added by the third pass, and alice and ben were not re-added
		// by either later pass.
		assertEquals(Arrays.asList("Alice Archer", "Ben Baker", "Carla Cook"), contactNames());
	}

	/**
	 * Builds an entry whose eTag is reported with status 200 and whose content type is reported
	 * with the given status; passing 404 makes the content type missing.
	 */
	private static Vcard vcard(String href, int contentTypeStatus) {
		MultiStatusResponse response = new MultiStatusResponse(href, null);
		// The eTag is quoted here, yet geteTag returns it unquoted, so Vcard strips the quotes.
		response.add(new DefaultDavProperty<String>(DavPropertyName.GETETAG, "\"5e3a\""), 200);
		response.add(new DefaultDavProperty<String>(DavPropertyName.GETCONTENTTYPE, "text/vcard"), contentTypeStatus);
		return new Vcard(response);
	}

	@Test
	public void aCardTheServerDoesNotGiveIsLeftForTheNextSync() throws Exception {
		Host.start();
		Vcard gone = vcard("/remote.php/carddav/addressbooks/ann/contacts/gone.vcf", 200);
		// get() blocks until the task finishes, so the assertions see its final effect.
		new DownloadVcard(gone, context, new OwnCloudClient(Uri.parse("https://cloud.example"))).execute().get();
		// No tag is stored for a failed download, so the next sync treats the card as new and
		// tries again.
		assertFalse(context.getSharedPreferences("Contacts", Context.MODE_PRIVATE).contains("gone.vcftag"));
		assertTrue(contactNames().isEmpty());
	}

	@Test
	public void aWebdavEntryIsReadAsAVcard() {
		// A 404 status for the content type marks that property as absent.
		Vcard card = vcard("/remote.php/carddav/addressbooks/ann/contacts/alice.vcf", 404);
		assertEquals("alice.vcf", card.getCardName());
		// The id is the card name without its ".vcf" ending.
		assertEquals("alice", card.getId());
		assertEquals("5e3a", card.geteTag());
		assertNull(card.getContentType());
		assertEquals("https://cloud.example/remote.php/carddav/addressbooks/ann/contacts/alice.vcf", card.getDownloadUrl());
		// isVcard holds even with no content type, so the content type is not required for an
		// entry to count as a card.
		assertTrue(card.isVcard());
		assertEquals("text/vcard", vcard("/remote.php/carddav/addressbooks/ann/contacts/a.vcf", 200).getContentType());

		assertFalse(vcard("/remote.php/carddav/addressbooks/ann/contacts/readme.txt", 200).isVcard());
		// The folder's own entry ends in '/', which gives an empty card name and fails isVcard;
		// this is the entry that depth 1 adds.
		Vcard folder = vcard("/remote.php/carddav/addressbooks/ann/contacts/", 200);
		assertEquals("", folder.getCardName());
		assertFalse(folder.isVcard());
	}
}
