/*
 * Bundles the signature, the signer's certificate and the configuration that every validation
 * sub-step reads. It is immutable once built. Any of the three may be null, and the sub-steps
 * check for that themselves.
 */
package zalmeno.validator.steps;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedSignature;

/**
 * What the steps validate: the signature, the signer's certificate with its issuer chain, and the
 * configuration.
 */
public class ValidationContextParameters {

	private final ValidatedSignature signature;
	/**
	 * The rest of the chain is reached through ValidatedCertificate.getIssuer, which ends at null.
	 */
	private final ValidatedCertificate signerCertificate;
	private final ValidationConfig config;

	public ValidationContextParameters(ValidatedSignature signature, ValidatedCertificate signerCertificate,
			ValidationConfig config) {
		this.signature = signature;
		this.signerCertificate = signerCertificate;
		this.config = config;
	}

	public ValidatedSignature getSignature() {
		return signature;
	}

	public ValidatedCertificate getSignerCertificate() {
		return signerCertificate;
	}

	public ValidationConfig getConfig() {
		return config;
	}
}
