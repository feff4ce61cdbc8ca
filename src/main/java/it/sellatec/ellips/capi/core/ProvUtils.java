package it.sellatec.ellips.capi.core;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class ProvUtils {

	/** The one BouncyCastle provider instance of the library. */
	public static final Provider bcProvider = new BouncyCastleProvider();

	private ProvUtils() {
	}
}
