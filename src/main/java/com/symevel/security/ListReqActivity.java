/*
 * Collects a login, password and one-time code, hashes the password, and sends all three through a
 * ByteChannelTask to request a key list; on success it opens ListActivity with the returned list.
 * The submit button is enabled only while all three fields are non-empty, and losing focus on the
 * login field looks up a stored Token to prefill the code. While the task runs, the inputs are
 * locked and a progress bar shows; onPostExecute unlocks them and hands the task's reply to
 * handleReply. handleReply either clears the form behind an alert or launches the list. Pausing
 * the activity cancels the task and resets the form.
 */
package com.symevel.security;

import android.app.Activity;
import android.app.AlertDialog;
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
import java.util.LinkedList;
import java.util.TreeMap;

public class ListReqActivity extends Activity implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    private EditText                    mLogin;
    private EditText                    mPasswd;
    private EditText                    mOTP;

    protected ByteChannelTask           task;
    protected ProgressBar               progressBar;
    /**
     * Login last checked when the login field lost focus; handleReply passes this, not the field's
     * current text, to ListActivity.
     */
    protected String                    tmpLoginId  = "";
    /**
     * Token stored for tmpLoginId, or null when none was found or after a reset.
     */
    protected Token                     token       = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_req);

        mLogin      = findViewById(R.id.ed_list_req_login);
        mPasswd     = findViewById(R.id.ed_list_req_pwd);
        mOTP        = findViewById(R.id.ed_list_req_otp);

        progressBar = findViewById(R.id.progressBar_list_req);

        tmpLoginId  = "";

        findViewById(R.id.lnk_list_req_return).setOnClickListener(this);
        findViewById(R.id.btn_list_req).setOnClickListener(this);
        // Starts disabled; onTextChanged turns it on once all three fields hold text.
        findViewById(R.id.btn_list_req).setEnabled(false);

        mLogin.addTextChangedListener(this);
        // Only the login field gets the focus listener, so onFocusChange can cast its view to
        // EditText.
        mLogin.setOnFocusChangeListener(this);

        mPasswd.addTextChangedListener(this);

        mOTP.addTextChangedListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Any return from ListActivity, whatever its result code, closes this screen too.
            case SystemVariable.ACTIVITY_LIST_REQ:
                finish();
                break;
        }

    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Acts on losing focus, so the lookup runs once the user leaves the login field.
        if(hasFocus != true) {
            EditText editText = (EditText) v;
            checkLogin(editText.getText().toString());
        }
    }

    protected void checkLogin(String cltcode) {
        if(
            cltcode == null
        ||  cltcode.trim().equals("")
        ) {
            tmpLoginId = "";
            token = null;
        }
        
        tmpLoginId = cltcode;
        // Looks the login up in TokenStore; when a token exists, the code field is filled with the
        // head of generateOTP's chain, the code for the current time window.
        token = TokenStore.get(tmpLoginId);
        if(token != null) {
            OTPCode otpCode = token.generateOTP();
            mOTP.setText(otpCode.otpcode);
        }
    }


    @Override
    public void onClick(View v) {
        String  cltcode, password, otpCode, hPasswd;
        byte[]  binPasswd;
        
        Log.d("ListReqActivity.onClick", v.toString());
        switch(v.getId()) {
            case R.id.lnk_list_req_return: {
                finish();
                break;
            }

            case R.id.btn_list_req: {
                cltcode = mLogin.getText().toString();
                password = mPasswd.getText().toString();
                otpCode = mOTP.getText().toString();
                // hashPasswd returns null for an empty password, so a null hash also catches that
                // case; a password of only spaces still hashes but fails the trim test below.
                hPasswd = hashPasswd(password);
                if(
                    hPasswd == null
                ||  cltcode.trim().equals("")
                ||  password.trim().equals("") || otpCode == null || otpCode.trim().equals("")
                ) {
                    Toast.makeText(this, R.string.list_req_input_fail, Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        // The task is sent the encoded hex digest, not the raw password; if the
                        // named charset is missing, the platform default is used.
                        binPasswd = hPasswd.getBytes(SystemVariable.ENCODING);

                    } catch (UnsupportedEncodingException e) {
                        binPasswd = hPasswd.getBytes();
                    }

                    // reply, keymap and sortkey are fields the task fills while it runs.
                    task = new ByteChannelTask(cltcode, binPasswd, otpCode) {

                        @Override
                        protected Void doInBackground(Void... params) {
                            super.doInBackground(params);

                            // Polls every THREADSLEEP milliseconds until the task's reply moves
                            // off RUNNING, so onPostExecute only runs after a final reply.
                            while(reply == SystemVariable.REPLY.RUNNING)
                                try {
                                    Thread.sleep(SystemVariable.THREADSLEEP);

                                } catch (InterruptedException e) {}

                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressBar.setVisibility(ProgressBar.VISIBLE);
                            // Locks the form and the back link so input can't change while the
                            // request is pending.
                            findViewById(R.id.btn_list_req).setEnabled(false);
                            findViewById(R.id.lnk_list_req_return).setClickable(false);
                            mLogin.setEnabled(false);
                            mPasswd.setEnabled(false);
                            mOTP.setEnabled(false);
                        }

                        @Override
                        protected void onPostExecute(Void nothing) {
                            super.onPostExecute(nothing);
                            progressBar.setVisibility(ProgressBar.GONE);
                            // The submit button is left disabled here; it comes back through
                            // onTextChanged once the fields are edited.
                            findViewById(R.id.lnk_list_req_return).setClickable(true);
                            mLogin.setEnabled(true);
                            mPasswd.setEnabled(true);
                            mOTP.setEnabled(true);
                            handleReply(reply, keymap, sortkey);
                        }

                    };
                    task.execute();
                }
                break;
            }
        }
    }

    /**
     * Maps the task's reply code to a message. CANCEL does nothing and SUCCEED opens ListActivity.
     * Every other code, known or not, clears the form and the token and shows an alert titled for
     * the list request.
     */
    protected void handleReply(int err, TreeMap<Integer, String[]> keylist, LinkedList<Integer> keys) {
        String msg = "";
        
        switch(err) {
            case SystemVariable.REPLY.CANCEL: {
                break;  // cancel, do nothing
            }

            case SystemVariable.REPLY.DISCONNECT: {
                msg = getString(R.string.handle_disconnect);
                break;
            }

            case SystemVariable.REPLY.TIMEOUT: {
                msg = getString(R.string.handle_timeout);
                break;
            }

            case REPLY.KEY_UNAVAILABLE: {
                msg = getString(R.string.list_req_unavailable);
                break;
            }

            case REPLY.ACC_UNAVAILABLE: {
                msg = getString(R.string.login_unavailable);
                break;
            }

            case REPLY.LOGINPWD_FAIL: {
                msg = getString(R.string.list_req_pwd_fail);
                break;
            }

            case REPLY.UNMATCH: {
                msg = getString(R.string.list_req_otp_fail);
                break;
            }

            case REPLY.SUCCEED: {
                findViewById(R.id.btn_list_req).setEnabled(false);
                // The hash must be taken before the password field is cleared on the next line,
                // because it is read back from that field.
                String hPasswd = hashPasswd(mPasswd.getText().toString());
                mPasswd.setText("");
                mLogin.setText("");
                mOTP.setText("");
                Intent intent = new Intent(this, ListActivity.class);
                intent.putExtra(SystemVariable.EXTRA_CLTCODE, tmpLoginId);
                intent.putExtra(SystemVariable.EXTRA_KEYLIST, keylist);
                intent.putExtra(SystemVariable.EXTRA_SORTKEY, keys);
                intent.putExtra(SystemVariable.EXTRA_HPASSWD, hPasswd);
                // Started for result so onActivityResult can close this screen when the list
                // screen returns.
                startActivityForResult(intent, SystemVariable.ACTIVITY_LIST_REQ);
                break;
            }

            default: {
                // Any unlisted reply code gets the generic error message.
                msg = getString(R.string.handle_error);
                break;
            }
        }

        if(
            err != REPLY.SUCCEED
        &&  err != SystemVariable.REPLY.CANCEL
        ) {
            // Clearing the fields fires onTextChanged, which also keeps the button disabled.
            mPasswd.setText("");
            mOTP.setText("");
            mLogin.setText("");
            token = null;
            findViewById(R.id.btn_list_req).setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg).setTitle(R.string.title_req_list)
            .setPositiveButton(R.string.btn_ok, null).show();
        }

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Disables first, then re-enables only if none of the three fields is empty; it checks
        // every field, not just the one that changed.
        findViewById(R.id.btn_list_req).setEnabled(false);

        if(mLogin.getText().length() == 0)
            return;

        if(mPasswd.getText().length() == 0)
            return;

        if(mOTP.getText().length() == 0)
            return;

        findViewById(R.id.btn_list_req).setEnabled(true);
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the PWD_HDR bytes followed by the encoded password and writes the password length
     * into bytes 5 and 6 of that copy. It then digests the copy with the algorithm named by
     * SystemVariable.HASH and returns the digest as upper-case hex. Returns null for null or empty
     * input, or when the algorithm is unavailable.
     */
    protected String hashPasswd(String value) {
        if(value == null)
            return null;

        if(value.equals(""))
            return null;

        byte[] passwd, hash;
        try {
            passwd = value.getBytes(SystemVariable.ENCODING);

        } catch (UnsupportedEncodingException e) {
            Log.e("Hash Password Exception", Log.getStackTraceString(e));

            passwd = value.getBytes();
        }

        // PWD_HDR has seven bytes, so the password starts at index 7 and the length lands on
        // header bytes 5 and 6; only the copy is changed, not the shared PWD_HDR array.
        hash = new byte[passwd.length + SystemVariable.PWD_HDR.length];
        System.arraycopy(SystemVariable.PWD_HDR, 0, hash, 0, SystemVariable.PWD_HDR.length);
        System.arraycopy(passwd, 0, hash, SystemVariable.PWD_HDR.length, passwd.length);
        // For a 300-byte password, byte 5 becomes 0x01 and byte 6 becomes 0x2C.
        short2Byte(passwd.length, hash, 5);
        try {
            MessageDigest md = MessageDigest.getInstance(SystemVariable.HASH);
            md.update(hash);
            hash = md.digest();
            return toHex(hash);

        } catch (NoSuchAlgorithmException e) {
            Log.e("Hash Password Exception", Log.getStackTraceString(e));
            return null;
        }
    }

    protected String toHex(byte[] hash) {
        // BigInteger with signum 1 reads the bytes as unsigned, but toString drops leading zero
        // digits; the padding restores them so the result has two characters per byte. For bytes
        // 0x00 0x0F, toString gives F, len is 3, and the result is 000F.
        String hex = new BigInteger(1, hash).toString(16).toUpperCase();
        int len	= hash.length * 2 - hex.length();
        if(len > 0)
            hex	= String.format("%0" + len + "d", 0) + hex;
        return hex;
    }

    /**
     * Writes the low 16 bits of value big-endian into array[offset] and array[offset+1]; any
     * higher bits are dropped.
     */
    private void short2Byte(int value, byte[] array, int offset) {
        array[offset + 1]	= (byte) (value & 0xff);
        array[offset]   	= (byte) ((value >>> 8) & 0xff);
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause so the request is stopped and the form wiped whenever the
        // screen leaves the foreground.
        cancel();
        super.onPause();
    }

    protected void cancel() {
        if(task != null) {
            // onPostExecute is called directly here to unlock the inputs and pass the task's
            // current reply to handleReply.
            task.cancel();
            task.onPostExecute(null);
        }
        // Resets the form, focus and login state even when no task was ever started.
        progressBar.setVisibility(ProgressBar.GONE);
        findViewById(R.id.lnk_list_req_return).setClickable(true);
        mOTP.setText("");
        mOTP.setEnabled(true);
        mPasswd.setText("");
        mPasswd.setEnabled(true);
        mLogin.setText("");
        mLogin.setEnabled(true);
        mLogin.requestFocus();
        tmpLoginId = "";
        token = null;
    }
}
