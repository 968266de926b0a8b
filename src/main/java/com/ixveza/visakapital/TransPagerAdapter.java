/*
 * Supplies three fragment pages for the transaction screen, and each page gets the same card
 * string as its "card" argument. getItem reuses a fragment found in the fragment manager under
 * that page's tag when it has the right class, and otherwise makes a new one. getPageTitle gives
 * each page a title from string resources.
 */
package com.ixveza.visakapital;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TransPagerAdapter extends FragmentPagerAdapter {
    Context ctx;
    Fragment fragment;
    FragmentManager fm;

    String card;

    public TransPagerAdapter(Context context, FragmentManager fm, String _card) {
        super(fm);
        this.fm = fm;
        ctx = context;
        card = _card;
    }

    /**
     * getCount keeps i between 0 and 2, the only indices the switch handles; the instanceof test
     * also rejects a null lookup result, so a missing tag leads to a new instance.
     */
    @Override
    public Fragment getItem(int i) {

        Bundle bundle = new Bundle();
        bundle.putString("card", card);

        switch (i) {
            case 0:
                fragment = fm.findFragmentByTag("TransActivity");
                if (!(fragment instanceof TransActivity)) {
                    fragment = new TransActivity();
                }
                break;
            case 1:
                fragment = fm.findFragmentByTag("TransActivity2");
                if (!(fragment instanceof TransActivity2)) {
                    fragment = new TransActivity2();
                }
                break;
            case 2:
                fragment = fm.findFragmentByTag("TransActivity3");
                if (!(fragment instanceof TransActivity3)) {
                    fragment = new TransActivity3();
                }
                break;
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return ctx.getString(R.string.vipiska);
            case 1:
                return ctx.getString(R.string.authorizations);
            case 2:
                return ctx.getString(R.string.check_transfers);
        }
        // Positions outside 0 to 2 get an empty title.
        return "";
    }

}
