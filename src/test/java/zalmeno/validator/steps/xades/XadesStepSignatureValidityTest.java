/*
 * Checks the verdicts that XadesStepSignatureValidity gives for signer-info data built in memory,
 * with no XML parsed. A LocalPki issues one qualified and one unqualified signer certificate once
 * for the whole class and is closed after the last test. Helpers turn these certificates into
 * signing-certificate entries and into a two-link chain up to the CA. Each case runs a fresh step
 * through ValidationContextParameters. assertVerdict then splits the returned messages into
 * findings and a final verdict.
 */
package zalmeno.validator.steps.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.xades.enums.XadesSignatureProfile;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.LocalPki;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedSignature;
import zalmeno.validator.steps.ValidationConfig;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.xades.bean.XadesSignatureReference;
import zalmeno.validator.xades.bean.XadesSignerInfoData;
import zalmeno.validator.xades.bean.XadesSigningCertificate;

class XadesStepSignatureValidityTest {

	static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
	/**
	 * The data reference has an empty URI and no type; the other two point at the ids that data()
	 * passes, with a leading '#'.
	 */
	static final XadesSignatureReference DATA = new XadesSignatureReference("", null);
	static final XadesSignatureReference SIGNED_PROPERTIES = new XadesSignatureReference("#SignedProperties-s1",
			"http://uri.etsi.org/01903#SignedProperties");
	static final XadesSignatureReference KEY_INFO = new XadesSignatureReference("#KeyInfo-s1", null);
	static final List<XadesSignatureReference> ALL = Arrays.asList(DATA, SIGNED_PROPERTIES, KEY_INFO);

	static LocalPki pki;
	static X509Certificate qualified;
	static X509Certificate unqualified;

	@BeforeAll
	static void issueCertificates() throws Exception {
		pki = new LocalPki();
		// Only the certificate under the signer alias is kept; the key is dropped. The qualified
		// one carries a QcCompliance statement, the unqualified one none.
		qualified = (X509Certificate) pki.newSigner("Qualified", true).getCertificate(LocalPki.SIGNER_ALIAS);
		unqualified = (X509Certificate) pki.newSigner("Unqualified", false).getCertificate(LocalPki.SIGNER_ALIAS);
	}

	@AfterAll
	static void stop() {
		pki.close();
	}

	/**
	 * Base64 of the SHA-256 hash of the DER encoding, which matches the SHA256 algorithm URI that
	 * both entry helpers declare.
	 */
	static String digest(X509Certificate cert) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
	}

	/**
	 * A version 1 entry names the certificate by issuer and serial as well as by digest; v2 below
	 * gives the digest alone.
	 */
	static XadesSigningCertificate v1(X509Certificate cert) throws Exception {
		return new XadesSigningCertificate(1, cert.getIssuerX500Principal().getName(), cert.getSerialNumber(), SHA256,
				digest(cert));
	}

	static XadesSigningCertificate v2(X509Certificate cert) throws Exception {
		return new XadesSigningCertificate(2, null, null, SHA256, digest(cert));
	}

	/**
	 * The two true flags and the ids SignedProperties-s1 and KeyInfo-s1 stay fixed, so only the
	 * references and the signing-certificate entries vary between cases.
	 */
	static XadesSignerInfoData data(List<XadesSignatureReference> references, XadesSigningCertificate... entries) {
		return new XadesSignerInfoData(references, true, "SignedProperties-s1", true, "KeyInfo-s1",
				Arrays.asList(entries));
	}

	/**
	 * The signer's parent is the CA certificate, whose null parent ends the chain.
	 */
	static ValidatedCertificate chain(X509Certificate signer) {
		return new ValidatedCertificate(new Certificate(signer),
				new ValidatedCertificate(new Certificate(pki.getCaCertificate()), null));
	}

	static LinkedList<ValidatorMessage> validate(ValidatedSignature signature, ValidatedCertificate signer,
			ValidationConfig config) {
		return new XadesStepSignatureValidity().validate(new ValidationContextParameters(signature, signer, config));
	}

	/**
	 * The default case has a signature value marked as verified, no profile on the signature or
	 * the config, and the qualified signer's chain.
	 */
	static LinkedList<ValidatorMessage> validate(XadesSignerInfoData data) {
		return validate(new ValidatedSignature(data, true, null), chain(qualified),
				new ValidationConfig(new MessageFactory(), null));
	}

	static List<ValidatorMessageEnum> codes(List<ValidatorMessage> messages) {
		List<ValidatorMessageEnum> codes = new ArrayList<ValidatorMessageEnum>();
		for (ValidatorMessage message : messages) {
			codes.add(message.getMessage());
		}
		return codes;
	}

	/**
	 * The last message must be the verdict, ES0001 for ERROR and IS0005 for any other level. All
	 * earlier messages must equal the given codes in order, so with no codes the verdict must be
	 * the only message. On failure, the code list is printed.
	 */
	static void assertVerdict(List<ValidatorMessage> messages, MessageLevel level, ValidatorMessageEnum... codes) {
		ValidatorMessage verdict = messages.get(messages.size() - 1);
		assertEquals(level, verdict.getLevel(), codes(messages).toString());
		assertEquals(level == MessageLevel.ERROR ? ValidatorMessageEnum.ES0001_INVALID_SIGNATURE
				: ValidatorMessageEnum.IS0005_SIGN_VALID, verdict.getMessage());
		assertEquals(Arrays.asList(codes), codes(messages.subList(0, messages.size() - 1)));
	}

	@Test
	void storeGivesTheValidityStep() {
		// The store must hold exactly this one step.
		LinkedList<ValidationStep> steps = new XadesStepStore().getSteps();
		assertEquals(1, steps.size());
		assertTrue(steps.getFirst() instanceof XadesStepSignatureValidity);
	}

	@Test
	void signingCertificateEntriesThatMatchTheSignerEndValid() throws Exception {
		assertVerdict(validate(data(ALL, v1(qualified))), MessageLevel.INFO);
		assertVerdict(validate(data(ALL, v2(qualified))), MessageLevel.INFO);
		assertEquals("The signature is valid", validate(data(ALL, v2(qualified))).getLast().getText());
	}

	@Test
	void entryOfTheSignersIssuerIsFoundByWalkingTheChain() throws Exception {
		// An entry naming only the CA still ends INFO, so a match anywhere on the chain suffices.
		assertVerdict(validate(data(ALL, v1(pki.getCaCertificate()))), MessageLevel.INFO);
		assertVerdict(validate(data(ALL, v2(qualified), v2(pki.getCaCertificate()))), MessageLevel.INFO);
	}

	@Test
	void referenceRulesEndInvalid() throws Exception {
		// The unqualified certificate's digest fails to match the qualified signer, giving ES0023.
		// Without the KeyInfo reference, ES0021 follows ES0023 in that order.
		assertVerdict(validate(data(ALL, v2(unqualified))), MessageLevel.ERROR,
				ValidatorMessageEnum.ES0023_XADES_ALL_SIGNING_CERTS_NOT_MATCH);
		assertVerdict(validate(data(Arrays.asList(DATA, SIGNED_PROPERTIES), v1(unqualified))), MessageLevel.ERROR,
				ValidatorMessageEnum.ES0023_XADES_ALL_SIGNING_CERTS_NOT_MATCH,
				ValidatorMessageEnum.ES0021_NO_REFERENCE_FOR_KEYINFO_FOUND);
		assertVerdict(validate(data(Arrays.asList(DATA, KEY_INFO), v1(qualified))), MessageLevel.ERROR,
				ValidatorMessageEnum.ES0022_NO_REFERENCE_FOR_SIGNEDPROPS_FOUND);
		// An empty reference list reports only ES0020, not the missing-KeyInfo or
		// missing-SignedProperties findings.
		assertVerdict(validate(data(Collections.<XadesSignatureReference>emptyList(), v1(qualified))),
				MessageLevel.ERROR, ValidatorMessageEnum.ES0020_NO_REFERENCES_FOUND);
	}

	@Test
	void entryWithoutIssuerNameWarns() throws Exception {
		// Serial and digest are right but the issuer name is null, which gives a warning rather
		// than an error.
		XadesSigningCertificate noIssuer = new XadesSigningCertificate(1, null, qualified.getSerialNumber(), SHA256,
				digest(qualified));
		assertVerdict(validate(data(ALL, noIssuer)), MessageLevel.WARNING, ValidatorMessageEnum.WS0015_NO_ISSUER_NAME);
	}

	@Test
	void unreliableSignerCertificateTurnsTheVerdictIntoAWarning() throws Exception {
		ValidatedCertificate signer = chain(qualified);
		// An EC0003 warning on the signer certificate lowers the verdict to WARNING without adding
		// a finding to the list.
		signer.addMessage(new ValidatorMessage(new MessageFactory(), MessageLevel.WARNING,
				ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE, new Object[0]));
		assertVerdict(validate(new ValidatedSignature(data(ALL, v1(qualified)), true, null), signer,
				new ValidationConfig(new MessageFactory(), null)), MessageLevel.WARNING);
	}

	@Test
	void eachSubStepReportsItsCase() throws Exception {
		ValidationConfig config = new ValidationConfig(new MessageFactory(), null);
		// Null signer-info data stops at ES0002, and a signature value marked unverified gives
		// ES0003.
		assertVerdict(validate(new ValidatedSignature(null, true, null), chain(qualified), config), MessageLevel.ERROR,
				ValidatorMessageEnum.ES0002_FORMAT_NOT_RECOGNIZED);
		assertVerdict(validate(new ValidatedSignature(data(ALL, v1(qualified)), false, null), chain(qualified),
				config), MessageLevel.ERROR, ValidatorMessageEnum.ES0003_SIGNATURE_VALUE_NOT_VERIFIED);
		// No signing-certificate entries at all gives ES0024.
		assertVerdict(validate(data(ALL)), MessageLevel.ERROR, ValidatorMessageEnum.ES0024_NO_SIGNING_CERTIFICATE);
		// The unqualified signer with its own chain matches its entry, so the only finding is the
		// WS0016 warning.
		assertVerdict(validate(new ValidatedSignature(data(ALL, v1(unqualified)), true, null), chain(unqualified),
				config), MessageLevel.WARNING, ValidatorMessageEnum.WS0016_CERT_NOT_QUALIFIED);

		// A profile is compared only when the config names one; a signature with a different
		// profile gets WS0017, while the same profile ends INFO.
		ValidationConfig etsiEn = new ValidationConfig(new MessageFactory(),
				XadesSignatureProfile.ETSI_EN_319_132_1_v1_1_1);
		assertVerdict(validate(new ValidatedSignature(data(ALL, v1(qualified)), true,
				XadesSignatureProfile.ETSI_TS_103171_v2_1_1), chain(qualified), etsiEn), MessageLevel.WARNING,
				ValidatorMessageEnum.WS0017_PROFILE_MISMATCH);
		assertVerdict(validate(new ValidatedSignature(data(ALL, v1(qualified)), true,
				XadesSignatureProfile.ETSI_EN_319_132_1_v1_1_1), chain(qualified), etsiEn), MessageLevel.INFO);
	}
}
