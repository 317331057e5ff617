package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

public class VaultErrors {
  /**
   * The JSON form of an error, {"code", "message"}, as it travels in "errorJson".
   */
  public static JSONObject toJSON(VaultError error) {
    // The code alone does not name the error, because vault and device codes overlap: 4 is a vault
    // lockout but missing device security.
    return toJSON(error.getErrorCode(), error.getMessage());
  }

  /**
   * Shared with DeviceErrors, whose errors travel in the same form.
   */
  static JSONObject toJSON(int code, String message) {
    JSONObject object = new JSONObject();
    try {
      object.put("code", code);
      object.put("message", message);
    } catch (JSONException e) {
      // put only fails for a null key or a non-finite number, neither of which occurs here
    }
    return object;
  }
}
