/*
 * Wraps one private SharedPreferences file with typed get and put calls. Each put commits
 * synchronously, so a read right after it sees the new value.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings. Absent values read as "" and -1.
 */
public class Prefs {
	private static final String PREFS_NAME = "VelverixSdkPrefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	public static String getString(String key, Context context) {
		// The default is never null, so callers such as isDeviceRegistered can call length()
		// without a null check.
		return prefs(context).getString(key, "");
	}
	public static void putString(String key, String value, Context context) {
		prefs(context).edit().putString(key, value).commit();
	}
	public static long getLong(String key, Context context) {
		return prefs(context).getLong(key, -1L);
	}
	public static void putLong(String key, long value, Context context) {
		prefs(context).edit().putLong(key, value).commit();
	}
	public static int getInt(String key, Context context) {
		// A stored -1 can't be told apart from a missing value.
		return prefs(context).getInt(key, -1);
	}
	public static void putInt(String key, int value, Context context) {
		prefs(context).edit().putInt(key, value).commit();
	}
}
