package com.ixveza.visakapital;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * The PIN screen. Without a PIN in the keychain it asks for a new one twice and keeps it;
 * otherwise it checks the typed PIN (or a fingerprint, when allowed) and goes on to the login.
 */
public class PinActivity extends AppCompatActivity {
    static final int PIN_LENGTH = 4;
    // The steps: check the kept PIN, type a new one, repeat the new one.
    static final int STEP_CHECK = 0;
    static final int STEP_NEW = 1;
    static final int STEP_REPEAT = 2;

    Context context;
    private TextView lbPin, lbTouch;
    private EditText edPin;
    private int step;
    private String newPin = "";
    private CancellationSignal mCancellationSignal = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        context = this;

        lbPin = (TextView) findViewById(R.id.lbPin);
        lbTouch = (TextView) findViewById(R.id.lbTouch);
        edPin = (EditText) findViewById(R.id.edPin);
        edPin.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String pin = edPin.getText().toString();
                // The PIN is taken as soon as the fourth digit is typed.
                if (pin.length() == PIN_LENGTH)
                    onPinTyped(pin);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // With no PIN kept yet there is nothing to check, so a new one is asked for.
        step = Utils.keychainGet(context, "pin").length() == 0 ? STEP_NEW : STEP_CHECK;

        setLocale(Utils.getLang(context));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fingerprint stands in only for checking a kept PIN, never for making a new one.
        if (step == STEP_CHECK && fingerprintAllowed()) {
            lbTouch.setVisibility(View.VISIBLE);
            mCancellationSignal = new CancellationSignal();
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            fingerprintManager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    onPinChecked();
                }

                @Override
                public void onAuthenticationFailed() {
                    Toast.makeText(context, R.string.pin_touch_failed, Toast.LENGTH_SHORT).show();
                }
            }, null);
        }
    }

    @Override
    protected void onPause() {
        // Stops listening to the sensor so a later touch cannot act on a screen that is gone.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        super.onPause();
    }

    protected boolean fingerprintAllowed() {
        return Utils.getBoolPref(context, "allow_touch") && Utils.checkFingerprintCompatibility(context);
    }

    private void onPinTyped(String pin) {
        switch (step) {
            case STEP_CHECK:
                if (pin.equals(Utils.keychainGet(context, "pin"))) {
                    onPinChecked();
                } else {
                    Toast.makeText(context, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
                    edPin.setText("");
                }
                break;
            case STEP_NEW:
                newPin = pin;
                setStep(STEP_REPEAT);
                break;
            case STEP_REPEAT:
                if (pin.equals(newPin)) {
                    Utils.keychainSet(context, "pin", pin);
                    onPinSaved();
                } else {
                    // A mismatch starts the new PIN over.
                    Toast.makeText(context, R.string.pin_mismatch, Toast.LENGTH_SHORT).show();
                    setStep(STEP_NEW);
                }
                break;
        }
    }

    protected void setStep(int newStep) {
        step = newStep;
        edPin.setText("");
        setPinLabel();
    }

    /**
     * A right PIN or fingerprint: log in with the stored phone and password.
     */
    protected void onPinChecked() {
        BaseNavActivity.goTo(context, "Login");
        finish();
    }

    /**
     * A new PIN was typed twice and kept.
     */
    protected void onPinSaved() {
        BaseNavActivity.goTo(context, "Login");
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
        setPinLabel();
        lbTouch.setText(R.string.pin_touch);
        super.onConfigurationChanged(cfg);
    }

    private void setPinLabel() {
        switch (step) {
            case STEP_CHECK: lbPin.setText(R.string.pin_enter); break;
            case STEP_NEW: lbPin.setText(R.string.pin_new); break;
            case STEP_REPEAT: lbPin.setText(R.string.pin_repeat); break;
        }
    }
}
