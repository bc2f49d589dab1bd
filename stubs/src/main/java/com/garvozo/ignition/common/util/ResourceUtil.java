// Stand-in for the client platform's resource helpers.
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.project.resource.ProjectResource;

public final class ResourceUtil {
    private ResourceUtil() {
    }

    /**
     * @return the resource's path within its type, such as "Sales/Summary"
     */
    public static String subPath(ProjectResource resource) {
        return resource.getResourceId().path();
    }
}
