/*
 * Shows the members of a group to its admin, lets the admin remove them and links to
 * AddUsertoGroup. Each onResume triggers onRefresh, which runs UsersonGroup. That task enqueues a
 * Volley "user list" request whose callback rebuilds the users and emails lists and hands them to
 * updateView. A context-menu choice sets animationType to remove and posts a removal request. On
 * success the matching row slides out, and onAnimationEnd then deletes that index from the
 * adapter's lists. animationType and toBeRemovePosition carry state from the request callback to
 * the animation callback.
 */
package com.quadeto.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quadeto.android.R;
import com.quadeto.android.ui.adapter.UsersListAdapter;
import com.quadeto.android.utils.DisplayUtils;
import com.quadeto.android.utils.Log_OC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupUser extends SherlockActivity implements
		SwipeRefreshLayout.OnRefreshListener, Animation.AnimationListener {
	private static final String URL_GROUP_HANDLING = "https://groups.example/apps/groupHandling.php";
	/**
	 * This field is static, so it is shared by every instance; each onCreate overwrites it with
	 * its own intent extra.
	 */
	public static String accountName;
	private String groupName;
	private final String TAG = getClass().getName();
	private ListView listview;
	private Context context;
	private SwipeRefreshLayout swipeLayout;
	RequestQueue queue;
	ArrayList<String> users = new ArrayList<String>();
	ArrayList<String> emails = new ArrayList<String>();
	UsersListAdapter adapter;
	/**
	 * Read by onAnimationEnd to decide whether the finished animation means deleting a row or only
	 * refreshing the list.
	 */
	private int animationType;
	private final int ANIMATION_ADD = 1, ANIMATION_REMOVE = 0;
	Animation removeViewAnim, addViewAnim;
	/**
	 * Set only in the removal success callback, just before the slide-out starts or onAnimationEnd
	 * is called directly.
	 */
	private int toBeRemovePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// long overload so the Sherlock implementation handles the feature
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_userlist);
		// The title-bar spinner stays on until updateView or the error callback turns it off.
		setSupportProgressBarIndeterminateVisibility(true);
		context = this;
		findViews();
		ActionBar actionBar = getSherlock().getActionBar();
		actionBar.setIcon(DisplayUtils.getSeasonalIconId());
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable bg = getResources().getDrawable(R.drawable.bg_image);
		getSupportActionBar().setBackgroundDrawable(bg);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		accountName = getIntent().getExtras().getString("account");
		groupName = getIntent().getExtras().getString("groupname");
		actionBar.setTitle(getString(R.string.Usersin) + " " + groupName);
		Log.v(TAG, ":" + accountName + groupName);
		// Saved values replace the extras read above, and the saved lists are shown at once;
		// onResume then reloads from the server anyway.
		if (savedInstanceState != null) {
			accountName = savedInstanceState.getString("account");
			groupName = savedInstanceState.getString("groupname");
			updateView(savedInstanceState.getStringArrayList("users"),
					savedInstanceState.getStringArrayList("emails"));
		}

	}

	/**
	 * Reloads the member list every time the screen returns, including after coming back from
	 * AddUsertoGroup.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		onRefresh();
	}

	private void findViews() {
		listview = (ListView) findViewById(R.id.group_userlist);
		registerForContextMenu(listview);
		listview.setOnCreateContextMenuListener(this);
		queue = Volley.newRequestQueue(getApplicationContext());
		removeViewAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out);
		removeViewAnim.setAnimationListener(this);
		addViewAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
		addViewAnim.setAnimationListener(this);
	}

	public void updateView(ArrayList<String> users, ArrayList<String> emails) {
		this.emails = emails;
		this.users = users;
		// Swipe was disabled by onRefresh while the request ran and is enabled again here, once
		// results have arrived.
		swipeLayout.setEnabled(true);
		swipeLayout.setRefreshing(false);
		setSupportProgressBarIndeterminateVisibility(false);
		if (listview.getAdapter() == null) {
			Log.v(TAG, "adapter null");
			adapter = new UsersListAdapter(context, users, emails, accountName,
					1);
			listview.setAdapter(adapter);
		} else {
			// These assignments make the adapter share list objects with the activity, so removals
			// in onAnimationEnd also shrink the lists saved in onSaveInstanceState.
			adapter.emails = this.emails;
			adapter.users = this.users;
			animationType = ANIMATION_ADD;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		queue.stop();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("account", accountName);
		outState.putString("groupname", groupName);
		outState.putStringArrayList("users", users);
		outState.putStringArrayList("emails", emails);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(R.menu.create_group, menu);
		menu.findItem(R.id.action_create_group).setVisible(false);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.group_actions_menu, menu);
		android.view.MenuItem addUserToGroup = menu
				.findItem(R.id.action_add_user_to_group);
		addUserToGroup.setVisible(false);

	}

	@Override
	public void onRefresh() {
		// Swipe is disabled while the request is out, so a second pull cannot start an overlapping
		// load; updateView or the error callback enables it again.
		new UsersonGroup().execute();
		swipeLayout.setEnabled(false);
		swipeLayout.setRefreshing(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId,
			com.actionbarsherlock.view.MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Starts the add screen with the same two extras this activity read in onCreate.
		case R.id.action_add_user_to_group:
			Log.v(TAG, ":action add user to group");
			Intent in = new Intent(GroupUser.this, AddUsertoGroup.class);
			in.putExtra("account", accountName);
			in.putExtra("groupname", groupName);
			startActivity(in);
			break;
		default:
			Log_OC.w(TAG, "Unknown menu item triggered");
			return false;

		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		// Must be set before the request goes out, because the success callback relies on
		// onAnimationEnd taking the remove branch.
		animationType = ANIMATION_REMOVE;
		removeUserFromGroup(position);
		return true;
	}

	/**
	 * The adapter lists change only after the server reports success and the row animation ends; a
	 * failure only shows a toast.
	 */
	private void removeUserFromGroup(final int position) {
		StringRequest strReq = new StringRequest(Request.Method.POST,
				URL_GROUP_HANDLING,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							System.out.println(response);
							JSONObject json = new JSONObject(response);
							if (json.getString("status").equalsIgnoreCase("success")) {
								toBeRemovePosition = position;
								// child views are indexed from the first visible row
								View row = listview.getChildAt(position - listview.getFirstVisiblePosition());
								if (row != null) {
									row.startAnimation(removeViewAnim);
								} else {
									// If the row is scrolled off screen, no view can animate, so
									// the end callback is called directly and the entry is still
									// removed.
									onAnimationEnd(removeViewAnim);
								}
							}
							Toast.makeText(getApplicationContext(),
									json.getString("message"),
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), R.string.request_failed,
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hmparams = new HashMap<String, String>();
				// The uid is taken from the adapter's list when Volley builds the body, not when
				// the menu item is chosen.
				hmparams.put("uid", adapter.users.get(position));
				hmparams.put("gid", groupName);
				hmparams.put("group_admin",
						accountName.substring(0, accountName.lastIndexOf('@')));
				hmparams.put("action", AddToGroup.ACTION_REMOVEUSER);
				Log.v(TAG, "" + hmparams.toString());
				return hmparams;
			}

		};
		queue.add(strReq);

	}

	/**
	 * Resets the lists on the main thread, then only enqueues the request; parsing and updateView
	 * run later in the Volley callbacks.
	 */
	class UsersonGroup extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			users = new ArrayList<String>();
			emails = new ArrayList<String>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			StringRequest strReq = new StringRequest(Request.Method.POST,
					URL_GROUP_HANDLING,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							System.out.println(response);
							if (response != null) {
								try {
									JSONObject jObj = new JSONObject(response);
									// Unlike the search reply, no status is checked: a missing
									// "userlist" throws, the lists stay as filled so far, and
									// updateView still runs.
									JSONObject userlist = new JSONObject(
											jObj.getString("userlist"));
									Iterator<String> itr = userlist.keys();
									while (itr.hasNext()) {
										String key = itr.next();
										users.add(key);
										emails.add(userlist.getString(key));
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							updateView(users, emails);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							// The error path restores the same UI state as updateView but keeps
							// the previous list on screen.
							swipeLayout.setEnabled(true);
							swipeLayout.setRefreshing(false);
							setSupportProgressBarIndeterminateVisibility(false);
							Toast.makeText(getApplicationContext(), R.string.request_failed,
									Toast.LENGTH_SHORT).show();
						}

					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> hmparams = new HashMap<String, String>();
					// Both uid and group_admin are the account name cut at its last '@', so the
					// account must contain '@'.
					hmparams.put("uid", accountName.substring(0,
							accountName.lastIndexOf('@')));
					hmparams.put("gid", groupName);
					hmparams.put("action", AddToGroup.ACTION_USERLIST);
					hmparams.put("group_admin", accountName.substring(0,
							accountName.lastIndexOf('@')));
					Log.v(TAG, "" + hmparams.toString());
					Log.v(TAG, "\n" + URL_GROUP_HANDLING);
					return hmparams;
				}

			};
			queue.add(strReq);

			return null;
		}

	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		switch (animationType) {
		case ANIMATION_REMOVE:
			// The item is removed at the same index from both parallel lists, so each user id
			// stays paired with its address.
			adapter.users.remove(toBeRemovePosition);
			adapter.emails.remove(toBeRemovePosition);
			adapter.notifyDataSetChanged();
			break;

		// The add case only refreshes the list; updateView sets this type before notifying the
		// adapter.
		case ANIMATION_ADD:
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}
