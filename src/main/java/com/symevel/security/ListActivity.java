/*
 * Screen that lists a client's keys from intent extras. onCreate copies the keylist map and the
 * sortkey order into its own collections and hands them to a KeyAdapter, which uses them by
 * reference. An observer then switches between the list and an empty view each time the adapter
 * reports a change. When DeleteActivity returns RESULT_OK, the deleted key is marked DISABLE in
 * place, and the next onResume refresh redraws it.
 */
package com.symevel.security;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.symevel.otp.Status;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class ListActivity extends AppCompatActivity implements View.OnClickListener {

	private TextView tvList;
	/**
	 * Keyed by keyid; each value is the field array that KeyAdapter reads.
	 */
	private TreeMap<Integer, String[]> keymap = new TreeMap<Integer, String[]>();
	/**
	 * Display order of keyids; it must match keymap's keys one for one.
	 */
	private LinkedList<Integer> sortkey = new LinkedList<Integer>();

	private String cltcode;
	private String hPasswd;
	private KeyAdapter keyAdapter;
	private DataSetObserver mDataSetObserver;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ListActivity", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Android calls this before onResume, so the notifyDataSetChanged there redraws the
		// disabled row.
		if( resultCode == RESULT_OK && requestCode == SystemVariable.ACTIVITY_LIST_DEL ) {
			try {
				// A missing result intent or a non-numeric keyid throws here and is only logged.
				int keyid = Integer.parseInt(data.getStringExtra("keyid"));
				if( keyid > 0 ) {
					String[] key = keymap.get(keyid);
					if( key != null ) {
						key[4] = String.valueOf(Status.DISABLE);
						keymap.put(keyid, key);
						keyAdapter.disable(keyid);
					}
				}
			}
			catch(Exception e) {
				Log.d("ListActivity", Log.getStackTraceString(e));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		tvList = findViewById(R.id.id_list_title);

		cltcode = getIntent().getStringExtra("cltcode");

		@SuppressWarnings("unchecked")
		Map<Integer, String[]> tempkeymap = (Map<Integer, String[]>) getIntent().getExtras().get("keylist");
		// A missing extra just leaves the collection empty.
		if( tempkeymap != null ) {
			keymap.putAll(tempkeymap);
		}

		@SuppressWarnings("unchecked")
		ArrayList<Integer> tempkeylist = (ArrayList<Integer>)getIntent().getExtras().get("sortkey");
		if( tempkeylist != null ) {
			sortkey.addAll(tempkeylist);
		}
		hPasswd = getIntent().getStringExtra("hPasswd");

		tvList.setText(getString(R.string.title_activity_list, cltcode));

		keyAdapter = new KeyAdapter(this, keymap, sortkey, cltcode, hPasswd);
		((ListView)findViewById(R.id.key_list)).setAdapter(keyAdapter);
		mDataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				if( keyAdapter.getCount() == 0 ) {
					findViewById(R.id.key_list).setVisibility(View.GONE);
					findViewById(R.id.empty_key).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.empty_key).setVisibility(View.GONE);
					findViewById(R.id.key_list).setVisibility(View.VISIBLE);
				}
			}
		};
		keyAdapter.registerDataSetObserver(mDataSetObserver);
		findViewById(R.id.lnk_list_return).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		keyAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		keyAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		keyAdapter.unregisterDataSetObserver(mDataSetObserver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lnk_list_return:
			finish();
			break;
		default:
			break;
		}
	}
}
