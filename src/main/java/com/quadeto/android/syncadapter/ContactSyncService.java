/*
 * Creates one ContactSyncAdapter when the service starts and returns that adapter's binder on
 * every bind, so all sync requests reach the same instance.
 */
package com.quadeto.android.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the contact sync adapter to Android.
 */
public class ContactSyncService extends Service {

	private ContactSyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		syncAdapter = new ContactSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
