/*
 * Binds a list of transaction items to rows of the item_trans layout for a list view. The
 * constructor takes the list and an apr flag string, and getCount and getItem read the list
 * directly. getView inflates or reuses a row, caches its text views in a ViewHolder kept as the
 * view tag, and fills them from the item at that position. refresh swaps in a new list and tells
 * the attached view to redraw, which makes it call getCount and getView again.
 */
package com.ixveza.visakapital;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixveza.visakapital.model.TransItem;

import java.util.ArrayList;

public class TransListAdapter extends BaseAdapter {
    //LayoutInflater - класс для использования списка разметки
    LayoutInflater lInflater;
    ArrayList<TransItem> transactions;

    /**
     * Mode flag given by the caller. getView only checks whether it starts with "1", which
     * collapses the commission lines and may show the item code. The default "0" is replaced by
     * the constructor argument.
     */
    String apr = "0";
    Context ctx;

    TransListAdapter(Context context, ArrayList<TransItem> _transactions, String _apr) {
        ctx = context;
        transactions = _transactions;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        apr = _apr;
    }

    @Override
    public int getCount() {
        //возвращает кол-во элементов
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        //возвращает элемент по индексу
        return transactions.get(position);
    }

    /**
     * The id comes from searching the list for the item at this position. If several items are
     * equal, all of them get the first match's index, not their own position.
     */
    @Override
    public long getItemId(int position) {
        //возвращает id элемента по индексу
        return transactions.indexOf(getItem(position));
    }

    /**
     * This is a shared field rather than a local, so each getView call overwrites it and it only
     * holds the row currently being bound.
     */
    ViewHolder holder ;
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        //возвращает разметку элемента по индексу
        TransItem t;
        holder = new ViewHolder();

        if (view == null) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it to the parent.
            view = lInflater.inflate(R.layout.item_trans, viewGroup, false);
            holder.lbDate = (TextView) view.findViewById(R.id.lbDate);

            holder.lbApprove = (TextView) view.findViewById(R.id.lbApprove);
            holder.lbApprove2 = (TextView) view.findViewById(R.id.lbApprove2);
            holder.lbMerchant = (TextView) view.findViewById(R.id.lbMerchant);
            holder.lbMerchant2 = (TextView) view.findViewById(R.id.lbMerchant2);
            holder.lbTrans = (TextView) view.findViewById(R.id.lbTrans);
            holder.lbTrans2 = (TextView) view.findViewById(R.id.lbTrans2);
            holder.lbAcc = (TextView) view.findViewById(R.id.lbAcc);
            holder.lbAcc2 = (TextView) view.findViewById(R.id.lbAcc2);
            holder.lbCom = (TextView) view.findViewById(R.id.lbCom);
            holder.lbCom2 = (TextView) view.findViewById(R.id.lbCom2);
            holder.lbTranType = (TextView) view.findViewById(R.id.lbTranType);
            holder.lbCode = (TextView) view.findViewById(R.id.lbCode);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // With a null list the inflated row is still returned, just with no text filled in.
        if (transactions == null) {
            return view;
        }
        // A row is filled only when position is inside the list, for example position 4 needs at
        // least 5 items. Otherwise a recycled row keeps its previous content.
        if (transactions.size() >= (position + 1)) {
            t = transactions.get(position);
            holder.lbDate.setText(t.date_time);

            holder.lbApprove.setText(ctx.getString(R.string.approval)+":");
            holder.lbApprove2.setText(t.apr);
            holder.lbMerchant.setText(ctx.getString(R.string.merchant)+":");
            holder.lbMerchant2.setText(t.merchant);
            holder.lbAcc.setText(ctx.getString(R.string.acc_amount)+":");
            holder.lbAcc2.setText(String.format("%s %s", Utils.correctSumma(" ", t.acc_amount, true), t.acc_val));
            // An empty or null transaction amount hides four labels and colours the account amount
            // green; rows with an amount make them visible and grey again, since recycled views
            // keep the last state. The code line is hidden on every row for the same reason.
            holder.lbCode.setVisibility(View.GONE);
            if (t.tran_amount==null || t.tran_amount.length()==0) {
                holder.lbTrans.setVisibility(View.GONE);
                holder.lbTrans2.setVisibility(View.GONE);
                holder.lbCom.setVisibility(View.GONE);
                holder.lbCom2.setVisibility(View.GONE);
                holder.lbAcc2.setTextColor(ctx.getResources().getColor(R.color.green));
            } else {
                holder.lbTrans.setVisibility(View.VISIBLE);
                holder.lbTrans2.setVisibility(View.VISIBLE);
                holder.lbCom.setVisibility(View.VISIBLE);
                holder.lbCom2.setVisibility(View.VISIBLE);
                holder.lbAcc2.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
                holder.lbTrans.setText(ctx.getString(R.string.tran_amount)+":");
                holder.lbTrans2.setText(String.format("%s %s", Utils.correctSumma(" ", t.tran_amount, true), t.tran_val));
                holder.lbCom.setText(ctx.getString(R.string.com_amount)+":");
                holder.lbCom2.setText(String.format("%s", Utils.correctSumma(" ",t.com_amount, true)));
                // In apr mode the commission label and value get a height of 0. The code line
                // appears only when status is non-empty and does not start with "1": status "2"
                // shows it, while "1" or "" leave it hidden.
                if (apr.startsWith("1")) {
                    holder.lbCom.setHeight(0);
                    holder.lbCom2.setHeight(0);
                    if (t.status!=null && t.status.length()>0 && !t.status.startsWith("1")) {
                        holder.lbCode.setVisibility(View.VISIBLE);
                        holder.lbCode.setText(t.code);
                    }
                }
            }

            holder.lbTranType.setText(t.tran_type);

        }

        return view;
    }

    /**
     * Holds one row's text views, so the findViewById lookups run only when a row is first
     * inflated and reused rows read them back through getTag.
     */
    private class ViewHolder {
        TextView lbDate;
        TextView lbAcc;
        TextView lbAcc2;
        TextView lbTrans;
        TextView lbTrans2;
        TextView lbCom;
        TextView lbCom2;
        TextView lbTranType;
        TextView lbApprove;
        TextView lbApprove2;
        TextView lbMerchant;
        TextView lbMerchant2;
        TextView lbCode;
    }
    /**
     * Keeps the given list reference rather than copying its items, so later changes to that list
     * appear after the next notify.
     */
    public void refresh(ArrayList<TransItem> _transactions) {
        transactions = _transactions;
        this.notifyDataSetChanged();
    }

}
