// Stand-in for the client platform's file saving: a JFileChooser, or the suggested name itself when headless.
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class FPMIFileUtilities {
    private FPMIFileUtilities() {
    }

    /**
     * Asks where to save, then writes the file with the task.
     *
     * @return the file's path, or null when cancelled or not written
     */
    public static String saveToFile(Component parent, String name, String extension, String description,
                                    ClientFileUtilities.FileWritingTask task) {
        File file = new File(name);
        if (!GraphicsEnvironment.isHeadless()) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
            chooser.setSelectedFile(file);
            if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            file = chooser.getSelectedFile();
        }
        try {
            task.writeToFile(file);
            return file.getPath();
        } catch (IOException e) {
            ErrorUtil.showError("Could not save " + file, e);
            return null;
        }
    }
}
