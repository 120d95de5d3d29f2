/*
 * Common setup for the Robolectric tests. Before each test it resets the SDK's static singletons
 * by reflection and points the SDK at a fresh local collector through the velverix.api.server
 * property; after each test it stops the collector. Its helpers register a device and wait for the
 * tracker, pump the main looper while polling a condition, and unpack the event each request
 * carried.
 */
package velverix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import collector.AnalyticsCollector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AnalyticsTracker;
import velverix.analytics.handler.SessionTracker;
import velverix.context.db.ContextDatabase;

/** The app that Robolectric hosts, with the SDK's state cleared and a collector to upload to. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
  protected Application app;
  protected AnalyticsCollector collector;

  @Before
  public void startApp() throws Exception {
    // Robolectric keeps the SDK's process-wide state from one test to the next.
    Api.deviceIdVal = "";
    // These names must match the SDK's fields exactly, or getDeclaredField throws
    // NoSuchFieldException and every test fails in setup.
    setStatic(Api.class, "sessionTracker", null);
    setStatic(AnalyticsTracker.class, "instance", null);
    setStatic(Class.forName("velverix.analytics.handler.AnalyticsSender"), "uploadRunning", false);
    setStatic(ContextDatabase.class, "instance", null);
    app = RuntimeEnvironment.getApplication();
    collector = new AnalyticsCollector();
    // Set once the collector exists so that its origin is known; ApiRequest reads the property on
    // each send.
    System.setProperty("velverix.api.server", collector.origin());
  }

  @After
  public void stopCollector() {
    collector.stop();
  }

  /** The events that reached the collector, one a request, in order. */
  protected List<JSONObject> sentEvents() throws Exception {
    List<JSONObject> events = new ArrayList<>();
    for (Map<String, String> request : collector.received) {
      // Takes only the first event of each request's "events" array; any further events in the
      // same request are not returned.
      events.add(new JSONArray(request.get("events")).getJSONObject(0));
    }
    return events;
  }

  /** Registers the device as an app does, and waits for the session tracker that this starts. */
  protected SessionTracker registerDevice() throws Exception {
    ContextSdk.setDeviceId(app, "device-1");
    assertTrue(await(10000, () -> Api.getInstance().getSessionTracker() != null));
    return Api.getInstance().getSessionTracker();
  }

  /** Runs the main looper, as the app's main thread would, until the condition holds or time is up. */
  public static boolean await(long millis, BooleanSupplier condition) throws InterruptedException {
    // Polls in 100 ms steps, so a wait can run up to one step past millis. await(1000, () ->
    // false) simply pumps the looper for about a second.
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
