/*
 * Holds one validation finding: its severity, its message constant, and text built once at
 * construction by the given MessageFactory from the constant's template and the arguments.
 */
package it.sellatec.ellips.capi.core.msg;

/**
 * One finding of a validation, at a level.
 */
public class ValidatorMessage {

	private final MessageLevel level;
	private final ValidatorMessageEnum message;
	private final String text;

	public ValidatorMessage(MessageFactory factory, MessageLevel level, ValidatorMessageEnum message,
			Object[] arguments) {
		this.level = level;
		this.message = message;
		this.text = factory.getText(message, arguments);
	}

	public MessageLevel getLevel() {
		return level;
	}

	public ValidatorMessageEnum getMessage() {
		return message;
	}

	public String getText() {
		return text;
	}
}
