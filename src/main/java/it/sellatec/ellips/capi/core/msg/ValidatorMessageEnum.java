/*
 * Lists the validation messages, each constant carrying an English template that MessageFactory
 * fills through MessageFormat, so {0} takes the first argument passed, {1} the second and so on.
 */
package it.sellatec.ellips.capi.core.msg;

/**
 * The validation messages, each with its English text; {0} and the like stand for the message's
 * arguments.
 */
public enum ValidatorMessageEnum {
	/**
	 * A template without placeholders ignores whatever arguments are passed with it.
	 */
	ES0001_INVALID_SIGNATURE("The signature is not valid"),
	ES0002_FORMAT_NOT_RECOGNIZED("The signature's data can't be read ({0})"),
	ES0003_SIGNATURE_VALUE_NOT_VERIFIED("The signature value does not verify ({0})"),
	IS0005_SIGN_VALID("The signature is valid"),
	EC0003_CERT_NOT_RELIABLE("The certificate is not reliable"),
	ES0020_NO_REFERENCES_FOUND("The signature holds no references ({0})"),
	ES0021_NO_REFERENCE_FOR_KEYINFO_FOUND("No reference covers the KeyInfo and no signing certificate matches the signer ({0})"),
	ES0022_NO_REFERENCE_FOR_SIGNEDPROPS_FOUND("No reference covers the SignedProperties ({0})"),
	ES0023_XADES_ALL_SIGNING_CERTS_NOT_MATCH("A signing certificate entry matches neither the signer nor its issuers ({0})"),
	ES0024_NO_SIGNING_CERTIFICATE("The signed properties hold no signing certificate ({0})"),
	WS0015_NO_ISSUER_NAME("A signing certificate entry has no issuer name ({0})"),
	WS0016_CERT_NOT_QUALIFIED("The signer certificate does not declare itself qualified ({0})"),
	/**
	 * This template uses three arguments, so callers must pass three: for example {ctx, "A", "B"}
	 * gives "The signature follows the profile A, not B (ctx)".
	 */
	WS0017_PROFILE_MISMATCH("The signature follows the profile {1}, not {2} ({0})");

	private final String text;

	ValidatorMessageEnum(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
