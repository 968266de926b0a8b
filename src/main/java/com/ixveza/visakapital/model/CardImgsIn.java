package com.ixveza.visakapital.model;

/**
 * CardImgs request: the highest image version already stored.
 */
public class CardImgsIn {
    public int ver;
}
