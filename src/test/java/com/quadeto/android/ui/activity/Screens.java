/*
 * Test helpers that drive screens as a user would. clickMenuItem fills a fresh RoboMenu through
 * the activity's own menu creation and then selects an item. longPress opens a row's context menu,
 * which Robolectric shows as an AlertDialog, and clicks the item with the given title. find and
 * dialogView let a test reach a view inside a dialog. Each helper fails the test through an
 * assertion or an exception when the expected item or view is missing.
 */
package com.quadeto.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens: menu items, long presses, the views on a screen. */
class Screens {

	/** Chooses the options menu's item id (android.R.id.home: the up button), as the action bar does. */
	static void clickMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		// The menu holds only what the activity inflates here, so a hidden or missing item shows
		// up as a failure.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// The home item is never inflated into the menu, so it is built directly with the given
		// id.
		MenuItem item = id == android.R.id.home ? new RoboMenuItem(id) : menu.findItem(id);
		// A missing id makes findItem return null, and this line then throws NullPointerException.
		assertTrue(item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Long-presses row position of list, then chooses the context menu's item titled title. */
	static void longPress(AbsListView list, int position, CharSequence title) {
		// getChildAt takes an index among visible children, so the adapter position is shifted by
		// the first visible position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Returns false when nothing handles the context menu; otherwise Robolectric shows it as
		// the latest dialog, whose adapter items are MenuItems.
		assertTrue(list.showContextMenuForChild(row));
		ShadowAlertDialog menu = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(title)) {
				menu.clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no " + title + " in the context menu");
	}

	/** The first view of type in the tree under root. */
	static <T> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		// Searches depth-first in child order; for a view that is not a ViewGroup the loop never
		// runs, and the method returns null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static View dialogView(Dialog dialog) {
		// The decor view is the root of the dialog's window, so searching it covers the title, the
		// custom view and the buttons.
		return dialog.getWindow().getDecorView();
	}
}
