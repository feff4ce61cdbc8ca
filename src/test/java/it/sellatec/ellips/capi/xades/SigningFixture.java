/*
 * Shared base for the generator tests. It sets up a local PKI once per test class with one signer
 * key store. It builds signature options over byte input, runs a generator operation into an
 * in-memory output, and parses and verifies the result. Parsed documents have every unnamespaced
 * Id attribute registered as a DOM ID, which JDK validation needs to resolve same-document
 * references such as #head.
 */
package it.sellatec.ellips.capi.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.signature.SignatureMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.LocalPki;

/**
 * Starts the stand-in PKI, signs through the generators and checks the results with the JDK's own
 * XML signature validation.
 */
abstract class SigningFixture {

	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * The header's Id is the target of the located-signature test, and total is the element the
	 * XPath transform test keeps.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<invoice xmlns=\"urn:example\"><header Id=\"head\"><number>42</number></header>"
			+ "<total>99.50</total></invoice>";

	/**
	 * Static so that one PKI is shared by all tests of a subclass between BeforeAll and AfterAll.
	 */
	static LocalPki pki;
	static KeyStore signer;

	@BeforeAll
	static void startPki() throws Exception {
		pki = new LocalPki();
		signer = pki.newSigner("Test Signer", false);
	}

	@AfterAll
	static void stopPki() {
		pki.close();
	}

	static X509Certificate signerCertificate() throws Exception {
		return (X509Certificate) signer.getCertificate(LocalPki.SIGNER_ALIAS);
	}

	static XadesSignatureOptions options(String input, SignatureMode mode) {
		return options(input.getBytes(StandardCharsets.UTF_8), mode);
	}

	/**
	 * Mode may be null; the countersign and update tests pass null.
	 */
	static XadesSignatureOptions options(byte[] input, SignatureMode mode) {
		XadesSignatureOptions options = new XadesSignatureOptions();
		options.setInput(new ByteInputHandler(input));
		options.setKeyStore(signer);
		options.setAlias(LocalPki.SIGNER_ALIAS);
		options.setPassword(LocalPki.PASSWORD);
		options.setSignatureMode(mode);
		return options;
	}

	/**
	 * Lets a generator's sign, addSign or updateSign be passed to run as a method reference.
	 */
	interface Operation {
		void run(XadesSignatureOptions options) throws CapiException;
	}

	/** Runs the operation with an output in memory, and gives what it wrote. */
	static byte[] run(XadesSignatureOptions options, Operation operation) throws CapiException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output has to be set before the operation runs; a generator called without one
		// refuses the options.
		options.setOutput(new OutputHandler(out));
		operation.run(options);
		return out.toByteArray();
	}

	static Document sign(XadesSignatureOptions options) throws Exception {
		return parse(run(options, new XadesSignatureGenerator()::sign));
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed by the getElementsByTagNameNS lookups that every test
		// uses.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		NodeList withId = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//*[@Id]", document,
				XPathConstants.NODESET);
		for (int i = 0; i < withId.getLength(); i++) {
			((Element) withId.item(i)).setIdAttribute("Id", true);
		}
		return document;
	}

	/** Every ds:Signature of the document, countersignatures included, in document order. */
	static List<Element> signatures(Document document) {
		// Document order is preorder, so a signature always comes before any countersignature
		// nested inside it.
		NodeList nodes = document.getElementsByTagNameNS(DS, "Signature");
		List<Element> result = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	static Element only(Document document, String namespace, String localName) {
		NodeList nodes = document.getElementsByTagNameNS(namespace, localName);
		// Fails with the local name as the message unless exactly one such element exists.
		assertEquals(1, nodes.getLength(), localName);
		return (Element) nodes.item(0);
	}

	/** Checks the signature value and every reference with the signer's key. */
	static void assertValid(Element signature, String baseUri) throws Exception {
		// Only the signer's public key is used, so every signature checked this way must come from
		// the shared signer.
		DOMValidateContext context = new DOMValidateContext(signerCertificate().getPublicKey(), signature);
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		// The base URI resolves relative reference URIs such as a detached file name; null sets no
		// base.
		context.setBaseURI(baseUri);
		XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		assertTrue(xmlSignature.validate(context), "signature " + signature.getAttribute("Id") + " verifies");
	}

	static void assertValid(Element signature) throws Exception {
		assertValid(signature, null);
	}
}
