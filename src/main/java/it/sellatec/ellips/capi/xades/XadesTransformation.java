package it.sellatec.ellips.capi.xades;

/**
 * Utility class defining a transformation to be applied to the document on
 * XML signing (see {@link XadesSignatureOptions#getXmlTransforms()}).
 */
public class XadesTransformation {
	
	/**
	 * Every field starts null and none is checked here, so consumers must handle unset values.
	 */
	private String algorithm = null;
	private String filter = null;
	private String value = null;

	/**
	 * Prefix and namespace URI are kept apart; a consumer binding the XPath prefix needs both set
	 * together.
	 */
	private String nsPrefix = null;
	private String nsUri = null;
	
	/**
	 * @return the transformation algorithm.
	 */
	public String getAlgorithm() {
		return algorithm;
	}
	
	/**
	 * @param algorithm the transformation algorithm to set.
	 */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
	
	/**
	 * @return the filter of the transformation.
	 */
	public String getFilter() {
		return filter;
	}
	
	/**
	 * @param filter the filter of the transformation to set.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	/**
	 * @return the XPath expression for the transformation.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @param value the XPath expression for the transformation to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * @return the namespace prefix of the nodes addressed by the XPath
	 * expression.
	 */
	public String getNsPrefix() {
		return nsPrefix;
	}
	
	/**
	 * @param nsPrefix the namespace prefix of the nodes addressed by the
	 * XPath expression to set.
	 */
	public void setNsPrefix(String nsPrefix) {
		this.nsPrefix = nsPrefix;
	}
	
	public String getNsUri() {
		return nsUri;
	}
	
	public void setNsUri(String nsUri) {
		this.nsUri = nsUri;
	}
}
