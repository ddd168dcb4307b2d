/*
 * Turns a command and its pairs into one line, the command then space-separated key=value pairs
 * with escaped values, and writes it as ISO-8859-1 bytes, flushing each time so the reader of
 * Protocol.parse gets it at once.
 */
package auth.protocol;

import auth.sdk.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Writes messages in the form that Protocol.parse reads.
 */
public final class AuthWriter {
    private final OutputStream out;

    public AuthWriter(OutputStream out)
    {
	this.out = out;
    }

    public boolean write(String command, Hashtable params)
    {
	StringBuffer line = new StringBuffer(command);
	if (params != null) {
	    for (Enumeration keys = params.keys(); keys.hasMoreElements(); ) {
		String key = (String) keys.nextElement();
		// Pairs come out in the Hashtable's enumeration order, not the order they were put in;
		// keys are written as they are, only values are escaped.
		line.append(' ').append(key).append('=').append(encode((String) params.get(key)));
	    }
	}
	line.append('\n');
	try {
	    out.write(line.toString().getBytes("8859_1"));
	    out.flush();
	    return true;
	} catch (IOException e) {
	    Log.unexpectedError("AuthWriter.write " + command + ": " + e);
	    return false;
	}
    }

    private static String encode(String value)
    {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    // The four hex digits of 0x100|c keep a leading zero once the 1 is cut: space is 0x120,
	    // giving "%20"; '=' gives "%3D".
	    if ("% =\r\n".indexOf(c) != -1)
		sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
	    else
		sb.append(c);
	}
	return sb.toString();
    }
}
