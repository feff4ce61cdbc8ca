/*
 * Supplies the public key used to check an XML signature. A certificate given at construction
 * always wins. Without one, the key comes from the first X509Certificate in the first X509Data of
 * the KeyInfo that holds one. If neither yields a certificate, a KeySelectorException is thrown.
 */
package it.sellatec.ellips.capi.xml;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Gives the key of the certificate it was made with, or else of the first certificate in the
 * KeyInfo's X509Data.
 */
public class InternalKeySelector extends KeySelector {

	private final X509Certificate certificate;

	public InternalKeySelector(X509Certificate certificate) {
		this.certificate = certificate;
	}

	@Override
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext context) throws KeySelectorException {
		// The purpose, method and context are not consulted, and the KeyInfo is ignored whenever a
		// certificate was given.
		if (certificate != null) {
			return result(certificate);
		}
		if (keyInfo != null) {
			for (Object content : keyInfo.getContent()) {
				if (content instanceof X509Data) {
					for (Object data : ((X509Data) content).getContent()) {
						if (data instanceof X509Certificate) {
							return result((X509Certificate) data);
						}
					}
				}
			}
		}
		throw new KeySelectorException("No certificate found in KeyInfo");
	}

	private static KeySelectorResult result(X509Certificate cert) {
		Key key = cert.getPublicKey();
		// KeySelectorResult has the single method getKey, so the lambda returns the captured key
		// on every call.
		return () -> key;
	}
}
