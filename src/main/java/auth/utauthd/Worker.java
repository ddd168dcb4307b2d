/*
 * Hands each Task to a cached thread pool, so the listener's taskEvent(Object) runs on a pool
 * thread while begin returns at once.
 */
package auth.utauthd;

import auth.sdk.Task;
import auth.sdk.TaskListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Runs each task's listener on a pool thread.
 */
final class Worker {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    static void begin(final Task task)
    {
	pool.execute(new Runnable() {
	    public void run()
	    {
		((TaskListener) task.listener).taskEvent(task);
	    }
	});
    }
}
