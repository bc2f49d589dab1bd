/*
 * Keeps a report's parameter and datasource lists, empty until replaced whole, and lists the
 * parameters' names.
 */
package com.garvozo.reporting.common.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * A report's parameters and datasources.
 */
public class ReportDataConfiguration {
    private List<ReportParameter> parameters = new ArrayList<>();
    private List<ReportDataSource> datasources = new ArrayList<>();

    public List<ReportParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<ReportParameter> parameters) {
        this.parameters = parameters;
    }

    public List<ReportDataSource> getDatasources() {
        return datasources;
    }

    public void setDatasources(List<ReportDataSource> datasources) {
        this.datasources = datasources;
    }

    /**
     * Names keep list order and duplicates, in a list that can't be modified; after
     * setParameters(null) this throws NullPointerException.
     */
    public List<String> getParameterNames() {
        return parameters.stream().map(ReportParameter::getName).toList();
    }
}
