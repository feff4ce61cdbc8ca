package it.sellatec.ellips.capi.signature;

/**
 * A version of a signature standard that signatures follow.
 */
public interface SignatureProfile<T> {

	T fromString(String string);

	String toString(T profile);

	T getDefault();
}
