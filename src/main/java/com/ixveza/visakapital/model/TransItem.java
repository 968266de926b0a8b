package com.ixveza.visakapital.model;

/**
 * One transaction of a card; apr "0" is a statement row, "1" an authorization.
 */
public class TransItem {
    public String card;
    public int num;
    public String apr;
    public String date_time;
    public String merchant;
    public String tran_amount;
    public String tran_val;
    public String acc_amount;
    public String acc_val;
    public String com_amount;
    public String tran_type;
    public String status;
    public String code;
}
