// Stand-in for the client platform's RPC to a module's gateway side: the implementation that ServiceLoader finds.
package com.garvozo.ignition.client.gateway_interface;

import java.util.ServiceLoader;

public final class ModuleRPCFactory {
    private ModuleRPCFactory() {
    }

    public static <T> T create(String moduleId, Class<T> type) {
        return ServiceLoader.load(type).findFirst().orElseThrow();
    }
}
