/*
 * Drives a JavaFX stock-adjustment screen. Category buttons load a product grid, a product click
 * fills a detail panel, and save() records the typed quantity in a pending map keyed by product
 * ID. Nothing reaches the database until valider() opens a modal summary built from getItems().
 * When that popup closes with its confirmation flag set, changeQuantity() applies each pending
 * amount as a decrease or an increase, depending on the operation type, then empties the map and
 * redraws the current category. initialize() must run first, because it sets the data layer, the
 * category list and the pending map that the other methods use.
 */
package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.components.ButtonCategory;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.forms.DataLogicSales;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.StockRapportView;
import com.telvozo.pos.util.AppVarUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JFrame;

public class StockController {
    private AppView m_App;
    private DataLogicSales dlSales;
    /**
     * Root categories fetched once in initialize; each loadCategories call rebuilds the buttons
     * from this same list without querying again.
     */
    protected List<CategoryInfo> categories;
    /**
     * Pairs each category button with its base colour, so a click can restore every button before
     * highlighting the chosen one.
     */
    private List<ButtonCategory> btnsCategory;
    @FXML
    FlowPane button_categories;
    @FXML
    FlowPane button_products;
    @FXML
    Label name_product;
    @FXML
    ComboBox<String> typeOperation;
    @FXML
    Label stock;
    @FXML
    TextField quantity;
    @FXML
    DatePicker datepicker;
    @FXML
    GridPane bloc_variable;
    /**
     * Slots in the category grid, four columns by four rows; when there are fewer categories, the
     * rest are filled with empty placeholder buttons.
     */
    private int supportCategory;

    private int heightProduct;
    /**
     * Product slots, five per row times heightProduct rows; when there are fewer products, the
     * rest are filled with placeholders.
     */
    private int supportProduct;
    private int lineCategory;
    private int columnCategory;
    private int heightType;
    /**
     * The selected product and its button are set only by a product click; save reads both to
     * store the quantity and redraw that button.
     */
    private ProductInfoExt currentProduct;
    private Button currentBtnProduct;
    private CategoryInfo currentCategory;
    /**
     * Pending quantities by product ID, stored without sign; the operation chosen at validation
     * decides whether each is added or removed. Saving the same product again overwrites its
     * entry.
     */
    private HashMap<Integer, Double> listQuantity;
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    final static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
    private Scene scene;

    public void initialize(AppView app, Scene scene) throws BasicException{
        m_App = app;
        currentProduct = null;
        currentBtnProduct = null;
        this.scene = scene;
        listQuantity = new HashMap<>();
        datepicker.setValue(LocalDate.now());
        currentCategory = null;
        btnsCategory =  new ArrayList<>();
        heightType= (int) (AppVarUtils.getScreenDimension().getHeight()*.40) - 55;
        // The data layer is looked up by class name from the application view and shared by every
        // later query and stock update.
        dlSales = (DataLogicSales) m_App.getBean("com.telvozo.pos.forms.DataLogicSales");
        categories = dlSales.getRootCategories();
        loadCategories();
    }

    public void loadCategories(){
        bloc_variable.setVisible(false);
        currentCategory = null;
        button_categories.getChildren().clear();
        button_products.getChildren().clear();
        btnsCategory.clear();
        // Grid sizing from the screen: on 1920x1080 this gives 1152 px width and 432 - 55 = 377 px
        // height, so buttons are 1152/4 - 6 = 282 by 377/4 - 6 = 88 px.
        this.lineCategory = (int) (AppVarUtils.getScreenDimension().getWidth()*0.6);
        this.columnCategory =  (int) (AppVarUtils.getScreenDimension().getHeight()*0.4) - 55;
        this.supportCategory = 16;

        // With more categories than slots, the usable width shrinks by 30 px, so each button is
        // narrower.
        if(categories.size() > supportCategory ){
            this.lineCategory -= 30;
        }

        for (final CategoryInfo category: categories) {
            Button btnCategory = new Button(category.getName());
            btnCategory.setPrefWidth((lineCategory/4)-6);
            btnCategory.setPrefHeight((columnCategory/4)-6);
            button_categories.getChildren().add(btnCategory);

            // Categories with no stored colour fall back to this orange; a stored colour is an
            // "r,g,b" string converted by getColor.
            String color_hex = "#f5a623";
            if(category.getColor() != null){
                color_hex = getColor(category.getColor());
            }

            btnCategory.setStyle("-fx-background-color: "+ color_hex + ";");
            btnsCategory.add(new ButtonCategory(btnCategory, color_hex));

            btnCategory.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    try{
                        // The selection is recorded before loading products, because
                        // changeQuantity later reloads this category. If loadProduct throws, the
                        // highlight below is skipped and the error is only logged.
                        currentCategory = category;
                        loadProduct(category.getID());
                        // All buttons go back to their own colours first, so only the clicked one
                        // keeps the blue highlight.
                        for(ButtonCategory btn: btnsCategory){
                            btn.getBouton().setStyle("-fx-background-color: "+ btn.getColor() + ";");
                        }

                        btnCategory.setStyle("-fx-background-color: #6597d1;");
                    } catch (BasicException ex) {
                        Logger.getLogger(StockController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

        }

        // Example: 10 categories leave 16 - 10 = 6 empty buttons, styled as empty, so the grid
        // keeps its full shape.
        if(supportCategory > categories.size()){
            int nbCategory = supportCategory - categories.size();
            for(int i=0; i<nbCategory; i++){
                Button btnCategory = new Button();
                btnCategory.setPrefWidth((lineCategory/4)-6);
                btnCategory.setPrefHeight((columnCategory/4)-6);
                button_categories.getChildren().add(btnCategory);
                btnCategory.getStyleClass().add("btn_category_empty");
            }
        }
    }

    /**
     * Converts an "r,g,b" string to a CSS hex colour. Fewer than three parts, non-numeric parts or
     * values outside 0-255 make the parse or the Color constructor throw.
     */
    public String getColor(final String valColor){
        String[] tabColor = valColor.split(",");

        Color color = new Color(Integer.parseInt(tabColor[0]), Integer.parseInt(tabColor[1]), Integer.parseInt(tabColor[2]));
        // getRGB carries the alpha byte in its top bits; masking keeps only the 24 colour bits.
        String hex = Integer.toHexString(color.getRGB() & 0xffffff);
        // toHexString drops leading zeros, so "0,0,255" gives "ff", which is padded with four
        // zeros to "0000ff" and returned as "#0000ff".
        if (hex.length() < 6) {
            int length = 6 - hex.length();
            for(int h = 0; h<length; h++){
                hex = "0" + hex;
            }
        }
        hex = "#" + hex;
        return hex;
    }

    /**
     * Clears the detail panel and the current product, then rebuilds the product grid for one
     * category, marking products that already have a pending quantity.
     */
    public void loadProduct(final int idCategory) throws BasicException {
        init();
        bloc_variable.setVisible(false);
        currentProduct = null;
        // The int cast applies before the division: on a 1080 px screen, (int) 432.0 / 60 = 7 rows
        // of 60 px, giving 5 x 7 = 35 slots.
        this.heightProduct = (int) (AppVarUtils.getScreenDimension().getHeight()*0.40)/60;
        this.supportProduct = 5 * heightProduct;
        button_products.getChildren().clear();

        List<ProductInfoExt> products = dlSales.getProductCatalog(idCategory);
        int lineProduct;
        // As with categories, more products than slots takes 30 px off the width used to size the
        // buttons.
        if(products.size() > supportProduct){
            lineProduct = (int) (AppVarUtils.getScreenDimension().getWidth()*0.6) - 30;
        } else {
            lineProduct = (int) (AppVarUtils.getScreenDimension().getWidth()*0.6);
        }
        for (final ProductInfoExt product: products) {
            final Button btnProduct = new Button();

            String color = "#f5a623";
            if(product.getColor() != null){
                color = getColor(product.getColor());
            }

            btnProduct.setStyle("-fx-background-color: "+ color + ";");

            // Five columns: 1152 / 5 - 7 = 223 px per button on a 1920 px screen.
            btnProduct.setPrefWidth((lineProduct/5)-7);
            btnProduct.setPrefHeight(60);

            // The label shows the product's stock as currently loaded; changeQuantity reloads the
            // grid so it reflects applied changes.
            String name = product.getName()+"\nStock("+ Formats.INT.formatValue(product.getQuantity()) +")";
            String operation = typeOperation.getSelectionModel().getSelectedItem();
            GridPane paneName = new GridPane();
            paneName.setPrefHeight(btnProduct.getPrefHeight());
            paneName.setPrefWidth(btnProduct.getPrefWidth());
            Label nameProduct = new Label(name);
            nameProduct.setAlignment(Pos.CENTER);
            nameProduct.getStyleClass().add("text-white");
            nameProduct.setStyle("-fx-background-color: " + color + ";");
            nameProduct.setWrapText(true);

            boolean found = false;
            // A pending marker is drawn only when an operation type is selected and the map holds
            // this product's ID.
            if(operation != null){
                if(listQuantity.size()>0){
                    if(listQuantity.containsKey(product.getID())){
                        found = true;
                    }
                }

            }

            if(found){
                Label labelQuantity = new Label();
                labelQuantity.setWrapText(true);
                // "Sortie" and "Casse" remove stock, so their pending amount is shown with a minus
                // sign; any other type shows it unsigned.
                if("Sortie".equals(operation) || "Casse".equals(operation)){
                    labelQuantity.setText("quantité (-"+printQuantity(listQuantity.get(product.getID()))+")");
                } else {
                    labelQuantity.setText("quantité ("+printQuantity(listQuantity.get(product.getID()))+")");
                }

                labelQuantity.setAlignment(Pos.CENTER);
                labelQuantity.getStyleClass().add("text-red");
                labelQuantity.setStyle("-fx-background-color: " + color + ";");

                // The name takes 70% of the button height and the pending amount the remaining
                // 30%, matching the layout that save builds.
                nameProduct.setPrefHeight(paneName.getPrefHeight()*0.7);
                nameProduct.setPrefWidth(paneName.getPrefWidth());
                labelQuantity.setPrefHeight(paneName.getPrefHeight()*0.3);
                labelQuantity.setPrefWidth(paneName.getPrefWidth());
                paneName.add(nameProduct,0,0);
                paneName.add(labelQuantity,0,1);
            } else {
                paneName.add(nameProduct,0,0);
            }

            btnProduct.setGraphic(paneName);
            button_products.getChildren().add(btnProduct);

            btnProduct.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    // Recording the button as well as the product lets save replace this button's
                    // graphic in place, without rebuilding the whole grid.
                    currentBtnProduct = btnProduct;
                    currentProduct = product;
                    loadItem(product);
                }
            });
        }

        if(supportProduct > products.size()){
            int nbProduct = supportProduct - products.size();
            for(int i=0; i<nbProduct; i++){
                Button btnProduct = new Button();
                button_products.getChildren().add(btnProduct);
                btnProduct.setPrefWidth((lineProduct/5)-7);
                btnProduct.getStyleClass().add("btn_product_empty");
            }
        }
    }

    /**
     * Shows the product's name and stock in the detail panel and prefills the quantity field with
     * its pending amount, or leaves it empty when none is stored.
     */
    private void loadItem(ProductInfoExt product) {
        bloc_variable.setVisible(true);
        name_product.setText(product.getName());
        stock.setText(String.valueOf(product.getQuantity()));
        boolean found = false;
        if(listQuantity.size()>0){
            if(listQuantity.containsKey(product.getID())){
                found = true;
            }
        }

        if(found){
            quantity.setText(printQuantity(listQuantity.get(product.getID())));
        } else{
            quantity.setText("");
        }
    }

    /**
     * Stores the typed quantity for the selected product and redraws its button with the pending
     * amount. The database is untouched until validation.
     */
    public void save(){
        String operation = typeOperation.getSelectionModel().getSelectedItem();
        // An empty field counts as 0, which is still stored as a pending entry; non-numeric text
        // makes Double.parseDouble throw.
        double valQuantity = Double.parseDouble(quantity.getText().isEmpty() ? "0":quantity.getText());
        if(operation != null){
            // Only removing operations are checked against stock, and the check is strict: with
            // stock 5, entering 5 is accepted but 7 only shows a notification and stores nothing.
            if(("Sortie".equals(operation) || "Casse".equals(operation)) && (valQuantity>currentProduct.getQuantity())){
                new NotifyWindow(new JFrame(), NotifyType.DEFAULT_NOTIFICATION, "la quantité ne doit dépasser le stock.", 1500, NPosition.BOTTOM_RIGHT );
            } else {
                // The entry is keyed by product ID alone, so switching the operation type later
                // changes the direction in which the stored amount is applied.
                listQuantity.put(currentProduct.getID(), valQuantity);
                // The button graphic is rebuilt here with the same 70/30 name and quantity layout
                // as in loadProduct, so the marker appears without reloading the category.
                String name = currentProduct.getName()+"\nStock("+printQuantity(currentProduct.getQuantity())+")";
                GridPane paneName = new GridPane();
                paneName.setPrefHeight(currentBtnProduct.getPrefHeight());
                paneName.setPrefWidth(currentBtnProduct.getPrefWidth());
                Label nameProduct = new Label(name);
                nameProduct.getStyleClass().add("text-white");
                Label labelQuantity = new Label();
                if("Sortie".equals(operation) || "Casse".equals(operation)){
                    labelQuantity.setText("quantité (-"+printQuantity(valQuantity)+")");
                } else {
                    labelQuantity.setText("quantité ("+printQuantity(valQuantity)+")");
                }

                nameProduct.setAlignment(Pos.CENTER);
                labelQuantity.setAlignment(Pos.CENTER);

                String color = "#f5a623";

                if(currentProduct.getColor() != null){
                    color = getColor(currentProduct.getColor());
                }

                nameProduct.setStyle("-fx-background-color: " + color + ";");
                labelQuantity.setStyle("-fx-background-color: " + color + ";");

                nameProduct.setWrapText(true);
                labelQuantity.setWrapText(true);
                labelQuantity.getStyleClass().add("text-red");

                nameProduct.setPrefHeight(paneName.getPrefHeight()*0.7);
                nameProduct.setPrefWidth(paneName.getPrefWidth());
                labelQuantity.setPrefHeight(paneName.getPrefHeight()*0.3);
                labelQuantity.setPrefWidth(paneName.getPrefWidth());
                paneName.add(nameProduct,0,0);
                paneName.add(labelQuantity,0,1);

                currentBtnProduct.setGraphic(paneName);
                // Refreshes the detail panel so the quantity field shows the value just stored.
                loadItem(currentProduct);
            }
        } else {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "Merci de préciser le type d'opération.", 1500, NPosition.BOTTOM_RIGHT );
        }
    }

    private void init(){
        name_product.setText("");
        stock.setText("");
        quantity.setText("");
    }

    /**
     * Builds one report row per pending product, re-reading each product by ID to get its name;
     * the order follows HashMap iteration, not the order of entry.
     */
    public List<StockRapportView> getItems() throws BasicException {
        List<StockRapportView> items = new ArrayList<>();
        for (Integer idProduct: listQuantity.keySet()){
            ProductInfoExt product = dlSales.getProductInfoById(idProduct);
            items.add(new StockRapportView(product.getName(), printQuantity(listQuantity.get(idProduct))));
        }
        return items;
    }

    /**
     * Opens the confirmation popup with the pending rows, the picked date and the operation type.
     * Stock changes only after the popup closes with its flag set.
     */
    public void valider(){
        try {
            String operation = typeOperation.getSelectionModel().getSelectedItem();
            Date dateOperation = getDateOperation(datepicker.getValue());
            List<StockRapportView> items = getItems();
            String fxmlFile = "/fxml/popUp_rapportStock.fxml";
            FXMLLoader loader = new FXMLLoader();
            Parent rootNode = loader.load(getClass().getResourceAsStream(fxmlFile));
            popUpRapportStock controller = loader.getController();
            Scene scenePop = new Scene(rootNode, 500, 500);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setScene(scenePop);
            // Owning the popup by the main window and making it application-modal blocks input
            // elsewhere until it closes.
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, items, dateOperation, operation);
            modalStage.show();
            // The stage is tracked in the shared popup list while open and removed in the hidden
            // handler below.
            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(new EventHandler<WindowEvent>(){
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    // The popup's result holds the date at index 0, the operation type at index 1
                    // and the confirmation flag at index 2; the date and type applied come from
                    // this result.
                    Object[] result = controller.getResult();

                    if((Boolean) result[2]){
                        Date date = (Date) result[0];
                        String type_operation = (String) result[1];
                        changeQuantity(type_operation, date);
                        init();
                    }
                }
            });
        } catch (BasicException | IOException ex) {
            Logger.getLogger(StockController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Whole numbers use the integer format and fractions the decimal one, e.g. 3.0 prints through
     * Formats.INT and 2.5 through Formats.DOUBLE.
     */
    public String printQuantity(double valQuantity){
        if (valQuantity == Math.round(valQuantity)) {
            return Formats.INT.formatValue(valQuantity);
        }
        else {
            return Formats.DOUBLE.formatValue(valQuantity);
        }
    }

    /**
     * Writes every pending quantity to the database, then reloads the current category and detail
     * panel so the shown stock matches. A BasicException ends in an error notification instead of
     * the success one.
     */
    public void changeQuantity(String operation, Date date_operation){
        try {
            switch (operation) {
                case "Sortie" :
                    // Iterating over a copy of the key set allows removing each entry inside the
                    // loop without a ConcurrentModificationException.
                    for (Integer idProduct: new ArrayList<>(listQuantity.keySet())){
                        // "Sortie" and "Casse" both decrease stock and differ only in the reason
                        // string passed on; each change is attributed to the logged-in user's ID.
                        dlSales.decreaseStock(idProduct, listQuantity.get(idProduct),"sortie",date_operation, m_App.getAppUserView().getUser().getId());
                        listQuantity.remove(idProduct);
                    }
                    break;
                case "Casse" :
                    for (Integer idProduct: new ArrayList<>(listQuantity.keySet())){
                        dlSales.decreaseStock(idProduct, listQuantity.get(idProduct),"casse",date_operation, m_App.getAppUserView().getUser().getId());
                        listQuantity.remove(idProduct);
                    }
                    break;
                // Any other operation type, including an unrecognised one, increases stock.
                default :
                    for (Integer idProduct: new ArrayList<>(listQuantity.keySet())){
                        dlSales.increaseStock(idProduct, listQuantity.get(idProduct),date_operation, m_App.getAppUserView().getUser().getId());
                        listQuantity.remove(idProduct);
                    }
                    break;
            }
            // Each entry leaves the map once applied; if one throws, it and the ones not yet
            // applied stay in the map, so validating again applies only those.
            listQuantity.clear();
            // no product may be selected if another category was opened after entering quantities
            Integer idCurrentProduct = currentProduct != null ? currentProduct.getID() : null;
            // Reloading rebuilds the grid from fresh data and clears the current product, hence
            // the ID saved above to restore the selection.
            loadProduct(currentCategory.getID());
            if (idCurrentProduct != null) {
                currentProduct = dlSales.getProductInfoById(idCurrentProduct);
                loadItem(currentProduct);
            }
            new NotifyWindow(new JFrame(), NotifyType.SUCCESS_NOTIFICATION, "Stock modifié.", 1500, NPosition.BOTTOM_RIGHT );
        } catch (BasicException ex) {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "Une erreur est servenu.", 1500, NPosition.BOTTOM_RIGHT );
        }
    }

    /**
     * Combines the picked day with the current time: the day starts at midnight in the system
     * zone, and then the hour and minute of the moment of the call are set.
     */
    public Date getDateOperation(final LocalDate localDate){
        Instant instant = Instant.from(localDate.atStartOfDay(ZoneId.systemDefault()));
        Date date = Date.from(instant);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Date dateTmp = new Date();
        // Only hour and minute are copied, so seconds and milliseconds stay 0; picking a day at
        // 14:37:52 gives that day at 14:37:00.000.
        cal.set(Calendar.HOUR_OF_DAY, dateTmp.getHours());
        cal.set(Calendar.MINUTE, dateTmp.getMinutes());
        return cal.getTime();
    }


}
