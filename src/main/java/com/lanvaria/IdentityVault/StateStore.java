package com.lanvaria.IdentityVault;

import java.util.HashMap;

/**
 * Process-wide state shared by the prompt activities and the vaults.
 */
public class StateStore {
  /**
   * A vault waiting for the prompt to authorise it; null unless a caller sets it.
   */
  public static VaultBase pendingVault = null;

  /**
   * Per vault key (or "<non-vault>"): whether a biometric prompt was started for it.
   */
  public static HashMap<String, Boolean> isBioAuth = new HashMap<>();
}
