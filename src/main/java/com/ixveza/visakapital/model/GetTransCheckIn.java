/*
 * Request naming one transfer check by check_id, sent with the session string.
 */
package com.ixveza.visakapital.model;

/**
 * GetTransCheck request.
 */
public class GetTransCheckIn {
    public String session;
    public String check_id;
}
