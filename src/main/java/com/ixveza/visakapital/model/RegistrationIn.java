package com.ixveza.visakapital.model;

/**
 * Registration request: the phone the SMS code goes to.
 */
public class RegistrationIn {
    public String phone;

    public RegistrationIn(String phone) {
        this.phone = phone;
    }
}
