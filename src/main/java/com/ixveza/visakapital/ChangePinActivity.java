package com.ixveza.visakapital;

import android.content.res.Configuration;
import android.widget.Toast;

/**
 * Changes the PIN: the current one is checked first, then the new one is asked for twice and kept,
 * all through PinActivity's steps.
 */
public class ChangePinActivity extends PinActivity {

    // The current PIN has to be typed; a fingerprint does not stand in for it here.
    @Override
    protected boolean fingerprintAllowed() {
        return false;
    }

    @Override
    protected void onPinChecked() {
        setStep(STEP_NEW);
    }

    @Override
    protected void onPinSaved() {
        Toast.makeText(context, R.string.pin_changed, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        setTitle(R.string.change_pin);
    }
}
