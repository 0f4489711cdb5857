// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.utility;

/** A host status: a code and a message. */
public class DSStatus {
	private final String code;
	private final String message;

	private DSStatus(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public static DSStatus ConnectionError(String message) {
		return new DSStatus("ConnectionError", message);
	}

	public static DSStatus ServiceExecutionError() {
		return new DSStatus("ServiceExecutionError", "Service execution error.");
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
