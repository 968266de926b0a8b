package com.ixveza.visakapital.model;

/**
 * GetTrans request: one card's transactions of one date (dd.MM.yyyy).
 */
public class GetTransIn {
    public String session;
    public String card;
    public String date;
}
