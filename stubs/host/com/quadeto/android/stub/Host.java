package com.quadeto.android.stub;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.provider.ContactsContract;

import com.quadeto.android.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it for the app: the stand-in server, the contacts provider,
 * and the sign-in stand-in, which leaves an account of the app's type in AccountManager.
 */
public class Host {

	public static final String ACCOUNT = "ann@cloud.example";

	/** Brings up the stand-in server, fresh from its data folder, and the contacts provider. */
	public static void start() throws Exception {
		StandInServer.start();
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
	}

	/** The sign-in stand-in: adds the account as a finished sign-in leaves it. */
	public static Account signIn(String name) {
		Account account = new Account(name, RuntimeEnvironment.getApplication().getString(R.string.account_type));
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, null, null);
		return account;
	}

	/** Runs the main looper until done holds, as answers from the network arrive; fails after ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
