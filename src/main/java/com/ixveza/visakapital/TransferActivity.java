/*
 * Runs the screen for sending money from the card passed in the starting intent to a second card
 * that the user types. A full 16-digit recipient number starts GetOwnerTask, which posts the
 * number to the server's GetOwner call and stores the returned owner in preferences for display.
 * Typing an amount updates its spelled-out form and the commission. Both text watchers and the
 * continue button run readyToConfirm. Once it passes, the button starts DoTransactTask, which
 * posts CreateTrans and, on success, moves to the confirmation screen. The two tasks share the
 * progress view and button state through showProgress and the mDoTransactTask field.
 */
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
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.DoTransIn;
import com.ixveza.visakapital.model.DoTransOut;
import com.ixveza.visakapital.model.GetAccIn;
import com.ixveza.visakapital.model.GetBalanceOut;
import com.ixveza.visakapital.model.Numerals;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class TransferActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView lbVCName, lbCardNum, lbComis, lbSummaPropis, lbEnterCard;
    private TextView lbOwner, tvOwner, tvComis, tvComisCurrency;
    private AutoCompleteTextView tvSumma;
    private MaskedEditText edCard2;
    private Button btContinue;
    private View mProgressView;
    private TextView tvAgreement;
    private ImageView imgCheck;
    private TextInputLayout layoutCard2;
    /**
     * Non-null only while a transfer request is running: doTransact sets it and
     * DoTransactTask.onPostExecute clears it, and GetOwnerTask reads it to decide whether to hide
     * the progress.
     */
    private DoTransactTask mDoTransactTask = null;
    private GetOwnerTask mGetOwnerTask = null;
    private Context context;
    private DBHelper dbHelper;

    /**
     * summa is the typed amount in tiyin, as returned by Utils.strToTiyin. transComisTresh is the
     * smallest base the commission rate is applied to.
     */
    private long summa, minAmount, transComisTresh;
    private double transComis;
    private String card2, maskedCard, error_card_length, error_summa, error_owner, url_offer;
    /**
     * trans_min and trans_max hold whole-unit limits as strings; onCreate replaces the default
     * trans_hint with one built from them.
     */
    private String trans_min, trans_max, trans_hint = "500 - 10 000 USD", card1_name = "", card2_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        context = this;
        dbHelper = new DBHelper(context);

        Bundle extras = getIntent().getExtras();
        maskedCard = extras.getString("maskedCard");

        lbVCName = (TextView) findViewById(R.id.lbVCName);
        lbCardNum = (TextView) findViewById(R.id.lbCardNum);
        mProgressView = findViewById(R.id.progress);
        lbEnterCard = (TextView) findViewById(R.id.lbEnterCard);
        layoutCard2 = (TextInputLayout) findViewById(R.id.layoutCard2);
        edCard2 = (MaskedEditText) findViewById(R.id.edCard2);
        lbOwner = (TextView) findViewById(R.id.lbOwner);
        tvOwner = (TextView) findViewById(R.id.tvOwner);
        tvSumma = (AutoCompleteTextView) findViewById(R.id.tvSumma);
        lbSummaPropis = (TextView) findViewById(R.id.lbSummaPropis);
        lbComis = (TextView) findViewById(R.id.lbComis);
        tvComis = (TextView) findViewById(R.id.tvComis);
        tvComisCurrency = (TextView) findViewById(R.id.tvComisCurrency);
        btContinue = (Button) findViewById(R.id.btContinue);
        btContinue.setOnClickListener(this);

        // The recipient's mask keeps the first five characters of the source card fixed, so only
        // the '#' positions are typed by the user.
        edCard2.setMask(maskedCard.substring(0,5) + "#### #### ####");

        edCard2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-digits are removed, so the length test counts digits only. Every edit that
                // leaves exactly 16 digits starts a fresh owner lookup.
                card2 = edCard2.getText().toString().replaceAll("[^\\d]", "");
                if (card2.length() == 16)
                    getOwner();
                //Enable/disable btContinue
                btContinue.setEnabled(readyToConfirm(false));
                if (btContinue.isEnabled())
                    imgCheck.setVisibility(View.VISIBLE);
                else imgCheck.setVisibility(View.INVISIBLE);
            }
        });

        imgCheck = (ImageView) findViewById(R.id.imgCheck);
        imgCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        tvSumma.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                setAmount();
                setComis();
                //Enable/disable btContinue
                btContinue.setEnabled(readyToConfirm(false));
                if (btContinue.isEnabled())
                    imgCheck.setVisibility(View.VISIBLE);
                else imgCheck.setVisibility(View.INVISIBLE);
            }
        });

        // Empty parameters fall back to "500" and "1000000"; the minimum string is what
        // readyToConfirm later compares against.
        trans_min = dbHelper.getParam("trans_min");
        trans_max = dbHelper.getParam("trans_max");
        if (trans_min.equalsIgnoreCase(""))
            trans_min = "500";
        if (trans_max.equalsIgnoreCase(""))
            trans_max = "1000000";

        // All three values are parsed in one block. A failure in any of them resets all three to
        // the defaults below, including values that had already parsed.
        try {
            minAmount = Utils.parceLong(dbHelper.getParam("trans_min"));
            transComis = Double.parseDouble(dbHelper.getParam("trans_comis"));
            transComisTresh = Utils.parceLong(dbHelper.getParam("trans_comis_tresh"));
        } catch (Exception e) {
            minAmount = 100;
            transComis = 0.0;
            transComisTresh = 20000;
        }

        card1_name = Utils.getPref(context, "card1_name");
        // Both limits come from the defaulted strings, so the hint shows a range even when the
        // stored parameters are empty.
        trans_hint = Utils.correctSumma(" ", trans_min, false) + " - "
                + Utils.correctSumma(" ", trans_max, false) + " USD";

        tvSumma.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    tvSumma.setHint(trans_hint);
                } else {
                    tvSumma.setHint("");
                }
            }
        });

        // Input is limited to values between 1 and trans_max. The minimum is enforced separately
        // in readyToConfirm, so smaller partial amounts can still be typed.
        tvSumma.setFilters(new InputFilter[]{ new MinMaxFilter("1", trans_max)});

        tvAgreement = (TextView) findViewById(R.id.tvAgreement);
        tvAgreement.setClickable(true);
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        String lang = Utils.getLang(context);
        setLocale(lang);
    }

    /**
     * Converts the typed text to tiyin, formats it back, and keeps only digits and dots so
     * BigDecimal can parse it before it is turned into words.
     */
    private void setAmount() {
        summa = Utils.strToTiyin(tvSumma.getText().toString());
        String csum = Utils.correctSumma(" ", String.valueOf(summa), true);
        lbSummaPropis.setText(Numerals.russianRubles(new BigDecimal(csum.replaceAll("[^\\d.]", "")), "USD"));
    }

    /**
     * The commission is charged only when the recipient card's name differs from card1_name. Until
     * an owner lookup sets card2_name, it is compared as an empty string. The base is the larger
     * of summa and the threshold. With a threshold of 20000 and a rate of 0.01, an amount of 15000
     * gives 200, and 50000 gives 500.
     */
    private void setComis() {
        double comis;
        if (!card2_name.equalsIgnoreCase(card1_name)) {
            comis = (summa >= transComisTresh? summa: transComisTresh) * transComis;
        } else comis = 0.0;
        // %.0f rounds the commission to a whole number before it is grouped for display.
        String scomis = String.format("%.0f", comis);
        tvComis.setText(Utils.correctSumma(" ", scomis, true));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btContinue:
                // Passing true makes the first failing check show its toast; the request starts
                // only when all checks pass.
                if (readyToConfirm(true))
                    doTransact();
                break;
        }
    }

    /**
     * Changes the resources' locale and then calls onConfigurationChanged directly to reload every
     * translated text. This must happen after the views are found, which is why onCreate calls it
     * last.
     */
    public void setLocale(String aLangCode) {
        Locale locale = new Locale(aLangCode);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        onConfigurationChanged(conf);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The error strings used by readyToConfirm are loaded here, so this must run before any
        // validation that shows toasts.
        lbVCName.setText(R.string.transfer);
        lbCardNum.setText(String.format("%s: %s", getString(R.string.from_card), maskedCard));
        lbEnterCard.setText(R.string.lb_transfer_header);
        layoutCard2.setHint(getString(R.string.tf_card2));
        error_card_length = getString(R.string.error_card_length);
        error_summa = getString(R.string.error_summa);
        error_owner = getString(R.string.error_owner);
        lbOwner.setText(String.format("%s:", getString(R.string.card_owner)));
        lbComis.setText(String.format("%s:", getString(R.string.check_comis)));
        tvComisCurrency.setText("USD");
        // Also rereads url_offer for the current language; DoTransactTask sends that value with
        // the transfer.
        setOfferLink();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Replaces the offer_link phrase inside the agreement text with an anchor to url_offer. If the
     * phrase does not appear in the text, no link is added. The LinkMovementMethod set in onCreate
     * makes the anchor clickable.
     */
    private void setOfferLink() {
        String agree = getString(R.string.agree);
        String offer_link = getString(R.string.offer_link);
        url_offer = dbHelper.getParam("url_offer_" + Utils.getLang(context));
        agree = agree.replace(offer_link, String.format("<a href='%s'>%s</a>", url_offer, offer_link));
        tvAgreement.setText(Html.fromHtml(agree));
    }

    /**
     * Fades the progress view in or out. The listener sets the final visibility once the animation
     * ends. While the progress is shown the continue button is disabled, and the check icon
     * follows the button's state.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        btContinue.setEnabled(!show);
        if (btContinue.isEnabled())
            imgCheck.setVisibility(View.VISIBLE);
        else imgCheck.setVisibility(View.INVISIBLE);
    }

    /**
     * The owner comes from the "card2_name" preference, which GetOwnerTask writes. readyToConfirm
     * treats a non-empty owner text as a confirmed recipient.
     */
    private void UpdateOwner() {
        tvOwner.setText(Utils.getPref(context, "card2_name"));
    }

    private void getOwner() {
        // A lookup still running is for a card no longer typed, so it is cancelled, and the owner
        // shown is cleared until this card's owner arrives.
        if (mGetOwnerTask != null)
            mGetOwnerTask.cancel(true);
        Utils.savePref(context, "card2_name", "");
        UpdateOwner();
        // The task captures card2 as it is now, so later typing does not change the number being
        // looked up.
        mGetOwnerTask = new GetOwnerTask(context, card2);
        // On API 11 and above the thread-pool executor lets the lookup run alongside a transfer
        // instead of queuing behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mGetOwnerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else  //for older api < 11
            mGetOwnerTask.execute();
    }

    /**
     * Shows the progress first, which disables the button so the transfer cannot be started twice.
     * The source card, amount in tiyin and recipient card are saved to preferences before the
     * request is sent.
     */
    private void doTransact() {
        showProgress(true);
        Utils.savePref(context, "card1", maskedCard);
        Utils.savePref(context, "amount", summa);
        Utils.savePref(context, "card2", card2);
        mDoTransactTask = new DoTransactTask(context, maskedCard, card2, summa);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mDoTransactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mDoTransactTask.execute();
    }

    @Override
    public void onBackPressed() {
        // Navigates to the main tabs screen instead of the default back behaviour; super is not
        // called.
        BaseNavActivity.goTo(context, "MainTabsVC");
    }

    /**
     * Checks run in order: a 16-digit card, then a non-empty owner, then the minimum amount. Only
     * the first failure reports. With trans_min "500", 49999 tiyin fails against 50000 and 50000
     * passes.
     */
    private boolean readyToConfirm(boolean showErrorMsgs) {
        try {
            if (card2 == null || card2.length() != 16) {
                if (showErrorMsgs)
                    Toast.makeText(context, error_card_length, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                String owner = tvOwner.getText().toString();
                if (owner.length() == 0) {
                    if (showErrorMsgs)
                        Toast.makeText(context, error_owner, Toast.LENGTH_SHORT).show();
                    return false;
                }
                // The amount is checked against the trans_min string, which is defaulted to "500"
                // when empty, not against minAmount. summa is in tiyin and trans_min in whole
                // units, as the hint shows it. If the string cannot be parsed, the catch below
                // returns false.
                if (summa < Long.parseLong(trans_min) * 100) {
                    if (showErrorMsgs)
                        Toast.makeText(context, error_summa, Toast.LENGTH_SHORT).show();
                    return false;
                }

            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Looks up the owner of a card number. It succeeds only when the server returns a parsed
     * response with no error object.
     */
    public class GetOwnerTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mCard;

        String errorMessage = "";
        int errorCode = 0;
        GetBalanceOut getBalanceOut;

        GetOwnerTask(Context context, String card) {
            mContext = context;
            mCard = card;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!Utils.isNetworkConnected(mContext)) {
                    errorMessage = "Проверьте подключение к сети интернет";
                    return false;
                }

                // The request body is a GetAccIn carrying only the card number, serialized to JSON
                // and posted to the GetOwner endpoint.
                GetAccIn getAccIn = new GetAccIn();
                getAccIn.card = mCard;

                String jsonReq = Utils.ObjectToJson(getAccIn);

                try {
                    HttpPost httpPost = new HttpPost(Utils.getURL() + "GetOwner");
                    StringEntity entity = new StringEntity(jsonReq, "UTF-8");
                    httpPost.setEntity(entity);
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-type", "application/json");

                    DefaultHttpClient hc = new DefaultHttpClient();

                    String webServiceInfo = Utils.getResponseBody(hc.execute(httpPost));
                    // The body is read into a string before the client's connections are shut
                    // down, because shutdown releases them.
                    hc.getConnectionManager().shutdown();

                    try {
                        Gson gson = new GsonBuilder().create();
                        getBalanceOut = gson.fromJson(webServiceInfo, GetBalanceOut.class);
                        if (getBalanceOut != null) {
                            // A server-side error object carries both a message and a code; the
                            // code is kept, but this task only toasts the message.
                            if (getBalanceOut.error != null) {
                                errorMessage = getBalanceOut.error.message;
                                errorCode = getBalanceOut.error.code;
                                return false;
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
                    return false;
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The owner lookup also hides the progress and re-enables the button when it finishes,
            // even though getOwner never showed it, unless a transfer request is still running.
            if (mDoTransactTask == null)
                showProgress(false);
            // On success the full name goes to preferences for display, while card_name feeds the
            // commission comparison in setComis. A cancelled lookup never reaches this method,
            // because AsyncTask calls onCancelled instead, so a superseded card cannot overwrite
            // the owner.
            if (success) {
                Utils.savePref(mContext, "card2_name", getBalanceOut.fio);
                card2_name = getBalanceOut.card_name;
                UpdateOwner();
                setComis();
            } else {
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Sends the transfer request with the values captured when the button was pressed, and routes
     * to confirmation or back to the PIN screen depending on the result.
     */
    public class DoTransactTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mMaskedCard;
        private String mCard2;
        private long mSumma;

        String errorMessage = "";
        int errorCode = 0;
        DoTransOut doTransOut;

        DoTransactTask(Context context, String card1, String card2, long summa) {
            mContext = context;
            mMaskedCard = card1;
            mCard2 = card2;
            mSumma = summa;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!Utils.isNetworkConnected(mContext)) {
                    errorMessage = "Проверьте подключение к сети интернет";
                    return false;
                }

                // The request carries the stored session id, both cards, the amount in tiyin and
                // the offer URL shown to the user.
                DoTransIn doTransIn = new DoTransIn();
                doTransIn.session = Utils.getPref(mContext, "sid");
                doTransIn.card1 = mMaskedCard;
                doTransIn.card2 = mCard2;
                doTransIn.amount = mSumma;
                // remote_id joins the stored phone with the time in tenths of a second; for
                // example, 12345678 milliseconds contributes 123456.
                doTransIn.remote_id = Utils.getPref(mContext, "phone") + System.currentTimeMillis()/100;
                doTransIn.offer = url_offer;

                String jsonReq = Utils.ObjectToJson(doTransIn);

                try {
                    HttpPost httpPost = new HttpPost(Utils.getURL() + "CreateTrans");
                    StringEntity entity = new StringEntity(jsonReq, "UTF-8");
                    httpPost.setEntity(entity);
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-type", "application/json");

                    DefaultHttpClient hc = new DefaultHttpClient();

                    String webServiceInfo = Utils.getResponseBody(hc.execute(httpPost));
                    hc.getConnectionManager().shutdown();

                    try {

                        Gson gson = new GsonBuilder().create();
                        doTransOut = gson.fromJson(webServiceInfo, DoTransOut.class);
                        if (doTransOut != null) {
                            if (doTransOut.error != null) {
                                errorMessage = doTransOut.error.message;
                                errorCode = doTransOut.error.code;
                                return false;
                            } else {
                                // With no error object, result must be present. If it is missing,
                                // the exception is caught below and the task fails with that
                                // exception's message.
                                errorMessage = doTransOut.result.state_name;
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
                    return false;
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field first lets any owner lookup that finishes later hide the progress
            // again.
            mDoTransactTask = null;
            showProgress(false);
            if (success) {
                // The transaction id and the server's commission are saved for the confirmation
                // screen, which receives the masked source card.
                Utils.savePref(mContext, "trans_id", doTransOut.result.id);
                Utils.savePref(mContext, "comis", doTransOut.result.comis);
                BaseNavActivity.goTo(context, "TransferConfirmActivity", mMaskedCard);
            } else {
                // Codes 400 and 401 clear the stored session and send the user to the PIN screen.
                // Any other failure is shown as a toast.
                switch (errorCode) {
                    case 401:
                    case 400:
                        Utils.savePref(mContext, "sid", "");
                        BaseNavActivity.goTo(mContext, "Pin");
                        break;
                    default:
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

    }
}
