/*
 * Creates a group on the server from a dialog. newInstance puts the account in the arguments, and
 * onCreateDialog builds an alert holding one EditText. The OK button calls onClick, which reads
 * the typed name and the account and queues a Volley POST with the form fields gid, group_admin
 * and action. The JSON reply's "message" is toasted on the main thread.
 */
package com.quadeto.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quadeto.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a group name and asks the server to create that group, with the account as its admin.
 * The server's message is toasted.
 */
public class CreateGroupDialog extends SherlockDialogFragment implements
		DialogInterface.OnClickListener {

	private static final String URL_GROUP_HANDLING = "https://cloud.example/apps/groupHandling.php";
	private EditText groupName;

	/**
	 * Use this rather than the constructor so the account lives in the arguments bundle and
	 * survives fragment re-creation.
	 */
	public static CreateGroupDialog newInstance(String account) {
		CreateGroupDialog fragment = new CreateGroupDialog();
		Bundle args = new Bundle();
		args.putString("account", account);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A new EditText is built for each dialog and kept in a field so onClick can read it after
		// the user presses OK.
		groupName = new EditText(getActivity());
		groupName.setHint(R.string.group_name);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.create_group).setView(groupName)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Captured as final locals because the anonymous request reads them later, after onClick
		// has returned.
		final String account = getArguments().getString("account");
		// An empty name is sent as it is; the server's reply message reports the problem.
		final String name = groupName.getText().toString();
		// The application context keeps the queue and the toast from holding the activity after
		// the dialog closes.
		final Context context = getActivity().getApplicationContext();
		StringRequest strReq = new StringRequest(Request.Method.POST,
				URL_GROUP_HANDLING, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							// A reply that is not JSON, or that has no "message" string, lands in
							// the catch, and no toast is shown.
							JSONObject json = new JSONObject(response);
							Toast.makeText(context, json.getString("message"),
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley form-encodes these pairs into the POST body when the request is sent.
				Map<String, String> hmparams = new HashMap<String, String>();
				hmparams.put("gid", name);
				// The admin is the user part of the account, so "ann@host" gives "ann"; an account
				// without '@' throws here.
				hmparams.put("group_admin",
						account.substring(0, account.lastIndexOf('@')));
				hmparams.put("action", "creategroup");
				return hmparams;
			}
		};
		// Each click builds a new RequestQueue, which starts its own dispatcher threads.
		Volley.newRequestQueue(context).add(strReq);
	}
}
