package zalmeno.validator.constants;

/**
 * What a validation step examines.
 */
public enum ValidationType {
	SIGNATURE
}
