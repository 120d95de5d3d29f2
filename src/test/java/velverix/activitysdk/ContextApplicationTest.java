package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static velverix.SdkTestSupport.await;
import static velverix.SdkTestSupport.registerDevice;
import static velverix.SdkTestSupport.sentEvents;

import android.app.Activity;
import android.app.Application;

import collector.AnalyticsCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import velverix.SdkTestSupport;
import velverix.context.db.ContextDatabase;

@RunWith(RobolectricTestRunner.class)
public class ContextApplicationTest {
  private Application app;
  private AnalyticsCollector collector;

  @Before
  public void setUp() throws Exception {
    SdkTestSupport.resetSdk();
    app = RuntimeEnvironment.getApplication();
    collector = SdkTestSupport.startCollector();
  }

  @After
  public void tearDown() {
    collector.stop();
  }

  @Test
  public void appStartKeepsContextAndInstallsCrashHandler() {
    assertEquals(ContextApplication.class, app.getClass());
    assertSame(app.getApplicationContext(), ContextApplication.appContext);
    assertEquals(ContextApplication.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
  }

  @Test
  public void crashIsStoredSentWithNextUploadAndHandedOn() throws Exception {
    List<Throwable> handedOn = new ArrayList<>();
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
    try {
      ContextApplication.initSdk(app, app);
      registerDevice(app);
      RuntimeException crash = new RuntimeException("boom");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

      assertEquals(List.of(crash), handedOn);
      assertEquals(1, ContextDatabase.getInstance(app).query(ContextDatabase.DbTable.EAnalyticsEventsTbl, 0, "_app_crash").size());
      assertFalse(await(1000, () -> !collector.received.isEmpty()));

      ContextSdk.tagEvent("after_crash", new HashMap<String, String>());
      assertTrue(await(10000, () -> collector.received.size() == 2));
      JSONObject sent = sentEvents(collector).get(0);
      assertEquals("_app_crash", sent.getString("key"));
      assertTrue(sent.getJSONObject("segmentation").getString("stack").contains("boom"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }

  @Test
  public void resumedAndPausedActivityIsOneSession() throws Exception {
    registerDevice(app);
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    // From API 14 on these leave tracking to the lifecycle callbacks.
    ContextSdk.openSession(controller.get());
    ContextSdk.closeSession(controller.get());
    await(1000, () -> false); // the user stays on the screen for a second
    controller.pause();

    assertTrue(await(10000, () -> collector.received.size() == 2));
    List<JSONObject> events = sentEvents(collector);
    assertEquals("Session_Start", events.get(0).getString("key"));
    assertEquals("Session_End", events.get(1).getString("key"));
    for (JSONObject event : events) {
      assertEquals(Activity.class.getName(), event.getJSONObject("segmentation").getString("screen"));
      assertEquals(events.get(0).getString("sid"), event.getString("sid"));
    }
    assertEquals("1", collector.received.get(1).get("end_session"));
  }
}
