/*
 * List adapter that shows a client's keys, one row per keyid. keymap holds each key's fields by
 * keyid and keylist gives their display order, so a position maps to a keyid and then to its
 * fields. Both are the caller's own collections, held by reference. Each row's delete icon opens
 * DeleteActivity for a result, passing the row's key identity and the stored password hash.
 */
package com.symevel.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.symevel.otp.Status;

import java.util.LinkedList;
import java.util.TreeMap;

public class KeyAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private TreeMap<Integer, String[]> keymap = new TreeMap<Integer, String[]>();
	private LinkedList<Integer> keylist = new LinkedList<Integer>();
	private final String cltcode;
	protected String hPasswd;

	public KeyAdapter(
			Context context,
			TreeMap<Integer, String[]> keymap,
			LinkedList<Integer> keylist,
			String cltcode,
			String hPasswd) {
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.keymap = keymap;
		this.keylist = keylist;
		this.cltcode = cltcode;
		this.hPasswd = hPasswd;
	}

	@Override
	public int getCount() {
		// Counts the map, so keylist must hold one entry per map key or getItemId goes out of
		// range.
		return keymap.size();
	}

	@Override
	public String[] getItem(int position) {
		return keymap.get((int)getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		return keylist.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View itemView = null;

		if (convertView == null) {
			itemView = mLayoutInflater.inflate(R.layout.key_otp, parent, false);
		}
		else {
			itemView =  convertView;
		}

		final Context ctx = itemView.getContext();
		KeyLayout layout = (KeyLayout)itemView;

		// Field order: [0] keyid as decimal text, [1] model, [2] reference name, [3] creation
		// time, [4] status, of which the first char is used.
		String[] key = getItem(position);
		int bindKeyid = Integer.parseInt(key[0]);
		char status = key[4].charAt(0);

		layout.bind(cltcode, bindKeyid, key[1], key[2], key[3], status, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the key identity from the layout when clicked, so a recycled row sends the
				// key it shows now.
				Intent i = new Intent(ctx, DeleteActivity.class);
				i.putExtra("cltcode", layout.getCltcode());
				i.putExtra("keyid", layout.getKeyid());
				i.putExtra("name", layout.getName());
				i.putExtra("hPasswd", hPasswd);
				((Activity)ctx).startActivityForResult(i, SystemVariable.ACTIVITY_LIST_DEL);
			}
		});
		return itemView;
	}

	public void disable(int keyid) {
		// Changes the array in place; keymap must already hold keyid or this throws
		// NullPointerException.
		String[] key = keymap.get(keyid);
		key[4] = String.valueOf(Status.DISABLE);
		keymap.put(keyid, key);
	}
}
