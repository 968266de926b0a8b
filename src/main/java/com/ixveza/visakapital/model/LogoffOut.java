package com.ixveza.visakapital.model;

/**
 * An answer that carries nothing but a possible error.
 */
public class LogoffOut {
    public ErrorItem error;
}
