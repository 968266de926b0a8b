package com.ixveza.visakapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixveza.visakapital.model.TransItem;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The ministatement pager's statement, authorization and transfer-check pages.
 */
public class MinistatementTest extends TransferFlow {

    /** The card's statement and authorizations, the client's checks; a check opens its screen. Rule: past dates are marked as stored, today never. */
    @Test
    public void pagesListRowsAndOpenChecks() {
        TransferConfirmActivity c = confirmScreen();
        confirm(c, server.lastCode(PHONE));
        String checkId = waitForStarted(c).getStringExtra("check_id");
        BaseNavActivity.goTo(c, "TransActivity", CARD);
        TransPagerActivity p = show(TransPagerActivity.class, shadowOf(c).getNextStartedActivity());
        ListView statement = list(p, "TransActivity"), auth = list(p, "TransActivity2"), checks = list(p, "TransActivity3");
        DBHelper db = new DBHelper(context);
        String twoDaysAgo = day(2), weekAgo = day(6);
        waitFor(() -> db.hasTransHistory(weekAgo, CARD) && db.hasTransCheckHistory(weekAgo)
                && statement.getCount() == 3 && auth.getCount() == 2 && checks.getCount() == 1);

        // today's transfer, then the two seeded rows of two days ago
        assertEquals("P2P", row(statement, 0, R.id.lbMerchant2));
        assertEquals("SALARY", row(statement, 1, R.id.lbMerchant2));
        assertTrue(row(statement, 2, R.id.lbDate).startsWith(twoDaysAgo));
        assertEquals("EVOS", row(auth, 0, R.id.lbMerchant2));
        assertEquals("51", row(auth, 0, R.id.lbCode));
        assertEquals("", row(auth, 1, R.id.lbCode));

        // a recycled row view keeps neither an earlier row's code nor its green amount
        TransListAdapter recycling = new TransListAdapter(p, new ArrayList<>(Arrays.asList(
                (TransItem) auth.getAdapter().getItem(0), (TransItem) statement.getAdapter().getItem(1))), "1");
        View v = recycling.getView(0, null, auth);
        recycling.getView(1, v, auth);
        assertEquals(View.GONE, v.findViewById(R.id.lbCode).getVisibility());
        recycling.getView(0, v, auth);
        assertEquals(context.getColor(R.color.darkGrey), ((TextView) v.findViewById(R.id.lbAcc2)).getCurrentTextColor());

        assertTrue(db.hasTransHistory(twoDaysAgo, CARD));
        assertFalse(db.hasTransHistory(Utils.today(), CARD));
        assertFalse(db.hasTransCheckHistory(Utils.today()));

        checks.performItemClick(null, 0, 0);
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(TransferCheckActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(checkId, open.getStringExtra("check_id"));
    }

    private static ListView list(TransPagerActivity p, String page) {
        return p.getFragmentManager().findFragmentByTag(page).getView().findViewById(R.id.lvTrans);
    }

    /** A row's label text, "" when the label is hidden. */
    private static String row(ListView list, int position, int id) {
        TextView label = list.getAdapter().getView(position, null, list).findViewById(id);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    private static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }
}
