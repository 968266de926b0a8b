/*
 * CardImgs answer carrying either the image items or an error.
 */
package com.ixveza.visakapital.model;

import java.util.ArrayList;

/**
 * CardImgs answer.
 */
public class CardImgsOut {
    public ArrayList<CardImgItem> result;
    public ErrorItem error;
}
