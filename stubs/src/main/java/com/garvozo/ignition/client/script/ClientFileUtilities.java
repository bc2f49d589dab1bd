// Stand-in for the client platform's file helpers for scripts.
package com.garvozo.ignition.client.script;

import java.io.File;
import java.io.IOException;

public final class ClientFileUtilities {
    private ClientFileUtilities() {
    }

    @FunctionalInterface
    public interface FileWritingTask {
        void writeToFile(File file) throws IOException;
    }
}
