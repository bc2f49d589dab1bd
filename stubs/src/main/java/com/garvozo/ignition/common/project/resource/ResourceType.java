// Stand-in for the client platform's resource type: a module's kind of project resource.
package com.garvozo.ignition.common.project.resource;

public record ResourceType(String moduleId, String typeId) {
}
