package auth.sdk;

/*
 * The module that claimed a token, and the names it gave the token.
 */
public class AuthenticationClient {
    private final String moduleName;
    private final String localName;
    private final String globalName;

    public AuthenticationClient(String moduleName, String localName, String globalName)
    {
	this.moduleName = moduleName;
	this.localName = localName;
	this.globalName = globalName;
    }

    public String getModuleName()
    {
	return moduleName;
    }

    public String getLocalName()
    {
	return localName;
    }

    public String getGlobalName()
    {
	return globalName;
    }
}
