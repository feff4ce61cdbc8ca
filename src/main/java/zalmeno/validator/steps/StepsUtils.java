/*
 * Reduces a list of validator messages to its most severe level.
 */
package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.List;

public final class StepsUtils {

	private StepsUtils() {
	}

	/** The most severe level among the messages, INFO for none. */
	public static MessageLevel retrieveWorstLevel(List<ValidatorMessage> messages) {
		MessageLevel worst = MessageLevel.INFO;
		for (ValidatorMessage message : messages) {
			// Relies on MessageLevel.compareTo ranking more severe levels higher. An empty list
			// leaves INFO.
			if (message.getLevel().compareTo(worst) > 0) {
				worst = message.getLevel();
			}
		}
		return worst;
	}
}
