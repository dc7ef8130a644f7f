/*
 * Base class for Robolectric tests that drive the app's activities end to end. Before each test a
 * TokenServer is started on SystemVariable.PORT from stubs/accounts.txt and the device gets a
 * fixed ANDROID_ID; after each test the server is stopped. The helpers chain like a user would:
 * next takes the intent an activity started, and start brings up the activity it names. Background
 * tasks are waited for by polling while the main looper is idled, so their results reach the
 * activity.
 */
package com.symevel.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tokenserver.TokenServer;

/** Runs the app's activities as a user drives them, against the token server stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {
    /**
     * Written as ANDROID_ID before each test, so every run sees the same device id.
     */
    protected static final String DEVICE_ID = "3f2b9c4d5e6a7081";
    protected TokenServer server;

    @Before
    public void startServer() throws Exception {
        server = new TokenServer("stubs/accounts.txt");
        server.start(SystemVariable.PORT);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    protected static void idle() {
        // Runs the work queued on the main looper, such as AsyncTask completion callbacks and
        // posted clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the task talk to the server and hand its reply to the activity. */
    protected static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls for at most 500 × 20 ms = 10 s; the background thread works in real time, but its
        // result is handed over through the main looper, which runs only when idled here.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            idle();
            Thread.sleep(20);
        }
        // One last idle delivers anything posted as the task ended; the assert fails the test if
        // the 10 s ran out.
        idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /** Sends a request of the app's own, as another device would, and waits for the reply. */
    protected static int send(ByteChannelTask task) throws InterruptedException {
        task.execute();
        // Waits on the task's own reply field, which stays RUNNING until the exchange ends, rather
        // than on a callback; the limit is the same 10 s.
        for (int i = 0; i < 500 && task.reply == SystemVariable.REPLY.RUNNING; i++)
            Thread.sleep(20);
        idle();
        return task.reply;
    }

    /** The intent that the activity started, parcelled as the system hands it on. */
    protected static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a Parcel and reading it back gives a copy that holds only what
        // survives parcelling, so the next activity gets its extras the way the system delivers
        // them.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so its views and any work
        // begun in those steps exist on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static MainActivity startMain() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.symevel.security", MainActivity.class.getName());
        MainActivity main = start(MainActivity.class, launch);
        // main.task begins as the activity comes up; waiting for it lets the key sync finish
        // before tests read the screen.
        await(main.task);
        return main;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fills in the apply form from the main screen's shortcut and sends it. */
    protected static ApplyActivity apply(MainActivity main, String login, String password, String name)
            throws InterruptedException {
        main.findViewById(R.id.shortcut_apply).performClick();
        ApplyActivity apply = start(ApplyActivity.class, next(main));
        type(apply, R.id.ed_apply_login, login);
        type(apply, R.id.ed_apply_pwd, password);
        type(apply, R.id.ed_apply_remark, name);
        apply.findViewById(R.id.btn_register).performClick();
        // task stays null when the form sent nothing, as for a blank field or a login that already
        // has a local token, and then there is nothing to wait for.
        if (apply.task != null)
            await(apply.task);
        return apply;
    }

    /** Confirms the apply dialog and enters the activation code on the screen that follows. */
    protected static AddActivity activate(ApplyActivity apply, String code) throws InterruptedException {
        // The dialog confirmed is the one apply left open; its positive button starts AddActivity.
        confirmDialog();
        AddActivity add = start(AddActivity.class, next(apply));
        enterCode(add, code);
        return add;
    }

    protected static void enterCode(AddActivity add, String code) throws InterruptedException {
        type(add, R.id.ed_add_key, code);
        add.findViewById(R.id.btn_auth).performClick();
        await(add.task);
    }

    /** Applies and activates with the code that the server sent to the phone or address. */
    protected AddActivity addToken(MainActivity main, String login, String password, String sentTo)
            throws InterruptedException {
        ApplyActivity apply = apply(main, login, password, login + "'s phone");
        // lastSms gives the code the server last sent to that phone number or mail address, or
        // null when nothing was sent.
        return activate(apply, server.lastSms(sentTo));
    }

    protected static View row(Activity activity, int list, int position) {
        idle();
        ListView view = activity.findViewById(list);
        // A ListView creates its child rows only when laid out, so it is measured and laid out at
        // 480 × 800 first; getChildAt counts only the visible rows, hence the subtraction.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
