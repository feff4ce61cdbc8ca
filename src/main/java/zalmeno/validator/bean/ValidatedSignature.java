package zalmeno.validator.bean;

import it.sellatec.ellips.capi.signature.SignatureProfile;

/**
 * A signature under validation: its format's signer data, whether its signature value verified,
 * and the profile it follows.
 */
public class ValidatedSignature {

	private final Object signerInfoData;
	private final boolean signatureValueVerified;
	private final SignatureProfile<?> signatureProfile;

	public ValidatedSignature(Object signerInfoData, boolean signatureValueVerified,
			SignatureProfile<?> signatureProfile) {
		this.signerInfoData = signerInfoData;
		this.signatureValueVerified = signatureValueVerified;
		this.signatureProfile = signatureProfile;
	}

	/** The format's data, such as a XadesSignerInfoData. */
	public Object getSignerInfoData() {
		return signerInfoData;
	}

	public boolean isSignatureValueVerified() {
		return signatureValueVerified;
	}

	public SignatureProfile<?> getSignatureProfile() {
		return signatureProfile;
	}
}
