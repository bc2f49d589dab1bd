// Stand-in for the client platform's component that carries extension functions.
package com.garvozo.vision.api.client.components.model;

import java.util.Map;

public interface ExtensibleComponent {
    Map<String, ExtensionFunction> getExtensionFunctions();
}
