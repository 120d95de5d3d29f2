/*
 * Mutable holder of one event's key, count, sum, segmentation map and timestamp, with no behaviour
 * of its own.
 */
package velverix.analytics.handler;

import java.util.Map;

/**
 * One recorded event, as AnalyticsTracker.recordEvent fills it for processEvent.
 */
public class AnalyticsEvent {
  public String key;
  public int count;
  public double sum;
  public Map<String, String> segmentation;
  public long timestamp;
}
