/*
 * Row view for one key that shows its model, reference, creation time and status, and keeps
 * cltcode, keyid and name for the delete click. Child views are looked up once in onFinishInflate,
 * so bind only works on a view inflated from layout XML. bind marks keys stored locally and hides
 * the delete icon for invalid or disabled keys.
 */
package com.symevel.security;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symevel.otp.Status;

public class KeyLayout extends RelativeLayout {
	private TextView mModel;
	private TextView mRef;
	private TextView mCtime;
	private TextView mStatus;
	private ImageView vDel;

	/**
	 * Identity of the bound key; the getters return it and KeyAdapter sends it to DeleteActivity.
	 */
	private int keyid = 0;
	private String cltcode = "";
	private String name = "";

	public KeyLayout(Context context) {
		super(context);
	}

	public KeyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeyLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public String getCltcode() {
		return cltcode;
	}

	public int getKeyid() {
		return keyid;
	}

	public String getName() {
		return name;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mModel = findViewById(R.id.key_model);
		mRef = findViewById(R.id.key_ref);
		mCtime = findViewById(R.id.key_ctime);
		mStatus = findViewById(R.id.key_status);
		vDel = findViewById(R.id.image_key_drop);
	}

	public void bind(String _cltcode, int id, String model, String ref, String ctime, char status, OnClickListener clickHandler) {
		cltcode = _cltcode;
		keyid = id;
		// The reference text is what DeleteActivity shows as the name.
		name= ref;

		if( TokenStore.isLocal(_cltcode, id) ) {
			model += " " + getResources().getString(R.string.label_local);
		}
		mModel.setText(model);
		mRef.setText(ref);
		mCtime.setText(ctime);
		// Unknown status chars give an empty label.
		switch( status ) {
		case Status.AVAILABLE:
			mStatus.setText(getResources().getString(R.string.status_available));
			break;
		case Status.INVALID:
			mStatus.setText(getResources().getString(R.string.status_invalid));
			break;
		case Status.REGISTERED:
			mStatus.setText(getResources().getString(R.string.status_registered));
			break;
		case Status.DISABLE:
			mStatus.setText(getResources().getString(R.string.status_disable));
			break;
		default:
			mStatus.setText("");
			break;
		}

		// Invalid and disabled keys get no delete icon.
		if( status == Status.INVALID || status == Status.DISABLE ) {
			vDel.setVisibility(View.GONE);
		}
		else {
			vDel.setVisibility(View.VISIBLE);
			vDel.setOnClickListener(clickHandler);
		}

		this.setEnabled(true);
	}
}
