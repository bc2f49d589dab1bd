package com.garvozo.reporting.common.api;

import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;

import java.util.Map;

/**
 * The reporting module's calls to its gateway side.
 */
public interface ReportRpc {
    /**
     * Gathers a report's data: its parameters' values and each datasource's rows.
     *
     * @param parameters   values given for the report's parameters, or null for none
     * @param extraConfigs each datasource's named query text under the datasource's key
     */
    ReportExecutionData getReportData(String projectName, String reportPath, ReportDataConfiguration config,
                                      Map<String, Object> parameters, Map<String, Object> extraConfigs,
                                      boolean auditable);
}
