package com.symevel.security;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: does the host's part that a phone does, under Robolectric. It starts the token
 * server stand-in, gives the device an ANDROID_ID (AppFlow), starts MainActivity as the launcher
 * does, lets the key sync finish, and prints what the main screen shows.
 * Run with: mvn -q test -Dtest=Launcher
 */
public class Launcher extends AppFlow {

    @Test
    public void start() throws Exception {
        MainActivity main = startMain();
        row(main, R.id.otp_list, 0); // lays the token list out, so that its rows print
        System.out.println("Security, main screen (token server stand-in on " + SystemVariable.IP + ":"
                + SystemVariable.PORT + "):");
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
