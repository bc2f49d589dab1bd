/*
 * Pairs a report's data configuration with its template, both null until set; RESOURCE_TYPE names
 * the kind of project resource a report is.
 */
package com.garvozo.reporting.common.resource;

import com.garvozo.ignition.common.project.resource.ResourceType;

/**
 * A report as the project holds it: its data configuration and its template.
 */
public class ReportResource {
    /**
     * Its two parts match the first two folders of report files in the test project, as in the
     * test's SUMMARY path.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.reporting", "reports");

    private ReportDataConfiguration dataConfig;
    private ReportTemplate template;

    public ReportDataConfiguration getDataConfig() {
        return dataConfig;
    }

    public void setDataConfig(ReportDataConfiguration dataConfig) {
        this.dataConfig = dataConfig;
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }
}
