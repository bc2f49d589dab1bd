package com.garvozo.reporting.common.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The data a report is generated from, and the errors met while gathering it.
 */
public class ReportExecutionData implements Serializable {
    /**
     * The map and list are kept as given. Serializing needs their contents to be serializable too.
     */
    private final Map<String, Object> data;
    private final List<String> errors;
    /**
     * False until setAuditable is called.
     */
    private boolean auditable;

    public ReportExecutionData(Map<String, Object> data, List<String> errors) {
        this.data = data;
        this.errors = errors;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setAuditable(boolean auditable) {
        this.auditable = auditable;
    }
}
