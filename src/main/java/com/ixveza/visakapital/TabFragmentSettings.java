/*
 * Builds the settings screen and wires each row to its action. Language buttons save the "lang"
 * pref, then selectButton highlights the chosen one. setLocale then switches the app resources and
 * relabels every view through onConfigurationChanged. Security rows open the change-password,
 * change-PIN and change-phone screens, and a checkbox stores the "allow_touch" pref.
 * Delete-account wipes stored credentials, profile prefs and the card and transaction tables
 * before returning to registration. Contact rows read the phone, social links and offer URL from
 * DB params.
 */
package com.ixveza.visakapital;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class TabFragmentSettings extends Fragment implements  View.OnClickListener  {

    /**
     * Replaced on every onCreateView. They point at the context of this fragment's view.
     */
    private Context context;
    private DBHelper dbHelper;
    View rootView;

    private TextView lbSettingsTitle;
    private TextView lbLang;
    private TextView lbSecurity;
    private TextView tvChangePass;
    private TextView tvChangePin;
    private TextView tvChangePhone;
    private TextView tvAllowTouchID;
    private TextView lbContacts;
    private TextView tvAgreement;
    private TextView tvPhone;
    private TextView tvVersion;
    private TextView tvFacebook;
    private TextView tvTelegram;
    private TextView tvDeleteAccount;
    private CheckBox cbAllowTouchID;

    private Button btRu;
    private Button btUz;
    private Button btEn;

    private RelativeLayout layoutChangePass;
    private RelativeLayout layoutChangePin;
    private RelativeLayout layoutChangePhone;
    private RelativeLayout layoutAllowTouchID;
    private RelativeLayout layoutPhone;
    private RelativeLayout layoutFacebook;
    private RelativeLayout layoutTelegram;
    private RelativeLayout layoutDeleteAccount;

    /**
     * Rebuilt by setOfferLink from the DB param for the current language.
     */
    private String url_offer;
    /**
     * Set only when its DB param holds both a title and a URL; while null, the matching row gets
     * no click listener.
     */
    private Uri uriFacebook;
    private Uri uriTelegram;

    @Override  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        context = getContext();
        dbHelper = new DBHelper(context);

        rootView = inflater.inflate(R.layout.activity_tab_settings, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.white));

        lbSettingsTitle = (TextView) rootView.findViewById(R.id.lbSettingsTitle);

        lbLang = (TextView) rootView.findViewById(R.id.lbLang);
        btRu = (Button) rootView.findViewById(R.id.btRu);
        // All three language buttons share this fragment's onClick, which tells them apart by view
        // id.
        btRu.setOnClickListener(this);
        btUz = (Button) rootView.findViewById(R.id.btUz);
        btUz.setOnClickListener(this);
        btEn = (Button) rootView.findViewById(R.id.btEn);
        btEn.setOnClickListener(this);

        lbSecurity = (TextView) rootView.findViewById(R.id.lbSecurity);

        tvChangePass = (TextView) rootView.findViewById(R.id.tvChangePass);
        tvChangePin = (TextView) rootView.findViewById(R.id.tvChangePin);
        tvChangePhone = (TextView) rootView.findViewById(R.id.tvChangePhone);

        layoutChangePass = (RelativeLayout) rootView.findViewById(R.id.layoutChangePass);
        layoutChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChangePassActivity.class);
                // Started from the fragment's context; the same pattern opens the PIN and phone
                // screens below.
                context.startActivity(intent);
            }
        });

        layoutChangePin = (RelativeLayout) rootView.findViewById(R.id.layoutChangePin);
        layoutChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChangePinActivity.class);
                context.startActivity(intent);
            }
        });

        layoutChangePhone = (RelativeLayout) rootView.findViewById(R.id.layoutChangePhone);
        layoutChangePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChangePhoneActivity.class);
                context.startActivity(intent);
            }
        });

        layoutAllowTouchID = (RelativeLayout) rootView.findViewById(R.id.layoutAllowTouchID);
        // The fingerprint row is shown only when Utils.checkFingerprintCompatibility reports
        // support; otherwise GONE removes it from the layout.
        if(Utils.checkFingerprintCompatibility(context))
            layoutAllowTouchID.setVisibility(View.VISIBLE);
        else
            layoutAllowTouchID.setVisibility(View.GONE);

        tvAllowTouchID = (TextView) rootView.findViewById(R.id.tvAllowTouchID);

        cbAllowTouchID = (CheckBox) rootView.findViewById(R.id.cbAllowTouchID);
        // Starts from the stored "allow_touch" value, so it reflects the last saved choice.
        cbAllowTouchID.setChecked(Utils.getBoolPref(context, "allow_touch"));
        cbAllowTouchID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox has already toggled when its click listener runs, so isChecked gives
                // the new state, and that state is what gets saved.
                Utils.savePref(context, "allow_touch", cbAllowTouchID.isChecked());
            }
        });

        layoutDeleteAccount = (RelativeLayout) rootView.findViewById(R.id.layoutDeleteAccount);
        layoutDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.ask_delete_account));

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The keychain entries are blanked with empty strings rather than removed.
                        // Emptying the sid pref also hides the change-password row the next time
                        // this screen is built.
                        dialog.dismiss();

                        // Чистим данные
                        Utils.keychainSet(context, "password", "");
                        Utils.keychainSet(context, "pin", "");
                        Utils.savePref(context, "fio", "");
                        Utils.savePref(context, "balance", "");
                        Utils.savePref(context, "phone", "");
                        Utils.savePref(context, "sid", "");
                        Utils.savePref(context, "cardsUpdateTime", "");
                        dbHelper.clearTable("cards");
                        dbHelper.clearTable("trans");
                        dbHelper.clearTable("trans_check");
                        dbHelper.clearTable("trans_check_history");
                        dbHelper.clearTable("trans_history");

                        // Возвращаем в регистрацию
                        BaseNavActivity.goTo(context, "RegistrationPagesActivity");

                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog and leaves all data in place.
                    public void onClick(DialogInterface dialog, int which) {dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });
        tvDeleteAccount = (TextView) rootView.findViewById(R.id.tvDeleteAccount);

        lbContacts = (TextView) rootView.findViewById(R.id.lbContacts);

        tvPhone = (TextView) rootView.findViewById(R.id.tvPhone);
        // The number shown comes from this DB param and is also what the dial intent uses.
        tvPhone.setText(dbHelper.getParam("contact_phone"));

        layoutPhone = (RelativeLayout) rootView.findViewById(R.id.layoutPhone);
        layoutPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Проверка готовности гаджета к совершению звонка
                TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telMgr != null) {
                    // Only a ready SIM opens the dialer; an absent SIM or any other state does
                    // nothing and shows no message. ACTION_DIAL only fills the dialer with "tel:"
                    // plus the shown number, so the user still places the call.
                    int simState = telMgr.getSimState();
                    switch (simState) {
                        case TelephonyManager.SIM_STATE_READY:
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + tvPhone.getText().toString()));
                            startActivity(intent);
                            break;
                        case TelephonyManager.SIM_STATE_ABSENT:
                            break;
                        default:
                            break;
                    }
                }

            }
        });

        layoutFacebook = (RelativeLayout) rootView.findViewById(R.id.layoutFacebook);
        tvFacebook = (TextView) rootView.findViewById(R.id.tvFacebook);
        // Format: title~url
        String[] fb = dbHelper.getParam("facebook").split("~");
        if(fb.length > 1) {
            layoutFacebook.setVisibility(View.VISIBLE);
            tvFacebook.setText(fb[0]);
            uriFacebook = Uri.parse(fb[1]);
        } else {
            layoutFacebook.setVisibility(View.GONE);
        }
        if(uriFacebook != null)
            layoutFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, uriFacebook);
                    startActivity(i);
                }
            });

        layoutTelegram = (RelativeLayout) rootView.findViewById(R.id.layoutTelegram);
        tvTelegram = (TextView) rootView.findViewById(R.id.tvTelegram);
        // Format: title~url
        String[] tg = dbHelper.getParam("telegram").split("~");
        if(tg.length > 1) {
            layoutTelegram.setVisibility(View.VISIBLE);
            tvTelegram.setText(tg[0]);
            uriTelegram = Uri.parse(tg[1]);
        } else {
            layoutTelegram.setVisibility(View.GONE);
        }
        if(uriTelegram != null)
            layoutTelegram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, uriTelegram);
                    startActivity(i);
                }
            });

        tvAgreement = (TextView) rootView.findViewById(R.id.tvAgreement);
        tvAgreement.setClickable(true);
        // LinkMovementMethod makes the anchor that setOfferLink puts into this view respond to
        // taps.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);

        String sid = Utils.getPref(context, "sid");

        // A null or empty sid hides the change-password row.
        if(sid != null && sid.length() > 0) {
            layoutChangePass.setVisibility(View.VISIBLE);
        } else {
            layoutChangePass.setVisibility(View.GONE);
        }

        // The change-PIN row is hidden whatever the sid.
        layoutChangePin.setVisibility(View.GONE);

        String lang = Utils.getLang(context);

        selectButton(lang);

        // Runs last because setLocale triggers onConfigurationChanged, which sets text on every
        // view found above; calling it earlier would hit unassigned fields.
        setLocale(lang);

        return rootView;
    }

    // Устанавливаем язык приложения
    public void setLocale(String lang) {
        // Writes the locale into the shared Resources configuration, then calls
        // onConfigurationChanged directly so the labels are re-read in that language.
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        onConfigurationChanged(conf);
    }

    @Override public void onConfigurationChanged(Configuration conf) {

        // Skipped when the fragment is not attached, since getString and the string resources need
        // a host.
        if(isAdded()) {

            lbSettingsTitle.setText(R.string.tab_settings);

            lbLang.setText(R.string.language);
            btRu.setText(R.string.ru);
            btUz.setText(R.string.uz);
            btEn.setText(R.string.en);

            lbSecurity.setText(R.string.security);

            tvChangePass.setText(R.string.change_pass);
            tvChangePin.setText(R.string.change_pin);
            tvChangePhone.setText(R.string.change_phone);
            tvAllowTouchID.setText(R.string.allow_touch);
            tvDeleteAccount.setText(R.string.delete_account);

            lbContacts.setText(R.string.contacts);

            // Gives the localised version label, a colon and a space, then the value from
            // Utils.getVersionName().
            tvVersion.setText(String.format("%s: %s", getString(R.string.version), Utils.getVersionName()));

            // The offer link is rebuilt here because its URL depends on the language.
            setOfferLink();
        }

        super.onConfigurationChanged(conf);
    }

    // Добавляет ссылку на оферту
    private void setOfferLink() {
        // The key includes the language code, e.g. "en" reads "url_offer_en", so each language can
        // point at its own document.
        url_offer = dbHelper.getParam("url_offer_" + Utils.getLang(context));
        String offer = getString(R.string.public_offer);
        // The URL and localised title are wrapped in an HTML anchor and rendered through
        // Html.fromHtml.
        String link = String.format("<a href='%s'>%s</a>", url_offer, offer);
        tvAgreement.setText(Html.fromHtml(link));
    }

    @Override  public void onClick(View view) {
        // A click from any other view matches no case and only re-applies the current language.
        switch (view.getId()) {
            case R.id.btRu:
                Utils.savePref(context, "lang", "ru");
                break;
            case R.id.btUz:
                Utils.savePref(context, "lang", "uz");
                break;
            case R.id.btEn:
                Utils.savePref(context, "lang", "en");
                break;
        }
        // The language is read back through Utils.getLang, so the buttons and locale follow what
        // that returns rather than the id that was clicked.
        String lang = Utils.getLang(context);
        selectButton(lang);
        setLocale(lang);
    }

    public void selectButton(String lang) {
        // The chosen button gets white text on the warning background, and the other two get dark
        // grey on the default one; a code other than ru, uz or en changes no button.
        if (lang.equals("ru")) {
            btRu.setTextColor(Color.WHITE);
            btRu.setBackgroundResource(R.drawable.selector_button_warning);

            btUz.setTextColor(getResources().getColor(R.color.darkGrey));
            btUz.setBackgroundResource(R.drawable.selector_button_default);

            btEn.setTextColor(getResources().getColor(R.color.darkGrey));
            btEn.setBackgroundResource(R.drawable.selector_button_default);
        } else if (lang.equals("uz")) {
            btRu.setTextColor(getResources().getColor(R.color.darkGrey));
            btRu.setBackgroundResource(R.drawable.selector_button_default);

            btUz.setTextColor(Color.WHITE);
            btUz.setBackgroundResource(R.drawable.selector_button_warning);

            btEn.setTextColor(getResources().getColor(R.color.darkGrey));
            btEn.setBackgroundResource(R.drawable.selector_button_default);
        } else if (lang.equals("en")) {
            btRu.setTextColor(getResources().getColor(R.color.darkGrey));
            btRu.setBackgroundResource(R.drawable.selector_button_default);

            btUz.setTextColor(getResources().getColor(R.color.darkGrey));
            btUz.setBackgroundResource(R.drawable.selector_button_default);

            btEn.setTextColor(Color.WHITE);
            btEn.setBackgroundResource(R.drawable.selector_button_warning);
        }
    }

}
