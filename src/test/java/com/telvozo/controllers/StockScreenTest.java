/*
 * Drives the real screen end to end. Each test gets a fresh in-memory H2 database through the
 * db.url property, starts StockApp on a new Stage, and acts through node ids and button labels
 * rather than through controller calls. Every touch of JavaFX goes through fx, which runs the step
 * on the FX thread and waits for it, so the steps happen in order. Database checks use query on a
 * second connection, and notificationShown finds notifications among the Swing windows.
 */
package com.telvozo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.StockApp;

import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Opens the stock screen as the program does, StockApp on a new in-memory H2 database, and clicks
 * its buttons. Expects the 1920x1080 screen of the README's test command.
 */
class StockScreenTest {
    /**
     * Counts the opened screens, so that each test's URL names a database no earlier test touched.
     */
    private static int databases;
    private String url;
    private Stage stage;

    @BeforeAll
    static void startJavaFx() {
        // A decimal comma locale: quantities must still be written with '.' to be read back.
        Locale.setDefault(Locale.FRANCE);
        // startup may run only once per JVM, hence the static @BeforeAll; setImplicitExit(false)
        // keeps the FX thread alive when closeScreen closes the last stage.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void openScreen() throws Exception {
        // A new name means StockApp finds no CATEGORIES table and loads the schema and sample rows
        // again, so the tests share no stock.
        url = "jdbc:h2:mem:stock" + (++databases);
        // Must be set before start, which reads the property when it connects.
        System.setProperty("db.url", url);
        fx(() -> {
            stage = new Stage();
            new StockApp().start(stage);
            return null;
        });
    }

    @AfterEach
    void closeScreen() throws Exception {
        fx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void opensOnRootCategoriesPaddedTo16() throws Exception {
        List<Button> buttons = buttons("button_categories");
        // Sixteen buttons: the three root categories in the order getRootCategories returns them,
        // then padding buttons with the btn_category_empty class.
        assertEquals(16, buttons.size());
        assertEquals(List.of("Boissons", "Hygiène", "Épicerie"), texts(buttons.subList(0, 3)));
        assertEquals("-fx-background-color: #4a90e2;", buttons.get(0).getStyle());
        assertEquals("-fx-background-color: #00c8ff;", buttons.get(1).getStyle());
        assertEquals("-fx-background-color: #f5a623;", buttons.get(2).getStyle());
        assertTrue(buttons.get(3).getStyleClass().contains("btn_category_empty"));
        for (Button button : buttons) {
            // Every button, padding included, gets the same preferred width, a value that rests on
            // the screen size the class comment requires.
            assertEquals(282, button.getPrefWidth());
        }
    }

    @Test
    void categoryShowsItsProductsAndIsHighlighted() throws Exception {
        // Clicking Hygiène first and then Boissons checks that the earlier highlight is undone:
        // Boissons gets the highlight colour, and Hygiène returns to the colour kept in its
        // ButtonCategory.
        click("button_categories", "Hygiène");
        click("button_categories", "Boissons");
        List<Button> categories = buttons("button_categories");
        assertEquals("-fx-background-color: #6597d1;", categories.get(0).getStyle());
        assertEquals("-fx-background-color: #00c8ff;", categories.get(1).getStyle());

        List<Button> products = buttons("button_products");
        // Product buttons are padded to 35. A product label puts the name and the stock on
        // separate lines, and the third button is padding.
        assertEquals(35, products.size());
        assertEquals(List.of("Eau minérale\nStock(24)", "Jus d'orange\nStock(12)"), texts(products.subList(0, 2)));
        assertEquals("-fx-background-color: #4a90e2;", products.get(0).getStyle());
        assertTrue(products.get(2).getStyleClass().contains("btn_product_empty"));
        // The detail panel stays hidden until a product is chosen.
        assertFalse(lookup("#bloc_variable").isVisible());
    }

    @Test
    void productFillsTheDetailPanel() throws Exception {
        click("button_categories", "Épicerie");
        click("button_products", "Riz en vrac (kg)");
        assertTrue(lookup("#bloc_variable").isVisible());
        assertEquals("Riz en vrac (kg)", ((Label) lookup("#name_product")).getText());
        // 12.5 is written with '.' even though startJavaFx set a French default locale.
        assertEquals("12.5", ((Label) lookup("#stock")).getText());
        // A product with no saved entry shows an empty quantity field.
        assertEquals("", quantity().getText());
    }

    @Test
    void savedQuantitiesShowOnTheirButtonsAndComeBack() throws Exception {
        // An operation must be chosen before entries are accepted, as
        // refusesWithoutOperationOrAboveTheStock shows.
        operation("Entrée");
        click("button_categories", "Boissons");
        enter("Eau minérale", "3");
        enter("Jus d'orange", "2.5");
        // Saved entries add a third line with the quantity as typed for Entrée.
        assertEquals(List.of("Eau minérale\nStock(24)\nquantité (3)", "Jus d'orange\nStock(12)\nquantité (2.5)"),
                texts(buttons("button_products").subList(0, 2)));

        click("button_products", "Jus d'orange");
        assertEquals("2.5", quantity().getText());
        click("enregistrer");
        // An empty value is kept as an entry of zero rather than dropped. After the switch to
        // Sortie and a reopened category, Eau minérale shows -0 and Jus d'orange -2.5, so the sign
        // follows the operation.
        enter("Eau minérale", "");
        operation("Sortie");
        click("button_categories", "Boissons");
        assertEquals(List.of("Eau minérale\nStock(24)\nquantité (-0)", "Jus d'orange\nStock(12)\nquantité (-2.5)"),
                texts(buttons("button_products").subList(0, 2)));
    }

    @Test
    void refusesWithoutOperationOrAboveTheStock() throws Exception {
        click("button_categories", "Boissons");
        enter("Eau minérale", "1");
        // Without an operation, the entry is refused with a notification.
        assertTrue(notificationShown("Merci de préciser le type d'opération."));

        operation("Casse");
        // 25 exceeds the stock of 24 for an outgoing operation such as Casse, so this entry is
        // refused too.
        enter("Eau minérale", "25");
        assertTrue(notificationShown("la quantité ne doit dépasser le stock."));

        // Neither refused entry was kept: the button has no quantity line, and the field reopens
        // empty.
        assertEquals("Eau minérale\nStock(24)", texts(buttons("button_products")).get(0));
        click("button_products", "Eau minérale");
        assertEquals("", quantity().getText());
    }

    @Test
    void validatingAppliesEntriesOnConfirmOnly() throws Exception {
        // A date three days back shows that the movement date takes its day from the picker.
        LocalDate day = LocalDate.now().minusDays(3);
        fx(() -> {
            ((DatePicker) lookup("#datepicker")).setValue(day);
            return null;
        });
        operation("Sortie");
        click("button_categories", "Boissons");
        enter("Eau minérale", "2");
        enter("Jus d'orange", "1");

        // Cancelling the report writes nothing: stock and movements are unchanged, and the entries
        // stay on their buttons.
        answerReport("#cancel");
        assertEquals(List.of("1 24.0", "2 12.0"), query("SELECT id, stock FROM products WHERE category = 1 ORDER BY id"));
        assertEquals(List.of(), query("SELECT id FROM stock_movements"));
        assertEquals("Eau minérale\nStock(24)\nquantité (-2)", texts(buttons("button_products")).get(0));

        // Truncating to the minute matches moved_at, whose seconds are zero, so the bounds below
        // hold for a time recorded during the confirm.
        LocalDateTime before = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        answerReport("#confirm");
        LocalDateTime after = LocalDateTime.now();
        assertEquals(List.of("1 22.0", "2 11.0"), query("SELECT id, stock FROM products WHERE category = 1 ORDER BY id"));
        String user = System.getProperty("user.name");
        // Sortie records negative units with the reason sortie and the user.name of the running
        // user, as StockApp.getUser gives it.
        assertEquals(List.of("1 -2.0 sortie " + user, "2 -1.0 sortie " + user),
                query("SELECT product, units, reason, user_id FROM stock_movements ORDER BY product"));
        for (String moved : query("SELECT moved_at FROM stock_movements")) {
            // H2 gives the timestamp as text with a space between date and time; replacing the
            // space gives the ISO form that LocalDateTime.parse reads.
            LocalDateTime at = LocalDateTime.parse(moved.replace(' ', 'T'));
            // moved_at joins the picked day with the current time of day cut to the minute.
            assertEquals(day, at.toLocalDate());
            assertEquals(0, at.getSecond());
            assertFalse(at.toLocalTime().isBefore(before.toLocalTime()) || at.toLocalTime().isAfter(after.toLocalTime()));
        }
        // Applied entries are cleared, and the buttons show the new stock.
        assertEquals(List.of("Eau minérale\nStock(22)", "Jus d'orange\nStock(11)"), texts(buttons("button_products").subList(0, 2)));
        assertTrue(notificationShown("Stock modifié."));
        // The report popup took itself off AppLocal.listPopUp when it was hidden.
        assertTrue(AppLocal.listPopUp.isEmpty());
    }

    @Test
    void failedUpdateKeepsStockAndUnappliedEntriesOnly() throws Exception {
        operation("Entrée");
        click("button_categories", "Boissons");
        enter("Eau minérale", "5");
        enter("Jus d'orange", "3");
        // The check constraint makes every movement of product 2 fail, so moveStock rolls back
        // only the juice update.
        query("ALTER TABLE stock_movements ADD CONSTRAINT no_juice CHECK (product <> 2)");

        answerReport("#confirm");
        assertTrue(notificationShown("Une erreur est servenu."));
        // Eau minérale went from 24 to 29 and stayed committed; Jus d'orange kept 12 because its
        // update and insert failed together.
        assertEquals(List.of("1 29.0", "2 12.0"), query("SELECT id, stock FROM products WHERE category = 1 ORDER BY id"));
        // Only the entry that failed remains to be applied again.
        assertEquals("Jus d'orange\nStock(12)\nquantité (3)", texts(buttons("button_products")).get(1));

        // Confirming while the constraint is still in place fails again and changes nothing, as
        // the final totals show.
        answerReport("#confirm");
        query("ALTER TABLE stock_movements DROP CONSTRAINT no_juice");
        answerReport("#confirm");
        assertEquals(List.of("1 29.0", "2 15.0"), query("SELECT id, stock FROM products WHERE category = 1 ORDER BY id"));
        // Exactly one movement per product: Eau minérale was not applied twice, and no failed
        // attempt left a row.
        assertEquals(List.of("1 5.0", "2 3.0"), query("SELECT product, units FROM stock_movements ORDER BY product"));
    }

    private void answerReport(String answer) throws Exception {
        // valider opens the report popup, which registers itself in AppLocal.listPopUp.
        click("valider");
        fx(() -> {
            // The popup is the first open one, reached only through the shared list.
            Stage popup = AppLocal.listPopUp.get(0);
            ((Button) popup.getScene().lookup(answer)).fire();
            return null;
        });
    }

    private void operation(String name) throws Exception {
        fx(() -> {
            ((ComboBox<String>) lookup("#typeOperation")).getSelectionModel().select(name);
            return null;
        });
    }

    private void enter(String product, String value) throws Exception {
        // Opens the product, types the value and saves, the same path a user entry takes.
        click("button_products", product);
        fx(() -> {
            quantity().setText(value);
            return null;
        });
        click("enregistrer");
    }

    private void click(String id) throws Exception {
        fx(() -> {
            ((Button) lookup("#" + id)).fire();
            return null;
        });
    }

    private void click(String pane, String name) throws Exception {
        fx(() -> {
            // Matches on the first line of the label only, so the stock and quantity lines do not
            // matter; a missing name throws and fails the test through fx.
            buttons(pane).stream().filter(b -> text(b).split("\n")[0].equals(name)).findFirst().orElseThrow().fire();
            return null;
        });
    }

    private List<Button> buttons(String pane) {
        // Every child of the pane is cast to Button, padding buttons included.
        return ((FlowPane) lookup("#" + pane)).getChildren().stream().map(Button.class::cast).collect(Collectors.toList());
    }

    private static List<String> texts(List<Button> buttons) {
        return buttons.stream().map(StockScreenTest::text).collect(Collectors.toList());
    }

    private static String text(Button button) {
        // Category buttons carry plain text; product buttons show a GridPane of labels, joined
        // here line by line.
        if (button.getGraphic() == null) {
            return button.getText();
        }
        return ((GridPane) button.getGraphic()).getChildren().stream()
                .map(label -> ((Label) label).getText()).collect(Collectors.joining("\n"));
    }

    private Node lookup(String selector) {
        // Looks up nodes in the main scene only; popups have scenes of their own.
        return stage.getScene().lookup(selector);
    }

    private TextField quantity() {
        return (TextField) lookup("#quantity");
    }

    /** Rows as their columns joined by spaces; none for a statement that returns no rows. */
    private List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // A second connection to the same URL sees the application's in-memory database, which
        // lives as long as StockApp's connection is open.
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement()) {
            if (statement.execute(sql)) {
                ResultSet rs = statement.getResultSet();
                while (rs.next()) {
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // getString gives the driver's text, such as 24.0 for a double column.
                        columns.add(rs.getString(i));
                    }
                    rows.add(String.join(" ", columns));
                }
            }
        }
        return rows;
    }

    private static boolean notificationShown(String message) throws Exception {
        boolean[] shown = {false};
        // invokeAndWait queues behind any window creation that NotifyWindow already posted with
        // invokeLater, so a notification made in the last fx step is on screen when the scan runs.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JWindow
                        && ((JWindow) window).getContentPane().getComponent(0) instanceof JLabel label
                        && message.equals(label.getText())) {
                    shown[0] = true;
                }
            }
        });
        return shown[0];
    }

    private static <T> T fx(Callable<T> action) throws Exception {
        // FutureTask lets the test thread wait for the FX result. get rethrows a failure on the FX
        // thread wrapped in an ExecutionException, and gives up after 10 seconds with a
        // TimeoutException.
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
