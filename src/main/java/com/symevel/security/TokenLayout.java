/*
 * Shows one Token as a list row. onFinishInflate looks up the three text views once after
 * inflation, and bind, which needs them, fills in the name, the cltcode after its label, and the
 * invalid mark only when the token is not available.
 */
package com.symevel.security;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TokenLayout extends RelativeLayout {
	private TextView mName;
	private TextView mCltcode;
	private TextView mStatus;

	public TokenLayout(Context context) {
		super(context);
	}

	public TokenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TokenLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mName = findViewById(R.id.token_name);
		mCltcode = findViewById(R.id.token_cltcode);
		mStatus = findViewById(R.id.token_status);
	}

	public void bind(Token token) {
		mName.setText(token.name);
		mCltcode.setText(getResources().getString(R.string.label_cltcode) + token.cltcode);
		mStatus.setText(token.available ? "" : getResources().getString(R.string.status_invalid));
	}
}
