/*
 * Answer with the TransItem rows for the requested card and date, plus ErrorItem.
 */
package com.ixveza.visakapital.model;

import java.util.ArrayList;

/**
 * GetTrans answer.
 */
public class GetTransOut {
    public ArrayList<TransItem> result;
    public ErrorItem error;
}
