/*
 * Runs the main token screen. It opens the TokenStore, records device identity in SystemVariable's
 * static fields, binds a TokenAdapter to the list, and starts a KEYSYNC ByteChannelTask whose
 * reply can mark stored tokens invalid. A DataSetObserver on the adapter switches between the list
 * with its text blocks and an empty view each time the adapter reports a change. onResume and
 * onPause trigger that change, and so does handleReply when a token changed. A popup menu and a
 * shortcut link start other screens or open web pages.
 */
package com.symevel.security;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.symevel.otp.MsgId;
import com.symevel.otp.REPLY;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.codec.binary.Hex;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Created and set up in onCreate before anything reads tokens; handleReply works through
     * TokenStore's static methods.
     */
    public  TokenStore  store;
    private TokenAdapter
                        mTokenAdapter;
    private TextView    scReg;
    private DataSetObserver
                        mDataSetObserver;
    protected ByteChannelTask task;
    private ImageView   mMenu;
    private PopupMenu   mPopupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        store = new TokenStore(this);       //init token storage
        store.setup();
        // ANDROID_ID, DEVICE and MODEL are written here on each onCreate and shared through
        // SystemVariable's static fields.
        SystemVariable.ANDROID_ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        
        try {
            // DEVICE holds the ID's encoded bytes, falling back to the platform charset.
            SystemVariable.DEVICE = SystemVariable.ANDROID_ID.getBytes(SystemVariable.ENCODING);
        } catch (UnsupportedEncodingException e) {
            SystemVariable.DEVICE = SystemVariable.ANDROID_ID.getBytes();
        }

        // Manufacturer and model are each trimmed, then joined with a single space.
        SystemVariable.MODEL = Build.MANUFACTURER.trim() + " " + Build.MODEL.trim();
        Log.d("android ID", SystemVariable.ANDROID_ID);
        Log.d("device", Hex.encodeHexString(SystemVariable.DEVICE));
        Log.d("model", SystemVariable.MODEL);
        
        mTokenAdapter = new TokenAdapter(this, store);
        ListView listview = findViewById(R.id.otp_list);
        listview.setAdapter(mTokenAdapter);

        //after listview setup
        task = new ByteChannelTask(MsgId.KEYSYNC) {

            @Override
            protected Void doInBackground(Void... values) {
                super.doInBackground(values);

                // Polls every THREADSLEEP milliseconds until the reply leaves RUNNING, so
                // onPostExecute sees the final reply and sync list.
                while(reply == SystemVariable.REPLY.RUNNING)
                    try {
                        Thread.sleep(SystemVariable.THREADSLEEP);

                    } catch (InterruptedException e) {}

                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                super.onPostExecute(nothing);
                // synclist is the task's list of KeySync entries.
                handleReply(reply, synclist);
            }
        };
        task.execute();

        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Runs on every notifyDataSetChanged; an empty adapter hides the list and the four
                // text blocks and shows only the empty view.
                if(mTokenAdapter.getCount() == 0) {
                    findViewById(R.id.otp_list).setVisibility(View.GONE);
                    findViewById(R.id.main_content_1).setVisibility(View.GONE);
                    findViewById(R.id.main_content_2).setVisibility(View.GONE);
                    findViewById(R.id.main_content_3).setVisibility(View.GONE);
                    findViewById(R.id.main_content_4).setVisibility(View.GONE);
                    findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                    findViewById(R.id.otp_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_content_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_content_2).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_content_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_content_4).setVisibility(View.VISIBLE);
                    // Called on each change while the list is non-empty, so the spans are rebuilt
                    // every time.
                    setHyperLink();
                }
            }
        };

        // Registered in onCreate, before the first onResume, so onResume's notify sets the initial
        // visibility.
        mTokenAdapter.registerDataSetObserver(mDataSetObserver);
        mMenu = findViewById(R.id.main_menu);
        mPopupMenu = new PopupMenu(this, mMenu);
        mMenu.setOnClickListener(this);
        mPopupMenu.getMenu().clear();
        mPopupMenu.getMenuInflater().inflate(R.menu.menu_main, mPopupMenu.getMenu());
        mPopupMenu.setOnMenuItemClickListener(this);
        scReg = findViewById(R.id.shortcut_apply);
        scReg.setOnClickListener(this);
    }

    /**
     * Acts only on SUCCEED. For each synced entry it looks up the stored token by cltcode, logs a
     * keyid mismatch without acting on it, and invalidates tokens the server flags. The store is
     * saved and the adapter refreshed once, and only when at least one token changed; any other
     * reply leaves everything unchanged.
     */
    protected void handleReply(int reply, Vector<KeySync> vector) {
        Log.d("KeySync Response", "REPLY - " + reply);
        boolean change = false;
        
        if(reply == REPLY.SUCCEED) {
            for(KeySync sync : vector) {
                Token token = TokenStore.get(sync.cltcode);
                if(token.keyid != sync.keyid)
                    Log.e("KeySync Error", "Non match keyid " + token.keyid + "/" + sync.keyid);

                // 'I' marks a key the server no longer accepts
                if(sync.available == KeySync.INVALID) {
                    TokenStore.invalid(sync.cltcode);
                    change = true;
                }
            }
            
            if(change)
                TokenStore.save();
        }

        if(change)
            mTokenAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return to the foreground so the observer reapplies the list or the
        // empty view.
        mTokenAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTokenAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        mTokenAdapter.unregisterDataSetObserver(mDataSetObserver);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.main_menu:{
                // The menu was inflated once in onCreate; a click only shows it.
                mPopupMenu.show();
                break;
            }
            case R.id.shortcut_apply: {
                Intent intent = new Intent(this, ApplyActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent;
        // Returns true for every item below, so the click counts as handled even for an unlisted
        // id.
        switch(item.getItemId()) {
            case R.id.action_list: {
                intent = new Intent(this, ListReqActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_faq: {
                intent = new Intent();
                // Opens the page in any app that handles browsable VIEW intents.
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.BROWSABLE");
                Uri response_uri = Uri.parse("http://www.vendor.example/m/android_link.html?page=OTP_FAQ");
                intent.setData(response_uri);
                startActivity(intent);
                break;
            }
            case R.id.action_contact:{
                intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.BROWSABLE");
                Uri response_uri = Uri.parse("http://www.vendor.example/m/android_link.html?page=OTP_CONTACT_US");
                intent.setData(response_uri);
                startActivity(intent);
                break;
            }
        }
        return true;
    }

    /**
     * Only runs for locales whose language code starts with zh. It turns characters 3 to 6 of
     * main_text_3 into a drawable scaled to one fifth and makes the same range open the app's
     * store listing.
     */
    protected void setHyperLink() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = getResources().getConfiguration().getLocales().get(0);
        else
            //noinspection deprecation
            locale = getResources().getConfiguration().locale;

        // indexOf returns 0 only when the language begins with zh; every other language returns
        // here and keeps the plain text.
        if (locale.getLanguage().indexOf("zh") != 0) return;
        TextView textView = findViewById(R.id.main_content_3);
        // Needed for the ClickableSpan to receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString spannableString = new SpannableString(
                getResources().getString(R.string.main_text_3));
        Drawable originImg = getResources().getDrawable(R.drawable.realinkandroid);
        Drawable newImg = scaleImage(originImg, 0.2f);
        // Bounds are set to the scaled size so the ImageSpan draws it at that size.
        newImg.setBounds(0, 0, newImg.getIntrinsicWidth(), newImg.getIntrinsicHeight());
        spannableString.setSpan(new ImageSpan(newImg, DynamicDrawableSpan.ALIGN_BASELINE), 3, 7,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Log.d("hyperlink", "click");
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.BROWSABLE");
                Uri response_uri = Uri.parse("market://details?id=com.symevel");
                intent.setData(response_uri);
                startActivity(intent);
            }
        };
        spannableString.setSpan(clickableSpan, 3, 7,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast fails. Sizes are rounded, so 200 by 100
     * at 0.2 gives 40 by 20; passing false turns off filtering while scaling.
     */
    protected Drawable scaleImage(Drawable drawable, float ratio) {
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        int newWidth = Math.round(drawable.getIntrinsicWidth() * ratio);
        int newHeight = Math.round(drawable.getIntrinsicHeight() * ratio);
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }
}
