/*
 * Keeps the input bytes in memory and returns a new ByteArrayInputStream over all of them on each
 * call, so the input can be read again and again.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An input held in memory.
 */
public class ByteInputHandler extends InputHandler {

	private final byte[] data;

	public ByteInputHandler(byte[] data) {
		this.data = data;
	}

	@Override
	public InputStream getInputAsNewStream() {
		return new ByteArrayInputStream(data);
	}
}
