/*
 * Manages one RSA key pair held in the Android keystore under a fixed alias, and uses it to wrap
 * AES secret keys into Base64 strings and unwrap them again. The expected order is hasKeyPair,
 * then createKeyPair when no pair exists, then loadKeyPair, which fills the cipher and keyPair
 * fields that wrapKey and unwrapKey need. Failures are logged to Crashlytics and returned as false
 * or null, except in unwrapKey, which throws.
 */
package unnamed;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.security.exception.KeyUnwrapFailedException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public class KeyStoreManager
{

  private final Logger logger = new AndroidLogger();
  private final String tag    = this.getClass().getSimpleName();

  public boolean hasKeyPair()
  {
    boolean hasKeyPair = false;
    try
    {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      // load(null) initialises the keystore instance, and it must run before any alias lookup.
      keyStore.load(null);

      if (keyStore.containsAlias("CeerusKeyPair"))
      {
        hasKeyPair = true;
      }
    }
    catch (Exception e)
    {
      if (e != null)
      {
        Crashlytics.logException(e);
      }
    }
    return hasKeyPair;
  }

  public boolean loadKeyPair()
  {
    boolean didLoad = false;
    try
    {
      cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // A missing alias makes getEntry return null, so the next line throws NullPointerException,
      // which is caught and gives false.
      KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry
          ("CeerusKeyPair", null);
      // The public key comes from the entry's certificate, because the entry itself holds only the
      // private key.
      keyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry
          .getPrivateKey());
      didLoad = true;
    }
    catch (Exception e)
    {
      if (e != null)
      {
        Crashlytics.logException(e);
      }
    }
    return didLoad;
  }

  /**
   * Generates the pair inside the keystore under the fixed alias but does not load it. loadKeyPair
   * must run afterwards before any wrapping.
   */
  public boolean createKeyPair(Context context)
  {
    boolean didGenerate = false;
    Calendar startDate = new GregorianCalendar();
    Calendar endDate = new GregorianCalendar();
    // The self-signed certificate is valid from now for 100 years.
    endDate.add(Calendar.YEAR, 100);
    KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
        .setAlias("CeerusKeyPair")
        .setSubject(new X500Principal("CN=ExampleKeyPair"))
        .setSerialNumber(BigInteger.ONE)
        .setStartDate(startDate.getTime())
        .setEndDate(endDate.getTime())
        .build();

    try
    {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      generator.initialize(keyPairGeneratorSpec);
      generator.generateKeyPair();
      didGenerate = true;
    }
    catch (Exception e)
    {
      if (e != null)
      {
        Crashlytics.logException(e);
      }
    }
    return didGenerate;
  }

  /**
   * Both fields are null until a successful load fills them, and reset sets them back to null.
   * wrapKey and unwrapKey do nothing while either one is null.
   */
  private Cipher  cipher  = null;
  private KeyPair keyPair = null;

  public String wrapKey(SecretKey key)
  {
    String wrapped = null;
    if (keyPair != null && cipher != null)
    {
      try
      {
        // The cipher is initialised again on every call, so one instance can switch between wrap
        // mode and unwrap mode.
        cipher.init(Cipher.WRAP_MODE, keyPair.getPublic());
        byte[] wrappedKey = cipher.wrap(key);
        // NO_WRAP keeps the Base64 output on one line, which matches the flag unwrapKey decodes
        // with.
        wrapped = Base64.encodeToString(wrappedKey, Base64.NO_WRAP);
      }
      catch (Exception e)
      {
        if (e != null)
        {
          Crashlytics.logException(e);
        }
      }
    }
    return wrapped;
  }

  /**
   * Returns null without throwing when no key pair is loaded.
   */
  public SecretKey unwrapKey(String wrapped) throws KeyUnwrapFailedException
  {
    SecretKey key = null;
    if (keyPair != null && cipher != null)
    {
      try
      {
        cipher.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
        byte[] decodedWrap = Base64.decode(wrapped, Base64.NO_WRAP);
        // The unwrapped bytes are rebuilt as an AES key.
        key = (SecretKey) cipher.unwrap(decodedWrap, "AES", Cipher.SECRET_KEY);
      }
      catch (Exception e)
      {
        if (e != null)
        {
          Crashlytics.logException(e);
        }
        // Any unwrap failure, including malformed Base64, deletes the stored key pair before
        // throwing, so later hasKeyPair calls return false. The in-memory pair stays set until
        // reset.
        deleteKeyPair();
        throw new KeyUnwrapFailedException("Failed to unwrap key");
      }
    }
    return key;
  }

  public void deleteKeyPair()
  {
    try
    {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      keyStore.deleteEntry("CeerusKeyPair");
    }
    catch (Exception e)
    {
      if (e != null)
      {
        Crashlytics.logException(e);
      }
    }
  }

  /**
   * Clears only the in-memory cipher and pair; the keystore entry remains.
   */
  public void reset()
  {
    cipher = null;
    keyPair = null;
  }

}
