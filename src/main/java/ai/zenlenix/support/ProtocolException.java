/*
 * Checked error carrying the request's message id, which is empty when unknown, and a short error
 * code.
 */
package ai.zenlenix.support;

public final class ProtocolException extends Exception {
	public final String messageId;
	public final String code;

	public ProtocolException(final String messageId, final String code) {
		super(code);
		this.messageId = messageId;
		this.code = code;
	}
}
