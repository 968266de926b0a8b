package com.ixveza.visakapital;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.GetTransIn;
import com.ixveza.visakapital.model.GetTransOut;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Statement page of the ministatement pager: the cached transactions of the card given in the
 * "card" argument, refreshed from GetTrans for today and the six days before.
 */
public class TransActivity extends Fragment {

    private static Context context;
    private static DBHelper dbHelper;

    View rootView;
    TextView tvTransEmpty;
    TransListAdapter transListAdapter;
    String card;

    private GetTransTask mGetTransTask = null;

    /**
     * The kind of transactions the page lists: "0" the statement; TransActivity2 returns "1" for
     * the authorizations.
     */
    protected String apr() {
        return "0";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        dbHelper = new DBHelper(context);
        card = getArguments().getString("card");

        rootView = inflater.inflate(R.layout.activity_trans, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.white));

        ListView lvTrans = (ListView) rootView.findViewById(R.id.lvTrans);
        tvTransEmpty = (TextView) rootView.findViewById(R.id.tvTransEmpty);
        lvTrans.setEmptyView(tvTransEmpty);

        transListAdapter = new TransListAdapter(context, dbHelper.getTrans(card, apr()), apr());
        lvTrans.setAdapter(transListAdapter);

        setLocale(Utils.getLang(context));

        getTrans();
        return rootView;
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
        if (isAdded()) {
            tvTransEmpty.setText(R.string.trans_empty);
            transListAdapter.notifyDataSetChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void getTrans() {
        mGetTransTask = new GetTransTask(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mGetTransTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mGetTransTask.execute();
    }

    public class GetTransTask extends DaysTask {
        // The card and apr are read once, so the task does not depend on the fragment's fields
        // later on.
        private String mCard = card;
        private String mApr = apr();

        GetTransTask(Context context) {
            super(TransActivity.this, context);
        }

        @Override
        boolean isStored(String date) {
            return dbHelper.hasTransHistory(date, mCard);
        }

        @Override
        boolean fetch(String date) throws Exception {
            GetTransIn in = new GetTransIn();
            in.session = Utils.getPref(mContext, "sid");
            in.card = mCard;
            in.date = date;

            Gson gson = new GsonBuilder().create();
            GetTransOut out = gson.fromJson(post("GetTrans", in), GetTransOut.class);
            if (out == null) {
                errorMessage = "Ошибка. Пустой ответ.";
                return false;
            } else if (out.error != null) {
                errorMessage = out.error.message;
                errorCode = out.error.code;
                return false;
            }
            // One answer holds both kinds of transactions of that date, so the statement and
            // authorization pages each store the whole day.
            dbHelper.saveTrans(out.result, date, mCard);
            return true;
        }

        @Override
        void refresh() {
            transListAdapter.refresh(dbHelper.getTrans(mCard, mApr));
        }
    }

    /**
     * Fetches today and the six days before, one date per request, newest first. A past date is
     * skipped once isStored says it was saved before; today is always fetched, since its list can
     * still grow. The list is redrawn after every saved date, and the first failure ends the loop.
     * Shared by the statement, authorization and transfer-check pages.
     */
    abstract static class DaysTask extends AsyncTask<Void, Void, Boolean> {
        private Fragment mFragment;
        protected Context mContext;
        String errorMessage = "";
        int errorCode = 0;

        DaysTask(Fragment fragment, Context context) {
            mFragment = fragment;
            mContext = context;
        }

        /** True when this past date was already saved in full. */
        abstract boolean isStored(String date);

        /**
         * Requests one date and saves the answer; on failure sets errorMessage (and errorCode for
         * a server error) and returns false.
         */
        abstract boolean fetch(String date) throws Exception;

        /** Reloads the page's list from the database; runs on the UI thread. */
        abstract void refresh();

        /** Posts the request as JSON to the named server call and returns the answer's body. */
        String post(String name, Object in) throws Exception {
            HttpPost request = new HttpPost(Utils.getURL() + name);
            StringEntity entity = new StringEntity(Utils.ObjectToJson(in), "UTF-8");
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            HttpResponse response = new DefaultHttpClient().execute(request);
            return Utils.getResponseBody(response);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
            if (mFragment.isAdded())
                refresh();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!Utils.isNetworkConnected(mContext)) {
                    errorMessage = "Проверьте подключение к сети интернет";
                    return false;
                }

                // The dates count back from Utils.today(), the same text DBHelper compares with
                // when it decides whether to mark a date as stored.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                Calendar day = Calendar.getInstance();
                day.setTime(format.parse(Utils.today()));
                for (int i = 0; i < 7; i++) {
                    String date = format.format(day.getTime());
                    day.add(Calendar.DAY_OF_MONTH, -1);
                    if (i > 0 && isStored(date))
                        continue;
                    if (!fetch(date))
                        return false;
                    publishProgress();
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The page may be gone by the time the requests finish; then nothing is shown. A
            // success has nothing left to show: every saved date was redrawn as it came.
            if (success || !mFragment.isAdded())
                return;
            switch (errorCode) {
                case 400:
                case 401:
                    // The three pages fetch at once, so only the first to see the rejected session
                    // clears it and opens the PIN screen.
                    if (Utils.getPref(mContext, "sid").length() > 0) {
                        Utils.savePref(mContext, "sid", "");
                        BaseNavActivity.goTo(mContext, "Pin");
                    }
                    return;
                default:
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
