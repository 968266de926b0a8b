package com.ixveza.visakapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixveza.visakapital.model.CardItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/**
 * PIN and login: PinActivity, LoginActivity, then the tabs.
 */
public class PinLoginTest extends AppTest {

    /** A new PIN typed twice is kept, the login gives a session and the tabs show the client's cards. */
    @Test
    public void newPinLoginThenCards() {
        registered("+998901234567", "secret1");
        PinActivity pin = pinScreen();
        type(pin, "1234");
        type(pin, "1234");
        assertEquals("1234", Utils.keychainGet(context, "pin"));
        Intent login = shadowOf(pin).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        Intent tabs = waitForStarted(show(LoginActivity.class, login));
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(Utils.getPref(context, "sid").length() > 0);

        ListView cards = show(TabsActivity.class, tabs).findViewById(R.id.lvCards);
        waitFor(() -> cards.getAdapter().getCount() > 0);
        StringBuilder pans = new StringBuilder();
        for (int i = 0; i < cards.getAdapter().getCount(); i++)
            pans.append(((CardItem) cards.getAdapter().getItem(i)).card).append(";");
        assertEquals("4278 31** **** 1111;4278 32** **** 2222;4278 34** **** 3333;", pans.toString());
    }

    /** Rules: a wrong kept PIN toasts and opens nothing; the right one goes to the login. */
    @Test
    public void keptPinIsChecked() {
        Utils.keychainSet(context, "pin", "1234");
        PinActivity pin = pinScreen();
        type(pin, "4321");
        assertEquals(pin.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pin).getNextStartedActivity());
        type(pin, "1234");
        assertEquals(LoginActivity.class.getName(), waitForStarted(pin).getComponent().getClassName());
    }

    /** Rule: a repeated new PIN that differs toasts, keeps nothing and asks for a new PIN again. */
    @Test
    public void newPinMismatchAsksAgain() {
        PinActivity pin = pinScreen();
        type(pin, "1234");
        type(pin, "5678");
        assertEquals(pin.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast());
        assertEquals("", Utils.keychainGet(context, "pin"));
        assertEquals(pin.getString(R.string.pin_new), ((TextView) pin.findViewById(R.id.lbPin)).getText().toString());
        assertNull(shadowOf(pin).getNextStartedActivity());
    }

    /** Rule: a login with a wrong password toasts and goes back to the PIN screen. */
    @Test
    public void wrongPasswordBackToPin() {
        registered("+998901234567", "wrong");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PinActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
        assertEquals("wrong phone or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", Utils.getPref(context, "sid"));
    }

    /** Rule: with allow_touch and an enrolled fingerprint, a recognised finger goes to the login. */
    @Test
    public void fingerprintGoesToLogin() {
        Utils.keychainSet(context, "pin", "1234");
        Utils.savePref(context, "allow_touch", true);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        PinActivity pin = pinScreen();
        sensor.authenticationSucceeds();
        assertEquals(LoginActivity.class.getName(), waitForStarted(pin).getComponent().getClassName());
    }

    private PinActivity pinScreen() {
        return Robolectric.buildActivity(PinActivity.class).setup().get();
    }

    private static void type(Activity pin, String digits) {
        ((TextView) pin.findViewById(R.id.edPin)).setText(digits);
    }
}
