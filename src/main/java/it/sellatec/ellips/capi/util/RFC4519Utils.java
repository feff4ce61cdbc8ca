package it.sellatec.ellips.capi.util;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

public final class RFC4519Utils {

	private RFC4519Utils() {
	}

	/** Whether the two distinguished names are equal under the rules of RFC 4519. */
	public static boolean compareDN(String dn1, String dn2) {
		return new X500Name(RFC4519Style.INSTANCE, dn1).equals(new X500Name(RFC4519Style.INSTANCE, dn2));
	}
}
