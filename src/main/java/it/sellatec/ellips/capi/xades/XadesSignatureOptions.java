/*
 * Holds the XAdES-specific settings on top of the shared signature options, as a mutable bean that
 * callers fill through setters before signing. Most fields start with fixed defaults or null,
 * while the transform list is created lazily.
 */
package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.signature.SignatureOptions;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * XAdES-specific signature options.
 */
public class XadesSignatureOptions extends SignatureOptions {

	/**
	 * The default is the W3C Canonical XML 1.1 algorithm that keeps comments.
	 */
	private String canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
	private String signerId = null;
	private String objectId = null;
	/**
	 * Unlike the id and location fields, this one starts as an empty string rather than null.
	 */
	private String baseUri = "";
	private String xmlSignatureLocation = null;
	private String xmlMimetype = "text/xml";
	private String xmlEncoding = "UTF-8";    // è l'encoding dell'original xml
	private String xmlTargetID = null;
	private ArrayList<XadesTransformation> xmlTransforms;
	/**
	 * Starts as an empty list, so the getter returns non-null until the setter replaces it. The
	 * setter stores the caller's list reference, so the caller's later edits show here.
	 */
	private LinkedList detachedURI = new LinkedList<>();
	public LinkedList getDetachedURI() {
		return detachedURI;
	}
	
	public void setDetachedURI(LinkedList detachedURI) {
		this.detachedURI = detachedURI;
	}
	public XadesSignatureOptions() {
		
	}
	
	public String getCanonicalizerOfSignedInfo() {
		return canonicalizerOfSignedInfo;
	}
	
	public void setCanonicalizerOfSignedInfo(String canonicalizerOfSignedInfo) {
		this.canonicalizerOfSignedInfo = canonicalizerOfSignedInfo;
	}
	
	public String getSignerId() {
		return signerId;
	}
	
	public void setSignerId(String signerId) {
		this.signerId = signerId;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	
	public String getBaseUri() {
		return baseUri;
	}
	
	public void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
	}
	
	public String getXmlSignatureLocation() {
		return xmlSignatureLocation;
	}
	
	public void setXmlSignatureLocation(String xmlSignatureLocation) {
		this.xmlSignatureLocation = xmlSignatureLocation;
	}
	
	public String getXmlMimetype() {
		return xmlMimetype;
	}
	
	public void setXmlMimetype(String xmlMimetype) {
		this.xmlMimetype = xmlMimetype;
	}
	
	public String getXmlEncoding() {
		return xmlEncoding;
	}
	
	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}
	
	public String getXmlTargetID() {
		return xmlTargetID;
	}
	
	public void setXmlTargetID(String xmlTargetID) {
		this.xmlTargetID = xmlTargetID;
	}
	
	/**
	 * Creates an empty list on first use and keeps it, so callers can add transforms to the
	 * returned list. Setting null brings this lazy creation back.
	 */
	public ArrayList<XadesTransformation> getXmlTransforms() {
		if(xmlTransforms==null)
			xmlTransforms = new ArrayList<XadesTransformation>();
		return xmlTransforms;
	}
	
	public void setXmlTransforms(ArrayList<XadesTransformation> xmlTransforms) {
		this.xmlTransforms = xmlTransforms;
	}
}
