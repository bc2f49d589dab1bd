// Stand-in for the client platform's mouse adapter: tells of a popup trigger, whichever button event it is.
package com.garvozo.ignition.client.util.gui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class CommonMouseAdapter extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
        popupIfTrigger(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        popupIfTrigger(e);
    }

    private void popupIfTrigger(MouseEvent e) {
        if (e.isPopupTrigger()) {
            onPopupTrigger(e, e.getPoint(), e.getModifiersEx());
        }
    }

    protected abstract void onPopupTrigger(MouseEvent event, Point point, int modifiers);
}
