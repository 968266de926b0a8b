/*
 * Answer with a list of name/value ParamItem entries plus an ErrorItem.
 */
package com.ixveza.visakapital.model;

import java.util.ArrayList;

/**
 * GetParams answer.
 */
public class GetParamsOut {
    public ArrayList<ParamItem> result;
    public ErrorItem error;
}
