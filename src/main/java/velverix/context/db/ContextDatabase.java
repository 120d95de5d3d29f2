/*
 * Single SQLite helper for the SDK, opened on the application context so that no Activity passed
 * in is kept. Every table has the same shape, so query, insert and delete take a DbTable and use
 * its enum name as the table name. Rows are stamped with their insert time and read back in that
 * order.
 */
package velverix.context.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's cache of sensed context and its analytics upload queue: one table per DbTable, each
 * row an id, its data text and the time it was written.
 */
public class ContextDatabase extends SQLiteOpenHelper {
	public enum DbTable {
		ELocationCachedTbl, EEventsFrequentTbl, EGeoFrequentTbl, EUserProfileTbl, EInterestFrequentTbl, EAnalyticsEventsTbl
	}

	private static ContextDatabase instance = null;

	public static synchronized ContextDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ContextDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private ContextDatabase(Context context) {
		// Version 1. onCreate runs only when no database file exists, so a table added to DbTable
		// is not created on a device that already has the file.
		super(context, "velverix_context.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (DbTable table : DbTable.values()) {
			db.execSQL("CREATE TABLE " + table.name() + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, timestamp INTEGER)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * The table's rows, oldest first: at most limit of them (0: no limit), and only those whose data
	 * contains the given text ("": all).
	 */
	public List<DbRecord> query(DbTable table, int limit, String contains) {
		List<DbRecord> records = new ArrayList<DbRecord>();
		// A row matches when its data contains the text, or when the text is empty, since ? = ''
		// is then true for every row. Ordering by timestamp and then id keeps rows written in the
		// same millisecond in insert order.
		Cursor cursor = getReadableDatabase().query(table.name(), new String[] {"id", "data", "timestamp"},
				"instr(data, ?) > 0 OR ? = ''", new String[] {contains, contains}, null, null, "timestamp, id",
				limit > 0 ? String.valueOf(limit) : null);
		try {
			while (cursor.moveToNext()) {
				records.add(new DbRecord(cursor.getLong(0), cursor.getString(1), cursor.getLong(2)));
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	public long insert(DbTable table, String data) {
		ContentValues values = new ContentValues();
		values.put("data", data);
		values.put("timestamp", System.currentTimeMillis());
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return getWritableDatabase().insert(table.name(), null, values);
	}

	public void delete(DbTable table, long id) {
		getWritableDatabase().delete(table.name(), "id = ?", new String[] {String.valueOf(id)});
	}
}
