/*
 * Reads the primary screen size from the AWT toolkit, asking it again on each call.
 */
package com.telvozo.pos.util;

import java.awt.Dimension;
import java.awt.Toolkit;

/**
 * Values of the machine the screens size themselves on.
 */
public class AppVarUtils {

    public static Dimension getScreenDimension() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }
}
