/*
 * Shows one money-transfer receipt read through DBHelper by the check_id extra, colours its
 * status, labels the fields in the app language and lets the user share a picture of the receipt.
 * onCreate binds the views, fills in the values, then calls setLocale, which puts the chosen
 * Locale into the resources and calls onConfigurationChanged to set every label and button text.
 * Sharing snapshots layoutCheck into a bitmap, writes it as PNG to check.bmp in the cache
 * directory and sends a FileProvider content URI through a share chooser. The gotoMain extra
 * decides where the back button leads.
 */
package com.ixveza.visakapital;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixveza.visakapital.model.TransCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class TransferCheckActivity extends AppCompatActivity implements View.OnClickListener {

    private DBHelper dbHelper;

    private TextView lbVCName,	lbCard2, tvCard2;           // Карта получателя.
    private TextView tvNum;                                 // Номер квитанции.
    private TextView lbFio, tvFio;                          // ФИО получателя.
    private TextView lbComis, tvComis;                      // Комиссия.
    private TextView lbDDate, tvDDate;						// Дата отправки.
    private TextView lbLDate, tvLDate;						// Дата получения.
    private TextView lbCard1, tvCard1;                      // Карта отправителя.
    private TextView lbState, tvState;                      // Статус.
    private TextView lbAmount, tvAmount;                    // Сумма перевода.

    private LinearLayout layoutHeader;
    private ConstraintLayout layoutCheck;

    private Button			btPrint;			// Распечатать.
    private Button			btEmail;			// Поделиться.

    private Context	context;

    /**
     * Stays null when the check_id extra is missing or empty, or when DBHelper returns no receipt;
     * the value views then keep their layout text.
     */
    private TransCheck		check;
    /**
     * Any non-empty value sends the back button to the main tabs screen instead of the previous
     * screen.
     */
    private String			gotoMain;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_check);

        context = this;
        dbHelper = new DBHelper(context);

        lbVCName = (TextView) findViewById(R.id.lbVCName);

        lbCard2 = (TextView) findViewById(R.id.lbCard2);
        tvCard2 = (TextView) findViewById(R.id.tvCard2);
        tvNum = (TextView) findViewById(R.id.tvNum);
        lbFio = (TextView) findViewById(R.id.lbFio);
        tvFio = (TextView) findViewById(R.id.tvFio);
        lbComis = (TextView) findViewById(R.id.lbComis);
        tvComis = (TextView) findViewById(R.id.tvComis);
        lbDDate = (TextView) findViewById(R.id.lbDDate);
        tvDDate = (TextView) findViewById(R.id.tvDDate);
        lbLDate = (TextView) findViewById(R.id.lbLDate);
        tvLDate = (TextView) findViewById(R.id.tvLDate);
        lbCard1 = (TextView) findViewById(R.id.lbCard1);
        tvCard1 = (TextView) findViewById(R.id.tvCard1);
        lbState = (TextView) findViewById(R.id.lbState);
        tvState = (TextView) findViewById(R.id.tvState);
        lbAmount = (TextView) findViewById(R.id.lbAmount);
        tvAmount = (TextView) findViewById(R.id.tvAmount);

        layoutHeader = (LinearLayout) findViewById(R.id.layoutHeader);
        layoutCheck = (ConstraintLayout) findViewById(R.id.layoutCheck);

        btPrint = (Button) findViewById(R.id.btPrint);
        btEmail = (Button) findViewById(R.id.btEmail);
        btEmail.setOnClickListener(this);

        // Without extras, no receipt is loaded and gotoMain stays null, so back behaves normally.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String checkParm = extras.getString("check_id");
            gotoMain = extras.getString("gotoMain");
            if ((checkParm != null) && (checkParm.length() != 0)) {
                check = dbHelper.getTransCheck(checkParm);
                if (check != null) {
                    tvCard2.setText(check.card2);
                    tvNum.setText(check.num);
                    tvFio.setText(check.recv_name);
                    tvComis.setText(check.comis);
                    tvDDate.setText(check.ddate);
                    tvLDate.setText(check.ldate);
                    tvCard1.setText(check.card1);
                    tvState.setText(check.state_name);
                    tvAmount.setText(check.amount);

                    // Status "3" is shown green, "0" or "1" black, and any other code red; for
                    // example "2" falls through to red.
                    if (check.state.equalsIgnoreCase("3"))
                        tvState.setTextColor(getResources().getColor(R.color.green));
                    else
                    if (check.state.equalsIgnoreCase("0") || check.state.equalsIgnoreCase("1"))
                        tvState.setTextColor(getResources().getColor(R.color.black));
                    else
                        tvState.setTextColor(getResources().getColor(R.color.red));
                }
            }
        }

        // Must run after all findViewById calls, because onConfigurationChanged writes to the
        // label views and buttons and would hit null fields before they are bound.
        setLocale(Utils.getLang(context));
    }

    @Override
    public void onClick(View v) {
        // Only btEmail has a listener here, so only its id is handled.
        switch (v.getId()) {
            case R.id.btEmail: {
                try {
                    // A null bitmap means the layout could not be drawn, so the share is skipped
                    // without writing a file.
                    Bitmap bm = getViewBitmap(layoutCheck);
                    if (bm == null)
                        break;
                    // Writes the image that the content URI below points to; both use the name
                    // check.bmp in the app cache directory, so the two names must stay equal.
                    saveToInternalStorage(bm);

                    File filePath = new File(context.getCacheDir(), "check.bmp");
                    // The authority string must match a FileProvider declared for this app, or
                    // getUriForFile throws and the catch below only prints the trace.
                    Uri contentUri = FileProvider.getUriForFile(
                            context,
                            "com.ixveza.visakapital.fileprovider",
                            filePath);

                    String mimeType = "image/png";
                    // The read-URI grant is added to the chooser intent so the app the user picks
                    // can open the cache file through the content URI.
                    Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                            .setType(mimeType)
                            .setStream(contentUri)
                            .createChooserIntent()
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(shareIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Each call overwrites the same check.bmp, so only the latest snapshot is kept and shared.
     */
    private String saveToInternalStorage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getCacheDir();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(directory, "check.bmp"));

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    @Override
    public void onBackPressed() {
        // Any non-empty gotoMain, such as "1", jumps to "MainTabsVC" through BaseNavActivity.goTo;
        // null or "" uses the default back behaviour.
        if ((gotoMain != null) && (gotoMain.length() > 0))
            BaseNavActivity.goTo(context, "MainTabsVC");
        else
            super.onBackPressed();
    }

    /**
     * Формируем локаль для локализации приложения.
     * @param language Идентификатор локали.
     */
    public void setLocale(String language) {
        // Builds a locale from the language code alone, with no country part.
        Locale myLocale = new Locale(language);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // Changes the shared Resources configuration, so later getString calls return strings for
        // the new language.
        res.updateConfiguration(conf, dm);
        // Called directly so the labels are reloaded from the updated resources right away,
        // without recreating the activity.
        onConfigurationChanged(conf);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Sets every label and button text from resources; the value views are left alone, so
        // receipt data survives a language change.
        lbVCName.setText(R.string.check_transfer);
        // Appends a colon to each field name; a string "Card" becomes "Card:".
        lbCard2.setText(String.format("%s:", getString(R.string.check_card2)));
        lbFio.setText(String.format("%s:", getString(R.string.check_fio)));
        lbComis.setText(String.format("%s:", getString(R.string.check_comis)));
        lbDDate.setText(String.format("%s:", getString(R.string.check_ddate)));
        lbLDate.setText(String.format("%s:", getString(R.string.check_ldate)));
        lbCard1.setText(String.format("%s:", getString(R.string.check_card1)));
        lbState.setText(String.format("%s:", getString(R.string.check_state)));
        lbAmount.setText(String.format("%s:", getString(R.string.check_amount)));
        btPrint.setText(R.string.check_print);
        btEmail.setText(R.string.share);

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Copies the view's drawing cache into a separate bitmap and restores the view's cache
     * settings, so the snapshot leaves no lasting change on the view.
     */
    private Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);

        // The old flag and background colour are saved so both can be put back on either return
        // path.
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
        // A background colour of 0 is transparent, so the snapshot shows only what the view itself
        // draws.
        v.setDrawingCacheBackgroundColor(0);
        // A cache built earlier with a non-transparent background is dropped so buildDrawingCache
        // makes a new one with the transparent setting.
        if (color != 0)
            v.destroyDrawingCache();

        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        // Returns null when the cache cannot be built, e.g. a view not yet laid out; onClick then
        // shares nothing. The view's settings are restored first.
        if (cacheBitmap == null) {
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);
            return null;
        }
        // The copy is needed because destroyDrawingCache on the next line frees the cache bitmap
        // that getDrawingCache returned.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

}
