package auth.utauthd;

import java.net.Socket;
import java.nio.channels.SelectionKey;

/*
 * A socket for WatchIO to watch for input (POLLIN), with its timeout.
 */
final class WatchIORequest {
    final Socket socket;
    final WatchIOListener listener;
    int timeout = 0;
    long deadline;
    SelectionKey key = null;

    WatchIORequest(Socket socket, short events, WatchIOListener listener, boolean flag, String name)
    {
	this.socket = socket;
	this.listener = listener;
    }

    void setTimeout(int ms)
    {
	timeout = ms;
    }
}
