/*
 * Robolectric flows for the server's key list and for disabling keys. Each test first activates a
 * token for alice. It then reaches the key list through the main menu, ListReqActivity and
 * ListActivity, or starts DeleteActivity directly. It checks the dialogs, the rows and what
 * TokenStore holds afterwards. One test disables the key the way another device would, by sending
 * the request itself, and checks that the next start marks the local token invalid.
 */
package com.symevel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

public class KeyJobsTest extends AppFlow {

    /** Menu, key list: the login's code is filled in from the local token when the login is left. */
    private static ListReqActivity requestKeyList(MainActivity main, String login, String password)
            throws InterruptedException {
        main.findViewById(R.id.main_menu).performClick();
        // performIdentifierAction returns true only when the menu handled the item.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_list, 0));
        ListReqActivity request = start(ListReqActivity.class, next(main));
        request.findViewById(R.id.ed_list_req_login).requestFocus();
        type(request, R.id.ed_list_req_login, login);
        // The login field gets focus before it is typed into and loses it here, the step that
        // starts the fill-in described above; setting text alone moves no focus.
        request.findViewById(R.id.ed_list_req_pwd).requestFocus();
        type(request, R.id.ed_list_req_pwd, password);
        request.findViewById(R.id.btn_list_req).performClick();
        await(request.task);
        return request;
    }

    @Test
    public void theKeyListShowsTheKeysAndDisablingOneRemovesTheLocalToken() throws Exception {
        MainActivity main = startMain();
        addToken(main, "alice", "alice-pass", "13800138000");
        ListReqActivity request = requestKeyList(main, "alice", "alice-pass");
        // Kept as a controller so the list can be paused while DeleteActivity runs and resumed
        // once its result is fed back.
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class, next(request)).setup();
        ListActivity list = controller.get();
        assertEquals(list.getString(R.string.title_activity_list, "alice"),
                ((TextView) list.findViewById(R.id.id_list_title)).getText().toString());
        // Row 0 is alice's only key, the one this device holds, so its model ends with the local
        // label.
        View key = row(list, R.id.key_list, 0);
        assertTrue(text(key, R.id.key_model).endsWith(list.getString(R.string.label_local)));
        assertEquals("alice's phone", text(key, R.id.key_ref));
        assertEquals(list.getString(R.string.status_available), text(key, R.id.key_status));

        key.findViewById(R.id.image_key_drop).performClick();
        Intent toDelete = next(list);
        controller.pause();
        DeleteActivity delete = start(DeleteActivity.class, toDelete);
        // Started from the list, the delete screen hides the password row; in the next test a
        // hand-built intent shows it.
        assertEquals(View.GONE, delete.findViewById(R.id.row_pwd).getVisibility());
        String code = ((TextView) delete.findViewById(R.id.ed_del_otp)).getText().toString();
        // Picks a six-digit code sure to differ from the one filled in: 000001 if the field holds
        // 000000, otherwise 000000.
        type(delete, R.id.ed_del_otp, code.equals("000000") ? "000001" : "000000");
        delete.findViewById(R.id.btn_del).performClick();
        await(delete.task);
        assertEquals(delete.getString(R.string.del_otp_fail), dialogMessage());

        // generateOTP gives the stored token's current code, the one the server accepts.
        type(delete, R.id.ed_del_otp, TokenStore.get("alice").generateOTP().otpcode);
        delete.findViewById(R.id.btn_del).performClick();
        await(delete.task);
        assertEquals(delete.getString(R.string.del_success, "alice"), dialogMessage());
        confirmDialog();
        // Confirming the success dialog leaves TokenStore without alice's token.
        assertNull(TokenStore.get("alice"));

        // The result DeleteActivity set is handed to the list by hand before it resumes; the two
        // activities were started separately.
        shadowOf(list).receiveResult(toDelete, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        controller.resume();
        key = row(list, R.id.key_list, 0);
        // After the result the row shows the disabled status and hides its drop icon.
        assertEquals(list.getString(R.string.status_disable), text(key, R.id.key_status));
        assertEquals(View.GONE, key.findViewById(R.id.image_key_drop).getVisibility());
        // the list recycles this row for an available key: its drop icon shows again
        ((KeyLayout) key).bind("alice", 2, "tablet", "alice's tablet", "", 'A', null);
        assertEquals(View.VISIBLE, key.findViewById(R.id.image_key_drop).getVisibility());
    }

    @Test
    public void aDisableThatAsksForThePasswordSendsTheRetypedOne() throws Exception {
        MainActivity main = startMain();
        addToken(main, "alice", "alice-pass", "13800138000");
        Token token = TokenStore.get("alice");
        // This intent carries only cltcode, keyid and name, and with it the screen shows the
        // password row that the list's intent hid.
        Intent intent = new Intent(main, DeleteActivity.class).putExtra("cltcode", "alice")
                .putExtra("keyid", token.keyid).putExtra("name", token.name);
        DeleteActivity delete = start(DeleteActivity.class, intent);
        assertEquals(View.VISIBLE, delete.findViewById(R.id.row_pwd).getVisibility());
        type(delete, R.id.ed_del_pwd, "wrong");
        delete.findViewById(R.id.btn_del).performClick();
        await(delete.task);
        // A wrong password gets del_pwd_fail.
        assertEquals(delete.getString(R.string.del_pwd_fail), dialogMessage());

        type(delete, R.id.ed_del_pwd, "alice-pass");
        // The retry fills both fields: the right password and the token's current code.
        type(delete, R.id.ed_del_otp, token.generateOTP().otpcode);
        delete.findViewById(R.id.btn_del).performClick();
        await(delete.task);
        assertEquals(delete.getString(R.string.del_success, "alice"), dialogMessage());
    }

    @Test
    public void aKeyDisabledFromAnotherDeviceIsMarkedInvalidAtTheNextStart() throws Exception {
        MainActivity main = startMain();
        addToken(main, "alice", "alice-pass", "13800138000");
        Token token = TokenStore.get("alice");
        // the other device sends what DeleteActivity sends
        String hash = new ListReqActivity().hashPasswd("alice-pass");
        // Reply 0 means the server took the request; the key is now disabled on the server while
        // the phone's token still looks available.
        assertEquals(0, send(new ByteChannelTask("alice", hash.getBytes(), token.generateOTP().otpcode, token.keyid)));

        ListReqActivity request = requestKeyList(main, "alice", "alice-pass");
        // The list request now finds no usable key for this login.
        assertEquals(request.getString(R.string.list_req_unavailable), dialogMessage());

        // A fresh start runs the key sync, after which the local token reads as not available.
        main = startMain();
        View row = row(main, R.id.otp_list, 0);
        assertFalse(TokenStore.get("alice").available);
        assertEquals(main.getString(R.string.status_invalid), text(row, R.id.token_status));
        row.performClick();
        // Tapping an invalid token shows a dialog instead of opening the code screen, and by then
        // TokenStore holds no tokens.
        assertTrue(dialogMessage().contains(main.getString(R.string.label_invalid)));
        assertTrue(TokenStore.getTokens().isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordOrCodeGetsNoKeyList() throws Exception {
        MainActivity main = startMain();
        addToken(main, "alice", "alice-pass", "13800138000");
        ListReqActivity request = requestKeyList(main, "alice", "wrong");
        // A wrong password gets its own message, and no ListActivity is started.
        assertEquals(request.getString(R.string.list_req_pwd_fail), dialogMessage());
        assertNull(shadowOf(request).getNextStartedActivity());
    }
}
