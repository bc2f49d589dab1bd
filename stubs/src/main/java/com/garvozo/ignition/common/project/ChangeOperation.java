// Stand-in for the client platform's project change operations: a resource created, modified or deleted.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

public abstract class ChangeOperation {
    private final ProjectResource resource;

    ChangeOperation(ProjectResource resource) {
        this.resource = resource;
    }

    public static ProjectResource getResourceFromChange(ChangeOperation operation) {
        return operation.resource;
    }

    public static ProjectResourceId getResourceIdFromChange(ChangeOperation operation) {
        return operation.resource.getResourceId();
    }

    public static class CreateResourceOperation extends ChangeOperation {
        public CreateResourceOperation(ProjectResource resource) {
            super(resource);
        }
    }

    public static class ModifyResourceOperation extends ChangeOperation {
        public ModifyResourceOperation(ProjectResource resource) {
            super(resource);
        }
    }

    public static class DeleteResourceOperation extends ChangeOperation {
        public DeleteResourceOperation(ProjectResource resource) {
            super(resource);
        }
    }
}
