/*
 * Checked exception that carries a message and, when given, the failure that caused it, such as an
 * SQLException.
 */
package com.telvozo.basic;

/**
 * Checked exception for failures of the data layer and of the application's services.
 */
public class BasicException extends Exception {

    public BasicException(String message) {
        super(message);
    }

    public BasicException(String message, Throwable cause) {
        super(message, cause);
    }
}
