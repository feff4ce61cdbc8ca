/*
 * Wraps a JDK X509Certificate, built from an existing object or by parsing DER bytes, and gives
 * its DER and Base64 encodings. Equality and hashing both go through getDerEncoded, so wrappers of
 * separately parsed copies of one certificate are equal and hash alike. Parse and encoding
 * failures become CapiException code 1004, which equals and hashCode absorb.
 */
package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;

/**
 * An X.509 certificate; two certificates are equal when their DER encodings are.
 */
public class Certificate {

	private final X509Certificate internalCert;

	public Certificate(X509Certificate cert) {
		this.internalCert = cert;
	}

	public Certificate(byte[] der) throws CapiException {
		try {
			// CertificateFactory parses the bytes, and a parse failure becomes CapiException code
			// 1004, the same code as an encoding failure.
			this.internalCert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
		} catch (CertificateException e) {
			throw new CapiException("Unable to parse certificate", 1004, e);
		}
	}

	public X509Certificate getInternalCert() {
		return internalCert;
	}

	public byte[] getDerEncoded() throws CapiException {
		try {
			return internalCert.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new CapiException("Unable to encode certificate", 1004, e);
		}
	}

	/** The Base64 text of the DER encoding. */
	public String getEncoded() throws CapiException {
		return Base64.toBase64String(getDerEncoded());
	}

	public BigInteger getSerialNumber() {
		return internalCert.getSerialNumber();
	}

	/** Whether the certificate was verified on a remote signing device; never set here. */
	public boolean isRsVerified() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Certificate)) {
			return false;
		}
		try {
			return Arrays.equals(getDerEncoded(), ((Certificate) obj).getDerEncoded());
		} catch (CapiException e) {
			// A certificate that cannot be encoded equals no other.
			return false;
		}
	}

	@Override
	public int hashCode() {
		try {
			return Arrays.hashCode(getDerEncoded());
		} catch (CapiException e) {
			// Returning 0 on failure keeps hashCode free of checked exceptions.
			return 0;
		}
	}
}
