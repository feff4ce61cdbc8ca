/*
 * Maps a private key's type, a digest algorithm and the signing parameters to one XML Signature
 * method and its URI. The enum holds one constant per method, and algoByKeyAndDigest scans it for
 * the constant whose key type, digest and PSS flag all match.
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

public final class SignUtils {

	/**
	 * XML Signature methods by key type, digest and padding.
	 */
	public enum SignatureAlgorithm {
		/**
		 * Each combination of key type, digest and PSS flag occurs in one constant only, so the
		 * scan's result does not depend on the declaration order. The SHA3 digests exist only with
		 * PSS.
		 */
		RSA_SHA1("RSA", DigestAlgorithm.SHA1, false, "http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
		RSA_SHA256("RSA", DigestAlgorithm.SHA256, false, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
		RSA_SHA384("RSA", DigestAlgorithm.SHA384, false, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"),
		RSA_SHA512("RSA", DigestAlgorithm.SHA512, false, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"),
		RSA_PSS_SHA1("RSA", DigestAlgorithm.SHA1, true, "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1"),
		RSA_PSS_SHA256("RSA", DigestAlgorithm.SHA256, true, "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1"),
		RSA_PSS_SHA384("RSA", DigestAlgorithm.SHA384, true, "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1"),
		RSA_PSS_SHA512("RSA", DigestAlgorithm.SHA512, true, "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1"),
		RSA_PSS_SHA3_224("RSA", DigestAlgorithm.SHA3_224, true, "http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1"),
		RSA_PSS_SHA3_256("RSA", DigestAlgorithm.SHA3_256, true, "http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1"),
		RSA_PSS_SHA3_384("RSA", DigestAlgorithm.SHA3_384, true, "http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1"),
		RSA_PSS_SHA3_512("RSA", DigestAlgorithm.SHA3_512, true, "http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1"),
		ECDSA_SHA1("EC", DigestAlgorithm.SHA1, false, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1"),
		ECDSA_SHA256("EC", DigestAlgorithm.SHA256, false, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"),
		ECDSA_SHA384("EC", DigestAlgorithm.SHA384, false, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384"),
		ECDSA_SHA512("EC", DigestAlgorithm.SHA512, false, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");

		/**
		 * Compared with PrivateKey.getAlgorithm() by exact string equality, so only keys reporting
		 * "RSA" or "EC" can match.
		 */
		private final String keyAlgorithm;
		private final DigestAlgorithm digestAlgorithm;
		private final boolean pss;
		private final String xadesName;

		SignatureAlgorithm(String keyAlgorithm, DigestAlgorithm digestAlgorithm, boolean pss, String xadesName) {
			this.keyAlgorithm = keyAlgorithm;
			this.digestAlgorithm = digestAlgorithm;
			this.pss = pss;
			this.xadesName = xadesName;
		}

		/** The XML Signature method URI. */
		public String getXadesName() {
			return xadesName;
		}
	}

	private SignUtils() {
	}

	/**
	 * The signature method for the key's type and the digest; RSASSA-PSS when the parameters are a
	 * PSSParameterSpec.
	 */
	public static SignatureAlgorithm algoByKeyAndDigest(PrivateKey key, DigestAlgorithm digest,
			AlgorithmParameterSpec parameterSpec) throws CapiException {
		// A null parameterSpec is not an instance, so it selects the non-PSS method.
		boolean pss = parameterSpec instanceof PSSParameterSpec;
		for (SignatureAlgorithm algorithm : SignatureAlgorithm.values()) {
			// With an RSA key, SHA256 and null parameters, RSA_SHA256 is returned. With an RSA
			// key, SHA3_256 and null parameters, nothing matches and the exception follows. An EC
			// key with PSS parameters also finds no match.
			if (algorithm.keyAlgorithm.equals(key.getAlgorithm()) && algorithm.digestAlgorithm == digest
					&& algorithm.pss == pss) {
				return algorithm;
			}
		}
		// Code 3011 covers every combination missing from the enum, including key types other than
		// "RSA" and "EC".
		throw new CapiException("No signature algorithm for " + key.getAlgorithm() + " keys and " + digest, 3011);
	}
}
