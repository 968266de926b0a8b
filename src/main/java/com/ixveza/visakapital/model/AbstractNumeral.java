package com.ixveza.visakapital.model;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Base of the classes that spell numbers in words.
 */
public abstract class AbstractNumeral {

    /** Spells a whole number. */
    public abstract String format(Number number);

    /** Spells an amount of money: the whole units in words, then the hundredths. */
    public abstract String amount(BigDecimal amount);

    /**
     * Accepts only whole number types (Byte, Short, Integer, Long, BigInteger); anything else,
     * null included, is refused with an IllegalArgumentException.
     */
    protected void checkSupported(Number number) {
        if (!(number instanceof Byte || number instanceof Short || number instanceof Integer
                || number instanceof Long || number instanceof BigInteger)) {
            throw new IllegalArgumentException("Not a whole number: " + number);
        }
    }
}
