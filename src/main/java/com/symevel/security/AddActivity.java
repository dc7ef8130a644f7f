/*
 * Completes a token registration. The client code comes prefilled from the "cltcode" extra and
 * cannot be edited; the user types the SMS key. TokenStore is checked for a pending application
 * for that code, and a ByteChannelTask then sends the code, the device id, the key id and the
 * uppercased key. The task polls its reply off the UI thread, and onPostExecute passes the reply
 * and the returned secret to handleReply. On success the pending token gets the secret and the
 * device id, is stored, and its application entry is cleared.
 */
package com.symevel.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.symevel.otp.REPLY;

public class AddActivity extends Activity implements View.OnClickListener ,TextWatcher {
	private EditText mLogin;
	private EditText mSms;
	/**
	 * Pending token that isApply returns when the auth button is pressed. handleReply fills and
	 * stores it on success, then sets it back to null.
	 */
	private Token t = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);

		this.mLogin = findViewById(R.id.ed_add_login);
		this.mSms = findViewById(R.id.ed_add_key);
		this.progressBar = findViewById(R.id.progressBar_add);

		String cltcode = getIntent().getStringExtra("cltcode");
		if (cltcode != null) {
			this.mLogin.setText(cltcode);
			this.mSms.requestFocus();
		}
		// The login field is disabled whether or not an extra arrived, so the code can come only
		// from the intent.
		mLogin.setEnabled(false);
		findViewById(R.id.lnk_add_return).setOnClickListener(this);
		findViewById(R.id.btn_auth).setOnClickListener(this);
		// The watchers are added after the prefill, so setText does not fire onTextChanged. The
		// button becomes clickable only once the SMS field gets text.
		findViewById(R.id.btn_auth).setClickable(false);
		// 设置监视器
		mLogin.addTextChangedListener(this);
		mSms.addTextChangedListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lnk_add_return:
			finish();
			break;
		case R.id.btn_auth:
			String username = mLogin.getText().toString();
			// The key is trimmed and uppercased before the empty check and before sending, so
			// "ab12 " is sent as "AB12".
			String smskey = mSms.getText().toString().trim().toUpperCase();
			if (username.trim().equals("") || smskey.trim().equals("")) {
				Toast.makeText(this, R.string.add_input_failure, Toast.LENGTH_LONG)
						.show();
				return;
			}
			// Without a pending application there is no key id to send. A dialog explains this,
			// and pressing OK finishes the activity.
			t = TokenStore.isApply(username);
			if (t == null) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.add_key_first)
						.setTitle(R.string.title_add)
						.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).show();
				return;
			}
			task = new ByteChannelTask(t.cltcode, SystemVariable.DEVICE,
					t.keyid, smskey) {
				@Override
				protected Void doInBackground(Void... params) {
					super.doInBackground(params);
					// Waits on the task's reply, sleeping THREADSLEEP between checks, until it is
					// no longer RUNNING.
					while (reply == SystemVariable.REPLY.RUNNING) {
						try {
							Thread.sleep(SystemVariable.THREADSLEEP);
						} catch (InterruptedException e) {
						}
					}
					return null;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// The inputs and both buttons are locked while the exchange runs.
					// onPostExecute unlocks all of them except the auth button, whose state
					// handleReply decides.
					progressBar.setVisibility(View.VISIBLE);
					findViewById(R.id.btn_auth).setClickable(
							false);
					findViewById(R.id.lnk_add_return).setClickable(
							false);
					mLogin.setEnabled(false);
					mSms.setEnabled(false);
				}

				@Override
				protected void onPostExecute(Void v) {
					super.onPostExecute(v);
					progressBar.setVisibility(View.GONE);
					findViewById(R.id.lnk_add_return).setClickable(
							true);
					mLogin.setEnabled(true);
					mSms.setEnabled(true);

					handleReply(reply, secretkey);
				}
			};
			task.execute();

			break;
		}
	}

	protected void handleReply(int reply, byte[] secret) {
		int result = reply;
		// Replies at or below CONSECUTIVE_UNMATCH fold into that one value, so every lower code
		// takes the same branch as CONSECUTIVE_UNMATCH.
		if (result <= REPLY.CONSECUTIVE_UNMATCH) {
			result = REPLY.CONSECUTIVE_UNMATCH;
		}
		String message = "";
		switch (result) {
		// CANCEL leaves the message empty, and the check below then shows no dialog.
		case SystemVariable.REPLY.CANCEL:
			break;
		case SystemVariable.REPLY.DISCONNECT:
			message = getString(R.string.handle_disconnect);
			break;
		case SystemVariable.REPLY.TIMEOUT:
			message = getString(R.string.handle_timeout);
			break;
		case REPLY.REG_TOKEN_REJECT:
			message = getString(R.string.add_key_invalid);
			break;
		case REPLY.REG_KEY_COMPLETE:
			message = getString(R.string.add_key_complete);
			break;
		case REPLY.REG_TOKEN_FAIL:
			message = getString(R.string.add_key_failure);
			break;
		case REPLY.KEY_INVALID:
			message = getString(R.string.add_key_invalid);
			break;
		case REPLY.KEY_UNAVAILABLE:
			message = getString(R.string.add_key_unavailable);
			break;
		case REPLY.SUCCEED:
			findViewById(R.id.btn_auth).setClickable(false);
			mSms.setText("");
			mLogin.setText("");
			new AlertDialog.Builder(this).setMessage(R.string.add_success)
					.setTitle(R.string.title_add)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();

			// The token keeps its own copies of the secret and of DEVICE, so later writes to those
			// arrays do not reach it.
			t.secret = new byte[secret.length];
			System.arraycopy(secret, 0, t.secret, 0, secret.length);

			t.uuid = new byte[SystemVariable.DEVICE.length];
			System.arraycopy(SystemVariable.DEVICE, 0, t.uuid, 0,
					t.uuid.length);

			// After the completed token is stored, the pending application for the same code is
			// removed.
			TokenStore.add(t);
			TokenStore.clrApply(t.cltcode);
			break;
		default:
			message = getString(R.string.handle_error);
		}

		// This tests the raw reply, not the folded result. Each failure makes the auth button
		// clickable again and shows its message.
		if (reply != REPLY.SUCCEED && reply != SystemVariable.REPLY.CANCEL) {
			findViewById(R.id.btn_auth).setClickable(true);
			new AlertDialog.Builder(this).setMessage(message)
					.setTitle(R.string.title_add).setPositiveButton(R.string.btn_ok, null).show();
		}

		t = null;

	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Runs on edits to either field. The auth button is clickable only while both fields are
	 * non-empty.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		findViewById(R.id.btn_auth).setClickable(false);
		if (mLogin.getText().length() == 0) {
			return;
		}
		if (mSms.getText().length() == 0) {
			return;
		}
		findViewById(R.id.btn_auth).setClickable(true);
	}

	protected ProgressBar progressBar;

	protected ByteChannelTask task;

	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	protected void onDestroy() {
		// Leaving the activity stops any running exchange before the base class tears it down.
		cancel();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cancels the task, then calls its onPostExecute directly. This restores the widgets and runs
	 * handleReply with whatever reply the task holds. Both fields are then cleared and enabled
	 * again.
	 */
	protected void cancel() {
		if (task != null) {
			task.cancel();
			task.onPostExecute(null);
		}
		t = null;
		progressBar.setVisibility(View.GONE);
		findViewById(R.id.lnk_add_return).setClickable(true);
		mSms.setText("");
		mSms.setEnabled(true);
		mLogin.setText("");
		mLogin.setEnabled(true);
		mLogin.requestFocus();
	}
}
