package com.ixveza.visakapital;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.ChangePassIn;
import com.ixveza.visakapital.model.LogoffOut;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Replaces the password kept in the keychain with a newly generated one (ChangePass); the user
 * never types it, as at registration.
 */
public class ChangePassActivity extends AppCompatActivity implements View.OnClickListener {

    private static Context context;
    private TextView lbChangePassTitle, tvChangePassText;
    private Button btChangePass;
    private View mProgressView;
    private ChangePassTask mChangePassTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        context = this;

        lbChangePassTitle = (TextView) findViewById(R.id.lbChangePassTitle);
        tvChangePassText = (TextView) findViewById(R.id.tvChangePassText);
        mProgressView = findViewById(R.id.progress);
        btChangePass = (Button) findViewById(R.id.btChangePass);
        btChangePass.setOnClickListener(this);

        setLocale(Utils.getLang(context));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btChangePass:
                changePass();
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
        onConfigurationChanged(conf);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        lbChangePassTitle.setText(R.string.change_pass);
        tvChangePassText.setText(R.string.change_pass_text);
        btChangePass.setText(R.string.change);
        super.onConfigurationChanged(newConfig);
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        // No second request while one runs.
        btChangePass.setEnabled(!show);
    }

    private void changePass() {
        showProgress(true);
        mChangePassTask = new ChangePassTask(context, PhonePageActivity.generatePassword());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mChangePassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mChangePassTask.execute();
    }

    public class ChangePassTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private String mNewPass;
        String errorMessage = "";
        int errorCode = 0;

        ChangePassTask(Context context, String newPass) {
            mContext = context;
            mNewPass = newPass;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!Utils.isNetworkConnected(mContext)) {
                    errorMessage = "Проверьте подключение к сети интернет";
                    return false;
                }

                ChangePassIn in = new ChangePassIn();
                in.session = Utils.getPref(mContext, "sid");
                in.pass = Utils.keychainGet(mContext, "password");
                in.new_pass = mNewPass;

                String json = Utils.ObjectToJson(in);

                HttpPost request = new HttpPost(Utils.getURL() + "ChangePass");
                StringEntity entity = new StringEntity(json, "UTF-8");
                request.setEntity(entity);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = new DefaultHttpClient().execute(request);
                String responseValue = Utils.getResponseBody(response);

                Gson gson = new GsonBuilder().create();
                LogoffOut out = gson.fromJson(responseValue, LogoffOut.class);
                if (out == null) {
                    errorMessage = "Ошибка. Пустой ответ.";
                    return false;
                } else if (out.error != null) {
                    errorMessage = out.error.message;
                    errorCode = out.error.code;
                    return false;
                }
                // Saved as soon as the server has accepted it, so the next login uses the new
                // password even if the screen is gone by then.
                Utils.keychainSet(mContext, "password", mNewPass);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showProgress(false);
            if (success) {
                Toast.makeText(mContext, R.string.change_pass_done, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            switch (errorCode) {
                case 400:
                case 401:
                    Utils.savePref(mContext, "sid", "");
                    BaseNavActivity.goTo(mContext, "Pin");
                    break;
                default:
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
