package auth.utauthd;

import java.util.Hashtable;

/*
 * The terminal's crypto state: the cipher that its connRsp names.
 */
final class Crypto {
    private String cipher = "none";

    void processConnRsp(Hashtable params)
    {
	String named = (String) params.get("cipher");
	cipher = (named != null) ? named : "none";
    }

    public String toString()
    {
	return "cipher=" + cipher;
    }
}
