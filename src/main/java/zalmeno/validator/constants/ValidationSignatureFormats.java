/*
 * Signature formats that validation steps can be tied to.
 */
package zalmeno.validator.constants;

public enum ValidationSignatureFormats {
	XADES
}
