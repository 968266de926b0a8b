/*
 * The activity's lifecycle starts two background network tasks, and their results decide which
 * screen comes next. onCreate fills the shared context and dbHelper fields and then starts
 * FetchImgTask. Each onResume starts a new FetchConfigTask. Both tasks read those fields from
 * their worker threads, so the fields must be set before either task starts. FetchImgTask keeps
 * the image records in DBHelper and in app-private PNG files. FetchConfigTask writes the
 * parameters through DBHelper and then, on the UI thread, calls the static goTo, which turns a
 * case-insensitive screen name into an Intent.
 */
package com.ixveza.visakapital;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.CardImgItem;
import com.ixveza.visakapital.model.CardImgsIn;
import com.ixveza.visakapital.model.CardImgsOut;
import com.ixveza.visakapital.model.GetParamsOut;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base activity that loads server parameters and card images, then routes the user either to
 * registration or to the PIN/main tabs. The context and DBHelper are set in onCreate.
 */
public class BaseNavActivity extends AppCompatActivity {
    /**
     * A finished AsyncTask cannot be executed again, so postGetParams builds a new instance on
     * every resume and stores it here.
     */
    private FetchConfigTask mFetchConfigTask = null;
    /**
     * This task is built once per onCreate. Unlike the config task, it does not run again on
     * resume.
     */
    private FetchImgTask mFetchImgTask = null;
    /**
     * Written and read only in FetchConfigTask.onPostExecute, where it chooses between
     * registration and the PIN path.
     */
    private String phone;
    private Context context;
    /**
     * Shared by the activity and both tasks' doInBackground methods, which call it off the UI
     * thread.
     */
    private DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basenav);
        // Must be assigned before postCardImgs, because the task constructor and its background
        // thread read context and dbHelper.
        context = this;
        dbHelper = new DBHelper(context);
        postCardImgs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, the routing in FetchConfigTask.onPostExecute fires
        // again each time the activity returns to the foreground.
        postGetParams();
        // The receivers are registered here on every resume and unregistered on every pause.
        LocalBroadcastManager.getInstance(context).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
        LocalBroadcastManager.getInstance(context).registerReceiver(notifReceiver, new IntentFilter("notifReceiver"));
        FirebaseMessaging.getInstance().subscribeToTopic("android");
        FirebaseMessaging.getInstance().subscribeToTopic("all");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the two local receivers get broadcasts only
        // while the activity is in the foreground.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tokenReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(notifReceiver);
    }

    /**
     * Handles local broadcasts with action tokenReceiver and saves the token extra under the
     * preference key token. An intent without that extra leaves the saved value unchanged.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // получаем параметр из интента
            String token = intent.getStringExtra("token");
            if (token != null)
                Utils.savePref(BaseNavActivity.this.getApplicationContext(), "token", token);
        }
    };

    /**
     * Registered for the notifReceiver action, but its onReceive body is empty, so these
     * broadcasts change nothing.
     */
    BroadcastReceiver notifReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };
    /**
     * Each name is checked separately with equalsIgnoreCase, so "pin" and "PIN" both open
     * PinActivity. An unknown name starts nothing, and a null ac throws NullPointerException.
     */
    public static void goTo(Context context, String ac){
        if (ac.equalsIgnoreCase("Pin")) {
            Intent intent = new Intent(context, PinActivity.class);
            context.startActivity(intent);
        }
        if (ac.equalsIgnoreCase("Login")) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        }

        if (ac.equalsIgnoreCase("MainTabsVC")) {
            Intent intent = new Intent(context, TabsActivity.class);
            context.startActivity(intent);
        }
        // Goes straight to TabsActivity only while Utils.isSessionValid returns true. Otherwise
        // the user goes through PinActivity first.
        if (ac.equalsIgnoreCase("PinAndMainTabs")) {
            if (Utils.isSessionValid(context)){
                Intent intent = new Intent(context, TabsActivity.class);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, PinActivity.class);
                context.startActivity(intent);

            }
        }
        if (ac.equalsIgnoreCase("RegistrationPagesActivity")) {
            Intent intent = new Intent(context, RegistrationPagesActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same name matching as the two-argument form, but each target also gets extra under
     * its own key. The keys are card for TransPagerActivity, maskedCard for both transfer screens,
     * pin for PinActivity and check_id for the check screen.
     */
    public static void goTo(Context context, String ac, String extra){
        if (ac.equalsIgnoreCase("TransActivity")) {
            Intent intent = new Intent(context, TransPagerActivity.class);
            intent.putExtra("card", extra);
            context.startActivity(intent);
        }
        if (ac.equalsIgnoreCase("TransferActivity")) {
            Intent intent = new Intent(context, TransferActivity.class);
            intent.putExtra("maskedCard", extra);
            context.startActivity(intent);
        }
        if (ac.equalsIgnoreCase("TransferConfirmActivity")) {
            Intent intent = new Intent(context, TransferConfirmActivity.class);
            intent.putExtra("maskedCard", extra);
            context.startActivity(intent);
        }
        if (ac.equalsIgnoreCase("Pin")) {
            Intent intent = new Intent(context, PinActivity.class);
            intent.putExtra("pin", extra);
            context.startActivity(intent);
        }
        if (ac.equalsIgnoreCase("TransferCheckActivity")) {
            Intent intent = new Intent(context, TransferCheckActivity.class);
            intent.putExtra("check_id", extra);
            context.startActivity(intent);
        }

    }

    /**
     * Handles only TransferCheckActivity, putting extra under check_id and extra2 under gotoMain.
     * Any other name starts nothing.
     */
    public static void goTo(Context context, String ac, String extra, String extra2){
        if (ac.equalsIgnoreCase("TransferCheckActivity")) {
            Intent intent = new Intent(context, TransferCheckActivity.class);
            intent.putExtra("check_id", extra);
            intent.putExtra("gotoMain", extra2);
            context.startActivity(intent);
        }
    }

    /**
     * From Honeycomb on, plain execute runs tasks one at a time on a serial executor.
     * THREAD_POOL_EXECUTOR lets this request run alongside a still-running image download instead
     * of waiting behind it.
     */
    private void postGetParams(){
        mFetchConfigTask = new FetchConfigTask(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mFetchConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mFetchConfigTask.execute();
        }
    }

    /**
     * Uses the same executor choice as postGetParams, so the parameters request and this download
     * do not queue behind each other.
     */
    private void postCardImgs(){
        mFetchImgTask = new FetchImgTask(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mFetchImgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mFetchImgTask.execute();
        }
    }

    /**
     * Fetches server parameters on a background thread. Any failure fills errorMessage, and
     * onPostExecute shows it in a toast instead of routing.
     */
    public class FetchConfigTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        String errorMessage = "";

        FetchConfigTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // With no connection the request is skipped, and a fixed message is returned for
                // the toast.
                if(!Utils.isNetworkConnected(mContext)){
                    errorMessage = "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0441\u0435\u0442\u0438 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442";
                    return false;
                }

                try {
                    //отправка данных
                    HttpPost httppost = new HttpPost(Utils.getURL()+"GetParams");
                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(httppost);
                    //проверка ответа
                    String serverAnsver = Utils.getResponseBody(response);
                    Gson gson = new GsonBuilder().create();
                    //парсинг
                    try {
                        // Gson returns null for an empty body, and that case fails with its own
                        // fixed message. A parsed response carrying an error object fails with the
                        // server's error message instead.
                        GetParamsOut out = gson.fromJson(serverAnsver, GetParamsOut.class);
                        //проверка, не содержит ли ответ какие-либо предупреждения
                        if (out != null) {
                            if (out.error != null) {
                                errorMessage = out.error.message;
                                return false;
                            }
                        } else {
                            errorMessage = "\u041e\u0448\u0438\u0431\u043a\u0430. \u041f\u0443\u0441\u0442\u043e\u0439 \u043e\u0442\u0432\u0435\u0442.";
                            return false;

                        }
                        // Only a parsed response with no error object reaches this point. Its
                        // result is stored before success is reported, so the next screen can read
                        // the new parameters.
                        dbHelper.setParams(out.result);
                        return true;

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
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }

        }

        /**
         * Runs on the UI thread after doInBackground, so starting activities here is allowed.
         */
        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                phone = Utils.getPref(mContext, "phone");
                // Goes to registration if the saved phone has fewer than 12 characters or the
                // keychain password is empty. For example, a 12-character phone with a stored
                // password goes to PinAndMainTabs.
                if ((phone.length() < 12 || Utils.keychainGet(mContext, "password").length() == 0)) {
                    goTo(mContext, "RegistrationPagesActivity");

                } else {
                    goTo(mContext, "PinAndMainTabs");

                }


            } else {
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Syncs card images against a version that DBHelper stores. Its onPostExecute is empty, so the
     * result is not shown to the user.
     */
    public class FetchImgTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        String errorMessage = "";

        FetchImgTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if(!Utils.isNetworkConnected(mContext)){
                    errorMessage = "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0441\u0435\u0442\u0438 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442";
                    return false;
                }

                CardImgsIn in = new CardImgsIn();
                // The request body is this object, carrying the stored version as ver, turned into
                // JSON by Utils.ObjectToJson and sent as UTF-8.
                in.ver = dbHelper.getCardImgsVer();
                String jsonString = Utils.ObjectToJson(in);

                try {
                    //отправка данных
                    HttpPost httppost = new HttpPost(Utils.getURL()+"CardImgs");
                    httppost.setEntity(new StringEntity(jsonString, "UTF-8"));
                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(httppost);
                    //проверка ответа
                    String serverAnsver = Utils.getResponseBody(response);
                    Gson gson = new GsonBuilder().create();
                    //парсинг
                    try {
                        CardImgsOut out = gson.fromJson(serverAnsver, CardImgsOut.class);
                        //проверка, не содержит ли ответ какие-либо предупреждения
                        if (out != null) {
                            if (out.error != null) {
                                errorMessage = out.error.message;
                                return false;
                            }
                        } else {
                            errorMessage = "\u041e\u0448\u0438\u0431\u043a\u0430. \u041f\u0443\u0441\u0442\u043e\u0439 \u043e\u0442\u0432\u0435\u0442.";
                            return false;

                        }
                        // A null or empty result leaves the img table and the files as they were.
                        // Otherwise the table is cleared before the new records are saved, so old
                        // and new rows do not mix.
                        if (out.result != null && out.result.size() > 0) {
                            dbHelper.clearTable("img");
                            dbHelper.saveCardImgs(out.result);
                            // Each image is downloaded from the record's url followed by bin plus
                            // .png and saved under that file name. For example, bin 123456 is
                            // fetched from url + "123456.png" and saved as 123456.png.
                            for (CardImgItem img : out.result) {
                                String imgName = img.bin+".png";
                                String fileURL = img.url+imgName;
                                // A failed download is only logged. The loop moves on to the next
                                // image, and the task still returns true.
                                try {
                                    InputStream is = (InputStream) new URL(fileURL).getContent();
                                    // The whole image is read into memory in 8192-byte chunks
                                    // before the file is opened. A download that fails partway
                                    // therefore leaves the earlier file in place.
                                    byte[] buffer = new byte[8192];
                                    int bytesRead;
                                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                                    while ((bytesRead = is.read(buffer)) != -1)
                                        output.write(buffer, 0, bytesRead);
                                    is.close();

                                    File path = getBaseContext().getFileStreamPath(imgName);
                                    FileOutputStream fileOutput = new FileOutputStream(path);
                                    // The finally block closes the file stream even if the write
                                    // throws.
                                    try {
                                        fileOutput.write(output.toByteArray());
                                    } finally {
                                        fileOutput.close();
                                    }

                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return true;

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
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }
    }

}
