/*
 * Answer with a list of TransCheck rows plus an ErrorItem.
 */
package com.ixveza.visakapital.model;

import java.util.ArrayList;

/**
 * GetTransChecks answer.
 */
public class GetTransChecksOut {
    public ArrayList<TransCheck> result;
    public ErrorItem error;
}
