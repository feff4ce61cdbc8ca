/*
 * Tests the XAdES generator end to end. Each test builds options over the sample invoice or an
 * earlier result and runs sign, addSign or updateSign. It then inspects the DOM and checks every
 * signature with JDK validation. The tests cover the enveloped, enveloping, detached and
 * detached-internal modes, configured transforms, countersignatures chosen by a colon-separated
 * signature path, and raising a signature from BES to T, LT and LTA against the local time-stamp
 * authority. They also cover the ETSI EN profile, a stylesheet reference, and refusal of bad
 * options. Results are fed back as input to later calls, so most tests chain several generator
 * runs.
 */
package it.sellatec.ellips.capi.xades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.tsa.TimeStampOptions;
import it.sellatec.ellips.capi.xades.enums.XadesSignatureProfile;
import it.sellatec.ellips.capi.xades.exception.XadesModeException;
import it.sellatec.ellips.capi.xml.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.LocalPki;

class XadesSignatureGeneratorTest extends SigningFixture {

	/**
	 * Namespace of most qualifying properties; ArchiveTimeStamp is looked up in the 1.4.1
	 * namespace below.
	 */
	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	static final String XADES141 = "http://uri.etsi.org/01903/v1.4.1#";

	@TempDir
	Path dir;

	/**
	 * Adds the local time-stamp authority, the PKI's certificate store and a level, which together
	 * let the generator stamp and gather validation data.
	 */
	static XadesSignatureOptions withTsa(XadesSignatureOptions options, SignatureLevel level) throws Exception {
		TimeStampOptions timeStampOptions = new TimeStampOptions();
		timeStampOptions.setTsaUrl(pki.url("/tsa"));
		options.setTimeStampOptions(timeStampOptions);
		options.setCertdb(pki.certdb());
		options.setSignatureLevel(level);
		return options;
	}

	/**
	 * Collects every descendant ds:Reference. For a countersigned signature this includes the
	 * nested signature's references after its own, since SignedInfo precedes the Object that holds
	 * them.
	 */
	static List<Element> references(Element signature) {
		List<Element> references = new ArrayList<Element>();
		NodeList nodes = signature.getElementsByTagNameNS(DS, "Reference");
		for (int i = 0; i < nodes.getLength(); i++) {
			references.add((Element) nodes.item(i));
		}
		return references;
	}

	/** The ds:Signature that a property belongs to. */
	static Element signatureOf(Node node) {
		// Starts from the parent, so a Signature node passed in yields its enclosing signature. It
		// matches on local name only and needs such an ancestor to exist.
		do {
			node = node.getParentNode();
		} while (!"Signature".equals(node.getLocalName()));
		return (Element) node;
	}

	static byte[] write(Document document) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transform serializes the DOM, so a modified document can be fed back as
		// input bytes.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	@Test
	void envelopedBesSignatureUnderTheRootVerifies() throws Exception {
		Document signed = sign(options(XML, SignatureMode.ENVELOPED));

		Element signature = only(signed, DS, "Signature");
		assertEquals("invoice", signature.getParentNode().getLocalName());
		// An empty URI means the whole document, with the signature itself removed by the
		// enveloped transform.
		assertEquals("", references(signature).get(0).getAttribute("URI"));
		// The BES properties SigningCertificate and SigningTime must each appear exactly once.
		only(signed, XADES, "SigningCertificate");
		only(signed, XADES, "SigningTime");
		assertValid(signature);
	}

	@Test
	void envelopedSignatureAtLocationOverTargetVerifies() throws Exception {
		XadesSignatureOptions options = options(XML, SignatureMode.ENVELOPED);
		// The location places the signature inside header, and the target id makes the reference
		// #head instead of the whole document.
		options.setXmlSignatureLocation("header");
		options.setXmlTargetID("head");
		options.setDigestAlgorithm(DigestAlgorithm.SHA512);
		Document signed = sign(options);

		Element signature = only(signed, DS, "Signature");
		assertEquals("header", signature.getParentNode().getLocalName());
		assertEquals("#head", references(signature).get(0).getAttribute("URI"));
		// The signature method follows the chosen digest, so SHA-512 gives rsa-sha512.
		assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
				only(signed, DS, "SignatureMethod").getAttribute("Algorithm"));
		assertValid(signature);
	}

	@Test
	void envelopingSignatureCarriesXmlAndTextInAnObject() throws Exception {
		Document xml = sign(options(XML, SignatureMode.ENVELOPING));
		// In enveloping mode the Signature is the root and the invoice is the first child of its
		// ds:Object.
		Element signature = xml.getDocumentElement();
		assertEquals("Signature", signature.getLocalName());
		assertEquals("invoice", xml.getElementsByTagNameNS(DS, "Object").item(0).getFirstChild().getLocalName());
		assertValid(signature);

		XadesSignatureOptions options = options("plain text", SignatureMode.ENVELOPING);
		options.setXmlMimetype("text/plain");
		Document text = sign(options);
		// Text input goes into the Object with a trailing newline added.
		assertEquals("plain text\n", text.getElementsByTagNameNS(DS, "Object").item(0).getTextContent());
		// The MimeType property written here is application/octet-stream, even though the options
		// set text/plain.
		assertEquals("application/octet-stream",
				text.getElementsByTagNameNS(XADES, "MimeType").item(0).getTextContent());
		assertValid(text.getDocumentElement());
	}

	@Test
	void configuredTransformsAreSigned() throws Exception {
		XadesTransformation xpath = new XadesTransformation();
		xpath.setAlgorithm("http://www.w3.org/TR/1999/REC-xpath-19991116");
		// This XPath filter keeps only the total element and its content in the referenced data.
		xpath.setValue("ancestor-or-self::*[local-name()='total']");
		XadesSignatureOptions enveloped = options(XML, SignatureMode.ENVELOPED);
		enveloped.getXmlTransforms().add(xpath);
		Document signed = sign(enveloped);
		// The configured expression must appear verbatim in the signed ds:XPath element.
		assertEquals(xpath.getValue(), only(signed, DS, "XPath").getTextContent());
		assertValid(only(signed, DS, "Signature"));

		XadesTransformation c14n = new XadesTransformation();
		c14n.setAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
		XadesSignatureOptions enveloping = options(XML, SignatureMode.ENVELOPING);
		enveloping.getXmlTransforms().add(c14n);
		assertValid(sign(enveloping).getDocumentElement());
	}

	@Test
	void detachedSignatureReferencesTheInputByNameAndEachDetachedUri() throws Exception {
		// The input file is written beside the notes so that its relative name resolves against
		// dir during validation.
		Files.writeString(dir.resolve("invoice.xml"), XML);
		Path note = Files.writeString(dir.resolve("note.txt"), "a detached note");
		Path other = Files.writeString(dir.resolve("other.txt"), "another detached note");
		XadesSignatureOptions options = options(XML, SignatureMode.DETACHED);
		options.getInput().setName("invoice.xml");
		options.getDetachedURI().add(note.toUri().toString());
		options.getDetachedURI().add(other.toUri().toString());
		Document signed = sign(options);

		Element signature = signed.getDocumentElement();
		List<Element> references = references(signature);
		// Detached URIs are referenced in the order they were added, and the input follows them by
		// its name.
		assertEquals(note.toUri().toString(), references.get(0).getAttribute("URI"));
		assertEquals(other.toUri().toString(), references.get(1).getAttribute("URI"));
		// Each reference needs its own Id; equal Ids would break ID lookup in the document.
		assertNotEquals(references.get(0).getAttribute("Id"), references.get(1).getAttribute("Id"));
		assertEquals("invoice.xml", references.get(2).getAttribute("URI"));
		assertValid(signature, dir.toUri().toString());
	}

	@Test
	void detachedInternalSignatureWrapsTheInputOrSignsBesideAnExistingSignature() throws Exception {
		Document fresh = sign(options(XML, SignatureMode.DETACHED_INTERNAL));
		assertEquals("Envelope", fresh.getDocumentElement().getLocalName());
		// A fresh detached-internal signature wraps the input. The Envelope's first child is a
		// ds:Object holding the invoice with MimeType text/xml, and it is referenced by its Id.
		Element object = (Element) fresh.getDocumentElement().getFirstChild();
		assertEquals("invoice", ((Element) object.getFirstChild()).getLocalName());
		assertEquals("text/xml", object.getAttribute("MimeType"));
		assertEquals("#" + object.getAttribute("Id"), references(only(fresh, DS, "Signature")).get(0)
				.getAttribute("URI"));
		assertValid(only(fresh, DS, "Signature"));

		byte[] enveloping = run(options(XML, SignatureMode.ENVELOPING), new XadesSignatureGenerator()::sign);
		// When the input is already a signature, the new one is placed beside it in an Envelope.
		// It references the signed object through an xpointer id, so the result holds two
		// signatures.
		Document beside = sign(options(enveloping, SignatureMode.DETACHED_INTERNAL));
		assertEquals("Envelope", beside.getDocumentElement().getLocalName());
		List<Element> signatures = signatures(beside);
		assertEquals(2, signatures.size());
		assertTrue(references(signatures.get(1)).get(0).getAttribute("URI").startsWith("#xpointer(id('SignedObject-"));
		assertValid(signatures.get(0));
		assertValid(signatures.get(1));
	}

	@Test
	void countersignaturesByPathSignTheTargetSignatureValue() throws Exception {
		byte[] signed = run(options(XML, SignatureMode.ENVELOPED), new XadesSignatureGenerator()::sign);
		XadesSignatureOptions counter = options(signed, null);
		// Path 0 is the first signature of the document; 0:0 is the first countersignature of that
		// signature.
		counter.setSignaturePath("0");
		byte[] countersigned = run(counter, new XadesSignatureGenerator()::sign);
		XadesSignatureOptions nested = options(countersigned, null);
		nested.setSignaturePath("0:0");
		Document document = parse(run(nested, new XadesSignatureGenerator()::sign));

		List<Element> signatures = signatures(document);
		// Original, countersignature and nested countersignature, in that document order.
		assertEquals(3, signatures.size());
		for (int i = 1; i < 3; i++) {
			Element target = signatures.get(i - 1);
			Element countersignature = signatures.get(i);
			assertEquals("CounterSignature", countersignature.getParentNode().getLocalName());
			// Six levels up, through CounterSignature, UnsignedSignatureProperties,
			// UnsignedProperties, QualifyingProperties and ds:Object, is the signature that was
			// countersigned.
			assertEquals(target, countersignature.getParentNode().getParentNode().getParentNode().getParentNode()
					.getParentNode().getParentNode());
			Element reference = references(countersignature).get(0);
			assertEquals("http://uri.etsi.org/01903#CountersignedSignature", reference.getAttribute("Type"));
			// The countersignature covers only the target's SignatureValue, whose Id is the
			// target's Id prefixed with SignatureValue-.
			assertEquals("#SignatureValue-" + target.getAttribute("Id"), reference.getAttribute("URI"));
		}
		for (Element signature : signatures) {
			assertValid(signature);
		}
	}

	@Test
	void countersignatureOfASignatureWithoutQualifyingPropertiesPutsThemInAnObject() throws Exception {
		Document plain = parse(XML.getBytes(StandardCharsets.UTF_8));
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// Builds a bare XMLDSig signature with the JDK API, with Id plain and no Object, so the
		// generator has no QualifyingProperties to extend.
		Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
				List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(reference));
		DOMSignContext context = new DOMSignContext(signer.getKey(LocalPki.SIGNER_ALIAS, LocalPki.PASSWORD),
				plain.getDocumentElement());
		// The ds prefix keeps the element names matching the lookups of the fixture.
		context.putNamespacePrefix(DS, "ds");
		factory.newXMLSignature(signedInfo, null, null, "plain", "SignatureValue-plain").sign(context);
		XadesSignatureOptions counter = options(write(plain), null);
		counter.setSignaturePath("0");
		Document document = parse(run(counter, new XadesSignatureGenerator()::sign));

		List<Element> signatures = signatures(document);
		// Four levels up from the countersignature is the QualifyingProperties created for the
		// plain signature.
		Element qualifyingProperties = (Element) signatures.get(1).getParentNode().getParentNode().getParentNode()
				.getParentNode();
		assertEquals("#plain", qualifyingProperties.getAttribute("Target"));
		Element object = (Element) qualifyingProperties.getParentNode();
		assertEquals(DS, object.getNamespaceURI());
		assertEquals("Object", object.getLocalName());
		// The new Object is appended to the plain signature. The plain signature still verifies
		// because its whole-document reference excludes the signature through the enveloped
		// transform.
		assertEquals(signatures.get(0), object.getParentNode());
		assertValid(signatures.get(0));
		assertValid(signatures.get(1));
	}

	@Test
	void countersignatureAtLtaIsArchiveStampedInItsOwnProperties() throws Exception {
		byte[] signed = run(options(XML, SignatureMode.ENVELOPED), new XadesSignatureGenerator()::sign);
		XadesSignatureOptions counter = withTsa(options(signed, null), SignatureLevel.LTA);
		counter.setSignaturePath("0");
		Document document = parse(run(counter, new XadesSignatureGenerator()::sign));

		List<Element> signatures = signatures(document);
		// The archive stamp appears once, and it belongs to the countersignature, not the
		// signature it countersigns.
		assertEquals(signatures.get(1), signatureOf(only(document, XADES141, "ArchiveTimeStamp")));
		assertValid(signatures.get(0));
		assertValid(signatures.get(1));
	}

	@Test
	void countersignatureOfAMissingSignatureIsRefused() throws Exception {
		byte[] signed = run(options(XML, SignatureMode.ENVELOPED), new XadesSignatureGenerator()::sign);
		XadesSignatureOptions counter = options(signed, null);
		// The document has only signature 0, so path 1 has no target.
		counter.setSignaturePath("1");
		assertEquals(1003, assertThrows(CapiException.class, () -> sign(counter)).getCode());
	}

	@Test
	void addSignPutsASecondEnvelopedSignatureBesideTheFirstAndRefusesAConflictingMode() throws Exception {
		byte[] signed = run(options(XML, SignatureMode.ENVELOPED), new XadesSignatureGenerator()::sign);
		Document twice = parse(run(options(signed, SignatureMode.ENVELOPED), new XadesSignatureGenerator()::addSign));

		List<Element> signatures = signatures(twice);
		assertEquals(2, signatures.size());
		// The second enveloped signature becomes a child of the root, beside the first.
		assertEquals(twice.getDocumentElement(), signatures.get(1).getParentNode());
		assertValid(signatures.get(0));
		assertValid(signatures.get(1));

		XadesModeException refused = assertThrows(XadesModeException.class,
				() -> run(options(signed, SignatureMode.ENVELOPING), new XadesSignatureGenerator()::addSign));
		// The refused mode is reported along with the permitted mode, which matches the existing
		// signature.
		assertEquals(SignatureMode.ENVELOPED, refused.getPermit_mode());
	}

	@Test
	void levelTStampsTheCanonicalSignatureValue() throws Exception {
		Document signed = sign(withTsa(options(XML, SignatureMode.ENVELOPED), SignatureLevel.T));

		Element signature = only(signed, DS, "Signature");
		byte[] token = Base64.getMimeDecoder().decode(only(signed, XADES, "EncapsulatedTimeStamp").getTextContent());
		TimeStampToken timeStamp = new TimeStampToken(new CMSSignedData(token));
		Element signatureValue = only(signed, DS, "SignatureValue");
		// The stamped data is the SignatureValue element canonicalized with C14N 1.1 with
		// comments. Its SHA-256 digest must equal the token's message imprint.
		byte[] canonical = XMLUtils.transformElement(signatureValue,
				"http://www.w3.org/2006/12/xml-c14n11#WithComments", null);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(canonical),
				timeStamp.getTimeStampInfo().getMessageImprintDigest());
		// Level T carries no revocation data.
		assertEquals(0, signed.getElementsByTagNameNS(XADES, "RevocationValues").getLength());
		assertValid(signature);
	}

	@Test
	void levelLtaAddsValidationDataAndAnArchiveTimeStamp() throws Exception {
		Document signed = sign(withTsa(options(XML, SignatureMode.ENVELOPED), SignatureLevel.LTA));

		assertLta(signed);
		assertValid(only(signed, DS, "Signature"));
	}

	static void assertLta(Document signed) throws Exception {
		only(signed, XADES, "SignatureTimeStamp");
		Element certificateValues = only(signed, XADES, "CertificateValues");
		// Whitespace is stripped because the encoded certificates may be wrapped across lines.
		String values = certificateValues.getTextContent().replaceAll("\\s", "");
		for (Certificate expected : new Certificate[] {
				signerCertificate(), pki.getCaCertificate()}) {
			assertTrue(values.contains(Base64.getEncoder().encodeToString(expected.getEncoded())));
		}
		// Exactly three certificates, of which the signer's and the CA's are checked by content.
		assertEquals(3, certificateValues.getElementsByTagNameNS(XADES, "EncapsulatedX509Certificate").getLength());
		assertEquals(2, signed.getElementsByTagNameNS(XADES, "EncapsulatedOCSPValue").getLength());
		// At least one CRL value, and exactly two OCSP values.
		assertTrue(signed.getElementsByTagNameNS(XADES, "EncapsulatedCRLValue").getLength() > 0);
		only(signed, XADES141, "ArchiveTimeStamp");
	}

	@Test
	void updateSignRaisesABesSignatureToTAndThenToLta() throws Exception {
		byte[] bes = run(options(XML, SignatureMode.ENVELOPED), new XadesSignatureGenerator()::sign);
		XadesSignatureOptions toT = withTsa(options(bes, null), SignatureLevel.T);
		toT.setSignaturePath("0");
		// updateSign raises the signature at path 0 in place, and the T result is then raised
		// again to LTA.
		byte[] t = run(toT, new XadesSignatureGenerator()::updateSign);
		Document levelT = parse(t);
		only(levelT, XADES, "SignatureTimeStamp");
		assertEquals(0, levelT.getElementsByTagNameNS(XADES, "RevocationValues").getLength());
		assertValid(only(levelT, DS, "Signature"));

		XadesSignatureOptions toLta = withTsa(options(t, null), SignatureLevel.LTA);
		toLta.setSignaturePath("0");
		Document lta = parse(run(toLta, new XadesSignatureGenerator()::updateSign));
		assertLta(lta);
		assertValid(only(lta, DS, "Signature"));
	}

	@Test
	void updateSignStampsASignatureWhoseCountersignatureAloneIsStamped() throws Exception {
		byte[] bes = run(options(XML, SignatureMode.ENVELOPED), new XadesSignatureGenerator()::sign);
		// Only the countersignature is stamped at first. The update then stamps the outer
		// signature, which already holds a stamped countersignature.
		XadesSignatureOptions counter = withTsa(options(bes, null), SignatureLevel.T);
		counter.setSignaturePath("0");
		byte[] countersigned = run(counter, new XadesSignatureGenerator()::sign);
		XadesSignatureOptions toT = withTsa(options(countersigned, null), SignatureLevel.T);
		toT.setSignaturePath("0");
		Document document = parse(run(toT, new XadesSignatureGenerator()::updateSign));

		NodeList stamps = document.getElementsByTagNameNS(XADES, "SignatureTimeStamp");
		assertEquals(2, stamps.getLength());
		List<Element> stamped = new ArrayList<Element>();
		for (int i = 0; i < stamps.getLength(); i++) {
			stamped.add(signatureOf(stamps.item(i)));
		}
		// Two stamps and two signatures, with each signature owning a stamp, so each is stamped
		// exactly once.
		assertTrue(stamped.containsAll(signatures(document)));
	}

	@Test
	void updateSignToLtaReadsIndentedUnsignedProperties() throws Exception {
		Document lt = sign(withTsa(options(XML, SignatureMode.ENVELOPED), SignatureLevel.LT));
		// Inserting whitespace text nodes before the first child imitates pretty-printed input.
		// The update has to skip them when reading the unsigned properties.
		for (String name : new String[] {"UnsignedSignatureProperties", "CertificateValues"}) {
			Element element = only(lt, XADES, name);
			element.insertBefore(lt.createTextNode("\n  "), element.getFirstChild());
		}
		XadesSignatureOptions toLta = withTsa(options(write(lt), null), SignatureLevel.LTA);
		toLta.setSignaturePath("0");
		Document lta = parse(run(toLta, new XadesSignatureGenerator()::updateSign));
		only(lta, XADES141, "ArchiveTimeStamp");
		assertValid(only(lta, DS, "Signature"));
	}

	@Test
	void etsiEnProfileWritesSigningCertificateV2WithIssuerSerialV2() throws Exception {
		XadesSignatureOptions options = options(XML, SignatureMode.ENVELOPED);
		options.setSignatureProfile(XadesSignatureProfile.ETSI_EN_319_132_1_v1_1_1);
		Document signed = sign(options);

		only(signed, XADES, "SigningCertificateV2");
		// This profile writes only SigningCertificateV2, with no version-1 SigningCertificate.
		assertEquals(0, signed.getElementsByTagNameNS(XADES, "SigningCertificate").getLength());
		// The Base64 content of IssuerSerialV2 must decode to the issuer's encoded X.500 name.
		assertArrayEquals(signerCertificate().getIssuerX500Principal().getEncoded(),
				Base64.getDecoder().decode(only(signed, XADES, "IssuerSerialV2").getTextContent()));
		assertValid(only(signed, DS, "Signature"));
	}

	@Test
	void stylesheetWithAnAbsoluteFileHrefIsReferencedAndDigested() throws Exception {
		Path stylesheet = Files.writeString(dir.resolve("invoice.xsl"),
				"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>");
		String href = stylesheet.toUri().toString();
		// Replaces the XML declaration of the sample with one followed by a stylesheet processing
		// instruction; the rest of the invoice is kept from just after the first ?>.
		String input = "<?xml version=\"1.0\"?><?xml-stylesheet type=\"text/xsl\" href=\"" + href + "\"?>"
				+ XML.substring(XML.indexOf("?>") + 2);
		Document signed = sign(options(input, SignatureMode.ENVELOPED));

		// The stylesheet is the second reference, after the document reference.
		Element reference = references(only(signed, DS, "Signature")).get(1);
		assertEquals(href, reference.getAttribute("URI"));
		// The digest is taken over the raw file bytes with no transform.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(stylesheet)),
				Base64.getDecoder().decode(reference.getElementsByTagNameNS(DS, "DigestValue").item(0).getTextContent()));
		assertValid(only(signed, DS, "Signature"));
	}

	@Test
	void optionsWithoutInputOrOutputOrWithASha3DigestAreRefused() throws Exception {
		XadesSignatureOptions sha3 = options(XML, SignatureMode.ENVELOPED);
		sha3.setDigestAlgorithm(DigestAlgorithm.SHA3_256);
		// A SHA3 digest is refused with this exact code.
		assertEquals(3011, assertThrows(CapiException.class, () -> sign(sha3)).getCode());

		XadesSignatureOptions noInput = options(XML, SignatureMode.ENVELOPED);
		noInput.setInput(null);
		assertThrows(CapiException.class, () -> sign(noInput));

		XadesSignatureOptions noOutput = options(XML, SignatureMode.ENVELOPED);
		// Calls the generator directly, without run, so no output is set.
		assertThrows(CapiException.class, () -> new XadesSignatureGenerator().sign(noOutput));
	}

	@Test
	void aTimeStampAuthorityThatRefusesFailsTheSignature() throws Exception {
		XadesSignatureOptions options = withTsa(options(XML, SignatureMode.ENVELOPED), SignatureLevel.T);
		// Pointing the time-stamp URL at a path the PKI does not serve has to fail signing with a
		// TSAException.
		options.getTimeStampOptions().setTsaUrl(pki.url("/none"));
		assertThrows(TSAException.class, () -> sign(options));
	}
}
