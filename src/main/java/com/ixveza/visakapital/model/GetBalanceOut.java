package com.ixveza.visakapital.model;

/**
 * GetOwner answer: the card owner's name and the card's name.
 */
public class GetBalanceOut {
    public String fio;
    public String card_name;
    public ErrorItem error;
}
