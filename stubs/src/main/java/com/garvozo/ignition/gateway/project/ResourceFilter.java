// Stand-in for the platform's resource filter: the resource types whose changes a listener hears of.
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.resource.ResourceType;

import java.util.HashSet;
import java.util.Set;

public class ResourceFilter {
    private final Set<ResourceType> types;

    private ResourceFilter(Set<ResourceType> types) {
        this.types = types;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean allows(ResourceType type) {
        return types.contains(type);
    }

    public static class Builder {
        private final Set<ResourceType> types = new HashSet<>();

        public Builder addResourceType(ResourceType type) {
            types.add(type);
            return this;
        }

        /**
         * The stand-in client has a single scope, so the scope filters nothing.
         */
        public Builder setApplicationScope(int scope) {
            return this;
        }

        public ResourceFilter build() {
            return new ResourceFilter(Set.copyOf(types));
        }
    }
}
