/*
 * Queues upload data in the EAnalyticsEventsTbl table, wrapping each item with its store time.
 * Items come back earliest first. peekNext returns the row id that remove takes once the item has
 * been handled, so a caller sends one item and then deletes it by that id.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.context.db.ContextDatabase;
import velverix.context.db.DbRecord;

/**
 * The persistent upload queue, kept in ContextDatabase. Each record is JSON: the upload data under
 * "data" and its store time under "sd", which EventTimeComparator orders by.
 */
class EventStore {
  private static final ContextDatabase.DbTable TABLE = ContextDatabase.DbTable.EAnalyticsEventsTbl;

  private final ContextDatabase db;

  public EventStore(Context context) {
    this.db = ContextDatabase.getInstance(context);
  }

  public void store(String data) throws JSONException {
    JSONObject record = new JSONObject();
    record.put("sd", System.currentTimeMillis());
    record.put("data", data);
    this.db.insert(TABLE, record.toString());
  }

  public boolean isEmpty() {
    // Queries the whole table, with no limit and no filter, just to test whether any rows exist.
    return this.db.query(TABLE, 0, "").isEmpty();
  }

  /**
   * The earliest stored record as {rowId, data}; both are null when nothing is left.
   */
  @SuppressWarnings("unchecked")
  public String[] peekNext() throws JSONException {
    List<DbRecord> records = this.db.query(TABLE, 0, "");
    if (records.isEmpty()) return new String[] {null, null};
    // Chooses by the comparator over the stored record, rather than relying on the order the query
    // returned.
    DbRecord first = (DbRecord) Collections.min(records, new EventTimeComparator());
    // Unwraps the "data" string from the record JSON; a record without that key throws
    // JSONException.
    return new String[] {String.valueOf(first.getId()), new JSONObject(first.getData()).getString("data")};
  }

  public void remove(String rowId) {
    this.db.delete(TABLE, Long.parseLong(rowId));
  }
}
