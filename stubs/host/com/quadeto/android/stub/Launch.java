package com.quadeto.android.stub;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadeto.android.R;
import com.quadeto.android.ui.activity.FileDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: the stand-in server, ann@cloud.example signed in, then the launcher,
 * FileDisplayActivity, and prints what its screen shows. Run it with mvn test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Host.start();
		Host.signIn(Host.ACCOUNT);
		FileDisplayActivity activity = Robolectric.setupActivity(FileDisplayActivity.class);
		TextView quota = (TextView) activity.findViewById(R.id.quota_text);
		Host.waitFor(() -> quota.getText().length() > 0);
		System.out.println("FileDisplayActivity for " + activity.getAccount().name + ": " + activity.getTitle());
		System.out.println(quota.getText());
		System.out.println("quota bar: " + ((ProgressBar) activity.findViewById(R.id.quota_bar)).getProgress() + "%");
	}
}
