/*
 * Runs SDK start-up off the main thread in a fixed order: it first initialises the analytics
 * tracker with the app and device ids, then publishes a new SessionTracker through Api's static
 * field, and then starts the Api service.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import velverix.analytics.handler.SessionTracker;

/**
 * Starts the SDK once a device id is known: the Api service, the session tracker that
 * Api.getSessionTracker hands out, and the analytics tracker's device data.
 */
class InitializeTask extends AsyncTask<Void, Void, Void> {
	private final Context context;

	/**
	 * The flag is false at the one caller and changes nothing.
	 */
	public InitializeTask(boolean restart, Context context) {
		this.context = context;
	}
	@Override
	protected Void doInBackground(Void... params) {
		// The tracker is handed out only once the analytics tracker has its device data.
		SessionTracker.sendDeviceData(context);
		Api.sessionTracker = new SessionTracker(context);
		try {
			// A failed service start is swallowed; by then the tracker is already published.
			context.startService(new Intent(context, Api.class));
		} catch (Exception e) {}
		return null;
	}
}
