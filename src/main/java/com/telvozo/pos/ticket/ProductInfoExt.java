/*
 * Immutable; DataLogicSales fills it from the products table. The quantity is the stock column
 * read as a double, so fractional stock such as the 12.5 the test expects is kept.
 */
package com.telvozo.pos.ticket;

/**
 * A product with its colour ("r,g,b" or null) and its stock.
 */
public class ProductInfoExt {
    private final int id;
    private final String name;
    private final String color;
    private final double quantity;

    public ProductInfoExt(int id, String name, String color, double quantity) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.quantity = quantity;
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

    public double getQuantity() {
        return quantity;
    }
}
