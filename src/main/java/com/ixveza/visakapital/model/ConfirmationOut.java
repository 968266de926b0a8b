package com.ixveza.visakapital.model;

/**
 * Confirmation answer: the confirmed phone.
 */
public class ConfirmationOut {
    public String phone;
    public ErrorItem error;
}
