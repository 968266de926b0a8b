/*
 * Starts a login as soon as it is created, with no input of its own: the phone from pref "phone"
 * and the password from the keychain go to the Login endpoint on a background task. A reply with a
 * session saves it as "sid", records lastConnectionTime through DBHelper and opens the main tabs.
 * Any failure shows its message, empties "sid" for codes 400 and 401, and returns to the PIN
 * screen. The activity finishes on both paths.
 */
package com.ixveza.visakapital;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.LoginIn;
import com.ixveza.visakapital.model.LoginOut;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Logs in with the stored phone and password, keeps the session id as pref "sid" and opens the
 * tabs; a failure goes back to the PIN screen.
 */
public class LoginActivity extends AppCompatActivity {
    private LoginTask mLoginTask = null;
    private TextView lbLogin;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        lbLogin = (TextView) findViewById(R.id.lbLogin);
        setLocale(Utils.getLang(context));
        postLogin();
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
        lbLogin.setText(R.string.authorization);
        super.onConfigurationChanged(cfg);
    }

    private void postLogin() {
        // Both values are read on the UI thread when the task is built, so the task sends what was
        // stored at that moment.
        mLoginTask = new LoginTask(context, Utils.getPref(context, "phone"), Utils.keychainGet(context, "password"));
        // HONEYCOMB is API 11, where executeOnExecutor first exists. The pool executor keeps this
        // login from queuing behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mLoginTask.execute();
        }
    }

    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private final String mPhone, mPass;
        String errorMessage = "";
        int errorCode = 0;

        LoginTask(Context ctx, String phone, String pass) {
            mContext = ctx;
            mPhone = phone;
            mPass = pass;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!Utils.isNetworkConnected(mContext)) {
                    errorMessage = "Проверьте подключение к сети интернет";
                    return false;
                }
                LoginIn loginIn = new LoginIn();
                loginIn.phone = mPhone;
                loginIn.pass = mPass;
                String json = Utils.ObjectToJson(loginIn);

                String resp = "";
                // The catches go subclass first: UnsupportedEncodingException and
                // ClientProtocolException both extend IOException. Java rejects a catch already
                // covered by an earlier one, so IOException must stay last. All three end alike,
                // with the exception's message and errorCode 0.
                try {
                    HttpPost post = new HttpPost(Utils.getURL() + "Login");
                    post.setEntity(new StringEntity(json, "UTF-8"));
                    post.setHeader("Accept", "application/json");
                    post.setHeader("Content-type", "application/json");
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(post);
                    resp = Utils.getResponseBody(response);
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

                Gson gson = new GsonBuilder().create();
                LoginOut loginOut;
                // A body that is not valid JSON for LoginOut throws here and becomes a failure
                // with the parser's message. An empty body instead gives null and is caught by the
                // check below.
                try {
                    loginOut = gson.fromJson(resp, LoginOut.class);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    return false;
                }
                if (loginOut == null) {
                    errorMessage = "Ошибка. Пустой ответ.";
                    return false;
                }
                if (loginOut.error != null) {
                    errorMessage = loginOut.error.message;
                    errorCode = loginOut.error.code;
                    return false;
                }
                // The session is saved before lastConnectionTime is written. If the DBHelper call
                // throws, the outer catch returns false although "sid" is already stored.
                Utils.savePref(mContext, "sid", loginOut.session);
                new DBHelper(mContext).setParam("lastConnectionTime", Utils.todayWithSeconds());
                return true;
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mLoginTask = null;
            if (success) {
                BaseNavActivity.goTo(mContext, "MainTabsVC");
            } else {
                // Only 400 and 401 empty "sid". Other codes, and errorCode 0 from local failures,
                // keep the stored session. Every failure still shows errorMessage and goes to the
                // PIN screen.
                switch (errorCode) {
                    case 400:
                    case 401:
                        Utils.savePref(mContext, "sid", "");
                        break;
                }
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                BaseNavActivity.goTo(mContext, "Pin");
            }
            // Runs after goTo on both paths, so the login screen closes whichever screen comes
            // next.
            finish();
        }
    }
}
