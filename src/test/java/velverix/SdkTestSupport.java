package velverix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import collector.AnalyticsCollector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AnalyticsTracker;
import velverix.analytics.handler.SessionTracker;
import velverix.context.db.ContextDatabase;

public final class SdkTestSupport {
  /** Clears the SDK's process-wide state, which Robolectric keeps from one test to the next. */
  public static void resetSdk() throws Exception {
    Api.deviceIdVal = "";
    setStatic(Api.class, "sessionTracker", null);
    setStatic(AnalyticsTracker.class, "instance", null);
    setStatic(Class.forName("velverix.analytics.handler.AnalyticsSender"), "uploadRunning", false);
    setStatic(ContextDatabase.class, "instance", null);
  }

  /** A collector that the SDK uploads to. */
  public static AnalyticsCollector startCollector() throws Exception {
    AnalyticsCollector collector = new AnalyticsCollector();
    System.setProperty("velverix.api.server", collector.origin());
    return collector;
  }

  /** The events that reached the collector, one a request, in order. */
  public static List<JSONObject> sentEvents(AnalyticsCollector collector) throws Exception {
    List<JSONObject> events = new ArrayList<>();
    for (Map<String, String> request : collector.received) {
      events.add(new JSONArray(request.get("events")).getJSONObject(0));
    }
    return events;
  }

  /** Registers the device as an app does, and waits for the session tracker that this starts. */
  public static SessionTracker registerDevice(Context context) throws Exception {
    ContextSdk.setDeviceId(context, "device-1");
    assertTrue(await(10000, () -> Api.getInstance().getSessionTracker() != null));
    return Api.getInstance().getSessionTracker();
  }

  /** Runs the main looper, as the app's main thread would, until the condition holds or time is up. */
  public static boolean await(long millis, BooleanSupplier condition) throws InterruptedException {
    for (long waited = 0; waited < millis; waited += 100) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return true;
      Thread.sleep(100);
    }
    return false;
  }

  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
