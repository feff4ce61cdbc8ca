/*
 * Produces XAdES XML signatures through XadesDocument. Sign and add-sign both build a new
 * signature from the options' input, with the certificate, key and provider the base class takes
 * from the options. Update extends the level of an existing signature. Each path writes the
 * resulting DOM to the options' output and flushes it. Checked I/O and transform failures become
 * CapiException code 1003, and any SHA-3 digest is refused during validation with code 3011.
 */
package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XadesSignatureGenerator extends SignatureGenerator<XadesSignatureOptions> {

	@Override
	protected void innerSign(XadesSignatureOptions options) throws CapiException {
		X509Certificate cert = retrieveCert(options);
		PrivateKey privateKey = retrieveKey(options);
		Provider provider = retrieveProvider(options);
		try {
			XadesDocument xades = new XadesDocument(options.getInput());
			Document signed = xades.signDocument(options, cert, privateKey, provider);
			OutputStream os = options.getOutput().getAsOutputStream();
			write(signed, os);
			os.flush();
		} catch (IOException e) {
			throw new CapiException("Unable to sign XML document IOException", 1003, e);
		} catch (TransformerException e) {
			throw new CapiException("Unable to sign XML document TransformerException", 1003, e);
		} catch (CapiError e) {
			// CapiError carries a ready CapiException; rethrowing it keeps that exception's own
			// message and code instead of mapping it to 1003.
			throw e.getCapiException();
		} 
	}

	@Override
	protected void innerAddSign(XadesSignatureOptions options) throws CapiException {
		// Add-sign runs exactly the same path as a first signature, with no separate handling.
		innerSign(options);
	}

	@Override
	protected void innerUpdateSign(XadesSignatureOptions options) throws CapiException {
		// Unlike innerSign, no certificate, key or provider is taken from the options here, and
		// CapiError is not caught.
		try {
			XadesDocument xades = new XadesDocument(options.getInput());
			Document signed = xades.extendSignatureLevel(options);
			OutputStream os = options.getOutput().getAsOutputStream();
			write(signed, os);
			os.flush();
		} catch (IOException e) {
			throw new CapiException("Unable to sign XML document IOException", 1003, e);
		} catch (TransformerException e) {
			throw new CapiException("Unable to sign XML document TransformerException", 1003, e);
		} 
	}

	/**
	 * A default Transformer copies the DOM unchanged to the stream; the caller flushes it.
	 */
	private static void write(Document signed, OutputStream os) throws TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.transform(new DOMSource(signed), new StreamResult(os));
	}
	
	@Override
	protected void parameterValidation(XadesSignatureOptions options) throws CapiException {
		// Base checks run first, then SHA3-224, SHA3-256, SHA3-384 and SHA3-512 are refused for
		// this generator.
		super.parameterValidation(options);
		if (options.getDigestAlgorithm() == DigestAlgorithm.SHA3_224
			|| options.getDigestAlgorithm() == DigestAlgorithm.SHA3_256
			|| options.getDigestAlgorithm() == DigestAlgorithm.SHA3_384
			|| options.getDigestAlgorithm() == DigestAlgorithm.SHA3_512) {
			throw new CapiException("Unsupported Digest Algorithm", 3011);
		}
	}
}
