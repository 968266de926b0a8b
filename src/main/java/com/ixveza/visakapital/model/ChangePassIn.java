/*
 * Request body with the session, current password and new password.
 */
package com.ixveza.visakapital.model;

/**
 * ChangePass request.
 */
public class ChangePassIn {
    public String session;
    public String pass;
    public String new_pass;
}
