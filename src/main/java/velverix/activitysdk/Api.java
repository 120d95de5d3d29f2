/*
 * Holds the SDK's process-wide state and its device lookups: a static device id that overrides the
 * stored one, the session tracker that InitializeTask installs, and helpers that read running
 * services, secure settings and preferences. getDeviceId prefers the in-memory deviceIdVal and
 * otherwise falls back to the "sdkDeviceId" preference. isDeviceRegistered builds on getDeviceId,
 * so it is false until one of those is non-empty.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import velverix.analytics.handler.SessionTracker;
import velverix.context.utility.Prefs;

/**
 * The SDK's service. The session tracker is kept statically, so there is one whichever Api object
 * Android creates for the service.
 */
public class Api extends Service {
	/**
	 * When this is non-empty it wins over the stored preference in getDeviceId; SdkTestBase resets
	 * it to "" before each test.
	 */
	public static String deviceIdVal = "";
	static volatile SessionTracker sessionTracker = null;
	private static Api instance = null;

	/**
	 * Lazily creates one Api object with new, separate from any instance Android starts as the
	 * service; its getSessionTracker still sees the shared static tracker.
	 */
	public static synchronized Api getInstance() {
		if (instance == null) {
			instance = new Api();
		}
		return instance;
	}
	/**
	 * Null until InitializeTask has run.
	 */
	public SessionTracker getSessionTracker() {
		return sessionTracker;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	public static boolean isServiceRunning(String className, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and each one is matched by its exact
		// class name.
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	public static String getDeviceId(Context context) {
		if (deviceIdVal != null && deviceIdVal.length() > 0) {
			return deviceIdVal;
		}
		return Prefs.getString("sdkDeviceId", context);
	}
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	public static boolean isDeviceRegistered(Context context) {
		// The preference read gives "" for a missing id, never null, so this is false until an id
		// is set.
		return getDeviceId(context).length() > 0;
	}
	/**
	 * When no install referrer is stored yet, the installing package's name, if known, is stored as
	 * the install referrer.
	 */
	public static void setDefaultInstallRef(Context context) {
		try {
			String referrer = ContextSdk.getInstallReferrer(context);
			// An empty referrer counts as unset, so a referrer stored earlier, such as
			// "campaign-1", is kept.
			if (referrer == null || referrer.length() == 0) {
				String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
				if (installer != null) {
					ContextSdk.setInstallReferrer(installer, context);
				}
			}
		} catch (Exception e) {}
	}
	/**
	 * Clears the already-voted flag and stores the voting type.
	 */
	public void updateVotingState(String alreadyVotedKey, String votingTypeKey, String votingType) {
		Prefs.putInt(alreadyVotedKey, 0, ContextApplication.appContext);
		Prefs.putString(votingTypeKey, votingType, ContextApplication.appContext);
	}
}
