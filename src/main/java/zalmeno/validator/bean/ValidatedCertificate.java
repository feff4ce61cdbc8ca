package zalmeno.validator.bean;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A certificate of a chain, with its issuer (null at the top) and the messages of its own
 * validation.
 */
public class ValidatedCertificate {

	private final Certificate cert;
	private final ValidatedCertificate issuer;
	private final List<ValidatorMessage> messages = new ArrayList<ValidatorMessage>();

	public ValidatedCertificate(Certificate cert, ValidatedCertificate issuer) {
		this.cert = cert;
		this.issuer = issuer;
	}

	public Certificate getCert() {
		return cert;
	}

	public ValidatedCertificate getIssuer() {
		return issuer;
	}

	/** The issuer's distinguished name. */
	public String getCertIssuer() {
		return cert.getInternalCert().getIssuerX500Principal().getName();
	}

	public void addMessage(ValidatorMessage message) {
		messages.add(message);
	}

	public boolean hasMessage(ValidatorMessageEnum message) {
		for (ValidatorMessage validatorMessage : messages) {
			if (validatorMessage.getMessage() == message) {
				return true;
			}
		}
		return false;
	}
}
