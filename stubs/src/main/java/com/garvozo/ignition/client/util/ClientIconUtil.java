// Stand-in for the client platform's icons: the art is not part of this code, so each is a blank placeholder.
package com.garvozo.ignition.client.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public final class ClientIconUtil {
    private ClientIconUtil() {
    }

    /**
     * @return a blank 16x16 icon with a grey outline, whatever the path
     */
    public static ImageIcon getRootIcon(String path) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, 15, 15);
        g.dispose();
        return new ImageIcon(image);
    }
}
