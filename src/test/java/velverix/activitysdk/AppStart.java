/*
 * Drives the SDK through one app session: it registers a device, opens and pauses a screen, tags
 * an event and sets a user, letting uploads drain after each step, and then prints every request
 * received. It asserts nothing, so a step that fails shows up only as fewer printed records.
 */
package velverix.activitysdk;

import static velverix.SdkTestBase.await;

import android.app.Activity;
import android.app.Application;

import collector.AnalyticsCollector;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import velverix.context.db.ContextDatabase;

/**
 * The start: an app that embeds the SDK, hosted by Robolectric, uploading to the collector stand-in
 * in stubs/. Robolectric creates ContextApplication from the manifest; this does the host's part
 * (driving the activity, running the main looper, waiting for uploads) and prints what the
 * collector received. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AnalyticsCollector collector = new AnalyticsCollector();
    System.setProperty("velverix.api.server", collector.origin());
    try {
      ContextSdk.setDeviceId(app, "demo-device");
      // The result is ignored, so if the tracker never appears the later steps still run.
      await(10000, () -> Api.getInstance().getSessionTracker() != null);
      // setup() drives the activity through create, start and resume, and pause() below ends it,
      // which gives one open and one close of the screen.
      ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
      settle(app);
      screen.pause();
      settle(app);
      Map<String, String> segmentation = new HashMap<>();
      segmentation.put("item", "book");
      ContextSdk.tagEvent("purchase", segmentation);
      settle(app);
      User user = new User();
      user.setName("Ann");
      user.setEmail("ann@example.com");
      user.setAge(36);
      ContextSdk.setUser(user, app);
      settle(app);

      System.out.println("The collector received " + collector.received.size() + " records:");
      for (Map<String, String> record : collector.received) {
        System.out.println(record);
      }
    } finally {
      collector.stop();
    }
  }

  /** Runs the main looper for a second, then until the SDK's upload queue is empty. */
  private static void settle(Application app) throws InterruptedException {
    // The first wait only pumps the looper, giving the SDK a second to queue its work; without it
    // the empty-queue check could pass at once.
    await(1000, () -> false);
    await(20000, () -> ContextDatabase.getInstance(app).query(ContextDatabase.DbTable.EAnalyticsEventsTbl, 0, "").isEmpty());
  }
}
