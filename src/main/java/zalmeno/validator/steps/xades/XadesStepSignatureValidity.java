/*
 * Gives the overall verdict for a XAdES signature, with format, integrity, DPCM45, ETSI and eIDAS
 * compliance and validation-profile sub-steps registered in that order. innerCheck turns the
 * earlier messages into a single ES0001 error or a single IS0005 result at the worst level found.
 */
package zalmeno.validator.steps.xades;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.steps.core.StepFormat;
import zalmeno.validator.steps.core.StepSignatureIntegrity;
import zalmeno.validator.steps.core.StepValidationProfile;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order=1)
@StepContext(formats={ValidationSignatureFormats.XADES})
public class XadesStepSignatureValidity extends SignatureValidationStep{

	public XadesStepSignatureValidity(){
		
		//vertical subSteps
		subSteps.add(new StepFormat());
		subSteps.add(new StepSignatureIntegrity());
		subSteps.add(new XadesStepSignatureDPCM45Compliance());
		subSteps.add(new XadesStepSignatureETSICompliance());
		subSteps.add(new XadesStepSignatureEIDASCompliance());
		subSteps.add(new StepValidationProfile()); //last
		
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousMessages, ValidationContextParameters contextParameters) {
		
		MessageLevel maxLevel;

		// Any ERROR among the earlier messages makes the signature invalid, whatever the signer
		// certificate says.
		if((maxLevel = StepsUtils.retrieveWorstLevel(previousMessages)) == MessageLevel.ERROR)
			return new ValidatorMessage(contextParameters.getConfig().getMessageFactory(),
					MessageLevel.ERROR, ValidatorMessageEnum.ES0001_INVALID_SIGNATURE,new Object[]{});
		
		else{
			
			//check signer certificate
			if(contextParameters.getSignerCertificate() != null)
				if(contextParameters.getSignerCertificate()
						.hasMessage(ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE))
					maxLevel = MessageLevel.WARNING;
			
			// Otherwise the signature is valid at the worst level found, replaced by WARNING when
			// the signer certificate carries EC0003, so an INFO result is raised to WARNING.
			return new ValidatorMessage(contextParameters.getConfig()
					.getMessageFactory(),
					maxLevel,ValidatorMessageEnum.IS0005_SIGN_VALID,new Object[]{});
		
		}
		
	}

}
