/*
 * Tests SOAP signing. A Body fragment is passed with no signature mode. The generator returns an
 * envelope whose WS-Security header holds a one-hour Timestamp, the signer's certificate as a
 * binary token, and a signature over the timestamp and the Body. The Body is referenced by its
 * plain Id or its wsu:Id, and a Body with neither is refused with an error code.
 */
package it.sellatec.ellips.capi.xades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sellatec.ellips.capi.core.CapiException;

import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SoapSignatureGeneratorTest extends SigningFixture {

	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	@Test
	void bodyWithIdIsSignedInAWsSecurityHeader() throws Exception {
		// The input is only the Body. The non-ASCII text checks that the UTF-8 round trip keeps
		// characters intact.
		Document envelope = parse(run(options("<soapenv:Body Id=\"body-1\"><m:order xmlns:m=\"urn:shop\">7 caffè</m:order>"
				+ "</soapenv:Body>", null), new SoapSignatureGenerator()::sign));
		assertEquals("7 caffè", only(envelope, "urn:shop", "order").getTextContent());

		Element security = only(envelope, WSSE, "Security");
		Element timestamp = only(envelope, WSU, "Timestamp");
		assertEquals(security, timestamp.getParentNode());
		Instant created = Instant.parse(only(envelope, WSU, "Created").getTextContent());
		Instant expires = Instant.parse(only(envelope, WSU, "Expires").getTextContent());
		// Expires must lie exactly one hour after Created.
		assertEquals(Duration.ofHours(1), Duration.between(created, expires));
		Element token = only(envelope, WSSE, "BinarySecurityToken");
		// The MIME decoder accepts Base64 that is wrapped across lines.
		assertArrayEquals(signerCertificate().getEncoded(), Base64.getMimeDecoder().decode(token.getTextContent()));

		Element signature = only(envelope, DS, "Signature");
		assertEquals(security, signature.getParentNode());
		NodeList references = signature.getElementsByTagNameNS(DS, "Reference");
		// The timestamp reference comes first and the Body reference second.
		assertEquals("#Timestamp", ((Element) references.item(0)).getAttribute("URI"));
		assertEquals("#body-1", ((Element) references.item(1)).getAttribute("URI"));
		// The security token reference points at the token's X509Token id.
		assertEquals("#X509Token", only(envelope, WSSE, "Reference").getAttribute("URI"));
		assertValid(signature);
	}

	@Test
	void bodyWithAWsuIdIsSignedByThatId() throws Exception {
		Document envelope = parse(run(options("<soapenv:Body xmlns:wsu=\"" + WSU + "\" wsu:Id=\"body-2\">"
				+ "<m:order xmlns:m=\"urn:shop\">7</m:order></soapenv:Body>", null), new SoapSignatureGenerator()::sign));
		// Registers the namespaced wsu:Id as an ID, which parse skips, so that #body-2 resolves
		// during validation.
		only(envelope, "http://schemas.xmlsoap.org/soap/envelope/", "Body").setIdAttributeNS(WSU, "Id", true);

		Element signature = only(envelope, DS, "Signature");
		assertEquals("#body-2", ((Element) signature.getElementsByTagNameNS(DS, "Reference").item(1)).getAttribute("URI"));
		assertValid(signature);
	}

	@Test
	void bodyWithoutIdIsRefused() {
		CapiException refused = assertThrows(CapiException.class, () -> run(options(
				"<soapenv:Body><m:order xmlns:m=\"urn:shop\">7</m:order></soapenv:Body>", null),
				new SoapSignatureGenerator()::sign));
		// The refusal has to carry this exact code.
		assertEquals(50025, refused.getCode());
	}
}
