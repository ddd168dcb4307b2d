package auth.utauthd;

import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

/*
 * The policy: which module claims a token, and the names it gives it.
 */
final class AuthModule {

    // null when no module claims the token
    static AuthenticationClient select(Hashtable params, AuthRecord ar)
    {
	String type = (String) params.get("type");
	if ("remove".equals(params.get("event")) || Configuration.terminalTokens.contains(type))
	    return new AuthenticationClient("TerminalId", params.get("hw") + "." + params.get("sn"), ar.key);
	if (Configuration.scConfigData.contains(type)) {
	    String name = type + "." + params.get("id");
	    return new AuthenticationClient("SmartCard", name, name);
	}
	return null;
    }
}
