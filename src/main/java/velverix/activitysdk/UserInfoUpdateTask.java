/*
 * Turns a JSON object of fields into a string map, tags it as an event, and then stores the full
 * profile text as the last upload sent.
 */
package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import velverix.context.utility.Prefs;

/**
 * Sends the user profile (the changed data, then the full data as params) as a "_user_info" event
 * and stores the full data as the last upload.
 */
class UserInfoUpdateTask extends AsyncTask<JSONObject, Void, Void> {
	private final Context context;

	public UserInfoUpdateTask(Context context) {
		this.context = context;
	}
	@Override
	protected Void doInBackground(JSONObject... params) {
		HashMap<String, String> fields = new HashMap<String, String>();
		// Expects two arguments: params[0] holds the fields to send and params[1] the full
		// profile. optString turns each value into text, so 36 is sent as "36".
		Iterator<String> keys = params[0].keys();
		while (keys.hasNext()) {
			String key = keys.next();
			fields.put(key, params[0].optString(key));
		}
		ContextSdk.tagEvent("_user_info", fields);
		Prefs.putString("lastUserInfoDataSent", params[1].toString(), context);
		return null;
	}
}
