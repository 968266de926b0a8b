package com.ixveza.visakapital.model;

/**
 * Card image info from CardImgs; the defaults are those of the img table.
 */
public class CardImgItem {
    public int ver;
    public String bin;
    public String url;
    public int palete = 0;
    public String color1 = "000000";
    public String color2 = "f3ca30";
}
