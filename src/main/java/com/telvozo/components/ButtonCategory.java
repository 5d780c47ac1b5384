/*
 * Pairs a JavaFX button with the colour string it was created with, so the button's style can be
 * restored after another category took the highlight.
 */
package com.telvozo.components;

import javafx.scene.control.Button;

/**
 * A category button with its own colour, so it can be reset after another category was
 * highlighted.
 */
public class ButtonCategory {
    private final Button bouton;
    private final String color;

    public ButtonCategory(Button bouton, String color) {
        this.bouton = bouton;
        this.color = color;
    }

    public Button getBouton() {
        return bouton;
    }

    public String getColor() {
        return color;
    }
}
