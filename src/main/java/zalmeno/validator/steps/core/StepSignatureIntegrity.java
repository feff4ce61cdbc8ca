/*
 * Sub-step that reports ERROR ES0003 when the signature's value did not verify. It returns an
 * empty list when the value verified or when there is no signature, and it ignores the earlier
 * messages.
 */
package zalmeno.validator.steps.core;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

/**
 * The signature value must have verified.
 */
public class StepSignatureIntegrity extends MultipleValidationSubStepImpl {

	public StepSignatureIntegrity() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousMessages,
			ValidationContextParameters contextParameters) {
		List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();
		// A null signature produces no message here.
		if (contextParameters.getSignature() != null && !contextParameters.getSignature().isSignatureValueVerified()) {
			// The config, and its message factory, must be present to build the message.
			messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.ES0003_SIGNATURE_VALUE_NOT_VERIFIED, new Object[] {getClass().getName()}));
		}
		return messages;
	}
}
