/*
 * Keeps one process-wide OwnCloudClient for a fixed host and creates it lazily on the first call
 * to getmClient.
 */
package com.quadeto.android.ui.fragment;

import android.net.Uri;

import com.actionbarsherlock.app.SherlockFragment;
import com.owncloud.android.lib.common.OwnCloudClient;

public class ShareFileListFragment extends SherlockFragment {

	private static OwnCloudClient mClient;

	/**
	 * Returns the client that share operations are sent through, created on first use.
	 */
	public static synchronized OwnCloudClient getmClient() {
		// synchronized makes the null check and the creation one step, so concurrent first calls
		// share a single client.
		if (mClient == null) {
			mClient = new OwnCloudClient(Uri.parse("https://files.example"));
		}
		return mClient;
	}
}
