/*
 * Sub-step that warns with WS0017 when the configuration names a signature profile and the
 * signature follows a different one. With no expected profile, or no signature, it returns an
 * empty list.
 */
package zalmeno.validator.steps.core;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.SignatureProfile;

import java.util.LinkedList;
import java.util.List;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

/**
 * Where the configuration names a profile, the signature must follow it.
 */
public class StepValidationProfile extends MultipleValidationSubStepImpl {

	public StepValidationProfile() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousMessages,
			ValidationContextParameters contextParameters) {
		List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();
		// A null profile in the config turns the check off.
		SignatureProfile<?> expected = contextParameters.getConfig().getSignatureProfile();
		// Uses the expected profile's equals, so a signature whose profile is null still counts as
		// a mismatch against a non-null expectation.
		if (expected != null && contextParameters.getSignature() != null
				&& !expected.equals(contextParameters.getSignature().getSignatureProfile())) {
			// Reported as WARNING, not ERROR. The arguments are this class's name, the actual
			// profile and the expected profile, in that order.
			messages.add(new ValidatorMessage(contextParameters.getConfig().getMessageFactory(), MessageLevel.WARNING,
					ValidatorMessageEnum.WS0017_PROFILE_MISMATCH, new Object[] {getClass().getName(),
							contextParameters.getSignature().getSignatureProfile(), expected}));
		}
		return messages;
	}
}
