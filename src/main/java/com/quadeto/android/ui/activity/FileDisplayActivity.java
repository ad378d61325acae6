/*
 * Builds the launcher in onCreate after the base class has picked the account. It creates a client
 * for the host part of the account name and starts an UpdateProgress task. That task fills the
 * quota text and calls updateProgress with a whole percentage for the bar. The groups menu item
 * starts AddToGroup with the account name as the "account" extra; every other item is passed to
 * the superclass.
 */
package com.quadeto.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.quadeto.android.R;
import com.quadeto.android.ui.UpdateProgress;

/**
 * The launcher: shows how much of the signed-in account's storage is used, and opens the group
 * screens from its menu.
 */
public class FileDisplayActivity extends HookActivity implements
		UpdateProgress.onProgressChange {

	public static boolean is_list_view = true;
	private ProgressBar quotaBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no account the base class has already toasted and called finish(); returning here
		// skips the layout and avoids dereferencing a null account.
		if (getAccount() == null) {
			return;
		}
		setContentView(R.layout.files);
		// quotaBar is assigned before the task starts, so updateProgress always finds it set.
		quotaBar = (ProgressBar) findViewById(R.id.quota_bar);
		String name = getAccount().name;
		OwnCloudClient client = new OwnCloudClient(Uri.parse("https://"
				+ name.substring(name.lastIndexOf('@') + 1)));
		new UpdateProgress(client, this, (TextView) findViewById(R.id.quota_text))
				.execute();
	}

	@Override
	public void updateProgress(int progress) {
		quotaBar.setProgress(progress);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(R.menu.file_display, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.action_groups) {
			return super.onOptionsItemSelected(item);
		}
		Intent intent = new Intent(this, AddToGroup.class);
		intent.putExtra("account", getAccount().name);
		startActivity(intent);
		return true;
	}
}
