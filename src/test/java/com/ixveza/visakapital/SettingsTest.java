package com.ixveza.visakapital;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixveza.visakapital.model.CardItem;
import com.ixveza.visakapital.model.TransCheck;
import com.ixveza.visakapital.model.TransItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The settings tab (TabFragmentSettings in TabsActivity), and the change screens. */
public class SettingsTest extends AppTest {
    private TabsActivity tabs;
    private View root;

    /** Opens the tabs and taps the settings tab's title. */
    private void openSettings() {
        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) tabs.findViewById(R.id.tabsPager)).getChildAt(0)).getChildAt(2).performClick();
        shadowOf(tabs).clearNextStartedActivities(); // the map tab's location request
        root = tabs.getFragmentManager().findFragmentByTag("TabFragmentSettings").getView();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** GetParams, through the start screen. */
    private void loadParams() {
        waitForStarted(Robolectric.buildActivity(BaseNavActivity.class).setup().get());
    }

    /** Logs in through LoginActivity with the kept phone and password. */
    private void login() {
        Utils.savePref(context, "sid", "");
        show(LoginActivity.class, null);
        waitFor(() -> !Utils.getPref(context, "sid").isEmpty());
    }

    private int rows(String table) {
        try (Cursor c = new DBHelper(context).getSelectedData("select * from " + table)) {
            return c.getCount();
        }
    }

    /** Each language button saves "lang" and relabels the screen, the version and the offer link. */
    @Test
    public void languageButtonsRelabel() {
        loadParams();
        openSettings();
        int[] buttons = {R.id.btUz, R.id.btEn, R.id.btRu};
        String[][] labels = {{"uz", "Созламалар", "Тил", "Илова версияси"}, {"en", "Settings", "Language", "Version"},
                {"ru", "Настройки", "Язык", "Версия"}};
        for (int i = 0; i < buttons.length; i++) {
            root.findViewById(buttons[i]).performClick();
            String[] expected = labels[i];
            assertEquals(expected[0], Utils.getPref(context, "lang"));
            assertTrue(texts(root).startsWith(expected[1] + "\n" + expected[2] + "\n"));
            assertEquals(expected[3] + ": 1.0", text(R.id.tvVersion));
            Spanned offer = (Spanned) ((TextView) root.findViewById(R.id.tvAgreement)).getText();
            assertEquals("http://bank.example/offer_" + expected[0], offer.getSpans(0, offer.length(), URLSpan.class)[0].getURL());
        }
    }

    /** Without session, fingerprint and params their rows are hidden; with them they show, dial, save allow_touch. */
    @Test
    public void rowsFollowParams() {
        openSettings();
        assertEquals("Настройки\nЯзык\nРусский\nЎзбекча\nEnglish\nБезопасность\nСменить номер телефона\n"
                + "Удалить учётную запись\nКонтакты\n+000 00 000-00-00\nПубличная оферта\nВерсия: 1.0\n", texts(root));
        loadParams();
        ShadowFingerprintManager fp = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);
        openSettings();
        assertTrue(texts(root).contains("Вход по отпечатку пальца\n"));
        assertTrue(texts(root).endsWith("Контакты\n+998712000000\nBank on Facebook\n@bank\nПубличная оферта\nВерсия: 1.0\n"));
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        root.findViewById(R.id.layoutPhone).performClick();
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+998712000000", dial.getDataString());
        root.findViewById(R.id.cbAllowTouchID).performClick();
        assertEquals("true", Utils.getPref(context, "allow_touch"));
    }

    /** Deleting the account clears the secrets, profile, cards and transfers, then opens registration. */
    @Test
    public void deleteAccount() {
        openSettings();
        registered("+998901234567", "secret1");
        Utils.keychainSet(context, "pin", "1234");
        Utils.savePref(context, "sid", "s");
        Utils.savePref(context, "fio", "RUSTAM AZIZOV");
        DBHelper db = new DBHelper(context);
        CardItem card = new CardItem();
        card.card = "4278 31** **** 1111";
        db.saveCards(new ArrayList<>(List.of(card)));
        db.saveTrans(new ArrayList<>(List.of(new TransItem())), Utils.today(), card.card);
        db.saveTransCheck(new TransCheck());
        root.findViewById(R.id.layoutDeleteAccount).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(RegistrationPagesActivity.class.getName(), waitForStarted(tabs).getComponent().getClassName());
        assertEquals("", Utils.keychainGet(context, "password") + Utils.keychainGet(context, "pin"));
        assertEquals("", Utils.getPref(context, "phone") + Utils.getPref(context, "sid") + Utils.getPref(context, "fio"));
        assertEquals(0, rows("cards") + rows("trans") + rows("trans_check"));
    }

    /** With a session the change-password row opens ChangePassActivity; its new password logs in. */
    @Test
    public void changePassword() {
        registered("+998901234567", "secret1");
        login();
        openSettings();
        View row = root.findViewById(R.id.layoutChangePass);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        ChangePassActivity change = show(ChangePassActivity.class, waitForStarted(tabs));
        change.findViewById(R.id.btChangePass).performClick();
        assertEquals("Пароль изменён", waitForToast());
        assertTrue(Utils.keychainGet(context, "password").matches("[0-9a-f]{32}"));
        login();
    }

    /** ChangePinActivity refuses a wrong current PIN, then keeps a new PIN typed twice. */
    @Test
    public void changePin() {
        Utils.keychainSet(context, "pin", "1234");
        ChangePinActivity screen = show(ChangePinActivity.class, null);
        EditText pin = screen.findViewById(R.id.edPin);
        pin.setText("1111");
        assertEquals("Неверный PIN-код", ShadowToast.getTextOfLatestToast());
        for (String p : new String[] {"1234", "5678", "5678"}) pin.setText(p);
        assertEquals("5678", Utils.keychainGet(context, "pin"));
        assertEquals("PIN-код изменён", ShadowToast.getTextOfLatestToast());
    }

    /** The change-phone row's page confirms another phone: phone and password replaced, then the PIN screen. */
    @Test
    public void changePhone() {
        registered("+998901234567", "secret1");
        loadParams();
        openSettings();
        root.findViewById(R.id.layoutChangePhone).performClick();
        ChangePhoneActivity page = show(ChangePhoneActivity.class, waitForStarted(tabs));
        ((EditText) page.findViewById(R.id.edPhone)).setText("998935550000");
        page.findViewById(R.id.btSendSms).performClick();
        waitFor(() -> page.findViewById(R.id.tvTimer).getVisibility() == View.VISIBLE);
        ((EditText) page.findViewById(R.id.edSmsCode)).setText(server.lastCode("+998935550000"));
        assertEquals(PinActivity.class.getName(), waitForStarted(page).getComponent().getClassName());
        assertEquals("+998935550000", Utils.getPref(context, "phone"));
        assertTrue(Utils.keychainGet(context, "password").matches("[0-9a-f]{32}"));
    }
}
