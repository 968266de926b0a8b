package com.ixveza.visakapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registration: RegistrationPagesActivity with PhonePageActivity, as the start opens it.
 */
public class RegistrationTest extends AppTest {
    private static final String PHONE = "+998935550000";
    private RegistrationPagesActivity page;

    @Before
    public void openFromStart() {
        page = show(RegistrationPagesActivity.class,
                waitForStarted(Robolectric.buildActivity(BaseNavActivity.class).setup().get()));
    }

    /** Phone, SMS code typed to code_length, then phone and a new password kept and the PIN screen. */
    @Test
    public void registersAndOpensPin() {
        type(R.id.edSmsCode, sendSms());
        assertEquals(PinActivity.class.getName(), waitForStarted(page).getComponent().getClassName());
        assertEquals(PHONE, Utils.getPref(context, "phone"));
        assertTrue(Utils.keychainGet(context, "password").matches("[0-9a-f]{32}"));
    }

    /** Rule: the send button is enabled only from 10 digits. */
    @Test
    public void sendNeedsTenDigits() {
        View send = page.findViewById(R.id.btSendSms);
        assertFalse(send.isEnabled());
        type(R.id.edPhone, "998935550");
        assertFalse(send.isEnabled());
        type(R.id.edPhone, "9989355500");
        assertTrue(send.isEnabled());
    }

    /** Rule: a wrong SMS code gives the server's toast, keeps no phone and opens nothing. */
    @Test
    public void wrongCodeToasts() {
        type(R.id.edSmsCode, sendSms().equals("00000") ? "11111" : "00000");
        assertEquals("wrong code", waitForToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("", Utils.getPref(context, "phone"));
    }

    /** Rule: sending again while the countdown runs gives the wait toast and no new SMS; the code sent still confirms. */
    @Test
    public void sendAgainDuringCountdownWaits() {
        String code = sendSms();
        type(R.id.edPhone, PHONE.substring(1));  // retyping enables the button again
        page.findViewById(R.id.btSendSms).performClick();
        assertTrue(waitForToast().startsWith(page.getString(R.string.send_sms_wait)));
        assertSame(code, server.lastCode(PHONE));  // the same object: no code was sent since
        type(R.id.edSmsCode, code);
        assertEquals(PinActivity.class.getName(), waitForStarted(page).getComponent().getClassName());
    }

    /** Rule: without a positive code_length the code field has no length filter, and typing works. */
    @Test
    public void codeWithoutLengthParam() {
        new DBHelper(context).setParam("code_length", "");
        page = show(RegistrationPagesActivity.class, new Intent(context, RegistrationPagesActivity.class));
        type(R.id.edSmsCode, "123456");
        assertEquals("123456", ((TextView) page.findViewById(R.id.edSmsCode)).getText().toString());
    }

    /** Rule: a registration that ends after the page is gone is dropped without touching the page. */
    @Test
    public void registrationEndingAfterLeavingIsDropped() {
        ActivityController<RegistrationPagesActivity> gone = Robolectric.buildActivity(RegistrationPagesActivity.class).setup();
        page = gone.get();
        Fragment phonePage = page.getFragmentManager().findFragmentById(R.id.registrationContainer);
        type(R.id.edPhone, PHONE.substring(1));
        page.findViewById(R.id.btSendSms).performClick();
        gone.pause().stop().destroy();
        waitFor(() -> ReflectionHelpers.getField(phonePage, "mRegistrationTask") == null);
        assertEquals(PHONE, Utils.getPref(context, "temp_phone"));
    }

    /** Types the phone, taps send, waits for the countdown and returns the code the stand-in sent. */
    private String sendSms() {
        type(R.id.edPhone, PHONE.substring(1));
        page.findViewById(R.id.btSendSms).performClick();
        waitFor(() -> page.findViewById(R.id.tvTimer).getVisibility() == View.VISIBLE);
        return server.lastCode(PHONE);
    }

    private void type(int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }
}
