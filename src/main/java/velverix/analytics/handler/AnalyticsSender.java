/*
 * Builds form-encoded analytics records carrying app and device identifiers, writes them to the
 * EventStore and drains that store to the server on a background AsyncTask. Session length lives
 * in two prefs keys. recordSessionDuration adds each tick's seconds to a running total and stamps
 * the time. endSession and sendSessionEnd fold that total into a session-end record and reset both
 * keys to -1, which the code treats as no open session. Records are stored before any upload
 * starts, so a record outlives a failed or skipped upload and goes out on a later run.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.net.http.ApiRequest;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.NetUtils;
import velverix.context.utility.Prefs;

class AnalyticsSender {
  /**
   * Static, so setEnabled on any instance changes it for all of them.
   */
  public static boolean enabled = false;
  private String appKey;
  private String apiKey;
  private String appId;
  private String pushToken;
  private String deviceId;
  private String androidId;
  private EventStore eventStore;

  private Thread thread = null;

  private String userId;

  private static String logTag = "ContextAnalytics";

  private Context context;

  public void setEnabled(boolean _enabled) {
    enabled = _enabled;
  }

  public void setAppKey(String value) {
    this.appKey = value;
  }

  public void setApiKey(String value) {
    this.apiKey = value;
  }

  public void setAppId(String value) {
    this.appId = value;
  }

  public void setDeviceId(String value) {
    this.deviceId = value;
  }

  public void setAndroidId(String value) {
    this.androidId = value;
  }

  public void setContext(Context value) {
    this.context = value;
  }

  public void setPushToken(String value) {
    this.pushToken = value;
  }

  public void setUserId(String value) {
    this.userId = value;
  }

  public void setEventStore(EventStore store) {
    this.eventStore = store;
  }

  /**
   * Closes a session left open in prefs before starting a new one. A stored total other than -1
   * means ticks were recorded but never ended, so endSession(0) turns them into a stored
   * session-end record. The startUpload at the end returns at once if the task launched by
   * endSession is still running.
   */
  public void sendSessionStart() {
    try {
      long lastAnalyticsDuration = Prefs.getLong("lastAnalyticsDuration", this.context);
      if (lastAnalyticsDuration != -1) {
        this.endSession(0);
      }

      String postData = "app_key=" + this.appKey;
      postData += "&app_id=" + this.appId;
      postData += "&api_key=" + this.apiKey;
      postData += "&device_id=" + this.deviceId;
      postData += "&android_id=" + this.androidId;

      // Seconds since the epoch, truncated: 12345678 ms becomes 12345.
      postData += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
      postData += "&sdk_version=" + ContextSdk.getSdkVersion();
      postData += "&sdk_i_version=" + ContextSdk.getSdkIntVersion();

      postData += "&begin_session=1";
      postData += "&childAppId=" + ContextSdk.getChildId(this.context);

      String deviceInfo = DeviceMetricsReader.readMetrics(context, true);
      postData += "&metrics=" + deviceInfo;

      this.startUpload();
    } catch (Exception e) {
    }
  }

  /**
   * Called on each tracker tick with the whole seconds since the previous tick, and only updates
   * prefs. Example: a stored total of 60 and a tick of 30 store 90. With the key at -1 (no open
   * session), the tick itself, 30, becomes the total.
   */
  public void recordSessionDuration(int session_duration) {
    try {
      long timestamp = (long) (System.currentTimeMillis() / 1000.0);

      String postData = "app_key=" + this.appKey;
      postData += "&app_id=" + this.appId;
      postData += "&api_key=" + this.apiKey;
      postData += "&device_id=" + this.deviceId;
      postData += "&android_id=" + this.androidId;

      postData += "&timestamp=" + timestamp;
      postData += "&session_duration=" + session_duration;
      postData += "&childAppId=" + ContextSdk.getChildId(this.context);

      // This tick's time is what a later session end reports as its timestamp.
      Prefs.putLong("lastAnalyticsTimeStamp", timestamp, this.context);

      long totalDuration = Prefs.getLong("lastAnalyticsDuration", this.context);
      if (totalDuration != -1) {
        session_duration = (int) (session_duration + totalDuration);
      }
      Prefs.putLong("lastAnalyticsDuration", session_duration, this.context);
    } catch (Exception e) {
    }
  }

  /**
   * Ends the current session. With a stored total, the duration and timestamp come from prefs, and
   * a Session_End event JSON is built from device metrics and URL-encoded. For a passed duration
   * of 0, that event is stored through sendSessionEnd. Both prefs keys are then reset to -1, so
   * the next start sees no open session.
   */
  public void endSession(int session_duration) {
    try {
      int passedSessionDuration = session_duration;
      long timestamp = (long) (System.currentTimeMillis() / 1000.0);

      long lastAnalyticsDuration = Prefs.getLong("lastAnalyticsDuration", this.context);
      String session_end_event = "";
      if (lastAnalyticsDuration != -1) {
        session_duration = (int) (session_duration + lastAnalyticsDuration);
        long lastAnalyticsTimeStamp = Prefs.getLong("lastAnalyticsTimeStamp", this.context);
        // The end is dated at the last recorded tick rather than at the current time.
        timestamp = lastAnalyticsTimeStamp;

        JSONObject eventJSONObject = null;
        JSONArray jsonArray = new JSONArray();

        try {
          String deviceInfo = DeviceMetricsReader.readMetrics(context, false);
          eventJSONObject = new JSONObject(deviceInfo);
          eventJSONObject.put("key", "Session_End");
          // The event inside the array is stamped with the current time in whole seconds, unlike
          // the record's timestamp.
          eventJSONObject.put("timestamp", (System.currentTimeMillis() / 1000));
        } catch (JSONException e) {
        }
        jsonArray.put(eventJSONObject);
        session_end_event = jsonArray.toString();
        try {
          // Encoded so the JSON can sit as a form value after events=. If encoding throws, the raw
          // JSON is kept.
          session_end_event = URLEncoder.encode(session_end_event, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        } catch (Exception ex) {}

        // A passed 0 comes from sendSessionStart, or from a pause shorter than one second. This
        // call must come before the prefs keys are cleared below, because sendSessionEnd reads
        // them itself.
        if (passedSessionDuration == 0) {
          // sendSessionEnd adds the stored total itself.
          this.sendSessionEnd(session_end_event, passedSessionDuration);
        }
      }

      Prefs.putLong("lastAnalyticsTimeStamp", -1L, this.context);
      Prefs.putLong("lastAnalyticsDuration", -1L, this.context);

      String postData = "app_key=" + this.appKey;
      postData += "&app_id=" + this.appId;
      postData += "&api_key=" + this.apiKey;
      postData += "&device_id=" + this.deviceId;
      postData += "&android_id=" + this.androidId;

      postData += "&timestamp=" + timestamp;
      postData += "&end_session=1";
      postData += "&duration=" + session_duration;
      postData += "&childAppId=" + ContextSdk.getChildId(this.context);

      String deviceInfo = DeviceMetricsReader.readMetrics(context, true);
      postData += "&metrics=" + deviceInfo;
      postData += "&events=" + session_end_event;

      this.startUpload();
    } catch (Exception e) {
    }
  }

  /**
   * Stores a begin_session record carrying the caller's already encoded events value, then starts
   * an upload. Unlike sendSessionStart, it does not close a leftover session held in prefs.
   */
  public void startSessionWithEvents(String session_start_event) {
    try {
      String postData = "app_key=" + this.appKey;
      postData += "&app_id=" + this.appId;
      postData += "&api_key=" + this.apiKey;
      postData += "&device_id=" + this.deviceId;
      postData += "&android_id=" + this.androidId;

      postData += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);

      postData += "&childAppId=" + ContextSdk.getChildId(this.context);
      postData += "&begin_session=1";
      postData += "&events=" + session_start_event;
      this.eventStore.store(postData);
      this.startUpload();
    } catch (InternalError | Exception e) {
    }
  }

  /**
   * Adds any stored total to the given duration and, with it, carries the last tick's timestamp;
   * clears both prefs keys, then stores the record and starts an upload.
   */
  public void sendSessionEnd(String session_end_event, int session_duration) {
    // Example: a passed 70 with 90 stored gives a duration of 160, dated at the last tick. With
    // the key at -1, the duration stays 70 and the record is dated now.
    try {
      int passedSessionDuration = session_duration;
      long timestamp = (long) (System.currentTimeMillis() / 1000.0);

      long lastAnalyticsDuration = Prefs.getLong("lastAnalyticsDuration", this.context);
      if (lastAnalyticsDuration != -1) {
        session_duration = (int) (session_duration + lastAnalyticsDuration);
        long lastAnalyticsTimeStamp = Prefs.getLong("lastAnalyticsTimeStamp", this.context);
        timestamp = lastAnalyticsTimeStamp;
      }
      Prefs.putLong("lastAnalyticsTimeStamp", -1L, this.context);
      Prefs.putLong("lastAnalyticsDuration", -1L, this.context);

      String postData = "app_key=" + this.appKey;
      postData += "&app_id=" + this.appId;
      postData += "&api_key=" + this.apiKey;
      postData += "&device_id=" + this.deviceId;
      postData += "&android_id=" + this.androidId;

      postData += "&timestamp=" + timestamp;
      postData += "&childAppId=" + ContextSdk.getChildId(this.context);
      postData += "&duration=" + session_duration;
      postData += "&end_session=1";
      postData += "&events=" + session_end_event;
      this.eventStore.store(postData);
      this.startUpload();
    } catch (InternalError | Exception e) {
    }
  }

  /**
   * Stores a generic event record whose events value the caller has already URL-encoded. A key of
   * _app_crash, in any case, is stored without starting an upload, so it goes out with the next
   * upload another call starts. A null key throws after the store: the record is kept but no
   * upload starts.
   */
  public void sendEvent(String eventInfoJson, String eventKey) {
    try {
      System.out.println("Beacon event sending : " + eventKey);
      String postData = "app_key=" + this.appKey;
      postData += "&app_id=" + this.appId;
      postData += "&api_key=" + this.apiKey;
      postData += "&device_id=" + this.deviceId;
      postData += "&android_id=" + this.androidId;

      postData += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);

      postData += "&childAppId=" + ContextSdk.getChildId(this.context);

      postData += "&events=" + eventInfoJson;
      this.eventStore.store(postData);
      if (!eventKey.equalsIgnoreCase("_app_crash")) {
        this.startUpload();
      } else {
        System.out.println("Beacon skip crash event sending");
      }
    } catch (InternalError | Exception e) {
    }
  }

  /**
   * Runs the upload off the main thread. onPostExecute clears the static flag whether or not
   * anything was sent, which lets the next startUpload launch a new task.
   */
  class UploadTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      return uploadEvents(params);
    }

    protected Void uploadEvents(Void... params) {
      // An empty store ends the task at once; onPostExecute still runs and resets the flag.
      if (eventStore.isEmpty()) return null;
      this.sendPendingEvents();
      return null;
    }

    protected void onPostExecute(Void result) {
      onUploadDone(result);
    }

    protected void onUploadDone(Void result) {
      uploadRunning = false;
    }

    /**
     * Sends stored records one by one. Each is removed only after the server confirms it, so a
     * failure leaves the record in place for the next task.
     */
    private void sendPendingEvents() {
      try {
        // Without network or device registration, nothing is sent. If either check throws, the
        // exception is swallowed and sending goes ahead.
        if (!NetUtils.isNetworkAvailable(AnalyticsTracker.context)) {
          return;
        }
        if (!Api.isDeviceRegistered(AnalyticsTracker.context)) {
          return;
        }
      } catch (Exception ex) {
      }
      try {
        // Upload stored records one at a time until the store is drained or a request fails
        while (true) {
          String[] data = eventStore.peekNext();
          String rowId = data[0];
          String eventData = data[1];

          // Null record data means nothing is left to send.
          if (eventData == null) return;

          // Every record this class stores carries an events= field, so each goes to the events
          // URL with the record passed as the request data.
          String endpoint = "";
          if (eventData.contains("events=")) endpoint +=
            "https://api.analytics.example/i/V1/events?";
          try {
            ApiRequest request = null;
            String response = "";
            try {
              request = new ApiRequest(AnalyticsTracker.context);
              // A throw here leaves response empty, and the status check below then decides.
              response = request.send(endpoint, eventData, false);
            } catch (InternalError | Exception ex) {}

            // A missing request or any status other than 200 stops the run with the record still
            // stored, to be retried by a later task.
            if (request == null || request.getStatusCode() != HttpURLConnection.HTTP_OK) return;

            try {
              JSONObject serverResponse = new JSONObject(response);
              // A record is removed only when the response JSON has "result" equal to "success",
              // in any case; any other answer, an empty object or unparsable body too, ends the run.
              if (serverResponse != null && serverResponse.keys().hasNext()) {
                String result = serverResponse.optString("result");
                if (result != null && result.length() > 0 && result.equalsIgnoreCase("success")) {
                  eventStore.remove(rowId);
                  try {
                    // Waits 500 ms before the next record, spacing successive requests.
                    Thread.sleep(500);
                  } catch (InternalError | Exception ex) {}
                  continue;
                }
                return;
              }
            } catch (InternalError | Exception ex) {}
            // Reached when the body is not JSON or is an empty object: the record stays and the
            // run ends.
            return;
          } catch (InternalError | Exception ex) {
            return;
          }
        }
      } catch (InternalError | Exception ex) {}
    }
  }

  /**
   * Shared by every sender, so startUpload does not launch a second task while one is still
   * running; set in startUpload and cleared only by onUploadDone.
   */
  private static boolean uploadRunning = false;

  /**
   * Calls made while a task runs are dropped rather than queued. Records they stored are picked up
   * if the running task is still looping, or else by the next task.
   */
  private void startUpload() {
    if (uploadRunning) return;
    uploadRunning = true;
    new UploadTask().execute();
  }
}
