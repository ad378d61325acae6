/*
 * Shows the shares passed in the intent's "ocshare_list" in a grid and removes a share on the
 * server when its context-menu item is chosen. The unShare task sends a DELETE for the share's id
 * through the client held by ShareFileListFragment and parses a 200 response with ShareXMLParser.
 * Back on the main thread, it drops the share from the adapter's list on success and toasts the
 * outcome. setconfiguration picks one or three columns and runs after the adapter is set and on
 * every configuration change.
 */
package com.quadeto.android.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.quadeto.android.R;
import com.quadeto.android.ui.adapter.UnShareListAdapter;
import com.quadeto.android.ui.fragment.ShareFileListFragment;
import com.owncloud.android.lib.resources.shares.OCShare;
import com.owncloud.android.lib.resources.shares.ShareXMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.xmlpull.v1.XmlPullParserException;

public class UnShare extends SherlockFragmentActivity {

	private GridView groups;
	private UnShareListAdapter adapter;
	private Context context;
	private ArrayList<OCShare> list = new ArrayList<OCShare>();
	private Bundle savedState;
	private GridView users;
	private final String TAG = getClass().getName();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unshare);
		context = getApplicationContext();
		// The list is always read from the intent, including when the activity is recreated.
		list = getIntent().getExtras().getParcelableArrayList("ocshare_list");
		savedState = savedInstanceState;
		findViews();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		updateView(list);
		
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch(item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return true;
	}
	private void findViews() {
		groups = (GridView) findViewById(R.id.list_sharedFileswithGroup);
		registerForContextMenu(groups);
		// Logs the target of each share.
		for(int count=0; count < list.size(); count++) {
			
			Log.v(TAG, "files" + list.get(count).getShareWith());
		}
		
	}
	@Override
	protected void onResume() {
		
		super.onResume();
		getActionBar().setTitle("UnShare");
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		this.getMenuInflater().inflate(R.menu.unshare_menu, menu);
	}
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
	
		// The adapter maps the long-pressed grid position to its OCShare.
		OCShare file = adapter.getItem(position);
		new unShare(file).execute();
		
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putParcelableArrayList("ocshare_list", list);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		setconfiguration();
	}
	/**
	 * The adapter is created once and only for a non-null list; the column count is updated on
	 * every call.
	 */
	private void updateView(ArrayList<OCShare> list) {

		if (adapter == null && list != null) {
			adapter = new UnShareListAdapter(context, list);
			groups.setAdapter(adapter);
		}
		setconfiguration();
	}
	public void setconfiguration(){
		// Three columns are used only on a landscape tablet while FileDisplayActivity is not in
		// list view, otherwise one.
		if (getResources().getBoolean(R.bool.is_tablet_landscape)
				&& !FileDisplayActivity.is_list_view) {
			
			groups.setNumColumns(3);
		}else{
			
			groups.setNumColumns(1);
		}
		if(groups.getAdapter()!=null){

			// Setting the same adapter again makes the grid rebuild its views with the new column
			// count.
			groups.setAdapter(groups.getAdapter());
			
		}
	}
	
	/**
	 * Sends an OCS DELETE for one share through the shared client.
	 */
	class unShare extends AsyncTask<Void, Void, Void>{
		OCShare file;

		public unShare(OCShare fil) {
			file = fil;
		}
		ShareXMLParser xmlParser;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The share is addressed by appending its id to the sharing API path.
			String url = "https://files.example/ocs/v1.php/apps/files_sharing/api/v1/shares/"+file.getId();
			Log.v(TAG,""+url);
			DeleteMethod delete = new DeleteMethod(url);
			int responseCode;
			try {
				responseCode = ShareFileListFragment.getmClient().executeMethod(delete);
				Log.v(TAG,""+delete.getResponseBodyAsString());	
				// Only a 200 response is parsed. Any other outcome leaves xmlParser null, and
				// onPostExecute then says that the request failed.
				if(responseCode == HttpStatus.SC_OK){
					String response = delete.getResponseBodyAsString();
					InputStream is = new ByteArrayInputStream(response.getBytes());
					xmlParser=new ShareXMLParser();
					try {
						xmlParser.parseXMLResponse(is);
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
				}
			} catch (IllegalThreadStateException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection is released whether or not the request succeeded.
				delete.releaseConnection();
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (xmlParser != null) {
				if (xmlParser.isSuccess()) {
					// The share itself is removed, as rows removed meanwhile move its index.
					adapter.list.remove(file);
					Toast.makeText(context, R.string.unshare_success,
							Toast.LENGTH_SHORT).show();
				} else if (xmlParser.isFileNotFound()) {
					// A not-found result and any other failure both show the parser's status text.
					Toast.makeText(context,
							""+xmlParser.getStatus().toString(), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context,
							""+xmlParser.getStatus().toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
			}
			// Runs on every branch so the grid reflects adapter.list after the attempt.
			adapter.notifyDataSetChanged();
		}
	}
}
