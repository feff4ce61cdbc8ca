package zalmeno.validator.steps.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import zalmeno.validator.constants.ValidationSignatureFormats;

/**
 * The signature formats that a validation step applies to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StepContext {
	ValidationSignatureFormats[] formats();
}
