/*
 * Shows the transaction screens as three swipeable pages for the card passed in the "card" intent
 * extra.
 */
package com.ixveza.visakapital;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class TransPagerActivity extends AppCompatActivity {

    TransPagerAdapter mTransPagerAdapter;
    ViewPager mViewPager;
    String card;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_pager);

        context = this;
        // Without extras, card stays null and is passed to the adapter as null.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            card = extra.getString("card");
        }

        mTransPagerAdapter =
                new TransPagerAdapter(context,getSupportFragmentManager(),card);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mTransPagerAdapter);
        // A limit of 3 is at least the page count minus one, so all three fragments stay created
        // while swiping.
        mViewPager.setOffscreenPageLimit(3);

    }
}
