/*
 * Small helpers: a shallow JSON diff, and a connectivity check through the ConnectivityManager's
 * active network.
 */
package velverix.context.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {
	/**
	 * The keys of newJson whose value is absent from or differs in oldJson. Values are compared as
	 * text, so 5 read back from stored JSON equals 5L.
	 */
	public static JSONObject diffJson(JSONObject oldJson, JSONObject newJson) throws JSONException {
		JSONObject changed = new JSONObject();
		Iterator<String> keys = newJson.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = newJson.get(key);
			// The comparison is shallow, so a nested object counts as changed whenever its text
			// differs. Keys found only in oldJson are ignored, so removed fields never appear in
			// the result.
			if (!oldJson.has(key) || !String.valueOf(oldJson.get(key)).equals(String.valueOf(value))) {
				changed.put(key, value);
			}
		}
		return changed;
	}
	public static NetworkInfo getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getNetworkState(context);
		// With no active network the lookup gives null, which counts as not available.
		return info != null && info.isConnected();
	}
}
