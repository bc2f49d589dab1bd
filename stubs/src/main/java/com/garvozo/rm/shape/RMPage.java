// Stand-in for the rm report engine's page: a letter-size page of text lines, drawn alike for view, print and PNG.
package com.garvozo.rm.shape;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

public class RMPage {
    public static final int WIDTH = 612;
    public static final int HEIGHT = 792;

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Draws the page at the origin: a line under another, each tab-separated cell in its own column.
     */
    public void draw(Graphics2D g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        String[] lines = text.split("\n");
        for (int line = 0; line < lines.length; line++) {
            String[] cells = lines[line].split("\t");
            for (int cell = 0; cell < cells.length; cell++) {
                g.drawString(cells[cell], 36 + cell * 120, 48 + line * 16);
            }
        }
    }
}
