package com.ixveza.visakapital.model;

/**
 * GetTransChecks request: the client's transfer checks of one date (dd.MM.yyyy).
 */
public class GetTransChecksIn {
    public String session;
    public String date;
}
