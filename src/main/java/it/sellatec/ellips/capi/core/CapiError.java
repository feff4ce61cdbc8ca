package it.sellatec.ellips.capi.core;

/**
 * Unchecked carrier of a {@link CapiException}, for paths that cannot declare it.
 */
public class CapiError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final CapiException capiException;

	public CapiError(CapiException capiException) {
		super(capiException.getMessage(), capiException);
		this.capiException = capiException;
	}

	public CapiException getCapiException() {
		return capiException;
	}
}
