package com.ixveza.visakapital;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import bank.BankServer;

/**
 * Base of the app's tests: a fresh bank server stand-in per test, the app pointed at it, the
 * app's singletons let go of the previous test's application, and the waits that let the app's
 * AsyncTasks finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BankServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = BankServer.start(0);
        System.setProperty("visakapital.url", server.url());
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        new DBHelper(context);  // this test's database, also for tasks an earlier test left running
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "instance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for the next activity that a screen starts, and returns its intent. */
    protected Intent waitForStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for a toast and returns its text. */
    protected String waitForToast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Builds and shows an activity from an intent the app started. */
    protected <T extends Activity> T show(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A registered client of the stand-in's data, with the password that the app keeps. */
    protected void registered(String phone, String password) {
        Utils.savePref(context, "phone", phone);
        Utils.keychainSet(context, "password", password);
    }

    /** The visible texts of a view tree, in order, one string. */
    protected static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
