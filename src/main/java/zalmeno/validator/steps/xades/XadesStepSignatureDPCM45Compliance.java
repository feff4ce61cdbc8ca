/*
 * Sub-step for XAdES signatures that reports ERROR ES0024 when the signer data lists no signing
 * certificates. Signatures whose signer data is of another type, null signatures and null signer
 * data all yield an empty list.
 */
package zalmeno.validator.steps.xades;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.xades.bean.XadesSignerInfoData;

/**
 * The signed properties must name the signing certificate.
 */
public class XadesStepSignatureDPCM45Compliance extends MultipleValidationSubStepImpl {

	public XadesStepSignatureDPCM45Compliance() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousMessages,
			ValidationContextParameters contextParameters) {
		List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();
		// The instanceof test is also false for null signer data, so a missing signer data is not
		// reported by this check.
		if (contextParameters.getSignature() != null
				&& contextParameters.getSignature().getSignerInfoData() instanceof XadesSignerInfoData) {
			XadesSignerInfoData xadesData = (XadesSignerInfoData) contextParameters.getSignature().getSignerInfoData();
			// A null list and an empty list are treated the same, and both produce one message.
			if (xadesData.getSigningCertificates() == null || xadesData.getSigningCertificates().isEmpty()) {
				// The only message argument is this class's name, and the factory comes from the
				// context's config.
				messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0024_NO_SIGNING_CERTIFICATE, new Object[] {getClass().getName()}));
			}
		}
		return messages;
	}
}
