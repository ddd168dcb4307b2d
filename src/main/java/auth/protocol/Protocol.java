package auth.protocol;

import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 * A message is one line: the command word, then key=value pairs. In a
 * value, '%', space, '=', CR and LF are written as %XX.
 */
public final class Protocol {

    /*
     * Returns the decoded pairs and, under "_command", the command word;
     * null when a later word has no '=' or an escape is bad.
     */
    public static Hashtable parse(String line)
    {
	Hashtable params = new Hashtable();
	StringTokenizer tok = new StringTokenizer(line, " ");
	for (boolean first = true; tok.hasMoreTokens(); first = false) {
	    String word = tok.nextToken();
	    int eq = word.indexOf('=');
	    if (eq == -1) {
		if (!first) return null;
		params.put("_command", word);
		continue;
	    }
	    String value = decode(word.substring(eq + 1));
	    if (value == null) return null;
	    params.put(word.substring(0, eq), value);
	}
	return params;
    }

    private static String decode(String s)
    {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '%') {
		if (i + 2 >= s.length()) return null;
		int high = Character.digit(s.charAt(i + 1), 16);
		int low = Character.digit(s.charAt(i + 2), 16);
		if (high < 0 || low < 0) return null;
		c = (char) (high * 16 + low);
		i += 2;
	    }
	    sb.append(c);
	}
	return sb.toString();
    }
}
