/*
 * Sub-step whose messages are exactly those of one XadesStepSignatureReferenceCheck. It passes
 * along the earlier messages and the context unchanged.
 */
package zalmeno.validator.steps.xades;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;
import java.util.List;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

/**
 * The ETSI rules on the references and the signing certificate entries.
 */
public class XadesStepSignatureETSICompliance extends MultipleValidationSubStepImpl {

	/**
	 * Created once per instance of this step and reused on every call.
	 */
	private final XadesStepSignatureReferenceCheck referenceCheck = new XadesStepSignatureReferenceCheck();

	public XadesStepSignatureETSICompliance() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousMessages,
			ValidationContextParameters contextParameters) {
		return referenceCheck.innerChecks(previousMessages, contextParameters);
	}
}
