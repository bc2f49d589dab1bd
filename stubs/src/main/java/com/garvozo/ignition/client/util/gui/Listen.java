// Stand-in for the client platform's listener helpers.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.AbstractButton;

public final class Listen {
    private Listen() {
    }

    public static void toAction(AbstractButton button, Runnable action) {
        button.addActionListener(e -> action.run());
    }

    /**
     * Hands each new value of the component's property to the consumer.
     */
    public static void toProperty(Component component, String property, Consumer<Object> onChange) {
        component.addPropertyChangeListener(property, e -> onChange.accept(e.getNewValue()));
    }
}
