/*
 * Shows the one-time code of a single stored token, with a countdown of about a minute before the
 * code display resets. onCreate takes the token's index from the "position" extra and looks it up
 * in TokenStore's shared list, then starts the countdown at once. startCounter creates the OTPCode
 * and posts this Runnable to a Handler. Each run redraws the current code and the seconds left,
 * then re-posts itself one second later. When the count runs out, stopCounter shows the default
 * text and the generate button again. onDestroy removes any pending callback.
 */
package com.symevel.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TokenActivity extends Activity implements View.OnClickListener, Runnable{
	private Token t;
	private Handler handler;
	private TextView tvOtp,tvCounter;
	private String totp;
	private int pos;
	protected int stepCounter = 0;
	protected String clock = "";
	protected SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	private final String newline = "\r\n";
	protected OTPCode mCodes;																			//保存发生OTP参数

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("TokenActivity","onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		// This request code with RESULT_OK closes this screen as well.
		if( resultCode == Activity.RESULT_OK && requestCode == SystemVariable.ACTIVITY_TOKEN_DEL) {
			finish();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);
        tvOtp = findViewById(R.id.tv_otp);

        tvCounter = findViewById(R.id.label_counter);
        tvCounter.setVisibility(View.INVISIBLE);

        findViewById(R.id.lnk_token_return).setOnClickListener(this);
        findViewById(R.id.btn_gen_otp).setOnClickListener(this);

        Intent intent = getIntent();
        // Index into TokenStore.getTokens(); TokenAdapter puts the row position here when a row is
        // tapped.
        pos = intent.getIntExtra("position", -1);
        t = TokenStore.getTokens().get(pos);

		startCounter();
    }

    /**
     * Builds the label, client code, generation time, a line break and the code. Only the code is
     * recoloured and enlarged. Example: a 6-character code in a 30-character text gives start 24
     * and end 30. A null argument shows the def_otp string instead.
     */
    protected void setSpannableContent(String m){
		if(m == null)
			this.totp = getResources().getString(R.string.def_otp);
		else this.totp = m;
		String txt = getResources().getString(R.string.label_cltcode)+t.cltcode+clock+newline+this.totp;
		int start = txt.length()-this.totp.length();
		int end = txt.length();
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF009F87);
		SpannableString sb=new SpannableString(txt);
		sb.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		RelativeSizeSpan sizeSpan=new RelativeSizeSpan(3f);
		sb.setSpan(sizeSpan, start, end , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sizeSpan=new RelativeSizeSpan(2f);
		// start-2 to start covers the two characters of "\r\n", so the line break is drawn at
		// double size.
		sb.setSpan(sizeSpan, start-2, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvOtp.setText(sb, BufferType.SPANNABLE);
	}

	public void startCounter(){
        mCodes = t.generateOTP();
        findViewById(R.id.btn_gen_otp).setVisibility(View.INVISIBLE);
		// With the post-decrement in run, the label shows 60 down to 1, and the 61st run sees 0
		// and calls stopCounter.
		stepCounter = 60;
		// Records the time the code was generated, so setSpannableContent can show it after the
		// client code.
		clock = " ("+sdf.format(new Date())+")";
		handler = new Handler();
		// The first tick runs as soon as the looper reaches it, so the code appears without a
		// one-second wait.
		handler.post(this);
	}

	public void stopCounter(){
		if(handler!=null){
			handler.removeCallbacks(this);
		}
		tvCounter.setVisibility(View.INVISIBLE);
		// Clearing clock drops the time suffix from the default text drawn on the next line.
		clock = "";
		setSpannableContent(null);
		findViewById(R.id.btn_gen_otp).setVisibility(View.VISIBLE);
		handler = null;
		mCodes = null;
	}

	@Override
	public void run() {
		if(stepCounter > 0){
			// mCodes is re-read on every tick, so the shown code follows getCurrentCode as it
			// changes.
			setSpannableContent(mCodes.getCurrentCode());
			String label = getResources().getString(R.string.txt_token);
			String counter = String.valueOf(stepCounter--);
			String txt = label+counter+ getResources().getString(R.string.txt_token2);
			int start = label.length();
			int end = start+counter.length();

			ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFFFFD200);
			SpannableString sb=new SpannableString(txt);
			sb.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			RelativeSizeSpan sizeSpan=new RelativeSizeSpan(2f);
			sb.setSpan(sizeSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvCounter.setText(sb, BufferType.SPANNABLE);
			tvCounter.setVisibility(View.VISIBLE);
			// Re-posts itself to produce the one-second cadence; stopCounter or onDestroy breaks
			// the chain.
			handler.postDelayed(this, 1000);
		}else stopCounter();
	}

	@Override
	protected void onDestroy() {
		// Removing the callback stops a pending tick from reaching this screen's views after it is
		// destroyed.
		if(handler!=null){
			handler.removeCallbacks(this);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_gen_otp:																		//按钮生成一次性口令
			startCounter();		
			break;
		case R.id.lnk_token_return:
			// Stops the countdown first so no tick is left queued when the screen finishes.
			stopCounter();
			finish();
			break;
		}
		
	}

}
