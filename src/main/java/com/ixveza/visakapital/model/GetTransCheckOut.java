/*
 * Answer carrying a single TransCheck as its result, plus an ErrorItem.
 */
package com.ixveza.visakapital.model;

/**
 * GetTransCheck answer.
 */
public class GetTransCheckOut {
    public TransCheck result;
    public ErrorItem error;
}
