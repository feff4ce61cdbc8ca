/*
 * Wraps the stream a signed document goes to; it offers flush but no close, so the caller that
 * opened the stream must close it.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a signed document is written.
 */
public class OutputHandler {

	private final OutputStream outputStream;

	public OutputHandler(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public OutputStream getAsOutputStream() {
		return outputStream;
	}

	public void flush() throws IOException {
		outputStream.flush();
	}
}
