/*
 * Signals that a thread tried to take a Mutex it already holds.
 */
package auth.utauthd;

final class DeadlockException extends Exception {
    DeadlockException(String message)
    {
	super(message);
    }
}
