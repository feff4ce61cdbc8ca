package it.sellatec.ellips.capi.core.msg;

import java.text.MessageFormat;

/**
 * Makes the text of a validation message from its constant and arguments.
 */
public class MessageFactory {

	public String getText(ValidatorMessageEnum message, Object[] arguments) {
		return MessageFormat.format(message.getText(), arguments);
	}
}
