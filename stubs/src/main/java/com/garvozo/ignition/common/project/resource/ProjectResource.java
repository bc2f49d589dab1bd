// Stand-in for the client platform's project resource: its id and the bytes of its file.
package com.garvozo.ignition.common.project.resource;

public class ProjectResource {
    private final ProjectResourceId resourceId;
    private final byte[] data;

    public ProjectResource(ProjectResourceId resourceId, byte[] data) {
        this.resourceId = resourceId;
        this.data = data;
    }

    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    public byte[] getData() {
        return data;
    }
}
