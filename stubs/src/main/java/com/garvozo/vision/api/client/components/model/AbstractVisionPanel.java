// Stand-in for the client platform's base of Vision components: its context, start, stop and dynamic properties.
package com.garvozo.vision.api.client.components.model;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.ignition.client.model.ClientContext;

import java.awt.LayoutManager;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;

public abstract class AbstractVisionPanel extends JPanel {
    protected ClientContext context;

    protected AbstractVisionPanel(LayoutManager layout) {
        super(layout);
    }

    public void startupComponent(ClientContext context) {
        this.context = context;
        onStartup();
    }

    public void shutdownComponent() {
        onShutdown();
    }

    public abstract void onStartup();

    public abstract void onShutdown();

    public abstract DynamicPropertyDescriptor[] getProperties();

    public abstract TreeMap<String, DynamicPropertyDescriptor> getDynamicProps();

    public abstract void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map);

    /**
     * Fires a change of the named property.
     */
    public void setPropertyValue(String name, Object value) {
        firePropertyChange(name, getPropertyValue(name), value);
    }

    public abstract void bulkSetValues(Map<String, Object> map);

    public abstract Object getPropertyValue(String name);

    public abstract boolean isPropertyDefined(String name);

    public void localeChanged(Locale newLocale) {
        setLocale(newLocale);
    }
}
