/*
 * Signs XML input as a SOAP message. The input bytes are read in full and placed after a security
 * header inside a SOAP envelope, and the result is parsed by XadesDocument. It is signed with the
 * certificate, key and provider that the base class takes from the options, then written as XML to
 * the options' output. Only a first signature is supported: adding or updating a signature throws
 * UnsupportedOperationException.
 */
package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.signature.SignatureGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

public class SoapSignatureGenerator extends SignatureGenerator<XadesSignatureOptions> {

	@Override
	protected void innerSign(XadesSignatureOptions options) throws CapiException {
		
		X509Certificate cert = retrieveCert(options);
		PrivateKey privateKey = retrieveKey(options);
		Provider provider = retrieveProvider(options);
		
		try {
			byte[] inputData;
			// try-with-resources closes the input stream even when reading fails; the whole input
			// is held in memory.
			try (InputStream in = options.getInput().getInputAsNewStream()) {
				inputData = IOUtils.toByteArray(in);
			}
			
			// The input is decoded as UTF-8 and spliced in as text right after the header, so it
			// must be well-formed element content for the envelope, with no XML declaration of its
			// own. The header carries an empty timestamp element whose Id is "Timestamp".
			String soapMessage = "<?xml version=\"1.0\"?>" +
					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<soapenv:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><wsu:Timestamp xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" Id=\"Timestamp\"></wsu:Timestamp></wsse:Security>" +
					"\t</soapenv:Header>" + new String(inputData, StandardCharsets.UTF_8) +
					"</soapenv:Envelope>";
			
			// Re-encoded as UTF-8, which matches the declaration above since it names no encoding.
			ByteInputHandler input = new ByteInputHandler(soapMessage.getBytes(StandardCharsets.UTF_8));
			
			XadesDocument xades = new XadesDocument(input);
			Document signed = xades.addSoapEnvelopedSignature(options, cert, privateKey, provider);
			OutputStream os = options.getOutput().getAsOutputStream();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// A default Transformer with no output properties copies the signed DOM unchanged to
			// the stream.
			transformer.transform(new DOMSource(signed), new StreamResult(os));
			options.getOutput().flush();
		} catch (IOException e) {
			// All three checked failures map to the same code 1003, keeping the cause.
			throw new CapiException("Unable To sign document.", 1003, e);
		} catch (TransformerException e) {
			throw new CapiException("Unable To sign document.", 1003, e);
		} catch (CertificateEncodingException e) {
			throw new CapiException("Unable To sign document.", 1003, e);
		}
	}

	@Override
	protected void innerAddSign(XadesSignatureOptions options) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected void innerUpdateSign(XadesSignatureOptions options) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
