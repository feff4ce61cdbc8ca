package zalmeno.validator.xades.bean;

import java.math.BigInteger;

/**
 * A Cert entry of SigningCertificate (version 1) or SigningCertificateV2 (version 2).
 */
public class XadesSigningCertificate {

	private final int version;
	private final String issuerName;
	private final BigInteger serialNumber;
	private final String digestMethod;
	private final String digestValue;

	/**
	 * @param digestMethod the XML Signature digest method URI.
	 * @param digestValue the Base64 text of the certificate's digest.
	 */
	public XadesSigningCertificate(int version, String issuerName, BigInteger serialNumber, String digestMethod,
			String digestValue) {
		this.version = version;
		this.issuerName = issuerName;
		this.serialNumber = serialNumber;
		this.digestMethod = digestMethod;
		this.digestValue = digestValue;
	}

	public int getVersion() {
		return version;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public String getDigestMethod() {
		return digestMethod;
	}

	public String getDigestValue() {
		return digestValue;
	}
}
