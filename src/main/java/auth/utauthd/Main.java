package auth.utauthd;

import auth.sdk.Log;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/*
 * The start: loads the settings, listens on their port on all IPv4
 * addresses and hands each connection to a Terminal.
 */
public final class Main {
    public static void main(String[] args) throws Exception
    {
	Configuration.load(args.length > 0 ? args[0] : "utauthd.properties");
	ServerSocketChannel server = ServerSocketChannel.open();
	server.socket().bind(new InetSocketAddress("0.0.0.0", Configuration.port));
	Log.notice("utauthd listening on port " + Configuration.port);
	for (int count = 1; ; count++) {
	    SocketChannel channel = server.accept();
	    String tag = Integer.toHexString(count);
	    try {
		new Terminal(channel.socket(), tag);
	    } catch (Exception e) {
		Log.unexpectedError("Main: connection " + tag + " failed: " + e);
		channel.close();
	    }
	}
    }
}
