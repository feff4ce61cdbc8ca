package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;
import java.util.List;

import zalmeno.validator.constants.ValidationType;

/**
 * A check that a validation step runs among its sub-steps.
 */
public abstract class MultipleValidationSubStepImpl {

	private final ValidationType validationType;

	protected MultipleValidationSubStepImpl(ValidationType validationType) {
		this.validationType = validationType;
	}

	public ValidationType getValidationType() {
		return validationType;
	}

	/**
	 * @param previousMessages the messages of the sub-steps that ran before this one.
	 * @return this check's messages.
	 */
	protected abstract List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousMessages,
			ValidationContextParameters contextParameters);
}
