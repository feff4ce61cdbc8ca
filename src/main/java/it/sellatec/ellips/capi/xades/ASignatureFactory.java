/*
 * Extends the XML digital signature factory of the Java XML Digital Signature API with methods
 * that build nothing. Every factory, unmarshalling and accessor override returns null, and feature
 * queries return false. No method reads its arguments or keeps state, so calls may come in any
 * order. None of the declared NoSuchAlgorithmException, InvalidAlgorithmParameterException or
 * MarshalException is ever thrown.
 */
package it.sellatec.ellips.capi.xades;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

public class ASignatureFactory extends XMLSignatureFactory {
		/**
		 * Returns null whatever SignedInfo and KeyInfo are passed, so a caller gets no signature
		 * object to sign or marshal.
		 */
		@Override
		public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
			return null;
		}
		
		@Override
		public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki,
				List objects, String id, String signatureValueId) {
			return null;
		}
		
		/**
		 * Builds no Reference: the URI and digest method are not checked, so even a null URI
		 * returns null rather than failing.
		 */
		@Override
		public Reference newReference(String uri, DigestMethod dm) {
			return null;
		}
		
		@Override
		public Reference newReference(String uri, DigestMethod dm, List transforms,
				String type, String id) {
			return null;
		}
		
		/**
		 * The supplied digest value is neither stored nor read; the array is left untouched.
		 */
		@Override
		public Reference newReference(String uri, DigestMethod dm, List transforms,
				String type, String id, byte[] digestValue) {
			return null;
		}
		
		@Override
		public Reference newReference(String uri, DigestMethod dm, List appliedTransforms,
				Data result, List transforms, String type, String id) {
			return null;
		}
		
		/**
		 * Neither the canonicalization and signature methods nor the reference list are looked at,
		 * and the result is null even for an empty list.
		 */
		@Override
		public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm,
				List references) {
			return null;
		}
		
		@Override
		public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm,
				List references, String id) {
			return null;
		}
		
		@Override
		public XMLObject newXMLObject(List content, String id, String mimeType,
				String encoding) {
			return null;
		}
		
		@Override
		public Manifest newManifest(List references) {
			return null;
		}
		
		@Override
		public Manifest newManifest(List references, String id) {
			return null;
		}
		
		@Override
		public SignatureProperty newSignatureProperty(List content, String target,
				String id) {
			return null;
		}
		
		@Override
		public SignatureProperties newSignatureProperties(List properties, String id) {
			return null;
		}
		
		/**
		 * Any algorithm string, known or not, yields null instead of a NoSuchAlgorithmException;
		 * the same holds for the signature method, transform and canonicalization overrides below.
		 */
		@Override
		public DigestMethod newDigestMethod(String algorithm,
				DigestMethodParameterSpec params)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return null;
		}
		
		@Override
		public SignatureMethod newSignatureMethod(String algorithm,
				SignatureMethodParameterSpec params)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return null;
		}
		
		@Override
		public Transform newTransform(String algorithm, TransformParameterSpec params)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return null;
		}
		
		@Override
		public Transform newTransform(String algorithm, XMLStructure params)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return null;
		}
		
		@Override
		public CanonicalizationMethod newCanonicalizationMethod(String algorithm,
				C14NMethodParameterSpec params) throws NoSuchAlgorithmException,
				InvalidAlgorithmParameterException {
			return null;
		}
		
		@Override
		public CanonicalizationMethod newCanonicalizationMethod(String algorithm,
				XMLStructure params) throws NoSuchAlgorithmException,
				InvalidAlgorithmParameterException {
			return null;
		}
		
		/**
		 * Reads nothing from the validate context, so parsing a signature through this factory
		 * yields null and never a MarshalException.
		 */
		@Override
		public XMLSignature unmarshalXMLSignature(XMLValidateContext context)
				throws MarshalException {
			return null;
		}
		
		@Override
		public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure)
				throws MarshalException {
			return null;
		}
		
		/**
		 * Answers false for every feature string, null included, since the argument is never
		 * examined.
		 */
		@Override
		public boolean isFeatureSupported(String feature) {
			return false;
		}
		
		/**
		 * Returns no dereferencer, so a caller relying on the factory's default URI resolution
		 * gets null.
		 */
		@Override
		public URIDereferencer getURIDereferencer() {
			return null;
		}
				
}
