package com.garvozo.reporting;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows a content panel with a list of errors above it, one a line. The error area is hidden when there are none.
 */
public class ErrorableContentPanel extends JPanel {
    private final JTextArea errorArea = new JTextArea();
    private JPanel content;

    public ErrorableContentPanel(JPanel content) {
        super(new BorderLayout());
        errorArea.setEditable(false);
        add(errorArea, BorderLayout.NORTH);
        // Goes through loadAndShowErrors so the error area starts hidden; content is still null
        // here, so nothing is removed.
        loadAndShowErrors(content, List.of());
    }

    public void updateAndShowErrors(List<String> errors) {
        errorArea.setText(String.join("\n", errors));
        errorArea.setVisible(!errors.isEmpty());
        // Revalidate so the layout takes in the error area's new visibility and any swapped
        // content.
        revalidate();
        repaint();
    }

    /**
     * Puts the content in place of the previous one, then shows the errors.
     */
    public void loadAndShowErrors(JPanel content, List<String> errors) {
        if (this.content != null) {
            remove(this.content);
        }
        this.content = content;
        add(content, BorderLayout.CENTER);
        updateAndShowErrors(errors);
    }
}
