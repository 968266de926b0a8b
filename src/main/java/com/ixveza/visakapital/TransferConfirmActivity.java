package com.ixveza.visakapital;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.ConfirmTransIn;
import com.ixveza.visakapital.model.DoTransOut;
import com.ixveza.visakapital.model.GetTransCheckIn;
import com.ixveza.visakapital.model.GetTransCheckOut;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Confirms a transfer with an SMS code, runs a countdown while the code is valid, then fetches the
 * transfer check and opens the check screen.
 */
public class TransferConfirmActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate.
     */
    private Context context;
    private ConfirmTransactTask mConfirmTransactTask = null;
    private RefreshTimerTask mTimerTask = null;
    private GetTransCheckTask mGetTransCheckTask = null;
    private DBHelper dbHelper;
    private TextView lbVCName, lbCardNum, lbOwner, lbCard2, lbAmount, lbComis;
    private TextView tvAgreement, tvTimer, tvCard2, tvAmount, tvComis, tvOwner;
    private View mProgressView;
    private EditText edSmsCode;
    private AutoCompleteTextView tvCode;
    private Button btTransfer;
    long secLeft = 0;
    private String code = "";
    private String url_offer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_confirm);
        context = this;
        dbHelper = new DBHelper(context);

        lbVCName = (TextView) findViewById(R.id.lbVCName);

        lbCardNum = (TextView) findViewById(R.id.lbCardNum);
        mProgressView = findViewById(R.id.progress);

        lbOwner = (TextView) findViewById(R.id.lbOwner);
        tvOwner = (TextView) findViewById(R.id.tvOwner);
        tvOwner.setText(Utils.getPref(context, "card2_name"));

        lbCard2 = (TextView) findViewById(R.id.lbCard2);
        tvCard2 = (TextView) findViewById(R.id.tvCard2);
        tvCard2.setText(Utils.getPref(context, "card2"));

        lbAmount = (TextView) findViewById(R.id.lbAmount);
        tvAmount = (TextView) findViewById(R.id.tvAmount);
        long amount = Utils.getLongPref(context, "amount");
        // The amount is stored as a long pref and formatted through Utils.correctSumma with a
        // space separator. Locale.US keeps the pattern independent of the device locale.
        tvAmount.setText(String.format(Locale.US, "%s USD", Utils.correctSumma(" ", amount+"", true)));

        lbComis = (TextView) findViewById(R.id.lbComis);
        tvComis = (TextView) findViewById(R.id.tvComis);
        long comis = Utils.getLongPref(context, "comis");
        tvComis.setText(String.format(Locale.US, "%s USD", Utils.correctSumma(" ", comis+"", true)));

        edSmsCode = (EditText) findViewById(R.id.edSmsCode);
        edSmsCode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                code = edSmsCode.getText().toString();
                // The button is enabled only while the SMS code is non-empty and the code is valid.
                setButtonLikeActive(code.length() > 0 && secLeft > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        tvTimer = (TextView) findViewById(R.id.tvTimer);

        btTransfer = (Button) findViewById(R.id.btTransfer);
        btTransfer.setOnClickListener(this);
        // The code starts empty, so the button starts disabled until something is typed.
        setButtonLikeActive(code.length() > 0);

        tvAgreement = (TextView) findViewById(R.id.tvAgreement);
        tvAgreement.setClickable(true);
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        // The wait length and start time are written before startTimer, which takes its starting
        // count from Utils.timeLeftToConfirm. A recreated screen keeps those of its code.
        if (savedInstanceState == null) {
            Utils.savePref(context, "waiting", "300");
            Utils.savePref(context, "register_timestamp", String.valueOf(Utils.currentSeconds()));
        }
        startTimer();

        url_offer = dbHelper.getParam("url_offer");
        setLocale(Utils.getLang(context));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btTransfer:
                if (readyToConfirm(true)){
                    doTransact();
                }
                break;
        }
    }

    public void setLocale(String lang) {

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        // Resources were updated in place, so the handler is called directly to reload the label
        // texts in the new language.
        onConfigurationChanged(conf);
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        // The labels are rebuilt from string resources so they follow the current locale. The card
        // number comes from the "card1" pref.
        lbVCName.setText(R.string.transfer);
        lbOwner.setText(String.format("%s:", getString(R.string.card_owner)));
        lbCard2.setText(String.format("%s:", getString(R.string.check_card2)));
        lbCardNum.setText(String.format("%s: %s", getString(R.string.from_card), Utils.getPref(context, "card1")));
        lbAmount.setText(String.format("%s:", getString(R.string.check_amount)));
        lbComis.setText(String.format("%s:", getString(R.string.check_comis)));
        setOfferLink();
        super.onConfigurationChanged(cfg);
    }

    private void setOfferLink() {

        String agreeString = getString(R.string.agree);
        String offerLink = getString(R.string.offer_link);
        // Every occurrence of the offer-link text inside the agreement string is wrapped in an
        // anchor to url_offer. The LinkMovementMethod set in onCreate makes it clickable.
        agreeString = agreeString.replace(offerLink, String.format("<a href='%s'>%s</a>", url_offer, offerLink));
        tvAgreement.setText(Html.fromHtml(agreeString));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is set before the fade so that fading in has a visible view. The listener
            // sets it again when the animation ends.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Older APIs have no view property animation, so the view is just shown or hidden.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void doTransact() {
        showProgress(true);
        // The button is disabled while the request runs so a second tap cannot send a duplicate
        // confirmation.
        setButtonLikeActive(false);
        // The code is read from the field at tap time, not from the cached code field.
        mConfirmTransactTask = new ConfirmTransactTask(context, edSmsCode.getText().toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The timer task occupies the default serial executor for its whole countdown, so the
            // network task goes on the thread pool. On the serial executor it would wait until the
            // timer finished.
            mConfirmTransactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            mConfirmTransactTask.execute((Void) null);
        }
    }

    private void getTransCheck(String id) {
        showProgress(true);
        mGetTransCheckTask = new GetTransCheckTask(context, id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mGetTransCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            mGetTransCheckTask.execute((Void) null);
        }
    }

    // No input checks are made before confirming; always ready.
    private boolean readyToConfirm(boolean showErrorMsgs) {
        return true;
    }

    private void setButtonLikeActive(boolean active) {
        if (active) {
            btTransfer.setBackgroundResource(R.drawable.selector_button_warning);
        } else {
            btTransfer.setBackgroundResource(R.drawable.selector_button_default);
        }
        btTransfer.setEnabled(active);
    }

    public class ConfirmTransactTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mCode;
        DoTransOut doTransOut;
        String errorMessage = "";
        int errorCode = 0;

        ConfirmTransactTask(Context mContext, String code) {
            this.mContext = mContext;
            mCode = code;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // With no network the task fails early with a message, without building a request.
                if (!Utils.isNetworkConnected(mContext)) {
                    errorMessage = "Проверьте подключение к сети интернет";
                    return false;
                }

                ConfirmTransIn confirmTransIn = new ConfirmTransIn();
                confirmTransIn.session = Utils.getPref(mContext, "sid");
                confirmTransIn.code = mCode;
                confirmTransIn.id = Utils.getLongPref(mContext, "trans_id");

                String json = Utils.ObjectToJson(confirmTransIn);

                try {
                    HttpPost request = new HttpPost(Utils.getURL() + "ConfirmTrans");
                    StringEntity entity = new StringEntity(json, "UTF-8");
                    request.setEntity(entity);
                    request.setHeader("Accept", "application/json");
                    request.setHeader("Content-type", "application/json");

                    HttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(request);
                    String responseString = Utils.getResponseBody(response);
                    client.getConnectionManager().shutdown();
                    try {
                        Gson gson = new GsonBuilder().create();
                        // A response that parses to null falls through to the empty-response
                        // message below. Parse failures are caught and reported by their exception
                        // message.
                        doTransOut = gson.fromJson(responseString, DoTransOut.class);
                        if (doTransOut != null) {
                            if (doTransOut.error != null) {
                                errorMessage = doTransOut.error.message;
                                errorCode = doTransOut.error.code;
                                return false;
                            } else {

                                return true;
                            }
                        } else {
                            errorMessage = "Ошибка. Пустой ответ.";
                            return false;
                        }
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                        return false;
                    }
                } catch (UnsupportedEncodingException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch (ClientProtocolException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch (IOException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch (ParseException e) {
                    errorMessage = e.getMessage();
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
            // This is reached only when a ParseException was caught; the task then fails with its
            // message.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showProgress(false);

            if (success) {
                // The id returned by ConfirmTrans is passed as check_id to GetTransCheck. The
                // result must be non-null on success, since only the error field is tested.
                getTransCheck(doTransOut.result.id+"");
            } else {
                // On failure the button is enabled again so the user can retry while the code is
                // valid. It is enabled even if the code field is empty.
                setButtonLikeActive(secLeft > 0);
                switch (errorCode) {
                    case 400:
                    case 401:
                        // On 400 or 401 the stored session is cleared before returning to PIN
                        // entry, so the next request needs a fresh login.
                        Utils.savePref(mContext, "sid", "");
                        BaseNavActivity.goTo(mContext, "Pin");
                        break;
                    default:
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    public class GetTransCheckTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mId;
        GetTransCheckOut getTransCheckOut;
        String errorMessage = "";
        int errorCode = 0;

        GetTransCheckTask(Context mContext, String id) {
            this.mContext = mContext;
            mId = id;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                if (!Utils.isNetworkConnected(mContext)) {
                    errorMessage = "Проверьте подключение к сети интернет";
                    return false;
                }

                GetTransCheckIn getTransCheckIn = new GetTransCheckIn();
                getTransCheckIn.session = Utils.getPref(mContext, "sid");
                getTransCheckIn.check_id = mId;

                String json = Utils.ObjectToJson(getTransCheckIn);

                try {
                    HttpPost request = new HttpPost(Utils.getURL() + "GetTransCheck");
                    StringEntity entity = new StringEntity(json, "UTF-8");
                    request.setEntity(entity);
                    request.setHeader("Accept", "application/json");
                    request.setHeader("Content-type", "application/json");

                    HttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(request);
                    String responseString = Utils.getResponseBody(response);
                    client.getConnectionManager().shutdown();
                    try {
                        Gson gson = new GsonBuilder().create();
                        getTransCheckOut = gson.fromJson(responseString, GetTransCheckOut.class);
                        if (getTransCheckOut != null) {
                            if (getTransCheckOut.error != null) {
                                errorMessage = getTransCheckOut.error.message;
                                errorCode = getTransCheckOut.error.code;
                                return false;
                            } else {
                                // The check is stored on the background thread before success is
                                // returned. It is therefore saved before onPostExecute navigates
                                // away.
                                dbHelper.saveTransCheck(getTransCheckOut.result);
                                return true;
                            }
                        } else {
                            errorMessage = "Ошибка. Пустой ответ.";
                            return false;
                        }
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                        return false;
                    }
                } catch (UnsupportedEncodingException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch (ClientProtocolException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch (IOException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch (ParseException e) {
                    errorMessage = e.getMessage();
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
            // This is reached only after a caught ParseException; the task then fails with its
            // message.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showProgress(false);

            if (success) {
                // The check number from the response is handed to the check screen, along with the
                // "gotoMain" target. The code is used, so its countdown ends here.
                if (mTimerTask != null)
                    mTimerTask.cancel(true);
                BaseNavActivity.goTo(mContext, "TransferCheckActivity", getTransCheckOut.result.num, "gotoMain");
            } else {
                setButtonLikeActive(secLeft > 0);
                switch (errorCode) {
                    case 400:
                    case 401:
                        // This is the same session reset as for the confirm call. A rejected
                        // session on the check request also leads back to PIN entry.
                        Utils.savePref(mContext, "sid", "");
                        BaseNavActivity.goTo(mContext, "Pin");
                        break;
                    default:
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen.
        if (mTimerTask != null)
            mTimerTask.cancel(true);
    }

    public void startTimer() {
        tvTimer.setVisibility(View.VISIBLE);
        if (mTimerTask == null) {
            // The remaining seconds are read once, when the countdown is created. secLeft is then
            // updated on each tick.
            secLeft = Utils.timeLeftToConfirm(context);
            mTimerTask = new RefreshTimerTask(context, secLeft);
            // This uses the default executor, where the countdown loop holds the serial queue.
            // Other tasks in this activity must not use plain execute() on API 11+, or they will
            // wait for the countdown to finish.
            mTimerTask.execute();
        }
    }

    class RefreshTimerTask extends AsyncTask<Void, Long, Boolean> {

        private long mRemainSec = 0;
        private Context mContext;

        RefreshTimerTask(Context context, Long remainSec) {
            mRemainSec = remainSec;
            mContext = context;
        }

        @Override
        protected void onProgressUpdate(Long... value) {
            // This runs on the UI thread, so the timer text and secLeft are only written there.
            tvTimer.setText(Utils.secondsToString(value[0]));
            secLeft = value[0];
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The current value is published before sleeping, so the first value appears at
                // once. A start of 0 or less skips the loop and goes straight to the expiry
                // handling in onPostExecute.
                while (mRemainSec > 0) {
                    publishProgress(mRemainSec);
                    Thread.sleep(1000);
                    mRemainSec--;
                }

            } catch (InterruptedException e) {

            }
            // The result is ignored. onPostExecute treats every finish, including an interrupt, as
            // expiry.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // This is cleared first so that a later startTimer can create a new countdown.
            // startTimer only starts one while this is null.
            mTimerTask = null;
            secLeft = 0;
            if (mConfirmTransactTask != null) {
                // When time runs out, any confirm still in flight is cancelled. If it is
                // cancelled, its onCancelled hides the progress instead of onPostExecute, so the
                // button stays disabled by the line below.
                mConfirmTransactTask.cancel(true);
            }
            Toast.makeText(mContext, "Время истекло", Toast.LENGTH_SHORT).show();
            setButtonLikeActive(false);
        }
    }
}
