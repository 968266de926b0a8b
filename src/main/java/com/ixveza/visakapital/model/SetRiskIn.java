package com.ixveza.visakapital.model;

/**
 * SetRisk request; risk is A, I or N.
 */
public class SetRiskIn {
    public String session;
    public String card;
    public String risk;
}
