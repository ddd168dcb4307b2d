/*
 * Receives WatchIO input events for a watched socket, with any pending work.
 */
package auth.utauthd;

interface WatchIOListener {
    boolean watchIOEvent(short eventType, Object futureWork);
}
