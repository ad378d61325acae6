/*
 * Lists the groups administered by the current account and opens GroupUser for a tapped group. A
 * swipe refresh, or a first creation, starts GetGroupList, which queues a Volley POST to the group
 * endpoint. A response whose status is "success" carries a JSON array of group names in
 * "grouplist", which fills the list; otherwise the server's message is toasted, or the empty text
 * is shown. The list and account name survive recreation through the saved instance state.
 */
package com.quadeto.android.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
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
import com.quadeto.android.ui.dialog.CreateGroupDialog;
import com.quadeto.android.utils.DisplayUtils;
import com.quadeto.android.utils.Log_OC;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddToGroup extends SherlockFragmentActivity implements
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	/**
	 * Action values for the group endpoint; this class only sends ACTION_GROUPLIST.
	 */
	public static final String ACTION_SEARCH_GROUP = "search_group";
	public static final String ACTION_SEARCH_ADDUSER_TO_GROUP = "search_addtogroup";
	public static final String ACTION_SEARCH_USER = "search_user";
	public static final String ACTION_ADDUSER_TO_GROUP = "addtogroup";
	public static final String ACTION_GROUPLIST = "grouplist";
	public static final String ACTION_USERLIST = "userlist";
	public static final String ACTION_REMOVEUSER = "remove";
	private final String TAG = this.getClass().getName();

	private ListView groupList;
	/**
	 * Last group list shown; it may be null and is saved in the instance state.
	 */
	private String[] gList;
	private TextView emptyText;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Account name containing '@'; the part before the last '@' is sent as uid.
	 */
	private String username;
	private RequestQueue queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before the content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupslist);
		setSupportProgressBarIndeterminateVisibility(true);
		// Requires the launching intent to carry extras with an "account" value; getExtras returns
		// null otherwise.
		username = (String) getIntent().getExtras().get("account");
		Log.v(TAG, "" + username);
		ActionBar actionBar = getSherlock().getActionBar();
		actionBar.setIcon(DisplayUtils.getSeasonalIconId());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.Groups));
		Drawable background = getResources().getDrawable(R.drawable.bg_image);
		getSupportActionBar().setBackgroundDrawable(background);
		/* Refresh Layout */
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		findViews();
		// A fresh start fetches from the server; a recreated screen redraws the saved list without
		// a request.
		if (savedInstanceState == null) {
			onRefresh();
		} else {
			username = savedInstanceState.getString("account");
			gList = savedInstanceState.getStringArray("grouplist");
			updateListView(gList);

		}

	}

	private void findViews() {
		groupList = (ListView) findViewById(R.id.list_groups);
		emptyText = (TextView) findViewById(R.id.emptyText);
		groupList.setOnItemClickListener(this);
		// One request queue per activity instance; onDestroy stops it.
		queue = Volley.newRequestQueue(getApplicationContext());
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		boolean retval = false;
		switch (item.getItemId()) {

		case android.R.id.home:
			Intent intent = new Intent(getBaseContext(),
					FileDisplayActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Home closes this screen with a slide-out animation.
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			retval = true;
			break;

		default:
			Log_OC.w(TAG, "Unknown menu item triggered");
			retval = false;
			break;
		}
		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(R.menu.create_group, menu);
		// Adding a user is not offered from the group list.
		menu.findItem(R.id.action_add_user_to_group).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_create_group:
			CreateGroupDialog dialog = CreateGroupDialog
					.newInstance(username);
			dialog.show(getSupportFragmentManager(), "creategroupdialog");
			break;
		default:
			break;

		}
		// Consumes every item, including unrecognised ones.
		return true;

	}

	/**
	 * A null list shows the empty text and leaves the old adapter in place. A non-empty list hides
	 * the empty text and binds names into the groupname view. An empty array sets an empty adapter
	 * without changing the empty text. Every case stops both progress indicators.
	 */
	protected void updateListView(String[] list) {
		swipeLayout.setRefreshing(false);
		setSupportProgressBarIndeterminateVisibility(false);
		if (list == null) {
			emptyText.setVisibility(View.VISIBLE);
		} else if (list.length > 0) {
			emptyText.setVisibility(View.GONE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getApplicationContext(), R.layout.simple_grouplist,
					R.id.groupname, list);
			groupList.setAdapter(adapter);
		} else if (list.length == 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getApplicationContext(), R.layout.simple_grouplist, list);
			groupList.setAdapter(adapter);
		}

	}

	/**
	 * doInBackground only enqueues the request; Volley performs the network call on its own
	 * threads and delivers the listeners on the main thread.
	 */
	private class GetGroupList extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			swipeLayout.setRefreshing(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = "https://cloud.example/apps/groupHandling.php";
			// Each refresh creates a new task; all use the screen's request queue.
			StringRequest stringRequest = new StringRequest(
					Request.Method.POST, url, new Response.Listener<String>() {
						// Each request gets a fresh listener, so this stays null when the status
						// is not success or the JSON fails to parse.
						String[] list;

						@Override
						public void onResponse(String response) {
							Log.v(TAG, "response" + response);
							try {
								JSONObject reader = new JSONObject(response);
								// Status is compared case-insensitively, so "Success" also passes.
								if (reader.getString("status")
										.equalsIgnoreCase("success")) {
									// "grouplist" holds a JSON array encoded as a string, so it is
									// parsed a second time. For example, "[\"a\",\"b\"]" gives
									// list {"a","b"}.
									JSONArray groups = new JSONArray(
											reader.getString("grouplist"));
									list = new String[groups.length()];
									gList = new String[groups.length()];
									for (int ctr = 0; ctr < groups.length(); ctr++) {
										list[ctr] = groups.getString(ctr);
									}
								} else {
									Toast.makeText(getApplicationContext(),

									reader.getString("message"),
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Replaces gList in every outcome; a failed or unsuccessful response
							// sets it to null, which shows the empty text.
							gList = list;
							updateListView(gList);

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							// Network and HTTP errors are shown as an empty result.
							updateListView(null);

						}
					}) {

				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {

					HashMap<String, String> hmparams = new HashMap<String, String>();

					// For "user@host" this sends "user"; a name without '@' gives lastIndexOf -1
					// and substring throws.
					hmparams.put("uid",
							username.substring(0, username.lastIndexOf('@')));
					hmparams.put("action", ACTION_GROUPLIST);
					hmparams.put("group_admin",
							username.substring(0, username.lastIndexOf('@')));
					Log.v(TAG, "" + hmparams.toString());
					Log.v(TAG, "url" + url);
					return hmparams;
				}
			};
			queue.add(stringRequest);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

	}

	@Override
	public void onRefresh() {
		// An AsyncTask can run only once, so each refresh creates a new task.
		new GetGroupList().execute();
		Log.v(TAG, "refresh called");

	}

	@Override
	protected void onDestroy() {
		// Stopping the queue halts its dispatchers, so requests still pending are not delivered.
		queue.stop();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, ":onSaveInstanceState");
		// gList may be null here; a restore then passes null to updateListView and shows the empty
		// text.
		outState.putStringArray("grouplist", gList);
		outState.putString("account", username);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, GroupUser.class);
		intent.putExtra("account", username);
		// The group name is taken from the adapter item at the tapped position.
		intent.putExtra("groupname", groupList
				.getItemAtPosition(position).toString());
		startActivity(intent);
		
	}

}
