package com.ixveza.visakapital.model;

/**
 * AddCard and RemoveCard request.
 */
public class AddCardIn {
    public String session;
    public String card;
}
