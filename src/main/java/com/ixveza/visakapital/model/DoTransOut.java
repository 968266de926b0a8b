/*
 * Server answer with a result carrying id, comis and state_name, plus an ErrorItem.
 */
package com.ixveza.visakapital.model;

/**
 * CreateTrans and ConfirmTrans answer.
 */
public class DoTransOut {
    public Result result;
    public ErrorItem error;

    public static class Result {
        public long id;
        public long comis;
        public String state_name;
    }
}
