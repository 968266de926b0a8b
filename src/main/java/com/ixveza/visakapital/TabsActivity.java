package com.ixveza.visakapital;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The main screen ("MainTabsVC"): the cards, map and settings tabs in a ViewPager.
 */
public class TabsActivity extends AppCompatActivity {

    TabsPagerAdapter mTabsPagerAdapter;
    ViewPager mViewPager;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        context = this;
        // The locale is set before the tabs are made, so their views and titles come in the
        // stored language.
        setLocale(Utils.getLang(context));

        mTabsPagerAdapter = new TabsPagerAdapter(context, getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.tabsPager);
        mViewPager.setAdapter(mTabsPagerAdapter);
        // Keeps all three tabs alive.
        mViewPager.setOffscreenPageLimit(3);
    }

    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Supplies the cards, map and settings tabs with their titles.
     */
    public static class TabsPagerAdapter extends FragmentPagerAdapter {
        Context ctx;
        FragmentManager fm;

        public TabsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.fm = fm;
            ctx = context;
        }

        @Override
        public Fragment getItem(int position) {
            // A recreated activity already holds the tabs under their class names, so those are
            // reused rather than added a second time.
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = fm.findFragmentByTag("TabFragmentCards");
                    return fragment instanceof TabFragmentCards ? fragment : new TabFragmentCards();
                case 1:
                    fragment = fm.findFragmentByTag("TabFragmentMap");
                    return fragment instanceof TabFragmentMap ? fragment : new TabFragmentMap();
                default:
                    fragment = fm.findFragmentByTag("TabFragmentSettings");
                    return fragment instanceof TabFragmentSettings ? fragment : new TabFragmentSettings();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return ctx.getString(R.string.tab_cards);
                case 1:
                    return ctx.getString(R.string.tab_map);
                default:
                    return ctx.getString(R.string.tab_settings);
            }
        }
    }
}
