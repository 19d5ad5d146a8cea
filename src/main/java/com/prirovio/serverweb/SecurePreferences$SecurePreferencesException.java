/*
 * Unchecked exception that wraps crypto and encoding failures from SecurePreferences.
 */
package com.prirovio.serverweb;

public class SecurePreferences$SecurePreferencesException
  extends RuntimeException
{
  public SecurePreferences$SecurePreferencesException(Throwable throwable)
  {
    super(throwable);
  }
}
