// Stand-in for the client platform's dynamic property helpers.
package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.factorypmi.application.binding.InteractionController;

import java.awt.Component;

import javax.swing.JComponent;

public final class DynamicPropertyUtil {
    private DynamicPropertyUtil() {
    }

    /**
     * @return the controller that the component or its nearest ancestor holds, or null
     */
    public static InteractionController getInteractionController(Component component) {
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof JComponent jc && jc.getClientProperty(InteractionController.class) instanceof InteractionController ic) {
                return ic;
            }
        }
        return null;
    }
}
