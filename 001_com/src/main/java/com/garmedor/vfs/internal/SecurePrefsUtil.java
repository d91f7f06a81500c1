package com.garmedor.vfs.internal;

import java.util.prefs.Preferences;

/**
 * Keeps secrets such as auth tokens in a preferences node of their own. Eclipse secure storage
 * needs an OSGi runtime, so java.util.prefs holds them.
 */
public final class SecurePrefsUtil {

	private static final Preferences NODE = Preferences.userRoot().node("com/garmedor/secure");

	private SecurePrefsUtil() {
	}

	public static String get(String key, String def) {
		return NODE.get(key, def);
	}

	public static void put(String key, String value) {
		NODE.put(key, value);
	}

}
