/*
 * Keeps string settings in a private SharedPreferences file named "storage". Every instance opens
 * the same file, so values one screen writes can be read by another screen or by a service.
 */
package com.main.forabet.data;

import android.content.Context;
import android.content.SharedPreferences;

// The app's key-value store: a key never set reads as ""
public final class Storage {
    private final SharedPreferences preferences;

    public Storage(Context context) {
        this.preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return this.preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so an immediate getString already returns the new value.
        this.preferences.edit().putString(key, value).apply();
    }
}
