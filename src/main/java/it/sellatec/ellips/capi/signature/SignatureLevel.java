package it.sellatec.ellips.capi.signature;

/**
 * Signature levels, from the lowest to the highest.
 */
public enum SignatureLevel {
	BES, T, LT, LTA
}
