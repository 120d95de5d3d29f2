/*
 * Exercises ContextSdk's public calls under Robolectric: device registration and start-up, service
 * detection, manifest keys, custom variables and their effect on push rules and voting, stored
 * attribution values, profile upload, the current-context snapshot built from the database tables,
 * deep links, the session timeout, versions and the store-update link. Many checks read results
 * back through Prefs, ContextDatabase or Robolectric shadows, so they also fix the storage keys.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import velverix.SdkTestBase;
import velverix.context.db.ContextDatabase;
import velverix.context.db.ContextDatabase.DbTable;
import velverix.context.utility.Prefs;
import velverix.core.model.ApiEnums.Geo.LocationType;
import velverix.ruleengine.pushmanager.PushManager;

public class ContextSdkTest extends SdkTestBase {
  @Test
  public void setDeviceIdRegistersTheDeviceAndStartsTheSdk() throws Exception {
    // Registration finds no referrer stored, so it saves this installer package name as the
    // install referrer.
    app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-9");
    ContextSdk sdk = new ContextSdk(app);
    // A fresh app has neither deviceIdVal nor a stored id, so the device starts out unregistered.
    assertFalse(Api.isDeviceRegistered(app));

    registerDevice();
    assertTrue(Api.isDeviceRegistered(app));
    assertEquals("device-1", sdk.getDeviceId());
    assertEquals("android-9", sdk.getAndroidId());
    assertEquals("com.android.vending", ContextSdk.getInstallReferrer(app));
    // The started service is the Api class, which InitializeTask starts after publishing the
    // tracker.
    assertEquals(Api.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void setDeviceIdIgnoresEmptyAndUnchangedIds() throws Exception {
    // Empty and null ids are both ignored and store nothing.
    ContextSdk.setDeviceId(app, "");
    ContextSdk.setDeviceId(app, null);
    assertFalse(Api.isDeviceRegistered(app));

    // Stored before registering, so the default install-referrer step leaves it in place.
    ContextSdk.setInstallReferrer("campaign-1", app);
    registerDevice();
    shadowOf(app).clearStartedServices();
    // This id differs only in case from the registered one and is treated as unchanged: no service
    // is started and the stored id stays "device-1".
    ContextSdk.setDeviceId(app, "DEVICE-1");
    // Pumps the looper for a second, so that any start this call scheduled would have run before
    // the check.
    await(1000, () -> false);
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals("device-1", Prefs.getString("sdkDeviceId", app));
    assertEquals("campaign-1", ContextSdk.getInstallReferrer(app));
  }

  @Test
  public void sensingFollowsTheRunningService() {
    // With no services reported, sensing is false; the shadow list then makes Api appear to be
    // running, matched by class name.
    assertFalse(ContextSdk.isVelverixSensing(app));
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(app, Api.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
    assertTrue(ContextSdk.isVelverixSensing(app));
  }

  @Test
  public void appKeysComeFromTheManifest() {
    ContextSdk sdk = new ContextSdk(app);
    assertEquals("velverix-app-key", sdk.getAppKey());
    assertEquals("velverix-api-key", sdk.getApiKey());
    assertEquals("velverix-app-id", sdk.getAppId());
  }

  @Test
  public void customVariablesAreReplacedAcrossTypesAndRefreshPushRulesAndVoting() {
    ContextSdk.setCustomVariable("name", "Ann", app);
    // One value of each supported type: String, int, float, long and boolean. Each one reads back
    // as the same boxed type.
    ContextSdk.setCustomVariable("visits", 3, app);
    ContextSdk.setCustomVariable("score", 2.5f, app);
    ContextSdk.setCustomVariable("since", 99L, app);
    ContextSdk.setCustomVariable("vip", true, app);
    assertEquals("Ann", ContextSdk.getCustomVariable("name", app));
    assertEquals(3, ContextSdk.getCustomVariable("visits", app));
    assertEquals(2.5f, ContextSdk.getCustomVariable("score", app));
    assertEquals(99L, ContextSdk.getCustomVariable("since", app));
    // Setting a variable refreshes PushManager's snapshot of the custom data, so the boolean shows
    // up there.
    assertEquals(true, PushManager.customVariables.get("vip"));
    // Setting a variable also records the VARIABLES voting type under the votingmgr_voting_type
    // key.
    assertEquals("VARIABLES", Prefs.getString("votingmgr_voting_type", app));

    // An int can be replaced by a String under the same key, and the value takes the new type.
    ContextSdk.setCustomVariable("visits", "many", app);
    assertEquals("many", ContextSdk.getCustomVariable("visits", app));
    // Set to 1 first, so that the removal can be seen resetting it to 0.
    Prefs.putInt("votingmgr_already_voted", 1, app);
    ContextSdk.removeCustomVariable("visits", app);
    assertNull(ContextSdk.getCustomVariable("visits", app));
    assertFalse(PushManager.customVariables.containsKey("visits"));
    assertEquals(0, Prefs.getInt("votingmgr_already_voted", app));
  }

  @Test
  public void attributionValuesAreStoredAndReadBack() {
    // An unset alias or child id reads as "", but an unset referrer reads as null, so callers must
    // handle both.
    assertEquals("", ContextSdk.getAlias(app));
    assertEquals("", ContextSdk.getChildId(app));
    assertNull(ContextSdk.getReferrer(app));

    ContextSdk.setAlias("ann", app);
    ContextSdk.setChildId("child-7", app);
    ContextSdk.setReferrer("friend", app);
    ContextSdk.setInstallReferrer("campaign-1", app);
    ContextSdk.setInstaller("store", app);
    // The small icon name is kept as the custom variable notificationSmallIcon, not under a key of
    // its own.
    ContextSdk.setSmallIcon("ic_note", app);
    assertEquals("ann", ContextSdk.getAlias(app));
    assertEquals("child-7", ContextSdk.getChildId(app));
    assertEquals("friend", ContextSdk.getReferrer(app));
    assertEquals("campaign-1", ContextSdk.getInstallReferrer(app));
    assertEquals("store", ContextSdk.getInstaller(app));
    assertEquals("ic_note", ContextSdk.getCustomVariable("notificationSmallIcon", app));
  }

  @Test
  public void setUserUploadsOnlyChangedProfiles() throws Exception {
    registerDevice();
    User user = new User();
    user.setName("Ann");
    // Non-default values for a long field and a boolean field make their round trip visible.
    user.setDob(631152000000L);
    user.setEmployed(true);
    user.setAge(36);
    ContextSdk.setUser(user, app);
    assertTrue(await(10000, () -> collector.received.size() == 1));
    JSONObject event = sentEvents().get(0);
    assertEquals("_user_info", event.getString("key"));
    // Fields are sent under short keys, n for name and d for dob, and dob is sent as its digits in
    // text.
    assertEquals("Ann", event.getJSONObject("segmentation").getString("n"));
    assertEquals("631152000000", event.getJSONObject("segmentation").getString("d"));
    User stored = ContextSdk.getUser(app);
    assertEquals("Ann", stored.getName());
    assertEquals(631152000000L, stored.getDob());
    assertTrue(stored.isEmployed());
    assertEquals(36, stored.getAge());

    // Setting an unchanged profile sends nothing within 1.5 seconds.
    ContextSdk.setUser(user, app);
    assertFalse(await(1500, () -> collector.received.size() > 1));
    // Changing only the age is enough to send a second upload and update the stored profile.
    user.setAge(37);
    ContextSdk.setUser(user, app);
    assertTrue(await(10000, () -> collector.received.size() == 2));
    assertEquals(37, ContextSdk.getUser(app).getAge());
  }

  @Test
  public void currentContextReadsTheSensedTables() throws Exception {
    ContextDatabase db = ContextDatabase.getInstance(app);
    // Of the two cached locations the later one, home, is reported, with its confidence text
    // "0.75" read as 0.75f.
    db.insert(DbTable.ELocationCachedTbl, "{\"type\":\"office\",\"conf\":\"0.5\",\"provider\":\"network\"}");
    db.insert(DbTable.ELocationCachedTbl, "{\"type\":\"home\",\"conf\":\"0.75\",\"provider\":\"gps\"}");
    // Of the two event rows the first, walking, is reported, unlike the locations, where the later
    // row is used.
    db.insert(DbTable.EEventsFrequentTbl, "walking");
    db.insert(DbTable.EEventsFrequentTbl, "running");
    db.insert(DbTable.EGeoFrequentTbl, "{\"city\":\"Lyon\"}");
    db.insert(DbTable.EUserProfileTbl, "{\"age\":\"30\"}");
    db.insert(DbTable.EInterestFrequentTbl, "[\"sports\"]");
    // Competing apps come from the competingAppLastRecv preference, not from a table.
    Prefs.putString("competingAppLastRecv", "other.app", app);
    ContextSdk.setCustomVariable("plan", "gold", app);
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);

    ContextData data = new ContextSdk(app).getCurrentContext();
    assertEquals(LocationType.HOME, data.getLocationType());
    assertEquals(0.75f, data.getLocationConfidence(), 0f);
    assertEquals("gps", data.getLocationProvider());
    assertTrue(data.getLocationTime() > 0);
    assertEquals("walking", data.getEventData());
    assertEquals("Lyon", data.getGeoMetricsData().getString("city"));
    assertEquals("30", data.getProfileData().getString("age"));
    assertEquals("sports", data.getUserInterestData().getString(0));
    assertEquals("other.app", data.getCompetingApps());
    assertEquals("gold", data.getVariablesData().get("plan"));
    assertEquals("Android", data.getDeviceMetricsData().getString("_os"));
    assertTrue(data.getNetworkStatus());
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Compared with the active network's type name, so the check doesn't depend on a fixed string.
    assertEquals(connectivity.getActiveNetworkInfo().getTypeName(), data.getNetworkType());
  }

  @Test
  public void contextDataNormalisesLocationValuesAndCopiesVariables() {
    ContextData data = new ContextData();
    // A new ContextData reports OTHER. setLocationType accepts any case, maps Transit to
    // TRANSPORT, and maps null back to OTHER.
    assertEquals(LocationType.OTHER, data.getLocationType());
    data.setLocationType("Transit");
    assertEquals(LocationType.TRANSPORT, data.getLocationType());
    data.setLocationType("OFFICE");
    assertEquals(LocationType.OFFICE, data.getLocationType());
    data.setLocationType(null);
    assertEquals(LocationType.OTHER, data.getLocationType());
    // Confidence text that isn't a number reads as 0, and a null provider reads as "".
    data.setLocationConfidence("high");
    assertEquals(0f, data.getLocationConfidence(), 0f);
    data.setLocationProvider(null);
    assertEquals("", data.getLocationProvider());

    Map<String, Object> variables = new HashMap<>();
    data.setVariablesData(variables);
    // Added after the set call and not seen by the getter, so setVariablesData keeps its own copy
    // of the map.
    variables.put("later", 1);
    assertTrue(data.getVariablesData().isEmpty());
  }

  @Test
  public void deepLinkQueryParametersAreGathered() {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://offers/spring?code=SAVE10&ref=mail"));
    // The query parameters of the link's URI become the map, whatever its scheme and path.
    assertEquals(Map.of("code", "SAVE10", "ref", "mail"), ContextSdk.gatherDeepLinkData(link));
    // null comes back for a null intent, for a link without a query, and for a mailto URI even
    // though it has a query.
    assertNull(ContextSdk.gatherDeepLinkData(null));
    assertNull(ContextSdk.gatherDeepLinkData(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://offers/spring"))));
    assertNull(ContextSdk.gatherDeepLinkData(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ann@example.com?subject=hi"))));
  }

  @Test
  public void sessionTimeoutDefaultsTo30AndIsNeverNegative() {
    assertEquals(30, ContextSdk.getSessionTimeout(app));
    // The setter returns true when it stores the value; -5 is clamped to 0.
    assertTrue(ContextSdk.setSessionTimeout(45, app));
    assertEquals(45, ContextSdk.getSessionTimeout(app));
    ContextSdk.setSessionTimeout(-5, app);
    assertEquals(0, ContextSdk.getSessionTimeout(app));
  }

  @Test
  public void sdkVersionsPair() {
    // The int version is made of the digits of the name, so SDK_v2.1.4 gives 214.
    assertEquals("SDK_v2.1.4", ContextSdk.getSdkVersion());
    assertEquals(214, ContextSdk.getSdkIntVersion());
  }

  @Test
  public void playServiceUpdateOpensTheStorePageAndClearsTheAlert() {
    PushManager.showPlayServiceAlert = true;
    ContextSdk.openPlayServiceUpdate(app);
    assertFalse(PushManager.showPlayServiceAlert);
    Intent opened = shadowOf(app).getNextStartedActivity();
    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an application context
    // rather than from an activity.
    assertEquals("market://details?id=com.google.android.gms", opened.getDataString());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

    PushManager.showPlayServiceAlert = true;
    // A null context still clears the alert flag without throwing.
    ContextSdk.openPlayServiceUpdate(null);
    assertFalse(PushManager.showPlayServiceAlert);
  }
}
