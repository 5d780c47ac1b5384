/*
 * Reads categories and products into immutable value objects and applies signed stock changes, all
 * through one JDBC connection supplied by the caller. Both reads of products go through
 * getProducts, which appends a fixed condition to one SELECT and binds a single integer. Increases
 * and decreases both go to moveStock, which updates the products row and inserts a stock_movements
 * row in one transaction, taking the shared connection out of auto-commit only for that time.
 */
package com.telvozo.pos.forms;

import com.telvozo.basic.BasicException;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ProductInfoExt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the catalogue and changes the stock, on the connection the application opened. Every
 * failure of the database is thrown as a BasicException.
 */
public class DataLogicSales {
    /**
     * Never closed here; every method uses it, and moveStock changes its auto-commit mode for the
     * length of one movement.
     */
    private final Connection connection;

    public DataLogicSales(Connection connection) {
        this.connection = connection;
    }

    /**
     * The categories that have no parent, by name.
     */
    public List<CategoryInfo> getRootCategories() throws BasicException {
        List<CategoryInfo> categories = new ArrayList<>();
        // Try-with-resources closes the result set and the statement even when reading fails.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, name, color FROM categories WHERE parent IS NULL ORDER BY name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                categories.add(new CategoryInfo(rs.getInt(1), rs.getString(2), rs.getString(3)));
            }
        } catch (SQLException ex) {
            throw new BasicException("Lecture des catégories impossible", ex);
        }
        return categories;
    }

    /**
     * The products of one category, by name.
     */
    public List<ProductInfoExt> getProductCatalog(int categoryId) throws BasicException {
        return getProducts("category = ? ORDER BY name", categoryId);
    }

    public ProductInfoExt getProductInfoById(int id) throws BasicException {
        List<ProductInfoExt> products = getProducts("id = ?", id);
        // null when no row has this id; otherwise the first row returned.
        return products.isEmpty() ? null : products.get(0);
    }

    public void decreaseStock(int productId, double units, String reason, Date date, String userId) throws BasicException {
        // Units are negated, so decreaseStock(7, 2, "sortie", ...) stores -2 and lowers the stock
        // by 2; the reason is stored as given.
        moveStock(productId, -units, reason, date, userId);
    }

    public void increaseStock(int productId, double units, Date date, String userId) throws BasicException {
        // The reason is always entree here.
        moveStock(productId, units, "entree", date, userId);
    }

    private List<ProductInfoExt> getProducts(String condition, int value) throws BasicException {
        List<ProductInfoExt> products = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, name, color, stock FROM products WHERE " + condition)) {
            // The condition must contain exactly one placeholder, which is filled with the value
            // here.
            ps.setInt(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    products.add(new ProductInfoExt(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getDouble(4)));
                }
            }
        } catch (SQLException ex) {
            throw new BasicException("Lecture des produits impossible", ex);
        }
        return products;
    }

    /**
     * Changes the product's stock by the signed units and records the movement, both or neither.
     */
    private void moveStock(int productId, double units, String reason, Date date, String userId) throws BasicException {
        try {
            // Turned off so that the update and the insert commit together or not at all.
            connection.setAutoCommit(false);
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE products SET stock = stock + ? WHERE id = ?");
                 PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO stock_movements (product, units, reason, moved_at, user_id) VALUES (?, ?, ?, ?, ?)")) {
                update.setDouble(1, units);
                update.setInt(2, productId);
                update.executeUpdate();
                insert.setInt(1, productId);
                insert.setDouble(2, units);
                insert.setString(3, reason);
                // The movement time is the caller's date, kept to the millisecond, not the time of
                // the call.
                insert.setTimestamp(4, new Timestamp(date.getTime()));
                insert.setString(5, userId);
                insert.executeUpdate();
                connection.commit();
            } catch (SQLException ex) {
                // Undoes the stock update when the insert fails, then rethrows so the outer catch
                // wraps the failure.
                connection.rollback();
                throw ex;
            } finally {
                // Runs after a commit and after a rollback alike, so later statements on the
                // connection commit on their own again.
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            // Also catches failures of setAutoCommit or of the rollback itself.
            throw new BasicException("Mise à jour du stock impossible", ex);
        }
    }
}
