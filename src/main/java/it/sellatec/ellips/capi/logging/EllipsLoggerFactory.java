/*
 * Hands out SLF4J loggers by name, passing each call straight to SLF4J's LoggerFactory.
 */
package it.sellatec.ellips.capi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EllipsLoggerFactory {

	private EllipsLoggerFactory() {
	}

	public static Logger getLogger(String name) {
		return LoggerFactory.getLogger(name);
	}
}
