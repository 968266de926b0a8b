package com.ixveza.visakapital;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.AddCardIn;
import com.ixveza.visakapital.model.LogoffOut;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Dialog that adds a card by its 16-digit number (AddCard). On success it passes result 1 to the
 * target fragment's onActivityResult, which reloads the cards, and closes; on failure it stays
 * open with a toast.
 */
public class AddCardDialog extends DialogFragment implements View.OnClickListener {

    private TextView lbAddCardTitle;
    private EditText edCardNumber;
    private Button btOk;
    private Button btCancel;
    private AddCardTask mAddCardTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has its own title line.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_add_card, container, false);

        lbAddCardTitle = (TextView) rootView.findViewById(R.id.lbAddCardTitle);
        edCardNumber = (EditText) rootView.findViewById(R.id.edCardNumber);
        btOk = (Button) rootView.findViewById(R.id.btAddCardOk);
        btOk.setOnClickListener(this);
        btCancel = (Button) rootView.findViewById(R.id.btAddCardCancel);
        btCancel.setOnClickListener(this);

        // Bound views first: onConfigurationChanged writes their labels.
        setLocale(Utils.getLang(getActivity()));
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btAddCardOk:
                String card = edCardNumber.getText().toString().replaceAll("[^\\d]", "");
                if (card.length() != 16) {
                    Toast.makeText(getActivity(), R.string.error_card_length, Toast.LENGTH_SHORT).show();
                    return;
                }
                addCard(card);
                break;
            case R.id.btAddCardCancel:
                dismiss();
                break;
        }
    }

    private void addCard(String card) {
        // Disabled while the request runs, so a second tap cannot add the card twice.
        btOk.setEnabled(false);
        mAddCardTask = new AddCardTask(getActivity(), card);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mAddCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mAddCardTask.execute();
    }

    public class AddCardTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private String mCard;
        String errorMessage = "";
        int errorCode = 0;

        AddCardTask(Context context, String card) {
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

                AddCardIn in = new AddCardIn();
                in.session = Utils.getPref(mContext, "sid");
                in.card = mCard;

                String json = Utils.ObjectToJson(in);

                HttpPost request = new HttpPost(Utils.getURL() + "AddCard");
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
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                if (getTargetFragment() != null)
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
                if (isAdded())
                    dismissAllowingStateLoss();
                return;
            }
            switch (errorCode) {
                case 400:
                case 401:
                    Utils.savePref(mContext, "sid", "");
                    if (isAdded())
                        dismissAllowingStateLoss();
                    BaseNavActivity.goTo(mContext, "Pin");
                    return;
                default:
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                    if (isAdded())
                        btOk.setEnabled(true);
            }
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
        lbAddCardTitle.setText(R.string.add_card_title);
        edCardNumber.setHint(R.string.add_card_hint);
        btOk.setText(R.string.add_card_button);
        btCancel.setText(R.string.cancel);
        super.onConfigurationChanged(newConfig);
    }
}
