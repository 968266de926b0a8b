package com.ixveza.visakapital.model;

/**
 * A client's card as GetCards2 lists it and the cards table keeps it.
 */
public class CardItem {
    public String card;
    public String exp;
    public String balance;
    public String name;
    public String status;
    public String valuta;
    public String design;
    public String risk;
    public String real_pan;
}
