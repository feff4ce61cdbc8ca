/*
 * Sub-step that warns with WS0016 when the signer certificate lacks the ETSI QcCompliance
 * statement. It reads the qcStatements extension from the underlying X.509 certificate, unwraps
 * it, and looks for the QcCompliance identifier among the statements. It skips the check when
 * there is no signer certificate.
 */
package zalmeno.validator.steps.xades;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

/**
 * The signer certificate should declare itself qualified (the QcCompliance statement).
 */
public class XadesStepSignatureEIDASCompliance extends MultipleValidationSubStepImpl {

	public XadesStepSignatureEIDASCompliance() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousMessages,
			ValidationContextParameters contextParameters) {
		List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();
		// A missing signer certificate gives no message. A certificate without the extension gets
		// the warning.
		if (contextParameters.getSignerCertificate() != null && !declaresQcCompliance(
				contextParameters.getSignerCertificate().getCert().getInternalCert().getExtensionValue(
						Extension.qCStatements.getId()))) {
			messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(), MessageLevel.WARNING,
					ValidatorMessageEnum.WS0016_CERT_NOT_QUALIFIED, new Object[] {getClass().getName()}));
		}
		return messages;
	}

	/**
	 * Returns false for null, so a certificate without qcStatements is treated as not qualified.
	 */
	private static boolean declaresQcCompliance(byte[] qcStatements) {
		if (qcStatements != null) {
			// Strips the OCTET STRING wrapper and reads its contents as the SEQUENCE of
			// QCStatement entries.
			for (ASN1Encodable statement : ASN1Sequence.getInstance(ASN1OctetString.getInstance(qcStatements)
					.getOctets())) {
				// One matching statement is enough. Other statements, such as type or retention
				// statements, do not affect the result.
				if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(QCStatement.getInstance(statement)
						.getStatementId())) {
					return true;
				}
			}
		}
		return false;
	}
}
