/*
 * Reads the quota of the server's root folder on a background thread and reports it two ways. The
 * used percentage goes to the owning context if that context implements onProgressChange; this
 * call is made from the worker thread. A "used of available" text is set on the TextView through
 * publishProgress, which runs onProgressUpdate on the UI thread using the byte counts stored in
 * fields.
 */
package com.quadeto.android.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.ReadRemoteFileOperation;
import com.owncloud.android.lib.resources.files.RemoteFile;

public class UpdateProgress extends AsyncTask {

	private OwnCloudClient client = null;
	private onProgressChange onProgressChangeContext;
	private long availableBytes, usedBytes;
	private final String TAG = this.getClass().getName();
	private TextView progressText;

	public interface onProgressChange {
		public void updateProgress(int progress);
	}

	public UpdateProgress(OwnCloudClient mClient, Context c, TextView progress) {
		Log.e(TAG, "UpdateProgress executed");
		client = mClient;
		progressText = progress;
		try {
			// If the context does not implement the interface, the ClassCastException is swallowed
			// and the listener stays null, so doInBackground only logs.
			onProgressChangeContext = (onProgressChange) c;

		} catch (Exception e) {

		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground(Object... params) {
		ReadRemoteFileOperation read = new ReadRemoteFileOperation("/");
		if (client != null) {

			RemoteOperationResult result = read.execute(client);
			if (result.isSuccess()) {
				// The first data item of a root read is taken as the root folder carrying the
				// quota figures.
				RemoteFile mFile = (RemoteFile) result.getData().get(0);
				availableBytes = mFile.getmQuotaAvailableBytes();
				usedBytes = mFile.getmQuotaUsedBytes();

				if (onProgressChangeContext != null) {
					// This is used divided by the total, used plus available. For example, 250 used
					// and 750 available gives 25. A zero total turns the double into NaN, which the
					// int cast turns into 0.
					int progress = (int) (((double) usedBytes / (usedBytes + availableBytes)) * 100);

					Log.e(TAG, "avail" + availableBytes + " used " + usedBytes
							+ "\n progress is " + progress);
					onProgressChangeContext.updateProgress(progress);
				} else {

					Log.e(TAG, "something wrong");
				}
				// Signals the UI thread to show the figures just stored in availableBytes and
				// usedBytes.
				publishProgress();
			} else {
				Log.e(TAG, "null client wrong");
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		super.onProgressUpdate(values);
		String used = humanReadableByteCount(usedBytes, false);
		String available = humanReadableByteCount(availableBytes, false);
		progressText.setText(used + " used of " + available);

	}

	/**
	 * Picks the largest unit not above the value: with si false, 1536 gives exp 1, prefix "K" and
	 * "1.5 KB". With si true, 1500 gives "1.5 kB". Values below the unit stay in bytes, and
	 * String.format uses the default locale's decimal mark.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

}
