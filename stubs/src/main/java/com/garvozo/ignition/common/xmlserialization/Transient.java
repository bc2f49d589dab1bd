// Stand-in for the client platform's marker of a property that is not saved with the component.
package com.garvozo.ignition.common.xmlserialization;

public @interface Transient {
}
