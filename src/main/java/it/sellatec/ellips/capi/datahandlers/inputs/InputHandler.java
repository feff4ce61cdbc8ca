package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.InputStream;

/**
 * The data to sign. Its name is the URI by which a detached signature references it.
 */
public abstract class InputHandler {

	private String name;

	/** A fresh stream over the whole input at each call. */
	public abstract InputStream getInputAsNewStream() throws CapiException;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
