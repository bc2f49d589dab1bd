package com.garvozo.reporting.common.resource;

import com.garvozo.rm.shape.RMDocument;

/**
 * A report's layout: the document that is filled with the data.
 */
public class ReportTemplate {
    /**
     * The RMDocument itself, null until set; this class only wraps it.
     */
    private RMDocument template;

    public RMDocument getTemplate() {
        return template;
    }

    public void setTemplate(RMDocument template) {
        this.template = template;
    }
}
