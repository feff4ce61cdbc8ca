/*
 * Collects the validation data gathered for one certificate in three mutable lists. The getters
 * return the lists themselves, so a caller such as LTResourceResolver fills them by adding to
 * them, in the order it gathers the data.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Certificate;

import java.util.ArrayList;
import java.util.List;

import zalmeno.validator.x509status.ocsp.OCSPResponse;

/**
 * The validation data of a certificate: its chain, CRLs and OCSP responses.
 */
public class LTResource {

	private final List<Certificate> certs = new ArrayList<Certificate>();
	private final List<CRL> crls = new ArrayList<CRL>();
	private final List<OCSPResponse> ocsps = new ArrayList<OCSPResponse>();

	public List<Certificate> getCerts() {
		return certs;
	}

	public List<CRL> getCrls() {
		return crls;
	}

	public List<OCSPResponse> getOcsps() {
		return ocsps;
	}
}
