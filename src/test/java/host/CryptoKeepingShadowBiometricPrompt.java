/*
 * Stores the CryptoObject, executor and callback of the latest authenticate call in static fields,
 * after the stock shadow has recorded the session. succeedWithCrypto later completes that session
 * with the saved CryptoObject, so it needs an earlier authenticate call in the same process.
 */
package host;

import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.Build;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's ShadowBiometricPrompt always reports success with a null CryptoObject; this one remembers the
 * CryptoObject passed to authenticate() and hands it back, as a device does. Use with
 * {@code @Config(shadows = CryptoKeepingShadowBiometricPrompt.class)}.
 */
@Implements(className = "android.hardware.biometrics.BiometricPrompt", minSdk = Build.VERSION_CODES.P, isInAndroidSdk = false)
public class CryptoKeepingShadowBiometricPrompt extends ShadowBiometricPrompt {
  private static CryptoObject crypto;
  private static Executor executor;
  private static AuthenticationCallback callback;

  /**
   * Order AFTER runs this override after the framework's own authenticate.
   */
  @Filter(order = Filter.Order.AFTER)
  @Override
  protected void authenticate(CryptoObject c, CancellationSignal cancel, Executor ex, AuthenticationCallback cb) {
    // Calling super keeps the stock shadow's session bookkeeping, which tests also use.
    super.authenticate(c, cancel, ex, cb);
    crypto = c;
    executor = ex;
    callback = cb;
  }

  public static void succeedWithCrypto() {
    // AuthenticationResult's constructor is not public, so reflection builds the result from the
    // saved CryptoObject and result type 2.
    AuthenticationResult result = ReflectionHelpers.callConstructor(AuthenticationResult.class,
        ClassParameter.from(CryptoObject.class, crypto),
        ClassParameter.from(int.class, 2 /* AUTHENTICATION_RESULT_TYPE_BIOMETRIC */));
    // reset() clears the stock shadow's session state before the callback is queued.
    reset();
    // The callback goes through the caller's executor; with a main-thread executor, the looper
    // must be idled afterwards.
    executor.execute(() -> callback.onAuthenticationSucceeded(result));
  }
}
