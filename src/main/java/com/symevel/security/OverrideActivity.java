/*
 * Shows a login and a name passed in by the caller and asks for confirmation. Confirming returns
 * the login, hashed password and name unchanged with RESULT_OK; the return link sends
 * RESULT_CANCELED with no extras.
 */
package com.symevel.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class OverrideActivity extends Activity implements View.OnClickListener {
    private String  cltcode;
    private String  hPasswd;
    private String  name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_override);

        Intent intent = getIntent();
        cltcode = intent.getStringExtra(SystemVariable.EXTRA_CLTCODE);
        // The hashed password is never displayed; it is only carried through to the result.
        hPasswd = intent.getStringExtra(SystemVariable.EXTRA_HPASSWD);
        name    = intent.getStringExtra(SystemVariable.EXTRA_NAME);
        ((TextView) findViewById(R.id.txt_od_login)).setText(cltcode);
        ((TextView) findViewById(R.id.txt_od_ref)).setText(name);
        findViewById(R.id.lnk_od_return).setOnClickListener(this);
        findViewById(R.id.btn_od_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.lnk_od_return: {
                Intent intent = new Intent();
                // An empty Intent is still attached, so the caller gets non-null data without
                // extras.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            }
            
            case R.id.btn_od_confirm: {
                Intent intent = new Intent();
                intent.putExtra(SystemVariable.EXTRA_CLTCODE, cltcode);
                intent.putExtra(SystemVariable.EXTRA_HPASSWD, hPasswd);
                intent.putExtra(SystemVariable.EXTRA_NAME, name);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
        }
    }
}
