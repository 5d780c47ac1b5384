package com.telvozo.pos.forms;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

/**
 * Application-wide state shared by the screens.
 */
public class AppLocal {
    /**
     * The popups that are open; each screen adds its popup when it shows and removes it when it
     * is hidden.
     */
    public static List<Stage> listPopUp = new ArrayList<>();
}
