/*
 * Fills the popup's table and labels in init, which must run before either button is handled,
 * since init sets the stage and creates the result array. Confirm marks the result and hides the
 * stage; cancel only hides it. The caller reads getResult once the popup is hidden.
 */
package com.telvozo.controllers;

import com.telvozo.pos.ticket.StockRapportView;

import java.util.Date;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

/**
 * Controller of the stock report popup: it lists the entries with the date and operation, and
 * tells whether the user confirmed them.
 */
public class popUpRapportStock {
    @FXML
    TableView<StockRapportView> table;
    @FXML
    Label date;
    @FXML
    Label operation;
    private Stage stage;
    private Object[] result;

    public void init(Stage stage, List<StockRapportView> items, Date date, String operation) {
        this.stage = stage;
        this.result = new Object[]{date, operation, false};
        // setAll replaces any rows left from an earlier call.
        table.getItems().setAll(items);
        this.date.setText(StockController.dateFormatter.format(date));
        this.operation.setText(operation);
    }

    @FXML
    void confirm() {
        result[2] = true;
        stage.hide();
    }

    @FXML
    void cancel() {
        stage.hide();
    }

    /**
     * {date, operation, confirmed}; confirmed stays false unless the confirm button was pressed.
     */
    public Object[] getResult() {
        return result;
    }
}
