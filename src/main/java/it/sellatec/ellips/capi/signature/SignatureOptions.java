/*
 * Carries every setting of one signature operation as a mutable bean that the caller fills and a
 * generator reads. Nothing is checked when set; SignatureGenerator.parameterValidation later
 * rejects a missing input, output or digest algorithm. The defaults are SHA-256, level BES, and a
 * fresh NetworkConfig with 10-second timeouts; every other field starts null. Setters store the
 * given objects and arrays as they are, so later changes the caller makes, such as clearing the
 * password array, reach the options.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.NetworkConfig;
import it.sellatec.ellips.capi.tsa.TimeStampOptions;

import java.security.KeyStore;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

/**
 * Options common to every signature format.
 */
public class SignatureOptions {

	/**
	 * Each read goes through InputHandler.getInputAsNewStream, which gives a fresh stream over the
	 * whole input.
	 */
	private InputHandler input;
	private OutputHandler output;
	/** Holds the signer's private key and certificate under the alias. */
	private KeyStore keyStore;
	private String alias;
	/**
	 * Unlocks the private key under the alias; the array is held, not copied.
	 */
	private char[] password;
	/** Provider of the signature; null lets the JDK's own providers sign. */
	private Provider provider;
	/**
	 * SHA-256 unless changed; a null value fails parameterValidation.
	 */
	private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
	private AlgorithmParameterSpec parameterSpec;
	private SignatureMode signatureMode;
	/** Path of an existing signature, such as "0" or "0:1", to countersign or to extend. */
	private String signaturePath;
	/**
	 * BES, the lowest of SignatureLevel's four levels, unless changed.
	 */
	private SignatureLevel signatureLevel = SignatureLevel.BES;
	private SignatureProfile<?> signatureProfile;
	private Date signingTime;
	/**
	 * Holds the TSA URL. TimeStampGenerator.timestamp raises a TSAException when handed null
	 * options or a null URL.
	 */
	private TimeStampOptions timeStampOptions;
	/**
	 * Starts as a new NetworkConfig with 10000 ms connect and read timeouts, the kind of settings
	 * LTResourceResolver applies to its HTTP calls.
	 */
	private NetworkConfig networkConfig = new NetworkConfig();
	/** The CA certificates from which issuer chains are built. */
	private KeyStore certdb;
	private InputHandler detachedContent;

	public InputHandler getInput() {
		return input;
	}

	public void setInput(InputHandler input) {
		this.input = input;
	}

	public OutputHandler getOutput() {
		return output;
	}

	public void setOutput(OutputHandler output) {
		this.output = output;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public AlgorithmParameterSpec getParameterSpec() {
		return parameterSpec;
	}

	public void setParameterSpec(AlgorithmParameterSpec parameterSpec) {
		this.parameterSpec = parameterSpec;
	}

	public SignatureMode getSignatureMode() {
		return signatureMode;
	}

	public void setSignatureMode(SignatureMode signatureMode) {
		this.signatureMode = signatureMode;
	}

	public String getSignaturePath() {
		return signaturePath;
	}

	public void setSignaturePath(String signaturePath) {
		this.signaturePath = signaturePath;
	}

	public SignatureLevel getSignatureLevel() {
		return signatureLevel;
	}

	public void setSignatureLevel(SignatureLevel signatureLevel) {
		this.signatureLevel = signatureLevel;
	}

	public SignatureProfile<?> getSignatureProfile() {
		return signatureProfile;
	}

	public void setSignatureProfile(SignatureProfile<?> signatureProfile) {
		this.signatureProfile = signatureProfile;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	public TimeStampOptions getTimeStampOptions() {
		return timeStampOptions;
	}

	public void setTimeStampOptions(TimeStampOptions timeStampOptions) {
		this.timeStampOptions = timeStampOptions;
	}

	public NetworkConfig getNetworkConfig() {
		return networkConfig;
	}

	public void setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
	}

	public KeyStore getCertdb() {
		return certdb;
	}

	public void setCertdb(KeyStore certdb) {
		this.certdb = certdb;
	}

	public InputHandler getDetachedContent() {
		return detachedContent;
	}

	public void setDetachedContent(InputHandler detachedContent) {
		this.detachedContent = detachedContent;
	}
}
