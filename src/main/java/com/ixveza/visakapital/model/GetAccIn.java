package com.ixveza.visakapital.model;

/**
 * GetOwner request: a 16-digit card number.
 */
public class GetAccIn {
    public String card;
}
