/*
 * Immutable; DataLogicSales fills it from the id, name and color columns of the categories table.
 */
package com.telvozo.pos.ticket;

/**
 * A product category; its colour is "r,g,b" or null.
 */
public class CategoryInfo {
    private final int id;
    private final String name;
    private final String color;

    public CategoryInfo(int id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
