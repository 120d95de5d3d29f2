/*
 * Immutable snapshot of one ContextDatabase row as query reads it: the auto-increment id that
 * delete takes, the stored text, and the insert time.
 */
package velverix.context.db;

/**
 * One row of a ContextDatabase table.
 */
public class DbRecord {
	private final long id;
	private final String data;
	private final long timestamp;

	public DbRecord(long id, String data, long timestamp) {
		this.id = id;
		this.data = data;
		this.timestamp = timestamp;
	}
	public long getId(){return this.id;}
	public String getData(){return this.data;}
	public long getTimestamp(){return this.timestamp;}
}
