package com.ixveza.visakapital.model;

/**
 * ConfirmTrans request: the SMS code of transfer id.
 */
public class ConfirmTransIn {
    public String session;
    public String code;
    public long id;
}
