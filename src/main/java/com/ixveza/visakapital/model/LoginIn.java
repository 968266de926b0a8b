/*
 * Request body carrying the phone number and the password, both as strings.
 */
package com.ixveza.visakapital.model;

/**
 * Login request.
 */
public class LoginIn {
    public String phone;
    public String pass;
}
