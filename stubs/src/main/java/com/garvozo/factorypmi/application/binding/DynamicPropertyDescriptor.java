// Stand-in for the client platform's dynamic property of a component: name, type, value and attributes.
package com.garvozo.factorypmi.application.binding;

import java.beans.FeatureDescriptor;

public class DynamicPropertyDescriptor extends FeatureDescriptor {
    private final Class<?> propertyType;
    private Object value;

    public DynamicPropertyDescriptor(String name, String category, Class<?> propertyType, Object value) {
        setName(name);
        setValue("prop.category", category);
        this.propertyType = propertyType;
        this.value = value;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
