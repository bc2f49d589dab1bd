package com.garvozo.reporting.common.api;

import com.garvozo.ignition.common.script.ScriptManager;

/**
 * What a report being generated may reach, kept for the generating thread.
 */
public class ReportRenderContext {
    /**
     * Each thread sees only the context set on it; a context set on one thread is absent on
     * others.
     */
    private static final ThreadLocal<ReportRenderContext> CURRENT = new ThreadLocal<>();

    private final ScriptManager scriptManager;

    public ReportRenderContext(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    public static void set(ReportRenderContext context) {
        CURRENT.set(context);
    }
}
