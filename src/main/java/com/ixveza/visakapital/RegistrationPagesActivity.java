package com.ixveza.visakapital;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Hosts the registration page (PhonePageActivity). Once the page has confirmed the SMS code and
 * saved the phone and the new password, goToNextPage opens the PIN screen.
 */
public class RegistrationPagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // A recreated activity gets its page back from the fragment manager, so it is added only
        // the first time.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.registrationContainer, new PhonePageActivity())
                    .commit();
        }
        setLocale(Utils.getLang(this));
    }

    /**
     * Called by PhonePageActivity after a successful Confirmation.
     */
    public void goToNextPage() {
        BaseNavActivity.goTo(this, "Pin");
        finish();
    }

    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        onConfigurationChanged(conf);
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        setTitle(R.string.registration_title);
        super.onConfigurationChanged(cfg);
    }
}
