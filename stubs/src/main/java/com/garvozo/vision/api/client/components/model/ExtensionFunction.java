// Stand-in for the client platform's extension functions: the host's script functions, here a Java body.
package com.garvozo.vision.api.client.components.model;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Map;

@FunctionalInterface
public interface ExtensionFunction {
    Object call(ExtensibleComponent component, Object... args) throws Exception;

    static boolean isDefined(ExtensibleComponent component, String name) {
        Map<String, ExtensionFunction> functions = component.getExtensionFunctions();
        return functions != null && functions.get(name) != null;
    }

    /**
     * Calls the component's function of that name with the component and the arguments.
     *
     * @return what it returns, or the default when it fails
     */
    static <T> T invoke(ExtensibleComponent component, LoggerEx log, String name, Class<T> returnType,
                        T defaultValue, Object... args) {
        try {
            return returnType.cast(component.getExtensionFunctions().get(name).call(component, args));
        } catch (Exception e) {
            log.warn("Extension function " + name + " failed", e);
            return defaultValue;
        }
    }
}
