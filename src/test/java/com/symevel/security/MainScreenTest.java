/*
 * Robolectric checks of the main screen's extras. One covers the menu button's popup, whose help
 * items open fixed web pages. The other uses the Chinese resources, where the third content line
 * carries an image that opens the store page.
 */
package com.symevel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

public class MainScreenTest extends AppFlow {

    @Test
    public void theMenuButtonOpensThePopupWithTheHelpLinks() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.main_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        Menu menu = popup.getMenu();
        // The popup holds three items; the FAQ and contact ones each start an intent whose data is
        // the page address.
        assertEquals(3, menu.size());
        menu.performIdentifierAction(R.id.action_faq, 0);
        assertEquals("http://www.vendor.example/m/android_link.html?page=OTP_FAQ", next(main).getDataString());
        menu.performIdentifierAction(R.id.action_contact, 0);
        assertEquals("http://www.vendor.example/m/android_link.html?page=OTP_CONTACT_US", next(main).getDataString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void inChineseTheThirdLineCarriesTheImageLink() throws Exception {
        MainActivity main = startMain();
        addToken(main, "alice", "alice-pass", "13800138000");
        // The screen is started again with a token stored before the line is read.
        main = startMain();
        TextView line = main.findViewById(R.id.main_content_3);
        Spanned text = (Spanned) line.getText();
        // Characters 3 to 7 of the line carry both an image and a click handler; the
        // ClickableSpan's onClick is called directly in place of a tap.
        assertEquals(1, text.getSpans(3, 7, ImageSpan.class).length);
        text.getSpans(3, 7, ClickableSpan.class)[0].onClick(line);
        assertEquals("market://details?id=com.symevel", next(main).getDataString());
    }
}
