/*
 * Robolectric flows for getting and using a token. They cover applying, activating with the code
 * the server sent, replacing a local token, showing codes and their countdown, and the ways an
 * application or activation is refused. Tests build on AppFlow's helpers and check both the
 * screens and TokenStore. One test changes Config.INTERVAL, a static shared with the app's code,
 * and sets it back in finally.
 */
package com.symevel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.symevel.otp.tools.Config;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TokenJobsTest extends AppFlow {

    @Test
    public void appliesActivatesAndKeepsTheToken() throws Exception {
        MainActivity main = startMain();
        // With no token stored the list shows its empty view; after activation it is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());

        ApplyActivity apply = apply(main, "alice", "alice-pass", "work phone");
        // The success message names the phone number the activation code went to.
        assertEquals(apply.getString(R.string.reg_success, "13800138000"), dialogMessage());
        AddActivity add = activate(apply, server.lastSms("13800138000"));
        assertEquals(add.getString(R.string.add_success), dialogMessage());

        // The list is read from a fresh start, which loads what activation stored.
        main = startMain();
        View row = row(main, R.id.otp_list, 0);
        assertEquals("work phone", text(row, R.id.token_name));
        assertEquals(main.getString(R.string.label_cltcode) + "alice", text(row, R.id.token_cltcode));
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void applyingAgainForALocalTokenAsksFirstThenReplacesIt() throws Exception {
        MainActivity main = startMain();
        addToken(main, "bob", "bob-pass", "bob@mail.example");
        // Kept to show that the replacement gets a new key id.
        int oldKey = TokenStore.get("bob").keyid;

        ApplyActivity apply = apply(main, "bob", "bob-pass", "tablet");
        // For a login that already has a local token, registering sends nothing yet and asks
        // through OverrideActivity first.
        assertNull(apply.task);
        Intent ask = next(apply);
        OverrideActivity override = start(OverrideActivity.class, ask);
        assertEquals("bob", ((TextView) override.findViewById(R.id.txt_od_login)).getText().toString());
        override.findViewById(R.id.btn_od_confirm).performClick();
        // The confirmation reaches ApplyActivity as an activity result, delivered by hand, and
        // only then does the request task start.
        shadowOf(apply).receiveResult(ask, shadowOf(override).getResultCode(), shadowOf(override).getResultIntent());
        await(apply.task);
        // bob's account sends to a mail address, so the message names the address instead of a
        // phone.
        assertEquals(apply.getString(R.string.reg_success_email, "bob@mail.example"), dialogMessage());
        activate(apply, server.lastSms("bob@mail.example"));

        // Still one token for bob: the new one replaced the old rather than being added, with the
        // new name and a different keyid.
        assertEquals(1, TokenStore.getTokens().size());
        assertEquals("tablet", TokenStore.get("bob").name);
        assertTrue(TokenStore.get("bob").keyid != oldKey);
    }

    @Test
    public void tappingATokenShowsACodeThatTheServerAcceptsForAMinute() throws Exception {
        MainActivity main = startMain();
        addToken(main, "alice", "alice-pass", "13800138000");
        main = startMain();
        row(main, R.id.otp_list, 0).performClick();
        TokenActivity screen = start(TokenActivity.class, next(main));

        String shown = ((TextView) screen.findViewById(R.id.tv_otp)).getText().toString();
        // The code is the last six characters of the shown text.
        String code = shown.substring(shown.length() - 6);
        // Sent the way another device would send it; reply 0 means the server accepted the code.
        assertEquals(0, send(new ByteChannelTask("alice", code, TokenStore.get("alice").keyid)));
        TextView counter = screen.findViewById(R.id.label_counter);
        assertEquals("Valid for 60 s", counter.getText().toString());
        // The generate button stays hidden while the code is valid.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_gen_otp).getVisibility());

        // Moving the main looper's clock 61 s, past the 60 s of validity, ends the countdown: the
        // code turns back to the default text and the counter hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(((TextView) screen.findViewById(R.id.tv_otp)).getText().toString().endsWith(screen.getString(R.string.def_otp)));
        assertEquals(View.INVISIBLE, counter.getVisibility());
        // Generating again restarts the counter at 60 s.
        screen.findViewById(R.id.btn_gen_otp).performClick();
        idle();
        assertEquals("Valid for 60 s", counter.getText().toString());
    }

    @Test
    public void theCountdownShowsTheCodeOfTheStepItHasReached() throws Exception {
        MainActivity main = startMain();
        addToken(main, "alice", "alice-pass", "13800138000");
        // A two-second step lets the code change within the test.
        Config.INTERVAL = 2;
        try {
            main = startMain();
            row(main, R.id.otp_list, 0).performClick();
            TokenActivity screen = start(TokenActivity.class, next(main));
            // Sleeps in real time until 100 ms past mCodes.mUntil, a time in milliseconds; the
            // idled second then lets the screen update, and its code must match the one generated
            // now.
            Thread.sleep(screen.mCodes.mUntil - System.currentTimeMillis() + 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String shown = ((TextView) screen.findViewById(R.id.tv_otp)).getText().toString();
            assertEquals(TokenStore.get("alice").generateOTP().otpcode, shown.substring(shown.length() - 6));
        } finally {
            // Put back even when an assert fails, since other tests expect 60.
            Config.INTERVAL = 60;
        }
    }

    @Test
    public void aWrongActivationCodeIsRefusedAndTheSentOneStillActivates() throws Exception {
        MainActivity main = startMain();
        ApplyActivity apply = apply(main, "alice", "alice-pass", "phone");
        String sent = server.lastSms("13800138000");
        // Picks a code sure to differ from the sent one.
        AddActivity add = activate(apply, sent.equals("000000") ? "000001" : "000000");
        assertEquals(add.getString(R.string.add_key_failure), dialogMessage());
        assertNull(TokenStore.get("alice"));

        // The same AddActivity takes the right code afterwards; the refused attempt does not spoil
        // the sent code.
        enterCode(add, sent);
        assertEquals(add.getString(R.string.add_success), dialogMessage());
        assertEquals("phone", TokenStore.get("alice").name);
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsRefused() throws Exception {
        MainActivity main = startMain();
        // A remark of one space counts as empty: no task starts, and a toast explains.
        ApplyActivity apply = apply(main, "alice", "alice-pass", " ");
        assertNull(apply.task);
        assertEquals(apply.getString(R.string.reg_input_failure), ShadowToast.getTextOfLatestToast());

        apply = apply(main, "alice", "wrong", "phone");
        assertEquals(apply.getString(R.string.reg_pwd_fail), dialogMessage());
        apply = apply(main, "nobody", "any", "phone");
        assertEquals(apply.getString(R.string.login_unavailable), dialogMessage());
        // None of the refused applications sent an activation code to alice's number.
        assertNull(server.lastSms("13800138000"));
    }
}
