package it.sellatec.ellips.capi.xades.enums;

import it.sellatec.ellips.capi.signature.SignatureProfile;

/**
 * The XAdES signature profile indicates a specific version of the XAdES
 * standard.
 * The supported profiles are ETSI EN 319 132-1 v1.1.1 and
 * TS 103 171 v2.1.1; the default is TS 103 171 v2.1.1.
 */
public enum XadesSignatureProfile implements SignatureProfile<XadesSignatureProfile> {
	ETSI_EN_319_132_1_v1_1_1,
	ETSI_TS_103171_v2_1_1;

	@Override
	public final XadesSignatureProfile fromString(String string) {
		// valueOf needs the exact constant name and throws IllegalArgumentException on any other
		// text, or NullPointerException on null.
		return XadesSignatureProfile.valueOf(string);
	}

	@Override
	public final String toString(XadesSignatureProfile profile) {
		// Returns the constant name, so the result goes back through fromString unchanged.
		return profile.name();
	}

	@Override
	public final XadesSignatureProfile getDefault() {
		return ETSI_TS_103171_v2_1_1;
	}

}
