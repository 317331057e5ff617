/*
 * Reads vault settings from a JSON object into public fields, requiring key, type and
 * deviceSecurityType and defaulting the rest, and writes them back to JSON through toJSONObject.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityVaultConfig {
    public String key;
    public String type;
    public String deviceSecurityType;
    public Integer lockAfterBackgrounded;
    public Integer customPasscodeInvalidUnlockAttempts;
    public Boolean shouldClearVaultAfterTooManyFailedAttempts;
    public Boolean unlockVaultOnLoad;
    public String androidBiometricsNegativeButtonText;
    public String androidBiometricsPreferStrongVaultOrSystemPasscode;
    public String androidBiometricsPromptDescription;
    public String androidBiometricsPromptSubtitle;
    public String androidBiometricsPromptTitle;
    public Integer logLevel;

    public IdentityVaultConfig(JSONObject config) throws JSONException {
        // getString throws JSONException when any of these three required properties is missing.
        this.key = config.getString("key");
        this.type = config.getString("type");
        this.deviceSecurityType = config.getString("deviceSecurityType");
        // -1 stands for absent, and any negative value becomes null: 30 and 0 are kept, while -5
        // or a missing value leaves null.
        int lockAfterBackgrounded = config.optInt("lockAfterBackgrounded", -1);
        if (lockAfterBackgrounded >= 0) {
            this.lockAfterBackgrounded = lockAfterBackgrounded;
        } else {
            this.lockAfterBackgrounded = null;
        }

        // Absent options fall back to 5 unlock attempts, no clearing, no unlock on load, "Cancel"
        // for the negative button, the "StrongVault" preference, a default title and log level 1.
        this.customPasscodeInvalidUnlockAttempts = config.optInt("customPasscodeInvalidUnlockAttempts", 5);
        this.shouldClearVaultAfterTooManyFailedAttempts = config.optBoolean("shouldClearVaultAfterTooManyFailedAttempts", false);
        this.unlockVaultOnLoad = config.optBoolean("unlockVaultOnLoad", false);
        this.androidBiometricsNegativeButtonText = config.optString("androidBiometricsNegativeButtonText", "Cancel");
        this.androidBiometricsPreferStrongVaultOrSystemPasscode = config.optString("androidBiometricsPreferStrongVaultOrSystemPasscode", "StrongVault");
        // optString without a fallback returns an empty string, not null, when the property is
        // missing.
        this.androidBiometricsPromptDescription = config.optString("androidBiometricsPromptDescription");
        this.androidBiometricsPromptSubtitle = config.optString("androidBiometricsPromptSubtitle");
        this.androidBiometricsPromptTitle = config.optString("androidBiometricsPromptTitle", "Please Authenticate");
        this.logLevel = config.optInt("logLevel", 1);
    }

    public JSONObject toJSONObject() throws VaultError {
        try {
            JSONObject obj = new JSONObject();
            obj.put("key", key);
            obj.put("type", type);
            obj.put("deviceSecurityType", deviceSecurityType);
            // putOpt skips null values, so a null lockAfterBackgrounded is left out; logLevel is
            // not written at all.
            obj.putOpt("lockAfterBackgrounded", lockAfterBackgrounded);
            obj.putOpt("customPasscodeInvalidUnlockAttempts", customPasscodeInvalidUnlockAttempts);
            obj.putOpt("shouldClearVaultAfterTooManyFailedAttempts", shouldClearVaultAfterTooManyFailedAttempts);
            obj.putOpt("unlockVaultOnLoad", unlockVaultOnLoad);
            obj.putOpt("androidBiometricsNegativeButtonText", androidBiometricsNegativeButtonText);
            obj.putOpt("androidBiometricsPreferStrongVaultOrSystemPasscode", androidBiometricsPreferStrongVaultOrSystemPasscode);
            obj.putOpt("androidBiometricsPromptDescription", androidBiometricsPromptDescription);
            obj.putOpt("androidBiometricsPromptSubtitle", androidBiometricsPromptSubtitle);
            obj.putOpt("androidBiometricsPromptTitle", androidBiometricsPromptTitle);
            return obj;
        } catch (JSONException e) {
            // The JSONException is wrapped so callers handle only VaultError.
            throw new VaultError("IdentityVaultConfig.toJSONObject, " + e);
        }
    }
}
