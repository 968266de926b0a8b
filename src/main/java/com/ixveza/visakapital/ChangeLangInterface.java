/*
 * Declares a single no-argument callback that implementing classes must provide.
 */
package com.ixveza.visakapital;

public interface ChangeLangInterface {
    void changedLang();
}
