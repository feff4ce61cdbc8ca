/*
 * Checks a XAdES signature's references and signing-certificate digests and returns the resulting
 * messages, which are empty when all checks pass or when the context carries no signer data. It
 * first scans the references for one typed as SignedProperties that points at the
 * signed-properties id, and for one that points at the KeyInfo id. It then checks each
 * SigningCertificate entry by digesting the signer certificate and, if needed, each issuer up its
 * chain. The flags set by these loops decide which errors and warnings are added at the end, and
 * missing references give ES0020 alone.
 */
package zalmeno.validator.steps.xades;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.xades.bean.XadesSignatureReference;
import zalmeno.validator.xades.bean.XadesSignerInfoData;
import zalmeno.validator.xades.bean.XadesSigningCertificate;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.RFC4519Utils;

import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public class XadesStepSignatureReferenceCheck extends MultipleValidationSubStepImpl{

	public XadesStepSignatureReferenceCheck(){
		super(ValidationType.SIGNATURE);
	}
	
	
	/**
	 * previousMessages is not read; the result depends only on the signature, its signer
	 * certificate and the configured message factory.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousMessages, ValidationContextParameters contextParameters) {

		List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();
		
		if(contextParameters != null && contextParameters.getSignature() != null && contextParameters.getSignature().getSignerInfoData() != null){
			
			XadesSignerInfoData xadesData;
			if((xadesData = (XadesSignerInfoData)contextParameters.getSignature().getSignerInfoData()) != null){
					
				if(xadesData.getReferences() != null && xadesData.getReferences().size() > 0){
					
					// These flags are filled by the loops below and read only at the end: KeyInfo
					// referenced, SignedProperties covered, and some SigningCertificate digest
					// matched.
					boolean signaturekeyInfo = false;
					boolean signedAttributes = false;
					boolean certificateMatches = false;
					
					// With no signed properties there is nothing to reference, so the ES0022 check
					// is passed up front.
					if(!xadesData.hasSignedProperties()) signedAttributes = true;
					
					
					//check references
					for(XadesSignatureReference ref : xadesData.getReferences()){
						
						//signed properties
						if(ref.getType() != null && ref.getType().equals("http://uri.etsi.org/01903#SignedProperties") &&
								ref.getURI() != null && xadesData.getSignedPropsId() != null && ref.getURI().equals("#"+xadesData.getSignedPropsId())){
							
							// Both type and URI must agree: with signed-properties id SP1, only a
							// reference typed SignedProperties with URI #SP1 counts, and one with
							// that type but another URI falls through to the KeyInfo test.
							signedAttributes = true;
								
						}
						//key info
						else if(xadesData.getKeyInfoId() != null && ref.getURI() != null && ref.getURI().equals("#" + xadesData.getKeyInfoId())){
							// The KeyInfo reference is matched by URI alone, whatever its type.
							signaturekeyInfo = true;
						}
					}
					
					
					//check xades:SigningCertificates digest existence
					if(xadesData.getSigningCertificates() != null && xadesData.getSigningCertificates().size() > 0){
						
						// Both start true and are cleared by a failing entry; an absent or empty
						// SigningCertificate list skips them and both messages.
						boolean matchAllSigningCertsDigest = true;
						boolean matchAllSigningCertsIssuer = true;
						MessageDigest md;
						
						for(XadesSigningCertificate xadesCert : xadesData.getSigningCertificates()){
							
							// Stays false when there is no signer certificate or when any step
							// throws, since the catch below swallows the Throwable.
							boolean digestMatch = false;
							
							if(contextParameters.getSignerCertificate() != null){

								ValidatedCertificate cert = contextParameters.getSignerCertificate();
								try{
									
									// Version 1 tries a digest only on a certificate whose issuer
									// DN and serial both agree with the entry, while version 2
									// compares the digest alone.
									switch(xadesCert.getVersion()){
										case 1:
											//with issuer
											if(xadesCert.getIssuerName() != null){
												
		   										if (RFC4519Utils.compareDN(cert.getCertIssuer(), xadesCert.getIssuerName())) {
													if (cert.getCert().getSerialNumber().equals(xadesCert.getSerialNumber())) {
														byte[] digest;
														md = MessageDigest.getInstance(DigestAlgorithm.valueFromXadesId(xadesCert.getDigestMethod()).getId(), ProvUtils.bcProvider);
														digest = md.digest(Base64.decode(
																cert.getCert().getEncoded()));
														//match
														if(xadesCert.getDigestValue().equals(new String(Base64.encode(digest)))){
															digestMatch = true;
															certificateMatches = true;
														}				    														
													}
												}
		   										
		   										// If the signer certificate did not match, its
		   										// issuers are walked with the same DN, serial and
		   										// digest rules, and the inner catch lets a failure
		   										// on one issuer move on to the next; an exception on
		   										// the signer certificate itself jumps to the outer
		   										// catch and skips this walk.
		   										while(cert.getIssuer() != null && !digestMatch){
		    											
		   											cert = cert.getIssuer();
													
													//match cert with data
													if (RFC4519Utils.compareDN(cert.getCertIssuer(), xadesCert.getIssuerName())) {
														if (cert.getCert().getSerialNumber().equals(xadesCert.getSerialNumber())) {
															
															byte[] digest;
															try{
																md = MessageDigest.getInstance(DigestAlgorithm.valueFromXadesId(xadesCert.getDigestMethod()).getId(), ProvUtils.bcProvider);
																digest = md.digest(Base64.decode(
																		cert.getCert().getEncoded()));
																//match
																if(xadesCert.getDigestValue().equals(new String(Base64.encode(digest)))){
																	digestMatch = true;
																	certificateMatches = true;
																}
															}
															catch(Throwable  t){}
			    														
														}
													}
		    											
		   										}
											}
											//without issuer
											else{
												// The continue resumes the outer for loop and skips
												// the digest check below, so an entry without issuer
												// only raises the WS0015 warning.
												matchAllSigningCertsIssuer = false;
												continue;
											}
											
											break;


										case 2:
											byte[] digest = null;
											// The comparison is exact string equality with the
											// Base64 of the digest; the signer certificate and then
											// each issuer up the chain are tested until one matches.
											md = MessageDigest.getInstance(DigestAlgorithm.valueFromXadesId(xadesCert.getDigestMethod()).getId(), ProvUtils.bcProvider);
											// MessageDigest.digest resets the instance after each
											// call, so one md serves every certificate in the
											// chain.
											for(ValidatedCertificate chainCert = cert; chainCert != null && !digestMatch; chainCert = chainCert.getIssuer()){
												digest = md.digest(chainCert.getCert().getInternalCert().getEncoded());
												if(xadesCert.getDigestValue().equals(Base64.toBase64String(digest))){
													digestMatch = true;
													certificateMatches = true;
												}
											}
											break;
										
										default:
											// Unknown versions are handled like a version 1 entry
											// without issuer: warning only, no digest failure.
											matchAllSigningCertsIssuer = false;
											continue;
									}
	
								}
								catch(Throwable t){}
							
							}
							
							// The first unmatched entry fails the whole set and stops the loop, so
							// later entries are not checked.
							if(!digestMatch){
								matchAllSigningCertsDigest = false;
								break;
							}
							
						}
						
						//check matches on all signing certs
						if(!matchAllSigningCertsDigest)
							messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(),
									MessageLevel.ERROR, ValidatorMessageEnum.ES0023_XADES_ALL_SIGNING_CERTS_NOT_MATCH
										, new Object[]{this.getClass().getName()}));
						
						if(!matchAllSigningCertsIssuer)
							messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(),
									MessageLevel.WARNING, ValidatorMessageEnum.WS0015_NO_ISSUER_NAME
										, new Object[]{this.getClass().getName()}));
					}
					
					// Both branches report the same ES0021 and differ only in whether a KeyInfo
					// reference can stand in for a matched certificate.
					boolean signerKeyFound = false;
					if(signaturekeyInfo || certificateMatches) signerKeyFound = true;
					if(xadesData.hasKeyInfo()){ //KeyInfo present: it must be referenced or a signing certificate must match
						if(!signerKeyFound)
						messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(),
								MessageLevel.ERROR, ValidatorMessageEnum.ES0021_NO_REFERENCE_FOR_KEYINFO_FOUND
									, new Object[]{this.getClass().getName()}));
					}else{ // no KeyInfo: a signing certificate must match
						if(!certificateMatches)
						messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(),
								MessageLevel.ERROR, ValidatorMessageEnum.ES0021_NO_REFERENCE_FOR_KEYINFO_FOUND
									, new Object[]{this.getClass().getName()}));
					}
					if(!signedAttributes) messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(),
							MessageLevel.ERROR, ValidatorMessageEnum.ES0022_NO_REFERENCE_FOR_SIGNEDPROPS_FOUND
								, new Object[]{this.getClass().getName()}));
						
					
				}
				//no references
				else messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(),
						MessageLevel.ERROR, ValidatorMessageEnum.ES0020_NO_REFERENCES_FOUND
							, new Object[]{this.getClass().getName()}));
				
			}
			
		}
		
		return messages;
		
	}
	

	
	
}
