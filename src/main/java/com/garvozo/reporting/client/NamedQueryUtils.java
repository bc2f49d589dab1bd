package com.garvozo.reporting.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.reporting.common.resource.ReportDataSource;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NamedQueryUtils {
    public static final ResourceType NAMED_QUERY_TYPE = new ResourceType("platform", "named-query");

    private NamedQueryUtils() {
    }

    /**
     * Looks up the named query of each datasource in the client's project.
     *
     * @return each found query's text under its datasource's key; a datasource whose query is missing gets no entry
     */
    public static Map<String, Object> getExtraConfigs(ClientContext context, List<ReportDataSource> datasources) {
        // An empty datasource list gives an empty map. Datasources sharing a key keep only the
        // last query found.
        Map<String, Object> configs = new HashMap<>();
        for (ReportDataSource datasource : datasources) {
            // The query path is looked up in the client's own project, under the named-query type.
            ProjectResourceId id = new ProjectResourceId(context.getProjectName(), NAMED_QUERY_TYPE, datasource.getQueryPath());
            context.getProject().getResource(id)
                .ifPresent(r -> configs.put(datasource.getKey(), new String(r.getData(), StandardCharsets.UTF_8)));
        }
        return configs;
    }
}
