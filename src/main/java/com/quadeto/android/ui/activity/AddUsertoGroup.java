/*
 * Lets a group admin search for users and add one to a group through a single group-handling
 * endpoint. Submitting a search runs SearchUsers, which clears the users and emails lists and
 * shows the wait dialog. It then enqueues a Volley POST whose callback fills both lists and passes
 * them to updateView. Choosing any context-menu entry on a result row calls addUserToGroup for
 * that row's position. The requests, the adapter and the search callbacks share the users and
 * emails lists, which are saved and restored across recreation.
 */
package com.quadeto.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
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
import com.quadeto.android.ui.dialog.IndeterminateProgressDialog;
import com.quadeto.android.utils.DisplayUtils;
import com.quadeto.android.utils.Log_OC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUsertoGroup extends SherlockFragmentActivity implements
		SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {
	/**
	 * Every request goes to this one endpoint; the "action" form field chooses the operation on
	 * the server.
	 */
	private static final String URL_GROUP_HANDLING = "https://groups.example/apps/groupHandling.php";
	private String groupName;
	private String accountName;
	private final String TAG = getClass().getName();
	private ListView listview;
	private Context context;
	private SwipeRefreshLayout swipeLayout;
	RequestQueue queue;
	/**
	 * Parallel lists: the user id at index i pairs with the address at index i of emails, and the
	 * adapter receives both.
	 */
	ArrayList<String> users = new ArrayList<String>();
	ArrayList<String> emails = new ArrayList<String>();
	UsersListAdapter adapter;

	private SearchView searchView;
	private View searchPlateView;
	private IndeterminateProgressDialog dialog;
	private final String WAIT_DIALOG_TAG = "WAIT_DIALOG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_userlist);
		findViews();
		context = this;
		ActionBar actionBar = getSherlock().getActionBar();
		actionBar.setIcon(DisplayUtils.getSeasonalIconId());
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable bg = getResources().getDrawable(R.drawable.bg_image);
		getSupportActionBar().setBackgroundDrawable(bg);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		// Pull-to-refresh stays off here, and onRefresh only clears the spinner; results change
		// only when a search is submitted.
		swipeLayout.setEnabled(false);
		// Both extras are read with no null check, so a starting intent without extras fails here;
		// accountName must also contain '@' for the request builders below.
		accountName = getIntent().getExtras().getString("account");
		groupName = getIntent().getExtras().getString("groupname");
		Log.v(TAG, ":" + accountName + groupName);
		// On recreation the saved lists are shown again; updateView dismisses the dialog shown
		// just before it.
		if (savedInstanceState != null) {
			dialog.show(getSupportFragmentManager(), WAIT_DIALOG_TAG);
			updateView(savedInstanceState.getStringArrayList("users"),
					savedInstanceState.getStringArrayList("emails"));
		}
	}
	/**
	 * Called from onCreate after setContentView, because every lookup here needs the inflated
	 * layout; it also creates the request queue and the one wait dialog that every search reuses.
	 */
	@SuppressWarnings("deprecation")
	private void findViews() {
		listview = (ListView) findViewById(R.id.group_userlist);
		registerForContextMenu(listview);
		listview.setOnCreateContextMenuListener(this);
		queue = Volley.newRequestQueue(getApplicationContext());
		searchView = (SearchView) findViewById(R.id.Search);
		searchView.setVisibility(View.VISIBLE);
		searchView.setOnQueryTextListener(this);
		searchView.setIconified(false);
		dialog = IndeterminateProgressDialog.newInstance(R.string.PleaseWait,
				true);

		// The platform's inner search plate is looked up by resource name; if the SearchView has
		// no such child, the lookup returns null and the styling is skipped.
		int searchPlateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		searchPlateView = searchView.findViewById(searchPlateId);
		if (searchPlateView != null) {
			searchPlateView.setBackgroundColor(Color.WHITE);
			searchPlateView
					.setLayoutParams(new LinearLayout.LayoutParams(searchView
							.getLayoutParams().width, searchView
							.getLayoutParams().height));
		}
	}

	/**
	 * Runs on the main thread, from a Volley callback or from onCreate, and always ends the
	 * loading state before showing the lists.
	 */
	public void updateView(ArrayList<String> users, ArrayList<String> emails) {
		swipeLayout.setRefreshing(false);
		dialog.dismiss();

		this.emails = emails;
		this.users = users;
		// The first call builds the adapter; later calls hand the same list objects to it, so the
		// adapter and the activity then share one pair of lists.
		if (listview.getAdapter() == null) {
			Log.v(TAG, "adapter null");
			adapter = new UsersListAdapter(context, users, emails, accountName,
					2);
			listview.setAdapter(adapter);
		} else {
			adapter.emails = this.emails;
			adapter.users = this.users;
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	protected void onDestroy() {
		// Stops the Volley dispatchers so that queued requests are no longer processed once the
		// activity is destroyed.
		queue.stop();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("users", users);
		outState.putStringArrayList("emails", emails);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the shared create_group menu but hides both of its actions, so only the home button
		// remains.
		getSherlock().getMenuInflater().inflate(R.menu.create_group, menu);
		MenuItem createGroup = menu.findItem(R.id.action_create_group);
		MenuItem addUsertoGroup = menu.findItem(R.id.action_add_user_to_group);
		createGroup.setVisible(false);
		addUsertoGroup.setVisible(false);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the remove entry is hidden, so whatever entry the user picks leads to
		// onContextItemSelected and an add request.
		getMenuInflater().inflate(R.menu.group_actions_menu, menu);
		android.view.MenuItem removeUserFromGroup = menu
				.findItem(R.id.action_remove_user_from_group);
		removeUserFromGroup.setVisible(false);

	}

	@Override
	public void onRefresh() {
		swipeLayout.setRefreshing(false);

	}

	/**
	 * Consumes every item and does nothing with it; the home and add actions are handled in
	 * onMenuItemSelected.
	 */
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
		case R.id.action_add_user_to_group:
			Log.v(TAG, ":action add user to group");
			Intent in = new Intent(AddUsertoGroup.this, AddUsertoGroup.class);
			in.putExtra("account", accountName);
			in.putExtra("group", groupName);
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
		// The menu was registered on the ListView, so the menu info carries the adapter position
		// of the long-pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		addUserToGroup(position);
		return true;
	}

	/**
	 * Fire-and-forget POST: the list is not changed afterwards, and only a toast reports the
	 * server's message or a failure.
	 */
	private void addUserToGroup(final int position) {
		StringRequest strReq = new StringRequest(Request.Method.POST,
				URL_GROUP_HANDLING,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							System.out.println(response);
							JSONObject json = new JSONObject(response);
							// Any response without a "message" field throws JSONException, which
							// is only printed, so no toast appears.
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
				// The uid is read from the adapter's list when Volley builds the body, not when
				// the row is pressed.
				hmparams.put("uid", adapter.users.get(position));
				hmparams.put("gid", groupName);
				// The admin id is the account name cut at its last '@', for example "name@host"
				// gives "name"; with no '@', substring(0, -1) throws.
				hmparams.put("group_admin",
						accountName.substring(0, accountName.lastIndexOf('@')));
				hmparams.put("action", AddToGroup.ACTION_ADDUSER_TO_GROUP);
				Log.v(TAG, "" + hmparams.toString());
				return hmparams;
			}

		};
		queue.add(strReq);

	}


	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Each submit starts a new SearchUsers task; returning false leaves the SearchView's
		// default submit handling in place.
		new SearchUsers(query).execute();
		return false;
	}

	/**
	 * Only the main-thread onPreExecute does real work; doInBackground just enqueues a Volley
	 * request, whose callbacks later run on the main thread.
	 */
	class SearchUsers extends AsyncTask<Void, Void, Void> {
		private String searchQuery;

		public SearchUsers(String query) {
			searchQuery = query;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Fresh lists are created instead of clearing the old ones, so the adapter keeps its
			// current list until updateView swaps it in.
			users = new ArrayList<String>();
			emails = new ArrayList<String>();
			dialog.show(getSupportFragmentManager(), WAIT_DIALOG_TAG);
		}

		@Override
		protected Void doInBackground(Void... params) {
			StringRequest strReq = new StringRequest(Request.Method.POST,
					URL_GROUP_HANDLING, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							System.out.println(response);
							if (response != null) {
								try {
									JSONObject jObj = new JSONObject(response);
									// The status is compared case-insensitively; any other status
									// shows the server's "message" as a toast and leaves the lists
									// empty.
									if (jObj.getString("status")
											.equalsIgnoreCase("success")) {
										// The "searchlist" value is itself a JSON object, read as
										// a string, that maps each user id to its address; the
										// order of keys from JSONObject is not defined.
										JSONObject userlist = new JSONObject(
												jObj.getString("searchlist"));
										Iterator<String> itr = userlist.keys();
										while (itr.hasNext()) {
											String key = itr.next();
											users.add(key);
											emails.add(userlist.getString(key));
										}

									} else {
										String msg = jObj.getString("message");
										Toast.makeText(context, msg,
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							// Called on every parsed or unparsed reply, so the dialog is dismissed
							// even when the list stays empty.
							updateView(users,emails);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(context, R.string.request_failed,
									Toast.LENGTH_SHORT).show();
							updateView(users, emails);
						}

					}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> hmparams = new HashMap<String, String>();
					hmparams.put("search", searchQuery);
					hmparams.put("gid", groupName);
					hmparams.put("action", AddToGroup.ACTION_SEARCH_ADDUSER_TO_GROUP);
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

}
