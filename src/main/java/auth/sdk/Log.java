package auth.sdk;

/*
 * The daemon's messages: one line each to System.err with its level.
 * Debug lines only when the JVM runs with -Ddebug=true.
 */
public final class Log {
    private static final boolean DEBUG = Boolean.getBoolean("debug");

    public static void debug(String message)
    {
	if (DEBUG) print("debug", message);
    }

    public static void notice(String message)
    {
	print("notice", message);
    }

    public static void unexpectedError(String message)
    {
	print("error", message);
    }

    public static void configError(String message)
    {
	print("config error", message);
    }

    private static void print(String level, String message)
    {
	System.err.println(level + ": " + message);
    }
}
