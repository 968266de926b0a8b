package com.ixveza.visakapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixveza.visakapital.model.CardItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * The cards tab of TabsActivity, its card menu, the add-card dialog and the
 * exchange-result broadcast, against the bank stand-in.
 */
public class CardsTest extends AppTest {
    static final String RUSTAM = "+998901234567", C1 = "4278 31** **** 1111", C2 = "4278 32** **** 2222",
            C3 = "4278 34** **** 3333", C4 = "4000 00** **** 4444";
    TabsActivity tabs;
    View root;
    ListView lv;

    /** After login the tab lists the client's open cards with fio, balance and status. */
    @Test
    public void cardsTabListsClientsCards() {
        login(RUSTAM, "secret1");
        assertEquals(3, lv.getCount());
        assertEquals("RUSTAM AZIZOV", text(root, R.id.lbFio));
        View r = row(C1);
        assertEquals(C1, text(r, R.id.lbCard));
        assertEquals("25 000.00 USD", text(r, R.id.lbBalance));
        assertEquals(context.getString(R.string.state_active), text(r, R.id.lbStatus));
        assertEquals(C2, text(row(C2), R.id.lbCard));
        assertEquals(context.getString(R.string.state_suspend), text(row(C3), R.id.lbStatus));
    }

    /** Rules: art and text colour by BIN and status; closed cards only with showClosedCards. */
    @Test
    public void artByBinAndStatusClosedCardsByPref() {
        login(RUSTAM, "secret1");
        assertCard(C1, R.drawable.visa427831, R.color.darkGrey);
        assertCard(C2, R.drawable.visa427832, R.color.white);
        assertEquals(-1, pos(C4));
        Utils.savePref(context, "showClosedCards", true);
        pull();
        fetched();
        assertCard(C4, R.drawable.visacardnotactive, R.color.white);
        assertEquals(context.getString(R.string.state_closed), text(row(C4), R.id.lbStatus));
    }

    /** Without a session only the authorize button shows; it opens the PIN or registration. */
    @Test
    public void noSessionAuthorizeButton() {
        registered(RUSTAM, "secret1");
        open(null);
        View bt = root.findViewById(R.id.btAuthorize);
        assertEquals(View.VISIBLE, bt.getVisibility());
        assertEquals(View.GONE, lv.getVisibility());
        assertEquals(context.getString(R.string.authorization), ((TextView) bt).getText().toString());
        bt.performClick();
        started(PinActivity.class);
        Utils.savePref(context, "phone", "+99890");
        bt.performClick();
        started(RegistrationPagesActivity.class);
    }

    /** GetCards2 answering 401 clears "sid" and goes back to the PIN screen. */
    @Test
    public void unknownSessionGoesToPin() {
        registered(RUSTAM, "secret1");
        Utils.savePref(context, "sid", "bad");
        open(null);
        started(PinActivity.class);
        assertEquals("", Utils.getPref(context, "sid"));
    }

    /** A pull fetches again; a 410 (all cards removed meanwhile) empties the list with a toast. */
    @Test
    public void pullAfterAllCardsRemovedEmptiesList() throws Exception {
        login("+998907654321", "secret2");
        assertEquals(2, lv.getCount());
        serverCall("RemoveCard", "4278330000006666");
        serverCall("RemoveCard", "4278340000007777");
        pull();
        assertEquals("no cards", waitForToast());
        assertEquals(0, lv.getCount());
    }

    /** Rules: an active card's menu; transfer only for 4278 31/32/33, no risk entry for risk TR. */
    @Test
    public void activeCardMenuEntries() {
        login("+998907654321", "secret2");
        assertEquals(Set.of(R.id.miCard, R.id.miMinistatement, R.id.miLockCard, R.id.miTransfer,
                R.id.miSetRiskLevel, R.id.miShowPan, R.id.miRemove), ids(menu("4278 33** **** 6666")));
        assertEquals(Set.of(R.id.miCard, R.id.miMinistatement, R.id.miLockCard, R.id.miShowPan,
                R.id.miRemove), ids(menu("4278 34** **** 7777")));
    }

    /** Lock turns the card suspended, whose menu then offers unlock, which activates it. */
    @Test
    public void lockThenUnlock() {
        login(RUSTAM, "secret1");
        pick(menu(C1), R.id.miLockCard);
        waitFor(() -> status(C1).equals(context.getString(R.string.state_suspend)));
        PopupMenu m = menu(C1);
        assertEquals(Set.of(R.id.miCard, R.id.miMinistatement, R.id.miUnlockCard, R.id.miShowPan,
                R.id.miRemove), ids(m));
        pick(m, R.id.miUnlockCard);
        waitFor(() -> status(C1).equals(context.getString(R.string.state_active)));
    }

    /** A chosen risk level is set; confirming the preselected one keeps the card's level. */
    @Test
    public void setRiskLevel() {
        login(RUSTAM, "secret1");
        assertEquals("I", text(row(C2), R.id.lbRisk));
        setRisk(C2, 2);
        waitFor(() -> text(row(C2), R.id.lbRisk).equals("N"));
        setRisk(C1, -1);
        View progress = root.findViewById(R.id.progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        fetched();
        assertEquals("A", text(row(C1), R.id.lbRisk));
    }

    /** Picks an option of the card's risk dialog (none: -1) and confirms. */
    private void setRisk(String card, int option) {
        pick(menu(card), R.id.miSetRiskLevel);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (option >= 0) shadowOf(d).clickOnItem(option);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Show PAN titles a dialog with the real number; copy puts it on the clipboard. */
    @Test
    public void showAndCopyPan() {
        login(RUSTAM, "secret1");
        pick(menu(C1), R.id.miShowPan);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("4278 3100 0000 1111", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClipboardManager cb = context.getSystemService(ClipboardManager.class);
        waitFor(cb::hasPrimaryClip);
        assertEquals("4278 3100 0000 1111", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Remove asks for confirmation, then the card leaves the list; an older tabs screen's rows keep their cards. */
    @Test
    public void removeCardAfterWarning() {
        login(RUSTAM, "secret1");
        ListView older = lv;
        open(null);  // a second tabs screen over the first, as a later login opens one
        pick(menu(C2), R.id.miRemove);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.remove_card_warning), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> pos(C2) < 0);
        assertEquals(2, lv.getCount());
        lv = older;
        assertEquals(C3, menu(C3).getMenu().findItem(R.id.miCard).getTitle().toString());
    }

    /** Transfer clears the old transfer and opens TransferActivity; ministatement opens the pager. */
    @Test
    public void transferAndMinistatementOpenTheirScreens() {
        login(RUSTAM, "secret1");
        Utils.savePref(context, "trans_id", "7");
        Utils.savePref(context, "amount", "100");
        pick(menu(C1), R.id.miTransfer);
        assertEquals(C1, started(TransferActivity.class).getStringExtra("maskedCard"));
        assertEquals("", Utils.getPref(context, "trans_id") + Utils.getPref(context, "amount"));
        assertEquals("VISA Classic", Utils.getPref(context, "card1_name"));
        pick(menu(C1), R.id.miMinistatement);
        assertEquals(C1, started(TransPagerActivity.class).getStringExtra("card"));
    }

    /** An unknown card gives a toast and the dialog stays; a linkable one closes it and is listed. */
    @Test
    public void addCard() {
        login(RUSTAM, "secret1");
        root.findViewById(R.id.imgAdd).performClick();
        waitFor(() -> tabs.getFragmentManager().findFragmentByTag("dlg1") != null);
        DialogFragment dlg = (DialogFragment) tabs.getFragmentManager().findFragmentByTag("dlg1");
        TextView ed = dlg.getDialog().findViewById(R.id.edCardNumber);
        View ok = dlg.getDialog().findViewById(R.id.btAddCardOk);
        ed.setText("4000000000000000");
        ok.performClick();
        assertEquals("card not found", waitForToast());
        assertTrue(dlg.getDialog().isShowing());
        ed.setText("4278310000009999");
        ok.performClick();
        waitFor(() -> pos("4278 31** **** 9999") >= 0);
        assertEquals(null, tabs.getFragmentManager().findFragmentByTag("dlg1"));
    }

    /** The exchange-result broadcast toasts its result and reloads the cards. */
    @Test
    public void exchangeResultToastsAndReloads() throws Exception {
        login(RUSTAM, "secret1");
        serverCall("LockCard", "4278310000001111");
        context.sendBroadcast(new Intent("com.lexaat22.infinvisa.exchangeresult").putExtra("result", "done"));
        assertEquals("done", waitForToast());
        waitFor(() -> status(C1).equals(context.getString(R.string.state_suspend)));
    }

    private void login(String phone, String pass) {
        registered(phone, pass);
        open(waitForStarted(show(LoginActivity.class, new Intent(context, LoginActivity.class))));
        fetched();
    }

    private void open(Intent intent) {
        tabs = show(TabsActivity.class, intent);
        root = tabs.getFragmentManager().findFragmentByTag("TabFragmentCards").getView();
        lv = root.findViewById(R.id.lvCards);
    }

    /** Waits for the refresh spinner, which the stand-in layout adds after the list, to go. */
    private void fetched() {
        ViewGroup s = root.findViewById(R.id.swiperefresh);
        waitFor(() -> s.getChildCount() > 1 && s.getChildAt(1).getVisibility() != View.VISIBLE);
    }

    private void pull() {
        View s = root.findViewById(R.id.swiperefresh);
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 900, 0));
    }

    /** The stand-in's call with the session, as another device of the client would make it. */
    private void serverCall(String name, String card) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + name).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"session\":\"" + Utils.getPref(context, "sid") + "\",\"card\":\"" + card + "\"}").getBytes());
        c.getInputStream().readAllBytes();
    }

    private int pos(String card) {
        for (int i = 0; i < lv.getCount(); i++) if (((CardItem) lv.getItemAtPosition(i)).card.equals(card)) return i;
        return -1;
    }

    private View row(String card) {
        return lv.getAdapter().getView(pos(card), null, lv);
    }

    private String status(String card) {
        return pos(card) < 0 ? "" : text(row(card), R.id.lbStatus);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void assertCard(String card, int art, int colour) {
        View r = row(card);
        assertEquals(art, shadowOf(((ImageView) r.findViewById(R.id.imgCard)).getDrawable()).getCreatedFromResId());
        assertEquals(context.getColor(colour), ((TextView) r.findViewById(R.id.lbCard)).getCurrentTextColor());
    }

    private PopupMenu menu(String card) {
        int i = pos(card);
        lv.performItemClick(row(card), i, i);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void pick(PopupMenu m, int id) {
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(id));
    }

    private static Set<Integer> ids(PopupMenu m) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < m.getMenu().size(); i++) ids.add(m.getMenu().getItem(i).getItemId());
        return ids;
    }

    private Intent started(Class<?> cls) {
        Intent i = waitForStarted(tabs);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }
}
