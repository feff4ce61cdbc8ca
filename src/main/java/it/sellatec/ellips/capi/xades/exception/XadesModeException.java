package it.sellatec.ellips.capi.xades.exception;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.SignatureMode;

/**
 * Exception thrown when an invalid {@link SignatureMode} is used
 * to add a XADES signature to a document.
 */
public class XadesModeException extends CapiException {

    private SignatureMode permitMode = null;

    public XadesModeException(SignatureMode mode, SignatureMode permitMode) {
        // The message names only the rejected mode, not the permitted one; 1003 is the error code
        // passed to CapiException.
        super(String.format("Unable To Add Xades Signature Mode %s to document",mode.name()), 1003);
        this.permitMode = permitMode;
    }

    public SignatureMode getPermit_mode() {
        return permitMode;
    }

    public void setPermit_mode(SignatureMode permitMode) {
        this.permitMode = permitMode;
    }

}
