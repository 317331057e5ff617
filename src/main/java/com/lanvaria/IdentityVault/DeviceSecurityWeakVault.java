/*
 * Gates the vault behind a flag that only setAuthed sets: unlocking a locked vault that exists or
 * is to be created throws MissingBiometricsError until then, and lock resets the flag. The
 * invalidated flag blocks unlocking and storing with MismatchedDeviceSecurityVault.
 */
package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

public class DeviceSecurityWeakVault extends VaultBase {
    private boolean authed = false;

    protected boolean invalidated = false;

    // Constructor
    public DeviceSecurityWeakVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    public void setIsInvalidated(boolean invalidated) {
        this.invalidated = invalidated;
    }

    protected String getVaultType() {
        return "DeviceSecurity";
    }

    protected String getVaultStrength() {
        return "Weak";
    }

    public void clear() throws VaultError {
        super.clear();
        authed = false;
        invalidated = false;
    }

    public void lock(boolean isUserInitiated) {
        // Only an unlocked vault is locked, so repeated calls do not rerun the base lock.
        if (!this.isLocked()) {
            this.authed = false;
            super.lock(isUserInitiated);
        }
    }

    protected void storeData() throws VaultError {
        if (invalidated) {
            throw new MismatchedDeviceSecurityVault(config);
        }

        super.storeData();
    }

    /**
     * Checks run in order: an already unlocked vault, or an absent one without createIfMissing,
     * returns quietly; then invalidation and then missing authentication throw.
     */
    public void unlock(boolean createIfMissing) throws VaultError {
        if (!this.isLocked()) {
            return;
        }

        if (!doesVaultExist() && !createIfMissing) {
            return;
        }

        if (this.invalidated) {
            throw new MismatchedDeviceSecurityVault(config);
        }

        if (!this.authed) {
            throw new MissingBiometricsError();
        }
        super.unlock(createIfMissing);
    }

    public void setAuthed() {
        this.authed = true;
    }

    public boolean isAuthed() {
        return this.authed;
    }

}
