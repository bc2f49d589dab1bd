// Stand-in for the client platform's project resource id: project, resource type and path.
package com.garvozo.ignition.common.project.resource;

public record ProjectResourceId(String projectName, ResourceType type, String path) {
}
