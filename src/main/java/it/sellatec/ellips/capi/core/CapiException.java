package it.sellatec.ellips.capi.core;

/**
 * Checked exception of the library: a message and a numeric error code.
 */
public class CapiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public CapiException(String message, int code) {
		super(message);
		this.code = code;
	}

	public CapiException(String message, int code, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
