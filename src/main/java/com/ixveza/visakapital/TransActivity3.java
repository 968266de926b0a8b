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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.GetTransChecksIn;
import com.ixveza.visakapital.model.GetTransChecksOut;
import com.ixveza.visakapital.model.TransCheck;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Transfer-check page of the ministatement pager: the client's cached transfer checks, refreshed
 * from GetTransChecks for today and the six days before; tapping a check opens it.
 */
public class TransActivity3 extends Fragment {

    private static Context context;
    private static DBHelper dbHelper;

    View rootView;
    TextView tvTransEmpty;
    TransCheckListAdapter checkListAdapter;

    private GetTransChecksTask mGetTransChecksTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        dbHelper = new DBHelper(context);

        rootView = inflater.inflate(R.layout.activity_trans, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.white));

        ListView lvTrans = (ListView) rootView.findViewById(R.id.lvTrans);
        tvTransEmpty = (TextView) rootView.findViewById(R.id.tvTransEmpty);
        lvTrans.setEmptyView(tvTransEmpty);

        checkListAdapter = new TransCheckListAdapter(context, dbHelper.getTransChecks(""));
        lvTrans.setAdapter(checkListAdapter);
        lvTrans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                TransCheck check = (TransCheck) checkListAdapter.getItem(pos);
                BaseNavActivity.goTo(context, "TransferCheckActivity", check.num);
            }
        });

        setLocale(Utils.getLang(context));

        getTransChecks();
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
            tvTransEmpty.setText(R.string.checks_empty);
            checkListAdapter.notifyDataSetChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void getTransChecks() {
        mGetTransChecksTask = new GetTransChecksTask(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mGetTransChecksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mGetTransChecksTask.execute();
    }

    public class GetTransChecksTask extends TransActivity.DaysTask {

        GetTransChecksTask(Context context) {
            super(TransActivity3.this, context);
        }

        @Override
        boolean isStored(String date) {
            return dbHelper.hasTransCheckHistory(date);
        }

        @Override
        boolean fetch(String date) throws Exception {
            GetTransChecksIn in = new GetTransChecksIn();
            in.session = Utils.getPref(mContext, "sid");
            in.date = date;

            Gson gson = new GsonBuilder().create();
            GetTransChecksOut out = gson.fromJson(post("GetTransChecks", in), GetTransChecksOut.class);
            if (out == null) {
                errorMessage = "Ошибка. Пустой ответ.";
                return false;
            } else if (out.error != null) {
                errorMessage = out.error.message;
                errorCode = out.error.code;
                return false;
            }
            dbHelper.saveTransChecks(out.result, date);
            return true;
        }

        @Override
        void refresh() {
            checkListAdapter.refresh(dbHelper.getTransChecks(""));
        }
    }

    /**
     * One row per check: date, amount as given with its currency, the destination card and the state name.
     */
    static class TransCheckListAdapter extends BaseAdapter {
        LayoutInflater lInflater;
        ArrayList<TransCheck> checks;
        Context ctx;

        TransCheckListAdapter(Context context, ArrayList<TransCheck> _checks) {
            ctx = context;
            checks = _checks;
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return checks.size();
        }

        @Override
        public Object getItem(int position) {
            return checks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null)
                view = lInflater.inflate(R.layout.item_trans_check, viewGroup, false);

            TransCheck c = checks.get(position);
            ((TextView) view.findViewById(R.id.tvCheckDate)).setText(c.ddate);
            ((TextView) view.findViewById(R.id.tvCheckAmount)).setText(
                    String.format("%s %s", c.amount, c.ccy1));
            ((TextView) view.findViewById(R.id.tvCheckCard2)).setText(
                    String.format("%s: %s", ctx.getString(R.string.check_card2), c.card2));
            ((TextView) view.findViewById(R.id.tvCheckState)).setText(c.state_name);
            return view;
        }

        /** Replaces the list and redraws the rows. */
        public void refresh(ArrayList<TransCheck> _checks) {
            checks = _checks;
            notifyDataSetChanged();
        }
    }
}
