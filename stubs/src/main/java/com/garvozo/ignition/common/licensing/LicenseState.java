// Stand-in for the client platform's licence state of a module.
package com.garvozo.ignition.common.licensing;

public class LicenseState {
    private final LicenseMode licenseMode;
    private final boolean trialExpired;

    public LicenseState(LicenseMode licenseMode, boolean trialExpired) {
        this.licenseMode = licenseMode;
        this.trialExpired = trialExpired;
    }

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }
}
