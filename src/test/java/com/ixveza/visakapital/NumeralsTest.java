package com.ixveza.visakapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixveza.visakapital.model.Numerals;
import com.ixveza.visakapital.model.Uzbek;

import org.junit.Test;

import java.math.BigDecimal;

/** Numbers in words: model.Uzbek and Numerals.russianRubles. */
public class NumeralsTest {

    /** Uzbek: zero, a million (empty groups skipped), an amount with tiyin; only whole numbers. */
    @Test
    public void uzbek() {
        Uzbek uz = new Uzbek();
        assertEquals("нол", uz.format(0));
        assertEquals("Бир миллион", uz.format(1000000L));
        assertEquals("Бир минг икки юз уттиз турт сум 56 тийин", uz.amount(new BigDecimal("1234.56")));
        assertThrows(IllegalArgumentException.class, () -> uz.format(1.5));
    }

    /** Russian: zero, a million, feminine thousands, the plural forms of the cents. */
    @Test
    public void russianRubles() {
        assertEquals("Ноль USD 00 центов", rub("0"));
        assertEquals("Один миллион USD 00 центов", rub("1000000"));
        assertEquals("Одна тысяча двести тридцать четыре USD 50 центов", rub("1234.50"));
        assertEquals("Две тысячи одиннадцать USD 21 цент", rub("2011.21"));
        assertEquals("Пять USD 03 цента", rub("5.025"));
    }

    private static String rub(String amount) {
        return Numerals.russianRubles(new BigDecimal(amount), "USD");
    }
}
