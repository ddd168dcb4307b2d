package auth.utauthd;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * The daemon's settings, read from a properties file that sets every key.
 */
public final class Configuration {
    static int port;
    static int timeout;                 // ms of silence before a keepAliveInf
    static boolean allowLANConnections;
    static Vector networks;             // address/mask strings
    static boolean nonBlockRead;
    static Vector terminalTokens;       // token types a terminal names itself
    static Vector scConfigData;         // smart-card types this server identifies
    public static String eventLog;      // the admin's event file; empty: none

    static void load(String file) throws IOException
    {
	Properties p = new Properties();
	FileInputStream in = new FileInputStream(file);
	try {
	    p.load(in);
	} finally {
	    in.close();
	}
	port = Integer.parseInt(get(p, "port"));
	timeout = Integer.parseInt(get(p, "timeout"));
	allowLANConnections = "true".equals(get(p, "allowLANConnections"));
	networks = list(get(p, "networks"));
	nonBlockRead = "true".equals(get(p, "nonBlockRead"));
	terminalTokens = list(get(p, "terminalTokens"));
	scConfigData = list(get(p, "scConfigData"));
	eventLog = get(p, "eventLog");
    }

    private static String get(Properties p, String key) throws IOException
    {
	String value = p.getProperty(key);
	if (value == null) throw new IOException("setting " + key + " is missing");
	return value.trim();
    }

    private static Vector list(String value)
    {
	Vector v = new Vector();
	StringTokenizer tok = new StringTokenizer(value, ",");
	while (tok.hasMoreTokens()) v.addElement(tok.nextToken().trim());
	return v;
    }
}
