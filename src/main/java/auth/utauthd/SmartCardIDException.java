/*
 * Signals that a card-reading request or the terminal's answer was rejected.
 */
package auth.utauthd;

final class SmartCardIDException extends Exception {
    SmartCardIDException(String message)
    {
	super(message);
    }
}
