package com.ixveza.visakapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import com.ixveza.visakapital.model.TransCheck;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The transfer screen, its confirmation and the transfer check.
 */
public class TransferTest extends TransferFlow {
    private List<Runnable> held;

    /** Owner lookup, amount in words, no commission between cards of one name, CreateTrans opens the confirmation. */
    @Test
    public void transferOpensConfirmation() {
        TransferActivity a = transferScreen();
        card(a, "330000006666");
        amount(a, "600");
        assertEquals("DILNOZA KARIMOVA", text(a, R.id.tvOwner));
        assertEquals("Шестьсот USD 00 центов", text(a, R.id.lbSummaPropis));
        assertEquals("0.00", text(a, R.id.tvComis));
        a.findViewById(R.id.btContinue).performClick();
        assertEquals(TransferConfirmActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
        assertEquals("1", Utils.getPref(context, "trans_id"));
        assertEquals("0", Utils.getPref(context, "comis"));
    }

    /** Rule: another card name pays 1% of the amount, but at least of the 20000-tiyin threshold. */
    @Test
    public void commissionBetweenCardNames() {
        TransferActivity a = transferScreen();
        card(a, "320000001010");
        amount(a, "600");
        assertEquals("6.00", text(a, R.id.tvComis));
        amount(a, "100");
        assertEquals("2.00", text(a, R.id.tvComis));
    }

    /** Rule: the toasts come in order: card length, then owner, then the minimum. */
    @Test
    public void validationToastsInOrder() {
        TransferActivity a = transferScreen();
        View go = a.findViewById(R.id.btContinue);
        amount(a, "100");
        go.performClick();
        assertEquals(a.getString(R.string.error_card_length), ShadowToast.getTextOfLatestToast());
        card(a, "000000000000");
        go.performClick();
        assertEquals(a.getString(R.string.error_owner), ShadowToast.getTextOfLatestToast());
        card(a, "330000006666");
        go.performClick();
        assertEquals(a.getString(R.string.error_summa), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Rule: the owner shown is the typed card's: a failed lookup shows its error and no owner, a late one for an earlier card is dropped. */
    @Test
    public void ownerFollowsTheTypedCard() throws Exception {
        TransferActivity a = transferScreen();
        card(a, "330000006666");
        TextView card = a.findViewById(R.id.edCard2);
        card.setText("000000000000");
        assertEquals("card not found", waitForToast());
        assertEquals("", text(a, R.id.tvOwner));
        held = holdTasks();
        card.setText("330000006666");
        card.setText("000000000000");
        run(held.get(1));
        run(held.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(a, R.id.tvOwner));
    }

    /** Rule: an owner lookup that ends while the transfer request runs leaves the button off. */
    @Test
    public void lookupDuringTransferKeepsButtonOff() throws Exception {
        TransferActivity a = transferScreen();
        card(a, "330000006666");
        amount(a, "600");
        held = holdTasks();
        a.findViewById(R.id.btContinue).performClick();
        ((TextView) a.findViewById(R.id.edCard2)).setText("330000006666");
        run(held.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.findViewById(R.id.btContinue).isEnabled());
    }

    /** Rule: the amount field refuses more than trans_max and shows the limits as hint while focused. */
    @Test
    public void amountLimitsAndHint() {
        TransferActivity a = transferScreen();
        TextView sum = a.findViewById(R.id.tvSumma);
        sum.requestFocus();
        assertEquals("500 - 10 000 USD", sum.getHint().toString());
        type(sum, "20000");
        assertEquals("2000", sum.getText().toString());
        sum.setText("");
        type(sum, "10000");
        assertEquals("10000", sum.getText().toString());
        a.findViewById(R.id.edCard2).requestFocus();
        assertEquals("", sum.getHint().toString());
    }

    /** The SMS code confirms the transfer; the check is fetched, stored and opened with gotoMain, showing its amount as given. */
    @Test
    public void confirmationOpensCheck() {
        TransferConfirmActivity c = confirmScreen();
        assertEquals("1 250.00 USD", text(c, R.id.tvAmount));
        assertEquals("0.00 USD", text(c, R.id.tvComis));
        assertTrue(text(c, R.id.tvAgreement).contains(c.getString(R.string.offer_link)));
        confirm(c, server.lastCode(PHONE));
        Intent check = waitForStarted(c);
        assertEquals(TransferCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("gotoMain", check.getStringExtra("gotoMain"));
        assertEquals("1 250.00", text(show(TransferCheckActivity.class, check), R.id.tvAmount));
    }

    /** Rule: opening the check ends the used code's countdown, so no expiry toast follows. */
    @Test
    public void checkEndsTheCountdown() throws Exception {
        TransferConfirmActivity c = sentWithTasksHeld();
        run(held.get(1));  // the confirmation, then the check it asks for
        shadowOf(Looper.getMainLooper()).idle();
        run(held.get(2));
        waitForStarted(c);
        expire(held.get(0));
        assertNull(ShadowToast.getLatestToast());
    }

    /** Rule: turning the screen keeps the code's time left. */
    @Test
    public void rotationKeepsTimeLeft() {
        ActivityController<TransferConfirmActivity> c = Robolectric.buildActivity(TransferConfirmActivity.class, confirmIntent()).setup();
        Utils.savePref(context, "register_timestamp", String.valueOf(Utils.currentSeconds() - 100));  // sent 100 s ago
        c.recreate();
        assertTrue(c.get().secLeft <= 200);
    }

    /** Rule: when the code expires during the confirmation, the request is dropped, its progress hidden and the button left off. */
    @Test
    public void expiryDuringConfirmation() throws Exception {
        TransferConfirmActivity c = sentWithTasksHeld();
        expire(held.get(0));
        assertEquals(View.GONE, c.findViewById(R.id.progress).getVisibility());
        assertFalse(c.findViewById(R.id.btTransfer).isEnabled());
    }

    /** Rule: a wrong code shows the server's message, opens nothing and leaves the button active. */
    @Test
    public void wrongCodeToasts() {
        TransferConfirmActivity c = confirmScreen();
        confirm(c, "123456");
        assertEquals("wrong code", waitForToast());
        assertTrue(c.findViewById(R.id.btTransfer).isEnabled());
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    /** The stored check's fields; share sends it as PNG through the FileProvider; back with gotoMain opens the tabs. */
    @Test
    public void checkSharesAndGoesBackToTabs() throws Exception {
        TransferCheckActivity a = checkScreen("7", "3");
        assertEquals("7", text(a, R.id.tvNum));
        assertEquals("DILNOZA KARIMOVA", text(a, R.id.tvFio));
        assertEquals("4278330000006666", text(a, R.id.tvCard2));
        assertEquals("Успешно", text(a, R.id.tvState));
        a.findViewById(R.id.btEmail).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("content://com.ixveza.visakapital.fileprovider/cache/check.bmp",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        byte[] png = Files.readAllBytes(new File(context.getCacheDir(), "check.bmp").toPath());
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
        a.onBackPressed();
        assertEquals(TabsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rule: state "3" is green, "0" and "1" black, any other red. */
    @Test
    public void stateColours() {
        String[] states = {"3", "0", "1", "9"};
        int[] colours = {R.color.green, R.color.black, R.color.black, R.color.red};
        for (int i = 0; i < states.length; i++) {
            TextView state = checkScreen(String.valueOf(i), states[i]).findViewById(R.id.tvState);
            assertEquals(states[i], context.getColor(colours[i]), state.getCurrentTextColor());
        }
    }

    private TransferCheckActivity checkScreen(String num, String state) {
        TransCheck check = new TransCheck();
        check.num = num;
        check.state = state;
        check.state_name = "Успешно";
        check.recv_name = "DILNOZA KARIMOVA";
        check.card2 = "4278330000006666";
        new DBHelper(context).saveTransCheck(check);
        return show(TransferCheckActivity.class, new Intent(context, TransferCheckActivity.class)
                .putExtra("check_id", num).putExtra("gotoMain", "gotoMain"));
    }

    /** The confirmation screen with the code sent, its tasks held from its start: the countdown, then the confirmation. */
    private TransferConfirmActivity sentWithTasksHeld() {
        Intent confirmation = confirmIntent();
        held = holdTasks();
        TransferConfirmActivity c = show(TransferConfirmActivity.class, confirmation);
        confirm(c, server.lastCode(PHONE));
        return c;
    }

    /** From here on the app's AsyncTasks wait in the returned list until the test runs them. */
    private static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs a held task's background part on a thread of its own, as the executor would. */
    private static void run(Runnable task) throws InterruptedException {
        Thread t = new Thread(task);
        t.start();
        t.join();
    }

    /** Runs a held countdown to its end, as its time running out ends it: its thread's interrupt. */
    private static void expire(Runnable countdown) throws InterruptedException {
        Thread t = new Thread(countdown);
        t.start();
        t.interrupt();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(TextView field, String keys) {
        for (char key : keys.toCharArray()) ((Editable) field.getText()).append(key);
    }
}

/** A logged-in client with the params loaded, and the transfer screens driven as a user does. */
abstract class TransferFlow extends AppTest {
    static final String PHONE = "+998901234567", CARD = "4278 31** **** 1111";

    /** The start (GetParams) and the login (session "sid"), as the app runs them. */
    void session() {
        registered(PHONE, "secret1");
        waitForStarted(Robolectric.buildActivity(BaseNavActivity.class).setup().get());
        waitForStarted(show(LoginActivity.class, new Intent(context, LoginActivity.class)));
    }

    /** The transfer screen for the first card, its name kept as the card menu keeps it. */
    TransferActivity transferScreen() {
        session();
        Utils.savePref(context, "card1_name", "VISA Classic");
        return show(TransferActivity.class, new Intent(context, TransferActivity.class).putExtra("maskedCard", CARD));
    }

    /** Types the destination card's last 12 digits and waits for the owner lookup to end. */
    void card(TransferActivity a, String digits) {
        ((TextView) a.findViewById(R.id.edCard2)).setText(digits);
        waitFor(() -> a.findViewById(R.id.btContinue).isEnabled());
    }

    void amount(TransferActivity a, String units) {
        ((TextView) a.findViewById(R.id.tvSumma)).setText(units);
    }

    /** CreateTrans of 1 250 USD to DILNOZA's card through the transfer screen; the confirmation screen. */
    TransferConfirmActivity confirmScreen() {
        return show(TransferConfirmActivity.class, confirmIntent());
    }

    /** The intent of the confirmation screen that the transfer screen starts. */
    Intent confirmIntent() {
        TransferActivity a = transferScreen();
        card(a, "330000006666");
        amount(a, "1250");
        a.findViewById(R.id.btContinue).performClick();
        return waitForStarted(a);
    }

    void confirm(TransferConfirmActivity c, String code) {
        ((TextView) c.findViewById(R.id.edSmsCode)).setText(code);
        c.findViewById(R.id.btTransfer).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
