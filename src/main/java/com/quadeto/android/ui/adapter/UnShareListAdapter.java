/*
 * Adapts a caller-supplied list of OCShare objects to the platform's two-line row layout. The list
 * field is the caller's own list, not a copy, so removals made through either reference appear
 * once notifyDataSetChanged is called.
 */
package com.quadeto.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.owncloud.android.lib.resources.shares.OCShare;

import java.util.ArrayList;

/**
 * Lists shares: who each one is shared with, and the path shared below it.
 */
public class UnShareListAdapter extends BaseAdapter {

	public ArrayList<OCShare> list;
	private Context context;

	public UnShareListAdapter(Context context, ArrayList<OCShare> shares) {
		this.context = context;
		list = shares;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public OCShare getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are share ids rather than positions, so a row keeps its share's id when earlier
		// rows are removed.
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; both text lines are overwritten on every bind, so
		// no stale text remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		OCShare share = list.get(position);
		((TextView) convertView.findViewById(android.R.id.text1))
				.setText(share.getShareWith());
		((TextView) convertView.findViewById(android.R.id.text2))
				.setText(share.getPath());
		return convertView;
	}
}
