/*
 * Spells whole numbers as Uzbek words and money amounts as sums and tiyin. Both format and amount
 * pass a digit string to formatImpl, which walks three-digit groups from most to least
 * significant, naming each group's hundreds, tens and units and then its scale word.
 */
package com.ixveza.visakapital.model;

import com.ixveza.visakapital.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Uzbek extends AbstractNumeral {

    private static final String[] EDINICHI = {"нол", "бир", "икки", "уч", "турт", "беш", "олти", "етти", "саккиз", "туккиз"};
    private static final String[] DESYATKI = {"", "ун", "йигирма", "уттиз", "кирк", "еллик", "олтмиш", "етмиш", "саксон", "туксон"};
    private static final String[] SOTNI = {"", "бир юз", "икки юз", "уч юз", "турт юз", "беш юз", "олти юз", "етти юз", "саккиз юз", "туккиз юз"};
    /**
     * Indexed by how many groups follow the current one; the empty first entry gives the last
     * group no scale word.
     */
    private static final String[] SCALES = {"", "минг","миллион","миллиард","триллион","квадриллион","квинтиллион","секстиллион","септиллион","октиллион","нонниллион","дециллион",};

    @Override
    public String format(Number raw) {
        checkSupported(raw);
        return formatImpl(raw.toString());
    }

    private String formatImpl(String number) {
        // Zero needs this case because the group loop skips all-zero groups and would otherwise
        // return an empty string.
        if ("0".equals(number)) {
            return EDINICHI[0];
        }

        StringBuilder sb = new StringBuilder();

        if (number.startsWith("-")) {
            sb.append("minus ");
            number = number.substring(1);
        }

        final byte[][] groups = Utils.groups(number, 3);

        for (int i = 0; i < groups.length; i++) {

            byte sotni = groups[i][0];
            byte desyatki = groups[i][1];
            byte edinichi = groups[i][2];


            // An all-zero group adds neither words nor scale, so 1000000 reads as one million with
            // no empty thousand after it.
            if (sotni == 0 && desyatki == 0 && edinichi == 0) {
                continue;
            }


            if (sotni > 0) {
                sb.append(SOTNI[sotni]);
                sb.append(" ");
            }

            if (desyatki > 0) {
                sb.append(DESYATKI[desyatki]);
                sb.append(" ");
            }

            if (edinichi > 0) {
                sb.append(EDINICHI[edinichi]);
                sb.append(" ");
            }

            sb.append(SCALES[groups.length - i - 1]);
            sb.append(" ");

        }

        Utils.toUpperCaseFirstLetter(sb);

        sb.trimToSize();
        // Every word is followed by a space and the last scale is empty, so trimming removes the
        // trailing blanks.
        return sb.toString().trim();
    }

    @Override
    public String amount(BigDecimal raw) {
        // Rounded to tiyin first, so a fraction of 0.995 or more carries into the sum.
        raw = raw.setScale(2, RoundingMode.HALF_UP);
        String number = raw.toPlainString();

        int indexDot = number.indexOf('.');

        StringBuilder sb = new StringBuilder();
        // Only the part before the dot is spelled out in words.
        sb.append(formatImpl(indexDot > 0 ? number.substring(0, indexDot) : number));
        sb.append(" сум");
        sb.append(" ");

        // Tiyin stay as digits: for 12.5 the scaled 12.50 gives 1250, remainder 50, so the text
        // ends in 50 тийин.
        String tiyin = String.valueOf(roundTiyin(raw));
        sb.append(tiyin + " тийин");

        Utils.toUpperCaseFirstLetter(sb);

        return sb.toString();
    }

    private static int roundTiyin(BigDecimal raw) {
        return raw.abs()
                .multiply(BigDecimal.valueOf(100))
                .remainder(BigDecimal.valueOf(100))
                .setScale(0, RoundingMode.HALF_UP)
                .intValue();
    }

}
