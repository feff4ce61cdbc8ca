/*
 * Sub-step that reports ERROR ES0002 when the context has no signature or the signature has no
 * signer data. It ignores the earlier messages and otherwise returns an empty list.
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
 * The context must hold a signature with its signer data.
 */
public class StepFormat extends MultipleValidationSubStepImpl {

	public StepFormat() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousMessages,
			ValidationContextParameters contextParameters) {
		List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();
		// Either missing piece yields exactly one message. The check is short-circuited, so
		// getSignerInfoData is never called on a null signature.
		if (contextParameters.getSignature() == null || contextParameters.getSignature().getSignerInfoData() == null) {
			// The message factory is read from the config, which must therefore be non-null. The
			// only argument is this class's name.
			messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.ES0002_FORMAT_NOT_RECOGNIZED, new Object[] {getClass().getName()}));
		}
		return messages;
	}
}
