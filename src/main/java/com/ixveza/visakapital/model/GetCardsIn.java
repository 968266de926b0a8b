/*
 * Request body with a single field, the session string sent to the server.
 */
package com.ixveza.visakapital.model;

/**
 * GetCards2 request.
 */
public class GetCardsIn {
    public String session;
}
