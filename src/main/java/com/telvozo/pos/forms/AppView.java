/*
 * Implemented by StockApp, which knows one bean name and returns itself as the user view.
 */
package com.telvozo.pos.forms;

import com.telvozo.basic.BasicException;

/**
 * What a screen asks of the running application: its services by name and the user view.
 */
public interface AppView {

    Object getBean(String name) throws BasicException;

    AppUserView getAppUserView();
}
