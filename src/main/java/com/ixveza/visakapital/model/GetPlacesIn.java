/*
 * Request body holding one int, point; unlike most requests it has no session.
 */
package com.ixveza.visakapital.model;

/**
 * GetPlaces request.
 */
public class GetPlacesIn {
    public int point;
}
