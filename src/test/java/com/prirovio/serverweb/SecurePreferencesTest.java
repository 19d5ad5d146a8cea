/*
 * Checks SecurePreferences against the raw SharedPreferences file of the same name, read here
 * through stored(). The stored value must not appear in plain text, keys must be hidden only when
 * asked, and a null value must delete the entry.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {
    private static SharedPreferences stored() {
        return Screen.app().getSharedPreferences("secure", Context.MODE_PRIVATE);
    }

    @Test
    public void valuesAndKeysAreStoredEncrypted() {
        // Runs once with plain keys and once with encrypted ones. An instance in the other mode
        // must not find the entry. The file is cleared so the next round starts empty.
        for (boolean encryptKeys : new boolean[]{false, true}) {
            SecurePreferences preferences = new SecurePreferences(Screen.app(), "secure",
                    "password", encryptKeys);
            preferences.put("user", "root secret");
            assertEquals("root secret", preferences.getString("user"));
            assertEquals(!encryptKeys, stored().contains("user"));
            assertFalse(stored().getAll().toString().contains("root secret"));
            assertNull(new SecurePreferences(Screen.app(), "secure", "password", !encryptKeys)
                    .getString("user"));
            stored().edit().clear().commit();
        }
    }

    @Test
    public void aNullValueRemovesTheKey() {
        SecurePreferences preferences = new SecurePreferences(Screen.app(), "secure", "pw", true);
        preferences.put("user", "root");
        preferences.put("user", null);
        assertNull(preferences.getString("user"));
        // The file is empty afterwards, so the null put removed the stored entry rather than
        // storing something in its place.
        assertEquals(0, stored().getAll().size());
    }
}
