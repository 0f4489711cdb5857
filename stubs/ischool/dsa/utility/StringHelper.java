// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.utility;

public class StringHelper {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrWhiteSpace(String value) {
		return value == null || value.trim().isEmpty();
	}
}
