// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.exception;

/** An error that a service reports to its caller with its own code. */
public class DSAServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String code;

	public DSAServiceException(Object source, String code, String message) {
		this(source, code, message, (Throwable) null);
	}

	public DSAServiceException(Object source, String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public DSAServiceException(String source, String code, String message, String detail) {
		this(source, code, message, detail, null);
	}

	public DSAServiceException(String source, String code, String message, String detail, Throwable cause) {
		super(message + "\n" + detail, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
