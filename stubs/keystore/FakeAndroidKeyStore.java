// Stand-in for the device keystore: an in-memory JCA provider registered under the name
// "AndroidKeyStore", which does not exist off a device (Robolectric has none). AES keys generated
// from a KeyGenParameterSpec or imported with setEntry are kept by alias; user-authentication
// flags are ignored. A key generated with StrongBox asked for is reported inside secure hardware.
// The host side (tests, the example) installs it, as Android would.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys come back as plain SecretKeySpec objects whose getEncoded gives the raw key bytes, whereas
 * Android Keystore keys give null there; listing aliases, size, certificates and storing are not
 * supported and throw.
 */
public final class FakeAndroidKeyStore extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
  /** Aliases of the keys generated with StrongBox asked for. */
  static final Set<String> STRONGBOX = ConcurrentHashMap.newKeySet();

  public FakeAndroidKeyStore() {
    super("AndroidKeyStore", 1.0, "in-memory stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", KeyStoreImpl.class.getName());
    put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    put("SecretKeyFactory.AES", AesKeyFactory.class.getName());
  }

  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new FakeAndroidKeyStore());
    KEYS.clear();
    STRONGBOX.clear();
  }

  public static final class KeyStoreImpl extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
    @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) { KEYS.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey()); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); STRONGBOX.remove(alias); }
    @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  public static final class AesKeyGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES);
      KEYS.put(spec.getKeystoreAlias(), key);
      if (spec.isStrongBoxBacked()) STRONGBOX.add(spec.getKeystoreAlias());
      else STRONGBOX.remove(spec.getKeystoreAlias());
      return key;
    }
  }

  public static final class AesKeyFactory extends SecretKeyFactorySpi {
    @Override protected SecretKey engineGenerateSecret(KeySpec keySpec) { throw new UnsupportedOperationException(); }
    @Override protected SecretKey engineTranslateKey(SecretKey key) { throw new UnsupportedOperationException(); }
    @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) {
      String alias = null;
      for (Map.Entry<String, SecretKey> e : KEYS.entrySet()) if (e.getValue() == key) alias = e.getKey();
      // the @hide constructor is visible because android-all is the compile classpath
      boolean strongBox = alias != null && STRONGBOX.contains(alias);
      // Every key is reported with generated origin, encrypt and decrypt purposes and no block
      // modes or paddings, whatever its spec was and even when it came in through setEntry, while
      // the device keystore reports an imported key as imported.
      return new KeyInfo(alias, strongBox, KeyProperties.ORIGIN_GENERATED, key.getEncoded().length * 8, null, null, null,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT, new String[0], new String[0], new String[0],
          new String[0], false, 0, 0, false, false, false, false, false, false,
          strongBox ? KeyProperties.SECURITY_LEVEL_STRONGBOX : KeyProperties.SECURITY_LEVEL_SOFTWARE, -1);
    }
  }
}
