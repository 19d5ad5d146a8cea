/*
 * Stores string values in Android shared preferences, AES-encrypted with a key that is the SHA-256
 * digest of a password. The constructor builds three ciphers and initializes them once. put
 * encrypts the value with the CBC cipher and Base64-encodes it, and getString reverses both steps.
 * Key names can also be encrypted with a separate ECB cipher, which maps one name to one stored
 * name every time, so a lookup can recompute it. Any crypto or encoding failure surfaces as the
 * unchecked SecurePreferences$SecurePreferencesException.
 */
package com.prirovio.serverweb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences
{

  /**
   * Runs a single-part doFinal and rethrows any failure as the unchecked exception, such as a
   * padding error when decrypting with a different password.
   */
  private static byte[] runCipher(Cipher mCipher, byte[] bytes)
  {
    try
    {
      return mCipher.doFinal(bytes);
    }
    catch (Exception e)
    {
      throw new SecurePreferences$SecurePreferencesException(e);
    }
  }

  private final SharedPreferences preferences;
  private final Cipher encryptCipher;
  private final Cipher decryptCipher;
  /**
   * This cipher is initialized without an IV, so encrypting a key name gives the same output every
   * time; put and getString rely on that to find the entry.
   */
  private final Cipher keyCipher;
  private final boolean encryptKeys;

  public SecurePreferences(Context context, String prefName, String password, boolean encryptKeys)
  {
    try
    {
      encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      initCiphers(password);

      preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
      this.encryptKeys = encryptKeys;
    }
    catch (GeneralSecurityException e)
    {
      throw new SecurePreferences$SecurePreferencesException(e);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new SecurePreferences$SecurePreferencesException(e);
    }
  }

	/* Put Methods */


  private void putEncrypted(String key, String value)
  {
    String prefsValue = encryptString(value, encryptCipher);
    preferences.edit().putString(key, prefsValue).commit();
  }



  private String encryptKey(String key)
  {
    return encryptKeys ? encryptString(key, keyCipher) : key;
  }

  protected String encryptString(String string, Cipher cipher)
  {
    byte[] bytes = null;
    try
    {
      bytes = string.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new SecurePreferences$SecurePreferencesException(e);
    }
    // Example: "abc" is 3 UTF-8 bytes, and PKCS5 padding fills one 16-byte AES block. Base64
    // without line wrapping then turns those 16 bytes into 24 characters.
    bytes = runCipher(cipher, bytes);
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }


  protected IvParameterSpec getIvSpec()
  {
    // The IV is one cipher block long (16 bytes for AES) and comes from the leading bytes of a
    // fixed literal. Every init therefore gets the same IV, and the literal must be at least a
    // block long.
    final byte[] iv = new byte[encryptCipher.getBlockSize()];
    System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, encryptCipher.getBlockSize());
    return new IvParameterSpec(iv);
  }

  protected void initCiphers(String secureKey)
    throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
  {
    final IvParameterSpec ivSpec = getIvSpec();
    final SecretKeySpec secretKey = makeKeySpec(secureKey);

    encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
    decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
    keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);
  }


  public void put(String key,  String value)
  {
    // A null value deletes the entry instead of storing an encrypted null.
    if (value == null)
    {
      preferences.edit().remove(encryptKey(key)).commit();
    }
    else
    {
      putEncrypted(encryptKey(key), value);
    }
  }

  protected SecretKeySpec makeKeySpec(String secureKey) throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    final String cipherMode = "AES/CBC/PKCS5Padding";
    // The key bytes are the 32-byte SHA-256 digest, which gives a 256-bit AES key whatever the
    // password length.
    byte[] key = sha256(secureKey);
    return new SecretKeySpec(key, cipherMode);
  }

  protected byte[] sha256(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    final String hashAlgorithm = "SHA-256";
    final byte[] password = s.getBytes("UTF-8");
    final MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithm);
    messageDigest.reset();
    return messageDigest.digest(password);
  }



	/* Get Methods */


  public String getString(String key)
  {
    // contains is checked first so a missing entry returns null; the empty default is then never
    // decrypted.
    return preferences.contains(encryptKey(key))? decryptString(preferences.getString(encryptKey(key), "")) : null;
  }

  protected String decryptString(String string)
  {
    byte[] bytes = Base64.decode(string, Base64.NO_WRAP);
    bytes = runCipher(decryptCipher, bytes);
    try
    {
      return new String(bytes, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new SecurePreferences$SecurePreferencesException(e);
    }
  }

}
