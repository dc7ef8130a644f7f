/*
 * Feeds the tokens held in TokenStore's static list to a reorderable list, one row_otp row per
 * token. Count and items are read straight from that shared list. Moves and removals go through
 * TokenStore, which writes the whole list back to storage, and then the adapter calls
 * notifyDataSetChanged. Tapping a row either opens TokenActivity for that index or, for an
 * unavailable token, explains this in a dialog and drops the token.
 */
package com.symevel.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TokenAdapter extends BaseReorderableAdapter {												

	protected Context ctx;
	private LayoutInflater mLayoutInflater;
	private TokenStore store;

	public TokenAdapter(Context ctx,TokenStore tokenStore) {
		this.ctx = ctx;
		store = tokenStore;
		mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    protected void move(int a, int b) {
		// The store updates both the list and storage before the rows are redrawn.
		store.move(a, b);
		notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return TokenStore.getTokens().size();
    }

    @Override
    public Token getItem(int position) {
        return TokenStore.getTokens().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list index, so a token's id changes whenever rows are moved or removed.
        return position;
    }

    protected void remove(int position) {
    	TokenStore.remove(position);
       	notifyDataSetChanged();
    }

    @Override
    protected void bindView(View view, final int position) {
    	TokenLayout tl = (TokenLayout) view;
        final Token token = getItem(position);
        tl.bind(token);
        
        view.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				final Context ctx = v.getContext();

				if (token.available) {
					Intent intent = new Intent(ctx, TokenActivity.class);
					intent.putExtra("position", position);
					ctx.startActivity(intent);
				}else{
					// Invalid token: tell the user and drop it from the list
					Resources res = ctx.getResources(); 
	        		String msg = res.getString(R.string.label_cltcode)+token.cltcode+res.getString(R.string.label_invalid)+" "+res.getString(R.string.label_removed);
					new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton(R.string.btn_ok, null).show();
					// The static remove saves the shortened list, so the token is deleted from
					// storage as well.
					remove(position);
				}
				
			}
		});

    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return mLayoutInflater.inflate(R.layout.row_otp,parent,false);
    }
	
}
