/*
 * Robolectric tests for the launcher's quota display and for
 * UpdateProgress.humanReadableByteCount. launch starts FileDisplayActivity and waits until the
 * asynchronous task has filled the quota text. It then checks the text and the bar against
 * expected values. setUp starts the server helpers but signs in no account, so each test chooses
 * whether one exists.
 */
package com.quadeto.android.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadeto.android.R;
import com.quadeto.android.stub.Host;
import com.quadeto.android.stub.StandInServer;
import com.quadeto.android.ui.activity.FileDisplayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher shows the signed-in account's storage use. */
@RunWith(RobolectricTestRunner.class)
public class QuotaTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/**
	 * The quota text is empty until the task answers, so waiting for any text is enough to know
	 * both the text and the bar are set.
	 */
	private static FileDisplayActivity launch(String quota, int percent) throws Exception {
		FileDisplayActivity activity = Robolectric.setupActivity(FileDisplayActivity.class);
		TextView text = (TextView) activity.findViewById(R.id.quota_text);
		Host.waitFor(() -> text.getText().length() > 0);
		assertEquals(quota, text.getText().toString());
		assertEquals(percent, ((ProgressBar) activity.findViewById(R.id.quota_bar)).getProgress());
		return activity;
	}

	@Test
	public void showsTheQuotaOfTheSignedInAccount() throws Exception {
		Host.signIn(Host.ACCOUNT);
		// The total is 2048 bytes. The bar shows integer percent used: 289*100/2048 = 14. The
		// second figure in the text is the space left: 2048-289 = 1759 B, which shows as 1.7 KB.
		launch("289 B used of 1.7 KB", 289 * 100 / 2048);
		// A 300-byte file raises usage to 589 bytes: the bar becomes 589*100/2048 = 28, and the
		// space left is 1459 B, which shows as 1.4 KB.
		StandInServer.put("/webdav/photo.jpg", new byte[300]);
		launch("589 B used of 1.4 KB", 589 * 100 / 2048);
	}

	@Test
	public void withoutAnAccountTheLauncherSaysSoAndCloses() {
		// Only create runs, with no account signed in, so FileActivity toasts and finishes before
		// any layout is set.
		FileDisplayActivity activity = Robolectric.buildActivity(FileDisplayActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void byteCountsUseBinaryOrDecimalUnits() {
		assertEquals("0 B", UpdateProgress.humanReadableByteCount(0, false));
		// A negative count below one unit stays in plain bytes, sign kept.
		assertEquals("-5 B", UpdateProgress.humanReadableByteCount(-5, false));
		// 1023 is the last value shown in bytes with binary units; 1024 is the first shown as KB,
		// with one decimal.
		assertEquals("1023 B", UpdateProgress.humanReadableByteCount(1023, false));
		assertEquals("1.0 KB", UpdateProgress.humanReadableByteCount(1024, false));
		// With decimal units the step is 1000 and the prefix is lower-case "k".
		assertEquals("1.0 kB", UpdateProgress.humanReadableByteCount(1000, true));
		// 5L<<30 is 5 * 2^30 bytes, which divides to exactly 5.0 GB with binary units.
		assertEquals("5.0 GB", UpdateProgress.humanReadableByteCount(5L << 30, false));
	}
}
