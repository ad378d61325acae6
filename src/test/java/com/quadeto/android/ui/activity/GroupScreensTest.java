/*
 * Robolectric tests for the group screens: AddToGroup lists the account's groups, GroupUser lists
 * a group's members, and AddUsertoGroup searches for users to add, all against StandInServer.
 * setUp starts the server helpers and signs in Host.ACCOUNT, so each screen has an account. The
 * helpers open screens as a user would and read list rows through the adapters. Waits use
 * Host.waitFor because every list arrives through asynchronous requests.
 */
package com.quadeto.android.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.quadeto.android.R;
import com.quadeto.android.stub.Host;
import com.quadeto.android.stub.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.signIn(Host.ACCOUNT);
	}

	/**
	 * Rows are read from the adapter by position, not from the laid-out children, so rows scrolled
	 * off screen still count.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(list.getItemAtPosition(i).toString());
		}
		return rows;
	}

	/**
	 * Counts live Volley dispatcher threads; comparing the count before and after a screen's life
	 * shows whether destroying the screen stopped its request queue.
	 */
	private static long volleyThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)).count();
	}

	/**
	 * Goes through the launcher's groups menu item and builds AddToGroup from the intent the
	 * launcher started, so the "account" extra is the one the launcher sets.
	 */
	private static ActivityController<AddToGroup> openGroups() {
		FileDisplayActivity launcher = Robolectric.setupActivity(FileDisplayActivity.class);
		Screens.clickMenuItem(launcher, R.id.action_groups);
		return Robolectric.buildActivity(AddToGroup.class, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	@Test
	public void listsMyGroupsKeepsThemOnRotationAndOpensOne() throws Exception {
		// The baseline is taken before the group screen starts its own queue.
		long threads = volleyThreads();
		ActivityController<AddToGroup> controller = openGroups();
		ListView list = (ListView) controller.get().findViewById(R.id.list_groups);
		// The adapter is set only when the group list arrives from the server.
		Host.waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("family", "friends"), rows(list));

		// recreate mimics a rotation; the restored list is checked without waiting, so the groups
		// must come back from saved state rather than a new request.
		controller.recreate();
		ListView restored = (ListView) controller.get().findViewById(R.id.list_groups);
		assertEquals(Arrays.asList("family", "friends"), rows(restored));

		// Position 1 is "friends", which becomes the "groupname" extra of the started GroupUser
		// screen.
		shadowOf(restored).performItemClick(1);
		Intent opened = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(GroupUser.class.getName(), opened.getComponent().getClassName());
		assertEquals("friends", opened.getStringExtra("groupname"));
		assertEquals(Host.ACCOUNT, opened.getStringExtra("account"));

		Screens.clickMenuItem(controller.get(), android.R.id.home);
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		// After destroy, the dispatcher threads must wind down to the baseline, or this wait
		// fails.
		Host.waitFor(() -> volleyThreads() == threads);
	}

	@Test
	public void anErrorAnswerShowsTheEmptyText() throws Exception {
		// The user part "nobody" is unknown to the server, which answers with an error message;
		// the screen toasts that message and shows its empty text.
		AddToGroup activity = Robolectric.buildActivity(AddToGroup.class,
				new Intent().putExtra("account", "nobody@cloud.example")).setup().get();
		TextView empty = (TextView) activity.findViewById(R.id.emptyText);
		Host.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("User nobody does not exist", ShadowToast.getTextOfLatestToast());
	}

	private static void createGroup(AddToGroup activity, String name, String toast) throws Exception {
		Screens.clickMenuItem(activity, R.id.action_create_group);
		// Idling the main looper runs the pending fragment transaction, so the dialog exists
		// before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Screens.find(Screens.dialogView(dialog), EditText.class).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Each call waits for its own expected toast, so consecutive calls do not see each other's
		// messages.
		Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void createsAGroupThatARefreshLists() throws Exception {
		AddToGroup activity = openGroups().get();
		ListView list = (ListView) activity.findViewById(R.id.list_groups);
		Host.waitFor(() -> list.getAdapter() != null);

		createGroup(activity, "choir", "Group choir created");
		// A manual refresh fetches the list again; the new group sorts first.
		activity.onRefresh();
		Host.waitFor(() -> list.getCount() == 3);
		assertEquals(Arrays.asList("choir", "family", "friends"), rows(list));

		createGroup(activity, "family", "Group family already exists");
		// Duplicate and empty names are refused by the server, and each refusal arrives as a toast
		// message.
		createGroup(activity, "", "The group needs a name");
		assertFalse(StandInServer.hasGroup(""));
	}

	@Test
	public void listsRemovesAndAddsMembers() throws Exception {
		ActivityController<GroupUser> controller = Robolectric.buildActivity(GroupUser.class,
				new Intent()
				.putExtra("account", Host.ACCOUNT).putExtra("groupname", "friends")).setup();
		GroupUser members = controller.get();
		ListView list = (ListView) members.findViewById(R.id.group_userlist);
		Host.waitFor(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("bob", "carl"), rows(list));
		// Child 0 is the first laid-out row; its second line holds the member's e-mail.
		TextView email = (TextView) list.getChildAt(0).findViewById(android.R.id.text2);
		assertEquals("bob@mail.example", email.getText().toString());

		// Removing a member updates both the list and the server, as the next checks show.
		Screens.longPress(list, 0, members.getString(R.string.remove_user));
		Host.waitFor(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("carl"), rows(list));
		assertEquals("bob removed from friends", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("carl"), new ArrayList<String>(StandInServer.members("friends")));

		Screens.clickMenuItem(members, R.id.action_add_user_to_group);
		Intent add = shadowOf(members).getNextStartedActivity();
		AddUsertoGroup search = Robolectric.buildActivity(AddUsertoGroup.class, add).setup().get();
		ListView found = (ListView) search.findViewById(R.id.group_userlist);
		((SearchView) search.findViewById(R.id.Search)).setQuery("b", true);
		Host.waitFor(() -> found.getAdapter() != null);
		assertEquals(Arrays.asList("bert", "bob"), rows(found));
		// Child 1 is bob's row, which shows his e-mail, as rows with an e-mail do.
		TextView foundEmail = (TextView) found.getChildAt(1).findViewById(android.R.id.text2);
		assertEquals("bob@mail.example", foundEmail.getText().toString());

		Screens.longPress(found, 0, search.getString(R.string.add_user));
		Host.waitFor(() -> "bert added to friends".equals(ShadowToast.getTextOfLatestToast()));
		// Pausing and resuming the member screen makes it reload, so the member added from the
		// search screen appears.
		controller.pause().resume();
		Host.waitFor(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("bert", "carl"), rows(list));
	}

	@Test
	public void whenTheServerIsDownTheMemberScreensSaySoAndStopWaiting() throws Exception {
		// The server is stopped before either screen opens, so every request fails.
		StandInServer.stop();
		Intent friends = new Intent().putExtra("account", Host.ACCOUNT).putExtra("groupname", "friends");
		GroupUser members = Robolectric.buildActivity(GroupUser.class, friends).setup().get();
		String failed = members.getString(R.string.request_failed);
		Host.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The failed load must also clear the pull-to-refresh indicator, not only toast.
		assertFalse(((SwipeRefreshLayout) members.findViewById(R.id.swipe_container)).isRefreshing());

		AddUsertoGroup search = Robolectric.buildActivity(AddUsertoGroup.class, friends).setup().get();
		((SearchView) search.findViewById(R.id.Search)).setQuery("b", true);
		// The second toast comes from the search screen's failed request, and its progress dialog
		// must be dismissed too.
		Host.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
