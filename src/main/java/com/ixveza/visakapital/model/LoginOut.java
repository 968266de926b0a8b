package com.ixveza.visakapital.model;

/**
 * Login answer: the session id.
 */
public class LoginOut {
    public String session;
    public ErrorItem error;
}
