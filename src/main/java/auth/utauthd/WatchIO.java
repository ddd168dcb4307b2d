package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/*
 * Like poll(2), on one thread: calls a request's listener with event 1
 * (POLLIN) when its socket has input or has ended, or 0x1000 when nothing
 * came within its timeout. The request is then no longer watched and its
 * channel is blocking again; the listener adds it back when it wants more.
 */
final class WatchIO implements Runnable {
    /**
     * add and remove rely on Vector's own synchronized methods, and run holds the same monitor
     * while it scans, so the list never changes mid-scan.
     */
    private static final Vector watched = new Vector();
    private static Selector selector;

    static {
	try {
	    selector = Selector.open();
	} catch (IOException e) {
	    throw new ExceptionInInitializerError(e);
	}
	Thread thread = new Thread(new WatchIO(), "WatchIO");
	thread.setDaemon(true);
	thread.start();
    }

    static void add(WatchIORequest request)
    {
	// The timeout counts from this call, not from when run later registers the channel.
	request.deadline = System.currentTimeMillis() + request.timeout;
	watched.addElement(request);
	// wakeup makes a pending select return, so the new request gets registered and its deadline
	// enters the wait.
	selector.wakeup();
    }

    static void remove(WatchIORequest request)
    {
	if (request == null) return;
	watched.removeElement(request);
	selector.wakeup();
    }

    public void run()
    {
	for (;;) {
	    try {
		// 0 makes select wait with no limit, which happens only while nothing is watched.
		long wait = 0;
		synchronized (watched) {
		    long now = System.currentTimeMillis();
		    for (int i = 0; i < watched.size(); i++) {
			WatchIORequest r = (WatchIORequest) watched.elementAt(i);
			if (r.key == null) {
			    try {
				SelectableChannel channel = r.socket.getChannel();
				// A channel must be non-blocking before it can be registered with a selector.
				channel.configureBlocking(false);
				r.key = channel.register(selector, SelectionKey.OP_READ, r);
			    } catch (Exception e) {
				// a socket that cannot be watched is dropped
				Log.unexpectedError("WatchIO: cannot watch " + r.socket + ": " + e);
				// i-- keeps the element that moves into this slot from being skipped.
				watched.removeElementAt(i--);
				continue;
			    }
			}
			// At least 1 ms: an overdue request must not turn into select(0), which would wait
			// forever.
			long left = Math.max(r.deadline - now, 1);
			if (wait == 0 || left < wait) wait = left;
		    }
		}
		selector.select(wait);
		Hashtable fired = new Hashtable();
		synchronized (watched) {
		    long now = System.currentTimeMillis();
		    // Walking backwards lets removeElementAt run without skipping the next element.
		    for (int i = watched.size() - 1; i >= 0; i--) {
			WatchIORequest r = (WatchIORequest) watched.elementAt(i);
			if (selector.selectedKeys().contains(r.key)) fired.put(r, new Short((short) 1));
			else if (r.deadline <= now) fired.put(r, new Short((short) 0x1000));
			else continue;
			watched.removeElementAt(i);
		    }
		    // the requests that fired or were removed leave the selector
		    for (Iterator keys = selector.keys().iterator(); keys.hasNext(); ) {
			SelectionKey key = (SelectionKey) keys.next();
			WatchIORequest r = (WatchIORequest) key.attachment();
			if (!watched.contains(r)) {
			    key.cancel();
			    // Cleared so that a later add registers the channel anew.
			    r.key = null;
			}
		    }
		}
		// deregister the cancelled keys so that the channels may block again
		selector.selectNow();
		// select never empties the selected set itself; a key left in it would look ready on the
		// next round.
		selector.selectedKeys().clear();
		for (Enumeration e = fired.keys(); e.hasMoreElements(); ) {
		    WatchIORequest r = (WatchIORequest) e.nextElement();
		    try {
			r.socket.getChannel().configureBlocking(true);
			// Listeners run outside the lock, so they can add their request back; one that throws
			// is logged and the others still run.
			r.listener.watchIOEvent(((Short) fired.get(r)).shortValue(), null);
		    } catch (Exception ex) {
			Log.unexpectedError("WatchIO: " + ex);
		    }
		}
	    } catch (Exception e) {
		// Any failure is logged and the loop goes on, so the watcher thread never ends.
		Log.unexpectedError("WatchIO: " + e);
	    }
	}
    }
}
