/*
 * Checks whether an IPv4 address, held as a number, lies within one of the address/mask networks
 * in the settings.
 */
package auth.utauthd;

import java.util.StringTokenizer;

final class GroupManager {

    // true when the address lies in one of the configured address/mask networks
    static boolean isNetworkAllowed(Long address)
    {
	for (int i = 0; i < Configuration.networks.size(); i++) {
	    String network = (String) Configuration.networks.elementAt(i);
	    int slash = network.indexOf('/');
	    long mask = toLong(network.substring(slash + 1));
	    if ((address.longValue() & mask) == (toLong(network.substring(0, slash)) & mask))
		return true;
	}
	return false;
    }

    private static long toLong(String dotted)
    {
	long value = 0;
	StringTokenizer tok = new StringTokenizer(dotted, ".");
	while (tok.hasMoreTokens()) value = (value << 8) | Integer.parseInt(tok.nextToken());
	return value;
    }
}
