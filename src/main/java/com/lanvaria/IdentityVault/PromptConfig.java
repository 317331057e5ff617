package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Texts of a biometric prompt not tied to a vault. The title is required: a config without it
 * throws JSONException; the other fields take the defaults IdentityVaultConfig gives them.
 */
public class PromptConfig {
  public String androidBiometricsPromptTitle;
  public String androidBiometricsPromptSubtitle;
  public String androidBiometricsPromptDescription;
  public String androidBiometricsNegativeButtonText;

  public PromptConfig(JSONObject config) throws JSONException {
    this.androidBiometricsPromptTitle = config.getString("androidBiometricsPromptTitle");
    // optString gives "" for a missing key, so subtitle and description are empty rather than
    // null; only the button text has its own default.
    this.androidBiometricsPromptSubtitle = config.optString("androidBiometricsPromptSubtitle");
    this.androidBiometricsPromptDescription = config.optString("androidBiometricsPromptDescription");
    this.androidBiometricsNegativeButtonText = config.optString("androidBiometricsNegativeButtonText", "Cancel");
  }
}
