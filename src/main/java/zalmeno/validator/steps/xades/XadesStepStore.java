/*
 * Returns the XAdES validation steps by asking the base store for the steps found in this package.
 */
package zalmeno.validator.steps.xades;

import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;

import java.util.LinkedList;

public class XadesStepStore extends ValidationStepStore{

	@Override
	public LinkedList<ValidationStep> getSteps(){
		return this.getSteps("zalmeno.validator.steps.xades");
	}
	
}
