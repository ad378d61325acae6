/*
 * Robolectric tests for sharing screens. They cover CopyToClipboardActivity, the ShareWith picker
 * for users or groups, and UnShare with a list of OCShare objects. pick opens ShareWith, submits a
 * query and waits for results. assertPicked checks the result the picker hands back. setUp only
 * starts the server helpers; tests that need an account pass it as an extra.
 */
package com.quadeto.android.ui.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.owncloud.android.lib.resources.shares.OCShare;
import com.quadeto.android.R;
import com.quadeto.android.stub.Host;
import com.quadeto.android.stub.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Copy to the clipboard, the share picker and unshare. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void copiesTextToTheClipboard() {
		// Only create runs: the activity copies the text, toasts and finishes during onCreate.
		Activity activity = Robolectric.buildActivity(CopyToClipboardActivity.class,
				new Intent().putExtra(Intent.EXTRA_TEXT, "https://cloud.example/s/abc")).create().get();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://cloud.example/s/abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.clipboard_text_copied), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/**
	 * shareType 0 searches users and 1 searches the account's groups, as the tests below use it;
	 * the adapter is set even when the search fails, so the wait always ends.
	 */
	private static ShareWith pick(int shareType, String query) throws Exception {
		ShareWith activity = Robolectric.buildActivity(ShareWith.class, new Intent()
				.putExtra("account", Host.ACCOUNT).putExtra("shareType", shareType)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.group_userlist);
		((SearchView) activity.findViewById(R.id.Search)).setQuery(query, true);
		Host.waitFor(() -> list.getAdapter() != null);
		// The progress dialog must be gone once results, or a failure, have arrived.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	/**
	 * Every outcome finishes with RESULT_OK; an empty "shareWith" means nothing was picked.
	 */
	private static void assertPicked(ShareWith activity, String name) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(name, shadowOf(activity).getResultIntent().getStringExtra("shareWith"));
	}

	@Test
	public void picksAUserOrAGroupAndReturnsItsName() throws Exception {
		ShareWith users = pick(0, "b");
		ListView found = (ListView) users.findViewById(R.id.group_userlist);
		// "b" matches bert and bob in that order, so position 1 is bob.
		assertEquals(Arrays.asList("bert", "bob"), Arrays.asList(found.getItemAtPosition(0), found.getItemAtPosition(1)));
		shadowOf(found).performItemClick(1);
		assertPicked(users, "bob");

		// "f" against groups lists two of the account's groups, and position 1 is "friends".
		ShareWith groups = pick(1, "f");
		ListView myGroups = (ListView) groups.findViewById(R.id.group_userlist);
		assertEquals(2, myGroups.getCount());
		shadowOf(myGroups).performItemClick(1);
		assertPicked(groups, "friends");
	}

	@Test
	public void backUpNoMatchOrServerDownPicksNothing() throws Exception {
		ShareWith none = pick(0, "zzz");
		assertEquals(0, ((ListView) none.findViewById(R.id.group_userlist)).getCount());
		// Back with nothing chosen still returns RESULT_OK, with an empty name.
		none.onBackPressed();
		assertPicked(none, "");

		ShareWith up = pick(1, "band");
		assertEquals(0, ((ListView) up.findViewById(R.id.group_userlist)).getCount());
		Screens.clickMenuItem(up, android.R.id.home);
		assertPicked(up, "");

		// With the server down, the picker toasts the failure and shows an empty list.
		StandInServer.stop();
		ShareWith down = pick(0, "b");
		assertEquals(down.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) down.findViewById(R.id.group_userlist)).getCount());
	}

	@Test
	public void unsharesAKnownShareAndKeepsAnUnknownOne() throws Exception {
		// Shares 11 and 12 exist on StandInServer and 99 does not, so its unshare fails.
		ArrayList<OCShare> shares = new ArrayList<OCShare>(Arrays.asList(
				new OCShare(11, "/Documents/notes.txt", "bob"), new OCShare(12, "/Documents/plan.txt", "carl"),
				new OCShare(99, "/Documents/gone.txt", "carl")));
		UnShare activity = Robolectric.buildActivity(UnShare.class, new Intent(RuntimeEnvironment.getApplication(),
				UnShare.class).putParcelableArrayListExtra("ocshare_list", shares)).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.list_sharedFileswithGroup);
		assertEquals(3, grid.getCount());
		// The second line of each row is the shared path.
		assertEquals("/Documents/notes.txt", ((TextView) grid.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

		// the second is chosen before the first one's answer is in
		Screens.longPress(grid, 0, activity.getString(R.string.unshare));
		// Both rows are chosen before the first answer arrives, so the screen must handle two
		// unshares in flight without mixing up the rows.
		Screens.longPress(grid, 1, activity.getString(R.string.unshare));
		Host.waitFor(() -> grid.getCount() == 1);
		assertEquals(activity.getString(R.string.unshare_success), ShadowToast.getTextOfLatestToast());
		assertFalse(StandInServer.hasShare("11") || StandInServer.hasShare("12"));
		// The remaining row's id is 99, because the adapter's item ids are share ids.
		assertEquals(99, grid.getItemIdAtPosition(0));

		Screens.longPress(grid, 0, activity.getString(R.string.unshare));
		// The server's failure for the unknown share is toasted, and the row stays in the grid.
		Host.waitFor(() -> "failure".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, grid.getCount());
	}
}
