package nl.mivefen.signingservice.exception;

/**
 * No key in the certificate store has the requested subject and allows non-repudiation.
 */
public class KeyNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KeyNotFoundException(String message) {
		super(message);
	}
}
