// Stand-in for the client platform's marker of a property that a component takes away.
package com.garvozo.vision.api.client.components.model;

public @interface PropRemoved {
    String value();
}
