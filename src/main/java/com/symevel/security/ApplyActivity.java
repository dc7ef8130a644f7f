/*
 * Applies for a token. The user enters a client code, a password and a required name. The password
 * is combined with PWD_HDR and its byte length, hashed with SHA and turned into hex, and a
 * ByteChannelTask sends the code, the hash, the device id, an override flag and the name. If
 * TokenStore already holds a token for the code, OverrideActivity is asked first, and its result
 * comes back through onActivityResult with override set. On success, pressing OK opens
 * AddActivity, and when that returns this activity finishes.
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
import android.widget.Toast;

import com.symevel.otp.REPLY;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApplyActivity extends Activity implements View.OnClickListener,TextWatcher{
	
	private EditText  mLogin;
	private EditText  mPasswd;
	private EditText  mName;
	/**
	 * Code and name of the request in flight. runTask sets them, and handleReply and cancel clear
	 * them; the idle values are an empty string and null.
	 */
	protected String  tmpLoginId="";
	protected String  tmpName=null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ApplyActivity", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// On a confirmed override, the request is rebuilt from the extras that OverrideActivity
		// returns. Starting that activity ran onPause and cancel, which cleared the form, so the
		// extras hold the only copy of the input.
		if ((resultCode == RESULT_OK) && (requestCode == SystemVariable.ACTIVITY_OVERIDE)) {
			try {
				runTask(
						data.getStringExtra("cltcode"),
						data.getStringExtra("hPasswd"),
						data.getStringExtra("name"), true);
			} catch (Exception e) {
				Log.d("ApplyActivity",Log.getStackTraceString(e));
			}
		}
		// Returning from AddActivity ends this activity whatever the result code is.
		if(requestCode == SystemVariable.ACTIVITY_AUTH) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply);

		this.mLogin = findViewById(R.id.ed_apply_login);
		this.mPasswd = findViewById(R.id.ed_apply_pwd);
		this.mName = findViewById(R.id.ed_apply_remark);
		this.progressBar = findViewById(R.id.progressBar_apply);
		tmpLoginId = "";
		findViewById(R.id.lnk_apply_return).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_register).setClickable(false);
		mLogin.addTextChangedListener(this);
		mPasswd.addTextChangedListener(this);
	}

 
	
	public void onClick(View v) {
		Log.d("ApplyActivity.onClick", v.toString());
		switch(v.getId()) {
		case R.id.lnk_apply_return:
			finish();
			break;
		case R.id.btn_register:
			String cltcode=mLogin.getText().toString();
			String passwd=mPasswd.getText().toString();
			String name = mName.getText().toString();
			// A blank name becomes null and is rejected below. The name is required even though an
			// empty name does not keep the button unclickable.
			if(name.trim().equalsIgnoreCase("")) {
				name=null;
			}
			// hashPasswd returns null for an empty password or a missing digest, and either case
			// counts as bad input.
			String hpasswd=hashPasswd(passwd);
			if((hpasswd==null)||(cltcode.trim().equals(""))||(passwd.trim().equals(""))||
					(name==null)){
				Toast.makeText(this,R.string.reg_input_failure, Toast.LENGTH_LONG).show();
				return;
			}
			// An existing token for this code needs confirmation first. The values travel as
			// extras because pausing this activity clears the form.
			if(TokenStore.get(cltcode)!=null) {
				Intent intent = new Intent(this, OverrideActivity.class);
				intent.putExtra("cltcode", cltcode);
				intent.putExtra("hPasswd", hpasswd);
				intent.putExtra("name", name);
				startActivityForResult(intent, SystemVariable.ACTIVITY_OVERIDE);
			} else
			this.runTask(cltcode, hpasswd, name ,false);
			break;
		}
	}
	
	/**
	 * Records the code and name for handleReply, then builds the task. The passwd argument
	 * receives the hex hash, which is sent as its UTF-8 bytes.
	 */
	protected void runTask(String cltcode,String passwd,String name,boolean override) {

		this.tmpLoginId = cltcode;
		this.tmpName = name;
		byte[] passwdBytes;

		try {
			passwdBytes = passwd.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			passwdBytes = passwd.getBytes();
		}

		this.task = new ByteChannelTask(cltcode, passwdBytes,
				SystemVariable.DEVICE, override, 0,name) {
			@Override
			protected Void doInBackground(Void... params) {
				super.doInBackground(params);
				// Waits on the task's reply, sleeping THREADSLEEP between checks, until it is no
				// longer RUNNING.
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
				progressBar.setVisibility(View.VISIBLE);
				findViewById(R.id.btn_register).setClickable(false);
				findViewById(R.id.lnk_apply_return).setClickable(false);
				mLogin.setEnabled(false);
				mPasswd.setEnabled(false);
				mName.setEnabled(false);
			}

			@Override
			protected void onPostExecute(Void v) {
				super.onPostExecute(v);
				progressBar.setVisibility(View.GONE);
				findViewById(R.id.lnk_apply_return).setClickable(true);
				mLogin.setEnabled(true);
				mPasswd.setEnabled(true);
				mName.setEnabled(true);

				// keyid and smsmobile are read from the task once the reply is known.
				handleReply(reply, keyid, smsmobile);
			}
		};

		this.task.execute();
	}

	public void toAddActivity(String cltcode,String name) {
		Intent intent = new Intent(this, AddActivity.class);
		intent.putExtra("cltcode", cltcode);
		intent.putExtra("name", name);
		startActivityForResult(intent, SystemVariable.ACTIVITY_AUTH);
	}
	
	protected void handleReply(int reply,int keyid,String mobile) {
		String message="";
		switch (reply) {
		case SystemVariable.REPLY.CANCEL:
			break;
		case SystemVariable.REPLY.DISCONNECT:
			message = getString(R.string.handle_disconnect);
			break;
		case SystemVariable.REPLY.TIMEOUT:
			message = getString(R.string.handle_timeout);
			break;
		case REPLY.REG_SMS_ACC_ERROR:
			message = getString(R.string.reg_sms_acc_err);
			break;
		case REPLY.REG_SMS_FAIL:
			message = getString(R.string.reg_sms_fail);
			break;
		case REPLY.REG_MAX_KEY:
			message = getString(R.string.reg_key_max);
			break;
		case REPLY.LOGINPWD_FAIL:
			message = getString(R.string.reg_pwd_fail);
			break;
		case REPLY.ACC_UNAVAILABLE:
			message = getString(R.string.login_unavailable);
			break;
		case REPLY.SUCCEED:
			TokenStore.apply(this.tmpLoginId, keyid, this.tmpName);
			// Finals are copied before the pending values are cleared, because the OK handler runs
			// later and still needs them.
			final String passloginId=this.tmpLoginId;
			final String passName = this.tmpName;
			this.tmpLoginId = "";
			this.tmpName = null;
			findViewById(R.id.btn_register).setClickable(false);
			mPasswd.setText("");
			mLogin.setText("");
			mName.setText("");
			String success;
			if(mobile.indexOf('@')>0) {
				success = getString(R.string.reg_success_email,mobile);
			}else {
				success = getString(R.string.reg_success,mobile);
			}
			// The dialog cannot be dismissed without pressing OK, so success always leads on to
			// AddActivity.
			new AlertDialog.Builder(this)
			.setMessage(success)
			.setTitle(R.string.title_apply)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					toAddActivity(passloginId,passName);
				}
			})
			.setCancelable(false)
			.show();
			break;
		default:
			message = getString(R.string.handle_error);
			break;
		}

		// Each failure drops the pending request and clears the password, so the user must type it
		// again. The register button stays unclickable until then.
		if (reply != REPLY.SUCCEED && reply!=SystemVariable.REPLY.CANCEL) {
			this.tmpLoginId = "";
			this.tmpName = null;
			mPasswd.setText("");
			findViewById(R.id.btn_register).setClickable(false);
			if (reply == REPLY.REG_MAX_KEY) {
				new AlertDialog.Builder(this).setMessage(message)
						.setTitle(R.string.title_apply)
						.setPositiveButton(R.string.btn_ok, null).show();	
			} else {
				new AlertDialog.Builder(this).setMessage(message)
						.setTitle(R.string.title_apply)
						.setPositiveButton(R.string.btn_ok, null).show();
			}
		}
	}
	
	public void afterTextChanged(Editable s) {

	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	/**
	 * Runs on edits to the login or password field. The register button is clickable only while
	 * both are non-empty.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		findViewById(R.id.btn_register).setClickable(false);
		if(mLogin.getText().length()==0) return;
		if(mPasswd.getText().length()==0) return;
		findViewById(R.id.btn_register).setClickable(true);

	}
	
	
	
	/**
	 * Returns null for a null or empty password, or when the SHA digest is unavailable. The digest
	 * input is PWD_HDR followed by the UTF-8 password. Bytes 5 and 6 are then overwritten with the
	 * password's byte length, high byte first, so PWD_HDR needs at least 7 bytes to keep that
	 * field inside the header. For example, "abc" is 3 bytes and is written as 0x00 0x03.
	 */
	protected String hashPasswd(String passwd) {

		if (passwd == null) return null;
		if (passwd.equals("")) return null;

		byte[] passwdBytes;
		byte[] hdrPasswd;
		byte[] digest=null;

		try {
			passwdBytes = passwd.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("Hash Password Exception", Log.getStackTraceString(e));
			passwdBytes = passwd.getBytes();
		}
		
		hdrPasswd = new byte[passwdBytes.length+SystemVariable.PWD_HDR.length];
		System.arraycopy(SystemVariable.PWD_HDR, 0, hdrPasswd, 0, SystemVariable.PWD_HDR.length);
		System.arraycopy(passwdBytes, 0, hdrPasswd, SystemVariable.PWD_HDR.length, passwdBytes.length);
		
		short2Byte(passwdBytes.length,hdrPasswd,5);
	    
		try {
			MessageDigest mDigest = MessageDigest.getInstance("SHA");
			mDigest.update(hdrPasswd);
			digest = mDigest.digest();
			return toHex(digest);
		} catch (NoSuchAlgorithmException e) {
			Log.e("Hash Password Exception", Log.getStackTraceString(e));
		}

		return null;
	}
	
	/**
	 * Pads the BigInteger hex with zeros to two characters per byte. For example, {0x00, 0x0F}
	 * gives "F", the padding is 4 - 1 = 3, and "%03d" of 0 is "000", so the result is "000F".
	 */
	protected String toHex(byte[] bytes) {

		String result = new BigInteger(1, bytes).toString(16).toUpperCase();

		int padding = bytes.length * 2 - result.length();
		if (padding > 0) {
			String formatstr = "%0" + padding + "d";
			result = String.format(formatstr, 0) + result;
		}

		return result;

	}
	
	/**
	 * Writes the low 16 bits of n into b[off] (high byte) and b[off+1] (low byte). For example,
	 * 300 gives 0x01 and 0x2C; higher bits are dropped, so lengths above 65535 wrap.
	 */
	private void short2Byte(int n,byte[] b,int off) {
		b[off+1] = (byte) (n & 0xff);//低位
		b[off] = (byte) (n >>> 8 & 0xff);//高位
	}
	@Override
	protected void onPause() {
		// Any pause, including opening OverrideActivity or AddActivity, cancels the task and
		// clears the form.
		cancel();
		super.onPause();
	}
	
	/**
	 * Cancels the task and runs its onPostExecute directly, so the widgets are restored and
	 * handleReply sees the task's current reply. The form and the pending request are then
	 * cleared.
	 */
	protected void cancel() {
		if (task != null) {
			task.cancel();
			task.onPostExecute(null);
		}

		progressBar.setVisibility(View.GONE);
		findViewById(R.id.lnk_apply_return).setClickable(true);
		mName.setText("");
		mName.setEnabled(true);
		mPasswd.setText("");
		mPasswd.setEnabled(true);
		mLogin.setText("");
		mLogin.setEnabled(true);
		mLogin.requestFocus();
		this.tmpLoginId = "";
		this.tmpName = null;
	}
	
	protected ProgressBar progressBar;

	protected ByteChannelTask task;
}
