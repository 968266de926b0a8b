package com.ixveza.visakapital.model;

/**
 * A place shown on the map; lat and lon are texts.
 */
public class PlaceItem {
    public String name;
    public String des;
    public String lat;
    public String lon;
}
