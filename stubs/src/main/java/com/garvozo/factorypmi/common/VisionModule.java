// Stand-in for the client platform's Vision module: hands out its loggers.
package com.garvozo.factorypmi.common;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.logging.Logger;

public final class VisionModule {
    private VisionModule() {
    }

    public static LoggerEx getLogger(String name) {
        return new LoggerEx(Logger.getLogger(name));
    }
}
