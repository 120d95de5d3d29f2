/*
 * Maps screen changes and custom events onto the AnalyticsTracker singleton. A toggle flag pairs
 * each call with the next one as one session, and each session gets a fresh id stored in
 * preferences. sendDeviceData initialises the tracker before any tracking starts, and
 * InitializeTask calls it before creating a SessionTracker.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import velverix.activitysdk.ContextSdk;
import velverix.context.utility.Prefs;

/**
 * Turns screens and events into analytics sessions and records.
 */
public class SessionTracker {
  private final Context context;
  /**
   * The flag belongs to the instance, not to a screen, so a resume of one screen followed by a
   * pause of another still forms one session.
   */
  private boolean sessionOpen = false;

  public SessionTracker(Context context) {
    this.context = context;
  }

  /**
   * Called on a screen's resume and again on its pause: the first call opens a session on the
   * screen, the second closes it. Session_End is recorded before tracking stops, so that the
   * running total of the ticks goes into it.
   */
  public void trackScreen(String name) {
    AnalyticsTracker tracker = AnalyticsTracker.getInstance(this.context);
    Map<String, String> segmentation = new HashMap<String, String>();
    segmentation.put("screen", name);
    if (!this.sessionOpen) {
      this.sessionOpen = true;
      // Each session gets a new random id, written before startTracking and the Session_Start
      // record.
      Prefs.putString("sessionUniqueIDValue", UUID.randomUUID().toString(), this.context);
      tracker.startTracking();
      tracker.recordEvent("Session_Start", segmentation, 1, 1.0);
    } else {
      this.sessionOpen = false;
      tracker.recordEvent("Session_End", segmentation, 1, 1.0);
      tracker.stopTracking();
    }
  }

  public void trackEvent(String name, Map<String, String> segmentation) {
    AnalyticsTracker.getInstance(this.context).recordEvent(name, segmentation, 1, 1.0);
  }

  /**
   * Initialises the tracker with the app's keys and the device's ids.
   */
  public static void sendDeviceData(Context context) {
    ContextSdk sdk = new ContextSdk(context);
    AnalyticsTracker.getInstance(context).init(context, sdk.getAppKey(), sdk.getAppId(), sdk.getApiKey(), "",
        sdk.getDeviceId(), sdk.getAndroidId(), false);
  }
}
