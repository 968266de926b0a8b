package com.ixveza.visakapital.model;

/**
 * CreateTrans request; the amount is in tiyin.
 */
public class DoTransIn {
    public String session;
    public String card1;
    public String card2;
    public long amount;
    public String remote_id;
    public String offer;
}
