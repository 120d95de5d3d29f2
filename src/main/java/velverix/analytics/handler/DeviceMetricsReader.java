/*
 * Gathers the OS, model, screen size, locale, carrier and app version into one JSON object, and
 * can URL-encode its text for use in a query string.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reads the device's metrics. Their names start with an underscore so that they can't clash with
 * the event fields that processEvent adds beside them.
 */
public class DeviceMetricsReader {
  public static JSONObject getDeviceMetrics(Context context) {
    JSONObject metrics = new JSONObject();
    // One try covers every put, so a failure such as a missing telephony service stops the filling
    // and returns only the metrics put before it.
    try {
      DisplayMetrics display = context.getResources().getDisplayMetrics();
      TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      metrics.put("_os", "Android");
      metrics.put("_os_version", Build.VERSION.RELEASE);
      metrics.put("_device", Build.MODEL);
      // Width comes first, for example "1080x1920".
      metrics.put("_resolution", display.widthPixels + "x" + display.heightPixels);
      metrics.put("_locale", Locale.getDefault().toString());
      metrics.put("_carrier", telephony.getNetworkOperatorName());
      metrics.put("_app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    } catch (Exception e) {}
    return metrics;
  }

  /**
   * The metrics as JSON text, URL-encoded when urlEncode is true.
   */
  public static String readMetrics(Context context, boolean urlEncode) throws UnsupportedEncodingException {
    String metrics = getDeviceMetrics(context).toString();
    // UTF-8 encoding escapes the braces and quotes, so for example { becomes %7B.
    return urlEncode ? URLEncoder.encode(metrics, "UTF-8") : metrics;
  }
}
