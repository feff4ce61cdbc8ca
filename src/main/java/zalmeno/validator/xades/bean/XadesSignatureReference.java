/*
 * Holds one reference of a XAdES signature as an immutable pair of its URI and Type attribute
 * values.
 */
package zalmeno.validator.xades.bean;

/**
 * A ds:Reference of a XAdES signature.
 */
public class XadesSignatureReference {

	private final String uri;
	private final String type;

	public XadesSignatureReference(String uri, String type) {
		this.uri = uri;
		this.type = type;
	}

	public String getURI() {
		return uri;
	}

	public String getType() {
		return type;
	}
}
