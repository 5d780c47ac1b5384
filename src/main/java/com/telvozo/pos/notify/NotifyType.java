/*
 * Each constant carries an AWT Color that NotifyWindow paints behind the white message text.
 */
package com.telvozo.pos.notify;

import java.awt.Color;

/**
 * The kind of a notification, which sets its colour.
 */
public enum NotifyType {
    DEFAULT_NOTIFICATION(new Color(74, 74, 74)),
    ERROR_NOTIFICATION(new Color(208, 2, 27)),
    SUCCESS_NOTIFICATION(new Color(65, 150, 40));

    final Color color;

    NotifyType(Color color) {
        this.color = color;
    }
}
