// Stand-in for the client platform's list of a component's removed and renamed properties.
package com.garvozo.vision.api.client.components.model;

public @interface PropertyAmendments {
    PropRemoved[] removals();

    String[] renames();
}
