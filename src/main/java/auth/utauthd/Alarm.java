package auth.utauthd;

import auth.sdk.TaskListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/*
 * Calls a listener with its arguments at a given time (ms).
 */
final class Alarm {
    private static final Timer timer = new Timer("Alarm", true);

    static void queue(final TaskListener listener, long when, final Vector args, byte flags)
    {
	timer.schedule(new TimerTask() {
	    public void run()
	    {
		listener.taskEvent(args.toArray());
	    }
	}, new Date(when));
    }
}
