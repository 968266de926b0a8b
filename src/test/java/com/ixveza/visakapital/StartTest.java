package com.ixveza.visakapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: BaseNavActivity loads the params and card images, then routes.
 */
public class StartTest extends AppTest {

    /** Also the README's start command: prints the screen the launcher leads a new user to. */
    @Test
    public void newUserGoesToRegistration() {
        BaseNavActivity start = Robolectric.buildActivity(BaseNavActivity.class).setup().get();
        Intent next = waitForStarted(start);
        assertEquals(RegistrationPagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", new DBHelper(context).getParam("code_length"));
        waitFor(() -> context.getFileStreamPath("427831.png").length() > 0);

        Activity screen = show(RegistrationPagesActivity.class, next);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n"
                + texts(screen.getWindow().getDecorView()));
    }

    /** Rules: phone and password lead to the PIN, a fresh session to the tabs, a short phone to registration. */
    @Test
    public void routesByPhonePasswordAndSession() {
        registered("+998901234567", "secret1");
        assertEquals(PinActivity.class.getName(), startedByStart());
        Utils.savePref(context, "sid", "s1");
        new DBHelper(context).setParam("lastConnectionTime", Utils.todayWithSeconds());
        assertEquals(TabsActivity.class.getName(), startedByStart());
        Utils.savePref(context, "phone", "+99890123");
        assertEquals(RegistrationPagesActivity.class.getName(), startedByStart());
    }

    /** Rule: without a network the start toasts and opens no screen. */
    @Test
    public void noNetworkToastsAndStays() {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        BaseNavActivity start = Robolectric.buildActivity(BaseNavActivity.class).setup().get();
        assertEquals("Проверьте подключение к сети интернет", waitForToast());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    /** A new push token reaches the start screen's tokenReceiver and is kept as pref "token"; once the screen is gone, none is. */
    @Test
    public void pushTokenIsSaved() {
        ActivityController<BaseNavActivity> start = Robolectric.buildActivity(BaseNavActivity.class).setup();
        Robolectric.buildService(PushService.class).create().get().onNewToken("tok");
        waitFor(() -> "tok".equals(Utils.getPref(context, "token")));
        start.pause().stop().destroy();
        Robolectric.buildService(PushService.class).create().get().onNewToken("tok2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tok", Utils.getPref(context, "token"));
    }

    private String startedByStart() {
        return waitForStarted(Robolectric.buildActivity(BaseNavActivity.class).setup().get()).getComponent().getClassName();
    }
}
