package auth.utauthd;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Identifies a card the terminal could not name (type "card"): asks the
 * terminal to read it as one of the configured card types and checks
 * the answer.
 */
final class SmartCardID {
    private final Terminal terminal;
    private final Vector cardTypes;
    private final String tag;
    private Hashtable asked = null;     // the insert params of the card being read
    private long deadline = 0;

    SmartCardID(Terminal terminal, Vector cardTypes, Vector terminalTokens, String tag)
    {
	this.terminal = terminal;
	this.cardTypes = cardTypes;
	this.tag = tag;
    }

    // true when the message is done with and may go on to a session
    boolean process(String command, Hashtable params) throws SmartCardIDException
    {
	if (command.equals("infoSmartCard")) {
	    if (asked == null) throw new SmartCardIDException("no card was being read");
	    if (!tag.equals(params.get("tag"))) throw new SmartCardIDException("wrong tag " + params.get("tag"));
	    if (!cardTypes.contains(params.get("type")))
		throw new SmartCardIDException("card type " + params.get("type") + " is not configured");
	    if (System.currentTimeMillis() > deadline) throw new SmartCardIDException("answer came too late");
	    for (Enumeration keys = asked.keys(); keys.hasMoreElements(); ) {
		Object key = keys.nextElement();
		if (!params.containsKey(key)) params.put(key, asked.get(key));
	    }
	    asked = null;
	    return true;
	}
	if ("remove".equals(params.get("event"))) {
	    asked = null;
	    return true;
	}
	if (!"card".equals(params.get("type"))) return true;
	if (cardTypes.isEmpty()) throw new SmartCardIDException("no card types configured");
	asked = params;
	deadline = System.currentTimeMillis() + Configuration.timeout;
	Hashtable inf = new Hashtable();
	inf.put("tag", tag);
	inf.put("types", String.join(",", cardTypes));
	terminal.write("smartCardInf", inf);
	return false;
    }

    // moves the deadline of an open request
    void tick()
    {
	if (asked != null) deadline = System.currentTimeMillis() + Configuration.timeout;
    }
}
