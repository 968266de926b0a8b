package com.ixveza.visakapital;

/**
 * Authorizations page of the ministatement pager: the statement page's code for apr "1".
 */
public class TransActivity2 extends TransActivity {

    @Override
    protected String apr() {
        return "1";
    }
}
