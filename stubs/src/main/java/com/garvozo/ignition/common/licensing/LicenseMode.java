// Stand-in for the client platform's licence modes.
package com.garvozo.ignition.common.licensing;

public enum LicenseMode {
    Trial,
    Activated
}
