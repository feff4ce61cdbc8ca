/*
 * Walks a certificate's issuer chain upward, finding each issuer in a CA KeyStore, and for each
 * certificate below the root downloads the OCSP response and CRL its extensions point to. resolve
 * drives the walk. findIssuer and issuedBy pick issuers by a name match plus a signature check.
 * ocspUrl, crlUrl and uri read URLs out of the AIA and CRL distribution point extensions.
 * requestOcsp and downloadCrl go out over HTTP through fetch, using the NetworkConfig timeouts. A
 * network or store failure surfaces as IOException or CapiException code 50040 and ends the whole
 * resolve.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.NetworkConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;

import zalmeno.validator.x509status.ocsp.OCSPResponse;

/**
 * Gathers the validation data of a certificate: its issuer chain from a store of CA certificates,
 * and the OCSP responses and CRLs that the chain's certificates point to.
 */
public class LTResourceResolver {

	private static final int RESOLVER_ERROR = 50040;

	private final NetworkConfig networkConfig;
	private final Logger logger;
	private final KeyStore certdb;

	public LTResourceResolver(NetworkConfig networkConfig, Logger logger, KeyStore certdb) {
		this.networkConfig = networkConfig;
		this.logger = logger;
		this.certdb = certdb;
	}

	/**
	 * The chain from the certificate up to a self-signed root, and for each non-root certificate of
	 * it the OCSP response from its AIA OCSP URL and the CRL from its distribution point URL.
	 *
	 * @param date the time at which the issuers must be valid.
	 */
	public LTResource resolve(Certificate certificate, Date date)
			throws CapiException, IOException, CertificateException {
		LTResource resource = new LTResource();
		X509Certificate cert = certificate.getInternalCert();
		// Each pass adds the current certificate first, so the target lands at index 0. For a
		// leaf, intermediate and root it yields certs [leaf, intermediate, root] and up to two
		// OCSP responses and two CRLs.
		while (cert != null) {
			resource.getCerts().add(new Certificate(cert));
			// A self-signed certificate ends the walk after being added, so roots get no OCSP or
			// CRL lookup.
			if (issuedBy(cert, cert)) {
				break;
			}
			// The issuer is looked up before the fetches because the OCSP request needs it; with
			// no issuer, the OCSP step is skipped but the CRL is still fetched.
			X509Certificate issuer = findIssuer(cert, date);
			Extensions extensions = new JcaX509CertificateHolder(cert).getExtensions();
			String ocspUrl = ocspUrl(AuthorityInformationAccess.fromExtensions(extensions));
			if (ocspUrl != null && issuer != null) {
				resource.getOcsps().add(new OCSPResponse(requestOcsp(ocspUrl, cert, issuer)));
			}
			String crlUrl = crlUrl(CRLDistPoint.fromExtensions(extensions));
			if (crlUrl != null) {
				resource.getCrls().add(new CRL(downloadCrl(crlUrl)));
			}
			// The warning comes after the CRL fetch; the loop then ends because cert becomes null,
			// and the chain stops at this certificate.
			if (issuer == null) {
				logger.warn("No issuer of {} in the certificate store", cert.getSubjectX500Principal());
			}
			cert = issuer;
		}
		return resource;
	}

	private X509Certificate findIssuer(X509Certificate cert, Date date) throws CapiException {
		// Without a store no issuer is ever found, so the chain holds only the given certificate.
		if (certdb == null) {
			return null;
		}
		try {
			// The first matching alias in the store's enumeration order wins; a null date skips
			// the validity check.
			for (String alias : Collections.list(certdb.aliases())) {
				java.security.cert.Certificate candidate = certdb.getCertificate(alias);
				if (candidate instanceof X509Certificate && issuedBy(cert, (X509Certificate) candidate)
						&& (date == null || validAt((X509Certificate) candidate, date))) {
					return (X509Certificate) candidate;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CapiException("Unable to read the certificate store", RESOLVER_ERROR, e);
		}
		return null;
	}

	private static boolean issuedBy(X509Certificate cert, X509Certificate issuer) {
		// Names are compared first as a cheap filter, and only a name match leads to the signature
		// check.
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			// A successful verify proves the candidate's key signed the certificate; any failure,
			// including an unsupported algorithm, counts as not issued by it.
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static boolean validAt(X509Certificate cert, Date date) {
		try {
			cert.checkValidity(date);
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	private static String ocspUrl(AuthorityInformationAccess aia) {
		if (aia != null) {
			for (AccessDescription description : aia.getAccessDescriptions()) {
				// Only the first OCSP access description holding a URI is used; other access
				// methods and non-URI locations are skipped.
				if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())) {
					String url = uri(description.getAccessLocation());
					if (url != null) {
						return url;
					}
				}
			}
		}
		return null;
	}

	private static String crlUrl(CRLDistPoint distPoint) {
		if (distPoint != null) {
			for (DistributionPoint point : distPoint.getDistributionPoints()) {
				DistributionPointName name = point.getDistributionPoint();
				// Only full names are read, so relative-name distribution points are skipped; the
				// first URI of the first usable point wins.
				if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
					for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
						String url = uri(generalName);
						if (url != null) {
							return url;
						}
					}
				}
			}
		}
		return null;
	}

	private static String uri(GeneralName name) {
		// Other general-name kinds, such as directory names, give null, so the callers keep
		// searching.
		if (name.getTagNo() != GeneralName.uniformResourceIdentifier) {
			return null;
		}
		// A URI general name holds an IA5String, which is read here as plain text.
		return ASN1IA5String.getInstance(name.getName()).getString();
	}

	private OCSPResp requestOcsp(String url, X509Certificate cert, X509Certificate issuer)
			throws CapiException, IOException {
		try {
			// The CertificateID takes SHA-1 hashes of the issuer's name and public key plus the
			// certificate's serial number, which is why an issuer is required.
			CertificateID id = new CertificateID(
					new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
			// The request is built for this one certificate, DER-encoded, and sent by POST.
			byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
			OCSPResp response = new OCSPResp(fetch(url, request, "application/ocsp-request"));
			// Any response status other than SUCCESSFUL is an error; the certificate status inside
			// a successful response is not examined here.
			if (response.getStatus() != OCSPResp.SUCCESSFUL) {
				throw new CapiException("The OCSP responder at " + url + " answered status " + response.getStatus(),
						RESOLVER_ERROR);
			}
			logger.debug("OCSP response for {} from {}", cert.getSubjectX500Principal(), url);
			return response;
		} catch (OperatorCreationException | OCSPException | CertificateException e) {
			throw new CapiException("Unable to build the OCSP request", RESOLVER_ERROR, e);
		}
	}

	private X509CRL downloadCrl(String url) throws CapiException, IOException, CertificateException {
		try {
			// The CRL is fetched by a plain GET, since fetch sends no body when body is null, and
			// it is parsed by the JDK X.509 factory.
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
					.generateCRL(new ByteArrayInputStream(fetch(url, null, null)));
			logger.debug("CRL from {}", url);
			return crl;
		} catch (CRLException e) {
			throw new CapiException("Invalid CRL at " + url, RESOLVER_ERROR, e);
		}
	}

	/** A GET, or a POST of the body when there is one. */
	private byte[] fetch(String url, byte[] body, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(networkConfig.getConnectTimeout());
			connection.setReadTimeout(networkConfig.getReadTimeout());
			// A body switches the call from GET to POST. setDoOutput must come before
			// getOutputStream, and closing that stream completes the body.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			// Any status but 200 raises an IOException naming the URL and code, so a 204 or 3xx
			// answer fails too.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				return IOUtils.toByteArray(in);
			}
		} finally {
			// disconnect runs on every path, including thrown errors.
			connection.disconnect();
		}
	}
}
