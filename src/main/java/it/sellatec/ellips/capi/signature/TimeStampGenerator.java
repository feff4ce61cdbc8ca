/*
 * Gets an RFC 3161 time-stamp token over a stream. It digests the stream's bytes with the
 * configured algorithm through the library's BouncyCastle provider. It then builds a request with
 * a random 64-bit nonce that asks for the TSA certificate, POSTs it to the TSA URL, and checks the
 * reply against the request. Every failure, whether in configuration, the network, or a refused or
 * mismatching response, becomes a TSAException with code 50054.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.tsa.TimeStampOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Asks a time-stamp authority, over HTTP as RFC 3161 describes, for a token over a stream.
 */
public final class TimeStampGenerator {

	private static final int TSA_ERROR = 50054;

	private TimeStampGenerator() {
	}

	/**
	 * Digests the stream, sends the request (certificate asked for, with a nonce) and checks the
	 * response against it.
	 *
	 * @return the DER encoding of the time-stamp token.
	 */
	public static byte[] timestamp(TimeStampOptions options, InputStream data) throws CapiException {
		if (options == null || options.getTsaUrl() == null) {
			throw new TSAException("No time stamp authority configured", TSA_ERROR);
		}
		byte[] imprint;
		try {
			// The whole stream is read into memory before digesting, so the heap must hold the
			// full input.
			imprint = MessageDigest.getInstance(options.getDigestAlgorithm().getId(), ProvUtils.bcProvider)
					.digest(IOUtils.toByteArray(data));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new TSAException("Unable to digest the data to stamp", TSA_ERROR, e);
		}
		TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
		requestGenerator.setCertReq(true);
		// The same JCA name is mapped to the request's algorithm OID, so the imprint and the
		// declared algorithm agree; for example, SHA-256 maps to the SHA-256 OID.
		ASN1ObjectIdentifier digestOid = new DefaultDigestAlgorithmIdentifierFinder()
				.find(options.getDigestAlgorithm().getId()).getAlgorithm();
		// new BigInteger(64, random) gives a nonce from 0 to 2^64 − 1, and the response must echo
		// it back.
		TimeStampRequest request = requestGenerator.generate(digestOid, imprint,
				new BigInteger(64, new SecureRandom()));

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(options.getTsaUrl()).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/timestamp-query");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getEncoded());
			}
			// A non-200 answer stops the call before parsing, because its body is then no
			// time-stamp response.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new TSAException("The time stamp authority answered HTTP " + connection.getResponseCode(),
						TSA_ERROR);
			}
			TimeStampResponse response;
			try (InputStream in = connection.getInputStream()) {
				response = new TimeStampResponse(in);
			}
			// A null token means the TSA did not grant the request; its status string, which may
			// be null, goes into the message.
			if (response.getTimeStampToken() == null) {
				throw new TSAException("The time stamp authority refused the request: "
						+ response.getStatusString(), TSA_ERROR);
			}
			// validate throws TSPException when the token does not match the request, for example
			// a different nonce or imprint, and that exception becomes a TSAException below.
			response.validate(request);
			return response.getTimeStampToken().getEncoded();
		} catch (IOException | TSPException e) {
			throw new TSAException("Unable to get a time stamp token: " + e.getMessage(), TSA_ERROR, e);
		} finally {
			// connection stays null when the URL or openConnection fails, so this guard keeps the
			// finally block from throwing.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
