package it.sellatec.vol.utils;

public final class Constants {

	/** Name of the logger that the library writes to. */
	public static final String CAPI_LOGGER_NAME = "it.sellatec.ellips.capi";

	private Constants() {
	}
}
