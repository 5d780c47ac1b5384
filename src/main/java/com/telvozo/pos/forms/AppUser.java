/*
 * Immutable holder of a user id; StockApp builds it from the user.name property.
 */
package com.telvozo.pos.forms;

/**
 * The user who runs the application; its id is recorded with every stock movement.
 */
public class AppUser {
    private final String id;

    public AppUser(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
