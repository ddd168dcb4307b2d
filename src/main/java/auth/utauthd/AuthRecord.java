package auth.utauthd;

import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

/*
 * One terminal's session record. Sessions outlive records: one table,
 * shared by all terminals, maps a token to its session's display number.
 */
final class AuthRecord {
    private static final Hashtable sessions = new Hashtable();
    private static int nextDisplay = 1;

    public String insertToken = null;
    final String key;
    private final Terminal terminal;
    private final String address;
    private final Crypto crypto;
    private AuthenticationClient client = null;
    private boolean tokenInserted = false;
    private boolean terminated = false;
    private int display = 0;

    AuthRecord(Terminal terminal, String key, String fw, String pn, String address, Mutex mutex, Crypto crypto)
    {
	this.terminal = terminal;
	this.key = key;
	this.address = address;
	this.crypto = crypto;
    }

    private static synchronized int sessionDisplay(String token)
    {
	Integer n = (Integer) sessions.get(token);
	if (n == null) {
	    n = Integer.valueOf(nextDisplay++);
	    sessions.put(token, n);
	}
	return n.intValue();
    }

    // tells the terminal which session to join
    boolean connReq(Hashtable params)
    {
	display = sessionDisplay(insertToken);
	Hashtable inf = new Hashtable();
	inf.put("token", insertToken);
	inf.put("display", String.valueOf(display));
	return terminal.write("connInf", inf);
    }

    // the terminal joined the session
    boolean connRsp(String pn)
    {
	if (terminated) return false;
	Log.notice(address + " joined session: token " + insertToken + ", display " + display + ", " + crypto);
	return true;
    }

    // false when the record is done with the terminal
    boolean message(String command, Hashtable params)
    {
	if (command.equals("infoReq")) {
	    // another token: leave this session, the terminal replays the infoReq
	    terminal.write("discInf", null);
	    terminal.setActionPending(true);
	    destroy();
	    return true;
	}
	if (command.equals("discReq")) {
	    destroy();
	    return false;
	}
	return true;
    }

    void controlRsp(Hashtable params)
    {
	Log.notice("AuthRecord.controlRsp " + key + ": " + params);
    }

    void setClient(AuthenticationClient client)
    {
	this.client = client;
    }

    void setTokenState(boolean inserted)
    {
	tokenInserted = inserted;
    }

    void destroy()
    {
	terminated = true;
    }

    boolean isTerminated()
    {
	return terminated;
    }

    public String toString()
    {
	return key + " token=" + insertToken + " display=" + display
	    + " module=" + (client != null ? client.getModuleName() : null)
	    + (tokenInserted ? " in" : " out");
    }
}
