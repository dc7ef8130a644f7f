/*
 * Keeps the tokens in a static list that mirrors the rows behind KeyProvider.CONTENT_URI, together
 * with a map of pending requests keyed by client code. An instance must be constructed first,
 * because it sets the static Context that every storage call uses. load rebuilds the list from
 * rows sorted by "position", decoding the base32 secret and hex uuid. Changes to the list are
 * followed by save, which deletes every row and inserts each token again with its list index as
 * its position. The list returned by getTokens is shared and live, so the adapter and
 * TokenActivity see each change directly.
 */
package com.symevel.security;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.symevel.otp.tools.Config;
import com.symevel.otp.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;

public class TokenStore{


	private static Context ctx;	
	private static ArrayList<Token> list = new ArrayList<>();
	private static Base32 base32 = new Base32();
	public static Config config = new Config();
	private static HashMap<String, Token> pending = new HashMap<>();

	public TokenStore(Context ctx){
		TokenStore.ctx = ctx;
	}

	public void setup(){
		load();
	}

	/*记录待申请的令牌，并移除已存储的同客户端码令牌*/
	public static void apply(String cltcode, int keyid, String name){
		// The pending token keeps only the client code, key id and name. If a stored token already
		// uses this client code, it is removed and the list is saved.
		Token t = new Token();
		t.cltcode = cltcode;
		t.keyid = keyid;
		t.name = name;
		pending.put(cltcode, t);

		t = get(cltcode);
		if(t != null)
			remove(t);
	}

	public static Token get(String c){

		if(c == null)
			return null;
		// A linear search that returns the first token with this client code.
		for (int i = 0; i < list.size(); i++) {
			Token t = list.get(i);
			if(t.cltcode.equals(c))
				return t;
			
		}
		return null;
	}
	
	public static int invalid(String c){
		for (int i = 0; i < list.size(); i++) {
			Token t = list.get(i);
			if(t.cltcode.equals(c)){
				// This only changes the in-memory flag; storage gets it on the next save or put.
				t.available = false;				
				return i;
			}
		}
		return -1;
	}
	
	public static Token isApply(String c){
		return pending.get(c);
	}
	
	public static void clrApply(String c){
		// A null argument clears every pending request.
		if(c!=null)
			pending.remove(c);
		else pending.clear();
	}

	public void load(){
		list.clear();

		Token t;
		ContentResolver cr = ctx.getContentResolver();
		Cursor mCursor = cr.query(KeyProvider.CONTENT_URI, null, null, null, "position");
		if(mCursor.moveToFirst()){
			do{
				t = new Token();
				t.cltcode = mCursor.getString(mCursor.getColumnIndex("cltcode"));
				t.keyid = mCursor.getInt(mCursor.getColumnIndex("keyid"));
				t.name = mCursor.getString(mCursor.getColumnIndex("name"));
				String secret = mCursor.getString(mCursor.getColumnIndex("secret"));
				t.secret = base32.decode(secret);
				t.uuid = Tools.hexStr2Bytes(mCursor.getString(mCursor.getColumnIndex("uuid")));
				int av  = mCursor.getInt(mCursor.getColumnIndex("available"));
				// A nonzero value leaves available as Token sets it.
				if(av == 0)
					t.available = false;
				list.add(t);
			}while(mCursor.moveToNext());
		}

		mCursor.close();
	}

	public static String add(Token t){
		int pos = getPosition(t.cltcode);
		// getPosition returns -1 for a null code and list.size() when nothing matches, so both
		// cases append a new token.
		if(pos < 0 || pos >= list.size()){
			Log.d("TokenStore", "add new");
			return put(t, -1);
		}else{
			Log.d("TokenStore", "add duplicate position "+pos);
			// An existing token with this client code is replaced by moving the new one to the
			// end. Example: [A,B,C] with a new B becomes [A,C,B'], and save rewrites positions 0
			// to 2.
			list.remove(pos);
			list.add(t);
			save();
		}
		return t.cltcode;
	}

	private static int getPosition(String c){
		if(c==null)
			return -1;
        for (int i=0;i<list.size();i++) {
            Token tk = list.get(i);
            if (tk.cltcode.equals(c))
            	return i;
        }
		return list.size();
	}

	protected static String put(Token t, int pos){
		Log.d("TokenStore", "save token cltcode "+t.cltcode+", position "+pos);
		ContentValues values = new ContentValues();
		values.put("cltcode", t.cltcode);
		values.put("secret", base32.encodeToString(t.secret));
		values.put("keyid", t.keyid);
		values.put("uuid", Hex.encodeHexString(t.uuid).toUpperCase());
		if(t.name!=null)
			values.put("name", t.name);
		// A negative pos stores the index the token is about to take when it is appended.
		values.put("position", pos < 0 ? list.size() : pos);
		values.put("available", t.available?1:0);
		
		ctx.getContentResolver().insert(KeyProvider.CONTENT_URI, values);

		// Only an append changes the list; save passes real indexes, so re-inserting existing
		// tokens adds nothing to the list.
		if(pos == -1){
			list.add(t);
		}
		return t.cltcode;
	}
	
    public static String remove(int pos){
    	Token t = list.remove(pos);
		save();
		return t.cltcode;
    }
    
    public static String remove(Token t){
    	list.remove(t);
    	save();
		return t.cltcode;
    }

	public static void save(){
		ContentResolver cr = ctx.getContentResolver();
        // Everything is deleted first, so the rows always match the list order exactly, with
        // positions numbered from 0.
        cr.delete(KeyProvider.CONTENT_URI, null, null);																//先删除全部数据
        Log.d("TokenStore", "save all size "+list.size());
		for(int i=0;i<list.size();i++){
			put(list.get(i), i);
		}		
	}

	public void move(int a, int b){
		Log.d("TokenStore", "move "+a+" to "+b);
		if(a == b)
			return;
		
		if(a<0 || a>=list.size() || b<0 || b>=list.size())
			return;
		
		// Example: [A,B,C,D] with move(0,2) removes A to give [B,C,D], then inserts it to give
		// [B,C,A,D].
		list.add(b,list.remove(a));
		save();	
		
	}


	public static ArrayList<Token> getTokens(){
		return list;
	}


	public static boolean isLocal(String c, int key) {
		// Returns true only when a stored token matches both the client code and a positive key
		// id.
		if(c == null || key <= 0)
			return false;

		for (int i = 0; i < list.size(); i++) {
			Token t = list.get(i);
			if (t.cltcode.equals(c) && t.keyid == key)										//客户端码相符且密钥相同
				return true;
		}

		return false;
	}
}
