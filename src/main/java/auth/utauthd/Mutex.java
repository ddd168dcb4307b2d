package auth.utauthd;

/*
 * A lock that is not reentrant: its holder taking it again is a deadlock.
 */
final class Mutex {
    private Thread owner = null;

    synchronized void lock() throws DeadlockException
    {
	if (owner == Thread.currentThread())
	    throw new DeadlockException("Mutex.lock: " + owner.getName() + " already holds it");
	while (owner != null) {
	    try {
		wait();
	    } catch (InterruptedException e) {
	    }
	}
	owner = Thread.currentThread();
    }

    synchronized void unlock()
    {
	owner = null;
	notifyAll();
    }

    // true when the calling thread holds the lock
    synchronized boolean assertOwner()
    {
	return owner == Thread.currentThread();
    }
}
