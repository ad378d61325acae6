/*
 * Shows a spinner for a screen that is waiting on the server. newInstance stores the message's
 * string resource id in the arguments and sets cancelability on the fragment. onCreateDialog reads
 * the id back, so the message survives re-creation. The id must name a string resource, or
 * getString throws.
 */
package com.quadeto.android.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * A spinning progress with a message, shown while a screen waits for the server.
 */
public class IndeterminateProgressDialog extends SherlockDialogFragment {

	private static final String ARG_MESSAGE_ID = "MESSAGE_ID";

	public static IndeterminateProgressDialog newInstance(int messageId,
			boolean cancelable) {
		IndeterminateProgressDialog fragment = new IndeterminateProgressDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_MESSAGE_ID, messageId);
		fragment.setArguments(args);
		fragment.setCancelable(cancelable);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE_ID)));
		return dialog;
	}
}
