/*
 * Stand-in for the outside services that signatures at levels T, LT and LTA reach, which can't be
 * had here: an RFC 3161 time-stamp authority (POST /tsa), an OCSP responder (POST /ocsp) and a CRL
 * distribution point (GET /crl). The tests and the example start it in-process on 127.0.0.1, on a
 * free port. It makes a test CA, a TSA certificate and signer certificates whose AIA OCSP and CRL
 * distribution point URLs name this server, and answers real requests with BouncyCastle.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LocalPki implements AutoCloseable {

	/** Alias and password of the signer's entry in the key stores that {@link #newSigner} makes. */
	public static final String SIGNER_ALIAS = "signer";
	public static final char[] PASSWORD = "changeit".toCharArray();

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final HttpServer server;
	private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
	/** Serial numbers of the certificates that the CA issued: OCSP answers good for these alone. */
	private final Set<BigInteger> issued = ConcurrentHashMap.newKeySet();
	private final KeyPair caKeys;
	private final X509Certificate caCert;
	private final KeyPair tsaKeys;
	private final X509Certificate tsaCert;

	public LocalPki() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tsa", exchange -> answer(exchange, "application/timestamp-reply", this::timestamp));
		server.createContext("/ocsp", exchange -> answer(exchange, "application/ocsp-response", this::ocsp));
		server.createContext("/crl", exchange -> answer(exchange, "application/pkix-crl", request -> crl()));
		server.start();
		caKeys = newKeyPair();
		caCert = issue("CN=Local Test CA", caKeys.getPublic(), "CN=Local Test CA", caKeys.getPrivate(), false,
				Extension.create(Extension.basicConstraints, true, new BasicConstraints(true)));
		tsaKeys = newKeyPair();
		tsaCert = issue("CN=Local Test TSA", tsaKeys.getPublic(), "CN=Local Test CA", caKeys.getPrivate(), true,
				Extension.create(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public X509Certificate getCaCertificate() {
		return caCert;
	}

	/** A store that holds the CA certificate. */
	public KeyStore certdb() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("ca", caCert);
		return store;
	}

	/**
	 * A key store holding a new RSA key and its certificate from the CA, under {@link #SIGNER_ALIAS};
	 * a qualified one declares QcCompliance.
	 */
	public KeyStore newSigner(String commonName, boolean qualified) throws Exception {
		KeyPair keys = newKeyPair();
		Extension[] extensions = qualified
				? new Extension[] {Extension.create(Extension.qCStatements, false,
						new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)))}
				: new Extension[0];
		X509Certificate cert = issue("CN=" + commonName, keys.getPublic(), "CN=Local Test CA", caKeys.getPrivate(),
				true, extensions);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(SIGNER_ALIAS, keys.getPrivate(), PASSWORD, new X509Certificate[] {cert, caCert});
		return store;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate; one that the CA issues names this server for OCSP and CRLs. */
	private X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
			boolean pointsHere, Extension... extensions) throws Exception {
		BigInteger serial = BigInteger.valueOf(serials.incrementAndGet());
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), serial,
				new Date(now - DAY), new Date(now + 365 * DAY), new X500Name(subject), key);
		for (Extension extension : extensions) {
			builder.addExtension(extension);
		}
		if (pointsHere) {
			builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url("/ocsp"))));
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, url("/crl")))), null, null)}));
		}
		issued.add(serial);
		return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey)));
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}

	private interface Answer {
		byte[] to(byte[] request) throws Exception;
	}

	private static void answer(HttpExchange exchange, String contentType, Answer answer) throws IOException {
		byte[] response;
		try (InputStream in = exchange.getRequestBody()) {
			response = answer.to(in.readAllBytes());
		} catch (Exception e) {
			// Any request that fails to parse or to answer gets a bare HTTP 400 with no body. A
			// real RFC 3161 authority or OCSP responder would instead return an encoded response
			// carrying an error status.
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	/** A token over the request's imprint, signed with the TSA key. */
	private byte[] timestamp(byte[] body) throws Exception {
		TimeStampRequest request = new TimeStampRequest(new ByteArrayInputStream(body));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
				digests().get(CertificateID.HASH_SHA1), new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		tokens.addCertificates(new JcaCertStore(Arrays.asList(tsaCert, caCert)));
		return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
				.generate(request, BigInteger.valueOf(serials.incrementAndGet()), new Date()).getEncoded();
	}

	/** Good for each certificate that the CA issued, unknown for any other. */
	private byte[] ocsp(byte[] body) throws Exception {
		OCSPReq request = new OCSPReq(body);
		X509CertificateHolder ca = new JcaX509CertificateHolder(caCert);
		BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caCert.getPublicKey(),
				digests().get(CertificateID.HASH_SHA1));
		Date now = new Date();
		for (Req entry : request.getRequestList()) {
			CertificateID id = entry.getCertID();
			boolean known = id.matchesIssuer(ca, digests()) && issued.contains(id.getSerialNumber());
			builder.addResponse(id, known ? CertificateStatus.GOOD : new UnknownStatus(), now,
					new Date(now.getTime() + DAY), null);
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				builder.build(signer(caKeys.getPrivate()), new X509CertificateHolder[] {ca}, now)).getEncoded();
	}

	/** A CRL of the CA that revokes nothing. */
	private byte[] crl() throws Exception {
		Date now = new Date();
		X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(caCert, now);
		builder.setNextUpdate(new Date(now.getTime() + DAY));
		return builder.build(signer(caKeys.getPrivate())).getEncoded();
	}

	private static DigestCalculatorProvider digests() throws Exception {
		return new JcaDigestCalculatorProviderBuilder().build();
	}
}
