/*
 * Immutable row of the report table. The quantity is held as text that is already formatted, so
 * the table shows it unchanged.
 */
package com.telvozo.pos.ticket;

/**
 * One row of the stock report: a product's name and its entered quantity.
 */
public class StockRapportView {
    private final String name;
    private final String quantity;

    public StockRapportView(String name, String quantity) {
        this.name = name;
        this.quantity = quantity;
    }

    public String getName() {
        return name;
    }

    public String getQuantity() {
        return quantity;
    }
}
