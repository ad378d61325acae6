/*
 * Resolves the account once, in onCreate. Subclasses call super.onCreate first and must then check
 * getAccount for null, because finish() only schedules the close and the subclass's onCreate keeps
 * running.
 */
package com.quadeto.android.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quadeto.android.R;

/**
 * Base of the screens that work for the signed-in account: the first account of the app's type.
 * Without one it says so and finishes.
 */
public abstract class FileActivity extends SherlockFragmentActivity {

	private Account mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account[] accounts = AccountManager.get(this).getAccountsByType(
				getString(R.string.account_type));
		// With several accounts of this type, the first one in AccountManager's order is taken.
		if (accounts.length > 0) {
			mAccount = accounts[0];
		} else {
			Toast.makeText(this, R.string.no_account, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * @return the signed-in account, or null when none is signed in
	 */
	public Account getAccount() {
		return mAccount;
	}
}
