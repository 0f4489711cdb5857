// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.exception;

import ischool.dsa.utility.DSStatus;

/** An error of the host itself, such as a missing database connection. */
public class DSAServerException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String code;

	public DSAServerException(DSStatus status) {
		this(status, null);
	}

	public DSAServerException(DSStatus status, Throwable cause) {
		super(status.getMessage(), cause);
		this.code = status.getCode();
	}

	public String getCode() {
		return code;
	}
}
