/*
 * Keeps a single tracker that times app sessions and turns recorded events into analytics records
 * for an AnalyticsSender. getInstance and then init must run before tracking or events, because
 * init gives the sender its context, identifiers and EventStore. startTracking schedules a tick
 * every 30 seconds that hands whole elapsed seconds to the sender and carries the fraction
 * forward. stopTracking cancels the timer and ends the session with the remaining time. Events are
 * built as JSON with device metrics and a session id, then routed by key to a session-end,
 * session-start or plain event send.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.context.utility.Prefs;

public class AnalyticsTracker {
  // Shared instance
  private static AnalyticsTracker instance = null;

  /**
   * Drives tickSession; replaced on each startTracking.
   */
  private Timer timer = null;

  /**
   * Returns the shared tracker instance and remembers the given context.
   * @return AnalyticsTracker instance
   */
  public static AnalyticsTracker getInstance(Context context) {
    // The static context is replaced on every call, even when the instance already exists.
    try {
      AnalyticsTracker.context = context;
      if (instance == null) {
        instance = new AnalyticsTracker();
      }
    } catch (Exception e) {
    }
    return instance;
  }

  private static String currentUserId = "";

  private AnalyticsSender sender;
  private boolean sessionActive;
  /**
   * Fraction of a second not yet reported. Each tick or pause sends the whole seconds and keeps
   * the remainder here.
   */
  private double accumulatedSeconds;
  /**
   * Epoch seconds, as a double, at which the current unreported span began; reset by beginSession
   * and by each tick.
   */
  private double sessionStartTime;

  private EventStore eventQueue;

  /**
   * Shared with the sender's upload task, which reads it for the network check, the registration
   * check and the request.
   */
  public static Context context;

  private AnalyticsTracker() {
    try {
      this.sender = new AnalyticsSender();
      sessionActive = false;
      accumulatedSeconds = 0d;
      pendingCount = 0;
    } catch (Exception e) {
    }
  }

  /**
   * Creates the EventStore and hands it and every identifier to the sender; events processed
   * before this call reach a sender without a store.
   */
  public void init(
    Context _context,
    String appKey,
    String appId,
    String apiKey,
    String pushToken,
    String deviceId,
    String androidId,
    boolean isLogEnabled
  ) {
    try {
      this.eventQueue = new EventStore(_context);
      AnalyticsTracker.context = _context;

      this.sender.setEnabled(isLogEnabled);
      this.sender.setContext(_context);
      this.sender.setPushToken(pushToken);

      this.sender.setAppKey(appKey);
      this.sender.setAppId(appId);
      this.sender.setApiKey(apiKey);
      this.sender.setDeviceId(deviceId);
      this.sender.setAndroidId(androidId);

      this.sender.setEventStore(this.eventQueue);
    } catch (Exception e) {}
  }
  
public void startTracking() {
  try {
    // Cancelling a previous timer first keeps repeated calls from running two tick loops.
    if (this.timer != null) {
      this.timer.cancel();
      this.timer.purge();
      this.timer = null;
    }

    this.timer = new Timer();
    // First tick 30 seconds after starting, then one every 30 seconds, on the timer's own thread.
    this.timer.schedule(
        new TimerTask() {
          public void run() {
            tickSession();
          }
        },
        30 * 1000,
        30 * 1000
      );
  } catch (Exception e) {}
  try {
    this.beginSession();
  } catch (Exception e) {}
}

  public void stopTracking() {
    try {
      if (this.timer != null) {
        this.timer.cancel();
        this.timer.purge();
        this.timer = null;
      }
    } catch (Exception e) {}
    try {
      this.pauseSession();
    } catch (Exception e) {}
  }

  private final String timeSourceKey = "TSD";

  private void beginSession() {
    try {
      // The start time is set before sendSessionStart, which may itself close a leftover session
      // held in prefs.
      this.sessionStartTime = (System.currentTimeMillis() / 1000.0);
      this.sender.sendSessionStart();

      this.sessionActive = true;
    } catch (Exception e) {}
  }

  /**
   * Shares the tracker lock with tickSession and processEvent, so a timer tick cannot interleave
   * its updates of accumulatedSeconds with a pause.
   */
  private synchronized void pauseSession() {
    if (this.sessionActive == false) return;

    try {
      double end = (System.currentTimeMillis() / 1000.0);
      // Example: start 100.0, carry 0.4 and now 125.9 give 26.3. endSession gets 26 and 0.3 is
      // carried over.
      this.accumulatedSeconds += (end - this.sessionStartTime);

      int session_duration = (int) this.accumulatedSeconds;
      this.sender.endSession(session_duration);

      this.accumulatedSeconds -= session_duration;
      this.sessionActive = false;
    } catch (Exception e) {}
  }

  private synchronized void tickSession() {
    if (this.sessionActive == false) return;

    try {
      double end = (System.currentTimeMillis() / 1000.0);
      // Example: start 1000.0, carry 0.7 and a tick at 1030.5 give 31.2. 31 is recorded, 0.2 is
      // carried, and the start moves to 1030.5 so the next tick counts only new time.
      this.accumulatedSeconds += (end - this.sessionStartTime);
      this.sessionStartTime = end;

      int session_duration = (int) this.accumulatedSeconds;
      this.sender.recordSessionDuration(session_duration);

      this.accumulatedSeconds -= session_duration;
    } catch (Exception ee) {}
  }

  public void setCurrentUserId(String value) {
    try {
      if (currentUserId.length() <= 0 || !value.equals(currentUserId)) {
        currentUserId = value;
        this.sender.setUserId(currentUserId);
      }
    } catch (Exception ex) {}
  }

  /**
   * Builds a one-element JSON array holding device metrics plus key, session id, timestamp and
   * segmentation. It URL-encodes the array and routes it by key, compared in any case.
   */
  public synchronized void processEvent(AnalyticsEvent event) {
    try {
      JSONObject eventJSONObject = null;
      JSONArray jsonArray = new JSONArray();

      int session_duration = 0;
      String deviceInfo = "";

      try {
        deviceInfo = DeviceMetricsReader.readMetrics(context, false);
        eventJSONObject = new JSONObject(deviceInfo);
        eventJSONObject.put("key", event.key);
        try {
          eventJSONObject.put(
            "sid",
            Prefs.getString("sessionUniqueIDValue", context)
          );
        } catch (Exception ex) {}

        eventJSONObject.put("timestamp", event.timestamp);
        try {
          if (
            event.key.equalsIgnoreCase("Session_End") && event.segmentation != null
          ) {
            // For Session_End, a _remove_duration entry gives seconds to subtract from the session
            // length. The entry is taken out of the caller's map and no segmentation is sent. If
            // the value does not parse, the map is left as is and goes out whole.
            String duration = event.segmentation.get("_remove_duration");
            if (duration != null && duration.length() > 0) {
              session_duration = Integer.parseInt(duration);
              event.segmentation.remove("_remove_duration");
              event.segmentation = null;
            }
          }
        } catch (Exception ex) {}
        if (event.segmentation != null) eventJSONObject.put(
          "segmentation",
          new JSONObject(event.segmentation)
        );
      } catch (JSONException e) {
      }
      jsonArray.put(eventJSONObject);

      String encoded_event = jsonArray.toString();
      try {
        encoded_event = URLEncoder.encode(encoded_event, "UTF-8");
      } catch (UnsupportedEncodingException e) {} catch (Exception ex) {}

      System.out.println("Beacon event create pojo : " + event.key);
      if (event.key.equalsIgnoreCase("Session_End")) {
        // Seconds since the last tick or session start, minus the removed part. Example: start
        // 1000.0, now 1090.4 and _remove_duration 20 give 90 minus 20, so 70; sendSessionEnd then
        // adds any stored total.
        session_duration =
          ((int) ((System.currentTimeMillis() / 1000.0) - this.sessionStartTime)) -
          session_duration;
        this.sender.sendSessionEnd(encoded_event, session_duration);
      } else if (event.key.equalsIgnoreCase("Session_Start")) {
        this.sender.startSessionWithEvents(encoded_event);
      } else {
        this.sender.sendEvent(encoded_event, event.key);
      }
    } catch (Exception ex) {}
  }

  /**
   * The timestamp is in whole epoch seconds. The segmentation map is passed on as is, so
   * processEvent may remove an entry from it.
   */
  public void recordEvent(
    String key,
    Map<String, String> segmentation,
    int count,
    double sum
  ) {
    try {
      System.out.println("Beacon event saving");
      AnalyticsEvent event = new AnalyticsEvent();
      event.key = key;
      event.count = count;
      event.sum = sum;
      event.segmentation = segmentation;
      event.timestamp = System.currentTimeMillis() / 1000;

      this.processEvent(event);
    } catch (Exception ex) {}
  }

  private int pendingCount;

}
