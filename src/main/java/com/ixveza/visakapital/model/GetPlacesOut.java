/*
 * Answer listing PlaceItem entries, whose coordinates are strings, together with an ErrorItem.
 */
package com.ixveza.visakapital.model;

import java.util.ArrayList;

/**
 * GetPlaces answer.
 */
public class GetPlacesOut {
    public ArrayList<PlaceItem> result;
    public ErrorItem error;
}
