/*
 * Keeps process-wide push state: an alert flag, and a snapshot of the "AnalyticsCustomData"
 * preferences that refreshCustomVariables rebuilds.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PushManager {
	public static boolean showPlayServiceAlert = false;
	/**
	 * The copy of the "AnalyticsCustomData" variables that push rules match against.
	 */
	public static Map<String, ?> customVariables = new HashMap<String, Object>();

	public static void refreshCustomVariables(Context context) {
		// Copies getAll into a new map, so later edits to the preferences don't show until the
		// next refresh.
		customVariables = new HashMap<String, Object>(context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE).getAll());
	}
}
