/*
 * Checks what the application class sets up at start: the kept application context, a default
 * crash handler nested in ContextApplication, and session tracking driven by the activity
 * lifecycle. The crash test installs a recording handler before initSdk, so the SDK's handler
 * passes the crash on to it and that hand-on can be seen.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import velverix.SdkTestBase;
import velverix.context.db.ContextDatabase;

public class ContextApplicationTest extends SdkTestBase {
  @Test
  public void appStartKeepsContextAndInstallsCrashHandler() {
    assertEquals(ContextApplication.class, app.getClass());
    assertSame(app.getApplicationContext(), ContextApplication.appContext);
    // Compares the enclosing class, since the installed handler is a class nested in
    // ContextApplication and not ContextApplication itself.
    assertEquals(ContextApplication.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
  }

  @Test
  public void crashIsStoredSentWithNextUploadAndHandedOn() throws Exception {
    List<Throwable> handedOn = new ArrayList<>();
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    // Installed before initSdk, so the handler that initSdk installs finds this one as the handler
    // to pass crashes on to.
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
    try {
      ContextApplication.initSdk(app, app);
      registerDevice();
      RuntimeException crash = new RuntimeException("boom");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

      assertEquals(List.of(crash), handedOn);
      // The crash is queued in the events table, where it is found by its "_app_crash" text, and
      // the one-second wait that follows shows it is not sent on its own.
      assertEquals(1, ContextDatabase.getInstance(app).query(ContextDatabase.DbTable.EAnalyticsEventsTbl, 0, "_app_crash").size());
      assertFalse(await(1000, () -> !collector.received.isEmpty()));

      ContextSdk.tagEvent("after_crash", new HashMap<String, String>());
      // Two requests arrive: the queued crash first, then the tagged event.
      assertTrue(await(10000, () -> collector.received.size() == 2));
      JSONObject sent = sentEvents().get(0);
      assertEquals("_app_crash", sent.getString("key"));
      assertTrue(sent.getJSONObject("segmentation").getString("stack").contains("boom"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }

  @Test
  public void resumedAndPausedActivityIsOneSession() throws Exception {
    registerDevice();
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    // From API 14 on these leave tracking to the lifecycle callbacks.
    ContextSdk.openSession(controller.get());
    ContextSdk.closeSession(controller.get());
    // Gives the session a length before the pause ends it.
    await(1000, () -> false); // the user stays on the screen for a second
    controller.pause();

    assertTrue(await(10000, () -> collector.received.size() == 2));
    List<JSONObject> events = sentEvents();
    assertEquals("Session_Start", events.get(0).getString("key"));
    assertEquals("Session_End", events.get(1).getString("key"));
    for (JSONObject event : events) {
      assertEquals(Activity.class.getName(), event.getJSONObject("segmentation").getString("screen"));
      assertEquals(events.get(0).getString("sid"), event.getString("sid"));
    }
    // The flag is compared as text because the collector keeps request parameters as strings.
    assertEquals("1", collector.received.get(1).get("end_session"));
  }
}
