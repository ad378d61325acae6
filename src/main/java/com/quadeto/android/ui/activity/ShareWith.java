/*
 * Lets the user search the server for users or groups and returns the chosen entry to the calling
 * activity. The starting intent supplies an account and a share type (0 searches users, 1 searches
 * groups). Submitting the search view runs SearchUsers, whose queued Volley POST fills the users
 * and emails lists and then calls updateView to refresh the list adapter. Tapping a row finishes
 * with that row's item in the "shareWith" extra, while back or home finishes with an empty one; a
 * context-menu choice on a row instead posts an add-to-group request for that user. The lists and
 * share type are saved across recreation and redrawn from the saved state in onCreate.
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareWith extends SherlockFragmentActivity implements SwipeRefreshLayout.OnRefreshListener,SearchView.OnQueryTextListener, AdapterView.OnItemClickListener{

	private String accountName;
	private Context context;
	private ListView listview;
	RequestQueue queue;
	private View searchPlateView;
	private SearchView searchView;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * 0 selects user search and 1 selects group search, which also changes the query hint; the
	 * value comes from the intent and can be replaced by saved state.
	 */
	private int shareType;
	private IndeterminateProgressDialog dialog;
	private String groupName;
	private final String TAG = getClass().getName();
	/**
	 * users and emails are parallel lists: index i of each describes the same row, and search
	 * results add an empty email for every user.
	 */
	ArrayList<String> users = new ArrayList<String>();
	ArrayList<String> emails = new ArrayList<String>();
	private final String WAIT_DIALOG_TAG = "WAIT_DIALOG";
	UsersListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.group_userlist);
		findViews();
		context=this;
		
		ActionBar actionBar=getSherlock().getActionBar();
		actionBar.setIcon(DisplayUtils.getSeasonalIconId());
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable bg = getResources().getDrawable(R.drawable.bg_image);
		getSupportActionBar().setBackgroundDrawable(bg);
		swipeLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setEnabled(false);
		// The starting intent must carry extras, because getExtras() returns null for an intent
		// without any and this line would then throw.
		shareType = getIntent().getExtras().getInt("shareType");
		accountName=getIntent().getExtras().getString("account");
		if (shareType==1){
			searchView.setQueryHint("Group Name");
			
		}
		Log.v(TAG,":"+ accountName+groupName);
		// Saved values override the ones read from the intent, and the saved rows are redrawn;
		// updateView dismisses the wait dialog, so it is shown first here.
		if(savedInstanceState != null) {
			accountName = savedInstanceState.getString("account");

			shareType = savedInstanceState.getInt("shareType");
			dialog.show(getSupportFragmentManager(), WAIT_DIALOG_TAG);
			updateView(savedInstanceState.getStringArrayList("users"),savedInstanceState.getStringArrayList("emails"));
		}
	}
	private void findViews() {
		listview = (ListView) findViewById(R.id.group_userlist);
		registerForContextMenu(listview);
		listview.setOnCreateContextMenuListener(this);
		// The queue lives as long as the activity and is stopped in onDestroy.
		queue=Volley.newRequestQueue(getApplicationContext());
		searchView = (SearchView) findViewById(R.id.Search);
		searchView.setVisibility(View.VISIBLE);
		searchView.setOnQueryTextListener(this);
		searchView.setIconified(false);
		listview.setOnItemClickListener(this);
		dialog = IndeterminateProgressDialog.newInstance(R.string.PleaseWait,true);
		// The plate is looked up by the framework's resource name; if the platform has no such id
		// the lookup finds no view and the styling is skipped.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		searchPlateView = searchView.findViewById(searchPlateId);
		if (searchPlateView!=null) {
			searchPlateView.setBackgroundColor(Color.WHITE);
			// The plate takes the search view's own width and height from its layout params.
			LinearLayout.LayoutParams searchViewLL = new LinearLayout.LayoutParams(searchView.getLayoutParams().width,
					searchView.getLayoutParams().height);
			searchPlateView.setLayoutParams(searchViewLL);
		}
		
	}

	/**
	 * Ends both progress indicators and stores the lists. The first call creates the adapter (mode
	 * 0) and later calls hand the new lists to the existing adapter and notify it, so the adapter
	 * keeps showing the same list objects as the fields.
	 */
	public void updateView(ArrayList<String> users,ArrayList<String> emails) {		
		swipeLayout.setRefreshing(false);
		dialog.dismiss();
		this.emails = emails;
		this.users = users;
		if(listview.getAdapter() == null) {
			Log.v(TAG, "adapter null");
			adapter = new UsersListAdapter(context, users, emails,accountName,0);
			listview.setAdapter(adapter);
		} else {
			adapter.emails = this.emails;
			adapter.users= this.users;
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
		
		outState.putStringArrayList("users", users);
		outState.putStringArrayList("emails", emails);
		outState.putInt("shareType", shareType);

		outState.putString("account", accountName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSherlock().getMenuInflater().inflate(R.menu.create_group, menu);
		MenuItem createGroup = menu.findItem(R.id.action_create_group);
		MenuItem addUsertoGroup = menu.findItem(R.id.action_add_user_to_group);
		// Both group actions from the shared menu resource are hidden on this screen.
		createGroup.setVisible(false);
		addUsertoGroup.setVisible(false);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onRefresh() {
		// Swipe refresh is disabled in onCreate, so this only clears the indicator.
		swipeLayout.setRefreshing(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item is reported as handled here; home and the group action are dispatched in
		// onMenuItemSelected.
		switch (item.getItemId()) {
		

		}
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case R.id.action_add_user_to_group:{
			Log.v(TAG, ":action add user to group");
			Intent intent= new Intent(this,AddUsertoGroup.class);
			intent.putExtra("account", accountName);
			intent.putExtra("group",groupName);
			startActivity(intent);
		}
		break;
		// Home returns RESULT_OK with an empty "shareWith", the same result as the back button.
		case android.R.id.home:
			Intent returnIntent = new Intent();
			returnIntent.putExtra("shareWith","");
			setResult(RESULT_OK,returnIntent);     
			finish();
			break;
		// Unknown items are reported as not handled.
		default:
			Log_OC.w(TAG, "Unknown menu item triggered");
			return false;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The menu info gives the position of the long-pressed row in the list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		this.addUserToGroup(position);
		return true;
	}
	/**
	 * Posts an add-user-to-group request for the row's user; the response JSON's "message" is
	 * shown as a toast, a parse failure is only printed, and a network error shows request_failed.
	 */
	private void addUserToGroup(final int position) {
		StringRequest stringRequest=new StringRequest(Request.Method.POST, "https://files.example/apps/groupHandling.php",
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try{
					System.out.println(response);
					JSONObject obj=new JSONObject(response);
					Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getApplicationContext(), R.string.request_failed, Toast.LENGTH_SHORT).show();
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				HashMap<String,String> hmparams=new HashMap<String, String>();
				// getParams runs when Volley builds the request body, so position indexes the adapter's
				// user list as it is at that moment, not when the menu was used.
				hmparams.put("uid", adapter.users.get(position));
				hmparams.put("gid", groupName);
				// The admin is the account name up to its last '@', e.g. "user@host" gives "user";
				// a name without '@' makes lastIndexOf return -1 and substring throw.
				hmparams.put("group_admin", accountName.substring(0, accountName.lastIndexOf('@')));
				hmparams.put("action", AddToGroup.ACTION_ADDUSER_TO_GROUP);
				Log.v(TAG,""+hmparams.toString());
				return hmparams;
			}
		};
		queue.add(stringRequest);
	}
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Each submit starts a new task; returning false leaves the search view's default handling
		// in place.
		new SearchUsers(query).execute();
		return false;		
	}

	/**
	 * onPreExecute swaps in fresh empty lists and shows the wait dialog; doInBackground only
	 * queues the Volley request and returns at once, so results arrive later in the listener on
	 * the main thread, which fills those lists and calls updateView.
	 */
	class SearchUsers extends AsyncTask<Void, Void, Void> {
		private String searchQuery;

		public SearchUsers(String query) {
			searchQuery = query;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			users= new ArrayList<String>();
			emails= new ArrayList<String>();
			// show can throw IllegalStateException once the activity state is saved; it is ignored
			// and the search goes on without the dialog.
			try {
				dialog.show(getSupportFragmentManager(), WAIT_DIALOG_TAG);
			} catch (IllegalStateException e) {
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Void... params) {
			StringRequest stringRequest=new StringRequest(Request.Method.POST, "https://files.example/apps/groupHandling.php",
					new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					System.out.println(response);
					if(response != null){
						try{
							JSONObject user=new JSONObject(response);
							// "success" is compared ignoring case; "searchlist" holds a JSON array
							// encoded as a string, and each entry is stringified into users with
							// an empty email alongside.
							if(user.getString("status").equalsIgnoreCase("success")){
								JSONArray userlist = new JSONArray(user.getString("searchlist"));
								for(int i=0; i<userlist.length();i++){
									users.add(userlist.get(i).toString());
									emails.add("");
								}
							}else{
								String msg = user.getString("message");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							}

						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Runs after success, a server message or a parse error alike, so the dialog
					// is always dismissed and the list shows whatever rows were added.
					updateView(users,emails);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
					updateView(users,emails);
				}
			}){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					HashMap<String,String> hmparams=new HashMap<String,String>();
					hmparams.put("search", searchQuery);
					// Type 0 sends the user-search action and type 1 the group-search action plus
					// group_admin; any other type sends only the search text.
					if(shareType == 0)
						hmparams.put("action", AddToGroup.ACTION_SEARCH_USER);
					if(shareType == 1){
						hmparams.put("action", AddToGroup.ACTION_SEARCH_GROUP);
						hmparams.put("group_admin", accountName.substring(0, accountName.lastIndexOf('@')));
					}
					Log.v(TAG,""+hmparams.toString());
					Log.v(TAG,"\n"+"https://files.example/apps/groupHandling.php");
					return hmparams;
				}
			};
			queue.add(stringRequest);
			return null;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Intent returnIntent = new Intent();
		Log.v(TAG, "position is :"+String.valueOf(position));
		// The returned value is the string form of the adapter's item at the tapped position.
		returnIntent.putExtra("shareWith",adapter.getItem(position).toString());
		setResult(RESULT_OK,returnIntent);     
		finish();
		
	}
	@Override

	public void onBackPressed() {  
		Intent returnIntent = new Intent();
		returnIntent.putExtra("shareWith","");
		setResult(RESULT_OK,returnIntent);     
		finish();
	}
}
