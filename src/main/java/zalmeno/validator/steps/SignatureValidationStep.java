package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * A step that runs its sub-steps in order, each seeing the messages so far, then adds its own
 * verdict on them.
 */
public abstract class SignatureValidationStep extends ValidationStep {

	protected final List<MultipleValidationSubStepImpl> subSteps = new LinkedList<MultipleValidationSubStepImpl>();

	@Override
	public LinkedList<ValidatorMessage> validate(ValidationContextParameters contextParameters) {
		LinkedList<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();
		for (MultipleValidationSubStepImpl subStep : subSteps) {
			messages.addAll(subStep.innerChecks(messages, contextParameters));
		}
		messages.add(innerCheck(messages, contextParameters));
		return messages;
	}

	protected abstract ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousMessages,
			ValidationContextParameters contextParameters);
}
