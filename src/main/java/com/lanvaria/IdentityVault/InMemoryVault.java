/*
 * Keeps vault values only in a HashMap on the object: it always reports that the vault exists,
 * unlocking does nothing, and locking wipes the map and then calls onLockCallback.
 */
package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

public class InMemoryVault extends VaultBase {
    public InMemoryVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
        this.data = new HashMap<>();
    }

    protected String getVaultType() {
        return "InMemory";
    }

    protected String getVaultStrength() {
        return "None";
    }

    public void clear() throws VaultError {
        this.data = new HashMap<>();
        this.customPasscode = null;
    }

    public HashMap<String, String> exportVault() throws VaultError {
        // Returns the live map, so changes the caller makes show up in the vault.
        return this.data;
    }

    public void lock(boolean isUserInitiated) {
        try {
            // A VaultError from clear is swallowed, and the callback is then skipped too.
            clear();
            if (this.onLockCallback != null) {
                this.onLockCallback.apply(isUserInitiated);
            }
        }
        catch (VaultError error) {
            // errors while clearing are ignored
        }
    }

    public void unlock() throws VaultError  {
    }

    public void unlock(boolean createIfMissing) throws VaultError  {
    }
    public void importVault(HashMap<String, String> data) throws VaultError {
        // The caller's map is kept as is, so later changes from either side are shared; a null map
        // makes isEmpty report true.
        this.data = data;
    }

    public void setValue(String key, String value) throws VaultError{
        this.data.put(key, value);
    }
    public void removeValue(String key) throws VaultError{
        this.data.remove(key);
    }

    public boolean isEmpty() {
        if (this.data == null) {
            return true;
        }
        return this.data.isEmpty();
    }
    public boolean doesVaultExist() {
        return true;
    }
}
