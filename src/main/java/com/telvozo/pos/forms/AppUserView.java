/*
 * Supplies the current AppUser; StockApp implements it itself.
 */
package com.telvozo.pos.forms;

/**
 * Gives the user who runs the application.
 */
public interface AppUserView {

    AppUser getUser();
}
