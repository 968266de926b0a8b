package com.ixveza.visakapital.model;

import java.util.ArrayList;

/**
 * GetCards2 answer: the cards, the client's name and the total balance.
 */
public class GetCardsOut {
    public ArrayList<CardItem> result;
    public String fio;
    public String balance;
    public ErrorItem error;
}
