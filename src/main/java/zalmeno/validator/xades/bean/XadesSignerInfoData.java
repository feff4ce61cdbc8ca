package zalmeno.validator.xades.bean;

import java.util.List;

/**
 * What a XAdES signature says of its signer: its references, the ids of its SignedProperties and
 * KeyInfo where it has them, and its signing certificate entries.
 */
public class XadesSignerInfoData {

	private final List<XadesSignatureReference> references;
	private final boolean signedProperties;
	private final String signedPropsId;
	private final boolean keyInfo;
	private final String keyInfoId;
	private final List<XadesSigningCertificate> signingCertificates;

	public XadesSignerInfoData(List<XadesSignatureReference> references, boolean signedProperties,
			String signedPropsId, boolean keyInfo, String keyInfoId, List<XadesSigningCertificate> signingCertificates) {
		this.references = references;
		this.signedProperties = signedProperties;
		this.signedPropsId = signedPropsId;
		this.keyInfo = keyInfo;
		this.keyInfoId = keyInfoId;
		this.signingCertificates = signingCertificates;
	}

	public List<XadesSignatureReference> getReferences() {
		return references;
	}

	public boolean hasSignedProperties() {
		return signedProperties;
	}

	public String getSignedPropsId() {
		return signedPropsId;
	}

	public boolean hasKeyInfo() {
		return keyInfo;
	}

	public String getKeyInfoId() {
		return keyInfoId;
	}

	public List<XadesSigningCertificate> getSigningCertificates() {
		return signingCertificates;
	}
}
