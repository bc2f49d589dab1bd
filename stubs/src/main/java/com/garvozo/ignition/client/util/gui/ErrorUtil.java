// Stand-in for the client platform's error dialogs: JOptionPane, or one line on stderr when headless.
package com.garvozo.ignition.client.util.gui;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public final class ErrorUtil {
    private ErrorUtil() {
    }

    public static void showError(String message) {
        show(message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showError(String message, Throwable t) {
        showError(message + ": " + t);
    }

    public static void showWarning(String message, String title) {
        show(message, title, JOptionPane.WARNING_MESSAGE);
    }

    private static void show(String message, String title, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + message);
        } else {
            JOptionPane.showMessageDialog(null, message, title, type);
        }
    }
}
