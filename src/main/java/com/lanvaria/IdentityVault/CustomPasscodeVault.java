/*
 * A VaultBase variant whose passcode is supplied by the client: it reports the type
 * "CustomPasscode" with strength "None", takes its allowed invalid unlock attempts from config,
 * and refuses to unlock a locked vault until customPasscode is set.
 */
package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

/**
 * CustomPasscodeVault is a basic passcode entry scheme in which the client
 * handles configuring and storing the passcode
 */
public class CustomPasscodeVault extends VaultBase {

  public CustomPasscodeVault(IdentityVaultConfig config, AppCompatActivity activity) {
    super(config, activity);
    this.allowedInvalidUnlockAttempts = config.customPasscodeInvalidUnlockAttempts;
  }

  @Override
  protected String getVaultType() {
    return "CustomPasscode";
  }

  @Override
  protected String getVaultStrength() {
    return "None";
  }

  @Override
  public void unlock(boolean createIfMissing) throws VaultError {
    if(this.isLocked()) {
      boolean found = this.doesVaultExist();

      // A vault that is missing with createIfMissing false passes to super.unlock; the error's
      // flag is true when the vault would be newly created.
      if ((found || createIfMissing) && this.customPasscode == null) {
        throw new MissingPasscodeError(!found);
      }
    }

    super.unlock(createIfMissing);
  }
}
