/*
 * Groups enum types by area inside static nested holder classes, with no behaviour.
 */
package velverix.core.model;

public class ApiEnums {
	public static class Geo {
		public enum LocationType { HOME, OFFICE, OTHER, TRANSPORT }
	}
	public static class Voting {
		public enum VotingType { VARIABLES }
	}
}
