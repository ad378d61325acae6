/*
 * Reads two parallel lists by position. getCount follows users, while getView also reads emails at
 * the same index, so emails must be at least as long as users or an IndexOutOfBoundsException
 * follows.
 */
package com.quadeto.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists user ids, each with its e-mail below it when it has one. The screens replace users and
 * emails in place, then call notifyDataSetChanged().
 */
public class UsersListAdapter extends BaseAdapter {

	public ArrayList<String> users;
	public ArrayList<String> emails;
	private Context context;

	public UsersListAdapter(Context context, ArrayList<String> users,
			ArrayList<String> emails, String account, int mode) {
		this.context = context;
		this.users = users;
		this.emails = emails;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public String getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change meaning whenever the lists are replaced in place.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		// A null email would throw at isEmpty below; callers supply an empty string for "no
		// e-mail".
		String email = emails.get(position);
		((TextView) convertView.findViewById(android.R.id.text1))
				.setText(users.get(position));
		TextView emailText = (TextView) convertView.findViewById(android.R.id.text2);
		emailText.setText(email);
		// Visibility is set both ways on every bind because a recycled row may still carry GONE
		// from an earlier user with no e-mail.
		emailText.setVisibility(email.isEmpty() ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
