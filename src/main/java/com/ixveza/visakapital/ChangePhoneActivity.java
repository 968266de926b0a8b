package com.ixveza.visakapital;

import android.content.res.Configuration;

/**
 * Registers another phone through the same page and SMS confirmation as the first registration;
 * the confirmation replaces the stored phone and password, then the PIN screen logs in with them.
 */
public class ChangePhoneActivity extends RegistrationPagesActivity {

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        setTitle(R.string.change_phone);
    }
}
