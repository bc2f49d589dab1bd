// Stand-in for the client platform's binding controller: the property adapters bound to components.
package com.garvozo.factorypmi.application.binding;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InteractionController {
    private final Map<List<Object>, Object> adapters = new HashMap<>();

    public Object getPropertyAdapter(Component component, String property) {
        return adapters.get(List.of(component, property));
    }

    public void setPropertyAdapter(Component component, String property, Object adapter) {
        adapters.put(List.of(component, property), adapter);
    }

    public void removePropertyAdapter(Component component, String property) {
        adapters.remove(List.of(component, property));
    }
}
