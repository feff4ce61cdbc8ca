package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.signature.SignatureProfile;

/**
 * How a validation runs: the factory of its messages and the signature profile it validates
 * against (null for none).
 */
public class ValidationConfig {

	private final MessageFactory messageFactory;
	private final SignatureProfile<?> signatureProfile;

	public ValidationConfig(MessageFactory messageFactory, SignatureProfile<?> signatureProfile) {
		this.messageFactory = messageFactory;
		this.signatureProfile = signatureProfile;
	}

	public MessageFactory getMessageFactory() {
		return messageFactory;
	}

	public SignatureProfile<?> getSignatureProfile() {
		return signatureProfile;
	}
}
