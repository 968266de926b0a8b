package com.ixveza.visakapital.model;

import com.ixveza.visakapital.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Spells amounts in Russian words.
 */
public class Numerals {

    private static final String[] UNITS = {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять",
            "десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать", "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] UNITS_FEMININE = {"", "одна", "две"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят", "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот", "семьсот", "восемьсот", "девятьсот"};
    // A scale word per group from the right, in the forms for 1, for 2-4 and for the rest; the
    // last group has none.
    private static final String[][] SCALES = {{"", "", ""}, {"тысяча", "тысячи", "тысяч"},
            {"миллион", "миллиона", "миллионов"}, {"миллиард", "миллиарда", "миллиардов"}};
    private static final String[] CENTS = {"цент", "цента", "центов"};

    /**
     * The amount in words, for example 1234.50 and "USD" give "Одна тысяча двести тридцать четыре
     * USD 50 центов": the whole part spelled group by group (all-zero groups are skipped, zero
     * reads "ноль"), the currency as given, then the hundredths, rounded half up, as two digits.
     * Whole parts up to 999 999 999 999 are spelled.
     */
    public static String russianRubles(BigDecimal amount, String currency) {
        BigDecimal value = amount.setScale(2, RoundingMode.HALF_UP);
        String whole = value.abs().toBigInteger().toString();
        int cents = value.abs().remainder(BigDecimal.ONE).movePointRight(2).intValue();

        StringBuilder sb = new StringBuilder();
        if (value.signum() < 0) {
            sb.append("минус ");
        }
        if ("0".equals(whole)) {
            sb.append("ноль ");
        }

        byte[][] groups = Utils.groups(whole, 3);
        for (int i = 0; i < groups.length; i++) {
            int hundreds = groups[i][0];
            int lastTwo = groups[i][1] * 10 + groups[i][2];
            int scale = groups.length - i - 1;
            if (hundreds == 0 && lastTwo == 0) {
                continue;
            }
            if (hundreds > 0) {
                sb.append(HUNDREDS[hundreds]).append(' ');
            }
            int units = lastTwo;
            if (units >= 20) {
                sb.append(TENS[units / 10]).append(' ');
                units %= 10;
            }
            if (units > 0) {
                // Thousands are feminine: одна тысяча, две тысячи.
                sb.append(scale == 1 && units < 3 ? UNITS_FEMININE[units] : UNITS[units]).append(' ');
            }
            if (scale > 0) {
                sb.append(SCALES[scale][form(lastTwo)]).append(' ');
            }
        }

        Utils.toUpperCaseFirstLetter(sb);
        sb.append(currency).append(' ');
        sb.append(String.format(Locale.US, "%02d", cents)).append(' ').append(CENTS[form(cents)]);
        return sb.toString();
    }

    /**
     * The index of the word form for a count by its last two digits: 0 after 1, 21, 31...; 1 after
     * 2-4, 22-24...; 2 after 0, 5-20 and 11-14.
     */
    private static int form(int n) {
        n %= 100;
        if (n >= 11 && n <= 14) {
            return 2;
        }
        n %= 10;
        return n == 1 ? 0 : n >= 2 && n <= 4 ? 1 : 2;
    }
}
