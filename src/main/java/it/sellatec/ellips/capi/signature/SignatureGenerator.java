/*
 * Defines the template for signature generators. Each public entry point runs parameterValidation
 * before the subclass's inner method, so subclasses may assume the input, output and digest
 * algorithm are set. The helpers read the signer's certificate and private key from the options'
 * KeyStore under the alias, and turn absence or read failures into CapiException code 1002.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * Base of the signature generators: each public operation validates the options, then runs the
 * format's own implementation.
 */
public abstract class SignatureGenerator<T extends SignatureOptions> {

	/** Signs the input. */
	public void sign(T options) throws CapiException {
		parameterValidation(options);
		innerSign(options);
	}

	/** Adds a signature to an input that may already hold some. */
	public void addSign(T options) throws CapiException {
		parameterValidation(options);
		innerAddSign(options);
	}

	/** Raises the level of a signature already in the input. */
	public void updateSign(T options) throws CapiException {
		parameterValidation(options);
		innerUpdateSign(options);
	}

	protected abstract void innerSign(T options) throws CapiException;

	protected abstract void innerAddSign(T options) throws CapiException;

	protected abstract void innerUpdateSign(T options) throws CapiException;

	protected void parameterValidation(T options) throws CapiException {
		// Missing settings give code 1001. Subclasses may override this method to add checks, and
		// should call super to keep these.
		if (options.getInput() == null) {
			throw new CapiException("Input not set", 1001);
		}
		if (options.getOutput() == null) {
			throw new CapiException("Output not set", 1001);
		}
		// SignatureOptions defaults the digest to SHA-256, so this check only trips after an
		// explicit setDigestAlgorithm(null).
		if (options.getDigestAlgorithm() == null) {
			throw new CapiException("Digest algorithm not set", 1001);
		}
	}

	protected X509Certificate retrieveCert(T options) throws CapiException {
		try {
			// A null store, or an entry that is not an X.509 certificate, falls through to "not
			// found". A missing alias also falls through, because getCertificate returns null for
			// it.
			if (options.getKeyStore() != null
					&& options.getKeyStore().getCertificate(options.getAlias()) instanceof X509Certificate) {
				return (X509Certificate) options.getKeyStore().getCertificate(options.getAlias());
			}
		} catch (GeneralSecurityException e) {
			throw new CapiException("Unable to read the signer certificate", 1002, e);
		}
		throw new CapiException("Signer certificate not found", 1002);
	}

	protected PrivateKey retrieveKey(T options) throws CapiException {
		try {
			if (options.getKeyStore() != null) {
				Key key = options.getKeyStore().getKey(options.getAlias(), options.getPassword());
				// getKey returns null for an unknown alias and may return a secret key; neither is
				// a PrivateKey, so both end in "Private key not found".
				if (key instanceof PrivateKey) {
					return (PrivateKey) key;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CapiException("Unable to read the private key", 1002, e);
		}
		throw new CapiException("Private key not found", 1002);
	}

	protected Provider retrieveProvider(T options) {
		return options.getProvider();
	}
}
