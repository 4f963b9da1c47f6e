/*
 * Wraps one SharedPreferences file, opened by name, in typed getters and setters that pass a
 * caller-chosen default through on a missing key and commit each write on its own.
 */
package com.torledex.fusemounter.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file with the getters and setters that the activities call.
 */
public class PreferenceBuilder {

	//Name of the app's default preference file
	public static final String DefaultFilename = "com.torledex.fusemounter_preferences";

	private final SharedPreferences prefs;

	public PreferenceBuilder(Context context, String filename) {
		// MODE_PRIVATE keeps the file to this app's uid; Android hands back the same
		// SharedPreferences object for the same name, so builders on one filename share state.
		prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// apply() updates memory at once, so a getter right after sees the value, and writes to
		// disk in the background without reporting a failure.
		prefs.edit().putString(key, value).apply();
	}

	public void removeString(String key) {
		// After removal, getString returns whatever default the caller passes.
		prefs.edit().remove(key).apply();
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}
}
