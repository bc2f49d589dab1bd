package com.garvozo.reporting.common.resource;

/**
 * A report parameter: its name, type and the value used when none is given.
 */
public class ReportParameter {
    private String name;
    private Class<?> type;
    /**
     * Null until set, and held as a plain Object alongside type.
     */
    private Object defaultValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
