// Stand-in for the client platform's client context: one project read from a folder, and no licence granted.
package com.garvozo.ignition.client.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.script.ScriptManager;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

public class ClientContext {
    private final Project project;
    private final ScriptManager scriptManager = new ScriptManager();

    /**
     * @param projectFolder the folder holding the project's resources; it is read again every second
     */
    public ClientContext(Path projectFolder) {
        project = new Project(projectFolder);
        new Timer(1000, e -> project.refresh()).start();
    }

    public Project getProject() {
        return project;
    }

    public String getProjectName() {
        return project.getName();
    }

    /**
     * This host grants no licence.
     */
    public LicenseState getLicenseState(String moduleId) {
        return null;
    }

    public Object deserialize(byte[] data, Logger log) {
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(data), null,
            e -> log.log(Level.WARNING, "Could not read resource", e), getClass().getClassLoader())) {
            return decoder.readObject();
        }
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }
}
