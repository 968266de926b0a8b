/*
 * Binds a list of card records to rows showing the card number, expiry, status, risk and balance
 * over a card picture. getView reuses inflated rows through a ViewHolder kept in each row's tag.
 * It picks the picture and one text colour from the first six digits of real_pan and from the
 * status code. It sizes all text in proportion to the screen width. refresh swaps in a new list
 * and redraws.
 */
package com.ixveza.visakapital;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixveza.visakapital.model.CardItem;

import java.util.ArrayList;
import java.util.Locale;

public class CardListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<CardItem> cards;
    private static DBHelper dbHelper;

    /**
     * Keeps the caller's list by reference. Later changes to that list appear after
     * notifyDataSetChanged.
     */
    CardListAdapter(Context context, ArrayList<CardItem> cards) {
        ctx = context;
        this.cards = cards;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dbHelper = new DBHelper(context);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return cards.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item at position. With duplicate
        // equal cards, each duplicate gets the id of the earliest one.
        return cards.indexOf(getItem(position));
    }

    ViewHolder holder;

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on every call but filled only when a row is inflated. For a
        // recycled row it is replaced by the holder stored in the tag.
        holder = new ViewHolder();

        final CardItem card = cards.get(position);

        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.item_card, parent, false);

            holder.lbCard = (TextView) convertView.findViewById(R.id.lbCard);
            holder.lbExp = (TextView) convertView.findViewById(R.id.lbExp);
            holder.lbStatus = (TextView) convertView.findViewById(R.id.lbStatus);
            holder.lbBalanceTitle = (TextView) convertView.findViewById(R.id.lbBalanceTitle);
            holder.lbBalance = (TextView) convertView.findViewById(R.id.lbBalance);
            holder.lbRisk = (TextView) convertView.findViewById(R.id.lbRisk);
            holder.imgCard = (ImageView)convertView.findViewById(R.id.imgCard);

            // The font is loaded from assets only when a row is first inflated. Recycled rows keep
            // the typeface already set on their number, expiry and balance labels.
            Typeface typeface = Typeface.createFromAsset(
                    ctx.getApplicationContext().getAssets(),
                    "fonts/ocra.ttf");

            holder.lbCard.setTypeface(typeface);
            holder.lbExp.setTypeface(typeface);
            holder.lbBalance.setTypeface(typeface);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.lbCard.setText(card.card);
        holder.lbExp.setText(card.exp);
        holder.lbRisk.setText(card.risk);
        // Non-digits are removed before the first six characters are taken, so "1234 5678 9012
        // 3456" gives 123456. A pan with fewer than six digits throws
        // StringIndexOutOfBoundsException.
        String bin = card.real_pan.replaceAll("[^\\d]", "").substring(0,6);
        // Only codes 0, 1 and 2 set the status text. Any other code leaves whatever a recycled row
        // showed before. Code 2 also clears the risk text set above.
        if (card.status.equalsIgnoreCase("0")) holder.lbStatus.setText(R.string.state_active);
        if (card.status.equalsIgnoreCase("1")) holder.lbStatus.setText(R.string.state_suspend);
        if (card.status.equalsIgnoreCase("2")) {holder.lbStatus.setText(R.string.state_closed); holder.lbRisk.setText("");}


        // Every branch sets the picture and all six label colours, because a recycled row may
        // still carry another card's colours. Status 2 picks the _closed or notactive picture.
        if (bin.startsWith("427831")) {
            if (card.status.equalsIgnoreCase("2")) holder.imgCard.setImageResource(R.drawable.visa427831_closed);
            else holder.imgCard.setImageResource(R.drawable.visa427831);
            holder.lbCard.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbBalance.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbExp.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbBalanceTitle.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbRisk.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbStatus.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
        } else if (bin.startsWith("427832"))  {
            if (card.status.equalsIgnoreCase("2")) holder.imgCard.setImageResource(R.drawable.visa427832_closed);
            else holder.imgCard.setImageResource(R.drawable.visa427832);
            holder.lbCard.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbBalance.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbExp.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbBalanceTitle.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbRisk.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbStatus.setTextColor(ctx.getResources().getColor(R.color.white));
        } else if (bin.startsWith("427833")) {
            if (card.status.equalsIgnoreCase("2")) holder.imgCard.setImageResource(R.drawable.visa427833_closed);
            else holder.imgCard.setImageResource(R.drawable.visa427833);
            holder.lbCard.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbBalance.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbExp.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbBalanceTitle.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbRisk.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbStatus.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
        } else if (bin.startsWith("427834")) {
            if (card.status.equalsIgnoreCase("2")) holder.imgCard.setImageResource(R.drawable.visa427834_closed);
            else holder.imgCard.setImageResource(R.drawable.visa427834);
            holder.lbCard.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbBalance.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbExp.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbBalanceTitle.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbRisk.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
            holder.lbStatus.setTextColor(ctx.getResources().getColor(R.color.darkGrey));
        } else {
            if (card.status.equalsIgnoreCase("2")) holder.imgCard.setImageResource(R.drawable.visacardnotactive);
            else holder.imgCard.setImageResource(R.drawable.visacard);
            holder.lbCard.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbBalance.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbExp.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbBalanceTitle.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbRisk.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.lbStatus.setTextColor(ctx.getResources().getColor(R.color.white));
        }

        holder.lbBalanceTitle.setText(R.string.balance);
        // The balance is formatted by Utils.correctSumma with a space argument, then card.valuta
        // is appended after one space. Locale.US keeps the format independent of the device
        // locale.
        holder.lbBalance.setText(String.format(Locale.US, "%s %s", Utils.correctSumma(" ", card.balance, true), card.valuta));

        // All sizes come from one third of the screen width in pixels. At 1080 px, bigFont is 360,
        // giving about 65.5 px for the number, 72 for the balance, 51.4 for expiry, risk and
        // status, and 45 for the title.
        float bigFont = ((float)ctx.getResources().getDisplayMetrics().widthPixels/3);
        holder.lbCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bigFont/5.5f));
        holder.lbExp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bigFont/7f));
        holder.lbBalanceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bigFont/8f));
        holder.lbBalance.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bigFont/5f));
        holder.lbRisk.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bigFont/7f));
        holder.lbStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bigFont/7f));




        return convertView;
    }


    /**
     * Holds the row's views in its tag, so findViewById runs only when a row is inflated.
     */
    private class ViewHolder {
        TextView lbCard;
        TextView lbExp;
        TextView lbStatus;
        TextView lbBalanceTitle;
        TextView lbBalance;
        TextView lbRisk;
        ImageView imgCard;
    }

    /**
     * Replaces the list reference and notifies observers. getCount and getView then read the new
     * list.
     */
    public void  refresh(ArrayList<CardItem> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }
}
