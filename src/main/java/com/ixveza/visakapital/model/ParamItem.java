package com.ixveza.visakapital.model;

/**
 * A server parameter, kept in the params table.
 */
public class ParamItem {
    public String name;
    public String value;
}
