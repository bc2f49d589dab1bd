// Stand-in for the client platform's listener to a project's resource changes.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.util.List;

import javax.annotation.Nonnull;

public interface ProjectResourceListener {
    void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources);

    void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources);

    void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> resources);

    @Nonnull
    ResourceFilter getResourceFilter();
}
