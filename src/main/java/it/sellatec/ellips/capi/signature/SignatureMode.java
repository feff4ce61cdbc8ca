/*
 * Lists the ways a signature can be placed relative to the data it signs.
 */
package it.sellatec.ellips.capi.signature;

public enum SignatureMode {
	ENVELOPED, ENVELOPING, DETACHED, DETACHED_INTERNAL
}
