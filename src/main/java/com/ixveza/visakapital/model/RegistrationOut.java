package com.ixveza.visakapital.model;

/**
 * Registration answer: seconds the SMS code waits for its confirmation.
 */
public class RegistrationOut {
    public long waiting;
    public ErrorItem error;
}
