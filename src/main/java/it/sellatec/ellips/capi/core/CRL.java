/*
 * Wraps a JDK X509CRL so that CRLs compare and hash by their encoded bytes, letting lists and sets
 * tell two CRLs apart or match them whatever object each was parsed into.
 */
package it.sellatec.ellips.capi.core;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Arrays;

/**
 * An X.509 CRL; two CRLs are equal when their encodings are.
 */
public class CRL {

	private final X509CRL internalCRL;

	public CRL(X509CRL crl) {
		this.internalCRL = crl;
	}

	public X509CRL getInternalCRL() {
		return internalCRL;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CRL)) {
			return false;
		}
		try {
			return Arrays.equals(internalCRL.getEncoded(), ((CRL) obj).internalCRL.getEncoded());
		} catch (CRLException e) {
			// When either encoding fails, the two CRLs count as unequal.
			return false;
		}
	}

	@Override
	public int hashCode() {
		try {
			return Arrays.hashCode(internalCRL.getEncoded());
		} catch (CRLException e) {
			return 0;
		}
	}
}
