// Stand-in for the client platform's loading label; its animation is a blank placeholder.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.util.ClientIconUtil;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LoadingLabel extends JLabel {
    public static final Icon LOADING_GIF = ClientIconUtil.getRootIcon("loading.gif");

    public void setFillBackground(boolean fill) {
        setOpaque(fill);
    }
}
