package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;

/**
 * The time-stamp authority to ask, and the digest algorithm of the imprint sent to it.
 */
public class TimeStampOptions {

	private String tsaUrl;
	private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;

	public String getTsaUrl() {
		return tsaUrl;
	}

	public void setTsaUrl(String tsaUrl) {
		this.tsaUrl = tsaUrl;
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}
}
