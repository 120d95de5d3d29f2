/*
 * Orders DbRecords ascending by the long "sd" field of their JSON data; a record whose data does
 * not parse or lacks the field counts as 0.
 */
package velverix.analytics.handler;

import java.util.Comparator;

import org.json.JSONObject;

import velverix.context.db.DbRecord;

class EventTimeComparator implements Comparator {

	
	public int compareEvents(DbRecord lhs, DbRecord rhs) 
	{
		long leftTS = 0;
		long rightTS = 0;
		try
		{
			JSONObject eventJson = new JSONObject(lhs.getData());
			leftTS = eventJson.getLong("sd");
		}
		catch(Exception ex) {}
		try
		{
			JSONObject eventJson = new JSONObject(rhs.getData());
			rightTS = eventJson.getLong("sd");
		}
		catch(Exception ex) {}
        if (leftTS > rightTS) return 1;
        if (leftTS < rightTS) return -1;

        return 0;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// Raw Comparator: anything other than a DbRecord throws ClassCastException here.
		return compareEvents((DbRecord)lhs,(DbRecord)rhs);
	}
}
