/*
 * Builds and shows the window on the Swing event thread through invokeLater, so the constructor
 * returns before anything appears. The caller keeps no reference to the window. A one-shot Swing
 * Timer, which also fires on that thread, later disposes both the window and its owner.
 */
package com.telvozo.pos.notify;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows a message at once in a small undecorated window at a corner of the screen, coloured by
 * its type. After the given time the window and the owner frame that the caller made for it are
 * closed, so that nothing keeps the program running.
 */
public class NotifyWindow {

    public NotifyWindow(JFrame owner, NotifyType type, String message, int durationMs, NPosition position) {
        SwingUtilities.invokeLater(() -> {
            JWindow window = new JWindow(owner);
            JLabel label = new JLabel(message);
            label.setOpaque(true);
            label.setBackground(type.color);
            label.setForeground(Color.WHITE);
            // The 12 px above and below and the 20 px at the sides around the text set the packed
            // size.
            label.setBorder(BorderFactory.createEmptyBorder(12, 20, 12, 20));
            window.add(label);
            window.pack();
            // BOTTOM_RIGHT is the one corner there is: 10 px inside the usable screen area.
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // For a usable area of 1920x1040 at (0,0) and a packed window of 200x44, the location
            // is (1710, 986).
            window.setLocation(screen.x + screen.width - window.getWidth() - 10,
                    screen.y + screen.height - window.getHeight() - 10);
            window.setAlwaysOnTop(true);
            window.setVisible(true);

            Timer timer = new Timer(durationMs, e -> {
                window.dispose();
                owner.dispose();
            });
            // Without this, the timer would fire every durationMs and dispose the windows again.
            timer.setRepeats(false);
            timer.start();
        });
    }
}
