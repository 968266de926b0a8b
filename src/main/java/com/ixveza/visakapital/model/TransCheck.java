/*
 * A plain holder of a transfer check's fields. Every field is a String, including the amounts, the
 * commission, the dates and the error code.
 */
package com.ixveza.visakapital.model;

/**
 * The check of a card-to-card transfer.
 */
public class TransCheck {
    public String amount;
    public String card1;
    public String card2;
    public String ccy1;
    public String ccy2;
    public String comis;
    public String ddate;
    public String err_code;
    public String err_msg;
    public String ldate;
    public String num;
    public String phone;
    public String recv_name;
    public String rid;
    public String state;
    public String state_name;
}
