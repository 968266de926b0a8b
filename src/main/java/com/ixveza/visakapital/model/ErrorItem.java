package com.ixveza.visakapital.model;

/**
 * Error part of every server answer: the code (400/401 session, 410 no cards, ...) and its text.
 */
public class ErrorItem {
    public int code;
    public String message;
}
