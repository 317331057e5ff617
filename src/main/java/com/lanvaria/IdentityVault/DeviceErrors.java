package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceErrors {
  /**
   * The JSON form of an error, {"code", "message"}, as it travels in "errorJson".
   */
  public static JSONObject toJSON(DeviceError error) {
    JSONObject object = new JSONObject();
    try {
      object.put("code", error.getErrorCode());
      object.put("message", error.getMessage());
    } catch (JSONException e) {
      // put only fails for a null key or a non-finite number, neither of which occurs here
    }
    return object;
  }
}
