/*
 * Helpers for XML signature work through the JSR 105 API. One obtains the DOM signature factory.
 * One canonicalizes an element's subtree by feeding a DOMSubTreeData node-set to a
 * TransformService. One strips namespace declarations out of serialized bytes with a regular
 * expression.
 */
package it.sellatec.ellips.capi.xml.utils;

import it.sellatec.ellips.capi.xml.DOMSubTreeData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;

public final class XMLUtils {

	private XMLUtils() {
	}

	public static XMLSignatureFactory getXMLSignatureFactoryInstance() {
		return XMLSignatureFactory.getInstance("DOM");
	}

	/**
	 * The canonical bytes of the element's subtree.
	 *
	 * @param context may be null.
	 */
	public static byte[] transformElement(Element element, String c14nAlgorithm, XMLCryptoContext context)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, TransformException, IOException {
		TransformService transformService = TransformService.getInstance(c14nAlgorithm, "DOM");
		// The element serves as the transform's parent structure and must be initialized before
		// transform is called.
		transformService.init(new DOMStructure(element), context);
		// The cast expects the canonicalization to produce octets. Comments are kept in the
		// node-set, and the chosen algorithm decides whether they appear in the output.
		OctetStreamData data = (OctetStreamData) transformService.transform(new DOMSubTreeData(element, false),
				context);
		return IOUtils.toByteArray(data.getOctetStream());
	}

	/** The bytes less the namespace declarations written as attributes. */
	public static byte[] sanitizerNsFromAttribute(byte[] data) {
		// The bytes are decoded and re-encoded as UTF-8. Each xmlns or xmlns:prefix attribute is
		// removed together with the whitespace before it, so <a xmlns="u" b="1"> becomes <a
		// b="1">. A declaration with no whitespace before it is left in place.
		return new String(data, StandardCharsets.UTF_8).replaceAll("\\s+xmlns(:[^\\s=]+)?=\"[^\"]*\"", "")
				.getBytes(StandardCharsets.UTF_8);
	}
}
