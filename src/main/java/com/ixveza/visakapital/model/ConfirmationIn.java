package com.ixveza.visakapital.model;

/**
 * Confirmation request: the phone, the SMS code and the new password.
 */
public class ConfirmationIn {
    public String phone;
    public String code;
    public String pass;
}
