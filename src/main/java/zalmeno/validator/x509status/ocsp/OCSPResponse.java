package zalmeno.validator.x509status.ocsp;

import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * An OCSP response as the responder sent it.
 */
public class OCSPResponse {

	private final OCSPResp fullOcspResponse;

	public OCSPResponse(OCSPResp fullOcspResponse) {
		this.fullOcspResponse = fullOcspResponse;
	}

	public OCSPResp getFullOcspResponse() {
		return fullOcspResponse;
	}
}
