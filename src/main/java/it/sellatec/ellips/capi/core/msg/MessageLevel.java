package it.sellatec.ellips.capi.core.msg;

/**
 * Severity of a validation message, from the mildest to the worst.
 */
public enum MessageLevel {
	INFO, WARNING, ERROR
}
