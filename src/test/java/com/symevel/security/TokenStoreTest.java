/*
 * Tests the order TokenStore keeps for its tokens, as seen through MainActivity. Each test calls
 * startMain, adds tokens made by token(), calls startMain again, and compares the cltcode order
 * read by names() with the expected one. One test covers re-adding and removing, one covers
 * dragging a row, and one covers moves to an index past the end.
 */
package com.symevel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

public class TokenStoreTest extends AppFlow {

    /**
     * Only cltcode differs between the tokens built here; keyid, secret length and uuid are the
     * same for all of them.
     */
    private static Token token(String cltcode) {
        Token t = new Token();
        t.cltcode = cltcode;
        t.keyid = 7;
        t.name = cltcode + "'s phone";
        t.secret = new byte[20];
        t.uuid = DEVICE_ID.getBytes();
        return t;
    }

    private static String names() {
        StringBuilder names = new StringBuilder();
        for (Token t : TokenStore.getTokens())
            names.append(t.cltcode).append(' ');
        // trim drops the trailing space, so three tokens read as "bob carol alice".
        return names.toString().trim();
    }

    @Test
    public void storedTokensOutliveARestartAndRemovedOnesDoNot() throws Exception {
        startMain();
        TokenStore.add(token("alice"));
        TokenStore.add(token("bob"));
        TokenStore.add(token("carol"));
        // The expected "bob carol alice" shows that adding alice again leaves a single alice
        // entry, now placed last.
        TokenStore.add(token("alice"));
        startMain();
        assertEquals("bob carol alice", names());

        TokenStore.remove(TokenStore.get("carol"));
        MainActivity main = startMain();
        assertEquals("bob alice", names());
        // Once carol is removed, row 1 shows alice, and its token_cltcode text is the label string
        // followed by the cltcode.
        assertEquals(main.getString(R.string.label_cltcode) + "alice", text(row(main, R.id.otp_list, 1), R.id.token_cltcode));
    }

    @Test
    public void aTokenDraggedOntoAnotherKeepsItsNewPlace() throws Exception {
        startMain();
        TokenStore.add(token("alice"));
        TokenStore.add(token("bob"));
        TokenStore.add(token("carol"));
        MainActivity main = startMain();

        assertTrue(row(main, R.id.otp_list, 0).performLongClick());
        ClipData dragged = ShadowWindowManagerGlobal.getLastDragClipData();
        View target = row(main, R.id.otp_list, 2);
        // The long click on row 0 starts a drag, and Robolectric records its ClipData. Row 2 then
        // gets DRAG_STARTED and then DROP, with the clip data attached only to the drop. Alice
        // should end at index 2.
        for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP })
            target.dispatchDragEvent(DragEvent.obtain(action, 1, 1, 0, 0, 0, null, dragged.getDescription(),
                    action == DragEvent.ACTION_DROP ? dragged : null, null, null, false));

        startMain();
        assertEquals("bob carol alice", names());
    }

    @Test
    public void aMoveOutsideTheListChangesNothing() throws Exception {
        MainActivity main = startMain();
        TokenStore.add(token("alice"));
        TokenStore.add(token("bob"));
        // With two tokens, index 2 is past the end, so the expected "alice bob" means neither move
        // changes anything.
        main.store.move(0, 2);
        main.store.move(2, 0);
        startMain();
        assertEquals("alice bob", names());
    }
}
