package it.sellatec.ellips.capi.signature;

/**
 * Digest algorithms by their JCA name and their XML Signature URI.
 */
public enum DigestAlgorithm {
	SHA1("SHA-1", "http://www.w3.org/2000/09/xmldsig#sha1"),
	SHA256("SHA-256", "http://www.w3.org/2001/04/xmlenc#sha256"),
	SHA384("SHA-384", "http://www.w3.org/2001/04/xmldsig-more#sha384"),
	SHA512("SHA-512", "http://www.w3.org/2001/04/xmlenc#sha512"),
	SHA3_224("SHA3-224", "http://www.w3.org/2007/05/xmldsig-more#sha3-224"),
	SHA3_256("SHA3-256", "http://www.w3.org/2007/05/xmldsig-more#sha3-256"),
	SHA3_384("SHA3-384", "http://www.w3.org/2007/05/xmldsig-more#sha3-384"),
	SHA3_512("SHA3-512", "http://www.w3.org/2007/05/xmldsig-more#sha3-512");

	private final String id;
	private final String xadesID;

	DigestAlgorithm(String id, String xadesID) {
		this.id = id;
		this.xadesID = xadesID;
	}

	/** The JCA name. */
	public String getId() {
		return id;
	}

	/** The XML Signature digest method URI. */
	public String getXadesID() {
		return xadesID;
	}

	/** The algorithm of an XML Signature digest method URI, or null for an unknown one. */
	public static DigestAlgorithm valueFromXadesId(String xadesId) {
		for (DigestAlgorithm algorithm : values()) {
			if (algorithm.xadesID.equals(xadesId)) {
				return algorithm;
			}
		}
		return null;
	}
}
