/*
 * Opens one JDBC connection, loads the schema when the database is new, and builds the single
 * DataLogicSales over that connection. It then loads the stock screen from FXML and hands the
 * controller the application itself as AppView. The controller reaches the data layer through
 * getBean and the user through getAppUserView.
 */
package com.telvozo.pos.forms;

import com.telvozo.basic.BasicException;
import com.telvozo.controllers.StockController;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the stock entry screen on the database named by the db.url system property (an H2 file
 * in the working directory by default); a new database gets the schema and sample rows.
 */
public class StockApp extends Application implements AppView, AppUserView {
    private DataLogicSales dlSales;

    @Override
    public void start(Stage stage) throws Exception {
        // Kept open for the life of the application, which for an in-memory H2 URL is what keeps
        // the database alive.
        Connection connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:./stock"));
        // H2 stores unquoted names in upper case, so the table is looked up as CATEGORIES; a
        // database that already has it keeps its rows.
        try (ResultSet tables = connection.getMetaData().getTables(null, null, "CATEGORIES", null)) {
            if (!tables.next()) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("RUNSCRIPT FROM 'classpath:/sql/stock.sql'");
                }
            }
        }
        dlSales = new DataLogicSales(connection);

        // Loading comes after dlSales is set, so a getBean call made from the controller's
        // initialize finds the service.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/stock.fxml"));
        Scene scene = new Scene(loader.load());
        scene.getStylesheets().add("/styles/styles.css");
        StockController controller = loader.getController();
        controller.initialize(this, scene);
        stage.setTitle("Stock");
        stage.setScene(scene);
        stage.show();
    }

    @Override
    public Object getBean(String name) throws BasicException {
        // Only this full class name is known; any other name throws.
        if ("com.telvozo.pos.forms.DataLogicSales".equals(name)) {
            return dlSales;
        }
        throw new BasicException("Service inconnu : " + name);
    }

    @Override
    public AppUserView getAppUserView() {
        return this;
    }

    @Override
    public AppUser getUser() {
        // Builds a new AppUser on each call, named by the user.name property.
        return new AppUser(System.getProperty("user.name"));
    }

    public static void main(String[] args) {
        launch(args);
    }
}
