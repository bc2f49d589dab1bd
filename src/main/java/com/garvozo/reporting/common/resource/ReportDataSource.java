package com.garvozo.reporting.common.resource;

/**
 * A report datasource: the key its rows are kept under, and the path of the named query that gives them.
 */
public class ReportDataSource {
    /**
     * Names this datasource's entry in the extra configs map; two datasources with one key share
     * that entry.
     */
    private String key;
    private String queryPath;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getQueryPath() {
        return queryPath;
    }

    public void setQueryPath(String queryPath) {
        this.queryPath = queryPath;
    }
}
