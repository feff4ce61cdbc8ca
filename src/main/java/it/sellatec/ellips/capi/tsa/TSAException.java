package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * A time-stamp authority that can't be reached, refuses or answers badly.
 */
public class TSAException extends CapiException {

	private static final long serialVersionUID = 1L;

	public TSAException(String message, int code) {
		super(message, code);
	}

	public TSAException(String message, int code, Throwable cause) {
		super(message, code, cause);
	}
}
