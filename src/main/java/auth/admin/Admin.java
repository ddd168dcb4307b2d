package auth.admin;

import auth.sdk.Log;
import auth.utauthd.Configuration;

import java.io.FileWriter;
import java.io.IOException;

/*
 * The administrator's event log: one line per token event, appended to
 * the file that the eventLog setting names.
 */
public final class Admin {
    private final String file;

    private Admin(String file)
    {
	this.file = file;
    }

    // null when no event log is set
    public static Admin getAdmin()
    {
	String file = Configuration.eventLog;
	if (file == null || file.length() == 0) return null;
	return new Admin(file);
    }

    public void userEvent(String token, String terminal, String server, int display, String event, long time)
    {
	try {
	    FileWriter out = new FileWriter(file, true);
	    try {
		out.write(time + " " + event + " token=" + token + " terminal=" + terminal
			  + " server=" + server + " display=" + display + "\n");
	    } finally {
		out.close();
	    }
	} catch (IOException e) {
	    Log.unexpectedError("Admin.userEvent: " + file + ": " + e);
	}
    }
}
