package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * A step of a validation.
 */
public abstract class ValidationStep {

	/** The messages of this step on the context. */
	public abstract LinkedList<ValidatorMessage> validate(ValidationContextParameters contextParameters);
}
