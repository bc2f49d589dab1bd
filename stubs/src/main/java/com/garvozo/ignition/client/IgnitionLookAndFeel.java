// Stand-in for the client platform's look and feel: its status icons are Swing's own.
package com.garvozo.ignition.client;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class IgnitionLookAndFeel {
    private IgnitionLookAndFeel() {
    }

    public static final class StatusIcons {
        public static final Icon WarningIcon = UIManager.getIcon("OptionPane.warningIcon");

        private StatusIcons() {
        }
    }
}
