package com.ixveza.visakapital.model;

/**
 * LockCard and UnlockCard request.
 */
public class LockCardIn {
    public String session;
    public String card;
}
