/*
 * Screen that deletes one key on the server after the user confirms with an OTP and, unless a
 * password hash was passed in, a password. onCreate finds the key either through a TokenStore
 * position or through cltcode/keyid extras, and fills in the OTP from a stored token when there is
 * one. The delete button starts a ByteChannelTask whose background step polls its reply field
 * until it leaves RUNNING. onPostExecute then hands that reply to handleReply, which reports the
 * outcome, updates TokenStore and, on success, returns the keyid to the caller. onPause cancels
 * any task and resets the form.
 */
package com.symevel.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symevel.otp.REPLY;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeleteActivity extends Activity implements View.OnClickListener, TextWatcher {

	private EditText mPwd;
	private EditText mOTP;
	/**
	 * Last task started; it stays set after it completes, and cancel() acts on it.
	 */
	protected ByteChannelTask task;
	/**
	 * Token at the position extra; stays null when the key came only from the cltcode/keyid
	 * extras.
	 */
	private Token token = null;
	/**
	 * -1 when no position extra was given; only values of zero or more index TokenStore.
	 */
	private int mPosition;
	/**
	 * Hex SHA hash sent as the password; when the caller supplies it, the password row is hidden
	 * and this value is used as is.
	 */
	private String hPasswd = null;
	private String cltcode;
	private int keyid;
	private String name;
	protected ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete);

		mPwd = findViewById(R.id.ed_del_pwd);
		mOTP = findViewById(R.id.ed_del_otp);
		progressBar = findViewById(R.id.progressBar_del);
		mPosition = getIntent().getIntExtra("position", -1);
		if( mPosition >= 0 ) {
			token = TokenStore.getTokens().get(mPosition);
		}
		cltcode = getIntent().getStringExtra("cltcode");
		keyid = getIntent().getIntExtra("keyid", -1);
		name = getIntent().getStringExtra("name");
		hPasswd = getIntent().getStringExtra("hPasswd");

		// Without a stored token, both a cltcode and a positive keyid are needed; otherwise a
		// message is shown and the activity finishes.
		if( token == null && ( cltcode == null || keyid <= 0 ) ) {
			Toast.makeText(this, R.string.del_null, Toast.LENGTH_LONG).show();
			finish();
		}
		// A stored token overrides any cltcode, keyid and name extras.
		if( token != null ) {
			Log.d("DeleteActivity", "pos : " + mPosition );
			cltcode = token.cltcode;
			keyid = token.keyid;
			name = token.name;
			mOTP.setText(token.generateOTP().otpcode);
		}
		else {
			// Used only to fill in the OTP; the field token stays null, so onResume and
			// handleReply don't refresh this code.
			Token keytoken = TokenStore.get(cltcode);
			if( keytoken != null ) {
				mOTP.setText(keytoken.generateOTP().otpcode);
			}
		}
		Log.d("DeleteActivity", "cltcode : " + cltcode + ", keyid : " + keyid );
		((TextView)findViewById(R.id.acc_del)).setText(cltcode);
		((TextView)findViewById(R.id.name_del)).setText(name);

		findViewById(R.id.lnk_del_return).setOnClickListener(this);
		findViewById(R.id.btn_del).setOnClickListener(this);

		// The button starts disabled when no OTP could be filled in; onTextChanged enables it
		// later.
		if( mOTP.getText().length() == 0 ) findViewById(R.id.btn_del).setEnabled(false);

		// The password watcher is only needed when the user must type a password.
		if( hPasswd == null || hPasswd.equals("") ) {
			mPwd.addTextChangedListener(this);
		}
		else {
			findViewById(R.id.row_pwd).setVisibility(View.GONE);
		}
		mOTP.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_del:
			String otpcode = mOTP.getText().toString();

			// A visible row means no hash was passed in, so the typed password is hashed on each
			// click; an empty field gives null and fails the check below.
			if( findViewById(R.id.row_pwd).getVisibility() == View.VISIBLE ) {
				hPasswd = hashPasswd(mPwd.getText().toString());
			}

			Log.d("DelActivity", "cltcode : " + cltcode + ", keyid : " + keyid );
			if( hPasswd == null || hPasswd.trim().equals("") || otpcode.trim().equals("")) {
				Toast.makeText(this, R.string.del_input_failure, Toast.LENGTH_LONG).show();
			}
			else {
				byte[] bhpasswd = null;
				try {
					// The task gets the UTF-8 bytes of the hex string, not the raw digest.
					bhpasswd = hPasswd.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					bhpasswd = hPasswd.getBytes();
				}
				task = new ByteChannelTask(cltcode, bhpasswd, otpcode, keyid) {
					@Override
					protected Void doInBackground(Void... params) {
						// The base class runs the exchange; this override then blocks the worker
						// thread, sleeping THREADSLEEP between checks and ignoring interrupts.
						super.doInBackground(params);

						// wait while the reply is still pending
						while( reply == SystemVariable.REPLY.RUNNING ) {
							try {
								Thread.sleep(SystemVariable.THREADSLEEP);
							} catch (InterruptedException e) {}
						}

						return null;
					}

					@Override
					protected void onPreExecute() {
						// Locks all inputs while the request runs, so a second delete can't start.
						super.onPreExecute();
						progressBar.setVisibility(View.VISIBLE);
						findViewById(R.id.lnk_del_return).setClickable(false);
						findViewById(R.id.btn_del).setEnabled(false);
						mPwd.setEnabled(false);
						mOTP.setEnabled(false);
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						progressBar.setVisibility(View.GONE);
						findViewById(R.id.lnk_del_return).setClickable(true);
						// The delete button is not re-enabled here; handleReply decides that for
						// each reply.
						mPwd.setEnabled(true);
						mOTP.setEnabled(true);

						handleReply(reply);
					}
				};
				task.execute();
			}

			break;
		case R.id.lnk_del_return:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The first switch picks the message, and the second decides what happens to the inputs and
	 * the stored token; SUCCEED, KEY_INVALID and KEY_UNAVAILABLE return early with their own
	 * dialogs.
	 */
	protected void handleReply(int reply) {
		String message = "";
		switch( reply ) {
		case REPLY.UNMATCH:
			message = getString(R.string.del_otp_fail);
			break;
		case SystemVariable.REPLY.DISCONNECT:
			message = getString(R.string.handle_disconnect);
			break;
		case SystemVariable.REPLY.TIMEOUT:
			message = getString(R.string.handle_timeout);
			break;
		case SystemVariable.REPLY.CANCEL:
			message = "";
			break;
		case REPLY.ACC_UNAVAILABLE:
			message = getString(R.string.login_unavailable);
			break;
		case REPLY.LOGINPWD_FAIL:
			message = getString(R.string.del_pwd_fail);
			break;
		case REPLY.KEY_INVALID:
			message = getString(R.string.del_key_invalid);
			break;
		case REPLY.KEY_UNAVAILABLE:
			message = getString(R.string.del_key_unavailable);
			break;
		// On success the stored token is removed by list position and also by cltcode when its
		// keyid matches the deleted key.
		case REPLY.SUCCEED:
			findViewById(R.id.btn_del).setClickable(false);
			mPwd.setText("");
			mOTP.setText("");
			if( mPosition >= 0 ) {
				TokenStore.remove(mPosition);
			}
			// This local variable shadows the field token, which is left unchanged.
			Token token = TokenStore.get(cltcode);
			if( token != null && token.keyid == keyid ) {
				TokenStore.remove(token);
			}

			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.del_success, cltcode))
			.setTitle(R.string.title_del)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent();
					// keyid goes back as a string; ListActivity parses it with Integer.parseInt.
					i.putExtra("keyid", String.valueOf(keyid)); 
					setResult(RESULT_OK, i);
					finish();
				}
			})
			.show();

			return;
		default:
			message = getString(R.string.handle_error);
			break;
		}

		switch( reply ) {
		case REPLY.KEY_INVALID:
		case REPLY.KEY_UNAVAILABLE:
			// The server no longer accepts this key, so the token at this position is dropped and
			// the screen closes after the dialog.
			if( mPosition >= 0 ) {
				TokenStore.remove(mPosition);
			}

			new AlertDialog.Builder(this)
			.setMessage(message)
			.setTitle(R.string.title_del)
			.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();

			return;
		case SystemVariable.REPLY.CANCEL:
			return;
		case SystemVariable.REPLY.TIMEOUT:
		// Transport failures keep the inputs so the user can retry at once.
		case SystemVariable.REPLY.DISCONNECT:
			findViewById(R.id.btn_del).setEnabled(true);
			break;
		default:
			// Other failures clear both fields and disable the button until the user types again.
			mPwd.setText("");
			mOTP.setText("");
			findViewById(R.id.btn_del).setEnabled(false);
			break;
		}

		new AlertDialog.Builder(this)
		.setMessage(message)
		.setTitle(R.string.title_del)
		.setPositiveButton(R.string.btn_ok, null)
		.show();

		// Puts a new code in the field for the next attempt.
		if( token != null ) {
			mOTP.setText(token.generateOTP().otpcode);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		findViewById(R.id.btn_del).setEnabled(false);
		if( ( hPasswd == null || hPasswd.equals("") ) && mPwd.getText().length() == 0 ) return;
		if( mOTP.getText().length() == 0 ) return;

		findViewById(R.id.btn_del).setEnabled(true);
	}

	@Override
	protected void onPause() {
		// Any request is cancelled and the form is reset whenever the screen leaves the
		// foreground.
		cancel();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Regenerates the OTP each time the screen returns, so the field holds a code made now.
		if( token != null ) {
			mOTP.setText(token.generateOTP().otpcode);
		}
	}

	protected void cancel() {
		if( task != null ) {
			task.cancel();
			// Called directly so the inputs unlock and handleReply runs with whatever reply the
			// task holds at this point.
			task.onPostExecute(null);
		}
		progressBar.setVisibility(View.GONE);
		findViewById(R.id.lnk_del_return).setClickable(true);
		// Cleared first so the field stays empty when there is no stored token.
		mOTP.setText("");
		if( token != null ) {
			mOTP.setText(token.generateOTP().otpcode);
		}
		mPwd.setText("");
		mPwd.setEnabled(true);
		mPwd.requestFocus();
	}

	protected String hashPasswd(String passwd) {
		// Null and empty passwords both give null, which onClick treats as missing input.
		if( passwd == null ) return null;
		if( passwd.equals("") ) return null;

		byte[] data = null;
		byte[] content = null;
		try {
			content = passwd.getBytes("utf-8");
		} catch (UnsupportedEncodingException e1) {
			Log.e("Hash Password Exception", Log.getStackTraceString(e1));
			content = passwd.getBytes();
		}

		// header followed by the password, with the password length stored in the header
		data = new byte[content.length + SystemVariable.PWD_HDR.length];
		System.arraycopy(SystemVariable.PWD_HDR, 0, data, 0, SystemVariable.PWD_HDR.length);
		System.arraycopy(content, 0, data, SystemVariable.PWD_HDR.length, content.length);
		// Writes the password byte length big-endian into data[5] and data[6]; it lands inside the
		// header only when PWD_HDR is at least seven bytes long.
		short2Byte(content.length, data, 5);

		try {
			// "SHA" selects SHA-1, whose 20-byte digest toHex turns into 40 characters.
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(data);
			return toHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			Log.e("Hash Password Exception", Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Keeps only the low 16 bits of n; 300 (0x012C) becomes 0x01 at offset and 0x2C at offset+1.
	 */
	private void short2Byte(int n, byte[] out, int offset) {
		out[offset+1] = (byte) (n & 0xFF);
		out[offset] = (byte) ((n >>> 8)&0xFF);
	}

	protected String toHex(byte[] bytes) {
		// BigInteger drops leading zeros, so the result is padded back to two digits per byte;
		// e.g. a digest starting with 0x0A gives 39 digits, so n = 1 and one "0" is added in
		// front.
		String str = new BigInteger(1, bytes).toString(16).toUpperCase();
		int n = bytes.length * 2 - str.length();
		if( n > 0 ) {
			String d = "%0"+n+"d";
			return String.format(d, 0)+str;
		}
		return str;
	}
}
