/*
 * Wraps a Bouncy Castle time-stamp token parsed from DER bytes. It exposes the generation time and
 * the signer's certificate, which is looked up among the certificates embedded in the token.
 */
package zalmeno.dts;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.tsp.TSPException;

/**
 * An RFC 3161 time-stamp token, read from its DER encoding.
 */
public class TimeStampToken {

	private final org.bouncycastle.tsp.TimeStampToken token;

	public TimeStampToken(byte[] token) throws CapiException {
		try {
			// The bytes are first parsed as CMS SignedData and then checked as a time-stamp token.
			// Any failure in either step becomes a CapiException.
			this.token = new org.bouncycastle.tsp.TimeStampToken(
					new org.bouncycastle.cms.CMSSignedData(token));
		} catch (CMSException | TSPException | IOException e) {
			// The same code, 50053, is used for parse failures, a missing certificate and an
			// unconvertible certificate.
			throw new CapiException("Invalid time stamp token", 50053, e);
		}
	}

	/** The certificate of the TSA that signed the token, as carried in the token. */
	public Certificate getTSACert() throws CapiException {
		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
		if (matches.isEmpty()) {
			// A token that carries no certificates, or none matching the signer, ends here.
			throw new CapiException("The time stamp token holds no TSA certificate", 50053);
		}
		try {
			// When several certificates match, the first one returned by the store is used.
			return new Certificate(new JcaX509CertificateConverter().getCertificate(matches.iterator().next()));
		} catch (CertificateException e) {
			throw new CapiException("Invalid TSA certificate", 50053, e);
		}
	}

	/** The time of the stamp (genTime). */
	public Date getDate() {
		return token.getTimeStampInfo().getGenTime();
	}
}
