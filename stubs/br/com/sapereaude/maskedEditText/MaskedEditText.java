// Stands in for the MaskedEditText library's br.com.sapereaude.maskedEditText.MaskedEditText: an
// EditText that lays typed digits into a mask, '#' taking one digit and every other mask character
// showing as it is.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text is rebuilt from the typed digits after every edit: the mask up to the last filled '#'
 * ("4278 1234 5"), or empty when no digit is typed. A text that starts with the mask's fixed part
 * (the characters before the first '#') is read as already formatted: only the digits after that
 * part are typed. A new whole text that does not (setText("123456789012")) is all typed digits. An
 * edit that cuts into the fixed part is undone. Digits beyond the mask's '#' count are dropped.
 */
public class MaskedEditText extends EditText {
    private String mask;
    private String fixedPart = "";   // the mask before its first '#'
    private String typed = "";       // the digits in the '#' slots
    private boolean wholeText;       // the current edit replaces the whole text
    private boolean formatting;      // the text is being rewritten to the mask

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Added first, so the text is already formatted when the app's watchers hear afterTextChanged.
        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                wholeText = start == 0 && count == s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mask != null && !formatting)
                    applyMask(s);
            }
        });
    }

    public void setMask(String mask) {
        this.mask = mask;
        int firstSlot = mask.indexOf('#');
        fixedPart = firstSlot < 0 ? mask : mask.substring(0, firstSlot);
        setText(getText().toString());
    }

    /**
     * The app's watchers hear each edit once, with the formatted text, and not the rewrite of the
     * text to the mask that happens in between.
     */
    @Override
    public void addTextChangedListener(final TextWatcher watcher) {
        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!formatting)
                    watcher.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!formatting)
                    watcher.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!formatting)
                    watcher.afterTextChanged(s);
            }
        });
    }

    private void applyMask(Editable s) {
        String text = s.toString();
        if (text.startsWith(fixedPart)) {
            typed = digits(text.substring(fixedPart.length()));
        } else if (wholeText) {
            typed = digits(text);
            // A whole number pasted without the mask's spacing ("4278123456789012")
            String fixedDigits = digits(fixedPart);
            if (typed.length() > slots() && typed.startsWith(fixedDigits))
                typed = typed.substring(fixedDigits.length());
        }
        if (typed.length() > slots())
            typed = typed.substring(0, slots());

        String formatted = format();
        if (!formatted.equals(text)) {
            // Without the input filters, which may not let the mask's own characters in.
            InputFilter[] filters = s.getFilters();
            s.setFilters(new InputFilter[0]);
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
            s.setFilters(filters);
            Selection.setSelection(s, s.length());
        }
    }

    private String format() {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < typed.length(); i++) {
            if (mask.charAt(i) == '#')
                out.append(typed.charAt(next++));
            else
                out.append(mask.charAt(i));
        }
        return out.toString();
    }

    private int slots() {
        return mask.length() - mask.replace("#", "").length();
    }

    private static String digits(String text) {
        return text.replaceAll("[^\\d]", "");
    }
}
