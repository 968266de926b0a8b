package com.ixveza.visakapital;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

/**
 * Keeps an edit only when the whole resulting text is an amount between min and max (inclusive):
 * digits with at most two decimals, e.g. "500" or "500.5", or the empty text so the field can be
 * cleared. Any other edit is refused and the text stays as it was.
 */
public class MinMaxFilter implements InputFilter {

    private BigDecimal min, max;

    public MinMaxFilter(String min, String max) {
        this.min = new BigDecimal(min);
        this.max = new BigDecimal(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // null accepts the edit as typed.
        if (result.length() == 0)
            return null;
        if (result.matches("\\d+(\\.\\d{0,2})?")) {
            BigDecimal value = new BigDecimal(result);
            if (value.compareTo(min) >= 0 && value.compareTo(max) <= 0)
                return null;
        }
        // Returning the replaced part of dest refuses the edit: "" for a typed character, the
        // removed characters for a deletion.
        return dest.subSequence(dstart, dend);
    }
}
