/*
 * These tests drive the SDK's analytics path end to end: session tracking and tagged events are
 * queued in EventStore and uploaded to a local collector, and each test checks the decoded
 * requests in collector.received, the stored Prefs values and the rows left in ContextDatabase.
 * They use helpers inherited from SdkTestBase (app, collector, registerDevice, sentEvents, await).
 * Uploads run asynchronously, so positive checks poll with await until a generous timeout. Checks
 * that something does not happen expect a short await to time out and return false.
 */
package velverix.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

import velverix.SdkTestBase;
import velverix.activitysdk.ContextSdk;
import velverix.context.db.ContextDatabase;
import velverix.context.utility.Prefs;

public class AnalyticsPipelineTest extends SdkTestBase {
  /**
   * Lists each uploaded event's key in the order sentEvents gives them; optString yields an empty
   * string for an event with no key.
   */
  private List<String> sentKeys() throws Exception {
    return sentEvents().stream().map(event -> event.optString("key")).toList();
  }

  @Test
  public void sessionTimeTicksIntoSessionEnd() throws Exception {
    SessionTracker screens = registerDevice();
    screens.trackScreen("Home");
    // Duration accumulates in Prefs while the session runs, so this waits up to 40 seconds for at
    // least 30 to be stored; the second trackScreen call below then ends the session.
    assertTrue(await(40000, () -> Prefs.getLong("lastAnalyticsDuration", app) >= 30));
    long total = Prefs.getLong("lastAnalyticsDuration", app);
    screens.trackScreen("Home");

    assertTrue(await(10000, () -> collector.received.size() == 2));
    assertEquals(List.of("Session_Start", "Session_End"), sentKeys());
    int duration = Integer.parseInt(collector.received.get(1).get("duration"));
    // Time can still tick between reading total and ending the session, so the sent duration may
    // exceed it by up to 2; for example, total 30 allows 30 to 32.
    assertTrue("duration " + duration, duration >= total && duration <= total + 2);
    // Ending the session resets the stored duration to -1.
    assertEquals(-1, Prefs.getLong("lastAnalyticsDuration", app));
  }

  @Test
  public void unclosedSessionIsEndedOnceWithItsStoredTotal() throws Exception {
    registerDevice();
    // A stored duration and timestamp stand for a session that was never closed, so starting the
    // tracker is expected to send only Session_End, once, with the stored 40 and no Session_Start.
    Prefs.putLong("lastAnalyticsDuration", 40L, app);
    Prefs.putLong("lastAnalyticsTimeStamp", 1700000000L, app);
    AnalyticsTracker tracker = AnalyticsTracker.getInstance(app);
    tracker.startTracking();
    tracker.stopTracking();

    assertTrue(await(10000, () -> collector.received.size() == 1));
    assertEquals(List.of("Session_End"), sentKeys());
    assertEquals("40", collector.received.get(0).get("duration"));
  }

  @Test
  public void taggedEventIsUploadedAndLeavesTheStore() throws Exception {
    registerDevice();
    ContextSdk.setChildId("child-7", app);
    Map<String, String> segmentation = new HashMap<>();
    segmentation.put("item", "book");
    ContextSdk.tagEvent("purchase", segmentation);

    // Also waits for the store to empty, because the record is expected to be removed only after a
    // successful upload.
    assertTrue(await(10000, () -> collector.received.size() == 1 && new EventStore(app).isEmpty()));
    Map<String, String> request = collector.received.get(0);
    assertEquals("velverix-app-key", request.get("app_key"));
    assertEquals("device-1", request.get("device_id"));
    assertEquals("child-7", request.get("childAppId"));
    JSONObject event = sentEvents().get(0);
    assertEquals("purchase", event.getString("key"));
    assertEquals("book", event.getJSONObject("segmentation").getString("item"));
    assertEquals("Android", event.getString("_os"));
  }

  @Test
  public void eventWithoutTrackerUsesStoredDeviceId() throws Exception {
    // No registerDevice call here, so the device_id sent must come from the sdkDeviceId
    // preference.
    Prefs.putString("sdkDeviceId", "device-2", app);
    ContextSdk.tagEvent("opened", new HashMap<String, String>());

    assertTrue(await(10000, () -> collector.received.size() == 1));
    assertEquals("device-2", collector.received.get(0).get("device_id"));
    assertEquals(List.of("opened"), sentKeys());
  }

  @Test
  public void uploadsWaitWhileUnregisteredOrOffline() throws Exception {
    ContextSdk.tagEvent("unregistered", new HashMap<String, String>());
    assertTrue(await(10000, () -> !new EventStore(app).isEmpty()));
    // Nothing may be sent while the device is unregistered, even though the event is already
    // stored.
    assertFalse(await(1000, () -> !collector.received.isEmpty()));

    registerDevice();
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // Clearing Robolectric's active network makes the SDK see itself as offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    ContextSdk.tagEvent("offline", new HashMap<String, String>());
    assertFalse(await(1000, () -> !collector.received.isEmpty()));

    shadowOf(connectivity).setActiveNetworkInfo(network);
    ContextSdk.tagEvent("online", new HashMap<String, String>());
    // Once the network is back, the next event flushes all three records in the order they were
    // stored.
    assertTrue(await(10000, () -> collector.received.size() == 3));
    assertEquals(List.of("unregistered", "offline", "online"), sentKeys());
  }

  @Test
  public void recordStaysOnErrorOrEmptyAnswer() throws Exception {
    registerDevice();
    // The app_key is empty, so the collector answers this record with a 400 error.
    new EventStore(app).store("app_key=&events=%5B%5D");
    ContextSdk.tagEvent("queued", new HashMap<String, String>());

    assertTrue(await(10000, () -> collector.received.size() == 1));
    assertFalse(await(1500, () -> collector.received.size() > 1));
    // A single request followed by silence shows that the failed record ends the run; both rows
    // stay, including the queued event behind it.
    assertEquals(2, ContextDatabase.getInstance(app).query(ContextDatabase.DbTable.EAnalyticsEventsTbl, 0, "").size());

    // A 200 answer without a body ends the run too, and the record isn't sent again and again.
    AtomicInteger requests = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      // A length of -1 sends a 200 status with no response body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    System.setProperty("velverix.api.server", "http://127.0.0.1:" + server.getAddress().getPort());
    ContextSdk.tagEvent("unanswered", new HashMap<String, String>());
    assertTrue(await(10000, () -> requests.get() == 1));
    assertFalse(await(1500, () -> requests.get() > 1));
    server.stop(0);
    // The unanswered record joins the two kept earlier, giving three rows.
    assertEquals(3, ContextDatabase.getInstance(app).query(ContextDatabase.DbTable.EAnalyticsEventsTbl, 0, "").size());
  }

  @Test
  public void undatedRecordCountsAsEarliest() throws Exception {
    EventStore store = new EventStore(app);
    store.store("dated");
    // Inserting raw JSON with only a data field skips the date that store() adds; peekNext is
    // expected to return that record first, with its data at index 1.
    ContextDatabase.getInstance(app).insert(ContextDatabase.DbTable.EAnalyticsEventsTbl, "{\"data\":\"undated\"}");
    assertEquals("undated", store.peekNext()[1]);
  }
}
